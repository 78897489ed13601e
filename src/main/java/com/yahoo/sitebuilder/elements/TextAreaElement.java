/*
 * A form text area element, shown in the editor as a non-focusable, word-wrapping Swing text area
 * inside a scroll pane, with a transparent glass pane set. Sizing snaps the area to whole 8-pixel
 * columns and 16-pixel rows plus fixed insets. Column and row counts are derived from the bounds,
 * and setting a count resizes the element. The general tab edits name, text, the required flag and
 * the required message, and keeps the default message in step with the name. Publishing writes a
 * textarea sized both in pixels and in cols/rows, plus markers for user HTML and the required
 * message.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.PrintWriter;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * A Swing replacement for the HTML textarea component.
 * The text (which includes wrapping, anyway) resizes with the component.
 * TextArea html looks like:<br>
 * &lt;textarea cols=42 rows=5 name="foo"&gt;foo&lt;/textarea&gt;
 */

public class TextAreaElement extends Element {

  // In here, "column" refers to the inside of the text area that holds the
  // text.  This does not include the scroll pane or its scroll bar.  A
  // "column" in here is a group of characters, such that many columns can
  // fit horizontally in the text area, and those groups can wrap at any time.
  private static final int COLUMN_WIDTH = 8;
  private static final int ROW_HEIGHT = 16;
  private static final int X_INSETS = 22;
  private static final int Y_INSETS = 6;
  /**
   * Two rows of text plus the vertical inset: 2 * 16 + 6 = 38 pixels.
   */
  private static final int MIN_HEIGHT = 2 * ROW_HEIGHT + Y_INSETS;

  private JTextArea textArea = new JTextArea();
  private JScrollPane scrollPane = new JScrollPane(textArea);

  private boolean required;
  private String requiredMessage;

  public TextAreaElement() {
    super(0, 0);

    JPanel glassPane = new JPanel();
    glassPane.setOpaque(false);
    setGlassPane(glassPane);

    scrollPane.setMinimumSize(new Dimension(30, 22));
    resizeFromCenter(222, 70);

    textArea.setFocusable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);

    // Always show the vertical scroll bar, pinned at the top.
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    BoundedRangeModel oldModel = scrollPane.getVerticalScrollBar().getModel();
    // The replacement model copies the old extent, minimum and maximum, but its getValue always
    // returns 0, so the bar stays at the top whatever value is set.
    scrollPane.getVerticalScrollBar().setModel(
      new DefaultBoundedRangeModel(
              0, oldModel.getExtent(), oldModel.getMinimum(), oldModel.getMaximum()) {
          public int getValue() {
            return 0;
          }
        });
    scrollPane.getVerticalScrollBar().setUI(new BasicScrollBarUI());

