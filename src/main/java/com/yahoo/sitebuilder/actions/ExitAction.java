/*
 * Closes any open pages and then the active site before ending the process with System.exit(0),
 * saving file and window preferences along the way. The steps are chained as Runnables:
 * afterAction runs once the pages are dealt with, closeAction closes the site, and exitAction
 * saves window preferences and exits. When the site is modified, the user chooses among publishing
 * first, closing without publishing, or cancelling. The wait cursor raised at the start is lowered
 * by waitCursorDown, which is also handed to the page and site closing code. Cancelling or
 * starting a publish lowers it directly.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Handler for the Exit menuitem
 *
 */

public class ExitAction extends AbstractAction {
    /**
     * Constructs an ExitAction.
     */
    public ExitAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public void actionPerformed(ActionEvent ae) {

        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
        // set an hourglass cursor while working...
        applicationFrame.waitCursorUp();
        // Anonymous class to restore the normal cursor
        final Runnable waitCursorDown = new Runnable() {
            public void run() {
                applicationFrame.waitCursorDown();
            }
        };
        // File preferences are saved before any page or site is closed, so they are written even
        // if the user later cancels the exit.
        applicationFrame.saveFilePreferences();
        // Anonymous class to run after all pages are closed
        final Runnable afterAction = new Runnable() {
            public void run() {
                // The active site is looked up only when afterAction runs, after the open pages
                // have been handled, not when Exit was chosen.
                final Site site = Site.getActiveSite();
                final Runnable exitAction = new Runnable() {
                    public void run() {
                        // Window preferences are saved and flushed as the very last step, because
                        // System.exit(0) ends the process with status 0 right after.
                        applicationFrame.saveWindowPreferences();
                        Preferences.flush();
                        System.exit(0);
                    }
                };
                // Anonymous class to close the site
                Runnable closeAction = new Runnable() {
                    public void run() {
                        // The site's modified flag is cleared first so that closeSite(false, ...)
                        // does not ask about unsaved changes a second time. exitAction and
                        // waitCursorDown are passed along as its callbacks.
                        Util.invokeAndWait(new Runnable() {
                            public void run() {
                                // Set site as unmodified so CloseSite does not
                                // prompt the user.
                                site.setModified(false);
                                ((CloseSiteAction) Util.getAction(applicationFrame,
                                                "closeSite")).closeSite(false,
                                        exitAction, waitCursorDown);
                            }
                        });
                    }
                };
                // With no active site there is nothing to close or publish, so the application
                // exits at once.
                if (site == null) {
                    exitAction.run();
                } else {
                    // check if site is modified
                    if (site.isModified()) {
                        OptionPaneButton buttonPublishNow
                            = new OptionPaneButton(Util.msg("site.modified.publish"));
                        Object[] options = {
                                buttonPublishNow,
                                new OptionPaneButton(Util.msg("site.modified.no.publish")),
                                new OptionPaneButton(Util.msg("cancel.mnemonic")),
                                new OptionPaneHelpButton("context.exit.publish.now.dialog")
                            };
                        // The dialog returns the index of the chosen entry in options, or -1
                        // (JOptionPane.CLOSED_OPTION) when it is dismissed; the publish button is
                        // the default.
                        int nchoice = JOptionPane.showOptionDialog(
                            applicationFrame, Util.msg("site.modified.message"),
                            Util.msg("site.modified.title"),
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null, options, buttonPublishNow);
                        // 0 publishes first and 1 falls through to closing the site. Any other
                        // value cancels the exit, for example 2 for the Cancel button or -1 for a
                        // closed dialog.
                        switch (nchoice) {
                        case 0: // publish now
                            // closeAction is handed to publishSite, so closing the site and
                            // exiting follow the publish. The return keeps closeAction from also
                            // being queued below.
                            applicationFrame.waitCursorDown();
                            ((PublishAction) Util.getAction(ApplicationFrame.getInstance(),
                                    "publish")).publishSite(closeAction);
                            return;
                        case 1: // close withOUT publishing
                            break;
                        default: // canceled
                            // On cancel the cursor is restored and nothing is closed; only the
                            // file preferences saved earlier remain written.
                            applicationFrame.waitCursorDown();
                            return;
                        }
                    }
                    // Close the active site before closing the application.
                    SwingUtilities.invokeLater(closeAction);
                }
            }
        };
        // If some pages are open, close them first before closing the active Site
        Page [] pages = applicationFrame.getOpenPages();
        // A null array means no pages are open. Any non-null array, even an empty one, is handed
        // to closeAllPages together with afterAction.
        if (pages != null) {
            CloseAllPagesAction.closeAllPages((SiteBuilderPageWindow) window,
                                              afterAction, waitCursorDown);
        } else {
            afterAction.run();
        }
    }
}
