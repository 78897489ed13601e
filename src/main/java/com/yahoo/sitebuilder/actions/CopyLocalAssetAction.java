/*
 * Copies the single selected local asset, either a file or a directory, to a destination chosen in
 * a save dialog. The default destination is built in the source's own folder. A destination inside
 * the site that resolves to a non-local directory asset is rejected with the virtual-folder
 * warning. Otherwise FileManager.copy does the work.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.SaveAsDialog;
import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.File;

//-------------------------------- class CopyLocalAssetAction ------------------------------
/**
 * Action that copies a selected local asset
 */
public class CopyLocalAssetAction extends AbstractSiteAction{
  /**
   * Constructor
   * @param window the main site builder window
   * @param key the key to this action
   */
  public CopyLocalAssetAction(SiteBuilderWindow window, String key){
    super(window, key);
    // actionPerformed casts the window to SiteBuilderAssetWindow, so any other window is rejected
    // here rather than at the first click.
    if (!(window instanceof SiteBuilderAssetWindow))
      throw new IllegalArgumentException("window must be a SiteBuilderAssetWindow");
  }
  

  /**
   * Copies the selected local asset to a different place
   */
  public void actionPerformed(ActionEvent ev){
    Asset[] assets = ((SiteBuilderAssetWindow)window).getSelectedAssets();
    // Does nothing unless exactly one asset is selected. That asset is used as a LocalAsset to get
    // its file path.
    if(assets.length == 1){
      File src = ((LocalAsset)assets[0]).getLocalPath();
      boolean isDirectory = src.isDirectory();
      File dest;
      if(isDirectory)
        dest = SaveAsDialog.show(
                new File(src.getParentFile(), Util.msg("copy.default.destination", src.getName())),
                Util.msg("copy.dialog.directory.title"),
                Util.msg("copy.dialog.destination.label"),
                Util.msg("copy.dialog.directory.approve"),
                2);
      else{
        String ext = Util.getExtension(src);
        // A file with no extension passes null rather than an empty string to the dialog.
        if("".equals(ext))
          ext = null;
        dest = SaveAsDialog.show(
                new File(src.getParentFile(), Util.msg("copy.default.destination", src.getName())),
                Util.msg("copy.dialog.file.title"),
                Util.msg("copy.dialog.destination.label"),
                Util.msg("copy.dialog.file.approve"),
                ext);
      }
      // A null destination means the dialog was dismissed, so nothing is copied.
      if(dest != null){
        // if the destination is a virtual asset folder, then tell the user it can't be done and why
        Site site = Site.getActiveSite();
        if (site.isFileUnderSite(dest)) {
          // A directory destination is checked itself, while a file destination is checked through
          // its parent folder.
          Asset destAsset = site.getRelativePathAsset((dest.isDirectory() ? dest : dest.getParentFile()));
          if (destAsset != null && !(destAsset instanceof LocalDirectoryAsset)){
            FileManager.showVirtualFolderWarning((DirectoryAsset)destAsset);
            return;
          }
        }
        FileManager.copy(src, dest, false);
      }
    }
  }
}
