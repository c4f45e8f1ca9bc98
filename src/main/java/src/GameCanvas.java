import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields shared through instance, so the helpers below act on one
 * global screen and are not meant to run on more than one thread at once.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    public static boolean running = true;
    private static int[] buffer;
    private static int frameCounter = 0;
    private static int[] smallBuffer = new int[10];
    private static byte mode = 0;
    /**
     * Holds exactly 120 x 120 ARGB pixels, the size of the tile image that buildLayout creates
     * from it.
     */
    private static int[] pixelBuffer = new int[14400]; // 像素缓存
    private static int[] indexTable; // 布局区域 [x, y, 宽, 高]
    static int currentIndex;
    private static int[] flags; // 标志位
    private static int[] levelOffsets; // levelData中的偏移
    private static byte[] levelData; // 原始数据
    private static int dataPos; // levelData中的位置
    private static boolean paused = false;
    private static byte[][][] mapLayers;
    private static Sprite[] layers = new Sprite[2];
    private static int scrollX2;
    private static int scrollX3;
    private static int scrollY;
    private static int layerCount;
    public static Graphics screenGraphics; // 屏幕绘制对象
    private static byte[] collisionData;
    private static boolean needsRedraw;
    private static short[] shortTable;
    private static short[] shortTable2;
    public static int offsetX; // 绘制区域左边界偏移
    public static int offsetY; // 绘制区域上边界偏移
    public static int viewWidth;   // 绘制区域宽度
    public static int viewHeight;  // 绘制区域高度
    public static int cursorX2;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    private static int savedViewWidth; // 保存的viewWidth值
    private static int savedViewHeight; // 保存的viewHeight值
    private static int gameMode;
    public static int activeIndex;
    public static int[] clipRect; // 矩形区域
    private static int dirtyFlags; // 脏标志
    private static Sprite[] hudSprites;
    private static short[] counters;
    private static short[] flagsA;
    private static short[][] animTable;
    private static boolean canTalk;
    private static int pendingAction;
    private static int cursorIndex;
    private static int cursorY2;
    static int currentLevel2;
    private static boolean dirty3;
    private static int activeFlags;
    public static int dirtyMask;
    private static short[] enemyData;
    private static short[][] edgeTable;
    private static short[][] cardDeck;
    private static short[] colorTable;
    public static int[] chunkIndexMap;
    private static short optionFlags;
    private static int acceleration;
    private static int diceIndex;
    private static int activeSide = 0;
    private int lastKey = -1;
    private static int[] kindIndex = null;
    private static int[] bufferMap = null;
    private static int frameSkip = 2;
    private static Sprite[] actorPool = new Sprite[250];
    private static short[] effectTable = new short[250];
    private static int[][] frameData;
    public static Sprite2[] buttons;
    private static Sprite2[] menuItems;
    public static Sprite2 player;
    public static boolean[] visibility;
    private static int[] facingTable;
    private static int currentFrame;
    private static Image offscreenImage = null; // 离屏图片
    private static int overlayImageIndex = -1;
    private static short[] chunkIds;
    private static int chunkIdCount;
    private static int animCounter;
    private static int[] widths2 = new int[2]; // 区域宽度
    private static int[] heights2 = new int[2]; // 区域高度
    private static byte[] playerSlots = new byte[2]; // 动画槽，playerSlots[key]=state,-1:未启动,0:播放中,2:播放完成
    private static int[] durations = new int[2]; // 每个槽对应的时长
    private static int[] elapsed2 = new int[2]; //已播
    private static byte[] modes = new byte[2]; // 动画类型
    private static byte[] startFrames = new byte[2]; // 开始帧
    private static byte[] endFrames = new byte[2]; //结束帧
    private static int slotIndex;
    private static short[][] sortedKeys;
    private static short searchKey;
    private static int frameCount;
    private static int actionCooldown;
    private static byte bitIndex;
    private static byte[] runLengths;
    private static int bitsTotal;
    private static int savedX;
    private static int savedState;
    private static int lastColour; // 上一个颜色值
    private static int actionCooldown2;
    public static boolean quitRequested;
    private static short currentLevel3;
    private static short cooldown;
    private int dirtyCount = 0;

    private static void startAnimation(int duration, int startFrame, int endFrame, int mode) {
        startFrames[slotIndex] = (byte) startFrame;
        endFrames[slotIndex] = (byte) endFrame;
        Sprite v = hudSprites[14];
        // Called for its side effect of filling clipRect with the frame size, which must happen
        // before widths2 and heights2 read clipRect[2] and clipRect[3].
        drawSprite(v, -1, startFrames[slotIndex]);
        widths2[slotIndex] = clipRect[2];
        heights2[slotIndex] = clipRect[3];
        durations[slotIndex] = duration;
        elapsed2[slotIndex] = 0;
        // A new slot starts at -1, so it is neither advanced nor drawn until resetAnimation sets
        // it to 0.
        playerSlots[slotIndex] = -1;
        modes[slotIndex] = (byte) mode;
    }

    private static boolean isAnimationDone() {
        // 如果playerSlots数组中的值为2，表示完成
        return playerSlots[slotIndex] == 2;
    }

    private static void resetAnimation() {
        // 将槽状态置为0
        playerSlots[slotIndex] = 0;
    }

    private static void advanceAnimation(int deltaTime) {
        byte currentSlot = playerSlots[slotIndex];

        // Time advances only in state 0; slots that are not started (-1) or finished (2) keep
        // their elapsed value.
        if (currentSlot > -1 && currentSlot == 0) {
            // 递增已播时间
            elapsed2[slotIndex] += deltaTime;

            // 确保时间不小于0
            if (elapsed2[slotIndex] < 0) {
                elapsed2[slotIndex] = 0;
            }

            // 检查是否超过总时长，如果超过则设置个playerSlots值为2，表示完成
            if (elapsed2[slotIndex] >= durations[slotIndex]) {
                // Clamping keeps the elapsed/duration ratio in drawAnimation at most 1. Durations
                // must be non-zero, because drawAnimation divides by them.
                elapsed2[slotIndex] = durations[slotIndex];
                playerSlots[slotIndex] = 2;
            }
        }
    }

    private static void drawAnimation(Graphics g, int x, int y) {
        byte slotState = playerSlots[slotIndex];

        // 如果槽未启动或类型不在0-1之间，则不进行绘制
        if (slotState > -1 && (modes[slotIndex] == 0 || modes[slotIndex] == 1)) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            Sprite sprite = hudSprites[14];

            // Draws the start frame at full slot size, then draws the end frame over it through a
            // clip whose width follows the elapsed time.
            g.setClip(x, y, widths2[slotIndex], heights2[slotIndex]);
            sprite.drawFrame(g, startFrames[slotIndex], x, y, 0);

            int clippedWidth;
            if (modes[slotIndex] == 0) {
                // 逐渐消失：从满宽逐渐减为0
                clippedWidth = widths2[slotIndex] - (elapsed2[slotIndex] * widths2[slotIndex]) / durations[slotIndex];
                g.setClip(x, y, clippedWidth, heights2[slotIndex]);
            } else {
                // 逐渐出现：从0逐渐增加到满宽
                clippedWidth = (elapsed2[slotIndex] * widths2[slotIndex]) / durations[slotIndex];
                g.setClip(x, y, clippedWidth, heights2[slotIndex]);
            }
            sprite.drawFrame(g, endFrames[slotIndex], x, y, 0);

            // 恢复原始裁剪区域
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Binary search over rows sorted ascending by column 0. It returns the row index or -1. The
     * array and key are kept in statics for searchRows. Keys {2, 5, 9} with key 9 check mid 1,
     * then row 2, and return 2.
     */
    private static int findRow(short[][] rows, int key) {
        sortedKeys = rows;
        // The key is cut to a short before comparing, so keys outside the short range wrap.
        searchKey = (short) key;
        return searchRows(0, rows.length - 1);
    }

    private static int searchRows(int low, int high) {
        if (high < low) {
            return -1;
        }

        int mid = (low + high) >> 1;
        short value = sortedKeys[mid][0];

        if (value == searchKey) {
            return mid;
        }

        if (value < searchKey) {
            return searchRows(mid + 1, high);
        }

        return searchRows(low, mid - 1);
    }

    private static void writeSixInts(int x1, int y1, int x2, int y2, int v1, int v2) {
        dataPos = levelOffsets[currentIndex + 1];

        // 依次处理六个int，每个占4字节
        readSegment(levelData, dataPos, x1);
        dataPos += 4;
        readSegment(levelData, dataPos, y1);
        dataPos += 4;
        readSegment(levelData, dataPos, x2);
        dataPos += 4;
        readSegment(levelData, dataPos, y2);
        dataPos += 4;
        readSegment(levelData, dataPos, v1);
        dataPos += 4;
        readSegment(levelData, dataPos, v2);
        dataPos += 4;
        pushState(0);
    }

    private static int getNodeA(int row, int column) {
        if (row < 0) {
            row = 0;
        }
        if (column < 0) {
            column = 0;
        }
        // Column 0 of a row holds a count n. Entries start at 5 + 2n in groups of 3, with getNodeB
        // reading the first and getNodeA the second of each group. For n = 2 and column 1, A reads
        // index 13 and B reads index 12. Negative row or column become 0.
        return cardDeck[row][6 + (cardDeck[row][0] << 1) + column * 3];
    }

    private static int getNodeB(int row, int column) {
        if (row < 0) {
            row = 0;
        }
        if (column < 0) {
            column = 0;
        }
        return cardDeck[row][5 + (cardDeck[row][0] << 1) + column * 3];
    }

    private static void loadLevel() {
        short chunkId;
        // animCounter is 1-based into chunkIds. Any value outside 1..chunkIdCount gives -1 and
        // skips the page setup.
        if ((chunkId = animCounter > 0 && animCounter <= chunkIdCount ? chunkIds[animCounter - 1] : (short) -1) >= 0) {
            byte[] chunk = getChunk(currentLevel3 = (short) chunkId);
            setHudSprite(layers[0], 0);
            setLayerDefault(layers[0], 0);
            bitsTotal = layers[0].countLines(chunk, 706);
            int lineCount = layers[0].countLines(chunk, 706);
            bitsTotal = lineCount;
            int evenPages = lineCount % 3 == 0 ? 1 : 0;
            // 每页3行，余下1行时最后两页各2行
            int pageCount = lineCount / 3 + (evenPages != 0 ? 0 : 1);
            bitIndex = 0;
            int offset = 0;

            for (int page = 0; page < pageCount; page++) {
                runLengths[page] = 3;
                if (page == pageCount - 1 && lineCount % 3 == 1 && page > 0) {
                    runLengths[page] = (byte) (lineCount % 3 + 1);
                    runLengths[page - 1] = 2;
                }

                // Recomputes which page actionCooldown falls on. With sizes 3, 2, 2 and
                // actionCooldown 5, bitIndex ends at 2.
                if (offset < actionCooldown) {
                    offset += runLengths[page];
                    bitIndex++;
                }
            }
        }

        // Slot 24 is shown while earlier lines exist, and slot 25 while a later page fits before
        // bitsTotal. The -1 checks keep each animation from being added twice.
        if (hasBits()) {
            if (shortTable2[24] == -1) {
                shortTable2[24] = addAnimation(hudSprites[6], 0, 0, 0, 13, 5, 2, false, false, -1, -1, 0, 0, 2);
            }

            if (hasNextBit()) {
                if (shortTable2[25] == -1) {
                    shortTable2[25] = addAnimation(hudSprites[6], 0, 0, 0, 11, 5, 2, false, false, -1, -1, 0, 0, 2);
                }
            } else {
                shortTable2[25] = stopAnimation(shortTable2[25]);
            }
        } else {
            shortTable2[24] = stopAnimation(shortTable2[24]);
            if (hasNextBit()) {
                if (shortTable2[25] == -1) {
                    shortTable2[25] = addAnimation(hudSprites[6], 0, 0, 0, 11, 5, 2, false, false, -1, -1, 0, 0, 2);
                }
            } else {
                shortTable2[25] = stopAnimation(shortTable2[25]);
            }
        }

        dirtyFlags |= 3;
    }

    private static void resetBitReader() {
        bitsTotal = 0;
        actionCooldown = 0;
        bitIndex = 0;
        runLengths[0] = 3;
    }

    private static boolean readBit() {
        // Moves to the next page only when that page starts before bitsTotal. Otherwise the
        // position is unchanged.
        if (actionCooldown + runLengths[bitIndex] < bitsTotal) {
            actionCooldown += runLengths[bitIndex];
            return true;
        }
        return false;
    }

    private static boolean hasBits() {
        if (actionCooldown == 0 && !hasPrevious()) {
            return false;
        }
        return true;
    }

    private static boolean hasNextBit() {
        if (actionCooldown + runLengths[bitIndex] < bitsTotal) {
            return true;
        }
        return false;
    }

    private static void setCellValue(int x1, int y1, int x2, int y2) {
        offsetX = 0;
        offsetY = y1;
        // The horizontal extent is always 0..800. Only the top and height come from the arguments.
        viewWidth = 800;
        viewHeight = y2;
        cursorX2 = 0;
        hudY = y1;
        hudWidth = 800;
        hudHeight = y2;
    }

    private static boolean findSelectableItem(boolean moveFlag, boolean selectFlag) {
        for (int index = 0; index < 82; index++) {
            int baseIdx;
            // Entries 4..85 of enemyData are scanned in rows of 3 shorts. Both bits of 520 (or of
            // 528) must be set, and 520 is tested first. The edge row is the high byte of the
            // second short.
            if ((enemyData[(baseIdx = index + 3 + 1) * 3] & 520) == 520) {
                if (moveFlag) swapUnitPos(baseIdx, 264);

                if (selectFlag) {
                    int row = enemyData[baseIdx * 3 + 1] >> 8;
                    short id = edgeTable[row][5];
                    if (id != -1 && !isActive(id)) {
                        isSlotFree(id);
                        tryStartNext();
                        return true;
                    }
                }
            } else if ((enemyData[baseIdx * 3] & 528) == 528) {
                if (moveFlag) swapUnitPos(baseIdx, 516);

                if (selectFlag) {
                    int row = enemyData[baseIdx * 3 + 1] >> 8;
                    short id = edgeTable[row][7];
                    if (id != -1 && !isActive(id)) {
                        isSlotFree(id);
                        tryStartNext();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void updateUnits() {
        for (int index = 0; index < buttons.length; index++) {
            setSlotValue(
                    activeIndex,
                    buttons[index].slotId,
                    6,
                    (short) buttons[index].props[1],
                    true
            );
        }
    }

    private static void buildLayout(int id, int colour) {
        // 查找第一个属于该id的单位
        Sprite2 unit = findPreviousObject((Sprite2) null, id);

        // 初始化记录数据 [minX, minY, maxRight, maxBottom]
        int[] params = new int[4];
        // 65536 is above any short coordinate, so the first matching unit always replaces it. If
        // it is still 65536 afterwards, no unit matched.
        params[0] = 65536;
        params[1] = 65536;
        params[2] = 0;
        params[3] = 0;

        // 遍历所有属于该id的单位
        while (unit != null) {

            // 判断条件1：有对应的精灵且类型为3
            if (unit.data[3] == id && unit.sprite != null && unit.kind == 3) {

                // 更新最小坐标（左、上）
                if ((short) unit.props[2] < params[0]) {
                    params[0] = (short) unit.props[2];
                }

                if ((short) unit.props[3] < params[1]) {
                    params[1] = (short) unit.props[3];
                }

                // 获取图片宽高，更新最大边界记录
                drawSprite(unit.sprite, (short) unit.props[5], 0);
                int height = clipRect[3];
                int width = clipRect[2];

                if (params[2] < ((short) unit.props[2] + width)) {
                    params[2] = ((short) unit.props[2] + width);  // 记录最大右边界
                }
                if (params[3] < ((short) unit.props[3] + height)) {
                    params[3] = ((short) unit.props[3] + height);  // 记录最大下边界
                }

                // 判断条件2：有包围盒
            } else if ((short) unit.props[7] == -3 && unit.kind == 1) {

                // 更新最小坐标
                if ((short) unit.props[2] < params[0]) {
                    params[0] = (short) unit.props[2];
                }
                if ((short) unit.props[3] < params[1]) {
                    params[1] = (short) unit.props[3];
                }

                // 包围盒直接用单位自身的宽高
                int height = unit.data[3];
                int width = unit.data[2];

                // 更新最大边界
                if (params[2] < ((short) unit.props[2] + width)) {
                    params[2] = ((short) unit.props[2] + width);
                }
                if (params[3] < ((short) unit.props[3] + height)) {
                    params[3] = ((short) unit.props[3] + height);
                }
            }

            // 查找下一个单位
            unit = findPreviousObject(unit, id);
        }
        indexTable = (params[0] == 65536 && params[0] == 65536) ? null : params;
        if (indexTable != null) {
            // 坐标转换：加上视图偏移，并把右/下边界换算为宽高
            indexTable[0] += offsetX;
            indexTable[1] += offsetY;
            indexTable[2] += offsetX - indexTable[0];
            indexTable[3] += offsetY - indexTable[1];

            if (lastColour == colour && offscreenImage != null) {
                for (int i = 0; i < pixelBuffer.length; i++) {
                    pixelBuffer[i] = colour;
                }
            } else {
                lastColour = colour;
                for (int i = 0; i < pixelBuffer.length; i++) {
                    pixelBuffer[i] = colour;
                }
                // The image is made from pixelBuffer with alpha, so it is 120 x 120 to match the
                // buffer length.
                offscreenImage = Image.createRGBImage(pixelBuffer, 120, 120, true);
            }
        }
    }

    private static void drawLayout() {
        if (indexTable == null) {
            return;
        }

        Graphics gfx = screenGraphics;
        int left = offsetX;
        int top = offsetY;
        int width = viewWidth;
        int height = viewHeight;

        int x1 = indexTable[0];
        int y1 = indexTable[1];
        int x2 = indexTable[0] + indexTable[2];
        int y2 = indexTable[1] + indexTable[3];

        int tileW = 120;
        int tileH = 120;
        int shade = -2142220160;

        // 左边条带
        tileImageArea(gfx, left, top, x1 - left, height, shade, tileW, tileH);
        // 右边条带
        tileImageArea(gfx, x2, top, left + width - x2, height, shade, tileW, tileH);
        // 上边条带
        tileImageArea(gfx, x1, top, x2 - x1, y1 - top, shade, tileW, tileH);
        // 下边条带
        tileImageArea(gfx, x1, y2, x2 - x1, top + height - y2, shade, tileW, tileH);
    }

    private static void handleState(int param1) {

        if (param1 == 2) {
            updateSlots();
            updateHover();

            runScripts(frameCounter);
            handleShortcuts();

            // && binds tighter than ||: either canAfford(11), or the key is held while no input is
            // needed.
            if (canAfford(11) || isKeyHeld2(65536) && !needsInput()) {
                if (quitRequested && isKeyHeld2(65536) && !needsInput()) {
                    actionCooldown2 = 1;
                }

                if (isInputPending() && isKeyHeld2(65536)) {
                    resetAll();
                }

                if (!Sprite2.isSet(16)) {
                    popState();
                    return;
                }

            } else if (isKeyHeld2(262176)) {
                resetSelection();
                return;
            }

        } else if (param1 == 3) {
            // The sign bit is masked off before comparing with 2.
            if ((flags[currentIndex] & Integer.MAX_VALUE) == 2) {
                instance.dirtyCount = 0;
                instance.queueSpriteFull(cursorX2, hudY, hudWidth, hudHeight, 10, 0, 10, 0);

                if (currentLevel2 != -1) {
                    computeBounds(currentLevel2);
                    instance.queueSpriteFront(clipRect[0], clipRect[1], clipRect[2], clipRect[3], 10, 0, 2, 0);
                }
                instance.initButtons();
            }

            paintOverlay(screenGraphics);
            drawLayout();

            screenGraphics.setClip(offsetX, offsetY, viewWidth, viewHeight);

            if (counters[25] != 2 && ((optionFlags & 8) == 8)) {
                updateEntities();
            }

            if (cooldown == 0) {
                drawLayer(screenGraphics, 3, true);
            }

            addFlags(8, 1);
            drawPanels();
            if (overlayImageIndex != -1 && currentLevel2 == -1) {
                drawImageIndex(overlayImageIndex, 266, 425, 268, 25, 2560, false);
            }

        } else if (param1 == 0) {
            dataPos = levelOffsets[currentIndex];

            savedState = readIntBE(levelData, dataPos);
            dataPos += 4;

            // The previous activeFlags must be saved before it is overwritten, because case 1
            // restores it from savedX.
            savedX = activeFlags;
            dirtyMask |= savedState;
            activeFlags = savedState;
            buildLayout(savedState, -2142220160);
            return;

        } else if (param1 == 1) {
            overlayImageIndex = -1;
            activeFlags = savedX;
            // savedState is read here before the next line replaces it.
            dirtyMask &= ~savedState;
            savedState = savedX;

            if (quitRequested) {
                currentLevel2 = -1;
            }
            addKey(268);

            for (int i = 0, length = buttons.length; i < length; i++) {
                Sprite2 u = buttons[i];
                u.state = 4;
                u.attached = null;
            }
        } else {
            if (param1 == 5) {
                setMirrored(shortTable2[26], false);
                setMirrored(shortTable2[28], false);
                dirtyMask = dirtyMask | savedState;
                activeFlags = savedState;

                setCellValue(0, 36, 800, 360);
                // Saves the 800 x 360 view just set by setCellValue.
                savedViewHeight = viewHeight;
                savedViewWidth = viewWidth;

                buildLayout(savedState, -2142220160);
                // pushSlot reads indexTable, so buildLayout must have found at least one unit for
                // savedState.
                if ((getSlotHighFlags() & 128) != 128) {
                    // Subtraction binds tighter than <<, so the world-space centre minus the
                    // offset is multiplied by 256. A centre of 100 with offset 0 gives 25600.
                    pushSlot(
                            screenToWorldX(indexTable[0] + indexTable[2] / 2) - offsetX << 8,
                            screenToWorldY(indexTable[1] + indexTable[3] / 2) - offsetY << 8,
                            facingTable[currentFrame],
                            screenToWorldX(indexTable[0]) - offsetX,
                            screenToWorldX(indexTable[0] + indexTable[2]) - offsetX,
                            screenToWorldY(indexTable[1]) - offsetY,
                            screenToWorldY(indexTable[1] + indexTable[3]) - offsetY,
                            0
                    );
                    clearSlotFlags(251658240);
                    addSlotFlags(33554432);
                }

                currentLevel2 = -1;
                // In gameMode 1 the touch x is always 0.
                int tx = gameMode != 1 ? player.data[8] : 0;
                queueTouch(4611, 5, tx, player.data[9]);

                setSlotFlag(true);

            } else if (param1 == 4) {
                if (counters[25] != 2 && ((optionFlags & 8) == 8)) {
                    updateEntities();
                }

                if ((getSlotHighFlags() & 128) != 128) {
                    setSlotFlag(false);
                    popSlot(false, true);
                }
            }
        }
    }

}
