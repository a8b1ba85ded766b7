/*
 * Sprite banks read from a stream and drawn frame by frame: load reads a bank's sheet, colours and
 * frame table, either baking the sheet into a shared image or keeping its palette indices, and
 * draw cuts one frame out at its hot spot. Palette-indexed banks are coloured at draw time from
 * Painter's palettes, so one sheet can take any footballer's palette; image banks go through
 * Painter.drawRegion.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite bank: frames cut from one picture, each with a hot spot, and the bank's table of
 * animations (Player). Banks come from /o.bin section 4; their numbers are fixed (0 footballers,
 * 1 ball, 2 HUD markers, 3 goal frames, 4 pitch-side figure, 5 captions, 6 overlay effects and
 * the controlled-player marker, 7 side-line figure).
 */
public class Team {

    public static Team[] teams;

    /** The pictures the banks cut frames from; [4] is /goal_new.png, set by GameCanvas. */
    public static Image[] images = new Image[5];

    public int index;

    /** Animations by number, filed by Player.setNumber. */
    public Player[] animations;

    // Slot in images, or -1 when the bank keeps palette indices that Painter's palettes colour.
    private int image;

    private int sheetWidth;

    private byte[] pixels;

    // Per frame: x, y, width, height of its region of the sheet, then the hot spot in the frame.
    private int[][] frames;

    /**
     * Reads one bank: s8 image slot, u16 sheet width and height, u8 colour count and that many
     * 12-bit colours, the sheet's pixels (one byte each), u8 frame count and per frame u16 x, u16 y,
     * u8 width, u8 height, s8 hot spot x, s8 hot spot y, then u8 animation table size. A bank with
     * colours of its own turns its sheet into images[slot]; an empty sheet means the picture is
     * loaded elsewhere.
     */
    public void load(DataInputStream in) throws IOException {
        image = in.readByte();
        sheetWidth = in.readUnsignedShort();
        int height = in.readUnsignedShort();
        int[] colours = new int[in.readUnsignedByte()];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = Painter.toArgb(in.readShort());
        }
        pixels = new byte[sheetWidth * height];
        in.readFully(pixels);
        // Coloured banks keep no pixel array afterwards, so draw must take the image path for
        // them.
        if (colours.length > 0) {
            int[] argb = new int[pixels.length];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = colours[pixels[i]];
            }
            images[image] = Image.createRGBImage(argb, sheetWidth, height, true);
            pixels = null;
        }
        frames = new int[in.readUnsignedByte()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new int[] {in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedByte(),
                    in.readUnsignedByte(), in.readByte(), in.readByte()};
        }
        animations = new Player[in.readUnsignedByte()];
    }

    /**
     * Draws frame with its hot spot at (x, y), mirrored as asked (the hot spot is mirrored with
     * it). Palette-indexed banks are coloured by Painter's palette slot palette; the others
     * ignore it.
     */
    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int palette) {
        int[] f = frames[frame];
        int w = f[2];
        int h = f[3];
        // Mirroring moves the hot spot to the other edge: a frame 16 wide with hot spot x 5 is
        // drawn from x - 10 when flipped, x - 5 when not.
        x -= flipX ? w - 1 - f[4] : f[4];
        y -= flipY ? h - 1 - f[5] : f[5];
        int manipulation = Painter.spriteFlags(flipX, flipY);
        // The frame is drawn in a clip of its own, whatever the drawing before it left there.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip keeps drawRegion or drawPixels from painting beyond the frame's box.
        g.setClip(x, y, w, h);
        if (image >= 0) {
            Painter.drawRegion(g, images[image], f[0], f[1], w, h, manipulation, x, y);
        } else {
            // Each call builds a fresh w * h ARGB buffer, looking up every sheet pixel at row f[1]
            // + j, column f[0] + i in the chosen palette.
            int[] colours = Painter.palettes[palette];
            int[] argb = new int[w * h];
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    argb[j * w + i] = colours[pixels[(f[1] + j) * sheetWidth + f[0] + i]];
                }
            }
            DirectUtils.getDirectGraphics(g).drawPixels(argb, true, 0, w, x, y, w, h, manipulation, DirectGraphics.TYPE_INT_8888_ARGB);
        }
        // Restoring the saved clip leaves the caller's clip as it was before the frame.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
