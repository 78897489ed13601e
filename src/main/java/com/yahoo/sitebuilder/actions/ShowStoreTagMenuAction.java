/*
 * Shows a popup of actions under this action's button on the main application toolbar, and builds
 * the menu the first time it is needed.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class ShowStoreTagMenuAction extends AbstractPageAction {
    private String menuKey;
    private JPopupMenu menu;

    public ShowStoreTagMenuAction(SiteBuilderWindow window, String actionCommand) {
        super(window, actionCommand);
        // The key is derived from the action command, so storeTags gives menu.storeTags.actions;
        // the message text for that key is what createPopupMenu receives.
        menuKey = "menu." + actionCommand + ".actions";
    }

    public void actionPerformed(ActionEvent ev) {
        // Built on the first click rather than in the constructor, then reused for later clicks.
        if (menu == null) {
            menu = Util.createPopupMenu(window, Util.msg(menuKey));
        }

        JToolBar toolBar = ApplicationFrame.getInstance().getToolBar();
        // Searches from the last toolbar item for the button bound to this action and drops the
        // menu 2 pixels above its bottom edge; nothing is shown if no button matches.
        for (int i = toolBar.getComponentCount() - 1; i >= 0; i--) {
            Component c = toolBar.getComponent(i);
            if (c instanceof JButton && ((JButton) c).getAction() == this) {
                menu.show(c, 0, c.getSize().height - 2);
                break;
            }
        }
    }
}
