import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
  static final int WIDTH = 176;

  static final int HEIGHT = 208;

  public static int status;

  public static long tickCount = 0L;

  private static Graphics canvasGraphics;

  public static boolean flag;

  private static Image hudImage;

  public static String[] strings;

  private static final byte[] offsetsY = new byte[] {
    30, 24, 37, 23, 32, 24, 29
  };

  private static final byte[] digitHeights = new byte[] {
    75, 71, 75, 73, 78, 77, 78
  };

  static int[][][] frames;

  public static int state;

  public static int subState;

  private static Image bottomImage;

  private static Image barImage2;

  private static Image backgroundImage3;

  private static boolean initialized;

  public static int animFrame;

  public static int blinkCount;

  public static int scrollX;

  public static byte mode;

  public static int bgOffset;

  public static int blinkPhase;

  public static int currentLevel;

  public static int bestLevel;

  public static int cycleCounter;

  private static boolean cleanupDone;

  static final byte[] charWidths;

  private static byte[] indexMap;

  private static final byte[] groupOffsets;

  private static byte[] byteBuffer;

  private static int round;

  private static int answerIndex;

  private static int playMode;

  private static int variant;

  private static int variant2;

  private static boolean go2006Mode;

  private static void drawHeader(Graphics g) {
    g.setClip(0, 0, WIDTH, 37);
    g.setColor(0x1A352B);
    g.fillRect(0, 0, WIDTH, 24);
    // HEIGHT - 184 is 24, so the tab starts right under the band.
    g.fillRect(0, HEIGHT - 184, 16, 4);
    DrawUtil.fillTriangle(g, 16, HEIGHT - 181, 16, HEIGHT - 184, 20, 24, 1717547);
    g.setColor(0);
    g.fillRect(0, HEIGHT - 179, 16, 10);
    g.setColor(0xEB5E01);
    g.drawLine(0, HEIGHT - 181, 16, HEIGHT - 181);
    g.drawLine(20, 22, 15, HEIGHT - 181);
    g.drawLine(21, 22, WIDTH, 22);
    g.setColor(0xFF9E00);
    g.drawLine(0, HEIGHT - 180, 15, HEIGHT - 180);
    g.drawLine(19, HEIGHT - 184, 16, HEIGHT - 181);
    g.drawLine(20, 23, WIDTH, 23);
    // drawFooter draws on canvasGraphics, not g, and sets its own clip.
    drawFooter();
  }

  private static void drawFooter() {
    canvasGraphics.setClip(0, 196, WIDTH, 32);
    canvasGraphics.setColor(0x0E4D4D);
    for (int i = 0; i < 3; i++) {
      // The left bar reaches 17 px further right when state is 120, the right bar 17 px further
      // left when state is 114.
      canvasGraphics.drawLine(0, HEIGHT - 12 + i, 38 + i + (state == 120 ? 17 : 0), HEIGHT - 12 + i);
      canvasGraphics.drawLine(WIDTH, HEIGHT - 12 + i, 138 - i - (state == 114 ? 17 : 0), HEIGHT - 12 + i);
    }
    canvasGraphics.fillRect(0, HEIGHT - 9, WIDTH, 9);
  }

  // Draws a closed polygon through the first count points.
  private static void drawPolyline(Graphics g, int[] x, int[] y, int count) {
    for (int i = 0; i < count; i++) {
      // The last index wraps to 0 to close the outline; a count of 1 draws a single point.
      g.drawLine(x[i], y[i], x[i < count - 1 ? i + 1 : 0], y[i < count - 1 ? i + 1 : 0]);
    }
  }

  private static void drawPanel(int x, int y, int w, int h, int color, int side) {
    // drawRect covers w + 1 by h + 1 pixels and the shadow sits one further out, so the clip is
    // widened to fit both.
    canvasGraphics.setClip(x - 1, y - 1, w + 3, h + 5);
    canvasGraphics.setColor(color);
    canvasGraphics.fillRect(x, y, w, h);
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.drawRect(x, y, w, h);
    canvasGraphics.setColor(0);
    // Side 0 shades the left and bottom edges, side 1 the right and bottom; other values add no
    // shadow.
    if (side == 0) {
      canvasGraphics.drawLine(x - 1, y + 1, x - 1, y + h);
      canvasGraphics.drawLine(x - 1, y + h + 1, x + w - 1, y + h + 1);
    }
    if (side == 1) {
      canvasGraphics.drawLine(x + w + 1, y + 1, x + w + 1, y + h);
      canvasGraphics.drawLine(x + 1, y + h + 1, x + w + 1, y + h + 1);
    }
    // Always leaves a full-screen clip for the next drawing.
    canvasGraphics.setClip(0, 0, WIDTH, 208);
  }

  /**
   * Bits 1, 2, 4 and 8 of sides select the top, left, bottom and right labels; a set bit passes 1
   * rather than 2 as drawText's last argument.
   */
  private static void drawBubble(byte sides, int x, int y, int size, boolean highlight) {
    drawText(canvasGraphics, strings[61 + (highlight ? 2 : 0)], x, y - size - 6 - 10, 1, (sides & 1) == 0 ? 2 : 1);
    drawText(canvasGraphics, strings[60 + (highlight ? 0 : 4)], x - size + 2, y - 1 - 10, 8, (sides & 2) == 0 ? 2 : 1);
    drawText(canvasGraphics, strings[62], x, y + size + 2 + 3, 1, (sides & 4) == 0 ? 2 : 1);
    drawText(canvasGraphics, strings[59], x + size - 1, y - 1 + 10, 4, (sides & 8) == 0 ? 2 : 1);
    x += 5;
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.setClip(0, 0, WIDTH, 208);
    DrawUtil.fillTriangle(canvasGraphics, x, y - size, x, y + size, x - size, y, 0xFFFFFF);
    DrawUtil.fillTriangle(canvasGraphics, x, y - size, x, y + size, x + size, y, 0xFFFFFF);
    canvasGraphics.setColor(0);
    canvasGraphics.drawLine(x + 1, y - size, x + size + 1, y);
    canvasGraphics.drawLine(x + 1, y + size, x + size + 1, y);
  }

  public static int[] polyX;

  private static int abs(int value){
    // Integer.MIN_VALUE has no positive counterpart and comes back negative.
    return value < 0 ? -value : value;
  }

  private static void drawTriangle(int x, int y, int dx1, int dy1, int dx2, int dy2, boolean selected, boolean dimmed) {
    x += 5;
    polyX[0] = x;
    polyY[0] = y - dy2;
    polyX[1] = x + dx1;
    polyY[1] = y;
    polyX[2] = x;
    polyY[2] = y + dx2;
    polyX[3] = x - dy1;
    polyY[3] = y;
    canvasGraphics.setColor(selected ? 0x99FF : 0xFFCC99);

    DrawUtil.fillTriangle(canvasGraphics, polyX[0], polyY[0], polyX[1], polyY[1], polyX[3], polyY[3], dimmed ? 0x675C75 : selected ? 0x99FF : 0xFFCC99);
    // dimmed wins over selected for both fill and outline.
    DrawUtil.fillTriangle(canvasGraphics, polyX[2], polyY[2], polyX[1], polyY[1], polyX[3], polyY[3], dimmed ? 0x675C75 : selected ? 0x99FF : 0xFFCC99);
    canvasGraphics.setColor(selected ? 0x00FF : 0xFF9900);
    canvasGraphics.setColor(dimmed ? 0x66361F : selected ? 0x00FF : 0xFF9900);
    drawPolyline(canvasGraphics, polyX, polyY, 4);
  }

  private static void drawRamp(int x, int y, int dx1, int dy1, int dx2, int dy2) {
    x += 5;
    canvasGraphics.setColor(0x675C75);
    canvasGraphics.setColor(0x675C75);
    // The fill always uses the shorter x extent and the shorter y extent, whichever pair they come
    // from.
    DrawUtil.fillTriangle(canvasGraphics, x, y, x + (abs(dx1) < abs(dx2) ? dx1 : dx2), y, x, y + (abs(dy1) < abs(dy2) ? dy1 : dy2), 0x675C75);
    // the shorter extents come from different pairs: the two edges cross
    if (abs(dx1) < abs(dx2) && abs(dy1) > abs(dy2) || abs(dx1) > abs(dx2) && abs(dy1) < abs(dy2)) {
        DrawUtil.fillTriangle(canvasGraphics, x + intersectX(dx1, dy1, dx2, dy2), y + intersectY(dx1, dy1, dx2, dy2), x + (abs(dx1) < abs(dx2) ? dx1 : dx2), y, x, y + (abs(dy1) < abs(dy2) ? dy1 : dy2), 0x675C75);
        // An edge ending on the first pair's point is drawn 0x00FF and one ending on the second
        // pair's point 0x66361F.
        canvasGraphics.setColor(abs(dx1) < abs(dx2) ? 0x00FF : 0x66361F);
        canvasGraphics.drawLine(x + intersectX(dx1, dy1, dx2, dy2), y + intersectY(dx1, dy1, dx2, dy2), x + (abs(dx1) < abs(dx2) ? dx1 : dx2), y);
        canvasGraphics.setColor(abs(dx1) > abs(dx2) ? 0x00FF : 0x66361F);
        canvasGraphics.drawLine(x + intersectX(dx1, dy1, dx2, dy2), y + intersectY(dx1, dy1, dx2, dy2), x, y + (abs(dy1) < abs(dy2) ? dy1 : dy2));
    } else if (abs(dx1) < abs(dx2) || abs(dx1) > abs(dx2)) {
        canvasGraphics.setColor(abs(dx1) < abs(dx2) ? 0x00FF : 0x66361F);
        canvasGraphics.drawLine(x + (abs(dx1) < abs(dx2) ? dx1 : dx2), y, x, y + (abs(dy1) < abs(dy2) ? dy1 : dy2));
    } else {
        canvasGraphics.setColor(abs(dy1) < abs(dy2) ? 0x00FF : 0x66361F);
        canvasGraphics.drawLine(x + (abs(dx1) < abs(dx2) ? dx1 : dx2), y, x, y + (abs(dy1) < abs(dy2) ? dy1 : dy2));
    }
  }

  private static void drawButton(Graphics g, int x, int y, int w, int h) {
    g.setColor(0xFF9A3E);
    g.fillRect(x, y, w, h);
    g.setColor(0xFFFFFF);
    // Drawing w - 1 by h - 1 keeps the outline inside the w by h fill.
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(0xEB5E01);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
  }

  private static void scrollLine(int dstX, int y, int start, int dur, int pause) {
    // Windows are relative to start and tested in order: frames 0 to dur slide the line in from
    // the right, only frame dur + 2 snaps scrollX to dstX, and frames pause to dur + pause slide
    // it out, unless the first window already matched.
    if (animFrame - start < dur + 1 && animFrame - start >= 0) {
      canvasGraphics.setClip(0, y - 1, WIDTH, 2);
      canvasGraphics.setColor(0xFFFFFF);
      canvasGraphics.drawLine(WIDTH - scrollX, y, WIDTH - scrollX + 70, y);
      if (WIDTH - scrollX - 1 > dstX)
        scrollX += (WIDTH - dstX >> 1);
    } else if (animFrame - start > dur + 1 && animFrame - start < dur + 3) {
      scrollX = dstX;
    } else if (animFrame - start < dur + pause + 1 && animFrame - start >= pause) {
      canvasGraphics.setClip(0, y - 1, WIDTH, 2);
      canvasGraphics.setColor(0xFFFFFF);
      canvasGraphics.drawLine(scrollX, y, scrollX + 70, y);
      if (scrollX < WIDTH)
        scrollX += (WIDTH - dstX >> 1);
    }
    animFrame++;
  }

  private static void animateBars(int y, int h, int duration, int fillColor) {
    // Past duration + 20 it returns before advancing animFrame, so the frame count stops there.
    if (animFrame > duration + 20)
      return;
    // With h 40 the step is 5, added to blinkCount on each of frames duration - 5 to duration - 1.
    int step = (h >> 1) / 4;
    canvasGraphics.setClip(0, y, 176, h + 1);
    canvasGraphics.setColor(0xFFFFFF);
    if (animFrame < duration) {
        // Each line grows 36 px a frame from opposite edges, so both span the 176 px width by
        // frame 5.
        canvasGraphics.drawLine(0, y + blinkCount, animFrame * 36, y + blinkCount);
        canvasGraphics.drawLine(176 - animFrame * 36, y + h - blinkCount, 176, y + h - blinkCount);
    } else {
      canvasGraphics.drawLine(scrollX, y + h / 2, 176, y + h / 2);
    }
    if (animFrame > 4) {
      canvasGraphics.setColor(fillColor);
      canvasGraphics.fillRect(0, y + 1 + blinkCount, 176, h - 1 - blinkCount * 2);
      if (animFrame > duration - 6 && animFrame < duration) {
          blinkCount += step;
      }
      if (animFrame > duration) {
          scrollX += 176 / 2;
      }
    }
    animFrame++;
  }

  private static void drawPatternedBox(int x, int y, int w, int h) {
    if (barImage2 != null) {
        canvasGraphics.setClip(x, y, w, h);
        for (int i = y; i < w; i += 2) {
            canvasGraphics.drawImage(barImage2, x, i, 0);
        }
    }
    // drawRect covers w + 1 by h + 1 pixels, hence the wider clip; without barImage2 only the
    // outline is drawn.
    canvasGraphics.setClip(x, y, w + 1, h + 1);
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.drawRect(x, y, w, h);
  }

  public static short[][] indexTable;

  private static void drawScene() {
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.setClip(0, 0, WIDTH, 208);
    canvasGraphics.fillRect(0, HEIGHT - 176, WIDTH, 170);

    for (int i = 0; i < 2; i++) {
        // The copy at bgOffset is skipped once it has moved past the right edge; the copy 225 px
        // to its left fills the gap.
        if (i != 0 || bgOffset <= WIDTH) {
            canvasGraphics.drawImage(backgroundImage3, bgOffset - i * 225, HEIGHT - 160, 0);
        }
    }

    if (state == 128){
        for (int i = 0; i < 2; i++) {
            if (i != 0 || bgOffset <= WIDTH) {
                drawTileRow(round, bgOffset - i * 225);
            }
        }
    } else {
        // bestLevel is a colour: adding 257 raises its two low bytes by one each, so starting from
        // 0xFFAAAA it reaches 0xFFFFFF in exactly 85 frames and then holds.
        bestLevel = bestLevel < 0xffffff ? (bestLevel += 257) : 0xffffff;
        for (int i = 0; i < 2; i++) {
            if (i != 0 || bgOffset <= WIDTH) {
                drawRotatedSquare(bgOffset - i * 225 + indexTable[currentLevel][0], HEIGHT - 160 + indexTable[currentLevel][1], bestLevel, blinkPhase, cycleCounter);
                canvasGraphics.setColor(0xffffff);
                canvasGraphics.fillRect(bgOffset - i * 225 + indexTable[currentLevel][0] - 2- 0 , HEIGHT - 160 + indexTable[currentLevel][1] - 2 - 0, 5, 5);
                canvasGraphics.setColor(blinkPhase % 7 < 5 ? 0xff9999 : 0xffffff);
                canvasGraphics.fillRect(bgOffset - i * 225 + indexTable[currentLevel][0] - 1- 0 , HEIGHT - 160 + indexTable[currentLevel][1] - 1 - 0, 3, 3);
            }
        }

        // blinkPhase cycles 1 to 80; the marker is pink on 5 of every 7 phases.
        blinkPhase = blinkPhase == 80 ? 1 : ++blinkPhase;
        // cycleCounter doubles as the square's radius, growing from 5 to 71 before a new
        // currentLevel is picked and the colour restarts at 0xFFAAAA.
        if (cycleCounter > 70){
            cycleCounter = 5;
            bestLevel = 0xffaaaa;
            currentLevel = randomRange(0, 47);
        }
        cycleCounter++;
    }

    bgOffset++;
    // Wrapping at the 225 px image width keeps the two copies seamless.
    if (bgOffset - 225 == 0) {
        bgOffset = 0;
    }
  }

  private static void drawTileRow(int roundIndex, int drawx) {
    int count;
    // Round 0 shows 32 tiles when variant is 0, else 16.
    if (roundIndex == 0) {
      count = (variant == 0) ? 32 : 16;
      for (int i = 0; i < count; i++) {
        // the selected tile blinks
        if (i == answerIndex && bgOffset % 10 < 5)
          continue;
        drawSmallIcon(canvasGraphics, byteBuffer[i], drawx - 5 + indexTable[byteBuffer[i]][0], HEIGHT - 160 + indexTable[byteBuffer[i]][1]);
      }
    } else if (roundIndex > 2 && roundIndex < 7) {
      // Rounds 3 to 6 draw 2^(7 - round) entries (16, 8, 4, 2) starting at groupOffsets[round - 3]
      // in indexMap; rounds 1 and 2 draw nothing.
      for (int i = 0; i < power(2, 7 - roundIndex); i++){
        // Here answerIndex is compared with the byteBuffer position taken from indexMap, not with
        // the loop counter as in round 0.
        if (indexMap[groupOffsets[roundIndex - 3] + i] == answerIndex && bgOffset % 10 < 5)
          continue;
        // Entries above 47 are skipped before they can index indexTable.
        if (byteBuffer[indexMap[groupOffsets[roundIndex - 3] + i]] > 47)
          continue;
        drawSmallIcon(canvasGraphics, byteBuffer[indexMap[groupOffsets[roundIndex - 3] + i]], drawx - 5 + indexTable[byteBuffer[indexMap[groupOffsets[roundIndex - 3] + i]]][0], HEIGHT - 160 + indexTable[byteBuffer[indexMap[groupOffsets[roundIndex - 3] + i]]][1]);
      }
    }
  }

  public static int[] polyY;

  public static short[][] coordTable;

  // coordTable holds the rotation factors, scaled by 10000
  private static void drawRotatedSquare(int cx, int cy, int fillColor, int democounter, int radius) {
    // Integer division truncates toward zero; with radius 50 and a factor of 7071, dx is 35.
    int dx = radius * coordTable[democounter % 8][0] / 10000;
    int dy = radius * coordTable[democounter % 8][1] / 10000;
    // The four corners are the offset turned by 90 degrees each time, so the shape stays square at
    // any of the eight angles.
    polyX[0] = cx - dx;
    polyY[0] = cy - dy;
    polyX[1] = cx + dy;
    polyY[1] = cy - dx;
    polyX[2] = cx + dx;
    polyY[2] = cy + dy;
    polyX[3] = cx - dy;
    polyY[3] = cy + dx;
    canvasGraphics.setColor(fillColor);
    drawPolyline(canvasGraphics, polyX, polyY, 4);
  }
  
  private static void drawIntro() {
    animFrame++;
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.setClip(0, 0, WIDTH, 208);
    canvasGraphics.fillRect(0, 0, WIDTH, 208);
    if (!cleanupDone || animFrame < 15) {
      int offset = blinkCount * (WIDTH / 2) / 10;
      canvasGraphics.drawImage(backgroundImage3, -25, 36, 0);
      canvasGraphics.setColor(0xFFFFFF);
      canvasGraphics.fillRect(0, 0, WIDTH, 58 + offset);
      // Both bands close on y 102: blinkCount rises on frames 6 to 14, five steps, giving an
      // offset of 5 * 88 / 10 = 44, and 58 + 44 = 146 - 44 = 102, the row swept by the line on
      // frames 15 to 19.
      canvasGraphics.fillRect(0, 146 - offset, WIDTH, 62 + offset);
      canvasGraphics.setColor(0xFF9E00);
      canvasGraphics.drawLine(0, 58 + offset, WIDTH, 58 + offset);
      canvasGraphics.drawLine(0, 146 - offset, WIDTH, 146 - offset);

      // (animFrame >> 1) % 20 swings the text up to 10 px and back every 40 frames; the two copies
      // sit 2 px apart.
      drawText(canvasGraphics, strings[111], 83 + ((animFrame >> 1) % 20 < 10 ? (animFrame >> 1) % 20 - 2 : 11 + 11 - (animFrame >> 1) % 20), 99,  1, 1);
      drawText(canvasGraphics, strings[111], 83 + ((animFrame >> 1) % 20 < 10 ? (animFrame >> 1) % 20 : 20 - (animFrame >> 1) % 20), 99,  1, 2);
    }

    drawText(canvasGraphics, strings[104], 6, HEIGHT - 13, 4, 2);
    // Until cleanupDone is set the intro stays on its open bands and never finishes.
    if (!cleanupDone)
      return;
    if (animFrame >= 5 && animFrame < 15 && animFrame % 2 == 0) {
      blinkCount++;
    }
    if (animFrame > 14 && animFrame < 20) {
      canvasGraphics.setColor(0xFF9E00);
      canvasGraphics.drawLine(0 + scrollX, 102, 176, 102);
      // 176 / 5 is 35 px, so the line covers the width in the five frames 15 to 19.
      scrollX += 176 / 5;
    }

    if (animFrame > 20){
      finishIntro();
    }
  }

  private static void finishIntro() {
    setScreen(101);
    round = 0;
    resetAnimation();
    // Clearing cleanupDone makes a later intro wait again before advancing.
    cleanupDone = false;
  }

  private static void drawMessage3(String keysContent) {
    int len = keysContent.length();
    int numLines = 1;
    // lines are separated by '^'
    for (int ix = 0; ix < len;) {
      // A string with no '^' is one line; each separator adds one, so a trailing '^' counts as an
      // extra line.
      int newChar = keysContent.indexOf('^', ix);
      if (newChar == -1)
        newChar = len;
      else
        numLines++;
      ix = newChar + 1;
    }
    animFrame++;
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.setClip(0, 0, WIDTH, 208);
    canvasGraphics.fillRect(0, 0, WIDTH, 208);
    int offset = blinkCount * (WIDTH / 2) / 10;
    canvasGraphics.drawImage(backgroundImage3, -25, 36, 0);
    canvasGraphics.setColor(0xFFFFFF);
    canvasGraphics.fillRect(0, 0, 176, 28 + offset);
    canvasGraphics.fillRect(0, 176 - offset, 176, 32 + offset);
    canvasGraphics.setColor(0xFF9E00);
    canvasGraphics.drawLine(WIDTH - scrollX, 28 + offset, 176, 28 + offset);
    canvasGraphics.drawLine(0, 176 - offset, scrollX, 176 - offset);
    if ((animFrame > 6)) {
        int priests;
        int priestno;
        if (go2006Mode) {
            priests = 4;
            priestno = priests;
        } else {
            if (playMode == 1){
                priests = variant2;
                priestno = priests;
            } else {
                priestno = 5 + variant;
                priests = priestno;
            }
        }
        // The shift binds after the subtraction, so this is (HEIGHT - height) / 2; a height of 75
        // gives 66. The tables have seven entries, so 5 + variant stays in range only for variant
        // 0 or 1.
        drawClippedSprite(frames[priests][2], WIDTH / 2, HEIGHT - digitHeights[priestno] >> 1, offsetsY[priestno], digitHeights[priestno], priestno);
        canvasGraphics.setColor(0xffffff);
        int sc;
        sc = (animFrame >> 1) % 20;
        // The shift applies to the whole sum, so the block of lines, 20 px apart, is centred on
        // row 104.
        drawMultilineText(keysContent, 83 + (sc < 10 ? (animFrame >> 1) % 20 - 2 : 11 + 11 - sc), 104 - ((numLines - 1) * 20 + charWidths[0] >> 1), 20, 1, 1, 1, -1);

        sc = (animFrame >> 1) % 20;
        drawMultilineText(keysContent, 83 + (sc < 10 ? (animFrame >> 1) % 20 : 20 - sc), 104 - (numLines * 20 - 20 + charWidths[0] >> 1), 20, 1, 1, 2, -1);
    }
    canvasGraphics.setClip(0, 198, 176, 5);
    drawText(canvasGraphics, strings[104], 6, HEIGHT - 13, 4, 2);
    if (animFrame < 6)
      scrollX += WIDTH / 5;
    // Frames 7 to 9 raise blinkCount to 3, pulling the bands in by 26 px.
    if (animFrame > 6 && animFrame < 10) {
      blinkCount++;
    }
  }

  
}
