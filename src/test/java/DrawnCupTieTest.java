/*
 * Drives a knock-out cup match through four periods by forcing each clock to its limit, checking
 * that the period counter goes 1 to 4 and then to 99 with the match in phase 8, the shoot-out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A knock-out cup tie still level when the clock runs out goes to extra time,
 * then to penalties. The test moves each period's clock to its end; the game ends the period.
 */
class DrawnCupTieTest {
    // From open play: the clock at its limit, then fire until the next kick-off or shoot-out.
    private static void endPeriod() throws InterruptedException {
        EmulatorHarness.toOpenPlay();
        // Setting elapsedMillis to timeLimit lets the game end the period itself instead of the
        // test waiting it out.
        EmulatorHarness.set("GameCanvas", "elapsedMillis", (long) EmulatorHarness.game("timeLimit"));
        EmulatorHarness.waitUntil("the end of the period", () -> EmulatorHarness.match("phase") == 9);
        EmulatorHarness.fireUntil("the next period", () -> EmulatorHarness.match("phase") != 9);
    }

    @Test
    void levelAfterExtraTimeGoesToPenalties() throws Exception {
        EmulatorHarness.toMainMenu();
        // The test relies on the score staying level, with no goal in the moments of open play
        // each period gets.
        EmulatorHarness.taps(-2, -2, -2, -5, -5, -5, -5, -5, -5, -5, -5, -5, -5, -5, -5);
        EmulatorHarness.waitUntil("the match", () -> EmulatorHarness.game("gameState") == 4);
        assertEquals(1, EmulatorHarness.game("period"));
        endPeriod();
        assertEquals(2, EmulatorHarness.game("period"), "half time");
        endPeriod();
        assertEquals(3, EmulatorHarness.game("period"), "level at full time: extra time");
        endPeriod();
        assertEquals(4, EmulatorHarness.game("period"));
        endPeriod();
        assertEquals(99, EmulatorHarness.game("period"), "level after extra time: penalties");
        assertEquals(8, EmulatorHarness.match("phase"));
    }
}
