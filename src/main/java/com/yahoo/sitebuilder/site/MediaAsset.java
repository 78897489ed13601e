package com.yahoo.sitebuilder.site;

/**
 * An audio or video file of the site, shown on pages by a media element.
 */
public interface MediaAsset extends Asset {
}
