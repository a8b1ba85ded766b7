import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int gameState;
    private static Graphics canvasGraphics;
    private static final int lineHeight = Font.getDefaultFont().getHeight() + 2;
    public static boolean busy;
    private static Image auxImage;
    public static String[] strings;
    private static final byte[] offsetsY = {30, 24, 37, 23, 32, 24, 29};
    private static final byte[] digitHeights = {75, 71, 75, 73, 78, 77, 78};
    static int[][][] frames;
    public static int frame;
    private static int pendingState;
    private static int inputValue;
    private static Image backgroundImage3;
    public static boolean enabled;
    public static int animFrame;
    public static int blinkCount;
    public static int scrollX;
    public static int cycleCounter;
    public static int fuelLevel;
    private static boolean cleanupDone;
    static int gridX;
    static final byte[] charWidths;
    public static int menuIndex;
    private static int round;
    private static int playMode;
    private static int variant;
    private static int variant2;
    private static int unlockBits;
    private static boolean go2006Mode;
    private static int altMode;

    private static void paintFrame() {
        animFrame++;
        fillScreen(0xFFFFFF);

        if (!cleanupDone || animFrame < 982) {
            // slidePos grows 8.8 px per blinkCount step. At blinkCount 5 it is 44, so the masks at
            // 58+44 and 146-44 both reach row 102 and the 88-pixel band closes on its middle line.
            int slidePos = (blinkCount * 88) / 10;
            canvasGraphics.drawImage(backgroundImage3, 0, 60, 0);

            if (cleanupDone && animFrame >= 18) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 58, 176, 88);

                // f indexes the 7-entry offset and height tables, so variant2 must stay in 0..6
                // and variant in 0..1.
                int f = go2006Mode ? 4 : (playMode == 1 ? variant2 : 5 + variant);
                // The sprite is vertically centred: a height of 75 gives (208-75)>>1 = 66.
                drawClippedSprite(frames[f][2], 88, (208 - digitHeights[f]) >> 1, offsetsY[f], digitHeights[f], f);

                if (animFrame > 29 && animFrame < 972) {
                    frame = -1;
                    int h = drawMultilineText(strings[162], 20, 146 - 4 * (animFrame - 18 - 11),
                            lineHeight + 4, 0, 4, 2, -1);
                    frame = 0x71;
                    // Once the bottom of the scrolled text block (its top plus h rows of
                    // lineHeight+4) rises above row 48, skip straight to the closing phase at 972.
                    if (146 - 4 * (animFrame - 18 - 11) + h * (lineHeight + 4) < 48) {
                        animFrame = 972;
                    }
                }
            } else {
                for (int y = 0; y < 88; y += 3) {
                    // In the closing phase the grid lines thicken from 1 to 3 px, changing every 6
                    // frames.
                    for (int i = 0; i <= (!cleanupDone ? 0 : (animFrame / 6) % 3); i++) {
                        canvasGraphics.drawLine(0, 58 + y + i, 208, 58 + y + i);
                    }
                }
                for (int x = 0; x < 208; x += 3) {
                    for (int i = 0; i <= (!cleanupDone ? 0 : (animFrame / 6) % 3); i++) {
                        canvasGraphics.drawLine(0 + x + i, 58, 0 + x + i, 146);
                    }
                }

                if (cleanupDone) {
                    int f = go2006Mode ? 4 : (playMode == 1 ? variant2 : 5 + variant);
                    drawClippedSprite(frames[f][2], 88, (208 - digitHeights[f]) >> 1, offsetsY[f], digitHeights[f], f);
                } else {
                    int f = go2006Mode ? 4 : (playMode == 1 ? variant2 : 5 + variant);
                    drawClippedSprite(frames[f][0], 88, (208 - digitHeights[f]) >> 1, offsetsY[f], digitHeights[f], f);
                }
            }

            canvasGraphics.setClip(0, 58, 176, 88);
            drawOverlay();
            canvasGraphics.setColor(0xFFFFFF);

            if (!cleanupDone || animFrame < 106) {
                // Counting wave 0..7 and back to 1, the title bobs every two frames.
                int wave = (animFrame >> 1) % 14;

                // During the first 9 intro frames, a prefix of (t+1)/3 letters sits in place. The
                // next letter steps in from x 147 and then 118 before joining it, so strings[160]
                // needs at least 3 characters here.
                if (!cleanupDone && animFrame < 9) {
                    int t = (animFrame - 0) / 1;
                    canvasGraphics.setClip(0, 99, 176, charWidths[0]);
                    if ((t + 1) / 3 > 0) {
                        drawText(canvasGraphics, strings[160].substring(0, (t + 1) / 3), 88, 99, 1, 1);
                    }
                    canvasGraphics.setClip(0, 99, 176, charWidths[0]);
                    if (t % 3 != 2) {
                        drawText(canvasGraphics, strings[160].substring(0 + t / 3, 1 + t / 3),
                                176 - 29 * (1 + (animFrame - 0) / 1 % 3), 99, 1, 1);
                    }
                } else {
                    canvasGraphics.setClip(0, 99, 176, charWidths[0]);
                    drawText(canvasGraphics, strings[160],
                            85 + (cleanupDone ? 0 - 29 * animFrame : (wave < 7 ? wave - 1 : 16 - wave)),
                            99, 1, 2);

                    canvasGraphics.setClip(0, 99, 176, charWidths[0]);
                    drawText(canvasGraphics, strings[160],
                            85 + (cleanupDone ? 1 - 29 * animFrame : (wave < 7 ? wave + 1 : 15 - wave)),
                            99, 1, 2);

                    canvasGraphics.setClip(0, 99, 176, charWidths[0]);
                    drawText(canvasGraphics, strings[160],
                            85 + (cleanupDone ? 0 - 29 * animFrame : (wave < 7 ? wave : 14 - wave)),
                            99, 1, 1);
                }
            }

            canvasGraphics.setColor(0xFFFFFF);
            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.fillRect(0, 0, 176, 58 + slidePos);
            canvasGraphics.fillRect(0, 146 - slidePos, 176, 62 + slidePos);

            canvasGraphics.setColor(0xFF9E00);
            canvasGraphics.drawLine(0, 58 + slidePos, 176, 58 + slidePos);
            canvasGraphics.drawLine(0, 146 - slidePos, 176, 146 - slidePos);

            canvasGraphics.setClip(0, 198, 176, 5);
            drawText(canvasGraphics, strings[104], 6, 195, 4, 2);
        }

        // The intro phase loops here. The timeline below runs only after cleanupDone is set.
        if (!cleanupDone) {
            return;
        }

        // On the even frames of 972..981, blinkCount rises to 5, which closes the band.
        if (animFrame >= 972 && animFrame < 982 && animFrame % 2 == 0) {
            blinkCount++;
        }

        if (animFrame >= 982 && animFrame < 999) {
            canvasGraphics.setColor(0xFF9E00);
            // The clip width scrollX reveals strings[118] from the left. At 17 px per frame it
            // covers all 176 px within 11 of the 17 frames.
            canvasGraphics.setClip(0, 102 - charWidths[0] / 2, 0 + scrollX, charWidths[0]);
            drawText(canvasGraphics, strings[118], 88, 102 - charWidths[0] / 2, 1, 1);

            canvasGraphics.setClip(0, 102 - charWidths[0] / 2, 176, charWidths[0]);
            canvasGraphics.drawLine(0 + scrollX, 102, 176, 102);
            scrollX += 17;
        }

        // The first frame past 999 commits once. commitSelection resets animFrame and clears
        // cleanupDone.
        if (animFrame > 999) {
            commitSelection();
        }
    }

    private static void commitSelection() {
        boolean unlocked = false;
        // Take the first unlocked slot among 16..23 and clear its bit
        for (int slotIdx = 16; slotIdx < 24; slotIdx++) {
            // The test uses index 32+slotIdx, while the cleared bit is slotIdx itself.
            if (isUnlocked(32 + slotIdx)) {
                unlockBits &= ~(1 << slotIdx);
                inputValue = 32 + slotIdx;
                buildUnit(1, inputValue, 0);
                saveLockState(true);
                unlocked = true;
                break;
            }
        }
        recordPlacement();
        if (unlocked) {
            // Screen 130 is shown first, with 125 queued to follow it.
            pendingState = 125;
            setScreen(130);
        } else {
            setScreen(125);
        }
        round = 0;
        altMode = 0;
        saveGame(true,
                playMode == 1 ? "cup_sav" + variant2 : "league_sav" + variant);
        resetAnimation();
        // The next paintFrame call restarts the intro phase.
        cleanupDone = false;
    }

    public static void resetAnimation() {
        animFrame = 0;
        scrollX = 0;
        blinkCount = 0;
    }

    /**
     * Only the first occurrence is replaced. The source comes back unchanged if search is absent.
     */
    public static String replaceFirst(String source, char search, String replacement) {
        StringBuffer sb = new StringBuffer(source);
        int index = source.indexOf(search);
        if (index != -1) {
            sb.deleteCharAt(index);
            return sb.insert(index, replacement).toString();
        }
        return source;
    }

    /**
     * Uses integer division, truncating toward zero, and throws ArithmeticException when y2*x1
     * equals y1*x2. For example, (1,2,3,4) gives -6/2 = -3.
     */
    private static int intersectX(int y1, int x1, int y2, int x2) {
        return y1 * y2 * (x1 - x2) / (y2 * x1 - y1 * x2);
    }

    private static int intersectY(int y1, int x1, int y2, int x2) {
        return x1 * x2 * (y2 - y1) / (y2 * x1 - y1 * x2);
    }
}
