/*
 * Drives a MIDP canvas through static state: menu lists, a command dispatcher and saving to a
 * record store. Lists live in parallel per-slot arrays (entryIds, entryValues, entryKinds,
 * entryCounts) that loadLayer fills from layoutTable rows made of four-short groups, and navigate
 * moves cursorPositions and entryScroll over them. processCommand turns a command code and its
 * flag word into state-stack moves (pushState, popState, replaceState), usually after writing
 * parameters into dataBuffer at bufferOffsets[currentLevel + 1]. queueOp unwinds the stack before
 * replacing a state, and the selection helpers pick cells from cellBackup. Saving packs data into
 * saveData, whose section lengths come from pageTable, and stores it as record 1. Every method
 * reads shared static arrays, so those arrays must be allocated before any call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    private static Graphics graphics;
    private static boolean running2 = false;
    private static int tickCount = 0;
    private static int lastTick = 0;
    private static int elapsed = 0;
    private static boolean active = true;
    static int currentLevel;
    /**
     * Per-level state word; only its low 31 bits are compared, against 1 (where queueOp stops
     * unwinding) and 2 (the mode in which navigate pins the scroll to the cursor).
     */
    private static int[] flags;
    /**
     * Indexed by currentLevel + 1 to give the dataBuffer offset where a command writes the
     * parameters for the level above the current one.
     */
    private static int[] bufferOffsets;
    private static byte[] dataBuffer;
    /**
     * Write cursor into dataBuffer; each parameter int moves it on by 4 and each parameter byte by
     * 1.
     */
    private static int scriptPos;
    private static int[] cellIndex;
    private static int scrollY2;
    private static int cursorY3;
    private static int flagR;
    private static int flagS;
    private static boolean dirty;
    private static byte[] bufferA;
    private static int clipX2;
    private static int clipHeight;
    private static boolean loaded = false;
    private static int[] healthTable;
    public static short[][][] mapData;
    private static int[] columnIndexes;
    private static int modeCount;
    private static boolean hasPending;
    private static int resultCount;
    private static boolean debugMode;
    private static boolean inMenu;
    private static boolean hintShown;
    private static int currentState;
    private static int fadeLevel;
    private static int focusIndex;
    private static int scrollY;
    private static int cursorIndex;
    private static boolean menuOpen;
    private static Sprite currentSprite;
    private static Sprite currentLayer2;
    private static short[] itemIds;
    private static short[] attributes;
    private static byte cacheSlot;
    private static int panelLeft;
    private static int cursorX;
    private static int lastFocus;
    private static int scoreLimit;
    private static short lastAction;
    private static int currentGroup;
    private static int lastItem;
    private static boolean inMenu2;
    public static int[] buttonBounds;
    private static int dirtyMask;
    private static int animX;
    private static int animY;
    private static short[] playerStats;
    private static short[] flagValues;
    private static short[][] bestScoreTable;
    private static boolean hasWeapon;
    private static boolean hasArmor;
    private static byte classIndex;
    private static short confirmIcon;
    private static short armorId;
    private static short[][] colorTable;
    /**
     * Per-level id handed to markFlag whenever a list is reset or its cursor moves; -1 means the
     * level has none.
     */
    private static int[] delayTimers;
    private static short blockInput;
    private static int[] dirtyFlags;
    private static int lastButton;
    private static short[][] entryIds;
    private static short[][] entryValues;
    private static short[][] entryKinds;
    /**
     * Number of live rows in each list slot; addEntry appends at this index and resetEntries sets
     * it back to 0.
     */
    private static int[] entryCounts;
    private static int[] cursorPositions;
    private static int[] entryScroll;
    /**
     * Per slot, the last row index visible without scrolling; navigate compares the cursor with it
     * to shift entryScroll.
     */
    private static int[] currentFrame;
    /**
     * List slot that navigate and findMatchingIndex operate on; slot 1 reports cursor moves
     * through dirtyMask bit 8 and not through markFlag.
     */
    private static byte activeList;
    /**
     * Sprite id torn down on the next cursor move; -1 means none is pending.
     */
    private static short pendingLink;
    private static int selectedIndex;
    private static short saveSlot;
    private static int anchorX3;
    private static int anchorY3;
    private static int bitFlags;
    /**
     * Records of eight shorts: field 0 is a count that must be positive for the record to be used,
     * and field 7 is a cell type, -1 when unset.
     */
    private static short[] itemRecords;
    private static short[] enemyTable;
    public static Cell[][] cellBackup;
    private static Cell[][] actionTable;
    public static byte currentLayer = 0;
    private static short flagBits;
    public static boolean blinkEnabled;
    private static short[] copyFrom;
    /**
     * Holds 14-short blocks; commands copy block k from copyFrom (offset k * 14) into the block at
     * copyIndex * 14 before pushing state 10.
     */
    private static short[] copyTo;
    private static int copyIndex;
    /**
     * Each row is a run of four-short groups: flags, entry id, command and command flag word. Flag
     * bit 1 hides the group, bit 2 masks its value, and value 2 makes the entry one that navigate
     * steps over.
     */
    private static short[][] layoutTable;
    /**
     * Byte lengths of the saveData sections, in order; entry 0 is the length of the first section,
     * which starts at offset 0.
     */
    private static short[] pageTable;
    public static byte[] saveData;
    private static boolean inSpecialMode;
    private static int focusedItemId = -1;
    /**
     * Sprites and their transform flags, indexed by sprite id; playEvent reads both for its second
     * sprite.
     */
    private static Sprite[] bufferSprites = new Sprite[64];
    private static byte[] bufferFlags = new byte[64];
    private static boolean busy = false;
    private static int currentLevelId;

    /**
     * Marks panel 11 or 9 dirty only when its matching flag is set, then sets all five low
     * dirtyMask bits so every region is refreshed.
     */
    private static void refreshState(int id) {
        applyPath(id);
        if (inMenu) {
            dirtyFlags[11] |= 1;
        }
        if (hintShown) {
            dirtyFlags[9] |= 1;
        }
        dirtyMask |= 0x1f;
        dirty = true;
    }

    /**
     * Clears all 64 rows of the slot to id -1, value 0 and kind 4, then sets the count to 0, so a
     * following run of addEntry calls starts at row 0.
     */
    private static void resetEntries(int slot) {
        for (int i = 0; i < 64; i++) {
            entryIds[slot][i] = -1;
            entryValues[slot][i] = 0;
            entryKinds[slot][i] = 4;
        }
        entryCounts[slot] = 0;
        // The level's delayTimers id gets the same three markFlag calls that navigate makes on a
        // cursor move.
        if (delayTimers[currentLevel] != -1) {
            markFlag(delayTimers[currentLevel], 0x04);
            markFlag(delayTimers[currentLevel], 0x1d);
            markFlag(delayTimers[currentLevel], 0x06);
        }
    }

    /**
     * Treats dir as the requested row index, not as a step: the step is dir minus the old cursor.
     * Returns true only when the cursor actually moved. An empty list returns false before any
     * state changes.
     */
    private static boolean navigate(int dir, boolean wrap) {
        if (entryCounts[activeList] == 0) {
            return false;
        }
        boolean changed = false;
        int start = 0;
        int target;
        // In mode 2 the upper bound is the last row only while currentFrame + 1 is less than the
        // count; otherwise the bound is the current cursor, so the cursor cannot move past it.
        if ((flags[currentLevel] & 0x7fffffff) == 2) {
            target = clampValue(dir, 0, currentFrame[activeList] + 1 < entryCounts[activeList]
                ? entryCounts[activeList] - 1
                : cursorPositions[activeList]);
        } else {
            target = clampValue(dir, 0, entryCounts[activeList] - 1);
        }
        // With wrap set, the bound computed above is discarded and wrapIndex over the whole list
        // is used instead.
        if (wrap) {
            target = wrapIndex(dir, 0, entryCounts[activeList] - 1);
        }
        int oldPos = cursorPositions[activeList];
        // Rows of kind 2 are stepped over. With old cursor 3 and dir 4, a kind-2 row 4 sends the
        // cursor to 5, and if row 5 is also kind 2 the loop steps on to 6.
        if (entryKinds[activeList][target] == 2) {
            if (wrap) {
                cursorPositions[activeList] = wrapIndex(dir + (dir - oldPos), 0, entryCounts[activeList] - 1);
            } else {
                cursorPositions[activeList] = clampValue(dir + (dir - oldPos), 0, entryCounts[activeList] - 1);
            }
            while (entryKinds[activeList][cursorPositions[activeList]] == 2) {
                if (wrap) {
                    cursorPositions[activeList] = wrapIndex(cursorPositions[activeList] + (dir - oldPos), 0, entryCounts[activeList] - 1);
                } else {
                    cursorPositions[activeList] = clampValue(cursorPositions[activeList] + (dir - oldPos), 0, entryCounts[activeList] - 1);
                }
            }
        } else {
            cursorPositions[activeList] = target;
        }
        if (oldPos != cursorPositions[activeList]) {
            if (activeList == 1) {
                dirtyMask |= 8;
            } else if (delayTimers[currentLevel] != -1) {
                markFlag(delayTimers[currentLevel], 0x04);
                markFlag(delayTimers[currentLevel], 0x1d);
                markFlag(delayTimers[currentLevel], 0x06);
            }
            // A cursor move tears down the pending sprite once and then clears the link, so the
            // next move does nothing to it.
            if (pendingLink != -1) {
                markSpriteRemoved(pendingLink);
                clearSpriteDirty(pendingLink);
                pendingLink = -1;
            }
            changed = true;
        }
        // Outside mode 2 the window only slides as far as it must. With scroll 0, currentFrame 4
        // and a new cursor of 5, scroll becomes 5 - (4 - 0) = 1.
        if ((flags[currentLevel] & 0x7fffffff) == 2) {
            entryScroll[activeList] = cursorPositions[activeList];
        } else if (cursorPositions[activeList] < entryScroll[activeList]) {
            entryScroll[activeList] = cursorPositions[activeList];
        } else if (cursorPositions[activeList] > currentFrame[activeList]) {
            entryScroll[activeList] = cursorPositions[activeList] - (currentFrame[activeList] - entryScroll[activeList]);
        }
        return changed;
    }

    /**
     * Appends without a bounds check at the current count. Values are narrowed to short, so inputs
     * outside the short range wrap around.
     */
    private static void addEntry(int id, int value, int kind, int slot) {
        entryIds[slot][entryCounts[slot]] = (short)id;
        entryValues[slot][entryCounts[slot]] = (short)value;
        entryKinds[slot][entryCounts[slot]] = (short)kind;
        entryCounts[slot]++;
    }

    /**
     * Does nothing while blockInput is positive. Otherwise the first sprite is placed at (x, y),
     * and the second is transformed with its stored flags and bottom-aligned in the h-high area: y
     * 100, h 40 and buttonBounds[3] 12 put it at y 128.
     */
    private static void playEvent(int x, int y, int h, boolean hasA, boolean hasB, short spriteA, short spriteB) {
        if (blockInput > 0) {
            return;
        }
        if (hasA) {
            setSpritePosition(spriteA, x, y);
            setSpriteVisible(spriteA, hasA);
        } else {
            setSpriteVisible(spriteA, false);
        }
        if (hasB) {
            Sprite sprite;
            transformSprite(sprite = bufferSprites[spriteB], bufferFlags[spriteB], 0);
            setSpritePosition(spriteB, x, y + h - buttonBounds[3]);
            setSpriteVisible(spriteB, hasB);
            return;
        }
        setSpriteVisible(spriteB, false);
    }

    /**
     * Rebuilds list slot from one layoutTable row, with cursor, scroll and frame set back to 0.
     * For layer 3 the cursor starts at classIndex when blockInput is 0, otherwise at
     * playerStats[16].
     */
    private static void loadLayer(int layer, int y, int slot) {
        resetEntries(slot);
        cursorPositions[slot] = 0;
        entryScroll[slot] = 0;
        currentFrame[slot] = 0;
        if (layer == 3) {
            cursorPositions[slot] = blockInput == 0 ? (int)classIndex : (int)playerStats[16];
        }
        int tmpA = 0;
        int tmpB = 0;
        for (int j = 0; j < layoutTable[layer].length / 4; j++) {
            // Packs the row in the high half and the group's column (j * 4) in the low half, then
            // splits them again; this only holds while j * 4 stays below 65536.
            int packed = layer << 16 | (j << 2 & 0xffff);
            short flagsValue;
            if (((flagsValue = layoutTable[packed >> 16][packed & 0xffff]) & 1) != 1) {
                if ((flagsValue & 2) != 2) {
                    addEntry(layoutTable[packed >> 16][(packed & 0xffff) + 1], y, flagsValue, slot);
                } else {
                    // Groups with flag bit 2 get the value with bits 2 to 5 cleared, so 0x0A3C
                    // becomes 0x0A00.
                    addEntry(layoutTable[packed >> 16][(packed & 0xffff) + 1], y & 0xffc3, flagsValue, slot);
                }
            }
        }
    }

    /**
     * Finds the group whose entry id equals the id under the cursor of the active list. The first
     * id match decides: it returns that group's index if its flags carry bit 4 or bit 8, and -1
     * otherwise or when no group matches.
     */
    private static int findMatchingIndex(int layer) {
        int found = 0;
        int j = 0;
        while (j < layoutTable[layer].length / 4) {
            int packed = layer << 16 | (j << 2 & 0xffff);
            if (layoutTable[packed >> 16][(packed & 0xffff) + 1] != entryIds[activeList][cursorPositions[activeList]]) {
                j++;
                continue;
            } else if ((layoutTable[packed >> 16][packed & 0xffff] & 4) == 4
                || (layoutTable[packed >> 16][packed & 0xffff] & 8) == 8) {
                return j;
            } else {
                break;
            }
        }
        return -1;
    }

    /**
     * Dispatches a command; the low 12 bits of flags carry a parameter for some commands. Bit
     * 0x2000 of flags, which cases 39 and 49 also set, makes the method pop one state on exit and
     * return true. Case 31 pops and returns true directly.
     */
    private static boolean processCommand(int command, int flags) {
        currentLevelId = command;
        // Cases leave through this label; only commands 1 and 2 use a plain break and reach the
        // shared state-7 code after the switch.
        done:
        {
            // commands flagged with 0x1000 only start their animation
            if ((flags & 0x1000) == 4096) {
                playAnimation(command);
            } else {
                switch (command) {
                    case 1:
                        inSpecialMode = true;
                        break;
                    case 2:
                        break;
                    case 31: // '\037'
                        // Columns 81, 89 and 97 are (slot << 3) + 1 for slots 10, 11 and 12 of
                        // table 23, the same slots case 26 fills. This copies them back into
                        // inSpecialMode and flagBits bits 4 and 8.
                        inSpecialMode = colorTable[23][81] == 2833;
                        if (colorTable[23][89] == 2833) {
                            flagBits |= 4;
                        } else {
                            flagBits &= ~4;
                        }
                        if (colorTable[23][97] == 2833) {
                            flagBits |= 8;
                        } else {
                            flagBits &= ~8;
                        }
                        writeSection(1);
                        saveGame();
                        popState();
                        return true;
                    case 32: // ' '
                        {
                            // Toggles slot 10 + classIndex of table 23: a stored value other than
                            // 2833 becomes 2833, and 2833 becomes 2827. Only slot 10 also switches
                            // inSpecialMode and the music.
                            int slot = 10 + classIndex;
                            int value = colorTable[23][(slot << 3) + 1] != 2833 ? 1 : 0;
                            dirtyFlags[23] |= 1;
                            setSlotValue(23, slot, value != 0 ? 2833 : 2827);
                            if (slot == 10) {
                                if (value != 0) {
                                    inSpecialMode = true;
                                } else {
                                    stopMusic();
                                    inSpecialMode = false;
                                }
                            }
                            if (inSpecialMode) {
                                playMusic(58);
                            }
                            break done;
                        }
                    case 43: // '+'
                        {
                            setSlotVisible(3, 0);
                            setSpriteVisible(confirmIcon, false);
                            setSpriteVisible(armorId, false);
                            if (busy) {
                                addKey(17);
                            }
                            // The state is popped before actionTable is read, so the lookup uses
                            // currentLayer and scrollY as they stand after the pop.
                            popState();
                            short itemId;
                            if ((itemId = actionTable[currentLayer][itemIds[scrollY]].getProperty(3)) >= 0) {
                                playAnimation(itemId);
                            }
                            currentState = 2;
                            playerStats[15]++;
                            break done;
                        }
                    case 21: // '\025'
                        replaceState(8, true);
                        break done;
                    case 46: // '.'
                        // Writes the parameter block for state 2: int 0, int 0, int -1 and byte 0,
                        // 13 bytes in all. Cases 47, 48 and 22 write the same block with a first
                        // int of 1, 2 and 3.
                        scriptPos = bufferOffsets[currentLevel + 1];
                        writeInt(dataBuffer, scriptPos, 0);
                        scriptPos += 4;
                        writeInt(dataBuffer, scriptPos, 0);
                        scriptPos += 4;
                        writeInt(dataBuffer, scriptPos, -1);
                        scriptPos += 4;
                        dataBuffer[scriptPos++] = 0;
                        pushState(2);
                        break done;
                    case 47: // '/'
                        scriptPos = bufferOffsets[currentLevel + 1];
                        writeInt(dataBuffer, scriptPos, 1);
                        scriptPos += 4;
                        writeInt(dataBuffer, scriptPos, 0);
                        scriptPos += 4;
                        writeInt(dataBuffer, scriptPos, -1);
                        scriptPos += 4;
                        dataBuffer[scriptPos++] = 0;
                        pushState(2);
                        break done;
                    case 48: // '0'
                        scriptPos = bufferOffsets[currentLevel + 1];
                        writeInt(dataBuffer, scriptPos, 2);
                        scriptPos += 4;
                        writeInt(dataBuffer, scriptPos, 0);
                        scriptPos += 4;
                        writeInt(dataBuffer, scriptPos, -1);
                        scriptPos += 4;
                        dataBuffer[scriptPos++] = 0;
                        pushState(2);
                        break done;
                    case 45: // '-'
                        setSlotVisible(4, 0);
                        setSpriteVisible(confirmIcon, false);
                        setSpriteVisible(armorId, false);
                        menuOpen = true;
                        break done;
                    case 44: // ','
                        if (busy) {
                            addKey(17);
                        }
                        popState();
                        currentState = 0;
                        break done;
                    case 3: // '\003'
                        inMenu2 = true;
                        pushState(6);
                        break done;
                    case 25: // '\031'
                        {
                            // Acts only in debugMode. With a selected cell, cells whose property 6
                            // indexes an enemyTable record with bit 0 set open state 12; other
                            // cells only play their property-8 animation.
                            if (debugMode) {
                                if (selectedIndex != -1) {
                                    writeMenuIndex(7);
                                    int selected = selectedIndex;
                                    short itemId;
                                    if ((itemId = cellBackup[currentLayer][selected].getProperty(6)) != -1 && (enemyTable[itemId * 6] & 1) == 1) {
                                        setSlotValue(9, 8, cellBackup[currentLayer][selected].getProperty(10));
                                        setStatusValue(9, 8, 0);
                                        if (focusedItemId != cellBackup[currentLayer][selected].getProperty(10)) {
                                            focusedItemId = cellBackup[currentLayer][selected].getProperty(10);
                                        }
                                        animX = 0;
                                        animY = 0;
                                        pushState(12);
                                    } else {
                                        playAnimation(cellBackup[currentLayer][selected].getProperty(8));
                                    }
                                } else if (bitFlags == 1890 && lastButton != -1) {
                                    processCommand(lastButton, 0);
                                    lastButton = -1;
                                }
                            }
                            break done;
                        }
                    case 12: // '\f'
                        saveGame();
                        // Saves first, then nulls the static thread reference.
                        gameThread = null;
                        break done;
                    case 20: // '\024'
                        clearAttrs();
                        queueOp(1, flags & 0xfff);
                        break done;
                    case 23: // '\027'
                        stopMusic();
                        // Group flags in layoutTable row 2 sit at columns 4, 8 and 12. A value of
                        // 4 keeps a group listed by loadLayer and 1 hides it, so this case lists
                        // only the last two groups, each only when its item is held in debugMode.
                        if (hasWeapon && debugMode) {
                            layoutTable[2][8] = 4;
                        } else {
                            layoutTable[2][8] = 1;
                        }
                        if (hasArmor && debugMode) {
                            layoutTable[2][12] = 4;
                        } else {
                            layoutTable[2][12] = 1;
                        }
                        layoutTable[2][4] = 1;
                        // Copies block 5 (offset 70) into the current copyTo block before pushing
                        // state 10; cases 14 and 24 copy the same block and differ only in which
                        // row-2 groups stay visible.
                        System.arraycopy(copyFrom, 70, copyTo, copyIndex * 14, 14);
                        if (isReady()) {
                            busy = true;
                        }
                        blinkEnabled = true;
                        pushState(10);
                        loaded = true;
                        break done;
                    case 14: // '\016'
                        stopMusic();
                        layoutTable[2][8] = 1;
                        layoutTable[2][12] = 1;
                        layoutTable[2][4] = 4;
                        System.arraycopy(copyFrom, 70, copyTo, copyIndex * 14, 14);
                        if (isReady()) {
                            busy = true;
                        }
                        blinkEnabled = true;
                        pushState(10);
                        break done;
                    case 24: // '\030'
                        stopMusic();
                        layoutTable[2][8] = 1;
                        layoutTable[2][12] = 1;
                        layoutTable[2][4] = 1;
                        System.arraycopy(copyFrom, 70, copyTo, copyIndex * 14, 14);
                        if (isReady()) {
                            busy = true;
                        }
                        blinkEnabled = true;
                        pushState(10);
                        loaded = true;
                        break done;
                    case 4: // '\004'
                        // Rewrites the flags of the first three groups of layoutTable row 3: 8
                        // when flagValues[i] is 1, otherwise 4. Group 2 gets kind 2, which
                        // navigate steps over, when flagBits bit 0x100 is clear.
                        for (int i = 0; i < 3; i++) {
                            if (i == 2 && (flagBits & 0x100) != 256) {
                                layoutTable[(0x30000 | 0 + (i << 2) & 0xffff) >> 16][(0x30000 | 0 + (i << 2) & 0xffff) & 0xffff] = 2;
                                continue;
                            }
                            layoutTable[(0x30000 | 0 + (i << 2) & 0xffff) >> 16][(0x30000 | 0 + (i << 2) & 0xffff) & 0xffff] = (short)(flagValues[i] == 1 ? 8 : 4);
                        }
                        loadLayer(3, 2560, 0);
                        showScreen(26, 0, false);
                        break done;
                    case 5: // '\005'
                        {
                            int index;
                            // Runs the command and flag word stored in the row-3 group under the
                            // cursor, recursing into this method; nothing happens when
                            // findMatchingIndex returns -1.
                            if ((index = findMatchingIndex(3)) != -1) {
                                int packed = 0x30000 | index << 2 & 0xffff;
                                processCommand(layoutTable[packed >> 16][(packed & 0xffff) + 2], layoutTable[packed >> 16][(packed & 0xffff) + 3]);
                            }
                            break done;
                        }
                    case 39: // '\''
                        // Checks field 11 of the previously filled copyTo block, so it needs
                        // copyIndex of at least 1.
                        if (copyIndex > 0 && copyTo[(copyIndex - 1) * 14 + 11] == 5 && busy) {
                            addKey(17);
                        }
                        flags |= 0x2000;
                        break done;
                    case 36: // '$'
                        showAllPanels();
                        applySelectedAttrs();
                        saveGame();
                        showPrompt(4869, -1, 133, -1);
                        break done;
                    case 11: // '\013'
                        writeSelectionFlags();
                        clearSlotVisible(11, 6);
                        clearSlotVisible(11, 7);
                        clearSlotVisible(11, 10);
                        clearSlotVisible(11, 11);
                        lastItem = -1;
                        enqueue(38, -1);
                        enqueue(49, -1);
                        // Groups 5 to 7 collapse to 4 and group 0 becomes 1 before the group is
                        // queued.
                        if (currentGroup == 5 || currentGroup == 6 || currentGroup == 7) {
                            currentGroup = 4;
                        }
                        if (currentGroup == 0) {
                            currentGroup = 1;
                        }
                        queueOp(1, currentGroup);
                        break done;
                    case 15: // '\017'
                        applyStatsLayout();
                        break done;
                    case 35: // '#'
                        if (flags == 0) {
                            clearAttrs();
                        }
                        scriptPos = bufferOffsets[currentLevel + 1];
                        writeInt(dataBuffer, scriptPos, 0);
                        scriptPos += 4;
                        replaceState(7, true);
                        break done;
                    case 18: // '\022'
                        popState();
                        setupSelection(2832, 1);
                        break done;
                    case 17: // '\021'
                        popState();
                        setupSelection(2313, 0);
                        break done;
                    case 34: // '"'
                        addKey(273);
                        break done;
                    case 49: // '1'
                        flags |= 0x2000;
                        break done;
                    case 26: // '\032'
                        setSlotValue(23, 10, inSpecialMode ? 2833 : 2827);
                        setSlotValue(23, 11, (flagBits & 4) == 4 ? 2833 : 2827);
                        setSlotValue(23, 12, (flagBits & 8) == 8 ? 2833 : 2827);
                        drawPanel(23, 0, 0);
                        showScreen(23, 0, false);
                        break done;
                    case 22: // '\026'
                        scriptPos = bufferOffsets[currentLevel + 1];
                        writeInt(dataBuffer, scriptPos, 3);
                        scriptPos += 4;
                        writeInt(dataBuffer, scriptPos, 0);
                        scriptPos += 4;
                        writeInt(dataBuffer, scriptPos, -1);
                        scriptPos += 4;
                        dataBuffer[scriptPos++] = 0;
                        pushState(2);
                        break done;
                    case 6: // '\006'
                        System.arraycopy(copyFrom, 56, copyTo, copyIndex * 14, 14);
                        pushState(10);
                        break done;
                    case 9: // '\t'
                        saveSlot = (short)(flags & 0xfff);
                        // Without save data the command goes straight on to case 38 with the same
                        // flag word, so saveSlot set here is what case 38 reads.
                        if (hasSaveData()) {
                            System.arraycopy(copyFrom, 84, copyTo, copyIndex * 14, 14);
                            pushState(10);
                        } else {
                            processCommand(38, flags);
                        }
                        break done;
                    case 38: // '&'
                        playerStats[16] = saveSlot;
                        applyOption();
                        // Slot value 2 clears flagBits bits 2, 4 and 8; any other slot sets all
                        // three.
                        if (playerStats[16] == 2) {
                            flagBits = (short)(flagBits & ~4 & ~8 & ~2);
                        } else {
                            flagBits = (short)(flagBits | 4 | 8 | 2);
                        }
                        writeSelectionFlags();
                        lastItem = -1;
                        clearSlotVisible(11, 6);
                        clearSlotVisible(11, 7);
                        clearSlotVisible(11, 10);
                        clearSlotVisible(11, 11);
                        enqueue(38, -1);
                        enqueue(15, -1);
                        refreshPanels();
                        queueOp(1, 2);
                        break done;
                    case 19: // '\023'
                        popState();
                        System.arraycopy(copyFrom, 98, copyTo, copyIndex * 14, 14);
                        pushState(10);
                        break done;
                    case 7: // '\007'
                        System.arraycopy(copyFrom, 28, copyTo, copyIndex * 14, 14);
                        pushState(10);
                        break done;
                    case 16: // '\020'
                        System.arraycopy(copyFrom, 98, copyTo, copyIndex * 14, 14);
                        pushState(10);
                        break done;
                    case 8: // '\b'
                        System.arraycopy(copyFrom, 14, copyTo, copyIndex * 14, 14);
                        pushState(10);
                        break done;
                    case 10: // '\n'
                        System.arraycopy(copyFrom, 42, copyTo, copyIndex * 14, 14);
                        pushState(10);
                        break done;
                    default:
                        break done;
                }
                // commands 1 and 2 end in state 7
                scriptPos = bufferOffsets[currentLevel + 1];
                writeInt(dataBuffer, scriptPos, 1);
                scriptPos += 4;
                int state = 7;
                replaceState(7, false);
            }
        }
        // Commands that only started an animation also reach this check.
        if ((flags & 0x2000) == 8192) {
            popState();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Type -1 re-queues lastItem and type 3 queues group 1; type 0 pushes value as a state, type 2
     * only writes value as the next parameter int, and other types are ignored.
     */
    private static void queueOp(int type, int value) {
        switch (type) {
            case -1:
                queueOp(1, lastItem);
                return;
            case 0:
                pushState(value);
                return;
            case 1:
                if (currentGroup == 1) {
                    playMusic(58);
                }
                int target = 1;
                int spare = 1;
                // Pops until level 0 or a level in state 1 is on top, so the replacement always
                // lands on a base menu level.
                while (currentLevel > 0 && (flags[currentLevel] & 0x7fffffff) != 1) {
                    popState();
                }
                scriptPos = bufferOffsets[currentLevel + 1];
                writeInt(dataBuffer, scriptPos, value);
                scriptPos += 4;
                // Values 5, 6 and 7 select state 4 and every other value selects state 1; value 6,
                // for example, replaces the top with state 4 after writing 6 as its parameter.
                if (value == 5 || value == 6 || value == 7) {
                    target = 4;
                }
                int state = target;
                replaceState(target, false);
                return;
            case 2:
                scriptPos = bufferOffsets[currentLevel + 1];
                writeInt(dataBuffer, scriptPos, value);
                scriptPos += 4;
                return;
            case 3:
                queueOp(1, 1);
                return;
        }
    }

    /**
     * Returns the first qualifying cell index above after, wrapping to the lowest qualifying
     * index, or -1 if none qualifies. A cell qualifies when property 5 is not 4, 6, 7 or 8 and
     * attribute 6 has bit 2. With qualifying cells 2, 5 and 9, after 5 gives 9 and after 9 gives
     * 2.
     */
    private static int nextItemIndex(int after) {
        int result = 0;
        int firstFound = -1;
        int length = cellBackup[currentLayer].length;
        for (int i = 0; i < length; i++) {
            int idx = i;
            if (cellBackup[currentLayer][idx].getProperty(5) != 4
                && cellBackup[currentLayer][idx].getProperty(5) != 6
                && cellBackup[currentLayer][idx].getProperty(5) != 7
                && cellBackup[currentLayer][idx].getProperty(5) != 8) {
                if ((cellBackup[currentLayer][idx].getAttribute(6) & 2) == 2) {
                    if (idx > after) {
                        return idx;
                    }
                    if (firstFound == -1) {
                        firstFound = idx;
                    }
                }
            }
        }
        return firstFound;
    }

    private static void selectItem() {
        int unusedA = 0;
        int unusedB = 0;
        Cell targetCell = null;
        int found = -1;
        // Prefers the cell tied to lastItem's record, which needs a set type in field 7 and a
        // count of at least 1.
        if (lastItem != -1) {
            int base = lastItem << 3;
            short itemType;
            if ((itemType = itemRecords[base + 7]) != -1 && itemRecords[base] >= 1) {
                selectedIndex = found = (short)Cell.indexOf((targetCell = Cell.find(itemType)).getAttribute(1));
            }
        }
        if (found == -1) {
            // Passing -1 as after returns the lowest qualifying index.
            found = nextItemIndex(found);
        }
        // Without any candidate the selection and anchor are left as they are.
        if (found <= -1) {
            return;
        }
        selectedIndex = found;
        loadPlayerSlot(found);
        resetMove(anchorX3, anchorY3);
    }

    private static void autoSelectTarget() {
        // Only group 1 is handled. It looks for a record, other than records 3 and 4, whose cell
        // is the selected one, and shows panel 11 slots 12 and 13 for it while isAtTarget holds.
        // Otherwise both slots are hidden and slot 13 is set to -1; panel 11 is marked dirty
        // either way.
        if (currentGroup == 1) {
            for (int i = 0; i < itemRecords.length / 8; i++) {
                if (i != 4 && i != 3) {
                    int base = i << 3;
                    short type;
                    if ((type = itemRecords[base + 7]) != -1 && itemRecords[base] > 0) {
                        Cell cell = Cell.find(type);
                        short index = -1;
                        if (cell != null) {
                            index = (short)Cell.indexOf(cell.getAttribute(1));
                        }
                        if (index != -1 && index == selectedIndex
                            && isAtTarget()) {
                            writeTileInfo(i);
                            writeTileFlags();
                            setSlotVisible(11, 12);
                            setSlotVisible(11, 13);
                            dirtyFlags[11] |= 1;
                            return;
                        }
                    }
                }
            }
            clearSlotVisible(11, 12);
            clearSlotVisible(11, 13);
            setSlotValue(11, 13, -1);
            dirtyFlags[11] |= 1;
        }
    }

    private static void saveGame() {
        Object unused = null;
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("CSI", true)).setRecord(1, saveData, 0, sumSaveSizes(32));
            store.closeRecordStore();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Flag bit 1 of flagBits hides all save data; otherwise data exists when any byte of the first
     * section is non-zero.
     */
    private static boolean hasSaveData() {
        if ((flagBits & 0x1) != 1) {
            short count = pageTable[0];
            for (int i = 0; i < count; i++) {
                if (saveData[i] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Zeroes the first section, the part hasSaveData inspects, and fills every later byte with 66.
     */
    private static void clearSaveData() {
        short count = pageTable[0];
        for (int i = 0; i < count; i++) {
            saveData[i] = 0;
        }
        int length = saveData.length;
        for (int i = count; i < length; i++) {
            saveData[i] = 66;
        }
    }

    private static void showAllPanels() {
        // Writes sections 1 to 9 in order; hideAllPanels below reads the same sections back.
        for (int i = 1; i < 10; i++) {
            writeSection(i);
        }
    }

    private static void hideAllPanels() {
        for (int i = 1; i < 10; i++) {
            readSection(i);
        }
    }

    private static void applySelectedAttrs() {
        // Writes section 11 + currentGroup between the fixed sections, so group 4 uses section 15.
        // Groups outside 0 to 9 write nothing, and clearAttrs reads sections back in the same
        // order.
        if (currentGroup >= 0 && currentGroup < 10) {
            writeSection(0x02);
            writeSection(0x0b + currentGroup);
            writeSection(0x05);
            writeSection(0x06);
            writeSection(0x07);
            writeSection(0x08);
            writeSection(0x09);
            writeSection(0x03);
            writeSection(0x04);
        }
    }

    private static void clearAttrs() {
        if (currentGroup >= 0 && currentGroup < 10) {
            readSection(0x02);
            readSection(0x0b + currentGroup);
            readSection(0x05);
            readSection(0x06);
            readSection(0x07);
            readSection(0x08);
            readSection(0x09);
            readSection(0x03);
            readSection(0x04);
        }
    }

    /**
     * Adds the first count section lengths: with pageTable starting 10, 20, a count of 2 gives 30,
     * the offset where the third section begins.
     */
    private static int sumSaveSizes(int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += pageTable[i];
        }
        return sum;
    }

    /**
     * Stores count bytes, reading every step-th short from src and keeping only its low 8 bits, so
     * 300 is stored as 44; src 0 with step 3 reads indices 0, 3 and 6.
     */
    private static void writeBytes(short[] values, int src, int step, int dst, int count) {
        int end = dst + count;
        while (dst < end) {
            saveData[dst] = (byte)values[src];
            dst++;
            src += step;
        }
    }

    /**
     * count is a byte length: dst moves two bytes per short and stops at dst + count. A count of 6
     * writes the shorts at src, src + step and src + 2 * step and returns the start plus 6, ready
     * for the next write.
     */
    private static int writeShortsToSave(short[] values, int src, int step, int dst, int count) {
        int end = dst + count;
        while (dst < end) {
            writeShort(saveData, dst, values[src]);
            dst += 2;
            src += step;
        }
        return dst;
    }

}
