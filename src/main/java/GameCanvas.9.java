import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends FullCanvas
implements Runnable {
    public static int pixelX;
    public static int frameCount;
    private static boolean ready = true;
    public static long frameTime = 0L;
    public static int blinkTick = 0;
    public static boolean enabled = true;
    private static Graphics canvasGraphics;
    public static DirectGraphics directGraphics = null;
    private static Image hudImage;
    static boolean needsRedraw2;
    public static String[] strings;
    public static int[][][] effectFrames;
    public static short[] colorIndices;
    public static int frame;
    public static int nextState;
    private static Image cursorImage;
    private static Image barImage2;
    private static Image buttonImage;
    private static Image[] digitImages;
    static Graphics backBufferGraphics;
    private static int[] selection;
    static int scrollOffset2;
    public static byte[] dataBytes;
    public static boolean paused;
    public static byte[] flags;
    public static int baseCount;
    public static int count;
    public static String statusText;
    private static final String footerText;
    private static boolean compact;
    static byte[][][] entries;
    public static int currentLevel;
    public static int bestLevel;
    public static short[][] indexTable;
    public static int cycleCounter;
    private static boolean menuOpen;
    public static int cellIndex;
    public static boolean autoPlay;
    public static int activeSlot;
    public static int pointsTotal;
    private static int savedX;
    private static int savedY;
    public static int menuAction;
    public static long elapsedTime;
    private static long lastTick;
    public static int minutes;
    public static int seconds;
    public static int lastSeconds;
    public static int cursorIndex;
    private static boolean blinkOn;
    private static int maxX;
    private static int maxY;
    protected static int originX;
    protected static int originY;
    private static int velX;
    private static int velY;
    private static int scrollMode;
    private static boolean snapToTarget;
    private static Actor engine;
    private static boolean focusIsUnit;
    private static int targetScrollX;
    private static int targetScrollY;
    private static int deltaX;
    private static int deltaY;
    private static int stepCount;
    private static int startScrollX;
    private static int startScrollY;
    public static boolean atTarget;
    private static byte[] mapData;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Image tileImage;
    private static Graphics plainGraphics;
    private static DirectGraphics directBuffer;
    private static Image currentRow;
    private static Image overlayImage;
    private static boolean needsRedraw;
    private static int dirtyMinX;
    private static int dirtyMinY;
    private static int dirtyMaxX;
    private static int dirtyMaxY;
    static byte[][] cachedTiles;
    static int frameIndex;
    static int gridH;
    static int rowCount;
    static int colCount;
    static int marginX;
    static int marginY;
    public static int barX;
    public static int baseValue;
    public static int colorAccent;
    public static boolean pendingClick;
    public static int subState;
    public static int baseColor;
    public static int scoreB;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static short[][] counters;
    private static String[] dbNames;
    public static int fuelLevel;
    public static int cheatLevel;
    private static int timeLimit;
    private static boolean gotFirst;
    private static boolean gotSecond;
    private static byte[] byteBuffer;
    private static int playMode;
    public static int gold;

    /**
     * Restores players, pieces and counters for a new match. subState selects which setup path
     * below runs.
     */
    private static void resetGame() {
        GameState.playerA.side = 0;
        GameState.playerB.side = 1;
        if (subState == 3) {
            GameState.playerA.side = 1;
        } else if (subState == 2) {
            GameState.playerA.posX = savedX;
            GameState.playerA.posY = savedY;
        }
        GameState.turn = 0;
        GameState.playerA.active = true;
        GameState.playerB.active = false;
        for (int i = 0; i < scoreB; ++i) {
            GameCanvas.counters[0][i] = 0;
            GameCanvas.counters[1][i] = 0;
        }
        GameState.playerA.score = 0;
        GameState.playerB.score = 0;
        GameState.pendingUnit = null;
        GameState.hoverUnit = null;
        GameEngine.grid = null;
        GameEngine.marks[0] = null;
        GameEngine.marks[1] = null;
        GameEngine.locks[0] = false;
        GameEngine.locks[0] = false;
        GameState.lastCell = -1;
        for (int team = 0; team < 2; ++team) {
            for (int slot = 0; slot < 11; ++slot) {
                GameState.units[team].pieces[slot].reset();
            }
        }
        for (int team = 0; team < 2; ++team) {
            GameState.units[team].marginX = 0;
            GameState.units[team].marginY = 0;
        }
        GameState.gameOver = false;
        GameState.cursorRow = -1;
        // subState 4 skips the stage start and leaves menuAction unchanged.
        if (GameCanvas.subState == 4) {
            Actor.applyStyle(83968, 0);
            GameCanvas.updateCamera(true);
            GameState.phase = 0;
        } else {
            if (GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 6) {
                GameState.emitEvent(2, GameState.turn, 0, 0);
            } else {
                GameState.initBoard();
                GameState.phase = -1;
                GameState.prevPhase = GameState.phase;
                if (!GameCanvas.menuOpen) {
                    GameCanvas.panCameraToward(true, 567, 112, 0, -1);
                    GameCanvas.updateCamera(true);
                    GameCanvas.setScreenLayer(0, 2);
                    GameState.emitEvent(101, GameState.turn, 0, 0);
                    Actor.applyStyle(0, 0);
                }
                // All eleven pieces of each player start at one fixed point per side, facing 4 and
                // active.
                for (int i = 0; i < 11; ++i) {
                    GameEngine piece;
                    piece = GameState.playerA.pieces[i];
                    piece.posX = -1280;
                    piece.posY = -102656;
                    piece.facing = 4;
                    piece.setActive(true);
                    piece = GameState.playerB.pieces[i];
                    piece.posX = 2560;
                    piece.posY = -102656;
                    piece.facing = 4;
                    piece.setActive(true);
                }
            }
            GameCanvas.menuAction = 0;
            GameCanvas.beginStage();
            GameCanvas.paintLabel();
        }
        // With menuOpen set, this overrides the stage just begun: menuAction becomes 99 and the
        // turn returns to playerA.
        if (GameCanvas.menuOpen) {
            GameCanvas.menuAction = 99;
            GameState.hold = 0;
            GameState.turn = 0;
            GameState.playerA.active = true;
            GameState.playerB.active = false;
            Actor.applyStyle(103936, 256);
            GameCanvas.updateCamera(true);
            GameState.emitEvent(8, GameState.turn, 103680, 256);
        }
        baseValue = 0;
        colorAccent = 0;
        GameCanvas.pendingClick = false;
        if (GameCanvas.subState == 0 || GameCanvas.subState == 3) {
            GameCanvas.playSound(7);
        }
    }

    public static void startLevel() {
        GameCanvas.setState(5);
        GameCanvas.redrawDirtyTiles(GameCanvas.originX, GameCanvas.originY);
        GameCanvas.resetFrame();
        GameCanvas.updateTitle(false, true);
        GameCanvas.drawTicker();
        GameCanvas.drawHeader(GameCanvas.strings[113], false, false);
        GameCanvas.enabled = true;
        // dataBytes becomes the identity order 0..10, and only the first six flags are set to -1.
        for (int i = 0; i < 11; ++i) {
            GameCanvas.randomizeRowFlag(0, i);
            GameCanvas.dataBytes[i] = (byte)i;
            if (i >= 6) continue;
            GameCanvas.flags[i] = -1;
        }
        GameCanvas.count = GameCanvas.baseCount = 3;
    }

    /**
     * menuAction 2 and 4 end the match unless the matching gotFirst or gotSecond flag is set and
     * the scores are level. 99 always ends it.
     */
    public static boolean shouldAdvance() {
        boolean result = false;
        if (menuAction == 2) {
            result = !gotFirst || GameState.playerA.score != GameState.playerB.score;
        } else if (menuAction == 4) {
            result = !gotSecond || GameState.playerA.score != GameState.playerB.score;
        } else if (menuAction == 99) {
            result = true;
        }
        return result;
    }

    public static void advanceTurn() {
        if (GameCanvas.shouldAdvance()) {
            GameCanvas.startLevel();
            GameCanvas.nextState = 106;
            // gold saturates at 255.
            if (gold < 255) {
                ++gold;
            }
        } else if (GameCanvas.menuAction == 4) {
            GameCanvas.menuAction = 99;
            GameState.hold = 0;
            GameState.turn = 0;
            GameState.playerA.active = true;
            GameState.playerB.active = false;
            GameState.emitEvent(8, GameState.turn, 103936, 256);
        } else {
            // turn toggles between 0 and 1. The two active flags must stay opposite for these
            // toggles to keep them in step with it.
            GameState.turn = 1 - GameState.turn;
            GameState.playerA.active = !GameState.playerA.active;
            GameState.playerB.active = !GameState.playerB.active;
            GameState.emitEvent(2, GameState.turn, 0, 0);
            GameCanvas.beginStage();
        }
        // A failure while stopping sound is swallowed, so the turn change above always stands.
        try {
            GameCanvas.stopSound();
        } catch (Exception ignored) {
            // failures here are ignored
        }
    }

    /**
     * Moves to the next menuAction and restarts the clock. Reaching 2 starts minutes at 45 and
     * reaching 4 starts them at 15. cursorIndex is 45 up to menuAction 2 and 15 after.
     */
    private static void beginStage() {
        ++menuAction;
        elapsedTime = 0L;
        minutes = menuAction == 2 ? 45 : (menuAction == 4 ? 15 : 0);
        seconds = 0;
        blinkOn = false;
        cursorIndex = menuAction <= 2 ? 45 : 15;
    }

    /**
     * The clock advances only while blinkTick is not 1 and phase is 0. Otherwise lastTick is
     * refreshed so that time is not counted later.
     */
    private static void updateTimer() {
        if (blinkTick != 1 && GameState.phase == 0) {
            if (GameCanvas.subState == 2 || GameCanvas.subState == 6) {
                return;
            }
            if (GameCanvas.menuAction == 99) {
                return;
            }
            // While blinkOn is set, the clock stays frozen at the limit until the end condition
            // below holds.
            if (!blinkOn) {
                long currentTimeMillis = System.currentTimeMillis();
                elapsedTime += currentTimeMillis - lastTick;
                lastTick = currentTimeMillis;
                // game clock: 5400 game seconds pass in timeLimit milliseconds
                seconds = (int)(5400L * elapsedTime / (long)timeLimit);
                // timeLimit must be nonzero. With timeLimit 270000, 3000 ms gives 60 game seconds,
                // minute 1. The long product keeps 5400 times elapsedTime from overflowing.
                minutes = seconds / 60;
                seconds %= 60;
            }
            // cursorIndex is the minute limit set by beginStage. The stage ends only with the
            // hero's posX within ±67584, or beyond it in phase 3 depending on the selected unit's
            // active flag. Otherwise the clock holds at the limit.
            if (minutes >= cursorIndex) {
                int canEnd = 0;
                if (Actor.hero.posX <= 67584 && Actor.hero.posX >= -67584) {
                    canEnd = 1;
                } else if (Actor.hero.posX > 67584) {
                    if (GameState.phase != 0 && GameState.phase == 3 && !GameState.units[GameState.selected].active) {
                        canEnd = 1;
                    }
                } else if (Actor.hero.posX < -67584 && GameState.phase != 0 && GameState.phase == 3 && GameState.units[GameState.selected].active) {
                    canEnd = 1;
                }
                if (canEnd != 0) {
                    GameState.emitEvent(9, GameState.turn, Actor.hero.posX, Actor.hero.posY);
                    blinkOn = false;
                } else {
                    blinkOn = true;
                }
                minutes = cursorIndex;
                seconds = 0;
            }
            // The offsets are added after the limit check, so the limit applies to minutes within
            // the stage and the displayed value is the running total.
            if (GameCanvas.menuAction == 2) {
                minutes += 45;
            } else if (GameCanvas.menuAction == 4) {
                minutes += 15;
            }
            // Repaints at most every 15 game seconds, plus at 0 and when seconds wrap back. From
            // lastSeconds 30, the next repaint comes at 45.
            if (seconds > lastSeconds + 14 || seconds == 0 || seconds + 14 < lastSeconds) {
                paintTimer();
                lastSeconds = seconds;
            }
        } else {
            lastTick = System.currentTimeMillis();
        }
    }

    /**
     * Updates actors whose state is 0 in reverse order, then entities, then pieces. Once the game
     * is finished, pieces are not stepped, but hero.finish still runs.
     */
    private static void updateObjects() {
        Actor actor;
        for (int i = Actor.actorCount - 1; i >= 0; --i) {
            actor = Actor.actors[i];
            if (actor.state != 0) continue;
            actor.update();
        }
        GameEngine.updateEntities();
        if (GameState.isFinished()) {
            Actor.hero.finish();
            return;
        }
        GameState.beginTick();
        if (GameCanvas.subState != 1 && GameCanvas.subState != 4) {
            GameState.playerA.updatePieces();
        }
        GameState.playerB.updatePieces();
        if (GameCanvas.subState == 4) {
            GameState.playerB.cursor.step();
        } else {
            for (int i = 10; i >= 0; --i) {
                if (GameCanvas.subState != 6 || GameState.cursorRow < 50 || GameState.playerA.pieces[i].active) {
                    GameState.playerA.pieces[i].step();
                }
                // When playerB's pieces are skipped, playerB's cursor steps once, on the i == 0
                // pass.
                if (GameCanvas.subState != 2 && GameCanvas.subState != 1 && (GameCanvas.subState != 6 || i == 0 || GameState.phase != 0 || GameState.cursorRow >= 50 && i == 9)) {
                    GameState.playerB.pieces[i].step();
                    continue;
                }
                if (i != 0) continue;
                GameState.playerB.cursor.step();
            }
        }
        Actor.hero.finish();
    }

    public static void resetCamera(boolean snap) {
        scrollMode = 0;
        snapToTarget = snap;
    }

    public static void followTarget(boolean snap, Actor target, boolean isUnit) {
        scrollMode = 1;
        snapToTarget = snap;
        engine = target;
        focusIsUnit = isUnit;
    }

    /**
     * Pans in a straight line to centre (x, y). Directions 0 to 7 run clockwise from up-left and
     * offset the point by 29 pixels across and 20 up or down. Any other direction, such as -1,
     * adds no offset.
     */
    public static void panCameraToward(boolean snap, int x, int y, int speed, int direction) {
        switch (direction) {
            case 0: {
                x -= 29;
                y -= 20;
                break;
            }
            case 1: {
                y -= 20;
                break;
            }
            case 2: {
                x += 29;
                y -= 20;
                break;
            }
            case 3: {
                x += 29;
                break;
            }
            case 4: {
                x += 29;
                y += 20;
                break;
            }
            case 5: {
                y += 20;
                break;
            }
            case 6: {
                x -= 29;
                y += 20;
                break;
            }
            case 7: {
                x -= 29;
                break;
            }
        }
        scrollMode = 2;
        GameCanvas.snapToTarget = snap;
        // The step state is reset only when the target changes, so calling this every frame with
        // the same point keeps the pan going instead of restarting it.
        if (targetScrollX != x - 88 || targetScrollY != y - 104) {
            // Subtracting 88 and 104, half of 176 and 208, turns the point into the top-left
            // scroll position that centres it.
            targetScrollX = x - 88;
            targetScrollY = y - 104;
            targetScrollX = GameCanvas.clamp(targetScrollX, 0, maxX);
            targetScrollY = GameCanvas.clamp(targetScrollY, 0, maxY);
            int absX = Math.abs(targetScrollX - originX);
            int absY = Math.abs(targetScrollY - originY);
            // Speeds are 8.8 fixed point: the longer axis moves speed pixels per step and the
            // shorter one proportionally. For a 100 by 50 distance at speed 4, deltaX is 1024 and
            // deltaY 512, which is 4 and 2 pixels per step. Speed is clamped to the distance, so
            // one step cannot pass the target.
            if (absX != 0 && absY != 0) {
                if (absX > absY) {
                    GameCanvas.deltaX = GameCanvas.clamp(speed, 0, absX) << 8;
                    GameCanvas.deltaY = GameCanvas.deltaX * absY / absX;
                } else {
                    GameCanvas.deltaY = GameCanvas.clamp(speed, 0, absY) << 8;
                    GameCanvas.deltaX = GameCanvas.deltaY * absX / absY;
                }
            } else {
                GameCanvas.deltaX = GameCanvas.clamp(speed, 0, absX) << 8;
                GameCanvas.deltaY = GameCanvas.clamp(speed, 0, absY) << 8;
            }
            if (targetScrollX < originX) {
                GameCanvas.deltaX = -GameCanvas.deltaX;
            }
            if (targetScrollY < originY) {
                GameCanvas.deltaY = -GameCanvas.deltaY;
            }
            GameCanvas.stepCount = 1;
            GameCanvas.startScrollX = originX;
            GameCanvas.startScrollY = originY;
        }
    }

    public static void updateCamera(boolean snap) {
        // A snap requested through resetCamera, followTarget or panCameraToward is used once, on
        // the next update.
        if (snapToTarget) {
            snap = true;
            snapToTarget = false;
        }
        // Mode 0 chooses its own focus, mode 1 follows the actor given to followTarget, and mode 2
        // pans toward a fixed point.
        if (scrollMode == 0) {
            if (GameEngine.primaryTarget != null && (GameEngine.rowCount > 2 || GameState.phase != 0) || GameEngine.secondaryTarget != null) {
                if (GameEngine.primaryTarget != null) {
                    engine = GameEngine.primaryTarget;
                } else {
                    engine = GameEngine.secondaryTarget;
                }
                focusIsUnit = true;
            } else {
                engine = Actor.hero;
                focusIsUnit = false;
            }
        }
        if (scrollMode == 0 || scrollMode == 1) {
            GameCanvas.worldToScreen(engine.posX, engine.posY, 0);
            // In modes 0 and 1, deltaX and deltaY hold the focus's screen position minus its
            // cameraTargetX/Y. Below they serve as the per-frame step limit.
            GameCanvas.deltaX = pixelX - engine.cameraTargetX;
            GameCanvas.deltaY = frameCount - engine.cameraTargetY;
            targetScrollX = pixelX - 88;
            targetScrollY = frameCount - 104;
            // Only unit focuses have a facing. They get the same 29 by 20 look-ahead as
            // panCameraToward.
            if (focusIsUnit) {
                switch (((GameEngine)engine).facing) {
                    case 0: {
                        targetScrollX -= 29;
                        targetScrollY -= 20;
                        break;
                    }
                    case 1: {
                        targetScrollY -= 20;
                        break;
                    }
                    case 2: {
                        targetScrollX += 29;
                        targetScrollY -= 20;
                        break;
                    }
                    case 3: {
                        targetScrollX += 29;
                        break;
                    }
                    case 4: {
                        targetScrollX += 29;
                        targetScrollY += 20;
                        break;
                    }
                    case 5: {
                        targetScrollY += 20;
                        break;
                    }
                    case 6: {
                        targetScrollX -= 29;
                        targetScrollY += 20;
                        break;
                    }
                    case 7: {
                        targetScrollX -= 29;
                    }
                }
            }
        }
        if (snap) {
            needsRedraw = true;
            originX = targetScrollX;
            originY = targetScrollY;
            velX = 0;
            velY = 0;
        } else if (scrollMode == 2) {
            atTarget = false;
            // Each position is computed from the start point times the step count rather than
            // accumulated, so rounding does not build up.
            int nextX = startScrollX + (deltaX * stepCount >> 8);
            int nextY = startScrollY + (deltaY * stepCount >> 8);
            // Once isOnSameSide reports true, the camera lands exactly on the target. atTarget is
            // set only on the following call.
            if (GameCanvas.isOnSameSide(targetScrollX, targetScrollY, originX, originY, nextX, nextY)) {
                originX = targetScrollX;
                originY = targetScrollY;
            } else if (originX == targetScrollX && originY == targetScrollY) {
                atTarget = true;
            } else {
                originX = nextX;
                originY = nextY;
                ++stepCount;
            }
        } else {
            int diffX = targetScrollX - originX;
            int diffY = targetScrollY - originY;
            // The camera moves at most the focus's own movement plus 1 pixel, or plus 2 when 16 or
            // more pixels away, so it catches up gradually.
            int stepX = GameCanvas.clampDelta(diffX, deltaX);
            int stepY = GameCanvas.clampDelta(diffY, deltaY);
            // A step against the previous frame's direction is dropped for that frame, so the
            // camera pauses rather than reversing at once.
            if (velX > 0 && stepX < 0 || velX < 0 && stepX > 0) {
                stepX = 0;
            }
            if (velY > 0 && stepY < 0 || velY < 0 && stepY > 0) {
                stepY = 0;
            }
            originX += stepX;
            originY += stepY;
            velX = stepX;
            velY = stepY;
        }
        // Clamping after every mode keeps the view within 0..maxX and 0..maxY whichever path ran.
        originX = GameCanvas.clamp(originX, 0, maxX);
        originY = GameCanvas.clamp(originY, 0, maxY);
        // Picks one of four fixed values for Actor.view by the horizontal band originX falls in.
        if (originX < 504) {
            Actor.view.cameraTargetX = 98;
            Actor.view.cameraTargetY = 496;
        } else if (originX < 1175) {
            Actor.view.cameraTargetX = 913;
            Actor.view.cameraTargetY = 768;
        } else if (originX < 1847) {
            Actor.view.cameraTargetX = 1440;
            Actor.view.cameraTargetY = 48;
        } else {
            Actor.view.cameraTargetX = 2256;
            Actor.view.cameraTargetY = 320;
        }
    }

    /**
     * Returns actual when its size is within target's. Otherwise it returns target's size plus 1,
     * or plus 2 when actual's size is 16 or more, with actual's sign. Actual 40 with target 3
     * gives 5; actual -10 with target 3 gives -4.
     */
    private static int clampDelta(int actual, int target) {
        if (Math.abs(actual) > Math.abs(target)) {
            actual = (actual < 0 ? -1 : 1) * (Math.abs(target) + (Math.abs(actual) < 16 ? 1 : 2));
        }
        return actual;
    }

    /**
     * The buffer is one 16-pixel cell wider and taller than the 176x208 view, 12 by 14 cells, so a
     * view that starts mid-cell still fits without overlapping itself.
     */
    private static void createBuffer() {
        bufferImage = Image.createImage(192, 224);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Draws only the cell columns and rows that entered the view since the last call, relying on
     * the wrap-around buffer to keep the rest, then copies the visible 176x208 window to the
     * screen. Cells are 16 pixels, so scroll 40 falls in cell 2.
     */
    private static void redrawDirtyTiles(int scrollX, int scrollY) {
        int cellX1 = scrollX >> 4;
        int cellY1 = scrollY >> 4;
        int cellX2 = scrollX + 176 >> 4;
        int cellY2 = scrollY + 208 >> 4;
        if (needsRedraw) {
            needsRedraw = false;
            GameCanvas.drawTileRegion(cellX1, cellY1, cellX2, cellY2);
            dirtyMinX = cellX1;
            dirtyMinY = cellY1;
            dirtyMaxX = cellX2;
            dirtyMaxY = cellY2;
        } else {
            int cx1;
            int cx2;
            int cy1;
            int cy2;
            // Scrolling right from cells 0..11 to 1..12 takes the else branch and draws column 12
            // alone. Scrolling left draws from the new left edge up to one before the old one.
            if (dirtyMinX != cellX1 || dirtyMaxX != cellX2) {
                if (dirtyMinX >= cellX1 && dirtyMaxX >= cellX2) {
                    cx1 = cellX1;
                    cx2 = dirtyMinX - 1;
                } else {
                    cx1 = dirtyMaxX + 1;
                    cx2 = cellX2;
                }
                GameCanvas.drawTileRegion(cx1, cellY1, cx2, cellY2);
                dirtyMinX = cellX1;
                dirtyMaxX = cellX2;
            }
            // Rows are handled after columns, so a diagonal scroll draws one new column strip and
            // one new row strip.
            if (dirtyMinY != cellY1 || dirtyMaxY != cellY2) {
                if (dirtyMinY >= cellY1 && dirtyMaxY >= cellY2) {
                    cy1 = cellY1;
                    cy2 = dirtyMinY - 1;
                } else {
                    cy1 = dirtyMaxY + 1;
                    cy2 = cellY2;
                }
                GameCanvas.drawTileRegion(cellX1, cy1, cellX2, cy2);
                dirtyMinY = cellY1;
                dirtyMaxY = cellY2;
            }
        }
        // the back buffer wraps around, so the visible area may come from up to four pieces
        int px1 = scrollX % 192;
        int py1 = scrollY % 224;
        int px2 = (scrollX + 176) % 192;
        int py2 = (scrollY + 208) % 224;
        // There is no wrap when the right edge lands after the left one. For scrollX 100, px1 is
        // 100 and px2 is 84, so the first piece is 92 pixels wide up to the buffer edge, and the
        // second, 84 wide, comes from buffer x 0 and goes to screen x 92.
        if (px2 > px1) {
            if (py2 > py1) {
                GameCanvas.blitClipped(px1, py1, 176, 208, 0, 0);
            } else {
                int gap = py2;
                GameCanvas.blitClipped(px1, py1, 176, 208 - gap, 0, 0);
                GameCanvas.blitClipped(px1, 0, 176, gap, 0, 208 - gap);
            }
        } else if (py2 > py1) {
            int gap = 176 - px2;
            GameCanvas.blitClipped(px1, py1, gap, 208, 0, 0);
            GameCanvas.blitClipped(0, py1, px2, 208, gap, 0);
        } else {
            int gap = 176 - px2;
            int gap2 = py2;
            GameCanvas.blitClipped(px1, py1, gap, 208 - gap2, 0, 0);
            GameCanvas.blitClipped(px1, 0, gap, gap2, 0, 208 - gap2);
            GameCanvas.blitClipped(0, py1, px2, 208 - gap2, 176 - px2, 0);
            GameCanvas.blitClipped(0, 0, px2, gap2, 176 - px2, 208 - gap2);
        }
        GameCanvas.canvasGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the inclusive cell rectangle into the wrap-around buffer. Each cell is two bytes, so
     * cell (3, 2) starts at byte (2*144+3)*2 = 582.
     */
    private static void drawTileRegion(int minX, int minY, int maxX, int maxY) {
        // the map is 144 cells wide, two bytes per cell: base tile and overlay tile
        int cellIndex = (minY * 144 + minX) * 2;
        // After reading maxX-minX+1 cells, skips the rest of the 144-cell row. For minX 3 and maxX
        // 14 that is 132 cells, or 264 bytes.
        int rowSkip = (143 - maxX + minX) * 2;
        // Despite its name, this is the buffer y of the row. It wraps at 224, just as x wraps at
        // 192.
        int startX = (minY << 4) % 224;
        int x = (minX << 4) % 192;
        for (int cy = minY; cy <= maxY; ++cy) {
            int xx = x;
            for (int cx = minX; cx <= maxX; ++cx) {
                int cursorIdx;
                byte idx0 = mapData[cellIndex++];
                byte idx1 = mapData[cellIndex++];
                int f1 = Painter.spriteFlags((idx0 & 0x80) != 0, (idx0 & 0x40) != 0);
                // The low six bits index a sheet five tiles across, so index 7 gives source (32,
                // 16). The top two bits are the flags passed to spriteFlags.
                int src0x = ((idx0 &= 0x3F) % 5 << 4);
                int src0y = idx0 / 5 << 4;
                bufferGraphics.setClip(xx, startX, 16, 16);
                // DirectGraphics flips the whole sheet, so the source offset is mirrored within
                // the sheet to keep the same tile. 180 flips both axes.
                if ((f1 & 0x2000) != 0 || f1 == 180) {
                    src0x = currentRow.getWidth() - src0x - 16;
                }
                if ((f1 & 0x4000) != 0 || f1 == 180) {
                    src0y = currentRow.getHeight() - src0y - 16;
                }
                if (f1 == 0) {
                    // The sheet is drawn shifted by the source offset with anchor 20, top-left, so
                    // the chosen tile sits at the origin before tileImage is copied into the cell.
                    GameCanvas.plainGraphics.drawImage(currentRow, -src0x, -src0y, 20);
                } else {
                    GameCanvas.directBuffer.drawImage(currentRow, -src0x, -src0y, 20, f1);
                }
                bufferGraphics.drawImage(tileImage, xx, startX, 20);
                // A byte of -1 means the cell has no overlay tile. Overlay sheets are eight tiles
                // across, so index 9 gives source (16, 16).
                if (idx1 != -1) {
                    cursorIdx = Painter.spriteFlags((idx1 & 0x80) != 0, (idx1 & 0x40) != 0);
                    int src1x = ((idx1 &= 0x3F) % 8 << 4);
                    int src1y = idx1 / 8 << 4;
                    if ((cursorIdx & 0x2000) != 0 || cursorIdx == 180) {
                        src1x = overlayImage.getWidth() - src1x - 16;
                    }
                    if ((cursorIdx & 0x4000) != 0 || cursorIdx == 180) {
                        src1y = overlayImage.getHeight() - src1y - 16;
                    }
                    if (cursorIdx == 0) {
                        GameCanvas.plainGraphics.drawImage(overlayImage, -src1x, -src1y, 20);
                    } else {
                        GameCanvas.directBuffer.drawImage(overlayImage, -src1x, -src1y, 20, cursorIdx);
                    }
                    bufferGraphics.drawImage(tileImage, xx, startX, 20);
                }
                xx += 16;
                // Buffer x wraps at 192 pixels, matching the modulo used when blitting.
                if (xx < 192) continue;
                xx -= 192;
            }
            cellIndex += rowSkip;
            startX += 16;
            if (startX < 224) continue;
            startX -= 224;
        }
    }

    /**
     * Copies the w by h buffer area at (sx, sy) to screen (dx, dy). The clip is reset on every
     * call because each piece intersects it with its own rectangle.
     */
    private static void blitClipped(int sx, int sy, int w, int h, int dx, int dy) {
        // In phase 101 only the band from y 24 to 184 is drawn.
        if (GameState.phase == 101) {
            GameCanvas.canvasGraphics.setClip(0, 24, 176, 160);
        } else {
            GameCanvas.canvasGraphics.setClip(0, 0, 176, 208);
        }
        GameCanvas.canvasGraphics.clipRect(dx, dy, w, h);
        GameCanvas.canvasGraphics.drawImage(bufferImage, dx - sx, dy - sy, 0);
    }

    /**
     * Builds eight tile blocks, each stored as row-major cells followed by width, height and one
     * trailing value. Even slots hold blank 1x1 blocks; the others hold a colour block and a name
     * for each of the two selections.
     */
    private static void buildSlots() {
        short[][] slots = new short[8][];
        slots[0] = new short[3];
        slots[0][0] = 0;
        slots[0][1] = 0;
        slots[0][2] = 1;
        slots[1] = new short[133];
        slots[1][130] = 13;
        slots[1][131] = 10;
        slots[1][132] = 1;
        // Each colour block is 13 by 10 = 130 entries, so selection 2 copies from offset (2+1)*130
        // = 390. When playMode is not 0, the selection indexes byteBuffer first.
        System.arraycopy(colorIndices, ((playMode == 0 ? selection[0] : (int)byteBuffer[selection[0]]) + 1) * 13 * 10, slots[1], 0, 130);
        // Doubling leaves the first cell value unchanged, so it can be read as firstColor.
        slots[1] = GameCanvas.scaleTiles(slots[1], 2);
        slots[2] = new short[3];
        slots[2][0] = 0;
        slots[2][1] = 0;
        slots[2][2] = 1;
        short firstColor = slots[1][0];
        if (playMode == 0) {
            slots[3] = GameCanvas.buildNameTiles(dbNames[selection[0]], 1, firstColor);
        } else {
            slots[3] = GameCanvas.buildNameTiles(dbNames[byteBuffer[selection[0]]], 1, firstColor);
        }
        slots[4] = new short[3];
        slots[4][0] = 0;
        slots[4][1] = 0;
        slots[4][2] = 1;
        slots[5] = new short[133];
        slots[5][130] = 13;
        slots[5][131] = 10;
        slots[5][132] = 1;
        System.arraycopy(colorIndices, ((playMode == 0 ? selection[1] : (int)byteBuffer[selection[1]]) + 1) * 13 * 10, slots[5], 0, 130);
        slots[5] = GameCanvas.scaleTiles(slots[5], 2);
        slots[6] = new short[3];
        slots[6][0] = 0;
        slots[6][1] = 0;
        slots[6][2] = 1;
        short secondColor = slots[5][0];
        if (playMode == 0) {
            slots[7] = GameCanvas.buildNameTiles(dbNames[selection[1]], 1, secondColor);
        } else {
            slots[7] = GameCanvas.buildNameTiles(dbNames[byteBuffer[selection[1]]], 1, secondColor);
        }
        GameCanvas.buildTileCache(slots);
        GameCanvas.setScreenLayer(0, 2);
    }

    /**
     * Expects readDimensions to set gridH to the column count and rowCount to the row count. A 13
     * by 10 block at scale 2 becomes 26 by 20: 520 cells plus 3 trailing entries.
     */
    private static short[] scaleTiles(short[] rawTiles, int scale) {
        GameCanvas.readDimensions(rawTiles);
        int newW = GameCanvas.gridH * scale;
        int newH = GameCanvas.rowCount * scale;
        short[] result = new short[newW * newH + 3];
        result[newW * newH] = (short)newW;
        result[newW * newH + 1] = (short)newH;
        result[newW * newH + 2] = rawTiles[rawTiles.length - 1];
        for (int ty = 0; ty < GameCanvas.rowCount; ++ty) {
            for (int tx = 0; tx < GameCanvas.gridH; ++tx) {
                short val = rawTiles[tx + ty * GameCanvas.gridH];
                int baseX = tx * scale;
                int baseY = ty * scale;
                for (int dy = 0; dy < scale; ++dy) {
                    for (int dx = 0; dx < scale; ++dx) {
                        int idx = baseX + dx + (baseY + dy) * newW;
                        result[idx] = (short)val;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Narrows every block to bytes. Cell values, width and height must fit a signed byte or they
     * wrap, so 200 becomes -56.
     */
    private static void buildTileCache(short[][] slots) {
        for (int i = 0; i < 8; ++i) {
            GameCanvas.readDimensions(slots[i]);
            GameCanvas.cachedTiles[i] = new byte[GameCanvas.gridH * GameCanvas.rowCount + 3];
            GameCanvas.cachedTiles[i][GameCanvas.gridH * GameCanvas.rowCount] = (byte)GameCanvas.gridH;
            GameCanvas.cachedTiles[i][GameCanvas.gridH * GameCanvas.rowCount + 1] = (byte)GameCanvas.rowCount;
            GameCanvas.cachedTiles[i][GameCanvas.gridH * GameCanvas.rowCount + 2] = (byte)slots[i][slots[i].length - 1];
            for (int cy = 0; cy < GameCanvas.rowCount; ++cy) {
                for (int cx = 0; cx < GameCanvas.gridH; ++cx) {
                    short s0 = slots[i][cx + cy * GameCanvas.gridH];
                    GameCanvas.cachedTiles[i][cx + cy * GameCanvas.gridH] = (byte)s0;
                }
            }
        }
    }
}
