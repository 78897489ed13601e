/*
 * Cart button image whose size is fixed at construction. Its minimum and preferred widths are the
 * given width, and doLayout sets the given height. The link and its target are read from
 * Attributes once in the constructor. The image assets are attached afterward through setters.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.site.ImageAsset;

import java.awt.Point;

/**
 * This class defines a button that links to the shopping cart
 *
 */

class HTMLStoreViewCart extends HTMLObject {
  private String src;
  private String link;
  private String linkTarget;
  private int width;
  private int height;
  private ImageAsset imageAsset;
  private String altText;
  private ImageAsset mouseOverImageAsset;

  public HTMLStoreViewCart(String src, String altText,
                           int width, int height, Attributes attr) {
    super(attr);
    this.src = src;
    this.altText = altText;
    this.width = width;
    this.height = height;
    // Read once here, so later changes to attr do not change the link this button reports.
    this.link = attr.getLinkString();
    this.linkTarget = attr.getLinkTarget();
  }

  public ImageAsset getImageAsset() {
    return imageAsset;
  }
  public void setImageAsset(ImageAsset imageAsset) {
    this.imageAsset = imageAsset;
  }

  public ImageAsset getMouseOverImageAsset() {
    return mouseOverImageAsset;
  }
  public void setMouseOverImageAsset(ImageAsset asset) {
    this.mouseOverImageAsset = asset;
  }

  public String getSrc() {
    return src;
  }
  public String getAltText() {
    return altText;
  }
  public String getLinkString() {
    return link;
  }
  public String getLinkTarget() {
    return linkTarget;
  }

  protected int computeMinimumWidth() {
    return width;
  }
  
  protected int computePreferredWidth(int availableSpace) {
    return getMinimumWidth();
  }
  
  public void doLayout() {
    setHeight(height);
  }
  
  /**
   * Same sum as the base method: adds each ancestor's x and y to this object's own relative
   * position.
   */
  public Point getAbsolutePosition() {
    int x = getX();
    int y = getY();
    
    HTMLContainer parent = getParent();

    while (parent != null) {
      x += parent.getX();
      y += parent.getY();
      parent = parent.getParent();
    }

    return new Point(x, y);
  }
  
}
