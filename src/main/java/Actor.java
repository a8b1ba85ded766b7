/*
 * Keeps everything drawn on the pitch: a world position, the map position GameCanvas.projectPoint
 * gives it, and a frame-by-frame animation from a sprite bank in Team.teams. register() must run
 * after GameState.teams holds its footballers and before GameCanvas sorts and draws the all array.
 * Each tick the ball's finish() runs after the footballers have stepped. It either follows the
 * owner or flies with gravity, bounces and rolls, and is stopped by the posts, the bar and the
 * net. It then refreshes the ground anchor used for sorting, the trail of past positions and the
 * predicted landing point.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Anything drawn on the pitch: a world position (x along the pitch, y across, z up), its map
 * position through GameCanvas.projectPoint, and an animation of a sprite bank (Team). Holds the
 * registry GameCanvas sorts and draws, the ball (whose flight finish() runs) and the markers.
 */
public class Actor {
    /**
     * register() fills the first count slots: 22 footballers, the ball, two goals and the
     * linesman, so 26 of the 40.
     */
    public static Actor[] all = new Actor[40];
    public static Actor[] sorted = new Actor[40];
    public static int count;
    public static int drawCount;
    // Where the ball is sorted among the others: its point on the ground.
    public static int anchorX;
    public static int anchorY;
    /**
     * Set by trail(): 4 ghosts while trailEnabled, 0 otherwise.
     */
    public static int trailLength;
    public static int trailStride = 3;
    public static int effectType;
    // Landing point of the ball in the air, marked while targetMode is 1.
    public static int targetMode;
    public static int targetX;
    public static int targetY;
    /**
     * Three ints (x, y, z) per position, newest first; trail() only ever shifts and writes the
     * first 12 ints, so four positions are kept.
     */
    public static int[] trailPositions = new int[30];
    public static boolean trailEnabled;
    public static boolean drawingTrail;
    public static boolean targetHidden;
    /**
     * The constructor argument is the bank, the index into Team.teams that setAnimation takes the
     * sprite and animation table from.
     */
    public static Actor ball = new Actor(1);
    public static Actor crowdFlash = new Actor(4);
    public static Actor arrowSprite = new Actor(2);
    public static Actor caption = new Actor(5);
    public static Actor indicator = new Actor(2);
    public static Actor overlay = new Actor(6);
    public static Actor preview = new Actor(0);
    public static Actor linesman = new Actor(7);
    public static Actor hudLayer = new Actor(6);
    /**
     * Index 0 stands on the goal line at -x and index 1 at +x; register() places them and gives
     * each the animation of its own index.
     */
    static Actor[] goals = {new Actor(3), new Actor(3)};
    // The ball went in through the goal mouth; it stays in the net until the next restart.
    static boolean inNet;

    /**
     * World units; the goal lines are at x = ±135168 and the goal mouth spans |y| < 9728.
     */
    public int posX;
    public int posY;
    public int posZ;
    /**
     * Added to the position once per tick (by finish() for the ball and by GameEngine.step() for
     * the footballers).
     */
    public int velX;
    public int velY;
    public int velZ;
    public int mapX;
    public int mapY;
    // 2: drawn behind the others; 3: neither drawn nor animated by GameCanvas.
    public int layer;
    // 0 footballer, 2 ball, 3 goal frame, 1 anything else.
    public int role = 1;
    // Only actors in state 0 get the logic update of GameCanvas.updateObjects; none need it.
    public int state = 1;
    /**
     * -1 until setAnimation succeeds.
     */
    public int animation = -1;
    public int frame;
    public int frameTimer;
    public boolean visible;
    public boolean finished;
    public boolean flipX;
    public boolean flipY;
    public Team sprite;
    /**
     * Index into Team.teams, fixed at construction.
     */
    int bank;
    int palette;
    /**
     * Index into anim.frames; frame holds the value found there.
     */
    int step;
    // Not drawn; and placed on the map directly rather than through its world position.
    boolean hidden;
    boolean fixed;
    /**
     * Null before any animation is set, when n is past the bank's table, and for the caption;
     * draw() then draws nothing and update() just counts ticks.
     */
    Player anim;

    Actor(int bank) {
        this.bank = bank;
    }

    /** Fills the registry GameCanvas sorts and draws: the 22 footballers, the ball, the goals. */
    static void register() {
        // Resetting count lets register() run again for a new match and overwrite the same slots.
        count = 0;
        for (int k = 0; k < 22; k++) {
            // k / 11 picks the side and k % 11 the footballer, e.g. k = 13 is side 1, footballer
            // 2.
            add(GameState.teams[k / 11].players[k % 11]);
        }
        add(ball);
        ball.role = 2;
        for (int i = 0; i < 2; i++) {
            Actor goal = goals[i];
            add(goal);
            goal.role = 3;
            goal.posX = i == 0 ? -135168 : 135168;
            goal.setAnimation(i, true);
        }
        add(linesman);
        // The linesman's map position is whatever was last stored, as updateView skips the
        // projection for fixed actors.
        linesman.fixed = true;
        hudLayer.hidden = true;
        overlay.hidden = true;
        ball.setAnimation(0, true);
    }

