// Stands in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, on MIDP 2.0: a Canvas shown full screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen. With the canvas full screen the emulator hands the soft
 * keys to keyPressed/keyReleased as raw codes, -6 (left) and -7 (right), as a Nokia phone does.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Commands still work here, unlike Nokia's FullCanvas, which throws.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
