/*
 * Represents an asset known only by an HREF: it has no local file or server path, is never
 * publishable, and equality, hash code and ID all come from the HREF.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.ServerFile;

import java.io.File;

/**
 * Represents an asset that isn't published to the presentation server
 */
public class ExternalAsset extends AbstractAsset {

    private HREF href;

    public ExternalAsset(Site parent, String staticURL) {
        this(parent, new StaticHREF(staticURL));
    }

    public ExternalAsset(Site parent, HREF href) {
        super(parent);
        this.href = href;
    }

    @Override
    public String getDescriptor() {
        // Link string with no context; since getLocalPath is null, getDisplayPath and getName also
        // end up using this string.
        return href.getLinkString(null);
    }

    @Override
    public File getLocalPath() {
        return null;
    }

    @Override
    public HREF getHREF() {
        return href;
    }

    @Override
    public HREF getDisplayHREF() {
        return href;
    }

    @Override
    public ServerFile getBestPath() {
        return null;
    }

    @Override
    public boolean isPublishable() {
        return false;
    }

    @Override
    public String getAssetID() {
        // Replaces the package prefix of the class name with "%", giving IDs such as
        // "%ExternalAsset:" followed by the link.
        String name = Util.changestr("com.yahoo.sitebuilder.site.", getClass().getName(), "%");
        return name + ":" + getHREF().getLinkString(null);
    }

    @Override
    public int hashCode() {
        return href.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so an ExternalAsset and an ExternalImageAsset with equal
        // HREFs are not equal.
        return o != null && getClass() == o.getClass() && href.equals(((ExternalAsset) o).getHREF());
    }
}
