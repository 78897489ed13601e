/*
 * Loads the pages among dropped assets on a background thread and passes each loaded page to the
 * event thread. Assets that are not PageAsset instances are skipped. Pages are queued one at a
 * time as they load, so earlier pages can appear before later ones finish loading.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;

import java.io.IOException;

import javax.swing.SwingUtilities;

class DropAssetsThread extends Thread
  {
  private final Asset[] assets;
  final FrameDropTargetListener dropListener;
  DropAssetsThread(FrameDropTargetListener dropTargetListener, ThreadGroup threadGroup, String name, Asset[] assets)
    {
    super(threadGroup, name);
    dropListener = dropTargetListener;
    this.assets = assets;
    }

  public void run()
    {
    try
      {
      for (int i = 0; i < assets.length; i++)
        {
        if (assets[i] instanceof PageAsset)
          {
          // A false result from checkPageLoad ends the whole loop, so the remaining assets are not
          // loaded either.
          if (!dropListener.applicationFrame.checkPageLoad(((PageAsset)assets[i]).getLocalPath()))
            {
            return;
            }
          Page page = ((PageAsset)assets[i]).getPage(true, true, dropListener.applicationFrame);
          SwingUtilities.invokeLater(new AddPageRunnable(this, page));
          }
        }
      }
    catch (IOException e)
      {
      // An IOException from any page also abandons the rest of the array; pages already queued are
      // still added.
      Util.reportException(e);
      }
    }
  }
