package com.yahoo.sitebuilder;

/**
 * A sound that can be played, such as the clip of a sound asset.
 */
public interface Sound {

    /**
     * Starts playing the sound.
     *
     * @param loop true to repeat the sound until stop is called, false to play it once
     */
    public void play(boolean loop);

    /**
     * Stops the sound, including a loop started by play(true).
     */
    public void stop();
}
