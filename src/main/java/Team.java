import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
public class Team {
    public static Team[] teams;
    public static Image[] images = new Image[5];
    public int index;
    public void load(DataInputStream in) throws java.io.IOException {}
    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int palette) {}
}
