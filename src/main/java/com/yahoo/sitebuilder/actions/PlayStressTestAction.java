package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

/**
 * Play back a stress test recording.
 *
 */

public class PlayStressTestAction extends AbstractAction
{
    /**
     * Pointer position last set by a replayed MouseMotion. -1 means no motion has been replayed
     * yet, so the user-movement check is skipped.
     */
    static int mouseX;
    static int mouseY;

    /**
     * Create the <code>PlayStressTestAction</code>.
     *
     * @param window the <code>SiteBuilderWindow</code> for which the action operates
     * @param actionName the tag for this action's name and other properties
     */
    public PlayStressTestAction(SiteBuilderWindow window, String actionName)
    {
        super(window, actionName);
    }

    public void actionPerformed(ActionEvent e)
    {
        mouseX = mouseY = -1;
        
        // Any recording in progress is ended before replay starts.
        Util.getAction(window, "stopRecordingStressTest").actionPerformed(e);

        //  Play back the recording in a separate thread.
        
        new Thread(ApplicationFrame.THREAD_GROUP, "StressTester")
        {
            public void run()
            {
                try
                {
                    RecordStressTestAction.restoreDefaultSettings();
                
                	for (Iterator i = RecordStressTestAction.events.iterator(); i.hasNext();)
					{
						Point p = MouseInfo.getPointerInfo().getLocation();
						
						// Checked before every event. Any difference from where playback last put
						// the pointer counts as user movement.
						if ((mouseX >= 0 && p.x != mouseX) || (mouseY >= 0 && p.y != mouseY))
						{
							//  The user has moved the mouse. Stop the playback.
							
							return;
						}
						
					    RobotEvent event = (RobotEvent)i.next();
						event.playback();
                    }
                }
                catch (IOException e)
                {
                    Util.reportException(e);
                }
            }
        }.start();
    }
    
    /**
     * One recorded input step. playback() runs on the StressTester thread, in recording order.
     */
    public interface RobotEvent extends Serializable
    {
        void playback();
    }
}
