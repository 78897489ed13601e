package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.html.PageType;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Asset backed by an editable page, with cached dependencies and thumbnails.
 */
public interface PageAsset extends Asset {

    /**
     * Run time cache this method will be called with an Asset dependency list retrieved from the Cache. TODO some of
     * the assets should be in the set of existing assets rather than instances of Asset.
     */
    public void setCachedDependencies(Asset[] assets);

    /**
     * Path relative to the site root, as used by RelativePathAsset.
     */
    public String getRelativePath();

    @Override
    public File getLocalPath();

    public PageType getType() throws IOException;

    /**
     * LocalAsset.copy checks this and will not overwrite a page that is open.
     */
    public boolean isOpen();

    public Page getPage(ProgressTracker tracker, boolean editable, Component errorParent) throws IOException;

    public Page getPage(boolean editable, boolean forceReopen, Component parent) throws IOException;

    public Image getThumbnail() throws IOException;

    public Image getThumbnail(int width, int height) throws IOException;

    public void saveThumbnail(BufferedImage thumbnailImage) throws IOException;
}
