/*
 * Builds a property editor dialog from an XML description and writes the user's edits back into a
 * PropertySet. init substitutes variables into the XML, parses it, and passes the table element to
 * process, which picks a processX method by tag name. Each of those builds a Swing component
 * seeded from the property set, registers it by id in components and adds a PropertyContainer that
 * reads the component's value later. processTable lays cells out with GridBagLayout, and layout
 * hints travel as client properties until getGridBagConstraints turns them into constraints. When
 * OK is pressed, the listener checks required fields, merges every container's map, records an
 * undo edit of old against new values and then sets each property.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ColorButton;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SoundChooser;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.InvalidPropertyValueException;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.PropertySetException;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.SoundAsset;
import com.yahoo.sitebuilder.undo.PropertySetEdit;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.StringReader;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * A dialog built from an XML specification of rows and cells which
 * applies the user's changes to the properties of a PropertySet.
 */
public class PropertySetDialog extends ModalDialog {
    /**
     * A 3-pixel gap on every side. It is the starting insets in init and the fallback for any
     * table, and through the table for any row, that has no insets attribute of its own. One
     * shared instance is handed to every such cell, so changing its fields in place would move all
     * of them at once.
     */
    private static final Insets DEFAULT_INSETS = new Insets( 3, 3, 3, 3 );
    /**
     * These keys name JComponent client properties. getDefaultConstraints and
     * getSpecifiedConstraints fill maps under them, configureClientProperties copies the maps onto
     * each cell's component, and getGridBagConstraints reads them back into a GridBagConstraints.
     */
    protected static final String ANCHOR = "GridBagConstraints.anchor";
    protected static final String GRIDWIDTH = "GridBagConstraints.gridwidth";
    protected static final String GRIDHEIGHT = "GridBagConstraints.gridheight";
    protected static final String WEIGHTX = "GridBagConstraints.weightx";
    protected static final String WEIGHTY = "GridBagConstraints.weighty";
    protected static final String FILL = "GridBagConstraints.fill";
    protected static final String IPADX = "GridBagConstraints.ipadx";
    protected static final String IPADY = "GridBagConstraints.ipady";
    protected static final String INSETS = "GridBagConstraints.insets";
    /**
     * WIDTH and HEIGHT share the client-property scheme, but getGridBagConstraints does not read
     * them. configureClientProperties turns them into minimum and preferred sizes instead.
     */
    protected static final String WIDTH = "Component.minimumWidth";
    protected static final String HEIGHT = "Component.minimumHeight";
    /**
     * The set being edited. Each processX method reads its starting value from here, and the OK
     * listener writes the merged new values back into it.
     */
    protected PropertySet propertySet; 
    // Association between components and the PropertyContainer
    // objects which manage populating the newProperties object with the
    // user's new properties.
    private Map<String, JLabel> labels = new HashMap<String, JLabel>();
    /**
     * Maps an element id to the component built for it. A later element with the same id replaces
     * the earlier entry, so a label then points at the later component.
     */
    protected Map<String, Component> components = new HashMap<String, Component>();
    /**
     * A HashSet, so iteration order is unspecified. When two containers supply the same key, which
     * value survives the putAll merge on OK is not fixed.
     */
    protected Set<PropertyContainer> propertyContainers = new HashSet<PropertyContainer>();
    /**
     * Components checked by isInputValid before OK applies anything. Among the shown builders,
     * only processTextField adds to it, and only when required="yes".
     */
    protected Set<Component> required = new HashSet<Component>();
    /**
     * Becomes true once OK passes validation. The static show methods return it after the dialog
     * closes, so it stays false on cancel or close.
     */
    protected boolean result = false;
    /**
     * Stays null when the dialog is owned by another Dialog, and the OK listener then skips all
     * undo handling.
     */
    protected SiteBuilderPageWindow window;
/**
 * Construct a new PropertySetDialog.
 */
protected
PropertySetDialog(
    SiteBuilderPageWindow window,
    String title,
    PropertySet propertySet,
    String dialogXML,
    String helpTopic
) {
    // The page window is passed up as the Frame owner. The cast fails at run time if the object is
    // not a Frame.
    super( (Frame)window, title );
    this.window = window;
    // init builds all content. If building fails, init disposes the dialog and reports the
    // exception, so this constructor still returns normally with a disposed dialog.
    init( propertySet, dialogXML, helpTopic );
}
/**
 * Construct a new PropertySetDialog.
 */
protected
PropertySetDialog(
    SiteBuilderPageWindow window,
    String title,
    PropertySet propertySet,
    String dialogXML
) {
    // With a null help topic, the button panel has no help button unless the XML supplies a
    // helpTopic element.
    this( window, title, propertySet, dialogXML, null );
}
/**
 * Construct a new PropertySetDialog.
 */
protected
PropertySetDialog(
    Dialog window,
    String title,
    PropertySet propertySet,
    String dialogXML,
    String helpTopic
) {
    // window is left null on this path, so OK applies changes without recording an undo edit.
    super( window, title );
    init( propertySet, dialogXML, helpTopic );
}
/**
 * Construct a new PropertySetDialog.
 */
protected
PropertySetDialog(
    Dialog window,
    String title,
    PropertySet propertySet,
    String dialogXML
) {
    this( window, title, propertySet, dialogXML, null );
}
/**
 * Initialize.
 */
protected void init( PropertySet propertySet, String dialogXML ) {
    // Passes a null help topic. The XML's own helpTopic element can still supply one.
    init( propertySet, dialogXML, null );
}
/**
 * Initialize.
 */
protected void init( PropertySet propertySet, String dialogXML, String helpTopic ) {
    setResizable( false );
    this.propertySet = propertySet;
    try {
        // Substitution runs on the raw text before parsing, so the inserted values become part of
        // the XML and are parsed along with it.
        dialogXML = replaceVariables( dialogXML, propertySet );
        DocumentBuilder builder = Util.newDocumentBuilder();
        // The text is parsed as characters, so no byte charset is involved and any encoding
        // declaration in the XML is not consulted.
        Document doc = builder.parse( new InputSource( new StringReader( dialogXML ) ) );
        builder = null;
        
        // process the dialog XML
        Element element = doc.getDocumentElement();
        Container pane = this.getContentPane();
        pane.setLayout( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = DEFAULT_INSETS;
        if ( element.getTagName().equals( "dialog" ) ) {
            NodeList children = element.getChildNodes();
            for( int i=0; i<children.getLength(); i++ ) {
                if( children.item( i ).getNodeType() == Node.ELEMENT_NODE ) {
                    Element e = (Element)children.item( i );
                    if( e.getTagName().equals( "title" ) ) {
                        setTitle( getText( e ) );
                    } else if( e.getTagName().equals( "table" ) ) {
                        // When several table children exist, the last one wins because element is
                        // reassigned on each match.
                        element = e;
                    } else if( e.getTagName().equals( "helpTopic" ) ) {
                        // A helpTopic in the XML overrides the constructor argument.
                        helpTopic = getText( e );
                    }
                }
            }
        }
        // process fills labels, components, propertyContainers and required as side effects. That
        // must finish before the label matching below.
        pane.add( process( element ), c );
        doc = null;

        // match up labels with their referenced components
        Iterator<Map.Entry<String, JLabel>> i = labels.entrySet().iterator();
        while( i.hasNext() ) {
            Map.Entry<String, JLabel> e = i.next();
            Component component = components.get( e.getKey() );
            if ( component != null ) {
                e.getValue().setLabelFor( component );
            } else {
                System.out.println( "warning: component '" + e.getKey() + "' not found (referenced in labelFor)" );
            }
        }

        // add the button panel
        JPanel buttons = null;
        // A null topic gives plain OK and Cancel buttons. getButtonPanel also treats an empty
        // topic the same way.
        if (helpTopic == null) {
            buttons = getButtonPanel();
        } else {
            buttons = getButtonPanel(helpTopic);
        }
        c.weightx = 0;
        c.weighty = 0;
        // The button row gets a 12-pixel top gap to separate it from the content. It is anchored
        // by Util.getButtonAlignment and does not stretch.
        c.insets = new Insets( 12, 6, 6, 6 );
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        pane.add( buttons, c );
    } catch( Exception e ) {
        // Any Exception from parsing or building ends here, and the dialog is disposed before the
        // report. An Error, such as the one thrown for a chooser without an id, is not caught and
        // leaves the constructor.
        dispose();
        Util.reportException( e );
    }
}
/**
 * Packs the dialog and centers it over its parent.
 */
@Override
public
void updateSize() {
    pack();
    pack();
    setLocationRelativeTo( getParent() );
} 
/**
 * Searches depth-first through parent's children in order and returns the first JLabel whose
 * labelFor is c. A JLabel is also a Container, so its own children are searched too. Returns null
 * if no label refers to c.
 */
private JLabel findLabelFor( Component c, Container parent ) {
    for( int i=0; i<parent.getComponentCount(); i++ ) {
        Component test = parent.getComponent( i );
        if( test instanceof JLabel ) {
            if( ( (JLabel)test ).getLabelFor() == c ) {
                return (JLabel)test;
            }
        }
        if( test instanceof Container ) {
            JLabel result = findLabelFor( c, (Container)test );
            if( result != null ) {
                return result;
            }
        }
    }
    return null;
}
/**
 * Remove formatting characters from a label. The underscores around a
 * mnemonic letter are removed, as is a trailing colon.
 */
public static
String stripLabelText( String rawText ) {
    // Each "_x_" pair becomes its letter, and a final colon matches with no group, so it is
    // replaced by nothing. Example: "_F_ile name:" becomes "File name".
    return rawText.replaceAll( "_(.)_|:$", "$1" );
}
/**
 * Returns the text displayed on the label associated with the given
 * component. This is determined in the following order: 1. A JLabel which
 * is explicitly "labelFor" the component 2. The title of a TitledBorder
 * on an ancestor of the component.
 */
protected
String getDisplayNameForComponent( Component c ) {
    // The search starts at the dialog itself, so any label anywhere in the content can match.
    JLabel label = findLabelFor( c, this );
    if( label != null ) {
        return stripLabelText( label.getText() );
    } else {
        // The loop starts with c itself and climbs its parents. It returns the title of the first
        // TitledBorder found, such as one set from a table's title attribute, and null when no
        // label or titled ancestor exists.
        for( Component ancestor = c; ancestor != null; ancestor = ancestor.getParent() ) {
            if( ancestor instanceof JComponent ) {
                if( ( (JComponent)ancestor ).getBorder() instanceof TitledBorder ) {
                    return stripLabelText( ( (TitledBorder)( (JComponent)ancestor ).getBorder() ).getTitle() );
                }
            }
        }
    }
    return null;
}
/**
 * Obtain a "required" error message for a component. the
 * <code>requiredMessage</code> property is looked at first, then a
 * default message is generated.
 */
protected
String getRequiredMessageForComponent( Component c ) {
    String message = null;
    // A JComponent may carry its own message as a String under the client property
    // "requiredMessage".
    if( c instanceof JComponent ) {
        message = ( (String)( (JComponent)c ).getClientProperty( "requiredMessage" ) );
    }
    if( message == null ) {
        // The default message is formatted from the component's display name, which may be null
        // when nothing labels the component.
        message = Util.msg( "propertysetdialog.required", getDisplayNameForComponent( c ) );
    }
    return message;
}
/**
 * Determine if the given component has a required value.
 */
protected
boolean validateRequiredComponent( Component c ) {
    // The text is trimmed before the check, so a field holding only spaces counts as empty.
    if( c instanceof JTextComponent ) {
        return ( (JTextComponent)c ).getText().trim().length() > 0;
    }
    if( c instanceof JTree ) {
        return ( (JTree)c ).getSelectionCount() > 0;
    }
    if( c instanceof JList ) {
        return ( (JList)c ).getSelectedIndex() > -1;
    }
    // For other types, the assertion fires only when assertions are enabled. Otherwise the
    // component counts as valid.
    assert false: "required component we don't know how to handle: " + c;
    return true;
}
/**
 * Determine if the entire input is valid. This method displays a warning
 * message if the input is not valid.
 */
protected
boolean isInputValid() {
    // Stops at the first invalid component, shows its message and moves focus to it. Because
    // required is a HashSet, which of several empty fields is reported first is not fixed.
    Iterator<Component> i=required.iterator();
    while( i.hasNext() ) {
        Component c = i.next();
        if( !validateRequiredComponent( c ) ) {
            JOptionPane.showMessageDialog( this, getRequiredMessageForComponent( c ) );
            c.requestFocus();
            return false;
        }
    }
    return true;
}
/**
 * Returns the action listener for OK.
 */
protected
ActionListener getActionListener() {
    // On OK: validate, pause undo listening, merge every container's values, snapshot the old
    // values, record one PropertySetEdit, set each property, resume listening, then close the
    // dialog.
    return new ActionListener() {
        public
        void actionPerformed( ActionEvent e ) {
            if( !isInputValid() ) {
                return;
            }
            // Without a page window or an active page, no undo edit is recorded at all.
            Page page = ( window != null ) ? window.getActivePage() : null;
            if( page != null ) {
                // Undo listening stays suspended while the properties are set. The finally block
                // restarts it and adds the edit that startUndoListening returns, after the
                // PropertySetEdit.
                page.stopUndoListening();
            }
            try {
                // result is set before any values are collected, so an exception thrown while
                // collecting still leaves it true.
                result = true;
                PropertySet propertySet = PropertySetDialog.this.propertySet;
                // The TreeMap orders keys with getPropertyKeyComparator. Each container's map is
                // merged in with putAll, so a repeated key keeps the last value merged.
                Map<String, Object> newProperties = new TreeMap<String, Object>( getPropertyKeyComparator() );
                Iterator<PropertyContainer> i = propertyContainers.iterator();
                while( i.hasNext() ) {
                    PropertyContainer container = i.next();
                    newProperties.putAll( container.getProperties() );
                }
    
                // get old property values, for undo/redo
                Map<String, Object> oldProperties = new TreeMap<String, Object>( getPropertyKeyComparator() );
                Iterator<Map.Entry<String, Object>> j = newProperties.entrySet().iterator();
                while( j.hasNext() ) {
                    Map.Entry<String, Object> entry = j.next();
                    String key = entry.getKey();
                    oldProperties.put( key, propertySet.getProperty( key ) );
                }
                // The edit is added to the undo manager before the values are applied, and it
                // holds both maps.
                PropertySetEdit edit = new PropertySetEdit( propertySet, oldProperties, newProperties );
                if( page != null ) {
                    page.getUndoManager().addEdit( edit );
                }
                // Properties are set in sorted key order. A value rejected with
                // InvalidPropertyValueException is printed and skipped, while the remaining keys
                // are still set and the undo edit still lists the rejected key.
                for( Map.Entry<String, Object> entry : newProperties.entrySet() ) {
                    try {
                        propertySet.setProperty( (String)entry.getKey(), entry.getValue() );
                    } catch( InvalidPropertyValueException ex ) {
                        ex.printStackTrace();
                    }
                }
            } finally {
                if( page != null ) {
                    // This runs even when collecting or applying throws, so the page is never left
                    // with undo listening paused.
                    page.getUndoManager().addEdit( page.startUndoListening() );
                }
            }
            // The dialog closes only when the try block completes normally.
            dispose();
        }
    };
}
/**
 * Returns the button panel.
 */
protected
JPanel getButtonPanel(String helpTopic) {
    // Both null and an empty string mean no help topic, so the panel is built without one.
    if ( helpTopic == null || helpTopic.equals( "" ) ) {
        OKCancelButtonPanel buttons = new OKCancelButtonPanel( this, getActionListener() );

        return buttons;
    } else {
        OKCancelButtonPanel buttons = new OKCancelButtonPanel( this, getActionListener(), helpTopic );

        return buttons;
    }
}

protected
JPanel getButtonPanel() {
    return getButtonPanel(null);
}

/**
 * Casts each key to Comparable and uses its natural order. String keys therefore sort
 * alphabetically, so "align" comes before "color". A key that is not Comparable throws
 * ClassCastException.
 */
public Comparator getPropertyKeyComparator() {
    return new Comparator() {
        public int compare( Object a, Object b ) {
            return ( (Comparable)a ).compareTo( b );
        }
    };
}

protected
String getText( Element element ) {
    // The element must have exactly one child node, and it must be text. For example,
    // "<title>Page</title>" gives "Page", while an empty element, a comment, or text around a
    // child element throws IllegalArgumentException.
    NodeList children = element.getChildNodes();
    if( children.getLength() != 1 ) {
        throw new IllegalArgumentException(
            "error: "
            + element.getTagName()
            + " must contain exactly one text node"
        );
    }
    Node child = children.item( 0 );
    if( child.getNodeType() != Node.TEXT_NODE ) {
        throw new IllegalArgumentException(
            "error: " + element.getTagName() + " must contain text"
        );
    }
    return ( (Text)child ).getData();
}
/**
 * Processes a JLabel, and associates the element with the label.
 * Association is based on labelFor="..." and id="..." attributes. If a
 * matching component is found, it linked to by this label.
 */
private
JComponent processLabel( Element element ) {
    // An empty labelFor means the label is linked to nothing. A second label with the same
    // labelFor replaces the first in labels.
    JLabel result = new AdvancedLabel( getText( element ) );
    String labelFor = element.getAttribute( "labelFor" );
    if( ( labelFor != null ) && ( labelFor.length() > 0 ) ) {
        labels.put( labelFor, result );
    }
    return result;
}
/**
 * Supplies the properties entered by the user in a dialog component.
 */
public static
interface PropertyContainer {
    /**
     * Returns the properties entered by the user. This method is called
     * by the dialog's ActionListener after the user clicks OK, and it is
     * used to populate the newProperties object associated with the
     * dialog.
     */
    public Map<String, Object> getProperties();
}
/**
 * A private class for managing values in a JComboBox. Items in the combo
 * box are items of this type, and the toString() representation is used
 * as the text in the combo box. The value is the value used to set
 * properties when the combo box's value is selected.
 */
private
class PropertyValue implements PropertyContainer {
    /**
     * The name is what the combo box shows. The map holds every property this item sets when
     * chosen.
     */
    private String name;
    private Map<String, Object> properties;
    public
    PropertyValue( String name, Map<String, Object> properties ) {
        this.name = name;
        this.properties = properties;
    }
    public 
    Map<String, Object> getProperties() {
        return properties;
    }
    public
    Map<String, Object> getProperties( PropertySet propertySet ) {
        return properties;
    }
    @Override
    public
    String toString() {
        return name;
    }
}
/**
 * Processes a combo box.
 */
private
JComponent processComboBox( Element element ) {
    String id = element.getAttribute( "id" );
    // String.valueOf turns a missing property into "null" and a number 3 into "3". An item is
    // preselected when its value text equals this string.
    String currentValue = (id != null) ? String.valueOf( propertySet.getProperty( id ) ) : "undefined";
    Vector resultItems = new Vector();
    NodeList items = element.getChildNodes();
    PropertyValue selected = null;
    for( int i = 0; i < items.getLength(); i++ ) {
        Node node = items.item( i );
        if( node.getNodeType() == Node.ELEMENT_NODE ) {
            Element item = (Element)node;
            if( !item.getTagName().equals( "item" ) ) {
                throw new IllegalArgumentException(
                    "error: expected <item>, found '"
                        + item.getTagName()
                        + "'"
                );
            }
            // An item without a text child shows "undefined", and one without a value child sets
            // no property under id.
            String text = "undefined";
            String value = null;
            Map<String, Object> properties = new HashMap<String, Object>();
            NodeList children = item.getChildNodes();
            for( int j = 0; j < children.getLength(); j++ ) {
                node = children.item( j );
                if( node.getNodeType() == Node.ELEMENT_NODE ) {
                    Element child = ( (Element)node );
                    if( child.getTagName().equals( "text" ) ) {
                        text = getText( child );
                    } else if( child.getTagName().equals( "value" ) ) {
                        value = getText( child );
                    } else if( child.getTagName().equals( "assign" ) ) {
                        // Each assign child adds another key to the item's map, with string values
                        // taken straight from its attributes. For example, <assign name="border"
                        // value="0"/> adds border="0".
                        properties.put( child.getAttribute( "name" ), child.getAttribute( "value" ) );
                    }
                }
            }
            
            // if there is a corresponding property for the PropertySet,
            // add it to the map.
            if( value != null ) {
                // The item's value goes under the combo box's id, next to any assign entries.
                properties.put( id, value );
            }

            // create the item.
            PropertyValue propertyValue = new PropertyValue(
                text, properties
            );

            // if this is the currently selected item, save it for later.
            if( currentValue.equals( value ) ) {
                selected = propertyValue;
            }
            resultItems.add( propertyValue );
        }
    }
    // A JComboBox built from a non-empty Vector starts with its first item selected. When no item
    // matches, that first item is shown and is what OK submits.
    final JComboBox result = new JComboBox( resultItems );
    if( selected != null ) {
        result.setSelectedItem( selected );
    }
    
    // force a match up between the id and the component.
    if( id != null ) {
        components.put( id, result );
        propertyContainers.add(
            new PropertyContainer() {
                public Map<String, Object> getProperties() throws PropertySetException {
                    // The whole map of the selected item is returned, so OK sets the id value and
                    // every assign entry together.
                    PropertyValue value = (PropertyValue)result.getSelectedItem();
                    return value.getProperties();
                }
            }
        );
    }
    return result;
}
/**
 * Processes a radio button.
 */
private
JComponent processRadioButton( Element element ) {
    String id = element.getAttribute( "id" );
    String currentValue = (id != null) ? String.valueOf( propertySet.getProperty( id ) ) : "undefined";
    Vector resultItems = new Vector();
    NodeList items = element.getChildNodes();
    JRadioButton selected = null;
    GridLayout layout = null;
    // layout="column" gives a single column with one row per button. Any other value, or none,
    // gives a single row.
    if ( element.getAttribute( "layout" ).equals( "column" ) ) {
        layout = new GridLayout( 0, 1 );
    } else {
        layout = new GridLayout( 1, 0 );
    }
    JPanel panel = new JPanel( layout );
    final ButtonGroup buttonGroup = new ButtonGroup();
    for( int i = 0; i < items.getLength(); i++ ) {
        Node node = items.item( i );
        if( node.getNodeType() == Node.ELEMENT_NODE ) {
            Element item = (Element)node;
            if( !item.getTagName().equals( "item" ) ) {
                throw new IllegalArgumentException(
                    "error: expected <item>, found '"
                        + item.getTagName()
                        + "'"
                );
            }
            String text = "undefined";
            String value = null;
            NodeList children = item.getChildNodes();
            for( int j = 0; j < children.getLength(); j++ ) {
                node = children.item( j );
                if( node.getNodeType() == Node.ELEMENT_NODE ) {
                    Element child = ( (Element)node );
                    if( child.getTagName().equals( "text" ) ) {
                        text = getText( child );
                    } else if( child.getTagName().equals( "value" ) ) {
                        value = getText( child );
                    }
                }
            }
            
            // LabelInfo.parse splits the text into the displayed text, the mnemonic character and
            // the index where the mnemonic is underlined.
            LabelInfo labelInfo = LabelInfo.parse( text );
            JRadioButton radio = new JRadioButton( labelInfo.getText() );
            radio.setMnemonic( labelInfo.getMnemonic() );
            radio.setDisplayedMnemonicIndex( labelInfo.getMnemonicIndex() );
            // Without a value, the button's action command falls back to its text, which is then
            // what gets stored.
            if (value != null){
            	radio.setActionCommand(value);
            }
            buttonGroup.add( radio );
            panel.add( radio );

            // if this is the currently selected item, save it for later.
            if( currentValue.equals( value ) ) {
                radio.setSelected( true );
                selected = radio;
            }
            if( selected == null ) {
                radio.setSelected( true );
                selected = radio;
            }
        }
    }
    
    // force a match up between the id and the component.
    if( id != null ) {
        // The stored value is the selected button's action command, as a String. The panel is not
        // added to components, so labelFor cannot point at it.
        propertyContainers.add(
            new PropertyContainer() {
                public Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put( id, buttonGroup.getSelection().getActionCommand() );
                    return properties;
                }
            }
        );
    }
    return panel;
}
/**
 * Processes a text field.
 */
private
JComponent processTextField( Element element ) {
    String id = element.getAttribute( "id" );
    String currentValue = null;
    if( id != null ) {
        currentValue = (String)propertySet.getProperty( id );
    }
    // A DOM attribute that is absent reads as an empty string, so without a property or a default
    // the field starts empty.
    if( currentValue == null ) {
        currentValue = element.getAttribute( "default" );
    }
    JTextField result = new JTextField( currentValue );
    Util.attachPopupMenu( ApplicationFrame.getInstance(), "menu.context.textComponent.actions", result);
    // Only the exact text "yes" makes the field required.
    if( "yes".equals( element.getAttribute( "required" ) ) ) {
        required.add( result );
    }
    if( id != null ) {
        result.setText( currentValue );
        // Moving the caret to 0 makes a long value show its start rather than its end.
        result.setCaretPosition( 0 );
        components.put( id, result );
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put( id, result.getText() );
                    return properties;
                }
            }
        );
    }
    // process size attributes of <textField columns="30">
    try { // see if we have columns
        // A throwaway JTextArea with the requested column count measures the width, and the field
        // keeps its own height. A missing or non-numeric columns attribute makes parseInt throw,
        // which selects the stretch branch.
        JTextArea dummy = new JTextArea();
        dummy.setColumns(Integer.parseInt(element.getAttribute( "columns" )));
        result.setPreferredSize(new Dimension(dummy.getPreferredSize().width, 
            result.getPreferredSize().height)); 
        result.setMinimumSize(result.getPreferredSize());
    } catch (NumberFormatException ex) { // else stretch horizontally
        result.setPreferredSize( new Dimension( 200, result.getPreferredSize().height) );
        // This FILL survives the cell's default constraints, because configureClientProperties
        // fills in defaults only where a key is missing. A fill attribute on the cell still
        // overrides it.
        result.putClientProperty( FILL, new Integer( GridBagConstraints.HORIZONTAL ) );
    }
    
    return (JComponent)result;
}
/**
 * Processes a text area.
 */
