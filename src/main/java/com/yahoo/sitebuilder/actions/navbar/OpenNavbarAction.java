/*
 * Lets the user pick a navbar file from the open site's navbar folder and opens it in the navbar
 * editor frame. actionPerformed first asks the application frame to make sure a site is open, and
 * does all its work inside that callback. It shows the chooser through showOpenDialog, turns the
 * chosen file into a site-relative path with forward slashes, and looks up the matching asset.
 * Only a .nav file inside the site folder is opened; any other choice shows a warning dialog. The
 * editor-type check runs on a worker thread, and the frame itself is changed only from the event
 * thread.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractSiteAction;
import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Opens a Navbar
 */
public class OpenNavbarAction extends AbstractSiteAction {

    public OpenNavbarAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Called when the action is performed.
     */
    public void actionPerformed(ActionEvent event) {
        // Fetched once and captured by the inner runnables, which later add the navbar to this
        // instance; the warning branches fetch the frame again instead.
        final NavbarFrame navbarFrame = NavbarFrame.getInstance();
        // The chooser and all path handling run inside this callback, which relies on
        // Site.getActiveSite() returning the open site.
        ApplicationFrame.getInstance().ensureSiteOpened(
                Util.getActiveWindow(), new Runnable() {
                    @Override
                    public void run() {
                        // Null when the user cancels, when the active window is neither a Frame
                        // nor a Dialog, or when the chooser fails; a null path makes the callback
                        // do nothing.
                        File path = showOpenDialog(Util.getActiveWindow());
                        try {
                            if (path != null) {
                                Site site = Site.getActiveSite();
                                // Canonical paths are compared so that links and ".." segments
                                // cannot make a file inside the site look outside it, or the
                                // reverse.
                                String sitePath = site.getLocalPath()
                                        .getCanonicalPath();
                                // The trailing separator keeps a sibling folder from passing the
                                // prefix test: with site /home/u/site, the file
                                // /home/u/site2/a.nav starts with "/home/u/site" but not with
                                // "/home/u/site/".
                                if (!sitePath.endsWith(File.separator)) {
                                    sitePath = sitePath + File.separator;
                                }
                                if (path.getCanonicalPath()
                                        .startsWith(sitePath)) {
                                    // Strips the site prefix and adds a leading slash, with
                                    // changestr given the platform separator and "/". On Windows,
                                    // the site C:\site\ and the file C:\site\nav\main.nav give
                                    // nav\main.nav, and then /nav/main.nav, the key passed to
                                    // getAsset.
                                    String relativePath = path.getCanonicalPath()
                                            .substring(sitePath.length());
                                    relativePath = "/"
                                            + Util.changestr(File.separator,
                                                    relativePath, "/");
                                    // The extension is lower-cased before the test, so .NAV and
                                    // .Nav are accepted as well.
                                    String ext = Util.getExtension(path);
                                    if (ext.toLowerCase().equals(".nav")) {
                                        final Asset pageAsset = site
                                                .getAsset(relativePath);
                                        final NavbarAsset navbarAsset = (NavbarAsset) pageAsset;
                                        // The editor-type check runs on a worker thread in the
                                        // application thread group. The confirm dialog and the frame
                                        // change run only through invokeLater on the event thread.
                                        new Thread(
                                                ApplicationFrame.THREAD_GROUP,
                                                "OpenNavbar") {
                                            @Override
                                            public void run() {
                                                // Editor type 0 gets a warning and confirmation
                                                // first, and any other value opens directly; both
                                                // save actions set the type to 1 before writing.
                                                if (navbarAsset.getEditorType() == 0) {
                                                    // The confirm dialog is shown on the event thread.
                                                    SwingUtilities
                                                            .invokeLater(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The navbar is added only on OK. Cancel, or closing
                                                                    // the dialog, leaves the frame unchanged.
                                                                    int result = JOptionPane.showConfirmDialog(
                                                                                    Util.getActiveWindow(),
                                                                                    Util.msg("navbar.edit.advanced.warning"),
                                                                                    Util.msg("warning"),
                                                                                    JOptionPane.OK_CANCEL_OPTION);
                                                                    if (result == JOptionPane.OK_OPTION) {
                                                                        navbarFrame.addNavbar(navbarAsset);
                                                                    }
                                                                }
                                                            });
                                                } else {
                                                    SwingUtilities
                                                            .invokeLater(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    navbarFrame
                                                                            .addNavbar(navbarAsset);
                                                                }
                                                            });
                                                }
                                            }
                                        }.start();
                                    } else {
                                        // The warning is parented to the navbar frame when it
                                        // exists, so it appears over that frame; otherwise it goes
                                        // to the active window.
                                        if ((NavbarFrame.getInstance() != null)) {
                                            JOptionPane.showMessageDialog(
                                                    NavbarFrame.getInstance(),
                                                    Util.msg("navbar.invalid.navbar.filetype"),
                                                    Util.msg("error"),
                                                    JOptionPane.WARNING_MESSAGE);
                                        } else {
                                            JOptionPane.showMessageDialog(
                                                    Util.getActiveWindow(),
                                                    Util.msg("navbar.invalid.navbar.filetype"),
                                                    Util.msg("error"),
                                                    JOptionPane.WARNING_MESSAGE);
                                        }
                                    }
                                } else {
                                    // The chosen file lies outside the site folder; its path is
                                    // passed as the message argument.
                                    if ((NavbarFrame.getInstance() != null)) {
                                        JOptionPane.showMessageDialog(
                                                NavbarFrame.getInstance(),
                                                Util.msg("navbar.invalid.directory",
                                                        new String[] { path.getPath() }),
                                                Util.msg("error"),
                                                JOptionPane.WARNING_MESSAGE);
                                    } else {
                                        JOptionPane.showMessageDialog(
                                                Util.getActiveWindow(),
                                                Util.msg("navbar.invalid.directory",
                                                        new String[] { path.getPath() }),
                                                Util.msg("error"),
                                                JOptionPane.WARNING_MESSAGE);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Catches failures from getCanonicalPath and the asset lookup.
                            // Exceptions on the worker thread happen after start returns, so they
                            // never reach this handler.
                            Util.reportException(e);
                        }
                    }
                });
    }

    /**
     * Handles Showing the Open dialog and returns the chosen file.
     */
    private static File showOpenDialog(Window parent) {
        // Starts the chooser in the site's navbar folder with the navbar extension filter added.
        // Only a Frame or a Dialog parent shows the chooser; any other window returns null.
        // Cancel, or a reported exception, also returns null.
        File result = null;

        try {
            JFileChooser chooser = new SiteBuilderFileChooser(new File(
                    Site.getActiveSite().getLocalPath(), Site.NAVBAR_PATH));
            chooser.addChoosableFileFilter(ExtensionFilter
                    .getFilter("navbar"));
            int resultCode;
            if (parent instanceof Frame) {
                resultCode = chooser.showOpenDialog((Frame) parent);
            } else if (parent instanceof Dialog) {
                resultCode = chooser.showOpenDialog((Dialog) parent);
            } else {
                return null;
            }
            if (resultCode == JFileChooser.APPROVE_OPTION) {
                result = chooser.getSelectedFile();
                if (result != null) {
                    // Only an approved, non-null choice saves its folder under KEY_PAGE_PATH. This
                    // chooser always opens in the navbar folder rather than that stored folder.
                    setDefaultPath(result.getParentFile());
                }
            }

        } catch (Exception e) {
            Util.reportException(e);
            return null;
        }

        return result;
    }

    /**
     * remembers the directory for next time.
     */
    private static void setDefaultPath(File file) {
        Preferences.setFile(Preferences.KEY_PAGE_PATH, file);
    }
}
