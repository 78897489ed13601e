package com.yahoo.sitebuilder.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * A property set kept in a map. Any name may be set; reading a name that was never set gives
 * null.
 */
public class MapPropertySet implements PropertySet
{
    private Map<String, Object> properties;

    /**
     * Creates an empty set.
     */
    public MapPropertySet()
    {
        this(new HashMap<String, Object>());
    }

    /**
     * Creates a set backed by the given map: the set reads the map as it is at each call, and
     * writes go into the map.
     *
     * @param properties the map holding the properties
     */
    public MapPropertySet(Map properties)
    {
        if (properties == null) throw new NullPointerException();
        this.properties = properties;
    }

    /**
     * Returns the value of the property, or null if it is not set.
     */
    public Object getProperty(String key)
    {
        if (key == null) throw new NullPointerException();
        return properties.get(key);
    }

    /**
     * Sets the value of the property; null is stored as a value.
     */
    public void setProperty(String key, Object value)
    {
        if (key == null) throw new NullPointerException();
        properties.put(key, value);
    }

    public String toString()
    {
        return getClass().getName() + properties.toString();
    }
}
