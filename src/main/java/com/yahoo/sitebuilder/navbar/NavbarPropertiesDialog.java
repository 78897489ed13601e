/*
 * Builds a property editor dialog for a navbar page from an XML layout, binding theme, default
 * button images, layout, font, color, margins and gap to the page's properties. The superclass
 * builds the controls from that layout, and this class adds handling for a theme combo box and a
 * color button that can react to theme changes. Choosing a theme fills the other controls from the
 * theme directory's images and from per-theme message keys. Editing a control afterwards switches
 * the combo to its last entry, the custom theme. The ignoreThemeUpdate flag and the remembered
 * margin, gap and color values keep programmatic updates from counting as user edits.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.ColorButton;
import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.PropertySetException;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Element;

/**
 * Dialog box for Navbar properties editor, like themes, images, layout, font.
 */
public class NavbarPropertiesDialog extends PropertySetDialog {

    /** Flag to temporarily disable the setCustomTheme()/updateSelectedTheme()
     * mechanism. For example, when we update the components
     * using the theme. */ 
    private boolean ignoreThemeUpdate = true;

    /**
     * Previous margin and gap values, used to detect edits that
     * turn the selected theme into a custom one.
     */
    private int xTextMarginValue = 0;
    /**
     * Like the x margin baseline, these hold the values last set by the constructor or by applying
     * a theme; updateSelectedTheme compares the fields against them, so typing the same number
     * back does not switch to the custom theme.
     */
    private int yTextMarginValue = 0;
    private int prevGapValue = 0;

    /**
     * Baseline text color, taken at the end of the constructor and again whenever a theme supplies
     * its own color; a different color in textColor after the chooser returns marks the theme as
     * custom.
     */
    private Color textColorValue;
    /**
     * The layout's color button, a ThemeColorButton made by processColorButton, kept so the theme
     * listener and updateSelectedTheme can read and set its color.
     */
    private ColorButton textColor;

    /**
     * Creates dialog box for editing <code>NavbarPage</code> properties.
     * These properties include the default images, font properties.
     *
     * @param page the <code>Page</code> being modified
     */
    public static void show(NavbarPage page) {
        // All controls and listeners are wired inside the constructor, so the dialog is ready to
        // use once setVisible shows it.
        NavbarPropertiesDialog dialog = new NavbarPropertiesDialog(page);
        dialog.setVisible(true);
    }

    /**
     * The margin and gap fields are stored as fields, not locals, because updateSelectedTheme
     * reads them long after the constructor has returned.
     */
    private JFormattedTextField xTextMarginField;

    private JFormattedTextField yTextMarginField;

    private JFormattedTextField gapField;

