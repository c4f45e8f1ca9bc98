import javax.microedition.lcdui.Graphics;

/**
 * One object of a location: hotspot (types 1, 2), scenery (3), the layer cue (4: tileset, cursor
 * mode, soft keys, music), trigger tile (7), interrogation action (6), answer / item link (any
 * loaded type, found by id), and the types 5 and 8 (loaded like the others, no own behaviour).
 *
 * Every cell has two indexed value spaces:
 *   V (getValue / setValue, mutable):  V0 definition id, V1 id (key of find / indexOf and of
 *                                       condition type 4), V2 x, V3 y (world pixels),
 *                                       V4 draw-filter mask, V5 mode, V6 state.
 *   P (getParam, read-only):            P0..Pn, meaning depends on the type (see below).
 *
 * <pre>
 * CELL RECORD LAYOUT (inside a cell entry; GameCanvas.loadEntities / registerCell, Cell.load).
 * An entry is a plain sequence of records, nothing before, between or after them:
 *
 *   +0        s8   L      number of 16-bit words that follow (1..127; use >= 8)
 *   +1 + 2*i  u16  w[i]   i = 0..L-1, LITTLE-endian (low byte first)
 *
 *   word  meaning
 *   w0    definition id d: the record's type is entityDefinitions[entityDefinitionOffsets[d] + 2]
 *         (GameCanvas tables, see DEFINITIONS below). Also returned by getValue(0).
 *   w1    V1 id: the cell's script id (Cell.find / Cell.indexOf key, opcodes 103/104/130/157,
 *         trigger condition type 4, answer / item-link ids). Recommended: the record's own index
 *         in the entry (0, 1, 2, ...), so that ids are unique per location.
 *   w2    V2 x    (world pixels; left edge of a hotspot's box)
 *   w3    V3 y    (world pixels; top edge of a hotspot's box)
 *   w4    V4 draw-filter mask (drawLayer: drawn when drawFilter == -1 or (V4 & drawFilter) != 0)
 *   w5    V5 mode:
 *           type 1/2: -1 = give the hotspot the blinking marker sprite when it becomes selectable
 *                     (updateItemStates then stores handle + 1 here), 0 = no marker
 *           type 3  : animation mode of the scenery sprite
 *           type 4  : TILESET sprite entry id of the layer (-1 = no map for this layer)
 *   w6    V6 state: bit 1 (value 2) = enabled (hotspot selectable, trigger tile active);
 *         bit 2 (4) is set together with 2 by the cheat/restore path (value 6). Other values are
 *         free for scripts (12-bit values in conditions). Saved as ONE BYTE per cell: keep it in
 *         -128..127 and never 66 (66 = "unset" in the save data).
 *   w7    resource id: type 3 = scenery sprite entry id (-1 = none); type 4 = MAP entry id
 *         (command 20; -1 = no map); other types: write -1 (ignored).
 *   w8..  P0, P1, ... = w[8 + k] (P count = L - 8). getParam of a missing index returns -1.
 *
 * Words missing from a short record read as: V = 0, resource = -1, P = -1.
 *
 * P meanings per type (what GameCanvas reads):
 *   type 4 cue (L >= 21): P3 palette of the layer sprites, P4 P5 placeCursor args, P6 cursor /
 *         input mode bits (low bits of bitFlags), P7 setFocusedItem arg, P8 P9 '*' and '#' key states
 *         (setStarHashKeys), P10 P11 setSoftKeys pair (both -1 or both valid), P12 music id (-1 = none).
 *         P0..P2 unused.
 *   types 1/2 hotspot (L >= 19): P3 width, P4 height, P5 kind (0 or 11 shown; 4, 6, 7, 8 not
 *         selectable; compared with animStep), P6 enemy/tool index or -1, P7 animation id,
 *         P8 item index / animation, P9 hover text id, P10 soft-key value.
 *   type 3 scenery: P4 must be 0 to be drawn (drawLayer). Other P unused.
 *   type 6 action (L >= 13): P0 text id, P1 first item-link id (-1 = accepts every item),
 *         P2 first answer id (0 = hidden), P3 animation, P4 animation on solve.
 *   answer (any loaded type, e.g. 8; L >= 14): P0 animation on choice, P1 animation if
 *         correct, P2 text id, P3 == 1 correct, P5 next answer id (-1 = last).
 *   item link (any loaded type, e.g. 8; L >= 10): P0 item, P1 next link id (-1 = end).
 *   type 7 trigger tile (L >= 17): P7 script group ident, P8 script to run.
 *
 * DEFINITIONS (GameCanvas.entityDefinitions / entityDefinitionOffsets, both short[]):
 * definition d occupies entityDefinitions[off .. off+3] with off = entityDefinitionOffsets[d]:
 *   +0 definition id d (informational), +1 reserved 0, +2 TYPE (0..8), +3 reserved 0.
 * Cell reads only +2. Types 0 are never created (leave none in cell entries).
 * </pre>
 *
 * The cell's grid index (field id, passed to GameCanvas.setCellValue) is the record's index in
 * its entry, which is where loadEntities stores the cell in cellGrid[currentLayer].
 */
