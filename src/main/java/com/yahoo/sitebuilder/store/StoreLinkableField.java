/*
 * A StoreField that always reports itself as linkable.
 */
package com.yahoo.sitebuilder.store;

public class StoreLinkableField extends StoreField {

    public StoreLinkableField(String name, Object value) {
        super(name, value);
    }

    public boolean isLinkable() {
        return true;
    }
}
