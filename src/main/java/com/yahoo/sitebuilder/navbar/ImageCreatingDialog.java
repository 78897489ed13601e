/*
 * Asks the user how an image added to a navbar page is used, as a link or as a new button, and
 * whether it becomes the default. The two controls are bound to the page's useAsLink and
 * useAsDefault properties; both store 1 or 0. show returns false only when the replaced Cancel
 * action ran.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.CancelAction;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

import java.awt.event.ActionEvent;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ImageCreatingDialog
    extends PropertySetDialog
{

    /**
     * Starts true, and only the Cancel action clears it. Closing the dialog any other way leaves
     * it true.
     */
    private boolean oked = true;

    /**
     * Makes the dialog visible, then reports whether Cancel was used.
     */
    public static boolean show (NavbarPage page)
    {
	ImageCreatingDialog dialog = new ImageCreatingDialog(page);

        dialog.setVisible (true);

        return dialog.oked;
    }

    private ImageCreatingDialog (NavbarPage page)
    {
        // The parent is the shared NavbarFrame instance. No help topic is passed here.
        super( 
		  NavbarFrame.getInstance(),
              Util.msg("navbar.add.image.title"),
              getPropertySet(page),
              "" +
              "   <table>" +
              "     <row>" +
              "       <cell>" +
              "         <radioButton id=\"useAsLink\" layout=\"column\">" +
              "           <item> <text>{$message.navbar.imagecreating.dialog.useAsLink}</text> <value>1</value></item>" +
              "           <item> <text>{$message.navbar.imagecreating.dialog.createButton}</text> <value>0</value></item>" +
              "         </radioButton>" +
              "       </cell>" +
              "     </row>" +
              "     <row>" +
              "        <cell>"  +
              "          <checkBox id=\"useAsDefault\" true=\"1\" false=\"0\" label=\"{$message.navbar.imagecreating.dialog.useAsDefault}\"/>"  +
              "       </cell>" +
              "      </row>" +
              "    </table> ");
    }

    /**
     *
     * @param page the navbar page
     *
     * @return the newly created CompositePropertySet
     */
    public static PropertySet getPropertySet (NavbarPage page)
    {
        // Only these two page properties can be edited here; the names must match the markup ids.
        PropertySet properties = new ReflectivePropertySet (page, "useAsDefault", "useAsLink");

        CompositePropertySet result = new CompositePropertySet();

        result.setBasePropertySet (properties);

        result.addPropertySet("message.",      Util.getMessagePropertySet());

	return result;
    }

    /**
     * Builds the standard OK/Cancel panel, then changes the Cancel behavior. Cancel must clear
     * oked, or show would report success.
     */
    protected JPanel getButtonPanel (String helpTopic)
    {
        OKCancelButtonPanel buttons;

        // An empty or null topic gets a panel without a help button.
        if ((helpTopic != null) && !helpTopic.equals (""))
        {
            buttons = new OKCancelButtonPanel (this, getActionListener (), helpTopic);
        }
        else
        {
            buttons = new OKCancelButtonPanel (this, getActionListener ());
        }

        JButton cancel = buttons.getCancelButton ();

        // Cancel sets oked to false before disposing, so show sees false once the dialog closes.
        cancel.setAction (new CancelAction (this)
                {
                    public void actionPerformed (ActionEvent e)
                    {
                        ImageCreatingDialog.this.oked = false;

                        ImageCreatingDialog.this.dispose ();
                    }
                });

        return buttons;
    }

    /**
     * Used to force a particular key ordering.
     *
     * The "useAsLink" property shall appear at the top.
     *
     * @return a string comparator
     */
    public Comparator getPropertyKeyComparator ()
    {
        return new Comparator ()
        {
            public int compare (Object key1, Object key2)
            {
                if (key2.equals (key1))
                {
                    return 0;
                }

                // Keys are known to differ here, so "useAsLink" always comes first. With keys
                // "useAsDefault" and "useAsLink", natural order would put useAsDefault first; this
                // check reverses that.
                if (key1.equals ("useAsLink"))
                {
                    return -1;
                }

		if (key2.equals ("useAsLink"))
                {
                    return 1;
                }

                // All other keys keep natural string order.
                return ((Comparable)key1).compareTo (key2);
            }
        };
    }

}
