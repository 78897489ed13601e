/*
 * Refreshes the active site on a background thread named SiteRefresher, showing the application
 * frame's wait cursor while the refresh runs.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

public class RefreshSiteAction extends AbstractSiteAction
{
    public RefreshSiteAction(SiteBuilderWindow window, String actionName)
    {
        super(window, actionName);
    }

    public void actionPerformed(ActionEvent e)
    {
        ApplicationFrame.getInstance().waitCursorUp();
        new Thread(ApplicationFrame.THREAD_GROUP, "SiteRefresher")
        {
            public void run()
            {
                try
                {
                    Site.getActiveSite().refresh();
                }
                finally
                {
                    // In finally so the wait cursor comes down even if the refresh throws.
                    ApplicationFrame.getInstance().waitCursorDown();
                }
            }
        }.start();
    }
}
