package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JTextPane;

/**
 * Abstract superclass for the text clipboard actions (cut, copy, paste) of the text tool bar.
 * Each one hands the work to an editor kit action (its parent action) on the text pane of the
 * selected text element. A text element that is not being edited is put into edit mode first,
 * with all of its text selected when autoSelectAll says so, and left again afterwards.
 */
public abstract class AbstractAutoSelectTextAction extends AbstractTextAction {

    /**
     * Create an instance of the action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public AbstractAutoSelectTextAction( SiteBuilderWindow window, String key ) {
        super(window, key);
    }

    /**
     * Whether the whole text is selected before the parent action runs on a text element that is
     * not being edited, so that the action works on all of its text.
     *
     * @return true to select all the text of an element that is not in edit mode
     */
    protected abstract boolean autoSelectAll();

    /**
     * Returns the editor kit action that does the work on the text pane.
     *
     * @return the action run on the text pane
     */
    protected abstract Action getParentAction();

    /**
     * Enabled only when the selection is a single text element, whose text pane the parent action
     * works on.
     */
    public void selectedElementsChanged( Element[] elements ) {
        super.selectedElementsChanged(elements);
        setEnabled(getSelectedTextElement() != null);
    }

    /**
     * Runs the parent action on the text pane of the selected text element. The event passed on
     * has the text pane as its source, so the editor kit action works on that pane whatever has
     * the focus.
     */
    public void actionPerformed( ActionEvent e ) {
        TextElement text = getSelectedTextElement();
        if (text == null) {
            return;
        }

        boolean editMode = text.isEditMode();
        if (!editMode) {
            // The text pane has a caret and a selection only in edit mode.
            text.setEditMode(true);
            if (autoSelectAll()) {
                text.selectAll();
            }
        }
        try {
            JTextPane textPane = text.getTextPane();
            getParentAction().actionPerformed(new ActionEvent(textPane,
                ActionEvent.ACTION_PERFORMED,
                e != null ? e.getActionCommand() : null,
                e != null ? e.getWhen() : System.currentTimeMillis(),
                e != null ? e.getModifiers() : 0));
        } finally {
            // An element that was not being edited leaves edit mode again.
            if (!editMode) {
                text.setEditMode(false);
            }
        }
    }

    /**
     * Returns the only selected element when it is a text element, otherwise null.
     */
    private TextElement getSelectedTextElement() {
        Element[] elements = getSelectedElements();
        if (elements != null && elements.length == 1 && elements[0] instanceof TextElement) {
            return (TextElement)elements[0];
        }
        return null;
    }
}
