package com.yahoo.sitebuilder.html;

/**
 * This class designates a radio button on a page
 *
 */

class HTMLRadioButton extends HTMLObject {
  private String name;
  private String value;
  private boolean checked;

  public HTMLRadioButton(String name, String value, boolean checked, Attributes attr) {
    super(attr);
    this.setName(name);
    this.value = value;
    this.checked = checked;
  }

  public String getValue() {
    return value;
  }

  public boolean isChecked() {
    return checked;
  }


  /**
   * A radio button is always 20 wide, whatever space is available, and doLayout() gives it the
   * matching height.
   */
  protected int computeMinimumWidth() {
    return 20;
  }
  
  protected int computePreferredWidth(int availableSpace) {
    return getMinimumWidth();
  }
  
  public void doLayout() {
    // Fixed 20-wide and 20-high size for a radio button
    setHeight(20);
  }
}
