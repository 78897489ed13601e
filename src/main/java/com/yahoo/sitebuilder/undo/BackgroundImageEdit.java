/*
 * Records a change to a page's background image asset so it can be undone and redone: undo passes
 * oldImageAsset to setBackgroundImageAsset and redo passes newImageAsset. The superclass call runs
 * before the page is changed, and a redo or undo that is out of sequence throws the matching Swing
 * exception.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.ImageAsset;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class BackgroundImageEdit extends AbstractUndoableEdit
{
  private Page page;
  private ImageAsset oldImageAsset;
  private ImageAsset newImageAsset;
  
  public BackgroundImageEdit(Page page,
      ImageAsset oldImageAsset, ImageAsset newImageAsset)
  {
    super(Util.msg("presentation.name.background.image"));
    this.page = page;
    this.oldImageAsset = oldImageAsset;
    this.newImageAsset = newImageAsset;
  }

  public void redo() 
  {
    if (canRedo()) 
    {
      super.redo();
      page.setBackgroundImageAsset(newImageAsset);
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
      // The stored asset reference is put back as given, so undo restores the very object that was
      // in place when the edit was recorded.
      page.setBackgroundImageAsset(oldImageAsset);
    } else
    {
      throw new CannotUndoException();
    }
  }
}
