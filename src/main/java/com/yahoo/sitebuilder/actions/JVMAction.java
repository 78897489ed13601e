/*
 * Runs a crash simulator command chosen by the action string: "crash" crashes the JVM and
 * "pingCrashSimulator" pings the simulator.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.tools.CrashSimulator;

import java.awt.event.ActionEvent;

/**
 * Action to talk to our JVM
 *
 */

public class JVMAction extends AbstractAction {
	private static final String CRASH_ACTION = "crash";
	private static final String PING_CRASH_SIMULATOR_ACTION = "pingCrashSimulator";
	
	private String action;

    public JVMAction(SiteBuilderWindow window, String id, String action) {
        super(window, id);
        this.action = action;
    }
    
    public void actionPerformed(ActionEvent e) {
    	// Matching ignores case, and any other action string does nothing.
    	if (CRASH_ACTION.equalsIgnoreCase(action)) {
    		CrashSimulator.getInstance().crashJVM();
    	} else if (PING_CRASH_SIMULATOR_ACTION.equalsIgnoreCase(action)) {
    		CrashSimulator.getInstance().pingMe();
    	}
    }
}
