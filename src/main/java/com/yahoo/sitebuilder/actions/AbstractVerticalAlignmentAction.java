/*
 * Applies one fixed vertical alignment to the selected alignable elements as undoable edits, and
 * shows as checked while every such element already has that alignment. It listens to
 * publishVerticalAlignment on the selected elements so that the checked state follows changes made
 * elsewhere, and it moves that listener as the selection changes. updateState runs after each
 * selection change, each watched property change and each apply.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.VerticalAlignmentEdit;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Abstract superclass for all actions that change the vertical alignment
 * property of an element.
 */
public abstract class AbstractVerticalAlignmentAction extends AbstractAlignmentAction implements PropertyChangeListener {
    private int alignment;
    /**
     * The previous selection array, kept to tell which elements gain or lose the listener on the
     * next change.
     */
    Element[] old;

    /**
     * Create an instance of the action.
     *
     * @param  window the source window
     * @param  key the action key
     * @param  alignment the vertical alignment this action applies
     */
    public AbstractVerticalAlignmentAction( SiteBuilderWindow window, String key, int alignment ) {
        super(window, key);
        this.alignment = alignment;
        setType(79);
    }

    private boolean contains( Element[] elements, Element element ) {
        for (int i = elements.length - 1; i >= 0; --i) {
            if (elements[i] == element) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the listener only from elements that leave the selection and adds it only to new
     * ones, so an element that stays selected keeps exactly one registration. Membership is
     * checked by identity through contains.
     */
    public void selectedElementsChanged( Element[] selected ) {

        // unhook the listener for elements
        if (old != null) {
            for (int i = 0; i < old.length; i++) {
                if (old[i].supportsTextAttributes() && old[i].isAlignable()) {
                    if ((selected == null) || !contains(selected, old[i])) {
                        old[i].removePropertyChangeListener("publishVerticalAlignment", this);
                    }
                }
            }
        }

        // call normally
        super.selectedElementsChanged(selected);

        // hook up the new listener
        if (selected != null) {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i].supportsTextAttributes() && selected[i].isAlignable()) {
                    if ((old == null) || !contains(old, selected[i])) {
                        selected[i].addPropertyChangeListener("publishVerticalAlignment", this);
                    }
                }
            }
        }
        old = selected;

        // initial state update
        updateState();
    }

    public void actionPerformed( ActionEvent e ) {
        Page page = ((SiteBuilderPageWindow)window).getActivePage();
        // Undo listening is paused while the alignment is set and explicit VerticalAlignmentEdit
        // entries are added. The finally block resumes it and adds what startUndoListening
        // returns, even if an update throws.
        page.stopUndoListening();
        try {
            Element[] elements = getSelectedAlignableElements();
            if (Element.checkEditProperties(elements)) {
                for (int i = 0; i < elements.length; ++i) {
                    int oldAlignment = elements[i].getPublishVerticalAlignment();
                    elements[i].setPublishVerticalAlignment(alignment);
                    page.getUndoManager().addEdit(
                        new VerticalAlignmentEdit(elements[i], oldAlignment, alignment));
                }
            }
            updateState();
        } finally {
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }

    public void propertyChange( PropertyChangeEvent e ) {
        updateState();
    }

    protected void updateState() {
        // The action is checked only when it is enabled, at least one element is selected, and
        // every alignable element that supports text attributes has this alignment. Other elements
        // are ignored, so a selection with none of those still counts as checked. For example,
        // with alignment 1 and two such elements at 1 and 2, the second one clears the flag.
        if (isEnabled()) {
            Element[] elements = getSelectedElements();
            boolean selected = (elements != null) && (elements.length != 0);
            if (elements != null) {
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i].supportsTextAttributes() && elements[i].isAlignable()) {
                        if (elements[i].getPublishVerticalAlignment() != alignment) {
                            selected = false;
                            break;
                        }
                    }
                }
            }
            setState(selected);
        } else {
            setState(false);
        }
    }
}
