import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	public static GloftCSIV midlet;

	public static GameCanvas instance;

	public static Thread gameThread;

	private static Graphics graphics;

	private static boolean exitRequested = false;

	public static boolean appPaused = true;

	private static int tickCount = 0;

	private static int lastTick = 0;

	private static int elapsed = 0;

	static long startTime = System.currentTimeMillis();

	private static boolean active = true;

	static int currentLevel;

	private static int[] flags;

	private static int[] bufferOffsets;

	private static byte[] dataBuffer;

	private static int scriptPos;

	private static byte[][][] chunkCache;

	private static byte[][][] animationData;

	private static byte[] entryTypes;

	private static int[] cellIndex;

	public static Sprite[] fonts = new Sprite[1];

	private static int pressedKeys;
	private static int heldKeys;
	private static int keysDown;
	private static int newPresses;
	private static int newReleases;
	private static boolean dirty;
	private static byte softLabelPalette;
	private static byte[] leftSoftLabel;
	private static byte[] rightSoftLabel;
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	private static int savedColor;
	private static int counter = 0;
	private static String[] debugOptionNames = new String[16];
	private static byte[] sequenceSteps = new byte[16];
	private static byte[][] debugKeySequences = new byte[16][];
	private static boolean[] debugOptionOn = new boolean[16];
	private static String[] debugLines = new String[16];
	private static boolean loaded = false;

	private static Image spriteSheet;

	private static Graphics backBuffer = (spriteSheet = Image.createImage(128, 160)).getGraphics();

	private static Image background;

	private static Graphics backGraphics;

	private static int bufferWidth;

	private static int sceneHeight;

	private static Image backImage;

	private static Graphics backGfx;

	private static int[] layerTileWidths;

	private static int[] layerTileHeights;

	private static Sprite[] layerSprites;

	public static short[][][] mapData;

	private static int[] columnIndexes;

	private static int[] layerRows;

	private static int[] layerCols;

	private static int cameraOffset;

	private static Graphics stateGraphics;

	private static byte[] actionBytes;

	private static int cursorMode;

	private static boolean hasPending;

	private static int delayCounter;

	private static boolean debugMode;

	private static boolean statusBarShown;

	private static boolean hintShown;

	private static int currentState;

	private static boolean softKeysDeferred;

	private static int fadeLevel;

	private static int focusIndex;

	private static int chosenRow;

	private static int cursorIndex;

	private static boolean menuOpen;

	private static long lastTickTime;

	private static Sprite currentSprite;

	private static Sprite portraitSprite;

	private static short activeEffect = -1;

	private static short[] itemIds;

	private static short[] attributes;

	private static Sprite[] actors;

	private static int[] resourceSizes;

	private static byte cacheSlot;

	private static short[] textHistory;

	private static int historyLength;

	private static int historyCursor;

	private static int lastFocus;

	private static int lastCursor;

	private static int originX;

	private static int originY;

	private static int panelWidth;

	private static int textBoxHeight;

	private static int textLineOffset;

	private static byte textPage;

	private static byte[] textPageLines;

	private static int textLineCount;

	private static int cursor;

	private static int frameCounter;

	private static int layoutStyle;

	private static boolean filterOn;

	private static boolean showTimer;

	private static short backArrow;

	private static short moreArrow;

	private static boolean textAtEnd;

	private static boolean isHidden;

	private static short[] digitFrames;

	private static short[] pendingSlotsA;

	private static short[] pendingSlotsB;

	private static boolean cursorSuppressed;

	public static int cameraX;

	private static int viewY;

	private static int viewPixelX;

	private static int viewPixelY;

	public static int offsetX;

	public static int offsetY;

	public static int viewWidth;

	private static int viewHeight;

	public static int clipX;

	public static int clipY;

	public static int clipW;

	public static int baseX;

	private static int viewArea;

	private static int viewOrigin = 0;

	private static int maxValue = 128;

	private static boolean isBusy;

	public static int blinkTimer;

	private static int blinkLimit;

	private static int blinkPeriod;

	private static boolean barsEnabled;

	private static int[] barValues;

	private static int[] barStates;

	private static int currentGroup;

	private static int loadedAnimationGroup;

	private static int savedGroup;

	private static int lastItem;

	private static boolean endingStarted;

	private static boolean aboutOpen;

	private static byte[][] textLines;

	public static int[] buttonBounds;

	private static int[][] matchBuf;

	private static int dirtyMask;

	private static int splashTime;

	public static Sprite[] cursorSprites;

	public static short[] menuPos;

	private static int drawFilter;

	private static int animX;
	private static int animY;
	public static Sprite[] uiSprites;
	private static Sprite[] iconSprites;
	private static Sprite screenLayer;
	private static int phase;
	private static boolean preloadReady;
	private static short[] playerStats;
	private static short[] flagValues;
	private static short[] bestScores;
	private static short[][] bestScoreTable;
	private static boolean starKeyEnabled;
	private static boolean hashKeyEnabled;
	private static boolean hasEvent;
	private static short[] menuData;
	private static short[] cursorPos;
	private static boolean cursorVisible;
	private static byte currentSet;
	private static byte choiceIndex;
	private static byte currentEntry;
	private static short starKeyIcon;
	private static short hashKeyIcon;
	private static short listUpArrow;
	private static short listDownArrow;
	private static short textUpArrow;
	private static short textDownArrow;
	private static short sliderLeftArrow;
	private static short sliderRightArrow;
	private static short panelLeftArrow;
	private static short panelRightArrow;
	private static short scrollUpArrow;
	private static short scrollDownArrow;
	private static short altLeftArrow;
	private static short altRightArrow;
	private static short shownTextId;
	private static short[][] panelSoftKeys;
	private static short[][] panelTiles;
	private static int[] levelPanels;
	private static short blockInput;
	private static int paintX;
	private static int paintY;
	private static int[] dirtyFlags;
	private static int[] clipFlags;
	private static int bandCount;
	private static short[] softKeyTable;
	private static boolean paused;
	private static int pendingCommand;
	private static short[][] entryIds;
	private static short[][] entryValues;
	private static short[][] entryKinds;
	private static int[] entryCounts;
	private static int[] cursorPositions;
	private static int[] stateStack;
	private static int[] entryScroll;
	private static int[] currentFrame;
	private static byte activeList;
	private static short pendingLink;
	private static byte prevSlot;
	private static byte lastSlot;
	private static int idleTimer;
	private static int scrollSpeed;
	private static int scrollTop;
	private static int scrollAccum;
	private static int scrollMin;
	private static int scrollMax;
	private static int rightSoftKey;
	private static int leftSoftKey;
	private static int[] activeIndices;
	private static int activeCount;
	private static int activeStart;
	private static int activeEnd;
	private static int activeOffset;
	private static int selectedIndex;
	private static boolean idleHintsOn;
	private static int elapsedTime;
	private static int[][] commandQueue;
	private static int animStep;
	private static int animIndex;
	private static int animTimer;
	private static String bannerText;
	private static int bannerIndex;
	private static int itemCount;
	private static int[] matchIndices;
	private static int selectedMatch;
	private static int menuMode;
	private static int actionMode;
	private static int panelFlag;
	private static boolean isEmptyPanel;
	private static int scoreTallyStep;
	private static boolean fullRedrawPending;
	private static boolean hasPendingAction;
	public static boolean frozen;
	private static short saveSlot;
	private static Sprite panelSprite;
	private static short panelImage;
	private static int matchTile;
	private static int velX;
	private static int velY;
	private static int anchorX;
	private static int anchorY;
	private static int curFixedX;
	private static int curFixedY;
	private static int pointX;
	private static int pointY;
	private static int cursorTargetX;
	private static int cursorTargetY;
	private static int speedX;
	private static int speedY;
	private static int bitFlags;
	private static int pendingFlag;
	private static int accelX;
	private static int accelY;
	private static int boxWidth;
	private static int boxHeight;
	private static int savedHintText;
	private static short[] buttonIds;
	private static int clipBaseX;
	private static int clipBaseY;
	private static int menuCursorX;
	private static int menuCursorY;
	private static boolean dragging;
	private static boolean isRightSide;
	private static int menuCursorRow;
	private static int moveDelta;
	private static int lockedTicks;
	private static boolean locked;
	private static short hoverId;
	private static short toolMarker;
	private static int repeatCount;
	private static byte[] glyphIndex;
	private static byte[] glyphWidths;
	private static short[] visibleFlags;
	private static short[] activeFlags;
	private static short[] enabledFlags;
	private static short[][] eventTable;
	private static short[][] itemGroups;
	private static short[] itemRecords;
	private static short[][] locationObjects;
	private static short[][] itemLinks;
	private static short[][] sceneTable;
	private static short[] toolTable;
	private static short[][] helpPages;
	private static short[][] groupIndices;
	public static Cell[][] cellGrid;

	/**
	 * Entity definitions (loader command 35): four shorts each, the type at +2, found through
	 * entityDefinitionOffsets by definition id. Cell.load reads the type of a record from them.
	 */
	static short[] entityDefinitions;
	static short[] entityDefinitionOffsets;
	private static Cell[][] cellCopy;
	public static Cell[][] cellBackup;
	private static Cell[][] actionTable;
	private static Cell[][] collisionTiles;
	private static Cell[][] triggers;
	private static Cell[][] chests;
	private static Cell[] activeCues;
	public static byte currentLayer = 0;
	private static short flagBits;
	private static byte[] cmdTypes;
	private static int[] cmdArgs;
	private static byte cmdCount;
	private static byte cmdPos;
	private static int nextMode;
	private static int groupCount;
	private static int entityCount;
	private static boolean gameOver;
	public static boolean blinkEnabled;
	private static short[] copyFrom;
	private static short[] copyTo;
	private static int copyIndex;
	private static short leftSpriteId;
	private static short activeTooltip;
	private static short[][] actionCodes;
	private static boolean[] highlighted;
	private static boolean isAwaiting;
	private static int bannerOffset;
	private static short[] pageTable;
	public static byte[] saveData;
	private static int[] levelValues;
	private static int cmdCurrent;
	private static int cmdNext;
	static boolean soundEnabled;
	private static int currentMusic;
	private static Player midiPlayer;
	private static byte[][] midiData = new byte[4][];
	private static int focusedItemId = -1;
	private static int loopCounter;
	private static short[] idMap = new short[64];
	private static Sprite[] bufferSprites = new Sprite[64];
	private static byte[] spriteLayers = new byte[64];
	private static short[] spriteX = new short[64];
	private static short[] spriteY = new short[64];
	private static byte[] bufferFlags = new byte[64];
	private static byte[] spriteFrameIdx = new byte[64];
	private static byte[] spriteTimers = new byte[64];
	private static byte[] spriteGroups = new byte[64];
	private static byte[] spriteModes = new byte[64];
	private static short[] spriteLastX = new short[64];
	private static short[] spriteLastY = new short[64];
	private static short[] spriteBoxX = new short[64];
	private static short[] spriteBoxY = new short[64];
	private static short[] spriteBoxW = new short[64];
	private static short[] spriteBoxH = new short[64];
	private static byte[] spriteNextFrame = new byte[64];
	private static byte[] spriteNextMode = new byte[64];
	private static short[] spriteEvents = new short[64];
	private static short[] spriteOnHit = new short[64];
	private static short[] spriteOnEnd = new short[64];
	private static byte[] bufferAttrs = new byte[64];
	private static byte[] spriteSubLayer = new byte[64];
	private static byte[] spriteZ = new byte[64];
	private static int[] boundsBuffer = new int[4];
	static final int[] emptyArray = {};
	public static final int[] emptyIndexList = {};
	private static byte[][][] frameGroups;
	private static short[] frameCounts;
	private static short[] frameIndex;
	private static int[][] frameOffsets;
	private static byte[][] frameTypes;
	private static boolean busy = false;
	private static boolean isQueued = false;
	private static int waitAction = -1;
	private static int waitTime = -1;
	private static int[][] frameParams;

	/**
	 * Bytes of arguments that follow a script opcode from 100 up, at opcode - 100: updateWorld and
	 * loadAnimation skip an opcode's arguments by it.
	 */
	private static final byte[] opcodeLengths = {
		4, 4, 6, 4, 4, 4, 4, 0, 0, 4,	// 100-109
		0, 0, 0, 2, 6, 2, 2, 2, 2, 0,	// 110-119
		0, 0, 0, 2, 0, 0, 4, 10, 0, 0,	// 120-129
		2, 0, 0, 4, 4, 0, 0, 0, 8, 0,	// 130-139
		0, 4, 6, 4, 6, 6, 4, 0, 0, 10,	// 140-149
		0, 0, 0, 0, 0, 6, 0, 4, 0, 0,	// 150-159
		0, 0, 0, 0 };			// 160-163
	private static byte[][] blobs;
	private static boolean frameReady;
	private static int[][] frameTargets;
	private static int pendingAnimation = -1;
	private static boolean animationReady = false;
	private static int[] noIndices = {};
	private static int[] tempIndices = new int[20];
	private static int keyCount;
	private static boolean levelLoaded;
	private static int[] keyHistory = new int[200];
	private static int currentLevelId;
	private static int currentSubLevel;
	private static boolean scrolling = false;
	private static long lastKeyTime = 0L;
	private static long keyTime = 0L;
    private static short[] tileFlags;

	private static final int KEY_UNIQUE = 256;

	private static final int KEY_PERSISTENT = 512;

    // Layout of one tile record inside a panelTiles row: eight shorts per tile.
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
     * Stride of softKeyTable, which setSoftKeys indexes: entry n starts at n * 3.
     */
    private static final int SOFT_KEY_STRIDE = 3;

    public static final int COL_TAN = 1691;

    public static final int COL_ORANGE = 3276;

    public static final int COL_BLACK = 0;

    private static final int COL_ROW_SELECTED = 616;

    private static final int COL_ROW_NORMAL = 2729;
    private static int filledCount;

	private static boolean containsResource(int resourceId) {
		for (int idx = 0; idx < resourceSizes.length; idx++) {
			if (resourceId == resourceSizes[idx]) {
				return true;
			}
		}

		return false;
	}

	private static Sprite findActor(int resourceId) {
		for (int idx = 0; idx < resourceSizes.length; idx++) {
			if (resourceId == resourceSizes[idx]) {
				return actors[idx];
			}
		}
		return null;
	}

	public GameCanvas() {

		this.setFullScreenMode(true);
		instance = this;

		flags = new int[16];
		bufferOffsets = new int[16];

		dataBuffer = new byte[256];
		currentLevel = -1;
		scriptPos = 0;

		currentGroup = -1;
		lastItem = -1;
		endingStarted = false;

		stateGraphics = graphics;

		lastTick = 0;

		Settings.init(midlet);
		actionBytes = new byte[8];

		debugMode = true;
		statusBarShown = true;
		hintShown = true;

		starKeyIcon = -1;
		hashKeyIcon = -1;

		itemIds = new short[64];
		attributes = new short[64];

		textHistory = new short[24];
		textPageLines = new byte[24];

		blinkTimer = -1;
		blinkLimit = -1;
		blinkPeriod = -1;

		barsEnabled = true;

		barValues = new int[12];
		barStates = new int[12];
		buttonBounds = new int[4];
		matchBuf = new int[2][5];

		activeCues = new Cell[4];
		for (int idx = 0; idx < 4; idx++) {
			activeCues[idx] = new Cell();
			activeCues[idx].setType(13);
		}

		menuPos = new short[4];

		animX = 0;
		animY = 0;

		uiSprites = new Sprite[8];

		iconSprites = new Sprite[8];

		menuData = new short[3];
		cursorPos = new short[3];
		cursorVisible = false;

		actors = new Sprite[1];
		resourceSizes = new int[1];

		cacheSlot = 0;

		fillMinusOne(menuData, -1);

		listUpArrow = -1;
		listDownArrow = -1;
		sliderLeftArrow = -1;
		sliderRightArrow = -1;

		altLeftArrow = -1;

		altRightArrow = -1;
		panelLeftArrow = -1;
		panelRightArrow = -1;
		scrollUpArrow = -1;

		scrollDownArrow = -1;
		cursorMode = -1;

		isAwaiting = false;
		bannerText = null;

		playerStats = new short[17];

		saveSlot = 0;

		flagValues = new short[3];
		for (int idx = 0; idx < flagValues.length; idx++) {
			flagValues[idx] = 0;
		}

		bestScores = new short[4];
		for (int idx = 0; idx < 4; idx++) {
			bestScores[idx] = 0;
		}

		bestScoreTable = new short[3][4];
		for (int idx = 0; idx < 3; idx++) {
			for (int sub = 0; sub < 4; sub++) {
				bestScoreTable[idx][sub] = 0;
			}
		}

		buttonIds = new short[6];
		for (int idx = 0; idx < buttonIds.length; idx++) {
			buttonIds[idx] = -1;
		}

		anchorX = 0;
		anchorY = 0;

		savedHintText = -1;
		gameOver = false;
		blinkEnabled = false;

		levelPanels = new int[16];
		for (int idx = 0; idx < levelPanels.length; idx++) {
			levelPanels[idx] = -1;
		}

		blockInput = 0;

		dirtyFlags = new int[27];
		clipFlags = new int[27];
		bandCount = -1;

		entryIds = new short[4][64];
		entryValues = new short[4][64];
		entryKinds = new short[4][64];
		entryCounts = new int[4];
		cursorPositions = new int[4];
		stateStack = new int[4];
		entryScroll = new int[4];
		currentFrame = new int[4];
		activeList = 0;

		pendingLink = -1;

		rightSoftKey = -1;
		leftSoftKey = -1;

		activeIndices = new int[13];
		selectedIndex = -1;

		animTimer = -1;
		menuMode = -1;
		matchTile = -1;

		fullRedrawPending = false;
		frozen = false;

		pendingFlag = -1;

		speedX = 14;
		speedY = 14;

		hoverId = -1;
		toolMarker = -1;
		repeatCount = 0;

		cmdTypes = new byte[60];
		cmdArgs = new int[60];

		flagBits |= 0xffff;
		flagBits = (short) (flagBits & ~(1 << 8));

		copyTo = new short[224];
		copyIndex = 0;

		leftSpriteId = -1;
		activeTooltip = -1;

		visibleFlags = new short[1];
		visibleFlags[0] = 1;
		visibleFlags[0] = 1;
		activeFlags = new short[1];
		activeFlags[0] = 1;
		activeFlags[0] = -1;
		activeFlags[0] = -1;
		activeFlags[0] = -1;
		activeFlags[0] = 1;
		activeFlags[0] = -1;
		activeFlags[0] = -1;

		digitFrames = new short[2];

		pendingSlotsA = new short[25];
		pendingSlotsB = new short[25];
		for (int idx = 0; idx < 25; idx++) {
			pendingSlotsA[idx] = -1;
			pendingSlotsB[idx] = -1;
		}

		loadInfoFile();

		pushState(3);

		setDebugOption(0, new byte[0], "Fps Counter");
		setDebugOption(1, new byte[0], "Free memory");
		setDebugOption(2, new byte[0], "Total memory");

		counter = 0;

		setDebugOption(10, copyBytes(new byte[0]), "All Chapters To State IsActive");
		setDebugOption(12, copyBytes(new byte[0]), "All Tools To State IsActive");
		setDebugOption(15, copyBytes(new byte[0]), "Fast dialog skip Enable");
		setDebugOption(11, copyBytes(new byte[0]), "All Difficulties Are Unlocked");
		setDebugOption(13, copyBytes(new byte[0]), "WinMinigame");
		setDebugOption(6, copyBytes(new byte[0]), "All Evidences To State IsFound");
		setDebugOption(9, copyBytes(new byte[0]), "Reset Save File");
		setDebugOption(3, copyBytes(new byte[0]), "Show Load step type");
		setDebugOption(7, copyBytes(new byte[0]), "All Suspects To State IsFound");
		setDebugOption(8, copyBytes(new byte[0]), "All Info to State IsFound");
		setDebugOption(14, copyBytes(new byte[0]), "ChooseMainObjective");
	}

	public final synchronized void showNotify() {
		clearInputState();
	}

	public final void hideNotify() {
		clearInputState();
	}

	public final void run() {
		startTime = System.currentTimeMillis();

		while (gameThread != null && !exitRequested) {
			Thread.yield();
			long now;
			// No frame while the flag is set or within 31 ms of the start time
			if (appPaused || (active && (now = System.currentTimeMillis() - startTime) >= 0 && now < 31)) {
				continue;
			}

			if (backBuffer != null) {

				renderFrame(backBuffer);
			}
			repaint();
			serviceRepaints();

			if (Settings.pendingUrl != null) {

				try {
					String url = Settings.pendingUrl;
					Settings.pendingUrl = null;
					midlet.platformRequest(url);

					Thread.sleep(200);
				} catch (Exception ex) {
				}

				exitRequested = true;
			}

			if (exitRequested) {
				break;
			}
		}

		midlet.destroyApp(true);
	}

	public final void paint(Graphics graphics) {
		if (spriteSheet != null) {
			graphics.drawImage(spriteSheet, 0, 0, 0);
			return;
		}
		renderFrame(graphics);
	}

    /*
     * Runs a game canvas on shared static state. renderFrame times each frame, advances key-sequence
     * detectors that switch debug slots on and off, and applies any switched slot to the level tables.
     * It then asks the top state of a state stack to update and draw, and paints the debug text over
     * the result. The stack keeps state ids in flags and script positions in bufferOffsets; pushState,
     * popState and replaceState keep them in step and notify updateState with a numeric phase. Tracks
     * 55 to 58 can be cached as bytes and played through one shared MIDI Player, and byte helpers pack
     * and unpack numbers.
     */

    private static void renderFrame(final Graphics g) {
        if (appPaused) { return; }

        long currentTime;
        elapsed = (int) ((currentTime = System.currentTimeMillis()) - startTime);
        startTime = currentTime;

        // Input collected since the last frame is copied out and then cleared, so keys that arrive
        // during this frame count toward the next one.
        pressedKeys = newPresses;
        heldKeys = keysDown;

        newPresses = 0;
        newReleases = 0;

        // Key sequences that toggle debug features such as the FPS, FM and TM lines.
        for (int slot = 0; slot < 16; slot++) {
            if (debugKeySequences[slot] == null || debugKeySequences[slot].length == 0) { continue; }

            // Each step is a key bit index turned into a mask. For the sequence {2,5}, pressing
            // mask 4 moves to step 1, and mask 32 then reaches the length, so the slot flips and
            // the step goes back to 0. A different key press (nonzero pressedKeys) restarts the
            // sequence.
            if (wasKeyPressed(1 << debugKeySequences[slot][sequenceSteps[slot]])) {
                if (++sequenceSteps[slot] >= debugKeySequences[slot].length) {
                    debugOptionOn[slot] = !debugOptionOn[slot];
                    sequenceSteps[slot] = 0;
                    if (debugOptionOn[slot] == false) { debugLines[slot] = null; }
                }
            } else if (pressedKeys != 0) { sequenceSteps[slot] = 0; }
        }

        // Clearing the flag makes this slot one-shot: completing the sequence again flips it back
        // on and runs it again. In group 1 it sets the first short of every 8-short item record to
        // 2 and reapplies every backup cell of the current layer.
        if (debugOptionOn[10]) {
            if (currentGroup == 1) {
                for (int i = 0; i < itemRecords.length / 8; i++) {
                    itemRecords[i << 3] = 2;
                }

                for (int i = 0; i < cellBackup[currentLayer].length; i++) {
                    Cell cell;
                    applyCellValue((cell = cellBackup[currentLayer][i]).id, 6, cell.getValue(1));
                }
                selectItem();
            }
            debugOptionOn[10] = false;
        }

        if (debugOptionOn[11]) {
            if (gameOver) { flagBits |= 256; }
            debugOptionOn[11] = false;
        }

        if (debugOptionOn[12]) {
            // Calls setToolState with offsets 0, 6, 12 and so on, one for each 6-short tool
            // record.
            for (int i = 0; i < toolTable.length / 6; i++) {
                setToolState(i * 6, 1);
            }
            buildActiveList();
            debugOptionOn[12] = false;
            writeSection(7);
        }

        if (debugOptionOn[15]) {
            debugOptionOn[15] = false;
        }

        if (debugOptionOn[13]) {
            debugOptionOn[13] = false;
        }

        if (debugOptionOn[6]) {
            // Works on 12-short records, but only records 4 to 30 change. A word with neither bit
            // 2 nor bit 4 in its low byte becomes 516, unless its high byte is 4, in which case it
            // keeps that high byte and gets low byte 4. Both results have low byte 4.
            for (int i = 2; i < tileFlags.length / 12; i++) {
                int offset = i * 12;
                short tileWord = tileFlags[offset];

                if (i > 3 && i < 31) {
                    if ((0x00FF & tileWord & 4) != 4 && (0x00FF & tileWord & 2) != 2) {
                        if ((0xFF00 & tileWord) != 1024) {
                            tileFlags[offset] = 516;
                        } else {
                            tileFlags[offset] = (short) (4 | (0xFF00 & tileWord));
                        }
                    }
                }
            }
            debugOptionOn[6] = false;
            writeSection(8);
            writeSection(9);
        }

        // Unlike the one-shot slots, this line is rebuilt on every frame while the slot is on.
        if (debugOptionOn[3]) { debugLines[3] = new StringBuffer().append("LST : ").append(cmdCurrent).append(" : ").append(cmdNext).toString(); }

        if (debugOptionOn[9]) {
            clearSaveData();
            saveGame();

            gameThread = null;
        }

        if (debugOptionOn[7]) {
            for (int i = 2; i < tileFlags.length / 12; i++) {
                int offset = i * 12;

                if (i > 31 && i < 35) { tileFlags[offset] = 4; }
            }
            debugOptionOn[7] = false;
            levelLoaded = true;
            writeSection(8);
            writeSection(9);
        }

        if (debugOptionOn[8]) {
            for (int i = 0; i < tileFlags.length / 12; i++) {
                int group;

                // The high byte of each record's second short selects an event group. A high byte
                // of 0xFF sign-extends to -1, and that record is skipped.
                if ((group = tileFlags[(i * 12) + 1] >> 8) != 0xFFFFFFFF) {
                    // From pair 6 onward, the low byte of each pair's first short becomes 1. For
                    // col 6 that is index 12.
                    for (short col = 6; col < eventTable[group].length / 2; col++) {
                        int idx = col << 1;
                        eventTable[group][idx] &= ~0xFF;
                        eventTable[group][idx] |= 1;

                    }
                }
            }
            debugOptionOn[8] = false;
            writeSection(8);
            writeSection(9);
        }

        if ((tickCount & 7) == 0) {
            // A frame of 0 ms leaves the line as it is until time has passed.
            if (debugOptionOn[0] && (counter += elapsed) > 0) {
                // fps holds tenths, so a counter of 400 gives 200, shown as "20.0".
                int fps = 80000 / counter;
                debugLines[0] = new StringBuffer().append("FPS : ").append(fps / 10).append(".").append(fps % 10).toString();
                counter = 0;
            }

            if (debugOptionOn[1]) {
                System.gc();
                final long freeBytes = Runtime.getRuntime().freeMemory();
                // The part after the dot is the remainder in bytes, not a decimal fraction: 2560
                // bytes show as "2.512".
                debugLines[1] = new StringBuffer().append("FM : ").append(freeBytes / 1024L).append(".").append(freeBytes % 1024L).toString();
            }

            if (debugOptionOn[2]) {
                final long totalBytes = Runtime.getRuntime().totalMemory();
                debugLines[2] = new StringBuffer().append("TM : ").append(totalBytes / 1024L).append(".").append(totalBytes % 1024L).toString();
            }
        }

        // Phase 2 runs with graphics set to null, and phase 3 then runs with this frame's
        // Graphics. graphics must hold g before drawDebugOverlay, which draws through it.
        graphics = null;
        updateState(currentLevel, 2);
        graphics = g;
        updateState(currentLevel, 3);

        drawDebugOverlay();

        // The remainder carries over. With lastTick 0 and an elapsed of 100, lastTick becomes 17
        // and one tick is added. At most one tick is added per frame, and a negative total, from a
        // clock that went backwards, resets to 0.
        if ((lastTick += elapsed) > 83) {
            lastTick -= 83;
            tickCount++;
        } else if (lastTick < 0) { lastTick = 0; }
    }

    /**
     * Loads the two buffers for the given chunk ids (-1 for none) and marks
     * them dirty when they differ from the current ones. The first is drawn
     * over the right soft key (rightSoftLabel), the second over the left (leftSoftLabel).
     */
    private static void setBufferPair(final int first, final int second) {
        // Ids are compared after a cast to short, so 65535 also counts as -1 and loads nothing.
        final byte[] rightLabel = (short) first == -1 ? null : getChunk((short) first);
        final byte[] leftLabel = (short) second == -1 ? null : getChunk((short) second);

        if (leftSoftLabel != leftLabel || rightSoftLabel != rightLabel) { dirty = true; }

        leftSoftLabel = leftLabel;
        rightSoftLabel = rightLabel;
    }

    /**
     * Prepares/creates a new MIDI player when necessary.
     *
     * @param track MIDI track number
     * @return 0 if successful; -1 if failed.
     */
    private static int prepareMusic(final int track) {
        // Asking again for the prepared track keeps the existing player.
        if (currentMusic == track) {
            if (midiPlayer != null) { return 0; } // Current MIDI track is already prepared.
        }

        if ((track >= 55) && (track <= 58)) {
            ByteArrayInputStream is = null;

            // Cached bytes are used first; otherwise the entry is read for this call only and is
            // not stored.
            if (midiData[track - 55] == null) {
                is = new ByteArrayInputStream(readEntry(track));
            } else {
                is = new ByteArrayInputStream(midiData[track - 55]);
            }

            try {
                // The old player is released before the new one is created, so only one Player
                // exists at a time.
                if (midiPlayer != null) {
                    midiPlayer.deallocate();
                    midiPlayer.stop();
                    midiPlayer.close();
                    midiPlayer = null;
                }

                midiPlayer = Manager.createPlayer(is, "audio/midi");
            } catch (final Exception ex) {
                currentMusic = -1;
                return -1;
            }
            currentMusic = track;
            return 0;
        }

        return -1;
    }

    /**
     * Caches the bytes of a MIDI track.
     *
     * @param track MIDI track number
     */
    private static void cacheMusic(final int track) {
        // Track numbers outside 55 to 58 are ignored.
        if ((track >= 55) && (track <= 58)) {
            midiData[track - 55] = readEntry(track);
            return;
        }
    }

    private static void stopMusic() {
        if (midiPlayer != null) {
            try {
                midiPlayer.stop();
            } catch (final Exception ex) {}
        }
    }

    /**
     * Plays a MIDI track.
     *
     * @param track MIDI track number
     */
    static void playMusic(final int track) {
        // Nothing plays unless soundEnabled is set.
        if (soundEnabled == false) { return; }
        if (track == -1) { return; }

        stopMusic();

        // For the current track no new player is made, so start resumes from where stopMusic
        // paused it.
        if (currentMusic != track) {
            if (prepareMusic(track) == -1) { return; }
        }

        if (midiPlayer != null) {
            try {
                midiPlayer.start();
            } catch (final Exception ex) {}
        }
    }

    /**
     * The sequence is read by renderFrame as key bit indices, one per step.
     */
    private static void setDebugOption(final int slot, final byte[] keySequence, final String label) {
        debugOptionNames[slot] = label;
        debugKeySequences[slot] = keySequence;
    }

    /**
     * Draw special in-game text on the screen for information purposes such as FPS, FM, TM, etc.
     */
    private static void drawDebugOverlay() {
        // Save the current clip and color ...
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
        savedColor = graphics.getColor();

        final Font font;
        final int lineHeight = (font = graphics.getFont()).getHeight() + 2;

        int y = 0, w = 0;

        // Lines are stacked from the top of the screen, and null slots take no space. Each box is
        // the text width plus 2 wide and the font height plus 2 tall, and the clip limits the fill
        // to that box.
        for (int i = 0; i < 16; i++) {
            if (debugLines[i] != null) {
                w = font.stringWidth(debugLines[i]) + 2;
                graphics.setClip(0, y, w, lineHeight);
                graphics.setColor(0xFFFFFFFE);
                graphics.fillRect(0, y, w, lineHeight);
                graphics.setColor(0x000000);
                graphics.drawString(debugLines[i], 1, y, Graphics.LEFT | Graphics.TOP);
                y += lineHeight;
            }
        }

        // Reset the canvas's state ...
        graphics.setColor(savedColor);
        // Restoring the saved color and clip keeps the overlay from affecting the next drawing.
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Little-endian: the bytes {0x34, 0x12} give 0x1234, always in the range 0 to 65535.
     */
    private static int readUnsignedShortLE(final byte[] b, final int i) {
        return (b[i] & 0xff) + ((b[i + 1] & 0xff) << 8);
    }

    /**
     * Big-endian, the opposite byte order from readUnsignedShortLE.
     */
    private static int readInt(final byte[] b, final int i) {
        return ((b[i] & 0xff) << 24) + ((b[i + 1] & 0xff) << 16) + ((b[i + 2] & 0xff) << 8) + (b[i + 3] & 0xff);
    }

    /**
     * Writes big-endian, matching readInt, and returns pos + 4 so that writes can be chained.
     */
    private static int writeInt(final byte[] target, int pos, final int v) {
        target[pos++] = (byte) (v >>> 24);
        target[pos++] = (byte) (v >> 16);
        target[pos++] = (byte) (v >> 8);
        target[pos++] = (byte) v;
        return pos;
    }

    /**
     * Writes the low byte first, matching readUnsignedShortLE, and returns pos + 2.
     */
    private static int writeShort(final byte[] target, int pos, final int v) {
        target[pos++] = (byte) v;
        target[pos++] = (byte) (v >> 8);
        return pos;
    }

    /**
     * Reads a count followed by count * inc shorts; a truncated stream
     * yields a partly filled array.
     */
    private static short[] readShortArray(final DataInputStream dataInputStream, final int inc) {
        try {
            // A count of 3 with an inc of 12 allocates 36 shorts. A stream that fails before the
            // count, or a negative count, returns null.
            final short ret[] = new short[dataInputStream.readInt() * inc];

            try {
                for (int i = 0; i < ret.length; i++) { ret[i] = dataInputStream.readShort(); }
            } catch (final Exception ex) {}

            return ret;
        } catch (final Exception ex) {
            return null;
        }
    }

    /**
     * Pushes a state onto the state stack.
     *
     * @param level Level/state id
     */
    private static void pushState(final int level) {
        // When the current top has its sign bit set, the bit is cleared and the state gets phase 4
        // before the new state is pushed.
        if (currentLevel >= 0 && (flags[currentLevel] & Integer.MIN_VALUE) != 0) {
            flags[currentLevel] &= Integer.MAX_VALUE;
            updateState(currentLevel, 4);
        }

        flags[++currentLevel] = level;
        bufferOffsets[currentLevel + 1] = scriptPos;
        // Phase 0 tells the new top state that it has just been pushed.
        updateState(currentLevel, 0);
    }

    private static void popState() {
        if ((flags[currentLevel] & Integer.MIN_VALUE) != 0) {
            flags[currentLevel] &= Integer.MAX_VALUE;
            updateState(currentLevel, 4);
        }

        // Phase 1 runs while the slot still holds the state id, and the slot is then set to -1.
        updateState(currentLevel, 1);
        flags[currentLevel--] = -1; // Clear the data at this level.
        scriptPos = bufferOffsets[currentLevel + 1]; // Restore the saved script position.
    }

    /**
     * currentLevel must be at least 0 before popState runs. With clearStackFlag false only the top
     * is replaced; with true the stack ends up holding just level.
     */
    private static void replaceState(final int level, final boolean clearStackFlag) {
        if (currentLevel >= 0) { popState(); }

        // Optionally unwind the whole stack.
        if (clearStackFlag) {
            while (currentLevel >= 0) popState();
        }

        pushState(level);
    }

    /*
     * Implements the per-state handlers of a Canvas-based game screen drawn at 128×160. dispatchState
     * takes a state number, an argument and a kind. For most states the argument is an index into
     * levelPanels. The kind picks the phase: 0 reads parameters from dataBuffer at
     * bufferOffsets[currentLevel] and sets up, 1 tears down, 2 reads keys and updates, 3 paints, 5
     * rebuilds the visible screen and 4 hides sprites. All states share static fields, such as cursor
     * lists, the dialog stack, the dirtyMask redraw bits, sprite handles and per-layer cue tables, so
     * values set in one phase are read in another. Screens change through pushState, popState and
     * replaceState, often after writing the next state's parameters at bufferOffsets[currentLevel + 1]
     * or queueing work with enqueue before pushing state 5, which is routed to runCommand.
     */

    // Runs one phase (kind) of the handler for the given state.
    private static void dispatchState(int state, int target, int kind) {
        // The state picks the handler and the kind picks its phase; states 5, 6 and 12 pass both
        // values unchanged to other methods, and unlisted states fall to default and do nothing.
        switch (state) {
            case 0: {
                // Update phase: while filtering, the list appears only when the cursor cannot
                // advance and the current item's bit is still clear.
                if (kind == 2) {
                    if (filterOn) {
                        // textAtEnd is the inverse of canAdvance and is recomputed on every update,
                        // so it tracks whether the cursor is stuck at the end.
                        if (!canAdvance()) {
                            textAtEnd = true;
                        } else {
                            textAtEnd = false;
                        }
                        // Reads the current item's bit in the 12-short record for getCameraX():
                        // word 7 + id / 16, bit id % 16 (item 21 is word 8, bit 5); the list is
                        // marked and pathed only while the bit is clear.
                        if ((tileFlags[getCameraX() * 12 + 7 + itemIds[chosenRow] / 16] & 1 << itemIds[chosenRow] % 16) == 0 && textAtEnd
                                && (panelSoftKeys[4][1] != 5 || leftSoftKey != 5)) {
                            panelSoftKeys[4][1] = 5;
                            dirty = true;
                            setSoftKeys(panelSoftKeys[levelPanels[currentLevel]][0], panelSoftKeys[levelPanels[currentLevel]][1]);
                        }
                        // Writes the next level's block as ints 2, 0, -1 and byte 1. This matches
                        // what state 2 reads in kind 0: menuMode 2, panelFlag 0, actionMode -1 and
                        // showPanel 1.
                        if (menuOpen) {
                            menuOpen = false;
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
                        if (!textAtEnd && advanceTextPage()) {
                            layoutTextBox();
                        } else if (!filterOn) {
                            if (busy) {
                                addKey(17);
                            }
                            popState();
                        } else if ((tileFlags[getCameraX() * 12 + 7 + itemIds[chosenRow] / 16] & 1 << itemIds[chosenRow] % 16) != 0) {
                            if (busy) {
                                addKey(17);
                            }
                            popState();
                            short endSound;
                            if ((endSound = actionTable[currentLayer][itemIds[chosenRow]].getParam(4)) >= 0) {
                                playAnimation(endSound);
                            }
                            currentState = 0;
                        }
                    } else if (wasKeyPressed(2064) && (textLineOffset != 0 || historyCursor < historyLength)) {
                        if (textLineOffset != 0) {
                            // textPage 0 and 1 both read entry 0, so index n uses entry n - 1
                            // and never goes below 0.
                            int prevPage = textPage > 0 ? textPage - 1 : 0;
                            textLineOffset -= textPageLines[prevPage];
                        } else if (historyCursor < historyLength) {
                            textLineOffset = 0;
                            historyCursor++;
                        }
                        layoutTextBox();
                        if (isHidden) {
                            fullRedrawPending = true;
                        }
                    } else if (wasKeyPressed(8256) && advanceTextPage()) {
                        layoutTextBox();
                    }
                    // While the item's bit is clear and the cursor is stuck, the horizontal keys
                    // move through the list and fire runs the chosen command from actionCodes row
                    // 11.
                    if (filterOn) {
                        if ((tileFlags[getCameraX() * 12 + 7 + itemIds[chosenRow] / 16] & 1 << itemIds[chosenRow] % 16) == 0 && textAtEnd) {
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
                                        setSpriteVisible(scrollUpArrow, false);
                                        setSpriteVisible(scrollDownArrow, false);
                                        hideSlot(levelPanels[currentLevel], 1);
                                        int command = 0xb0000 | hitIndex << 2 & 0xffff;
                                        processCommand(actionCodes[command >> 16][(command & 0xffff) + 2], actionCodes[command >> 16][(command & 0xffff) + 3]);
                                    }
                                }
                            }
                        } else {
                            // Once the bit is set or the cursor can move, the list and both scroll
                            // arrows are hidden every update.
                            hideSlot(4, 0);
                            setSpriteVisible(scrollUpArrow, false);
                            setSpriteVisible(scrollDownArrow, false);
                        }
                        if (focusIndex >= 0) {
                            if (busy) {
                                addKey(17);
                            }
                            popState();
                        }
                    }
                    // The world is updated before the '*'/'#' keys on every frame, whichever key was
                    // handled above.
                    updateWorld();
                    handleStarHashKeys();
                } else if (kind == 3) {
                    // Paint phase: the timer and soft-key bar are drawn first, then the panel is
                    // redrawn according to the dirtyMask bits.
                    updateTick();
                    if (hintShown) {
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
                            setSpriteVisible(activeEffect, (flags[currentLevel] & 0x7fffffff) == 0);
                        }
                        processTile(target, 31);
                        drawTextBox();
                        // The effect sprite is added once, 3 and 5 pixels inside the panel corner,
                        // and kept until exit removes it.
                        if (currentSprite != null) {
                            int effectX = originX + 3;
                            int effectY = originY + 5;
                            if (activeEffect == -1) {
                                activeEffect = addSprite(currentSprite, 0, effectX, effectY, 0, 0, 3, false, false, -1, -1, 0, 0);
                            }
                        }
                    } else if ((dirtyMask & 0x10) == 16) {
                        drawTextBox();
                        dirtyMask &= ~0x10;
                    }
                    // Sets the full-redraw bits after this frame's checks, so the full redraw
                    // happens on the next paint.
                    if (fullRedrawPending) {
                        dirtyMask |= 0x1f;
                        fullRedrawPending = false;
                    }
                    if (filterOn && textAtEnd
                            && (tileFlags[getCameraX() * 12 + 7 + itemIds[chosenRow] / 16] & 1 << itemIds[chosenRow] % 16) == 0) {
                        // The list panel is drawn 90 pixels to the left for any non-zero
                        // layoutStyle.
                        if (layoutStyle == 0) {
                            paintSlot(4, 0, 0);
                        } else {
                            paintSlot(4, -90, 0);
                        }
                        dirtyFlags[4] |= 1;
                    }
                } else if (kind == 0) {
                    // Reads five ints from this level's block: textHistory entry, options, scene
                    // index, panel width and text id.
                    scriptPos = bufferOffsets[currentLevel];
                    int historyEntry = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    int options = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    frameCounter = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    panelWidth = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    cursor = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    // Subtraction binds tighter than the shift, so this is (128 - panelWidth) / 2:
                    // a width of 100 gives originX 14, centring the panel.
                    originX = 128 - panelWidth >> 1;
                    layoutStyle = options & 0xf0;
                    // Bit 0x100 of options turns on filtering; isHidden additionally needs the
                    // current item's bit to be clear.
                    filterOn = (options & 0x100) == 256;
                    isHidden = (options & 0x100) == 256
                            && (tileFlags[getCameraX() * 12 + 7 + itemIds[chosenRow] / 16] & 1 << itemIds[chosenRow] % 16) == 0;
                    // The entry is pushed and the cursor placed at the new end, so the back key
                    // starts with no textHistory steps left.
                    textHistory[historyLength++] = (short) historyEntry;
                    historyCursor = historyLength;
                    if (filterOn) {
                        textAtEnd = false;
                        activeList = 0;
                        setLevelPanel(4);
                        setSpriteVisible(scrollUpArrow, false);
                        setSpriteVisible(scrollDownArrow, false);
                        panelSoftKeys[4][1] = 0;
                        showSlot(4, 1);
                    }
                    if (filterOn) {
                        // Records when the filtered list opened.
                        lastTickTime = System.currentTimeMillis();
                    }
                    currentSprite = null;
                    int scene;
                    // A scene index of -1 means no portrait; otherwise the sprite named by
                    // sceneTable field 2 is reused if loaded or else loaded into the cache.
                    if ((scene = frameCounter) != -1) {
                        short spriteId;
                        if (containsResource(spriteId = sceneTable[scene][2])) {
                            currentSprite = findActor(spriteId);
                        } else {
                            // Evict the cached sprite before loading the new one
                            resourceSizes[cacheSlot] = -235;
                            if (actors[cacheSlot] != null) {
                                actors[cacheSlot].release();
                            }
                            actors[cacheSlot] = null;
                            System.gc();
                            resourceSizes[cacheSlot] = spriteId;
                            actors[cacheSlot] = createSprite(spriteId, 0, true, false);
                            currentSprite = actors[cacheSlot];
                            // cacheSlot is set back to 0 after each load.
                            cacheSlot = 0;
                        }
                        if (showTimer) {
                            // Scenes 5 and up centre the view 60 pixels right of the middle: with
                            // viewWidth 128 the x is 124 instead of 64.
                            centerView((scene >= 5 ? 60 : 0) + (viewWidth >> 1), viewHeight >> 1);
                        }
                    }
                    // Clears per-open counters; textPageLines[0] = 3 makes the first back step
                    // cost 3 credits.
                    activeEffect = -1;
                    textLineOffset = 0;
                    textPage = 0;
                    textPageLines[0] = 3;
                    lastFocus = -1;
                    lastCursor = -1;
                    backArrow = -1;
                    moreArrow = -1;
                    scoreTallyStep = 0;
                } else if (kind == 1) {
                    // Exit phase: removes the effect sprite, marks panel 4 with 5 and empties the
                    // textHistory and scene fields.
                    if (activeEffect != -1) {
                        clearSpriteDirty(activeEffect);
                        markSpriteRemoved(activeEffect);
                        activeEffect = -1;
                    }
                    panelSoftKeys[4][1] = 5;
                    currentSprite = null;
                    cursor = -1;
                    frameCounter = -1;
                    textAtEnd = false;
                    historyLength = 0;
                    historyCursor = 0;
                    isAwaiting = false;
                } else if (kind == 5) {
                    // Resume phase: with filtering on, the row-11 menu and the '*'/'#' keys are rebuilt
                    // before the screen is refreshed.
                    if (filterOn) {
                        setFocusedItem(activeCues[currentLayer].getParam(7), 4);
                        setStarHashKeys(2579, 5, activeCues[currentLayer].getParam(8), activeCues[currentLayer].getParam(9));
                        loadLayer(11, 2560, 0);
                    }
                    refreshScreen();
                    // Counts resumes and rebuilds the row before the soft keys are set, so they see
                    // the fresh row.
                    scoreTallyStep++;
                    layoutTextBox();
                    // Soft keys 10 while a scene id is set, otherwise 9 at location 1 and 8 elsewhere.
                    setSoftKeys(cursorMode >= 0 ? 10 : currentGroup == 1 ? 9 : 8, 0);
                    clearStarKey();
                    clearHashKey();
                    if (activeEffect != -1) {
                        setSpriteVisible(activeEffect, true);
                    }
                    // The scroll arrows come back only under the same condition that paints the
                    // list.
                    if (filterOn && (tileFlags[getCameraX() * 12 + 7 + itemIds[chosenRow] / 16] & 1 << itemIds[chosenRow] % 16) == 0 && textAtEnd) {
                        if (scrollUpArrow != -1) {
                            setSpriteVisible(scrollUpArrow, true);
                        }
                        if (scrollDownArrow != -1) {
                            setSpriteVisible(scrollDownArrow, true);
                        }
                    }
                    // Clears value 7 of slot 9 (the hint bar's text) and forgets savedHintText.
                    setSlotValue(9, 7, -1);
                    savedHintText = -1;
                } else if (kind == 4) {
                    // Pause phase: hides the effect and both scroll arrows without freeing them.
                    if (activeEffect != -1) {
                        setSpriteVisible(activeEffect, false);
                    }
                    if (scrollUpArrow != -1) {
                        setSpriteVisible(scrollUpArrow, false);
                    }
                    if (scrollDownArrow != -1) {
                        setSpriteVisible(scrollDownArrow, false);
                    }
                }
                return;
            }

            // State 1 handles a location view: its block names the location, whose resources are
            // queued and whose cues drive layout, the '*'/'#' keys, the soft keys and music.
            case 1: {
                if (kind == 2) {
                    // Events and world are stepped before input, and fire always issues command
                    // 25.
                    updateCursor();
                    updateSelection();
                    updateWorld();
                    if (wasKeyPressed(262176)) {
                        processCommand(25, 0);
                    }
                    // At location 4, a selected backup cell whose field 5 is 11 switches the soft
                    // keys to 8962.
                    if (currentGroup == 4 && cellBackup[currentLayer] != null && selectedIndex != -1
                            && selectedIndex < cellBackup[currentLayer].length
                            && cellBackup[currentLayer][selectedIndex].getParam(5) == 11) {
                        setSlotValue(9, 7, 8962);
                    }
                    handleStarHashKeys();
                } else if (kind == 3) {
                    drawLayer();
                    // Item states are refreshed only when flagBits bit 8 is set and
                    // playerStats[16] is not 2.
                    if (playerStats[16] != 2 && (flagBits & 8) == 8) {
                        updateItemStates();
                    }
                    if (cursorVisible) {
                        // The box is the text width plus 16; for text 70 wide it is 86, and an x
                        // of 60 is moved left to 128 - 86 = 42.
                        int textBoxWidth = fonts[0].textWidth(getChunk(cursorPos[2]), -1, -1, false, false) + 8 + 8;
                        if (cursorPos[0] + textBoxWidth > 128) {
                            cursorPos[0] = (short) (128 - textBoxWidth);
                        } else if (cursorPos[0] < 0) {
                            cursorPos[0] = 0;
                        }
                        fillBorderedRect(cursorPos[0], cursorPos[1], textBoxWidth, 19, 0, -2236963);
                        drawFrameById(cursorPos[2], cursorPos[0], cursorPos[1], textBoxWidth, 19, 2560);
                    }
                    updateTick();
                    if (hintShown) {
                        paintSlot(9, 0, 0);
                        drawBars();
                    }
                    // The banner is drawn only while bitFlags bit 0x1000 is clear and blockInput
                    // is 0.
                    if (bannerText != null && (bitFlags & 0x1000) != 4096 && blockInput == 0) {
                        computeSelectionBounds(bannerIndex);
                        // Centres the 120-wide banner on the button and clamps it to 1..viewWidth
                        // - 121. A button at x 50 and width 20 gives 0, which is raised to 1. The
                        // banner sits 18 pixels above the button.
                        int bannerX = clampValue(buttonBounds[0] + (buttonBounds[2] >> 1) - 60, 1, viewWidth - 120 - 1);
                        int bannerY = buttonBounds[1] - 15 - 3;
                        graphics.setClip(0, 0, 128, 160);
                        fillBorderedRect(bannerX, bannerY, 120, 15, 0, -2236963);
                        drawSpriteData(bannerText.getBytes(), bannerX, bannerY, 120, 15, 2560, 0);
                    }
                } else if (kind == 0) {
                    // Kind 0 reads the location id, then selects group 2 and saves before queueing
                    // the location's loading steps.
                    scriptPos = bufferOffsets[currentLevel];
                    currentGroup = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    writeSection(2);
                    saveGame();
                    // The draw filter is 19 when flagBits has bit value 8 set, otherwise 3.
                    drawFilter = (flagBits & 8) == 8 ? 19 : 3;
                    // Each location owns eight shorts in itemRecords, so location 3 starts at
                    // index 24.
                    int record = currentGroup << 3;
                    short primaryResource = itemRecords[record + 3];
                    short secondaryResource = itemRecords[record + 4];
                    // Step 38 is queued only if a location was visited before; the steps then run
                    // through the primary resource seven times and the secondary once.
                    enqueue(53, -1);
                    if (lastItem > -1) {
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
                    selectedIndex = -1;
                    isBusy = false;
                    filterOn = false;
                } else if (kind == 1) {
                    // Exit phase: clears pending targets and remembers this location as the last
                    // one visited.
                    matchBuf[1][0] = -1;
                    matchBuf[1][1] = -1;
                    matchBuf[1][2] = -1;
                    matchBuf[1][4] = -1;
                    matchBuf[1][3] = -1;
                    lastItem = currentGroup;
                    blinkTimer = -1;
                    removeKey(13);
                    // Leaving the saved location applies the selected attributes and saves again.
                    if (savedGroup == currentGroup) {
                        applySelectedAttrs();
                        saveGame();
                    }
                    resetMatchTable();
                    setSlotValue(9, 4, 3);
                    setSlotValue(9, 3, 4);
                    int record = currentGroup << 3;
                    short resource;
                    // Field 5 of -1 means no resource table; otherwise the table named by its high
                    // byte is dropped.
                    if ((resource = itemRecords[record + 5]) != -1) {
                        chunkCache[resource >> 8] = null;
                    }
                    isBusy = false;
                    cursorVisible = false;
                    cursorSuppressed = false;
                    hasEvent = false;
                    // Clears flag 16384 on each of the 25 pending slot pairs that has both halves
                    // set, then resets the pair to -1.
                    for (int slotIndex = 0; slotIndex < 25; slotIndex++) {
                        if (pendingSlotsA[slotIndex] != -1 && pendingSlotsB[slotIndex] != -1) {
                            clearSlotFlag(pendingSlotsA[slotIndex], pendingSlotsB[slotIndex], LAYER_FLASH);
                            pendingSlotsA[slotIndex] = -1;
                            pendingSlotsB[slotIndex] = -1;
                        }
                    }
                } else if (kind == 5) {
                    // Resume phase: the viewport is the 128×96 band starting at y 16.
                    resetPosition(0, 16, 128, 96);
                    if (layerSprites[currentLayer] != null && mapData[currentLayer] != null) {
                        // With a layer map, viewArea is rows times tile height (12 rows of 8 gives
                        // 96); otherwise it is the view height.
                        viewArea = layerRows[currentLayer] * layerTileHeights[currentLayer];
                        calcOffset();
                    } else {
                        viewArea = viewHeight;
                    }
                    // Buttons and the cue group are rebuilt on first entry or when the first
                    // button's buffer flag exceeds 12.
                    if (!isBusy || bufferFlags[buttonIds[0]] > 12) {
                        resetCursorSprites();
                        initFrameSprites();
                        placeCursor(activeCues[currentLayer].getParam(4), activeCues[currentLayer].getParam(5));
                        // & binds before |, so the cue's field 6 replaces the low bits while bits
                        // 0xf000 of the old value stay; bit 0x800 places the two scroll sprites.
                        if (((bitFlags = activeCues[currentLayer].getParam(6) | bitFlags & 0xf000) & 0x800) == 2048) {
                            setButtonSprite(uiSprites[2], 0, 10, 2, 0);
                            setButtonSprite(uiSprites[2], 1, 11, 2, 0);
                        }
                    }
                    showCursor();
                    setFocusedItem(activeCues[currentLayer].getParam(7), 4);
                    hideSlot(11, 12);
                    hideSlot(11, 13);
                    // The hint text defaults to 4100; a selected backup cell of type 11 uses 8962, and
                    // any other case also forgets savedHintText.
                    int hintText = 4100;
                    if (cellBackup[currentLayer] != null && selectedIndex != -1 && selectedIndex < cellBackup[currentLayer].length
                            && cellBackup[currentLayer][selectedIndex].getParam(5) == 11) {
                        hintText = 8962;
                    } else {
                        savedHintText = -1;
                    }
                    setStarHashKeys(hintText, 5, activeCues[currentLayer].getParam(8), activeCues[currentLayer].getParam(9));
                    // Entering the location and writing tile flags come before the soft keys and
                    // location-specific setup, which rely on the entered location.
                    writeTileInfo(currentGroup);
                    writeTileFlags();
                    setSoftKeys(activeCues[currentLayer].getParam(10), activeCues[currentLayer].getParam(11));
                    bandCount = 0;
                    // Location 1 picks item 3 unless an event is selected and uses hint text 4099;
                    // location 3 targets the next entry and rebuilds the buttons.
                    if (currentGroup == 1) {
                        if (selectedIndex <= 0) {
                            selectItem();
                        }
                        setStarHashKeys(4099, 5, activeCues[currentLayer].getParam(8), activeCues[currentLayer].getParam(9));
                        autoSelectTarget();
                        setFocusedItem(activeCues[currentLayer].getParam(7), 4);
                    } else if (currentGroup == 3) {
                        selectNextTarget(false, true);
                        resetCursorSprites();
                        initFrameSprites();
                        bitFlags = activeCues[currentLayer].getParam(6) | bitFlags & 0xf000;
                    } else if (currentGroup == 4 && levelLoaded) {
                        for (int i = 0; i < cellBackup[currentLayer].length; i++) {
                            setCellValue(cellBackup[currentLayer][i].id, 6, cellBackup[currentLayer][i].getValue(1));
                        }
                    }
                    // Pending targets are packed as (high << 16) | low
                    int movePacked;
                    // A target of 0x00280030 becomes moveCursorTo(40, 48); -1 skips it. Entries 1
                    // and 4 are cleared on exit but not applied here.
                    if ((movePacked = matchBuf[1][0]) != -1) {
                        moveCursorTo(movePacked >> 16, movePacked & 0xffff);
                    }
                    int computePacked;
                    if ((computePacked = matchBuf[1][2]) != -1) {
                        setCursorTarget(computePacked >> 16, computePacked & 0xffff);
                    }
                    int centerPacked;
                    if ((centerPacked = matchBuf[1][3]) != -1) {
                        centerView(centerPacked >> 16, centerPacked & 0xffff);
                    }
                    // Clears the selected event and restarts the event timer with a delay of 4
                    // before marking the scene ready.
                    selectedIndex = -1;
                    animStep = 4;
                    animIndex = 0;
                    isBusy = true;
                    if (loaded && activeCues[currentLayer].getParam(12) != -1) {
                        stopMusic();
                        playMusic(activeCues[currentLayer].getParam(12));
                        loaded = false;
                    }
                } else if (kind == 4) {
                    // Pause phase: leaves the location and refreshes item states under the same
                    // condition as painting.
                    storeViewState(1);
                    if (playerStats[16] != 2 && (flagBits & 8) == 8) {
                        updateItemStates();
                    }
                }
                return;
            }

            // State 2 shows a list of matching items (menuMode 0 to 2) or a three-entry menu
            // (menuMode 3).
            case 2: {
                if (kind == 2) {
                    if (menuMode != 3) {
                        if (wasKeyPressed(8256)) {
                            // Vertical keys step the selected match; horizontal keys move the
                            // panel cursor and force a full redraw.
                            selectMatch(selectedMatch + 1, target);
                        } else if (wasKeyPressed(2064)) {
                            selectMatch(selectedMatch - 1, target);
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
                                focusIndex = matchIndices[selectedMatch];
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
                        }
                    } else if (wasKeyPressed(393248) && !isEmptyPanel) {
                        int hitIndex;
                        if ((hitIndex = findMatchingIndex(10)) != -1) {
                            int command = 0xa0000 | hitIndex << 2 & 0xffff;
                            processCommand(actionCodes[command >> 16][(command & 0xffff) + 2], actionCodes[command >> 16][(command & 0xffff) + 3]);
                        }
                    } else if (wasKeyPressed(81920)) {
                        popState();
                    }
                    // The '*'/'#' keys are handled before the world update here, the reverse of state 0.
                    handleStarHashKeys();
                    updateWorld();
                } else if (kind == 3) {
                    // Paint phase: everything redraws only when all five dirty bits are set, and
                    // they are cleared at the end.
                    if ((dirtyMask & 0x1f) == 31) {
                        refreshState(target);
                        // The layer is drawn under the plain item list; menu mode, action mode or
                        // panelFlag 32 use processTile instead.
                        if (menuMode != 3 && actionMode == -1 && panelFlag != 32) {
                            drawLayer();
                        } else {
                            processTile(target, 31);
                        }
                        updateTick();
                        if (hintShown) {
                            paintSlot(9, 0, 0);
                            drawBars();
                        }
                        if (menuMode == 3) {
                            activeList = 2;
                        } else {
                            activeList = 0;
                        }
                        paintSlot(levelPanels[target], 0, 0);
                        // The selected item's sprite is drawn in rect 10 of the panel, clipped to
                        // that rect.
                        if (menuMode != 3 && panelSprite != null && selectedMatch != -1) {
                            loadSlotRect(levelPanels[target], 10);
                            int frameX = buttonBounds[0];
                            int frameY = buttonBounds[1];
                            int frameWidth = buttonBounds[2];
                            int frameHeight = buttonBounds[3];
                            stateGraphics.setClip(frameX, frameY, frameWidth, frameHeight);
                            if (menuMode != 1) {
                                // transformSprite replaces buttonBounds with the sprite's size after
                                // the rect was copied out: a 36-wide rect and a 20-wide sprite
                                // give an x shift of 8. Mode 1 skips the centring.
                                transformSprite(panelSprite, -1, panelImage);
                                frameX += (frameWidth - buttonBounds[2]) / 2;
                                frameY += (frameHeight - buttonBounds[3]) / 2;
                            }
                            panelSprite.drawFrame(stateGraphics, panelImage, frameX, frameY, 0, 0, 0);
                        }
                        dirtyMask &= ~0x1f;
                    }
                } else if (kind == 0) {
                    // Reads menuMode, panelFlag and actionMode as ints and then showPanel as a
                    // single byte.
                    scriptPos = bufferOffsets[currentLevel];
                    menuMode = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    panelFlag = readInt(dataBuffer, scriptPos);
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
                            setLevelPanel(0);
                        } else {
                            setLevelPanel(1);
                        }
                        int panelSlot = levelPanels[target];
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
                            setWait(7, 0);
                        }
                        setLevelPanel(2);
                        if (countByType(0, 0, -1) > 0) {
                            collectByType(0, 0, -1);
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
                                actionCodes[10][0] = 4;
                            } else {
                                actionCodes[10][0] = 16;
                            }
                        } else {
                            actionCodes[10][0] = 16;
                        }
                        if (countByType(1, 0, -1) > 0) {
                            actionCodes[10][4] = 4;
                        } else {
                            actionCodes[10][4] = 16;
                        }
                        if (countByType(2, 0, -1) > 0) {
                            actionCodes[10][8] = 4;
                        } else {
                            actionCodes[10][8] = 16;
                        }
                        // The menu counts as empty only when all three entries have status 16, and
                        // then vertical keys and fire are ignored.
                        isEmptyPanel = actionCodes[10][0] == 16 && actionCodes[10][4] == 16 && actionCodes[10][8] == 16;
                    }
                    selectedMatch = 0;
                    hasPendingAction = false;
                    // Panel slot 1 is marked 0 unless this is the menu or a shown panel with an
                    // action.
                    if ((showPanel == 0 || actionMode == -1) && menuMode != 3) {
                        panelSoftKeys[levelPanels[target]][1] = 0;
                    }
                } else if (kind == 1) {
                    // Exit phase: menu mode unfreezes and resets list 2; every mode then clears
                    // the matches and leaves menuMode at 3.
                    if (menuMode == 3) {
                        frozen = false;
                        if (busy) {
                            addKey(17);
                        }
                        resetEntries(2);
                        cursorPositions[2] = 0;
                        entryScroll[2] = 0;
                        currentFrame[2] = 0;
                    }
                    itemCount = 0;
                    matchIndices = null;
                    panelSprite = null;
                    hintShown = true;
                    if (menuMode != 3) {
                        dirtyMask |= 0x1f;
                        menuMode = 3;
                    }
                    panelSoftKeys[levelPanels[target]][1] = 5;
                } else if (kind == 5) {
                    // Resume phase: an item panel rebuilds its list and draws arrows when more
                    // than one item matches.
                    hintShown = false;
                    if (menuMode != 3) {
                        hintShown = true;
                        clearStarKey();
                        clearHashKey();
                        dirtyMask |= 0x1f;
                        collectByType(menuMode, panelFlag, actionMode);
                        loadSlotRect(levelPanels[target], 2);
                        if (itemCount > 1) {
                            // The arrows sit 7 pixels inside each side of rect 2 and are centred
                            // for a 12-pixel height: a rect at y 40, 30 high puts them at y 49.
                            showArrowPair(buttonBounds[0] + 7, buttonBounds[1] + (buttonBounds[3] - 12) / 2,
                                    buttonBounds[0] + buttonBounds[2] - 7, buttonBounds[1] + (buttonBounds[3] - 12) / 2, 2);
                        }
                        if (!appPaused) {
                            // The selection is re-applied only when appPaused is false.
                            selectMatch(selectedMatch, target);
                        }
                    } else {
                        hintShown = true;
                        clearStarKey();
                        clearHashKey();
                        setSlotValue(9, 7, 4096);
                        savedHintText = -1;
                        activeList = 2;
                        loadLayer(10, 2560, 2);
                    }
                    refreshScreen();
                    // When the HUD is visible and the world is not frozen, slot 9 value 7 becomes
                    // 4104.
                    if (showTimer && !frozen) {
                        hintShown = true;
                        setSlotValue(9, 7, 4104);
                        savedHintText = -1;
                    }
                }
                return;
            }

            // State 3 runs startup: each phase waits until splashTime reaches 3000, then the splash
            // is released and the game start is queued.
            case 3: {
                if (kind == 2) {
                    if (splashTime < 0) {
                        splashTime = 0;
                    }
                    splashTime += elapsed;
                    if (phase == 0) {
                        // From 0 the step goes to 1 then 2, after which it is set to -100 and
                        // incremented to -99, so it is negative from the third update on.
                        if (cmdCount != 1 && cmdCount != 0) {
                            cmdCount = -100;
                        }
                        cmdCount++;
                        if (!preloadReady) {
                            preloadReady = removeKey(4);
                        }
                        // The first screen is left only when the time has passed, key 4 was seen
                        // and the step counter has finished.
                        if (splashTime >= 3000 && preloadReady && cmdCount < 0) {
                            loadScreen(37, 0, 1);
                        }
                    } else if (phase == 1) {
                        // Runs one loading step per update: step 0 loads the font, 1 the counts
                        // and 2 unloads group 2; the next update hits default and sets -100, so
                        // each step runs once.
                        switch (cmdCount) {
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
                                cmdCount = -100;
                                break;
                        }
                        cmdCount++;
                        if (!preloadReady) {
                            preloadReady = removeKey(4);
                        }
                        // After the steps and the wait, the splash sprite is detached and
                        // released, and the timer and step restart for phase 2.
                        if (splashTime >= 3000 && cmdCount < 0) {
                            removeSpritesOf(screenLayer, 0);
                            screenLayer.release();
                            screenLayer = null;
                            System.gc();
                            splashTime = 0;
                            cmdCount = 0;
                            phase = 2;
                            preloadReady = false;
                        }
                    } else if (phase == 2 && splashTime >= 3000) {
                        enqueue(39, 1);
                        enqueue(39, 2);
                        enqueue(39, 3);
                        enqueue(2, 8);
                        enqueue(3, -1);
                        enqueue(0, -1);
                        enqueue(8, -1);
                        enqueueDefaults();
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
                } else if (kind == 3) {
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
                        drawFrameById(2583, 0, 0, 128, 160, 2624);
                    }
                } else if (kind == 0) {
                    // Entry phase: resets the id map and sprite slots, loads group 7 and opens
                    // screen 36.
                    loopCounter = 0;
                    for (short index = 0; index < 64; index++) {
                        idMap[index] = index;
                        bufferSprites[index] = null;
                    }
                    loadGroup(7);
                    loadScreen(36, 0, 0);
                } else if (kind == 1) {
                    // Exit drops group 7.
                    animationData[7] = null;
                } else if (kind == 5) {
                    // Resume shows the splash sprite if it is still held.
                    if (screenLayer != null) {
                        setSpriteVisible(findSprite(screenLayer, 0), true);
                    }
                }
                return;
            }

            // State 4 runs an item-and-answer flow through currentState: choose an item, choose an
            // answer, judge it, then check the item chosen in a pushed list.
            case 4: {
                if (kind == 2) {
                    updateSelection();
                    // The deferred soft keys from kind 0 are set on the first update where isQueued
                    // is true.
                    if (softKeysDeferred && isQueued) {
                        setSoftKeys(activeCues[currentLayer].getParam(10), activeCues[currentLayer].getParam(11));
                        softKeysDeferred = false;
                    }
                    // The flow is stepped only while blinkTimer is negative; otherwise only
                    // events, world and the '*'/'#' keys update.
                    if (blinkTimer < 0) {
                        // The start time restarts on moving into step 0 or 1 from another step.
                        if (currentState != fadeLevel && (currentState == 0 || currentState == 1)) {
                            lastTickTime = System.currentTimeMillis();
                        }
                        fadeLevel = currentState;
                        switch (currentState) {
                            case 0:
                                showSlot(3, 0);
                                showSlot(levelPanels[currentLevel], 1);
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
                                        setSpriteVisible(scrollUpArrow, false);
                                        setSpriteVisible(scrollDownArrow, false);
                                        chosenRow = cursorPositions[activeList];
                                        currentState = 1;
                                        collectVisible();
                                        checkTriggers(commandQueue, -1, -1);
                                    }
                                }
                                break;
                            case 1: {
                                Cell cell;
                                // An item whose answer cell has field 5 of -1 skips answer
                                // selection: it plays that cell's field-0 animation if positive
                                // and goes straight to step 2 with answer 0.
                                if ((cell = Cell.find(actionTable[currentLayer][itemIds[chosenRow]].getParam(2))).getParam(5) == -1) {
                                    hideSlot(3, 0);
                                    setSpriteVisible(scrollUpArrow, false);
                                    setSpriteVisible(scrollDownArrow, false);
                                    cursorIndex = 0;
                                    short sound;
                                    if ((sound = cell.getParam(0)) > 0) {
                                        playAnimation(sound);
                                    }
                                    currentState = 2;
                                    checkTriggers(commandQueue, -1, -1);
                                    break;
                                }
                                showSlot(3, 0);
                                showSlot(levelPanels[currentLevel], 1);
                                // While answers are listed, value 8 of slot 9 shows the item's
                                // field 0.
                                setSlotValue(9, 8, actionTable[currentLayer][itemIds[chosenRow]].getParam(0));
                                setStatusValue(9, 8, 0);
                                if (focusedItemId != actionTable[currentLayer][itemIds[chosenRow]].getParam(0)) {
                                    focusedItemId = actionTable[currentLayer][itemIds[chosenRow]].getParam(0);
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
                                        setSpriteVisible(scrollUpArrow, false);
                                        setSpriteVisible(scrollDownArrow, false);
                                        setSlotValue(9, 8, -1);
                                        setStatusValue(9, 8, 0);
                                        if (focusedItemId != -1) {
                                            focusedItemId = -1;
                                        }
                                        cursorIndex = cursorPositions[activeList];
                                        short sound;
                                        if ((sound = Cell.find(attributes[cursorIndex]).getParam(0)) > 0) {
                                            playAnimation(sound);
                                        }
                                        currentState = 2;
                                        checkTriggers(commandQueue, -1, -1);
                                    }
                                }
                                break;
                            }
                            case 2: {
                                // For an unsolved item with answers, each judgement raises
                                // playerStats[14], and also playerStats[13] when answer field 3 is
                                // 1.
                                Cell answer = Cell.find(attributes[cursorIndex]);
                                if (Cell.find(actionTable[currentLayer][itemIds[chosenRow]].getParam(2)).getParam(5) != -1
                                        && (tileFlags[getCameraX() * 12 + 7 + itemIds[chosenRow] / 16] & 1 << itemIds[chosenRow] % 16) == 0) {
                                    if (answer.getParam(3) == 1) {
                                        playerStats[13]++;
                                    }
                                    playerStats[14]++;
                                }
                                // An answer with field 3 equal to 1 plays its field-1 animation
                                // and moves to step 3; any other answer returns to step 1.
                                if (answer.getParam(3) == 1) {
                                    short sound;
                                    if ((sound = answer.getParam(1)) > 0) {
                                        playAnimation(sound);
                                    }
                                    currentState = 3;
                                } else {
                                    currentState = 1;
                                    collectVisible();
                                }
                                checkTriggers(commandQueue, -1, -1);
                                break;
                            }
                            case 3: {
                                // On an unsolved item, playerStats[12] counts checks and
                                // playerStats[11] counts successful ones.
                                boolean solved = containsItem(focusIndex, itemIds[chosenRow]);
                                if (focusIndex != -1
                                        && (tileFlags[getCameraX() * 12 + 7 + itemIds[chosenRow] / 16] & 1 << itemIds[chosenRow] % 16) == 0) {
                                    if (solved) {
                                        playerStats[11]++;
                                    }
                                    playerStats[12]++;
                                }
                                if (solved) {
                                    // A match marks the item solved for getCameraX(), which sets
                                    // the bit tested elsewhere, plays the item's field-4 animation
                                    // and returns to step 0.
                                    setFlag(getCameraX(), itemIds[chosenRow], 1);
                                    short sound;
                                    if ((sound = actionTable[currentLayer][itemIds[chosenRow]].getParam(4)) >= 0) {
                                        playAnimation(sound);
                                    }
                                    currentState = 0;
                                    collectVisible();
                                    focusIndex = -1;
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
                                    writeRecord(messageId, 16, cursorMode, 0);
                                    // A failed check goes back to step 2, which judges the same
                                    // answer again and returns here when field 3 is 1.
                                    currentState = 2;
                                    focusIndex = -1;
                                }
                                checkTriggers(commandQueue, -1, -1);
                                break;
                            }
                            case 4:
                                hideSlot(3, 0);
                                setSpriteVisible(scrollUpArrow, false);
                                setSpriteVisible(scrollDownArrow, false);
                                break;
                            default:
                                break;
                        }
                    }
                    updateWorld();
                    handleStarHashKeys();
                } else if (kind == 3) {
                    // Steps 0 and 1 paint list 3, the others list 0.
                    if (currentState != 0 && currentState != 1) {
                        activeList = 0;
                    } else {
                        activeList = 3;
                    }
                    drawLayer();
                    // The portrait is drawn at (103, 71) only while choosing and when the level's
                    // slot is 3.
                    if ((currentState == 0 || currentState == 1) && levelPanels[currentLevel] == 3) {
                        portraitSprite.drawFrame(stateGraphics, 0, 103, 71, 0, 0, 0);
                    }
                    dirtyFlags[3] |= 1;
                    paintSlot(levelPanels[target], 0, 0);
                    updateTick();
                    if (hintShown) {
                        paintSlot(9, 0, 0);
                        drawBars();
                    }
                } else if (kind == 0) {
                    // Entry phase: opens panel 3 with list 3 reset, reads the scene id and uses it
                    // as the location id.
                    setLevelPanel(3);
                    resetEntries(3);
                    cursorPositions[3] = 0;
                    entryScroll[3] = 0;
                    currentFrame[3] = 0;
                    setSpriteVisible(scrollUpArrow, false);
                    setSpriteVisible(scrollDownArrow, false);
                    hideSlot(levelPanels[currentLevel], 1);
                    scriptPos = bufferOffsets[currentLevel];
                    cursorMode = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    currentGroup = cursorMode;
                    // Same eight-short record as state 1, but steps 38 and 49 are both queued only
                    // after a previous location, and step 40 loads the record's table and table
                    // 33.
                    int record = cursorMode << 3;
                    short primaryResource = itemRecords[record + 3];
                    short secondaryResource = itemRecords[record + 4];
                    enqueue(53, -1);
                    if (lastItem > -1) {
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
                    // State 5 is pushed with nextMode 1; softKeysDeferred holds the soft keys back
                    // for the update phase.
                    nextMode = 1;
                    pushState(5);
                    shownTextId = 2579;
                    softKeysDeferred = true;
                    currentState = 0;
                    focusIndex = -1;
                    chosenRow = -1;
                    // The portrait is loaded only if none is held.
                    if (portraitSprite == null) {
                        portraitSprite = createSprite(sceneTable[cursorMode][2], 0, true, false);
                    }
                    // Clears bit 1 of delayCounter and requests a layout before showing the HUD.
                    delayCounter &= ~1;
                    hasPending = true;
                    showTimer = true;
                } else if (kind == 1) {
                    // Exit drops table 33, loaded in kind 0, and clears the scene, choice and
                    // portrait.
                    chunkCache[33] = null;
                    cursorMode = -1;
                    focusIndex = -1;
                    chosenRow = -1;
                    portraitSprite = null;
                    if (savedGroup == currentGroup) {
                        applySelectedAttrs();
                        saveGame();
                    }
                    resetMatchTable();
                    statusBarShown = true;
                    hintShown = true;
                    blinkTimer = -1;
                    removeKey(13);
                    hasPending = true;
                    showTimer = false;
                    softKeysDeferred = false;
                } else if (kind == 5) {
                    // Resume phase: same viewport and viewArea rule as state 1; the cue group is
                    // repainted only when a layout was requested.
                    resetPosition(0, 16, 128, 96);
                    if (layerSprites[currentLayer] != null && mapData[currentLayer] != null) {
                        viewArea = layerRows[currentLayer] * layerTileHeights[currentLayer];
                        calcOffset();
                    } else {
                        viewArea = viewHeight;
                    }
                    statusBarShown = true;
                    hintShown = true;
                    setSpriteVisible(scrollUpArrow, false);
                    setSpriteVisible(scrollDownArrow, false);
                    hideSlot(levelPanels[currentLevel], 1);
                    if (hasPending) {
                        hasPending = false;
                        placeCursor(activeCues[currentLayer].getParam(4), activeCues[currentLayer].getParam(5));
                        refreshScreen();
                    }
                    setFocusedItem(activeCues[currentLayer].getParam(7), 4);
                    hideSlot(11, 12);
                    hideSlot(11, 13);
                    writeTileInfo(currentGroup);
                    writeTileFlags();
                    setSoftKeys(activeCues[currentLayer].getParam(10), activeCues[currentLayer].getParam(11));
                    setStarHashKeys(2579, 5, activeCues[currentLayer].getParam(8), activeCues[currentLayer].getParam(9));
                    bandCount = 0;
                    // Visible entries are collected again when resuming in step 0 or 4.
                    if (currentState == 0 || currentState == 4) {
                        collectVisible();
                    }
                    selectedIndex = -1;
                    animStep = 4;
                    animIndex = 0;
                    if (loaded && activeCues[currentLayer].getParam(12) != -1) {
                        stopMusic();
                        playMusic(activeCues[currentLayer].getParam(12));
                        loaded = false;
                    }
                } else if (kind == 4) {
                    // Pause hides the arrows and the level's slot 1.
                    setSpriteVisible(scrollUpArrow, false);
                    setSpriteVisible(scrollDownArrow, false);
                    hideSlot(levelPanels[currentLevel], 1);
                }
                return;
            }

            case 5:
                runCommand(target, kind);
                return;

            case 6:
                runAboutState(target, kind);
                return;

            // State 7 is the main menu: row 1 of actionCodes holds its entries, and fire runs the
            // chosen one.
            case 7: {
                if (kind == 2) {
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
                        gameOver = false;
                        int hitIndex;
                        if ((hitIndex = findMatchingIndex(1)) != -1) {
                            int command = 0x10000 | hitIndex << 2 & 0xffff;
                            processCommand(actionCodes[command >> 16][(command & 0xffff) + 2], actionCodes[command >> 16][(command & 0xffff) + 3]);
                        }
                    }
                } else if (kind == 3) {
                    if (!aboutOpen) {
                        // The menu is rebuilt unless the level's low 31 flag bits equal 7; the
                        // slot is then repainted with list 0.
                        if ((flags[currentLevel] & 0x7fffffff) != 7) {
                            loadLayer(1, 2560, 0);
                        }
                        dirtyFlags[levelPanels[target]] |= 1;
                        activeList = 0;
                        paintSlot(levelPanels[target], 0, 0);
                    }
                } else if (kind == 0) {
                    setLevelPanel(7);
                    // Entries sit four shorts apart, so offsets 0, 8 and 16 are entries 0, 2 and
                    // 4: entry 2 follows Settings.showInMenu, entry 4 the three save slots and entry
                    // 0 hasSaveData.
                    if (!Settings.showInMenu) {
                        setSlotFlags(7, 8, LAYER_BACK, -1);
                        setSlotRect(7, 8, -1, -1, 0, 0);
                        actionCodes[1][8] = 1;
                    } else {
                        actionCodes[1][8] = 4;
                    }
                    if (bestScoreTable[0][0] == 0 && bestScoreTable[1][0] == 0 && bestScoreTable[2][0] == 0) {
                        actionCodes[1][16] = 1;
                    } else {
                        actionCodes[1][16] = 4;
                    }
                    if (hasSaveData()) {
                        actionCodes[1][0] = 4;
                    } else {
                        actionCodes[1][0] = 1;
                    }
                    loadLayer(1, 2560, 0);
                    statusBarShown = false;
                    hintShown = false;
                    // Queues step 38 and two step-9 commands, then step 44 or 10 depending on the
                    // mode read from the block.
                    enqueue(38, -1);
                    enqueue(9, 196647);
                    enqueue(9, 393318);
                    gameOver = true;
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
                    // Selects font palette 0, then stores it as softLabelPalette.
                    selectFontPalette(fonts[0], 0);
                    softLabelPalette = (byte) fonts[0].getPalette();
                } else if (kind == 1) {
                    // Exit frees slots 3 and 6, stops music and shows both bars again.
                    freeSlot(3);
                    freeSlot(6);
                    gameOver = false;
                    stopMusic();
                    selectFontPalette(fonts[0], 0);
                    statusBarShown = true;
                    hintShown = true;
                } else if (kind == 5) {
                    // Resume removes key 17 only when the menu was not already active, then
                    // restores the full-screen viewport and music 55.
                    if (!gameOver) {
                        removeKey(17);
                    }
                    gameOver = true;
                    resetPosition(0, 0, 128, 160);
                    loadLayer(1, 2560, 0);
                    refreshScreen();
                    playMusic(55);
                }
                return;
            }

            // State 8 passes the first pressed key to Settings: masks are checked in order, so
            // combined masks such as 393216 win over their single bits.
            case 8: {
                if (kind == 2) {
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
                    if (Settings.isExitKey(key)) {
                        processCommand(35, 1);
                    }
                } else if (kind == 3) {
                    Settings.draw(stateGraphics);
                } else if (kind == 0) {
                    // Entry clears flagBits bit 0x40, selects group 1 and saves before setting the
                    // Settings text.
                    flagBits &= ~0x40;
                    writeSection(1);
                    saveGame();
                    Settings.setText(new String(getChunk(2572)), 0);
                } else if (kind == 5) {
                    setSoftKeys(0, 0);
                }
                return;
            }

            // State 9 shows result and option screens whose behaviour depends on the slot id.
            case 9: {
                if (kind == 2) {
                    int allowAlternateFire = 0;
                    boolean changed = false;
                    // Slots 19 to 22 also accept the extra fire bit 131072.
                    switch (levelPanels[target]) {
                        case 19:
                        case 20:
                            allowAlternateFire = 1;
                            break;
                        case 21: {
                            int advanced;
                            // The score counts up over ten updates: with a table value of 500,
                            // scoreTallyStep 0 shows 50, scoreTallyStep 8 shows 250 and scoreTallyStep 9
                            // shows 500.
                            if (scoreTallyStep < 10) {
                                int rank = clampValue(findMaxLevel() - 1, 0, 3);
                                setSlotValue(21, 14, bestScores[rank] / (10 - scoreTallyStep));
                                scoreTallyStep++;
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
                        setSlotFlags(26, 7, LAYER_BACK, 0);
                    }
                    fireHandling: {
                        // Horizontal keys change the column and vertical keys the entry, except
                        // that slot 26 ignores vertical keys; any change requests a redraw.
                        if (wasKeyPressed(4352)) {
                            changed |= drawPanel(levelPanels[target], currentEntry, choiceIndex + 1);
                        } else if (wasKeyPressed(1028)) {
                            changed |= drawPanel(levelPanels[target], currentEntry, choiceIndex - 1);
                        } else if (wasKeyPressed(8256)) {
                            if (levelPanels[target] != 26) {
                                changed |= drawPanel(levelPanels[target], currentEntry + 1, 0);
                            }
                        } else if (wasKeyPressed(2064)) {
                            if (levelPanels[target] != 26) {
                                changed |= drawPanel(levelPanels[target], currentEntry - 1, 0);
                            }
                        } else if (wasKeyPressed(0x40020 | (allowAlternateFire != 0 ? 131072 : 0))) {
                            switch (levelPanels[target]) {
                                case 6:
                                case 18:
                                    popState();
                                    break fireHandling;
                                case 19:
                                    // Slot 19 with playerStats[16] 1, flagValues[1] 0 and rank 4 or
                                    // more opens screen 20 instead.
                                    if (playerStats[16] == 1 && flagValues[1] == 0 && findMaxLevel() >= 4) {
                                        popState();
                                        showScreen(20, 68, false);
                                        break fireHandling;
                                    }
                                    break;
                                case 20:
                                    break;
                                case 21:
                                    // Slot 21 starts the ending at rank 4 or more, and otherwise
                                    // adds key 17.
                                    barsEnabled = true;
                                    popState();
                                    if (findMaxLevel() >= 4) {
                                        startEnding();
                                        break fireHandling;
                                    }
                                    addKey(17);
                                    break fireHandling;
                                case 22:
                                    popState();
                                    if (!gameOver) {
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
                            barsEnabled = false;
                            scoreTallyStep = 0;
                            // Centres label and value as one line with 3 pixels between them.
                            int labelWidth = fonts[0].textWidth(getChunk(4367), -1, -1, false, false);
                            int valueWidth = fonts[0].textWidth(getChunk(4353 + playerStats[16]), -1, -1, false, false);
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
                            showScreen(21, 68, false);
                        }
                    }
                    if (changed) {
                        refreshState(target);
                    }
                } else if (kind == 3) {
                    // A full redraw repaints the tile; slot 22 on the main menu adds dialog 7 and
                    // slot 26 shows menu 3.
                    if ((dirtyMask & 0x1f) == 31) {
                        processTile(target, 31);
                        if (levelPanels[target] == 22 && gameOver) {
                            drawTile(7, 0, false);
                        }
                        if (levelPanels[target] == 26) {
                            loadLayer(3, 2560, 0);
                        }
                    }
                    activeList = 0;
                    if (blinkEnabled && levelPanels[target] == 23) {
                        // While blinking, slot 23 is painted 33 pixels higher.
                        paintSlot(levelPanels[target], 0, -33);
                    } else {
                        paintSlot(levelPanels[target], 0, 0);
                    }
                    if (levelPanels[target] == 21 || levelPanels[target] == 19 || levelPanels[target] == 20) {
                        bandCount = -1;
                    }
                    if (levelPanels[target] == 22 && gameOver) {
                        setSoftKeys(0, 1);
                    }
                } else if (kind == 0) {
                    // Entry reads a panel id and an icon id; an icon id above 0 loads icon 0.
                    scriptPos = bufferOffsets[currentLevel];
                    int panelId = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    int iconSpriteId = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    setLevelPanel(panelId);
                    if (iconSpriteId > 0) {
                        iconSprites[0] = createSprite(iconSpriteId, 0, true, false);
                    }
                    // Slots 19 and 20 replace the effect sprite with frame 0 or 3 of sprite 27 at
                    // x 104 or 100, y 89.
                    if (levelPanels[target] == 19) {
                        if (activeEffect != -1) {
                            clearSpriteDirty(activeEffect);
                            markSpriteRemoved(activeEffect);
                            activeEffect = -1;
                        }
                        activeEffect = addSprite(getSpriteFor(27, 0), 0, 104, 89, 1, 0, 3, false, false, -1, -1, 0, 0);
                    }
                    if (levelPanels[target] == 26) {
                        iconSprites[7] = createSprite(72, 0, true, false);
                    }
                    if (levelPanels[target] == 20) {
                        if (activeEffect != -1) {
                            clearSpriteDirty(activeEffect);
                            markSpriteRemoved(activeEffect);
                            activeEffect = -1;
                        }
                        activeEffect = addSprite(getSpriteFor(27, 3), 0, 100, 89, 0, 0, 3, false, false, -1, -1, 0, 0);
                    }
                } else if (kind == 1) {
                    // Exit skips the panel id to re-read the icon id and releases icon 0 only if
                    // one was loaded.
                    scriptPos = bufferOffsets[currentLevel];
                    scriptPos += 4;
                    int iconSpriteId = readInt(dataBuffer, scriptPos);
                    scriptPos += 4;
                    if (iconSpriteId > 0 && iconSprites[0] != null) {
                        iconSprites[0].release();
                        iconSprites[0] = null;
                    }
                    freeSlot(7);
                    if ((levelPanels[target] == 19 || levelPanels[target] == 20) && activeEffect != -1) {
                        clearSpriteDirty(activeEffect);
                        markSpriteRemoved(activeEffect);
                        activeEffect = -1;
                    }
                } else if (kind == 5) {
                    // Resume re-applies the current entry and column, shows the slider arrows for
                    // slot 24 and requests a full redraw.
                    drawPanel(levelPanels[target], currentEntry, choiceIndex);
                    if (levelPanels[target] == 24) {
                        setSpriteVisible(sliderLeftArrow, true);
                        setSpriteVisible(sliderRightArrow, true);
                    }
                    refreshScreen();
                    dirtyMask |= 0x1f;
                    dirtyFlags[levelPanels[target]] |= 1;
                }
                return;
            }

            // State 10 shows the top dialog entry: update runs its menu, paint lays out icon,
            // title, body and options, and enter and exit move copyIndex.
            case 10: {
                if (kind == 2) {
                    handleStarHashKeys();
                    if (wasKeyPressed(393248)) {
                        short menuId;
                        // An entry with a menu runs the chosen command, and the dialog redraw is
                        // skipped when processCommand returns true; an entry without a menu closes
                        // on fire.
                        if ((menuId = copyTo[(copyIndex - 1) * 14 + 11]) != -1) {
                            int hitIndex;
                            if ((hitIndex = findMatchingIndex(menuId)) != -1) {
                                int command = menuId << 16 | hitIndex << 2 & 0xffff;
                                if (processCommand(actionCodes[command >> 16][(command & 0xffff) + 2], actionCodes[command >> 16][(command & 0xffff) + 3])) {
                                    return;
                                }
                            }
                            dirtyMask |= 8;
                        } else {
                            popState();
                            if (busy) {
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
                } else if (kind == 3) {
                    updateTick();
                    if (hintShown) {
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
                        if ((copyTo[(copyIndex - 1) * 14 + 4] & 2) == 2) {
                            fillPattern(0, offsetX, offsetY, viewWidth, viewHeight, 2, stateGraphics);
                        }
                    }
                    setClipRegion(stateGraphics, 0);
                    activeList = 1;
                    short dialogX = copyTo[(copyIndex - 1) * 14 + 7];
                    short dialogY = copyTo[(copyIndex - 1) * 14 + 8];
                    short dialogWidth = copyTo[(copyIndex - 1) * 14 + 9];
                    // bannerOffset is stored times 256, so shifting by 8 gives pixels.
                    int dialogHeight = bannerOffset >> 8;
                    short optionsId = copyTo[(copyIndex - 1) * 14 + 6];
                    short iconSet = copyTo[(copyIndex - 1) * 14 + 2];
                    short titleId = copyTo[(copyIndex - 1) * 14];
                    short bodyId = copyTo[(copyIndex - 1) * 14 + 1];
                    short iconFrame = copyTo[(copyIndex - 1) * 14 + 3];
                    short menuId = copyTo[(copyIndex - 1) * 14 + 11];
                    if ((dirtyMask & 8) == 8) {
                        int belowIconY = 0;
                        int belowIconHeight = 0;
                        fillBorderedRect(dialogX, dialogY, dialogWidth, dialogHeight, expandColor(33), expandColor(3277));
                        int textX = dialogX + 3;
                        int textWidth = dialogWidth - 3 - 7;
                        int textY = dialogY + 7;
                        int textHeight = dialogHeight - 7 - 8;
                        // The icon area is at least the size of uiSprites[5] frame 12: a smaller
                        // icon is centred in it, while a wider one sets the width. Text then
                        // starts iconWidth + 2 further right.
                        if (iconFrame > -1) {
                            transformSprite(uiSprites[5], 12, 0);
                            int iconWidth = buttonBounds[2];
                            int iconHeight = buttonBounds[3];
                            setSpriteVisible(leftSpriteId, true);
                            int iconX = textX;
                            int iconY = textY + (textHeight >> 1) - (iconHeight >> 1);
                            transformSprite(uiSprites[iconSet & 0x7f], iconFrame, 0);
                            if (buttonBounds[2] < iconWidth) {
                                iconX += iconWidth - buttonBounds[2] >> 1;
                            } else {
                                iconWidth = buttonBounds[2];
                            }
                            if (buttonBounds[3] < iconHeight) {
                                iconY = textY + (textHeight - buttonBounds[3] >> 1);
                            }
                            setSpritePosition(leftSpriteId, iconX, iconY);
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
                            int lines = drawFrameById(titleId, textX, textY, textWidth, textHeight, titleStyle);
                            // The multiplication is masked with 0xff before adding 3: two lines
                            // with glyphWidths[0] 10 and row height 2 move y by 20 + 3 + 2 = 25.
                            textY = textY + ((lines * fonts[titleStyle & 3].metrics[0] & 0xff) + 3)
                                    + (lines - 1) * fonts[titleStyle & 3].getLineGap();
                            textHeight = textHeight - ((lines * fonts[titleStyle & 3].metrics[0] & 0xff) + 3)
                                    - (lines - 1) * fonts[titleStyle & 3].getLineGap();
                        }
                        if (bodyId > -1) {
                            if (iconFrame > -1) {
                                // With an icon, the body gets 7 extra pixels of height.
                                textHeight += 7;
                            }
                            int lines = drawFrameById(bodyId, textX, textY, textWidth, textHeight, 576);
                            textY = textY + ((lines * fonts[0].metrics[0] & 0xff) + 3) + (lines - 1) * fonts[0].getLineGap();
                            textHeight = textHeight - ((lines * fonts[0].metrics[0] & 0xff) + 3) - (lines - 1) * fonts[0].getLineGap();
                        }
                        if (menuId > -1) {
                            // Options start below the icon when the icon reaches lower than the
                            // text.
                            if (iconFrame > -1 && belowIconY > textY) {
                                textY = belowIconY;
                                textHeight = belowIconHeight;
                            }
                            drawRowList(textX, textY, textWidth, textHeight, optionsId);
                        }
                        dirtyMask &= ~8;
                    }
                    // Flag bit 1 paints slot 15 at x 112, two pixels below the box.
                    if ((copyTo[(copyIndex - 1) * 14 + 4] & 1) == 1) {
                        dirtyFlags[15] |= 1;
                        paintSlot(15, 112, copyTo[(copyIndex - 1) * 14 + 8] + (bannerOffset >> 8) + 2);
                    }
                } else if (kind == 0) {
                    // Entry only raises the depth; kind 5 then lays out the entry at the new top.
                    copyIndex = clampValue(copyIndex + 1, 0, 16);
                    if (isReady()) {
                        setWait(7, 0);
                    }
                } else if (kind == 1) {
                    // Closing menu-2 dialogs while blinking stops the blink and restarts the
                    // layer's cue music.
                    if (blinkEnabled && copyTo[(copyIndex - 1) * 14 + 11] == 2) {
                        if (waitAction == -1) {
                            busy = false;
                        }
                        blinkEnabled = false;
                        stopMusic();
                        playMusic(activeCues[currentLayer].getParam(12));
                        loaded = false;
                    }
                    if (leftSpriteId != -1) {
                        clearSpriteDirty(leftSpriteId);
                        markSpriteRemoved(leftSpriteId);
                        leftSpriteId = -1;
                    }
                    if (activeTooltip != -1) {
                        clearSpriteDirty(activeTooltip);
                        markSpriteRemoved(activeTooltip);
                        activeTooltip = -1;
                    }
                    // The depth drops after the sprites are removed, so the entry above becomes
                    // the top.
                    copyIndex = clampValue(copyIndex - 1, 0, 16);
                } else if (kind == 5) {
                    // Resume shows the entry's menu with its style, measures the box and sets the
                    // soft keys from fields 12 and 13.
                    activeList = 1;
                    short menuId;
                    if ((menuId = copyTo[(copyIndex - 1) * 14 + 11]) != -1) {
                        loadLayer(menuId, copyTo[(copyIndex - 1) * 14 + 5], 1);
                    }
                    bannerOffset = measureMenuHeight(copyTo[(copyIndex - 1) * 14 + 9], copyTo[(copyIndex - 1) * 14],
                            copyTo[(copyIndex - 1) * 14 + 1], copyTo[(copyIndex - 1) * 14 + 2],
                            copyTo[(copyIndex - 1) * 14 + 3], copyTo[(copyIndex - 1) * 14 + 11]);
                    if ((copyTo[(copyIndex - 1) * 14 + 4] & 4) == 4) {
                        // Flag bit 4 centres the box in the view: offsetX 0, viewWidth 128 and
                        // width 100 give x 14.
                        copyTo[(copyIndex - 1) * 14 + 7] = (short) (offsetX + (viewWidth >> 1) - (copyTo[(copyIndex - 1) * 14 + 9] >> 1));
                        copyTo[(copyIndex - 1) * 14 + 8] = (short) (offsetY + (viewHeight >> 1) - (bannerOffset >> 1));
                    }
                    // The height is shifted after centring because the centring uses the plain
                    // pixel value.
                    bannerOffset <<= 8;
                    refreshScreen();
                    clearStarKey();
                    clearHashKey();
                    setSoftKeys(copyTo[(copyIndex - 1) * 14 + 12], copyTo[(copyIndex - 1) * 14 + 13]);
                    // Without flag bit 1, slot 9 value 7 becomes 4104.
                    if ((copyTo[(copyIndex - 1) * 14 + 4] & 1) != 1) {
                        setSlotValue(9, 7, 4104);
                        savedHintText = -1;
                    }
                    if (copyTo[(copyIndex - 1) * 14 + 3] > -1) {
                        // The icon sprite is created hidden at (0,0); paint positions it and makes
                        // it visible.
                        setSpriteVisible(leftSpriteId = addSprite(uiSprites[copyTo[(copyIndex - 1) * 14 + 2] & 0x7f], 0, 0, 0,
                                copyTo[(copyIndex - 1) * 14 + 3], 0, 2, false, false, -1, -1, 0, 0), false);
                    }
                } else if (kind == 4) {
                    // Pause removes the icon and overlay sprites, which the next resume creates
                    // again.
                    if (leftSpriteId != -1) {
                        clearSpriteDirty(leftSpriteId);
                        markSpriteRemoved(leftSpriteId);
                        leftSpriteId = -1;
                    }
                    if (activeTooltip != -1) {
                        clearSpriteDirty(activeTooltip);
                        markSpriteRemoved(activeTooltip);
                        activeTooltip = -1;
                    }
                }
                return;
            }

            case 12:
                runMenuState(target, kind);
                return;

            // State 14 is a two-option prompt: the low two bits of choiceIndex hold the option and
            // value 4 marks the prompt as active.
            case 14: {
                if (kind == 2) {
                    // Left from option 0 selects option 1 (value 5) and right from option 1
                    // selects option 0 (value 4), each ending the update at once.
                    if (wasKeyPressed(1028) && (choiceIndex & 3) == 0) {
                        choiceIndex = 5;
                        return;
                    }
                    if (wasKeyPressed(4352) && (choiceIndex & 3) == 1) {
                        choiceIndex = 4;
                        return;
                    }
                    if (wasKeyPressed(393248)) {
                        // Fire stores whether option 1 was chosen, writes 1 into the next level's
                        // block and replaces this state with state 7.
                        soundEnabled = (choiceIndex & 3) == 1;
                        scriptPos = bufferOffsets[currentLevel + 1];
                        writeInt(dataBuffer, scriptPos, 1);
                        scriptPos += 4;
                        replaceState(7, false);
                    }
                } else if (kind == 3) {
                    // Paints only while active; the arrows mark row 82 for option 1 and row 95 for
                    // option 0.
                    if (choiceIndex >> 2 == 1) {
                        graphics.setColor(expandColor(COL_BLACK));
                        graphics.setClip(0, 0, 128, 160);
                        graphics.fillRect(0, 0, 128, 160);
                        int y = 95;
                        if ((choiceIndex & 3) == 1) {
                            y = 82;
                        }
                        showArrowPair(76, y - 3, 48, y - 3, 1);
                        fonts[0].drawString(graphics, getChunk(2563), 64, 66, 3);
                        fonts[0].drawString(graphics, getChunk(2833), 64, 82, 3);
                        fonts[0].drawString(graphics, getChunk(2827), 64, 95, 3);
                        dirty = true;
                    }
                } else if (kind == 5) {
                    setSoftKeys(0, 5);
                    // Resume marks the prompt active and restores the option last chosen.
                    choiceIndex = (byte) ((soundEnabled ? 1 : 0) | 4);
                }
                return;
            }

            default:
                break;
        }
    }

    /*
     * Runs a canvas-based game screen entirely from static state. updateState is the entry point and
     * handles numbered actions: 2 advances one tick of commands and sprite animation, 3 paints, and 4
     * to 7 reset, leave, enter or restart a screen. Sprites live in parallel 64-entry arrays indexed
     * by a slot id, and idMap keeps the ids in use at its front, so adding, removing and drawing
     * all walk that ordering. Animation raises event keys through addKey when a frame is flagged or a
     * sequence ends. A second group of helpers tracks numbered slots, their states and a pending
     * position, and saves progress through saveGame.
     */

  public static void updateState(int slot, int action)
  {
    // Keeps the current Graphics in stateGraphics before any handler runs.
    stateGraphics = graphics;
    // the high bit of a screen state marks it as initialised
    if ((action == 3) && ((flags[currentLevel] & 0x80000000) == 0))
      return;
    // On the first tick the initialised bit is set and action 5 runs first, so refreshState and
    // input clearing happen before any tick logic.
    if ((action == 2) && ((flags[currentLevel] & 0x80000000) == 0))
    {
      flags[currentLevel] |= 0x80000000;
      updateState(slot, 5);
    }
    // Because && binds tighter than ||, this resets hold tracking either for action 0 or 4 on
    // state 1, or whenever key mask 393248 reports a press, whatever the action.
    if (((action == 0) || (action == 4)) && ((flags[currentLevel] & 0x7fffffff) == 1) || wasKeyPressed(393248))
    {
      elapsedTime = 0;
      idleHintsOn = false;
    }
    // The screen handler always sees the action before the generic handling below it.
    dispatchState(flags[currentLevel] & 0x7fffffff, slot, action);
    switch (action)
    {
    case 1:
      levelPanels[slot] = -1;
      break;
    case 2:
      {
        // When key mask 65536 is pressed the right soft key's command is chosen, otherwise key mask 131072
        // chooses the left one; -1 means that side has no command.
        int command = -1;
        if (wasKeyPressed(65536) && (rightSoftKey != -1))
          command = rightSoftKey;
        else if (wasKeyPressed(131072) && (leftSoftKey != -1))
          command = leftSoftKey;
        if (command != -1)
          processCommand(softKeyTable[(command * SOFT_KEY_STRIDE) + 1], 0);
        // The timer grows by 5 per unsuspended tick and wraps to 0 once it passes 1000000.
        if (!blinkEnabled && ((idleTimer += 5) > 1000000))
          idleTimer = 0;
        if (!blinkEnabled)
        {
          // drop actors marked for removal
          int index = 0;
          // Removal swaps the id with the last id in use and shrinks loopCounter without advancing
          // index, so the swapped-in sprite is checked too; the removed id stays past loopCounter
          // for addSprite to reuse.
          while (index < loopCounter)
          {
            short id = idMap[index];
            if ((bufferAttrs[id] & 0x10) != 0)
            {
              if (loopCounter > 0)
              {
                loopCounter--;
                short s = idMap[index];
                idMap[index] = idMap[loopCounter];
                idMap[loopCounter] = s;
                bufferSprites[s] = null;
              }
              continue;
            }
            index++;
          }
          // advance animations
          for (int i = 0; i < loopCounter; i++)
          {
            short id = idMap[i];
            if (id < 0)
              continue;
            // Held actors are skipped before the finished test, so a held sprite is never removed
            // until bit 4 is cleared.
            if ((bufferAttrs[id] & 4) != 0)
              continue;
            boolean finished = (bufferAttrs[id] & 8) != 0;
            // A finished sprite is marked for removal here and dropped by the removal loop on the
            // next tick.
            if (finished)
              bufferAttrs[id] |= 0x10;
            Sprite sprite = bufferSprites[id];
            if ((sprite == null) || finished)
              continue;
            for (int step = 1; step > 0; step--)
            {
              // The timer counts down once per tick; with a duration of 3 the frame advances on
              // every third tick.
              spriteTimers[id] = (byte)(spriteTimers[id] - 1);
              if (spriteTimers[id] <= 0)
              {
                int frame = spriteFrameIdx[id] + 1;
                byte mode = bufferFlags[id];
                int frameCount = sprite.getFrameCount(mode);
                // Any frame change marks the sprite as changed, even when the sequence ends.
                bufferAttrs[id] |= 0x20;
                if (frame >= frameCount)
                {
                  if (spriteModes[id] == 1)
                  {
                    if (spriteNextFrame[id] != -1)
                    {
                      // The queued mode starts at frame 0 with its own first-frame duration and
                      // play mode, and the queue is cleared so it applies only once.
                      byte newMode = bufferFlags[id] = spriteNextFrame[id];
                      spriteModes[id] = spriteNextMode[id];
                      spriteNextFrame[id] = -1;
                      frame = 0;
                      spriteTimers[id] = (byte)sprite.getFrameDuration(newMode, 0);
                    }
                    else
                    {
                      bufferAttrs[id] |= 8;
                      addKey(spriteEvents[id]);
                    }
                  }
                  else if (spriteModes[id] == 2) //loop
                  {
                    frame = 0;
                    spriteTimers[id] = (byte)sprite.getFrameDuration(mode, 0);
                    addKey(spriteEvents[id]);
                  }
                  else if (spriteModes[id] == 3) //hold
                  {
                    // Hold clamps to the last frame and sets bit 4, which stops all later
                    // animation of this sprite.
                    frame = frameCount - 1;
                    spriteTimers[id] = (byte)sprite.getFrameDuration(mode, frame);
                    bufferAttrs[id] |= 4;
                    addKey(spriteEvents[id]);
                  }
                  spriteFrameIdx[id] = (byte)frame;
                }
                else
                {
                  // Frame data uses five bytes per frame and the fifth holds flags; with a mode
                  // offset of 3 and frame 2 the index is (3 + 2) * 5 + 4 = 29.
                  byte frameFlags = sprite.frameData[((sprite.modeOffsets[mode] + frame) * 5) + 4];
                  if ((frameFlags & 0x10) != 0) //hit attack
                    addKey(spriteOnHit[id]);
                  if ((frameFlags & 0x20) != 0)
                    addKey(spriteOnEnd[id]);
                  spriteFrameIdx[id] = (byte)frame;
                  spriteTimers[id] = (byte)sprite.getFrameDuration(mode, frame);
                }
              }
            }
          }
          return;
        }
      }
      break;
    case 3:
      {
        // Redraws slot 10 when the status bar needs repainting, a selection exists and at least
        // one soft command is set.
        if (dirty && (bandCount >= 0) && ((rightSoftKey != -1) || (leftSoftKey != -1)))
        {
          dirtyFlags[10] |= 1;
          paintSlot(10, 0, 0);
        }
        drawBars();
        // Two passes paint depth 1 and then depth 0.
        int pass = 2;
        while (pass > 0)
        {
          pass--;
          int depth = pass;
          for (int i = 0; i < loopCounter; i++)
          {
            short id = idMap[i];
            if (spriteGroups[id] != depth)
              continue;
            Sprite sprite;
            if (((sprite = bufferSprites[id]) != null) && ((bufferAttrs[id] & 8) == 0) && ((bufferAttrs[id] & 0x40) != 0))
            {
              byte layer = spriteLayers[id];
              // The sprite's own layer is swapped for this slot's layer while drawing, then put
              // back so shared Sprite objects keep their layer.
              int previousLayer = sprite.getPalette();
              sprite.selectPalette(layer);
              setClipRegion(graphics, spriteZ[id]);
              sprite.render(graphics, bufferFlags[id], spriteFrameIdx[id], spriteX[id], spriteY[id], spriteSubLayer[id], 0, 0);
              if (layer != previousLayer)
                sprite.selectPalette(previousLayer);
              spriteLastX[id] = spriteX[id];
              spriteLastY[id] = spriteY[id]; //last coordinates
              // Bounds come back in fixed point with 8 fractional bits; a left edge of -2560
              // becomes -10 pixels added to spriteX.
              sprite.measureBounds(boundsBuffer, bufferFlags[id], spriteFrameIdx[id], 0, 0, 0, 0, 0);
              spriteBoxX[id] = (short)(spriteX[id] + (boundsBuffer[0] >> 8));
              spriteBoxY[id] = (short)(spriteY[id] + (boundsBuffer[1] >> 8));
              spriteBoxW[id] = (short)(boundsBuffer[2] - boundsBuffer[0] >> 8);
              spriteBoxH[id] = (short)(boundsBuffer[3] - boundsBuffer[1] >> 8);
            }
            else
            {
              spriteBoxX[id] = 0;
              spriteBoxY[id] = 0;
              spriteBoxW[id] = 0;
              spriteBoxH[id] = 0;
            }
          }
        }
        if (dirty)
        {
          if ((leftSoftLabel != null) || (rightSoftLabel != null))
          {
            // Clears a 12-pixel strip at the bottom of the 128-wide area only when a label will be
            // drawn into it.
            graphics.setClip(0, 148, 128, 12);
            graphics.setColor(0);
            graphics.fillRect(0, 148, 128, 12);
          }
          if (leftSoftLabel != null)
          {
            fonts[0].selectPalette(softLabelPalette);
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit at the two bottom
            // corners, one pixel in from each edge.
            fonts[0].drawString(graphics, leftSoftLabel, 1, 160, 36);
          }
          if (rightSoftLabel != null)
          {
            fonts[0].selectPalette(softLabelPalette);
            fonts[0].drawString(graphics, rightSoftLabel, 127, 160, 40);
          }
          dirty = false;
          return;
        }
      }
      break;
    case 4:
      // Menu screen types 6 to 10 and 23 always start at the first entry; the others get back the
      // saved stateStack position.
      if ((currentLevelId != 6) && (currentLevelId != 7) && (currentLevelId != 8) && (currentLevelId != 9) && (currentLevelId != 10) && (currentLevelId != 23))
        stateStack[activeList] = cursorPositions[activeList];
      else
        stateStack[activeList] = 0;
      currentSubLevel = entryScroll[activeList];
      clearInputState();
      // Leaving a screen hides every menu decoration sprite; setSpriteVisible ignores ids below
      // zero, so unset ids are fine.
      setSpriteVisible(altLeftArrow, false);
      setSpriteVisible(altRightArrow, false);
      setSpriteVisible(panelLeftArrow, false);
      setSpriteVisible(panelRightArrow, false);
      setSpriteVisible(scrollUpArrow, false);
      setSpriteVisible(scrollDownArrow, false);
      setSpriteVisible(listUpArrow, false);
      setSpriteVisible(listDownArrow, false);
      setSpriteVisible(sliderLeftArrow, false);
      setSpriteVisible(sliderRightArrow, false);
      if (pendingLink != -1)
      {
        // The transition sprite is marked finished and its hold bit is cleared; without clearing
        // bit 4 the animation pass would skip it and never mark it for removal.
        markSpriteRemoved(pendingLink);
        clearSpriteDirty(pendingLink);
        pendingLink = -1;
        return;
      }
      break;
    case 5:
      refreshState(slot);
      clearInputState();
      return;
    case 6:
      paused = false;
      updateState(slot, 4);
      stopMusic();
      return;
    case 7:
      stopMusic();
      updateState(slot, 5);
      // The stateStack and currentSubLevel are stored per menu level so that action 4 can restore them.
      cursorPositions[activeList] = stateStack[activeList];
      entryScroll[activeList] = currentSubLevel;
      // On screen states other than those listed, and unless barValues[5] is 2, one command runs:
      // 14 when an item is selected, 24 for group 1, 23 for any other group that is set.
      if (((flags[currentLevel] & 0x7fffffff) != 2)
        && ((flags[currentLevel] & 0x7fffffff) != 5)
        && ((flags[currentLevel] & 0x7fffffff) != 10)
        && ((flags[currentLevel] & 0x7fffffff) != 9)
        && ((flags[currentLevel] & 0x7fffffff) != 6)
        && ((flags[currentLevel] & 0x7fffffff) != 7)
        && ((flags[currentLevel] & 0x7fffffff) != 14)
        && ((flags[currentLevel] & 0x7fffffff) != 8)
        && ((flags[currentLevel] & 0x7fffffff) != 12)
        && (barValues[5] != 2))
      {
        if (cursorMode != -1)
          processCommand(14, 0);
        else if (currentGroup == 1)
          processCommand(24, 0);
        else if (currentGroup != -1)
          processCommand(23, 0);
      }
      if (gameOver)
      {
        playMusic(55);
      }
      else if (((flags[currentLevel] & 0x7fffffff) != 5) && !blinkEnabled && (activeCues != null)
        && (currentLayer < activeCues.length) && (activeCues[currentLayer] != null)
        && (activeCues[currentLayer].getParam(12) != -1))
      {
        stopMusic();
        playMusic(activeCues[currentLayer].getParam(12));
        loaded = false;
      }
      if ((flags[currentLevel] & 0x7fffffff) == 9)
      {
        // State 9 runs a full tick and paint at once instead of waiting for the next frame.
        updateState(slot, 2);
        updateState(slot, 3);
        return;
      }
      break;
    default:
      break;
    }
  }

  private static short addSprite(Sprite sprite, int layer, int x, int y, int mode, int depth, int playMode, boolean flag, boolean flag1, int k1, int l1, int endEvent, int j2)
  {
    // Returns -1 when all 64 slots are in use; callers' setters ignore negative ids.
    if (loopCounter >= 64)
      return -1;
    // Takes the next free id from idMap past the in-use prefix instead of searching for an
    // empty slot.
    short id = idMap[loopCounter];
    loopCounter++;
    spriteLastX[id] = 0;
    spriteLastY[id] = 0;
    spriteBoxX[id] = 0;
    spriteBoxY[id] = 0;
    spriteBoxW[id] = 0;
    spriteBoxH[id] = 0;
    spriteOnHit[id] = 0;
    spriteOnEnd[id] = 0;
    bufferAttrs[id] = 0;
    spriteSubLayer[id] = 0;
    if (id >= 0)
    {
      bufferSprites[id] = sprite;
      spriteLayers[id] = (byte)layer;
      spriteX[id] = (short)x;
      spriteY[id] = (short)y;
      spriteSubLayer[id] = 0;
      // Sets mode and frame 0 and loads that frame's duration from the new definition, which is
      // why bufferSprites is assigned first.
      setSpriteFrame(id, mode, 0);
      spriteGroups[id] = (byte)depth;
      spriteModes[id] = (byte)playMode;
      // Bit 1 records the flag argument; 0x40 makes every new sprite visible.
      bufferAttrs[id] |= (flag ? 1 : 0);
      bufferAttrs[id] |= 0x40;
      spriteNextFrame[id] = -1;
      spriteNextMode[id] = -1;
      spriteEvents[id] = (short)endEvent;
      setSpriteLayer(id, 0);
    }
    return id;
  }

  private static void setSpriteVisible(short id, boolean state)
  {
    if (id < 0)
      return;
    if (state)
    {
      bufferAttrs[id] |= 0x40;
    }
    else
    {
      bufferAttrs[id] &= ~0x40;
    }
    // Any visibility change also marks the sprite as changed.
    bufferAttrs[id] |= 0x20;
  }

  private static void setSpriteFrame(short slot, int mode, int frame)
  {
    if (slot < 0)
      return;
    bufferFlags[slot] = (byte)mode;
    spriteFrameIdx[slot] = (byte)frame;
    // The timer stays 0 when there is no definition, so the next tick advances the frame right
    // away.
    spriteTimers[slot] = 0;
    if (bufferSprites[slot] != null)
      spriteTimers[slot] = (byte)bufferSprites[slot].getFrameDuration(mode, frame);
    bufferAttrs[slot] |= 0x20;
  }

  private static void markSpriteRemoved(short slot)
  {
    if (slot < 0)
      return;
    bufferAttrs[slot] |= 8;
  }

  private static void clearSpriteDirty(short slot)
  {
    if (slot < 0)
      return;
    // Clears only bit 4 (hold on last frame), so a sprite marked finished can then reach removal.
    bufferAttrs[slot] &= ~4;
  }

  private static void setSpritePosition(short slot, int x, int y)
  {
    if (slot < 0)
      return;
    spriteX[slot] = (short)x;
    spriteY[slot] = (short)y;
  }

  private static short findSprite(Sprite sprite, int mode)
  {
    for (int i = 0; i < loopCounter; i++)
    {
      short slot = idMap[i];
      // Matches only actors whose current mode is 0; the first match in idMap wins.
      if ((bufferSprites[slot] == sprite) && (bufferFlags[slot] == 0))
        return slot;
    }
    return -1;
  }

  private static void removeSpritesOf(Sprite sprite, int mode)
  {
    for (int i = 0; i < loopCounter; i++)
    {
      short slot = idMap[i];
      // Sets the finished bit, so matching actors are removed over the next two ticks.
      if ((bufferSprites[slot] == sprite) && (bufferFlags[slot] == 0))
        bufferAttrs[slot] |= 8;
    }
  }

  private static void setSpriteLayer(short slot, int layer)
  {
    if (slot < 0)
      return;
    spriteZ[slot] = (byte)layer;
  }

  private static void loadLevelChecksums(int group)
  {
    byte[][] chunks = frameGroups[group];
    for (int i = 0; i < chunks.length; i++)
    {
      byte[] chunk = chunks[i];
      // Reads the last two bytes of each chunk for that chunk's stored value, so every chunk must
      // be at least two bytes long.
      frameOffsets[group][i] = (chunk[chunk.length - 2] & 0xff) + (chunk[chunk.length - 1] << 8 & 0xff);
    }
  }

  private static void resetSlot(int group)
  {
    if (group < 0)
      return;
    // Remembers the group that was current when the slot started; cancelSlot records completion
    // under that group.
    savedGroup = currentGroup;
    frameIndex[group] = 0;
    animationReady = false;
  }

  private static void cancelSlot(int group)
  {
    // Records the slot as completed for the group in which it started, then sets it inactive.
    blobs[savedGroup][group] = 1;
    frameIndex[group] = -2;
    // The busy flag stays set while another slot is pending.
    if (pendingAnimation == -1)
      animationReady = false;
    clearWait();
    if ((cellGrid != null) && (cellGrid[currentLayer] != null))
    {
      // Switches currentGroup to the slot's group for the attribute update and save, then restores
      // it.
      int previousGroup = currentGroup;
      currentGroup = savedGroup;
      applySelectedAttrs();
      saveGame();
      currentGroup = previousGroup;
    }
  }

  private static int indexOfIdent(int ident)
  {
    for (int group = 0; group < frameCounts.length; group++)
      if (frameCounts[group] == ident)
        return group;
    return -1;
  }

  private static boolean hasActiveSlot()
  {
    if (frameIndex != null)
      for (int group = 0; group < frameIndex.length; group++)
        if (frameIndex[group] >= 0)
          return true;
    return false;
  }

  private static boolean isSlotActive(int group)
  {
    if (group <= -1)
      return false;
    // Guards against ids beyond the array, negative ids and a null array.
    if ((frameIndex != null) && (group < frameIndex.length) && (frameIndex[group] >= 0))
      return true;
    return false;
  }

  private static boolean isReady()
  {
    // A set busy flag blocks readiness even when slots are active.
    if (busy)
      return false;
    return hasActiveSlot();
  }

  private static void clearWait()
  {
    // Clears the wait action and its time, then busy, so nothing stays pending.
    waitAction = -1;
    waitTime = -1;
    if (waitAction == -1)
      busy = false;
  }

    /*
     * Steps a set of byte-coded scripts by one frame per call and carries out what they say.
     * updateWorld first settles the pending wait action in waitAction (a key, a timer or a reached
     * target), then, unless busy is set, walks every active group and each of its tracks. Each track
     * holds timed blocks of opcodes. Commands from 100 upward fire on their block's exact frame, while
     * lower opcodes move the view or a Cell, either at once or in even steps. frameIndex, frameOffsets
     * and frameParams hold the progress. animationReady makes a whole script replay at once with most
     * visible effects skipped.
     */

    /**
     * Called once per tick, and also recursively from itself during replay. It returns early when
     * no script is loaded or busy is set, and it leaves mid-loop when a command turns busy on.
     */
    private static void updateWorld() {
        // With no script loaded there is nothing to wait on or step, so both phases are skipped.
        if (frameCounts == null) {
            return;
        }
        // Wait actions run before the busy check, so they keep being polled while the scripts are
        // frozen.
        if (waitAction != -1) {
            // Actions 1, 2, 3, 5, 7 and 8 set a key to wait for. Actions that leave key at -1 are
            // settled inside the switch or by replay.
            int key = -1;
            switch (waitAction) {
                case 0:
                    // Action 0 ends as soon as isCursorIdle reports that the target has been
                    // reached.
                    if (isCursorIdle()) {
                        clearWait();
                    }
                    break;
                case 1:
                    key = 17;
                    // Action 1 re-sets the soft keys on every call, keeping rightSoftKey and setting
                    // the left one to 0 when getKeyListIndex finds key 17 and to 14 otherwise. It
                    // then waits for key 17 like the other key actions.
                    if (getKeyListIndex(17) >= 0) {
                        setSoftKeys(rightSoftKey, 0);
                        break;
                    }
                    setSoftKeys(rightSoftKey, 14);
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 10;
                    break;
                case 4:
                    // wait until waitTime has elapsed
                    if (animTimer == -1) {
                        // A fresh wait only starts the count here, so time that passed before the
                        // wait does not count toward it.
                        animTimer = 0;
                        break;
                    }
                    // Example: with waitTime 300 and elapsed 100 per call, the next calls give
                    // 100, 200 and 300. The wait clears on the third of them and animTimer goes
                    // back to -1 for the next wait.
                    if ((animTimer += elapsed) >= waitTime) {
                        animTimer = -1;
                        clearWait();
                    }
                    break;
                case 5:
                    key = 5;
                    break;
                case 6:
                    // Action 6 ends on its first call.
                    clearWait();
                    break;
                case 7:
                    key = 17;
                    break;
                case 8:
                    key = 7;
                    break;
                default:
                    break;
            }
            if (key != -1) {
                // In replay the awaited key is injected first, so removeKey below finds it and the
                // wait ends on this same call.
                if (animationReady) {
                    addKey(key);
                }
                // The wait clears only when removeKey reports that a key was there to consume;
                // otherwise it stays pending into the next call.
                if (removeKey(key)) {
                    clearWait();
                }
            } else if (animationReady) {
                clearWait();
            }
        }
        // While busy, frameIndex is not advanced, so the scripts pause without losing any frames.
        if (busy) {
            return;
        }
        // Every active group moves by one frame per call, in index order. A group that finishes
        // can start pendingAnimation from inside this same loop.
        for (int group = 0; group < frameCounts.length; group++) {
            if (frameIndex[group] < 0) {
                continue;
            }
            // Any track with blocks left, or a set busy flag, clears this. Only a group whose
            // tracks have all finished is closed below.
            boolean complete = true;
            byte[][] tracks = frameGroups[group];
            // now is the frame being handled, taken before the increment. Commands fire when it
            // equals a block's converted time.
            short now = frameIndex[group]++;
            for (int track = 0; track < tracks.length; track++) {
                Cell cell = null;
                byte[] frame = tracks[track];
                // A track counts as finished once its offset reaches the last two bytes.
                if (frameOffsets[group][track] < frame.length - 2) {
                    byte kind;
                    // kind is byte 0 of the track. Kind 2 tracks act on the Cell found through
                    // frameTargets and kind 1 tracks move the view with centerView. Any other kind
                    // leaves cell null.
                    if ((kind = frame[0]) == 2) {
                        cell = Cell.find(frameTargets[group][track]);
                    }
                    // targetX, targetY and endTime collect this block's move target. endTime stays
                    // -1 unless a move opcode sets it, which turns the stepping at the end off.
                    int pos = frameOffsets[group][track];
                    int targetX = 0;
                    int targetY = 0;
                    short endTime = -1;
                    // The block header time is built low byte first. For example, the bytes 0x2C
                    // and 0x01 give 300.
                    short storedTime = (short) ((frame[pos] & 0xff) + ((frame[pos + 1] & 0xff) << 8));
                    // Stored times are scaled by 32/12 into frame numbers, so 3 becomes 8 and 300
                    // becomes 800. A stored time above 12287 no longer fits the short result.
                    short opTime = (short) ((storedTime << 5) / 12);
                    pos += 2;
                    // Number of opcodes in the block. It is a signed byte, so a block holds at
                    // most 127 ops.
                    byte count = frame[pos++];
                    int first = 0;
                    // A nonzero low half means an earlier command left this block suspended. The
                    // loop restarts at the saved op and byte position, and the record is cleared
                    // so it is used only once.
                    if ((frameParams[group][track] & 0xffff) != 0) {
                        // resume where a busy frame stopped
                        first = frameParams[group][track] & 0xffff;
                        pos = frameParams[group][track] >> 16;
                        frameParams[group][track] = 0;
                    }
                    // Every branch must leave pos just past the op's arguments, because the next
                    // op and, later, the stored frameOffsets start from there.
                    for (int op = first; op < count; op++) {
                        // The opcode is also read low byte first.
                        short opcode = (short) ((frame[pos] & 0xff) + ((frame[pos + 1] & 0xff) << 8));
                        pos += 2;
                        // Commands from 100 upward take their argument sizes from
                        // opcodeLengths[opcode - 100]. Lower values are move opcodes whose
                        // arguments follow inline.
                        if (opcode >= 100) {
                            // Outside replay, 152 opens a skipped block when blobs marks this
                            // group or bit 1 of flagBits is clear, and 153 closes it. Neither has
                            // a case of its own in the switch below.
                            if (!animationReady && opcode == 152
                                    && (blobs[currentGroup][group] == 1 || (flagBits & 2) != 2)) {
                                frameReady = true;
                            }
                            if (!animationReady && opcode == 153 && frameReady) {
                                frameReady = false;
                            }
                            // Inside a skipped block, commands only advance pos past their
                            // arguments.
                            if (frameReady) {
                                pos += opcodeLengths[opcode - 100];
                            } else {
                                // opStart is kept so pos can be set straight after the switch,
                                // however many arguments a case actually read.
                                int opStart = pos;
                                int argPos = pos;
                                int length = opcodeLengths[opcode - 100];
                                // Commands fire only on the frame that equals the block's time. On
                                // earlier frames the block is just scanned so pos stays in step.
                                if (now == opTime) {
                                    switch (opcode) {
                                        case 100: {
                                            short id = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            // Both arguments go to queueOp, in replay as well.
                                            queueOp(id, (short) readUnsignedShortLE(frame, argPos));
                                            break;
                                        }
                                        case 101: {
                                            short item = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short value = (short) readUnsignedShortLE(frame, argPos);
                                            // Items use eight shorts each, so item 3 starts at
                                            // element 24.
                                            int recordIndex = item << 3;
                                            // A notice is raised only when the stored value rises
                                            // from below 1 to 1 or more, only for items other than
                                            // 1, 2, 5, 6 and 7, and never in replay.
                                            if (itemRecords[recordIndex] < 1 && value >= 1 && item != 1 && item != 2
                                                    && item != 5 && item != 6 && item != 7 && !animationReady) {
                                                setSlotValues(5636, itemRecords[recordIndex + 2], 133, 18);
                                            }
                                            boolean changed;
                                            // Sections 5 and 6 are rewritten only when the value
                                            // really changes, so repeating the same command writes
                                            // nothing.
                                            if (itemRecords[recordIndex] != value) {
                                                itemRecords[recordIndex] = value;
                                                changed = true;
                                            } else {
                                                changed = false;
                                            }
                                            if (changed) {
                                                writeSection(5);
                                                writeSection(6);
                                            }
                                            break;
                                        }
                                        case 102: {
                                            short high = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short low = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short state = (short) (readUnsignedShortLE(frame, argPos) & 0xff);
                                            // The two arguments are OR-ed into one key, with the
                                            // row in the high byte and the column in the low byte.
                                            // For example, 0x0300 and 0x0007 give row 3, column 7
                                            // and state word 14.
                                            int entryKey = high | low;
                                            int row = entryKey >> 8;
                                            int col;
                                            int stateIndex = (col = entryKey & 0xff) << 1;
                                            // States only ever rise. A state lower than or equal
                                            // to the stored one leaves the entry as it is and
                                            // reports nothing.
                                            if ((eventTable[row][stateIndex] & 0xff) < state) {
                                                // Only the low byte is replaced; the high byte of
                                                // the word is kept.
                                                eventTable[row][stateIndex] &= ~0xff;
                                                eventTable[row][stateIndex] |= state;
                                                // The change is reported to checkTriggers as a
                                                // kind-2 entry that carries the new state and the
                                                // key.
                                                int entry = packCondition(2, state, entryKey);
                                                checkTriggers(commandQueue, entry, -1);
                                                int rowBase = row << 8;
                                                // Follow-ups apply only to columns above 5 in rows
                                                // other than 0. Row 1, where rowBase is 256, has its
                                                // own notice, and in the menu it adds a sprite when
                                                // bit 0x1000 of panelTiles[11][98] is set.
                                                if (col > 5 && rowBase != 0) {
                                                    if (state == 1) {
                                                        if (rowBase == 256) {
                                                            if (!animationReady) {
                                                                setSlotValues(5637, eventTable[row][(col << 1) + 1], 133, 10);
                                                            }
                                                            if (statusBarShown && (panelTiles[11][98] & LAYER_BACK) == LAYER_BACK) {
                                                                addSprite(uiSprites[5], 0, 110, 2, 10, 0, 1, false, false, -1,
                                                                        -1, 0, 0);
                                                            }
                                                        } else if (!animationReady) {
                                                            setSlotValues(5635, eventTable[row][(col << 1) + 1], 133, 6);
                                                        }
                                                        // writeTileFlags runs for state 1 in every
                                                        // qualifying row, replay included. The break then
                                                        // leaves the whole switch.
                                                        writeTileFlags();
                                                        break;
                                                    }
                                                    // State 2 is acted on only in row 1. Any other state
                                                    // changes the entry and reports it, with no further
                                                    // effect.
                                                    if (state == 2 && rowBase == 256) {
                                                        writeTileFlags();
                                                        if (!animationReady) {
                                                            setSlotValues(5640, eventTable[row][(col << 1) + 1], 133, 10);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        case 103: {
                                            short id = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short value = (short) readUnsignedShortLE(frame, argPos);
                                            Cell target = Cell.find(id);
                                            // Commands 103 and 104 both pass the cell's id, the
                                            // new value and the cell's current value 1. Command
                                            // 103 goes through setCellValue and command 104
                                            // through applyCellValue.
                                            setCellValue(target.id, value, target.getValue(1));
                                            break;
                                        }
                                        case 104: {
                                            short id = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short value = (short) readUnsignedShortLE(frame, argPos);
                                            Cell target = Cell.find(id);
                                            applyCellValue(target.id, value, target.getValue(1));
                                            break;
                                        }
                                        case 105: {
                                            short tool = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short state = (short) readUnsignedShortLE(frame, argPos);
                                            // Tools use six shorts each, so tool 4 starts at
                                            // 24. The active list is rebuilt only when
                                            // setToolState reports a change, replay included.
                                            int toolIndex = tool * 6;
                                            if (setToolState(toolIndex, state)) {
                                                buildActiveList();
                                                if (state == 1 && !animationReady) {
                                                    setSlotValues(5639, toolTable[toolIndex + 1], 133, 12);
                                                }
                                            }
                                            break;
                                        }
                                        case 106: {
                                            short item = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short status = (short) readUnsignedShortLE(frame, argPos);
                                            // replaceItemId returns the previous status. switched
                                            // is true when its low byte differs from the new one
                                            // and was not 16.
                                            int previous = replaceItemId(item, status);
                                            boolean switched = (previous & 0xff) != (status & 0xff) && (previous & 0xff) != 16;
                                            short slot;
                                            // Word 1 of the tile record points to an eventTable
                                            // row. When it is -1 the value shown is -1 as well.
                                            short actualIndex = (slot = tileFlags[item * 12 + 1]) != -1
                                                    ? eventTable[slot >> 8][1] : (short) -1;
                                            // Items 32 to 34 raise a notice only when bit 4 is
                                            // set. Items 4 to 30 raise different notices for bit 4
                                            // and bit 0x20. Item 31 and all others do nothing
                                            // beyond the replace.
                                            if (item > 31 && item < 35) {
                                                if (switched && (0xff & status & 4) == 4 && !animationReady) {
                                                    setSlotValues(5638, actualIndex, 133, 19);
                                                }
                                            } else if (item > 3 && item < 31 && switched) {
                                                if ((0xff & status & 4) == 4) {
                                                    int row = tileFlags[item * 12 + 1] >> 8;
                                                    // Column 11 of the linked row supplies the amount
                                                    // shown with the notice.
                                                    short amount = eventTable[row][11];
                                                    if (!animationReady) {
                                                        setSlotValues(5634, actualIndex, 135, amount);
                                                    }
                                                    // The menu sprite and tile info are refreshed only
                                                    // while statusBarShown is set and outside group 3, even in
                                                    // replay.
                                                    if (statusBarShown && currentGroup != 3) {
                                                        addSprite(uiSprites[5], 0, 2, 2, 9, 0, 1, false, false, -1, -1, 0, 0);
                                                        writeTileInfo(currentGroup);
                                                    }
                                                } else if ((0xff & status & 0x20) == 32 && !animationReady) {
                                                    setSlotValues(5632, actualIndex, 133, 6);
                                                }
                                            }
                                            break;
                                        }
                                        case 109: {
                                            short limit = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short period = (short) readUnsignedShortLE(frame, argPos);
                                            if (!animationReady) {
                                                blinkTimer = 0;
                                                // The blink times use the same 32/12 scaling as
                                                // block times, so 6 becomes 16. The wait on key 13
                                                // is also dropped.
                                                blinkLimit = (limit << 5) / 12;
                                                blinkPeriod = (period << 5) / 12;
                                                removeKey(13);
                                            }
                                            break;
                                        }
                                        // Command 112 does nothing; pos still skips its arguments
                                        // after the switch.
                                        case 112:
                                            break;
                                        case 113: {
                                            short musicId = (short) readUnsignedShortLE(frame, argPos);
                                            if (!animationReady) {
                                                // Music starts only outside replay, so replayed
                                                // scripts stay silent.
                                                playMusic(musicId);
                                            }
                                            break;
                                        }
                                        case 114: {
                                            short pageId = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short pageX = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short pageY = (short) readUnsignedShortLE(frame, argPos);
                                            if (!animationReady) {
                                                // Outside replay, the three values are written as
                                                // ints at the next level's area of dataBuffer, then
                                                // a 1 byte, 13 bytes in all, before pushState(2). In
                                                // replay they go straight into menuMode, panelFlag
                                                // and actionMode.
                                                scriptPos = bufferOffsets[currentLevel + 1];
                                                writeInt(dataBuffer, scriptPos, pageId);
                                                scriptPos += 4;
                                                writeInt(dataBuffer, scriptPos, pageX);
                                                scriptPos += 4;
                                                writeInt(dataBuffer, scriptPos, pageY);
                                                scriptPos += 4;
                                                dataBuffer[scriptPos++] = 1;
                                                pushState(2);
                                                break;
                                            }
                                            menuMode = pageId;
                                            panelFlag = pageX;
                                            actionMode = pageY;
                                            break;
                                        }
                                        case 115: {
                                            short source = (short) readUnsignedShortLE(frame, argPos);
                                            // Copies one 14-short record, so source 2 reads
                                            // elements 28 to 41. It pushes state 10 even in
                                            // replay.
                                            System.arraycopy(copyFrom, source * 14, copyTo, copyIndex * 14, 14);
                                            pushState(10);
                                            break;
                                        }
                                        case 116: {
                                            short mode = (short) readUnsignedShortLE(frame, argPos);
                                            if (!animationReady) {
                                                // Mode -1 enables the buttons and, in group 1, sets
                                                // cursorSuppressed. Mode 0 clears cursorSuppressed and disables
                                                // the buttons. Any other mode only calls
                                                // updateState.
                                                if (mode == -1) {
                                                    hideCursor();
                                                    if (currentGroup == 1) {
                                                        cursorSuppressed = true;
                                                    }
                                                } else if (mode == 0) {
                                                    cursorSuppressed = false;
                                                    showCursor();
                                                }
                                                updateCursor();
                                            }
                                            break;
                                        }
                                        case 117: {
                                            short state = (short) readUnsignedShortLE(frame, argPos);
                                            if (!animationReady) {
                                                // The new state is applied and followed by
                                                // updateState, outside replay only.
                                                setStateFlag(state);
                                                updateCursor();
                                            }
                                            break;
                                        }
                                        case 118: {
                                            short itemId = (short) readUnsignedShortLE(frame, argPos);
                                            if (!animationReady) {
                                                // The item goes into slot 9, 8 and is applied
                                                // through setStatusValue before focusedItemId
                                                // records it.
                                                setSlotValue(9, 8, itemId);
                                                setStatusValue(9, 8, 0);
                                                if (focusedItemId != itemId) {
                                                    focusedItemId = itemId;
                                                }
                                            }
                                            break;
                                        }
                                        case 123: {
                                            short menuTeam = (short) readUnsignedShortLE(frame, argPos);
                                            // Like 114, this writes at the start of the next
                                            // level's area, here a single int, and then calls
                                            // pushState(4). It does this even in replay.
                                            scriptPos = bufferOffsets[currentLevel + 1];
                                            writeInt(dataBuffer, scriptPos, menuTeam);
                                            scriptPos += 4;
                                            pushState(4);
                                            break;
                                        }
                                        case 126: {
                                            short slotIndex = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            // Both arguments go to setWait without any check, in
                                            // replay too.
                                            setWait(slotIndex, (short) readUnsignedShortLE(frame, argPos));
                                            break;
                                        }
                                        case 127:
                                            // The five arguments are read only outside replay. The
                                            // realignment after the switch keeps pos right either
                                            // way.
                                            if (!animationReady) {
                                                short imageId = (short) readUnsignedShortLE(frame, argPos);
                                                argPos += 2;
                                                short target = (short) readUnsignedShortLE(frame, argPos);
                                                argPos += 2;
                                                short textFrame1 = (short) readUnsignedShortLE(frame, argPos);
                                                argPos += 2;
                                                short textFrame2 = (short) readUnsignedShortLE(frame, argPos);
                                                argPos += 2;
                                                short animationId = (short) readUnsignedShortLE(frame, argPos);
                                                // Targets 0 and 1 store the image in digitFrames.
                                                // Target 2 writes a record and resets pair 7. Any
                                                // other target does nothing.
                                                if (target == 0) {
                                                    digitFrames[0] = imageId;
                                                    break;
                                                }
                                                if (target == 1) {
                                                    digitFrames[1] = imageId;
                                                    break;
                                                }
                                                if (target == 2) {
                                                    writeRecord(imageId, textFrame1, textFrame2, animationId);
                                                    setWait(7, 0);
                                                }
                                            }
                                            break;
                                        case 130: {
                                            // Cell.indexOf turns the id into an index into the
                                            // current layer's cells. The centre adds half of bound
                                            // 3 to value 2, so x 40 with bound 16 gives 48.
                                            short index = (short) Cell.indexOf((short) readUnsignedShortLE(frame, argPos));
                                            selectedIndex = index;
                                            // move cursor to the centre of the selected cell
                                            moveCursorTo(cellBackup[currentLayer][index].getValue(2)
                                                            + (cellBackup[currentLayer][index].getParam(3) >> 1),
                                                    cellBackup[currentLayer][index].getValue(3)
                                                            + (cellBackup[currentLayer][index].getParam(4) >> 1));
                                            // When the low nibble of bitFlags is 3, a target is
                                            // also picked automatically. The view state is stored
                                            // afterwards in every case, replay included.
                                            if ((bitFlags & 0xf) == 3) {
                                                autoSelectTarget();
                                            }
                                            storeViewState(1);
                                            break;
                                        }
                                        case 133: {
                                            short x = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short y = (short) readUnsignedShortLE(frame, argPos);
                                            if (!animationReady) {
                                                // The move and the stored view state are both
                                                // skipped in replay.
                                                moveCursorTo(x, y);
                                                storeViewState(1);
                                            }
                                            break;
                                        }
                                        case 134: {
                                            short x = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short y = (short) readUnsignedShortLE(frame, argPos);
                                            // scale script coordinates to the 128x160 screen
                                            int sx = (x << 7) / 176;
                                            // Script space is 176 by 204. x 88 becomes 88*128/176
                                            // = 64 and y 102 becomes 102*160/204 = 80, which is
                                            // the screen centre.
                                            int sy = y * 160 / 204;
                                            if (!animationReady) {
                                                setCursorTarget(sx, sy);
                                            }
                                            break;
                                        }
                                        case 138: {
                                            short tile = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short bitIndex = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short value = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short direct = (short) readUnsignedShortLE(frame, argPos);
                                            // When direct is 1, the change goes to setFlag and
                                            // none of the reporting below runs.
                                            if (direct == 1) {
                                                setFlag(tile, bitIndex, value);
                                                break;
                                            }
                                            int entry = -1;
                                            if (value == 1) {
                                                // Bit bitIndex sits in word 2 + bitIndex/16 of the
                                                // tile's record, as bit bitIndex%16. Tile 2, bit 19
                                                // is word 27 with mask 8. bitIndex must stay below
                                                // 160 to remain inside the record.
                                                boolean wasSet = (tileFlags[tile * 12 + 2 + bitIndex / 16]
                                                        & 1 << bitIndex % 16) != 0;
                                                tileFlags[tile * 12 + 2 + bitIndex / 16] |= 1 << bitIndex % 16;
                                                if (wasSet) {
                                                    // entry stays -1 unless the tested previous state of
                                                    // the bit matches. checkTriggers is called with
                                                    // whichever value results.
                                                    entry = packCondition(5, value, tile << 8 | bitIndex);
                                                }
                                            } else {
                                                boolean wasClear = (tileFlags[tile * 12 + 2 + bitIndex / 16]
                                                        & 1 << bitIndex % 16) == 0;
                                                tileFlags[tile * 12 + 2 + bitIndex / 16] &= ~(1 << bitIndex % 16);
                                                if (wasClear) {
                                                    entry = packCondition(5, value, tile << 8 | bitIndex);
                                                }
                                            }
                                            checkTriggers(commandQueue, entry, -1);
                                            // Visible items are collected again only when currentState
                                            // is 0 or 4, the two values that commands 147 and 148
                                            // set.
                                            if (currentState == 0 || currentState == 4) {
                                                collectVisible();
                                            }
                                            // Section 8 is written only when no slot is active.
                                            if (!hasActiveSlot()) {
                                                writeSection(8);
                                            }
                                            break;
                                        }
                                        case 147:
                                            // Commands 147 and 148 set currentState and raise bit 0 of
                                            // dirtyFlags[3]. Command 148 also hides slot 3 and
                                            // replaces the states held in scrollUpArrow and scrollDownArrow.
                                            currentState = 0;
                                            dirtyFlags[3] |= 1;
                                            break;
                                        case 148:
                                            currentState = 4;
                                            hideSlot(3, 0);
                                            setSpriteVisible(scrollUpArrow, false);
                                            setSpriteVisible(scrollDownArrow, false);
                                            dirtyFlags[3] |= 1;
                                            break;
                                        case 149: {
                                            short tile = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short frameId = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short first3 = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short second5 = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short third7 = (short) readUnsignedShortLE(frame, argPos);
                                            // Looks up the tile's eventTable row and stores the
                                            // three arguments in the odd columns 3, 5 and 7,
                                            // turning 0 into -1. frameId goes into column 9.
                                            int row = tileFlags[tile * 12 + 1] >> 8;
                                            eventTable[row][3] = first3 == 0 ? (short) -1 : first3;
                                            eventTable[row][5] = second5 == 0 ? (short) -1 : second5;
                                            eventTable[row][7] = third7 == 0 ? (short) -1 : third7;
                                            eventTable[row][9] = frameId;
                                            break;
                                        }
                                        case 151: {
                                            // Bit 2 of flagBits is cleared when playerStats[16] is
                                            // 1 and the highest level is at least 2.
                                            if (playerStats[16] == 1 && findMaxLevel() >= 2) {
                                                flagBits &= ~4;
                                            }
                                            byte[] title;
                                            (title = getChunk(2565))[title.length - 1] = (byte) (48 + findMaxLevel());
                                            fonts[0].setText(title, false);
                                            int ratioSum = 0;
                                            int ratioCount = 0;
                                            // The first part is
                                            // 100*playerStats[11]/(playerStats[12] +
                                            // playerStats[15]/2), clamped to 0..100. With 6, 8 and
                                            // 4 it is 60000/1000 = 60. Each part joins the average
                                            // only when its counts are positive.
                                            if (playerStats[12] + playerStats[15] > 0) {
                                                ratioSum = clampValue(100 * playerStats[11] * 100
                                                        / (100 * playerStats[12] + 100 * playerStats[15] * 50 / 100), 0, 100);
                                                ratioCount++;
                                            }
                                            if (playerStats[14] > 0) {
                                                // The second part is
                                                // playerStats[13]*100/playerStats[14], so 3 of 4
                                                // gives 75. With the 60 above, hrRatio is 135/2 =
                                                // 67.
                                                ratioSum += clampValue(playerStats[13] * 100 / playerStats[14], 0, 100);
                                                ratioCount++;
                                            }
                                            int enemyRatio;
                                            // A zero playerStats[5] counts as a full 100.
                                            // Otherwise the ratio is
                                            // playerStats[4]*100/playerStats[5], so 9 of 10 gives
                                            // 90.
                                            if (playerStats[5] == 0) {
                                                enemyRatio = 100;
                                            } else {
                                                enemyRatio = clampValue(playerStats[5] > 0
                                                        ? 100 * playerStats[4] / playerStats[5] : 0, 0, 100);
                                            }
                                            int hrRatio = ratioCount > 0 ? ratioSum / ratioCount : 0;
                                            // Averages the two ratios: (90 + 67)/2 = 78.
                                            int totalRatio = (enemyRatio + hrRatio) / 2;
                                            int levelRatio = 0;
                                            // playerStats[16] picks the weighting 25, 50 or 100.
                                            // Any other value gives 0 and so a zero score.
                                            switch (playerStats[16]) {
                                                case 0:
                                                    levelRatio = 25;
                                                    break;
                                                case 1:
                                                    levelRatio = 50;
                                                    break;
                                                case 2:
                                                    levelRatio = 100;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The weighted sum is at most 8500 at weighting 100.
                                            // The example gives (2250 + 2340 + 2010) * 50/100 =
                                            // 3300 at weighting 50.
                                            int score = (enemyRatio * 25 + totalRatio * 30 + hrRatio * 30) * levelRatio / 100;
                                            int[] medalTargets = {3500, 3500, 3500, 3500};
                                            int[] timeTargets = {6000, 6000, 6000, 6000};
                                            // Slot 0..3 comes from findMaxLevel() minus one.
                                            // bestScores always takes the new score, while
                                            // bestScoreTable takes it only when it beats the
                                            // stored one.
                                            int level = clampValue(findMaxLevel() - 1, 0, 3);
                                            bestScores[level] = (short) score;
                                            if (bestScoreTable[playerStats[16]][level] < score) {
                                                bestScoreTable[playerStats[16]][level] = (short) score;
                                            }
                                            // Stats are cleared only after every ratio has been
                                            // taken from them.
                                            clearStats();
                                            // Both thresholds scale with levelRatio. At weighting
                                            // 50 they are 3000 and 1750, so 3300 passes the first
                                            // test.
                                            int comment = level == 3 ? 4364 : 4363;
                                            if (score >= timeTargets[level] * levelRatio / 100) {
                                                comment = level == 3 ? 4361 : 4362;
                                            } else if (score >= medalTargets[level] * levelRatio / 100) {
                                                comment = level == 3 ? 4366 : 4365;
                                            }
                                            setSlotValue(19, 7, comment);
                                            // Ratios are shown in tenths, rounded half up, so 90
                                            // shows as 9 and 67 as 7.
                                            setSlotValue(21, 10, (enemyRatio + 5) / 10);
                                            setSlotValue(21, 12, (hrRatio + 5) / 10);
                                            showScreen(19, 68, false);
                                            setWait(7, 0);
                                            break;
                                        }
                                        case 155: {
                                            short x = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short y = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short icon = (short) readUnsignedShortLE(frame, argPos);
                                            if (!animationReady) {
                                                // Turns a world position into a screen position:
                                                // subtract the camera, then add half the view and
                                                // the offset. x 210 with cameraX 200, viewWidth 128
                                                // and offsetX 0 gives 74.
                                                cursorPos[0] = (short) (x - cameraX + (viewWidth >> 1) + offsetX);
                                                cursorPos[1] = (short) (y - viewY + (viewHeight >> 1) + offsetY);
                                                cursorPos[2] = icon;
                                                cursorVisible = true;
                                            }
                                            break;
                                        }
                                        case 156:
                                            if (!animationReady) {
                                                cursorVisible = false;
                                            }
                                            break;
                                        case 157: {
                                            short id = (short) readUnsignedShortLE(frame, argPos);
                                            argPos += 2;
                                            short value = (short) readUnsignedShortLE(frame, argPos);
                                            // Sets value 6 of the found cell directly, replay
                                            // included.
                                            Cell.find(id).setValue(6, value);
                                            break;
                                        }
                                        case 160:
                                            // It runs in replay as well.
                                            startEnding();
                                            break;
                                        case 161:
                                            // Moves the selection on to the next target, in replay
                                            // too.
                                            selectNextTarget(true, false);
                                            break;
                                        case 163:
                                            if (playerStats[16] == 1) {
                                                // This notice is raised only at weighting 1, and not
                                                // blocked by replay.
                                                setSlotValues(5649, 5648, 133, 6);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // pos resumes right after the op's declared length, whatever the
                                // case read.
                                pos = opStart + length;
                                // Outside replay, a command that set busy with ops still left
                                // halts everything here. frameIndex steps back so the resumed call
                                // sees the same now and the remaining commands still fire.
                                // frameOffsets stays on this block.
                                if (busy && op + 1 != count && !animationReady) {
                                    // remember the next op so the frame resumes there
                                    frameParams[group][track] = op + 1 & 0xffff | (short) pos << 16;
                                    frameIndex[group]--;
                                    return;
                                }
                            }
                        } else if (frameReady) {
                            // skipped block: only step over the arguments
                            switch (opcode) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    // Two-short move opcodes are stepped over as 4 bytes.
                                    pos += 4;
                                    break;
                                case 13:
                                    // A track byte and two shorts.
                                    pos += 5;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    // Direction opcodes are stepped over as one byte.
                                    pos++;
                                    break;
                                case 23:
                                case 43:
                                    pos += 4;
                                    break;
                                case 24:
                                case 44:
                                    pos += 4;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // In this switch, continue goes on to the next op, while break, used
                            // by 34 to 39, falls through to the extra argument skip below.
                            switch (opcode) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    // Two signed shorts. A value of -1 keeps the current
                                    // coordinate: the cell's for tracks that have one, the view's
                                    // otherwise.
                                    int moveX = (short) ((frame[pos] & 0xff) + ((frame[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    int moveY = (short) ((frame[pos] & 0xff) + ((frame[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    if (moveX == -1) {
                                        moveX = cell != null ? cell.getValue(2) : cameraX;
                                    }
                                    if (moveY == -1) {
                                        moveY = cell != null ? cell.getValue(3) : viewY;
                                    }
                                    // The target is set only up to the block's time, and endTime
                                    // records that time for the stepping after the op loop.
                                    if (now <= opTime) {
                                        targetX = moveX;
                                        targetY = moveY;
                                        // Opcode 11 adds 64 and 48 to its target before it is
                                        // used.
                                        if (opcode == 11) {
                                            targetX += 64;
                                            targetY += 48;
                                        }
                                        endTime = opTime;
                                    }
                                    // Tracks whose frameTypes is not 1 jump at once. Kind 1
                                    // recentres the view; other kinds set the cell's values 2 and
                                    // 3.
                                    if (frameTypes[group][track] != 1) {
                                        // move instantly
                                        if (kind == 1) {
                                            centerView(targetX, targetY);
                                            continue;
                                        }
                                        cell.setValue(2, targetX);
                                        cell.setValue(3, targetY);
                                    }
                                    continue;
                                }
                                case 13: {
                                    // Opcode 13 takes an unsigned byte naming another track of
                                    // this group, then x and y offsets. The target is that track's
                                    // cell position plus the offset plus half its size.
                                    short anchorTrack = (short) (frame[pos++] & 0xff);
                                    short offX = (short) ((frame[pos] & 0xff) + ((frame[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    short offY = (short) ((frame[pos] & 0xff) + ((frame[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    Cell anchor;
                                    if (now <= opTime && (anchor = Cell.find(frameTargets[group][anchorTrack])) != null) {
                                        short anchorX = anchor.getValue(2);
                                        short anchorY = anchor.getValue(3);
                                        targetX = anchorX + offX;
                                        targetY = anchorY + offY;
                                        // Animated anchors are sized with transformSprite and read
                                        // back from buttonBounds[2] and [3]. Others use bounds 3
                                        // and 4. An anchor with neither adds nothing.
                                        if (anchor.hasAnimation()) {
                                            transformSprite(anchor.animation, anchor.getValue(5), 0);
                                            targetX += buttonBounds[2] >> 1;
                                            targetY += buttonBounds[3] >> 1;
                                        } else if (anchor.hasBounds()) {
                                            targetX += anchor.getParam(3) >> 1;
                                            targetY += anchor.getParam(4) >> 1;
                                        }
                                        // moveCursorTo is called on every frame up to the block's
                                        // time, so the target follows an anchor that is itself
                                        // moving.
                                        moveCursorTo(targetX, targetY);
                                        endTime = opTime;
                                    }
                                    continue;
                                }
                                case 22:
                                case 32:
                                case 42:
                                    // The direction is applied from the block's time onward. Its
                                    // byte is consumed every time either way.
                                    if (opTime <= now) {
                                        byte direction = frame[pos];
                                        if (cell != null) {
                                            cell.setValue(5, direction);
                                        }
                                    }
                                    pos++;
                                    continue;
                                case 23:
                                case 43:
                                    // Four bytes of arguments are skipped with no effect.
                                    pos += 4;
                                    continue;
                                case 24:
                                case 44:
                                    pos += 4;
                                    continue;
                                case 34:
                                case 35:
                                case 36:
                                    pos += 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    break;
                                // Any other opcode below 100 has no arguments.
                                default:
                                    continue;
                            }
                            // opcodes 34..39 carry one to three more shorts
                            int argCount;
                            // argCount cycles 1, 2, 3 for 34 to 36 and again for 37 to 39.
                            // Together with the earlier 2 bytes, 34 takes 4 bytes in all and 39
                            // takes 6.
                            if ((argCount = (opcode - 34) % 3 + 1) >= 1) {
                                pos += 2;
                            }
                            if (argCount >= 2) {
                                pos += 2;
                            }
                            if (argCount >= 3) {
                                pos += 2;
                            }
                        }
                    }
                    // A block whose time has not yet come is read again from the same offset next
                    // frame. Once its time is reached, the track moves past it.
                    if (opTime <= now) {
                        frameOffsets[group][track] = pos;
                    }
                    // A set busy flag keeps the group open even when this track has just ended.
                    if (frameOffsets[group][track] < frame.length - 2 || busy) {
                        complete = false;
                    }
                    // step toward the target over the remaining frames
                    if (endTime >= 0 && frameTypes[group][track] == 1) {
                        if (kind == 1) {
                            // endTime is set only while now is at most opTime, so the divisor is
                            // never below 1.
                            int stepX = (targetX - cameraX) / (endTime - now + 1);
                            int stepY = (targetY - viewY) / (endTime - now + 1);
                            cameraX += stepX;
                            viewY += stepY;
                            centerView(cameraX, viewY);
                        } else if (cell != null) {
                            int stepX = (targetX - cell.getValue(2)) / (endTime - now + 1);
                            int stepY = (targetY - cell.getValue(3)) / (endTime - now + 1);
                            cell.setValue(2, cell.getValue(2) + stepX);
                            cell.setValue(3, cell.getValue(3) + stepY);
                        }
                    }
                }
            }
            // A finished group is closed. If no slot is active afterwards, the pending group is
            // started.
            if (complete) {
                cancelSlot(group);
                loadLevelChecksums(group);
                if (!hasActiveSlot() && pendingAnimation >= 0) {
                    loadLevelChecksums(pendingAnimation);
                    // Replay carries over: a pending group started during replay is also run to
                    // its end at once.
                    boolean replay = animationReady;
                    resetSlot(pendingAnimation);
                    pendingAnimation = -1;
                    if (replay) {
                        // run the new script to its end at once
                        animationReady = true;
                        // Each nested call moves every active group by one frame with
                        // animationReady forced on, until no slot remains active.
                        while (hasActiveSlot()) {
                            animationReady = true;
                            updateWorld();
                        }
                        // Groups still marked active after that run are cancelled, so none is left
                        // partly played.
                        if (frameGroups != null) {
                            for (int other = 0; other < frameCounts.length; other++) {
                                if (frameIndex[other] >= 0) {
                                    cancelSlot(other);
                                }
                            }
                        }
                    }
                } else {
                    // Otherwise the conditions are checked again with no new entry.
                    checkTriggers(commandQueue, -1, -1);
                }
            }
        }
    }

    /*
     * Holds the game's input queue, camera, tile layers, trigger checks, on-screen cursor and the
     * painting of the current layer, all in static state shared by every method. Key codes enter
     * tempIndices through addKey and leave through removeKey. updateCursor reads bitFlags in stages: input
     * mode, then movement mode, then camera mode. It then places the pointer, arrow and frame-corner
     * sprites, whose ids sit in buttonIds and index bufferSprites. checkTriggers tests packed conditions
     * against tileFlags, eventTable, flagBits, cellGrid and the script position, and starts a script
     * when a row passes. buttonIds, cellBackup, collisionTiles and cellGrid for currentLayer must be filled
     * before the cursor, trigger or draw methods run.
     */

    /**
     * The wait action and time are stored on every call, but busy is set only while isReady
     * returns true.
     */
    private static void setWait(int waitAction, int waitTime) {
        if (isReady()) {
            busy = true;
        }
        GameCanvas.waitAction = waitAction;
        GameCanvas.waitTime = waitTime;
    }

	/**
	 * Index 0 is the full 128 by 160 screen, 1 the clip fields, 2 a 96-pixel band from y 16, and 3
	 * a 13 by 57 box one pixel inside clipBase; other indexes leave the clip as it was.
	 */
	public static final void setClipRegion(Graphics g, int index) {
		if (index == 0) {
			g.setClip(0, 0, 128, 160);
		} else if (index == 1) {
			g.setClip(clipX, clipY, clipW, baseX);
		} else if (index == 2) {
			g.setClip(0, 16, 128, 96);
		} else if (index == 3) {
			g.setClip(clipBaseX + 1, clipBaseY + 1, 13, 57);
		}

	}

    /**
     * Keys whose low byte is zero are dropped, as are keys arriving once all 20 slots are full. A
     * key with KEY_UNIQUE is stored only if no entry shares its code, so adding 0x105 twice
     * keeps one entry, while 0x005 twice keeps two.
     */
    public static final void addKey(int key) {
        if (keyCount < tempIndices.length) {
            if ((key & 255) == 0) {
                return;
            }
            if ((key & KEY_UNIQUE) == 0 || getKeyListIndex(key) < 0) {
                tempIndices[keyCount] = key;
                keyCount++;
            }
        }
    }

	/**
	 * Removes the first entry with the same code and closes the gap, so later keys keep their
	 * order. It returns true even when the entry stays because of KEY_PERSISTENT.
	 */
	private static boolean removeKey(int key) {
		int idx;
		if ((idx = getKeyListIndex(key)) == -1) {
			return false;
		}
		// keys flagged as held stay in the list
		if ((tempIndices[idx] & KEY_PERSISTENT) == 0) {
			keyCount--;
			for (int i = idx; i < keyCount; i++) {
				tempIndices[i] = tempIndices[i + 1];
			}
		}
		return true;
	}

	/**
	 * Only the low 8 bits are compared, so 0x105 and 0x005 find the same entry.
	 */
	private static int getKeyListIndex(int key) { // gets key idx by keycode
		int keyCode = key & 0xff;
		for (int idx = 0; idx < keyCount; idx++) {
			if ((tempIndices[idx] & 0xff) == keyCode) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Keeps half a view on each side of the centre inside the world; with viewWidth 128 and
	 * maxValue 128 both bounds are 64, so cameraX stays at 64.
	 */
	private static void centerView(int x, int y) {
        cameraX = clampValue(x, viewWidth >> 1, maxValue - (viewWidth >> 1));
        viewY = clampValue(y, viewHeight >> 1, viewArea - (viewHeight >> 1));
        if (cameraX != viewPixelX >> 8) {
            viewPixelX = cameraX << 8;
        }
        if (viewY != viewPixelY >> 8) {
            viewPixelY = viewY << 8;
        }
	}

	private static void calcOffset() {
		cameraOffset = -bufferWidth / layerTileWidths[currentLayer];
	}

    /**
     * Because unary minus binds before %, viewY 200, viewHeight 96 and sceneHeight 64 give (-152) %
     * 64 = -24, so the image starts 24 pixels above offsetY. Anchor 20 is TOP | LEFT.
     */
    public static void drawBackground() {
        int y = -(viewY - (viewHeight >> 1)) % sceneHeight + offsetY;
        stateGraphics.drawImage(background, 0, y, 20);
    }

    /**
     * Empties every layer slot: counts and offsets go to zero, layer sprites are disposed and map
     * data is released.
     */
    private static void clearLayers() {
        for (int i = 0; i < mapData.length; i++) {
            columnIndexes[i] = 0;
            layerRows[i] = 0;
            if (layerSprites[i] != null) {
                layerSprites[i].release();
                layerSprites[i] = null;
            }
            mapData[i] = null;
            layerTileWidths[i] = 0;
            layerTileHeights[i] = 0;
            currentLayer = 0;
        }
    }

    /**
     * tileFlags stores 12 shorts per object; element 0 is the status, and the words from 2 and
     * from 7 hold the bit sets read by condition types 5 and 6.
     */
    private static int getObjectStatus(int index) {
        return tileFlags[index * 12];
    }

    /**
     * The key's high bits pick the row and its low byte an even column, and only that short's low
     * byte is returned: key 0x0203 reads eventTable[2][6] & 0xff.
     */
    private static int getItemValue(int key) {
        int row = key >> 8;
        int column = (key & 0xff) << 1;
        return eventTable[row][column] & 0xff;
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
            if (collisionTiles[currentLayer][conditions[row][triggerIndex]].isActive()) {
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
                            // flagBits.
                            matched = (flagBits & value) == value;
                            break;
                        case 4: {
                            Cell cell;
                            // A missing cell yields -1, which a 12-bit value can never equal, so
                            // the condition fails.
                            if ((cell = Cell.find(id)) != null) {
                                actual = cell.getValue(6);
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
                            // tileFlags[3 * 12 + 2 + 1].
                            int objectIndex = id >> 8;
                            int bit = id & 0xff;
                            if (type == 5) {
                                actual = (tileFlags[objectIndex * 12 + 2 + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
                            } else {
                                actual = (tileFlags[objectIndex * 12 + 7 + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
                            }
                            matched = actual == value;
                            break;
                        }
                        case 7:
                            // A positive id also requires the current entry of itemIds to
                            // equal that id.
                            matched = id > 0 ? value == currentState && id == itemIds[chosenRow] : value == currentState;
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
            if (allMatched && triggered && !hasActiveSlot()) {
                playAnimation(conditions[row][triggerIndex + 1]);
            }
        }
    }

    /**
     * 61440 is 0xf000, so the display flags survive and everything below them is replaced by flag.
     */
    private static void setStateFlag(int flag) { // sets state flags, keeping the display flags
        pendingFlag = bitFlags;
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
        if (!cursorSuppressed) {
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
        pointX = anchorX;
        pointY = anchorY;
        anchorX = cursorTargetX;
        anchorY = cursorTargetY;
        curFixedX = anchorX << 8;
        curFixedY = anchorY << 8;
    }

    /**
     * X keeps half the cursor inside the world; Y runs from 16 above offsetY down to the
     * point where the cursor's height still fits in the view.
     */
    private static void setCursorTarget(int x, int y) {
        cursorTargetX = clampValue(x, boxWidth >> 1, maxValue - (boxWidth >> 1));
        cursorTargetY = clampValue(y, offsetY - 16, offsetY - 16 + viewHeight - boxHeight);
    }

    /**
     * The clamp inside moveCursorTo uses the old cursor size, since the size is zeroed only after
     * the move.
     */
    private static void placeCursor(int x, int y) {
        moveCursorTo(x, y);
        centerView(anchorX, anchorY);
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        boxWidth = 0;
        boxHeight = 0;
    }

    /**
     * The target is the hotspot's centre: position 40 and width 20 give cursorTargetX 50. A move starts
     * only in currentGroup 1, when x changes and selectedIndex is 0 or less.
     */
    private static void selectHotspot(int index) {
        cursorTargetX = cellBackup[currentLayer][index].getValue(2) + (cellBackup[currentLayer][index].getParam(3) >> 1);
        cursorTargetY = cellBackup[currentLayer][index].getValue(3) + (cellBackup[currentLayer][index].getParam(4) >> 1);
        if (currentGroup == 1 && anchorX != cursorTargetX) {
            if (selectedIndex <= 0) {
                selectItem();
            }
            autoSelectTarget();
        }
        setSlotValue(9, 8, cellBackup[currentLayer][index].getParam(9));
        setStatusValue(9, 8, 0);
        if (focusedItemId != cellBackup[currentLayer][index].getParam(9)) {
            focusedItemId = cellBackup[currentLayer][index].getParam(9);
        }
    }

    private static boolean isCursorIdle() {
        if (anchorX == cursorTargetX && anchorY == cursorTargetY && velX == 0 && velY == 0) {
            return true;
        }
        return false;
    }

    private static void updateCursor() {
        switch (bitFlags & 0xf) {
            case 2:
                // free movement with acceleration
                if ((velX = clampPan(velX, 8776, 2194, 256, 3584)) < 0) {
                    cursorTargetX -= -velX >> 8;
                } else {
                    cursorTargetX += velX >> 8;
                }
                if ((velY = clampPan(velY, 4992, 1038, 256, 3584)) < 0) {
                    cursorTargetY -= -velY >> 8;
                    break;
                }
                cursorTargetY += velY >> 8;
                break;
            case 3: {
                // jumps between selectable cellBackup
                int next = selectedIndex;
                // Forward stepping takes nextItemIndex; the key masks differ between currentGroup 1
                // and other modes.
                if (isKeyHeld(currentGroup == 1 ? 8256 : 9284)) {
                    next = nextItemIndex(selectedIndex);
                    autoSelectTarget();
                } else if (isKeyHeld(currentGroup == 1 ? 2064 : 6416)) {
                    int current = selectedIndex;
                    int previous = -1;
                    int wrapped = -1;
                    // Scans downward for the nearest selectable hotspot below the current one,
                    // while remembering the highest selectable one for wrapping. With selectable
                    // 1, 4 and 7 and current 1, nothing lies below, so 7 is chosen. Selectable
                    // means attribute 5 is not 4, 6, 7 or 8 and bit 2 of property 6 is set.
                    for (int i = cellBackup[currentLayer].length - 1; i >= 0; i--) {
                        if (cellBackup[currentLayer][i].getParam(5) != 4 && cellBackup[currentLayer][i].getParam(5) != 6
                                && cellBackup[currentLayer][i].getParam(5) != 7 && cellBackup[currentLayer][i].getParam(5) != 8
                                && (cellBackup[currentLayer][i].getValue(6) & 2) == 2) {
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
                    autoSelectTarget();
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
                moveCursorTo(cursorTargetX, cursorTargetY);
                break;
            case 256:
                // glide towards the target at a fixed speed
                if (anchorX != cursorTargetX) {
                    // Speed is in pixels per second, scaled to 8.8 and to elapsed milliseconds:
                    // speed 120 and elapsed 50 give 1536, six pixels. The long cast keeps the
                    // product from overflowing, and the step is clamped to the remaining distance
                    // so the cursor never overshoots.
                    int step = (int) ((long) (speedX << 8) * elapsed / 1000L);
                    int goal = cursorTargetX << 8;
                    int delta = curFixedX < goal ? step : -step;
                    int distance = Math.abs(goal - curFixedX);
                    int move = clampValue(delta, -distance, distance);
                    anchorX = (curFixedX += move) >> 8;
                }
                if (anchorY != cursorTargetY) {
                    int step = (int) ((long) (speedY << 8) * elapsed / 1000L);
                    int goal = cursorTargetY << 8;
                    int delta = curFixedY < goal ? step : -step;
                    int distance = Math.abs(goal - curFixedY);
                    int move = clampValue(delta, -distance, distance);
                    anchorY = (curFixedY += move) >> 8;
                }
                break;
            case 768:
                // stay inside the visible part of the view
                moveCursorTo(cursorTargetX = clampValue(cursorTargetX, cameraX - (viewWidth >> 1) + (boxWidth >> 1), cameraX + (viewWidth >> 1) - (boxWidth >> 1)), cursorTargetY);
                break;
            default:
                break;
        }
        switch (bitFlags & 0xf0) {
            case 32:
                centerView(anchorX, anchorY);
                break;
            default:
                break;
        }
        if ((bitFlags & 0x1000) != 4096) {
            short hotspotFlags = -1;
            if (selectedIndex != -1) {
                // The frame is drawn only for a selectable hotspot, and not while the last
                // button's event code is 13.
                if (((hotspotFlags = cellBackup[currentLayer][selectedIndex].getValue(6)) & 2) == 2 && (flags[currentLevel] & 0x7fffffff) != 13) {
                    computeSelectionBounds(selectedIndex);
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
                        int frameTop = clampValue(top, offsetY, offsetY + viewHeight);
                        setSpritePosition(buttonIds[2], left, frameTop);
                        setSpritePosition(buttonIds[4], left + width - 4, frameTop);
                        if (frameTop == offsetY) {
                            height -= offsetY - buttonBounds[1];
                        }
                        int frameBottom = clampValue(frameTop + height - 4, offsetY, offsetY + viewHeight);
                        setSpritePosition(buttonIds[3], left, frameBottom);
                        setSpritePosition(buttonIds[5], left + width - 4, frameBottom);
                        // With 0x800 set, two arrows sit 7 pixels either side, centred on an
                        // 8-pixel height, and the method returns before the pointer is handled.
                        if ((bitFlags & 0x800) == 2048) {
                            int arrowTop = buttonBounds[1];
                            setButtonSprite(uiSprites[2], 0, 10, 2, 0);
                            setButtonSprite(uiSprites[2], 1, 11, 2, 0);
                            setSpritesVisible(0, 2, true);
                            setSpritePosition(buttonIds[0], left - 7, arrowTop + (height - 8 >> 1));
                            setSpritePosition(buttonIds[1], left + width + 7, arrowTop + (height - 8 >> 1));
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
            // The pointer shows animation 2 over a selectable hotspot or while pendingCommand is set,
            // and 0 otherwise. It is swapped only when the slot already holds uiSprites[2] with
            // the other animation.
            if (hotspotFlags != -1 && (hotspotFlags & 2) == 2 || pendingCommand != -1) {
                if (bufferSprites[buttonIds[0]] == uiSprites[2]) {
                    if (bufferFlags[buttonIds[0]] == 0) {
                        setButtonSprite(uiSprites[2], 0, 2, 2, 0);
                    }
                }
            } else {
                if (bufferSprites[buttonIds[0]] == uiSprites[2]) {
                    if (bufferFlags[buttonIds[0]] == 2) {
                        setButtonSprite(uiSprites[2], 0, 0, 2, 0);
                    }
                }
            }
            // The size is zeroed before measuring so that stale values are not kept; transformSprite
            // leaves the pointer's size in buttonBounds, which later clamps use.
            boxWidth = 0;
            boxHeight = 0;
            Sprite pointer = bufferSprites[buttonIds[0]];
            transformSprite(pointer, bufferFlags[buttonIds[0]], 0);
            boxWidth = buttonBounds[2];
            boxHeight = buttonBounds[3];
            updateCursorSprites();
        } else if (isKeyHeld(393248)) {
            confirmSelection();
        }
    }

    /**
     * With the cursor hidden, a held confirm key answers a script waiting for the player (wait
     * action 5); a flagged key is queued once however long it is held.
     */
    private static void confirmSelection() {
        addKey(KEY_UNIQUE | 5);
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
        boxWidth = 0;
        boxHeight = 0;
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
            if (!((id = buttonIds[i]) >= 0 && (bufferAttrs[id] & 0x40) != 0)) {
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
    private static void setButtonSprite(Sprite sprite, int index, int animation, int b, int c) { // replaces a cursor sprite unless it already shows this animation
        if (buttonIds[index] != -1 && bufferSprites[buttonIds[index]] == sprite && bufferFlags[buttonIds[index]] == animation) {
            return;
        }
        if (buttonIds[index] != -1) {
            markSpriteRemoved(buttonIds[index]);
            clearSpriteDirty(buttonIds[index]);
            buttonIds[index] = -1;
        }
        buttonIds[index] = addSprite(sprite, 0, anchorX - cameraX + (viewWidth >> 1) + offsetX, anchorY - viewY + (viewHeight >> 1) + offsetY, animation, 0, 2, false, false, -1, -1, 0, 0);
    }

    /**
     * World to screen: anchorX 100, cameraX 64, viewWidth 128 and offsetX 0 give x 100.
     */
    private static void updateCursorSprites() {
        int x = anchorX - cameraX + (viewWidth >> 1) + offsetX;
        int y = anchorY - viewY + (viewHeight >> 1) + offsetY;
        setSpritePosition(buttonIds[0], x, y);
        setSpritePosition(buttonIds[1], x, y);
    }

    // screen bounds of a hotspot, at least 10 pixels in each direction
    private static void computeSelectionBounds(int index) {
        int offset = cellBackup[currentLayer][index].getOffsetX();
        buttonBounds[0] = cellBackup[currentLayer][index].getValue(2) - offset;
        buttonBounds[1] = cellBackup[currentLayer][index].getValue(3) - viewY + (viewHeight >> 1) + offsetY;
        buttonBounds[2] = cellBackup[currentLayer][index].getParam(3);
        if (buttonBounds[2] < 10) {
            buttonBounds[0] -= 10 - buttonBounds[2] >> 1;
            buttonBounds[2] = 10;
        }
        buttonBounds[3] = cellBackup[currentLayer][index].getParam(4);
        if (buttonBounds[3] < 10) {
            buttonBounds[1] -= 10 - buttonBounds[3] >> 1;
            buttonBounds[3] = 10;
        }
    }

	private static byte[] copyBytes(byte[] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = array[i];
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
				for (int frame = 0; frame < sprite.frameCount; frame++) {
					sprite.buildFrame(frame, 0, -1, -1);
				}
			} else {
				sprite.buildFrame(frameIndex, 0, -1, -1);
			}
			sprite.sourceData = null;
		}
		return sprite;
	}

	/**
	 * The palette index is held above two low bits: 13 selects palette 3. A null sprite or a
	 * palette past frameCount (the palette count) does nothing.
	 */
	public static void selectFontPalette(Sprite sprite, int packed) {
		if (sprite != null) {
			int palette;
			if ((palette = packed >> 2) < sprite.frameCount) {
				sprite.selectPalette(palette);
			}
		}
	}

    /**
     * Tiles are numbered from 1, so tile 0 only sets and clears dirtyMask. blockInput is raised
     * while the event runs, and dirtyMask goes to 0 afterwards rather than back to its earlier
     * value.
     */
    private static void processTile(int tile, int dirtyBits) {
        dirtyMask |= dirtyBits;
        blockInput++;
        int tileIdx;
        if ((tileIdx = tile - 1) >= 0) {
            if (levelPanels[tileIdx] != -1) {
                dirtyFlags[levelPanels[tileIdx]] |= 0x1;
            }
            // The top bit of the event code is masked off before the event runs.
            dispatchState(flags[tileIdx] & 0x7fffffff, tileIdx, 3);
        }
        blockInput--;
        dirtyMask = 0;
    }

	/**
	 * Paints the view: the tile map (drawTiles fills the whole view once after calcOffset, then the
	 * columns that scroll in), the background image, the cells and the blink overlay.
	 * drawFilter -1 draws every cell; any other value requires shared bits with property 4. With y
	 * at 0, cellGrid of type 1 and 2 pass only when attribute 5 is 0 or 11, and type 3 only when
	 * attribute 4 is 0; all other types are painted.
	 */
	private static void drawLayer() {
        if (baseX > 0) {
            setClipRegion(stateGraphics, 1);
            if (mapData[currentLayer] != null) {
                drawTiles(false);
            }
            drawBackground();
            int filter = drawFilter;
            int paintMode = 0;
            int y = 0;
            for (int i = 0; i < cellGrid[currentLayer].length; i++) {
                if (cellGrid[currentLayer][i] != null && (filter == -1 || (cellGrid[currentLayer][i].getValue(4) & filter) != 0)) {
                    if (cellGrid[currentLayer][i].type == 1 || cellGrid[currentLayer][i].type == 2) {
                        if (y != 0) {
                            if (cellGrid[currentLayer][i].getParam(5) != y) {
                                continue;
                            }
                        } else if (cellGrid[currentLayer][i].getParam(5) != y && cellGrid[currentLayer][i].getParam(5) != 11) {
                            continue;
                        }
                    } else if (cellGrid[currentLayer][i].type == 3) {
                        if (cellGrid[currentLayer][i].getParam(4) != y) {
                            continue;
                        }
                    } else if (cellGrid[currentLayer][i].type == 4 && y != 0) {
                        continue;
                    }
                    cellGrid[currentLayer][i].paint(stateGraphics, paintMode);
                }
            }
            updateBlink();
        }
    }

    /*
     * Keeps all state for a MIDP canvas in static fields, most of them arrays with one slot per layer
     * that are indexed by currentLayer, so callers must set currentLayer before any of these methods.
     * Loading runs in order: loadEntities reads an entry's length-prefixed records, counts them by
     * type and fills cellGrid plus one typed array per kind through registerCell; buildGroupIndex then
     * turns each layer's sprite ids into compact indices; buildSpriteGroups creates the sprites for
     * every layer and rebases those indices into one shared array. Each frame, updateItemStates
     * attaches, moves or removes sprites for items in cellBackup. Drawing fills newly scrolled tile
     * columns into back buffers (drawTiles), then bars, blink overlays and multi-line text. A set of
     * helpers writes counts and visibility into numbered UI slots and handles the '*' and '#' keys.
     */


	/**
	 * For each cellBackup item of the current layer that has bit 2 set in value 6 and whose param
	 * 5 matches animStep (when animStep is 0, a param 5 of 11 also matches): with idleHintsOn on, it
	 * creates a sprite the first time and moves it on later calls; with idleHintsOn off, it removes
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
                if (idleHintsOn) {
                    if (cellBackup[currentLayer][cellIndex].getValue(5) == -1) {         // no sprite assigned yet
                        if (random == null) {
                        	random = new Random(System.currentTimeMillis());
                        }
                        // create a new sprite (frame 2) at this item's position
                        Sprite hintSprite = uiSprites[6];
                        // The sprite is centred on the item: x is value 2 plus half of param 3,
                        // minus the cell's x offset; y is value 3 plus half of param 4, shifted by
                        // -viewY + viewHeight/2 + offsetY. For example, value 3 = 100, param 4 =
                        // 20, viewY = 150, viewHeight = 160 and offsetY = 0 give y = 100 + 10 -
                        // 150 + 80 = 40.
                        cellBackup[currentLayer][cellIndex].setValue(5,
                        		(addSprite(hintSprite, 0,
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
                        int steps = hintSprite.getFrameCount(2);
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
                } else if (cellBackup[currentLayer][cellIndex].getValue(5) > 0) {        // idleHintsOn off -> remove sprite
                    markSpriteRemoved((short) (cellBackup[currentLayer][cellIndex].getValue(5) - 1));
                    clearSpriteDirty((short) (cellBackup[currentLayer][cellIndex].getValue(5) - 1));
                    // Resetting the value to -1 lets the sprite be created again once idleHintsOn
                    // turns back on.
                    cellBackup[currentLayer][cellIndex].setValue(5, -1);
                }
            }
        }
	}

	// Redraws the tile columns that scrolled into view since the last call.
	public static void drawTiles(boolean redraw) {
        // firstTile is the map column at the left edge of the view, and visibleCols is how many
        // tile columns fit in the buffer width (bufferWidth). For example, with 12-pixel tiles and
        // bufferWidth 144, visibleCols is 12.
        int firstTile = (cameraX - (viewWidth >> 1)) / layerTileWidths[currentLayer];
        int visibleCols = bufferWidth / layerTileWidths[currentLayer];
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
            int rows = layerRows[currentLayer];
            for(int row = 0; row < rows; ++row) {
                for(int col = startCol; col < endCol; ++col) {
                    short tile = GameCanvas.mapData[GameCanvas.currentLayer][row][col];
                    // Taking x and y modulo the buffer size makes the back buffer wrap around, so
                    // each column is drawn once and reused as the view keeps scrolling.
                    int x = col * layerTileWidths[currentLayer] % bufferWidth;
                    int y = row * layerTileHeights[currentLayer] % sceneHeight;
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

	}

	/**
	 * Draws up to two bars while barsEnabled. Each bar is stored in barValues as color, x, y, width
	 * and height, at offsets 0 and 6. A bar is skipped when its width or height is zero, and the
	 * second bar is also skipped while levelPanels[currentLevel] is 24.
	 */
	private static void drawBars() {
        if (barsEnabled) {
            for(int i = 0; i < 12; i += 6) {
                if (barValues[3 + i] != 0 && barValues[4 + i] != 0 && (i != 6 || levelPanels[currentLevel] != 24)) {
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
	 * A blinkTimer of -1 means no blink. Once the timer passes blinkLimit, it stops and key 13
	 * with KEY_UNIQUE (269) is queued through addKey. While it runs, the view is filled during the
	 * first half of each cycle of 2 * blinkPeriod ticks; with blinkPeriod 3, ticks 0 to 2 are
	 * filled and ticks 3 to 5 are not.
	 */
	public static void updateBlink() {
        // The limit is checked before drawing, so the tick that ends the blink draws nothing.
        if (blinkTimer > blinkLimit) {
            blinkTimer = -1;
            addKey(KEY_UNIQUE | 13);
        }
        if (blinkTimer >= 0) {
            if (blinkTimer % (blinkPeriod << 1) < blinkPeriod) {
                setClipRegion(stateGraphics, 1);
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
        int length = text.length;
        int[] starts = keyHistory;

        int lineCount = 1;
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

        int linesToDraw = (lineCount - start < count ? lineCount - start : count);   // the number of lines to draw
        // Line height is the glyph height plus metrics[0], read as an unsigned byte, as extra
        // spacing.
        int lineHeight = sprite.getLineGap() + (sprite.metrics[0] & 0xff);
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
            int end = Sprite.lineStart;
            if (end > text.length) {
                end = text.length;
            }
            // apply the '^' control codes that precede this line
            for (int k = 0; k < end; k++) {
                int ch = text[k] & 255;
                if (ch == 94) {
                    k++;
                    sprite.applyControl(text[k]);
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
            	glyphWidths[i + 63] = (byte) (i - 52);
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
        selectFontPalette(fonts[0], 0);
        fonts[0].setLineGap(3);
	}

	/**
	 * Counts the entries of locationObjects[group] whose tile flags have bit 0 clear, and writes that
	 * count to slot 11/5 and the entry count to 11/7. Slot 11/4 is set to 11 only when at least
	 * one entry counts. Slots 4 to 7 of group 11 get hideSlot only when currentGroup is 3 or
	 * 4, and showSlot otherwise. For example, flags 1, 0, 3, 2 give a count of 2 out of 4.
	 */
	private static void writeTileInfo(int group) {
        int count = 0;
        int length = locationObjects[group].length;

        for(int index = 0; index < length; ++index) {
            if ((0xff & getObjectStatus(locationObjects[group][index]) & 1) != 1) {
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
                showSlot(11, slot);
            }
        }
        else {
            for(int slot = 4; slot <= 7; ++slot) {
                hideSlot(11, slot);
            }
        }

	}

	/**
	 * Scans bits 10 down to 6 of flag set 0 and, for the highest bit that is set, returns that bit
	 * minus 6: bit 10 gives 4 and bit 6 gives 0. With no bit set it also returns 0.
	 */
	/**
	 * Ends the game after its last case: saves first, then sets flags, writes sections 1 and 4
	 * and clears the save data in that order, and shows the credits (state 6) in place of the
	 * current state.
	 */
	private static void startEnding() {
		saveGame();
		if (playerStats[16] == 1) {
			flagBits |= 0x100;
		}
		// flagValues is indexed by playerStats[16], so it needs an entry for every weighting value
		// used.
		flagValues[playerStats[16]] = 1;
		flagBits |= 1;
		writeSection(1);
		writeSection(4);
		clearSaveData();
		endingStarted = true;
		replaceState(6, false);
	}

	private static int findMaxLevel() {
        for(int level = 10; level > 5; --level) {
            if (isFlagSet(0, level)) {
                return level - 6;
            }
        }

        return 0;
	}

	private static void writeTileFlags() {
        // Adding one and clamping gives a table row from 1 to 3: no bit or bit 6 gives 1, bit 7
        // gives 2, and bits 8 to 10 give 3 after clamping.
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
            if (getItemValue(itemLinks[level][index]) == 1) {
                ++firstCount;
            } else if (getItemValue(itemLinks[level][index]) == 2) {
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

        // Unlike writeTileInfo, these slots always get showSlot, whatever currentGroup is.
        for(int slot = 8; slot <= 11; ++slot) {
            showSlot(11, slot);
        }

	}

	/**
	 * Undoes the starState == 1 branch of setStarHashKeys by calling hideSlot on the slots
	 * that branch passed to showSlot and hiding the key sprite. Setting starKeyEnabled to
	 * false makes handleStarHashKeys ignore key mask 32768.
	 */
	private static void clearStarKey() {
        hideSlot(9, 5);
        hideSlot(9, 4);
        starKeyEnabled = false;
        setSpriteVisible(GameCanvas.starKeyIcon, false);
	}

	/**
	 * The mirror of clearStarKey for slots 2 and 3 of group 9; with hashKeyEnabled false, key mask
	 * 16384 is ignored.
	 */
	private static void clearHashKey() {
        hideSlot(9, 2);
        hideSlot(9, 3);
        hashKeyEnabled = false;
        setSpriteVisible(GameCanvas.hashKeyIcon, false);
	}

	/**
	 * Adds a hidden sprite from uiSprites[5] at 0,0 showing the given frame, and returns its
	 * handle. showArrowPair and setStarHashKeys later position and show it.
	 */
	private static short makeIconSprite(int frame) {
        short code = GameCanvas.addSprite(GameCanvas.uiSprites[5], 0, 0, 0, frame, 0, 2, false, false, -1, -1, 0, 0);
        setSpriteVisible(code, false);
        return code;
	}

	/**
	 * Places and shows one pair of prepared sprites: mode 0 uses altLeftArrow and altRightArrow,
	 * mode 1 uses sliderLeftArrow and sliderRightArrow, each moved 2 pixels right; mode 2 uses panelLeftArrow and
	 * panelRightArrow, moved 3 pixels right. Any other mode changes nothing.
	 */
	private static void showArrowPair(int x1, int y1, int x2, int y2, int mode) {
        if (mode == 0) {
            setSpritePosition(GameCanvas.altLeftArrow, x1 + 2, y1);
            setSpritePosition(GameCanvas.altRightArrow, x2 + 2, y2);
            setSpriteVisible(GameCanvas.altLeftArrow, true);
            setSpriteVisible(GameCanvas.altRightArrow, true);
        } else if (mode == 1) {
            setSpritePosition(GameCanvas.sliderLeftArrow, x1 + 2, y1);
            setSpritePosition(GameCanvas.sliderRightArrow, x2 + 2, y2);
            setSpriteVisible(GameCanvas.sliderLeftArrow, true);
            setSpriteVisible(GameCanvas.sliderRightArrow, true);
        } else if (mode == 2) {
            setSpritePosition(GameCanvas.panelLeftArrow, x1 + 3, y1);
            setSpritePosition(GameCanvas.panelRightArrow, x2 + 3, y2);
            setSpriteVisible(GameCanvas.panelLeftArrow, true);
            setSpriteVisible(GameCanvas.panelRightArrow, true);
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
            showSlot(11, 6);
            showSlot(11, 7);
        } else {
            hideSlot(11, 6);
            hideSlot(11, 7);
        }

	}

	/**
	 * Writes 4 to slot 11/3, the item id to slot 9/8 and status 0 to slot 9/8, and remembers the
	 * item as focused. It then sets bit 0 of dirtyFlags[11] to mark group 11.
	 */
	private static void setFocusedItem(int itemId, int mode) {
		setSlotValue(11, 3, 4);
        setSlotValue(9, 8, itemId);
        setStatusValue(9, 8, 0);
        if (focusedItemId != itemId) {
            focusedItemId = itemId;
        }

        dirtyFlags[11] |= 1;
	}

	/**
	 * Calls writeMenuIndex(5) first, then stores hintText in slot 9/7. A hintText of -1 uses
	 * hideSlot on slots 6 and 7 of group 9; any other value uses showSlot. For the '*' and
	 * '#' keys, a state of 1 activates it and shows its sprite, and any other value goes through
	 * clearStarKey or clearHashKey.
	 */
	private static void setStarHashKeys(int hintText, int option, int starState, int hashState) {
		writeMenuIndex(5);
		setSlotValue(9, 7, hintText);
        if (hintText != -1) {
        	showSlot(9, 6);
            showSlot(9, 7);
        } else {
            hideSlot(9, 6);
            hideSlot(9, 7);
        }

        if (starState == 1) {
        	showSlot(9, 5);
        	showSlot(9, 4);
            starKeyEnabled = true;
            setSpriteVisible(GameCanvas.starKeyIcon, true);
        } else {
            clearStarKey();
        }

        if (hashState == 1) {
        	showSlot(9, 2);
        	showSlot(9, 3);
            hashKeyEnabled = true;
            setSpriteVisible(GameCanvas.hashKeyIcon, true);
        } else {
            clearHashKey();
        }

	}

	/**
	 * Does anything only in debugMode. If both keys are pressed, the '#' key (mask 16384,
	 * command 22) wins over the '*' key (mask 32768, command 8), and a key counts only while it
	 * is active. pendingCommand is reset after each check, but not on the early return.
	 */
	private static void handleStarHashKeys() {
        if (!GameCanvas.debugMode) {
            return;
        }

        if (hashKeyEnabled && wasKeyPressed(16384)) {
            processCommand(22, 0);
        } else if (starKeyEnabled && wasKeyPressed(32768)) {
            processCommand(8, 0);
        }

        pendingCommand = -1;
	}

	/**
	 * Runs only while statusBarShown. The bars are drawn after slot 11 is painted.
	 */
	private static void updateTick() {
		if (statusBarShown) {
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
            short id = (short) readUnsignedShortLE(data, pos);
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
            short id = (short) readUnsignedShortLE(data, pos);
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

	/**
	 * Loader command 30, between a location's cell loads and its map: the cells are complete as
	 * loaded, and buildGroupIndex runs with the map (command 20), so nothing is left to do here.
	 */
	private static void refreshScene() {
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
                            GameCanvas.cursorSprites[index + base].selectPalette(GameCanvas.activeCues[GameCanvas.currentLayer].getParam(3));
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

    /*
     * Parses animation data into per-group frame entries, builds trigger lists for the current layer's
     * tiles, picks the cell under the anchor point, edits 8-short slot records in panelTiles and
     * repaints slots under a clip. All of it works on static state shared across calls. loadAnimation
     * fills frameGroups, frameOffsets and commandQueue, and the cell and item setters then pass packed
     * entries to checkTriggers against that queue. Writers such as setSlotValue, setSlotRect,
     * markFlag and applyLevelPanel only set bits in clipFlags and dirtyFlags, and paintSlot later redraws
     * the flagged records and clears dirtyFlags.
     */

	private static void loadAnimation(int idx) {
		byte[] data = readEntry(idx);
		int pos = 0;

		if (data.length > 0) {
			pendingAnimation = -1;
			// The group count is a signed byte, so a first byte of 0x80 or more gives a negative
			// count and the array allocation below fails.
			short groupCount = data[pos++];
			frameGroups = new byte[groupCount][][];
			frameCounts = new short[groupCount];
			frameOffsets = new int[groupCount][];
			frameTargets = new int[groupCount][];
			frameParams = new int[groupCount][];
			frameTypes = new byte[groupCount][];

			for (int g = 0; g < groupCount; g++) {
				// Counts and offsets in the blob are little-endian 16-bit: bytes 0x34, 0x12 give
				// 0x1234.
				frameCounts[g] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
				pos += 2;
				byte entryCount = data[pos++];
				// Two bytes after the entry count are skipped and never stored.
				pos += 2;
				frameGroups[g] = new byte[entryCount][];
				frameOffsets[g] = new int[entryCount];
				frameTargets[g] = new int[entryCount];
				frameParams[g] = new int[entryCount];
				frameTypes[g] = new byte[entryCount];

				for (int j = 0; j < entryCount; j++) {
					int entryStart = pos;
					byte type = data[pos++];
					frameTypes[g][j] = data[pos++];

					// Only type 2 entries carry a 16-bit target before the command count.
					if (type == 2) {
						frameTargets[g][j] = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
						pos += 2;
					}

					short cmdCount = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
					pos += 2;
					int cmdStart = pos;

					for (int i = 0; i < cmdCount; i++) {
						// Each command starts with 2 skipped bytes, then a byte giving how many
						// opcodes follow.
						pos += 2;
						byte params = data[pos++];

						for (int k = 0; k < params; k++) {
							short param = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
							pos += 2;

							// Operands of opcodes 100 and above have their lengths looked up in
							// opcodeLengths at param - 100, so opcode 105 skips opcodeLengths[5] bytes.
							if (param >= 100) {
								pos += opcodeLengths[param - 100];
							} else {
								switch (param) {
									case 11:
									case 12:
									case 21:
									case 31:
									case 41:
										pos += 2;
										pos += 2;
										break;
									case 13:
										pos++;
										pos += 2;
										pos += 2;
										break;
									case 22:
									case 32:
									case 42:
										pos++;
										break;
									case 23:
									case 24:
									case 43:
									case 44:
										pos += 4;
										break;
									// 34 to 36 add 2 bytes and fall through: 34 skips 2 + 2 = 4,
									// 35 skips 2 + 4 = 6, 36 skips 2 + 6 = 8, while 37, 38 and 39
									// skip 2, 4 and 6.
									case 34:
									case 35:
									case 36:
										pos += 2;
									case 37:
									case 38:
									case 39:
										pos += ((param - 34) % 3 + 1) << 1;
										break;
								}
							}
						}
					}

					// The copy spans the entry's header and commands, and two extra bytes store
					// the offset of the first command as a little-endian short.
					int frameLen = pos - entryStart;
					frameGroups[g][j] = new byte[frameLen + 2];
					frameOffsets[g][j] = cmdStart - entryStart;
					System.arraycopy(data, entryStart, frameGroups[g][j], 0,
							frameLen);
					frameGroups[g][j][frameLen] = (byte) frameOffsets[g][j];
					frameGroups[g][j][frameLen + 1] = (byte) (frameOffsets[g][j] >> 8);
				}
			}

			// -1 in every frameIndex slot marks that no frame of the group has started yet.
			frameIndex = new short[groupCount];
			busy = false;
			animationReady = false;

			for (int i = 0; i < frameIndex.length; i++) {
				frameIndex[i] = -1;
			}

			for (int g = 0; g < frameCounts.length; g++) {
				byte[][] fg = frameGroups[g];

				for (int j = 0; j < fg.length; j++) {
					byte[] entry = fg[j];
					frameOffsets[g][j] = (entry[entry.length - 2] & 0xFF)
							+ ((entry[entry.length - 1] << 8) & 0xFF);
				}
			}

			waitAction = -1;
			isQueued = false;
			frameReady = false;
		}

		if (collisionTiles[currentLayer] != null) {
			commandQueue = new int[collisionTiles[currentLayer].length][];

			for (int i = 0; i < collisionTiles[currentLayer].length; i++) {
				// indexOfIdent turns the tile's value 7 into a group index, so the tile watches
				// that group's entries.
				int group = indexOfIdent(collisionTiles[currentLayer][i]
						.getParam(7));
				int[] triggers;

				// Without a command, only the two spare slots: no conditions.
				if (frameCounts == null) {
					triggers = new int[2];
				} else {
					triggers = new int[2];
					byte[][] fg = frameGroups[group];

					// triggers is replaced for every entry whose offset lies before the two
					// trailing bytes, so the array kept is the one built from the last such entry
					// of the group.
					for (int j = 0; j < fg.length; j++) {
						byte[] entry = fg[j];

						if (frameOffsets[group][j] < entry.length - 2) {
							int p = frameOffsets[group][j];
							// Skips the command's 2 leading bytes to reach its opcode count.
							p += 2;
							byte params = entry[p++];
							int start = 0;

							// a saved resume point holds the position in the high and the index in the low 16 bits
							if ((frameParams[group][j] & 0xFFFF) != 0) {
								start = frameParams[group][j] & 0xFFFF;
								p = frameParams[group][j] >> 16;
								frameParams[group][j] = 0;
							}

							int count = 0;
							// Two spare slots past the opcodes hold the tile index and value 8,
							// and slots for non-trigger opcodes stay 0.
							triggers = new int[params + 2];

							// collect the trigger opcodes 141 to 146 of the first command
							for (int k = start; k < params; k++) {
								short op = (short) ((entry[p] & 0xFF) + ((entry[p + 1] & 0xFF) << 8));
								p += 2;

								if (op == 141 || op == 142 || op == 143 || op == 144 || op == 145 || op == 146) {
									int kind = 1;
									short id = (short) readUnsignedShortLE(entry, p);
									p += 2;
									short value = (short) readUnsignedShortLE(entry, p);
									p += 2;

									// 142 keeps only the low byte of id and ORs in a third short,
									// while 144 and 145 put value in the upper byte above the
									// extra short: value 3 and extra 7 give 0x0307.
									if (op == 142) {
										kind = 2;
										short extra = (short) readUnsignedShortLE(entry, p);
										p += 2;
										value |= extra;
										id &= 0xFF;
									} else if (op == 143) {
										// Kind 4 is the same code setCellValue passes to
										// packCondition, and kind 1 matches replaceItemId.
										kind = 4;
									} else if (op == 146) {
										kind = 7;
									} else if (op == 144 || op == 145) {
										kind = op == 144 ? 5 : 6;
										short extra = (short) readUnsignedShortLE(entry, p);
										p += 2;
										value = (short) (value << 8 | extra);
									}

									triggers[count++] = packCondition(kind, id, value);
								}
							}
						}
					}
				}

				commandQueue[i] = triggers;
				int lastIdx = commandQueue[i].length - 2;
				commandQueue[i][lastIdx] = i;
				commandQueue[i][lastIdx + 1] = collisionTiles[currentLayer][i]
						.getParam(8);
			}
		}
	}

	private static boolean setToolState(int offset, int value) {
		// Only the low byte changes: old 0x0305 with value 0x07 becomes 0x0307. The result
		// compares the whole previous short, upper byte included, with value.
		short oldValue = toolTable[offset];
		toolTable[offset] = (short) (toolTable[offset] & ~0xFF);
		toolTable[offset] = (short) (toolTable[offset] | value);
		return oldValue != value;
	}

	public static void setCellValue(int cell, int value, int extra) {
		// Attribute 6 changes and the conditions check run only when the value is new, so
		// repeating a value does nothing.
		if (cellGrid[currentLayer][cell].getValue(6) != value) {
			cellGrid[currentLayer][cell].setValue(6, value);
			int packed = packCondition(4, value, extra);
			checkTriggers(commandQueue, packed, -1);
		}
	}

	private static void applyCellValue(int cell, int value, int extra) {
		if (cellGrid[currentLayer][cell].getValue(6) != value) {
			cellGrid[currentLayer][cell].setValue(6, value);
			int packed = packCondition(4, value, extra);
			checkTriggers(commandQueue, packed, -1);
		}
	}

	private static void updateSelection() {
		if (cellBackup[currentLayer] == null) {
			return;
		}

		// Mode 1 in the low nibble of bitFlags stops selection unless the group is 5, 6 or 7.
		int mode = bitFlags & 0xF;

		if (mode == 1 && currentGroup != 5 && currentGroup != 6 && currentGroup != 7) {
			return;
		}

		// The previous selection is kept so that later work runs only when the selection changes.
		int previousIndex = selectedIndex;

		if (selectedIndex == -1 && currentGroup == 3) {
			selectedIndex = Cell.nextRandom(23);
		}

		selectedIndex = -1;
		int count = cellBackup[currentLayer].length;
		int matchCount = 0;
		// itemRecords holds 8 shorts per group, so group 3 reads its count at index 24.
		int paramIndex = currentGroup << 3;
		boolean handled = false;

		// Time stops adding once idleHintsOn is set, and the limit is 10000 when playerStats[16] is 0
		// and 20000 otherwise.
		if (!idleHintsOn) {
			elapsedTime += elapsed;
		}

		if (elapsedTime >= ((playerStats[16] == 0) ? 10000 : 20000)) {
			idleHintsOn = true;
		}

		for (int i = 0; i < count; i++) {
			boolean res = false;
			short cellValue = cellBackup[currentLayer][i].getParam(5);
			short cellFlags = cellBackup[currentLayer][i].getValue(6);

			// Only cells with bit 2 of attribute 6 take part, and they must match animStep, or be
			// 0 or 11 when animStep is 0.
			if ((cellFlags & 2) != 0) {
				if (animStep != 0) {
					if (cellBackup[currentLayer][i].getParam(5) != animStep) {
						continue;
					}
				} else if (cellBackup[currentLayer][i].getParam(5) != animStep && cellBackup[currentLayer][i]
						.getParam(5) != 11) {
					continue;
				}

				int anchorYCopy = anchorY;
				// Converts the cell's x into view space: with cameraX 200 and viewWidth 128 the
				// left edge is 136, so a cell at x 150 moves the anchor 14 to the right.
				int offsetAdjustX = cameraX - (viewWidth >> 1);
				int anchorXCopy = anchorX + (cellBackup[currentLayer][i].getOffsetX() - offsetAdjustX);

				if (cellValue == 4) {
					// Type 4 cells are counted while animStep is 4 and the group's item count
					// exceeds 1. With a count of 3, the second matching cell is chosen, and
					// isQueued blocks a repeat until loadAnimation clears it.
					if (4 == animStep && itemRecords[paramIndex] > 1 && !isQueued && itemRecords[paramIndex] - 1 > 0) {
						matchCount++;

						if (matchCount == itemRecords[paramIndex] - 1) {
							// 1000 keeps matchCount from equalling the target again.
							matchCount = 1000;
							res = true;
							handled = true;
							isQueued = true;
						}
					}
				} else if (cellValue == 6 || cellValue == 7 || cellValue == 8) {
					if (cellValue == animStep || (cellValue == 11 && animStep == 0)) {
						res = true;
					}
				} else {
					short leftA = cellBackup[currentLayer][i].getValue(2);
					short topA = cellBackup[currentLayer][i].getValue(3);
					short widthA = cellBackup[currentLayer][i].getParam(3);
					short heightA = cellBackup[currentLayer][i].getParam(4);
					int leftB = anchorXCopy;
					int topB = anchorYCopy;
					int widthB = 0;
					int heightB = 0;
					// The anchor is a zero-sized box, so the test passes only strictly inside:
					// left 10 and width 20 accept x 11 to 29 but not 10 or 30.
					res = (leftA < leftB + widthB) && (leftA + widthA > leftB) && (topA < topB + heightB)
							&& (topA + heightA > topB);
				}

				if (res && (cellValue == animStep || cellValue == 11 && animStep == 0)) {
					if (currentGroup == 1 && selectedIndex != -1) {
						break;
					}

					selectedIndex = i;
					break;
				}
			}
		}

		// Steps 4, 6, 7 and 8 last one pass and fall back to 0 here.
		if (4 == animStep || 6 == animStep || 7 == animStep || 8 == animStep) {
			animStep = 0;
		}

		if (selectedIndex != -1) {
			short itemId = cellBackup[currentLayer][selectedIndex].getParam(9);

			// In group 3 a hit on cell 2 is remapped to cell 5.
			if (currentGroup == 3 && selectedIndex == 2) {
				selectedIndex = 5;
			}

			if (previousIndex != selectedIndex) {
				setSlotValue(9, 8, itemId);
				setStatusValue(9, 8, 0);

				if (focusedItemId != itemId) {
					focusedItemId = itemId;
				}

				// The banner appears only when attribute 1 differs from cell 14's. Matching cells
				// 10, 11, 12 or 13 gives dir 0, 3, 2 or 1, and no match gives -1.
				if (currentGroup == 3 && cellBackup[currentLayer][selectedIndex].getValue(1) != cellGrid[currentLayer][14].getValue(1)) {
					int dir = -1;

					if (cellBackup[currentLayer][selectedIndex].getValue(1) == cellGrid[currentLayer][10].getValue(1)) {
						dir = 0;
					} else if (cellBackup[currentLayer][selectedIndex].getValue(1) == cellGrid[currentLayer][11].getValue(1)) {
						dir = 3;
					} else if (cellBackup[currentLayer][selectedIndex].getValue(1) == cellGrid[currentLayer][12].getValue(1)) {
						dir = 2;
					} else if (cellBackup[currentLayer][selectedIndex].getValue(1) == cellGrid[currentLayer][13].getValue(1)) {
						dir = 1;
					}

					bannerText = (new String(getChunk(2571))) + ": " + countByType(2, 516, dir);
					bannerIndex = selectedIndex;
				} else {
					bannerText = null;
				}

				if (animStep == 0 || animStep == 11) {
					short newButtons;

					// A type 11 cell with value 10 not equal to -1 swaps record 7 of slot 9 to
					// that value, and savedHintText keeps the old value so it can be put back when
					// another cell is selected.
					if (cellBackup[currentLayer][selectedIndex].getParam(5) == 11) {
						newButtons = cellBackup[currentLayer][selectedIndex].getParam(10);

						if (newButtons != -1 && savedHintText == -1) {
							savedHintText = panelTiles[9][57];
							setSlotValue(9, 7, newButtons);
						}
					} else if (savedHintText != -1) {
						setSlotValue(9, 7, savedHintText);
						savedHintText = -1;
					} else if (bitFlags != 0x843) {
						setSlotValue(9, 7, 4100);
						savedHintText = -1;
					}

					writeMenuIndex(6);

					if (currentGroup == 1) {
						if (!handled) {
							if (selectedIndex <= 0) {
								selectItem();
							}

							autoSelectTarget();
						}

						setSlotValue(9, 8, itemId);
						setStatusValue(9, 8, 1);

						if (focusedItemId != itemId) {
							focusedItemId = itemId;
						}
					}
				}

				int animId = cellBackup[currentLayer][selectedIndex].getParam(7);
				playAnimation(animId);

				// A counted type 4 pick plays its animation, but the previous selection is
				// restored so it does not remain selected.
				if (handled) {
					selectedIndex = previousIndex;
					return;
				}
			}
		} else {
			bannerText = null;

			if (previousIndex != -1 && (animStep == 0 || animStep == 11)) {
				writeMenuIndex(5);
			}

			// The focused item is cleared only when isCursorIdle is false.
			if (!isCursorIdle()) {
				setSlotValue(9, 8, -1);
				setStatusValue(9, 8, 0);

				if (focusedItemId != -1) {
					focusedItemId = -1;
				}
			}
		}
	}

	private static int getSelectedStat() {
		int stat = -1;

		if (selectedIndex != -1) {
			int idx = selectedIndex;
			short itemIdx = cellBackup[currentLayer][idx].getParam(8);

			if (itemIdx != -1) {
				int group = cellBackup[currentLayer][idx].getParam(6);
				// toolTable holds 6 shorts per group with the stat in the fifth, so group 3 reads
				// index 22.
				int slot = group * 6;
				stat = toolTable[slot + 4];
			}
		}

		return stat;
	}

	private static int replaceItemId(int index, int value) {
		// tileFlags holds 12 shorts per index with the item id first: index 2 uses 24.
		int tileBase = index * 12;
		short prev = tileFlags[tileBase];
		tileFlags[tileBase] = (short) value;

		int packed = packCondition(1, value, index);
		checkTriggers(commandQueue, packed, -1);
		return prev;
	}

	private static void playAnimation(int id) {
		if (id != -1) {
			// While some slot is active and nothing is pending, an inactive target is deferred
			// into pendingAnimation, and an already active target is left alone.
			if (hasActiveSlot() && pendingAnimation == -1) {
				if (!isSlotActive(indexOfIdent(id))) {
					pendingAnimation = indexOfIdent(id);
					return;
				}
			} else {
				// A request for the pending slot resets that slot and clears the pending mark, and
				// any other id resets its own slot.
				if (pendingAnimation == -1 || pendingAnimation != indexOfIdent(id)) {
					resetSlot(indexOfIdent(id));
				} else {
					resetSlot(pendingAnimation);
					pendingAnimation = -1;
				}
			}
		}
	}

	private static void setLevelPanel(int panel) {
		if (panelSoftKeys != null && panel != -1) {
			levelPanels[currentLevel] = panel;
			applyLevelPanel(currentLevel);
		}
	}

	private static void applyLevelPanel(int level) {
		// Marks full repaint for the stored panel, sets the soft keys from that panel's
		// panelSoftKeys row unless blockInput is set, and sets a non-negative bandCount back to 0.
		if (levelPanels[level] != -1) {
			dirtyFlags[levelPanels[level]] |= 1;

			if (blockInput == 0) {
				setSoftKeys(panelSoftKeys[levelPanels[level]][0], panelSoftKeys[levelPanels[level]][1]);
			}

			if (bandCount > -1) {
				bandCount = 0;
			}
		}
	}

	private static void markFlag(int slot, int id) {
		int len = panelTiles[slot].length;
		int num = 0;

		// Records are 8 shorts apart, so num counts records: a match at i = 16 sets bit 2. Only
		// the first match is flagged.
		for (int i = 0; i < len; i += 8) {
			short type = panelTiles[slot][i];

			if (type == id) {
				clipFlags[slot] |= (1 << num);
				return;
			}

			num++;
		}
	}

	private static void setSlotValue(int slot, int num, int value) {
		// Field 1 of record num: record 8 is at 65.
		int idx = (num << 3) + OFFS_ARG;

		if (panelTiles[slot][idx] != value) {
			panelTiles[slot][idx] = (short) value;
			// Flag 8192 with mask 0 adds the bit without clearing any, and the record is marked
			// for redraw.
			setSlotFlags(slot, num, 8192, 0);
		}
	}

	/**
	 * Both slot arguments are ignored: index 64 is the first short of record 8 in slot 9 (8 << 3),
	 * and record 8 is marked.
	 */
	private static void setStatusValue(int slot, int num, int value) {
		panelTiles[9][64] = (short) value;
		setSlotFlags(9, 8, 8192, 0);
	}

	private static void setSlotFlags(int slot, int num, int value, int mask) {
		int idx = (num << 3) + OFFS_FLAGS;
		clipFlags[slot] |= 1 << num;
		// The mask bits are cleared before value is ORed in, so a bit in both ends up set.
		panelTiles[slot][idx] &= ~mask;
		panelTiles[slot][idx] |= value;
	}

	private static void setSlotRect(int slot, int num, int x, int y, int w, int h) {
		int idx = num << 3;
		clipFlags[slot] |= 1 << num;
		panelTiles[slot][idx + OFFS_X] = (short) x;
		panelTiles[slot][idx + OFFS_Y] = (short) y;
		panelTiles[slot][idx + OFFS_W] = (short) w;
		panelTiles[slot][idx + OFFS_H] = (short) h;
	}

	private static void loadSlotRect(int slot, int num) {
		int idx = num << 3;
		buttonBounds[0] = panelTiles[slot][idx + OFFS_X];
		buttonBounds[1] = panelTiles[slot][idx + OFFS_Y];
		buttonBounds[2] = panelTiles[slot][idx + OFFS_W];
		buttonBounds[3] = panelTiles[slot][idx + OFFS_H];
	}

	private static void clearSlotFlag(int slot, int num, int value) {
		int idx = (num << 3) + OFFS_FLAGS;
		// Unlike the other setters, this does not mark the record for redraw.
		panelTiles[slot][idx] &= ~value;
	}

	private static void showSlot(int slot, int num) {
		clipFlags[slot] |= 1 << num;
		// Only the LAYER_BACK flag is cleared.
		panelTiles[slot][(num << 3) + OFFS_FLAGS] &= ~LAYER_BACK;
	}

	private static void hideSlot(int slot, int num) {
		clipFlags[slot] |= 1 << num;
		panelTiles[slot][(num << 3) + OFFS_FLAGS] |= LAYER_BACK;
	}

	private static void paintSlot(int slot, int x, int y) {
		boolean clipped = false;
		paintX = x;
		paintY = y;

		if ((dirtyFlags[slot] & 1) == 1) {
			stateGraphics.setClip(0, 0, 128, 160);
			clipFlags[slot] = -1;
			dirty = true;
		} else if ((dirtyFlags[slot] & 2) == 2) {
			// The clip is the box spanning anchor and point, in screen coordinates, plus the box
			// size: anchor (50,40) and point (70,30) with a 10x8 box give 30 by 18.
			int clipX = Math.min(pointX, anchorX) - cameraX + (viewWidth >> 1) + offsetX - (boxWidth >> 1);
			int clipY = Math.min(pointY, anchorY) - viewY + (viewHeight >> 1) + offsetY;
			int clipW = Math.abs(pointX - anchorX) + boxWidth;
			int clipH = Math.abs(pointY - anchorY) + boxHeight;
			stateGraphics.setClip(clipX, clipY, clipW, clipH);
			clipped = true;
			clipFlags[slot] = -1;
		} else if ((dirtyFlags[slot] & 4) == 4) {
			stateGraphics.setClip(buttonBounds[0], buttonBounds[1], buttonBounds[2], buttonBounds[3]);
			clipped = true;
			clipFlags[slot] = -1;
		}

		int count = panelTiles[slot].length;
		int clipX0 = 0;
		int clipY0 = 0;
		int clipW0 = 0;
		int clipH0 = 0;

		// The clip is read back after setClip and restored before each drawTile, so every record
		// draws under the same region.
		if (clipped) {
			clipX0 = stateGraphics.getClipX();
			clipY0 = stateGraphics.getClipY();
			clipW0 = stateGraphics.getClipWidth();
			clipH0 = stateGraphics.getClipHeight();
		}

		int elementId = 0;

		for (int i = 0; i < count; i += 8) {
			// A record is redrawn when its own bit is set, or when its field 7 names a record
			// whose bit is set.
			if ((clipFlags[slot] & (1 << elementId)) == (1 << elementId)
					|| (panelTiles[slot][i + OFFS_TAIL] != -1 && (clipFlags[slot] & (1 << panelTiles[slot][i + OFFS_TAIL])) == (1 << panelTiles[slot][i + OFFS_TAIL]))) {
				if (clipped) {
					stateGraphics.setClip(clipX0, clipY0, clipW0, clipH0);
				}

				drawTile(slot, elementId, clipped);
			}

			elementId++;
		}

		// Only dirtyFlags is cleared here, and clipFlags keeps its bits.
		dirtyFlags[slot] = 0;
	}

	private static Sprite getSpriteFor(int id, int lvl) {
		if (id == 16) {
			return uiSprites[5];
		}

		if (id == 17) {
			return iconSprites[0];
		}

		if (id == 20) {
			return uiSprites[3];
		}

		if (id == 21) {
			return uiSprites[4];
		}

		if (id == 22) {
			return uiSprites[5];
		}

		if (id == 23) {
			return iconSprites[3];
		}

		if (id == 27) {
			// Id 27 loads the sprite named by sceneTable[lvl][2], reusing a loaded one or building
			// it into actors[cacheSlot]. With lvl -1 it returns the last currentSprite unchanged.

			if (lvl != -1) {
				short spriteId = sceneTable[lvl][2];

				if (containsResource(spriteId)) {
					currentSprite = findActor(spriteId);
				} else {
					// The old sprite is released and dropped, and System.gc runs before the new
					// sprite is created in the same slot.
					resourceSizes[cacheSlot] = -235;

					if (actors[cacheSlot] != null) {
						actors[cacheSlot].release();
					}

					actors[cacheSlot] = null;
					System.gc();
					resourceSizes[cacheSlot] = spriteId;
					actors[cacheSlot] = createSprite(spriteId, 0, true, false);
					currentSprite = actors[cacheSlot];
					// cacheSlot is set to 0 after each load, so later loads reuse slot 0.
					cacheSlot = 0;
				}
			}

			return currentSprite;
		}

		if (id == 28) {
			return uiSprites[2];
		}

		if (id == 19) {
			return uiSprites[0];
		}

		if (id == 18) {
			return uiSprites[1];
		}

		if (id == 24) {
			return iconSprites[6];
		}

		if (id == 25) {
			return iconSprites[7];
		}

		// Ids with no mapping above return null.
		return null;
	}

    /*
     * Paints a tile-based interface onto the off-screen Graphics held in stateGraphics. Each tile is an
     * eight-short record in a panelTiles row, and drawTile switches on its type to text, list, shape, icon
     * and sprite painters. The per-layer bitmask clipFlags records which tiles still need drawing:
     * drawTile clears a tile's bit after painting it and sets it again for flashing or hidden tiles,
     * so those are repainted every pass. The list painters share per-list arrays indexed by activeList
     * (ids, values, kinds, cursor, scroll, currentFrame). currentFrame is written while a list is
     * drawn and read later by the scroll-indicator tiles, so a list tile must be painted before its
     * indicator tile. buttonBounds serves as a shared scratch rectangle between the painters and the
     * sprite helpers.
     */

    /**
     * Draws one tile, and first any tile chained through its tail entry. For example, elementId 5
     * reads shorts 40 to 47 of the layer row.
     */
    private static void drawTile(int layerIndex, int elementId, boolean initialClip) {

        int index = elementId << 3;
        short type = panelTiles[layerIndex][index + OFFS_TYPE];
        short arg = panelTiles[layerIndex][index + OFFS_ARG];
        short x = panelTiles[layerIndex][index + OFFS_X];
        short y = panelTiles[layerIndex][index + OFFS_Y];
        short w = panelTiles[layerIndex][index + OFFS_W];
        short h = panelTiles[layerIndex][index + OFFS_H];
        short recFlags = panelTiles[layerIndex][index + OFFS_FLAGS];
        short subId = panelTiles[layerIndex][index + OFFS_TAIL];

        // The stored position is relative; paintX and paintY shift the whole layer.
        short vsx = (short) (x + paintX);
        short vsy = (short) (y + paintY);

        // For ordinary tiles inside a chain, the clip is the current clip intersected with the
        // tile grown by 2 px on each side. If that intersection is empty, the tile and its whole
        // chain are skipped. Front, flashing and hidden tiles, and the first tile of a chain, get
        // exactly their own rectangle as the clip.
        if (initialClip && (recFlags & LAYER_FRONT) != LAYER_FRONT && (recFlags & LAYER_FLASH) != LAYER_FLASH && (recFlags & LAYER_HIDDEN) != LAYER_HIDDEN) {
            int clipX = stateGraphics.getClipX();
            int clipY = stateGraphics.getClipY();
            int clipW = stateGraphics.getClipWidth();
            int clipH = stateGraphics.getClipHeight();
            int ox = clampValue(vsx - 2, clipX, clipX + clipW);
            int oy = clampValue(vsy - 2, clipY, clipY + clipH);
            int ow = clampValue(vsx + w + 2, clipX, clipX + clipW) - ox;
            int oh = clampValue(vsy + h + 2, clipY, clipY + clipH) - oy;
            if (ow <= 0 || oh <= 0) {
                return;
            }
            stateGraphics.setClip(ox, oy, ow, oh);
        } else {
            // No intersection with the previous clip here, so the tile may paint outside the area
            // earlier tiles were limited to.
            stateGraphics.setClip(vsx, vsy, w, h);
        }

        // tiles are chained: the tail entry is drawn first
        if (subId >= 0) {
            drawTile(layerIndex, subId, true);
        }

        boolean skip;
        // For example, tickCount 19 gives 19 % 12 = 7 > 6, so a flashing tile is skipped. On layer
        // 11, flashing is suppressed while blinkEnabled is set.
        if ((recFlags & LAYER_BACK) != 0) {
            clipFlags[layerIndex] &= ~(1 << elementId);
            skip = true;
        } else {
            // flashing tiles are hidden during half of the blink cycle
            skip = (recFlags & LAYER_FLASH) != 0 && (layerIndex != 11 || !blinkEnabled) && tickCount % 12 > 6;
        }
        if (skip) {
            return;
        }

        switch (type) {
            case 0x00: {
                drawFrameById(arg, vsx, vsy, w, h, recFlags);
                break;
            }
            case 0x02: {
                // The number arg is written into the shared actionBytes and then drawn like any
                // text chunk. Case 0x03 does the same with different formatNumber arguments.
                formatNumber(arg, actionBytes, 2, '\0');
                drawSpriteData(actionBytes, vsx, vsy, w, h, recFlags, 0);
                break;
            }
            case 0x03: {
                formatNumber(arg, actionBytes, 1, ',');
                drawSpriteData(actionBytes, vsx, vsy, w, h, recFlags, 0);
                break;
            }
            case 0x04: {
                drawRowList(vsx, vsy, w, h, recFlags);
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
                        listUpArrow, listDownArrow);
                break;
            }
            case 0x07: {
                boolean showUp = true;
                boolean showDown = true;
                // The low 31 bits of the screen flag select the screen kind. On kind 4, a
                // one-entry list gets no arrows in either direction.
                if ((flags[currentLevel] & 0x7fffffff) == 4) {
                    showDown = showUp = entryCounts[activeList] != 1;
                }
                // Each missing entry below the expected row count shortens the indicator by 14 px.
                // For example, state 3 with one entry draws at h - 28.
                if (currentState == 3) {
                    if (entryCounts[activeList] < 3) {
                        playEvent(vsx, vsy, h - (3 - entryCounts[activeList]) * 14, showUp, showDown, scrollUpArrow, scrollDownArrow);
                        break;
                    }
                    playEvent(vsx, vsy, h, showUp, showDown, scrollUpArrow, scrollDownArrow);
                    break;
                }
                if (entryCounts[activeList] < 4) {
                    playEvent(vsx, vsy, h - (4 - entryCounts[activeList]) * 14, showUp, showDown, scrollUpArrow, scrollDownArrow);
                    break;
                }
                playEvent(vsx, vsy, h, showUp, showDown, scrollUpArrow, scrollDownArrow);
                break;
            }
            case 0x08: {
                if (arg != -1) {
                    byte[] chunk = getChunk(arg);
                    // The last 11 px of width are reserved for the scroll indicator. range is the
                    // number of lines the text needs at the remaining width.
                    byte range = (byte) fonts[recFlags & 3].wrapLines(chunk, w - 11);
                    byte shown = (byte) drawSpriteData(chunk, vsx, vsy + 6, w - 11, h, recFlags, prevSlot);
                    // For example, range 10 with 4 lines shown leaves lastSlot = 6. The indicator
                    // arrows follow from prevSlot and prevSlot + shown.
                    lastSlot = (byte) (range - shown);
                    playEvent(vsx + w - 11, vsy, h, prevSlot > 0, prevSlot + shown < range, textUpArrow, textDownArrow);
                }
                break;
            }
            case 0x09: {
                drawShape(vsx, vsy, w, h, arg, recFlags);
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
                    basicFrameAnim.drawFrame(stateGraphics, i < filledCount ? 0 : 1, iconX, vsy, 0, 0, 0);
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
                Sprite sprite = getSpriteFor(type, -1);
                drawSpriteAligned(sprite, arg, vsx, vsy, w, h, recFlags);
                break;
            }
            case 0x1B: {
                Sprite sprite = getSpriteFor(type, arg);
                // The effect is added once and then kept through activeEffect. A negative cursor
                // selects frame 0.
                if (sprite != null && activeEffect == -1) {
                    int frame = cursor <= -1 ? 0 : cursor;
                    transformSprite(sprite, frame, 0);
                    // The effect is placed so that its bottom-right corner sits on the tile's
                    // origin, using the extent left in buttonBounds by transformSprite.
                    int effectX = vsx - buttonBounds[2];
                    int effectY = vsy - buttonBounds[3];
                    int effectW = buttonBounds[2];
                    int effectH = buttonBounds[3];
                    stateGraphics.setClip(effectX, effectY, effectW, effectH);
                    activeEffect = addSprite(sprite, 0, effectX, effectY, frame, 0, 2, false, false, -1, -1, 0, 0);
                }
                break;
            }
            case 0x1C: {
                Sprite sprite = getSpriteFor(type, recFlags);
                if (sprite != null && activeTooltip == -1) {
                    transformSprite(sprite, recFlags, 0);
                    stateGraphics.setClip(vsx, vsy, buttonBounds[2], buttonBounds[3]);
                    activeTooltip = addSprite(sprite, 0, vsx, vsy, recFlags, 0, 2, false, false, -1, -1, 0, 0);
                }
                break;
            }
            case 0x1D: {
                short aniByCursor = recFlags;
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
                    if (0 == cursorPositions[activeList] && n > 2) {
                        n = 2;
                    }

                    // entries laid out from right to left until one no longer fits
                    for (int i = n - 1; i >= 0; i--) {
                        int slotHeight = h - (rowY - vsy);
                        short entryValue = entryValues[activeList][i];
                        buttonBounds[0] = slotX;
                        buttonBounds[1] = rowY;
                        buttonBounds[2] = slotWidth;
                        buttonBounds[3] = slotHeight;
                        int tFlag = drawSlot(aniByCursor, buttonBounds, entryValue, i);
                        // Text starts 1.5 slot heights in from the slot's left edge, leaving room
                        // for the slot graphic.
                        int textX = buttonBounds[0] + (buttonBounds[3] + (buttonBounds[3] >> 1));
                        int textW = buttonBounds[2] - (buttonBounds[3] + (buttonBounds[3] >> 1));
                        byte[] tChunk = getChunk(entryIds[activeList][i]);
                        int lineCount = drawSpriteData(tChunk, textX, rowY + 1, textW, slotHeight, tFlag, 0);
                        currentFrame[activeList] = i;
                        byte fitCount = (byte) fonts[tFlag & 3].wrapLines(tChunk, textW);
                        // Drawing stops at the first entry whose text was cut short: the drawn
                        // line count is 0 or differs from the count the text needs. currentFrame
                        // then points to the entry before it.
                        if (lineCount == 0 || fitCount != lineCount) {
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
                            short entryValue = entryValues[activeList][i];
                            buttonBounds[0] = selX;
                            buttonBounds[1] = selY;
                            buttonBounds[2] = slotWidth;
                            buttonBounds[3] = slotHeight;
                            int slotFlag = drawSlot(aniByCursor, buttonBounds, entryValue, i);
                            int frameX = buttonBounds[0] + (buttonBounds[3] + (buttonBounds[3] >> 1));
                            int frameTailW = buttonBounds[2] - (buttonBounds[3] + (buttonBounds[3] >> 1));
                            byte[] currChunk = getChunk(entryIds[activeList][i]);
                            int lineCount = drawSpriteData(currChunk, frameX, selY + 1, frameTailW, slotHeight, slotFlag, 0);
                            currentFrame[activeList] = i;
                            byte fitCount = (byte) fonts[slotFlag & 3].wrapLines(currChunk, frameTailW);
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
        if ((recFlags & LAYER_FLASH) == LAYER_FLASH || (recFlags & LAYER_HIDDEN) == LAYER_HIDDEN) {
            clipFlags[layerIndex] |= 1 << elementId;
        }
    }

    private static int drawFrameById(int index, int vsx, int vsy, int w, int h, int recFlags) {
        // A negative id means the tile has no text; 0 lines are reported.
        if (index < 0) {
            return 0;
        }
        return drawSpriteData(getChunk((short) index), vsx, vsy, w, h, recFlags, 0);
    }

    private static int drawSpriteData(byte[] chunk, int x, int y, int width, int height, int recFlags, int arg) {
        if (chunk == null) {
            return 0;
        }
        int clipX = stateGraphics.getClipX();
        int clipY = stateGraphics.getClipY();
        int clipWidth = stateGraphics.getClipWidth();
        int clipHeight = stateGraphics.getClipHeight();
        // The clip reaches 3 px above and below the box so that glyph parts outside the line
        // height are not cut. The previous clip is restored before returning.
        stateGraphics.setClip(x, y - 3, width, height + 6);
        int textWidth = 0;
        // Flag layout: bits 0-1 pick the font, 0x300 sets horizontal alignment, 0xc00 sets
        // vertical alignment, 0x3c is passed to selectFontPalette, and 0x40 enables multi-line text.
        int index = recFlags & 0x03;
        boolean wrapCopy = false;
        int anchor;
        int horizontal = recFlags & 0x0300;
        if (horizontal == 0) {
            anchor = Graphics.LEFT;
        } else if (horizontal == 0x100) {
            anchor = Graphics.RIGHT;
            x += width;
        } else if (horizontal == 0x300) {
            // scrolling marquee: a second copy follows when the text leaves the box
            anchor = Graphics.LEFT;
            textWidth = fonts[index].textWidth(chunk, -1, -1, false, false);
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
        int vertical = recFlags & 0x0c00;
        if (vertical == 0) {
            anchor |= Graphics.TOP;
        } else if (vertical == 0x400) {
            anchor |= Graphics.BOTTOM;
            y += height;
        } else {
            anchor |= Graphics.VCENTER;
            y += height >> 1;
        }
        int lineCount = 1;

        // Without flag 0x40 the text is one line. With it, the line count is the number of lines
        // the text wraps to at this width.
        selectFontPalette(fonts[index], recFlags & 0x3c);
        if ((recFlags & 0x40) == 0x40) {
            // The loop below then removes lines until they fit, using the first frameTable byte as
            // line height plus padding between lines. For example, height 20, line height 7 and
            // padding 3: 3 lines need 27, 2 lines need 17, so 2 lines are drawn.
            lineCount = (byte) fonts[index].wrapLines(chunk, width);
        }
        // drop lines that do not fit into the box height
        while (lineCount * ((fonts[index].metrics[0] & 0xff) + fonts[index].getLineGap()) - fonts[index].getLineGap() > height) {
            lineCount--;
        }

        // The fitted line count is passed as both limits, and arg is the first line to show.
        drawText(fonts[index], stateGraphics, chunk, x, y, anchor, arg, lineCount, lineCount);
        if (wrapCopy) {
            drawText(fonts[index], stateGraphics, chunk, x + textWidth + 20, y, anchor, arg, lineCount, lineCount);
        }

        stateGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        Sprite.release(chunk);
        // Returns the number of lines drawn after fitting, which is 0 for a null chunk. Callers
        // compare this with the unclipped count to detect truncated text.
        return lineCount;
    }

    private static int drawSlot(int type, int[] bounds, int flag, int entryIndex) {

        // Draws the background of list entry entryIndex and returns the text recFlags drawSpriteData should
        // use for it. The entry is selected when it is the active list's cursor entry.
        final boolean selected = entryIndex == cursorPositions[activeList];

        int x = bounds[0];
        int y = bounds[1];
        int width = bounds[2];
        int height = bounds[3];

        // A slot with no height left draws nothing and returns recFlags 0: font 0, left and top
        // aligned, one line.
        if (height <= 0) {
            return 0;
        }

        // Unselected entries of kind 8 get their side marker here; selected ones get it after the
        // highlight bar, so it stays on top.
        if (!selected && (type == 8 || type == 16) && entryKinds[activeList][entryIndex] == 8) {
            drawIconAt(x, y, width, height, fonts[0], entryIds[activeList][entryIndex], false);
        }
        switch (type) {
            case 0x0:
                return flag;
            case 0x8: {
                if (selected) {
                    drawShape(x, y + (height >> 1) - 5, width, 10, 1079, 1);
                    if (entryKinds[activeList][entryIndex] == 8) {
                        drawIconAt(x, y, width, height, fonts[0], entryIds[activeList][entryIndex], true);
                    }
                    // 2560 is 0x0a00: centre horizontally (0x200) and vertically (0x800) with font
                    // 0, following drawSpriteData's flag layout.
                    flag = 2560;
                }
                break;
            }
            case 0x10: {
                if (selected) {
                    // Only screen kinds 7 and 14 draw the bar; it spans the fixed x range 0 to 128
                    // instead of the slot width.
                    if ((flags[currentLevel] & 0x7fffffff) == 7 || (flags[currentLevel] & 0x7fffffff) == 14) {
                        drawShape(0, y + (height >> 1) - 5, 128, 10, 1079, 1);
                        if (entryKinds[activeList][entryIndex] == 8) {
                            drawIconAt(x, y, width, height, fonts[0], entryIds[activeList][entryIndex], true);
                        }
                    }
                    flag = 2560;
                }
                break;
            }
            case 0x100: {
                Graphics g = stateGraphics;
                fonts[0].selectPalette(1);

                byte[] chunk = getChunk(entryIds[activeList][entryIndex]);
                fonts[0].setText(chunk, false);
                if (selected) {
                    // When levelPanels for this screen is 4 and the entry is highlighted, the pill
                    // alternates colours with the blink phase, and selected and unselected entries
                    // are out of phase. Otherwise selected pills are tan and the rest orange.
                    if (levelPanels[currentLevel] == 4 && highlighted[entryIndex] && tickCount % 12 > 6) {
                        g.setColor(expandColor(COL_ORANGE));
                    } else {
                        g.setColor(expandColor(COL_TAN));
                    }
                    g.fillRoundRect(x + 2, y + (height >> 1) - 7 + 1, width - 4, 12, 4, 4);
                } else {
                    if (levelPanels[currentLevel] == 4 && highlighted[entryIndex]) {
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
                int color = expandColor(COL_ROW_NORMAL);
                int borderColor = expandColor(COL_BLACK);
                if (selected) {
                    color = expandColor(COL_ROW_SELECTED);
                    borderColor = expandColor(COL_BLACK);
                }
                // Entries of kind 0x10 always use the normal colour, even under the cursor.
                if (entryKinds[activeList][entryIndex] == 0x10) {
                    flag = 2560;
                    color = expandColor(COL_ROW_NORMAL);
                    borderColor = expandColor(COL_BLACK);
                }
                stateGraphics.setClip(bx, y, bw, height);
                stateGraphics.setColor(color);
                stateGraphics.fillRect(bx, y, bw, height);
                stateGraphics.setColor(borderColor);
                stateGraphics.drawRect(bx, y, bw - 1, height);
                break;
            }
            default:
                break;
        }
        bounds[0] = x;
        bounds[2] = width;
        return flag;
    }

    /**
     * Loads the entry's text into the font to get its width, then places a 6x8 marker 4 px right
     * of the centred text's right end, 4 px above the slot's vertical centre.
     */
    private static void drawIconAt(int x, int y, int width, int height, Sprite font, int id, boolean selected) {
        font.selectPalette(1);
        font.setText(getChunk(id), false);
        // place the marker just right of the centred text
        int offset = (Sprite.measuredWidth >> 1) + 4;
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
            sprite.drawFrame(stateGraphics, index, x, y, 0, 0, 0);
        }
    }

    /**
     * The border is drawn by filling a rectangle 1 px larger on every side, then filling the inner
     * area over it.
     */
    private static void fillBorderedRect(int x, int y, int w, int h, int fillColor, int borderColor) {
        stateGraphics.setColor(borderColor);
        stateGraphics.fillRect(x - 1, y - 1, w + 2, h + 2);
        stateGraphics.setColor(fillColor);
        stateGraphics.fillRect(x, y, w, h);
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
                setSlotFlags(7, 8, LAYER_BACK, -1);
            }
            if (aniByCursor == 0x10 || aniByCursor == 8) {
                // arrow above the list when it is scrolled
                if (entryScroll[activeList] > 0) {
                    stateGraphics.setColor(16777215);
                    for (int i = 0; i < 3; i++) {
                        stateGraphics.drawLine(64 - i, rowY + i - 6, i + 64, rowY + i - 6);
                    }
                }
                // The bottom 5 px are reserved for the downward arrow. The arrows are three lines
                // of 1, 3 and 5 px centred on x 64, narrow end toward the arrow's direction.
                h -= 5;
            }
            int entryIndex = entryScroll[activeList];
            while (entryIndex < entryCounts[activeList]) {
                int tWindow = h - (rowY - vsy);
                short entryValue = entryValues[activeList][entryIndex];
                // Entries with value bit 0x0800 are limited to a 7 px row.
                if ((entryValue & 0x0800) == 0x0800 && 7 < tWindow) {
                    tWindow = 7;
                }
                buttonBounds[0] = vsx;
                buttonBounds[1] = rowY;
                buttonBounds[2] = w;
                buttonBounds[3] = tWindow;

                int tFlag = drawSlot(aniByCursor, buttonBounds, entryValue, entryIndex);
                int textX = buttonBounds[0];
                int textW = buttonBounds[2];
                if ((tFlag & 0x0800) == 0x0800 && 7 < tWindow) {
                    tWindow = 7;
                }

                byte[] tChunk = getChunk(entryIds[activeList][entryIndex]);
                int lineCount = drawSpriteData(tChunk, textX, rowY, textW, tWindow, tFlag, 0);
                currentFrame[activeList] = entryIndex;

                // number of lines the entry needs at this width
                byte fitCount;
                if (tChunk == null) {
                    fitCount = 0;
                } else {
                    // Repeats drawSpriteData's line count without the height fitting, giving the
                    // lines the entry needs. If drawSpriteData drew fewer lines, the entry was
                    // clipped.
                    int clipX = stateGraphics.getClipX();
                    int clipY = stateGraphics.getClipY();
                    int clipWidth = stateGraphics.getClipWidth();
                    int clipHeight = stateGraphics.getClipHeight();
                    stateGraphics.setClip(textX, rowY - 3, textW, tWindow + 6);
                    int fontIndex = tFlag & 3;
                    switch (tFlag & 0x300) {
                        case 0x300:
                            fonts[fontIndex].textWidth(tChunk, -1, -1, false, false);
                            break;
                        default:
                            break;
                    }
                    byte lines = 1;
                    selectFontPalette(fonts[fontIndex], tFlag & 0x3c);
                    if ((tFlag & 0x40) == 0x40) {
                        lines = (byte) fonts[fontIndex].wrapLines(tChunk, textW);
                    }
                    stateGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    fitCount = lines;
                }

                // Entry id 2311 with flagBits bit 64 set also makes tile 8 of layer 7 flash and
                // moves it to this row as a 26x7 rectangle.
                if (lineCount != 0 && fitCount == lineCount) {
                    if (entryIds[activeList][entryIndex] == 2311 && (flagBits & 64) == 64) {
                        fonts[tFlag & 3].measureRange(tChunk, 0, tChunk.length - 1);
                        setSlotFlags(7, 8, LAYER_FLASH, -1);
                        setSlotRect(7, 8, 0, rowY, 26, 7);
                    }
                    // Advance by lines times the line height of entry 0's font, plus 3 px between
                    // lines, plus the row gap. For example, line height 7 and 2 lines give 14 + 3
                    // + 4 = 21 px.
                    rowY = rowY + (fonts[entryValues[activeList][0] & 3].metrics[0] & 0xff) * lineCount + 3 * (lineCount - 1);
                    if (aniByCursor == 0x100) {
                        rowY += 7;
                    } else if (aniByCursor == 0x200) {
                        rowY += 7;
                    } else {
                        rowY += 4;
                    }
                    entryIndex++;
                    continue;
                }
                // The entry that did not fit is not counted as shown, so the scroll indicators
                // report more entries below.
                currentFrame[activeList]--;
                // arrow below the list when more entries follow
                if (aniByCursor == 16 || aniByCursor == 8) {
                    stateGraphics.setColor(16777215);
                    for (int i = 0; i < 3; i++) {
                        stateGraphics.drawLine(64 - i, rowY - i, i + 64, rowY - i);
                    }
                }
                break;
            }
        }
    }

    private static void drawShape(int x, int y, int width, int height, int color, int stype) {
        // A negative colour means no shape is drawn.
        if (color < 0) {
            return;
        }
        Graphics g = stateGraphics;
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
     * Stores the right and left soft-key entries and hands the matching softKeyTable values to
     * setBufferPair. The pair -1, -1 clears it.
     */
    private static void setSoftKeys(int rightEntry, int leftEntry) {
        rightSoftKey = rightEntry;
        leftSoftKey = leftEntry;
        if (rightEntry == -1 && leftEntry == -1) {
            setBufferPair(-1, -1);
        } else {
            // Each entry is looked up at its own stride-3 entry; for example, rightEntry = 2 reads
            // softKeyTable[6].
            setBufferPair(softKeyTable[rightSoftKey * SOFT_KEY_STRIDE], softKeyTable[leftSoftKey * SOFT_KEY_STRIDE]);
        }
        // Set in both branches, so any soft-key change, including clearing, marks the display for
        // repainting.
        dirty = true;
    }

    /*
     * Drives a MIDP canvas through static state: menu lists, a command dispatcher and saving to a
     * record store. Lists live in parallel per-slot arrays (entryIds, entryValues, entryKinds,
     * entryCounts) that loadLayer fills from actionCodes rows made of four-short groups, and navigate
     * moves cursorPositions and entryScroll over them. processCommand turns a command code and its
     * flag word into state-stack moves (pushState, popState, replaceState), usually after writing
     * parameters into dataBuffer at bufferOffsets[currentLevel + 1]. queueOp unwinds the stack before
     * replacing a state, and the selection helpers pick cells from cellBackup. Saving packs data into
     * saveData, whose section lengths come from pageTable, and stores it as record 1. Every method
     * reads shared static arrays, so those arrays must be allocated before any call.
     */

    /**
     * Marks panel 11 or 9 dirty only when its matching flag is set, then sets all five low
     * dirtyMask bits so every region is refreshed.
     */
    private static void refreshState(int id) {
        applyLevelPanel(id);
        refreshScreen();
    }

    /**
     * Marks the whole screen, with the status and hint bars, for a redraw on the next paint.
     */
    private static void refreshScreen() {
        if (statusBarShown) {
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
        // The level's levelPanels id gets the same three markFlag calls that navigate makes on a
        // cursor move.
        if (levelPanels[currentLevel] != -1) {
            markFlag(levelPanels[currentLevel], 0x04);
            markFlag(levelPanels[currentLevel], 0x1d);
            markFlag(levelPanels[currentLevel], 0x06);
        }
    }

    /**
     * Treats row as the requested row index, not as a step: the step is row minus the old cursor.
     * Returns true only when the cursor actually moved. An empty list returns false before any
     * state changes.
     */
    private static boolean navigate(int row, boolean wrap) {
        if (entryCounts[activeList] == 0) {
            return false;
        }
        boolean changed = false;
        int target;
        // In mode 2 the upper bound is the last row only while currentFrame + 1 is less than the
        // count; otherwise the bound is the current cursor, so the cursor cannot move past it.
        if ((flags[currentLevel] & 0x7fffffff) == 2) {
            target = clampValue(row, 0, currentFrame[activeList] + 1 < entryCounts[activeList]
                ? entryCounts[activeList] - 1
                : cursorPositions[activeList]);
        } else {
            target = clampValue(row, 0, entryCounts[activeList] - 1);
        }
        // With wrap set, the bound computed above is discarded and wrapIndex over the whole list
        // is used instead.
        if (wrap) {
            target = wrapIndex(row, 0, entryCounts[activeList] - 1);
        }
        int oldPos = cursorPositions[activeList];
        // Rows of kind 2 are stepped over. With old cursor 3 and row 4, a kind-2 row 4 sends the
        // cursor to 5, and if row 5 is also kind 2 the loop steps on to 6.
        if (entryKinds[activeList][target] == 2) {
            if (wrap) {
                cursorPositions[activeList] = wrapIndex(row + (row - oldPos), 0, entryCounts[activeList] - 1);
            } else {
                cursorPositions[activeList] = clampValue(row + (row - oldPos), 0, entryCounts[activeList] - 1);
            }
            while (entryKinds[activeList][cursorPositions[activeList]] == 2) {
                if (wrap) {
                    cursorPositions[activeList] = wrapIndex(cursorPositions[activeList] + (row - oldPos), 0, entryCounts[activeList] - 1);
                } else {
                    int next = clampValue(cursorPositions[activeList] + (row - oldPos), 0, entryCounts[activeList] - 1);
                    // A kind-2 row at the end of the list cannot be stepped over: the cursor stays.
                    cursorPositions[activeList] = next == cursorPositions[activeList] ? oldPos : next;
                }
            }
        } else {
            cursorPositions[activeList] = target;
        }
        if (oldPos != cursorPositions[activeList]) {
            if (activeList == 1) {
                dirtyMask |= 8;
            } else if (levelPanels[currentLevel] != -1) {
                markFlag(levelPanels[currentLevel], 0x04);
                markFlag(levelPanels[currentLevel], 0x1d);
                markFlag(levelPanels[currentLevel], 0x06);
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
            transformSprite(bufferSprites[spriteB], bufferFlags[spriteB], 0);
            setSpritePosition(spriteB, x, y + h - buttonBounds[3]);
            setSpriteVisible(spriteB, hasB);
            return;
        }
        setSpriteVisible(spriteB, false);
    }

    /**
     * Rebuilds list slot from one actionCodes row, with cursor, scroll and frame set back to 0.
     * For layer 3 the cursor starts at choiceIndex when blockInput is 0, otherwise at
     * playerStats[16].
     */
    private static void loadLayer(int layer, int y, int slot) {
        resetEntries(slot);
        cursorPositions[slot] = 0;
        entryScroll[slot] = 0;
        currentFrame[slot] = 0;
        if (layer == 3) {
            cursorPositions[slot] = blockInput == 0 ? choiceIndex : playerStats[16];
        }
        for (int j = 0; j < actionCodes[layer].length / 4; j++) {
            // Packs the row in the high half and the group's column (j * 4) in the low half, then
            // splits them again; this only holds while j * 4 stays below 65536.
            int packed = layer << 16 | (j << 2 & 0xffff);
            short flagsValue;
            if (((flagsValue = actionCodes[packed >> 16][packed & 0xffff]) & 1) != 1) {
                if ((flagsValue & 2) != 2) {
                    addEntry(actionCodes[packed >> 16][(packed & 0xffff) + 1], y, flagsValue, slot);
                } else {
                    // Groups with flag bit 2 get the value with bits 2 to 5 cleared, so 0x0A3C
                    // becomes 0x0A00.
                    addEntry(actionCodes[packed >> 16][(packed & 0xffff) + 1], y & 0xffc3, flagsValue, slot);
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
        int j = 0;
        while (j < actionCodes[layer].length / 4) {
            int packed = layer << 16 | (j << 2 & 0xffff);
            if (actionCodes[packed >> 16][(packed & 0xffff) + 1] != entryIds[activeList][cursorPositions[activeList]]) {
                j++;
                continue;
            } else if ((actionCodes[packed >> 16][packed & 0xffff] & 4) == 4
                || (actionCodes[packed >> 16][packed & 0xffff] & 8) == 8) {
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
                        soundEnabled = true;
                        break;
                    case 2:
                        break;
                    case 31: // '\037'
                        // Columns 81, 89 and 97 are (slot << 3) + 1 for slots 10, 11 and 12 of
                        // table 23, the same slots case 26 fills. This copies them back into
                        // soundEnabled and flagBits bits 4 and 8.
                        soundEnabled = panelTiles[23][81] == 2833;
                        if (panelTiles[23][89] == 2833) {
                            flagBits |= 4;
                        } else {
                            flagBits &= ~4;
                        }
                        if (panelTiles[23][97] == 2833) {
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
                            // Toggles slot 10 + choiceIndex of table 23: a stored value other than
                            // 2833 becomes 2833, and 2833 becomes 2827. Only slot 10 also switches
                            // soundEnabled and the music.
                            int slot = 10 + choiceIndex;
                            int value = panelTiles[23][(slot << 3) + OFFS_ARG] != 2833 ? 1 : 0;
                            dirtyFlags[23] |= 1;
                            setSlotValue(23, slot, value != 0 ? 2833 : 2827);
                            if (slot == 10) {
                                if (value != 0) {
                                    soundEnabled = true;
                                } else {
                                    stopMusic();
                                    soundEnabled = false;
                                }
                            }
                            if (soundEnabled) {
                                playMusic(58);
                            }
                            break done;
                        }
                    case 43: // '+'
                        {
                            hideSlot(3, 0);
                            setSpriteVisible(scrollUpArrow, false);
                            setSpriteVisible(scrollDownArrow, false);
                            if (busy) {
                                addKey(17);
                            }
                            // The state is popped before actionTable is read, so the lookup uses
                            // currentLayer and chosenRow as they stand after the pop.
                            popState();
                            short itemId;
                            if ((itemId = actionTable[currentLayer][itemIds[chosenRow]].getParam(3)) >= 0) {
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
                        hideSlot(4, 0);
                        setSpriteVisible(scrollUpArrow, false);
                        setSpriteVisible(scrollDownArrow, false);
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
                        aboutOpen = true;
                        pushState(6);
                        break done;
                    case 25: // '\031'
                        {
                            // Acts only in debugMode. With a selected cell, cells whose property 6
                            // indexes a toolTable record with bit 0 set open state 12; other
                            // cells only play their property-8 animation.
                            if (debugMode) {
                                if (selectedIndex != -1) {
                                    writeMenuIndex(7);
                                    int selected = selectedIndex;
                                    short itemId;
                                    if ((itemId = cellBackup[currentLayer][selected].getParam(6)) != -1 && (toolTable[itemId * 6] & 1) == 1) {
                                        setSlotValue(9, 8, cellBackup[currentLayer][selected].getParam(10));
                                        setStatusValue(9, 8, 0);
                                        if (focusedItemId != cellBackup[currentLayer][selected].getParam(10)) {
                                            focusedItemId = cellBackup[currentLayer][selected].getParam(10);
                                        }
                                        animX = 0;
                                        animY = 0;
                                        pushState(12);
                                    } else {
                                        playAnimation(cellBackup[currentLayer][selected].getParam(8));
                                    }
                                } else if (bitFlags == 1890 && pendingCommand != -1) {
                                    processCommand(pendingCommand, 0);
                                    pendingCommand = -1;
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
                        // Group flags in actionCodes row 2 sit at columns 4, 8 and 12. A value of
                        // 4 keeps a group listed by loadLayer and 1 hides it, so this case lists
                        // only the last two groups, each only when its item is held in debugMode.
                        if (starKeyEnabled && debugMode) {
                            actionCodes[2][8] = 4;
                        } else {
                            actionCodes[2][8] = 1;
                        }
                        if (hashKeyEnabled && debugMode) {
                            actionCodes[2][12] = 4;
                        } else {
                            actionCodes[2][12] = 1;
                        }
                        actionCodes[2][4] = 1;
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
                        actionCodes[2][8] = 1;
                        actionCodes[2][12] = 1;
                        actionCodes[2][4] = 4;
                        System.arraycopy(copyFrom, 70, copyTo, copyIndex * 14, 14);
                        if (isReady()) {
                            busy = true;
                        }
                        blinkEnabled = true;
                        pushState(10);
                        break done;
                    case 24: // '\030'
                        stopMusic();
                        actionCodes[2][8] = 1;
                        actionCodes[2][12] = 1;
                        actionCodes[2][4] = 1;
                        System.arraycopy(copyFrom, 70, copyTo, copyIndex * 14, 14);
                        if (isReady()) {
                            busy = true;
                        }
                        blinkEnabled = true;
                        pushState(10);
                        loaded = true;
                        break done;
                    case 4: // '\004'
                        // Rewrites the flags of the first three groups of actionCodes row 3: 8
                        // when flagValues[i] is 1, otherwise 4. Group 2 gets kind 2, which
                        // navigate steps over, when flagBits bit 0x100 is clear.
                        for (int i = 0; i < 3; i++) {
                            if (i == 2 && (flagBits & 0x100) != 256) {
                                actionCodes[(0x30000 | 0 + (i << 2) & 0xffff) >> 16][(0x30000 | 0 + (i << 2) & 0xffff) & 0xffff] = 2;
                                continue;
                            }
                            actionCodes[(0x30000 | 0 + (i << 2) & 0xffff) >> 16][(0x30000 | 0 + (i << 2) & 0xffff) & 0xffff] = (short)(flagValues[i] == 1 ? 8 : 4);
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
                                processCommand(actionCodes[packed >> 16][(packed & 0xffff) + 2], actionCodes[packed >> 16][(packed & 0xffff) + 3]);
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
                        setSlotValues(4869, -1, 133, -1);
                        break done;
                    case 11: // '\013'
                        writeSelectionFlags();
                        showSlot(11, 6);
                        showSlot(11, 7);
                        showSlot(11, 10);
                        showSlot(11, 11);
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
                        addKey(KEY_UNIQUE | 17);
                        break done;
                    case 49: // '1'
                        flags |= 0x2000;
                        break done;
                    case 26: // '\032'
                        setSlotValue(23, 10, soundEnabled ? 2833 : 2827);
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
                        clearStats();
                        // Slot value 2 clears flagBits bits 2, 4 and 8; any other slot sets all
                        // three.
                        if (playerStats[16] == 2) {
                            flagBits = (short)(flagBits & ~4 & ~8 & ~2);
                        } else {
                            flagBits = (short)(flagBits | 4 | 8 | 2);
                        }
                        writeSelectionFlags();
                        lastItem = -1;
                        showSlot(11, 6);
                        showSlot(11, 7);
                        showSlot(11, 10);
                        showSlot(11, 11);
                        enqueue(38, -1);
                        enqueue(15, -1);
                        enqueueDefaults();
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
        int firstFound = -1;
        int length = cellBackup[currentLayer].length;
        for (int i = 0; i < length; i++) {
            if (cellBackup[currentLayer][i].getParam(5) != 4
                && cellBackup[currentLayer][i].getParam(5) != 6
                && cellBackup[currentLayer][i].getParam(5) != 7
                && cellBackup[currentLayer][i].getParam(5) != 8) {
                if ((cellBackup[currentLayer][i].getValue(6) & 2) == 2) {
                    if (i > after) {
                        return i;
                    }
                    if (firstFound == -1) {
                        firstFound = i;
                    }
                }
            }
        }
        return firstFound;
    }

    private static void selectItem() {
        Cell targetCell = null;
        int found = -1;
        // Prefers the cell tied to lastItem's record, which needs a set type in field 7 and a
        // count of at least 1.
        if (lastItem != -1) {
            int base = lastItem << 3;
            short itemType;
            if ((itemType = itemRecords[base + 7]) != -1 && itemRecords[base] >= 1 && (targetCell = Cell.find(itemType)) != null) {
                selectedIndex = found = (short)Cell.indexOf(targetCell.getValue(1));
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
        selectHotspot(found);
        placeCursor(cursorTargetX, cursorTargetY);
    }

    private static void autoSelectTarget() {
        // Only group 1 is handled. It looks for a record, other than records 3 and 4, whose cell
        // is the selected one, and shows panel 11 slots 12 and 13 for it while isCursorIdle holds.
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
                            index = (short)Cell.indexOf(cell.getValue(1));
                        }
                        if (index != -1 && index == selectedIndex
                            && isCursorIdle()) {
                            writeTileInfo(i);
                            writeTileFlags();
                            hideSlot(11, 12);
                            hideSlot(11, 13);
                            dirtyFlags[11] |= 1;
                            return;
                        }
                    }
                }
            }
            showSlot(11, 12);
            showSlot(11, 13);
            setSlotValue(11, 13, -1);
            dirtyFlags[11] |= 1;
        }
    }

    private static void saveGame() {
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore("CSI", true)).setRecord(1, saveData, 0, sumSaveSizes(32));
            store.closeRecordStore();
        } catch (Exception ex) {
            // A failed write still closes the store it opened.
            try { if (store != null) { store.closeRecordStore(); } } catch (Exception e) { }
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

    private static int readShorts(short[] dst, int dstOff, int stride, int off, int len) {
        int end = off + len;
        short val;
        while (off < end) {
            // 66 marks an entry that keeps its current value
            if ((val = (short) GameCanvas.readUnsignedShortLE(saveData, off)) != 66) {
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
        int pos = GameCanvas.sumSaveSizes(group);
        int size = pageTable[group];
        if (group == 1) {
            GameCanvas.writeShort(saveData, pos, flagBits);
        } else if (group == 2) {
            GameCanvas.writeShort(saveData, pos, currentGroup);
        } else if (group == 3) {
            for (val = 0; val < playerStats.length; val++) {
                GameCanvas.writeShort(saveData, pos, playerStats[val]);
                pos += 2;
            }
            for (val = 0; val < 4; val++) {
                GameCanvas.writeShort(saveData, pos, bestScores[val]);
                pos += 2;
            }
            for (val = 0; val < 3; val++) {
                for (short j = 0; j < 4; j++) {
                    GameCanvas.writeShort(saveData, pos, bestScoreTable[val][j]);
                    pos += 2;
                }
            }
        } else if (group == 4) {
            GameCanvas.writeBytes(flagValues, 0, 1, pos, size);
        } else if (group == 5) {
            GameCanvas.writeBytes(itemRecords, 0, 8, pos, size);
        } else if (group == 6) {
            GameCanvas.writeBytes(itemRecords, 1, 8, pos, size);
        } else if (group == 7) {
            GameCanvas.writeBytes(toolTable, 0, 6, pos, size);
        } else if (group == 8) {
            GameCanvas.writeBytes(tileFlags, 2, 12, pos, 32);
            pos = GameCanvas.writeShortsToSave(tileFlags, 384, 1, GameCanvas.writeShortsToSave(tileFlags, 0, 12, pos += 32, 64), 72);
        } else if (group == 9) {
            for (val = 0; val < eventTable.length; val++) {
                if (eventTable[val] != null) {
                    for (int j = 0; j < eventTable[val].length; ++j) {
                        GameCanvas.writeShort(saveData, pos, eventTable[val][j]);
                        pos += 2;
                    }
                }
            }
        } else if (group >= 11 && group < 21) {
            for (int j = 0; j < blobs[currentGroup].length; ++j) {
                saveData[pos++] = blobs[currentGroup][j];
            }
            for (int j = 0; j < size - blobs[currentGroup].length; ++j) {
                pos = cellGrid[currentLayer][j].writeCell(pos);
            }
        }
        // Mark the section as written
        saveData[group - 1] = 1;
    }

    private static void readSection(int group) {
        if (saveData[group - 1] == 0) {
            return;
        }
        int pos = GameCanvas.sumSaveSizes(group);
        short size = pageTable[group];
        if (group == 1) {
            short val;
            if ((val = (short) GameCanvas.readUnsignedShortLE(saveData, pos)) != 66) {
                flagBits = (short) ((flagBits &= ~0xFFFF) | val);
            }
        } else if (group == 2) {
            short val;
            if ((val = (short) GameCanvas.readUnsignedShortLE(saveData, pos)) != 66) {
                currentGroup = val;
            }
        } else if (group == 3) {
            short j;
            for (j = 0; j < playerStats.length; j++) {
                playerStats[j] = (short) GameCanvas.readUnsignedShortLE(saveData, pos);
                pos += 2;
            }
            for (j = 0; j < 4; j++) {
                bestScores[j] = (short) GameCanvas.readUnsignedShortLE(saveData, pos);
                pos += 2;
            }
            for (j = 0; j < 3; j++) {
                for (short k = 0; k < 4; k++) {
                    bestScoreTable[j][k] = (short) GameCanvas.readUnsignedShortLE(saveData, pos);
                    pos += 2;
                }
            }
        } else if (group == 4) {
            GameCanvas.readBytesMasked(flagValues, 0, 1, pos, size);
        } else if (group == 5) {
            GameCanvas.readBytesMasked(itemRecords, 0, 8, pos, size);
        } else if (group == 6) {
            GameCanvas.readBytesMasked(itemRecords, 1, 8, pos, size);
        } else if (group == 7) {
            GameCanvas.readBytesMasked(toolTable, 0, 6, pos, size);
        } else if (group == 8) {
            GameCanvas.readBytesMasked(tileFlags, 2, 12, pos, 32);
            pos = GameCanvas.readShorts(tileFlags, 384, 1, GameCanvas.readShorts(tileFlags, 0, 12, pos += 32, 64), 72);
        } else if (group == 9) {
            if (eventTable == null) {
                return;
            }
            for (short j = 0; j < eventTable.length; j++) {
                if (eventTable[j] == null) continue;
                for (short k = 0; k < eventTable[j].length; k++) {
                    eventTable[j][k] = (short) GameCanvas.readUnsignedShortLE(saveData, pos);
                    pos += 2;
                }
            }
        } else if (group >= 11 && group < 21) {
            short j;
            for (j = 0; j < blobs[currentGroup].length; j++) {
                blobs[currentGroup][j] = saveData[pos++];
            }
            for (j = 0; j < size - blobs[currentGroup].length; j = (short) (j + 1)) {
                pos = cellGrid[currentLayer][j].readCell(pos);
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
        for (short i = 0; i < arr.length; i++) {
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
        int remaining = value;
        for (int i = 0; i < buffer.length; ++i) {
            buffer[i] = 0;
        }
        if (remaining == 0 && digits == 1) {
            buffer[7] = 48;
            return;
        }
        for (int i = 7; i >= 0; --i) {
            if (remaining <= 0 && i < 8 - digits) {
                buffer[i] = 0;
                continue;
            }
            if (groupChar != '\u0000' && (8 - i) % 4 == 0) {
                buffer[i] = (byte)groupChar;
                continue;
            }
            buffer[i] = (byte)(48 + remaining % 10);
            remaining /= 10;
        }
    }

    private static void storeViewState(int slot) {
        matchBuf[1][0] = ((anchorX & 0xFFFF) << 16) + (anchorY & 0xFFFF);
        matchBuf[1][1] = 0 + (maxValue & 0xFFFF);
        matchBuf[1][2] = ((cursorTargetX & 0xFFFF) << 16) + (cursorTargetY & 0xFFFF);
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
            spr.measureBounds(buttonBounds, x, y, 0, 0, 0, 0, 0);
        } else {
            spr.measureBounds(buttonBounds, y, 0, 0, 0, 0, 0);
        }
        for (int i = 0; i < 4; ++i) {
            buttonBounds[i] = buttonBounds[i] >> 8;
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

    private static void writeRecord(int textId, int options, int scene, int effectFrame) {
        scriptPos = bufferOffsets[currentLevel + 1];
        GameCanvas.writeInt(dataBuffer, scriptPos, textId);
        scriptPos += 4;
        GameCanvas.writeInt(dataBuffer, scriptPos, options);
        scriptPos += 4;
        GameCanvas.writeInt(dataBuffer, scriptPos, scene);
        scriptPos += 4;
        GameCanvas.writeInt(dataBuffer, scriptPos, 128);
        scriptPos += 4;
        GameCanvas.writeInt(dataBuffer, scriptPos, effectFrame);
        scriptPos += 4;
        pushState(0);
    }

    private static boolean advanceTextPage() {
        if (textLineOffset + textPageLines[textPage] < textLineCount) {
            textLineOffset += textPageLines[textPage];
            return true;
        }
        return false;
    }

    private static boolean canAdvance() {
        if (textLineOffset + textPageLines[textPage] < textLineCount) {
            return true;
        }
        return false;
    }

    private static void layoutTextBox() {
        byte[] rec = GameCanvas.getChunk(shownTextId = textHistory[historyCursor - 1]);
        textLineCount = fonts[0].wrapLines(rec, panelWidth - 11 * 4);
        textBoxHeight = 45;
        originY = 25;
    
        // Ceil of textLineCount / 3 without floating point
        int rowCount = (textLineCount % 3 == 0) ? (textLineCount / 3) : (textLineCount / 3 + 1);
    
        textPage = 0;
        int consumed = 0;
    
        for (int i = 0; i < rowCount; i++) {
            textPageLines[i] = 3;
    
            // Special case: last row with remainder 1
            if (i == rowCount - 1 && textLineCount % 3 == 1 && i > 0) {
                textPageLines[i] = (byte)((textLineCount % 3) + 1); // 2
                textPageLines[i - 1] = 2;
            }
    
            // Rows already scrolled past move the current row index forward
            if (consumed < textLineOffset) {
                consumed += textPageLines[i];
                textPage++;
            }
        }
    
        GameCanvas.setSoftKeys(cursorMode >= 0 ? 10 : 8, 0);
    
        if (textLineOffset == 0 && historyCursor >= historyLength) {
            backArrow = -1;
    
            if (canAdvance()) {
                if (moreArrow == -1) {
                    moreArrow = 1;
                }
            } else {
                moreArrow = -1;
            }
        } else {
            if (backArrow == -1) {
                backArrow = 1;
            }
    
            if (canAdvance()) {
                if (moreArrow == -1) {
                    moreArrow = 1;
                }
            } else {
                moreArrow = -1;
            }
        }
    
        dirtyMask |= 16;
    }

    private static void drawTextBox() {
        GameCanvas.setClipRegion(stateGraphics, 0);
        GameCanvas.fillBorderedRect(originX, originY, panelWidth, textBoxHeight, 0, -2236963);
        if (backArrow != -1) {
            int y = originY + (textBoxHeight >> 1) - 5;
            uiSprites[5].drawFrame(stateGraphics, 8, originX + 29, y, 0, 0, 0);
        }
        if (moreArrow != -1) {
            int y = originY + (textBoxHeight >> 1) - 5;
            uiSprites[5].drawFrame(stateGraphics, 2, originX + panelWidth - 7, y, 0, 0, 0);
        }
        int x = originX + 34;
        int y = originY;
        int height = textBoxHeight;
        int offset = textLineOffset;
        int rowLen = textPageLines[textPage];
        if (shownTextId >= 0) {
            GameCanvas.selectFontPalette(fonts[0], 0);
            byte[] rec = GameCanvas.getChunk(shownTextId);
            GameCanvas.drawText(fonts[0], stateGraphics, rec, x + 3, y + (height >> 1), 6, offset, rowLen, 3);
        }
        y = originY + textBoxHeight - 7 - 2;
        x = originX + panelWidth - 9;
        uiSprites[2].drawFrame(stateGraphics, 18, x, y, 0, 0, 0);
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
        GameCanvas.clearLayers();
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
                short index = eventTable[n][5];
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
            short index = eventTable[n][7];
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

    private static void selectMatch(int slot, int panel) {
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
        GameCanvas.setSlotFlags(GameCanvas.levelPanels[panel], getStride(GameCanvas.menuMode), 2, 65535);
        if (GameCanvas.itemCount > 0) {
            selectedMatch = GameCanvas.wrapIndex(slot, 0, GameCanvas.itemCount - 1);
            GameCanvas.loadSlotRect(GameCanvas.levelPanels[panel], 2);
            if (GameCanvas.itemCount > 1) {
                GameCanvas.showArrowPair(buttonBounds[0] + 7, buttonBounds[1] + (buttonBounds[3] - 12) / 2, buttonBounds[0] + buttonBounds[2] - 7, buttonBounds[1] + (buttonBounds[3] - 12) / 2, 2);
            }
            int base = GameCanvas.matchIndices[selectedMatch] * 12;
            itemEntry = tileFlags[base + 1] >> 8;
            if (menuMode == 0) {
                GameCanvas.setSlotValue(levelPanels[panel], 5, eventTable[itemEntry][1]);
            } else if (menuMode == 1) {
                effectId = eventTable[itemEntry][3];
                addEntry(effectId, 64, 4, 0);
                effectId = eventTable[itemEntry][5];
                addEntry(effectId, 64, 4, 0);
                effectId = eventTable[itemEntry][7];
                addEntry(effectId, 64, 4, 0);
                panelSprite = GameCanvas.createSprite(64 + (GameCanvas.matchIndices[GameCanvas.selectedMatch] - 32), 0, false, false);
                panelImage = 4;
                GameCanvas.setSlotValue(levelPanels[panel], 8, eventTable[itemEntry][1]);
            } else if (menuMode == 2) {
                matchTile = GameCanvas.matchIndices[GameCanvas.selectedMatch];
                if ((effectId = eventTable[itemEntry][11]) != -1) {
                    panelSprite = GameCanvas.createSprite(67, 0, false, false);
                    panelImage = effectId;
                }
                GameCanvas.setSlotValue(levelPanels[panel], 8, eventTable[itemEntry][1]);
                GameCanvas.setSlotValue(levelPanels[panel], 3, GameCanvas.selectedMatch + 1);
                GameCanvas.setSlotValue(levelPanels[panel], 5, GameCanvas.itemCount);
            }
            GameCanvas.setSlotFlags(GameCanvas.levelPanels[panel], getStride(GameCanvas.menuMode), 2, 65535);
            for (i = eventTable[itemEntry].length / 2 - 1; i >= 7; --i) {
                if (!GameCanvas.isFlagSet(itemEntry, i)) continue;
                effectId = eventTable[itemEntry][(i << 1) + 1];
                GameCanvas.addEntry(effectId, 64, 4, 0);
            }
            GameCanvas.navigate(cursorPositions[GameCanvas.activeList] < 0 ? 0 : cursorPositions[GameCanvas.activeList], false);
            if (actionMode == 0) {
                GameCanvas.writeMenuIndex(6);
                GameCanvas.setSlotValue(9, 7, 2560);
                savedHintText = -1;
            } else if (actionMode == 2) {
                GameCanvas.writeMenuIndex(6);
                GameCanvas.setSlotValue(9, 7, 2566);
                savedHintText = -1;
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
                savedHintText = -1;
            } else if (actionMode == 3) {
                GameCanvas.writeMenuIndex(6);
                GameCanvas.setSlotValue(9, 7, 2568);
                savedHintText = -1;
            }
            dirtyFlags[levelPanels[panel]] |= 1;
            dirtyMask |= 31;
        }
    }

    /*
     * Runs a loading and game-state machine on a 128x160 Canvas, with every field static so all
     * methods share one state. Work is queued as numbered commands by enqueue (see enqueueDefaults),
     * and runCommand in mode 2 executes the one at cmdPos and advances, while mode 3 draws a progress
     * gauge from how far cmdPos has moved through cmdCount. Most commands read a numbered data entry
     * into short tables (item, tool, event and flag records) or cache a group's byte chunks in
     * chunkCache, so they depend on each other: loadCounts must size chunkCache before loadChunks,
     * itemRecords must exist before levelValues, and toolTable and tileFlags must be loaded before
     * the menu and flag helpers use them. The remaining methods maintain the visible entry list,
     * packed flag bits, the active-tool list and a menu cursor that either moves inside a visible
     * band or scrolls the selection.
     */

    /**
     * Any nonzero input, negatives included, yields 12.
     */
    private static int getStride(int mode) {
        if (mode == 0) {
            return 6;
        } else {
            return 12;
        }
    }

    private static void loadScreen(int spriteId, int mode, int nextPhase) {
        // The old layer and every sprite placed from it are removed and released before
        // System.gc(), so its memory can be reclaimed before the new sprite is created.
        if (screenLayer != null) {
            removeSpritesOf(screenLayer, 0);
            screenLayer.release();
            screenLayer = null;
        }

        System.gc();
        transformSprite(screenLayer = createSprite(spriteId, 0, true, false), 0, 0);
        // Reads buttonBounds[2] and buttonBounds[3] as width and height to centre on the 128x160
        // screen; for 40 and 20 the sprite lands at (44, 70).
        addSprite(screenLayer, 0, 64 - (buttonBounds[2] >> 1),
                80 - (buttonBounds[3] >> 1),
                0, 0, 3,
                false, false, -1, -1,
                260, 0);

        splashTime = 0;
        // Setting cmdCount to 0 empties the command queue, so anything queued before a screen load
        // is dropped.
        cmdCount = 0;
        // The byte cast keeps only the low 8 bits of nextPhase.
        phase = (byte) nextPhase;
        preloadReady = false;
    }

    private static void setFlag(int layer, int position, int state) {

        if (state == 1) {
            // Bit (position % 16) of short (layer * 12 + 7 + position / 16) holds the flag;
            // position 20 maps to short 7 + 1 = 8, bit 4.
            tileFlags[layer * 12 + 7 + (position / 16)] |= (1 << (position % 16));
        } else {
            tileFlags[layer * 12 + 7 + (position / 16)] &= ~(1 << (position % 16));
        }

        // Every flag change re-evaluates the queued conditions, and in states 0 and 4 rebuilds the
        // visible list, since both can depend on the bit just written.
        checkTriggers(commandQueue, -1, -1);

        if (currentState == 0 || currentState == 4) {
            collectVisible();
        }

        if (!hasActiveSlot()) {
            writeSection(8);
        }
    }

    private static int getCameraX() {
        // Yields cursorMode + 27, used as a tileFlags record index; cursorMode 5 gives record 32.
        return cursorMode - 5 + 32;
    }

    /**
     * Walks a chain of cells that starts at attribute 1 of the action cell, with attribute 1 as
     * the next link, attribute 0 as the item and -1 ending the chain; an empty chain accepts every
     * item.
     */
    private static boolean containsItem(int item, int layer) {
        short b;

        if ((b = actionTable[currentLayer][layer].getParam(1)) == -1) {
            return true;
        }

        for (; b != -1; b = Cell.find(b).getParam(1)) {
            if (item == Cell.find(b).getParam(0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds list 3 from scratch, resetting its cursor, scroll and frame, then adds one entry
     * per visible element with a parallel id array recording what each entry stands for.
     */
    private static void collectVisible() {
        int count = 0;
        resetEntries(3);
        cursorPositions[3] = 0;
        entryScroll[3] = 0;
        currentFrame[3] = 0;

        // In state 1 the list follows a chain from attribute 2 of the focused action, linked
        // through attribute 5; each cell's attribute 2 becomes the entry and its cell id goes to
        // attributes.
        if (currentState == 1) {
            short firstId;
            Cell lc;
            short entryId = (lc = Cell.find(firstId = actionTable[currentLayer][itemIds[chosenRow]].getParam(2)))
                    .getParam(2);
            addEntry(entryId, 2560, 4, 3);
            attributes[count++] = firstId;

            while (lc.getParam(5) != -1) {
                short nextId;
                short nextEntryId = (lc = Cell.find(nextId = lc.getParam(5))).getParam(2);
                addEntry(nextEntryId, 2560, 4, 3);
                attributes[count++] = nextId;
            }
        } else {
            // Runs from the last action down, so itemIds lists higher action indices first; an
            // action is shown only if its visibility bit is set and its attribute 2 is nonzero,
            // e.g. action 17 tests short 3, bit 1 of the camera record.
            for (int i = actionTable[currentLayer].length - 1; i >= 0; i--) {
                if ((tileFlags[getCameraX() * 12 + 2 + (i / 16)] & (1 << (i % 16))) != 0
                        && actionTable[currentLayer][i].getParam(2) != 0) {
                    short b = actionTable[currentLayer][i].getParam(0);
                    addEntry(b, 2560, 4, 3);
                    itemIds[count++] = (short) i;
                }
            }
        }
    }

    /**
     * Returns true once at least 500 ms have passed since lastTickTime.
     */
    private static boolean isTimeout() {
        return System.currentTimeMillis() - lastTickTime >= 500L;
    }

    private static void enqueue(int type, int arg) {
        // Appends at cmdCount; runCommand consumes entries from cmdPos, so queueing during a run
        // extends the current sequence.
        cmdTypes[cmdCount] = (byte) type;
        cmdArgs[cmdCount] = arg;
        cmdCount += 1;
    }

    /**
     * Default load sequence whose order matters: 22 loads itemRecords before 46 derives
     * levelValues from them, 2 with 13 loads group 13 before 45 with 13 releases it, and 36 and 37
     * load tileFlags and toolTable for later commands.
     */
    private static void enqueueDefaults() {
        enqueue(35, 62);
        enqueue(2, 13);
        enqueue(22, -1);
        enqueue(49, -1);
        enqueue(46, -1);
        enqueue(45, 13);
        enqueue(36, -1);
        enqueue(37, -1);
        enqueue(33, -1);
        enqueue(48, -1);
    }

    private static void freeSlot(int index) {
        // Safe on an empty slot: release is skipped and the slot is set to null either way.
        if (iconSprites[index] != null) {
            iconSprites[index].release();
        }

        iconSprites[index] = null;
    }

    /**
     * event selects the mode: 2 runs the queued command at cmdPos, 3 draws progress, 0 rewinds, 1
     * empties the queue, 5 and 4 switch input off and on; stateId is only read in mode 3 as a
     * levelPanels index.
     */
    private static void runCommand(int stateId, int event) {
        if (event == 2) {
            byte cmd = cmdTypes[cmdPos];
            int arg = cmdArgs[cmdPos];
            cmdCurrent = cmd;
            // Peeks at the next command type, or -1 once cmdPos + 1 reaches 60.
            cmdNext = cmdPos + 1 < 60 ? cmdTypes[cmdPos + 1] : -1;

            switch (cmd) {
                case 0: {
                    // Allocates a 128-wide scene image and a 12-wide strip, both sceneHeight rows
                    // tall.
                    bufferWidth = 144;
                    sceneHeight = 96;
                    background = Image.createImage(128, sceneHeight);
                    backGraphics = background.getGraphics();
                    backImage = Image.createImage(12, sceneHeight);
                    backGfx = backImage.getGraphics();
                    break;
                }
                case 1:
                    altLeftArrow = makeIconSprite(3);
                    altRightArrow = makeIconSprite(1);
                    panelLeftArrow = makeIconSprite(14);
                    panelRightArrow = makeIconSprite(15);
                    scrollUpArrow = makeIconSprite(16);
                    scrollDownArrow = makeIconSprite(17);
                    sliderLeftArrow = makeIconSprite(2);
                    sliderRightArrow = makeIconSprite(0);
                    hashKeyIcon = makeIconSprite(8);
                    starKeyIcon = makeIconSprite(7);
                    listDownArrow = makeIconSprite(21);
                    listUpArrow = makeIconSprite(20);
                    break;
                case 2:
                    loadGroup(arg);
                    break;
                case 3:
                    loadFont();
                    break;
                case 4: {
                    menuPos[0] = 0;
                    menuPos[1] = 16;
                    menuPos[2] = 128;
                    menuPos[3] = 96;
                    animStep = 0;

                    // Flag bit 3 selects draw filter 19, otherwise 3.
                    drawFilter = (flagBits & 0x08) == 0x08
                            ? 19
                            : 3;
                    break;
                }
                case 5:
                    // The high 16 bits of arg give the slot and the low 16 bits the sprite id; arg
                    // 0x00020105 puts sprite 261 in slot 2.
                    uiSprites[arg >> 16] = createSprite(arg & 0xFFFF, -1, true, false);
                    break;
                case 6:
                    // Group 9 is loaded only while the four music entries are cached, then its raw
                    // data is dropped.
                    loadGroup(9);
                    cacheMusic(55);
                    cacheMusic(57);
                    cacheMusic(56);
                    cacheMusic(58);
                    animationData[9] = null;
                    break;
                case 7:
                    loadCounts();
                    break;
                case 8: {
                    byte[] data = readEntry(41);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                    // The reads must follow the entry's stored layout; reordering them would
                    // misparse every later table.
                    panelSoftKeys = readShortMatrix(in, 3);
                    panelTiles = readShortMatrix(in, 8);
                    copyFrom = readShortArray(in, 14);
                    actionCodes = readShortMatrix(in, 4);
                    softKeyTable = readShortArray(in, SOFT_KEY_STRIDE);

                    highlighted = new boolean[3];

                    break;
                }
                case 9:
                    iconSprites[arg >> 16] = createSprite(arg & 0xFFFF, 0, true, false);
                    break;
                case 10:
                    // Returns without advancing cmdPos, as do commands 43 and 44.
                    popState();
                    return;
                case 12:
                    hideAllPanels();
                    break;
                case 13: {
                    byte[] data = readEntry(47);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    pageTable = readShortArray(in, 1);

                    for (int i = 0; i < levelValues.length; i++) {
                        // Slots from 11 on get levelValues[i] + blobs[i].length, e.g. 5 and 3 give
                        // 8, so commands 22 and 46 must already have run.
                        pageTable[i + 11] = (short) (levelValues[i] + blobs[i].length);
                    }

                    break;
                }
                case 14: {
                    // Cleared first so saveData stays null if the record store cannot be opened;
                    // every exception here is ignored once the store is closed.
                    saveData = null;
                    RecordStore store = null;

                    try {
                        if ((store = RecordStore.openRecordStore("CSI", true)).getNumRecords() == 0) {
                            // (Re) create save data
                            int saveSize;
                            // An empty store gets a fresh cleared buffer of sumSaveSizes(32) bytes
                            // as its first record; otherwise record 1 is read back.
                            saveData = new byte[saveSize = sumSaveSizes(32)];
                            clearSaveData();
                            store.addRecord(saveData, 0, saveSize);
                        } else {
                            saveData = store.getRecord(1);
                        }

                        store.closeRecordStore();
                    } catch (Exception ex) {
                        // A failed read or add still closes the store it opened.
                        try { if (store != null) { store.closeRecordStore(); } } catch (Exception e) { }
                    }

                    break;
                }
                case 15:
                    clearSaveData();
                    saveGame();
                    break;
                case 16:
                    flagBits &= ~1;
                    showAllPanels();
                    saveGame();
                    break;
                case 17:
                    Cell.reset();
                    writeSection(2);
                    clearAttrs();
                    applySelectedAttrs();
                    // Needs toolTable from command 37, since the active list is built from its
                    // records.
                    buildActiveList();
                    fillMinusOne(menuData, -1);
                    break;
                case 18:
                    if (activeCues[currentLayer].getParam(12) != -1) {
                        // Sets loaded when the current cue's attribute 12 is not -1; it is never
                        // cleared here.
                        loaded = true;
                    }
                    break;
                case 19:
                    buildSpriteGroups();
                    break;
                case 20: {
                    // The cue supplies the layer's sprite id (get(5)), map entry (value) and palette
                    // (param 3); both tile sizes become 12.
                    short spriteId = activeCues[currentLayer].getValue(5);
                    short mapEntry = activeCues[currentLayer].mapId;
                    short palette = activeCues[currentLayer].getParam(3);
                    int tileSize = 12;

                    if (layerSprites == null) {
                        // Layer arrays hold four layers, so currentLayer must be between 0 and 3
                        // when this runs.
                        layerSprites = new Sprite[4];
                        mapData = new short[4][][];
                        layerTileWidths = new int[4];
                        layerTileHeights = new int[4];
                        layerRows = new int[4];
                        columnIndexes = new int[4];
                        layerCols = new int[4];
                    }

                    int[] indices = new int[2];
                    indices[0] = mapEntry;
                    indices[1] = -1;
                    layerTileWidths[currentLayer] = tileSize;
                    layerTileHeights[currentLayer] = tileSize;

                    // A missing sprite or map entry clears the sprites and leaves this layer
                    // without a map.
                    if (spriteId == -1 || mapEntry == -1) {
                        clearLayers();
                        break;
                    }

                    layerSprites[currentLayer] = createSprite(spriteId, palette, true, false);
                    layerSprites[currentLayer].selectPalette(palette);
                    byte[][] manyBytes;
                    layerCols[currentLayer] = 0;
                    int tileCount = 0;
                    // Only indices[0] is set, so tileCount is 1 unless the map entry is -1, which
                    // was rejected above.
                    for (int i = 0; i < indices.length; i++) {
                        if (indices[i] != -1) {
                            tileCount++;
                        }
                    }
                    manyBytes = new byte[tileCount][];
                    try {
                        for (int i = 0; i < tileCount; i++) {
                            // Each map entry holds a byte width, a byte height, an int that is
                            // skipped, then width * height big-endian shorts; width 10 and height
                            // 8 read 160 bytes.
                            DataInputStream szDis = openEntryStream(indices[i]);
                            columnIndexes[currentLayer] = szDis.readByte(); // width
                            layerRows[currentLayer] = szDis.readByte(); // height
                            szDis.readInt(); // read dword
                            manyBytes[i] = new byte[columnIndexes[currentLayer] * layerRows[currentLayer] << 1];

                            szDis.readFully(manyBytes[i]);
                            szDis.close();
                            layerCols[currentLayer] += columnIndexes[currentLayer];
                        }
                    } catch (Exception e) {
                        // A map entry that cannot be read leaves this layer without a map too.
                        clearLayers();
                        break;
                    }
                    // Columns of successive entries are laid side by side, each row of an entry
                    // being read row-major in two-byte pairs.
                    mapData[currentLayer] = new short[layerRows[currentLayer]][layerCols[currentLayer]];
                    int firstColumn = 0;
                    for (int i = 0; i < tileCount; i++) {
                        int offset = 0;
                        for (int j = 0; j < layerRows[currentLayer]; j++) {
                            for (int k = firstColumn; k < firstColumn + columnIndexes[currentLayer]; k++) {
                                mapData[currentLayer][j][k] = (short) (((manyBytes[i][offset] & 0xFF) << 8)
                                        + ((manyBytes[i][offset + 1] & 0xFF)));
                                offset += 2;
                            }
                        }
                        firstColumn += columnIndexes[currentLayer];
                    }

                    buildGroupIndex();
                    break;
                }
                case 22: {
                    byte[] data = readEntry(42);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                    // Item records take 8 shorts each; field 4 names the entry whose first byte
                    // gives that item's blob length.
                    itemRecords = readShortArray(in, 8);
                    locationObjects = readShortMatrix(in, 1);
                    itemLinks = readShortMatrix(in, 1);
                    blobs = new byte[itemRecords.length / 8][];

                    for (int i = 0; i < itemRecords.length / 8; i++) {
                        byte[] entryBytes = readEntry(itemRecords[(i << 3) + 4]);

                        blobs[i] = new byte[entryBytes[0]];
                    }

                    break;
                }
                case 24:
                    // Commands 24 to 29 share one loader and pass their own type along as the
                    // second argument.
                    loadEntities(arg, 24);
                    break;
                case 25:
                    loadEntities(arg, 25);
                    break;
                case 26:
                    loadEntities(arg, 26);
                    break;
                case 27:
                    loadEntities(arg, 27);
                    break;
                case 28:
                    loadEntities(arg, 28);
                    break;
                case 29:
                    loadEntities(arg, 29);
                    break;
                case 30:
                    refreshScene();
                    break;
                case 31:
                    // Sets the layer that commands 18 and 20 read, so it must be queued before
                    // them.
                    currentLayer = (byte) arg;
                    break;
                case 33: {
                    byte[] entryBytes = readEntry(45);
                    DataInputStream di = new DataInputStream(new ByteArrayInputStream(entryBytes));

                    helpPages = readShortMatrix(di, 4);
                    animX = 0;
                    animY = 0;
                    break;
                }
                case 34:
                    loadAnimation(arg);
                    loadedAnimationGroup = currentGroup;
                    break;
                case 35: {
                    byte[] entryBytes = readEntry(arg);
                    DataInputStream di = new DataInputStream(new ByteArrayInputStream(entryBytes));

                    entityDefinitions = readShortArray(di, 4);
                    entityDefinitionOffsets = readShortArray(di, 1);
                    break;
                }
                case 36: {
                    byte[] entryBytes = readEntry(43);
                    DataInputStream di = new DataInputStream(new ByteArrayInputStream(entryBytes));

                    eventTable = readShortMatrix(di, 2);
                    // tileFlags is read as 12-short records, the layout setFlag and collectVisible
                    // index into.
                    tileFlags = readShortArray(di, 12);

                    readShortMatrix(di, 1);

                    itemGroups = readShortMatrix(di, 1);
                    break;
                }
                case 37: {
                    byte[] entryBytes = readEntry(44);
                    DataInputStream di = new DataInputStream(new ByteArrayInputStream(entryBytes));

                    // Tool records are 6 shorts each, the stride buildActiveList and openMenu
                    // assume.
                    toolTable = readShortArray(di, 6);
                    animX = 0;
                    animY = 0;
                    break;
                }
                case 38:
                    if (nextMode != 4) {
                        setLevelPanel(13);
                        bandCount = -1;
                    }
                    break;
                case 39:
                    unloadGroup(arg, -1);
                    break;
                case 40:
                    if (arg != -1) {
                        // Commands 40 and 41 cache one chunk entry of group 4 or group 0 and skip
                        // when arg is -1.
                        unloadGroup(4, arg);
                    }
                    break;
                case 41:
                    if (arg != -1) {
                        unloadGroup(0, arg);
                    }
                    break;
                case 43:
                    replaceState(14, false);

                    return;
                case 44:
                    choiceIndex = 0;
                    currentEntry = 0;
                    popState();

                    // Writes the value 6 at the current level's start offset in dataBuffer, then
                    // enters state 9 with music 55.
                    scriptPos = bufferOffsets[currentLevel + 1];
                    writeInt(dataBuffer, scriptPos, 6);
                    scriptPos += 4;
                    pushState(9);
                    playMusic(55);

                    // Returns without advancing cmdPos
                    return;
                case 45:
                    animationData[arg] = null;
                    break;
                case 46: {
                    int numGroups = itemRecords.length / 8;

                    levelValues = new int[numGroups];

                    for (int i = 0; i < numGroups; i++) {
                        // Field 3 of each 8-short item record is passed to countItems, giving one
                        // level value per item record.
                        short recordValue = itemRecords[(i << 3) + 3];
                        levelValues[i] = countItems(recordValue);
                    }

                    break;
                }
                case 47:
                    unloadGroup(6, -1);
                    break;
                case 48: {
                    byte[] data = readEntry(46);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                    try {
                        sceneTable = readShortMatrix(in, 1);
                    } catch (Exception ex) {
                    }
                    break;
                }
                case 49:
                    // Frees the previous location before the next one loads; the boot queue runs
                    // it before any cells exist.
                    if (cellGrid != null) {
                        releaseResources();
                    }
                    break;
                case 50:
                    resetMatchTable();
                    break;
                case 51:
                    checkTriggers(commandQueue, -1, -1);
                    break;
                case 52:
                    spriteSheet = Image.createImage(128, 160);
                    backBuffer = spriteSheet.getGraphics();
                    break;
                case 53:
                    backBuffer = null;
                    spriteSheet = null;
                    System.gc();
                    break;
                default:
                    break;
            }
            // Reached only through break, so the returning commands 10, 43 and 44 stay at the same
            // queue position.
            cmdPos += 1;

        } else if (event == 3) {
            if (levelPanels[stateId] != -1) {
                paintSlot(levelPanels[stateId], 0, 0);

                // Gauge width scales cmdPos to 96 pixels, needing at least two queued commands for
                // the divisor; with 9 queued and cmdPos 4 it is 48, drawn from x 40 inside the
                // 96-wide outline at x 16.
                int gaugeWidth = cmdPos * 96 / (cmdCount - 1);

                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 128, 160);
                graphics.setColor(0xFF6A00);

                graphics.fillRect(64 - (gaugeWidth >> 1), 134, gaugeWidth, 3);
                graphics.setColor(0xEEEEEE);
                graphics.drawRect(16, 134, 96, 3);
            } else if (nextMode == 2) {
                drawFrameById(2572, 0, 103, 128, 7, 2304);
            } else if (nextMode == 3) {
                graphics.setColor(0x0);
                graphics.setClip(0, 0, 128, 160);

                graphics.fillRect(0, 0, 128, 160);
                drawFrameById(2583, 0, 0, 128, 160, 2624);
            }
        } else if (event == 0) {
            // Rewinds to the first queued command without discarding the queue.
            cmdPos = 0;
        } else if (event == 1) {
            cursor = -1;
            cmdCount = 0;
        } else if (event == 5) {
            // Input is switched off by clearing the cursor and active; mode 4 removes any active
            // effect sprite and turns it back on.
            hideCursor();

            setSoftKeys(-1, -1);

            bandCount = -1;
            active = false;
        } else if (event == 4) {
            if (activeEffect != -1) {
                if (activeEffect != -1) {
                    markSpriteRemoved(activeEffect);
                    clearSpriteDirty(activeEffect);
                    activeEffect = -1;
                }
                activeEffect = -1;
            }

            active = true;
        }
    }

    /**
     * Sums the leading int of data files 0 to 6 to size chunkCache; a failure stops the sum and
     * the cache is sized to the total so far, discarding every cached chunk.
     */
    private static void loadCounts() {
        chunkCache = null;
        int totalChunkCount = 0;
        try {
            for (int i = 0; i < 7; i++) {
                DataInputStream in = openDataFile(i);
                totalChunkCount += in.readInt();
                in.close();
            }
        } catch (Exception ex) {
        }

        chunkCache = new byte[totalChunkCount][][];
    }

    /**
     * Loads a group, caches its chunk entries and then frees the group's raw data; with entryIndex 0 or
     * more, entryIndex is used as an absolute entry index and only that entry is cached.
     */
    private static void unloadGroup(int index, int entryIndex) {
        loadGroup(index);

        int firstChunkIndex;
        // Finds the group's first entry; if none matches the index equals entryTypes.length.
        for (firstChunkIndex = 0; firstChunkIndex < entryTypes.length; firstChunkIndex++) {
            if (entryTypes[firstChunkIndex] == index) {
                break;
            }
        }

        if (entryIndex >= 0) {
            // Cache a single chunk
            loadChunks(entryIndex);
        } else {
            // Cache all chunks of this group
            for (int j = 0; j < animationData[index].length; j++) {
                // Assumes the group's entries are contiguous: with entryTypes {0, 0, 4, 4, 4} and
                // three entries in group 4, entries 2, 3 and 4 are cached.
                loadChunks(firstChunkIndex + j);
            }
        }

        // Release the group's raw data
        animationData[index] = null;
    }

    /**
     * Each entry starts with an unsigned short chunk count; each chunk has a one-byte length, with
     * 0xFF meaning an unsigned short length follows, so 0x03 gives 3 bytes and 0xFF 0x01 0x2C
     * gives 300.
     */
    private static byte[][] loadChunks(int index) {

        // Cached entries are returned without rereading; on a read failure nothing is stored and
        // the slot stays null, so the next call retries.
        if (chunkCache[index] == null) {
            try {
                DataInputStream in = openEntryStream(index);
                byte[][] chunks = new byte[in.readUnsignedShort()][];

                for (int j = 0; j < chunks.length; j++) {
                    int chunkLength;

                    if ((chunkLength = in.readUnsignedByte()) == 0xff) {
                        chunkLength = in.readUnsignedShort();
                    }

                    chunks[j] = new byte[chunkLength];
                    in.readFully(chunks[j]);
                }

                chunkCache[index] = chunks;
                in.close();
            } catch (Exception ex) {
            }
        }

        return chunkCache[index];
    }

    private static void openMenu(int item) {
        // The selection and its anchor both start at item, and the hover sprite is shown while any
        // selection marker is removed.
        animX = item;
        animY = item;

        dragging = false;

        setSpriteVisible(hoverId, true);

        if (toolMarker != -1) {
            markSpriteRemoved(toolMarker);
            clearSpriteDirty(toolMarker);
            toolMarker = -1;
        }

        // activeIndices holds record offsets, so + 3 reads field 3 of the active tool chosen by
        // wrapIndex over 0 to activeCount - 1.
        setSlotValue(9, 7, toolTable[activeIndices[wrapIndex(animY + menuCursorRow, 0, activeCount - 1)] + 3]);
        savedHintText = -1;
    }

    private static void scrollMenu(int step) {
        int bandEnd;
        // Ignores scrolling while locked.
        if (locked) {
            return;
        }

        // Rows are 15 pixels high and the band runs strictly between clipBaseY + 7 and that plus
        // activeStart * 15; with clipBaseY 20 and 4 rows that is 27 to 87.
        int y = clipBaseY + 7;
        bandEnd = y + activeStart * 15;

        // If the moved cursor stays inside the band, it moves by half a step and the direction is
        // kept; otherwise the selection changes, e.g. menuCursorY 72 with step 1 reaches 87 and
        // scrolls instead.
        if ((menuCursorY + step * 15) > y && (menuCursorY + step * 15) < bandEnd) {
            menuCursorY += step * 15 / 2;
            moveDelta = step;

            dragging = false;
        } else {
            moveDelta = 0;
            animY = wrapIndex(animX + step, 0, activeCount - 1);
            dragging = true;
        }

        // idleTimer restarts at -3 after any scroll.
        idleTimer = -3;
    }

    private static void buildActiveList() {
        activeCount = 0;
        // Keeps records whose field 0 has bit 0 set; if records 0 and 2 qualify, activeIndices
        // becomes {0, 12} and activeCount 2.
        for (int i = 0; i < toolTable.length / 6; i++) {
            int offset = i * 6;
            if ((toolTable[offset] & 1) == 1) {
                activeIndices[activeCount++] = offset;
            }
        }
    }

    /*
     * Runs the game's screens on an MIDP Canvas, with all state held in static fields. keyPressed and
     * keyReleased turn device key codes into bits through mapKeyToMask; the state handlers test those
     * bits through wasKeyPressed and isKeyHeld. Each state handler branches on an event number: 0
     * builds the layout and sprites, 2 reads input and advances, 3 paints, and 1, 4 and 5 release,
     * hide or restore what setup created. Panels are configured through 14-short records in copyTo and
     * through parameters that showScreen writes into dataBuffer before a state is pushed. loadInfoFile
     * and the about screen read their data from resources in the application jar.
     */
     
     /**
      * Runs a popup list of the entries in activeIndices beside an anchor point. Event 0 places it
      * and adds the cursor sprite, 2 handles keys and resolves a choice, 3 draws the list and its
      * label, 1 removes the cursor and applies pendingFlag, 4 hides the cursor and marker, and 5
      * restores them after an item has been chosen.
      */
     private static void runMenuState(int stateId, int event)
     {
          if(event == 2)
          {
               if(moveDelta != 0)
               {
                    // Bounds come from event 0's layout. With 3 visible rows activeEnd and
                    // activeOffset are both -1, so the range is -1 to 1. With 2 rows it is -1 to 0,
                    // and with 1 row it is 0 to 0.
                    menuCursorRow = clampValue(menuCursorRow + moveDelta, -2 - activeEnd, 2 + activeOffset);
                    // scrollMenu moved the cursor sprite by half a row (7 pixels for a step of 1);
                    // this adds the rest of the 15-pixel row.
                    menuCursorY += moveDelta * 15 - moveDelta * 15 / 2;
                    setSpritePosition(hoverId, menuCursorX, menuCursorY);
                    // Puts field +3 of the entry under the cursor into slot 9, field 7; the list
                    // index wraps over 0..activeCount-1.
                    setSlotValue(9, 7, toolTable[activeIndices[wrapIndex(animY + menuCursorRow, 0, activeCount - 1)] + 3]);
                    savedHintText = -1;
                    moveDelta = 0;
               }
               if(removeKey(4))
               {
                    writeMenuIndex(8);
               }
               if(locked)
               {
                    lockedTicks++;
               }
               // 4352 is digit 8 plus the bit for key -2 or game action 6; 1028 is digit 2 plus
               // the bit for key -1 or game action 1. Either one scrolls and reselects animY.
               if(wasKeyPressed(4352))
               {
                    scrollMenu(1);
                    openMenu(animY);
               }
               else if(wasKeyPressed(1028))
               {
                    scrollMenu(-1);
                    openMenu(animY);
               }
               else if(wasKeyPressed(65536) || removeKey(9))
               {
                    popState();
                    return;
               }
               else
               {
                    // 393248 combines digit 5, key -5 or game action 8, and key -6 or 6.
                    if(wasKeyPressed(393248))
                    {
                         locked = true;
                    }
                    // locked alone satisfies this test, so a lock is resolved in the same update.
                    if(lockedTicks > 2 || locked)
                    {
                         writeMenuIndex(7);
                         // Field +4 of the entry at animX + menuCursorRow is compared with
                         // getSelectedStat. playerStats[5] counts every attempt and playerStats[4]
                         // only the matches.
                         int entry = activeIndices[wrapIndex(animX + menuCursorRow, 0, activeCount - 1)];
                         int selected = getSelectedStat();
                         short stat = toolTable[entry + 4];
                         boolean matched = stat == selected;
                         if(matched)
                         {
                              playerStats[4]++;
                         }
                         playerStats[5]++;
                         if(stat == selected)
                         {
                              // On a match the selected cell's field 8 is played, key 9 with KEY_UNIQUE is
                              // passed to addKey, and repeatCount resets so the next miss starts
                              // from the base record again.
                              if(selectedIndex != -1)
                              {
                                   playAnimation(cellBackup[currentLayer][selectedIndex].getParam(8));
                              }
                              addKey(KEY_UNIQUE | 9);
                              repeatCount = 0;
                              return;
                         }
                         else
                         {
                              locked = false;
                              lockedTicks = 0;
                              // The first miss writes record 5642; repeats add tickCount % 4 + 1,
                              // so repeatCount 1 with tickCount 10 writes 5645.
                              int recordId = 5642;
                              if(repeatCount != 0)
                              {
                                   recordId += tickCount % 4 + 1;
                              }
                              writeRecord(recordId, 0, 2, 0);
                              repeatCount++;
                         }
                    }
               }
               // Reached after scrolling or a missed choice, but not after exiting or a match.
               handleStarHashKeys();
               return;
          }
          if(event == 3)
          {
               clipFlags[9] |= 256;
               processTile(stateId, 0);
               int rowCount = activeStart;
               // The first drawn row sits 2 + activeEnd entries before animX; with 3 rows that
               // is animX-1, animX, animX+1, each wrapped into the list.
               int firstIndex = wrapIndex(animX - 2 - activeEnd, 0, activeCount - 1);
               // 1 while dragging has moved animY away from animX.
               int wrapped = animY != animX && dragging?1:0;
               int rowX = clipBaseX;
               int rowY;
               rowY = clipBaseY + 6;
               // The first clip spans only the 20-pixel column between the 6-pixel top and bottom
               // caps.
               graphics.setClip(clipBaseX, clipBaseY + 6, 20, 15 * activeStart);
               int selected = getSelectedStat();
               // rowY advances in the loop header, while row advances at the end of the body.
               for(int row = 0; row < rowCount; rowY += 15)
               {
                    int index = wrapIndex(firstIndex + row, 0, activeCount - 1);
                    index = activeIndices[index];
                    short stat = toolTable[index + 4];
                    int mode = 1;
                    // Mode 2 flashes the matching entry for 2 of every 21 ticks when bit 4 of
                    // flagBits is set, or marks the cursor row while locked; mode 0 is the plain
                    // cursor row and mode 1 every other row.
                    if(stat == getSelectedStat() && tickCount % 21 < 2 && (flagBits & 4) == 4 || locked && row == -(-menuCursorRow + (-2 - activeEnd)))
                    {
                         mode = 2;
                    }
                    else if(row == -(-menuCursorRow + (-2 - activeEnd)))
                    {
                         mode = 0;
                    }
                    uiSprites[3].selectPalette(mode);
                    uiSprites[3].drawFrame(graphics, 8, rowX, rowY, 0, 0, 0);
                    uiSprites[3].drawFrame(graphics, stat, rowX, rowY, 0, 0, 0);
                    graphics.setClip(clipBaseX, clipBaseY, 20, 6 + activeStart * 15 + 6);
                    // The marker follows the entry whose stat matches; in the other branch it is
                    // removed and its handle reset to -1.
                    if(toolMarker != -1 && stat == selected)
                    {
                         if((row != 0 || wrapped == 0) && (row != rowCount || wrapped != 0))
                         {
                              setSpritePosition(toolMarker, rowX + 4, rowY + 4);
                         }
                         else if(toolMarker != -1)
                         {
                              markSpriteRemoved(toolMarker);
                              clearSpriteDirty(toolMarker);
                              toolMarker = -1;
                         }
                    }
                    row++;
               }
               // Piece 0 caps the top, piece 6 caps the bottom, and piece 2 fills each 15-pixel
               // row.
               for(int row = 0; row < activeStart; ++row)
               {
                    if(row == 0)
                    {
                         uiSprites[4].drawFrame(graphics, 0, rowX, clipBaseY, 0, 0, 0);
                    }
                    if(row == activeStart - 1)
                    {
                         uiSprites[4].drawFrame(graphics, 6, rowX, clipBaseY + 6 + activeStart * 15, 0, 0, 0);
                    }
                    uiSprites[4].drawFrame(graphics, 2, rowX, clipBaseY + 6 + row * 15, 0, 0, 0);
               }
               // The 80x15 label is drawn at full-screen clip on whichever side event 0 chose,
               // level with the cursor row at clipBaseY + 6 + row * 15.
               if(blockInput == 0)
               {
                    graphics.setClip(0, 0, 128, 160);
                    if(isRightSide)
                    {
                         fillBorderedRect(clipBaseX - 80 - 6, clipBaseY + 6 + -(-menuCursorRow + (-2 - activeEnd)) * 15, 80, 15, 0, -2236963);
                         drawFrameById(toolTable[activeIndices[wrapIndex(animX + menuCursorRow, 0, activeCount - 1)] + 1], clipBaseX - 80 - 6, clipBaseY + 6 + -(-menuCursorRow + (-2 - activeEnd)) * 15, 80, 15, 2560);
                         return;
                    }
                    fillBorderedRect(clipBaseX + 17 + 6, clipBaseY + 6 + -(-menuCursorRow + (-2 - activeEnd)) * 15, 80, 15, 0, -2236963);
                    drawFrameById(toolTable[activeIndices[wrapIndex(animX + menuCursorRow, 0, activeCount - 1)] + 1], clipBaseX + 17 + 6, clipBaseY + 6 + -(-menuCursorRow + (-2 - activeEnd)) * 15, 80, 15, 2560);
                    return;
               }
          }
          else
          {
               if(event == 0)
               {
                    setLevelPanel(12);
                    setSlotFlags(9, 8, 768, 768);
                    setStateFlag(1057);
                    // Converts the anchor from world coordinates to screen coordinates relative to
                    // the camera and the view centre.
                    int menuX = anchorX - cameraX + (viewWidth >> 1) + offsetX;
                    int menuY = anchorY - viewY + (viewHeight >> 1) + offsetY;
                    // activeStart is 1 to 3, and the list is 12 pixels of caps plus 15 per row.
                    // Java division truncates, so 3 rows give activeEnd -1 and activeOffset -1,
                    // while 1 row gives -2 and -2.
                    activeStart = clampValue(activeCount, 1, 3);
                    activeEnd = (5 - activeStart) / -2;
                    activeOffset = (6 - activeStart) / -2;
                    int menuHeight = 6 + activeStart * 15 + 6;
                    // The list moves 11 pixels right when its 52 pixels of room fit in the
                    // 128-pixel width, otherwise 26 pixels left. For menuX 30: 30+52 < 128 gives
                    // 41; 41 is not past 64, and 41+107 > 128, so it shifts left by 41+108-128 =
                    // 21 to end at 20.
                    if(menuX + 11 + 15 + 26 < 128)
                    {
                         menuX += 11;
                    }
                    else
                    {
                         menuX -= 26;
                    }
                    // Place the label on the side of the list that has room for it
                    if(menuX > 64)
                    {
                         isRightSide = true;
                         menuX += 11;
                    }
                    else
                    {
                         isRightSide = false;
                         if(menuX + 17 + 10 + 80 > 128)
                         {
                              menuX -= menuX + 17 + 11 + 80 - 128;
                         }
                    }
                    // Centres the list on the anchor and keeps it within 16..112-menuHeight; with
                    // 3 rows the height is 57, so the top lies between 16 and 55.
                    menuY = clampValue(menuY - (menuHeight >> 1), 16, 112 - menuHeight);
                    clipBaseX = menuX;
                    clipBaseY = menuY;
                    locked = false;
                    lockedTicks = 0;
                    animY = animX;
                    if(hoverId != -1)
                    {
                         markSpriteRemoved(hoverId);
                         clearSpriteDirty(hoverId);
                         hoverId = -1;
                    }
                    // With 3 rows activeEnd is -1, so the cursor starts 26 pixels below
                    // clipBaseY; on the left side it moves to the list's left edge and is drawn
                    // flipped.
                    menuCursorX = clipBaseX + 16 - 3;
                    menuCursorY = clipBaseY + activeEnd * 15 + 36 + 5;
                    int flip = 0;
                    if(!isRightSide)
                    {
                         menuCursorX = clipBaseX + 3;
                         flip = 1;
                    }
                    hoverId = addSprite(uiSprites[4], 0, menuCursorX, menuCursorY, flip, 0, 2, false, false, -1, -1, 0, 0);
                    setSpriteLayer(hoverId, 2);
                    clearHashKey();
                    dirtyFlags[9] |= 1;
                    return;
               }
               if(event == 1)
               {
                    if(hoverId != -1)
                    {
                         markSpriteRemoved(hoverId);
                         clearSpriteDirty(hoverId);
                         hoverId = -1;
                    }
                    setSlotFlags(9, 8, 512, 768);
                    if(pendingFlag != -1)
                    {
                         // Keeps bits 12 to 15 of bitFlags (61440) and takes all lower bits from
                         // pendingFlag.
                         bitFlags = pendingFlag | bitFlags & 61440;
                         pendingFlag = -1;
                    }
                    menuCursorRow = 0;
                    return;
               }
               if(event == 5)
               {
                    showCursor();
                    // Passes the selected cell's field 10 to setFocusedItem, then restores key
                    // handling from the current layer's cue fields 8 and 9.
                    int item = cellBackup[currentLayer][selectedIndex].getParam(10);
                    setFocusedItem(item, 4);
                    setStarHashKeys(4100, 5, activeCues[currentLayer].getParam(8), activeCues[currentLayer].getParam(9));
                    writeMenuIndex(8);
                    // animX is reselected unless a drag has left animY elsewhere.
                    if(animY == animX || !dragging)
                    {
                         openMenu(animX);
                    }
                    setSpriteVisible(hoverId, true);
                    hideCursor();
                    clearHashKey();
                    dirtyFlags[9] |= 1;
                    return;
               }
               if(event == 4)
               {
                    setSpriteVisible(hoverId, false);
                    if(toolMarker != -1)
                    {
                         markSpriteRemoved(toolMarker);
                         clearSpriteDirty(toolMarker);
                         toolMarker = -1;
                    }
               }
          }
     }
     
     /**
      * Runs a screen of text that scrolls upward, with the application version inserted into it.
      * Event 0 builds textLines, 2 steers the scroll speed from key input and wraps the position,
      * 3 draws the visible lines, 1 frees the text and 5 re-enables buttons.
      */
     private static void runAboutState(int stateId, int event)
     {
         if(event == 2)
         {
              // The soft key leaves through showScreen(25) when Settings.enabled and endingStarted
              // are both set, and through command 35 otherwise.
              if(wasKeyPressed(65536) || removeKey(9))
              {
                   if(Settings.enabled && endingStarted)
                   {
                        showScreen(25, 0, false);
                   }
                   else
                   {
                        processCommand(35, 1);
                   }
              }
              else
              {
                   // Held keys change the speed by 3328 per second of elapsed time; with elapsed
                   // 50 that is 166 per update, capped at ±8448 (33 pixels per update).
                   if(isKeyHeld(1028))
                   {
                        scrollSpeed = clampValue(scrollSpeed - (int)(3328L * elapsed / 1000L), -8448, 8448);
                   }
                   else if(isKeyHeld(4352))
                   {
                        scrollSpeed = clampValue(scrollSpeed + (int)(3328L * elapsed / 1000L), -8448, 8448);
                   }
                   else if(scrollSpeed < 512)
                   {
                        scrollSpeed = clampValue(scrollSpeed + (int)(3840L * elapsed / 1000L), -8448, 512);
                   }
                   else if(scrollSpeed > 512)
                   {
                        scrollSpeed = clampValue(scrollSpeed - (int)(3840L * elapsed / 1000L), 512, 8448);
                   }
              }
              // Scroll position is kept in 8.8 fixed point and wraps around at both ends
              if((scrollTop = (scrollAccum += scrollSpeed) >> 8) < scrollMin)
              {
                   scrollTop = scrollMax;
                   scrollAccum = scrollTop << 8;
              }
              else if(scrollTop > scrollMax)
              {
                   scrollTop = scrollMin;
                   scrollAccum = scrollTop << 8;
              }
              refreshState(stateId);
              bandCount = -1;
              if(endingStarted)
              {
                   setSoftKeys(22, 0);
               }
         }
         else if(event == 3)
         {
              // Lines are spaced 7 pixels more than the font's line height.
              int lineHeight = fonts[0].getLineGap() + 7;
              paintSlot(levelPanels[stateId], 0, 0);
              stateGraphics.setClip(0, 16, 128, 116);
              int textY = scrollTop >= 0?16 - scrollTop % lineHeight:-scrollTop + 16;
              int firstLine = scrollTop >= 0?scrollTop / lineHeight:0;
              int endLine;
              int line = firstLine;
              // Enough lines to cover the 116-pixel window plus one partial line; lines past the
              // text are skipped.
              for(endLine = 116 / lineHeight + 1 + firstLine; line < endLine; ++line)
              {
                   if(line < textLines.length)
                   {
                        fonts[0].drawString(stateGraphics, textLines[line], 64, textY + lineHeight * (line - firstLine), 17);
                   }
              }
         }
         else
         {
              if(event == 0)
              {
                  setLevelPanel(8);
                  unloadGroup(5, -1);
                  // Reads the version property as bytes.
                  byte[] version = ((MIDlet)midlet).getAppProperty("MIDlet-Version").getBytes();
                  byte[] text = getChunk(8704);
                  int pos = 0;

                  // Replace the "X." placeholder in the text with the MIDlet version
                  while(pos < text.length)
                  {
                      if(text[pos] == 88 && text[pos + 1] == 46)
                      {
                          // Writes a carriage return where the version will end; the copy then
                          // overwrites the placeholder, so the text keeps its length.
                          text[pos + version.length] = 13;
                          int index = 0;

                          while(index < version.length)
                          {
                              text[pos++] = version[index];
                              ++index;
                          }
                          break;
                      }
                      ++pos;
                  }

                  int lineHeight = fonts[0].getLineGap() + 7;
                  int length = text.length;
                  int lineCount = 0;
                  keyHistory[lineCount++] = 0;
                  int offset = 0;

                  while(offset < length)
                  {
                      byte ch = text[offset];
                      if(ch == 10 || ch == 13)
                      {
                          // Records the offset of the break byte itself, so every line after the
                          // first begins with that byte.
                          keyHistory[lineCount++] = offset;
                      }
                      ++offset;
                  }

                  keyHistory[lineCount] = length;
                  // Starting at -116 puts the first line at y 132, just below the window, so the
                  // text scrolls up into view.
                  scrollTop = -116;
                  scrollAccum = -116 << 8;
                  scrollSpeed = 512;
                  scrollMin = -116;
                  // Uses lineCount before the increment below, leaving one line of space past the
                  // text before the scroll wraps.
                  scrollMax = (lineCount + 1) * lineHeight;
                  // One array per segment between consecutive offsets; lineCount is then raised so
                  // the copy loop covers every segment.
                  textLines = new byte[lineCount++][];
                  int line = 0;

                  while(line < lineCount - 1)
                  {
                      int size = keyHistory[line + 1] - keyHistory[line];
                      textLines[line] = new byte[size];
                      System.arraycopy(text, keyHistory[line], textLines[line], 0, size);
                      ++line;
                  }

                 chunkCache[34] = null;
                 removeKey(9);
              }
              else if(event == 1)
              {
                 // Clears bit 12 of bitFlags.
                 bitFlags &= -4097;
                 textLines = null;
                 endingStarted = false;
                 aboutOpen = false;
              }
              else if(event == 5)
              {
                 statusBarShown = false;
                 hintShown = false;
                 hideCursor();
              }
         }
     }
     
     /**
      * Copies the 14-short template into record copyIndex of copyTo, overrides fields 0 to 3
      * unless given -1, sets field 8 to offsetY + 19 and pushes state 10. With copyIndex 2 the
      * record is indices 28 to 41.
      */
     private static void setSlotValues(int titleId, int bodyId, int iconSet, int iconFrame)
     {
         System.arraycopy(copyFrom, 0, copyTo, copyIndex * 14, 14);
         if(titleId != -1)
         {
             copyTo[copyIndex * 14] = (short)titleId;
         }

         if(bodyId != -1)
         {
             copyTo[copyIndex * 14 + 1] = (short)bodyId;
         }

         if(iconSet != -1)
         {
             copyTo[copyIndex * 14 + 2] = (short)iconSet;
         }

         if(iconFrame != -1)
         {
             copyTo[copyIndex * 14 + 3] = (short)iconFrame;
         }

         // Only offsetY = -20 skips this write.
         if(offsetY + 19 != -1)
         {
             copyTo[copyIndex * 14 + 8] = (short)(offsetY + 19);
         }

         pushState(10);
     }
     
     /**
      * Estimates a panel's height from its optional image, title, body and list. Text wraps to
      * width - 10, less the wider of the frame and the image plus 2 when an image is shown. Image
      * size is read back from buttonBounds after each drawSpriteData call.
      */
     private static int measureMenuHeight(int width, int titleId, int bodyId, int spriteSet, int frame, int listFlag)
     {
         int imageHeight = 0;
         int titleHeight = 0;
         int bodyHeight = 0;
         int textWidth = width - 3 - 7;
         if(frame >= 0)
         {
             transformSprite(uiSprites[5], 12, 0);
             int imageWidth = buttonBounds[2];
             // spriteSet & 127 drops the top bit before indexing uiSprites.
             transformSprite(uiSprites[spriteSet & 127], frame, 0);
             textWidth -= (buttonBounds[2] >= imageWidth?buttonBounds[2]:imageWidth) + 2;
             imageHeight = buttonBounds[3];
         }

         if(titleId >= 0)
         {
             selectFontPalette(fonts[0], 0);
             int lines = fonts[0].wrapLines(getChunk((short)titleId), textWidth);
             // The product of the line count and charWidths[0] is masked to its low 8 bits before
             // 3 is added; each extra line adds the font's line height.
             int firstLineHeight = (lines * fonts[0].metrics[0] & 255) + 3;
             titleHeight = firstLineHeight + (lines - 1) * fonts[0].getLineGap();
         }

         if(bodyId >= 0)
         {
             selectFontPalette(fonts[0], 0);
             int lines = fonts[0].wrapLines(getChunk((short)bodyId), textWidth);
             int firstLineHeight = (lines * fonts[0].metrics[0] & 255) + 3;
             bodyHeight = firstLineHeight + (lines - 1) * fonts[0].getLineGap();
         }

         int total = 0;
         // Image and text sit side by side, so only the taller of the two counts.
         if(imageHeight > titleHeight + bodyHeight)
         {
             total += imageHeight;
         }
         else
         {
             total += titleHeight + bodyHeight;
         }

         if(listFlag > -1)
         {
             total += 12;
             // The font comes from the low 2 bits of field 6 in the record before copyIndex, and
             // field 10 of that record caps the total.
             int fontIndex = copyTo[(copyIndex - 1) * 14 + 6] & 3;

             // Add list entries until the panel's maximum height is reached
             for(int item = entryScroll[activeList]; item < entryCounts[activeList]; ++item)
             {
                  int lines = fonts[fontIndex].wrapLines(getChunk(entryIds[activeList][item]), width);
                  int itemHeight = (lines * fonts[fontIndex].metrics[0] & 255) + (lines - 1) * fonts[fontIndex].getLineGap();
                  // Every entry but the last gets a 4-pixel gap; the first entry that would pass
                  // the cap ends the list.
                  if(item < entryCounts[activeList] - 1)
                  {
                      itemHeight += 4;
                  }

                  if(total + itemHeight > copyTo[(copyIndex - 1) * 14 + 10])
                  {
                      break;
                  }

                  total += itemHeight;
              }
         }

         // 15 pixels are always added for the frame.
         total += 15;
         return clampValue(total, 0, total);
     }
     
     /**
      * Shifts the previous record's field 8 down by 40 when blinkEnabled is set, puts textId into
      * slot 24 field 6, then fills panel 24 from entry 0 of the given set before showing screen
      * 24.
      */
     private static void setupSelection(int textId, int set)
     {
          if(blinkEnabled)
          {
               copyTo[(copyIndex - 1) * 14 + 8] += 40;
          }
          getSpriteFor(20, -1).selectPalette(0);
          setSlotValue(24, 6, textId);
          currentSet = (byte)set;
          prevSlot = 0;
          drawPanel(24, 0, 0);
          showScreen(24, 0, false);
     }
     
     /**
      * Resets the selection, with screen 26 starting at class 1 or 2 depending on flagValues[1].
      * It then writes the screen id and arg as two 4-byte ints at the current level's offset in
      * dataBuffer and pushes state 9.
      */
     private static void showScreen(int screenId, int arg, boolean flag)
     {
         choiceIndex = 0;
         currentEntry = 0;
         if(screenId == 26)
         {
             choiceIndex = (byte)(flagValues[1] == 0?1:2);
         }

         scriptPos = bufferOffsets[currentLevel + 1];
         writeInt(dataBuffer, scriptPos, screenId);
         scriptPos += 4;
         writeInt(dataBuffer, scriptPos, arg);
         scriptPos += 4;
         pushState(9);
     }
     
     /**
      * Fills one of panels 24, 23, 26 or 22 for the given entry and slot. It returns true only for
      * 26 and 22.
      */
     private static boolean drawPanel(int panelId, int entry, int slot)
     {
         if(panelId == 24)
         {
             // Each record in the set is four shorts, so a set of length 12 has entries 0 to 2 and
             // out-of-range values wrap.
             currentEntry = (byte)wrapIndex(entry, 0, helpPages[currentSet].length / 4 - 1);
             prevSlot = choiceIndex = (byte)clampValue(slot, 0, lastSlot);
             setSlotFlags(24, 1, 1, -1);
             int base = currentEntry << 2;
             setSlotValue(24, 9, helpPages[currentSet][base + 2]);
             setSlotValue(24, 10, helpPages[currentSet][base + 3]);
             // Field 0, when not negative, goes into panelTiles[24][64] and field 1 shows in slot
             // 8; otherwise slot 8 is hidden.
             if(helpPages[currentSet][base] > -1)
             {
                 panelTiles[24][64] = helpPages[currentSet][base];
                 setSlotValue(24, 8, helpPages[currentSet][base + 1]);
                 showSlot(24, 8);
             }
             else
             {
                 hideSlot(24, 8);
             }

             showArrowPair(5, 78, 117, 78, 1);
             dirtyFlags[24] |= 1;
         }
         else if(panelId == 23)
         {
              if(entry != 0)
              {
                   processCommand(32, 0);
              }
              else
              {
                   int choice = clampValue(slot, 0, 2);
                   // Here choice 1 is skipped in the direction of travel: from choiceIndex 0 it
                   // becomes 2, and from choiceIndex 2 it becomes 0.
                   if(playerStats[16] == 1 && findMaxLevel() >= 2 && choice == 1)
                   {
                        choice += choice - choiceIndex;
                   }
                   // When flagValues[16] is 2, options 1 and 2 fall back to 0.
                   if(playerStats[16] == 2 && (choice == 1 || choice == 2))
                   {
                        choice = 0;
                   }
                   choiceIndex = (byte)clampValue(choice, 0, 2);
              }
              setSlotFlags(23, 1, 1, -1);
              // Rows are 23 pixels apart, starting at y 75.
              int rowY = 77 + choiceIndex * 23 - 2;
              setSlotRect(23, 6, 2, rowY, 124, 10);

              for(int option = 0; option < 3; ++option)
              {
                   // Shift binds looser than addition, so for option 0 the indices are 82 and 58.
                   int first = (option + 10 << 3) + OFFS_FLAGS;
                   int second = (option + 7 << 3) + OFFS_FLAGS;
                   if(choiceIndex == option)
                   {
                        panelTiles[23][first] = 512;
                   }
                   else
                   {
                        panelTiles[23][first] = 512;
                        panelTiles[23][second] = 512;
                        if(playerStats[16] == 1 && findMaxLevel() >= 2 && option == 1)
                        {
                             panelTiles[23][first] = 512;
                             panelTiles[23][second] = 512;
                        }
                        if(playerStats[16] == 2 && (option == 1 || option == 2))
                        {
                             panelTiles[23][first] = 512;
                             panelTiles[23][second] = 512;
                        }
                   }
              }
              if(blinkEnabled)
              {
                   // The underline is drawn 33 pixels higher when blinkEnabled is set, matching
                   // the shift applied in setupSelection.
                   showArrowPair(2, rowY + 2 - 33, 121, rowY + 2 - 33, 1);
              }
              else
              {
                   showArrowPair(2, rowY + 2, 121, rowY + 2, 1);
              }
              dirtyFlags[23] |= 1;
         }
         else
         {
              if(panelId == 26)
              {
                   // The class shown is the cursor position of the active list after navigate.
                   navigate(slot, true);
                   choiceIndex = (byte)cursorPositions[activeList];
                   setSlotValue(26, 11, 4356 + choiceIndex);
                   dirtyFlags[26] |= 1;
                   return true;
              }
              if(panelId == 22)
              {
                    // The entry wraps over the three rows of bestScoreTable.
                    currentEntry = (byte)wrapIndex(entry, 0, 2);
                    setSlotValue(22, 7, 4353 + currentEntry);
                    setSlotValue(22, 9, bestScoreTable[currentEntry][0]);
                    setSlotValue(22, 12, bestScoreTable[currentEntry][1]);
                    setSlotValue(22, 15, bestScoreTable[currentEntry][2]);
                    // The total includes column 3, which is not shown in a slot of its own.
                    setSlotValue(22, 18, bestScoreTable[currentEntry][0] + bestScoreTable[currentEntry][1] + bestScoreTable[currentEntry][2] + bestScoreTable[currentEntry][3]);
                    showArrowPair(21, 27, 100, 27, 1);
                    return true;
              }
         }

         return false;
     }
   
     protected final void keyPressed(int keyCode)
     {
          int mask;
          // Soft keys are debounced to one press per 500 ms
          if((mask = this.mapKeyToMask(keyCode)) == 65536 || mask == 131072)
          {
               if((keyTime = System.currentTimeMillis()) - lastKeyTime < 500L)
               {
                    return;
               }
               lastKeyTime = keyTime;
          }
          // newPresses accumulates presses and keysDown marks the key as down; a debounced soft key
          // changes neither.
          newPresses |= mask;
          keysDown |= mask;
     }
     
     protected final void keyReleased(int keyCode)
     {
          // A release is recorded in newReleases and clears the key's down bit in keysDown.
          int mask = this.mapKeyToMask(keyCode);
          newReleases |= mask;
          keysDown &= ~mask;
     }
     
     /**
      * Tests heldKeys rather than the masks that keyPressed writes.
      */
     private static boolean isKeyHeld(int mask)
     {
         if((heldKeys & mask) != 0)
         {
             return true;
         }
         return false;
     }
     
     /**
      * Tests pressedKeys rather than newPresses.
      */
     private static boolean wasKeyPressed(int mask)
     {
         if((pressedKeys & mask) != 0)
         {
             return true;
         }
         return false;
     }

     /**
      * Zeroes every input mask, dropping both held and pending keys.
      */
     private static void clearInputState()
     {
          pressedKeys = 0;
          heldKeys = 0;
          keysDown = 0;
          newPresses = 0;
          newReleases = 0;
     }
     
     // Maps a key code to its bit in the input masks
     private int mapKeyToMask(int keyCode)
     {
         // Digits 0 to 9 use bits 0 to 9, so 5 (code 53) maps to 32.
         if(keyCode >= 48 && keyCode <= 57)
         {
             return 1 << keyCode - 48;
         }

         if(keyCode == -1)
         {
             return 1024;
         }

         if(keyCode == -3)
         {
             return 2048;
         }

         if(keyCode == -2)
         {
             return 4096;
         }

         if(keyCode == -4)
         {
             return 8192;
         }

         if(keyCode == -5)
         {
             return 262144;
         }

         if(keyCode == 42)
         {
             return 32768;
         }

         if(keyCode == 35)
         {
             return 16384;
         }

         if(keyCode == -6)
         {
             return 131072;
         }

          if(keyCode == -7)
          {
               return 65536;
          }
          // Codes 6 and 7 map to the soft-key bits before getGameAction is consulted.
          if(keyCode == 6)
          {
               return 131072;
          }
          if(keyCode == 7)
          {
               return 65536;
          }
          int gameAction;
          // Any other key is replaced by its MIDP game action when it has one: UP, LEFT, DOWN,
          // RIGHT and FIRE map to the same bits as keys -1, -3, -2, -4 and -5. Unknown keys give
          // 0.
          if((gameAction = this.getGameAction(keyCode)) != 0)
          {
               keyCode = gameAction;
          }
          if(keyCode == 1)
          {
               return 1024;
          }
          if(keyCode == 2)
          {
               return 2048;
          }
          if(keyCode == 6)
          {
               return 4096;
          }
          if(keyCode == 5)
          {
               return 8192;
          }
          if(keyCode == 8)
          {
               return 262144;
          }
          if(keyCode == 35)
          {
               return 16384;
          }
          if(keyCode == 42)
          {
               return 32768;
          }
          return 0;
     }
     
     private static DataInputStream openResource(String name)
     {
         // The name is read from the root of the application jar.
         return new DataInputStream(("").getClass().getResourceAsStream("/" + name));
     }
     
     private static void loadInfoFile()
     {
         // If any read throws, close is skipped and the exception is swallowed; arrays allocated
         // before the failure stay in place.
         try
         {
             DataInputStream stream = openResource("info.bar");

             int count = stream.readUnsignedByte();
             // The first byte only sizes animationData; its inner arrays are left null.
             animationData = new byte[count][][];
             count = stream.readInt();
             entryTypes = new byte[count];
             cellIndex = new int[count];
             // Each entry packs a 7-bit type and a 24-bit index
             for(int index = 0; index < entryTypes.length; index++)
             {
                 int value = stream.readInt();
                 // Bits 24 to 30 give the type and the low 24 bits give the index; for example
                 // 50331690 yields type 3 and index 42. Bit 31 is dropped.
                 entryTypes[index] = (byte)(value >> 24 & 127);
                 cellIndex[index] = value & 16777215;
             }
             stream.close();
         }
         catch(Exception ex)
         {
         }
     }

    /*
     * Loads binary entries from numbered "data" resource files. Each file holds an int entry count,
     * then entries stored as an int length followed by that many bytes. entryTypes picks the file for
     * an entry and cellIndex its position in that file. Once loadGroup has read a whole file into
     * animationData, readEntry serves that file's entries from memory instead of reopening it.
     */


    // Opens "dataNNN.bar", with the index zero-padded to three digits.
    private static DataInputStream openDataFile(int index) {
        String suffix = "00" + index;
        // Keeps the last three characters, so index 5 gives "005" and 42 gives "042".
        suffix = suffix.substring(suffix.length() - 3, suffix.length());
        return openResource("data" + suffix + ".bar");
    }

    private static DataInputStream openEntryStream(int index) {
        return new DataInputStream(
                new ByteArrayInputStream(readEntry(index)));
    }

    // Returns the entry from its cached group, or reads it straight from the data file
    // by skipping the length-prefixed entries before it.
    private static byte[] readEntry(int index) {
        byte type = entryTypes[index];
        int subIndex = cellIndex[index];
        byte[] buffer = null;
        if (animationData[type] == null) {
            DataInputStream stream = openDataFile(type);
            try {
                // Skips the entry count at the head of the file.
                stream.readInt();
                // Skips the subIndex entries before the wanted one, each by its own length prefix
                // (skipBytes goes on skipping where one skip steps over fewer bytes than asked).
                while (--subIndex >= 0) {
                    stream.skipBytes(stream.readInt());
                }
                int length = stream.readInt();
                buffer = new byte[length];
                stream.readFully(buffer);
                stream.close();
            } catch (Exception e) {
            }
        } else {
            buffer = animationData[type][subIndex];
        }
        return buffer;
    }


    private static void loadGroup(int groupIndex) {
        // A group is read only while its slot is null, so each file is loaded once.
        if (animationData[groupIndex] == null) {
            DataInputStream data = openDataFile(groupIndex);
            try {
                int entries = data.readInt();
                animationData[groupIndex] = new byte[entries][];
                for (int i = 0; i < animationData[groupIndex].length;
                        ++i) {
                    animationData[groupIndex][i] =
                            new byte[data.readInt()];
                    data.readFully(animationData[groupIndex][i]);
                }
                data.close();
            } catch (Exception e) {
            }
        }
    }

    private static byte[] getChunk(int cellId) {
        if (chunkCache == null) {
            return null;
        }
        // The bits above the low eight pick the group and the low eight pick the entry, so 0x0305
        // gives group 3, entry 5.
        if (chunkCache[cellId >> 8] == null) {
            return null;
        } else {
            return chunkCache[cellId >> 8][cellId & 0xff];
        }
    }

}
