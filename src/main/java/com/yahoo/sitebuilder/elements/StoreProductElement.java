package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.store.FieldType;
import com.yahoo.sitebuilder.store.StoreDialogFactory;
import com.yahoo.sitebuilder.store.StoreImageField;
import com.yahoo.sitebuilder.store.StoreManager;
import com.yahoo.sitebuilder.store.StoreProduct;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Table-based form element that shows one store product. Its product id is pushed down to the
 * store elements it contains.
 */
public class StoreProductElement extends FormElement {
    /**
     * Creates an empty store product element, loading the store catalog in the
     * background if it has not been loaded yet.
     */
    public StoreProductElement() {
        super();
        setLabel(getElementType());
        // The catalog is loaded on a background thread only if it is not loaded yet and raw
        // catalog data exists. The constructor does not wait for it.
        if (!StoreManager.getInstance().isCatalogLoaded() && 
                StoreManager.getInstance().isRawStoreCatalogExists()) {
            java.lang.Thread thread = new java.lang.Thread() {
                public void run() {
                    StoreManager.getInstance().loadCatalog();
                }
            };
            thread.start();
        }
        this.setFormAction(""); 
    }
    
    /**
     * Used when creating a store product element from a table.
     * @param productIdParam The product id for the store product element.
     * @param templateParam The template to set the default fonts.
     * 
     */
    public StoreProductElement(String productIdParam, Page templateParam) {
        this(productIdParam, templateParam, null, null);
    }
    
