package com.yahoo.sitebuilder.properties;

/**
 * Thrown when a property of a property set cannot be read or written. It is unchecked, as
 * property sets are used through the plain PropertySet interface.
 */
public class PropertySetException extends RuntimeException {

    /**
     * @param message the description of the failure, usually naming the property
     */
    public PropertySetException(String message) {
        super(message);
    }
}
