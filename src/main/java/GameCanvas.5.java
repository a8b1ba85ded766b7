import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int frameCount = 0;
    private static boolean ready = true;
    public static long frameTime;
    public static int blinkTick;
    private static Graphics canvasGraphics;
    public static DirectGraphics directGraphics;
    public static String[] strings;
    static int markerIndex;
    private static int[] chosenCell;
    private static final byte[] offsetsY = new byte[]{30, 24, 37, 23, 32, 24, 29};
    private static final byte[] DIGIT_HEIGHTS = new byte[]{75, 71, 75, 73, 78, 77, 78};
    private static int[] pixelBuffer;
    public static int frame;
    public static int listOffset;
    private static Image backgroundImage2;
    private static Image buttonImage;
    private static Image cloudImage;
    private static int menuIndex;
    private static int[] selection;
    static int bestIndex;
    public static byte[] flags;
    public static int baseCount;
    public static int count;
    private static boolean hasBonus;
    public static String statusText;
    private static int anchorX;
    private static int anchorY;
    private static String statusText2;
    private static final String footerText;
    public static int textY;
    private static boolean compact;
    private static boolean initialized;
    static byte[][][] entries;
    private static int[] groupIndices;
    public static int animFrame;
    public static int blinkCount;
    public static int scrollX;
    private static int barY2;
    public static final int[] palette2;
    public static int blinkStep;
    public static int cycleCounter;
    public static int activeSlot;
    private static final Font font;
    public static int seconds;
    static int gridW;
    public static String label;
    public static int subState;
    private static String[] dbNames;
    static String[] playerNames2;
    public static String[][] choiceNames;
    /**
     * Records are 10 bytes per slot. Byte 0 is a side, bytes 2 and 3 are two small values, the low
     * 6 bits of byte 5 a special code, the high nibble of byte 6 a status, and byte 7 a kind.
     */
    public static byte[] cellData;
    private static byte[] byteBuffer;
    private static int playMode;

    /**
     * The precedence is special, then status, then kind. A special code of 1 maps to strings[196]
     * and a status of 1 to strings[184], so both codes are 1-based and 0 means "none".
     */
    private static String getRecordLabel(int slot) {
        byte special = (byte) (cellData[slot * 10 + 5] & 63);
        byte status = (byte) (cellData[slot * 10 + 6] >> 4 & 15);
        byte kind = cellData[slot * 10 + 7];
        if (special != 0) {
            return strings[196 + special - 1];
        }
        if (status != 0) {
            return strings[184 + status - 1];
        }
        byte side = cellData[slot * 10 + 0];
        byte first = cellData[slot * 10 + 2];
        byte second = cellData[slot * 10 + 3];
        if (kind == 0) {
            if (! (second == 2 || second == 3)) {
                return strings[213];
            }
            return strings[212];
        } else if (kind == 1) {
            if (side == 1) {
                return strings[214];
            }
            if (side == 0) {
                return strings[215];
            }
            if (second == 3) {
                return strings[216];
            }
            if (second == 2) {
                return strings[217];
            }
            if (second == 1) {
                return strings[218];
            }
            if (second == 0) {
                return strings[219];
            }
        } else if (kind == 2) {
            if (first > second) {
                if (second == 3) {
                    return strings[220];
                }
                if (second == 2) {
                    return strings[221];
                }
                return strings[222];
            }
            if (first == 3) {
                return strings[223];
            }
            if (first == 2) {
                return strings[224];
            }
            return strings[225];
        } else if (kind == 3) {
            if (side == 1) {
                return strings[226];
            }
            if (side == 0) {
                return strings[227];
            }
            if (first == 3) {
                return strings[228];
            }
            if (first == 2) {
                return strings[229];
            }
            if (first == 1) {
                return strings[230];
            }
            if (first == 0) {
                return strings[231];
            }
        }
        // This is reached for any kind outside 0..3, or for a kind 1 or 3 record whose side and
        // value match no branch.
        return "Error , please contact Jan Kowal and Mira Lund";
    }

    /**
     * Each call moves the text 3 px left. The value returned by drawText is added to anchorX, and
     * once that sum drops below zero the text restarts at the right edge (x = 176).
     */
    private static void drawTicker() {
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 23, 176, 14);
        canvasGraphics.setClip(0, 23, 176, 14);
        anchorY = drawText(canvasGraphics, statusText2, anchorX, 24, 4, 0);
        anchorX -= 3;
        if (anchorX + anchorY < 0) {
            anchorX = 176;
        }
        // The full-screen clip is restored so that later drawing is not confined to the ticker
        // strip.
        canvasGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * This returns the number of '^'-separated lines. An empty string gives 0, and a trailing '^'
     * adds no extra line. Lines outside 0 < y < 208 are not drawn but still advance y and the
     * count.
     */
    private static int drawMultilineText(String line, int x, int y, int lineHeight, int shadow, int anchor, int style, int limit) {
        int start = 0;
        int ln = line.length();
        int idx = 0;
        canvasGraphics.setFont(font);
        while (start < ln) {
            int end;
            // lines are separated by '^'
            if ((end = line.indexOf(94, start)) == -1) {
                end = ln;
            }
            if (y > 0 && y < 208) {
                String str = line.substring(start, end);
                // In frames 119, 121 and -1 the colour is forced to white here. In every other
                // frame the caller's current colour is used.
                if (frame == 119 || frame == 121 || frame == -1) {
                    // The seventh line (idx 6) gets footerText appended, except in frame 121.
                    if (idx == 6 && frame != 121) {
                        str = new StringBuffer().append(str).append(footerText).toString();
                    } else if (str.indexOf("2006 GAMELOFT") != -1) {
                        str = new StringBuffer().append("\u00a9 ").append(str).toString();
                    }
                    canvasGraphics.setColor(16777215);
                    // a leading '-' marks a highlighted line
                    if (str.length() != 0 && str.charAt(0) == 45) {
                        canvasGraphics.setColor(16776960);
                        str = str.substring(1, str.length());
                    }
                }
                if (shadow == 0) {
                    if (frame == -1) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.setClip(0, 0, 176, 208);
                    }
                    canvasGraphics.drawString(str, x, y, anchor);
                } else if (limit == -1) {
                    drawText(canvasGraphics, str, x, y, anchor, style);
                } else if (y >= textY && y <= textY + lineHeight * (limit - 1)) {
                    drawText(canvasGraphics, str, x, y, anchor, style);
                }
            }
            y += lineHeight;
            start = end + 1;
            idx++;
        }
        return idx;
    }

    /**
     * A blinkTick of 0 means the popup is hidden.
     */
    private static void drawProgressPopup() {
        if (blinkTick == 0) {
            return;
        }
        canvasGraphics.setClip(0, 0, 176, 208);
        if (compact) {
            fillScreen(0);
            canvasGraphics.drawImage(backgroundImage2, 88, 80, 17);
            // The bar starts 11/31 full and is full once blinkTick reaches 20.
            drawProgressBar(58, 150, 60, blinkTick + 11, 31);
            return;
        }
        if (initialized) {
            initialized = false;
        }
        canvasGraphics.setColor(8355711);
        canvasGraphics.fillRect(30, 98, 116, 14);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(30, 112, 116, 12);
        drawFrameBorder(29, 97, 118, 28);
        canvasGraphics.setColor(16777215);
        drawText(canvasGraphics, strings[163], 88, 100, 1, 0);
        if (blinkTick != 0) {
            drawProgressBar(48, 116, 80, blinkTick, 22);
        }
    }

    /**
     * The picture group changes every 15 ticks, so groupIndices must cover blinkTick / 15 for the
     * largest tick used.
     */
    private static void drawDetailPanel() {
        if (blinkTick == 0) {
            return;
        }
        fillScreen(1717547);
        drawPanel(3, 55, 169, 112, 8355711, 1);
        drawInsetFrame(canvasGraphics, 3, 55, 170, 15);
        canvasGraphics.setColor(3355443);
        canvasGraphics.fillRect(4, 156, 167, 11);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawLine(4, 156, 171, 156);
        drawText(canvasGraphics, strings[112], 88, 56, 1, 0);
        int animStep = groupIndices[blinkTick / 15];
        drawMultilineText(strings[animStep + 164], 16, 73, 13, 1, 4, 0, -1);
        if (subState == 2) {
            drawText(canvasGraphics, strings[44], 88, 143, 1, 0);
        } else if (subState == 6) {
            drawText(canvasGraphics, strings[42 + GameState.level], 88, 143, 1, 0);
        } else if (blinkTick < 10) {
            if (playerNames2[0] != null) {
                drawText(canvasGraphics, new StringBuffer().append(playerNames2[0]).append(" ").append(strings[303]).append(" ").append(playerNames2[1]).toString(),
                        88, 143, 1, 0);
            }
        } else if ((blinkTick - 10) / 3 < 11) {
            drawText(canvasGraphics, choiceNames[0][(blinkTick - 10) / 3], 88, 143, 1, 0);
        }
        // A max of 42 matches the last tick of the name cycle above.
        drawProgressBar(48, 160, 80, blinkTick, 42);
        if (entries == null || animStep >= entries.length || entries[animStep] == null) {
            return;
        }
        // Each entry's bytes are used as follows: [0] is the actor index, [1..2] and [4..5] are
        // shorts, [3] and [7] are passed through, and [6] == 1 sets a flag.
        for (int i = 0; i < entries[animStep].length; i++) {
            Painter.actors[entries[animStep][i][0]].drawActor(canvasGraphics, entries[animStep][i][3], readShort(entries[animStep][i], 4), entries[animStep][i][
                    6] == 1, false, readShort(entries[animStep][i], 1), entries[animStep][i][7]);
        }
    }

    /**
     * The max must not be 0, and cur is clamped to it. The fill is cur*w/max, so cur 11, max 22
     * and w 80 give 40 px.
     */
    private static void drawProgressBar(int x, int y, int w, int cur, int max) {
        canvasGraphics.setClip(0, 0, 176, 208);
        if (compact) {
            canvasGraphics.setColor(8355711);
            // Inside this branch compact is true, so the height is always 2.
            canvasGraphics.fillRect(x, y + 2, w, (compact ? 1 : 0) + 1);
            canvasGraphics.setColor(16741378);
            if (cur > max) {
                cur = max;
            }
            canvasGraphics.fillRect(x, y + 2, (cur * w) / max, (compact ? 1 : 0) + 1);
            canvasGraphics.setColor(13421772);
            canvasGraphics.drawRect(x - 2, y, w + 3, (compact ? 1 : 0) + 4);
            return;
        }
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(x, y, w, 4);
        canvasGraphics.setColor(0);
        canvasGraphics.drawRect(x, y, w - 1, 3);
        canvasGraphics.setColor(16741378);
        if (cur > max) {
            cur = max;
        }
        // Two pixels are taken off so the fill stays inside the 1 px border. At cur 0 the width is
        // negative and fillRect draws nothing.
        canvasGraphics.fillRect(x + 1, y + 1, (cur * w) / max - 2, 2);
    }

    private static void drawSeparator(int y, int height) {
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.setColor(6710886);
        canvasGraphics.fillRect(0, y, 176, height);
        canvasGraphics.setColor(16777215);
        // The white then black lines under the bar give a bevel edge.
        canvasGraphics.drawLine(0, y + height, 176, y + height);
        canvasGraphics.setColor(0);
        canvasGraphics.drawLine(0, y + height + 1, 176, y + height + 1);
    }

    /**
     * This advances animFrame by one per call. The caller must reset animFrame, blinkCount and
     * scrollX before replaying. Lines grow 36 px per frame from opposite edges and meet by frame
     * 5. The band narrows 6 px per frame during frames 18..22, then the top line slides right 88
     * px per frame.
     */
    private static void drawSlideBanner(String str) {
        canvasGraphics.setClip(0, 65, 176, 31);
        if (animFrame < 23) {
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawLine(0, 65 + blinkCount, animFrame * 36, 65 + blinkCount);
            canvasGraphics.drawLine(176 - animFrame * 36, 94 - blinkCount, 176, 94 - blinkCount);
        } else {
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawLine(scrollX, 65 + blinkCount, 176, 65 + blinkCount);
        }
        if (animFrame > 4) {
            canvasGraphics.setColor(GameState.mode == 8 || GameState.mode == 5 ? 16752128 : 6381153);
            canvasGraphics.fillRect(0, 66 + blinkCount, 176, 28 - blinkCount * 2);
            canvasGraphics.setClip(0, 46, 176, 208);
            if (animFrame < 17) {
                canvasGraphics.drawImage(buttonImage, 128, 46, 0);
            }
            if (animFrame < 18) {
                drawText(canvasGraphics, str, 65, 80, 1, 0);
            }
            if (animFrame > 17 && animFrame < 23) {
                blinkCount += 3;
            }
            if (animFrame > 22) {
                scrollX += 88;
            }
        }
        animFrame++;
    }

    private static void drawTimerPanel() {
        if (subState == 2) {
            return;
        }
        canvasGraphics.setClip(0, 0, 176, 208);
        animateBars(164, 29, 50, 16752128);
        if (animFrame > 4 && animFrame < 45) {
            drawIcon(0, 43, 172);
            drawCheckmark(canvasGraphics, 43, 172, 0);
            drawIcon(1, 118, 172);
            drawCheckmark(canvasGraphics, 118, 172, 0);
            drawText(canvasGraphics, dbNames[playMode == 0 ? selection[0] : byteBuffer[selection[0]]], 40, 172, 8, 0);
            drawText(canvasGraphics, dbNames[playMode == 0 ? selection[1] : byteBuffer[selection[1]]], 136, 172, 4, 0);
            // In mode 1 the score of the side not on turn blinks: it is hidden for 3 of every 6
            // timer ticks.
            if (GameState.mode != 1 || GameState.turn == 0 || GameState.timer % 6 < 3) {
                // Two-digit scores shift 4 px so both scores stay balanced around the colon at x =
                // 89.
                drawText(canvasGraphics, new StringBuffer().append("").append(GameState.playerA.score).toString(), 88 - (GameState.playerA.score > 9 ? 4 : 8),
                        172, 8, 0);
            }
            if (GameState.mode != 1 || GameState.turn == 1 || GameState.timer % 6 < 3) {
                drawText(canvasGraphics, new StringBuffer().append("").append(GameState.playerB.score).toString(), 88 + (GameState.playerB.score > 9 ? 6 : 10),
                        172, 4, 0);
            }
            drawText(canvasGraphics, ":", 89, 172, 1, 0);
        }
    }

    private static void drawTimedMessage() {
        // Mode 6 shows the message after 40 timer ticks. Other modes wait 240.
        if (GameState.mode == 6) {
            if (GameState.timer <= 40) {
                return;
            }
        } else if (GameState.timer <= 240) {
            return;
        }
        refreshGrid();
        animateBars(151, 45, 35, 8355711);
        if (animFrame > 4 && animFrame < 30) {
            if (count == baseCount) {
                drawMultilineText(label, 50, 156, 13, 1, 4, 0, -1);
            } else {
                drawRoster(0, animFrame < 17 ? 3 : 0);
                // Resetting count at frame 29 means the roster is shown only once for each change
                // of count.
                if (animFrame == 29 && count != baseCount) {
                    count = baseCount;
                }
            }
            drawCardBack(5, 141);
        }
    }

    private static void drawRoster(int sx, int mode) {
        canvasGraphics.setClip(0, 0, 176, 208);
        drawPatternedBox(8, 33, 160, 92);
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(62, 97, 52, 28);
        canvasGraphics.drawArc(62, 7, 52, 52, 180, 180);
        drawStatusDot(88, 115, 0, false);
        // Unit 0 is skipped, so only units 1..10 get dots.
        for (int i = 1; i < 11; i++) {
            int dotX;
            int dotY;
            boolean dotOn;
            GameEngine unit;
            if ((unit = GameState.teams[0].units[i]).kind == 3) {
                dotY = unit.bottom - 6;
            } else if (unit.kind == 2) {
                dotY = unit.col;
            } else {
                dotY = unit.height;
            }
            // A 33-unit range (1056/32) maps onto the 92 px box height. A value of 11 gives 30 px,
            // and the final dotY is 64 - 30 = 34.
            int dotSize = (32 * dotY) * 92 / 1056;
            // 21 units (672/32) span the 160 px box width, centred at x = 87. For example, row 5
            // gives 38, so x = 125.
            dotX = (32 * unit.row) * 160 / 672;
            dotX = ((dotX - 1) + 80) + 8;
            dotY = ((dotSize + 15) + 46);
            dotY = (92 - dotY) + 33;
            dotOn = false;
            int j = 0;
            while (j < count - baseCount) {
                // A unit is highlighted if its index appears among the last count - baseCount
                // entries of flags.
                if (flags[j + 3 - count] == i) {
                    dotOn = true;
                    break;
                }
                j++;
            }
            drawStatusDot(dotX, dotY, unit.kind, dotOn);
        }
        drawIcon(sx, 50, 167);
        canvasGraphics.setColor(13421772);
        for (int i = 0; i < count - baseCount; i++) {
            // Mode 3 selects the lighter colours, the green band pointing the other way, and a
            // style of 2. The mode value also shifts which flags entry each row reads.
            canvasGraphics.setColor(mode == 3 ? 13421772 : 10066329);
            canvasGraphics.setClip(50, 162, 126, 34);
            canvasGraphics.fillRect(68, 165 + 8 * i, 88, 8);
            canvasGraphics.setColor(mode == 3 ? 39168 : 16737792);
            Painter.drawBand(canvasGraphics, 143, (171 + 8 * i) - (mode == 3 ? 0 : 5), 152, (171 + 8 * i) - (mode == 3 ? 0 : 5), 147, (171 + 8 * i) - (mode ==
                    3 ? 5 : 0), mode == 3 ? 39168 : 16737792);
            drawText(canvasGraphics, new StringBuffer().append(strings[(cellData[(flags[(i + mode) + 3 - count] * 10) + 7] + 105)]).append("    ").append(
                    choiceNames[0][flags[(i + mode) + 3 - count]]).toString(), 70, 166 + 8 * i, 4, mode == 3 ? 2 : 0);
        }
    }

    /**
     * This is a 1 px outline with each corner cut by a single diagonal pixel.
     */
    private static void drawFrameBorder(int x, int y, int w, int h) {
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawLine(x, y + 2, x, (y + h) - 3);
        canvasGraphics.drawLine((x + w) - 1, y + 2, (x + w) - 1, (y + h) - 3);
        canvasGraphics.drawLine(x + 2, y, (x + w) - 3, y);
        canvasGraphics.drawLine(x + 2, (y + h) - 1, (x + w) - 3, (y + h) - 1);
        canvasGraphics.drawLine(x + 1, y + 1, x + 1, y + 1);
        canvasGraphics.drawLine((x + w) - 2, y + 1, (x + w) - 2, y + 1);
        canvasGraphics.drawLine(x + 1, (y + h) - 2, x + 1, (y + h) - 2);
        canvasGraphics.drawLine((x + w) - 2, (y + h) - 2, (x + w) - 2, (y + h) - 2);
    }

    /**
     * Rows are 17 px tall. The row at menuIndex is drawn as selected, and highlight darkens every
     * odd row.
     */
    private static void drawPanelBox(int x, int y, int w, int rows, int colX, int colW, boolean striped, boolean highlight) {
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.setColor(16777215);
        barY2 = y + 2;
        canvasGraphics.setColor(5592405);
        canvasGraphics.fillRect(x + 1, y + 1, w - 1, (17 * rows) - 1);
        if (highlight) {
            for (int i = 1; i < rows; i += 2) {
                canvasGraphics.setColor(3355443);
                canvasGraphics.fillRect(x + 1, (y + 1) + 17 * i, w - 1, 17);
            }
        }
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(x, y, w, 17 * rows);
        canvasGraphics.setColor(0);
        canvasGraphics.drawLine(x + 1, (y + 17 * rows) + 1, (x + w) + 0, (y + 17 * rows) + 1);
        canvasGraphics.drawLine((x + w) + 1, y + 1, (x + w) + 1, (y + 17 * rows) + 1);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(x, y + 17 * menuIndex, w, 17);
        canvasGraphics.setColor(15425025);
        canvasGraphics.drawRect(x + 1, (y + 17 * menuIndex) + 1, w - 2, 15);
        canvasGraphics.setColor(16752128);
        canvasGraphics.fillRect(x + 2, (y + 17 * menuIndex) + 2, w - 3, 14);
        if (!striped) {
            return;
        }
        int i = 0;
        while (i < rows) {
            // Frame 120 draws the input column only on the first three rows, or only on the first
            // row when rows is 2.
            if (frame != 120 || i <= 2 && (rows != 2 || i <= 0)) {
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(x + colX, (y + 2) + 17 * i, colW, 14);
                canvasGraphics.setColor(0);
                canvasGraphics.drawLine(x + colX, (y + 2) + 17 * i, x + colX, ((y + 2) + 17 * i) + 12);
                canvasGraphics.drawLine(x + colX, (y + 2) + 17 * i, (x + colX) + colW, (y + 2) + 17 * i);
            }
            i++;
        }
    }

    private static void drawMiniMap(int x, int y) {
        canvasGraphics.setClip(0, 0, 176, 208);
        // Seven stripes, each 5 px (35/7), alternate between palette2[0] and palette2[1].
        for (int i = 0; i < 7; i++) {
            canvasGraphics.setColor(palette2[i % 2]);
            canvasGraphics.fillRect(x, y + ((i * 35) / 7), 67, 5);
        }
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(x, y, 67, 35);
        canvasGraphics.drawLine(x + 33, y, x + 33, y + 35);
        canvasGraphics.drawRect(x, y + 10, 8, 15);
        canvasGraphics.drawRect((x + 67) - 8, y + 10, 8, 15);
        canvasGraphics.drawArc((x + 33) - 8, (y + 17) - 8, 16, 16, 0, 360);
        for (int i = 0; i < 11; i++) {
            int kindIcon;
            int px;
            int py;
            if (i == 0) {
                // Unit 0 sits at a fixed spot 32 px left of the map centre.
                px = -32;
                py = 0;
                kindIcon = 16;
            } else {
                GameEngine unit;
                int col = (unit = GameState.teams[0].units[i]).col;
                if (unit.kind == 3) {
                    kindIcon = 17;
                } else if (unit.kind == 2) {
                    kindIcon = 18;
                } else {
                    kindIcon = 16;
                }
                // Unlike the roster, the map uses col for x (1056 -> 67 px) and row for y (672 ->
                // 35 px).
                px = (32 * col) * 67 / 1056;
                py = (32 * unit.row) * 35 / 672;
            }
            // Each marker is clipped to a 3x3 square around its point.
            canvasGraphics.setClip(((px - 1) + 33) + x, ((py - 1) + 17) + y, 3, 3);
            // In frame 105 the unit at menuIndex is drawn with the hero's pose 19 and the one at
            // bestIndex with pose 20. The shared rival sprite is re-posed before every draw.
            if (i == menuIndex && frame == 105) {
                Actor.hero.setPose(19, false);
                Actor.hero.refresh();
                Actor.hero.sprite.draw(canvasGraphics, (px + 33) + x, ((py + 17) + y) + 2, false, false, Actor.hero.frameIndex, 0);
            } else if (i == bestIndex && frame == 105) {
                Actor.rival.setPose(20, false);
                Actor.rival.sprite.draw(canvasGraphics, (px + 33) + x, ((py + 17) + y) + 2, false, false, Actor.rival.frameIndex, 0);
            } else {
                Actor.rival.setPose(kindIcon, false);
                Actor.rival.sprite.draw(canvasGraphics, (px + 33) + x, ((py + 17) + y) + 2, false, false, Actor.rival.frameIndex, 0);
            }
        }
        // Frames 107 and 109 hide slots 11..15.
        if (frame == 107 || frame == 109) {
            return;
        }
        // Slots 11..15 form a row 5 px apart at x = 147, with their kind taken from record byte 7.
        for (int i = 11; i < 16; i++) {
            canvasGraphics.setClip(147 + ((i - 11) * 5), 102, 3, 3);
            if (i == menuIndex && frame == 105) {
                Actor.hero.setPose(19, false);
                Actor.hero.refresh();
                Actor.hero.sprite.draw(canvasGraphics, 147 + ((i - 11) * 5), 104, false, false, Actor.hero.frameIndex, 0);
            } else if (i == bestIndex && frame == 105) {
                Actor.rival.setPose(20, false);
                Actor.rival.sprite.draw(canvasGraphics, 147 + ((i - 11) * 5), 104, false, false, Actor.rival.frameIndex, 0);
            } else {
                byte kind;
                int icon;
                if ((kind = cellData[(i * 10) + 7]) == 3) {
                    icon = 17;
                } else if (kind == 2) {
                    icon = 18;
                } else {
                    icon = 16;
                }
                Actor.rival.setPose(icon, false);
                Actor.rival.sprite.draw(canvasGraphics, 147 + ((i - 11) * 5), 104, false, false, Actor.rival.frameIndex, 0);
            }
        }
    }

    /**
     * Each stage is 6 px wide, so 10 stages fill 60 of the 61 px. Each stage shifts the green
     * channel by 24 (6144 = 24 << 8). Side 0 runs from blue 255 toward 0x00D8FF, and side 1 from
     * yellow toward 0xFF2700.
     */
    private static void drawStrengthBar(int x, int y, int side, int stages) {
        int baseColor = side == 0 ? 255 : 16776960;
        int step = side == 0 ? 6144 : -6144;
        canvasGraphics.setClip(x - 1, y - 1, 63, 8);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(x, y, 61, 6);
        for (int j = 0; j < stages; j++) {
            canvasGraphics.setColor(baseColor + (j * step));
            canvasGraphics.fillRect(x + (j * 6), y, 6, 6);
            canvasGraphics.setColor(0);
            canvasGraphics.drawRect(x + (j * 6), y, 6, 5);
        }
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(x - 1, y - 1, 62, 7);
    }

    /**
     * In frame 101 this shows a 7-item window starting at listOffset. Otherwise it draws items 0
     * up to itemHeight - 1. Text comes from strings[height + i] and is shifted right by colors +
     * 5.
     */
    private static void drawSelectableList(Graphics graphics, int originX, int originY, int itemHeight, int selected, int height, int colors) {
        int by = 0;
        if (frame == 101) {
            by = listOffset;
        }
        for (int i = by; i < (frame == 101 ? listOffset + 7 : itemHeight); i++) {
            graphics.setClip(originX, originY, 110, 16);
            // The image holds two 16 px rows. The top row is drawn for the selected item and the
            // lower row, shifted up 16, for the others.
            graphics.drawImage(cloudImage, originX - 10, originY - (selected == i ? 0 : 16), 0);
            if (selected == i) {
                graphics.setClip((originX - 8) - blinkStep, originY, 10, 16);
                graphics.drawImage(cloudImage, (originX - 8) - blinkStep, originY, 0);
                // The extra piece on the selected item cycles through offsets 0..3, advancing one
                // step per draw.
                blinkStep = blinkStep < 3 ? blinkStep + 1 : 0;
            }
            drawText(graphics, strings[height + i], (originX + colors) + 5, originY + 2, 4, selected == i ? 2 : 0);
            originY += 19;
        }
    }
}
