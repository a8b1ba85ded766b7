/*
 * Moves through the main menu by the down and up keys, checking menuIndex and the window's
 * listOffset, then opens options, help and credits by their entry numbers.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The main menu's window of seven, the options' toggles, help and credits. */
class MenuTest {
    private static int game(String field) {
        return EmulatorHarness.game(field);
    }

    /**
     * Taps down until the cursor is on the entry, then presses fire; because down wraps, any index
     * from 0 to 10 is reached.
     */
    private static void choose(int entry) throws InterruptedException {
        while (game("menuIndex") != entry) {
            EmulatorHarness.tap(-2);
        }
        EmulatorHarness.tap(-5);
    }

    @Test
    void menuWindowOptionsHelpAndCredits() throws Exception {
        EmulatorHarness.toMainMenu();
        for (int i = 0; i < 7; i++) {
            EmulatorHarness.tap(-2);
        }
        // With seven rows shown, entry 7 needs the window to start at 1, and the last entry, 10,
        // needs it to start at 4.
        assertEquals(7, game("menuIndex"));
        assertEquals(1, game("listOffset"), "the window scrolled by one");
        for (int i = 0; i < 4; i++) {
            EmulatorHarness.tap(-2);
        }
        assertEquals(0, game("menuIndex"), "down from the last entry wraps to the first");
        assertEquals(0, game("listOffset"));
        EmulatorHarness.tap(-1);
        assertEquals(10, game("menuIndex"), "up from the first entry wraps to the last");
        assertEquals(4, game("listOffset"));

        choose(7);
        assertEquals(120, game("frame"));
        boolean hud = (Boolean) EmulatorHarness.get("GameCanvas", "radarEnabled");
        EmulatorHarness.tap(-2);
        // Down then right flips radarEnabled; the old value picks the expected barLeft: 105 after
        // the radar turned off, 10 after it turned on.
        EmulatorHarness.tap(-4);
        assertNotEquals(hud, EmulatorHarness.get("GameCanvas", "radarEnabled"));
        assertEquals(hud ? 105 : 10, game("barLeft"), "the HUD layout moved with the toggle");
        EmulatorHarness.tap(-7);
        assertEquals(101, game("frame"));

        choose(8);
        assertEquals(121, game("frame"));
        EmulatorHarness.tap(-5);
        assertEquals(101, game("frame"));
        choose(9);
        assertEquals(119, game("frame"));
        String credits = ((String[]) EmulatorHarness.get("GameCanvas", "strings"))[162];
        assertTrue(credits.split("\\^").length >= 7, "credits have the line the version is added to");
    }
}
