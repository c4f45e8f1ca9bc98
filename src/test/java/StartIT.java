import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
			Phone.start();
			Phone.waitState(14, 20000);
			if (answer == 1)
			{
				Phone.press(Phone.UP);
			}
			Phone.press(Phone.FIRE);
			// the one-off welcome panel (state 9 over the menu), then the main menu
			Phone.waitState(9, 5000);
			Phone.press(Phone.FIRE);
			Phone.waitState(7, 5000);
			assertEquals(answer == 1, Phone.get("inSpecialMode"));
			Phone.stop();
		}
	}
}
