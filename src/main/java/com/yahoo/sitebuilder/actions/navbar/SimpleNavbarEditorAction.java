/*
 * Opens the create-navbar dialog only when the open site has enough visible pages. It counts page
 * assets that are not hidden, then needs at least one when invoked from the navbar frame and at
 * least two from any other window. Otherwise it shows the matching warning.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractSiteAction;
import com.yahoo.sitebuilder.navbar.CreateNewNavbarDialog;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Opens the dialog for creating a new navbar.
 */
public class SimpleNavbarEditorAction extends AbstractSiteAction {

    public SimpleNavbarEditorAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Called when the action is performed.
     */
    public void actionPerformed(ActionEvent event) {
        Site site = Site.getActiveSite();
        Asset[] allAssets = site.getAssets();
        // Counts visible page assets; hidden pages and other asset types are skipped.
        int pageFound = 0;
        for (int i = 0; i < allAssets.length; i++) {
            if (allAssets[i] instanceof PageAsset) {
                if (allAssets[i].isHidden()) {
                    continue;
                }
                pageFound++;
                // Counting stops once it passes two, since neither threshold needs more: five
                // visible pages leave pageFound at 3.
                if (pageFound > 2) {
                    break;
                }
            }
        }
        // From the navbar frame one page is enough, while other windows need two; the two cases
        // show different warning messages.
        if ((window instanceof NavbarFrame)) {
            if (pageFound > 0) {
                CreateNewNavbarDialog.showDialog((SiteBuilderPageWindow) window);
            } else {
                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                        Util.msg("navbar.no.html.page.warning"),
                        Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
            }
        } else {
            if (pageFound >= 2) {
                CreateNewNavbarDialog.showDialog((SiteBuilderPageWindow) window);
            } else {
                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                        Util.msg("navbar.not.enough.page.warning"),
                        Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
            }
        }
    }

}
