/*
 * Steps a set of byte-coded scripts by one frame per call and carries out what they say.
 * updateWorld first settles the pending wait action in anchorX2 (a key, a timer or a reached
 * target), then, unless busy is set, walks every active group and each of its tracks. Each track
 * holds timed blocks of opcodes. Commands from 100 upward fire on their block's exact frame, while
 * lower opcodes move the view or a Cell, either at once or in even steps. frameIndex, frameOffsets
 * and frameParams hold the progress. animationReady makes a whole script replay at once with most
 * visible effects skipped.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Per-frame world update: runs the pending wait action, advances each frame group's script
// and executes the opcodes it finds there.
public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    private static Graphics graphics;
    private static boolean running2 = false;
    public static boolean running = true;
    private static int tickCount = 0;
    private static int lastTick = 0;
    private static int elapsed = 0;
    private static long startTime = System.currentTimeMillis();
    private static boolean active = true;
    static int currentLevel;
    private static int[] bufferOffsets;
    private static byte[] dataBuffer;
    private static int scriptPos;
    private static byte[][][] chunkCache;
    private static int[] cellIndex;
    public static Sprite[] fonts = new Sprite[1];
    private static int scrollX;
    private static int scrollY2;
    private static int flagS;
    private static int clipX2;
    private static int clipY2;
    private static String[] animNames = new String[16];
    private static byte[][] animSequences = new byte[16][];
    private static boolean loaded = false;
    /**
     * Runs during class initialisation. It creates a 128x160 off-screen image, keeps that image in
     * backImage, and holds its Graphics here so later drawing can target it.
     */
    private static Graphics backGraphics = (GameCanvas.backImage = Image.createImage(128, 160)).getGraphics();
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static int[] healthTable;
    private static int[] itemCounts;
    private static int listIndex;
    private static boolean inMenu;
    private static int saveDone;
    private static int currentState;
    private static short[] attributes;
    private static int cursorX;
    private static int cursorY;
    private static int cursor;
    private static short lastAction;
    private static short[] digitFrames;
    private static boolean menuOpen2;
    public static int cameraX;
    private static int viewY;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    private static int viewHeight;
    public static int blinkTimer;
    private static int blinkLimit;
    private static int blinkPeriod;
    /**
     * Selects the row of blobs used by opcode 152. Command 116 sets menuOpen2 only when this is 1.
     * Command 106 skips its menu refresh when this is 3.
     */
    private static int currentGroup;
    private static boolean battleStarted;
    public static int[] buttonBounds;
    public static Sprite[] uiSprites;
    private static short[] playerStats;
    private static short[] flagValues;
    private static short[] bestScores;
    private static short[][] bestScoreTable;
    private static short[] cursorPos;
    private static boolean cursorVisible;
    private static short confirmIcon;
    private static short armorId;
    private static short[][] colorTable;
    /**
     * Commands 147 and 148 raise bit 0 of element 3 and leave the other bits as they are.
     */
    private static int[] dirtyFlags;
    private static int menuCursor;
    private static int selectedIndex;
    private static int[][] commandQueue;
    /**
     * Progress of wait action 4, summed from elapsed. The value -1 marks a wait that has not
     * started yet, so the first call only zeroes it.
     */
    private static int animTimer;
    private static int menuMode;
    private static int actionMode;
    private static int panelFlag;
    private static int bitFlags;
    /**
     * Each tile owns twelve shorts. Word 1 points to an eventTable row through its high byte, with
     * -1 meaning none. Words 2 to 11 hold 160 flag bits that command 138 addresses.
     */
    private static short[] tileFlags;
    /**
     * Rows are chosen by the high byte of a key. Command 102 keeps a state in the low byte of the
     * even column 2*col and reads a display value from the odd column just after it.
     */
    private static short[][] eventTable;
    /**
     * Each item owns eight shorts. Element 0 is the value set by command 101. Element 2 is passed
     * along when that value first reaches 1.
     */
    private static short[] itemRecords;
    /**
     * Each enemy owns six shorts. Command 105 hands the record start to updateState2 and reads
     * element 1 for its notice.
     */
    private static short[] enemyTable;
    public static Cell[][] cellBackup;
    public static byte currentLayer = 0;
    private static short flagBits;
    /**
     * Holds 14-short records. Command 115 copies one of them into record copyIndex of copyTo.
     */
    private static short[] copyFrom;
    private static short[] copyTo;
    private static int copyIndex;
    private static int focusedItemId = -1;
    /**
     * Script data indexed as [group][track]. Byte 0 of a track is its kind. The blocks that follow
     * are each a little-endian time, a signed byte op count and the opcodes themselves.
     */
    private static byte[][][] frameGroups;
    /**
     * Only two things about it matter here: null means no script is loaded, and its length is the
     * number of groups walked by updateWorld.
     */
    private static short[] frameCounts;
    /**
     * Current frame number of each group, advanced once per call. A negative value marks an idle
     * group that the loop skips.
     */
    private static short[] frameIndex;
    /**
     * Byte position of each track's next unfinished block. It moves forward only once that block's
     * time has been reached.
     */
    private static int[][] frameOffsets;
    /**
     * Set per track. The value 1 spreads moves over the frames up to the block time; any other
     * value jumps straight to the target.
     */
    private static byte[][] frameTypes;
    /**
     * While set, updateWorld only polls the wait action and returns before touching any script. If
     * a command sets it in the middle of a block, the track saves its place in frameParams.
     */
    private static boolean busy = false;
    /**
     * Kind of the pending wait action, with -1 meaning none. The switch at the top of updateWorld
     * decides when clearPendingPosition is called for it.
     */
    private static int anchorX2 = -1;
    /**
     * Length of wait action 4. It is compared against animTimer.
     */
    private static int anchorY2 = -1;
    /**
     * Resume record for each track. The low 16 bits hold the next op index and the high 16 bits
     * hold the byte position. Zero means the block starts from its first op.
     */
    private static int[][] frameParams;
    /**
     * A value of 1 at [currentGroup][group] makes opcode 152 open a skipped block whatever the
     * state of flagBits.
     */
    private static byte[][] blobs;
    /**
     * True between opcode 152 and opcode 153. There is one shared flag, not one per track, so a
     * skip stays in force across tracks and groups until a 153 is read.
     */
    private static boolean frameReady;
    /**
     * Cell id for each track. It is looked up with Cell.find for kind 2 tracks and for the anchor
     * of opcode 13.
     */
    private static int[][] frameTargets;
    /**
     * Group that resetSlot starts once no slot is active. The value -1 means there is nothing
     * pending.
     */
    private static int pendingAnimation = -1;
    /**
     * Replay mode. Most commands skip their notices, music and camera moves, and wait actions end
     * at once, so a script can be driven to its end inside one call.
     */
    private static boolean animationReady = false;

    /**
     * Called once per tick, and also recursively from itself during replay. It returns early when
     * no script is loaded or busy is set, and it leaves mid-loop when a command turns busy on.
     */
    private static void updateWorld() {
        // With no script loaded there is nothing to wait on or step, so both phases are skipped.
        if (frameCounts == null) {
            return;
        }
        // Wait actions run before the busy check, so they keep being polled while the scripts are
        // frozen.
        if (anchorX2 != -1) {
            // Actions 1, 2, 3, 5, 7 and 8 set a key to wait for. Actions that leave key at -1 are
            // settled inside the switch or by replay.
            int key = -1;
            switch (anchorX2) {
                case 0:
                    // Action 0 ends as soon as isAtTarget reports that the target has been
                    // reached.
                    if (isAtTarget()) {
                        clearPendingPosition();
                    }
                    break;
                case 1:
                    key = 17;
                    // Action 1 sets the cursor at menuCursor on every call: to 0 when findKey
                    // finds key 17 and to 14 otherwise. It then waits for key 17 like the other
                    // key actions.
                    if (findKey(17) >= 0) {
                        setCursor(menuCursor, 0);
                        break;
                    }
                    setCursor(menuCursor, 14);
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 10;
                    break;
                case 4:
                    // wait until anchorY2 has elapsed
                    if (animTimer == -1) {
                        // A fresh wait only starts the count here, so time that passed before the
                        // wait does not count toward it.
                        animTimer = 0;
                        break;
                    }
                    // Example: with anchorY2 300 and elapsed 100 per call, the next calls give
                    // 100, 200 and 300. The wait clears on the third of them and animTimer goes
                    // back to -1 for the next wait.
                    if ((animTimer += elapsed) >= anchorY2) {
                        animTimer = -1;
                        clearPendingPosition();
                    }
                    break;
                case 5:
                    key = 5;
                    break;
                case 6:
                    // Action 6 ends on its first call.
                    clearPendingPosition();
                    break;
                case 7:
                    key = 17;
                    break;
                case 8:
                    key = 7;
                    break;
                default:
                    break;
            }
            if (key != -1) {
                // In replay the awaited key is injected first, so removeKey below finds it and the
                // wait ends on this same call.
                if (animationReady) {
                    addKey(key);
                }
                // The wait clears only when removeKey reports that a key was there to consume;
                // otherwise it stays pending into the next call.
                if (removeKey(key)) {
                    clearPendingPosition();
                }
            } else if (animationReady) {
                clearPendingPosition();
            }
        }
        // While busy, frameIndex is not advanced, so the scripts pause without losing any frames.
        if (busy) {
            return;
        }
        // Every active group moves by one frame per call, in index order. A group that finishes
        // can start pendingAnimation from inside this same loop.
        for (int group = 0; group < frameCounts.length; group++) {
            if (frameIndex[group] < 0) {
                continue;
            }
            // Any track with blocks left, or a set busy flag, clears this. Only a group whose
            // tracks have all finished is closed below.
            boolean complete = true;
            byte[][] tracks = frameGroups[group];
            // now is the frame being handled, taken before the increment. Commands fire when it
            // equals a block's converted time.
            short now = frameIndex[group]++;
            for (int track = 0; track < tracks.length; track++) {
                Cell cell = null;
                byte[] frame = tracks[track];
                // A track counts as finished once its offset reaches the last two bytes.
                if (frameOffsets[group][track] < frame.length - 2) {
                    byte kind;
                    // kind is byte 0 of the track. Kind 2 tracks act on the Cell found through
                    // frameTargets and kind 1 tracks move the view with centerView. Any other kind
                    // leaves cell null.
                    if ((kind = frame[0]) == 2) {
                        cell = Cell.find(frameTargets[group][track]);
                    }
                    // targetX, targetY and endTime collect this block's move target. endTime stays
                    // -1 unless a move opcode sets it, which turns the stepping at the end off.
                    int pos = frameOffsets[group][track];
                    int targetX = 0;
                    int targetY = 0;
                    short endTime = -1;
                    // The block header time is built low byte first. For example, the bytes 0x2C
                    // and 0x01 give 300.
                    short storedTime = (short) ((frame[pos] & 0xff) + ((frame[pos + 1] & 0xff) << 8));
                    // Stored times are scaled by 32/12 into frame numbers, so 3 becomes 8 and 300
                    // becomes 800. A stored time above 12287 no longer fits the short result.
                    short opTime = (short) ((storedTime << 5) / 12);
                    pos += 2;
                    // Number of opcodes in the block. It is a signed byte, so a block holds at
                    // most 127 ops.
                    byte count = frame[pos++];
                    int first = 0;
                    // A nonzero low half means an earlier command left this block suspended. The
                    // loop restarts at the saved op and byte position, and the record is cleared
                    // so it is used only once.
                    if ((frameParams[group][track] & 0xffff) != 0) {
                        // resume where a busy frame stopped
                        first = frameParams[group][track] & 0xffff;
                        pos = frameParams[group][track] >> 16;
                        frameParams[group][track] = 0;
                    }
                    // Every branch must leave pos just past the op's arguments, because the next
                    // op and, later, the stored frameOffsets start from there.
                    for (int op = first; op < count; op++) {
                        // The opcode is also read low byte first.
                        short opcode = (short) ((frame[pos] & 0xff) + ((frame[pos + 1] & 0xff) << 8));
                        pos += 2;
                        // Commands from 100 upward take their argument sizes from
                        // opcodeLengths[opcode - 100]. Lower values are move opcodes whose
                        // arguments follow inline.
                        if (opcode >= 100) {
                            // Outside replay, 152 opens a skipped block when blobs marks this
                            // group or bit 1 of flagBits is clear, and 153 closes it. Neither has
                            // a case of its own in the switch below.
                            if (!animationReady && opcode == 152
                                    && (blobs[currentGroup][group] == 1 || (flagBits & 2) != 2)) {
                                frameReady = true;
                            }
                            if (!animationReady && opcode == 153 && frameReady) {
                                frameReady = false;
                            }
                            // Inside a skipped block, commands only advance pos past their
                            // arguments.
                            if (frameReady) {
                                pos += opcodeLengths[opcode - 100];
                            } else {
                                // opStart is kept so pos can be set straight after the switch,
                                // however many arguments a case actually read.
                                int opStart = pos;
                                int argPos = pos;
                                int length = opcodeLengths[opcode - 100];
                                // Commands fire only on the frame that equals the block's time. On
                                // earlier frames the block is just scanned so pos stays in step.
                                if (now == opTime) {
                                    switch (opcode) {
                                        case 100: {
                                            short id = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            // Both arguments go to queueOp, in replay as well.
                                            queueOp(id, (short) readUnsignedShort2(frame, argPos));
                                            break;
                                        }
                                        case 101: {
                                            short item = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short value = (short) readUnsignedShort2(frame, argPos);
                                            // Items use eight shorts each, so item 3 starts at
                                            // element 24.
                                            int recordIndex = item << 3;
                                            // A notice is raised only when the stored value rises
                                            // from below 1 to 1 or more, only for items other than
                                            // 1, 2, 5, 6 and 7, and never in replay.
                                            if (itemRecords[recordIndex] < 1 && value >= 1 && item != 1 && item != 2
                                                    && item != 5 && item != 6 && item != 7 && !animationReady) {
                                                setSlotValues(5636, itemRecords[recordIndex + 2], 133, 18);
                                            }
                                            boolean changed;
                                            // Sections 5 and 6 are rewritten only when the value
                                            // really changes, so repeating the same command writes
                                            // nothing.
                                            if (itemRecords[recordIndex] != value) {
                                                itemRecords[recordIndex] = value;
                                                changed = true;
                                            } else {
                                                changed = false;
                                            }
                                            if (changed) {
                                                writeSection(5);
                                                writeSection(6);
                                            }
                                            break;
                                        }
                                        case 102: {
                                            short high = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short low = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short state = (short) (readUnsignedShort2(frame, argPos) & 0xff);
                                            // The two arguments are OR-ed into one key, with the
                                            // row in the high byte and the column in the low byte.
                                            // For example, 0x0300 and 0x0007 give row 3, column 7
                                            // and state word 14.
                                            int entryKey = high | low;
                                            int row = entryKey >> 8;
                                            int col;
                                            int stateIndex = (col = entryKey & 0xff) << 1;
                                            // States only ever rise. A state lower than or equal
                                            // to the stored one leaves the entry as it is and
                                            // reports nothing.
                                            if ((eventTable[row][stateIndex] & 0xff) < state) {
                                                // Only the low byte is replaced; the high byte of
                                                // the word is kept.
                                                eventTable[row][stateIndex] &= ~0xff;
                                                eventTable[row][stateIndex] |= state;
                                                // The change is reported to checkConditions as a
                                                // kind-2 entry that carries the new state and the
                                                // key.
                                                int entry = packEntry(2, state, entryKey);
                                                checkConditions(commandQueue, entry, -1);
                                                int rowBase = row << 8;
                                                // Follow-ups apply only to columns above 5 in rows
                                                // other than 0. Row 1, where rowBase is 256, has its
                                                // own notice, and in the menu it adds a sprite when
                                                // bit 0x1000 of colorTable[11][98] is set.
                                                if (col > 5 && rowBase != 0) {
                                                    if (state == 1) {
                                                        if (rowBase == 256) {
                                                            if (!animationReady) {
                                                                setSlotValues(5637, eventTable[row][(col << 1) + 1], 133, 10);
                                                            }
                                                            if (inMenu && (colorTable[11][98] & 0x1000) == 4096) {
                                                                addSprite(uiSprites[5], 0, 110, 2, 10, 0, 1, false, false, -1,
                                                                        -1, 0, 0);
                                                            }
                                                        } else if (!animationReady) {
                                                            setSlotValues(5635, eventTable[row][(col << 1) + 1], 133, 6);
                                                        }
                                                        // writeTileFlags runs for state 1 in every
                                                        // qualifying row, replay included. The break then
                                                        // leaves the whole switch.
                                                        writeTileFlags();
                                                        break;
                                                    }
                                                    // State 2 is acted on only in row 1. Any other state
                                                    // changes the entry and reports it, with no further
                                                    // effect.
                                                    if (state == 2 && rowBase == 256) {
                                                        writeTileFlags();
                                                        if (!animationReady) {
                                                            setSlotValues(5640, eventTable[row][(col << 1) + 1], 133, 10);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        case 103: {
                                            short id = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short value = (short) readUnsignedShort2(frame, argPos);
                                            Cell target = Cell.find(id);
                                            // Commands 103 and 104 both pass the cell's id, the
                                            // new value and the cell's current value 1. Command
                                            // 103 goes through setCellValue and command 104
                                            // through applyCellValue.
                                            setCellValue(target.id, value, target.getValue(1));
                                            break;
                                        }
                                        case 104: {
                                            short id = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short value = (short) readUnsignedShort2(frame, argPos);
                                            Cell target = Cell.find(id);
                                            applyCellValue(target.id, value, target.getValue(1));
                                            break;
                                        }
                                        case 105: {
                                            short enemy = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short state = (short) readUnsignedShort2(frame, argPos);
                                            // Enemies use six shorts each, so enemy 4 starts at
                                            // 24. The active list is rebuilt only when
                                            // updateState2 reports a change, replay included.
                                            int enemyIndex = enemy * 6;
                                            if (updateState2(enemyIndex, state)) {
                                                buildActiveList();
                                                if (state == 1 && !animationReady) {
                                                    setSlotValues(5639, enemyTable[enemyIndex + 1], 133, 12);
                                                }
                                            }
                                            break;
                                        }
                                        case 106: {
                                            short item = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short status = (short) readUnsignedShort2(frame, argPos);
                                            // replaceItemId returns the previous status. switched
                                            // is true when its low byte differs from the new one
                                            // and was not 16.
                                            int previous = replaceItemId(item, status);
                                            boolean switched = (previous & 0xff) != (status & 0xff) && (previous & 0xff) != 16;
                                            short slot;
                                            // Word 1 of the tile record points to an eventTable
                                            // row. When it is -1 the value shown is -1 as well.
                                            short actualIndex = (slot = tileFlags[item * 12 + 1]) != -1
                                                    ? eventTable[slot >> 8][1] : (short) -1;
                                            // Items 32 to 34 raise a notice only when bit 4 is
                                            // set. Items 4 to 30 raise different notices for bit 4
                                            // and bit 0x20. Item 31 and all others do nothing
                                            // beyond the replace.
                                            if (item > 31 && item < 35) {
                                                if (switched && (0xff & status & 4) == 4 && !animationReady) {
                                                    setSlotValues(5638, actualIndex, 133, 19);
                                                }
                                            } else if (item > 3 && item < 31 && switched) {
                                                if ((0xff & status & 4) == 4) {
                                                    int row = tileFlags[item * 12 + 1] >> 8;
                                                    // Column 11 of the linked row supplies the amount
                                                    // shown with the notice.
                                                    short amount = eventTable[row][11];
                                                    if (!animationReady) {
                                                        setSlotValues(5634, actualIndex, 135, amount);
                                                    }
                                                    // The menu sprite and tile info are refreshed only
                                                    // while inMenu is set and outside group 3, even in
                                                    // replay.
                                                    if (inMenu && currentGroup != 3) {
                                                        addSprite(uiSprites[5], 0, 2, 2, 9, 0, 1, false, false, -1, -1, 0, 0);
                                                        writeTileInfo(currentGroup);
                                                    }
                                                } else if ((0xff & status & 0x20) == 32 && !animationReady) {
                                                    setSlotValues(5632, actualIndex, 133, 6);
                                                }
                                            }
                                            break;
                                        }
                                        case 109: {
                                            short limit = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short period = (short) readUnsignedShort2(frame, argPos);
                                            if (!animationReady) {
                                                blinkTimer = 0;
                                                // The blink times use the same 32/12 scaling as
                                                // block times, so 6 becomes 16. The wait on key 13
                                                // is also dropped.
                                                blinkLimit = (limit << 5) / 12;
                                                blinkPeriod = (period << 5) / 12;
                                                removeKey(13);
                                            }
                                            break;
                                        }
                                        // Command 112 does nothing; pos still skips its arguments
                                        // after the switch.
                                        case 112:
                                            break;
                                        case 113: {
                                            short musicId = (short) readUnsignedShort2(frame, argPos);
                                            if (!animationReady) {
                                                // Music starts only outside replay, so replayed
                                                // scripts stay silent.
                                                playMusic(musicId);
                                            }
                                            break;
                                        }
                                        case 114: {
                                            short pageId = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short pageX = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short pageY = (short) readUnsignedShort2(frame, argPos);
                                            if (!animationReady) {
                                                // Outside replay, the three values are written as
                                                // ints at the next level's area of dataBuffer, then
                                                // a 1 byte, 13 bytes in all, before pushState(2). In
                                                // replay they go straight into menuMode, panelFlag
                                                // and actionMode.
                                                scriptPos = bufferOffsets[currentLevel + 1];
                                                writeInt(dataBuffer, scriptPos, pageId);
                                                scriptPos += 4;
                                                writeInt(dataBuffer, scriptPos, pageX);
                                                scriptPos += 4;
                                                writeInt(dataBuffer, scriptPos, pageY);
                                                scriptPos += 4;
                                                dataBuffer[scriptPos++] = 1;
                                                pushState(2);
                                                break;
                                            }
                                            menuMode = pageId;
                                            panelFlag = pageX;
                                            actionMode = pageY;
                                            break;
                                        }
                                        case 115: {
                                            short source = (short) readUnsignedShort2(frame, argPos);
                                            // Copies one 14-short record, so source 2 reads
                                            // elements 28 to 41. It pushes state 10 even in
                                            // replay.
                                            System.arraycopy(copyFrom, source * 14, copyTo, copyIndex * 14, 14);
                                            pushState(10);
                                            break;
                                        }
                                        case 116: {
                                            short mode = (short) readUnsignedShort2(frame, argPos);
                                            if (!animationReady) {
                                                // Mode -1 enables the buttons and, in group 1, sets
                                                // menuOpen2. Mode 0 clears menuOpen2 and disables
                                                // the buttons. Any other mode only calls
                                                // updateState.
                                                if (mode == -1) {
                                                    enableButtons();
                                                    if (currentGroup == 1) {
                                                        menuOpen2 = true;
                                                    }
                                                } else if (mode == 0) {
                                                    menuOpen2 = false;
                                                    disableButtons();
                                                }
                                                updateState();
                                            }
                                            break;
                                        }
                                        case 117: {
                                            short state = (short) readUnsignedShort2(frame, argPos);
                                            if (!animationReady) {
                                                // The new state is applied and followed by
                                                // updateState, outside replay only.
                                                setState(state);
                                                updateState();
                                            }
                                            break;
                                        }
                                        case 118: {
                                            short itemId = (short) readUnsignedShort2(frame, argPos);
                                            if (!animationReady) {
                                                // The item goes into slot 9, 8 and is applied
                                                // through updateSlotValue before focusedItemId
                                                // records it.
                                                setSlotValue(9, 8, itemId);
                                                updateSlotValue(9, 8, 0);
                                                if (focusedItemId != itemId) {
                                                    focusedItemId = itemId;
                                                }
                                            }
                                            break;
                                        }
                                        case 123: {
                                            short menuTeam = (short) readUnsignedShort2(frame, argPos);
                                            // Like 114, this writes at the start of the next
                                            // level's area, here a single int, and then calls
                                            // pushState(4). It does this even in replay.
                                            scriptPos = bufferOffsets[currentLevel + 1];
                                            writeInt(dataBuffer, scriptPos, menuTeam);
                                            scriptPos += 4;
                                            pushState(4);
                                            break;
                                        }
                                        case 126: {
                                            short slotIndex = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            // Both arguments go to setPair without any check, in
                                            // replay too.
                                            setPair(slotIndex, (short) readUnsignedShort2(frame, argPos));
                                            break;
                                        }
                                        case 127:
                                            // The five arguments are read only outside replay. The
                                            // realignment after the switch keeps pos right either
                                            // way.
                                            if (!animationReady) {
                                                short imageId = (short) readUnsignedShort2(frame, argPos);
                                                argPos += 2;
                                                short target = (short) readUnsignedShort2(frame, argPos);
                                                argPos += 2;
                                                short textFrame1 = (short) readUnsignedShort2(frame, argPos);
                                                argPos += 2;
                                                short textFrame2 = (short) readUnsignedShort2(frame, argPos);
                                                argPos += 2;
                                                short animationId = (short) readUnsignedShort2(frame, argPos);
                                                // Targets 0 and 1 store the image in digitFrames.
                                                // Target 2 writes a record and resets pair 7. Any
                                                // other target does nothing.
                                                if (target == 0) {
                                                    digitFrames[0] = imageId;
                                                    break;
                                                }
                                                if (target == 1) {
                                                    digitFrames[1] = imageId;
                                                    break;
                                                }
                                                if (target == 2) {
                                                    writeRecord(imageId, textFrame1, textFrame2, animationId);
                                                    setPair(7, 0);
                                                }
                                            }
                                            break;
                                        case 130: {
                                            // Cell.indexOf turns the id into an index into the
                                            // current layer's cells. The centre adds half of bound
                                            // 3 to value 2, so x 40 with bound 16 gives 48.
                                            short index = (short) Cell.indexOf((short) readUnsignedShort2(frame, argPos));
                                            selectedIndex = index;
                                            // move cursor to the centre of the selected cell
                                            moveTarget(cellBackup[currentLayer][index].getValue(2)
                                                            + (cellBackup[currentLayer][index].getBound(3) >> 1),
                                                    cellBackup[currentLayer][index].getValue(3)
                                                            + (cellBackup[currentLayer][index].getBound(4) >> 1));
                                            // When the low nibble of bitFlags is 3, a target is
                                            // also picked automatically. The view state is stored
                                            // afterwards in every case, replay included.
                                            if ((bitFlags & 0xf) == 3) {
                                                autoSelectTarget();
                                            }
                                            storeViewState(1);
                                            break;
                                        }
                                        case 133: {
                                            short x = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short y = (short) readUnsignedShort2(frame, argPos);
                                            if (!animationReady) {
                                                // The move and the stored view state are both
                                                // skipped in replay.
                                                moveTarget(x, y);
                                                storeViewState(1);
                                            }
                                            break;
                                        }
                                        case 134: {
                                            short x = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short y = (short) readUnsignedShort2(frame, argPos);
                                            // scale script coordinates to the 128x160 screen
                                            int sx = (x << 7) / 176;
                                            // Script space is 176 by 204. x 88 becomes 88*128/176
                                            // = 64 and y 102 becomes 102*160/204 = 80, which is
                                            // the screen centre.
                                            int sy = y * 160 / 204;
                                            if (!animationReady) {
                                                computeTarget(sx, sy);
                                            }
                                            break;
                                        }
                                        case 138: {
                                            short tile = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short bitIndex = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short value = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short direct = (short) readUnsignedShort2(frame, argPos);
                                            // When direct is 1, the change goes to setFlag and
                                            // none of the reporting below runs.
                                            if (direct == 1) {
                                                setFlag(tile, bitIndex, value);
                                                break;
                                            }
                                            int entry = -1;
                                            if (value == 1) {
                                                // Bit bitIndex sits in word 2 + bitIndex/16 of the
                                                // tile's record, as bit bitIndex%16. Tile 2, bit 19
                                                // is word 27 with mask 8. bitIndex must stay below
                                                // 160 to remain inside the record.
                                                boolean wasSet = (tileFlags[tile * 12 + 2 + bitIndex / 16]
                                                        & 1 << bitIndex % 16) != 0;
                                                tileFlags[tile * 12 + 2 + bitIndex / 16] |= 1 << bitIndex % 16;
                                                if (wasSet) {
                                                    // entry stays -1 unless the tested previous state of
                                                    // the bit matches. checkConditions is called with
                                                    // whichever value results.
                                                    entry = packEntry(5, value, tile << 8 | bitIndex);
                                                }
                                            } else {
                                                boolean wasClear = (tileFlags[tile * 12 + 2 + bitIndex / 16]
                                                        & 1 << bitIndex % 16) == 0;
                                                tileFlags[tile * 12 + 2 + bitIndex / 16] &= ~(1 << bitIndex % 16);
                                                if (wasClear) {
                                                    entry = packEntry(5, value, tile << 8 | bitIndex);
                                                }
                                            }
                                            checkConditions(commandQueue, entry, -1);
                                            // Visible items are collected again only when saveDone
                                            // is 0 or 4, the two values that commands 147 and 148
                                            // set.
                                            if (saveDone == 0 || saveDone == 4) {
                                                collectVisible();
                                            }
                                            // Section 8 is written only when no slot is active.
                                            if (!hasActiveSlot()) {
                                                writeSection(8);
                                            }
                                            break;
                                        }
                                        case 147:
                                            // Commands 147 and 148 set saveDone and raise bit 0 of
                                            // dirtyFlags[3]. Command 148 also hides slot 3 and
                                            // replaces the states held in confirmIcon and armorId.
                                            saveDone = 0;
                                            dirtyFlags[3] |= 1;
                                            break;
                                        case 148:
                                            saveDone = 4;
                                            setSlotVisible(3, 0);
                                            replaceState(confirmIcon, false);
                                            replaceState(armorId, false);
                                            dirtyFlags[3] |= 1;
                                            break;
                                        case 149: {
                                            short tile = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short frameId = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short first3 = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short second5 = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short third7 = (short) readUnsignedShort2(frame, argPos);
                                            // Looks up the tile's eventTable row and stores the
                                            // three arguments in the odd columns 3, 5 and 7,
                                            // turning 0 into -1. frameId goes into column 9.
                                            int row = tileFlags[tile * 12 + 1] >> 8;
                                            eventTable[row][3] = (short) (first3 == 0 ? (short) -1 : first3);
                                            eventTable[row][5] = (short) (second5 == 0 ? (short) -1 : second5);
                                            eventTable[row][7] = (short) (third7 == 0 ? (short) -1 : third7);
                                            eventTable[row][9] = frameId;
                                            break;
                                        }
                                        case 151: {
                                            // Bit 2 of flagBits is cleared when playerStats[16] is
                                            // 1 and the highest level is at least 2.
                                            if (playerStats[16] == 1 && findMaxLevel() >= 2) {
                                                flagBits &= ~4;
                                            }
                                            byte[] title;
                                            (title = getChunk(2565))[title.length - 1] = (byte) (48 + findMaxLevel());
                                            fonts[0].setText(title, false);
                                            int ratioSum = 0;
                                            int ratioCount = 0;
                                            // The first part is
                                            // 100*playerStats[11]/(playerStats[12] +
                                            // playerStats[15]/2), clamped to 0..100. With 6, 8 and
                                            // 4 it is 60000/1000 = 60. Each part joins the average
                                            // only when its counts are positive.
                                            if (playerStats[12] + playerStats[15] > 0) {
                                                ratioSum = 0 + clampValue(100 * playerStats[11] * 100
                                                        / (100 * playerStats[12] + 100 * playerStats[15] * 50 / 100), 0, 100);
                                                ratioCount++;
                                            }
                                            if (playerStats[14] > 0) {
                                                // The second part is
                                                // playerStats[13]*100/playerStats[14], so 3 of 4
                                                // gives 75. With the 60 above, hrRatio is 135/2 =
                                                // 67.
                                                ratioSum += clampValue(playerStats[13] * 100 / playerStats[14], 0, 100);
                                                ratioCount++;
                                            }
                                            int enemyRatio;
                                            // A zero playerStats[5] counts as a full 100.
                                            // Otherwise the ratio is
                                            // playerStats[4]*100/playerStats[5], so 9 of 10 gives
                                            // 90.
                                            if (playerStats[5] == 0) {
                                                enemyRatio = 100;
                                            } else {
                                                enemyRatio = clampValue(playerStats[5] > 0
                                                        ? 100 * playerStats[4] / playerStats[5] : 0, 0, 100);
                                            }
                                            int hrRatio = ratioCount > 0 ? ratioSum / ratioCount : 0;
                                            // Averages the two ratios: (90 + 67)/2 = 78.
                                            int totalRatio = (enemyRatio + hrRatio) / 2;
                                            int levelRatio = 0;
                                            // playerStats[16] picks the weighting 25, 50 or 100.
                                            // Any other value gives 0 and so a zero score.
                                            switch (playerStats[16]) {
                                                case 0:
                                                    levelRatio = 25;
                                                    break;
                                                case 1:
                                                    levelRatio = 50;
                                                    break;
                                                case 2:
                                                    levelRatio = 100;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The weighted sum is at most 8500 at weighting 100.
                                            // The example gives (2250 + 2340 + 2010) * 50/100 =
                                            // 3300 at weighting 50.
                                            int score = (enemyRatio * 25 + totalRatio * 30 + hrRatio * 30) * levelRatio / 100;
                                            int[] medalTargets = {3500, 3500, 3500, 3500};
                                            int[] timeTargets = {6000, 6000, 6000, 6000};
                                            // Slot 0..3 comes from findMaxLevel() minus one.
                                            // bestScores always takes the new score, while
                                            // bestScoreTable takes it only when it beats the
                                            // stored one.
                                            int level = clampValue(findMaxLevel() - 1, 0, 3);
                                            bestScores[level] = (short) score;
                                            if (bestScoreTable[playerStats[16]][level] < score) {
                                                bestScoreTable[playerStats[16]][level] = (short) score;
                                            }
                                            // Stats are cleared only after every ratio has been
                                            // taken from them.
                                            clearStats();
                                            // Both thresholds scale with levelRatio. At weighting
                                            // 50 they are 3000 and 1750, so 3300 passes the first
                                            // test.
                                            int comment = level == 3 ? 4364 : 4363;
                                            if (score >= timeTargets[level] * levelRatio / 100) {
                                                comment = level == 3 ? 4361 : 4363;
                                            } else if (score >= medalTargets[level] * levelRatio / 100) {
                                                comment = level == 3 ? 4366 : 4365;
                                            }
                                            setSlotValue(19, 7, comment);
                                            // Ratios are shown in tenths, rounded half up, so 90
                                            // shows as 9 and 67 as 7.
                                            setSlotValue(21, 10, (enemyRatio + 5) / 10);
                                            setSlotValue(21, 12, (hrRatio + 5) / 10);
                                            showScreen(19, 68, false);
                                            setPair(7, 0);
                                            break;
                                        }
                                        case 155: {
                                            short x = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short y = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short icon = (short) readUnsignedShort2(frame, argPos);
                                            if (!animationReady) {
                                                // Turns a world position into a screen position:
                                                // subtract the camera, then add half the view and
                                                // the offset. x 210 with cameraX 200, viewWidth 128
                                                // and offsetX 0 gives 74.
                                                cursorPos[0] = (short) (x - cameraX + (viewWidth >> 1) + offsetX);
                                                cursorPos[1] = (short) (y - viewY + (viewHeight >> 1) + offsetY);
                                                cursorPos[2] = icon;
                                                cursorVisible = true;
                                            }
                                            break;
                                        }
                                        case 156:
                                            if (!animationReady) {
                                                cursorVisible = false;
                                            }
                                            break;
                                        case 157: {
                                            short id = (short) readUnsignedShort2(frame, argPos);
                                            argPos += 2;
                                            short value = (short) readUnsignedShort2(frame, argPos);
                                            // Sets value 6 of the found cell directly, replay
                                            // included.
                                            Cell.find(id).setValue(6, value);
                                            break;
                                        }
                                        case 160:
                                            // Saves first, then sets flags, writes sections 1 and
                                            // 4 and clears the save data in that order. It runs in
                                            // replay as well.
                                            saveGame();
                                            if (playerStats[16] == 1) {
                                                flagBits |= 0x100;
                                            }
                                            // flagValues is indexed by playerStats[16], so it
                                            // needs an entry for every weighting value used.
                                            flagValues[playerStats[16]] = 1;
                                            flagBits |= 1;
                                            writeSection(1);
                                            writeSection(4);
                                            clearSaveData();
                                            battleStarted = true;
                                            replaceState(6, false);
                                            break;
                                        case 161:
                                            // Moves the selection on to the next target, in replay
                                            // too.
                                            selectNextTarget(true, false);
                                            break;
                                        case 163:
                                            if (playerStats[16] == 1) {
                                                // This notice is raised only at weighting 1, and not
                                                // blocked by replay.
                                                setSlotValues(5649, 5648, 133, 6);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // pos resumes right after the op's declared length, whatever the
                                // case read.
                                pos = opStart + length;
                                // Outside replay, a command that set busy with ops still left
                                // halts everything here. frameIndex steps back so the resumed call
                                // sees the same now and the remaining commands still fire.
                                // frameOffsets stays on this block.
                                if (busy && op + 1 != count && !animationReady) {
                                    // remember the next op so the frame resumes there
                                    frameParams[group][track] = op + 1 & 0xffff | (short) pos << 16;
                                    frameIndex[group]--;
                                    return;
                                }
                            }
                        } else if (frameReady) {
                            // skipped block: only step over the arguments
                            switch (opcode) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    // Two-short move opcodes are stepped over as 4 bytes.
                                    pos += 4;
                                    break;
                                case 13:
                                    pos += 4;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    // Direction opcodes are stepped over as one byte.
                                    pos++;
                                    break;
                                case 23:
                                case 43:
                                    pos += 4;
                                    break;
                                case 24:
                                case 44:
                                    pos += 4;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // In this switch, continue goes on to the next op, while break, used
                            // by 34 to 39, falls through to the extra argument skip below.
                            switch (opcode) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    // Two signed shorts. A value of -1 keeps the current
                                    // coordinate: the cell's for tracks that have one, the view's
                                    // otherwise.
                                    int moveX = (short) ((frame[pos] & 0xff) + ((frame[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    int moveY = (short) ((frame[pos] & 0xff) + ((frame[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    if (moveX == -1) {
                                        moveX = cell != null ? (int) cell.getValue(2) : cameraX;
                                    }
                                    if (moveY == -1) {
                                        moveY = cell != null ? (int) cell.getValue(3) : viewY;
                                    }
                                    // The target is set only up to the block's time, and endTime
                                    // records that time for the stepping after the op loop.
                                    if (now <= opTime) {
                                        targetX = moveX;
                                        targetY = moveY;
                                        // Opcode 11 adds 64 and 48 to its target before it is
                                        // used.
                                        if (opcode == 11) {
                                            targetX += 64;
                                            targetY += 48;
                                        }
                                        endTime = opTime;
                                    }
                                    // Tracks whose frameTypes is not 1 jump at once. Kind 1
                                    // recentres the view; other kinds set the cell's values 2 and
                                    // 3.
                                    if (frameTypes[group][track] != 1) {
                                        // move instantly
                                        if (kind == 1) {
                                            centerView(targetX, targetY);
                                            continue;
                                        }
                                        cell.setValue(2, targetX);
                                        cell.setValue(3, targetY);
                                    }
                                    continue;
                                }
                                case 13: {
                                    // Opcode 13 takes an unsigned byte naming another track of
                                    // this group, then x and y offsets. The target is that track's
                                    // cell position plus the offset plus half its size.
                                    short anchorTrack = (short) (frame[pos++] & 0xff);
                                    short offX = (short) ((frame[pos] & 0xff) + ((frame[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    short offY = (short) ((frame[pos] & 0xff) + ((frame[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    Cell anchor;
                                    if (now <= opTime && (anchor = Cell.find(frameTargets[group][anchorTrack])) != null) {
                                        short anchorX = anchor.getValue(2);
                                        short anchorY = anchor.getValue(3);
                                        targetX = anchorX + offX;
                                        targetY = anchorY + offY;
                                        // Animated anchors are sized with measureFrame and read
                                        // back from buttonBounds[2] and [3]. Others use bounds 3
                                        // and 4. An anchor with neither adds nothing.
                                        if (anchor.hasAnimation()) {
                                            measureFrame(anchor.animation, anchor.getValue(5), 0);
                                            targetX += buttonBounds[2] >> 1;
                                            targetY += buttonBounds[3] >> 1;
                                        } else if (anchor.hasBounds()) {
                                            targetX += anchor.getBound(3) >> 1;
                                            targetY += anchor.getBound(4) >> 1;
                                        }
                                        // moveTarget is called on every frame up to the block's
                                        // time, so the target follows an anchor that is itself
                                        // moving.
                                        moveTarget(targetX, targetY);
                                        endTime = opTime;
                                    }
                                    continue;
                                }
                                case 22:
                                case 32:
                                case 42:
                                    // The direction is applied from the block's time onward. Its
                                    // byte is consumed every time either way.
                                    if (opTime <= now) {
                                        byte direction = frame[pos];
                                        if (cell != null) {
                                            cell.setValue(5, direction);
                                        }
                                    }
                                    pos++;
                                    continue;
                                case 23:
                                case 43:
                                    // Four bytes of arguments are skipped with no effect.
                                    pos += 4;
                                    continue;
                                case 24:
                                case 44:
                                    pos += 4;
                                    continue;
                                case 34:
                                case 35:
                                case 36:
                                    pos += 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    break;
                                // Any other opcode below 100 has no arguments.
                                default:
                                    continue;
                            }
                            // opcodes 34..39 carry one to three more shorts
                            int argCount;
                            // argCount cycles 1, 2, 3 for 34 to 36 and again for 37 to 39.
                            // Together with the earlier 2 bytes, 34 takes 4 bytes in all and 39
                            // takes 6.
                            if ((argCount = (opcode - 34) % 3 + 1) >= 1) {
                                pos += 2;
                            }
                            if (argCount >= 2) {
                                pos += 2;
                            }
                            if (argCount >= 3) {
                                pos += 2;
                            }
                        }
                    }
                    // A block whose time has not yet come is read again from the same offset next
                    // frame. Once its time is reached, the track moves past it.
                    if (opTime <= now) {
                        frameOffsets[group][track] = pos;
                    }
                    // A set busy flag keeps the group open even when this track has just ended.
                    if (frameOffsets[group][track] < frame.length - 2 || busy) {
                        complete = false;
                    }
                    // step toward the target over the remaining frames
                    if (endTime >= 0 && frameTypes[group][track] == 1) {
                        if (kind == 1) {
                            // endTime is set only while now is at most opTime, so the divisor is
                            // never below 1.
                            int stepX = (targetX - cameraX) / (endTime - now + 1);
                            int stepY = (targetY - viewY) / (endTime - now + 1);
                            cameraX += stepX;
                            viewY += stepY;
                            centerView(cameraX, viewY);
                        } else if (cell != null) {
                            int stepX = (targetX - cell.getValue(2)) / (endTime - now + 1);
                            int stepY = (targetY - cell.getValue(3)) / (endTime - now + 1);
                            cell.setValue(2, cell.getValue(2) + stepX);
                            cell.setValue(3, cell.getValue(3) + stepY);
                        }
                    }
                }
            }
            // A finished group is closed. If no slot is active afterwards, the pending group is
            // started.
            if (complete) {
                cancelSlot(group);
                updateState2Done(group);
                if (!hasActiveSlot() && pendingAnimation >= 0) {
                    updateState2Done(pendingAnimation);
                    // Replay carries over: a pending group started during replay is also run to
                    // its end at once.
                    boolean replay = animationReady;
                    resetSlot(pendingAnimation);
                    pendingAnimation = -1;
                    if (replay) {
                        // run the new script to its end at once
                        animationReady = true;
                        // Each nested call moves every active group by one frame with
                        // animationReady forced on, until no slot remains active.
                        while (hasActiveSlot()) {
                            animationReady = true;
                            updateWorld();
                        }
                        // Groups still marked active after that run are cancelled, so none is left
                        // partly played.
                        if (frameGroups != null) {
                            for (int other = 0; other < frameCounts.length; other++) {
                                if (frameIndex[other] >= 0) {
                                    cancelSlot(other);
                                }
                            }
                        }
                    }
                } else {
                    // Otherwise the conditions are checked again with no new entry.
                    checkConditions(commandQueue, -1, -1);
                }
            }
        }
    }
}
