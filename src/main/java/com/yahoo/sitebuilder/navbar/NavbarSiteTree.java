/*
 * Specializes the site tree for the navbar editor. Double-clicking a page, media or image asset
 * inserts that asset into the navbar page that is active in NavbarFrame. Double-clicking a navbar
 * asset opens it in that frame, after an OK/Cancel confirmation when its editor type is 0.
 * Tooltips give a localized hint for page, image and navbar nodes, and no tooltip for any other
 * node.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class NavbarSiteTree extends SiteTree {
  public NavbarSiteTree(Site site) { super(site); }

  //**************************************************************************

  @Override
  protected void handleDoubleClick(final Object userObject) {
    // The active page is fetched before the type check but is used only by the asset-insertion
    // branch, where a null page makes the double-click do nothing.
    NavbarPage page = (NavbarPage) NavbarFrame.getInstance().getActivePage();
    if (userObject instanceof PageAsset ||
        userObject instanceof MediaAsset ||
        userObject instanceof ImageAsset) {
      if (page == null) return;
      // A single-element array is passed because insertAssets takes a batch; 0, 0 and true are
      // passed through as the insert position and flag.
      page.insertAssets(new Asset[] { (Asset) userObject }, 0, 0, true);

    } else if (userObject instanceof NavbarAsset) {
      final NavbarAsset navbarAsset = (NavbarAsset) userObject;
      // the confirmation runs off the UI thread; the navbar is opened back on the UI thread
      new Thread(ApplicationFrame.THREAD_GROUP, "NavbarSiteTreeDoubleClick") {
          public void run() {
            boolean addToFrame = true;
            // Only editor type 0 asks for confirmation; any other type opens the navbar directly.
            // Cancel or closing the dialog leaves addToFrame false, so nothing is opened.
            if (navbarAsset.getEditorType() == 0) {
              int result =
                JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                              Util.msg("navbar.edit.advanced.warning"),
                                              Util.msg("warning"),
                                              JOptionPane.OK_CANCEL_OPTION);
              if (result != JOptionPane.OK_OPTION) addToFrame = false;
            }
            if (addToFrame) {
              SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                    // userObject is the final method parameter captured here; it refers to the
                    // same object as navbarAsset.
                    NavbarFrame.getInstance().addNavbar((NavbarAsset) userObject);
                  }
                });
            }
          }
        }.start();
    }
  }

  //**************************************************************************

  public String getToolTipText(Object nodeObject) {
    // Media assets get no tooltip: like any non-asset node, they fall through to the null branch.
    if (nodeObject instanceof PageAsset) {
      return Util.msg("navbar.site.tree.page.tooltip");
    } else if (nodeObject instanceof ImageAsset) {
      return Util.msg("navbar.site.tree.image.tooltip");
    } else if (nodeObject instanceof NavbarAsset) {
      return Util.msg("navbar.site.tree.navbar.tooltip");
    } else {
      return null;
    }
  }
}
