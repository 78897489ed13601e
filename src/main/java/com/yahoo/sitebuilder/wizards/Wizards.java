/*
 * Provides static entry points that build a ProcessingEngine from a property key, a mapping, a
 * wizard property URL and a global map, and then have it publish a template archive from a URL.
 * The overloads differ only in the smart-template flag, an optional completion listener, and
 * whether the engine class is chosen by reflection. getPropertySet assembles the layered lookup
 * used for wizard text: template properties, then application messages, over an empty base map.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Wizards {

    /**
     * Same as the full overload with isSmartTemplate set to false.
     */
    public static void publish(String propertyKey, String mapping,
            URL wizardPropertyURL,
            URL templateZipURL, Map<String, Object> globalMap)
            throws IOException {
        publish(propertyKey, mapping, wizardPropertyURL, templateZipURL,
                globalMap, false);
    }

    public static void publish(String propertyKey, String mapping,
            URL wizardPropertyURL,
            URL templateZipURL, Map<String, Object> globalMap,
            boolean isSmartTemplate)
            throws IOException {
        ProcessingEngine pe =
                new ProcessingEngine(propertyKey, mapping, wizardPropertyURL,
                        globalMap, isSmartTemplate);
        pe.publish(templateZipURL);
    }

    public static void publish(
            String propertyKey,
            String mapping,
            URL wizardPropertyURL,
            URL templateZipURL,
            Map<String, Object> globalMap,
            boolean isSmartTemplate,
            WizardCompletionListener wizardCompletionListener)
            throws IOException {
        ProcessingEngine pe =
                new ProcessingEngine(propertyKey, mapping, wizardPropertyURL,
                        globalMap, isSmartTemplate);
        pe.publish(templateZipURL, wizardCompletionListener);
    }

    /**
     * The given class needs a public (String, String, URL, Map) constructor; it is passed no
     * smart-template flag. Any failure, including an IOException from publish, is reported through
     * Util.reportException instead of being thrown.
     */
    public static void publish(String propertyKey, String mapping,
            URL wizardPropertyURL,
            URL templateZipURL, Map<String, Object> globalMap,
            Class processingEngine) throws IOException {
        try {
            Constructor constructor =
                    processingEngine.getConstructor(new Class[] {
                            String.class, String.class,
                            URL.class, Map.class
                    });
            ProcessingEngine pe =
                    (ProcessingEngine)
                            constructor.newInstance(
                                    new Object[] {
                                            propertyKey, mapping,
                                            wizardPropertyURL, globalMap
                                    });
            pe.publish(templateZipURL);
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }

    /**
     * Template properties are added under the "wizards." prefix only when a URL is given, and
     * application messages are always added under "message.". The empty MapPropertySet serves as
     * the base set for everything else.
     */
    public static PropertySet getPropertySet(
            String mapping, URL wizardPropertyURL) {
        CompositePropertySet compositePropertySet =
                new CompositePropertySet();
        if (wizardPropertyURL != null) {
            compositePropertySet.addPropertySet("wizards.",
                    getTemplatePropertySet(wizardPropertyURL));
        }
        compositePropertySet.addPropertySet("message.",
                Util.getMessagePropertySet());
        compositePropertySet.setBasePropertySet(new MapPropertySet());

        return compositePropertySet;
    }

    /**
     * Loads the properties file at the URL into a map and exposes it under "message.". On an
     * IOException the error is reported and an empty composite set is returned.
     */
    private static PropertySet getTemplatePropertySet(URL url) {
        CompositePropertySet result = new CompositePropertySet();
        try {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.putAll(Util.loadProperties(url.openConnection()
                    .getInputStream()));
            result.addPropertySet("message.", new MapPropertySet(properties));
        } catch (IOException ex) {
            Util.reportException(ex);
        }
        return result;
    }
}
