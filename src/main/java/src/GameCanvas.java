/*
 * Drives a J2ME canvas for a game screen whose state is almost all static: a two-slot clip-wipe
 * animation, a binary search over sorted short rows, paged text with earlier and later arrow
 * animations, and a shaded highlight around a group of units. handleState dispatches by phase.
 * Phase 0 reads a flag word from levelData and frames the highlight rectangle, 2 handles input, 3
 * draws, and 1 restores the flags that phase 0 saved, so 0 must come before 1. Phases 4 and 5
 * manage a slot tied to that rectangle. Several helpers share clipRect, which drawSprite fills
 * with a frame size, so its readers call drawSprite first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    public static boolean running = true;
    private static int[] buffer;
    private static int frameCounter = 0;
    private static int[] smallBuffer = new int[10];
    private static byte mode = 0;
    /**
     * Holds 120 x 120 = 14400 ARGB values; buildLayout fills it with one colour and makes
     * offscreenImage from it, which drawLayout tiles in 120-pixel steps.
     */
    private static int[] pixelBuffer = new int[14400]; // pixel buffer
    /**
     * Stays null when buildLayout matched no unit, which makes drawLayout draw nothing; after
     * conversion it holds screen x, y, width and height.
     */
    private static int[] layoutRect; // layout area [x, y, width, height]
    static int currentIndex;
    private static int[] flags; // flags
    private static int[] levelOffsets; // offsets into levelData
    private static byte[] levelData; // raw data
    private static int dataPos; // position in levelData
    private static boolean paused = false;
    private static byte[][][] mapLayers;
    private static Sprite[] layers = new Sprite[2];
    private static int scrollX2;
    private static int scrollX3;
    private static int scrollY;
    private static int layerCount;
    public static Graphics screenGraphics; // Graphics that draws to the screen
    private static byte[] collisionData;
    private static boolean needsRedraw;
    private static short[] shortTable;
    /**
     * Entries hold animation handles, with -1 meaning none; loadTextPages uses 24 for the
     * earlier-page arrow and 25 for the later-page arrow, and stores what stopAnimation returns
     * when it stops one.
     */
    private static short[] animHandles;
    public static int offsetX; // left edge offset of the drawing area
    public static int offsetY; // top edge offset of the drawing area
    public static int viewWidth;   // width of the drawing area
    public static int viewHeight;  // height of the drawing area
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    private static int savedViewWidth; // saved viewWidth value
    private static int savedViewHeight; // saved viewHeight value
    private static int gameMode;
    public static int activeIndex;
    /**
     * drawSprite and computeBounds leave a rectangle here; callers read clipRect[2] and
     * clipRect[3] as width and height right after the call.
     */
    public static int[] clipRect; // rectangle
    private static int dirtyFlags; // dirty flags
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
    private static Image offscreenImage = null; // offscreen image
    private static int overlayImageIndex = -1;
    private static short[] chunkIds;
    private static int chunkIdCount;
    private static int chunkNumber;
    private static int[] widths = new int[2]; // area widths
    private static int[] heights = new int[2]; // area heights
    private static byte[] slotStates = new byte[2]; // animation slots: slotStates[key] = state; -1 not started, 0 playing, 2 finished
    private static int[] durations = new int[2]; // duration of each slot
    private static int[] elapsed = new int[2]; // time played so far
    private static byte[] modes = new byte[2]; // animation type
    private static byte[] startFrames = new byte[2]; // start frame
    private static byte[] endFrames = new byte[2]; // end frame
    /**
     * Selects which of the two animation slots the animation methods act on; set it before calling
     * them.
     */
    private static int slotIndex;
    /**
     * Set by findRow so the recursive searchRows can read the rows and the key without passing
     * them on each call.
     */
    private static short[][] sortedKeys;
    private static short searchKey;
    private static int frameCount;
    /**
     * Index of the first text line on the current page; it moves in steps of pageLines[pageIndex].
     */
    private static int firstLine;
    private static byte pageIndex;
    /**
     * Number of lines on each page: 3, except where loadTextPages makes the last two pages 2 each.
     */
    private static byte[] pageLines;
    private static int totalLines;
    /**
     * savedState holds the flag word read in phase 0 of handleState and savedActiveFlags the
     * activeFlags it replaced, so phase 1 can undo both.
     */
    private static int savedActiveFlags;
    private static int savedState;
    /**
     * Lets buildLayout keep the current offscreenImage when the colour has not changed.
     */
    private static int lastColour; // previous colour value
    private static int actionCooldown2;
    public static boolean quitRequested;
    private static short currentChunkId;
    private static short cooldown;
    private int dirtyCount = 0;

    /**
     * Prepares the current slot to wipe from startFrame to endFrame of hudSprites[14] over
     * duration time units. The slot is left at -1, so advanceAnimation ignores it and
     * drawAnimation skips it until resetAnimation sets it to 0.
     */
    private static void startAnimation(int duration, int startFrame, int endFrame, int mode) {
        startFrames[slotIndex] = (byte) startFrame;
        endFrames[slotIndex] = (byte) endFrame;
        Sprite sprite = hudSprites[14];
        // Called for its side effect of filling clipRect with the frame size, which must happen
        // before widths and heights read clipRect[2] and clipRect[3].
        drawSprite(sprite, -1, startFrames[slotIndex]);
        widths[slotIndex] = clipRect[2];
        heights[slotIndex] = clipRect[3];
        durations[slotIndex] = duration;
        elapsed[slotIndex] = 0;
        slotStates[slotIndex] = -1;
        modes[slotIndex] = (byte) mode;
    }

    private static boolean isAnimationDone() {
        // A value of 2 in slotStates means finished
        return slotStates[slotIndex] == 2;
    }

    private static void resetAnimation() {
        // Sets the slot state to 0
        slotStates[slotIndex] = 0;
    }

    /**
     * Counts time only while the state is 0; a finished slot (2) or an unstarted one (-1) is left
     * as it is. A negative deltaTime winds the time back, floored at 0. Example: duration 10,
     * elapsed 8 and delta 5 give 13, which is clamped to 10, and the state becomes 2.
     */
    private static void advanceAnimation(int deltaTime) {
        byte slotState = slotStates[slotIndex];

        if (slotState > -1 && slotState == 0) {
            // Adds to the time played
            elapsed[slotIndex] += deltaTime;

            // Keeps the time from going below 0
            if (elapsed[slotIndex] < 0) {
                elapsed[slotIndex] = 0;
            }

            // If the total duration is passed, sets the slotStates value to 2, meaning finished
            if (elapsed[slotIndex] >= durations[slotIndex]) {
                elapsed[slotIndex] = durations[slotIndex];
                slotStates[slotIndex] = 2;
            }
        }
    }

    /**
     * Draws startFrame across the whole slot area, then endFrame over a left part whose width
     * follows elapsed over duration. Example: width 40, duration 10 and elapsed 5 give 20 pixels
     * of endFrame in either mode; at elapsed 0, mode 0 shows all 40 and mode 1 none. A finished
     * slot (state 2) is still drawn, at its end position.
     */
    private static void drawAnimation(Graphics g, int x, int y) {
        byte slotState = slotStates[slotIndex];

        // Draws nothing if the slot is not started or its type is not 0 or 1
        if (slotState > -1 && (modes[slotIndex] == 0 || modes[slotIndex] == 1)) {
            // The caller's clip is saved because setClip replaces it rather than narrowing it, and
            // it is restored at the end.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            Sprite sprite = hudSprites[14];

            g.setClip(x, y, widths[slotIndex], heights[slotIndex]);
            sprite.drawFrame(g, startFrames[slotIndex], x, y, 0);

            int clippedWidth;
            if (modes[slotIndex] == 0) {
                // Vanishing: the width shrinks from full to 0
                clippedWidth = widths[slotIndex] - (elapsed[slotIndex] * widths[slotIndex]) / durations[slotIndex];
                g.setClip(x, y, clippedWidth, heights[slotIndex]);
            } else {
                // Appearing: the width grows from 0 to full
                clippedWidth = (elapsed[slotIndex] * widths[slotIndex]) / durations[slotIndex];
                g.setClip(x, y, clippedWidth, heights[slotIndex]);
            }
            sprite.drawFrame(g, endFrames[slotIndex], x, y, 0);

            // Restores the original clip
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Binary search for key in column 0 of rows, which must be sorted ascending on that column; it
     * returns the row index or -1. An empty array gives high -1 and so returns -1 at once.
     * Example: for keys 2, 5, 9 and key 9, mid 1 holds 5 < 9, so the search moves to 2..2 and
     * returns 2.
     */
    private static int findRow(short[][] rows, int key) {
        sortedKeys = rows;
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

    /**
     * Starts at the offset stored for entry currentIndex + 1 and passes readSegment each argument
     * with a position 4 bytes further on, so the six values map to 24 consecutive bytes;
     * pushState(0) follows once all six are handled.
     */
    private static void writeSixInts(int x1, int y1, int x2, int y2, int v1, int v2) {
        dataPos = levelOffsets[currentIndex + 1];

        // Handles the six ints in turn, 4 bytes each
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

    /**
     * Clamps a negative row or column to 0, then indexes past a header whose length depends on
     * cardDeck[row][0]: base 6 plus twice that count, then 3 entries per column. Example:
     * cardDeck[row][0] = 2 and column 1 give 6 + 4 + 3 = 13.
     */
    private static int getNodeA(int row, int column) {
        if (row < 0) {
            row = 0;
        }
        if (column < 0) {
            column = 0;
        }
        return cardDeck[row][6 + (cardDeck[row][0] << 1) + column * 3];
    }

    /**
     * Uses the same layout as getNodeA but reads one entry earlier in each 3-entry group; with
     * cardDeck[row][0] = 2 and column 1 it reads entry 12.
     */
    private static int getNodeB(int row, int column) {
        if (row < 0) {
            row = 0;
        }
        if (column < 0) {
            column = 0;
        }
        return cardDeck[row][5 + (cardDeck[row][0] << 1) + column * 3];
    }

    /**
     * Loads the text chunk chosen by chunkNumber, splits its lines into pages and recomputes
     * pageIndex from firstLine, then shows or stops the two arrow animations to match. The arrow
     * update and dirtyFlags |= 3 run even when the chunk lookup gives -1.
     */
    private static void loadTextPages() {
        short chunkId;
        // chunkNumber is 1-based into chunkIds. Any value outside 1..chunkIdCount gives -1 and
        // skips the page setup.
        if ((chunkId = chunkNumber > 0 && chunkNumber <= chunkIdCount ? chunkIds[chunkNumber - 1] : (short) -1) >= 0) {
            byte[] chunk = getChunk(currentChunkId = chunkId);
            setHudSprite(layers[0], 0);
            setLayerDefault(layers[0], 0);
            totalLines = layers[0].countLines(chunk, 706);
            int lineCount = layers[0].countLines(chunk, 706);
            totalLines = lineCount;
            // evenPages is 1 when the lines split into whole pages of 3, so no extra page is
            // counted. Example: 7 lines give 7 / 3 + 1 = 3 pages, while 6 lines give 2.
            int evenPages = lineCount % 3 == 0 ? 1 : 0;
            // 3 lines per page; with 1 line left over, the last two pages have 2 lines each
            int pageCount = lineCount / 3 + (evenPages != 0 ? 0 : 1);
            pageIndex = 0;
            int offset = 0;

            for (int page = 0; page < pageCount; page++) {
                pageLines[page] = 3;
                // The page > 0 test means a 1-line text keeps a single page of size 3; 4 lines
                // become 2, 2. With 8 lines, whose remainder is 2, every entry stays 3.
                if (page == pageCount - 1 && lineCount % 3 == 1 && page > 0) {
                    pageLines[page] = (byte) (lineCount % 3 + 1);
                    pageLines[page - 1] = 2;
                }

                // Recomputes which page firstLine falls on. With sizes 3, 2, 2 and
                // firstLine 5, pageIndex ends at 2.
                if (offset < firstLine) {
                    offset += pageLines[page];
                    pageIndex++;
                }
            }
        }

        // Slot 24 is shown while earlier lines exist, and slot 25 while a later page fits before
        // totalLines. The -1 checks keep each animation from being added twice.
        if (hasPreviousPage()) {
            if (animHandles[24] == -1) {
                animHandles[24] = addAnimation(hudSprites[6], 0, 0, 0, 13, 5, 2, false, false, -1, -1, 0, 0, 2);
            }

            if (hasNextPage()) {
                if (animHandles[25] == -1) {
                    animHandles[25] = addAnimation(hudSprites[6], 0, 0, 0, 11, 5, 2, false, false, -1, -1, 0, 0, 2);
                }
            } else {
                animHandles[25] = stopAnimation(animHandles[25]);
            }
        } else {
            animHandles[24] = stopAnimation(animHandles[24]);
            if (hasNextPage()) {
                if (animHandles[25] == -1) {
                    animHandles[25] = addAnimation(hudSprites[6], 0, 0, 0, 11, 5, 2, false, false, -1, -1, 0, 0, 2);
                }
            } else {
                animHandles[25] = stopAnimation(animHandles[25]);
            }
        }

        // Sets the two lowest bits of dirtyFlags on every call, whether or not the pages changed.
        dirtyFlags |= 3;
    }

    /**
     * Returns the page state to the start; pageLines[0] is set to 3 so nextPage and hasNextPage
     * have a size to read before loadTextPages runs.
     */
    private static void resetPages() {
        totalLines = 0;
        firstLine = 0;
        pageIndex = 0;
        pageLines[0] = 3;
    }

    /**
     * Example: firstLine 3, page size 2 and totalLines 7 give 5 < 7, so firstLine becomes 5.
     * pageIndex is not changed here; loadTextPages recomputes it from firstLine.
     */
    private static boolean nextPage() {
        // Moves to the next page only when that page starts before totalLines. Otherwise the
        // position is unchanged.
        if (firstLine + pageLines[pageIndex] < totalLines) {
            firstLine += pageLines[pageIndex];
            return true;
        }
        return false;
    }

    /**
     * True when lines before firstLine exist or hasPrevious() reports an earlier step; false only
     * when both show nothing before.
     */
    private static boolean hasPreviousPage() {
        if (firstLine == 0 && !hasPrevious()) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same test as nextPage without moving, so the later-page arrow is shown exactly when
     * nextPage would succeed.
     */
    private static boolean hasNextPage() {
        if (firstLine + pageLines[pageIndex] < totalLines) {
            return true;
        }
        return false;
    }

    /**
     * Only y and height come from the arguments; the horizontal origin is set to 0 and the width
     * to 800 for both the view and the HUD area, so x and width have no effect.
     */
    private static void setViewArea(int x, int y, int width, int height) {
        offsetX = 0;
        offsetY = y;
        viewWidth = 800;
        viewHeight = height;
        hudX = 0;
        hudY = y;
        hudWidth = 800;
        hudHeight = height;
    }

    /**
     * Scans entries 4 through 85 of enemyData, each 3 shorts long. Word 0 is tested first against
     * 520 (bits 512 and 8) and then against 528 (bits 512 and 16), so an entry with both 8 and 16
     * set takes the first branch. The high byte of word 1 picks an edgeTable row whose column 5 or
     * 7 gives an id, with -1 meaning none. moveFlag calls swapUnitPos on each matching entry.
     * selectFlag starts the first id that is not yet active and returns true, which ends the scan;
     * false means no id was started.
     */
    private static boolean findSelectableItem(boolean moveFlag, boolean selectFlag) {
        for (int index = 0; index < 82; index++) {
            int baseIdx;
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

    /**
     * Pushes each button's props[1], cast to short, into field 6 of that button's slot under
     * activeIndex; with no buttons, nothing happens.
     */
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

    /**
     * Collects every unit that findPreviousObject finds for id and keeps the union of their
     * rectangles in bounds as left, top, right and bottom. The minimums start at 65536 because
     * that exceeds any short coordinate, so the first matching unit always replaces them.
     */
    private static void buildLayout(int id, int colour) {
        // Finds the first unit with this id
        Sprite2 unit = findPreviousObject((Sprite2) null, id);

        // Initialises the record [minX, minY, maxRight, maxBottom]
        int[] bounds = new int[4];
        bounds[0] = 65536;
        bounds[1] = 65536;
        bounds[2] = 0;
        bounds[3] = 0;

        // Goes through all units with this id
        while (unit != null) {

            // Condition 1: it has a sprite and its kind is 3
            if (unit.data[3] == id && unit.sprite != null && unit.kind == 3) {

                // Updates the minimum coordinates (left, top)
                if ((short) unit.props[2] < bounds[0]) {
                    bounds[0] = (short) unit.props[2];
                }

                if ((short) unit.props[3] < bounds[1]) {
                    bounds[1] = (short) unit.props[3];
                }

                // Gets the image width and height and updates the recorded maximum edges
                drawSprite(unit.sprite, (short) unit.props[5], 0);
                int height = clipRect[3];
                int width = clipRect[2];

                if (bounds[2] < ((short) unit.props[2] + width)) {
                    bounds[2] = ((short) unit.props[2] + width);  // records the largest right edge
                }
                if (bounds[3] < ((short) unit.props[3] + height)) {
                    bounds[3] = ((short) unit.props[3] + height);  // records the largest bottom edge
                }

                // Condition 2: it has a bounding box
            } else if ((short) unit.props[7] == -3 && unit.kind == 1) {

                // Updates the minimum coordinates
                if ((short) unit.props[2] < bounds[0]) {
                    bounds[0] = (short) unit.props[2];
                }
                if ((short) unit.props[3] < bounds[1]) {
                    bounds[1] = (short) unit.props[3];
                }

                // The bounding box uses the unit's own width and height
                int height = unit.data[3];
                int width = unit.data[2];

                // Updates the maximum edges
                if (bounds[2] < ((short) unit.props[2] + width)) {
                    bounds[2] = ((short) unit.props[2] + width);
                }
                if (bounds[3] < ((short) unit.props[3] + height)) {
                    bounds[3] = ((short) unit.props[3] + height);
                }
            }

            // Finds the next unit
            unit = findPreviousObject(unit, id);
        }
        // bounds[0] stays 65536 only when no unit matched either condition, and then layoutRect
        // becomes null.
        layoutRect = (bounds[0] == 65536 && bounds[0] == 65536) ? null : bounds;
        if (layoutRect != null) {
            // Converts the coordinates: adds the view offset and turns the right/bottom edges into width/height
            layoutRect[0] += offsetX;
            layoutRect[1] += offsetY;
            // Example: with left 10, right 60 and offsetX 5, x becomes 15 and the width becomes 60
            // + 5 - 15 = 50.
            layoutRect[2] += offsetX - layoutRect[0];
            layoutRect[3] += offsetY - layoutRect[1];

            // The buffer is refilled either way. A new 120 x 120 image with alpha is made only
            // when the colour changed or no image exists yet; otherwise the existing
            // offscreenImage is kept.
            if (lastColour == colour && offscreenImage != null) {
                for (int i = 0; i < pixelBuffer.length; i++) {
                    pixelBuffer[i] = colour;
                }
            } else {
                lastColour = colour;
                for (int i = 0; i < pixelBuffer.length; i++) {
                    pixelBuffer[i] = colour;
                }
                offscreenImage = Image.createRGBImage(pixelBuffer, 120, 120, true);
            }
        }
    }

    /**
     * Shades the view around layoutRect with four strips. The left and right strips span the full
     * view height, while the top and bottom strips cover only x1..x2, so the corners are not drawn
     * twice. Each strip is tiled with 120 x 120 pieces.
     */
    private static void drawLayout() {
        if (layoutRect == null) {
            return;
        }

        Graphics gfx = screenGraphics;
        int left = offsetX;
        int top = offsetY;
        int width = viewWidth;
        int height = viewHeight;

        int x1 = layoutRect[0];
        int y1 = layoutRect[1];
        int x2 = layoutRect[0] + layoutRect[2];
        int y2 = layoutRect[1] + layoutRect[3];

        int tileW = 120;
        int tileH = 120;
        int shade = -2142220160;

        // left strip
        tileImageArea(gfx, left, top, x1 - left, height, shade, tileW, tileH);
        // right strip
        tileImageArea(gfx, x2, top, left + width - x2, height, shade, tileW, tileH);
        // top strip
        tileImageArea(gfx, x1, top, x2 - x1, y1 - top, shade, tileW, tileH);
        // bottom strip
        tileImageArea(gfx, x1, y2, x2 - x1, top + height - y2, shade, tileW, tileH);
    }

    /**
     * Phase 0 enters the state, 1 leaves it, 2 handles input on each update, 3 draws, and 4 and 5
     * handle the slot tied to the highlight rectangle; other values do nothing.
     */
    private static void handleState(int phase) {

        if (phase == 2) {
            updateSlots();
            updateHover();

            runScripts(frameCounter);
            handleShortcuts();

            // && binds tighter than ||, so this branch runs when canAfford(11) is true, or when
            // key 65536 is held while needsInput() is false.
            if (canAfford(11) || isKeyHeld2(65536) && !needsInput()) {
                if (quitRequested && isKeyHeld2(65536) && !needsInput()) {
                    actionCooldown2 = 1;
                }

                if (isInputPending() && isKeyHeld2(65536)) {
                    resetAll();
                }

                // When Sprite2 flag 16 is clear, the state ends through popState and no further
                // input is checked on this update.
                if (!Sprite2.isSet(16)) {
                    popState();
                    return;
                }

            } else if (isKeyHeld2(262176)) {
                resetSelection();
                return;
            }

        } else if (phase == 3) {
            // Masking with Integer.MAX_VALUE drops the sign bit, so an entry of 2 matches whether
            // or not that top bit is set.
            if ((flags[currentIndex] & Integer.MAX_VALUE) == 2) {
                instance.dirtyCount = 0;
                instance.queueSpriteFull(hudX, hudY, hudWidth, hudHeight, 10, 0, 10, 0);

                if (currentLevel2 != -1) {
                    computeBounds(currentLevel2);
                    instance.queueSpriteFront(clipRect[0], clipRect[1], clipRect[2], clipRect[3], 10, 0, 2, 0);
                }
                instance.initButtons();
            }

            // The overlay and the shaded strips are drawn first, before the clip is narrowed;
            // everything after them is clipped to the view.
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

        } else if (phase == 0) {
            // Reads a big-endian int at this entry's offset. It becomes the new activeFlags, its
            // bits are added to dirtyMask, and it selects the units that buildLayout frames.
            dataPos = levelOffsets[currentIndex];

            savedState = readIntBE(levelData, dataPos);
            dataPos += 4;

            // The previous activeFlags must be saved before it is overwritten, because case 1
            // restores it from savedActiveFlags.
            savedActiveFlags = activeFlags;
            dirtyMask |= savedState;
            activeFlags = savedState;
            buildLayout(savedState, -2142220160);
            return;

        } else if (phase == 1) {
            // Undoes phase 0: activeFlags gets back its earlier value, and the bits that phase 0
            // added are cleared from dirtyMask before savedState is overwritten, since that clear
            // needs the old value.
            overlayImageIndex = -1;
            activeFlags = savedActiveFlags;
            dirtyMask &= ~savedState;
            savedState = savedActiveFlags;

            if (quitRequested) {
                currentLevel2 = -1;
            }
            addKey(268);

            // Every button is reset to state 4 with nothing attached.
            for (int i = 0, length = buttons.length; i < length; i++) {
                Sprite2 button = buttons[i];
                button.state = 4;
                button.attached = null;
            }
        } else {
            if (phase == 5) {
                // Phase 5 applies savedState as the flags again, sets the view to 800 x 360 from y
                // 36, frames the units again and, when high slot flag 128 is clear, pushes a slot
                // built from the rectangle.
                setMirrored(animHandles[26], false);
                setMirrored(animHandles[28], false);
                dirtyMask = dirtyMask | savedState;
                activeFlags = savedState;

                setViewArea(0, 36, 800, 360);
                // Saves the 800 x 360 view just set by setViewArea.
                savedViewHeight = viewHeight;
                savedViewWidth = viewWidth;

                buildLayout(savedState, -2142220160);
                // pushSlot reads layoutRect, so buildLayout must have found at least one unit for
                // savedState.
                if ((getSlotHighFlags() & 128) != 128) {
                    // Subtraction binds tighter than <<, so each centre is (world - offset) << 8,
                    // which scales it by 256; a centre at world x 100 with offsetX 0 gives 25600.
                    // The other arguments are the facing for currentFrame and the rectangle's
                    // world edges, unscaled.
                    pushSlot(
                            screenToWorldX(layoutRect[0] + layoutRect[2] / 2) - offsetX << 8,
                            screenToWorldY(layoutRect[1] + layoutRect[3] / 2) - offsetY << 8,
                            facingTable[currentFrame],
                            screenToWorldX(layoutRect[0]) - offsetX,
                            screenToWorldX(layoutRect[0] + layoutRect[2]) - offsetX,
                            screenToWorldY(layoutRect[1]) - offsetY,
                            screenToWorldY(layoutRect[1] + layoutRect[3]) - offsetY,
                            0
                    );
                    clearSlotFlags(251658240);
                    addSlotFlags(33554432);
                }

                currentLevel2 = -1;
                // In gameMode 1 the touch x is 0; otherwise it is player.data[8].
                int tx = gameMode != 1 ? player.data[8] : 0;
                queueTouch(4611, 5, tx, player.data[9]);

                setSlotFlag(true);

            } else if (phase == 4) {
                // Updates entities under the same condition as phase 3. When high slot flag 128 is
                // clear, it clears the slot flag and pops the slot.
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
