package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;

/**
 * End the stress test recording started by RecordStressTestAction. The events recorded so far
 * stay available for playing back and saving. Nothing happens when no recording is running.
 *
 */

public class StopRecordingStressTestAction extends AbstractAction
{
    /**
     * Create the <code>StopRecordingStressTestAction</code>.
     *
     * @param window the <code>SiteBuilderWindow</code> for which the action operates
     * @param actionName the tag for this action's name and other properties
     */
    public StopRecordingStressTestAction(SiteBuilderWindow window, String actionName)
    {
        super(window, actionName);
    }

    public void actionPerformed(ActionEvent e)
    {
        // The recording queue is shared by every record action, so the window's own record
        // action removes it.
        ((RecordStressTestAction)Util.getAction(window, "recordStressTest")).stopRecording();
    }
}
