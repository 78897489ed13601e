package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.UnlockEdit;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Locks and unlocks a feature of the selected elements in the active page.
 */
@SuppressWarnings({"serial"})
public class ToggleLockAction extends AbstractElementAction implements PropertyChangeListener,
                    ToggleAction {

   /** The feature to be locked by the action. */
   private Element.Feature feature;

   /** The cached value of the locked property. */
   private boolean state;

   /** The cached previous selection. */
   private Element[] old;
   /** The change listeners. */
   private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
   /** The change event shared by all notifications of this action. */
   private ChangeEvent changeEvent = new ChangeEvent(this);

   /**
    * @param window the parent window
    * @param key the key of the action
    * @param feature the feature to be locked by the action
    */
   public ToggleLockAction(SiteBuilderWindow window, String key, String feature) {
       super(window, key);
       // valueOf throws IllegalArgumentException if the string names no Feature constant, so the
       // feature name must match a constant exactly.
       this.feature = Element.Feature.valueOf(feature);
   }

   /**
    * Swaps the elements locked state. Activated when the action is chosen.
    *
    * @param e the event that triggered this action
    */
   public void actionPerformed(ActionEvent e) {
       // The new lock value inverts the cached state. That state is true only when every selected
       // element is already locked, so a mixed selection gets locked.
       boolean locked = !getState();

       Page page = getActivePage();
       // Undo listening is paused while locks change. One UnlockEdit is recorded per element, then
       // whatever listening collected is added.
       page.stopUndoListening();
       Element[] elements = getSelectedElements();
       for (Element element : elements) {
           element.setLocked(feature, locked);
           page.getUndoManager().addEdit(new UnlockEdit(element, feature));
       }
       page.getUndoManager().addEdit(page.startUndoListening());
   }

   /**
    * Updates the monitored selection.
    *
    * @param selected the currently selected elements
    */
   @Override
   public void selectedElementsChanged(Element[] selected) {
       // Listeners on the previous selection are removed first, so dropped elements no longer
       // update this action. The property name joins "locked" with the feature and must match what
       // elements fire.
       if (old != null) {
           for (Element element : old) {
               element.removePropertyChangeListener("locked" + feature, this);
           }
       }
       super.selectedElementsChanged(selected);
       if (selected != null) {
           for (Element element : selected) {
               element.addPropertyChangeListener("locked" + feature, this);
           }
       }
       old = selected;
       // The state is recomputed for the new selection even when no lock property changes.
       updateState();
   }

   /**
    * Updates the state of the action.
    *
    * @param e the event that triggered the property change event
    */
   public void propertyChange(PropertyChangeEvent e) {
       updateState();
   }

   /**
    * Returns the type of the action.
    *
    * @return the type of this action.
    */
   public int getType() {
       return 78;
   } 

   /** Updates the state of the action. */
   private void updateState() {
       Element[] elements = getSelectedElements();
       // A null or empty selection counts as unlocked.
       if (elements != null && elements.length > 0) {
           // Only if all of them are locked is the state "true."
           for (Element element : elements) {
               if (!element.isLocked(feature)) {
                   setState(false);
                   return;
               }
           }
           setState(true);
       } else {
           setState(false);
       }
   }

   /** Sets the state of the action and notifies the listeners of the change event.
    * 
    * @param state boolean new state
    */
   private void setState(boolean state) {
       // Listeners are notified only on an actual change. The same ChangeEvent instance is reused
       // for every notification.
       if (state != this.state) {
           this.state = state;
           for (ChangeListener l : changeListeners) {
               l.stateChanged(changeEvent);
           }
       }
   }

   /**
    * Returns the locked state of the action.
    *
    * @return boolean true if the action is locked otherwise false.
    */
   public boolean getState() {
       return state;
   }

   /** Adds a listener to receive change events from this action.
    * 
    * @param l ChangeListener
    */
   public void addChangeListener(ChangeListener l) {
       changeListeners.add(l);
   }

   /** Removes a listener from this action.
    * 
    * @param l ChangeListener
    */
   public void removeChangeListener(ChangeListener l) {
       changeListeners.remove(l);
   }
}