protected
JComponent processTextArea( Element element ) {
    String id = element.getAttribute( "id" );
    String currentValue = null;
    if( id != null ) {
        currentValue = (String)propertySet.getProperty( id );
    }
    if( currentValue == null ) {
        currentValue = element.getAttribute( "default" );
    }
    JTextArea result = new JTextArea();
    Util.attachPopupMenu( ApplicationFrame.getInstance(), "menu.context.textComponent.actions", result);
    
    if( id != null ) {
        components.put( id, result );
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put( id, result.getText() );
                    return properties;
                }
            }
        );
    }
    // Lines wrap at word boundaries, so the area needs no horizontal scrolling.
    result.setLineWrap( true );
    result.setWrapStyleWord( true );
    result.setCaretPosition(0);
    JScrollPane pane = new JScrollPane( result );
    
    // process size attributes of <textArea columns =30 rows=2>
    try { // see if we have columns and rows
        // Columns are parsed before rows. If columns is valid but rows is missing, the column
        // count stays set and the catch branch still applies the 250 by 75 fallback.
        result.setColumns(Integer.parseInt(element.getAttribute("columns")) );
        result.setRows(Integer.parseInt(element.getAttribute("rows")) );
        pane.setMinimumSize(result.getPreferredSize());
        pane.setPreferredSize(result.getPreferredSize());
        // Once the scroll pane has taken the measured size, the area's own counts drop back to 1,
        // so only the pane keeps that size.
        result.setColumns(1);
        result.setRows(1);
    } catch (NumberFormatException ex) {
        // else stretch vertically and horizontally
        pane.setPreferredSize( new Dimension(250, 75) );
        pane.putClientProperty( FILL, new Integer( GridBagConstraints.BOTH) );
    }
    // The text is set after sizing, so the sizing step works on an empty area.
    result.setText(currentValue);
    return (JComponent)pane;
}

