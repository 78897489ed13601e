package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * An action that cancels a dialog
 *  
 */
public class CancelAction extends javax.swing.AbstractAction
{
  /**
   * Dispose on cancel
   */
  public static final int DISPOSE = 0;
  /**
   * Hide on cancel
   */
  public static final int HIDE    = 1;
  /**
   * Do nothing on cancel
   */
  public static final int DO_NOTHING = 2;
  
  private Dialog dialog;
  private int action;
  
  /**
   * Constructor
   * @param dialog the dialog to cancel
   */
  public CancelAction(Dialog dialog) {
    this.dialog = dialog;
    putValue(Action.NAME, Util.msg("cancel"));
    // Cancelling disposes the dialog unless the mode is changed.
    setCancelAction(DISPOSE);
  }
  
  /**
   * Get the cancel action that occurs when cancel is invoked
   * @return the cancel mode 
   */
  public int getCancelAction() {
    return action;
  }
  
  /**
   * Set the cancel action that occurs when cancel is invoked
   * @param action the cancel mode 
   */
  public void setCancelAction(int action) {
    // Only the three constants are accepted, so the switch's default branch is not reached through
    // this setter.
    if (action != DISPOSE && action != HIDE && action != DO_NOTHING)
      throw new IllegalArgumentException("unsupported cancel action: " + action);
    this.action = action;
  }
  
  public void actionPerformed(ActionEvent e) {
    switch (action) {
      case DISPOSE:
        dialog.dispose();
        break;
      case HIDE:  
        dialog.hide();
        break;
      case DO_NOTHING:
        break;
      default:
        assert false;
    }
  }
}
