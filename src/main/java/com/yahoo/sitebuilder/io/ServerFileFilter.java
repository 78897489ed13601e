package com.yahoo.sitebuilder.io;

/**
 * Chooses which server files to keep from a listing.
 *
 * @see ServerFile#filter(ServerFile[], ServerFileFilter)
 */
public interface ServerFileFilter {

    /**
     * Returns true to keep the file.
     */
    public boolean accept(ServerFile file);
}
