import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	public static GloftCSIV midlet;

	public static GameCanvas instance;

	public static Thread gameThread;

	private static Graphics graphics;

	private static boolean running2 = false;

	public static boolean running = true;

	private static int tickCount = 0;

	private static int lastTick = 0;

	private static int elapsed = 0;

	private static long startTime = System.currentTimeMillis();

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

	private static int scrollX;
	private static int scrollY2;
	private static int cursorY3;
	private static int flagR;
	private static int flagS;
	private static boolean dirty;
	private static byte flagByte;
	private static byte[] bufferA;
	private static byte[] bufferB;
	private static int clipX2;
	private static int clipY2;
	private static int animTick;
	private static int clipHeight;
	private static int fadeTarget;
	private static int counter = 0;
	private static String[] animNames = new String[16];
	private static byte[] animFrame2 = new byte[16];
	private static byte[][] animSequences = new byte[16][];
	private static boolean[] animTriggered = new boolean[16];
	private static String[] debugLines = new String[16];
	private static boolean loaded = false;

	private static Image spriteSheet;

	private static Graphics backBuffer = (spriteSheet = Image.createImage(128, 160)).getGraphics();

	private static Image background;

	private static Graphics backGraphics;

	private static int mapHeight;

	private static int sceneHeight;

	private static Image backImage;

	private static Graphics backGfx;

	private static int[] layerOffsetX;

	private static int[] healthTable;

	private static Sprite[] layerSprites;

	public static short[][][] mapData;

	private static int[] columnIndexes;

	private static int[] itemCounts;

	private static int[] layerCols;

	private static int cameraOffset;

	private static Graphics graphics2;

	private static byte[] actionBytes;

	private static int cursorMode;

	private static boolean hasPending;

	private static int delayCounter;

	private static boolean debugMode;

	private static boolean inMenu;

	private static boolean hintShown;

	private static int currentState;

	private static boolean isPaused;

	private static int fadeLevel;

	private static int focusIndex;

	private static int scrollY;

	private static int cursorIndex;

	private static boolean menuOpen;

	private static long lastTickTime;

	private static Sprite currentSprite;

	private static Sprite currentLayer2;

	private static short activeEffect = -1;

	private static short[] itemIds;

	private static short[] attributes;

	private static Sprite[] actors;

	private static int[] resourceSizes;

	private static byte cacheSlot;

	private static short[] menuOptions;

	private static int panelLeft;

	private static int cursorX;

	private static int lastFocus;

	private static int lastCursor;

	private static int originX;

	private static int originY;

	private static int panelWidth;

	private static int cursorY;

	private static int panelHeight;

	private static byte cooldownIndex;

	private static byte[] cooldownTable;

	private static int lastY;

	private static int cursor;

	private static int frameCounter;

	private static int speedClass;

	private static boolean filterOn;

	private static boolean showTimer;

	private static short leftArrow;

	private static short lastAction;

	private static boolean isMoving;

	private static boolean isHidden;

	private static short[] digitFrames;

	private static short[] pendingSlotsA;

	private static short[] pendingSlotsB;

	private static boolean menuOpen2;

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

	private static boolean inFight;

	private static int[] barValues;

	private static int[] barStates;

	private static int currentGroup;

	private static int lastCursor2;

	private static int savedGroup;

	private static int lastItem;

	private static boolean battleStarted;

	private static boolean inMenu2;

	private static byte[][] textLines;

	public static int[] buttonBounds;

	private static int[][] matchBuf;

	private static int dirtyMask;

	private static int idleTicks;

	public static Sprite[] cursorSprites;

	public static short[] menuPos;

	private static int animFrame;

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
	private static boolean hasWeapon;
	private static boolean hasArmor;
	private static boolean hasEvent;
	private static short[] menuData;
	private static short[] cursorPos;
	private static boolean cursorVisible;
	private static byte currentSet;
	private static byte classIndex;
	private static byte currentEntry;
	private static short leftSoftKeyCode;
	private static short rightSoftKeyCode;
	private static short hpIndex;
	private static short mpIndex;
	private static short atkIndex;
	private static short bottomY;
	private static short leftSlot;
	private static short downKeyCode;
	private static short centerX;
	private static short centerY;
	private static short confirmIcon;
	private static short armorId;
	private static short armorIndex;
	private static short cancelKeyCode;
	private static short iconId;
	private static short[][] cellTable;
	private static short[][] colorTable;
	private static int[] delayTimers;
	private static short blockInput;
	private static int paintX;
	private static int paintY;
	private static int[] dirtyFlags;
	private static int[] clipFlags;
	private static int bandCount;
	private static short[] partyTable;
	private static boolean paused;
	private static int lastButton;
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
	private static int cursorCol;
	private static int cursorRow;
	private static int[] activeIndices;
	private static int activeCount;
	private static int activeStart;
	private static int activeEnd;
	private static int activeOffset;
	private static int selectedIndex;
	private static boolean autoFire;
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
	private static int spinCounter;
	private static boolean canSave;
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
	private static int anchorX2;
	private static int anchorY2;
	private static int speedX;
	private static int speedY;
	private static int bitFlags;
	private static int pendingFlag;
	private static int accelX;
	private static int accelY;
	private static int boxWidth;
	private static int boxHeight;
	private static int activeEffect2;
	private static short[] buttonIds;
	private static int clipBaseX;
	private static int clipBaseY;
	private static int cursorX2;
	private static int cursorY2;
	private static boolean dragging;
	private static boolean isRightSide;
	private static int cursorRow2;
	private static int moveDelta;
	private static int idleTicks2;
	private static boolean locked;
	private static short hoverId;
	private static short bgmTrack;
	private static int repeatCount;
	private static byte[] glyphIndex;
	private static byte[] glyphWidths;
	private static short[] visibleFlags;
	private static short[] activeFlags;
	private static short[] enabledFlags;
	private static short[][] eventTable;
	private static short[][] actionTable2;
	private static short[] itemRecords;
	private static short[][] npcTable;
	private static short[][] itemLinks;
	private static short[][] sceneTable;
	private static short[] enemyTable;
	private static short[][] frameOffsets2;
	private static short[][] groupIndices;
	public static Cell[][] cellGrid;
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
	private static boolean inSpecialMode;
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
	private static int anchorX2Value = -1;
	private static int anchorY2Value = -1;
	private static int[][] frameParams;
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
		battleStarted = false;

		graphics2 = graphics;

		lastTick = 0;

		Settings.init(midlet);
		actionBytes = new byte[8];

		debugMode = true;
		inMenu = true;
		hintShown = true;

		leftSoftKeyCode = -1;
		rightSoftKeyCode = -1;

		itemIds = new short[64];
		attributes = new short[64];

		menuOptions = new short[24];
		cooldownTable = new byte[24];

		blinkTimer = -1;
		blinkLimit = -1;
		blinkPeriod = -1;

		inFight = true;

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

		hpIndex = -1;
		mpIndex = -1;
		leftSlot = -1;
		downKeyCode = -1;

		armorIndex = -1;

		cancelKeyCode = -1;
		centerX = -1;
		centerY = -1;
		confirmIcon = -1;

		armorId = -1;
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

		activeEffect2 = -1;
		gameOver = false;
		blinkEnabled = false;

		delayTimers = new int[16];
		for (int idx = 0; idx < delayTimers.length; idx++) {
			delayTimers[idx] = -1;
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

		cursorCol = -1;
		cursorRow = -1;

		activeIndices = new int[13];
		selectedIndex = -1;

		animTimer = -1;
		menuMode = -1;
		matchTile = -1;

		canSave = false;
		frozen = false;

		pendingFlag = -1;

		speedX = 14;
		speedY = 14;

		hoverId = -1;
		bgmTrack = -1;
		repeatCount = 0;

		cmdTypes = new byte[60];
		cmdArgs = new int[60];

		flagBits |= 0xffff;
		flagBits = (short) ((flagBits) & (~(1 << 8)));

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

		setAnimation(0, new byte[0], "Fps Counter");
		setAnimation(1, new byte[0], "Free memory");
		setAnimation(2, new byte[0], "Total memory");

		counter = 0;

		setAnimation(10, copyBytes(new byte[0]), "All Chapters To State IsActive");
		setAnimation(12, copyBytes(new byte[0]), "All Tools To State IsActive");
		setAnimation(15, copyBytes(new byte[0]), "Fast dialog skip Enable");
		setAnimation(11, copyBytes(new byte[0]), "All Difficulties Are Unlocked");
		setAnimation(13, copyBytes(new byte[0]), "WinMinigame");
		setAnimation(6, copyBytes(new byte[0]), "All Evidences To State IsFound");
		setAnimation(9, copyBytes(new byte[0]), "Reset Save File");
		setAnimation(3, copyBytes(new byte[0]), "Show Load step type");
		setAnimation(7, copyBytes(new byte[0]), "All Suspects To State IsFound");
		setAnimation(8, copyBytes(new byte[0]), "All Info to State IsFound");
		setAnimation(14, copyBytes(new byte[0]), "ChooseMainObjective");
	}

	public final synchronized void showNotify() {
		clearInputState();
	}

	public final void hideNotify() {
		clearInputState();
	}

	public final void run() {
		startTime = System.currentTimeMillis();

		while (gameThread != null && !running2) {
			Thread.yield();
			long now;
			// No frame while the flag is set or within 31 ms of the start time
			if (running || (active && (now = System.currentTimeMillis() - startTime) >= 0 && now < 31)) {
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

				running2 = true;
			}

			if (running2) {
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

}
