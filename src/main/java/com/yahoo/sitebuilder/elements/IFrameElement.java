/*
 * Shows an add-on element on the canvas as a tinted glass pane with a label naming the frame's
 * target. updateData rebuilds that pane and derives the label text from the add-on's "url"
 * property. It runs after construction, after the properties dialog, and after data is copied from
 * another element.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IFrameElement
    extends AddOnElement
{
    /**
     * The label is created by createGlassPane. updateData calls createGlassPane before setting the
     * label text, so the label exists by then.
     */
    private JLabel label;
    
    public IFrameElement (String classname)
    {
        this(classname, null);
    }

    public IFrameElement (String classname, Map<String,? extends Object> properties)
    {
        super(classname, properties);
        updateData();
        setLabel(getDisplayName());
    }
    
    protected JComponent createGlassPane()
    {
        JPanel result = new JPanel(new GridBagLayout())
            {
                public void paint(Graphics g)
                {
                    g.setColor(getBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    super.paint(g);
                }
            };

        label = new JLabel();
        
        label.setBackground(new Color(192, 192, 255));
        label.setOpaque(true);
        label.setBorder(BorderFactory.createCompoundBorder
                        (BorderFactory.createLineBorder(Color.BLACK),
                         BorderFactory.createEmptyBorder(0, 2, 0, 1)));
        result.add(label, new GridBagConstraints());
        result.setOpaque(false);
        result.setBackground(new Color(192, 192, 255, 160));
        
        return result;  
    }
    
    public boolean updateData()
    {
        // With no property set, this returns false and leaves the glass pane and label untouched.
        if (getAddOnPropertySet() == null)
            return false;
        setGlassPane(createGlassPane());
        // A Link shows its href string. A Class value or a missing url shows the edit prompt. Any
        // other value shows its toString.
        Object url = getAddOnPropertySet().getProperty("url");
        if (url != null)
        {
            if (url instanceof Link)
            {
                label.setText(((Link) url).getHREF().getLinkString(null));
            }
            else if (url instanceof Class)
            {
                label.setText(Util.msg("iframe.edit.message"));
            }
            else
            {
                label.setText(url.toString());
            }
        }
        else
        {
            label.setText(Util.msg("iframe.edit.message"));
        }
        return true;
    }
    
    public boolean showPropertiesDialog()
    {
        boolean result = super.showPropertiesDialog();
        // This runs whatever the dialog returned, so the label matches the current property even
        // after a cancel.
        updateData();
        return result;
    }
    
    public void setDataFrom(Element source)
    {
        super.setDataFrom(source);
        updateData();
    }
}
