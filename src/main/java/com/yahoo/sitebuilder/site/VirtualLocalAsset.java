package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.AbstractAsynchronousAction;
import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.io.VirtualFile;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Represents an asset that is not actually located on the local disk,
 * and therefore does not exist within the given site. The asset
 * is located in a jar file.
 *
 */
public class VirtualLocalAsset extends RelativePathAsset {

	protected String jar, path, name;

	/**
	 * Creates a new VirtualLocalAsset object
	 *
	 * @param savePath path to save to
	 * @param localJar jar representing the Jar file that holds the asset
	 * @param localPath path of the asset within the jar file
	 */
	public VirtualLocalAsset(String savePath, URL localJar, String localPath) {
		super(null, savePath);
		// When either argument is null, jar, path and name all stay null. The directory subclass
		// always passes nulls.
		if (localJar != null && localPath != null) {
			jar = localJar.toString().intern();
			// Splits at the last slash and keeps it in path, so "/clipart/a/b.gif" gives path
			// "/clipart/a/" and name "b.gif". With no slash, path is "" and name is the whole
			// string.
			path = localPath.substring(0, localPath.lastIndexOf("/") + 1).intern();
			name = localPath.substring(path.length()).intern();
		}

		// Assets held in a jar cannot be deleted, moved or renamed from the site.
		setDeletable(false);
		setMovable(false);
		setRenamable(false);
	}

	/**
	 * Returns the site for the assets
	 *
	 * @return Site active site
	 */
	public Site getSite() {
		return Site.getActiveSite();
	}

	public String getPopupMenuKey(SiteBuilderWindow window) {
		return "menu.context.virtualLocalAsset.actions";
	}

	public String getDisplayPath() {
		return getRelativePath();
	}
	
	/**
	 * Retrieves the local path, which in this case is the relative path
	 * @return File a virtual local file
	 */
	public File getLocalPath() {
		// Maps the relative path into the active site's local folder, swapping "/" for the
		// platform separator. The flag marks directory assets.
		return new VirtualFile(new File(getSite().getLocalPath(), Util.changestr("/", getRelativePath(), File.separator))
				, (this instanceof DirectoryAsset));		
	}

	/**
	 * Notifies if the asset should be visible, this asset is always hidden
	 * @return boolean true
	 */
	public boolean isHidden() {
		return true;
	}

	protected URL getURL() {
		try {
			// Builds "jar:<jar url>!<path><name>". path already starts with the slash for the
			// entry inside the jar.
			return new URL("jar:" + jar + "!" + path + name);
		} catch (MalformedURLException e) {
			Util.reportException(e);
		}

		return null;
	}

	/**
	 * Retrieves the best path for the given asset
	 */
	public ServerFile getBestPath() {
		try {
			return new ServerFile("@url:/" + getURL());
		} catch (FilestoreException e) {
			Util.reportException(e);
			return null;
		}
	}

	/**
	 * Copies the asset from its jar to the publish destination.
	 *
	 */
	public AsynchronousAction getPublishAction(final PublishContext context, Component component, final ProgressTracker parentTracker) {

		final AbstractAsynchronousAction parent = (AbstractAsynchronousAction) super.getPublishAction(context, component, parentTracker);
		return new AbstractAsynchronousAction() {
			public void run() {
				try {
					// The inherited publish step runs first. The copy from the jar happens after
					// it.
					if (parent != null) parent.run();

					ServerFile dest = new ServerFile("@" + context.getRemoteRootPath().getFilestoreName() + ":" + context.getRelativePath(VirtualLocalAsset.this));
					ServerFile parent;
					// Creates the destination folder before the write.
					if ((parent = dest.getParent()) != null)
						context.ensurePathExists(parent);

					InputStream src = getBestPath().getInputStream();
					// The whole asset is read into memory so the write is given its exact length.
					byte[] buffer = Util.readFully(src);
					src.close();

					dest.write(new ByteArrayInputStream(buffer),
						buffer.length, false, parentTracker);
				} catch (Exception ex) {
					// Failures are stored as the action's result instead of being thrown from run.
					setResult(ex);
				}
			}

			public void cancel() {
				super.cancel();
				stop();
			}
		};
	}
}
