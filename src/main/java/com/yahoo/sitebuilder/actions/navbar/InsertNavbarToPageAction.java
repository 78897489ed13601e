package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.undo.DeleteEdit;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Insert the active navbar of the navbar builder into the active HTML page of the application
 * frame. If the navbar is modified and unsaved, prompt the user to save first.
 */
public class InsertNavbarToPageAction extends AbstractHTMLPageAction {

    /**
     * Constructor.
     *
     * @param window the navbar window
     * @param key the action key
     */
    public InsertNavbarToPageAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Puts a copy of the navbar on the page. A navbar of the page that shows the same navbar asset
     * is replaced by the copy, which takes its place; otherwise the copy is inserted as
     * Page.insertNavbar does, in place of a navbar placeholder or at the navbar's default location.
     * The change is one undoable step. Must be called on the event thread.
     *
     * @param navbarPage the navbar to insert
     * @param page the HTML page receiving it
     */
    public static void addNavbarToPage(NavbarPage navbarPage, Page page) {
        // The page gets its own copy, which is not editable there.
        NavbarPage copy = (NavbarPage) navbarPage.clone();
        copy.setEditable(false);
        NavbarElement element = new NavbarElement(copy);

        List<NavbarElement> existing = findNavbars(page, navbarPage.getNavbarAsset());
        if (existing.isEmpty()) {
            page.insertNavbar(element);
            return;
        }

        page.stopUndoListening();
        try {
            // The first navbar found gives the location of the new one.
            Point location = existing.get(0).getElementLocation();
            for (NavbarElement old : existing) {
                int position = page.getElementPosition(old);
                page.removeElement(old);
                page.getUndoManager().addEdit(
                    new DeleteEdit(page, new Element[] { old }, new int[] { position }));
            }
            page.insertElement(element, location.x, location.y, false);
            page.validateElementLocations();
            page.getUndoManager().addEdit(new InsertEdit(page, new Element[] { element }, null,
                new int[] { page.getElementPosition(element) }));
        } finally {
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }

    /**
     * Returns the navbar elements of the page that show the given navbar asset. None is found for
     * a navbar that has never been saved (no asset).
     */
    private static List<NavbarElement> findNavbars(Page page, NavbarAsset asset) {
        List<NavbarElement> result = new ArrayList<NavbarElement>();
        if (asset != null) {
            for (int i = 0; i < page.getComponentCount(); i++) {
                if (page.getComponent(i) instanceof NavbarElement) {
                    NavbarElement navbar = (NavbarElement) page.getComponent(i);
                    if (navbar.getNavbarPage() != null
                            && navbar.getNavbarPage().getNavbarAsset() == asset) {
                        result.add(navbar);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Prompt to save the navbar if it has changes, then insert it in the active page of the
     * application frame.
     */
    public void actionPerformed(ActionEvent event) {
        try {
            final NavbarPage navbarPage = (NavbarPage) NavbarFrame.getInstance().getActivePage();
            final Page page = ApplicationFrame.getInstance().getActivePage();
            if (navbarPage == null || page == null) {
                return;
            }
            if (navbarPage.isModifiedSinceLastSave()) {
                int answer = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                        Util.msg("navbar.save.first", new String[]{navbarPage.getPageFileName()}),
                        Util.msg("save"), JOptionPane.OK_CANCEL_OPTION);

                // Cancel, or closing the dialog, aborts without saving or inserting.
                if (answer != JOptionPane.OK_OPTION) {
                    return;
                }

                // The insertion runs on the event thread once the navbar is saved.
                SaveNavbarAction.saveNavbarPage((SiteBuilderPageWindow) window,
                        navbarPage, true, new Runnable() {
                            public void run() {
                                Util.invokeAndWait(new Runnable() {
                                    public void run() {
                                        addNavbarToPage(navbarPage, page);
                                    }
                                });
                            }
                        }, null);
            } else {
                addNavbarToPage(navbarPage, page);
            }
        } catch (Exception e) {
            Util.reportException(e);
        }
    }
}
