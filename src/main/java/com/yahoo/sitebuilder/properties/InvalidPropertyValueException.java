package com.yahoo.sitebuilder.properties;

/**
 * Thrown whenever an illegal value is given to a property.
 * Contains property name and illegal value.
 */
public class InvalidPropertyValueException extends PropertySetException {
  public InvalidPropertyValueException(String propertyName, Object value) {
    // The message reads "name: value", e.g. "width: -3". A null value shows as "null".
    super(propertyName + ": " + value);
  }
}
