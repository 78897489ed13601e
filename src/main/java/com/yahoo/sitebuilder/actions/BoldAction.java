package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextAttributeSupport;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Toggles bold on the selected text elements and keeps the font choosers in sync
 *  
 */
public class BoldAction extends AbstractTextToggleAction implements CaretListener, DocumentListener, PropertyChangeListener
{
  /**
   * Shared by every instance. The refresh below raises it just before it changes the font or size
   * chooser itself, and lowers it once both choosers are handled.
   */
  public static boolean ignoreActionEvent = false;
  Runnable runnable;
  /**
   * The selection passed to the last selectedElementsChanged call. It is used to detach this
   * action from a single text element before the new selection is attached.
   */
  Element[] old;
  
  /**
   * Constructor
   * @param window the site builder window
   * @param key the action key 
   */
  public BoldAction(final SiteBuilderWindow window, String key) {
    super(window, key);

    // Syncs the toggle and both choosers with the selection. A mixed font family shows as "", and
    // a mixed or non-positive size shows as "". Example: sizes 12 and 14 give -1, so the size
    // chooser shows "".
    runnable = new Runnable() {
      public void run() {
        setState(isEnabled() && isBold());
        if (isEnabled() && getActivePage() != null && getActivePage().getSelectedCount() > 0) {
          String fontFamily = getFontFamily();
          if (fontFamily == null)
            fontFamily = "";
          JComboBox fontChooser = Util.getFontChooser(window);
          // The chooser is set only when its value differs from the selection, and the flag is
          // raised just before each set.
          if (!fontFamily.equals(fontChooser.getSelectedItem())) {
            ignoreActionEvent = true;
            fontChooser.setSelectedItem(fontFamily);
          }
          int size = getFontSize();
          String sizeString = (size > 0) ? String.valueOf(size) : "";
          JComboBox sizeChooser = Util.getSizeChooser(window);
          if (!sizeString.equals(sizeChooser.getSelectedItem())) {
            ignoreActionEvent = true;
            sizeChooser.setSelectedItem(sizeString);
          }
          // Lowered only after both choosers are handled, so it stays raised across both
          // programmatic changes.
          ignoreActionEvent = false;
        }
      }
    };
  }
  
  /**
   * The font and size choosers are enabled and disabled together with this action.
   */
  public void setEnabled(boolean b){
    super.setEnabled(b);
    Util.getFontChooser(window).setEnabled(b);
    Util.getSizeChooser(window).setEnabled(b);
  }
  
  /**
   * Schedules a refresh of the toggle state and the font choosers
   */
  public void updateState() {
    // runnable is assigned after super(window, key) returns. A call made during the superclass
    // constructor finds it null and is skipped.
    if (runnable != null)
      SwingUtilities.invokeLater(runnable);
  }
  
  public boolean isBold(TextAttributeSupport text) {
    return text.isBold();
  }
  
  /**
   * Returns whether the selected elements are bold
   * @return whether the selected elements are bold
   */
  public boolean isBold() {
    // No selection gives false. Elements without text support are skipped, so a selection with no
    // text elements at all gives true.
    Element[] elements = getSelectedElements();
    if (elements == null || elements.length == 0)
      return false;
    // iterate through all TextElements and return false if one is not bold
    for (int i = 0; i < elements.length; ++i) {
      // skip elements that do not support text
      if ((elements[i] instanceof TextAttributeSupport) == false)
        continue;
      if (!((TextAttributeSupport)elements[i]).isBold())
        return false;
    }
    // if all text is bold return true
    return true;
  }
  
  /**
   * Returns the selected elements' font family name or null if it differs between elements
   * @return the selected elements' font family name or null if it differs between elements
   */
  public String getFontFamily(){
    Element[] elements = getSelectedElements();
    if (elements == null || elements.length == 0)
      return null;
    String fontFamily = null;
    // Skips elements by supportsTextAttributes(), not by instanceof as isBold() does. If the first
    // text element's family is null, the next element's family takes its place instead of counting
    // as a difference.
    for(int i=0;i<elements.length;i++){
      if(elements[i].supportsTextAttributes() == false)
        continue;
      if(fontFamily == null)
        fontFamily = ((TextAttributeSupport)elements[i]).getFontFamily();
      else if(!(fontFamily.equals(((TextAttributeSupport)elements[i]).getFontFamily())))
        return null;
    }
    return fontFamily;
  }
  
