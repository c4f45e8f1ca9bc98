import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The flat (location 2) as a user plays it from New game: its map and intro script, the cursor
 * and hotspots, conversations, tools, trigger tiles, the case file and the in-game menu.
 * Cells: 0 cue, 1 desk, 2 window (needs the powder), 3 door, 4 and 5 trigger tiles, 6 cat.
 */
public class LocationIT
{
	static final int STAR = '*', POUND = '#';

	@After
	public void stop() throws Exception
	{
		boolean alive = ((Thread) Phone.get("gameThread")).isAlive();
		Phone.stop();
		assertTrue("the game thread died", alive);
	}

	/** New game at the first level, through to the flat's intro conversation (state 0). */
	static void newGame() throws Exception
	{
		Case.boot(false);
		Phone.press(Phone.FIRE);
		Phone.waitState(9, 5000);
		Phone.press(Phone.FIRE);
		Phone.waitState(0, 10000);
	}

	static Object cell(int i)
	{
		return Array.get(Array.get(Phone.get("cellGrid"), 0), i);
	}

	static int call(Object target, String method, int arg) throws Exception
	{
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		return ((Number) c.getMethod(method, int.class).invoke(target instanceof Class ? null : target, arg)).intValue();
	}

	static int state6(int i) throws Exception
	{
		return call(cell(i), "getValue", 6);
	}

	static short at(String field, int i, int j)
	{
		return ((short[][]) Phone.get(field))[i][j];
	}

