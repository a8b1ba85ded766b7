public class GameState {
    public static int phase, subStage, timer, prevPhase, turn, selected, cursorRow, matchMode, hold, count, direction, level, messageIndex, lastCell, score, palette;
    public static Side[] teams = {new Side(0), new Side(1)};
    public static Side homeTeam = teams[0], awayTeam = teams[1], current = teams[0];
    public static boolean gameOver, paused, resumeFromReplay, needsRefresh, barOverride, ambientVisible;
    public static long pauseUntil;
    public static boolean[] shotResults = new boolean[10];
    public static GameEngine activePlayer, overrideSource, pendingUnit, hoverUnit;
    public static Actor highlighted;
    public static void emitEvent(int code, int side, int x, int y) { phase = code; subStage = 0; timer = 0; }
    public static void initBoard() {}
    public static void beginTick() { timer++; }
    public static boolean isFinished() { return gameOver; }
    public static void advance() {}
}
