package com.yahoo.sitebuilder.properties;

/**
 * Property set interface that makes named properties available to callers.
 */
public interface PropertySet
{
    /**
     * Get value of named property.
     *
     * @param  key  name of property to get
     *
     * @return  value of property
     *
     * @throws  NullPointerException
     * @throws  UnsupportedPropertyException if property does not exist
     */
    Object getProperty(String key);

    /**
     * Set value of named property.
     *
     * @param  key  name of property to set
     * @param  value new value of property
     *
     * @throws  NullPointerException
     * @throws  UnsupportedPropertyException if property does not exist
     * @throws  InvalidPropertyValueException if value is not allowed for property
     */
    void setProperty(String key, Object value);
}
