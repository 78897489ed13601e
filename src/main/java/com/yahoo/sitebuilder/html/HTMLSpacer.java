/*
 * Blank space of fixed size. Both widths come from the given width and the layout height from the
 * given height while isMeaningful is true; a subclass returning false collapses it to zero by
 * zero.
 */
package com.yahoo.sitebuilder.html;

/**
 * A rectangular blank space of fixed size.
 *
 */
class HTMLSpacer extends HTMLObject {
  int width;
  int height;

  public HTMLSpacer(int width, int height, Attributes attr) {
    super(attr);
    this.width = width;
    this.height = height;
  }

  protected boolean isMeaningful() {
    return true;
  }

  protected int computeMinimumWidth() {
    if (isMeaningful()) {
      return width;
    } else {
      return 0;
    }
  }
  
  protected int computePreferredWidth(int availableSpace) {
    return getMinimumWidth();
  }
  
  public void doLayout() {
    if (isMeaningful()) {
      setHeight(height);
    } else {
      setHeight(0);
    }
  }
  
}
