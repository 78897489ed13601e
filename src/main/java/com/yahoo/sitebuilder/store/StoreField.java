package com.yahoo.sitebuilder.store;

/**
 * A store product field holding a single value, as read from the catalog.
 */
public class StoreField extends StoreProductField {
    /**
     * The value as read from the catalog; subclasses format it in getValue.
     */
    protected Object value;

    /**
     * @param name the field's name in the catalog
     * @param value the value read from the catalog, usually a String
     */
    public StoreField(String name, Object value) {
        super(name);
        this.value = value;
    }

    /**
     * Returns the catalog value unchanged.
     */
    public Object getValue() {
        return value;
    }
}