/**
 * Processes a text field that should hold only integral values.
 */
private
JComponent processIntegerField( Element element ) {
    String id = element.getAttribute("id");
    int value;
    // A present property must be an Integer. Otherwise the default attribute must parse, and a
    // missing default makes parseInt throw a NumberFormatException that ends in init's catch.
    if (propertySet.getProperty(id) != null) {
        value = (Integer) propertySet.getProperty( id );
    } else {
        value = Integer.parseInt(  element.getAttribute( "default" ) );
    }
    // check if the value is limited to a certain range
    final String maxValue = element.getAttribute( "max" );
    final String minValue = element.getAttribute( "min" );
    // The field uses an integer NumberFormat for the default locale, so it accepts and shows whole
    // numbers only.
    final JFormattedTextField result = new JFormattedTextField( NumberFormat.getIntegerInstance() );
    result.setValue( new Integer( value ) );
    // The Enter keystroke binding is removed from the field through Util.
    Util.removeKeyStroke( result, KeyStroke.getKeyStroke( "ENTER" ) );
    // limiting the field to only a respective number of characters.
    final String maxChar = element.getAttribute("maxChar");
    // maxChar sets the column count, which governs the preferred width. Without it the field is 40
    // pixels wide.
    if (maxChar != null && !maxChar.equals("")) {
        result.setColumns(
            Integer.parseInt(maxChar)
        );
    } else {
        result.setPreferredSize(
            new Dimension( 40, result.getPreferredSize().height )
        );
    }
    
    if ( id != null ) {
        components.put(id, result);
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    // if value from the field is not a number, return max int value.
                    Map<String, Object> properties = new HashMap<String, Object>();
                    try {
                        // commitEdit parses the typed text into the field's value. If parsing
                        // fails, the trace is printed and the last valid value stays.
                        result.commitEdit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Integer resultValue = null;
                    try {
                        // The value is converted through its text. A number outside the int range
                        // throws, becomes Integer.MAX_VALUE and is then clamped by max if one is
                        // given. Example: with max="100", a typed 250 is stored as 100, and with
                        // min="1", a typed -5 is stored as 1.
                        resultValue = new Integer( result.getValue().toString() );
                    } catch (NumberFormatException e) {
                        resultValue = new Integer( Integer.MAX_VALUE );
                    }
                    // check range
                    if (maxValue != null && !maxValue.equals("") && resultValue.intValue() > new Integer(maxValue).intValue())
                        resultValue = new Integer(maxValue);
                    if (minValue != null && !minValue.equals("") && resultValue.intValue() < new Integer(minValue).intValue())
                        resultValue = new Integer(minValue);
                    // The clamped number is written back so the field shows what is stored.
                    result.setValue(resultValue);
                    properties.put( id, resultValue.intValue() );
                    return properties; 
                }
            }
        );
    }
    return (JComponent)result;
}

