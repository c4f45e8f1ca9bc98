import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Mr Grey's interrogation (state 4, scene 5) from a new game, and the case result it ends in
 * (opcode 151: panels 19 and 21), then the ending (opcode 160) and the credits.
 */
public class InterrogationIT
{
	@After
	public void stop() throws Exception
	{
		Phone.stop();
	}

	static short[] shorts(String name)
	{
		return (short[]) Phone.get(name);
	}

	@Test
	public void mrGreyIsQuestionedAndOnlyTheRightAnswerAndEvidenceCatchHim() throws Exception
	{
		Case.boot(false);
		Case.newCase(0);
		Case.findNote();
		Case.toMrGrey();
		// his portrait (sceneTable row 5), his two questions
		assertEquals(5, Phone.getInt("cursorMode"));
		assertNotNull(Phone.get("portraitSprite"));
		assertEquals(2, ((int[]) Phone.get("entryCounts"))[3]);
		// "Your cat?" has one answer, taken at once: he asks for proof
		Phone.press(Phone.DOWN);
		Case.fire(0);
		assertEquals(33 << 8 | 3, Case.said());
		// the note does not prove that: one of his replies to wrong evidence (record 32)
		Case.fire(2);
		Case.fire(0);
		assertTrue(Case.said() >= 7936 && Case.said() <= 7940);
		Case.fire(0);
		assertEquals(33 << 8 | 3, Case.said());
		// Back to the questions; "Where were you?": the wrong answer is brushed off
		Phone.press(Phone.DOWN);
		Case.fire(4);
		Case.fire(4);
		assertEquals(2, ((int[]) Phone.get("entryCounts"))[3]);
		Case.fire(0);
		assertEquals(33 << 8 | 4, Case.said());
		Case.fire(4);
		assertEquals(1, Phone.getInt("currentState"));
		Case.catchHim();
		// solved (bit 1 of record 32's solved word), scored: tools 1 of 1 (100), evidence 1 of
		// 2 and answers 1 of 2 (50): (100 * 25 + 75 * 30 + 50 * 30) * 50 / 100 at Normal
		assertEquals(2, shorts("tileFlags")[32 * 12 + 7]);
		assertEquals(19, Case.panel());
		assertEquals(3125, shorts("bestScores")[0]);
		assertEquals(10, Case.tile(21, 10));
		assertEquals(5, Case.tile(21, 12));
		assertEquals(4362, Case.tile(19, 7));
	}

	@Test
	public void theResultCountsUpThenTheEndingAndASecondGameKeepsTheBestScore() throws Exception
	{
		Case.boot(false);
		Case.newCase(0);
		Case.findNote();
		Case.toMrGrey();
		Case.fire(4);
		Case.catchHim();
		// no mistake: (100 * 25 + 100 * 30 + 100 * 30) * 50 / 100; the first case, rank 1
		assertEquals(4250, ((short[][]) Phone.get("bestScoreTable"))[1][0]);
		assertEquals("Rank 1", new String(((byte[][][]) Phone.get("chunkCache"))[10][5]));
		// the score counts up on panel 21
		Case.fire(9);
		assertEquals(21, Case.panel());
		assertEquals(4354, Case.tile(21, 5));
		assertEquals(4250, Case.tile(21, 14));
		// panel 21 hands key 17 to the script: the ending (opcode 160), Hard is open, the credits
		Case.fire(6);
		assertEquals(1, ((short[]) Phone.get("flagValues"))[1]);
		assertEquals(0x101, Phone.getInt("flagBits") & 0x101);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(9, 5000);
		assertEquals(25, Case.panel());
		Case.fire(8);
		Case.fire(7);
		// again at Normal (Hard is offered now) with one wrong answer: lower, the best stays
		Case.newCase(1);
		Case.findNote();
		Case.toMrGrey();
		Case.fire(4);
		Case.fire(0);
		Case.fire(4);
		Case.catchHim();
		assertEquals(3680, shorts("bestScores")[0]);
		assertEquals(4250, ((short[][]) Phone.get("bestScoreTable"))[1][0]);
	}
}
