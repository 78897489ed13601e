package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;

/**
 * Base class for SiteBuilder actions that operate on two or more elements.
 */
public abstract class AbstractMultipleElementAction extends AbstractElementAction {

    /**
     * Creates a new action.
     *
     * @param window The application frame
     * @param action The action ID
     */
    public AbstractMultipleElementAction(SiteBuilderWindow window, String action) {
        super(window, action);
    }

    /**
     * Enables this action if two or more elements are selected.
     *
     * @param elements An array representing the currently selected elements
     */
    public void selectedElementsChanged(Element[] elements) {
        // At least two elements are needed, so a single selected element disables the action. The
        // base class method is not called here.
        setEnabled(elements != null && elements.length > 1);
    }
}
