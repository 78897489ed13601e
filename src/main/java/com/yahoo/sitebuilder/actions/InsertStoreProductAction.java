/*
 * Handles the menu command that inserts a store product. It first checks whether any available web
 * site has a non-empty store ID. If no raw store catalog exists yet, the user is warned and asked
 * to confirm, and the catalog is imported before the insert-product dialog opens. If a catalog
 * already exists, the dialog opens straight away.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.FilestoreFactory.WebSite;
import com.yahoo.sitebuilder.store.StoreDialogFactory;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Action to insert a store product.
 *
 */

public class InsertStoreProductAction extends AbstractInsertAction {

    /**
	 * Creates a new instance of InsertStoreProductAction.
*/
    public InsertStoreProductAction(SiteBuilderWindow window, String id) {
        // Only a page window is kept as the owner; any other window kind is replaced by the
        // application frame before it reaches the superclass.
        super(((window instanceof SiteBuilderPageWindow)? window : 
        	ApplicationFrame.getInstance()), id, "excludeFormContainer");
    }

    public void actionPerformed(ActionEvent e) {
        getActivePage();

        JPanel warningPanel = new JPanel(new GridBagLayout());
        JEditorPane warningEditorPane = Util.createEditorPane(Util.msg("store.insert.warning.text"), 
                                                              UIManager.getFont("Label.font"));
        warningPanel.add(warningEditorPane);
        
        // Stops at the first site whose store ID is neither null nor empty, so haveStore only says
        // whether at least one such site exists.
        Set<WebSite> sites = FilestoreFactory.getAvailableWebSites();
        boolean haveStore = false;
        Iterator<WebSite> it = sites.iterator();
        while (it.hasNext()) {
        	WebSite site = (WebSite)it.next();  
        	if ((site.getStoreID() != null) && 
        			(! site.getStoreID().equals(""))) {
        		haveStore = true;
        		break;
        	}
        }

        // The prompts and the import happen only when no raw catalog is present; otherwise the
        // else branch opens the dialog with no prompts.
        if (! StoreManager.getInstance().isRawStoreCatalogExists()) {
        	int result = JOptionPane.CANCEL_OPTION;

            // The longer warning panel is shown only when no site has a store or no cookies are
            // available. Cancelling it ends the action before the second prompt.
            if (! haveStore || (Util.getCookies() == null)) {
            	result = JOptionPane.showConfirmDialog(Util.getActiveWindow(), 
            			warningPanel, Util.msg("warning"),
            			JOptionPane.OK_CANCEL_OPTION, 
            			JOptionPane.WARNING_MESSAGE);

            	if (result != JOptionPane.OK_OPTION) {
            		return;  // canceled.
            	}
            }

            // Reached whenever the catalog is missing, even after the first warning was accepted,
            // so the user may confirm twice.
            result = JOptionPane.showConfirmDialog(Util.getActiveWindow(), 
            		Util.msg("store.catalog.missing"), Util.msg("warning"),
            		JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

            if (result != JOptionPane.OK_OPTION) {
            	return; // cancelled
            }

            // The Runnable is handed to importStore so the insert-product dialog opens after the
            // import, against whatever element container is active at that time.
            ImportStoreAction importStoreAction = (ImportStoreAction) 
                Util.getAction(ApplicationFrame.getInstance(), "importCatalog");
            importStoreAction.importStore(new Runnable() {
            	public void run() {
                        StoreDialogFactory.showInsertProductDialog(ApplicationFrame.getInstance()
                                .getActiveElementContainer());
            	}}, null);
        } else {
            StoreDialogFactory.showInsertProductDialog(ApplicationFrame.getInstance()
                    .getActiveElementContainer());
        }
    }
}
