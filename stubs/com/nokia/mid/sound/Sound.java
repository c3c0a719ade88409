package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound (a device API no registry serves): only the members
 * SoundPlayer calls. This host has no Nokia tone generator, so a sound plays silently: it
 * keeps its state and tells its listener, as the device does when a sound starts and stops.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        state = data == null ? SOUND_UNINITIALIZED : SOUND_STOPPED;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loop) {
        if (state != SOUND_UNINITIALIZED) {
            changeState(SOUND_PLAYING);
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            changeState(SOUND_STOPPED);
        }
    }

    public int getState() {
        return state;
    }

    public void release() {
        changeState(SOUND_UNINITIALIZED);
    }

    private void changeState(int newState) {
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
