/*
 * A store add-on element bound to a store product through its productId property. Whenever it is
 * inserted, added to a page or opens its dialog, it looks up the enclosing StoreProductElement and
 * takes that product's id. Links resolve to site assets when an active site knows the path. Its
 * updateData(boolean) override does no work.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.store.StorePropertySetDialog;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Base class for all store elements which are AddOns and use the StorePropertySetDialog.
 */
public class StoreElement extends AddOnElement
{
    public StoreElement(String addOnUrl)
    {
        super(addOnUrl);        
    }
    
    public StoreElement(String addOnUrl, Map<String, ? extends Object> properties)
    {
        super(addOnUrl, properties);
    }
    
    /**
     * override base class method. I grab the product id from the StoreProductElement where the insertion is being done.
     */
    public void initialInsert()
    {
        // Finds the product in one of three ways: from the active container itself, from an
        // ancestor of a table cell, or from an ancestor of this element's parent. The assert fires
        // only with assertions enabled; otherwise a missing product silently skips the whole
        // insert.
        ElementContainer container = getWindow().getActiveElementContainer();
        StoreProductElement product = null;
        if (container instanceof StoreProductElement) 
        {
            product = (StoreProductElement) container;
        }
        else if (container instanceof TableElement.TableCell)
        {
            product = (StoreProductElement) SwingUtilities.getAncestorOfClass(
                    StoreProductElement.class, (Component) container);
        }
        else
        {
            product = (StoreProductElement) SwingUtilities.getAncestorOfClass(
                    StoreProductElement.class, getParent());
        }
        
        assert product != null : "Must insert a store tag into a store product";
        
        if (product != null)
        {
            // The id is set before the base insert, so the add-on properties already carry it.
            setProductId(product.getProductId());
            super.initialInsert();
        }
    }
    
    public String getProductId()
    {
        return (String) getAddOnPropertySet().getProperty("productId");
    }
    
    /**
     * Each change is followed by updateData, so the element refreshes with the new id.
     */
    public void setProductId(String productId)
    {
        getAddOnPropertySet().setProperty("productId", productId);
        updateData();
    }
    
    //== Overridden methods
    
    /**
     * override base class method
     */
    public boolean showPropertiesDialog()
    {
        // Reads the add-on's Dialog section and refreshes productId from the enclosing product, if
        // any, before the dialog opens. Returns false on cancel and after an IOException, which is
        // reported.
        try
        {
            String xml = getAddOnFileSection("Dialog");

            StoreProductElement product = (StoreProductElement) 
                SwingUtilities.getAncestorOfClass(StoreProductElement.class, this);

            if (product != null)
            {
                getAddOnPropertySet().setProperty("productId", product.getProductId());
            }
            
            boolean result = StorePropertySetDialog.show(
                    getDisplayName().replace('\n', ' '),
                    getCompositePropertySet(),
                    xml,
                    getProductId());
            
            if (!result)
            {
                return false;
            }
            return updateData();
        }
        catch (IOException e)
        {
            Util.reportException(e);
        }
        
        return false;
    }
    
    /**
     * A null or empty path gives no link. A path naming an asset of the active site uses that
     * asset's href. Otherwise, including when there is no active site, the href is built by
     * Importer from the raw string.
     */
    protected Link createLink(String linkString, String target)
    {
        if (linkString != null && !linkString.equals(""))
        {
            if (Site.getActiveSite() == null)
            {
                return new Link(Importer.createHREF(null, linkString), target);
            }
            
            Asset asset = Site.getActiveSite().getAsset(linkString);
            if (asset != null)
            {
                return new Link(asset.getHREF(), target);
            }
            
            return new Link(Importer.createHREF(null, linkString), target);
        }

        return null;
    }
    
    /**
     * Does nothing and always reports success.
     */
    public boolean updateData(boolean rawUpdateSize)
    {
        return true;
    }
    
    /**
     * override base class method
     */
    public boolean processAdd(Page page)
    {
        // The base add must succeed first. The element is then refused on pages inside a form that
        // is not a store product, with a warning. Inside a product with a different id, it adopts
        // that product's id only if the user accepts the product's insert warning; otherwise the
        // add fails.
        boolean result = super.processAdd(page);
        if (!result)
        {
            return result;
        }
        
        Container container = SwingUtilities.getAncestorOfClass(FormElement.class, page);
        if (container != null && !(container instanceof StoreProductElement))
        {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                    Util.msg("insert.storetag.form"),
                    Util.msg("warning"),                        
                    JOptionPane.WARNING_MESSAGE);
            
            result = false;
        }
        else
        {
            container = SwingUtilities.getAncestorOfClass(StoreProductElement.class, page);
            if (container != null)
            {
                StoreProductElement product = (StoreProductElement) container;
                if (!product.getProductId().equals(getProductId()))
                {
                    if (product.showInsertWarning())
                    {
                        setProductId(product.getProductId());
                    }
                    else
                    {
                        result = false;
                    }
                }
            }
        }
        
        return result;
    }
}
