package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.Dimension;
import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;

/**
 * Represents a virtual image asset (files located within a jar file)
 */
public class VirtualLocalImageAsset extends VirtualLocalAsset implements
	ImageAsset {

	/**
	 * Creates a new VirtualLocalImageAsset object
	 *
	 * @param savePath path to save to
	 */
	public VirtualLocalImageAsset(String savePath) {
		// No jar or entry is given, so the jar fields stay null.
		this(savePath, null, null);
	}

	/**
	 * Creates a new VirtualLocalImageAsset object
	 *
	 * @param savePath       path to save to
	 * @param pathToLocalJar jar that holds the image
	 * @param pathWithinJar  path of the image within the jar
	 */
	public VirtualLocalImageAsset(String savePath, URL pathToLocalJar, String pathWithinJar) {
		super(savePath, pathToLocalJar, pathWithinJar);
	}

	/**
	 * Retrieves if the image asset is a system asset, always true
	 *
	 * @return boolean true
	 */
	public boolean isSystem() {
		// Jar images always count as system assets.
		return true;
	}

	/**
	 * Retrieves the image
	 *
	 * @return Image returned image
	 * @throws FilestoreException if the image cannot be read
	 */
	public Image getImage() throws FilestoreException {
		// Every image read goes through getBestPath, an "@url:" server file on the jar URL.
		return getBestPath().getImage();
	}

	/**
	 * Retrieves the image using the given height and width
	 *
	 * @param width  image width
	 * @param height image height
	 * @return Image retrieved image
	 * @throws FilestoreException if the image cannot be read
	 */
	public Image getImage(int width, int height) throws FilestoreException {
		return getBestPath().getImage(width, height);
	}

	/**
	 * Retrieves the images size
	 *
	 * @return Dimension image dimensions
	 * @throws FilestoreException if the image cannot be read
	 */
	public Dimension getImageSize() throws FilestoreException {
		return getBestPath().getImageSize();
	}

	/**
	 * Tests if the image is cached
	 *
	 * @return boolean true if the image is cached
	 */
	public boolean imageIsCached() {
		return getBestPath().imageIsCached();
	}

	/**
	 * Retrieves the popup key menu for this image
	 *
	 * @param window current window
	 * @return String the resource bundle key
	 */
	public String getPopupMenuKey(SiteBuilderWindow window) {
		// NavbarFrame is tested before FileManager, so the navbar menu wins for a window that is
		// both.
		if (window instanceof NavbarFrame) {
			return "menu.context.navbarFrame.virtualImageAsset.actions";
		} else if (window instanceof FileManager) {
			return super.getPopupMenuKey(window);
		} else {
			// Prefix match, so everything under "/clipart/backgrounds" gets the background menu.
			if (getRelativePath().startsWith("/clipart/backgrounds"))
				return "menu.context.virtualImageAsset.background.actions";
			else
				return "menu.context.virtualImageAsset.actions";
		}
	}

	/**
	 * Retrieves the icon for the given image asset
	 *
	 * @param where  icon size
	 * @param format icon quality
	 * @return Icon corresponding icon
	 */
	public Icon getIcon(int where, int format) {
		// Uses the icon helper shared by image assets.
		return ImageAssetImpl.getIconForAsset(this, where, format);
	}
}