    /**
     * Used when creating a store product element from a table.
     * @param productIdParam The product id for the store product element.
     * @param templateParam The template to set the default fonts.
     * @param extraProductFields Any extra product fields used to fill out the table.
     * @param keys The option keys for the extra product fields.
     */
    public StoreProductElement(String productIdParam, Page templateParam, String[] 
            extraProductFields, String[] keys) {
        // The first visible TableElement of the template is used as the layout source. Any other
        // elements are ignored.
        Element[] elements = templateParam.getElements();
        int index = -1;
        setLabel(getElementType());
        
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].isVisible() && elements[i] instanceof TableElement) {
                index = i;
                break;
            }
        }
        
        // A template without a visible table is rejected.
        if (index == -1) {
             throw new IllegalArgumentException("expected page to contain one table and no other elements");
        }
        TableElement table = (TableElement)elements[index];
        super.setDataFrom(table);
        setProductId(productIdParam);
        final Page template = templateParam;
        final String[] extraProductField = extraProductFields; 
        final String[] optionKeys = keys;
        
        // The whole build runs on the event thread and blocks until done. Every createDummyPeers
        // call here is matched by removeDummyPeers at the end of the same block.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                Util.createDummyPeers(StoreProductElement.this);
                
                // optionKeys is read in parallel with extraProductField, so it must be at least as
                // long. A null or empty field list adds no rows.
                if (extraProductField != null && extraProductField.length != 0) {
                    for (int i = 0; i < extraProductField.length; i++) {
                        addCustomStoreInformation(extraProductField[i], optionKeys[i], template);
                    }
                }
                // The table is sized to its minimum between two validations, so the second layout
                // pass sees the new size.
                validate();
                setSize(StoreProductElement.this.getMinimumSize());
                validate();
                for (int x = 0; x < getColumnCount(); x++) {
                    for (int y = 0; y < getRowCount(); y++) {
                        if (getTableCell(x, y) != null) {
                            TableCell cell = getTableCell(x, y);
                            Element[] elements = cell.getElements();
                            for (int i = 0; i < elements.length; i++) {
                                if (elements[i] instanceof StoreElement) 
                                    processElement((StoreElement)elements[i], template);
                            }
                        }
                    }
                }
                
                Util.removeDummyPeers(StoreProductElement.this);
            
            
                // This second pass is queued to run after the current event finishes. It selects
                // every cell and merges them into one.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Util.createDummyPeers(StoreProductElement.this);
                        validate();
                        setSize(StoreProductElement.this.getMinimumSize());
                        validate();
                        for (int x = 0; x < getColumnCount(); x++) {
                            for (int y = 0; y < getRowCount(); y++) {
                                if (getTableCell(x, y) != null) {
                                    TableCell cell = getTableCell(x, y);
                                    cell.setSelected(true);
                                }
                            }
                        }
                        mergeSelectedCells();
                        
                        Page page = getTopLevelPage(); 
                        // Undo listening is paused so the spacing and border resets are not
                        // recorded as user edits. The finally block restarts it even if a setter
                        // throws.
                        try {
                            if (page != null) {
                                page.stopUndoListening();
                            }
                            
                            setCellSpacing(0);
                            setBorderSize(0);
                            setCellBorderSize(0);
                            setSize(StoreProductElement.this.getMinimumSize());
                        } finally{
                            if (page != null) {
                                page.startUndoListening();
                            }
                        }
                        
                        // A table that ends up as a single cell gets a fixed size. It is 200x100
                        // if the cell holds only empty text, and 200x120 if the cell is empty.
                        if (getRowCount() == 1 && getColumnCount() == 1) {
                            TableCell cell = getTableCell(0, 0);
                            Element[] elements = cell.getElements();

                            if (elements.length == 1 && elements[0] instanceof TableText && ((TableText)
                                        elements[0]).getText().equals("")) {
                                setSize(200, 100);
                            } else if (elements.length == 0) {
                                setSize(200, 120);
                            }
                        }
                        validate();
                        Util.removeDummyPeers(StoreProductElement.this);
                    }
                }); 
            }
        });
    }
    
    /**
     * Gets the product id for this store element.
     */
    public String getProductId() {
        return productId;
    }
    
    /**
     * Goes through all the add on elements in the table and sets their product id's to the 
     * correct entry.
     */
    private void setProductId(String productIdParam, TableElement table) {
        // Only the direct elements of each cell are updated. A nested product element propagates
        // the id further through its own setProductId.
        for (int x = 0; x < table.getColumnCount(); x++) {
            for (int y = 0; y < table.getRowCount(); y++) {
                TableCell cell = table.getTableCell(x, y);
                if (cell != null) {
                    Element[] elements = cell.getElements();
                    if (elements != null)
                        for (int i = 0; i < elements.length; i++) {
                            if (elements[i] instanceof StoreElement) {
                                StoreElement storeElement = (StoreElement)elements[i];
                                storeElement.setProductId(productIdParam);
                            } else if (elements[i] instanceof StoreProductElement) {
                                StoreProductElement product = (StoreProductElement)elements[i];
                                product.setProductId(productIdParam);
                            }
                        }
                }
            }
        }
    }
    
    /**
     * Sets the product id for this store element.
     */
    public void setProductId(String productIdParam) {
        // The field is assigned before the id is propagated to the contained store elements.
        this.productId = productIdParam;
        setProductId(productIdParam, this);
    }

    protected boolean showPropertiesDialog() {
        final PropertySet pSet = new ReflectivePropertySet(this, "productId", 
                "productField");
        String prodId = null;
        // The id offered in the dialog comes from an enclosing product element. It is null when
        // this element is not nested in one.
        StoreProductElement productElement = (StoreProductElement)SwingUtilities.
                getAncestorOfClass(StoreProductElement.class, this);
        if (productElement == null) {
            prodId = null;
        } else {
            prodId = productElement.getProductId();
        }
        
        return StoreDialogFactory.showProductPropertiesDialog(
                "<dialog><title>" + 
                Util.msg("store.product.dialog.title") + "</title>" + 
                "<table><row><cell><table title=\"" + Util.msg("store.product.dialog.title") + "\">" +
                "<row><cell width=\"200\" height=\"200\">" +
                "<productID id=\"productId\"/>" +
                "</cell></row></table></cell>" +
                "<cell><table title=\"" + Util.msg("preview") + 
                "\"><row><cell width=\"200\" " +
                "height=\"200\"><previewPane fieldName=\"image\" emptyMsg=\"store." +
                "product.empty.text\"/></cell></row></table></cell></row></table></dialog>",
                pSet, prodId);
        
    }

    public String getTableMarker() {
        // For example, product id "abc" gives "<!--$product abc$-->". A null id becomes the text
        // "null" through string concatenation.
        return "<!--$product " + getProductId() + "$-->";
    }
    
    /**
     * Display a warning that instructs the user to the fact that by inserting a product tag, they
     * are in fact giving up the ability to redit the store information through the sitebuilder UI.
     * @return True if the user wishes to proceed with the insert, and false otherwise.
     */
    public boolean showInsertWarning() {
        int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(), 
                Util.msg("store.product.insert.tag.warning"), Util.msg("warning"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
        // Only OK proceeds. Cancel or closing the dialog counts as a refusal.
        if (result == JOptionPane.OK_OPTION)
            return true;
        
        return false;
    }
    
    /**
     * Processes the element by placing the default font size, font family, and font color.
     * Also, if the element represents a store custom elemnt, it will remove the element if
     * the product field no longer exists.
     */
    private void processElement(Element element, Page template) {
        // Template defaults are applied to any element with text attributes. Custom store elements
        // also get them through their own setters.
        String fontFamily = template.getDefaultFontFamily();
        int fontSize = template.getDefaultFontSize();
        java.awt.Color fontColor = template.getTextColor();
        if (element.supportsTextAttributes()) {
            ((TextAttributeSupport)element).setFontFamily(fontFamily);
            ((TextAttributeSupport)element).setFontSize(fontSize);
            ((TextAttributeSupport)element).setFontColor(fontColor);
        }
        
        if (element instanceof StoreCustomElement) {
            ((StoreCustomElement)element).setFontFamily(fontFamily);
            ((StoreCustomElement)element).setFontSize(fontSize);
            ((StoreCustomElement)element).setFontColor(fontColor);
            StoreProduct prod = StoreManager.getStore().getProductByID(((StoreCustomElement)element).getProductId());
            // If the product is not in the store, the element is left unchanged.
            if (prod != null) {
                String productField = (String)((StoreCustomElement)element).getAddOnPropertySet().getProperty("productField");
                // A field that the product no longer has is removed from its parent cell, and no
                // further processing is done.
                if (prod.getFieldType(productField) == null) {
                    element.getParent().remove(element); 
                    return;
                } else if (FieldType.image == prod.getFieldType(productField)) {
                    StoreImageField field = (StoreImageField)prod.getField(productField);
                    ImageAsset asset = (ImageAsset)field.getValue();
                    // Image fields with an image are resized around their center to a thumbnail
                    // that fits their current bounds. An unreadable image is reported and the size
                    // is kept.
                    if (asset != null) {
                        try {
                            final java.awt.Image image = asset.getImage();
                            final Element finalElement = element;
                            final Rectangle rec = element.getElementBounds();
                            Util.invokeAndWait(new Runnable() {
                                public void run() {
                                    finalElement.resizeFromCenter(Util.computeThumbnailSize(image.getWidth(null), image.getHeight(null), rec.width, rec.height));
                                }
                            });
                        } catch (IOException ioe) {
                            Util.reportException(ioe);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Adds the custom element to the table. 
     * @param label The name of the label for the custom element.
     * @param storeElement The custom element.
     * @param template The template to set the default fonts. 
     */
    private void addCustomStoreInformation(final String label, 
            final StoreElement storeElement, final Page template) {
        
        // The column count is captured before a column may be inserted. The row check below
        // depends on the original count.
        int column = getColumnCount();
        // There are always at least two columns: labels go in column 0 and values in column 1.
        // Both start 50 wide.
        if (getColumnCount() < 2) {
            insertColumn(getColumnCount());
            setColumnWidth(0, 50);
            setColumnWidth(1, 50);
        }
        
        // The first field reuses the only row of a fresh 1x1 table; every later field appends a
        // row. Example: a 1x1 table becomes 1x2 and the field goes in row 0. The next call sees 2
        // columns and adds row 1.
        if (getRowCount() != 1 || column != 1) {
            insertRow(getRowCount());
        }
        // The new field always goes into the last row.
        final int row = getRowCount() - 1;
        
        deselectAll();
        // A null or empty label leaves column 0 of this row empty.
        if (label != null && !"".equals(label)) {
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    TextElement text = new TextElement(label);
                    processElement(text, template);
                    text.setSize(new Dimension(text.getPreferredSize().width
                            , 1));

                    text.invalidate();
                    text.validate();
                    getTableCell(0, row).add(text);
                    // Column 0 is only ever widened to fit the label, never narrowed.
                    int width = Math.max(getColumnWidth(0), text
                            .getPreferredElementWidth(100));
                    setColumnWidth(0, width);
                    text.validate();
                    validate();

                    // The laid-out size becomes the label's minimum, so later layouts cannot
                    // shrink it.
                    text.setMinimumSize(text.getSize());

                    validate();
                }
            });
        }
        getTableCell(1, row).add(storeElement);
        processElement(storeElement, template);
        
        StoreProduct prod = StoreManager.getStore().getProductByID(storeElement.getProductId());
        if (prod != null) {
            // When the product exists, storeElement must be a StoreCustomElement, or this cast
            // throws.
            String productField = (String)((StoreCustomElement)storeElement).getAddOnPropertySet().getProperty("productField");
            // Only non-image fields are sized as text. Image fields keep the size set in
            // processElement.
            if (FieldType.image != prod.getFieldType(productField)) {
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        setTextSize(storeElement);
                    }
                });
            }
        }
    }        
    
    /**
     * Sets the size of a text like element.
     * @param storeElement The element to change the size of.
     */
    private void setTextSize(StoreElement storeElement) {
        // The element is sized to its cell twice. The second pass follows validate, so it uses the
        // cell's laid-out size.
        storeElement.setSize(storeElement.getParent().getSize());
        validate();

        storeElement.setSize(storeElement.getParent().getSize());
        storeElement.validate();
        Dimension size = storeElement.getPreferredSize();
        // Width is at least 150 but never wider than the cell; height is at least 17. For example,
        // a preferred size of 80x12 in a 120-wide cell gives 120x17.
        size.width = Math.min(storeElement.getParent().getWidth(), Math.max(size
                .width, 150));
        size.height = Math.max(size.height, 17);
        storeElement.setSize(size);
        validate();
    }

    /**
     * Adds the custom element to the table. 
     * @param productField The name of the DB key field.
     * @param key The option key for the product field.
     * @param template The template to set the default fonts.
     */
    private void addCustomStoreInformation(String productField, String key,
            Page template) {
        
        // A null field adds nothing to the table.
        if (productField == null)
            return;
        
        StoreCustomElement ce = new StoreCustomElement();
        ce.setProductId(getProductId());
        ce.setProductField(productField);
        ce.setOptionKey(key);
        ce.setDefaultLink();
        addCustomStoreInformation(StoreManager.
                getProductFieldLabel(productField), ce, template); 
    }    
    
    public String getElementType() {
        return "Product"; 
    }
    
    /**
     * Copies the data from the given element. Only sets the product id, all 
     * other properties are set by using the super class <code>FormElement</code>.
     */
    public void setDataFrom(Element toRead) {
        super.setDataFrom(toRead);
        // The id is copied only from another product element. It is assigned directly, so
        // contained elements keep their own ids.
        if (toRead instanceof StoreProductElement) {
            StoreProductElement spe = (StoreProductElement)toRead;
            productId = spe.getProductId();
        }
    }
    
    public boolean isOverlappable() {
        return false;
    }
    
    /**
     * Gets the property field of this product element. It should always be
     * <code>image</code>.
     */
    public String getProductField() {
        // The returned field is always "image", whatever the contents.
        return "image";
    }    

    /**
     * Sets the default font family for all elements in the table.
     * @param fontFamily The default font family.
     */
    public void setFontFamily(String fontFamily) {
        for (int x = 0; x < getColumnCount(); x++) {
            for (int y = 0; y < getRowCount(); y++) {
                TableCell cell = getTableCell(x, y); 
                if (cell != null) { 
                    Element[] elements = cell.getElements();
                    if (elements != null)
                        for (int i = 0; i < elements.length; i++) { 
                            // Only the direct elements of each cell are changed.
                            if (elements[i].supportsTextAttributes())
                                ((TextAttributeSupport)elements[i]).setFontFamily(fontFamily);
                        }
                }
            }
        }
    }
    
    /**
     * Sets the default font size for all elements in the table.
     * @param fontSize The default font size.
     */
    public void setFontSize(int fontSize) {
        for (int x = 0; x < getColumnCount(); x++) {
            for (int y = 0; y < getRowCount(); y++) {
                TableCell cell = getTableCell(x, y); 
                if (cell != null) { 
                    Element[] elements = cell.getElements();
                    if (elements != null)
                        for (int i = 0; i < elements.length; i++) { 
                            if (elements[i].supportsTextAttributes())
                                ((TextAttributeSupport)elements[i]).setFontSize(fontSize);
                        }
                }
            }
        }
    }
    
    /**
     * Sets the default font color for all elements in the table.
     * @param fontColor The default font color.
     */
    public void setFontColor(java.awt.Color fontColor) {
        for (int x = 0; x < getColumnCount(); x++) {
            for (int y = 0; y < getRowCount(); y++) {
                TableCell cell = getTableCell(x, y); 
                if (cell != null) { 
                    Element[] elements = cell.getElements();
                    if (elements != null)
                        for (int i = 0; i < elements.length; i++) { 
                            if (elements[i].supportsTextAttributes())
                                ((TextAttributeSupport)elements[i]).setFontColor(fontColor);
                        }
                }
            }
        }
    }
    
    /**
     * Updates all the store elements data in the table.
     */
    public void updateData() {
        for (int x = 0; x < getColumnCount(); x++) {
            for (int y = 0; y < getRowCount(); y++) {
                TableCell cell = getTableCell(x, y); 
                if (cell != null) { 
                    Element[] elements = cell.getElements();
                    if (elements != null) {
                        for (int i = 0; i < elements.length; i++) { 
                            if (elements[i] instanceof StoreElement) {
                                ((StoreElement)elements[i]).updateData();
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Walks the given table and its nested tables depth first. Returns the option key of the first
     * custom element that clashes with a field of this product, or null if there is no clash.
     */
    private String containsSameProductField(TableElement table) {
        for (int x = 0; x < table.getColumnCount(); x++) {
            for (int y = 0; y < table.getRowCount(); y++) {
                TableCell cell = table.getTableCell(x, y); 
                if (cell != null) { 
                    Element[] elements = cell.getElements();
                    if (elements != null) {
                        for (int i = 0; i < elements.length; i++) {
                            if (elements[i] instanceof StoreCustomElement)
                                if (containsProductField((StoreCustomElement.class.cast(elements[i]))))
                                    return ((StoreCustomElement)elements[i]).getOptionKey();
                            if (elements[i] instanceof TableElement) {
                                String result = containsSameProductField((TableElement)elements[i]);
                                if (result != null)
                                    return result;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Indicates whether this store product contains the same product field as defined in the passed
     * in parameters.
     * @param productElement The product element used to compare to this product element.
     * @return The key associated with the duplicated product field.
     */
    public String containsSameProductField(StoreProductElement productElement
            ) {
        // The other product is searched as a table.
        return containsSameProductField((TableElement)productElement);
    }
    
    /**
     * Indicates whether this product element contains the same product field as defined in the passed in parameter.
     * @param ce The store element used to determine whether the product element contains the same product field.
     * @return True if the product field exists in the product element. False otherwise.
     */
    public boolean containsProductField(StoreCustomElement ce) {
        return containsProductField(this, ce);
    }
    
    /**
     * Indicates whether the passed in component conrains the product field passed in via the <code>StoreCustomElement</code> parameter.
     * @param component The component to inspect.
     * @param newElement The <code>StoreCustomElement</code> whose product field is used when inspecting the passed in component.
     * @return True if the component contains the product field passed in, and false otherwise.
     */
    public boolean containsProductField(Component component, StoreCustomElement newElement) {
        // An element without a product field never counts as contained.
        if (newElement.getProductField() == null)
            return false;
        
        if (!(component instanceof Container))
            return false;
        
        // The element itself is never counted as its own duplicate.
        if (component instanceof StoreCustomElement) {
            StoreCustomElement ce = (StoreCustomElement)component;
            if (component != newElement) {
                if (newElement.getProductField().equals(
                    ce.getProductField())) {
                    // Equal fields clash only for "options" with equal option keys. Any other
                    // equal field returns false for this component, and the search continues with
                    // its siblings.
                    if (newElement.getProductField().equals("options"))
                        if (ce.getOptionKey().equals(newElement.getOptionKey()))
                            return true;
                        else
                            return false;
                    else
                        return false; 
                }
            }
        }
        
        // Nested tables are searched recursively.
        if (component instanceof TableElement) {
            TableElement table = (TableElement)component;
            for (int x = 0; x < table.getColumnCount(); x++) {
                for (int y = 0; y < table.getRowCount(); y++) {
                    TableCell cell = table.getTableCell(x, y);
                    if (cell != null) {
                        Element[] elements = cell.getElements();
                        if (elements != null)
                            for (int i = 0; i < elements.length; i++) {
                                if (containsProductField(elements[i], newElement))
                                    return true;
                            }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Updates the element of the product field with a link to the product detail page of the <code>StoreProductElement</code>.
     * @param asset The asset that will be used as the link point.
     * @param productField The product field to receive the link to.
     */
    public void linkToProductDetailedPage(Asset asset, String productField) {
        // A null asset, a null field, or no matching element makes this a no-op.
        if (asset == null) 
            return;
        
        if (productField == null)
            return;
        
        StoreCustomElement ce = getElementForProductField(productField, this);
        
        if (ce == null)
            return;
        
        // An existing link is kept; a link is only added when the element has none.
        if (ce.getLink() == null) {
            Link link = new Link(asset.getHREF());
            ce.setLink(link); 
        }
    }
    
    /**
     * Depth-first search that visits cells column by column. The first matching custom element
     * wins, even if a nested table holds another match.
     */
    private StoreCustomElement getElementForProductField(String productField, TableElement tableElement) {
        for (int x = 0; x < tableElement.getColumnCount(); x++) {
            for (int y = 0; y < tableElement.getRowCount(); y++) {
                TableCell tableCell = tableElement.getTableCell(x, y);
                if (tableCell != null) {
                    Element[] elements = tableCell.getElements();
                    if (elements != null) 
                        for (int i = 0; i < elements.length; i++) {
                            if (elements[i] instanceof StoreCustomElement) {
                                StoreCustomElement ce = (StoreCustomElement)elements[i];
                                if (productField.equals(ce.getProductField()))
                                    return ce;
                            }
                            if (elements[i] instanceof TableElement) {
                                StoreCustomElement ce = getElementForProductField(productField, (TableElement)elements[i]);
                                if (ce != null)
                                    return ce;
                            }
                        }
                    
                }
            }
        }
        return null;
    }
    
    public boolean processAdd(Page template) {
        boolean result = false;
        result = super.processAdd(template);
        // Rejection by the superclass is final.
        if (!result)
            return result;
        // Products may not be placed inside any form element. The user is warned and the add is
        // rejected.
        Container container = SwingUtilities.getAncestorOfClass(FormElement.class, template);    
        if (container != null) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(), 
                    Util.msg("insert.storeproduct.form"),
                    Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
            result = false;
        } else {
            // Inside another product with a different id, this element adopts the outer id only if
            // the user confirms. Otherwise the add is rejected.
            container = SwingUtilities.getAncestorOfClass(StoreProductElement.class, template);
            if (container != null) {
               StoreProductElement cont = (StoreProductElement)container;
               if (!(cont.getProductId().equals(getProductId()))) {
                   if (showInsertWarning()) 
                     setProductId(cont.getProductId());
                   else
                       result = false;
               }
            }
        }
        
        return result;
    }
    
    public String getTableCellPopupMenuKey() {
        return null;
    }

    protected String getDefaultLabel() {
        return Util.msg("store.product.label");
    }
    
    private String productId;
}
