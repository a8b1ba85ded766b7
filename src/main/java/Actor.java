import javax.microedition.lcdui.Graphics;
public class Actor {
    public static Actor[] all = new Actor[40], sorted = new Actor[40];
    public static int count, drawCount, anchorX, anchorY, trailLength, trailStride = 3, effectType, targetMode, targetX, targetY;
    public static int[] trailPositions = new int[30];
    public static boolean trailEnabled, drawingTrail, targetHidden;
    public static Actor ball = new Actor(), ambient = new Actor(), arrowSprite = new Actor(), caption = new Actor(), indicator = new Actor(), overlay = new Actor(), preview = new Actor(), view = new Actor(), hudLayer = new Actor();
    public int posX, posY, posZ, velX, velY, velZ, mapX, mapY, layer, role, state, animation, frame, frameTimer;
    public boolean visible, finished, flipX, flipY;
    public Team sprite = new Team();
    public static void placeBall(int x, int y) { ball.posX = x; ball.posY = y; }
    public static boolean trackedInFront() { return false; }
    public void update() {}
    public void finish() {}
    public void setAnimation(int anim, boolean restart) { animation = anim; }
    public void updateView(int ox, int oy) { GameCanvas.projectPoint(posX, posY, posZ); mapX = GameCanvas.pixelX; mapY = GameCanvas.pixelY; }
    public void draw(Graphics g, int ox, int oy) {}
    public void draw(Graphics g, int ox, int oy, int palette) {}
}
