package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;

/**
 * Enabled only when the selection is non-empty and every element is linkable. A single
 * non-linkable element disables the action.
 */
public abstract class AbstractLinkableAction extends AbstractElementAction {

    /**
     * Creates a new action.
     *
     * @param window The application frame
     * @param action The action ID
     */
    public AbstractLinkableAction(SiteBuilderWindow window, String action) {
        super(window, action);
    }
    
    /**
     * This override makes sure that all of the selected elements are linkable
     * elements. 
     */
    public void selectedElementsChanged(Element[] elements) {
        // The base class stores the selection and sets enabled first. This method then overrides
        // the enabled state.
        super.selectedElementsChanged(elements);
        
        if (elements != null && elements.length > 0) {
            for (int i = 0; i < elements.length; i++) {
                if (!elements[i].isLinkable()) {
                    setEnabled(false);
                    return;
                }
            }
            
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }
}
