/*
 * Exposes chosen JavaBean-style properties of an object through the PropertySet interface using
 * reflection. For each listed property name, the constructor finds a public getter (get or is
 * prefix) and an optional public setter that takes the getter's return type. It caches these
 * methods under the name as given, and getProperty and setProperty look them up and invoke them on
 * the wrapped object. Names that were not listed at construction are rejected as unsupported.
 */
package com.yahoo.sitebuilder.properties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Property set that provides properties for existing getters/setters.
 */
public class ReflectivePropertySet implements PropertySet
{
    //**************************************************************************

    private Object src;
    /**
     * Both maps are keyed by the property name exactly as passed to the constructor, not by its
     * capitalized form.
     */
    private Map<String,Method> getters = new HashMap<String,Method>();
    private Map<String,Method> setters = new HashMap<String,Method>();

    //**************************************************************************

    public ReflectivePropertySet(Object src, String... properties) {
        this.src = src;
        Class clazz = src.getClass();
        for (int i = 0; i < properties.length; i++) {
            // Only the first character is upper-cased: width becomes Width, giving getWidth,
            // isWidth and setWidth. An empty name makes charAt throw
            // StringIndexOutOfBoundsException.
            String propertyName = Character.toUpperCase(properties[i].charAt(0)) + properties[i].substring(1);

            // find getter for property
            Method getMethod;
            String getMethodName = "get" + propertyName;
            try {
                // try to find getter method
                getMethod = clazz.getMethod(getMethodName);
                if (!Modifier.isPublic(getMethod.getModifiers())) {
                    throw new IllegalArgumentException("get method is not public: " + getMethodName);
                }
                getters.put(properties[i], getMethod);

            } catch (NoSuchMethodException e) {
                // try to find boolean getter instead (is<PropertyName>)
                String isMethodName = "is" + propertyName;
                try {
                    // This is the fallback for boolean-style getters: isVisible is tried only when
                    // getVisible does not exist.
                    getMethod = clazz.getMethod(isMethodName);
                    if (!Modifier.isPublic(getMethod.getModifiers())) {
                        throw new IllegalArgumentException("get method is not public: " + isMethodName);
                    }
                    getters.put(properties[i], getMethod);

                } catch (NoSuchMethodException ex) {
                    // A property with neither kind of getter makes construction fail rather than
                    // being skipped.
                    throw new IllegalArgumentException("unable to find method " +
                                                       getMethodName + " (or " + isMethodName + ") in " +
                                                       src.getClass());
                }
            }

            // find setter for property
            try {
                String setMethodName = "set" + propertyName;
                // The setter must take exactly the getter's return type. A setter declared with
                // any other parameter type is not found, and the property becomes read-only.
                Method setMethod = clazz.getMethod(setMethodName, new Class[] { getMethod.getReturnType() });
                if (Modifier.isPublic(setMethod.getModifiers())) {
                  setters.put(properties[i], setMethod);
                }
            } catch (NoSuchMethodException e) {
                // setter is optional, ignore this exception
            }
        }
    }

  //**************************************************************************

    public Object getProperty(String key) {
        if (key == null) throw new NullPointerException();

        // get getter method
        Method getMethod = (Method) getters.get(key);
        if (getMethod == null) throw new UnsupportedPropertyException(key);

        // invoke getter
        try {
            // An exception thrown inside the getter arrives as an InvocationTargetException and is
            // rethrown wrapped in a RuntimeException.
            return getMethod.invoke(src);
        } catch (IllegalAccessException e) {
            throw new InternalError("can't happen: " + e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public void setProperty(String key, Object value) {
        if (key == null) throw new NullPointerException();

        // get getter method
        Method getMethod = (Method) getters.get(key);
        // A key with no getter is unsupported even for writing, while a key with a getter but no
        // setter is read-only; the two cases throw different exceptions.
        if (getMethod == null) throw new UnsupportedPropertyException(key);
        if (setters.get(key) == null) throw new ReadOnlyPropertyException(key);

        // invoke setter
        try {
            // The value is passed to the setter unchecked, so a value of the wrong type makes
            // invoke throw IllegalArgumentException rather than InvalidPropertyValueException.
            setters.get(key).invoke(src, new Object[] { value });
        } catch (IllegalAccessException e) {
            throw new InternalError("can't happen: " + e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
