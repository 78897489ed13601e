/*
 * A page element that shows one field of a store product and rebuilds its content through
 * updateData: a picture, a text block from the Body template, a labelled select list, one
 * inscription field, three monogram fields, or a placeholder when no data can be found. Its
 * settings live in the add-on property set (productId, productField, key, font flags, href,
 * target), and every style setter records an undoable StoreTagEdit and then reloads. The
 * defaultElement child decides linkability, text attributes, alignment forwarding, the popup menu
 * and whether resizing keeps the aspect ratio. Three inner layout managers place a label followed
 * by form controls, and the link is mirrored into href and target properties and rewritten at
 * publish time.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.StoreTagHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.store.Inscription;
import com.yahoo.sitebuilder.store.Option;
import com.yahoo.sitebuilder.store.StoreDialogFactory;
import com.yahoo.sitebuilder.store.StoreManager;
import com.yahoo.sitebuilder.store.StoreProduct;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;
import com.yahoo.sitebuilder.undo.StoreTagEdit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.StyledDocument;

public class StoreCustomElement extends StoreElement implements Linkable, TextAttributeSupport {
    /**
     * The current child view; null while the placeholder shows, and set by setTextElement,
     * setImage, createSelectOption, createInscriptionOption and createMonogramOption (the last of
     * its three fields).
     */
    protected Element defaultElement;
    private Link link;

    /**
     * True only while super.initialInsert runs, so the parameterless updateData asks for a resize
     * during that call.
     */
    protected boolean isInitialInsert = false;
    /**
     * Width divided by height, captured when a resize drag starts and used to keep picture
     * proportions during corner drags.
     */
    private float aspectRatio;
    private Rectangle originalBounds;

    /**
     * Follows page default changes only while the element still uses the old page default, so
     * values the user changed stay. Example: page fontSize goes from 12 to 14; an element at 12
     * becomes 14, one at 10 stays 10. Sizes are compared via String.valueOf because the stored and
     * event values may be different types.
     */
    private PropertyChangeListener pagePropertyChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            String property = e.getPropertyName();
            if (property.equals("fontFamily") && e.getOldValue().equals(getAddOnPropertySet().getProperty("fontFace"))) {
                setFontFamily((String) e.getNewValue());
            } else if (property.equals("fontSize") && e.getOldValue() != null && String.valueOf(e.getOldValue()).equals(String.valueOf(getAddOnPropertySet().getProperty("fontSize")))) {
                setFontSize((Integer) e.getNewValue());
            } else if (property.equals("textColor") && e.getOldValue() != null && e.getOldValue().equals(getFontColor())) {
                setFontColor((Color) e.getNewValue());
            }
        }
    };

    /** Creates new StoreCustomElement */
    public StoreCustomElement() {
        // The default URL comes from the message bundle.
        this(Util.msg("store.custom.element.url"));
    }

    /**
     * Creates a new StoreCustomElement.
     * @param url The URL of the element.
     */
    public StoreCustomElement(String url) {
        super(url);
        // A null link writes empty href and target properties.
        setLink(null);
        init();
    }

    /**
     * Creates a new StoreCustomElement from stored properties.
     * @param url The URL of the element.
     * @param properties properties in ADD_ON from the page file
     */
    public StoreCustomElement(String url, Map<String, ? extends Object> properties) {
        super(url, properties);

        // Get the add on Property object
        this.getAddOnPropertySet();

        // A "defaultLink" flag of "true" rebuilds a store-tag link to this element's own product
        // and field, and the flag is removed so it is not kept among the properties; otherwise the
        // stored href and target strings are turned back into a link.
        if ((addOnProperties.get("defaultLink") != null) && (addOnProperties.get("defaultLink").equals("true"))) {
            setLink(new Link(new StoreTagHREF(getProductId(), getProductField())));
            addOnProperties.remove("defaultLink");
        } else {
            setLink(createLink((String) addOnProperties.get("href"),
                (String) addOnProperties.get("target")));
        }

        init();
        // Content is loaded right away so a restored element shows its product data.
        updateData();
    }

    /**
     * Makes the element width-sizable and installs a transparent glass pane.
     */
    private void init() {
        this.setWidthSizable(true);

        // To suppress messages in glasspane
        JPanel glassPane = new JPanel();
        glassPane.setOpaque(false);
        setGlassPane(glassPane);
    }

    /**
     * The page listener is attached only while the element is in a displayable hierarchy.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        Page page = getTopLevelPage();
        if (page != null) {
            page.addPropertyChangeListener(pagePropertyChangeListener);
        }
    }

    /**
     * The listener is detached before super.removeNotify, while the top-level page can still be
     * found.
     */
    @Override
    public void removeNotify() {
        Page page = getTopLevelPage();
        if (page != null) {
            page.removePropertyChangeListener(pagePropertyChangeListener);
        }
        super.removeNotify();
    }

    /**
     * Shows the dialog described by the add-on's "Dialog" section; it returns true only when that
     * dialog is confirmed, after reloading with a resize. The product id is first copied from an
     * enclosing StoreProductElement, if any; an empty section or an IOException returns false.
     */
    public boolean showPropertiesDialog() {
        try {
            String xml = getAddOnFileSection("Dialog");
            if ((xml != null) && (xml.trim().length() > 0)) {
                // Find the product ID if exists
                final StoreProductElement product = (StoreProductElement) SwingUtilities.getAncestorOfClass(StoreProductElement.class, this);
                if (product != null) {
                    getAddOnPropertySet().setProperty("productId", product.getProductId());
                }
                if (StoreDialogFactory.showCustomPropertiesDialog(xml, (getCompositePropertySet())) == true) {
                    updateData(true);
                    return true;
                }
            }
        } catch (IOException e) {
            Util.reportException(e);
        }
        return false;
    }

    /**
     * The parameterless form requests a resize only during the initial insert.
     */
    public boolean updateData() {
        if (isInitialInsert) {
            return updateData(true);
        } else {
            return updateData(false);
        }
    }

    public boolean updateData(boolean rawUpdateSize) {
        return updateData(rawUpdateSize, null);
    }

    public boolean updateData(final Runnable afterAction) {
        return updateData(false, afterAction);
    }

    /**
     * Three paths: with the catalog loaded the content is loaded at once on this thread; with only
     * a raw catalog a "ProductLoader" thread loads it and the method returns true before the
     * content exists; with neither, the placeholder shows and false is returned. afterAction runs
     * after the content in the first and third paths, and in the second only if the store could be
     * loaded. The finally block removes "publish.local" each time this method returns, including
     * right after the loader thread is started.
     */
    public boolean updateData(final boolean rawUpdateSize, final Runnable afterAction) {
        try {
            // Complete the add on properties, if field is present , get its values
            final PropertySet propertySet = getAddOnPropertySet();

            final String mandatoryField = (String) propertySet.getProperty("mandatoryField");
            final String value = (String) propertySet.getProperty(mandatoryField);

            // Template used by the string branch of LoadStoreRunnable.
            final String body = getAddOnFileSection("Body");

            //StoreManager.getStore() requires catalog to be loaded
            String productId = (String) getAddOnPropertySet().getProperty("productId");

            if (StoreManager.getInstance().isCatalogLoaded()) {
                StoreProduct product = StoreManager.getStore().getProductByID(productId);
                LoadStoreRunnable loadStoreRunnable = new LoadStoreRunnable(this, product, rawUpdateSize, propertySet, body);
                //Catalog is loaded, load and display the context synchronously
                loadStoreRunnable.run();
                if (afterAction != null) {
                    afterAction.run();
                }
                return true;
            } else if (StoreManager.getInstance().isRawStoreCatalogExists()) {
                // Runs in the application's thread group so catalog loading stays off the calling
                // thread.
                new Thread(ApplicationFrame.THREAD_GROUP, "ProductLoader") {
                    public void run() {
                        //required StoreManager.getStore() == null if the catalog is not already loaded
                        if (!StoreManager.getInstance().isCatalogLoaded()) {
                            StoreManager.getInstance().loadCatalog();
                        }
                        //catalog may have failed to load at this point
                        if (StoreManager.getStore() != null) {
                            StoreProduct product = StoreManager.getStore().getProductByID(productId);

                            LoadStoreRunnable loadStoreRunnable = new LoadStoreRunnable(StoreCustomElement.this, product, rawUpdateSize, propertySet, body);
                            //Catalog was not loaded, load and display the context asynchronously
                            loadStoreRunnable.run();
                            if (afterAction != null) {
                                afterAction.run();
                            }
                        }
                    }
                }.start();
                return true;
            } else {
                // No catalog at all: clear the properties and show the placeholder on the event
                // thread.
                setEmptyAddOnProperties();
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        setEmptyAppearance(true);
                    }
                });
                if (afterAction != null) {
                    afterAction.run();
                }
                return false;
            }
        } catch (IOException e) {
            Util.reportException(e);
            return false;
        } finally {
            if (addOnProperties != null) {
                addOnProperties.remove("publish.local");

            }
        }
    }

    /**
     * Walks backwards because each remove shifts later indexes; the glass pane is kept, and a
     * picture's component listeners are detached before it is removed.
     */
    final void removeComponents() {
        for (int i = getComponentCount() - 1; i >= 0; i--) {
            Component c = getComponent(i);
            if (c != glassPane) {
                if (c instanceof PictureElement) {
                    ComponentListener[] listeners = c.getComponentListeners();
                    for (int j = 0; j < listeners.length; j++) {
                        c.removeComponentListener(listeners[j]);
                    }
                }
                remove(c);
            }
        }
    }

    /**
     * Places the label at the left of the inner bounds and the select list after the label width,
     * one space and a fixed 12-pixel gap; the glass pane is stretched over the inner bounds.
     * Preferred size equals minimum size.
     */
    private class StoreOptionLayout implements LayoutManager {

        public StoreOptionLayout() {}

        public void addLayoutComponent(String s, Component comp) {}

        public void layoutContainer(Container parent) {
            // ask for inner bounds, not bounds
            Rectangle bounds = getInnerBounds();
            TextElement label = null;
            SelectElement selectElement = null;
            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component comp = parent.getComponent(i);
                if (comp instanceof TextElement) {
                    label = (TextElement) comp;
                } else if (comp instanceof SelectElement) {
                    selectElement = (SelectElement) comp;
                } else if (parent.getComponent(i) == StoreCustomElement.this.getGlassPane()) {
                    // aligns the glass pane with the
                    //content pane to draw the selection marks over the entire component
                    parent.getComponent(i).setBounds(bounds);
                }
            }
            // Returns without placing anything until both the label and the select list are
            // children.
            if ((label == null) || (selectElement == null)) {
                return;
            }

            // Calculate the extra y that the label needs because
            // of the other fonts used in the text
            StyledDocument document = label.getDocument();
            // The label's metrics come from the font of its first character.
            Font font = document.getFont(document.getCharacterElement(0).getAttributes());
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            float baseline = metrics.getMaxAscent() + metrics.getLeading();
            int adjustY = 0;
            if (bounds.height != selectElement.getBounds().height) {
                // Example: max ascent 14 and leading 2 give a baseline of 16; a select 10 high
                // moves down 6 pixels, one 20 high does not move. The shift is computed only when
                // the select height differs from the inner-bounds height.
                adjustY = Math.max(Math.round(baseline) - selectElement.getBounds().height, 0);
            }

            int spaceWidth = metrics.stringWidth(" ");

            // Example: inner x 2, label width 40, space 4 gives a select x of 2 + 40 + 4 + 12 =
            // 58.
            selectElement.setBounds(bounds.x + label.getPreferredSize().width + spaceWidth + 12,
                bounds.y + adjustY,
                selectElement.getBounds().width,
                selectElement.getBounds().height);
            label.setBounds(bounds.x, bounds.y,
                label.getPreferredSize().width,
                label.getPreferredSize().height);
        }

        public Dimension minimumLayoutSize(Container parent) {
            Dimension minimum = new Dimension(1, 1);
            TextElement label = null;
            SelectElement selectElement = null;
            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component comp = parent.getComponent(i);
                if (comp instanceof TextElement) {
                    label = (TextElement) comp;
                } else if (comp instanceof SelectElement) {
                    selectElement = (SelectElement) comp;
                }
            }

            StyledDocument document = label.getDocument();
            Font font = document.getFont(document.getCharacterElement(0).getAttributes());
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            int spaceWidth = metrics.stringWidth(" ");

            // Unconstrained label width plus one space; the height is the larger of the label's
            // height at that width and the select's height.
            int width = label.getPreferredElementWidth(Integer.MAX_VALUE) + spaceWidth;

            // Example: label 50 plus space 4 is 54; with a select 80 wide the minimum width is 54
            // + 80 + 12 = 146.
            minimum.width = width + selectElement.getPreferredSize().width + 12;
            minimum.height = Math.max(label.getElementHeightForWidth(width), selectElement.getSize().height);

            return minimum;
        }

        public Dimension preferredLayoutSize(Container parent) {
            return minimumLayoutSize(parent);
        }

        public void removeLayoutComponent(Component comp) {}
    }

    /**
     * Places the label and then the monogram text fields side by side, each at least 35 pixels
     * wide, with the same baseline shift and gap as the option layout.
     */
    private class StoreMonogramLayout implements LayoutManager {

        public StoreMonogramLayout() {}

        public void addLayoutComponent(String s, Component comp) {}

        public void layoutContainer(Container parent) {
            // ask for inner bounds, not bounds
            Rectangle bounds = getInnerBounds();
            TextElement label = null;
            ArrayList<TextFieldElement> textFields = new ArrayList<TextFieldElement>();

            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component comp = parent.getComponent(i);
                if (comp instanceof TextElement) {
                    label = (TextElement) comp;
                } else if (comp instanceof TextFieldElement) {
                    textFields.add((TextFieldElement) comp);
                } else if (parent.getComponent(i) == StoreCustomElement.this.getGlassPane()) {
                    // aligns the glass pane with the
                    //content pane to draw the selection marks over the entire component
                    parent.getComponent(i).setBounds(bounds);
                }
            }
            // Returns without placing anything until the label and at least one field are
            // children.
            if ((label == null) || (textFields.size() == 0)) {
                return;
            }

            // Calculate the extra y that the label needs because
            // of the other fonts used in the text
            StyledDocument document = label.getDocument();
            Font font = document.getFont(document.getCharacterElement(0).getAttributes());
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            float baseline = metrics.getMaxAscent() + metrics.getLeading();
            int adjustY = 0;
            // The first field in the list decides the vertical shift for all fields.
            if (bounds.height != textFields.get(0).getBounds().height) {
                adjustY = Math.max(Math.round(baseline) - textFields.get(0).getBounds().height, 0);
            }

            int spaceWidth = metrics.stringWidth(" ");

            label.setBounds(bounds.x, bounds.y,
                label.getPreferredSize().width,
                label.getPreferredSize().height);

            int startx = bounds.x + label.getPreferredSize().width + spaceWidth + 12;
            int starty = bounds.y + adjustY;

            // Exactly three fields are placed, matching createMonogramOption; the list order is
            // the reverse of the child order because the scan runs backwards.
            for (int i = 0; i < 3; i++) {
                final TextFieldElement textField = textFields.get(i);
                textField.setBounds(startx,
                    starty,
                    Math.max(textField.getBounds().width, 35),
                    textField.getBounds().height);
                // The next field starts where this one ends, using the width just set.
                startx += textField.getBounds().width;
            }
        }

        public Dimension minimumLayoutSize(Container parent) {
            Dimension minimum = new Dimension(1, 1);
            TextElement label = null;
            ArrayList<TextFieldElement> textFields = new ArrayList<TextFieldElement>();
            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component comp = parent.getComponent(i);
                if (comp instanceof TextElement) {
                    label = (TextElement) comp;
                } else if (comp instanceof TextFieldElement) {
                    textFields.add((TextFieldElement) comp);
                }
            }

            StyledDocument document = label.getDocument();
            Font font = document.getFont(document.getCharacterElement(0).getAttributes());
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            int spaceWidth = metrics.stringWidth(" ");

            int width = label.getPreferredElementWidth(Integer.MAX_VALUE) + spaceWidth;

            // Example: label 50 plus space 4 is 54; a field 20 wide counts as 35, so the width is
            // 54 + 105 + 12 = 171.
            minimum.width = width + Math.max(textFields.get(0).getSize().width, 35) * 3 + 12;
            minimum.height = Math.max(label.getElementHeightForWidth(width), textFields.get(0).getSize().height);

            return minimum;
        }

        public Dimension preferredLayoutSize(Container parent) {
            return minimumLayoutSize(parent);
        }

        public void removeLayoutComponent(Component comp) {}
    }

    /**
     * Places the label and the single inscription field after it, with the same shift and gap
     * rules as the option layout.
     */
    private class StoreInscriptionLayout implements LayoutManager {

        public StoreInscriptionLayout() {}

        public void addLayoutComponent(String s, Component comp) {}

        public void layoutContainer(Container parent) {
            // ask for inner bounds, not bounds
            Rectangle bounds = getInnerBounds();
            TextElement label = null;
            TextFieldElement textFieldElement = null;
            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component comp = parent.getComponent(i);
                if (comp instanceof TextElement) {
                    label = (TextElement) comp;
                } else if (comp instanceof TextFieldElement) {
                    textFieldElement = (TextFieldElement) comp;
                } else if (parent.getComponent(i) == StoreCustomElement.this.getGlassPane()) {
                    // aligns the glass pane with the
                    //content pane to draw the selection marks over the entire component
                    parent.getComponent(i).setBounds(bounds);
                }
            }
            if ((label == null) || (textFieldElement == null)) {
                return;
            }

            // Calculate the extra y that the label needs because
            // of the other fonts used in the text
            StyledDocument document = label.getDocument();
            Font font = document.getFont(document.getCharacterElement(0).getAttributes());
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            float baseline = metrics.getMaxAscent() + metrics.getLeading();
            int adjustY = 0;
            // Shift applies only when the field height differs from the inner-bounds height, and
            // never moves the field up.
            if (bounds.height != textFieldElement.getBounds().height) {
                adjustY = Math.max(Math.round(baseline) - textFieldElement.getBounds().height, 0);
            }

            int spaceWidth = metrics.stringWidth(" ");

            textFieldElement.setBounds(bounds.x + label.getPreferredSize().width + spaceWidth + 12,
                bounds.y + adjustY,
                textFieldElement.getBounds().width,
                textFieldElement.getBounds().height);
            label.setBounds(bounds.x, bounds.y,
                label.getPreferredSize().width,
                label.getPreferredSize().height);
        }

        public Dimension minimumLayoutSize(Container parent) {
            Dimension minimum = new Dimension(1, 1);
            TextElement label = null;
            TextFieldElement textFieldElement = null;
            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component comp = parent.getComponent(i);
                if (comp instanceof TextElement) {
                    label = (TextElement) comp;
                } else if (comp instanceof TextFieldElement) {
                    textFieldElement = (TextFieldElement) comp;
                }
            }

            StyledDocument document = label.getDocument();
            Font font = document.getFont(document.getCharacterElement(0).getAttributes());
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            int spaceWidth = metrics.stringWidth(" ");

            int width = label.getPreferredElementWidth(Integer.MAX_VALUE) + spaceWidth;

            // Label width plus space, the field width and the 12-pixel gap.
            minimum.width = width + textFieldElement.getSize().width + 12;
            minimum.height = Math.max(label.getElementHeightForWidth(width), textFieldElement.getSize().height);

            return minimum;
        }

        public Dimension preferredLayoutSize(Container parent) {
            return minimumLayoutSize(parent);
        }

        public void removeLayoutComponent(Component comp) {}
    }

    /**
     * Sets the Element bold attribute if Element supports text.
     *@param bold boolean
     *@see #supportsTextAttributes
     */
    public void setBold(boolean bold) {
        // The undo edit captures the old value before the property changes; the element is
        // reloaded, and the edit is recorded only when a page with an undo manager exists.
        if (supportsTextAttributes()) {
            StoreTagEdit edit = new StoreTagEdit(this, "bold", isBold(), bold);
            getAddOnPropertySet().setProperty("bold", bold);
            updateData();
            Page page = getTopLevelPage();
            if ((page != null) && (page.getUndoManager() != null)) {
                page.getUndoManager().addEdit(edit);
            }
        }
    }

    /**
     *  @return boolean representing whether element's bold attribute is enabled.
     */
    public boolean isBold() {
        // An unset flag reads as false.
        Boolean result = (Boolean) getAddOnPropertySet().getProperty("bold");
        if (result != null) {
            return result.booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Sets the Element Italic attribute if Element supports text.
     *@param italic boolean
     *@see #supportsTextAttributes
     */
    public void setItalic(boolean italic) {
        // Same order as setBold: capture old value, store, reload, record undo.
        if (supportsTextAttributes()) {
            StoreTagEdit edit = new StoreTagEdit(this, "italic", isItalic(), italic);
            getAddOnPropertySet().setProperty("italic", italic);
            updateData();
            Page page = getTopLevelPage();
            if ((page != null) && (page.getUndoManager() != null)) {
                page.getUndoManager().addEdit(edit);
            }
        }
    }

    /**
     *  @return boolean representing whether element's italic attribute is enabled.
     */
    public boolean isItalic() {
        Boolean result = (Boolean) getAddOnPropertySet().getProperty("italic");
        if (result != null) {
            return result.booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Sets the Element Underline attribute if Element supports text.
     *@param underline boolean
     *@see #supportsTextAttributes
     */
    public void setUnderline(boolean underline) {
        // Same order as setBold; skipped entirely when text attributes are not supported.
        if (supportsTextAttributes()) {
            StoreTagEdit edit = new StoreTagEdit(this, "underline", isUnderline(), underline);
            getAddOnPropertySet().setProperty("underline", underline);
            updateData();
            Page page = getTopLevelPage();
            if ((page != null) && (page.getUndoManager() != null)) {
                page.getUndoManager().addEdit(edit);
            }
        }
    }

    /**
     *  @return boolean representing whether element's underline attribute is enabled.
     */
    public boolean isUnderline() {
        Boolean result = (Boolean) getAddOnPropertySet().getProperty("underline");
        if (result != null) {
            return result.booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Sets the Element Font family attribute.
     *@param font String
     */
    public void setFontFamily(String font) {
        // Unlike the other setters this one does not check supportsTextAttributes, so it also
        // applies to pictures and empty elements.
        StoreTagEdit edit = new StoreTagEdit(this, "fontFace", getFontFamily(), font);
        getAddOnPropertySet().setProperty("fontFace", font);
        updateData();
        Page page = getTopLevelPage();
        if ((page != null) && (page.getUndoManager() != null)) {
            page.getUndoManager().addEdit(edit);
        }
    }

    /**
     *  @return String representing Font family of Element.
     *  @see #supportsTextAttributes
     */
    public String getFontFamily() {
        return (String) getAddOnPropertySet().getProperty("fontFace");
    }

    /**
     * Sets the Element Font size attribute if Element supports text.
     *@param size int
     *@see #supportsTextAttributes
     */
    public void setFontSize(int size) {
        if (supportsTextAttributes()) {
            // Old and new sizes are stored boxed so the edit can restore either value.
            StoreTagEdit edit = new StoreTagEdit(this, "fontSize", getFontSize(), new Integer(size));
            getAddOnPropertySet().setProperty("fontSize", new Integer(size));
            updateData();
            Page page = getTopLevelPage();
            if ((page != null) && (page.getUndoManager() != null)) {
                page.getUndoManager().addEdit(edit);
            }
        }
    }

    /**
     *  @return int representing font size in this reference text element.
     *  @see #supportsTextAttributes
     */
    public int getFontSize() {
        Integer fontSize = (Integer) getAddOnPropertySet().getProperty("fontSize");
        if (fontSize == null) {
            // -1 means no font size has been set.
            return -1;
        } else {
            return fontSize.intValue();
        }
    }

    /**
     * Sets the Element color attribute if Element supports text.
     *@param color Color
     *@see #supportsTextAttributes
     */
    public void setFontColor(Color color) {
        if (supportsTextAttributes()) {
            StoreTagEdit edit = new StoreTagEdit(this, "fontColor", getFontColor(), color);
            getAddOnPropertySet().setProperty("fontColor", color);
            updateData();
            Page page = getTopLevelPage();
            if ((page != null) && (page.getUndoManager() != null)) {
                page.getUndoManager().addEdit(edit);
            }
        }
    }

    /**
     *  @return Color representing font color in this reference text element.
     *  @see #supportsTextAttributes
     */
    public Color getFontColor() {
        Color color = (Color) getAddOnPropertySet().getProperty("fontColor");
        if (color == null) {
            // Black when no color has been stored.
            return Color.BLACK;
        } else {
            return color;
        }
    }

    /**
     * Alignment is forwarded to a text child so the displayed text matches the published
     * alignment.
     */
    public void setPublishHorizontalAlignment(int horizontalAlignment) {
        super.setPublishHorizontalAlignment(horizontalAlignment);
        if ((defaultElement != null) && (defaultElement instanceof TextElement)) {
            ((TextElement) defaultElement).setPublishHorizontalAlignment(horizontalAlignment);
        }
    }

    public void setPublishVerticalAlignment(int verticalAlignment) {
        super.setPublishVerticalAlignment(verticalAlignment);
        if ((defaultElement != null) && (defaultElement instanceof TextElement)) {
            ((TextElement) defaultElement).setPublishVerticalAlignment(verticalAlignment);
        }
    }

    /**
     * Only a text child has a publish background; any other state returns null.
     */
    public Color getPublishBackgroundColor() {
        if ((defaultElement != null) && (defaultElement instanceof TextElement)) {
            return ((TextElement) defaultElement).getPublishBackgroundColor();
        } else {
            return null;
        }
    }

    /**
     * The color is passed only to a text child; with any other child the call changes nothing.
     */
    public void setBackground(Color c) {
        if ((defaultElement != null) && (defaultElement instanceof TextElement)) {
            ((TextElement) defaultElement).setBackground(c);
        }
    }

    public boolean hasBackground() {
        if ((defaultElement != null) && (defaultElement instanceof TextElement)) {
            return ((TextElement) defaultElement).hasBackground();
        } else {
            return false;
        }
    }

    public Link getLink() {
        return link;
    }

    public synchronized void publish(PublishContext context, PrintWriter out) {

        getAddOnPropertySet();

        // In preview a picture links to its own image asset; otherwise the stored link is used.
        if (context.isPreview() && (defaultElement instanceof PictureElement)) {
            addOnProperties.put("href", ((PictureElement) defaultElement).getImageAsset().getHREF().getLinkString(context));
        } else if (link != null) {
            addOnProperties.put("href", link.getHREF().getLinkString(context));
        }
        if ((defaultElement instanceof TextElement) && (link != null)) {
            addOnProperties.put("href", link.getHREF().getLinkString(context));
        }
        // The default link, to this product and field, is stored as the flag the constructor
        // reads: its store-tag comment cannot stand inside the add-on comment.
        addOnProperties.remove("defaultLink");
        // When publishing for real, a store-tag link to this element's own product and field is
        // written as the defaultLink flag instead of an href. Objects.equals lets null ids match
        // null ids.
        HREF href = (link != null) ? link.getHREF() : null;
        if (!context.isPreview() && (href instanceof StoreTagHREF)
                && Objects.equals(((StoreTagHREF) href).getProductID(), getProductId())
                && Objects.equals(((StoreTagHREF) href).getProductField(), getProductField())) {
            addOnProperties.remove("href");
            addOnProperties.put("defaultLink", "true");
        }
        super.publish(context, out);
    }

    /**
     * href is rendered without a publish context. A null target or one equal to the localized
     * current-window label is stored as "current window"; a null link clears both properties. A
     * text child is reloaded so the Body template sees the new href.
     */
    public void setLink(Link link) {
        this.link = link;
        getAddOnPropertySet();
        if (link != null) {
            addOnProperties.put("href", link.getHREF().getLinkString(null));
            if (link.getTarget() != null) {
                if (!link.getTarget().equals(Util.msg("link.dialog.current.window"))) {
                    addOnProperties.put("target", link.getTarget() != null ? link.getTarget() : "");
                } else {
                    addOnProperties.put("target", "current window");
                }
            } else {
                addOnProperties.put("target", "current window");
            }
        } else {
            addOnProperties.put("href", "");
            addOnProperties.put("target", "");
        }
        if ((defaultElement != null) && (defaultElement instanceof TextElement)) {
            updateData();
        }
    }

    /**
     * True for any non-null child that is not a picture, which includes select lists and text
     * fields.
     */
    public boolean supportsTextAttributes() {
        if ((defaultElement != null) && !(defaultElement instanceof PictureElement)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAlignable() {
        if ((defaultElement != null) && (defaultElement instanceof TextElement)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every Asset-valued add-on property plus the link's asset, if it points to one; the set
     * removes duplicates.
     */
    public Asset[] getDependencies(PublishContext context) {
        Set<Asset> result = new HashSet<Asset>();

        // Collect every asset referenced by the add on properties
        Site.getActiveSite();
        getAddOnPropertySet();

        Iterator<Map.Entry<String, Object>> i = addOnProperties.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> e = i.next();

            if (e.getValue() instanceof Asset) {
                result.add((Asset) e.getValue());
            }
        }

        if (link != null) {
            Asset linkAsset = (link.getHREF() instanceof AssetHREF) ? ((AssetHREF) link.getHREF()).getAsset() : null;
            if (linkAsset != null) {
                result.add(linkAsset);
            }
        }
        return (Asset[]) result.toArray(new Asset[result.size()]);
    }

    /**
     * A deleted link asset removes the link; a renamed one is relinked to the matching entry of
     * renamedDest at the same index, keeping the target. Assets are matched by identity, only the
     * first match counts, and each change adds a message naming the page and assets.
     */
    public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated) {
        Set<String> changes = super.updateAssetReferences(deleted, renamedSrc, renamedDest, updated);

        // A null deleted array is treated as empty.
        List<Asset> deletedList = (deleted != null) ? Arrays.asList(deleted) : new ArrayList<Asset>();

        if (link != null) {
            Asset linkAsset = (link.getHREF() instanceof AssetHREF) ? ((AssetHREF) link.getHREF()).getAsset() : null;

            if (deletedList.contains(linkAsset)) {
                setLink(null);
                changes.add(Util.msg("update.textElement.link.delete",
                    new String[]{(getTopLevelPage().getPageAsset() != null) ? getTopLevelPage().getPageAsset().getDescriptor() :
                        getTopLevelPage().getPageFileName(), linkAsset.getDescriptor()}));
            } else {
                if (renamedSrc != null) {
                    for (int i = 0; i < renamedSrc.length; i++) {
                        if (linkAsset == renamedSrc[i]) {
                            setLink(new Link(renamedDest[i].getHREF(), getLink().getTarget()));
                            changes.add(Util.msg("update.textElement.link.rename",
                                new String[]{(getTopLevelPage().getPageAsset() != null) ? getTopLevelPage().getPageAsset().getDescriptor() :
                                    getTopLevelPage().getPageFileName(), linkAsset.getDescriptor(), renamedDest[i].getDescriptor()}));
                            break;
                        }
                    }
                }
            }
        }
        return changes;
    }

    /**
     * The source must be a StoreCustomElement. Its link is cloned so the two elements never share
     * one Link, then content is reloaded and alignment copied; background is copied only when the
     * source has a child view.
     */
    public void setDataFrom(Element src) {
        super.setDataFrom(src);
        StoreCustomElement element = (StoreCustomElement) src;
        if (element.getLink() != null) {
            setLink((Link) ((Link) element.getLink()).clone());
        } else {
            setLink(null);
        }

        StoreCustomElement source = (StoreCustomElement) src;
        if (source.defaultElement == null) {
            defaultElement = null;
            updateData();
            setPublishHorizontalAlignment(src.getPublishHorizontalAlignment());
            setPublishVerticalAlignment(src.getPublishVerticalAlignment());
        } else {
            updateData();
            setPublishHorizontalAlignment(src.getPublishHorizontalAlignment());
            setPublishVerticalAlignment(src.getPublishVerticalAlignment());
            setBackground(src.getPublishBackgroundColor());
        }
    }

    /**
     * Only text and picture children can carry a link.
     */
    public boolean isLinkable() {
        if ((defaultElement != null) && ((defaultElement instanceof TextElement) || (defaultElement instanceof PictureElement))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Heading tags h1 to h6 become a bold span with a fixed font size inside a paragraph. Example:
     * "<h2>Sale</h2>" becomes "<p><span style="font-size:24"><b>Sale</b></span></p>". A new
     * TextElement replaces any other child; an existing one gets the text and the element's
     * alignment and background again.
     */
    final void setTextElement(String text) {
        setEmptyAppearance(false);

        text = text.replaceAll("<[Hh]1>", "<p><span style=\"font-size:30\"><b>");
        text = text.replaceAll("<[Hh]2>", "<p><span style=\"font-size:24\"><b>");
        text = text.replaceAll("<[Hh]3>", "<p><span style=\"font-size:18\"><b>");
        text = text.replaceAll("<[Hh]4>", "<p><span style=\"font-size:16\"><b>");
        text = text.replaceAll("<[Hh]5>", "<p><span style=\"font-size:12\"><b>");
        text = text.replaceAll("<[Hh]6>", "<p><span style=\"font-size:10\"><b>");
        text = text.replaceAll("</[Hh][123456]>", "</b></span></p>");

        if (!(defaultElement instanceof TextElement)) {
            removeComponents();
            setLayout(new ElementLayout());
            TextElement textElement = new TextElement();
            defaultElement = textElement;
            add(textElement);
            setHeightSizable(true);
            setWidthSizable(true);
            ((TextElement) defaultElement).setText(text);
        } else {
            ((TextElement) defaultElement).setText(text);
            ((TextElement) defaultElement).setPublishHorizontalAlignment(getPublishHorizontalAlignment());
            ((TextElement) defaultElement).setPublishVerticalAlignment(getPublishVerticalAlignment());
            ((TextElement) defaultElement).setBackground(getPublishBackgroundColor());
        }

        // Width is kept and height recomputed from the text; e.g. a 200-pixel-wide element takes
        // the text's height at 200 pixels, but only when displayable.
        int width = getElementBounds().width;
        validate();
        if (isDisplayable()) {
            setElementSize(width, ((TextElement) defaultElement).getElementHeightForWidth(width));
        }
        validate();
    }

    /**
     * The flag makes content loaded during the super call resize to fit; page default font and
     * size are applied only when the element is on a page, and a default link is set last.
     */
    public void initialInsert() {
        isInitialInsert = true;
        super.initialInsert();
        isInitialInsert = false;
        if (getPage() != null) {
            setFontFamily(getTopLevelPage().getDefaultFontFamily());
            setFontSize(getTopLevelPage().getDefaultFontSize());
        }
        setDefaultLink();
    }

    /**
     * Only a picture gets a default link, a store tag to this product and field; the stored target
     * is kept, with null turned into "".
     */
    public void setDefaultLink() {

        if (defaultElement instanceof PictureElement) {
            String target = (String) addOnProperties.get("target");

            if (target == null || target.equals("")) {
                target = "";
            }
            setLink(new Link(new StoreTagHREF(getProductId(), getProductField()), target));
        }
    }

    /**
     * A null asset does not clear the placeholder. The child is replaced only if it is not already
     * a picture; with updateSize the element is resized around its center to the image's natural
     * size, and a read failure is reported and leaves the size unchanged.
     */
    final void setImage(ImageAsset imageAsset, boolean updateSize) {
        if (imageAsset != null) {
            setEmptyAppearance(false);
        }
        if (!(defaultElement instanceof PictureElement)) {
            removeComponents();
            setLayout(new ElementLayout());
            PictureElement pic = new PictureElement(imageAsset);
            defaultElement = pic;
            add(defaultElement);
            setHeightSizable(true);
            setWidthSizable(true);
        } else {
            ((PictureElement) defaultElement).setImageAsset(imageAsset, false);
        }

        if (updateSize) {
            try {
                Dimension dim = imageAsset.getBestPath().getImageSize();
                resizeFromCenter(dim.width, dim.height);
            } catch (FilestoreException ex) {
                Util.reportException(ex);
            }
        }
        validate();
    }

    /**
     * Empty mode drops the child and turns the glass pane into an opaque light-yellow italic
     * message; otherwise a fresh transparent glass pane is installed and opacity follows
     * hasBackground. Both modes set the product field name as the glass pane tooltip.
     */
    final void setEmptyAppearance(boolean empty) {
        setHeightSizable(true);
        setWidthSizable(true);
        setOverlappable(true);
        if (empty) {
            defaultElement = null;
            setGlassPaneMessage(getTextDisplayedWhenEmpty());
            setDefaultOpaque(true);
            ((JComponent) glassPane).setOpaque(true);
            glassPane.setBackground(new Color(0xFF, 0xFF, 0xCC));
            glassPane.setForeground(UIManager.getColor("controlShadow"));
            glassPane.setFont(new Font("Dialog", Font.ITALIC, 10));
        } else {
            // replace the message glass pane with a transparent one
            JPanel glass = new JPanel();
            glass.setOpaque(false);
            setGlassPane(glass);
            setDefaultOpaque(hasBackground());
        }
        String productField = getAddOnPropertySet().getProperty("productField").toString();
        if (getGlassPane() instanceof JPanel) {
            ((JPanel) getGlassPane()).setToolTipText(productField);

        }
    }

    /**
     * The message names the field when one is set.
     */
    private String getTextDisplayedWhenEmpty() {
        String field = (String) getAddOnPropertySet().getProperty("productField");
        if (field != null) {
            return Util.msg("store.field.notavailable", field);
        } else {
            return Util.msg("store.info.notavailable");
        }
    }

    /**
     * Picture corner drags keep the aspect ratio; edge drags (2, 4, 6, 8) and non-pictures use the
     * default rules. The width is the closest point to the dragged size on the line height = width
     * / ratio: with ratio 2 and a desired 300 by 100, width = (600 + 100) / 2.5 = 280 and height =
     * 140. Corner 1 anchors the bottom-right, 3 the bottom-left, 5 the top-left and 7 the
     * top-right.
     */
    protected Rectangle computeActualBounds(int clickLocation, int desiredX, int desiredY, int desiredWidth, int desiredHeight) {
        if (!(defaultElement instanceof PictureElement)) {
            return super.computeActualBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight);
        } else if (clickLocation == 2 || clickLocation == 4 || clickLocation == 6 || clickLocation == 8) {
            return super.computeActualBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight);
        }
        Rectangle result = new Rectangle(desiredX, desiredY, desiredWidth, desiredHeight);
        Page page = getPage();
        Insets insets = this.getInsets();
        // Keep the aspect ratio of the image
        if (clickLocation == 1) {
            result.width = (int) ((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1.0F / aspectRatio));
            result.height = (int) (result.width / aspectRatio);
            result.x = desiredX + desiredWidth - result.width;
            result.y = desiredY + desiredHeight - result.height;
        } else if (clickLocation == 3) {
            result.width = (int) ((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1.0F / aspectRatio));
            result.height = (int) (result.width / aspectRatio);
            result.y = desiredY + desiredHeight - result.height;
        } else if (clickLocation == 5) {
            result.width = (int) ((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1.0F / aspectRatio));
            result.height = (int) (result.width / aspectRatio);
        } else if (clickLocation == 7) {
            result.width = (int) ((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1.0F / aspectRatio));
            result.height = (int) (result.width / aspectRatio);
            result.x = desiredX + desiredWidth - result.width;
        }

        // With the grid on, the sides touched by the dragged corner snap to grid lines, and only
        // the axis with the larger snapped size keeps its snap; the other axis goes back to the
        // ratio result.
        if (ApplicationFrame.getInstance().isGridEnabled()) {
            int gridDesiredX = result.x;
            int gridDesiredY = result.y;
            int gridDesiredWidth = result.width;
            int gridDesiredHeight = result.height;

            if (clickLocation == 1 || clickLocation == 8 || clickLocation == 7) {
                gridDesiredX = page.getNearestXGridLine(result.x + insets.left) - insets.left;
            }
            if (clickLocation == 1 || clickLocation == 2 || clickLocation == 3) {
                gridDesiredY = page.getNearestYGridLine(result.y + insets.top) - insets.top;
            }

            gridDesiredWidth = (desiredWidth + desiredX) - gridDesiredX;
            if (clickLocation == 3 || clickLocation == 4 || clickLocation == 5) {
                gridDesiredWidth = page.getNearestXGridLine(result.x + result.width - insets.right) - result.x + insets.right;
            }

            gridDesiredHeight = (desiredHeight + desiredY) - gridDesiredY;
            if (clickLocation == 7 || clickLocation == 6 || clickLocation == 5) {
                gridDesiredHeight = page.getNearestYGridLine(result.y + result.height - insets.bottom) - result.y + insets.bottom;
            }

            if (gridDesiredWidth >= gridDesiredHeight) {
                gridDesiredY = result.y;
                gridDesiredHeight = result.height;
            } else {
                gridDesiredX = result.x;
                gridDesiredWidth = result.width;
            }

            result.width = gridDesiredWidth;
            result.height = gridDesiredHeight;
            result.x = gridDesiredX;
            result.y = gridDesiredY;
        }

        // The result is finally kept within the page bounds.
        return super.snapToPageBounds(clickLocation, result.x, result.y, result.width, result.height);
    }

    /**
     * Captures the size at press time; e.g. 200 by 100 gives a ratio of 2.0 for the whole drag.
     */
    protected void resizeBorderMousePressed(MouseEvent e) {
        super.resizeBorderMousePressed(e);
        originalBounds = getBounds();
        aspectRatio = (float) getWidth() / (float) getHeight();
    }

    /*
     * Return the productField 
     */
    public String getProductField() {
        return (String) getAddOnPropertySet().getProperty("productField");
    }

    /*
     * Return the product option name
     */
    public String getOptionKey() {
        return (String) getAddOnPropertySet().getProperty("key");
    }

    /*
     * Set the productField of the StoreCustomElement.
     */
    public void setProductField(String productField) {
        // Null check.
        if (productField != null) {
            // Price and sale-price fields are switched to HTML format before the field is stored
            // and the element reloaded; a null field changes nothing.
            if (productField.equals("price") || productField.equals("sale-price")) {
                getAddOnPropertySet().setProperty("format", "html");
            }
            getAddOnPropertySet().setProperty("productField", productField);

            // Update the data in the element
            updateData();
        }
    }

    /*
     * Set the option name 
     */
    public void setOptionKey(String optionKey) {
        // Null check.
        if (optionKey != null) {

            // The option key is stored and the element reloaded; a null key changes nothing.
            getAddOnPropertySet().setProperty("key", optionKey);

            // Update the data in the element
            updateData();
        }
    }

    /**
     * The context menu key follows the current child type, with a generic menu for empty or form
     * children.
     */
    protected String getPopupMenuKey() {
        if (defaultElement instanceof PictureElement) {
            return "menu.context.store.image.actions";
        } else if (defaultElement instanceof TextElement) {
            return "menu.context.store.text.actions";
        } else {
            return "menu.context.store.element.actions";
        }
    }

    public boolean isPicture() {
        return (defaultElement instanceof PictureElement);
    }

    /**
     * Only pictures can be restored. Two bounds edits are recorded, one after rescaling the image
     * and one after resizing from the center to the image's natural size, both starting from the
     * bounds before the call.
     */
    public void restoreToOriginalSize() {
        if (!(defaultElement instanceof PictureElement)) {
            return;
        }
        PictureElement picture = (PictureElement) defaultElement;
        ImageAsset imageAsset = picture.getImageAsset();
        try {
            Dimension dim = imageAsset.getBestPath().getImageSize();
            Page page = getTopLevelPage();
            Rectangle oldBounds = getElementBounds();
            picture.updateScaledImage();
            ChangeBoundsEdit edit = new ChangeBoundsEdit(this, oldBounds, getElementBounds());
            edit.setPresentationName(Util.msg("presentation.name.picture.original.size"));
            page.getUndoManager().addEdit(edit);
            resizeFromCenter(dim.width, dim.height);
            edit = new ChangeBoundsEdit(this, oldBounds, getElementBounds());
            edit.setPresentationName(Util.msg("presentation.name.picture.original.size"));
            page.getUndoManager().addEdit(edit);
        } catch (FilestoreException ex) {
            Util.reportException(ex);
        }
        validate();
    }

    /**
     * Only a select-list child counts as a form element.
     */
    public boolean isFormElement() {
        if (defaultElement instanceof SelectElement) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Double-clicks are ignored for this element.
     */
    protected void elementDoubleClicked(MouseEvent e) {}

    /**
     * A text child is reflowed after the drag so its height matches the new width, and page
     * element locations are checked again.
     */
    protected void setDragBounds(int clickLocation, int desiredX, int desiredY, int desiredWidth, int desiredHeight) {
        Rectangle actualBounds = computeActualBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight);

        setBounds(actualBounds);
        if (defaultElement instanceof TextElement) {
            defaultElement.revalidate();
            int width = getElementBounds().width;
            if (isDisplayable()) {
                setElementSize(width, ((TextElement) defaultElement).getElementHeightForWidth(width));
            }
            validate();
            getPage().validateElementLocations();
        }
    }

    /**
     * A label glass pane gets 3-pixel padding on every side around the message.
     */
    public void setGlassPaneMessage(String message) {
        super.setGlassPaneMessage(message);
        if (glassPane instanceof AdvancedLabel) {
            ((AdvancedLabel) glassPane).setBorder(BorderFactory.createEmptyBorder(3,
                3,
                3,
                3));
        }
    }

    /**
     * Synchronized on the element like publish, so preview text, href and target are cleared
     * together; an existing object.class is kept and only a missing one becomes "string".
     */
    final synchronized void setEmptyAddOnProperties() {
        PropertySet propertySet = getAddOnPropertySet();
        propertySet.setProperty("previewText", "");
        if (propertySet.getProperty("object.class") == null) {
            propertySet.setProperty("object.class", "string");
        }
        propertySet.setProperty("href", "");
        propertySet.setProperty("target", "");
    }

    /**
     * Fixed-size layout: a label styled from the element's font properties followed by three
     * one-column fields named by the key. The child reference is the last field, and previewText
     * is set to "true" under the element's lock.
     */
    final void createMonogramOption(String key) {
        setLayout(new StoreMonogramLayout());
        setHeightSizable(false);
        setWidthSizable(false);

        TextElement keyElement = new TextElement(key + ":");
        keyElement.setBold(isBold());
        keyElement.setItalic(isItalic());
        keyElement.setUnderline(isUnderline());
        keyElement.setFontFamily(getFontFamily());
        keyElement.setFontSize(getFontSize());
        keyElement.setFontColor(getFontColor());
        add(keyElement);
        //will always be three (3) for monograms
        TextFieldElement textElement = null;
        for (int i = 0; i < 3; i++) {
            textElement = new TextFieldElement();
            textElement.setColumnCount(1);
            textElement.setName(key);
            add(textElement);
        }

        defaultElement = textElement;
        PropertySet propertySet = getAddOnPropertySet();
        synchronized (this) {
            propertySet.setProperty("object.class", "monogram");
            propertySet.setProperty("previewText", "true");
            setOverlappable(false);
        }
    }

    /**
     * The field's column count is the inscription length. Example: name "Engraving" and length 20
     * give the preview Engraving: <input name="Engraving" maxlength="20" size="20">.
     */
    final void createInscriptionOption(Inscription option) {
        setLayout(new StoreInscriptionLayout());
        setHeightSizable(false);
        setWidthSizable(false);

        TextElement keyElement = new TextElement(option.getName() + ":");
        keyElement.setBold(isBold());
        keyElement.setItalic(isItalic());
        keyElement.setUnderline(isUnderline());
        keyElement.setFontFamily(getFontFamily());
        keyElement.setFontSize(getFontSize());
        keyElement.setFontColor(getFontColor());
        add(keyElement);

        TextFieldElement textElement = new TextFieldElement();
        textElement.setColumnCount(option.getLength());
        textElement.setName(option.getName());
        add(textElement);

        defaultElement = textElement;
        PropertySet propertySet = getAddOnPropertySet();
        synchronized (this) {
            propertySet.setProperty("object.class", "inscription");
            propertySet.setProperty("previewText",
                option.getName() + ": <input name=\"" + option.getName() +
                    "\" maxlength=\"" + option.getLength() +
                    "\" size=\"" + option.getLength() + "\">");
            setOverlappable(false);
        }
    }

    /**
     * Each option value is used as both label and value, with none selected. A null value list
     * returns after the layout is set, adding no children; otherwise the preview text is the
     * select list published in a local context.
     */
    final void createSelectOption(Option option) {
        PropertySet propertySet = getAddOnPropertySet();

        String key = (String) addOnProperties.get("key");

        setLayout(new StoreOptionLayout());

        String[] values = option.getOptions();
        if (values == null) {
            return;
        }

        SelectElement.Option[] optionList = new SelectElement.Option[values.length];
        SelectElement selectElement;
        for (int i = 0; i < values.length; i++) {
            optionList[i] = new SelectElement.Option(values[i], values[i], false);
        }
        selectElement = new SelectElement();
        selectElement.setMultiple(false);
        selectElement.setRowCount(1);
        selectElement.setName(key);
        selectElement.setOptions(optionList);

        setHeightSizable(false);
        setWidthSizable(false);

        TextElement keyElement = new TextElement(key);
        keyElement.setBold(isBold());
        keyElement.setItalic(isItalic());
        keyElement.setUnderline(isUnderline());
        keyElement.setFontFamily(getFontFamily());
        keyElement.setFontSize(getFontSize());
        keyElement.setFontColor(getFontColor());
        add(keyElement);

        add(selectElement);
        defaultElement = selectElement;
        StringWriter text = new StringWriter();
        selectElement.publish(PublishContext.createLocalContext(), new PrintWriter(text));
        synchronized (this) {
            propertySet.setProperty("object.class", "option");
            propertySet.setProperty("publish.local", String.valueOf(true));
            propertySet.setProperty("previewText", text.toString());
            setOverlappable(false);
        }
    }

    /**
     * A store-tag link is rebuilt to point at the new product with the same field, without a
     * target argument; other links are left as they are.
     */
    public void setProductId(String productId) {
        super.setProductId(productId);
        if (link != null && link.getHREF() instanceof StoreTagHREF) {
            setLink(new Link(new StoreTagHREF(productId, getProductField())));
        }
    }

    /** Get the comparator to sort property keys. The comparator
     * orders keys by their natural string order.
     * @return The comparator to sort property keys.
     */
    public Comparator<String> getPropertyKeyComparator() {
        return new Comparator<String>() {
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        };
    }
}
