package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.undo.BackgroundColorEdit;
import com.yahoo.sitebuilder.undo.TextBackgroundEdit;

import java.awt.Color;
import java.awt.event.ActionEvent;

/**
 * Allows the user to set the text background color, equivalent to the background color of the cell 
 * in a table 
 */
@SuppressWarnings({"serial"})
public class TextBackgroundAction extends AbstractElementAction {

    /**
     * @param window the parent window
     * @param key the key of the action
     */
    public TextBackgroundAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Shows a color picker dialog.
     *
     * @param e the event that triggered this action
     */
    public void actionPerformed(ActionEvent e) {
        // Nothing changes unless the selection is non-null and passes Element.checkEditProperties.
        Page page = getActivePage();
        Element[] elements = getSelectedElements();

        if (elements != null && Element.checkEditProperties(elements)) {
            // This is the chooser's starting color. It is null when no text element has a
            // background and the shared color when all agree. Once two differ it falls back to the
            // page background. Red and red gives red; red and blue gives the page background.
            Color background = null;
            for (int i = 0; i < elements.length; i++) {
                if (elements[i].supportsTextAttributes() == true) {
                    Color textBackground = elements[i].getPublishBackgroundColor();
                    if (textBackground != null) {
                        if (background == null) {
                            background = textBackground;
                        } else if (!background.equals(textBackground)) {
                            background = page.getBackground();
                        }
                    }
                }
            }
            // Undo listening is paused so the explicit edits below record each change. The finally
            // block resumes listening and adds what it collected as one more edit, even if the
            // chooser or an edit throws.
            page.stopUndoListening();
            try {
                Color c = Util.showColorChooser(ApplicationFrame.getInstance(), 
                                Util.msg("text.background.dialog.title"), background);
                // A null result means the chooser was cancelled, and no selected element is
                // recolored.
                if (c != null) {
                    for (int i = 0; i < elements.length; i++) {
                        if (elements[i].supportsTextAttributes()) {
                            // Record the change for undo
                            page.getUndoManager().addEdit(new TextBackgroundEdit(
                                elements[i],
                                elements[i].getPublishBackgroundColor(),
                                c));

                            // Update the element to the new background color
                            elements[i].setBackground(c);
                        } else if (elements[i] instanceof TableElement) {
                            // A table that does not support text attributes has its selected cells
                            // recolored instead. Each cell gets its own undo edit.
                            TableElement.TableCell[] cells = ((TableElement)elements[i])
                                .getSelectedTableCells();
                            for (int j = 0; j < cells.length; j++) {
                                page.getUndoManager().addEdit(new BackgroundColorEdit(
                                    cells[j], 
                                    cells[j].getPublishBackgroundColor(), c));

                                // Update the cell to the new background color
                                cells[j].setBackground(c);
                            }
                        }
                    }
                }
            } finally {
                // Refresh the enabled state of the Remove Text Background action
                ((RemoveTextBackgroundAction)Util.getAction(window, "removeTextBackground"))
                    .selectedElementsChanged(elements);
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        }
    }

    /**
     * Called when the element selection changes.
     *
     * Sets the enable state of the action to true if and only if the updated selected elements
     * supports text attributes.
     *
     * @param elements the currently selected elements
     */
    @Override
    public void selectedElementsChanged(Element[] elements) {
        super.selectedElementsChanged(elements);

        // A null or empty selection returns early and keeps the enabled state the superclass set.
        if (elements == null || elements.length < 1) {
            return;
        } else {
            // The action is enabled if any element supports text attributes or is a table with
            // selected cells. The loop stops early only for a text element.
            boolean textSelected = false;
            for (int i = 0; i < elements.length; i++) {
                if (elements[i].supportsTextAttributes() == true) {
                    textSelected = true;
                    break;
                } else if (elements[i] instanceof TableElement
                    && ((TableElement)elements[i]).getSelectedTableCells().length > 0) {
                    textSelected = true;
                }
            }
            setEnabled(textSelected);
        }
    }
}
