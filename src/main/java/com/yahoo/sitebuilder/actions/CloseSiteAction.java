package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

//-------------------------------- class CloseSiteAction ------------------------------
/**
 * Closes a site
 */
public class CloseSiteAction extends AbstractSiteAction{
  
  /**
   * Constructor
   * @param window the asset window
   * @param key the action key
   */
  public CloseSiteAction(SiteBuilderWindow window, String key){
    super(window, key);
  }
  
  /**
   * Confirms the close in a dialog and then closes the site
   */
  public void actionPerformed(ActionEvent ev){
    closeSite(true);
  }
  
  /**
   * Closes the site
   * @param showWarning whether a warning dialog is shown to confirm closing
   */
  public void closeSite(boolean showWarning){
    closeSite(showWarning, null);
  }
  
  /**
   * Closes a site
   * @param showWarning whether a warning dialog is shown to confirm closing
   * @param afterAction an action to run after closing the site
   */
  public void closeSite(boolean showWarning, final Runnable afterAction){
    closeSite(showWarning, afterAction, null);
  }

  /**
   * Closes a site
   * @param showWarning whether a warning dialog is shown to confirm closing
   * @param afterAction an action to run after closing the site
   * @param failedAction an action to run if closing stops or fails partway
   */
  public void closeSite(boolean showWarning, final Runnable afterAction, final Runnable failedAction){
    // Must run on the event thread, because it shows modal dialogs.
    assert SwingUtilities.isEventDispatchThread();
    
    ApplicationFrame applicationFrame = ApplicationFrame.getInstance();

    // A busy site is left open; the user is told and failedAction runs.
    if(Site.isBusy()){
      JOptionPane.showMessageDialog(applicationFrame,
        Util.msg("site.busy.message"),
        Util.msg("site.busy.title"),
        JOptionPane.INFORMATION_MESSAGE);
      if (failedAction != null)
        failedAction.run();
      return;
    }
    
    // don't bother if there's no site to close
    if (Site.getActiveSite() == null){
      // Having no active site counts as a successful close.
      if (afterAction != null)
        afterAction.run();
      return;
    }

    // If any site builder window refuses to close, the site stays open and failedAction runs.
    if (!Util.closeAllSiteBuilderWindows()) {
      if (failedAction != null)
        failedAction.run();
      return;
    }

    // when site closes the publish site dialog is shown if site is modified
    Runnable compositeAfterAction = new Runnable() {
      public void run(){
        Site site = Site.getActiveSite();
        if (site != null)
          site.startClosing();
        // Saves the site XML, then clears the active site on the event thread, then runs
        // afterAction.
        Runnable closeSite = new Runnable() {
          public void run(){
            site.saveSiteXML();
            // in swing thread
            Util.invokeAndWait(new Runnable() {
              public void run(){
                Site.setActiveSite(null);
              }
            });
            if (afterAction != null) 
              afterAction.run();
          }
        };
        if (site.isModified()) {
          JButton yesButton = new OptionPaneButton(Util.msg("yes.mnemonic"));
          Object[] buttons = new Object[] {
            yesButton,
            new OptionPaneButton(Util.msg("no.mnemonic")),
            new OptionPaneButton(Util.msg("cancel.mnemonic")),
            new OptionPaneHelpButton("context.close.site.publish.now.dialog")
          };
          int choice = JOptionPane.showOptionDialog(
            applicationFrame,
            Util.msg("site.modified.message"),
            Util.msg("site.modified.title"),
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null, buttons, yesButton);
          // showOptionDialog returns the button index. Yes (0) publishes with closeSite as the
          // continuation, and No (1) closes without publishing. Cancel, Help or dismissing the
          // dialog run failedAction.
          if (choice == JOptionPane.YES_OPTION) {
            PublishAction publishAction = 
              (PublishAction)Util.getAction(applicationFrame, "publish");
            publishAction.publishSite(closeSite);
            return;
          } else if (choice != JOptionPane.NO_OPTION) {
            if (failedAction != null)
              failedAction.run();
            return;
          }
        }
        closeSite.run();
      }
    };
    
    // unless we've been instructed not to ask, then ask the user if they are sure
    // they want to close the site all pages will be closed and possibly more...
    if (showWarning){
      // The open pages are read before the confirmation dialog is shown.
      Page[] pages = applicationFrame.getOpenPages();

      JButton okButton = 
        new OptionPaneButton(Util.msg("ok"));
      Object[] buttons = new Object[]{
        okButton, 
        new OptionPaneButton(Util.msg("cancel")),
        new OptionPaneHelpButton("context.close.site.dialog")
      };
      
      int res = JOptionPane.showOptionDialog(
        applicationFrame,
        Util.msg("closeSite.message"),
        Util.msg("warning"),
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null,
        buttons,
        okButton);
      // Anything but OK (index 0), including Help and dismissing the dialog, cancels the close.
      if (res != JOptionPane.OK_OPTION) {
        if (failedAction != null)
          failedAction.run();
        return;
      }
      if (pages != null){
        Site activeSite = Site.getActiveSite();
        if (activeSite != null)
          activeSite.startClosing();
        // Closes every open page first. compositeAfterAction runs only if that succeeds, and
        // failedAction runs otherwise.
        CloseAllPagesAction.closeAllPages((SiteBuilderPageWindow)window, compositeAfterAction, failedAction);
      }
    } else {
      // Without the warning, closeAllPages is not called here; the publish prompt and close run
      // directly.
      compositeAfterAction.run();
    }
  }
}
