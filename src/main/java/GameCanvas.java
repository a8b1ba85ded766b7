import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    static final int WIDTH = 176;

    static final int HEIGHT = 208;

    public static int pixelX;

    public static int pixelY;

    private static boolean ready = true;

    public static long frameTime = 0L;

    public static long tickCount = 0L;

    public static int gameState = -1;

    public static int blinkTick = 0;

    public static boolean menuMusicPending = true;

    private static Graphics canvasGraphics;

    public static DirectGraphics directGraphics = null;

    private static final int lineHeight = Font.getDefaultFont().getHeight() + 2;

    public static boolean busy;

    private static Image firstSplashImage;

    private static Image secondSplashImage;

    static boolean painting;

    public static boolean menuLoaded = false;

    static long lastUpdateTime;

    public static String[] strings;

    private static byte[] packedData;

    static int pitchType;

    private static int[] imageOffsets;

    private static byte[] resourceBytes = new byte[70000];

    private static final byte[] trophyWidths = {30, 24, 37, 23, 32, 24, 29};

    private static final byte[] trophyHeights = {75, 71, 75, 73, 78, 77, 78};

    private static final boolean[] mirrorFlags = {false, true, true, true, false, true, true};

    static int[][][] trophySheets;

    public static int[][][] glyphFrames;

    public static int[][][] accentFrames;

    public static final int[] frameSizes = {11, 390};

    public static final int[] accentWidths;

    public static short[] colorIndices;

    public static short[] palette;

    public static byte[][] teamGrid;

    private static int gridRow;

    private static int gridColumn;

    private static int firstColumn;

    private static int lastColumn;

    private static int[] pickedCells;

    public static int frame;

    public static int nextState;

    private static int pendingState;

    private static int unlockedTeam;

    private static int competitionMenu;

    private static int groupDraw;

    private static boolean showGroupDraw;

    public static int listOffset;

    private static Image titleImage;

    private static Image logoImage;

    private static Image barImage;

    private static Image flagImage;

    private static Image sideFlagsImage;

    private static Image scoreBoxImage;

    private static Image messageImage;

    private static Image dimLineImage;

    private static Image messagePictureImage;

    private static Image bannerImage;

    private static Image bannerPictureImage;

    private static Image formImage;

    private static Image sideSmallFlagsImage;

    private static Image smallFlagImage;

    private static Image cupEmblemImage;

    private static Image worldMapImage;

    private static Image[] pitchImages;

    private static Image menuEntryImage;

    static Graphics scoreBoxGraphics;

    static Graphics messageGraphics;

    static Graphics sideFlagsGraphics;

    static Graphics sideSmallFlagsGraphics;

    public static int mainMenuIndex;

    private static boolean leagueSavePending;

    private static int lastState;

    private static int tick;

    private static int menuIndex;

    private static int durationIndex;

    private static int defaultDuration;

    private static int pickCount;

    private static int[] selection;

    static int markedPlayer;

    static int descriptionScroll;

    static int animStep;

    static int squadTop;

    public static byte[] lineup;

    public static boolean lineupChanged;

    public static byte[] substitutions;

    public static int substitutionsLeft;

    public static int count;

    private static int visibleCount;

    private static int scrollOffset;

    private static int drawY;

    private static boolean knockoutStage;

    public static String scorerText;

    public static int scorerSide;

    private static int tickerX;

    private static int tickerWidth;

    private static String tickerText;

    private static final String appVersion;

    public static int menuCursor;

    private static boolean compact;

    private static boolean overlayVisible;

    static byte[][][] animationData;

    private static int[] tipIndices;

    public static int animFrame;

    public static int scrollX;

    public static int scrollY;

    public static int cycleStep;

    private static int menuTop;

    public static final int[] progressColors;

    public static int blinkStep;

    public static int[] polyX;

    public static int[] polyY;

    public static byte comparisonMask;

    public static int bgOffset;

    public static int blinkPhase;

    public static int markedTeam;

    public static int highlightColor;

    public static short[][] coordTable;

    public static int markerRadius;

    public static short[][] rotationTable;

    private static boolean closingStarted;

    private static boolean quickMatch;

    private static boolean shootoutOnly;

    private static int extraTimeChoice;

    public static int kitChoice;

    private static int tacticPreset;

    private static int attackRating;

    private static int defenseRating;

    public static String[] formationNames;

    public static boolean inMatch;

    private static final int scrollTextLineHeight;

    private static int confirmKind;

    public static int homeFormation;

    public static int awayFormation;

    private static final Font font;

    private static boolean redraw;

    private static int savedX;

    private static int savedY;

    public static int period;

    public static long elapsedMillis;

    private static long lastTick;

    public static int minutes;

    public static int seconds;

    public static int lastSeconds;

    public static int minuteLimit;

    private static boolean clockHeld;

    private static int maxX;

    private static int maxY;

    protected static int originX;

    protected static int originY;

    private static int cameraVelX;

    private static int cameraVelY;

    private static int scrollMode;

    private static boolean snapToTarget;

    private static Actor focusActor;

    private static boolean focusIsFootballer;

    private static int targetScrollX;

    private static int targetScrollY;

    private static int deltaX;

    private static int deltaY;

    private static int panStep;

    private static int startScrollX;

    private static int startScrollY;

    public static boolean atTarget;

    private static byte[] mapData;

    private static Image tileImage;

    private static Graphics tileGraphics;

    private static Image scratchImage;

    private static Graphics bufferGraphics;

    private static DirectGraphics directBuffer;

    private static Image[] pitchTileSheets;

    private static Image baseTileSheet;

    private static Image overlayTileSheet;

    private static boolean needsRedraw;

    private static int dirtyMinX;

    private static int dirtyMinY;

    private static int dirtyMaxX;

    private static int dirtyMaxY;

    static byte[][] crowdPictures;

    static int currentPicture;

    static int firstPicture;

    static int pictureCount;

    static long nextRevealTime;

    static int gridCols;

    static int gridRows;

    static byte[] crowdCards;

    static short[] hiddenCards;

    static int hiddenCardCount;

    static Image[] crowdCardImages;

    static long nextFlashTime;

    static final short[] flashPoints;

    static final short[] confettiX;

    static final short[] confettiY;

    static final byte[] confettiVy;

    static final byte[] confettiVx;

    static int windSpeed;

    static int windTimer;

    static final int[] confettiColor;

    private static int skipCounter;

    static boolean overlayActive;

    public static boolean showFloatText;

    private static boolean drawDefaultHud;

    public static String messageText;

    public static int hudBarX;

    public static int hudBarY;

    static char[] timeChars;

    public static int sliderWidth;

    public static int sliderHeight;

    public static int sliderRestX;

    public static int sliderY;

    public static int sliderStep;

    public static int sliderStartX;

    private static int sliderX;

    private static int barFill;

    public static long flashUntil;

    public static boolean flashing;

    private static boolean captionsEnabled;

    public static boolean showPalette;

    private static boolean radarEnabled;

    private static int textBase;

    private static int textBaseY;

    static byte[][] glyphWidths;

    static final byte[] glyphHeights;

    static final byte[] letterSpacing;

    static final byte[] spaceWidth;

    static final byte[] accentHeights;

    static final byte[] accentBase;

    static final byte[] accentMarks;

    static final boolean[] accentFlags;

    public static int blinkFrame;

    public static int markerX;

    public static boolean movingRight;

    public static int barLeft;

    public static int barTop;

    public static boolean showBar;

    private static short[] replayBuffer;

    public static int replayStart;

    public static int replayWrite;

    public static int replayCursor;

    public static boolean replayFull;

    private static short[] frameBuffer;

    private static int packetLength;

    public static boolean replayAuto;

    public static boolean vibrationOn;

    private static int replayDepth;

    private static long[] keyPressStart;

    private static long[] keyPressGap;

    private static int keysDown;

    private static int keysTapped;

    private static int keysReleased;

    private static int keysPrevious;

    public static int subState;

    public static int homeColor;

    public static int awayColor;

    public static int homeShade;

    public static int awayShade;

    private static boolean radarBlink;

    private static Random random;

    public static int formCount;

    public static int dayIndex;

    public static byte[] formData;

    public static int statCount;

    public static int statGoals;

    public static int statShots;

    public static int statOnTarget;

    public static int statCorners;

    public static int statFouls;

    public static int statOffsides;

    public static int statPassesCompleted;

    public static int statPasses;

    public static int statPossession;

    public static int statPlayTicks;

    public static short[][] matchStats;

    private static byte[] goalLog;

    static byte[] dbData;

    private static String[] shortNames;

    static String[] teamNames;

    public static String[][] squadNames;

    public static String[] lineupNames;

    public static byte[][] teamRatings;

    public static byte[] playerData;

    private static byte[] kitColors;

    private static boolean soundOn;

    static Sound[] sounds;

    private static int currentSound;

    public static int difficulty;

    public static int defaultDifficulty;

    public static int soundLoops;

    private static final byte[] durations;

    private static int timeLimit;

    private static boolean extraTimeOn;

    private static boolean penaltiesOn;

    public static final byte[] pieceTable;

    private static byte[][] teamStats;

    private static byte[] bracket;

    private static final byte[] roundOffsets;

    static final short[] powersOfTwo;

    private static byte[] entrants;

    private static byte[] pool;

    private static int round;

    private static int playerTeamSlot;

    private static int opponentSlot;

    private static byte[] fixtures;

    private static int matchCount;

    private static byte matchResult;

    private static boolean eliminated;

    private static int entrantCount;

    private static int playerGroup;

    private static int playMode;

    private static int variant;

    private static int cupType;

    private static int lockBits;

    private static boolean tournamentMode;

    private static int tournamentStage;

    static RecordStore recordStore;

    private static byte[] saveBuffer;

    private static byte[][] leagueSchedule;

    private static byte[] leagueOrder;

    private static int playerRank;

    private static int lastTrophy;

    public static int matchesPlayed;

    private static byte[] gameSave;

    private static byte[] teamRecords;

    private static byte[] trophyRecords;

    private static int cheatStep;

    private static boolean cheatOn;

    private static boolean debugMenuOn;

    private static int unlockStep;

    private static boolean allUnlocked;

    private static boolean hidden;

    static {
        accentWidths = new int[]{11, 18};
        palette = new short[16];
        pickedCells = new int[4];
        nextState = 101;
        groupDraw = 0;
        showGroupDraw = false;
        listOffset = 0;
        pitchImages = new Image[2];
        mainMenuIndex = 0;
        leagueSavePending = false;
        lastState = 101;
        durationIndex = 1;
        defaultDuration = 1;
        pickCount = 0;
        selection = new int[2];
        markedPlayer = -1;
        descriptionScroll = 0;
        animStep = 0;
        lineup = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        lineupChanged = false;
        substitutions = new byte[]{-1, -1, -1, -1, -1, -1};
        substitutionsLeft = 3;
        // Must follow substitutionsLeft, which is assigned just above.
        count = substitutionsLeft;
        visibleCount = 0;
        scrollOffset = 0;
        drawY = 0;
        knockoutStage = false;
        scorerSide = -1;
        tickerX = 0;
        tickerWidth = 0;
        // The midlet must already be set before this class initializes. Otherwise getAppProperty
        // is called on null and class initialization fails.
        appVersion = RealFootball.midlet.getAppProperty("MIDlet-Version");
        menuCursor = 0;
        compact = true;
        overlayVisible = false;
        tipIndices = new int[3];
        animFrame = 0;
        scrollX = 0;
        scrollY = 0;
        cycleStep = 0;
        progressColors = new int[]{748054, 2327587};
        blinkStep = 0;
        polyX = new int[5];
        polyY = new int[5];
        comparisonMask = 0;
        bgOffset = 0;
        blinkPhase = 0;
        markedTeam = 0;
        highlightColor = 16755370;
        markerRadius = 5;
        closingStarted = false;
        quickMatch = false;
        shootoutOnly = false;
        extraTimeChoice = 0;
        tacticPreset = 2;
        attackRating = 5;
        defenseRating = 5;
        formationNames = new String[2];
        inMatch = false;
        // Relies on lineHeight, whose initializer runs earlier in textual order.
        scrollTextLineHeight = lineHeight + 5;
        confirmKind = 0;
        homeFormation = 0;
        awayFormation = 0;
        // Proportional face, plain style, small size.
        font = Font.getFont(64, 0, 8);
        redraw = false;
        savedX = -4;
        savedY = 8;
        // A 16 by 16 scratch image, with both plain and DirectGraphics views onto it.
        scratchImage = Image.createImage(16, 16);
        bufferGraphics = scratchImage.getGraphics();
        directBuffer = DirectUtils.getDirectGraphics(bufferGraphics);
        crowdPictures = new byte[8][];
        currentPicture = 0;
        firstPicture = 0;
        // Matches the 8 slots allocated for crowdPictures.
        pictureCount = 8;
        nextRevealTime = 0L;
        crowdCards = new byte[1000];
        hiddenCards = new short[1000];
        nextFlashTime = 0L;
        flashPoints = new short[]{779, 229, 796, 229, 827, 214, 606, 679, 620, 713, 639, 727, 670, 726, 702, 746, 717,
                743, 766, 760, 829, 774, 996, 758, 2276, 346, 2211, 247, 2165, 232, 2148, 215, 2084, 199, 2067, 200,
                1701, 86, 1684, 71, 1651, 55, 1605, 39, 1587, 39, 1526, 8, 123, 455, 91, 456, 91, 520, 106, 553, 140,
                553, 174, 569, 190, 567, 237, 601};
        // confettiX, confettiY, confettiVy, confettiVx and confettiColor are parallel arrays of 60
        // entries and must stay the same length.
        confettiX = new short[60];
        confettiY = new short[60];
        confettiVy = new byte[60];
        confettiVx = new byte[60];
        confettiColor = new int[60];
        showFloatText = false;
        drawDefaultHud = true;
        messageText = null;
        hudBarX = 10;
        hudBarY = 160;
        timeChars = new char[5];
        sliderWidth = 88;
        sliderHeight = 18;
        sliderRestX = 88;
        sliderY = 80;
        sliderStep = 30;
        sliderStartX = 238;
        sliderX = 0;
        flashUntil = 0L;
        flashing = false;
        captionsEnabled = true;
        showPalette = true;
        radarEnabled = true;
        textBase = 340;
        textBaseY = 22;
        glyphHeights = new byte[]{10, 5};
        letterSpacing = new byte[]{0, 1};
        spaceWidth = new byte[]{6, 3};
        accentHeights = new byte[]{3, 3};
        // base letters of accented characters, their accent kinds and which of them are upper case
        accentBase = new byte[]{65, 79, 85, 65, 65, 69, 69, 73, 73, 79, 79, 85, 85, 65, 65, 69, 79, 79, 67, 78};
        accentMarks = new byte[]{0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3};
        accentFlags = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, false, true};
        markerX = 0;
        movingRight = true;
        barLeft = 10;
        barTop = 172;
        showBar = false;
        frameBuffer = new short[228];
        replayAuto = true;
        replayDepth = 0;
        // keyPressStart and keyPressGap hold one entry per key slot, 14 in all.
        keyPressStart = new long[14];
        keyPressGap = new long[14];
        keysDown = 0;
        keysTapped = 0;
        keysReleased = 0;
        keysPrevious = 0;
        homeColor = 0;
        awayColor = 0;
        homeShade = 0;
        awayShade = 0;
        random = new Random();
        formCount = 365;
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
        statPassesCompleted = 6;
        statPasses = 7;
        statPossession = 8;
        statPlayTicks = 9;
        // Requires statCount to be set first.
        matchStats = new short[2][statCount];
        goalLog = new byte[500];
        shortNames = new String[72];
        teamNames = new String[2];
        squadNames = new String[2][11];
        lineupNames = new String[11];
        teamRatings = new byte[2][4];
        playerData = new byte[220];
        kitColors = new byte[2];
        soundOn = false;
        defaultDifficulty = 0;
        durations = new byte[]{3, 5, 7, 10, 20};
        timeLimit = 300000;
        extraTimeOn = true;
        penaltiesOn = true;
        pieceTable = new byte[693];
        teamStats = new byte[32][7];
        bracket = new byte[32];
        // Consecutive differences are 16, 8, 4 and 2, each half the previous, and the offsets stay
        // below the 32 entries of bracket.
        roundOffsets = new byte[]{0, 16, 24, 28, 30};
        powersOfTwo = new short[]{1, 2, 4, 8, 16, 32, 64, 128, 256};
        entrants = new byte[32];
        pool = new byte[56];
        round = 0;
        playerTeamSlot = 0;
        opponentSlot = 0;
        fixtures = new byte[64];
        matchCount = 0;
        matchResult = 0;
        entrantCount = 0;
        playerGroup = 0;
        playMode = 0;
        variant = 0;
        lockBits = 16777215;
        tournamentStage = 0;
        recordStore = null;
        playerRank = 0;
        lastTrophy = 0;
        matchesPlayed = 0;
        gameSave = new byte[235];
        teamRecords = new byte[235];
        trophyRecords = new byte[14];
    }

    public GameCanvas() {
        initConfetti();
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
            // While hidden is set, the loop only yields: no repaint happens and tickCount
            // stops.
            if (hidden) {
                Thread.yield();
                continue;
            }
            Thread.yield();
            // keep at least 90 ms between frames
            while (System.currentTimeMillis() >= lastTime && System.currentTimeMillis() < 90L + lastTime) {
                Thread.yield();
            }
            lastTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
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
                    if ((value = randomRange(0, 16)) == 13) {
                        continue;
                    }
                    int k;
                    // Linear scan of the values already chosen. If k reaches slot, the value is
                    // new.
                    for (k = 0; k < slot && tipIndices[k] != value; k++);
                    if (k == slot) {
                        tipIndices[slot] = value;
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
            if (painting) {
                return;
            }
            painting = true;
            // This Graphics is valid only during this paint call.
            canvasGraphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
            updateKeyState();
            switch (gameState) {
                case -1:
                    loadAllResources();
                    for (int set = 1; set <= 10; set++) {
                        loadResourceSet(set);
                    }
                    firstSplashImage = Image.createImage("/net.png");
                    g.setClip(0, 0, 176, 208);
                    // Anchor 17 is HCENTER|TOP, and x=88 is half the 176-pixel width.
                    g.drawImage(firstSplashImage, 88, 70, 17);
                    firstSplashImage = null;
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
                    secondSplashImage = Image.createImage("/bbox.png");
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(secondSplashImage, 88, 60, 17);
                    firstSplashImage = null;
                    setState(1);
                    lastUpdateTime = System.currentTimeMillis();
                    break;

                case 1:
                    while (System.currentTimeMillis() - lastUpdateTime < 1000L) {
                        Thread.sleep(0L);
                    }
                    fillScreen(0);
                    if (logoImage == null) {
                        logoImage = Image.createImage("/logo.png");
                    }
                    g.drawImage(logoImage, 88, 80, 17);
                    // The logo reference is dropped once drawn so the image can be collected.
                    logoImage = null;
                    setState(9);
                    break;

                case 2:
                    paintScreen();
                    break;

                case 3:
                    resetMatch();
                    setState(4);
                    break;

                case 4:
                    frameTime += 1L;
                    // When debugMenuOn is also set, the rest of the game frame is skipped.
                    if (cheatOn) {
                        updateDebugMenu();
                        if (debugMenuOn) {
                            break;
                        }
                    }
                    // Backing out is ignored in stages 101, 102, 103 and 9, and in stage 1
                    // substage 0.
                    if (isKeyPressed(8192) && GameState.phase != 101 && GameState.phase != 102 && GameState.phase != 103
                            && GameState.phase != 9 && (GameState.phase != 1 || GameState.subStage != 0)) {
                        if (subState == 6) {
                            GameState.paused = false;
                            // mainMenuIndex below 2 restarts through state 3. Otherwise the summary
                            // is shown and nextState is set to 131.
                            if (mainMenuIndex < 2) {
                                subState = 0;
                                setState(3);
                            } else {
                                leaveMatch();
                                nextState = 131;
                                GameState.paused = true;
                            }
                        } else {
                            setState(2);
                            setScreen(3);
                            inMatch = true;
                        }
                    }
                    if (subState == 6 && !GameState.paused && isKeyPressed(4096)) {
                        GameState.paused = true;
                    }
                    if (!GameState.paused && subState == 6 && (GameState.phase == 0 || GameState.phase == 2 && GameState.subStage == 3 || GameState.phase == 1)) {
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
                        renderEntities();
                        drawTitle();
                        break;
                    }
                    updateTimer();
                    updateObjects();
                    updateCamera(false);
                    redrawDirtyTiles(originX, originY);
                    // busy is true only while renderEntities runs.
                    busy = true;
                    renderEntities();
                    busy = false;
                    paintHud();
                    if (radarEnabled
                            && period != 99
                            && (GameState.phase == 0 && subState != 5
                            || GameState.phase <= 7 && GameState.phase > 0 && GameState.subStage == 4
                            || GameState.phase == 8 && GameState.subStage == 7)
                            && subState != 2 && subState != 6) {
                        drawRadar();
                    }
                    if (GameState.phase == 0 || GameState.phase == 1 || GameState.phase == 2 || GameState.subStage > 3 || GameState.score >= 10010) {
                        Actor.hudLayer.draw(g, originX, originY, GameEngine.markerPalette);
                        if (showPalette && GameState.phase != 8) {
                            Actor.overlay.draw(g, originX, originY, GameState.palette);
                        }
                    }
                    drawProgressBar();
                    break;

                case 5:
                    loadMenuResources();
                    drawProgressPopup();
                    break;

                case 6:
                    loadMatchResources();
                    drawDetailPanel();
                    break;

                case 8:
                    fillScreen(0);
                    g.drawImage(titleImage, 0, 0, 0);

                    // Without the hint, the first frame jumps blinkTick to 92. This skips the
                    // slide animation and enables the key prompt at once.
                    if (blinkTick == 1 && !soundOn) {
                        blinkTick = 92;
                    }

                    // hint box slides in, stays, then slides out
                    if (soundOn) {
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
                        drawMultilineText(strings[146], 88, top + 4, 13, 1, 1, 0, -1);
                    }

                    if (blinkTick > 92) {
                        // Shown 5 frames out of every 10, so the text blinks about once per 0.9 s
                        // at the 90 ms frame gap.
                        if (blinkTick % 10 < 5) {
                            drawText(g, strings[182], 88, 184, 1, 0);
                        }
                        // A key is accepted only after blinkTick passes 92, so the hint finishes
                        // first.
                        if (isKeyPressed(256)) {
                            setState(2);
                            setScreen(nextState);
                            // The card image is released and the collector run before the next
                            // screen loads. The short sleep gives the collection time to work.
                            titleImage = null;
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
                        for (int set = 11; set <= 16; set++) {
                            loadResourceSet(set);
                        }
                        menuLoaded = true;
                    }

                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 176, 208);
                    // The white fill is kept only when inMatch is set; otherwise it is painted
                    // over with black.
                    if (!inMatch) {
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
                        soundOn = (menuIndex == 0);
                        setState(8);
                        playSound(11);
                        menuMusicPending = false;
                    }

                    break;

                default:
                    break;
            }
            blinkTick++;
            if (inMatch) {
                // During inMatch every unit timer of both sides advances once per frame, 11 units
                // per side.
                for (int i = 0; i < 11; i++) {
                    GameState.homeTeam.players[i].timer += 1L;
                    GameState.awayTeam.players[i].timer += 1L;
                }
            }
            painting = false;
        } catch (Exception e) {
            // Clearing the flag here lets the next paint run after a failure.
            painting = false;
            e.printStackTrace();
        }
    }

	private static void loadAllResources() {
		try {
			if((blinkTick & 1) != 0)
				logMemory(new StringBuffer().append(blinkTick).append(" begin: ").toString());
			loadSounds();
			loadForms();
			// Must run before strings is used below for the sheet paths.
			loadObjectData();
			byte[] data=new byte[977];
			readResource("/array.bin", data);
			readArraySection(data,3);
			saveProgress(false);
			saveLockState(false);
			loadGfxData();
			glyphFrames=splitFrames(loadImageSheet(strings[315]),frameSizes[0]*glyphHeights[0]);
			accentFrames=splitFrames(loadImageSheet(strings[317]),accentWidths[0]*accentHeights[0]);
			System.gc();
			Thread.sleep(200L);
			if((blinkTick & 1) != 0)
				logMemory(new StringBuffer().append(blinkTick).append(" end: ").toString());
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void loadResourceSet(int set) {
		try {
			if((set & 1) != 0)
				logMemory(new StringBuffer().append(set).append(" loadRes begin: ").toString());
			switch(set) {
				case 1:
					titleImage=loadImage(12);
					createBuffer();
					break;
				case 2:
					worldMapImage=loadImage(0);
					sideFlagsImage=Image.createImage(13,20);
					sideFlagsGraphics = sideFlagsImage.getGraphics();
					sideSmallFlagsImage=Image.createImage(8,14);
					sideSmallFlagsGraphics = sideSmallFlagsImage.getGraphics();
					break;
				case 3:
					trophySheets = new int[7][][];
					trophySheets[0] = loadImageSheet(strings[330]);
    				trophySheets[1] = loadImageSheet(strings[331]);
    				trophySheets[2] = loadImageSheet(strings[332]);
    				trophySheets[3] = loadImageSheet(strings[333]);
    				trophySheets[4] = loadImageSheet(strings[334]);
    				trophySheets[5] = loadImageSheet(strings[335]);
    				trophySheets[6] = loadImageSheet(strings[336]);
					break;
				case 4:
					loadDatabase();
					cupEmblemImage = Image.createImage(strings[307]);
					break;
				case 5:
					pitchImages[0] = loadImage(1);
					pitchImages[1] = loadImage(2);
					overlayTileSheet = loadImage(9);
					loadImageSheet(strings[309]);
					loadImageSheet(strings[310]);
					break;
				case 6:
					loadImageSheet(strings[314]);
					flagImage = loadImage(13);
					smallFlagImage = loadImage(3);
					Team.images[4] = Image.createImage("/goal_new.png");
					break;
				case 7:
					menuEntryImage = loadImage(4);
					bannerImage = loadImage(10);
					break;
				case 8:
					barImage = loadImage(5);
					// Replaces the image that case 2 put in the same field.
					worldMapImage = loadImage(11);
					break;
				case 9:
					messagePictureImage = loadImage(6);
					bannerPictureImage = loadImage(14);
					break;
				case 10:
					dimLineImage = loadImage(7);
					break;
				case 11:
					formImage = loadImage(8);
					break;
				case 12:
					scoreBoxImage = Image.createImage(74,15);
					scoreBoxGraphics = scoreBoxImage.getGraphics();
					scoreBoxGraphics.setClip(0,0,74,15);
					scoreBoxGraphics.setColor(0);
					scoreBoxGraphics.fillRect(0,0,74,15);
					messageImage = Image.createImage(82,12);
					messageGraphics = messageImage.getGraphics();
					messageGraphics.setColor(0);
					messageGraphics.fillRect(0,0,82,12);
					packedData = new byte[977];
					readResource("/array.bin", packedData);
					// Section 3 is skipped here; glyphWidths is only read by loadAllResources.
					for(int i = 0; i < 5; i++)
						if(i != 3)
							readArraySection(packedData, i);
					break;
				case 13:
					crowdCardImages=new Image[15];
					for(int i=0; i < 15; i++) {
						crowdCardImages[i]=loadImage(22 + i);
					}
					break;
				case 14:
					subState=0;
					break;
				case 15:
					inMatch=false;
					setState(9);
					compact=false;
					logoImage=null;
					// Releases the graphics buffer, so loadImage fails and returns null after this
					// step.
					resourceBytes=null;
					System.gc();
					break;
				// Sets with no case of their own only collect garbage and pause 200 ms.
				default:
					System.gc();
					Thread.sleep(200L);
					break;
			}
			if((set & 1) != 0)
				logMemory(new StringBuffer().append(set).append(" end: ").toString());
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void loadMatchResources() {
		try {
			if((blinkTick & 1) != 0)
				logMemory(new StringBuffer().append(blinkTick).append(" begin: ").toString());
			// Steps are keyed by tick. Odd ticks listed here do nothing, and unlisted ones collect
			// garbage and pause.
			switch(blinkTick) {
				case 1:
					stopSound();
					paintSideFlags();
					break;
				case 3:
				case 5:
				case 7:
				case 11:
				case 13:
				case 15:
				case 19:
				case 23:
				case 25:
				case 27:
				case 29:
				case 31:
				case 33:
				case 35:
				case 37:
				case 39:
				case 41:
					break;
				case 9:
					// pitchType must be below the count of rows built from strings[309].
					baseTileSheet=pitchTileSheets[pitchType];
					// The new pitch is drawn whole on the first frame, not only where the view moved.
					needsRedraw = true;
					break;
				case 17:
					replayBuffer=new short[2580];
					break;
				case 21:
					if(subState != 0 && subState != 3)
						break;
					buildCrowdPictures();
					break;
				case 43:
					homeFormation = GameState.homeTeam.formation;
					awayFormation = GameState.awayTeam.formation;
					GameState.homeTeam.setFormation(homeFormation);
					GameState.awayTeam.setFormation(awayFormation);
					// Only a matchesPlayed value of 0 or 1 with mainMenuIndex below 2 starts substate 6 and
					// sets the match mode.
					if(matchesPlayed <= 1 && mainMenuIndex < 2) {
						subState = 6;
						GameState.matchMode = matchesPlayed;
					}
					setState(3);
					break;
				default:
					System.gc();
					Thread.sleep(200L);
					break;
			}
			if((blinkTick & 1) != 0)
				logMemory(new StringBuffer().append(blinkTick).append(" end: ").toString());
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void loadMenuResources() {
		try {
			if((blinkTick & 1) != 0)
				logMemory(new StringBuffer().append(blinkTick).append(" loadMenuRes begin: ").toString());
			switch(blinkTick) {
				case 1:
				case 3:
				case 5:
				case 7:
				case 9:
				case 11:
				case 13:
				case 15:
				case 17:
				case 19:
				case 21:
				case 23:
					break;
				case 25:
					// Reloads the same sections as resource set 12, leaving glyphWidths as it
					// was.
					for(int i=0; i < 5; i++)
						if(i != 3)
							readArraySection(packedData, i);
					break;
				case 27:
					subState = 0;
					inMatch = false;
					setState(2);
					setScreen(nextState);
					break;
				default:
					System.gc();
					Thread.sleep(200L);
					break;
			}
			if((blinkTick & 1) != 0)
				logMemory(new StringBuffer().append(blinkTick).append(" end: ").toString());
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void loadGfxData() {
		int i=0;
		try {
			InputStream inputStream="/gfx.bin".getClass().getResourceAsStream("/gfx.bin");
			DataInputStream dataInputStream=new DataInputStream(inputStream);
			// Fills the fixed 70000-byte buffer. A shorter file leaves the rest as zeroes and the
			// -1 result is ignored. Read errors are swallowed, so imageOffsets is still parsed from
			// whatever was read.
			readBytesInto(dataInputStream,resourceBytes,0,resourceBytes.length);
			dataInputStream.close();
		} catch(Exception exception) {}
		// The entry count and offsets are little-endian, unlike the big-endian DataInputStream
		// fields elsewhere.
		i=readLittleEndianInt(resourceBytes,0);
		imageOffsets=new int[i];
		for(i=0; i < imageOffsets.length; i++)
			imageOffsets[i]=readLittleEndianInt(resourceBytes,4+4*i);
	}

	private static Image loadImage(int index) {
		Image image=null;
		try {
			int size=imageOffsets[index+1]-imageOffsets[index];
			byte[] bytes=new byte[size];
			// Image bytes start after the 4-byte count and the offset table, so the table size is
			// added to the stored offset. index+1 must still be inside imageOffsets, since the size
			// is the gap to the next offset.
			System.arraycopy(resourceBytes,4+4*imageOffsets.length+imageOffsets[index],bytes,0,size);
			image=Image.createImage(bytes,0,bytes.length);
			System.gc();
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return image;
	}

	private static void drawClippedSprite(int[] pixelData,int centerX,int y,int width,int height,int index) {
		if(mirrorFlags[index]) {
			canvasGraphics.setClip(centerX - trophyWidths[index],y,trophyWidths[index],78);
			// The mirrored sprite is stored as its left half. It is drawn left of centerX, then
			// flipped horizontally (8192) to the right of it. Clip height is fixed at 78.
			directGraphics.drawPixels(pixelData,true,0,width,centerX - trophyWidths[index],y,width,height,0,8888);
			canvasGraphics.setClip(centerX,y,trophyWidths[index],78);
			directGraphics.drawPixels(pixelData,true,0,width,centerX,y,width,height,8192,8888);
		} else {
			// Unmirrored sprites are centred, e.g. index 0 is 30 wide and starts at centerX-15.
			canvasGraphics.setClip(centerX - (trophyWidths[index] >> 1),y,trophyWidths[index],78);
			directGraphics.drawPixels(pixelData,true,0,width,centerX - (trophyWidths[index] >> 1),y,width,height,0,8888);
		}
	}

	private static int[][] loadImageSheet(String path) throws Exception {
		DataInputStream dataInputStream=new DataInputStream(path.getClass().getResourceAsStream(path));
		dataInputStream.skipBytes(4);
		int width=dataInputStream.readUnsignedShort();
		int height=dataInputStream.readUnsignedShort();
		dataInputStream.skipBytes(1);
		int indexBits=dataInputStream.readUnsignedByte();
		// The bit count splits each pixel byte into a palette index (low indexBits bits) and a run length
		// (high bits), e.g. indexBits=4 gives mask 255 >> 4 = 15 and runs of 1 to 16 pixels.
		int mask=255 >> 8 - indexBits;
		dataInputStream.readInt();
		int paletteCount=dataInputStream.readUnsignedByte();
		int paletteSize=dataInputStream.readUnsignedByte();
		int[][] palettes=new int[paletteCount][];
		for(int a=0; a < paletteCount; a++) {
			palettes[a]=new int[paletteSize];
			for(int b=0; b < paletteSize; b++) {
				int colorValue=dataInputStream.readInt();
				// Colours with zero alpha are stored as 0 so every transparent pixel has one
				// value.
				if((colorValue & 0xff000000) == 0)
					colorValue=0;
				palettes[a][b]=colorValue;
			}
		}
		int totalPixels=width * height;
		int indexCount=0;
		int keyRowPixels=0;
		boolean isPaletteFile=false;
		// Compared by reference, so only the String object from strings[314] matches, not an equal
		// copy. The first width*2 pixels of that sheet fill palette and the rest become indices
		// into it.
		if(path == strings[314]) {
			isPaletteFile=true;
			keyRowPixels=width * 2;
			indexCount=totalPixels - keyRowPixels;
			colorIndices=new short[indexCount];
		}
		int[][] frameData=new int[paletteCount][totalPixels];
		int position=0;
		// each byte holds a run length in its high bits and a palette index in its low bits
		while(position<totalPixels) {
			int runLength=0;
			int runByte=0;
			runByte=dataInputStream.readUnsignedByte() & 0xff;
			runLength=(runByte >> indexBits) + 1;
			int runEnd=position + runLength;
			for(; position < runEnd; position++) {
				if(isPaletteFile) {
					if(position >= keyRowPixels) {
						for(int c=0; c < 16; c++) {
							// The loop does not stop at a match, so if palette holds a value twice
							// the last matching slot wins.
							if(palette[c] == (runByte & mask))
								colorIndices[position - keyRowPixels]=(short)c;
						}
					} else if(position < 16)
						palette[position]=(short)(runByte & mask);
				}
				for(int a=0; a < paletteCount; a++) {
					frameData[a][position]=palettes[a][runByte & mask];
				}
			}
		}
		if(path == strings[309]) {
			if(pitchTileSheets == null) {
				pitchTileSheets=new Image[paletteCount];
			}
			for(int a=0; a < paletteCount; a++) {
				if(pitchTileSheets[a] == null) {
					// Shift binds looser than minus, so the height is (height-1)*2: the upper half
					// comes from this sheet and the lower half from strings[310].
					pitchTileSheets[a]=Image.createImage(width,height - 1 << 1);
				}
				Graphics upperGraphics=pitchTileSheets[a].getGraphics();
				// An offset of width skips the sheet's first pixel row, so height-1 rows are
				// drawn.
				DirectUtils.getDirectGraphics(upperGraphics).drawPixels(frameData[a],true,width,width,0,0,width,height - 1,0,8888);
			}
		} else if(path == strings[310]) {
			for(int a=0; a < paletteCount; a++) {
				Graphics lowerGraphics=pitchTileSheets[a].getGraphics();
				DirectUtils.getDirectGraphics(lowerGraphics).drawPixels(frameData[a],true,width,width,0,height - 1,width,height - 1,0,8888);
			}
		}
		dataInputStream.close();
		return frameData;
	}

	private static int[][][] splitFrames(int[][] source, int frameSize) {
		int offset = 0;
		// Trailing pixels that do not fill a whole frame are dropped, e.g. 1000 pixels with
		// frameSize 390 give 2 frames.
		int frameCount = source[0].length / frameSize;
		int rows = source.length;
		int[][][] frames = new int[frameCount][rows][frameSize];

		for (int i = 0; i < frameCount; i++) {
			for (int j = 0; j < rows; j++) {
				System.arraycopy(source[j], offset, frames[i][j], 0, frameSize);
			}
			offset += frameSize;
		}

		return frames;
	}

	private static void loadObjectData() {
		try {
			InputStream inputStream="/o.bin".getClass().getResourceAsStream("/o.bin");
			DataInputStream dataInputStream=new DataInputStream(inputStream);
			int arraySize=dataInputStream.readUnsignedShort();
			dataInputStream.skipBytes(arraySize*4);
			// Sections are read in file order, and any exception stops reading silently, leaving
			// the later tables unset.
			readStrings(dataInputStream);
			readMapData(dataInputStream);
			readSpriteData(dataInputStream);
			// Must follow readSpriteData, because it links each loaded player to its team by
			// teamIndex.
			readTeamData(dataInputStream);
			dataInputStream.close();
		} catch(Exception exception) {}
	}

	private static void readStrings(DataInputStream input) throws Exception {
		int count=input.readUnsignedShort();
		// Skips the offset table; the strings are read one after another instead.
		input.skipBytes(count * 4);
		strings=new String[count];
		for(int i=0; i < count; i++) {
			strings[i]=input.readUTF();
		}
	}

	private static void readMapData(DataInputStream input) throws Exception {
		int count = input.readUnsignedShort();
		byte[] data = new byte[count * 4];
		input.readFully(data);
		input.skip(12L);
		// The first int of the table gives the section size including the 12 bytes skipped above.
		mapData = new byte[readBigEndianInt(data, 0) - 12];
		input.readFully(mapData);
		maxY = 607;
		maxX = 2127;
	}

	private static void readSpriteData(DataInputStream input) throws Exception {
		int count = input.readUnsignedShort();
		input.skipBytes(count * 4);
		Player.loadAll(input);
	}

	private static void readTeamData(DataInputStream input) throws Exception {
		int teamCount = input.readUnsignedShort();
		Team.teams = new Team[teamCount];
		for (int i = 0; i < teamCount; i++) {
			// Each team record is preceded by 2 bytes that are not used.
			input.skipBytes(2);
			Team.teams[i] = new Team();
			Team.teams[i].index = i;
			Team.teams[i].load(input);
		}
		for (int i = 0; i < Player.count; i++) {
			Player.players[i].team = Team.teams[Player.players[i].teamIndex];
			Player.players[i].setNumber(Player.players[i].number, true);
		}
	}

	private static void readArraySection(byte[] data, int sectionIndex) {
		// Header is a short count n followed by n shorts, one offset per section after the first.
		// Offsets are relative to the end of the header, 2+2n.
		int headerOffset = 2 + (readShort(data, 0) * 2);
		int offset = headerOffset;
		if (sectionIndex != 0) {
			offset += readShort(data, 2 + ((sectionIndex - 1) * 2));
		}
		if (sectionIndex == 0) {
			// Counts are read as signed bytes, so a group or item count above 127 comes out
			// negative and the array allocation throws.
			int groupCount = data[offset++];
			animationData = new byte[groupCount][][];
			for (int g = 0; g < groupCount; g++) {
				int itemCount = data[offset++];
				animationData[g] = new byte[itemCount][];
				for (int i = 0; i < itemCount; i++) {
					animationData[g][i] = new byte[8];
					System.arraycopy(data, offset, animationData[g][i], 0, 8);
					offset += 8;
				}
			}
			return;
		}
		if (sectionIndex == 2 || sectionIndex == 4) {
			int groupCount = data[offset++];
			short[][] indices = new short[groupCount][];
			for (int g = 0; g < groupCount; g++) {
				int itemCount = data[offset++];
				indices[g] = new short[itemCount];
				for (int i = 0; i < itemCount; i++) {
					indices[g][i] = readShort(data, offset);
					offset += 2;
				}
			}
			if (sectionIndex == 2)
				coordTable = indices;
			else
				rotationTable = indices;
			return;
		}
		if (sectionIndex == 1 || sectionIndex == 3) {
			int groupCount = data[offset++];
			byte[][] lists = new byte[groupCount][];
			for (int g = 0; g < groupCount; g++) {
				int itemCount = data[offset++];
				lists[g] = new byte[itemCount];
				System.arraycopy(data, offset, lists[g], 0, itemCount);
				offset += itemCount;
			}
			if (sectionIndex == 1)
				teamGrid = lists;
			else
				glyphWidths = lists;
		}
	}

	private static int readBytesInto(DataInputStream in, byte[] dest, int start, int length) throws Exception {
		if (dest == null) {
			return -1;
		}
		// Returns -1 for a missing buffer, a range past its end or a failed read. Bytes read
		// before a failure stay in dest.
		if (start + length > dest.length) {
			return -1;
		}
		int count = 0;
		for (; count < length; count++) {
			try {
				dest[start + count] = in.readByte();
			} catch (Exception ex) {
				return -1;
			}
		}
		return count;
	}

    // Handles key input for the menu and tournament screens.
    private static void updateState() {
        switch (frame) {
            case 15: {
                if (!isKeyPressed(8448)) break;
                GameCanvas.soundOn = menuIndex == 0;
                GameCanvas.setScreen(101);
                break;
            }
            case 125: {
                if (!isKeyPressed(4352)) break;
                GameCanvas.setScreen(mainMenuIndex == 7 ? 120 : 101);
                break;
            }
            case 101: {
                // lastState is refreshed on every frame so screen 102 knows which screen to return
                // to.
                lastState = 101;
                if (isKeyPressed(16)) {
                    // Eleven items are shown seven at a time, so listOffset stays in 0..4. Moving
                    // down from the last visible row scrolls the window. At offset 4 the window
                    // returns to 0 as menuIndex wraps from 10 to 0.
                    if (menuIndex == listOffset + 7 - 1) {
                        listOffset = listOffset == 4 ? 0 : ++listOffset;
                    }
                    menuIndex = wrapIndex(++menuIndex, 11);
                    break;
                }
                if (isKeyPressed(1)) {
                    if (menuIndex == listOffset) {
                        // Moving up from the top visible row scrolls back. At offset 0 the window
                        // jumps to 4, matching menuIndex wrapping from 0 to 10.
                        listOffset = listOffset == 0 ? 4 : --listOffset;
                    }
                    menuIndex = wrapIndex(--menuIndex, 11);
                    break;
                }
                if (!isKeyPressed(8448)) break;
                // mainMenuIndex keeps the chosen item. quickMatch is cleared for every item and set
                // again only by item 0.
                mainMenuIndex = menuIndex;
                quickMatch = false;
                switch (menuIndex) {
                    case 0: {
                        quickMatch = true;
                        durationIndex = 0;
                        playMode = 0;
                        // The first pick is redrawn until isLocked is false for it. The second
                        // is drawn from the same range as the first, 0..55 or 56..71, and must
                        // differ from it and also have isLocked false. Neither loop ends until
                        // such a value is drawn.
                        do {
                            GameCanvas.selection[0] = GameCanvas.randomRange(0, 71);
                        } while (GameCanvas.isLocked(GameCanvas.selection[0]));
                        do {
                            if (GameCanvas.selection[0] < 56) {
                                GameCanvas.selection[1] = GameCanvas.randomRange(0, 55);
                                // continue in a do-while jumps to the while condition, so the
                                // range check is redone on every retry.
                                continue;
                            }
                            GameCanvas.selection[1] = GameCanvas.randomRange(56, 71);
                        } while (GameCanvas.selection[0] == GameCanvas.selection[1] || GameCanvas.isLocked(GameCanvas.selection[1]));
                        GameCanvas.loadTeam(0, GameCanvas.selection[0], 0);
                        GameCanvas.loadTeam(1, GameCanvas.selection[1], 0);
                        extraTimeOn = false;
                        penaltiesOn = false;
                        kitChoice = 0;
                        // If both units end up with the same kitColors entry, the second unit
                        // is rebuilt with option 1. kitChoice records this, so screen 104 starts
                        // from unit 0 option 0 and unit 1 option 1.
                        if (kitColors[0] == kitColors[1]) {
                            kitChoice = 1;
                            GameCanvas.loadTeam(1, GameCanvas.selection[1], 1);
                        }
                        GameCanvas.setScreen(104);
                        break;
                    }
                    case 1: {
                        GameCanvas.setScreen(102);
                        playMode = 0;
                        break;
                    }
                    case 2: {
                        showGroupDraw = true;
                        competitionMenu = 0;
                        GameCanvas.setScreen(129);
                        break;
                    }
                    case 3: {
                        competitionMenu = 1;
                        GameCanvas.setScreen(129);
                        break;
                    }
                    case 4: {
                        round = 0;
                        playMode = 2;
                        extraTimeOn = false;
                        penaltiesOn = false;
                        competitionMenu = 2;
                        GameCanvas.setScreen(129);
                        break;
                    }
                    case 5: {
                        shootoutOnly = true;
                        playMode = 0;
                        // durations entries are minutes, so timeLimit is in milliseconds. A value
                        // of 5 gives 300000.
                        timeLimit = durations[0] * 60 * 1000;
                        penaltiesOn = extraTimeOn = true;
                        GameCanvas.setScreen(103);
                        break;
                    }
                    case 6: {
                        GameCanvas.setScreen(131);
                        break;
                    }
                    case 7: {
                        GameCanvas.setScreen(120);
                        break;
                    }
                    case 8: {
                        GameCanvas.setScreen(121);
                        break;
                    }
                    case 9: {
                        GameCanvas.setScreen(119);
                        break;
                    }
                    case 10: {
                        confirmKind = 1;
                        GameCanvas.setScreen(124);
                    }
                }
                break;
            }
            case 102: {
                // Key 256 always confirms here, and key 8192 confirms unless the screen was
                // entered from 120. Any other key goes to the back handling below.
                if (!isKeyPressed(256) && (lastState == 120 || !isKeyPressed(8192))) {
                    if (isKeyPressed(4096)) {
                        GameCanvas.setScreen(lastState);
                        // Going back to screen 110 saves under the same record name that screen
                        // 129 chose for the current competitionMenu.
                        if (lastState == 110) {
                            if (competitionMenu == 0) {
                                if (!tournamentMode) {
                                    GameCanvas.saveGame(false, "cup_sav" + cupType);
                                } else {
                                    GameCanvas.saveGame(false, "go2006_sav");
                                    variant = tournamentStage == 0 ? 1 : 0;
                                }
                            } else if (competitionMenu == 1) {
                                GameCanvas.saveGame(false, "cup_sav" + cupType);
                            } else {
                                GameCanvas.saveGame(false, "league_sav" + variant);
                            }
                        }
                        // Coming from screen 120, both leaving paths copy difficulty into
                        // defaultDifficulty and durationIndex into defaultDuration before saveProgress.
                        if (lastState == 120) {
                            defaultDifficulty = difficulty;
                            defaultDuration = durationIndex;
                            GameCanvas.saveProgress(true);
                        }
                    }
                    break;
                }
                if (lastState == 120) {
                    defaultDifficulty = difficulty;
                    defaultDuration = durationIndex;
                    GameCanvas.saveProgress(true);
                    GameCanvas.setScreen(lastState);
                    break;
                }
                GameCanvas.setScreen(103);
                // durationIndex indexes durations here, so it must stay within that array's length.
                timeLimit = durations[durationIndex] * 60 * 1000;
                if (playMode == 0) {
                    // Only free play sets both flags here, and both take the same value from
                    // extraTimeChoice.
                    penaltiesOn = extraTimeOn = extraTimeChoice == 0;
                }
                break;
            }
            case 103: {
                if (isKeyPressed(8448)) {
                    // In playMode 0 or 1 outside tournamentMode, a cell for which isLocked returns
                    // true cannot be picked. Other modes accept any cell.
                    if (tournamentMode || playMode != 1 && playMode != 0 || !GameCanvas.isLocked(teamGrid[gridRow][gridColumn])) {
                        redraw = true;
                        if (playMode == 1 && pickCount == 0) {
                            byte team = teamGrid[gridRow][gridColumn];
                            if (!tournamentMode && (cupType == 0 || cupType == 3)) {
                                variant = 0;
                                round = 3;
                                GameCanvas.fillEntrants(soundLoops == 0, entrantCount);
                                int found = 0;
                                // This loop has no break because it must also rewrite all
                                // entrantCount entries of bracket to 0, 1, 2 and so on. If the team
                                // appears twice, the last match wins.
                                for (int j = 0; j < entrantCount; j++) {
                                    bracket[j] = (byte)j;
                                    if (entrants[j] != team) continue;
                                    GameCanvas.selection[0] = j;
                                    playerTeamSlot = j;
                                    found = 1;
                                }
                                if (found == 0) {
                                    GameCanvas.placePlayerTeam(team, false);
                                }
                                GameCanvas.setScreen(113);
                                break;
                            }
                            boolean fixedDraw = false;
                            if (!tournamentMode && cupType == 4 && groupDraw == 0) {
                                GameCanvas.fillEntrants(false, entrantCount);
                                fixedDraw = true;
                            } else {
                                GameCanvas.fillEntrants(soundLoops == 0, entrantCount);
                            }
                            int matched = 0;
                            // Unlike the cup loop above, the first match wins here and bracket is
                            // left untouched.
                            for (int i = 0; i < entrantCount; i++) {
                                if (entrants[i] != team) continue;
                                GameCanvas.selection[0] = i;
                                playerTeamSlot = i;
                                matched = 1;
                                break;
                            }
                            if (matched == 0) {
                                GameCanvas.placePlayerTeam(team, fixedDraw);
                            }
                            // Positions come in groups of four, so playerTeamSlot 13 gives playerGroup
                            // 3.
                            playerGroup = playerTeamSlot >> 2;
                            GameCanvas.setScreen(113);
                            break;
                        }
                        if (playMode == 2 && pickCount == 0) {
                            GameCanvas.fillEntrants(soundLoops == 0, entrantCount);
                            byte team;
                            // return, not break, leaves updateState at once. The cursor movement
                            // below is then not processed this frame.
                            if (GameCanvas.isLocked(team = teamGrid[gridRow][gridColumn])) {
                                return;
                            }
                            int found = 0;
                            for (int j = 0; j < entrantCount; j++) {
                                if (entrants[j] != team) continue;
                                GameCanvas.selection[0] = j;
                                playerTeamSlot = j;
                                found = 1;
                                break;
                            }
                            if (found == 0) {
                                GameCanvas.placePlayerTeam(team, false);
                            }
                            GameCanvas.setScreen(113);
                        } else {
                            // pickedCells keeps the cursor row and column of each picked slot at
                            // [2 * slot] and [2 * slot + 1]. The back key uses them to restore the
                            // cursor.
                            GameCanvas.pickedCells[pickCount * 2] = gridRow;
                            GameCanvas.pickedCells[pickCount * 2 + 1] = gridColumn;
                            GameCanvas.selection[pickCount] = teamGrid[gridRow][gridColumn];
                            if (pickCount == 0) {
                                ++pickCount;
                                // The second pick starts in column 1 when the first pick's teamGrid
                                // value is 0, otherwise in column 0. It starts on the row of the
                                // first pick.
                                gridColumn = GameCanvas.selection[0] == 0 ? 1 : 0;
                                GameCanvas.pickedCells[2] = gridRow;
                                GameCanvas.pickedCells[3] = gridColumn;
                                GameCanvas.selection[1] = teamGrid[gridRow][gridColumn];
                                GameCanvas.loadTeam(pickCount, GameCanvas.selection[pickCount], 0);
                            } else {
                                kitChoice = 0;
                                if (kitColors[0] == kitColors[1]) {
                                    kitChoice = 1;
                                    GameCanvas.loadTeam(1, GameCanvas.selection[1], 1);
                                }
                                GameCanvas.setScreen(104);
                            }
                        }
                    }
                } else if (isKeyPressed(4096)) {
                    redraw = true;
                    if (pickCount > 0) {
                        // pickCount is decremented before indexing, so the cursor returns to the
                        // position saved for the previous slot.
                        gridRow = GameCanvas.pickedCells[--pickCount * 2];
                        gridColumn = GameCanvas.pickedCells[pickCount * 2 + 1];
                        GameCanvas.loadTeam(pickCount, teamGrid[gridRow][gridColumn], 0);
                    } else {
                        GameCanvas.setScreen(shootoutOnly ? 101 : 102);
                    }
                }
                // 85 is the sum of the bits 1, 4, 16 and 64 tested one by one below.
                if (pickCount < 2 && isKeyPressed(85)) {
                    redraw = true;
                    if (isKeyPressed(4)) {
                        // The column wraps between firstColumn and lastColumn. Landing on a -1 cell
                        // sends the row to 0.
                        if (++gridColumn > lastColumn) {
                            gridColumn = firstColumn;
                        }
                        if (teamGrid[gridRow][gridColumn] == -1) {
                            gridRow = 0;
                        }
                    } else if (isKeyPressed(64)) {
                        if (--gridColumn < firstColumn) {
                            gridColumn = lastColumn;
                        }
                        if (teamGrid[gridRow][gridColumn] == -1) {
                            gridRow = 0;
                        }
                    } else if (isKeyPressed(1)) {
                        if (gridRow > 0) {
                            --gridRow;
                        }
                    } else if (isKeyPressed(16)) {
                        // In tournamentMode, columns 8 to 15 allow only rows 0 and 1. Elsewhere the
                        // cursor moves down only to row 3 and never onto a -1 cell.
                        if (tournamentMode && gridColumn >> 3 == 1) {
                            if (gridRow < 1) {
                                ++gridRow;
                            }
                        } else if (gridRow < 3 && teamGrid[gridRow + 1][gridColumn] != -1) {
                            ++gridRow;
                        }
                    }
                    // After any move the unit and selection for the active slot follow the cell
                    // under the cursor.
                    GameCanvas.loadTeam(pickCount, teamGrid[gridRow][gridColumn], 0);
                    GameCanvas.selection[pickCount] = teamGrid[gridRow][gridColumn];
                    break;
                }
                break;
            }
            case 104: {
                if (isKeyPressed(8448)) {
                    loadColors();
                    // When homeColor equals awayColor, fixed values replace awayColor and
                    // awayShade so the two sides do not share a fill.
                    if (homeColor == awayColor) {
                        awayColor = 8421504;
                        awayShade = 4210752;
                    }
                    if (!shootoutOnly && !quickMatch) {
                        GameCanvas.setScreen(109);
                        break;
                    }
                    subState = 0;
                    pitchType = GameCanvas.randomRange(0, 1);
                    GameCanvas.setState(6);
                    break;
                }
                if (isKeyPressed(4096)) {
                    if (playMode == 0) {
                        GameCanvas.setScreen(quickMatch ? 101 : 103);
                        break;
                    }
                    if (playMode != 1 && playMode != 2) break;
                    GameCanvas.setScreen(116);
                    break;
                }
                if (!isKeyPressed(68)) break;
                // kitChoice runs 0..3 and packs two options: kitChoice / 2 for unit 0 and
                // kitChoice % 2 for unit 1. For example, 2 gives options 1 and 0.
                kitChoice = isKeyPressed(64) ? --kitChoice : ++kitChoice;
                kitChoice = wrapIndex(kitChoice, 4);
                // In playMode 0, selection holds team values directly. In cup and league modes it
                // holds positions in entrants, so the value is looked up there.
                GameCanvas.loadTeam(0, playMode == 0 ? GameCanvas.selection[0] : entrants[GameCanvas.selection[0]], kitChoice / 2);
                GameCanvas.loadTeam(1, playMode == 0 ? GameCanvas.selection[1] : entrants[GameCanvas.selection[1]], kitChoice % 2);
                break;
            }
            case 105: {
                if (isKeyPressed(4096)) {
                    GameCanvas.setScreen(inMatch ? 3 : 108);
                    markedPlayer = -1;
                    squadTop = 0;
                }
                if (isKeyPressed(16)) {
                    if (menuIndex == squadTop + 10) {
                        squadTop = squadTop == 0 ? 0 : ++squadTop;
                    }
                    menuIndex = wrapIndex(++menuIndex, 11);
                    redraw = true;
                } else if (isKeyPressed(1)) {
                    if (menuIndex == squadTop) {
                        squadTop = squadTop == 0 ? 0 : --squadTop;
                    }
                    menuIndex = wrapIndex(--menuIndex, 11);
                    redraw = true;
                }
                if (isKeyPressed(256)) {
                    // This is a two-press swap, with -1 meaning no row is marked. The first press
                    // marks a row, a second press on another row swaps the two, and pressing the
                    // marked row again clears the mark.
                    if (markedPlayer == -1) {
                        markedPlayer = menuIndex;
                    } else if (markedPlayer != menuIndex) {
                        GameCanvas.swapItems(markedPlayer, menuIndex);
                        markedPlayer = -1;
                    } else if (markedPlayer == menuIndex) {
                        markedPlayer = -1;
                        redraw = true;
                    }
                    redraw = true;
                }
                // Key 512 clears a mark on any row.
                if (!isKeyPressed(512) || markedPlayer < 0) break;
                markedPlayer = -1;
                redraw = true;
                break;
            }
            case 106: {
                if (!isKeyPressed(8448)) break;
                if (playMode == 0) {
                    GameCanvas.setScreen(101);
                    // teamRecords keeps three counters per team starting at 3 * team. Offset 0
                    // counts games where playerTeam scored more, offset 1 level scores, and offset
                    // 2 the rest.
                    if (GameState.homeTeam.score > GameState.awayTeam.score && teamRecords[3 * GameCanvas.selection[0]] < 255) {
                        teamRecords[3 * GameCanvas.selection[0]]++;
                    } else if (GameState.homeTeam.score == GameState.awayTeam.score && teamRecords[3 * GameCanvas.selection[0] + 1] < 255) {
                        teamRecords[1 + 3 * GameCanvas.selection[0]]++;
                    } else if (teamRecords[3 * GameCanvas.selection[0] + 2] < 255) {
                        teamRecords[2 + 3 * GameCanvas.selection[0]]++;
                    }
                } else {
                    if (GameState.homeTeam.score > GameState.awayTeam.score) {
                        GameCanvas.matchResult = 3;
                    } else if (GameState.homeTeam.score == GameState.awayTeam.score) {
                        GameCanvas.matchResult = 2;
                    } else {
                        GameCanvas.matchResult = 1;
                    }
                    // 3 - matchResult maps win/draw/loss (3/2/1) to offsets 0/1/2, the same layout as
                    // the playMode 0 branch. For team 5 with a win the index is 15.
                    if (teamRecords[3 * entrants[GameCanvas.selection[0]] + 3 - GameCanvas.matchResult] < 255) {
                        teamRecords[3 * entrants[GameCanvas.selection[0]] + 3 - GameCanvas.matchResult]++;
                    }
                    if (playMode == 1) {
                        GameCanvas.playCupRound();
                        // With variant 1, round 3 is skipped. That is why screens 113 and 115 test
                        // round == 3 + variant % 2.
                        if (++round == 3 && variant == 1) {
                            ++round;
                        }
                        // Saving stops once round reaches 7 or eliminated is set.
                        if (round < 7 && !eliminated) {
                            GameCanvas.saveGame(true, "cup_sav" + cupType);
                        }
                    } else {
                        GameCanvas.scoreRound();
                        GameCanvas.saveGame(true, "league_sav" + variant);
                    }
                }
                // The unlock path runs only in cup mode with tournamentMode set, after a win (matchResult
                // 3) against a team numbered 32 to 55.
                if (playMode == 1 && tournamentMode && GameCanvas.matchResult == 3 && entrants[GameCanvas.selection[1]] >= 32 && entrants[GameCanvas.selection[1]] < 56) {
                    if (GameCanvas.isLocked(entrants[GameCanvas.selection[1]])) {
                        // Team numbers 32 to 55 map to bits 0 to 23 of lockBits. Clearing the
                        // bit is saved at once with saveLockState.
                        lockBits &= ~ (1 << entrants[GameCanvas.selection[1]] - 32);
                        GameCanvas.saveLockState(true);
                        pendingState = 115;
                        unlockedTeam = entrants[GameCanvas.selection[1]];
                        GameCanvas.loadTeam(1, unlockedTeam, 0);
                        GameCanvas.setScreen(130);
                    } else if (round == 7) {
                        byte team = entrants[playerTeamSlot];
                        lockBits &= ~ (1 << team - 32);
                        GameCanvas.saveLockState(true);
                        pendingState = 111;
                        unlockedTeam = team;
                        GameCanvas.loadTeam(1, unlockedTeam, 0);
                        GameCanvas.setScreen(130);
                    } else {
                        GameCanvas.setScreen(115);
                    }
                } else if (playMode == 1) {
                    GameCanvas.setScreen(115);
                } else if (playMode == 2) {
                    GameCanvas.setScreen(122);
                } else {
                    GameCanvas.setScreen(101);
                }
                // Progress is saved after every result, whatever the mode.
                GameCanvas.saveProgress(true);
                break;
            }
            case 107: {
                if (isKeyPressed(4352)) {
                    // Preset 2 restores the stored savedX and savedY instead of deriving values
                    // from the sliders.
                    if (tacticPreset == 2) {
                        GameState.homeTeam.attackBias = savedX;
                        GameState.homeTeam.defenseBias = savedY;
                    } else {
                        // Subtraction binds tighter than the shift, so the result is (5 -
                        // attackRating) * 2. attackRating 7 and defenseRating 3 give -4 and -4.
                        GameState.homeTeam.attackBias = 5 - attackRating << 1;
                        GameState.homeTeam.defenseBias = defenseRating - 5 << 1;
                    }
                    GameCanvas.setScreen(inMatch ? 3 : 108);
                }
                if (menuIndex == 0 && isKeyPressed(68)) {
                    homeFormation = isKeyPressed(4) ? ++homeFormation : --homeFormation;
                    homeFormation = wrapIndex(homeFormation, formCount);
                    GameState.homeTeam.setFormation(homeFormation);
                    redraw = true;
                }
                if (menuIndex == 1) {
                    if (isKeyPressed(4)) {
                        tacticPreset = wrapIndex(++tacticPreset, 5);
                    } else if (isKeyPressed(64)) {
                        tacticPreset = wrapIndex(--tacticPreset, 5);
                    }
                    // Every preset keeps attackRating + defenseRating at 10. The manual adjustments below
                    // keep the same sum.
                    if (tacticPreset == 4) {
                        attackRating = 10;
                        defenseRating = 0;
                    } else if (tacticPreset == 3) {
                        defenseRating = 3;
                        attackRating = 7;
                    } else if (tacticPreset == 2) {
                        defenseRating = 5;
                        attackRating = 5;
                    } else if (tacticPreset == 1) {
                        defenseRating = 7;
                        attackRating = 3;
                    } else if (tacticPreset == 0) {
                        defenseRating = 10;
                        attackRating = 0;
                    }
                }
                if (menuIndex == 2) {
                    if (isKeyPressed(4) && attackRating < 10) {
                        ++attackRating;
                    } else if (isKeyPressed(64) && attackRating > 0) {
                        --attackRating;
                    }
                    defenseRating = 10 - attackRating;
                } else if (menuIndex == 3) {
                    if (isKeyPressed(4) && defenseRating < 10) {
                        ++defenseRating;
                    } else if (isKeyPressed(64) && defenseRating > 0) {
                        --defenseRating;
                    }
                    attackRating = 10 - defenseRating;
                }
                GameCanvas.moveCursor(2);
                break;
            }
            case 108: {
                GameCanvas.moveCursor(3);
                if (isKeyPressed(8448)) {
                    if (menuIndex == 0) {
                        if (playMode != 0) {
                            pitchType = GameCanvas.randomRange(0, 1);
                        }
                        subState = 0;
                        GameCanvas.setState(6);
                        break;
                    }
                    if (menuIndex == 1) {
                        GameCanvas.setScreen(107);
                        break;
                    }
                    confirmKind = 2;
                    GameCanvas.setScreen(124);
                    break;
                }
                if (!isKeyPressed(4096)) break;
                GameCanvas.setScreen(109);
                break;
            }
            case 109: {
                if (isKeyPressed(8448)) {
                    GameCanvas.setScreen(108);
                    break;
                }
                if (!isKeyPressed(4096)) break;
                GameCanvas.setScreen(104);
                break;
            }
            case 110: {
                GameCanvas.moveCursor(2);
                if (isKeyPressed(4096)) {
                    GameCanvas.setScreen(129);
                    break;
                }
                if (!isKeyPressed(8448)) break;
                if (tournamentMode) {
                    if (menuIndex == 0) {
                        entrantCount = 16;
                        tournamentStage = 0;
                        GameCanvas.resetState();
                        GameCanvas.setScreen(102);
                        // lastState 110 makes screen 102 return here and save when the player
                        // backs out.
                        lastState = 110;
                        knockoutStage = false;
                        variant = tournamentStage == 0 ? 1 : 0;
                        break;
                    }
                    if (tournamentStage == 0 && round > 0 || tournamentStage == 1 && round >= 0) {
                        GameCanvas.setScreen(111);
                        GameCanvas.loadTeam(0, entrants[playerTeamSlot], 0);
                        variant = tournamentStage == 0 ? 1 : 0;
                    }
                } else if (playMode == 1) {
                    if (menuIndex == 0) {
                        entrantCount = cupType == 4 ? 32 : 16;
                        GameCanvas.resetState();
                        GameCanvas.setScreen(102);
                        lastState = 110;
                        knockoutStage = false;
                        break;
                    }
                    if (round > 0) {
                        GameCanvas.setScreen(111);
                        GameCanvas.loadTeam(0, entrants[playerTeamSlot], 0);
                    }
                } else if (menuIndex == 0) {
                    lastState = 110;
                    // variant 0 gives 32 entries and variant 1 gives 16.
                    entrantCount = 32 - variant * 16;
                    GameCanvas.allocateMatrix();
                    GameCanvas.resetOrder();
                    GameCanvas.clearCounts();
                    GameCanvas.buildLeagueSchedule();
                    GameCanvas.setScreen(102);
                } else if (round > 0) {
                    GameCanvas.setScreen(122);
                    GameCanvas.loadTeam(0, entrants[playerTeamSlot], 0);
                }
                break;
            }
            case 111: {
                if (round == 0) {
                    // In the first three rounds the opponent slot is found by arithmetic on
                    // playerTeamSlot. Round 0 pairs neighbours (0↔1, 2↔3), round 1 swaps pairs within
                    // a group of four (0↔2, 1↔3), and round 2 mirrors the group (0↔3, 1↔2). For
                    // playerTeamSlot 5 this gives 4, 7 and 6.
                    opponentSlot = playerTeamSlot + (playerTeamSlot % 2 == 0 ? 1 : -1);
                } else if (round == 1) {
                    opponentSlot = playerTeamSlot % 4 / 2 == 0 ? playerTeamSlot + 2 : playerTeamSlot - 2;
                } else if (round == 2) {
                    opponentSlot = (playerTeamSlot >> 2) * 4 + 3 - playerTeamSlot % 4;
                } else if (round < 7) {
                    if (eliminated) {
                        GameCanvas.setScreen(112);
                        break;
                    }
                    int j;
                    // For rounds 3 to 6, bracket holds the bracket order in groups. This step
                    // finds playerTeamSlot among the powersOfTwo[7 - round] entries that start at
                    // roundOffsets[round - 3]. The opponent is the neighbour in the same even/odd
                    // pair. playerTeamSlot must be in that group, or j stops at the bound and the
                    // partner is read from beyond it.
                    for (j = 0; j < powersOfTwo[7 - round] && bracket[roundOffsets[round - 3] + j] != playerTeamSlot; ++j) {
                    }
                    opponentSlot = bracket[roundOffsets[round - 3] + j + (j % 2 == 0 ? 1 : -1)];
                } else if (round == 7) {
                    if (matchResult == 1) {
                        GameCanvas.setScreen(112);
                        break;
                    }
                    GameCanvas.setScreen(113);
                    GameCanvas.saveProgress(true);
                    break;
                }
                GameCanvas.selection[1] = opponentSlot;
                GameCanvas.loadTeam(1, entrants[GameCanvas.selection[1]], 0);
                // extraTimeOn and penaltiesOn become true only from round 3 on.
                penaltiesOn = extraTimeOn = round > 2;
                if (round != 0 && round <= 2) {
                    GameCanvas.setScreen(114);
                    break;
                }
                if (!tournamentMode && (cupType == 2 || cupType == 3)) {
                    GameCanvas.setScreen(114);
                    break;
                }
                GameCanvas.setScreen(128);
                break;
            }
            case 112: {
                if (isKeyPressed(8448)) {
                    // The first confirm runs cleanup exactly once. A later confirm finishes,
                    // because closingStarted stays set.
                    if (!closingStarted) {
                        closingStarted = true;
                        GameCanvas.resetAnimation();
                        break;
                    }
                    GameCanvas.finishKnockedOutScreen();
                    break;
                }
                break;
            }
            case 113: {
                if (isKeyPressed(8448)) {
                    if (playMode == 1) {
                        if (round == 7) {
                            // Winning round 7 of the first tournament stage starts a second 32-entry
                            // stage with tournamentStage 1. The champion is carried over through
                            // placePlayerTeam.
                            if (tournamentMode && tournamentStage == 0) {
                                byte team = entrants[playerTeamSlot];
                                GameCanvas.setScreen(111);
                                round = 0;
                                entrantCount = 32;
                                tournamentStage = 1;
                                variant = 0;
                                playMode = 1;
                                GameCanvas.resetState();
                                knockoutStage = false;
                                redraw = true;
                                boolean fixedDraw = false;
                                if (groupDraw == 0) {
                                    GameCanvas.fillEntrants(false, entrantCount);
                                    fixedDraw = true;
                                } else {
                                    GameCanvas.fillEntrants(soundLoops == 0, entrantCount);
                                }
                                GameCanvas.placePlayerTeam(team, fixedDraw);
                                playerGroup = playerTeamSlot >> 2;
                                GameCanvas.saveGame(true, "go2006_sav");
                                break;
                            }
                            if (!closingStarted) {
                                closingStarted = true;
                                GameCanvas.resetAnimation();
                                break;
                            }
                            GameCanvas.finishChampionsScreen();
                            break;
                        }
                        // 3 + variant % 2 is round 3 for even variant and round 4 for odd variant,
                        // matching the skip made when round is incremented after a cup result.
                        if (round == 3 + variant % 2) {
                            GameCanvas.setScreen(111);
                            break;
                        }
                        if (round != 0) break;
                        GameCanvas.setScreen(111);
                        break;
                    }
                    if (round == 0) {
                        GameCanvas.setScreen(122);
                        break;
                    }
                    if (!closingStarted) {
                        closingStarted = true;
                        GameCanvas.resetAnimation();
                        break;
                    }
                    GameCanvas.finishChampionsScreen();
                    break;
                }
                break;
            }
            case 114: {
                if (isKeyPressed(8448)) {
                    if (playMode == 1) {
                        if (tournamentMode && tournamentStage != 1 || 0 < round && round < 3) {
                            GameCanvas.setScreen(116);
                        } else {
                            GameCanvas.setScreen(116);
                        }
                        GameCanvas.listCupFixtures();
                        knockoutStage = round >= 3;
                    } else {
                        GameCanvas.setScreen(116);
                        // leagueSavePending is set after the last league round. The next confirm
                        // resets round, saves and returns to screen 101 instead of preparing
                        // another round.
                        if (leagueSavePending) {
                            round = 0;
                            GameCanvas.saveGame(true, "league_sav" + variant);
                            GameCanvas.setScreen(101);
                            leagueSavePending = false;
                        } else {
                            GameCanvas.listLeagueFixtures();
                        }
                    }
                } else if (isKeyPressed(4096)) {
                    GameCanvas.setScreen(101);
                }
                if (playMode != 1) {
                    GameCanvas.moveCursor(entrantCount - 3);
                    break;
                }
                if (isKeyPressed(4)) {
                    // The cup view moves over groups of four, so 32 entries give 8 groups.
                    menuIndex = wrapIndex(++menuIndex, entrantCount >> 2);
                    break;
                }
                if (!isKeyPressed(64)) break;
                menuIndex = wrapIndex(--menuIndex, entrantCount >> 2);
                break;
            }
            case 115: {
                if (!isKeyPressed(8448)) break;
                if (round == 3 + variant % 2 && playMode == 1) {
                    GameCanvas.setScreen(126);
                    break;
                }
                GameCanvas.setScreen(playMode == 1 ? 111 : 114);
                break;
            }
            case 116: {
                if (isKeyPressed(4096)) {
                    GameCanvas.setScreen(114);
                    break;
                }
                if (!isKeyPressed(8448)) break;
                GameCanvas.setScreen(104);
                break;
            }
            case 127: {
                GameCanvas.moveCursor(2);
                if (isKeyPressed(8448)) {
                    pitchType = menuIndex;
                    GameCanvas.setState(6);
                }
                if (!isKeyPressed(4096)) break;
                GameCanvas.setScreen(quickMatch ? 104 : 108);
                break;
            }
            case 121: {
                if (!isKeyPressed(4352)) break;
                GameCanvas.setScreen(inMatch ? 120 : 101);
                break;
            }
            case 120: {
                if (!isKeyPressed(4096)) break;
                if (inMatch) {
                    GameCanvas.setScreen(3);
                    break;
                }
                GameCanvas.setScreen(101);
                break;
            }
            case 119: {
                if (!isKeyPressed(4352)) break;
                GameCanvas.setScreen(101);
                break;
            }
            case 131: {
                if (isKeyPressed(8448)) {
                    if (menuIndex == 2) {
                        subState = 2;
                    } else {
                        subState = 6;
                        GameState.matchMode = menuIndex;
                    }
                    pitchType = GameCanvas.randomRange(0, 1);
                    GameCanvas.setState(6);
                    break;
                }
                if (!isKeyPressed(4096)) break;
                GameCanvas.setScreen(101);
                break;
            }
            case 128: {
                if (!isKeyPressed(8448)) break;
                GameCanvas.setScreen(114);
                break;
            }
            case 126: {
                if (isKeyPressed(8448)) {
                    GameCanvas.setScreen(eliminated ? 112 : 111);
                    break;
                }
                if (isKeyPressed(4)) {
                    menuIndex = wrapIndex(++menuIndex, entrantCount >> 2);
                    break;
                }
                if (!isKeyPressed(64)) break;
                menuIndex = wrapIndex(--menuIndex, entrantCount >> 2);
                break;
            }
            case 122: {
                // After the last league round, round stays at entrantCount - 1 and is not incremented
                // further.
                if (round == entrantCount - 1) {
                    GameCanvas.rankStandings();
                    if (playerRank == 0) {
                        GameCanvas.setScreen(113);
                        break;
                    }
                    GameCanvas.setScreen(114);
                    leagueSavePending = true;
                    break;
                }
                // round is incremented before it is tested, so the first pass prepares round 1
                // instead of playing it.
                ++round;
                if (round == 1) {
                    GameCanvas.listLeagueFixtures();
                    GameCanvas.setScreen(114);
                    break;
                }
                GameCanvas.rankStandings();
                GameCanvas.setScreen(115);
                break;
            }
            case 124: {
                if (isKeyPressed(8448)) {
                    if (menuIndex == 0) {
                        if (confirmKind == 0) {
                            GameCanvas.leaveMatch();
                            nextState = subState == 2 ? 131 : 101;
                            inMatch = false;
                        } else if (confirmKind == 2) {
                            GameCanvas.setScreen(101);
                        } else {
                            GameCanvas.exitGame();
                        }
                    } else if (confirmKind == 2) {
                        GameCanvas.setScreen(108);
                    } else {
                        GameCanvas.setScreen(inMatch ? 3 : 101);
                    }
                }
                GameCanvas.moveCursor(2);
                break;
            }
            case 129: {
                if (isKeyPressed(8448)) {
                    if (competitionMenu == 0) {
                        if (menuIndex == 0) {
                            cupType = 4;
                            playMode = 1;
                            variant = 0;
                            round = 0;
                            entrantCount = 32;
                            GameCanvas.saveGame(false, "cup_sav" + cupType);
                        } else if (menuIndex == 1) {
                            playMode = 1;
                            round = 0;
                            tournamentMode = true;
                            GameCanvas.saveGame(false, "go2006_sav");
                            variant = tournamentStage == 0 ? 1 : 0;
                        }
                    } else if (competitionMenu == 1) {
                        playMode = 1;
                        cupType = menuIndex;
                        // Cup variants 1 and 2 use variant 1, which skips round 3.
                        variant = cupType == 1 || cupType == 2 ? 1 : 0;
                        round = 0;
                        GameCanvas.saveGame(false, "cup_sav" + cupType);
                    } else {
                        // menuIndex 0 sets variant 1 and menuIndex 1 sets variant 0. This choice
                        // also picks the league_sav record name.
                        variant = 1 - menuIndex;
                        round = 0;
                        entrantCount = 32;
                        // playerRank is cleared for a new league and later decides whether its
                        // last round goes to screen 113 or 114.
                        playerRank = 0;
                        GameCanvas.allocateMatrix();
                        GameCanvas.saveGame(false, "league_sav" + variant);
                    }
                    GameCanvas.setScreen(110);
                }
                if (isKeyPressed(4096)) {
                    GameCanvas.setScreen(101);
                    break;
                }
                break;
            }
            case 130: {
                if (isKeyPressed(8448)) {
                    // After an unlock on round 7, the round-7 team at playerTeamSlot may still differ
                    // from the unit just shown. In that case it is unlocked and shown on this same
                    // screen before moving on, so one confirm press handles each unlock.
                    if (round == 7 && unlockedTeam != entrants[playerTeamSlot]) {
                        byte team = entrants[playerTeamSlot];
                        lockBits &= ~ (1 << team - 32);
                        GameCanvas.saveLockState(true);
                        pendingState = 111;
                        unlockedTeam = team;
                        GameCanvas.loadTeam(1, unlockedTeam, 0);
                        break;
                    }
                    GameCanvas.setScreen(pendingState);
                    animFrame = 0;
                }
            }
        }
    }

    public static void setScreen(int state) {
        // resetAnimation is not called when entering or leaving state 3.
        if (frame != 3 && state != 3) {
            resetAnimation();
        }
        closingStarted = false;
        frame = state;
        redraw = true;
        menuIndex = 0;
        tick = 0;
        // The ticker restarts at x 176, the right edge of the 176x208 screen.
        tickerX = WIDTH;
        scrollOffset = 130;
        if (state == 103) {
            gridRow = 0;
            // Mode 0 allows columns 0 to 23. Mode 1 uses 16 to 23 for divisions 2 and 3 and 0 to
            // 15 otherwise. Mode 2 uses 0 to 15 at cup stage 0 and 16 to 23 later. A quick match
            // overrides all of these with 8 to 15.
            if (playMode == 0) {
                gridColumn = 0;
                lastColumn = 23;
            } else if (playMode == 1) {
                if (cupType == 2 || cupType == 3) {
                    gridColumn = 16;
                    lastColumn = 23;
                } else {
                    gridColumn = 0;
                    lastColumn = 15;
                }
            } else if (playMode == 2) {
                gridColumn = variant == 0 ? 0 : 16;
                lastColumn = variant == 0 ? 15 : 23;
            }

            if (tournamentMode) {
                gridColumn = 8;
                lastColumn = 15;
            }

            firstColumn = gridColumn;
            pickCount = 0;
            // Both selections start on the same team, whose graphic is loaded into slot 0 with
            // variant 0.
            selection[0] = selection[1] = teamGrid[gridRow][gridColumn];
            loadTeam(pickCount, selection[0], 0);
        } else {
            if (state != 124 && state != 53) {
                if (state == 106) {
                    scrollOffset = 148;
                } else {
                    if (state == 114 || state == 126) {
                        if (playMode == 1) {
                            // Four steps of playerTeamSlot make one group, so 9 >> 2 gives group 2.
                            playerGroup = playerTeamSlot >> 2;
                            menuIndex = playerGroup;
                        } else {
                            menuIndex = playerRank;
                            // Capped at entrantCount - 4 so that a window of four rows still fits
                            // below the cursor.
                            if (menuIndex > entrantCount - 4) {
                                menuIndex = entrantCount - 4;
                            }
                        }
                        return;
                    }

                    if (state == 101) {
                        menuIndex = mainMenuIndex;
                        shootoutOnly = false;
                        showGroupDraw = false;
                        tournamentMode = false;
                    } else {
                        if (state == 130) {
                            menuCursor = 0;
                            return;
                        }

                        if (state == 125) {
                            if (lastTrophy == 0) {
                                Painter.buildPalette(0, -3, 0, 0, 0, 0, 0);
                                return;
                            }

                            menuIndex = lastTrophy;
                            loadTeam(0, trophyRecords[menuIndex * 2 + 1], 0);
                            return;
                        }

                        if (state == 113) {
                            return;
                        }

                        if (state == 104 && playMode != 0) {
                            // kitChoice packs both kits, with kitChoice / 2 for the first team and
                            // kitChoice % 2 for the second. So 0 means both first kits and 1
                            // switches only the second team.
                            kitChoice = 0;
                            loadTeam(0, entrants[selection[0]], kitChoice / 2);
                            loadTeam(1, entrants[selection[1]], kitChoice % 2);
                            // Both teams wear the same colours: switch the second team to its other kit
                            if (kitColors[0] == kitColors[1]) {
                                kitChoice = 1;
                                loadTeam(1, entrants[selection[1]], 1);
                                return;
                            }
                        } else {
                            if (state == 129) {
                                tournamentMode = false;
                                return;
                            }

                            if (state == 102) {
                                durationIndex = defaultDuration;
                                difficulty = defaultDifficulty;
                                return;
                            }

                            if (state == 110) {
                                eliminated = false;
                            }
                        }
                    }
                }

                return;
            } else {
                menuIndex = 1;
            }

        }

    }

    // Wraps an index into the range [0, size)
    private static int wrapIndex(int index, int size) {
        // Holds only for index no lower than -size. With size 5, -1 gives 4 and 5 gives 0.
        return (index + size) % size;
    }

    private static void moveCursor(int size) {
        // Key code 16 moves forward and code 1 moves back, both wrapping round size.
        if (isKeyPressed(16)) {
            menuIndex = wrapIndex(++menuIndex, size);
            redraw = true;
        } else if (isKeyPressed(1)) {
            menuIndex = wrapIndex(--menuIndex, size);
            redraw = true;
        }

    }

    private static void drawFormation() {
        canvasGraphics.setClip(0, 0, 176, 208);
        drawPanel(97, 46, 81, 144, 10986151, 0);
        if (inMatch) {
            drawSideFlag(0, 104, 51);
        } else {
            drawFlag(canvasGraphics, playMode == 0 ? selection[0] : entrants[selection[0]], 104, 51);
            drawFlagShadow(canvasGraphics, 104, 51, 0);
        }

        drawText(canvasGraphics, teamNames[0], 122, 54, 4, 2);
        if (frame == 105) {
            drawStatChart(comparisonMask, 135, 154, 15, menuIndex == 0 || menuIndex == 11);
            int cursorBase = 0 + menuIndex * 10;

            // Each stat becomes a marker offset of (5 - stat) * 2, so 5 gives 0 pixels and 0 gives
            // 10. Bytes 3 and 2 are passed in that order.
            drawStatShape(135, 154, (5 - playerData[cursorBase + 0]) * 2, (5 - playerData[cursorBase + 1]) * 2, (5 - playerData[cursorBase + 3]) * 2, (5 - playerData[cursorBase + 2]) * 2, false, false);

            if (markedPlayer != -1) {
                int markedBase = 0 + markedPlayer * 10;
                boolean sameSlot = menuIndex == markedPlayer;
                drawStatShape(135, 154, (5 - playerData[markedBase + 0]) * 2, (5 - playerData[markedBase + 1]) * 2, (5 - playerData[markedBase + 3]) * 2, (5 - playerData[markedBase + 2]) * 2, true, sameSlot);
                if (!sameSlot) {
                    drawStatOverlap(135, 154, (5 - playerData[markedBase + 0]) * 2, -(5 - playerData[markedBase + 2]) * 2, (5 - playerData[cursorBase + 0]) * 2, -(5 - playerData[cursorBase + 2]) * 2);
                    drawStatOverlap(135, 154, -(5 - playerData[markedBase + 1]) * 2, -(5 - playerData[markedBase + 2]) * 2, -(5 - playerData[cursorBase + 1]) * 2, -(5 - playerData[cursorBase + 2]) * 2);
                    drawStatOverlap(135, 154, -(5 - playerData[markedBase + 1]) * 2, (5 - playerData[markedBase + 3]) * 2, -(5 - playerData[cursorBase + 1]) * 2, (5 - playerData[cursorBase + 3]) * 2);
                    drawStatOverlap(135, 154, (5 - playerData[markedBase + 0]) * 2, (5 - playerData[markedBase + 3]) * 2, (5 - playerData[cursorBase + 0]) * 2, (5 - playerData[cursorBase + 3]) * 2);
                }
            }

            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(98, 114, 81, 13);
            canvasGraphics.drawLine(105, 101, 171, 101);
            canvasGraphics.drawLine(171, 66, 171, 101);
            canvasGraphics.setColor(0);

            for (int step = 1; step < 5; ++step) {
                canvasGraphics.drawLine(98, 114 - step, 137 - step, 114 - step);
                canvasGraphics.drawLine(138 + step, 101 + step, 171, 101 + step);
            }

            canvasGraphics.setColor(6381153);
            canvasGraphics.drawLine(98, 109, 132, 109);
            canvasGraphics.drawLine(179, 113, 137, 113);
            canvasGraphics.drawLine(133, 109, 137, 113);
            canvasGraphics.drawLine(98, 127, 179, 127);
            // While animStep is 5 or less, a red line grows leftwards by (animStep - 1) *
            // 18 pixels, reaching 72 at step 5. After that the info text scrolls.
            if (animStep - 1 <= 4) {
                canvasGraphics.setColor(15623680);
                canvasGraphics.setClip(98, 113, 81, 15);
                canvasGraphics.drawLine(179 - (animStep - 1) * 18, 121, 179, 121);
            } else {
                String info = getPlayerDescription(menuIndex);
                drawText(canvasGraphics, info, 107 - descriptionScroll, 118, 4, 0);
                if (descriptionScroll < measureWidth(info) + 30) {
                    descriptionScroll += 2;
                } else {
                    // The text is drawn at 107 - descriptionScroll. Once it has left on the left, a
                    // negative offset of the same size places it past the right edge so it scrolls
                    // in again.
                    descriptionScroll = -(measureWidth(info) + 30);
                }

                canvasGraphics.setColor(0);
                // The black bars are 5 pixels high at step 6 and 0 from step 7 on.
                canvasGraphics.fillRect(98, 114, 81, animStep - 4 < 3 ? 7 - (animStep - 4) : 0);
                canvasGraphics.fillRect(98, 121 + (animStep - 4), 81, animStep - 4 < 3 ? 7 - (animStep - 4) : 0);
            }

            ++animStep;
        } else if (frame == 109) {
            drawText(canvasGraphics, strings[103], 133, 109, 1, 2);
            drawText(canvasGraphics, formationNames[0], 133, 120, 1, 2);
            // Frame 109 always shows formation 0 and resets formation on every draw.
            comparisonMask = 0;
            drawStatChart(comparisonMask, 135, 154, 15, false);
            drawStatShape(135, 154, (5 - teamRatings[0][3]) * 2, (5 - teamRatings[0][2]) * 2, (5 - teamRatings[0][1]) * 2, (5 - teamRatings[0][0]) * 2, true, false);
        }

        drawMiniMap(103, 65);
    }

    private static void drawScrollingText(String message) {
        canvasGraphics.setClip(0, 0, 176, 208);
        drawPanel(5, 60, 166, 110, 10986151, 1);
        canvasGraphics.setClip(5, 62, 166, 108);
        canvasGraphics.setColor(16777215);
        // Frame 119 centres the text at x 88 (HCENTER | TOP), while other frames left-align it at
        // x 15 (LEFT | TOP).
        int lines = drawMultilineText(message, frame == 119 ? 88 : 15, scrollOffset, scrollTextLineHeight, 0, 16 | (frame == 119 ? 1 : 4), 0, -1);
        scrollOffset -= 2;
        // The text moves up 2 pixels per frame. Once its last line is above y 50, it restarts at y
        // 170.
        if (scrollOffset + lines * scrollTextLineHeight < 50) {
            scrollOffset = 170;
        }

    }

    private static void drawList() {
        int y = 50;
        // Eleven rows are drawn from squadTop, and rows 0 to 10 are the first eleven.
        for (int row = squadTop; row < squadTop + 11; row++) {
            canvasGraphics.setClip(0, 0, 176, 208);
            if (row < 11) {
                canvasGraphics.setColor((row % 2 == 0) ? 13355465 : 12303291);
                canvasGraphics.fillRect(18, y - 3, 140, 14);
                canvasGraphics.setColor(14736861);
                canvasGraphics.drawLine(32, y - 3, 32, 189);
                canvasGraphics.drawLine(63, y - 3, 63, 189);
            }
            if (frame == 105) {
                if (row == markedPlayer) {
                    canvasGraphics.setColor(15425025);
                    canvasGraphics.fillRect(18, y - 2, 140, 12);
                } else if (row == menuIndex) {
                    canvasGraphics.setColor(16751166);
                    canvasGraphics.fillRect(21, y - 2, 137, 12);
                    canvasGraphics.setColor(15425025);
                    canvasGraphics.drawRect(21, y - 2, 136, 11);
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawLine(20, y - 2, 20, y + 13 - 2);
                } else if (row > 10) {
                    // Bench rows that carry the used mark of 20 or more get their own colour.
                    canvasGraphics.setColor((lineup[row] >= 20) ? 10027008 : ((row % 2 == 1) ? 9013641 : 7500145));
                    canvasGraphics.fillRect(18, y - 3, 140, 14);
                    canvasGraphics.setColor(5658198);
                    canvasGraphics.drawLine(35, y - 3, 35, 189);
                    canvasGraphics.drawLine(51, y - 3, 51, 189);
                }
            }

            canvasGraphics.setColor(row < 11 ? 14736861 : 5658198);
            canvasGraphics.drawLine(18, y - 3, 158, y - 3);
            if (frame == 105) {
                if (row == menuIndex) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawLine(18, y - 3, 157, y - 3);
                } else if (row == menuIndex + 1) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawLine(18, y - 3, 157, y - 3);
                }
            }

            // Positions come from the match team for the first eleven and from stat byte 7 for the
            // bench.
            drawText(canvasGraphics, strings[105 + (row < 11 ? GameState.homeTeam.players[row].position : playerData[0 + row * 10 + 7])], 37, y - 2, 4, 2);
            drawText(canvasGraphics, squadNames[0][row], 68, y - 2, 4, 2);

            canvasGraphics.setClip(20, y - 1, 8, 8);
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(20, y - 1, 8, 8);
            byte form;
            // formImage is a vertical strip of 8-pixel cells shown through an 8x8 clip. Stat byte 4
            // picks the cell, and any value above 2 shows the fourth.
            if ((form = playerData[0 + row * 10 + 4]) == 0) {
                canvasGraphics.drawImage(formImage, 20, y - 1, 20);
            } else if (form == 1) {
                canvasGraphics.drawImage(formImage, 20, y - 1 - 8, 20);
            } else if (form == 2) {
                canvasGraphics.drawImage(formImage, 20, y - 1 - 16, 20);
            } else {
                canvasGraphics.drawImage(formImage, 20, y - 1 - 24, 20);
            }
            y += 13;
        }
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(18, 46, 140, 144);
        canvasGraphics.setColor(0);
        canvasGraphics.drawLine(159, 47, 159, 190);
        canvasGraphics.drawLine(19, 191, 159, 191);
    }

    private static void swapItems(int first, int second) {
        // A bench entry marked with 20 or more cannot move into slots 0 to 10. The larger index is
        // checked for that mark and the smaller one for being in the first eleven.
        if (first != second && ((!(lineup[first > second ? first : second] >= 20 && (first > second ? second : first) < 11)))) {

            // Slots 0 and 11 may only be exchanged with each other: a swap is refused when exactly
            // one of the two indices is 0 or 11. For example, 0 and 5 give 0 % 11 == 0 and 11 * 16
            // % 121 == 55, so it returns. 0 and 11 give 11 * 22 % 121 == 0, so it goes ahead.
            if (!(first * second % 11 != 0 || (first + 11) * (second + 11) % 121 == 0)) {
                return;
            }

            if (inMatch) {
                byte changed = 0;
                byte swap = lineup[first];
                lineup[first] = lineup[second];
                lineup[second] = swap;
                // At most three bench slots may be changed; undo the swap otherwise
                for (int i = 0; i < 5; i++) {
                    // A bench slot counts as changed when it holds a player from the first eleven
                    // or carries the used mark. The swap is undone as soon as a fourth such slot
                    // is found.
                    if (lineup[11 + i] < 11 || lineup[11 + i] >= 20)
                        changed++;
                    if (changed > 3) {
                        swap = lineup[second];
                        lineup[second] = lineup[first];
                        lineup[first] = swap;
                        return;
                    }
                }
            }
            // Stats (10 bytes per player) and names are swapped together, so each slot keeps one
            // player's whole record. Outside a match lineup is not swapped.
            int firstBase = 0 + first * 10;
            int secondBase = 0 + second * 10;

            for (int i = 0; i < 10; ++i) {
                byte swap = playerData[firstBase + i];
                playerData[firstBase + i] = playerData[secondBase + i];
                playerData[secondBase + i] = swap;
            }

            String name = squadNames[0][first];
            squadNames[0][first] = squadNames[0][second];
            squadNames[0][second] = name;
            if (inMatch) {
                lineupChanged = true;
            }
        }
    }

    public static void recordSubstitutions() {
        // With a count of zero nothing is recorded and lineup is left as it is.
        if (substitutionsLeft == 0) {
            return;
        }
        // remaining keeps the starting count, because substitutionsLeft drops during the first loop while
        // the second loop still needs the original. Bench slots fill substitutions from index 3 -
        // substitutionsLeft and first-eleven slots from 6 - remaining. With substitutionsLeft 2 and one exchange,
        // the bench slot goes to substitutions[1] and the first-eleven slot to substitutions[4].
        int remaining = substitutionsLeft;
        for (int i = 0; i < 5; i++) {
            if (lineup[11 + i] < 11) {
                substitutions[3 - substitutionsLeft] = (byte) (11 + i);
                // Adding 20 marks the bench slot as used, so later calls skip it and swapItems
                // will not bring it back into slots 0 to 10.
                lineup[11 + i] += 20;
                substitutionsLeft--;
            }
        }

        for (int i = 0; i < 11; i++) {
            if (lineup[i] > 10) {
                substitutions[6 - remaining] = (byte) i;
                remaining--;
            }
        }

        // Resetting the first eleven to their own indices means the next call sees only exchanges
        // made after this one.
        for (int i = 0; i < 11; i++) {
            lineup[i] = (byte) i;
        }

    }

    private static void drawResults() {
        canvasGraphics.setClip(0, 0, 176, 208);
        drawPanel(20, 67, 136, 100, 10986151, 1);
        drawButton(canvasGraphics, 20, 155, 137, 15);
        String caption;
        if (playMode == 1) {
            int roundOffset;
            if (frame == 115) {
                roundOffset = 4;
            } else {
                roundOffset = 3;
            }

            if (!knockoutStage) {
                caption = strings[91];
            } else {
                // Frame 115 subtracts 4 and other frames subtract 3, so for the same round
                // frame 115 takes the caption one entry earlier.
                caption = strings[92 + round - roundOffset];
            }
        } else {
            caption = strings[21];
        }

        drawText(canvasGraphics, caption, 88, 156, 1, 2);

        // Counts fixtures up to half of entrantCount, stopping at the first home byte of -1. Each
        // fixture takes 4 bytes: home team, away team and the two scores shown in frame 115.
        for (visibleCount = 0; visibleCount < entrantCount >> 1 && fixtures[visibleCount * 4] != -1; ++visibleCount) {
        }

        drawY = scrollOffset;

        for (int i = 0; i < visibleCount; ++i) {
            // In mode 1, before results are ready, a group heading ('A' plus i / 2) comes before
            // each pair of fixtures and adds 28 pixels.
            if (i % 2 == 0 && !knockoutStage && playMode == 1) {
                drawY += 24;
                if (drawY > 67 + glyphHeights[1] && drawY < 147 - glyphHeights[1]) {
                    drawText(canvasGraphics, new StringBuffer().append(strings[90]).append(" ").append((char) (65 + (i >> 1))).toString(), 34, drawY, 4, 2);
                }

                drawY += 4;
            }

            drawY += 15;
            // Only rows between y 79 and 143 are drawn; the rest lie outside the panel.
            if (drawY > 79 && drawY < 143) {
                // The selected team's flag blinks, shown for 5 out of every 10 values of
                // tick.
                if (fixtures[i * 4] != selection[0] || tick % 10 < 5) {
                    drawFlag(canvasGraphics, entrants[fixtures[i * 4]], 31, drawY);
                    drawFrame(canvasGraphics, 31, drawY);
                }

                drawText(canvasGraphics, shortNames[entrants[fixtures[i * 4]]], 53, drawY, 4, 2);
                if (fixtures[i * 4 + 1] != selection[0] || tick % 10 < 5) {
                    drawFlag(canvasGraphics, entrants[fixtures[i * 4 + 1]], 133, drawY);
                    drawFrame(canvasGraphics, 133, drawY);
                }

                drawText(canvasGraphics, shortNames[entrants[fixtures[i * 4 + 1]]], 110, drawY, 4, 2);
                if (frame == 115) {
                    drawText(canvasGraphics, new StringBuffer().append(fixtures[i * 4 + 2]).append(" - ").append(fixtures[i * 4 + 3]).toString(), 89, drawY, 1, 2);
                } else {
                    drawText(canvasGraphics, "    -   ", 88, drawY, 1, 2);
                }
            }
        }

        --scrollOffset;
        // The reset estimates 18 pixels per fixture, or 27 with group headings. For example, 8
        // fixtures without headings restart once scrollOffset drops below 82 - 144 = -62.
        if (scrollOffset + visibleCount * (!knockoutStage && playMode == 1 ? 3 : 2) * 18 / 2 < 82) {
            scrollOffset = 122;
        }

    }

    public static void updateScorerText() {
        int goal;
        // goalLog holds 5 bytes per goal for up to 100 goals, and the index is the latest goal
        // capped at 99. With no goals it would be -1, and the access at -5 throws.
        if ((goal = GameState.homeTeam.score + GameState.awayTeam.score - 1) > 99) {
            goal = 99;
        }

        // When bytes 0 and 2 differ, byte 2 picks the side and the name gets an extra space;
        // otherwise byte 0 picks it. Side 0 is matched through stat byte 8, while side 1 uses byte
        // 1 as a direct index into squadNames[1].
        if (goalLog[goal * 5] != goalLog[goal * 5 + 2]) {
            if (goalLog[goal * 5 + 2] == 0) {
                scorerSide = 0;
                scorerText = findScorerName(goal, scorerSide);
            } else {
                scorerSide = 1;
                scorerText = squadNames[1][goalLog[goal * 5 + 1]];
            }

            scorerText = new StringBuffer().append(scorerText).append(" ").toString();
        } else if (goalLog[goal * 5] == 0) {
            scorerSide = 0;
            scorerText = findScorerName(goal, scorerSide);
        } else {
            scorerSide = 1;
            scorerText = squadNames[1][goalLog[goal * 5 + 1]];
        }

        scorerText = new StringBuffer().append(scorerText).append(" ").append(goalLog[goal * 5 + 3]).append("'").toString();
    }

    private static String findScorerName(int goal, int side) {
        for (int player = 0; player < 11; ++player) {
            if (goalLog[goal * 5 + 1] == playerData[0 + player * 10 + 8]) {
                return new StringBuffer().append(squadNames[side][player]).append(" ").toString();
            }
        }

        // Returns an empty string when no player in the first eleven carries the matching id.
        return "";
    }

    private static void drawMessagePicture(int x, int y) {
        // The clip limits drawing to a 40x45 area at x, y.
        canvasGraphics.setClip(x, y, 40, 45);
        canvasGraphics.drawImage(messagePictureImage, x, y, 0);
    }

    private static void updateTitle(boolean skipRedraw, boolean drawStripes) {
        canvasGraphics.setClip(0, 0, 176, 208);
        if (!skipRedraw && inMatch) {
            redrawDirtyTiles(originX, originY);
            renderEntities();
        }

        if (drawStripes && dimLineImage != null) {
            canvasGraphics.setClip(0, 0, 176, 208);
            // dimLineImage is drawn on every second line from y 31 to the bottom of the screen.
            for (int y = 31; y < 208; y += 2)
                canvasGraphics.drawImage(dimLineImage, 0, y, 0);
        }
        if (frame == 108) {
            tickerText = new StringBuffer().append(teamNames[0]).append(" ").append(strings[303]).append(" ").append(teamNames[1]).toString();
            return;
        }
        if (frame == 3) {
            if (subState == 2) {
                tickerText = strings[23];
                return;
            }
            tickerText = new StringBuffer().append(teamNames[0]).append(" ").append(strings[303]).append(" ").append(teamNames[1]).append("    ").append(minutes).append("'").append("    ").append(GameState.homeTeam.score).append(" : ").append(GameState.awayTeam.score).append("    ").toString();
            int goalCount;
            // Capped at 100, the number of goals goalLog can describe.
            if ((goalCount = GameState.homeTeam.score + GameState.awayTeam.score) > 100) {
                goalCount = 100;
            }

            for (int goal = 0; goal < goalCount; ++goal) {
                if (goalLog[goal * 5] != goalLog[goal * 5 + 2]) {
                    tickerText = new StringBuffer().append(tickerText).append(" ").toString();
                    if (goalLog[goal * 5 + 2] == 0) {
                        for (int player = 0; player < 11; ++player) {
                            if (goalLog[goal * 5 + 1] == playerData[0 + player * 10 + 8]) {
                                tickerText = new StringBuffer().append(tickerText).append(squadNames[0][player]).append(" ").toString();
                                break;
                            }
                        }
                    } else {
                        tickerText = new StringBuffer().append(tickerText).append(squadNames[1][goalLog[goal * 5 + 1]]).append(" ").toString();
                    }
                } else if (goalLog[goal * 5] == 0) {
                    for (int player = 0; player < 11; ++player) {
                        if (goalLog[goal * 5 + 1] == playerData[0 + player * 10 + 8]) {
                            tickerText = new StringBuffer().append(tickerText).append(squadNames[0][player]).append(" ").toString();
                            break;
                        }
                    }
                } else {
                    tickerText = new StringBuffer().append(tickerText).append(squadNames[1][goalLog[goal * 5 + 1]]).append(" ").toString();
                }

                // A minute of -1 or -2 is shown as "--".
                tickerText = new StringBuffer().append(tickerText).append(" ").append(goalLog[goal * 5 + 3] == -1 || goalLog[goal * 5 + 3] == -2 ? "--  " : new StringBuffer().append("").append(goalLog[goal * 5 + 3]).append("'  ").toString()).toString();
            }
            return;
        }
        // Frame 114 shows texts[149] only in mode 2. In mode 1 before round 3 it shows texts[150],
        // and otherwise the default.
        if (frame == 101 || frame == 110 || frame == 124 || frame == 114 && playMode == 2 || frame == 131) {
            tickerText = strings[149];
        } else if (frame == 114 && round < 3 && playMode == 1) {
            tickerText = strings[150];
        } else if (frame == 102 || frame == 107) {
            tickerText = strings[151];
        } else {
            if (frame == 103) {
                // Columns 8 to 15 show one of two hints, chosen by whether gridRow is below 2.
                if (gridColumn > 7 && gridColumn < 16) {
                    tickerText = strings[277 + (gridRow < 2 ? 0 : 1)];
                } else {
                    tickerText = strings[154];
                }
            } else if (frame == 104) {
                tickerText = strings[155];
            } else if (frame == 121 || frame == 119) {
                tickerText = strings[153];
            } else if (frame == 125) {
                tickerText = strings[156];
            } else if (frame == 105) {
                // The ~ in the text is replaced with substitutionsLeft.
                tickerText = replaceFirst(strings[275], '~', new StringBuffer().append("").append(substitutionsLeft).toString());
            } else {
                tickerText = strings[148];
            }
        }
    }

    private static void drawHeader(String title, boolean showRightKey, boolean showLeftKey) {
        drawHeader(canvasGraphics);
        drawText(canvasGraphics, title, 88, 6, 1, 0);
        if (showRightKey) {
            // The right label uses texts[0] on frame 114, and the left label uses texts[12] on
            // frame 120.
            drawText(canvasGraphics, strings[frame == 114 ? 0 : 142], 173, 196, 8, 3);
        }

        if (showLeftKey) {
            drawText(canvasGraphics, strings[frame == 120 ? 12 : 141], 3, 196, 4, 3);
        }

    }

    /**
     * The precedence is note, then status, then position. A note code of 1 maps to strings[196]
     * and a status of 1 to strings[184], so both codes are 1-based and 0 means "none".
     */
    private static String getPlayerDescription(int slot) {
        byte note = (byte) (playerData[slot * 10 + 5] & 63);
        byte status = (byte) (playerData[slot * 10 + 6] >> 4 & 15);
        byte position = playerData[slot * 10 + 7];
        if (note != 0) {
            return strings[196 + note - 1];
        }
        if (status != 0) {
            return strings[184 + status - 1];
        }
        byte pace = playerData[slot * 10 + 0];
        byte attack = playerData[slot * 10 + 2];
        byte defence = playerData[slot * 10 + 3];
        if (position == 0) {
            if (! (defence == 2 || defence == 3)) {
                return strings[213];
            }
            return strings[212];
        } else if (position == 1) {
            if (pace == 1) {
                return strings[214];
            }
            if (pace == 0) {
                return strings[215];
            }
            if (defence == 3) {
                return strings[216];
            }
            if (defence == 2) {
                return strings[217];
            }
            if (defence == 1) {
                return strings[218];
            }
            if (defence == 0) {
                return strings[219];
            }
        } else if (position == 2) {
            if (attack > defence) {
                if (defence == 3) {
                    return strings[220];
                }
                if (defence == 2) {
                    return strings[221];
                }
                return strings[222];
            }
            if (attack == 3) {
                return strings[223];
            }
            if (attack == 2) {
                return strings[224];
            }
            return strings[225];
        } else if (position == 3) {
            if (pace == 1) {
                return strings[226];
            }
            if (pace == 0) {
                return strings[227];
            }
            if (attack == 3) {
                return strings[228];
            }
            if (attack == 2) {
                return strings[229];
            }
            if (attack == 1) {
                return strings[230];
            }
            if (attack == 0) {
                return strings[231];
            }
        }
        // This is reached for any position outside 0..3, or for a position 1 or 3 record whose pace and
        // value match no branch.
        return "Error , please contact Jan Kowal and Mira Lund";
    }

    /**
     * Each call moves the text 3 px left. The value returned by drawText is added to tickerX, and
     * once that sum drops below zero the text restarts at the right edge (x = 176).
     */
    private static void drawTicker() {
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 23, 176, 14);
        canvasGraphics.setClip(0, 23, 176, 14);
        tickerWidth = drawText(canvasGraphics, tickerText, tickerX, 24, 4, 0);
        tickerX -= 3;
        if (tickerX + tickerWidth < 0) {
            tickerX = 176;
        }
        // The full-screen clip is restored so that later drawing is not confined to the ticker
        // strip.
        canvasGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * This returns the number of '^'-separated lines. An empty string gives 0, and a trailing '^'
     * adds no extra line. Lines outside 0 < y < 208 are not drawn but still advance y and the
     * count.
     */
    private static int drawMultilineText(String text, int x, int y, int lineHeight, int shadow, int anchor, int style, int visibleLines) {
        int start = 0;
        int length = text.length();
        int lineNo = 0;
        canvasGraphics.setFont(font);
        while (start < length) {
            int end;
            // lines are separated by '^'
            if ((end = text.indexOf(94, start)) == -1) {
                end = length;
            }
            if (y > 0 && y < 208) {
                String str = text.substring(start, end);
                // In frames 119, 121 and -1 the colour is forced to white here. In every other
                // frame the caller's current colour is used.
                if (frame == 119 || frame == 121 || frame == -1) {
                    // The seventh line (lineNo 6) gets appVersion appended, except in frame 121.
                    if (lineNo == 6 && frame != 121) {
                        str = new StringBuffer().append(str).append(appVersion).toString();
                    } else if (str.indexOf("2006 GAMELOFT") != -1) {
                        str = new StringBuffer().append("\u00a9 ").append(str).toString();
                    }
                    canvasGraphics.setColor(16777215);
                    // a leading '-' marks a highlighted line
                    if (str.length() != 0 && str.charAt(0) == 45) {
                        canvasGraphics.setColor(16776960);
                        str = str.substring(1, str.length());
                    }
                }
                if (shadow == 0) {
                    if (frame == -1) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.setClip(0, 0, 176, 208);
                    }
                    canvasGraphics.drawString(str, x, y, anchor);
                } else if (visibleLines == -1) {
                    drawText(canvasGraphics, str, x, y, anchor, style);
                } else if (y >= menuCursor && y <= menuCursor + lineHeight * (visibleLines - 1)) {
                    drawText(canvasGraphics, str, x, y, anchor, style);
                }
            }
            y += lineHeight;
            start = end + 1;
            lineNo++;
        }
        return lineNo;
    }

    /**
     * A blinkTick of 0 means the popup is hidden.
     */
    private static void drawProgressPopup() {
        if (blinkTick == 0) {
            return;
        }
        canvasGraphics.setClip(0, 0, 176, 208);
        if (compact) {
            fillScreen(0);
            canvasGraphics.drawImage(logoImage, 88, 80, 17);
            // The bar starts 11/31 full and is full once blinkTick reaches 20.
            drawProgressBar(58, 150, 60, blinkTick + 11, 31);
            return;
        }
        if (overlayVisible) {
            overlayVisible = false;
        }
        canvasGraphics.setColor(8355711);
        canvasGraphics.fillRect(30, 98, 116, 14);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(30, 112, 116, 12);
        drawFrameBorder(29, 97, 118, 28);
        canvasGraphics.setColor(16777215);
        drawText(canvasGraphics, strings[163], 88, 100, 1, 0);
        if (blinkTick != 0) {
            drawProgressBar(48, 116, 80, blinkTick, 22);
        }
    }

    /**
     * The picture group changes every 15 ticks, so tipIndices must cover blinkTick / 15 for the
     * largest tick used.
     */
    private static void drawDetailPanel() {
        if (blinkTick == 0) {
            return;
        }
        fillScreen(1717547);
        drawPanel(3, 55, 169, 112, 8355711, 1);
        drawButton(canvasGraphics, 3, 55, 170, 15);
        canvasGraphics.setColor(3355443);
        canvasGraphics.fillRect(4, 156, 167, 11);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawLine(4, 156, 171, 156);
        drawText(canvasGraphics, strings[112], 88, 56, 1, 0);
        int tip = tipIndices[blinkTick / 15];
        drawMultilineText(strings[tip + 164], 16, 73, 13, 1, 4, 0, -1);
        if (subState == 2) {
            drawText(canvasGraphics, strings[44], 88, 143, 1, 0);
        } else if (subState == 6) {
            drawText(canvasGraphics, strings[42 + GameState.matchMode], 88, 143, 1, 0);
        } else if (blinkTick < 10) {
            if (teamNames[0] != null) {
                drawText(canvasGraphics, new StringBuffer().append(teamNames[0]).append(" ").append(strings[303]).append(" ").append(teamNames[1]).toString(),
                        88, 143, 1, 0);
            }
        } else if ((blinkTick - 10) / 3 < 11) {
            drawText(canvasGraphics, squadNames[0][(blinkTick - 10) / 3], 88, 143, 1, 0);
        }
        // A max of 42 matches the last tick of the name cycle above.
        drawProgressBar(48, 160, 80, blinkTick, 42);
        if (animationData == null || tip >= animationData.length || animationData[tip] == null) {
            return;
        }
        // Each entry's bytes are used as follows: [0] is the actor index, [1..2] and [4..5] are
        // shorts, [3] and [7] are passed through, and [6] == 1 sets a flag.
        for (int i = 0; i < animationData[tip].length; i++) {
            Team.teams[animationData[tip][i][0]].draw(canvasGraphics, animationData[tip][i][3], readShort(animationData[tip][i], 4), animationData[tip][i][
                    6] == 1, false, readShort(animationData[tip][i], 1), animationData[tip][i][7]);
        }
    }

    /**
     * The max must not be 0, and cur is clamped to it. The fill is cur*w/max, so cur 11, max 22
     * and w 80 give 40 px.
     */
    private static void drawProgressBar(int x, int y, int w, int cur, int max) {
        canvasGraphics.setClip(0, 0, 176, 208);
        if (compact) {
            canvasGraphics.setColor(8355711);
            // Inside this branch compact is true, so the height is always 2.
            canvasGraphics.fillRect(x, y + 2, w, (compact ? 1 : 0) + 1);
            canvasGraphics.setColor(16741378);
            if (cur > max) {
                cur = max;
            }
            canvasGraphics.fillRect(x, y + 2, (cur * w) / max, (compact ? 1 : 0) + 1);
            canvasGraphics.setColor(13421772);
            canvasGraphics.drawRect(x - 2, y, w + 3, (compact ? 1 : 0) + 4);
            return;
        }
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(x, y, w, 4);
        canvasGraphics.setColor(0);
        canvasGraphics.drawRect(x, y, w - 1, 3);
        canvasGraphics.setColor(16741378);
        if (cur > max) {
            cur = max;
        }
        // Two pixels are taken off so the fill stays inside the 1 px border. At cur 0 the width is
        // negative and fillRect draws nothing.
        canvasGraphics.fillRect(x + 1, y + 1, (cur * w) / max - 2, 2);
    }

    private static void drawSeparator(int y, int height) {
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.setColor(6710886);
        canvasGraphics.fillRect(0, y, 176, height);
        canvasGraphics.setColor(16777215);
        // The white then black lines under the bar give a bevel edge.
        canvasGraphics.drawLine(0, y + height, 176, y + height);
        canvasGraphics.setColor(0);
        canvasGraphics.drawLine(0, y + height + 1, 176, y + height + 1);
    }

    /**
     * This advances animFrame by one per call. The caller must reset animFrame, scrollX and
     * scrollY before replaying. Lines grow 36 px per frame from opposite edges and meet by frame
     * 5. The band narrows 6 px per frame during frames 18..22, then the top line slides right 88
     * px per frame.
     */
    private static void drawSlideBanner(String str) {
        canvasGraphics.setClip(0, 65, 176, 31);
        if (animFrame < 23) {
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawLine(0, 65 + scrollX, animFrame * 36, 65 + scrollX);
            canvasGraphics.drawLine(176 - animFrame * 36, 94 - scrollX, 176, 94 - scrollX);
        } else {
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawLine(scrollY, 65 + scrollX, 176, 65 + scrollX);
        }
        if (animFrame > 4) {
            canvasGraphics.setColor(GameState.phase == 8 || GameState.phase == 5 ? 16752128 : 6381153);
            canvasGraphics.fillRect(0, 66 + scrollX, 176, 28 - scrollX * 2);
            canvasGraphics.setClip(0, 46, 176, 208);
            if (animFrame < 17) {
                canvasGraphics.drawImage(bannerPictureImage, 128, 46, 0);
            }
            if (animFrame < 18) {
                drawText(canvasGraphics, str, 65, 80, 1, 0);
            }
            if (animFrame > 17 && animFrame < 23) {
                scrollX += 3;
            }
            if (animFrame > 22) {
                scrollY += 88;
            }
        }
        animFrame++;
    }

    private static void drawScoreBanner() {
        if (subState == 2) {
            return;
        }
        canvasGraphics.setClip(0, 0, 176, 208);
        animateBars(164, 29, 50, 16752128);
        if (animFrame > 4 && animFrame < 45) {
            drawSideFlag(0, 43, 172);
            drawFlagShadow(canvasGraphics, 43, 172, 0);
            drawSideFlag(1, 118, 172);
            drawFlagShadow(canvasGraphics, 118, 172, 0);
            drawText(canvasGraphics, shortNames[playMode == 0 ? selection[0] : entrants[selection[0]]], 40, 172, 8, 0);
            drawText(canvasGraphics, shortNames[playMode == 0 ? selection[1] : entrants[selection[1]]], 136, 172, 4, 0);
            // In mode 1 the score of the side not on turn blinks: it is hidden for 3 of every 6
            // timer ticks.
            if (GameState.phase != 1 || GameState.turn == 0 || GameState.timer % 6 < 3) {
                // Two-digit scores shift 4 px so both scores stay balanced around the colon at x =
                // 89.
                drawText(canvasGraphics, new StringBuffer().append("").append(GameState.homeTeam.score).toString(), 88 - (GameState.homeTeam.score > 9 ? 4 : 8),
                        172, 8, 0);
            }
            if (GameState.phase != 1 || GameState.turn == 1 || GameState.timer % 6 < 3) {
                drawText(canvasGraphics, new StringBuffer().append("").append(GameState.awayTeam.score).toString(), 88 + (GameState.awayTeam.score > 9 ? 6 : 10),
                        172, 4, 0);
            }
            drawText(canvasGraphics, ":", 89, 172, 1, 0);
        }
    }

    private static void drawTimedMessage() {
        // Mode 6 shows the message after 40 timer ticks. Other modes wait 240.
        if (GameState.phase == 6) {
            if (GameState.timer <= 40) {
                return;
            }
        } else if (GameState.timer <= 240) {
            return;
        }
        recordSubstitutions();
        animateBars(151, 45, 35, 8355711);
        if (animFrame > 4 && animFrame < 30) {
            if (count == substitutionsLeft) {
                drawMultilineText(messageText, 50, 156, 13, 1, 4, 0, -1);
            } else {
                drawRoster(0, animFrame < 17 ? 3 : 0);
                // Resetting count at frame 29 means the roster is shown only once for each change
                // of count.
                if (animFrame == 29 && count != substitutionsLeft) {
                    count = substitutionsLeft;
                }
            }
            drawMessagePicture(5, 141);
        }
    }

    private static void drawRoster(int side, int mode) {
        canvasGraphics.setClip(0, 0, 176, 208);
        drawPatternedBox(8, 33, 160, 92);
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(62, 97, 52, 28);
        canvasGraphics.drawArc(62, 7, 52, 52, 180, 180);
        drawStatusDot(88, 115, 0, false);
        // Unit 0 is skipped, so only units 1..10 get dots.
        for (int i = 1; i < 11; i++) {
            int dotX;
            int dotY;
            boolean dotOn;
            GameEngine unit;
            if ((unit = GameState.teams[0].players[i]).position == 3) {
                dotY = unit.formLine - 6;
            } else if (unit.position == 2) {
                dotY = unit.formCol;
            } else {
                dotY = unit.formHome;
            }
            // A 33-unit range (1056/32) maps onto the 92 px box height. A value of 11 gives 30 px,
            // and the final dotY is 64 - 30 = 34.
            int dotSize = (32 * dotY) * 92 / 1056;
            // 21 units (672/32) span the 160 px box width, centred at x = 87. For example, row 5
            // gives 38, so x = 125.
            dotX = (32 * unit.formRow) * 160 / 672;
            dotX = ((dotX - 1) + 80) + 8;
            dotY = ((dotSize + 15) + 46);
            dotY = (92 - dotY) + 33;
            dotOn = false;
            int j = 0;
            while (j < count - substitutionsLeft) {
                // A unit is highlighted if it came on in one of the last count - substitutionsLeft
                // substitutions (entries 3..5 hold the first-eleven slots).
                if (substitutions[j + 6 - count] == i) {
                    dotOn = true;
                    break;
                }
                j++;
            }
            drawStatusDot(dotX, dotY, unit.position, dotOn);
        }
        drawSideFlag(side, 50, 167);
        canvasGraphics.setColor(13421772);
        for (int i = 0; i < count - substitutionsLeft; i++) {
            // Mode 3 selects the lighter colours, the green band pointing the other way, and a
            // style of 2. The mode value also shifts which flags entry each row reads.
            canvasGraphics.setColor(mode == 3 ? 13421772 : 10066329);
            canvasGraphics.setClip(50, 162, 126, 34);
            canvasGraphics.fillRect(68, 165 + 8 * i, 88, 8);
            canvasGraphics.setColor(mode == 3 ? 39168 : 16737792);
            Painter.fillTriangle(canvasGraphics, 143, (171 + 8 * i) - (mode == 3 ? 0 : 5), 152, (171 + 8 * i) - (mode == 3 ? 0 : 5), 147, (171 + 8 * i) - (mode ==
                    3 ? 5 : 0), mode == 3 ? 39168 : 16737792);
            drawText(canvasGraphics, new StringBuffer().append(strings[(playerData[(substitutions[(i + mode) + 3 - count] * 10) + 7] + 105)]).append("    ").append(
                    squadNames[0][substitutions[(i + mode) + 3 - count]]).toString(), 70, 166 + 8 * i, 4, mode == 3 ? 2 : 0);
        }
    }

    /**
     * This is a 1 px outline with each corner cut by a single diagonal pixel.
     */
    private static void drawFrameBorder(int x, int y, int w, int h) {
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawLine(x, y + 2, x, (y + h) - 3);
        canvasGraphics.drawLine((x + w) - 1, y + 2, (x + w) - 1, (y + h) - 3);
        canvasGraphics.drawLine(x + 2, y, (x + w) - 3, y);
        canvasGraphics.drawLine(x + 2, (y + h) - 1, (x + w) - 3, (y + h) - 1);
        canvasGraphics.drawLine(x + 1, y + 1, x + 1, y + 1);
        canvasGraphics.drawLine((x + w) - 2, y + 1, (x + w) - 2, y + 1);
        canvasGraphics.drawLine(x + 1, (y + h) - 2, x + 1, (y + h) - 2);
        canvasGraphics.drawLine((x + w) - 2, (y + h) - 2, (x + w) - 2, (y + h) - 2);
    }

    /**
     * Rows are 17 px tall. The row at menuIndex is drawn as selected, and shadeOddRows darkens every
     * odd row.
     */
    private static void drawPanelBox(int x, int y, int w, int rows, int colX, int colW, boolean showColumn, boolean shadeOddRows) {
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.setColor(16777215);
        menuTop = y + 2;
        canvasGraphics.setColor(5592405);
        canvasGraphics.fillRect(x + 1, y + 1, w - 1, (17 * rows) - 1);
        if (shadeOddRows) {
            for (int i = 1; i < rows; i += 2) {
                canvasGraphics.setColor(3355443);
                canvasGraphics.fillRect(x + 1, (y + 1) + 17 * i, w - 1, 17);
            }
        }
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(x, y, w, 17 * rows);
        canvasGraphics.setColor(0);
        canvasGraphics.drawLine(x + 1, (y + 17 * rows) + 1, (x + w) + 0, (y + 17 * rows) + 1);
        canvasGraphics.drawLine((x + w) + 1, y + 1, (x + w) + 1, (y + 17 * rows) + 1);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(x, y + 17 * menuIndex, w, 17);
        canvasGraphics.setColor(15425025);
        canvasGraphics.drawRect(x + 1, (y + 17 * menuIndex) + 1, w - 2, 15);
        canvasGraphics.setColor(16752128);
        canvasGraphics.fillRect(x + 2, (y + 17 * menuIndex) + 2, w - 3, 14);
        if (!showColumn) {
            return;
        }
        int i = 0;
        while (i < rows) {
            // Frame 120 draws the input column only on the first three rows, or only on the first
            // row when rows is 2.
            if (frame != 120 || i <= 2 && (rows != 2 || i <= 0)) {
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(x + colX, (y + 2) + 17 * i, colW, 14);
                canvasGraphics.setColor(0);
                canvasGraphics.drawLine(x + colX, (y + 2) + 17 * i, x + colX, ((y + 2) + 17 * i) + 12);
                canvasGraphics.drawLine(x + colX, (y + 2) + 17 * i, (x + colX) + colW, (y + 2) + 17 * i);
            }
            i++;
        }
    }

    private static void drawMiniMap(int x, int y) {
        canvasGraphics.setClip(0, 0, 176, 208);
        // Seven stripes, each 5 px (35/7), alternate between progressColors[0] and progressColors[1].
        for (int i = 0; i < 7; i++) {
            canvasGraphics.setColor(progressColors[i % 2]);
            canvasGraphics.fillRect(x, y + ((i * 35) / 7), 67, 5);
        }
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(x, y, 67, 35);
        canvasGraphics.drawLine(x + 33, y, x + 33, y + 35);
        canvasGraphics.drawRect(x, y + 10, 8, 15);
        canvasGraphics.drawRect((x + 67) - 8, y + 10, 8, 15);
        canvasGraphics.drawArc((x + 33) - 8, (y + 17) - 8, 16, 16, 0, 360);
        for (int i = 0; i < 11; i++) {
            int kindIcon;
            int px;
            int py;
            if (i == 0) {
                // Unit 0 sits at a fixed spot 32 px left of the map centre.
                px = -32;
                py = 0;
                kindIcon = 16;
            } else {
                GameEngine unit;
                int col = (unit = GameState.teams[0].players[i]).formCol;
                if (unit.position == 3) {
                    kindIcon = 17;
                } else if (unit.position == 2) {
                    kindIcon = 18;
                } else {
                    kindIcon = 16;
                }
                // Unlike the roster, the map uses col for x (1056 -> 67 px) and row for y (672 ->
                // 35 px).
                px = (32 * col) * 67 / 1056;
                py = (32 * unit.formRow) * 35 / 672;
            }
            // Each marker is clipped to a 3x3 square around its point.
            canvasGraphics.setClip(((px - 1) + 33) + x, ((py - 1) + 17) + y, 3, 3);
            // In frame 105 the unit at menuIndex is drawn with the hero's pose 19 and the one at
            // markedPlayer with pose 20. The shared rival sprite is re-posed before every draw.
            if (i == menuIndex && frame == 105) {
                Actor.arrowSprite.setAnimation(19, false);
                Actor.arrowSprite.update();
                Actor.arrowSprite.sprite.draw(canvasGraphics, (px + 33) + x, ((py + 17) + y) + 2, false, false, Actor.arrowSprite.frame, 0);
            } else if (i == markedPlayer && frame == 105) {
                Actor.indicator.setAnimation(20, false);
                Actor.indicator.sprite.draw(canvasGraphics, (px + 33) + x, ((py + 17) + y) + 2, false, false, Actor.indicator.frame, 0);
            } else {
                Actor.indicator.setAnimation(kindIcon, false);
                Actor.indicator.sprite.draw(canvasGraphics, (px + 33) + x, ((py + 17) + y) + 2, false, false, Actor.indicator.frame, 0);
            }
        }
        // Frames 107 and 109 hide slots 11..15.
        if (frame == 107 || frame == 109) {
            return;
        }
        // Slots 11..15 form a row 5 px apart at x = 147, with their kind taken from record byte 7.
        for (int i = 11; i < 16; i++) {
            canvasGraphics.setClip(147 + ((i - 11) * 5), 102, 3, 3);
            if (i == menuIndex && frame == 105) {
                Actor.arrowSprite.setAnimation(19, false);
                Actor.arrowSprite.update();
                Actor.arrowSprite.sprite.draw(canvasGraphics, 147 + ((i - 11) * 5), 104, false, false, Actor.arrowSprite.frame, 0);
            } else if (i == markedPlayer && frame == 105) {
                Actor.indicator.setAnimation(20, false);
                Actor.indicator.sprite.draw(canvasGraphics, 147 + ((i - 11) * 5), 104, false, false, Actor.indicator.frame, 0);
            } else {
                byte kind;
                int icon;
                if ((kind = playerData[(i * 10) + 7]) == 3) {
                    icon = 17;
                } else if (kind == 2) {
                    icon = 18;
                } else {
                    icon = 16;
                }
                Actor.indicator.setAnimation(icon, false);
                Actor.indicator.sprite.draw(canvasGraphics, 147 + ((i - 11) * 5), 104, false, false, Actor.indicator.frame, 0);
            }
        }
    }

    /**
     * Each stage is 6 px wide, so 10 stages fill 60 of the 61 px. Each stage shifts the green
     * channel by 24 (6144 = 24 << 8). Side 0 runs from blue 255 toward 0x00D8FF, and side 1 from
     * yellow toward 0xFF2700.
     */
    private static void drawStrengthBar(int x, int y, int side, int stages) {
        int baseColor = side == 0 ? 255 : 16776960;
        int step = side == 0 ? 6144 : -6144;
        canvasGraphics.setClip(x - 1, y - 1, 63, 8);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(x, y, 61, 6);
        for (int j = 0; j < stages; j++) {
            canvasGraphics.setColor(baseColor + (j * step));
            canvasGraphics.fillRect(x + (j * 6), y, 6, 6);
            canvasGraphics.setColor(0);
            canvasGraphics.drawRect(x + (j * 6), y, 6, 5);
        }
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(x - 1, y - 1, 62, 7);
    }

    /**
     * In frame 101 this shows a 7-item window starting at listOffset. Otherwise it draws items 0
     * up to itemCount - 1. Text comes from strings[firstString + i] and is shifted right by indent +
     * 5.
     */
    private static void drawSelectableList(Graphics graphics, int x, int y, int itemCount, int selected, int firstString, int indent) {
        int first = 0;
        if (frame == 101) {
            first = listOffset;
        }
        for (int i = first; i < (frame == 101 ? listOffset + 7 : itemCount); i++) {
            graphics.setClip(x, y, 110, 16);
            // The image holds two 16 px rows. The top row is drawn for the selected item and the
            // lower row, shifted up 16, for the others.
            graphics.drawImage(menuEntryImage, x - 10, y - (selected == i ? 0 : 16), 0);
            if (selected == i) {
                graphics.setClip((x - 8) - blinkStep, y, 10, 16);
                graphics.drawImage(menuEntryImage, (x - 8) - blinkStep, y, 0);
                // The extra piece on the selected item cycles through offsets 0..3, advancing one
                // step per draw.
                blinkStep = blinkStep < 3 ? blinkStep + 1 : 0;
            }
            drawText(graphics, strings[firstString + i], (x + indent) + 5, y + 2, 4, selected == i ? 2 : 0);
            y += 19;
        }
    }

  private static void drawHeader(Graphics g) {
    g.setClip(0, 0, WIDTH, 37);
    g.setColor(0x1A352B);
    g.fillRect(0, 0, WIDTH, 24);
    // HEIGHT - 184 is 24, so the tab starts right under the band.
    g.fillRect(0, HEIGHT - 184, 16, 4);
    Painter.fillTriangle(g, 16, HEIGHT - 181, 16, HEIGHT - 184, 20, 24, 1717547);
    g.setColor(0);
    g.fillRect(0, HEIGHT - 179, 16, 10);
    g.setColor(0xEB5E01);
    g.drawLine(0, HEIGHT - 181, 16, HEIGHT - 181);
    g.drawLine(20, 22, 15, HEIGHT - 181);
    g.drawLine(21, 22, WIDTH, 22);
    g.setColor(0xFF9E00);
    g.drawLine(0, HEIGHT - 180, 15, HEIGHT - 180);
    g.drawLine(19, HEIGHT - 184, 16, HEIGHT - 181);
    g.drawLine(20, 23, WIDTH, 23);
    // drawFooter draws on canvasGraphics, not g, and sets its own clip.
    drawFooter();
  }

  private static void drawFooter() {
    canvasGraphics.setClip(0, 196, WIDTH, 32);
    canvasGraphics.setColor(0x0E4D4D);
    for (int i = 0; i < 3; i++) {
      // The left bar reaches 17 px further right when state is 120, the right bar 17 px further
      // left when state is 114.
      canvasGraphics.drawLine(0, HEIGHT - 12 + i, 38 + i + (frame == 120 ? 17 : 0), HEIGHT - 12 + i);
      canvasGraphics.drawLine(WIDTH, HEIGHT - 12 + i, 138 - i - (frame == 114 ? 17 : 0), HEIGHT - 12 + i);
    }
    canvasGraphics.fillRect(0, HEIGHT - 9, WIDTH, 9);
  }

  // Draws a closed polygon through the first count points.
  private static void drawPolygon(Graphics g, int[] x, int[] y, int count) {
    for (int i = 0; i < count; i++) {
      // The last index wraps to 0 to close the outline; a count of 1 draws a single point.
      g.drawLine(x[i], y[i], x[i < count - 1 ? i + 1 : 0], y[i < count - 1 ? i + 1 : 0]);
    }
  }

  private static void drawPanel(int x, int y, int w, int h, int color, int side) {
    // drawRect covers w + 1 by h + 1 pixels and the shadow sits one further out, so the clip is
    // widened to fit both.
    canvasGraphics.setClip(x - 1, y - 1, w + 3, h + 5);
    canvasGraphics.setColor(color);
    canvasGraphics.fillRect(x, y, w, h);
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.drawRect(x, y, w, h);
    canvasGraphics.setColor(0);
    // Side 0 shades the left and bottom edges, side 1 the right and bottom; other values add no
    // shadow.
    if (side == 0) {
      canvasGraphics.drawLine(x - 1, y + 1, x - 1, y + h);
      canvasGraphics.drawLine(x - 1, y + h + 1, x + w - 1, y + h + 1);
    }
    if (side == 1) {
      canvasGraphics.drawLine(x + w + 1, y + 1, x + w + 1, y + h);
      canvasGraphics.drawLine(x + 1, y + h + 1, x + w + 1, y + h + 1);
    }
    // Always leaves a full-screen clip for the next drawing.
    canvasGraphics.setClip(0, 0, WIDTH, 208);
  }

  /**
   * Bits 1, 2, 4 and 8 of sides select the top, left, bottom and right labels; a set bit passes 1
   * rather than 2 as drawText's last argument.
   */
  private static void drawStatChart(byte sides, int x, int y, int size, boolean keeper) {
    drawText(canvasGraphics, strings[61 + (keeper ? 2 : 0)], x, y - size - 6 - 10, 1, (sides & 1) == 0 ? 2 : 1);
    drawText(canvasGraphics, strings[60 + (keeper ? 0 : 4)], x - size + 2, y - 1 - 10, 8, (sides & 2) == 0 ? 2 : 1);
    drawText(canvasGraphics, strings[62], x, y + size + 2 + 3, 1, (sides & 4) == 0 ? 2 : 1);
    drawText(canvasGraphics, strings[59], x + size - 1, y - 1 + 10, 4, (sides & 8) == 0 ? 2 : 1);
    x += 5;
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.setClip(0, 0, WIDTH, 208);
    Painter.fillTriangle(canvasGraphics, x, y - size, x, y + size, x - size, y, 0xFFFFFF);
    Painter.fillTriangle(canvasGraphics, x, y - size, x, y + size, x + size, y, 0xFFFFFF);
    canvasGraphics.setColor(0);
    canvasGraphics.drawLine(x + 1, y - size, x + size + 1, y);
    canvasGraphics.drawLine(x + 1, y + size, x + size + 1, y);
  }

  private static int abs(int value){
    // Integer.MIN_VALUE has no positive counterpart and comes back negative.
    return value < 0 ? -value : value;
  }

  private static void drawStatShape(int x, int y, int right, int left, int down, int up, boolean selected, boolean dimmed) {
    x += 5;
    polyX[0] = x;
    polyY[0] = y - up;
    polyX[1] = x + right;
    polyY[1] = y;
    polyX[2] = x;
    polyY[2] = y + down;
    polyX[3] = x - left;
    polyY[3] = y;
    canvasGraphics.setColor(selected ? 0x99FF : 0xFFCC99);

    Painter.fillTriangle(canvasGraphics, polyX[0], polyY[0], polyX[1], polyY[1], polyX[3], polyY[3], dimmed ? 0x675C75 : selected ? 0x99FF : 0xFFCC99);
    // dimmed wins over selected for both fill and outline.
    Painter.fillTriangle(canvasGraphics, polyX[2], polyY[2], polyX[1], polyY[1], polyX[3], polyY[3], dimmed ? 0x675C75 : selected ? 0x99FF : 0xFFCC99);
    canvasGraphics.setColor(dimmed ? 0x66361F : selected ? 0x00FF : 0xFF9900);
    drawPolygon(canvasGraphics, polyX, polyY, 4);
  }

  private static void drawStatOverlap(int x, int y, int dx1, int dy1, int dx2, int dy2) {
    x += 5;
    canvasGraphics.setColor(0x675C75);
    // The fill always uses the shorter x extent and the shorter y extent, whichever pair they come
    // from.
    Painter.fillTriangle(canvasGraphics, x, y, x + (abs(dx1) < abs(dx2) ? dx1 : dx2), y, x, y + (abs(dy1) < abs(dy2) ? dy1 : dy2), 0x675C75);
    // the shorter extents come from different pairs: the two edges cross
    if (abs(dx1) < abs(dx2) && abs(dy1) > abs(dy2) || abs(dx1) > abs(dx2) && abs(dy1) < abs(dy2)) {
        Painter.fillTriangle(canvasGraphics, x + intersectX(dx1, dy1, dx2, dy2), y + intersectY(dx1, dy1, dx2, dy2), x + (abs(dx1) < abs(dx2) ? dx1 : dx2), y, x, y + (abs(dy1) < abs(dy2) ? dy1 : dy2), 0x675C75);
        // An edge ending on the first pair's point is drawn 0x00FF and one ending on the second
        // pair's point 0x66361F.
        canvasGraphics.setColor(abs(dx1) < abs(dx2) ? 0x00FF : 0x66361F);
        canvasGraphics.drawLine(x + intersectX(dx1, dy1, dx2, dy2), y + intersectY(dx1, dy1, dx2, dy2), x + (abs(dx1) < abs(dx2) ? dx1 : dx2), y);
        canvasGraphics.setColor(abs(dx1) > abs(dx2) ? 0x00FF : 0x66361F);
        canvasGraphics.drawLine(x + intersectX(dx1, dy1, dx2, dy2), y + intersectY(dx1, dy1, dx2, dy2), x, y + (abs(dy1) < abs(dy2) ? dy1 : dy2));
    } else if (abs(dx1) < abs(dx2) || abs(dx1) > abs(dx2)) {
        canvasGraphics.setColor(abs(dx1) < abs(dx2) ? 0x00FF : 0x66361F);
        canvasGraphics.drawLine(x + (abs(dx1) < abs(dx2) ? dx1 : dx2), y, x, y + (abs(dy1) < abs(dy2) ? dy1 : dy2));
    } else {
        canvasGraphics.setColor(abs(dy1) < abs(dy2) ? 0x00FF : 0x66361F);
        canvasGraphics.drawLine(x + (abs(dx1) < abs(dx2) ? dx1 : dx2), y, x, y + (abs(dy1) < abs(dy2) ? dy1 : dy2));
    }
  }

  private static void drawButton(Graphics g, int x, int y, int w, int h) {
    g.setColor(0xFF9A3E);
    g.fillRect(x, y, w, h);
    g.setColor(0xFFFFFF);
    // Drawing w - 1 by h - 1 keeps the outline inside the w by h fill.
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(0xEB5E01);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
  }

  private static void scrollLine(int dstX, int y, int start, int dur, int pause) {
    // Windows are relative to start and tested in order: frames 0 to dur slide the line in from
    // the right, only frame dur + 2 snaps scrollY to dstX, and frames pause to dur + pause slide
    // it out, unless the first window already matched.
    if (animFrame - start < dur + 1 && animFrame - start >= 0) {
      canvasGraphics.setClip(0, y - 1, WIDTH, 2);
      canvasGraphics.setColor(0xFFFFFF);
      canvasGraphics.drawLine(WIDTH - scrollY, y, WIDTH - scrollY + 70, y);
      if (WIDTH - scrollY - 1 > dstX)
        scrollY += (WIDTH - dstX >> 1);
    } else if (animFrame - start > dur + 1 && animFrame - start < dur + 3) {
      scrollY = dstX;
    } else if (animFrame - start < dur + pause + 1 && animFrame - start >= pause) {
      canvasGraphics.setClip(0, y - 1, WIDTH, 2);
      canvasGraphics.setColor(0xFFFFFF);
      canvasGraphics.drawLine(scrollY, y, scrollY + 70, y);
      if (scrollY < WIDTH)
        scrollY += (WIDTH - dstX >> 1);
    }
    animFrame++;
  }

  private static void animateBars(int y, int h, int duration, int fillColor) {
    // Past duration + 20 it returns before advancing animFrame, so the frame count stops there.
    if (animFrame > duration + 20)
      return;
    // With h 40 the step is 5, added to scrollX on each of frames duration - 5 to duration - 1.
    int step = (h >> 1) / 4;
    canvasGraphics.setClip(0, y, 176, h + 1);
    canvasGraphics.setColor(0xFFFFFF);
    if (animFrame < duration) {
        // Each line grows 36 px a frame from opposite edges, so both span the 176 px width by
        // frame 5.
        canvasGraphics.drawLine(0, y + scrollX, animFrame * 36, y + scrollX);
        canvasGraphics.drawLine(176 - animFrame * 36, y + h - scrollX, 176, y + h - scrollX);
    } else {
      canvasGraphics.drawLine(scrollY, y + h / 2, 176, y + h / 2);
    }
    if (animFrame > 4) {
      canvasGraphics.setColor(fillColor);
      canvasGraphics.fillRect(0, y + 1 + scrollX, 176, h - 1 - scrollX * 2);
      if (animFrame > duration - 6 && animFrame < duration) {
          scrollX += step;
      }
      if (animFrame > duration) {
          scrollY += 176 / 2;
      }
    }
    animFrame++;
  }

  private static void drawPatternedBox(int x, int y, int w, int h) {
    if (dimLineImage != null) {
        canvasGraphics.setClip(x, y, w, h);
        for (int i = y; i < y + h; i += 2) {
            canvasGraphics.drawImage(dimLineImage, x, i, 0);
        }
    }
    // drawRect covers w + 1 by h + 1 pixels, hence the wider clip; without dimLineImage only the
    // outline is drawn.
    canvasGraphics.setClip(x, y, w + 1, h + 1);
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.drawRect(x, y, w, h);
  }

  private static void drawWorldMap() {
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.setClip(0, 0, WIDTH, 208);
    canvasGraphics.fillRect(0, HEIGHT - 176, WIDTH, 170);

    for (int i = 0; i < 2; i++) {
        // The copy at bgOffset is skipped once it has moved past the right edge; the copy 225 px
        // to its left fills the gap.
        if (i != 0 || bgOffset <= WIDTH) {
            canvasGraphics.drawImage(worldMapImage, bgOffset - i * 225, HEIGHT - 160, 0);
        }
    }

    if (frame == 128){
        for (int i = 0; i < 2; i++) {
            if (i != 0 || bgOffset <= WIDTH) {
                drawMapFlags(round, bgOffset - i * 225);
            }
        }
    } else {
        // highlightColor is a colour: adding 257 raises its two low bytes by one each, so starting from
        // 0xFFAAAA it reaches 0xFFFFFF in exactly 85 frames and then holds.
        highlightColor = highlightColor < 0xffffff ? (highlightColor += 257) : 0xffffff;
        for (int i = 0; i < 2; i++) {
            if (i != 0 || bgOffset <= WIDTH) {
                drawRotatedSquare(bgOffset - i * 225 + coordTable[markedTeam][0], HEIGHT - 160 + coordTable[markedTeam][1], highlightColor, blinkPhase, markerRadius);
                canvasGraphics.setColor(0xffffff);
                canvasGraphics.fillRect(bgOffset - i * 225 + coordTable[markedTeam][0] - 2, HEIGHT - 160 + coordTable[markedTeam][1] - 2, 5, 5);
                canvasGraphics.setColor(blinkPhase % 7 < 5 ? 0xff9999 : 0xffffff);
                canvasGraphics.fillRect(bgOffset - i * 225 + coordTable[markedTeam][0] - 1, HEIGHT - 160 + coordTable[markedTeam][1] - 1, 3, 3);
            }
        }

        // blinkPhase cycles 1 to 80; the marker is pink on 5 of every 7 phases.
        blinkPhase = blinkPhase == 80 ? 1 : ++blinkPhase;
        // markerRadius doubles as the square's radius, growing from 5 to 71 before a new
        // markedTeam is picked and the colour restarts at 0xFFAAAA.
        if (markerRadius > 70){
            markerRadius = 5;
            highlightColor = 0xffaaaa;
            markedTeam = randomRange(0, 47);
        }
        markerRadius++;
    }

    bgOffset++;
    // Wrapping at the 225 px image width keeps the two copies seamless.
    if (bgOffset - 225 == 0) {
        bgOffset = 0;
    }
  }

  private static void drawMapFlags(int roundIndex, int mapX) {
    int flagCount;
    // Round 0 shows 32 tiles when variant is 0, else 16.
    if (roundIndex == 0) {
      flagCount = (variant == 0) ? 32 : 16;
      for (int i = 0; i < flagCount; i++) {
        // the selected tile blinks
        if (i == playerTeamSlot && bgOffset % 10 < 5)
          continue;
        drawSmallFlag(canvasGraphics, entrants[i], mapX - 5 + coordTable[entrants[i]][0], HEIGHT - 160 + coordTable[entrants[i]][1]);
      }
    } else if (roundIndex > 2 && roundIndex < 7) {
      // Rounds 3 to 6 draw 2^(7 - round) entries (16, 8, 4, 2) starting at roundOffsets[round - 3]
      // in bracket; rounds 1 and 2 draw nothing.
      for (int i = 0; i < power(2, 7 - roundIndex); i++){
        // Here playerTeamSlot is compared with the entrants position taken from bracket, not with
        // the loop counter as in round 0.
        if (bracket[roundOffsets[roundIndex - 3] + i] == playerTeamSlot && bgOffset % 10 < 5)
          continue;
        // Entries above 47 are skipped before they can index coordTable.
        if (entrants[bracket[roundOffsets[roundIndex - 3] + i]] > 47)
          continue;
        drawSmallFlag(canvasGraphics, entrants[bracket[roundOffsets[roundIndex - 3] + i]], mapX - 5 + coordTable[entrants[bracket[roundOffsets[roundIndex - 3] + i]]][0], HEIGHT - 160 + coordTable[entrants[bracket[roundOffsets[roundIndex - 3] + i]]][1]);
      }
    }
  }

  // rotationTable holds the rotation factors, scaled by 10000
  private static void drawRotatedSquare(int cx, int cy, int fillColor, int angleStep, int radius) {
    // Integer division truncates toward zero; with radius 50 and a factor of 7071, dx is 35.
    int dx = radius * rotationTable[angleStep % 8][0] / 10000;
    int dy = radius * rotationTable[angleStep % 8][1] / 10000;
    // The four corners are the offset turned by 90 degrees each time, so the shape stays square at
    // any of the eight angles.
    polyX[0] = cx - dx;
    polyY[0] = cy - dy;
    polyX[1] = cx + dy;
    polyY[1] = cy - dx;
    polyX[2] = cx + dx;
    polyY[2] = cy + dy;
    polyX[3] = cx - dy;
    polyY[3] = cy + dx;
    canvasGraphics.setColor(fillColor);
    drawPolygon(canvasGraphics, polyX, polyY, 4);
  }

  private static void drawKnockedOutScreen() {
    animFrame++;
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.setClip(0, 0, WIDTH, 208);
    canvasGraphics.fillRect(0, 0, WIDTH, 208);
    if (!closingStarted || animFrame < 15) {
      int offset = scrollX * (WIDTH / 2) / 10;
      canvasGraphics.drawImage(worldMapImage, -25, 36, 0);
      canvasGraphics.setColor(0xFFFFFF);
      canvasGraphics.fillRect(0, 0, WIDTH, 58 + offset);
      // Both bands close on y 102: scrollX rises on frames 6 to 14, five steps, giving an
      // offset of 5 * 88 / 10 = 44, and 58 + 44 = 146 - 44 = 102, the row swept by the line on
      // frames 15 to 19.
      canvasGraphics.fillRect(0, 146 - offset, WIDTH, 62 + offset);
      canvasGraphics.setColor(0xFF9E00);
      canvasGraphics.drawLine(0, 58 + offset, WIDTH, 58 + offset);
      canvasGraphics.drawLine(0, 146 - offset, WIDTH, 146 - offset);

      // (animFrame >> 1) % 20 swings the text up to 10 px and back every 40 frames; the two copies
      // sit 2 px apart.
      drawText(canvasGraphics, strings[111], 83 + ((animFrame >> 1) % 20 < 10 ? (animFrame >> 1) % 20 - 2 : 11 + 11 - (animFrame >> 1) % 20), 99,  1, 1);
      drawText(canvasGraphics, strings[111], 83 + ((animFrame >> 1) % 20 < 10 ? (animFrame >> 1) % 20 : 20 - (animFrame >> 1) % 20), 99,  1, 2);
    }

    drawText(canvasGraphics, strings[104], 6, HEIGHT - 13, 4, 2);
    // Until closingStarted is set the intro stays on its open bands and never finishes.
    if (!closingStarted)
      return;
    if (animFrame >= 5 && animFrame < 15 && animFrame % 2 == 0) {
      scrollX++;
    }
    if (animFrame > 14 && animFrame < 20) {
      canvasGraphics.setColor(0xFF9E00);
      canvasGraphics.drawLine(0 + scrollY, 102, 176, 102);
      // 176 / 5 is 35 px, so the line covers the width in the five frames 15 to 19.
      scrollY += 176 / 5;
    }

    if (animFrame > 20){
      finishKnockedOutScreen();
    }
  }

  private static void finishKnockedOutScreen() {
    setScreen(101);
    round = 0;
    resetAnimation();
    // Clearing closingStarted makes a later intro wait again before advancing.
    closingStarted = false;
  }

  private static void drawTrophyScreen(String text) {
    int len = text.length();
    int numLines = 1;
    // lines are separated by '^'
    for (int start = 0; start < len;) {
      // A string with no '^' is one line; each separator adds one, so a trailing '^' counts as an
      // extra line.
      int end = text.indexOf('^', start);
      if (end == -1)
        end = len;
      else
        numLines++;
      start = end + 1;
    }
    animFrame++;
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.setClip(0, 0, WIDTH, 208);
    canvasGraphics.fillRect(0, 0, WIDTH, 208);
    int offset = scrollX * (WIDTH / 2) / 10;
    canvasGraphics.drawImage(worldMapImage, -25, 36, 0);
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.fillRect(0, 0, 176, 28 + offset);
    canvasGraphics.fillRect(0, 176 - offset, 176, 32 + offset);
    canvasGraphics.setColor(0xFF9E00);
    canvasGraphics.drawLine(WIDTH - scrollY, 28 + offset, 176, 28 + offset);
    canvasGraphics.drawLine(0, 176 - offset, scrollY, 176 - offset);
    if (animFrame > 6) {
        int sheet;
        int trophy;
        if (tournamentMode) {
            sheet = 4;
            trophy = sheet;
        } else {
            if (playMode == 1){
                sheet = cupType;
                trophy = sheet;
            } else {
                trophy = 5 + variant;
                sheet = trophy;
            }
        }
        // The shift binds after the subtraction, so this is (HEIGHT - height) / 2; a height of 75
        // gives 66. The tables have seven entries, so 5 + variant stays in range only for variant
        // 0 or 1.
        drawClippedSprite(trophySheets[sheet][2], WIDTH / 2, HEIGHT - trophyHeights[trophy] >> 1, trophyWidths[trophy], trophyHeights[trophy], trophy);
        canvasGraphics.setColor(0xffffff);
        int swing;
        swing = (animFrame >> 1) % 20;
        // The shift applies to the whole sum, so the block of lines, 20 px apart, is centred on
        // row 104.
        drawMultilineText(text, 83 + (swing < 10 ? (animFrame >> 1) % 20 - 2 : 11 + 11 - swing), 104 - ((numLines - 1) * 20 + glyphHeights[0] >> 1), 20, 1, 1, 1, -1);

        swing = (animFrame >> 1) % 20;
        drawMultilineText(text, 83 + (swing < 10 ? (animFrame >> 1) % 20 : 20 - swing), 104 - (numLines * 20 - 20 + glyphHeights[0] >> 1), 20, 1, 1, 2, -1);
    }
    canvasGraphics.setClip(0, 198, 176, 5);
    drawText(canvasGraphics, strings[104], 6, HEIGHT - 13, 4, 2);
    if (animFrame < 6)
      scrollY += WIDTH / 5;
    // Frames 7 to 9 raise scrollX to 3, pulling the bands in by 26 px.
    if (animFrame > 6 && animFrame < 10) {
      scrollX++;
    }
  }

    private static void drawChampionsScreen() {
        animFrame++;
        fillScreen(0xFFFFFF);

        if (!closingStarted || animFrame < 982) {
            // slidePos grows 8.8 px per scrollX step. At scrollX 5 it is 44, so the masks at
            // 58+44 and 146-44 both reach row 102 and the 88-pixel band closes on its middle line.
            int slidePos = (scrollX * 88) / 10;
            canvasGraphics.drawImage(worldMapImage, 0, 60, 0);

            if (closingStarted && animFrame >= 18) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 58, 176, 88);

                // trophy indexes the 7-entry offset and height tables, so cupType must stay in 0..6
                // and variant in 0..1.
                int trophy = tournamentMode ? 4 : (playMode == 1 ? cupType : 5 + variant);
                // The sprite is vertically centred: a height of 75 gives (208-75)>>1 = 66.
                drawClippedSprite(trophySheets[trophy][2], 88, (208 - trophyHeights[trophy]) >> 1, trophyWidths[trophy], trophyHeights[trophy], trophy);

                if (animFrame > 29 && animFrame < 972) {
                    frame = -1;
                    int lineCount = drawMultilineText(strings[162], 20, 146 - 4 * (animFrame - 18 - 11),
                            lineHeight + 4, 0, 4, 2, -1);
                    frame = 113;
                    // Once the bottom of the scrolled text block (its top plus lineCount rows of
                    // lineHeight+4) rises above row 48, skip straight to the closing phase at 972.
                    if (146 - 4 * (animFrame - 18 - 11) + lineCount * (lineHeight + 4) < 48) {
                        animFrame = 972;
                    }
                }
            } else {
                for (int y = 0; y < 88; y += 3) {
                    // In the closing phase the grid lines thicken from 1 to 3 px, changing every 6
                    // frames.
                    for (int i = 0; i <= (!closingStarted ? 0 : (animFrame / 6) % 3); i++) {
                        canvasGraphics.drawLine(0, 58 + y + i, 208, 58 + y + i);
                    }
                }
                for (int x = 0; x < 208; x += 3) {
                    for (int i = 0; i <= (!closingStarted ? 0 : (animFrame / 6) % 3); i++) {
                        canvasGraphics.drawLine(0 + x + i, 58, 0 + x + i, 146);
                    }
                }

                if (closingStarted) {
                    int trophy = tournamentMode ? 4 : (playMode == 1 ? cupType : 5 + variant);
                    drawClippedSprite(trophySheets[trophy][2], 88, (208 - trophyHeights[trophy]) >> 1, trophyWidths[trophy], trophyHeights[trophy], trophy);
                } else {
                    int trophy = tournamentMode ? 4 : (playMode == 1 ? cupType : 5 + variant);
                    drawClippedSprite(trophySheets[trophy][0], 88, (208 - trophyHeights[trophy]) >> 1, trophyWidths[trophy], trophyHeights[trophy], trophy);
                }
            }

            canvasGraphics.setClip(0, 58, 176, 88);
            updateConfetti();
            canvasGraphics.setColor(0xFFFFFF);

            if (!closingStarted || animFrame < 106) {
                // Counting wave 0..7 and back to 1, the title bobs every two frames.
                int wave = (animFrame >> 1) % 14;

                // During the first 9 intro frames, a prefix of (t+1)/3 letters sits in place. The
                // next letter steps in from x 147 and then 118 before joining it, so strings[160]
                // needs at least 3 characters here.
                if (!closingStarted && animFrame < 9) {
                    int t = animFrame;
                    canvasGraphics.setClip(0, 99, 176, glyphHeights[0]);
                    if ((t + 1) / 3 > 0) {
                        drawText(canvasGraphics, strings[160].substring(0, (t + 1) / 3), 88, 99, 1, 1);
                    }
                    canvasGraphics.setClip(0, 99, 176, glyphHeights[0]);
                    if (t % 3 != 2) {
                        drawText(canvasGraphics, strings[160].substring(0 + t / 3, 1 + t / 3),
                                176 - 29 * (1 + animFrame % 3), 99, 1, 1);
                    }
                } else {
                    canvasGraphics.setClip(0, 99, 176, glyphHeights[0]);
                    drawText(canvasGraphics, strings[160],
                            85 + (closingStarted ? 0 - 29 * animFrame : (wave < 7 ? wave - 1 : 13 - wave)),
                            99, 1, 2);

                    canvasGraphics.setClip(0, 99, 176, glyphHeights[0]);
                    drawText(canvasGraphics, strings[160],
                            85 + (closingStarted ? 1 - 29 * animFrame : (wave < 7 ? wave + 1 : 15 - wave)),
                            99, 1, 2);

                    canvasGraphics.setClip(0, 99, 176, glyphHeights[0]);
                    drawText(canvasGraphics, strings[160],
                            85 + (closingStarted ? 0 - 29 * animFrame : (wave < 7 ? wave : 14 - wave)),
                            99, 1, 1);
                }
            }

            canvasGraphics.setColor(0xFFFFFF);
            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.fillRect(0, 0, 176, 58 + slidePos);
            canvasGraphics.fillRect(0, 146 - slidePos, 176, 62 + slidePos);

            canvasGraphics.setColor(0xFF9E00);
            canvasGraphics.drawLine(0, 58 + slidePos, 176, 58 + slidePos);
            canvasGraphics.drawLine(0, 146 - slidePos, 176, 146 - slidePos);

            canvasGraphics.setClip(0, 198, 176, 5);
            drawText(canvasGraphics, strings[104], 6, 195, 4, 2);
        }

        // The intro phase loops here. The timeline below runs only after closingStarted is set.
        if (!closingStarted) {
            return;
        }

        // On the even frames of 972..981, scrollX rises to 5, which closes the band.
        if (animFrame >= 972 && animFrame < 982 && animFrame % 2 == 0) {
            scrollX++;
        }

        if (animFrame >= 982 && animFrame < 999) {
            canvasGraphics.setColor(0xFF9E00);
            // The clip width scrollY reveals strings[118] from the left. At 17 px per frame it
            // covers all 176 px within 11 of the 17 frames.
            canvasGraphics.setClip(0, 102 - glyphHeights[0] / 2, 0 + scrollY, glyphHeights[0]);
            drawText(canvasGraphics, strings[118], 88, 102 - glyphHeights[0] / 2, 1, 1);

            canvasGraphics.setClip(0, 102 - glyphHeights[0] / 2, 176, glyphHeights[0]);
            canvasGraphics.drawLine(0 + scrollY, 102, 176, 102);
            scrollY += 17;
        }

        // The first frame past 999 commits once. finishChampionsScreen resets animFrame and clears
        // closingStarted.
        if (animFrame > 999) {
            finishChampionsScreen();
        }
    }

    private static void finishChampionsScreen() {
        boolean unlocked = false;
        // Take the first unlocked slot among 16..23 and clear its bit
        for (int slotIdx = 16; slotIdx < 24; slotIdx++) {
            // The test uses index 32+slotIdx, while the cleared bit is slotIdx itself.
            if (isLocked(32 + slotIdx)) {
                lockBits &= ~(1 << slotIdx);
                unlockedTeam = 32 + slotIdx;
                loadTeam(1, unlockedTeam, 0);
                saveLockState(true);
                unlocked = true;
                break;
            }
        }
        recordTrophy();
        if (unlocked) {
            // Screen 130 is shown first, with 125 queued to follow it.
            pendingState = 125;
            setScreen(130);
        } else {
            setScreen(125);
        }
        round = 0;
        tournamentStage = 0;
        saveGame(true,
                playMode == 1 ? "cup_sav" + cupType : "league_sav" + variant);
        resetAnimation();
        // The next drawChampionsScreen call restarts the intro phase.
        closingStarted = false;
    }

    public static void resetAnimation() {
        animFrame = 0;
        scrollY = 0;
        scrollX = 0;
    }

    /**
     * Only the first occurrence is replaced. The source comes back unchanged if search is absent.
     */
    public static String replaceFirst(String source, char search, String replacement) {
        StringBuffer sb = new StringBuffer(source);
        int index = source.indexOf(search);
        if (index != -1) {
            sb.deleteCharAt(index);
            return sb.insert(index, replacement).toString();
        }
        return source;
    }

    /**
     * Uses integer division, truncating toward zero, and throws ArithmeticException when dx2*dy1
     * equals dx1*dy2. For example, (1,2,3,4) gives -6/2 = -3.
     */
    private static int intersectX(int dx1, int dy1, int dx2, int dy2) {
        return dx1 * dx2 * (dy1 - dy2) / (dx2 * dy1 - dx1 * dy2);
    }

    private static int intersectY(int dx1, int dy1, int dx2, int dy2) {
        return dy1 * dy2 * (dx2 - dx1) / (dx2 * dy1 - dx1 * dy2);
    }

  // Darkens the frozen screen behind a menu: every other pixel, in a checkerboard, turns black.
  private static void dimScreen() {
    int[] dots = new int[352];
    for (int i = 0; i < 352; i++) {
      dots[i] = (i + i / 176) % 2 == 0 ? 0xFF000000 : 0;
    }
    canvasGraphics.setClip(0, 0, 176, 208);
    for (int y = 0; y < 208; y += 2) {
      directGraphics.drawPixels(dots, true, 0, 176, 0, y, 176, 2, 0, 8888);
    }
  }

  /**
   * Draws the current screen and reacts to its keys. Most screens redo their static parts only
   * while redraw is set, then draw the ticker and header on every frame.
   */
  private static void paintScreen() {
    switch (frame) {
      case 3:
        {
          boolean shootout = period == 99;
          int itemCount = !shootout && subState != 2 && subState != 5
              && (GameState.phase != 9 || !isMatchOver()) ? 5 : 4;
          if (redraw) {
            redrawDirtyTiles(originX, originY);
            renderEntities();
            dimScreen();
            updateTitle(true, true);
            drawPanelBox(30, 63, 116, itemCount, 22, 72, false, true);
            for (int i = 0; i < itemCount; i++) {
              int textIndex = i;
              // One entry is left out in these modes, so later labels shift by one.
              if ((shootout || subState == 2) && textIndex > 0) {
                textIndex++;
              }
              drawText(canvasGraphics, strings[76 + textIndex], 44, menuTop + i * 17 + 1, 4, i == menuIndex ? 2 : 0);
            }
            redraw = false;
          }
          drawTicker();
          drawHeader(strings[113], true, true);
          moveCursor(itemCount);
          int choice = menuIndex;
          // The selection shifts by two, not by one as the labels do, so in these menus the items
          // after the first reach actions 3, 4 and 5 in the second branch below.
          if ((shootout || subState == 2) && choice > 0) {
            choice += 2;
          }
          if (isKeyPressed(8448)) {
            // Modes 2 and 6 both use the second branch, which acts only on 0, 3, 4 and 5.
            boolean training = subState == 2 || subState == 6;
            if (!shootout && !training) {
              if (choice == 0) {
                setState(4);
                inMatch = false;
                break;
              }
              if (choice == 2) {
                setState(2);
                setScreen(120);
                break;
              }
              if (choice == 3) {
                confirmKind = 0;
                setScreen(124);
                break;
              }
              if (choice == 4) {
                confirmKind = 1;
                setScreen(124);
                break;
              }
              if (choice == 1) {
                setState(2);
                setScreen(107);
              }
              break;
            }
            if (choice == 0) {
              setState(4);
              inMatch = false;
              break;
            }
            if (choice == 3) {
              setState(2);
              setScreen(120);
              break;
            }
            if (choice == 4) {
              confirmKind = 0;
              setScreen(124);
              break;
            }
            if (choice == 5) {
              confirmKind = 1;
              setScreen(124);
            }
            break;
          }
          if (isKeyPressed(4096)) {
            setState(4);
            inMatch = false;
          }
          break;
        }
      case 5:
        {
          // Cleared on every frame so this replay keeps running.
          replayAuto = false;
          playbackStep();
          canvasGraphics.setColor(255, 0, 0);
          canvasGraphics.drawString(strings[77], 0, 0, 0);
          // Either 256 or 8192 stops the replay and returns to the in-match menu, paused.
          if (!isKeyPressed(256) && !isKeyPressed(8192)) {
            break;
          }
          replayAuto = true;
          setScreen(3);
          inMatch = true;
          break;
        }
      case 50:
        {
          playbackStep();
          if (isKeyPressed(256)) {
            replayAuto = !replayAuto;
          }
          // Leaves on 8192, or on 256 once playback has reached the end. The toggle above has
          // already run by then, but the exit sets the pause anyway.
          if (!isKeyPressed(8192) && (replayCursor != replayWrite || !isKeyPressed(256))) {
            clearScreen(104, false);
            if (tick % 10 < 5) {
              drawText(canvasGraphics, strings[359], 5, 8, 4, 0);
            }
            int leftColour;
            // Holding either step key also unpauses playback.
            if (!isKeyPressed(64) && !isKeyHeld(64)) {
              leftColour = 16777215;
            } else {
              leftColour = 16502530;
              replayAuto = false;
            }
            canvasGraphics.setColor(leftColour);
            drawText(canvasGraphics, "4", 98, 196, 4, 0);
            canvasGraphics.setClip(0, 0, 176, 208);
            Painter.fillTriangle(canvasGraphics, 113, 197, 105, 201, 113, 205, leftColour);
            canvasGraphics.fillRect(113, 197, 3, 8);
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawRect(117, 198, 36, 5);
            canvasGraphics.setColor(228, 140, 6);
            // The replay buffer wraps around after 2580 entries.
            int played = replayCursor - replayStart;
            int total = replayWrite - replayStart;
            // A position behind the start has wrapped past the end of the buffer.
            if (played < 0) {
              played = replayCursor + 2580 - replayStart;
            }
            // The test is <= 0, so start == end counts as a full 2580-entry buffer; this also
            // keeps total nonzero for the division below.
            if (total <= 0) {
              total = replayWrite + 2580 - replayStart;
            }
            // Example: start 2500, position 20, end 100 give played 100 and total 180, so the bar
            // is 35 * 100 / 180 = 19 pixels wide.
            canvasGraphics.fillRect(118, 199, 35 * played / total, 4);
            int rightColour;
            if (!isKeyPressed(4) && !isKeyHeld(4)) {
              rightColour = 16777215;
            } else {
              rightColour = 16502530;
              replayAuto = false;
            }
            canvasGraphics.setColor(rightColour);
            canvasGraphics.fillRect(155, 197, 2, 8);
            Painter.fillTriangle(canvasGraphics, 157, 197, 165, 201, 157, 205, rightColour);
            drawText(canvasGraphics, "6", 168, 196, 4, 0);
            // The end of the buffer shows a solid square, a pause shows blinking bars, and
            // playback shows a blinking triangle.
            if (replayCursor == replayWrite) {
              canvasGraphics.setColor(16711680);
              canvasGraphics.setClip(75, 198, 8, 8);
              canvasGraphics.fillRect(75, 198, 8, 8);
            } else if (replayAuto) {
              if (tick % 10 < 5) {
                canvasGraphics.setColor(16711680);
                canvasGraphics.setClip(73, 198, 4, 8);
                canvasGraphics.fillRect(73, 198, 4, 8);
                canvasGraphics.setClip(79, 198, 4, 8);
                canvasGraphics.fillRect(79, 198, 4, 8);
              }
            } else if (tick % 10 < 5) {
              canvasGraphics.setColor(65280);
              canvasGraphics.setClip(74, 197, 9, 8);
              Painter.fillTriangle(canvasGraphics, 74, 197, 82, 201, 74, 205, 65280);
            }
            drawText(canvasGraphics, "5", 88, 196, 4, 0);
            break;
          }
          replayAuto = true;
          snapToTarget = true;
          GameState.resumeFromReplay = true;
          setState(4);
          break;
        }
      case 51:
        snapToTarget = true;
        // Rewinds to the start of the buffer and reuses screen 50 to play it.
        replayCursor = replayStart;
        setScreen(50);
        break;
      case 52:
        renderReplay();
        updateTitle(true, true);
        drawPanelBox(30, 63, 116, 3, 22, 72, false, true);
        for (int i = 0; i < 3; i++) {
          // Labels 76, 79 and 80: the second and third items skip two texts.
          drawText(canvasGraphics, strings[76 + (i > 0 ? i + 2 : i)], 44, menuTop + i * 17 + 1, 4, i == menuIndex ? 2 : 3);
        }
        tickerText = strings[149];
        drawTicker();
        drawHeader(strings[113], false, true);
        moveCursor(3);
        if (isKeyPressed(8448)) {
          if (menuIndex == 0) {
            renderReplay();
            setScreen(50);
            break;
          }
          if (menuIndex == 1) {
            setScreen(53);
            confirmKind = 0;
            break;
          }
          if (menuIndex == 2) {
            setScreen(53);
            confirmKind = 1;
          }
        }
        break;
      case 53:
        renderReplay();
        updateTitle(true, true);
        drawPanelBox(30, 63, 116, 2, 22, 72, false, true);
        for (int i = 0; i < 2; i++) {
          drawText(canvasGraphics, strings[109 + i], 44, menuTop + i * 17 + 1, 4, i == menuIndex ? 2 : 3);
        }
        tickerText = strings[149];
        drawTicker();
        drawHeader(strings[79 + confirmKind], false, true);
        moveCursor(2);
        if (isKeyPressed(8448)) {
          if (menuIndex == 0) {
            // confirmKind 0 restarts and 1 quits; the header text is also chosen by confirmKind.
            if (confirmKind == 0) {
              leaveMatch();
              renderReplay();
              updateTitle(false, true);
              tickerText = strings[149];
              drawTicker();
              drawHeader(strings[113], false, false);
              // Sets nextState instead of calling setScreen, and flags the menu music to play
              // again.
              menuMusicPending = true;
              nextState = 101;
              break;
            }
            exitGame();
            break;
          }
          setScreen(52);
        }
        break;
      case 101:
        // Music starts only on the first frame. The pending flag is cleared only while sound is
        // on, so it stays pending while sound is off.
        if (tick == 1 && menuMusicPending) {
          playSound(11);
          if (soundOn) {
            menuMusicPending = false;
          }
        }
        if (redraw) {
          updateTitle(true, false);
          if (!inMatch) {
            canvasGraphics.setClip(0, 0, 176, 208);
            drawWorldMap();
          }
          drawArrowPair(88, 109, 66, 0);
          drawSelectableList(canvasGraphics, 33, 47, 7, menuIndex, 17, 12);
        }
        drawTicker();
        drawHeader(strings[0], false, true);
        updateState();
        updateCheatMode();
        break;
      case 102:
        {
          if (redraw) {
            updateTitle(true, false);
            redraw = false;
          }
          if (!inMatch) {
            canvasGraphics.setClip(0, 0, 176, 208);
            drawWorldMap();
          }
          drawTicker();
          // Option rows: 4 for competition type 0, 2 when opened from settings screen 120, and 3
          // when showGroupDraw is set.
          int optionCount = playMode == 0 ? 4 : 2;
          if (lastState == 120) {
            optionCount = 2;
          } else if (showGroupDraw) {
            optionCount = 3;
          }
          // Four rows start at y 54. Otherwise the box is centred: 2 rows start at y 98 and 3 rows
          // at y 90.
          drawPanelBox(8, optionCount == 4 ? 54 : (228 - optionCount * 16) >> 1, 160, optionCount, 90, 56, true, true);
          for (int i = 0; i < optionCount; i++) {
            if (i == menuIndex) {
              drawArrowPair(126, menuTop + 1 + i * 17, 32, 1);
            }
            // Labels for later rows are drawn separately below.
            if (i < (showGroupDraw ? 2 : 3)) {
              drawText(canvasGraphics, strings[48 + i], 19, menuTop + i * 17 + 1, 4, menuIndex == i ? 2 : 3);
            }
          }
          drawText(canvasGraphics, new StringBuffer().append("").append(durations[durationIndex]).toString(), 126,
              menuTop + 1, 1, 2);
          drawText(canvasGraphics, strings[54 + difficulty], 126, menuTop + 17 + 1, 1, 2);
          if (playMode == 0 && lastState != 120) {
            drawText(canvasGraphics, strings[109 + extraTimeChoice], 126, menuTop + 34 + 1, 1, 2);
            drawText(canvasGraphics, strings[274], 19, menuTop + 51 + 1, 4, menuIndex == 3 ? 2 : 3);
            drawText(canvasGraphics, pitchType == 0 ? strings[272] : strings[273], 126, menuTop + 51 + 1, 1, 2);
            drawPanel(8, 122, 160, 50, 10066329, 1);
            canvasGraphics.drawImage(pitchImages[pitchType], 50, 126, 0);
          } else if (showGroupDraw) {
            drawText(canvasGraphics, strings[51], 19, menuTop + 34 + 1, 4, menuIndex == 2 ? 2 : 3);
            drawText(canvasGraphics, strings[52 + groupDraw], 126, menuTop + 34 + 1, 1, 2);
          }
          drawHeader(strings[1], true, lastState != 120);
          moveCursor(optionCount);
          if (isKeyPressed(64)) {
            if (menuIndex == 0) {
              // The wrap bounds must match the five durations and the three difficulty texts
              // starting at 54.
              durationIndex = wrapIndex(--durationIndex, 5);
            } else if (menuIndex == 1) {
              difficulty = wrapIndex(--difficulty, 3);
            } else if (menuIndex == 2) {
              if (showGroupDraw) {
                groupDraw = 1 - groupDraw;
              } else {
                extraTimeChoice = 1 - extraTimeChoice;
              }
            } else if (menuIndex == 3) {
              pitchType = 1 - pitchType;
            }
          }
          if (isKeyPressed(4)) {
            if (menuIndex == 0) {
              durationIndex = wrapIndex(++durationIndex, 5);
            } else if (menuIndex == 1) {
              difficulty = wrapIndex(++difficulty, 3);
            } else if (menuIndex == 2) {
              if (showGroupDraw) {
                groupDraw = 1 - groupDraw;
              } else {
                extraTimeChoice = 1 - extraTimeChoice;
              }
            } else if (menuIndex == 3) {
              pitchType = 1 - pitchType;
            }
          }
          updateState();
          break;
        }
      case 103:
        {
          if (redraw) {
            updateTitle(true, false);
            // Bit mask of the rating categories in which the first team is ahead.
            comparisonMask = 0;
            if (pickCount > 0 && playMode == 0) {
              // Category 3 sets bit 8, category 2 sets 2, category 1 sets 4 and category 0 sets 1.
              // For example, a lead in categories 3 and 0 gives 9.
              if (teamRatings[0][3] > teamRatings[1][3]) {
                comparisonMask = 8;
              }
              if (teamRatings[0][2] > teamRatings[1][2]) {
                comparisonMask += 2;
              }
              if (teamRatings[0][1] > teamRatings[1][1]) {
                comparisonMask += 4;
              }
              if (teamRatings[0][0] > teamRatings[1][0]) {
                comparisonMask++;
              }
            }
            redraw = false;
          }
          if (!inMatch) {
            canvasGraphics.setClip(0, 0, 176, 208);
            drawWorldMap();
          }
          int rows = playMode == 0 ? 2 : 1;
          canvasGraphics.setColor(16777215);
          canvasGraphics.drawRect(1, 36, 91, rows * 34 + 1);
          canvasGraphics.setColor(0);
          canvasGraphics.drawLine(2, 36 + rows * 34 + 2, 102, 36 + rows * 34 + 2);
          canvasGraphics.drawLine(102, 37, 102, 36 + rows * 34 + 1);
          for (int i = 0; i < rows; i++) {
            canvasGraphics.setColor(6381153);
            canvasGraphics.fillRect(2, 37 + i * 34, 91, 15);
            canvasGraphics.setColor(8355711);
            canvasGraphics.fillRect(2, 52 + i * 34, 91, 19);
          }
          byte selected = teamGrid[gridRow][gridColumn];
          // A locked team under the cursor hides the name, formation, strengths and radar. Once a
          // team has been picked, the first row stays visible.
          boolean hidden = (playMode == 2 || playMode == 1 || playMode == 0)
              && !tournamentMode && isLocked(selected);
          drawFlag(canvasGraphics, hidden && pickCount == 0 ? -1 : selection[0], 6, 39);
          drawFlagShadow(canvasGraphics, 6, 39, 0);
          drawText(canvasGraphics, hidden && pickCount == 0 ? "???" : teamNames[0], 21, 39, 4, 0);
          drawText(canvasGraphics, strings[103], 6, 55, 4, 0);
          drawText(canvasGraphics, hidden && pickCount == 0 ? "?-?-?-?" : formationNames[0], 41, 57, 4, 3);
          if (playMode == 0) {
            drawFlag(canvasGraphics, !hidden && pickCount != 0 ? selection[1] : -1, 6, 73);
            drawFlagShadow(canvasGraphics, 6, 73, 0);
            drawText(canvasGraphics, !hidden && pickCount != 0 ? teamNames[1] : "???", 21, 74, 4, 0);
            drawText(canvasGraphics, strings[103], 6, 89, 4, 0);
            drawText(canvasGraphics, !hidden && pickCount != 0 ? formationNames[1] : "?-?-?-?", 41, 91, 4, 3);
          }
          canvasGraphics.setClip(0, 0, 176, 208);
          drawPanel(98, 36, 75, 69, 10986151, 0);
          drawStatChart(hidden ? 0 : comparisonMask, 135, 70, 15, false);
          if (playMode == 0) {
            boolean sameTeam = selection[0] == selection[1];
            if (!hidden || pickCount != 0) {
              // Each axis length is (5 - rating) * 2: rating 5 gives 0 and rating 2 gives 6.
              drawStatShape(135, 70, (5 - teamRatings[0][3]) * 2, (5 - teamRatings[0][2]) * 2,
                  (5 - teamRatings[0][1]) * 2, (5 - teamRatings[0][0]) * 2, false, false);
            }
            if (pickCount > 0 && !hidden) {
              drawStatShape(135, 70, (5 - teamRatings[1][3]) * 2, (5 - teamRatings[1][2]) * 2,
                  (5 - teamRatings[1][1]) * 2, (5 - teamRatings[1][0]) * 2, true, sameTeam);
              // The edges join the two shapes along the adjacent axis pairs 3-0, 2-0, 2-1 and 3-1.
              // They are left out when both picks are the same team.
              if (!sameTeam) {
                drawStatOverlap(135, 70, (5 - teamRatings[0][3]) * 2, -(5 - teamRatings[0][0]) * 2,
                    (5 - teamRatings[1][3]) * 2, -(5 - teamRatings[1][0]) * 2);
                drawStatOverlap(135, 70, -(5 - teamRatings[0][2]) * 2, -(5 - teamRatings[0][0]) * 2,
                    -(5 - teamRatings[1][2]) * 2, -(5 - teamRatings[1][0]) * 2);
                drawStatOverlap(135, 70, -(5 - teamRatings[0][2]) * 2, (5 - teamRatings[0][1]) * 2,
                    -(5 - teamRatings[1][2]) * 2, (5 - teamRatings[1][1]) * 2);
                drawStatOverlap(135, 70, (5 - teamRatings[0][3]) * 2, (5 - teamRatings[0][1]) * 2,
                    (5 - teamRatings[1][3]) * 2, (5 - teamRatings[1][1]) * 2);
              }
            }
          }
          if ((playMode == 1 || playMode == 2) && !hidden) {
            drawStatShape(135, 70, (5 - teamRatings[0][3]) * 2, (5 - teamRatings[0][2]) * 2,
                (5 - teamRatings[0][1]) * 2, (5 - teamRatings[0][0]) * 2, false, false);
          }
          drawTicker();
          canvasGraphics.setClip(0, 0, 176, 208);
          drawPanel(11, 110, 152, 73, 10986151, 1);
          canvasGraphics.setColor(16777215);
          canvasGraphics.drawRect(11, 173, 152, 14);
          canvasGraphics.setColor(8355711);
          canvasGraphics.fillRect(12, 174, 151, 13);
          canvasGraphics.setColor(0);
          canvasGraphics.drawLine(13, 188, 163, 188);
          canvasGraphics.drawLine(164, 174, 164, 188);
          if (hidden) {
            drawText(canvasGraphics, strings[137], 88, 176, 1, 0);
          } else {
            // teamRecords holds three values per team, so it needs 3 * (highest team id + 1)
            // entries.
            drawText(canvasGraphics, new StringBuffer().append(teamRecords[3 * selected]).append(" ").append(strings[138])
                .append(" ").append(teamRecords[3 * selected + 1]).append(" ").append(strings[139]).append(" ")
                .append(teamRecords[3 * selected + 2]).append(" ").append(strings[140]).toString(), 88, 175, 1, 0);
          }
          // More than eight columns means more than one page, so the page arrows are shown.
          if (lastColumn - firstColumn > 7) {
            drawArrowPair(88, 132, 79, 1);
          }
          // Eight columns per page: gridColumn 11 is column 3 of page 1.
          int page = gridColumn >> 3;
          // In tournament mode page 1 stops after two rows, so its rows 2 and 3 are never drawn.
          for (int row = 0; row < 4 && (!tournamentMode || page != 1 || row != 2); row++) {
            for (int col = 0; col < 8; col++) {
              byte team;
              // -1 marks an empty cell.
              if ((team = teamGrid[row][page * 8 + col]) != -1) {
                // A locked team gets badge 72 drawn over its own badge, clipped to the 13 x 10
                // cell.
                if (!tournamentMode && isLocked(team)) {
                  // Cell (col, row) sits at x = 18 + col * 18, y = 114 + row * 15; column 3, row 1
                  // is at (72, 129).
                  drawFlag(canvasGraphics, team, 18 + col * 18, 114 + row * 15);
                  drawFrame(canvasGraphics, 18 + col * 18, 114 + row * 15);
                  canvasGraphics.setClip(18 + col * 18, 114 + row * 15, 13, 10);
                  drawFlag(canvasGraphics, 72, 18 + col * 18, 114 + row * 15);
                } else {
                  drawFlag(canvasGraphics, team, 18 + col * 18, 114 + row * 15);
                  drawFrame(canvasGraphics, 18 + col * 18, 114 + row * 15);
                }
              }
            }
          }
          canvasGraphics.setColor(16777215);
          for (int i = 0; i < 2; i++) {
            // pickedCells holds a row and a column per pick, at indexes 2i and 2i + 1.
            if (pickCount > i && pickedCells[1] / 8 == gridColumn / 8) {
              canvasGraphics.setClip(0, 0, 176, 208);
              canvasGraphics.drawRect(18 + pickedCells[i * 2 + 1] % 8 * 18 - 1, 114 + pickedCells[i * 2] % 8 * 15 - 1, 14,
                  11);
            }
          }
          // The cursor is hidden on one frame in seven. The top-left and bottom-right edges darken
          // on different frames, so the highlight seems to move.
          if (pickCount < 2 && tick % 7 < 6) {
            int topColour = tick % 7 != 1 && tick % 7 != 4 ? 16776960 : 16750899;
            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.setColor(topColour);
            canvasGraphics.drawLine(18 + gridColumn % 8 * 18 - 1, 114 + gridRow * 15 - 1, 18 + gridColumn % 8 * 18 - 1,
                114 + gridRow * 15 + 10);
            canvasGraphics.drawLine(18 + gridColumn % 8 * 18 - 1, 114 + gridRow * 15 - 1, 18 + gridColumn % 8 * 18 + 13,
                114 + gridRow * 15 - 1);
            int bottomColour = tick % 7 != 0 && tick % 7 != 3 ? 16776960 : 16750899;
            canvasGraphics.setColor(bottomColour);
            canvasGraphics.drawLine(18 + gridColumn % 8 * 18 - 1, 114 + gridRow * 15 + 10, 18 + gridColumn % 8 * 18 + 13,
                114 + gridRow * 15 + 10);
            canvasGraphics.drawLine(18 + gridColumn % 8 * 18 + 13, 114 + gridRow * 15 - 1, 18 + gridColumn % 8 * 18 + 13,
                114 + gridRow * 15 + 10);
          }
          drawHeader(strings[2], true, !hidden);
          updateState();
          updateUnlockCheat();
          break;
        }
      case 104:
        {
          if (redraw) {
            updateTitle(true, false);
            redraw = false;
          }
          if (!inMatch) {
            canvasGraphics.setClip(0, 0, 176, 208);
            drawWorldMap();
          }
          drawSeparator(45, 36);
          // For competition type 0, selection holds team ids; otherwise it holds indexes into
          // entrants.
          if (playMode == 0) {
            drawFlag(canvasGraphics, selection[0], 37, 51);
            drawFrame(canvasGraphics, 37, 51);
          } else {
            drawFlag(canvasGraphics, entrants[selection[0]], 37, 51);
            drawFrame(canvasGraphics, 37, 51);
          }
          // Centres each name in its half of the 176-pixel screen: a 40-pixel name starts 24
          // pixels in, and names wider than 86 pixels start at 1. The right name mirrors this from
          // the right edge.
          int leftX = (88 - Font.getDefaultFont().stringWidth(teamNames[0])) >> 1;
          drawText(canvasGraphics, teamNames[0], leftX > 0 ? leftX : 1, 65, 4, 0);
          if (playMode == 0) {
            drawFlag(canvasGraphics, selection[1], 126, 51);
            drawFrame(canvasGraphics, 126, 51);
          } else {
            drawFlag(canvasGraphics, entrants[selection[1]], 126, 51);
            drawFrame(canvasGraphics, 126, 51);
          }
          int rightGap = (88 - Font.getDefaultFont().stringWidth(teamNames[1])) >> 1;
          int rightX = rightGap > 0 ? rightGap : 1;
          drawText(canvasGraphics, teamNames[1], WIDTH - rightX, 65, 8, 0);
          drawTicker();
          canvasGraphics.setClip(0, 0, 176, 208);
          canvasGraphics.setColor(16777215);
          canvasGraphics.drawRect(7, 95, 161, 49);
          canvasGraphics.setColor(10986151);
          canvasGraphics.fillRect(8, 96, 160, 48);
          canvasGraphics.setColor(16752128);
          canvasGraphics.fillRect(8, 144, 160, 14);
          canvasGraphics.setColor(16777215);
          canvasGraphics.drawRect(7, 144, 161, 14);
          canvasGraphics.setColor(15425025);
          canvasGraphics.drawRect(8, 144, 159, 14);
          canvasGraphics.setColor(0);
          canvasGraphics.drawLine(8, 159, 168, 159);
          canvasGraphics.drawLine(169, 96, 169, 159);
          // kitChoice packs two binary choices. / 2 picks the left text and % 2 the right, so 2
          // shows texts 66 and 65.
          drawText(canvasGraphics, strings[65 + kitChoice / 2], 60, 146, 1, 2);
          drawText(canvasGraphics, strings[65 + kitChoice % 2], 116, 146, 1, 2);
          drawArrowPair(88, 145, 60, 1);
          canvasGraphics.setClip(0, 0, 176, 208);
          // The preview animation advances every second frame.
          if (tick % 2 == 0) {
            Actor.preview.update();
          }
          Actor.preview.setAnimation(82, false);
          Actor.preview.sprite.draw(canvasGraphics, 60, 133, Actor.preview.flipX,
              Actor.preview.flipY, Actor.preview.frame, 0);
          Actor.preview.sprite.draw(canvasGraphics, 116, 133, Actor.preview.flipX,
              Actor.preview.flipY, Actor.preview.frame, 1);
          drawHeader(strings[3], true, true);
          updateState();
          break;
        }
      case 105:
        if (redraw) {
          updateTitle(!inMatch, inMatch);
          dimScreen();
          descriptionScroll = 0;
          animStep = 0;
          redraw = false;
          comparisonMask = 0;
          // markedPlayer -1 means there is no player to compare with, and the mask stays 0.
          if (markedPlayer != -1) {
            // Each player record in playerData is 10 bytes, so player n starts at n * 10.
            int selectedBase = 0 + menuIndex * 10;
            int compareBase = 0 + markedPlayer * 10;
            // Same bit layout as screen 103, but a bit is set when the selected player's value is
            // lower. Record bytes 0, 1, 3 and 2 give bits 8, 2, 4 and 1.
            if (playerData[selectedBase + 0] < playerData[compareBase + 0]) {
              comparisonMask = 8;
            }
            if (playerData[selectedBase + 1] < playerData[compareBase + 1]) {
              comparisonMask += 2;
            }
            if (playerData[selectedBase + 3] < playerData[compareBase + 3]) {
              comparisonMask += 4;
            }
            if (playerData[selectedBase + 2] < playerData[compareBase + 2]) {
              comparisonMask++;
            }
          }
        }
        if (!inMatch) {
          canvasGraphics.setClip(0, 0, 176, 208);
          canvasGraphics.drawImage(worldMapImage, 0, 48, 0);
        }
        drawList();
        drawArrowPair(44, 109, 67, 0);
        drawFormation();
        drawTicker();
        drawHeader(strings[11], true, false);
        updateState();
        break;
      case 106:
        {
          if (redraw) {
            updateTitle(true, false);
            redraw = false;
          }
          if (!inMatch) {
            canvasGraphics.setClip(0, 0, 176, 208);
            drawWorldMap();
          }
          drawTicker();
          drawSeparator(53, 120);
          drawText(canvasGraphics, playMode == 0 ? shortNames[selection[0]] : shortNames[entrants[selection[0]]],
              32, 73, 8, 3);
          drawText(canvasGraphics, playMode == 0 ? shortNames[selection[1]] : shortNames[entrants[selection[1]]],
              146, 73, 4, 3);
          if (playMode == 0) {
            drawFlag(canvasGraphics, selection[0], 37, 70);
            drawFlagShadow(canvasGraphics, 37, 70, 0);
            drawFlag(canvasGraphics, selection[1], 126, 70);
            drawFlagShadow(canvasGraphics, 126, 70, 0);
          } else {
            drawFlag(canvasGraphics, entrants[selection[0]], 37, 70);
            drawFlagShadow(canvasGraphics, 37, 70, 0);
            drawFlag(canvasGraphics, entrants[selection[1]], 126, 70);
            drawFlagShadow(canvasGraphics, 126, 70, 0);
          }
          drawText(canvasGraphics, new StringBuffer().append("").append(GameState.homeTeam.score).append(" : ")
              .append(GameState.awayTeam.score).toString(), 88, 70, 1, 1);
          // Eight statistic lines followed by one line per goal, at most 108 lines.
          int lineCount;
          if (GameState.homeTeam.score + GameState.awayTeam.score > 100) {
            lineCount = 108;
          } else {
            lineCount = 8 + GameState.homeTeam.score + GameState.awayTeam.score;
          }
          // The list scrolls up one pixel per frame and restarts at 148 once the last line is
          // above y 88. With 8 lines that happens when scrollOffset drops below -11.
          scrollOffset--;
          if (scrollOffset + lineCount * 12 + 3 < 88) {
            scrollOffset = 148;
          }
          for (int line = 0; line < lineCount; line++) {
            int colour = line % 2 * 3;
            // Only lines whose y lies between 98 and 148 are drawn.
            if (scrollOffset + line * 12 + 3 >= 98 && scrollOffset + line * 12 + 3 <= 148) {
              if (line < 8) {
                drawText(canvasGraphics, strings[129 + line], 88, scrollOffset + line * 12 + 3, 1, colour);
              }
              if (line == statPassesCompleted) {
                // Example: 12 of 30 gives 40%. A zero total shows 0% instead of dividing by zero.
                int homePercent = matchStats[0][statPasses] == 0 ? 0
                    : 100 * matchStats[0][statPassesCompleted] / matchStats[0][statPasses];
                int awayPercent = matchStats[1][statPasses] == 0 ? 0
                    : 100 * matchStats[1][statPassesCompleted] / matchStats[1][statPasses];
                drawText(canvasGraphics, new StringBuffer().append("").append(homePercent).append('%').toString(), 18,
                    scrollOffset + line * 12 + 3, 4, homePercent > awayPercent ? 1 : colour);
                drawText(canvasGraphics, new StringBuffer().append("").append(awayPercent).append('%').toString(), 158,
                    scrollOffset + line * 12 + 3, 8, awayPercent > homePercent ? 1 : colour);
              } else if (line == 7) {
                int homePercent = matchStats[0][statPossession] == 0 ? 0
                    : 100 * matchStats[0][statPossession] / matchStats[0][statPlayTicks];
                int awayPercent = matchStats[1][statPossession] == 0 ? 0
                    : 100 * matchStats[1][statPossession] / matchStats[1][statPlayTicks];
                drawText(canvasGraphics, new StringBuffer().append("").append(homePercent).append('%').toString(), 18,
                    scrollOffset + line * 12 + 3, 4, homePercent > awayPercent ? 1 : colour);
                drawText(canvasGraphics, new StringBuffer().append("").append(awayPercent).append('%').toString(), 158,
                    scrollOffset + line * 12 + 3, 8, awayPercent > homePercent ? 1 : colour);
              } else if (line > 7) {
                // Each goal takes five bytes in goalLog. Byte 1 is the scorer and byte 3 the
                // minute. The name list always follows byte 2; when byte 0 differs from it, the
                // entry gets an extra leading space.
                int event = (line - 8) * 5;
                String scorer = "";
                if (goalLog[event] != goalLog[event + 2]) {
                  scorer = new StringBuffer().append(scorer).append(" ").toString();
                  if (goalLog[event + 2] == 0) {
                    // Home scorers are stored by the value in byte 8 of a player record, so the 11
                    // records are searched and the name stays blank if none matches. Away scorers
                    // index squadNames[1] directly.
                    for (int p = 0; p < 11; p++) {
                      if (goalLog[event + 1] == playerData[0 + p * 10 + 8]) {
                        scorer = new StringBuffer().append(scorer).append(squadNames[0][p]).append(" ").toString();
                        break;
                      }
                    }
                  } else {
                    scorer = new StringBuffer().append(scorer).append(squadNames[1][goalLog[event + 1]])
                        .append(" ").toString();
                  }
                } else if (goalLog[event] == 0) {
                  for (int p = 0; p < 11; p++) {
                    if (goalLog[event + 1] == playerData[0 + p * 10 + 8]) {
                      scorer = new StringBuffer().append(scorer).append(squadNames[0][p]).append(" ").toString();
                      break;
                    }
                  }
                } else {
                  scorer = new StringBuffer().append(scorer).append(squadNames[1][goalLog[event + 1]])
                      .append(" ").toString();
                }
                String entry;
                // A minute of -1 shows texts[100] in its place; otherwise 37 shows as "37'".
                if (goalLog[event + 3] == -1) {
                  entry = new StringBuffer().append(scorer).append(strings[100]).toString();
                } else {
                  entry = new StringBuffer().append(scorer).append(" ").append(goalLog[event + 3]).append("'")
                      .toString();
                }
                drawText(canvasGraphics, entry, 88,
                    scrollOffset + line * 12 + 3, 1, 0);
              } else {
                drawText(canvasGraphics, new StringBuffer().append("").append(matchStats[0][line]).toString(), 18,
                    scrollOffset + line * 12 + 3, 4, matchStats[0][line] > matchStats[1][line] ? 1 : colour);
                drawText(canvasGraphics, new StringBuffer().append("").append(matchStats[1][line]).toString(), 158,
                    scrollOffset + line * 12 + 3, 8, matchStats[1][line] > matchStats[0][line] ? 1 : colour);
              }
            }
          }
          drawHeader(strings[7], false, true);
          updateState();
          break;
        }
      case 107:
        {
          if (redraw) {
            updateTitle(!inMatch, inMatch);
            dimScreen();
            redraw = false;
          }
          if (!inMatch) {
            canvasGraphics.setClip(0, 0, 176, 208);
            drawWorldMap();
          }
          drawPanel(15, 60, 146, 50, 10986151, 1);
          drawMiniMap(22, 67);
          canvasGraphics.setColor(0);
          canvasGraphics.drawLine(24, 103, 90, 103);
          canvasGraphics.drawLine(90, 68, 90, 103);
          drawTicker();
          drawPanelBox(15, 130, 146, 2, 41, 69, true, true);
          drawArrowPair(90, 130 + 17 * menuIndex + 4, 38, 1);
          drawText(canvasGraphics, formationNames[0], 91, menuTop + 1, 1, 2);
          drawText(canvasGraphics, strings[67 + tacticPreset], 91, menuTop + 17 + 1, 1, 2);
          drawStrengthBar(94, 77, 1, attackRating);
          drawText(canvasGraphics, strings[70], 94, 64, 4, 2);
          // Ratings are shown times ten: 7 shows as 70.
          drawText(canvasGraphics, new StringBuffer().append("").append(attackRating * 10).toString(), 156, 64, 8, 2);
          drawStrengthBar(94, 97, 0, defenseRating);
          drawText(canvasGraphics, strings[68], 94, 84, 4, 2);
          drawText(canvasGraphics, new StringBuffer().append("").append(defenseRating * 10).toString(), 156, 84, 8, 2);
          drawHeader(strings[74], true, false);
          updateState();
          break;
        }
      case 108:
        if (redraw) {
          updateTitle(true, false);
          redraw = false;
        }
        if (!inMatch) {
          canvasGraphics.setClip(0, 0, 176, 208);
          drawWorldMap();
        }
        drawTicker();
        drawPanelBox(28, 70, 120, 3, 20, 80, false, true);
        for (int i = 0; i < 3; i++) {
          if (i == 2) {
            drawText(canvasGraphics, strings[0], 44, menuTop + i * 17 + 1, 4, i == menuIndex ? 2 : 3);
          } else {
            drawText(canvasGraphics, strings[73 + i], 44, menuTop + i * 17 + 1, 4, i == menuIndex ? 2 : 3);
          }
        }
        drawHeader(strings[10], true, true);
        updateState();
        break;
      case 109:
        if (redraw) {
          updateTitle(true, false);
          redraw = false;
        }
        if (!inMatch) {
          canvasGraphics.setClip(0, 0, 176, 208);
          drawWorldMap();
        }
        drawList();
        drawTicker();
        drawHeader(strings[9], true, true);
        updateState();
        break;
      case 110:
        if (redraw) {
          updateTitle(true, false);
        }
        if (!inMatch) {
          canvasGraphics.setClip(0, 0, 176, 208);
          drawWorldMap();
        }
        if (redraw) {
          drawPanel(12, 120, 150, 64, 10066329, 1);
          if (menuIndex == 0) {
            if (tournamentMode) {
              drawMultilineText(strings[126], 22, 135, 13, 1, 4, 2, -1);
            } else {
              // Two texts per competition type, starting at 120 for type 1.
              drawText(canvasGraphics, strings[120 + (playMode - 1) * 2], 22, 140, 4, 2);
            }
            drawText(canvasGraphics, strings[124], 22, 153, 4, 2);
            drawMultilineText(strings[125], 22, 166, 13, 1, 4, 2, -1);
          } else if (round == 0 && (!tournamentMode || tournamentStage != 1)) {
            if (tournamentMode) {
              drawMultilineText(strings[127], 22, 140, 13, 1, 4, 2, -1);
            } else {
              drawMultilineText(strings[121 + (playMode - 1) * 2], 22, 140, 13, 1, 4, 2, -1);
            }
          } else {
            drawFlag(canvasGraphics, entrants[selection[0]], 40, 135);
            // teamNames[0] is read on the next line, so the team has to be loaded into slot 0
            // first.
            loadTeam(0, entrants[selection[0]], 0);
            drawText(canvasGraphics, teamNames[0], 60, 139, 4, 2);
            if (playMode == 1) {
              // Cup progress outside tournaments: variant 1 and stage 5 give 5 - 1 = 4 played
              // out of 4 + 2 = 6.
              int played = !tournamentMode && cupType != 4
                  ? round - (variant == 0 ? 3 : round <= 3 ? 0 : 1)
                  : round - (round < 3 ? 0 : variant % 2);
              // The second tournament phase carries on after the first six matches, out of 13 in
              // all.
              if (tournamentMode && tournamentStage == 1) {
                played += 6;
              }
              int total = tournamentMode ? 13 : cupType == 4 ? 7 : 4 + variant % 2 * 2;
              drawText(canvasGraphics, new StringBuffer().append(strings[128]).append(":  ").append(played).append(" ")
                  .append(strings[301]).append(" ").append(total).toString(), 88, 160, 1, 2);
            } else {
              // League progress is out of 31, or out of 15 when variant is odd.
              drawText(canvasGraphics, new StringBuffer().append(strings[128]).append(":  ").append(round).append(" ")
                  .append(strings[301]).append(" ").append(31 - variant % 2 * 16).toString(), 88, 160, 1, 2);
            }
          }
        }
        drawSelectableList(canvasGraphics, 30, 67, 2, menuIndex, 82, 25);
        drawTicker();
        drawHeader(strings[83], true, true);
        updateState();
        break;
      case 111:
      case 122:
        updateState();
        break;
      case 112:
        drawKnockedOutScreen();
        updateState();
        break;
      case 113:
        // The fanfare plays only on the first frame of the message.
        if (tick == 1 && (round == 7 && playMode == 1 || playMode == 2 && round != 0)) {
          playSound(11);
        }
        if (playMode == 1) {
          if (round == 7) {
            if (tournamentMode && tournamentStage == 0) {
              drawTrophyScreen(strings[28]);
            } else {
              drawChampionsScreen();
            }
          } else if (tournamentMode && tournamentStage == 0) {
            drawTrophyScreen(new StringBuffer().append(strings[29]).append('^').append(strings[161]).toString());
          } else if (cupType == 0) {
            drawTrophyScreen(strings[30]);
          } else if (cupType == 1) {
            drawTrophyScreen(strings[31]);
          } else if (cupType == 2) {
            drawTrophyScreen(strings[32]);
          } else if (cupType == 3) {
            drawTrophyScreen(strings[33]);
          } else {
            drawTrophyScreen(strings[28]);
          }
        } else if (round == 0) {
          drawTrophyScreen(strings[21]);
        } else {
          drawChampionsScreen();
        }
        updateState();
        break;
      case 114:
        if (redraw) {
          updateTitle(true, false);
          redraw = false;
        }
        if (!inMatch) {
          fillScreen(16777215);
          canvasGraphics.setClip(0, 0, 176, 208);
          canvasGraphics.drawImage(worldMapImage, 0, 48, 0);
        }
        drawTicker();
        // Knockout stages of non-league competitions show the bracket; everything else shows the
        // group table.
        if (round >= 3 && playMode != 2) {
          drawBracket();
        } else {
          drawStandings();
        }
        if (tournamentMode && tournamentStage == 0) {
          drawHeader(strings[144], true, true);
        } else {
          drawHeader(strings[5 + playMode - 1], true, true);
        }
        updateState();
        break;
      case 115:
        if (redraw) {
          updateTitle(true, false);
          redraw = false;
        }
        if (!inMatch) {
          canvasGraphics.setClip(0, 0, 176, 208);
          drawWorldMap();
        }
        drawTicker();
        drawResults();
        drawHeader(strings[8], false, true);
        updateState();
        break;
      case 116:
        if (redraw) {
          updateTitle(true, false);
          redraw = false;
        }
        if (!inMatch) {
          canvasGraphics.setClip(0, 0, 176, 208);
          drawWorldMap();
        }
        drawTicker();
        drawResults();
        drawHeader(tournamentMode && tournamentStage == 0 ? strings[144] : strings[5 + playMode - 1], true, true);
        updateState();
        break;
      case 119:
        if (redraw) {
          updateTitle(true, false);
          redraw = false;
        }
        if (!inMatch) {
          canvasGraphics.setClip(0, 0, 176, 208);
          drawWorldMap();
        }
        drawTicker();
        drawScrollingText(strings[162]);
        drawHeader(strings[26], true, false);
        updateState();
        break;
      case 120:
        {
          if (redraw) {
            updateTitle(!inMatch, inMatch);
            dimScreen();
            redraw = false;
          }
          if (!inMatch) {
            canvasGraphics.setClip(0, 0, 176, 208);
            drawWorldMap();
          }
          drawTicker();
          // Rows: 5 outside a match, 4 in a match, 2 in modes 2 and 6.
          int optionCount = inMatch ? 4 : 5;
          boolean training = subState == 2 || subState == 6;
          if (training) {
            optionCount = 2;
          }
          drawPanelBox(13, 54 + (inMatch ? 32 : 0), 150, optionCount, 102, 30, true, true);
          for (int i = 0; i < optionCount; i++) {
            if (training) {
              drawText(canvasGraphics, strings[36 + i + 2], 22, menuTop + i * 17 + 1, 4, menuIndex == i ? 2 : 3);
            } else if (inMatch) {
              drawText(canvasGraphics, strings[36 + i], 22, menuTop + i * 17 + 1, 4, menuIndex == i ? 2 : 3);
            } else {
              // Outside a match texts[39] is skipped, so row 3 shows texts[40], the header of
              // trophies screen 125.
              drawText(canvasGraphics, strings[36 + i + (i >= 3 ? 1 : 0)], 22, menuTop + i * 17 + 1, 4,
                  menuIndex == i ? 2 : 3);
            }
          }
          // Only the toggle rows get the value arrows.
          if (menuIndex < (training ? 1 : 3)) {
            drawArrowPair(130, menuTop + menuIndex * 17 + 1, 18, 1);
          }
          canvasGraphics.setClip(0, 0, 176, 208);
          // Values are drawn 0, 17 and 34 pixels down: row 1 is radarEnabled and row 2 is soundOn.
          drawText(canvasGraphics, strings[114 + ((training ? soundOn : captionsEnabled) ? 0 : 1)], 130, menuTop + 1, 1, 2);
          if (!training) {
            drawText(canvasGraphics, strings[114 + (soundOn ? 0 : 1)], 130, menuTop + 1 + 34, 1, 2);
            drawText(canvasGraphics, strings[114 + (radarEnabled ? 0 : 1)], 130, menuTop + 1 + 17, 1, 2);
          }
          drawHeader(strings[24], true, true);
          updateState();
          moveCursor(optionCount);
          // Confirming on a toggle row leaves the screen, back to the match (3) or to the main
          // menu (101).
          if (isKeyPressed(8448) && (training && menuIndex == 0 || !training && menuIndex < 3)) {
            if (inMatch) {
              setScreen(3);
            } else {
              setScreen(101);
            }
          }
          if (training) {
            if (menuIndex == 0) {
              // 68 is the 64 and 4 masks together, the keys that step values on screen 102, so
              // either key toggles.
              if (isKeyPressed(68)) {
                soundOn = !soundOn;
                if (!soundOn) {
                  // Failures from stopSound are ignored because the setting is already off.
                  try {
                    stopSound();
                  } catch (Exception e) {}
                }
              }
              break;
            }
            if (menuIndex == 1 && isKeyPressed(8448)) {
              setScreen(121);
            }
            break;
          }
          if (menuIndex == 0) {
            if (isKeyPressed(68)) {
              captionsEnabled = !captionsEnabled;
            }
            break;
          }
          if (menuIndex == 1) {
            if (isKeyPressed(68)) {
              radarEnabled = !radarEnabled;
              // Moves the score and timer between two fixed layouts; the break skips the default
              // positions below.
              if (radarEnabled) {
                barLeft = 10;
                barTop = 172;
                hudBarX = 10;
                hudBarY = 160;
                break;
              }
              barLeft = 105;
              barTop = 190;
              hudBarX = 104;
              hudBarY = 174;
            }
            break;
          }
          if (menuIndex == 2) {
            if (isKeyPressed(68)) {
              soundOn = !soundOn;
              if (!soundOn) {
                try {
                  stopSound();
                } catch (Exception e) {}
              }
            }
            break;
          }
          if (inMatch && menuIndex == 3) {
            if (isKeyPressed(8448)) {
              setScreen(121);
            }
            break;
          }
          if (menuIndex == 3) {
            if (isKeyPressed(8448)) {
              setScreen(125);
            }
            break;
          }
          if (menuIndex == 4 && isKeyPressed(8448)) {
            setScreen(102);
            // lastState 120 makes screen 102 show only its first two rows and changes its
            // header flag.
            lastState = 120;
          }
          break;
        }
      case 121:
        if (redraw) {
          updateTitle(!inMatch, inMatch);
          redraw = false;
        }
        if (!inMatch) {
          canvasGraphics.setClip(0, 0, 176, 208);
          drawWorldMap();
        }
        drawTicker();
        drawScrollingText(strings[183]);
        drawHeader(strings[39], true, false);
        updateState();
        break;
      case 124:
        if (redraw) {
          updateTitle(!inMatch, inMatch);
          dimScreen();
          redraw = false;
        }
        if (!inMatch) {
          drawWorldMap();
        }
        drawPanelBox(28, 85, 120, 2, 20, 80, false, true);
        for (int i = 0; i < 2; i++) {
          drawText(canvasGraphics, strings[109 + i], 88, menuTop + i * 17 + 1, 1, i == menuIndex ? 2 : 3);
        }
        drawTicker();
        drawHeader(strings[79 + confirmKind], false, true);
        updateState();
        break;
      case 125:
        {
          canvasGraphics.setClip(0, 0, 176, 208);
          if (redraw) {
            updateTitle(true, false);
            redraw = false;
          }
          if (!inMatch) {
            drawWorldMap();
          }
          drawPanel(15, 48, 146, 124, 10066329, 1);
          drawPanel(15, 159, 146, 13, 16750848, 1);
          drawArrowPair(89, 161, 60, 1);
          int trophy = menuIndex;
          // Trophy names: indexes 0 to 3 use texts 30 to 33, 4 uses 28, and 5 and 6 use 35 and 34.
          String competitionName = strings[trophy < 4 ? 30 + trophy : trophy == 4 ? 28 : 40 - trophy];
          drawText(canvasGraphics, competitionName, 88, 160, 1, 2);
          drawTicker();
          scrollOffset = 65;
          // trophyRecords holds two bytes per trophy: a flag, then a team id. lockedIndex also
          // picks the diagram variant, and 1 shows texts[119] instead of the team.
          int lockedIndex = trophyRecords[menuIndex * 2] == 1 ? 0 : 1;
          if (lockedIndex == 1) {
            canvasGraphics.setColor(16777215);
            drawMultilineText(strings[119], 88, 53, 13, 1, 1, 0, -1);
          } else {
            loadTeam(0, trophyRecords[menuIndex * 2 + 1], 0);
            String ownerText = new StringBuffer().append(teamNames[0]).append(" ").append(strings[47]).toString();
            drawFlag(canvasGraphics, trophyRecords[menuIndex * 2 + 1], 81, 52);
            drawText(canvasGraphics, ownerText, 88, 65, 1, 0);
          }
          drawClippedSprite(trophySheets[menuIndex][lockedIndex], 88, 79, trophyWidths[menuIndex], trophyHeights[menuIndex],
              menuIndex);
          if (isKeyPressed(64)) {
            // The wrap of 7 matches the seven entries of trophyWidths, trophyHeights and the
            // names.
            menuIndex = wrapIndex(--menuIndex, 7);
            loadTeam(0, trophyRecords[menuIndex * 2 + 1], 0);
            redraw = true;
          } else if (isKeyPressed(4)) {
            menuIndex = wrapIndex(++menuIndex, 7);
            loadTeam(0, trophyRecords[menuIndex * 2 + 1], 0);
            redraw = true;
          }
          drawHeader(strings[40], true, false);
          updateState();
          break;
        }
      case 126:
        if (redraw) {
          updateTitle(true, false);
          redraw = false;
        }
        if (!inMatch) {
          canvasGraphics.setClip(0, 0, 176, 208);
          drawWorldMap();
        }
        drawTicker();
        drawStandings();
        drawHeader(strings[5], false, true);
        updateState();
        break;
      case 127:
        {
          if (redraw) {
            updateTitle(true, false);
            redraw = false;
          }
          if (!inMatch) {
            canvasGraphics.setClip(0, 0, 176, 208);
            drawWorldMap();
          }
          drawTicker();
          drawPanelBox(28, 70, 120, 2, 20, 80, true, true);
          drawText(canvasGraphics, new StringBuffer().append(strings[274]).append(" ").append(strings[272]).toString(), 88,
              menuTop + 1, 1, 2);
          drawText(canvasGraphics, strings[273], 88, menuTop + 17 + 1, 1, 2);
          drawHeader(strings[274], true, true);
          updateState();
          break;
        }
      case 128:
        {
          if (redraw) {
            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.setColor(16777215);
            canvasGraphics.fillRect(0, 0, 176, 208);
            updateTitle(true, false);
            redraw = false;
          }
          drawWorldMap();
          drawText(canvasGraphics, strings[104], 6, 195, 4, 2);
          drawTicker();
          drawHeader(strings[143], false, true);
          updateState();
          break;
        }
      case 129:
        {
          int itemCount = competitionMenu == 1 ? 4 : 2;
          int itemWidth = competitionMenu == 0 ? 28 : competitionMenu == 1 ? 30 : 34;
          if (redraw) {
            updateTitle(true, false);
            if (!inMatch) {
              canvasGraphics.setClip(0, 0, 176, 208);
              drawWorldMap();
            }
            // Icons are centred vertically: 4 items start at y 76 and 2 items at y 95.
            drawSelectableList(canvasGraphics, 33, (228 - itemCount * 19) >> 1, itemCount, menuIndex, itemWidth,
                itemWidth == 30 ? 11 : 15);
          }
          drawTicker();
          drawHeader(strings[19 + competitionMenu], true, true);
          moveCursor(itemCount);
          updateState();
          break;
        }
      case 130:
        {
          fillScreen(16777215);
          if (!inMatch) {
            canvasGraphics.setClip(0, 0, 176, 208);
            drawWorldMap();
          }
          drawPanel(2, 60, 172, 86, 10066329, 1);
          drawButton(canvasGraphics, 2, 60, 173, 20);
          drawText(canvasGraphics, strings[157 + (unlockedTeam != entrants[playerTeamSlot] ? 0 : 1)], 88, 65, 1, 0);
          if (unlockedTeam != entrants[playerTeamSlot]) {
            drawMultilineText(strings[232], 88, 96, 13, 1, 1, 2, -1);
            // The badge blinks, shown for 5 of every 10 frames.
            if (menuCursor % 10 < 5) {
              drawFlag(canvasGraphics, unlockedTeam, 65, 118);
              drawFlagShadow(canvasGraphics, 65, 118, 0);
            }
            menuCursor++;
            if (menuCursor == 10) {
              menuCursor = 0;
            }
            drawText(canvasGraphics, teamNames[1], 90, 121, 4, 0);
          } else {
            drawText(canvasGraphics, teamNames[0], 88, 90, 1, 1);
            drawMultilineText(strings[159], 88, 105, 15, 1, 1, 2, -1);
          }
          drawText(canvasGraphics, strings[104], 6, 195, 4, 2);
          updateState();
          break;
        }
      case 131:
        if (redraw) {
          updateTitle(!inMatch, inMatch);
          redraw = false;
        }
        if (!inMatch) {
          drawWorldMap();
        }
        drawPanelBox(28, 70, 120, 3, 20, 80, false, true);
        for (int i = 0; i < 3; i++) {
          drawText(canvasGraphics, strings[42 + i], 88, menuTop + i * 17 + 1, 1, i == menuIndex ? 2 : 3);
        }
        drawTicker();
        drawHeader(strings[23], true, true);
        updateState();
        moveCursor(3);
        break;
      default:
        break;
    }
    // tick rises once per painted frame and drives every blink through tick % n.
    tick++;
  }

    /**
     * Restores players, pieces and counters for a new match. subState selects which setup path
     * below runs.
     */
    private static void resetMatch() {
        GameState.homeTeam.side = 0;
        GameState.awayTeam.side = 1;
        if (subState == 3) {
            GameState.homeTeam.side = 1;
        } else if (subState == 2) {
            GameState.homeTeam.attackBias = savedX;
            GameState.homeTeam.defenseBias = savedY;
        }
        GameState.turn = 0;
        GameState.homeTeam.active = true;
        GameState.awayTeam.active = false;
        for (int i = 0; i < statCount; ++i) {
            GameCanvas.matchStats[0][i] = 0;
            GameCanvas.matchStats[1][i] = 0;
        }
        GameState.homeTeam.score = 0;
        GameState.awayTeam.score = 0;
        GameState.pendingUnit = null;
        GameState.hoverUnit = null;
        GameEngine.grid = null;
        GameEngine.marks[0] = null;
        GameEngine.marks[1] = null;
        GameEngine.locks[0] = false;
        GameEngine.locks[1] = false;
        GameState.lastCell = -1;
        for (int team = 0; team < 2; ++team) {
            for (int slot = 0; slot < 11; ++slot) {
                GameState.teams[team].players[slot].reset();
            }
        }
        for (int team = 0; team < 2; ++team) {
            GameState.teams[team].marginX = 0;
            GameState.teams[team].marginY = 0;
        }
        GameState.gameOver = false;
        GameState.lessonStep = -1;
        // subState 4 skips the stage start and leaves period unchanged.
        if (GameCanvas.subState == 4) {
            Actor.placeBall(83968, 0);
            GameCanvas.updateCamera(true);
            GameState.phase = 0;
        } else {
            if (GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 6) {
                GameState.emitEvent(2, GameState.turn, 0, 0);
            } else {
                GameState.initMatch();
                GameState.phase = -1;
                GameState.prevPhase = GameState.phase;
                if (!GameCanvas.shootoutOnly) {
                    GameCanvas.panCameraToward(true, 567, 112, 0, -1);
                    GameCanvas.updateCamera(true);
                    GameCanvas.startCrowdPictures(0, 2);
                    GameState.emitEvent(101, GameState.turn, 0, 0);
                    Actor.placeBall(0, 0);
                }
                // All eleven footballers of each team start at one fixed point per side, facing 4 and
                // active.
                for (int i = 0; i < 11; ++i) {
                    GameEngine footballer;
                    footballer = GameState.homeTeam.players[i];
                    footballer.posX = -1280;
                    footballer.posY = -102656;
                    footballer.facing = 4;
                    footballer.setActive(true);
                    footballer = GameState.awayTeam.players[i];
                    footballer.posX = 2560;
                    footballer.posY = -102656;
                    footballer.facing = 4;
                    footballer.setActive(true);
                }
            }
            GameCanvas.period = 0;
            GameCanvas.beginStage();
            GameCanvas.paintScoreBox();
        }
        // With shootoutOnly set, this overrides the stage just begun: period becomes 99 and the
        // turn returns to playerA.
        if (GameCanvas.shootoutOnly) {
            GameCanvas.period = 99;
            GameState.shootoutStarted = 0;
            GameState.turn = 0;
            GameState.homeTeam.active = true;
            GameState.awayTeam.active = false;
            Actor.placeBall(103936, 256);
            GameCanvas.updateCamera(true);
            GameState.emitEvent(8, GameState.turn, 103680, 256);
        }
        replayStart = 0;
        replayWrite = 0;
        GameCanvas.replayFull = false;
        if (GameCanvas.subState == 0 || GameCanvas.subState == 3) {
            GameCanvas.playSound(7);
        }
    }

    public static void leaveMatch() {
        GameCanvas.setState(5);
        GameCanvas.redrawDirtyTiles(GameCanvas.originX, GameCanvas.originY);
        GameCanvas.renderEntities();
        GameCanvas.updateTitle(false, true);
        GameCanvas.drawTicker();
        GameCanvas.drawHeader(GameCanvas.strings[113], false, false);
        GameCanvas.menuMusicPending = true;
        // lineup becomes the identity order 0..10, and only the first six flags are set to -1.
        for (int i = 0; i < 11; ++i) {
            GameCanvas.randomizePlayerForm(0, i);
            GameCanvas.lineup[i] = (byte)i;
            if (i >= 6) continue;
            GameCanvas.substitutions[i] = -1;
        }
        GameCanvas.count = GameCanvas.substitutionsLeft = 3;
    }

    /**
     * period 2 and 4 end the match unless the matching extraTimeOn or penaltiesOn flag is set and
     * the scores are level. 99 always ends it.
     */
    public static boolean isMatchOver() {
        boolean result = false;
        if (period == 2) {
            result = !extraTimeOn || GameState.homeTeam.score != GameState.awayTeam.score;
        } else if (period == 4) {
            result = !penaltiesOn || GameState.homeTeam.score != GameState.awayTeam.score;
        } else if (period == 99) {
            result = true;
        }
        return result;
    }

    public static void finishPeriod() {
        if (GameCanvas.isMatchOver()) {
            GameCanvas.leaveMatch();
            GameCanvas.nextState = 106;
            // matchesPlayed saturates at 255.
            if (matchesPlayed < 255) {
                ++matchesPlayed;
            }
        } else if (GameCanvas.period == 4) {
            GameCanvas.period = 99;
            GameState.shootoutStarted = 0;
            GameState.turn = 0;
            GameState.homeTeam.active = true;
            GameState.awayTeam.active = false;
            GameState.emitEvent(8, GameState.turn, 103936, 256);
        } else {
            // turn toggles between 0 and 1. The two active flags must stay opposite for these
            // toggles to keep them in step with it.
            GameState.turn = 1 - GameState.turn;
            GameState.homeTeam.active = !GameState.homeTeam.active;
            GameState.awayTeam.active = !GameState.awayTeam.active;
            GameState.emitEvent(2, GameState.turn, 0, 0);
            GameCanvas.beginStage();
        }
        // A failure while stopping sound is swallowed, so the turn change above always stands.
        try {
            GameCanvas.stopSound();
        } catch (Exception ignored) {
            // failures here are ignored
        }
    }

    /**
     * Moves to the next period and restarts the clock. Reaching 2 starts minutes at 45 and
     * reaching 4 starts them at 15. minuteLimit is 45 up to period 2 and 15 after.
     */
    private static void beginStage() {
        ++period;
        elapsedMillis = 0L;
        minutes = period == 2 ? 45 : (period == 4 ? 15 : 0);
        seconds = 0;
        clockHeld = false;
        minuteLimit = period <= 2 ? 45 : 15;
    }

    /**
     * The clock advances only while blinkTick is not 1 and phase is 0. Otherwise lastTick is
     * refreshed so that time is not counted later.
     */
    private static void updateTimer() {
        if (blinkTick != 1 && GameState.phase == 0) {
            if (GameCanvas.subState == 2 || GameCanvas.subState == 6) {
                return;
            }
            if (GameCanvas.period == 99) {
                return;
            }
            // While clockHeld is set, the clock stays frozen at the limit until the end condition
            // below holds.
            if (!clockHeld) {
                long currentTimeMillis = System.currentTimeMillis();
                elapsedMillis += currentTimeMillis - lastTick;
                lastTick = currentTimeMillis;
                // game clock: 5400 game seconds pass in timeLimit milliseconds
                seconds = (int)(5400L * elapsedMillis / timeLimit);
                // timeLimit must be nonzero. With timeLimit 270000, 3000 ms gives 60 game seconds,
                // minute 1. The long product keeps 5400 times elapsedMillis from overflowing.
                minutes = seconds / 60;
                seconds %= 60;
            }
            // minuteLimit is the minute limit set by beginStage. The stage ends only with the
            // ball's posX within ±67584, or beyond it in phase 3 depending on the selected side's
            // active flag. Otherwise the clock holds at the limit.
            if (minutes >= minuteLimit) {
                boolean canEnd = false;
                if (Actor.ball.posX <= 67584 && Actor.ball.posX >= -67584) {
                    canEnd = true;
                } else if (Actor.ball.posX > 67584) {
                    if (GameState.phase == 3 && !GameState.teams[GameState.selected].active) {
                        canEnd = true;
                    }
                } else if (Actor.ball.posX < -67584 && GameState.phase == 3 && GameState.teams[GameState.selected].active) {
                    canEnd = true;
                }
                if (canEnd) {
                    GameState.emitEvent(9, GameState.turn, Actor.ball.posX, Actor.ball.posY);
                    clockHeld = false;
                } else {
                    clockHeld = true;
                }
                minutes = minuteLimit;
                seconds = 0;
            }
            // The offsets are added after the limit check, so the limit applies to minutes within
            // the stage and the displayed value is the running total.
            if (GameCanvas.period == 2) {
                minutes += 45;
            } else if (GameCanvas.period == 4) {
                minutes += 15;
            }
            // Repaints at most every 15 game seconds, plus at 0 and when seconds wrap back. From
            // lastSeconds 30, the next repaint comes at 45.
            if (seconds > lastSeconds + 14 || seconds == 0 || seconds + 14 < lastSeconds) {
                paintTimer();
                lastSeconds = seconds;
            }
        } else {
            lastTick = System.currentTimeMillis();
        }
    }

    /**
     * Updates actors whose state is 0 in reverse order, then entities, then footballers. Once the game
     * is finished, footballers are not stepped, but ball.finish still runs.
     */
    private static void updateObjects() {
        Actor actor;
        for (int i = Actor.count - 1; i >= 0; --i) {
            actor = Actor.all[i];
            if (actor.state != 0) continue;
            actor.update();
        }
        GameEngine.updateEntities();
        if (GameState.isFinished()) {
            Actor.ball.finish();
            return;
        }
        GameState.beginTick();
        if (GameCanvas.subState != 1 && GameCanvas.subState != 4) {
            GameState.homeTeam.updatePositions();
        }
        GameState.awayTeam.updatePositions();
        if (GameCanvas.subState == 4) {
            GameState.awayTeam.goalkeeper.step();
        } else {
            for (int i = 10; i >= 0; --i) {
                if (GameCanvas.subState != 6 || GameState.lessonStep < 50 || GameState.homeTeam.players[i].active) {
                    GameState.homeTeam.players[i].step();
                }
                // When awayTeam's footballers are skipped, awayTeam's cursor steps once, on the i == 0
                // pass.
                if (GameCanvas.subState != 2 && GameCanvas.subState != 1 && (GameCanvas.subState != 6 || i == 0 || GameState.phase != 0 || GameState.lessonStep >= 50 && i == 9)) {
                    GameState.awayTeam.players[i].step();
                    continue;
                }
                if (i != 0) continue;
                GameState.awayTeam.goalkeeper.step();
            }
        }
        Actor.ball.finish();
    }

    public static void resetCamera(boolean snap) {
        scrollMode = 0;
        snapToTarget = snap;
    }

    public static void followTarget(boolean snap, Actor target, boolean isFootballer) {
        scrollMode = 1;
        snapToTarget = snap;
        focusActor = target;
        focusIsFootballer = isFootballer;
    }

    /**
     * Pans in a straight line to centre (x, y). Directions 0 to 7 run clockwise from up-left and
     * offset the point by 29 pixels across and 20 up or down. Any other direction, such as -1,
     * adds no offset.
     */
    public static void panCameraToward(boolean snap, int x, int y, int speed, int direction) {
        switch (direction) {
            case 0: {
                x -= 29;
                y -= 20;
                break;
            }
            case 1: {
                y -= 20;
                break;
            }
            case 2: {
                x += 29;
                y -= 20;
                break;
            }
            case 3: {
                x += 29;
                break;
            }
            case 4: {
                x += 29;
                y += 20;
                break;
            }
            case 5: {
                y += 20;
                break;
            }
            case 6: {
                x -= 29;
                y += 20;
                break;
            }
            case 7: {
                x -= 29;
                break;
            }
        }
        scrollMode = 2;
        GameCanvas.snapToTarget = snap;
        // The step state is reset only when the target changes, so calling this every frame with
        // the same point keeps the pan going instead of restarting it.
        if (targetScrollX != x - 88 || targetScrollY != y - 104) {
            // Subtracting 88 and 104, half of 176 and 208, turns the point into the top-left
            // scroll position that centres it.
            targetScrollX = x - 88;
            targetScrollY = y - 104;
            targetScrollX = GameCanvas.clamp(targetScrollX, 0, maxX);
            targetScrollY = GameCanvas.clamp(targetScrollY, 0, maxY);
            int absX = Math.abs(targetScrollX - originX);
            int absY = Math.abs(targetScrollY - originY);
            // Speeds are 8.8 fixed point: the longer axis moves speed pixels per step and the
            // shorter one proportionally. For a 100 by 50 distance at speed 4, deltaX is 1024 and
            // deltaY 512, which is 4 and 2 pixels per step. Speed is clamped to the distance, so
            // one step cannot pass the target.
            if (absX != 0 && absY != 0) {
                if (absX > absY) {
                    GameCanvas.deltaX = GameCanvas.clamp(speed, 0, absX) << 8;
                    GameCanvas.deltaY = GameCanvas.deltaX * absY / absX;
                } else {
                    GameCanvas.deltaY = GameCanvas.clamp(speed, 0, absY) << 8;
                    GameCanvas.deltaX = GameCanvas.deltaY * absX / absY;
                }
            } else {
                GameCanvas.deltaX = GameCanvas.clamp(speed, 0, absX) << 8;
                GameCanvas.deltaY = GameCanvas.clamp(speed, 0, absY) << 8;
            }
            if (targetScrollX < originX) {
                GameCanvas.deltaX = -GameCanvas.deltaX;
            }
            if (targetScrollY < originY) {
                GameCanvas.deltaY = -GameCanvas.deltaY;
            }
            GameCanvas.panStep = 1;
            GameCanvas.startScrollX = originX;
            GameCanvas.startScrollY = originY;
        }
    }

    public static void updateCamera(boolean snap) {
        // A snap requested through resetCamera, followTarget or panCameraToward is used once, on
        // the next update.
        if (snapToTarget) {
            snap = true;
            snapToTarget = false;
        }
        // Mode 0 chooses its own focus, mode 1 follows the actor given to followTarget, and mode 2
        // pans toward a fixed point.
        if (scrollMode == 0) {
            if (GameEngine.primaryTarget != null && (GameEngine.possessionTicks > 2 || GameState.phase != 0) || GameEngine.secondaryTarget != null) {
                if (GameEngine.primaryTarget != null) {
                    focusActor = GameEngine.primaryTarget;
                } else {
                    focusActor = GameEngine.secondaryTarget;
                }
                focusIsFootballer = true;
            } else {
                focusActor = Actor.ball;
                focusIsFootballer = false;
            }
        }
        if (scrollMode == 0 || scrollMode == 1) {
            GameCanvas.projectPoint(focusActor.posX, focusActor.posY, 0);
            // In modes 0 and 1, deltaX and deltaY hold the focus's screen position minus its
            // mapX/mapY. Below they serve as the per-frame step limit.
            GameCanvas.deltaX = pixelX - focusActor.mapX;
            GameCanvas.deltaY = pixelY - focusActor.mapY;
            targetScrollX = pixelX - 88;
            targetScrollY = pixelY - 104;
            // Only unit focuses have a facing. They get the same 29 by 20 look-ahead as
            // panCameraToward.
            if (focusIsFootballer) {
                switch (((GameEngine)focusActor).facing) {
                    case 0: {
                        targetScrollX -= 29;
                        targetScrollY -= 20;
                        break;
                    }
                    case 1: {
                        targetScrollY -= 20;
                        break;
                    }
                    case 2: {
                        targetScrollX += 29;
                        targetScrollY -= 20;
                        break;
                    }
                    case 3: {
                        targetScrollX += 29;
                        break;
                    }
                    case 4: {
                        targetScrollX += 29;
                        targetScrollY += 20;
                        break;
                    }
                    case 5: {
                        targetScrollY += 20;
                        break;
                    }
                    case 6: {
                        targetScrollX -= 29;
                        targetScrollY += 20;
                        break;
                    }
                    case 7: {
                        targetScrollX -= 29;
                    }
                }
            }
        }
        if (snap) {
            needsRedraw = true;
            originX = targetScrollX;
            originY = targetScrollY;
            cameraVelX = 0;
            cameraVelY = 0;
        } else if (scrollMode == 2) {
            atTarget = false;
            // Each position is computed from the start point times the step count rather than
            // accumulated, so rounding does not build up.
            int nextX = startScrollX + (deltaX * panStep >> 8);
            int nextY = startScrollY + (deltaY * panStep >> 8);
            // Once isOnSameSide reports true, the camera lands exactly on the target. atTarget is
            // set only on the following call.
            if (GameCanvas.isOnSameSide(targetScrollX, targetScrollY, originX, originY, nextX, nextY)) {
                originX = targetScrollX;
                originY = targetScrollY;
            } else if (originX == targetScrollX && originY == targetScrollY) {
                atTarget = true;
            } else {
                originX = nextX;
                originY = nextY;
                ++panStep;
            }
        } else {
            int diffX = targetScrollX - originX;
            int diffY = targetScrollY - originY;
            // The camera moves at most the focus's own movement plus 1 pixel, or plus 2 when 16 or
            // more pixels away, so it catches up gradually.
            int stepX = GameCanvas.clampDelta(diffX, deltaX);
            int stepY = GameCanvas.clampDelta(diffY, deltaY);
            // A step against the previous frame's direction is dropped for that frame, so the
            // camera pauses rather than reversing at once.
            if (cameraVelX > 0 && stepX < 0 || cameraVelX < 0 && stepX > 0) {
                stepX = 0;
            }
            if (cameraVelY > 0 && stepY < 0 || cameraVelY < 0 && stepY > 0) {
                stepY = 0;
            }
            originX += stepX;
            originY += stepY;
            cameraVelX = stepX;
            cameraVelY = stepY;
        }
        // Clamping after every mode keeps the view within 0..maxX and 0..maxY whichever path ran.
        originX = GameCanvas.clamp(originX, 0, maxX);
        originY = GameCanvas.clamp(originY, 0, maxY);
        // Picks one of four fixed values for Actor.linesman by the horizontal band originX falls in.
        if (originX < 504) {
            Actor.linesman.mapX = 98;
            Actor.linesman.mapY = 496;
        } else if (originX < 1175) {
            Actor.linesman.mapX = 913;
            Actor.linesman.mapY = 768;
        } else if (originX < 1847) {
            Actor.linesman.mapX = 1440;
            Actor.linesman.mapY = 48;
        } else {
            Actor.linesman.mapX = 2256;
            Actor.linesman.mapY = 320;
        }
    }

    /**
     * Returns actual when its size is within target's. Otherwise it returns target's size plus 1,
     * or plus 2 when actual's size is 16 or more, with actual's sign. Actual 40 with target 3
     * gives 5; actual -10 with target 3 gives -4.
     */
    private static int clampDelta(int actual, int target) {
        if (Math.abs(actual) > Math.abs(target)) {
            actual = (actual < 0 ? -1 : 1) * (Math.abs(target) + (Math.abs(actual) < 16 ? 1 : 2));
        }
        return actual;
    }

    /**
     * The buffer is one 16-pixel cell wider and taller than the 176x208 view, 12 by 14 cells, so a
     * view that starts mid-cell still fits without overlapping itself.
     */
    private static void createBuffer() {
        tileImage = Image.createImage(192, 224);
        tileGraphics = tileImage.getGraphics();
    }

    /**
     * Draws only the cell columns and rows that entered the view since the last call, relying on
     * the wrap-around buffer to keep the rest, then copies the visible 176x208 window to the
     * screen. Cells are 16 pixels, so scroll 40 falls in cell 2.
     */
    private static void redrawDirtyTiles(int scrollX, int scrollY) {
        int cellX1 = scrollX >> 4;
        int cellY1 = scrollY >> 4;
        int cellX2 = scrollX + 176 >> 4;
        int cellY2 = scrollY + 208 >> 4;
        if (needsRedraw) {
            needsRedraw = false;
            GameCanvas.drawTileRegion(cellX1, cellY1, cellX2, cellY2);
            dirtyMinX = cellX1;
            dirtyMinY = cellY1;
            dirtyMaxX = cellX2;
            dirtyMaxY = cellY2;
        } else {
            int cx1;
            int cx2;
            int cy1;
            int cy2;
            // Scrolling right from cells 0..11 to 1..12 takes the else branch and draws column 12
            // alone. Scrolling left draws from the new left edge up to one before the old one.
            if (dirtyMinX != cellX1 || dirtyMaxX != cellX2) {
                if (dirtyMinX >= cellX1 && dirtyMaxX >= cellX2) {
                    cx1 = cellX1;
                    cx2 = dirtyMinX - 1;
                } else {
                    cx1 = dirtyMaxX + 1;
                    cx2 = cellX2;
                }
                GameCanvas.drawTileRegion(cx1, cellY1, cx2, cellY2);
                dirtyMinX = cellX1;
                dirtyMaxX = cellX2;
            }
            // Rows are handled after columns, so a diagonal scroll draws one new column strip and
            // one new row strip.
            if (dirtyMinY != cellY1 || dirtyMaxY != cellY2) {
                if (dirtyMinY >= cellY1 && dirtyMaxY >= cellY2) {
                    cy1 = cellY1;
                    cy2 = dirtyMinY - 1;
                } else {
                    cy1 = dirtyMaxY + 1;
                    cy2 = cellY2;
                }
                GameCanvas.drawTileRegion(cellX1, cy1, cellX2, cy2);
                dirtyMinY = cellY1;
                dirtyMaxY = cellY2;
            }
        }
        // the back buffer wraps around, so the visible area may come from up to four pieces
        int px1 = scrollX % 192;
        int py1 = scrollY % 224;
        int px2 = (scrollX + 176) % 192;
        int py2 = (scrollY + 208) % 224;
        // There is no wrap when the right edge lands after the left one. For scrollX 100, px1 is
        // 100 and px2 is 84, so the first piece is 92 pixels wide up to the buffer edge, and the
        // second, 84 wide, comes from buffer x 0 and goes to screen x 92.
        if (px2 > px1) {
            if (py2 > py1) {
                GameCanvas.blitClipped(px1, py1, 176, 208, 0, 0);
            } else {
                GameCanvas.blitClipped(px1, py1, 176, 208 - py2, 0, 0);
                GameCanvas.blitClipped(px1, 0, 176, py2, 0, 208 - py2);
            }
        } else if (py2 > py1) {
            int leftWidth = 176 - px2;
            GameCanvas.blitClipped(px1, py1, leftWidth, 208, 0, 0);
            GameCanvas.blitClipped(0, py1, px2, 208, leftWidth, 0);
        } else {
            int leftWidth = 176 - px2;
            GameCanvas.blitClipped(px1, py1, leftWidth, 208 - py2, 0, 0);
            GameCanvas.blitClipped(px1, 0, leftWidth, py2, 0, 208 - py2);
            GameCanvas.blitClipped(0, py1, px2, 208 - py2, 176 - px2, 0);
            GameCanvas.blitClipped(0, 0, px2, py2, 176 - px2, 208 - py2);
        }
        GameCanvas.canvasGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the inclusive cell rectangle into the wrap-around buffer. Each cell is two bytes, so
     * cell (3, 2) starts at byte (2*144+3)*2 = 582.
     */
    private static void drawTileRegion(int minX, int minY, int maxX, int maxY) {
        // the map is 144 cells wide, two bytes per cell: base tile and overlay tile
        int mapOffset = (minY * 144 + minX) * 2;
        // After reading maxX-minX+1 cells, skips the rest of the 144-cell row. For minX 3 and maxX
        // 14 that is 132 cells, or 264 bytes.
        int rowSkip = (143 - maxX + minX) * 2;
        // Like bufferX below, this is the buffer y of the row. It wraps at 224, just as bufferX wraps at
        // 192.
        int bufferY = (minY << 4) % 224;
        int rowBufferX = (minX << 4) % 192;
        for (int cy = minY; cy <= maxY; ++cy) {
            int bufferX = rowBufferX;
            for (int cx = minX; cx <= maxX; ++cx) {
                int overlayFlags;
                byte baseTile = mapData[mapOffset++];
                byte overlayTile = mapData[mapOffset++];
                int baseFlags = Painter.spriteFlags((baseTile & 0x80) != 0, (baseTile & 0x40) != 0);
                // The low six bits index a sheet five tiles across, so index 7 gives source (32,
                // 16). The top two bits are the flags passed to spriteFlags.
                int src0x = ((baseTile &= 0x3F) % 5 << 4);
                int src0y = baseTile / 5 << 4;
                tileGraphics.setClip(bufferX, bufferY, 16, 16);
                // DirectGraphics flips the whole sheet, so the source offset is mirrored within
                // the sheet to keep the same tile. 180 flips both axes.
                if ((baseFlags & 0x2000) != 0 || baseFlags == 180) {
                    src0x = baseTileSheet.getWidth() - src0x - 16;
                }
                if ((baseFlags & 0x4000) != 0 || baseFlags == 180) {
                    src0y = baseTileSheet.getHeight() - src0y - 16;
                }
                if (baseFlags == 0) {
                    // The sheet is drawn shifted by the source offset with anchor 20, top-left, so
                    // the chosen tile sits at the origin before scratchImage is copied into the cell.
                    GameCanvas.bufferGraphics.drawImage(baseTileSheet, -src0x, -src0y, 20);
                } else {
                    GameCanvas.directBuffer.drawImage(baseTileSheet, -src0x, -src0y, 20, baseFlags);
                }
                tileGraphics.drawImage(scratchImage, bufferX, bufferY, 20);
                // A byte of -1 means the cell has no overlay tile. Overlay sheets are eight tiles
                // across, so index 9 gives source (16, 16).
                if (overlayTile != -1) {
                    overlayFlags = Painter.spriteFlags((overlayTile & 0x80) != 0, (overlayTile & 0x40) != 0);
                    int src1x = ((overlayTile &= 0x3F) % 8 << 4);
                    int src1y = overlayTile / 8 << 4;
                    if ((overlayFlags & 0x2000) != 0 || overlayFlags == 180) {
                        src1x = overlayTileSheet.getWidth() - src1x - 16;
                    }
                    if ((overlayFlags & 0x4000) != 0 || overlayFlags == 180) {
                        src1y = overlayTileSheet.getHeight() - src1y - 16;
                    }
                    if (overlayFlags == 0) {
                        GameCanvas.bufferGraphics.drawImage(overlayTileSheet, -src1x, -src1y, 20);
                    } else {
                        GameCanvas.directBuffer.drawImage(overlayTileSheet, -src1x, -src1y, 20, overlayFlags);
                    }
                    tileGraphics.drawImage(scratchImage, bufferX, bufferY, 20);
                }
                bufferX += 16;
                // Buffer x wraps at 192 pixels, matching the modulo used when blitting.
                if (bufferX < 192) continue;
                bufferX -= 192;
            }
            mapOffset += rowSkip;
            bufferY += 16;
            if (bufferY < 224) continue;
            bufferY -= 224;
        }
    }

    /**
     * Copies the w by h buffer area at (sx, sy) to screen (dx, dy). The clip is reset on every
     * call because each piece intersects it with its own rectangle.
     */
    private static void blitClipped(int sx, int sy, int w, int h, int dx, int dy) {
        // In phase 101 only the band from y 24 to 184 is drawn.
        if (GameState.phase == 101) {
            GameCanvas.canvasGraphics.setClip(0, 24, 176, 160);
        } else {
            GameCanvas.canvasGraphics.setClip(0, 0, 176, 208);
        }
        GameCanvas.canvasGraphics.clipRect(dx, dy, w, h);
        GameCanvas.canvasGraphics.drawImage(tileImage, dx - sx, dy - sy, 0);
    }

    /**
     * Builds eight tile blocks, each stored as row-major cells followed by width, height and one
     * trailing value. Even slots hold blank 1x1 blocks; the others hold a colour block and a name
     * for each of the two selections.
     */
    private static void buildCrowdPictures() {
        short[][] pictures = new short[8][];
        pictures[0] = new short[3];
        pictures[0][0] = 0;
        pictures[0][1] = 0;
        pictures[0][2] = 1;
        pictures[1] = new short[133];
        pictures[1][130] = 13;
        pictures[1][131] = 10;
        pictures[1][132] = 1;
        // Each colour block is 13 by 10 = 130 entries, so selection 2 copies from offset (2+1)*130
        // = 390. When playMode is not 0, the selection indexes entrants first.
        System.arraycopy(colorIndices, ((playMode == 0 ? selection[0] : entrants[selection[0]]) + 1) * 13 * 10, pictures[1], 0, 130);
        // Doubling leaves the first cell value unchanged, so it can be read as firstColor.
        pictures[1] = GameCanvas.scaleTiles(pictures[1], 2);
        pictures[2] = new short[3];
        pictures[2][0] = 0;
        pictures[2][1] = 0;
        pictures[2][2] = 1;
        short firstColor = pictures[1][0];
        if (playMode == 0) {
            pictures[3] = GameCanvas.buildText(shortNames[selection[0]], 1, firstColor);
        } else {
            pictures[3] = GameCanvas.buildText(shortNames[entrants[selection[0]]], 1, firstColor);
        }
        pictures[4] = new short[3];
        pictures[4][0] = 0;
        pictures[4][1] = 0;
        pictures[4][2] = 1;
        pictures[5] = new short[133];
        pictures[5][130] = 13;
        pictures[5][131] = 10;
        pictures[5][132] = 1;
        System.arraycopy(colorIndices, ((playMode == 0 ? selection[1] : entrants[selection[1]]) + 1) * 13 * 10, pictures[5], 0, 130);
        pictures[5] = GameCanvas.scaleTiles(pictures[5], 2);
        pictures[6] = new short[3];
        pictures[6][0] = 0;
        pictures[6][1] = 0;
        pictures[6][2] = 1;
        short secondColor = pictures[5][0];
        if (playMode == 0) {
            pictures[7] = GameCanvas.buildText(shortNames[selection[1]], 1, secondColor);
        } else {
            pictures[7] = GameCanvas.buildText(shortNames[entrants[selection[1]]], 1, secondColor);
        }
        GameCanvas.storeCrowdPictures(pictures);
        GameCanvas.startCrowdPictures(0, 2);
    }

    /**
     * Expects applyGridSize to set gridCols to the column count and gridRows to the row count. A 13
     * by 10 block at scale 2 becomes 26 by 20: 520 cells plus 3 trailing entries.
     */
    private static short[] scaleTiles(short[] rawTiles, int scale) {
        GameCanvas.applyGridSize(rawTiles);
        int newW = GameCanvas.gridCols * scale;
        int newH = GameCanvas.gridRows * scale;
        short[] result = new short[newW * newH + 3];
        result[newW * newH] = (short)newW;
        result[newW * newH + 1] = (short)newH;
        result[newW * newH + 2] = rawTiles[rawTiles.length - 1];
        for (int ty = 0; ty < GameCanvas.gridRows; ++ty) {
            for (int tx = 0; tx < GameCanvas.gridCols; ++tx) {
                short val = rawTiles[tx + ty * GameCanvas.gridCols];
                int baseX = tx * scale;
                int baseY = ty * scale;
                for (int dy = 0; dy < scale; ++dy) {
                    for (int dx = 0; dx < scale; ++dx) {
                        int idx = baseX + dx + (baseY + dy) * newW;
                        result[idx] = val;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Narrows every block to bytes. Cell values, width and height must fit a signed byte or they
     * wrap, so 200 becomes -56.
     */
    private static void storeCrowdPictures(short[][] pictures) {
        for (int i = 0; i < 8; ++i) {
            GameCanvas.applyGridSize(pictures[i]);
            GameCanvas.crowdPictures[i] = new byte[GameCanvas.gridCols * GameCanvas.gridRows + 3];
            GameCanvas.crowdPictures[i][GameCanvas.gridCols * GameCanvas.gridRows] = (byte)GameCanvas.gridCols;
            GameCanvas.crowdPictures[i][GameCanvas.gridCols * GameCanvas.gridRows + 1] = (byte)GameCanvas.gridRows;
            GameCanvas.crowdPictures[i][GameCanvas.gridCols * GameCanvas.gridRows + 2] = (byte)pictures[i][pictures[i].length - 1];
            for (int cy = 0; cy < GameCanvas.gridRows; ++cy) {
                for (int cx = 0; cx < GameCanvas.gridCols; ++cx) {
                    short cell = pictures[i][cx + cy * GameCanvas.gridCols];
                    GameCanvas.crowdPictures[i][cx + cy * GameCanvas.gridCols] = (byte)cell;
                }
            }
        }
    }

    // Renders the upper-cased text into a pixel buffer; the last three entries hold width, height and tag
    private static short[] buildText(String text, int tag, int fill) {
        int textWidth = measureWidth(text.toUpperCase());
        // The width is at least 13, plus one margin column on each side; text 20 px wide gives 22
        // columns.
        int cols = (textWidth > 13 ? textWidth : 13) + 2;
        // glyphHeights[0] serves as the glyph height here, at least 10, plus 8 rows of margin.
        int rows = (glyphHeights[0] > 10 ? glyphHeights[0] : 10) + 8;
        short[] image = new short[cols * rows + 3];
        int size = cols * rows;
        image[size] = (short) cols;
        image[size + 1] = (short) rows;
        image[size + 2] = (short) tag;
        int offset;
        int penX;
        int len;
        if (fill == 0) {
            // A fill of 0 means the default background value 0x09.
            for (offset = 0; offset < size; offset++) image[offset] = 0x09;
        } else {
            for (offset = 0; offset < size; offset++) image[offset] = (short) fill;
        }
        // Centres the glyph row vertically and the text horizontally.
        offset = rows / 2 - glyphHeights[0] / 2;
        penX = cols / 2 - textWidth / 2;
        String upper = text.toUpperCase();
        len = upper.length();
        for (int pos = 0; pos < len; pos++) {
            char ch = upper.charAt(pos);
            int index = charToIndex(ch);
            int base = penX + offset * cols;
            if (index == -1) {
                int punctIdx = ":.-',%#?\u00bf/!\u00a1@*".indexOf(ch);
                int baseGlyph;
                int accentIdx;
                if (punctIdx != -1) {
                    // Glyph bitmaps have a row stride of frameSizes[0] (11).
                    int punctPixels = glyphHeights[0] * frameSizes[0];
                    for (int p = 0; p < punctPixels; p++) {
                        // A non-zero alpha byte marks an opaque pixel, which is written as 0.
                        if ((glyphFrames[36 + punctIdx][0][p] & 0xFF000000) != 0)
                            image[base + p % frameSizes[0] + p / frameSizes[0] * cols] = 0x00;
                    }
                    // Punctuation glyphs follow the 36 letter and digit glyphs.
                    penX += glyphWidths[0][36 + punctIdx] + 1;
                } else if ((accentIdx = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch)) != -1 ||
                        (accentIdx = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch - ' ')) != -1) {
                    // accented letter: base glyph plus a mark above or below it
                    baseGlyph = accentBase[accentIdx] - 'A';
                    int glyphHeight = glyphHeights[0];
                    int topPix = glyphHeight * frameSizes[0];
                    for (int p = 0; p < topPix; p++) {
                        int pixel = glyphFrames[baseGlyph][0][p];
                        if ((pixel & 0xFF000000) != 0) image[base + p % frameSizes[0] + p / frameSizes[0] * cols] = 0x00;
                    }
                    int markHeight = accentHeights[0];
                    int botPix = markHeight * frameSizes[0];
                    for (int p = 0; p < botPix; p++) {
                        int markPixel = accentFrames[accentMarks[accentIdx]][0][p];
                        if ((markPixel & 0xFF000000) != 0) {
                            int dst;
                            // An unflipped mark goes under the glyph; a flipped one goes markHeight rows
                            // above its top.
                            if (!accentFlags[accentIdx])
                                dst = base + p % frameSizes[0] + (p / frameSizes[0] + glyphHeights[0]) * cols;
                            else
                                dst = base + p % frameSizes[0] + (p / frameSizes[0] - markHeight) * cols;
                            image[dst] = 0x00;
                        }
                    }
                    penX += glyphWidths[0][baseGlyph] + letterSpacing[0];
                } else {
                    penX += spaceWidth[0];
                }
            } else {
                int pixels = glyphHeights[0] * frameSizes[0];
                for (int i = 0; i < pixels; i++) {
                    int p = glyphFrames[index][0][i];
                    if ((p & 0xFF000000) != 0) image[base + i % frameSizes[0] + i / frameSizes[0] * cols] = 0x00;
                }
                penX += glyphWidths[0][index] + letterSpacing[0];
            }
        }
        return image;
    }

    // Advances the cell reveal of the next frame; moves on once it is complete
    private static void stepCrowdPicture() {
        // A zero-sized current frame skips the wait.
        if (frameTime >= nextRevealTime || gridCols == 0 || gridRows == 0) {
            int nextPicture = nextPictureIndex();
            byte[] picture = crowdPictures[nextPicture];
            // The last byte is the reveal mode. Only mode 1 ever reports completion, so only then
            // does currentPicture advance.
            if (revealCards(picture, picture[picture.length - 1])) {
                nextRevealTime = frameTime + 50L;
                currentPicture = nextPicture;
                prepareCardReveal(crowdPictures[currentPicture]);
            }
        }
    }

    // Fills the whole cell grid from the given frame at once
    private static void showCrowdPicture(byte[] picture) {
        int offset = 0;
        prepareCardReveal(picture);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 50; x++) {
                if (x < gridCols && y < gridRows)
                    setCrowdCard(x, y, picture[offset++]);
                else
                    setCrowdCard(x, y, -1);
            }
        }
    }

    // Selects the frame range (first frame, frame count) and shows its first frame
    static void startCrowdPictures(int first, int count) {
        nextRevealTime = frameTime + 50L;
        firstPicture = first;
        pictureCount = count;
        currentPicture = firstPicture;
        showCrowdPicture(crowdPictures[currentPicture]);
    }

    /**
     * Same trailer layout as buildText output: width and height sit just before the tag.
     */
    private static void applyGridSize(short[] ss) {
        gridCols = ss[ss.length - 3];
        gridRows = ss[ss.length - 2];
    }

    // Takes the frame size and lists every cell position covered by this or the next frame
    private static void prepareCardReveal(byte[] picture) {
        // Each frame holds width × height cell bytes followed by a trailer of width, height and
        // reveal mode in its last three bytes.
        gridCols = picture[picture.length - 3];
        gridRows = picture[picture.length - 2];
        byte[] next = crowdPictures[nextPictureIndex()];
        if (next != null) {
            int nextW = next[next.length - 3];
            int nextH = next[next.length - 2];
            // Covers the larger of both sizes so cells outside the next frame get cleared too; a
            // 10x5 frame followed by an 8x6 one lists 10x6 = 60 positions.
            if (nextW < gridCols) nextW = gridCols;
            if (nextH < gridRows) nextH = gridRows;
            hiddenCardCount = nextW * nextH;
            for (int i = 0; i < hiddenCardCount; i++) {
                // x goes in the high byte and y in the low byte; both stay under 256 because the
                // grid is only 50x20.
                hiddenCards[i] = (short) ((i % nextW) << 8 | (i / nextW) & 0xFF);
            }
        }
    }

    // Frame after the current one, wrapping within the selected range
    private static int nextPictureIndex() {
        // With firstPicture 4 and pictureCount 3 the sequence is 4, 5, 6, 4, ...
        return currentPicture < firstPicture + pictureCount - 1 ? currentPicture + 1 : firstPicture;
    }

    // In mode 1 reveals up to 30 random cells of the frame; true once no cell is left
    private static boolean revealCards(byte[] picture, int mode) {
        int pictureW = picture[picture.length - 3];
        int pictureH = picture[picture.length - 2];
        if (mode == 1) {
            for (int n = 0; n < 30; n++) {
                if (hiddenCardCount <= 0) return true;
                // The picked entry is removed by shifting the rest down, which keeps the
                // unrevealed list dense, so every pick hits a cell not yet set.
                int pick = randomRange(0, hiddenCardCount - 1);
                int x = hiddenCards[pick] >> 8 & 0xFF;
                int y = hiddenCards[pick] & 0xFF;
                if (x < pictureW && y < pictureH)
                    setCrowdCard(x, y, picture[x + y * pictureW]);
                else
                    setCrowdCard(x, y, -1);
                for (int j = pick + 1; j < hiddenCardCount; j++)
                    hiddenCards[j - 1] = hiddenCards[j];
                hiddenCardCount--;
            }
        }
        return false;
    }

    // Stores a cell with a random sprite variant in its top bits; -1 clears it
    private static void setCrowdCard(int x, int y, int value) {
        if (value != -1) {
            // Variant 0..2 goes in bits 5-7; the value itself must fit in the low five bits.
            int variant = randomRange(0, 2);
            value = variant << 5 | value;
        }
        crowdCards[x + y * 50] = (byte) value;
    }

    // Draws the cell grid in a slanted layout, skipping cells outside the visible area
    private static void drawCrowd(int baseX, int baseY) {
        int cardW = 7;
        int cardH = 4;
        int rowStart;
        for (int row = 0; row < 20; row++) {
            // Each row shifts 3 px right and 3 px down, and each column shifts 6 px right and 2 px
            // up.
            int rowX = baseX + 3 * row;
            int rowY = baseY + 3 * row;
            rowStart = row * 50;
            for (int col = 0; col < 50; col++) {
                int card = crowdCards[col + rowStart];
                if (card != -1) {
                    int px = rowX + 6 * col;
                    int py = rowY - 2 * col;
                    // Screen 101 draws only inside the 176-wide band from y 24 to 184. Other
                    // screens also accept any card whose height overlaps 0..208.
                    if ((px < 176 && px + cardW >= 0 && py < 24 + 160 && py + cardH >= 24) ||
                            (GameState.phase != 101 && py < 208 && py + cardH >= 0)) {
                        Painter.drawRegion(
                                canvasGraphics, crowdCardImages[card & 31],
                                ((card & 224) >> 5) * cardW, 0, cardW, cardH, 0, px, py
                        );
                    }
                }
            }
        }
    }

    // Moves the ambient actor to a new random point once its wait is over
    private static void placeCrowdFlash() {
        if (frameTime >= nextFlashTime) {
            if (GameState.phase == 101 && originY + 208 < 320) {
                Actor.crowdFlash.mapX = randomRange(originX, originX + 176 - 1);
                Actor.crowdFlash.mapY = randomRange(originY, originY + 208 - 1);
                unprojectPoint(Actor.crowdFlash.mapX, Actor.crowdFlash.mapY);
                // The bounds test reads pixelX and pixelY left by the unprojection. On failure
                // nextFlashTime is not advanced, so a new point is tried next frame.
                if (-528 >= pixelX || pixelX >= 528 || -672 >= pixelY || pixelY >= -426)
                    return;
                nextFlashTime = frameTime + randomRange(1, 5);
                Actor.crowdFlash.setAnimation(0, true);
            } else {
                int startIdx;
                int count;
                // Each originX band owns a slice of spawn pairs: 0-2, 3-11, 12-17, 18-23, 24-31.
                if (GameState.phase == 101) {
                    startIdx = 0;
                    count = 3;
                } else if (originX < 504) {
                    startIdx = 24;
                    count = 8;
                } else if (originX < 1175) {
                    startIdx = 3;
                    count = 9;
                } else if (originX < 1847) {
                    startIdx = 18;
                    count = 6;
                } else {
                    startIdx = 12;
                    count = 6;
                }
                int pickIdx = randomRange(startIdx, startIdx + count - 1);
                Actor.crowdFlash.mapX = flashPoints[pickIdx * 2 + 0];
                Actor.crowdFlash.mapY = flashPoints[pickIdx * 2 + 1];
                nextFlashTime = frameTime + randomRange(1, 5);
                Actor.crowdFlash.setAnimation(0, true);
            }
        }
    }

    // Gives the 60 particles random positions, drifts and colors
    private static void initConfetti() {
        for (int i = 0; i < 60; i++) {
            // nextInt() % 100 is -99..99, so starting positions can be negative. X gets corrected
            // on the first update; Y only reaches the screen as it drifts down.
            confettiX[i] = (short) (random.nextInt() % 100 * 176 / 100);
            confettiY[i] = (short) (random.nextInt() % 100 * 208 / 100);
            // Integer division gives a downward drift of 1..11.
            confettiVy[i] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
            // Gives -1..7 at first; updateConfetti clamps it to 0..5.
            confettiVx[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
            confettiColor[i] = randomRange(0, 16777215);
        }
    }

    // Moves the particles with their drift and the wind, then draws them
    private static void updateConfetti() {
        int seed = 0;
        if (windTimer > 1) {
            --windTimer;
        } else {
            // The drift holds for 121..279 frames before changing.
            windTimer = 200 + random.nextInt() % 100 * 80 / 100;
            // The wind ranges -9..9, so it can push particles left.
            windSpeed = random.nextInt() % 100 / 10;
        }
        for (int i = 0; i < 60; i++) {
            // A fresh seed every 9 particles, since an int has at most 10 decimal digits.
            if (i % 9 == 0) seed = random.nextInt();
            confettiY[i] += confettiVy[i];
            if (confettiY[i] > 208) confettiY[i] = 0;
            confettiX[i] = (short) (confettiX[i] + (confettiVx[i] + windSpeed));
            if (confettiX[i] > 176) confettiX[i] = 0;
            if (confettiX[i] < 0) confettiX[i] += 176;
            // each decimal digit of the seed nudges one particle's drift
            int digit = seed % 10;
            seed /= 10;
            // A negative seed yields digits -9..0. Such a seed never speeds particles up and slows
            // them more often.
            if (digit > 8) ++confettiVx[i];
            if (digit < 2) --confettiVx[i];
            if (confettiVx[i] < 0) confettiVx[i] = 0;
            // Overshoot resets to 4, not to the limit 5.
            if (confettiVx[i] > 5) confettiVx[i] = 4;
            canvasGraphics.setColor(confettiColor[i]);
            int w = randomRange(1, 4);
            int h = randomRange(1, 4);
            canvasGraphics.fillRect(confettiX[i], confettiY[i], w, h);
        }
    }

    // Sorts the visible actors by depth, draws them with trails and overlay, then updates them
    private static void renderEntities() {
        Actor actor;
        resetRecording();
        Actor.drawCount = 0;
        int ballMapX = 0;
        int ballMapY = 0;
        for (int i = 0; i < Actor.count; i++) {
            actor = Actor.all[i];
            if (actor.layer == 3) continue;
            actor.updateView(originX, originY);
            // Role 2 actors are sorted even when not visible.
            if (!actor.visible && actor.role != 2) continue;
            // Layer 2 is drawn at once, before the sorted actors, so it appears behind them.
            if (actor.layer == 2) {
                actor.draw(canvasGraphics, originX, originY);
            } else {
                // The role 2 actor is sorted at the anchor position; the saved values are written
                // back onto Actor.ball.
                if (actor.role == 2) {
                    ballMapX = actor.mapX;
                    ballMapY = actor.mapY;
                    actor.mapX = Actor.anchorX;
                    actor.mapY = Actor.anchorY;
                    if (GameEngine.shiftUp) --actor.mapY;
                }
                if (subState == 2 || subState == 1) {
                    if (actor.role == 0) {
                        GameEngine player = (GameEngine) actor;
                        if (player.controls.state == 1 && player.offPitch != 0) continue;
                    }
                }
                int insertAt;
                // Insertion sort by ascending mapY, so actors lower on screen draw later and in
                // front. Equal mapY keeps list order.
                for (insertAt = 0; insertAt < Actor.drawCount && Actor.sorted[insertAt].mapY < actor.mapY; ++insertAt) ;
                for (int shift = Actor.drawCount; shift > insertAt; --shift) {
                    Actor.sorted[shift] = Actor.sorted[shift - 1];
                }
                Actor.sorted[insertAt] = actor;
                Actor.drawCount++;
            }
        }
        Actor.ball.mapX = ballMapX;
        Actor.ball.mapY = ballMapY;
        // Only beyond ±135168, the same X used for the side indicator, does the depth order get
        // overridden.
        if (Actor.ball.posX > 135168 || Actor.ball.posX < -135168) {
            int goalSlot = -1;
            int ballSlot = -1;
            for (int k = 0; k < Actor.drawCount; ++k) {
                actor = Actor.sorted[k];
                if (actor.role == 3) goalSlot = k;
                else if (actor.role == 2) ballSlot = k;
            }
            if (goalSlot != -1 && ballSlot != -1) {
                // The tracked actor is drawn before the role 3 actor unless trackedInFront(), and
                // after it if so.
                if (goalSlot < ballSlot) {
                    if (!Actor.trackedInFront()) {
                        for (int k = ballSlot; k > goalSlot; --k)
                            Actor.sorted[k] = Actor.sorted[k - 1];
                        Actor.sorted[goalSlot] = Actor.ball;
                    }
                } else if (Actor.trackedInFront()) {
                    for (int k = ballSlot; k < goalSlot; ++k)
                        Actor.sorted[k] = Actor.sorted[k + 1];
                    Actor.sorted[goalSlot] = Actor.ball;
                }
            }
        }
        if (showBar) {
            int sideX;
            if (GameState.current.rightSide) sideX = 135168;
            else sideX = -135168;
            // Linear interpolation: a bar offset of 0 gives startY and 45 gives endY.
            int sideY = GameEngine.rangeStart + (GameEngine.rangeEnd - GameEngine.rangeStart) * (markerX - barLeft) / 45;
            Actor.indicator.setAnimation(GameState.current.rightSide ? 23 : 24, true);
            projectPoint(sideX, sideY, 0);
            // The projected position is read back from pixelX and pixelY.
            Actor.indicator.mapX = pixelX;
            Actor.indicator.mapY = pixelY;
            Actor.indicator.draw(canvasGraphics, originX, originY);
        }
        for (int index = 0; index < Actor.drawCount; index++) {
            if (Actor.sorted[index].role == 2) {
                if ((Actor.trailEnabled && flashing && GameEngine.controlled.controls.pending == 0) || overlayActive) {
                    // draws the stored past positions behind the actor, then restores its state
                    Actor.drawingTrail = true;
                    actor = Actor.sorted[index];
                    int savedPosX = actor.posX;
                    int savedPosY = actor.posY;
                    int savedPosZ = actor.posZ;
                    int savedFrame = actor.frame;
                    int savedFrameTimer = actor.frameTimer;
                    // The oldest trail entry gets the highest animation index; no trail is drawn
                    // while effectType is 7.
                    for (int entry = 0; entry < Actor.trailLength && Actor.effectType != 7; entry++) {
                        actor.posX = Actor.trailPositions[entry * Actor.trailStride];
                        actor.posY = Actor.trailPositions[entry * Actor.trailStride + 1];
                        actor.posZ = Actor.trailPositions[entry * Actor.trailStride + 2];
                        if ((Actor.effectType == 9 && (GameEngine.controlled.powerFlags & 2) != 0) ||
                                (Actor.effectType == 1 && (GameEngine.controlled.powerFlags & 8) != 0) ||
                                (Actor.effectType == 2 && (GameEngine.controlled.powerFlags & 4) != 0) ||
                                (GameEngine.partner != null && (GameEngine.partner.powerFlags & 1) != 0) ||
                                overlayActive) {
                            actor.setAnimation(5 + Actor.trailLength - entry - 1, true);
                        } else {
                            actor.setAnimation(1 + Actor.trailLength - entry - 1, true);
                        }
                        actor.updateView(originX, originY);
                        actor.draw(canvasGraphics, originX, originY);
                    }
                    actor.posX = savedPosX;
                    actor.posY = savedPosY;
                    actor.posZ = savedPosZ;
                    actor.setAnimation(0, true);
                    // Frame and timer are restored after setAnimation(0) so the actor resumes
                    // where it was.
                    actor.frame = savedFrame;
                    actor.frameTimer = savedFrameTimer;
                    actor.updateView(originX, originY);
                    Actor.drawingTrail = false;
                }
            }
            Actor.sorted[index].draw(canvasGraphics, originX, originY);
        }
        if (overlayActive) {
            Actor.overlay.draw(canvasGraphics, originX, originY);
            Actor.overlay.update();
            if (Actor.overlay.finished) {
                overlayActive = false;
            }
        }
        if (busy) {
            for (int index = 0; index < Actor.count; ++index) {
                if ((actor = Actor.all[index]).role == 2) {
                    // the faster this actor moves, the more often it is updated
                    int speed;
                    if ((speed = (Math.abs(actor.velX) + Math.abs(actor.velY) + Math.abs(actor.velZ))) > 1024) {
                        speed = 1024;
                    }
                    // Speed 0 gives interval 10 and speed 1024 gives -6. Below speed 192 the
                    // interval is 8 or more, so such actors never update here.
                    int interval = 10 - (speed >> 6);
                    // One skip counter is shared by all role 2 actors.
                    if (skipCounter++ >= interval) {
                        if (interval < 8) {
                            skipCounter = 0;
                            actor.update();
                        }
                    }
                } else if (actor.layer != 3) {
                    actor.update();
                }
            }
        }
        commitRecording();
        if (GameState.phase == 101 || GameState.phase == 1 || GameState.ambientVisible) {
            Actor.crowdFlash.update();
            Actor.crowdFlash.draw(canvasGraphics, originX, originY);
        }
    }

    // Draws a 9x7 region of the second painter image near the bottom-left corner
    private static void drawSplash() {
        Painter.drawRegion(canvasGraphics, Team.images[1], 94, 15, 9, 7, 180, 1, 199);
    }

    private static void paintHud() {
        // Modes 101, 102, 103 and 9, mode 1 in state 0, and subState 6 draw their own backgrounds,
        // so the panel is not cleared for them.
        if (GameState.phase != 101 && GameState.phase != 102 && GameState.phase != 103 && GameState.phase != 9 && (GameState.phase != 1 || GameState.subStage != 0) && GameCanvas.subState != 6) {
            GameCanvas.drawSplash();
        }
        paintBar();
        if (GameCanvas.subState == 6) {
            canvasGraphics.setColor(0);
            canvasGraphics.setClip(0, 195, 176, 13);
            canvasGraphics.fillRect(0, 195, 176, 13);
            GameCanvas.drawText(GameCanvas.canvasGraphics, GameCanvas.strings[(GameCanvas.mainMenuIndex < 2) ? 45 : 46], 6, 195, 4, 0);
            GameCanvas.drawText(GameCanvas.canvasGraphics, GameCanvas.strings[145], 152, 196, 8, 0);
        }
        // After the power bar and the subState 6 footer, subStates 2 and 6 get no mode-specific
        // HUD.
        if (GameCanvas.subState == 2 || GameCanvas.subState == 6) {
            return;
        }
        // Reset every frame. Only the default case sets it, and mode 9 sets it on tick 1 alone, so
        // the branch at the end sees it only then.
        GameCanvas.drawDefaultHud = false;
        switch (GameState.phase) {
            case 1: {
                GameCanvas.placeCrowdFlash();
                if (GameState.subStage <= 2) {
                    canvasGraphics.setClip(0, 0, 176, 208);
                    GameCanvas.updateConfetti();
                    canvasGraphics.drawImage(GameCanvas.scoreBoxImage, 101, 5, 0);
                }
                if (GameState.timer <= 100) {
                    drawSlider();
                    break;
                }
                break;
            }
            case 2: {
                if (GameState.subStage == 3) {
                    drawScoreBanner();
                    break;
                }
                break;
            }
            case 3: {
                if (GameState.subStage == 3) {
                    GameCanvas.drawTimedMessage();
                }
                if (GameState.timer <= 250) {
                    GameCanvas.drawSlideBanner(GameCanvas.strings[99]);
                    break;
                }
                break;
            }
            case 4: {
                if (GameState.subStage == 3) {
                    GameCanvas.drawTimedMessage();
                }
                if (GameState.timer <= 250) {
                    GameCanvas.drawSlideBanner(GameCanvas.strings[96]);
                    break;
                }
                break;
            }
            case 5: {
                if (GameState.subStage == 3) {
                    GameCanvas.drawTimedMessage();
                }
                if (GameState.timer <= 250) {
                    GameCanvas.drawSlideBanner(GameCanvas.strings[97]);
                    break;
                }
                break;
            }
            case 6: {
                if (GameState.subStage == 3) {
                    GameCanvas.drawTimedMessage();
                }
                if (GameState.timer <= 250) {
                    GameCanvas.drawSlideBanner(GameCanvas.strings[101]);
                    break;
                }
                break;
            }
            case 7: {
                if (GameState.subStage == 3) {
                    GameCanvas.drawTimedMessage();
                }
                if (GameState.timer <= 250) {
                    GameCanvas.drawSlideBanner(GameCanvas.strings[102]);
                    break;
                }
                break;
            }
            case 8: {
                if (GameState.subStage == 3 && GameState.playerKeeps == 1) {
                    final Actor actor = GameState.homeTeam.players[0];
                    if (GameState.diveDirection == -1) {
                        // The indicator goes 7680 world units above home player 0 when direction
                        // is -1, or 5120 below when it is 1. The second projectPoint overwrites
                        // pixelX/pixelY, moving it to the other side when the active team is not
                        // on the left.
                        GameCanvas.projectPoint(actor.posX - 1280, actor.posY - 7680, 0);
                        if (GameCanvas.period != 99 && !GameState.activePlayer.team.leftSide) {
                            GameCanvas.projectPoint(actor.posX + 1280, actor.posY - 7680, 0);
                        }
                        Actor.indicator.mapX = GameCanvas.pixelX;
                        Actor.indicator.mapY = GameCanvas.pixelY;
                        // Animation is set only when it changes, so the running animation is not
                        // restarted every frame.
                        if (Actor.indicator.animation != 27) {
                            Actor.indicator.setAnimation(27, true);
                        }
                        Actor.indicator.draw(GameCanvas.canvasGraphics, GameCanvas.originX, GameCanvas.originY);
                        Actor.indicator.update();
                    }
                    else if (GameState.diveDirection == 1) {
                        GameCanvas.projectPoint(actor.posX - 1280, actor.posY + 5120, 0);
                        if (GameCanvas.period != 99 && !GameState.activePlayer.team.leftSide) {
                            GameCanvas.projectPoint(actor.posX + 1280, actor.posY + 5120, 0);
                        }
                        Actor.indicator.mapX = GameCanvas.pixelX;
                        Actor.indicator.mapY = GameCanvas.pixelY;
                        if (Actor.indicator.animation != 28) {
                            Actor.indicator.setAnimation(28, true);
                        }
                        Actor.indicator.draw(GameCanvas.canvasGraphics, GameCanvas.originX, GameCanvas.originY);
                        Actor.indicator.update();
                    }
                }
                if (GameState.timer <= 245) {
                    if (GameCanvas.period == 99 && GameState.kicksTaken != 0) {
                        canvasGraphics.setClip(0, 0, 176, 208);
                        drawPanel(30, 140, 116, 36, 6710886, 1);
                        drawPanel(30, 176, 116, 13, 0, 1);
                        canvasGraphics.setClip(0, 0, 176, 208);
                        canvasGraphics.setColor(3355443);
                        canvasGraphics.drawLine(56, 158, 144, 158);
                        for (int i = 0; i < 5; ++i) {
                            canvasGraphics.drawLine(56 + 18 * i, 141, 56 + 18 * i, 175);
                        }
                        // Icons 0 and 1 label the two result rows at y 144 and 162.
                        drawSideFlag(0, 35, 144);
                        drawFrame(canvasGraphics, 35, 144);
                        drawSideFlag(1, 35, 162);
                        drawFrame(canvasGraphics, 35, 162);
                        GameCanvas.drawText(GameCanvas.canvasGraphics, GameCanvas.strings[100], 88, 177, 1, 0);
                        // Results of the last (up to ten) shots, two per column
                        canvasGraphics.setClip(0, 0, 176, 208);
                        for (int i = 0; i < (GameState.kicksTaken - 1) % 10 + 1; ++i) {
                            Actor.indicator.setAnimation(GameState.shotResults[i] ? 22 : 21, false);
                            Actor.indicator.sprite.draw(canvasGraphics, 65 + 18 * (i / 2), 149 + 18 * (i % 2), false, false, Actor.indicator.frame, 0);
                        }
                        break;
                    }
                    GameCanvas.canvasGraphics.setColor(0);
                    GameCanvas.drawSlideBanner(GameCanvas.strings[100]);
                    break;
                }
                break;
            }
            case 9: {
                if (GameState.timer == 1) {
                    GameCanvas.drawDefaultHud = true;
                }
                if (GameCanvas.gameState == 5) {
                    GameCanvas.redrawDirtyTiles(GameCanvas.originX, GameCanvas.originY);
                    drawScoreBanner();
                }
                if (GameState.timer < 55) {
                    drawScoreBanner();
                    break;
                }
                // Tick 55 resets the animation once, so the bars start from frame 0 on tick 56.
                if (GameState.timer == 55) {
                    GameCanvas.resetAnimation();
                    break;
                }
                GameCanvas.animateBars(154, 44, 80, 8355711);
                // The label and card back are shown only for animFrame 5..74.
                if (GameCanvas.animFrame > 4 && GameCanvas.animFrame < 75) {
                    GameCanvas.drawMultilineText(GameCanvas.messageText, 50, 159, 13, 1, 4, 0, -1);
                    drawMessagePicture(5, 141);
                    break;
                }
                break;
            }
            case 101:
            case 102: {
                if (GameState.phase == 101) {
                    GameCanvas.placeCrowdFlash();
                    stepCrowdPicture();
                    drawCrowd(465 - GameCanvas.originX, 95 - GameCanvas.originY);
                    GameCanvas.clearScreen(104, true);
                    canvasGraphics.setClip(0, 24, 176, 160);
                    updateConfetti();
                }
                // Mode 101 also draws the backdrop; both modes then draw screen 0 or 1.
                GameCanvas.drawScreen(GameState.phase - 101);
                break;
            }
            case 103: {
                GameCanvas.placeCrowdFlash();
                stepCrowdPicture();
                drawCrowd(465 - GameCanvas.originX, 95 - GameCanvas.originY);
                canvasGraphics.setClip(0, 0, 176, 208);
                updateConfetti();
                GameCanvas.clearScreen(104, true);
                GameCanvas.animateBars(143, 32, 55, 8355711);
                if (GameCanvas.animFrame > 4 && GameCanvas.animFrame < 50) {
                    if (GameCanvas.animFrame < 30) {
                        canvasGraphics.setClip(0, 146, 176, 27);
                        canvasGraphics.setColor(8355711);
                        canvasGraphics.fillRect(0, 146, 176, 27);
                        GameCanvas.menuCursor = 148;
                        GameCanvas.drawMultilineText(GameCanvas.messageText, 50, 148, 13, 1, 4, 0, 3);
                    }
                    else {
                        canvasGraphics.setClip(0, 146, 176, 27);
                        GameCanvas.drawSideFlag(GameCanvas.scorerSide, 50, 153);
                        GameCanvas.drawText(GameCanvas.canvasGraphics, GameCanvas.scorerText, 73, 156, 4, 0);
                    }
                    drawMessagePicture(5, 124);
                }
                // Leaves on tick 60 or when a key in mask 8448 is down, switching to mode 1, state
                // 2. The early return skips the trailing HUD and the final clip reset.
                if (GameState.timer < 60 && !isKeyPressed(8448)) {
                    break;
                }
                GameCanvas.setState(2);
                GameCanvas.setScreen(51);
                GameCanvas.resetAnimation();
                GameState.phase = 1;
                GameState.subStage = 2;
                return;
            }
            default: {
                GameCanvas.drawDefaultHud = true;
                break;
            }
        }
        // While period is 99 the target marker, top HUD image and caption are left out; only
        // the bottom bar is drawn.
        if (GameCanvas.drawDefaultHud) {
            if (GameCanvas.period != 99) {
                if (Actor.targetMode == 1 || Actor.targetMode == 10) {
                    if (!Actor.targetHidden) {
                        GameCanvas.projectPoint(Actor.targetX, Actor.targetY, 0);
                        Actor.indicator.mapX = GameCanvas.pixelX;
                        Actor.indicator.mapY = GameCanvas.pixelY;
                        Actor.indicator.setAnimation(10, true);
                        Actor.indicator.draw(GameCanvas.canvasGraphics, GameCanvas.originX, GameCanvas.originY);
                    }
                }
                canvasGraphics.setClip(0, 0, 176, 208);
                canvasGraphics.drawImage(GameCanvas.scoreBoxImage, 101, 5, 0);
                paintBottomBar();
                paintFloatText();
            }
            else {
                paintBottomBar();
            }
        }
        else if (GameState.phase == 8 && GameState.subStage > 1) {
            canvasGraphics.setClip(0, 0, 176, 208);
            if (GameCanvas.period != 99) {
                canvasGraphics.drawImage(GameCanvas.scoreBoxImage, 101, 5, 0);
            }
            paintBottomBar();
        }
        else if ((GameState.phase == 7 || GameState.phase == 3 || GameState.phase == 6 || GameState.phase == 5 || GameState.phase == 4) && GameState.subStage > 3) {
            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.drawImage(GameCanvas.scoreBoxImage, 101, 5, 0);
            paintBottomBar();
        }
        canvasGraphics.setClip(0, 0, 176, 208);
    }

    // Power bar: the peak level is drawn first, the current level over it, the rest is greyed out
    private static void paintBar() {
        // The bar is drawn only while charging (actionState 5 with power of at least 3, or
        // actionState 2 or 3), while the controlled player is in action 3 or 4, or until frameTime
        // reaches powerBarUntil.
        if ((GameEngine.actionState != 5 || GameEngine.power < 3) && GameEngine.actionState != 2 && GameEngine.actionState != 3 && (GameEngine.controlled == null || (GameEngine.controlled.action != 3 && GameEngine.controlled.action != 4)) && GameCanvas.frameTime >= GameEngine.powerBarUntil) {
            return;
        }
        // A controlled player in action 3 or 4 hides the bar once past 49152 on x, toward +x for a
        // team not on the left side and toward -x for a left-side team.
        if (GameEngine.controlled != null && (GameEngine.controlled.action == 3 || GameEngine.controlled.action == 4)) {
            if (!GameEngine.controlled.team.leftSide) {
                if (GameEngine.controlled.posX >= 49152) {
                    return;
                }
            }
            else if (GameEngine.controlled.posX <= -49152) {
                return;
            }
        }
        int peakWidth = 0;
        if (GameEngine.peakPower != 0) {
            // Bar widths are scaled so that a value of 12 fills 45 pixels: power 6 gives 22, power
            // 12 gives 45. The peak width is capped at 45 below; the current width is not.
            peakWidth = 45 * GameEngine.peakPower / 12;
            canvasGraphics.setClip(GameCanvas.hudBarX + 1, GameCanvas.hudBarY + 1, (peakWidth < 45) ? peakWidth : 45, 6);
            // barImage holds several rows of art; shifting it up by 28 (peak) or 23 (current)
            // brings the wanted row under the 6-pixel clip.
            canvasGraphics.drawImage(GameCanvas.barImage, GameCanvas.hudBarX + 1, GameCanvas.hudBarY + 1 - 28, 0);
        }
        final int powerWidth = 45 * GameEngine.power / 12;
        canvasGraphics.setClip(GameCanvas.hudBarX + 1, GameCanvas.hudBarY + 1, powerWidth, 6);
        canvasGraphics.drawImage(GameCanvas.barImage, GameCanvas.hudBarX + 1, GameCanvas.hudBarY + 1 - 23, 0);
        final int filledWidth = (peakWidth < powerWidth) ? powerWidth : peakWidth;
        // Greys out everything right of the longer of the two fills up to 47 pixels. With a peak
        // of 20 and a current of 30 this is x + 31, 17 wide.
        canvasGraphics.setClip(GameCanvas.hudBarX + 1 + filledWidth, GameCanvas.hudBarY + 1, 47 - filledWidth, 6);
        canvasGraphics.setColor(8355711);
        canvasGraphics.fillRect(GameCanvas.hudBarX + 1 + filledWidth, GameCanvas.hudBarY + 1, 47 - filledWidth, 6);
        canvasGraphics.setClip(GameCanvas.hudBarX, GameCanvas.hudBarY, 46, 8);
        canvasGraphics.drawImage(GameCanvas.barImage, GameCanvas.hudBarX - 1, GameCanvas.hudBarY - 1, 0);
        canvasGraphics.setClip(GameCanvas.hudBarX + 47, GameCanvas.hudBarY + 1, 15, 6);
        canvasGraphics.drawImage(GameCanvas.barImage, GameCanvas.hudBarX + 47 - 46, GameCanvas.hudBarY + 1 - 23, 0);
        canvasGraphics.setClip(GameCanvas.hudBarX, GameCanvas.hudBarY, 47, 13);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(GameCanvas.hudBarX, GameCanvas.hudBarY, 46, 7);
        canvasGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the score box into the 74x15 offscreen area behind scoreBoxGraphics, then the clock on
     * its right part.
     */
    public static void paintScoreBox() {
        scoreBoxGraphics.setClip(0, 0, 74, 15);
        scoreBoxGraphics.setColor(16751166);
        scoreBoxGraphics.fillRect(0, 0, 48, 15);
        scoreBoxGraphics.setColor(16777215);
        scoreBoxGraphics.drawRect(0, 0, 73, 14);
        scoreBoxGraphics.setColor(15425025);
        scoreBoxGraphics.drawRect(1, 1, 71, 12);
        if (GameCanvas.sideSmallFlagsImage != null) {
            scoreBoxGraphics.setClip(3, 2, 8, 7);
            scoreBoxGraphics.drawImage(GameCanvas.sideSmallFlagsImage, 3, 2, 0);
            scoreBoxGraphics.setClip(39, 2, 8, 7);
            // Drawn 7 rows up, so the 2..8 clip shows image rows 7..13, the second icon of the
            // strip.
            scoreBoxGraphics.drawImage(GameCanvas.sideSmallFlagsImage, 39, -5, 0);
        }
        scoreBoxGraphics.setClip(0, 1, 36, 13);
        // Score "home-away" is centred on x 25 inside the 36-pixel left box.
        GameCanvas.drawText(scoreBoxGraphics, String.valueOf(GameState.homeTeam.score) + "-" + GameState.awayTeam.score, 25, 3, 1, 2);
        paintTimer();
    }

    private static void paintTimer() {
        scoreBoxGraphics.setClip(48, 1, 27, 13);
        scoreBoxGraphics.setColor(6381153);
        scoreBoxGraphics.fillRect(48, 1, 27, 13);
        // With clockHeld in mode 0 the digits are hidden for 5 of every 10 frames. The
        // background is still filled, so they vanish rather than freeze.
        if (GameCanvas.clockHeld && GameCanvas.blinkTick % 10 < 5 && GameState.phase == 0) {
            return;
        }
        // Adding 48 turns each value into an ASCII digit. Each field has two digits, so minutes
        // and seconds must stay in 0..99; 7 minutes 5 seconds gives "07:05".
        GameCanvas.timeChars[0] = (char)(GameCanvas.minutes / 10 + 48);
        GameCanvas.timeChars[1] = (char)(GameCanvas.minutes % 10 + 48);
        GameCanvas.timeChars[2] = ':';
        GameCanvas.timeChars[3] = (char)(GameCanvas.seconds / 10 + 48);
        GameCanvas.timeChars[4] = (char)(GameCanvas.seconds % 10 + 48);
        GameCanvas.drawText(GameCanvas.scoreBoxGraphics, String.valueOf(GameCanvas.timeChars), 62, 3, 1, 0);
    }

    private static void drawSlider() {
        // Timeline in stateTimer ticks: below 5 it slides from sliderStartX by sliderStep per tick,
        // 5..14 it rests at sliderRestX, and 15..20 it slides on from sliderRestX. From 21 to 34
        // sliderX keeps its last value, and from 35 on the float text takes over.
        if (GameState.timer < 35) {
            if (GameState.timer < 5) {
                GameCanvas.sliderX = GameCanvas.sliderStartX - GameState.timer * GameCanvas.sliderStep;
            }
            else if (GameState.timer < 15) {
                GameCanvas.sliderX = GameCanvas.sliderRestX;
            }
            else if (GameState.timer < 21) {
                GameCanvas.sliderX = GameCanvas.sliderRestX - (GameState.timer - 15) * GameCanvas.sliderStep;
            }
            // Blinks while resting between ticks 5 and 15
            if (GameState.timer <= 5 || GameState.timer >= 15 || GameState.timer % 4 >= 2) {
                canvasGraphics.setClip(GameCanvas.sliderX - (GameCanvas.sliderWidth >> 1), GameCanvas.sliderY, GameCanvas.sliderWidth, GameCanvas.sliderHeight);
                canvasGraphics.drawImage(GameCanvas.bannerImage, GameCanvas.sliderX - (GameCanvas.sliderWidth >> 1), GameCanvas.sliderY, 0);
            }
        }
        else {
            drawScoreBanner();
        }
    }

    private static void paintBottomBar() {
        if (GameCanvas.subState == 3 || GameCanvas.subState == 6) {
            return;
        }
        final GameEngine player = GameEngine.controlled;
        if (player != null) {
            // A meter above 107 starts a flash lasting 300 frameTime units. The colour alternates
            // with the parity of frameTime, and when it ends the meter is reset to 0.
            if (!GameCanvas.flashing && player.team.meter > 107) {
                GameCanvas.flashing = true;
                GameCanvas.flashUntil = GameCanvas.frameTime + 300L;
            }
            if (GameCanvas.flashing) {
                if (GameCanvas.frameTime < GameCanvas.flashUntil) {
                    canvasGraphics.setClip(12, 183, 45, 6);
                    if (GameCanvas.frameTime % 2L == 0L) {
                        canvasGraphics.setColor(16777215);
                    }
                    else {
                        canvasGraphics.setColor(75421);
                    }
                    canvasGraphics.fillRect(12, 183, 45, 6);
                }
                else {
                    GameCanvas.flashing = false;
                    player.team.meter = 0;
                }
            }
            else {
                // Meter 110 fills all 45 pixels; meter 55 gives 22.
                GameCanvas.barFill = player.team.meter * 45 / 110;
                canvasGraphics.setClip(12, 183, 45, 6);
                // The image is drawn 33 pixels above the clip so that its meter row falls at y
                // 183.
                canvasGraphics.drawImage(GameCanvas.barImage, 12, 150, 0);
                canvasGraphics.setColor(8355711);
                canvasGraphics.fillRect(12 + GameCanvas.barFill, 183, 45 - GameCanvas.barFill, 6);
            }
        }
        canvasGraphics.setClip(10, 181, 86, 23);
        canvasGraphics.drawImage(GameCanvas.barImage, 10, 181, 0);
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.drawImage(GameCanvas.messageImage, 12, 191, 0);
    }

    private static void paintFloatText() {
        if (GameCanvas.captionsEnabled && GameCanvas.showFloatText) {
            Actor.caption.mapX = GameCanvas.originX + 88;
            Actor.caption.mapY = 28 + GameCanvas.originY;
            Actor.caption.update();
            // The caption's animation frame selects which string after textBase is shown.
            final String text = GameCanvas.strings[GameCanvas.textBase + Actor.caption.frame];
            // Shift binds looser than minus, so this is (176 - width) / 2: text 60 pixels wide
            // starts at x 58.
            final int textX = 176 - Font.getDefaultFont().stringWidth(text) >> 1;
            // Outline in four directions, then the text itself
            canvasGraphics.setColor(16669468);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so textBaseY is the top of the text.
            canvasGraphics.drawString(GameCanvas.strings[GameCanvas.textBase + Actor.caption.frame], textX + 1, GameCanvas.textBaseY, 20);
            canvasGraphics.drawString(GameCanvas.strings[GameCanvas.textBase + Actor.caption.frame], textX, GameCanvas.textBaseY + 1, 20);
            canvasGraphics.drawString(GameCanvas.strings[GameCanvas.textBase + Actor.caption.frame], textX - 1, GameCanvas.textBaseY, 20);
            canvasGraphics.drawString(GameCanvas.strings[GameCanvas.textBase + Actor.caption.frame], textX, GameCanvas.textBaseY - 1, 20);
            canvasGraphics.setColor(16766405);
            canvasGraphics.drawString(GameCanvas.strings[GameCanvas.textBase + Actor.caption.frame], textX, GameCanvas.textBaseY, 20);
            // Cleared after the last caption frame has been drawn, so that frame is still shown
            // once.
            if (Actor.caption.finished) {
                GameCanvas.showFloatText = false;
            }
        }
    }

    public static void drawMessage(final String s) {
        // The offscreen message area is 82x12; text is centred on x 41.
        messageGraphics.setClip(0, 0, 82, 12);
        messageGraphics.setColor(0);
        messageGraphics.fillRect(0, 0, 82, 12);
        GameCanvas.drawText(GameCanvas.messageGraphics, s, 41, 0, 1, 0);
    }

    private static void drawFlag(final Graphics graphics, final int team, final int x, final int y) {
        graphics.setClip(x, y, 13, 10);
        // flagImage is a strip of 10-pixel rows plus a 2-pixel lead. Index team shows row team + 1,
        // e.g. team = 0 draws the image 12 pixels up.
        graphics.drawImage(GameCanvas.flagImage, x, y - (team + 1) * 10 - 2, 0);
    }

    private static void drawFlagShadow(final Graphics graphics, final int x, final int y, final int color) {
        graphics.setClip(x, y, 15, 11);
        graphics.setColor(color);
        graphics.drawLine(x + 1, y + 10, x + 13, y + 10);
        graphics.fillRect(x + 13, y + 1, 2, 10);
    }

    private static void drawFrame(final Graphics graphics, final int x, final int y) {
        // A 1-pixel black outline just around a 13x10 icon drawn at (x, y).
        graphics.setClip(x - 1, y - 1, 15, 12);
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 14, 11);
    }

    private static void drawSmallFlag(final Graphics graphics, final int team, final int x, final int y) {
        graphics.setClip(x, y, 8, 7);
        // smallFlagImage rows are 7 pixels tall, and index team shows row team + 1.
        graphics.drawImage(GameCanvas.smallFlagImage, x, y - (team + 1) * 7, 0);
    }

    private static void drawSideFlag(final int side, final int x, final int y) {
        GameCanvas.canvasGraphics.setClip(x, y, 13, 10);
        // Unlike drawFlag, index side shows row side of sideFlagsImage with no skipped row.
        GameCanvas.canvasGraphics.drawImage(GameCanvas.sideFlagsImage, x, y - side * 10, 0);
    }

    private static void paintSideFlags() {
        if (GameCanvas.subState == 2) {
            return;
        }
        // In playMode 0 the selections index the strips directly; otherwise they are first mapped
        // through entrants.
        if (GameCanvas.playMode == 0) {
            drawFlag(GameCanvas.sideFlagsGraphics, GameCanvas.selection[0], 0, 0);
            drawFlag(GameCanvas.sideFlagsGraphics, GameCanvas.selection[1], 0, 10);
        }
        else {
            drawFlag(GameCanvas.sideFlagsGraphics, GameCanvas.entrants[GameCanvas.selection[0]], 0, 0);
            drawFlag(GameCanvas.sideFlagsGraphics, GameCanvas.entrants[GameCanvas.selection[1]], 0, 10);
        }
        if (GameCanvas.playMode == 0) {
            drawSmallFlag(GameCanvas.sideSmallFlagsGraphics, GameCanvas.selection[0], 0, 0);
            drawSmallFlag(GameCanvas.sideSmallFlagsGraphics, GameCanvas.selection[1], 0, 7);
        }
        else {
            drawSmallFlag(GameCanvas.sideSmallFlagsGraphics, GameCanvas.entrants[GameCanvas.selection[0]], 0, 0);
            drawSmallFlag(GameCanvas.sideSmallFlagsGraphics, GameCanvas.entrants[GameCanvas.selection[1]], 0, 7);
        }
    }

    /**
     * kind picks animation 13 + kind. When kind is 1 the two copies sit gap left and right of x;
     * otherwise they sit gap above and below y. Both cases are shifted 5 pixels down.
     */
    private static void drawArrowPair(final int x, int y, final int gap, final int kind) {
        y += 5;
        Actor.arrowSprite.setAnimation(13 + kind, false);
        Actor.arrowSprite.update();
        if (kind == 1) {
            Actor.arrowSprite.sprite.draw(GameCanvas.canvasGraphics, x - gap, y, true, false, Actor.arrowSprite.frame, 0);
            Actor.arrowSprite.sprite.draw(GameCanvas.canvasGraphics, x + gap, y, false, false, Actor.arrowSprite.frame, 0);
        }
        else {
            Actor.arrowSprite.sprite.draw(GameCanvas.canvasGraphics, x, y - gap, false, false, Actor.arrowSprite.frame, 0);
            Actor.arrowSprite.sprite.draw(GameCanvas.canvasGraphics, x, y + gap, false, true, Actor.arrowSprite.frame, 0);
        }
    }

	private static void drawScreen(int page) {
		if (page != 0) {
			clearScreen(104, false);
			if (GameState.timer > 5 && GameState.timer < 172 || GameState.timer > 192
					&& GameState.timer < 358) {
				canvasGraphics.setClip(0, 0, 176, 208);
				canvasGraphics.setColor(8355711);
				canvasGraphics.fillRect(0, 154, 176, 24);
				canvasGraphics.setColor(16777215);
				canvasGraphics.drawRect(-1, 154, 178, 23);
			}

			if (GameState.timer > 5 && GameState.timer < 186) {
				scrollLine(50, 166, 0, 3, 161);
			}

			if (GameState.timer - 186 == 0) {
				resetAnimation();
			}

			if (GameState.timer > 192) {
				scrollLine(50, 166, 0, 3, 161);
			}
		}

		if (GameState.timer < 10 || GameState.timer > 176) {
			if (page != 0) {
				if (GameState.timer > 196 && GameState.timer < 362) {
					page = 2;
				} else {
					return;
				}
			}
		}

		if (page == 0) {
			if (GameState.timer < 20 || GameState.timer >= 100) {
				if (GameState.timer == 100) {
					resetAnimation();
				} else if (GameState.timer > 100) {
					animateBars(142, 32, 80, 8355711);
					if (animFrame > 4 && animFrame < 75) {
						int offset = animFrame - 4;
						// Text scrolls 1 px per frame for one 13 px line, then holds for step - 13
						// frames; with step 15 and offset 30 the shift is 5 + 13 = 18.
						int step = 62 / (cycleStep == 235 ? 3 : 4);
						canvasGraphics.setClip(0, 144, 176, 30);
						canvasGraphics.setColor(8355711);
						canvasGraphics.fillRect(0, 154, 176, 30);
						menuCursor = 147;
						drawMultilineText(
								messageText,
								50,
								147 - (offset <= 10 ? 0
										: (offset - 10) % step < 13 ? (offset - 10)
												% step + (offset - 10) / step * 13
												: (offset - 10) / step * 13 + 13),
								13, 1, 4, 0, 2);
						drawMessagePicture(5, 121);
					}
				}
			} else {
				animateBars(80, 53, 50, 8355711);
				if (animFrame > 4) {
					if (GameState.timer < 30 && animFrame < 45) {
						// Names slide 20 px per tick from timer 20, reaching 10 and 166 at timer
						// 29, where the fixed draw takes over.
						drawText(canvasGraphics, teamNames[0], 190 - (GameState.timer - 20)
								* 20, 85, 4, 0);
						drawText(canvasGraphics, teamNames[1], -14 + (GameState.timer - 20)
								* 20, 117, 8, 0);
						return;
					}
					if (animFrame < 45) {
						drawText(canvasGraphics, teamNames[0], 10, 85, 4, 0);
						drawText(canvasGraphics, teamNames[1], 166, 117, 8, 0);
					}

					if (animFrame < 47) {
						canvasGraphics.setClip(72, 100, 36, 15);
						canvasGraphics.drawImage(bannerImage, 72 - sliderWidth, 100, 0);
					}
				}
			}
		} else {
			canvasGraphics.setClip(0, 0, 176, 208);
			drawPatternedBox(8, 33, 160, 92);
			int captionTick;
			// Each caption lasts 12 ticks: team name, then strings[103] with a name, then slot 0,
			// then slot k from 24 + 12k.
			if ((captionTick = page == 1 ? GameState.timer - 10 : GameState.timer - 196) >= 0
					&& captionTick < 12) {
				drawText(canvasGraphics, teamNames[page - 1], 70, 154
						+ glyphHeights[1], 4, 0);
			}

			if (captionTick >= 12 && captionTick < 24) {
				drawText(canvasGraphics, strings[103] + ": "
						+ formationNames[page - 1], 70, 154 + glyphHeights[1], 4, 0);
			}

			canvasGraphics.setClip(0, 0, 176, 208);
			canvasGraphics.setColor(16777215);
			canvasGraphics.drawRect(62, 97, 52, 28);
			canvasGraphics.drawArc(62, 7, 52, 52, 180, 180);
			drawStatusDot(88, 115, 0, GameState.timer >= 34 && GameState.timer < 46
					|| GameState.timer < 236 && GameState.timer > 218);
			if (captionTick >= 24 && captionTick < 36) {
				drawText(canvasGraphics, strings[105
						+ playerData[(page - 1) * 110 + 0 + 7]]
						+ "  " + squadNames[page - 1][0], 70, 154
						+ glyphHeights[1], 4, 0);
			}

			for (int slot = 1; slot < 11; slot++) {
				GameEngine player;
				int formY;
				if ((player = GameState.teams[page - 1].players[slot]).position == 3) {
					formY = player.formLine - 6;
				} else {
					if (player.position == 2) {
						formY = player.formCol;
					} else {
						formY = player.formHome;
					}
				}
				// Field positions scale into the 160 by 92 box: formY 33 gives 92 px and posX 21
				// gives 160 px, centred on x 88.
				int scaledY = (formY << 5) * 92 / 1056;
				drawStatusDot((player.formRow << 5) * 160 / 672 - 1 + 80 + 8,
						92 - (scaledY + 15 + 46) + 33, player.position, (captionTick - 24) / 12 == slot
								&& (page == 1 ? GameState.timer % 12 < 6 : (GameState.timer - 186) % 12 < 6));
				if ((captionTick - 24) / 12 == slot) {
					drawText(canvasGraphics, strings[105
							+ playerData[(page - 1) * 110 + slot * 10 + 7]]
							+ "  " + squadNames[page - 1][slot], 70, 154 + glyphHeights[1], 4, 0);
				}
			}

			if (GameState.phase - 101 > 0 && captionTick < 156) {
				drawSideFlag(page - 1, 50, 159);
				canvasGraphics.setClip(50, 159, 14, 11);
				canvasGraphics.setColor(0);
				canvasGraphics.drawRect(50, 159, 13, 10);
				drawMessagePicture(5, 129);
			}

		}
	}

	private static void drawStatusDot(int x, int y, int state, boolean flash) {
		canvasGraphics.setClip(x - 2, y, 10, 10);
		if (state == 0 || state == 1) {
			canvasGraphics.setColor(48177);
		} else if (state == 2) {
			canvasGraphics.setColor(3645659);
		} else {
			canvasGraphics.setColor(13381181);
		}
		canvasGraphics.fillRect(x - 2, y, 4, 4);
		// Flashing dots are overdrawn on even ticks only.
		if (flash & GameState.timer % 2 == 0) {
			canvasGraphics.setColor(16768904);
			canvasGraphics.fillRect(x - 2, y, 4, 4);
		}
	}

	/**
	 * Upper and lower case share 0..25, digits follow at 26..35, anything else gives -1.
	 */
	private static int charToIndex(char ch) {
		if (ch >= 'A' && ch <= 'Z')
			return ch - 65;
		if (ch >= '0' && ch <= '9')
			return 26 + ch - 48;
		if (ch >= 'a' && ch <= 'z')
			return ch - 97;
		return -1;
	}

	private static int measureWidth(String text) {
		int width = 0;
		int lineSpan = lineHeight;
		int charW = 0;
		int maxWidth = 0;
		int lineStart = 0;
		if (text != null && text.length() != 0) {
			for (int index = 0; index < text.length(); ++index) {
				char ch = text.charAt(index);
				// Lines wrap once past 160 px or at '^'.
				if (maxWidth > 160 || ch == '^') {
					lineSpan += lineHeight;

					if (ch == '^') {
						maxWidth = 0;
					} else {
						width = lineStart;
						maxWidth = charW;
					}

				} else if (lineSpan == lineHeight) {
					lineStart = width;
					if (ch == 32)
						width += 7;
					else {
						charW = font.charWidth(ch);
						width += charW;
					}
					if (maxWidth < width)
						maxWidth = width;
				} else {
					charW = font.charWidth(ch);
					maxWidth += charW;
				}
			}
			return maxWidth;
		}
		return 0;
	}

	private static int drawText(Graphics graphics, String text, int x, int y,
			int align, int colorMode) {
		if (text != null && text.length() != 0) {
			graphics.setFont(font);
			int caretFlag = 0;
			int lineSpan = lineHeight;
			int runWidth = 0;
			int blockWidth = 0;
			int drawX = x;
			int drawY = y;
			int color;
			switch (colorMode) {
			case 0:
				color = 16777215;
				break;
			case 1:
				color = 16777125;
				break;
			case 2:
				color = 0;
				break;
			case 3:
				color = 12237511;
				break;
			case 4:
				color = 16711680;
				break;
			case 5:
				color = 0;
				break;
			case 6:
				color = 10268415;
				break;
			default:
				color = 12237511;
				break;
			}
			int idx;

			for (idx = 0; idx < text.length(); ++idx) {
				char ch;
				// 94 is '^', the line break; spaces advance a fixed 7 px.
				if ((ch = text.charAt(idx)) == 94) {
					blockWidth = 0;
					lineSpan += lineHeight;
				} else if (lineSpan == lineHeight) {
					if (ch == ' ')
						runWidth += 7;
					else
						runWidth += font.charWidth(ch);
					if (blockWidth < runWidth)
						blockWidth = runWidth;
				} else
					blockWidth += font.charWidth(ch);
			}

			// Alignment bits follow the Graphics anchors: 8 right, 1 horizontal centre, 32 bottom,
			// 2 vertical centre; only the first line's width sets the start, later lines realign
			// at each '^'.
			if ((align & 8) != 0)
				drawX -= runWidth - 1;
			else if ((align & 1) != 0)
				drawX -= runWidth >> 1;

			if ((align & 32) != 0)
				drawY -= lineSpan;
			else if ((align & 2) != 0)
				drawY -= lineSpan >> 1;
			int total = 0;
			for (int pos = 0; pos < text.length(); ++pos) {
				char ch = text.charAt(pos);
				int charWidth = font.charWidth(ch);
				total += charWidth;
				if (ch == '^') {
					int caretWidth;
					if (ch == '^') {
						caretFlag = 94;
						caretWidth = 0;
					} else
						caretWidth = charWidth;

					drawX = x;

					for (int scan = pos + 1; scan < text.length(); ++scan) {
						char next = text.charAt(scan);
						int nextWidth = font.charWidth(next);
						if (next == 94)
							break;
						if (next == ' ')
							caretWidth += 7;
						else
							caretWidth += nextWidth;
					}

					total = 0;

					if (caretFlag != 94)
						--pos;
					else
						caretFlag = 0;

					if ((align & 8) != 0)
						drawX -= caretWidth - 1;
					else if ((align & 1) != 0)
						drawX -= caretWidth >> 1;

					drawY += lineHeight;
				} else if (ch == ' ')
					drawX += 7;
				else {
					graphics.setColor(color);
					// Each glyph is clipped to a 12 by 12 box, and that clip stays set on return.
					graphics.setClip(drawX, drawY, 12, 12);
					graphics.drawChar(ch, drawX, drawY, 0);
					drawX += charWidth;
				}
			}
			// Returns the width after the last '^', counting spaces at the font's width rather
			// than 7.
			return total;
		}
		return 0;
	}

	/**
	 * Counts '^' breaks; the search resumes two past each hit, so an adjacent "^^" counts once and
	 * a '^' at index 0 never counts; "a^b^c" gives 3.
	 */
	private static int countLines(String text) {
		int lines = 1;
		int found = -1;
		while ((found = text.indexOf(94, found + 2)) > 0)
			++lines;

		return lines;
	}

	private static void drawTitle() {
		clearScreen(mainMenuIndex < 2 ? 45 : 46, false);
		if (blinkFrame != 0)
			drawText(canvasGraphics, strings[148], 88, 12, 1, 1);
		blinkFrame++;
		// The prompt is hidden one frame in sixteen.
		if (blinkFrame > 15)
			blinkFrame = 0;
		// 15 px per line of the message.
		int titleHeight = countLines(strings[GameState.messageIndex]) * 15;
		if (animFrame < 44) {
			animateBars(163 - titleHeight + 22, titleHeight, 50, 8355711);
			if (animFrame >= 44) {
				animFrame = 43;
			}
		}
		drawMultilineText(strings[GameState.messageIndex], 47, 168 - titleHeight + 19, 13, 1,4, 0, -1);
		drawMessagePicture(5, 138 - titleHeight + 22);
	}

	private static void clearScreen(int messageIndex, boolean tall) {
		canvasGraphics.setClip(0, 0, 176, 208);
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, 176, 24);
		// The bottom band is 24 px when tall, else 13; -1 skips the caption.
		canvasGraphics.fillRect(0, 208 - (tall ? 24 : 13), 176, tall ? 24 : 13);
		if (messageIndex != -1)
			drawText(canvasGraphics, strings[messageIndex], 8, 195, 4, 0);
	}

	private static void drawStatusBar() {
		if (GameState.phase == 101 || GameState.phase == 103)
			clearScreen(-1, true);
		else if (GameState.phase == 102)
			clearScreen(-1, false);
	}

	private static void drawProgressBar() {
		showBar = (GameState.phase == 0 && period != 99 || GameState.barOverride)
				&& (GameEngine.pendingPasser == null || GameEngine.pendingPasser.target.status == 0)
				&& GameEngine.controlled != null && GameEngine.controlled.isReady()
				&& GameEngine.rangeStart != GameEngine.rangeEnd;
		if (!showBar)
			return;
		// 875520 is 45 times 19456, so the fill spans -9728..9728 scaled into the 45 px bar;
		// showBar already ruled out a zero divisor.
		int step = 875520 / (GameEngine.rangeEnd - GameEngine.rangeStart);
		int fillW;
		int fillX;
		if ((fillX = barLeft + (-9728 - GameEngine.rangeStart) * 45
				/ (GameEngine.rangeEnd - GameEngine.rangeStart)) + step <= barLeft + 45)
			fillW = step;
		else
			fillW = barLeft + 45 - fillX;
		// Clips the fill at the bar's left edge; the right edge is capped above.
		if (fillX < barLeft) {
			fillW = fillX + fillW - barLeft;
			fillX = barLeft;
		}

		canvasGraphics.setClip(barLeft - 1, barTop - 2, 60, 7);
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(barLeft, barTop - 1, 45, 5);
		canvasGraphics.setColor(16777215);
		canvasGraphics.drawRect(barLeft - 1, barTop - 2, 46, 6);
		canvasGraphics.setClip(barLeft + 47 + 8 - 3, barTop - 1 - 3, 11, 9);
		canvasGraphics.drawImage(barImage, barLeft + 1 + 8 - 3,
				barTop - 31 - 3, 0);
		canvasGraphics.setClip(0, 0, 176, 208);
		canvasGraphics.setColor(16754250);
		canvasGraphics.fillRect(fillX, barTop - 1, fillW, 5);
		// the marker sweeps back and forth across the bar
		if (GameEngine.actionState != 3
				&& (GameEngine.controlled == null || GameEngine.controlled.action != 4)
				|| GameState.phase != 0 && GameState.subStage != 8) {
			markerX += movingRight ? GameEngine.controlled.markerSpeed : -GameEngine.controlled.markerSpeed;
			// The marker bounces at each end of the 45 px bar.
			if (markerX >= barLeft + 45) {
				markerX = barLeft + 45;
				movingRight = false;
			} else if (markerX <= barLeft) {
				markerX = barLeft;
				movingRight = true;
			}
		}

		canvasGraphics.setClip(markerX - 3, barTop - 2, 7, 7);
		canvasGraphics.drawImage(barImage, markerX - 3 - 61, barTop - 2 - 23, 0);
	}

	/**
	 * Returns false only in state 4 on the listed screens; the recording methods return at once
	 * when it is true, so frames are captured only in those cases.
	 */
	private static boolean isRecordingOff() {
		if (gameState == 4
				&& (GameState.phase == 0 || GameState.subStage == 9 || GameState.phase == 1
						&& GameState.subStage == 0 && GameState.timer <= 14)) {
			return false;
		}
		return true;
	}

	private static void resetRecording() {
		if (isRecordingOff())
			return;
		packetLength = 3;
		frameBuffer[1] = (short) originX;
		frameBuffer[2] = (short) originY;
	}

	public static void recordFrame(int kind, int x, int y, boolean flipX,
			boolean flipY, int value, int tag) {
		if (isRecordingOff())
			return;
		// The tag must fit in 8 bits and x, y in 15 signed bits; the low bit of each coordinate
		// word carries its flip flag.
		frameBuffer[packetLength++] = (short) ((kind << 8) + tag);
		frameBuffer[packetLength++] = (short) ((x << 1) + (flipX ? 1 : 0));
		frameBuffer[packetLength++] = (short) ((y << 1) + (flipY ? 1 : 0));
		frameBuffer[packetLength++] = (short) value;
	}

	private static void commitRecording() {
		if (isRecordingOff())
			return;
		int span;
		// While replayFull is false nothing has been committed and replayStart equals replayWrite,
		// so all 2580 shorts count as free.
		if (replayStart >= replayWrite && replayFull) {
			span = replayStart - replayWrite;
		} else {
			span = 2580 - replayWrite + replayStart;
		}

		// Reserves the trailing slot that repeats the packet length, so a packet with n sprites
		// takes 3 + 4n + 1 shorts, e.g. 12 for two sprites.
		packetLength++;

		// drop the oldest packets until the new one fits
		while (span <= packetLength) {
			// Each packet's first short is its own length, so adding it skips exactly one packet;
			// the strict <= keeps a free short so the write position never lands on replayStart.
			span += replayBuffer[replayStart];
			replayStart += replayBuffer[replayStart];
			if (replayStart >= 2580)
				replayStart -= 2580;
		}

		frameBuffer[0] = (short) packetLength;
		// The length sits at both ends so playback can step forward from the first short and
		// backward from the last.
		frameBuffer[packetLength - 1] = (short) packetLength;

		// An exact fit at the end takes the split path with a zero-length second copy, leaving
		// replayWrite at 0 rather than 2580.
		if (replayWrite + packetLength < 2580) {
			System.arraycopy(frameBuffer, 0, replayBuffer, replayWrite,
					packetLength);
			replayWrite += packetLength;
		} else {
			int tailLen = 2580 - replayWrite;
			System.arraycopy(frameBuffer, 0, replayBuffer, replayWrite, tailLen);
			System.arraycopy(frameBuffer, tailLen, replayBuffer, 0, packetLength
					- tailLen);
			replayWrite = packetLength - tailLen;
		}
		replayFull = true;
	}

	private static boolean playbackStep() {
		try {
			// 68 combines the masks 64 and 4; without one of those keys, or replayAuto, nothing
			// is drawn.
			if (!replayAuto && !isKeyPressed(68) && !isKeyHeld(68))
				return false;
			// Busy-waits about 80 ms per step when replayAuto drives playback.
			if (replayAuto)
				for (long deadline = System.currentTimeMillis() + 80; System
						.currentTimeMillis() < deadline;) ;
			if (!replayAuto && isKeyPressed(4) || isKeyHeld(4) || replayAuto) {
				// Forward playback stops when the cursor reaches the write position, returning
				// true.
				if (replayCursor == replayWrite)
					return true;

				packetLength = replayBuffer[replayCursor];
				replayDepth++;

				if (replayCursor + packetLength < 2580) {
					System.arraycopy(replayBuffer, replayCursor, frameBuffer,
							0, packetLength);
				} else {
					int tailLen = 2580 - replayCursor;
					System.arraycopy(replayBuffer, replayCursor, frameBuffer,
							0, tailLen);
					System.arraycopy(replayBuffer, 0, frameBuffer, tailLen,
							packetLength - tailLen);
				}

				replayCursor += packetLength;
				if (replayCursor >= 2580)
					replayCursor -= 2580;
			} else if (!replayAuto && isKeyPressed(64) || isKeyHeld(64)) {
				if (replayCursor == replayStart)
					return false;
				// Backward steps never pass the oldest packet and never outnumber the forward
				// steps taken.
				if (replayDepth <= 0)
					return false;

				replayDepth--;
				int prevIndex;
				if ((prevIndex = replayCursor - 1) < 0)
					prevIndex += 2580;
				// Reads the length from the trailing copy just before the cursor.
				packetLength = replayBuffer[prevIndex];
				if (replayCursor - packetLength >= 0) {
					System.arraycopy(replayBuffer, replayCursor - packetLength,
							frameBuffer, 0, packetLength);
				} else {
					// The packet wraps: its last replayCursor shorts sit at the start of the
					// buffer, its first part at the end.
					System.arraycopy(replayBuffer, 0, frameBuffer,
							packetLength - replayCursor, replayCursor);
					System.arraycopy(replayBuffer, 2580
							- (packetLength - replayCursor), frameBuffer, 0,
							packetLength - replayCursor);
				}

				replayCursor -= packetLength;
				if (replayCursor < 0)
					replayCursor += 2580;
			}

			redrawDirtyTiles(frameBuffer[1], frameBuffer[2]);
			for (int idx = 3; idx < packetLength - 1; idx += 4) {
				int spriteType = frameBuffer[idx] >> 8;
				int spriteFrame = frameBuffer[idx] & 0xFF;
				// The arithmetic shift restores negative coordinates: x = -5 with flip set is
				// stored as -9 and read back as -5.
				int spriteX = frameBuffer[idx + 1] >> 1;
				int spriteY = frameBuffer[idx + 2] >> 1;
				boolean flipX = (frameBuffer[idx + 1] & 1) == 1;
				boolean flipY = (frameBuffer[idx + 2] & 1) == 1;
				short spriteParam = frameBuffer[idx + 3];
				Team.teams[spriteType].draw(canvasGraphics, spriteX, spriteY, flipX,
						flipY, spriteParam, spriteFrame);
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static void renderReplay() {
		redrawDirtyTiles(frameBuffer[1], frameBuffer[2]);
		for (int idx = 3; idx < packetLength - 1; idx += 4) {
			int spriteType = frameBuffer[idx] >> 8;
			int spriteFrame = frameBuffer[idx] & 0xFF;
			int spriteX = frameBuffer[idx + 1] >> 1;
			int spriteY = frameBuffer[idx + 2] >> 1;
			boolean flipX = (frameBuffer[idx + 1] & 1) == 1;
			boolean flipY = (frameBuffer[idx + 2] & 1) == 1;
			short spriteParam = frameBuffer[idx + 3];
			Team.teams[spriteType].draw(canvasGraphics, spriteX, spriteY, flipX,
					flipY, spriteParam, spriteFrame);
		}
	}

	/**
	 * Must run once per frame before the key queries: tapped marks keys that went down since the
	 * last call, released those that went up.
	 */
	private static void updateKeyState() {
		keysTapped = ~keysPrevious & keysDown;
		keysReleased = keysPrevious & ~keysDown;
		keysPrevious = keysDown;
	}

	protected final void keyPressed(int keyCode) {
		int keyMask = keyToMask(keyCode);
		// A press is taken only while no key is down, so at most one key is tracked at a time.
		if (keysDown == 0) {
			keysDown = keyMask;
			int keyIndex = highestBit(keyMask);
			// Stores the time since the previous press of the same key, not how long it was held;
			// isKeyTapped compares it to detect quick repeats.
			keyPressGap[keyIndex] = frameTime - keyPressStart[keyIndex];
			keyPressStart[keyIndex] = frameTime;
		}
	}

	protected final void keyReleased(int keyCode) {
		int keyMask = keyToMask(keyCode);
		keysDown &= ~keyMask;
	}

	public static boolean isKeyHeld(int mask) {
		if ((keysDown & mask) != 0)
			return true;
		return false;
	}

	public static boolean isKeyPressed(int mask) {
		// Side effect: in state 2 a fresh tap that includes a key from 0x3100 plays sound 10, on
		// every call in that frame.
		if (gameState == 2 && (keysTapped & mask) != 0
				&& (keysTapped & 0x3100) != 0)
			playSound(10);
		if ((keysTapped & mask) != 0)
			return true;
		return false;
	}

	public static boolean isKeyReleased(int mask) {
		if ((keysReleased & mask) != 0)
			return true;
		return false;
	}

	public static boolean isKeyTapped(int mask) {
		if (!isKeyPressed(mask))
			return false;
		int keyIndex = highestBit(mask);
		// Mask 256 allows a gap of under 10 between presses, other keys under 5, in frameTime
		// units.
		if (mask == 256) {
			if (keyPressGap[keyIndex] < 10)
				return true;
			return false;
		}

		if (keyPressGap[keyIndex] < 5)
			return true;
		return false;
	}

	public static boolean isAnyKeyPressed() {
		// Checks only fresh taps on the low twelve key bits; 4096 and 8192 are left out.
		return isKeyPressed(4095);
	}

	private static int keyToMask(int keyCode) {
		// FullCanvas codes -1 to -4 share masks with keypad 2, 8, 4 and 6, and -5 with 5; unknown
		// codes give 0.
		switch (keyCode) {
		case -1:
		case 50:
			return 1;
		case -2:
		case 56:
			return 16;
		case -3:
		case 52:
			return 64;
		case -4:
		case 54:
			return 4;
		case -5:
		case 53:
			return 256;
		case -6:
			return 8192;
		case -7:
			return 4096;
		case 35:
			return 512;
		case 42:
			return 2048;
		case 48:
			return 1024;
		case 49:
			return 128;
		case 51:
			return 2;
		case 55:
			return 32;
		case 57:
			return 8;
		default:
			return 0;
		}
	}

	private static void loadColors() {
		// Indices -1 and -2 fall back to white.
		homeColor = kitColors[0] == -1 || kitColors[0] == -2 ? 16777215
				: toArgb(Painter.codes[kitColors[0]][4]);
		homeShade = darkenColor(homeColor);
		awayColor = kitColors[1] == -1 || kitColors[1] == -2 ? 16777215
				: toArgb(Painter.codes[kitColors[1]][4]);
		awayShade = darkenColor(awayColor);
	}

	/**
	 * Subtracts 128 from each channel, clamping at 0; white 16777215 becomes 8355711.
	 */
	private static int darkenColor(int color) {
		int redOut, greenOut, blueOut;
		if ((redOut = color >> 16 & 255) > 128)
			redOut -= 128;
		else
			redOut = 0;
		if ((greenOut = color >> 8 & 255) > 128)
			greenOut -= 128;
		else
			greenOut = 0;
		if ((blueOut = color & 255) > 128)
			blueOut -= 128;
		else
			blueOut = 0;
		return redOut << 16 | greenOut << 8 | blueOut;
	}

    private static void drawRadar() {
        int px, qx;
        int py, qy;
        canvasGraphics.setColor(16777215);
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.drawRect(98, 159, 66, 42);
        canvasGraphics.drawLine(131, 159, 131, 201);
        canvasGraphics.drawRect(98, 169, 10, 22);
        canvasGraphics.drawRect(154, 169, 10, 22);
        canvasGraphics.drawArc(125, 174, 12, 12, 0, 360);
        for (int index = 0; index < 11; index++) {
            Actor actor;
            if ((actor = GameState.awayTeam.players[index]) == null) {
                continue;
            }

            // Positions >> 12 give radar pixels, offset from the pitch centre at (131, 180).
            px = 131 + (actor.posX >> 12) - 1;
            py = 180 + (actor.posY >> 12) - 1;
            canvasGraphics.setColor(awayShade);
            canvasGraphics.drawRect(px - 1, py - 1, 2, 2);
            canvasGraphics.setColor(awayColor);
            canvasGraphics.drawLine(px, py, px, py);
        }

        for (int index = 0; index < 11; index++) {
            Actor actor;
            if ((actor = GameState.homeTeam.players[index]) == null) {
                continue;
            }

            px = 131 + (actor.posX >> 12) - 1;
            py = 180 + (actor.posY >> 12) - 1;
            canvasGraphics.setColor(homeShade);
            canvasGraphics.drawRect(px - 1, py - 1, 2, 2);
            canvasGraphics.setColor(homeColor);
            canvasGraphics.drawLine(px, py, px, py);
        }

        // Toggles on every call, so the marker colours alternate frame by frame. The highlight
        // check below reads the new value.
        if (radarBlink) {
            radarBlink = false;
            canvasGraphics.setColor(16768134);
        } else {
            radarBlink = true;
            canvasGraphics.setColor(15310398);
        }

        // Actor.controlled must be non-null. The loops above allow null players, but this line
        // does not.
        Actor player = GameEngine.controlled;
        px = 131 + (player.posX >> 12) - 1;
        py = 180 + (player.posY >> 12) - 1;
        canvasGraphics.fillRect(px, py, 4, 4);
        canvasGraphics.setColor(13193474);
        canvasGraphics.drawRect(px - 1, py - 1, 5, 5);
        if (GameState.highlighted != null) {
            if (radarBlink) {
                canvasGraphics.setColor(4494062);
            } else {
                canvasGraphics.setColor(4486894);
            }

            qx = 131 + (GameState.highlighted.posX >> 12) - 1;
            qy = 180 + (GameState.highlighted.posY >> 12) - 1;
            canvasGraphics.fillRect(qx, qy, 4, 4);
            canvasGraphics.setColor(20172);
            canvasGraphics.drawRect(qx - 1, qy - 1, 5, 5);
        }
    }

    private static int readBigEndianInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    public static short readShort(byte[] bytes, int offset) {
        // Masks stop sign extension. The result is signed, so 0xFF 0xFE gives -2.
        return (short) (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
    }

    private static int readLittleEndianInt(byte[] bytes, int offset) {
        return ((bytes[offset + 3] & 0xff) << 24) | ((bytes[offset + 2] & 0xff) << 16)
                | ((bytes[offset + 1] & 0xff) << 8) | (bytes[offset] & 0xff);
    }

    private static int toArgb(short color) {
        if (color == 0) {
            return 0;
        }

        // Expands 12-bit 0xRGB to opaque 0xFFRRGGBB by repeating each nibble. For example, 0xF80
        // becomes 0xFFFF8800. Zero maps to fully transparent 0, not opaque black.
        return -16777216 + ((color & 0xf00) << 12)
                + ((color & 0xf00) << 8)
                + ((color & 0xf0) << 8)
                + ((color & 0xf0) << 4)
                + ((color & 0xf) << 4)
                + (color & 0xf);
    }

    /**
     * Index of the highest set bit, found by halving the search range. 1 gives 0, 256 gives 8 and
     * 65536 gives 16. Zero and negative values give 0.
     */
    private static int highestBit(int value) {
        int count = 0;
        int base;
        if (value >= 65536) {
            count += 16;
            base = 16777216;
        } else {
            base = 256;
        }

        int level8;
        if (value >= base) {
            count += 8;
            level8 = base << 4;
        } else {
            level8 = base >> 4;
        }

        int level4;
        if (value >= level8) {
            count += 4;
            level4 = level8 << 2;
        } else {
            level4 = level8 >> 2;
        }

        int level2;
        if (value >= level4) {
            count += 2;
            level2 = level4 << 1;
        } else {
            level2 = level4 >> 1;
        }

        if (value >= level2) {
            ++count;
        }

        return count;
    }

    public static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }

        // max is tested first, so when min > max the result is max.
        return value < min ? min : value;
    }

    public static int randomRange(int lo, int hi) {
        int swap;
        if (hi == lo) {
            return lo;
        } else {
            if (hi < lo) {
                swap = lo;
                lo = hi;
                hi = swap;
            }

            // The bounds are inclusive, and their order does not matter.
            return Math.abs(random.nextInt()) % (hi - lo + 1) + lo;
        }
    }

    public static int approxHypot(int a, int b) {
        if (a < 0) {
            a = -a;
        }

        if (b < 0) {
            b = -b;
        }

        int smaller = a > b ? b : a;
        // max + 3/8 of min (1 - 1/2 - 1/4 + 1/8 = 3/8), accurate to within several percent. For
        // example, (300, 400) gives 700 - 150 - 75 + 37 = 512 where the true value is 500.
        return a + b - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    public static int approxLength(int x, int y) {
        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        // x*x/256 keeps the square in 8.8 units without overflow while x stays below roughly
        // 740000. isqrt then returns the length in the same units.
        return isqrt((x >> 8) * x + (y >> 8) * y);
    }

    public static int rotatedLength(int x, int y) {
        // Each term is divided separately, so each truncates toward zero. The second component is
        // doubled before combining.
        return approxHypot(y * 815 / 672 + x * 1342 / 1056, (y * 272 / 672 + x * -448 / 1056) << 1);
    }

    public static boolean isOnSameSide(int px, int py, int ax, int ay, int bx, int by) {
        int dx = ax - bx;
        int dy = ay - by;
        int c = bx * px - ax * px + by * py - ay * py;
        // f(q) = (a-b)·(q-p). The XOR is true only when a and b fall on opposite sides of the line
        // through p perpendicular to ab, that is, when p projects strictly between a and b.
        return (dx) * ax + dy * ay + c > 0 ^ dx * bx + dy * by + c > 0;
    }

    public static boolean isNearLine(int x1, int y1, int x2, int y2, int x3, int y3, int tolerance) {
        if ((x1 == x2 && y1 == y2) || (x1 == x3 && y1 == y3)) {
            return true;
        }

        int dx = x2 - x3;
        int dy = y2 - y3;
        int c = x3 * x1 - x2 * x1 + y3 * y1 - y2 * y1;
        // Same projection test as isOnSameSide, so points beyond either end of the segment fail
        // even when they lie close to its line.
        int sideA = (dx * x2 + dy * y2 + c > 0 ? 1 : 0) ^ (dx * x3 + dy * y3 + c > 0 ? 1 : 0);
        // |cross| / |d| is the distance from point 1 to the line. approxHypot can overstate |d| by
        // several percent, which widens the tolerance slightly.
        if (sideA != 0 && Math.abs(-dy * x1 + dx * y1 + x3 * y2 - x2 * y3) <= tolerance * approxHypot(dx, dy)) {
            return true;
        }

        return false;
    }

    public static int isqrt(int value) {
        if (value == 0) {
            return 0;
        }

        int guess = value;

        // Newton step in 8.8 fixed point, so the result is 16 times the plain square root. It
        // stops once two guesses differ by less than 256 (one whole unit) and returns the older
        // guess. For example, 1024 (4.0) goes 1024, 640, 448 and returns 640 (2.5), so expect
        // errors of about one unit.
        while (true) {
            int next = guess + value / guess * 256 >> 1;

            int delta;
            if (guess >= next) {
                delta = guess - next;
            } else {
                delta = next - guess;
            }

            if (delta < 256) {
                return guess;
            }

            guess = next;
        }
    }

    private static void logMemory(String label) {
        System.out.println(new StringBuffer().append(label)
                .append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                .toString());
    }

    public static void ignoreError(String message) {
        try {
            throw new Exception(message);
        } catch (Exception error) {
            // intentionally ignored
        }
    }

    private static void loadForms() {
        try {
            DataInputStream stream = new DataInputStream("/form.bin".getClass().getResourceAsStream("/form.bin"));
            formCount = stream.readByte();
            // 67 bytes per form. On failure, formCount and formData keep whatever the stream got
            // through.
            formData = new byte[formCount * 67];
            stream.readFully(formData);
            stream.close();
        } catch (Exception error) {
            // intentionally ignored
        }
    }

    public static void incrementCounter(int row, int col) {
        matchStats[row][col]++;
    }

    public static void recordGoal(int scoringSide) {
        GameEngine scorer;
        if (period == 99) {
            scorer = GameState.overrideSource;
        } else if (GameEngine.lastTouch != null) {
            scorer = GameEngine.lastTouch;
        } else {
            scorer = GameEngine.scorerFallback;
        }

        int goal;
        // One record per goal, so this must be called after the goal total has gone up. With no
        // goals the index is -1.
        if ((goal = GameState.homeTeam.score + GameState.awayTeam.score - 1) >= 100) {
            return;
        }

        // Five bytes per goal: value, player, side, minute and second.
        goalLog[goal * 5] = (byte) scoringSide;
        goalLog[goal * 5 + 2] = (byte) scorer.team.side;
        if (period == 3 || period == 4) {
            // Actions 3 and 4 store the minute plus 90. Action 99 stores -1 as the minute.
            goalLog[goal * 5 + 3] = (byte) (minutes + 90);
        } else if (period == 99) {
            goalLog[goal * 5 + 3] = -1;
        } else {
            goalLog[goal * 5 + 3] = (byte) minutes;
        }

        goalLog[goal * 5 + 4] = (byte) seconds;
        int k;
        if (scorer.team.side == 0) {
            k = 0;

            while (true) {
                if (k >= 11) {
                    break;
                }

                // The == compares String references, so a match needs the very same object. With
                // no match, byte 1 keeps its earlier content.
                if (lineupNames[scorer.slot] == squadNames[0][k]) {
                    goalLog[goal * 5 + 1] = playerData[0 + k * 10 + 8];
                    break;
                }

                ++k;
            }
        } else {
            goalLog[goal * 5 + 1] = (byte) scorer.slot;
        }

        // The rating change goes to GameEngine.active, not to scorer, even when the two differ.
        if (scoringSide == scorer.team.side) {
            GameEngine.scorerFallback.rating += 5;
        } else {
            GameEngine.scorerFallback.rating -= 5;
        }
    }

    private static void loadDatabase() {
        dbData = new byte[17900];
        readResource("/db.bin", dbData);
        parseDbNames();
    }

    private static void parseDbNames() {
        for (int i = 0; i < 72; i++) {
            // 72 records of 16 bytes, starting at byte 72. Bytes 3..5 of each record hold a
            // 3-character name in the default charset.
            shortNames[i] = new String(dbData, 72 + 16 * i + 3, 3);
        }
    }

    private static void loadEntrantRatings() {
        for (int i = 0; i < entrantCount; i++) {
            teamStats[i][0] = dbData[entrants[i]];
        }
    }

    private static void loadTeam(int side, int id, int kit) {
        int pos = 72 + 16 * id;
        short nameOffset = readShort(dbData, pos);
        pos += 2;
        byte nameLength = dbData[pos++];
        teamNames[side] = readUtf8String(nameOffset, nameLength);
        pos += 3;
        byte homeColor1 = dbData[pos++];
        byte homeColor2 = dbData[pos++];
        byte homeColor3 = dbData[pos++];
        byte awayColor1 = dbData[pos++];
        byte awayColor2 = dbData[pos++];
        byte awayColor3 = dbData[pos++];
        if (side == 0) {
            homeFormation = dbData[pos++];
            GameState.homeTeam.setFormation(homeFormation);
        } else {
            awayFormation = dbData[pos++];
            GameState.awayTeam.setFormation(awayFormation);
        }

        // id 55, and id 47 on side 1 while subState is 6, use the shared palettes -1 and -2 and
        // skip the per-cell palettes.
        if (id != 55 && (subState != 6 || id != 47 || side != 1)) {
            if (kit == 0) {
                kitColors[side] = homeColor1;
                Painter.buildPalette(side, 19, homeColor1, homeColor2, homeColor3, 19, 19);
            } else {
                kitColors[side] = awayColor1;
                Painter.buildPalette(side, 19, awayColor1, awayColor2, awayColor3, 19, 19);
            }
        } else if (kit == 0) {
            kitColors[side] = -1;
            Painter.buildPalette(side, -1, homeColor1, homeColor2, homeColor3, 19, 19);
        } else {
            kitColors[side] = -2;
            Painter.buildPalette(side, -2, awayColor1, awayColor2, awayColor3, 19, 19);
        }

        // Record layout at 72 + 16*id: name offset (2), name length (1), 3 bytes skipped, two
        // colour triples (6), slot (1), row index (2), flags (1), for 16 bytes in all.
        short firstPlayer = readShort(dbData, pos);
        pos += 2;
        loadSquad(side, firstPlayer);
        byte flags = dbData[pos];
        // Four 2-bit fields, high pair first, each stored inverted as 3 - field, so each stat is
        // in the range 0..3.
        teamRatings[side][0] = (byte) (3 - (flags >> 6 & 3));
        teamRatings[side][1] = (byte) (3 - (flags >> 4 & 3));
        teamRatings[side][2] = (byte) (3 - (flags >> 2 & 3));
        teamRatings[side][3] = (byte) (3 - (flags & 3));
        byte count = 0;
        byte[][] pairs = new byte[22][2];

        for (int i = 0; i < 11; i++) {
            // Must run after loadSquad, because byte 9 of each cell is read here and then
            // overwritten with a palette slot.
            int cellPos = side * 110 + 9 + i * 10;
            if (id != 55 && (subState != 6 || id != 47 || side != 1)) {
                byte colorIdx = (byte) ((playerData[cellPos] >> 6 & 3) + 12);
                byte shade;
                // Shade is in the range 15..22. Field value 4 means the shade follows colorIdx.
                if ((shade = (byte) ((playerData[cellPos] >> 3 & 7) + 15)) - 15 == 4) {
                    shade = colorIdx;
                }

                // The first cell always gets its own palette and is never entered in pairs, so the
                // search starts at k = 1.
                if (i == 0) {
                    Painter.buildPalette(6 + 22 * side + count, 6, 6, 6, 6, colorIdx, shade);
                    playerData[cellPos] = (byte) (6 + 22 * side + count);
                    ++count;
                } else {
                    boolean found = false;

                    int k;
                    // Cells with the same (shade, colorIdx) pair share one palette slot. A side
                    // uses at most 11 of its 22 slots.
                    for (k = 1; k < count; k++) {
                        if (pairs[k][0] == shade && pairs[k][1] == colorIdx) {
                            found = true;
                            playerData[cellPos] = (byte) (6 + 22 * side + k);
                            break;
                        }
                    }

                    if (!found) {
                        pairs[count][0] = shade;
                        pairs[count][1] = colorIdx;
                        if (kit == 0) {
                            Painter.buildPalette(6 + 22 * side + count, 19, homeColor1, homeColor2, homeColor3, colorIdx, shade);
                        } else {
                            Painter.buildPalette(6 + 22 * side + count, 19, awayColor1, awayColor2, awayColor3, colorIdx, shade);
                        }

                        playerData[cellPos] = (byte) (6 + 22 * side + count);
                        ++count;
                    }
                }
            } else {
                // Shared-palette units store the side number in place of a palette slot.
                playerData[cellPos] = (byte) side;
            }
        }
    }

    private static void loadSquad(int side, int firstPlayer) {
        for (int player = 0; player < 11; player++) {
            int base = side * 110 + player * 10;
            // Rows are 7 bytes long. firstPlayer is 1-based, so the first row of the table is index 1.
            int offset = 1224 + 7 * (firstPlayer + player - 1);
            short nameOffset = readShort(dbData, offset);
            offset += 2;
            byte nameLength = dbData[offset];
            ++offset;
            squadNames[side][player] = readUtf8String(nameOffset, nameLength);
            // Cell layout, 10 bytes per column and 110 per side: 0..3 are stats, 4 is a random
            // flag, 5 and 6 are raw bytes, 7 is the low two bits of byte 9, 8 is the column and 9
            // is a raw byte.
            playerData[base + 7] = (byte) (dbData[offset] & 3);
            playerData[base + 9] = dbData[offset];
            ++offset;
            short bits = dbData[offset];
            // Low pair first, the reverse of the order in teamRatings. Masking after sign extension
            // keeps each field in the range 0..3.
            playerData[base + 0] = (byte) (3 - (bits & 3));
            playerData[base + 1] = (byte) (3 - (bits >> 2 & 3));
            playerData[base + 2] = (byte) (3 - (bits >> 4 & 3));
            playerData[base + 3] = (byte) (3 - (bits >> 6 & 3));
            if (frame == 103 || frame == 110 || quickMatch) {
                randomizePlayerForm(side, player);
            }

            ++offset;
            playerData[base + 5] = dbData[offset];
            ++offset;
            playerData[base + 6] = dbData[offset];
            playerData[base + 8] = (byte) player;
        }
    }

    private static void randomizePlayerForm(int side, int player) {
        int base = side * 110 + player * 10;
        int roll;
        // 50% gives 1, 20% gives 0 and 30% gives 2.
        if ((roll = randomRange(1, 100)) <= 50) {
            playerData[base + 4] = 1;
        } else if (roll <= 70) {
            playerData[base + 4] = 0;
        } else {
            playerData[base + 4] = 2;
        }
    }

    private static int readResource(String path, byte[] buffer) {
        InputStream stream = null;

        try {
            stream = path.getClass().getResourceAsStream(path);
            int count = readBytesInto(new DataInputStream(stream), buffer, 0, buffer.length);
            stream.close();
            return count;
        } catch (Exception error) {
            return -1;
        }
    }

    private static String readUtf8String(int offset, int length) {
        byte[] bytes = new byte[length];

        String text = null;
        for (int i = 0; i < length; ++i) {
            // The string pool starts at byte 6768 of dbData.
            bytes[i] = dbData[offset + 6768 + i];
        }

        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception error) {
            // The result stays null when UTF-8 is unavailable.
        }

        return text;
    }

    private static void loadSounds() {
        // Sounds load only once. A failure part way leaves the entries that were not reached null.
        if (sounds != null) {
            return;
        }

        try {
            DataInputStream stream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
            byte[] header = new byte[4];
            stream.readFully(header);
            int count = readLittleEndianInt(header, 0);
            byte[] offsets = new byte[count * 4];
            stream.readFully(offsets, 0, count * 4);
            sounds = new Sound[count - 1];

            for (int i = 0; i < count - 1; i++) {
                // Each clip's size is the gap between consecutive offsets, so n offsets give n-1
                // clips.
                int size = readLittleEndianInt(offsets, (i + 1) * 4) - readLittleEndianInt(offsets, i * 4);
                byte[] data = new byte[size];
                stream.readFully(data, 0, size);
                if (i < 8) {
                    // The first 8 clips use Sound format 5 (WAV). The rest use format 1 (tone).
                    sounds[i] = new Sound(data, 5);
                    if (i == 5 || i == 6 || i == 1) {
                        sounds[i].setGain(80);
                    }
                } else {
                    sounds[i] = new Sound(data, 1);
                }
            }

            stream.close();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public static void playSound(int soundIndex) {
        // Silent when the index is out of range, the sounds are not loaded, or soundOn is
        // false.
        if (soundIndex < 0 || sounds == null || soundIndex >= sounds.length) {
        } else if (!soundOn) {
        } else if (sounds[soundIndex] != null) {
            // State 0 means the sound is playing. A sound that is still playing is not restarted,
            // and sound 10 also yields to sound 11 while 11 is playing.
            if ((currentSound == soundIndex || (soundIndex == 10 && currentSound == 11))
                    && sounds[currentSound] != null && sounds[currentSound].getState() == 0) {
            } else {
                try {
                    // Only one sound plays at a time, so the previous one is stopped first.
                    stopSound();
                    currentSound = soundIndex;
                    sounds[currentSound].play(1);
                    Thread.sleep(20L);
                } catch (Exception error) {
                    System.out.println(new StringBuffer().append("Play Sound fail: ")
                            .append(error.getMessage()).toString());
                }
            }
        }
    }

    private static void stopSound() throws Exception {
        if (sounds[currentSound] == null) {
        } else {
            if (sounds[currentSound].getState() == 0) {
                sounds[currentSound].stop();
            }
        }
    }

    public static int pickByMode(int first, int middle, int last) {
        if (difficulty == 0) {
            return first;
        } else {
            // 0 picks first, 2 picks last, and any other value picks middle.
            return difficulty == 2 ? last : middle;
        }
    }

    // Plays a match between teams i and j, records the score and updates the goal difference
    // stored in bytes 5..6 of each team; returns the result for team i (3 win, 2 draw, 1 loss).
    private static byte playFixture(int i, int j) {
        // The selected team's score comes from the match actually played, not from a simulation.
        // Each fixtures slot is four bytes: team i, team j, goals of i, goals of j.
        if (i == playerTeamSlot) {
            fixtures[matchCount * 4] = (byte)i;
            fixtures[matchCount * 4 + 1] = (byte)j;
            fixtures[matchCount * 4 + 2] = (byte)GameState.homeTeam.score;
            fixtures[matchCount * 4 + 3] = (byte)GameState.awayTeam.score;
            ++matchCount;
            
            short goalDiff = readShort(teamStats[i], 5);
            goalDiff = (short)(goalDiff + (GameState.homeTeam.score - GameState.awayTeam.score));
            // The goal difference is stored big-endian: high byte in 5, low byte in 6. For -3
            // (0xFFFD), byte 5 becomes 0xFF and byte 6 becomes 0xFD. The short cast wraps if a
            // total passes the range of a short.
            teamStats[i][5] = (byte)((goalDiff & 65280)/256);
            teamStats[i][6] = (byte)(goalDiff & 255);
            
            short otherGoalDiff = readShort(teamStats[j], 5);
            otherGoalDiff = (short)(otherGoalDiff + (GameState.awayTeam.score - GameState.homeTeam.score));
            teamStats[j][5] = (byte)((otherGoalDiff & 65280)/256);
            teamStats[j][6] = (byte)(otherGoalDiff & 255);
            
            return matchResult;
        } else if (j == playerTeamSlot) {
            fixtures[matchCount * 4 + 1] = (byte)j;
            fixtures[matchCount * 4] = (byte)i;
            fixtures[matchCount * 4 + 3] = (byte)GameState.homeTeam.score;
            fixtures[matchCount * 4 + 2] = (byte)GameState.awayTeam.score;
            ++matchCount;
            
            short goalDiff = readShort(teamStats[i], 5);
            goalDiff = (short)(goalDiff + (GameState.awayTeam.score - GameState.homeTeam.score));
            teamStats[i][5] = (byte)((goalDiff & 65280)/256);
            teamStats[i][6] = (byte)(goalDiff & 255);
            
            short otherGoalDiff = readShort(teamStats[j], 5);
            otherGoalDiff = (short)(otherGoalDiff + (GameState.homeTeam.score - GameState.awayTeam.score));
            teamStats[j][5] = (byte)((otherGoalDiff & 65280)/256);
            teamStats[j][6] = (byte)(otherGoalDiff & 255);
            
            // The result is returned from i's side, so the player's result is mirrored: 3 becomes
            // 1, 1 becomes 3, and 2 stays 2.
            return (byte)(4 - matchResult);
        } else {
            // This is a simulated match. Byte 0 holds the rating that placePlayerTeam copies from
            // dbData, and stronger marks the stronger team (i on a tie).
            int[] ratings = new int[]{teamStats[i][0], teamStats[j][0]};
            int avg = (ratings[0] + ratings[1]) / 2;
            byte stronger = ratings[0] >= ratings[1] ? (byte)0 : (byte)1;
            // The stronger team's goals grow with its lead over the average. With ratings 90 and
            // 50, the average is 70 and the goals are (90-70)/10 = 2. The result is forced to at
            // least 1, then jittered and clamped at 0.
            int strongGoals = (ratings[stronger] - avg) / 10;
            if (strongGoals == 0) strongGoals = 1;
            strongGoals += randomRange(-2, 2);
            if (strongGoals < 0) strongGoals = 0;
            // The weaker team scores a random count from randomRange(0, 2).
            int weakGoals = randomRange(0, 2);
            // From round 3 on (knockout), a draw is broken in favour of the stronger team.
            if (round > 2 && weakGoals == strongGoals) ++strongGoals;
            
            if (stronger == 0) {
                short goalDiff = readShort(teamStats[i], 5);
                goalDiff = (short)(goalDiff + (strongGoals - weakGoals));
                teamStats[i][5] = (byte)((goalDiff & 65280)/256);
                teamStats[i][6] = (byte)(goalDiff & 255);
                
                short otherGoalDiff = readShort(teamStats[j], 5);
                otherGoalDiff = (short)(otherGoalDiff + (weakGoals - strongGoals));
                teamStats[j][5] = (byte)((otherGoalDiff & 65280)/256);
                teamStats[j][6] = (byte)(otherGoalDiff & 255);
                
                fixtures[matchCount * 4] = (byte)i;
                fixtures[matchCount * 4 + 1] = (byte)j;
                fixtures[matchCount * 4 + 2] = (byte)strongGoals;
                fixtures[matchCount * 4 + 3] = (byte)weakGoals;
                ++matchCount;
                
                if (strongGoals > weakGoals) return 3;
                else if (strongGoals == weakGoals) return 2;
                else return 1;
            } else {
                short goalDiff = readShort(teamStats[j], 5);
                goalDiff = (short)(goalDiff + (strongGoals - weakGoals));
                teamStats[j][5] = (byte)((goalDiff & 65280)/256);
                teamStats[j][6] = (byte)(goalDiff & 255);
                
                short otherGoalDiff = readShort(teamStats[i], 5);
                otherGoalDiff = (short)(otherGoalDiff + (weakGoals - strongGoals));
                teamStats[i][5] = (byte)((otherGoalDiff & 65280)/256);
                teamStats[i][6] = (byte)(otherGoalDiff & 255);
                
                fixtures[matchCount * 4] = (byte)i;
                fixtures[matchCount * 4 + 1] = (byte)j;
                fixtures[matchCount * 4 + 2] = (byte)weakGoals;
                fixtures[matchCount * 4 + 3] = (byte)strongGoals;
                ++matchCount;
                
                if (strongGoals > weakGoals) return 1;
                else if (strongGoals == weakGoals) return 2;
                else return 3;
            }
        }
    }

    // Plays the matches of the current round: group stage for rounds 0..2, knockout after that.
    private static void playCupRound() {
        matchCount = 0;
        int k;
        // The 64 bytes hold 16 four-byte match slots. -1 marks slots this round leaves unused.
        for (k = 0; k< 64; ++k) fixtures[k] = -1;
        int i;
        if (round < 3) {
            // Each group of four plays two matches per round. Over rounds 0..2 the pairs are
            // (0,1)(2,3), then (0,2)(1,3), then (0,3)(1,2), a full round robin.
            for (k = 0; k < (entrantCount/4); ++k) {
                byte res = playFixture(k*4, k*4+round+1);
                // Result 3 increments byte 2 (wins), 2 increments byte 3 (draws), and 1 increments
                // byte 4 (losses). The opponent's counter is mirrored through 1+res. Byte 1 holds
                // points: 3 for a win, 1 for a draw.
                teamStats[k*4][5-res]++;
                teamStats[k*4+round+1][1+res]++;
                if (res == 3) teamStats[k*4][1] = (byte)(teamStats[k*4][1] + 3);
                else if (res == 2) {
                    teamStats[k*4][1]++;
                    teamStats[k*4+round+1][1]++;
                } else teamStats[k*4+round+1][1] = (byte)(teamStats[k*4+round+1][1] + 3);
                res = playFixture(k*4+(4-round)/2, k*4+3-round/2);
                teamStats[k*4+(4-round)/2][5-res]++;
                teamStats[k*4+3-round/2][1+res]++;
                if (res == 3) teamStats[k*4+(4-round)/2][1] = (byte)(teamStats[k*4+(4-round)/2][1] + 3);
                else if (res == 2) {
                    teamStats[k*4+(4-round)/2][1]++;
                    teamStats[k*4+3-round/2][1]++;
                } else teamStats[k*4+3-round/2][1] = (byte)(teamStats[k*4+3-round/2][1] + 3);
            }
            // After the last group round, each group is sorted by points, then by goal difference,
            // and the top two go into bracket.
            if (round == 2) {
                for (k = 0; k < (entrantCount/4); ++k) {
                    byte[] points = new byte[4];
                    short[] goalDiffs = new short[4];
                    for (i = 0; i < 4; ++i) {
                        points[i] = teamStats[k*4+i][1];
                        goalDiffs[i] = readShort(teamStats[k*4+i], 5);
                    }
                    byte[] order = new byte[]{0, 1, 2, 3};
                    for (i = 0; i < 4; ++i) {
                        int j;
                        byte l;
                        byte t;
                        short w;
                        for (j = i + 1; j < 4; ++j) {
                            if (points[i] < points[j] || (points[i] == points[j]) && goalDiffs[i] < goalDiffs[j]) {
                                t = points[i];
                                l = points[j];
                                points[i] = l;
                                points[j] = t;
                                t = order[i];
                                l = order[j];
                                order[i] = l;
                                order[j] = t;
                                w = goalDiffs[i];
                                goalDiffs[i] = goalDiffs[j];
                                goalDiffs[j] = w;
                            }
                        }
                    }
                    // A tie on both points and goal difference with second place is settled in
                    // favour of the selected team.
                    if ((k * 4 <= playerTeamSlot) && (playerTeamSlot <= k * 4 + 3)) {
                        if ((order[3] + k * 4) == playerTeamSlot) {
                            if (points[3] == points[1] && goalDiffs[3] == goalDiffs[1]) {
                                byte t = order[3];
                                byte l = order[1];
                                order[3] = l;
                                order[1] = t;
                            }
                        } else if ((order[2] + k * 4) == playerTeamSlot && points[2] == points[1] && goalDiffs[2] == goalDiffs[1]) {
                            byte t = order[2];
                            byte l = order[1];
                            order[2] = l;
                            order[1] = t;
                        }
                        // eliminated is false when the selected team finished in the top two, and
                        // true when it is out.
                        if ((order[0] + k * 4) == playerTeamSlot || (order[1] + k * 4) == playerTeamSlot) eliminated = false;
                        else eliminated = true;
                    }
                    bracket[(variant % 2) * 16 + k * 2] = (byte)(order[0] + k * 4);
                    bracket[(variant % 2) * 16 + k * 2 + 1] = (byte)(order[1] + k * 4);
                }
                // This swaps each runner-up slot with a slot entrantCount/4 further on, so teams from
                // one group never meet in the first knockout round. With entrantCount 32, slot 1
                // swaps with slot 8, giving pairs (A1,E1) and later (A2,E2).
                for (k = 0; k < (entrantCount/8); ++k) {
                    byte t = bracket[variant % 2 * 16 + k * 2 + 1];
                    bracket[variant % 2 * 16 + k * 2 + 1] = bracket[variant % 2 * 16 + k * 2 + entrantCount/4];
                    bracket[variant % 2 * 16 + k * 2 + entrantCount/4] = t;
                }
            }
        } else if (round < 7) {
            eliminated = true;
            // Round r plays 2^(6-r) matches: 8, 4, 2, then 1 for rounds 3..6. Winners are written
            // to the next round's block at roundOffsets[r-2].
            for (k = 0; k < power(2,6-round); ++k) {
                // Any result other than 3 advances the second team.
                if (playFixture(bracket[roundOffsets[round-3] + k*2], bracket[roundOffsets[round-3] + k*2+1]) == 3) {
                    bracket[roundOffsets[round-2] + k] = bracket[roundOffsets[round-3] + k*2];
                    if (bracket[roundOffsets[round-3] + k*2] == selection[0]) eliminated = false;
                } else {
                    bracket[roundOffsets[round-2] + k] = bracket[roundOffsets[round-3] + k*2+1];
                    if (bracket[roundOffsets[round-3] + k*2+1] == selection[0]) eliminated = false;
                }
            }
        }
    }

    // Lists the pairings of the current round and finds the opponent of the selected team.
    private static void listCupFixtures() {
        matchCount = 0;
        int k;
        for (k = 0; k< 64; ++k) fixtures[k] = -1;
        if (round < 3) {
            for (k = 0; k < (entrantCount>>2); ++k) {
                fixtures[matchCount*4] = (byte)(k * 4);
                fixtures[matchCount * 4 + 1] = (byte)(k * 4 + round + 1);
                ++matchCount;
                fixtures[matchCount * 4] = (byte)(k * 4 + (4 - round) / 2);
                fixtures[matchCount * 4 + 1] = (byte)(k * 4 + 3 - round / 2);
                ++matchCount;
            }
            // There are two matches per group, so entrantCount/2 matches are searched. If the
            // selected team has no match, selection[1] keeps its old value.
            for (k = 0; k < (entrantCount>>1); ++k) {
                if (fixtures[k << 2] == selection[0]) {
                    selection[1] = fixtures[(k << 2) + 1];
                    return;
                } else if (fixtures[(k << 2) + 1] == selection[0]) {
                    selection[1] = fixtures[k << 2];
                    return;
                }
            }
        } else if (round < 7) {
            // This lists the knockout pairs without playing them, so the goal bytes stay -1.
            for (k = 0; k < power(2, 6 - round); ++k) {
                fixtures[matchCount * 4] = bracket[roundOffsets[round - 3] + k * 2];
                fixtures[matchCount * 4 + 1] = bracket[roundOffsets[round - 3] + k * 2 + 1];
                if (fixtures[matchCount * 4] == selection[0]) selection[1] = fixtures[matchCount * 4 + 1];
                else if (fixtures[matchCount * 4 + 1] == selection[0]) selection[1] = fixtures[matchCount * 4];
                ++matchCount;
            }
        }
    }

    /**
     * Returns 1 when exponent is 0 or negative.
     */
    private static int power(int base, int exponent) {
        int result = 1;
        int k;
        for (k = 0; k < exponent; ++k) result*=base;
        return result;
    }

    /**
     * This clears all seven bytes of every team, including the rating in byte 0, and only the
     * first teamStats.length entries of bracket.
     */
    private static void resetState() {
        round = 0;
        for (int k = 0; k < teamStats.length; ++k) {
            for (int j = 0; j < 7; ++j) teamStats[k][j] = 0;
            bracket[k] = -1;
        }
    }

    private static void placePlayerTeam(byte team, boolean fixedDraw) {
        int k = 0;
        do {
            k = randomRange(0, entrantCount - 1);
        } while ((fixedDraw && entrants[k] < 32) && (entrants[k] % 4 == 0));
        entrants[k] = team;
        teamStats[k][0] = dbData[entrants[k]];
        // The placed team becomes both the selected team and the one whose matches use the played
        // score.
        selection[0] = k;
        playerTeamSlot = k;
    }

    // Builds the pool of available entries for the mode, then copies it or draws count distinct ones at random.
    private static void fillEntrants(boolean randomDraw, int count) {
        int poolSize = 16;
        int k;
        if (playMode == 1) {
            if (tournamentMode) {
                if (tournamentStage == 0) {
                    for (k = 0; k < 16; ++k) pool[k] = (byte)(k + 32);
                } else {
                    poolSize = 32;
                    for (k = 0; k < 32; ++k) pool[k] = (byte)k;
                }
            } else if (cupType == 2 || cupType == 3) {
                for (k = 0; k < 16; ++k) pool[k] = (byte)(k + 56);
            } else {
                poolSize = 32;
                for (k = 0; k < 32; ++k) pool[k] = (byte)k;
                for (k = 32; k < 56; ++k) {
                    if (!isLocked(k)) {
                        pool[poolSize] = (byte)k;
                        poolSize++;
                    }
                }
            }
        } else if (playMode == 2) {
            if (variant == 0) {
                poolSize = 32;
                for (k = 0; k < 32; ++k) pool[k] = (byte)k;
                for (k = 32; k < 56; ++k) {
                    if (!isLocked(k)) {
                        pool[poolSize] = (byte)k;
                        poolSize++;
                    }
                }
            } else if (variant == 1) {
                for (k = 0; k < 16; ++k) pool[k] = (byte)(k + 56);
            }
        }
        if (!randomDraw) {
            for (k = 0; k < 32; ++k) entrants[k] = pool[k];
        } else {
            for (k = 0; k < entrants.length; ++k) entrants[k] = -1;
            k = 0;
            // This draws count distinct entries. From a random start it steps through later pool
            // entries until one not yet taken is found. It ends only if pool[0..poolSize-1] holds at
            // least count distinct values.
            while (k < count) {
                int pick = randomRange(0, poolSize - 1);
                boolean taken;
                do {
                    taken = false;
                    for (int l = 0; l < k; ++l) {
                        if (entrants[l] == pool[pick]) {
                            taken = true;
                            break;
                        }
                    }
                    if (!taken) {
                        entrants[k] = pool[pick];
                        ++k;
                        break;
                    }
                    ++pick;
                    pick = wrapIndex(pick, poolSize);
                } while (true);
            }
        }
        loadEntrantRatings();
    }

    // Draws the standings table, sorted by points and then by goal difference.
    private static void drawStandings() {
        int k, i, j;
        // Mode 1 shows one group of four. Otherwise all entrantCount teams are ranked and shown four
        // rows at a time from menuIndex.
        byte[] order = new byte[(playMode == 1) ? 4 : entrantCount];
        for (k = 0; k < order.length; ++k) order[k] = (byte)k;
        byte[] points = new byte[order.length];
        short[] goalDiffs = new short[order.length];
        if (playMode == 1) {
            for (k = 0; k < 4; ++k) {
                points[k] = teamStats[menuIndex * 4 + k][1];
                goalDiffs[k] = readShort(teamStats[menuIndex * 4 + k], 5);
            }
        } else for (k = 0; k < order.length; ++k) {
            points[k] = teamStats[k][1];
            goalDiffs[k] = readShort(teamStats[k], 5);
        }
        for (k = 0; k < order.length; ++k) {
            for (j = k + 1; j < order.length; ++j) {
                if (points[k] < points[j] || points[k] == points[j] && goalDiffs[k] < goalDiffs[j]) {
                    byte tmp = points[k];
                    points[k] = points[j];
                    points[j] = tmp;
                    tmp = order[k];
                    order[k] = order[j];
                    order[j] = tmp;
                    short tmpDiff = goalDiffs[k];
                    goalDiffs[k] = goalDiffs[j];
                    goalDiffs[j] = tmpDiff;
                }
            }
        }
        int currentY;
        if (playMode == 1) {
            currentY = 84;
            drawSeparator(55, 21);
            String groupLabel = strings[90];
            // The group letter comes from menuIndex: 0 gives 'A', 2 gives 'C'.
            drawText(canvasGraphics, groupLabel + " " + (char)(65 + menuIndex), 88, 60, 1, 0);
            drawArrowPair(87, 60, 62, 1);
        } else {
            currentY = 69;
            drawArrowPair(88, 104, 37, 0);
        }
        // Restores a full 176x208 clip before the table is drawn.
        canvasGraphics.setClip(0, 0, 176, 208);
        currentY+=3;
        drawPanel(10, currentY, 156, 71, 10986151, 1);
        canvasGraphics.setColor(0);
        currentY+=5;
        int numY;
        // Shades columns 0, 2 and 4, each 17 px wide from x = 46.
        for (k = 0; k < 6; ++k) {
            if (k % 2 == 0) {
                canvasGraphics.setColor(8355711);
                canvasGraphics.fillRect(46 + k * 17, currentY + 3, 17, 62);
            }
        }
        drawButton(canvasGraphics, 10, currentY - 7, 158, 16);
        // The six headings come from strings[84..89]. The last one sits 9 px further right than
        // the even spacing.
        for (k = 0; k < 6; ++k) if (k == 5) {
        	drawText(canvasGraphics, strings[84 + k], 46 + 8 + k * 17 + 10, currentY - 5, 1, 2);
        	} else drawText(canvasGraphics, strings[84 + k], 46 + 8 + k * 17 + 1, currentY - 5, 1, 2);
        if (playMode == 2) {
            // On the first tick, scrolls to the selected team's rank, clamped so four rows stay
            // filled. With 32 teams, rank index 30 becomes 28.
            if (tick == 1) {
                for (i = 0; i < order.length; ++i) {
                    if (playerTeamSlot == order[i]) {
                        menuIndex = i;
                        break;
                    }
                }
                if (menuIndex > order.length - 4)
                    menuIndex = order.length - 4;
            }
        }
        for (k = 0; k < 4; ++k) {
            if (playMode == 1) {
                String s;
                // The selected team's badge blinks: it is drawn on 5 ticks out of every 10.
                if (menuIndex * 4 + order[k] != playerTeamSlot || (tick % 10) < 5)
                {
                    drawFlag(canvasGraphics, entrants[menuIndex * 4 + order[k]], 21, currentY + 14 + k * 13);
                    drawFrame(canvasGraphics, 21, currentY + 14 + k * 13);
                }
                numY = currentY + 15;
                s = "";
                drawText(canvasGraphics, s + (k + 1), 46 + 9, numY + k * 13-1, 1, 2);
                // Columns 1..4 print points, wins, draws and losses. The goal difference follows
                // at x = 148.
                for (j = 1; j < 5; ++j) drawText(canvasGraphics, s + teamStats[menuIndex * 4 + order[k]][j], 46 + 8 + j * 17 + 1, numY + k * 13-1, 1, 2);
                short goalDiff = readShort(teamStats[menuIndex * 4 + order[k]], 5);
                drawText(canvasGraphics, new StringBuffer().append(s).append(goalDiff).toString(), 148, numY + k * 13-1, 1, 2);
            } else {
                String s;
                if (order[k + menuIndex] != playerTeamSlot || (tick % 10) < 5) {
                    drawFlag(canvasGraphics, entrants[order[k + menuIndex]], 21, currentY + 14 + k * 13);
                    drawFrame(canvasGraphics, 21, currentY + 14 + k * 13);
                }
                numY = currentY + 15;
                s = "";
                drawText(canvasGraphics, s + (menuIndex + k + 1), 46 + 9, numY + k * 13-1, 1, 2);
                for (j = 1; j < 5; ++j) drawText(canvasGraphics, s + teamStats[order[k + menuIndex]][j], 46 + 10 + j * 17 + 1, numY + k * 13-1, 1, 2);
                short goalDiff = readShort(teamStats[order[k + menuIndex]], 5);
                drawText(canvasGraphics, new StringBuffer().append(s).append(goalDiff).toString(), 148, numY + k * 13-1, 1, 2);
            }
        }
    }

    private static void drawBracket() {
        drawSeparator(45, 140);
        // variant%2 switches between 8 rows 16 px apart using bracket 0-15 and 4 rows 32 px apart
        // using bracket 16-23. The left entry of row row is bracket[base+row], and its right entry is one row
        // count further on.
        for (int row = 0; row < 8 / (1 + (variant % 2)); row++) {
            int leftX = 5 + (variant % 2) * 10;
            int rowY = 47 + 8 * (1 + (variant % 2)) + row * (16 + (variant % 2) * 16);

            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.setColor(0x555555);
            canvasGraphics.fillRect(leftX - 3 - 1, rowY - 1, 34, 11 + 1);
            drawText(canvasGraphics, shortNames[entrants[bracket[(
                    variant % 2) * 16 + row]]], leftX - 3, rowY, 4, 0);

            // The player's entry blinks: it is drawn only while tick%10 is below 5, half of every
            // ten ticks.
            if (bracket[(variant % 2) * 16 + row] != selection[0]
                    || tick % 10 < 5) {
                drawFlag(
                        canvasGraphics, entrants[bracket[(variant % 2) * 16
                                + row]], leftX + 16, rowY);
                drawFrame(canvasGraphics, leftX + 16, rowY);
            }

            canvasGraphics.setClip(0, 0, 176, 208);

            int rightX = 171 - (variant % 2) * 10;

            canvasGraphics.setColor(0x555555);
            canvasGraphics.fillRect(rightX - 30, rowY - 1, 34, 11 + 1);

            drawText(canvasGraphics, shortNames[entrants[bracket[(variant % 2)
                    * 16
                    + row + 8 / (1 + (variant % 2))]]], rightX - 14, rowY, 4, 0);


            if (bracket[(variant % 2) * 16 + row + 8 / (1 + (variant % 2))] != selection[0]
                    || tick % 10 < 5) {
                drawFlag(canvasGraphics, entrants[bracket[(variant % 2) * 16
                        + row
                        + 8 / (1 + (variant % 2))]], rightX - 30, rowY);
                drawFrame(canvasGraphics, rightX - 30, rowY);
            }
        }
        canvasGraphics.setClip(0, 0, 176, 208);
        // Level i draws 2^i stubs, from 16 down to 2. Variant 1 skips the 16-stub level.
        for (int i = 4; i > 0; i--) {
            if (!(variant == 1 && i == 4)) {
                for (int g = 0; g < (2 << i - 1); g++) {
                    // g%2 picks the side. dir is -1 on the left and +1 on the right, and step shifts
                    // the second pixel line down for g%4 of 0 or 1 and up otherwise.
                    int step = (g % 4) <= 1 ? 1 : -1;
                    int dir = g % 2;
                    dir = 2 * dir - 1;
                    // A level lights up once round exceeds 6-i, red for the player's entry and
                    // yellow for the rest. Unlit lines use 0x336666.
                    if (round > 6 - i) {
                        if (i == 1) {
                            if (bracket[28 + (g % 2)] == selection[0]) {
                                canvasGraphics.setColor(0xff3000);
                            } else {
                                canvasGraphics.setColor(0xffff00);
                            }
                        } else {
                            if (bracket[(4 - i) * (10 - 2 * (4 - i)) * 2 + (g % 2)
                                    * powersOfTwo[(i - 1)] + g / 2] == selection[0]) {
                                canvasGraphics.setColor(0xff3000);
                            } else {
                                canvasGraphics.setColor(0xffff00);
                            }
                        }
                    } else {
                        canvasGraphics.setColor(0x336666);
                    }
                    int stubY = g / 2 * powersOfTwo[4 + (4 - i)]
                            + 8 * (powersOfTwo[(4 - i)] - 1);
                    int nextStubY = g / 2 / 2
                            * powersOfTwo[4 + (4 - (i - 1))]
                            + 8 * (powersOfTwo[(4 - (i - 1))] - 1);
                    for (int x = 0; x < 2; x++) {
                        canvasGraphics.drawLine(
                                5 + 166
                                        * (g % 2) - 35 * dir - 10 * (4 - i)
                                        * dir + dir, 59 + stubY + x * step, 5 + 166 * (g % 2) - 35 * dir
                                - 10 * (4 - i + 1) * dir, 59 + stubY + x * step);
                    }

                    if (i != 1) {
                        // The connector is lit only when this entry also holds the next level's
                        // slot and round is past 7-i.
                        if (!(bracket[16 + (4 - i) * (10 - 2 * (4 - i)) + (g
                                % 2) * powersOfTwo[(i - 2)] + g / 2 / 2] == bracket[(4 - i)
                                * (10 - 2 * (4 - i))
                                * 2
                                + (g % 2) * powersOfTwo[(i - 1)] + g / 2] && round > 6
                                - i + 1)) {
                            canvasGraphics.setColor(0x336666);
                        } else {
                            if (bracket[16 + (4 - i) * (10 - 2 * (4 - i))
                                    + (g % 2)
                                    * powersOfTwo[(i - 2)] + g / 2 / 2] == selection[0]) {
                                canvasGraphics.setColor(0xff3000);
                            } else {
                                canvasGraphics.setColor(0xffff00);
                            }
                        }
                        for (int s = 0; s < 2; s++) {
                            canvasGraphics.drawLine(
                                    5 + 166
                                            * (g % 2) - 35 * dir - 10 * (4 - i
                                            + 1) * dir + dir * s, 59 + stubY, 5 + 166 * (g % 2) - 35 * dir
                                    - 10 * (4 - i + 1) * dir + dir * s,
                                    59 + nextStubY);
                        }

                    }
                }

            }
        }
        // Shows one 20-pixel-wide frame of cupEmblemImage through a 20 by 22 clip. With cupIndex=2 the image
        // is drawn at 38, exposing its columns 40-59.
        int cupIndex = (!tournamentMode ? cupType : 4);
        canvasGraphics.setClip(78, 103, 20, 22);
        canvasGraphics.drawImage(cupEmblemImage, 78 - 20 * cupIndex, 103, 0);
    }

    // Saves or loads the 24 lock bits in the "lockinfo" record store
    private static void saveLockState(boolean save) {
        try {
            byte[] flags = new byte[24];
            recordStore = RecordStore.openRecordStore("lockinfo", true);
            // One byte per bit, 1 or 0. Writing needs record 1 to exist, which a first load
            // creates. Errors are ignored.
            if (save) {
                for (int i = 0; i < 24; i++) {
                    if ((lockBits & 1 << i) != 0) {
                        flags[i] = 1;
                    } else {
                        flags[i] = 0;
                    }
                }
                recordStore.setRecord(1, flags, 0, flags.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, flags, 0);
                lockBits = 0;
                for (int i = 0; i < 24; i++) {
                    if (flags[i] == 1) {
                        lockBits |= 1 << i;
                    }
                }
            } else {
                for (int i = 0; i < 24; i++) {
                    if ((lockBits & 1 << i) != 0) {
                        flags[i] = 1;
                    } else {
                        flags[i] = 0;
                    }
                }
                recordStore.addRecord(flags, 0, flags.length);
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception error) {
        }
    }

    private static boolean isLocked(int team) {
        // Minus binds tighter than shift, so ids 32 to 55 map to bits 0 to 23 and id 40 tests bit
        // 8. Any other id gives false.
        return team >= 32 && team < 56 && (lockBits & 1 << team - 32) != 0;
    }

    /**
     * Layout: 0 round, 1 playerTeamSlot, 2 entrantCount, 3-226 seven counters for each of 32 entries,
     * 227-258 bracket, 259-322 fixtures, 323 durationIndex, 324 difficulty, 325-356 entrants, 357
     * eliminated, 358 matchResult. After that comes either the pairing matrix or the two tournament bytes.
     */
    private static void packSaveBuffer() {
        saveBuffer[0] = (byte) round;
        saveBuffer[1] = (byte) playerTeamSlot;
        saveBuffer[2] = (byte) entrantCount;
        for (int i = 0; i < 32; i++) {
            System.arraycopy(teamStats[i], 0, saveBuffer, 3 + i * 7, 7);
        }
        System.arraycopy(bracket, 0, saveBuffer, 227, 32);
        System.arraycopy(fixtures, 0, saveBuffer, 259, 64);
        saveBuffer[323] = (byte) durationIndex;
        saveBuffer[324] = (byte) difficulty;
        for (int i = 0; i < 32; i++) {
            saveBuffer[325 + i] = entrants[i];
        }
        if (eliminated) {
            saveBuffer[357] = 1;
        } else {
            saveBuffer[357] = 0;
        }
        saveBuffer[358] = matchResult;
        if (playMode == 2) {
            // Rows are packed entrantCount bytes apart. The 1024 bytes past offset 359 in the
            // 1383-byte buffer fit a 32 by 32 matrix.
            for (int i = 0; i < entrantCount; i++) {
                System.arraycopy(leagueSchedule[i], 0, saveBuffer, 359 + i * entrantCount, entrantCount);
            }
        }
        if (tournamentMode) {
            saveBuffer[359] = (byte) tournamentStage;
            saveBuffer[360] = (byte) groupDraw;
        }
    }

    private static void unpackSaveBuffer() {
        round = saveBuffer[0];
        selection[0] = playerTeamSlot = saveBuffer[1];
        entrantCount = saveBuffer[2];
        for (int i = 0; i < 32; i++) {
            System.arraycopy(saveBuffer, 3 + i * 7, teamStats[i], 0, 7);
        }
        System.arraycopy(saveBuffer, 227, bracket, 0, 32);
        System.arraycopy(saveBuffer, 259, fixtures, 0, 64);
        durationIndex = saveBuffer[323];
        // The stored value is taken as minutes and turned into milliseconds; a value of 3 gives
        // 180000.
        timeLimit = durations[durationIndex] * 60 * 1000;
        difficulty = saveBuffer[324];
        for (int i = 0; i < 32; i++) {
            entrants[i] = saveBuffer[325 + i];
        }
        eliminated = saveBuffer[357] == 1;
        matchResult = saveBuffer[358];
        if (playMode == 2) {
            // entrantCount was just read from the buffer, so the matrix is resized before its rows
            // are copied in.
            allocateMatrix();
            for (int i = 0; i < entrantCount; i++) {
                System.arraycopy(saveBuffer, 359 + i * entrantCount, leagueSchedule[i], 0, entrantCount);
            }
        }
        if (tournamentMode) {
            tournamentStage = saveBuffer[359];
            groupDraw = saveBuffer[360];
        }
    }

    /**
     * Buffer size follows the mode: 359 bytes with no matrix, 361 with the two tournament bytes, 1383
     * with room for the matrix. With save true, record 1 is overwritten and must already exist. A
     * load from an empty store writes the current state as record 1 instead.
     */
    private static void saveGame(boolean save, String storeName) {
        try {
            if (tournamentMode) {
                // The tournament always uses this store, whatever name is passed in.
                storeName = "go2006_sav";
                saveBuffer = new byte[361];
            } else if (playMode == 1) {
                saveBuffer = new byte[359];
            } else {
                saveBuffer = new byte[1383];
            }
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (save) {
                packSaveBuffer();
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, saveBuffer, 0);
                unpackSaveBuffer();
            } else {
                packSaveBuffer();
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            recordStore.closeRecordStore();
            saveBuffer = null;
            return;
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private static void allocateMatrix() {
        leagueSchedule = new byte[entrantCount][entrantCount];
        leagueOrder = new byte[entrantCount];
    }

    private static void clearCounts() {
        round = 0;
        for (int a = 0; a < entrantCount; a++) {
            for (int b = 0; b < 7; b++) {
                teamStats[a][b] = 0;
            }
        }
    }

    private static void resetOrder() {
        for (int a = 0; a < entrantCount; a++) {
            entrants[a] = (byte) a;
        }
    }

    /**
     * Fills only the cells above the diagonal with the round in which entries a and b meet. The
     * diagonal and lower half stay 0, and rounds run from 1 to entrantCount-1. With 4 entries this
     * gives round 1: 0-1 and 2-3, round 2: 0-2 and 1-3, round 3: 0-3 and 1-2.
     */
    private static void buildLeagueSchedule() {
        for (int a = 0; a < entrantCount; a++) {
            for (int b = 0; b < entrantCount; b++) {
                leagueSchedule[a][b] = 0;
            }
        }

        for (byte a = 1; a < entrantCount; a++) {
            leagueSchedule[0][a] = a;
        }

        for (byte a = 1; a < entrantCount - 1; a++) {
            for (int b = a + 1; b < entrantCount; b++) {
                // Starts one round after the previous row's pairing with b and wraps past
                // entrantCount-1 back to the low end. It then steps on while an earlier row already
                // gave entry a that round.
                byte matchday = (byte) (leagueSchedule[a - 1][b] + 1);
                boolean placed = false;
                while (!placed) {
                    if (matchday > entrantCount - 1) {
                        matchday = (byte) (matchday - (entrantCount - 1));
                    }
                    boolean clash = false;
                    for (int earlier = 0; earlier < a; earlier++) {
                        if (leagueSchedule[earlier][a] == matchday) {
                            clash = true;
                            matchday++;
                            break;
                        }
                    }
                    if (!clash) {
                        placed = true;
                    }
                }
                leagueSchedule[a][b] = matchday;
            }
        }
    }

    private static void listLeagueFixtures() {
        for (int a = 0; a < entrantCount * 2; a++) {
            fixtures[a] = -1;
        }
        int fixture = 0;
        for (byte home = 0; home < entrantCount; home++) {
            for (byte away = 0; away < entrantCount; away++) {
                // Pairs are stored four bytes apart, home then away. With entrantCount/2 pairs the highest
                // slot written is 2*entrantCount-3, inside the range filled with -1.
                if (leagueSchedule[home][away] == round) {
                    fixtures[4 * fixture] = home;
                    fixtures[4 * fixture + 1] = away;
                    // selection[1] becomes the player's opponent this round. If the player has no
                    // pairing, it keeps its previous value.
                    if (fixtures[fixture * 4] == selection[0]) {
                        selection[1] = fixtures[fixture * 4 + 1];
                    } else {
                        if (fixtures[fixture * 4 + 1] == selection[0]) {
                            selection[1] = fixtures[fixture * 4];
                        }
                    }
                    fixture++;
                }
            }
        }
        loadTeam(1, entrants[selection[1]], 0);
    }

    // Plays every pairing of the current round and adds up the results
    private static void scoreRound() {
        matchCount = 0;
        for (int a = 0; a < entrantCount; a++) {
            for (int b = 0; b < entrantCount; b++) {
                // Only cells above the diagonal hold rounds of 1 and up, so in such a round each
                // pairing is played once.
                if (leagueSchedule[a][b] == round) {
                    byte result = playFixture(a, b);
                    // 5-result and 1+result mirror one outcome onto both sides. A result of 3
                    // bumps a's slot 2 and b's slot 4, and a result of 2 bumps slot 3 for both.
                    // Points: 3 to a on result 3, 1 each on 2, otherwise 3 to b.
                    teamStats[a][5 - result]++;
                    teamStats[b][1 + result]++;
                    if (result == 3) {
                        teamStats[a][1] += 3;
                    } else if (result == 2) {
                        teamStats[a][1]++;
                        teamStats[b][1]++;
                    } else {
                        teamStats[b][1] += 3;
                    }
                }
            }
        }
    }

    // Sorts the entries by points, then by the short stored at offset 5
    private static void rankStandings() {
        byte[] points = new byte[entrantCount];
        short[] tiebreaks = new short[entrantCount];
        for (int i = 0; i < entrantCount; i++) {
            leagueOrder[i] = (byte) i;
            points[i] = teamStats[i][1];
            tiebreaks[i] = readShort(teamStats[i], 5);
        }
        // Exchange sort into descending order. All three arrays are swapped together so each id
        // stays with its points and tiebreak.
        for (int i = 0; i < entrantCount; i++) {
            for (int j = i + 1; j < entrantCount; j++) {
                if (points[i] < points[j] || points[i] == points[j] && tiebreaks[i] < tiebreaks[j]) {
                    byte p = points[i];
                    points[i] = points[j];
                    points[j] = p;
                    byte id = leagueOrder[i];
                    leagueOrder[i] = leagueOrder[j];
                    leagueOrder[j] = id;
                    short t = tiebreaks[i];
                    tiebreaks[i] = tiebreaks[j];
                    tiebreaks[j] = t;
                }
            }
        }
        // playerRank is the player's 0-based place.
        for (int i = 0; i < entrantCount; i++) {
            if (leagueOrder[i] == selection[0]) {
                playerRank = i;
            }
        }
    }

    private static void packGameSave() {
        // In state 120 only the last three bytes are refreshed, and bytes 0-231 keep whatever
        // gameSave already held. Layout: 0-215 teamRecords, 216 lastTrophy, 217-230 seven
        // trophyRecords pairs, 231 matchesPlayed, 232 option flag, 233 defaultDifficulty, 234 defaultDuration.
        if (lastState != 120) {
            for (int i = 0; i < 216; i++) {
                gameSave[i] = teamRecords[i];
            }
            gameSave[216] = (byte) lastTrophy;
            System.arraycopy(trophyRecords, 0, gameSave, 217, 14);
            // Stored as a signed byte, so matchesPlayed reads back unchanged only within -128 to
            // 127.
            gameSave[231] = (byte) matchesPlayed;
        }
        gameSave[232] = (byte) (captionsEnabled ? 1 : 0);
        gameSave[233] = (byte) defaultDifficulty;
        gameSave[234] = (byte) defaultDuration;
    }

    private static void unpackGameSave() {
        for (int i = 0; i < 216; i++) {
            teamRecords[i] = gameSave[i];
        }
        lastTrophy = gameSave[216];
        System.arraycopy(gameSave, 217, trophyRecords, 0, 14);
        matchesPlayed = gameSave[231];
        captionsEnabled = gameSave[232] == 1;
        defaultDifficulty = gameSave[233];
        defaultDuration = gameSave[234];
    }

    /**
     * Same record pattern as saveGame: a load from an empty store creates record 1 from the
     * current state. Failures are ignored.
     */
    private static void saveProgress(boolean save) {
        try {
            if (save) {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                packGameSave();
                recordStore.setRecord(1, gameSave, 0, gameSave.length);
            } else {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, gameSave, 0);
                    unpackGameSave();
                } else {
                    packGameSave();
                    recordStore.addRecord(gameSave, 0, gameSave.length);
                }
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception error) {
        }
    }

    private static void recordTrophy() {
        // trophyRecords holds seven two-byte slots, so trophy must stay within 0 to 6. The first byte
        // marks the slot as set, and the second keeps the player's card.
        int trophy = tournamentMode ? 4
                : playMode == 1 ? cupType : 5 + variant;
        trophyRecords[trophy * 2] = 1;
        trophyRecords[trophy * 2 + 1] = entrants[selection[0]];
        lastTrophy = trophy;
        // Written to the store straight away.
        saveProgress(true);
    }

    private static void updateCheatMode() {
        if (!cheatOn) {
            if (tick == 1) {
                cheatStep = 0;
            }
            // The four keys pressed in order advance the step. Any other held key restarts it, as
            // does tick 1. Nothing here turns the mode off again.
            if ((cheatStep == 0 && isKeyPressed(1024)) || (cheatStep == 1 && isKeyPressed(64)) || (cheatStep == 2 && isKeyPressed(128)) || (cheatStep == 3 && isKeyPressed(32))) {
                cheatStep++;
            } else {
                if (isAnyKeyPressed()) {
                    cheatStep = 0;
                }
            }
            if (cheatStep == 4) {
                cheatOn = true;
            }
        }
        if (cheatOn) {
            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.drawString("Cheat mode enabled", 0, 0, 0);
        }
    }

    private static void updateDebugMenu() {
        if (GameState.matchMode != 0) {
            return;
        }
        if (subState == 2) {
            return;
        }
        // Only reachable when Match.mode is 0 and subState is not 2; this key toggles the menu.
        if (isKeyPressed(2048)) {
            debugMenuOn = !debugMenuOn;
        }
        if (debugMenuOn) {
            fillScreen(0);
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.drawString("*: back", 0, 0, 0);
            canvasGraphics.drawString("1: power cut", 0, 15, 0);
            canvasGraphics.drawString("2: forza milan", 0, 30, 0);
            canvasGraphics.drawString("3: qiao inter", 0, 45, 0);
            if (isKeyPressed(128)) {
                period = 4;
                finishPeriod();
                debugMenuOn = false;
            } else {
                // Keys 1 and 2 apply a move for side 0 or 1 and count a visit for that player.
                // They then set turnPhase to 2 and request a refresh.
                if (isKeyPressed(1)) {
                    GameState.emitEvent(
                            1, 1, 0, 0);
                    GameState.teams[0].score++;
                    paintScoreBox();
                    recordGoal(0);
                    GameState.subStage = 2;
                    GameState.needsRefresh = true;
                    debugMenuOn = false;
                } else {
                    if (isKeyPressed(2)) {
                        GameState.emitEvent(
                                1, 0, 0, 0);
                        GameState.teams[1].score++;
                        paintScoreBox();
                        recordGoal(1);
                        GameState.subStage = 2;
                        GameState.needsRefresh = true;
                        debugMenuOn = false;
                    }
                }
            }
        }
    }

    private static void updateUnlockCheat() {
        if (!allUnlocked) {
            if (tick == 1) {
                unlockStep = 0;
            }
            // Same four-step pattern. Completion clears every lock bit and stores them at once.
            if ((unlockStep == 0 && isKeyPressed(1024)) || (unlockStep == 1 && isKeyPressed(128)) || (unlockStep == 2 && isKeyPressed(2)) || (unlockStep == 3 && isKeyPressed(1024))) {
                unlockStep++;
            } else {
                if (isAnyKeyPressed()) {
                    unlockStep = 0;
                }
            }
            if (unlockStep == 4) {
                allUnlocked = true;
                lockBits = 0;
                saveLockState(true);
            }
        }
        if (allUnlocked) {
            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.drawString("All team unlocked!", 0, 0, 0);
        }
    }

    protected final void hideNotify() {
        hidden = true;
        keysDown = 0;
        // Leaving the screen during state 4 drops back to state 2, screen 3, with inMatch on.
        if (gameState == 4) {
            setState(2);
            setScreen(3);
            inMatch = true;
        } else {
            if (gameState == 2 && frame == 50) {
                setScreen(52);
            }
        }
        // Sound errors are swallowed so hiding always completes.
        try {
            stopSound();
        } catch (Exception error) {
        }
        System.gc();
    }

    protected final void showNotify() {
        hidden = false;
        // Forces a redraw on return. In state 5, before the title is done, it marks the game
        // initialized.
        redraw = true;
        if (gameState == 5) {
            if (!compact) {
                overlayVisible = true;
            }
        }
        System.gc();
    }
}
