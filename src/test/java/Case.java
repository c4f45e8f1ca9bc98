import static org.junit.Assert.assertEquals;

/**
 * The case of the shipped data, played with the keys as a user plays it: a new game, the flat
 * (location 2: desk, window, door) and Mr Grey next door (scene 5).
 */
final class Case
{
	/** Starts the MIDlet with the sound on or off and ends on the main menu. */
	static void boot(boolean sound, String... rms) throws Exception
	{
		Phone.start(rms);
		Phone.waitState(14, 20000);
		if (sound)
		{
			Phone.press(Phone.UP);
		}
		Phone.press(Phone.FIRE);
		Phone.waitState(9, 5000);
		Phone.press(Phone.FIRE);
		Phone.waitState(7, 5000);
	}

	/** From the main menu: New case, the level ups steps above the one offered, then the flat, after its intro. */
	static void newCase(int ups) throws Exception
	{
		Phone.press(Phone.FIRE);
		Phone.waitState(9, 5000);
		for (int i = 0; i < ups; i++)
		{
			Phone.press(Phone.UP);
		}
		Phone.press(Phone.FIRE);
		Phone.waitState(0, 15000);
		fire(1);
	}

	/** Presses FIRE and waits for the state that follows (a while, when it is the same). */
	static void fire(int next) throws Exception
	{
		int before = Phone.state();
		Phone.press(Phone.FIRE);
		Phone.waitState(next, 10000);
		if (next == before)
		{
			Phone.pause(1000);
		}
	}

	/** Holds a key until the static int field reaches the value (the pointer speeds up). */
	static void holdUntil(int key, String field, int value) throws Exception
	{
		Phone.display.keyPressed(key);
		long end = System.currentTimeMillis() + 5000;
		while (Phone.getInt(field) != value && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		Phone.display.keyReleased(key);
		Thread.sleep(300);
		assertEquals(field, value, Phone.getInt(field));
	}

	/** Holds UP until the pointer is at y 40 or above. */
	static void pointerUp() throws Exception
	{
		Phone.display.keyPressed(Phone.UP);
		long end = System.currentTimeMillis() + 5000;
		while (Phone.getInt("anchorY") > 40 && System.currentTimeMillis() < end)
		{
			Thread.sleep(5);
		}
		Phone.display.keyReleased(Phone.UP);
		Thread.sleep(300);
	}

	/** The text of the conversation box (state 0). */
	static int said()
	{
		return ((short[]) Phone.get("textHistory"))[Phone.getInt("historyCursor") - 1];
	}

	/** The value of tile t of panel p. */
	static int tile(int p, int t)
	{
		return ((short[][]) Phone.get("panelTiles"))[p][t * 8 + 1];
	}

	/** The panel of the top state. */
	static int panel()
	{
		return ((int[]) Phone.get("levelPanels"))[Phone.getInt("currentLevel")];
	}

	/** In the flat with the desk under the pointer: its story, and the torn note is found. */
	static void findNote() throws Exception
	{
		fire(0);
		fire(10);
		fire(1);
	}

	/** In the flat after the note: the powder on the window finds Mr Grey, the door opens, and through it to him. */
	static void toMrGrey() throws Exception
	{
		pointerUp();
		holdUntil(Phone.RIGHT, "selectedIndex", 1);
		fire(12);
		Phone.press(Phone.DOWN);
		fire(0);
		fire(10);
		fire(0);
		fire(1);
		holdUntil(Phone.DOWN, "anchorY", 88);
		holdUntil(Phone.LEFT, "selectedIndex", 2);
		fire(4);
	}

	/** In the interrogation, the answers to "Where were you?" listed: the right one, then the note is shown. */
	static void catchHim() throws Exception
	{
		Phone.press(Phone.DOWN);
		fire(0);
		assertEquals(33 << 8 | 3, said());
		fire(2);
		fire(0);
		assertEquals(33 << 8 | 5, said());
		fire(9);
	}
}
