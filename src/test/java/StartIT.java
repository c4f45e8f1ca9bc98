import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The start as a user sees it: splash, loading, the sound prompt, the main menu. */
public class StartIT
{
	@After
	public void stop() throws Exception
	{
		Phone.stop();
	}

	@Test
	public void bothAnswersToTheSoundPromptLeadToTheMainMenu() throws Exception
	{
		for (int answer = 0; answer < 2; answer++)
		{
			// splash, loading, the sound prompt, the one-off welcome panel, then the main menu
			Case.boot(answer == 1);
			assertEquals(answer == 1, Phone.get("soundEnabled"));
			Phone.stop();
		}
	}
}