/**
 * Processes a spinner holding integral values within a min/max range.
 */
private
JComponent processSpinner( Element element ) {
    String id = element.getAttribute("id");
    int value;
    if (propertySet.getProperty(id) != null) {
        value = (Integer) propertySet.getProperty( id );
    } else {
        value = Integer.parseInt(  element.getAttribute( "default" ) );
    }
    final String minValueString = element.getAttribute( "min" );
    final String maxValueString = element.getAttribute( "max" );
    // Both min and max attributes are required. An absent attribute reads as an empty string,
    // which makes parseInt throw.
    final int minValue = Integer.parseInt(minValueString);
    
    // If min is larger than max, set max=min to preserve min.
    final int maxValue = Math.max(Integer.parseInt(maxValueString), minValue);

    // Limit value to the valid range.
    value = Math.min(Math.max(value, minValue), maxValue);
    
    // The spinner model steps by 1 between the clamped bounds.
    final JSpinner result = new JSpinner(new SpinnerNumberModel(value, minValue, maxValue, 1));
    result.setValue( new Integer(value) );

    // Only accept digits with at most one comma as typed input.
    final JFormattedTextField field = ((JSpinner.DefaultEditor)result.getEditor()).getTextField();
    // Replacing the document discards the field's text, so it is saved first and restored
    // afterwards.
    String text = field.getText();
    field.setDocument(new PlainDocument() {
        @Override
        public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
            // Each inserted string is tested as a whole, including pasted text. "12" and "1,5"
            // pass, while "-3" or "1.5" are rejected with a beep, so negative numbers cannot be
            // typed.
            if (str.matches("\\d*,?\\d*")) {
                super.insertString(offset, str, a);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    });
    field.setText(text);	
    
    // The Enter keystroke binding is removed from the spinner through Util.
    Util.removeKeyStroke( result, KeyStroke.getKeyStroke( "ENTER" ) );
    
    if ( id != null ) {
        components.put(id, result);
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    // if value from the field is not a number, return min value.
                    Map<String, Object> properties = new HashMap<String, Object>();
                    try {
                        // Typed text is pushed into the model before reading. If that fails, the
                        // trace is printed and the model keeps its previous value.
                        result.commitEdit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Integer resultValue = null;
                    try {
                        resultValue = new Integer( result.getValue().toString() );
                    } catch (NumberFormatException e) {
                        // If the value's text does not parse as an int, the spinner's minimum is
                        // stored instead.
                        resultValue = new Integer( minValue );
                    }
                    result.setValue(resultValue);
                    properties.put( id, resultValue.intValue() );
                    return properties; 
                }
            }
        );
    }
    return (JComponent)result;
}

