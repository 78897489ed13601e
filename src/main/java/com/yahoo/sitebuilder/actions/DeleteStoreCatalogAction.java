/*
 * Removes the store catalog link from the site once the user says yes. It deletes the raw catalog
 * if one exists, blanks four store preferences, deletes the images under the site's store image
 * folder from disk and from the site, and then, on the event thread, refreshes every store element
 * on all open pages. The refresh walks each page's element tree recursively.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreCustomElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class DeleteStoreCatalogAction extends AbstractSiteAction {
	private String key;
		
	public DeleteStoreCatalogAction(SiteBuilderWindow window, String key) {
		super(window, key);
		this.key = key;
	}
	
	/**
	 * Recurses through nested containers and through every table cell, visited by column x and row
	 * y, calling updateData on each StoreCustomElement it reaches.
	 */
	private void updateStoreElements(ElementContainer container) {
		if (container == null)
			return;

		Element[] elements = container.getElements();
		for (int i = 0; i < elements.length; ++i) {
			if (elements[i] instanceof TableElement) {
				TableElement table = (TableElement)elements[i];
				for (int x = 0; x < table.getColumnCount(); ++x)
					for (int y = 0; y < table.getRowCount(); ++y)
						updateStoreElements(table.getTableCell(x,y));
			}
			else if (elements[i] instanceof ElementContainer)
				updateStoreElements((ElementContainer)elements[i]);
			else if (elements[i] instanceof StoreCustomElement)
				((StoreCustomElement)elements[i]).updateData();
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		int result = JOptionPane.showConfirmDialog(
				Util.getActiveWindow(),
				Util.msg("store.delete.catalog.warning"),
				Util.msg("warning"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		
		// Any answer other than yes, including closing the dialog, leaves the catalog and
		// preferences untouched.
		if (result != JOptionPane.YES_OPTION){
			return;
		}
		
		if (StoreManager.getInstance().isRawStoreCatalogExists())
			StoreManager.getInstance().deleteStoreCatalog();
		
		// Preferences are set to empty strings rather than removed.
		Preferences.set(Preferences.KEY_STORE_USERNAME, "");
		Preferences.set(Preferences.KEY_SITE_STORE, "");
		Preferences.set(Preferences.KEY_SITE_STORE_WEBSITE, "");
		Preferences.set(Preferences.KEY_STORE_PUBLISH_TIMESTAMP, "");
		
		cleanUpOldImages();
		
		// update elements on all the open pages
		Util.invokeAndWait(new Runnable() {
			// Runs through invokeAndWait so that element updates happen on the event thread and
			// finish before actionPerformed returns.
			public void run() {
				Page[] pages = ApplicationFrame.getInstance().getOpenPages();
				for (int i = 0; i < pages.length; ++i)
					updateStoreElements(pages[i]);
			}
		});
	}
	
	private static void cleanUpOldImages() {
		Site site = Site.getActiveSite();
		Asset storeImage = site.getAsset(Site.STORE_IMAGE_PATH);
		// Does nothing unless the store image path resolves to a local directory; only its direct
		// LocalAsset entries are deleted, each from disk and then from the site.
		if (storeImage instanceof LocalDirectoryAsset) {
			LocalDirectoryAsset dir = (LocalDirectoryAsset)storeImage;
			RelativePathAsset[] files = dir.list();
			for (int i = 0; i < files.length; ++i) {
				if (files[i] instanceof LocalAsset) {
					((LocalAsset)files[i]).getLocalPath().delete();
					site.removeAsset(files[i]);
				}
			}
		}
	}
}