    add(scrollPane);
    // Drop targets are removed after the scroll pane is added; updateUI removes them again after
    // the superclass has updated the UI.
    Util.removeDropTargets(this);
    setFormElement(true);
  }

  public void updateUI() {
    super.updateUI();
    Util.removeDropTargets(this);
  }

  public String getElementType() {
    return "TextArea";
  }

  /**
   * Computes the actual bounds of this Element, snapping the text area
   * to whole columns and rows.
   */
  protected Rectangle computeActualBounds(int clickLocation, int desiredX, int desiredY,
                                          int desiredWidth, int desiredHeight) {
    Rectangle result = super.computeActualBounds(clickLocation, desiredX, desiredY,
                                                 desiredWidth, desiredHeight);
    // The amount of this Element's width that is non-text area.
    Insets outerInsets = getInsets();
    int innerWidth = result.width - outerInsets.left - outerInsets.right;
    // The remainder beyond whole columns is trimmed: with zero insets and width 225, (225 - 22) %
    // 8 = 3, so width becomes 222; a width under the insets gives a negative remainder in Java, so
    // the width grows instead.
    int widthDelta = (innerWidth - X_INSETS) % COLUMN_WIDTH;
    result.width -= widthDelta;
    // For click locations 1, 8 and 7, x moves by the trimmed amount, so x + width, the right edge,
    // stays where it was.
    if (clickLocation == 1 ||
        clickLocation == 8 ||
        clickLocation == 7) {
      result.x += widthDelta;
    }
    // The amount of this Element's height that is non-text area.
    int innerHeight = result.height - outerInsets.top - outerInsets.bottom;
    // With zero insets and height 75, (75 - 6) % 16 = 5, so height becomes 70; for locations 1, 2
    // and 3, y moves by the same amount, so the bottom edge stays fixed.
    int heightDelta = (innerHeight - Y_INSETS) % ROW_HEIGHT;
    result.height -= heightDelta;
    if (clickLocation == 1 ||
        clickLocation == 2 ||
        clickLocation == 3) {
      result.y += heightDelta;
    }
    return result;
  }

  /**
   * Keeps the minimum height at MIN_HEIGHT plus the insets.
   */
  public Dimension getMinimumSize() {
    Dimension minSize = super.getMinimumSize();
    Insets outerInsets = getInsets();
    // The minimum height is never less than MIN_HEIGHT plus the top and bottom insets, whatever
    // the superclass reports.
    minSize.height = Math.max(
      minSize.height, MIN_HEIGHT + outerInsets.top + outerInsets.bottom);
    return minSize;
  }

  public String getText() {
    return textArea.getText();
  }

  public void setText(String text) {
    textArea.setText(text);
  }

  /**
   * Override superclass method to set the label as well.
   */
  public void setName(String name) {
    super.setName(name);
    // The name also serves as the element's label.
    setLabel(name);
  }

  public int getColumnCount() {
    // Integer division truncates; for example, an element width of 222 gives (222 - 22) / 8 = 25
    // columns.
    return (getElementBounds().width - X_INSETS) / COLUMN_WIDTH;
  }

  public void setColumnCount(int columns) {
    Insets outerInsets = getInsets();
    // Inverse of getColumnCount: 25 columns give 25 * 8 + 22 = 222 pixels plus the left and right
    // insets; the height is kept.
    setSize(columns * COLUMN_WIDTH + X_INSETS + outerInsets.left + outerInsets.right, getHeight());
  }

  public int getRowCount() {
    // For example, an element height of 70 gives (70 - 6) / 16 = 4 rows.
    return (getElementBounds().height - Y_INSETS) / ROW_HEIGHT;
  }

  public void setRowCount(int rows) {
    Insets outerInsets = getInsets();
    setSize(getWidth(), rows * ROW_HEIGHT + Y_INSETS + outerInsets.top + outerInsets.bottom);
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public String getRequiredMessage() {
    // An explicitly set message wins; otherwise the default message is formatted with the name, or
    // with "" when there is none.
    return (requiredMessage != null) ? requiredMessage :
      Util.msg(
        "form.element.required.message.default",
        (getName() != null ? getName() : ""));
  }

  public void setRequiredMessage(String requiredMessage) {
    this.requiredMessage = requiredMessage;
  }

  protected Element.PropertiesTab createGeneralTab() {
    final PropertySet properties =
      new ReflectivePropertySet(this,
                                new String[] {
                                  "name",
                                  "text",
                                  "required",
                                  "requiredMessage"});

    final XMLLayout result = XMLLayout.parse(
        "<table><row><cell><label labelFor='name'>" + Util.msg("text.area.name") +
          "</label></cell><cell><textField id='name' required='yes'/>" +
          "</cell></row>" +
          "<row><cell anchor=\"northwest\"><label labelFor='text'>" + Util.msg("text.area.text") +
          "</label></cell><cell><textArea id='text'/>" +
          "</cell></row>" +
          "<row insets='18, 0, 3, 3'><cell><checkBox id='required' label='" +
          Util.msg("form.element.required.label") +
          "'/></cell></row>" +
          "<row><cell><label id='requiredMessageLabel' labelFor='requiredMessage'>" +
          Util.msg("form.element.required.message.label") +
          "</label></cell></row>" +
          "<row><cell><textArea id='requiredMessage'/>" +
          "</cell></row></table>", properties);

    final JCheckBox required = (JCheckBox) result.getComponent("required");
    final Component requiredMessageLabel = result.getComponent("requiredMessageLabel");
    final Component requiredMessage = result.getComponent("requiredMessage");

    ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          requiredMessageLabel.setEnabled(required.isSelected());
          requiredMessage.setEnabled(required.isSelected());
        }
      };

    // Called once with a null event to set the initial enabled state before the listener is
    // registered.
    changeListener.stateChanged(null);
    required.addChangeListener(changeListener);

    final JTextArea requiredMessageField = (JTextArea) result.getComponent("requiredMessage");
    final JTextField nameField = (JTextField) result.getComponent("name");
    // The name at the time the tab is built is the first value the required message is compared
    // against.
    final String name = nameField.getText();
    nameField.getDocument().addDocumentListener(new DocumentListener() {
        private String oldValue = name;

        // Attribute changes do not alter the text, so they are ignored.
        public void changedUpdate(DocumentEvent e) {
        }

        public void insertUpdate(DocumentEvent e) {
          update();
        }

        public void removeUpdate(DocumentEvent e) {
          update();
        }

        // Keeps the default required message in step with the name.
        private void update() {
          // The message is replaced only while it still equals the default for the previous name;
          // for example, typing "email" into "emai" updates the default message, but a custom
          // message is left alone. oldValue is updated either way.
          if(requiredMessageField.getText().equals(Util.msg(
              "form.element.required.message.default", oldValue))) {
            requiredMessageField.setText(
              Util.msg("form.element.required.message.default", nameField.getText()));
          }
          oldValue = nameField.getText();
        }
      });

    return new Element.PropertiesTab(Util.msg("general.tab.name"), result) {
        public boolean apply() {
          if (!result.isValid()) {
            showTab();
            return false;
          }
          TextAreaElement.this.getPage().getUndoManager().addEdit(
            Util.applyUndoableProperties(result.getValues(), properties));
          return true;
        }
      };
  }

  public void setDataFrom(Element element) {
    super.setDataFrom(element);
    // The cast fails with ClassCastException for any other element type. Because
    // getRequiredMessage resolves the default, a default message is copied as an explicit one.
    TextAreaElement textArea = (TextAreaElement) element;
    setText(textArea.getText());
    setText(textArea.getText());
    setRequired(textArea.isRequired());
    setRequiredMessage(textArea.getRequiredMessage());
  }

  public void publish(PublishContext context, PrintWriter out) {
    if (getHtmlBefore() != null && getHtmlBefore().length() > 0) {
      out.print("<!--$begin htmlBefore$-->"); //$NON_NLS-1$
      out.print(getHtmlBefore());
      out.print("<!--$end htmlBefore$-->"); //$NON_NLS-1$
    }

    if (getHtmlInside() != null && getHtmlInside().length() > 0) {
      out.print("<!--$htmlInside "); //$NON_NLS-1$
      out.print(getHtmlInside());
      out.print("$-->");
    }

    if (required) {
      // The required message is HTML-encoded inside the marker, and the marker is written only
      // when the flag is set.
      out.print("<!--$required message=\""+Util.htmlEncode(getRequiredMessage())+"\""+"$"+"-->");
    }

    Rectangle bounds = getInnerBounds();
    // Pixel width and height come from the inner bounds, with vertical margins zeroed, while cols
    // and rows come from the element bounds through the counts above.
    out.print("<textarea style=\"margin-top:0;margin-bottom:0;width:" + bounds.width + "px;height:" + bounds.height + "px;\" cols=\"" +
              getColumnCount() + "\" rows=\"" + getRowCount() + "\"");

    if (getName() != null) {
      out.print(" name=\"" + Util.htmlEncode(getName()) + "\"");
    }
    
    if (getHtmlInside() != null && getHtmlInside().length() > 0) {
      out.print(' ');
      out.print(Util.changestr("<", Util.changestr(">", getHtmlInside(), "&gt;"), "&lt;"));
    }

    // The text is HTML-encoded between the tags.
    out.print(">" + Util.htmlEncode(getText()) + "</textarea>");

    if (getHtmlAfter() != null && getHtmlAfter().length() > 0) {
      out.print("<!--$begin htmlAfter$-->"); //$NON_NLS-1$
      out.print(getHtmlAfter());
      out.print("<!--$end htmlAfter$-->"); //$NON_NLS-1$
    }
  }
}
