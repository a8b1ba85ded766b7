import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static int tickCount;
    public static long currentTimeMillis = 0L;
    public static boolean active = true;
    private static Graphics graphics;
    public static DirectGraphics directGraphics = null;
    private static Image screenImage;
    public static String[] texts;
    private static byte[] resourceData;
    static int loadStage;
    private static int[] offsets;
    public static byte[][] teamTable;
    private static int tableRow;
    private static int tableColumn;
    private static int tableColumnStart;
    private static int tableColumnLimit;
    private static int[] lookupTable;
    public static int frame;
    private static boolean exitPending;
    private static Image stripeImage;
    private static Image cardBackImage;
    private static Image arrow2;
    private static Image iconImage;
    public static int mainMenuIndex;
    private static int blinkCounter;
    private static int cursor;
    private static int optionIndex;
    private static int defaultOptionIndex;
    private static int kitSlot;
    private static int[] selectedTeams;
    static int markedPlayer;
    static int scrollOffset;
    static int infoAnimStep;
    static int listTop;
    public static byte[] dataBytes;
    public static boolean lineupChanged;
    public static byte[] substitutions;
    public static int baseCount;
    private static int fixtureCount;
    private static int scrollY;
    private static int rowY;
    private static boolean resultsReady;
    public static String statusText;
    public static int scorerSide;
    private static int tickerX;
    private static String tickerText;
    public static int pageIndex;
    public static byte formation;
    private static boolean inputLocked;
    private static boolean optionsOpen;
    public static int kitChoice;
    public static String[] formationNames;
    public static boolean inMatch;
    private static final int lineHeight;
    private static boolean needsRepaint;
    public static int matchMinute;
    protected static int viewX;
    protected static int viewY;
    static int menuLevel;
    static final byte[] fontMetrics;
    public static int matchPhase;
    private static byte[] goalLog;
    private static String[] teamNames;
    static String[] matchTeamNames;
    public static String[][] playerNames;
    public static byte[][] formationTable;
    public static byte[] playerStats;
    private static byte[] kitColors;
    public static int optionValue;
    public static int defaultOptionValue;
    private static byte[] teamIds;
    private static int roundIndex;
    private static int groupProgress;
    private static byte[] fixtures;
    private static boolean savePending;
    private static int fixtureSlots;
    private static int currentGroup;
    private static int gameMode;
    private static int cupStage;
    private static int leagueDivision;
    private static boolean quickMatch;
    private static int currentFixture;
    private static int pendingMessage;
    private static byte[] messageTeams;

    public static void setScreen(int state) {
        // releaseScreen is not called when entering or leaving state 3.
        if (frame != 3 && state != 3) {
            releaseScreen();
        }
        inputLocked = false;
        frame = state;
        needsRepaint = true;
        cursor = 0;
        blinkCounter = 0;
        // The ticker restarts at x 176, the right edge of the 176x208 screen.
        tickerX = 176;
        scrollY = 130;
        if (state == 103) {
            tableRow = 0;
            // Mode 0 allows columns 0 to 23. Mode 1 uses 16 to 23 for divisions 2 and 3 and 0 to
            // 15 otherwise. Mode 2 uses 0 to 15 at cup stage 0 and 16 to 23 later. A quick match
            // overrides all of these with 8 to 15.
            if (gameMode == 0) {
                tableColumn = 0;
                tableColumnLimit = 23;
            } else if (gameMode == 1) {
                if (leagueDivision == 2 || leagueDivision == 3) {
                    tableColumn = 16;
                    tableColumnLimit = 23;
                } else {
                    tableColumn = 0;
                    tableColumnLimit = 15;
                }
            } else if (gameMode == 2) {
                tableColumn = cupStage == 0 ? 0 : 16;
                tableColumnLimit = cupStage == 0 ? 15 : 23;
            }

            if (quickMatch) {
                tableColumn = 8;
                tableColumnLimit = 15;
            }

            tableColumnStart = tableColumn;
            kitSlot = 0;
            // Both selections start on the same team, whose graphic is loaded into slot 0 with
            // variant 0.
            selectedTeams[0] = selectedTeams[1] = teamTable[tableRow][tableColumn];
            loadTeamGraphic(kitSlot, selectedTeams[0], 0);
        } else {
            if (state != 124 && state != 53) {
                if (state == 106) {
                    scrollY = 148;
                } else {
                    if (state == 114 || state == 126) {
                        if (gameMode == 1) {
                            // Four steps of groupProgress make one group, so 9 >> 2 gives group 2.
                            currentGroup = groupProgress >> 2;
                            cursor = currentGroup;
                        } else {
                            cursor = currentFixture;
                            // Capped at fixtureSlots - 4 so that a window of four rows still fits
                            // below the cursor.
                            if (cursor > fixtureSlots - 4) {
                                cursor = fixtureSlots - 4;
                            }
                        }
                        return;
                    }

                    if (state == 101) {
                        cursor = mainMenuIndex;
                        optionsOpen = false;
                        exitPending = false;
                        quickMatch = false;
                    } else {
                        if (state == 130) {
                            pageIndex = 0;
                            return;
                        }

                        if (state == 125) {
                            if (pendingMessage == 0) {
                                Popup.show(0, -3, 0, 0, 0, 0, 0);
                                return;
                            }

                            cursor = pendingMessage;
                            loadTeamGraphic(0, messageTeams[cursor * 2 + 1], 0);
                            return;
                        }

                        if (state == 113) {
                            return;
                        }

                        if (state == 104 && gameMode != 0) {
                            // kitChoice packs both kits, with kitChoice / 2 for the first team and
                            // kitChoice % 2 for the second. So 0 means both first kits and 1
                            // switches only the second team.
                            kitChoice = 0;
                            loadTeamGraphic(0, teamIds[selectedTeams[0]], kitChoice / 2);
                            loadTeamGraphic(1, teamIds[selectedTeams[1]], kitChoice % 2);
                            // Both teams wear the same colours: switch the second team to its other kit
                            if (kitColors[0] == kitColors[1]) {
                                kitChoice = 1;
                                loadTeamGraphic(1, teamIds[selectedTeams[1]], 1);
                                return;
                            }
                        } else {
                            if (state == 129) {
                                quickMatch = false;
                                return;
                            }

                            if (state == 102) {
                                optionIndex = defaultOptionIndex;
                                optionValue = defaultOptionValue;
                                return;
                            }

                            if (state == 110) {
                                savePending = false;
                            }
                        }
                    }
                }

                return;
            } else {
                cursor = 1;
            }

        }

    }

    // Wraps an index into the range [0, size)
    private static int wrapIndex(int index, int size) {
        // Holds only for index no lower than -size. With size 5, -1 gives 4 and 5 gives 0.
        return (index + size) % size;
    }

    private static void moveCursor(int size) {
        // Key code 16 moves forward and code 1 moves back, both wrapping round size.
        if (isKeyPressed(16)) {
            cursor = wrapIndex(++cursor, size);
            needsRepaint = true;
        } else if (isKeyPressed(1)) {
            cursor = wrapIndex(--cursor, size);
            needsRepaint = true;
        }

    }

    private static void drawFormation() {
        graphics.setClip(0, 0, 176, 208);
        drawPanel(97, 46, 81, 144, 10986151, 0);
        if (inMatch) {
            drawMatchBadge(0, 104, 51);
        } else {
            drawTeamFlag(graphics, gameMode == 0 ? selectedTeams[0] : (int) teamIds[selectedTeams[0]], 104, 51);
            drawFlagFrame(graphics, 104, 51, 0);
        }

        drawText(graphics, matchTeamNames[0], 122, 54, 4, 2);
        if (frame == 105) {
            drawPitch(formation, 135, 154, 15, cursor == 0 || cursor == 11);
            int cursorBase = 0 + cursor * 10;

            // Each stat becomes a marker offset of (5 - stat) * 2, so 5 gives 0 pixels and 0 gives
            // 10. Bytes 3 and 2 are passed in that order.
            drawPlayerMarkers(135, 154, (5 - playerStats[cursorBase + 0]) * 2, (5 - playerStats[cursorBase + 1]) * 2, (5 - playerStats[cursorBase + 3]) * 2, (5 - playerStats[cursorBase + 2]) * 2, false, false);

            if (markedPlayer != -1) {
                int markedBase = 0 + markedPlayer * 10;
                boolean sameSlot = cursor == markedPlayer;
                drawPlayerMarkers(135, 154, (5 - playerStats[markedBase + 0]) * 2, (5 - playerStats[markedBase + 1]) * 2, (5 - playerStats[markedBase + 3]) * 2, (5 - playerStats[markedBase + 2]) * 2, true, sameSlot);
                if (!sameSlot) {
                    drawLink(135, 154, (5 - playerStats[markedBase + 0]) * 2, -(5 - playerStats[markedBase + 2]) * 2, (5 - playerStats[cursorBase + 0]) * 2, -(5 - playerStats[cursorBase + 2]) * 2);
                    drawLink(135, 154, -(5 - playerStats[markedBase + 1]) * 2, -(5 - playerStats[markedBase + 2]) * 2, -(5 - playerStats[cursorBase + 1]) * 2, -(5 - playerStats[cursorBase + 2]) * 2);
                    drawLink(135, 154, -(5 - playerStats[markedBase + 1]) * 2, (5 - playerStats[markedBase + 3]) * 2, -(5 - playerStats[cursorBase + 0]) * 2, (5 - playerStats[cursorBase + 3]) * 2);
                    drawLink(135, 154, (5 - playerStats[markedBase + 0]) * 2, (5 - playerStats[markedBase + 3]) * 2, (5 - playerStats[cursorBase + 0]) * 2, (5 - playerStats[cursorBase + 3]) * 2);
                }
            }

            graphics.setColor(0);
            graphics.fillRect(98, 114, 81, 13);
            graphics.drawLine(105, 101, 171, 101);
            graphics.drawLine(171, 66, 171, 101);
            graphics.setColor(0);

            for (int step = 1; step < 5; ++step) {
                graphics.drawLine(98, 114 - step, 137 - step, 114 - step);
                graphics.drawLine(138 + step, 101 + step, 171, 101 + step);
            }

            graphics.setColor(6381153);
            graphics.drawLine(98, 109, 132, 109);
            graphics.drawLine(179, 113, 137, 113);
            graphics.drawLine(133, 109, 137, 113);
            graphics.drawLine(98, 127, 179, 127);
            // While infoAnimStep is 5 or less, a red line grows leftwards by (infoAnimStep - 1) *
            // 18 pixels, reaching 72 at step 5. After that the info text scrolls.
            if (infoAnimStep - 1 <= 4) {
                graphics.setColor(15623680);
                graphics.setClip(98, 113, 81, 15);
                graphics.drawLine(179 - (infoAnimStep - 1) * 18, 121, 179, 121);
            } else {
                String info = getPlayerInfo(cursor);
                drawText(graphics, info, 107 - scrollOffset, 118, 4, 0);
                if (scrollOffset < measureWidth(info) + 30) {
                    scrollOffset += 2;
                } else {
                    // The text is drawn at 107 - scrollOffset. Once it has left on the left, a
                    // negative offset of the same size places it past the right edge so it scrolls
                    // in again.
                    scrollOffset = -(measureWidth(info) + 30);
                }

                graphics.setColor(0);
                // The black bars are 5 pixels high at step 6 and 0 from step 7 on.
                graphics.fillRect(98, 114, 81, infoAnimStep - 4 < 3 ? 7 - (infoAnimStep - 4) : 0);
                graphics.fillRect(98, 121 + (infoAnimStep - 4) < 3 ? 7 - (infoAnimStep - 4) : 0, 81, infoAnimStep - 4 < 3 ? 7 - (infoAnimStep - 4) : 0);
            }

            ++infoAnimStep;
        } else if (frame == 109) {
            drawText(graphics, texts[103], 133, 109, 1, 2);
            drawText(graphics, formationNames[0], 133, 120, 1, 2);
            // Frame 109 always shows formation 0 and resets formation on every draw.
            formation = 0;
            drawPitch(formation, 135, 154, 15, false);
            drawPlayerMarkers(135, 154, (5 - formationTable[0][3]) * 2, (5 - formationTable[0][2]) * 2, (5 - formationTable[0][1]) * 2, (5 - formationTable[0][0]) * 2, true, false);
        }

        drawScrollArrows(103, 65);
    }


    private static void drawMessage2(String message) {
        graphics.setClip(0, 0, 176, 208);
        drawPanel(5, 60, 166, 110, 10986151, 1);
        graphics.setClip(5, 62, 166, 108);
        graphics.setColor(16777215);
        // Frame 119 centres the text at x 88 (HCENTER | TOP), while other frames left-align it at
        // x 15 (LEFT | TOP).
        int lines = drawWrappedText(message, frame == 119 ? 88 : 15, scrollY, lineHeight, 0, 16 | (frame == 119 ? 1 : 4), 0, -1);
        scrollY -= 2;
        // The text moves up 2 pixels per frame. Once its last line is above y 50, it restarts at y
        // 170.
        if (scrollY + lines * lineHeight < 50) {
            scrollY = 170;
        }

    }

    private static void drawList() {
        int y = 50;
        // Eleven rows are drawn from listTop, and rows 0 to 10 are the first eleven.
        for (int row = listTop; row < listTop + 11; row++) {
            graphics.setClip(0, 0, 176, 208);
            if (row < 11) {
                graphics.setColor((row % 2 == 0) ? 13355465 : 12303291);
                graphics.fillRect(18, y - 3, 140, 14);
                graphics.setColor(14736861);
                graphics.drawLine(32, y - 3, 32, 189);
                graphics.drawLine(63, y - 3, 63, 189);
            }
            if (frame == 105) {
                if (row == markedPlayer) {
                    graphics.setColor(15425025);
                    graphics.fillRect(18, y - 2, 140, 12);
                } else if (row == cursor) {
                    graphics.setColor(16751166);
                    graphics.fillRect(21, y - 2, 137, 12);
                    graphics.setColor(15425025);
                    graphics.drawRect(21, y - 2, 136, 11);
                    graphics.setColor(16777215);
                    graphics.drawLine(20, y - 2, 20, y + 13 - 2);
                } else if (row > 10) {
                    // Bench rows that carry the used mark of 20 or more get their own colour.
                    graphics.setColor((dataBytes[row] >= 20) ? 10027008 : ((row % 2 == 1) ? 9013641 : 7500145));
                    graphics.fillRect(18, y - 3, 140, 14);
                    graphics.setColor(5658198);
                    graphics.drawLine(35, y - 3, 35, 189);
                    graphics.drawLine(51, y - 3, 51, 189);
                }
            }

            graphics.setColor(row < 11 ? 14736861 : 5658198);
            graphics.drawLine(18, y - 3, 158, y - 3);
            if (frame == 105) {
                if (row == cursor) {
                    graphics.setColor(16777215);
                    graphics.drawLine(18, y - 3, 157, y - 3);
                } else if (row == cursor + 1) {
                    graphics.setColor(16777215);
                    graphics.drawLine(18, y - 3, 157, y - 3);
                }
            }

            // Positions come from the match team for the first eleven and from stat byte 7 for the
            // bench.
            drawText(graphics, texts[105 + (row < 11 ? Match.homeTeam.players[row].position : (int) playerStats[0 + row * 10 + 7])], 37, y - 2, 4, 2);
            drawText(graphics, playerNames[0][row], 68, y - 2, 4, 2);

            graphics.setClip(20, y - 1, 8, 8);
            graphics.setColor(0);
            graphics.fillRect(20, y - 1, 8, 8);
            byte direction;
            // arrow2 is a vertical strip of 8-pixel cells shown through an 8x8 clip. Stat byte 4
            // picks the cell, and any value above 2 shows the fourth.
            if ((direction = playerStats[0 + row * 10 + 4]) == 0) {
                graphics.drawImage(arrow2, 20, y - 1, 20);
            } else if (direction == 1) {
                graphics.drawImage(arrow2, 20, y - 1 - 8, 20);
            } else if (direction == 2) {
                graphics.drawImage(arrow2, 20, y - 1 - 16, 20);
            } else {
                graphics.drawImage(arrow2, 20, y - 1 - 24, 20);
            }
            y += 13;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.drawRect(18, 46, 140, 144);
        graphics.setColor(0);
        graphics.drawLine(159, 47, 159, 190);
        graphics.drawLine(19, 191, 159, 191);
    }

    private static void swapItems(int first, int second) {
        // A bench entry marked with 20 or more cannot move into slots 0 to 10. The larger index is
        // checked for that mark and the smaller one for being in the first eleven.
        if (first != second && ((!(dataBytes[first > second ? first : second] >= 20 && (first > second ? second : first) < 11)))) {

            // Slots 0 and 11 may only be exchanged with each other: a swap is refused when exactly
            // one of the two indices is 0 or 11. For example, 0 and 5 give 0 % 11 == 0 and 11 * 16
            // % 121 == 55, so it returns. 0 and 11 give 11 * 22 % 121 == 0, so it goes ahead.
            if (!(first * second % 11 != 0 || (first + 11) * (second + 11) % 121 == 0)) {
                return;
            }

            if (inMatch) {
                byte changed = 0;
                byte swap = dataBytes[first];
                dataBytes[first] = dataBytes[second];
                dataBytes[second] = swap;
                // At most three bench slots may be changed; undo the swap otherwise
                for (int i = 0; i < 5; i++) {
                    // A bench slot counts as changed when it holds a player from the first eleven
                    // or carries the used mark. The swap is undone as soon as a fourth such slot
                    // is found.
                    if (dataBytes[11 + i] < 11 || dataBytes[11 + i] >= 20)
                        changed++;
                    if (changed > 3) {
                        swap = dataBytes[second];
                        dataBytes[second] = dataBytes[first];
                        dataBytes[first] = swap;
                        return;
                    }
                }
            }
            // Stats (10 bytes per player) and names are swapped together, so each slot keeps one
            // player's whole record. Outside a match dataBytes is not swapped.
            int firstBase = 0 + first * 10;
            int secondBase = 0 + second * 10;

            for (int i = 0; i < 10; ++i) {
                byte swap = playerStats[firstBase + i];
                playerStats[firstBase + i] = playerStats[secondBase + i];
                playerStats[secondBase + i] = swap;
            }

            String name = playerNames[0][first];
            playerNames[0][first] = playerNames[0][second];
            playerNames[0][second] = name;
            if (inMatch) {
                lineupChanged = true;
            }
        }
    }

    public static void collectPending() {
        // With a count of zero nothing is recorded and dataBytes is left as it is.
        if (baseCount == 0) {
            return;
        }
        // remaining keeps the starting count, because baseCount drops during the first loop while
        // the second loop still needs the original. Bench slots fill substitutions from index 3 -
        // baseCount and first-eleven slots from 6 - remaining. With baseCount 2 and one exchange,
        // the bench slot goes to substitutions[1] and the first-eleven slot to substitutions[4].
        int remaining = baseCount;
        for (int i = 0; i < 5; i++) {
            if (dataBytes[11 + i] < 11) {
                substitutions[3 - baseCount] = (byte) (11 + i);
                // Adding 20 marks the bench slot as used, so later calls skip it and swapItems
                // will not bring it back into slots 0 to 10.
                dataBytes[11 + i] += 20;
                baseCount--;
            }
        }

        for (int i = 0; i < 11; i++) {
            if (dataBytes[i] > 10) {
                substitutions[6 - remaining] = (byte) i;
                remaining--;
            }
        }

        // Resetting the first eleven to their own indices means the next call sees only exchanges
        // made after this one.
        for (int i = 0; i < 11; i++) {
            dataBytes[i] = (byte) i;
        }

    }

    private static void drawResults() {
        graphics.setClip(0, 0, 176, 208);
        drawPanel(20, 67, 136, 100, 10986151, 1);
        drawBar(graphics, 20, 155, 137, 15);
        String caption;
        if (gameMode == 1) {
            int roundOffset;
            if (frame == 115) {
                roundOffset = 4;
            } else {
                roundOffset = 3;
            }

            if (!resultsReady) {
                caption = texts[91];
            } else {
                // Frame 115 subtracts 4 and other frames subtract 3, so for the same roundIndex
                // frame 115 takes the caption one entry earlier.
                caption = texts[92 + roundIndex - roundOffset];
            }
        } else {
            caption = texts[21];
        }

        drawText(graphics, caption, 88, 156, 1, 2);

        // Counts fixtures up to half of fixtureSlots, stopping at the first home byte of -1. Each
        // fixture takes 4 bytes: home team, away team and the two scores shown in frame 115.
        for (fixtureCount = 0; fixtureCount < fixtureSlots >> 1 && fixtures[fixtureCount * 4] != -1; ++fixtureCount) {
        }

        rowY = scrollY;

        for (int i = 0; i < fixtureCount; ++i) {
            // In mode 1, before results are ready, a group heading ('A' plus i / 2) comes before
            // each pair of fixtures and adds 28 pixels.
            if (i % 2 == 0 && !resultsReady && gameMode == 1) {
                rowY += 24;
                if (rowY > 67 + fontMetrics[1] && rowY < 147 - fontMetrics[1]) {
                    drawText(graphics, new StringBuffer().append(texts[90]).append(" ").append((char) (65 + (i >> 1))).toString(), 34, rowY, 4, 2);
                }

                rowY += 4;
            }

            rowY += 15;
            // Only rows between y 79 and 143 are drawn; the rest lie outside the panel.
            if (rowY > 79 && rowY < 143) {
                // The selected team's flag blinks, shown for 5 out of every 10 values of
                // blinkCounter.
                if (fixtures[i * 4] != selectedTeams[0] || blinkCounter % 10 < 5) {
                    drawTeamFlag(graphics, teamIds[fixtures[i * 4]], 31, rowY);
                    drawFlagBorder(graphics, 31, rowY);
                }

                drawText(graphics, teamNames[teamIds[fixtures[i * 4]]], 53, rowY, 4, 2);
                if (fixtures[i * 4 + 1] != selectedTeams[0] || blinkCounter % 10 < 5) {
                    drawTeamFlag(graphics, teamIds[fixtures[i * 4 + 1]], 133, rowY);
                    drawFlagBorder(graphics, 133, rowY);
                }

                drawText(graphics, teamNames[teamIds[fixtures[i * 4 + 1]]], 110, rowY, 4, 2);
                if (frame == 115) {
                    drawText(graphics, new StringBuffer().append(fixtures[i * 4 + 2]).append(" - ").append(fixtures[i * 4 + 3]).toString(), 89, rowY, 1, 2);
                } else {
                    drawText(graphics, "    -   ", 88, rowY, 1, 2);
                }
            }
        }

        --scrollY;
        // The reset estimates 18 pixels per fixture, or 27 with group headings. For example, 8
        // fixtures without headings restart once scrollY drops below 82 - 144 = -62.
        if (scrollY + fixtureCount * (!resultsReady && gameMode == 1 ? 3 : 2) * 18 / 2 < 82) {
            scrollY = 122;
        }

    }

    public static void updateStatusText() {
        int goal;
        // goalLog holds 5 bytes per goal for up to 100 goals, and the index is the latest goal
        // capped at 99. With no goals it would be -1, and the access at -5 throws.
        if ((goal = Match.homeTeam.goals + Match.awayTeam.goals - 1) > 99) {
            goal = 99;
        }

        // When bytes 0 and 2 differ, byte 2 picks the side and the name gets an extra space;
        // otherwise byte 0 picks it. Side 0 is matched through stat byte 8, while side 1 uses byte
        // 1 as a direct index into playerNames[1].
        if (goalLog[goal * 5] != goalLog[goal * 5 + 2]) {
            if (goalLog[goal * 5 + 2] == 0) {
                scorerSide = 0;
                statusText = findScorerName(goal, scorerSide);
            } else {
                statusText = playerNames[1][goalLog[goal * 5 + 1]];
            }

            statusText = new StringBuffer().append(statusText).append(" ").toString();
        } else if (goalLog[goal * 5] == 0) {
            scorerSide = 0;
            statusText = findScorerName(goal, scorerSide);
        } else {
            scorerSide = 1;
            statusText = playerNames[1][goalLog[goal * 5 + 1]];
        }

        statusText = new StringBuffer().append(statusText).append(" ").append(goalLog[goal * 5 + 3]).append("'").toString();
    }

    private static String findScorerName(int goal, int side) {
        for (int player = 0; player < 11; ++player) {
            if (goalLog[goal * 5 + 1] == playerStats[0 + player * 10 + 8]) {
                return new StringBuffer().append(playerNames[side][player]).append(" ").toString();
            }
        }

        // Returns an empty string when no player in the first eleven carries the matching id.
        return "";
    }


    private static void drawCardBack(int x, int y) {
        // The clip limits drawing to a 40x45 area at x, y.
        graphics.setClip(x, y, 40, 45);
        graphics.drawImage(cardBackImage, x, y, 0);
    }

    private static void updateTitle(boolean skipRedraw, boolean drawStripes) {
        graphics.setClip(0, 0, 176, 208);
        if (skipRedraw != true && inMatch == true) {
            restoreBackground(viewX, viewY);
            drawPlayfield();
        }

        if (drawStripes == true && stripeImage != null) {
            graphics.setClip(0, 0, 176, 208);
            // stripeImage is drawn on every second line from y 31 to the bottom of the screen.
            for (int y = 31; y < 208; y += 2)
                graphics.drawImage(stripeImage, 0, y, 0);
        }
        if (frame == 108) {
            tickerText = new StringBuffer().append(matchTeamNames[0]).append(" ").append(texts[303]).append(" ").append(matchTeamNames[1]).toString();
            return;
        }
        if (frame == 3) {
            if (matchPhase == 2) {
                tickerText = texts[23];
                return;
            }
            tickerText = new StringBuffer().append(matchTeamNames[0]).append(" ").append(texts[303]).append(" ").append(matchTeamNames[1]).append("    ").append(matchMinute).append("'").append("    ").append(Match.homeTeam.goals).append(" : ").append(Match.awayTeam.goals).append("    ").toString();
            int goalCount;
            // Capped at 100, the number of goals goalLog can describe.
            if ((goalCount = Match.homeTeam.goals + Match.awayTeam.goals) > 100) {
                goalCount = 100;
            }

            for (int goal = 0; goal < goalCount; ++goal) {
                if (goalLog[goal * 5] != goalLog[goal * 5 + 2]) {
                    tickerText = new StringBuffer().append(tickerText).append(" ").toString();
                    if (goalLog[goal * 5 + 2] == 0) {
                        for (int player = 0; player < 11; ++player) {
                            if (goalLog[goal * 5 + 1] == playerStats[0 + player * 10 + 8]) {
                                tickerText = new StringBuffer().append(tickerText).append(playerNames[0][player]).append(" ").toString();
                                break;
                            }
                        }
                    } else {
                        tickerText = new StringBuffer().append(tickerText).append(playerNames[1][goalLog[goal * 5 + 1]]).append(" ").toString();
                    }
                } else if (goalLog[goal * 5] == 0) {
                    for (int player = 0; player < 11; ++player) {
                        if (goalLog[goal * 5 + 1] == playerStats[0 + player * 10 + 8]) {
                            tickerText = new StringBuffer().append(tickerText).append(playerNames[0][player]).append(" ").toString();
                            break;
                        }
                    }
                } else {
                    tickerText = new StringBuffer().append(tickerText).append(playerNames[1][goalLog[goal * 5 + 1]]).append(" ").toString();
                }

                // A minute of -1 or -2 is shown as "--".
                tickerText = new StringBuffer().append(tickerText).append(" ").append(goalLog[goal * 5 + 3] == -1 || goalLog[goal * 5 + 3] == -2 ? "--  " : new StringBuffer().append("").append(goalLog[goal * 5 + 3]).append("'  ").toString()).toString();
            }
            return;
        }
        // Frame 114 shows texts[149] only in mode 2. In mode 1 before round 3 it shows texts[150],
        // and otherwise the default.
        if (frame == 101 || frame == 110 || frame == 124 || frame == 114 && gameMode == 2 || frame == 131) {
            tickerText = texts[149];
        } else if (frame == 114 && roundIndex < 3 && gameMode == 1) {
            tickerText = texts[150];
        } else if (frame == 102 || frame == 107) {
            tickerText = texts[151];
        } else {
            if (frame == 103) {
                // Columns 8 to 15 show one of two hints, chosen by whether tableRow is below 2.
                if (tableColumn > 7 && tableColumn < 16) {
                    tickerText = texts[277 + (tableRow < 2 ? 0 : 1)];
                } else {
                    tickerText = texts[154];
                }
            } else if (frame == 104) {
                tickerText = texts[155];
            } else if (frame == 121 || frame == 119) {
                tickerText = texts[153];
            } else if (frame == 125) {
                tickerText = texts[156];
            } else if (frame == 105) {
                // The ~ in the text is replaced with baseCount.
                tickerText = replaceToken(texts[275], '~', new StringBuffer().append("").append(baseCount).toString());
            } else {
                tickerText = texts[148];
            }
        }
    }

    private static void drawHeader(String title, boolean showRightKey, boolean showLeftKey) {
        drawBackground(graphics);
        drawText(graphics, title, 88, 6, 1, 0);
        if (showRightKey) {
            // The right label uses texts[0] on frame 114, and the left label uses texts[12] on
            // frame 120.
            drawText(graphics, texts[frame == 114 ? 0 : 142], 173, 196, 8, 3);
        }

        if (showLeftKey) {
            drawText(graphics, texts[frame == 120 ? 12 : 141], 3, 196, 4, 3);
        }

    }
}
