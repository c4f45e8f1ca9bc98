import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean running2 = false;
    private static int lastTick = 0;
    private static int elapsed = 0;
    private static boolean active = true;
    static int currentLevel;
    private static int[] bufferOffsets;
    private static byte[] dataBuffer;
    private static int scriptPos;
    private static int[] cellIndex;
    public static Sprite[] fonts = new Sprite[1];
    private static int scrollX;
    private static int flagQ;
    private static int flagR;
    private static int flagS;
    private static byte flagByte;
    private static byte[] bufferB;
    private static int clipX2;
    private static int clipY2;
    private static int animTick;
    private static byte[] animFrame2 = new byte[16];
    private static byte[][] animSequences = new byte[16][];
    private static Graphics backGfx;
    private static Sprite[] layerSprites;
    public static short[][][] mapData;
    private static int[] columnIndexes;
    private static int[] layerCols;
    private static Graphics graphics2;
    private static int cursorMode;
    private static boolean inMenu;
    private static long lastTickTime;
    private static Sprite currentSprite;
    private static Sprite currentLayer2;
    private static short activeEffect = -1;
    private static short[] menuOptions;
    private static int panelLeft;
    private static int cursorX;
    private static int lastFocus;
    private static int lastCursor;
    private static int originX;
    private static int originY;
    private static int panelWidth;
    private static int cursorY;
    private static int progress;
    private static byte cooldownIndex;
    private static byte[] cooldownTable;
    private static int lastY;
    private static boolean filterOn;
    private static short leftArrow;
    private static short lastAction;
    public static int cameraX;
    private static int viewY;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    private static int viewHeight;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int baseX;
    private static int maxValue = 128;
    private static int currentGroup;
    public static int[] buttonBounds;
    private static int[][] matchBuf;
    private static int dirtyMask;
    public static Sprite[] cursorSprites;
    public static Sprite[] uiSprites;
    private static short[] playerStats;
    private static short[] flagValues;
    private static short[] bestScores;
    private static short[][] bestScoreTable;
    private static byte currentEntry;
    private static short iconId;
    private static int[] delayTimers;
    private static int[] dirtyFlags;
    private static int[] cursorPositions;
    private static int[] entryScroll;
    private static int[] currentFrame;
    private static byte activeList;
    private static int[][] commandQueue;
    private static int itemCount;
    private static int[] matchIndices;
    private static int selectedMatch;
    private static int menuMode;
    private static int actionMode;
    private static Sprite panelSprite;
    private static short panelImage;
    private static int matchTile;
    private static int anchorX;
    private static int anchorY;
    private static int anchorX3;
    private static int anchorY3;
    private static int bitFlags;
    private static int activeEffect2;
    private static short[] tileFlags;
    private static short[][] eventTable;
    private static short[] itemRecords;
    private static short[] enemyTable;
    public static Cell[][] cellGrid;
    private static Cell[][] cellCopy;
    public static Cell[][] cellBackup;
    private static Cell[] activeCues;
    public static byte currentLayer = 0;
    private static short flagBits;
    private static short[] slotSizes;
    public static byte[] saveData;
    private static byte[][] blobs;

    private static int readShorts(short[] dst, int dstOff, int stride, int off, int len) {
        int end = off + len;
        short val;
        while (off < end) {
            // 66 marks an entry that keeps its current value
            if ((val = (short) GameCanvas.readUnsignedShort2(saveData, off)) != 66) {
                dst[dstOff] = val;
            }
            off += 2;
            dstOff += stride;
        }
        return off;
    }

    private static void readBytesMasked(short[] dst, int dstOff, int stride, int off, int len) {
        int end = off + len;
        while (off < end) {
            int val;
            if ((val = (saveData[off] & 0xff)) != 66) {
                dst[dstOff] &= ~0xff;
                dst[dstOff] |= val;
            }
            off++;
            dstOff += stride;
        }
    }

    private static void writeSection(int group) {
        short val;
        int posA2 = GameCanvas.sumSaveSizes(group);
        int posB2 = slotSizes[group];
        if (group == 1) {
            GameCanvas.writeShort(saveData, posA2, flagBits);
        } else if (group == 2) {
            GameCanvas.writeShort(saveData, posA2, currentGroup);
        } else if (group == 3) {
            for (val = 0; val < playerStats.length; val = (short) (val + 1)) {
                GameCanvas.writeShort(saveData, posA2, playerStats[val]);
                posA2 += 2;
            }
            for (val = 0; val < 4; val = (short) (val + 1)) {
                GameCanvas.writeShort(saveData, posA2, bestScores[val]);
                posA2 += 2;
            }
            for (val = 0; val < 3; val = (short) (val + 1)) {
                for (short j = 0; j < 4; j = (short) (j + 1)) {
                    GameCanvas.writeShort(saveData, posA2, bestScoreTable[val][j]);
                    posA2 += 2;
                }
            }
        } else if (group == 4) {
            GameCanvas.writeBytes(flagValues, 0, 1, posA2, posB2);
        } else if (group == 5) {
            GameCanvas.writeBytes(itemRecords, 0, 8, posA2, posB2);
        } else if (group == 6) {
            GameCanvas.writeBytes(itemRecords, 1, 8, posA2, posB2);
        } else if (group == 7) {
            GameCanvas.writeBytes(enemyTable, 0, 6, posA2, posB2);
        } else if (group == 8) {
            GameCanvas.writeBytes(tileFlags, 2, 12, posA2, 32);
            posA2 = GameCanvas.writeShortsToSave(tileFlags, 384, 1, GameCanvas.writeShortsToSave(tileFlags, 0, 12, posA2 += 32, 64), 72);
        } else if (group == 9) {
            for (val = 0; val < eventTable.length; val = (short) (val + 1)) {
                if (eventTable[val] != null) {
                    for (int j = 0; j < eventTable[val].length; ++j) {
                        GameCanvas.writeShort(saveData, posA2, eventTable[val][j]);
                        posA2 += 2;
                    }
                }
            }
        } else if (group >= 11 && group < 21) {
            for (int j = 0; j < blobs[currentGroup].length; ++j) {
                saveData[posA2++] = blobs[currentGroup][j];
            }
            for (int j = 0; j < posB2 - blobs[currentGroup].length; ++j) {
                posA2 = cellGrid[currentLayer][j].writeCell(posA2);
            }
        }
        // Mark the section as written
        saveData[group - 1] = 1;
    }

    private static void readSection(int group) {
        if (saveData[group - 1] == 0) {
            return;
        }
        int posA2 = GameCanvas.sumSaveSizes(group);
        short posB2 = (short) slotSizes[group];
        if (group == 1) {
            short val;
            if ((val = (short) GameCanvas.readUnsignedShort2(saveData, posA2)) != 66) {
                flagBits = (short) ((flagBits &= ~0xFFFF) | val);
            }
        } else if (group == 2) {
            short val;
            if ((val = (short) GameCanvas.readUnsignedShort2(saveData, posA2)) != 66) {
                currentGroup = val;
            }
        } else if (group == 3) {
            short j;
            for (j = 0; j < playerStats.length; j = (short) (j + 1)) {
                playerStats[j] = (short) GameCanvas.readUnsignedShort2(saveData, posA2);
                posA2 += 2;
            }
            for (j = 0; j < 4; j = (short) (j + 1)) {
                bestScores[j] = (short) GameCanvas.readUnsignedShort2(saveData, posA2);
                posA2 += 2;
            }
            for (j = 0; j < 3; j = (short) (j + 1)) {
                for (short k = 0; k < 4; k = (short) (k + 1)) {
                    bestScoreTable[j][k] = (short) GameCanvas.readUnsignedShort2(saveData, posA2);
                    posA2 += 2;
                }
            }
        } else if (group == 4) {
            GameCanvas.readBytesMasked(flagValues, 0, 1, posA2, posB2);
        } else if (group == 5) {
            GameCanvas.readBytesMasked(itemRecords, 0, 8, posA2, posB2);
        } else if (group == 6) {
            GameCanvas.readBytesMasked(itemRecords, 1, 8, posA2, posB2);
        } else if (group == 7) {
            GameCanvas.readBytesMasked(enemyTable, 0, 6, posA2, posB2);
        } else if (group == 8) {
            GameCanvas.readBytesMasked(tileFlags, 2, 12, posA2, 32);
            posA2 = GameCanvas.readShorts(tileFlags, 384, 1, GameCanvas.readShorts(tileFlags, 0, 12, posA2 += 32, 64), 72);
        } else if (group == 9) {
            if (eventTable == null) {
                return;
            }
            for (short j = 0; j < eventTable.length; j = (short) (j + 1)) {
                if (eventTable[j] == null) continue;
                for (short k = 0; k < eventTable[j].length; k = (short) (k + 1)) {
                    eventTable[j][k] = (short) GameCanvas.readUnsignedShort2(saveData, posA2);
                    posA2 += 2;
                }
            }
        } else if (group >= 11 && group < 21) {
            short j;
            for (j = 0; j < blobs[currentGroup].length; j = (short) (j + 1)) {
                blobs[currentGroup][j] = saveData[posA2++];
            }
            for (j = 0; j < posB2 - blobs[currentGroup].length; j = (short) (j + 1)) {
                posA2 = cellGrid[currentLayer][j].readCell(posA2);
            }
        }
    }

    private static void clearStats() {
        for (int i = 0; i < playerStats.length; ++i) {
            if (i == 16) continue;
            playerStats[i] = 0;
        }
    }

    private static void applyStatsLayout() {
        GameCanvas.showScreen(22, 0, false);
        currentEntry = (byte) playerStats[16];
        GameCanvas.setSlotValue(22, 7, 4353 + currentEntry);
        GameCanvas.setSlotValue(22, 9, bestScoreTable[currentEntry][0]);
        GameCanvas.setSlotValue(22, 12, bestScoreTable[currentEntry][1]);
        GameCanvas.setSlotValue(22, 15, bestScoreTable[currentEntry][2]);
        GameCanvas.setSlotValue(22, 18, bestScoreTable[currentEntry][0] + bestScoreTable[currentEntry][1] + bestScoreTable[currentEntry][2] + bestScoreTable[currentEntry][3]);
        GameCanvas.drawPanel(22, currentEntry, 0);
    }

    private static void fillMinusOne(short[] arr, int len) {
        for (short i = 0; i < arr.length; i = (short) (i + 1)) {
            arr[i] = -1;
        }
    }

    private static short[][] readShortMatrix(DataInputStream in, int limit) {
        try {
            int len = in.readInt();
            short[][] result = new short[len][];
            for (int i = 0; i < len; ++i) {
                result[i] = GameCanvas.readShortArray(in, limit);
            }
            return result;
        }
        catch (Exception exc) {
            return null;
        }
    }

    private static void formatNumber(int value, byte[] buffer, int digits, char groupChar) {
        int absValue = value;
        byte[] arr = buffer;
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = 0;
        }
        if (absValue == 0 && digits == 1) {
            buffer[7] = 48;
            return;
        }
        for (int i = 7; i >= 0; --i) {
            if (absValue <= 0 && i < 8 - digits) {
                buffer[i] = 0;
                continue;
            }
            if (groupChar != '\u0000' && (8 - i) % 4 == 0) {
                buffer[i] = (byte)groupChar;
                continue;
            }
            buffer[i] = (byte)(48 + absValue % 10);
            absValue /= 10;
        }
    }

    private static void storeViewState(int slot) {
        matchBuf[1][0] = ((anchorX & 0xFFFF) << 16) + (anchorY & 0xFFFF);
        matchBuf[1][1] = 0 + (maxValue & 0xFFFF);
        matchBuf[1][2] = ((anchorX3 & 0xFFFF) << 16) + (anchorY3 & 0xFFFF);
        matchBuf[1][4] = bitFlags;
        matchBuf[1][3] = ((cameraX & 0xFFFF) << 16) + (viewY & 0xFFFF);
    }

    private static void resetMatchTable() {
        for (int row = 0; row < 2; ++row) {
            matchBuf[row][0] = -1;
            matchBuf[row][1] = -1;
            matchBuf[row][2] = -1;
            matchBuf[row][4] = -1;
            matchBuf[row][3] = -1;
        }
    }

    private static int clampPan(int panX, int upKey, int downKey, int leftKey, int rightKey) {
        int panAmount;
        if (isKeyHeld(upKey)) {
            if (panX < 0) {
                panX = 0;
            }
            panAmount = panX + 3072 * elapsed / 1000;
        } else if (isKeyHeld(downKey)) {
            if (panX > 0) {
                panX = 0;
            }
            panAmount = panX - 3072 * elapsed / 1000;
        } else {
            panAmount = 0;
        }
        return clampValue(panAmount, -3584, 3584);
    }

    public static void transformSprite(Sprite spr, int x, int y) {
        if (x >= 0) {
            spr.transform(buttonBounds, x, y, 0, 0, 0, 0, 0);
        } else {
            spr.transform(buttonBounds, y, 0, 0, 0, 0, 0);
        }
        for (int i = 0; i < 4; ++i) {
            int n = i;
            buttonBounds[n] = buttonBounds[n] >> 8;
        }
        // Convert right/bottom edges into width/height
        buttonBounds[2] = buttonBounds[2] - buttonBounds[0];
        buttonBounds[3] = buttonBounds[3] - buttonBounds[1];
    }

    private static int wrapIndex(int index, int min, int max) {
        if (index < 0) {
            index = clampValue(max - (0 - (index + 1)), 0, max);
        } else if (index > max) {
            index = clampValue(0 + (index - 1 - max), 0, max);
        }
        return index;
    }

    private static int clampValue(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    private static void writeRecord(int param1, int param2, int param3, int param4) {
        scriptPos = bufferOffsets[currentLevel + 1];
        GameCanvas.writeInt(dataBuffer, scriptPos, param1);
        scriptPos += 4;
        GameCanvas.writeInt(dataBuffer, scriptPos, param2);
        scriptPos += 4;
        GameCanvas.writeInt(dataBuffer, scriptPos, param3);
        scriptPos += 4;
        GameCanvas.writeInt(dataBuffer, scriptPos, 128);
        scriptPos += 4;
        GameCanvas.writeInt(dataBuffer, scriptPos, param4);
        scriptPos += 4;
        pushState(0);
    }

    private static boolean advanceCursor() {
        if (progress + cooldownTable[cooldownIndex] < lastY) {
            progress += cooldownTable[cooldownIndex];
            return true;
        }
        return false;
    }

    private static boolean canAdvance() {
        if (progress + cooldownTable[cooldownIndex] < lastY) {
            return true;
        }
        return false;
    }

    private static void prepareRow() {
        byte[] rec = GameCanvas.getChunk(iconId = menuOptions[cursorX - 1]);
        lastY = fonts[0].measureBytes(rec, panelWidth - 11 * 4);
        cursorY = 45;
        originY = 25;
    
        // Ceil of lastY / 3 without floating point
        int rowCount = (lastY % 3 == 0) ? (lastY / 3) : (lastY / 3 + 1);
    
        cooldownIndex = 0;
        int consumed = 0;
    
        for (int i = 0; i < rowCount; i++) {
            cooldownTable[i] = 3;
    
            // Special case: last row with remainder 1
            if (i == rowCount - 1 && lastY % 3 == 1 && i > 0) {
                cooldownTable[i] = (byte)((lastY % 3) + 1); // 2
                cooldownTable[i - 1] = 2;
            }
    
            // Rows already scrolled past move the current row index forward
            if (consumed < progress) {
                consumed += cooldownTable[i];
                cooldownIndex++;
            }
        }
    
        GameCanvas.setCursor(cursorMode >= 0 ? 10 : 8, 0);
    
        if (progress == 0 && cursorX >= panelLeft) {
            leftArrow = -1;
    
            if (canAdvance()) {
                if (lastAction == -1) {
                    lastAction = 1;
                }
            } else {
                lastAction = -1;
            }
        } else {
            if (leftArrow == -1) {
                leftArrow = 1;
            }
    
            if (canAdvance()) {
                if (lastAction == -1) {
                    lastAction = 1;
                }
            } else {
                lastAction = -1;
            }
        }
    
        dirtyMask |= 16;
    }

    private static void drawRow() {
        GameCanvas.setClipRegion(graphics2, 0);
        GameCanvas.fillBorderedRect(originX, originY, panelWidth, cursorY, 0, -2236963);
        if (leftArrow != -1) {
            int y = originY + (cursorY >> 1) - 5;
            uiSprites[5].draw(graphics2, 8, originX + 29, y, 0, 0, 0);
        }
        if (lastAction != -1) {
            int y = originY + (cursorY >> 1) - 5;
            uiSprites[5].draw(graphics2, 2, originX + panelWidth - 7, y, 0, 0, 0);
        }
        int x = originX + 34;
        int y = originY;
        int height = cursorY;
        int offset = progress;
        int rowLen = cooldownTable[cooldownIndex];
        if (iconId >= 0) {
            GameCanvas.setSpriteFrame(fonts[0], 0);
            byte[] rec = GameCanvas.getChunk(iconId);
            GameCanvas.drawGlyphs(fonts[0], graphics2, rec, x + 3, y + (height >> 1), 6, offset, rowLen, 3);
        }
        y = originY + cursorY - 7 - 2;
        x = originX + panelWidth - 9;
        uiSprites[2].draw(graphics2, 18, x, y, 0, 0, 0);
    }

    private static void releaseResources() {
        for (int i = 0; i < 4; ++i) {
            activeCues[i] = null;
            cellGrid[i] = null;
            cellCopy[i] = null;
            cellBackup[i] = null;
        }
        commandQueue = null;
        if (GameCanvas.cursorSprites != null) {
            for (int i = 0; i < GameCanvas.cursorSprites.length; ++i) {
                GameCanvas.cursorSprites[i].release();
            }
            GameCanvas.cursorSprites = null;
        }
        GameCanvas.freeSlot(5);
        GameCanvas.freeSlot(4);
        GameCanvas.clearSprites();
    }

    private static void resetPosition(int x, int y, int w, int h) {
        offsetX = 0;
        offsetY = y;
        viewWidth = 128;
        viewHeight = h;
        clipX = 0;
        clipY = y;
        clipW = 128;
        baseX = h;
    }

    private static boolean selectNextTarget(boolean clearFlag, boolean selectFirst) {
        for (int i = 0; i < 27; ++i) {
            int n;
            if ((tileFlags[(i + 3 + 1) * 12] & 520) == 520) {
                if (clearFlag) {
                    replaceItemId(i + 3 + 1, 264);
                }
                if (!selectFirst) continue;
                n = tileFlags[(i + 3 + 1) * 12 + 1] >> 8;
                short index = (short) eventTable[n][5];
                if (index == -1) continue;
                if (!GameCanvas.isSlotActive(index)) {
                    GameCanvas.resetSlot(index);
                    return true;
                }
                continue;
            }
            if ((tileFlags[(i + 3 + 1) * 12] & 528) != 528) continue;
            if (clearFlag) {
                replaceItemId(i + 3 + 1, 516);
            }
            if (!selectFirst) continue;
            n = tileFlags[(i + 3 + 1) * 12 + 1] >> 8;
            short index = (short) eventTable[n][7];
            if (index == -1) continue;
            if (GameCanvas.isSlotActive(index)) continue;
            GameCanvas.resetSlot(index);
            return true;
        }
        return false;
    }

    private static boolean isFlagSet(int slot, int flag) {
        if ((eventTable[slot][flag << 1] & 255) == 1) {
            return true;
        }
        return false;
    }

    private static int collectMatches(int typeMask, int categoryId, int start, int end) {
        int count = 0;
        GameCanvas.itemCount = 0;
        matchIndices = new int[tileFlags.length / 12];
        if (end > GameCanvas.matchIndices.length) {
            return count;
        }
        if (start > GameCanvas.matchIndices.length) {
            return count;
        }
        for (int i = start; i < end; ++i) {
            int base = i * 12;
            if (typeMask == 0) {
                if (filterOn) {
                    if (((0xFF & tileFlags[base]) & 4) != 4 && ((0xFF & tileFlags[base]) & 8) != 8 || tileFlags[base + 2] != 1) continue;
                    matchIndices[itemCount++] = (byte)i;
                    ++count;
                    continue;
                }
                if (((0xFF & tileFlags[base]) & 4) != 4 && ((0xFF & tileFlags[base]) & 8) != 8) continue;
                matchIndices[itemCount++] = (byte)i;
                ++count;
                continue;
            }
            if ((tileFlags[base] & typeMask) != typeMask) continue;
            if (categoryId == -1) {
                matchIndices[itemCount++] = (byte)i;
                ++count;
                continue;
            }
            if (categoryId != eventTable[tileFlags[base + 1] >> 8][9]) continue;
            matchIndices[itemCount++] = (byte)i;
            ++count;
        }
        return count;
    }

    private static void collectByType(int typeIndex, int typeMask, int categoryId) {
        if (typeIndex == 0) {
            GameCanvas.collectMatches(typeMask, categoryId, 2, 3);
        } else if (typeIndex == 1) {
            GameCanvas.collectMatches(typeMask, categoryId, 32, 35);
        } else if (typeIndex == 2) {
            GameCanvas.collectMatches(typeMask, categoryId, 4, 31);
        }
    }

    private static int countByType(int typeIndex, int typeMask, int categoryId) {
        if (typeIndex == 0) {
            return GameCanvas.collectMatches(typeMask, categoryId, 2, 3);
        }
        if (typeIndex == 1) {
            return GameCanvas.collectMatches(typeMask, categoryId, 32, 35);
        }
        if (typeIndex == 2) {
            return GameCanvas.collectMatches(typeMask, categoryId, 4, 31);
        }
        return 0;
    }

    private static void updateSelection(int slot, int panel) {
        int i;
        int itemEntry;
        short effectId;
        panelSprite = null;
        panelImage = 0;
        selectedMatch = -1;
        GameCanvas.resetEntries(0);
        cursorPositions[0] = 0;
        entryScroll[0] = 0;
        currentFrame[0] = 0;
        GameCanvas.activeList = 0;
        GameCanvas.resetEntries(2);
        cursorPositions[2] = 0;
        entryScroll[2] = 0;
        currentFrame[2] = 0;
        GameCanvas.setSlotFlags(GameCanvas.delayTimers[panel], getStride(GameCanvas.menuMode), 2, 65535);
        if (GameCanvas.itemCount > 0) {
            selectedMatch = GameCanvas.wrapIndex(slot, 0, GameCanvas.itemCount - 1);
            GameCanvas.showMenuPanel(GameCanvas.delayTimers[panel], 2);
            if (GameCanvas.itemCount > 1) {
                GameCanvas.drawArrowPair(buttonBounds[0] + 7, buttonBounds[1] + (buttonBounds[3] - 12) / 2, buttonBounds[0] + buttonBounds[2] - 7, buttonBounds[1] + (buttonBounds[3] - 12) / 2, 2);
            }
            int base = GameCanvas.matchIndices[selectedMatch] * 12;
            itemEntry = tileFlags[base + 1] >> 8;
            if (menuMode == 0) {
                GameCanvas.setSlotValue(delayTimers[panel], 5, eventTable[itemEntry][1]);
            } else if (menuMode == 1) {
                effectId = (short) eventTable[itemEntry][3];
                addEntry(effectId, 64, 4, 0);
                effectId = (short) eventTable[itemEntry][5];
                addEntry(effectId, 64, 4, 0);
                effectId = (short) eventTable[itemEntry][7];
                addEntry(effectId, 64, 4, 0);
                panelSprite = GameCanvas.createSprite(64 + (GameCanvas.matchIndices[GameCanvas.selectedMatch] - 32), 0, false, false);
                panelImage = 4;
                GameCanvas.setSlotValue(delayTimers[panel], 8, eventTable[itemEntry][1]);
            } else if (menuMode == 2) {
                matchTile = GameCanvas.matchIndices[GameCanvas.selectedMatch];
                if ((effectId = (short) eventTable[itemEntry][11]) != -1) {
                    panelSprite = GameCanvas.createSprite(67, 0, false, false);
                    panelImage = effectId;
                }
                GameCanvas.setSlotValue(delayTimers[panel], 8, eventTable[itemEntry][1]);
                GameCanvas.setSlotValue(delayTimers[panel], 3, GameCanvas.selectedMatch + 1);
                GameCanvas.setSlotValue(delayTimers[panel], 5, GameCanvas.itemCount);
            }
            GameCanvas.setSlotFlags(GameCanvas.delayTimers[panel], getStride(GameCanvas.menuMode), 2, 65535);
            for (i = eventTable[itemEntry].length / 2 - 1; i >= 7; --i) {
                if (!GameCanvas.isFlagSet(itemEntry, i)) continue;
                effectId = (short) eventTable[itemEntry][(i << 1) + 1];
                GameCanvas.addEntry(effectId, 64, 4, 0);
            }
            GameCanvas.navigate(cursorPositions[GameCanvas.activeList] < 0 ? 0 : cursorPositions[GameCanvas.activeList], false);
            if (actionMode == 0) {
                GameCanvas.writeMenuIndex(6);
                GameCanvas.setSlotValue(9, 7, 2560);
                activeEffect2 = -1;
            } else if (actionMode == 2) {
                GameCanvas.writeMenuIndex(6);
                GameCanvas.setSlotValue(9, 7, 2566);
                activeEffect2 = -1;
            } else if (actionMode == 1) {
                int remaining = 0;
                short groupConst = eventTable[tileFlags[GameCanvas.matchIndices[GameCanvas.selectedMatch] * 12 + 1] >> 8][13];
                if (GameCanvas.actionMode == 1) {
                    for (i = 0; i < 27; ++i) {
                        int idx = (i + 3 + 1) * 12;
                        int cat = eventTable[tileFlags[idx + 1] >> 8][13];
                        if (cat != groupConst || (0xFF & tileFlags[idx] & 2) == 2 || (0xFF & tileFlags[idx] & 1) == 1 || (0xFF00 & tileFlags[idx] & 0x400) != 1024) continue;
                        ++remaining;
                    }
                } else if (GameCanvas.actionMode == 2) {
                    for (i = 0; i < 27; ++i) {
                        int idx = (i + 3 + 1) * 12;
                        int cat = eventTable[tileFlags[idx + 1] >> 8][13];
                        if (cat != groupConst || (tileFlags[idx] & 1026) != 1026) continue;
                        ++remaining;
                    }
                }
                if (remaining > 0) {
                    GameCanvas.writeMenuIndex(6);
                } else {
                    GameCanvas.writeMenuIndex(5);
                }
                GameCanvas.setSlotValue(9, 7, 2573);
                activeEffect2 = -1;
            } else if (actionMode == 3) {
                GameCanvas.writeMenuIndex(6);
                GameCanvas.setSlotValue(9, 7, 2568);
                activeEffect2 = -1;
            }
            int[] arrn = dirtyFlags;
            int n = delayTimers[panel];
            arrn[n] = arrn[n] | 1;
            dirtyMask |= 31;
        }
    }

}
