// Stands in for the Nokia UI API's com.nokia.mid.sound.Sound, the phone's speaker: it plays nothing.
package com.nokia.mid.sound;

/** A sound that plays nothing; getState follows play and stop. */
public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
        // The Nokia class goes back to SOUND_STOPPED once the sound ends; here the state stays
        // SOUND_PLAYING until stop is called, whatever loops says.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
