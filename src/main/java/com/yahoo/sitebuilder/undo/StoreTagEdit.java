/*
 * Records a change to a single key of a store element's add-on property set. Redo writes newValue
 * and undo writes oldValue under that key, and each write is followed by updateData on the
 * element. The superclass undo or redo runs first, and a step that is out of sequence throws the
 * matching Swing exception.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.StoreElement;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Store tag edit class
 */

public class StoreTagEdit extends AbstractUndoableEdit
{
  private String key;
  private Object oldValue;
  private Object newValue;
  private StoreElement element;
  
  public StoreTagEdit(StoreElement element, 
      String key, Object oldValue, Object newValue)
  {
    super(Util.msg("presentation.name.store.tag.style.change"));
    this.element = element;
    this.key = key;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public void redo() 
  {
    if (canRedo()) 
    {
      super.redo();
      // Only the one stored key is written, so any other add-on properties stay as they are.
      element.getAddOnPropertySet().setProperty(key, newValue);
      // updateData runs after the property write, so it sees the new value.
      element.updateData();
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
      element.getAddOnPropertySet().setProperty(key, oldValue);
      element.updateData();
    } else 
    {
      throw new CannotUndoException();
    }
  }
}
