/*
 * Inserts the navbar that is active in the navbar frame into every page its buttons link to. The
 * action asks the user to save first when the navbar has unsaved changes, saves it through
 * SaveNavbarAction, and starts the insertion from the save's success callback; an unmodified
 * navbar goes straight to insertion. insertToAllRefPages walks the navbar's elements and collects
 * each distinct PageAsset linked by a NavbarButton. For each one it starts a background thread
 * that loads the page, then posts back with invokeLater to open the page in the application frame
 * if needed and add the navbar through InsertNavbarToPageAction.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.PageAsset;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Insert the active navbar in all of the pages that are referenced by the
 * navbar's navbar buttons.  If the navbar is modified and unsaved, prompt the
 * user to save first.
 * 
 */
public class InsertNavbarToAllRefPagesAction extends AbstractPageAction {

    /**
     * Constructor.
     */
    public InsertNavbarToAllRefPagesAction(SiteBuilderWindow window, String key) {

        super(window, key);
    }

    /**
     * Do the actual insertion for the given navbarPage.
     *
     * @param navbarPage
     * @param dialogParent
     */
    public static void insertToAllRefPages(final NavbarPage navbarPage, final Component dialogParent) {

        // Collect the page assets linked by the navbar buttons.

        navbarPage.getNavbarAsset();

        // The list doubles as a duplicate filter, so two buttons linking the same page asset cause
        // one insertion, as judged by the asset's equals.
        ArrayList<PageAsset> pageAssets = new ArrayList<PageAsset>();
        Element[] elements = navbarPage.getElements();

        for (int i = 0; i < elements.length; ++i) {
            if (elements[i] instanceof NavbarButton) {
                NavbarButton button = (NavbarButton) elements[i];

                // Get the navbar button's page asset

                if (button.getLinkAsset() instanceof PageAsset) {
                    final PageAsset pageAsset = (PageAsset) button.getLinkAsset();

                    // Add if not already in there

                    if (!pageAssets.contains(pageAsset)) {
                        pageAssets.add(pageAsset);

                        // One thread is started per distinct page and the threads run
                        // concurrently, so the order in which pages receive the navbar is not
                        // fixed.
                        Thread thread = new Thread(ApplicationFrame.THREAD_GROUP, "NavbarInserter") {

                            @Override
                            public void run() {
                                try {
                                    // The page loads off the event dispatch thread, and the loaded
                                    // page is then handed to invokeLater because opening and
                                    // editing it touch Swing components.
                                    final Page page = pageAsset.getPage(false, false, dialogParent);

                                    SwingUtilities.invokeLater(new Runnable() {

                                        public void run() {
                                            // Only a page that is not already open is added to the
                                            // application frame, so an open page gets the navbar
                                            // in place and is not added twice.
                                            if (!pageAsset.isOpen()) {
                                                ApplicationFrame.getInstance().addPage(page, true);
                                            }

                                            InsertNavbarToPageAction.addNavbarToPage(navbarPage, page);
                                        }
                                    });
                                } catch (IOException exception) {
                                // A failed load is reported and skips only this page, while the
                                // other threads carry on.
                                Util.reportException(exception);
                                }
                            }
                        };
                        thread.start();
                    }
                }
            }
        }
    }

    /**
     * Prompt to save the navbar if it has changes, then insert it in all
     * referenced pages.
     */
    public void actionPerformed(ActionEvent event) {

        try {
            // The cast expects the frame's active page to be a NavbarPage; a failed cast or a null
            // page lands in the catch below and is reported.
            final NavbarPage navbarPage = (NavbarPage) NavbarFrame.getInstance().getActivePage();
            if (navbarPage.isModifiedSinceLastSave()) {
                int answer = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                        Util.msg("navbar.save.first", new String[]{navbarPage.getPageFileName()}),
                        Util.msg("save"), JOptionPane.OK_CANCEL_OPTION);

                // Cancel, or closing the dialog, stops here with nothing saved or inserted.
                if (answer != JOptionPane.OK_OPTION) {
                    return;
                }

                SaveNavbarAction action = (SaveNavbarAction) Util.getAction(window, "saveNavbar");
                // Insertion runs only from the save's success callback, wrapped in
                // Util.invokeAndWait, so pages pick up the saved navbar.
                SaveNavbarAction.saveNavbarPage((SiteBuilderPageWindow) window,
                        navbarPage, true, new Runnable() {
                            public void run() {
                                Util.invokeAndWait(new Runnable() {

                                    public void run() {
                                        insertToAllRefPages(navbarPage, (Component) window);
                                    }
                                });
                            }
                        }, null);
            } else {
                InsertNavbarToAllRefPagesAction.insertToAllRefPages(navbarPage, (Component) window);
            }

        } catch (Exception e) {
            Util.reportException(e);
        }
    }
}
