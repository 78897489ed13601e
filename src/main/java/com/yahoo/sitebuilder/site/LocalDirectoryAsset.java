/*
 * Treats a directory-like container as an asset that is never published and uploads nothing. Its
 * children are found by scanning all site assets for relative paths directly under its own.
 * Deleting works only on an empty directory, and copying creates just the directory itself, not
 * its contents.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Not exactly a class representing a directory asset but represents most types of assets that can be considered
 * containers.
 */
public class LocalDirectoryAsset extends LocalAsset implements DirectoryAsset {

    public LocalDirectoryAsset(Site site, String relativePath) {
        super(site, relativePath);
        setPopupMenuKey("menu.context.directory.actions");
    }

    @Override
    public Icon getIcon(int size, int quality) {
        // Any size other than LARGE_ICON gets the small closed-folder icon; quality is ignored.
        if (size == Asset.LARGE_ICON)
            return UIManager.getIcon("Folder.icon");
        else
            return UIManager.getIcon("Tree.closedIcon");
    }

    @Override
    public boolean isSystem() {
        // Derives system status from the superclass's publishability, not from the false returned
        // below.
        return !super.isPublishable();
    }

    @Override
    public boolean isPublishable() {
        return false;
    }

    @Override
    public void delete() throws IOException {
        String[] files = getLocalPath().list();
        // A null listing (not a directory or an I/O error) counts as empty; the delete result
        // itself is not checked.
        if (files != null && files.length > 0)
            throw new IOException("directory not empty during delete: " + getLocalPath());
        getLocalPath().delete();
    }

    @Override
    LocalAsset copy(File dest) throws IOException {
        // Creates only this directory, registering it with the site when new; the result is the
        // site's asset for dest either way.
        if (!dest.exists()) {
            dest.mkdir();
            getSite().addAsset(dest);
        }
        return getSite().getLocalAsset(dest);
    }

    @Override
    public void publish(PublishContext context, Component errorParent, ProgressTracker progress) throws IOException,
                                                                                                PublishException {
        // a directory itself has nothing to publish
    }

    @Override
    public RelativePathAsset[] list() {
        String relativePath = getRelativePath();
        // The trailing slash keeps "/img" from matching paths under "/images".
        if (!relativePath.endsWith("/"))
            relativePath += "/";
        getSite();
        ArrayList<RelativePathAsset> result = new ArrayList<RelativePathAsset>();
        Asset[] assets = getSite().getAssets();
        for (int i = 0; i < assets.length; i++) {
            if (assets[i] instanceof RelativePathAsset) {
                String testPath = ((RelativePathAsset)assets[i]).getRelativePath();
                // Direct children only: with "/img/", "/img/a.gif" leaves "a.gif" (no slash, kept)
                // while "/img/sub/b.gif" leaves "sub/b.gif" (slash at 3, skipped).
                if (testPath.startsWith(relativePath) && !testPath.equals(relativePath)
                    && testPath.substring(relativePath.length()).lastIndexOf("/") <= 0)
                    result.add((RelativePathAsset)assets[i]);
            }
        }
        return result.toArray(new RelativePathAsset[result.size()]);
    }

    @Override
    public String getPopupMenuKey(SiteBuilderWindow window) {
        // A path of length 0 or 1, such as "/", is the site root.
        if (getRelativePath().length() <= 1)
            return "menu.context.root.actions";
        else
            return super.getPopupMenuKey(window);
    }
}
