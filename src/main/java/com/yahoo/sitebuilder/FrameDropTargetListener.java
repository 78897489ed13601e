/*
 * Accepts drags of site assets onto the application frame as copies and rejects any other data. On
 * drop it reads the asset array, asks for confirmation when many assets arrive, and starts a
 * DropAssetsThread to load them. The drop is reported as complete before any page has loaded.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Asset;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.util.ArrayList;

import javax.swing.JOptionPane;

class FrameDropTargetListener extends DropTargetAdapter
  {
  final ApplicationFrame applicationFrame;
  FrameDropTargetListener(ApplicationFrame applicationFrame)
    {
    this.applicationFrame = applicationFrame;
    }

  public void dragEnter(DropTargetDragEvent e)
    {
    // Only the asset array flavor is accepted, and only as a copy; any other transfer is refused
    // while it is still being dragged.
    if (e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR))
      {
      e.acceptDrag(DnDConstants.ACTION_COPY);
      }
    else
      {
      e.rejectDrag();
      }
    }

  public void drop(DropTargetDropEvent e)
    {
    boolean success = false;
    try
      {
      if (e.isDataFlavorSupported(Asset.ASSET_ARRAY_DATA_FLAVOR))
        {
        e.acceptDrop(DnDConstants.ACTION_COPY);
        try
          {
          new ArrayList();
          Asset[] assets = (Asset[])e.getTransferable().getTransferData(Asset.ASSET_ARRAY_DATA_FLAVOR);
          // More than ten assets needs explicit confirmation: with 11 assets a warning naming 11
          // is shown, while exactly 10 goes straight through.
          if (assets.length > 10)
            {
            int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                       Util.msg("drop.many.objects.warning", new Object[] {new Integer(assets.length)}),
                                                       Util.msg("warning"),
                                                       JOptionPane.OK_CANCEL_OPTION,
                                                       JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.OK_OPTION)
              {
              // Returning here still runs the finally block, so the drop ends with success false.
              return;
              }
            }

          // Loading runs on a separate thread, so this handler returns without waiting for any
          // page to load.
          new DropAssetsThread(this, ApplicationFrame.THREAD_GROUP, "DropTarget", assets).start();
          success = true; 
          }
        catch (Exception ex)
          {
          // Any failure while reading the transfer data is printed, and success stays false.
          ex.printStackTrace();
          }
        }
      }
    finally
      {
      // dropComplete runs on every path, reporting true only after the loader thread has started.
      e.dropComplete(success);
      }
    }
  }
