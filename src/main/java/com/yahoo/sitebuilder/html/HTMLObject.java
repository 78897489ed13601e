/*
 * Base type for laid-out HTML nodes. Each object caches its minimum and preferred widths on first
 * request, using subclass hooks to compute them. Its parent places it through position, which
 * reruns doLayout only when the width changes; every doLayout must end by calling setHeight.
 * Parent links let an object walk up to its enclosing pages and add up offsets into absolute
 * coordinates. Static helpers test whether HTML has visible text and turn a width attribute into
 * pixels.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.elements.Element;

import java.awt.Point;
import java.util.Set;

/**
 * This class defines classes representing basic HTML objects. These basic
 * objects correspond to HTML tags such as <br>, <img>, and <input>.
 */

abstract class HTMLObject {

  /**
   * -1 means "not yet computed" for the height and both cached widths; position resets height to
   * -1 whenever the width changes.
   */
  private int height = -1;
  private int width = -1;
  private int preferredWidth = -1;
  private int minimumwidth = -1;

  private int x, y;

  /**
   * Package-private so containers in this package can link the object in; getParent and every
   * upward walk start from this field.
   */
  HTMLContainer parent;

  private String name;
  private Set<Element.Feature> locked;

  private String htmlBefore;
  private String htmlInside;
  private String htmlAfter;

  public HTMLObject(Attributes attr) {
    this.name = attr.getName();
    this.locked = attr.getLocked();
    this.htmlBefore = attr.getHtmlBefore();
    this.htmlInside = attr.getHtmlInside();
    this.htmlAfter = attr.getHtmlAfter();
  }
  
  public HTMLContainer getParent() {
    return parent;
  }
  
  /**
   * Only ancestors are checked, never the object itself; returns the nearest enclosing page, or
   * null if the chain ends without one.
   */
  public HTMLPage getHTMLPage() {
    HTMLContainer parent = getParent();
    while (parent != null && !(parent instanceof HTMLPage)) {
      parent = parent.getParent();
    }

    return (HTMLPage)parent;
  }
  
  /**
   * Walks all the way to the root, so with nested pages the outermost wins: an object in page A
   * that sits inside page B returns B.
   */
  public HTMLPage getTopLevelHTMLPage() {
    HTMLContainer parent = getParent();
    HTMLPage foundPage = null;
    while (parent != null) {
      if (parent instanceof HTMLPage) {
        foundPage = (HTMLPage)parent;
      }
      parent = parent.getParent();
    }

    return foundPage;
  }
  
  protected abstract int computeMinimumWidth();
  
  protected int computePreferredWidth(int availableSpace) {
    return getMinimumWidth();
  }
  
  /**
   * The first result is cached, so later calls ignore availableSpace: a first call with 500 fixes
   * the value even if a later call passes 300.
   */
  public final int getPreferredWidth(int availableSpace) {
    if (preferredWidth == -1) {
      preferredWidth = computePreferredWidth(availableSpace);
    }

    return preferredWidth;
  }

  /**
   * Cached the same way; a subclass that computes -1 would be recomputed on every call.
   */
  public final int getMinimumWidth() {
    if (minimumwidth == -1) {
      minimumwidth = computeMinimumWidth();
    }

    return minimumwidth;
  }
  
  public boolean isEmpty() {
    return false;
  }
  
  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
  
  /**
   * Positions are relative to the parent, so each ancestor's offset is added. A child at (5,10) in
   * a row at (0,40) in a page at (0,0) gives (5,50).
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
  
  /**
   * Moving without a width change keeps the old height and skips layout. The height is cleared
   * before doLayout so a stale value cannot survive it.
   */
  public void position(int x, int y, int width) {
    this.x = x;
    this.y = y;
    if (width != this.width) {
      this.width = width;
      this.height = -1;
      doLayout();
    }
  }

  public abstract void doLayout();

  protected void setHeight(int height) {
    // Checked only when assertions are enabled; otherwise any value is stored.
    assert height != -1 : "height has not been computed";

    this.height = height;
  }
  
  /**
   * Scans characters outside <...> and returns true at the first non-whitespace one, so "<b> </b>"
   * gives false and "<b>x</b>" gives true. An unclosed '<' hides everything after it.
   */
  static boolean containsText(String html) {
    if (html.length() == 0) {
      return false;
    }
    
    boolean inTag = false;
    
    for (int i = 0; i < html.length(); i++) {
      char c = html.charAt(i);
      if (c == '<') {
        inTag = true;
      }
      else if (c == '>') {
        inTag = false;
      }
      else if (!inTag) {
        if (!(c == ' ' || c == '\t' || c == '\r' || c == '\n')) {
          return true;
        }
      }
    }

    return false;
  }
  
  /**
   * "50%" with 600 available gives 300, truncated toward zero. A plain integer is returned as is,
   * ignoring availableSpace. Anything unparsable, on either path, yields 100.
   */
  static int computeWidth(String width, int availableSpace) {
    // Try to parse the width as a percentage
    if (width.endsWith("%")) {
      try {
        float percent = Float.parseFloat(width.substring(0, width.length() - 1));
        return (int)((percent / 100.0f) * availableSpace);
      } catch (NumberFormatException e) {
        return 100;
      }
    } else {
      try {
        int widthValue = Integer.parseInt(width);
        return widthValue;
      } catch (NumberFormatException e) {
        // If the width is something like "1*", just return 100
        return 100;
      }
    }
  }

  public String getHtmlBefore() {
    return htmlBefore;
  }
  public String getHtmlInside() {
    return htmlInside;
  }

  public String getHtmlAfter() {
    return htmlAfter;
  }
  public void setHtmlAfter(String after) {
    this.htmlAfter = after;
  }

  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  
  public Set<Element.Feature> getLocked() {
    return locked;
  }
  public void setLocked(Set<Element.Feature> locked) {
    this.locked = locked;
  }

  
  public String toString() {
    StringBuffer result = new StringBuffer(getClass().getName());
    result.append("[x=");
    result.append(getX());
    result.append(", y=");
    result.append(getY());
    result.append(", width=");
    result.append(getWidth());
    result.append(", height=");
    result.append(getHeight());
    result.append("]");
    return result.toString();
  }
}
