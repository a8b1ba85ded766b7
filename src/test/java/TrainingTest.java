/*
 * Walks through the three training drills from screen 131: lesson 1, lesson 2 moved on to its last
 * task, and free training, each started from the menu and left back to 131. Helpers start a drill
 * and check that its pitch is drawn whole, roll a goal in while the lesson is paused, and steer
 * the controlled footballer to the ball and then toward the goal by the arrows until the aim bar
 * appears. Apart from setting lessonStep and shown in GameState to skip ahead, the test moves
 * state only through keys.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.Test;

/**
 * Training (screen 131): the two lessons start at their first step on a pitch
 * drawn whole, lesson 2 is complete on the player's goal and not on the computer's, free
 * training plays against the keeper alone (in a kit of its own), where the player runs the ball
 * up to their goal and shoots by the keys, and a throw-in off the player restarts play; each
 * returns to screen 131.
 */
class TrainingTest {
    private static int game(String field) {
        return EmulatorHarness.game(field);
    }

    private static void backTo131() throws InterruptedException {
        EmulatorHarness.waitUntil("screen 131", () -> game("gameState") == 2 && game("frame") == 131);
    }

    // Starts the drill under the cursor and waits for its first message. The tile buffer is
    // spoilt first, as an earlier pitch leaves it: the drill draws its whole pitch anew.
    private static void lesson(int drill, int firstStep, int message) throws InterruptedException {
        // Magenta over the whole 192 by 224 buffer marks every tile; once the drill starts, none
        // of it may remain in the 176 by 208 screen, with alpha masked off for the compare.
        Graphics tiles = (Graphics) EmulatorHarness.get("GameCanvas", "tileGraphics");
        tiles.setClip(0, 0, 192, 224);
        tiles.setColor(0xFF00FF);
        tiles.fillRect(0, 0, 192, 224);
        EmulatorHarness.tap(-5);
        EmulatorHarness.waitUntil("the drill", () -> game("gameState") == 4);
        assertEquals(6, game("subState"));
        assertEquals(drill, EmulatorHarness.match("matchMode"));
        assertEquals(firstStep, EmulatorHarness.match("lessonStep"));
        EmulatorHarness.waitUntil("the first message", () -> EmulatorHarness.match("messageIndex") == message);
        BufferedImage shown = EmulatorHarness.waitFrames(1);
        for (int y = 0; y < 208; y++) {
            for (int x = 0; x < 176; x++) {
                assertNotEquals(0xFF00FF, shown.getRGB(x, y) & 0xFFFFFF, "a tile left from before");
            }
        }
    }

    // With the lesson paused by the right soft key, the ball rolls into the goal at the end given
    // (1 the one the player attacks), last touched by a footballer of the other side.
    private static void goalAt(int end) throws Exception {
        EmulatorHarness.toOpenPlay();
        // The right soft key pauses the lesson here, and the fire after rollBall resumes it.
        EmulatorHarness.tap(-7);
        assertTrue((Boolean) EmulatorHarness.get("GameState", "paused"));
        // end 1 makes the home side the attackers; dir from their active flag puts x = dir *
        // 132000 on the goal line they attack, and y goes to the side away from the defending
        // keeper.
        Object attackers = EmulatorHarness.get("GameState", end == 1 ? "homeTeam" : "awayTeam");
        Object defenders = EmulatorHarness.get("GameState", end == 1 ? "awayTeam" : "homeTeam");
        int dir = (Boolean) EmulatorHarness.field(attackers, "active") ? 1 : -1;
        Object keeper = ((Object[]) EmulatorHarness.field(defenders, "players"))[0];
        int y = intField(keeper, "posY") > 0 ? -8000 : 8000;
        EmulatorHarness.rollBall(((Object[]) EmulatorHarness.field(attackers, "players"))[9], dir * 132000, y, dir * 4000, 0);
        EmulatorHarness.tap(-5);
        EmulatorHarness.waitUntil("the goal", () -> EmulatorHarness.match("phase") == 1);
    }

    // The arrow key for each facing, 0 up-left clockwise to 7 left.
    private static final int[] ARROWS = {49, -1, 51, -4, 57, -2, 55, -3};

