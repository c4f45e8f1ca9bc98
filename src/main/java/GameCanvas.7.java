/*
 * Keeps all state for a MIDP canvas in static fields, most of them arrays with one slot per layer
 * that are indexed by currentLayer, so callers must set currentLayer before any of these methods.
 * Loading runs in order: loadEntities reads an entry's length-prefixed records, counts them by
 * type and fills cellGrid plus one typed array per kind through registerCell; buildGroupIndex then
 * turns each layer's sprite ids into compact indices; buildSpriteGroups creates the sprites for
 * every layer and rebases those indices into one shared array. Each frame, updateItemStates
 * attaches, moves or removes sprites for items in cellBackup. Drawing fills newly scrolled tile
 * columns into back buffers (drawTiles), then bars, blink overlays and multi-line text. A set of
 * helpers writes counts and visibility into numbered UI slots and handles the two soft keys.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static Graphics graphics;
	private static boolean running2 = false;
	private static int tickMs = 0;
	private static int tickCount = 0;
	private static int lastTick = 0;
	private static boolean active = true;
	static int currentLevel;
	private static int[] flags;
	private static int[] bufferOffsets;
	private static int scriptPos;
	private static byte[][][] chunkCache;
	private static byte[][][] animationData;
	private static byte[] entryTypes;
	public static Sprite[] fonts = new Sprite[1];
	private static int cursorY3;
	private static int flagR;
	private static int flagS;
	private static boolean dirty;
	private static int clipX2;
	private static int clipY2;
	private static int animTick;
	private static int clipHeight;
	private static int fadeTarget;
	private static int counter = 0;
	private static String[] debugLines = new String[16];
	private static boolean loaded = false;
	private static Image spriteSheet;
	private static Graphics backGraphics;
	private static int mapHeight;
	private static int sceneHeight;
	private static Graphics backGfx;
	private static int[] layerOffsetX;
	private static int[] healthTable;
	private static Sprite[] layerSprites;
	public static short[][][] mapData;
	private static int[] columnIndexes;
	private static int[] itemCounts;
	private static int[] layerCols;
	/**
	 * The first tile column that drawTiles saw on its previous call; comparing it with the new
	 * first column shows which way the view scrolled.
	 */
	private static int cameraOffset;
	private static Graphics graphics2;
	private static boolean debugMode;
	private static boolean inMenu;
	private static Sprite[] actors;
	private static byte cacheSlot;
	private static short[] digitFrames;
	public static int cameraX;
	private static int viewY;
	public static int offsetX;
	public static int offsetY;
	public static int viewWidth;
	private static int viewHeight;
	public static int blinkTimer;
	private static int blinkLimit;
	private static int blinkPeriod;
	private static boolean inFight;
	private static int[] barValues;
	private static int[] barStates;
	private static int currentGroup;
	public static Sprite[] cursorSprites;
	public static Sprite[] uiSprites;
	private static boolean leftActive;
	private static boolean rightActive;
	private static short leftSoftKeyCode;
	private static short rightSoftKeyCode;
	private static short leftSlot;
	private static short downKeyCode;
	private static short centerX;
	private static short centerY;
	private static short armorIndex;
	private static short cancelKeyCode;
	private static int[] delayTimers;
	private static int[] dirtyFlags;
	private static int lastButton;
	private static boolean autoFire;
	private static int animStep;
	public static boolean frozen;
	private static byte[] glyphIndex;
	private static byte[] glyphWidths;
	private static short[][] npcTable;
	private static short[][] itemLinks;
	private static short[][] groupIndices;
	public static Cell[][] cellGrid;
	private static Cell[][] cellCopy;
	/**
	 * Holds the type 1 and type 2 cells of each layer. Value 5 of each cell is -1 while it has no
	 * sprite, or a sprite handle plus one once updateItemStates has created one.
	 */
	public static Cell[][] cellBackup;
	private static Cell[][] actionTable;
	private static Cell[][] collisionTiles;
	private static Cell[][] triggers;
	private static Cell[][] chests;
	private static Cell[] activeCues;
	/**
	 * Index into every four-slot per-layer array, so it must stay within 0..3.
	 */
	public static byte currentLayer = 0;
	/**
	 * During loading this counts the cells that have a sprite, which gives buildGroupIndex the
	 * size of its buffer; after buildGroupIndex it holds the number of distinct sprite ids.
	 */
	private static int groupCount;
	/**
	 * Running write index into cellGrid[currentLayer]. It advances for every record, even
	 * unmatched ones, so a cell's grid index equals its record's position in the entry.
	 */
	private static int entityCount;
	private static int focusedItemId = -1;
	/**
	 * Line-break table for drawText: slot 0 holds -1, then one slot per break, then the text
	 * length. With 200 slots, a text can contain at most 198 CR or LF bytes.
	 */
	private static int[] lineOffsets = new int[200];


	/**
	 * For each cellBackup item of the current layer that has bit 2 set in value 6 and whose param
	 * 5 matches animStep (when animStep is 0, a param 5 of 11 also matches): with autoFire on, it
	 * creates a sprite the first time and moves it on later calls; with autoFire off, it removes
	 * any sprite. The handle is stored plus one, so subtracting one recovers it.
	 */
	private static void updateItemStates() {
		int cells = cellBackup[currentLayer].length;
		int nextAngle = 0;
		// The generator is created only when the first new sprite is needed in this call, and it
		// is seeded from the clock.
		Random random = null;

		int cellIndex;
        for(cellIndex = 0; cellIndex < cells; cellIndex++ ) {
            if ( ( cellBackup[currentLayer][cellIndex].getValue(6) & 2) != 0 
            		&& (animStep != 0 
            				? cellBackup[currentLayer][cellIndex].getParam(5) == animStep
            				: cellBackup[currentLayer][cellIndex].getParam(5) == animStep || cellBackup[currentLayer][cellIndex].getParam(5) == 11) ) {  // flag 0x02 set and matching animation step
                if (autoFire) {
                    if (cellBackup[currentLayer][cellIndex].getValue(5) == -1) {         // no sprite assigned yet
                        if (random == null) {
                        	random = new Random(System.currentTimeMillis());
                        }
                        // create a new sprite (frame 2) at this item's position
                        Sprite bullet = uiSprites[6];
                        // The sprite is centred on the item: x is value 2 plus half of param 3,
                        // minus the cell's x offset; y is value 3 plus half of param 4, shifted by
                        // -viewY + viewHeight/2 + offsetY. For example, value 3 = 100, param 4 =
                        // 20, viewY = 150, viewHeight = 160 and offsetY = 0 give y = 100 + 10 -
                        // 150 + 80 = 40.
                        cellBackup[currentLayer][cellIndex].setValue(5,
                        		(addSprite(bullet, 0,
                        				cellBackup[currentLayer][cellIndex].getValue(2) + cellBackup[currentLayer][cellIndex].getParam(3) / 2 - cellBackup[currentLayer][cellIndex].getOffsetX(),
                        				cellBackup[currentLayer][cellIndex].getValue(3) + cellBackup[currentLayer][cellIndex].getParam(4) / 2 - viewY + (viewHeight >> 1) + offsetY,
                        				2,
                        				0, 2, false, false, -1, -1, 0, 0) + 1));
                        // The first sprite created in a call gets nextAngle 0, and each later one
                        // gets the angle advanced below.
                        setSpriteFrame((short) (cellBackup[currentLayer][cellIndex].getValue(5) - 1), 2, nextAngle);
                        // advance the angle by a pseudo-random amount
                        int rand = random.nextInt();
                        if (rand < 0) {rand = -rand;}
                        // Because rand was made non-negative, divisor is 1, 2 or 3.
                        int divisor = rand % 3 + 1;
                        int steps = bullet.getProperty(2);
                        // Adding steps and then taking the remainder modulo steps advances the
                        // angle by steps / divisor. With steps = 8, a divisor of 1 leaves the
                        // angle unchanged, 2 adds 4 and 3 adds 2. steps must be non-zero, or the
                        // division fails.
                        nextAngle = (nextAngle + (steps / divisor + steps)) % steps;
                    } else if (cellBackup[currentLayer][cellIndex].getValue(5) > 0) {        // sprite already exists -> move it
                        // Uses the same centre formula as at creation, so the sprite follows the
                        // item as it or the view moves.
                        setSpritePosition((short) (cellBackup[currentLayer][cellIndex].getValue(5) - 1),
                        		cellBackup[currentLayer][cellIndex].getValue(2) + cellBackup[currentLayer][cellIndex].getParam(3) / 2 - cellBackup[currentLayer][cellIndex].getOffsetX(),
                        				cellBackup[currentLayer][cellIndex].getValue(3) + cellBackup[currentLayer][cellIndex].getParam(4) / 2 - viewY + (viewHeight >> 1) + offsetY);
                    }
                } else if (cellBackup[currentLayer][cellIndex].getValue(5) > 0) {        // autoFire off -> remove sprite
                    markSpriteRemoved((short) (cellBackup[currentLayer][cellIndex].getValue(5) - 1));
                    clearSpriteDirty((short) (cellBackup[currentLayer][cellIndex].getValue(5) - 1));
                    // Resetting the value to -1 lets the sprite be created again once autoFire
                    // turns back on.
                    cellBackup[currentLayer][cellIndex].setValue(5, -1);
                }
            }
        }
	}

	// Redraws the tile columns that scrolled into view since the last call.
	public static void drawTiles(boolean redraw) {
        // firstTile is the map column at the left edge of the view, and visibleCols is how many
        // tile columns fit in the buffer width (mapHeight). For example, with 12-pixel tiles and
        // mapHeight 144, visibleCols is 12.
        int layer;
        int firstTile = layer = (cameraX - (viewWidth >> 1)) / layerOffsetX[currentLayer];
        int visibleCols = mapHeight / layerOffsetX[currentLayer];
        int startCol = firstTile;
        int endCol = firstTile;
        // Scrolling right draws the columns entering on the right, from the old right edge to the
        // new one. With cameraOffset 5 and firstTile 7 that is columns 17 and 18. After a large
        // jump, for example to firstTile 30, startCol is raised to 30 so that at most visibleCols
        // columns are drawn, and endCol is clamped to the layer's column count.
        if (cameraOffset < firstTile) {
            startCol = cameraOffset + visibleCols;
            endCol = firstTile + visibleCols;
            if (startCol < endCol - visibleCols) {
                startCol = endCol - visibleCols;
            }

            if (endCol > layerCols[currentLayer]) {
                endCol = layerCols[currentLayer];
            }
        } else if (firstTile < cameraOffset) {
        	endCol = cameraOffset;
            startCol = firstTile;
            if (endCol > startCol + visibleCols) {
                endCol = startCol + visibleCols;
            }

            if (startCol < 0) {
                startCol = 0;
            }
        }

        // The new position is recorded before drawing, so the next call measures scrolling from
        // here.
        cameraOffset = firstTile;
        if (startCol < endCol) {
            int rows = itemCounts[currentLayer];
            for(int row = 0; row < rows; ++row) {
                for(int col = startCol; col < endCol; ++col) {
                    short tile = GameCanvas.mapData[GameCanvas.currentLayer][row][col];
                    // Taking x and y modulo the buffer size makes the back buffer wrap around, so
                    // each column is drawn once and reused as the view keeps scrolling.
                    int x = col * layerOffsetX[currentLayer] % mapHeight;
                    int y = row * healthTable[currentLayer] % sceneHeight;
                    Graphics target = GameCanvas.backGraphics;
                    // Columns whose wrapped x is past 128 go to backGfx at x 0 instead of
                    // backGraphics.
                    if (x > 128) {
                        target = GameCanvas.backGfx;
                        x = 0;
                    }

                    // The fixed 12 by 12 clip keeps each frame inside its own cell. A cell whose
                    // tile is -1 draws nothing, so the buffer keeps whatever was drawn there
                    // before.
                    target.setClip(x, y, 12, 12);
                    if (tile != -1) {
                        // low 14 bits: frame, top 2 bits: transform
                        GameCanvas.layerSprites[GameCanvas.currentLayer].drawFrame(
                                target, tile & 0x3fff, x, y, (tile & 0xc000) >> 14);
                    }
                }
            }
        }

        // The current layer's sprite reference is cleared after every call, so it has to be
        // assigned again before the next call draws any tiles.
        GameCanvas.layerSprites[GameCanvas.currentLayer] = null;
	}

	/**
	 * Draws up to two bars while inFight. Each bar is stored in barValues as color, x, y, width
	 * and height, at offsets 0 and 6. A bar is skipped when its width or height is zero, and the
	 * second bar is also skipped while delayTimers[currentLevel] is 24.
	 */
	private static void drawBars() {
        if (inFight) {
            for(int i = 0; i < 12; i += 6) {
                if (barValues[3 + i] != 0 && barValues[4 + i] != 0 && (i != 6 || delayTimers[currentLevel] != 24)) {
                    graphics.setColor(barValues[i]);
                    int x = barValues[1 + i];
                    int y = barValues[2 + i];
                    int w = barValues[i + 3];
                    int h = barValues[4 + i];
                    // A negative size extends the bar left or up from its anchor: x = 50 with w =
                    // -20 becomes x = 30, w = 20.
                    if (w < 0) {
                        w = -w;
                        x -= w;
                    }

                    if (h < 0) {
                        h = -h;
                        y -= h;
                    }

                    graphics.setClip(x, y, w, h);
                    graphics.fillRect(x, y, w, h);
                    if (barStates[3 + i] == 666) {
                        // Draws a digit frame inside the bar, inset 5 pixels from the left and 4
                        // from the right, using that bar's entry in digitFrames.
                        drawFrameById(digitFrames[i / 6], x + 5, y, w - 4 - 5, h, 2112);
                    }

                    dirty = true;
                }
            }
        }
	}

	/**
	 * A blinkTimer of -1 means no blink. Once the timer passes blinkLimit, it stops and key code
	 * 269 is queued through addKey. While it runs, the view is filled during the first half of
	 * each cycle of 2 * blinkPeriod ticks; with blinkPeriod 3, ticks 0 to 2 are filled and ticks 3
	 * to 5 are not.
	 */
	public static void updateBlink() {
        // The limit is checked before drawing, so the tick that ends the blink draws nothing.
        if (blinkTimer > blinkLimit) {
            blinkTimer = -1;
            addKey(269);
        }
        if (blinkTimer >= 0) {
            if (blinkTimer % (blinkPeriod << 1) < blinkPeriod) {
                setClipRegion(graphics2, 1);
                graphics.setColor(-2);
                graphics.fillRect(offsetX, offsetY, viewWidth, viewHeight);
            }

            if (!GameCanvas.frozen) {
               	blinkTimer += 1;                				// the timer only advances while not frozen
            }
        }
	}

	// Draws horizontal lines every 'step' pixels over the given area.
	private static void fillPattern(int color, int x, int y, int width, int height, int step, Graphics g) {
        // Lines start at y and repeat every step pixels until they reach y + height; with y 10,
        // height 7 and step 3, they fall at 10, 13 and 16. step must be positive or the loop never
        // ends. The clip keeps each line within the rectangle.
        int x2 = x + width;
        int y2 = y + height;
        g.setColor(color);
        g.setClip(x, y, width, height);
        while(y < y2) {
            g.drawLine(x, y, x2, y);
            y += step;
        }

    }

	/**
	 * Draws lines start to start + count - 1 of a text split at CR and LF bytes, and returns the
	 * total number of lines in the text even when fewer are drawn. A count of -1 means all lines;
	 * any other count below 1 draws nothing and returns 0. A lines value of -1 uses the real line
	 * count for vertical anchoring. Each line is passed to Sprite.drawString through the static
	 * Sprite.lineStart and Sprite.lineEnd.
	 */
	public static final int drawText(Sprite sprite, Graphics g, byte[] text, int x, int y, int anchor, int start, int count, int lines) {
		if (count < 1 && count != -1) {
			return 0;
		}
        int pos = 0;
        int length = text.length;
        int[] starts = lineOffsets;

        int lineCount;
        lineCount = pos + 1;
        starts[0] = -1;
        // Find the positions of the line breaks.
        for(int position = 0; position < length; ++position)
        {
        	byte c = text[position];
        	if (c == 10 || c == 13) {
                // CR and LF each count as a break, so a CR LF pair produces an empty line between
                // its two bytes.
                starts[lineCount] = position;
                lineCount++;
            }
        }
        // Add ending position
        starts[lineCount] = length;

        if (count == -1) {
            count = lineCount;
        }
        if (lines == -1) {
            lines = lineCount;
        }

        int linesToDraw;
        linesToDraw =  (lineCount - start < count ? lineCount - start : count);   // the number of lines to draw
        // Line height is the glyph height plus metrics[0], read as an unsigned byte, as extra
        // spacing.
        int lineHeight = sprite.getHeight() + (sprite.metrics[0] & 0xff);
        if ((anchor & 32) != 0) {                  // bottom
            // Moves the first line up so the last line sits on y. With 3 lines of height 10, y
            // moves up by 20.
            y -= lineHeight * (lines - 1);
        } else if ((anchor & 2) != 0) {          // vcenter
            // The shift applies to the whole product, so 3 lines of height 10 move y up by 10,
            // which centres the block.
            y -= lineHeight * (lines - 1) >> 1;
        }
        for(int l = start; l < start + linesToDraw; l++) {
            Sprite.lineStart = starts[l] + 1;
            Sprite.lineEnd = starts[l + 1];
            int f = 0;
            int end = Sprite.lineStart;
            byte[] bytes = text;
            Sprite s = sprite;
            if (end > bytes.length) {
                end = bytes.length;
            }
            // apply the '^' control codes that precede this line
            for (int k = f; k < end; k++) {
                int ch = bytes[k] & 255;
                if (ch == 94) {
                    k++;
                    s.applyControl((byte) bytes[k]);
                }
            }
            // The whole text array is passed; only the range set in Sprite.lineStart and
            // Sprite.lineEnd is meant for this line.
            sprite.drawString(g, text, x, y, anchor);
            y += lineHeight;
        }
        Sprite.lineStart = -1;                        // clears the line range
        Sprite.lineEnd = -1;
        return lineCount;                          // returns the number of lines in the text
	}

	/**
	 * Builds the shared glyph tables and the font sprite only on the first call. glyphIndex maps
	 * each byte to a glyph: control bytes 0 to 31 map to glyph 0 and every other byte to its value
	 * minus 32, so 'A' (65) becomes 33. glyphWidths is a fixed byte table shared with all sprites
	 * through Sprite.glyphWidths. Every call, including repeated ones, resets font sprite 0 and
	 * sets its style to 3.
	 */
	private static void loadFont() {
        int i;
        if (glyphIndex == null) {
            glyphIndex = new byte[256];
            for ( i = 0; i < 32; i++) {                   // index 0..31 = 0
            	glyphIndex[i] = 0;
            }
            for ( i = 32; i < 256; i++) {                 // index 32..255 = i-32
            	glyphIndex[i] = (byte) (i - 32);
            }
        }
        if (glyphWidths == null) {
            glyphWidths = new byte[256];
            for ( i = 0; i < 256; i++ ) {
                glyphWidths[i] = 0;
            }
            for ( i = 144; i <= 175; i++) {               // indices 207..238 = 92..123
            	glyphWidths[i - -63] = (byte) (i - 52);
            }
            glyphWidths[0]  = -107;
            glyphWidths[8]  = -109;
            glyphWidths[9]  = -111;
            glyphWidths[25] = -112;
            glyphWidths[30] = -108;
            glyphWidths[24] = -64;
            glyphWidths[25] = -63;
            glyphWidths[26] = -62;
            glyphWidths[27] = -61;
            glyphWidths[28] = -60;
            glyphWidths[31] = -57;
            glyphWidths[32] = -56;
            glyphWidths[33] = -55;
            glyphWidths[34] = -54;
            glyphWidths[35] = -53;
            glyphWidths[36] = -52;
            glyphWidths[37] = -51;
            glyphWidths[38] = -50;
            glyphWidths[39] = -49;
            glyphWidths[41] = -47;
            glyphWidths[42] = -46;
            glyphWidths[43] = -45;
            glyphWidths[44] = -44;
            glyphWidths[45] = -43;
            glyphWidths[46] = -42;
            glyphWidths[49] = -39;
            glyphWidths[50] = -38;
            glyphWidths[51] = -37;
            glyphWidths[52] = -36;
            glyphWidths[53] = -35;
            glyphWidths[117] = 124;
            glyphWidths[119] = 125;
            glyphWidths[137] = 126;
            glyphWidths[143] = -123;
            glyphWidths[161] = -120;
            glyphWidths[162] = 127;
            glyphWidths[164] = -128;
            glyphWidths[187] = -126;
            glyphWidths[218] = -125;
            glyphWidths[220] = -124;
            glyphWidths[191] = -121;
            glyphWidths[192] = 91;
        }
        if (fonts[0] == null) {
            // The font sprite is created from id 40 and gets this class's glyph index.
            fonts[0] = GameCanvas.createSprite(40, -1, true, false);
            fonts[0].glyphIndex = glyphIndex;
            Sprite.glyphWidths = glyphWidths;
        }
        resetSprite(fonts[0], 0);
        fonts[0].setStyle(3);
	}

	/**
	 * Counts the entries of npcTable[group] whose tile flags have bit 0 clear, and writes that
	 * count to slot 11/5 and the entry count to 11/7. Slot 11/4 is set to 11 only when at least
	 * one entry counts. Slots 4 to 7 of group 11 get setSlotVisible only when currentGroup is 3 or
	 * 4, and clearSlotVisible otherwise. For example, flags 1, 0, 3, 2 give a count of 2 out of 4.
	 */
	private static void writeTileInfo(int group) {
        int count = 0;
        int length = npcTable[group].length;

        for(int index = 0; index < length; ++index) {
            if ((0xff & getTileFlags(npcTable[group][index]) & 1) != 1) {
                ++count;
            }
        }

        setSlotValue(11, 5, count);
        setSlotValue(11, 7, length);
        if (count > 0) {
            setSlotValue(11, 4, 11);
        }

        if (currentGroup != 3 && currentGroup != 4) {
            for(int slot = 4; slot <= 7; ++slot) {
                clearSlotVisible(11, slot);
            }
        }
        else {
            for(int slot = 4; slot <= 7; ++slot) {
                setSlotVisible(11, slot);
            }
        }

	}

	/**
	 * Scans bits 10 down to 6 of flag set 0 and, for the highest bit that is set, returns that bit
	 * minus 7: bit 10 gives 3, bit 7 gives 0 and bit 6 gives -1. With no bit set it also returns
	 * 0.
	 */
	private static int findMaxLevel() {
        for(int level = 10; level > 5; --level) {
            if (isFlagSet(0, level)) {
                level -= 6;
                return level - 1;
            }
        }

        return 0;
	}

	private static void writeTileFlags() {
        // Adding one and clamping gives a table row from 0 to 3: bit 6 gives 0, no bit or bit 7
        // gives 1, and bit 10 gives 3 after clamping.
        int level = findMaxLevel() + 1;
        if (level > 3) {
            level = 3;
        }

        int secondCount = 0;
        int firstCount = 0;
        int length = itemLinks[level].length;

        // Counts the linked tiles whose index is 1 and those whose index is 2; any other index is
        // ignored.
        for(int index = 0; index < length; ++index) {
            if (getTileIndex(itemLinks[level][index]) == 1) {
                ++firstCount;
            } else if (getTileIndex(itemLinks[level][index]) == 2) {
                ++secondCount;
            }
        }

        // Slot 11/9 gets the index-2 count and slot 11/11 gets both counts added; slot 11/8 is set
        // to 15 only when there is at least one index-2 tile.
        setSlotValue(11, 9, secondCount);
        setSlotValue(11, 11, firstCount + secondCount);
        if (secondCount > 0) {
            setSlotValue(11, 8, 15);
        }

        // Unlike writeTileInfo, these slots always get clearSlotVisible, whatever currentGroup is.
        for(int slot = 8; slot <= 11; ++slot) {
            clearSlotVisible(11, slot);
        }

	}

	/**
	 * Undoes the leftState == 1 branch of setSoftKeyStates by calling setSlotVisible on the slots
	 * that branch passed to clearSlotVisible and hiding the key sprite. Setting leftActive to
	 * false makes handleSoftKeys ignore key mask 32768.
	 */
	private static void clearLeftKey() {
        setSlotVisible(9, 5);
        setSlotVisible(9, 4);
        leftActive = false;
        setSpriteVisible(GameCanvas.leftSoftKeyCode, false);
	}

	/**
	 * The mirror of clearLeftKey for slots 2 and 3 of group 9; with rightActive false, key mask
	 * 16384 is ignored.
	 */
	private static void clearRightKey() {
        setSlotVisible(9, 2);
        setSlotVisible(9, 3);
        rightActive = false;
        setSpriteVisible(GameCanvas.rightSoftKeyCode, false);
	}

	/**
	 * Adds a hidden sprite from uiSprites[5] at 0,0 showing the given frame, and returns its
	 * handle. setKeyCodes and setSoftKeyStates later position and show it.
	 */
	private static short makeKeyCode(int frame) {
        short code = GameCanvas.addSprite(GameCanvas.uiSprites[5], 0, 0, 0, frame, 0, 2, false, false, -1, -1, 0, 0);
        setSpriteVisible(code, false);
        return code;
	}

	/**
	 * Places and shows one pair of prepared sprites: mode 0 uses armorIndex and cancelKeyCode,
	 * mode 1 uses leftSlot and downKeyCode, each moved 2 pixels right; mode 2 uses centerX and
	 * centerY, moved 3 pixels right. Any other mode changes nothing.
	 */
	private static void setKeyCodes(int x1, int y1, int x2, int y2, int mode) {
        if (mode == 0) {
            setSpritePosition(GameCanvas.armorIndex, x1 + 2, y1);
            setSpritePosition(GameCanvas.cancelKeyCode, x2 + 2, y2);
            setSpriteVisible(GameCanvas.armorIndex, true);
            setSpriteVisible(GameCanvas.cancelKeyCode, true);
        } else if (mode == 1) {
            setSpritePosition(GameCanvas.leftSlot, x1 + 2, y1);
            setSpritePosition(GameCanvas.downKeyCode, x2 + 2, y2);
            setSpriteVisible(GameCanvas.leftSlot, true);
            setSpriteVisible(GameCanvas.downKeyCode, true);
        } else if (mode == 2) {
            setSpritePosition(GameCanvas.centerX, x1 + 3, y1);
            setSpritePosition(GameCanvas.centerY, x2 + 3, y2);
            setSpriteVisible(GameCanvas.centerX, true);
            setSpriteVisible(GameCanvas.centerY, true);
        }

	}

	/**
	 * Stores the menu index in slot 9/6, then gives slot 9/7 flags 0 and 60.
	 */
	private static void writeMenuIndex(int menuIndex) {
		setSlotValue(9, 6, menuIndex);
        if (menuIndex != 7 && menuIndex != 6) {
            setSlotFlags(9, 7, 0, 60);
        } else {
            setSlotFlags(9, 7, 0, 60);
        }

	}

	/**
	 * Applies the same currentGroup 3-or-4 rule as writeTileInfo, but only to slots 6 and 7 of
	 * group 11.
	 */
	private static void writeSelectionFlags() {
        if (currentGroup != 3 && currentGroup != 4) {
            clearSlotVisible(11, 6);
            clearSlotVisible(11, 7);
        } else {
            setSlotVisible(11, 6);
            setSlotVisible(11, 7);
        }

	}

	/**
	 * Writes 4 to slot 11/3, the item id to slot 9/8 and status 0 to slot 9/8, and remembers the
	 * item as focused. It then sets bit 0 of dirtyFlags[11] to mark group 11.
	 */
	private static void selectItem(int itemId, int mode) {
		setSlotValue(11, 3, 4);
        setSlotValue(9, 8, itemId);
        setStatusValue(9, 8, 0);
        if (focusedItemId != itemId) {
            focusedItemId = itemId;
        }

        dirtyFlags[11] |= 1;
	}

	/**
	 * Calls writeMenuIndex(5) first, then stores menuValue in slot 9/7. A menuValue of -1 uses
	 * setSlotVisible on slots 6 and 7 of group 9; any other value uses clearSlotVisible. For each
	 * soft key, a state of 1 activates it and shows its sprite, and any other value goes through
	 * clearLeftKey or clearRightKey.
	 */
	private static void setSoftKeyStates(int menuValue, int option, int leftState, int rightState) {
		writeMenuIndex(5);
		setSlotValue(9, 7, menuValue);
        if (menuValue != -1) {
        	clearSlotVisible(9, 6);
            clearSlotVisible(9, 7);
        } else {
            setSlotVisible(9, 6);
            setSlotVisible(9, 7);
        }

        if (leftState == 1) {
        	clearSlotVisible(9, 5);
        	clearSlotVisible(9, 4);
            leftActive = true;
            setSpriteVisible(GameCanvas.leftSoftKeyCode, true);
        } else {
            clearLeftKey();
        }

        if (rightState == 1) {
        	clearSlotVisible(9, 2);
        	clearSlotVisible(9, 3);
            rightActive = true;
            setSpriteVisible(GameCanvas.rightSoftKeyCode, true);
        } else {
            clearRightKey();
        }

	}

	/**
	 * Does anything only in debugMode. If both keys are pressed, the right key (mask 16384,
	 * command 22) wins over the left key (mask 32768, command 8), and a key counts only while it
	 * is active. lastButton is reset after each check, but not on the early return.
	 */
	private static void handleSoftKeys() {
        if (!GameCanvas.debugMode) {
            return;
        }

        if (rightActive && wasKeyPressed(16384)) {
            processCommand(22, 0);
        } else if (leftActive && wasKeyPressed(32768)) {
            processCommand(8, 0);
        }

        lastButton = -1;
	}

	/**
	 * Runs only while inMenu. The bars are drawn after slot 11 is painted.
	 */
	private static void updateTick() {
		if (inMenu) {
            paintSlot(11, 0, 0);
            drawBars();
        }
    }

	// Counts the records of an entry; each record starts with its length in 16-bit words.
	private static int countItems(int entryId) {
        // Each record is one length byte followed by that many 16-bit words, so pos skips 1 + 2 *
        // length bytes. For example, bytes 2, a, b, c, d, 1, e, f hold two records.
        byte[] data = readEntry(entryId);
		int count = 0;
        byte length;

        for (int pos = 0; pos < data.length; pos += length << 1) {
            length = data[pos++];
            ++count;
        }

        return count;
	}

	/**
	 * Reads an entry in two passes. The first pass looks up each record's type from the id stored
	 * after its length byte and counts records per type 0 to 8. The kind then picks which typed
	 * array to allocate: 24 for type 3 (type 4 goes to the shared cue), 25 for types 1 and 2
	 * together, 26 for type 6, 27 for type 7, 28 for type 5 and 29 for type 8. For example, types
	 * 1, 2, 3, 1 with kind 25 give a cellBackup of length 3. The second pass loads the matching
	 * cells.
	 */
	private static void loadEntities(int entryId, int kind) {
        byte[] data = readEntry(entryId);
        int[] counts = new int[9];

        byte length;
        for(int pos = 0; pos < data.length; pos += length << 1) {
            length = data[pos++];
            short id = (short) readUnsignedShort2(data, pos);
            ++counts[entityDefinitions[entityDefinitionOffsets[id] + 2]];
        }

        GameCanvas.entityCount = 0;

        for(int type = 0; type < 9; ++type) {
            GameCanvas.entityCount += counts[type];
        }

        // The four-slot per-layer tables are created only once and are shared by all later loads.
        if (cellGrid == null) {
            cellGrid = new Cell[4][];
            cellCopy = new Cell[4][];
            cellBackup = new Cell[4][];
            actionTable = new Cell[4][];
            collisionTiles = new Cell[4][];
            triggers = new Cell[4][];
            chests = new Cell[4][];
            groupIndices = new short[4][];
        }

        // The grid and groupCount are set up only on a layer's first load, so later kinds on the
        // same layer fill other slots of the same grid and add to the same sprite count.
        if (cellGrid[currentLayer] == null) {
            GameCanvas.groupCount = 0;
            cellGrid[currentLayer] = new Cell[GameCanvas.entityCount];
        }

        if (kind == 24) {
            cellCopy[currentLayer] = new Cell[counts[3]];
        }

        if (kind == 25) {
            cellBackup[currentLayer] = new Cell[counts[1] + counts[2]];
        }

        if (kind == 26) {
            actionTable[currentLayer] = new Cell[counts[6]];
        }

        if (kind == 27) {
            collisionTiles[currentLayer] = new Cell[counts[7]];
        }

        if (kind == 28) {
            triggers[currentLayer] = new Cell[counts[5]];
        }

        if (kind == 29) {
            chests[currentLayer] = new Cell[counts[8]];
        }

        // Restarting at 0 on every call, together with registerCell advancing for every record,
        // places each cell at its record's index in the grid.
        GameCanvas.entityCount = 0;

        for(int type = 0; type < 9; ++type) {
            counts[type] = 0;
        }

        byte recordLength;
        for(int pos = 0; pos < data.length; pos += (recordLength << 1) + 1) {
            recordLength = data[pos++];
            short id = (short) readUnsignedShort2(data, pos);
            int type = entityDefinitions[entityDefinitionOffsets[id] + 2];
            // Steps back to the length byte, so Cell.load receives the record's start. The loop
            // step of 2 * length + 1 then lands on the next length byte, just as in the first
            // pass.
            --pos;
            switch (kind) {
                case 24:
                    if (type == 4) {
                        // Type 4 records share one Cell per layer in activeCues, which is reused
                        // across loads and written into the grid at the record's index; activeCues
                        // must already hold an array.
                        if (activeCues[currentLayer] != null) {
                            cellGrid[currentLayer][GameCanvas.entityCount] = activeCues[currentLayer];
                        } else {
                            cellGrid[currentLayer][GameCanvas.entityCount] = new Cell();
                            activeCues[currentLayer] = cellGrid[currentLayer][GameCanvas.entityCount];
                        }

                        Cell cue = activeCues[currentLayer];
                        cue.load(data, pos);
                        GameCanvas.entityCount++;
                        if (cue.hasSprite()) {
                            GameCanvas.groupCount++;
                        }
                        break;
                    }

                    registerCell(pos, cellCopy[currentLayer], 3, type, counts, data);
                    break;
                case 25:
                    if (registerCell(pos, cellBackup[currentLayer], 1, type, counts, data)) {
                        // On success the new cell is at entityCount - 1; alternate marks the cells
                        // that came from type 2 records.
                        cellGrid[currentLayer][GameCanvas.entityCount - 1].alternate = type == 2;
                    }
                    break;
                case 26:
                    registerCell(pos, actionTable[currentLayer], 6, type, counts, data);
                    break;
                case 27:
                    registerCell(pos, collisionTiles[currentLayer], 7, type, counts, data);
                    break;
                case 28:
                    registerCell(pos, triggers[currentLayer], 5, type, counts, data);
                    break;
                case 29:
                    registerCell(pos, chests[currentLayer], 8, type, counts, data);
                    break;
                default:
                    break;
            }
        }
	}

	// Stores a new cell when the type matches (type 2 is also accepted for type 1).
	private static boolean registerCell(int offset, Cell[] target, int expectedType, int type, int[] counts, byte[] data) {
		if (expectedType != type) {
			if (expectedType == 1 && type == 2) {
				cellGrid[currentLayer][entityCount] = new Cell();
				target[counts[expectedType]] = cellGrid[currentLayer][entityCount];
		        Cell cell = target[counts[expectedType]];
		        cell.load(data, offset);
		        ++counts[expectedType];
		        ++entityCount;
		        if (cell.hasSprite()) {
		        	++GameCanvas.groupCount;
		        }
		        return true;
			} else {
		        GameCanvas.entityCount++;
		        return false;
			}
        } else {
        	cellGrid[currentLayer][entityCount] = new Cell();
	        target[counts[expectedType]] = cellGrid[currentLayer][entityCount];
	        Cell cell = target[counts[expectedType]];
	        cell.load(data, offset);
	        ++counts[expectedType];
	        entityCount++;
	        if (cell.hasSprite()) {
	        	++groupCount;
	        }
	        return true;
        }
	}

	// Replaces each cell's sprite id by an index into the distinct ids of the layer.
	private static void buildGroupIndex() {
        // The loading count is an upper bound on the distinct ids, because every cell with a
        // sprite was counted.
        short[] ids = new short[GameCanvas.groupCount];
        GameCanvas.groupCount = 0;

        for(int index = 0; index < cellGrid[currentLayer].length; ++index) {
            if (cellGrid[currentLayer][index] != null) {
                Cell cell = cellGrid[currentLayer][index];
            	if (cell.hasSprite()) {
                    int found;
                    // A linear search through the ids collected so far. Sprite ids 40, 52, 40
                    // become indices 0, 1, 0, with groupCount 2.
                    for(found = 0; found < GameCanvas.groupCount && ids[found] != cell.spriteIndex; ++found) {
                        ;
                    }

                    if (found < GameCanvas.groupCount) {
                        cell.spriteIndex = (short)found;
                    } else {
                        ids[GameCanvas.groupCount] = cell.spriteIndex;
                        cell.spriteIndex = (short) GameCanvas.groupCount;
                        ++GameCanvas.groupCount;
                    }
                }
            }
        }

        // Keeps only the distinct ids, in the order they were first seen.
        GameCanvas.groupIndices[currentLayer] = new short[GameCanvas.groupCount];
        System.arraycopy(ids, 0, GameCanvas.groupIndices[currentLayer], 0, GameCanvas.groupCount);
	}

	/**
	 * Creates one sprite per distinct id across all four layers in a single cursorSprites array,
	 * layer after layer. When the running total including this layer reaches 3, the animation
	 * group of the first id's entry type is loaded beforehand. That group's animation data is
	 * dropped afterwards when the layer alone has 3 or more ids. With no ids at all, cursorSprites
	 * keeps its old value.
	 */
	private static void buildSpriteGroups() {
        int total = 0;

        for(int layer = 0; layer < 4; ++layer) {
            if (GameCanvas.groupIndices[layer] != null) {
                total += GameCanvas.groupIndices[layer].length;
            }
        }

        if (total >= 1) {
            GameCanvas.cursorSprites = new Sprite[total];
            int base = 0;

            for(int layer = 0; layer < 4; ++layer) {
                if (GameCanvas.groupIndices[layer] != null) {
                    int length = GameCanvas.groupIndices[layer].length;
                    if (length >= 1) {
                        short firstId = GameCanvas.groupIndices[layer][0];
                        byte entryType = GameCanvas.entryTypes[firstId];
                        if (base + length >= 3) {
                            loadGroup(entryType);
                        }

                        for(int index = 0; index < length; ++index) {
                            short spriteId = GameCanvas.groupIndices[layer][index];
                            GameCanvas.cursorSprites[index + base] = createSprite(spriteId, -1, true, false);
                            // Every sprite takes its variant from param 3 of the current layer's
                            // cue, whichever layer is being processed.
                            GameCanvas.cursorSprites[index + base].setVariant(GameCanvas.activeCues[GameCanvas.currentLayer].getParam(3));
                        }

                        if (length >= 3) {
                            GameCanvas.animationData[entryType] = null;
                        }

                        int cellCount = GameCanvas.cellCopy[layer].length;

                        // Shifts the layer's cell indices into the combined array: with 2 ids on
                        // layer 0 and 3 on layer 1, layer 1's indices 0 to 2 become 2 to 4.
                        // cellCopy[layer] must exist for every layer that has ids.
                        for(int index = 0; index < cellCount; ++index) {
                            Cell cell = GameCanvas.cellCopy[layer][index];
                            cell.spriteIndex += base;
                        }

                        base += length;
                        // Clearing the processed layer makes a later call skip it, so its indices
                        // are not shifted twice.
                        GameCanvas.groupIndices[layer] = null;
                    }
                }
            }
        }

	}

}
