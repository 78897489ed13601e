package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.navbar.CreateNewNavbarDialog;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Create a new navbar from the menu. If the user has fewer than two pages
 * in their site, pop up an error dialog saying not enough pages.
 *
 */
public class CreateNewNavbarAction extends AbstractPageAction {

    /**
     * Constructor.
     */
    public CreateNewNavbarAction(SiteBuilderWindow window, String key) {

        super(window, key);
    }

    /**
     * Create a new navbar.
     */
    public void actionPerformed(ActionEvent event) {
        // Get the active site.
        Site site = Site.getActiveSite();

        // Look for existing pages in the site
        Asset[] allAssets = site.getAssets();
        // Counts visible page assets only, stopping at three, because the checks below need to
        // tell only zero, one, and two or more apart.
        int pageFound = 0;

        for (int i = 0; (i < allAssets.length); i++) {
            if ((allAssets[i] instanceof PageAsset) && !allAssets[i].isHidden()) {
                pageFound++;

                // Found more than two pages, stop counting
                if (pageFound > 2) {
                    break;
                }
            }
        }

        // The navbar frame needs only one page; other windows need at least two.
        if (window instanceof NavbarFrame) {

            // Inside the navbar frame one visible page is enough.
            if (pageFound > 0) {
                CreateNewNavbarDialog.showDialog((SiteBuilderPageWindow) window);
            } else {
                JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("navbar.no.html.page.warning"),
                        Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
            }
        } else {
            // Elsewhere at least two visible pages are required.
            if (pageFound >= 2) {
                // The window is cast, so it must be a SiteBuilderPageWindow.
                CreateNewNavbarDialog.showDialog((SiteBuilderPageWindow) window);
            } else {
                JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("navbar.not.enough.page.warning"),
                        Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
            }
        }
    }
}
