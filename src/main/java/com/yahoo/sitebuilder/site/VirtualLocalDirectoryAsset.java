package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * An abstract representation of a directory of assets within a jar file.
 *
 */
public class VirtualLocalDirectoryAsset extends VirtualLocalAsset implements DirectoryAsset {

	/**
	 * Creates a new VirtualLocalDirectoryAsset object
	 */
	public VirtualLocalDirectoryAsset(String savePath) {
		// No jar or entry path. A directory here only groups other assets by relative path.
		super(savePath, null, null);
	}

	public Icon getIcon(int where, int format) {
		// A where value of 48 gets the large folder icon. Every other value gets the tree's
		// closed-folder icon.
		if (where == 48) {
			return UIManager.getIcon("Folder.icon");
		}
		return UIManager.getIcon("Tree.closedIcon");
	}

	/**
	 * This will always look at the active site for assets
	 */
	public RelativePathAsset[] list() {
		String root = getRelativePath();
		root += "/";

		Site site = getSite();
		ArrayList list = new ArrayList();
		// Searches every asset of the active site, not just local ones.
		site = Site.getActiveSite(); // Need to search all assets, not just
		// local
		Asset[] assets = site.getAssets();

		for (int i = 0; i < assets.length; i++) {
			if (assets[i] instanceof RelativePathAsset) {
				String testPath = ((RelativePathAsset) assets[i])
						.getRelativePath();
				// Keeps direct children only. With root "/clipart/", "/clipart/a.gif" and
				// "/clipart/sub" match, but "/clipart/sub/x.gif" does not.
				if (testPath.startsWith(root)
						&& testPath.substring(root.length()).lastIndexOf("/") <= 0) {
					list.add(assets[i]);
				}
			}
		}

		return (RelativePathAsset[]) list.toArray(new RelativePathAsset[list
				.size()]);
	}

	/**
	 * You may not publish a jared directory.
	 */
	public boolean isPublishable() {
		// Jar directories are never published, and publish below does nothing.
		return false;
	}

	public void publish(PublishContext context, java.awt.Component component,
			ProgressTracker parentTracker) throws IOException, PublishException {
	}
}
