/*
 * Shows a store order button, a SubmitButtonElement whose text comes from the "orderText" add-on
 * property. Its size is fixed to the button's minimum size through OrderLayout, and a transparent
 * glass pane is installed over it. updateData refreshes the button text and resizes the element
 * under a temporary "publish.preview" flag. Before publishing, it stores a "formId" derived from
 * the enclosing top-level StoreProductElement.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JPanel;

public class StoreOrderElement extends StoreElement {
    public StoreOrderElement(String url) {
       super(url);
       init();
    }

    public StoreOrderElement(String url, Map<String,String> data) {
        super(url, data);
        init();
        // init must run first so that buttonElement exists before updateData sets its text and
        // size.
        updateData();
    }

    private void init() {
        buttonElement = new SubmitButtonElement();
        buttonElement.setText((String)getAddOnPropertySet().getProperty("orderText"));
        add(buttonElement);
        setWidthSizable(false);
        setHeightSizable(false);
        JPanel gp = new JPanel();
        gp.setOpaque(false);
        setGlassPane(gp);
        setLayout(new OrderLayout());
    }
    
    public boolean updateData() {
        try {
            // The preview flag lasts only for this refresh; the finally block removes it even if
            // sizing or validation throws.
            getAddOnPropertySet().setProperty("publish.preview", String.valueOf(true));
            buttonElement.setText((String)getAddOnPropertySet().getProperty("orderText"));
            // The preferred size is reported by OrderLayout, so the element takes the button's
            // minimum size.
            Dimension dim = getPreferredSize();
            setElementSize(dim);
            revalidate();
            // The page can be null before the element is placed, in which case location validation
            // is skipped.
            if (getPage() != null) 
                getPage().validateElementLocations();
        } finally {
            if (addOnProperties != null)
                addOnProperties.remove("publish.preview");
        }
        return true;
    }
        
    /**
     * Paints no background of its own, so only the child button is drawn.
     */
    public void paintComponent(Graphics g) {
    }

    public void setDataFrom(Element e) {
        super.setDataFrom(e);
        // The cast throws ClassCastException when e is not a StoreOrderElement.
        StoreOrderElement oe = (StoreOrderElement) e;
        buttonElement.setText(oe.buttonElement.getText());
    }
    
    private class OrderLayout extends ElementLayout {
        public void addLayoutComponent(String s, Component component) {}
    
        public void layoutContainer(Container container) {
            super.layoutContainer(container);
        }
    
        public Dimension minimumLayoutSize(Container parent) {
            return buttonElement.getMinimumSize();
        }
    
        public Dimension preferredLayoutSize(Container parent) {
            return buttonElement.getMinimumSize();
        }
    
        public void removeLayoutComponent(Component component) {}
    }      
    
    protected String getPopupMenuKey() {
        return "menu.context.store.order.actions";
    }

    public boolean isFormElement() {
        return false;
    }
    
    public void publish(PublishContext publishContext, PrintWriter out) {
        StoreProductElement root = Util.getTopLevelStoreProductElement(this);
        // If the unique ID of the enclosing product table is 7, formId becomes "Form7". It is
        // stored before super.publish, so it is already in the property set when publishing runs.
        String formID =  "Form" + publishContext.getUniqueID(root);
        getAddOnPropertySet().setProperty("formId", formID);
        
        super.publish(publishContext, out);
    }
    
    private SubmitButtonElement buttonElement;
}
