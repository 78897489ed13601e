/*
 * Cycles the list style of the paragraph at the caret in each selected text element, or inserts a
 * new bulleted text element when none is selected. actionPerformed reads the current style from
 * the bullet run at the paragraph start and picks the next type with switchType. Text elements not
 * in edit mode are switched into it, since setting the style needs it, and switched back
 * afterwards. Undo listening is paused for the whole action and its collected edit is added in the
 * finally block.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.elements.TextElement.ListStyle;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;

import javax.swing.text.StyledDocument;

/**
 * Cycles the list style of the selected text elements
 *  
 */
public class BulletedListAction extends AbstractElementContainerAction
{
  public BulletedListAction(SiteBuilderWindow w, String key) { 
    super(w, key);
  }
  
  public static void setListStyle(TextElement e, ListStyle listStyle) {
    e.setListStyle(listStyle);
  }
  
  /**
   * Keeps the old style's margin when there is one. For example, a type 2 style with margin m
   * becomes new ListStyle(9, m).
   */
  static ListStyle switchType(ListStyle old, int newType) {
    if (old != null)
      return new ListStyle(newType, old.getMargin());
    return new ListStyle(newType);
  }

  public void actionPerformed(ActionEvent e) {
    Page page = getActivePage();
    page.stopUndoListening();
    try {
      ElementContainer elementContainer = getActiveElementContainer();
      Element[] elements = elementContainer.getSelectedElements();
      if (Element.checkEditProperties(elements)) {
        boolean found = false;
        for (int i = 0; i < elements.length; ++i) {
          if (elements[i] instanceof TextElement) {
            found = true;
            TextElement text = (TextElement)elements[i];
            boolean editMode = text.isEditMode();
            if (!editMode) {
              // the set list style method below requires the text element
              // to be in edit mode.
              text.setEditMode(true);
              text.selectAll();
            }
            // Uses the selection start in edit mode. Otherwise it uses offset 0, because selectAll
            // just selected the whole text, so the first paragraph decides the style.
            int pos = editMode ? text.getTextPane().getSelectionStart() : 0;
            StyledDocument doc = text.getDocument();
            javax.swing.text.Element paragraphElement = doc.getParagraphElement(pos);
            // Only a run named TextElement.bullet at the paragraph start carries a listStyle
            // attribute. Any other run leaves listStyle null.
            javax.swing.text.Element runElement = doc.getCharacterElement(paragraphElement.getStartOffset());
            ListStyle listStyle = null;
            if ("TextElement.bullet".equals(runElement.getName())) {
              listStyle = (ListStyle) runElement.getAttributes().getAttribute("TextElement.listStyle");
            }
            // cycle through the list types
            ListStyle newListStyle;
            // Cycle order: no style goes to 0, 0 to 1, 1 to 2, 2 to 9, and 9 or any other type
            // goes back to 0.
            if (listStyle == null)
              newListStyle = switchType(listStyle, 0);
            else if (listStyle.getType() == 0)
              newListStyle = switchType(listStyle, 1);
            else if (listStyle.getType() == 1)
              newListStyle = switchType(listStyle, 2);
            else if (listStyle.getType() == 2)
              newListStyle = switchType(listStyle, 9);
            else
              newListStyle = switchType(listStyle, 0);
            setListStyle(((TextElement)elements[i]), newListStyle);
            if (!editMode)
              text.setEditMode(false);
          }
        }
        // Reached only when the edit-property check passed and no selected element was a
        // TextElement.
        if (!found) {
          TextElement textElement = new TextElement();
          elementContainer.insertElementCentered(textElement);
          textElement.setEditMode(true);
          setListStyle(textElement, new ListStyle(0));
          
          // The InsertEdit is recorded only if the container actually gave the new element a
          // parent.
          if (textElement.getParent() != null) {

            // element locations must be valid before taking the undo snapshot
            elementContainer.validateElementLocations();
            
            // make the insertion undoable
            page.getUndoManager().addEdit(
              new InsertEdit(
                elementContainer,
                new Element[] {textElement},
                null,
                new int[] { elementContainer.getElementPosition(textElement) }));
          }
        }
      }
    } finally {
      // Runs in finally so undo listening restarts even if the action throws.
      page.getUndoManager().addEdit(page.startUndoListening());
    }

  }
  
  
}
