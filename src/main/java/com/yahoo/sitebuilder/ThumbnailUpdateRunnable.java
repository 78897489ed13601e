/*
 * Runs on the event thread to apply a finished thumbnail to the preview pane. Before applying it,
 * the code checks that the selection still matches the asset the thumbnail was made for. A stale
 * result is discarded, and the pane reverts to the plain title and shows a message instead of an
 * image.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

class ThumbnailUpdateRunnable implements Runnable
  {
  private final Icon icon;
  private final String error;
  private final ThumbnailerThread thumbnailer;

  ThumbnailUpdateRunnable(ThumbnailerThread thumbnailer, Icon icon, String error)
    {
    this.thumbnailer = thumbnailer;
    this.icon = icon;
    this.error = error;
    }

  public void run()
    {
    Asset[] selection = thumbnailer.listener.applicationFrame.siteTree.getSelectedAssets();
    DockPanel.TitledPane titledPane = (DockPanel.TitledPane)SwingUtilities.getAncestorOfClass(DockPanel.TitledPane.class, thumbnailer.listener.applicationFrame.previewPane);
    // The icon applies only if nothing is selected and the thumbnail was for no asset, or if the
    // one selected asset is the same object as the thumbnailer's asset. A selection that changed
    // while rendering, or a multiple selection, takes the else branch.
    if (thumbnailer.asset == null && (selection == null || selection.length == 0) ||
        selection != null && selection.length == 1 && selection[0] == thumbnailer.asset)
      {
      // The path title is used only when an image exists; the first character of the relative path
      // is dropped before it is inserted.
      String title = icon != null && thumbnailer.asset instanceof RelativePathAsset ?
        Util.msg("preview.path.title", new String[] {((RelativePathAsset)thumbnailer.asset).getRelativePath().substring(1)}) :
        Util.msg("preview");
      titledPane.setTitle(title);
      thumbnailer.listener.applicationFrame.previewPane.setIcon(icon);
      }
    else
      {
      titledPane.setTitle(Util.msg("preview"));
      thumbnailer.listener.applicationFrame.previewPane.setIcon(null);
      }

    // Without an icon, the text is the empty message for no asset or a directory, and the
    // thumbnailer's error text otherwise; with an icon, any leftover text is cleared.
    if (thumbnailer.listener.applicationFrame.previewPane.getIcon() == null)
      {
      thumbnailer.listener.applicationFrame.previewPane.setText(thumbnailer.asset == null || thumbnailer.asset instanceof DirectoryAsset ?
                                                        Util.msg("site.thumbnail.empty") : error);
      }
    else if (thumbnailer.listener.applicationFrame.previewPane.getText() != null)
      {
      thumbnailer.listener.applicationFrame.previewPane.setText(null);
      }
    }
  }
