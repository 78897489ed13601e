/*
 * A page is a column that holds page-wide settings (title, colors, font, form and message data)
 * and stacks its non-layer children top to bottom inside its x and y margins. Its minimum and
 * preferred widths add both x margins to the column's value and never fall below minimumWidth. Its
 * laid-out height never falls below minimumHeight. Children recorded with setLayer are skipped by
 * doLayout and are not positioned there. The page keeps its own before, inside and after HTML
 * strings, which the overridden getters return in place of the base values.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.util.HashSet;
import java.util.Set;

/**
 * This class defines HTML pages.
 */

class HTMLPage extends HTMLColumn {

  // Page-level settings
  private String title;
  private String keywords;
  private String author;
  private String backgroundColor;
  private String backgroundURL;
  private ImageAsset backgroundAsset;
  private SoundAsset backgroundSoundAsset;
  private boolean backgroundSoundLoop;
  private String textColor;
  private String linkColor;
  private String vlinkColor;
  /**
   * Font defaults apply until setFontFamily or setFontSize replaces them.
   */
  private String fontFamily = "Times New Roman"; // set default font
  private int fontSize = 16;          // set default font size
  private int maxTemplateID = 0;

  // Flag to indicate that the page's HTML is trusted
  private boolean trusted;

  // The template this page is based on
  private PageAsset baseTemplate;

  // Whether the page is centered
  private boolean centered;

  // Horizontal and vertical margins from the edge of the page
  private int xMargin;
  private int yMargin;

  // HTML code before, inside, and after the page content
  private String htmlBefore;
  private String htmlInside;
  private String htmlAfter;

  // Form information
  private String formAction;
  private String formMethod;
  private String formEmail;
  private String formConfirmPage;
  private String formErrorPage;

  // Children of this page that are layers
  private Set layers = new HashSet();

  /**
   * Floors for the computed width and the laid-out height. Both are replaced together by
   * setMinimumSize.
   */
  private int minimumWidth = 760;
  private int minimumHeight = 3000;

  // Key of the template this page is based on
  private String templateKey;

  // Flag to indicate that this page is a message
  private boolean message;

  // The priority, expiration, and the conditions if this page is a message
  private int messagePriority;
  private long messageExpiration;
  /**
   * Starts as an empty array, so getMessageConditions returns null only if null was passed to
   * setMessageConditions.
   */
  private int[] messageConditions = new int[0];

  /**
   * Built from a fresh Attributes, so the base name, locked set and HTML strings come from its
   * defaults.
   */
  public HTMLPage() {
    super(new Attributes());
  }

  public boolean isTrusted() {
    return trusted;
  }

  public void setTrusted(boolean trusted) {
    this.trusted = trusted;
  }

  public PageAsset getBaseTemplate() {
    return baseTemplate;
  }

  public void setBaseTemplate(PageAsset baseTemplate) {
    this.baseTemplate = baseTemplate;
  }

  public boolean isCentered() {
    return centered;
  }

  public void setCentered(boolean cent) {
    this.centered = cent;
  }

