package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * Ordering puts directories first, then compares paths case-insensitively. equals is case- and
 * class-sensitive, so "/A.html" and "/a.html" compare as 0 but are not equal.
 */
public abstract class RelativePathAsset extends AbstractAsset implements Comparable<RelativePathAsset> {

    /**
     * The asset's relative path.
     */
    private String relativePath;

    /**
     * The key used to get the popup menu for this asset.
     */
    protected String popupMenuKey = "";

    /**
     * Construct an instance given an existing Site object.
     * 
     * @param site The site
     * @param relativePath The relative path
     */
    public RelativePathAsset(Site site, String relativePath) {
        super(site);
        // The path must start with exactly one slash. "/a" and "/" pass; "", "a" and "//a" throw.
        if (relativePath.length() == 0 || relativePath.charAt(0) != '/' || relativePath.startsWith("//")) {
            throw new IllegalArgumentException("relativePath must begin with a '/' (relativePath='" + relativePath + "')");
        }
        this.relativePath = relativePath;
    }

    /**
     * @return the asset's relative path
     */
    public String getRelativePath() {
        return relativePath;
    }

    /**
     * @return the HREF for the current asset
     */
    public HREF getHREF() {
        return new AssetHREF(this);
    }

    /**
     * @return the HREF used for display
     */
    public HREF getDisplayHREF() {
        return new AssetHREF(this);
    }

    /**
     * @return the filename
     */
    @Override
    public String getName() {
        // Example: "/dir/page.html" gives "page.html"; the root "/" gives "".
        return relativePath.substring(relativePath.lastIndexOf("/") + 1);
    }

    /**
     * @return the displayed path of this asset
     */
    @Override
    public String getDescriptor() {
        // Drops the leading slash: "/dir/page.html" gives "dir/page.html".
        return getRelativePath().substring(1);
    }

    /**
     * @return this asset's asset ID
     */
    public String getAssetID() {
        // The ID combines the class name, passed through Util.changestr with the package prefix,
        // then ":" and the relative path.
        String name = Util.changestr("com.yahoo.sitebuilder.site.", getClass().getName(), "%");
        return name + ":" + getRelativePath();
    }

    /**
     * @return the key used to get the popup menu for this asset.
     */
    public abstract String getPopupMenuKey(SiteBuilderWindow window);

    /**
     * Sets the popup menu key.
     * 
     * @param popupMenuKey
     */
    public void setPopupMenuKey(String popupMenuKey) {
        this.popupMenuKey = popupMenuKey;
    }

    /**
     * @param window The window to retrieve the popup menu for
     * @return the popup menu for an asset
     */
    protected JPopupMenu getPopupMenu(SiteBuilderWindow window) {
        return Util.getPopupMenu(window, getPopupMenuKey(window));
    }

    /**
     * @param parent The component on which the popup is displayed
     * @param x The x coordinate on the parent component to display the popup, in pixels relative to <code>parent</code>
     * @param y The y coordinate on the parent component to display the popup, in pixels relative to <code>parent</code>
     */
    @Override
    public void showPopupMenu(Component parent, int x, int y) {
        JPopupMenu popup = getPopupMenu(Util.getSiteBuilderWindow(parent));
        popup.show(parent, x, y);
    }

    /**
     * @return true if this asset should be hidden
     */
    @Override
    public boolean isHidden() {
        // Hides AUTO_PATH itself, everything below it, and "/site.xml".
        return getRelativePath().equals(Site.AUTO_PATH) || getRelativePath().startsWith(Site.AUTO_PATH + "/") ||
            getRelativePath().equals("/site.xml");
    }

    /**
     * @return true if this asset should be published
     */
    @Override
    public boolean isPublishable() {
        // Everything inside the preview, thumbnail, store-image and autosave directories is
        // excluded from publishing, plus "/site.xml". The directories themselves pass these
        // checks.
        return !getRelativePath().startsWith(Site.PREVIEW_PATH + "/")
            && !getRelativePath().startsWith(Site.THUMBNAIL_PATH + "/")
            && !getRelativePath().startsWith(Site.STORE_IMAGE_PATH + "/")
            && !getRelativePath().startsWith(Site.AUTOSAVE_PATH + "/") && !getRelativePath().equals("/site.xml");
    }

    /**
     * @return true if this asset is a system asset
     */
    @Override
    public boolean isSystem() {
        return super.isSystem() || getRelativePath().startsWith("/sitebuilder/clipart/");
    }

    /**
     * @return true if the asset's path starts with the auto path
     */
    public boolean isAutoGenerated() {
        // This prefix test has no trailing slash, unlike the one in isHidden.
        return getRelativePath().startsWith(Site.AUTO_PATH);
    }

    /**
     * @return true if the asset is hidden, not in the preview path and not an XML file
     */
    @Override
    public boolean isAutoDelete() {
        // Covers hidden assets except preview content and any ".xml" file.
        return isHidden() && !getRelativePath().startsWith(Site.PREVIEW_PATH) && !getRelativePath().endsWith(".xml");
    }

    /**
     * @param obj
     * @return true if and only if obj is an instance of this same class with the same relative path.
     */
    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, so different asset types at one path are not equal.
        // hashCode uses only the path, which stays consistent with this.
        if (obj != null && obj.getClass() == getClass()) {
            return ((RelativePathAsset) obj).getRelativePath().equals(getRelativePath());
        } else {
            return false;
        }
    }

    /**
     * @return a hash code for the asset derived from its relative path
     */
    @Override
    public int hashCode() {
        return getRelativePath().hashCode();
    }

    /**
     * @return the parent directory of this asset
     */
    public DirectoryAsset getParent() {
        // Example: the parent of "/a/b.html" is "/a", and the parent of "/b.html" is "/". Assumes
        // the site maps that path to a DirectoryAsset or to null.
        String parent = getRelativePath().substring(0, getRelativePath().lastIndexOf("/"));
        if (parent.length() == 0) {
            parent = "/";
        }

        return (DirectoryAsset) getSite().getAsset(parent);
    }

    /**
     * @return a brief name for this asset
     */
    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo(RelativePathAsset o) {
        if ((this instanceof DirectoryAsset) && !(o instanceof DirectoryAsset)) {
            return -1;
        } else if ((o instanceof DirectoryAsset) && !(this instanceof DirectoryAsset)) {
            return 1;
        } else {
            return String.CASE_INSENSITIVE_ORDER.compare(getRelativePath(), o.getRelativePath());
        }
    }
}
