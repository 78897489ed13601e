package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.PreferencesDialog;

import java.awt.event.ActionEvent;

/**
 * Action to bring up the preferences dialog.
 */
public class PreferencesAction extends AbstractAction {

    public PreferencesAction(SiteBuilderWindow window, String action) {
        super(window, action);
    }

    /**
     * Shows the preferences dialog with its first tab selected.
     */
    public void actionPerformed(ActionEvent event) {
        new PreferencesDialog(ApplicationFrame.getInstance(), null).setVisible(true);
    }
}
