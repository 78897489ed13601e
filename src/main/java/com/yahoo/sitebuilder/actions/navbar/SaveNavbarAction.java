/*
 * Writes the navbar being edited back to the file of its asset. actionPerformed takes the navbar
 * frame's active page and sets it to editor type 1. If the page already has an asset, it asks the
 * user to confirm the overwrite, then calls saveNavbarPage. A page with an asset is published on a
 * worker thread inside a retry loop. A page without one is handed to the registered saveNavbarAs
 * action's Save As flow. Callers such as SetLocationAction pass afterAction and failedAction to
 * react to the outcome.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.actions.SavePageAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Saves a Navbar
 */
public class SaveNavbarAction extends AbstractPageAction {

    public SaveNavbarAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Called when the action is performed.
     */
    public void actionPerformed(ActionEvent event) {
        NavbarPage page = NavbarFrame.getInstance().getActiveNavbar();
        // Set before the confirmation, so the page keeps type 1 even when the user answers no.
        page.setEditorType(1);
        // Only a page already tied to an asset is asked about overwriting; a new page goes
        // straight to the Save As path in saveNavbarPage.
        if (page.getNavbarAsset() != null) {
            int option = JOptionPane.showConfirmDialog(
                    Util.getActiveWindow(),
                    Util.msg("navbar.confirm.update", page
                            .getNavbarAsset().getName()),
                    Util.msg("warning"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (option != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // The action's window is cast to a page window because saveNavbarPage raises and lowers
        // its wait cursor.
        saveNavbarPage((com.yahoo.sitebuilder.SiteBuilderPageWindow) window,
                page, true);
    }

    /**
     * Implements NavbarPage save.
     */
    public static void saveNavbarPage(SiteBuilderPageWindow window, NavbarPage page,
            boolean queueUpdates) {
        // Form with no follow-up callbacks, used by actionPerformed.
        saveNavbarPage(window, page, queueUpdates, null, null);
    }

    /**
     * The wait cursor goes up here and comes down exactly once on every path: in the worker's
     * finally, or after the Save As hand-off. afterAction runs on the worker thread after a
     * successful write. failedAction runs when the user declines a retry or the save fails otherwise.
     */
    public static void saveNavbarPage(final SiteBuilderPageWindow window, final NavbarPage page,
            final boolean queueUpdates, final Runnable afterAction, final Runnable failedAction) {

        window.waitCursorUp();

        final NavbarAsset navbar = page.getNavbarAsset();
        page.deselectAll();

        final Site site = Site.getActiveSite();
        if (navbar != null) {
            new Thread(ApplicationFrame.THREAD_GROUP, "SaveNavbar") {
                @Override
                public void run() {
                    try {
                        boolean retry;
                        // Each pass opens a new writer. The return value of reportSaveException
                        // decides whether to loop, so the user can retry as often as they choose.
                        do {
                            retry = false;
                            File path = navbar.getLocalPath();
                            Writer out = null;
                            try {
                                PublishContext context = PublishContext
                                        .createLocalContext();
                                // Makes sure the parent folder of the asset's best path exists
                                // before FileWriter opens the local path.
                                context.ensurePathExists(navbar.getBestPath()
                                        .getParent());
                                out = new FileWriter(path);
                                navbar.publish(context,
                                        NavbarFrame.getInstance(), page, out,
                                        queueUpdates);
                                // The flags change on the event thread, and only after publish
                                // returns without an exception: the site becomes modified and the
                                // page clean.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        site.setModified(true);
                                        page.setModified(false);
                                    }
                                });
                                if (afterAction != null) {
                                    // Runs on the worker thread straight after the flag update is
                                    // queued, so it may run before those flags have changed.
                                    afterAction.run();
                                }
                            } catch (IOException exc) {
                                retry = SavePageAction.reportSaveException(
                                        Util.getActiveWindow(), navbar
                                                .getDisplayPath(), exc);
                                if (!retry && failedAction != null) {
                                    failedAction.run();
                                }
                            } finally {
                                // A failure to close is reported, but it neither triggers a retry
                                // nor runs failedAction.
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException exc) {
                                    Util.reportException(exc);
                                }
                            }
                        } while (retry);
                    } catch (Exception exc) {
                        // Non-I/O failures are reported, end the loop and run failedAction.
                        Util.reportException(exc);
                        if (failedAction != null) {
                            failedAction.run();
                        }
                    } finally {
                        window.waitCursorDown();
                    }
                }
            }.start();
        } else {
            // The navbar has no asset yet, so save it under a new name
            try {
                // Looks up the saveNavbarAs action registered on this window. Its dialog and its
                // own worker thread take over the write and both callbacks.
                SaveNavbarAsAction saveNavbarAsAction = (SaveNavbarAsAction) Util
                        .getAction(window, "saveNavbarAs");
                saveNavbarAsAction.saveNavbarPageAs(window, page, afterAction,
                        failedAction);
            } finally {
                // Lowered as soon as the Save As hand-off returns, including on cancel;
                // saveNavbarAs raises and lowers its own cursor for the write.
                window.waitCursorDown();
            }
        }
    }
}
