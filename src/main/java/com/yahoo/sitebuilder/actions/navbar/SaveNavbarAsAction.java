/*
 * Saves the edited navbar under a path the user picks in a Save As dialog. actionPerformed and
 * saveNavbarPageAs both show the dialog rooted at the site's navbar folder, then turn the chosen
 * file into a site-relative path with forward slashes. Both then call saveNavbarAs, which finds or
 * creates the navbar asset and publishes the page into its file on a worker thread, looping while
 * the user asks to retry after an I/O error. actionPerformed also sets editor type 1 and queues
 * updates only when the target asset already exists. After a successful save, it closes any other
 * page that had that asset open.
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
import com.yahoo.sitebuilder.navbar.SaveNavbarAsDialog;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.SwingUtilities;

/**
 * Saves a Navbar as another.
 */
public class SaveNavbarAsAction extends AbstractPageAction {

    public SaveNavbarAsAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Saves the page using the given file name.
     */
    public static boolean saveNavbarAs(final SiteBuilderPageWindow window,
            final String relativePath, final NavbarPage page,
            final boolean queueUpdates, final Runnable afterAction, final Runnable failedAction) {

        // Lowered in the worker's outer finally, after the retry loop ends.
        window.waitCursorUp();

        new Thread(ApplicationFrame.THREAD_GROUP, "SaveNavbarAs") {
            @Override
            public void run() {
                Writer out = null;
                final Site site = Site.getActiveSite();
                File path = null;
                try {
                    boolean retry;
                    do {
                        retry = false;
                        try {
                            // A null path is what callers pass for a file outside the site folder.
                            // Nothing is written then, but the flag update and afterAction below
                            // still run.
                            if (relativePath != null) {
                                Asset pageAsset = site.getAsset(relativePath);
                                site.getAsset(relativePath);
                                // An unknown path gets a new navbar asset from the site, so Save
                                // As can create files as well as overwrite them.
                                if (pageAsset == null) {
                                    pageAsset = site
                                            .createNavbarAsset(relativePath);
                                }
                                path = pageAsset.getLocalPath();
                                // FileWriter creates the file, or truncates an existing one,
                                // before publish writes into it.
                                out = new FileWriter(path);
                                PublishContext context = PublishContext
                                        .createLocalContext();
                                ((NavbarAsset) pageAsset).publish(context,
                                        NavbarFrame.getInstance(), page, out, queueUpdates);
                            }
                            // Queued to the event thread; afterAction below may run before the
                            // flags change.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    Site.getActiveSite().setModified(true);
                                    page.setModified(false);
                                }
                            });
                            if (afterAction != null) {
                                afterAction.run();
                            }
                        } catch (IOException exc) {
                            // A true result from reportSaveException loops once more. Declining
                            // runs failedAction once.
                            retry = SavePageAction.reportSaveException(Util
                                    .getActiveWindow(), path.toString(), exc);
                            if (!retry && failedAction != null) {
                                failedAction.run();
                            }
                        } catch (Exception exc) {
                            Util.reportException(exc);
                            if (failedAction != null) {
                                failedAction.run();
                            }
                        } finally {
                            // Closes this pass's writer so that a retry works with a fresh one.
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
                    Util.reportException(exc);
                } finally {
                    window.waitCursorDown();

                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException exc) {
                        Util.reportException(exc);
                    }
                }
            }
        }.start();
        // Returns as soon as the worker starts. The outcome reaches callers only through
        // afterAction and failedAction.
        return true;
    }

    /**
     * Called by SaveNavbarAction for a page with no asset. It always queues updates and passes
     * both callbacks through unchanged. Cancelling the dialog, or a reported exception, returns
     * without running either callback.
     */
    public void saveNavbarPageAs(SiteBuilderPageWindow window, NavbarPage page,
            Runnable afterAction, Runnable failedAction) {
        try {
            File path = showSaveNavbarAsDialog();
            if (path != null) {
                path = path.getCanonicalFile();
                String relativePath = null;

                Site site = Site.getActiveSite();
                File sitePath = site.getLocalPath().getCanonicalFile();
                // Adding the separator to the prefix test keeps a sibling folder that shares the
                // site's name prefix from matching. The substring keeps the leading separator:
                // with site /s, the file /s/nav/a.nav gives /nav/a.nav. Files outside the site
                // leave relativePath null.
                if (path.getPath().startsWith(sitePath + File.separator)) {
                    relativePath = path.getPath().substring(
                            sitePath.getPath().length());
                    relativePath = Util.changestr(File.separator,
                            relativePath, "/");
                }
                saveNavbarAs(window, relativePath, page, true, afterAction,
                        failedAction);
            }
        } catch (Exception e) {
            Util.reportException(e);
        }
    }

    /**
     * Called when the action is performed.
     */
    public void actionPerformed(ActionEvent event) {
        try {
            File path = showSaveNavbarAsDialog();
            if (path != null) {
                path = path.getCanonicalFile();
                String relativePath = null;
                Site site = Site.getActiveSite();
                File sitePath = site.getLocalPath().getCanonicalFile();
                if (path.getPath().startsWith(sitePath + File.separator)) {
                    relativePath = path.getPath().substring(
                            sitePath.getPath().length());
                    relativePath = Util.changestr(File.separator,
                            relativePath, "/");
                }
                NavbarPage page = (NavbarPage) this.getActivePage();
                // save as is done in simple editor mode
                page.setEditorType(1);
                // Updates are queued only when an asset already exists at the target path.
                boolean queueUpdates = false;
                NavbarAsset asset = (NavbarAsset) site.getAsset(relativePath);
                if (asset != null) {
                    queueUpdates = true;
                }
                Runnable afterAction = null;
                if (asset != null) {
                    // If that asset is open in a different page, that page is removed after a
                    // successful save. invokeAndWait blocks the worker until the removal is done
                    // on the event thread. Saving a page over its own asset leaves it open.
                    final NavbarPage oldPage = asset.getOpenedNavbarPage();
                    if (oldPage != null && oldPage != page) {
                        afterAction = new Runnable() {
                            public void run() {
                                Util.invokeAndWait(new Runnable() {
                                    public void run() {
                                        NavbarFrame.getInstance().removePage(
                                                oldPage);
                                    }
                                });
                            }
                        };
                    }
                }
                // No failedAction, so a failed or declined save leaves every page open.
                saveNavbarAs(this.getWindow(), relativePath, page,
                        queueUpdates, afterAction, null);
            }
        } catch (Exception e) {
            Util.reportException(e);
        }
    }

    private File showSaveNavbarAsDialog() {
        // Opens the Save As dialog in the site's navbar folder; callers treat a null result as a
        // cancel.
        Site site = Site.getActiveSite();
        File path = site.getLocalPath();
        ((NavbarPage) getActivePage()).getNavbarAsset();
        path = new File(path, Site.NAVBAR_PATH);

        return SaveNavbarAsDialog.show(path);
    }
}