/**
 * Processes a check box.
 */
private
JComponent processCheckBox( Element element ) {
    String id = element.getAttribute( "id" );
    String label = element.getAttribute( "label" );
    // The NUL mnemonic and index -1 are what the box keeps when no label is parsed.
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    if( label != null ) {
        // LabelInfo.parse splits the label into the shown text, the mnemonic character and its
        // underline position.
        LabelInfo labelInfo = LabelInfo.parse( label );
        label = labelInfo.getText();
        mnemonic = labelInfo.getMnemonic();
        mnemonicIndex = labelInfo.getMnemonicIndex();
    }
    JCheckBox result = new JCheckBox( label );
    result.setMnemonic( mnemonic );
    result.setDisplayedMnemonicIndex( mnemonicIndex );
    Boolean value = Boolean.FALSE;
    if (id != null) {
        // A present property must be a Boolean. A null result falls through to the element's
        // default attribute.
        value = (Boolean) propertySet.getProperty(id);
    }
    if (value == null) {
        // Util.parseBooleanProperty interprets the default attribute and is given the attribute
        // name along with it.
        Boolean defaultValue = Util.parseBooleanProperty(
            "default",
            element.getAttribute( "default" )
        );
        value = defaultValue;
    }
    result.setSelected( value );

    if (id != null) {
        components.put(id, result);
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put( id, result.isSelected()? Boolean.TRUE : Boolean.FALSE );
                    return properties;
                }
            }
        );
    }
    return (JComponent)result;
}
/**
 * Processes an ImageChooser.
 */
private
JComponent processImageChooser( Element element ) {
    String id = element.getAttribute( "id" );
    // An Error rather than an Exception is thrown here, so it passes through init's catch block
    // and out of the constructor.
    if ( id == null || id.length() == 0 ) {
        throw new Error( "imagechooser id is not defined: " + element );
    }
    // A present property must be an Asset, and its HREF preselects the chooser.
    Asset value = (Asset)propertySet.getProperty( id );
    String title = element.getAttribute( "title" );
    // An empty title attribute falls back to a localized title.
    if (title == null || title.length() == 0) {
    	title = Util.msg( "picture.dialog.title" );
    }
    final ImageChooser result = new ImageChooser( title );
    if( id != null ) {
        if ( value != null ) {
            result.setSelectedHREF( value.getHREF() );
        }
        components.put( id, result );
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    // The asset is resolved only when OK is pressed. A file that is not yet in the
                    // site is imported under the images path at that moment.
                    properties.put(
                        id,
                        getPathFromFileChooser(result, Site.IMAGE_PATH + "/")
                    );
                    return properties;
                }
            }
        );
    }
    
    // process size attributes of <imageChooser columns="30">
    try { // see if we have columns
        // With a numeric columns attribute the chooser is sized by column count. Otherwise it is
        // 250 pixels wide and stretches horizontally in its cell.
        result.setColumns(Integer.parseInt(element.getAttribute( "columns" ) ) );
    } catch (NumberFormatException ex) { // else stretch horizontally
        result.setPreferredSize( new Dimension( 250, result.getPreferredSize().height) );
        result.putClientProperty( FILL, new Integer( GridBagConstraints.HORIZONTAL ) );
    }
    return (JComponent)result;
}
/**
 * Processes a SoundChooser.
 */
private
JComponent processSoundChooser( Element element ) {
    String id = element.getAttribute( "id" );
    if ( id == null || id.length() == 0 ) {
        throw new Error( "soundchooser id is not defined: " + element );
    }
    Asset value = (Asset)propertySet.getProperty( id );
    String title = element.getAttribute( "title" );
    if (title == null || title.length() == 0 ) {
        title = Util.msg( "sound.dialog.title" );
    }
    final SoundChooser result = new SoundChooser( title );
    if( id != null ) {
        if ( value != null ) {
            result.setSelectedHREF( value.getHREF() );
        }
        components.put( id, result );
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    // With nothing selected, the property is cleared to null and nothing is
                    // imported.
                    HREF href = result.getSelectedHREF();
                    if ( href != null ) {
                        Asset value = getPathFromFileChooser(result, Site.SOUND_PATH + "/");
                        // Only a SoundAsset is stored. Any other asset brings up an error dialog
                        // and clears the property. If resolution returns null, the property is
                        // cleared without a message.
                        if (value instanceof SoundAsset) {
                            properties.put( id, value );
                        }
                        else {
                            // Show an error message explaining that a sound must be selected.
                            if (value != null) {
                                JOptionPane.showMessageDialog(
                                        Util.getActiveWindow(),
                                        Util.msg("background.sound.error.message", value),
                                        Util.msg("error"),
                                        JOptionPane.ERROR_MESSAGE
                                );
                            }
                            properties.put( id, null );
                        }
                    } else {
                        properties.put( id, null );
                    }
                    return properties;
                }
            }
        );
    }
    
    // process size attributes of <soundChooser columns="30">
    try { // see if we have columns
        // A throwaway JTextArea measures the width for the requested columns, in the same way as
        // processTextField.
        JTextArea dummy = new JTextArea();
        dummy.setColumns(Integer.parseInt(element.getAttribute( "columns" ) ) );
        
        result.setPreferredSize(new Dimension(dummy.getPreferredSize().width, result.getPreferredSize().height));
        result.setMinimumSize(result.getPreferredSize());
    } catch (NumberFormatException ex) { // else stretch horizontally
        result.setPreferredSize( new Dimension( 250, result.getPreferredSize().height) );
        result.putClientProperty( FILL, new Integer( GridBagConstraints.HORIZONTAL ) );
    }
    return (JComponent)result;
}
/**
 * Processes a swatch.
 */