  public int getXMargin() {
    return xMargin;
  }
  public void setXMargin(int xMargin) {
    this.xMargin = xMargin;
  }
  public int getYMargin() {
    return yMargin;
  }
  public void setYMargin(int yMargin) {
    this.yMargin = yMargin;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getKeywords() {
    return keywords;
  }

  public void setKeywords(String keywords) {
    this.keywords = keywords;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(String color) {
    this.backgroundColor = color;
  }

  public String getBackgroundURL() {
    return backgroundURL;
  }
  public void setBackgroundURL(String URL) {
    this.backgroundURL = URL;
  }

  public ImageAsset getBackgroundAsset() {
    return backgroundAsset;
  }
  public void setBackgroundAsset(ImageAsset asset) {
    this.backgroundAsset = asset;
  }

  public SoundAsset getBackgroundSoundAsset() {
    return backgroundSoundAsset;
  }
  public void setBackgroundSoundAsset(SoundAsset asset) {
    this.backgroundSoundAsset = asset;
  }
  public boolean getBackgroundSoundLoop() {
    return backgroundSoundLoop;
  }
  public void setBackgroundSoundLoop(boolean backgroundSoundLoop) {
    this.backgroundSoundLoop = backgroundSoundLoop;
  }

  public String getTextColor() {
    return textColor;
  }

  public void setTextColor(String color) {
    this.textColor = color;
  }

  public String getLinkColor() {
    return linkColor;
  }

  public void setLinkColor(String color) {
    this.linkColor = color;
  }

  public String getVisitedLinkColor() {
    return vlinkColor;
  }

  public void setVisitedLinkColor(String color) {
    this.vlinkColor = color;
  }

  public String getFontFamily() {
    return fontFamily;
  }

  public void setFontFamily(String font) {
    this.fontFamily = font;
  }

  public int getFontSize() {
    return fontSize;
  }

  public void setFontSize(int size) {
    this.fontSize = size;
  }

  public int getMaxTemplateID() {
    return maxTemplateID;
  }

  public void setMaxTemplateID(int entries) {
    maxTemplateID = entries;
  }

  /**
   * Only records membership in the set, and adding the same object again keeps one entry. It does
   * not add the object as a child.
   */
  public void setLayer(HTMLObject l) {
    layers.add(l);
  }

  public boolean isLayer(HTMLObject l) {
    return layers.contains(l);
  }

  public String getFormAction() {
    return formAction;
  }
  public void setFormAction(String action) {
    this.formAction = action;
  }

  public String getFormMethod() {
    return formMethod;
  }
  public void setFormMethod(String method) {
    this.formMethod = method;
  }

  public void setFormEmail(String email) {
    this.formEmail = email;
  }
  public String getFormEmail() {
    return formEmail;
  }

  public void setFormConfirmPage(String cp) {
    this.formConfirmPage = cp;
  }
  public String getFormConfirmPage() {
    return formConfirmPage;
  }

  public void setFormErrorPage(String ep) {
    this.formErrorPage = ep;
  }
  public String getFormErrorPage() {
    return formErrorPage;
  }

  /**
   * Overrides the base getter, so reads come from this page's field, which is null until
   * setHtmlBefore is called.
   */
  public String getHtmlBefore() {
    return htmlBefore;
  }
  public void setHtmlBefore(String before) {
    this.htmlBefore = before;
  }

  public String getHtmlInside() {
    return htmlInside;
  }
  public void setHtmlInside(String inside) {
    this.htmlInside = inside;
  }

  public String getHtmlAfter() {
    return htmlAfter;
  }
  public void setHtmlAfter(String after) {
    this.htmlAfter = after;
  }

  /**
   * Widths are cached in HTMLObject, so a new minimum width changes nothing once getMinimumWidth
   * or getPreferredWidth has already run. The new height floor applies at the next doLayout.
   */
  public void setMinimumSize(int width, int height) {
    this.minimumWidth = width;
    this.minimumHeight = height;
  }

  /**
   * Both margins are added to the column's minimum, and the sum is raised to minimumWidth when it
   * falls short.
   */
  protected int computeMinimumWidth() {
    // Example: a column minimum of 600 with xMargin 20 gives 640, which is raised to 760 under the
    // default floor.
    return Math.max(super.computeMinimumWidth() + (xMargin * 2), minimumWidth);
  }

  /**
   * Example: a column preference of 900 with xMargin 10 gives 920, which stays above the 760
   * default floor.
   */
  protected int computePreferredWidth(int availableSpace) {
    return Math.max(super.computePreferredWidth(availableSpace) + (xMargin * 2), minimumWidth);
  }

  public void doLayout() {
    // Add in the margins on each side

    int y = yMargin;

    // Example: width 800, xMargin 20, yMargin 10 and two children 100 and 200 high. Each child
    // gets width 760, placed at y 10 and then 110, and the content ends at y 310.
    for (int i = 0; i < getChildCount(); i++) {
      HTMLObject child = getChild(i);
      if (!isLayer(child)) {
        child.position(xMargin, y, getWidth() - (xMargin * 2));
        y += child.getHeight();
      }
    }

    // Continuing the example, 310 plus the bottom margin 10 is 320, which is raised to the default
    // 3000.
    setHeight(Math.max(y + yMargin, minimumHeight));
  }
  
  public void setTemplateKey(String key) {
    this.templateKey = key;
  }

  public String getTemplateKey() {
    return templateKey;
  }

  public void setMessage(boolean b) {
    this.message = b;
  }

  public boolean isMessage() {
    return message;
  }

  public void setMessagePriority(int p) {
    this.messagePriority = p;
  }

  public int getMessagePriority() {
    return messagePriority;
  }

  public void setMessageExpiration(long e) {
    this.messageExpiration = e;
  }

  public long getMessageExpiration() {
    return messageExpiration;
  }

  /**
   * The array is stored as passed, not copied here.
   */
  public void setMessageConditions(int[] conditions) {
    this.messageConditions = conditions;
  }

  public int[] getMessageConditions() {
    return messageConditions;
  }
}
