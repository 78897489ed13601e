/*
 * Builds an AWT component tree from an XML string, records what is registered during the build,
 * and can show the tree in a modal dialog. Parsing runs in the constructor: variables from the
 * property set are substituted, the DOM is built, and process hands each element to the static
 * handler list. Handlers call back into the register methods to record components, labels, button
 * groups, value sources and validators. Once the tree is built, each registered label is bound to
 * the component with the same id. showDialog adds OK and Cancel buttons, lets OK close the dialog
 * only when every validator passes, and then returns getValues.
 */
package com.yahoo.sitebuilder.xml;

import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.store.StoreXMLHandler;
import com.yahoo.sitebuilder.wizards.NewSiteXMLHandler;
import com.yahoo.sitebuilder.wizards.WizardXMLHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XMLLayout {
  /**
   * Shared by all instances; the registration order below decides which handler gets the first
   * chance at an element in process.
   */
  private static List<XMLHandler> handlers = new ArrayList<XMLHandler>();

  static {
    addHandler(new DefaultXMLHandler());
    addHandler(new WizardXMLHandler());
    addHandler(new NewSiteXMLHandler());
    addHandler(new StoreXMLHandler());
  }

  public static XMLLayout parse(String xml, PropertySet propertySet) {
    return new XMLLayout(xml, propertySet);
  }

  /**
   * propertySet must be assigned before doParse runs, because replaceVariables reads it.
   */
  private XMLLayout(String xml, PropertySet propertySet) {
    this.propertySet = propertySet;
    root = doParse(xml);
    this.xml = xml;
  }

  private static void addHandler(XMLHandler handler) { handlers.add(handler); }

  /**
   * Returns null when substitution, parsing or any handler throws; the exception is reported and
   * root stays null. Labels are bound only after the whole tree is processed, so a label may name
   * a component that appears later in the XML.
   */
  private Component doParse(String xml) {
    try {
      xml = replaceVariables(xml, propertySet);
      DocumentBuilder builder = Util.newDocumentBuilder();
      // The string is read as characters, so no charset conversion takes place.
      Document doc = builder.parse(new InputSource(new StringReader(xml)));
      builder = null;
      Element element = doc.getDocumentElement();
      Component result = process(element);
      doc = null;
      Iterator<Map.Entry<String,JLabel>> i = labels.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry<String,JLabel> e = i.next();
        // A label whose id has no registered component only prints a warning, and its labelFor
        // stays unset.
        Component component = components.get(e.getKey());
        if (component != null)
          e.getValue().setLabelFor(component);
        else
          System.out.println("warning: component '" + e.getKey()
                             + "' not found (referenced in labelFor)");
      }
      return result;
    }
    catch (Exception e) {
      Util.reportException(e);
    }
    return null;
  }

  private static String replaceVariables(String raw, PropertySet propertySet) {
    return AddOnElement.replaceVariables(raw, propertySet);
  }

  public PropertySet getPropertySet() { return propertySet; }

  public Set<Character> getUsedMnemonics() { return usedMnemonics; }

  public interface Validator {
    boolean isValid();
  }

  public void registerValidator(Validator validator) {
    validators.add(validator);
  }

  /**
   * Returns true when no validators are registered, and stops at the first one that fails.
   */
  public boolean isValid() {
    Iterator<Validator> i = validators.iterator();
    while (i.hasNext())
      if (!i.next().isValid()) return false;
    return true;
  }

  /**
   * A second label with the same id replaces the first, so only the later label gets labelFor
   * bound.
   */
  public void registerLabel(JLabel label, String id) {
    labels.put(id, label);
  }

  public JLabel getLabel(String id) { return labels.get(id); }

  public void registerButtonGroup(ButtonGroup buttonGroup, String id) {
    buttonGroups.put(id, buttonGroup);
  }

  public ButtonGroup getButtonGroup(String id) { return buttonGroups.get(id); }

  public Component getRootComponent() { return root; }

  public Component getComponent(String id) { return components.get(id); }

  /**
   ** Return a map of result values on Ok.
   */
  public Map<String,Object> showDialog(Window parent, String title) {
    return showDialog(parent, title, null);
  }

  /**
   ** Return a map of result values on Ok.
   */
  public Map<String,Object> showDialog(Window parent, String title, String helpTopic) {
    // Any parent that is not a Dialog is cast to Frame, so a Window of another kind throws
    // ClassCastException here.
    ModalDialog dialog
      = parent instanceof Dialog
      ? new ModalDialog((Dialog)parent, title)
      : new ModalDialog((Frame)parent, title);
    Container pane = dialog.getContentPane();
    pane.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(3, 3, 3, 3);
    pane.add(getRootComponent(), c);
    // A one-element array lets the anonymous listener set a flag that this method reads after show
    // returns.
    final boolean[] okay = new boolean[1];
    OKCancelButtonPanel buttonPanel
      = new OKCancelButtonPanel(dialog, new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // When validation fails, the dialog stays open and the flag stays false.
            if (isValid()) {
              okay[0] = true;
              dialog.dispose();
            }
          }});
    // The button row gets no extra vertical space and keeps its preferred size, centred under the
    // content.
    c.weighty = 0.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets(6, 6, 6, 6);
    pane.add(buttonPanel, c);
    dialog.show();
    // Without a valid OK the flag is still false, so the result is null.
    if (okay[0])
      return getValues();
    return null;
  }

  public interface Value {
    Object getValue();
  }

  /**
   * Sources are merged in registration order, so when two report the same key, the later one wins.
   */
  public Map<String,Object> getValues() {
    Map<String,Object> result = new HashMap<String,Object>();
    Iterator<Values> i = values.iterator();
    while (i.hasNext())
      result.putAll(i.next().getValues());
    return result;
  }

  public interface Values {
    Map<String,Object> getValues();
  }

  /**
   ** Register component.
   */
  public void registerComponent(final Component component, final Value value, final String id) {
    components.put(id, component);
    if (value != null)
      values.add(new Values() {
          public Map<String,Object> getValues() {
            Map<String,Object> result = new HashMap<String,Object>();
            result.put(id, value.getValue());
            return result;
          }
        });
  }

  /**
   ** Register component.
   */
  public void registerComponent(final Component component, final Values values, final String id) {
    // The source may report any number of keys, not only id.
    components.put(id, component);
    this.values.add(values);
  }

  /**
   ** Register component without {@code Value}.
   */
  public void registerComponent(final Component component, final String id) {
    components.put(id, component);
  }

  /**
   ** Process element with the first handler that supports it.
   */
  public Component process(Element element) {
    // The first non-null result wins, and a handler that returns null passes the element on to the
    // next. If no handler accepts it, the IllegalArgumentException propagates to doParse, which
    // reports it.
    Iterator<XMLHandler> i = handlers.iterator();
    while (i.hasNext()) {
      Component result = i.next().process(element, this);
      if (result != null)
        return result;
    }
    throw new IllegalArgumentException("Unsupported element: " + element);
  }

  private PropertySet propertySet;
  private Component root;
  /**
   * Keyed by the id given at registration; a repeated id replaces the earlier component.
   */
  private Map<String,Component> components = new HashMap<String,Component>();
  private Map<String,JLabel> labels = new HashMap<String,JLabel>();
  private Map<String,ButtonGroup> buttonGroups = new HashMap<String,ButtonGroup>();
  /**
   * getUsedMnemonics returns this set itself rather than a copy.
   */
  private Set<Character> usedMnemonics = new HashSet<Character>();
  private List<Values> values = new ArrayList<Values>();
  private Set<Validator> validators = new HashSet<Validator>();
  private String xml;
}
