/*
 * Lets the user edit how a navbar page draws its buttons: default images for three button states,
 * font family and size, text color, bold, italic and underline, text margins and the gap. The
 * fields are laid out by the markup string passed to PropertySetDialog and bound to a property
 * set. That set reads twelve named properties of the page and adds the message set under the
 * "message." prefix. When OK is pressed, the action listener checks the three integer fields and
 * then writes every edited value back through the property set. show returns the result flag that
 * the listener sets.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;

public class CustomizeNavbarDialog
    extends PropertySetDialog
{

    /**
     * Builds the dialog and makes it visible, then returns the inherited result flag. The OK
     * listener sets that flag to true only after all three integer checks pass.
     */
    public static boolean show (Dialog parent, NavbarPage page)
    {
        CustomizeNavbarDialog dialog =
            new CustomizeNavbarDialog (parent, page);

        dialog.setVisible (true);

        return dialog.result;
    }

    private CustomizeNavbarDialog (Dialog parent, NavbarPage page)
    {
        // Passes the parent, the localized title, the combined property set and the layout markup.
        // Each control id in the markup is the name of one of the twelve page properties. The
        // {$message.…} labels use the same "message." prefix that getPropertySet gives the message
        // set. The two text margin fields start at 3 when nothing else is given.
        super(  parent,
                Util.msg("navbar.properties.dialog.title"),
                getPropertySet(page),
                "" +
                "      <table>" +
                "        <row>" +
                "          <cell fill=\"horizontal\">" +
                "            <table title=\"{$message.navbar.properties.dialog.navbar.button.image}\">" +
                "              <row>" +
                "                <cell>" +
                "                  <label labelFor=\"defaultInactiveImage\">{$message.navbar.properties.dialog.defaultInactiveImage}</label>" +
                "                </cell>" +
                "                <cell>" +
                "                  <imageChooser id=\"defaultInactiveImage\"/> " +
                "                </cell>" +
                "              </row>" +
                "              <row>" +
                "                <cell>" +
                "                  <label labelFor=\"defaultActiveImage\">{$message.navbar.properties.dialog.defaultActiveImage}</label>" +
                "                </cell>" +
                "                <cell>" +
                "                  <imageChooser id=\"defaultActiveImage\"/> " +
                "                </cell>" +
                "              </row>" +
                "              <row>" +
                "                <cell>" +
                "                  <label labelFor=\"defaultMouseOverImage\">{$message.navbar.properties.dialog.defaultMouseOverImage}</label>" +
                "                </cell>" +
                "                <cell>" +
                "                  <imageChooser id=\"defaultMouseOverImage\"/> " +
                "                </cell>" +
                "              </row>" +
                "            </table>" +
                "          </cell>" +
                "        </row>" +
                
                "        <row>" +
                "          <cell fill=\"horizontal\" weightx=\"1\" anchor=\"northwest\">" +
                "            <table title=\"{$message.navbar.properties.dialog.navbar.button.font}\">" +
                "              <row>" +
                "                <cell insets=\"3, 3, 3, 6\">" +
                "                  <label labelFor=\"defaultFontFamily\">{$message.preferences.font.label}</label>" +
                "                </cell>" +
                "                <cell weightx=\"0.5\" fill=\"horizontal\" insets=\"3, 3, 3, 3\">" +
                "                  <fontFamily id=\"defaultFontFamily\"/>" +
                "                </cell>" +
                "                <cell insets=\"3,12,3,6\">" +
                "                  <label labelFor=\"defaultFontSize\">{$message.navbar.properties.dialog.size}</label>" +
                "                </cell>" +
                "                <cell weightx=\"0.25\" fill=\"horizontal\">" +
                "                  <fontSize id=\"defaultFontSize\"/>" +
                "                </cell>" +
                "                <cell/>" +
                "              </row>" +
                "              <row>" +
                "                <cell insets=\"3,3,3,3\" colspan=\"4\">" +
                "                  <table>" + 
                "              <row>" +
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
                "              </table>" +
                "               </cell>" +
                "               </row>" +
                "            </table>" + 
                "           </cell>" +
                "         </row>" + 
                "         <row>" +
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
                "</table>",
                "context.navbar.customize");
    }

    /**
     * Accepts any Page, not only a NavbarPage. The names listed must match the control ids in the
     * dialog markup, or a control has no property to edit.
     */
    public static PropertySet getPropertySet (Page page)
    {
        // The twelve names here are the page properties the dialog can change; properties left off
        // this list are not exposed.
        PropertySet pageProperties = new ReflectivePropertySet (page
                , "gap", "xTextMargin", "yTextMargin", "defaultActiveImage", "defaultInactiveImage", "defaultMouseOverImage", "defaultFontFamily", "defaultFontSize", 
				  "textColor", "bold", "italic", "underline");

        CompositePropertySet result = new CompositePropertySet();

        result.setBasePropertySet (pageProperties);


        // The "message." prefix keeps message keys apart from the page's own property names.
        result.addPropertySet("message.", Util.getMessagePropertySet());

        return result;
    }

    /**
     * Puts "xMargin" first and "yMargin" second, then sorts every other key by natural order. For
     * example, "gap", "yMargin", "bold" and "xMargin" sort to xMargin, yMargin, bold, gap.
     */
    public Comparator getPropertyKeyComparator ()
    {
        return new Comparator ()
        {
            public int compare (Object key1, Object key2)
            {
                // Equal keys must return 0 before the special cases, or a key compared with itself
                // would be ranked below itself.
                if (key2.equals (key1))
                {
                    return 0;
                }

                // key2 is known to differ from key1 here, so "xMargin" always ranks first.
                if (key1.equals ("xMargin"))
                {
                    return -1;
                }

                // "yMargin" ranks after "xMargin" and before every other key.
                if (key1.equals ("yMargin"))
                {
                    if (key2.equals ("xMargin"))
                    {
                        return 1;
                    }
                    return -1;
                }

                if (key2.equals ("xMargin"))
                {
                    return 1;
                }

                if (key2.equals ("yMargin"))
                {
                    if (key1.equals ("xMargin"))
                    {
                        return -1;
                    }
                    return 1;
                }

                // Natural order applies only when neither key is one of the two special names, and
                // it requires Comparable keys such as strings.
                return ((Comparable)key1).compareTo (key2);
            }
	};
    }

    /**
     * Runs when OK is pressed. It checks gap, then the x margin, then the y margin. At the first
     * bad field it shows an error, moves focus there, sets result to false and returns, so the
     * dialog stays open and nothing is written.
     */
    protected ActionListener getActionListener()
    {
	return new ActionListener()
	        {
		    public void actionPerformed (ActionEvent e)
		    {                
			// These casts need the markup's integerField ids to map to JFormattedTextField
			// components.
			JFormattedTextField xTextMarginField = (JFormattedTextField) 
			    components.get("xTextMargin");
			JFormattedTextField yTextMarginField = (JFormattedTextField) 
			    components.get("yTextMargin");
			JFormattedTextField gapField = (JFormattedTextField) 
			    components.get("gap");
			
			// The committed value may be Long or Integer, and both are accepted. Any other value,
			// including null from a field with no committed value, counts as an error.
			Object obj = gapField.getValue();
			int temp = 0;
			if (obj instanceof Long) {
			    temp = ((Long)obj).intValue();
			} else if (obj instanceof Integer) {
			    temp = ((Integer)obj).intValue();
			} else {
			    JOptionPane.showMessageDialog(Util.getActiveWindow(), 
									  Util.msg("enter.number.error"), 
									  Util.msg("error"), 
									  JOptionPane.ERROR_MESSAGE);
			    gapField.requestFocus();
			    result = false;
			    return;
			}
			    
			// The accepted range is 0 to 1000 inclusive. For example, a gap of 1200 fails here and
			// the user is sent back to the gap field.
			if (temp < 0 || temp > 1000) {
			    JOptionPane.showMessageDialog(Util.getActiveWindow(), 
									  Util.msg("enter.number.error"), 
									  Util.msg("error"), 
									  JOptionPane.ERROR_MESSAGE);
			    gapField.requestFocus();
			    result = false;
			    return;
			}
			
			// Same check as for the gap. temp is reset so that the gap value cannot carry over.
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
			    result = false;
			    return;
			}
			    
			if (temp < 0 || temp > 1000) {
			    JOptionPane.showMessageDialog(Util.getActiveWindow(), 
									  Util.msg("enter.number.error"), 
									  Util.msg("error"), 
									  JOptionPane.ERROR_MESSAGE);
			    xTextMarginField.requestFocus();
			    result = false;
			    return;
			}
			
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
			    result = false;
			    return;
			}
			    
			if (temp < 0 || temp > 1000) {
			    JOptionPane.showMessageDialog(Util.getActiveWindow(), 
									  Util.msg("enter.number.error"), 
									  Util.msg("error"), 
									  JOptionPane.ERROR_MESSAGE);
			    yTextMarginField.requestFocus();
			    result = false;
			    return;
			}
			// Set only after all three checks pass; show returns this value.
			result = true;
			
			// Edited values are written back into the dialog's own property set.
			PropertySet propertySet = CustomizeNavbarDialog.this.propertySet;

			// The map uses the dialog's comparator, so the writes below happen in that key order.
			// If two containers report the same key, the later container's value wins.
			Map<String, Object> newProperties = new TreeMap<String, Object>(getPropertyKeyComparator());

			Iterator containerIterator = propertyContainers.iterator();

			PropertyContainer container;

			while (containerIterator.hasNext())
			{
			    container = (PropertyContainer)containerIterator.next();
			    
			    newProperties.putAll(container.getProperties());
			}

			// Stores each key's current value from the property set before any write below changes
			// it.
			Map oldProperties = new TreeMap(getPropertyKeyComparator());

			Iterator entryIterator = newProperties.entrySet().iterator();

			Map.Entry entry;

			String key;

			while (entryIterator.hasNext())
			{
			    entry = (Map.Entry)entryIterator.next();

			    key = (String)entry.getKey();

			    oldProperties.put(key, propertySet.getProperty(key));
			}

			entryIterator = newProperties.entrySet().iterator();

			while (entryIterator.hasNext())
			{
			    entry = (Map.Entry)entryIterator.next();
                    
			    // Writes each value in comparator order, since the writes go through the base set
			    // to the page.
			    propertySet.setProperty((String)entry.getKey(), 
							    entry.getValue());
			}

			// Disposal happens only after all writes have finished.
			CustomizeNavbarDialog.this.dispose();
		    }
		};
    }
}
