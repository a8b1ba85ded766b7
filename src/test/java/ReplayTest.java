import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

/**
 * Jobs 14 and 16: a ball that crosses the goal line in open play is a goal for the side that
 * attacks that goal; the scorer card follows, then the replay of the last moves (50), its menu
 * when the canvas is hidden (52), and the left soft key back to the kick-off.
 */
class ReplayTest {
    private static int game(String field) {
        return EmulatorHarness.game(field);
    }

    private static boolean on(int screen) {
        return game("gameState") == 2 && game("frame") == screen;
    }

    @Test
    void goalInPlayThenReplay() throws Exception {
        EmulatorHarness.toMainMenu();
        EmulatorHarness.taps(-5, -5);
        EmulatorHarness.waitUntil("the match", () -> game("gameState") == 4);
        EmulatorHarness.tap(-6);
        EmulatorHarness.waitUntil("the walk-out", () -> EmulatorHarness.match("phase") == 101);
        EmulatorHarness.toOpenPlay();
        EmulatorHarness.waitFrames(20);

        // The test sends the ball over the line into a corner of the goal the player's side attacks.
        Object home = EmulatorHarness.get("GameState", "homeTeam");
        int dir = home.getClass().getField("active").getBoolean(home) ? 1 : -1;
        Object ball = EmulatorHarness.get("Actor", "ball");
        EmulatorHarness.set("GameEngine", "owner", null);
        ball.getClass().getField("posX").setInt(ball, dir * 132000);
        ball.getClass().getField("posY").setInt(ball, 8000);
        ball.getClass().getField("velX").setInt(ball, dir * 4000);
        ball.getClass().getField("velY").setInt(ball, 0);
        EmulatorHarness.waitUntil("the goal", () -> EmulatorHarness.match("phase") == 1);
        assertEquals(1, EmulatorHarness.home("score"));
        assertEquals(1, EmulatorHarness.match("turn"), "the side that conceded kicks off");

        EmulatorHarness.waitUntil("the scorer card", () -> EmulatorHarness.match("phase") == 103);
        EmulatorHarness.waitUntil("the replay", () -> on(50));
        assertNotEquals(game("replayStart"), game("replayWrite"), "the last moves were recorded");
        EmulatorHarness.waitFrames(10);
        assertNotEquals(game("replayStart"), game("replayCursor"), "the replay plays");

        Displayable canvas = EmulatorHarness.current();
        Display.getDisplay(EmulatorHarness.midlet()).setCurrent(new Form("x"));
        EmulatorHarness.waitUntil("the replay menu", () -> on(52));
        Display.getDisplay(EmulatorHarness.midlet()).setCurrent(canvas);
        EmulatorHarness.waitUntil("the canvas shown", () -> !(Boolean) EmulatorHarness.get("GameCanvas", "hidden"));
        EmulatorHarness.tap(-5);
        assertTrue(on(50), "view again");
        EmulatorHarness.tap(-6);
        EmulatorHarness.waitUntil("the kick-off", () -> EmulatorHarness.match("phase") == 2);
        assertEquals(1, EmulatorHarness.home("score"));
    }
}
