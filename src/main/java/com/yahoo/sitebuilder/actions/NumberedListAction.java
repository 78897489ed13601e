/*
 * Applies or cycles a numbered list style on the text elements selected in the active element
 * container. Each selected TextElement has the list style of one paragraph read and advanced
 * through types 3, 4, 5, 6, 7 and 9, then back to 3, using the static helpers of
 * BulletedListAction. If the selection holds no TextElement, a new text element is inserted
 * centered with type 3 and recorded as an InsertEdit. Undo listening is stopped while this runs,
 * and the edit returned by startUndoListening is added to the undo manager in the finally block,
 * even when an exception is thrown.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;

import javax.swing.text.StyledDocument;

/**
 * Perhaps this should extend BulletedListAction to avoid duplicate code.
 */
public class NumberedListAction extends AbstractElementContainerAction {
    public NumberedListAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public void actionPerformed(ActionEvent ae) {
        Page page = getActivePage();

        // Temporarily remove undo listener; the collected edits are added in the finally block
        // As with BulletedListAction
        page.stopUndoListening();

        try {
            ElementContainer ec = getActiveElementContainer();
            Element[] selected = ec.getSelectedElements();
            // Nothing is changed, and no element is inserted, unless this check on the selection
            // passes.
            if (Element.checkEditProperties(selected)) {
                boolean applied = false;
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i] instanceof TextElement) {
                        applied = true;
                        TextElement te = (TextElement) selected[i];
                        boolean isEditMode = te.isEditMode();
                        if (!isEditMode) {
                            te.setEditMode(true);
                            te.selectAll();
                        }
                        // In edit mode the paragraph at the selection start is used; otherwise
                        // offset 0, so the style is read from the first paragraph.
                        int offset = isEditMode ? te.getTextPane().getSelectionStart() : 0;
                        StyledDocument doc = te.getDocument();
                        javax.swing.text.Element paraElement = doc.getParagraphElement(offset);
                        javax.swing.text.Element charElement =
                                doc.getCharacterElement(paraElement.getStartOffset());

                        TextElement.ListStyle currStyle = null;
                        // Only a character element with this name at the paragraph start carries a
                        // list style; otherwise currStyle stays null and the paragraph counts as
                        // unlisted.
                        if ("TextElement.bullet".equals(charElement.getName())) {
                            currStyle =
                                    (TextElement.ListStyle)
                                            charElement
                                                    .getAttributes()
                                                    .getAttribute("TextElement.listStyle");
                        }

                        // Cycle through the numbered list types
                        TextElement.ListStyle newStyle = null;
                        // For example, null or an unmatched type such as 9 becomes 3, 5 becomes 6,
                        // and 7 skips to 9.
                        if (currStyle == null)
                            newStyle = BulletedListAction.switchType(currStyle, 3);
                        else if (currStyle.getType() == 3)
                            newStyle = BulletedListAction.switchType(currStyle, 4);
                        else if (currStyle.getType() == 4)
                            newStyle = BulletedListAction.switchType(currStyle, 5);
                        else if (currStyle.getType() == 5)
                            newStyle = BulletedListAction.switchType(currStyle, 6);
                        else if (currStyle.getType() == 6)
                            newStyle = BulletedListAction.switchType(currStyle, 7);
                        else if (currStyle.getType() == 7)
                            newStyle = BulletedListAction.switchType(currStyle, 9);
                        else newStyle = BulletedListAction.switchType(currStyle, 3);

                        BulletedListAction.setListStyle((TextElement) selected[i], newStyle);

                        if (!isEditMode) te.setEditMode(false);
                    }
                }
                // Applied stays false when no selected element is a TextElement, including an
                // empty selection.
                if (!applied) {
                    TextElement te = new TextElement();
                    ec.insertElementCentered(te);
                    te.setEditMode(true);
                    BulletedListAction.setListStyle(te, new TextElement.ListStyle(3));

                    // Place in undo stack
                    if (te.getParent() != null) {
                        // This runs only if the insert gave the element a parent; locations are
                        // validated before its position is read for the InsertEdit.
                        ec.validateElementLocations();
                        page.getUndoManager()
                                .addEdit(
                                        new InsertEdit(
                                                ec,
                                                new Element[] {te},
                                                null,
                                                new int[] {ec.getElementPosition(te)}));
                    }
                }
            }
        } finally {
            // Runs on every exit path, so undo listening is always restarted.
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }
}
