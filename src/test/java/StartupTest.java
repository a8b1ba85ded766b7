/*
 * Runs the start-up through toMainMenu, then checks from the game's fields that the strings and
 * the team banks were loaded, that sound is off after the question, and what appVersion holds.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start-up load, the splash pictures, the sound question and the title card. */
class StartupTest {
    @Test
    void startsAndReachesTheMainMenu() throws Exception {
        EmulatorHarness.toMainMenu();
        String[] strings = (String[]) EmulatorHarness.get("GameCanvas", "strings");
        assertTrue(strings.length >= 360, "string table loaded");
        assertTrue(((Object[]) EmulatorHarness.get("Team", "teams")).length > 0, "sprite banks loaded");
        assertFalse((Boolean) EmulatorHarness.get("GameCanvas", "soundOn"), "sound answered no");
        assertEquals("1.0.0", EmulatorHarness.get("GameCanvas", "appVersion"));
    }
}
