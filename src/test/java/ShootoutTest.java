/*
 * Reaches the shoot-out from the main menu and follows its first two kicks through the match
 * fields. After each kick it checks that the side's score agrees with shotResults, that the goal
 * mouth fits the 176-pixel screen width, and that the keeper's dive arrow stays on the screen for
 * up and down.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The penalty shoot-out: the player's kick, then the computer's, each scored as it ends;
 * the goal mouth and the keeper's dive arrows are on the screen.
 */
class ShootoutTest {
    private static int score(String side) {
        return (Integer) EmulatorHarness.field(EmulatorHarness.get("GameState", side), "score");
    }

    /**
     * Only the horizontal screen position: the actor's map x less the camera's originX.
     */
    private static int onScreen(Object actor) {
        return (Integer) EmulatorHarness.field(actor, "mapX") - EmulatorHarness.game("originX");
    }

    @Test
    void kicksAreCounted() throws Exception {
        EmulatorHarness.toMainMenu();
        // Six ups from entry 0 wrap through 10 down to entry 5, screen 103.
        EmulatorHarness.taps(-1, -1, -1, -1, -1, -1, -5);
        assertEquals(103, EmulatorHarness.game("frame"));
        EmulatorHarness.taps(-5, -5, -5);
        EmulatorHarness.waitUntil("the shoot-out", () -> EmulatorHarness.game("gameState") == 4);
        assertEquals(8, EmulatorHarness.match("phase"));
        assertEquals(0, EmulatorHarness.match("kicksTaken"));

        EmulatorHarness.waitUntil("the kick", () -> EmulatorHarness.match("subStage") == 3);
        EmulatorHarness.waitFrames(8);
        // The posts stand 46 px either side of the goal's centre on the screen.
        int goal = onScreen(((Object[]) EmulatorHarness.get("Actor", "goals"))[1]);
        // For both posts to fit the 176-pixel width, the centre must lie between 46 and 129.
        assertTrue(goal >= 46 && goal + 46 < 176, "the goal mouth is on the screen");
        EmulatorHarness.tap(-5);
        EmulatorHarness.waitUntil("the kick's result", () -> EmulatorHarness.match("kicksTaken") == 1);
        boolean[] results = (boolean[]) EmulatorHarness.get("GameState", "shotResults");
        // A scored kick, results[0] true, must have made the home score 1; a miss leaves it at 0.
        assertEquals(results[0] ? 1 : 0, score("homeTeam"));
        // The player keeps goal: up and down show the keeper's dive arrows.
        EmulatorHarness.waitUntil("the computer's run-up", () -> EmulatorHarness.match("subStage") == 3);
        EmulatorHarness.waitFrames(8);
        Object arrow = EmulatorHarness.get("Actor", "indicator");
        for (int key : new int[] {-1, -2}) {
            EmulatorHarness.tap(key);
            int x = onScreen(arrow);
            assertTrue(x >= 0 && x < 176, "the dive arrow is on the screen");
        }
        EmulatorHarness.waitUntil("the computer's kick", () -> EmulatorHarness.match("kicksTaken") == 2);
        assertEquals(results[1] ? 1 : 0, score("awayTeam"));
        assertEquals(8, EmulatorHarness.match("phase"), "five kicks each before it can end");
    }
}
