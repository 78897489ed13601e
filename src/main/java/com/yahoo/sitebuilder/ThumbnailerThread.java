/*
 * Renders a preview thumbnail on a background thread and posts it to the event thread through
 * ThumbnailUpdateRunnable. The active page is used when there is no asset; otherwise page, navbar
 * and image assets each have their own route. Other asset types, and any failure, yield no icon.
 * The result is posted even without an icon, so the pane always gets updated.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

class ThumbnailerThread extends Thread
  {
  final Asset asset;
  final ThumbnailActionListener listener;
  private final Page activePage;
  ThumbnailerThread(ThumbnailActionListener thumbnailActionListener, ThreadGroup threadGroup, String name, Asset asset, Page activePage)
    {
    super(threadGroup, name);
    listener = thumbnailActionListener;
    this.asset = asset;
    this.activePage = activePage;
    }

  public void run() 
    {
    // The flag is checked again here because it may have been cleared after the listener started
    // this thread; if it was, nothing is posted.
    if (listener.applicationFrame.updateThumbnails)
      {
      String errorMessage = Util.msg("site.thumbnail.error");
      Icon icon = null;
      try 
        {
        // The thumbnail fits inside the pane minus 8 pixels on each axis and is never below 1; a
        // 300-pixel-wide pane gives 292, a 5-pixel one gives 1.
        int width = Math.max(1, listener.applicationFrame.previewPane.getWidth() - 8);
        int height = Math.max(1, listener.applicationFrame.previewPane.getHeight() - 8);
        if (asset == null && activePage != null)
          {
          Image image = activePage.createThumbnail(width, height);
          if (image != null)
            {
            icon = new AdvancedImageIcon(image);
            }
          }
        else if (asset instanceof PageAsset)
          {
          Image image = ((PageAsset)asset).getThumbnail(width, height);
          if (image != null)
            {
            icon = new AdvancedImageIcon(image);
            }
          }
        else if (asset instanceof NavbarAsset)
          {
          Image image = ((NavbarAsset)asset).getThumbnail(width, height);
          if (image != null)
            {
            icon = new AdvancedImageIcon(image);
            }
          }
        else if (asset instanceof ImageAsset)
          {
          Dimension size = asset.getBestPath().getImageSize();
          // An unknown size, or one of a million pixels or more, skips loading: 1000 by 1000 is
          // rejected while 999 by 1000 is scaled down.
          if (size == null || size.width * size.height >= 1000000)
            {
            errorMessage = Util.msg("site.thumbnail.large.image");
            }
          else
            {
            Image image = ((ImageAsset)asset).getImage();
            if (image != null)
              {
              icon = new AdvancedImageIcon(Util.createThumbnail(image, width, height));
              }
            }
          }
        }
      catch (Exception ex) 
        {
        // After an exception the icon stays null and the error text stays at its current value,
        // which is the generic message unless the large-image message was already set.
        ex.printStackTrace();
        }

      final String finalError = errorMessage;
      final Icon finalIcon = icon;
      SwingUtilities.invokeLater(new ThumbnailUpdateRunnable(this, finalIcon, finalError));
      }
    }
  }
