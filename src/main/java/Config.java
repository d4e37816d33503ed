/**
 * Holds the program's shared mutable state as public static fields with no methods, so every
 * screen reads and writes the same values and they persist until some code reassigns them.
 * Fixed-size arrays get their lengths here once: questionTextIds 4, answerTallies 2 by 3,
 * usedQuestions 15, resultCodes 3, memorySequence 20, wheelValues 3 and chosenTextIds 12.
 * wordArea, tileWordIndex, tileHomePositions, tileItems, placedTiles and puzzleWords start null
 * and must be assigned before use. Darts counters start at 301 points, 30 solo darts and 12 darts
 * per player, and both player names start as empty byte arrays.
 */
public final class Config {
    public static byte mainMenuIndex;
    public static byte gameMenuIndex;
    public static byte scoreTableIndex;
    public static byte stageSelectIndex;
    public static byte practiceMenuIndex;
    public static byte dartsMenuIndex;
    public static byte linkIndex;
    public static byte nameEntryFocus;
    public static byte questionNumber;
    public static byte answerIndex = 1;
    public static int[]    questionTextIds = new int[4];
    public static byte[][] answerTallies = new byte[2][3];
    public static int[]    usedQuestions = new int[15];
    public static byte    currentPlayer;
    public static byte    stageIndex;
    public static int[]    resultCodes = new int[3];

    public static int    resultMessageId;
    public static byte   tableTopRow;
    public static byte   tableSelectedRow;
    public static boolean altTextForm;
    public static byte[] playerName = "".getBytes();
    public static byte[] secondPlayerName = "".getBytes();

    public static int    iconsPlaced;
    public static int    countDelayShift = 0;
    public static int    memoryStartScore;
    public static int    stagePoints = 0;
    public static int    score = 0;
    public static int    baseScore;
    public static int    lastGain = 0;
    public static boolean zoomFinished;

    public static byte   keyRepeat;
    public static int    slideInsertTextId;
    /**
     * Arrays given literal contents take their length from them: stageChoices holds three entries
     * and recentSymbols two.
     */
    public static int[]  stageChoices = {-1, -1, -1};
    public static int    slideTextId;
    public static byte   zoomStep = 1;

    public static boolean resultAnimDone;
    public static boolean pauseAfterTransition;

    public static int loadingSteps;
    public static boolean helpSelected = true;
    public static byte mainMenuSize = 5;
    public static boolean finalHintPending = true;
    public static byte linkCount;
    public static boolean tableHasEntries;
    public static boolean pendingScreenEntered;

    public static int    aimStepY = 5;
    public static int    aimStepX = 3;
    public static int    soloPointsLeft = 301;
    public static boolean canThrow = true;

    public static int    dartDistX;
    public static int    dartPosX;
    public static int    dartStepX;
    public static int    dartDistY;
    public static int    dartPosY;
    public static int    dartStepY;
    /**
     * soloDartsLeft, playerOneDartsLeft, playerTwoDartsLeft and mainMenuSize are bytes, so any value above 127 would wrap
     * to a negative number.
     */
    public static byte    soloDartsLeft = 30;
    public static int    aimTimerY = -1;
    public static int    aimTimerX = -1;
    public static boolean inputLocked;
    public static byte    playerOneDartsLeft = 12;
    public static byte    playerTwoDartsLeft = 12;
    public static int    playerOnePointsLeft = 301;
    public static int    playerTwoPointsLeft = 301;
    public static boolean playerOneTurn = true;

    public static byte[] memorySequence = new byte[20];
    public static byte[] recentSymbols = { -1, -1 };

    public static byte pressedSymbol;

    public static byte inputIndex;
    public static byte playbackIndex;

    public static boolean perfectRun = true;

    public static int barFullWidth;
    public static Rect wordArea;

    public static int[] tileWordIndex;
    public static short[][] tileHomePositions;

    public static short selectedTile;

    public static Drawable[][] tileItems;

    public static int answerEndX = 0;
    public static int answerScrollX = 0;
    public static int[] placedTiles;
    public static int placedCount = 0;
    public static byte flashStep = -1;
    public static byte[][] puzzleWords;
    public static short puzzleSecondsLeft = 125;
    public static int puzzleTimerId = -1;
    public static int[] wheelValues = new int[3];
    public static byte wheelIndex = 0;
    public static byte memoryRound = 0;
    public static byte introCountdown = 4;
    public static int loadStepsPerFrame = -1;
    public static int storyTemplateId = 0;
    public static int[] chosenTextIds = new int[12];
    public static int iconOption = 0;
    public static int optionBaseTextId = 0;
    public static int stepLabelTextId;

    public static boolean hasCampaignUrl = false;
    public static boolean hasPromoUrl = false;
    public static boolean fastScoreCount = false;
}
