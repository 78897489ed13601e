package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractSiteAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

/**
 * Display the navbar frame for the active site.
 *
 */
public class NavbarBuilderAction extends AbstractSiteAction {

    /**
     * Constructor.
     *
     * @param window
     * @param key
     */
    public NavbarBuilderAction(SiteBuilderWindow window, String key) {

        super(window, key);
    }

    /**
     * Make sure a site is open, then show the navbar frame and bring it to
     * the front.
     */
    public void actionPerformed(ActionEvent event) {

        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();

        // The frame is shown inside the callback given to ensureSiteOpened, so the active site is
        // read there rather than before the call.
        applicationFrame.ensureSiteOpened(applicationFrame, new Runnable() {

            public void run() {
                NavbarFrame.show(Site.getActiveSite());
                // Raises the frame when it was already open behind other windows.
                NavbarFrame.getInstance().toFront(); // Bring the frame to the front
            }
        });
    }
}
