/*
 * Sends the Mac application menu's Quit, About and Preferences items to the application frame's
 * "exit", "about" and "preferences" actions.
 */
package com.yahoo.sitebuilder;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJPrefsHandler;
import com.apple.mrj.MRJQuitHandler;

/**
 * Utilities for Mac OS X applications.
 */
class MacUtils {
	/**
	 * Initializes the Mac specific handlers.
	 */
	public static void init() {
		// The frame and action are fetched only when the handler fires, so the frame need not
		// exist when init runs.
		MRJApplicationUtils.registerQuitHandler(new MRJQuitHandler() {
			public void handleQuit() {
				// A null event is passed, so these actions must not read their ActionEvent.
				ApplicationFrame.getInstance().getAction("exit").actionPerformed(null);
			}
		});
		
		MRJApplicationUtils.registerAboutHandler(new MRJAboutHandler() {
			public void handleAbout() {
				ApplicationFrame.getInstance().getAction("about").actionPerformed(null);
			}
		});
		
		MRJApplicationUtils.registerPrefsHandler(new MRJPrefsHandler() {
			public void handlePrefs() {
				ApplicationFrame.getInstance().getAction("preferences").actionPerformed(null);
			}
		});
	}
}
