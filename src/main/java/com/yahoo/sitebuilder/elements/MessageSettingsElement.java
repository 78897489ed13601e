package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.io.PrintWriter;
import java.util.Date;

/**
 * A page-level element, at most one per page. It publishes only a marker comment holding the
 * message settings.
 */
public class MessageSettingsElement extends Element
{
    /**
     * The message's priority.
     */
    private int priority;
    
    /**
     * The message's expiration.
     */
    private Date expiration = new Date();

    /**
     * The first condition of the message.
     * 0 --> none
     * 3 --> not-published
     */
    private int condition1 = 0;

    /**
     * The second message condition (same coding as first).
     */
    private int condition2 = 0;

    /**
     * The third condition.
     */
    private int condition3 = 0;
    
    /**
     * Construct an element.
     */
    public MessageSettingsElement()
    {
        // Setting page effect marks the element as affecting the whole page; one-per-page
        // restricts it to a single instance on each page.
        setPageEffect(true);
        setOnePerPage(true);
    }
    
    @Override
    public String getElementType()
    {
        return "MessageSettings";
    }

    /**
     * Get the message's priority.
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Set the message's priority.
     */
    public void setPriority (int priority)
    {
        this.priority = priority;
    }
    
    /**
     * Returns the expiration date of this message.
     */
    public Date getExpiration()
    {
        return this.expiration;
    }
    
    /**
     * Sets the expiration date of this message.
     */
    public void setExpiration(Date expiration)
    {
        this.expiration = expiration;
    }

    /**
     * Perform initial actions when this element is inserted.
     */
    public void initialInsert()
    {
        // Do not show properties dialog.
    }
    
    /**
     * Get the message's first condition.
     */
    public int getCondition1 ()
    {
        return this.condition1;
    }
    
    /**
     * Set the message's first condition.
     */
    public void setCondition1 (int condition1)
    {
        this.condition1 = condition1;
    }
    
    /**
     * Get the message's second condition.
     */
    public int getCondition2 ()
    {
        return this.condition2;
    }
    
    /**
     * Set the message's second condition.
     */
    public void setCondition2 (int condition2)
    {
        this.condition2 = condition2;
    }
    
    /**
     * Get the message's third condition.
     */
    public int getCondition3 ()
    {
        return this.condition3;
    }
    
    /**
     * Set the message's third condition.
     */
    public void setCondition3 (int condition3)
    {
        this.condition3 = condition3;
    }
    
    /**
     * Set all three conditions at once (with an array).
     */
    public void setConditions (int[] conditions)
    {
        // A shorter array leaves the remaining conditions unchanged, and extra entries are
        // ignored. A null array throws.
        if (conditions.length >= 1)
        {
            setCondition1(conditions[0]);
            if (conditions.length >= 2)
            {
                setCondition2(conditions[1]);
                if (conditions.length >= 3)
                {
                    setCondition3(conditions[2]);
                }
            }
        }
    }
    
    /**
     * Return an array containing all three conditions.
     */
    public int[] getConditions ()
    {
        return new int[] {getCondition1(), getCondition2(), getCondition3()};
    }

    // documentation inherited
    public void setDataFrom(Element source)
    {
        super.setDataFrom(source);
        MessageSettingsElement src = (MessageSettingsElement) source;
        setPriority(src.getPriority());
        // The Date object is shared with the source, so changing it in place affects both
        // elements.
        setExpiration(src.getExpiration());
        setCondition1(src.getCondition1());
        setCondition2(src.getCondition2());
        setCondition3(src.getCondition3());
    }

    // documentation inherited
    @Override
    protected PropertiesTab createGeneralTab()
    {
        // Each id in the layout below must match one of these names. condition2 and condition3 are
        // listed but get no widget.
        PropertySet properties = new ReflectivePropertySet(
            this,
            "expiration",
            "priority",
            "condition1",
            "condition2",
            "condition3");
        
        // The spinner limits priority to 1 to 5 in the dialog, but the field starts at 0 and
        // setPriority accepts any int.
        final XMLLayout result = XMLLayout.parse(
            "<table>" +                        
                "<row>" +
                    "<cell><label labelFor='expiration'>_E_xpiration:</label></cell>" +
                    "<cell fill='horizontal' weightx='1'><dateTimeChooser id='expiration'/></cell>" +
                "</row>" +
                "<row>" +
                    "<cell><label labelFor='priority'>_P_riority:</label></cell>" + 
                    "<cell>" +
                        "<spinner id='priority' min='1' max='5'/>" +
                    "</cell>" +
                "</row>" +
                "<row>" +
                    "<cell><label labelFor='condition1'>Condition:</label></cell>" + 
                    "<cell>" +
                        "<comboBox id='condition1'>" +
                            "<item><text>None</text><value>0</value></item>" +
                            "<item><text>Has never published</text><value>3</value></item>" +
                        "</comboBox>" +
                    "</cell>" +
                "</row>" +
            "</table>", 
            properties);
        
        return new PropertiesTab(Util.msg("general.tab.name"), result)
        {
            public boolean apply()
            {
                // Applying records one undoable edit for all the changed values, and it always
                // reports success.
                getPage().getUndoManager().addEdit
                (Util.applyUndoableProperties
                 (result.getValues(), properties));
                return true;
            }
        };
    }
    
    // documentation inherited
    public boolean processRemove(Page newPage)
    {
        return false;
    }

    // documentation inherited
    public void publish (PublishContext context, PrintWriter out)
    {
        // For example, priority 3, expiration 1000 ms since the epoch and conditions 3, 0 and 0
        // give <!--$message priority="3" expiration="1000" conditions="3,0,0"$-->. A null
        // expiration throws here.
        out.print(
            "<!--$message priority=\"" + getPriority() + "\" " +
            "expiration=\"" + getExpiration().getTime() + "\" " +
            "conditions=\"" +
            getCondition1() + "," + getCondition2() + "," + getCondition3() + "\"" +
            "$" + "-->");
    }

    // documentation inherited
    protected String getPopupMenuKey()
    {
        return "menu.context.form.actions";
    }

    // documentation inherited
    public String toString()
    {
        // No field values are included.
        return getClass().getName() + "[]";
    }
}
