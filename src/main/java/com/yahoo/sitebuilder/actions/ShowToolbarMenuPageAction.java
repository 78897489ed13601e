/*
 * A page action that opens a popup menu of actions under its own button on the main application
 * toolbar. The menu is built when the action is constructed, from the message text for
 * menu.<command>.actions.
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

public class ShowToolbarMenuPageAction extends AbstractPageAction {
    private JPopupMenu menu;

    public ShowToolbarMenuPageAction(SiteBuilderWindow window, String actionCommand) {
        super(window, actionCommand);
        menu = Util.createPopupMenu(window, Util.msg("menu." + actionCommand + ".actions"));
    }

    public void actionPerformed(ActionEvent ev) {
        JToolBar toolBar = ApplicationFrame.getInstance().getToolBar();
        // Scans from the last toolbar item for the button bound to this action; if none matches,
        // no menu appears.
        for (int i = toolBar.getComponentCount() - 1; i >= 0; i--) {
            Component c = toolBar.getComponent(i);
            if (c instanceof JButton && ((JButton) c).getAction() == this) {
                menu.show(c, 0, c.getSize().height - 2);
                break;
            }
        }
    }
}
