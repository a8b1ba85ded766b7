/*
 * Loads the animations of all sprite banks from one stream into the static players array, counted
 * by count. Each record keeps its bank's index, its number, a loop step and per-step frame and
 * tick pairs. The team field is linked separately from teamIndex. setNumber with enter true files
 * the animation in that bank's table, so team must be set first.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An animation: a sequence of frames of one sprite bank (Team), each shown for a number of
 * ticks. Each bank numbers its own animations; all of them come from /o.bin section 3.
 */
public class Player {

    public static Player[] players;

    public static int count;

    /** The bank, linked by GameCanvas.readTeamData from teamIndex. */
    public Team team;

    public int teamIndex;

    /** The animation's number in its bank. */
    public int number;

    /** Bank frame numbers, one per step. */
    public int[] frames;

    /** Ticks each step is shown. */
    public int[] durations;

    /** Step to go on at after the last one, or -1: played once, finished after the last step. */
    public int loop;

    /**
     * Reads u16 count, then per animation u8 bank, u8 number, s8 loop step, u8 step count and per
     * step u8 frame, u8 ticks.
     */
    public static void loadAll(DataInputStream in) throws IOException {
        count = in.readUnsignedShort();
        players = new Player[count];
        for (int i = 0; i < count; i++) {
            Player p = players[i] = new Player();
            p.teamIndex = in.readUnsignedByte();
            p.number = in.readUnsignedByte();
            // Read signed so that -1 marks an animation that plays once.
            p.loop = in.readByte();
            int steps = in.readUnsignedByte();
            p.frames = new int[steps];
            p.durations = new int[steps];
            for (int j = 0; j < steps; j++) {
                p.frames[j] = in.readUnsignedByte();
                p.durations[j] = in.readUnsignedByte();
            }
        }
    }

    /** Sets the number and, when enter is true, files the animation under it in its bank. */
    public void setNumber(int number, boolean enter) {
        this.number = number;
        if (enter) {
            // Needs team linked; an entry already under the same number is replaced.
            team.animations[number] = this;
        }
    }
}
