/*
 * Records a change to the text of an HTML code element: undo passes oldHTML to setText and redo
 * passes newHTML. In both directions the element is selected before its text is set. A step that
 * is out of sequence throws the matching Swing exception.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.HTMLCodeElement;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class HTMLEdit extends AbstractUndoableEdit
{
  private HTMLCodeElement element;
  private String oldHTML;
  private String newHTML;

  public HTMLEdit(HTMLCodeElement element, 
      String oldHTML, String newHTML)
  {
    super(Util.msg("presentation.name.html.change"));
    this.element = element;
    this.oldHTML = oldHTML;
    this.newHTML = newHTML;
  }

  public void redo() 
  {
    if (canRedo()) 
    {
      super.redo();
      element.setSelected(true);
      // The stored string is passed to setText as it is.
      element.setText(newHTML);
    } else 
    {
      throw new CannotRedoException();
    }
  }

  public void undo() 
  {
    if (canUndo()) 
    {
      super.undo();
      element.setSelected(true);
      element.setText(oldHTML);
    } else 
    {
      throw new CannotUndoException();
    }
  }
}
