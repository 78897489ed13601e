package com.yahoo.sitebuilder.html;

import java.util.HashMap;
import java.util.Map;

/**
 * HTMLCode represents a run of code.
 */
class HTMLCode extends HTMLObject {
    private String html;
    private Map<String, String> properties;

    /**
     * Creates code HTML.
     *
     * @param   properties properties for the code HTML
     * @param   html value for the code HTML
     * @param   attributes attributes for the code HTML
     */
    public HTMLCode(Map<String, String> properties, String html, Attributes attributes) {
        super(attributes);
        // A null map is replaced by an empty one so getProperty never dereferences null.
        this.properties = properties!=null ? properties : new HashMap<String, String>();
        this.html = html;
    }

    public String getHTML() {
        return this.html;
    }

    public String getProperty(String key) {
        return (String)this.properties.get(key);
    }

    public String getOverflow() {
        String value = getProperty("overflow");
        if (value!=null) {
            // One leading and one trailing quote are stripped independently: "\"auto\"" and
            // "\"auto" both become "auto". A missing key returns null.
            if (value.startsWith("\"")) value = value.substring(1);
            if (value.endsWith("\"")) value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    protected int computeMinimumWidth() {
        return 0;  // Always a zero-size "layout element."
    }

    protected int computePreferredWidth(int available) {
        return getMinimumWidth();
    }

    public void doLayout() {
        setHeight(0);  // Always a zero-size "layout element."
    }
}
