/*
 * Opens the File Manager for the active site. The showFileManager call is wrapped in a Runnable
 * and passed to ensureSiteOpened, which gets the chance to see that a site is open before running
 * it.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.filemanager.FileManager;

import java.awt.event.ActionEvent;

/**
 * Gets File Manager for active site.
 *
 */
public class FileManagerAction extends AbstractSiteAction {

    /** Constructs a FileManagerAction. */
    public FileManagerAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public void actionPerformed(ActionEvent ae) {
        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
        // The frame is passed both as receiver and as first argument, likely the parent for any
        // prompt it shows.
        applicationFrame.ensureSiteOpened(applicationFrame, new Runnable() {
            public void run() {
                FileManager.showFileManager();
            }
        });
    }
}
