package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/**
 * This class is responsible for showing a dialog
 * containing a page's HTML code and properties.
 *
 */

public class PageHtmlPropertiesAction extends AbstractPageAction {

	public PageHtmlPropertiesAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}
	public void actionPerformed(ActionEvent e) {
		// The active page is used without a null check, so this must run only while a page is
		// open.
		Page page = getActivePage();
		page.showHtmlPropertiesDialog();
	}
}
