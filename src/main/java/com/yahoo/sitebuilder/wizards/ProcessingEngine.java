/*
 * Fills a page built from an HTML template with the values in a property map. publish reads and
 * imports the HTML, then passes each of the page's elements to processElement, which picks a
 * handler by element type. Each handler looks up values by the element's name and rewrites text,
 * images, backgrounds, add-on settings or table contents. Handlers tag elements with client
 * properties (bounds, deletable, template), and table processing reads the deletable tag to drop
 * cell elements. After the walk the page's tags are cleared, its height is raised, and the final
 * steps run on the Swing event thread before the listener is told.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.elements.BackgroundElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.site.ExternalImageAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ProcessingEngine {
    /**
     * Taken from the active window when the engine is built, and passed to the importer and to
     * image imports as the parent for any dialogs they show.
     */
    protected Component dialogParent = Util.getActiveWindow();
    /**
     * Prefix for the second lookup tier in getPropertyValue, whereas templateDescriptor is what
     * publish stores on the page as its template key.
     */
    protected String templateKey;
    protected String templateDescriptor;
    /**
     * The engine's own HashMap copy of the caller's map, filled in the constructor, so later
     * changes to the caller's map do not reach it. Keys are element names, optionally with
     * suffixes such as ".link", ".width", ".fgcolor" or ".keep".
     */
    protected Map<String, Object> properties;
    protected Page page;
    protected boolean keepAll;

    /**
     * Client-property keys written by the handlers and all cleared by removeClientProperties;
     * DELETABLE decides whether processTableElement removes a cell element.
     */
    static final String DELETABLE = "deletable";
    static final String TEMPLATE = "template";
    static final String WIDTH = "width";
    static final String HEIGHT = "height";
    static final String X = "x";
    static final String Y = "y";

    /**
     * Same as the five-argument constructor with keepAll false.
     */
    public ProcessingEngine(String templateKey, String templateDescriptor, URL wizardPropertiesURL, Map<String, Object> properties) throws IOException {
        this(templateKey, templateDescriptor, wizardPropertiesURL, properties, false);
    }

    /**
     * When a URL is given its properties are read here; an I/O failure while opening or reading is
     * thrown to the caller.
     */
    public ProcessingEngine(String templateKey, String templateDescriptor, URL wizardPropertiesURL, Map<String, Object> properties, boolean keepAll) throws IOException {
        Properties wizardProperties = new Properties();
        if (wizardPropertiesURL != null) {
            try (InputStream in = wizardPropertiesURL.openConnection().getInputStream()) {
                wizardProperties.load(in);
            }
        }

        this.properties = new HashMap();
        this.properties.putAll(properties);
        this.templateKey = templateKey;
        this.templateDescriptor = templateDescriptor;
        this.keepAll = keepAll;
    }

    /**
     * Default completion step: the finished page is added to the application frame.
     */
    public void publish(URL html) throws IOException {
        publish(html, new WizardCompletionListener() {
            public void wizardComplete(final Page page) {
                ApplicationFrame.getInstance().addPage(page, true);
            }
        });
    }

    /**
     * The active site's local path becomes the import base URL, or null when no site is active.
     * Any IOException from reading or importing is reported and the method returns, so the
     * listener is not called.
     */
    public void publish(URL html, WizardCompletionListener listener) throws IOException {
        try {
            Site site = Site.getActiveSite();
            URL url;
            if (site != null) {
                url = Util.fileToURL(site.getLocalPath());
            } else {
                url = null;
            }
            // try-with-resources closes the reader before the page is processed.
            try (InputStreamReader reader = new InputStreamReader(html.openConnection().getInputStream())) {
                page = Importer.process(ImportContext.createLocalContext(), "", reader, url, null, 0, true, false, dialogParent);
            }
        } catch (IOException ex) {
            Util.reportException(ex);
            return;
        }

        publish(page, listener);
    }

    /**
     * Order matters: the template key is set, dummy peers are created, elements are processed,
     * tags are cleared, and only the deferred task removes the peers and notifies the listener.
     */
    public void publish(Page page, WizardCompletionListener listener) throws IOException {
        this.page = page;
        page.setTemplateKey(templateDescriptor);

        Util.createDummyPeers(page);

        Element[] elements = page.getElements();
        processListOfElements(elements);
        removeClientProperties(page);

        // The height is raised to at least 3000, so 1200 becomes 3000 while 4500 stays 4500.
        page.setSize(page.getWidth(), Math.max(page.getHeight(), 3000));

        // Tasks run on the event thread in queue order, so this one runs after any flatten tasks
        // queued by processTableElement, and the listener sees the flattened page.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                page.setModified(true);
                Util.removeDummyPeers(page);
                if (listener != null) {
                    listener.wizardComplete(page);
                }
            }
        });
    }

    /**
     * Returns the handler's result; backgrounds, store products and unknown types count as kept.
     * processListOfElements ignores the result, so removal depends only on the DELETABLE tag.
     */
    public boolean processElement(Element element) {
        boolean keep = true;
        if (element instanceof TextElement) {
            keep = processTextElement((TextElement) element);
        } else if (element instanceof PictureElement) {
            keep = processPictureElement((PictureElement) element);
        } else if (element instanceof BackgroundElement) {
            processBackgroundElement((BackgroundElement) element);
        } else if (element instanceof AddOnElement) {
            keep = processAddOnElement((AddOnElement) element);
        } else if (element instanceof StoreProductElement) {
            // store products are left as they are
            return true;
        } else if (element instanceof TableElement) {
            keep = processTableElement((TableElement) element);
        }
        return keep;
    }

    /**
     * Orders elements by descending y, then ascending x: (x=10, y=50) comes before (x=0, y=20),
     * and at equal y, x=5 comes before x=8.
     */
    protected Comparator getElementComparator() {
        return new Comparator() {
            public int compare(Object obj1, Object obj2) {
                Element e1 = (Element) obj1;
                Element e2 = (Element) obj2;

                if (e1.getY() > e2.getY()) {
                    return -1;
                } else if (e1.getY() == e2.getY()) {
                    if (e1.getX() < e2.getX()) {
                        return -1;
                    } else if (e1.getX() > e2.getX()) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 1;
                }
            }
        };
    }

    /**
     * Cells are walked column by column and null cells are skipped. Each cell's elements are
     * processed first, then those tagged deletable true are removed; untagged elements stay.
     * Always returns true.
     */
    protected boolean processTableElement(final TableElement table) {
        for (int x = 0; x < table.getColumnCount(); ++x) {
            for (int y = 0; y < table.getRowCount(); ++y) {
                final TableElement.TableCell cell = table.getTableCell(x, y);
                if (cell != null) {
                    Element[] elements = cell.getElements();
                    processListOfElements(elements);
                    for (int i = 0; i < elements.length; ++i) {
                        Boolean deletable = (Boolean) elements[i].getClientProperty(DELETABLE);
                        if (deletable != null && deletable.booleanValue()) {
                            cell.removeElement(elements[i]);
                        }
                    }
                }
            }
        }

        // Tables named "flatten" are dissolved: each cell's contents move onto the table's parent
        // and the table itself is removed. The moves and the removal are queued for the event
        // thread.
        if ("flatten".equals(table.getName())) {
            // The parent is read now, while the table is still attached, because the deferred task
            // removes the table from it.
            final Container parent = table.getParent();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    for (int x = 0; x < table.getColumnCount(); ++x) {
                        for (int y = 0; y < table.getRowCount(); ++y) {
                            final TableElement.TableCell cell = table.getTableCell(x, y);
                            if (cell != null) {
                                // Index 0 is taken each time because every pass removes that
                                // component from the cell, so the count falls to zero. Table text
                                // is replaced by a new TextElement carrying its data, while other
                                // components are moved as they are.
                                while (cell.getComponentCount() > 0) {
                                    Component c = cell.getComponent(0);
                                    if (c instanceof TableElement.TableText) {
                                        TextElement text = new TextElement();
                                        text.setDataFrom((TableElement.TableText) c);
                                        // The point is converted while c is still inside the cell,
                                        // since convertPoint needs its place in the hierarchy;
                                        // removal comes after.
                                        text.setLocation(SwingUtilities.convertPoint(c, 0, 0, parent));
                                        text.setSize(c.getSize());
                                        text.validate();
                                        cell.remove(c);
                                        parent.add(text);
                                    } else {
                                        c.setLocation(SwingUtilities.convertPoint(c, 0, 0, parent));
                                        if (c.getParent() != null) {
                                            c.getParent().remove(c);
                                        }
                                        parent.add(c);
                                    }
                                }
                            }
                        }
                    }
                    // The table is removed only after every cell has been emptied, and element
                    // locations are then revalidated for the whole page.
                    parent.remove(table);

                    page.validateElementLocations();
                }
            });
        }

        return true;
    }

    protected boolean processListOfElements(Element[] elements) {
        for (int i = 0; i < elements.length; ++i) {
            processElement(elements[i]);
        }
        return true;
    }

    /**
     * Records the bounds first. An unnamed element returns true with no DELETABLE tag, so a table
     * never removes it. Named elements return whether the main value came from a fallback tier,
     * not whether they are kept.
     */
    public boolean processTextElement(final TextElement e) {
        String elementName = e.getName();
        Rectangle bounds = e.getBounds();
        e.putClientProperty(WIDTH, new Integer(bounds.width));
        e.putClientProperty(HEIGHT, new Integer(bounds.height));
        e.putClientProperty(X, new Integer(bounds.x));
        e.putClientProperty(Y, new Integer(bounds.y));

        if (elementName == null || elementName.equals("")) {
            return true;
        }

        TemplateObject temp = getPropertyValue(elementName);
        String value = null;
        // Values that are not Strings count as absent, so the element is dropped unless a tag or
        // link keeps it.
        if (temp.obj instanceof String) {
            value = (String) temp.obj;
        }
        boolean shouldkeep = false;
        boolean templateDefault = temp.templateDefault;

        // Escaping comes first so the inserted <br> and &nbsp; are not escaped themselves.
        // Example: "a b\nc" becomes "a&nbsp;b<br>c".
        if (value != null && !value.equals("")) {
            // Escaping comes first so the inserted tags are not escaped.
            value = Util.htmlEncode(value);
            value = Util.changestr("\n", value, "<br>");
            value = Util.changestr(" ", value, "&nbsp;");
            shouldkeep = true;
        } else {
            shouldkeep = false;
        }

        // A deletable tag already on the element can force keeping: false means keep, whereas true
        // leaves the decision to the value.
        Boolean deletable = (Boolean) e.getClientProperty(DELETABLE);
        if (deletable != null) {
            shouldkeep = (!deletable.booleanValue() || shouldkeep);
        }

        StyledDocument document = e.getDocument();
        // The first character's attributes become the base style for the new text, and they are
        // copied only when the element is kept.
        javax.swing.text.Element element = document.getCharacterElement(0);
        AttributeSet attributeSet = element.getAttributes();

        SimpleAttributeSet current = new SimpleAttributeSet();

        if (shouldkeep) {
            Enumeration en = attributeSet.getAttributeNames();

            while (en.hasMoreElements()) {
                Object name = en.nextElement();
                current.addAttribute(name, attributeSet.getAttribute(name));
            }

            if (value != null) {
                final String finalValue = value;
                // invokeAndWait makes sure the text is in place before the attributes below are
                // applied to it.
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        e.setText(finalValue);
                        e.validate();
                    }
                });
            }

            // The colour is plain hex with no prefix, for example "FF0000" parses to 16711680,
            // which is red.
            String colorvalue = (String) getPropertyValue(elementName + ".fgcolor").obj;
            if (colorvalue != null) {
                int color = Integer.parseInt(colorvalue, 16);
                current.addAttribute(StyleConstants.Foreground, new Color(color));
            }
            if (elementName.equals("page_title.text")) {
                // The title gets the encoded value, so spaces arrive as &nbsp;.
                page.setTitle(value);
            }

        }

        // The link key is built by cutting the name at its first ".text", so "nav1.text" looks up
        // "nav1.link". A non-empty link attaches a Link attribute and forces the element to be
        // kept.
        if (elementName.indexOf(".text") != -1) {
            temp = getPropertyValue(elementName.substring(0, elementName.indexOf(".text")) + ".link");
            if (temp.obj instanceof String && !temp.obj.equals("")) {
                HREF href = new StaticHREF((String) temp.obj);
                current.addAttribute("TextElement.linkURL", new Link(href));
                shouldkeep = true;

                // This runs only when the looked-up text was an empty String, and the link URL is
                // then shown as the text.
                if (value != null && value.equals("")) {
                    value = (String) temp.obj;
                    final String finalValue = value;
                    Util.invokeAndWait(new Runnable() {
                        public void run() {
                            e.setText(finalValue);
                            e.validate();
                        }
                    });
                }
            } else {
                // Any value under "<base>.link.delete" drops the element; otherwise the copied
                // link attribute is removed so the template's link does not carry over.
                temp = getPropertyValue(elementName.substring(0, elementName.indexOf(".text")) + ".link" +".delete");
                if (temp.obj != null) {
                    shouldkeep = false;
                } else {
                    current.removeAttribute("TextElement.linkURL");
                }
            }
        }

        if (value != null) {
            // Passing false merges the attributes with the existing ones over the first
            // value.length() characters instead of replacing them.
            document.setCharacterAttributes(0, value.length(), current, false);
        }

        // DELETABLE is the inverse of the final keep decision, and TEMPLATE records whether the
        // main value came from a fallback tier.
        e.putClientProperty(DELETABLE, new Boolean(!shouldkeep));
        e.putClientProperty(TEMPLATE, new Boolean(templateDefault));

        if (value != null) {
            // After new text is set, the height is recomputed for the current width so the element
            // fits it.
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    e.setElementSize(e.getElementWidth(), e.getElementHeightForWidth(e.getElementWidth()));
                    e.validate();
                }
            });
        }

        return templateDefault;
    }

    public boolean processPictureElement(final PictureElement e) {
        String elementName = e.getName();
        Rectangle bounds = e.getBounds();
        e.putClientProperty(WIDTH, new Integer(bounds.width));
        e.putClientProperty(HEIGHT, new Integer(bounds.height));
        e.putClientProperty(X, new Integer(bounds.x));
        e.putClientProperty(Y, new Integer(bounds.y));

        if (elementName == null || elementName.equals("")) {
            e.putClientProperty(DELETABLE, new Boolean(false));
            e.putClientProperty(TEMPLATE, new Boolean(true));

            return true;
        }

        TemplateObject tempObj = getPropertyValue(elementName);
        String value = (String) tempObj.obj;

        if (value != null && !value.equals("")) {
            ImageAsset asset;
            if (value.startsWith("http://")) {
                asset = new ExternalImageAsset(Site.getActiveSite(), value);
            } else {
                asset = Site.getActiveSite().importImageAsset(new File(Site.getActiveSite().getLocalPath() + value), dialogParent);
            }

            // The target size defaults to the element's current bounds.
            int width = bounds.width;
            int height = bounds.height;
            boolean recalculateImageSize = false;
            // Get the proper desired width and height if defined
            // in the template file.
            try {
                String widthSetting = (String) getPropertyValue(elementName + ".width").obj;
                String heightSetting = (String) getPropertyValue(elementName + ".height").obj;

                // "_default" in either setting keeps the image's own size. Otherwise both settings
                // are parsed, and a missing one (parseInt of null) or a non-numeric one throws
                // NumberFormatException into the catch.
                if ((widthSetting != null && widthSetting.equals("_default")) ||
                    (heightSetting != null && heightSetting.equals("_default")))  {
                    // use the size of the image itself
                    e.setImageAsset(asset, false);
                } else {
                    width = Integer.parseInt(widthSetting);
                    height = Integer.parseInt(heightSetting);
                    e.setImageAsset(asset, false);
                    recalculateImageSize = true;
                }
            } catch(NumberFormatException ex) {
                // Without a usable size, a value from a fallback tier keeps the image's own size,
                // whereas a value found directly is fitted to the element's current bounds.
                if (tempObj.templateDefault) {
                    e.setImageAsset(asset, false);
                } else {
                    e.setImageAsset(asset, false);
                    recalculateImageSize = true;
                }
            }

            // The new size is centred horizontally within the old width: with bounds 200 wide and
            // a new width of 150, XDelta is 25 and x moves right by 25 while y stays. If loading
            // the image throws IOException, the size set by setImageAsset stays.
            if (recalculateImageSize) {
                try {
                    int picWidth = asset.getImage().getWidth(null);
                    int picHeight = asset.getImage().getHeight(null);
                    Dimension newElemDim = computeImageSize(width, height, picWidth, picHeight);
                    int newWidth = newElemDim.width;
                    int newHeight = newElemDim.height;
                    e.setElementSize(newWidth, newHeight);
                    int XDelta = 0;
                    if (newWidth < bounds.width) {
                        XDelta = (bounds.width - newWidth)/2;
                    }
                    if (XDelta > 0) {
                        e.setElementLocation(bounds.x + XDelta, bounds.y);
                    }
                } catch (IOException ex) {
                }
            }
            e.putClientProperty(DELETABLE, Boolean.FALSE);
        } else {
            e.putClientProperty(DELETABLE, Boolean.TRUE);
        }

        e.putClientProperty(TEMPLATE, new Boolean(tempObj.templateDefault));

        return tempObj.templateDefault;
    }

    /**
     * A ".keep" of "yes" forces the element to be kept. When ".keep" is absent or "yes", each map
     * key "<name>.<item>" whose item already exists in the add-on's property set and whose value
     * is non-empty is copied in, and the element is kept; "map.zoom" sets item "zoom". Any other
     * ".keep" value skips copying, so the element is marked deletable.
     */
    public boolean processAddOnElement(AddOnElement e) {
        String elementName = e.getName();
        Rectangle bounds = e.getBounds();
        e.putClientProperty(WIDTH, new Integer(bounds.width));
        e.putClientProperty(HEIGHT, new Integer(bounds.height));
        e.putClientProperty(X, new Integer(bounds.x));
        e.putClientProperty(Y, new Integer(bounds.y));

        if (elementName == null || elementName.equals("")) {
            return true;
        }

        TemplateObject temp = getPropertyValue(elementName);
        TemplateObject keep = getPropertyValue(elementName + ".keep");
        boolean shouldkeep = false;
        if (keep.obj != null && keep.obj.toString().equals("yes")) {
            shouldkeep = true;
        }

        String value = null;
        if (temp.obj instanceof String) {
            value = (String) temp.obj;
        }

        if (((keep.obj == null) ||
                (keep.obj != null) &&
                (keep.obj.toString().equals("yes")))) {
            PropertySet propertySet = e.getAddOnPropertySet();

            for (Map.Entry<String, ? extends Object> entry : properties.entrySet()) {
                String obj = entry.getKey();
                if (obj.startsWith(elementName + ".")) {
                    String itemName = obj.substring(elementName.length() + 1);
                    if (propertySet.getProperty(itemName) != null) {
                        // The key comes from the map itself, so the lookup returns its direct
                        // value.
                        temp = getPropertyValue(obj);
                        if ((temp.obj != null) && (temp.obj.toString().length() > 0)) {
                            shouldkeep = true;
                            propertySet.setProperty(itemName, temp.obj.toString());
                        }
                    }
                }
            }
        }

        e.putClientProperty(DELETABLE, new Boolean(!shouldkeep));
        // Here TEMPLATE mirrors DELETABLE, unlike in the other handlers.
        e.putClientProperty(TEMPLATE, new Boolean(!shouldkeep));

        if (shouldkeep) {
            // Data is refreshed only for kept add-ons, after their properties have changed.
            e.updateData();
        }

        return shouldkeep;
    }

    /**
     * An unnamed background is kept. Named backgrounds all read the single "background" key: "0x"
     * plus hex gives a colour, so "0x336699" becomes that RGB value, and anything else is imported
     * as an image path under the site's local path. With no value the element is tagged deletable
     * and gets no TEMPLATE tag.
     */
    public void processBackgroundElement(BackgroundElement e) {
        if ((e.getName() == null || e.getName().equals(""))) {
            e.putClientProperty(DELETABLE, Boolean.FALSE);
            return;
        }

        String value = (String) getPropertyValue("background").obj;

        if (value != null && !value.equals("")) {
            if (value.startsWith("0x")) {
                e.setColor(new Color(Integer.parseInt(value.substring(2), 16)));
            } else {
                ImageAsset asset = Site.getActiveSite().importImageAsset(new File(Site.getActiveSite().getLocalPath() + value), dialogParent);
                e.setImageAsset(asset);
            }

            e.putClientProperty(DELETABLE, Boolean.FALSE);
            e.putClientProperty(TEMPLATE, Boolean.FALSE);
        } else {
            e.putClientProperty(DELETABLE, Boolean.TRUE);
        }
    }

    /**
     * An image that already fits is returned unchanged, with no upscaling. If either target is -1
     * the original size is returned. Otherwise the smaller ratio is applied: for a 200x100 target
     * and a 400x100 image, widthRatio is 0.5 and heightRatio is 1.0, giving 200x50. The int casts
     * truncate.
     */
    public Dimension computeImageSize(int targetWidth, int targetHeight, int width, int height) {
        if (width <= targetWidth && height <= targetHeight) {
            return new Dimension(width, height);
        }

        if (targetWidth != -1 && targetHeight != -1) {
            float widthRatio = (float) targetWidth/width;
            float heightRatio = (float) targetHeight/height;

            if (widthRatio < heightRatio) {
                width = targetWidth;
                height = (int) (widthRatio * height);
            } else {
                height = targetHeight;
                width = (int) (heightRatio * width);
            }
        }

        return new Dimension(width, height);
    }

    /**
     * Only the page's own elements are cleared; each of the six tags is set to null.
     */
    protected void removeClientProperties(Page page) {
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; ++i) {
            elements[i].putClientProperty(WIDTH, null);
            elements[i].putClientProperty(HEIGHT, null);
            elements[i].putClientProperty(X, null);
            elements[i].putClientProperty(Y, null);
            elements[i].putClientProperty(DELETABLE, null);
            elements[i].putClientProperty(TEMPLATE, null);
        }
    }

    /**
     * Lookup order is the exact key (templateDefault false), then templateKey + "." + key, then
     * "default." + key (both true), and finally null with false. With templateKey "blue" and key
     * "logo", that is "logo", then "blue.logo", then "default.logo". A key mapped to null counts
     * as absent.
     */
    private TemplateObject getPropertyValue(String key) {
        Object obj;
        if ((obj = properties.get(key)) == null) {
            if ((obj = properties.get(templateKey + "." + key)) != null) {
                return new TemplateObject(obj, true);
            }
            if ((obj = properties.get("default." + key)) != null) {
                return new TemplateObject(obj, true);
            }
            return new TemplateObject(null, false);
        }
        return new TemplateObject(obj, false);
    }

    /**
     * Pairs a looked-up value with whether it came from a fallback tier rather than the exact key.
     */
    class TemplateObject {
        Object obj;
        boolean templateDefault;

        public TemplateObject(Object obj, boolean template) {
            this.obj = obj;
            templateDefault = template;
        }

        @Override
        public String toString() {
            return "TemplateObject[obj=" + obj + ", templateDefault=" + templateDefault + "]";
        }
    }
}
