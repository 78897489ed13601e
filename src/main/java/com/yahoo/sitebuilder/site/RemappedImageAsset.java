package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.io.VirtualFile;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;

/**
 * A pseudo-asset class that represents an image asset under a remapped path.
 */
public class RemappedImageAsset extends RelativePathAsset implements ImageAsset {

    /**
     * The image asset to which image loading is delegated.
     */
    private ImageAsset parent;

    /**
     * The remapped path of the image.
     */
    private String newPath;

    /**
     * Flag set once location has been calculated.
     */
    private boolean locationFinalized;

    /**
     * Creates a new instance of RemappedImageAsset
     * 
     * @param newPath the remapped, and unresolved, path of the image
     */
    public RemappedImageAsset(String newPath) {
        // No site is attached, and newPath must still pass the single-leading-slash check. This
        // constructor leaves parent null, and every delegating method dereferences parent.
        super(null, newPath);
        this.newPath = newPath;
    }

    /**
     * Creates a new instance of RemappedImageAsset
     * 
     * @param asset the original image asset
     * @param newPath the remapped, and unresolved, path of the image
     */
    public RemappedImageAsset(ImageAsset asset, String newPath) {
        super(null, newPath);
        this.parent = asset;
        this.newPath = newPath;
    }

    /**
     * @see com.yahoo.sitebuilder.site.ImageAsset#getImage()
     */
    @Override
    public Image getImage() throws IOException {
        return parent.getImage();
    }

    /**
     * @see com.yahoo.sitebuilder.site.ImageAsset#getImage(int, int)
     */
    @Override
    public Image getImage(int maxWidth, int maxHeight) throws IOException {
        return parent.getImage(maxWidth, maxHeight);
    }

    /**
     * @see com.yahoo.sitebuilder.site.ImageAsset#getImageSize()
     */
    @Override
    public Dimension getImageSize() throws IOException {
        return parent.getImageSize();
    }

    /**
     * @see com.yahoo.sitebuilder.site.ImageAsset#imageIsCached()
     */
    @Override
    public boolean imageIsCached() {
        return parent.imageIsCached();
    }

    /**
     * @see com.yahoo.sitebuilder.site.RelativePathAsset#getPopupMenuKey(SiteBuilderWindow)
     */
    @Override
    public String getPopupMenuKey(SiteBuilderWindow window) {
        return null;
    }

    /**
     * Returns the parent's best path.
     * 
     * @return ServerFile
     */
    @Override
    public ServerFile getBestPath() {
        return parent.getBestPath();
    }

    /**
     * Returns the original image asset.
     * 
     * @return ImageAsset
     */
    public ImageAsset getParentImageAsset() {
        return parent;
    }

    /**
     * Returns whether the location has been finalized.
     * 
     * @return boolean
     */
    public boolean isLocationFinalized() {
        return locationFinalized;
    }

    /**
     * Sets whether the location has been finalized.
     */
    public void setLocationFinalized(boolean locationFinalized) {
        this.locationFinalized = locationFinalized;
    }

    @Override
    public Asset[] getDependencies(PublishContext context, Component errorParent) throws IOException {
        // Reports the original image as the only dependency, so reference updates and publishing
        // follow it.
        return new Asset[] { getParentImageAsset() };
    }

    /**
     * Returns the parent's local path.
     * 
     * @return the parent's local path
     */
    public File getParentLocalPath() {
        return parent.getLocalPath();
    }

    /**
     * Overridden with a call to parent's implementation.
     */
    @Override
    public HREF getHREF() {
        // Links point to the original image's location, while getDisplayPath shows the remapped
        // path.
        return parent.getHREF();
    }

    /**
     * Returns relative path.
     * 
     * @return relative path
     */
    @Override
    public String getDisplayPath() {
        return getRelativePath();
    }

    /**
     * @return the path to the local file containing data corresponding to this asset. This may be a virtual file.
     */
    @Override
    public File getLocalPath() {
        // Resolves newPath under the active site's directory, turning '/' into the platform
        // separator. Example: "/img/a.gif" gives <site dir>/img/a.gif.
        return new VirtualFile(new File(Site.getActiveSite().getLocalPath(), Util.changestr("/", newPath, File.separator)), false);
    }

    /**
     * @return returns false since we do not permit this asset to be moved by the GUI.
     */
    @Override
    public boolean isMovable() {
        return false;
    }

    /**
     * @return returns false since we do not permit this asset to be copied by the GUI.
     */
    @Override
    public boolean isCopyable() {
        return false;
    }

    /**
     * @see com.yahoo.sitebuilder.site.Asset#getIcon(int, int)
     */
    @Override
    public Icon getIcon(int size, int quality) {
        return parent.getIcon(size, quality);
    }
}
