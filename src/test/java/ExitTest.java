/*
 * Exits from the main menu through the confirmation on screen 124, moving off the default no, and
 * waits until RealFootball.midlet reads null.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Exit from the main menu asks first (no by default), then ends the MIDlet. */
class ExitTest {
    @Test
    void exitEndsTheMidlet() throws Exception {
        EmulatorHarness.toMainMenu();
        EmulatorHarness.tap(-1);
        EmulatorHarness.tap(-5);
        assertEquals(124, EmulatorHarness.game("frame"));
        assertEquals(1, EmulatorHarness.game("menuIndex"), "the question starts on no");
        EmulatorHarness.tap(-1);
        // A bare press, because tap would wait for frames that an ended MIDlet may never paint.
        EmulatorHarness.press(-5);
        EmulatorHarness.waitUntil("the MIDlet to end", () -> EmulatorHarness.get("RealFootball", "midlet") == null);
    }
}