    private NavbarPropertiesDialog(NavbarPage page) {        
        // The superclass receives the parent frame, the title, the page's property set, the XML
        // layout and a context string, and builds the controls through process and its handlers,
        // which register each one in components under its id; every components.get below relies on
        // the ids used in this layout.
        super(NavbarFrame.getInstance(), Util.msg("navbar.properties.dialog.title"), getPropertySet(page),
                "      <table>" +
                "        <row>" +
                "          <cell insets=\"3,6,3,6\">" +
                "            <label labelFor=\"theme\">{$message.navbar.properties.dialog.theme}</label>" +
                "          </cell>" +
                "          <cell>" +
                "            <theme id=\"theme\"/>" +
                "          </cell>" +
                "        </row>" +
                "        <row>" +
                "          <cell>" +
                "            <table title=\"{$message.navbar.properties.dialog.navbar.button.image}\">" +
                "              <row>" +
                "                <cell>" +
                "                  <label labelFor=\"defaultInactiveImage\">{$message.navbar.properties.dialog.defaultInactiveImage}</label>" +
                "                </cell>" +
                "              <cell>" +
                "                <imageChooser id=\"defaultInactiveImage\"/>" +
                " " +
                "              </cell>" +
                "            </row>" +
                "            <row>" +
                "              <cell>" +
                "                <label labelFor=\"defaultActiveImage\">{$message.navbar.properties.dialog.defaultActiveImage}</label>" +
                "              </cell>" +
                "              <cell>" +
                "                <imageChooser id=\"defaultActiveImage\"/>" +
                " " +
                "              </cell>" +
                "            </row>" +                
                "            <row>" +
                "              <cell>" +
                "                <label labelFor=\"defaultMouseOverImage\">{$message.navbar.properties.dialog.defaultMouseOverImage}</label>" +
                "              </cell>" +
                "              <cell>" +
                "                <imageChooser id=\"defaultMouseOverImage\"/>" +
                " " +
                "              </cell>" +
                "            </row>" +                
                "          </table>" +
                "        </cell>" +
                "        </row>" +
                "        <row>" +
                "          <cell fill=\"horizontal\">" +
                "            <table title=\"{$message.navbar.properties.dialog.layout}\">" +
                "              <row>" +
                "                <cell>" +
                "                  <radioButton id=\"navbarLayout\">" +
                "                    <item> <text>{$message.navbar.properties.dialog.vertical.layout}</text> <value>1</value> </item>" +
                "                    <item> <text>{$message.navbar.properties.dialog.horizontal.layout}</text> <value>0</value> </item>" +
                "                   </radioButton>" +
                "                </cell>" +
                "              </row>" +
                "            </table>" +
                "          </cell>" +
                "        </row>" +
                "        <row>" +
                "          <cell fill=\"horizontal\" weightx=\"1\" anchor=\"northwest\">" +
                "            <table title=\"{$message.navbar.properties.dialog.navbar.button.font}\">" +
                "        <row>" +
                "          <cell>" +      
                "            <label labelFor=\"defaultFontFamily\">{$message.preferences.font.label}</label>" +
                "          </cell>" +
                "          <cell fill=\"horizontal\" weightx=\"0.5\">" +
                "            <fontFamily id=\"defaultFontFamily\"/>" +
                "          </cell>" +
                "          <cell insets=\"3,12,3,6\">" +
                "            <label labelFor=\"defaultFontSize\">{$message.navbar.properties.dialog.size}</label>" +
                "          </cell>" +
                "          <cell weightx=\"0.25\" fill=\"horizontal\">" +
                "            <fontSize id=\"defaultFontSize\"/>" +
                "          </cell>" +
                "        </row>" +
                "        <row>" +
                "          <cell insets=\"3,3,3,3\" colspan=\"4\">" +
                "            <table>" +
                "              <row> " +
                "                 <cell insets=\"3,0,3,6\">" +
                "                  <label labelFor=\"textColor\">{$message.navbar.properties.dialog.color}</label>" +
                "                </cell>" +
                "                <cell>" +
                "                  <colorButton id=\"textColor\" title=\"{$message.text.color.dialog.title}\"/>" +
                "                </cell>" +
                "                <cell insets=\"3,24,3,0\">" +
                "                  <label labelFor=\"bold\">{$message.navbar.properties.dialog.bold}</label>" +
                "                </cell>" +
                "                <cell insets=\"3,3,3,6\">" +
                "                  <checkBox id=\"bold\"/>" +
                "                </cell>" +
                "                <cell insets=\"3,3,3,0\">" +
                "                  <label labelFor=\"italic\">{$message.navbar.properties.dialog.italic}</label>" +
                "                </cell>" +
                "                <cell insets=\"3,3,3,6\">" +
                "                  <checkBox id=\"italic\"/>" +
                "                </cell>" +
                "                <cell insets=\"3,3,3,0\">" +
                "                  <label labelFor=\"underline\">{$message.navbar.properties.dialog.underline}</label>" +
                "                </cell>" +
                "                <cell insets=\"3,3,3,6\">" +
                "                  <checkBox id=\"underline\"/>" +
                "                </cell>" +
                "                <cell/>" +
                "                </row>" +
                "              </table> " +
                "            </cell> " +
                "          </row>" +
                "        </table>" +
                "        </cell>" +
                "        </row>" +
                "        <row>" +
                "          <cell insets=\"3,6,3,6\">" +
                "            <label labelFor=\"xTextMargin\">{$message.page.properties.dialog.page.x.margin}</label>" +
                "          </cell>" +
                "          <cell>" +
                "            <integerField id=\"xTextMargin\" default=\"3\"/> " +
                "           </cell>" +
                "          <cell>" +
                "            <label labelFor=\"gap\">{$message.navbar.properties.dialog.gap}</label>" +
                "          </cell>" +
                "          <cell>" +
                "            <integerField id=\"gap\"/>" +
                "          </cell>" +
                "        </row>" +
                "        <row>" +
                "          <cell insets=\"3,6,3,6\">" +
                "            <label labelFor=\"yTextMargin\">{$message.page.properties.dialog.page.y.margin}</label>" +
                "          </cell>" +
                "          <cell>" +
                "            <integerField id=\"yTextMargin\" default=\"3\"/> " +
                "           </cell>" +
                "        </row>" +
                        
                "</table>"
                
                
                , "context.navbar.edit");

        // The flag stays true while the superclass builds the controls, so nothing set during
        // construction can switch the theme to custom; from here on, user edits are tracked.
        ignoreThemeUpdate = false;
        final ImageChooser activeImage = (ImageChooser) components.get("defaultActiveImage");
        final ImageChooser inactiveImage = (ImageChooser) components.get("defaultInactiveImage");
        final ImageChooser mouseOverImage = (ImageChooser) components.get("defaultMouseOverImage");
        final JComboBox fontFamily = (JComboBox) components.get("defaultFontFamily");
        final JComboBox fontSize = (JComboBox) components.get("defaultFontSize");
        textColor = (ColorButton) components.get("textColor");
        xTextMarginField = (JFormattedTextField) components.get("xTextMargin");
        yTextMarginField = (JFormattedTextField) components.get("yTextMargin");
        gapField = (JFormattedTextField) components.get("gap");

        final JCheckBox bold = (JCheckBox) components.get("bold");
        final JCheckBox italic = (JCheckBox) components.get("italic");
        final JCheckBox underline = (JCheckBox) components.get("underline");

        // Font family and size changes switch to the custom theme directly, with no comparison
        // against a previous value.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent ex) {
               setCustomTheme();
            }
        };

        fontFamily.addActionListener(actionListener);
        fontSize.addActionListener(actionListener);        
        
        // Toggling bold, italic or underline likewise switches straight to the custom theme.
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
               setCustomTheme();
            }            
        };

        bold.addChangeListener(changeListener);
        italic.addChangeListener(changeListener);
        underline.addChangeListener(changeListener);

        // While a theme is applied the flag is set, because the many programmatic updates below
        // fire the image, font, style and field listeners, which would otherwise select the custom
        // entry and undo the user's choice.
        final JComboBox theme = (JComboBox) components.get("theme");
        theme.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ignoreThemeUpdate = true;
                try {
                    // The custom entry is a String, not a DirectoryAsset, so choosing it leaves
                    // every control with its current value.
                    if (!(theme.getSelectedItem() instanceof DirectoryAsset)) {
                        // Custom theme. Do nothing
                        return;
                    }
                    DirectoryAsset themeDir = (DirectoryAsset) theme.getSelectedItem();                    
                    // Only the images are taken from the theme directory's listing; all other
                    // settings come from message keys further down.
                    RelativePathAsset[] images =  themeDir.list();

                    // Each image whose lower-cased name starts with a configured base name plus a
                    // dot fills one chooser; with a base name of button, Button.GIF matches but
                    // Buttons.gif does not. If several files match, the last one listed wins,
                    // because each match overwrites the chooser.
                    for (int i = 0; i < images.length; ++i) {
                        if (images[i] instanceof ImageAsset &&
                            images[i].getName().toLowerCase().
                                    startsWith(Util.msg("navbar.theme.active.image.name").toLowerCase()
                                            + ".")) {                                
                            // Importer.createHREF builds the href from the image's relative path;
                            // the resulting document change in the chooser is ignored while the
                            // flag is set.
                            activeImage.setSelectedHREF(
                                    Importer.createHREF(null, images[i].getRelativePath()));
                        }

                        if (images[i] instanceof ImageAsset &&
                            images[i].getName().toLowerCase().
                                    startsWith(Util.msg("navbar.theme.inactive.image.name").toLowerCase()
                                            + ".")) {
                            inactiveImage.setSelectedHREF(
                                    Importer.createHREF(null, images[i].getRelativePath()));
                        }

                        if (images[i] instanceof ImageAsset &&
                            images[i].getName().toLowerCase().
                                    startsWith(Util.msg("navbar.theme.mouseover.image.name").toLowerCase()
                                            + ".")) {
                            mouseOverImage.setSelectedHREF(
                                    Importer.createHREF(null, images[i].getRelativePath()));
                        }
                    }                                   
                    // The remaining settings come from optional message keys of the form
                    // navbar.<theme name>.<setting>; a missing or empty key leaves font, color and
                    // size untouched, but resets gap and margins to fixed defaults.
                    String themeName = themeDir.getName();
                    String themeFont = Util.optMsg("navbar." + themeName + ".font");
                    try {
                        String defaultColor = Util.optMsg("navbar." + themeName + ".color");
                        if (defaultColor!=null && !defaultColor.equals("")) {
                            // The value is parsed in base 16 as an RGB integer, so FF0000 gives
                            // 0xFF0000, pure red; a malformed value keeps the current color.
                            // Saving the new color as textColorValue stops updateSelectedTheme
                            // from seeing it as a user change.
                            textColor.setColor(new Color(Integer.parseInt(Util.optMsg("navbar." + themeName + ".color"), 16)));
                            textColorValue = textColor.getColor();
                        }
                    } catch (NumberFormatException ex) {
                        //do nothing since we have a default color
                    }
                    if (themeFont!=null && !themeFont.equals("")) {
                        // The font family is selected by the name string exactly as the message
                        // gives it.
                        fontFamily.setSelectedItem(themeFont);
                    }
                    
                    try {
                        String defaultSize = Util.optMsg("navbar." + themeName + ".size");
                        if (defaultSize!=null && !defaultSize.equals("")) {
                            // The size is passed as an Integer, so a value of 12 selects the item
                            // Integer 12; non-numeric text is caught and ignored.
                            fontSize.setSelectedItem(new Integer(defaultSize));
                        }
                    } catch (NumberFormatException ex) {
                        //do nothing since there is a default font size
                    }
                    
                    // The gap falls back to 0 when its key is missing, empty or not a number.
                    String gapValue = Util.optMsg("navbar." + themeName + ".spacing");
                    if (gapValue!=null && !gapValue.equals("")) {
                        try {
                            gapField.setValue(new Integer(gapValue));
                        } catch (NumberFormatException ex) {
                            gapField.setValue(new Integer(0));
                        }
                    } else {
                       gapField.setValue(new Integer(0));
                    }
                    // The value just stored in the field becomes the new gap baseline, so the
                    // theme's own gap is not treated as an edit.
                    prevGapValue = ((Integer)gapField.getValue()).intValue();

                    // The x margin falls back to 3 when its key is missing, empty or not a number,
                    // and the stored value becomes its baseline.
                    String xMarginValue = Util.optMsg("navbar." + themeName + ".xTextMargin");
                    if (xMarginValue!=null && !xMarginValue.equals("")){
                        try {
                            xTextMarginField.setValue(new Integer(xMarginValue));
                        } catch (NumberFormatException ex) {
                            xTextMarginField.setValue(new Integer(3));
                        }
                    } else {
                        xTextMarginField.setValue(new Integer(3));
                    }          
                    xTextMarginValue = ((Integer)xTextMarginField.getValue()).intValue();
 
                    // The y margin falls back to 0 in the same cases, and the stored value becomes
                    // its baseline.
                    String yMarginValue = Util.optMsg("navbar." + themeName + ".yTextMargin");
                    if (yMarginValue!=null &&  !yMarginValue.equals("")){
                        try {
                            yTextMarginField.setValue(new Integer(yMarginValue));
                        } catch (NumberFormatException ex) {
                            yTextMarginField.setValue(new Integer(0));
                        }
                    } else {
                        yTextMarginField.setValue(new Integer(0));
                    }
                    yTextMarginValue = ((Integer)yTextMarginField.getValue()).intValue();

                    String boldStr = Util.optMsg("navbar." + themeName + ".bold");
                    // Boolean.valueOf gives true only for the text true in any letter case; a
                    // missing key (null) or any other text clears the box.
                    bold.setSelected(Boolean.valueOf(boldStr).booleanValue());                    
                    
                    String italicStr = Util.optMsg("navbar." + themeName + ".italic");
                    italic.setSelected(Boolean.valueOf(italicStr).booleanValue());                    

                    String underlineStr = Util.optMsg("navbar." + themeName + ".underline");
                    underline.setSelected(Boolean.valueOf(underlineStr).booleanValue());  

                } finally {
                    // Clearing the flag in finally means an exception while applying a theme
                    // cannot leave edit tracking switched off.
                    ignoreThemeUpdate = false;
                }                
            }
        });
        
        // Any text change in an image chooser marks the theme as custom, with no comparison.
        DocumentListener listener = new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                setCustomTheme();
            }

            public void insertUpdate(DocumentEvent e) {
                setCustomTheme();
            }

            public void removeUpdate(DocumentEvent e) {
                setCustomTheme();
            }            
        };

        // Margin and gap edits go through updateSelectedTheme, which switches to custom only when
        // a value differs from its baseline.
        DocumentListener listenerTwo = new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                updateSelectedTheme();
            }

            public void insertUpdate(DocumentEvent e) {
                updateSelectedTheme();
            }

            public void removeUpdate(DocumentEvent e) {
                updateSelectedTheme();
            }            
        };
        
        activeImage.addDocumentListener(listener);
        inactiveImage.addDocumentListener(listener);
        mouseOverImage.addDocumentListener(listener);
        xTextMarginField.getDocument().addDocumentListener(listenerTwo);
        yTextMarginField.getDocument().addDocumentListener(listenerTwo);
        gapField.getDocument().addDocumentListener(listenerTwo);

        // Baselines are taken after all the wiring, from the values the fields hold now, so the
        // page's starting values count as unchanged; the casts expect Integer values at this
        // point.
        xTextMarginValue = ((Integer)xTextMarginField.getValue()).intValue();
        yTextMarginValue = ((Integer)yTextMarginField.getValue()).intValue();
        prevGapValue = ((Integer)gapField.getValue()).intValue();
        textColorValue = textColor.getColor();
    }

    @Override
    protected JComponent process(Element element) {            
            // Only the theme tag is handled here; every other tag goes to the superclass handling.
            String tagName = element.getTagName();
            if (tagName.equals("theme")) {
               return processTheme(element);
            } 

           return super.process(element);
    }

    /*
     * To detect the change in color selection and mark the theme as custom theme
     */ 
    private class ThemeColorButton extends ColorButton {

        public ThemeColorButton(Color color) {
            super(color);
        }

        @Override
        public void showColorChooser() {
            // After the superclass chooser returns, the color is compared with its baseline
            // instead of switching outright, so picking the same color again keeps the selected
            // theme.
            super.showColorChooser();
            if (!ignoreThemeUpdate) {
                updateSelectedTheme();
            }
        }
    }

    /*
     * Selects the Custom theme, which is always the last entry of the theme list.
     */
    protected void setCustomTheme() {
        // While the flag is set this does nothing; otherwise it selects the last item, and the
        // resulting theme action returns early on that String entry, so no control is overwritten.
        if (!ignoreThemeUpdate) {
            JComboBox theme = (JComboBox) components.get("theme");
            theme.setSelectedIndex(theme.getItemCount()-1);                        
        }
    }

    /*
     * 1) This method checks for a change in the x/y text margins, the gap and the text color.
     * 2) If there is a change in value, then it calls the setCustomTheme method to select the custom theme.
     */
    protected void updateSelectedTheme() {
        // Each field value may be an Integer or a Long; anything else, such as null, counts as 0.
        // For example, with an x margin baseline of 3, typing 5 compares 3 with 5 and switches to
        // custom, while typing 3 back changes nothing.
        if (!ignoreThemeUpdate) {
            int oldXTextMargin = 0;
            if ( xTextMarginField.getValue() instanceof Integer ) {                
                oldXTextMargin = ((Integer)xTextMarginField.getValue()).intValue();
            } else if ( xTextMarginField.getValue() instanceof Long ) {
                oldXTextMargin = ((Long)xTextMarginField.getValue()).intValue();
            }
            
            int oldYTextMargin = 0;
            if ( yTextMarginField.getValue() instanceof Integer ) {                
                oldYTextMargin = ((Integer)yTextMarginField.getValue()).intValue();
            } else if ( yTextMarginField.getValue() instanceof Long ) {
                oldYTextMargin = ((Long)yTextMarginField.getValue()).intValue();
            }
            
            int oldGap = 0;
            if ( gapField.getValue() instanceof Integer ) {                
                oldGap = ((Integer)gapField.getValue()).intValue();
            } else if ( gapField.getValue() instanceof Long ) {
                oldGap = ((Long)gapField.getValue()).intValue();
            }
            
            // Color.equals compares the full color value, so a color with the same RGB and alpha
            // as the baseline counts as unchanged; textColorValue is expected to be set, which the
            // constructor does at its end.
            if( (xTextMarginValue != oldXTextMargin) || (yTextMarginValue != oldYTextMargin) ||
                (prevGapValue != oldGap) || !textColorValue.equals(textColor.getColor())) {
                setCustomTheme();
            }
        }    
    }

    @Override
    protected JComponent processColorButton(final Element element) {
        String id = element.getAttribute("id");
        // The initial color is the page property named by id; Page.DEFAULT_TEXT_COLOR is used only
        // when there is no id.
        Color currentValue = Page.DEFAULT_TEXT_COLOR;
        if (id != null) {
            currentValue = (Color) propertySet.getProperty(id);
        }
        String title = element.getAttribute("title");
        // A ThemeColorButton is built instead of a plain ColorButton so that closing its chooser
        // can trigger the theme check.
        final ThemeColorButton result = new ThemeColorButton(currentValue);        
        result.setTitle(title);
        if (id != null) {
            components.put(id, result);
            // The container reports the button's current color under its id when the dialog
            // collects property values.
            propertyContainers.add(new PropertySetDialog.PropertyContainer() {
                public Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> prop = new HashMap<String, Object>();
                    prop.put(id, result.getColor());
                    return prop;
                }
            });
        }
        return result;
    }
    
    protected JComponent processTheme(final Element element) {
        String id = element.getAttribute("id");
        // The stored theme is turned into a string for comparison with the directory paths; with
        // no stored theme, the custom name is used.
        String currentValue = Util.msg("theme.custom.name");
        if(id != null && propertySet.getProperty(id) != null) {
            currentValue = String.valueOf(propertySet.getProperty(id));
        }
        DirectoryAsset dirasset = null;
        Object selected = null;
        final JComboBox result = new JComboBox();

        // populate themes
        // Get themes
        Site site = Site.getActiveSite();
        // Theme directories live under a site path taken from a message; if that asset is not a
        // directory, the combo holds only the custom entry.
        Asset asset = site.getAsset(Util.msg("navbar.theme.path"));        
        if (asset instanceof DirectoryAsset) {
            DirectoryAsset dir = (DirectoryAsset) asset;
            RelativePathAsset[] themes = dir.list();
            // Arrays.sort orders the assets by their natural ordering; only subdirectories become
            // themes, and other files are skipped.
            Arrays.sort(themes);  // sort alpha first
            for (int i = 0; i < themes.length; ++i) {
                if (themes[i] instanceof DirectoryAsset) {
                    dirasset = (DirectoryAsset)themes[i];
                    result.addItem(themes[i]);
                    // The stored value is compared with the relative path minus its first
                    // character; for example, a relative path of /t/a compares as t/a.
                    if (dirasset.getRelativePath().substring(1).equals(currentValue)) {
                        selected = dirasset;
                    }
                }
            }
        }                                    
        
        // Add Custom option to themes. It always comes last in the list.
        result.addItem(Util.msg("theme.custom.name"));
        
        // When no directory matches, including a page with no stored theme, the last entry,
        // custom, is selected.
        if(selected != null) {
            result.setSelectedItem(selected);
        } else {
            result.setSelectedIndex(result.getItemCount() - 1);
        }
        if(id != null) {
            components.put(id, result);
            propertyContainers.add(new PropertySetDialog.PropertyContainer() {
                public Map<String, Object> getProperties() throws PropertySetException {
                    Map<String, Object> prop = new HashMap<String, Object>();                    
                    // A chosen directory is reported as the DirectoryAsset itself, and the custom
                    // entry is reported as null.
                    if (result.getSelectedItem() instanceof DirectoryAsset) {                            
                        DirectoryAsset asset = (DirectoryAsset)result.getSelectedItem();                            
                        prop.put(id, asset);
                    } else {
                        prop.put(id, null);
                    }
                    return prop;
                }
            });
        }
            
        return result;    
    }

    /**
     * Only the listed page properties are exposed, through reflection, and the message set is
     * layered in under the message. prefix, which the layout's {$message.…} references use. The
     * method is static because it runs inside the super(...) call, before the instance exists.
     */
    public static PropertySet getPropertySet(Page page) {
        PropertySet pageProperties = new ReflectivePropertySet(page, "gap",
            "navbarLayout", "xTextMargin", "yTextMargin", "defaultActiveImage",
            "defaultInactiveImage", "defaultMouseOverImage",
            "theme", "defaultFontFamily", "defaultFontSize",  "textColor",
            "bold", "italic", "underline");
        CompositePropertySet result = new CompositePropertySet();
        result.setBasePropertySet(pageProperties);
        result.addPropertySet("message.", Util.getMessagePropertySet());
        return result;
    }
    
    /**
     * Return a comparator that can be used to sort the property keys in a given order
     * @return the comparator
     */
    @Override
    public Comparator getPropertyKeyComparator() {
        // Ensure Theme field is first in the order.
        return new Comparator() {
            // Equal keys return 0 first, so comparing theme with theme gives 0. Otherwise theme
            // sorts before everything: compare("theme", "gap") is -1, and compare("gap", "theme")
            // is 1. All other keys use their natural order, which requires them to be Comparable.
            public int compare(Object a, Object b) {
                if (b.equals(a)) {
                    return 0;
                }
                // Theme always sorts before any other key
                if (b.equals("theme")) {
                    return 1;
                }
                if (a.equals("theme")) {
                    return -1;
                }
                return ((Comparable)a).compareTo(b);
            }            
        };
    }

    /**
     * Validate inputs
     */
    @Override
    protected boolean isInputValid() {
        /*
         * Gap and text margins must be numbers between 0 and 1000.
         */
        JFormattedTextField xTextMarginField = 
            (JFormattedTextField) components.get("xTextMargin");
        // The same controls are looked up again by id. Gap is checked first, then the x margin,
        // then the y margin, and checking stops at the first failure.
        JFormattedTextField yTextMarginField = 
            (JFormattedTextField) components.get("yTextMargin");
        JFormattedTextField gapField = 
            (JFormattedTextField) components.get("gap");

        // A value that is neither a Long nor an Integer, such as null, is rejected as not a
        // number. The range is inclusive, so 0 and 1000 pass while -1 and 1001 fail.
        int temp = 0;
        Object obj = gapField.getValue();
        if (obj instanceof Long) {
            temp = ((Long)obj).intValue();
        } else if (obj instanceof Integer) {
            temp = ((Integer)obj).intValue();
        } else {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          Util.msg("enter.number.error"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            // The failing field gets focus, so the user lands on the value to correct, and
            // returning false reports the input as invalid.
            gapField.requestFocus();
            return false;
        }
        if (temp < 0 || temp > 1000) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          Util.msg("enter.number.error"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            gapField.requestFocus();
            return false;
        }
        // The x margin gets the same type and range checks, and temp is reset first so the gap
        // value cannot carry over.
        obj = xTextMarginField.getValue();
        temp = 0;
        if (obj instanceof Long) {
            temp = ((Long)obj).intValue();
        } else if (obj instanceof Integer) {
            temp = ((Integer)obj).intValue();
        } else {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          Util.msg("enter.number.error"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            xTextMarginField.requestFocus();
            return false;
        }
        if (temp < 0 || temp > 1000) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          Util.msg("enter.number.error"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            xTextMarginField.requestFocus();
            return false;
        }            
        // The y margin is checked only after both gap and x margin have passed.
        obj = yTextMarginField.getValue();
        temp = 0;
        if (obj instanceof Long) {
            temp = ((Long)obj).intValue();
        } else if (obj instanceof Integer) {
            temp = ((Integer)obj).intValue();
        } else {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          Util.msg("enter.number.error"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            yTextMarginField.requestFocus();
            return false;
        }
        if (temp < 0 || temp > 1000) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                          Util.msg("enter.number.error"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            yTextMarginField.requestFocus();
            return false;
        }
        // Reached only when all three values are numbers from 0 to 1000.
        return true;
    }
}
