/*
 * Starts a background thumbnail render for the current single selection, or for the active page
 * when there is no single selection. This only happens while the frame's updateThumbnails flag is
 * set.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Asset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ThumbnailActionListener implements ActionListener
  {
  final ApplicationFrame applicationFrame;
  ThumbnailActionListener(ApplicationFrame applicationFrame)
    {
    this.applicationFrame = applicationFrame;
    }

  public void actionPerformed(ActionEvent e)
    {
    try
      {
      if (applicationFrame.updateThumbnails)
        {
        Asset[] selection = applicationFrame.siteTree.getSelectedAssets();
        // Both an empty selection and a multiple selection give null, and null makes the
        // thumbnailer use the active page instead.
        Asset selectedAsset = selection != null && selection.length == 1 ? selection[0] : null;
        Page activePage = applicationFrame.getActivePage();
        new ThumbnailerThread(this, ApplicationFrame.THREAD_GROUP, "Thumbnailer", selectedAsset, activePage).start();
        }
      }
    finally
      {
      // pending is cleared on every path, including when thumbnails are off or starting the thread
      // throws.
      applicationFrame.pending = false;
      }
    }
  }
