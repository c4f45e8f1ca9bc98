import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sprites and the font of the game: plain placeholder art (one rectangle per frame, coloured by
 * the current palette), animations (modes) for the display list, and text drawn with the
 * phone's own small system font.
 *
 * Every Sprite is made by GameCanvas.createSprite: new Sprite(), load(entry, 0), then
 * buildFrame(palette, 0, -1, -1) for each palette (or one). Drawing and measuring work with or
 * without buildFrame (sprites 64..67 are never built).
 *
 * <pre>
 * SPRITE ENTRY LAYOUT (the bytes of one data entry, read by load(data, 0)).
 * u8 = unsigned byte, s8 = signed byte (two's complement),
 * u16 = unsigned 16-bit BIG-endian (high byte first, like DataInputStream.readUnsignedShort).
 * Offsets are relative to the start of the entry.
 *
 *   offset         size    field
 *   0              u8      P  = palette count (the field frameCount). 0 is allowed (then every
 *                          colour is white 0xFFFFFF).
 *   1              u8      H  = line height in pixels (font only; element 0 of metrics).
 *                          0 = use the phone font's baseline position. Font entry 40: use 7.
 *   2              u8      G  = gap between text lines in pixels (font only; getLineGap()).
 *                          Note: loadFont calls setLineGap(3), which sets the gap of the font to 3.
 *   3              6*P     palettes, 6 bytes each:
 *                            +0 u8 fill R, +1 u8 fill G, +2 u8 fill B   (frame fill, text colour)
 *                            +3 u8 line R, +4 u8 line G, +5 u8 line B   (frame outline and mark)
 *   a = 3+6*P      u16     F  = frame count
 *   a+2            5*F     frames, 5 bytes each (frame i at a+2+5*i):
 *                            +0 s8 ox   left edge relative to the draw point
 *                            +1 s8 oy   top edge relative to the draw point
 *                            +2 u8 w    width  (0 = empty frame, nothing drawn, bounds 0 wide)
 *                            +3 u8 h    height
 *                            +4 u8 style: bit 0 (1) = fill the rectangle with the fill colour,
 *                                         bit 1 (2) = 1-pixel outline inside the rectangle in
 *                                                     the line colour,
 *                                         bit 2 (4) = 3x3 corner mark in the line colour at the
 *                                                     top-left corner (shows the mirroring);
 *                                         0 = blank frame (drawn as nothing, still measured).
 *   b = a+2+5*F    u16     M  = mode (animation) count
 *   b+2            2*M     u16 per mode: number of animation frames of that mode (may be 0).
 *                          Modes are stored one after the other, so mode m starts at animation
 *                          frame modeOffsets[m] = sum of the counts of modes 0..m-1.
 *   c = b+2+2*M    5*A     animation frames, A = sum of all mode counts, 5 bytes each
 *                          (this block is the field frameData; animation frame j at c+5*j):
 *                            +0 u8 frame index (0..F-1)
 *                            +1 u8 duration in ticks (1..127; 0 or 1 = one tick)
 *                            +2 s8 dx   added to the draw point
 *                            +3 s8 dy
 *                            +4 u8 flags: bit 0 (0x01) mirror left-right,
 *                                         bit 1 (0x02) mirror top-bottom (XOR with the draw flags),
 *                                         0x10 = "hit" event when the display list reaches it,
 *                                         0x20 = "frame" event when the display list reaches it,
 *                                         other bits 0.
 *   c+5*A          end     (bytes after this are ignored)
 *
 * Mirroring (draw flags bits 0-1, e.g. the map tile's top two bits) flips the frame inside its
 * own rectangle, so a 12x12 tile at offset 0,0 stays in its cell; only the corner mark moves.
 * Bounds are not changed by mirroring.
 *
 * FONT (entry 40, fonts[0]): an ordinary sprite entry as above; only P, H, G and the palettes are
 * used (F = 0 and M = 0 are fine). Glyphs are drawn with javax.microedition.lcdui.Font
 * (FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL), the baseline H pixels below the top of the line, in the
 * fill colour of the current palette. Texts are byte[] of character codes (ISO-8859-1): a byte c
 * is drawn as the character glyphIndex[c] + 32 (glyphIndex = c - 32, 0 for c below 32, so codes
 * 0..31 are blanks). Bytes 10 (LF) and 13 (CR) are line breaks. '^' plus the next byte is a
 * control code: '^' '0'..'9' (or a byte 0..15) draws the rest of the text in that palette of the
 * font. Texts in the data should use LF (10) for their own line breaks: wrapLines writes CR (13)
 * for the breaks it adds, turns CRs back into spaces before wrapping again, and release(byte[])
 * turns them back into spaces.
 * </pre>
 */
public class Sprite {

    // ------------------------------------------------------------------ data

    /** Number of palettes (callers build and select palettes 0..frameCount-1). */
    public int frameCount;

    /** The raw entry, kept only until createSprite has built the palettes; nothing draws from it. */
    public byte[] sourceData;

    /** First animation frame of each mode (index into frameData / 5). */
    public int[] modeOffsets;

    /** Number of animation frames of each mode. */
    private int[] modeLengths;

    /** 5 bytes per animation frame: frame, duration, dx, dy, flags (0x10, 0x20 events). */
    public byte[] frameData;

    /** 5 bytes per frame: ox, oy, w, h, style. */
    private byte[] frames;

    /** Number of frames. */
    private int frameTotal;

    /** Fill (text) and line colours per palette, 0xRRGGBB. */
    private int[] fillColors;
    private int[] lineColors;

    /** Palettes that buildFrame has prepared (informative; drawing never needs it). */
    private boolean[] built;

    /** Current palette (selectPalette / getPalette). */
    private int palette;

    /** Palette chosen by a '^' control code inside a text, -1 = none. */
    private int controlPalette = -1;

    // ------------------------------------------------------------------ font data

    /** Character code -> glyph (set by GameCanvas.loadFont: code - 32, 0 for codes below 32). */
    public byte[] glyphIndex;

    /** Shared table set by GameCanvas.loadFont. Not needed by the phone-font glyphs; kept as is. */
    public static byte[] glyphWidths;

    /** Byte range [lineStart, lineEnd) of the text for drawString; -1, -1 = the whole text. */
    public static int lineStart = -1;
    public static int lineEnd = -1;

    /** Width in pixels left by setText / measureRange. */
    public static int measuredWidth;

    /** Font metrics: element 0 = line height H (read as an unsigned byte by the callers). */
    public byte[] metrics = new byte[1];

    /** Gap between text lines (getLineGap). */
    private int lineGap;

    /** The phone font used for every glyph. */
    private static Font textFont;

    private static final int SOFT_BREAK = 13;

    public Sprite() {
    }

    // ------------------------------------------------------------------ loading

    /** Parses a sprite entry (layout above) starting at offset. A null entry gives an empty sprite. */
    public void load(byte[] data, int offset) {
        sourceData = data;
        palette = 0;
        controlPalette = -1;
        if (data == null) {
            frameCount = 0;
            fillColors = new int[0];
            lineColors = new int[0];
            frames = new byte[0];
            frameTotal = 0;
            modeOffsets = new int[0];
            modeLengths = new int[0];
            frameData = new byte[0];
            built = new boolean[0];
            return;
        }
        int p = offset;
        int paletteCount = data[p++] & 0xff;
        int height = data[p++] & 0xff;
        lineGap = data[p++] & 0xff;
        if (height == 0) {
            height = getTextFont().getBaselinePosition();
            if (height > 255) {
                height = 255;
            }
        }
        metrics = new byte[1];
        metrics[0] = (byte) height;

        frameCount = paletteCount;
        fillColors = new int[paletteCount];
        lineColors = new int[paletteCount];
        built = new boolean[paletteCount];
        for (int i = 0; i < paletteCount; i++) {
            fillColors[i] = ((data[p] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8) | (data[p + 2] & 0xff);
            lineColors[i] = ((data[p + 3] & 0xff) << 16) | ((data[p + 4] & 0xff) << 8) | (data[p + 5] & 0xff);
            p += 6;
        }

        frameTotal = readU16(data, p);
        p += 2;
        frames = new byte[frameTotal * 5];
        System.arraycopy(data, p, frames, 0, frames.length);
        p += frames.length;

        int modeCount = readU16(data, p);
        p += 2;
        modeOffsets = new int[modeCount];
        modeLengths = new int[modeCount];
        int total = 0;
        for (int m = 0; m < modeCount; m++) {
            modeOffsets[m] = total;
            modeLengths[m] = readU16(data, p);
            total += modeLengths[m];
            p += 2;
        }
        frameData = new byte[total * 5];
        System.arraycopy(data, p, frameData, 0, frameData.length);
    }

    private static int readU16(byte[] data, int p) {
        return ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
    }

    /**
     * Prepares palette index for drawing. The frames are plain rectangles drawn directly, so this
     * only records the palette as built; the other three arguments (always 0, -1, -1) are unused.
     */
    public void buildFrame(int index, int unused1, int unused2, int unused3) {
        if (built != null && index >= 0 && index < built.length) {
            built[index] = true;
        }
    }

    /** Frees the sprite; it draws nothing afterwards. */
    public void release() {
        sourceData = null;
        frames = null;
        frameTotal = 0;
        modeOffsets = null;
        modeLengths = null;
        frameData = null;
        built = null;
        fillColors = null;
        lineColors = null;
        frameCount = 0;
    }

    // ------------------------------------------------------------------ palette

    /** Selects the palette used for drawing (frames and text). */
    public void selectPalette(int index) {
        palette = index;
        controlPalette = -1;
    }

    /** The palette last selected. */
    public int getPalette() {
        return palette;
    }

    /** The colour of palette index in colors (fill or outline); palette 0 for an unknown one. */
    private static int color(int[] colors, int index) {
        if (colors == null || colors.length == 0) {
            return 0xffffff;
        }
        if (index < 0 || index >= colors.length) {
            index = 0;
        }
        return colors[index];
    }

    // ------------------------------------------------------------------ animations

    /** Number of animation frames of mode (0 for an unknown mode). */
    public int getFrameCount(int mode) {
        if (modeLengths == null || mode < 0 || mode >= modeLengths.length) {
            return 0;
        }
        return modeLengths[mode];
    }

    /** Ticks that animation frame frame of mode stays (byte 1 of the animation frame). */
    public int getFrameDuration(int mode, int frame) {
        int a = animIndex(mode, frame);
        if (a < 0) {
            return 1;
        }
        return frameData[a * 5 + 1] & 0xff;
    }

    /** Index of the animation frame, or -1. */
    private int animIndex(int mode, int frame) {
        if (modeLengths == null || frameData == null || mode < 0 || mode >= modeLengths.length
                || frame < 0 || frame >= modeLengths[mode]) {
            return -1;
        }
        return modeOffsets[mode] + frame;
    }

    // ------------------------------------------------------------------ drawing

    /**
     * Draws animation frame frame of mode at (x, y). flags bits 0-1 mirror (XOR with the
     * animation frame's own bits); anchor 0 = the frame's own offsets, otherwise a MIDP anchor
     * (LEFT/HCENTER/RIGHT | TOP/VCENTER/BOTTOM) for the frame's rectangle.
     */
    public void render(Graphics g, int mode, int frame, int x, int y, int flags, int anchor, int unused) {
        int a = animIndex(mode, frame);
        if (a < 0) {
            return;
        }
        int p = a * 5;
        drawFrame(g, frameData[p] & 0xff, x + frameData[p + 2], y + frameData[p + 3],
                flags ^ (frameData[p + 4] & 3), anchor, 0);
    }

    /** Draws frame frame at (x, y) with the mirror bits in flags (map tiles). */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags, 0, 0);
    }

    /**
     * Draws frame frame at (x, y) in the current palette. flags bits 0-1: mirror left-right /
     * top-bottom inside the frame's rectangle. anchor 0 = use the frame's offsets, otherwise a
     * MIDP Graphics anchor for the frame's rectangle. The last argument is unused.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int anchor, int unused) {
        if (frames == null || frame < 0 || frame >= frameTotal) {
            return;
        }
        int p = frame * 5;
        int w = frames[p + 2] & 0xff;
        int h = frames[p + 3] & 0xff;
        int style = frames[p + 4] & 0xff;
        if (w == 0 || h == 0 || (style & 7) == 0) {
            return;
        }
        int left = frameLeft(p, x, anchor);
        int top = frameTop(p, y, anchor);
        int oldColor = g.getColor();
        if ((style & 1) != 0) {
            g.setColor(color(fillColors, palette));
            g.fillRect(left, top, w, h);
        }
        if ((style & 2) != 0) {
            g.setColor(color(lineColors, palette));
            g.drawRect(left, top, w - 1, h - 1);
        }
        if ((style & 4) != 0) {
            int sizeX = 3;
            if (sizeX > w) {
                sizeX = w;
            }
            int sizeY = 3;
            if (sizeY > h) {
                sizeY = h;
            }
            int mx = (flags & 1) != 0 ? left + w - sizeX : left;
            int my = (flags & 2) != 0 ? top + h - sizeY : top;
            g.setColor(color(lineColors, palette));
            g.fillRect(mx, my, sizeX, sizeY);
        }
        g.setColor(oldColor);
    }

    private int frameLeft(int p, int x, int anchor) {
        if (anchor == 0) {
            return x + frames[p];
        }
        int w = frames[p + 2] & 0xff;
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (w >> 1);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    private int frameTop(int p, int y, int anchor) {
        if (anchor == 0) {
            return y + frames[p + 1];
        }
        int h = frames[p + 3] & 0xff;
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (h >> 1);
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - h;
        }
        return y;
    }

    // ------------------------------------------------------------------ bounds (8.8 fixed point)

    /**
     * Bounds of animation frame frame of mode drawn at (x, y): out[0..3] = left, top, right,
     * bottom, each shifted left by 8. Zeros for an unknown frame.
     */
    public void measureBounds(int[] out, int mode, int frame, int x, int y, int flags, int anchor, int unused) {
        int a = animIndex(mode, frame);
        if (a < 0) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        int p = a * 5;
        measureBounds(out, frameData[p] & 0xff, x + frameData[p + 2], y + frameData[p + 3], flags, anchor, 0);
    }

    /** Bounds of frame frame drawn at (x, y), as above. */
    public void measureBounds(int[] out, int frame, int x, int y, int flags, int anchor, int unused) {
        if (frames == null || frame < 0 || frame >= frameTotal) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        int p = frame * 5;
        int left = frameLeft(p, x, anchor);
        int top = frameTop(p, y, anchor);
        out[0] = left << 8;
        out[1] = top << 8;
        out[2] = (left + (frames[p + 2] & 0xff)) << 8;
        out[3] = (top + (frames[p + 3] & 0xff)) << 8;
    }

    // ------------------------------------------------------------------ text

    private static Font getTextFont() {
        if (textFont == null) {
            textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return textFont;
    }

    /** The character drawn for code c. */
    private char glyphChar(int c) {
        c &= 0xff;
        int glyph = glyphIndex != null ? (glyphIndex[c] & 0xff) : (c < 32 ? 0 : c - 32);
        return (char) (glyph + 32);
    }

    private int charWidth(int c) {
        return getTextFont().charWidth(glyphChar(c));
    }

    /** Gap between text lines in pixels. */
    public int getLineGap() {
        return lineGap;
    }

    /** Sets the gap between text lines (loadFont sets 3). */
    public void setLineGap(int gap) {
        lineGap = gap;
    }

    /** Control code after '^': a digit or a byte 0..15 selects a palette for the rest of the text. */
    public void applyControl(byte code) {
        int c = code & 0xff;
        if (c >= '0' && c <= '9') {
            controlPalette = c - '0';
        } else if (c < 16) {
            controlPalette = c;
        }
    }

    /**
     * Draws one line: bytes [lineStart, lineEnd) of text, or the whole text when lineStart is
     * negative. Bytes 10 and 13 are skipped, '^' pairs are applied. anchor: LEFT/HCENTER/RIGHT and
     * TOP/VCENTER/BOTTOM/BASELINE for the line box (width of the line, height metrics[0]).
     */
    public void drawString(Graphics g, byte[] text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        int start = 0;
        int end = text.length;
        if (lineStart >= 0) {
            start = lineStart;
            if (lineEnd >= 0 && lineEnd < end) {
                end = lineEnd;
            }
        }
        if (start <= 0) {
            // a new text (or its first line): colour codes of an earlier text no longer apply
            controlPalette = -1;
        }
        if (start >= end) {
            return;
        }
        int height = metrics[0] & 0xff;
        int left = x;
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            int width = lineWidth(text, start, end);
            left = (anchor & Graphics.HCENTER) != 0 ? x - (width >> 1) : x - width;
        }
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - (height >> 1);
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top = y - height;
        }
        Font font = getTextFont();
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        g.setFont(font);
        int baseline = top + height;
        int cx = left;
        for (int i = start; i < end; i++) {
            int c = text[i] & 0xff;
            if (c == 94) {
                if (i + 1 < text.length) {
                    applyControl(text[i + 1]);
                }
                i++;
                continue;
            }
            if (c == 10 || c == 13) {
                continue;
            }
            char ch = glyphChar(c);
            if (ch != ' ') {
                g.setColor(color(fillColors, controlPalette >= 0 ? controlPalette : palette));
                g.drawChar(ch, cx, baseline, Graphics.BASELINE | Graphics.LEFT);
            }
            cx += font.charWidth(ch);
        }
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /** Width of bytes [start, end) on one line (breaks and '^' pairs skipped). */
    private int lineWidth(byte[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            int c = text[i] & 0xff;
            if (c == 94) {
                i++;
                continue;
            }
            if (c == 10 || c == 13) {
                continue;
            }
            width += charWidth(c);
        }
        return width;
    }

    /**
     * Pixel width of bytes [start, end) of text (start -1 = 0, end -1 = the end); for a text of
     * several lines, the width of the widest line. The two flags are unused.
     */
    public int textWidth(byte[] text, int start, int end, boolean unused1, boolean unused2) {
        if (text == null) {
            return 0;
        }
        if (start < 0) {
            start = 0;
        }
        if (end < 0 || end > text.length) {
            end = text.length;
        }
        int widest = 0;
        int width = 0;
        for (int i = start; i < end; i++) {
            int c = text[i] & 0xff;
            if (c == 94) {
                i++;
                continue;
            }
            if (c == 10 || c == 13) {
                if (width > widest) {
                    widest = width;
                }
                width = 0;
                continue;
            }
            width += charWidth(c);
        }
        if (width > widest) {
            widest = width;
        }
        return widest;
    }

    /** Measures the whole text into measuredWidth (and returns it). */
    public int setText(byte[] text, boolean unused) {
        measuredWidth = textWidth(text, -1, -1, false, false);
        return measuredWidth;
    }

    /** Measures bytes first..last (inclusive) into measuredWidth (and returns it). */
    public int measureRange(byte[] text, int first, int last) {
        measuredWidth = textWidth(text, first, last + 1, false, false);
        return measuredWidth;
    }

    /**
     * Wraps text to width pixels by writing line breaks (byte 13) over spaces, and returns the
     * number of lines the way GameCanvas.drawText counts them (1 + number of 10/13 bytes). Breaks
     * written by an earlier call are first turned back into spaces, so wrapping again (at any
     * width) gives the same result as wrapping the original text. A word longer than the width
     * stays on its own line.
     */
    public int wrapLines(byte[] text, int width) {
        if (text == null) {
            return 0;
        }
        release(text);
        int lines = 1;
        int lineW = 0;
        int afterSpace = 0;
        int lastSpace = -1;
        int n = text.length;
        for (int i = 0; i < n; i++) {
            int c = text[i] & 0xff;
            if (c == 94) {
                i++;
                continue;
            }
            if (c == 10) {
                lines++;
                lineW = 0;
                afterSpace = 0;
                lastSpace = -1;
                continue;
            }
            int w = charWidth(c);
            if (c == 32) {
                lastSpace = i;
                lineW += w;
                afterSpace = 0;
                continue;
            }
            lineW += w;
            afterSpace += w;
            if (lineW > width && lastSpace >= 0) {
                text[lastSpace] = (byte) SOFT_BREAK;
                lines++;
                lineW = afterSpace;
                lastSpace = -1;
            }
        }
        return lines;
    }

    /** Turns the line breaks written by wrapLines (byte 13) back into spaces. */
    public static void release(byte[] text) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length; i++) {
            if (text[i] == 94) {
                i++;
                continue;
            }
            if (text[i] == SOFT_BREAK) {
                text[i] = 32;
            }
        }
    }
}
