/*
 * Offers the remove-link command. On a selection change it is enabled only when exactly one
 * linkable element is selected and the inherited defaults hold a link. When that element is text,
 * documentListener is moved onto its document, so later edits that add or remove link attributes
 * switch the action on or off. actionPerformed calls processLink with a null link while undo
 * listening is stopped.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;

import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * The "Remove Link" action.
 */
public class RemoveLinkAction extends EditLinkAction {
    /**
     * The text element whose document currently carries documentListener, or null; kept so the
     * listener can be removed on the next selection change.
     */
    private TextElement oldSelectedTextElement;
  
    public RemoveLinkAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    @Override
    public void selectedElementsChanged(com.yahoo.sitebuilder.elements.Element[] elements) {
        boolean enabled = false;
        if (oldSelectedTextElement != null) {
            oldSelectedTextElement.getTextPane().getDocument().removeDocumentListener(documentListener);
            oldSelectedTextElement = null;
        }
        if (elements != null && elements.length == 1) {
            int dot = 0;
            int mark = 0;
            JTextPane textPane = null;
            if (elements[0] instanceof TextElement) {
                TextElement textElement = (TextElement) elements[0];
                textPane = textElement.getTextPane();
                // Dot and mark are saved before edit mode collapses the selection to 0. They are
                // restored below for every text element, mark first so the selection keeps its
                // direction.
                dot = textPane.getCaret().getDot();
                mark = textPane.getCaret().getMark();
                if (textElement.isEditMode()) {
                    textElement.getTextPane().setSelectionStart(0);
                    textElement.getTextPane().setSelectionEnd(0);
                }
                setDefaultsFromSelectedElement();
            } else {
                setDefaultsFromSelectedElement();
            }        
            // Clears the element the inherited defaults were read from; actionPerformed reads it
            // again itself.
            selectedElement = null;
            if (elements[0].isLinkable() && defaultLink != null)
                enabled = true;
            if (elements[0] instanceof TextElement) {
                textPane.setCaretPosition(mark);
                textPane.moveCaretPosition(dot);
                oldSelectedTextElement = (TextElement)elements[0];
                oldSelectedTextElement.getTextPane().getDocument().addDocumentListener(documentListener);
            }
        }
        setEnabled(enabled);
    }
  
    private DocumentListener documentListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            // An insertion can only turn the action on, and only when the inserted range carries a
            // link.
            if (!RemoveLinkAction.this.isEnabled() && hasLinks((StyledDocument)e.getDocument(), e.getOffset(), e.getLength()))
                RemoveLinkAction.this.setEnabled(true);
        }
      
        public void removeUpdate(DocumentEvent e) {
            // A removal may delete the last link anywhere, so the whole document is rescanned, but
            // only while the action is enabled.
            if (RemoveLinkAction.this.isEnabled()) {
                if (hasLinks((StyledDocument)e.getDocument(), 0, e.getDocument().getLength()))
                    RemoveLinkAction.this.setEnabled(true);
                else
                    RemoveLinkAction.this.setEnabled(false);
            }
        }
      
        public void changedUpdate(DocumentEvent e) {
            if (hasLinks((StyledDocument)e.getDocument(), e.getOffset(), e.getLength()))
                RemoveLinkAction.this.setEnabled(true);
            else if (RemoveLinkAction.this.isEnabled() && !hasLinks((StyledDocument)e.getDocument(), 0, e.getDocument().getLength()))
                RemoveLinkAction.this.setEnabled(false);
        }
      
        // Walks character runs from offset and returns true at the first run with a
        // TextElement.linkURL attribute. It stops when getCharacterElement returns the same run at
        // the document end, or when the next run ends past offset+length. For offset 0, length 10
        // and runs ending at 4, 8 and 12, the runs ending at 4 and 8 are tested.
        private boolean hasLinks(StyledDocument document, int offset, int length) {
            int changeEndPosition = offset + length;
            Element element = document.getCharacterElement(offset);
            while (element != null) {
                if (element.getAttributes().getAttribute("TextElement.linkURL") != null)
                    return true;
                Element e = document.getCharacterElement(element.getEndOffset());
                if (element == e)
                    break;
                element = e;
                if (!(changeEndPosition >= element.getEndOffset()))
                    break;
            }
            return false;
        }
    };
    @Override
    protected void containerChanged() {
        // nothing to update
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        setDefaultsFromSelectedElement();
        // Read before processLink so a text element can be put back in the edit mode it had.
        boolean wasInEditMode = selectedElement.isEditMode();
        Page page = getActivePage();
        page.stopUndoListening();
        try {
            if (defaultLink != null) {
                processLink(page, defaultText, null);
                if (selectedElement instanceof TextElement) {
                    selectedElement.setEditMode(wasInEditMode);
                } else {
                    // A non-text element reloads the defaults, and the action turns itself off if
                    // no link remains.
                    setDefaultsFromSelectedElement();
                    if (defaultLink == null)
                        setEnabled(false);
                }
            }
        } finally {
            // The edits gathered while listening was stopped come back from startUndoListening and
            // are added as one undo edit, even when processLink throws.
            page.getUndoManager().addEdit(page.startUndoListening());
        }
        selectedElement = null;
    }
}
