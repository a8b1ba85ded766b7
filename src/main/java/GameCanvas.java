import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static int pixelX;

    public static int pixelY;

    private static boolean ready = true;

    public static long frameTime = 0L;

    public static long tickCount = 0L;

    public static int gameState = -1;

    public static int blinkTick = 0;

    public static boolean enabled = true;

    private static Graphics canvasGraphics;

    public static DirectGraphics directGraphics = null;

    private static final int lineHeight = Font.getDefaultFont().getHeight() + 2;

    public static boolean busy;

    private static Image hudImage;

    private static Image backgroundImage;

    static boolean needsRedraw2;

    public static boolean menuLoaded = false;

    static long lastUpdateTime;

    public static String[] strings;

    private static byte[] packedData;

    static int chosenCell;

    private static int[] cellLinks;

    private static byte[] resourceBytes = new byte[70000];

    private static final byte[] offsetsY = {30, 24, 37, 23, 32, 24, 29};

    private static final byte[] digitHeights = {75, 71, 75, 73, 78, 77, 78};

    private static final boolean[] mirrorFlags = {false, true, true, true, false, true, true};

    static int[][][] frames;

    public static int[][][] levelData;

    public static int[][][] effectFrames;

    public static final int[] frameSizes = {11, 390};

    public static final int[] productIndices;

    public static short[] colorIndices;

    public static short[] palette;

    public static byte[][] board;

    private static int viewLeft;

    private static int viewTop;

    private static int viewRight;

    private static int viewBottom;

    private static int[] pixelBuffer;

    public static int frame;

    public static int nextState;

    private static int pendingState;

    private static int inputValue;

    private static int layoutMode;

    private static int maxRetries;

    private static boolean hasExtraOption;

    public static int listOffset;

    private static Image cardImage;

    private static Image backgroundImage2;

    private static Image barImage;

    private static Image cursorImage;

    private static Image cursorImage2;

    private static Image hudImage2;

    private static Image bottomImage;

    private static Image barImage2;

    private static Image cardBackImage;

    private static Image imageLeft;

    private static Image buttonImage;

    private static Image arrowImage;

    private static Image borderImage;

    private static Image panelImage;

    private static Image boardImage;

    private static Image backgroundImage3;

    private static Image[] digitImages;

    private static Image cloudImage;

    static Graphics backBuffer;

    static Graphics backBufferGraphics;

    static Graphics cursorGraphics;

    static Graphics digitGraphics;

    public static int initialIndex;

    private static boolean leagueSavePending;

    private static int lastState;

    private static int tick;

    private static int menuIndex;

    private static int difficulty;

    private static int coins;

    private static int cursorSlot;

    private static int[] selection;

    static int bestIndex;

    static int scrollOffset2;

    static int animStep;

    static int stepCount;

    public static byte[] ustawienia;

    public static boolean optionFlag;

    public static byte[] dataBytes;

    public static int baseCount;

    public static int count;

    private static int visibleCount;

    private static int scrollOffset;

    private static int drawY;

    private static boolean hasBonus;

    public static String statusText;

    public static int colorValue;

    private static int anchorX;

    private static int anchorY;

    private static String statusText2;

    private static final String appVersion;

    public static int menuCursor;

    private static boolean compact;

    private static boolean overlayVisible;

    static byte[][][] animationData;

    private static int[] groupIndices;

    public static int animFrame;

    public static int scrollX;

    public static int scrollY;

    public static int cycleStep;

    private static int barY;

    public static final int[] progressColors;

    public static int cellValue;

    public static int[] polyX;

    public static int[] polyY;

    public static byte bgOffset;

    public static int phase;

    public static int palNum;

    public static int cellIndex;

    public static int highlightColor;

    public static short[][] coordTable;

    public static int cycleCounter;

    public static short[][] indexTable;

    private static boolean debugFlag;

    private static boolean menuOpen;

    private static boolean confirmOpen;

    private static int cameraMode;

    public static int targetIndex;

    private static int boardSizeIndex;

    private static int leftMargin;

    private static int maxValue;

    public static String[] labels;

    public static boolean autoPlay;

    private static final int lineHeight2;

    private static int sectionKind;

    public static int pointsTotal;

    public static int pointsBonus;

    private static final Font font;

    private static boolean needsRedraw3;

    private static int savedX;

    private static int savedY;

    public static int elapsedTime;

    public static long startTime;

    private static long pauseTime;

    public static int offsetX;

    public static int offsetY;

    public static int limitX;

    public static int limitY;

    private static boolean scrolling;

    private static int scrollDx;

    private static int scrollDy;

    protected static int originX;

    protected static int originY;

    private static int colorFill;

    private static int colorAlt;

    private static int colorLine;

    private static boolean tilesDirty;

    private static Actor activeActor;

    private static boolean actorVisible;

    private static int tileCols;

    private static int tileRows;

    private static int tileLeft;

    private static int tileTop;

    private static int tileRight;

    private static int tileBottom;

    private static int tileCount;

    public static boolean soundOn;

    private static byte[] tileData;

    private static Image tileImage;

    private static Graphics tileGraphics;

    private static Image scratchImage;

    private static Graphics bufferGraphics;

    private static DirectGraphics directBuffer;

    private static Image[] spriteImages;

    private static Image shadowImage;

    private static Image markerImage;

    private static boolean spritesLoaded;

    private static int spriteX;

    private static int spriteY;

    private static int spriteW;

    private static int spriteH;

    static byte[][] cachedTiles;

    static int cacheCount;

    static int cacheIndex;

    static int cacheSize;

    static long timerBase;

    static int effectCount;

    static int effectIndex;

    static byte[] rawBuffer;

    static short[] rawShorts;

    static int rawCount;

    static Image[] effectImages;

    static long effectTime;

    static final short[] pathPoints;

    static final short[] particleX;

    static final short[] particleY;

    static final byte[] particleDx;

    static final byte[] particleDy;

    static int particleCount;

    static int particleStart;

    static final int[] spriteTimers;

    private static int pendingIndex;

    static boolean keyLatched;

    public static boolean replayMode;

    private static boolean firstFrame;

    public static String messageText;

    public static int messageX;

    public static int messageWidth;

    static char[] charBuffer;

    public static int centerX;

    public static int titleY;

    public static int menuX;

    public static int menuY;

    public static int menuSpacing;

    public static int menuWidth;

    private static int overlayOffset;

    private static int highlightX;

    public static long flashUntil;

    public static boolean flashing;

    private static boolean canSkip;

    public static boolean showPalette;

    private static boolean hudEnabled;

    private static int layoutWidth;

    private static int layoutHeight;

    static byte[][] textLines;

    static final byte[] speedTable;

    static final byte[] sideTable;

    static final byte[] rangeTable;

    static final byte[] stepTable;

    static final byte[] accentBase;

    static final byte[] accentMarks;

    static final boolean[] accentFlags;

    public static int activeKey;

    public static int keyRepeat;

    public static boolean movingRight;

    public static int barLeft;

    public static int animPhase;

    public static boolean showBar;

    private static short[] shapeData;

    public static int sliderValue;

    public static int sliderMin;

    public static int sliderMax;

    public static boolean sliderActive;

    private static short[] tileMap;

    private static int tileMapCount;

    public static boolean pauseMusic;

    public static boolean vibrationOn;

    private static int replayDepth;

    private static long[] keyPressStart;

    private static long[] keyHoldTime;

    private static int hideTick;

    private static int keysTapped;

    private static int keysReleased;

    private static int keysPrevious;

    public static int subState;

    public static int matchMinute;

    public static int matchSecond;

    public static int homeGoals;

    public static int awayGoals;

    private static boolean cheatEvent;

    private static Random random;

    public static int seasonDays;

    public static int dayIndex;

    public static byte[] fixtures;

    public static int statCount;

    public static int statGoals;

    public static int statShots;

    public static int statOnTarget;

    public static int statCorners;

    public static int statFouls;

    public static int statOffsides;

    public static int statYellow;

    public static int statRed;

    public static int statPossession;

    public static int statSaves;

    public static short[][] matchStats;

    private static byte[] recordBytes;

    static byte[] saveBytes;

    private static String[] nameTable;

    static String[] teamNames;

    public static String[][] squadNames;

    public static String[] lineupNames;

    public static byte[][] teamColors;

    public static byte[] playerData;

    private static byte[] teamIds;

    private static boolean firstMoveFlag;

    static Sound[] sounds;

    private static int currentSound;

    public static int volume;

    public static int soundIndex;

    public static int soundLoops;

    private static final byte[] durations;

    private static int idleTimeout;

    private static boolean musicOn;

    private static boolean soundEnabled;

    public static final byte[] pieceTable;

    private static byte[][] cells;

    private static byte[] indexMap;

    private static final byte[] groupOffsets;

    static final short[] levelBounds;

    private static byte[] byteBuffer;

    private static byte[] pool;

    private static int round;

    private static int answerIndex;

    private static int nextPos;

    private static byte[] coordPairs;

    private static int matchCount;

    private static byte roundResult;

    private static boolean cupMode;

    private static int boardSize;

    private static int rowIndex;

    private static int playMode;

    private static int variant;

    private static int variant2;

    private static int textColor;

    private static boolean savePending;

    private static int altMode;

    static RecordStore recordStore;

    private static byte[] saveBuffer;

    private static byte[][] saveSlots;

    private static byte[] loadBuffer;

    private static int recordId;

    private static int recordSize;

    public static int saveVersion;

    private static byte[] pieceData;

    private static byte[] pieceBackup;

    private static byte[] frameIndices;

    private static int cheatStep;

    private static boolean cheatOn;

    private static boolean debugMenuOn;

    private static int idleTicks;

    private static boolean softKeysVisible;

    private static boolean allUnlocked;

    static {
        int[] groupColors = {4, 230};
        productIndices = new int[]{11, 18};
        int[] productPair = {11, 18};
        palette = new short[16];
        pixelBuffer = new int[4];
        nextState = 101;
        maxRetries = 0;
        hasExtraOption = false;
        listOffset = 0;
        digitImages = new Image[2];
        initialIndex = 0;
        leagueSavePending = false;
        lastState = 101;
        difficulty = 1;
        coins = 1;
        cursorSlot = 0;
        selection = new int[2];
        bestIndex = -1;
        scrollOffset2 = 0;
        animStep = 0;
        ustawienia = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        optionFlag = false;
        dataBytes = new byte[]{-1, -1, -1, -1, -1, -1};
        baseCount = 3;
        // Must follow baseCount, which is assigned just above.
        count = baseCount;
        visibleCount = 0;
        scrollOffset = 0;
        drawY = 0;
        hasBonus = false;
        colorValue = -1;
        anchorX = 0;
        anchorY = 0;
        // The midlet must already be set before this class initializes. Otherwise getAppProperty
        // is called on null and class initialization fails.
        appVersion = ((MIDlet) RealFootball.midlet).getAppProperty("MIDlet-Version");
        menuCursor = 0;
        compact = true;
        overlayVisible = false;
        groupIndices = new int[3];
        animFrame = 0;
        scrollX = 0;
        scrollY = 0;
        cycleStep = 0;
        progressColors = new int[]{748054, 2327587};
        cellValue = 0;
        polyX = new int[5];
        polyY = new int[5];
        bgOffset = 0;
        phase = 0;
        palNum = 0;
        cellIndex = 0;
        highlightColor = 16755370;
        cycleCounter = 5;
        debugFlag = false;
        menuOpen = false;
        confirmOpen = false;
        cameraMode = 0;
        boardSizeIndex = 2;
        leftMargin = 5;
        maxValue = 5;
        labels = new String[2];
        autoPlay = false;
        // Relies on lineHeight, whose initializer runs earlier in textual order.
        lineHeight2 = lineHeight + 5;
        sectionKind = 0;
        pointsTotal = 0;
        pointsBonus = 0;
        // Proportional face, plain style, small size.
        font = Font.getFont(64, 0, 8);
        needsRedraw3 = false;
        savedX = -4;
        savedY = 8;
        // A 16 by 16 scratch image, with both plain and DirectGraphics views onto it.
        scratchImage = Image.createImage(16, 16);
        bufferGraphics = scratchImage.getGraphics();
        directBuffer = DirectUtils.getDirectGraphics(bufferGraphics);
        cachedTiles = new byte[8][];
        cacheCount = 0;
        cacheIndex = 0;
        // Matches the 8 slots allocated for cachedTiles.
        cacheSize = 8;
        timerBase = 0L;
        rawBuffer = new byte[1000];
        rawShorts = new short[1000];
        effectTime = 0L;
        pathPoints = new short[]{779, 229, 796, 229, 827, 214, 606, 679, 620, 713, 639, 727, 670, 726, 702, 746, 717,
                743, 766, 760, 829, 774, 996, 758, 2276, 346, 2211, 247, 2165, 232, 2148, 215, 2084, 199, 2067, 200,
                1701, 86, 1684, 71, 1651, 55, 1605, 39, 1587, 39, 1526, 8, 123, 455, 91, 456, 91, 520, 106, 553, 140,
                553, 174, 569, 190, 567, 237, 601};
        // particleX, particleY, particleDx, particleDy and spriteTimers are parallel arrays of 60
        // entries and must stay the same length.
        particleX = new short[60];
        particleY = new short[60];
        particleDx = new byte[60];
        particleDy = new byte[60];
        spriteTimers = new int[60];
        replayMode = false;
        firstFrame = true;
        messageText = null;
        messageX = 10;
        messageWidth = 160;
        charBuffer = new char[5];
        centerX = 88;
        titleY = 18;
        menuX = 88;
        menuY = 80;
        menuSpacing = 30;
        menuWidth = 238;
        overlayOffset = 0;
        flashUntil = 0L;
        flashing = false;
        canSkip = true;
        showPalette = true;
        hudEnabled = true;
        layoutWidth = 340;
        layoutHeight = 22;
        speedTable = new byte[]{10, 5};
        sideTable = new byte[]{0, 1};
        rangeTable = new byte[]{6, 3};
        stepTable = new byte[]{3, 3};
        byte[] sizePair = {11, 4};
        // base letters of accented characters, their accent kinds and which of them are upper case
        accentBase = new byte[]{65, 79, 85, 65, 65, 69, 69, 73, 73, 79, 79, 85, 85, 65, 65, 69, 79, 79, 67, 78};
        accentMarks = new byte[]{0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3};
        accentFlags = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, false, true};
        keyRepeat = 0;
        movingRight = true;
        barLeft = 10;
        animPhase = 172;
        showBar = false;
        tileMap = new short[228];
        pauseMusic = true;
        replayDepth = 0;
        // keyPressStart and keyHoldTime hold one entry per key slot, 14 in all.
        keyPressStart = new long[14];
        keyHoldTime = new long[14];
        hideTick = 0;
        keysTapped = 0;
        keysReleased = 0;
        keysPrevious = 0;
        matchMinute = 0;
        matchSecond = 0;
        homeGoals = 0;
        awayGoals = 0;
        random = new Random();
        seasonDays = 365;
        dayIndex = 0;
        // The stat indices below, 0 to 9, are column indices into matchStats, so statCount must
        // stay one more than the largest of them.
        statCount = 10;
        statGoals = 0;
        statShots = 1;
        statOnTarget = 2;
        statCorners = 3;
        statFouls = 4;
        statOffsides = 5;
        statYellow = 6;
        statRed = 7;
        statPossession = 8;
        statSaves = 9;
        // Requires statCount to be set first.
        matchStats = new short[2][statCount];
        recordBytes = new byte[500];
        nameTable = new String[72];
        teamNames = new String[2];
        squadNames = new String[2][11];
        lineupNames = new String[11];
        teamColors = new byte[2][4];
        playerData = new byte[220];
        teamIds = new byte[2];
        firstMoveFlag = false;
        soundIndex = 0;
        durations = new byte[]{3, 5, 7, 10, 20};
        idleTimeout = 300000;
        musicOn = true;
        soundEnabled = true;
        pieceTable = new byte[693];
        cells = new byte[32][7];
        indexMap = new byte[32];
        // Consecutive differences are 16, 8, 4 and 2, each half the previous, and the offsets stay
        // below the 32 entries of indexMap.
        groupOffsets = new byte[]{0, 16, 24, 28, 30};
        levelBounds = new short[]{1, 2, 4, 8, 16, 32, 64, 128, 256};
        byteBuffer = new byte[32];
        pool = new byte[56];
        round = 0;
        answerIndex = 0;
        nextPos = 0;
        coordPairs = new byte[64];
        matchCount = 0;
        roundResult = 0;
        boardSize = 0;
        rowIndex = 0;
        playMode = 0;
        variant = 0;
        textColor = 16777215;
        altMode = 0;
        recordStore = null;
        recordId = 0;
        recordSize = 0;
        saveVersion = 0;
        pieceData = new byte[235];
        pieceBackup = new byte[235];
        frameIndices = new byte[14];
    }

    public GameCanvas() {
        initState();
    }

    // projects a pitch point (x, y, height) onto the screen
    public static void projectPoint(int x, int y, int height) {
        // Fixed-point projection. Shift binds looser than +, so the two products are summed and
        // then shifted again, which divides the total by 65536. Example: x=256, y=0, height=0
        // gives 325>>8 = 1, so pixelX=1176; -108>>8 = -1 (arithmetic shift rounds down), so
        // pixelY=407. The result is left in pixelX/pixelY, and the next call overwrites it.
        pixelX = 1175 + ((y * 310 >> 8) + (x * 325 >> 8) >> 8);
        // Height is subtracted before the final shift, so it uses the same scale as the summed
        // terms: 256 units of height raise the point by one pixel.
        pixelY = 408 + ((y * 103 >> 8) + (x * -108 >> 8) - height >> 8);
    }

    // inverse of projectPoint for points on the ground
    public static void unprojectPoint(int px, int py) {
        // -66955 is -(325*103 + 310*108), the negated determinant of the projection matrix. The
        // <<8 (rather than <<16) means the result comes out 256 times coarser than projectPoint's
        // inputs. Example: (1176, 407) gives 105728 / 66955 = 1, which is x=256 divided by 256.
        pixelX = ((py - 408) * 310 - (px - 1175) * 103 << 8) / -66955;
        // Integer division truncates toward zero, so a round trip through projectPoint can lose up
        // to one unit. Height is taken as zero. The result overwrites pixelX/pixelY, the same
        // fields projectPoint writes.
        pixelY = ((px - 1175) * -108 - (py - 408) * 325 << 8) / -66955;
    }

    public final void run() {
        long lastTime = 0L;
        while (ready) {
            // While allUnlocked is set, the loop only yields: no repaint happens and tickCount
            // stops.
            if (allUnlocked) {
                Thread.yield();
                continue;
            }
            Thread.yield();
            // keep at least 90 ms between frames
            while (System.currentTimeMillis() >= lastTime && System.currentTimeMillis() < 90L + lastTime) {
                Thread.yield();
            }
            lastTime = System.currentTimeMillis();
            ((Canvas) this).repaint();
            ((Canvas) this).serviceRepaints();
            tickCount += 1L;
        }
        // Reached only after exitGame clears ready. The frame already in progress completes first.
        RealFootball.midlet.destroyApp(true);
        RealFootball.midlet = null;
    }

    private static void exitGame() {
        try {
            // A sound failure is swallowed so that ready is always cleared and the loop can end.
            stopSound();
        } catch (Exception e1) {
        }
        ready = false;
    }

    public static void setState(int state) {
        gameState = state;
        // paint increments blinkTick after each frame, so a state set during a frame sees
        // blinkTick == 1 on its first frame of its own.
        blinkTick = 0;
        // pick three different values from 0..16, never 13
        if (state == 6) {
            int slot = 0;
            // Only 16 values qualify, so three distinct picks always exist and the loop
            // terminates.
            while (slot < 3) {
                while (true) {
                    int value;
                    if ((value = randomInt(0, 17)) == 13) {
                        continue;
                    }
                    int k;
                    // Linear scan of the values already chosen. If k reaches slot, the value is
                    // new.
                    for (k = 0; k < slot && groupIndices[k] != value; k++);
                    if (k == slot) {
                        groupIndices[slot] = value;
                        slot++;
                        break;
                    }
                }
            }
        }
    }

    private static final void fillScreen(int color) {
        // The full clip is restored first because earlier drawing may have narrowed it. The screen
        // is taken as 176 by 208.
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.setColor(color);
        canvasGraphics.fillRect(0, 0, 176, 208);
    }

    protected final void paint(Graphics g) {
        try {
            // Guard against re-entering paint. The flag is cleared both at the end and in the
            // catch, otherwise painting would stop for good after one exception.
            if (needsRedraw2) {
                return;
            }
            needsRedraw2 = true;
            // This Graphics is valid only during this paint call.
            canvasGraphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
            updateInput();
            switch (gameState) {
                case -1:
                    loadAllResources();
                    for (int i2 = 1; i2 <= 10; i2++) {
                        loadResourceSet(i2);
                    }
                    hudImage = Image.createImage("/net.png");
                    g.setClip(0, 0, 176, 208);
                    // Anchor 17 is HCENTER|TOP, and x=88 is half the 176-pixel width.
                    g.drawImage(hudImage, 0 + 88, 70 + 0, 17);
                    hudImage = null;
                    setState(0);
                    // The timestamp starts the one-second hold that state 0 waits out.
                    lastUpdateTime = System.currentTimeMillis();
                    break;

                case 0:
                    // Busy-waits inside paint, so the splash stays on screen for at least one
                    // second after the previous one.
                    while (System.currentTimeMillis() - lastUpdateTime < 1000L) {
                        Thread.sleep(0L);
                    }
                    backgroundImage = Image.createImage("/bbox.png");
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(backgroundImage, 0 + 88, 60 + 0, 17);
                    hudImage = null;
                    setState(1);
                    lastUpdateTime = System.currentTimeMillis();
                    break;

                case 1:
                    while (System.currentTimeMillis() - lastUpdateTime < 1000L) {
                        Thread.sleep(0L);
                    }
                    fillScreen(0);
                    if (backgroundImage2 == null) {
                        backgroundImage2 = Image.createImage("/logo.png");
                    }
                    g.drawImage(backgroundImage2, 0 + 88, 80 + 0, 17);
                    // The logo reference is dropped once drawn so the image can be collected.
                    backgroundImage2 = null;
                    setState(9);
                    break;

                case 2:
                    loadLevel();
                    break;

                case 3:
                    resetGame();
                    setState(4);
                    break;

                case 4:
                    frameTime += 1L;
                    // When debugMenuOn is also set, the rest of the game frame is skipped.
                    if (cheatOn) {
                        commitSelection();
                        if (debugMenuOn) {
                            break;
                        }
                    }
                    // Backing out is ignored in stages 101, 102, 103 and 9, and in stage 1
                    // substage 0.
                    if (isKeyPressed(8192) && GameState.stage != 101 && GameState.stage != 102 && GameState.stage != 103
                            && GameState.stage != 9 && (GameState.stage != 1 || GameState.subStage != 0)) {
                        if (subState == 6) {
                            GameState.paused = false;
                            // initialIndex below 2 restarts through state 3. Otherwise the summary
                            // is shown and nextState is set to 131.
                            if (initialIndex < 2) {
                                subState = 0;
                                setState(3);
                            } else {
                                showSummary();
                                nextState = 131;
                                GameState.paused = true;
                            }
                        } else {
                            setState(2);
                            setScreen(3);
                            autoPlay = true;
                        }
                    }
                    if (subState == 6 && !GameState.paused && isKeyPressed(4096)) {
                        GameState.paused = true;
                    }
                    if (!GameState.paused && subState == 6 && (GameState.stage == 0 || GameState.stage == 2 && GameState.subStage == 3 || GameState.stage == 1)) {
                        GameState.advance();
                    }
                    // While paused, tiles, sprites and the timer are still drawn, but no game
                    // logic, object or camera update runs.
                    if (GameState.paused) {
                        // Unpausing is accepted only after frameTime has passed
                        // GameState.pauseUntil, so a held key cannot skip the pause at once.
                        if (frameTime > GameState.pauseUntil && isKeyPressed(256)) {
                            GameState.paused = false;
                        }
                        redrawDirtyTiles(originX, originY);
                        drawSprites();
                        updateTimer();
                        break;
                    }
                    updateLogic();
                    updateObjects();
                    updateCamera(false);
                    redrawDirtyTiles(originX, originY);
                    // busy is true only while drawSprites runs.
                    busy = true;
                    drawSprites();
                    busy = false;
                    paintHud();
                    if (hudEnabled
                            && elapsedTime != 99
                            && (GameState.stage == 0 && subState != 5
                            || GameState.stage <= 7 && GameState.stage > 0 && GameState.subStage == 4
                            || GameState.stage == 8 && GameState.subStage == 7)
                            && subState != 2 && subState != 6) {
                        drawRadar();
                    }
                    if (GameState.stage == 0 || GameState.stage == 1 || GameState.stage == 2 || GameState.subStage > 3 || GameState.score >= 10010) {
                        Actor.layer.draw(g, originX, originY, GameEngine.boardData);
                        if (showPalette && GameState.stage != 8) {
                            Actor.overlay.draw(g, originX, originY, GameState.palette);
                        }
                    }
                    drawProgressBar();
                    break;

                case 5:
                    updateStage();
                    drawProgressPopup();
                    break;

                case 6:
                    startLevel();
                    drawDetailPanel();
                    break;

                case 8:
                    fillScreen(0);
                    g.drawImage(cardImage, 0, 0, 0);

                    // Without the hint, the first frame jumps blinkTick to 92. This skips the
                    // slide animation and enables the key prompt at once.
                    if (blinkTick == 1 && !firstMoveFlag) {
                        blinkTick = 92;
                    }

                    // hint box slides in, stays, then slides out
                    if (firstMoveFlag) {
                        // 218 (212 after the -6 below) keeps the box fully below the 208-pixel
                        // screen once the animation is over.
                        int top = 218;
                        if (blinkTick - 1 < 23) {
                            // Frames 1 to 23 slide up one pixel per frame, from 208 to 186. Frames
                            // 24 to 69 hold at 185. Frames 70 to 92 slide back down to 208.
                            top = 208 - (blinkTick - 1);
                        } else if (blinkTick - 1 < 69) {
                            top = 185;
                        } else if (blinkTick - 1 < 92) {
                            top = 185 + (blinkTick - 69);
                        }
                        g.setClip(0, 0, 176, 208);
                        g.setColor(26396);
                        top -= 6;
                        g.fillRect(21, top + 1, 134, 27);
                        drawFrameBorder(20, top, 136, 29);
                        drawMultilineText(strings[146], 0 + 88, top + 4, 13, 1, 1, 0, -1);
                    }

                    if (blinkTick > 92) {
                        // Shown 5 frames out of every 10, so the text blinks about once per 0.9 s
                        // at the 90 ms frame gap.
                        if (blinkTick % 10 < 5) {
                            drawText(g, strings[182], 0 + 88, 0 + 184, 1, 0);
                        }
                        // A key is accepted only after blinkTick passes 92, so the hint finishes
                        // first.
                        if (isKeyPressed(256)) {
                            setState(2);
                            setScreen(nextState);
                            // The card image is released and the collector run before the next
                            // screen loads. The short sleep gives the collection time to work.
                            cardImage = null;
                            System.gc();
                            try {
                                Thread.sleep(200L);
                            } catch (Exception e1) {
                            }
                        }
                    }
                    break;

                case 9:
                    // Resource sets 11 to 16 are loaded only once, on the first visit to this
                    // state.
                    if (!menuLoaded) {
                        for (int i2 = 11; i2 <= 16; i2++) {
                            loadResourceSet(i2);
                        }
                        menuLoaded = true;
                    }

                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 176, 208);
                    // The white fill is kept only when autoPlay is set; otherwise it is painted
                    // over with black.
                    if (!autoPlay) {
                        g.setColor(0);
                        g.setClip(0, 0, 176, 208);
                        g.fillRect(0, 0, 176, 208);
                    }

                    drawPanel(0 + 33, 0 + 60, 110, 60, 0x555555, 0x000001);

                    g.setColor(0xffffff);
                    // String 277 is used when frame is 16, otherwise 276.
                    drawMultilineText(strings[276 + (frame == 16 ? 1 : 0)], 0 + 88, 70, 13, 1, 1, 0, -1);

                    drawPanelBox(0 + 33, 0 + 100, 110, 2, 32, 50, false, true);
                    // A separator line is drawn only when the second entry is selected.
                    if (menuIndex == 1) {
                        g.setColor(0x555555);
                        g.drawLine(0 + 34, 0 + 100, 0 + 34 + 108, 0 + 100);
                    }

                    drawText(g, strings[109], 0 + 88, 0 + 103, 1, menuIndex == 0 ? 2 : 0);
                    drawText(g, strings[110], 0 + 88, 0 + 120, 1, menuIndex == 1 ? 2 : 0);

                    drawText(g, strings[12], 5, 0 + 195, 0 + 4, 0);

                    if (isKeyPressed(0x0011)) {
                        // Toggles between the only two entries, 0 and 1.
                        menuIndex = 1 - menuIndex;
                    }

                    // 0x2100 covers the same bits as the 8192 and 256 tests used elsewhere.
                    if (isKeyPressed(0x2100)) {
                        // Choosing the first entry turns on the sliding hint box in state 8.
                        firstMoveFlag = (menuIndex == 0);
                        setState(8);
                        playSound(11);
                        enabled = false;
                    }

                    break;

                default:
                    break;
            }
            blinkTick++;
            if (autoPlay) {
                // During autoPlay every unit timer of both sides advances once per frame, 11 units
                // per side.
                for (int i = 0; i < 11; i++) {
                    GameState.playerA.units[i].timer += 1L;
                    GameState.playerB.units[i].timer += 1L;
                }
            }
            needsRedraw2 = false;
        } catch (Exception e) {
            // Clearing the flag here lets the next paint run after a failure.
            needsRedraw2 = false;
            e.printStackTrace();
        }
    }
}
