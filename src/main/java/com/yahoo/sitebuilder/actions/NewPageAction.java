package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.NewPageDialog;

import java.awt.event.ActionEvent;

/**
 * Invoked when the 'New Page' (with template) menu item is selected: shows the new-page dialog,
 * where the user picks the template the page is made from.
 */
public class NewPageAction extends AbstractAction {

    public NewPageAction (SiteBuilderWindow frame, String actionId) {
        super (frame, actionId);
    }

    /**
     * Invoked when an action occurs.
     */
    public void actionPerformed (ActionEvent action_event) {
        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance ();
        // As for a page without a template, a site must be open first: the dialog shows at once
        // when one is, otherwise after the user has created or opened a site.
        Runnable afterAction = new Runnable() {
            public void run() {
                NewPageDialog.show(applicationFrame);
            }
        };

        applicationFrame.ensureSiteOpened (applicationFrame, afterAction, null, afterAction, Util.msg ("no.site.message"),
            "context.no.site.open.warning");
    }
}
