package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.AddOnDialog;

import java.awt.event.ActionEvent;

/**
 * Shows the add-ons dialog. It is always enabled: the dialog needs no open page, since it follows
 * the active page itself and enables its Insert button and add-on icons only while one is open.
 */
public class AddOnsAction extends AbstractAction {

    public AddOnsAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e) {
        // The dialog is shared and non-modal, so showing it again brings the open one forward.
        AddOnDialog.showDialog();
    }
}