	/** The colour of a pixel of the screen as the canvas paints it. */
	static int rgb(int x, int y) throws Exception
	{
		Image img = Image.createImage(128, 160);
		Object canvas = Phone.display.getCurrent();
		synchronized (Phone.display)
		{
			canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, img.getGraphics());
		}
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xffffff;
	}

	/** The text shown in the conversation box (state 0). */
	static int said()
	{
		return ((short[]) Phone.get("textHistory"))[Phone.getInt("historyCursor") - 1];
	}

	@Test
	public void newGameLeadsIntoTheFlatWhoseIntroPlaysOnce() throws Exception
	{
		newGame();
		assertEquals(20 << 8 | 10, said());
		// cells as entry 51 gives them: types, the cue's map, a hotspot's parameters
		int[] types = {4, 1, 1, 1, 7, 7, 3};
		for (int i = 0; i < types.length; i++)
		{
			assertEquals(types[i], ((Number) cell(i).getClass().getField("type").get(cell(i))).intValue());
		}
		assertEquals(50, ((Number) cell(0).getClass().getField("mapId").get(cell(0))).intValue());
		assertEquals(6, call(cell(3), "getParam", 8));
		assertEquals(-1, call(cell(3), "getParam", 11));
		Class<?> cellClass = cell(0).getClass();
		assertEquals(2, call(cellClass, "indexOf", 3));
		assertTrue(cell(3) == cellClass.getMethod("find", int.class).invoke(null, 3));
		// the intro: trigger tile 4 fired and went out, the cursor went to the desk's centre
		assertEquals(0, state6(4));
		assertEquals(0, Phone.getInt("selectedIndex"));
		assertEquals(36, Phone.getInt("anchorX"));
		assertEquals(36, Phone.getInt("anchorY"));
		Case.fire(1);
		// the map is painted (a desk tile), the cat walked, the hint bar names the desk
		assertEquals(0x3c2814, rgb(36, 45));
		assertEquals(80, call(cell(6), "getValue", 2));
		assertEquals(60, call(cell(6), "getValue", 3));
		assertEquals(20 << 8 | 1, at("panelTiles", 9, 8 * 8 + 1));
		assertEquals(16 << 8 | 4, at("panelTiles", 9, 7 * 8 + 1));
		// the menu's Quit, then Continue: saved cell states come back, the intro stays done
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(10, 5000);
		Case.fire(7);
		Phone.press(Phone.FIRE);
		Phone.waitState(1, 10000);
		assertEquals(0, state6(4));
		Phone.pause(1000);
		assertEquals(1, Phone.state());
	}

	@Test
	public void theDeskTellsItsStoryAndTheNoteGoesIntoTheCaseFile() throws Throwable
	{
		newGame();
		Case.fire(1);
		Case.holdUntil(Phone.RIGHT, "selectedIndex", 1);
		assertEquals(20 << 8 | 2, at("panelTiles", 9, 8 * 8 + 1));
		Case.holdUntil(Phone.LEFT, "selectedIndex", 0);
		Case.fire(0);
		assertEquals(20 << 8 | 3, said());
		// closing the box lets the script go on: the note is found (notice), a notes line
		Case.fire(10);
		assertEquals(22 << 8 | 2, ((short[]) Phone.get("copyTo"))[(Phone.getInt("copyIndex") - 1) * 14]);
		Case.fire(1);
		assertEquals(4, ((short[]) Phone.get("tileFlags"))[4 * 12]);
		assertEquals(1, at("eventTable", 0, 22));
		// the door waits for both clues
		assertEquals(0, state6(3));
		// the case file: notes and evidence are there, people not yet
		Phone.press(POUND);
		Phone.waitState(2, 5000);
		assertEquals(4, at("actionCodes", 10, 0));
		assertEquals(16, at("actionCodes", 10, 4));
		assertEquals(4, at("actionCodes", 10, 8));
		Case.fire(2);
		assertEquals(0, Phone.getInt("menuMode"));
		assertEquals(1, ((int[]) Phone.get("entryCounts"))[0]);
		// a stepped-over row (kind 2) last in the list: DOWN leaves the cursor on the note
		Phone.hold();
		Phone.call(Phone.game, "addEntry", 22 << 8 | 2, 0, 2, 0);
		Phone.set("appPaused", Boolean.FALSE);
		Phone.press(Phone.DOWN);
		assertEquals(0, ((int[]) Phone.get("cursorPositions"))[0]);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.pause(1000);
		Phone.press(Phone.RIGHT);
		Case.fire(2);
		assertEquals(2, Phone.getInt("menuMode"));
		assertEquals(1, Phone.getInt("itemCount"));
		assertNotNull(Phone.get("panelSprite"));
	}

	@Test
	public void theWindowTakesThePowderThenTheDoorOpens() throws Exception
	{
		newGame();
		Case.fire(1);
		Case.holdUntil(Phone.RIGHT, "selectedIndex", 1);
		Case.fire(12);
		// the magnifier first: the wrong-tool message, back to the tools
		Case.fire(0);
		assertEquals(22 << 8 | 10, said());
		Case.fire(12);
		// UP: the pointer steps one 15-pixel row up, onto the powder
		int y = Phone.getInt("menuCursorY");
		Phone.press(Phone.UP);
		assertEquals(y - 15, Phone.getInt("menuCursorY"));
		Case.fire(0);
		assertEquals(20 << 8 | 4, said());
		short[] stats = (short[]) Phone.get("playerStats");
		assertEquals(1, stats[4]);
		assertEquals(2, stats[5]);
		Case.fire(10);
		Case.fire(1);
		assertEquals(4, ((short[]) Phone.get("tileFlags"))[32 * 12]);
		// one clue of two: the trigger tile waits
		assertEquals(0, state6(3));
		Case.holdUntil(Phone.LEFT, "selectedIndex", 0);
		Case.fire(0);
		Case.fire(10);
		// the second clue: trigger tile 5 runs its script once (its own condition then fails)
		Phone.press(Phone.FIRE);
		Phone.waitState(0, 5000);
		assertEquals(20 << 8 | 12, said());
		assertEquals(2, state6(3));
		Case.fire(1);
		Phone.pause(1000);
		assertEquals(1, Phone.state());
		// the case file shows Mr Grey with his picture and lines
		Phone.press(POUND);
		Phone.waitState(2, 5000);
		Phone.press(Phone.RIGHT);
		Case.fire(2);
		assertEquals(1, Phone.getInt("menuMode"));
		assertNotNull(Phone.get("panelSprite"));
		assertEquals(3, ((int[]) Phone.get("entryCounts"))[0]);
	}

	@Test
	public void theMenusOfTheLocation() throws Exception
	{
		newGame();
		Case.fire(1);
		// '*' opens the help choice
		Phone.press(STAR);
		Phone.waitState(10, 5000);
		assertEquals(4, ((short[]) Phone.get("copyTo"))[(Phone.getInt("copyIndex") - 1) * 14 + 11]);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(1, 5000);
		// the soft key opens the in-game menu: Save, then Quit
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(10, 5000);
		assertEquals(2, ((short[]) Phone.get("copyTo"))[(Phone.getInt("copyIndex") - 1) * 14 + 11]);
		Phone.press(Phone.DOWN);
		Case.fire(10);
		assertEquals(19 << 8 | 5, ((short[]) Phone.get("copyTo"))[(Phone.getInt("copyIndex") - 1) * 14]);
		Case.fire(10);
		Case.fire(7);
		assertEquals(4, at("actionCodes", 1, 0));
		// New case over the save asks first; yes starts again from the intro
		Phone.press(Phone.DOWN);
		Case.fire(9);
		Case.fire(10);
		assertEquals(5, ((short[]) Phone.get("copyTo"))[(Phone.getInt("copyIndex") - 1) * 14 + 11]);
		Phone.press(Phone.FIRE);
		Phone.waitState(0, 10000);
		assertEquals(20 << 8 | 10, said());
	}
}
