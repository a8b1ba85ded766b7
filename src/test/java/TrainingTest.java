import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Jobs 10 and 14: training (screen 131): the two lessons start at their first step, free
 * training plays against the keeper alone, where the player runs the ball up to their goal and
 * shoots by the keys; each returns to screen 131.
 */
class TrainingTest {
    private static int game(String field) {
        return EmulatorHarness.game(field);
    }

    private static void backTo131() throws InterruptedException {
        EmulatorHarness.waitUntil("screen 131", () -> game("gameState") == 2 && game("frame") == 131);
    }

    private static void lesson(int drill, int firstStep, int message) throws InterruptedException {
        EmulatorHarness.tap(-5);
        EmulatorHarness.waitUntil("the drill", () -> game("gameState") == 4);
        assertEquals(6, game("subState"));
        assertEquals(drill, EmulatorHarness.match("matchMode"));
        assertEquals(firstStep, EmulatorHarness.match("cursorRow"));
        EmulatorHarness.waitUntil("the first message", () -> EmulatorHarness.match("messageIndex") == message);
        EmulatorHarness.tap(-6);
        backTo131();
    }

    // The arrow key for each facing, 0 up-left clockwise to 7 left.
    private static final int[] ARROWS = {49, -1, 51, -4, 57, -2, 55, -3};

    private static int map(Object actor, String name) {
        return (Integer) EmulatorHarness.field(actor, name);
    }

    // Fire at the kick-off, after the ball and with it toward their goal by the arrow nearest
    // the way on the screen; in range the aim bar shows, and a held fire shoots.
    private static void shootFromOpenPlay() throws InterruptedException {
        EmulatorHarness.waitUntil("the kick-off", () -> EmulatorHarness.match("subStage") == 3);
        EmulatorHarness.tap(-5);
        Object home = EmulatorHarness.get("GameState", "homeTeam");
        Object goal = ((Object[]) EmulatorHarness.get("Actor", "goals"))[(Boolean) EmulatorHarness.field(home, "active") ? 1 : 0];
        int key = 0;
        long end = System.currentTimeMillis() + 60000;
        while (((Number) EmulatorHarness.get("GameEngine", "rangeEnd")).intValue() == 0) {
            assertTrue(System.currentTimeMillis() < end, "in range of their goal");
            Object me = EmulatorHarness.get("GameEngine", "controlled");
            Object target = EmulatorHarness.get("GameEngine", "owner") == me ? goal : EmulatorHarness.get("Actor", "ball");
            double angle = Math.atan2(map(target, "mapY") - map(me, "mapY"), map(target, "mapX") - map(me, "mapX"));
            int next = ARROWS[((int) Math.round(angle / (Math.PI / 4)) + 11) % 8];
            if (next != key) {
                if (key != 0) {
                    EmulatorHarness.release(key);
                    EmulatorHarness.waitFrames(1);
                }
                EmulatorHarness.press(next);
                key = next;
            }
            EmulatorHarness.waitFrames(1);
        }
        EmulatorHarness.release(key);
        EmulatorHarness.waitFrames(1);
        EmulatorHarness.press(-5);
        EmulatorHarness.waitFrames(6);
        EmulatorHarness.release(-5);
        short[][] stats = (short[][]) EmulatorHarness.get("GameCanvas", "matchStats");
        EmulatorHarness.waitUntil("the shot", () -> stats[0][1] == 1);
        EmulatorHarness.waitFrames(6);
        Object ball = EmulatorHarness.get("Actor", "ball");
        int x = map(ball, "mapX") - game("originX");
        int y = map(ball, "mapY") - game("originY");
        assertTrue(x >= 0 && x < 176 && y >= 0 && y < 208, "the camera follows the ball");
    }

    @Test
    void threeDrills() throws Exception {
        EmulatorHarness.toMainMenu();
        EmulatorHarness.taps(-1, -1, -1, -1, -1, -5);
        assertEquals(131, game("frame"));
        lesson(0, 0, 233);
        EmulatorHarness.tap(-2);
        lesson(1, 50, 240);

        EmulatorHarness.taps(-2, -2, -5);
        EmulatorHarness.waitUntil("free training", () -> game("gameState") == 4);
        assertEquals(2, game("subState"));
        Object away = EmulatorHarness.get("GameState", "awayTeam");
        Object[] players = (Object[]) EmulatorHarness.field(away, "players");
        assertTrue((Boolean) EmulatorHarness.field(players[0], "active"), "their keeper plays");
        assertFalse((Boolean) EmulatorHarness.field(players[9], "active"), "their outfield doesn't");
        shootFromOpenPlay();
        EmulatorHarness.tap(-6);
        assertEquals(3, game("frame"));
        EmulatorHarness.taps(-2, -2, -5);
        assertEquals(124, game("frame"));
        EmulatorHarness.taps(-1, -5);
        backTo131();
    }
}
