/*
 * Saves a page under a path the user picks. savePageAs can show the shared font warning, then
 * raises the wait cursor on the event thread and starts a thread that asks for a path and
 * canonicalizes it. For a path inside the active site, the page is bound to the site's page asset
 * at that site-relative path, which is created if needed. The page is then rendered into memory
 * and written, the autosave copy is deleted, and the same follow-up steps as SavePageAction run,
 * with a Retry loop on I/O errors. showSavePageAsDialog picks the starting path and may offer
 * index.html to a site that has none.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.SaveAsDialog;
import com.yahoo.sitebuilder.messaging.MessagePage;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SavePageAsAction extends AbstractPageAction {

    public SavePageAsAction(SiteBuilderWindow window, String actionCommand) {
        super(window, actionCommand);
    }

    public void actionPerformed(ActionEvent ev) {
        // Interactive Save As always runs the font warning.
        savePageAs(getWindow(), getActivePage(), null, null, true);
    }

    /**
     * afterAction runs on the saver thread after a successful write. failedAction runs after an
     * overlap, a declined retry or a cancelled path choice, but not when the chosen file is
     * already open in another page.
     */
    public void savePageAs(final SiteBuilderPageWindow window, final Page page, final Runnable afterAction, final Runnable failedAction, final boolean showFontWarning) {
        boolean suppressFontWarning = !showFontWarning;

        if (suppressFontWarning || SavePageAction.showFontWarning(page)) {

            // Show the wait cursor and make the page being saved the active one.
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    window.waitCursorUp();
                    window.setActivePage(page);
                }
            });

            page.getPageAsset();
            // Taken before the thread starts, ahead of any setPageAsset call below, and deleted
            // only after the new file has been written.
            final PageAsset autosavePageAsset = page.getAutosavePageAsset();
            Thread saver = new Thread(ApplicationFrame.THREAD_GROUP, "SaveAs") {
                public void run() {
                    Writer out = null;
                    try {
                        // The dialog is shown from this thread; a null result means the user
                        // cancelled.
                        File path = showSavePageAsDialog(page);
                        if (path != null) {
                            // getCanonicalFile resolves symbolic links so we can do
                            // a reliable comparison with the site directory's.
                            // Redundant parent directories, ".", "..", disappear.

                            try {
                                path = path.getCanonicalFile();
                            } catch (IOException ex) {
                                // On failure the path stays as chosen, without canonicalization.
                                ex.printStackTrace();
                            }

                            String relativePath = null;
                            Site site = Site.getActiveSite();
                            // An IOException here is not caught locally. It ends the save through
                            // the outer catch, and no callback runs.
                            File sitePath = site.getLocalPath().getCanonicalFile();

                            if (path.getPath().startsWith(sitePath + File.separator)) {
                                relativePath =
                                    path.getPath().substring(sitePath.getPath().length());
                                relativePath =
                                    Util.changestr(File.separator, relativePath, "/");
                            }

                            boolean retry;
                            do {
                                retry = false;
                                try {
                                    if (relativePath != null) {
                                        // Reuses an existing asset at that path, or creates a page
                                        // asset for it.
                                        Asset pageAsset = site.getAsset(relativePath);
                                        if (pageAsset == null) {
                                            pageAsset = site.createPageAsset(relativePath);
                                        }
                                        if (pageAsset instanceof PageAsset) {
                                            // Saving over a file owned by another open page is
                                            // refused: the warning is shown and break leaves the
                                            // retry loop without writing anything.
                                            if (page.getPageAsset() != pageAsset &&
                                                ((PageAsset) pageAsset).isOpen()) {
                                                JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("save.as.file.already.open", Util.getDisplayPath(path)), Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
                                                break;
                                            }
                                            // From here on the page belongs to the chosen asset,
                                            // and later plain saves write to its path. If the
                                            // asset at that path is of another kind, the page's
                                            // asset is left alone and the file is still written.
                                            page.setPageAsset((PageAsset) pageAsset);
                                        }
                                    }
                                    File savedPath = path;
                                    StringWriter pageBuffer = new StringWriter();
                                    PublishContext publishContext = PublishContext.createLocalContext();

                                    // Rendering into memory before the file is opened means a
                                    // publish failure does not truncate the target.
                                    PublishingEngine.publishPage(publishContext, page, pageBuffer);

                                    out = new FileWriter(savedPath);
                                    out.write(pageBuffer.toString());
                                    out.close();
                                    SavePageAction.deleteAutosavePageAsset(autosavePageAsset);

                                    Preferences.addFileToArray(Preferences.KEY_RECENT_PAGES,
                                        5, path);
                                    ApplicationFrame.getInstance().updateRecentFilesMenu();

                                    // Only queued, so afterAction may run before these flags
                                    // change.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            Site.getActiveSite().setModified(true);
                                            page.setModified(false);
                                        }
                                    });

                                    SavePageAction.createThumbnail(page);

                                    if (afterAction != null) {
                                        afterAction.run();
                                    }
                                } catch (OverlapException ex) {
                                    // Reported directly from the saver thread, before failedAction
                                    // runs.
                                    page.reportOverlapException(ex);
                                    if (failedAction != null) {
                                        failedAction.run();
                                    }
                                } catch (IOException ex) {
                                    // Retry repeats the asset lookup, render and write for the
                                    // same path.
                                    retry = SavePageAction.reportSaveException((Component) window, path.toString(), ex);
                                    if (!retry && failedAction != null) {
                                        failedAction.run();
                                    }
                                } finally {
                                    try {
                                        if (out != null) {
                                            out.close();
                                        }
                                    } catch (IOException ex) {
                                        Util.reportException(ex);
                                    }
                                }
                            } while (retry);
                        } else {
                            if (failedAction != null) {
                                failedAction.run();
                            }
                        }
                    } catch (Exception ex) {
                        Util.reportException(ex);
                    } finally {
                        // Always lowers the cursor raised on the event thread above, then closes
                        // the writer again if one was opened.
                        window.waitCursorDown();
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ex) {
                                Util.reportException(ex);
                            }
                        }
                    }
                }
            };

            saver.start();
        }
    }


    /**
     * Returns the file to save to, or null when the user cancels. The chooser starts at the page's
     * current file if it has one, and otherwise at the site folder.
     */
    private File showSavePageAsDialog(Page page) {
        Site site = Site.getActiveSite();
        File path = site.getLocalPath();
        PageAsset asset = page.getPageAsset();

        if (asset != null) {
            File localPath = asset.getLocalPath();
            if (localPath != null) {
                path = localPath;
            }
        } else if (!(page instanceof MessagePage)) {
            // For a new page that is not a message page, in a site without an index page, Yes
            // returns the site's index.html at once and skips the chooser. No falls through to the
            // chooser, and Cancel or closing the dialog returns null.
            if (site.getAsset("/index.html") == null) {
                File index = new File(path, "index.html");

                int result = JOptionPane.showConfirmDialog(
                    ApplicationFrame.getInstance(),
                    Util.msg("save.as.no.index"),
                    Util.msg("save.as"), JOptionPane.YES_NO_CANCEL_OPTION);


                if (result == JOptionPane.YES_OPTION) {
                    return index; // asset created & saved in caller.
                } else if (result != JOptionPane.NO_OPTION) {
                    return null;
                }
            }
        }

        // Message pages pass a different final mode value to the dialog.
        return SaveAsDialog.show(path, Util.msg("save.as"), null, Util.msg("save"), (page instanceof MessagePage) ? 3 : 0);
    }

}
