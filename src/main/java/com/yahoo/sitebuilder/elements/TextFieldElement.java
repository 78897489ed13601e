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

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field in a form.
 */
public class TextFieldElement extends Element {

    /**
     * This is the width of a single character column in pixels.
     */
    private static final int COLUMN_WIDTH = 7;

    /**
     * This is the fixed X text insets in pixels for a text field.
     */
    private static final int X_INSETS = 13;

    /**
     * This is the height of a text field in pixels.
     */
    private static final int HEIGHT = 26;

    /**
     * This is the text field we render with.
     */
    private JTextField field = new JTextField();

    private boolean required;

    private String requiredMessage;

    /**
     * Method setDataFrom copies data from elm into this element.
     *
     * @param elm the element to copy data from.
     */
    @Override
    public void setDataFrom(Element elm) {
        super.setDataFrom(elm);

        // Throws ClassCastException if elm is not a TextFieldElement.
        TextFieldElement field = (TextFieldElement) elm;

        setText(field.getText());
        setRequired(field.isRequired());
        // getRequiredMessage never returns null, so the copy stores a concrete message, possibly
        // the default for the source's name.
        setRequiredMessage(field.getRequiredMessage());
    }

    /**
     * Constructor TextFieldElement creates a new TextFielElement instance.
     *
     */
    public TextFieldElement() {
        super(0, 0);

        JPanel glassPane = new JPanel();
        glassPane.setOpaque(false);
        setGlassPane(glassPane);
        field.setFocusable(false);
        field.setMinimumSize(new Dimension(20, HEIGHT));
        // Starts at 15 columns: 13 + 15 * 7 = 118 pixels wide, with a fixed height of 26.
        resizeFromCenter(X_INSETS + 15 * COLUMN_WIDTH, HEIGHT);
        add(field);
        setHeightSizable(false);

        Util.removeDropTargets(this);
        setFormElement(true);
    }

    /**
     * @see com.yahoo.sitebuilder.elements.Element#updateUI()
     */
    @Override
    public void updateUI() {
        super.updateUI();

        Util.removeDropTargets(this);
    }

    /**
     * @see com.yahoo.sitebuilder.elements.Element#getElementType()
     */
    public String getElementType() {
        return "TextField";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.yahoo.sitebuilder.elements.Element#computeActualBounds
     * (int, int, int, int, int)
     */
    @Override
    protected Rectangle computeActualBounds(int clickLocation, int desiredX,
            int desiredY, int desiredWidth, int desiredHeight) {
        Rectangle result = super.computeActualBounds(clickLocation, desiredX,
                desiredY, desiredWidth, desiredHeight);

        Insets outerInsets = getInsets();
        int innerWidth = result.width - outerInsets.left - outerInsets.right;
        // Snaps the width so the inner width minus X_INSETS is a whole number of columns. For an
        // inner width of 120, (120 - 13) % 7 = 2, so the width drops by 2 to 118 = 13 + 15 * 7. If
        // the inner width is below X_INSETS, Java's % gives a negative remainder, and the width
        // grows instead.
        int delta = (innerWidth - X_INSETS) % COLUMN_WIDTH;
        result.width -= delta;
        // For click location 8, x moves right by the amount the width shrank, so the right edge
        // stays where it was.
        if (clickLocation == 8)
            result.x += delta;

        return result;
    }

    /**
     * Returns the text field's text.
     *
     * @return Returns the text field's text.
     */
    public String getText() {
        return field.getText();
    }

    /**
     * Sets the text field's text.
     *
     * @param text the text field's text.
     */
    public void setText(String text) {
        this.field.setText(text);
        // Moves the caret to the start so the beginning of long text is visible, not the end.
        this.field.setCaretPosition(0);
    }

    /**
     * Returns the column number.
     *
     * @return Returns the column number.
     */
    public int getColumnCount() {
        // Integer division drops any partial column. A bounds width of 118 gives (118 - 13) / 7 =
        // 15.
        return (getElementBounds().width - X_INSETS) / COLUMN_WIDTH;
    }

    /**
     * Sets the column number.
     *
     * @param columns the column number.
     */
    public void setColumnCount(int columns) {
        Insets outerInsets = getInsets();
        // Inverse of the snapping: 15 columns with zero outer insets gives 13 + 105 = 118.
        setSize(X_INSETS + columns * COLUMN_WIDTH + outerInsets.left
                + outerInsets.right, getHeight());
    }

    /**
     * Method setName sets field's name and its label.
     *
     * @param name the name.
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        // Keeps the label identical to the name.
        setLabel(name);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getRequiredMessage() {
        // The default is built on each call from the current name, or from an empty string when
        // the name is null; it is not stored.
        return requiredMessage != null ? requiredMessage : Util.msg(
                "form.element.required.message.default", getName() != null ?
                        getName() : "");
    }

    public void setRequiredMessage(String requiredMessage) {
        this.requiredMessage = requiredMessage;
    }

    /* (non-Javadoc)
     * @see com.yahoo.sitebuilder.elements.Element#createGeneralTab()
     */
    @Override
    protected PropertiesTab createGeneralTab() {
        PropertySet properties = new ReflectivePropertySet(this, "name",
                "text", "required", "requiredMessage");

        XMLLayout result = XMLLayout.parse("<table>" + "<row>"
                + "<cell><label labelFor='name'>"
                + Util.msg("text.field.name") + "</label></cell>"
                + "<cell><textField id='name' required='yes'/>"
                + "</cell></row>" + "<row>"
                + "<cell><label labelFor='text'>"
                + Util.msg("text.field.text") + "</label></cell>"
                + "<cell><textField id='text'/>" + "</cell></row>"
                + "<row insets='18, 0, 3, 3'><cell>"
                + "<checkBox id='required' label='"
                + Util.msg("form.element.required.label") + "'/>"
                + "</cell></row>" + "<row>"
                + "<cell><label id='requiredMessageLabel' labelFor='requiredMessage'>"
                + Util.msg("form.element.required.message.label") + "</label></cell>"
                + "</row>"
                + "<row><cell><textArea id='requiredMessage'/></cell></row>"
                + "</table>", properties);

        JCheckBox required = (JCheckBox) result.getComponent("required");
        final Component requiredMessageLabel = result
                .getComponent("requiredMessageLabel");
        final Component requiredMessage = result
                .getComponent("requiredMessage");
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                requiredMessageLabel.setEnabled(required.isSelected());
                requiredMessage.setEnabled(required.isSelected());
            }
        };
        // Applies the enabled state once before the listener is registered; the listener never
        // reads the event, so null is acceptable.
        changeListener.stateChanged(null); // Set initial state.
        required.addChangeListener(changeListener);

