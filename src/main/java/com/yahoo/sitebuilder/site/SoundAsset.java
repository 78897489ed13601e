package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.Sound;

import java.io.IOException;

/**
 * A sound file that the editor itself can play, used as a page's background sound.
 */
public interface SoundAsset extends MediaAsset {

    /**
     * File extensions of sound assets, lower case with the leading dot: the formats the Java
     * sound system plays (WAV, AU, AIFF and MIDI).
     */
    public static final String[] SUPPORTED_EXTENSIONS = {
        ".wav", ".au", ".aif", ".aiff", ".mid", ".midi"
    };

    /**
     * Loads the sound.
     *
     * @return a sound ready to play
     * @throws IOException if the sound cannot be read
     */
    public Sound getSound() throws IOException;
}
