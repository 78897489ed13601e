package com.yahoo.sitebuilder.properties;

/**
 * Thrown when a property that can only be read is written.
 */
public class ReadOnlyPropertyException extends PropertySetException {

    /**
     * @param propertyName the name of the property
     */
    public ReadOnlyPropertyException(String propertyName) {
        super("read-only property: " + propertyName);
    }
}
