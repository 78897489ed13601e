/*
 * Plain stand-in for the Mac OS runtime (com.apple.mrj), which no package registry serves and
 * which only runs on a Mac. It holds just what MacUtils uses, so the program compiles and runs
 * elsewhere. Off a Mac there is no application menu to call the handlers, so the register
 * methods only keep each handler; the getters return it so that it can still be called.
 */
package com.apple.mrj;

/**
 * Registers the handlers of the Mac application menu.
 */
public class MRJApplicationUtils {
    private static MRJQuitHandler quitHandler;
    private static MRJAboutHandler aboutHandler;
    private static MRJPrefsHandler prefsHandler;

    private MRJApplicationUtils() {
    }

    /**
     * Sets the handler of the Quit item, replacing any earlier one.
     */
    public static synchronized void registerQuitHandler(MRJQuitHandler handler) {
        quitHandler = handler;
    }

    /**
     * Sets the handler of the About item, replacing any earlier one.
     */
    public static synchronized void registerAboutHandler(MRJAboutHandler handler) {
        aboutHandler = handler;
    }

    /**
     * Sets the handler of the Preferences item, replacing any earlier one.
     */
    public static synchronized void registerPrefsHandler(MRJPrefsHandler handler) {
        prefsHandler = handler;
    }

    /**
     * Returns the registered Quit handler, or null.
     */
    public static synchronized MRJQuitHandler getQuitHandler() {
        return quitHandler;
    }

    /**
     * Returns the registered About handler, or null.
     */
    public static synchronized MRJAboutHandler getAboutHandler() {
        return aboutHandler;
    }

    /**
     * Returns the registered Preferences handler, or null.
     */
    public static synchronized MRJPrefsHandler getPrefsHandler() {
        return prefsHandler;
    }
}
