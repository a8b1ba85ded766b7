import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static int pixelX;
    public static int frameCount;

    private static boolean ready = true;

    public static long frameTime = 0L;

    public static long tickCount = 0L;

    public static int blinkTick = 0;

    private static Graphics canvasGraphics;

    public static DirectGraphics directGraphics = null;

    public static boolean busy;
    static boolean needsRedraw2;

    public static String[] strings;
    private static byte[] packedData;
    static int chosenCell;
    private static int[] cellLinks;

    static int[][][] frames;
    public static int[][][] levelData;

    public static int[][][] effectFrames;
    public static final int[] frameSizes = {11, 390};

    public static byte[][] board;
    private static int cursorPos;
    private static int cursorMax;
    private static int[] pixelBuffer;
    public static int nextState;
    private static int pendingState;
    public static int listOffset;
    private static Image cursorImage;
    private static Image cardBackImage;
    private static Image buttonImage;
    private static int coins;
    private static String statusText2;
    private static int barY2;
    public static byte cellValue;
    public static int bgOffset;
    public static int cycleCounter;
    private static int cameraMode;
    public static long elapsedTime;
    public static int seconds;
    public static int lastSeconds;
    public static int cursorIndex;
    // camera top-left X
    protected static int originX;
    // camera top-left Y
    protected static int originY;
    static byte[][] cachedTiles;
    static int gridX;
    static int frameIndex;
    static int gridW;
    static long nextUpdateTime;
    static int gridH;
    static int rowCount;
    // 50x20 cells: low five bits pick the sprite, the top three bits its variant
    static byte[] cellBytes;
    // packed (x << 8 | y) positions of the cells still to be revealed
    static short[] cellOrder;
    static int colCount;
    static Image[] spriteImages;
    static long nextMoveTime;
    // x, y pairs
    static final short[] spawnPoints;
    // 60 particle X positions
    static final short[] particleX;
    // 60 particle Y positions
    static final short[] particleY;
    // 60 per-particle downward drift
    static final byte[] particleVy;
    // 60 per-particle rightward drift
    static final byte[] particleVx;
    // current global rightward drift
    static int windSpeed;
    // frames left until the drift changes
    static int inputMode;
    // 60 particle colors
    static final int[] particleColor;
    private static int skipCounter;
    static boolean overlayActive;
    public static int panelX;
    public static int panelY;
    public static boolean flashing;

    static byte[][] stringBlocks;
    static final byte[] charWidths;
    static final byte[] letterSpacing;
    static final byte[] spaceWidth;
    static final byte[] widthTable;
    static final byte[] charCodes;
    static final byte[] glyphIndex;
    static final boolean[] flipVertical;

    public static int barX2;
    public static int barLeft;
    public static boolean showBar;
    public static int subState;
    public static int colorFill;
    public static int colorAlt;
    private static Random random;
    public static int bonusA;
    public static int bonusB;
    public static int roundB;
    public static int passCount;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int draws;
    public static int columnBonus;
    public static int fuelLevel;
    public static int cheatLevel;
    public static int colorFlag;

    // Renders the upper-cased text into a pixel buffer; the last three entries hold width, height and tag
    private static short[] buildText(String text, int tag, int fill) {
        int textWidth = measureWidth(text.toUpperCase());
        // The width is at least 13, plus one margin column on each side; text 20 px wide gives 22
        // columns.
        int cols = (textWidth > 13 ? textWidth : 13) + 2;
        // charWidths[0] serves as the glyph height here, at least 10, plus 8 rows of margin.
        int rows = (charWidths[0] > 10 ? (int) charWidths[0] : 10) + 8;
        short[] image = new short[cols * rows + 3];
        int size = cols * rows;
        image[size] = (short) cols;
        image[size + 1] = (short) rows;
        image[size + 2] = (short) tag;
        int offset;
        int penX;
        int len;
        if (fill == 0) {
            // A fill of 0 means the default background value 0x09.
            for (offset = 0; offset < size; offset++) image[offset] = 0x09;
        } else {
            for (offset = 0; offset < size; offset++) image[offset] = (short) fill;
        }
        // Centres the glyph row vertically and the text horizontally.
        offset = rows / 2 - charWidths[0] / 2;
        penX = cols / 2 - textWidth / 2;
        String upper = text.toUpperCase();
        len = upper.length();
        for (int pos = 0; pos < len; pos++) {
            char ch = upper.charAt(pos);
            int index = charToIndex(ch);
            int base = penX + offset * cols;
            if (index == -1) {
                int punctIdx = ":.-',%#?\u00bf/!\u00a1@*".indexOf(ch);
                int langIdx;
                int finalIdx;
                if (punctIdx != -1) {
                    // Glyph bitmaps have a row stride of frameSizes[0] (11).
                    int pixels2 = charWidths[0] * frameSizes[0];
                    for (langIdx = 0; langIdx < pixels2; langIdx++) {
                        // A non-zero alpha byte marks an opaque pixel, which is written as 0.
                        if ((levelData[36 + punctIdx][0][langIdx] & 0xFF000000) != 0)
                            image[base + langIdx % frameSizes[0] + langIdx / frameSizes[0] * cols] = 0x00;
                    }
                    // Punctuation glyphs follow the 36 letter and digit glyphs.
                    penX += stringBlocks[0][36 + punctIdx] + 1;
                } else if ((finalIdx = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch)) != -1 ||
                        (finalIdx = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch - ' ')) != -1) {
                    // accented letter: base glyph plus a mark above or below it
                    langIdx = charCodes[finalIdx] - 'A';
                    int topW = charWidths[0];
                    int topPix = topW * frameSizes[0];
                    for (int p = 0; p < topPix; p++) {
                        int px2 = levelData[langIdx][0][p];
                        if ((px2 & 0xFF000000) != 0) image[base + p % frameSizes[0] + p / frameSizes[0] * cols] = 0x00;
                    }
                    int dist = widthTable[0];
                    int botPix = dist * frameSizes[0];
                    for (int p = 0; p < botPix; p++) {
                        int px3 = effectFrames[glyphIndex[finalIdx]][0][p];
                        if ((px3 & 0xFF000000) != 0) {
                            int dst;
                            // An unflipped mark goes under the glyph; a flipped one goes dist rows
                            // above its top.
                            if (!flipVertical[finalIdx])
                                dst = base + p % frameSizes[0] + (p / frameSizes[0] + charWidths[0]) * cols;
                            else
                                dst = base + p % frameSizes[0] + (p / frameSizes[0] - dist) * cols;
                            image[dst] = 0x00;
                        }
                    }
                    penX += stringBlocks[0][langIdx] + letterSpacing[0];
                } else {
                    penX += spaceWidth[0];
                }
            } else {
                int pixels = charWidths[0] * frameSizes[0];
                for (int i = 0; i < pixels; i++) {
                    int p = levelData[index][0][i];
                    if ((p & 0xFF000000) != 0) image[base + i % frameSizes[0] + i / frameSizes[0] * cols] = 0x00;
                }
                penX += stringBlocks[0][index] + letterSpacing[0];
            }
        }
        return image;
    }

    // Advances the cell reveal of the next frame; moves on once it is complete
    private static void stepCells() {
        // A zero-sized current frame skips the wait.
        if (frameTime >= nextUpdateTime || gridH == 0 || rowCount == 0) {
            int nextFrame = nextFrameIndex();
            byte[] newFrame = cachedTiles[nextFrame];
            // The last byte is the reveal mode. Only mode 1 ever reports completion, so only then
            // does gridX advance.
            if (stepCellOrder(newFrame, newFrame[newFrame.length - 1])) {
                nextUpdateTime = frameTime + 50L;
                gridX = nextFrame;
                prepareCellOrder(cachedTiles[gridX]);
            }
        }
    }

    // Fills the whole cell grid from the given frame at once
    private static void loadCellGrid(byte[] cells) {
        int offset = 0;
        prepareCellOrder(cells);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 50; x++) {
                if (x < gridH && y < rowCount)
                    setCell(x, y, cells[offset++]);
                else
                    setCell(x, y, -1);
            }
        }
    }

    // Selects the frame range (first frame, frame count) and shows its first frame
    static void selectCell(int x, int y) {
        nextUpdateTime = frameTime + 50L;
        frameIndex = x;
        gridW = y;
        gridX = frameIndex;
        loadCellGrid(cachedTiles[gridX]);
    }

    /**
     * Same trailer layout as buildText output: width and height sit just before the tag.
     */
    private static void applyGridSize(short[] ss) {
        gridH = ss[ss.length - 3];
        rowCount = ss[ss.length - 2];
    }

    // Takes the frame size and lists every cell position covered by this or the next frame
    private static void prepareCellOrder(byte[] cells) {
        // Each frame holds width × height cell bytes followed by a trailer of width, height and
        // reveal mode in its last three bytes.
        gridH = cells[cells.length - 3];
        rowCount = cells[cells.length - 2];
        byte[] next = cachedTiles[nextFrameIndex()];
        if (next != null) {
            int nextW = next[next.length - 3];
            int nextH = next[next.length - 2];
            // Covers the larger of both sizes so cells outside the next frame get cleared too; a
            // 10x5 frame followed by an 8x6 one lists 10x6 = 60 positions.
            if (nextW < gridH) nextW = gridH;
            if (nextH < rowCount) nextH = rowCount;
            colCount = nextW * nextH;
            for (int i = 0; i < colCount; i++) {
                // x goes in the high byte and y in the low byte; both stay under 256 because the
                // grid is only 50x20.
                cellOrder[i] = (short) ((i % nextW) << 8 | (i / nextW) & 0xFF);
            }
        }
    }

    // Frame after the current one, wrapping within the selected range
    private static int nextFrameIndex() {
        // With frameIndex 4 and gridW 3 the sequence is 4, 5, 6, 4, ...
        return gridX < frameIndex + gridW - 1 ? gridX + 1 : frameIndex;
    }

    // In mode 1 reveals up to 30 random cells of the frame; true once no cell is left
    private static boolean stepCellOrder(byte[] cells, int mode) {
        int cellW = cells[cells.length - 3];
        int cellH = cells[cells.length - 2];
        if (mode == 1) {
            for (int n = 0; n < 30; n++) {
                if (colCount <= 0) return true;
                // The picked entry is removed by shifting the rest down, which keeps the
                // unrevealed list dense, so every pick hits a cell not yet set.
                int pick = randomRange(0, colCount - 1);
                int x = cellOrder[pick] >> 8 & 0xFF;
                int y = cellOrder[pick] & 0xFF;
                if (x < cellW && y < cellH)
                    setCell(x, y, cells[x + y * cellW]);
                else
                    setCell(x, y, -1);
                for (int j = pick + 1; j < colCount; j++)
                    cellOrder[j - 1] = cellOrder[j];
                colCount--;
            }
        }
        return false;
    }

    // Stores a cell with a random sprite variant in its top bits; -1 clears it
    private static void setCell(int x, int y, int value) {
        if (value != -1) {
            // Variant 0..2 goes in bits 5-7; the value itself must fit in the low five bits.
            int bg = randomRange(0, 2);
            value = bg << 5 | value;
        }
        cellBytes[x + y * 50] = (byte) value;
    }

    // Draws the cell grid in a slanted layout, skipping cells outside the visible area
    private static void drawCellGrid(int baseX, int baseY) {
        int cellW = 7;
        int cellH = 4;
        int by2;
        for (int row = 0; row < 20; row++) {
            // Each row shifts 3 px right and 3 px down, and each column shifts 6 px right and 2 px
            // up.
            int rowX = baseX + 3 * row;
            int rowY = baseY + 3 * row;
            by2 = row * 50;
            for (int col = 0; col < 50; col++) {
                int cell = cellBytes[col + by2];
                if (cell != -1) {
                    int px = rowX + 6 * col;
                    int py = rowY - 2 * col;
                    // Screen 101 draws only inside the 176-wide band from y 24 to 184. Other
                    // screens also accept any cell whose height overlaps 0..208.
                    if ((px < 176 && px + cellW >= 0 && py < 24 + 160 && py + cellH >= 24) ||
                            (GameState.screen != 101 && py < 208 && py + cellH >= 0)) {
                        Painter.drawRegion(
                                canvasGraphics, spriteImages[(cell & 31) >> 0],
                                ((cell & 224) >> 5) * cellW, 0, cellW, cellH, 0, px, py
                        );
                    }
                }
            }
        }
    }

    // Moves the ambient actor to a new random point once its wait is over
    private static void pickCameraTarget() {
        if (frameTime >= nextMoveTime) {
            if (GameState.screen == 101 && originY + 208 < 320) {
                Actor.ambient.mapX = randomRange(originX, originX + 176 - 1);
                Actor.ambient.mapY = randomRange(originY, originY + 208 - 1);
                unprojectPoint(Actor.ambient.mapX, Actor.ambient.mapY);
                // The bounds test reads pixelX and frameCount left by the unprojection. On failure
                // nextMoveTime is not advanced, so a new point is tried next frame.
                if (-528 >= pixelX || pixelX >= 528 || -672 >= frameCount || frameCount >= -426)
                    return;
                nextMoveTime = frameTime + randomRange(1, 5);
                Actor.ambient.setAnimation(0, true);
            } else {
                int startIdx;
                int count;
                // Each originX band owns a slice of spawn pairs: 0-2, 3-11, 12-17, 18-23, 24-31.
                if (GameState.screen == 101) {
                    startIdx = 0;
                    count = 3;
                } else if (originX < 504) {
                    startIdx = 24;
                    count = 8;
                } else if (originX < 1175) {
                    startIdx = 3;
                    count = 9;
                } else if (originX < 1847) {
                    startIdx = 18;
                    count = 6;
                } else {
                    startIdx = 12;
                    count = 6;
                }
                int pickIdx = randomRange(startIdx, startIdx + count - 1);
                Actor.ambient.mapX = spawnPoints[pickIdx * 2 + 0];
                Actor.ambient.mapY = spawnPoints[pickIdx * 2 + 1];
                nextMoveTime = frameTime + randomRange(1, 5);
                Actor.ambient.setAnimation(0, true);
            }
        }
    }

    // Gives the 60 particles random positions, drifts and colors
    private static void initParticles() {
        for (int i = 0; i < 60; i++) {
            // nextInt() % 100 is -99..99, so starting positions can be negative. X gets corrected
            // on the first update; Y only reaches the screen as it drifts down.
            particleX[i] = (short) (random.nextInt() % 100 * 176 / 100);
            particleY[i] = (short) (random.nextInt() % 100 * 208 / 100);
            // Integer division gives a downward drift of 1..11.
            particleVy[i] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
            // Gives -1..7 at first; updateParticles clamps it to 0..5.
            particleVx[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
            particleColor[i] = randomRange(0, 16777215);
        }
    }

    // Moves the particles with their drift and the wind, then draws them
    private static void updateParticles() {
        int seed = 0;
        if (inputMode > 1) {
            --inputMode;
        } else {
            // The drift holds for 121..279 frames before changing.
            inputMode = 200 + random.nextInt() % 100 * 80 / 100;
            // The wind ranges -9..9, so it can push particles left.
            windSpeed = random.nextInt() % 100 / 10;
        }
        for (int i = 0; i < 60; i++) {
            // A fresh seed every 9 particles, since an int has at most 10 decimal digits.
            if (i % 9 == 0) seed = random.nextInt();
            particleY[i] += particleVy[i];
            if (particleY[i] > 208) particleY[i] = 0;
            particleX[i] = (short) (particleX[i] + (particleVx[i] + windSpeed));
            if (particleX[i] > 176) particleX[i] = 0;
            if (particleX[i] < 0) particleX[i] += 176;
            // each decimal digit of the seed nudges one particle's drift
            int digit = seed % 10;
            seed /= 10;
            // A negative seed yields digits -9..0. Such a seed never speeds particles up and slows
            // them more often.
            if (digit > 8) ++particleVx[i];
            if (digit < 2) --particleVx[i];
            if (particleVx[i] < 0) particleVx[i] = 0;
            // Overshoot resets to 4, not to the limit 5.
            if (particleVx[i] > 5) particleVx[i] = 4;
            canvasGraphics.setColor(particleColor[i]);
            int w = randomRange(1, 4);
            int h = randomRange(1, 4);
            canvasGraphics.fillRect(particleX[i], particleY[i], w, h);
        }
    }

    // Sorts the visible actors by depth, draws them with trails and overlay, then updates them
    private static void renderEntities() {
        Actor le;
        resetRecording();
        Actor.drawCount = 0;
        int savedX = 0;
        int savedY = 0;
        for (int i = 0; i < Actor.count; i++) {
            le = Actor.all[i];
            if (le.layer == 3) continue;
            le.updateView(originX, originY);
            // Role 2 actors are sorted even when not visible.
            if (!le.visible && le.role != 2) continue;
            // Layer 2 is drawn at once, before the sorted actors, so it appears behind them.
            if (le.layer == 2) {
                le.draw(canvasGraphics, originX, originY);
            } else {
                // The role 2 actor is sorted at the anchor position; the saved values are written
                // back onto Actor.tracked.
                if (le.role == 2) {
                    savedX = le.mapX;
                    savedY = le.mapY;
                    le.mapX = Actor.anchorX;
                    le.mapY = Actor.anchorY;
                    if (GameEngine.shiftUp) --le.mapY;
                }
                if (subState == 2 || subState == 1) {
                    if (le.role == 0) {
                        GameEngine player = (GameEngine) le;
                        if (player.controls.state == 1 && player.heldItem != 0) continue;
                    }
                }
                int insertAt;
                // Insertion sort by ascending mapY, so actors lower on screen draw later and in
                // front. Equal mapY keeps list order.
                for (insertAt = 0; insertAt < Actor.drawCount && Actor.sorted[insertAt].mapY < le.mapY; ++insertAt) ;
                for (int shift = Actor.drawCount; shift > insertAt; --shift) {
                    Actor.sorted[shift] = Actor.sorted[shift - 1];
                }
                Actor.sorted[insertAt] = le;
                Actor.drawCount++;
            }
        }
        Actor.tracked.mapX = savedX;
        Actor.tracked.mapY = savedY;
        // Only beyond ±135168, the same X used for the side indicator, does the depth order get
        // overridden.
        if (Actor.tracked.worldX > 135168 || Actor.tracked.worldX < -135168) {
            int playerSlot = -1;
            int enemySlot = -1;
            for (int k = 0; k < Actor.drawCount; ++k) {
                le = Actor.sorted[k];
                if (le.role == 3) playerSlot = k;
                else if (le.role == 2) enemySlot = k;
            }
            if (playerSlot != -1 && enemySlot != -1) {
                // The tracked actor is drawn before the role 3 actor unless trackedInFront(), and
                // after it if so.
                if (playerSlot < enemySlot) {
                    if (!Actor.trackedInFront()) {
                        for (int k = enemySlot; k > playerSlot; --k)
                            Actor.sorted[k] = Actor.sorted[k - 1];
                        Actor.sorted[playerSlot] = Actor.tracked;
                    }
                } else if (Actor.trackedInFront()) {
                    for (int k = enemySlot; k < playerSlot; ++k)
                        Actor.sorted[k] = Actor.sorted[k + 1];
                    Actor.sorted[playerSlot] = Actor.tracked;
                }
            }
        }
        if (showBar) {
            int sideX;
            if (GameState.current.rightSide) sideX = 135168;
            else sideX = -135168;
            // Linear interpolation: a bar offset of 0 gives startY and 45 gives endY.
            int sideY = GameEngine.startY + (GameEngine.endY - GameEngine.startY) * (barX2 - barLeft) / 45;
            Actor.indicator.setAnimation(GameState.current.rightSide ? 23 : 24, true);
            projectPoint(sideX, sideY, 0);
            // The projected position is read back from pixelX and frameCount.
            Actor.indicator.mapX = pixelX;
            Actor.indicator.mapY = frameCount;
            Actor.indicator.draw(canvasGraphics, originX, originY);
        }
        for (int index = 0; index < Actor.drawCount; index++) {
            if (Actor.sorted[index].role == 2) {
                if ((Actor.trailEnabled && flashing && GameEngine.activePlayer.controls.pending == 0) || overlayActive) {
                    // draws the stored past positions behind the actor, then restores its state
                    Actor.drawingTrail = true;
                    le = Actor.sorted[index];
                    int saveA = le.worldX;
                    int saveB = le.worldY;
                    int saveC = le.worldZ;
                    int saveAt = le.frame;
                    int saveAu = le.frameTimer;
                    // The oldest trail entry gets the highest animation index; no trail is drawn
                    // while effectType is 7.
                    for (int frame = 0; frame < Actor.trailLength && Actor.effectType != 7; frame++) {
                        int slot = frame;
                        le.worldX = Actor.trailPositions[slot * Actor.trailStride];
                        le.worldY = Actor.trailPositions[slot * Actor.trailStride + 1];
                        le.worldZ = Actor.trailPositions[slot * Actor.trailStride + 2];
                        if ((Actor.effectType == 9 && (GameEngine.activePlayer.powerFlags & 2) != 0) ||
                                (Actor.effectType == 1 && (GameEngine.activePlayer.powerFlags & 8) != 0) ||
                                (Actor.effectType == 2 && (GameEngine.activePlayer.powerFlags & 4) != 0) ||
                                (GameEngine.partner != null && (GameEngine.partner.powerFlags & 1) != 0) ||
                                overlayActive) {
                            le.setAnimation(5 + Actor.trailLength - frame - 1, true);
                        } else {
                            le.setAnimation(1 + Actor.trailLength - frame - 1, true);
                        }
                        le.updateView(originX, originY);
                        le.draw(canvasGraphics, originX, originY);
                    }
                    le.worldX = saveA;
                    le.worldY = saveB;
                    le.worldZ = saveC;
                    le.setAnimation(0, true);
                    // Frame and timer are restored after setAnimation(0) so the actor resumes
                    // where it was.
                    le.frame = saveAt;
                    le.frameTimer = saveAu;
                    le.updateView(originX, originY);
                    Actor.drawingTrail = false;
                }
            }
            Actor.sorted[index].draw(canvasGraphics, originX, originY);
        }
        if (overlayActive) {
            Actor.overlay.draw(canvasGraphics, originX, originY);
            Actor.overlay.update();
            if (((Actor) Actor.overlay).finished) {
                overlayActive = false;
            }
        }
        if (busy) {
            for (int index = 0; index < Actor.count; ++index) {
                if ((le = Actor.all[index]).role == 2) {
                    // the faster this actor moves, the more often it is updated
                    int speed;
                    if ((speed = (Math.abs(le.velX) + Math.abs(le.velY) + Math.abs(le.velZ))) > 1024) {
                        speed = 1024;
                    }
                    // Speed 0 gives interval 10 and speed 1024 gives -6. Below speed 192 the
                    // interval is 8 or more, so such actors never update here.
                    int interval = 10 - (speed >> 6);
                    // One skip counter is shared by all role 2 actors.
                    if (skipCounter++ >= interval) {
                        if (interval < 8) {
                            skipCounter = 0;
                            le.update();
                        }
                    }
                } else if (le.layer != 3) {
                    le.update();
                }
            }
        }
        commitRecording();
        if (GameState.screen == 101 || GameState.screen == 1 || GameState.ambientVisible) {
            Actor.ambient.update();
            Actor.ambient.draw(canvasGraphics, originX, originY);
        }
    }

    // Draws a 9x7 region of the second painter image near the bottom-left corner
    private static void drawSplash() {
        Painter.drawRegion(canvasGraphics, Painter.images[1], 94, 15, 9, 7, 180, 1, 199);
    }
}
