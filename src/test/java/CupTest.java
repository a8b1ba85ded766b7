/*
 * Plays one won knock-out tie and checks the cup's state: the cheat code is typed first because
 * winByDebugMenu needs cheat mode, then the team's winner slot in the bracket and the next
 * opponent are read back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * The first cup (screen 129, second layout) starts at its knock-out: a won tie puts the
 * team into the next round's bracket, where the winner of the neighbouring tie waits.
 */
class CupTest {
    private static int game(String field) {
        return EmulatorHarness.game(field);
    }

    @Test
    void wonTieGoesThrough() throws Exception {
        EmulatorHarness.toMainMenu();
        EmulatorHarness.taps('0', '4', '1', '7', -2, -2, -2, -5);
        assertEquals(129, game("frame"));
        EmulatorHarness.taps(-5, -5, -5, -5);
        assertEquals(113, game("frame"), "team picked");
        assertEquals(3, game("round"), "this cup starts at the last sixteen");
        // The picked slot decides its tie, team / 2, and its winner entry at 16 + team / 2: slot 5
        // plays tie 2, stored at bracket[18].
        int team = game("playerTeamSlot");
        EmulatorHarness.taps(-5, -5, -5, -5, -5, -5, -5);
        EmulatorHarness.waitUntil("the match", () -> game("gameState") == 4);
        EmulatorHarness.winByDebugMenu();
        EmulatorHarness.tap(-5);
        assertEquals(115, game("frame"));
        assertEquals(4, game("round"));
        assertFalse((Boolean) EmulatorHarness.get("GameCanvas", "eliminated"), "still in the cup");
        byte[] bracket = (byte[]) EmulatorHarness.get("GameCanvas", "bracket");
        assertEquals(team, bracket[16 + team / 2], "through to the quarter-finals");

        EmulatorHarness.tap(-5);
        int[] teams = (int[]) EmulatorHarness.get("GameCanvas", "selection");
        // team / 2 ^ 1 is the neighbouring tie: tie 2 pairs with tie 3, at bracket[19].
        assertEquals(bracket[16 + (team / 2 ^ 1)], teams[1], "the next opponent won the tie next door");
    }
}
