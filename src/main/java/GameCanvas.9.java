/*
 * Paints a tile-based interface onto the off-screen Graphics held in graphics2. Each tile is an
 * eight-short record in a slot row, and drawTile switches on its type to text, list, shape, icon
 * and sprite painters. The per-layer bitmask clipFlags records which tiles still need drawing:
 * drawTile clears a tile's bit after painting it and sets it again for flashing or hidden tiles,
 * so those are repainted every pass. The list painters share per-list arrays indexed by activeList
 * (ids, values, kinds, cursor, scroll, currentFrame). currentFrame is written while a list is
 * drawn and read later by the scroll-indicator tiles, so a list tile must be painted before its
 * indicator tile. buttonBounds serves as a shared scratch rectangle between the painters and the
 * sprite helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state and helpers are static, so every instance and every call shares one set of tables, one
 * clip state on graphics2 and one scratch rectangle.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Layout of one tile record inside a slot row: eight shorts per tile.
    private static final int OFFS_TYPE = 0;

    private static final int OFFS_ARG = 1;

    private static final int OFFS_FLAGS = 2;

    private static final int OFFS_X = 3;

    private static final int OFFS_Y = 4;

    private static final int OFFS_W = 5;

    private static final int OFFS_H = 6;

    private static final int OFFS_TAIL = 7;

    /**
     * Cleared by drawTile through clearSlotFlag after a tile is painted. It has the same value as
     * LAYER_FRONT, so clearing it also clears that layer bit in the record.
     */
    private static final int SLOT_ANIM_BIT = 8192;

    /**
     * A tile with this bit gets its dirty bit cleared and is then skipped, so it takes part in
     * chaining but draws nothing itself.
     */
    private static final int LAYER_BACK = 4096;

    private static final int LAYER_FRONT = 8192;

    /**
     * Flashing tiles keep their dirty bit set after drawing, so they are repainted on every pass
     * and can blink with tickCount.
     */
    private static final int LAYER_FLASH = 16384;

    /**
     * Like LAYER_FLASH, this keeps the tile's dirty bit set after drawing. It also makes drawTile
     * use the exact tile rectangle as the clip instead of an enlarged one.
     */
    private static final int LAYER_HIDDEN = 32768;

    /**
     * Stride of partyTable, which setCursor indexes: entry n starts at n * 3.
     */
    private static final int INDICES_PER_ATOM = 3;

    public static final int COL_TAN = 1691;

    public static final int COL_ORANGE = 3276;

    public static final int COL_BLACK = 0;

    private static final int SHOP_MENU_SELECT = 616;

    private static final int SHOP_MENU_NORMAL = 2729;

    /**
     * Drives the blink phase through tickCount % 12; ticks 7 to 11 of each cycle count as the off
     * phase.
     */
    private static int tickCount = 0;
    private static boolean active = true;
    static int screenIndex;
    private static int[] screenFlags;
    private static int[] auxTable;
    public static Sprite[] fonts = new Sprite[1];
    private static int counter;
    private static boolean dirty;
    private static boolean[] flagTable = new boolean[16];
    private static Image bufferImage;
    private static int[] colorTable;
    /**
     * Every painter draws through this Graphics and changes its clip freely. Only drawSpriteData
     * saves the clip and restores it afterwards.
     */
    private static Graphics graphics2;
    /**
     * Shared scratch buffer that the numeric tile types fill through intToText before drawing it
     * as text.
     */
    private static byte[] textBuffer;
    private static int currentState;
    /**
     * Handle returned by addSprite. The value -1 means no effect sprite is attached, and only then
     * does a 0x1B tile add one.
     */
    private static short activeEffect = -1;
    private static int cursor;
    private static short currentItem;
    public static int currentValue;
    /**
     * Scratch rectangle {x, y, width, height}. The list painters write it before calling drawSlot.
     * After transformSprite the helpers read indices 2 and 3 from it as the sprite's extent.
     */
    public static int[] buttonBounds;
    private static short hpIndex;
    private static short mpIndex;
    private static short atkIndex;
    private static short bottomY;
    private static short confirmIcon;
    private static short armorId;
    /**
     * One row per layer. Tile n occupies eight shorts starting at n << 3, laid out as the OFFS_
     * constants describe.
     */
    private static short[][] slot;
    private static int[] delayTimers;
    /**
     * Offset added to every tile's stored position before drawing.
     */
    private static int paintX;
    private static int paintY;
    /**
     * One int per layer, with bit n meaning tile n of that layer still needs painting. The shift 1
     * << n uses only the low five bits of n, so tiles 0 to 31 get distinct bits.
     */
    private static int[] clipFlags;
    private static short[] partyTable;
    private static short[][] entryIds;
    private static short[][] entryValues;
    private static short[][] entryKinds;
    private static int[] entryCounts;
    private static int[] cursorPositions;
    private static int[] entryScroll;
    /**
     * Index of the last list entry that was drawn completely. The list painters leave it there,
     * and the 0x06 indicator compares it against entryCounts.
     */
    private static int[] currentFrame;
    private static byte activeList;
    /**
     * For 0x08 text tiles, prevSlot is the first line shown. lastSlot receives the number of lines
     * still below the visible part.
     */
    private static byte prevSlot;
    private static byte lastSlot;
    /**
     * Only its value divided by 10 is used, as the scroll position of marquee text.
     */
    private static int idleTimer;
    private static int cntX;
    private static int cntY;
    private static int filledCount;
    private static short flagBits;
    public static boolean blinkEnabled;
    private static short activeTooltip;
    private static boolean[] highlighted;

    /**
     * Draws one tile, and first any tile chained through its tail entry. For example, elementId 5
     * reads shorts 40 to 47 of the layer row.
     */
    private static void drawTile(int layerIndex, int elementId, boolean initialClip) {

        int index = elementId << 3;
        short type = slot[layerIndex][index + OFFS_TYPE];
        short arg = slot[layerIndex][index + OFFS_ARG];
        short x = slot[layerIndex][index + OFFS_X];
        short y = slot[layerIndex][index + OFFS_Y];
        short w = slot[layerIndex][index + OFFS_W];
        short h = slot[layerIndex][index + OFFS_H];
        short flags = slot[layerIndex][index + OFFS_FLAGS];
        short subId = slot[layerIndex][index + OFFS_TAIL];

        // The stored position is relative; paintX and paintY shift the whole layer.
        short vsx = (short) (x + paintX);
        short vsy = (short) (y + paintY);

        // For ordinary tiles inside a chain, the clip is the current clip intersected with the
        // tile grown by 2 px on each side. If that intersection is empty, the tile and its whole
        // chain are skipped. Front, flashing and hidden tiles, and the first tile of a chain, get
        // exactly their own rectangle as the clip.
        if (initialClip && (flags & LAYER_FRONT) != LAYER_FRONT && (flags & LAYER_FLASH) != LAYER_FLASH && (flags & LAYER_HIDDEN) != LAYER_HIDDEN) {
            int clipX = graphics2.getClipX();
            int clipY = graphics2.getClipY();
            int clipW = graphics2.getClipWidth();
            int clipH = graphics2.getClipHeight();
            int ox = clamp(vsx - 2, clipX, clipX + clipW);
            int oy = clamp(vsy - 2, clipY, clipY + clipH);
            int ow = clamp(vsx + w + 2, clipX, clipX + clipW) - ox;
            int oh = clamp(vsy + h + 2, clipY, clipY + clipH) - oy;
            if (ow <= 0 || oh <= 0) {
                return;
            }
            graphics2.setClip(ox, oy, ow, oh);
        } else {
            // No intersection with the previous clip here, so the tile may paint outside the area
            // earlier tiles were limited to.
            graphics2.setClip(vsx, vsy, w, h);
        }

        // tiles are chained: the tail entry is drawn first
        if (subId >= 0) {
            drawTile(layerIndex, subId, true);
        }

        boolean skip;
        // For example, tickCount 19 gives 19 % 12 = 7 > 6, so a flashing tile is skipped. On layer
        // 11, flashing is suppressed while blinkEnabled is set.
        if ((flags & LAYER_BACK) != 0) {
            clipFlags[layerIndex] &= ~(1 << elementId);
            skip = true;
        } else {
            // flashing tiles are hidden during half of the blink cycle
            skip = (flags & LAYER_FLASH) != 0 && (layerIndex != 11 || !blinkEnabled) && tickCount % 12 > 6;
        }
        if (skip) {
            return;
        }

        switch (type) {
            case 0x00: {
                drawFrameById(arg, vsx, vsy, w, h, flags);
                break;
            }
            case 0x02: {
                // The number arg is written into the shared textBuffer and then drawn like any
                // text chunk. Case 0x03 does the same with different intToText arguments.
                intToText(arg, textBuffer, 2, '\0');
                drawSpriteData(textBuffer, vsx, vsy, w, h, flags, 0);
                break;
            }
            case 0x03: {
                intToText(arg, textBuffer, 1, ',');
                drawSpriteData(textBuffer, vsx, vsy, w, h, flags, 0);
                break;
            }
            case 0x04: {
                drawRowList(vsx, vsy, w, h, flags);
                break;
            }
            case 0x05: {
                fillBorderedRect(vsx, vsy, w, h, 0, -2236963);
                break;
            }
            case 0x06: {
                // This relies on currentFrame from the list drawn earlier this pass. The up arrow
                // shows when the cursor is past entry 0, and the down arrow when entries remain
                // after the last fully drawn one.
                boolean scrollable = entryScroll[activeList] != 0 || currentFrame[activeList] + 1 != entryCounts[activeList];
                playEvent(vsx, vsy, h,
                        scrollable && cursorPositions[activeList] > 0,
                        scrollable && currentFrame[activeList] + 1 < entryCounts[activeList],
                        hpIndex, mpIndex);
                break;
            }
            case 0x07: {
                boolean next2 = true;
                boolean next3 = true;
                // The low 31 bits of the screen flag select the screen kind. On kind 4, a
                // one-entry list gets no arrows in either direction.
                if ((screenFlags[screenIndex] & 0x7fffffff) == 4) {
                    next3 = next2 = entryCounts[activeList] != 1;
                }
                // Each missing entry below the expected row count shortens the indicator by 14 px.
                // For example, state 3 with one entry draws at h - 28.
                if (currentState == 3) {
                    if (entryCounts[activeList] < 3) {
                        playEvent(vsx, vsy, h - (3 - entryCounts[activeList]) * 14, next2, next3, confirmIcon, armorId);
                        break;
                    }
                    playEvent(vsx, vsy, h, next2, next3, confirmIcon, armorId);
                    break;
                }
                if (entryCounts[activeList] < 4) {
                    playEvent(vsx, vsy, h - (4 - entryCounts[activeList]) * 14, next2, next3, confirmIcon, armorId);
                    break;
                }
                playEvent(vsx, vsy, h, next2, next3, confirmIcon, armorId);
                break;
            }
            case 0x08: {
                if (arg != -1) {
                    byte[] temp1 = getChunk(arg);
                    // The last 11 px of width are reserved for the scroll indicator. range is the
                    // number of lines the text needs at the remaining width.
                    byte range = (byte) fonts[flags & 3].measureWidth(temp1, w - 11);
                    byte shown = (byte) drawSpriteData(temp1, vsx, vsy + 6, w - 11, h, flags, prevSlot);
                    // For example, range 10 with 4 lines shown leaves lastSlot = 6. The indicator
                    // arrows follow from prevSlot and prevSlot + shown.
                    lastSlot = (byte) (range - shown);
                    playEvent(vsx + w - 11, vsy, h, prevSlot > 0, prevSlot + shown < range, atkIndex, bottomY);
                }
                break;
            }
            case 0x09: {
                drawShape(vsx, vsy, w, h, arg, flags);
                break;
            }
            case 0x0E: {
                Sprite basicFrameAnim = getSpriteFor(17, -1);
                int iconX = vsx;
                int step = w / 10;
                // Draws arg icons spaced w / 10 apart; the first filledCount use frame 0 and the
                // rest frame 1. For example, arg 5, filledCount 3 and w 100 give three frame-0
                // icons and two frame-1 icons at x offsets 0 to 40.
                for (int i = 0; i < arg; i++) {
                    basicFrameAnim.draw(graphics2, i < filledCount ? 0 : 1, iconX, vsy, 0, 0, 0);
                    iconX += step;
                }
                break;
            }
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19: {
                Sprite fn = getSpriteFor(type, -1);
                drawSpriteAligned(fn, arg, vsx, vsy, w, h, flags);
                break;
            }
            case 0x1B: {
                Sprite fn = getSpriteFor(type, arg);
                // The effect is added once and then kept through activeEffect. A negative cursor
                // selects frame 0.
                if (fn != null && activeEffect == -1) {
                    int frame = cursor <= -1 ? 0 : cursor;
                    transformSprite(fn, frame, 0);
                    // The effect is placed so that its bottom-right corner sits on the tile's
                    // origin, using the extent left in buttonBounds by transformSprite.
                    int effectX = vsx - buttonBounds[2];
                    int effectY = vsy - buttonBounds[3];
                    int effectW = buttonBounds[2];
                    int effectH = buttonBounds[3];
                    graphics2.setClip(effectX, effectY, effectW, effectH);
                    activeEffect = addSprite(fn, 0, effectX, effectY, frame, 0, 2, false, false, -1, -1, 0, 0);
                }
                break;
            }
            case 0x1C: {
                Sprite fn = getSpriteFor(type, flags);
                if (fn != null && activeTooltip == -1) {
                    transformSprite(fn, flags, 0);
                    graphics2.setClip(vsx, vsy, buttonBounds[2], buttonBounds[3]);
                    activeTooltip = addSprite(fn, 0, vsx, vsy, flags, 0, 2, false, false, -1, -1, 0, 0);
                }
                break;
            }
            case 0x1D: {
                short aniByCursor = flags;
                // Flag values 32 and 64 suppress this horizontal list entirely, just as they do in
                // drawRowList.
                if (entryCounts[activeList] > 0 && aniByCursor != 32 && aniByCursor != 64) {
                    int n = entryCounts[activeList];
                    // Slots overlap: each is 1.75 times the even share and the step between slots
                    // is two thirds of a slot. For example, w 120 and n 3 give slotSpace 40,
                    // slotWidth 70, the first slot at vsx + 50, and a step of (70 / 3) << 1 = 46.
                    int slotSpace = w / n;
                    int slotExt = slotSpace * 3 / 4;
                    int slotWidth = slotSpace + slotExt;
                    short rowY = vsy;
                    int slotX = vsx + w - slotWidth;
                    // With the cursor on entry 0, only entries 1 and 0 are laid out.
                    if (0 == cursorPositions[activeList]) {
                        n = 2;
                    }

                    // entries laid out from right to left until one no longer fits
                    for (int i = n - 1; i >= 0; i--) {
                        int slotHeight = h - (rowY - vsy);
                        short frameIndex = entryValues[activeList][i];
                        buttonBounds[0] = slotX;
                        buttonBounds[1] = rowY;
                        buttonBounds[2] = slotWidth;
                        buttonBounds[3] = slotHeight;
                        int tFlag = drawSlot(aniByCursor, buttonBounds, frameIndex, i);
                        // Text starts 1.5 slot heights in from the slot's left edge, leaving room
                        // for the slot graphic.
                        int textX = buttonBounds[0] + (buttonBounds[3] + (buttonBounds[3] >> 1));
                        int textW = buttonBounds[2] - (buttonBounds[3] + (buttonBounds[3] >> 1));
                        byte[] tChunk = getChunk(entryIds[activeList][i]);
                        int ret = drawSpriteData(tChunk, textX, rowY + 1, textW, slotHeight, tFlag, 0);
                        currentFrame[activeList] = i;
                        byte ret2 = (byte) fonts[tFlag & 3].measureWidth(tChunk, textW);
                        // Drawing stops at the first entry whose text was cut short: the drawn
                        // line count is 0 or differs from the count the text needs. currentFrame
                        // then points to the entry before it.
                        if (ret == 0 || ret2 != ret) {
                            currentFrame[activeList]--;
                            break;
                        }
                        // Entries run right to left; rowY never changes, so all slots share one
                        // row.
                        slotX -= slotWidth / 3 << 1;
                    }

                    short selY = vsy;
                    int selX = vsx + w - slotWidth;
                    // Walks the same x positions again but draws only the cursor entry, so the
                    // selected slot is painted over its overlapping neighbours.
                    for (int i = n - 1; i >= cursorPositions[activeList]; i--) {
                        if (i == cursorPositions[activeList]) {
                            int slotHeight = h - (selY - vsy);
                            short frameIdx = entryValues[activeList][i];
                            buttonBounds[0] = selX;
                            buttonBounds[1] = selY;
                            buttonBounds[2] = slotWidth;
                            buttonBounds[3] = slotHeight;
                            int slotFlag = drawSlot(aniByCursor, buttonBounds, frameIdx, i);
                            int frameX = buttonBounds[0] + (buttonBounds[3] + (buttonBounds[3] >> 1));
                            int frameTailW = buttonBounds[2] - (buttonBounds[3] + (buttonBounds[3] >> 1));
                            byte[] currChunk = getChunk(entryIds[activeList][i]);
                            int lineCount = drawSpriteData(currChunk, frameX, selY + 1, frameTailW, slotHeight, slotFlag, 0);
                            currentFrame[activeList] = i;
                            byte fitCount = (byte) fonts[slotFlag & 3].measureWidth(currChunk, frameTailW);
                            if (lineCount == 0 || fitCount != lineCount) {
                                currentFrame[activeList]--;
                                break;
                            }
                        }
                        selX -= slotWidth / 3 << 1;
                    }
                }
                break;
            }
            default:
                break;
        }
        // The tile is marked clean and its animation bit is cleared. Because the mask uses 1 <<
        // elementId, only this tile's bit in the layer changes.
        clipFlags[layerIndex] &= ~(1 << elementId);
        clearSlotFlag(layerIndex, elementId, SLOT_ANIM_BIT);

        // Flashing and hidden tiles are marked dirty again so that the next pass repaints them.
        if ((flags & LAYER_FLASH) == LAYER_FLASH || (flags & LAYER_HIDDEN) == LAYER_HIDDEN) {
            clipFlags[layerIndex] |= 1 << elementId;
        }
    }

    private static int drawFrameById(int index, int vsx, int vsy, int w, int h, int flags) {
        // A negative id means the tile has no text; 0 lines are reported.
        if (index < 0) {
            return 0;
        }
        return drawSpriteData(getChunk((short) index), vsx, vsy, w, h, flags, 0);
    }

    private static int drawSpriteData(byte[] chunk, int x, int y, int width, int height, int flags, int arg) {
        if (chunk == null) {
            return 0;
        }
        int clipX = graphics2.getClipX();
        int clipY = graphics2.getClipY();
        int clipWidth = graphics2.getClipWidth();
        int clipHeight = graphics2.getClipHeight();
        // The clip reaches 3 px above and below the box so that glyph parts outside the line
        // height are not cut. The previous clip is restored before returning.
        graphics2.setClip(x, y - 3, width, height + 6);
        int textWidth = 0;
        // Flag layout: bits 0-1 pick the font, 0x300 sets horizontal alignment, 0xc00 sets
        // vertical alignment, 0x3c is passed to setSpriteFrame, and 0x40 enables multi-line text.
        int index = flags & 0x03;
        boolean wrapCopy = false;
        int anchor;
        int horizontal = flags & 0x0300;
        if (horizontal == 0) {
            anchor = Graphics.LEFT;
        } else if (horizontal == 0x100) {
            anchor = Graphics.RIGHT;
            x += width;
        } else if (horizontal == 0x300) {
            // scrolling marquee: a second copy follows when the text leaves the box
            anchor = Graphics.LEFT;
            textWidth = fonts[index].measure(chunk, -1, -1, false, false);
            // Marquee: the text moves one pixel per 10 idle ticks and has a 20 px gap before it
            // repeats. For example, textWidth 80 and idleTimer 950 give scroll 95 % 100 = 95.
            int scroll = idleTimer / 10 % (textWidth + 20);
            x -= scroll;
            // With those numbers, a second copy is needed when the box is wider than 80 - 95 + 20
            // = 5 px; it is drawn 100 px to the right of the first.
            wrapCopy = width > textWidth - scroll + 20;
        } else {
            anchor = Graphics.HCENTER;
            x += width >> 1;
        }
        // Vertical 0 anchors to the top, 0x400 to the bottom, and both 0x800 and 0xc00 centre the
        // text.
        int vertical = flags & 0x0c00;
        if (vertical == 0) {
            anchor |= Graphics.TOP;
        } else if (vertical == 0x400) {
            anchor |= Graphics.BOTTOM;
            y += height;
        } else {
            anchor |= Graphics.VCENTER;
            y += height >> 1;
        }
        int margin = 1;

        // Without flag 0x40 the text is one line. With it, the line count is the number of lines
        // the text wraps to at this width.
        setSpriteFrame(fonts[index], flags & 0x3c);
        if ((flags & 0x40) == 0x40) {
            // The loop below then removes lines until they fit, using the first frameTable byte as
            // line height plus padding between lines. For example, height 20, line height 7 and
            // padding 3: 3 lines need 27, 2 lines need 17, so 2 lines are drawn.
            margin = (byte) fonts[index].measureWidth(chunk, width);
        }
        // drop lines that do not fit into the box height
        while (margin * ((fonts[index].frameTable[0] & 0xff) + fonts[index].getPadding()) - fonts[index].getPadding() > height) {
            margin--;
        }

        // The fitted line count is passed as both limits, and arg is the first line to show.
        drawFrame(fonts[index], graphics2, chunk, x, y, anchor, arg, margin, margin);
        if (wrapCopy) {
            drawFrame(fonts[index], graphics2, chunk, x + textWidth + 20, y, anchor, arg, margin, margin);
        }

        graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
        Sprite.release(chunk);
        // Returns the number of lines drawn after fitting, which is 0 for a null chunk. Callers
        // compare this with the unclipped count to detect truncated text.
        return margin;
    }

    private static int drawSlot(int type, int[] args, int flag, int dir) {

        // Draws the background of list entry dir and returns the text flags drawSpriteData should
        // use for it. The entry is selected when it is the active list's cursor entry.
        final boolean sel = dir == cursorPositions[activeList];

        int x = args[0];
        int y = args[1];
        int width = args[2];
        int height = args[3];

        // A slot with no height left draws nothing and returns flags 0: font 0, left and top
        // aligned, one line.
        if (height <= 0) {
            return 0;
        }

        // Unselected entries of kind 8 get their side marker here; selected ones get it after the
        // highlight bar, so it stays on top.
        if (!sel && (type == 8 || type == 16) && entryKinds[activeList][dir] == 8) {
            drawIconAt(x, y, width, height, fonts[0], entryIds[activeList][dir], false);
        }
        switch (type) {
            case 0x0:
                return flag;
            case 0x8: {
                if (sel) {
                    drawShape(x, y + (height >> 1) - 5, width, 10, 1079, 1);
                    if (entryKinds[activeList][dir] == 8) {
                        drawIconAt(x, y, width, height, fonts[0], entryIds[activeList][dir], true);
                    }
                    // 2560 is 0x0a00: centre horizontally (0x200) and vertically (0x800) with font
                    // 0, following drawSpriteData's flag layout.
                    flag = 2560;
                }
                break;
            }
            case 0x10: {
                if (sel) {
                    // Only screen kinds 7 and 14 draw the bar; it spans the fixed x range 0 to 128
                    // instead of the slot width.
                    if ((screenFlags[screenIndex] & 0x7fffffff) == 7 || (screenFlags[screenIndex] & 0x7fffffff) == 14) {
                        drawShape(0, y + (height >> 1) - 5, 128, 10, 1079, 1);
                        if (entryKinds[activeList][dir] == 8) {
                            drawIconAt(x, y, width, height, fonts[0], entryIds[activeList][dir], true);
                        }
                    }
                    flag = 2560;
                }
                break;
            }
            case 0x100: {
                Graphics g = graphics2;
                int fontID = 0;
                fonts[fontID].selectPalette(1);

                byte[] chunk = getChunk(entryIds[activeList][dir]);
                fonts[fontID].loadData(chunk, false);
                if (sel) {
                    // When delayTimers for this screen is 4 and the entry is highlighted, the pill
                    // alternates colours with the blink phase, and selected and unselected entries
                    // are out of phase. Otherwise selected pills are tan and the rest orange.
                    if (delayTimers[screenIndex] == 4 && highlighted[dir] && tickCount % 12 <= 6) {
                        g.setColor(expandColor(COL_ORANGE));
                    } else {
                        g.setColor(expandColor(COL_TAN));
                    }
                    g.fillRoundRect(x + 2, y + (height >> 1) - 7 + 1, width - 4, 12, 4, 4);
                } else {
                    if (delayTimers[screenIndex] == 4 && highlighted[dir]) {
                        if (tickCount % 12 > 6) {
                            g.setColor(expandColor(COL_TAN));
                        } else {
                            g.setColor(expandColor(COL_ORANGE));
                        }
                    } else {
                        g.setColor(expandColor(COL_ORANGE));
                    }
                    g.fillRoundRect(x + 2, y + (height >> 1) - 7 + 1, width - 4, 12, 4, 4);
                }
                g.setColor(0);
                g.drawRoundRect(x + 2, y + (height >> 1) - 7 + 1, width - 4, 12, 4, 4);
                break;
            }
            case 0x400: {
                int indent = height + height / 2;
                int bx = x + indent;
                int bw = width - indent;
                flag = 2560;
                // Cell background starting 1.5 heights in from the slot's left edge. The clip is
                // narrowed to the cell and left that way for the text drawn after it.
                int color = expandColor(SHOP_MENU_NORMAL);
                int cb = expandColor(COL_BLACK);
                if (sel) {
                    color = expandColor(SHOP_MENU_SELECT);
                    cb = expandColor(COL_BLACK);
                }
                // Entries of kind 0x10 always use the normal colour, even under the cursor.
                if (entryKinds[activeList][dir] == 0x10) {
                    flag = 2560;
                    color = expandColor(SHOP_MENU_NORMAL);
                    cb = expandColor(COL_BLACK);
                }
                graphics2.setClip(bx, y, bw, height);
                graphics2.setColor(color);
                graphics2.fillRect(bx, y, bw, height);
                graphics2.setColor(cb);
                graphics2.drawRect(bx, y, bw - 1, height);
                break;
            }
            default:
                break;
        }
        args[0] = x;
        args[2] = width;
        return flag;
    }

    /**
     * Loads the entry's text into the font to get its width, then places a 6x8 marker 4 px right
     * of the centred text's right end, 4 px above the slot's vertical centre.
     */
    private static void drawIconAt(int x, int y, int width, int height, Sprite fn, int id, boolean dir) {
        fn.selectPalette(1);
        fn.loadData(getChunk(id), false);
        // place the marker just right of the centred text
        int offset = (Sprite.loadedWidth >> 1) + 4;
        drawSpriteAligned(getSpriteFor(22, -1), 22, x + (width >> 1) + offset, y + (height >> 1) - 4, 6, 8, 0);
    }

    /**
     * A negative frame index draws nothing. Otherwise the frame is aligned in the box using the
     * extent that transformSprite leaves in buttonBounds.
     */
    private static void drawSpriteAligned(Sprite sprite, int index, int x, int y, int width, int height, int flag) {
        if (sprite == null) {
            return;
        }
        if (index >= 0) {
            transformSprite(sprite, -1, index);
            // Same alignment bits as text: 0x100 right, 0x200 centre, 0x400 bottom, 0x800 middle.
            // For example, box width 20, sprite width 8 and 0x200 shift x by 6.
            if ((flag & 0x100) == 0x100) {
                x += width - buttonBounds[2];
            } else if ((flag & 0x0200) == 0x0200) {
                x += (width - buttonBounds[2]) >> 1;
            }
            if ((flag & 0x400) == 0x400) {
                y += (height - buttonBounds[3]);
            } else if ((flag & 0x800) == 0x800) {
                y += (height - buttonBounds[3]) >> 1;
            }
            sprite.draw(graphics2, index, x, y, 0, 0, 0);
        }
    }

    /**
     * The border is drawn by filling a rectangle 1 px larger on every side, then filling the inner
     * area over it.
     */
    private static void fillBorderedRect(int x, int y, int w, int h, int fillColor, int borderColor) {
        graphics2.setColor(borderColor);
        graphics2.fillRect(x - 1, y - 1, w + 2, h + 2);
        graphics2.setColor(fillColor);
        graphics2.fillRect(x, y, w, h);
    }

    /**
     * Draws the active list vertically from entryScroll down. It stops at the first entry that
     * does not fit completely and leaves currentFrame on the last complete entry.
     */
    private static void drawRowList(int vsx, int vsy, int w, int h, int aniByCursor) {
        if (entryCounts[activeList] > 0 && aniByCursor != 32 && aniByCursor != 64) {
            // The first 6 px are kept free for the upward arrow.
            vsy += 6;
            h -= 6;
            int rowY = vsy;
            // Lists of type 0x10 start 7 px lower and pass LAYER_BACK for tile 8 of layer 7.
            if (aniByCursor == 0x10) {
                rowY += 7;
                setSlotFlags(7, 8, 4096, -1);
            }
            if (aniByCursor == 0x10 || aniByCursor == 8) {
                // arrow above the list when it is scrolled
                if (entryScroll[activeList] > 0) {
                    graphics2.setColor(16777215);
                    for (int i = 0; i < 3; i++) {
                        graphics2.drawLine(64 - i, rowY + i - 6, i + 64, rowY + i - 6);
                    }
                }
                // The bottom 5 px are reserved for the downward arrow. The arrows are three lines
                // of 1, 3 and 5 px centred on x 64, narrow end toward the arrow's direction.
                h -= 5;
            }
            int dir = entryScroll[activeList];
            while (dir < entryCounts[activeList]) {
                int tWindow = h - (rowY - vsy);
                short frameIndex = entryValues[activeList][dir];
                // Entries with value bit 0x0800 are limited to a 7 px row.
                if ((frameIndex & 0x0800) == 0x0800 && 7 < tWindow) {
                    tWindow = 7;
                }
                buttonBounds[0] = vsx;
                buttonBounds[1] = rowY;
                buttonBounds[2] = w;
                buttonBounds[3] = tWindow;

                int tFlag = drawSlot(aniByCursor, buttonBounds, frameIndex, dir);
                int textX = buttonBounds[0];
                int textW = buttonBounds[2];
                if ((tFlag & 0x0800) == 0x0800 && 7 < tWindow) {
                    tWindow = 7;
                }

                byte[] tChunk = getChunk(entryIds[activeList][dir]);
                int ret = drawSpriteData(tChunk, textX, rowY, textW, tWindow, tFlag, 0);
                currentFrame[activeList] = dir;

                // number of lines the entry needs at this width
                byte ret2;
                if (tChunk == null) {
                    ret2 = 0;
                } else {
                    // Repeats drawSpriteData's line count without the height fitting, giving the
                    // lines the entry needs. If drawSpriteData drew fewer lines, the entry was
                    // clipped.
                    int clipX = graphics2.getClipX();
                    int clipY = graphics2.getClipY();
                    int clipWidth = graphics2.getClipWidth();
                    int clipHeight = graphics2.getClipHeight();
                    graphics2.setClip(textX, rowY - 3, textW, tWindow + 6);
                    int fontIndex = tFlag & 3;
                    switch (tFlag & 0x300) {
                        case 0x300:
                            fonts[fontIndex].measure(tChunk, -1, -1, false, false);
                            break;
                        default:
                            break;
                    }
                    byte lines = 1;
                    setSpriteFrame(fonts[fontIndex], tFlag & 0x3c);
                    if ((tFlag & 0x40) == 0x40) {
                        lines = (byte) fonts[fontIndex].measureWidth(tChunk, textW);
                    }
                    graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
                    ret2 = lines;
                }

                // Entry id 2311 with flagBits bit 64 set also makes tile 8 of layer 7 flash and
                // moves it to this row as a 26x7 rectangle.
                if (ret != 0 && ret2 == ret) {
                    if (entryIds[activeList][dir] == 2311 && (flagBits & 64) == 64) {
                        fonts[tFlag & 3].processText(tChunk, 0, tChunk.length - 1);
                        setSlotFlags(7, 8, LAYER_FLASH, -1);
                        setSlotRect(7, 8, 0, rowY, 26, 7);
                    }
                    // Advance by lines times the line height of entry 0's font, plus 3 px between
                    // lines, plus the row gap. For example, line height 7 and 2 lines give 14 + 3
                    // + 4 = 21 px.
                    rowY = rowY + (fonts[entryValues[activeList][0] & 3].frameTable[0] & 0xff) * ret + 3 * (ret - 1);
                    if (aniByCursor == 0x100) {
                        rowY += 7;
                    } else if (aniByCursor == 0x200) {
                        rowY += 7;
                    } else {
                        rowY += 4;
                    }
                    dir++;
                    continue;
                }
                // The entry that did not fit is not counted as shown, so the scroll indicators
                // report more entries below.
                currentFrame[activeList]--;
                // arrow below the list when more entries follow
                if (aniByCursor == 16 || aniByCursor == 8) {
                    graphics2.setColor(16777215);
                    for (int i = 0; i < 3; i++) {
                        graphics2.drawLine(64 - i, rowY - i, i + 64, rowY - i);
                    }
                }
                break;
            }
        }
    }

    private static void drawShape(int vsx, int vsy, int width, int height, int color, int stype) {
        // A negative colour means no shape is drawn.
        if (color < 0) {
            return;
        }
        Graphics g = graphics2;
        int x = vsx;
        int y = vsy;
        color = expandColor(color);
        g.setColor(color);
        // Low nibble of stype: 1 filled rectangle, 2 outline, 4 rounded outline, 8 rounded fill,
        // 12 pattern fill. Any other value only sets the colour.
        switch (stype & 0x0f) {
            case 0x1:
                g.fillRect(x, y, width, height);
                break;
            case 0x2:
                g.drawRect(x, y, width - 1, height - 1);
                break;
            case 0x4:
                g.drawRoundRect(x, y, width - 1, height - 1, 2, 2);
                break;
            case 0x8:
                g.fillRoundRect(x, y, width, height, 2, 2);
                break;
            case 12:
                fillPattern(color, x, y, width, height, 2, g);
                break;
            default:
                break;
        }
    }

    // Expands a 12-bit 0xRGB colour to 24-bit 0xRRGGBB.
    private static int expandColor(int color) {
        // For example, 0xABC becomes 0xABABC here. The next line gives 0xA00BC0 | 0xAB00C =
        // 0xAABBCC.
        int ret = (color & ~0xf) << 8 | color;
        return (ret & ~0xff00) << 4 | ret & ~0xff0;
    }

    /**
     * Stores the cursor cell and hands the matching partyTable values to setBufferPair. The pair
     * -1, -1 clears it.
     */
    private static void setCursor(int x, int y) {
        cntX = x;
        cntY = y;
        if (x == -1 && y == -1) {
            setBufferPair(-1, -1);
        } else {
            // Each coordinate is looked up at its own stride-3 entry; for example, x = 2 reads
            // partyTable[6].
            setBufferPair(partyTable[cntX * INDICES_PER_ATOM], partyTable[cntY * INDICES_PER_ATOM]);
        }
        // Set in both branches, so any cursor change, including clearing, marks the display for
        // repainting.
        dirty = true;
    }
}
