/*
 * A product field made of named options instead of a single value. Options are kept sorted by
 * name, and an option with an existing name replaces the earlier one. getValue always throws, so
 * callers must use getOptions or getOption.
 */
package com.yahoo.sitebuilder.store;

import java.util.Collection;
import java.util.Collections;
import java.util.TreeMap;

public class StoreOptionField extends StoreProductField {

    private TreeMap<String, Option> options = new TreeMap<String, Option>();

    public StoreOptionField(String name) {
        super(name);
    }

    synchronized void addOption(Option option) {
        options.put(option.getName(), option);
    }

    public synchronized Collection<Option> getOptions() {
        return Collections.unmodifiableCollection(options.values());
    }
    
    public synchronized Option getOption(String key) {
        return options.get(key);
    }

    public Object getValue() {
        throw new UnsupportedOperationException("getValue is not supported.  Call getOptions instead");
    }
}