public class Cell {

    /** Record type from the definition tables; 13 = the not-loaded cue (setType). */
    public int type;

    /** Index in GameCanvas.cellGrid[currentLayer] (= record index in the entry). */
    public int id;

    /**
     * Type 3: sprite entry id from the record, replaced by GameCanvas.buildGroupIndex with the
     * index into cursorSprites. -1 = none (and for every other type).
     */
    public short spriteIndex = -1;

    /** Type 4: map entry id for command 20 (-1 = none). */
    public short mapId = -1;

    /** Set by loadEntities for type 2 records. */
    public boolean alternate;

    /** The scenery sprite (type 3), resolved by hasAnimation() and paint(). */
    public Sprite animation;

    private final short[] values = new short[7];
    private short[] params = new short[0];

    private int animFrame;
    private int animTimer;
    private int animMode = -1;

    private static int seed = 12345;

    public Cell() {
        setType(0);
    }

    /** Resets the cell to an empty cell of the given type (13 marks a cue not yet loaded). */
    public void setType(int t) {
        type = t;
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
        params = new short[0];
        spriteIndex = -1;
        mapId = -1;
        alternate = false;
        animation = null;
        animFrame = 0;
        animTimer = 0;
        animMode = -1;
    }

    /** Loads the record whose length byte is data[pos]; reinitialises everything. */
    public void load(byte[] data, int pos) {
        int length = data[pos];
        int words = pos + 1;

        setType(0);

        if (length > 0) {
            int def = word(data, words, 0);
            values[0] = (short) def;
            type = GameCanvas.entityDefinitions[GameCanvas.entityDefinitionOffsets[def] + 2];
        }

        for (int i = 1; i <= 6; i++) {
            values[i] = i < length ? (short) word(data, words, i) : 0;
        }

        short resource = length > 7 ? (short) word(data, words, 7) : -1;
        if (type == 3) {
            spriteIndex = resource;
        } else if (type == 4) {
            mapId = resource;
        }

        int count = length > 8 ? length - 8 : 0;
        params = new short[count];
        for (int i = 0; i < count; i++) {
            params[i] = (short) word(data, words, 8 + i);
        }

        // The grid index is the number of records before this one.
        int index = 0;
        for (int p = 0; p < pos && p < data.length; p += data[p] > 0 ? (data[p] << 1) + 1 : 1) {
            index++;
        }
        id = index;
    }

    private static int word(byte[] data, int start, int i) {
        int p = start + (i << 1);
        return (data[p] & 0xff) | ((data[p + 1] & 0xff) << 8);
    }

    /** True only for scenery (type 3) with a sprite id. */
    public boolean hasSprite() {
        return type == 3 && spriteIndex >= 0;
    }

    /** Mutable value space V0..V6 (out of range: 0). */
    public short getValue(int index) {
        if (index < 0 || index >= values.length) {
            return 0;
        }
        return values[index];
    }

