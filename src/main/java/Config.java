/**
 * Static holder for shared game state. All members are static, so a value persists across screens
 * until some code resets it.
 */
public final class Config {
    public static byte screenState;
    public static byte cursorRow;
    public static byte cursorCol;
    public static byte boardWidth;
    public static byte boardHeight;
    public static byte gameMode;
    public static byte difficulty;
    public static byte pauseState;
    public static byte speedLevel;
    public static byte startLevel = 1;
    /**
     * These arrays are allocated once, here. Indexing must stay within the sizes given: 4, 2 by 3,
     * 15 and 3.
     */
    public static int[]    tileCounts = new int[4];
    public static byte[][] tileMap = new byte[2][3];
    public static int[]    pixelBuffer = new int[15];
    public static byte    fadeStep;
    public static byte    fadeTarget;
    public static int[]    rgbTemp = new int[3];

    public static int    frameCounter;
    public static byte   soundIndex;
    public static byte   musicIndex;
    public static boolean soundEnabled;
    /**
     * Both text buffers start as zero-length arrays, not null, so their length can be read before
     * any text is assigned.
     */
    public static byte[] bigText = "".getBytes();
    public static byte[] smallText = "".getBytes();

    public static int    elapsedTicks;
    public static int    zoomDelay = 0;
    public static int    hiScore;
    public static int    totalScore = 0;
    public static int    bonusScore = 0;
    public static int    comboCount;
    public static int    lineCount = 0;
    public static boolean zoomFinished;

    public static byte   keyRepeat;
    public static int    waitTicks;
    /**
     * Arrays given literal contents take their length from them: ringOffsets holds three entries
     * and separators two.
     */
    public static int[]  ringOffsets = {-1, -1, -1};
    public static int    lastKey;
    public static byte   zoomStep = 1;

    public static boolean dirty;
    public static boolean gameOver;

    public static int stageTimer;
    public static boolean running = true;
    public static byte maxLevel = 5;
    public static boolean visible = true;
    public static byte sprite;
    public static boolean hasTouch;
    public static boolean loaded;

    public static int    initialLives = 5;
    public static int    retries = 3;
    public static int    maxFrames = 301;
    public static boolean musicOn = true;

    public static int    offsetX;
    public static int    offsetY;
    public static int    startX;
    public static int    startY;
    public static int    endX;
    public static int    endY;
    /**
     * frameRate, cellWidth, cellHeight and maxLevel are bytes, so any value above 127 would wrap
     * to a negative number.
     */
    public static byte    frameRate = 30;
    public static int    lastIndex = -1;
    public static int    prevIndex = -1;
    public static boolean flashing;
    public static byte    cellWidth = 12;
    public static byte    cellHeight = 12;
    public static int    viewWidth = 301;
    public static int    viewHeight = 301;
    public static boolean autoPlay = true;

    public static byte[] scratch = new byte[20];
    public static byte[] separators = { -1, -1 };

    public static byte volumeLevel;

    public static byte musicVolume;
    public static byte soundVolume;

    public static boolean menuEnabled = true;

    public static int cameraY;
    public static Rect currentScreen;

    /**
     * These references start null and nothing in this class allocates them, so each must be
     * assigned before first use.
     */
    public static int[] pieceOrder;
    public static short[][] colorTable;

    public static short fontId;

    public static Drawable[][] entities;

    public static int spawnCount = 0;
    public static int wave = 0;
    public static int[] scoreTable;
    public static int speed = 0;
    public static byte anchor = -1;
    public static byte[][] grid;
    public static short gravity = 125;
    public static int targetIndex = -1;
    public static int[] bonusTable = new int[3];
    public static byte hitCount = 0;
    public static byte missCount = 0;
    public static byte lifeCount = 4;
    public static int bestTime = -1;
    public static int timeLeft = 0;
    public static int[] rowBuffer = new int[12];
    public static int turn = 0;
    public static int phase = 0;
    public static int seed;

    public static boolean showHelp = false;
    public static boolean showAbout = false;
    public static boolean showOptions = false;
}
