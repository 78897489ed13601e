/*
 * Shows a dialog for the list style of the selected text elements and applies the chosen style to
 * all of them. A MapPropertySet is filled with defaults. It is then overwritten from the list
 * style at the start of each element's selected paragraph, but only when every selected text
 * element agrees on that style. An XML form descriptor is built as a string and parsed with that
 * model, and a listener on the type combo box enables the image chooser only for the image type.
 * On a non-null result, one ListStyle is built from the returned map and set on each selected text
 * element while the page's undo listening is paused.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;

import javax.swing.JComboBox;

/**
 * Invoked when the list properties are to be set.
 */
public class ListPropertiesAction extends AbstractTextAction {

    /**
     * Constructor
     * @param frame The site builder main window
     * @param id The menu item id, cf action.* resource parameters
     */
    public ListPropertiesAction (SiteBuilderWindow frame, String id) {
        super (frame, id);
    }

    /** {@inheritDoc} */
    public void actionPerformed (ActionEvent event) {
        // Defaults used when no selected element has a list style or the styles differ: type 0, a
        // 40 pixel left margin, zero for the other margins, and the classic small bullet clip-art
        // asset from the active site.
        MapPropertySet model = new MapPropertySet ();

        // Default model
        model.setProperty ("type", 0);
        model.setProperty ("margin.left", 40);
        model.setProperty ("margin.top", 0);
        model.setProperty ("margin.bottom", 0);
        model.setProperty ("margin.right", 0);
        model.setProperty ("image", Site.getActiveSite ().getAsset ("/clipart/bullets/classic_small.gif"));

        // Don't set values in model yet, only if same value in all selected TextElements

        TextElement.ListStyle selListStyle = null;
        boolean multiple = false;

        // For each selected text element, get its list style
        Element[] selectedElements = getActiveElementContainer ().getSelectedElements ();
        for (int i = 0; i < selectedElements.length; i++) {
            Element element = selectedElements[i];
            if (element instanceof TextElement) {
                TextElement textElement = (TextElement) element;
                // get selected text style(s)
                javax.swing.text.Element curParagraph = textElement.getDocument ().getParagraphElement (textElement.getTextPane ().getSelectionStart ());
                javax.swing.text.Element curStyle = (javax.swing.text.Element) textElement.getDocument ().getCharacterElement (curParagraph.
                    getStartOffset ());
                TextElement.ListStyle listStyle = (TextElement.ListStyle)
                        curStyle.getAttributes ().getAttribute ("TextElement.listStyle");

                // Each element's style is compared with the previous one, and the first mismatch
                // sets multiple and stops the loop. A null style after a non-null one counts as a
                // mismatch, but a non-null style after a null one is taken without comparing.
                if (selListStyle != null && !selListStyle.equals (listStyle)) {
                    // Not all selected elements in the same list style.  So, we're not working on a single list style
                    multiple = true;
                    break ;
                }
                selListStyle = listStyle;
            }
        }

        // Only a single shared style is copied into the model. The image is copied only for type
        // 8, the value the combo box below lists under the image label.
        if (selListStyle != null && !multiple) {

            model.setProperty ("type", selListStyle.getType ());
            if (selListStyle.getType () == 8) {
                model.setProperty ("image", selListStyle.getBullet ());
            }
            model.setProperty ("margin.top", selListStyle.getMargin ().top);
            model.setProperty ("margin.left", selListStyle.getMargin ().left);
            model.setProperty ("margin.bottom", selListStyle.getMargin ().bottom);
            model.setProperty ("margin.right", selListStyle.getMargin ().right);
        }


        // Every control id in this descriptor (type, image, imageLabel, margin.top, margin.left,
        // margin.bottom, margin.right) must match both the model keys set above and the
        // getComponent and result lookups below.
        StringBuilder descriptor = new StringBuilder ();

        descriptor.append ("<table>");
        descriptor.append ("  <row>");
        descriptor.append ("    <cell>");
        descriptor.append ("      <label labelFor='type'>").append (Util.msg ("list.properties.type")).append ("</label>");
        descriptor.append ("    </cell>");
        descriptor.append ("    <cell>");
        descriptor.append ("      <comboBox id='type'>");
        // Each item pairs a localized label with the numeric type stored in the model and in
        // ListStyle. Item order is display order only, so value 8 is listed between the items with
        // values 2 and 3.
        descriptor.append ("        <item>  <text>").append (Util.msg ("list.properties.type.disc")).append ("</text>     <value>").append (
            0).append (
            "</value>   </item>");
        descriptor.append ("        <item>  <text>").append (Util.msg ("list.properties.type.circle")).append ("</text>   <value>").append (
            1).append (
            "</value>   </item>");
        descriptor.append ("        <item>  <text>").append (Util.msg ("list.properties.type.square")).append ("</text>   <value>").append (
            2).append (
            "</value>  </item>");
        descriptor.append ("        <item>  <text>").append (Util.msg ("list.properties.type.image")).append ("</text>    <value>").append (
            8).append (
            "</value>  </item>");
        descriptor.append ("        <item>  <text>").append (Util.msg ("list.properties.type.1")).append ("</text>  <value>").append (
            3).append (
            "</value>  </item>");
        descriptor.append ("        <item>  <text>").append (Util.msg ("list.properties.type.I")).append ("</text>  <value>").append (
            4).append (
            "</value>  </item>");
        descriptor.append ("        <item>  <text>").append (Util.msg ("list.properties.type.i")).append ("</text>  <value>").append (
            5).append (
            "</value>  </item>");
        descriptor.append ("        <item>  <text>").append (Util.msg ("list.properties.type.A")).append ("</text>  <value>").append (
            6).append (
            "</value>  </item>");
        descriptor.append ("        <item>  <text>").append (Util.msg ("list.properties.type.a")).append ("</text>  <value>").append (
            7).append (
            "</value>  </item>");
        // add an 'invisible' custom type so that html users can still indent without showing a bullet
        descriptor.append ("        <item>  <text>").append (Util.msg ("list.properties.type.invisible")).append ("</text>     <value>").append (
            9).append (
            "</value>   </item>");
        descriptor.append ("      </comboBox>");
        descriptor.append ("    </cell>");
        descriptor.append ("  </row>");

        descriptor.append ("  <row>");
        descriptor.append ("    <cell>");
        descriptor.append ("      <label id='imageLabel' labelFor='image'>").append (Util.msg ("list.properties.image")).append ("</label>");
        descriptor.append ("    </cell>");
        descriptor.append ("    <cell>");
        descriptor.append ("      <imageChooser id='image'/>");
        descriptor.append ("    </cell>");
        descriptor.append ("  </row>");

        // Offsets
        descriptor.append ("  <row>");
        descriptor.append ("    <cell>");
        descriptor.append ("      <table title='Margins'>");

        descriptor.append ("        <row>");
        descriptor.append ("          <cell>");
        descriptor.append ("            <label labelFor='margin.top'>").append (Util.msg ("list.properties.margin.top")).append ("</label>");
        descriptor.append ("          </cell>");
        // Each margin spinner is declared with a range of 0 to 1000.
        descriptor.append ("          <cell><spinner id='margin.top' min='0' max='1000'/></cell>");
        descriptor.append ("          <cell><label>pixels</label></cell>");

        descriptor.append ("          <cell insets='0, 30, 0, 0'>");
        descriptor.append ("            <label labelFor='margin.left'>").append (Util.msg ("list.properties.margin.left")).append ("</label>");
        descriptor.append ("          </cell>");
        descriptor.append ("          <cell><spinner id='margin.left' min='0' max='1000'/></cell>");
        descriptor.append ("          <cell><label>pixels</label></cell>");
        descriptor.append ("        </row>");

        descriptor.append ("        <row>");
        descriptor.append ("          <cell>");
        descriptor.append ("            <label labelFor='margin.bottom'>").append (Util.msg ("list.properties.margin.bottom")).append ("</label>");
        descriptor.append ("          </cell>");
        descriptor.append ("          <cell><spinner id='margin.bottom' min='0' max='1000'/></cell>");
        descriptor.append ("          <cell><label>pixels</label></cell>");

        descriptor.append ("          <cell insets='0, 30, 0, 0'>");
        descriptor.append ("            <label labelFor='margin.right'>").append (Util.msg ("list.properties.margin.right")).append ("</label>");
        descriptor.append ("          </cell>");
        descriptor.append ("          <cell><spinner id='margin.right' min='0' max='1000'/></cell>");
        descriptor.append ("          <cell><label>pixels</label></cell>");
        descriptor.append ("        </row>");

        descriptor.append ("      </table>");
        descriptor.append ("    </cell>");
        descriptor.append ("  </row>");

        descriptor.append ("</table>");

        // parse receives the filled model together with the descriptor, whose control ids are the
        // keys the model was filled with.
        final XMLLayout layout = XMLLayout.parse (descriptor.toString (), model);
        // disable the bullet image chooser initially (only if all cur list style is not image)
        if (selListStyle==null || selListStyle.getType () != 8) {
            layout.getComponent("image").setEnabled(false);
            layout.getComponent("imageLabel").setEnabled(false);
        }

        // Connect some actions so that the second control can be
        // disabled at certain values of the first
        final JComboBox typeBox = (JComboBox) layout.getComponent ("type");
        typeBox.addActionListener (new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                // Each combo item is an XMLLayout.Values whose map holds the item's value under
                // the key type. Only the value 8 enables the image controls, and a null selection
                // disables them.
                XMLLayout.Values values = (XMLLayout.Values)typeBox.getSelectedItem();
                boolean state = values != null && values.getValues().get("type").equals(8);
                layout.getComponent("image").setEnabled(state);
                layout.getComponent("imageLabel").setEnabled(state);
            }
        });

        Map<String, Object> result = layout.showDialog (Util.getActiveWindow (), Util.msg ("list.properties.title"));
        // A null result leaves the selection untouched.
        if (result != null) {

            // Undo listening is paused around the changes. It is restarted in finally, and the
            // edit it returns is added to the page's undo manager even if applying throws.
            getActivePage().stopUndoListening();
            try {
                // apply cur values to each selected list element
                Insets indent = new Insets((Integer)result.get("margin.top"), (Integer)result.get("margin.left"),
                                   (Integer)result.get("margin.bottom"), (Integer)result.get("margin.right"));
                int liType = (Integer)result.get("type");
                TextElement.ListStyle listStyle;
                // For the image type the bullet must be an ImageAsset; any other asset, or none,
                // falls back to a ListStyle of type 0 with the same margins.
                if ( liType == 8) {
                    Asset asset = (Asset)result.get("image");
                    if (asset instanceof ImageAsset) {
                        // min left is the width of the bullet image
                        try {
                            // Raises the left margin to at least the bullet image's width; for
                            // example, a 48 pixel wide image with a 40 pixel margin gives 48. If
                            // the size can't be read, the stack trace is printed and the margin
                            // stays as entered.
                            indent.left = Math.max(((ImageAsset)asset).getImageSize().width, indent.left);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        listStyle = new TextElement.ListStyle((ImageAsset)asset, indent);
                    } else {
                        listStyle = new TextElement.ListStyle(0, indent);
                    }
                } else {
                    listStyle = new TextElement.ListStyle(liType, indent);
                }
                // One ListStyle instance is shared by every selected text element; non-text
                // elements in the selection are ignored.
                for(int i = 0; i < selectedElements.length; i++) {
                    Element element = selectedElements[i];
                    if(element instanceof TextElement) {
                        ((TextElement)element).setListStyle(listStyle);
                    }
                }
            }
            finally {
                getActivePage().getUndoManager().addEdit(getActivePage().startUndoListening());
            }
        }
    }
}
