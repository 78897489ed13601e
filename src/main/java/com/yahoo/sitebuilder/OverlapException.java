package com.yahoo.sitebuilder;

import java.awt.Shape;

/**
 * Thrown when a page cannot be laid out for publishing because some of its elements overlap.
 * It carries the overlapping regions, so the page can show them to the user. It is a
 * PublishException because publishing a table stops on it (TableElement.publish).
 */
public class OverlapException extends PublishException {
    private Shape overlapRegions;

    /**
     * @param overlapRegions the regions where elements overlap, in the coordinates of the page
     */
    public OverlapException(Shape overlapRegions) {
        super("elements overlap at " + (overlapRegions == null ? null : overlapRegions.getBounds()));
        this.overlapRegions = overlapRegions;
    }

    /**
     * Returns the overlapping regions, in the coordinates of the page.
     */
    public Shape getOverlapRegions() {
        return overlapRegions;
    }
}