    private static void add(Actor a) {
        all[count++] = a;
    }

    public static void placeBall(int x, int y) {
        ball.posX = x;
        ball.posY = y;
        ball.posZ = 0;
        ball.velX = ball.velY = ball.velZ = 0;
        // Without an owner, the next finish() leaves the ball on this spot instead of moving it to
        // someone's feet.
        inNet = false;
        GameEngine.owner = null;
        ball.updateView(0, 0);
        // Set straight away so sorting uses the new spot before the next finish().
        anchorX = ball.mapX;
        anchorY = ball.mapY;
    }

    /** In the net at the left goal the ball is nearer the viewer than the frame. */
    public static boolean trackedInFront() {
        return ball.posX < 0;
    }

    /** Shows caption string 340 + n over the pitch for 30 ticks. */
    static void showCaption(int n) {
        // With anim null, update() counts 30 ticks and then sets finished; frame just carries n.
        caption.anim = null;
        caption.frame = n;
        caption.frameTimer = 0;
        caption.finished = false;
        GameCanvas.showFloatText = true;
    }

    /** Puts the actor at a world point on the ground and on the map. */
    void place(int x, int y) {
        posX = x;
        posY = y;
        posZ = 0;
        updateView(0, 0);
        hidden = false;
    }

    /** Animation n of the actor's bank, from its step 0 when restart or when it changes. */
    public void setAnimation(int n, boolean restart) {
        // The anim != null test makes a call that previously found no animation try again.
        if (n == animation && !restart && anim != null) {
            return;
        }
        // Before the banks are loaded the call changes nothing, not even animation.
        if (Team.teams == null || bank >= Team.teams.length) {
            return;
        }
        sprite = Team.teams[bank];
        Player[] table = sprite.animations;
        animation = n;
        anim = n < table.length ? table[n] : null;
        step = 0;
        frameTimer = 0;
        finished = false;
        if (anim != null) {
            frame = anim.frames[0];
        }
    }

    /** One tick of the animation; an actor without one only counts its ticks (the caption). */
    public void update() {
        if (anim == null) {
            if (++frameTimer >= 30) {
                finished = true;
            }
            return;
        }
        // Each step lasts durations[step] ticks; with duration 3 the frame changes on the third
        // call.
        if (++frameTimer < anim.durations[step]) {
            return;
        }
        frameTimer = 0;
        if (++step >= anim.frames.length) {
            // A negative loop holds the last frame and reports finished; otherwise play resumes at
            // step loop, e.g. with 4 frames and loop 1 the steps run 0,1,2,3,1,2,3...
            if (anim.loop < 0) {
                step--;
                finished = true;
            } else {
                step = anim.loop;
            }
        }
        frame = anim.frames[step];
    }

    public void updateView(int ox, int oy) {
        if (!fixed) {
            GameCanvas.projectPoint(posX, posY, posZ);
            mapX = GameCanvas.pixelX;
            mapY = GameCanvas.pixelY;
        }
        // The box around the origin has margins, so a sprite partly on screen still counts as
        // visible; with ox = 100, mapX must lie strictly between 52 and 324.
        visible = mapX > ox - 48 && mapX < ox + 224 && mapY > oy - 24 && mapY < oy + 260;
    }

    public void draw(Graphics g, int ox, int oy) {
        draw(g, ox, oy, palette);
    }

    /** Draws the frame at the map position less the origin, and records it for the replay. */
    public void draw(Graphics g, int ox, int oy, int pal) {
        if (hidden || anim == null) {
            return;
        }
        int x = mapX - ox;
        int y = mapY - oy;
        sprite.draw(g, x, y, flipX, flipY, frame, pal);
        // Ghost copies drawn for the trail are kept out of the replay record, so it holds only
        // real frames.
        if (!drawingTrail) {
            GameCanvas.recordFrame(sprite.index, x, y, flipX, flipY, frame, pal);
        }
    }

