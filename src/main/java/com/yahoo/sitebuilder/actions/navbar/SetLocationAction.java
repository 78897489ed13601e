/*
 * Saves the selected navbar element's on-page position as the default location of its navbar
 * asset, then saves the navbar. actionPerformed stops silently unless a navbar element with a page
 * and an asset is selected, and then asks for confirmation. It stores the location, turns on the
 * asset's update-location flag and marks the navbar page modified. It then calls
 * SaveNavbarAction.saveNavbarPage with one runnable used for both success and failure, which
 * clears the flag and reactivates the page that was active.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractSingleElementAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.site.NavbarAsset;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Sets the default location of a navbar from the position of the selected
 * navbar element.
 */

public class SetLocationAction extends AbstractSingleElementAction {
	
	public SetLocationAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}
	
	/**
	 * Called when the action is performed.
	 */
    public void actionPerformed(ActionEvent event) {
        Element element = getSelectedElement();
        if (!(element instanceof NavbarElement)) {
            return;
        }
        NavbarElement navbar = (NavbarElement) element;
        if (navbar.getNavbarPage() == null) {
        	return;
        }
        final NavbarAsset asset = navbar.getNavbarPage().getNavbarAsset();
        if (asset == null) {
        	return;
        }

        int result = JOptionPane.showConfirmDialog((Component) window, 
        		Util.msg("navbar.confirm.setLocation", new String[]{asset.getName()}), 
        		Util.msg("warning"), JOptionPane.YES_NO_OPTION);
        if (result != JOptionPane.YES_OPTION) {
        	return;
        }

        Rectangle bounds = element.getElementBounds();
        final Page activePage = getActivePage();
        // Converts the element's top-left corner from its parent's coordinates to the active
        // page's. An element at (10,20) in a container placed at (100,50) on the page gives
        // (110,70).
        Point point = SwingUtilities.convertPoint(element.getParent(), 
        		bounds.x, bounds.y, activePage);
        asset.setDefaultLocation(point);
        asset.setUpdateLocation(true);
        navbar.getNavbarPage().setModified(true);

        // Passed as both afterAction and failedAction, so the flag is cleared whether or not the
        // save succeeds. It runs on the save worker, so the page switch goes through invokeLater.
        final Runnable action = new Runnable() {
        	public void run() {
    			asset.setUpdateLocation(false);
	    		SwingUtilities.invokeLater(new Runnable() {
	    			public void run() {
	    				Page[] pages = getWindow().getOpenPages();
	    				for (int i = 0; i < pages.length; i++) {
	    					// Pages are matched by asset identity, and the first match becomes
	    					// active.
	    					if (pages[i].getPageAsset() == activePage.getPageAsset()) {
	    						getWindow().setActivePage(pages[i]);
	    						break;
	    					}
	    				}
	    			}
	    		});
        	}
        };
        
        SaveNavbarAction.saveNavbarPage(
        		getWindow(),
        		navbar.getNavbarPage(), true, action, action);
    }
}
