package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ElementTransferable;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.DeleteEdit;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.text.DefaultEditorKit;

/**
 * Edit menu command that removes selected elements and puts them on the clipboard
 *  
 */
public class CutAction extends AbstractElementAction
{
  
  /**
   * Constructor
   * @param window the site builder window
   * @param key the key to this action
   */
  public CutAction(SiteBuilderWindow window, String key) {
    super(window, key);
  }
  

  /**
   * Put the selected elements on the clipboard and remove them from the active page
   * @param ev the action event
   */
  public void actionPerformed(ActionEvent ev) {
    Element[] elements = getSelectedElements();
    // Nothing is cut or copied unless checkRemove approves the selection.
    if (!DeleteAction.checkRemove(elements))
      return;
    Page page = getActivePage();
    ElementContainer container = getActiveElementContainer();
    // A single text element in edit mode cuts its text through the editor kit. No element is
    // removed and no DeleteEdit is recorded.
    if (elements.length == 1 && elements[0] instanceof TextElement && ((TextElement)elements[0]).isEditMode()) {
      // let JTextPane cut the text
      (new DefaultEditorKit.CutAction()).actionPerformed(ev);
      return;
    }
    // Filtered before both the clipboard copy and the removal, so both work on the same elements.
    elements = DeleteAction.filterTableCells(elements);
    
    // put a copy of the elements on the clipboard
    Toolkit.getDefaultToolkit().getSystemClipboard().
      setContents(new ElementTransferable(elements), null);

    // remove the cut element(s)
    container.deselectAll();
    // Every position is recorded before anything is removed, so each refers to the original
    // layout. With elements at 2 and 5, removing 2 first would shift 5 to 4.
    int positions[] = new int[elements.length];
    for (int i = 0; i < elements.length; ++i)
      positions[i] = container.getElementPosition(elements[i]);
    for (int i = 0; i < elements.length; ++i) {
      elements[i].setSelected(false);
      container.removeElement(elements[i]);
    }
    // One edit covers all removed elements, so a single undo restores the whole cut.
    DeleteEdit deleteEdit = new DeleteEdit(container, elements, positions);
    deleteEdit.setPresentationName(Util.msg("presentation.name.cut"));
    page.getUndoManager().addEdit(deleteEdit);
    page.revalidate();
    page.delayedRequestFocus();
  }
}
