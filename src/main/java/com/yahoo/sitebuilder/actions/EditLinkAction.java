package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreElement;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextPane;

// Edits links on the selected element; store elements are handled by the plain link action.
public class EditLinkAction extends InsertLinkAction {
    private ElementContainer oldElementContainer;
    private Element[] selectedElements;
    private PropertyChangeListener listener;
    private LinkAction oldLinkAction;
    
    public EditLinkAction(final SiteBuilderWindow parent, final String key) {
        super(parent, key);
        oldLinkAction = new LinkAction(parent, "link");
    }
    
    /**
     * Moves the single shared listener from the old container to the new one. It only acts when
     * the container really changes, and the selection is re-read for the new one.
     */
    public final void activeElementContainerChanged(ElementContainer newElementContainer) {
        super.activeElementContainerChanged(newElementContainer);
        if (newElementContainer != oldElementContainer) {
            if (oldElementContainer != null) {
                oldElementContainer.removePropertyChangeListener(listener);
            }
            if (newElementContainer != null) {
                if (listener == null) {
                    // Built once and reused for every container, so removing it from the old
                    // container always removes the same instance.
                    listener = new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent e) {
                            if ("selectedElements".equals(e.getPropertyName())) {
                                selectedElements = EditLinkAction.this.getSelectedElementsFromElementContainer();
                                selectedElementsChanged(selectedElements);
                            }
                        }
                    };
                }
                newElementContainer.addPropertyChangeListener(listener);
            }
            else {
                selectedElements = null;
            }
            oldElementContainer = newElementContainer;
            selectedElements = (newElementContainer != null) ? newElementContainer.getSelectedElements() : null;
            selectedElementsChanged(selectedElements);
        }
    }

    /**
     * Reads the selection on the event thread and waits for it. Returns null when there is no
     * active container.
     */
    protected Element[] getSelectedElementsFromElementContainer() {
        final Element[][] resultHolder = new Element[1][];
        Util.invokeAndWait(new Runnable() {
            public void run() {
                ElementContainer elementContainer = getActiveElementContainer();
                if (elementContainer != null) {
                    resultHolder[0] = getActiveElementContainer().getSelectedElements();
                }
            }
        });
        return resultHolder[0];
    }

    /**
     * Enables the action only when a single linkable element is selected.
     */
    public void selectedElementsChanged(Element[] elements) {
        boolean enabled = false;
        if (elements != null && elements.length == 1) { // only one element is selected
            // get caret index because setDefaultsFromSelectedElement() changes the text element's
            // caret when it picks the style/class of the selected text. This action should not
            // change the caret index.
            int dot = 0;
            int mark = 0;
            JTextPane textPane = null;  
            if (elements[0] instanceof TextElement) { 
                // remember the caret so that it can be restored afterwards
                textPane = ((TextElement) elements[0]).getTextPane();
                dot = textPane.getCaret().getDot();
                mark = textPane.getCaret().getMark();
            }
            
            // setDefaultsFromSelectedElement() is needed to get the style and class var(s) from
            // the TextElement.
            setDefaultsFromSelectedElement();
            if (elements[0].isLinkable()) { // only elements that are linkable can have links on
                enabled = true;      // them, non-linkable elements cannot have links added to them
            }
            if (elements[0] instanceof TextElement) {
                // Setting the caret to mark and then moving it to dot restores both the selection
                // and its direction.
                textPane.setCaretPosition(mark);
                textPane.moveCaretPosition(dot);
            }
            
            selectedElement = null; // setDefaultsFromSelectedElement() sets this variable, so reset it.
        }
        setEnabled(enabled);
    }
    
    public final Element[] getSelectedElements() {
        return selectedElements;
    }
    
    /**
     * If any selected element is a StoreElement, the whole action goes to the plain "link" action.
     */
    public void actionPerformed(final ActionEvent e) {
        Element[] element = getSelectedElements();
        // one of the selected elements is a storeElement
        if (element != null) {
            for(int i=0; i < element.length; i++) { 
                if (element[i] instanceof StoreElement) {
                    oldLinkAction.actionPerformed(e);
                    return;
                }
            }
        }
        super.actionPerformed(e);
    }
    
    protected void containerChanged() {
        super.containerChanged();
        // The selection is fetched again, because the cached array may belong to the previous
        // container.
        selectedElements = getSelectedElementsFromElementContainer();
        selectedElementsChanged(selectedElements);
    }    
}
