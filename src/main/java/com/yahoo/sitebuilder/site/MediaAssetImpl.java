/*
 * Adds a media-asset context menu when the window is the application frame, and otherwise keeps
 * LocalAsset's stored menu key.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

class MediaAssetImpl extends LocalAsset implements MediaAsset {

    public MediaAssetImpl(Site site, String relativePath) {
        super(site, relativePath);
    }

    @Override
    public String getPopupMenuKey(SiteBuilderWindow window) {
        if (window instanceof ApplicationFrame)
            return "menu.context.mediaAsset.actions";
        else
            return super.getPopupMenuKey(window);
    }
}
