package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * Closes the navbar frame: its settings and open navbars are stored in the preferences, then each
 * open navbar is closed, offering to save unsaved changes, and the frame is disposed. Cancelling
 * a save prompt leaves the frame open. The frame's window close runs this action too.
 */
public class NavbarExitAction extends AbstractAction {

    public NavbarExitAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Called when the action is performed. The event is not used; the frame passes null when its
     * window is closed.
     */
    public void actionPerformed(ActionEvent event) {
        final NavbarFrame frame = window instanceof NavbarFrame ? (NavbarFrame) window
            : NavbarFrame.getInstance();
        // Nothing to close when the frame is already gone.
        if (frame == null) {
            return;
        }
        // Stored before the pages close, so the navbars open now are reopened with the frame.
        frame.savePreferences();
        Page[] pages = frame.getOpenPages();
        closeNextPage(frame, pages != null ? pages : new Page[0], 0);
    }

    /**
     * Closes pages[index] as CloseNavbarAction does and then, from its completion callback, the
     * following pages; the frame is disposed once all are closed. A page that has already left
     * the frame is skipped. Runs on the event dispatch thread.
     */
    private static void closeNextPage(final NavbarFrame frame, final Page[] pages, final int index) {
        if (index >= pages.length) {
            frame.dispose();
            return;
        }
        Page page = pages[index];
        Page[] open = frame.getOpenPages();
        if (open == null || !Arrays.asList(open).contains(page)) {
            closeNextPage(frame, pages, index + 1);
            return;
        }
        // A modified navbar is brought to the front, so the user sees the one the prompt is about.
        if (page.isModifiedSinceLastSave()) {
            frame.setActivePage(page);
        }
        // A null failed action: on cancel the remaining navbars and the frame stay open.
        CloseNavbarAction.closePage(frame, (NavbarPage) page, new Runnable() {
            public void run() {
                // After a save this runs on the saving thread, so the next navbar is closed on the
                // event thread, where the prompts must appear.
                Runnable next = new Runnable() {
                    public void run() {
                        closeNextPage(frame, pages, index + 1);
                    }
                };
                if (SwingUtilities.isEventDispatchThread()) {
                    next.run();
                } else {
                    SwingUtilities.invokeLater(next);
                }
            }
        }, null);
    }
}
