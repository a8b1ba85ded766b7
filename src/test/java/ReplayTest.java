import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

/**
 * Jobs 14 and 16: a ball over the touch line is a throw-in for the side that did not touch it
 * last, and wide of the goal off the attackers a goal kick; between the posts it is a goal for
 * the side that attacks that goal. The scorer card follows, then the replay of the last moves
 * (50), its menu when the canvas is hidden (52), and the left soft key back to the kick-off.
 */
class ReplayTest {
    private static int game(String field) {
        return EmulatorHarness.game(field);
    }

    private static boolean on(int screen) {
        return game("gameState") == 2 && game("frame") == screen;
    }

    // With the match paused in its menu, the test sets the ball rolling from (x, y), last touched
    // by the footballer given; the menu's right soft key resumes.
    private static void sendBall(Object touch, int x, int y, int velX, int velY) throws Exception {
        EmulatorHarness.tap(-6);
        assertTrue(on(3));
        EmulatorHarness.set("GameEngine", "owner", null);
        EmulatorHarness.set("GameEngine", "lastTouch", touch);
        Object ball = EmulatorHarness.get("Actor", "ball");
        ball.getClass().getField("posX").setInt(ball, x);
        ball.getClass().getField("posY").setInt(ball, y);
        ball.getClass().getField("velX").setInt(ball, velX);
        ball.getClass().getField("velY").setInt(ball, velY);
        EmulatorHarness.tap(-7);
    }

    @Test
    void goalInPlayThenReplay() throws Exception {
        EmulatorHarness.toMainMenu();
        EmulatorHarness.quickMatchToOpenPlay();
        EmulatorHarness.waitFrames(20);

        // Over the touch line off the player's side: the computer's throw-in, then play goes on.
        Object home = EmulatorHarness.get("GameState", "homeTeam");
        Object[] players = (Object[]) EmulatorHarness.field(home, "players");
        sendBall(players[5], 0, 84000, 0, 3000);
        EmulatorHarness.waitUntil("the throw-in", () -> EmulatorHarness.match("phase") == 6);
        Object taker = EmulatorHarness.get("GameState", "taker");
        Object side = EmulatorHarness.field(taker, "team");
        assertEquals(1, (Integer) EmulatorHarness.field(side, "side"), "the other side throws in");
        EmulatorHarness.waitUntil("play on", () -> EmulatorHarness.match("phase") == 0);

        // Wide of their goal off the player's side: their goal kick.
        int dir = (Boolean) EmulatorHarness.field(home, "active") ? 1 : -1;
        sendBall(players[9], dir * 132000, 30000, dir * 4000, 0);
        EmulatorHarness.waitUntil("the goal kick", () -> EmulatorHarness.match("phase") == 3);
        EmulatorHarness.waitUntil("play on", () -> EmulatorHarness.match("phase") == 0);

        // Into the corner of the goal the player's side attacks, away from their keeper.
        Object away = EmulatorHarness.get("GameState", "awayTeam");
        Object keeper = ((Object[]) EmulatorHarness.field(away, "players"))[0];
        int y = (Integer) EmulatorHarness.field(keeper, "posY") > 0 ? -8000 : 8000;
        sendBall(players[9], dir * 132000, y, dir * 4000, 0);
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