private
JComponent processColorChooser( Element element ) {
    String id = element.getAttribute( "id" );
    // The id is used without checks, and the cast is to Color, so an unset property gives the
    // button a null color.
    Color value = (Color)propertySet.getProperty( id );
    final ColorButton result = new ColorButton( value );
    String title = element.getAttribute( "title" );
    result.setTitle( title );

    if( id != null ) {
        components.put( id, result );
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put( id, result.getColor() );
                    return properties;
                }
            }
        );
    }
    return (JComponent)result;
}
/**
 * Creates the text formatting tool bar.
 */
private
JComponent processTextToolBar( Element element ) {
    // The element's attributes are ignored. The toolbar is neither registered in components nor
    // given a property container, so it contributes nothing on OK.
    return Util.createToolBar( ApplicationFrame.getInstance(), 
        "textComponent.toolbar", null );
}
/**
 * Returns a map of default constraint properties.
 */
protected
Map getDefaultConstraints() {
    // A new map is made on each call, so processTable can overwrite INSETS for one cell without
    // affecting others. The weights are stored as Integer 0 and read later through Number, so they
    // work as doubles.
    HashMap result = new HashMap();
    result.put(
        GRIDWIDTH,
        new Integer( 1 )
    );
    result.put(
        GRIDHEIGHT,
        new Integer( 1 )
    );
    result.put(
        ANCHOR,
        new Integer( GridBagConstraints.WEST )
    );
    result.put(
        INSETS,
        DEFAULT_INSETS
    );
    result.put(
        IPADX,
        new Integer( 0 )
    );
    result.put(
        IPADY,
        new Integer( 0 )
    );
    result.put(
        WEIGHTX,
        new Integer( 0 )
    );
    result.put(
        WEIGHTY,
        new Integer( 0 )
    );
    result.put(
        FILL,
        new Integer( GridBagConstraints.NONE )
    );
    return result;
}
/**
 * Returns a map of non-default constraint properties.
 */
protected
Map getSpecifiedConstraints( Element cell ) {
    Map result = new HashMap();
    // Example: <cell colspan="2" anchor=" North " fill="horizontal" weightx="1"> gives GRIDWIDTH
    // 2, ANCHOR NORTH, FILL HORIZONTAL and WEIGHTX 1.0. Numbers that do not parse throw
    // NumberFormatException.
    String colspan = cell.getAttribute( "colspan" );
    if( ( colspan != null ) && ( colspan.length() > 0 ) ) {
        result.put( GRIDWIDTH, Integer.valueOf( colspan ) );
    }
    String rowspan = cell.getAttribute( "rowspan" );
    if( ( rowspan != null ) && ( rowspan.length() > 0 ) ) {
        result.put( GRIDHEIGHT, Integer.valueOf( rowspan ) );
    }
    String anchor = cell.getAttribute( "anchor" );
    if( ( anchor != null ) && ( anchor.length() > 0 ) ) {
        // Anchor and fill values are lowercased and trimmed, and any word not listed throws
        // IllegalArgumentException.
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
                "unrecognized value for anchor: '"
                    + anchor
                    + "'"
            );
        }
    }
    // When parseInsets yields null, no INSETS entry is added, and the row's insets from the
    // defaults apply.
    Insets insets = Util.parseInsets( cell.getAttribute( "insets" ) );
    if( insets != null ) {
        result.put( INSETS, insets );
    }
    String ipadx = cell.getAttribute( "ipadx" );
    if( ( ipadx != null ) && ( ipadx.length() > 0 ) ) {
        result.put( IPADX, Integer.valueOf( ipadx ) );
    }
    String ipady = cell.getAttribute( "ipady" );
    if( ( ipady != null ) && ( ipady.length() > 0 ) ) {
        result.put( IPADY, Integer.valueOf( ipady ) );
    }
    String weightx = cell.getAttribute( "weightx" );
    if( ( weightx != null ) && ( weightx.length() > 0 ) ) {
        // Weights are stored as Double here, which overrides the Integer 0 defaults.
        result.put( WEIGHTX, Double.valueOf( weightx ) );
    }
    String weighty = cell.getAttribute( "weighty" );
    if( ( weighty != null ) && ( weighty.length() > 0 ) ) {
        result.put( WEIGHTY, Double.valueOf( weighty ) );
    }
    String fill = cell.getAttribute( "fill" );
    if( ( fill != null ) && ( fill.length() > 0 ) ) {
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
                "unrecognized value for fill: '" + fill + "'"
            );
        }
    }
    // process size attributes of <cell width=20 height=20>
    String width = cell.getAttribute( "width" );
    if( ( width != null ) && ( width.length() > 0 ) ) {
        result.put( WIDTH, Integer.valueOf( width ) );
    }
    String height = cell.getAttribute( "height" );
    if( ( height != null ) && ( height.length() > 0 ) ) {
        result.put( HEIGHT, Integer.valueOf( height ) );
    }  
    return result;
}
/**
 * Produces a GridBagConstraints for the given component based on its
 * client properties.
 */
protected
GridBagConstraints getGridBagConstraints( JComponent component ) {
    // Any key without a client property keeps the GridBagConstraints default, such as a gridwidth
    // of 1 or an anchor of CENTER. Insets are assigned even when null.
    GridBagConstraints result = new GridBagConstraints();
    Number gridwidth = (Number)component.getClientProperty( GRIDWIDTH );
    if( gridwidth != null ) {
        result.gridwidth = gridwidth.intValue();
    }
    Number gridheight = (Number)component.getClientProperty( GRIDHEIGHT );
    if( gridheight != null ) {
        result.gridheight = gridheight.intValue();
    }
    Number anchor = (Number)component.getClientProperty( ANCHOR );
    if( anchor != null ) {
        result.anchor = anchor.intValue();
    }
    result.insets = (Insets)component.getClientProperty( INSETS );
    Number ipadx = (Number)component.getClientProperty( IPADX );
    if( ipadx != null ) {
        result.ipadx = ipadx.intValue();
    }
    Number ipady = (Number)component.getClientProperty( IPADY );
    if( ipady != null ) {
        result.ipady = ipady.intValue();
    }
    Number weightx = (Number)component.getClientProperty( WEIGHTX );
    if( weightx != null ) {
        result.weightx = weightx.doubleValue();
    }
    Number weighty = (Number)component.getClientProperty( WEIGHTY );
    if( weighty != null ) {
        result.weighty = weighty.doubleValue();
    }
    Number fill = (Number)component.getClientProperty( FILL );
    if( fill != null ) {
        result.fill = fill.intValue();
    }
    return result;
}
/**
 * Configures a component's client properties.
 */
private
void configureClientProperties(JComponent child, Map defaultConstraints, Map specifiedConstraints) {
    // Defaults are copied only where the component has no value yet, so a FILL set by
    // processTextField survives. Specified cell attributes are always copied and override both.
    // Example: a textField without columns keeps HORIZONTAL fill unless the cell says fill="none".
    Iterator l = defaultConstraints.entrySet().iterator();
    while( l.hasNext() ) {
        Map.Entry e = (Map.Entry)l.next();
        if( child.getClientProperty( e.getKey() ) == null ) {
            child.putClientProperty( e.getKey(), e.getValue() );
        }
    }
    Iterator m = specifiedConstraints.entrySet().iterator();
    while( m.hasNext() ) {
        Map.Entry e = (Map.Entry)m.next();
        child.putClientProperty( e.getKey(), e.getValue() );
    }
    
    // set the minimum size of the component given width/height given
    Number width = (Number)child.getClientProperty( WIDTH );
    if( width != null ) {
        child.setMinimumSize( new Dimension( width.intValue(), child.getMinimumSize().height ) );
        child.setPreferredSize( new Dimension( width.intValue(), child.getPreferredSize().height ) );
    }
    Number height = (Number)child.getClientProperty( HEIGHT );
    if( height != null ) {
        child.setMinimumSize( new Dimension( child.getMinimumSize().width, height.intValue() ) );
        child.setPreferredSize( new Dimension( child.getPreferredSize().width, height.intValue() ) );
    }

}
/**
 * Processes a mailto chooser.
 */