    private static int intField(Object actor, String name) {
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
        // The steering loop fails after sixty seconds of wall time without coming into range.
        long end = System.currentTimeMillis() + 60000;
        while (((Number) EmulatorHarness.get("GameEngine", "rangeEnd")).intValue() == 0) {
            assertTrue(System.currentTimeMillis() < end, "in range of their goal");
            Object me = EmulatorHarness.get("GameEngine", "controlled");
            // While the controlled footballer has the ball he is steered at the goal, and
            // otherwise at the ball.
            Object target = EmulatorHarness.get("GameEngine", "owner") == me ? goal : EmulatorHarness.get("Actor", "ball");
            double angle = Math.atan2(intField(target, "mapY") - intField(me, "mapY"), intField(target, "mapX") - intField(me, "mapX"));
            // atan2 in screen axes, with y pointing down, rounded to the nearest eighth of a turn
            // gives -4 to 4; adding 11 and taking mod 8 maps right (0) to 3, down (2) to 5, up
            // (-2) to 1, and left (4 or -4) to 7.
            int next = ARROWS[((int) Math.round(angle / (Math.PI / 4)) + 11) % 8];
            if (next != key) {
                // The old arrow is let go a frame before the new one is pressed, so two arrows are
                // never held at once.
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
        // Fire held for six frames shoots; the home side's shot count, matchStats[0][1], reaching
        // 1 shows the shot was taken.
        EmulatorHarness.press(-5);
        EmulatorHarness.waitFrames(6);
        EmulatorHarness.release(-5);
        short[][] stats = (short[][]) EmulatorHarness.get("GameCanvas", "matchStats");
        EmulatorHarness.waitUntil("the shot", () -> stats[0][1] == 1);
        EmulatorHarness.waitFrames(6);
        Object ball = EmulatorHarness.get("Actor", "ball");
        // Six frames after the shot, the ball must still lie within the 176 by 208 screen.
        int x = intField(ball, "mapX") - game("originX");
        int y = intField(ball, "mapY") - game("originY");
        assertTrue(x >= 0 && x < 176 && y >= 0 && y < 208, "the camera follows the ball");
    }

    @Test
    void threeDrills() throws Exception {
        EmulatorHarness.toMainMenu();
        // Five ups from entry 0 reach entry 6, training's screen 131.
        EmulatorHarness.taps(-1, -1, -1, -1, -1, -5);
        assertEquals(131, game("frame"));
        lesson(0, 0, 233);
        EmulatorHarness.tap(-6);
        backTo131();
        EmulatorHarness.tap(-2);
        // One down selects the second drill, lesson 2, which opens at step 50 with message 240.
        lesson(1, 50, 240);

        // Lesson 2 at its last task: a goal conceded leaves it there, a goal scored completes it.
        EmulatorHarness.set("GameState", "lessonStep", 54);
        EmulatorHarness.set("GameState", "shown", false);
        EmulatorHarness.waitFrames(8);
        EmulatorHarness.tap(-5);
        EmulatorHarness.waitUntil("the task", () -> EmulatorHarness.match("messageIndex") == 244);
        EmulatorHarness.waitFrames(8);
        EmulatorHarness.tap(-5);
        goalAt(0);
        EmulatorHarness.waitUntil("the kick-off", () -> EmulatorHarness.match("phase") == 2);
        assertEquals(54, EmulatorHarness.match("lessonStep"), "the lesson goes on");
        goalAt(1);
        EmulatorHarness.waitUntil("the lesson complete", () -> EmulatorHarness.match("messageIndex") == 245);
        EmulatorHarness.waitFrames(8);
        EmulatorHarness.tap(-5);
        backTo131();

        // Two downs from lesson 2 reach free training, which starts in subState 2.
        EmulatorHarness.taps(-2, -2, -5);
        EmulatorHarness.waitUntil("free training", () -> game("gameState") == 4);
        assertEquals(2, game("subState"));
        Object away = EmulatorHarness.get("GameState", "awayTeam");
        Object[] players = (Object[]) EmulatorHarness.field(away, "players");
        assertTrue((Boolean) EmulatorHarness.field(players[0], "active"), "their keeper plays");
        assertFalse((Boolean) EmulatorHarness.field(players[9], "active"), "their outfield doesn't");
        Object[] mine = (Object[]) EmulatorHarness.field(EmulatorHarness.get("GameState", "homeTeam"), "players");
        assertNotEquals(intField(mine[0], "palette"), intField(players[0], "palette"), "each side wears a kit of its own");
        shootFromOpenPlay();

        // Over the touch line off the player's side: with no outfield on their side, the
        // player's side throws in, and play goes on.
        EmulatorHarness.toOpenPlay();
        EmulatorHarness.tap(-6);
        EmulatorHarness.rollBall(mine[5], 0, 84000, 0, 3000);
        EmulatorHarness.tap(-7);
        EmulatorHarness.waitUntil("the throw-in", () -> EmulatorHarness.match("phase") == 6);
        // Fire is pressed through fireUntil until phase 0 returns, so the player's side takes its
        // throw-in.
        EmulatorHarness.fireUntil("play on", () -> EmulatorHarness.match("phase") == 0);
        EmulatorHarness.tap(-6);
        assertEquals(3, game("frame"));
        // From the menu on screen 3, two downs and fire reach the quit question 124; up then fire
        // answers it, and the drill ends back on 131.
        EmulatorHarness.taps(-2, -2, -5);
        assertEquals(124, game("frame"));
        EmulatorHarness.taps(-1, -5);
        backTo131();
    }
}
