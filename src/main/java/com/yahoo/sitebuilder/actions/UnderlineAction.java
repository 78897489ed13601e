/*
 * Toggles underlining on the selected text elements and keeps the toggle's checked state in step
 * with the selection. When exactly one TextElement is selected, the action listens to its editMode
 * property and, while it is in edit mode, to its caret and document events. Every such event, a
 * selection change or an underline change calls updateState, which queues one shared task on the
 * event dispatch thread to recompute the state. actionPerformed inverts the combined underline
 * state across the selection and records the change on the page's undo manager.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextAttributeSupport;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UnderlineAction extends AbstractTextToggleAction
    implements CaretListener, DocumentListener, PropertyChangeListener
{
    public static boolean ignoreActionEvent;

    /**
     * Shared task queued by updateState; it recomputes the toggle from the current selection,
     * giving false whenever the action is disabled.
     */
    Runnable runnable = new Runnable() {
            public void run() {
                setState(isEnabled() && isUnderline());
            }
        };
    public UnderlineAction(SiteBuilderWindow window, String name)
    {
        super(window, name);
    }

    /**
     * runnable is assigned only after the superclass constructor returns, so a call made during
     * that constructor finds it null and does nothing.
     */
    public void updateState()
    {
        // Refresh the toggle state later on the event dispatch thread.
        if (runnable != null) {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Returns false for a null or empty selection. Otherwise it is true unless some element that
     * supports text attributes is not underlined; other elements are skipped, so a selection where
     * none support text attributes gives true. Example: an underlined text element plus an image
     * gives true, while underlined plus plain text gives false and stops the loop at the plain
     * one.
     */
    public boolean isUnderline()
    {
        Element[] elements = getSelectedElements();
        if (elements == null || elements.length == 0) {
            return false;
        }

        boolean underline = true;
        for (int i=0; i < elements.length; i++) {
            if (elements[i].supportsTextAttributes()) {
                underline = underline &&
                    ((TextAttributeSupport) elements[i]).isUnderline();
                if (!underline) {
                    break;
                }
            }
        }
        return underline;
    }

    public void setUnderline(TextAttributeSupport text, boolean u)
    {
        text.setUnderline(u);
        // Each call queues a refresh, so changing several elements queues several runs, each of
        // which recomputes from the current selection.
        updateState();
    }

    /**
     * Registered only for editMode on a single selected TextElement. Entering edit mode attaches
     * the caret and document listeners so that typing and caret moves refresh the toggle; leaving
     * edit mode detaches them.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        assert(evt.getPropertyName().equals("editMode"));
        Element[] elements = getSelectedElements();
        if (elements == null ||
            elements.length != 1 ||
            !(elements[0] instanceof TextElement)) {
            return;
        }

        TextElement e = (TextElement) elements[0];

        if (((Boolean)evt.getNewValue()).booleanValue()) {
            e.addCaretListener(this);
            e.addDocumentListener(this);
        } else {
            e.removeCaretListener(this);
            e.removeDocumentListener(this);
        }
        updateState();
    }

    /**
     * Selection from the previous selectedElementsChanged call, kept so the listeners added then
     * can be removed.
     */
    Element[] old;

    public void selectedElementsChanged(Element[] elements)
    {
        // Listeners are removed from the old selection before the new one is stored, so the
        // element leaving the selection stops notifying this action.
        if (old != null &&
            old.length == 1 &&
            old[0] instanceof TextElement) {
            old[0].removePropertyChangeListener("editMode", this);
            ((TextElement) old[0]).removeCaretListener(this);
            ((TextElement) old[0]).removeDocumentListener(this);
        }
        super.selectedElementsChanged(elements);
        old = elements;
        if (elements != null &&
            elements.length == 1 &&
            elements[0] instanceof TextElement) {
            elements[0].addPropertyChangeListener("editMode", this);

            // Caret and document listeners are added right away only if the element is already in
            // edit mode; otherwise propertyChange adds them when edit mode turns on.
            if (((TextElement)elements[0]).isEditMode()) {
                ((TextElement) elements[0]).addCaretListener(this);
                ((TextElement) elements[0]).addDocumentListener(this);
            }
        }
        updateState();
    }


    public void actionPerformed(ActionEvent e)
    {
        Page page = getActivePage();
        // Undo listening is stopped while the attributes change; the value returned by
        // startUndoListening is then added to the page's undo manager as a single edit.
        page.stopUndoListening();

        // The state is read once across the whole selection, and its inverse is then applied to
        // every selected text element, so a mixed selection ends up fully underlined.
        boolean underline = isUnderline();
        Element[] elements = getSelectedTextElements();
        if (Element.checkEditProperties(elements)) {
            for (int i=0; i < elements.length; i++) {
                setUnderline((TextAttributeSupport) elements[i], !underline);
            }
        }

        page.getUndoManager().addEdit(page.startUndoListening());
    }

    public void caretUpdate(CaretEvent e) {
        updateState();
    }

    public void insertUpdate(DocumentEvent e) {
        updateState();
    }

    public void removeUpdate(DocumentEvent e) {
        updateState();
    }

    public void changedUpdate(DocumentEvent e) {
        updateState();
    }
}
