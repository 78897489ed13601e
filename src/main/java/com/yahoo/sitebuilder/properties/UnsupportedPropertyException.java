package com.yahoo.sitebuilder.properties;

/**
 * Thrown when a property set has no property of the given name.
 */
public class UnsupportedPropertyException extends PropertySetException {

    /**
     * @param propertyName the name of the property
     */
    public UnsupportedPropertyException(String propertyName) {
        super("unsupported property: " + propertyName);
    }
}
