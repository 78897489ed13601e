package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ElementTransferable;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.text.DefaultEditorKit;

/**
 * Edit menu command that copies selected elements
 *  
 */
public class CopyAction extends AbstractElementAction {
  
  /**
   * Constructor
   * @param window the site builder window
   * @param key the key to this action
   */
  public CopyAction(SiteBuilderWindow window, String key){
    super(window, key);
  }
  

  /**
   * Put the selected elements on the clipboard
   * @param ev the action event
   */
  public void actionPerformed(ActionEvent ev){
    
    // With a table active, every column × row cell is scanned and the elements in selected cells
    // are copied. The set copies an element reached twice only once, and does not keep any order.
    if( getActiveElementContainer() instanceof TableElement ) {
      Set<Element> elements = new HashSet<Element>();
      TableElement table = (TableElement) getActiveElementContainer();
      for( int x = 0; x < table.getColumnCount(); x++ ) {
        for( int y = 0; y < table.getRowCount(); y++ ) {
          TableElement.TableCell cell = table.getTableCell(x, y);
          if (cell != null && cell.isSelected()) {
            for( int i = 0; i < cell.getComponentCount(); i++ ) {
              if( cell.getComponent(i) instanceof Element )
                elements.add((Element) cell.getComponent(i));
            }
          }
        }
      }
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
          new ElementTransferable(elements.toArray(new Element[elements.size()])), null);
      
    } else {    
      Element[] elements = getSelectedElements();
      // A single text element in edit mode copies its text selection through the editor kit
      // instead of copying elements.
      if (elements.length == 1 && elements[0] instanceof TextElement && ((TextElement)elements[0]).isEditMode())
        // a text element is in edit mode, so let JTextPane handle the copy
        (new DefaultEditorKit.CopyAction()).actionPerformed(ev);
      else
        // no text element in edit mode, so copy the selected elements
        Toolkit.getDefaultToolkit().getSystemClipboard().
          setContents(new ElementTransferable(elements), null);
    }
  }
}
