/*
 * Asks the user to confirm deleting the assets selected in the asset window, then queues each one
 * for deletion with the active site and applies the queue in one step. The confirmation shows a
 * total that includes everything nested inside selected directories. Deleting a directory recurses
 * through its contents first, and the queued deletions only take effect when performQueuedUpdates
 * runs after the loop.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

public class DeleteLocalAssetAction extends AbstractAction {
	
	/**
	 * Checking the window type here means the cast in actionPerformed cannot fail later.
	 */
	public DeleteLocalAssetAction(SiteBuilderWindow window, String key) {
		super(window, key);
		if (! (window instanceof SiteBuilderAssetWindow))
			throw new IllegalArgumentException("window must be a SiteBuilderAssetWindow");
	}
	
	private void delete(Asset asset) {
		Site site = Site.getActiveSite();

		// Children are queued before their directory, so the queue lists a directory after
		// everything it contains.
		if (asset instanceof LocalDirectoryAsset) {
			File[] files = asset.getLocalPath().listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; ++i)
					delete(site.getLocalAsset(files[i]));
			}
			site.queueDelete((LocalAsset)asset);

		}
		else if (asset instanceof LocalAsset) {
			// give a second warning before deleting the index page
			if (((LocalAsset)asset).getRelativePath().equals("/index.html")) {
				// Cancelling returns before queuing, so the index page stays in the site and in
				// the recent file history.
				int result = JOptionPane.showConfirmDialog(
						Util.getActiveWindow(),
						Util.msg("delete.index.warning"),
						Util.msg("warning"),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				// do not delete the index page if the user reconsiders
				if (result != JOptionPane.OK_OPTION)
					return;
			}

			// update the recent file history in case we are deleting this page
			ApplicationFrame application = ApplicationFrame.getInstance();
			application.removeFromRecentFileHistory(asset.getLocalPath());
			site.queueDelete((LocalAsset)asset);	
		}
	}
	
	/**
	 * A null array, as listFiles returns for a path that cannot be listed, counts as zero entries.
	 */
	private int count(File[] files) {
		int result = 0;
		if (files == null)
			return result;
		
		for (int i = 0; i < files.length; ++i) {
			++result;
			if (files[i].isDirectory())
				result += count(files[i].listFiles());
		}
		
		return result;
	}
	
	/**
	 * Each selected item counts once, and a directory adds all its nested entries; a directory
	 * holding two files and a subfolder with one file gives 1 + 2 + 1 + 1 = 5.
	 */
	private int count(Asset[] files) {
		int result = 0;
		
		for (int i = 0; i < files.length; ++i) {
			++result;
			if (files[i] instanceof LocalDirectoryAsset)
				result += count(files[i].getLocalPath().listFiles());
		}
		
		return result;
	}
	
	public void actionPerformed(ActionEvent e) {
		Asset[] selected = ((SiteBuilderAssetWindow)window).getSelectedAssets();
		Site site = Site.getActiveSite();
		if (selected != null && selected.length > 0) {
			// warn the user before deleting local pages
			int result = JOptionPane.showConfirmDialog(
					Util.getActiveWindow(),
					Util.msg("delete.warning.message",new Integer(count(selected))),
					Util.msg("delete.warning.title"),
					JOptionPane.OK_CANCEL_OPTION);
			if (result == JOptionPane.OK_OPTION) {
				for (int i = 0; i < selected.length; ++i)
					delete(selected[i]);
				// Applies the deletions queued by delete, with the active window passed to the
				// site.
				site.performQueuedUpdates(Util.getActiveWindow());
			}
		}
	}
}
