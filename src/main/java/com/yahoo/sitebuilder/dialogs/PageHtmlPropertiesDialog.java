/*
 * Edits a page's three raw HTML snippets (htmlBefore, htmlInside and htmlAfter) through
 * PropertySetDialog, using an XML layout of labelled text areas. Each text area id equals a
 * property name in getPropertySet. The {$message...} placeholders in the markup resolve against
 * the message set added to the composite set under the "message." prefix.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

public class PageHtmlPropertiesDialog extends PropertySetDialog {
    public static void show(Page page) {
        PageHtmlPropertiesDialog dialog = new PageHtmlPropertiesDialog(page);
        dialog.setVisible(true);
    }
    
    /**
     * The constructor is private, so the static show method, which also makes the dialog visible,
     * is the way in.
     */
    private PageHtmlPropertiesDialog(Page page) {
        super(ApplicationFrame.getInstance(), Util.msg("page.html.properties.dialog.title"), getPropertySet(page),
              "<table>" +
              // htmlBefore
              "  <row>" +
              "    <cell>" +
              "      <label labelFor=\"htmlBefore\">{$message.page.html.properties.dialog.html.before}</label>" +
              "    </cell>" +
              "  </row>" +
              "  <row>" +
              "    <cell>" +
              "      <textArea id=\"htmlBefore\" columns=\"50\" rows=\"5\"/>" +
              "    </cell>" +
              "  </row>" +

              // htmlInside
              "  <row>" +
              "    <cell insets=\"12, 3, 3, 3\">" +
              "      <label labelFor=\"htmlInside\">{$message.page.html.properties.dialog.html.inside}</label>" +
              "    </cell>" +
              "  </row>" +
              "  <row>" +
              "    <cell>" +
              "      <textArea id=\"htmlInside\" columns=\"50\" rows=\"5\"/>" +
              "    </cell>" +
              "  </row>" +

              // htmlAfter
              "  <row>" +
              "    <cell insets=\"12, 3, 3, 3\">" +
              "      <label labelFor=\"htmlAfter\">{$message.page.html.properties.dialog.html.after}</label>" +
              "    </cell>" +
              "  </row>" +
              "  <row>" +
              "    <cell>" +
              "      <textArea id=\"htmlAfter\" columns=\"50\" rows=\"5\"/>" +
              "    </cell>" +
              "  </row>" +
              "</table>"
              );
    }

    public static PropertySet getPropertySet(Page page) {
        // Reads and writes these three named properties on the page through reflection; each name
        // must match a textArea id in the markup.
        PropertySet htmlProperties = new ReflectivePropertySet(page, new String[]{"htmlBefore", "htmlAfter", "htmlInside"});

        CompositePropertySet result = new CompositePropertySet();
        result.setBasePropertySet(htmlProperties);
        // With the "message." prefix, a placeholder such as
        // {$message.page.html.properties.dialog.html.before} looks up that key without the prefix
        // in the localized messages.
        result.addPropertySet("message.", Util.getMessagePropertySet());
        return result;
    }
}
