package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.io.ServerFile;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.swing.Icon;

/**
 * An item of a site, either a file under the site root or an external reference, as seen by the
 * asset lists, publishing and drag and drop.
 */
public interface Asset {

    /**
     * Flavor used to transfer arrays of assets by drag and drop.
     */
    public static final DataFlavor ASSET_ARRAY_DATA_FLAVOR = ObjectTransferable.getDataFlavor(Asset[].class);
    /**
     * Icon sizes in pixels; image assets use them as the thumbnail's width and height.
     */
    public static final int        SMALL_ICON              = 16;
    public static final int        LARGE_ICON              = 48;
    /**
     * QUALITY_FAST gives a stock icon, and QUALITY_BEST may render the asset itself. These values
     * differ from the icon sizes, so swapping size and quality fails validation.
     */
    public static final int        QUALITY_FAST            = 2;
    public static final int        QUALITY_BEST            = 3;

    /**
     * retrieve the site to which this asset belongs
     */
    public Site getSite();

    /**
     * @return true if this asset should not ordinarily show up in the asset list
     */
    public boolean isHidden();

    /**
     * @return true if this asset should be autodeleted when it is no longer needed
     */
    public boolean isAutoDelete();

    /**
     * @return true if this asset should not appear in an export package; e.g. jar files, jsp templates and other
     *         non-SiteBuilder files
     */
    public boolean isSystem();

    /**
     * @return true for assets that can be published directly to the presentation server and false if the asset will be
     *         published as a dependency of some other asset; e.g. include files
     */
    public boolean isPublishable();

    /**
     * @return the name of the asset; this is a filename without a leading path
     */
    public String getName();

    /**
     * publishing an asset may involve more than just uploading it; for example, HTML assets must be flattened and/or
     * transformed before they're uploaded. For that reason, this method generally passes the responsibility for the
     * actual publish action to the Asset while the PublishWizard handles only the more generic bits.
     * 
     * @param context specifies which presentation server to publish to
     * @param errorParent the parent component of any generated error messages
     * @param progress provides a callback for asynchronous operations
     * @return an action that can be run or canceled by other parts of the system.
     */
    public AsynchronousAction getPublishAction(PublishContext context, Component errorParent,
                                               ProgressTracker progress);

    /**
     * @return the client-side representation of this asset
     */
    public File getLocalPath();

    /**
     * Return a string suitable for use in asset listings, etc
     * 
     * @return the filename for assets in a local directory of the site and the url string for external assets
     */
    public String getDescriptor();

    /**
     * Return a string suitable for display in windows, asset lists and the like. This method differs from
     * getDescriptor() in that it represents the asset as if it was going to be published.
     * 
     * @return an absolute url for external assets, a site-relative path for published assets and null for unpublished
     *         assets
     */
    public String getDisplayPath();

    /**
     * @return makes a best effort to find the asset's HREF. If the asset is is found on the publish server, the HREF is
     *         a relative path, otherwise it is an absolute reference to the asset's location on the filestore
     */
    public HREF getHREF();

    /**
     * @return makes a best effort to find the asset's HREF. If the asset is is found on the publish server, the HREF is
     *         a relative path, otherwise it is an absolute reference to the asset's location on the filestore
     */
    public HREF getDisplayHREF();

    /**
     * @return a reference to this asset on the filestore under publish workspace
     */
    public ServerFile getBestPath();

    /**
     * @return an ID that uniquely identifies this asset within a site, but NOT globally.
     */
    public String getAssetID();

    /**
     * Some assets are defined in terms of other assets. The PublishWizard uses this as a hint for automatically
     * selecting assets that should be published concurrently.
     * 
     * @return the assets upon which this asset directly depends.
     */
    public Asset[] getDependencies(PublishContext context, Component errorParent) throws IOException;

    /**
     * show the context menu on the specified component default shows a generic menu; but may be overridden to show a
     * more specific context menu.
     */
    public void showPopupMenu(Component parent, int x, int y);

    /**
     * memberName is given without a site code; implementations add it. Returns null unless the
     * last recorded publish has the same member, site and context.
     */
    public Date getLastPublishDate(String memberName, PublishContext context);

    /**
     * Records the current time as the publish time for the current member, site and context.
     */
    public void updateLastPublishDate(PublishContext context);

    /**
     * Null unless the last recorded update was made with the same member, site and context.
     */
    public Date getServerLastModifiedDate(PublishContext context);

    /**
     * date is in milliseconds since the epoch; implementations store it keyed by member, site and
     * context.
     */
    public void updateServerLastModifiedDate(PublishContext context, long date);

    /**
     * Prepare to update asset references. Prepares for the asset rename, delete and move operations. This should return
     * the set of paths to the asset files which were rewritten. Or null if none were changed.
     * 
     * @param deleted Assets to be deleted.
     * @param renamedSrc Assets at the source of a rename right before the rename occured.
     * @param renamedDest Assets at the destination of a rename after the rename occured.
     * @param updated Assets which were modified. The physical assets where overwritten.
     * @return The set of changed file paths or null.
     */
    public Set<String> prepareUpdatedAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest,
                                                     Asset[] updated) throws IOException;

    /**
     * common tasks for finishing updating asset references.
     * 
     * @throws IOException
     *             if the container asset fails to be written.
     */
    public void commitUpdatedAssetReferences() throws IOException;

    /**
     * common tasks for aborting updating asset references.
     */
    public void cancelUpdatingAssetReferences();

    /**
     * return the icon for the asset
     * 
     * @param size Asset.SMALL_ICON or Asset.LARGE_ICON
     * @param quality Asset.QUALITY_FAST or Asset.QUALITY_BEST
     */
    public Icon getIcon(int size, int quality);

    /**
     * Capability flags; AbstractAsset starts them all true and the setters store the value without
     * any checks.
     */
    public boolean isCopyable();

    public void setCopyable(boolean copyable);

    public boolean isMovable();

    public void setMovable(boolean movable);

    public boolean isDeletable();

    public void setDeletable(boolean deletable);

    public boolean isRenamable();

    public void setRenamable(boolean renamable);

}
