import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that paints one 176 x 208 screen per frame, picked by screen, and handles
 * that screen's keys in the same pass.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  public static int canvasMode;
  private static boolean firstFrame = true;
  public static long lastTime = 0L;
  public static boolean menuMusicPending = true;
  private static Graphics graphics;
  private static Image offscreenImage;
  public static boolean replayActive = false;
  public static String[] texts;
  private static byte[] resourceData;
  static int kitIndex;
  private static int[] valueTable;
  /**
   * One entry per tactic, indexed by menuIndex on screen 125.
   */
  private static final byte[] tacticOffsetX = {30, 24, 37, 23, 32, 24, 29};
  private static final byte[] tacticOffsetY = {75, 71, 75, 73, 78, 77, 78};
  static int[][][] tacticDiagrams;
  public static byte[][] squadGrid;
  private static int gridRow;
  private static int gridColumn;
  private static int pageStart;
  private static int pageEnd;
  private static int[] pickedCells;
  public static int screen;
  public static int nextScreen;
  private static int guessedTeam;
  private static int menuType;
  private static int alternateOption;
  private static boolean limitedOptions;
  private static Image tileImage;
  private static Image titleImage;
  private static Image panelImage;
  private static Image frameImage;
  private static Image pitchImage;
  private static Image[] kitImages;
  static Graphics bufferGraphics;
  public static int loadProgress;
  private static int previousScreen;
  private static int frameCount;
  private static int menuIndex;
  private static int durationIndex;
  private static int pickCount;
  private static int[] teamIds;
  static int compareIndex;
  static int listOffset;
  static int listCursor;
  public static boolean allUnlocked;
  private static int scrollY;
  private static String footerText;
  private static final String versionText;
  public static int blinkCounter;
  private static int menuTop;
  public static byte comparisonMask;
  public static int cameraX;
  public static int cameraY;
  public static int cameraZoom;
  public static int cameraAngle;
  private static int yesNoOption;
  public static int sideChoice;
  private static int positionIndex;
  private static int upperRating;
  private static int lowerRating;
  public static String[] formations;
  public static boolean inMatch;
  private static int confirmKind;
  private static boolean redraw;
  public static int matchType;
  protected static int originX;
  protected static int originY;
  private static boolean resumePending;
  static int teamCount;
  public static int scoreX;
  public static int scoreY;
  public static int halfCount;
  public static int minuteCount;
  private static boolean optionOneOn;
  private static boolean swappedHud;
  public static int timerX;
  public static int timerY;
  public static int replayStart;
  public static int replayEnd;
  public static int replayPosition;
  public static boolean replayPaused;
  public static int gameMode;
  public static int groupIndex;
  public static int roundIndex;
  public static int stageIndex;
  public static int cupRound;
  public static int possessionStat;
  public static int possessionTotalStat;
  public static int accuracyStat;
  public static int accuracyTotalStat;
  public static short[][] matchStats;
  private static byte[] goalEvents;
  private static String[] teamShortNames;
  static String[] teamNames;
  public static String[][] playerNames;
  public static byte[][] teamRatings;
  public static byte[] playerData;
  private static boolean soundOn;
  public static int difficulty;
  public static int hoverRow;
  private static final byte[] durations;
  private static byte[] opponentIds;
  private static int stage;
  private static int finalOpponentIndex;
  private static int competitionType;
  private static int groupVariant;
  private static int cupType;
  private static boolean tournamentMode;
  private static int tournamentPhase;
  public static int cellCursor;
  private static byte[] teamStrengths;
  private static byte[] tacticUnlocks;

  /**
   * Draws the current screen and reacts to its keys. Most screens redo their static parts only
   * while redraw is set, then draw the ticker and header on every frame.
   */
  private static void paintScreen() {
    switch (screen) {
      case 3:
        {
          boolean specialMatch = matchType == 99;
          int itemCount = !specialMatch && gameMode != 2 && gameMode != 5
              && (GameState.phase != 9 || !hasSavedMatch()) ? 5 : 4;
          if (redraw) {
            restoreArea(originX, originY);
            drawPitch();
            dimScreen();
            prepareScreen(true, true);
            drawMenuBox(30, 63, 116, itemCount, 22, 72, false, true);
            for (int i = 0; i < itemCount; i++) {
              int textIndex = i;
              // One entry is left out in these modes, so later labels shift by one.
              if ((specialMatch || gameMode == 2) && textIndex > 0) {
                textIndex++;
              }
              drawText(graphics, texts[76 + textIndex], 44, menuTop + i * 17 + 1, 4, i == menuIndex ? 2 : 0);
            }
            redraw = false;
          }
          drawTicker();
          drawHeader(texts[113], true, true);
          moveSelection(itemCount);
          int choice = menuIndex;
          // The selection shifts by two, not by one as the labels do, so in these menus the items
          // after the first reach actions 3, 4 and 5 in the second branch below.
          if ((specialMatch || gameMode == 2) && choice > 0) {
            choice += 2;
          }
          if (isKeyPressed(8448)) {
            // Modes 2 and 6 both use the second branch, which acts only on 0, 3, 4 and 5.
            boolean limitedMode = gameMode == 2 || gameMode == 6;
            if (!specialMatch && !limitedMode) {
              if (choice == 0) {
                setState(4);
                inMatch = false;
                break;
              }
              if (choice == 2) {
                setState(2);
                setScreen(120);
                break;
              }
              if (choice == 3) {
                confirmKind = 0;
                setScreen(124);
                break;
              }
              if (choice == 4) {
                confirmKind = 1;
                setScreen(124);
                break;
              }
              if (choice == 1) {
                setState(2);
                setScreen(107);
              }
              break;
            }
            if (choice == 0) {
              setState(4);
              inMatch = false;
              break;
            }
            if (choice == 3) {
              setState(2);
              setScreen(120);
              break;
            }
            if (choice == 4) {
              confirmKind = 0;
              setScreen(124);
              break;
            }
            if (choice == 5) {
              confirmKind = 1;
              setScreen(124);
            }
            break;
          }
          if (isKeyPressed(4096)) {
            setState(4);
            inMatch = false;
          }
          break;
        }
      case 5:
        {
          // Cleared on every frame so this replay keeps running.
          replayPaused = false;
          drawReplayFrame();
          graphics.setColor(255, 0, 0);
          graphics.drawString(texts[77], 0, 0, 0);
          // Either 256 or 8192 stops the replay and returns to the in-match menu, paused.
          if (!isKeyPressed(256) && !isKeyPressed(8192)) {
            break;
          }
          replayPaused = true;
          setScreen(3);
          inMatch = true;
          break;
        }
      case 50:
        {
          drawReplayFrame();
          if (isKeyPressed(256)) {
            replayPaused = !replayPaused;
          }
          // Leaves on 8192, or on 256 once playback has reached the end. The toggle above has
          // already run by then, but the exit sets the pause anyway.
          if (!isKeyPressed(8192) && (replayPosition != replayEnd || !isKeyPressed(256))) {
            drawReplayView(104, false);
            if (frameCount % 10 < 5) {
              drawText(graphics, texts[359], 5, 8, 4, 0);
            }
            int leftColour;
            // Holding either step key also unpauses playback.
            if (!isKeyPressed(64) && !isKeyDown(64)) {
              leftColour = 16777215;
            } else {
              leftColour = 16502530;
              replayPaused = false;
            }
            graphics.setColor(leftColour);
            drawText(graphics, "4", 98, 196, 4, 0);
            graphics.setClip(0, 0, 176, 208);
            Painter.fillTriangle(graphics, 113, 197, 105, 201, 113, 205, leftColour);
            graphics.fillRect(113, 197, 3, 8);
            graphics.setColor(16777215);
            graphics.drawRect(117, 198, 36, 5);
            graphics.setColor(228, 140, 6);
            // The replay buffer wraps around after 2580 entries.
            int played = replayPosition - replayStart;
            int total = replayEnd - replayStart;
            // A position behind the start has wrapped past the end of the buffer.
            if (played < 0) {
              played = replayPosition + 2580 - replayStart;
            }
            // The test is <= 0, so start == end counts as a full 2580-entry buffer; this also
            // keeps total nonzero for the division below.
            if (total <= 0) {
              total = replayEnd + 2580 - replayStart;
            }
            // Example: start 2500, position 20, end 100 give played 100 and total 180, so the bar
            // is 35 * 100 / 180 = 19 pixels wide.
            graphics.fillRect(118, 199, 35 * played / total, 4);
            int rightColour;
            if (!isKeyPressed(4) && !isKeyDown(4)) {
              rightColour = 16777215;
            } else {
              rightColour = 16502530;
              replayPaused = false;
            }
            graphics.setColor(rightColour);
            graphics.fillRect(155, 197, 2, 8);
            Painter.fillTriangle(graphics, 157, 197, 165, 201, 157, 205, rightColour);
            drawText(graphics, "6", 168, 196, 4, 0);
            // The end of the buffer shows a solid square, a pause shows blinking bars, and
            // playback shows a blinking triangle.
            if (replayPosition == replayEnd) {
              graphics.setColor(16711680);
              graphics.fillRect(75, 198, 8, 8);
            } else if (replayPaused) {
              if (frameCount % 10 < 5) {
                graphics.setColor(16711680);
                graphics.setClip(73, 198, 4, 8);
                graphics.fillRect(73, 198, 4, 8);
                graphics.setClip(79, 198, 4, 8);
                graphics.fillRect(79, 198, 4, 8);
              }
            } else if (frameCount % 10 < 5) {
              graphics.setColor(65280);
              graphics.setClip(74, 197, 9, 8);
              Painter.fillTriangle(graphics, 74, 197, 82, 201, 74, 205, 65280);
            }
            drawText(graphics, "5", 88, 196, 4, 0);
            break;
          }
          replayPaused = true;
          resumePending = true;
          GameState.resumeFromReplay = true;
          setState(4);
          break;
        }
      case 51:
        resumePending = true;
        // Rewinds to the start of the buffer and reuses screen 50 to play it.
        replayPosition = replayStart;
        setScreen(50);
        break;
      case 52:
        drawReplayBackground();
        prepareScreen(true, true);
        drawMenuBox(30, 63, 116, 3, 22, 72, false, true);
        for (int i = 0; i < 3; i++) {
          // Labels 76, 79 and 80: the second and third items skip two texts.
          drawText(graphics, texts[76 + (i > 0 ? i + 2 : i)], 44, menuTop + i * 17 + 1, 4, i == menuIndex ? 2 : 3);
        }
        footerText = texts[149];
        drawTicker();
        drawHeader(texts[113], false, true);
        moveSelection(3);
        if (isKeyPressed(8448)) {
          if (menuIndex == 0) {
            drawReplayBackground();
            setScreen(50);
            break;
          }
          if (menuIndex == 1) {
            setScreen(53);
            confirmKind = 0;
            break;
          }
          if (menuIndex == 2) {
            setScreen(53);
            confirmKind = 1;
          }
        }
        break;
      case 53:
        drawReplayBackground();
        prepareScreen(true, true);
        drawMenuBox(30, 63, 116, 2, 22, 72, false, true);
        for (int i = 0; i < 2; i++) {
          drawText(graphics, texts[109 + i], 44, menuTop + i * 17 + 1, 4, i == menuIndex ? 2 : 3);
        }
        footerText = texts[149];
        drawTicker();
        drawHeader(texts[80 + confirmKind], false, true);
        moveSelection(2);
        if (isKeyPressed(8448)) {
          if (menuIndex == 0) {
            // confirmKind 0 restarts and 1 quits; the header text is also chosen by confirmKind.
            if (confirmKind == 0) {
              restartMatch();
              drawReplayBackground();
              prepareScreen(false, true);
              footerText = texts[149];
              drawTicker();
              drawHeader(texts[113], false, false);
              // Sets nextScreen instead of calling setScreen, and flags the menu music to play
              // again.
              menuMusicPending = true;
              nextScreen = 101;
              break;
            }
            quitMatch();
            break;
          }
          setScreen(52);
        }
        break;
      case 101:
        // Music starts only on the first frame. The pending flag is cleared only while sound is
        // on, so it stays pending while sound is off.
        if (frameCount == 1 && menuMusicPending) {
          playSound(11);
          if (soundOn) {
            menuMusicPending = false;
          }
        }
        if (redraw) {
          prepareScreen(true, false);
          if (!inMatch) {
            graphics.setClip(0, 0, 176, 208);
            drawBackground();
          }
          paintDoubleSprite(88, 109, 66, 0);
          drawMenuIcons(graphics, 33, 47, 7, menuIndex, 17, 12);
        }
        drawTicker();
        drawHeader(texts[0], false, true);
        updateState();
        handleMainMenu();
        break;
      case 102:
        {
          if (redraw) {
            prepareScreen(true, false);
            redraw = false;
          }
          if (!inMatch) {
            graphics.setClip(0, 0, 176, 208);
            drawBackground();
          }
          drawTicker();
          // Option rows: 4 for competition type 0, 2 when opened from settings screen 120, and 3
          // when limitedOptions is set.
          int optionCount = competitionType == 0 ? 4 : 2;
          if (previousScreen == 120) {
            optionCount = 2;
          } else if (limitedOptions) {
            optionCount = 3;
          }
          // Four rows start at y 54. Otherwise the box is centred: 2 rows start at y 98 and 3 rows
          // at y 90.
          drawMenuBox(8, optionCount == 4 ? 54 : (228 - optionCount * 16) >> 1, 160, optionCount, 90, 56, true, true);
          for (int i = 0; i < optionCount; i++) {
            if (i == menuIndex) {
              paintDoubleSprite(126, menuTop + 1 + i * 17, 32, 1);
            }
            // Labels for later rows are drawn separately below.
            if (i < (limitedOptions ? 2 : 3)) {
              drawText(graphics, texts[48 + i], 19, menuTop + i * 17 + 1, 4, menuIndex == i ? 2 : 3);
            }
          }
          drawText(graphics, new StringBuffer().append("").append(durations[durationIndex]).toString(), 126,
              menuTop + 1, 1, 2);
          drawText(graphics, texts[54 + difficulty], 126, menuTop + 17 + 1, 1, 2);
          if (competitionType == 0 && previousScreen != 120) {
            drawText(graphics, texts[109 + yesNoOption], 126, menuTop + 34 + 1, 1, 2);
            drawText(graphics, texts[274], 19, menuTop + 51 + 1, 4, menuIndex == 3 ? 2 : 3);
            drawText(graphics, kitIndex == 0 ? texts[272] : texts[273], 126, menuTop + 51 + 1, 1, 2);
            drawPanel(8, 122, 160, 50, 10066329, 1);
            graphics.drawImage(kitImages[kitIndex], 50, 126, 0);
          } else if (limitedOptions) {
            drawText(graphics, texts[51], 19, menuTop + 34 + 1, 4, menuIndex == 2 ? 2 : 3);
            drawText(graphics, texts[52 + alternateOption], 126, menuTop + 34 + 1, 1, 2);
          }
          drawHeader(texts[1], true, previousScreen != 120);
          moveSelection(optionCount);
          if (isKeyPressed(64)) {
            if (menuIndex == 0) {
              // The wrap bounds must match the five durations and the three difficulty texts
              // starting at 54.
              durationIndex = wrapIndex(--durationIndex, 5);
            } else if (menuIndex == 1) {
              difficulty = wrapIndex(--difficulty, 3);
            } else if (menuIndex == 2) {
              if (limitedOptions) {
                alternateOption = 1 - alternateOption;
              } else {
                yesNoOption = 1 - yesNoOption;
              }
            } else if (menuIndex == 3) {
              kitIndex = 1 - kitIndex;
            }
          }
          if (isKeyPressed(4)) {
            if (menuIndex == 0) {
              durationIndex = wrapIndex(++durationIndex, 5);
            } else if (menuIndex == 1) {
              difficulty = wrapIndex(++difficulty, 3);
            } else if (menuIndex == 2) {
              if (limitedOptions) {
                alternateOption = 1 - alternateOption;
              } else {
                yesNoOption = 1 - yesNoOption;
              }
            } else if (menuIndex == 3) {
              kitIndex = 1 - kitIndex;
            }
          }
          updateState();
          break;
        }
      case 103:
        {
          if (redraw) {
            prepareScreen(true, false);
            // Bit mask of the rating categories in which the first team is ahead.
            comparisonMask = 0;
            if (pickCount > 0 && competitionType == 0) {
              // Category 3 sets bit 8, category 2 sets 2, category 1 sets 4 and category 0 sets 1.
              // For example, a lead in categories 3 and 0 gives 9.
              if (teamRatings[0][3] > teamRatings[1][3]) {
                comparisonMask = 8;
              }
              if (teamRatings[0][2] > teamRatings[1][2]) {
                comparisonMask += 2;
              }
              if (teamRatings[0][1] > teamRatings[1][1]) {
                comparisonMask += 4;
              }
              if (teamRatings[0][0] > teamRatings[1][0]) {
                comparisonMask++;
              }
            }
            redraw = false;
          }
          if (!inMatch) {
            graphics.setClip(0, 0, 176, 208);
            drawBackground();
          }
          int rows = competitionType == 0 ? 2 : 1;
          graphics.setColor(16777215);
          graphics.drawRect(1, 36, 91, rows * 34 + 1);
          graphics.setColor(0);
          graphics.drawLine(2, 36 + rows * 34 + 2, 102, 36 + rows * 34 + 2);
          graphics.drawLine(102, 37, 102, 36 + rows * 34 + 1);
          for (int i = 0; i < rows; i++) {
            graphics.setColor(6381153);
            graphics.fillRect(2, 37 + i * 34, 91, 15);
            graphics.setColor(8355711);
            graphics.fillRect(2, 52 + i * 34, 91, 19);
          }
          byte selected = squadGrid[gridRow][gridColumn];
          // A locked team under the cursor hides the name, formation, strengths and radar. Once a
          // team has been picked, the first row stays visible.
          boolean hidden = (competitionType == 2 || competitionType == 1 || competitionType == 0)
              && !tournamentMode && isLocked(selected);
          drawBadge(graphics, hidden && pickCount == 0 ? -1 : teamIds[0], 6, 39);
          drawBadgeFrame(graphics, 6, 39, 0);
          drawText(graphics, hidden && pickCount == 0 ? "???" : teamNames[0], 21, 39, 4, 0);
          drawText(graphics, texts[103], 6, 55, 4, 0);
          drawText(graphics, hidden && pickCount == 0 ? "?-?-?-?" : formations[0], 41, 57, 4, 3);
          if (competitionType == 0) {
            drawBadge(graphics, !hidden && pickCount != 0 ? teamIds[1] : -1, 6, 73);
            drawBadgeFrame(graphics, 6, 73, 0);
            drawText(graphics, !hidden && pickCount != 0 ? teamNames[1] : "???", 21, 74, 4, 0);
            drawText(graphics, texts[103], 6, 89, 4, 0);
            drawText(graphics, !hidden && pickCount != 0 ? formations[1] : "?-?-?-?", 41, 91, 4, 3);
          }
          graphics.setClip(0, 0, 176, 208);
          drawPanel(98, 36, 75, 69, 10986151, 0);
          drawRadar(hidden ? (byte) 0 : comparisonMask, 135, 70, 15, false);
          if (competitionType == 0) {
            boolean sameTeam = teamIds[0] == teamIds[1];
            if (!hidden || pickCount != 0) {
              // Each axis length is (5 - rating) * 2: rating 5 gives 0 and rating 2 gives 6.
              drawRatingShape(135, 70, (5 - teamRatings[0][3]) * 2, (5 - teamRatings[0][2]) * 2,
                  (5 - teamRatings[0][1]) * 2, (5 - teamRatings[0][0]) * 2, false, false);
            }
            if (pickCount > 0 && !hidden) {
              drawRatingShape(135, 70, (5 - teamRatings[1][3]) * 2, (5 - teamRatings[1][2]) * 2,
                  (5 - teamRatings[1][1]) * 2, (5 - teamRatings[1][0]) * 2, true, sameTeam);
              // The edges join the two shapes along the adjacent axis pairs 3-0, 2-0, 2-1 and 3-1.
              // They are left out when both picks are the same team.
              if (!sameTeam) {
                drawRatingEdge(135, 70, (5 - teamRatings[0][3]) * 2, -(5 - teamRatings[0][0]) * 2,
                    (5 - teamRatings[1][3]) * 2, -(5 - teamRatings[1][0]) * 2);
                drawRatingEdge(135, 70, -(5 - teamRatings[0][2]) * 2, -(5 - teamRatings[0][0]) * 2,
                    -(5 - teamRatings[1][2]) * 2, -(5 - teamRatings[1][0]) * 2);
                drawRatingEdge(135, 70, -(5 - teamRatings[0][2]) * 2, (5 - teamRatings[0][1]) * 2,
                    -(5 - teamRatings[1][2]) * 2, (5 - teamRatings[1][1]) * 2);
                drawRatingEdge(135, 70, (5 - teamRatings[0][3]) * 2, (5 - teamRatings[0][1]) * 2,
                    (5 - teamRatings[1][3]) * 2, (5 - teamRatings[1][1]) * 2);
              }
            }
          }
          if ((competitionType == 1 || competitionType == 2) && !hidden) {
            drawRatingShape(135, 70, (5 - teamRatings[0][3]) * 2, (5 - teamRatings[0][2]) * 2,
                (5 - teamRatings[0][1]) * 2, (5 - teamRatings[0][0]) * 2, false, false);
          }
          drawTicker();
          graphics.setClip(0, 0, 176, 208);
          drawPanel(11, 110, 152, 73, 10986151, 1);
          graphics.setColor(16777215);
          graphics.drawRect(11, 173, 152, 14);
          graphics.setColor(8355711);
          graphics.fillRect(12, 174, 151, 13);
          graphics.setColor(0);
          graphics.drawLine(13, 188, 163, 188);
          graphics.drawLine(164, 174, 164, 188);
          if (hidden) {
            drawText(graphics, texts[137], 88, 176, 1, 0);
          } else {
            // teamStrengths holds three values per team, so it needs 3 * (highest team id + 1)
            // entries.
            drawText(graphics, new StringBuffer().append(teamStrengths[3 * selected]).append(" ").append(texts[138])
                .append(" ").append(teamStrengths[3 * selected + 1]).append(" ").append(texts[139]).append(" ")
                .append(teamStrengths[3 * selected + 2]).append(" ").append(texts[140]).toString(), 88, 175, 1, 0);
          }
          // More than eight columns means more than one page, so the page arrows are shown.
          if (pageEnd - pageStart > 7) {
            paintDoubleSprite(88, 132, 79, 1);
          }
          // Eight columns per page: gridColumn 11 is column 3 of page 1.
          int page = gridColumn >> 3;
          // In tournament mode page 1 stops after two rows, so its rows 2 and 3 are never drawn.
          for (int row = 0; row < 4 && (!tournamentMode || page != 1 || row != 2); row++) {
            for (int col = 0; col < 8; col++) {
              byte team;
              // -1 marks an empty cell.
              if ((team = squadGrid[row][page * 8 + col]) != -1) {
                // A locked team gets badge 72 drawn over its own badge, clipped to the 13 x 10
                // cell.
                if (!tournamentMode && isLocked(team)) {
                  // Cell (col, row) sits at x = 18 + col * 18, y = 114 + row * 15; column 3, row 1
                  // is at (72, 129).
                  drawBadge(graphics, team, 18 + col * 18, 114 + row * 15);
                  drawBadgeOverlay(graphics, 18 + col * 18, 114 + row * 15);
                  graphics.setClip(18 + col * 18, 114 + row * 15, 13, 10);
                  drawBadge(graphics, 72, 18 + col * 18, 114 + row * 15);
                } else {
                  drawBadge(graphics, team, 18 + col * 18, 114 + row * 15);
                  drawBadgeOverlay(graphics, 18 + col * 18, 114 + row * 15);
                }
              }
            }
          }
          graphics.setColor(16777215);
          for (int i = 0; i < 2; i++) {
            // pickedCells holds a row and a column per pick, at indexes 2i and 2i + 1.
            if (pickCount > i && pickedCells[1] / 8 == gridColumn / 8) {
              graphics.setClip(0, 0, 176, 208);
              graphics.drawRect(18 + pickedCells[i * 2 + 1] % 8 * 18 - 1, 114 + pickedCells[i * 2] % 8 * 15 - 1, 14,
                  11);
            }
          }
          // The cursor is hidden on one frame in seven. The top-left and bottom-right edges darken
          // on different frames, so the highlight seems to move.
          if (pickCount < 2 && frameCount % 7 < 6) {
            int topColour = frameCount % 7 != 1 && frameCount % 7 != 4 ? 16776960 : 16750899;
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(topColour);
            graphics.drawLine(18 + gridColumn % 8 * 18 - 1, 114 + gridRow * 15 - 1, 18 + gridColumn % 8 * 18 - 1,
                114 + gridRow * 15 + 10);
            graphics.drawLine(18 + gridColumn % 8 * 18 - 1, 114 + gridRow * 15 - 1, 18 + gridColumn % 8 * 18 + 13,
                114 + gridRow * 15 - 1);
            int bottomColour = frameCount % 7 != 0 && frameCount % 7 != 3 ? 16776960 : 16750899;
            graphics.setColor(bottomColour);
            graphics.drawLine(18 + gridColumn % 8 * 18 - 1, 114 + gridRow * 15 + 10, 18 + gridColumn % 8 * 18 + 13,
                114 + gridRow * 15 + 10);
            graphics.drawLine(18 + gridColumn % 8 * 18 + 13, 114 + gridRow * 15 - 1, 18 + gridColumn % 8 * 18 + 13,
                114 + gridRow * 15 + 10);
          }
          drawHeader(texts[2], true, !hidden);
          updateState();
          handleTeamSelect();
          break;
        }
      case 104:
        {
          if (redraw) {
            prepareScreen(true, false);
            redraw = false;
          }
          if (!inMatch) {
            graphics.setClip(0, 0, 176, 208);
            drawBackground();
          }
          drawVersusHeader(45, 36);
          // For competition type 0, teamIds holds team ids; otherwise it holds indexes into
          // opponentIds.
          if (competitionType == 0) {
            drawBadge(graphics, teamIds[0], 37, 51);
            drawBadgeOverlay(graphics, 37, 51);
          } else {
            drawBadge(graphics, opponentIds[teamIds[0]], 37, 51);
            drawBadgeOverlay(graphics, 37, 51);
          }
          // Centres each name in its half of the 176-pixel screen: a 40-pixel name starts 24
          // pixels in, and names wider than 86 pixels start at 1. The right name mirrors this from
          // the right edge.
          int leftX = (88 - Font.getDefaultFont().stringWidth(teamNames[0])) >> 1;
          drawText(graphics, teamNames[0], leftX > 0 ? leftX : 1, 65, 4, 0);
          if (competitionType == 0) {
            drawBadge(graphics, teamIds[1], 126, 51);
            drawBadgeOverlay(graphics, 126, 51);
          } else {
            drawBadge(graphics, opponentIds[teamIds[1]], 126, 51);
            drawBadgeOverlay(graphics, 126, 51);
          }
          int rightGap = (88 - Font.getDefaultFont().stringWidth(teamNames[1])) >> 1;
          int rightX = rightGap > 0 ? rightGap : 1;
          drawText(graphics, teamNames[1], 176 - rightX, 65, 8, 0);
          drawTicker();
          graphics.setClip(0, 0, 176, 208);
          graphics.setColor(16777215);
          graphics.drawRect(7, 95, 161, 49);
          graphics.setColor(10986151);
          graphics.fillRect(8, 96, 160, 48);
          graphics.setColor(16752128);
          graphics.fillRect(8, 144, 160, 14);
          graphics.setColor(16777215);
          graphics.drawRect(7, 144, 161, 14);
          graphics.setColor(15425025);
          graphics.drawRect(8, 144, 159, 14);
          graphics.setColor(0);
          graphics.drawLine(8, 159, 168, 159);
          graphics.drawLine(169, 96, 169, 159);
          // sideChoice packs two binary choices. / 2 picks the left text and % 2 the right, so 2
          // shows texts 66 and 65.
          drawText(graphics, texts[65 + sideChoice / 2], 60, 146, 1, 2);
          drawText(graphics, texts[65 + sideChoice % 2], 116, 146, 1, 2);
          paintDoubleSprite(88, 145, 60, 1);
          graphics.setClip(0, 0, 176, 208);
          // The preview animation advances every second frame.
          if (frameCount % 2 == 0) {
            Sprite.preview.advanceFrame();
          }
          Sprite.preview.setAnimation(82, false);
          Sprite.preview.renderer.draw(graphics, 60, 133, ((Sprite) Sprite.preview).frameX,
              ((Sprite) Sprite.preview).frameY, Sprite.preview.palette, 0);
          Sprite.preview.renderer.draw(graphics, 116, 133, ((Sprite) Sprite.preview).frameX,
              ((Sprite) Sprite.preview).frameY, Sprite.preview.palette, 1);
          drawHeader(texts[3], true, true);
          updateState();
          break;
        }
      case 105:
        if (redraw) {
          prepareScreen(!inMatch, inMatch);
          dimScreen();
          listOffset = 0;
          listCursor = 0;
          redraw = false;
          comparisonMask = 0;
          // compareIndex -1 means there is no player to compare with, and the mask stays 0.
          if (compareIndex != -1) {
            // Each player record in playerData is 10 bytes, so player n starts at n * 10.
            int selectedBase = 0 + menuIndex * 10;
            int compareBase = 0 + compareIndex * 10;
            // Same bit layout as screen 103, but a bit is set when the selected player's value is
            // lower. Record bytes 0, 1, 3 and 2 give bits 8, 2, 4 and 1.
            if (playerData[selectedBase + 0] < playerData[compareBase + 0]) {
              comparisonMask = 8;
            }
            if (playerData[selectedBase + 1] < playerData[compareBase + 1]) {
              comparisonMask += 2;
            }
            if (playerData[selectedBase + 3] < playerData[compareBase + 3]) {
              comparisonMask += 4;
            }
            if (playerData[selectedBase + 2] < playerData[compareBase + 2]) {
              comparisonMask++;
            }
          }
        }
        if (!inMatch) {
          graphics.setClip(0, 0, 176, 208);
          graphics.drawImage(pitchImage, 0, 48, 0);
        }
        drawSquadList();
        paintDoubleSprite(44, 109, 67, 0);
        drawPlayerStats();
        drawTicker();
        drawHeader(texts[11], true, false);
        updateState();
        break;
      case 106:
        {
          if (redraw) {
            prepareScreen(true, false);
            redraw = false;
          }
          if (!inMatch) {
            graphics.setClip(0, 0, 176, 208);
            drawBackground();
          }
          drawTicker();
          drawVersusHeader(53, 120);
          drawText(graphics, competitionType == 0 ? teamShortNames[teamIds[0]] : teamShortNames[opponentIds[teamIds[0]]],
              32, 73, 8, 3);
          drawText(graphics, competitionType == 0 ? teamShortNames[teamIds[1]] : teamShortNames[opponentIds[teamIds[1]]],
              146, 73, 4, 3);
          if (competitionType == 0) {
            drawBadge(graphics, teamIds[0], 37, 70);
            drawBadgeFrame(graphics, 37, 70, 0);
            drawBadge(graphics, teamIds[1], 126, 70);
            drawBadgeFrame(graphics, 126, 70, 0);
          } else {
            drawBadge(graphics, opponentIds[teamIds[0]], 37, 70);
            drawBadgeFrame(graphics, 37, 70, 0);
            drawBadge(graphics, opponentIds[teamIds[1]], 126, 70);
            drawBadgeFrame(graphics, 126, 70, 0);
          }
          drawText(graphics, new StringBuffer().append("").append(GameState.homeTeam.goals).append(" : ")
              .append(GameState.awayTeam.goals).toString(), 88, 70, 1, 1);
          // Eight statistic lines followed by one line per goal, at most 108 lines.
          int lineCount;
          if (GameState.homeTeam.goals + GameState.awayTeam.goals > 100) {
            lineCount = 108;
          } else {
            lineCount = 8 + GameState.homeTeam.goals + GameState.awayTeam.goals;
          }
          // The list scrolls up one pixel per frame and restarts at 148 once the last line is
          // above y 88. With 8 lines that happens when scrollY drops below -11.
          scrollY--;
          if (scrollY + lineCount * 12 + 3 < 88) {
            scrollY = 148;
          }
          for (int line = 0; line < lineCount; line++) {
            int colour = line % 2 * 3;
            // Only lines whose y lies between 98 and 148 are drawn.
            if (scrollY + line * 12 + 3 >= 98 && scrollY + line * 12 + 3 <= 148) {
              if (line < 8) {
                drawText(graphics, texts[129 + line], 88, scrollY + line * 12 + 3, 1, colour);
              }
              if (line == possessionStat) {
                // Example: 12 of 30 gives 40%. A zero total shows 0% instead of dividing by zero.
                int homePercent = matchStats[0][possessionTotalStat] == 0 ? 0
                    : 100 * matchStats[0][possessionStat] / matchStats[0][possessionTotalStat];
                int awayPercent = matchStats[1][possessionTotalStat] == 0 ? 0
                    : 100 * matchStats[1][possessionStat] / matchStats[1][possessionTotalStat];
                drawText(graphics, new StringBuffer().append("").append(homePercent).append('%').toString(), 18,
                    scrollY + line * 12 + 3, 4, homePercent > awayPercent ? 1 : colour);
                drawText(graphics, new StringBuffer().append("").append(awayPercent).append('%').toString(), 158,
                    scrollY + line * 12 + 3, 8, awayPercent > homePercent ? 1 : colour);
              } else if (line == 7) {
                int homePercent = matchStats[0][accuracyStat] == 0 ? 0
                    : 100 * matchStats[0][accuracyStat] / matchStats[0][accuracyTotalStat];
                int awayPercent = matchStats[1][accuracyStat] == 0 ? 0
                    : 100 * matchStats[1][accuracyStat] / matchStats[1][accuracyTotalStat];
                drawText(graphics, new StringBuffer().append("").append(homePercent).append('%').toString(), 18,
                    scrollY + line * 12 + 3, 4, homePercent > awayPercent ? 1 : colour);
                drawText(graphics, new StringBuffer().append("").append(awayPercent).append('%').toString(), 158,
                    scrollY + line * 12 + 3, 8, awayPercent > homePercent ? 1 : colour);
              } else if (line > 7) {
                // Each goal takes five bytes in goalEvents. Byte 1 is the scorer and byte 3 the
                // minute. The name list always follows byte 2; when byte 0 differs from it, the
                // entry gets an extra leading space.
                int event = (line - 8) * 5;
                String scorer = "";
                if (goalEvents[event] != goalEvents[event + 2]) {
                  scorer = new StringBuffer().append(scorer).append(" ").toString();
                  if (goalEvents[event + 2] == 0) {
                    // Home scorers are stored by the value in byte 8 of a player record, so the 11
                    // records are searched and the name stays blank if none matches. Away scorers
                    // index playerNames[1] directly.
                    for (int p = 0; p < 11; p++) {
                      if (goalEvents[event + 1] == playerData[0 + p * 10 + 8]) {
                        scorer = new StringBuffer().append(scorer).append(playerNames[0][p]).append(" ").toString();
                        break;
                      }
                    }
                  } else {
                    scorer = new StringBuffer().append(scorer).append(playerNames[1][goalEvents[event + 1]])
                        .append(" ").toString();
                  }
                } else if (goalEvents[event] == 0) {
                  for (int p = 0; p < 11; p++) {
                    if (goalEvents[event + 1] == playerData[0 + p * 10 + 8]) {
                      scorer = new StringBuffer().append(scorer).append(playerNames[0][p]).append(" ").toString();
                      break;
                    }
                  }
                } else {
                  scorer = new StringBuffer().append(scorer).append(playerNames[1][goalEvents[event + 1]])
                      .append(" ").toString();
                }
                String entry;
                // A minute of -1 shows texts[100] in its place; otherwise 37 shows as "37'".
                if (goalEvents[event + 3] == -1) {
                  entry = new StringBuffer().append(scorer).append(texts[100]).toString();
                } else {
                  entry = new StringBuffer().append(scorer).append(" ").append(goalEvents[event + 3]).append("'")
                      .toString();
                }
                drawText(graphics, new StringBuffer().append("").append(entry).toString(), 88,
                    scrollY + line * 12 + 3, 1, 0);
              } else {
                drawText(graphics, new StringBuffer().append("").append(matchStats[0][line]).toString(), 18,
                    scrollY + line * 12 + 3, 4, matchStats[0][line] > matchStats[1][line] ? 1 : colour);
                drawText(graphics, new StringBuffer().append("").append(matchStats[1][line]).toString(), 158,
                    scrollY + line * 12 + 3, 8, matchStats[1][line] > matchStats[0][line] ? 1 : colour);
              }
            }
          }
          drawHeader(texts[7], false, true);
          updateState();
          break;
        }
      case 107:
        {
          if (redraw) {
            prepareScreen(!inMatch, inMatch);
            dimScreen();
            redraw = false;
          }
          if (!inMatch) {
            graphics.setClip(0, 0, 176, 208);
            drawBackground();
          }
          drawPanel(15, 60, 146, 50, 10986151, 1);
          drawProfileBox(22, 67);
          graphics.setColor(0);
          graphics.drawLine(24, 103, 90, 103);
          graphics.drawLine(90, 68, 90, 103);
          drawTicker();
          drawMenuBox(15, 130, 146, 2, 41, 69, true, true);
          paintDoubleSprite(90, 130 + 17 * menuIndex + 4, 38, 1);
          drawText(graphics, formations[0], 91, menuTop + 1, 1, 2);
          drawText(graphics, texts[67 + positionIndex], 91, menuTop + 17 + 1, 1, 2);
          drawRatingBar(94, 77, 1, upperRating);
          drawText(graphics, texts[70], 94, 64, 4, 2);
          // Ratings are shown times ten: 7 shows as 70.
          drawText(graphics, new StringBuffer().append("").append(upperRating * 10).toString(), 156, 64, 8, 2);
          drawRatingBar(94, 97, 0, lowerRating);
          drawText(graphics, texts[68], 94, 84, 4, 2);
          drawText(graphics, new StringBuffer().append("").append(lowerRating * 10).toString(), 156, 84, 8, 2);
          drawHeader(texts[74], true, false);
          updateState();
          break;
        }
      case 108:
        if (redraw) {
          prepareScreen(true, false);
          redraw = false;
        }
        if (!inMatch) {
          graphics.setClip(0, 0, 176, 208);
          drawBackground();
        }
        drawTicker();
        drawMenuBox(28, 70, 120, 3, 20, 80, false, true);
        for (int i = 0; i < 3; i++) {
          if (i == 2) {
            drawText(graphics, texts[0], 44, menuTop + i * 17 + 1, 4, i == menuIndex ? 2 : 3);
          } else {
            drawText(graphics, texts[73 + i], 44, menuTop + i * 17 + 1, 4, i == menuIndex ? 2 : 3);
          }
        }
        drawHeader(texts[10], true, true);
        updateState();
        break;
      case 109:
        if (redraw) {
          prepareScreen(true, false);
          redraw = false;
        }
        if (!inMatch) {
          graphics.setClip(0, 0, 176, 208);
          drawBackground();
        }
        drawSquadList();
        drawTicker();
        drawHeader(texts[9], true, true);
        updateState();
        break;
      case 110:
        if (redraw) {
          prepareScreen(true, false);
        }
        if (!inMatch) {
          graphics.setClip(0, 0, 176, 208);
          drawBackground();
        }
        if (redraw) {
          drawPanel(12, 120, 150, 64, 10066329, 1);
          if (menuIndex == 0) {
            if (tournamentMode) {
              drawWrappedText(texts[126], 22, 135, 13, 1, 4, 2, -1);
            } else {
              // Two texts per competition type, starting at 120 for type 1.
              drawText(graphics, texts[120 + (competitionType - 1) * 2], 22, 140, 4, 2);
            }
            drawText(graphics, texts[124], 22, 153, 4, 2);
            drawWrappedText(texts[125], 22, 166, 13, 1, 4, 2, -1);
          } else if (stage == 0 && (!tournamentMode || tournamentPhase != 1)) {
            if (tournamentMode) {
              drawWrappedText(texts[127], 22, 140, 13, 1, 4, 2, -1);
            } else {
              drawWrappedText(texts[121 + (competitionType - 1) * 2], 22, 140, 13, 1, 4, 2, -1);
            }
          } else {
            drawBadge(graphics, opponentIds[teamIds[0]], 40, 135);
            // teamNames[0] is read on the next line, so the team has to be loaded into slot 0
            // first.
            loadTeam(0, opponentIds[teamIds[0]], 0);
            drawText(graphics, teamNames[0], 60, 139, 4, 2);
            if (competitionType == 1) {
              // Cup progress outside tournaments: groupVariant 1 and stage 5 give 5 - 1 = 4 played
              // out of 4 + 2 = 6.
              int played = !tournamentMode && cupType != 4
                  ? stage - (groupVariant == 0 ? 3 : stage <= 3 ? 0 : 1)
                  : stage - (stage < 3 ? 0 : groupVariant % 2);
              // The second tournament phase carries on after the first six matches, out of 13 in
              // all.
              if (tournamentMode && tournamentPhase == 1) {
                played += 6;
              }
              int total = tournamentMode ? 13 : cupType == 4 ? 7 : 4 + groupVariant % 2 * 2;
              drawText(graphics, new StringBuffer().append(texts[128]).append(":  ").append(played).append(" ")
                  .append(texts[301]).append(" ").append(total).toString(), 88, 160, 1, 2);
            } else {
              // League progress is out of 31, or out of 15 when groupVariant is odd.
              drawText(graphics, new StringBuffer().append(texts[128]).append(":  ").append(stage).append(" ")
                  .append(texts[301]).append(" ").append(31 - groupVariant % 2 * 16).toString(), 88, 160, 1, 2);
            }
          }
        }
        drawMenuIcons(graphics, 30, 67, 2, menuIndex, 82, 25);
        drawTicker();
        drawHeader(texts[83], true, true);
        updateState();
        break;
      case 111:
      case 122:
        updateState();
        break;
      case 112:
        drawTransition();
        updateState();
        break;
      case 113:
        // The fanfare plays only on the first frame of the message.
        if (frameCount == 1 && (stage == 7 && competitionType == 1 || competitionType == 2 && stage != 0)) {
          playSound(11);
        }
        if (competitionType == 1) {
          if (stage == 7) {
            if (tournamentMode && tournamentPhase == 0) {
              showMessage(texts[28]);
            } else {
              drawTrophy();
            }
          } else if (tournamentMode && tournamentPhase == 0) {
            showMessage(new StringBuffer().append(texts[29]).append('^').append(texts[161]).toString());
          } else if (cupType == 0) {
            showMessage(texts[30]);
          } else if (cupType == 1) {
            showMessage(texts[31]);
          } else if (cupType == 2) {
            showMessage(texts[32]);
          } else if (cupType == 3) {
            showMessage(texts[33]);
          } else {
            showMessage(texts[28]);
          }
        } else if (stage == 0) {
          showMessage(texts[21]);
        } else {
          drawTrophy();
        }
        updateState();
        break;
      case 114:
        if (redraw) {
          prepareScreen(true, false);
          redraw = false;
        }
        if (!inMatch) {
          clearScreen(16777215);
          graphics.setClip(0, 0, 176, 208);
          graphics.drawImage(pitchImage, 0, 48, 0);
        }
        drawTicker();
        // Knockout stages of non-league competitions show the bracket; everything else shows the
        // group table.
        if (stage >= 3 && competitionType != 2) {
          drawBracket();
        } else {
          drawGroupTable();
        }
        if (tournamentMode && tournamentPhase == 0) {
          drawHeader(texts[144], true, true);
        } else {
          drawHeader(texts[5 + competitionType - 1], true, true);
        }
        updateState();
        break;
      case 115:
        if (redraw) {
          prepareScreen(true, false);
          redraw = false;
        }
        if (!inMatch) {
          graphics.setClip(0, 0, 176, 208);
          drawBackground();
        }
        drawTicker();
        drawTable();
        drawHeader(texts[8], false, true);
        updateState();
        break;
      case 116:
        if (redraw) {
          prepareScreen(true, false);
          redraw = false;
        }
        if (!inMatch) {
          graphics.setClip(0, 0, 176, 208);
          drawBackground();
        }
        drawTicker();
        drawTable();
        drawHeader(tournamentMode && tournamentPhase == 0 ? texts[144] : texts[5 + competitionType - 1], true, true);
        updateState();
        break;
      case 119:
        if (redraw) {
          prepareScreen(true, false);
          redraw = false;
        }
        if (!inMatch) {
          graphics.setClip(0, 0, 176, 208);
          drawBackground();
        }
        drawTicker();
        drawInfoText(texts[162]);
        drawHeader(texts[26], true, false);
        updateState();
        break;
      case 120:
        {
          if (redraw) {
            prepareScreen(!inMatch, inMatch);
            dimScreen();
            redraw = false;
          }
          if (!inMatch) {
            graphics.setClip(0, 0, 176, 208);
            drawBackground();
          }
          drawTicker();
          // Rows: 5 outside a match, 4 in a match, 2 in modes 2 and 6.
          int optionCount = inMatch ? 4 : 5;
          boolean limitedMode = gameMode == 2 || gameMode == 6;
          if (limitedMode) {
            optionCount = 2;
          }
          drawMenuBox(13, 54 + (inMatch ? 32 : 0), 150, optionCount, 102, 30, true, true);
          for (int i = 0; i < optionCount; i++) {
            if (limitedMode) {
              drawText(graphics, texts[36 + i + 2], 22, menuTop + i * 17 + 1, 4, menuIndex == i ? 2 : 3);
            } else if (inMatch) {
              drawText(graphics, texts[36 + i], 22, menuTop + i * 17 + 1, 4, menuIndex == i ? 2 : 3);
            } else {
              // Outside a match texts[39] is skipped, so row 3 shows texts[40], the header of
              // tactics screen 125.
              drawText(graphics, texts[36 + i + (i >= 3 ? 1 : 0)], 22, menuTop + i * 17 + 1, 4,
                  menuIndex == i ? 2 : 3);
            }
          }
          // Only the toggle rows get the value arrows.
          if (menuIndex < (limitedMode ? 1 : 3)) {
            paintDoubleSprite(130, menuTop + menuIndex * 17 + 1, 18, 1);
          }
          graphics.setClip(0, 0, 176, 208);
          // Values are drawn 0, 17 and 34 pixels down: row 1 is swappedHud and row 2 is soundOn.
          drawText(graphics, texts[114 + ((limitedMode ? soundOn : optionOneOn) ? 0 : 1)], 130, menuTop + 1, 1, 2);
          if (!limitedMode) {
            drawText(graphics, texts[114 + (soundOn ? 0 : 1)], 130, menuTop + 1 + 34, 1, 2);
            drawText(graphics, texts[114 + (swappedHud ? 0 : 1)], 130, menuTop + 1 + 17, 1, 2);
          }
          drawHeader(texts[24], true, true);
          updateState();
          moveSelection(optionCount);
          // Confirming on a toggle row leaves the screen, back to the match (3) or to the main
          // menu (101).
          if (isKeyPressed(8448) && (limitedMode && menuIndex == 0 || !limitedMode && menuIndex < 3)) {
            if (inMatch) {
              setScreen(3);
            } else {
              setScreen(101);
            }
          }
          if (limitedMode) {
            if (menuIndex == 0) {
              // 68 is the 64 and 4 masks together, the keys that step values on screen 102, so
              // either key toggles.
              if (isKeyPressed(68)) {
                soundOn = !soundOn;
                if (!soundOn) {
                  // Failures from stopSound are ignored because the setting is already off.
                  try {
                    stopSound();
                  } catch (Exception e) {}
                }
              }
              break;
            }
            if (menuIndex == 1 && isKeyPressed(8448)) {
              setScreen(121);
            }
            break;
          }
          if (menuIndex == 0) {
            if (isKeyPressed(68)) {
              optionOneOn = !optionOneOn;
            }
            break;
          }
          if (menuIndex == 1) {
            if (isKeyPressed(68)) {
              swappedHud = !swappedHud;
              // Moves the score and timer between two fixed layouts; the break skips the default
              // positions below.
              if (swappedHud) {
                timerX = 10;
                timerY = 172;
                scoreX = 10;
                scoreY = 160;
                break;
              }
              timerX = 105;
              timerY = 190;
              scoreX = 104;
              scoreY = 174;
            }
            break;
          }
          if (menuIndex == 2) {
            if (isKeyPressed(68)) {
              soundOn = !soundOn;
              if (!soundOn) {
                try {
                  stopSound();
                } catch (Exception e) {}
              }
            }
            break;
          }
          if (inMatch && menuIndex == 3) {
            if (isKeyPressed(8448)) {
              setScreen(121);
            }
            break;
          }
          if (menuIndex == 3) {
            if (isKeyPressed(8448)) {
              setScreen(125);
            }
            break;
          }
          if (menuIndex == 4 && isKeyPressed(8448)) {
            setScreen(102);
            // previousScreen 120 makes screen 102 show only its first two rows and changes its
            // header flag.
            previousScreen = 120;
          }
          break;
        }
      case 121:
        if (redraw) {
          prepareScreen(!inMatch, inMatch);
          redraw = false;
        }
        if (!inMatch) {
          graphics.setClip(0, 0, 176, 208);
          drawBackground();
        }
        drawTicker();
        drawInfoText(texts[183]);
        drawHeader(texts[39], true, false);
        updateState();
        break;
      case 124:
        if (redraw) {
          prepareScreen(!inMatch, inMatch);
          dimScreen();
          redraw = false;
        }
        if (!inMatch) {
          drawBackground();
        }
        drawMenuBox(28, 85, 120, 2, 20, 80, false, true);
        for (int i = 0; i < 2; i++) {
          drawText(graphics, texts[109 + i], 88, menuTop + i * 17 + 1, 1, i == menuIndex ? 2 : 3);
        }
        drawTicker();
        drawHeader(texts[79 + confirmKind], false, true);
        updateState();
        break;
      case 125:
        {
          graphics.setClip(0, 0, 176, 208);
          if (redraw) {
            prepareScreen(true, false);
            redraw = false;
          }
          if (!inMatch) {
            drawBackground();
          }
          drawPanel(15, 48, 146, 124, 10066329, 1);
          drawPanel(15, 159, 146, 13, 16750848, 1);
          paintDoubleSprite(89, 161, 60, 1);
          int tactic = menuIndex;
          // Tactic names: indexes 0 to 3 use texts 30 to 33, 4 uses 28, and 5 and 6 use 35 and 34.
          String tacticName = texts[tactic < 4 ? 30 + tactic : tactic == 4 ? 28 : 40 - tactic];
          drawText(graphics, tacticName, 88, 160, 1, 2);
          drawTicker();
          scrollY = 65;
          // tacticUnlocks holds two bytes per tactic: a flag, then a team id. lockedIndex also
          // picks the diagram variant, and 1 shows texts[119] instead of the team.
          int lockedIndex = tacticUnlocks[menuIndex * 2] == 1 ? 0 : 1;
          if (lockedIndex == 1) {
            graphics.setColor(16777215);
            drawWrappedText(texts[119], 88, 53, 13, 1, 1, 0, -1);
          } else {
            loadTeam(0, tacticUnlocks[menuIndex * 2 + 1], 0);
            String ownerText = new StringBuffer().append(teamNames[0]).append(" ").append(texts[47]).toString();
            drawBadge(graphics, tacticUnlocks[menuIndex * 2 + 1], 81, 52);
            drawText(graphics, ownerText, 88, 65, 1, 0);
          }
          drawTactic(tacticDiagrams[menuIndex][lockedIndex], 88, 79, tacticOffsetX[menuIndex], tacticOffsetY[menuIndex],
              menuIndex);
          if (isKeyPressed(64)) {
            // The wrap of 7 matches the seven entries of tacticOffsetX, tacticOffsetY and the
            // names.
            menuIndex = wrapIndex(--menuIndex, 7);
            loadTeam(0, tacticUnlocks[menuIndex * 2 + 1], 0);
            redraw = true;
          } else if (isKeyPressed(4)) {
            menuIndex = wrapIndex(++menuIndex, 7);
            loadTeam(0, tacticUnlocks[menuIndex * 2 + 1], 0);
            redraw = true;
          }
          drawHeader(texts[40], true, false);
          updateState();
          break;
        }
      case 126:
        if (redraw) {
          prepareScreen(true, false);
          redraw = false;
        }
        if (!inMatch) {
          graphics.setClip(0, 0, 176, 208);
          drawBackground();
        }
        drawTicker();
        drawGroupTable();
        drawHeader(texts[5], false, true);
        updateState();
        break;
      case 127:
        {
          if (redraw) {
            prepareScreen(true, false);
            redraw = false;
          }
          if (!inMatch) {
            graphics.setClip(0, 0, 176, 208);
            drawBackground();
          }
          drawTicker();
          drawMenuBox(28, 70, 120, 2, 20, 80, true, true);
          drawText(graphics, new StringBuffer().append(texts[274]).append(" ").append(texts[272]).toString(), 88,
              menuTop + 0 + 1, 1, 2);
          drawText(graphics, texts[273], 88, menuTop + 17 + 1, 1, 2);
          drawHeader(texts[274], true, true);
          updateState();
          break;
        }
      case 128:
        {
          if (redraw) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
            prepareScreen(true, false);
            redraw = false;
          }
          drawBackground();
          drawText(graphics, texts[104], 6, 195, 4, 2);
          drawTicker();
          drawHeader(texts[143], false, true);
          updateState();
          break;
        }
      case 129:
        {
          int itemCount = menuType == 1 ? 4 : 2;
          int itemWidth = menuType == 0 ? 28 : menuType == 1 ? 30 : 34;
          if (redraw) {
            prepareScreen(true, false);
            if (!inMatch) {
              graphics.setClip(0, 0, 176, 208);
              drawBackground();
            }
            // Icons are centred vertically: 4 items start at y 76 and 2 items at y 95.
            drawMenuIcons(graphics, 33, (228 - itemCount * 19) >> 1, itemCount, menuIndex, itemWidth,
                itemWidth == 30 ? 11 : 15);
          }
          drawTicker();
          drawHeader(texts[19 + menuType], true, true);
          moveSelection(itemCount);
          updateState();
          break;
        }
      case 130:
        {
          clearScreen(16777215);
          if (!inMatch) {
            graphics.setClip(0, 0, 176, 208);
            drawBackground();
          }
          drawPanel(2, 60, 172, 86, 10066329, 1);
          drawTitleBar(graphics, 2, 60, 173, 20);
          drawText(graphics, texts[157 + (guessedTeam != opponentIds[finalOpponentIndex] ? 0 : 1)], 88, 65, 1, 0);
          if (guessedTeam != opponentIds[finalOpponentIndex]) {
            drawWrappedText(texts[232], 88, 96, 13, 1, 1, 2, -1);
            // The badge blinks, shown for 5 of every 10 frames.
            if (blinkCounter % 10 < 5) {
              drawBadge(graphics, guessedTeam, 65, 118);
              drawBadgeFrame(graphics, 65, 118, 0);
            }
            blinkCounter++;
            if (blinkCounter == 10) {
              blinkCounter = 0;
            }
            drawText(graphics, teamNames[1], 90, 121, 4, 0);
          } else {
            drawText(graphics, teamNames[0], 88, 90, 1, 1);
            drawWrappedText(texts[159], 88, 105, 15, 1, 1, 2, -1);
          }
          drawText(graphics, texts[104], 6, 195, 4, 2);
          updateState();
          break;
        }
      case 131:
        if (redraw) {
          prepareScreen(!inMatch, inMatch);
          redraw = false;
        }
        if (!inMatch) {
          drawBackground();
        }
        drawMenuBox(28, 70, 120, 3, 20, 80, false, true);
        for (int i = 0; i < 3; i++) {
          drawText(graphics, texts[42 + i], 88, menuTop + i * 17 + 1, 1, i == menuIndex ? 2 : 3);
        }
        drawTicker();
        drawHeader(texts[23], true, true);
        updateState();
        moveSelection(3);
        break;
      default:
        break;
    }
    // frameCount rises once per painted frame and drives every blink through frameCount % n.
    frameCount++;
  }
}
