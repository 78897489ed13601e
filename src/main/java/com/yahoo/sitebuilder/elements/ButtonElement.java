/*
 * Defines a page element that renders as an HTML button input with an optional JavaScript click
 * handler. The editor edits its label and handler through a general tab built from an XML layout
 * bound to the element's properties. publish writes the input tag between the start and end flags,
 * wrapped by the user's before and after HTML fragments.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.io.PrintWriter;

public class ButtonElement extends AbstractButtonElement {

  //javascript functionality
  private String onClick;

  @Override
  public String getElementType() {
    return "Button";
  }

  @Override
  protected String getDefaultButtonText() {
    return Util.msg("button.label.default");
  }

  public String getOnClick() {
    return this.onClick;
  }

  public void setOnClick(final String onClick) {
    this.onClick = onClick;
  }

  @Override
  public void setDataFrom(final Element element) {
    super.setDataFrom(element);
    // The cast assumes the source is also a ButtonElement, and any other element type throws
    // ClassCastException; the base class copies the shared fields first.
    setOnClick(((ButtonElement) element).getOnClick());

  }

  /*****************************
   * Define the general tab
   * @return PropertiesTab
   *****************************/
  @Override
  protected PropertiesTab createGeneralTab() {
    // The property names must match the textField ids in the layout below so that form values map
    // onto this element's text and onClick.
    final PropertySet properties = new ReflectivePropertySet(this, new String[] { "text", "onClick"});
    final XMLLayout result = XMLLayout.
      parse(
        "<table>" +
        "<row>" +
          "<cell>" +
          "<label labelFor='text'>" +
            Util.msg("button.label") +
          "</label>" +
          "</cell>" +
          "<cell>" +
          "<textField id='text' required='yes'/>" +
          "</cell>" +
        "</row>" +
        "<row>" +
          "<cell>" +
            "<label labelFor='onClick'>" +
            Util.msg("button.onClick") +
            "</label>" +
          "</cell>" +
          "<cell>" +
            "<textField id='onClick'/>" +
          "</cell>" +
        "</row>" +
        "</table>",
      properties);
    return new PropertiesTab(Util.msg("general.tab.name"), result) {
      @Override
      public boolean apply() {
        // If the button's label is invalid, bring up the first tab.
        if (!result.isValid()) {
          showTab();
          return false;
        }
        // All changed properties are applied together and registered as one undoable edit on the
        // owning page; because the text field is required, an empty label fails isValid above and
        // nothing is applied.
        ButtonElement.this.getPage().getUndoManager().addEdit(
          Util.applyUndoableProperties(result.getValues(), properties)
        );
        return true;
      }
    };

  }

  /**
   * Publish this element to the provided stream.  In the case of a button
   * we allow JavaScript.
   *
   * @param   context    the PublishContext to publish in
   * @param   out        the stream to write to
   */
  @Override
  public void publish(final PublishContext context, final PrintWriter out) {
    writeStartFlags(context, out);

    // A null fragment and an empty one are both skipped, so no empty marker comments are written.
    if (getHtmlBefore() != null && getHtmlBefore().length() > 0) {
      out.print("<!--$begin htmlBefore$-->");
      out.print(getHtmlBefore());
      out.print("<!--$end htmlBefore$-->");
    }

    if (getHtmlInside() != null && getHtmlInside().length() > 0) {
      // htmlInside is written twice: once verbatim inside this marker comment, and once escaped
      // inside the input tag below.
      out.print("<!--$htmlInside ");
      out.print(getHtmlInside());
      out.print("$-->");
    }
    out.print("<input ");
    // A null name omits the attribute; an empty onClick string is still written as an empty
    // attribute, since only null is checked.
    if (getName() != null) {
      out.print("name=\"" + Util.htmlEncode(getName()) + "\" ");
    }
    out.print("type=\"button\" value=\"" + Util.htmlEncode(getText()) + "\"");
    if (onClick != null) {
      // The browser decodes the entities, so the JavaScript reaches the page unchanged.
      out.print(" onClick=\"" + Util.htmlEncode(onClick) + "\"");
    }

    if (getHtmlInside() != null && getHtmlInside().length() > 0) {
      out.print(' ');
      // The inner call replaces > first and the outer call then replaces <, so for example <b>
      // becomes &lt;b&gt; and the fragment adds no tags inside the input element.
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
