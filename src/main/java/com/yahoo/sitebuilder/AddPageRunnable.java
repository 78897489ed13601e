/*
 * Adds one loaded page to the application frame; DropAssetsThread queues it with
 * SwingUtilities.invokeLater so addPage runs on the Swing event thread.
 */
package com.yahoo.sitebuilder;

class AddPageRunnable implements Runnable
  {
  private final Page page;
  private final DropAssetsThread dropThread;
  AddPageRunnable(DropAssetsThread dropThread, Page page)
    {
    this.dropThread = dropThread;
    this.page = page;
    }

  public void run()
    {
    dropThread.dropListener.applicationFrame.addPage(page);
    }
  }
