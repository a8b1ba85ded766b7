/*
 * Checks two hidden key sequences through the emulator: 0 4 1 7 on the main menu sets
 * GameCanvas.cheatOn, and 0 1 3 0 on the team grid sets allUnlocked and clears every lock bit.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The hidden key sequences: cheat mode on the main menu, unlock all on the team grid. */
class CheatTest {
    private static boolean flag(String field) {
        return (Boolean) EmulatorHarness.get("GameCanvas", field);
    }

    @Test
    void keySequences() throws Exception {
        EmulatorHarness.toMainMenu();
        EmulatorHarness.tap('0');
        EmulatorHarness.tap('4');
        EmulatorHarness.tap('9');
        EmulatorHarness.tap('1');
        EmulatorHarness.tap('7');
        // The 9 breaks the first try, so 0 4 1 7 must then be typed from its start.
        assertFalse(flag("cheatOn"), "a wrong key restarts the sequence");
        EmulatorHarness.tap('0');
        EmulatorHarness.tap('4');
        EmulatorHarness.tap('1');
        EmulatorHarness.tap('7');
        assertTrue(flag("cheatOn"));

        // -2 then fire opens screen 102, and fire again the team grid 103.
        EmulatorHarness.tap(-2);
        EmulatorHarness.tap(-5);
        assertEquals(102, EmulatorHarness.game("frame"));
        EmulatorHarness.tap(-5);
        assertEquals(103, EmulatorHarness.game("frame"));
        // Without a locked team the final check would prove nothing.
        assertTrue(EmulatorHarness.game("lockBits") != 0, "some teams start locked");
        EmulatorHarness.tap('0');
        EmulatorHarness.tap('1');
        EmulatorHarness.tap('3');
        EmulatorHarness.tap('0');
        assertTrue(flag("allUnlocked"));
        assertEquals(0, EmulatorHarness.game("lockBits"));
    }
}
