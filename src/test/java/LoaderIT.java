/*
 * Checks the entry loaders on the held game. An entry read before its group is loaded must match
 * the same entry read after loadGroup. A group whose file is missing gives nulls that the chunk
 * and sprite code take as empty. A chunk table that is cut short is not cached. The tests share
 * static game state, so each test puts back, or clears again, any group it replaces.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data loaders on the shipped info.bar and dataNNN.bar, and on a missing file and a short entry. */
public class LoaderIT
{
	static Class<?> game;

	@BeforeClass
	public static void start() throws Throwable
	{
		Phone.startHeld();
		game = Phone.game;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stop();
	}

	@Test
	public void everyEntryReadsTheSameFromItsFileAsFromItsLoadedGroup() throws Throwable
	{
		byte[] types = (byte[]) Phone.get("entryTypes");
		byte[][][] groups = (byte[][][]) Phone.get("animationData");
		// Each group's loaded array is taken out so that readEntry must go to the file. The group
		// is then loaded again and compared, and the kept array is put back for the later tests.
		for (int group = 0; group < 8; group++)
		{
			byte[][] kept = groups[group];
			groups[group] = null;
			byte[][] fromFile = new byte[types.length][];
			for (int id = 0; id < types.length; id++)
			{
				fromFile[id] = types[id] == group ? (byte[]) Phone.call(game, "readEntry", id) : null;
			}
			Phone.call(game, "loadGroup", group);
			for (int id = 0; id < types.length; id++)
			{
				if (types[id] == group)
				{
					assertNotNull("entry " + id, fromFile[id]);
					assertArrayEquals("entry " + id, fromFile[id], (byte[]) Phone.call(game, "readEntry", id));
				}
			}
			groups[group] = kept;
		}
	}

	@Test
	public void aMissingFileGivesNullsThatTheCallersTakeAsEmpty() throws Throwable
	{
		// data013.bar is not shipped; command 2 loads group 13 at every start
		Phone.call(game, "loadGroup", 13);
		assertNull(((byte[][][]) Phone.get("animationData"))[13]);
		// The entry is redirected into the missing group, so each reader returns null, and the
		// sprite it gives has zero frames.
		int id = pointAtGroup13(30);
		assertNull(Phone.call(game, "readEntry", id));
		assertNull(Phone.call(game, "loadChunks", id));
		assertNull(Phone.call(game, "getChunk", id << 8));
		Object sprite = Phone.call(game, "createSprite", id, -1, true, false);
		assertEquals(0, Phone.field(sprite, "frameCount"));
		assertEquals(0, Phone.call(sprite, "getFrameCount", 0));
	}

	@Test
	public void aShortChunkTableIsNotKeptAndIsReadAgainOnceWhole() throws Throwable
	{
		int id = pointAtGroup13(31);
		// 2 + 1 + 2 + 3 + 300 makes 308 bytes, which the asserts read as two chunks of 2 and 300
		// bytes; the 100-byte copy below cuts the second chunk short.
		byte[] whole = new byte[2 + 1 + 2 + 3 + 300];
		whole[1] = 2;
		whole[2] = 2;
		whole[3] = 'h';
		whole[4] = 'i';
		whole[5] = (byte) 0xff;
		whole[6] = 1;
		whole[7] = 44;
		byte[][][] groups = (byte[][][]) Phone.get("animationData");
		groups[13] = new byte[][] {java.util.Arrays.copyOf(whole, 100)};
		// Nothing is cached from the short table, so getChunk also finds nothing.
		assertNull(Phone.call(game, "loadChunks", id));
		assertNull(Phone.call(game, "getChunk", id << 8));
		groups[13] = new byte[][] {whole};
		Phone.call(game, "loadChunks", id);
		assertArrayEquals("hi".getBytes(), (byte[]) Phone.call(game, "getChunk", id << 8));
		// id << 8 | n names chunk n of entry id; for entry 31, chunk 1 is 7937.
		assertEquals(300, ((byte[]) Phone.call(game, "getChunk", id << 8 | 1)).length);
		// Group 13 goes back to null, as the missing file left it.
		groups[13] = null;
	}

	/** Points text entry id at the only entry of group 13 and drops its cached chunks. */
	static int pointAtGroup13(int id)
	{
		((byte[]) Phone.get("entryTypes"))[id] = 13;
		((int[]) Phone.get("cellIndex"))[id] = 0;
		((Object[]) Phone.get("chunkCache"))[id] = null;
		return id;
	}
}
