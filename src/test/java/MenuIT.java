import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

/** Each main-menu entry as a user picks it from the start, with keys through the canvas. */
public class MenuIT
{
	// main-menu entry texts (data/10-texts.txt)
	static final int CONTINUE = 3072, NEW_CASE = 3073, MORE_GAMES = 2311, OPTIONS = 3075, SCORES = 3076, HELP = 3077,
			ABOUT = 3078, EXIT = 3079;
	static final int YES = 2833, NO = 2827;

	/** MicroEmulator keeps file record stores under user.home. */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void useTemporaryHome()
	{
		System.setProperty("user.home", home.getRoot().getPath());
	}

	@After
	public void stop() throws Exception
	{
		Phone.stop();
	}

	/** The text ids of the main menu's list, as shown. */
	static List<Integer> entries()
	{
		short[] ids = ((short[][]) Phone.get("entryIds"))[0];
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < ((int[]) Phone.get("entryCounts"))[0]; i++)
		{
			list.add((int) ids[i]);
		}
		return list;
	}

	/** Moves the menu cursor down to the entry with this text and selects it. */
	static void choose(int text) throws Exception
	{
		assertTrue(text + " not in " + entries(), entries().contains(text));
		while (entries().get(((int[]) Phone.get("cursorPositions"))[0]) != text)
		{
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	/** The arg (text id or number) of tile n of panel p. */
	static int tile(int p, int n)
	{
		return ((short[][]) Phone.get("panelTiles"))[p][n * 8 + 1];
	}

	@Test
	public void optionsToggleTheSoundAndApplyAndSaveTheSettings() throws Exception
	{
		Case.boot(false);
		// sound off: the menu plays no music
		assertEquals(0, Phone.getInt("currentMusic"));
		choose(OPTIONS);
		Phone.waitState(9, 3000);
		assertEquals(NO, tile(23, 10));
		assertEquals(YES, tile(23, 11));
		Phone.press(Phone.FIRE);
		assertEquals(YES, tile(23, 10));
		assertEquals(true, Phone.get("soundEnabled"));
		// the emulator's MIDI player may take a while to open
		long end = System.currentTimeMillis() + 10000;
		while (Phone.getInt("currentMusic") != 58)
		{
			assertTrue("no music", System.currentTimeMillis() < end);
			Phone.pause(50);
		}
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(NO, tile(23, 11));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(7, 3000);
		short flagBits = ((Number) Phone.get("flagBits")).shortValue();
		assertEquals(0, flagBits & 4);
		// section 1 of the save data holds flagBits (little-endian) after the 20 bytes of section 0
		byte[] save = (byte[]) Phone.get("saveData");
		assertEquals(flagBits & 0xffff, save[20] & 0xff | (save[21] & 0xff) << 8);
	}

	@Test
	public void bestScoresAppearAfterTheCaseIsPlayedThroughAndShowItsScore() throws Exception
	{
		Case.boot(false);
		assertFalse(entries().contains(SCORES));
		Case.newCase(0);
		Case.findNote();
		Case.toMrGrey();
		Case.fire(4);
		Case.catchHim();
		// the first case closed at Normal: result, score, the credits, then back to the main menu
		Case.fire(9);
		assertEquals(21, Case.panel());
		Case.fire(6);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(9, 5000);
		Case.fire(8);
		Case.fire(7);
		choose(SCORES);
		Phone.waitState(9, 3000);
		assertEquals(4354, tile(22, 7));
		assertEquals(4250, tile(22, 9));
		assertEquals(4250, tile(22, 18));
		Phone.press(Phone.LEFT);
		assertEquals(4353, tile(22, 7));
		assertEquals(0, tile(22, 9));
		Phone.press(Phone.LEFT);
		assertEquals(4355, tile(22, 7));
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(7, 3000);
		assertEquals(0, Phone.getInt("currentLevel"));
	}

	@Test
	public void helpPagesBothSetsWithTheSlider() throws Exception
	{
		Case.boot(false);
		int[][] sets = { { 2313, 2314, 2315 }, { 2832, 2316, 2316 } };
		for (int[] set : sets)
		{
			choose(HELP);
			Phone.waitState(10, 3000);
			if (set[0] == 2832)
			{
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.FIRE);
			Phone.waitState(9, 3000);
			assertEquals(set[0], tile(24, 6));
			assertEquals(set[1], tile(24, 10));
			Phone.press(Phone.RIGHT);
			assertEquals(set[2], tile(24, 10));
			Phone.press(Phone.RIGHT);
			assertEquals(set[1], tile(24, 10));
			Phone.press(Phone.SOFT_RIGHT);
			Phone.waitState(7, 3000);
		}
	}

	@Test
	public void aboutScrollsTheCreditsWithTheVersionAndLeavesTwice() throws Exception
	{
		String version;
		JarFile jar = new JarFile(System.getProperty("game.jar", "target/game.jar"));
		version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
		jar.close();
		Case.boot(false);
		for (int visit = 0; visit < 2; visit++)
		{
			choose(ABOUT);
			Phone.waitState(6, 3000);
			StringBuilder text = new StringBuilder();
			for (byte[] line : (byte[][]) Phone.get("textLines"))
			{
				text.append(new String(line, "ISO-8859-1"));
			}
			assertTrue(text.toString(), text.indexOf("Version " + version + "\r") >= 0);
			int top = Phone.getInt("scrollTop");
			Phone.pause(500);
			assertTrue(Phone.getInt("scrollTop") > top);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.waitState(7, 3000);
		}
	}

	@Test
	public void moreGamesOpensTheStandInAndReturns() throws Exception
	{
		Case.boot(false);
		// the entry carries the "new" mark until the screen has been seen
		assertEquals(0x40, ((Number) Phone.get("flagBits")).intValue() & 0x40);
		choose(MORE_GAMES);
		Phone.waitState(8, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitState(7, 3000);
		assertEquals(0, ((Number) Phone.get("flagBits")).intValue() & 0x40);
		choose(MORE_GAMES);
		Phone.waitState(8, 3000);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(7, 3000);
	}

	@Test
	public void exitEndsTheGameThreadAndTheMidlet() throws Exception
	{
		Case.boot(false);
		Thread thread = (Thread) Phone.get("gameThread");
		MIDlet midlet = (MIDlet) Phone.get("midlet");
		choose(EXIT);
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals(null, MIDletBridge.getMIDletContext(midlet));
	}

	/**
	 * A save made before a restart: the save sections fit the tables they hold; the case, the
	 * scores and the options come back from the record store, and Continue appears and leads into
	 * the loader.
	 */
	@Test
	public void continueAppearsAfterASaveAndTheSaveSurvivesARestart() throws Exception
	{
		Case.boot(false, "--rms", "file");
		assertFalse(entries().contains(CONTINUE));
		assertFalse(entries().contains(SCORES));
		short[] sizes = (short[]) Phone.get("pageTable");
		int events = 0;
		for (short[] row : (short[][]) Phone.get("eventTable"))
		{
			events += row.length;
		}
		assertTrue(sizes[0] >= 20);
		assertEquals(2 * (((short[]) Phone.get("playerStats")).length + 4 + 3 * 4), sizes[3]);
		assertTrue(sizes[4] <= ((short[]) Phone.get("flagValues")).length);
		assertTrue(sizes[5] <= ((short[]) Phone.get("itemRecords")).length / 8 && sizes[6] == sizes[5]);
		assertTrue(sizes[7] <= ((short[]) Phone.get("toolTable")).length / 6);
		assertEquals(168, sizes[8]);
		assertEquals(2 * events, sizes[9]);
		int total = 0;
		for (int i = 0; i < 32; i++)
		{
			total += sizes[i];
		}
		assertEquals(total, ((byte[]) Phone.get("saveData")).length);
		// a score (as a finished case leaves it), then a new case: its loader saves everything
		((short[][]) Phone.get("bestScoreTable"))[1][0] = 77;
		choose(NEW_CASE);
		Phone.waitState(9, 3000);
		Phone.press(Phone.FIRE);
		long end = System.currentTimeMillis() + 15000;
		while (Phone.state() != 1 || (Phone.getInt("flagBits") & 1) != 0)
		{
			assertTrue("no location", System.currentTimeMillis() < end);
			Phone.pause(100);
		}
		Phone.pause(1000);
		Phone.stop();

		Case.boot(false, "--rms", "file");
		assertEquals(CONTINUE, (int) entries().get(0));
		assertTrue(entries().contains(SCORES));
		assertEquals(77, ((short[][]) Phone.get("bestScoreTable"))[1][0]);
		assertEquals(2, Phone.getInt("currentGroup"));
		// hints off (a new case had set them on)
		choose(OPTIONS);
		Phone.waitState(9, 3000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(7, 3000);
		Phone.stop();

		Case.boot(false, "--rms", "file");
		assertEquals(0, Phone.getInt("flagBits") & 4);
		choose(CONTINUE);
		end = System.currentTimeMillis() + 5000;
		while (Phone.state() != 5 && Phone.state() != 1)
		{
			assertTrue("no loader", System.currentTimeMillis() < end);
			Phone.pause(20);
		}
	}
}
