/*
 * Records a link change on any Linkable, so one edit class serves every element type that
 * implements that interface. Undo passes oldLink to setLink and redo passes newLink. The
 * superclass undo or redo runs first, and a step that is out of sequence throws
 * CannotUndoException or CannotRedoException.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Linkable;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ChangeLinkEdit extends AbstractUndoableEdit
{
  private Linkable linkable;
  private Link oldLink;
  private Link newLink;
  
  public ChangeLinkEdit(Linkable linkable, Link oldLink, Link newLink)
  {
    super(Util.msg("presentation.name.link.change"));
    this.linkable = linkable;
    this.oldLink = oldLink;
    this.newLink = newLink;
  }

  public void redo() 
  {
    if (canRedo()) 
    {
      super.redo();
      linkable.setLink(newLink);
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
      linkable.setLink(oldLink);
    } else 
    {
      throw new CannotUndoException();
    }
  }
}
