package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Close the active navbar in the navbar frame.
 * If there are unsaved changes, offer to save them.
 */
public class CloseNavbarAction extends AbstractPageAction {

    public CloseNavbarAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Remove the navbar page from the site builder.
     * Prompt for changes if the page has been altered, save if requested.
     */
    public void actionPerformed(final ActionEvent event) {

        final NavbarPage page = NavbarFrame.getInstance().getActiveNavbar();
        // With no active navbar there is nothing to close.
        if (page == null) {
            return;
        }
        // Null callbacks: nothing runs after closing or on cancel.
        closePage(getWindow(), page, null, null);
    }

    /**
     * Close the given navbar page, saving it first if the user asks for it.
     * The after action runs once the page is closed; the failed action runs
     * when the user cancels.
     */
    public static void closePage(final SiteBuilderPageWindow window,
            final NavbarPage page,
            final Runnable afterAction, final Runnable failedAction) {

        // Shows modal dialogs and changes the window, so callers must be on the event dispatch
        // thread.
        assert SwingUtilities.isEventDispatchThread();
        if (page.isModifiedSinceLastSave()) {
            int result = JOptionPane.showConfirmDialog(NavbarFrame.getInstance(),
                    Util.msg("page.modified.message", new String[]{page.getPageFileName()}),
                    Util.msg("warning"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            // Cancel, and closing the dialog without choosing, leave the page open and run
            // failedAction. No falls through and closes the page unsaved.
            if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                if (failedAction != null) {
                    failedAction.run();
                }
                return;
            } else if (result == JOptionPane.YES_OPTION) {
                // If the navbar has a corresponding asset, confirm the update
                // before saving.

                if (page.getNavbarAsset() != null) {
                    if (JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                            Util.msg("navbar.confirm.update", page.getNavbarAsset().getName()),
                            Util.msg("warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                            != JOptionPane.YES_OPTION) {
                        // Declining the asset update leaves the page open and runs neither
                        // afterAction nor failedAction.
                        return;
                    }
                }

                // Mark the page as edited in the advanced editor.

                page.setEditorType(1);

                // Passed to the save as its success callback; the failure argument is null, so
                // failedAction is never handed to the save.
                final Runnable successAction = new Runnable() {

                    public void run() {
                        Util.invokeAndWait(new Runnable() // Make sure page is closed before afterAction callback gets invoked
                        {

                            public void run() {
                                page.deselectAll();
                                window.removePage(page);
                            }
                        });

                        if (afterAction != null) {
                            afterAction.run();
                        }
                    }
                };
                SaveNavbarAction.saveNavbarPage(window, page, true, successAction, null);
                // Return here so the page is not removed before the save has finished.
                return;
            }
        }
        
        // Reached when the page is unmodified or the user chose not to save.
        page.deselectAll();
        window.removePage(page);
        
        if (afterAction != null) {
            afterAction.run();
        }
    }
}
