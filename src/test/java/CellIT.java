/*
 * Builds one location entry of four records, stores it as entry 51 of group 13, then runs the
 * game's loadEntities for kinds 24, 25 and 29, which fill layer 0 of cellGrid with four cells in
 * record order. The tests read that one shared grid: per-record fields and the value and parameter
 * accessors, lookup by id through the Cell class's static find and indexOf, and a round trip of
 * each cell's state through saveData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Cells as a location's loader makes them (loadEntities per kind), found by id and saved. */
public class CellIT
{
	/**
	 * cell is the class named "Cell", the target of the static find and indexOf calls.
	 */
	static Class<?> game, cell;
	static Object[] grid;

	@BeforeClass
	public static void load() throws Throwable
	{
		Phone.startHeld();
		game = Phone.game;
		cell = Phone.type("Cell");
		// definition d has type d (4 shorts each: id, 0, type, 0)
		short[] definitions = new short[36], offsets = new short[9];
		// Definition d starts at offset d * 4 and has id d and type d; for example, d = 3 fills
		// definitions[12] and definitions[14] with 3 and sets offsets[3] to 12.
		for (short d = 0; d < 9; d++)
		{
			definitions[d * 4] = d;
			definitions[d * 4 + 2] = d;
			offsets[d] = (short) (d * 4);
		}
		Phone.set("entityDefinitions", definitions);
		Phone.set("entityDefinitionOffsets", offsets);
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		// a hotspot with 11 parameters, scenery with sprite entry 5, a short hotspot, an answer
		record(entry, 1, 10, 20, 30, 1, -1, 2, -1, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110);
		// Only word 7 is set here, and it comes back as the cell's spriteIndex.
		record(entry, 3, 11, 0, 0, 0, 0, 0, 5);
		// Three words only: type 2, id 12 and value 40.
		record(entry, 2, 12, 40);
		record(entry, 8, 13, 0, 0, 0, 0, 6, -1, 7, -1);
		((byte[][][]) Phone.get("animationData"))[13] = new byte[][] {entry.toByteArray()};
		((byte[]) Phone.get("entryTypes"))[51] = 13;
		((int[]) Phone.get("cellIndex"))[51] = 0;
		// The loaded cells go into cellGrid's row for currentLayer, and row 0 is read back below.
		Phone.set("cellGrid", null);
		Phone.set("currentLayer", (byte) 0);
		// Each kind loads only its own records, yet the grid holds all four in the order they were
		// written: types 1, 3, 2, 8.
		for (int kind : new int[] {24, 25, 29})
		{
			Phone.call(game, "loadEntities", 51, kind);
		}
		grid = ((Object[][]) Phone.get("cellGrid"))[0];
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stop();
	}

	/**
	 * The length byte comes first, then each word in two bytes, low byte first; write keeps the
	 * low 8 bits, so -1 becomes 0xff 0xff and 40 becomes 0x28 0x00.
	 */
	static void record(ByteArrayOutputStream out, int... words)
	{
		out.write(words.length);
		for (int w : words)
		{
			out.write(w);
			out.write(w >> 8);
		}
	}

	@Test
	public void recordsLoadIntoTheirGridPlaceWithBothValueSpaces() throws Throwable
	{
		assertEquals(4, grid.length);
		for (int i = 0; i < 4; i++)
		{
			assertEquals(i, Phone.field(grid[i], "id"));
			assertEquals(new int[] {1, 3, 2, 8}[i], Phone.field(grid[i], "type"));
		}
		String values = "";
		for (int v = 0; v < 7; v++)
		{
			values += Phone.call(grid[0], "getValue", v) + " ";
		}
		assertEquals("1 10 20 30 1 -1 2 ", values);
		// Parameters start at word 8, so parameter 10 is the last word, 110, and parameter 11 lies
		// past the end.
		assertEquals((short) 110, Phone.call(grid[0], "getParam", 10));
		assertEquals((short) -1, Phone.call(grid[0], "getParam", 11));
		// words a short record lacks read as V 0 and P -1
		assertEquals((short) 40, Phone.call(grid[2], "getValue", 2));
		assertEquals((short) 0, Phone.call(grid[2], "getValue", 5));
		assertEquals((short) -1, Phone.call(grid[2], "getParam", 0));
		assertEquals(true, Phone.field(grid[2], "alternate"));
		assertEquals((short) 5, Phone.field(grid[1], "spriteIndex"));
		assertEquals((short) 7, Phone.call(grid[3], "getParam", 0));
	}

	@Test
	public void cellsAreFoundByTheirIdAndHotspotsIndexedInTheirOwnTable() throws Throwable
	{
		assertSame(grid[2], Phone.call(cell, "find", 12));
		assertNull(Phone.call(cell, "find", 99));
		// indexOf counts only hotspots, so id 12 is hotspot 1 after id 10, and the scenery id 11
		// gives -1.
		assertEquals(1, Phone.call(cell, "indexOf", 12));
		assertEquals(-1, Phone.call(cell, "indexOf", 11));
		assertEquals(-1, Phone.call(cell, "indexOf", 99));
	}

	@Test
	public void theStateSavesAsOneByteAnd66KeepsIt() throws Throwable
	{
		// One byte per cell; writeCell(i) returns i + 1, the next free offset.
		byte[] save = new byte[4];
		Phone.set("saveData", save);
		Phone.call(grid[2], "setValue", 6, -3);
		for (int i = 0; i < 4; i++)
		{
			assertEquals(i + 1, Phone.call(grid[i], "writeCell", i));
		}
		// Each cell's value 6 is saved as one byte: word 6 of record 0 (2), 0 for the scenery, the
		// -3 just set, and word 6 of the answer (6).
		assertEquals("[2, 0, -3, 6]", java.util.Arrays.toString(save));
		// Cell 1 keeps the 9 set below, while the other cells take back their saved bytes.
		save[1] = 66;
		String states = "";
		for (int i = 0; i < 4; i++)
		{
			Phone.call(grid[i], "setValue", 6, 9);
			Phone.call(grid[i], "readCell", i);
			states += Phone.call(grid[i], "getValue", 6) + " ";
		}
		assertEquals("2 9 -3 6 ", states);
	}
}
