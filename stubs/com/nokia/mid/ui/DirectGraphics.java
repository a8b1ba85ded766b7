// Stands in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, drawing for real on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** The members the game uses: ARGB pixel arrays and images drawn with flips. */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_180 = 180;
    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws width x height pixels, the pixel at (x + i, y + j) being
     * pixels[offset + j * scanlength + i] before the manipulation flips the block. With
     * transparency, pixels of alpha 0 are left out and the others are drawn opaque; without it,
     * all are drawn opaque.
     */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // The Nokia class also takes int pixels in TYPE_INT_888_RGB; this stub throws for every
        // format except TYPE_INT_8888_ARGB.
        if (format != TYPE_INT_8888_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        int flips = flips(manipulation);
        boolean flipX = (flips & FLIP_HORIZONTAL) != 0;
        boolean flipY = (flips & FLIP_VERTICAL) != 0;
        int[] copy = new int[width * height];
        for (int j = 0; j < height; j++) {
            int row = (flipY ? height - 1 - j : j) * width;
            for (int i = 0; i < width; i++) {
                int p = pixels[offset + j * scanlength + i];
                copy[row + (flipX ? width - 1 - i : i)] =
                        transparency && (p >>> 24) == 0 ? 0 : p | 0xFF000000;
            }
        }
        // Not Graphics.drawRGB: the emulator's drawRGB ignores the clip and translation and
        // writes alpha-0 pixels over what is below. An RGB image drawn with drawImage does neither.
        g.drawImage(Image.createRGBImage(copy, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws img at (x, y) by anchor, flipped as manipulation says. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
        int transform = transforms[flips(manipulation) >> 13];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    // Only the manipulations the game passes: 0, the flips, and ROTATE_180 (the two flips at once).
    private static int flips(int manipulation) {
        if (manipulation == ROTATE_180) {
            return FLIP_HORIZONTAL | FLIP_VERTICAL;
        }
        // The Nokia class also accepts ROTATE_90 and ROTATE_270 and their mixes with the flips;
        // here anything other than the two flips, or ROTATE_180 alone, throws.
        if ((manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) != 0) {
            throw new IllegalArgumentException("manipulation " + manipulation);
        }
        return manipulation;
    }
}
