/*
 * Previews the single page asset selected in an asset window. The page is loaded on a background
 * thread and then passed to PreviewAction.preview on the Swing event thread. The action's window
 * is passed along only when it is a page window, and null is passed otherwise.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.SwingUtilities;

public class PreviewPageAssetAction extends AbstractAction
{
    public PreviewPageAssetAction(SiteBuilderWindow window, String actionName)
    {
        super(window, actionName);
    }

    public void actionPerformed(ActionEvent e)
    {
        ApplicationFrame.getInstance();
        final Asset [] selected = ((SiteBuilderAssetWindow)window).getSelectedAssets();
        // Nothing happens unless exactly one asset is selected and that asset is a page asset.
        if (selected == null || selected.length != 1 || !(selected[0] instanceof PageAsset))
        {
            return;
        }
        
        new Thread(ApplicationFrame.THREAD_GROUP, "Previewer")
        {
            public void run()
            {
                try
                {
                    // Loading can be slow and can throw IOException, so it runs off the event
                    // dispatch thread.
                    final Page page = ((PageAsset)selected[0]).getPage(true, true, Util.getActiveWindow());
                    // preview works with the window's wait cursor and the message manager, so the
                    // call is queued back onto the event dispatch thread.
                    SwingUtilities.invokeLater(new Runnable()
                                 {
                                    public void run()
                                    {
                                        PreviewAction.preview(PreviewPageAssetAction.this.window instanceof SiteBuilderPageWindow? (SiteBuilderPageWindow)PreviewPageAssetAction.this.window: null, page);
                                    }
                                 });
                }
                catch (IOException ex)
                {
                    // A load failure is reported and no preview is started.
                    Util.reportException(ex);
                }
            }
        }.start();
    }
}
