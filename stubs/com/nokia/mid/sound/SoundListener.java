package com.nokia.mid.sound;

/** Stand-in for the Nokia UI sound API (no registry serves it): the callback SoundPlayer implements. */
public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
