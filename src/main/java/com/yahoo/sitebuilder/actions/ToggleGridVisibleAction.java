package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Toggles grid visibility.
 */
@SuppressWarnings({"serial"})
public class ToggleGridVisibleAction extends AbstractToggleAction {

   /**
    * @param window the parent window
    * @param key the key of the action
    */
   public ToggleGridVisibleAction(SiteBuilderWindow window, String key) {
        super(window, key);

       // The initial state mirrors the frame. Afterwards the gridVisible listener keeps it in
       // sync, including changes made outside this action.
       setState(ApplicationFrame.getInstance().isGridVisible());

       ApplicationFrame.getInstance().addPropertyChangeListener(new PropertyChangeListener() {
           public void propertyChange(PropertyChangeEvent e) {
               if (e.getPropertyName().equals("gridVisible"))
               {
                   ToggleGridVisibleAction.this.setState((Boolean) e.getNewValue());
               }
           }
       });
   }
   
   /**
    * Updates UI state of toggle.
    *
    * @param state true to set the toggle state, false otherwise
    */
   @Override
   public void setState(boolean state) {
       super.setState(state);
   }

   /**
    * Shows or hides the grid depending on the current toggle state.
    *
    * @param e the event that triggered this action
    */
   public void actionPerformed(ActionEvent e) {
       // The current state is inverted and passed to the frame. The state itself changes only
       // through the gridVisible listener.
       ApplicationFrame.getInstance().setGridVisible(!getState());
   }
}
