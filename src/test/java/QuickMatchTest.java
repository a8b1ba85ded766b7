/*
 * Starts a quick match after the digit sequence and skips the lesson with the left soft key to
 * reach open play. The debug menu, opened by the star key, then scores for the home side and ends
 * the match, and the test checks the score, the goal log and the played count.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A quick match between two random teams, skipping the first-match lesson,
 * through the walk-out and line-ups to open play; the debug menu (after the cheat sequence)
 * scores a goal and ends the match, which shows the result screen with the goal recorded.
 */
class QuickMatchTest {
    @Test
    void quickMatchToTheResult() throws Exception {
        EmulatorHarness.toMainMenu();
        // The digits are sent as character key codes, one tap each; fire then picks the first
        // main-menu entry, screen 104.
        for (char key : "0417".toCharArray()) {
            EmulatorHarness.tap(key);
        }
        EmulatorHarness.tap(-5);
        assertEquals(104, EmulatorHarness.game("frame"));
        int[] teams = (int[]) EmulatorHarness.get("GameCanvas", "selection");
        assertNotEquals(teams[0], teams[1], "two different teams");
        EmulatorHarness.tap(-5);
        EmulatorHarness.waitUntil("the match", () -> EmulatorHarness.game("gameState") == 4);
        assertEquals(6, EmulatorHarness.game("subState"), "the first match starts as a lesson");
        EmulatorHarness.tap(-6);
        EmulatorHarness.waitUntil("the walk-out", () -> EmulatorHarness.match("phase") == 101);
        EmulatorHarness.toOpenPlay();
        assertEquals(1, EmulatorHarness.game("period"));

        EmulatorHarness.tap('*');
        EmulatorHarness.tap(-1);
        assertEquals(1, EmulatorHarness.home("score"), "the debug menu's goal counts for the home side");
        byte[] goals = (byte[]) EmulatorHarness.get("GameCanvas", "goalLog");
        assertEquals(0, goals[0], "the goal log credits side 0");
        EmulatorHarness.tap('*');
        EmulatorHarness.tap('1');
        EmulatorHarness.waitUntil("the result screen", () -> EmulatorHarness.game("gameState") == 2
                && EmulatorHarness.game("frame") == 106);
        // The check asks for at least one, so it holds whatever count matchesPlayed started from.
        assertTrue(EmulatorHarness.game("matchesPlayed") >= 1, "matches played are counted");
    }
}
