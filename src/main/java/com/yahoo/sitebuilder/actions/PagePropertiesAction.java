package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/**
 * This class is responsible for displaying
 * the properties associated with a page.
 *
 */

public class PagePropertiesAction extends AbstractPageAction {

	public PagePropertiesAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}
	public void actionPerformed(ActionEvent e) {
		// No null check on the active page: this must run only while a page is open.
		Page page = getActivePage();
		page.showPropertiesDialog();
	}
}