    /**
     * The ball's tick, after every footballer has stepped: it follows the footballer who has it,
     * or flies, bounces and rolls; then the match looks at where it went.
     */
    public void finish() {
        GameEngine o = GameEngine.owner;
        int oldX = posX;
        boolean entered = false;
        if (o != null) {
            // At a restart the ball stays on its spot, not at the taker's feet, until he kicks it.
            if (o != GameState.taker || !GameState.setPiece()) {
                // DX and DY are steps times 256, so the ball sits five such units ahead; facing 2
                // puts it 1135 further along x.
                posX = o.posX + GameEngine.DX[o.facing] * 5;
                posY = o.posY + GameEngine.DY[o.facing] * 5;
            }
            posZ = 0;
            // Taking the owner's velocity means a ball that is knocked loose keeps moving the way
            // he ran.
            velX = o.velX;
            velY = o.velY;
            velZ = 0;
        } else {
            posX += velX;
            posY += velY;
            posZ += velZ;
            if (posZ > 0) {
                // Gravity of 160 per tick while airborne.
                velZ -= 160;
            } else {
                posZ = 0;
                // Bounces lose most of their height and some speed; on the ground it rolls
                // to a stop.
                if (velZ < -480) {
                    // E.g. landing at velZ -1000 bounces up at 400, with the ground speed cut by a
                    // quarter.
                    velZ = -velZ * 2 / 5;
                    velX = velX * 3 / 4;
                    velY = velY * 3 / 4;
                } else {
                    velZ = 0;
                    // Rolling loses 1/32 of its speed per tick, e.g. 3200 becomes 3100, until the
                    // two components together fall under 96.
                    velX -= velX >> 5;
                    velY -= velY >> 5;
                    if (Math.abs(velX) + Math.abs(velY) < 96) {
                        velX = velY = 0;
                    }
                }
            }
            // Goal checks run only for a free ball; a carried ball cannot enter the net.
            entered = goalFrame(oldX);
        }
        GameState.checkBall(entered);
        // The anchor is the ball's point on the ground (z = 0), so a high ball is sorted by where
        // it is over the pitch.
        GameCanvas.projectPoint(posX, posY, 0);
        anchorX = GameCanvas.pixelX;
        anchorY = GameCanvas.pixelY;
        trail();
        GameEngine c = GameEngine.controlled;
        // The marker is shown over the player's footballer only in open play (phase 0) or while he
        // is taking the restart.
        if (c != null && (GameState.phase == 0 || GameState.taker == c)) {
            hudLayer.place(c.posX, c.posY);
            hudLayer.setAnimation(0, false);
            hudLayer.update();
        } else {
            hudLayer.hidden = true;
        }
    }

    // Posts, bar and net. Returns true when the ball has just gone in through the goal mouth.
    private boolean goalFrame(int oldX) {
        int line = 135168;
        int ax = Math.abs(posX);
        int side = posX > 0 ? 1 : -1;
        boolean mouth = Math.abs(posY) < 9728 && posZ < 6400;
        // The frame is tested only on the tick the ball crosses the line x = ±135168.
        if (Math.abs(oldX) <= line && ax > line) {
            // A post is within 640 of |y| = 9728 below the bar; the bar is within 480 of height
            // 6400 inside the posts. E.g. y 9500 at height 2000 gives |9500 - 9728| = 228, so it
            // hits the post.
            if (Math.abs(Math.abs(posY) - 9728) < 640 && posZ < 6400 || Math.abs(posY) < 9728 && Math.abs(posZ - 6400) < 480) {
                // Off the post or the bar.
                posX = oldX;
                // Putting x back to oldX keeps the ball on the pitch side, and the random y kick
                // makes the rebound vary.
                velX = -velX / 2;
                velY += GameCanvas.randomRange(-600, 600);
                Actor.showCaption(3);
                return false;
            }
            if (mouth) {
                inNet = true;
                return true;
            }
        }
        if (inNet) {
            // The net: the ball stays inside the goal, 5120 deep.
            if (ax > line + 5120) {
                posX = side * (line + 5120);
                velX = -velX / 4;
            }
            // 9472 keeps the ball 256 inside the posts at 9728, and 6144 keeps it under the bar.
            if (Math.abs(posY) > 9472) {
                posY = posY > 0 ? 9472 : -9472;
                velY = -velY / 4;
            }
            if (posZ > 6144) {
                posZ = 6144;
                velZ = 0;
            }
        }
        return false;
    }

    // Past positions for the ghosts GameCanvas draws behind a fast ball, and the landing marker.
    private void trail() {
        int speed = Math.abs(velX) + Math.abs(velY);
        // trailEnabled is switched on only by a shot (GameEngine.shoot); it goes off once the ball
        // slows below 2400 or someone has it.
        if (speed < 2400 || GameEngine.owner != null) {
            trailEnabled = false;
        }
        trailLength = trailEnabled ? 4 : 0;
        // Storing only on even ticks spaces the ghosts two ticks apart.
        if ((GameState.timer & 1) == 0) {
            System.arraycopy(trailPositions, 0, trailPositions, 3, 9);
            trailPositions[0] = posX;
            trailPositions[1] = posY;
            trailPositions[2] = posZ;
        }
        targetMode = 0;
        if (posZ > 0 && GameEngine.owner == null) {
            // Solves z + velZ·t - 80·t² = 0 for the landing tick, with gravity 160; e.g. velZ 0 at
            // height 6400 gives (0 + isqrt(2048000)) / 160 = 1431 / 160 = 8 ticks.
            int t = (velZ + GameCanvas.isqrt(velZ * velZ + 320 * posZ)) / 160;
            targetMode = 1;
            targetX = posX + velX * t;
            targetY = posY + velY * t;
        }
    }
}
