/*
 * Starts the tournament from the main menu, picks a team and plays a group match, won through the
 * debug menu. It then checks that the beaten opponent's bit in lockBits is cleared and that the
 * win gives three points.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The tournament (screen 129, first layout, second entry) is played with locked teams:
 * a won group match scores in the group table and unlocks the beaten team (screen 130).
 */
class TournamentTest {
    private static int game(String field) {
        return EmulatorHarness.game(field);
    }

    @Test
    void groupWinUnlocksTheLoser() throws Exception {
        EmulatorHarness.toMainMenu();
        EmulatorHarness.taps('0', '4', '1', '7', -2, -2, -5);
        assertEquals(129, game("frame"));
        EmulatorHarness.taps(-2, -5, -5, -5, -5);
        assertEquals(113, game("frame"), "a locked team may be picked here");
        int team = game("playerTeamSlot");
        byte[] teams = (byte[]) EmulatorHarness.get("GameCanvas", "entrants");
        // Entrant numbers from 32 up are locked teams, each with bit (number - 32) in lockBits;
        // entrant 35, for example, is mask 8.
        assertEquals(32, teams[team]);
        EmulatorHarness.taps(-5, -5, -5, -5, -5, -5, -5);
        EmulatorHarness.waitUntil("the match", () -> game("gameState") == 4);
        // The opponent's entrant number, read through the second slot of selection.
        int beaten = teams[((int[]) EmulatorHarness.get("GameCanvas", "selection"))[1]];
        assertTrue(beaten >= 32 && (game("lockBits") & 1 << beaten - 32) != 0, "the opponent is locked");
        EmulatorHarness.winByDebugMenu();
        EmulatorHarness.tap(-5);
        assertEquals(130, game("frame"));
        assertEquals(0, game("lockBits") & 1 << beaten - 32, "the beaten team is unlocked");
        assertEquals(1, game("round"));
        assertEquals(3, ((byte[][]) EmulatorHarness.get("GameCanvas", "teamStats"))[team][1], "three points");
    }
}
