/*
 * Records a change to an element's publish horizontal alignment: undo passes oldAlignment and redo
 * passes newAlignment to setPublishHorizontalAlignment, each time after selecting the element. The
 * int values are passed on unchanged, so their meaning is whatever setPublishHorizontalAlignment
 * gives them.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class HorizontalAlignmentEdit extends AbstractUndoableEdit
{
  private Element element;
  private int oldAlignment;
  private int newAlignment;

  public HorizontalAlignmentEdit(Element element, 
      int oldAlignment, int newAlignment)
  {
    super(Util.msg("presentation.name.horizontal.alignment"));
    this.element = element;
    this.oldAlignment = oldAlignment;
    this.newAlignment = newAlignment;
  }

  public void redo() 
  {
    if (canRedo()) 
    {
      super.redo();
      element.setSelected(true);
      // Selecting first means the element is selected when its alignment changes.
      element.setPublishHorizontalAlignment(newAlignment);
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
      element.setPublishHorizontalAlignment(oldAlignment);
    } else 
    {
      throw new CannotUndoException();
    }
  }
}
