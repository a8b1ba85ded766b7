/*
 * Plays lesson 1 by key codes, waiting on the match's fields between steps. Each message from 233
 * to 239 must be up, with the match paused, before fire puts it away, and the keys pressed between
 * the messages make the moves that bring the next one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Lesson 1 played by the keys: the player's footballer passes at the kick-off,
 * runs with the ball, passes to the team-mate he faces, plays a long ball and slides in; each
 * step's message follows the last, the marker shows over him, and the finished lesson returns to
 * screen 131.
 */
class LessonTest {
    /**
     * A loose ball, with a null owner, counts as not owned even when controlled is null too.
     */
    private static boolean owns() {
        Object owner = EmulatorHarness.get("GameEngine", "owner");
        return owner != null && owner == EmulatorHarness.get("GameEngine", "controlled");
    }

    // Waits for the step's message, then fire puts it away.
    private static void message(int index) throws InterruptedException {
        EmulatorHarness.waitUntil("message " + index, () -> EmulatorHarness.match("messageIndex") == index
                && (Boolean) EmulatorHarness.get("GameState", "paused"));
        EmulatorHarness.waitFrames(8);
        EmulatorHarness.tap(-5);
    }

    @Test
    void lessonOneByTheKeys() throws Exception {
        EmulatorHarness.toMainMenu();
        // Five ups from entry 0 wrap round to entry 6, training's screen 131, and the second fire
        // starts its first drill, lesson 1.
        EmulatorHarness.taps(-1, -1, -1, -1, -1, -5, -5);
        EmulatorHarness.waitUntil("the lesson", () -> EmulatorHarness.game("gameState") == 4);
        message(233);
        message(234);
        EmulatorHarness.waitUntil("the kick-off", () -> EmulatorHarness.match("subStage") == 3);
        // Left then fire makes the pass at the kick-off; the test then waits for the ball to come
        // back to the controlled footballer.
        EmulatorHarness.taps(-3, -5);
        EmulatorHarness.waitUntil("the pass back", LessonTest::owns);
        // Right stays pressed until the lesson moves on to message 235, and is let go before that
        // message is put away.
        EmulatorHarness.press(-4);
        EmulatorHarness.waitUntil("the run", () -> EmulatorHarness.match("messageIndex") == 235);
        EmulatorHarness.release(-4);
        message(235);
        message(236);
        // The marker over the controlled footballer shows, in the kit's shirt colour, though the
        // lesson's footer text is drawn before it.
        Object marker = EmulatorHarness.get("Actor", "hudLayer");
        int shirt = ((int[][]) EmulatorHarness.get("Painter", "palettes"))[(Integer) EmulatorHarness.get("GameEngine", "markerPalette")][2];
        boolean seen = false;
        // The marker's screen position is its map position less the camera origin; over up to ten
        // frames, the four pixels 22 to 19 rows above it in its column are compared, and a single
        // hit passes.
        for (int frame = 0; frame < 10 && !seen; frame++) {
            BufferedImage shown = EmulatorHarness.waitFrames(1);
            int x = (Integer) EmulatorHarness.field(marker, "mapX") - EmulatorHarness.game("originX");
            int y = (Integer) EmulatorHarness.field(marker, "mapY") - EmulatorHarness.game("originY");
            for (int row = y - 22; row < y - 18; row++) {
                seen |= shown.getRGB(x, row) == shirt;
            }
        }
        assertTrue(seen, "the marker is drawn");
        EmulatorHarness.taps(-3, -5);
        message(237);
        EmulatorHarness.waitUntil("the ball", LessonTest::owns);
        // Fire held for eight frames gives the long ball; the single tap after message 238 gives
        // the slide.
        EmulatorHarness.press(-5);
        EmulatorHarness.waitFrames(8);
        EmulatorHarness.release(-5);
        message(238);
        EmulatorHarness.tap(-5);
        message(239);
        EmulatorHarness.waitUntil("screen 131", () -> EmulatorHarness.game("gameState") == 2
                && EmulatorHarness.game("frame") == 131);
        assertEquals(-1, EmulatorHarness.match("lessonStep"), "the lesson is over");
    }
}
