/*
 * Defines a reset-button element whose properties tab edits the button text through a required
 * text field and applies it as an undoable edit on the page. publish writes an HTML reset input.
 * Non-empty before and after HTML is wrapped in marker comments, and inside HTML is written both
 * raw in a marker comment and, with angle brackets escaped, inside the tag.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.io.PrintWriter;

/**
 * A reset button element.
 */
public class ResetButtonElement extends AbstractButtonElement {
    @Override
    public String getElementType() {
        return "ResetButton";
    }
    
    @Override
    protected String getDefaultButtonText() {
        return Util.msg("reset.button.label.default");
    }  
    
    @Override
    protected PropertiesTab createGeneralTab() {
        PropertySet properties = new ReflectivePropertySet(this, "text");
        XMLLayout result = XMLLayout.parse("<table>" +
                "<row>" +
                    "<cell>" +
                        "<label labelFor='text'>" + Util.msg("reset.button.label") + "</label>" +
                    "</cell>" +
                    "<cell>" +
                        "<textField id='text' required='yes'/>" +
                    "</cell>" +
                "</row>" +
            "</table>",
            properties);
        return new PropertiesTab(Util.msg("general.tab.name"), result) {
            @Override
            public boolean apply() {
                // Invalid input, such as empty required text, switches to this tab and keeps the
                // dialog open.
                if (!result.isValid()) {
                    showTab();
                    return false;
                }
                getPage().getUndoManager().addEdit(Util.applyUndoableProperties(result.getValues(), properties));
                return true;
            }
        };
    }
    
    @Override
    public void publish(PublishContext context, PrintWriter out ) {
        if( getHtmlBefore() != null && getHtmlBefore().length() > 0 ){
            out.print( "<!--$begin htmlBefore$-->" );
            out.print( getHtmlBefore() );
            out.print( "<!--$end htmlBefore$-->" );
        }
        if (getHtmlInside() != null && getHtmlInside().length() > 0) {
            // The raw inside HTML is kept in a comment ahead of the tag.
            out.print("<!--$htmlInside ");
            out.print(getHtmlInside());
            out.print("$-->");
        }
        out.print("<input ");
        // The name attribute is left out when the name is null.
        if ( getName() != null )
            out.print("name=\"" + Util.htmlEncode(getName()) + "\" ");
        out.print("type=\"reset\" value=\"" + Util.htmlEncode( getText() ) + "\"");
        if (getHtmlInside() != null && getHtmlInside().length() > 0) {
            out.print(' ');
            // Have to re-encode HTML to avoid non-valid HTML
            out.print(Util.changestr("<", Util.changestr(">", getHtmlInside(), "&gt;"), "&lt;"));
        }
        out.print( ">" );
        
        if( getHtmlAfter() != null && getHtmlAfter().length() > 0 ){
            out.print( "<!--$begin htmlAfter$-->" );
            out.print( getHtmlAfter() );
            out.print( "<!--$end htmlAfter$-->" );
        }
 
    }
}
