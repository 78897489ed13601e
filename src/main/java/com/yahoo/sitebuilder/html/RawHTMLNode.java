/*
 * Holds a fragment of HTML as an uninterpreted string together with a string property map, and
 * prints as that fragment.
 */
package com.yahoo.sitebuilder.html;

import java.util.HashMap;
import java.util.Map;

class RawHTMLNode extends AbstractNode {
    private String html;

    private Map<String, String> properties;

    public RawHTMLNode(String html) {
        this(new HashMap<String, String>(), html);
    }

    public RawHTMLNode(Map<String, String> properties, String html) {
        this.html = html;
        // A null map becomes an empty one, so getProperties never answers null. A non-null map is
        // kept as the same instance rather than copied, so later changes made through either
        // reference are shared.
        this.properties = (properties == null) ? new HashMap<String, String>() : properties;
    }

    public String getHTML() {
        return html;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return getHTML();
    }
}
