package com.yahoo.sitebuilder.filemanager;

import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;

import java.awt.dnd.DropTarget;

/** DirectoryAssetIconView is an IconListCell class for a directory asset. */
public class DirectoryAssetIconView extends RelativePathAssetIconView {
    /**
     * Constructor DirectoryAssetIconView creates a new DirectoryAssetIconView
     * instance.
     *
     * @param fileManager the file manager that requests this view.
     * @param asset the directory asset which is rendered by this icon view.
     */
    public DirectoryAssetIconView(FileManager fileManager,
            DirectoryAsset asset) {
        super(fileManager, (RelativePathAsset) asset);
        // Each directory icon is its own drop target, and its listener from the file manager is
        // bound to this asset and this view.
        setDropTarget(new DropTarget(this, fileManager
                .createDropTargetListener(asset, this)));
    }

    /**
     * @see com.yahoo.sitebuilder.filemanager.IconListCell#doubleClicked()
     */
    public void doubleClicked() {
        // Navigates the file manager into this directory. The cast relies on the constructor
        // having been given a DirectoryAsset.
        getFileManager().setPath((DirectoryAsset) getAsset());
    }
}
