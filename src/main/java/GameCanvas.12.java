/*
 * Runs a loading and game-state machine on a 128x160 Canvas, with every field static so all
 * methods share one state. Work is queued as numbered commands by enqueue (see enqueueDefaults),
 * and runCommand in mode 2 executes the one at cmdPos and advances, while mode 3 draws a progress
 * gauge from how far cmdPos has moved through cmdCount. Most commands read a numbered data entry
 * into short tables (item, enemy, event and flag records) or cache a group's byte chunks in
 * chunkCache, so they depend on each other: loadCounts must size chunkCache before loadChunks,
 * itemRecords must exist before levelValues, and enemyTable and tileFlags must be loaded before
 * the menu and flag helpers use them. The remaining methods maintain the visible entry list,
 * packed flag bits, the active-enemy list and a menu cursor that either moves inside a visible
 * band or scrolls the selection.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas subclass whose state lives entirely in static fields, so every helper below reads and
 * writes the same loader, menu and map state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    private static Graphics graphics;
    private static boolean running2 = false;
    public static boolean running = true;
    private static int tickCount = 0;
    private static int elapsed = 0;
    private static boolean active = true;
    static int currentLevel;
    /**
     * Start offsets into dataBuffer, indexed by level plus one; command 44 writes at
     * bufferOffsets[currentLevel + 1].
     */
    private static int[] bufferOffsets;
    private static byte[] dataBuffer;
    /**
     * Write cursor into dataBuffer; command 44 sets it to a level's start offset and moves it 4
     * bytes past the int it writes.
     */
    private static int scriptPos;
    /**
     * One slot per data entry, each holding that entry's chunks; loadCounts allocates it with the
     * entry total of the seven data files and loadChunks fills slots on first use.
     */
    private static byte[][][] chunkCache;
    /**
     * Raw data per group index; unloadGroup treats animationData[group].length as the group's
     * entry count, and null means the group is released.
     */
    private static byte[][][] animationData;
    /** Group index of each entry, used to find a group's first chunk */
    private static byte[] entryTypes;
    public static Sprite[] fonts = new Sprite[1];
    private static int scrollX;
    private static int inputMode;
    private static int animDelay;
    private static boolean isAnimating;
    private static int tileListLength;
    private static int regionScrollX;
    private static int animTick;
    private static int selectedRegion;
    private static int counter = 0;
    private static boolean loaded = false;
    private static Image spriteSheet;
    /**
     * Built at class load, so a 128x160 off-screen image exists before any command runs; commands
     * 52 and 53 rebuild or drop it.
     */
    private static Graphics backBuffer = (spriteSheet = Image.createImage(128, 160)).getGraphics();
    private static Image background;
    private static Graphics backGraphics;
    private static int mapWidth;
    private static int sceneHeight;
    private static Image backImage;
    private static Graphics backGfx;
    private static int[] layerOffsetX;
    private static int[] healthTable;
    private static Sprite[] layerSprites;
    public static short[][][] mapData;
    private static int[] columnIndexes;
    private static int[] itemCounts;
    private static int[] layerCols;
    private static Graphics graphics2;
    private static byte[] actionBytes;
    private static int cursorMode;
    private static boolean inMenu;
    private static int currentState;
    private static int fadeLevel;
    private static int scrollY;
    private static int focusIndex;
    private static int parentState;
    private static long lastTickTime;
    private static Sprite selectedSprite;
    /**
     * Sprite id of the current effect, or -1 for none; mode 4 of runCommand removes it and resets
     * this to -1.
     */
    private static short activeEffect = -1;
    private static short[] itemIds;
    private static short[] attributes;
    private static int menuState;
    private static int panelLeft;
    private static int cursorY;
    private static int menuWidth;
    private static int pointerScroll;
    private static int cursor;
    private static short leftArrow;
    public static int offsetX;
    private static int lastCursor;
    private static int currentGroup;
    public static int[] buttonBounds;
    private static int idleTicks;
    public static short[] menuPos;
    private static int animFrame;
    private static int animX;
    private static int animY;
    public static Sprite[] uiSprites;
    private static Sprite[] iconSprites;
    private static Sprite screenLayer;
    private static int phase;
    private static boolean preloadReady;
    private static short[] itemOrder;
    private static byte classIndex;
    private static byte mpIndex;
    private static short effectKeyCode;
    private static short bgmTrack;
    private static short hpIndex;
    private static short cancelKeyCode;
    private static short leftSlot;
    private static short downKeyCode;
    private static short centerX;
    private static short centerY;
    private static short confirmIcon;
    private static short armorId;
    private static short atkIndex;
    private static short mpIndex2;
    private static short[][] cellTable;
    private static short[][] colorTable;
    /**
     * Per-slot value used by runCommand mode 3; -1 means no slot is painted under the progress
     * gauge.
     */
    private static int[] delayTimers;
    private static int cursorIndex;
    private static short[] partyTable;
    /**
     * Per-list cursor, scroll and frame state; collectVisible resets index 3 for the list it
     * rebuilds.
     */
    private static int[] cursorPositions;
    private static int[] entryScroll;
    private static int[] currentFrame;
    private static int idleTimer;
    /**
     * Offsets (multiples of 6) into enemyTable of records with flag bit 0 set, filled by
     * buildActiveList; only the first activeCount are valid.
     */
    private static int[] activeIndices;
    private static int activeCount;
    private static int visibleRows;
    private static int[][] commandQueue;
    private static int animStep;
    private static String bannerText;
    private static int shownEntry;
    private static int clipBaseY;
    private static int cursorY2;
    private static boolean dragging;
    private static int moveDelta;
    private static int cursorRow2;
    private static boolean locked;
    private static short hoverId;
    private static short selectionMarker;
    /**
     * Packed bitsets, 12 shorts per record: shorts 2 onward hold visibility bits tested by
     * collectVisible and shorts 7 onward hold state bits set by setFlag.
     */
    private static short[] tileFlags;
    private static short[][] eventTable;
    private static short[][] actionTable2;
    private static short[] itemRecords;
    private static short[][] npcTable;
    private static short[][] itemLinks;
    private static short[][] sceneTable;
    private static short[] enemyTable;
    private static short[][] frameOffsets2;
    public static Cell[][] cellGrid;
    private static Cell[][] actionTable;
    private static Cell[] activeCues;
    public static byte currentLayer = 0;
    private static short flagBits;
    /**
     * Parallel command queue: cmdTypes and cmdArgs hold each command, cmdCount is the number
     * queued and cmdPos the next to run.
     */
    private static byte[] cmdTypes;
    private static int[] cmdArgs;
    private static byte cmdCount;
    private static byte cmdPos;
    private static int nextMode;
    private static short[] statusTable;
    private static short[][] actionCodes;
    private static boolean[] highlighted;
    private static short[] pageTable;
    public static byte[] saveData;
    private static int[] levelValues;
    private static int cmdCurrent;
    private static int cmdNext;
    private static byte[][] blobs;

    /**
     * Any nonzero input, negatives included, yields 12.
     */
    private static int getStride(int i1) {
        if (i1 == 0) {
            return 6;
        } else {
            return 12;
        }
    }

    private static void loadScreen(int spriteId, int mode, int nextPhase) {
        // The old layer and every sprite placed from it are removed and released before
        // System.gc(), so its memory can be reclaimed before the new sprite is created.
        if (screenLayer != null) {
            removeSpritesOf(screenLayer, 0);
            screenLayer.release();
            screenLayer = null;
        }

        System.gc();
        transformSprite(screenLayer = createSprite(spriteId, 0, true, false), 0, 0);
        // Reads buttonBounds[2] and buttonBounds[3] as width and height to centre on the 128x160
        // screen; for 40 and 20 the sprite lands at (44, 70).
        addSprite(screenLayer, 0, 64 - (buttonBounds[2] >> 1),
                80 - (buttonBounds[3] >> 1),
                0, 0, 3,
                false, false, -1, -1,
                260, 0);

        idleTicks = 0;
        // Setting cmdCount to 0 empties the command queue, so anything queued before a screen load
        // is dropped.
        cmdCount = 0;
        // The byte cast keeps only the low 8 bits of nextPhase.
        phase = (byte) nextPhase;
        preloadReady = false;
    }

    private static void setFlag(int layer, int position, int state) {
        int processed = 0;

        if (state == 1) {
            // Bit (position % 16) of short (layer * 12 + 7 + position / 16) holds the flag;
            // position 20 maps to short 7 + 1 = 8, bit 4.
            processed = (tileFlags[layer * 12 + 7 + (position / 16)] & (1 << (position % 16))) != 0
                    ? (byte) 1
                    : (byte) 0;
            tileFlags[layer * 12 + 7 + (position / 16)] |= (1 << (position % 16));
        } else {
            tileFlags[layer * 12 + 7 + (position / 16)] &= ~(1 << (position % 16));
        }

        // Every flag change re-evaluates the queued conditions, and in states 0 and 4 rebuilds the
        // visible list, since both can depend on the bit just written.
        checkConditions(commandQueue, -1, -1);

        if (currentState == 0 || currentState == 4) {
            collectVisible();
        }

        if (!hasActiveSlot()) {
            writeSection(8);
        }
    }

    private static int getCameraX() {
        // Yields cursorMode + 27, used as a tileFlags record index; cursorMode 5 gives record 32.
        return cursorMode - 5 + 32;
    }

    /**
     * Walks a chain of cells that starts at attribute 1 of the action cell, with attribute 1 as
     * the next link, attribute 0 as the item and -1 ending the chain; an empty chain accepts every
     * item.
     */
    private static boolean containsItem(int item, int layer) {
        short b;

        if ((b = actionTable[currentLayer][layer].getAttr(1)) == -1) {
            return true;
        }

        for (; b != -1; b = Cell.getCell(b).getAttr(1)) {
            if (item == Cell.getCell(b).getAttr(0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds list 3 from scratch, resetting its cursor, scroll and frame, then adds one entry
     * per visible element with a parallel id array recording what each entry stands for.
     */
    private static void collectVisible() {
        int count = 0;
        resetEntries(3);
        cursorPositions[3] = 0;
        entryScroll[3] = 0;
        currentFrame[3] = 0;

        // In state 1 the list follows a chain from attribute 2 of the focused action, linked
        // through attribute 5; each cell's attribute 2 becomes the entry and its cell id goes to
        // attributes.
        if (currentState == 1) {
            short firstId;
            Cell lc;
            short entryId = (lc = Cell.getCell(firstId = actionTable[currentLayer][itemIds[focusIndex]].getAttr(2)))
                    .getAttr(2);
            addEntry(entryId, 2560, 4, 3);
            attributes[count++] = (short) firstId;

            while (lc.getAttr(5) != -1) {
                short nextId;
                short nextEntryId = (lc = Cell.getCell(nextId = lc.getAttr(5))).getAttr(2);
                addEntry(nextEntryId, 2560, 4, 3);
                attributes[count++] = (short) nextId;
            }
        } else {
            // Runs from the last action down, so itemIds lists higher action indices first; an
            // action is shown only if its visibility bit is set and its attribute 2 is nonzero,
            // e.g. action 17 tests short 3, bit 1 of the camera record.
            for (int i = actionTable[currentLayer].length - 1; i >= 0; i--) {
                if ((tileFlags[getCameraX() * 12 + 2 + (i / 16)] & (1 << (i % 16))) != 0
                        && actionTable[currentLayer][i].getAttr(2) != 0) {
                    short b = actionTable[currentLayer][i].getAttr(0);
                    addEntry(b, 2560, 4, 3);
                    itemIds[count++] = (short) i;
                }
            }
        }
    }

    /**
     * Returns true once at least 500 ms have passed since lastTickTime.
     */
    private static boolean isTimeout() {
        return System.currentTimeMillis() - lastTickTime >= 500L;
    }

    private static void enqueue(int type, int arg) {
        // Appends at cmdCount; runCommand consumes entries from cmdPos, so queueing during a run
        // extends the current sequence.
        cmdTypes[cmdCount] = (byte) type;
        cmdArgs[cmdCount] = arg;
        cmdCount += 1;
    }

    /**
     * Default load sequence whose order matters: 22 loads itemRecords before 46 derives
     * levelValues from them, 2 with 13 loads group 13 before 45 with 13 releases it, and 36 and 37
     * load tileFlags and enemyTable for later commands.
     */
    private static void enqueueDefaults() {
        enqueue(2, 13);
        enqueue(22, -1);
        enqueue(49, -1);
        enqueue(46, -1);
        enqueue(45, 13);
        enqueue(36, -1);
        enqueue(37, -1);
        enqueue(33, -1);
        enqueue(48, -1);
    }

    private static void freeSlot(int index) {
        // Safe on an empty slot: release is skipped and the slot is set to null either way.
        if (iconSprites[index] != null) {
            iconSprites[index].release();
        }

        iconSprites[index] = null;
    }

    /**
     * arg2 selects the mode: 2 runs the queued command at cmdPos, 3 draws progress, 0 rewinds, 1
     * empties the queue, 5 and 4 switch input off and on; arg1 is only read in mode 3 as a
     * delayTimers index.
     */
    private static void runCommand(int arg1, int arg2) {
        if (arg2 == 2) {
            byte cmd = cmdTypes[cmdPos];
            int arg = cmdArgs[cmdPos];
            cmdCurrent = cmd;
            // Peeks at the next command type, or -1 once cmdPos + 1 reaches 60.
            cmdNext = cmdPos + 1 < 60 ? cmdTypes[cmdPos + 1] : -1;

            switch (cmd) {
                case 0: {
                    // Allocates a 128-wide scene image and a 12-wide strip, both sceneHeight rows
                    // tall.
                    mapWidth = 144;
                    sceneHeight = 96;
                    background = Image.createImage(128, sceneHeight);
                    backGraphics = background.getGraphics();
                    backImage = Image.createImage(12, sceneHeight);
                    backGfx = backImage.getGraphics();
                    break;
                }
                case 1:
                    atkIndex = makeKeyCode(3);
                    mpIndex2 = makeKeyCode(1);
                    centerX = makeKeyCode(14);
                    centerY = makeKeyCode(15);
                    confirmIcon = makeKeyCode(16);
                    armorId = makeKeyCode(17);
                    leftSlot = makeKeyCode(2);
                    downKeyCode = makeKeyCode(0);
                    bgmTrack = makeKeyCode(8);
                    effectKeyCode = makeKeyCode(7);
                    cancelKeyCode = makeKeyCode(21);
                    hpIndex = makeKeyCode(20);
                    break;
                case 2:
                    loadGroup(arg);
                    break;
                case 3:
                    loadFont();
                    break;
                case 4: {
                    menuPos[0] = 0;
                    menuPos[1] = 16;
                    menuPos[2] = 128;
                    menuPos[3] = 96;
                    animStep = 0;

                    // Flag bit 3 selects starting frame 19, otherwise 3.
                    animFrame = (flagBits & 0x08) == 0x08
                            ? 19
                            : 3;
                    break;
                }
                case 5:
                    // The high 16 bits of arg give the slot and the low 16 bits the sprite id; arg
                    // 0x00020105 puts sprite 261 in slot 2.
                    uiSprites[arg >> 16] = createSprite(arg & 0xFFFF, -1, true, false);
                    break;
                case 6:
                    // Group 9 is loaded only while the four music entries are cached, then its raw
                    // data is dropped.
                    loadGroup(9);
                    cacheMusic(55);
                    cacheMusic(57);
                    cacheMusic(56);
                    cacheMusic(58);
                    animationData[9] = null;
                    break;
                case 7:
                    loadCounts();
                    break;
                case 8: {
                    byte[] data = readEntryBytes(41);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                    // The reads must follow the entry's stored layout; reordering them would
                    // misparse every later table.
                    cellTable = readShortMatrix(in, 3);
                    colorTable = readShortMatrix(in, 8);
                    statusTable = readShortArray(in, 14);
                    actionCodes = readShortMatrix(in, 4);
                    partyTable = readShortArray(in, 3);

                    highlighted = new boolean[3];

                    break;
                }
                case 9:
                    iconSprites[arg >> 16] = createSprite(arg & 0xFFFF, 0, true, false);
                    break;
                case 10:
                    // Returns without advancing cmdPos, as do commands 43 and 44.
                    popState();
                    return;
                case 12:
                    hideAllPanels();
                    break;
                case 13: {
                    byte[] data = readEntryBytes(47);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    pageTable = readShortArray(in, 1);

                    for (int i = 0; i < levelValues.length; i++) {
                        // Slots from 11 on get levelValues[i] + blobs[i].length, e.g. 5 and 3 give
                        // 8, so commands 22 and 46 must already have run.
                        pageTable[i + 11] = (short) (levelValues[i] + blobs[i].length);
                    }

                    break;
                }
                case 14: {
                    // Cleared first so saveData stays null if the record store cannot be opened;
                    // every exception here is ignored.
                    saveData = null;
                    RecordStore store;

                    try {
                        if ((store = RecordStore.openRecordStore("CSI", true)).getNumRecords() == 0) {
                            // (Re) create save data
                            int saveSize;
                            // An empty store gets a fresh cleared buffer of sumSaveSizes(32) bytes
                            // as its first record; otherwise record 1 is read back.
                            saveData = new byte[saveSize = sumSaveSizes(32)];
                            clearSaveData();
                            store.addRecord(saveData, 0, saveSize);
                        } else {
                            saveData = store.getRecord(1);
                        }

                        store.closeRecordStore();
                    } catch (Exception ex) {
                    }

                    break;
                }
                case 15:
                    clearSaveData();
                    saveGame();
                    break;
                case 16:
                    flagBits &= ~1;
                    resetOptions();
                    saveGame();
                    break;
                case 17:
                    Cell.reset();
                    writeSection(2);
                    clearAttrs();
                    applySelectedAttrs();
                    // Needs enemyTable from command 37, since the active list is built from its
                    // records.
                    buildActiveList();
                    fillMinusOne(itemOrder, -1);
                    break;
                case 18:
                    if (activeCues[currentLayer].getAttr(12) != -1) {
                        // Sets loaded when the current cue's attribute 12 is not -1; it is never
                        // cleared here.
                        loaded = true;
                    }
                    break;
                case 19:
                    resetAnimations();
                    break;
                case 20: {
                    // The cue supplies the layer's sprite id (get(5)), map entry (value) and group
                    // (attribute 3); both layer offsets become 12.
                    short group = activeCues[currentLayer].get(5);
                    short f1 = activeCues[currentLayer].value;
                    short f2 = activeCues[currentLayer].getAttr(3);
                    int f3 = 12;
                    int f4 = f3;
                    int f5 = f4;
                    int tileSize = f1;
                    int tileSize2 = group;
                    int bgFlag2 = f5;
                    int bgFlag1 = f3;

                    if (layerSprites == null) {
                        // Layer arrays hold four layers, so currentLayer must be between 0 and 3
                        // when this runs.
                        layerSprites = new Sprite[4];
                        mapData = new short[4][][];
                        layerOffsetX = new int[4];
                        healthTable = new int[4];
                        itemCounts = new int[4];
                        columnIndexes = new int[4];
                        layerCols = new int[4];
                    }

                    int[] indices = new int[2];
                    indices[0] = tileSize;
                    indices[1] = -1;
                    layerOffsetX[currentLayer] = bgFlag1;
                    healthTable[currentLayer] = bgFlag2;

                    // A missing sprite or map entry clears the sprites and leaves this layer
                    // without a map.
                    if (tileSize2 == -1 || tileSize == -1) {
                        clearSprites();
                        break;
                    }

                    layerSprites[currentLayer] = createSprite(tileSize2, f2, true, false);
                    layerSprites[currentLayer].setGroup(f2);
                    byte[][] manyBytes;
                    layerCols[currentLayer] = 0;
                    int tileCount = 0;
                    // Only indices[0] is set, so tileCount is 1 unless the map entry is -1, which
                    // was rejected above.
                    for (int i = 0; i < indices.length; i++) {
                        if (indices[i] != -1) {
                            tileCount++;
                        }
                    }
                    manyBytes = new byte[tileCount][];
                    try {
                        for (int i = 0; i < tileCount; i++) {
                            // Each map entry holds a byte width, a byte height, an int that is
                            // skipped, then width * height big-endian shorts; width 10 and height
                            // 8 read 160 bytes.
                            DataInputStream szDis = openEntryStream(indices[i]);
                            columnIndexes[currentLayer] = szDis.readByte(); // width
                            itemCounts[currentLayer] = szDis.readByte(); // height
                            szDis.readInt(); // read dword
                            manyBytes[i] = null;
                            long readSize = columnIndexes[currentLayer] * itemCounts[currentLayer] << 1;
                            manyBytes[i] = new byte[(int) readSize];

                            szDis.readFully(manyBytes[i]);
                            szDis.close();
                            layerCols[currentLayer] += columnIndexes[currentLayer];
                        }
                    } catch (Exception e) {
                    }
                    // Columns of successive entries are laid side by side, each row of an entry
                    // being read row-major in two-byte pairs.
                    mapData[currentLayer] = new short[itemCounts[currentLayer]][layerCols[currentLayer]];
                    int newLayer = 0 * columnIndexes[currentLayer];
                    for (int i = 0; i < tileCount; i++) {
                        int offset2 = 0;
                        for (int j = 0; j < itemCounts[currentLayer]; j++) {
                            for (int k = newLayer; k < newLayer + columnIndexes[currentLayer]; k++) {
                                mapData[currentLayer][j][k] = (short) (((manyBytes[i][offset2] & 0xFF) << 8)
                                        + ((manyBytes[i][offset2 + 1] & 0xFF)));
                                offset2 += 2;
                            }
                        }
                        newLayer += columnIndexes[currentLayer];
                    }

                    buildGroupIndex();
                    break;
                }
                case 22: {
                    byte[] data = readEntryBytes(42);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                    // Item records take 8 shorts each; field 4 names the entry whose first byte
                    // gives that item's blob length.
                    itemRecords = readShortArray(in, 8);
                    npcTable = readShortMatrix(in, 1);
                    itemLinks = readShortMatrix(in, 1);
                    blobs = new byte[itemRecords.length / 8][];

                    for (int i = 0; i < itemRecords.length / 8; i++) {
                        short entryId;
                        byte[] entryBytes = readEntryBytes(entryId = itemRecords[(i << 3) + 4]);

                        blobs[i] = new byte[entryBytes[0]];
                    }

                    break;
                }
                case 24:
                    // Commands 24 to 29 share one loader and pass their own type along as the
                    // second argument.
                    loadEntities(arg, 24);
                    break;
                case 25:
                    loadEntities(arg, 25);
                    break;
                case 26:
                    loadEntities(arg, 26);
                    break;
                case 27:
                    loadEntities(arg, 27);
                    break;
                case 28:
                    loadEntities(arg, 28);
                    break;
                case 29:
                    loadEntities(arg, 29);
                    break;
                case 30:
                    refreshScene();
                    break;
                case 31:
                    // Sets the layer that commands 18 and 20 read, so it must be queued before
                    // them.
                    currentLayer = (byte) arg;
                    break;
                case 33: {
                    byte[] entryBytes = readEntryBytes(45);
                    DataInputStream di = new DataInputStream(new ByteArrayInputStream(entryBytes));

                    frameOffsets2 = readShortMatrix(di, 4);
                    animX = 0;
                    animY = 0;
                    break;
                }
                case 34:
                    loadAnimation(arg);
                    currentGroup = lastCursor;
                    break;
                case 35: {
                    byte[] entryBytes = readEntryBytes(arg);
                    DataInputStream di = new DataInputStream(new ByteArrayInputStream(entryBytes));

                    readShortArray(di, 4);
                    readShortMatrix(di, 1);
                    break;
                }
                case 36: {
                    byte[] entryBytes = readEntryBytes(43);
                    DataInputStream di = new DataInputStream(new ByteArrayInputStream(entryBytes));

                    eventTable = readShortMatrix(di, 2);
                    // tileFlags is read as 12-short records, the layout setFlag and collectVisible
                    // index into.
                    tileFlags = readShortArray(di, 12);

                    readShortMatrix(di, 1);

                    actionTable2 = readShortMatrix(di, 1);
                    break;
                }
                case 37: {
                    byte[] entryBytes = readEntryBytes(44);
                    DataInputStream di = new DataInputStream(new ByteArrayInputStream(entryBytes));

                    // Enemy records are 6 shorts each, the stride buildActiveList and openMenu
                    // assume.
                    enemyTable = readShortArray(di, 6);
                    animX = 0;
                    animY = 0;
                    break;
                }
                case 38:
                    if (nextMode != 4) {
                        setPath(13);
                        cursorIndex = -1;
                    }
                    break;
                case 39:
                    unloadGroup(arg, -1);
                    break;
                case 40:
                    if (arg != -1) {
                        // Commands 40 and 41 cache one chunk entry of group 4 or group 0 and skip
                        // when arg is -1.
                        unloadGroup(4, arg);
                    }
                    break;
                case 41:
                    if (arg != -1) {
                        unloadGroup(0, arg);
                    }
                    break;
                case 43:
                    replaceState(14, false);

                    return;
                case 44:
                    classIndex = 0;
                    mpIndex = 0;
                    popState();

                    // Writes the value 6 at the current level's start offset in dataBuffer, then
                    // enters state 9 with music 55.
                    scriptPos = bufferOffsets[currentLevel + 1];
                    writeInt(dataBuffer, scriptPos, 6);
                    scriptPos += 4;
                    pushState(9);
                    playMusic(55);

                    // Returns without advancing cmdPos
                    return;
                case 45:
                    animationData[arg] = null;
                    break;
                case 46: {
                    int numGroups = itemRecords.length / 8;

                    levelValues = new int[numGroups];

                    for (int i = 0; i < numGroups; i++) {
                        // Field 3 of each 8-short item record is passed to countItems, giving one
                        // level value per item record.
                        short recordValue = itemRecords[(i << 3) + 3];
                        levelValues[i] = countItems(recordValue);
                    }

                    break;
                }
                case 47:
                    unloadGroup(6, -1);
                    break;
                case 48: {
                    byte[] data = readEntryBytes(46);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                    try {
                        sceneTable = readShortMatrix(in, 1);
                    } catch (Exception ex) {
                    }
                    break;
                }
                case 50:
                    resetMatchTable();
                    break;
                case 51:
                    checkConditions(commandQueue, -1, -1);
                    break;
                case 52:
                    spriteSheet = Image.createImage(128, 160);
                    backBuffer = spriteSheet.getGraphics();
                    break;
                case 53:
                    backBuffer = null;
                    spriteSheet = null;
                    System.gc();
                    break;
                default:
                    break;
            }
            // Reached only through break, so the returning commands 10, 43 and 44 stay at the same
            // queue position.
            cmdPos += 1;

        } else if (arg2 == 3) {
            if (delayTimers[arg1] != -1) {
                paintSlot(delayTimers[arg1], 0, 0);

                // Gauge width scales cmdPos to 96 pixels, needing at least two queued commands for
                // the divisor; with 9 queued and cmdPos 4 it is 48, drawn from x 40 inside the
                // 96-wide outline at x 16.
                int gaugeWidth = cmdPos * 96 / (cmdCount - 1);

                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 128, 160);
                graphics.setColor(0xFF6A00);

                graphics.fillRect(64 - (gaugeWidth >> 1), 134, gaugeWidth, 3);
                graphics.setColor(0xEEEEEE);
                graphics.drawRect(16, 134, 96, 3);
            } else if (nextMode == 2) {
                drawFrameById(2572, 0, 103, 128, 7, 2304);
            } else if (nextMode == 3) {
                graphics.setColor(0x0);
                graphics.setClip(0, 0, 128, 160);

                graphics.fillRect(0, 0, 128, 160);
                drawFrameById(2583, 0, 0, 128, 160, 2624);
            }
        } else if (arg2 == 0) {
            // Rewinds to the first queued command without discarding the queue.
            cmdPos = 0;
        } else if (arg2 == 1) {
            cursor = -1;
            cmdCount = 0;
        } else if (arg2 == 5) {
            // Input is switched off by clearing the cursor and active; mode 4 removes any active
            // effect sprite and turns it back on.
            enableButtons();

            setCursor(-1, -1);

            cursorIndex = -1;
            active = false;
        } else if (arg2 == 4) {
            if (activeEffect != -1) {
                if (activeEffect != -1) {
                    markSpriteRemoved(activeEffect);
                    clearSpriteDirty(activeEffect);
                    activeEffect = -1;
                }
                activeEffect = -1;
            }

            active = true;
        }
    }

    /**
     * Sums the leading int of data files 0 to 6 to size chunkCache; a failure stops the sum and
     * the cache is sized to the total so far, discarding every cached chunk.
     */
    private static void loadCounts() {
        chunkCache = null;
        int totalChunkCount = 0;
        try {
            for (int i = 0; i < 7; i++) {
                DataInputStream in = openDataFile(i + 0);
                totalChunkCount += in.readInt();
                in.close();
            }
        } catch (Exception ex) {
        }

        chunkCache = new byte[totalChunkCount][][];
    }

    /**
     * Loads a group, caches its chunk entries and then frees the group's raw data; with arg 0 or
     * more, arg is used as an absolute entry index and only that entry is cached.
     */
    private static void unloadGroup(int index, int arg) {
        loadGroup(index);

        int firstChunkIndex;
        // Finds the group's first entry; if none matches the index equals entryTypes.length.
        for (firstChunkIndex = 0; firstChunkIndex < entryTypes.length; firstChunkIndex++) {
            if (entryTypes[firstChunkIndex] == index) {
                break;
            }
        }

        if (arg >= 0) {
            // Cache a single chunk
            loadChunks(arg);
        } else {
            // Cache all chunks of this group
            for (int j = 0; j < animationData[index].length; j++) {
                // Assumes the group's entries are contiguous: with entryTypes {0, 0, 4, 4, 4} and
                // three entries in group 4, entries 2, 3 and 4 are cached.
                loadChunks(firstChunkIndex + j);
            }
        }

        // Release the group's raw data
        animationData[index] = null;
    }

    /**
     * Each entry starts with an unsigned short chunk count; each chunk has a one-byte length, with
     * 0xFF meaning an unsigned short length follows, so 0x03 gives 3 bytes and 0xFF 0x01 0x2C
     * gives 300.
     */
    private static byte[][] loadChunks(int index) {
        int i = index;

        // Cached entries are returned without rereading; on a read failure nothing is stored and
        // the slot stays null, so the next call retries.
        if (chunkCache[index] == null) {
            try {
                DataInputStream in = openEntryStream(i);
                byte[][] chunks = new byte[in.readUnsignedShort()][];

                for (int j = 0; j < chunks.length; j++) {
                    int chunkLength;

                    if ((chunkLength = in.readUnsignedByte()) == 0xff) {
                        chunkLength = in.readUnsignedShort();
                    }

                    chunks[j] = new byte[chunkLength];
                    in.readFully(chunks[j]);
                }

                chunkCache[index] = chunks;
                in.close();
            } catch (Exception ex) {
            }
        }

        return chunkCache[index];
    }

    private static void openMenu(int item) {
        // The selection and its anchor both start at item, and the hover sprite is shown while any
        // selection marker is removed.
        animX = item;
        animY = item;

        dragging = false;

        setSpriteVisible(hoverId, true);

        if (selectionMarker != -1) {
            markSpriteRemoved(selectionMarker);
            clearSpriteDirty(selectionMarker);
            selectionMarker = -1;
        }

        // activeIndices holds record offsets, so + 3 reads field 3 of the active enemy chosen by
        // wrapIndex over 0 to activeCount - 1.
        setSlotValue(9, 7, enemyTable[activeIndices[wrapIndex(animY + moveDelta, 0, activeCount - 1)] + 3]);
        shownEntry = -1;
    }

    private static void scrollMenu(int arg2) {
        int arg;
        int maxArgs;
        // Ignores scrolling while locked.
        if (locked) {
            return;
        }

        arg = arg2;
        // Rows are 15 pixels high and the band runs strictly between clipBaseY + 7 and that plus
        // visibleRows * 15; with clipBaseY 20 and 4 rows that is 27 to 87.
        int y = clipBaseY + 7;
        maxArgs = y + visibleRows * 15;

        // If the moved cursor stays inside the band, it moves by half a step and the direction is
        // kept; otherwise the selection changes, e.g. cursorY2 72 with arg 1 reaches 87 and
        // scrolls instead.
        if ((cursorY2 + arg * 15) > y && (cursorY2 + arg * 15) < maxArgs) {
            cursorY2 += arg * 15 / 2;
            cursorRow2 = arg;

            dragging = false;
        } else {
            cursorRow2 = 0;
            animY = wrapIndex(animX + arg2, 0, activeCount - 1);
            dragging = true;
        }

        // idleTimer restarts at -3 after any scroll.
        idleTimer = -3;
    }

    private static void buildActiveList() {
        activeCount = 0;
        // Keeps records whose field 0 has bit 0 set; if records 0 and 2 qualify, activeIndices
        // becomes {0, 12} and activeCount 2.
        for (int i = 0; i < enemyTable.length / 6; i++) {
            int offset = i * 6;
            if ((enemyTable[offset] & 1) == 1) {
                activeIndices[activeCount++] = offset;
            }
        }
    }

}
