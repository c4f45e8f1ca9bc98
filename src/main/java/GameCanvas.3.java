/*
 * Implements the per-state handlers of a Canvas-based game screen drawn at 128×160. dispatchState
 * takes a state number, an argument and a kind. For most states the argument is an index into
 * stateSlots. The kind picks the phase: 0 reads parameters from dataBuffer at
 * bufferOffsets[currentLevel] and sets up, 1 tears down, 2 reads keys and updates, 3 paints, 5
 * rebuilds the visible screen and 4 hides sprites. All states share static fields, such as cursor
 * lists, the dialog stack, the dirtyMask redraw bits, sprite handles and per-layer cue tables, so
 * values set in one phase are read in another. Screens change through pushState, popState and
 * replaceState, often after writing the next state's parameters at bufferOffsets[currentLevel + 1]
 * or queueing work with enqueue before pushing state 5, which is routed to runCommand.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the handlers below share a single screen state; instance and
 * gameThread are public for code that drives the Runnable loop.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics graphics;
    private static boolean running2 = false;
    public static boolean running = true;
    /**
     * Used here only as a changing value whose remainder modulo 5 picks one of five message
     * variants in state 4.
     */
    private static int tickCount = 0;
    private static int lastTick = 0;
    /**
     * Added to busyTimer on every loading update, so the 3000 thresholds in state 3 are counted in
     * the units of elapsed.
     */
    private static int elapsed = 0;
    private static boolean active = true;
    static int currentLevel;
    /**
     * Per-level flags; paint code masks them with 0x7fffffff, so only the low 31 bits are compared
     * with 0 (effect sprite shown) or 7 (main menu not redrawn).
     */
    private static int[] activeFlags;
    /**
     * Start of each level's parameter block in dataBuffer: kind 0 reads its own block at
     * currentLevel, and code that opens another screen writes that screen's block at currentLevel
     * + 1.
     */
    private static int[] bufferOffsets;
    private static byte[] dataBuffer;
    /**
     * Shared cursor into dataBuffer; every readInt or writeInt here is followed by scriptPos += 4,
     * so it must be reset from bufferOffsets before a block is read or written.
     */
    private static int scriptPos;
    /**
     * Indexed by the high byte of itemRecords field 5 and by 33 in state 4; exit code sets the
     * entry to null to drop the table.
     */
    private static byte[][][] resourceTables;
    private static byte[][][] groupTables;
    private static int[] stateValues;
    public static Sprite[] fonts = new Sprite[1];
    private static int scratchX;
    private static int scratchY;
    private static int scratchWidth;
    private static int scratchHeight;
    private static int scratchIndex;
    private static boolean dirty;
    private static byte fontHeight;
    /**
     * These buffers are not touched by the handlers below.
     */
    private static byte[] recordBuffer;
    private static byte[] tempBytes;
    private static int frameTime;
    private static int frameDelay;
    private static int lastFrameTime;
    private static int frameCount;
    private static int pendingKeys = 0;
    private static String[] animNames = new String[16];
    private static byte[] animFrames = new byte[16];
    private static byte[][] animSequences = new byte[16][];
    private static boolean[] animTriggered = new boolean[16];
    /**
     * When true, kind 5 of states 1 and 4 restarts music from cue field 12, but only if that field
     * is not -1, and then clears the flag.
     */
    private static boolean musicPending = false;
    private static Image spriteSheet;
    private static Graphics backGraphics;
    private static Graphics backGfx;
    private static int[] layerOffsetX;
    private static int[] layerTileHeights;
    private static Sprite[] layerSprites;
    public static short[][][] mapData;
    private static int[] layerColumnCounts;
    private static int[] layerRowCounts;
    private static int cameraOffset;
    private static Graphics bufferGraphics;
    private static byte[] actionBytes;
    /**
     * Set from the parameter block by state 4 and reset to -1 on its exit; state 0 uses sceneId >=
     * 0 to choose path 10 when it resumes.
     */
    private static int sceneId;
    private static boolean needsLayout;
    private static int stateFlags;
    private static boolean statusBarVisible;
    private static boolean softKeyBarVisible;
    /**
     * Step of state 4's flow: 0 choose an item, 1 choose an answer, 2 judge the answer, 3 check
     * the selected item against it, 4 keep the list hidden.
     */
    private static int currentState;
    /**
     * Set by state 4 kind 0 and read by state 4's update, which applies setPath once pathReady
     * also holds.
     */
    private static boolean pathPending;
    /**
     * Previous value of currentState, kept so that the start time is reset only when state 4 moves
     * into step 0 or 1 from another step.
     */
    private static int lastState;
    /**
     * Item picked from a list, or -1 for none; state 0 closes itself as soon as this becomes
     * non-negative.
     */
    private static int selectedItem;
    /**
     * Index into itemIds of the item being worked on; -1 while state 4 has no choice yet.
     */
    private static int cursorIndex;
    private static int answerIndex;
    private static boolean finishPending;
    private static long stateStartTime;
    private static Sprite currentSprite;
    private static Sprite portraitSprite;
    /**
     * Handle of an effect sprite added with addSprite, or -1 when none; every removal clears the
     * sprite's dirty state, removes its sprites and stores -1.
     */
    private static short activeEffect = -1;
    private static short[] itemIds;
    private static short[] answerIds;
    private static Sprite[] spriteCache;
    /**
     * Id of the sprite held in each spriteCache slot; -235 marks a slot whose old sprite has been
     * released but whose new one is not yet loaded.
     */
    private static int[] spriteCacheIds;
    private static byte cacheSlot;
    /**
     * Stack of entry ids pushed each time state 0 opens; historyCursor counts how far it has been
     * stepped through and both reset to 0 on exit.
     */
    private static short[] history;
    private static int historyLength;
    private static int historyCursor;
    private static int highlightStart;
    private static int highlightEnd;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Step budget that the back key spends in amounts taken from cooldownTable before
     * historyCursor is moved.
     */
    private static int moveCredit;
    private static byte cooldownIndex;
    private static byte[] cooldownTable;
    private static int sceneFlags;
    private static int textId;
    private static int sceneIndex;
    /**
     * Bits 0xf0 of state 0's options word; 0 paints the list panel at x offset 0, any other value
     * at offset -90.
     */
    private static int layoutStyle;
    private static boolean filterOn;
    private static boolean hudVisible;
    private static short highlightRow;
    private static short highlightColumn;
    private static boolean isMoving;
    private static boolean isHidden;
    private static short[] pendingSlotsA;
    private static short[] pendingSlotsB;
    private static boolean menuVisible;
    public static int viewScroll;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    private static int viewHeight;
    private static int viewArea;
    private static boolean sceneReady;
    public static int blinkTimer;
    private static boolean inFight;
    private static int locationId;
    private static int savedLocationId;
    private static int lastLocationId;
    private static boolean menuHidden;
    /**
     * Shared x, y, width, height rectangle. The code reads it right after loadSlotRect and
     * measureSprite and sometimes edits it in place before setSlotRect, so any call in between
     * replaces the values.
     */
    public static int[] buttonBounds;
    /**
     * Row 1 holds targets packed as (high << 16) | low, or -1 for none; state 1 clears the row on
     * exit and applies entries 0, 2 and 3 when it resumes.
     */
    private static int[][] pendingTargets;
    /**
     * Redraw bits: all of 0x1f set means a full redraw, 0x10 alone redraws only the row, and 8
     * redraws the dialog box in state 10.
     */
    private static int dirtyMask;
    /**
     * Loading time accumulated from elapsed; each loading phase in state 3 waits until it reaches
     * 3000.
     */
    private static int busyTimer;
    private static int listTop;
    public static Sprite[] uiSprites;
    private static Sprite[] iconSprites;
    private static Sprite splashSprite;
    /**
     * Loading phase of state 3: 0 waits on the first screen, 1 runs loading steps, 2 queues the
     * game start.
     */
    private static int phase;
    /**
     * Latched from removeKey(4) during loading; once true it stays true until phase 2 begins.
     */
    private static boolean preloadReady;
    /**
     * Counters at indexes 11 to 14 are raised by state 4's answer checks; index 16 is compared
     * with 1 and 2 and also offsets the text id 4353.
     */
    private static short[] playerStats;
    private static short[] progress;
    /**
     * Indexed by level rank clamped to 0..3; state 9 shows a fraction of the entry that grows on
     * each update until it reaches the full value.
     */
    private static short[] scoreTable;
    private static short[][] slotData;
    private static boolean hasEvent;
    /**
     * Tooltip as {x, y, text id}; paint code clamps x so that the box stays within the 128-pixel
     * width.
     */
    private static short[] tooltip;
    private static boolean tooltipVisible;
    /**
     * In state 14 the low two bits hold the chosen option and bit 2 (value 4) marks the screen as
     * active; state 9 passes it to selectEntry as the column.
     */
    private static byte classIndex;
    private static byte currentEntry;
    private static short sliderLeftIcon;
    private static short sliderRightIcon;
    private static short scrollLeftIcon;
    private static short scrollRightIcon;
    private static short softKeyText;
    private static short[][] cellTable;
    /**
     * Maps a handler's argument to the slot or panel id it works on, so stateSlots[target] selects
     * the per-slot behaviour in states 2, 4, 7 and 9.
     */
    private static int[] stateSlots;
    private static short blockInput;
    /**
     * Per-slot dirty bits; handlers OR in 1 before painting a slot and 4 after moving its cursor.
     */
    private static int[] dirtyFlags;
    private static int highlightIndex;
    /**
     * Per-list tables indexed by activeList (0 to 3): entry kinds, entry counts, cursor positions,
     * scroll and offset; entries of kind 16 are skipped by state 2's vertical navigation.
     */
    private static short[][] entryKinds;
    private static int[] entryCounts;
    private static int[] cursorPositions;
    private static int[] entryScroll;
    private static int[] entryOffsets;
    /**
     * Which list navigate and paintSlot act on; handlers set it before painting because other
     * states change it too.
     */
    private static byte activeList;
    private static int previousPanelState;
    private static int selectedEvent;
    private static int[][] transitionData;
    private static int eventDelay;
    private static int eventTimer;
    private static String bannerText;
    private static int bannerResource;
    private static int itemCount;
    /**
     * Indexes of the listed items; each one selects a 12-short record in tileFlags.
     */
    private static int[] matchIndices;
    private static int selectedMatch;
    /**
     * 0, 1 or 2 for an item panel and 3 for the three-entry menu in state 2; exit always leaves it
     * at 3.
     */
    private static int menuMode;
    private static int actionMode;
    private static int menuFlags;
    private static boolean isEmptyPanel;
    /**
     * Counts updates of the score count-up in state 9 (stops at 10) and the number of times state
     * 0 has resumed.
     */
    private static int spinCounter;
    private static boolean hasPendingAction;
    public static boolean frozen;
    private static Sprite panelSprite;
    private static short panelFrame;
    private static int matchTile;
    /**
     * Low bits come from cue field 6 while bits 0xf000 are kept across reloads; 0x800 places the
     * scroll sprites and 0x1000 hides the banner.
     */
    private static int bitFlags;
    private static int softKeyFocus;
    private static short[] buttonIds;
    /**
     * Records of 12 shorts per id: word 1's high byte selects an eventTable row and words 7 onward
     * hold one bit per item, word 7 + id / 16, bit id % 16.
     */
    private static short[] tileFlags;
    /**
     * Field 3 of a row is an event slot or -1; state 2 counts set flags from index 7 up to length
     * / 2 - 1.
     */
    private static short[][] eventTable;
    private static short[][] itemGroups;
    /**
     * Eight shorts per location (index locationId << 3): fields 3 and 4 name resources and the
     * high byte of field 5 selects a resource table.
     */
    private static short[] itemRecords;
    private static short[][] sceneTable;
    public static Cell[][] cellGrid;
    public static Cell[][] cellBackup;
    /**
     * Per-layer cells for each item: field 0 is shown in the soft-key bar, field 2 is looked up
     * with Cell.find to get the answer cell and field 4 is an animation played when non-negative.
     */
    private static Cell[][] actionTable;
    /**
     * One cue cell per layer: fields 4 and 5 go to paintGroup, 6 to bitFlags, 7 to clearSprites, 8
     * and 9 to setSoftKeyStates, 10 and 11 to setPath and 12 to playMusic.
     */
    private static Cell[] activeCues;
    public static byte currentLayer = 0;
    private static short flagBits;
    /**
     * Step counter for state 3's loading; it is forced to -100 when it runs past its steps, so a
     * negative value means all steps are done.
     */
    private static byte loadStep;
    private static int nextMode;
    private static boolean mainMenuActive;
    public static boolean blinkEnabled;
    /**
     * Dialog entries of 14 shorts each, the top one at (dialogDepth - 1) * 14: 0 title, 1 body, 2
     * icon set, 3 icon frame, 4 flags, 5 menu style, 6 options, 7 x, 8 y, 9 width, 11 menu id, 12
     * and 13 path.
     */
    private static short[] dialogStack;
    /**
     * Kept within 0..16 by clamp on both push and pop, so at most 16 dialog entries are addressed.
     */
    private static int dialogDepth;
    private static short dialogIcon;
    private static short dialogOverlay;
    /**
     * Rows hold four shorts per entry: offset 0 is the entry's status (1, 4 or 16 here) and
     * offsets 2 and 3 are the arguments passed to processCommand.
     */
    private static short[][] menuCommands;
    private static boolean awaiting;
    /**
     * Height of the current dialog box, stored multiplied by 256; readers shift it right by 8.
     */
    private static int dialogHeight;
    private static boolean continueSelected;
    private static int focusedItemId = -1;
    private static int loopCounter;
    /**
     * Reset to the identity mapping (entry i holds i) for all 64 entries when state 3 starts.
     */
    private static short[] idMap = new short[64];
    private static Sprite[] bufferSprites = new Sprite[64];
    private static byte[] bufferFlags = new byte[64];
    /**
     * When true, closing several screens calls addKey(17); the dialog exit clears it only while
     * musicOverride is -1.
     */
    private static boolean autoResume = false;
    private static boolean pathReady = false;
    private static int musicOverride = -1;

    // Runs one phase (kind) of the handler for the given state.
    private static void dispatchState(int state, int arg, int kind) {
        // The state picks the handler and the kind picks its phase; states 5, 6 and 12 pass both
        // values unchanged to other methods, and unlisted states fall to default and do nothing.
        switch (state) {
            case 0: {
                int op = kind;
                int target = arg;
                // Update phase: while filtering, the list appears only when the cursor cannot
                // advance and the current item's bit is still clear.
                if (op == 2) {
                    if (filterOn) {
                        // isMoving is the inverse of canAdvance and is recomputed on every update,
                        // so it tracks whether the cursor is stuck at the end.
                        if (!canAdvance()) {
                            isMoving = true;
                        } else {
                            isMoving = false;
                        }
                        // Reads the current item's bit in the 12-short record for getCameraX():
                        // word 7 + id / 16, bit id % 16 (item 21 is word 8, bit 5); the list is
                        // marked and pathed only while the bit is clear.
                        if ((tileFlags[getCameraX() * 12 + 7 + itemIds[cursorIndex] / 16] & 1 << itemIds[cursorIndex] % 16) == 0 && isMoving
                                && (cellTable[4][1] != 5 || previousPanelState != 5)) {
                            cellTable[4][1] = 5;
                            dirty = true;
                            setPath(cellTable[stateSlots[currentLevel]][0], cellTable[stateSlots[currentLevel]][1]);
                        }
                        // Writes the next level's block as ints 2, 0, -1 and byte 1. This matches
                        // what state 2 reads in kind 0: menuMode 2, menuFlags 0, actionMode -1 and
                        // showPanel 1.
                        if (finishPending) {
                            finishPending = false;
                            scriptPos = bufferOffsets[currentLevel + 1];
                            writeInt(dataBuffer, scriptPos, 2);
                            scriptPos += 4;
                            writeInt(dataBuffer, scriptPos, 0);
                            scriptPos += 4;
                            writeInt(dataBuffer, scriptPos, -1);
                            scriptPos += 4;
                            dataBuffer[scriptPos++] = 1;
                            pushState(2);
                            // Moves state 4's flow to step 3, where the item chosen in the pushed
                            // list is checked.
                            currentState = 3;
                        }
                    }
                    if (wasKeyPressed(262176)) {
                        // The cursor moves first when it can. Otherwise an unfiltered panel
                        // closes, and a filtered one closes only when the item's bit is set,
                        // playing the item's field-4 animation if it is non-negative.
                        if (!isMoving && advanceCursor()) {
                            prepareRow();
                        } else if (!filterOn) {
                            if (autoResume) {
                                addKey(17);
                            }
                            popState();
                        } else if ((tileFlags[getCameraX() * 12 + 7 + itemIds[cursorIndex] / 16] & 1 << itemIds[cursorIndex] % 16) != 0) {
                            if (autoResume) {
                                addKey(17);
                            }
                            popState();
                            short endSound;
                            if ((endSound = actionTable[currentLayer][itemIds[cursorIndex]].get(4)) >= 0) {
                                playAnimation(endSound);
                            }
                            currentState = 0;
                        }
                    } else if (wasKeyPressed(2064) && (moveCredit != 0 || historyCursor < historyLength)) {
                        if (moveCredit != 0) {
                            // cooldownIndex 0 and 1 both read entry 0, so index n uses entry n - 1
                            // and never goes below 0.
                            int cooldown = cooldownIndex > 0 ? cooldownIndex - 1 : 0;
                            moveCredit -= cooldownTable[cooldown];
                        } else if (historyCursor < historyLength) {
                            moveCredit = 0;
                            historyCursor++;
                        }
                        prepareRow();
                        if (isHidden) {
                            needRefresh = true;
                        }
                    } else if (wasKeyPressed(8256) && advanceCursor()) {
                        prepareRow();
                    }
                    // While the item's bit is clear and the cursor is stuck, the horizontal keys
                    // move through the list and fire runs the chosen command from menuCommands row
                    // 11.
                    if (filterOn) {
                        if ((tileFlags[getCameraX() * 12 + 7 + itemIds[cursorIndex] / 16] & 1 << itemIds[cursorIndex] % 16) == 0 && isMoving) {
                            showSlot(4, 0);
                            // List keys are ignored until isTimeout reports true, so presses right
                            // after the list opens have no effect.
                            if (isTimeout()) {
                                if (wasKeyPressed(4352)) {
                                    if (navigate(cursorPositions[activeList] + 1, true)) {
                                        loadSlotRect(4, 0);
                                        dirtyFlags[4] |= 4;
                                    }
                                } else if (wasKeyPressed(1028)) {
                                    if (navigate(cursorPositions[activeList] - 1, true)) {
                                        loadSlotRect(4, 0);
                                        dirtyFlags[4] |= 4;
                                    }
                                } else {
                                    int hitIndex;
                                    // Builds command 0xb0000 | (hitIndex << 2): the high half is
                                    // row 11 and the low half is the entry's offset, so hitIndex 2
                                    // reads row 11 columns 10 and 11.
                                    if (wasKeyPressed(393248) && (hitIndex = findMatchingIndex(11)) != -1) {
                                        setSpriteVisible(scrollLeftIcon, false);
                                        setSpriteVisible(scrollRightIcon, false);
                                        hideSlot(stateSlots[currentLevel], 1);
                                        int command = 0xb0000 | hitIndex << 2 & 0xffff;
                                        processCommand(menuCommands[command >> 16][(command & 0xffff) + 2], menuCommands[command >> 16][(command & 0xffff) + 3]);
                                    }
                                }
                            }
                        } else {
                            // Once the bit is set or the cursor can move, the list and both scroll
                            // arrows are hidden every update.
                            hideSlot(4, 0);
                            setSpriteVisible(scrollLeftIcon, false);
                            setSpriteVisible(scrollRightIcon, false);
                        }
                        if (selectedItem >= 0) {
                            if (autoResume) {
                                addKey(17);
                            }
                            popState();
                        }
                    }
                    // The world is updated before soft keys on every frame, whichever key was
                    // handled above.
                    updateWorld();
                    handleSoftKeys();
                } else if (op == 3) {
                    // Paint phase: the timer and soft-key bar are drawn first, then the panel is
                    // redrawn according to the dirtyMask bits.
                    updateTick();
                    if (softKeyBarVisible) {
                        paintSlot(9, 0, 0);
                        drawBars();
                    }
                    // While blinkTimer runs, all five redraw bits are forced on every frame.
                    if (blinkTimer != -1) {
                        dirtyMask |= 0x1f;
                    }
                    if ((dirtyMask & 0x1f) == 31) {
                        if (activeEffect != -1) {
                            // The effect sprite is shown only while the level's low 31 flag bits
                            // are all zero.
                            setSpriteVisible(activeEffect, (activeFlags[currentLevel] & 0x7fffffff) == 0);
                        }
                        processTile(target, 31);
                        drawRow();
                        // The effect sprite is added once, 3 and 5 pixels inside the panel corner,
                        // and kept until exit removes it.
                        if (currentSprite != null) {
                            int spriteX = panelX + 3;
                            int spriteY = panelY + 5;
                            if (activeEffect == -1) {
                                activeEffect = addSprite(currentSprite, 0, spriteX, spriteY, 0, 0, 3, false, false, -1, -1, 0, 0);
                            }
                        }
                    } else if ((dirtyMask & 0x10) == 16) {
                        drawRow();
                        dirtyMask &= ~0x10;
                    }
                    // Sets the full-redraw bits after this frame's checks, so the full redraw
                    // happens on the next paint.
                    if (needRefresh) {
                        dirtyMask |= 0x1f;
                        needRefresh = false;
                    }
                    if (filterOn && isMoving
                            && (tileFlags[getCameraX() * 12 + 7 + itemIds[cursorIndex] / 16] & 1 << itemIds[cursorIndex] % 16) == 0) {
                        // The list panel is drawn 90 pixels to the left for any non-zero
                        // layoutStyle.
                        if (layoutStyle == 0) {
                            paintSlot(4, 0, 0);
                        } else {
                            paintSlot(4, -90, 0);
                        }
                        dirtyFlags[4] |= 1;
                    }
                } else if (op == 0) {
                    // Reads five ints from this level's block: history entry, options, scene
                    // index, panel width and text id.
                    scriptPos = bufferOffsets[currentLevel];
                    int historyEntry = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    int options = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    sceneIndex = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    panelWidth = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    textId = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    // Subtraction binds tighter than the shift, so this is (128 - panelWidth) / 2:
                    // a width of 100 gives panelX 14, centring the panel.
                    panelX = 128 - panelWidth >> 1;
                    layoutStyle = options & 0xf0;
                    // Bit 0x100 of options turns on filtering; isHidden additionally needs the
                    // current item's bit to be clear.
                    filterOn = (options & 0x100) == 256;
                    isHidden = (options & 0x100) == 256
                            && (tileFlags[getCameraX() * 12 + 7 + itemIds[cursorIndex] / 16] & 1 << itemIds[cursorIndex] % 16) == 0;
                    // The entry is pushed and the cursor placed at the new end, so the back key
                    // starts with no history steps left.
                    history[historyLength++] = (short) historyEntry;
                    historyCursor = historyLength;
                    if (filterOn) {
                        isMoving = false;
                        activeList = 0;
                        openPanel(4);
                        setSpriteVisible(scrollLeftIcon, false);
                        setSpriteVisible(scrollRightIcon, false);
                        cellTable[4][1] = 0;
                        showSlot(4, 1);
                    }
                    if (filterOn) {
                        // Records when the filtered list opened.
                        stateStartTime = System.currentTimeMillis();
                    }
                    currentSprite = null;
                    int scene;
                    // A scene index of -1 means no portrait; otherwise the sprite named by
                    // sceneTable field 2 is reused if loaded or else loaded into the cache.
                    if ((scene = sceneIndex) != -1) {
                        short spriteId;
                        if (isSpriteLoaded((int) (spriteId = sceneTable[scene][2]))) {
                            currentSprite = getLoadedSprite(spriteId);
                        } else {
                            // Evict the cached sprite before loading the new one
                            spriteCacheIds[cacheSlot] = -235;
                            if (spriteCache[cacheSlot] != null) {
                                spriteCache[cacheSlot].release();
                            }
                            spriteCache[cacheSlot] = null;
                            System.gc();
                            spriteCacheIds[cacheSlot] = spriteId;
                            spriteCache[cacheSlot] = createSprite(spriteId, 0, true, false);
                            currentSprite = spriteCache[cacheSlot];
                            // cacheSlot is set back to 0 after each load.
                            cacheSlot = (byte) 0;
                        }
                        if (hudVisible) {
                            // Scenes 5 and up centre the view 60 pixels right of the middle: with
                            // viewWidth 128 the x is 124 instead of 64.
                            centerView((scene >= 5 ? 60 : 0) + (viewWidth >> 1), viewHeight >> 1);
                        }
                    }
                    // Clears per-open counters; cooldownTable[0] = 3 makes the first back step
                    // cost 3 credits.
                    activeEffect = -1;
                    moveCredit = 0;
                    cooldownIndex = 0;
                    cooldownTable[0] = 3;
                    highlightStart = -1;
                    highlightEnd = -1;
                    highlightRow = -1;
                    highlightColumn = -1;
                    spinCounter = 0;
                } else if (op == 1) {
                    // Exit phase: removes the effect sprite, marks panel 4 with 5 and empties the
                    // history and scene fields.
                    if (activeEffect != -1 && activeEffect != -1) {
                        clearSpriteDirty(activeEffect);
                        removeSpritesOf(activeEffect);
                        activeEffect = -1;
                    }
                    cellTable[4][1] = 5;
                    currentSprite = null;
                    textId = -1;
                    sceneIndex = -1;
                    isMoving = false;
                    historyLength = 0;
                    historyCursor = 0;
                    awaiting = false;
                } else if (op == 5) {
                    // Resume phase: with filtering on, the row-11 menu and soft keys are rebuilt
                    // before the screen is refreshed.
                    if (filterOn) {
                        clearSprites(activeCues[currentLayer].get(7), 4);
                        setSoftKeyStates(2579, 5, activeCues[currentLayer].get(8), activeCues[currentLayer].get(9));
                        showMenu(11, 2560, 0);
                    }
                    refreshScreen();
                    // Counts resumes and rebuilds the row before the path is set, so the path sees
                    // the fresh row.
                    spinCounter++;
                    prepareRow();
                    // Path 10 while a scene id is set, otherwise 9 at location 1 and 8 elsewhere.
                    setPath(sceneId >= 0 ? 10 : locationId == 1 ? 9 : 8, 0);
                    clearLeftKey();
                    clearRightKey();
                    if (activeEffect != -1) {
                        setSpriteVisible(activeEffect, true);
                    }
                    // The scroll arrows come back only under the same condition that paints the
                    // list.
                    if (filterOn && (tileFlags[getCameraX() * 12 + 7 + itemIds[cursorIndex] / 16] & 1 << itemIds[cursorIndex] % 16) == 0 && isMoving) {
                        if (scrollLeftIcon != -1) {
                            setSpriteVisible(scrollLeftIcon, true);
                        }
                        if (scrollRightIcon != -1) {
                            setSpriteVisible(scrollRightIcon, true);
                        }
                    }
                    // Clears value 7 of slot 9, the slot painted with the soft-key bar, and drops
                    // soft-key focus.
                    setSlotValue(9, 7, -1);
                    softKeyFocus = -1;
                } else if (op == 4) {
                    // Pause phase: hides the effect and both scroll arrows without freeing them.
                    if (activeEffect != -1) {
                        setSpriteVisible(activeEffect, false);
                    }
                    if (scrollLeftIcon != -1) {
                        setSpriteVisible(scrollLeftIcon, false);
                    }
                    if (scrollRightIcon != -1) {
                        setSpriteVisible(scrollRightIcon, false);
                    }
                }
                return;
            }

            // State 1 handles a location view: its block names the location, whose resources are
            // queued and whose cues drive layout, soft keys, path and music.
            case 1: {
                int op = kind;
                if (op == 2) {
                    // Events and world are stepped before input, and fire always issues command
                    // 25.
                    updateState();
                    updateEvents();
                    updateWorld();
                    if (wasKeyPressed(262176)) {
                        processCommand(25, 0);
                    }
                    // At location 4, a selected backup cell whose field 5 is 11 switches the soft
                    // keys to 8962.
                    if (locationId == 4 && cellBackup[currentLayer] != null && selectedEvent != -1
                            && selectedEvent < cellBackup[currentLayer].length
                            && cellBackup[currentLayer][selectedEvent].get(5) == 11) {
                        setSlotValue(9, 7, 8962);
                    }
                    handleSoftKeys();
                } else if (op == 3) {
                    drawLayer();
                    // Item states are refreshed only when flagBits bit 8 is set and
                    // playerStats[16] is not 2.
                    if (playerStats[16] != 2 && (flagBits & 8) == 8) {
                        updateItemStates();
                    }
                    if (tooltipVisible) {
                        // The box is the text width plus 16; for text 70 wide it is 86, and an x
                        // of 60 is moved left to 128 - 86 = 42.
                        int boxWidth = fonts[0].textWidth(getText(tooltip[2]), -1, -1, false, false) + 8 + 8;
                        if (tooltip[0] + boxWidth > 128) {
                            tooltip[0] = (short) (128 - boxWidth);
                        } else if (tooltip[0] < 0) {
                            tooltip[0] = 0;
                        }
                        fillBorderedRect(tooltip[0], tooltip[1], boxWidth, 19, 0, -2236963);
                        drawTextBox(tooltip[2], tooltip[0], tooltip[1], boxWidth, 19, 2560);
                    }
                    updateTick();
                    if (softKeyBarVisible) {
                        paintSlot(9, 0, 0);
                        drawBars();
                    }
                    // The banner is drawn only while bitFlags bit 0x1000 is clear and blockInput
                    // is 0.
                    if (bannerText != null && (bitFlags & 0x1000) != 4096 && blockInput == 0) {
                        openDataFile(bannerResource);
                        // Centres the 120-wide banner on the button and clamps it to 1..viewWidth
                        // - 121. A button at x 50 and width 20 gives 0, which is raised to 1. The
                        // banner sits 18 pixels above the button.
                        int bannerX = clamp(buttonBounds[0] + (buttonBounds[2] >> 1) - 60, 1, viewWidth - 120 - 1);
                        int bannerY = buttonBounds[1] - 15 - 3;
                        graphics.setClip(0, 0, 128, 160);
                        fillBorderedRect(bannerX, bannerY, 120, 15, 0, -2236963);
                        drawBytes(bannerText.getBytes(), bannerX, bannerY, 120, 15, 2560, 0);
                    }
                } else if (op == 0) {
                    // Kind 0 reads the location id, then selects group 2 and saves before queueing
                    // the location's loading steps.
                    scriptPos = bufferOffsets[currentLevel];
                    locationId = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    selectGroup(2);
                    saveGame();
                    // The list starts at row 19 when flagBits bit 8 is set, otherwise at row 3.
                    listTop = (flagBits & 8) == 8 ? 19 : 3;
                    // Each location owns eight shorts in itemRecords, so location 3 starts at
                    // index 24.
                    int record = locationId << 3;
                    short primaryResource = itemRecords[record + 3];
                    short secondaryResource = itemRecords[record + 4];
                    // Step 38 is queued only if a location was visited before; the steps then run
                    // through the primary resource seven times and the secondary once.
                    enqueue(53, -1);
                    if (lastLocationId > -1) {
                        enqueue(38, -1);
                    }
                    enqueue(49, -1);
                    enqueue(2, 13);
                    enqueue(31, 0);
                    enqueue(24, primaryResource);
                    enqueue(25, primaryResource);
                    enqueue(26, primaryResource);
                    enqueue(27, primaryResource);
                    enqueue(28, primaryResource);
                    enqueue(29, primaryResource);
                    enqueue(30, primaryResource);
                    enqueue(20, -1);
                    enqueue(34, secondaryResource);
                    enqueue(45, 13);
                    enqueue(41, itemRecords[record + 5] >> 8);
                    enqueue(19, -1);
                    enqueue(16, -1);
                    enqueue(17, -1);
                    enqueue(50, -1);
                    enqueue(18, -1);
                    enqueue(51, -1);
                    enqueue(52, -1);
                    enqueue(10, -1);
                    // Sets nextMode to 1 and pushes state 5, whose phases are handled by
                    // runCommand, after the queue is filled.
                    nextMode = 1;
                    pushState(5);
                    selectedEvent = -1;
                    sceneReady = false;
                    filterOn = false;
                } else if (op == 1) {
                    // Exit phase: clears pending targets and remembers this location as the last
                    // one visited.
                    pendingTargets[1][0] = -1;
                    pendingTargets[1][1] = -1;
                    pendingTargets[1][2] = -1;
                    pendingTargets[1][4] = -1;
                    pendingTargets[1][3] = -1;
                    lastLocationId = locationId;
                    blinkTimer = -1;
                    removeKey(13);
                    // Leaving the saved location applies the selected attributes and saves again.
                    if (savedLocationId == locationId) {
                        applySelectedAttrs();
                        saveGame();
                    }
                    resetMatchTable();
                    setSlotValue(9, 4, 3);
                    setSlotValue(9, 3, 4);
                    int record = locationId << 3;
                    short resource;
                    // Field 5 of -1 means no resource table; otherwise the table named by its high
                    // byte is dropped.
                    if ((resource = itemRecords[record + 5]) != -1) {
                        resourceTables[resource >> 8] = null;
                    }
                    sceneReady = false;
                    tooltipVisible = false;
                    menuVisible = false;
                    hasEvent = false;
                    // Clears flag 16384 on each of the 25 pending slot pairs that has both halves
                    // set, then resets the pair to -1.
                    for (int slotIndex = 0; slotIndex < 25; slotIndex++) {
                        if (pendingSlotsA[slotIndex] != -1 && pendingSlotsB[slotIndex] != -1) {
                            clearSlotFlag(pendingSlotsA[slotIndex], pendingSlotsB[slotIndex], 16384);
                            pendingSlotsA[slotIndex] = -1;
                            pendingSlotsB[slotIndex] = -1;
                        }
                    }
                } else if (op == 5) {
                    // Resume phase: the viewport is the 128×96 band starting at y 16.
                    setViewport(0, 16, 128, 96);
                    if (layerSprites[currentLayer] != null && mapData[currentLayer] != null) {
                        // With a layer map, viewArea is rows times tile height (12 rows of 8 gives
                        // 96); otherwise it is the view height.
                        viewArea = layerRowCounts[currentLayer] * layerTileHeights[currentLayer];
                        calcOffset();
                    } else {
                        viewArea = viewHeight;
                    }
                    // Buttons and the cue group are rebuilt on first entry or when the first
                    // button's buffer flag exceeds 12.
                    if (!sceneReady || bufferFlags[buttonIds[0]] > 12) {
                        resetButtons();
                        layoutButtons();
                        paintGroup(activeCues[currentLayer].get(4), activeCues[currentLayer].get(5));
                        // & binds before |, so the cue's field 6 replaces the low bits while bits
                        // 0xf000 of the old value stay; bit 0x800 places the two scroll sprites.
                        if (((bitFlags = activeCues[currentLayer].get(6) | bitFlags & 0xf000) & 0x800) == 2048) {
                            placeSprite(uiSprites[2], 0, 10, 2, 0);
                            placeSprite(uiSprites[2], 1, 11, 2, 0);
                        }
                    }
                    disableButtons();
                    clearSprites(activeCues[currentLayer].get(7), 4);
                    hideSlot(11, 12);
                    hideSlot(11, 13);
                    // Soft keys default to 4100; a selected backup cell of type 11 uses 8962, and
                    // any other case also drops soft-key focus.
                    int softKeys = 4100;
                    if (cellBackup[currentLayer] != null && selectedEvent != -1 && selectedEvent < cellBackup[currentLayer].length
                            && cellBackup[currentLayer][selectedEvent].get(5) == 11) {
                        softKeys = 8962;
                    } else {
                        softKeyFocus = -1;
                    }
                    setSoftKeyStates(softKeys, 5, activeCues[currentLayer].get(8), activeCues[currentLayer].get(9));
                    // Entering the location and writing tile flags come before the path and
                    // location-specific setup, which rely on the entered location.
                    enterLocation(locationId);
                    writeTileFlags();
                    setPath(activeCues[currentLayer].get(10), activeCues[currentLayer].get(11));
                    highlightIndex = 0;
                    // Location 1 picks item 3 unless an event is selected and uses soft keys 4099;
                    // location 3 targets the next entry and rebuilds the buttons.
                    if (locationId == 1) {
                        if (selectedEvent <= 0) {
                            selectItem3();
                        }
                        setSoftKeyStates(4099, 5, activeCues[currentLayer].get(8), activeCues[currentLayer].get(9));
                        clearStats();
                        clearSprites(activeCues[currentLayer].get(7), 4);
                    } else if (locationId == 3) {
                        selectNextTarget(false, true);
                        resetButtons();
                        layoutButtons();
                        bitFlags = activeCues[currentLayer].get(6) | bitFlags & 0xf000;
                    } else if (locationId == 4 && restoreEventCells) {
                        for (int cellIndex = 0; cellIndex < cellBackup[currentLayer].length; cellIndex++) {
                            setCellValue(cellBackup[currentLayer][cellIndex].id, 6, cellBackup[currentLayer][cellIndex].getValue(1));
                        }
                    }
                    // Pending targets are packed as (high << 16) | low
                    int movePacked;
                    // A target of 0x00280030 becomes moveTarget(40, 48); -1 skips it. Entries 1
                    // and 4 are cleared on exit but not applied here.
                    if ((movePacked = pendingTargets[1][0]) != -1) {
                        moveTarget(movePacked >> 16, movePacked & 0xffff);
                    }
                    int computePacked;
                    if ((computePacked = pendingTargets[1][2]) != -1) {
                        computeTarget(computePacked >> 16, computePacked & 0xffff);
                    }
                    int centerPacked;
                    if ((centerPacked = pendingTargets[1][3]) != -1) {
                        centerView(centerPacked >> 16, centerPacked & 0xffff);
                    }
                    // Clears the selected event and restarts the event timer with a delay of 4
                    // before marking the scene ready.
                    selectedEvent = -1;
                    eventDelay = 4;
                    eventTimer = 0;
                    sceneReady = true;
                    if (musicPending && activeCues[currentLayer].get(12) != -1) {
                        stopMusic();
                        playMusic(activeCues[currentLayer].get(12));
                        musicPending = false;
                    }
                } else if (op == 4) {
                    // Pause phase: leaves the location and refreshes item states under the same
                    // condition as painting.
                    leaveLocation(1);
                    if (playerStats[16] != 2 && (flagBits & 8) == 8) {
                        updateItemStates();
                    }
                }
                return;
            }

            // State 2 shows a list of matching items (menuMode 0 to 2) or a three-entry menu
            // (menuMode 3).
            case 2: {
                int op = kind;
                int target = arg;
                if (op == 2) {
                    if (menuMode != 3) {
                        if (wasKeyPressed(8256)) {
                            // Vertical keys step the selected match; horizontal keys move the
                            // panel cursor and force a full redraw.
                            updateSelection(selectedMatch + 1, target);
                        } else if (wasKeyPressed(2064)) {
                            updateSelection(selectedMatch - 1, target);
                        } else if (wasKeyPressed(4352)) {
                            navigate(cursorPositions[activeList] + 1, false);
                            dirtyMask |= 0x1f;
                        } else if (wasKeyPressed(1028)) {
                            navigate(cursorPositions[activeList] - 1, false);
                            dirtyMask |= 0x1f;
                        } else if (wasKeyPressed(81920) && entryCounts[2] > 0 || itemCount <= 0) {
                            popState();
                        } else if (wasKeyPressed(65536) && entryCounts[2] == 0) {
                            popState();
                        } else if (filterOn) {
                            if (wasKeyPressed(262176)) {
                                selectedItem = matchIndices[selectedMatch];
                                popState();
                            }
                        } else if (actionMode != -1) {
                            if (hasPendingAction) {
                                hasPendingAction = false;
                                popState();
                                switch (actionMode) {
                                    case 1:
                                    case 2:
                                        // Runs only when matchTile is at least 4, and looks for
                                        // the item group that lists matchTile.
                                        if (matchTile - 4 > -1) {
                                            int tile = matchTile - 4;
                                            int group = -1;
                                            for (int groupIndex = 0; groupIndex < itemGroups.length; groupIndex++) {
                                                for (int entry = 0; entry < itemGroups[groupIndex].length; entry++) {
                                                    if (tile == itemGroups[groupIndex][entry] - 4) {
                                                        group = groupIndex;
                                                        break;
                                                    }
                                                }
                                                if (group != -1) {
                                                    break;
                                                }
                                            }
                                            // Items in no group are replaced with id 528, grouped
                                            // items with 520; action 3 always uses 520.
                                            if (group == -1) {
                                                replaceItemId(matchTile, 528);
                                            } else {
                                                replaceItemId(matchTile, 520);
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (matchTile - 4 > -1) {
                                            replaceItemId(matchTile, 520);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (wasKeyPressed(393248)) {
                                // Reads the match's 12-short record, whose word 1 high byte names
                                // the eventTable row; field 3 of -1 means no slot to reset.
                                int record = matchIndices[selectedMatch] * 12;
                                short eventSlot;
                                if ((eventSlot = eventTable[tileFlags[record + 1] >> 8][3]) != -1) {
                                    resetSlot(eventSlot);
                                }
                                hasPendingAction = true;
                            }
                        }
                    } else if (wasKeyPressed(8256) && !isEmptyPanel) {
                        int previous;
                        do {
                            previous = cursorPositions[activeList];
                            navigate(cursorPositions[activeList] + 1, true);
                        } while (cursorPositions[activeList] < entryCounts[activeList] && previous != cursorPositions[activeList]
                                && entryKinds[activeList][cursorPositions[activeList]] == 16);
                        // The redraw bits are set only when the cursor moved and ended inside the
                        // list.
                        if (cursorPositions[activeList] < entryCounts[activeList] && previous != cursorPositions[activeList]) {
                            dirtyMask |= 0x1f;
                        } else {
                            cursorPositions[activeList] = cursorPositions[activeList];
                        }
                    } else if (wasKeyPressed(2064) && !isEmptyPanel) {
                        int previous;
                        do {
                            previous = cursorPositions[activeList];
                            navigate(cursorPositions[activeList] - 1, true);
                        } while (cursorPositions[activeList] >= 0 && previous != cursorPositions[activeList]
                                && entryKinds[activeList][cursorPositions[activeList]] == 16);
                        if (cursorPositions[activeList] >= 0 && previous != cursorPositions[activeList]) {
                            dirtyMask |= 0x1f;
                        } else {
                            cursorPositions[activeList] = cursorPositions[activeList];
                        }
                    } else if (wasKeyPressed(393248) && !isEmptyPanel) {
                        int hitIndex;
                        if ((hitIndex = findMatchingIndex(10)) != -1) {
                            int command = 0xa0000 | hitIndex << 2 & 0xffff;
                            processCommand(menuCommands[command >> 16][(command & 0xffff) + 2], menuCommands[command >> 16][(command & 0xffff) + 3]);
                        }
                    } else if (wasKeyPressed(81920)) {
                        popState();
                    }
                    // Soft keys are handled before the world update here, the reverse of state 0.
                    handleSoftKeys();
                    updateWorld();
                } else if (op == 3) {
                    // Paint phase: everything redraws only when all five dirty bits are set, and
                    // they are cleared at the end.
                    if ((dirtyMask & 0x1f) == 31) {
                        redrawSlot(target);
                        // The layer is drawn under the plain item list; menu mode, action mode or
                        // menuFlags 32 use processTile instead.
                        if (menuMode != 3 && actionMode == -1 && menuFlags != 32) {
                            drawLayer();
                        } else {
                            processTile(target, 31);
                        }
                        updateTick();
                        if (softKeyBarVisible) {
                            paintSlot(9, 0, 0);
                            drawBars();
                        }
                        if (menuMode == 3) {
                            activeList = 2;
                        } else {
                            activeList = 0;
                        }
                        paintSlot(stateSlots[target], 0, 0);
                        // The selected item's sprite is drawn in rect 10 of the panel, clipped to
                        // that rect.
                        if (menuMode != 3 && panelSprite != null && selectedMatch != -1) {
                            loadSlotRect(stateSlots[target], 10);
                            int frameX = buttonBounds[0];
                            int frameY = buttonBounds[1];
                            int frameWidth = buttonBounds[2];
                            int frameHeight = buttonBounds[3];
                            bufferGraphics.setClip(frameX, frameY, frameWidth, frameHeight);
                            if (menuMode != 1) {
                                // measureSprite replaces buttonBounds with the sprite's size after
                                // the rect was copied out: a 36-wide rect and a 20-wide sprite
                                // give an x shift of 8. Mode 1 skips the centring.
                                measureSprite(panelSprite, -1, panelFrame);
                                frameX += (frameWidth - buttonBounds[2]) / 2;
                                frameY += (frameHeight - buttonBounds[3]) / 2;
                            }
                            panelSprite.drawFrame(bufferGraphics, panelFrame, frameX, frameY, 0, 0, 0);
                        }
                        dirtyMask &= ~0x1f;
                    }
                } else if (op == 0) {
                    // Reads menuMode, menuFlags and actionMode as ints and then showPanel as a
                    // single byte.
                    scriptPos = bufferOffsets[currentLevel];
                    menuMode = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    menuFlags = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    actionMode = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    byte showPanel = dataBuffer[scriptPos];
                    scriptPos++;
                    isEmptyPanel = false;
                    // Mode 0 opens panel 0 and modes 1 and 2 open panel 1, with different slots
                    // shown and with rect 10 at (2,54) 36×45 or (3,46) 20×22.
                    if (menuMode != 3) {
                        if (menuMode == 0) {
                            openPanel(0);
                        } else {
                            openPanel(1);
                        }
                        int panelSlot = stateSlots[target];
                        if (menuMode == 1) {
                            hideSlot(panelSlot, 3);
                            hideSlot(panelSlot, 4);
                            hideSlot(panelSlot, 5);
                            showSlot(panelSlot, 11);
                            setSlotValue(panelSlot, 10, 4095);
                            setSlotRect(panelSlot, 10, 2, 54, 36, 45);
                            setSlotRect(panelSlot, 12, 46, 44, 75, 45);
                        } else if (menuMode == 2) {
                            hideSlot(panelSlot, 11);
                            showSlot(panelSlot, 3);
                            showSlot(panelSlot, 4);
                            showSlot(panelSlot, 5);
                            setSlotRect(panelSlot, 10, 3, 46, 20, 22);
                            setSlotRect(panelSlot, 12, 28, 44, 93, 45);
                        }
                    } else {
                        // Menu mode freezes the world and sets the status of each of the three
                        // entries in row 10 to 4 or 16, depending on whether items of types 0, 1
                        // and 2 exist.
                        frozen = true;
                        if (isReady()) {
                            enterScreen(7, 0);
                        }
                        openPanel(2);
                        if (countByType(0, 0, -1) > 0) {
                            buildList(0, 0, -1);
                            int group = tileFlags[matchIndices[0] * 12 + 1] >> 8;
                            int setCount = 0;
                            // Type 0 also needs at least one set flag in its event row: with a row
                            // length of 20, flags 9, 8 and 7 are checked.
                            for (int flagIndex = eventTable[group].length / 2 - 1; flagIndex >= 7; flagIndex--) {
                                if (isFlagSet(group, flagIndex)) {
                                    setCount++;
                                }
                            }
                            if (setCount > 0) {
                                menuCommands[10][0] = 4;
                            } else {
                                menuCommands[10][0] = 16;
                            }
                        } else {
                            menuCommands[10][0] = 16;
                        }
                        if (countByType(1, 0, -1) > 0) {
                            menuCommands[10][4] = 4;
                        } else {
                            menuCommands[10][4] = 16;
                        }
                        if (countByType(2, 0, -1) > 0) {
                            menuCommands[10][8] = 4;
                        } else {
                            menuCommands[10][8] = 16;
                        }
                        // The menu counts as empty only when all three entries have status 16, and
                        // then vertical keys and fire are ignored.
                        isEmptyPanel = menuCommands[10][0] == 16 && menuCommands[10][4] == 16 && menuCommands[10][8] == 16;
                    }
                    selectedMatch = 0;
                    hasPendingAction = false;
                    // Panel slot 1 is marked 0 unless this is the menu or a shown panel with an
                    // action.
                    if ((showPanel == 0 || actionMode == -1) && menuMode != 3) {
                        cellTable[stateSlots[target]][1] = 0;
                    }
                } else if (op == 1) {
                    // Exit phase: menu mode unfreezes and resets list 2; every mode then clears
                    // the matches and leaves menuMode at 3.
                    if (menuMode == 3) {
                        frozen = false;
                        if (autoResume) {
                            addKey(17);
                        }
                        resetList(2);
                        cursorPositions[2] = 0;
                        entryScroll[2] = 0;
                        entryOffsets[2] = 0;
                    }
                    itemCount = 0;
                    matchIndices = null;
                    panelSprite = null;
                    softKeyBarVisible = true;
                    if (menuMode != 3) {
                        dirtyMask |= 0x1f;
                        menuMode = 3;
                    }
                    cellTable[stateSlots[target]][1] = 5;
                } else if (op == 5) {
                    // Resume phase: an item panel rebuilds its list and draws arrows when more
                    // than one item matches.
                    softKeyBarVisible = false;
                    if (menuMode != 3) {
                        softKeyBarVisible = true;
                        clearLeftKey();
                        clearRightKey();
                        dirtyMask |= 0x1f;
                        buildList(menuMode, menuFlags, actionMode);
                        loadSlotRect(stateSlots[target], 2);
                        if (itemCount > 1) {
                            // The arrows sit 7 pixels inside each side of rect 2 and are centred
                            // for a 12-pixel height: a rect at y 40, 30 high puts them at y 49.
                            drawArrows(buttonBounds[0] + 7, buttonBounds[1] + (buttonBounds[3] - 12) / 2,
                                    buttonBounds[0] + buttonBounds[2] - 7, buttonBounds[1] + (buttonBounds[3] - 12) / 2, 2);
                        }
                        if (!running) {
                            // The selection is re-applied only when running is false.
                            updateSelection(selectedMatch, target);
                        }
                    } else {
                        softKeyBarVisible = true;
                        clearLeftKey();
                        clearRightKey();
                        setSlotValue(9, 7, 4096);
                        softKeyFocus = -1;
                        activeList = 2;
                        showMenu(10, 2560, 2);
                    }
                    refreshScreen();
                    // When the HUD is visible and the world is not frozen, slot 9 value 7 becomes
                    // 4104.
                    if (hudVisible && !frozen) {
                        softKeyBarVisible = true;
                        setSlotValue(9, 7, 4104);
                        softKeyFocus = -1;
                    }
                }
                return;
            }

            // State 3 runs startup: each phase waits until busyTimer reaches 3000, then the splash
            // is released and the game start is queued.
            case 3: {
                int op = kind;
                if (op == 2) {
                    if (busyTimer < 0) {
                        busyTimer = 0;
                    }
                    busyTimer += elapsed;
                    if (phase == 0) {
                        // From 0 the step goes to 1 then 2, after which it is set to -100 and
                        // incremented to -99, so it is negative from the third update on.
                        if (loadStep != 1 && loadStep != 0) {
                            loadStep = -100;
                        }
                        loadStep++;
                        if (!preloadReady) {
                            preloadReady = removeKey(4);
                        }
                        // The first screen is left only when the time has passed, key 4 was seen
                        // and the step counter has finished.
                        if (busyTimer >= 3000 && preloadReady && loadStep < 0) {
                            loadScreen(37, 0, 1);
                        }
                    } else if (phase == 1) {
                        // Runs one loading step per update: step 0 loads the font, 1 the counts
                        // and 2 unloads group 2; the next update hits default and sets -100, so
                        // each step runs once.
                        switch (loadStep) {
                            case 0:
                                loadFont();
                                break;
                            case 1:
                                loadCounts();
                                break;
                            case 2:
                                unloadGroup(2, 10);
                                break;
                            default:
                                loadStep = -100;
                                break;
                        }
                        loadStep++;
                        if (!preloadReady) {
                            preloadReady = removeKey(4);
                        }
                        // After the steps and the wait, the splash sprite is detached and
                        // released, and the timer and step restart for phase 2.
                        if (busyTimer >= 3000 && loadStep < 0) {
                            detachSprite(splashSprite, 0);
                            splashSprite.release();
                            splashSprite = null;
                            System.gc();
                            busyTimer = 0;
                            loadStep = 0;
                            phase = 2;
                            preloadReady = false;
                        }
                    } else if (phase == 2 && busyTimer >= 3000) {
                        enqueue(39, 1);
                        enqueue(39, 2);
                        enqueue(39, 3);
                        enqueue(2, 8);
                        enqueue(3, -1);
                        enqueue(0, -1);
                        enqueue(8, -1);
                        resetStateLocal();
                        enqueue(13, -1);
                        enqueue(14, -1);
                        enqueue(12, -1);
                        byte[] entry = readEntry(38);
                        short[] values = readShortArray(new DataInputStream(new ByteArrayInputStream(entry)), 1);
                        for (int index = 0; index < values.length; index++) {
                            // Packs the value's index in the high half and the value's low 16 bits
                            // in the low half: index 2, value 7 gives 0x20007.
                            enqueue(5, index << 16 | values[index] & 0xffff);
                        }
                        enqueue(45, 8);
                        enqueue(4, -1);
                        enqueue(1, -1);
                        enqueue(47, -1);
                        enqueue(6, -1);
                        enqueue(43, -1);
                        // nextMode 3 is set before state 5 replaces this one.
                        nextMode = 3;
                        replaceState(5, false);
                    }
                } else if (op == 3) {
                    // Clears the whole screen with color -2 in phase 1 and 0 otherwise; phase 2
                    // also draws text 2583 over it.
                    int color = 0;
                    if (phase == 1) {
                        color = -2;
                    } else if (phase == 2) {
                        color = 0;
                    }
                    graphics.setColor(color);
                    graphics.setClip(0, 0, 128, 160);
                    graphics.fillRect(0, 0, 128, 160);
                    if (phase == 2) {
                        drawTextBox(2583, 0, 0, 128, 160, 2624);
                    }
                } else if (op == 0) {
                    // Entry phase: resets the id map and sprite slots, loads group 7 and opens
                    // screen 36.
                    loopCounter = 0;
                    for (short index = 0; index < 64; index++) {
                        idMap[index] = index;
                        bufferSprites[index] = null;
                    }
                    loadGroup(7);
                    loadScreen(36, 0, 0);
                } else if (op == 1) {
                    // Exit drops group 7.
                    groupTables[7] = null;
                } else if (op == 5) {
                    // Resume shows the splash sprite if it is still held.
                    if (splashSprite != null) {
                        setSpriteVisible(attachSprite(splashSprite, 0), true);
                    }
                }
                return;
            }

            // State 4 runs an item-and-answer flow through currentState: choose an item, choose an
            // answer, judge it, then check the item chosen in a pushed list.
            case 4: {
                int op = kind;
                int target = arg;
                if (op == 2) {
                    updateEvents();
                    // The deferred path from kind 0 is applied on the first update where pathReady
                    // is true.
                    if (pathPending && pathReady) {
                        setPath(activeCues[currentLayer].get(10), activeCues[currentLayer].get(11));
                        pathPending = false;
                    }
                    // The flow is stepped only while blinkTimer is negative; otherwise only
                    // events, world and soft keys update.
                    if (blinkTimer < 0) {
                        // The start time restarts on moving into step 0 or 1 from another step.
                        if (currentState != lastState && (currentState == 0 || currentState == 1)) {
                            stateStartTime = System.currentTimeMillis();
                        }
                        lastState = currentState;
                        switch (currentState) {
                            case 0:
                                showSlot(3, 0);
                                showSlot(stateSlots[currentLevel], 1);
                                if (isTimeout()) {
                                    if (wasKeyPressed(4352)) {
                                        navigate(cursorPositions[activeList] + 1, true);
                                    } else if (wasKeyPressed(1028)) {
                                        navigate(cursorPositions[activeList] - 1, true);
                                    }
                                    // Fire hides the list, stores the cursor as the chosen item,
                                    // moves to step 1 and starts the transition.
                                    if (wasKeyPressed(393248)) {
                                        hideSlot(3, 0);
                                        hideSlot(3, 1);
                                        setSpriteVisible(scrollLeftIcon, false);
                                        setSpriteVisible(scrollRightIcon, false);
                                        cursorIndex = cursorPositions[activeList];
                                        currentState = 1;
                                        collectVisible();
                                        startTransition(transitionData, -1, -1);
                                    }
                                }
                                break;
                            case 1: {
                                Cell cell;
                                // An item whose answer cell has field 5 of -1 skips answer
                                // selection: it plays that cell's field-0 animation if positive
                                // and goes straight to step 2 with answer 0.
                                if ((cell = Cell.find(actionTable[currentLayer][itemIds[cursorIndex]].get(2))).get(5) == -1) {
                                    hideSlot(3, 0);
                                    setSpriteVisible(scrollLeftIcon, false);
                                    setSpriteVisible(scrollRightIcon, false);
                                    answerIndex = 0;
                                    short sound;
                                    if ((sound = cell.get(0)) > 0) {
                                        playAnimation(sound);
                                    }
                                    currentState = 2;
                                    startTransition(transitionData, -1, -1);
                                    break;
                                }
                                showSlot(3, 0);
                                showSlot(stateSlots[currentLevel], 1);
                                // While answers are listed, value 8 of slot 9 shows the item's
                                // field 0.
                                setSlotValue(9, 8, actionTable[currentLayer][itemIds[cursorIndex]].get(0));
                                setSlotStyle(9, 8, 0);
                                if (focusedItemId != actionTable[currentLayer][itemIds[cursorIndex]].get(0)) {
                                    focusedItemId = actionTable[currentLayer][itemIds[cursorIndex]].get(0);
                                }
                                if (isTimeout()) {
                                    if (wasKeyPressed(4352)) {
                                        navigate(cursorPositions[activeList] + 1, true);
                                    } else if (wasKeyPressed(1028)) {
                                        navigate(cursorPositions[activeList] - 1, true);
                                    }
                                    // Fire hides the answers, clears the soft-key value, records
                                    // the cursor as the answer and plays the answer's field-0
                                    // animation if positive.
                                    if (wasKeyPressed(393248)) {
                                        hideSlot(3, 0);
                                        setSpriteVisible(scrollLeftIcon, false);
                                        setSpriteVisible(scrollRightIcon, false);
                                        setSlotValue(9, 8, -1);
                                        setSlotStyle(9, 8, 0);
                                        if (focusedItemId != -1) {
                                            focusedItemId = -1;
                                        }
                                        answerIndex = cursorPositions[activeList];
                                        short sound;
                                        if ((sound = Cell.find(answerIds[answerIndex]).get(0)) > 0) {
                                            playAnimation(sound);
                                        }
                                        currentState = 2;
                                        startTransition(transitionData, -1, -1);
                                    }
                                }
                                break;
                            }
                            case 2: {
                                // For an unsolved item with answers, each judgement raises
                                // playerStats[14], and also playerStats[13] when answer field 3 is
                                // 1.
                                Cell answer = Cell.find(answerIds[answerIndex]);
                                if (Cell.find(actionTable[currentLayer][itemIds[cursorIndex]].get(2)).get(5) != -1
                                        && (tileFlags[getCameraX() * 12 + 7 + itemIds[cursorIndex] / 16] & 1 << itemIds[cursorIndex] % 16) == 0) {
                                    if (answer.get(3) == 1) {
                                        playerStats[13]++;
                                    }
                                    playerStats[14]++;
                                }
                                // An answer with field 3 equal to 1 plays its field-1 animation
                                // and moves to step 3; any other answer returns to step 1.
                                if (answer.get(3) == 1) {
                                    short sound;
                                    if ((sound = answer.get(1)) > 0) {
                                        playAnimation(sound);
                                    }
                                    currentState = 3;
                                } else {
                                    currentState = 1;
                                    collectVisible();
                                }
                                startTransition(transitionData, -1, -1);
                                break;
                            }
                            case 3: {
                                // On an unsolved item, playerStats[12] counts checks and
                                // playerStats[11] counts successful ones.
                                boolean solved = containsItem(selectedItem, itemIds[cursorIndex]);
                                if (selectedItem != -1
                                        && (tileFlags[getCameraX() * 12 + 7 + itemIds[cursorIndex] / 16] & 1 << itemIds[cursorIndex] % 16) == 0) {
                                    if (solved) {
                                        playerStats[11]++;
                                    }
                                    playerStats[12]++;
                                }
                                if (solved) {
                                    // A match marks the item solved for getCameraX(), which sets
                                    // the bit tested elsewhere, plays the item's field-4 animation
                                    // and returns to step 0.
                                    markSolved(getCameraX(), itemIds[cursorIndex], 1);
                                    short sound;
                                    if ((sound = actionTable[currentLayer][itemIds[cursorIndex]].get(4)) >= 0) {
                                        playAnimation(sound);
                                    }
                                    currentState = 0;
                                    collectVisible();
                                    selectedItem = -1;
                                } else {
                                    // Camera values 32 to 34 pick one of five consecutive messages
                                    // by tickCount % 5: at 32 with tickCount 13 the id is 7939.
                                    // Other values leave id 0.
                                    int messageId = 0;
                                    switch (getCameraX()) {
                                        case 32:
                                            messageId = 7936 + tickCount % 5;
                                            break;
                                        case 33:
                                            messageId = 7467 + tickCount % 5;
                                            break;
                                        case 34:
                                            messageId = 8192 + tickCount % 5;
                                            break;
                                        default:
                                            break;
                                    }
                                    showMessage(messageId, 16, sceneId - 5 + 5, 0);
                                    // A failed check goes back to step 2, which judges the same
                                    // answer again and returns here when field 3 is 1.
                                    currentState = 2;
                                    selectedItem = -1;
                                }
                                startTransition(transitionData, -1, -1);
                                break;
                            }
                            case 4:
                                hideSlot(3, 0);
                                setSpriteVisible(scrollLeftIcon, false);
                                setSpriteVisible(scrollRightIcon, false);
                                break;
                            default:
                                break;
                        }
                    }
                    updateWorld();
                    handleSoftKeys();
                } else if (op == 3) {
                    // Steps 0 and 1 paint list 3, the others list 0.
                    if (currentState != 0 && currentState != 1) {
                        activeList = 0;
                    } else {
                        activeList = 3;
                    }
                    drawLayer();
                    // The portrait is drawn at (103, 71) only while choosing and when the level's
                    // slot is 3.
                    if ((currentState == 0 || currentState == 1) && stateSlots[currentLevel] == 3) {
                        portraitSprite.drawFrame(bufferGraphics, 0, 103, 71, 0, 0, 0);
                    }
                    dirtyFlags[3] |= 1;
                    paintSlot(stateSlots[target], 0, 0);
                    updateTick();
                    if (softKeyBarVisible) {
                        paintSlot(9, 0, 0);
                        drawBars();
                    }
                } else if (op == 0) {
                    // Entry phase: opens panel 3 with list 3 reset, reads the scene id and uses it
                    // as the location id.
                    openPanel(3);
                    resetList(3);
                    cursorPositions[3] = 0;
                    entryScroll[3] = 0;
                    entryOffsets[3] = 0;
                    setSpriteVisible(scrollLeftIcon, false);
                    setSpriteVisible(scrollRightIcon, false);
                    hideSlot(stateSlots[currentLevel], 1);
                    scriptPos = bufferOffsets[currentLevel];
                    sceneId = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    locationId = sceneId;
                    // Same eight-short record as state 1, but steps 38 and 49 are both queued only
                    // after a previous location, and step 40 loads the record's table and table
                    // 33.
                    int record = sceneId << 3;
                    short primaryResource = itemRecords[record + 3];
                    short secondaryResource = itemRecords[record + 4];
                    enqueue(53, -1);
                    if (lastLocationId > -1) {
                        enqueue(38, -1);
                        enqueue(49, -1);
                    }
                    enqueue(2, 13);
                    enqueue(24, primaryResource);
                    enqueue(25, primaryResource);
                    enqueue(26, primaryResource);
                    enqueue(27, primaryResource);
                    enqueue(28, primaryResource);
                    enqueue(29, primaryResource);
                    enqueue(30, primaryResource);
                    enqueue(34, secondaryResource);
                    enqueue(45, 13);
                    enqueue(19, -1);
                    enqueue(40, itemRecords[record + 5] >> 8);
                    enqueue(40, 33);
                    enqueue(20, -1);
                    enqueue(17, -1);
                    enqueue(50, -1);
                    enqueue(18, -1);
                    enqueue(51, -1);
                    enqueue(52, -1);
                    enqueue(10, -1);
                    // State 5 is pushed with nextMode 1; the path waits in pathPending for the
                    // update phase.
                    nextMode = 1;
                    pushState(5);
                    softKeyText = 2579;
                    pathPending = true;
                    currentState = 0;
                    selectedItem = -1;
                    cursorIndex = -1;
                    // The portrait is loaded only if none is held.
                    if (portraitSprite == null) {
                        portraitSprite = createSprite(sceneTable[sceneId - 5 + 5][2], 0, true, false);
                    }
                    // Clears bit 1 of stateFlags and requests a layout before showing the HUD.
                    stateFlags &= ~1;
                    needsLayout = true;
                    hudVisible = true;
                } else if (op == 1) {
                    // Exit drops table 33, loaded in kind 0, and clears the scene, choice and
                    // portrait.
                    resourceTables[33] = null;
                    sceneId = -1;
                    selectedItem = -1;
                    cursorIndex = -1;
                    portraitSprite = null;
                    if (savedLocationId == locationId) {
                        applySelectedAttrs();
                        saveGame();
                    }
                    resetMatchTable();
                    statusBarVisible = true;
                    softKeyBarVisible = true;
                    blinkTimer = -1;
                    removeKey(13);
                    needsLayout = true;
                    hudVisible = false;
                    pathPending = false;
                } else if (op == 5) {
                    // Resume phase: same viewport and viewArea rule as state 1; the cue group is
                    // repainted only when a layout was requested.
                    setViewport(0, 16, 128, 96);
                    if (layerSprites[currentLayer] != null && mapData[currentLayer] != null) {
                        viewArea = layerRowCounts[currentLayer] * layerTileHeights[currentLayer];
                        calcOffset();
                    } else {
                        viewArea = viewHeight;
                    }
                    statusBarVisible = true;
                    softKeyBarVisible = true;
                    setSpriteVisible(scrollLeftIcon, false);
                    setSpriteVisible(scrollRightIcon, false);
                    hideSlot(stateSlots[currentLevel], 1);
                    if (needsLayout) {
                        needsLayout = false;
                        paintGroup(activeCues[currentLayer].get(4), activeCues[currentLayer].get(5));
                        refreshScreen();
                    }
                    clearSprites(activeCues[currentLayer].get(7), 4);
                    hideSlot(11, 12);
                    hideSlot(11, 13);
                    enterLocation(locationId);
                    writeTileFlags();
                    setPath(activeCues[currentLayer].get(10), activeCues[currentLayer].get(11));
                    setSoftKeyStates(2579, 5, activeCues[currentLayer].get(8), activeCues[currentLayer].get(9));
                    highlightIndex = 0;
                    // Visible entries are collected again when resuming in step 0 or 4.
                    if (currentState == 0 || currentState == 4) {
                        collectVisible();
                    }
                    selectedEvent = -1;
                    eventDelay = 4;
                    eventTimer = 0;
                    if (musicPending && activeCues[currentLayer].get(12) != -1) {
                        stopMusic();
                        playMusic(activeCues[currentLayer].get(12));
                        musicPending = false;
                    }
                } else if (op == 4) {
                    // Pause hides the arrows and the level's slot 1.
                    setSpriteVisible(scrollLeftIcon, false);
                    setSpriteVisible(scrollRightIcon, false);
                    hideSlot(stateSlots[currentLevel], 1);
                }
                return;
            }

            case 5:
                runCommand(arg, kind);
                return;

            case 6:
                runAboutState(arg, kind);
                return;

            // State 7 is the main menu: row 1 of menuCommands holds its entries, and fire runs the
            // chosen one.
            case 7: {
                int op = kind;
                int target = arg;
                if (op == 2) {
                    if (wasKeyPressed(4352)) {
                        if (navigate(cursorPositions[activeList] + 1, true)) {
                            loadSlotRect(7, 7);
                            dirtyFlags[7] |= 4;
                        }
                    } else if (wasKeyPressed(1028)) {
                        if (navigate(cursorPositions[activeList] - 1, true)) {
                            loadSlotRect(7, 7);
                            dirtyFlags[7] |= 4;
                        }
                    } else if (wasKeyPressed(393248)) {
                        // Music 58 starts and the menu is marked inactive before the chosen
                        // command runs.
                        playMusic(58);
                        mainMenuActive = false;
                        int hitIndex;
                        if ((hitIndex = findMatchingIndex(1)) != -1) {
                            int command = 0x10000 | hitIndex << 2 & 0xffff;
                            processCommand(menuCommands[command >> 16][(command & 0xffff) + 2], menuCommands[command >> 16][(command & 0xffff) + 3]);
                        }
                    }
                } else if (op == 3) {
                    if (!menuHidden) {
                        // The menu is rebuilt unless the level's low 31 flag bits equal 7; the
                        // slot is then repainted with list 0.
                        if ((activeFlags[currentLevel] & 0x7fffffff) != 7) {
                            showMenu(1, 2560, 0);
                        }
                        dirtyFlags[stateSlots[target]] |= 1;
                        activeList = 0;
                        paintSlot(stateSlots[target], 0, 0);
                    }
                } else if (op == 0) {
                    openPanel(7);
                    // Entries sit four shorts apart, so offsets 0, 8 and 16 are entries 0, 2 and
                    // 4: entry 2 follows Settings.soundOff, entry 4 the three save slots and entry
                    // 0 hasSaveData.
                    if (!Settings.soundOff) {
                        setSlotText(7, 8, 4096, -1);
                        setSlotRect(7, 8, -1, -1, 0, 0);
                        menuCommands[1][8] = 1;
                    } else {
                        menuCommands[1][8] = 4;
                    }
                    if (slotData[0][0] == 0 && slotData[1][0] == 0 && slotData[2][0] == 0) {
                        menuCommands[1][16] = 1;
                    } else {
                        menuCommands[1][16] = 4;
                    }
                    if (hasSaveData()) {
                        menuCommands[1][0] = 4;
                    } else {
                        menuCommands[1][0] = 1;
                    }
                    showMenu(1, 2560, 0);
                    statusBarVisible = false;
                    softKeyBarVisible = false;
                    // Queues step 38 and two step-9 commands, then step 44 or 10 depending on the
                    // mode read from the block.
                    enqueue(38, -1);
                    enqueue(9, 196647);
                    enqueue(9, 393318);
                    mainMenuActive = true;
                    scriptPos = bufferOffsets[currentLevel];
                    int mode = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    nextMode = 1;
                    if (mode == 1) {
                        enqueue(44, -1);
                    } else {
                        enqueue(10, -1);
                    }
                    pushState(5);
                    // Resets the font frame before storing its height.
                    setSpriteFrame(fonts[0], 0);
                    fontHeight = (byte) fonts[0].getHeight();
                } else if (op == 1) {
                    // Exit frees slots 3 and 6, stops music and shows both bars again.
                    freeSlot(3);
                    freeSlot(6);
                    mainMenuActive = false;
                    stopMusic();
                    setSpriteFrame(fonts[0], 0);
                    statusBarVisible = true;
                    softKeyBarVisible = true;
                } else if (op == 5) {
                    // Resume removes key 17 only when the menu was not already active, then
                    // restores the full-screen viewport and music 55.
                    if (!mainMenuActive) {
                        removeKey(17);
                    }
                    mainMenuActive = true;
                    setViewport(0, 0, 128, 160);
                    showMenu(1, 2560, 0);
                    refreshScreen();
                    playMusic(55);
                }
                return;
            }

            // State 8 passes the first pressed key to Settings: masks are checked in order, so
            // combined masks such as 393216 win over their single bits.
            case 8: {
                int op = kind;
                if (op == 2) {
                    int key = 0;
                    if (wasKeyPressed(393216)) {
                        key = 25;
                    } else if (wasKeyPressed(65536)) {
                        key = 26;
                    } else if (wasKeyPressed(1024)) {
                        key = 21;
                    } else if (wasKeyPressed(4096)) {
                        key = 32;
                    } else if (wasKeyPressed(2048)) {
                        key = 23;
                    } else if (wasKeyPressed(8192)) {
                        key = 24;
                    } else if (wasKeyPressed(2)) {
                        key = 2;
                    } else if (wasKeyPressed(4)) {
                        key = 3;
                    } else if (wasKeyPressed(8)) {
                        key = 4;
                    } else if (wasKeyPressed(16)) {
                        key = 5;
                    } else if (wasKeyPressed(32)) {
                        key = 6;
                    } else if (wasKeyPressed(64)) {
                        key = 7;
                    } else if (wasKeyPressed(128)) {
                        key = 8;
                    } else if (wasKeyPressed(256)) {
                        key = 9;
                    } else if (wasKeyPressed(512)) {
                        key = 10;
                    } else if (wasKeyPressed(1)) {
                        key = 1;
                    } else if (wasKeyPressed(16384)) {
                        key = 11;
                    }
                    // When no mask matched, key 0 is passed; command 35 runs only if Settings
                    // accepts the key.
                    if (Settings.isEnabled(key)) {
                        processCommand(35, 1);
                    }
                } else if (op == 3) {
                    Settings.draw(bufferGraphics);
                } else if (op == 0) {
                    // Entry clears flagBits bit 0x40, selects group 1 and saves before setting the
                    // Settings text.
                    flagBits &= ~0x40;
                    selectGroup(1);
                    saveGame();
                    Settings.setText(new String(getText(2572)), 0);
                } else if (op == 5) {
                    setPath(0, 0);
                }
                return;
            }

            // State 9 shows result and option screens whose behaviour depends on the slot id.
            case 9: {
                int op = kind;
                int target = arg;
                if (op == 2) {
                    int allowAlternateFire = 0;
                    boolean changed = false;
                    // Slots 19 to 22 also accept the extra fire bit 131072.
                    switch (stateSlots[target]) {
                        case 19:
                        case 20:
                            allowAlternateFire = 1;
                            break;
                        case 21: {
                            int advanced;
                            // The score counts up over ten updates: with a table value of 500,
                            // spinCounter 0 shows 50, spinCounter 8 shows 250 and spinCounter 9
                            // shows 500.
                            if (spinCounter < 10) {
                                int rank = clamp(getLevelRank() - 1, 0, 3);
                                setSlotValue(21, 14, scoreTable[rank] / (10 - spinCounter));
                                spinCounter++;
                                advanced = 1;
                            } else {
                                advanced = 0;
                            }
                            if (advanced != 0) {
                                changed = true;
                            }
                        }
                        // falls through
                        case 22:
                            allowAlternateFire = 1;
                            break;
                        default:
                            break;
                    }
                    // With flagBits bit 0x100 set, slot 26 text 7 is set on every update.
                    if ((flagBits & 0x100) == 256) {
                        setSlotText(26, 7, 4096, 0);
                    }
                    fireHandling: {
                        // Horizontal keys change the column and vertical keys the entry, except
                        // that slot 26 ignores vertical keys; any change requests a redraw.
                        if (wasKeyPressed(4352)) {
                            changed |= selectEntry(stateSlots[target], currentEntry, classIndex + 1);
                        } else if (wasKeyPressed(1028)) {
                            changed |= selectEntry(stateSlots[target], currentEntry, classIndex - 1);
                        } else if (wasKeyPressed(8256)) {
                            if (stateSlots[target] != 26) {
                                changed |= selectEntry(stateSlots[target], currentEntry + 1, 0);
                            }
                        } else if (wasKeyPressed(2064)) {
                            if (stateSlots[target] != 26) {
                                changed |= selectEntry(stateSlots[target], currentEntry - 1, 0);
                            }
                        } else if (wasKeyPressed(0x40020 | (allowAlternateFire != 0 ? 131072 : 0))) {
                            switch (stateSlots[target]) {
                                case 6:
                                case 18:
                                    popState();
                                    break fireHandling;
                                case 19:
                                    // Slot 19 with playerStats[16] 1, progress[1] 0 and rank 4 or
                                    // more opens screen 20 instead.
                                    if (playerStats[16] == 1 && progress[1] == 0 && getLevelRank() >= 4) {
                                        popState();
                                        openScreen(20, 68, false);
                                        break fireHandling;
                                    }
                                    break;
                                case 20:
                                    break;
                                case 21:
                                    // Slot 21 starts the ending at rank 4 or more, and otherwise
                                    // adds key 17.
                                    inFight = true;
                                    popState();
                                    if (getLevelRank() >= 4) {
                                        startEnding();
                                        break fireHandling;
                                    }
                                    addKey(17);
                                    break fireHandling;
                                case 22:
                                    popState();
                                    if (!mainMenuActive) {
                                        addKey(17);
                                    }
                                    break fireHandling;
                                case 23:
                                    processCommand(32, 0);
                                    break fireHandling;
                                case 25:
                                    processCommand(21, 0);
                                    break fireHandling;
                                case 26:
                                    processCommand(5, 0);
                                    playMusic(58);
                                    break fireHandling;
                                default:
                                    break fireHandling;
                            }
                            // Slots 19 and 20 continue into the result dialog
                            popState();
                            inFight = false;
                            spinCounter = 0;
                            // Centres label and value as one line with 3 pixels between them.
                            int labelWidth = fonts[0].textWidth(getText(4367), -1, -1, false, false);
                            int valueWidth = fonts[0].textWidth(getText(4353 + playerStats[16]), -1, -1, false, false);
                            int totalWidth = labelWidth + valueWidth + 3;
                            loadSlotRect(21, 4);
                            // With label 40 and value 30 the total is 73, so the label rect is 27
                            // + 40 = 67 wide and the value rect starts at 100 - 30 = 70 with width
                            // 58.
                            buttonBounds[2] = (128 - totalWidth >> 1) + labelWidth;
                            setSlotRect(21, 4, buttonBounds[0], buttonBounds[1], buttonBounds[2], buttonBounds[3]);
                            loadSlotRect(21, 5);
                            buttonBounds[0] = (totalWidth + 128 >> 1) - valueWidth;
                            buttonBounds[2] = 128 - buttonBounds[0];
                            setSlotRect(21, 5, buttonBounds[0], buttonBounds[1], buttonBounds[2], buttonBounds[3]);
                            setSlotValue(21, 5, 4353 + playerStats[16]);
                            openScreen(21, 68, false);
                        }
                    }
                    if (changed) {
                        redrawSlot(target);
                    }
                } else if (op == 3) {
                    // A full redraw repaints the tile; slot 22 on the main menu adds dialog 7 and
                    // slot 26 shows menu 3.
                    if ((dirtyMask & 0x1f) == 31) {
                        processTile(target, 31);
                        if (stateSlots[target] == 22 && mainMenuActive) {
                            drawDialog(7, 0, false);
                        }
                        if (stateSlots[target] == 26) {
                            showMenu(3, 2560, 0);
                        }
                    }
                    activeList = 0;
                    if (blinkEnabled && stateSlots[target] == 23) {
                        // While blinking, slot 23 is painted 33 pixels higher.
                        paintSlot(stateSlots[target], 0, -33);
                    } else {
                        paintSlot(stateSlots[target], 0, 0);
                    }
                    if (stateSlots[target] == 21 || stateSlots[target] == 19 || stateSlots[target] == 20) {
                        highlightIndex = -1;
                    }
                    if (stateSlots[target] == 22 && mainMenuActive) {
                        setPath(0, 1);
                    }
                } else if (op == 0) {
                    // Entry reads a panel id and an icon id; an icon id above 0 loads icon 0.
                    scriptPos = bufferOffsets[currentLevel];
                    int panelId = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    int iconId = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    openPanel(panelId);
                    if (iconId > 0) {
                        iconSprites[0] = createSprite(iconId, 0, true, false);
                    }
                    // Slots 19 and 20 replace the effect sprite with frame 0 or 3 of sprite 27 at
                    // x 104 or 100, y 89.
                    if (stateSlots[target] == 19) {
                        if (activeEffect != -1 && activeEffect != -1) {
                            clearSpriteDirty(activeEffect);
                            removeSpritesOf(activeEffect);
                            activeEffect = -1;
                        }
                        activeEffect = addSprite(getSprite(27, 0), 0, 104, 89, 1, 0, 3, false, false, -1, -1, 0, 0);
                    }
                    if (stateSlots[target] == 26) {
                        iconSprites[7] = createSprite(72, 0, true, false);
                    }
                    if (stateSlots[target] == 20) {
                        if (activeEffect != -1 && activeEffect != -1) {
                            clearSpriteDirty(activeEffect);
                            removeSpritesOf(activeEffect);
                            activeEffect = -1;
                        }
                        activeEffect = addSprite(getSprite(27, 3), 0, 100, 89, 0, 0, 3, false, false, -1, -1, 0, 0);
                    }
                } else if (op == 1) {
                    // Exit skips the panel id to re-read the icon id and releases icon 0 only if
                    // one was loaded.
                    scriptPos = bufferOffsets[currentLevel];
                    scriptPos += 4;
                    int iconId = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    if (iconId > 0 && iconSprites[0] != null) {
                        iconSprites[0].release();
                        iconSprites[0] = null;
                    }
                    freeSlot(7);
                    if ((stateSlots[target] == 19 || stateSlots[target] == 20) && activeEffect != -1) {
                        clearSpriteDirty(activeEffect);
                        removeSpritesOf(activeEffect);
                        activeEffect = -1;
                    }
                } else if (op == 5) {
                    // Resume re-applies the current entry and column, shows the slider arrows for
                    // slot 24 and requests a full redraw.
                    selectEntry(stateSlots[target], currentEntry, classIndex);
                    if (stateSlots[target] == 24) {
                        setSpriteVisible(sliderLeftIcon, true);
                        setSpriteVisible(sliderRightIcon, true);
                    }
                    refreshScreen();
                    dirtyMask |= 0x1f;
                    dirtyFlags[stateSlots[target]] |= 1;
                }
                return;
            }

            // State 10 shows the top dialog entry: update runs its menu, paint lays out icon,
            // title, body and options, and enter and exit move dialogDepth.
            case 10: {
                int op = kind;
                int target = arg;
                if (op == 2) {
                    handleSoftKeys();
                    if (wasKeyPressed(393248)) {
                        short menuId;
                        // An entry with a menu runs the chosen command, and the dialog redraw is
                        // skipped when processCommand returns true; an entry without a menu closes
                        // on fire.
                        if ((menuId = dialogStack[(dialogDepth - 1) * 14 + 11]) != -1) {
                            int hitIndex;
                            if ((hitIndex = findMatchingIndex(menuId)) != -1) {
                                int command = menuId << 16 | hitIndex << 2 & 0xffff;
                                if (processCommand(menuCommands[command >> 16][(command & 0xffff) + 2], menuCommands[command >> 16][(command & 0xffff) + 3])) {
                                    return;
                                }
                            }
                            dirtyMask |= 8;
                        } else {
                            popState();
                            if (autoResume) {
                                addKey(17);
                            }
                        }
                    } else if (wasKeyPressed(4352)) {
                        navigate(cursorPositions[activeList] + 1, true);
                        dirtyMask |= 8;
                    } else if (wasKeyPressed(1028)) {
                        navigate(cursorPositions[activeList] - 1, true);
                        dirtyMask |= 8;
                    }
                } else if (op == 3) {
                    updateTick();
                    if (softKeyBarVisible) {
                        paintSlot(9, 0, 0);
                        drawBars();
                    }
                    if (blinkTimer != -1) {
                        dirtyMask |= 0x1f;
                    }
                    if ((dirtyMask & 0x1f) == 31) {
                        processTile(target, 31);
                        dirtyMask |= 8;
                        // Flag bit 2 fills the view with pattern 0 behind the box on full redraws.
                        if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 2) == 2) {
                            fillPattern(0, offsetX, offsetY, viewWidth, viewHeight, 2, bufferGraphics);
                        }
                    }
                    drawBackground(bufferGraphics, 0);
                    activeList = 1;
                    short dialogX = dialogStack[(dialogDepth - 1) * 14 + 7];
                    short dialogY = dialogStack[(dialogDepth - 1) * 14 + 8];
                    short boxWidth = dialogStack[(dialogDepth - 1) * 14 + 9];
                    // dialogHeight is stored times 256, so shifting by 8 gives pixels.
                    int boxHeight = dialogHeight >> 8;
                    short optionsId = dialogStack[(dialogDepth - 1) * 14 + 6];
                    short iconSet = dialogStack[(dialogDepth - 1) * 14 + 2];
                    short titleId = dialogStack[(dialogDepth - 1) * 14];
                    short bodyId = dialogStack[(dialogDepth - 1) * 14 + 1];
                    short iconFrame = dialogStack[(dialogDepth - 1) * 14 + 3];
                    short menuId = dialogStack[(dialogDepth - 1) * 14 + 11];
                    if ((dirtyMask & 8) == 8) {
                        int belowIconY = 0;
                        int belowIconHeight = 0;
                        fillBorderedRect(dialogX, dialogY, boxWidth, boxHeight, getColor(33), getColor(3277));
                        int textX = dialogX + 3;
                        int textWidth = boxWidth - 3 - 7;
                        int textY = dialogY + 7;
                        int textHeight = boxHeight - 7 - 8;
                        // The icon area is at least the size of uiSprites[5] frame 12: a smaller
                        // icon is centred in it, while a wider one sets the width. Text then
                        // starts iconWidth + 2 further right.
                        if (iconFrame > -1) {
                            measureSprite(uiSprites[5], 12, 0);
                            int iconWidth = buttonBounds[2];
                            int iconHeight = buttonBounds[3];
                            setSpriteVisible(dialogIcon, true);
                            int iconX = textX;
                            int iconY = textY + (textHeight >> 1) - (iconHeight >> 1);
                            measureSprite(uiSprites[iconSet & 0x7f], iconFrame, 0);
                            if (buttonBounds[2] < iconWidth) {
                                iconX += iconWidth - buttonBounds[2] >> 1;
                            } else {
                                iconWidth = buttonBounds[2];
                            }
                            if (buttonBounds[3] < iconHeight) {
                                iconY = textY + (textHeight - buttonBounds[3] >> 1);
                            }
                            setSpritePosition(dialogIcon, iconX, iconY);
                            textX += iconWidth + 2;
                            textWidth -= iconWidth + 2;
                            belowIconY = textY + (iconHeight + 3);
                            belowIconHeight = textHeight - (iconHeight + 3);
                        }
                        if (titleId > -1) {
                            // A dialog with only a title uses style 2624; any body or menu uses
                            // 576. Style & 3 picks the font.
                            int titleStyle = 576;
                            if (bodyId < 0 && menuId < 0) {
                                titleStyle = 2624;
                            }
                            int lines = drawTextBox(titleId, textX, textY, textWidth, textHeight, titleStyle);
                            // The multiplication is masked with 0xff before adding 3: two lines
                            // with glyphWidths[0] 10 and row height 2 move y by 20 + 3 + 2 = 25.
                            textY = textY + ((lines * fonts[titleStyle & 3].glyphWidths[0] & 0xff) + 3)
                                    + (lines - 1) * fonts[titleStyle & 3].getRowHeight();
                            textHeight = textHeight - ((lines * fonts[titleStyle & 3].glyphWidths[0] & 0xff) + 3)
                                    - (lines - 1) * fonts[titleStyle & 3].getRowHeight();
                        }
                        if (bodyId > -1) {
                            if (iconFrame > -1) {
                                // With an icon, the body gets 7 extra pixels of height.
                                textHeight += 7;
                            }
                            int lines = drawTextBox(bodyId, textX, textY, textWidth, textHeight, 576);
                            textY = textY + ((lines * fonts[0].glyphWidths[0] & 0xff) + 3) + (lines - 1) * fonts[0].getRowHeight();
                            textHeight = textHeight - ((lines * fonts[0].glyphWidths[0] & 0xff) + 3) - (lines - 1) * fonts[0].getRowHeight();
                        }
                        if (menuId > -1) {
                            // Options start below the icon when the icon reaches lower than the
                            // text.
                            if (iconFrame > -1 && belowIconY > textY) {
                                textY = belowIconY;
                                textHeight = belowIconHeight;
                            }
                            drawOptions(textX, textY, textWidth, textHeight, optionsId);
                        }
                        dirtyMask &= ~8;
                    }
                    // Flag bit 1 paints slot 15 at x 112, two pixels below the box.
                    if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 1) == 1) {
                        dirtyFlags[15] |= 1;
                        paintSlot(15, 112, dialogStack[(dialogDepth - 1) * 14 + 8] + (dialogHeight >> 8) + 2);
                    }
                } else if (op == 0) {
                    // Entry only raises the depth; kind 5 then lays out the entry at the new top.
                    dialogDepth = clamp(dialogDepth + 1, 0, 16);
                    if (isReady()) {
                        enterScreen(7, 0);
                    }
                } else if (op == 1) {
                    // Closing menu-2 dialogs while blinking stops the blink and restarts the
                    // layer's cue music.
                    if (blinkEnabled && dialogStack[(dialogDepth - 1) * 14 + 11] == 2) {
                        if (musicOverride == -1) {
                            autoResume = false;
                        }
                        blinkEnabled = false;
                        stopMusic();
                        playMusic(activeCues[currentLayer].get(12));
                        musicPending = false;
                    }
                    if (dialogIcon != -1) {
                        clearSpriteDirty(dialogIcon);
                        removeSpritesOf(dialogIcon);
                        dialogIcon = -1;
                    }
                    if (dialogOverlay != -1) {
                        clearSpriteDirty(dialogOverlay);
                        removeSpritesOf(dialogOverlay);
                        dialogOverlay = -1;
                    }
                    // The depth drops after the sprites are removed, so the entry above becomes
                    // the top.
                    dialogDepth = clamp(dialogDepth - 1, 0, 16);
                } else if (op == 5) {
                    // Resume shows the entry's menu with its style, measures the box and sets the
                    // path from fields 12 and 13.
                    activeList = 1;
                    short menuId;
                    if ((menuId = dialogStack[(dialogDepth - 1) * 14 + 11]) != -1) {
                        showMenu(menuId, dialogStack[(dialogDepth - 1) * 14 + 5], 1);
                    }
                    dialogHeight = measureDialog(dialogStack[(dialogDepth - 1) * 14 + 9], dialogStack[(dialogDepth - 1) * 14],
                            dialogStack[(dialogDepth - 1) * 14 + 1], dialogStack[(dialogDepth - 1) * 14 + 2],
                            dialogStack[(dialogDepth - 1) * 14 + 3], dialogStack[(dialogDepth - 1) * 14 + 11]);
                    if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 4) == 4) {
                        // Flag bit 4 centres the box in the view: offsetX 0, viewWidth 128 and
                        // width 100 give x 14.
                        dialogStack[(dialogDepth - 1) * 14 + 7] = (short) (offsetX + (viewWidth >> 1) - (dialogStack[(dialogDepth - 1) * 14 + 9] >> 1));
                        dialogStack[(dialogDepth - 1) * 14 + 8] = (short) (offsetY + (viewHeight >> 1) - (dialogHeight >> 1));
                    }
                    // The height is shifted after centring because the centring uses the plain
                    // pixel value.
                    dialogHeight <<= 8;
                    refreshScreen();
                    clearLeftKey();
                    clearRightKey();
                    setPath(dialogStack[(dialogDepth - 1) * 14 + 12], dialogStack[(dialogDepth - 1) * 14 + 13]);
                    // Without flag bit 1, slot 9 value 7 becomes 4104.
                    if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 1) != 1) {
                        setSlotValue(9, 7, 4104);
                        softKeyFocus = -1;
                    }
                    if (dialogStack[(dialogDepth - 1) * 14 + 3] > -1) {
                        // The icon sprite is created hidden at (0,0); paint positions it and makes
                        // it visible.
                        setSpriteVisible(dialogIcon = addSprite(uiSprites[dialogStack[(dialogDepth - 1) * 14 + 2] & 0x7f], 0, 0, 0,
                                dialogStack[(dialogDepth - 1) * 14 + 3], 0, 2, false, false, -1, -1, 0, 0), false);
                    }
                } else if (op == 4) {
                    // Pause removes the icon and overlay sprites, which the next resume creates
                    // again.
                    if (dialogIcon != -1) {
                        clearSpriteDirty(dialogIcon);
                        removeSpritesOf(dialogIcon);
                        dialogIcon = -1;
                    }
                    if (dialogOverlay != -1) {
                        clearSpriteDirty(dialogOverlay);
                        removeSpritesOf(dialogOverlay);
                        dialogOverlay = -1;
                    }
                }
                return;
            }

            case 12:
                runMenuState(arg, kind);
                return;

            // State 14 is a two-option prompt: the low two bits of classIndex hold the option and
            // value 4 marks the prompt as active.
            case 14: {
                int op = kind;
                if (op == 2) {
                    // Left from option 0 selects option 1 (value 5) and right from option 1
                    // selects option 0 (value 4), each ending the update at once.
                    if (wasKeyPressed(1028) && (classIndex & 3) == 0) {
                        classIndex = 5;
                        return;
                    }
                    if (wasKeyPressed(4352) && (classIndex & 3) == 1) {
                        classIndex = 4;
                        return;
                    }
                    if (wasKeyPressed(393248)) {
                        // Fire stores whether option 1 was chosen, writes 1 into the next level's
                        // block and replaces this state with state 7.
                        continueSelected = (classIndex & 3) == 1;
                        scriptPos = bufferOffsets[currentLevel + 1];
                        writeInt(dataBuffer, scriptPos, 1);
                        scriptPos += 4;
                        replaceState(7, false);
                    }
                } else if (op == 3) {
                    // Paints only while active; the arrows mark row 82 for option 1 and row 95 for
                    // option 0.
                    if (classIndex >> 2 == 1) {
                        graphics.setColor(getColor(0));
                        graphics.setClip(0, 0, 128, 160);
                        graphics.fillRect(0, 0, 128, 160);
                        int y = 95;
                        if ((classIndex & 3) == 1) {
                            y = 82;
                        }
                        drawArrows(76, y - 3, 48, y - 3, 1);
                        fonts[0].drawText(graphics, getText(2563), 64, 66, 3);
                        fonts[0].drawText(graphics, getText(2833), 64, 82, 3);
                        fonts[0].drawText(graphics, getText(2827), 64, 95, 3);
                        dirty = true;
                    }
                } else if (op == 5) {
                    setPath(0, 5);
                    // Resume marks the prompt active and restores the option last chosen.
                    classIndex = (byte) ((continueSelected ? 1 : 0) | 4);
                }
                return;
            }

            default:
                break;
        }
    }

}
