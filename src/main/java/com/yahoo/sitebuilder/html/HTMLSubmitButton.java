/*
 * Submit button sized by measuring a fresh SubmitButtonElement that holds the button's text. Its
 * width serves as both minimum and preferred width, and its height is set in doLayout.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.SubmitButtonElement;

import java.awt.Dimension;

/**
 * This class defines the submit button for a page.
 *
 */

class HTMLSubmitButton extends HTMLObject {
  private String value;

  public HTMLSubmitButton(String name, String value, Attributes attr) {
    super(attr);
    this.setName(name);
    // A null value falls back to the Util.msg text for the browser-default key.
    this.value = (value != null) ? value : Util.msg("submit.button.browser.default");
  }

  public String getValue() {
    return value;
  }

  protected int computeMinimumWidth() {
    SubmitButtonElement e = new SubmitButtonElement();
    e.setText(value);
    Dimension d = e.getPreferredSize();
    return d.width;
  }
  
  protected int computePreferredWidth(int availableSpace) {
    return getMinimumWidth();
  }
  
  public void doLayout() {
    SubmitButtonElement e = new SubmitButtonElement();
    e.setText(value);
    Dimension d = e.getPreferredSize();
    setHeight(d.height);
  }
}
