import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static int canvasMode;
    public static int gameState = -1;
    private static Graphics canvasGraphics;
    private static Image cardImage;
    private static final boolean[] stateFlags = {false, true, true, true, false, true, true};
    public static int frame;
    private static int altRuleFlag;
    private static Image panelImage;
    private static Image boardImage;
    private static int lastState;
    private static int tick;
    private static int difficulty;
    private static int coins;
    private static int selection[];
    public static boolean paused;
    public static String messageText;
    private static boolean titleDone;
    private static boolean initialized;
    public static boolean autoPlay;
    private static boolean needsRedraw3;
    public static int menuAction;
    private static Actor engine;
    private static boolean optionOneOn;
    private static int hideTick;
    public static int subState;
    public static int baseColor;
    public static int formCount;
    public static int scoreB;
    public static int bonusA;
    public static int bonusB;
    public static int pendingState2;
    public static int roundB;
    public static int passCount;
    public static int moveCount;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int draws;
    public static int matchCount;
    private static String[] dbNames;
    public static int fuelLevel;
    public static int cheatLevel;
    public static int settingValue;
    private static final byte[] fixedBytes;
    private static int timeLimit;
    // Seven counters per entry; index 1 holds the points
    private static byte[][] faceGrid;
    private static byte[] cardId;
    static final short[] levelBounds;
    private static byte[] cardOrder;
    private static int round;
    private static int answerIndex;
    private static byte[] indexMap;
    private static int tallyCount;
    private static byte altNum;
    private static boolean boardFlag;
    private static int boardSize;
    private static int playMode;
    private static int variant;
    private static int variant2;
    private static int unlockBits;
    private static boolean go2006Mode;
    private static int altMode;
    static RecordStore recordStore;
    private static byte[] saveBuffer;
    private static byte[][] swissPairs;
    private static byte[] rankedIds;
    private static int playerRank;
    private static int jumpIndex;
    public static int gold;
    private static byte[] gameSave;
    private static byte[] pieceData;
    private static byte[] frameIndices;
    private static int cheatStep;
    private static boolean cheatOn;
    private static boolean debugMenuOn;
    private static int unlockStep;
    private static boolean allUnlocked;
    private static boolean hidden;

    private static void drawBoard2() {
        drawSeparator(45, 140);
        // variant%2 switches between 8 rows 16 px apart using cardId 0-15 and 4 rows 32 px apart
        // using cardId 16-23. Row r's left entry is cardId[base+r], and its right entry is one row
        // count further on.
        for (int r = 0; r < 8 / (1 + (variant % 2)); r++) {
            int s = 5 + (variant % 2) * 10;
            int a = 47 + 8 * (1 + (variant % 2)) + r * (16 + (variant % 2) * 16);

            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.setColor(0x555555);
            canvasGraphics.fillRect(s - 3 - 1, a - 1, 34, 11 + 1);
            drawText(canvasGraphics, dbNames[cardOrder[cardId[(
                    variant % 2) * 16 + r]]], s - 3, a, 4, 0);

            // The player's entry blinks: it is drawn only while tick%10 is below 5, half of every
            // ten ticks.
            if (cardId[(variant % 2) * 16 + r] != selection[0]
                    || tick % 10 < 5) {
                drawArrow(
                        canvasGraphics, cardOrder[cardId[(variant % 2) * 16
                                + r]], s + 16, a);
                drawFrame(canvasGraphics, s + 16, a);
            }

            canvasGraphics.setClip(0, 0, 176, 208);

            int b = 171 - (variant % 2) * 10;

            canvasGraphics.setColor(0x555555);
            canvasGraphics.fillRect(b - 30, a - 1, 34, 11 + 1);

            drawText(canvasGraphics, dbNames[cardOrder[cardId[(variant % 2)
                    * 16
                    + r + 8 / (1 + (variant % 2))]]], b - 14, a, 4, 0);


            if (cardId[(variant % 2) * 16 + r + 8 / (1 + (variant % 2))] != selection[0]
                    || tick % 10 < 5) {
                drawArrow(canvasGraphics, cardOrder[cardId[(variant % 2) * 16
                        + r
                        + 8 / (1 + (variant % 2))]], b - 30, a);
                drawFrame(canvasGraphics, b - 30, a);
            }
        }
        canvasGraphics.setClip(0, 0, 176, 208);
        // Level i draws 2^i stubs, from 16 down to 2. Variant 1 skips the 16-stub level.
        for (int i = 4; i > 0; i--) {
            if (!(variant == 1 && i == 4)) {
                for (int g = 0; g < (2 << i - 1); g++) {
                    // g%2 picks the side. a is -1 on the left and +1 on the right, and c shifts
                    // the second pixel line down for g%4 of 0 or 1 and up otherwise.
                    int c = (g % 4) <= 1 ? 1 : -1;
                    int a = g % 2;
                    a = 2 * a - 1;
                    // A level lights up once round exceeds 6-i, red for the player's entry and
                    // yellow for the rest. Unlit lines use 0x336666.
                    if (round > 6 - i) {
                        if (i == 1) {
                            if (cardId[28 + (g % 2)] == selection[0]) {
                                canvasGraphics.setColor(0xff3000);
                            } else {
                                canvasGraphics.setColor(0xffff00);
                            }
                        } else {
                            if (cardId[(4 - i) * (10 - 2 * (4 - i)) * 2 + (g % 2)
                                    * levelBounds[(i - 1)] + g / 2] == selection[0]) {
                                canvasGraphics.setColor(0xff3000);
                            } else {
                                canvasGraphics.setColor(0xffff00);
                            }
                        }
                    } else {
                        canvasGraphics.setColor(0x336666);
                    }
                    int a0 = g / 2 * levelBounds[4 + (4 - i)]
                            + 8 * (levelBounds[(4 - i)] - 1);
                    int a1 = g / 2 / 2
                            * levelBounds[4 + (4 - (i - 1))]
                            + 8 * (levelBounds[(4 - (i - 1))] - 1);
                    for (int x = 0; x < 2; x++) {
                        canvasGraphics.drawLine(
                                5 + 166
                                        * (g % 2) - 35 * a - 10 * (4 - i)
                                        * a + 1 * a, 59 + a0 + x * c, 5 + 166 * (g % 2) - 35 * a
                                - 10 * (4 - i + 1) * a, 59 + a0 + x * c);
                    }

                    if (i != 1) {
                        // The connector is lit only when this entry also holds the next level's
                        // slot and round is past 7-i.
                        if (!(cardId[16 + (4 - i) * (10 - 2 * (4 - i)) + (g
                                % 2) * levelBounds[(i - 2)] + g / 2 / 2] == cardId[(4 - i)
                                * (10 - 2 * (4 - i))
                                * 2
                                + (g % 2) * levelBounds[(i - 1)] + g / 2] && round > 6
                                - i + 1)) {
                            canvasGraphics.setColor(0x336666);
                        } else {
                            if (cardId[16 + (4 - i) * (10 - 2 * (4 - i))
                                    + (g % 2)
                                    * levelBounds[(i - 2)] + g / 2 / 2] == selection[0]) {
                                canvasGraphics.setColor(0xff3000);
                            } else {
                                canvasGraphics.setColor(0xffff00);
                            }
                        }
                        for (int s = 0; s < 2; s++) {
                            canvasGraphics.drawLine(
                                    5 + 166
                                            * (g % 2) - 35 * a - 10 * (4 - i
                                            + 1) * a + 1 * a * s, 59 + a0, 5 + 166 * (g % 2) - 35 * a
                                    - 10 * (4 - i + 1) * a + 1 * a * s,
                                    59 + a1);
                        }

                    }
                }

            }
        }
        // Shows one 20-pixel-wide frame of boardImage through a 20 by 22 clip. With x=2 the image
        // is drawn at 38, exposing its columns 40-59.
        int x = (!go2006Mode ? variant2 : 4);
        canvasGraphics.setClip(78, 103, 20, 22);
        canvasGraphics.drawImage(boardImage, 78 - 20 * x, 103, 0);
    }

    // Saves or loads the 24 lock bits in the "lockinfo" record store
    private static void saveLockState(boolean flag) {
        try {
            byte[] flags = new byte[24];
            recordStore = RecordStore.openRecordStore("lockinfo", true);
            // One byte per bit, 1 or 0. Writing needs record 1 to exist, which a first load
            // creates. Errors are ignored.
            if (flag) {
                for (int i = 0; i < 24; i++) {
                    if ((unlockBits & 1 << i) != 0) {
                        flags[i] = 1;
                    } else {
                        flags[i] = 0;
                    }
                }
                recordStore.setRecord(1, flags, 0, flags.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, flags, 0);
                unlockBits = 0;
                for (int i = 0; i < 24; i++) {
                    if (flags[i] == 1) {
                        unlockBits |= 1 << i;
                    }
                }
            } else {
                for (int i = 0; i < 24; i++) {
                    if ((unlockBits & 1 << i) != 0) {
                        flags[i] = 1;
                    } else {
                        flags[i] = 0;
                    }
                }
                recordStore.addRecord(flags, 0, flags.length);
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception _ex) {
        }
    }

    private static boolean isUnlocked(int i) {
        // Minus binds tighter than shift, so ids 32 to 55 map to bits 0 to 23 and id 40 tests bit
        // 8. Any other id gives false.
        return i >= 32 && i < 56 && (unlockBits & 1 << i - 32) != 0;
    }

    /**
     * Layout: 0 round, 1 answerIndex, 2 boardSize, 3-226 seven counters for each of 32 entries,
     * 227-258 cardId, 259-322 indexMap, 323 difficulty, 324 fuelLevel, 325-356 cardOrder, 357
     * boardFlag, 358 altNum. After that comes either the pairing matrix or the two go2006 bytes.
     */
    private static void packSaveBuffer() {
        saveBuffer[0] = (byte) round;
        saveBuffer[1] = (byte) answerIndex;
        saveBuffer[2] = (byte) boardSize;
        for (int i = 0; i < 32; i++) {
            System.arraycopy(faceGrid[i], 0, saveBuffer, 3 + i * 7, 7);
        }
        System.arraycopy(cardId, 0, saveBuffer, 227, 32);
        System.arraycopy(indexMap, 0, saveBuffer, 259, 64);
        saveBuffer[323] = (byte) difficulty;
        saveBuffer[324] = (byte) fuelLevel;
        for (int i = 0; i < 32; i++) {
            saveBuffer[325 + i] = cardOrder[i];
        }
        if (boardFlag) {
            saveBuffer[357] = 1;
        } else {
            saveBuffer[357] = 0;
        }
        saveBuffer[358] = altNum;
        if (playMode == 2) {
            // Rows are packed boardSize bytes apart. The 1024 bytes past offset 359 in the
            // 1383-byte buffer fit a 32 by 32 matrix.
            for (int i = 0; i < boardSize; i++) {
                System.arraycopy(swissPairs[i], 0, saveBuffer, 359 + i * boardSize, boardSize);
            }
        }
        if (go2006Mode) {
            saveBuffer[359] = (byte) altMode;
            saveBuffer[360] = (byte) altRuleFlag;
        }
    }

    private static void unpackSaveBuffer() {
        round = saveBuffer[0];
        selection[0] = answerIndex = saveBuffer[1];
        boardSize = saveBuffer[2];
        for (int i = 0; i < 32; i++) {
            System.arraycopy(saveBuffer, 3 + i * 7, faceGrid[i], 0, 7);
        }
        System.arraycopy(saveBuffer, 227, cardId, 0, 32);
        System.arraycopy(saveBuffer, 259, indexMap, 0, 64);
        difficulty = saveBuffer[323];
        // The stored value is taken as minutes and turned into milliseconds; a value of 3 gives
        // 180000.
        timeLimit = fixedBytes[difficulty] * 60 * 1000;
        fuelLevel = saveBuffer[324];
        for (int i = 0; i < 32; i++) {
            cardOrder[i] = saveBuffer[325 + i];
        }
        boardFlag = saveBuffer[357] == 1;
        altNum = saveBuffer[358];
        if (playMode == 2) {
            // boardSize was just read from the buffer, so the matrix is resized before its rows
            // are copied in.
            allocateMatrix();
            for (int i = 0; i < boardSize; i++) {
                System.arraycopy(saveBuffer, 359 + i * boardSize, swissPairs[i], 0, boardSize);
            }
        }
        if (go2006Mode) {
            altMode = saveBuffer[359];
            altRuleFlag = saveBuffer[360];
        }
    }

    /**
     * Buffer size follows the mode: 359 bytes with no matrix, 361 with the two go2006 bytes, 1383
     * with room for the matrix. With flag true, record 1 is overwritten and must already exist. A
     * load from an empty store writes the current state as record 1 instead.
     */
    private static void saveGame(boolean flag, String s) {
        try {
            if (go2006Mode) {
                // go2006 always uses this store, whatever name is passed in.
                s = "go2006_sav";
                saveBuffer = new byte[361];
            } else if (playMode == 1) {
                saveBuffer = new byte[359];
            } else {
                saveBuffer = new byte[1383];
            }
            recordStore = RecordStore.openRecordStore(s, true);
            if (flag) {
                packSaveBuffer();
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, saveBuffer, 0);
                unpackSaveBuffer();
            } else {
                packSaveBuffer();
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            recordStore.closeRecordStore();
            saveBuffer = null;
            return;
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    private static void allocateMatrix() {
        swissPairs = new byte[boardSize][boardSize];
        rankedIds = new byte[boardSize];
    }

    private static void clearCounts() {
        round = 0;
        for (int a = 0; a < boardSize; a++) {
            for (int b = 0; b < 7; b++) {
                faceGrid[a][b] = 0;
            }
        }
    }

    private static void resetOrder() {
        for (int a = 0; a < boardSize; a++) {
            cardOrder[a] = (byte) a;
        }
    }

    /**
     * Fills only the cells above the diagonal with the round in which entries a and b meet. The
     * diagonal and lower half stay 0, and rounds run from 1 to boardSize-1. With 4 entries this
     * gives round 1: 0-1 and 2-3, round 2: 0-2 and 1-3, round 3: 0-3 and 1-2.
     */
    private static void buildLatinSquare() {
        for (int a = 0; a < boardSize; a++) {
            for (int b = 0; b < boardSize; b++) {
                swissPairs[a][b] = 0;
            }
        }

        for (byte a = 1; a < boardSize; a++) {
            swissPairs[0][a] = a;
        }

        for (byte a = 1; a < boardSize - 1; a++) {
            for (int b = a + 1; b < boardSize; b++) {
                // Starts one round after the previous row's pairing with b and wraps past
                // boardSize-1 back to the low end. It then steps on while an earlier row already
                // gave entry a that round.
                byte c = (byte) (swissPairs[a - 1][b] + 1);
                boolean d = false;
                while (!d) {
                    if (c > boardSize - 1) {
                        c = (byte) (c - (boardSize - 1));
                    }
                    boolean e = false;
                    for (int f = 0; f < a; f++) {
                        if (swissPairs[f][a] == c) {
                            e = true;
                            c++;
                            break;
                        }
                    }
                    if (!e) {
                        d = true;
                    }
                }
                swissPairs[a][b] = c;
            }
        }
    }

    private static void locatePieces() {
        for (int a = 0; a < boardSize * 2; a++) {
            indexMap[a] = -1;
        }
        int b = 0;
        for (byte a = 0; a < boardSize; a++) {
            for (byte c = 0; c < boardSize; c++) {
                // Pairs are stored four bytes apart, a then c. With boardSize/2 pairs the highest
                // slot written is 2*boardSize-3, inside the range filled with -1.
                if (swissPairs[a][c] == round) {
                    indexMap[4 * b] = a;
                    indexMap[4 * b + 1] = c;
                    // selection[1] becomes the player's opponent this round. If the player has no
                    // pairing, it keeps its previous value.
                    if (indexMap[b * 4] == selection[0]) {
                        selection[1] = indexMap[b * 4 + 1];
                    } else {
                        if (indexMap[b * 4 + 1] == selection[0]) {
                            selection[1] = indexMap[b * 4];
                        }
                    }
                    b++;
                }
            }
        }
        buildUnit(1, cardOrder[selection[1]], 0);
    }

    // Plays every pairing of the current round and adds up the results
    private static void scoreRound() {
        tallyCount = 0;
        for (int a = 0; a < boardSize; a++) {
            for (int b = 0; b < boardSize; b++) {
                // Only cells above the diagonal hold rounds of 1 and up, so in such a round each
                // pairing is played once.
                if (swissPairs[a][b] == round) {
                    byte result = playMatch(a, b);
                    // 5-result and 1+result mirror one outcome onto both sides. A result of 3
                    // bumps a's slot 2 and b's slot 4, and a result of 2 bumps slot 3 for both.
                    // Points: 3 to a on result 3, 1 each on 2, otherwise 3 to b.
                    faceGrid[a][5 - result]++;
                    faceGrid[b][1 + result]++;
                    if (result == 3) {
                        faceGrid[a][1] += 3;
                    } else if (result == 2) {
                        faceGrid[a][1]++;
                        faceGrid[b][1]++;
                    } else {
                        faceGrid[b][1] += 3;
                    }
                }
            }
        }
        tallyCount = tallyCount;
    }

    // Sorts the entries by points, then by the short stored at offset 5
    private static void rankStandings() {
        byte[] points = new byte[boardSize];
        short[] tiebreaks = new short[boardSize];
        for (int i = 0; i < boardSize; i++) {
            rankedIds[i] = (byte) i;
            points[i] = faceGrid[i][1];
            tiebreaks[i] = readShort(faceGrid[i], 5);
        }
        // Exchange sort into descending order. All three arrays are swapped together so each id
        // stays with its points and tiebreak.
        for (int i = 0; i < boardSize; i++) {
            for (int j = i + 1; j < boardSize; j++) {
                if (points[i] < points[j] || points[i] == points[j] && tiebreaks[i] < tiebreaks[j]) {
                    byte p = points[i];
                    points[i] = points[j];
                    points[j] = p;
                    byte id = rankedIds[i];
                    rankedIds[i] = rankedIds[j];
                    rankedIds[j] = id;
                    short t = tiebreaks[i];
                    tiebreaks[i] = tiebreaks[j];
                    tiebreaks[j] = t;
                }
            }
        }
        // playerRank is the player's 0-based place.
        for (int i = 0; i < boardSize; i++) {
            if (rankedIds[i] == selection[0]) {
                playerRank = i;
            }
        }
    }

    private static void packGameSave() {
        // In state 120 only the last three bytes are refreshed, and bytes 0-231 keep whatever
        // gameSave already held. Layout: 0-215 pieceData, 216 jumpIndex, 217-230 seven
        // frameIndices pairs, 231 gold, 232 option flag, 233 cheatLevel, 234 coins.
        if (lastState != 120) {
            for (int i = 0; i < 216; i++) {
                gameSave[i] = pieceData[i];
            }
            gameSave[216] = (byte) jumpIndex;
            System.arraycopy(frameIndices, 0, gameSave, 217, 14);
            // Stored as signed bytes, so gold and coins read back unchanged only within -128 to
            // 127.
            gameSave[231] = (byte) gold;
        }
        gameSave[232] = (byte) (optionOneOn ? 1 : 0);
        gameSave[233] = (byte) cheatLevel;
        gameSave[234] = (byte) coins;
    }

    private static void unpackGameSave() {
        for (int i = 0; i < 216; i++) {
            pieceData[i] = gameSave[i];
        }
        jumpIndex = gameSave[216];
        System.arraycopy(gameSave, 217, frameIndices, 0, 14);
        gold = gameSave[231];
        optionOneOn = gameSave[232] == 1;
        cheatLevel = gameSave[233];
        coins = gameSave[234];
    }

    /**
     * Same record pattern as saveGame: a load from an empty store creates record 1 from the
     * current state. Failures are ignored.
     */
    private static void saveProgress(boolean flag) {
        try {
            if (flag) {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                packGameSave();
                recordStore.setRecord(1, gameSave, 0, gameSave.length);
            } else {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, gameSave, 0);
                    unpackGameSave();
                } else {
                    packGameSave();
                    recordStore.addRecord(gameSave, 0, gameSave.length);
                }
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception _ex) {
        }
    }

    private static void recordPlacement() {
        // frameIndices holds seven two-byte slots, so i must stay within 0 to 6. The first byte
        // marks the slot as set, and the second keeps the player's card.
        int i = go2006Mode ? 4
                : playMode == 1 ? variant2 : 5 + variant;
        frameIndices[i * 2] = 1;
        frameIndices[i * 2 + 1] = cardOrder[selection[0]];
        jumpIndex = i;
        // Written to the store straight away.
        saveProgress(true);
    }

    private static void updateCheatMode() {
        if (!cheatOn) {
            if (tick == 1) {
                cheatStep = 0;
            }
            // The four keys pressed in order advance the step. Any other held key restarts it, as
            // does tick 1. Nothing here turns the mode off again.
            if ((cheatStep == 0 && isKeyPressed(1024)) || (cheatStep == 1 && isKeyPressed(64)) || (cheatStep == 2 && isKeyPressed(128)) || (cheatStep == 3 && isKeyPressed(32))) {
                cheatStep++;
            } else {
                if (isAnyKeyHeld()) {
                    cheatStep = 0;
                }
            }
            if (cheatStep == 4) {
                cheatOn = true;
            }
        }
        if (cheatOn) {
            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.drawString("Cheat mode enabled", 0, 0, 0);
        }
    }

    private static void updateDebugMenu() {
        if (Match.mode != 0) {
            return;
        }
        if (subState == 2) {
            return;
        }
        // Only reachable when Match.mode is 0 and subState is not 2; this key toggles the menu.
        if (isKeyPressed(2048)) {
            debugMenuOn = !debugMenuOn;
        }
        if (debugMenuOn) {
            fillScreen(0);
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.drawString("*: back", 0, 0, 0);
            canvasGraphics.drawString("1: power cut", 0, 15, 0);
            canvasGraphics.drawString("2: forza milan", 0, 30, 0);
            canvasGraphics.drawString("3: qiao inter", 0, 45, 0);
            if (isKeyPressed(128)) {
                menuAction = 4;
                advanceTurn();
                debugMenuOn = false;
            } else {
                // Keys 1 and 2 apply a move for side 0 or 1 and count a visit for that player.
                // They then set turnPhase to 2 and request a refresh.
                if (isKeyPressed(1)) {
                    Match.applyMove(
                            1, 1, 0, 0);
                    Match.players[0].visits++;
                    paintLabel();
                    updateTable(0);
                    Match.turnPhase = 2;
                    Match.needsRefresh = true;
                    debugMenuOn = false;
                } else {
                    if (isKeyPressed(2)) {
                        Match.applyMove(
                                1, 0, 0, 0);
                        Match.players[1].visits++;
                        paintLabel();
                        updateTable(1);
                        Match.turnPhase = 2;
                        Match.needsRefresh = true;
                        debugMenuOn = false;
                    }
                }
            }
        }
    }

    private static void updateUnlockCheat() {
        if (!allUnlocked) {
            if (tick == 1) {
                unlockStep = 0;
            }
            // Same four-step pattern. Completion clears every lock bit and stores them at once.
            if ((unlockStep == 0 && isKeyPressed(1024)) || (unlockStep == 1 && isKeyPressed(128)) || (unlockStep == 2 && isKeyPressed(2)) || (unlockStep == 3 && isKeyPressed(1024))) {
                unlockStep++;
            } else {
                if (isAnyKeyHeld()) {
                    unlockStep = 0;
                }
            }
            if (unlockStep == 4) {
                allUnlocked = true;
                unlockBits = 0;
                saveLockState(true);
            }
        }
        if (allUnlocked) {
            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.drawString("All team unlocked!", 0, 0, 0);
        }
    }

    protected final void hideNotify() {
        hidden = true;
        hideTick = 0;
        // Leaving the screen during state 4 drops back to state 2, screen 3, with autoPlay on.
        if (gameState == 4) {
            setState(2);
            setScreen(3);
            autoPlay = true;
        } else {
            if (gameState == 2 && frame == 50) {
                setScreen(52);
            }
        }
        // Sound errors are swallowed so hiding always completes.
        try {
            stopSound();
        } catch (Exception _ex) {
        }
        System.gc();
    }

    protected final void showNotify() {
        hidden = false;
        // Forces a redraw on return. In state 5, before the title is done, it marks the game
        // initialized.
        needsRedraw3 = true;
        if (gameState == 5) {
            if (!titleDone) {
                initialized = true;
            }
        }
        System.gc();
    }
}
