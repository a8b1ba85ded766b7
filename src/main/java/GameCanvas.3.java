import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends FullCanvas
implements Runnable {
    public static int frameCount;
    public static long frameTime = 0L;
    private static Image backgroundImage;
    static int chosenCell;
    private static int[] cellLinks;
    public static byte[][] board;
    private static int cursorRow;
    private static int cursorCol;
    private static int cursorPos;
    private static int cursorMax;
    private static int[] pixelBuffer;
    public static int frame;
    public static int nextState;
    private static int pendingState;
    private static int inputValue;
    private static int layoutMode;
    private static int altRuleFlag;
    private static boolean hasExtraOption;
    public static int listOffset;
    private static Image buttonImage;
    public static int initialIndex;
    private static boolean leagueSavePending;
    private static int lastState;
    private static int menuIndex;
    private static int difficulty;
    private static int coins;
    private static int cursorSlot;
    private static int[] selection;
    static int bestIndex;
    static int listTop;
    public static boolean paused;
    private static boolean hasBonus;
    public static int animFrame;
    public static byte cellValue;
    public static int currentLevel;
    public static int bestLevel;
    public static int cycleCounter;
    private static boolean cleanupDone;
    private static boolean debugFlag;
    private static boolean menuOpen;
    private static int cameraMode;
    public static int cellIndex;
    private static int boardSizeIndex;
    private static int leftMargin;
    private static int maxValue;
    public static boolean autoPlay;
    private static int sectionKind;
    public static int activeSlot;
    private static boolean needsRedraw3;
    private static int savedX;
    private static int savedY;
    public static int highlightY;
    public static int barX2;
    public static int subState;
    public static int baseColor;
    public static int colorFill;
    public static int colorAlt;
    public static int colorLine;
    public static int formCount;
    public static int bonusB;
    public static int pendingState2;
    public static int roundB;
    public static int passCount;
    public static int moveCount;
    public static int cameraTargetX;
    public static int cameraTargetY;
    private static byte[] colorIndices2;
    private static boolean firstMoveFlag;
    public static int fuelLevel;
    public static int cheatLevel;
    public static int colorFlag;
    private static final byte[] fixedBytes;
    private static int timeLimit;
    private static boolean gotFirst;
    private static boolean gotSecond;
    private static byte[] indexMap;
    private static final byte[] groupOffsets;
    static final short[] levelBounds;
    private static byte[] byteBuffer;
    private static int round;
    private static int answerIndex;
    private static int nextPos;
    private static byte flagByte;
    private static boolean boardFlag;
    private static int boardSize;
    private static int rowIndex;
    private static int playMode;
    private static int variant;
    private static int variant2;
    private static int unlockBits;
    private static boolean go2006Mode;
    private static int altMode;
    private static int cursorTarget;
    private static byte[] pieceData;

    // Handles key input for the menu and tournament screens.
    private static void updateState() {
        switch (frame) {
            case 15: {
                if (!isKeyPressed(8448)) break;
                GameCanvas.firstMoveFlag = menuIndex == 0;
                GameCanvas.setScreen(101);
                break;
            }
            case 125: {
                if (!isKeyPressed(4352)) break;
                GameCanvas.setScreen(initialIndex == 7 ? 120 : 101);
                break;
            }
            case 101: {
                // lastState is refreshed on every frame so screen 102 knows which screen to return
                // to.
                lastState = 101;
                if (isKeyPressed(16)) {
                    // Eleven items are shown seven at a time, so listOffset stays in 0..4. Moving
                    // down from the last visible row scrolls the window. At offset 4 the window
                    // returns to 0 as menuIndex wraps from 10 to 0.
                    if (menuIndex == listOffset + 7 - 1) {
                        listOffset = listOffset == 4 ? 0 : ++listOffset;
                    }
                    menuIndex = wrapIndex(++menuIndex, 11);
                    break;
                }
                if (isKeyPressed(1)) {
                    if (menuIndex == listOffset) {
                        // Moving up from the top visible row scrolls back. At offset 0 the window
                        // jumps to 4, matching menuIndex wrapping from 0 to 10.
                        listOffset = listOffset == 0 ? 4 : --listOffset;
                    }
                    menuIndex = wrapIndex(--menuIndex, 11);
                    break;
                }
                if (!isKeyPressed(8448)) break;
                // initialIndex keeps the chosen item. debugFlag is cleared for every item and set
                // again only by item 0.
                initialIndex = menuIndex;
                debugFlag = false;
                switch (menuIndex) {
                    case 0: {
                        debugFlag = true;
                        difficulty = 0;
                        playMode = 0;
                        // The first pick is redrawn until isUnlocked is false for it. The second
                        // is drawn from the same range as the first, 0..55 or 56..71, and must
                        // differ from it and also have isUnlocked false. Neither loop ends until
                        // such a value is drawn.
                        do {
                            GameCanvas.selection[0] = GameCanvas.randomRange(0, 71);
                        } while (GameCanvas.isUnlocked(GameCanvas.selection[0]));
                        do {
                            if (GameCanvas.selection[0] < 56) {
                                GameCanvas.selection[1] = GameCanvas.randomRange(0, 55);
                                // continue in a do-while jumps to the while condition, so the
                                // range check is redone on every retry.
                                continue;
                            }
                            GameCanvas.selection[1] = GameCanvas.randomRange(56, 71);
                        } while (GameCanvas.selection[0] == GameCanvas.selection[1] || GameCanvas.isUnlocked(GameCanvas.selection[1]));
                        GameCanvas.buildUnit(0, GameCanvas.selection[0], 0);
                        GameCanvas.buildUnit(1, GameCanvas.selection[1], 0);
                        gotFirst = false;
                        gotSecond = false;
                        cellIndex = 0;
                        // If both units end up with the same colorIndices2 entry, the second unit
                        // is rebuilt with option 1. cellIndex records this, so screen 104 starts
                        // from unit 0 option 0 and unit 1 option 1.
                        if (colorIndices2[0] == colorIndices2[1]) {
                            cellIndex = 1;
                            GameCanvas.buildUnit(1, GameCanvas.selection[1], 1);
                        }
                        GameCanvas.setScreen(104);
                        break;
                    }
                    case 1: {
                        GameCanvas.setScreen(102);
                        playMode = 0;
                        break;
                    }
                    case 2: {
                        hasExtraOption = true;
                        layoutMode = 0;
                        GameCanvas.setScreen(129);
                        break;
                    }
                    case 3: {
                        layoutMode = 1;
                        GameCanvas.setScreen(129);
                        break;
                    }
                    case 4: {
                        round = 0;
                        playMode = 2;
                        gotFirst = false;
                        gotSecond = false;
                        layoutMode = 2;
                        GameCanvas.setScreen(129);
                        break;
                    }
                    case 5: {
                        menuOpen = true;
                        playMode = 0;
                        // fixedBytes entries are minutes, so timeLimit is in milliseconds. A value
                        // of 5 gives 300000.
                        timeLimit = fixedBytes[0] * 60 * 1000;
                        gotSecond = gotFirst = true;
                        GameCanvas.setScreen(103);
                        break;
                    }
                    case 6: {
                        GameCanvas.setScreen(131);
                        break;
                    }
                    case 7: {
                        GameCanvas.setScreen(120);
                        break;
                    }
                    case 8: {
                        GameCanvas.setScreen(121);
                        break;
                    }
                    case 9: {
                        GameCanvas.setScreen(119);
                        break;
                    }
                    case 10: {
                        sectionKind = 1;
                        GameCanvas.setScreen(124);
                    }
                }
                break;
            }
            case 102: {
                // Key 256 always confirms here, and key 8192 confirms unless the screen was
                // entered from 120. Any other key goes to the back handling below.
                if (!isKeyPressed(256) && (lastState == 120 || !isKeyPressed(8192))) {
                    if (isKeyPressed(4096)) {
                        GameCanvas.setScreen(lastState);
                        // Going back to screen 110 saves under the same record name that screen
                        // 129 chose for the current layoutMode.
                        if (lastState == 110) {
                            if (layoutMode == 0) {
                                if (!go2006Mode) {
                                    GameCanvas.saveGame(false, "cup_sav" + variant2);
                                } else {
                                    GameCanvas.saveGame(false, "go2006_sav");
                                    variant = altMode == 0 ? 1 : 0;
                                }
                            } else if (layoutMode == 1) {
                                GameCanvas.saveGame(false, "cup_sav" + variant2);
                            } else {
                                GameCanvas.saveGame(false, "league_sav" + variant);
                            }
                        }
                        // Coming from screen 120, both leaving paths copy fuelLevel into
                        // cheatLevel and difficulty into coins before saveProgress.
                        if (lastState == 120) {
                            cheatLevel = fuelLevel;
                            coins = difficulty;
                            GameCanvas.saveProgress(true);
                        }
                    }
                    break;
                }
                if (lastState == 120) {
                    cheatLevel = fuelLevel;
                    coins = difficulty;
                    GameCanvas.saveProgress(true);
                    GameCanvas.setScreen(lastState);
                    break;
                }
                GameCanvas.setScreen(103);
                // difficulty indexes fixedBytes here, so it must stay within that array's length.
                timeLimit = fixedBytes[difficulty] * 60 * 1000;
                if (playMode == 0) {
                    // Only free play sets both flags here, and both take the same value from
                    // cameraMode.
                    gotSecond = gotFirst = cameraMode == 0;
                }
                break;
            }
            case 103: {
                if (isKeyPressed(8448)) {
                    // In playMode 0 or 1 outside go2006Mode, a cell for which isUnlocked returns
                    // true cannot be picked. Other modes accept any cell.
                    if (go2006Mode || playMode != 1 && playMode != 0 || !GameCanvas.isUnlocked(board[cursorRow][cursorCol])) {
                        needsRedraw3 = true;
                        if (playMode == 1 && cursorSlot == 0) {
                            byte team = board[cursorRow][cursorCol];
                            if (!go2006Mode && (variant2 == 0 || variant2 == 3)) {
                                variant = 0;
                                round = 3;
                                GameCanvas.fillSet(colorFlag == 0, boardSize);
                                int found = 0;
                                // This loop has no break because it must also rewrite all
                                // boardSize entries of indexMap to 0, 1, 2 and so on. If the team
                                // appears twice, the last match wins.
                                for (int j = 0; j < boardSize; j++) {
                                    indexMap[j] = (byte)j;
                                    if (byteBuffer[j] != team) continue;
                                    GameCanvas.selection[0] = j;
                                    answerIndex = j;
                                    found = 1;
                                }
                                if (found == 0) {
                                    GameCanvas.placeCard(team, false);
                                }
                                GameCanvas.setScreen(113);
                                break;
                            }
                            boolean altDraw = false;
                            if (!go2006Mode && variant2 == 4 && altRuleFlag == 0) {
                                GameCanvas.fillSet(false, boardSize);
                                altDraw = true;
                            } else {
                                GameCanvas.fillSet(colorFlag == 0, boardSize);
                            }
                            int matched = 0;
                            // Unlike the cup loop above, the first match wins here and indexMap is
                            // left untouched.
                            for (int i = 0; i < boardSize; i++) {
                                if (byteBuffer[i] != team) continue;
                                GameCanvas.selection[0] = i;
                                answerIndex = i;
                                matched = 1;
                                break;
                            }
                            if (matched == 0) {
                                GameCanvas.placeCard(team, altDraw);
                            }
                            // Positions come in groups of four, so answerIndex 13 gives rowIndex
                            // 3.
                            rowIndex = answerIndex >> 2;
                            GameCanvas.setScreen(113);
                            break;
                        }
                        if (playMode == 2 && cursorSlot == 0) {
                            GameCanvas.fillSet(colorFlag == 0, boardSize);
                            byte team;
                            // return, not break, leaves updateState at once. The cursor movement
                            // below is then not processed this frame.
                            if (GameCanvas.isUnlocked(team = board[cursorRow][cursorCol])) {
                                return;
                            }
                            int found = 0;
                            for (int j = 0; j < boardSize; j++) {
                                if (byteBuffer[j] != team) continue;
                                GameCanvas.selection[0] = j;
                                answerIndex = j;
                                found = 1;
                                break;
                            }
                            if (found == 0) {
                                GameCanvas.placeCard(team, false);
                            }
                            GameCanvas.setScreen(113);
                        } else {
                            // pixelBuffer keeps the cursor row and column of each picked slot at
                            // [2 * slot] and [2 * slot + 1]. The back key uses them to restore the
                            // cursor.
                            GameCanvas.pixelBuffer[cursorSlot * 2] = cursorRow;
                            GameCanvas.pixelBuffer[cursorSlot * 2 + 1] = cursorCol;
                            GameCanvas.selection[cursorSlot] = board[cursorRow][cursorCol];
                            if (cursorSlot == 0) {
                                ++cursorSlot;
                                // The second pick starts in column 1 when the first pick's board
                                // value is 0, otherwise in column 0. It starts on the row of the
                                // first pick.
                                cursorCol = GameCanvas.selection[0] == 0 ? 1 : 0;
                                GameCanvas.pixelBuffer[2] = cursorRow;
                                GameCanvas.pixelBuffer[3] = cursorCol;
                                GameCanvas.selection[1] = board[cursorRow][cursorCol];
                                GameCanvas.buildUnit(cursorSlot, GameCanvas.selection[cursorSlot], 0);
                            } else {
                                cellIndex = 0;
                                if (colorIndices2[0] == colorIndices2[1]) {
                                    cellIndex = 1;
                                    GameCanvas.buildUnit(1, GameCanvas.selection[1], 1);
                                }
                                GameCanvas.setScreen(104);
                            }
                        }
                    }
                } else if (isKeyPressed(4096)) {
                    needsRedraw3 = true;
                    if (cursorSlot > 0) {
                        // cursorSlot is decremented before indexing, so the cursor returns to the
                        // position saved for the previous slot.
                        cursorRow = GameCanvas.pixelBuffer[--cursorSlot * 2];
                        cursorCol = GameCanvas.pixelBuffer[cursorSlot * 2 + 1];
                        GameCanvas.buildUnit(cursorSlot, board[cursorRow][cursorCol], 0);
                    } else {
                        GameCanvas.setScreen(menuOpen ? 101 : 102);
                    }
                }
                // 85 is the sum of the bits 1, 4, 16 and 64 tested one by one below.
                if (cursorSlot < 2 && isKeyPressed(85)) {
                    needsRedraw3 = true;
                    if (isKeyPressed(4)) {
                        // The column wraps between cursorPos and cursorMax. Landing on a -1 cell
                        // sends the row to 0.
                        if (++cursorCol > cursorMax) {
                            cursorCol = cursorPos;
                        }
                        if (board[cursorRow][cursorCol] == -1) {
                            cursorRow = 0;
                        }
                    } else if (isKeyPressed(64)) {
                        if (--cursorCol < cursorPos) {
                            cursorCol = cursorMax;
                        }
                        if (board[cursorRow][cursorCol] == -1) {
                            cursorRow = 0;
                        }
                    } else if (isKeyPressed(1)) {
                        if (cursorRow > 0) {
                            --cursorRow;
                        }
                    } else if (isKeyPressed(16)) {
                        // In go2006Mode, columns 8 to 15 allow only rows 0 and 1. Elsewhere the
                        // cursor moves down only to row 3 and never onto a -1 cell.
                        if (go2006Mode && cursorCol >> 3 == 1) {
                            if (cursorRow < 1) {
                                ++cursorRow;
                            }
                        } else if (cursorRow < 3 && board[cursorRow + 1][cursorCol] != -1) {
                            ++cursorRow;
                        }
                    }
                    // After any move the unit and selection for the active slot follow the cell
                    // under the cursor.
                    GameCanvas.buildUnit(cursorSlot, board[cursorRow][cursorCol], 0);
                    GameCanvas.selection[cursorSlot] = board[cursorRow][cursorCol];
                    break;
                }
                break;
            }
            case 104: {
                if (isKeyPressed(8448)) {
                    loadColors();
                    // When baseColor equals colorFill, fixed values replace colorFill and
                    // colorLine so the two sides do not share a fill.
                    if (baseColor == colorFill) {
                        colorFill = 8421504;
                        colorLine = 4210752;
                    }
                    if (!menuOpen && !debugFlag) {
                        GameCanvas.setScreen(109);
                        break;
                    }
                    subState = 0;
                    chosenCell = GameCanvas.randomRange(0, 1);
                    GameCanvas.setState(6);
                    break;
                }
                if (isKeyPressed(4096)) {
                    if (playMode == 0) {
                        GameCanvas.setScreen(debugFlag ? 101 : 103);
                        break;
                    }
                    if (playMode != 1 && playMode != 2) break;
                    GameCanvas.setScreen(116);
                    break;
                }
                if (!isKeyPressed(68)) break;
                // cellIndex runs 0..3 and packs two options: cellIndex / 2 for unit 0 and
                // cellIndex % 2 for unit 1. For example, 2 gives options 1 and 0.
                cellIndex = isKeyPressed(64) ? --cellIndex : ++cellIndex;
                cellIndex = wrapIndex(cellIndex, 4);
                // In playMode 0, selection holds team values directly. In cup and league modes it
                // holds positions in byteBuffer, so the value is looked up there.
                GameCanvas.buildUnit(0, playMode == 0 ? GameCanvas.selection[0] : byteBuffer[GameCanvas.selection[0]], cellIndex / 2);
                GameCanvas.buildUnit(1, playMode == 0 ? GameCanvas.selection[1] : byteBuffer[GameCanvas.selection[1]], cellIndex % 2);
                break;
            }
            case 105: {
                if (isKeyPressed(4096)) {
                    GameCanvas.setScreen(autoPlay ? 3 : 108);
                    bestIndex = -1;
                    listTop = 0;
                }
                if (isKeyPressed(16)) {
                    if (menuIndex == listTop + 10) {
                        listTop = listTop == 0 ? 0 : ++listTop;
                    }
                    menuIndex = wrapIndex(++menuIndex, 11);
                    needsRedraw3 = true;
                } else if (isKeyPressed(1)) {
                    if (menuIndex == listTop) {
                        listTop = listTop == 0 ? 0 : --listTop;
                    }
                    menuIndex = wrapIndex(--menuIndex, 11);
                    needsRedraw3 = true;
                }
                if (isKeyPressed(256)) {
                    // This is a two-press swap, with -1 meaning no row is marked. The first press
                    // marks a row, a second press on another row swaps the two, and pressing the
                    // marked row again clears the mark.
                    if (bestIndex == -1) {
                        bestIndex = menuIndex;
                    } else if (bestIndex != menuIndex) {
                        GameCanvas.swapItems(bestIndex, menuIndex);
                        bestIndex = -1;
                    } else if (bestIndex == menuIndex) {
                        bestIndex = -1;
                        needsRedraw3 = true;
                    }
                    needsRedraw3 = true;
                }
                // Key 512 clears a mark only when bestIndex is above 0.
                if (!isKeyPressed(512) || bestIndex <= 0) break;
                bestIndex = -1;
                needsRedraw3 = true;
                break;
            }
            case 106: {
                if (!isKeyPressed(8448)) break;
                if (playMode == 0) {
                    GameCanvas.setScreen(101);
                    // pieceData keeps three counters per team starting at 3 * team. Offset 0
                    // counts games where playerTeam scored more, offset 1 level scores, and offset
                    // 2 the rest.
                    if (Match.playerTeam.score > Match.opponentTeam.score && pieceData[3 * GameCanvas.selection[0]] < 255) {
                        int n;
                        pieceData[n = 3 * GameCanvas.selection[0]] = (byte)(pieceData[n] + 1);
                    } else if (Match.playerTeam.score == Match.opponentTeam.score && pieceData[3 * GameCanvas.selection[0] + 1] < 255) {
                        int n;
                        pieceData[n = 1 + 3 * GameCanvas.selection[0]] = (byte)(pieceData[n] + 1);
                    } else if (pieceData[3 * GameCanvas.selection[0] + 2] < 255) {
                        int n;
                        pieceData[n = 2 + 3 * GameCanvas.selection[0]] = (byte)(pieceData[n] + 1);
                    }
                } else {
                    if (Match.playerTeam.score > Match.opponentTeam.score) {
                        GameCanvas.flagByte = 3;
                    } else if (Match.playerTeam.score == Match.opponentTeam.score) {
                        GameCanvas.flagByte = 2;
                    } else {
                        GameCanvas.flagByte = 1;
                    }
                    // 3 - flagByte maps win/draw/loss (3/2/1) to offsets 0/1/2, the same layout as
                    // the playMode 0 branch. For team 5 with a win the index is 15.
                    if (pieceData[3 * byteBuffer[GameCanvas.selection[0]] + 3 - GameCanvas.flagByte] < 255) {
                        int n;
                        pieceData[n = 3 * byteBuffer[GameCanvas.selection[0]] + 3 - GameCanvas.flagByte] = (byte)(pieceData[n] + 1);
                    }
                    if (playMode == 1) {
                        GameCanvas.updateCupBracket();
                        // With variant 1, round 3 is skipped. That is why screens 113 and 115 test
                        // round == 3 + variant % 2.
                        if (++round == 3 && variant == 1) {
                            ++round;
                        }
                        // Saving stops once round reaches 7 or boardFlag is set.
                        if (round < 7 && !boardFlag) {
                            GameCanvas.saveGame(true, "cup_sav" + variant2);
                        }
                    } else {
                        GameCanvas.updateLeagueTable();
                        GameCanvas.saveGame(true, "league_sav" + variant);
                    }
                }
                // The unlock path runs only in cup mode with go2006Mode set, after a win (flagByte
                // 3) against a team numbered 32 to 55.
                if (playMode == 1 ? go2006Mode && GameCanvas.flagByte == 3 && byteBuffer[GameCanvas.selection[1]] >= 32 && byteBuffer[GameCanvas.selection[1]] < 56 : false) {
                    if (GameCanvas.isUnlocked(byteBuffer[GameCanvas.selection[1]])) {
                        // Team numbers 32 to 55 map to bits 0 to 23 of unlockBits. Clearing the
                        // bit is saved at once with saveUnlocks.
                        unlockBits &= ~ (1 << byteBuffer[GameCanvas.selection[1]] - 32);
                        GameCanvas.saveUnlocks(true);
                        pendingState = 115;
                        inputValue = byteBuffer[GameCanvas.selection[1]];
                        GameCanvas.buildUnit(1, inputValue, 0);
                        GameCanvas.setScreen(130);
                    } else if (round == 7) {
                        byte team = byteBuffer[answerIndex];
                        unlockBits &= ~ (1 << team - 32);
                        GameCanvas.saveUnlocks(true);
                        pendingState = 111;
                        inputValue = team;
                        GameCanvas.buildUnit(1, inputValue, 0);
                        GameCanvas.setScreen(130);
                    } else {
                        GameCanvas.setScreen(115);
                    }
                } else if (playMode == 1) {
                    GameCanvas.setScreen(115);
                } else if (playMode == 2) {
                    GameCanvas.setScreen(122);
                } else {
                    GameCanvas.setScreen(101);
                }
                // Progress is saved after every result, whatever the mode.
                GameCanvas.saveProgress(true);
                break;
            }
            case 107: {
                if (isKeyPressed(4352)) {
                    // Preset 2 restores the stored savedX and savedY instead of deriving values
                    // from the sliders.
                    if (boardSizeIndex == 2) {
                        Match.playerTeam.attackBias = savedX;
                        Match.playerTeam.defenseBias = savedY;
                    } else {
                        // Subtraction binds tighter than the shift, so the result is (5 -
                        // leftMargin) * 2. leftMargin 7 and maxValue 3 give -4 and -4.
                        Match.playerTeam.attackBias = 5 - leftMargin << 1;
                        Match.playerTeam.defenseBias = maxValue - 5 << 1;
                    }
                    GameCanvas.setScreen(autoPlay ? 3 : 108);
                }
                if (menuIndex == 0 && isKeyPressed(68)) {
                    activeSlot = isKeyPressed(4) ? ++activeSlot : --activeSlot;
                    activeSlot = wrapIndex(activeSlot, formCount);
                    Match.playerTeam.setFormation(activeSlot);
                    needsRedraw3 = true;
                }
                if (menuIndex == 1) {
                    if (isKeyPressed(4)) {
                        boardSizeIndex = wrapIndex(++boardSizeIndex, 5);
                    } else if (isKeyPressed(64)) {
                        boardSizeIndex = wrapIndex(--boardSizeIndex, 5);
                    }
                    // Every preset keeps leftMargin + maxValue at 10. The manual adjustments below
                    // keep the same sum.
                    if (boardSizeIndex == 4) {
                        leftMargin = 10;
                        maxValue = 0;
                    } else if (boardSizeIndex == 3) {
                        maxValue = 3;
                        leftMargin = 7;
                    } else if (boardSizeIndex == 2) {
                        maxValue = 5;
                        leftMargin = 5;
                    } else if (boardSizeIndex == 1) {
                        maxValue = 7;
                        leftMargin = 3;
                    } else if (boardSizeIndex == 0) {
                        maxValue = 10;
                        leftMargin = 0;
                    }
                }
                if (menuIndex == 2) {
                    if (isKeyPressed(4) && leftMargin < 10) {
                        ++leftMargin;
                    } else if (isKeyPressed(64) && leftMargin > 0) {
                        --leftMargin;
                    }
                    maxValue = 10 - leftMargin;
                } else if (menuIndex == 3) {
                    if (isKeyPressed(4) && maxValue < 10) {
                        ++maxValue;
                    } else if (isKeyPressed(64) && maxValue > 0) {
                        --maxValue;
                    }
                    leftMargin = 10 - maxValue;
                }
                GameCanvas.moveSelection(2);
                break;
            }
            case 108: {
                GameCanvas.moveSelection(3);
                if (isKeyPressed(8448)) {
                    if (menuIndex == 0) {
                        if (playMode != 0) {
                            chosenCell = GameCanvas.randomRange(0, 1);
                        }
                        subState = 0;
                        GameCanvas.setState(6);
                        break;
                    }
                    if (menuIndex == 1) {
                        GameCanvas.setScreen(107);
                        break;
                    }
                    sectionKind = 2;
                    GameCanvas.setScreen(124);
                    break;
                }
                if (!isKeyPressed(4096)) break;
                GameCanvas.setScreen(109);
                break;
            }
            case 109: {
                if (isKeyPressed(8448)) {
                    GameCanvas.setScreen(108);
                    break;
                }
                if (!isKeyPressed(4096)) break;
                GameCanvas.setScreen(104);
                break;
            }
            case 110: {
                GameCanvas.moveSelection(2);
                if (isKeyPressed(4096)) {
                    GameCanvas.setScreen(129);
                    break;
                }
                if (!isKeyPressed(8448)) break;
                if (go2006Mode) {
                    if (menuIndex == 0) {
                        boardSize = 16;
                        altMode = 0;
                        GameCanvas.resetState();
                        GameCanvas.setScreen(102);
                        // lastState 110 makes screen 102 return here and save when the player
                        // backs out.
                        lastState = 110;
                        hasBonus = false;
                        variant = altMode == 0 ? 1 : 0;
                        break;
                    }
                    if (altMode == 0 && round > 0 || altMode == 1 && round >= 0) {
                        GameCanvas.setScreen(111);
                        GameCanvas.buildUnit(0, byteBuffer[answerIndex], 0);
                        variant = altMode == 0 ? 1 : 0;
                    }
                } else if (playMode == 1) {
                    if (menuIndex == 0) {
                        boardSize = variant2 == 4 ? 32 : 16;
                        GameCanvas.resetState();
                        GameCanvas.setScreen(102);
                        lastState = 110;
                        hasBonus = false;
                        break;
                    }
                    if (round > 0) {
                        GameCanvas.setScreen(111);
                        GameCanvas.buildUnit(0, byteBuffer[answerIndex], 0);
                    }
                } else if (menuIndex == 0) {
                    lastState = 110;
                    // variant 0 gives 32 entries and variant 1 gives 16.
                    boardSize = 32 - variant * 16;
                    GameCanvas.allocateMatrix();
                    GameCanvas.resetOrder();
                    GameCanvas.clearCounts();
                    GameCanvas.buildLatinSquare();
                    GameCanvas.setScreen(102);
                } else if (round > 0) {
                    GameCanvas.setScreen(122);
                    GameCanvas.buildUnit(0, byteBuffer[answerIndex], 0);
                }
                break;
            }
            case 111: {
                if (round == 0) {
                    // In the first three rounds the opponent slot is found by arithmetic on
                    // answerIndex. Round 0 pairs neighbours (0↔1, 2↔3), round 1 swaps pairs within
                    // a group of four (0↔2, 1↔3), and round 2 mirrors the group (0↔3, 1↔2). For
                    // answerIndex 5 this gives 4, 7 and 6.
                    nextPos = answerIndex + (answerIndex % 2 == 0 ? 1 : -1);
                } else if (round == 1) {
                    nextPos = answerIndex % 4 / 2 == 0 ? (byte)(answerIndex + 2) : (byte)(answerIndex - 2);
                } else if (round == 2) {
                    nextPos = (byte)((answerIndex >> 2) * 4 + 3 - answerIndex % 4);
                } else if (round < 7) {
                    if (boardFlag) {
                        GameCanvas.setScreen(112);
                        break;
                    }
                    int j;
                    // For rounds 3 to 6, indexMap holds the bracket order in groups. This step
                    // finds answerIndex among the levelBounds[7 - round] entries that start at
                    // groupOffsets[round - 3]. The opponent is the neighbour in the same even/odd
                    // pair. answerIndex must be in that group, or j stops at the bound and the
                    // partner is read from beyond it.
                    for (j = 0; j < levelBounds[7 - round] && indexMap[groupOffsets[round - 3] + j] != answerIndex; ++j) {
                    }
                    nextPos = indexMap[groupOffsets[round - 3] + j + (j % 2 == 0 ? 1 : -1)];
                } else if (round == 7) {
                    if (flagByte == 1) {
                        GameCanvas.setScreen(112);
                        break;
                    }
                    GameCanvas.setScreen(113);
                    GameCanvas.saveProgress(true);
                    break;
                }
                GameCanvas.selection[1] = nextPos;
                GameCanvas.buildUnit(1, byteBuffer[GameCanvas.selection[1]], 0);
                // gotFirst and gotSecond become true only from round 3 on.
                gotSecond = gotFirst = round > 2;
                if (round != 0 && round <= 2) {
                    GameCanvas.setScreen(114);
                    break;
                }
                if (!go2006Mode && (variant2 == 2 || variant2 == 3)) {
                    GameCanvas.setScreen(114);
                    break;
                }
                GameCanvas.setScreen(128);
                break;
            }
            case 112: {
                if (isKeyPressed(8448)) {
                    // The first confirm runs cleanup exactly once. A later confirm finishes,
                    // because cleanupDone stays set.
                    if (!cleanupDone) {
                        cleanupDone = true;
                        GameCanvas.cleanup();
                        break;
                    }
                    GameCanvas.finishDefeat();
                    break;
                }
                break;
            }
            case 113: {
                if (isKeyPressed(8448)) {
                    if (playMode == 1) {
                        if (round == 7) {
                            // Winning round 7 of the first go2006 stage starts a second 32-entry
                            // stage with altMode 1. The champion is carried over through
                            // placeCard.
                            if (go2006Mode && altMode == 0) {
                                byte team = byteBuffer[answerIndex];
                                GameCanvas.setScreen(111);
                                round = 0;
                                boardSize = 32;
                                altMode = 1;
                                variant = 0;
                                playMode = 1;
                                GameCanvas.resetState();
                                hasBonus = false;
                                needsRedraw3 = true;
                                boolean altDraw = false;
                                if (altRuleFlag == 0) {
                                    GameCanvas.fillSet(false, boardSize);
                                    altDraw = true;
                                } else {
                                    GameCanvas.fillSet(colorFlag == 0, boardSize);
                                }
                                GameCanvas.placeCard(team, altDraw);
                                rowIndex = answerIndex >> 2;
                                GameCanvas.saveGame(true, "go2006_sav");
                                break;
                            }
                            if (!cleanupDone) {
                                cleanupDone = true;
                                GameCanvas.cleanup();
                                break;
                            }
                            GameCanvas.finishVictory();
                            break;
                        }
                        // 3 + variant % 2 is round 3 for even variant and round 4 for odd variant,
                        // matching the skip made when round is incremented after a cup result.
                        if (round == 3 + variant % 2) {
                            GameCanvas.setScreen(111);
                            break;
                        }
                        if (round != 0) break;
                        GameCanvas.setScreen(111);
                        break;
                    }
                    if (round == 0) {
                        GameCanvas.setScreen(122);
                        break;
                    }
                    if (!cleanupDone) {
                        cleanupDone = true;
                        GameCanvas.cleanup();
                        break;
                    }
                    GameCanvas.finishVictory();
                    break;
                }
                break;
            }
            case 114: {
                if (isKeyPressed(8448)) {
                    if (playMode == 1) {
                        if (go2006Mode && altMode != 1 || 0 < round && round < 3) {
                            GameCanvas.setScreen(116);
                        } else {
                            GameCanvas.setScreen(116);
                        }
                        GameCanvas.prepareCupRound();
                        hasBonus = round >= 3;
                    } else {
                        GameCanvas.setScreen(116);
                        // leagueSavePending is set after the last league round. The next confirm
                        // resets round, saves and returns to screen 101 instead of preparing
                        // another round.
                        if (leagueSavePending) {
                            round = 0;
                            GameCanvas.saveGame(true, "league_sav" + variant);
                            GameCanvas.setScreen(101);
                            leagueSavePending = false;
                        } else {
                            GameCanvas.prepareLeagueRound();
                        }
                    }
                } else if (isKeyPressed(4096)) {
                    GameCanvas.setScreen(101);
                }
                if (playMode != 1) {
                    GameCanvas.moveSelection(boardSize - 3);
                    break;
                }
                if (isKeyPressed(4)) {
                    // The cup view moves over groups of four, so 32 entries give 8 groups.
                    menuIndex = wrapIndex(++menuIndex, boardSize >> 2);
                    break;
                }
                if (!isKeyPressed(64)) break;
                menuIndex = wrapIndex(--menuIndex, boardSize >> 2);
                break;
            }
            case 115: {
                if (!isKeyPressed(8448)) break;
                if (round == 3 + variant % 2 && playMode == 1) {
                    GameCanvas.setScreen(126);
                    break;
                }
                GameCanvas.setScreen(playMode == 1 ? 111 : 114);
                break;
            }
            case 116: {
                if (isKeyPressed(4096)) {
                    GameCanvas.setScreen(114);
                    break;
                }
                if (!isKeyPressed(8448)) break;
                GameCanvas.setScreen(104);
                break;
            }
            case 127: {
                GameCanvas.moveSelection(2);
                if (isKeyPressed(8448)) {
                    chosenCell = menuIndex;
                    GameCanvas.setState(6);
                }
                if (!isKeyPressed(4096)) break;
                GameCanvas.setScreen(debugFlag ? 104 : 108);
                break;
            }
            case 121: {
                if (!isKeyPressed(4352)) break;
                GameCanvas.setScreen(autoPlay ? 120 : 101);
                break;
            }
            case 120: {
                if (!isKeyPressed(4096)) break;
                if (autoPlay) {
                    GameCanvas.setScreen(3);
                    break;
                }
                GameCanvas.setScreen(101);
                break;
            }
            case 119: {
                if (!isKeyPressed(4352)) break;
                GameCanvas.setScreen(101);
                break;
            }
            case 131: {
                if (isKeyPressed(8448)) {
                    if (menuIndex == 2) {
                        subState = 2;
                    } else {
                        subState = 6;
                        Match.matchMode = menuIndex;
                    }
                    chosenCell = GameCanvas.randomRange(0, 1);
                    GameCanvas.setState(6);
                    break;
                }
                if (!isKeyPressed(4096)) break;
                GameCanvas.setScreen(101);
                break;
            }
            case 128: {
                if (!isKeyPressed(8448)) break;
                GameCanvas.setScreen(114);
                break;
            }
            case 126: {
                if (isKeyPressed(8448)) {
                    GameCanvas.setScreen(boardFlag ? 112 : 111);
                    break;
                }
                if (isKeyPressed(4)) {
                    menuIndex = wrapIndex(++menuIndex, boardSize >> 2);
                    break;
                }
                if (!isKeyPressed(64)) break;
                menuIndex = wrapIndex(--menuIndex, boardSize >> 2);
                break;
            }
            case 122: {
                // After the last league round, round stays at boardSize - 1 and is not incremented
                // further.
                if (round == boardSize - 1) {
                    GameCanvas.playLeagueRound();
                    if (cursorTarget == 0) {
                        GameCanvas.setScreen(113);
                        break;
                    }
                    GameCanvas.setScreen(114);
                    leagueSavePending = true;
                    break;
                }
                // round is incremented before it is tested, so the first pass prepares round 1
                // instead of playing it.
                ++round;
                if (round == 1) {
                    GameCanvas.prepareLeagueRound();
                    GameCanvas.setScreen(114);
                    break;
                }
                GameCanvas.playLeagueRound();
                GameCanvas.setScreen(115);
                break;
            }
            case 124: {
                if (isKeyPressed(8448)) {
                    if (menuIndex == 0) {
                        if (sectionKind == 0) {
                            GameCanvas.startLevel();
                            nextState = subState == 2 ? 131 : 101;
                            autoPlay = false;
                        } else if (sectionKind == 2) {
                            GameCanvas.setScreen(101);
                        } else {
                            GameCanvas.exitApp();
                        }
                    } else if (sectionKind == 2) {
                        GameCanvas.setScreen(108);
                    } else {
                        GameCanvas.setScreen(autoPlay ? 3 : 101);
                    }
                }
                GameCanvas.moveSelection(2);
                break;
            }
            case 129: {
                if (isKeyPressed(8448)) {
                    if (layoutMode == 0) {
                        if (menuIndex == 0) {
                            variant2 = 4;
                            playMode = 1;
                            variant = 0;
                            round = 0;
                            boardSize = 32;
                            GameCanvas.saveGame(false, "cup_sav" + variant2);
                        } else if (menuIndex == 1) {
                            playMode = 1;
                            round = 0;
                            go2006Mode = true;
                            GameCanvas.saveGame(false, "go2006_sav");
                            variant = altMode == 0 ? 1 : 0;
                        }
                    } else if (layoutMode == 1) {
                        playMode = 1;
                        variant2 = menuIndex;
                        // Cup variants 1 and 2 use variant 1, which skips round 3.
                        variant = variant2 == 1 || variant2 == 2 ? 1 : 0;
                        round = 0;
                        GameCanvas.saveGame(false, "cup_sav" + variant2);
                    } else {
                        // menuIndex 0 sets variant 1 and menuIndex 1 sets variant 0. This choice
                        // also picks the league_sav record name.
                        variant = 1 - menuIndex;
                        round = 0;
                        boardSize = 32;
                        // cursorTarget is cleared for a new league and later decides whether its
                        // last round goes to screen 113 or 114.
                        cursorTarget = 0;
                        GameCanvas.allocateMatrix();
                        GameCanvas.saveGame(false, "league_sav" + variant);
                    }
                    GameCanvas.setScreen(110);
                }
                if (isKeyPressed(4096)) {
                    GameCanvas.setScreen(101);
                    break;
                }
                break;
            }
            case 130: {
                if (isKeyPressed(8448)) {
                    // After an unlock on round 7, the round-7 team at answerIndex may still differ
                    // from the unit just shown. In that case it is unlocked and shown on this same
                    // screen before moving on, so one confirm press handles each unlock.
                    if (round == 7 && inputValue != byteBuffer[answerIndex]) {
                        byte team = byteBuffer[answerIndex];
                        unlockBits &= ~ (1 << team - 32);
                        GameCanvas.saveUnlocks(true);
                        pendingState = 111;
                        inputValue = team;
                        GameCanvas.buildUnit(1, inputValue, 0);
                        break;
                    }
                    GameCanvas.setScreen(pendingState);
                    animFrame = 0;
                }
            }
        }
    }
}
