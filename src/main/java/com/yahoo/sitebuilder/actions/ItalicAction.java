/*
 * Keeps the italic toggle's state in step with the selection and applies italic to the selected
 * text elements. When exactly one text element is selected, the action listens for its edit-mode
 * changes. While that element is being edited, it also listens to its caret and document, so state
 * updates follow edits within the element. Every change path recomputes the state through a
 * Runnable posted to the event queue.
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

/** Action to set italic font style.
*/

public class ItalicAction extends AbstractTextToggleAction 
implements CaretListener, DocumentListener, PropertyChangeListener
{
    /**
     * Recomputes the toggle: it is on only when the action is enabled and every selected element
     * is italic.
     */
    Runnable r = new Runnable() {
        public void run() {
            setState(isEnabled() && isItalic());
        }
    };
    
    /**
     * The previous selection, kept so its listeners can be removed when the selection changes.
     */
    Element[] old;
    static public boolean ignoreActionEvent = false;
    
    public ItalicAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }       

    public void updateState() {
        // Field initializers run after the superclass constructor, so r is still null if
        // updateState is reached from there. In that case the update is skipped.
        if (r != null) {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Returns false for a null or empty selection, or when any element lacks text attributes.
     * Otherwise it returns true only if every element is italic.
     */
    public boolean isItalic() {
        Element[] elements = getSelectedElements();
    
        if (elements == null || elements.length == 0) {
            return false;
        }

        for (int i=0; i<elements.length;i++) {
            if (!elements[i].supportsTextAttributes()) {
                return false;
            }
            if (!((TextAttributeSupport) elements[i]).isItalic()) {
                return false;    
            }
        }  
        return true;  
    }
    
    public void setItalic(TextAttributeSupport text, boolean italic) {
        text.setItalic(italic);
        updateState();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // The listener is only registered for "editMode", so any other property is unexpected.
        assert evt.getPropertyName().equals("editMode");
        Element[] elements = getSelectedElements();
        if (elements != null && elements.length == 1 
                && elements[0] instanceof TextElement) {
            TextElement text = (TextElement)elements[0];
            // Caret and document listeners are attached when edit mode turns on and removed when
            // it turns off, so edits only update the state while editing.
            if (((Boolean)evt.getNewValue()).booleanValue()) {
                text.addCaretListener(this);
                text.addDocumentListener(this);
            } else {
                text.removeCaretListener(this);
                text.removeDocumentListener(this);
            }
            updateState();
        }
    }
        
    /**
     * Listeners on the old single text element are removed before new ones are added, so the
     * action never keeps listening to an element it no longer tracks.
     */
    public void selectedElementsChanged(Element[] elements) {
        if (old != null && old.length == 1 
                && old[0] instanceof TextElement) {
            old[0].removePropertyChangeListener("editMode", this);
            ((TextElement)old[0]).removeCaretListener(this);
            ((TextElement)old[0]).removeDocumentListener(this);
        }
        super.selectedElementsChanged(elements);
        old = elements;
        if (elements != null && elements.length == 1 
                && elements[0] instanceof TextElement) {
            elements[0].addPropertyChangeListener("editMode", this);
            // Caret and document listeners are only added for an element already in edit mode. For
            // other elements they are added later by propertyChange.
            if (((TextElement)elements[0]).isEditMode()) {
                ((TextElement)elements[0]).addCaretListener(this);
                ((TextElement)elements[0]).addDocumentListener(this);
            }
        }
        updateState();
    }
    
    public void  actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        page.stopUndoListening();

        // The combined state is read before any change, and all selected elements get its
        // opposite. For example, if one of two elements is italic, isItalic is false and both
        // become italic.
        boolean italic = isItalic();
        
        Element[] elements = getSelectedTextElements();
        // Nothing changes unless the edit-property check on the selected text elements passes.
        // Undo recording still resumes either way.
        if (Element.checkEditProperties(elements)) {
            for (int i=0; i<elements.length; ++i) {
                setItalic((TextAttributeSupport)elements[i], !italic);
            }
        }
        page.getUndoManager().addEdit(page.startUndoListening());
    }
    
    /**
     * Caret moves and document edits can change the text under the caret, so the toggle is
     * recomputed.
     */
    public void caretUpdate(CaretEvent evt) {
        updateState();
    }
    
    public void insertUpdate(DocumentEvent evt) { 
        updateState();
    }
    
    public void removeUpdate(DocumentEvent evt) { 
        updateState();
    }
    
    public void changedUpdate(DocumentEvent evt) { 
        updateState();
    }
}
