/*
 * Records a change to a page's background color so it can be undone and redone: undo passes
 * oldColor to Page.setBackground and redo passes newColor. Each call first checks canUndo or
 * canRedo and throws the matching Swing exception when the step is not allowed.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;

import java.awt.Color;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class BackgroundColorEdit extends AbstractUndoableEdit
{
  private Page page;
  private Color oldColor;
  private Color newColor;
  
  public BackgroundColorEdit(Page page,
      Color oldColor, Color newColor)
  {
    super(Util.msg("presentation.name.background.color"));
    this.page = page;
    this.oldColor = oldColor;
    this.newColor = newColor;
  }

  public void redo() 
  {
    if (canRedo()) 
    {
      // super.redo updates the base class's state, so a second redo in a row fails the canRedo
      // check.
      super.redo();
      page.setBackground(newColor);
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
      page.setBackground(oldColor);
    } else
    {
      throw new CannotUndoException();
    }
  }
}
