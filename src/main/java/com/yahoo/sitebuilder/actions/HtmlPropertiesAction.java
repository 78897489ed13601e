package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;

import java.awt.event.ActionEvent;

/**
 * Handler for the html properties menu item to display and edit HTML properties.
 *
 */
public class HtmlPropertiesAction extends AbstractSingleElementAction {

    /**
     * HtmlPropertiesAction Constructor.
     */
    public HtmlPropertiesAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    // general action handler
    public void actionPerformed(ActionEvent ae) {
        Element selectedElement = getSelectedElement();
        // The HTML dialog opens only when the selected element's checkEditProperties returns true;
        // otherwise nothing happens.
        if (selectedElement.checkEditProperties()) {
            selectedElement.showHtmlDialog();
        }
    }
}
