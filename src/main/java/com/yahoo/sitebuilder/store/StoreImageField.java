/*
 * Holds a store field whose raw value is an image-link string. The text after "src=" is taken as
 * the URL, and its last character is dropped. The file name is then resolved against the active
 * site's store image folder to find an ImageAsset.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;

public class StoreImageField extends StoreLinkableField {

    public StoreImageField(String name, Object value) {
        super(name, value);
    }

    public Object getValue() {
        if (value == null) {
            return null;
        }
        String url = parseImageLink((String) value);
        if (url == null) {
            return null;
        }
        // For example, "<img src=a/b.gif>" gives "a/b.gif", then "/b.gif", which keeps the slash,
        // so the lookup is STORE_IMAGE_PATH + "/b.gif".
        url = url.substring(url.lastIndexOf("/"));
        String relativePath = Site.STORE_IMAGE_PATH + url;
        Asset asset = Site.getActiveSite().getAsset(relativePath);
        if (asset != null && asset instanceof ImageAsset) {
            return (ImageAsset) asset;
        }
        return null;
    }
    
    String getURLLink() {
        if (value == null) {
            return null;
        }
        return parseImageLink((String) value);
    }

    private String parseImageLink(String imageLink) {
        // parse image link string to get image url
        if (imageLink == null || imageLink.equals("")) {
            return null;
        }
        String url = imageLink.substring(imageLink.indexOf("src=") + "src=".length());
        return url.substring(0, url.length() - 1);
    }
}
