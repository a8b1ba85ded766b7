import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int frameCount;
    private static Graphics canvasGraphics;
    public static int[][][] levelData;
    public static int[][][] effectFrames;
    public static final int[] groupColors;
    public static short[] palette;
    public static int frame;
    private static Image cardImage;
    private static Image barImage;
    private static Image imageLeft;
    private static Image buttonImage;
    private static Image[] digitImages;
    static Graphics digitGraphics;
    public static byte[] dataBytes;
    public static String statusText;
    private static final String footerText;
    static byte[][][] entries;
    public static byte cellValue;
    public static short[][] indexTable;
    private static boolean debugFlag;
    public static int activeSlot;
    public static int pointsTotal;
    private static final Font font;
    public static int menuAction;
    public static int minutes;
    public static int seconds;
    public static int barLeft;
    public static int animPhase;
    public static int baseValue;
    public static int colorAccent;
    public static int colorHighlight;
    public static int subState;
    public static int baseColor;
    public static int colorFill;
    public static int colorAlt;
    public static int colorLine;
    private static boolean radarBlink;
    private static Random random;
    public static int formCount;
    public static byte[] formData;
    public static short[][] counters;
    private static byte[] recordBytes;
    static byte[] dbData;
    private static String[] dbNames;
    static String[] playerNames2;
    public static String[][] choiceNames;
    public static String[] cellNames;
    public static byte[][] itemStats;
    public static byte[] cellData;
    private static byte[] colorIndices2;
    private static boolean firstMoveFlag;
    static Sound[] sounds;
    private static int currentSound;
    public static int fuelLevel;
    private static byte[][] cells;
    private static byte[] byteBuffer;
    private static int boardSize;

    private static void drawRadar() {
        int px, qx;
        int py, qy;
        canvasGraphics.setColor(16777215);
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.drawRect(98, 159, 66, 42);
        canvasGraphics.drawLine(131, 159, 131, 201);
        canvasGraphics.drawRect(98, 169, 10, 22);
        canvasGraphics.drawRect(154, 169, 10, 22);
        canvasGraphics.drawArc(125, 174, 12, 12, 0, 360);
        for (int index = 0; index < 11; index++) {
            Actor actor;
            if ((actor = GameState.awayTeam.players[index]) == null) {
                continue;
            }

            // Positions >> 12 give radar pixels, offset from the pitch centre at (131, 180).
            px = 131 + (actor.posX >> 12) - 1;
            py = 180 + (actor.posY >> 12) - 1;
            canvasGraphics.setColor(colorLine);
            canvasGraphics.drawRect(px - 1, py - 1, 2, 2);
            canvasGraphics.setColor(colorFill);
            canvasGraphics.drawLine(px, py, px, py);
        }

        for (int index = 0; index < 11; index++) {
            Actor actor;
            if ((actor = GameState.homeTeam.players[index]) == null) {
                continue;
            }

            px = 131 + (actor.posX >> 12) - 1;
            py = 180 + (actor.posY >> 12) - 1;
            canvasGraphics.setColor(colorAlt);
            canvasGraphics.drawRect(px - 1, py - 1, 2, 2);
            canvasGraphics.setColor(baseColor);
            canvasGraphics.drawLine(px, py, px, py);
        }

        // Toggles on every call, so the marker colours alternate frame by frame. The highlight
        // check below reads the new value.
        if (radarBlink) {
            radarBlink = false;
            canvasGraphics.setColor(16768134);
        } else {
            radarBlink = true;
            canvasGraphics.setColor(15310398);
        }

        // Actor.controlled must be non-null. The loops above allow null players, but this line
        // does not.
        Actor player = Actor.controlled;
        px = 131 + (player.posX >> 12) - 1;
        py = 180 + (player.posY >> 12) - 1;
        canvasGraphics.fillRect(px, py, 4, 4);
        canvasGraphics.setColor(13193474);
        canvasGraphics.drawRect(px - 1, py - 1, 5, 5);
        if (GameState.highlighted != null) {
            if (radarBlink) {
                canvasGraphics.setColor(4494062);
            } else {
                canvasGraphics.setColor(4486894);
            }

            qx = 131 + (GameState.highlighted.posX >> 12) - 1;
            qy = 180 + (GameState.highlighted.posY >> 12) - 1;
            canvasGraphics.fillRect(qx, qy, 4, 4);
            canvasGraphics.setColor(20172);
            canvasGraphics.drawRect(qx - 1, qy - 1, 5, 5);
        }
    }

    private static int readBigEndianInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    public static short readShort(byte[] bytes, int offset) {
        // Masks stop sign extension. The result is signed, so 0xFF 0xFE gives -2.
        return (short) (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
    }

    private static int readLittleEndianInt(byte[] bytes, int offset) {
        return ((bytes[offset + 3] & 0xff) << 24) | ((bytes[offset + 2] & 0xff) << 16)
                | ((bytes[offset + 1] & 0xff) << 8) | (bytes[offset] & 0xff);
    }

    private static int toArgb(short color) {
        if (color == 0) {
            return 0;
        }

        // Expands 12-bit 0xRGB to opaque 0xFFRRGGBB by repeating each nibble. For example, 0xF80
        // becomes 0xFFFF8800. Zero maps to fully transparent 0, not opaque black.
        return -16777216 + ((color & 0xf00) << 12)
                + ((color & 0xf00) << 8)
                + ((color & 0xf0) << 8)
                + ((color & 0xf0) << 4)
                + ((color & 0xf) << 4)
                + (color & 0xf);
    }

    /**
     * Index of the highest set bit, found by halving the search range. 1 gives 0, 256 gives 8 and
     * 65536 gives 16. Zero and negative values give 0.
     */
    private static int highestBit(int value) {
        int count = 0;
        int base;
        if (value >= 65536) {
            count += 16;
            base = 16777216;
        } else {
            base = 256;
        }

        int level8;
        if (value >= base) {
            count += 8;
            level8 = base << 4;
        } else {
            level8 = base >> 4;
        }

        int level4;
        if (value >= level8) {
            count += 4;
            level4 = level8 << 2;
        } else {
            level4 = level8 >> 2;
        }

        int level2;
        if (value >= level4) {
            count += 2;
            level2 = level4 << 1;
        } else {
            level2 = level4 >> 1;
        }

        if (value >= level2) {
            ++count;
        }

        return count;
    }

    public static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }

        // max is tested first, so when min > max the result is max.
        return value < min ? min : value;
    }

    public static int randomRange(int lo, int hi) {
        int swap;
        if (hi == lo) {
            return lo;
        } else {
            if (hi < lo) {
                swap = lo;
                lo = hi;
                hi = swap;
            }

            // The bounds are inclusive, and their order does not matter.
            return Math.abs(random.nextInt()) % (hi - lo + 1) + lo;
        }
    }

    public static int approxHypot(int a, int b) {
        if (a < 0) {
            a = -a;
        }

        if (b < 0) {
            b = -b;
        }

        int smaller = a > b ? b : a;
        // max + 3/8 of min (1 - 1/2 - 1/4 + 1/8 = 3/8), accurate to within several percent. For
        // example, (300, 400) gives 700 - 150 - 75 + 37 = 512 where the true value is 500.
        return a + b - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    public static int approxLength(int x, int y) {
        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        // x*x/256 keeps the square in 8.8 units without overflow while x stays below roughly
        // 740000. isqrt then returns the length in the same units.
        return isqrt((x >> 8) * x + (y >> 8) * y);
    }

    public static int rotatedLength(int x, int y) {
        int y2;
        // Each term is divided separately, so each truncates toward zero. The second component is
        // doubled before combining.
        return approxHypot(y * 815 / 672 + x * 1342 / 1056, (y2 = y * 272 / 672 + x * -448 / 1056) << 1);
    }

    public static boolean isOnSameSide(int px, int py, int ax, int ay, int bx, int by) {
        int dx = ax - bx;
        int dy = ay - by;
        int c = bx * px - ax * px + by * py - ay * py;
        // f(q) = (a-b)·(q-p). The XOR is true only when a and b fall on opposite sides of the line
        // through p perpendicular to ab, that is, when p projects strictly between a and b.
        return (dx) * ax + dy * ay + c > 0 ^ dx * bx + dy * by + c > 0;
    }

    public static boolean isNearLine(int x1, int y1, int x2, int y2, int x3, int y3, int tolerance) {
        if ((x1 == x2 && y1 == y2) || (x1 == x3 && y1 == y3)) {
            return true;
        }

        int dx = x2 - x3;
        int dy = y2 - y3;
        int c = x3 * x1 - x2 * x1 + y3 * y1 - y2 * y1;
        // Same projection test as isOnSameSide, so points beyond either end of the segment fail
        // even when they lie close to its line.
        int sideA = (dx * x2 + dy * y2 + c > 0 ? 1 : 0) ^ (dx * x3 + dy * y3 + c > 0 ? 1 : 0);
        // |cross| / |d| is the distance from point 1 to the line. approxHypot can overstate |d| by
        // several percent, which widens the tolerance slightly.
        if (sideA != 0 && Math.abs(-dy * x1 + dx * y1 + x3 * y2 - x2 * y3) <= tolerance * approxHypot(dx, dy)) {
            return true;
        }

        return false;
    }

    public static int isqrt(int value) {
        if (value == 0) {
            return 0;
        }

        int guess = value;
        int unused = 0;

        // Newton step in 8.8 fixed point, so the result is 16 times the plain square root. It
        // stops once two guesses differ by less than 256 (one whole unit) and returns the older
        // guess. For example, 1024 (4.0) goes 1024, 640, 448 and returns 640 (2.5), so expect
        // errors of about one unit.
        while (true) {
            int next = guess + value / guess * 256 >> 1;

            int delta;
            if (guess >= next) {
                delta = guess - next;
            } else {
                delta = next - guess;
            }

            if (delta < 256) {
                return guess;
            }

            guess = next;
        }
    }

    private static void logMemory(String label) {
        System.out.println(new StringBuffer().append(label)
                .append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                .toString());
    }

    public static void ignoreError(String message) {
        try {
            throw new Exception(message);
        } catch (Exception error) {
            // intentionally ignored
        }
    }

    private static void loadForms() {
        try {
            DataInputStream stream = new DataInputStream("/form.bin".getClass().getResourceAsStream("/form.bin"));
            formCount = stream.readByte();
            // 67 bytes per form. On failure, formCount and formData keep whatever the stream got
            // through.
            formData = new byte[formCount * 67];
            stream.readFully(formData);
            stream.close();
        } catch (Exception error) {
            // intentionally ignored
        }
    }

    public static void incrementCounter(int row, int col) {
        counters[row][col]++;
    }

    public static void updateTable(int value) {
        GameEngine source;
        if (menuAction == 99) {
            source = GameState.overrideSource;
        } else if (GameEngine.lastTouch != null) {
            source = GameEngine.lastTouch;
        } else {
            source = GameEngine.active;
        }

        int index;
        // One record per goal, so this must be called after the goal total has gone up. With no
        // goals the index is -1.
        if ((index = GameState.homeTeam.goals + GameState.awayTeam.goals - 1) >= 100) {
            return;
        }

        // Five bytes per goal: value, player, side, minute and second.
        recordBytes[index * 5] = (byte) value;
        recordBytes[index * 5 + 2] = (byte) source.team.side;
        if (menuAction == 3 || menuAction == 4) {
            // Actions 3 and 4 store the minute plus 90. Action 99 stores -1 as the minute.
            recordBytes[index * 5 + 3] = (byte) (minutes + 90);
        } else if (menuAction == 99) {
            recordBytes[index * 5 + 3] = -1;
        } else {
            recordBytes[index * 5 + 3] = (byte) minutes;
        }

        recordBytes[index * 5 + 4] = (byte) seconds;
        int k;
        if (source.team.side == 0) {
            k = 0;

            while (true) {
                if (k >= 11) {
                    break;
                }

                // The == compares String references, so a match needs the very same object. With
                // no match, byte 1 keeps its earlier content.
                if (cellNames[source.slot] == choiceNames[0][k]) {
                    recordBytes[index * 5 + 1] = cellData[0 + k * 10 + 8];
                    break;
                }

                ++k;
            }
        } else {
            recordBytes[index * 5 + 1] = (byte) source.slot;
        }

        // The rating change goes to GameEngine.active, not to source, even when the two differ.
        if (value == source.team.side) {
            GameEngine.active.rating += 5;
        } else {
            GameEngine.active.rating -= 5;
        }
    }

    private static void loadDatabase() {
        dbData = new byte[17900];
        readResource("/db.bin", dbData);
        parseDbNames();
    }

    private static void parseDbNames() {
        for (int i = 0; i < 72; i++) {
            // 72 records of 16 bytes, starting at byte 72. Bytes 3..5 of each record hold a
            // 3-character name in the default charset.
            dbNames[i] = new String(dbData, 72 + 16 * i + 3, 3);
        }
    }

    private static void mapIndexTable() {
        for (int i = 0; i < boardSize; i++) {
            cells[i][0] = dbData[byteBuffer[i]];
        }
    }

    private static void buildUnit(int side, int id, int variant) {
        int pos = 72 + 16 * id;
        short nameOffset = readShort(dbData, pos);
        pos += 2;
        byte nameLength = dbData[pos++];
        playerNames2[side] = readUtf8String(nameOffset, nameLength);
        pos += 3;
        byte x0 = dbData[pos++];
        byte y0 = dbData[pos++];
        byte z0 = dbData[pos++];
        byte x1 = dbData[pos++];
        byte y1 = dbData[pos++];
        byte z1 = dbData[pos++];
        if (side == 0) {
            activeSlot = dbData[pos++];
            GameState.homeTeam.applySlot(activeSlot);
        } else {
            pointsTotal = dbData[pos++];
            GameState.awayTeam.applySlot(pointsTotal);
        }

        // id 55, and id 47 on side 1 while subState is 6, use the shared palettes -1 and -2 and
        // skip the per-cell palettes.
        if (id != 55 && (subState != 6 || id != 47 || side != 1)) {
            if (variant == 0) {
                colorIndices2[side] = (byte) x0;
                Painter.buildPalette(side, 19, x0, y0, z0, 19, 19);
            } else {
                colorIndices2[side] = (byte) x1;
                Painter.buildPalette(side, 19, x1, y1, z1, 19, 19);
            }
        } else if (variant == 0) {
            colorIndices2[side] = -1;
            Painter.buildPalette(side, -1, x0, y0, z0, 19, 19);
        } else {
            colorIndices2[side] = -2;
            Painter.buildPalette(side, -2, x1, y1, z1, 19, 19);
        }

        // Record layout at 72 + 16*id: name offset (2), name length (1), 3 bytes skipped, two
        // colour triples (6), slot (1), row index (2), flags (1), for 16 bytes in all.
        short rowIndex = readShort(dbData, pos);
        pos += 2;
        loadRowData(side, rowIndex);
        byte flags = dbData[pos];
        // Four 2-bit fields, high pair first, each stored inverted as 3 - field, so each stat is
        // in the range 0..3.
        itemStats[side][0] = (byte) (3 - (flags >> 6 & 3));
        itemStats[side][1] = (byte) (3 - (flags >> 4 & 3));
        itemStats[side][2] = (byte) (3 - (flags >> 2 & 3));
        itemStats[side][3] = (byte) (3 - (flags & 3));
        byte count = 0;
        byte[][] pairs = new byte[22][2];

        for (int i = 0; i < 11; i++) {
            // Must run after loadRowData, because byte 9 of each cell is read here and then
            // overwritten with a palette slot.
            int cellPos = side * 110 + 9 + i * 10;
            if (id != 55 && (subState != 6 || id != 47 || side != 1)) {
                byte colorIdx = (byte) ((cellData[cellPos] >> 6 & 3) + 12);
                byte shade;
                // Shade is in the range 15..22. Field value 4 means the shade follows colorIdx.
                if ((shade = (byte) ((cellData[cellPos] >> 3 & 7) + 15)) - 15 == 4) {
                    shade = colorIdx;
                }

                // The first cell always gets its own palette and is never entered in pairs, so the
                // search starts at k = 1.
                if (i == 0) {
                    Painter.buildPalette(6 + 22 * side + count, 6, 6, 6, 6, colorIdx, shade);
                    cellData[cellPos] = (byte) (6 + 22 * side + count);
                    ++count;
                } else {
                    boolean found = false;

                    int k;
                    // Cells with the same (shade, colorIdx) pair share one palette slot. A side
                    // uses at most 11 of its 22 slots.
                    for (k = 1; k < count; k++) {
                        if (pairs[k][0] == shade && pairs[k][1] == colorIdx) {
                            found = true;
                            cellData[cellPos] = (byte) (6 + 22 * side + k);
                            break;
                        }
                    }

                    if (!found) {
                        pairs[count][0] = shade;
                        pairs[count][1] = colorIdx;
                        if (variant == 0) {
                            Painter.buildPalette(6 + 22 * side + count, 19, x0, y0, z0, colorIdx, shade);
                        } else {
                            Painter.buildPalette(6 + 22 * side + count, 19, x1, y1, z1, colorIdx, shade);
                        }

                        cellData[cellPos] = (byte) (6 + 22 * side + count);
                        ++count;
                    }
                }
            } else {
                // Shared-palette units store the side number in place of a palette slot.
                cellData[cellPos] = (byte) side;
            }
        }
    }

    private static void loadRowData(int row, int index) {
        for (int col = 0; col < 11; col++) {
            int base = row * 110 + col * 10;
            // Rows are 7 bytes long. index is 1-based, so the first row of the table is index 1.
            int offset = 1224 + 7 * (index + col - 1);
            short nameOffset = readShort(dbData, offset);
            offset += 2;
            byte nameLength = dbData[offset];
            ++offset;
            choiceNames[row][col] = readUtf8String(nameOffset, nameLength);
            // Cell layout, 10 bytes per column and 110 per side: 0..3 are stats, 4 is a random
            // flag, 5 and 6 are raw bytes, 7 is the low two bits of byte 9, 8 is the column and 9
            // is a raw byte.
            cellData[base + 7] = (byte) (dbData[offset] & 3);
            cellData[base + 9] = dbData[offset];
            ++offset;
            short bits = (short) dbData[offset];
            // Low pair first, the reverse of the order in itemStats. Masking after sign extension
            // keeps each field in the range 0..3.
            cellData[base + 0] = (byte) (3 - (bits & 3));
            cellData[base + 1] = (byte) (3 - (bits >> 2 & 3));
            cellData[base + 2] = (byte) (3 - (bits >> 4 & 3));
            cellData[base + 3] = (byte) (3 - (bits >> 6 & 3));
            if (frame == 103 || frame == 110 || debugFlag) {
                randomizeRowFlag(row, col);
            }

            ++offset;
            cellData[base + 5] = dbData[offset];
            ++offset;
            cellData[base + 6] = dbData[offset];
            cellData[base + 8] = (byte) col;
        }
    }

    private static void randomizeRowFlag(int row, int col) {
        int base = row * 110 + col * 10;
        int roll;
        // 50% gives 1, 20% gives 0 and 30% gives 2.
        if ((roll = randomRange(1, 100)) <= 50) {
            cellData[base + 4] = 1;
        } else if (roll <= 70) {
            cellData[base + 4] = 0;
        } else {
            cellData[base + 4] = 2;
        }
    }

    private static int readResource(String path, byte[] buffer) {
        InputStream stub = null;

        try {
            stub = path.getClass().getResourceAsStream(path);
            int count = stub.read(buffer);
            stub.close();
            return count;
        } catch (Exception error) {
            return -1;
        }
    }

    private static String readUtf8String(int offset, int length) {
        byte[] bytes = new byte[length];

        String text = null;
        for (int i = 0; i < length; ++i) {
            // The string pool starts at byte 6768 of dbData.
            bytes[i] = (byte) (dbData[offset + 6768 + i] & 0xff);
        }

        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception error) {
            // The result stays null when UTF-8 is unavailable.
        }

        return text;
    }

    private static void loadSounds() {
        // Sounds load only once. A failure part way leaves the entries that were not reached null.
        if (sounds != null) {
            return;
        }

        try {
            DataInputStream stream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
            byte[] header = new byte[4];
            stream.read(header);
            int count = readLittleEndianInt(header, 0);
            byte[] offsets = new byte[count * 4];
            stream.readFully(offsets, 0, count * 4);
            sounds = new Sound[count - 1];

            for (int i = 0; i < count - 1; i++) {
                // Each clip's size is the gap between consecutive offsets, so n offsets give n-1
                // clips.
                int size = readLittleEndianInt(offsets, (i + 1) * 4) - readLittleEndianInt(offsets, i * 4);
                byte[] data = new byte[size];
                stream.read(data, 0, size);
                if (i < 8) {
                    // The first 8 clips use Sound format 5 (WAV). The rest use format 1 (tone).
                    sounds[i] = new Sound(data, 5);
                    if (i == 5 || i == 6 || i == 1) {
                        sounds[i].setGain(80);
                    }
                } else {
                    sounds[i] = new Sound(data, 1);
                }
            }

            stream.close();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public static void playSound(int soundIndex) {
        // Silent when the index is out of range, the sounds are not loaded, or firstMoveFlag is
        // false.
        if (soundIndex < 0 || sounds == null || soundIndex >= sounds.length) {
        } else if (!firstMoveFlag) {
        } else if (sounds[soundIndex] != null) {
            // State 0 means the sound is playing. A sound that is still playing is not restarted,
            // and sound 10 also yields to sound 11 while 11 is playing.
            if ((currentSound == soundIndex || (soundIndex == 10 && currentSound == 11))
                    && sounds[currentSound] != null && sounds[currentSound].getState() == 0) {
            } else {
                try {
                    // Only one sound plays at a time, so the previous one is stopped first.
                    stopSound();
                    currentSound = soundIndex;
                    sounds[currentSound].play(1);
                    Thread.sleep(20L);
                } catch (Exception error) {
                    System.out.println(new StringBuffer().append("Play Sound fail: ")
                            .append(error.getMessage()).toString());
                }
            }
        }
    }

    private static void stopSound() throws Exception {
        if (sounds[currentSound] == null) {
        } else {
            if (sounds[currentSound].getState() == 0) {
                sounds[currentSound].stop();
            }
        }
    }

    public static int pickByMode(int first, int middle, int last) {
        if (fuelLevel == 0) {
            return first;
        } else {
            // 0 picks first, 2 picks last, and any other value picks middle.
            return fuelLevel == 2 ? last : middle;
        }
    }
}
