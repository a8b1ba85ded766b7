/*
 * Walks a friendly from the main menu to kick-off, checking each screen's state through GameCanvas
 * and the home side's Side.formation.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A friendly: match length on 102, two picks on the grid 103 where a locked team is
 * refused, the kit choice on 104, squad 109, pre-match 108, a formation from tactics 107 that
 * the match starts with.
 */
class FriendlyTest {
    private static int game(String field) {
        return EmulatorHarness.game(field);
    }

    @Test
    void friendlyToKickOff() throws Exception {
        EmulatorHarness.toMainMenu();
        EmulatorHarness.taps(-2, -5);
        assertEquals(102, game("frame"));
        int length = game("durationIndex");
        EmulatorHarness.tap(-4);
        // The five lengths wrap, so the last one steps back to 0.
        assertEquals((length + 1) % 5, game("durationIndex"), "right changes the match length");
        EmulatorHarness.tap(-5);
        assertEquals(103, game("frame"));
        byte[] durations = (byte[]) EmulatorHarness.get("GameCanvas", "durations");
        // timeLimit is in milliseconds: a 5 in durations gives 300000.
        assertEquals(durations[(length + 1) % 5] * 60000, game("timeLimit"), "the match runs that long");

        EmulatorHarness.taps(-4, -4, -4, -4, -4, -4, -4, -4);
        // Eight steps right land on team 32, whose lock is bit 0 of lockBits.
        assertEquals(32, ((int[]) EmulatorHarness.get("GameCanvas", "selection"))[0]);
        assertTrue((game("lockBits") & 1) != 0, "team 32 starts locked");
        EmulatorHarness.tap(-5);
        assertEquals(0, game("pickCount"), "a locked team can't be picked");
        // After a step left, the two fires pick the home team and the opponent, checked below as 7
        // and 0.
        EmulatorHarness.taps(-3, -5, -5);
        assertEquals(104, game("frame"));
        int[] teams = (int[]) EmulatorHarness.get("GameCanvas", "selection");
        assertEquals(7, teams[0]);
        assertEquals(0, teams[1]);

        int kits = game("kitChoice");
        EmulatorHarness.tap(-4);
        // Four kits, wrapping the same way.
        assertEquals((kits + 1) % 4, game("kitChoice"));
        EmulatorHarness.tap(-5);
        assertEquals(109, game("frame"));
        EmulatorHarness.tap(-5);
        assertEquals(108, game("frame"));
        EmulatorHarness.taps(-2, -5);
        assertEquals(107, game("frame"));
        // home reads the formation field of GameState.homeTeam, which Side.setFormation sets;
        // formCount bounds the wrap.
        int shape = (EmulatorHarness.home("formation") + 1) % game("formCount");
        EmulatorHarness.tap(-4);
        assertEquals(shape, EmulatorHarness.home("formation"));
        EmulatorHarness.taps(-5, -5);
        EmulatorHarness.waitUntil("the match", () -> game("gameState") == 4);
        // Checked again after kick-off, so starting the match must not reset it.
        assertEquals(shape, EmulatorHarness.home("formation"), "the match starts with the chosen formation");
    }
}
