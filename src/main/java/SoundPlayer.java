/*
 * Plays sounds from SoundBank data through MIDP media players kept in static arrays. getStream and
 * loadPlayer wrap SoundBank.getSoundData in ByteArrayInputStreams and look them up in a small
 * cache keyed by sound id. loadPlayer picks a MIME type from the first data byte and creates a
 * Player in a slot. playSound and playRepeated go through startPlayback, which reuses a live
 * player already holding the id, or else tears down other players and loads a new one before
 * starting it. Playback and release calls return at once unless enabled is true.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

	static {
		// The static arrays are only allocated by the constructor, so creating an instance here
		// makes them exist as soon as the class loads.
		new SoundPlayer();
	}

	public SoundPlayer() {
		players = new Player[PLAYERCOUNT];
		soundIds = new short[PLAYERCOUNT];
		playerTypes = new byte[PLAYERCOUNT];
		playerPriorities = new byte[PLAYERCOUNT];
		streamCache = new ByteArrayInputStream[STREAMCACHE];
		streamIds = new short[STREAMCACHE];
		nextStreamSlot = 0;
		// -1 marks an empty cache entry.
		for (int i = 0; i < STREAMCACHE; i++) streamIds[i] = -1;
		resetSlots();
	}

	public static final void resetSlots() {
		for (int i = 0; i < PLAYERCOUNT; i++) {
			soundIds[i] = -1;
			playerTypes[i] = -1;
		}
		nextPlayerSlot = 0;
	}

	/**
	 * Linear search that returns the first cached stream whose id matches, or null.
	 */
	private static ByteArrayInputStream findCachedStream(int id) {
		ByteArrayInputStream stream = null;
		for (int i = 0; i < STREAMCACHE; i++)
			if (streamIds[i] == id) {
				stream = streamCache[i];
				break;
			}
		return stream;
	}

	public static ByteArrayInputStream getStream(int id) {
		ByteArrayInputStream stream = null;
		stream = findCachedStream(id);
		if (stream == null) {
			stream = new ByteArrayInputStream(SoundBank
					.getSoundData(id));
			// The cache is a ring: with 20 entries, slot 19 is followed by slot 0, overwriting the
			// oldest stream.
			streamCache[nextStreamSlot] = stream;
			streamIds[nextStreamSlot] = (short) id;
			nextStreamSlot++;
			if (nextStreamSlot > STREAMCACHE - 1) nextStreamSlot = 0;
		}
		return stream;
	}

	private static int loadPlayer(int id) {
		ByteArrayInputStream stream = null;
		stream = findCachedStream(id);
		// Uncached data is not added to the stream cache here
		if (stream == null) stream = new ByteArrayInputStream(SoundBank
				.getSoundData(id));
		byte slot = nextPlayerSlot;
		// For a new ByteArrayInputStream, reset goes back to position 0, so a cached stream that
		// was read before is rewound before its header byte is checked.
		stream.reset();
		int firstByte = stream.read();
		int magicIdx = -1;
		for (int i = 0; i < headerMagic.length; i++) {
			// The last matching entry wins, and its index selects the MIME type at the same
			// position in mimeTypes.
			if (firstByte == headerMagic[i]) magicIdx = i;
		}
		if (magicIdx != -1) {
			// Rewinds again so the player is given the header byte as well.
			stream.reset();
			try {
				players[slot] = Manager
						.createPlayer(stream, mimeTypes[magicIdx]);
				Thread.sleep(500);
				soundIds[slot] = (short) id;
				playerTypes[slot] = (byte) magicIdx;
				nextPlayerSlot++;
				if (nextPlayerSlot > PLAYERCOUNT - 1) nextPlayerSlot = 0;
				// Returns the slot index; -1 below means the first byte matched no entry or player
				// creation threw.
				return slot;
			} catch (Exception e) {
			}
		}
		return -1;
	}

	public static final void playRepeated(int id, int lastUsedId) {
		// Plays with loop count 2 at priority 1.
		startPlayback(id, 2, 1);
	}

	public static final void playSound(int id) {
		int priority = 1;
		// skipNext suppresses exactly one playSound call and is cleared when it is used.
		if (skipNext) {
			skipNext = false;
			System
					.out.println("Meow!!!Server.SkipSound<" + id
							+ ">");
			return;
		} else System.out.println("Meow!!!Server.PlaySound<" + id
				+ ">");
		if (!enabled) return;
		if (id < 0 || id >= SoundBank.sounds.length) { return; }
		startPlayback(id, 1, priority);
	}

	private static void startPlayback(int id, int loopCount, int priority) {
		if (!enabled) return;
		try {
			int foundSlot = -1;
			int deallocCount = 1;
			int closeCount = 1;
			for (int i = 0; i < PLAYERCOUNT; i++) {
				if (players[i] == null) continue;
				int state;
				if (((state = players[i].getState()) != CLOSED)
						&& (soundIds[i] == id)) {
					foundSlot = i;
					if (state == STARTED) return;
				} else {
					// A started player with a higher priority than the request blocks it; any
					// other started one is stopped and closed. Lower states fall through so that they
					// are deallocated and closed, and the slot is cleared below. Unrealized players go to default and
					// are kept.
					switch (state) {
					case CLOSED:
						break;
					case STARTED:
						if (playerPriorities[i] > priority) return;
						// stopPlayer has closed the player and cleared its slot.
						stopPlayer(i);
						break;
					case PREFETCHED:
						if (++deallocCount <= 1) continue;
						players[i].deallocate();
					case REALIZED:
						if (++closeCount <= 1) continue;
						players[i].close();
						break;
					default:
						continue;
					}
					players[i] = null;
					soundIds[i] = -1;
					playerTypes[i] = -1;
				}
			}
			// No reusable player was found, so a new one is loaded.
			if (foundSlot == -1) foundSlot = loadPlayer(id);
			if (foundSlot > -1) {
				players[foundSlot].setLoopCount(loopCount);
				// Stored so that a later request with a lower priority cannot preempt this player
				// while it runs.
				playerPriorities[foundSlot] = (byte) priority;
				Thread.sleep(50);
				players[foundSlot].start();
			}
		} catch (Exception e) {}
	}

	public static final void stopSound() {
		if (!enabled) return;
		try {
			for (int i = 0; i < PLAYERCOUNT; i++)
				stopPlayer(0);
		} catch (Exception e) {}
	}

	public static final void releasePlayer() {
		if (!enabled) return;
		try {
			for (int i = 0; i < PLAYERCOUNT; i++) {
				if (players[0] != null) {
					players[0].close();
					players[0] = null;
				}
			}
		} catch (Exception e) {}
	}

	private static void stopPlayer(int slot) {
		if (!enabled) return;
		try {
			if (players[slot] != null) {
				int state;
				// stop is only called on players that are realized or later; unrealized and closed
				// ones go straight to close.
				if (((state = players[slot].getState()) != UNREALIZED)
						&& (state != CLOSED)) {
					players[slot].stop();
					// Type 0, the first mimeTypes entry, is deallocated; other types are rewound
					// to time 0.
					if (playerTypes[slot] == 0) players[slot].deallocate();
					else players[slot].setMediaTime(0L);
				}
				players[slot].close();
				players[slot] = null;
				System.gc();
				Thread.yield();
			}
		} catch (Exception e) {}
	}

	public static final void releaseSound(int id) {
		if (!enabled) return;
		try {
			for (int i = 0; i < STREAMCACHE; i++) {
				if (streamIds[i] == id) {
					streamCache[i].close();
					streamCache[i] = null;
					streamIds[i] = -1;
					// Moves the write position back, never below 0, so the next getStream can
					// refill an entry.
					nextStreamSlot--;
					if (nextStreamSlot < 0) nextStreamSlot = 0;
				}
			}
			if ((soundIds[0] == id) && (players[0] != null)) {
				players[0].close();
				players[0] = null;
				soundIds[0] = -1;
				playerTypes[0] = -1;
				playerPriorities[0] = -1;
			}
		} catch (Exception e) {}
	}

	static boolean isPlaying(int id) {
		if (!enabled) return false;
		for (int i = 0; i < PLAYERCOUNT; i++) {
			if ((players[i] != null) && (soundIds[i] == id)) {
				if (players[i].getState() == STARTED) return true;
				return false;
			}
		}
		return false;
	}

	public static boolean enabled;

	public static boolean skipNext = false;

	private static Player[] players;

	private static short[] soundIds;

	private static byte nextPlayerSlot;

	private static byte[] playerTypes;

	private static byte[] playerPriorities;

	private static ByteArrayInputStream[] streamCache;

	private static short[] streamIds;

	private static byte nextStreamSlot;

	private static int lastTick;

	/**
	 * Possible first bytes of sound data, paired by index with mimeTypes.
	 */
	private final static byte[] headerMagic = new byte[] { 77, 82, 35, 73 };

	private final static String[] mimeTypes = new String[] {
			"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3" };

	private static int reserved = 0;

	private static int defaultSlot = 1;

	private static int defaultLoop = defaultSlot + 1;

	/**
	 * A single player slot, so every loop over players only touches index 0.
	 */
	private static final int PLAYERCOUNT = 1;

	private static final int STREAMCACHE = 20;

	private static final int CLOSED = Player.CLOSED;

	private static final int UNREALIZED = Player.UNREALIZED;

	private static final int REALIZED = Player.REALIZED;

	private static final int PREFETCHED = Player.PREFETCHED;

	private static final int STARTED = Player.STARTED;
}
