/*
 * Creates a new page from the blank template after making sure a site is open.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.templates.TemplateFactory;

import java.awt.event.ActionEvent;

/**
 * Invoked when the 'New Page Without Template' menu item is selected.
 */
public class NewPageWithoutTemplateAction extends AbstractAction {

    public NewPageWithoutTemplateAction (SiteBuilderWindow frame, String actionId) {
        super (frame, actionId);
    }

    /**
     * Invoked when an action occurs.
     */
    public void actionPerformed (ActionEvent action_event) {
        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance ();
        // The same runnable fills two slots of ensureSiteOpened, so whichever of those slots it
        // runs creates the blank page; the third slot gets null.
        Runnable afterAction = new Runnable() {
            public void run() {
                TemplateFactory.getTemplate("blank").create();
            }
        };

        applicationFrame.ensureSiteOpened (applicationFrame, afterAction, null, afterAction, Util.msg ("no.site.message"),
            "context.no.site.open.warning");
    }
}
