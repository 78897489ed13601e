/*
 * Turns an XML description of a form into Swing components. process dispatches on each element's
 * tag name to a builder that creates the widget, seeds it from the context's PropertySet under the
 * element's id, and registers it with the XMLLayout context. Each registration carries a Value or
 * Values object that reads the edited result back when asked. Tables and dialogs call
 * context.process for their child elements, and a cell's layout attributes travel as client
 * properties on the child until getGridBagConstraints turns them into GridBagConstraints. Builders
 * also register validators, such as required-field checks that focus the field and warn; the link
 * chooser's validator captures, and may import, the link its Value later returns, so validation
 * has to run before values are read.
 */
package com.yahoo.sitebuilder.xml;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.AssetChooser;
import com.yahoo.sitebuilder.ColorButton;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderRadioButton;
import com.yahoo.sitebuilder.SoundChooser;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Default implementation of the handler for XML dialog descriptions.
 */
public class DefaultXMLHandler implements XMLHandler {

    /**
     * Keys under which processDialog registers the dialog and its OK, Cancel and Help buttons in
     * the context, so code that drives the built dialog can fetch them by these names after
     * processing.
     */
    public static final String DIALOG_KEY = "dialog";
    public static final String OK_BUTTON_KEY = "okButton";
    public static final String CANCEL_BUTTON_KEY = "cancelButton";
    public static final String HELP_BUTTON_KEY = "helpButton";

    
    /**
     * Padding used for table cells when neither the table, the row nor the cell gives insets, and
     * around the dialog's content. The one Insets object is shared by reference through the
     * default constraint maps, so mutating its fields would change the padding of every component
     * that received it.
     */
    private static final Insets DEFAULT_INSETS = new Insets( 3, 3, 3, 3 );

    /**
     * Keys shared by three places: getSpecifiedConstraints stores cell attributes under them,
     * configureClientProperties copies them into a component's client properties, and
     * getGridBagConstraints reads them back into GridBagConstraints fields. The constants for
     * insets, padding, weights, fill, width and height also serve as the cell attribute names,
     * while colspan, rowspan and anchor are read under their own names and stored under GRIDWIDTH,
     * GRIDHEIGHT and ANCHOR. WIDTH and HEIGHT have no GridBagConstraints field and become minimum
     * and preferred sizes instead.
     */
    public static final String ANCHOR = "anchor";
    public static final String GRIDWIDTH = "gridwidth";
    public static final String GRIDHEIGHT = "gridheight";
    public static final String WEIGHTX = "weightx";
    public static final String WEIGHTY = "weighty";
    public static final String FILL = "fill";
    public static final String IPADX = "ipadx";
    public static final String IPADY = "ipady";
    public static final String INSETS = "insets";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    /**
     * Removes the underscores around a single character and a trailing colon from label text, so
     * the text can be quoted in messages. For example "_N_ame:" becomes "Name": the first
     * alternative is replaced by its captured "N", and the colon match has no captured group, so
     * it is replaced with nothing. A colon anywhere but at the very end is kept.
     */
    public static String stripLabelText( String rawText ) {
        return rawText.replaceAll( "_(.)_|:$", "$1" );
    }

    /**
     * Finds a readable name for the component registered under id, for use in the required-field
     * message. A label registered for the id through labelFor wins. Otherwise the method climbs
     * the parent chain from the component and takes the title of the first TitledBorder it meets,
     * such as that of a titled table or panel. It returns null when neither exists or the id has
     * no component.
     */
    protected static String getDisplayNameForComponent( XMLLayout context,
            String id )
    {
    	JLabel label = context.getLabel(id);
        if (label != null) {
            return stripLabelText( label.getText() );
        }

        Component ancestor = context.getComponent(id);
        while( ancestor != null ) {
            if ((ancestor instanceof JComponent) && 
                    (((JComponent)ancestor).getBorder() instanceof TitledBorder) ) {
                return stripLabelText( ((TitledBorder)((JComponent)ancestor).getBorder()).getTitle() );
            }
            ancestor = ancestor.getParent();
        }

        return null;
    }

    /**
     * A JComponent can carry its own wording in the "requiredMessage" client property. Only when
     * that is absent is the generic "xmlpanel.required" message built with the display name as its
     * argument, and that name may be null if no label or titled border names the component.
     */
    protected static String getRequiredMessageForComponent( XMLLayout context,
            String id )
    {
        Component c = context.getComponent( id );
        String message = null;
        if( c instanceof JComponent ) {
            message = (String) ((JComponent)c).getClientProperty( 
                    "requiredMessage" );
        }
        if( message == null ) {
            message = Util.msg( "xmlpanel.required",
                    new String[] { getDisplayNameForComponent( context, id ) } );
        }
        return message;
    }
    /**
     * Shown by the required-field validators after they move focus to the empty component. The
     * option pane is modal over the active window, so the validator's isValid returns only once
     * the user dismisses it.
     */
    protected static void showRequiredDialog( XMLLayout context, String id ) {
        JOptionPane.showMessageDialog( 
            Util.getActiveWindow(),
            getRequiredMessageForComponent( context, id ),
            Util.msg( "warning" ),
            JOptionPane.WARNING_MESSAGE );

    }

    /**
     * Variant whose text nodes are HTML-encoded, for content that will be embedded in markup.
     */
    public static String getTextXML(org.w3c.dom.Element element) {
        return getText( element, true );
    }
    /**
     * Variant that returns text nodes as they stand; it is used for labels, item texts and values
     * throughout the handler.
     */
    public static String getText(org.w3c.dom.Element element) {
        return getText( element, false );
    }

