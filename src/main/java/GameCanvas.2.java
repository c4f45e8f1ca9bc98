/*
 * Runs a game canvas on shared static state. renderFrame times each frame, advances key-sequence
 * detectors that switch debug slots on and off, and applies any switched slot to the level tables.
 * It then asks the top state of a state stack to update and draw, and paints the debug text over
 * the result. The stack keeps state ids in flags and script positions in bufferOffsets; pushState,
 * popState and replaceState keep them in step and notify updateState with a numeric phase. Tracks
 * 55 to 58 can be cached as bytes and played through one shared MIDI Player, and byte helpers pack
 * and unpack numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every field and helper is static, so all instances of this canvas share one game state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Thread gameThread;
    private static Graphics graphics;

    private static boolean running2 = false;

    /**
     * While true, frame rendering is skipped.
     */
    public static boolean running = true;

    /**
     * Counts 83 ms steps; renderFrame uses it to refresh the FPS and memory lines only when it is
     * a multiple of 8.
     */
    private static int tickCount = 0;

    /**
     * Milliseconds accumulated toward the next tick.
     */
    private static int lastTick = 0;

    /**
     * Milliseconds between the start of this frame and the start of the previous one.
     */
    private static int elapsed = 0;

    /**
     * Set when the class loads, so the first frame's elapsed also includes the time before the
     * first render.
     */
    private static long startTime = System.currentTimeMillis();

    private static boolean active = true;

    /**
     * Index of the top entry of the state stack in flags, or -1 when the stack is empty.
     */
    static int currentLevel;
    /**
     * flags must have room for the deepest nesting, because pushState does no bounds check.
     */
    private static int[] flags;
    private static int[] bufferOffsets;
    private static int scriptPos;

    private static int scrollX, scrollY2, cursorY3;

    private static int flagR, flagS;

    private static boolean dirty;

    private static byte[] bufferA, bufferB;

    private static int clipX2, clipY2;

    private static int animTick;
    private static int clipHeight;

    private static int fadeTarget;
    private static int counter = 0;

    /**
     * Parallel tables for 16 key-sequence slots: the sequence of key bit indices, the step
     * reached, the on/off state, a label and the text line that drawDebugOverlay shows.
     */
    private static String[] animNames = new String[16];
    private static byte[] animFrame2 = new byte[16];
    private static byte[][] animSequences = new byte[16][];
    private static boolean[] animTriggered = new boolean[16];
    private static String[] debugLines = new String[16];

    /**
     * A 128 by 160 off-screen image is created when the class loads, and its Graphics is kept.
     */
    private static Graphics backBuffer = (backImage = Image.createImage(128, 160)).getGraphics();

    private static int cursorMode;
    private static int currentState;
    private static int fadeLevel;

    private static Sprite[] actors;
    private static int cursor;

    public static int cameraX;

    private static int currentGroup;
    private static short[] tileFlags;
    private static short[][] eventTable;

    private static short[] itemRecords;

    private static short[] enemyTable;

    public static Cell[][] cellGrid;
    public static Cell[][] cellBackup;

    public static byte currentLayer = 0;

    private static short flagBits;
    private static boolean gameOver;

    private static int cmdCurrent, cmdNext;

    private static boolean inSpecialMode;

    /**
     * -1 after a failed prepare, so a later request for the same track builds a new player.
     */
    private static int currentMusic;

    private static Player midiPlayer;

    /**
     * Slots 0 to 3 cache the bytes of tracks 55 to 58.
     */
    private static byte[][] midiData = new byte[4][];
    private static boolean levelLoaded;

    private static void renderFrame(final Graphics g) {
        if (running) { return; }

        long currentTime;
        elapsed = (int) ((currentTime = System.currentTimeMillis()) - startTime);
        startTime = currentTime;

        // Input collected since the last frame is copied out and then cleared, so keys that arrive
        // during this frame count toward the next one.
        scrollX = flagR;
        scrollY2 = cursorY3;

        flagR = 0;
        flagS = 0;

        // Key sequences that toggle debug features such as the FPS, FM and TM lines.
        for (int slot = 0; slot < 16; slot++) {
            if (animSequences[slot] == null) { continue; }

            int combo;
            // Each step is a key bit index turned into a mask. For the sequence {2,5}, pressing
            // mask 4 moves to step 1, and mask 32 then reaches the length, so the slot flips and
            // the step goes back to 0. A different key press (nonzero scrollX) restarts the
            // sequence.
            if (wasKeyPressed(combo = 1 << animSequences[slot][animFrame2[slot]])) {
                if (++animFrame2[slot] >= animSequences[slot].length) {
                    animTriggered[slot] = !animTriggered[slot];
                    animFrame2[slot] = 0;
                    if (animTriggered[slot] == false) { debugLines[slot] = null; }
                }
            } else if (scrollX != 0) { animFrame2[slot] = 0; }
        }

        // Clearing the flag makes this slot one-shot: completing the sequence again flips it back
        // on and runs it again. In group 1 it sets the first short of every 8-short item record to
        // 2 and reapplies every backup cell of the current layer.
        if (animTriggered[10]) {
            if (currentGroup == 1) {
                for (int i = 0; i < itemRecords.length / 8; i++) {
                    itemRecords[i << 3] = 2;
                }

                for (int i = 0; i < cellBackup[currentLayer].length; i++) {
                    Cell cell;
                    applyCellValue((cell = cellBackup[currentLayer][i]).value, 6, cell.readField(1));
                }
                selectItem();
            }
            animTriggered[10] = false;
        }

        if (animTriggered[11]) {
            if (gameOver) { flagBits |= 256; }
            animTriggered[11] = false;
        }

        if (animTriggered[12]) {
            // Calls updateState2 with offsets 0, 6, 12 and so on, one for each 6-short enemy
            // record.
            for (int i = 0; i < enemyTable.length / 6; i++) {
                int value;
                updateState2(value = i * 6, 1);
            }
            buildActiveList();
            animTriggered[12] = false;
            writeSection(7);
        }

        if (animTriggered[15]) {
            animTriggered[15] = false;
        }

        if (animTriggered[13]) {
            animTriggered[13] = false;
        }

        if (animTriggered[6]) {
            // Works on 12-short records, but only records 4 to 30 change. A word with neither bit
            // 2 nor bit 4 in its low byte becomes 516, unless its high byte is 4, in which case it
            // keeps that high byte and gets low byte 4. Both results have low byte 4.
            for (int i = 2; i < tileFlags.length / 12; i++) {
                int offset = i * 12;
                short tileWord = tileFlags[offset];

                if (i > 3 && i < 31) {
                    if ((0x00FF & tileWord & 4) != 4 && (0x00FF & tileWord & 2) != 2) {
                        if ((0xFF00 & tileWord) != 1024) {
                            tileFlags[offset] = 516;
                        } else {
                            tileFlags[offset] = (short) (4 | (0xFF00 & tileWord));
                        }
                    }
                }
            }
            animTriggered[6] = false;
            writeSection(8);
            writeSection(9);
        }

        // Unlike the one-shot slots, this line is rebuilt on every frame while the slot is on.
        if (animTriggered[3]) { debugLines[3] = new StringBuffer().append("LST : ").append(cmdCurrent).append(" : ").append(cmdNext).toString(); }

        if (animTriggered[9]) {
            clearSaveData();
            saveGame();

            gameThread = null;
        }

        if (animTriggered[7]) {
            for (int i = 2; i < tileFlags.length / 12; i++) {
                int offset = i * 12;
                short flags2 = 0;

                if (i > 31 && i < 35) { tileFlags[offset + 0] = (short) (flags2
                        | 4); }
            }
            animTriggered[7] = false;
            levelLoaded = true;
            writeSection(8);
            writeSection(9);
        }

        if (animTriggered[8]) {
            for (int i = 0; i < tileFlags.length / 12; i++) {
                int group;

                // The high byte of each record's second short selects an event group. A high byte
                // of 0xFF sign-extends to -1, and that record is skipped.
                if ((group = tileFlags[(i * 12) + 1] >> 8) != 0xFFFFFFFF) {
                    // From pair 6 onward, the low byte of each pair's first short becomes 1. For
                    // col 6 that is index 12.
                    for (short col = 6; col < eventTable[group].length / 2; col++) {
                        int idx2;
                        (eventTable[group])[(idx2 = (col << 1) + 0)] &= (short) (~0xFF);
                        (eventTable[group])[idx2] |= 1;

                    }
                }
            }
            animTriggered[8] = false;
            writeSection(8);
            writeSection(9);
        }

        if ((tickCount & 7) == 0) {
            if (animTriggered[0]) {
                counter += elapsed;
                // fps holds tenths, so a counter of 400 gives 200, shown as "20.0".
                int fps = 80000 / counter;
                debugLines[0] = new StringBuffer().append("FPS : ").append(fps / 10).append(".").append(fps % 10).toString();
                counter = 0;
            }

            if (animTriggered[1]) {
                System.gc();
                final long fm = Runtime.getRuntime().freeMemory();
                // The part after the dot is the remainder in bytes, not a decimal fraction: 2560
                // bytes show as "2.512".
                debugLines[1] = new StringBuffer().append("FM : ").append(fm / 1024L).append(".").append(fm % 1024L).toString();
            }

            if (animTriggered[2]) {
                final long tm = Runtime.getRuntime().totalMemory();
                debugLines[2] = new StringBuffer().append("TM : ").append(tm / 1024L).append(".").append(tm % 1024L).toString();
            }
        }

        // Phase 2 runs with graphics set to null, and phase 3 then runs with this frame's
        // Graphics. graphics must hold g before drawDebugOverlay, which draws through it.
        graphics = null;
        updateState(currentLevel, 2);
        graphics = g;
        updateState(currentLevel, 3);

        drawDebugOverlay();

        // The remainder carries over. With lastTick 0 and an elapsed of 100, lastTick becomes 17
        // and one tick is added. At most one tick is added per frame, and a negative total, from a
        // clock that went backwards, resets to 0.
        if ((lastTick += elapsed) > 83) {
            lastTick -= 83;
            tickCount++;
        } else if (lastTick < 0) { lastTick = 0; }
    }

    /**
     * Loads the two buffers for the given chunk ids (-1 for none) and marks
     * them dirty when they differ from the current ones.
     */
    private static void setBufferPair(final int first, final int second) {
        final byte[] bfPriority;

        // Ids are compared after a cast to short, so 65535 also counts as -1 and loads nothing.
        final byte[] bfSecondary = (short) first == -1 ? null : getChunk((short) first);
        bfPriority = (short) second == -1 ? null : getChunk((short) second);

        if (bufferA != bfSecondary || bufferB != bfPriority) { dirty = true; }

        bufferA = bfPriority;
        bufferB = bfSecondary;
    }

    /**
     * Prepares/creates a new MIDI player when necessary.
     *
     * @param string MIDI track number
     * @return 0 if successful; -1 if failed.
     */
    private static int prepareMusic(final int string) {
        // Asking again for the prepared track keeps the existing player.
        if (currentMusic == string) {
            if (midiPlayer != null) { return 0; } // Current MIDI track is already prepared.
        }

        if ((string >= 55) && (string <= 58)) {
            ByteArrayInputStream is = null;

            // Cached bytes are used first; otherwise the entry is read for this call only and is
            // not stored.
            if (midiData[string - 55] == null) {
                is = new ByteArrayInputStream(readEntry(string));
            } else {
                is = new ByteArrayInputStream(midiData[string - 55]);
            }

            try {
                // The old player is released before the new one is created, so only one Player
                // exists at a time.
                if (midiPlayer != null) {
                    midiPlayer.deallocate();
                    midiPlayer.stop();
                    midiPlayer = null;
                }

                midiPlayer = Manager.createPlayer(is, "audio/midi");
            } catch (final Exception ex) {
                currentMusic = -1;
                return -1;
            }
            currentMusic = string;
            return 0;
        }

        return -1;
    }

    /**
     * Caches the bytes of a MIDI track.
     *
     * @param string MIDI track number
     */
    private static void cacheMusic(final int string) {
        // Track numbers outside 55 to 58 are ignored.
        if ((string >= 55) && (string <= 58)) {
            midiData[string - 55] = readEntry(string);
            return;
        }
    }

    private static void stopMusic() {
        if (midiPlayer != null) {
            try {
                midiPlayer.stop();
            } catch (final Exception ex) {}
        }
    }

    /**
     * Plays a MIDI track.
     *
     * @param string MIDI track number
     */
    private static void playMusic(final int string) {
        // Nothing plays unless inSpecialMode is set.
        if (inSpecialMode == false) { return; }
        if (string == -1) { return; }

        stopMusic();

        // For the current track no new player is made, so start resumes from where stopMusic
        // paused it.
        if (currentMusic != string) {
            if (prepareMusic(string) == -1) { return; }
        }

        if (midiPlayer != null) {
            try {
                midiPlayer.start();
            } catch (final Exception ex) {}
        }
    }

    /**
     * The sequence is read by renderFrame as key bit indices, one per step.
     */
    private static void setAnimation(final int rowCol, final byte[] collisionTrack, final String textLabel) {
        animNames[rowCol] = textLabel;
        animSequences[rowCol] = collisionTrack;
    }

    /**
     * Draw special in-game text on the screen for information purposes such as FPS, FM, TM, etc.
     */
    private static void drawDebugOverlay() {
        // Save the current clip and color ...
        clipX2 = graphics.getClipX();
        clipY2 = graphics.getClipY();
        animTick = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        fadeTarget = graphics.getColor();

        final Font font;
        final int fH = (font = graphics.getFont()).getHeight() + 2;

        int y = 0, w = 0;

        // Lines are stacked from the top of the screen, and null slots take no space. Each box is
        // the text width plus 2 wide and the font height plus 2 tall, and the clip limits the fill
        // to that box.
        for (int i = 0; i < 16; i++) {
            if (debugLines[i] != null) {
                w = font.stringWidth(debugLines[i]) + 2;
                graphics.setClip(0, y, w, fH);
                graphics.setColor(0xFFFFFFFE);
                graphics.fillRect(0, y, w, fH);
                graphics.setColor(0x000000);
                graphics.drawString(debugLines[i], 1, y, Graphics.LEFT | Graphics.TOP);
                y += fH;
            }
        }

        // Reset the canvas's state ...
        graphics.setColor(fadeTarget);
        // Restoring the saved color and clip keeps the overlay from affecting the next drawing.
        graphics.setClip(clipX2, clipY2, animTick, clipHeight);
    }

    /**
     * Little-endian: the bytes {0x34, 0x12} give 0x1234, always in the range 0 to 65535.
     */
    private static int readUnsignedShort2(final byte[] b, final int i) {
        return ((b[(i) + 0] & 0xff) + ((b[(i) + 1] & 0xff) << 8));
    }

    /**
     * Big-endian, the opposite byte order from readUnsignedShort2.
     */
    private static int readInt(final byte[] b, final int i) {
        return (((b[(i) + 0] & 0xff) << 24) + ((b[(i) + 1] & 0xff) << 16) + ((b[(i) + 2] & 0xff) << 8) + (b[(i) + 3] & 0xff));
    }

    /**
     * Writes big-endian, matching readInt, and returns pos + 4 so that writes can be chained.
     */
    private static int writeInt(final byte[] target, int pos, final int v) {
        target[(pos)++] = (byte) (v >>> 24);
        target[(pos)++] = (byte) (v >> 16);
        target[(pos)++] = (byte) (v >> 8);
        target[(pos)++] = (byte) ((v));
        return pos;
    }

    /**
     * Writes the low byte first, matching readUnsignedShort2, and returns pos + 2.
     */
    private static int writeShort(final byte[] target, int pos, final int v) {
        target[(pos)++] = (byte) (v);
        target[(pos)++] = (byte) (v >> 8);
        return pos;
    }

    /**
     * Reads a count followed by count * inc shorts; a truncated stream
     * yields a partly filled array.
     */
    private static short[] readShortArray(final DataInputStream dataInputStream, final int inc) {
        try {
            // A count of 3 with an inc of 12 allocates 36 shorts. A stream that fails before the
            // count, or a negative count, returns null.
            final short ret[] = new short[dataInputStream.readInt() * inc];

            try {
                for (int i = 0; i < ret.length; i++) { ret[i] = dataInputStream.readShort(); }
            } catch (final Exception ex) {}

            return ret;
        } catch (final Exception ex) {
            return null;
        }
    }

    /**
     * Pushes a state onto the state stack.
     *
     * @param level Level/state id
     */
    private static void pushState(final int level) {
        // When the current top has its sign bit set, the bit is cleared and the state gets phase 4
        // before the new state is pushed.
        if (currentLevel >= 0 && (flags[currentLevel] & Integer.MIN_VALUE) != 0) {
            flags[currentLevel] &= Integer.MAX_VALUE;
            updateState(currentLevel, 4);
        }

        flags[++currentLevel] = level;
        bufferOffsets[currentLevel + 1] = scriptPos;
        // Phase 0 tells the new top state that it has just been pushed.
        updateState(currentLevel, 0);
    }

    private static void popState() {
        if ((flags[currentLevel] & Integer.MIN_VALUE) != 0) {
            flags[currentLevel] &= Integer.MAX_VALUE;
            updateState(currentLevel, 4);
        }

        // Phase 1 runs while the slot still holds the state id, and the slot is then set to -1.
        updateState(currentLevel, 1);
        flags[currentLevel--] = -1; // Clear the data at this level.
        scriptPos = bufferOffsets[currentLevel + 1]; // Restore the saved script position.
    }

    /**
     * currentLevel must be at least 0 before popState runs. With clearStackFlag false only the top
     * is replaced; with true the stack ends up holding just level.
     */
    private static void replaceState(final int level, final boolean clearStackFlag) {
        if (currentLevel >= 0) { popState(); }

        // Optionally unwind the whole stack.
        if (clearStackFlag) {
            while (currentLevel >= 0) popState();
        }

        pushState(level);
    }

}
