/*
 * Turns 12-bit colour rows into ARGB sprite palettes and draws flipped image regions with Nokia's
 * DirectGraphics. buildPalette takes codes rows, chosen directly or through sharedKits, and
 * converts them with toArgb into the fourteen-entry table in palettes[slot]. spriteFlags gives the
 * manipulation that drawRegion applies, mirroring the source offset so the flipped image still
 * shows only the region asked for.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing helpers and the kit palettes the footballer sprites are coloured with. */
public class Painter {

    /**
     * Colours as 12-bit 0xRGB in five shades, darkest first ([4] is the colour itself; 0 would be
     * transparent). 0..11 kit colours (the colour triples of /db.bin), 12..15 skins, 15..22 hair.
     */
    public static short[][] codes = {
        {0x333, 0x666, 0x999, 0xCCC, 0xFFF}, // 0 white
        {0x111, 0x222, 0x333, 0x444, 0x444}, // 1 black
        {0x311, 0x611, 0x922, 0xC22, 0xF22}, // 2 red
        {0x211, 0x411, 0x612, 0x812, 0xA12}, // 3 maroon
        {0x320, 0x640, 0x950, 0xC70, 0xF80}, // 4 orange
        {0x331, 0x661, 0x992, 0xCC2, 0xFE2}, // 5 yellow
        {0x131, 0x152, 0x282, 0x2A3, 0x2C3}, // 6 green
        {0x121, 0x131, 0x152, 0x162, 0x172}, // 7 dark green
        {0x233, 0x456, 0x589, 0x7AC, 0x8CF}, // 8 sky blue
        {0x113, 0x126, 0x239, 0x24C, 0x24E}, // 9 blue
        {0x112, 0x114, 0x225, 0x227, 0x228}, // 10 navy
        {0x222, 0x444, 0x666, 0x888, 0x999}, // 11 grey
        {0x333, 0x665, 0x987, 0xCB9, 0xFDB}, // 12 light skin
        {0x332, 0x654, 0x975, 0xC97, 0xEB8}, // 13 tan skin
        {0x221, 0x432, 0x642, 0x853, 0xA63}, // 14 brown skin
        {0x211, 0x321, 0x432, 0x542, 0x642}, // 15 dark skin, dark hair
        {0x111, 0x111, 0x222, 0x222, 0x222}, // 16 black hair
        {0x331, 0x662, 0x983, 0xCB4, 0xFD5}, // 17 blond hair
        {0x321, 0x631, 0x842, 0xB52, 0xD62}, // 18 red hair
        {0x211, 0x422, 0x532, 0x743, 0x853}, // 19 brown hair
        {0x321, 0x542, 0x753, 0x974, 0xB85}, // 20 light brown hair
        {0x222, 0x444, 0x666, 0x888, 0xAAA}, // 21 grey hair
        {0x333, 0x666, 0x999, 0xCCC, 0xEEE}, // 22 white hair
    };

    /**
     * ARGB palettes by slot (0/1 the sides' kits, 6 + 22 * side + k per footballer). Entries: 0
     * transparent, 1 outline, 2/3 shirt, 4/5 shorts, 6/7 socks, 8/9 skin, 10/11 hair (bright and
     * shaded), 12 boots and gloves, 13 white; the pixel letters of sprites.txt follow this order.
     */
    public static int[][] palettes = new int[50][];

    // Shared palettes -1, -2 (the two special teams) and -3 (the neutral kit): codes rows of
    // shirt, shorts, socks, skin, hair and boots, the same for everyone who wears them.
    private static final int[][] sharedKits = {
        {0, 0, 0, 12, 17, 1},
        {1, 1, 1, 12, 16, 0},
        {11, 11, 11, 13, 19, 1},
    };

    /**
     * Builds palette slot from codes rows: a, b, c shirt, shorts and socks, colorIdx skin, shade
     * hair, and the template base's row for the boots (19 outfield, 6 keeper). A negative base
     * picks a shared palette, whatever the other arguments.
     */
    public static void buildPalette(int slot, int base, int a, int b, int c, int colorIdx, int shade) {
        // For a non-negative base the sixth row is base itself, used only for the boots colour.
        int[] rows = base < 0 ? sharedKits[-1 - base] : new int[] {a, b, c, colorIdx, shade, base};
        // Entry 0 is left at 0, so pixels of that index stay transparent.
        int[] p = new int[14];
        p[1] = 0xFF111111;
        // Each of the five rows fills a pair: shade [4] as bright, [3] as shaded. Row 0 (shirt)
        // fills entries 2 and 3, row 4 (hair) 10 and 11.
        for (int i = 0; i < 5; i++) {
            p[2 + 2 * i] = toArgb(codes[rows[i]][4]);
            p[3 + 2 * i] = toArgb(codes[rows[i]][3]);
        }
        // Boots take the second-darkest shade. Base 19 gives codes[19][1] = 0x422, so the boots
        // are 0xFF442222.
        p[12] = toArgb(codes[rows[5]][1]);
        p[13] = 0xFFFFFFFF;
        palettes[slot] = p;
    }

    /** 12-bit 0xRGB to opaque ARGB by repeating each nibble; 0 stays 0, transparent. */
    static int toArgb(int rgb) {
        if (rgb == 0) {
            return 0;
        }
        // Each nibble is shifted into place and repeated: 0xF80 becomes 0xFFFF8800.
        return 0xFF000000 | (rgb & 0xF00) * 0x1100 | (rgb & 0xF0) * 0x110 | (rgb & 0xF) * 0x11;
    }

    /**
     * Draws the w x h region at (srcX, srcY) of img with its top-left at (x, y), flipped by the
     * DirectGraphics manipulation (0, 0x2000, 0x4000 or 180), within the current clip.
     */
    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int manipulation, int x, int y) {
        // clipRect can only narrow the clip, so the caller's clip is saved to be restored
        // afterwards.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Only the w x h target rectangle, within the caller's clip, can be painted.
        g.clipRect(x, y, w, h);
        // DirectGraphics flips the whole picture, so the region's offset is mirrored within it.
        if ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0 || manipulation == DirectGraphics.ROTATE_180) {
            // In a 64-wide image, a 16-wide region at srcX 16 is found at 64 - 16 - 16 = 32 once
            // flipped.
            srcX = img.getWidth() - srcX - w;
        }
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0 || manipulation == DirectGraphics.ROTATE_180) {
            srcY = img.getHeight() - srcY - h;
        }
        // The whole image is drawn shifted so the wanted region falls at (x, y); the clip hides
        // the rest.
        DirectUtils.getDirectGraphics(g).drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT, manipulation);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** The DirectGraphics manipulation for the flips: 180 (rotation) stands for both. */
    public static int spriteFlags(boolean flipX, boolean flipY) {
        // Both flips together equal a half turn, so ROTATE_180 is used, and drawRegion tests for
        // that value by equality.
        return flipX && flipY ? DirectGraphics.ROTATE_180 : (flipX ? DirectGraphics.FLIP_HORIZONTAL : 0) | (flipY ? DirectGraphics.FLIP_VERTICAL : 0);
    }
}
