/*
 * Tests the game's Sprite and font code by calling it by reflection inside one MIDlet, started
 * once for the whole class and held at the sound prompt so that no game tick runs between calls.
 * Each test builds a fresh Sprite from ENTRY, adds it to the display list through addSprite,
 * drives updateState by hand and reads the game's static arrays back. All tests share that held
 * game and its level, and stop ends the game thread after the last one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite as the game uses it: the display list's animation, bounds, and the font's text. */
public class SpriteIT
{
	/** 1 palette, frames (-4,-6 8x12) and (2,0 3x5); mode 0: frame 0 for 2 ticks, frame 1 (+5,-3, hit) 1, frame 0 (frame event) 3. */
	static final byte[] ENTRY = {1, 7, 3, 10, 20, 30, 40, 50, 60, 0, 2, -4, -6, 8, 12, 1, 2, 0, 3, 5, 1,
			0, 1, 0, 3, 0, 2, 0, 0, 0, 1, 1, 5, -3, 0x10, 0, 3, 0, 0, 0x20};

	static Class<?> game;
	/**
	 * Every updateState call in these tests passes this level, the one on top of the state stack
	 * when the game was held.
	 */
	static int level;

	@BeforeClass
	public static void start() throws Throwable
	{
		Phone.startHeld();
		game = Phone.game;
		level = Phone.getInt("currentLevel");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stop();
	}

	static Object sprite() throws Throwable
	{
		// Loaded through the MIDlet's loader, so this is the same Sprite class that the game's
		// methods take.
		Object s = Phone.type("Sprite").newInstance();
		Phone.call(s, "load", ENTRY, 0);
		return s;
	}

	static short add(Object sprite, int playMode, int endEvent) throws Throwable
	{
		// Phone.call picks the method only by its name and argument count, so all 13 arguments
		// must be here. The sprite is placed at 30,40, and the returned id indexes spriteFrameIdx
		// and the spriteBox arrays.
		return (Short) Phone.call(game, "addSprite", sprite, 0, 30, 40, 0, 0, playMode, false, false, 0, 0, endEvent, 0);
	}

	@Test
	public void theDisplayListStepsFramesByDurationAndRaisesTheirEvents() throws Throwable
	{
		Object s = sprite();
		short once = add(s, 1, 0x71), loop = add(s, 2, 0x74), hold = add(s, 3, 0x75);
		((short[]) Phone.get("spriteOnHit"))[once] = 0x72;
		((short[]) Phone.get("spriteOnEnd"))[once] = 0x73;
		// Resetting keyCount makes the events raised in the eight ticks fill tempIndices from
		// index 0.
		int sprites = Phone.getInt("loopCounter");
		Phone.set("keyCount", 0);
		String loopFrames = "", holdFrames = "";
		for (int tick = 0; tick < 8; tick++)
		{
			Phone.call(game, "updateState", level, 2);
			byte[] frames = (byte[]) Phone.get("spriteFrameIdx");
			loopFrames += frames[loop];
			holdFrames += frames[hold];
		}
		// Loop mode goes back to entry 0 after entry 2's three ticks, while hold mode stays on its
		// last entry.
		assertEquals("01222001", loopFrames);
		assertEquals("01222222", holdFrames);
		int[] keys = Arrays.copyOf((int[]) Phone.get("tempIndices"), Phone.getInt("keyCount"));
		assertArrayEquals(new int[] {0x72, 0x73, 0x71, 0x74, 0x75}, keys);
		// the sprite played once is dropped from the list two ticks after its end
		assertEquals(sprites - 1, Phone.getInt("loopCounter"));
	}