        /*
         * The requiredMessage should automatically follow what is in the name
         * field to give inline editing. But if it has been edited independently
         * of the default suggested text people just type.
         */
        final JTextArea requiredMessageField = (JTextArea) result
                .getComponent("requiredMessage");
        final JTextField nameField = (JTextField) result.getComponent("name");
        // The name as the layout filled it in, which is the basis for the first default
        // comparison.
        String name = nameField.getText();

        nameField.getDocument().addDocumentListener(new DocumentListener() {

            /*
             * So long as the message is editing the name field the message
             * contents will match the message default for the old name. So we
             * keep a reference to the old name to enable us to software update
             * the message contents for the new name after the name is changed
             * via the name field.
             */
            private String oldValue = name;

            // Attribute changes leave the text unchanged, so there is nothing to follow.
            public void changedUpdate(DocumentEvent e) {}

            public void insertUpdate(DocumentEvent e) {
                update();
            }

            public void removeUpdate(DocumentEvent e) {
                update();
            }

            private void update() {
                // Rewrites the message only while it still equals the default for the previous
                // name. Once the user edits it, it is left alone.
                if (requiredMessageField.getText().equals(
                        Util.msg("form.element.required.message.default",
                                oldValue))) {
                    requiredMessageField.setText(Util.msg(
                            "form.element.required.message.default",
                            nameField.getText()));
                }
                // Must run after the comparison above, and on every change, so the next edit
                // compares against the latest name.
                oldValue = nameField.getText();
            }
        });

        return new PropertiesTab(Util.msg("general.tab.name"), result) {

            @Override
            public boolean apply() {
                // If the tab is invalid (for example, the required name is empty), the tab is
                // shown and no edit is recorded.
                if (!result.isValid()) {
                    showTab();
                    return false;
                }
                // Property changes go through a single undoable edit on the page's undo manager.
                TextFieldElement.this.getPage().getUndoManager().addEdit(
                        Util.applyUndoableProperties(result.getValues(),
                                properties));
                return true;
            }
        };
    }

    /**
     * @see com.yahoo.sitebuilder.elements.Element#publish(com.yahoo.sitebuilder.PublishContext, java.io.PrintWriter)
     */
     public void publish(PublishContext context, PrintWriter out) {
         // Start and end flags bracket everything this element writes.
         writeStartFlags(context, out);

         if (getHtmlBefore() != null && getHtmlBefore().length() > 0) {
             // Wrapped in begin and end markers, only when non-empty.
             out.print("<!--$begin htmlBefore$-->");
             out.print(getHtmlBefore());
             out.print("<!--$end htmlBefore$-->");
         }

         if (getHtmlInside() != null && getHtmlInside().length() > 0) {
             // Written raw inside a marker comment. It is written a second time below, with angle
             // brackets escaped, as attributes of the input tag.
             out.print("<!--$htmlInside ");
             out.print(getHtmlInside());
             out.print("$-->");
         }

         if (required) {
             // The message is HTML-encoded because it sits inside a quoted attribute.
             out.print("<!--$required message=\"" + Util.htmlEncode(
                     getRequiredMessage()) + "\"" + "$" + "-->");
         }

         // Name and value are HTML-encoded. The size is the column count derived from the current
         // width.
         out.print("<input name=\"" + Util.htmlEncode(getName()) + "\"" +
             " value=\"" + Util.htmlEncode(getText()) + "\"" +
             " size=\"" + getColumnCount() + "\"");

        if (getHtmlInside() != null && getHtmlInside().length() > 0) {
            out.print(' ');
            out.print(Util.changestr("<", Util.changestr(">", getHtmlInside(), "&gt;"), "&lt;"));
        }
         out.print(">");

         if (getHtmlAfter() != null && getHtmlAfter().length() > 0) {
             out.print("<!--$begin htmlAfter$-->");
             out.print(getHtmlAfter());
             out.print("<!--$end htmlAfter$-->");
         }
         writeEndFlags(context, out);
     }
}
