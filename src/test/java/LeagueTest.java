/*
 * Starts a league from the main menu and wins its first fixture through the debug menu, checking
 * the picked team's row in teamStats. It then leaves for the main menu and loads the league again,
 * checking that the round and the team come back and that continuing moves on as before.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A new league (screen 129, third layout): the first fixture won counts in the
 * table and moves the league on; left for the main menu, the league comes back from its record
 * store at the saved round and continues from there.
 */
class LeagueTest {
    private static int game(String field) {
        return EmulatorHarness.game(field);
    }

    @Test
    void firstFixtureSavedAndResumed() throws Exception {
        EmulatorHarness.toMainMenu();
        // The digits come first, as in QuickMatchTest, whose debug menu is the one winByDebugMenu
        // relies on; four downs from entry 0 then reach the fifth main-menu entry.
        EmulatorHarness.taps('0', '4', '1', '7', -2, -2, -2, -2, -5);
        assertEquals(129, game("frame"));
        EmulatorHarness.taps(-5, -5, -5, -5);
        assertEquals(113, game("frame"), "team picked");
        int team = game("playerTeamSlot");
        EmulatorHarness.tap(-5);
        assertEquals(114, game("frame"));
        assertEquals(1, game("round"));
        EmulatorHarness.taps(-5, -5, -5, -5, -5);
        EmulatorHarness.waitUntil("the match", () -> game("gameState") == 4);
        EmulatorHarness.winByDebugMenu();
        EmulatorHarness.tap(-5);
        assertEquals(115, game("frame"));
        assertEquals(2, game("round"), "the next fixture is up");
        byte[] row = ((byte[][]) EmulatorHarness.get("GameCanvas", "teamStats"))[team];
        assertEquals(3, row[1], "three points for the win");
        assertEquals(1, row[6], "goal difference +1");

        EmulatorHarness.taps(-5, -7);
        assertEquals(101, game("frame"));
        EmulatorHarness.taps(-5, -5);
        assertEquals(110, game("frame"));
        // This is round 1, though the table had moved on to round 2: the stored round is the one
        // that the results screen 115 then advances from.
        assertEquals(1, game("round"), "the round saved after the first fixture is back");
        assertEquals(team, game("playerTeamSlot"));
        EmulatorHarness.taps(-2, -5);
        assertEquals(115, game("frame"), "continued to the results of round 1");
        assertEquals(2, game("round"));
    }
}
