/*
 * Classifies a loaded page by which editor, and which editor version, last wrote it. The predicate
 * methods group these constants, and a boolean constructor argument flags the two Merlin kinds.
 */
package com.yahoo.sitebuilder.html;

public enum PageType {
    HTML, PAGEBUILDER, SITEBUILDER_CURRENT_VERSION, SITEBUILDER_OLDER_VERSION, SITEBUILDER_NEWER_VERSION,
    SITEBUILDER_MODIFIED, MERLIN_SITEBUILDER_CURRENT_VERSION(true), MERLIN_SITEBUILDER_MODIFIED(true);

    /**
     * True only for MERLIN_SITEBUILDER_CURRENT_VERSION and MERLIN_SITEBUILDER_MODIFIED; every
     * other constant uses the no-argument constructor, which passes false.
     */
    private boolean isMerlinPage = false;

    PageType() {
        this(false);
    }

    PageType(boolean isMerlin) {
        isMerlinPage = isMerlin;
    }

    /** returns true if the page was last modified by SiteBuilder **/
    public boolean wasLastModifiedBySiteBuilder() {
        // Older and newer SiteBuilder versions and PAGEBUILDER count here; only plain HTML and the
        // two MODIFIED kinds answer false.
        return (this != HTML) && (this != SITEBUILDER_MODIFIED)
                && (this != MERLIN_SITEBUILDER_MODIFIED);
    }

    public boolean wasLastModifiedByCurrentSiteBuilder() {
        return (this == PAGEBUILDER) || (this == SITEBUILDER_CURRENT_VERSION) || (this == MERLIN_SITEBUILDER_CURRENT_VERSION);
    }

    public boolean wasModifiedBySiteBuilder() {
        // Broader than wasLastModifiedBySiteBuilder because the MODIFIED kinds count too, so only
        // HTML answers false.
        return this != HTML;
    }

    public boolean isMerlinPage() {
        return isMerlinPage;
    }

    public boolean isPageBuilderPage() {
        return this == PAGEBUILDER;
    }
}
