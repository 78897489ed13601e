/*
 * File chooser preview for pages of the active site. A file under the site's local folder is
 * looked up as a site asset, and if that asset is a page asset its thumbnail is shown. Any other
 * file, a null file or an exception clears the image.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.io.File;

import javax.swing.JFileChooser;

public class PagePreview extends ImagePreview {
    public PagePreview(JFileChooser chooser, String missing, String inaccessible) {
        super(chooser, missing, inaccessible);
    }

    @Override
    public void setFile(File file) {
        try {
            if (file != null) {
                ServerFile pageFile = ServerFile.wrap(file);
                Site site = Site.getActiveSite();
                ServerFile root = ServerFile.wrap(site.getLocalPath());
                // The trailing slash keeps a sibling folder sharing the root's prefix from
                // matching. The rest of the path, still starting with a slash, is the asset key:
                // root /s and file /s/a.html look up /a.html.
                if (pageFile.getPath().startsWith(root.getPath() + "/")) {
                    Asset asset = site.getAsset(pageFile.getPath().substring(root.getPath().length()));
                    if (asset instanceof PageAsset) {
                        PageAsset pageAsset = (PageAsset) asset;
                        setImage(pageAsset.getThumbnail());
                        return;
                    }
                }
            }

            setImage(null);
        } catch (Exception ex) {
            ex.printStackTrace();
            setImage(null);
        }
    }
}
