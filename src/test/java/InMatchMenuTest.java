/*
 * Plays a quick match by key codes (-6 and -7 the soft keys, -2 down, -4 right, -5 fire) and
 * checks each screen through the game's fields: the in-match menu pauses and resumes play, tactics
 * change the home formation and return to the menu, and after the host's pause the match stays in
 * the menu until the keys move it on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The left soft key pauses a match to the in-match menu 3, which resumes it and
 * reaches tactics 107; the host's pause (a minimised window) stops the match in the same menu,
 * which answers the keys once the host resumes the game.
 */
class InMatchMenuTest {
    private static int game(String field) {
        return EmulatorHarness.game(field);
    }

    private static boolean inMatchMenu() {
        return game("gameState") == 2 && game("frame") == 3 && (Boolean) EmulatorHarness.get("GameCanvas", "inMatch");
    }

    @Test
    void pauseMenuAndHiding() throws Exception {
        EmulatorHarness.toMainMenu();
        EmulatorHarness.quickMatchToOpenPlay();

        EmulatorHarness.tap(-6);
        assertTrue(inMatchMenu(), "the left soft key opens the in-match menu");
        EmulatorHarness.tap(-7);
        assertEquals(4, game("gameState"), "the right soft key resumes");
        assertFalse((Boolean) EmulatorHarness.get("GameCanvas", "inMatch"));

        EmulatorHarness.taps(-6, -2, -5);
        assertEquals(107, game("frame"));
        // The expected shape is the next formation in turn, wrapping: from formation 2 with a
        // formCount of 3, the right key gives 0.
        int shape = (EmulatorHarness.home("formation") + 1) % game("formCount");
        EmulatorHarness.tap(-4);
        assertEquals(shape, EmulatorHarness.home("formation"));
        EmulatorHarness.tap(-5);
        assertTrue(inMatchMenu(), "tactics return to the in-match menu");
        EmulatorHarness.tap(-5);
        assertEquals(4, game("gameState"), "continue resumes");

        EmulatorHarness.pauseAndResume(() -> assertTrue(inMatchMenu(), "the host's pause stops the match in the menu"));
        EmulatorHarness.waitFrames(5);
        assertTrue(inMatchMenu(), "resumed, the match waits in the menu");
        // From the first entry, three downs reach the fourth, quit match, whose fire opens the
        // question on screen 124.
        EmulatorHarness.taps(-2, -2, -2, -5);
        assertEquals(124, game("frame"), "quit match asks");
        EmulatorHarness.tap(-5);
        assertTrue(inMatchMenu(), "no: back to the menu");
        EmulatorHarness.tap(-5);
        assertEquals(4, game("gameState"), "continue resumes");
    }
}
