package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;

import java.awt.Component;
import java.io.IOException;

/**
 * An asset that holds other assets, such as a folder of the site or a folder of the shared
 * content.
 */
public interface DirectoryAsset extends Asset {

    /**
     * Returns the site-relative path of the folder, such as "/images"; the site root gives "/" or
     * an empty string.
     */
    public String getRelativePath();

    /**
     * Returns the assets directly inside this folder, sub-folders included.
     */
    public RelativePathAsset[] list();

    /**
     * Publishes the folder itself. The assets inside are published on their own.
     *
     * @param context where to publish
     * @param errorParent the parent of any error message shown
     * @param progress tracks the progress of the publish
     */
    public void publish(PublishContext context, Component errorParent, ProgressTracker progress)
        throws IOException, PublishException;
}
