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
    return createDummy().getWidth();
  }
  
  protected int computePreferredWidth(int availableSpace) {
    return computeMinimumWidth();
  }
  
  public void doLayout() {
    setHeight(createDummy().getHeight());
  }

  /** A throwaway SelectElement set up as the importer sets up the real one, to measure it. */
  private SelectElement createDummy() {
    SelectElement dummy = new SelectElement();
    dummy.setOptions(options);
    dummy.setMultiple(multiple);
    dummy.setRowCount(size);
    return dummy;
  }
}
