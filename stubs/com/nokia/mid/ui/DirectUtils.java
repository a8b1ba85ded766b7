// Stands in for the Nokia UI API's com.nokia.mid.ui.DirectUtils, on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    /** Returns the Nokia drawing view of a MIDP Graphics; drawing through it lands on g. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
