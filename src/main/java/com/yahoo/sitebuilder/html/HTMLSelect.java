package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.elements.SelectElement;

/**
 * This class defines a select list on a page
 *
 */

class HTMLSelect extends HTMLObject {
  private SelectElement.Option[] options;
  private boolean multiple;
  private int size;
  private int groupID;

  public HTMLSelect(String name, SelectElement.Option[] options, int size, boolean multiple,
                    Attributes attr) {
    super(attr);
    this.setName(name);
    this.options = options;
    this.size = size;
    this.multiple = multiple;
  }

  public SelectElement.Option[] getOptions() {
    return options;
  }

  public boolean isMultiple() {
    return multiple;
  }

  public int getRowCount() {
    return size;
  }

  protected int computeMinimumWidth() {
    // A select list takes no space in the layout
    return 0;
  }
  
  protected int computePreferredWidth(int availableSpace) {
    return computeMinimumWidth();
  }
  
  /**
   * Height is zero as well, so a select list never pushes later items down in a row or page.
   */
  public void doLayout() {
    setHeight(0);
  }
}
