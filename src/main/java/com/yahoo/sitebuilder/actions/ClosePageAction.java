package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Closes a page, offering to save it first if it was modified
 *  
 */
public class ClosePageAction extends AbstractPageAction
{
  /**
   * Constructor
   * @param window the corresponding site builder window
   * @param key the action key
   */
  public ClosePageAction(SiteBuilderWindow window, String key) {
    super(window, key);
  }
  
  /**
   * Closes the current page
   * @param ev unused action event
   */
  public void actionPerformed(ActionEvent ev) {
    closePage(getWindow(), getActivePage(), null);
  }

  /**
   * Closes a page
   * @param window the page window
   * @param page the page to close
   * @param afterAction an action to run after close completes
   */
  public static void closePage(
    final SiteBuilderPageWindow window,
    final Page page,
    final Runnable afterAction) {
    closePage(window, page, afterAction, null);
  }
  
  /**
   * Closes a page
   * @param window the page window
   * @param page the page to close
   * @param afterAction an action to run after close completes
   * @param failedAction an action to run on failure
   */
  public static void closePage(
    final SiteBuilderPageWindow window,
    final Page page,
    final Runnable afterAction,
    final Runnable failedAction
    ) {
    // Must run on the event thread, because it shows a modal dialog and changes the window.
    assert SwingUtilities.isEventDispatchThread();
    
    // An unmodified page closes without any prompt.
    if (page.isModifiedSinceLastSave()) {
      int choice = JOptionPane.showConfirmDialog(
        ApplicationFrame.getInstance(),
        Util.msg("page.modified.message", new String[] {page.getPageFileName()}),
        Util.msg("warning"),
        JOptionPane.YES_NO_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE);
      // Yes saves first. The page is removed only from the save's success callback, and the
      // removal is done on the event thread with invokeAndWait before afterAction runs.
      if (choice == JOptionPane.YES_OPTION) {
        SavePageAction action = 
          (SavePageAction)Util.getAction(window, "savePage");
        SavePageAction.savePage(window, page,
          // run on success
          new Runnable() {
            public void run() {
              Util.invokeAndWait(new Runnable() {
                public void run() {
                  page.deselectAll();
                  window.removePage(page);
                }
              });
              if (afterAction != null)
                afterAction.run();
            }
          }, 
          // run on failure
          failedAction
        );
        // Returns at once. afterAction or failedAction runs later from the save callbacks.
        return; // async
      } else if(choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION) {
        // Cancel, or dismissing the dialog (CLOSED_OPTION), aborts the close. No falls through
        // and closes without saving.
        if (failedAction != null)
          failedAction.run();
        return;
      }
    }
    page.deselectAll();
    window.removePage(page);
    if (afterAction != null)
      afterAction.run();
  }
}
