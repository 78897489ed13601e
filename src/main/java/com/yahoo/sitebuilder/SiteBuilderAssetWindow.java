package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Asset;

import java.awt.event.MouseListener;

/**
 * A window that shows assets of the site and lets the user select them, such as the file
 * manager or the navbar editor. Asset actions work on its selection.
 */
public interface SiteBuilderAssetWindow extends SiteBuilderWindow {

    /**
     * Returns the selected assets.
     */
    public Asset[] getSelectedAssets();

    /**
     * Lets the user rename the single selected asset.
     */
    public void renameSelectedAsset();

    /**
     * Creates a new folder in the folder the window shows.
     */
    public void createFolder();

    /**
     * Returns the listener that shows a description in the status bar as the mouse moves over
     * a component, for components of this window to register.
     */
    public MouseListener getStatusBarListener();
}
