/*
 * Builds link strings for a relative-path asset: with no publish context it gives an absolute URL
 * to the local file or filestore copy, and with a context it asks the context for the asset's
 * relative path before letting RelativePathHREF build the link.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.RelativePathHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreException;

import java.io.IOException;

public class AssetHREF extends RelativePathHREF {

    private RelativePathAsset asset;

    public AssetHREF(RelativePathAsset asset) {
        // Only the starting relative path; getLinkString replaces it for each context.
        super(asset.getRelativePath());
        this.asset = asset;
    }

    public Asset getAsset() {
        return asset;
    }

    @Override
    public String getLinkString(PublishContext context) {
        if (context == null) {
            return getLocalAbsoluteLinkString();
        }
        // Overwrites the inherited field on every call, so the path for the most recent context
        // stays in this object.
        relativePath = context.getRelativePath(asset);
        return super.getLinkString(context);
    }

    public String getLocalAbsoluteLinkString() {
        // Prefers the canonical local file URL; if that raises an IOException, the filestore URL
        // is tried, and null is returned if that fails too.
        try {
            if (asset.getLocalPath() != null)
                return Util.fileToURL(asset.getLocalPath().getCanonicalFile()).toString();
            else
                return asset.getBestPath().getURL().toString();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                return asset.getBestPath().getURL().toString();
            } catch (FilestoreException f) {
                Util.reportException(f);
                return null;
            }
        }
    }

    @Override
    public String toString() {
        return "AssetHREF[" + getLinkString(null) + "]";
    }
}