  /**
   * Returns the selected elements' font size or -1 if it differs between elements
   * @return the selected elements' font size or -1 if it differs between elements
   */
  public int getFontSize(){
    Element[] elements = getSelectedElements();
    if (elements == null || elements.length == 0)
      return -1;
    // -1 means "no common size". A text element whose size is -1 is replaced by the next one, not
    // treated as a difference. Sizes 12, 12 give 12; sizes 12, 14 give -1.
    int fontSize = -1;
    for(int i=0;i<elements.length;i++){
      if(elements[i].supportsTextAttributes() == false)
        continue;
      if(fontSize == -1)
        fontSize = ((TextAttributeSupport)elements[i]).getFontSize();
      if(fontSize != ((TextAttributeSupport)elements[i]).getFontSize())
        return -1;
    }
    return fontSize;
  }
  
  /**
   * Sets whether the text is bold
   * @param text the text to change
   * @param bold whether the text is bold
   */
  public void setBold(TextAttributeSupport text, boolean bold) {
    text.setBold(bold);
    // Each element set here posts its own refresh to the event queue.
    updateState();
  }
  
  public void propertyChange(PropertyChangeEvent e) {
    // Only registered for "editMode". Caret and document listeners are attached while a single
    // selected text element is in edit mode, and detached when it leaves edit mode.
    assert e.getPropertyName().equals("editMode");
    Element[] elements = getSelectedElements();
    if (elements != null && elements.length == 1 && elements[0] instanceof TextElement) {
      TextElement element = (TextElement)elements[0];
      if ((Boolean)e.getNewValue()) {
        element.addCaretListener(this);
        element.addDocumentListener(this);
      } else {
        element.removeCaretListener(this);
        element.removeDocumentListener(this);
      }
      updateState();
    }
  }
  
  public void selectedElementsChanged(Element[] elements) {
    // Detach from the previous single text element first, so it stops notifying this action once
    // it is no longer selected.
    if (old != null && old.length == 1 && old[0] instanceof TextElement) {
      old[0].removePropertyChangeListener("editMode", this);
      ((TextElement)old[0]).removeCaretListener(this);
      ((TextElement)old[0]).removeDocumentListener(this);
    }
    super.selectedElementsChanged(elements);
    old = elements;
    if (elements != null && elements.length == 1 && elements[0] instanceof TextElement) {
      elements[0].addPropertyChangeListener("editMode", this);
      if (((TextElement)elements[0]).isEditMode()) {
        ((TextElement)elements[0]).addCaretListener(this);
        ((TextElement)elements[0]).addDocumentListener(this);
      }
    }
    updateState();
  }
  
  /**
   * Sets the selected text elements bold if they aren't already, or not bold if they are
   * @param e the action event
   */
  public void actionPerformed(ActionEvent e) {
    Page page = getActivePage();
    if (page == null)
      return;
    // Undo listening is paused while the changes are made, and the result of startUndoListening is
    // added as one edit. Undoing reverts the whole toggle at once.
    page.stopUndoListening();    

    // Read once before the loop, and every element gets the opposite. A mixed selection counts as
    // not bold, so it all becomes bold.
    boolean bold = isBold();
    Element[] elements = getSelectedTextElements();
    if (Element.checkEditProperties(elements)) {
      for (int i = 0; i < elements.length; ++i) {
        setBold((TextAttributeSupport)elements[i], !bold);
      }
    }
    page.getUndoManager().addEdit(page.startUndoListening());
  }

  /**
   * updates the state
   * @param ev the caret event
   */
  public void caretUpdate(CaretEvent ev) {
    updateState();
  }

  /**
   * updates the state
   * @param ev the document event
   */
  public void insertUpdate(DocumentEvent ev){
    updateState();
  }

  /**
   * updates the state
   * @param ev the document event
   */
  public void removeUpdate(DocumentEvent ev){
    updateState();
  }

  /**
   * updates the state
   * @param ev the document event
   */
  public void changedUpdate(DocumentEvent ev){
    updateState();
  }
}
