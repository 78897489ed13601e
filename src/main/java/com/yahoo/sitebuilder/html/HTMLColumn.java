/*
 * Stacks its children top to bottom at the column's full width. The column is as wide as its
 * widest child.
 */
package com.yahoo.sitebuilder.html;

/**
 * HTMLColumn is a vertical arrangement of HTML objects.
 */
class HTMLColumn extends HTMLContainer {
    public HTMLColumn(Attributes attributes) {
        super(attributes);
    }

    protected int computePreferredWidth(int available) {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            // The widest child's preferred width wins; an empty column reports 0.
            width = Math.max(width, getChild(i).getPreferredWidth(available));
        }
        return width;
    }

    protected int computeMinimumWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            width = Math.max(width, getChild(i).getMinimumWidth());
        }
        return width;
    }

    public void doLayout() {
        int y = 0;
        for (int i = 0; i < getChildCount(); i++) {
            HTMLObject child = getChild(i);
            // Each child is placed at x 0 with the column's width, and the next child starts at
            // this one's bottom, e.g. heights 10 and 20 give y values 0 and 10 and a column height
            // of 30.
            child.position(0, y, getWidth());
            y += child.getHeight();
        }
        setHeight(y);
    }
}
