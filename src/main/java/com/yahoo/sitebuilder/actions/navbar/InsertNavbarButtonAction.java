package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Insert a new navbar button in the active page.
 */
public class InsertNavbarButtonAction extends AbstractPageAction {

    /**
     * Constructor.
     *
     * @param window
     * @param key
     */
    public InsertNavbarButtonAction(SiteBuilderWindow window, String key) {

        super(window, key);
    }

    /**
     * Insert a navbar button at the upper-left corner of the active page.
     */
    public void actionPerformed(ActionEvent event) {

        // The active page is later cast to NavbarPage, so any other page type throws and is
        // reported by the outer catch.
        final Page page = getActivePage();

        // Insert the navbar button in the upper-left corner of the page and
        // push an insert edit on the page's undo manager.

        try {
            // Pauses undo listening so property changes made while inserting are not recorded one
            // by one. The finally block resumes it and pushes the compound edit even if insertion
            // throws.
            page.stopUndoListening();

            try {
                final NavbarButton newElement = ((NavbarPage) page).createNavbarButton();

                // Once the new button has loaded, scroll the page so that it
                // is visible.

                newElement.setRunnableAfterLoad(new Runnable() {

                    public void run() {
                        // The load callback may finish on any thread, so scrolling is posted to
                        // the event dispatch thread.
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                page.scrollRectToVisible(newElement.getBounds());
                            }
                        });
                    }
                });
                page.insertElement(newElement, 0, 0, false);
                // The position is read after insertion so the undo edit records the button's
                // actual index.
                page.getUndoManager().addEdit(new InsertEdit(page, new Element[]{newElement}, null,
                        new int[]{page.getPosition(newElement)}));

                JScrollPane scroll = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, page);
                // If the page is not inside a JScrollPane, scroll is null and the resulting
                // exception goes to reportException.
                scroll.validate(); // Revalidate the scroll pane after the insertion
            } finally {

                // Start looking for property changes again and push a compound edit
                // on the outer undo manager.

                page.getUndoManager().addEdit(page.startUndoListening());
            }
        } catch (Exception exception) {
            Util.reportException(exception);
        }
    }
}
