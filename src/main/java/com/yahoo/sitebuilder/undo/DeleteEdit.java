/*
 * Records the removal of several elements from one container. Redo removes every element in
 * deleted and repaints the container; undo adds each one back at the index stored at the same
 * place in positions and selects it. deleted and positions are parallel arrays, so they must be
 * the same length.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Component;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class DeleteEdit extends AbstractUndoableEdit
{
  private ElementContainer parent;
  private Element deleted[];
  private int positions[];
  
  public DeleteEdit(ElementContainer parent, Element[] deleted, int[] positions)
  {
    super(Util.msg("presentation.name.delete"));
    this.parent = parent;
    this.deleted = deleted;
    this.positions = positions;
  }

  /**
   * Lists each element's identity hash code followed by ", ", which tells instances apart even
   * when equals or hashCode are overridden.
   */
  private String print(Element[] array)
  {
    StringBuffer result = new StringBuffer();
    for (int z = 0; z < array.length; z++)
    {
      result.append(System.identityHashCode(array[z]) + ", ");
    }
    return result.toString();
  }
  
  public void redo() 
  {
    if (canRedo()) 
    {
      super.redo();
      for(int i = 0; i < deleted.length; i++)
      {
        parent.removeElement(deleted[i]);
      }
      ((Component)parent).repaint();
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
      // A table cell whose type is 0 is set to type 1 before the deleted elements are added back
      // into it.
      if (parent instanceof TableElement.TableCell
          && ((TableElement.TableCell)parent).getType() == 0)
      {
        ((TableElement.TableCell)parent).setType(1);
      }
      for(int i = 0; i < deleted.length; i++)
      {
        // Elements go back in array order, each at its stored index; with deleted {a, b} and
        // positions {2, 5}, a is added at 2 and then b at 5, so each index must be valid once the
        // elements before it have been re-added.
        parent.addElement(deleted[i], positions[i]);
        deleted[i].setSelected(true);
      }
    } else 
    {
      throw new CannotUndoException();
    }
  }
}
