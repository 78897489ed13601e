/*
 * Opens the online tutorials page in a browser. A background thread first checks that the
 * application is online, then queues the showDocument call on the Swing event thread. If the check
 * fails, this action does nothing further.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * This action opens the online tutorials.
 */
public class HelpTutorialAction extends AbstractAction {

    /** Constructs a HelpTutorialAction. */
    public HelpTutorialAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public void actionPerformed(ActionEvent ae) {

        // The thread joins ApplicationFrame.THREAD_GROUP, so checkOnline runs off the event
        // dispatch thread and the menu click returns at once.
        Thread t = new Thread(ApplicationFrame.THREAD_GROUP, "LaunchOnlineTutorials") {
            public void run() {
                ApplicationFrame appFrame = ApplicationFrame.getInstance();
                if (appFrame.checkOnline(appFrame)) {
                    // The URL comes from the message key "tutorial.url". Opening it is moved back
                    // onto the event thread with invokeLater.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                Util.showDocument(new URL(Util.msg("tutorial.url")));
                            }
                            catch (MalformedURLException mue) {
                                // A malformed URL from the message bundle is reported rather than
                                // thrown, so the launcher thread ends normally.
                                Util.reportException(mue);
                            }
                        }
                    });
                }
            }
        };
        t.start();
    }

}
