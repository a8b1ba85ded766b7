import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job 10: training (screen 131): the two lessons start at their first step, free training plays
 * against the keeper alone; each returns to screen 131.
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
        Object[] players = (Object[]) away.getClass().getField("players").get(away);
        assertTrue(players[0].getClass().getField("active").getBoolean(players[0]), "their keeper plays");
        assertFalse(players[9].getClass().getField("active").getBoolean(players[9]), "their outfield doesn't");
        EmulatorHarness.tap(-6);
        assertEquals(3, game("frame"));
        EmulatorHarness.taps(-2, -2, -5);
        assertEquals(124, game("frame"));
        EmulatorHarness.taps(-1, -5);
        backTo131();
    }
}
