/*
 * Records a move or resize of one element. Undo and redo take the same steps: make the element's
 * parent the active container if that parent is an ElementContainer, apply the stored bounds,
 * refresh a picture element's scaled image, then select and validate the element. The
 * four-argument constructor lets callers mark intermediate steps as insignificant, so UndoManager
 * folds them into the next significant edit.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.PictureElement;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ChangeBoundsEdit extends AbstractUndoableEdit
{
  private Element element;
  private Rectangle oldBounds;
  private Rectangle newBounds;
  
  public ChangeBoundsEdit(Element element, 
      Rectangle oldBounds, Rectangle newBounds) 
  {
    // Edits made through this constructor are always significant.
    this(element, oldBounds, newBounds, true);
  }

  public ChangeBoundsEdit(Element element, 
      Rectangle oldBounds, Rectangle newBounds, boolean significant) 
  {
    super(Util.msg("presentation.name.bounds.change"));
    this.element = element;
    this.oldBounds = oldBounds;
    this.newBounds = newBounds;
    setSignificant(significant);
  }

  public void redo() 
  {
    if (canRedo()) 
    {
      super.redo();
      // The active container changes only when the parent is an ElementContainer; otherwise the
      // current active container is left as it is.
      if(element.getParent() instanceof ElementContainer)
        ApplicationFrame.getInstance().setActiveElementContainer((ElementContainer)element.getParent());
      element.setElementBounds(newBounds);
      // updateScaledImage runs after setElementBounds, so it sees the new size.
      if (element instanceof PictureElement)
      {
        ((PictureElement)element).updateScaledImage();
      }
      // Selecting and validating the element last means both act on the bounds that have just been
      // set.
      element.setSelected(true);
      element.validate();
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
      if(element.getParent() instanceof ElementContainer)
        ApplicationFrame.getInstance().setActiveElementContainer((ElementContainer)element.getParent());
      // The Rectangle references given to the constructor are applied as they are, so changing
      // them afterwards would change what undo restores.
      element.setElementBounds(oldBounds);
      if (element instanceof PictureElement)
      {
        ((PictureElement)element).updateScaledImage();
      }
      element.setSelected(true);
      element.validate();
    } else 
    {
      throw new CannotUndoException();
    }
  }
}
