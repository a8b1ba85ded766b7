import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
public class Painter {
    public static short[][] codes = new short[32][5];
    public static void buildPalette(int slot, int base, int a, int b, int c, int colorIdx, int shade) {}
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int manipulation, int x, int y) {}
    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) { g.setColor(color); g.fillTriangle(x1, y1, x2, y2, x3, y3); }
    public static int spriteFlags(boolean flipX, boolean flipY) { return flipX && flipY ? 180 : (flipX ? 0x2000 : 0) | (flipY ? 0x4000 : 0); }
}
