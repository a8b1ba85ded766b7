/*
 * Sends the ball three times from the paused in-match menu, setting its place, speed and last
 * toucher, and waits on the match phase for each outcome: a throw-in to side 1, a goal kick, then
 * a home goal. It then follows the replay on screen 50, its menu on screen 52 during the host's
 * pause, and its end back to the kick-off.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * A ball over the touch line is a throw-in for the side that did not touch it
 * last, and wide of the goal off the attackers a goal kick; between the posts it is a goal for
 * the side that attacks that goal. The scorer card follows, then the replay of the last moves
 * (50), its menu while the host pauses the game (52), the square at its end, and the left soft
 * key back to the kick-off.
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
        // The left soft key must leave the match on screen 3 before rollBall, so the ball is set
        // while play is stopped.
        EmulatorHarness.tap(-6);
        assertTrue(on(3));
        EmulatorHarness.rollBall(touch, x, y, velX, velY);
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
        // Last touched by home players[5], the ball at x 0 and y 84000, moving further out,
        // crosses the touch line, so side 1 takes the throw.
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
        // The shot goes to the side of the goal away from the keeper: a keeper at a positive posY
        // means y -8000.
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

        EmulatorHarness.pauseAndResume(() -> assertTrue(on(52), "the replay menu"));
        EmulatorHarness.waitFrames(2);
        EmulatorHarness.tap(-5);
        assertTrue(on(50), "view again");
        EmulatorHarness.waitUntil("the end of the replay", () -> game("replayCursor") == game("replayWrite"));
        BufferedImage end = EmulatorHarness.waitFrames(2);
        assertEquals(0xFF0000, end.getRGB(79, 202) & 0xFFFFFF, "the end shows a solid square");
        // From the end of the replay, the left soft key goes to the kick-off, phase 2, and the
        // score is unchanged.
        EmulatorHarness.tap(-6);
        EmulatorHarness.waitUntil("the kick-off", () -> EmulatorHarness.match("phase") == 2);
        assertEquals(1, EmulatorHarness.home("score"));
    }
}
