package com.yahoo.sitebuilder.store;

/**
 * A named field of a store product, such as its name, price, picture or options.
 */
public abstract class StoreProductField {
    private String name;

    /**
     * @param name the field's name in the catalog
     */
    public StoreProductField(String name) {
        this.name = name;
    }

    /**
     * Returns the field's name in the catalog.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the field's name, as the product field lists show it and read it back.
     */
    public String toString() {
        return name;
    }

    /**
     * Returns the field's value as shown on a page, such as a String or an image asset.
     */
    public abstract Object getValue();

    /**
     * Returns true if a link can point to the field's value. Only linkable fields, such as
     * images, say so.
     */
    public boolean isLinkable() {
        return false;
    }
}
