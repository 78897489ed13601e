/*
 * A named tree node for a store category that records a type for each field name, keeps a sorted
 * set of products, and can search its own subtree for a product by ID. Equality and hashing both
 * go through toString, which returns the name, so two categories with the same name count as
 * equal. Products given to addProduct go into a private map and are not added as tree children, so
 * getProductByID only finds products that are actual nodes below this one.
 */
package com.yahoo.sitebuilder.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;

public class StoreCategory extends DefaultMutableTreeNode {

	public static final String IMAGE_TYPE = "image";
	public static final String ORDERABLE_TYPE = "orderable";
	public static final String YES_NO_TYPE = "yes-no";
	public static final String NUMBERS_TYPE = "numbers";
	public static final String NUMBER_TYPE = "number";
	public static final String POSITIVE_INTEGER_TYPE = "positive-integer";
	
    /**
     * Also the toString value, so it drives equals and hashCode.
     */
    private String name;
    private HashMap<String, FieldType> fields = new HashMap<String, FieldType>();
    private SortedMap<String, StoreProduct> products;

    public StoreCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }
    
    /**
     * Collects the names whose recorded type is FieldType.image, in HashMap order, which is
     * unspecified; with no image fields the result is an empty array.
     */
    public synchronized String[] getImageFields() {
        ArrayList<String> imageFields = new ArrayList<String>();
        for (Map.Entry<String, FieldType> i : fields.entrySet()) {
            FieldType value = i.getValue();
            if (value == FieldType.image) {
                imageFields.add(i.getKey());
            }
        }
        return imageFields.toArray(new String[imageFields.size()]);
    }

    /**
     * A second call with the same key replaces the earlier type.
     */
    public void setField(String key, FieldType type) {
        fields.put(key, type);
    }
    
    public FieldType getField(String key) {
        return fields.get(key);
    }

    @Override
    public boolean equals(Object o) {
        if (o != null) {
            return toString().equals(o.toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        String text = toString();
        return text == null ? 0 : text.hashCode();
    }

    public void addProduct(StoreProduct product) {
        // The map is created on the first add; products are keyed by their string form, so a
        // product with the same text replaces the earlier one, and values come back in
        // alphabetical key order.
        if (products == null) {
            products = new TreeMap<String, StoreProduct>();
        }
        products.put(product.toString(), product);
    }

    public Collection<StoreProduct> getProducts() {
        if (products == null) {
            // Until a product is added this returns a shared empty list; afterwards, a read-only
            // view of the map's values.
            return Collections.EMPTY_LIST;
        }
        return Collections.unmodifiableCollection(products.values());
    }
    
    public synchronized StoreProduct getProductByID(String productID) {
        // A null or blank ID returns null without walking the tree.
        if (productID == null || productID.trim().length() == 0) {
            return null;
        }
        // The walk is postorder, children before parents, so the first StoreProduct with a
        // matching ID deepest in the tree wins and this node is visited last.
        Enumeration e = depthFirstEnumeration();
        while (e.hasMoreElements()) {
            Object node = e.nextElement();
            if (node instanceof StoreProduct) {
            	StoreProduct result = (StoreProduct) node;
                if (result.getID().equals(productID)) {
                    return result;
                }
            }
        }
        return null;
    }
}