    /**
     * Serializes the element's children back into a string, without the element's own tag. Text
     * nodes are appended in order, and child elements are rewritten as tags with their attributes
     * and recursively serialized content, so a <text> holding "Hi <b>there</b>" yields exactly
     * that markup. Only text nodes pass through Util.htmlEncode when escape is true; tag names and
     * attribute values are written as they stand.
     */
    public static String getText( org.w3c.dom.Element element, boolean escape ) {
        StringBuffer result = new StringBuffer();
        org.w3c.dom.NodeList children = element.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            org.w3c.dom.Node child = children.item( i );
            if( child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                String contents = getText( (org.w3c.dom.Element) child,
                                            escape );
                String tagName = ((org.w3c.dom.Element) child).getTagName();
                StringBuffer attributeText = new StringBuffer();
                org.w3c.dom.NamedNodeMap attributes = child.getAttributes();
                for( int j = 0; j < attributes.getLength(); j++ ) {
                    attributeText.append( " " );
                    org.w3c.dom.Attr attribute = (org.w3c.dom.Attr)
                                                attributes.item( j );
                    attributeText.append(
                        attribute.getName() + "=\"" + attribute.getValue() + "\"" );
                }
                // A child element with no resulting content, such as <br></br>, is written in
                // self-closing form as <br/>.
                if( contents.length() == 0 ) {
                    result.append( "<" + tagName + attributeText + "/>" );
                } else {
                    result.append( "<" + tagName + attributeText + ">" 
                                + contents + "</" + tagName + ">" );
                }
            } else if( child.getNodeType() == org.w3c.dom.Node.TEXT_NODE ) {
                String text = ((org.w3c.dom.Text) child).getData();
                if( escape ) {
                    text = Util.htmlEncode( text );
                }
                result.append( text );
            } else {
                // Comments, CDATA sections and processing instructions are other node types, so
                // any of them inside an element read through getText aborts the whole build with
                // this exception.
                throw new IllegalArgumentException( "unsupported node type for: " + child );
            }
        }
        return result.toString();
    }

    /**
     * Lower-cases and interns the text so that the == comparisons against string literals, which
     * are interned, act as equality. The accepted words are yes/true/on and no/false/off in any
     * case, but not padded with spaces. Null, an empty string (what DOM getAttribute returns for a
     * missing attribute) and anything else yield defaultValue. For example "ON" gives true, while
     * "maybe" gives the default.
     */
    private static boolean parseBoolean( String text, boolean defaultValue ) {
        if( text != null ) {
            text = text.toLowerCase().intern();
        }
        if( text == "yes" || text == "true" || text == "on" ) {
            return true;
        } else if( text == "no" || text == "false" || text == "off" ) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Builds an AdvancedLabel configured by LabelInfo.configureLabel from the element text and the
     * context's used-mnemonics collection; antialiasing stays off unless the attribute turns it
     * on. A labelFor attribute registers the label as the label of another component's id.
     * getDisplayNameForComponent later finds the field's name through that registration.
     */
    private static JComponent processLabel(
                        org.w3c.dom.Element element,
                        XMLLayout context )
    {
        AdvancedLabel result = new AdvancedLabel();
        result.setAntialiased( parseBoolean( element.getAttribute( "antialiased" ), false ) );
        LabelInfo.configureLabel( result, getText( element ), context.getUsedMnemonics() );

        String labelFor = element.getAttribute( "labelFor" );
        if( labelFor != null && labelFor.length() > 0 ) {
            context.registerLabel( result, labelFor );
        }

        String id = element.getAttribute( "id" );
        if( id != null ) {
            // The label is registered with a null Value, so it can be looked up by id without any
            // value reader attached.
            context.registerComponent( result, (XMLLayout.Value) null, id );
        }
        
        return result;
    }

    /**
     * An extension of the Values interface which has convenient static values set.
     */
    private static class StaticValues implements XMLLayout.Values {
        /**
         * Display text of a combo box or radio item; toString returns it, and a JComboBox renders
         * an item through toString.
         */
        private String name;
        /**
         * Property assignments carried by the item: the id mapped to the item's value plus any
         * <assign> pairs. getValues hands this map out as it is.
         */
        private Map<String, Object> values;

        public StaticValues(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        public Map<String, Object> getValues() {
            return values;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Builds a combo box whose entries each stand for a whole set of property assignments rather
     * than a single value. The stored property under id decides the type to which each <value>
     * text is converted, so that an item can be matched to the current value with equals. Each
     * <item> yields a StaticValues holding id to value plus its <assign> name/value pairs. The
     * registered Values returns the map of whichever item is selected when it is read, so choosing
     * an entry assigns all of those properties together.
     */
    private static JComponent processComboBox(
                            org.w3c.dom.Element element,
                            final XMLLayout context )
    {
        final PropertySet propertySet = context.getPropertySet();
        String id = element.getAttribute( "id" );
        Object currentValue = "undefined";
        Class type;

        // compute the name and values of each of the items in the
        // combo box and the default value, if specified.
        if( id != null ) {
            currentValue = propertySet.getProperty( id );
            // The class of the stored value picks the conversion below. For example, a stored
            // Integer 2 makes the text "2" become Integer 2, which then equals the current value
            // and preselects that item. Any type other than Integer or Boolean keeps the text as a
            // String.
            type = currentValue.getClass();
        } else {
            type = String.class;
        }

        Vector<XMLLayout.Values> resultItems = new Vector<XMLLayout.Values>();
        org.w3c.dom.NodeList items = element.getChildNodes();
        XMLLayout.Values selected = null;
        for( int i = 0; i < items.getLength(); i++ ) {
            org.w3c.dom.Node node = items.item( i );
            if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                org.w3c.dom.Element item = (org.w3c.dom.Element) node;
                // Only <item> elements are accepted here; whitespace text between them is not an
                // element and is skipped.
                if( !item.getTagName().equals( "item" ) ) {
                    throw new IllegalArgumentException(
                        "error: expected <item>, found '" + item.getTagName() + "'" );
                }
                String text = "undefined";
                Object value = null;

                Map<String, Object> values = new HashMap<String, Object>();
                org.w3c.dom.NodeList children = item.getChildNodes();
                for( int j = 0; j < children.getLength(); j++ ) {
                    node = children.item( j );
                    if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                        org.w3c.dom.Element child = (org.w3c.dom.Element) node;
                        if( child.getTagName().equals( "text" ) ) {
                            text = getText( child );
                        } else if( child.getTagName().equals( "value" ) ) {
                            value = getText( child );
                            if( type == Integer.class ) {
                                // Under an Integer type the <value> text must be a whole number,
                                // or the constructor throws NumberFormatException and the build
                                // fails.
                                value = new Integer( (String) value );
                            } else if( type == Boolean.class ) {
                                // Boolean texts go through Util.parseBooleanProperty, with "value"
                                // passed as the property name.
                                value = Util.parseBooleanProperty( "value", (String) value );
                            }
                        } else if( child.getTagName().equals( "assign" ) ) {
                            // Assigned values are stored as strings, whatever the type of the
                            // property they name.
                            values.put( child.getAttribute( "name" ), child.getAttribute( "value" ) );
                        }
                    }
                }
                // An item without <value> contributes only its assignments and can never be
                // preselected.
                if( value != null ) {
                    values.put( id, value );
                    // Checked only when assertions are enabled: the converted value must match the
                    // stored property's class.
                    assert type.isInstance( value );
                }

                XMLLayout.Values staticValues = new StaticValues( text, values );
                // When several items share the current value, the last one wins because selected
                // is overwritten.
                if( value != null && value.equals( currentValue ) ) {
                    selected = staticValues;
                }
                resultItems.add( staticValues );
            }
        }

        // create the combo box
        final JComboBox result = new JComboBox( resultItems );

        // store the current value of the selected item
        if( selected != null ) {
            // Without a match the combo box keeps its own initial selection; the Vector-based
            // model starts with the first item selected when the list is not empty.
            result.setSelectedItem( selected );
        }

        // register the combo box and value
        if( id != null ) {
            // The Values object reads the selected item when the context asks for it, not when the
            // dialog is built, so it reflects the user's final choice.
            context.registerComponent( result, new XMLLayout.Values() {
                public Map<String, Object> getValues() {
                    XMLLayout.Values values = (XMLLayout.Values) result.getSelectedItem();
                    return values.getValues();
                }
            }, id );
        }

        return result;
    }

    /**
     * Builds a panel of radio buttons, one per <item>, each carrying the trimmed <value> text as
     * its action command. The stored property is compared as a string, so a stored Integer 3
     * selects the item whose value is "3", and a missing property becomes the text "null". When a
     * button group is already registered under the id, the button group is taken from the context.
     * This lets several radioButton elements with the same id, in different cells, act as one
     * exclusive group.
     */
    private static JComponent processRadioButton(
                            org.w3c.dom.Element element,
                            XMLLayout context )
    {
        PropertySet propertySet = context.getPropertySet();
        String id = element.getAttribute( "id" );
        final String currentValue = id != null
                ? String.valueOf( propertySet.getProperty( id ) )
                : "undefined";

        org.w3c.dom.NodeList items = element.getChildNodes();
        JRadioButton selected = null;

        GridLayout layout = null;

      	  // layout="column" stacks the buttons in a single column with any number of rows. Any
      	  // other value, including none, lays them out in a single row.
      	  if (element.getAttribute("layout").equals("column")) {
            layout = new GridLayout(0, 1);
    	}
    	else {
                 layout = new GridLayout(1, 0);
    	}
    	
 
        final JPanel panel = new JPanel( layout );

        // Reusing a registered group is what ties separate panels together; a new group is made
        // only for the first element with this id.
        final ButtonGroup buttonGroup =
                context.getButtonGroup(id) == null
                ? new ButtonGroup()
                : context.getButtonGroup(id);

        for( int i = 0; i < items.getLength(); i++ ) {
            org.w3c.dom.Node node = items.item( i );
            if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                org.w3c.dom.Element item = (org.w3c.dom.Element) node;
                if( !item.getTagName().equals( "item" ) ) {
                    throw new IllegalArgumentException(
                        "error: expected <item>, found '" + item.getTagName() + "'" );
                }
                String text = "undefined";
                String value = null;

                org.w3c.dom.NodeList children = item.getChildNodes();
                for( int j = 0; j < children.getLength(); j++ ) {
                    node = children.item( j );
                    if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                        org.w3c.dom.Element child = (org.w3c.dom.Element) node;
                        if( child.getTagName().equals( "text" ) ) {
                            text = getText( child );
                        } else if( child.getTagName().equals( "value" ) ) {
                            value = getText( child ).trim();
                        }
                    }
                }
                JRadioButton radio = new JRadioButton( text );
                LabelInfo.configureButton( radio, text, context.getUsedMnemonics() );
                buttonGroup.add( radio );
                if( value != null ) {
                    radio.setActionCommand( value );
                }
                panel.add( radio );
                // A button whose value matches the stored one is selected. Otherwise the check
                // below selects the first button added to an empty group, so the group is not left
                // without a selection. Example: with items A, B and C and a stored value of B, A
                // is selected as the fallback, then B by the match, and the group clears A.
                if( currentValue.equals( value ) ) {
                    radio.setSelected( true );
                    selected = radio;
                }
                // True only until some button in the group is selected, so in a new group it
                // selects the first button; a reused group that already holds a selection is left
                // as it is.
                if (buttonGroup.getSelection() == null) {
                    radio.setSelected( true );
                }
            }
        }
        // The last button in the panel is registered as the id's component. The group is
        // registered too, so later elements with the same id join it. The Value reads the group's
        // selected model at call time, so it reports the choice across every panel sharing the
        // group. It returns a String even when the stored property was another type.
        if( id != null ) {
            context.registerButtonGroup(buttonGroup, id);
            context.registerComponent(   
                (JComponent) panel.getComponent( 
                    panel.getComponentCount() - 1 ),
                new XMLLayout.Value() {
                
                public Object getValue() {
                    // Returns the selected model's action command, which is set only for items
                    // that had a <value>.
                    return buttonGroup.getSelection().getActionCommand();
                }
            }, id );
        }
        return panel;
    }

    /**
     * SiteBuilder Version of Radio buttons.
     */
    private static JComponent processSBRadioButton(
                            org.w3c.dom.Element element,
                            XMLLayout context )
    {
        // Reads items, layout and the current value, and handles selection and registration, the
        // same way as processRadioButton. The differences are that each button is a
        // SiteBuilderRadioButton given the group through its constructor rather than added with
        // buttonGroup.add, and that LabelInfo.configureButton is not applied to it.
        PropertySet propertySet = context.getPropertySet();
        String id = element.getAttribute( "id" );
        final String currentValue = id != null
                ? String.valueOf( propertySet.getProperty( id ) )
                : "undefined";

        org.w3c.dom.NodeList items = element.getChildNodes();
        SiteBuilderRadioButton selected = null;

        GridLayout layout = null;

      	  if (element.getAttribute("layout").equals("column")) {
            layout = new GridLayout(0, 1);
    	}
    	else {
                 layout = new GridLayout(1, 0);
    	}
    	
 
        final JPanel panel = new JPanel( layout );

        final ButtonGroup buttonGroup =
                context.getButtonGroup(id) == null
                ? new ButtonGroup()
                : context.getButtonGroup(id);

        for( int i = 0; i < items.getLength(); i++ ) {
            org.w3c.dom.Node node = items.item( i );
            if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                org.w3c.dom.Element item = (org.w3c.dom.Element) node;
                if( !item.getTagName().equals( "item" ) ) {
                    throw new IllegalArgumentException(
                        "error: expected <item>, found '" + item.getTagName() + "'" );
                }
                String text = "undefined";
                String value = null;

                org.w3c.dom.NodeList children = item.getChildNodes();
                for( int j = 0; j < children.getLength(); j++ ) {
                    node = children.item( j );
                    if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                        org.w3c.dom.Element child = (org.w3c.dom.Element) node;
                        if( child.getTagName().equals( "text" ) ) {
                            text = getText( child );
                        } else if( child.getTagName().equals( "value" ) ) {
                            value = getText( child ).trim();
                        }
                    }
                }
                SiteBuilderRadioButton radio = new SiteBuilderRadioButton( text, buttonGroup );
                if( value != null ) {
                    radio.setActionCommand( value );
                }
                panel.add( radio );
                if( currentValue.equals( value ) ) {
                    radio.setSelected( true );
                    selected = radio;
                }
                if (buttonGroup.getSelection() == null) {
                    radio.setSelected( true );
                }
            }
        }
        if( id != null ) {
            context.registerButtonGroup(buttonGroup, id);
            context.registerComponent(   
                (JComponent) panel.getComponent( 
                    panel.getComponentCount() - 1 ),
                new XMLLayout.Value() {
                
                public Object getValue() {
                    return buttonGroup.getSelection().getActionCommand();
                }
            }, id );
        }
        return panel;
    }
    
    /**
     *  Special button group with values for setting when the buttongroup is activated.
     * 
     */
    private static class ValuedButtonGroup extends ButtonGroup {
        /**
         * Maps each button's action command, that is the item's trimmed <value>, to the
         * assignments that selecting the button should produce. A second item with the same value
         * replaces the first entry, and addValues returns the replaced one as Map.put does.
         */
        private Map<String, XMLLayout.Values> map =
            new HashMap<String, XMLLayout.Values>();

        protected XMLLayout.Values addValues( String name, XMLLayout.Values values ) {
            return map.put( name, values );
        }
        /**
         * Returns null for a command that was never added, such as that of an item without
         * <value>.
         */
        public XMLLayout.Values getValues( String name ) {
            return map.get( name );
        }
    }

    /**
     * Builds a row or column of icon radio buttons where, as in processComboBox, each item stands
     * for a set of assignments: the id mapped to the item's value plus its <assign> pairs. These
     * sets are stored in a ValuedButtonGroup keyed by action command. The registered Values looks
     * up the selected button's command to return its set. A group already registered under the id
     * is cast to ValuedButtonGroup, so that id must be used only by elements of this kind.
     */
    private static JComponent processMultiValuedRadioButton(
                            org.w3c.dom.Element element,
                            XMLLayout context )
    {
        PropertySet propertySet = context.getPropertySet();
        String id = element.getAttribute( "id" );
        final String currentValue = id != null
                ? String.valueOf( propertySet.getProperty( id ) )
                : "undefined";

        org.w3c.dom.NodeList items = element.getChildNodes();
        SiteBuilderRadioButton selected = null;

        GridLayout layout = null;

      	  if (element.getAttribute("layout").equals("column")) {
            layout = new GridLayout(0, 1);
    	}
    	else {
                 layout = new GridLayout(1, 0);
    	}
    	
 
        final JPanel panel = new JPanel( layout );

        final ValuedButtonGroup buttonGroup =
                context.getButtonGroup(id) == null
                ? new ValuedButtonGroup()
                : (ValuedButtonGroup) context.getButtonGroup(id);

        for( int i = 0; i < items.getLength(); i++ ) {
            org.w3c.dom.Node node = items.item( i );
            if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                org.w3c.dom.Element item = (org.w3c.dom.Element) node;
                if( !item.getTagName().equals( "item" ) ) {
                    throw new IllegalArgumentException(
                        "error: expected <item>, found '" + item.getTagName() + "'" );
                }
                String text = "undefined";
                String value = null;
                String iconPath = null;

                Map<String, Object> values = new HashMap<String, Object>();
                org.w3c.dom.NodeList children = item.getChildNodes();
                for( int j = 0; j < children.getLength(); j++ ) {
                    node = children.item( j );
                    if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                        org.w3c.dom.Element child = (org.w3c.dom.Element) node;
                        if( child.getTagName().equals( "text" ) ) {
                            text = getText( child );
                        } else if( child.getTagName().equals( "value" ) ) {
                            value = getText( child ).trim();
                        } else if( child.getTagName().equals( "icon" ) ) {
                            iconPath = getText( child ).trim();
                        } else if( child.getTagName().equals( "assign" ) ) {
                            values.put( child.getAttribute( "name" ), child.getAttribute( "value" ) );
                        }
                    }
                }
                if( value != null ) {
                    values.put( id, value );
                }

                Icon icon = null;
                // Paths starting with "resource:" are read through ImageIO from the URL that
                // Util.loadURL gives. These reads hold the ImageIO class lock, so two of them do
                // not run at the same time. Other paths go through Util.getImage. Any failure is
                // reported, and the button is built with a null icon instead of aborting the
                // dialog.
                if( iconPath != null && iconPath.length() > 0 ) {
                    try {
                        if( iconPath.startsWith( "resource:" ) ) {
                            synchronized( javax.imageio.ImageIO.class ) {
                                BufferedImage image =
                                    javax.imageio.ImageIO.read(Util.loadURL( iconPath ));
                                icon = new ImageIcon(image);
                            }
                        } else {
                            icon = new ImageIcon(Util.getImage( iconPath ));
                        }
                    }
                    catch( Exception e ) {
                        Util.reportException( e );
                    }
                }
                SiteBuilderRadioButton radio =
                		    new SiteBuilderRadioButton( text, icon, buttonGroup, false);
                radio.setIconIndented(false);
                radio.setVerticalIconPosition(JButton.TOP);
                // Only items with a value get an action command and an entry in the group's map;
                // the StaticValues name is the item text.
                if( value != null ) {
                	   
                    radio.setActionCommand( value );
                    XMLLayout.Values staticValues = new StaticValues( text, values );
                    buttonGroup.addValues( value, staticValues );
                }
                panel.add( radio );
                if( currentValue.equals( value ) ) {
                    radio.setSelected( true );
                    selected = radio;
                }
                if (buttonGroup.getSelection() == null) {
                    radio.setSelected( true );
                }
            }
        }
        if( id != null ) {
            context.registerButtonGroup(buttonGroup, id);
            context.registerComponent(   
                (JComponent) panel.getComponent( 
                    panel.getComponentCount() - 1 ),
                new XMLLayout.Values() {
                
                // Reads the selection when called, so the returned map is that of the button
                // chosen last.
                public Map<String, Object> getValues() {
                    XMLLayout.Values values = buttonGroup.getValues( 
                                buttonGroup.getSelection().getActionCommand() );
                    return values.getValues();
                }
            }, id );
        }
        return panel;
    }
    
    /**
     * Builds a single-line text field seeded with the stored String property, or with the
     * "default" attribute when none is stored. DOM returns an empty string for a missing
     * attribute, so the field then starts empty. A required field gets a validator, and an enabled
     * attribute can disable the field. Its width comes from a columns attribute, or falls back to
     * a fixed width that fills its cell horizontally.
     */
    private static JComponent processTextField(
                            org.w3c.dom.Element element,
                            final XMLLayout context )
    {

        final PropertySet propertySet = context.getPropertySet();
        final String id = element.getAttribute( "id" );
        String currentValue = null;

        if( id != null ) {
            currentValue = (String) propertySet.getProperty( id );
        }
        if( currentValue == null ) {
            currentValue = element.getAttribute( "default" );
        }
        final JTextField result = new JTextField( currentValue );

        // The required check trims, so a field holding only spaces counts as empty. On failure,
        // focus moves to the field before the modal warning appears, which leaves the user at the
        // field to fill in.
        if( parseBoolean( element.getAttribute( "required" ), false ) ) {
            context.registerValidator( new XMLLayout.Validator() {
                public boolean isValid() {
                    boolean valid = result.getText().trim().length() > 0;
                    if( !valid ) {
                        result.requestFocus();
                        showRequiredDialog( context, id );
                    }
                    return valid;
                }
            });
        }

        result.setEnabled( parseBoolean( element.getAttribute( "enabled" ), true ) );

        if( id != null ) {
            // The caret is moved to the start so a long value shows its beginning rather than its
            // end.
            result.setText( currentValue );
            result.setCaretPosition( 0 );
            context.registerComponent( result, new XMLLayout.Value() {
                public Object getValue() {
                    return result.getText();
                }
            }, id );
        }

        // set default size
        try {
            // First try using size as columns for text entry field.
            JTextArea dummy = new JTextArea();
            // The columns count is turned into pixels by asking a throwaway JTextArea for its
            // preferred width at that many columns, while the field keeps its own height. The
            // minimum size is pinned to that, so the layout does not shrink it below that width. A
            // missing or non-numeric columns attribute throws NumberFormatException, and the catch
            // then gives a 200-pixel width and a horizontal FILL client property.
            // configureClientProperties keeps that FILL because defaults fill only unset keys.
            dummy.setColumns( Integer.parseInt( element.getAttribute( "columns" ) ) );
            result.setPreferredSize( new Dimension( dummy.getPreferredSize().width,
                            result.getPreferredSize().height ) );
            result.setMinimumSize( result.getPreferredSize() );
        }
        catch( NumberFormatException ex ) {
            // If columns not specified.
            result.setPreferredSize( new Dimension( 200,
                                            result.getPreferredSize().height ) );

            // We want text fields to fill up as much space as possible.
            result.putClientProperty( FILL, new Integer(
                                            GridBagConstraints.HORIZONTAL ) );
        }

        return result;
    }

    /**
     * Builds a word-wrapping text area inside a scroll pane. The pane is what gets placed in the
     * layout, while the text area is what is registered, so its text is the value. The initial
     * text is the stored String property or the "default" attribute.
     */
    protected static JComponent processTextArea(
                                org.w3c.dom.Element element,
                                final XMLLayout context )
    {
        PropertySet propertySet = context.getPropertySet();
        String id = element.getAttribute( "id" );
        String currentValue = null;

        if( id != null ) {
            currentValue = (String) propertySet.getProperty( id );
        }
        if( currentValue == null ) {
            currentValue = element.getAttribute( "default" );
        }
        final JTextArea result = new JTextArea();
        if( id != null ) {
            context.registerComponent( result, new XMLLayout.Value() {
                public Object getValue() {
                    return result.getText();
                }
            }, id );
        }

        result.setLineWrap( true );
        result.setWrapStyleWord( true );

        //scroll to the top if the text gets too long to fit in the text area

        result.setCaretPosition(0);

        JScrollPane pane = new JScrollPane( result );
        try {
            // Both columns and rows must parse for the sized branch. The area's preferred size at
            // those dimensions becomes the pane's minimum and preferred size. The area is then
            // reset to one column and one row, so its own preferred size no longer carries those
            // counts and the pane's size governs. When either attribute is missing, the pane gets
            // a fixed 250 by 75 size and a BOTH fill client property.
            result.setColumns( Integer.parseInt( element.getAttribute( "columns" ) ) );
            result.setRows( Integer.parseInt( element.getAttribute( "rows" ) ) );
            // The scrollpane will make sure that the preferred size includes
            // the scrollbars.
            pane.setMinimumSize( result.getPreferredSize() );
            pane.setPreferredSize( result.getPreferredSize() );
            result.setColumns( 1 );
            result.setRows( 1 );
        } catch( NumberFormatException ex ) {
            // TODO: fine tune the height, currently let the scroll bar handle it.
            pane.setPreferredSize( new Dimension( 250, 75 ) );

            // We want text fillable widgets to fill up as much space as
            // possible.
            pane.putClientProperty( FILL, new Integer(
                                        GridBagConstraints.BOTH ) );
        }
        // The text is set only after sizing, so a long initial value does not enlarge the size the
        // pane took. The caret then goes to the start so the view shows the top.
        result.setText( currentValue );
        result.setCaretPosition(0);
        return pane;
    }


    /**
     * Builds a formatted field for a whole number. The stored Integer is used when present;
     * otherwise the "default" attribute must hold a number, or parseInt throws. The min and max
     * attributes are not enforced while typing but are applied whenever the value is read, which
     * also writes the clamped number back into the field.
     */
    private static JComponent processIntegerField(
                                org.w3c.dom.Element element,
                                final XMLLayout context )
    {
        PropertySet propertySet = context.getPropertySet();
        final String id = element.getAttribute( "id" );


        int value;
        if ( propertySet.getProperty(id) != null ) {
            value = ((Integer)propertySet.getProperty(id)).intValue();
        } else {
            value = Integer.parseInt( element.getAttribute( "default" ) );
        }
        final String maxValue = element.getAttribute( "max" );
        final String minValue = element.getAttribute( "min" );
        final JFormattedTextField result = 
        	new JFormattedTextField(NumberFormat.getIntegerInstance());
        result.setValue(new Integer(value));
        
        // work around for removing the enter key and complete the value
        // for a formatted text field
        
        Util.removeKeyStroke(result, KeyStroke.getKeyStroke("ENTER"));

        // maxChar sets the width in columns; without it the field is 40 pixels wide at its normal
        // height. A non-numeric maxChar throws NumberFormatException.
        String maxChar = element.getAttribute("maxChar");
        if ( maxChar != null && !maxChar.equals("") ){
            result.setColumns(Integer.parseInt(maxChar));
        } 
        else{   	    
            result.setPreferredSize( new Dimension( 40, result.getPreferredSize().height ) );   
        }
 
        if( id != null ) {
            context.registerComponent( result, new XMLLayout.Value() {
                public Object getValue() {
                    // commitEdit parses the typed text into the field's value. If the text cannot
                    // be parsed, the error is printed and the last valid value stays.
                    try {
	                // make sure the value is updated in the field
                    	
                    	result.commitEdit();
                    }
                    catch (Exception e) {
                    	e.printStackTrace();
                    }
                    
                    // The value is turned into text and read back as an Integer. If that text is
                    // not an int, Integer.MAX_VALUE stands in, and the max clamp lowers it when
                    // max is given. Example: with max 100 and min 10, a typed 250 becomes 100 and
                    // a typed 3 becomes 10, and the field is updated to show the result.
                    Integer resultValue = null;
                    try {
                        resultValue = new Integer (result.getValue().toString());
                    } catch( java.lang.NumberFormatException e ) {
                        resultValue = new Integer(Integer.MAX_VALUE);
                    }
                    if (maxValue !=null && !maxValue.equals("") &&
                        resultValue.intValue() > (new Integer(maxValue).intValue())) {
                        resultValue = new Integer (maxValue);
                    }
                    
                    // Min is applied after max, so when min exceeds max the result ends at min.
                    if (minValue !=null && !minValue.equals("") &&
                        resultValue.intValue() < (new Integer(minValue).intValue())) {
                        resultValue = new Integer (minValue);
                    }  
                    result.setValue (resultValue);
                      
                    return resultValue;
               }
             }, id );           
	}

    return result;
    }
    
    
    /**
     * Builds a JSpinner stepping by 1 between the min and max attributes, which are both required
     * because an empty attribute makes parseInt throw. A max below min is raised to min, and the
     * starting value is clamped into range. For example, min 1, max 0 and a stored 5 give the
     * range 1 to 1, showing 1. The editor's text field gets a digit-filtering document and an
     * input verifier that keeps focus in the field while its text does not parse, telling the user
     * the allowed range.
     */
    private static JComponent processSpinner (org.w3c.dom.Element element,
				final XMLLayout context ){

        PropertySet propertySet = context.getPropertySet();
        String id = element.getAttribute( "id" );
        int value;
        if ( propertySet.getProperty(id) != null ) {
            value = ((Integer)propertySet.getProperty(id)).intValue();
        } else {
            value = Integer.parseInt( element.getAttribute( "default" ) );
        }
 	
       final String minValueString = element.getAttribute( "min" );
       final String maxValueString = element.getAttribute( "max" );	   
       final int minValue = Integer.parseInt(minValueString);
       final int maxValue = Math.max( Integer.parseInt(maxValueString),
                                      minValue);

        value = Math.min( Math.max( value, minValue ), maxValue );
	   
	final JSpinner result = new JSpinner(
    			new SpinnerNumberModel(value, minValue, maxValue,1));
        result.setValue( new Integer( value ) );
	final JFormattedTextField field =
            ( (JSpinner.DefaultEditor) result.getEditor() ).getTextField();
	
        field.setColumns( 4 );
        // setDocument installs a new, empty document, so the text the editor showed is kept here
        // and put back afterwards.
        String text = field.getText();

        // use a plain document that only accepts digits and an optional comma
       
        field.setDocument( 
            new PlainDocument() {
                public void insertString(
                                int offset,
                                String str,
                                AttributeSet a )
                throws BadLocationException
                {
                    // Each inserted string is checked on its own: it may hold digits and at most
                    // one comma, so pasting "1,000" is accepted while a minus sign or letters are
                    // refused with a beep. Removing text is not filtered.
                    if( str.matches( "\\d*,?\\d*" ) ) {
                        super.insertString( offset, str, a );
                    } else {
                        Toolkit.getDefaultToolkit().beep();
                    }
                }
            } );

        field.setText( text );
        try {
            // With the plain document the model is not updated from the
            // text field by itself, so commitEdit() is called explicitly.
            result.commitEdit();
        } catch( ParseException ex ) {
            // The report wraps the failure with the text and the value in play, keeping the
            // original error offset and stack trace.
            ParseException e2 = new ParseException(
                "Spinner Text Field: " + text + ", Spinner value: " + value,
                ex.getErrorOffset() );
            e2.setStackTrace( ex.getStackTrace() );
            Util.reportException( e2 );
        }
	Util.removeKeyStroke( result, KeyStroke.getKeyStroke( "ENTER" ) );
        field.setInputVerifier( new InputVerifier() {
            /**
             * This boolean flag is here to avoid re-entrant call of
             * the verify method
             */
            private boolean isDisplayingMessage = false; 

            // Valid means the current text parses with the editor's formatter.
            public boolean verify( JComponent input ) {
                return field.isEditValid();
            }
            
            // Showing the dialog can itself move focus and call this method again. The flag makes
            // that inner call yield at once, so the message is not shown twice. While the text is
            // invalid the method returns false, and focus stays in the field.
            public boolean shouldYieldFocus(JComponent input ) {
            
                boolean ver = verify(input);
                // if the method is re-entrant, return right away
                if ( isDisplayingMessage == true ) {
                    return true;
                }                
                if (!ver ) {
                    // set the flag
                    isDisplayingMessage = true;
                    SpinnerNumberModel model = (SpinnerNumberModel)
                        result.getModel();
                    
                    JOptionPane.showMessageDialog(Util.getActiveWindow(),
                        Util.msg("input.number.error",
                                 new String[] {
                                 String.valueOf(model.getMinimum()),
                                 String.valueOf(model.getMaximum())}
                            ),
                        Util.msg("error"),
                        JOptionPane.ERROR_MESSAGE );
                    // reset the flag
                    isDisplayingMessage = false;
                    
                }
                    
                return ver;
            
            }
        });        
	result.setEnabled( parseBoolean( element.getAttribute( "enabled" ), true ) );	
       
        if( id != null ) {
            // getValue first tries to commit typed text to the spinner, then returns the spinner's
            // value as an Integer. If that value cannot be read as an Integer, min stands in. Text
            // that fails to commit leaves the last committed value in place.
            context.registerComponent( result, new XMLLayout.Value() {
                public Object getValue() {
                    Integer resultValue = null;
                     try {
                           // make sure the value is updated in the field 
                       		result.commitEdit();
                     }
                     catch (Exception e) {
                           resultValue = new Integer (minValue); 
                     }
                    
                    try {
                        resultValue = new Integer (result.getValue().toString());
                    } catch( java.lang.NumberFormatException e ) {
                        resultValue = new  Integer (minValue);
                    }             
                   
                     
                    return resultValue;
               }
             }, id );  
	
   	}
	
	return result;
	
    }


    /**
     * Builds a check box. Its state is the stored Boolean, or else the "default" attribute parsed
     * by Util.parseBooleanProperty, or else false. An absent label attribute arrives as an empty
     * string, which still goes to LabelInfo.configureButton. The Value returns the box's state as
     * a Boolean.
     */
    private static JComponent processCheckBox(
                                    org.w3c.dom.Element element,
                                    XMLLayout context )
    {
        PropertySet propertySet = context.getPropertySet();
        String id = element.getAttribute( "id" );
        String label = element.getAttribute( "label" );

        final JCheckBox result = new JCheckBox();
        if( label != null ) {
            LabelInfo.configureButton( result, label, context.getUsedMnemonics() );
        }

        Boolean value = null;

        if( id != null ) {
            value = (Boolean) propertySet.getProperty( id );
        }

        if( value == null ) {
            String defaultValue  = element.getAttribute( "default" );
            if( defaultValue != null && defaultValue.length() > 0 ) {
                value = Util.parseBooleanProperty( "default", defaultValue );
            } else {
                value = Boolean.FALSE;
            }
        }

        result.setEnabled( parseBoolean( element.getAttribute( "enabled" ), true ) );

        if( id != null ) {
            // Only a true value needs applying, because a new check box starts unselected.
            if(value.booleanValue()) {
                result.setSelected(true);
            }
            context.registerComponent( result, new XMLLayout.Value() {
                public Object getValue() {
                    return Boolean.valueOf( result.isSelected() );
                }
            }, id );
        }

        return result;
    }

     /**
      * Builds an image picker for the property under id, which must be present. Any children must
      * all be <assign> elements, and the name of the last one becomes assignKey. When the value is
      * read and the picked image's display HREF differs from the one shown when the dialog opened,
      * the resolved asset is also written straight into the property set under assignKey. A
      * validator is registered whether or not the field is required, and it checks that the pick
      * resolves to an ImageAsset.
      */
     private static JComponent processImageChooser(org.w3c.dom.Element element,
                                                XMLLayout context) {

         PropertySet propertySet = context.getPropertySet();
         final String id = element.getAttribute("id");
         if (id == null || id.length() == 0) {
             throw new Error("imagechooser id is not defined: " + element);
         }
         final String assignKey;

         String assignKeyTemp = null;


         org.w3c.dom.NodeList items = element.getChildNodes();
         for (int i = 0; i < items.getLength(); i++) {
             org.w3c.dom.Node node = items.item(i);
             if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                 org.w3c.dom.Element item = (org.w3c.dom.Element) node;
                 if (!item.getTagName().equals("assign")) {
                     throw new IllegalArgumentException(
                          "error: expected <assign>, found '" + item.getTagName() + "'");
                 }
                 assignKeyTemp = item.getAttribute("name");
             }
         }
         assignKey = assignKeyTemp;

         Asset value = null;
         // A stored value of another type is ignored rather than cast, so the chooser then starts
         // empty.
         if (propertySet.getProperty(id) instanceof Asset) {
             value = (Asset) propertySet.getProperty(id);
         }
         final HREF previousHREF = ( value == null ) ? null : value.getDisplayHREF();

         String title = element.getAttribute("title");
         if( title == null || title.length() == 0 ) {
             title = Util.msg("picture.dialog.title");
         }

         final ImageChooser result = new ImageChooser(title);

         if (id != null) {
             if (value != null) {
                 result.setSelectedHREF(value.getDisplayHREF());
             }
             context.registerComponent(result, new XMLLayout.Value() {

                 public Asset getValue() {

                     Asset value = getPathFromFileChooser(result, Site.IMAGE_PATH + "/");

                     if (value != null && assignKey != null) {
                         boolean sameHREF;
                         // Two nulls count as the same HREF; otherwise the remembered HREF is
                         // tested with equals. Only a changed pick updates assignKey, so
                         // confirming an unchanged image leaves that property alone.
                         if ( previousHREF == null && value.getDisplayHREF() == null ) {
                             sameHREF = true;
                         } else if ( previousHREF != null && previousHREF.equals(value.getDisplayHREF()) ) {
                             sameHREF = true;
                         } else {
                             sameHREF = false;
                         }
                         if (!sameHREF) {
                             PropertySet propertySet = context.getPropertySet();
                             propertySet.setProperty(assignKey, value);
                         }
                     }

                     return value;
                 }

             }, id);
         }

         try {

             // Unlike the text field, the image chooser takes the column count directly. A missing
             // or non-numeric attribute gives a 250-pixel width that fills its cell horizontally.
             result.setColumns(Integer.parseInt(element.getAttribute("columns")));


         } catch (NumberFormatException ex) {

             result.setPreferredSize(new Dimension(250, result.getPreferredSize().height));


             result.putClientProperty(FILL, new Integer(GridBagConstraints.HORIZONTAL));
         }

         final boolean required = parseBoolean(element.getAttribute("required"), false);
         context.registerValidator(new XMLLayout.Validator() {
             // An empty pick passes unless the field is required. Otherwise the pick is resolved
             // through getPathFromFileChooser, which may import an outside file under
             // Site.IMAGE_PATH. A result that is not an ImageAsset fails, with a message naming
             // the asset's path when there is one, and focus returns to the chooser. getValue
             // resolves the pick again separately.
             public boolean isValid() {
                 HREF href = result.getSelectedHREF();
                 String localPath = href != null ? href.getLinkString(PublishContext.createLocalContext()) : "";
                 boolean empty = localPath.trim().length() == 0;
                 if( empty ) {
                    if( !required ) {
                        return true;
                    } else {
                        result.requestFocus();
                        showRequiredDialog( context, id );
                        return false;
                    }
                 }

                 Asset asset = getPathFromFileChooser(result, Site.IMAGE_PATH + "/");
                 boolean valid = asset instanceof ImageAsset;
                 if (!valid) {
                     if (asset != null) {
                         JOptionPane.showMessageDialog(
                                        Util.getActiveWindow(),
                                        Util.msg("picture.error.dialog", asset.getDisplayPath()),
                                        Util.msg("error"),
                                        JOptionPane.WARNING_MESSAGE);
                     }
                     result.requestFocus();
                 }

                 return valid;
             }
         });
         return result;
     }

    /**
     * Builds a sound picker for the property under id, which must be present. With no stored
     * sound, the "default" attribute is given a leading slash and looked up in the active site, so
     * "beep.wav" is looked up as "/beep.wav". A result that is not a SoundAsset is dropped. The
     * Value and the validator each resolve the pick through getPathFromFileChooser, importing
     * outside files under Site.SOUND_PATH, and accept only a SoundAsset.
     */
    private static JComponent processSoundChooser(
                                org.w3c.dom.Element element,
                                XMLLayout context )
    {
        PropertySet propertySet = context.getPropertySet();
        final String id = element.getAttribute( "id" );
        if( id == null || id.length() == 0 ) {
            throw new Error( "soundchooser id is not defined: " + element );
        }
        
        SoundAsset value = (SoundAsset) propertySet.getProperty( id );
        if( value == null ) {
            String path = element.getAttribute( "default" );
            if( !path.startsWith( "/" ) ) {
                path = "/" + path;
            }
            Asset asset = Site.getActiveSite().getAsset( path );
            if( asset instanceof SoundAsset ) {
                value = (SoundAsset) asset;
            }
        }
        String title = element.getAttribute( "title" );
        if( title == null || title.length() == 0 ) {
            title = Util.msg( "sound.dialog.title" );
        }
        final SoundChooser result = new SoundChooser( title );
        if( id != null ) {
            if( value != null ) {
                result.setSelectedHREF( value.getHREF() );
            }
            context.registerComponent( result, new XMLLayout.Value() {
                public Object getValue() {
                    Asset value = getPathFromFileChooser(result, Site.SOUND_PATH + "/");

                    if( value instanceof SoundAsset ) {
                        return (SoundAsset) value;
                    } else {
                        return null;
                    }
                }
            }, id );
        }
        try {

            JTextArea dummy = new JTextArea();
            // Width comes from a throwaway JTextArea sized to the columns count, as in
            // processTextField. Without a number, the chooser is 250 pixels wide and fills
            // horizontally.
            dummy.setColumns( Integer.parseInt( element.getAttribute( "columns" ) ) );
            result.setPreferredSize( new Dimension( dummy.getPreferredSize().width,
                            result.getPreferredSize().height ) );
            result.setMinimumSize( result.getPreferredSize() );
        }
        catch( NumberFormatException ex ) {
            result.setPreferredSize( new Dimension( 250,
                                            result.getPreferredSize().height ) );

      
            result.putClientProperty( FILL, new Integer(
                                            GridBagConstraints.HORIZONTAL ) );
        }
        final boolean required = parseBoolean(
                                    element.getAttribute( "required" ),
                                    false );
        System.err.println( "REGISTERING SOUND VALIDATOR" );
        context.registerValidator( new XMLLayout.Validator() {
            // Same rules as the image validator: an empty pick passes unless required. Otherwise
            // the pick must resolve to a SoundAsset, with a message naming the asset's path when
            // something else was found.
            public boolean isValid() {
                HREF href = result.getSelectedHREF();
                String localPath = href != null ? href.getLinkString(PublishContext.createLocalContext()) : "";
                boolean empty = localPath.trim().length() == 0;
                if( empty ) {
                    if( !required ) {
                        return true;
                    } else {
                        result.requestFocus();
                        showRequiredDialog( context, id );
                        return false;
                    }
                }
                  
                Asset asset = getPathFromFileChooser(result, Site.SOUND_PATH + "/");
                boolean valid = asset instanceof SoundAsset;
                if( !valid ) {
                    if( asset != null ) {
                        JOptionPane.showMessageDialog( 
                            Util.getActiveWindow(),
                            Util.msg( "media.error.dialog", asset.getDisplayPath() ),
                            Util.msg( "error" ),
                            JOptionPane.WARNING_MESSAGE );
                    }
                    result.requestFocus();
                }

                return valid;
            }
        });
        return result;
    }
    
    /**
     * Builds a picker for any asset type; the id and title attributes are both required. The
     * initial pick is the stored Asset or, failing that, the asset the active site holds at the
     * "default" path, used as written without adding a leading slash. The Value returns null when
     * nothing is picked and otherwise the asset resolved by getPathFromFileChooser, which imports
     * outside files under Site.SOUND_PATH. No validator is registered.
     */
    private static JComponent processAssetChooser(
                                org.w3c.dom.Element element,
                                XMLLayout context )
    {
        PropertySet propertySet = context.getPropertySet();
        final String id = element.getAttribute( "id" );
        if( id == null || id.length() == 0 ) {
            throw new Error( "assetchooser id is not defined: " + element );
        }
        
        Asset value = (Asset) propertySet.getProperty( id );
        if( value == null ) {
            value =
                Site.getActiveSite().getAsset( 
                    element.getAttribute( "default" ) );
        }
        String title = element.getAttribute( "title" );
        if( title == null || title.length() == 0 ) {
            throw new IllegalArgumentException( 
                "must define a title for asset chooser" );
        }
        final AssetChooser result = new AssetChooser( title );
        if( id != null ) {
            if( value != null ) {
                result.setSelectedHREF( value.getHREF() );
            }
            context.registerComponent( result, new XMLLayout.Value() {
                final public Object getValue() {
                    HREF href = result.getSelectedHREF();
                    if( href != null ) {
                        return getPathFromFileChooser(result, Site.SOUND_PATH + "/");
                    } else {
                        return null;
                    }
                }
            }, id );
        }
        try {

            JTextArea dummy = new JTextArea();
            // Sized like the sound chooser: the column count is measured through a throwaway
            // JTextArea, and without one the chooser gets 250 pixels with horizontal fill.
            dummy.setColumns( Integer.parseInt( element.getAttribute( "columns" ) ) );
            result.setPreferredSize( new Dimension( dummy.getPreferredSize().width,
                            result.getPreferredSize().height ) );
            result.setMinimumSize( result.getPreferredSize() );
        }
        catch( NumberFormatException ex ) {
            result.setPreferredSize( new Dimension( 250,
                                            result.getPreferredSize().height ) );

            result.putClientProperty( FILL, new Integer(
                                            GridBagConstraints.HORIZONTAL ) );
        }
        return result;
    }

    /**
     * Builds a color button starting from the stored Color. The title attribute, empty when
     * absent, is passed to the button, and the Value returns the color the button holds when it is
     * read.
     */
    private static JComponent processColorChooser(
                                    org.w3c.dom.Element element,
                                    XMLLayout context )
    {
        PropertySet propertySet = context.getPropertySet();
        final String id = element.getAttribute( "id" );
        final ColorButton result = new ColorButton( (Color) propertySet.getProperty( id ) );
        String title = element.getAttribute( "title" );
        result.setTitle( title );
        if( id != null ) {
            context.registerComponent( result, new XMLLayout.Value() {
                public Object getValue() {
                    return result.getColor();
                }
            }, id );
        }

        return result;
    }

    /**
     * Builds a fresh map on each call because processTable puts the row's insets into it for every
     * cell. The defaults describe a one-by-one cell anchored west with DEFAULT_INSETS, no padding,
     * zero weight and no fill. The weights are Integers here while getSpecifiedConstraints stores
     * Doubles; getGridBagConstraints reads both through Number.
     */
    protected static Map<String, Object> getDefaultConstraints() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put( GRIDWIDTH, new Integer( 1 ) );
        result.put( GRIDHEIGHT, new Integer( 1 ) );
        result.put( ANCHOR, new Integer( GridBagConstraints.WEST ) );
        result.put( INSETS, DEFAULT_INSETS );
        result.put( IPADX, new Integer(0 ));
        result.put( IPADY, new Integer(0 ));
        result.put( WEIGHTX, new Integer (0));
        result.put( WEIGHTY, new Integer (0 ));
        result.put( FILL, new Integer(GridBagConstraints.NONE));
        return result;
    }
    
    /**
     * Turns the layout attributes of a <cell> into a map holding only the keys actually given, so
     * configureClientProperties overrides just those. colspan and rowspan become GRIDWIDTH and
     * GRIDHEIGHT. Anchor and fill are matched case-insensitively after trimming, and unknown words
     * throw IllegalArgumentException. Numeric attributes throw NumberFormatException when they are
     * not numbers; weights are parsed as Double and the others as Integer.
     */
    protected static Map<String, Object> getSpecifiedConstraints(
                                        org.w3c.dom.Element cell )
    {
        Map<String, Object> result = new HashMap<String, Object>();

        String colspan = cell.getAttribute( "colspan" );
        if( colspan != null && colspan.length() > 0 ) {
            result.put( GRIDWIDTH, Integer.valueOf( colspan ) );
        }

        String rowspan = cell.getAttribute( "rowspan" );
        if( rowspan != null && rowspan.length() > 0 ) {
            result.put( GRIDHEIGHT, Integer.valueOf( rowspan ) );
        }

        String anchor = cell.getAttribute( "anchor" );
        if( anchor != null && anchor.length() > 0 ) {
            anchor = anchor.toLowerCase().trim();
            if( "northwest".equals( anchor ) ) {
                result.put( ANCHOR, new Integer( GridBagConstraints.NORTHWEST ) );
            } else if( "north".equals( anchor ) ) {
                result.put( ANCHOR, new Integer( GridBagConstraints.NORTH ) );
            } else if( "northeast".equals( anchor ) ) {
                result.put( ANCHOR, new Integer( GridBagConstraints.NORTHEAST ) );
            } else if( "east".equals( anchor ) ) {
                result.put( ANCHOR, new Integer( GridBagConstraints.EAST ) );
            } else if( "southeast".equals( anchor ) ) {
                result.put( ANCHOR, new Integer( GridBagConstraints.SOUTHEAST ) );
            } else if( "south".equals( anchor ) ) {
                result.put( ANCHOR, new Integer( GridBagConstraints.SOUTH ) );
            } else if( "southwest".equals( anchor ) ) {
                result.put( ANCHOR, new Integer( GridBagConstraints.SOUTHWEST ) );
            } else if( "west".equals( anchor ) ) {
                result.put( ANCHOR, new Integer( GridBagConstraints.WEST ) );
            } else if( "center".equals( anchor ) ) {
                result.put( ANCHOR, new Integer( GridBagConstraints.CENTER ) );
            } else {
                throw new IllegalArgumentException(
                    "unrecognized value for anchor: '" + anchor + "'" );
            }
        }

        // A null from Util.parseInsets leaves INSETS out of the map, so the row or table insets
        // put into the defaults apply.
        Insets insets = Util.parseInsets( cell.getAttribute( INSETS ) );
        if( insets != null ) {
            result.put( INSETS, insets );
        }

        String ipadx = cell.getAttribute( IPADX );
        if( ipadx != null && ipadx.length() > 0 ) {
            result.put( IPADX, Integer.valueOf( ipadx ));
        }

        String ipady = cell.getAttribute( IPADY );
        if( ipady != null && ipady.length() > 0 ) {
            result.put( IPADY, Integer.valueOf( ipady ));
        }

        String weightx = cell.getAttribute( WEIGHTX );
        if( weightx != null && weightx.length() > 0 ) {
            result.put( WEIGHTX, Double.valueOf( weightx ) );
        }

        String weighty = cell.getAttribute( WEIGHTY );
        if( weighty != null && weighty.length() > 0 ) {
            result.put( WEIGHTY, Double.valueOf( weighty ) );
        }

        String fill = cell.getAttribute( FILL );
        if( fill != null && fill.length() > 0 ) {
            fill = fill.toLowerCase().trim();
            if( fill.equals( "none" ) ) {
                result.put( FILL, new Integer( GridBagConstraints.NONE ) );
            } else if( fill.equals( "horizontal" ) ) {
                result.put( FILL, new Integer( GridBagConstraints.HORIZONTAL ) );
            } else if( fill.equals( "vertical" ) ) {
                result.put( FILL, new Integer( GridBagConstraints.VERTICAL ) );
            } else if( fill.equals( "both" ) ) {
                result.put( FILL, new Integer( GridBagConstraints.BOTH ) );
            } else {
                throw new IllegalArgumentException(
                    "unrecognized value for fill: '" + fill + "'" );
            }
        }

        // width and height are pixel sizes, not GridBagConstraints fields;
        // configureClientProperties applies them to the component's minimum and preferred size.
        String width = cell.getAttribute( WIDTH );
        if( width != null && width.length() > 0 ) {
            result.put( WIDTH, Integer.valueOf( width ));
        }

        String height = cell.getAttribute( HEIGHT );
        if( height != null && height.length() > 0 ) {
            result.put( HEIGHT, Integer.valueOf( height ));
        }
        return result;
    }
    /**
     * Starts from a new GridBagConstraints with Swing's defaults and copies in each client
     * property that is set. Numbers are read through Number, so both Integer and Double values
     * work. Insets is taken from the client property as it is; components placed by processTable
     * have it set, since their default constraints carry it.
     */
    protected static GridBagConstraints getGridBagConstraints(
                                                    JComponent component )
    {
        GridBagConstraints result = new GridBagConstraints();

        Number gridwidth = (Number) component.getClientProperty( GRIDWIDTH );
        if( gridwidth != null ) {
            result.gridwidth = gridwidth.intValue();
        }

        Number gridheight = (Number) component.getClientProperty( GRIDHEIGHT );
        if( gridheight != null ) {
            result.gridheight = gridheight.intValue();
        }

        Number anchor = (Number) component.getClientProperty( ANCHOR );
        if( anchor != null ) {
            result.anchor = anchor.intValue();
        }

        result.insets = (Insets) component.getClientProperty( INSETS );

        Number ipadx = (Number) component.getClientProperty( IPADX );
        if( ipadx != null ) {
            result.ipadx = ipadx.intValue();
        }

        Number ipady = (Number) component.getClientProperty( IPADY );
        if( ipady != null ) {
            result.ipady = ipady.intValue();
        }

        Number weightx = (Number) component.getClientProperty( WEIGHTX );
        if( weightx != null ) {
            result.weightx = weightx.doubleValue();
        }

        Number weighty = (Number) component.getClientProperty( WEIGHTY );
        if( weighty != null ) {
            result.weighty = weighty.doubleValue();
        }

        Number fill = (Number) component.getClientProperty( FILL );
        if( fill != null ) {
            result.fill = fill.intValue();
        }

        return result;
    }

    /**
     * Applies constraints to a component in three steps. Defaults are copied only for keys the
     * component does not already hold, so properties a builder set itself, such as the text
     * field's horizontal FILL, survive. The cell's specified constraints are then copied over
     * everything. Finally, WIDTH and HEIGHT each replace one dimension of the minimum and
     * preferred size. Example: a field preferring 200 by 22 in a cell with width="120" becomes 120
     * by 22.
     */
    private void configureClientProperties(
                        JComponent child,
                        Map<String, Object> defaultConstraints,
                        Map<String, Object> specifiedConstraints )
    {
        // set the default constraints, but only if they weren't already set
        Iterator<Map.Entry<String, Object>> i = 
            defaultConstraints.entrySet().iterator();
        while( i.hasNext() ) {
            Map.Entry<String, Object> e = (Map.Entry<String, Object>) i.next();
            if( child.getClientProperty( e.getKey() ) == null ) {
                child.putClientProperty( e.getKey(), e.getValue() );
            }
        }
        // set the constraints specified for this element, overriding any 
        // previous values set by the default constraints
        i = specifiedConstraints.entrySet().iterator();
        while( i.hasNext() ) {
            Map.Entry<String, Object> e = (Map.Entry<String, Object>) i.next();
            child.putClientProperty( (String) e.getKey(), e.getValue() );
        }
        // set width
        Number width = (Number) child.getClientProperty( WIDTH );
        if( width != null ) {
            child.setMinimumSize( new Dimension( width.intValue(),
                child.getMinimumSize().height ) );
            child.setPreferredSize( new Dimension( width.intValue(),
                child.getPreferredSize().height ) );
        }
        // set height
        Number height = (Number) child.getClientProperty( HEIGHT );
        if( height != null ) {
            child.setMinimumSize( new Dimension( child.getMinimumSize().width,
                height.intValue() ) );
            child.setPreferredSize( new Dimension( child.getPreferredSize().width,
                height.intValue() ) );
        }
    }
    /**
     * Builds a mail-link chooser seeded with the stored HREF, 30 columns wide unless a columns
     * attribute says otherwise; a non-numeric columns value throws NumberFormatException. The
     * Value returns the chooser's selected HREF, or null when none is selected.
     */
    protected JComponent processMailtoChooser( 
                                org.w3c.dom.Element element,
                                XMLLayout context )
    {
        String id = element.getAttribute( "id" );
        PropertySet propertySet = context.getPropertySet();
        HREF currentValue = null;
        if( id != null ) {
            currentValue = (HREF) propertySet.getProperty( id );
        }
        
        LinkChooser.MailtoChooser chooser =
            new LinkChooser.MailtoChooser( null );
        if( element.getAttribute( "columns" ) != null
                && element.getAttribute( "columns" ).length() > 0 ) {
            chooser.setColumns( Integer.parseInt( element.getAttribute( "columns" ) ) );
        } else {
            chooser.setColumns( 30 );
        }
        if( currentValue != null ) {
            chooser.setSelectedHREF( currentValue );
        }

        if( id != null ) {
            context.registerComponent( chooser, new XMLLayout.Value() {
                final public Object getValue() {
                    if( chooser.getSelectedHREF() == null ) {
                        return null;
                    }
                    else {
                        return chooser.getSelectedHREF();
                    }
                }
            }, id );
        }

        return chooser;
    }

    /**
     * Reads a link written as Link[href,target]. The href part runs up to the first comma and the
     * target up to the first closing bracket, which must end the string. So "Link[page.html,_top]"
     * gives an HREF made by Importer.createHREF from "page.html", with target "_top". Any other
     * shape throws IllegalArgumentException.
     */
    public Link parseLink( String link ) {
        Matcher m = Pattern.compile( "Link\\[([^,]*),([^\\]]*)\\]" ).matcher( link );
        if( m.matches() ) {
            return new Link(
                Importer.createHREF( null, m.group( 1 ) ),
                m.group( 2 ) );
        }
        throw new IllegalArgumentException( "parse error: " + link );
    }

    /**
     * Builds a LinkChooser seeded with the stored Link, or else with the "default" attribute
     * parsed by parseLink. Each <chooser> child's text is passed on in document order, other
     * children are ignored, and an empty hrefLabel attribute is passed as null. The link is
     * captured by the validator, so the validator has to run before the Value is read; until then
     * the Value returns null.
     */
    protected JComponent processLinkChooser(
                                org.w3c.dom.Element element,
                                XMLLayout context )
    {
        PropertySet propertySet = context.getPropertySet();
        String id = element.getAttribute( "id" );
        Link currentValue = null;
        if( id != null ) {
            Object obj = propertySet.getProperty( id );
            if( obj instanceof Link ) {
                currentValue = (Link) obj;
            }
        }
        if( currentValue == null ) {
            String defaultLink = element.getAttribute( "default" );
            if( defaultLink != null && defaultLink.length() > 0 ) {
                currentValue = parseLink( element.getAttribute( "default" ) );
            }
        }

        Class type = null;
        String typeString = element.getAttribute( "defaultType" );
        if( typeString != null && typeString.length() > 0 ) {
            try {
                // A class name that cannot be found is reported, and type stays null.
                type = Class.forName( element.getAttribute( "defaultType" ) );
            } catch( ClassNotFoundException e ) {
                Util.reportException( e );
            }
        }

        org.w3c.dom.NodeList items = element.getChildNodes();
        ArrayList<String> choosers = new ArrayList<String>();

        for( int i = 0; i < items.getLength(); i++ ) {
            org.w3c.dom.Node node = items.item( i );
            if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                org.w3c.dom.Element item = (org.w3c.dom.Element) node;
                if( item.getTagName().equals( "chooser" ) ) {
                    choosers.add( getText( item ) );
                }
            }
        }

        String label = element.getAttribute( "hrefLabel" );
        final LinkChooser chooser = new LinkChooser(
                        label.equals( "" ) ? null : label,
                        choosers,
                        currentValue );

        if( id != null ) {
            // A one-element array gives the validator and the Value a shared, writable slot, since
            // the anonymous classes can only capture final locals.
            final Link[] linkHolder = new Link[1];
            context.registerValidator( new XMLLayout.Validator() {
                public boolean isValid() {
                    linkHolder[0] = chooser.getSelectedLink();
                    // A link to a local file needs the user's consent: Cancel, or closing the
                    // dialog, makes the form invalid. On OK the file's URL is imported under
                    // Site.FILE_PATH, and the link is rebuilt on the new asset's HREF with the
                    // chosen target. If the import fails it is reported, the original link is kept
                    // and the form still counts as valid.
                    if( chooser.isSelectedHREFLocal() ) {
                        int result = JOptionPane.showConfirmDialog( 
                                        Util.getActiveWindow(),
                                        Util.msg( "link.local.file.message" ),
                                        Util.msg( "warning" ),
                                        JOptionPane.OK_CANCEL_OPTION );
                        if( result != JOptionPane.OK_OPTION ) {
                            return false;
                        }
                        
                        HREF href = linkHolder[0].getHREF();
                        try {
                            // TODO: this should really be asynchronous
                        Asset asset = Site.getActiveSite().importAsset(
                                            new java.net.URL( href.getLinkString(null) ),
                                            Site.FILE_PATH + "/",
                                            Util.getActiveWindow() );
                            if( asset != null ) {
                                linkHolder[0] = new Link( asset.getHREF(),
                                    chooser.getSelectedLink().getTarget() );
                            }
                            } catch( java.io.IOException ex ) {
                                Util.reportException( ex );
                            }
                    }
                    return true;
                }
            });
            context.registerComponent( chooser, new XMLLayout.Value() {
                final public Object getValue() {
                    return linkHolder[0];
                }
            }, id );
        }
        return chooser;
    }

    /**
     * Lays out a <table> of <row>s of <cell>s in a GridBagLayout. Each cell holds at most one
     * child element, built through context.process, which may be another table. Insets come from
     * the cell, else the row, else the table, else DEFAULT_INSETS. The last cell of each row takes
     * the remaining width, which ends the row, and the table is returned inside an outer panel
     * that stretches it only in the directions some cell asked to grow.
     */
    protected JComponent processTable( 
                            org.w3c.dom.Element element, 
                            XMLLayout context )
    {
        JPanel result = new JPanel( new GridBagLayout() );
        boolean fillX = false;
        boolean fillY = false;

        Insets tableInsets = Util.parseInsets( element.getAttribute( INSETS ) );
        if( tableInsets == null ) {
            tableInsets = DEFAULT_INSETS;
        }
        
        // A titled border also names the fields inside it for required-field messages, through
        // getDisplayNameForComponent.
        String title = element.getAttribute( "title" );
        if( title != null && title.length() > 0 ) {
            result.setBorder( javax.swing.BorderFactory.createTitledBorder( title ) ); 
        }

        org.w3c.dom.NodeList rows = element.getChildNodes();
        for( int i = 0; i < rows.getLength(); i++ ) {
            org.w3c.dom.Node node = rows.item( i );
            if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                org.w3c.dom.Element row = (org.w3c.dom.Element) node;
                if( !row.getTagName().equals( "row" ) ) {
                    throw new IllegalArgumentException(
                        "error: expected <row>, found '" + row.getTagName() + "'" );
                }

                Insets rowInsets = Util.parseInsets( row.getAttribute( INSETS ) );
                if( rowInsets == null ) {
                    rowInsets = tableInsets;
                }

                // find the number of cell elements in the row
                org.w3c.dom.NodeList cells = row.getChildNodes();
                // Cells are counted first so that the loop below knows which cell is last in the
                // row. Whitespace and other non-element nodes are skipped in both passes.
                int cellCount = 0;
                for( int j = 0; j < cells.getLength(); j++ ) {
                    node = cells.item( j );
                    if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                        org.w3c.dom.Element cell = (org.w3c.dom.Element) node;
                        if( cell.getTagName().equals( "cell" ) ) {
                            cellCount++;
                        }
                    }
                }
                int cellIndex = 0;

                for( int j = 0; j < cells.getLength(); j++ ) {
                    node = cells.item( j );
                    if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                        org.w3c.dom.Element cell = (org.w3c.dom.Element) node;
                        if( !cell.getTagName().equals( "cell" ) ) {
                            throw new IllegalArgumentException(
                                            "error: expected <cell>, found '" + cell.getTagName() + "'" );
                        }
                        
                        Map<String, Object> defaultConstraints = getDefaultConstraints();
                        defaultConstraints.put( INSETS, rowInsets );
                        Map<String, Object> specifiedConstraints = getSpecifiedConstraints( cell );
                        // GridBagConstraints.REMAINDER on the last cell ends the row, so the next
                        // row's cells start on a new line; it overrides any colspan given on that
                        // cell.
                        if( cellIndex == ( cellCount - 1 ) ) {
                            specifiedConstraints.put( GRIDWIDTH, new Integer( GridBagConstraints.REMAINDER ) );
                        }
                        // Any cell with a positive weight makes the outer panel stretch the table
                        // in that direction. The casts hold because getSpecifiedConstraints stores
                        // weights as Double.
                        if( !fillX && specifiedConstraints.get( WEIGHTX ) != null &&
                                        ((Double) specifiedConstraints.get( WEIGHTX )).doubleValue() > 0.0 ) {
                            fillX = true;
                        }
                        if( !fillY && specifiedConstraints.get( WEIGHTY ) != null &&
                                        ((Double) specifiedConstraints.get( WEIGHTY )).doubleValue() > 0.0 ) {
                            fillY = true;
                        }

                        org.w3c.dom.NodeList contents = cell.getChildNodes();
                        boolean found = false;
                        for( int k = 0; k < contents.getLength(); k++ ) {
                            node = contents.item( k );
                            if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                                // A second element child in one cell throws, while text around the
                                // child is ignored.
                                if( found ) {
                                    throw new IllegalArgumentException( "error: cells can only contain one " + 
                                                    "child element" );
                                }
                                found = true;
    
                                JComponent child = (JComponent) context.process( (org.w3c.dom.Element) node );
                                if( child == null ) {
                                    // context.process returns null for a tag that is not handled.
                                    // A label carrying this handler's class name then holds the
                                    // place, so the mistake is visible in the dialog.
                                    child = new JLabel( getClass().getName() );
                                }
                                
                                configureClientProperties( child, defaultConstraints, specifiedConstraints );
                                result.add( child, getGridBagConstraints( child ) );

                            }
                        }
                        // An empty cell still gets a blank component, so its constraints, such as
                        // a colspan or the REMAINDER of a last cell, still take up grid space.
                        if( !found ) {
                            // create an empty filler component
                            JComponent filler = new JComponent()
                            {
                            };
                            
                            configureClientProperties( filler, defaultConstraints, specifiedConstraints );
                            result.add( filler, getGridBagConstraints( filler ) );
                        }
                        cellIndex++;
                    }
                }
            }
        }

        // place the table within an outer panel to deal with weightx and weighty
        JPanel outer = new JPanel( new GridBagLayout() );
        // The outer panel gives the table all spare space with weight 1 and a northwest anchor. It
        // fills only in the directions flagged above: horizontal, vertical, or both when both were
        // set. Without a weighted cell, the table keeps its preferred size in the top-left corner.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        if( fillX ) {
            c.fill = GridBagConstraints.HORIZONTAL;
        }
        if( fillY ) {
            c.fill = ( c.fill == GridBagConstraints.HORIZONTAL )
                ? GridBagConstraints.BOTH
                : GridBagConstraints.VERTICAL;
        }
        outer.add( result, c );

        return outer;
    }
    /**
     * Turns the chooser's selected HREF into a site asset, or null when nothing is selected. The
     * HREF is rendered for a local publish context. A file: URL is converted to a File, and any
     * other string is taken relative to the site's local folder, so "images/a.gif" becomes that
     * path under site.getLocalPath(). When the site has no asset for the file, or the lookup
     * throws (which is printed), the file is imported under relativePathPrefix with the active
     * window as parent, and that result is returned.
     */
    public static Asset getPathFromFileChooser(
                        LinkChooser.FileChooser result,
                        String relativePathPrefix )
    {
        HREF href = result.getSelectedHREF();
        if( href != null ) {
            String localPath = href.getLinkString(PublishContext.createLocalContext());
            Site site = Site.getActiveSite();
            File file;
            if (localPath.startsWith("file:/") ||
                localPath.startsWith("file://") ) {
                file = Util.URLtoFile( localPath );
            } else {
                // TODO: do we want to allow importing here?  this should happen elsewhere
                file = new File( site.getLocalPath(), localPath );
            }
            Asset asset = null;
            try {
                asset = site.getRelativePathAsset(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (asset == null) { //Asset is not inside current site
                asset = site.importAsset( file,
                            relativePathPrefix,
                            Util.getActiveWindow() );
            }
            return asset;
        }
        return null;
    }

    /**
     * Builds a font-family combo box from Util.createFontChooser, selects the stored family or the
     * default one, and registers a Value that returns the selected entry's string form.
     */
    protected static JComponent processFontFamily(
                                    org.w3c.dom.Element element,
                                    XMLLayout context )
    {
        PropertySet propertySet = context.getPropertySet();
        JComboBox result = Util.createFontChooser( true );
        String id = element.getAttribute( "id" );

        // Arial is used when no property is stored.
        String currentValue = "Arial";
        if( id != null && propertySet.getProperty( id ) != null ) {
            currentValue = (String) propertySet.getProperty( id );
        }
        // Entries are compared with equals against the family name, so matching is exact and
        // case-sensitive; the first equal entry is selected.
        for( int i = 0; i < result.getItemCount(); i++ ) {
            if( currentValue.equals( result.getItemAt( i ) ) ) {
                result.setSelectedIndex( i );
                break;
            }
        }
        // A family that is not installed here stays the page's own: it is listed and kept selected.
        if( !currentValue.equals( result.getSelectedItem() ) ) {
            result.addItem( currentValue );
            result.setSelectedItem( currentValue );
        }
        if( id != null ) {
            final JComboBox innerResult = result;
            context.registerComponent( result, new XMLLayout.Value() {
                public Object getValue() {
                    return innerResult.getSelectedItem().toString();
                }
            }, id );
        }
        
        return result;
    }

    /**
     * Offers a fixed list of point sizes and returns the selected Integer as the value.
     */
    protected static JComponent processFontSize(
                                    org.w3c.dom.Element element, 
                                    XMLLayout context )
    {
        PropertySet propertySet = context.getPropertySet();
        Vector<Integer> list = new Vector<Integer>();
        list.add( Integer.valueOf( 8 ) );
        list.add( Integer.valueOf( 10 ) );
        list.add( Integer.valueOf( 12 ) );
        list.add( Integer.valueOf( 14 ) );
        list.add( Integer.valueOf( 16 ) );
        list.add( Integer.valueOf( 18 ) );
        list.add( Integer.valueOf( 20 ) );
        list.add( Integer.valueOf( 22 ) );
        list.add( Integer.valueOf( 24 ) );
        list.add( Integer.valueOf( 30 ) );
        list.add( Integer.valueOf( 36 ) );
        list.add( Integer.valueOf( 48 ) );
        list.add( Integer.valueOf( 60 ) );
        list.add( Integer.valueOf( 72 ) );
        JComboBox result = new JComboBox( list );

        String id = element.getAttribute( "id" );
    
        // 14 is the default size. A non-editable JComboBox ignores an item it does not contain,
        // so a stored size not in the list is added to it and then selected.
        Integer currentValue = new Integer( 14 );
        if( id != null && propertySet.getProperty( id ) != null ) {
            // The stored property must be an Integer for the equality checks against the list
            // entries to match.
            currentValue = (Integer) propertySet.getProperty( id );
        }
        result.setSelectedItem( currentValue );
        if( !currentValue.equals( result.getSelectedItem() ) ) {
            // Example: a stored 13 is not in the list, so it is appended after 72 and selected;
            // the list is not re-sorted.
            result.addItem( currentValue );
            result.setSelectedItem( currentValue );
        }
        if( id != null ) {
            final JComboBox innerResult = result;
            context.registerComponent( result, new XMLLayout.Value() {
                public Object getValue() {
                    return innerResult.getSelectedItem();
                }
            }, id );
        }

        return result;
    }

    /**
     * Builds a color button seeded from the property set under id and titled from the title
     * attribute; black is the starting color only when there is no id. The Value returns the
     * button's color when it is read.
     */
    protected static JComponent processColorButton(
                                    org.w3c.dom.Element element, 
                                    XMLLayout context )
    {
        PropertySet propertySet = context.getPropertySet();
        String id = element.getAttribute( "id" );

        Color currentValue = Color.BLACK;
        if( id != null ) {
            currentValue = (Color) propertySet.getProperty( id );
        }
        String title = element.getAttribute( "title" );

        final ColorButton result = new ColorButton( currentValue );
        result.setTitle( title );
        if( id != null ) {
            context.registerComponent( result, new XMLLayout.Value() {
                public Object getValue() {
                    return result.getColor();
                }
            }, id );
        }

        return result;
    }

    /**
     * Builds a date field. Setting a Date value lets JFormattedTextField pick a date formatter for
     * it. The field starts at the current time and then takes the stored Date. Reading the value
     * first commits the typed text, printing any parse error and keeping the last valid date.
     */
    protected static JComponent processDateTimeChooser(
                                    org.w3c.dom.Element element, 
                                    XMLLayout context )
    {
        final JFormattedTextField result =
            new JFormattedTextField();
            
        result.setValue (new Date());
            
        PropertySet propertySet = context.getPropertySet();
        String id = element.getAttribute( "id" );

        if( id != null ) {
            result.setValue( (Date) propertySet.getProperty( id ) );
            context.registerComponent( result, new XMLLayout.Value() {
                public Object getValue() {
                     try {
	                // make sure the value is updated in the field
                    	
                    	result.commitEdit();
                    }
                    catch (Exception e) {
                    	e.printStackTrace();
                    }
                    return result.getValue();
                }
            }, id );
        }

        return result;
    }
        
    /**
     * Shows the element's text in an editor pane from Util.createEditorPane. The text is trimmed
     * and each newline becomes <br>, so "a", a newline, then "b" is passed as "a<br>b".
     */
    protected static JComponent processTextLink(
                            org.w3c.dom.Element element,
                            XMLLayout context )
    {
        return Util.createEditorPane( 
            getText( element ).trim().replaceAll( "\n", "<br>" ) );
    }

    /**
     * Builds a multi-line label: the trimmed text is wrapped in <html>, with newlines turned into
     * <br>, and labelFor can name another component's id as for a plain label. Unless the element
     * says otherwise, the label gets weightx 1 and horizontal fill as client properties, so in a
     * table it spreads across its cell. These survive the cell defaults in
     * configureClientProperties, though weightx or fill attributes on the cell replace them.
     */
    protected static JComponent processText( 
                            org.w3c.dom.Element element,
                            XMLLayout context )
    {
        JLabel label = new AdvancedLabel();
        LabelInfo.configureLabel(
            label, 
            "<html>" + getText( element ).trim().replaceAll( "\n", "<br>" ) + "</html>",
            context.getUsedMnemonics() );

        String labelFor = element.getAttribute( "labelFor" );
        if( labelFor != null && labelFor.length() > 0 ) {
            context.registerLabel( label, labelFor );
        }
        String id = element.getAttribute( "id" );
        if( id != null ) {
            context.registerComponent( label, (XMLLayout.Value) null, id );
        }

        String weightx = element.getAttribute( "weightx" );
        if( weightx != null && !weightx.equals( "" ) ) {
            // weightx is parsed as an Integer here, so a fractional value such as "0.5" throws
            // NumberFormatException.
            label.putClientProperty( "weightx", new Integer( weightx ));
        }
        else {
            // default weightx is 1
            label.putClientProperty( "weightx", new Integer(1) );
        }

        String fill = element.getAttribute( "fill" );
        if( fill != null && !fill.equals( "" ) ) {
            // Unlike a cell's fill, the match here is case-sensitive, and an unknown word falls
            // back to NONE instead of throwing.
            if( fill.equals( "both" )){
                label.putClientProperty( "fill", new Integer(GridBagConstraints.BOTH) );
            }
            else if( fill.equals( "horizontal" )){
                label.putClientProperty( "fill", new Integer(GridBagConstraints.HORIZONTAL) );
            }
            else if( fill.equals( "vertical" )){
                label.putClientProperty( "fill", new Integer(GridBagConstraints.VERTICAL) );
            }
            else label.putClientProperty( "fill", new Integer(GridBagConstraints.NONE) );
        }
        // default fill is horizontal
        else
            label.putClientProperty( "fill", new Integer(GridBagConstraints.HORIZONTAL) );
            
        return label;
    }
   
    /**
     * Builds a modal dialog owned by the active window, which must be a Frame or a Dialog for the
     * casts to succeed. Among the children, <title> sets the title, <helpTopic> goes to the button
     * panel, and the last <table> becomes the content built by context.process. The dialog shows
     * OK, Cancel and Help buttons below the content. It is registered under DIALOG_KEY, and the
     * buttons under the button keys, so callers can look them up.
     */
    protected Component processDialog( 
                            org.w3c.dom.Element element, 
                            XMLLayout context )
    {
        final Window currentWindow = Util.getActiveWindow();
        final ModalDialog result;
        if( currentWindow instanceof Frame ) {
            result = new ModalDialog( (Frame) currentWindow, "" );
        }
        else {
            result = new ModalDialog( (Dialog) currentWindow, "" );
        }
        Container pane = result.getContentPane();
        pane.setLayout( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        // REMAINDER gives each component added to the content pane its own row, which puts the
        // buttons under the content.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = DEFAULT_INSETS;
        String helpTopic = null;
        
        org.w3c.dom.NodeList children = element.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            if( children.item( i ).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                org.w3c.dom.Element e = (org.w3c.dom.Element) children.item( i );
                if( e.getTagName().equals( "title" ) ) {
                    result.setTitle( getText( e ) );
                } else if( e.getTagName().equals( "table" ) ) {
                    element = e;
                } else if( e.getTagName().equals( "helpTopic" ) ) {
                    helpTopic = getText( e );
                }
            }
        }

        pane.add( context.process( element ), c );
        
        OKCancelButtonPanel buttons = new OKCancelButtonPanel(
                                                result, 
                                                new ActionListener()
                                                {
                                                    public void actionPerformed( ActionEvent e )
                                                    {
                                                    }
                                                }, helpTopic );

        c.weightx = 0;
        c.weighty = 0;
        // The buttons get more space above them than the content has around it, and their
        // horizontal position comes from Util.getButtonAlignment.
        c.insets = new Insets( 12, 6, 6, 6 );
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        
        result.getContentPane().add( buttons, c );
        
        context.registerComponent( result, DIALOG_KEY );
        context.registerComponent( buttons.getOKButton(), OK_BUTTON_KEY );
        context.registerComponent( buttons.getCancelButton(), CANCEL_BUTTON_KEY );
        context.registerComponent( buttons.getHelpButton(), HELP_BUTTON_KEY );

        return result;
    }

    /**
     * Builds an empty panel with an optional titled border and registers it under its id, which is
     * an empty string when the attribute is missing. The titled border lets
     * getDisplayNameForComponent name components placed inside the panel.
     */
    protected Component processPanel(
                            org.w3c.dom.Element element,
                            XMLLayout context )
    {
        JPanel result = new JPanel();
        String id = element.getAttribute( "id" );
        String title = element.getAttribute( "title" );
        if( title != null && title.length() > 0 ) {
            result.setBorder( javax.swing.BorderFactory.createTitledBorder( title ) );
        }
        
        context.registerComponent( result, id );
        
        return result;
    }

    /**
     * Dispatches on the exact, case-sensitive tag name to the builder for that element. An unknown
     * tag returns null, which processTable turns into a placeholder label.
     */
    public Component process( 
                org.w3c.dom.Element element, 
                XMLLayout context )
    {
        String tagName = element.getTagName();

        if( tagName.equals( "table" ) ) {
            return processTable( element, context );
        } else if( tagName.equals( "dialog" ) ) {
            return processDialog( element, context );
        } else if( tagName.equals( "label" ) ) {
            return processLabel( element, context );
        } else if( tagName.equals( "textField" ) ) {
            return processTextField( element, context );
        } else if( tagName.equals( "integerField" ) ) {
            return processIntegerField( element, context );
        } else if( tagName.equals( "spinner" ) ) {
            return processSpinner( element, context );
        } else if( tagName.equals( "checkBox" ) ) {
            return processCheckBox( element, context );
        } else if( tagName.equals( "colorChooser" ) ) {
            return processColorChooser( element, context );
            } else if( tagName.equals( "imageChooser" ) ) {
                return processImageChooser( element, context );
            } else if( tagName.equals( "soundChooser" ) ) {
                return processSoundChooser( element, context );    
            } else if( tagName.equals( "assetChooser" ) ) {
                return processAssetChooser( element, context );
            } else if( tagName.equals( "mailtoChooser" ) ) {
            return processMailtoChooser( element, context );
        } else if( tagName.equals( "linkChooser" ) ) {
            return processLinkChooser( element, context );
        } else if( tagName.equals( "comboBox" ) ) {
            return processComboBox( element, context );
        } else if( tagName.equals( "radioButton" ) ) {
            return processRadioButton( element, context );
        } else if( tagName.equals( "siteBuilderRadioButton" ) ) {
            return processSBRadioButton( element, context );
        } else if( tagName.equals( "multiValuedRadioButton" ) ) {
            return processMultiValuedRadioButton( element, context );
        } else if( tagName.equals( "fontFamily" ) ) {
            return processFontFamily( element, context );
        } else if( tagName.equals( "fontSize" ) ) {
            return processFontSize( element, context );
        } else if( tagName.equals( "colorButton" ) ) {
            return processColorButton( element, context );
        } else if( tagName.equals( "textArea" ) ) {
            return processTextArea( element, context );
        } else if( tagName.equals( "dateTimeChooser" ) ) {
            return processDateTimeChooser( element, context );
        } else if( tagName.equals( "text" ) ) {
            return processText( element, context );
        } else if( tagName.equals( "textlink" ) ) {
            return processTextLink( element, context );
        }
        else if( tagName.equals( "panel" ) ) {
            return processPanel( element, context );
        }
        else {
            return null;
        }
    }
    /**
     * Substitutes variables in raw text through AddOnElement.replaceVariables, using the values in
     * the context's property set.
     */
    public static String replaceVariables( String raw, XMLLayout context ) {
        return AddOnElement.replaceVariables( raw, context.getPropertySet() );
    }
}
