/*
 * A form submit button whose label text is edited in a general tab and published as an HTML submit
 * input. The tab's text field is marked required. When the layout does not validate, apply shows
 * the tab and returns false. Otherwise it applies the text as one undoable edit on the page.
 * Publishing brackets the input with the user's before, inside and after HTML markers.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.io.PrintWriter;

public class SubmitButtonElement extends AbstractButtonElement {
  public SubmitButtonElement() {
    super();
  }

  public String getElementType() {
    return "SubmitButton";
  }

  protected String getDefaultButtonText() {
    return Util.msg("submit.button.label.default"); //$NON_NLS-1$
  }

  protected Element.PropertiesTab createGeneralTab() {
    final PropertySet properties =
      new ReflectivePropertySet(this, new String[] { "text" });
    final XMLLayout result = XMLLayout.parse(
          "<table><row><cell><label labelFor='text'>"+
          Util.msg("submit.button.label")+
          "</label></cell>"+
          "<cell><textField id='text' required='yes'/>" +
          "</cell></row></table>", properties);
    return new Element.PropertiesTab(Util.msg("general.tab.name"), result) {
        public boolean apply() {
          // Because of the invalid-input check, an empty label never reaches the element; the tab
          // is brought forward instead.
          if (!result.isValid()) {
            showTab();
            return false;
          }
          SubmitButtonElement.this.getPage().getUndoManager().addEdit(
            Util.applyUndoableProperties(result.getValues(), properties));
          return true;
        }
      };
  }

  public void publish(PublishContext context, PrintWriter out) {
    if (getHtmlBefore() != null && getHtmlBefore().length() > 0) {
      out.print("<!--$begin htmlBefore$-->"); //$NON_NLS-1$
      out.print(getHtmlBefore());
      out.print("<!--$end htmlBefore$-->"); //$NON_NLS-1$
    }

    // htmlInside is written twice: raw in this marker, and again inside the input tag after
    // bracket conversion.
    if (getHtmlInside() != null && getHtmlInside().length() > 0) {
      out.print("<!--$htmlInside "); //$NON_NLS-1$
      out.print(getHtmlInside());
      out.print("$-->");
    }

    
    out.print("<input ");
    if (getName() != null) {
      // The name and value are HTML-encoded; the trailing space separates the name from the type
      // attribute.
      out.print("name=\"" + Util.htmlEncode(getName()) + "\" ");
    }
    out.print("type=\"submit\" value=\"" +
              Util.htmlEncode(getText()) + "\"");

    if (getHtmlInside() != null && getHtmlInside().length() > 0) {
      out.print(' ');
      // The changestr calls map > to &gt; and < to &lt; before htmlInside is appended as attribute
      // text.
      out.print(Util.changestr("<", Util.changestr(">", getHtmlInside(), "&gt;"), "&lt;"));
    }
    out.print(">");

    if (getHtmlAfter() != null && getHtmlAfter().length() > 0) {
      out.print("<!--$begin htmlAfter$-->"); //$NON_NLS-1$
      out.print(getHtmlAfter());
      out.print("<!--$end htmlAfter$-->"); //$NON_NLS-1$
    }
  }


}
