public class GameEngine extends Actor {
    public static class Controls { public int state, pending; }
    public static int actionState, boardData, power, peakPower, rangeStart, rangeEnd, rowCount;
    public static long powerBarUntil;
    public static boolean shiftUp;
    public static boolean[] locks = new boolean[2];
    public static GameEngine[] marks = new GameEngine[2];
    public static GameEngine controlled, grid, lastTouch, partner, pendingEvent, primaryTarget, secondaryTarget, scorerFallback;
    public GameEngine target;
    public int status, action, facing, heldItem, markerSpeed, powerFlags, rating, slot, position, formRow, formCol, formHome, formLine;
    public long timer;
    public boolean active;
    public Side team;
    public Controls controls = new Controls();
    public static void updateEntities() {}
    public boolean isReady() { return false; }
    public void setActive(boolean a) { active = a; }
    public void step() {}
    public void reset() {}
}
