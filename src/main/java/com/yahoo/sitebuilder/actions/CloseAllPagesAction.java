package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * Closes every open page of a window, one after the other, offering to save each modified page
 * first.
 */
public class CloseAllPagesAction extends AbstractPageAction {

    /**
     * Create an instance of the action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public CloseAllPagesAction( SiteBuilderWindow window, String key ) {
        super(window, key);
    }

    public void actionPerformed( ActionEvent e ) {
        closeAllPages(getWindow(), null, null);
    }

    /**
     * Closes all the pages open in the window. Each page is closed as ClosePageAction closes it, so
     * a modified page is saved first if the user wants. Must be called on the event thread.
     *
     * @param window the window whose pages are closed
     * @param afterAction run on the event thread once every page is closed, or null
     * @param failedAction run when the user cancels or a save fails; the pages not closed yet
     *        stay open. May be null
     */
    public static void closeAllPages( SiteBuilderPageWindow window, Runnable afterAction,
                                      Runnable failedAction ) {
        // The pages are listed once; closing one page never opens another.
        Page[] pages = window.getOpenPages();
        closeNextPage(window, pages != null ? pages : new Page[0], 0, afterAction, failedAction);
    }

    /**
     * Closes pages[index] and then, from its completion callback, the following pages. A page that
     * has already left the window in the meantime is skipped.
     */
    private static void closeNextPage( final SiteBuilderPageWindow window, final Page[] pages,
                                       final int index, final Runnable afterAction,
                                       final Runnable failedAction ) {
        if (index >= pages.length) {
            if (afterAction != null) {
                afterAction.run();
            }
            return;
        }

        Page page = pages[index];
        Page[] open = window.getOpenPages();
        if (open == null || !Arrays.asList(open).contains(page)) {
            closeNextPage(window, pages, index + 1, afterAction, failedAction);
            return;
        }

        // A modified page is brought to the front, so the user sees the page the save prompt is
        // about.
        if (page.isModifiedSinceLastSave()) {
            window.setActivePage(page);
        }

        ClosePageAction.closePage(window, page, new Runnable() {
            public void run() {
                // After a save this runs on the saving thread, so the next page is closed on the
                // event thread, where the prompts must appear.
                Runnable next = new Runnable() {
                    public void run() {
                        closeNextPage(window, pages, index + 1, afterAction, failedAction);
                    }
                };
                if (SwingUtilities.isEventDispatchThread()) {
                    next.run();
                } else {
                    SwingUtilities.invokeLater(next);
                }
            }
        }, failedAction);
    }
}
