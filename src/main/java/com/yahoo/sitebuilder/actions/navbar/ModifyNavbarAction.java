package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractSiteAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.navbar.CreateNewNavbarDialog;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Open the selected navbar asset's page for editing.
 */
public class ModifyNavbarAction extends AbstractSiteAction {

    /**
     * Constructor.
     *
     * @param window the parent window
     * @param key the action property key
     */
    public ModifyNavbarAction(SiteBuilderWindow window, String key) {
        // The constructor rejects any window that is not an asset window.
        super(window, key);

        // Must be an asset window.

        if (!(window instanceof SiteBuilderAssetWindow)) {
            throw new IllegalArgumentException("window must be a SiteBuilderAssetWindow");
        }
    }

    /**
     * Load the selected asset's navbar page and open it in the matching editor.
     *
     * @param event not used
     */
    public void actionPerformed(ActionEvent event) {

        // Get the selected assets.  If there's exactly one, treat it as a navbar
        // and inspect its page.

        Asset[] selected = ((SiteBuilderAssetWindow) window).getSelectedAssets();

        // Nothing happens unless exactly one asset is selected. The selection is cast to
        // NavbarAsset, so any other asset type throws before the thread starts.
        if (selected.length == 1) {

            // Start a thread to load the page.

            final NavbarAsset asset = (NavbarAsset) selected[0];
            // Loads the page off the event dispatch thread. Every UI step that follows is posted
            // back with invokeLater.
            Thread thread = new Thread(ApplicationFrame.THREAD_GROUP, "ModifyNavbar") {

                @Override
                public void run() {
                    final NavbarPage page = asset.loadNavbarPage(true);

                    // If loading returns no page, nothing opens.
                    if (page == null) {
                        return;
                    }
                    boolean addToFrame = false;

                    // If the action was launched from the navbar frame, open the
                    // navbar there, asking first if it was last edited in the basic editor.

                    if (window instanceof NavbarFrame) {
                        if (asset.getEditorType() == 1) { // Previous modification was made in the advanced navbar editor
                            addToFrame = true;
                        } else // Previous modification was made in the basic navbar editor
                        {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                            Util.msg("navbar.edit.advanced.warning"), Util.msg("warning"),
                                            JOptionPane.OK_CANCEL_OPTION);
                                    if (result == JOptionPane.OK_OPTION) {
                                        NavbarFrame.show(Site.getActiveSite(), new Runnable() {
                                            public void run() {
                                                NavbarFrame.getInstance().addNavbar(asset);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } else // User tries to modify navbar assets in Assets Library

                    if (asset.getEditorType() == 0) { // Previous modification was made in the basic navbar editor
                        // Reached from a window other than the navbar frame when the asset's
                        // editor type is 0. This branch opens the chosen editor itself, so
                        // addToFrame stays false.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {

                                // Check whether navbar assets is opened in Navbar Advanced Builder.
                                boolean openAdvanced = false;

                                if (asset != null) {
                                    // If the navbar is already open in the advanced builder, the
                                    // link check and the basic dialog are skipped.
                                    openAdvanced = asset.isOpen();
                                }

                                // If any navbar button link has been removed, offer to
                                // open the navbar in the advanced editor instead.

                                if (!openAdvanced) {
                                    Element[] elements = page.getElements();
                                    for (int i = 0; i < elements.length; i++) {
                                        if (elements[i] instanceof NavbarButton) {
                                            // Only the first button with no link asset prompts. OK
                                            // switches to the advanced editor; cancel drops the
                                            // whole action.
                                            if (((NavbarButton) elements[i]).getLinkAsset() == null) {
                                                int option = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                        Util.msg("navbar.link.removed.error", asset.getName()),
                                                        Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                                                if (option == JOptionPane.OK_OPTION) {
                                                    openAdvanced = true;
                                                } else {
                                                    // Exits the runnable, so neither editor opens.
                                                    return;
                                                }

                                                break;
                                            }
                                        }
                                    }
                                }

                                // Show Create New Navbar dialog for the page, or the
                                // navbar frame if the advanced editor is wanted.

                                if (!openAdvanced) {
                                    // The asset window is cast here, so it must also be a
                                    // SiteBuilderPageWindow.
                                    CreateNewNavbarDialog.showDialog((SiteBuilderPageWindow) window, page);
                                } else {
                                    NavbarFrame.show(Site.getActiveSite(), new Runnable() {
                                        public void run() {
                                            NavbarFrame.getInstance().addNavbar(asset);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // Any editor type other than 0, outside the navbar frame, opens in the
                        // navbar frame.
                        addToFrame = true;
                    }

                    if (addToFrame) {
                        // Call NavbarFrame.show so the navbar will be added to navbar frame
                        // if the frame is hidden.

                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // The asset is added in the callback, after the frame is shown, so
                                // it is added even when the frame was hidden.
                                NavbarFrame.show(Site.getActiveSite(), new Runnable() {
                                    public void run() {
                                        NavbarFrame.getInstance().addNavbar(asset);
                                    }
                                });
                            }
                        });
                    }
                }
            };
            thread.start();
        }
    }
}