protected
JComponent processMailtoChooser( Element element ) {
    String id = element.getAttribute( "id" );
    String currentValue = null; 
    if( id != null ) {
        currentValue = (String)propertySet.getProperty( id );
    }
    // The stored string is parsed into an HREF with a null first argument. A null result leaves
    // the chooser without a selection.
    HREF href  = Importer.createHREF( null, currentValue );
    final LinkChooser.MailtoChooser chooser = new  LinkChooser.MailtoChooser ( null ); 
    // An explicit columns attribute sizes the chooser. Otherwise it is 30 columns wide.
    if (element.getAttribute( "columns" )!=null && element.getAttribute( "columns" ).length() > 0) {
        chooser.setColumns(Integer.parseInt(element.getAttribute( "columns" )));
    } else {
        chooser.setColumns(30);
    }
    if (href != null) {
        chooser.setSelectedHREF( href );
    }
    if( id != null ) {
        components.put( id, chooser );
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    // Stores null when nothing is selected. Otherwise it stores the link as text
                    // from the publish context created by PublishContext, not the HREF object.
                    if( chooser.getSelectedHREF() == null ) {
                        properties.put( id, null );
                    } else {
                        properties.put(
                            id,
                            chooser.getSelectedHREF().getLinkString( PublishContext.createGeoCitiesContext() )
                        );
                    }
                    return properties;
                }
            }
        );
    }
    return (JComponent)chooser;
}
/**
 * Processes a link chooser.
 */
protected
JComponent processLinkChooser( Element element ) {
    String id = element.getAttribute( "id" );
    Link currentValue = null; 
    if( id != null ) {
        // A present property must be a Link. The chooser starts from it, and OK stores the
        // selected Link object as it is.
        currentValue = (Link)propertySet.getProperty( id );
    }
    final LinkChooser chooser = new  LinkChooser ( currentValue ); 
    if( id != null ) {
        components.put( id, chooser );
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put( id, chooser.getSelectedLink() );
                    return properties;
                }
            }
        );
    }
    return (JComponent)chooser;
}
/**
 * Add a table.
 */
protected
JComponent processTable( Element element ) {
  // Top-level tables collect into the dialog's own propertyContainers.
  return processTable( element, propertyContainers );
}
/**
 * Add a table.
 */
protected
JComponent processTable( Element element, Set<PropertyContainer> subPropertyContainers ) {
    JPanel result = new JPanel( new GridBagLayout() );
    
    // get the default insets, etc... for the table, if they exist.
    Insets tableInsets = Util.parseInsets( element.getAttribute( "insets" ) );
    
    if( tableInsets == null ) {
        tableInsets = DEFAULT_INSETS;
    }
    
    // A titled border also serves getDisplayNameForComponent as a name for unlabeled fields inside
    // the table.
    String title = element.getAttribute( "title" );
    if( ( title != null ) && ( title.length() > 0 ) ) {
        result.setBorder( BorderFactory.createTitledBorder( title ) );
    }
    NodeList rows = element.getChildNodes();
    for( int i = 0; i < rows.getLength(); i++ ) {
        Node node = rows.item( i );
        if( node.getNodeType() == Node.ELEMENT_NODE ) {
            Element row = (Element)node;
            if( !row.getTagName().equals( "row" ) ) {
                throw new IllegalArgumentException("error: expected <row>, found '" + row.getTagName() + "'");
            }
            
            // get the default insets, etc... for this row, if they exist.
            Insets rowInsets = Util.parseInsets( row.getAttribute( "insets" ) );
            if( rowInsets == null ) {
                rowInsets = tableInsets;
            }
            
            // The first pass counts cell elements so the second pass can recognize the last cell
            // in the row.
            NodeList cells = row.getChildNodes();
            int cellCount = 0;
            for( int j = 0; j < cells.getLength(); j++ ) {
                node = cells.item( j );
                if( node.getNodeType() == Node.ELEMENT_NODE ) {
                    Element cell = (Element)node;
                    if( cell.getTagName().equals( "cell" ) ) {
                        cellCount++;
                    }
                }
            }
            int cellIndex = 0;
            for( int j = 0; j < cells.getLength(); j++ ) {
                node = cells.item( j );
                if( node.getNodeType() == Node.ELEMENT_NODE ) {
                    Element cell = (Element)node;
                    if( !cell.getTagName().equals( "cell" ) ) {
                        throw new IllegalArgumentException("error: expected <cell>, found '" + cell.getTagName() + "'");
                    }
                    Map defaultConstraints = getDefaultConstraints();
                    defaultConstraints.put( INSETS, rowInsets );
                    Map specifiedConstraints = getSpecifiedConstraints( cell );
                    // The last cell gets REMAINDER, which ends the GridBag row even if it has a
                    // colspan. Example: in a row of three cells, indexes 0 and 1 keep their width
                    // and index 2 spans the rest of the row.
                    if( cellIndex == cellCount-1 ) {
                        specifiedConstraints.put( GRIDWIDTH, new Integer( GridBagConstraints.REMAINDER ) );
                    }
                    NodeList contents= cell.getChildNodes();
                    boolean found = false;
                    // A cell may hold at most one element. Text and comments are skipped, and a
                    // second element throws IllegalArgumentException.
                    for( int k = 0; k < contents.getLength(); k++ ) {
                        node = contents.item( k );
                        if( node.getNodeType() == Node.ELEMENT_NODE ) {
                            if( found ) {
                                throw new IllegalArgumentException("error: cells can only contain one child element");
                            }
                            found = true;
                            // Nested tables recurse through process. The overload that takes a set
                            // ignores it and uses propertyContainers.
                            JComponent child = process( (Element)node , subPropertyContainers);
                            if( child == null ) {
                                // An unrecognized tag yields null from process, and a label
                                // showing the class name is put in its place.
                                child = new JLabel( getClass().getName() );
                            }
                            configureClientProperties( child, defaultConstraints, specifiedConstraints );
                            result.add( child, getGridBagConstraints( child ) );
                        }
                    }
                    if( !found ) {
                        // An empty cell gets a zero-width strut so it still takes its grid
                        // position and constraints.
                        JComponent box = (JComponent)Box.createHorizontalStrut( 0 );
                        configureClientProperties( box, defaultConstraints, specifiedConstraints );
                        result.add( box, getGridBagConstraints( box ) );
                    }
                    cellIndex++;
                }
            }
        }
    }
    return result;
}
/**
 * Returns the site asset for the file selected in the given chooser.
 * If the file is not yet an asset of the active site, it is imported
 * under the given relative path prefix.
 */
