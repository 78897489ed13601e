package com.yahoo.sitebuilder;

import java.util.Comparator;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box model that keeps elements in comparator order as they are added. Only addElement
 * sorts; inserting at an index bypasses the order.
 */
public class SortedComboBoxModel extends DefaultComboBoxModel {

    // Private
    private Comparator comparator = null;
    private Object defaultObject = null;


    /**
     * Constructor.
     */
    public SortedComboBoxModel() {
        this(null);
    }

    /**
     * Constructor.
     *
     * @param comp
     */
    public SortedComboBoxModel( Comparator comp ) {
        comparator = comp;

        // If no comparator is supplied, then use the string value of each object
        // as the basis of a comparator.
        if ( comparator == null ) {
            comparator = new Comparator() {
                public int compare(Object a, Object b) {
                    // The default order is by toString, so a null element throws.
                    return a.toString().compareTo(b.toString());
                }
            };
        }
    }

    /**
     * Override default add.
     *
     * @param anObject
     */
    public void addElement(Object anObject) {
        // Iterate through the items in this model, and find the first item that
        // the incoming object is less than.
        for ( int i = 0; i < getSize(); i++ ) {
            // Inserts before the first strictly greater element, so equal elements keep their
            // insertion order. For example, adding "b" to [a, b, c] places it at index 2.
            if ( comparator.compare(anObject, getElementAt(i)) < 0 ) {
                // Insert the object before this index, and exit the method
                super.insertElementAt(anObject, i);
                return;
            }
        }
        // If the object was not less than any existing items, then
        // add the object to the end of the list.
        super.addElement(anObject);
    }

    /**
     * Sets the supplied object as the default.  This means that the combo box will always attempt
     * to set this as the selected object.  If the object is not already stored in the list,
     * then this method will call addElement to add it.
     *
     * @param obj
     */
    public void setDefaultSelectedObject( Object obj ) {
        // The object is added only if no equal element is already present.
        if ( getIndexOf( obj ) < 0 ) {
            addElement( obj );
        }
        defaultObject = obj;
        selectDefaultObject();
    }

    /**
     * Sets the default object as the selected object for this combo box.
     */
    public void selectDefaultObject() {
        // The default is reselected only while it is still in the list.
        if ( defaultObject != null && getIndexOf(defaultObject) > -1 ) {
            super.setSelectedItem(defaultObject);
        }
    }
}
