package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;

import java.beans.PropertyChangeListener;

/**
 * Base class for alignment actions.
 */
public abstract class AbstractAlignmentAction extends AbstractTextToggleAction implements PropertyChangeListener {

    // --- INSTANCE MEMBERS ---

    /**
     * Constructs a new alignment action.
     *
     * @param window The application frame
     * @param action The action ID
     */
    public AbstractAlignmentAction(SiteBuilderWindow window, String action) {
        super(window, action);
    }

    /**
     * Enables this action if at least one selected element is alignable.
     * 
     * @param selected The selected elements
     */
    public void selectedElementsChanged(Element[] selected) {
        // A null or empty selection disables the action. Otherwise a single alignable element is
        // enough to enable it, even in a mixed selection.
        if (selected == null || selected.length < 1) {
            setEnabled(false);
        } else {
            boolean alignableElementFound = false;
            for (int i = 0; i < selected.length; i++) {
                if (selected[i].isAlignable()) {
                    alignableElementFound = true;
                    break;
                }
            }
            if (alignableElementFound) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    }
}