public static
Asset getPathFromFileChooser(LinkChooser.FileChooser result, String relativePathPrefix) {
    // With nothing selected, null is returned. Otherwise the link is rendered for a local context
    // to find the file.
    HREF href = result.getSelectedHREF();
    if (href != null) {
        String localPath = href.getLinkString(PublishContext.createLocalContext());
        Site site = Site.getActiveSite();
        File file;
        // Local links are file URLs. "file:/C:/My%20Pics/a.gif" loses its prefix, and decoding
        // then turns "%20" into a space. Other link strings are resolved against the site's local
        // path. URLDecoder.decode(String) uses the platform default encoding. A path without a
        // drive letter keeps its leading slash.
        if (localPath.startsWith("file:/")) {
            localPath = localPath.substring(localPath.matches("file:/[A-Za-z]:.*") ? "file:/".length() : "file:".length());
                
            localPath = Util.changestr("/", localPath, File.separator);
            localPath = URLDecoder.decode(localPath);
            file = new File(localPath);
        } else {
            file = new File(
                site.getLocalPath(), localPath
            );
        }             
        
        Asset asset = null;
        
        // First see if the file already exists
        try {
            // Looks up the file among the site's existing assets. An exception is printed and
            // treated as not found, which leads to an import.
            asset = site.getRelativePathAsset(file);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // If not, import the file.
        if (asset == null) {
            // Importing places the file under relativePathPrefix, such as the image or sound path
            // followed by a slash, and uses the active window for any dialogs.
            asset = site.importAsset(file, relativePathPrefix, Util.getActiveWindow());
        }
        
        return asset;
    }
    return null;
}
/**
 * A combo box for font family.
 */
protected
JComponent processFontFamily( Element element ) {
    JComboBox result = Util.createFontChooser( true );
    String id = element.getAttribute( "id" );
    // This family is used when the id has no property value.
    String currentValue = "Arial";
    if ( id != null  && propertySet.getProperty( id ) != null ) {
        currentValue = (String)propertySet.getProperty( id );
    }
    // Select the target value
    for (int i = 0; i < result.getItemCount(); i++) {
        if ( currentValue.equals( result.getItemAt(i) ) ) {
            result.setSelectedIndex(i);
            break;
        }
    }
    // A family that is not installed here stays the page's own: it is listed and kept selected.
    if ( !currentValue.equals( result.getSelectedItem() ) ) {
        result.addItem( currentValue );
        result.setSelectedItem( currentValue );
    }
    if( id != null ) {
        final JComboBox fontFamily = result;
        components.put( id, result );
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> prop = new HashMap<String, Object>();
                    // The selected item is stored as text, whether it came from the font list or
                    // was added above.
                    prop.put( id, fontFamily.getSelectedItem().toString() );
                    return prop;
                }
            }
        );
    }
    return (JComponent)result;
}
/**
 * A combo box for font size
 */
protected
JComponent processFontSize( Element element ) {
    // These are the fixed point sizes offered in the combo box.
    Vector list = new Vector();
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
    // A size of 14 is used when the id has no property value. A present property must be an
    // Integer.
    Integer currentValue = new Integer( 14 );
    if ( id != null  && propertySet.getProperty( id ) != null ) {
        currentValue = (Integer)propertySet.getProperty( id );
    }
    // A non-editable JComboBox ignores an item not in its list, so a stored size such as 15 is
    // added to the list and then selected.
    result.setSelectedItem( currentValue );
    if ( !currentValue.equals( result.getSelectedItem() ) ) {
        result.addItem( currentValue );
        result.setSelectedItem( currentValue );
    }
    if( id != null ) {
        final JComboBox fontSize = result;
        components.put( id, result );
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> prop = new HashMap<String, Object>();
                    // The selected Integer is stored as it is.
                    prop.put( id, fontSize.getSelectedItem() );
                    return prop;
                }
            }
        );
    }
    return (JComponent)result;
}
/**
 * A color button for font color.
 */
protected
JComponent processColorButton( Element element ) {
    String id = element.getAttribute( "id" );
    // Black is used when the id has no property value.
    Color currentValue = Color.BLACK;
    if ( id != null  && propertySet.getProperty( id ) != null ) {
        currentValue = (Color)propertySet.getProperty( id );
    }
    String title = element.getAttribute( "title" );
    final ColorButton result = new ColorButton( currentValue );
    result.setTitle( title );

    if( id != null ) {
        components.put( id, result );
        propertyContainers.add(
            new PropertyContainer() {
                public
                Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> prop = new HashMap<String, Object>();
                    prop.put( id, result.getColor() );
                    return prop;
                }
            }
        );
    }
    return (JComponent)result;
}
/**
 * Process a specification element.
 */
protected
JComponent process( Element element, Set<PropertyContainer> subPropertyContainers ) {
  // The set is ignored, and every container goes into propertyContainers.
  return process( element );
}
/**
 * Process a specification element.
 */
protected
JComponent process( Element element ) {
    // Dispatches on the exact tag name, so matching is case-sensitive. Unknown tags return null,
    // which processTable replaces with a placeholder label.
    String tagName = element.getTagName();
    if( tagName.equals( "table" ) ) {
        return processTable( element );
    } else if( tagName.equals( "label" ) ) {
        return processLabel( element );
    } else if( tagName.equals( "textField" ) ) {
        return processTextField( element );
    } else if( tagName.equals( "integerField" ) ) {
        return processIntegerField( element );
    } else if( tagName.equals( "spinner" ) ) {
        return processSpinner( element );
    } else if( tagName.equals( "checkBox" ) ) {
        return processCheckBox( element );
    } else if( tagName.equals( "colorChooser" ) ) {
        return processColorChooser( element );
    } else if( tagName.equals( "imageChooser" ) ) {
        return processImageChooser( element );
    } else if( tagName.equals( "soundChooser" ) ) {
        return processSoundChooser( element );
    } else if( tagName.equals( "mailtoChooser" ) ) {
        return processMailtoChooser( element );
    } else if( tagName.equals( "linkChooser" ) ) {
        return processLinkChooser( element );
    } else if( tagName.equals( "comboBox" ) ) {
        return processComboBox( element );
    } else if( tagName.equals( "radioButton" ) ) {
        return processRadioButton( element );
    } else if( tagName.equals( "fontFamily" ) ) {
        return processFontFamily( element );
    } else if( tagName.equals( "fontSize" ) ) {
        return processFontSize( element );
    } else if( tagName.equals( "colorButton" ) ) {
        return processColorButton( element );
    } else if ( tagName.equals( "textArea" ) ) {
        return processTextArea( element );
    } else if( tagName.equals( "textToolBar" ) ) {
        return processTextToolBar( element );
    } else {
        return null;
    }
}
/**
 * Does macro substitution on a given string using the values of the
 * given property set.
 *
 *@param  raw         Raw string.
 *@param propertySet  Property set providing values.
 *@return             Resulting string.
 */
public static
String replaceVariables(
    String raw,
    PropertySet propertySet
) {
    // Passes the substitution straight to AddOnElement.replaceVariables.
    return AddOnElement.replaceVariables( raw, propertySet );
}
/**
 * Display a PropertySetDialog on the screen. Blocks until the user has
 * responded to the dialog.
 */
public static
boolean show(
    String title,
    PropertySet propertySet,
    String dialogXML
) {
    // The dialog is owned by the application frame. result is read only after setVisible returns,
    // so it reflects whether OK was accepted.
    PropertySetDialog dialog = new PropertySetDialog(
        ApplicationFrame.getInstance(), title, propertySet, dialogXML
    );
    dialog.setVisible( true );
    return dialog.result;
}

/**
 * Display a PropertySetDialog on the screen. Blocks until the user has
 * responded to the dialog.
 */
public static
boolean show(
    String title,
    PropertySet propertySet,
    String dialogXML,
    String helpTopic
) {
    PropertySetDialog dialog = new PropertySetDialog(
        ApplicationFrame.getInstance(), title, propertySet, dialogXML, helpTopic
    );
    dialog.setVisible( true );
    return dialog.result;
}

/**
 * Merges every container's values the same way as the OK listener does, but without validation,
 * applying anything or recording undo. Reading containers this way still runs their side effects,
 * such as commitEdit or a chooser import.
 */
protected Map getCurrentProperties() {
    Map newProperties = new TreeMap( getPropertyKeyComparator() );
    Iterator<PropertyContainer> i = propertyContainers.iterator();
    while( i.hasNext() ) {
        PropertyContainer container = i.next();
        newProperties.putAll( container.getProperties() );
    }
    
    return newProperties;
}

}
