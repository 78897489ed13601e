/*
 * Lays children left to right, wrapping to a new line when a child's minimum width exceeds the
 * space left. The row's height is the sum of its line heights plus its margins. Margins and
 * alignment come from the row's own Attributes.
 */
package com.yahoo.sitebuilder.html;

import java.awt.Insets;

/**
 * This class defines a single horizontal row of SiteObjects.
 *
 */

class HTMLRow extends HTMLContainer {
  private Attributes attributes;

  public HTMLRow(Attributes attr) {
    super(attr);
    this.attributes = (Attributes)attr.clone();
  }

  public void doLayout() {
    // Layout the SiteObjects within the row

    int curX = 0;
    int curY = 0;
    int curRowHeight = 0;

    Insets margins = getMargins();
    
    HTMLContainer parentObj = getParent();
    if (parentObj != null) {
      // Being the parent's first child drops the top margin, and being its last drops the bottom
      // one.
      if (parentObj.getChild(0) == this) {
        margins.top = 0;
      }
      if (parentObj.getChild(parentObj.getChildCount() - 1) == this) {
        margins.bottom = 0;
      }
    }
    
    curX += margins.left;
    curY += margins.top;
    
    int remainingSpace = getWidth() - margins.left - margins.right;

    int alignment = attributes.getHorizontalAlignment();
    
    // Alignment 2 keeps the row at the left margin; 0 centers it, anything else right-aligns it
    if (alignment != 2) {
      // Example: width 600 and margins 10 and 10 leave 580; a preferred width of 400 gives content
      // 380. Centered (0) puts curX at 10+200/2=110; any other value right-aligns it to
      // 10+200=210.
      int contentWidth = getPreferredWidth(remainingSpace) - margins.left - margins.right;
      if (remainingSpace > contentWidth) {
        int divisor = (alignment == 0) ? 2 : 1;
        curX = margins.left + (remainingSpace - contentWidth) / divisor;
      }
    }

    for (int i = 0; i < getChildCount(); i++) {
      HTMLObject item = getChild(i);

      // The item is moved to a new line at the left margin, so the alignment offset is not applied
      // to later lines.
      if (item.getMinimumWidth() > remainingSpace) {
        curX = margins.left;
        curY += curRowHeight;
        curRowHeight = 0;
        remainingSpace = getWidth() - margins.left - margins.right;
      }
      // Width is the item's preference clamped to between 0 and the space left on the line.
      int itemWidth = Math.max(0, Math.min(item.getPreferredWidth(remainingSpace),
                                           remainingSpace));
      item.position(curX, curY, itemWidth);
      curRowHeight = Math.max(curRowHeight, item.getHeight());
      remainingSpace -= itemWidth;
      curX += itemWidth;
    }

    setHeight(curY + curRowHeight + margins.bottom);
  }
  
  protected int computeMinimumWidth() {
    int maximum = 0;
    for (int i = 0; i < getChildCount(); i++) {
      maximum = Math.max(maximum, getChild(i).getMinimumWidth());
    }
    return maximum + getMargins().left + getMargins().right;
  }
  
  protected int computePreferredWidth(int availableSpace) {
    int total = 0;
    for (int i = 0; i < getChildCount(); i++) {
      total += getChild(i).getPreferredWidth(availableSpace);
    }
    return total + getMargins().left + getMargins().right;
  }
  
  public Insets getMargins() {
    return attributes.getMargins();
  }
  
  public boolean isEmpty() {
    return super.isEmpty() && getMargins().equals(new Insets(0, 0, 0, 0));
  }
}
