package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A file of the active site that is treated as existing, whether or not it is on disk
 */
public class VirtualFile extends File {
	/**
	 * Set once at construction. isDirectory and isFile answer from this flag, never from the disk.
	 */
	private boolean directory; // cached flag that indicates if this is a directory class


	/**
	 * Create a virtualfile from a file
	 * @param path the path that this virtual file represents
	 * @param isDir a flag indicates if this is a directory object
	 */
	public VirtualFile(File path, boolean isDir) {
		super(path.getPath());
		directory = isDir;
	}

	/**
	 * Check if file actually exists.  All virtual files exists by definition
	 * @return true
	 */
	public boolean exists() {
		// Reports existence even when nothing is on disk, so site entries still appear in a file
		// chooser.
		return true;
	}

	/**
	 * Return virtual files (if path matches an existing directory)
	 * <p>
	 * NOTE: don't need to override getName(), getParent(), getPath() - the superclass is doing the 
	 * right thing there
	 */
	public File[] listFiles() {
		// The children come from the active site's asset tree, not from a disk listing.
		Site site = Site.getActiveSite();
		File thisRoot = site.getLocalPath();
		RelativePathAsset rpa = site.getRelativePathAsset(this);
		if (rpa instanceof DirectoryAsset) {
			RelativePathAsset[] children = ((DirectoryAsset) rpa).list();
			List<File> files = new ArrayList<File>();
			for (int i = 0; i < children.length; i++) {
				// Hidden assets are left out. Each child is placed under the site root, with '/'
				// in its relative path turned into the platform separator, e.g. "img/a.gif"
				// becomes "img\a.gif" on Windows.
				if (!children[i].isHidden()) { // skip hidden assets
					//NOTE we need the replace because siteroot is cannonical to the OS
					VirtualFile file = new VirtualFile(new File(thisRoot, children[i].getRelativePath().replace('/', File.separatorChar)),
							(children[i] instanceof DirectoryAsset) ? true : false);
					files.add(file);
				}
			}
			return (File[]) files.toArray(new File[files.size()]);
		}
		// Anything that is not a directory asset gives null, as File.listFiles does for a
		// non-directory.
		return null;
	}

	/**
	 * @see File#getCanonicalFile()
	 */
	public File getCanonicalFile() {
		// Returned unchanged, so canonicalizing never resolves to a disk file and never loses the
		// directory flag.
		return this;
	}
	
	public boolean isHiddenFile(){

		return false;

	}

	/**
	 * @see File#isDirectory()
	 */
	public boolean isDirectory() {
		return directory;
	}

	/**
	 * @see File#isFile()
	 */
	public boolean isFile() {
		return !directory;
	}

	/**
	 * @see File#getParentFile()
	 */
	public File getParentFile() {
		// The parent is virtualized too, so walking upward stays inside the virtual view.
		return virtualizeFileIfNecessary(super.getParentFile());
	}

	/**
	 * @see File#renameTo(File)
	 */
	public boolean renameTo(File f) {
		// Renaming is always refused.
		return false;
	}

	/**
	 * Convert a file that exists locally, into a virtual file.  This is required to present a consistant
	 * view to java file chooser.
	 * @param file - a file, could be part of the virtual file system
	 * @return a virtualfile if file is part of the site
	 */
	public static File virtualizeFileIfNecessary(File file) {
		//see if this is a file that we have locally, but we're saying it doesn't exist...
		//for all intents and purposes then, this is a virtualfile
		if (file != null) {
			Site site = Site.getActiveSite();
			// Only files under the active site that are known assets and missing from disk are
			// wrapped. Null, existing files and anything else are returned as given.
			if (site != null && site.isFileUnderSite(file)) {
			    File thisRoot = site.getLocalPath();
				RelativePathAsset asset = site.getRelativePathAsset(file);
				if (asset != null && !file.exists()) {
					file = new VirtualFile(new File(thisRoot, 
										asset.getRelativePath().replace('/', File.separatorChar)),		// TODO: is this the best place to do this s/\/\\/ ???
										(asset instanceof DirectoryAsset) ? true : false);
				}
			}
		}
		return file;
	}
}
