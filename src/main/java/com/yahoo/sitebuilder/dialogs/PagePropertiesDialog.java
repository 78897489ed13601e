/*
 * Edits a page's general properties through PropertySetDialog: title, keywords and author, plus
 * font, colour and page layout settings. Its XML layout binds each input by id to a same-named
 * page property read by reflection, and localized labels come through the "message." prefix. The
 * dialog supplies a key comparator that puts xMargin first and yMargin second, with all other keys
 * in natural order.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

import java.util.Comparator;

public class PagePropertiesDialog extends PropertySetDialog {
    public static void show(Page page) {
        // The constructor is private; show creates the dialog and makes it visible.
        PagePropertiesDialog dialog = new PagePropertiesDialog(page);
        dialog.setVisible(true);
    }

    private PagePropertiesDialog(Page page) {
        // In the markup, the font table and the layout table share one row, side by side with
        // equal weight. The spinner min and max attributes set allowed ranges: font size 1 to 144,
        // width and height 10 to 100000, and margins 0 to 500. The final argument gives the help
        // context.
        super(ApplicationFrame.getInstance(), Util.msg("page.properties.dialog.title"), getPropertySet(page),
              "<table>" +
              // title
              "  <row>" +
              "    <cell>" +
              "      <label labelFor=\"title\">{$message.page.properties.dialog.page.title}</label>" +
              "    </cell>" +
              "  </row>" +
              "  <row>" +
              "    <cell>" +
              "      <textField id=\"title\"/>" +
              "    </cell>" +
              "  </row>" +

              // keywords
              "  <row>" +
              "    <cell>" +
              "      <label labelFor=\"keywords\">{$message.page.properties.dialog.keywords}</label>" +
              "    </cell>" +
              "  </row>" +
              "  <row>" +
              "    <cell>" +
              "      <textField id=\"keywords\"/>" +
              "    </cell>" +
              "  </row>" +

              // author
              "  <row>" +
              "    <cell>" +
              "      <label labelFor=\"author\">{$message.page.properties.dialog.author}</label>" +
              "    </cell>" +
              "  </row>" +
              "  <row>" +
              "    <cell>" +
              "      <textField id=\"author\"/>" +
              "    </cell>" +
              "  </row>" +

              "  <row>" +
              "    <cell weightx=\"1\" weighty=\"1\" fill=\"both\">" +
              "      <table title=\"{$message.page.properties.dialog.font}\">" +
              // defaultFontFamily
              "        <row insets=\"0, 3, 3, 3\">" +
              "          <cell>" +
              "            <label labelFor=\"defaultFontFamily\">{$message.page.properties.dialog.font.family}</label>" +
              "          </cell>" +
              "          <cell>" +
              "            <fontFamily id=\"defaultFontFamily\"/>" +
              "          </cell>" +
              "        </row>" +

              // defaultFontSize
              "        <row>" +
              "          <cell>" +
              "            <label labelFor=\"defaultFontSize\">{$message.page.properties.dialog.font.size}</label>" +
              "          </cell>" +
              "          <cell>" +
              "            <spinner id=\"defaultFontSize\" min=\"1\" max=\"144\"/>" +
              "          </cell>" +
              "        </row>" +

              // textColor
              "        <row>" +
              "          <cell>" +
              "            <label labelFor=\"textColor\">{$message.page.properties.dialog.text.color}</label>" +
              "          </cell>" +
              "          <cell>" +
              "            <colorChooser id=\"textColor\"/>" +
              "          </cell>" +
              "        </row>" +

              // linkColor
              "        <row>" +
              "          <cell>" +
              "            <label labelFor=\"linkColor\">{$message.page.properties.dialog.link.color}</label>" +
              "          </cell>" +
              "          <cell>" +
              "            <colorChooser id=\"linkColor\"/>" +
              "          </cell>" +
              "        </row>" +

              // visitedLinkColor
              "        <row>" +
              "          <cell>" +
              "            <label labelFor=\"visitedLinkColor\">{$message.page.properties.dialog.vlink.color}</label>" +
              "          </cell>" +
              "          <cell>" +
              "            <colorChooser id=\"visitedLinkColor\"/>" +
              "          </cell>" +
              "        </row>" +
              "      </table>" +
              "    </cell>" +
              "    <cell weightx=\"1\" weighty=\"1\" fill=\"both\">" +
              "      <table title=\"{$message.page.properties.dialog.layout}\">" +
              "        <row>" +
              "          <cell>" +
              "            <label labelFor=\"width\">{$message.page.properties.dialog.page.width}</label>" +
              "          </cell>" +
              "          <cell width=\"75\">" +
              "            <spinner id=\"width\" min=\"10\" max=\"100000\"/>" +
              "          </cell>" +
              "        </row>" +
              "        <row>" +
              "          <cell>" +
              "            <label labelFor=\"height\">{$message.page.properties.dialog.page.height}</label>" +
              "          </cell>" +
              "          <cell width=\"75\">" +
              "            <spinner id=\"height\" min=\"10\" max=\"100000\"/>" +
              "          </cell>" +
              "        </row>" +

              "        <row>" +
              "          <cell>" +
              "            <label labelFor=\"xMargin\">{$message.page.properties.dialog.page.x.margin}</label>" +
              "          </cell>" +
              "          <cell width=\"75\">" +
              "            <spinner id=\"xMargin\" min=\"0\" max=\"500\"/>" +
              "          </cell>" +
              "        </row>" +
              
              "        <row>" +
              "          <cell>" +
              "            <label labelFor=\"yMargin\">{$message.page.properties.dialog.page.y.margin}</label>" +
              "          </cell>" +
              "          <cell width=\"75\">" +
              "            <spinner id=\"yMargin\" min=\"0\" max=\"500\"/>" +
              "          </cell>" +
              "        </row>" +

              "        <row>" +
              "          <cell>" +
              "            <label labelFor=\"centered\">{$message.page.properties.dialog.page.centered}</label>" +
              "          </cell>" +
              "          <cell>" +
              "            <checkBox id=\"centered\"/>" +
              "          </cell>" +
              "        </row>" +
              "      </table>" +
              "    </cell>" +
              "  </row>" +
              "</table>", 
              "context.page.properties.dialog");
    }

    public static PropertySet getPropertySet(Page page) {
        // The 13 names must each match an input id in the markup to be edited.
        PropertySet pageProperties = new ReflectivePropertySet(page, new String[]{
                "title", "author", "keywords",
                "textColor", "linkColor", "visitedLinkColor",
                "defaultFontFamily", "defaultFontSize",
                "width", "height", "xMargin", "yMargin", "centered"
        });

        CompositePropertySet result = new CompositePropertySet();
        result.setBasePropertySet(pageProperties);
        // The "message." prefix lets {$message.page.properties.dialog.title}-style placeholders in
        // the markup resolve to localized text.
        result.addPropertySet("message.", Util.getMessagePropertySet());
        return result;
    }

    /**
     * The keys must be non-null Comparable values. Examples: compare("yMargin", "author") gives
     * -1, compare("author", "xMargin") gives 1, and compare("xMargin", "yMargin") gives -1.
     */
    public Comparator getPropertyKeyComparator() {
        return new Comparator() {
                public int compare(Object a, Object b) {
                    // Equal keys are caught first, so comparing xMargin with itself gives 0 and
                    // not -1.
                    if (b.equals(a)) {return 0;}
                    if (a.equals("xMargin")) return -1;
                    if (a.equals("yMargin")) {
                        // yMargin comes after xMargin but before everything else.
                        if (b.equals("xMargin")) return 1;
                        return -1;
                    }
                    // With a as neither margin key, any b equal to xMargin or yMargin sorts first.
                    if (b.equals("xMargin")) return 1;
                    if (b.equals("yMargin")) {
                        if (a.equals("xMargin")) return -1;
                        return 1;
                    }
                    // Other keys fall back to natural order, so "author" sorts before "centered".
                    return ((Comparable)a).compareTo(b);
                }
            };
    }
}
