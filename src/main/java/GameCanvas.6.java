/*
 * Holds the game's input queue, camera, tile layers, trigger checks, on-screen cursor and the
 * painting of the current layer, all in static state shared by every method. Key codes enter
 * keyList through addKey and leave through removeKey. updateCursor reads bitFlags in stages: input
 * mode, then movement mode, then camera mode. It then places the pointer, arrow and frame-corner
 * sprites, whose ids sit in buttonIds and index spriteCache. checkTriggers tests packed conditions
 * against objectStates, itemTable, storyFlags, cells and the script position, and starts a script
 * when a row passes. buttonIds, hotspots, triggers and cells for currentLayer must be filled
 * before the cursor, trigger or draw methods run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static Graphics screenGraphics;

    private static boolean suspended = false;

	public static boolean running = true;

    private static int tickCounter = 0;

    private static int frameCounter = 0;

    private static int elapsed = 0; // time for one tick in ms

    private static long startTime = System.currentTimeMillis();

    private static boolean firstFrame = true;

    /**
     * Index into eventCodes; updateCursor skips the selection frame while its code, without the
     * top bit, is 13.
     */
    static int lastButton;

    private static int[] eventCodes;

	private static int columnIndexes[];

    private static int eventCount;

    private static int[] eventParams;

    private static int eventIndex;

    private static int eventPosition;

	private static boolean loaded = false;

    private static Image backImage;

	private static Graphics backGraphics;

	private static int mapHeight;

    private static int backHeight;

	private static Image background;

	private static int[] layerOffsetX;

    private static int[] layerOffsetY;

    private static Sprite[] layerSprites;

	public static short mapData[][][];

    private static int[] layerColumns;

    private static int[] layerRows;

	private static int cameraOffset;

	private static Graphics graphics;

    private static int originX;

    private static int originY;

    private static boolean layersDirty;

    private static int scriptState;

    private static int scriptStep;

    private static short[] scriptSteps;

    private static short[] scriptArgs;

    private static Sprite[] effectSprites;

    private static int spriteCount;

    private static short mapId;

    private static boolean cursorLocked;

    public static int cameraX;
    private static int viewY;

	/**
	 * View centre in 8.8 fixed point; centerView rewrites it only when its integer part no longer
	 * equals cameraX or viewY, so a sub-pixel fraction survives otherwise.
	 */
	private static int i_viewPixelX, i_viewPixelY;

	public static int screenOffsetX;
	public static int screenOffsetY;

	public static int viewWidth;
	private static int viewHeight;

	/**
	 * Clip rectangle used by setClipRegion index 1; drawLayer paints nothing while clipH is zero
	 * or less.
	 */
	public static int clipX, clipY, clipW, clipH;

    private static int worldHeight;

	private static int worldWidth = 128;

	private static int cursorMode;

	/**
	 * Scratch rectangle of left, top, width, height, filled by computeSelectionBounds and
	 * measureFrame and read by the caller straight after.
	 */
	public static int buttonBounds[];

	private static int dirtyMask;

    private static int drawFilter;

	public static Sprite[] uiSprites;

	/**
	 * Per-tile entries; -1 means none, otherwise an index into dirtyFlags that processTile marks
	 * with bit 0x1.
	 */
	private static int delayTimers[];
	private static short delayCounter;

	private static int dirtyFlags[];

    private static int menuTarget;

    /**
     * Index into hotspots[currentLayer], or -1 when nothing is selected.
     */
    private static int selectedCell;

    // cursor state; positions are in pixels, velocities and pixel positions in 8.8 fixed point
    private static int cursorVelX;
    private static int cursorVelY;
    private static int cursorX;
    private static int cursorY;
    private static int cursorPixelX;
    private static int cursorPixelY;
    private static int prevCursorX;
    private static int prevCursorY;
    private static int targetX;
    private static int targetY;
    private static int cursorSpeedX;
    private static int cursorSpeedY;

    // low nibble: input mode, 0xf0: camera mode, 0x300: movement mode, 0xf000: display flags
    private static int bitFlags;
    private static int prevBitFlags;

    private static int cursorStepX;
    private static int cursorStepY;
    private static int cursorWidth;
    private static int cursorHeight;

	/**
	 * Sprite ids into spriteCache, -1 when empty: slots 0 and 1 are the pointer and its partner,
	 * slots 2 to 5 the frame corners.
	 */
	private static short buttonIds[];

	private static int clipBaseX;
	private static int clipBaseY;

    private static short[] objectStates;

    private static short[][] itemTable;

	public static Cell cells[][];
    public static Cell hotspots[][];
    private static Cell triggers[][];

    public static byte currentLayer = 0;

    private static short storyFlags;

    private static int lastHoverId = -1;

	/**
	 * Sixty-four sprite slots; spriteCacheFlags holds the animation each slot shows, and bit 0x40
	 * of spriteCacheFlags2 is read as visible by areSpritesVisible.
	 */
	private static Sprite[] spriteCache = new Sprite[64];
	private static byte[] spriteCacheFlags = new byte[64];
	private static byte[] spriteCacheFlags2 = new byte[64];

	private static boolean busy = false;

    private static int anchorX2 = -1, anchorY2 = -1;

	/**
	 * Up to 20 packed keys: the low 8 bits are the key code, and KEY_PRESSED_flag and
	 * KEY_MOVED_flag are stored above them.
	 */
	private static int keyList[] = new int[20];

	private static int keyListIndex;

	private static final int KEY_PRESSED_flag = 256;

	private static final int KEY_MOVED_flag = 512;

    /**
     * The anchors are stored on every call, but busy is set only while isReady returns true.
     */
    private static void setAnchor2(int anchorX2, int anchorY2) {
        if (isReady()) {
            busy = true;
        }
        GameCanvas.anchorX2 = anchorX2;
        GameCanvas.anchorY2 = anchorY2;
    }

	/**
	 * Index 0 is the full 128 by 160 screen, 1 the clip fields, 2 a 96-pixel band from y 16, and 3
	 * a 13 by 57 box one pixel inside clipBase; other indexes leave the clip as it was.
	 */
	public static final void setClipRegion(Graphics g, int index) {
		if (index == 0) {
			g.setClip(0, 0, 128, 160);
		} else if (index == 1) {
			g.setClip(clipX, clipY, clipW, clipH);
		} else if (index == 2) {
			g.setClip(0, 16, 128, 96);
		} else if (index == 3) {
			g.setClip(clipBaseX + 1, clipBaseY + 1, 13, 57);
		}

	}

    /**
     * Keys whose low byte is zero are dropped, as are keys arriving once all 20 slots are full. A
     * key with KEY_PRESSED_flag is stored only if no entry shares its code, so adding 0x105 twice
     * keeps one entry, while 0x005 twice keeps two.
     */
    public static final void addKey(int key) {
        if (keyListIndex < keyList.length) {
            if ((key & 255) == 0) {
                return;
            }
            if ((key & KEY_PRESSED_flag) == 0 || getKeyListIndex(key) < 0) {
                keyList[keyListIndex] = key;
                keyListIndex++;
            }
        }
    }

	/**
	 * Removes the first entry with the same code and closes the gap, so later keys keep their
	 * order. It returns true even when the entry stays because of KEY_MOVED_flag.
	 */
	private static boolean removeKey(int key) {
		int idx;
		if ((idx = getKeyListIndex(key)) == -1) {
			return false;
		}
		// keys flagged as held stay in the list
		if ((keyList[idx] & KEY_MOVED_flag) == 0) {
			keyListIndex--;
			for (int i = idx; i < keyListIndex; i++) {
				keyList[i] = keyList[i + 1];
			}
		}
		return true;
	}

	/**
	 * Only the low 8 bits are compared, so 0x105 and 0x005 find the same entry.
	 */
	private static int getKeyListIndex(int key) { // gets key idx by keycode
		int keyCode = key & 0xff;
		for (int idx = 0; idx < keyListIndex; idx++) {
			if ((keyList[idx] & 0xff) == keyCode) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Keeps half a view on each side of the centre inside the world; with viewWidth 128 and
	 * worldWidth 128 both bounds are 64, so cameraX stays at 64.
	 */
	private static void centerView(int x, int y) {
        cameraX = clampValue(x, 0 + (viewWidth >> 1), worldWidth - (viewWidth >> 1));
        viewY = clampValue(y, viewHeight >> 1, worldHeight - (viewHeight >> 1));
        if (cameraX != i_viewPixelX >> 8) {
            i_viewPixelX = cameraX << 8;
        }
        if (viewY != i_viewPixelY >> 8) {
            i_viewPixelY = viewY << 8;
        }
	}

	private static void calcOffset() {
		cameraOffset = -mapHeight / layerOffsetX[currentLayer];
	}

    /**
     * Because unary minus binds before %, viewY 200, viewHeight 96 and backHeight 64 give (-152) %
     * 64 = -24, so the image starts 24 pixels above screenOffsetY. Anchor 20 is TOP | LEFT.
     */
    public static void drawBackground() {
        int y = -(viewY - (viewHeight >> 1)) % backHeight + screenOffsetY;
        graphics.drawImage(backImage, 0, y, 20);
    }

    /**
     * Empties every layer slot: counts and offsets go to zero, layer sprites are disposed and map
     * data is released.
     */
    private static void clearLayers() {
        for (int i = 0; i < mapData.length; i++) {
            layerColumns[i] = 0;
            layerRows[i] = 0;
            if (layerSprites[i] != null) {
                layerSprites[i].dispose();
                layerSprites[i] = null;
            }
            mapData[i] = null;
            layerOffsetX[i] = 0;
            layerOffsetY[i] = 0;
            currentLayer = 0;
        }
    }

    /**
     * objectStates stores 12 shorts per object; element 0 is the status, and the words from 2 and
     * from 7 hold the bit sets read by condition types 5 and 6.
     */
    private static int getObjectStatus(int index) {
        return objectStates[index * 12];
    }

    /**
     * The key's high bits pick the row and its low byte an even column, and only that short's low
     * byte is returned: key 0x0203 reads itemTable[2][6] & 0xff.
     */
    private static int getItemValue(int key) {
        int row = key >> 8;
        int column = (key & 0xff) << 1;
        return itemTable[row][column] & 0xff;
    }

    // packs a condition: type in the top 4 bits, expected value in the next 12, id in the low 16
    private static int packCondition(int type, int value, int id) {
        return type << 28 & 0xf0000000 | value << 16 & 0xfff0000 | id & 0xffff;
    }

    // each row holds packed conditions, then the trigger index, then the script to run
    private static void checkTriggers(int[][] conditions, int event, int context) {
        if (conditions == null) {
            return;
        }
        int count = conditions.length;
        boolean triggered = event == -1;
        int last = count - 1;
        for (int row = 0; row <= last; row++) {
            int triggerIndex;
            // The last two entries of a row are the trigger index and the script id, so a row of
            // length 5 has three conditions.
            int conditionCount = triggerIndex = conditions[row].length - 2;
            boolean allMatched = true;
            if (triggers[currentLayer][conditions[row][triggerIndex]].isActive()) {
                for (int index = 0; index < conditionCount; index++) {
                    int condition = conditions[row][index];
                    int type = (condition & 0xf0000000) >> 28;
                    int value = (condition & 0xfff0000) >> 16;
                    int id = condition & 0xffff;
                    int actual = -1;
                    boolean matched;
                    switch (type) {
                        case 1: {
                            // a status at or above the wanted level counts as that level
                            int status = getObjectStatus(id);
                            int level;
                            if (value == 32) {
                                if (status == 32) {
                                    level = 32;
                                } else {
                                    level = status;
                                }
                            } else if (value == 8) {
                                if (status >= 8) {
                                    level = 8;
                                } else {
                                    level = status;
                                }
                            } else if (value == 4 && status >= 4) {
                                level = 4;
                            } else {
                                level = status;
                            }
                            actual = level;
                            matched = actual == value;
                            break;
                        }
                        case 2:
                            actual = getItemValue(id);
                            matched = actual == value;
                            break;
                        case 3:
                            // Every bit of value must be set: value 0x6 needs bits 1 and 2 of
                            // storyFlags.
                            matched = (storyFlags & value) == value;
                            break;
                        case 4: {
                            Cell cell;
                            // A missing cell yields -1, which a 12-bit value can never equal, so
                            // the condition fails.
                            if ((cell = Cell.find(id)) != null) {
                                actual = cell.getProperty(6);
                            } else {
                                actual = -1;
                            }
                            matched = actual == value;
                            break;
                        }
                        case 5:
                        case 6: {
                            // The high byte picks the object and the low byte a bit number: id
                            // 0x0312 is bit 18, which is word 1, bit 2, so type 5 reads
                            // objectStates[3 * 12 + 2 + 1].
                            int objectIndex = id >> 8;
                            int bit = id & 0xff;
                            if (type == 5) {
                                actual = (objectStates[objectIndex * 12 + 2 + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
                            } else {
                                actual = (objectStates[objectIndex * 12 + 7 + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
                            }
                            matched = actual == value;
                            break;
                        }
                        case 7:
                            // A positive id also requires the current entry of scriptSteps to
                            // equal that id.
                            matched = id > 0 ? value == scriptState && id == scriptSteps[scriptStep] : value == scriptState;
                            break;
                        // Unknown types compare -1 with a non-negative value, so they always fail
                        // the row.
                        default:
                            matched = actual == value;
                            break;
                    }
                    // Checking stops at the first failed condition, and the conditions after it
                    // are not tested against the event.
                    if (!matched) {
                        allMatched = false;
                        break;
                    }
                    // The mask keeps type and id and drops the value, so an event matches a
                    // condition whatever value it expects.
                    if ((event & 0xf000ffff) == (conditions[row][index] & 0xf000ffff)) {
                        triggered = true;
                    }
                }
            } else {
                allMatched = false;
            }
            if (allMatched && triggered && !isScriptRunning()) {
                runScript(conditions[row][triggerIndex + 1]);
            }
        }
    }

    /**
     * 61440 is 0xf000, so the display flags survive and everything below them is replaced by flag.
     */
    private static void setStateFlag(int flag) { // sets state flags, keeping the display flags
        prevBitFlags = bitFlags;
        bitFlags = bitFlags & 61440 | flag;
    }

    /**
     * Bit 0x1000 makes updateCursor skip all sprite placement and only watch for the confirm keys.
     */
    private static void hideCursor() {
        for (int i = 0; i < buttonIds.length; i++) {
            setSpriteVisible(buttonIds[i], false);
        }
        bitFlags |= 0x1000;
    }

    /**
     * Only slots 0 and 1 are shown here; the frame corners are left for updateCursor to show when
     * a hotspot needs them.
     */
    private static void showCursor() {
        if (!cursorLocked) {
            for (int i = 0; i <= 1; i++) {
                updateCursorSprites();
                setSpriteVisible(buttonIds[i], true);
            }
            bitFlags &= ~0x1000;
        }
    }

    /**
     * The pixel position is rebuilt from the integer position, so any fraction left by gliding is
     * lost.
     */
    private static void moveCursorTo(int x, int y) {
        setCursorTarget(x, y);
        prevCursorX = cursorX;
        prevCursorY = cursorY;
        cursorX = targetX;
        cursorY = targetY;
        cursorPixelX = cursorX << 8;
        cursorPixelY = cursorY << 8;
    }

    /**
     * X keeps half the cursor inside the world; Y runs from 16 above screenOffsetY down to the
     * point where the cursor's height still fits in the view.
     */
    private static void setCursorTarget(int x, int y) {
        targetX = clampValue(x, 0 + (cursorWidth >> 1), worldWidth - (cursorWidth >> 1));
        targetY = clampValue(y, screenOffsetY - 16, screenOffsetY - 16 + viewHeight - cursorHeight);
    }

    /**
     * The clamp inside moveCursorTo uses the old cursor size, since the size is zeroed only after
     * the move.
     */
    private static void placeCursor(int x, int y) {
        moveCursorTo(x, y);
        centerView(cursorX, cursorY);
        cursorVelX = 0;
        cursorVelY = 0;
        cursorStepX = 0;
        cursorStepY = 0;
        cursorWidth = 0;
        cursorHeight = 0;
    }

    /**
     * The target is the hotspot's centre: position 40 and width 20 give targetX 50. A move starts
     * only in cursorMode 1, when x changes and selectedCell is 0 or less.
     */
    private static void selectHotspot(int index) {
        targetX = hotspots[currentLayer][index].getProperty(2) + (hotspots[currentLayer][index].getAttribute(3) >> 1);
        targetY = hotspots[currentLayer][index].getProperty(3) + (hotspots[currentLayer][index].getAttribute(4) >> 1);
        if (cursorMode == 1 && cursorX != targetX) {
            if (selectedCell <= 0) {
                startCursorMove();
            }
            onSelectionChanged();
        }
        setIndicator(9, 8, hotspots[currentLayer][index].getAttribute(9));
        setIndicatorState(9, 8, 0);
        if (lastHoverId != hotspots[currentLayer][index].getAttribute(9)) {
            lastHoverId = hotspots[currentLayer][index].getAttribute(9);
        }
    }

    private static boolean isCursorIdle() {
        if (cursorX == targetX && cursorY == targetY && cursorVelX == 0 && cursorVelY == 0) {
            return true;
        }
        return false;
    }

    private static void updateCursor() {
        switch (bitFlags & 0xf) {
            case 2:
                // free movement with acceleration
                if ((cursorVelX = accelerate(cursorVelX, 8776, 2194, 256, 3584)) < 0) {
                    targetX -= -cursorVelX >> 8;
                } else {
                    targetX += cursorVelX >> 8;
                }
                if ((cursorVelY = accelerate(cursorVelY, 4992, 1038, 256, 3584)) < 0) {
                    targetY -= -cursorVelY >> 8;
                    break;
                }
                targetY += cursorVelY >> 8;
                break;
            case 3: {
                // jumps between selectable hotspots
                int next = selectedCell;
                // Forward stepping takes nextHotspot; the key masks differ between cursorMode 1
                // and other modes.
                if (isKeyHeld(cursorMode == 1 ? 8256 : 9284)) {
                    next = nextHotspot(selectedCell);
                    onSelectionChanged();
                } else if (isKeyHeld(cursorMode == 1 ? 2064 : 6416)) {
                    int current = selectedCell;
                    int previous = -1;
                    int wrapped = -1;
                    int length;
                    // Scans downward for the nearest selectable hotspot below the current one,
                    // while remembering the highest selectable one for wrapping. With selectable
                    // 1, 4 and 7 and current 1, nothing lies below, so 7 is chosen. Selectable
                    // means attribute 5 is not 4, 6, 7 or 8 and bit 2 of property 6 is set.
                    for (int i = (length = hotspots[currentLayer].length) - 1; i >= 0; i--) {
                        if (hotspots[currentLayer][i].getAttribute(5) != 4 && hotspots[currentLayer][i].getAttribute(5) != 6
                                && hotspots[currentLayer][i].getAttribute(5) != 7 && hotspots[currentLayer][i].getAttribute(5) != 8
                                && (hotspots[currentLayer][i].getProperty(6) & 2) == 2) {
                            if (i < current) {
                                previous = i;
                                break;
                            }
                            if (wrapped == -1) {
                                wrapped = i;
                            }
                        }
                    }
                    next = previous != -1 ? previous : wrapped;
                    onSelectionChanged();
                }
                if (next != -1) {
                    selectHotspot(next);
                }
                break;
            }
            default:
                break;
        }
        switch (bitFlags & 0x300) {
            case 0:
                moveCursorTo(targetX, targetY);
                break;
            case 256:
                // glide towards the target at a fixed speed
                if (cursorX != targetX) {
                    // Speed is in pixels per second, scaled to 8.8 and to elapsed milliseconds:
                    // speed 120 and elapsed 50 give 1536, six pixels. The long cast keeps the
                    // product from overflowing, and the step is clamped to the remaining distance
                    // so the cursor never overshoots.
                    int step = (int) ((long) (cursorSpeedX << 8) * elapsed / 1000L);
                    int goal = targetX << 8;
                    int delta = cursorPixelX < goal ? step : -step;
                    int distance = Math.abs(goal - cursorPixelX);
                    int move = clampValue(delta, -distance, distance);
                    cursorX = (cursorPixelX += move) >> 8;
                }
                if (cursorY != targetY) {
                    int step = (int) ((long) (cursorSpeedY << 8) * elapsed / 1000L);
                    int goal = targetY << 8;
                    int delta = cursorPixelY < goal ? step : -step;
                    int distance = Math.abs(goal - cursorPixelY);
                    int move = clampValue(delta, -distance, distance);
                    cursorY = (cursorPixelY += move) >> 8;
                }
                break;
            case 768:
                // stay inside the visible part of the view
                moveCursorTo(targetX = clampValue(targetX, cameraX - (viewWidth >> 1) + (cursorWidth >> 1), cameraX + (viewWidth >> 1) - (cursorWidth >> 1)), targetY);
                break;
            default:
                break;
        }
        switch (bitFlags & 0xf0) {
            case 32:
                centerView(cursorX, cursorY);
                break;
            default:
                break;
        }
        if ((bitFlags & 0x1000) != 4096) {
            short hotspotFlags = -1;
            if (selectedCell != -1) {
                // The frame is drawn only for a selectable hotspot, and not while the last
                // button's event code is 13.
                if (((hotspotFlags = hotspots[currentLayer][selectedCell].getProperty(6)) & 2) == 2 && (eventCodes[lastButton] & 0x7fffffff) != 13) {
                    computeSelectionBounds(selectedCell);
                    int width = buttonBounds[2];
                    int height = buttonBounds[3];
                    int left = buttonBounds[0];
                    int top = buttonBounds[1];
                    // A hotspot at least as large as the view in both directions gets no frame.
                    if (width >= viewWidth && height >= viewHeight) {
                        setSpritesVisible(2, buttonIds.length, false);
                    } else {
                        if (!areSpritesVisible(2, buttonIds.length)) {
                            setSpritesVisible(2, buttonIds.length, true);
                        }
                        // frame corners around the selected hotspot
                        int frameTop = clampValue(top, screenOffsetY, screenOffsetY + viewHeight);
                        moveSprite(buttonIds[2], left, frameTop);
                        moveSprite(buttonIds[4], left + width - 4, frameTop);
                        if (frameTop == screenOffsetY) {
                            height -= screenOffsetY - buttonBounds[1];
                        }
                        int frameBottom = clampValue(frameTop + height - 4, screenOffsetY, screenOffsetY + viewHeight);
                        moveSprite(buttonIds[3], left, frameBottom);
                        moveSprite(buttonIds[5], left + width - 4, frameBottom);
                        // With 0x800 set, two arrows sit 7 pixels either side, centred on an
                        // 8-pixel height, and the method returns before the pointer is handled.
                        if ((bitFlags & 0x800) == 2048) {
                            int arrowTop = buttonBounds[1];
                            setButtonSprite(uiSprites[2], 0, 10, 2, 0);
                            setButtonSprite(uiSprites[2], 1, 11, 2, 0);
                            setSpritesVisible(0, 2, true);
                            moveSprite(buttonIds[0], left - 7, arrowTop + (height - 8 >> 1));
                            moveSprite(buttonIds[1], left + width + 7, arrowTop + (height - 8 >> 1));
                            return;
                        }
                    }
                }
            } else if (areSpritesVisible(2, buttonIds.length)) {
                setSpritesVisible(2, buttonIds.length, false);
            }
            // Without 0x400 the pointer is hidden and nothing more is placed.
            if ((bitFlags & 0x400) != 1024) {
                if (areSpritesVisible(0, 2)) {
                    setSpritesVisible(0, 2, false);
                }
                return;
            }
            if (!areSpritesVisible(0, 2)) {
                setSpritesVisible(0, 2, true);
            }
            // The pointer shows animation 2 over a selectable hotspot or while menuTarget is set,
            // and 0 otherwise. It is swapped only when the slot already holds uiSprites[2] with
            // the other animation.
            if (hotspotFlags != -1 && (hotspotFlags & 2) == 2 || menuTarget != -1) {
                if (spriteCache[buttonIds[0]] == uiSprites[2]) {
                    if (spriteCacheFlags[buttonIds[0]] == 0) {
                        setButtonSprite(uiSprites[2], 0, 2, 2, 0);
                    }
                }
            } else {
                if (spriteCache[buttonIds[0]] == uiSprites[2]) {
                    if (spriteCacheFlags[buttonIds[0]] == 2) {
                        setButtonSprite(uiSprites[2], 0, 0, 2, 0);
                    }
                }
            }
            // The size is zeroed before measuring so that stale values are not kept; measureFrame
            // leaves the pointer's size in buttonBounds, which later clamps use.
            cursorWidth = 0;
            cursorHeight = 0;
            Sprite pointer = spriteCache[buttonIds[0]];
            measureFrame(pointer, spriteCacheFlags[buttonIds[0]], 0);
            cursorWidth = buttonBounds[2];
            cursorHeight = buttonBounds[3];
            updateCursorSprites();
        } else if (isKeyHeld(393248)) {
            confirmSelection();
        }
    }

    /**
     * Because slot 0 is emptied first, setButtonSprite always builds a new pointer. Slot 1 becomes
     * a sprite with no image, and both start hidden.
     */
    private static void resetCursorSprites() {
        if (buttonIds[0] != -1) {
            markSpriteRemoved(buttonIds[0]);
            clearSpriteDirty(buttonIds[0]);
            buttonIds[0] = -1;
        }
        if (buttonIds[1] != -1) {
            markSpriteRemoved(buttonIds[1]);
            clearSpriteDirty(buttonIds[1]);
            buttonIds[1] = -1;
        }
        setButtonSprite(uiSprites[2], 0, 0, 2, 0);
        setSpriteVisible(buttonIds[0], false);
        buttonIds[1] = addSprite(null, 0, 0, 0, 0, 0, 0, true, false, -1, -1, 0, 0);
        setSpriteVisible(buttonIds[1], false);
        cursorWidth = 0;
        cursorHeight = 0;
    }

    /**
     * Corner slots get consecutive animations starting at 6, so slots 2, 3, 4 and 5 get 6, 7, 8
     * and 9.
     */
    private static void initFrameSprites() {
        int frame = 6;
        for (int i = 2; i < buttonIds.length; i++) {
            setButtonSprite(uiSprites[2], i, frame++, 2, 0);
            setSpriteVisible(buttonIds[i], false);
        }
    }

    /**
     * Checks slots from up to but not including to; an empty slot counts as hidden, and an empty
     * range returns true.
     */
    private static boolean areSpritesVisible(int from, int to) {
        for (int i = from; i < to; i++) {
            short id;
            if (!((id = buttonIds[i]) >= 0 && (spriteCacheFlags2[id] & 0x40) != 0)) {
                return false;
            }
        }
        return true;
    }

    private static void setSpritesVisible(int from, int to, boolean visible) {
        for (int i = from; i < to; i++) {
            setSpriteVisible(buttonIds[i], visible);
        }
    }

    /**
     * A new sprite is placed at the cursor's current screen position, worked out as in
     * updateCursorSprites.
     */
    private static void setButtonSprite(Sprite sprite, int index, int a, int b, int c) { // replaces a cursor sprite unless it already shows this animation
        if (buttonIds[index] != -1 && spriteCache[buttonIds[index]] == sprite && spriteCacheFlags[buttonIds[index]] == a) {
            return;
        }
        if (buttonIds[index] != -1) {
            markSpriteRemoved(buttonIds[index]);
            clearSpriteDirty(buttonIds[index]);
            buttonIds[index] = -1;
        }
        buttonIds[index] = addSprite(sprite, 0, cursorX - cameraX + (viewWidth >> 1) + screenOffsetX, cursorY - viewY + (viewHeight >> 1) + screenOffsetY, a, 0, 2, false, false, -1, -1, 0, 0);
    }

    /**
     * World to screen: cursorX 100, cameraX 64, viewWidth 128 and screenOffsetX 0 give x 100.
     */
    private static void updateCursorSprites() {
        int x = cursorX - cameraX + (viewWidth >> 1) + screenOffsetX;
        int y = cursorY - viewY + (viewHeight >> 1) + screenOffsetY;
        moveSprite(buttonIds[0], x, y);
        moveSprite(buttonIds[1], x, y);
    }

    // screen bounds of a hotspot, at least 10 pixels in each direction
    private static void computeSelectionBounds(int index) {
        int offset = hotspots[currentLayer][index].getAnchorOffset();
        buttonBounds[0] = hotspots[currentLayer][index].getProperty(2) - offset;
        buttonBounds[1] = hotspots[currentLayer][index].getProperty(3) - viewY + (viewHeight >> 1) + screenOffsetY;
        buttonBounds[2] = hotspots[currentLayer][index].getAttribute(3);
        if (buttonBounds[2] < 10) {
            buttonBounds[0] -= 10 - buttonBounds[2] >> 1;
            buttonBounds[2] = 10;
        }
        buttonBounds[3] = hotspots[currentLayer][index].getAttribute(4);
        if (buttonBounds[3] < 10) {
            buttonBounds[1] -= 10 - buttonBounds[3] >> 1;
            buttonBounds[3] = 10;
        }
    }

	private static byte[] copyBytes(byte[] array) {
		for (int i4 = 0; i4 < array.length; i4++) {
			array[i4] = array[i4];
		}
		return array;
	}

	/**
	 * With hideFrames, frame -1 builds every frame and any other value builds just that one.
	 * Frame, module and animation data are then dropped, so only the built frames stay usable.
	 */
	private static Sprite createSprite(int imageId, int frameIndex, boolean hideFrames, boolean autoPlay) {
		Sprite sprite = new Sprite();
		sprite.load(readEntry(imageId), 0);
		if (hideFrames) {
			if (frameIndex == -1) {
				for (int i3 = 0; i3 < sprite.frameCount; i3++) {
					sprite.buildFrame(i3, 0, -1, -1);
				}
			} else {
				sprite.buildFrame(frameIndex, 0, -1, -1);
			}
			sprite.frameData = null;
			sprite.moduleData = null;
			sprite.animationData = null;
		}
		return sprite;
	}

	/**
	 * The frame index is held above two low bits: frame 13 caches frame 3. A null sprite or an
	 * index past frameCount does nothing.
	 */
	public static void setSpriteFrame(Sprite sprite, int frame) {
		if (sprite != null) {
			int frameIdx;
			if ((frameIdx = frame >> 2) < sprite.frameCount) {
				sprite.cacheFrame(frameIdx);
			}
		}
	}

    /**
     * Tiles are numbered from 1, so tile 0 only sets and clears dirtyMask. delayCounter is raised
     * while the event runs, and dirtyMask goes to 0 afterwards rather than back to its earlier
     * value.
     */
    private static void processTile(int tile, int flags) {
        dirtyMask |= flags;
        delayCounter++;
        int tileIdx;
        if ((tileIdx = tile - 1) >= 0) {
            if (delayTimers[tileIdx] != -1) {
                dirtyFlags[delayTimers[tileIdx]] |= 0x1;
            }
            // The top bit of the event code is masked off before the event runs.
            runEvent(eventCodes[tileIdx] & 0x7fffffff, tileIdx, 3);
        }
        delayCounter--;
        dirtyMask = 0;
    }

	/**
	 * drawFilter -1 draws every cell; any other value requires shared bits with property 4. With y
	 * at 0, cells of type 1 and 2 pass only when attribute 5 is 0 or 11, and type 3 only when
	 * attribute 4 is 0; all other types are painted.
	 */
	private static void drawLayer() {
        if (clipH > 0) {
            setClipRegion(graphics, 1);
            int curAnimFrame = drawFilter;
            int paintMode = 0;
            int y = 0;
            for (int i4 = 0; i4 < cells[currentLayer].length; i4++) {
                if (cells[currentLayer][i4] != null && (curAnimFrame == -1 || (cells[currentLayer][i4].getProperty(4) & curAnimFrame) != 0)) {
                    if (cells[currentLayer][i4].type == 1 || cells[currentLayer][i4].type == 2) {
                        if (y != 0) {
                            if (cells[currentLayer][i4].getAttribute(5) != y) {
                                continue;
                            }
                        } else if (cells[currentLayer][i4].getAttribute(5) != y && cells[currentLayer][i4].getAttribute(5) != 11) {
                            continue;
                        }
                    } else if (cells[currentLayer][i4].type == 3) {
                        if (cells[currentLayer][i4].getAttribute(4) != y) {
                            continue;
                        }
                    } else if (cells[currentLayer][i4].type == 4 && y != 0) {
                        continue;
                    }
                    cells[currentLayer][i4].paint(graphics, paintMode);
                }
            }
        }
    }
}
