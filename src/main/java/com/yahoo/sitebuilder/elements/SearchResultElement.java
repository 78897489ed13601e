package com.yahoo.sitebuilder.elements;

import java.util.Map;

/**
 * The core search result element that is a pair with a PersonalSiteSearchElement.
 */
public class SearchResultElement extends AddOnElement {
    /**
     * PersonalSiteSearchElement.addResultAddOn inserts this when a result page has none.
     */
    public SearchResultElement(String url) {
        this(url, null);
    }
    
    public SearchResultElement(String url, Map<String, Object> properties) {
        super(url, properties);
    }

}