    public void setValue(int index, int value) {
        if (index >= 0 && index < values.length) {
            values[index] = (short) value;
        }
    }

    /** Read-only parameter space P0..Pn (out of range: -1). */
    public short getParam(int index) {
        if (index < 0 || index >= params.length) {
            return -1;
        }
        return params[index];
    }

    /** True when the cell has a sprite; then animation holds it. */
    public boolean hasAnimation() {
        animation = resolveSprite();
        return animation != null;
    }

    /** True for hotspots, which have a box (P3 width, P4 height). */
    public boolean hasBounds() {
        return (type == 1 || type == 2) && params.length > 4;
    }

    /** World x of the left edge of the view: screen x = world x - getOffsetX(). */
    public int getOffsetX() {
        return GameCanvas.cameraX - (GameCanvas.viewWidth >> 1);
    }

    /** Trigger tiles fire only while enabled (V6 bit value 2). */
    public boolean isActive() {
        return (values[6] & 2) != 0;
    }

    /**
     * Draws scenery (type 3) with its sprite, animation mode V5, at its world position; the
     * caller has set the clip. Other types draw nothing (hotspot markers use the display list).
     * y assumes a layer that does not scroll vertically (screen y = V3 + offsetY).
     */
    public void paint(Graphics g, int mode) {
        if (type != 3) {
            return;
        }
        Sprite s = resolveSprite();
        animation = s;
        if (s == null) {
            return;
        }
        int m = values[5];
        int frames = s.getFrameCount(m);
        if (frames <= 0) {
            return;
        }
        if (m != animMode || animFrame >= frames) {
            animMode = m;
            animFrame = 0;
            animTimer = s.getFrameDuration(m, 0);
        } else if (--animTimer <= 0) {
            animFrame = (animFrame + 1) % frames;
            animTimer = s.getFrameDuration(m, animFrame);
        }
        int x = values[2] - getOffsetX() + GameCanvas.offsetX;
        int y = values[3] + GameCanvas.offsetY;
        s.render(g, m, animFrame, x, y, 0, 0, 0);
    }

    private Sprite resolveSprite() {
        Sprite[] sprites = GameCanvas.cursorSprites;
        if (!hasSprite() || sprites == null || spriteIndex >= sprites.length) {
            return null;
        }
        return sprites[spriteIndex];
    }

    /** Saves V6 as one byte at saveData[pos]; returns pos + 1. */
    public int writeCell(int pos) {
        GameCanvas.saveData[pos] = (byte) values[6];
        return pos + 1;
    }

    /** Restores V6 from saveData[pos] unless it is 66 (unset); returns pos + 1. */
    public int readCell(int pos) {
        byte b = GameCanvas.saveData[pos];
        if (b != 66) {
            values[6] = b;
        }
        return pos + 1;
    }

    /** The cell of the current layer whose id (V1) is id, or null. */
    public static Cell find(int id) {
        if (GameCanvas.cellGrid == null) {
            return null;
        }
        Cell[] grid = GameCanvas.cellGrid[GameCanvas.currentLayer];
        if (grid == null) {
            return null;
        }
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] != null && grid[i].values[1] == id) {
                return grid[i];
            }
        }
        return null;
    }

    /** Index in cellBackup[currentLayer] of the cell whose id (V1) is id, or -1. */
    public static int indexOf(int id) {
        if (GameCanvas.cellBackup == null) {
            return -1;
        }
        Cell[] cells = GameCanvas.cellBackup[GameCanvas.currentLayer];
        if (cells == null) {
            return -1;
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null && cells[i].values[1] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Resets the static state (the random generator). */
    public static void reset() {
        seed = (int) System.currentTimeMillis();
    }

    /** A number in 0..n-1 (0 when n <= 0). */
    public static int nextRandom(int n) {
        seed = seed * 1103515245 + 12345;
        if (n <= 0) {
            return 0;
        }
        return ((seed >>> 16) & 0x7fff) % n;
    }
}
