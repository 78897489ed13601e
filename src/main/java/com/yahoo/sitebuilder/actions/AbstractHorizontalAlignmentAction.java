package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.HorizontalAlignmentEdit;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base class for horizontal alignment actions.
 */
public abstract class AbstractHorizontalAlignmentAction extends AbstractAlignmentAction implements PropertyChangeListener {

    // --- INSTANCE MEMBERS ---

    private int alignment;
    /**
     * The selection from the previous callback, kept to work out which listeners to add and
     * remove.
     */
    Element[] old;                                    // elements last time

    /**
     * Constructs a new horizontal alignment action.
     *
     * @param window The application frame
     * @param action The action ID
     * @param align An integer constant that defines the alignment action
     */
    public AbstractHorizontalAlignmentAction(SiteBuilderWindow window, String action, int align) {
        super(window, action);
        alignment = align;
        setType(79);
    }

    /**
     * Compares by identity, and scan order does not matter.
     */
    private boolean contains(Element[] elements, Element element) {
        for (int i = elements.length - 1; i >= 0; i--) {
            if (elements[i] == element) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers this object as a property change listener on the selected
     * element(s). Also updates the state of this action to reflect the new
     * element selection state.
     *
     * @param selected An array representing the currently selected elements
     */
    public void selectedElementsChanged(Element[] selected) {
        // Un-register as property change listener from deselected elements
        if (old != null) {
            // Removal uses the same filter as registration, so only listeners that were added get
            // removed. Elements that are still selected keep theirs.
            for (int i = 0; i < old.length; i++) {
                if (old[i].supportsTextAttributes() &&
                    old[i].isAlignable() &&
                    (selected == null || !contains(selected, old[i]))) {
                    old[i].removePropertyChangeListener("publishHorizontalAlignment", this); //NOI18N
                }
            }
        }

        // Update this action according to the elements
        super.selectedElementsChanged(selected);

        // Register as property change listener on newly selected elements
        if (selected != null) {
            // Registers only newly selected eligible elements, so an element selected in both
            // calls is never registered twice.
            for (int i = 0; i < selected.length; i++) {
                if (selected[i].supportsTextAttributes() &&
                    selected[i].isAlignable() &&
                    (old == null || !contains(old, selected[i]))) {
                    selected[i].addPropertyChangeListener("publishHorizontalAlignment", this); //NOI18N
                }
            }
        }

        old = selected;

        // Update the state of this action
        updateState();
    }

    /**
     * Aligns all selected elements horizontally with the alignment
     * specified by this action.
     *
     * @param event the invoking event
     */
    public void actionPerformed(ActionEvent event) {
        Page page = ((SiteBuilderPageWindow) window).getActivePage();
        // Undo listening is paused so that each element's alignment edit is recorded explicitly.
        // The finally block always resumes listening and records its result, even if an element
        // throws.
        page.stopUndoListening();
        try {
            Element[] elements = getSelectedAlignableElements();
            // If this check fails, nothing changes, but the state is still refreshed and undo
            // listening still resumes.
            if (Element.checkEditProperties(elements)) {
                for (int i = 0; i < elements.length; i++) {
                    // Each element keeps its own previous alignment, so undo restores a mixed
                    // selection element by element.
                    int oldAlignment = elements[i].getPublishHorizontalAlignment();
                    elements[i].setPublishHorizontalAlignment(alignment);
                    page.getUndoManager().addEdit(new HorizontalAlignmentEdit(elements[i], oldAlignment, alignment));
                }
            }
            updateState();
        } finally {
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }

    /**
     * Called by the selected elements to notify this action of a property
     * change, which results in the state of this action being updated
     * to reflect the alignment of the element(s) in the selection.
     *
     * @param event The property change event
     */
    public void propertyChange(PropertyChangeEvent event) {
        updateState();
    }

    /**
     * Updates the state of this alignment action to reflect the alignment
     * of the element(s) in the selection.
     */
    protected void updateState() {
        // The state is true only when the action is enabled, the selection is non-empty, and every
        // eligible element already has this action's alignment. Ineligible elements are ignored.
        // For example, one eligible element with this alignment plus one ineligible element shows
        // the action as set.
        if (isEnabled()) {
            // Get the selected elements
            Element[] elements = getSelectedElements();
            boolean alignable = elements != null && elements.length != 0;
            // Check that all elements in the selection have the alignment
            // specified by this action
            if (elements != null) {
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i].supportsTextAttributes() &&
                        elements[i].isAlignable() &&
                        elements[i].getPublishHorizontalAlignment() != alignment) {
                        alignable = false;
                        break;
                    }
                }
            }
            setState(alignable);
        } else {
            setState(false);
        }
    }
}
