/*
 * Plain stand-in for the Mac OS runtime (com.apple.mrj), which no package registry serves and
 * which only runs on a Mac. It holds just what MacUtils uses, so the program compiles and runs
 * elsewhere.
 */
package com.apple.mrj;

/**
 * Handles the About item of the Mac application menu.
 */
public interface MRJAboutHandler {

    /**
     * Called when the user chooses About.
     */
    public void handleAbout();
}
