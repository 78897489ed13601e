/*
 * Routes property access across several property sets by key prefix. A key that starts with a
 * registered prefix such as style. has that prefix removed and is passed to the matching set. Any
 * other key goes to the base set, which is stored under the null map key. A base set must be
 * registered before unprefixed keys are read or written.
 */
package com.yahoo.sitebuilder.properties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Extend property sets to include other sets.
 */
public class CompositePropertySet implements PropertySet
{
    //**************************************************************************

    private Map<String,PropertySet> propertySets = new HashMap<String,PropertySet>();

    //**************************************************************************

    public void setBasePropertySet(PropertySet propertySet) {
        // The null key is reserved for the base set. findPropertySetPrefix skips it, so the base
        // set is reached only as the fallback.
        propertySets.put(null, propertySet);
    }

    //**************************************************************************

    /**
     * @param prefix must end with a period ('.')
     */
    public void addPropertySet(String prefix, PropertySet propertySet) {
        if (prefix == null) throw new NullPointerException();
        // The trailing period stops a prefix from matching a longer word: with prefix font., the
        // key fontSize is not routed to that set.
        if (!prefix.endsWith(".")) {
            throw new IllegalArgumentException("prefix must end with a period ('.')");
        }
        propertySets.put(prefix, propertySet);
    }

    //**************************************************************************

    protected String findPropertySetPrefix(String key) {
        // HashMap iteration order is unspecified, so when two registered prefixes both match a key
        // (for example a. and a.b.), which one is chosen is not fixed.
        Iterator<Map.Entry<String,PropertySet>> i = propertySets.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String,PropertySet> e = i.next();

            String prefix = e.getKey();
            if (prefix != null && key.startsWith(prefix)) return prefix;
        }
        return null;
    }

    //**************************************************************************

    public Object getProperty(String key) {
        if (key == null) throw new NullPointerException();
        String prefix = findPropertySetPrefix(key);
        if (prefix != null) key = key.substring(prefix.length());
        // Example: with set S registered under img., the key img.width reaches S as width. A key
        // that matches no prefix is passed unchanged to the base set.
        return propertySets.get(prefix).getProperty(key);
    }

    //**************************************************************************

    public void setProperty(String key, Object value) {
        if (key == null) throw new NullPointerException();
        String prefix = findPropertySetPrefix(key);
        if (prefix != null) key = key.substring(prefix.length());
        propertySets.get(prefix).setProperty(key, value);
    }

    //**************************************************************************

    public String toString() {
        return getClass().getName() + propertySets.toString();
    }
}
