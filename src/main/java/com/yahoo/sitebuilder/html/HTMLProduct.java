package com.yahoo.sitebuilder.html;

import java.awt.Color;

/**
 *
 * This class is the same as HTMLTable, except it is created for a product
 * and carries the product's ID.
 *
 */

class HTMLProduct extends HTMLTable {

  // The ID of this product
  private String productId;

  // Form settings
  private String formAction;
  private String formMethod;
  private String formConfirmPage;
  private String formErrorPage;

  public HTMLProduct(int specifiedWidth, int specifiedHeight, int cellSpacing,
                     int borderStyle, int borderSize, Color borderColor,
                     String productId, Attributes attr) {
    super(true, specifiedWidth, specifiedHeight, cellSpacing, borderStyle, borderSize,
          borderColor, attr);

    this.productId = productId;
  }

  public String getProductId() {
    return productId;
  }
}
