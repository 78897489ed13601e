/*
 * Enables an action when a store product element can be reached from the current selection or edit
 * focus, and keeps that element for subclasses.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Component;

import javax.swing.SwingUtilities;

public abstract class AbstractStoreProductAction extends AbstractTableCellAction {
    private StoreProductElement storeProductElement;

    public AbstractStoreProductAction( SiteBuilderWindow window, String key ) {
        super(window, key);
    }
    
    @Override
    public void selectedElementsChanged( Element[] elements ) {
         // Checks three cases in order: a single selected store product element, an active
         // container that is one itself, or a table cell whose nearest StoreProductElement
         // ancestor is used. getAncestorOfClass gives null when there is no such ancestor, which
         // disables the action. The superclass table handling is not called here.
         if (elements != null && elements.length == 1 && elements[0] instanceof StoreProductElement) {
            storeProductElementSelected((StoreProductElement)elements[0]);
        } else if (getActiveElementContainer() != null && getActiveElementContainer() instanceof StoreProductElement) {
            storeProductElementSelected((StoreProductElement)getActiveElementContainer());
        } else if ((getActiveElementContainer() instanceof TableElement.TableCell)) {
            storeProductElementSelected((StoreProductElement)SwingUtilities.getAncestorOfClass(
                StoreProductElement.class, (Component)getActiveElementContainer()));
        } else {
            storeProductElementSelected(null);
        }

       
    }
    
    /**
     * Stores the element and enables the action only when it is non-null.
     */
    public void storeProductElementSelected( StoreProductElement storeProductElement ) {
        this.storeProductElement = storeProductElement;
        setEnabled(storeProductElement != null);
    }
    
    public StoreProductElement getSelectedStoreProductElement() {
        return storeProductElement;
    }
}
