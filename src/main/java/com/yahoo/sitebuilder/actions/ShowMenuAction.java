/*
 * A navbar toolbar action that drops down a popup menu of actions under its own button.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class ShowMenuAction extends AbstractPageAction {
    private JPopupMenu menu;

    public ShowMenuAction(SiteBuilderWindow window, String actionCommand, String prefix) {
        super(window, actionCommand);
        // The menu is built once from the prefix; for example, prefix page gives the key
        // menu.page.actions.
        menu = Util.getPopupMenu(window, "menu." + prefix + ".actions");
    }

    public void actionPerformed(ActionEvent ev) {
        JToolBar toolBar = NavbarFrame.getInstance().getToolBar();
        // Finds the button bound to this action, searching from the last toolbar item. It opens
        // the menu at that button's left edge, overlapping its bottom by 2 pixels; if no button
        // uses this action, nothing is shown.
        for (int i = toolBar.getComponentCount() - 1; i >= 0; i--) {
            Component c = toolBar.getComponent(i);
            if (c instanceof JButton && ((JButton) c).getAction() == this) {
                menu.show(c, 0, c.getSize().height - 2);
                break;
            }
        }
    }
}
