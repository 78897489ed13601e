/*
 * Enables an action only while exactly one element is selected, and keeps that element for
 * subclasses to read through getSelectedElement.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;

public abstract class AbstractSingleElementAction extends AbstractElementAction {
    protected Element element;

    public AbstractSingleElementAction( SiteBuilderWindow window, String key ) {
        super(window, key);
    }


    public void selectedElementsChanged( Element[] elements ) {
        // A null, empty or multi-element selection disables the action and clears the element, so
        // getSelectedElement returns null in those cases.
        if ((elements != null) && (elements.length == 1)) {
            setEnabled(true);
            element = elements[0];
        } else {
            setEnabled(false);
            element = null;
        }
    }

    public Element getSelectedElement() {
        return element;
    }

}