	@Test
	public void boundsComeBackFromFixedPointForTheCurrentFrame() throws Throwable
	{
		Object s = sprite();
		short id = add(s, 2, 0);
		Phone.call(game, "updateState", level, 3);
		// Frame 0 at 30,40 gives 30-4=26 and 40-6=34.
		assertEquals("26 34 8 12", box(id));
		Phone.call(game, "updateState", level, 2);
		Phone.call(game, "updateState", level, 2);
		Phone.call(game, "updateState", level, 3);
		// Frame 1 with its entry offset gives 30+5+2=37 and 40-3+0=37.
		assertEquals("37 37 3 5", box(id));
		// the other caller: animation frame 1 of mode 0, and plain frame 0
		Phone.call(game, "transformSprite", s, 0, 1);
		// 2+5=7 and 0-3=-3: frame 1's rectangle is moved by the entry offset.
		assertArrayEquals(new int[] {7, -3, 3, 5}, (int[]) Phone.get("buttonBounds"));
		Phone.call(game, "transformSprite", s, -1, 0);
		assertArrayEquals(new int[] {-4, -6, 8, 12}, (int[]) Phone.get("buttonBounds"));
	}

	static String box(short id)
	{
		return ((short[]) Phone.get("spriteBoxX"))[id] + " " + ((short[]) Phone.get("spriteBoxY"))[id] + " "
				+ ((short[]) Phone.get("spriteBoxW"))[id] + " " + ((short[]) Phone.get("spriteBoxH"))[id];
	}

	@Test
	public void wrappingBreaksLinesRepeatablyAndTheColourCodeHoldsAcrossThem() throws Throwable
	{
		Object font = ((Object[]) Phone.get("fonts"))[0];
		// ISO-8859-1 gives one byte per character, so indices into text and plain match.
		byte[] text = "one two three four ^1five six seven eight nine".getBytes("ISO-8859-1");
		byte[] plain = text.clone();
		int lines = (Integer) Phone.call(font, "wrapLines", text, 50);
		byte[] wrapped = text.clone();
		int from = 0, breaks = 0;
		for (int i = 0; i < text.length; i++)
		{
			// A byte of 13 ends a line, and the text from `from` up to it must fit in 50 pixels.
			if (text[i] == 13)
			{
				assertEquals("a break replaces a space", ' ', plain[i]);
				assertTrue((Integer) Phone.call(font, "textWidth", text, from, i, false, false) <= 50);
				from = i + 1;
				breaks++;
			}
		}
		assertEquals(breaks + 1, lines);
		assertTrue(lines > 2);
		// Wrapping at 90 and then at 50 must give the same bytes again, so wrapLines clears older
		// breaks.
		Phone.call(font, "wrapLines", text, 90);
		Phone.call(font, "wrapLines", text, 50);
		assertArrayEquals(wrapped, text);

		// Ten pixels per line on a black background, so any reddish pixel is text.
		Image image = Image.createImage(60, lines * 10);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 60, lines * 10);
		Phone.call(font, "selectPalette", 0);
		assertEquals(lines, Phone.call(game, "drawText", font, g, text, 0, 0, Graphics.LEFT | Graphics.TOP, 0, -1, -1));
		// palette 0 is white, palette 1 (from "^1" on) orange: the first line white, the last orange
		assertEquals("white", colour(image, 0));
		assertEquals("orange", colour(image, lines - 1));

		Phone.call(game.getClassLoader().loadClass("Sprite"), "release", (Object) text);
		assertArrayEquals(plain, text);
		// The colour codes and the line feed add no width.
		assertEquals(Phone.call(font, "textWidth", "fourfive".getBytes(), -1, -1, false, false),
				Phone.call(font, "textWidth", "^1four\nfour^2five".getBytes(), -1, -1, false, false));
	}

	/** The colour of the text drawn on line (10 pixels each): "white", "orange" or "none". */
	static String colour(Image image, int line)
	{
		int[] rgb = new int[60 * 10];
		image.getRGB(rgb, 0, 60, 0, line * 10, 60, 10);
		String found = "none";
		for (int p : rgb)
		{
			// White has high red and blue, orange high red and low blue, and the last text pixel
			// found decides.
			int r = p >> 16 & 0xff, b = p & 0xff;
			if (r > 128)
			{
				found = b > 128 ? "white" : "orange";
			}
		}
		return found;
	}
}
