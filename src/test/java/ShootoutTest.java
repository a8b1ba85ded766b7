import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 9: the penalty shoot-out: the player's kick, then the computer's, each scored as it ends. */
class ShootoutTest {
    private static int score(String side) {
        return (Integer) EmulatorHarness.field(EmulatorHarness.get("GameState", side), "score");
    }

    @Test
    void kicksAreCounted() throws Exception {
        EmulatorHarness.toMainMenu();
        EmulatorHarness.taps(-1, -1, -1, -1, -1, -1, -5);
        assertEquals(103, EmulatorHarness.game("frame"));
        EmulatorHarness.taps(-5, -5, -5);
        EmulatorHarness.waitUntil("the shoot-out", () -> EmulatorHarness.game("gameState") == 4);
        assertEquals(8, EmulatorHarness.match("phase"));
        assertEquals(0, EmulatorHarness.match("count"));

        EmulatorHarness.waitUntil("the kick", () -> EmulatorHarness.match("subStage") == 3);
        EmulatorHarness.tap(-5);
        EmulatorHarness.waitUntil("the kick's result", () -> EmulatorHarness.match("count") == 1);
        boolean[] results = (boolean[]) EmulatorHarness.get("GameState", "shotResults");
        assertEquals(results[0] ? 1 : 0, score("homeTeam"));
        EmulatorHarness.waitUntil("the computer's kick", () -> EmulatorHarness.match("count") == 2);
        assertEquals(results[1] ? 1 : 0, score("awayTeam"));
        assertEquals(8, EmulatorHarness.match("phase"), "five kicks each before it can end");
    }
}
