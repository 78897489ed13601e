/*
 * Records an arbitrary change to one element using whole-state snapshots. The constructor keeps
 * the live element and a clone of it, so later changes to the element do not alter what redo
 * restores. Undo copies the data of before into the live element and redo copies the data of the
 * clone; both then select the element and request focus for it. before is stored without copying,
 * so the caller must pass a snapshot that will not change afterwards.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.elements.Element;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class GenericElementEdit extends AbstractUndoableEdit
{
  private Page parent;
  private Element before;
  private Element after;
  private Element element;

  public GenericElementEdit(Page parent, 
      Element before, Element after, String presentation)
  {
    super(presentation);
    this.parent = parent;
    this.before = before;
    // after must not be null; it is cloned here and is also kept as the live element.
    this.after = (Element)after.clone();
    this.element = after;
  }

  public void redo() 
  {
    if (canRedo()) 
    {
      super.redo();
      element.setDataFrom(after);
      element.setSelected(true);
      element.requestFocus();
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
      element.setDataFrom(before);
      element.setSelected(true);
      element.requestFocus();
    } else 
    {
      throw new CannotUndoException();
    }
  }
}
