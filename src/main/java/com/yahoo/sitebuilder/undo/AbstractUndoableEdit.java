/*
 * Adds a presentation name and a significance flag that can both be changed after construction to
 * Swing's AbstractUndoableEdit. Edits are significant by default, and Swing's UndoManager reads
 * isSignificant to decide how far a single undo or redo reaches.
 */
package com.yahoo.sitebuilder.undo;

public abstract class AbstractUndoableEdit extends javax.swing.undo.AbstractUndoableEdit
{
  private String presentationName;
  private boolean significant = true;
  
  public AbstractUndoableEdit(String presentationName)
  {
    this.presentationName = presentationName;
  }

  public String getPresentationName()
  {
    return presentationName;
  }
  
  public void setPresentationName(String presentationName)
  {
    this.presentationName = presentationName;
  }
  
  public boolean isSignificant()
  {
    return significant;
  }
  
  public void setSignificant(boolean significant)
  {
    this.significant = significant;
  }
}
