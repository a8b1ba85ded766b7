import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int frameCount;
    private static Graphics canvasGraphics;
    public static String[] strings;
    public static int frame;
    public static int nextState;
    private static int tick;
    private static int menuIndex;
    private static int[] selection;
    public static boolean paused;
    public static String statusText;
    public static byte cellValue;
    private static Actor engine;
    public static int colorHighlight;
    public static int colorFill;
    public static int colorAlt;
    public static int colorLine;
    public static int fillCount;
    static byte[] dbData;
    private static byte[][] cells;
    private static byte[] indexMap;
    private static final byte[] groupOffsets;
    private static byte[] byteBuffer;
    private static byte[] pool;
    private static int round;
    private static int answerIndex;
    private static byte[] coordPairs;
    private static int matchCount;
    private static byte flagByte;
    private static boolean boardFlag;
    private static int boardSize;
    private static int playMode;
    private static int variant;
    private static int variant2;
    private static boolean go2006Mode;
    private static int altMode;
    // Plays a match between teams i and j, records the score and updates the goal difference
    // stored in bytes 5..6 of each team; returns the result for team i (3 win, 2 draw, 1 loss).
    private static byte compareCells(int i, int j) {
        // The selected team's score comes from the match actually played, not from a simulation.
        // Each coordPairs slot is four bytes: team i, team j, goals of i, goals of j.
        if (i == answerIndex) {
            coordPairs[matchCount * 4] = (byte)i;
            coordPairs[matchCount * 4 + 1] = (byte)j;
            coordPairs[matchCount * 4 + 2] = (byte)GameState.playerSide.goals;
            coordPairs[matchCount * 4 + 3] = (byte)GameState.opponentSide.goals;
            ++matchCount;
            
            short currentScore = readShort(cells[i], 5);
            currentScore = (short)(currentScore + (GameState.playerSide.goals - GameState.opponentSide.goals));
            // The goal difference is stored big-endian: high byte in 5, low byte in 6. For -3
            // (0xFFFD), byte 5 becomes 0xFF and byte 6 becomes 0xFD. The short cast wraps if a
            // total passes the range of a short.
            cells[i][5] = (byte)((currentScore & 65280)/256);
            cells[i][6] = (byte)(currentScore & 255);
            
            short otherScore = readShort(cells[j], 5);
            otherScore = (short)(otherScore + (GameState.opponentSide.goals - GameState.playerSide.goals));
            cells[j][5] = (byte)((otherScore & 65280)/256);
            cells[j][6] = (byte)(otherScore & 255);
            
            return flagByte;
        } else if (j == answerIndex) {
            coordPairs[matchCount * 4 + 1] = (byte)j;
            coordPairs[matchCount * 4] = (byte)i;
            coordPairs[matchCount * 4 + 3] = (byte)GameState.playerSide.goals;
            coordPairs[matchCount * 4 + 2] = (byte)GameState.opponentSide.goals;
            ++matchCount;
            
            short currentScore = readShort(cells[i], 5);
            currentScore = (short)(currentScore + (GameState.opponentSide.goals - GameState.playerSide.goals));
            cells[i][5] = (byte)((currentScore & 65280)/256);
            cells[i][6] = (byte)(currentScore & 255);
            
            short otherScore = readShort(cells[j], 5);
            otherScore = (short)(otherScore + (GameState.playerSide.goals - GameState.opponentSide.goals));
            cells[j][5] = (byte)((otherScore & 65280)/256);
            cells[j][6] = (byte)(otherScore & 255);
            
            // The result is returned from i's side, so the player's result is mirrored: 3 becomes
            // 1, 1 becomes 3, and 2 stays 2.
            return (byte)(4 - flagByte);
        } else {
            // This is a simulated match. Byte 0 holds the rating that placeCard copies from
            // dbData, and idx marks the stronger team (i on a tie).
            int[] digits = new int[]{cells[i][0], cells[j][0]};
            int avg = (digits[0] + digits[1]) / 2;
            byte idx = digits[0] >= digits[1] ? (byte)0 : (byte)1;
            // The stronger team's goals grow with its lead over the average. With ratings 90 and
            // 50, the average is 70 and the goals are (90-70)/10 = 2. The result is forced to at
            // least 1, then jittered and clamped at 0.
            int diff = (digits[idx] - avg) / 10;
            if (diff == 0) diff = 1;
            diff += randomRange(-2, 2);
            if (diff < 0) diff = 0;
            // The weaker team scores a random count from randomRange(0, 2).
            int s = randomRange(0, 2);
            // From round 3 on (knockout), a draw is broken in favour of the stronger team.
            if (round > 2 && s == diff) ++diff;
            
            if (idx == 0) {
                short currentScore = readShort(cells[i], 5);
                currentScore = (short)(currentScore + (diff - s));
                cells[i][5] = (byte)((currentScore & 65280)/256);
                cells[i][6] = (byte)(currentScore & 255);
                
                short otherScore = readShort(cells[j], 5);
                otherScore = (short)(otherScore + (s - diff));
                cells[j][5] = (byte)((otherScore & 65280)/256);
                cells[j][6] = (byte)(otherScore & 255);
                
                coordPairs[matchCount * 4] = (byte)i;
                coordPairs[matchCount * 4 + 1] = (byte)j;
                coordPairs[matchCount * 4 + 2] = (byte)diff;
                coordPairs[matchCount * 4 + 3] = (byte)s;
                ++matchCount;
                
                if (diff > s) return 3;
                else if (diff == s) return 2;
                else return 1;
            } else {
                short currentScore = readShort(cells[j], 5);
                currentScore = (short)(currentScore + (diff - s));
                cells[j][5] = (byte)((currentScore & 65280)/256);
                cells[j][6] = (byte)(currentScore & 255);
                
                short otherScore = readShort(cells[i], 5);
                otherScore = (short)(otherScore + (s - diff));
                cells[i][5] = (byte)((otherScore & 65280)/256);
                cells[i][6] = (byte)(otherScore & 255);
                
                coordPairs[matchCount * 4] = (byte)i;
                coordPairs[matchCount * 4 + 1] = (byte)j;
                coordPairs[matchCount * 4 + 2] = (byte)s;
                coordPairs[matchCount * 4 + 3] = (byte)diff;
                ++matchCount;
                
                if (diff > s) return 1;
                else if (diff == s) return 2;
                else return 3;
            }
        }
    }
    // Plays the matches of the current round: group stage for rounds 0..2, knockout after that.
    private static void buildPairs() {
        matchCount = 0;
        int k;
        // The 64 bytes hold 16 four-byte match slots. -1 marks slots this round leaves unused.
        for (k = 0; k< 64; ++k) coordPairs[k] = (byte)-1;
        int i;
        if (round < 3) {
            // Each group of four plays two matches per round. Over rounds 0..2 the pairs are
            // (0,1)(2,3), then (0,2)(1,3), then (0,3)(1,2), a full round robin.
            for (k = 0; k < (boardSize/4); ++k) {
                byte res = compareCells(k*4, k*4+round+1);
                // Result 3 increments byte 2 (wins), 2 increments byte 3 (draws), and 1 increments
                // byte 4 (losses). The opponent's counter is mirrored through 1+res. Byte 1 holds
                // points: 3 for a win, 1 for a draw.
                cells[k*4][5-res]++;
                cells[k*4+round+1][1+res]++;
                if (res == 3) cells[k*4][1] = (byte)(cells[k*4][1] + 3);
                else if (res == 2) {
                    cells[k*4][1]++;
                    cells[k*4+round+1][1]++;
                } else cells[k*4+round+1][1] = (byte)(cells[k*4+round+1][1] + 3);
                res = compareCells(k*4+(4-round)/2, k*4+3-round/2);
                cells[k*4+(4-round)/2][5-res]++;
                cells[k*4+3-round/2][1+res]++;
                if (res == 3) cells[k*4+(4-round)/2][1] = (byte)(cells[k*4+(4-round)/2][1] + 3);
                else if (res == 2) {
                    cells[k*4+(4-round)/2][1]++;
                    cells[k*4+3-round/2][1]++;
                } else cells[k*4+3-round/2][1] = (byte)(cells[k*4+3-round/2][1] + 3);
            }
            // After the last group round, each group is sorted by points, then by goal difference,
            // and the top two go into indexMap.
            if (round == 2) {
                for (k = 0; k < (boardSize/4); ++k) {
                    byte[] values = new byte[4];
                    short[] sums = new short[4];
                    for (i = 0; i < 4; ++i) {
                        values[i] = cells[k*4+i][1];
                        sums[i] = readShort(cells[k*4+i], 5);
                    }
                    byte[] order = new byte[]{0, 1, 2, 3};
                    for (i = 0; i < 4; ++i) {
                        int j;
                        byte l;
                        byte t;
                        short w;
                        for (j = i + 1; j < 4; ++j) {
                            if (values[i] < values[j] || (values[i] == values[j]) && sums[i] < sums[j]) {
                                t = values[i];
                                l = values[j];
                                values[i] = l;
                                values[j] = t;
                                t = order[i];
                                l = order[j];
                                order[i] = l;
                                order[j] = t;
                                w = sums[i];
                                sums[i] = sums[j];
                                sums[j] = w;
                            }
                        }
                    }
                    // A tie on both points and goal difference with second place is settled in
                    // favour of the selected team.
                    if ((k * 4 <= answerIndex) && (answerIndex <= k * 4 + 3)) {
                        if ((order[3] + k * 4) == answerIndex) {
                            if (values[3] == values[1] && sums[3] == sums[1]) {
                                byte t = order[3];
                                byte l = order[1];
                                order[3] = l;
                                order[1] = t;
                            }
                        } else if ((order[2] + k * 4) == answerIndex && values[2] == values[1] && sums[2] == sums[1]) {
                            byte t = order[2];
                            byte l = order[1];
                            order[2] = l;
                            order[1] = t;
                        }
                        // boardFlag is false when the selected team finished in the top two, and
                        // true when it is out.
                        if ((order[0] + k * 4) == answerIndex || (order[1] + k * 4) == answerIndex) boardFlag = false;
                        else boardFlag = true;
                    }
                    indexMap[(variant % 2) * 16 + k * 2] = (byte)(order[0] + k * 4);
                    indexMap[(variant % 2) * 16 + k * 2 + 1] = (byte)(order[1] + k * 4);
                }
                // This swaps each runner-up slot with a slot boardSize/4 further on, so teams from
                // one group never meet in the first knockout round. With boardSize 32, slot 1
                // swaps with slot 8, giving pairs (A1,E1) and later (A2,E2).
                for (k = 0; k < (boardSize/8); ++k) {
                    byte t = indexMap[variant % 2 * 16 + k * 2 + 1];
                    indexMap[variant % 2 * 16 + k * 2 + 1] = indexMap[variant % 2 * 16 + k * 2 + boardSize/4];
                    indexMap[variant % 2 * 16 + k * 2 + boardSize/4] = t;
                }
            }
        } else if (round < 7) {
            boardFlag = true;
            // Round r plays 2^(6-r) matches: 8, 4, 2, then 1 for rounds 3..6. Winners are written
            // to the next round's block at groupOffsets[r-2].
            for (k = 0; k < power(2,6-round); ++k) {
                // Any result other than 3 advances the second team.
                if (compareCells(indexMap[groupOffsets[round-3] + k*2], indexMap[groupOffsets[round-3] + k*2+1]) == 3) {
                    indexMap[groupOffsets[round-2] + k] = indexMap[groupOffsets[round-3] + k*2];
                    if (indexMap[groupOffsets[round-3] + k*2] == selection[0]) boardFlag = false;
                } else {
                    indexMap[groupOffsets[round-2] + k] = indexMap[groupOffsets[round-3] + k*2+1];
                    if (indexMap[groupOffsets[round-3] + k*2+1] == selection[0]) boardFlag = false;
                }
            }
        }
    }
    // Lists the pairings of the current round and finds the opponent of the selected team.
    private static void buildMoveList() {
        matchCount = 0;
        int k;
        for (k = 0; k< 64; ++k) coordPairs[k] = (byte)-1;
        if (round < 3) {
            for (k = 0; k < (boardSize>>2); ++k) {
                coordPairs[matchCount*4] = (byte)(k * 4);
                coordPairs[matchCount * 4 + 1] = (byte)(k * 4 + round + 1);
                ++matchCount;
                coordPairs[matchCount * 4] = (byte)(k * 4 + (4 - round) / 2);
                coordPairs[matchCount * 4 + 1] = (byte)(k * 4 + 3 - round / 2);
                ++matchCount;
            }
            // There are two matches per group, so boardSize/2 matches are searched. If the
            // selected team has no match, selection[1] keeps its old value.
            for (k = 0; k < (boardSize>>1); ++k) {
                if (coordPairs[k << 2] == selection[0]) {
                    selection[1] = coordPairs[(k << 2) + 1];
                    return;
                } else if (coordPairs[(k << 2) + 1] == selection[0]) {
                    selection[1] = coordPairs[k << 2];
                    return;
                }
            }
        } else if (round < 7) {
            // This lists the knockout pairs without playing them, so the goal bytes stay -1.
            for (k = 0; k < power(2, 6 - round); ++k) {
                coordPairs[matchCount * 4] = indexMap[groupOffsets[round - 3] + k * 2];
                coordPairs[matchCount * 4 + 1] = indexMap[groupOffsets[round - 3] + k * 2 + 1];
                if (coordPairs[matchCount * 4] == selection[0]) selection[1] = coordPairs[matchCount * 4 + 1];
                else if (coordPairs[matchCount * 4 + 1] == selection[0]) selection[1] = coordPairs[matchCount * 4];
                ++matchCount;
            }
        }
    }
    /**
     * Returns 1 when b is 0 or negative.
     */
    private static int power(int a, int b) {
        int ans = 1;
        int k;
        for (k = 0; k < b; ++k) ans*=a;
        return ans;
    }
    /**
     * This clears all seven bytes of every team, including the rating in byte 0, and only the
     * first cells.length entries of indexMap.
     */
    private static void resetState() {
        round = 0;
        for (int k = 0; k < cells.length; ++k) {
            for (int j = 0; j < 7; ++j) cells[k][j] = 0;
            indexMap[k] = -1;
        }
    }
    private static void placeCard(byte i, boolean b) {
        int k = 0;
        do {
            k = b ? randomRange(0, boardSize - 1) : randomRange(0, boardSize - 1);
        } while ((b && byteBuffer[k] < 32) && (byteBuffer[k] % 4 == 0));
        byteBuffer[k] = i;
        cells[k][0] = dbData[byteBuffer[k]];
        // The placed team becomes both the selected team and the one whose matches use the played
        // score.
        selection[0] = k;
        answerIndex = k;
    }
    // Builds the pool of available entries for the mode, then copies it or draws n distinct ones at random.
    private static void fillSet(boolean b, int n) {
        int max = 16;
        int k;
        if (playMode == 1) {
            if (go2006Mode) {
                if (altMode == 0) {
                    for (k = 0; k < 16; ++k) pool[k] = (byte)(k + 32);
                } else {
                    max = 32;
                    for (k = 0; k < 32; ++k) pool[k] = (byte)k;
                }
            } else if (variant2 == 2 || variant2 == 3) {
                for (k = 0; k < 16; ++k) pool[k] = (byte)(k + 56);
            } else {
                max = 32;
                for (k = 0; k < 32; ++k) pool[k] = (byte)k;
                for (k = 32; k < 56; ++k) {
                    if (!isUnlocked(k)) {
                        pool[max] = (byte)k;
                        max++;
                    }
                }
            }
        } else if (playMode == 2) {
            if (variant == 0) {
                max = 32;
                for (k = 0; k < 32; ++k) pool[k] = (byte)k;
                for (k = 32; k < 56; ++k) {
                    if (!isUnlocked(k)) {
                        pool[max] = (byte)k;
                        max++;
                    }
                }
            } else if (variant == 1) {
                for (k = 0; k < 16; ++k) pool[k] = (byte)(k + 56);
            }
        }
        if (!b) {
            for (k = 0; k < 32; ++k) byteBuffer[k] = pool[k];
        } else {
            for (k = 0; k < byteBuffer.length; ++k) byteBuffer[k] = -1;
            k = 0;
            // This draws n distinct entries. From a random start it steps through later pool
            // entries until one not yet taken is found. It ends only if pool[0..max-1] holds at
            // least n distinct values.
            while (k < n) {
                int q = randomRange(0, max - 1);
                boolean fl2;
                do {
                    fl2 = false;
                    for (int l = 0; l < k; ++l) {
                        if (byteBuffer[l] == pool[q]) {
                            fl2 = true;
                            break;
                        }
                    }
                    if (!fl2) {
                        byteBuffer[k] = pool[q];
                        ++k;
                        break;
                    }
                    ++q;
                    q = wrapIndex(q, max);
                } while (true);
            }
        }
        mapIndexTable();
    }
    // Draws the standings table, sorted by points and then by goal difference.
    private static void drawBoard() {
        int k, i, j;
        // Mode 1 shows one group of four. Otherwise all boardSize teams are ranked and shown four
        // rows at a time from menuIndex.
        byte[] keys = new byte[(playMode == 1) ? 4 : boardSize];
        for (k = 0; k < keys.length; ++k) keys[k] = (byte)k;
        byte[] values = new byte[keys.length];
        short[] sums = new short[keys.length];
        if (playMode == 1) {
            for (k = 0; k < 4; ++k) {
                values[k] = cells[menuIndex * 4 + k][1];
                sums[k] = readShort(cells[menuIndex * 4 + k], 5);
            }
        } else for (k = 0; k < keys.length; ++k) {
            values[k] = cells[k][1];
            sums[k] = readShort(cells[k], 5);
        }
        for (k = 0; k < keys.length; ++k) {
            for (j = k + 1; j < keys.length; ++j) {
                if (values[k] < values[j] || values[k] == values[j] && sums[k] < sums[j]) {
                    byte tmp = values[k];
                    values[k] = values[j];
                    values[j] = tmp;
                    tmp = keys[k];
                    keys[k] = keys[j];
                    keys[j] = tmp;
                    short tmpLong = sums[k];
                    sums[k] = sums[j];
                    sums[j] = tmpLong;
                }
            }
        }
        int currentY;
        if (playMode == 1) {
            currentY = 84;
            drawSeparator(55, 21);
            String s1 = strings[90];
            // The group letter comes from menuIndex: 0 gives 'A', 2 gives 'C'.
            drawText(canvasGraphics, s1 + " " + (char)(65 + menuIndex), 88, 60, 1, 0);
            paintDoubleSprite(87, 60, 62, 1);
        } else {
            currentY = 69;
            paintDoubleSprite(88, 104, 37, 0);
        }
        // Restores a full 176x208 clip before the table is drawn.
        canvasGraphics.setClip(0, 0, 176, 208);
        currentY+=3;
        drawPanel(10, currentY, 156, 71, 10986151, 1);
        canvasGraphics.setColor(0);
        currentY+=5;
        int numY;
        // Shades columns 0, 2 and 4, each 17 px wide from x = 46.
        for (k = 0; k < 6; ++k) {
            if (k % 2 == 0) {
                canvasGraphics.setColor(8355711);
                canvasGraphics.fillRect(46 + k * 17, currentY + 3, 17, 62);
            }
        }
        drawButton(canvasGraphics, 10, currentY - 7, 158, 16);
        // The six headings come from strings[84..89]. The last one sits 9 px further right than
        // the even spacing.
        for (k = 0; k < 6; ++k) if (k == 5) {
        	drawText(canvasGraphics, strings[84 + k], 46 + 8 + k * 17 + 10, currentY - 5, 1, 2);
        	} else drawText(canvasGraphics, strings[84 + k], 46 + 8 + k * 17 + 1, currentY - 5, 1, 2);
        if (playMode == 2) {
            // On the first tick, scrolls to the selected team's rank, clamped so four rows stay
            // filled. With 32 teams, rank index 30 becomes 28.
            if (tick == 1) {
                for (i = 0; i < keys.length; ++i) {
                    if (answerIndex == keys[i]) {
                        menuIndex = i;
                        break;
                    }
                }
                if (menuIndex > keys.length - 4)
                    menuIndex = keys.length - 4;
            }
        }
        for (k = 0; k < 4; ++k) {
            if (playMode == 1) {
                String s;
                // The selected team's badge blinks: it is drawn on 5 ticks out of every 10.
                if (menuIndex * 4 + keys[k] != answerIndex || (tick % 10) < 5)
                {
                    drawArrow(canvasGraphics, byteBuffer[menuIndex * 4 + keys[k]], 21, currentY + 14 + k * 13);
                    drawFrame(canvasGraphics, 21, currentY + 14 + k * 13);
                }
                numY = currentY + 15;
                s = "";
                drawText(canvasGraphics, s + (k + 1), 46 + 9, numY + k * 13-1, 1, 2);
                // Columns 1..4 print points, wins, draws and losses. The goal difference follows
                // at x = 148.
                for (j = 1; j < 5; ++j) drawText(canvasGraphics, s + cells[menuIndex * 4 + keys[k]][j], 46 + 8 + j * 17 + 1, numY + k * 13-1, 1, 2);
                short sumTmp = readShort(cells[menuIndex * 4 + keys[k]], 5);
                drawText(canvasGraphics, new StringBuffer().append(s).append(sumTmp).toString(), 148, numY + k * 13-1, 1, 2);
            } else {
                String s;
                if (keys[k + menuIndex] != answerIndex || (tick % 10) < 5) {
                    drawArrow(canvasGraphics, byteBuffer[keys[k + menuIndex]], 21, currentY + 14 + k * 13);
                    drawFrame(canvasGraphics, 21, currentY + 14 + k * 13);
                }
                numY = currentY + 15;
                s = "";
                drawText(canvasGraphics, s + (menuIndex + k + 1), 46 + 9, numY + k * 13-1, 1, 2);
                for (j = 1; j < 5; ++j) drawText(canvasGraphics, s + cells[keys[k + menuIndex]][j], 46 + 10 + j * 17 + 1, numY + k * 13-1, 1, 2);
                short sumTmp = readShort(cells[keys[k + menuIndex]], 5);
                drawText(canvasGraphics, new StringBuffer().append(s).append(sumTmp).toString(), 148, numY + k * 13-1, 1, 2);
            }
        }
    }
}
