/*
 * Extends the wizard dialog with store-specific steps that let the user pick catalog products,
 * either as an ordered list built from a category tree or as a rows-by-columns grid of combo
 * boxes, and turns the picks into numbered properties. process routes the store tags to the
 * builders here and hands every other tag to the parent. The picker and the tag table each
 * register their component under the element id and add a property container whose getProperties
 * builds property names from the parts of the id around its '*'. Both builders fill their widgets
 * from the store catalog, loading it on a background thread with the wait cursor when it is not
 * yet loaded, and hand model updates to the event thread with invokeLater. The static show entry
 * point first checks for a local catalog and, when one is missing, offers to import it, passing
 * the opening of the dialog to the import as a callback.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.ImportStoreAction;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.PropertySetException;
import com.yahoo.sitebuilder.store.Store;
import com.yahoo.sitebuilder.store.StoreCategory;
import com.yahoo.sitebuilder.store.StoreManager;
import com.yahoo.sitebuilder.store.StoreProduct;
import com.yahoo.sitebuilder.store.StorePropertySetDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

/**
 * The store wizard dialog which allows the customer to pick the product layout on a page.
 */
public class StoreWizardDialog extends WizardDialog {

    /**
     * After the parent constructor has built the components, the list registered under
     * "productTemplate", if that step exists, is scrolled so its selected entry is visible.
     */
    protected StoreWizardDialog(String wizardXML, String templateKey, String templateDescriptor, URL wizardPropertyURL,
        URL templateURL, PropertySet propertySet) {
        super(wizardXML, templateKey, templateDescriptor, wizardPropertyURL, templateURL, propertySet);

        // scroll to the selected one in productTemplate list
        JList layoutTemplate = (JList) components.get("productTemplate");
        if (layoutTemplate != null) {
            layoutTemplate.ensureIndexIsVisible(layoutTemplate.getSelectedIndex());
        }
    }

    /**
     * Initialize the dialog
     * 
     * @param propertySet The property set
     * @param dialogXML The xml file
     * @param helpTopic The help file
     */
    @Override
    protected void init(PropertySet propertySet, String dialogXML, String helpTopic) {
        super.init(propertySet, dialogXML, helpTopic);
    }

    /**
     * Creates the component for a dialog element, handling the store specific tags.
     * 
     * @return the created component.
     */
    @Override
    protected JComponent process(Element element) {
        // Four store tags get their own handling. The tag table and the product picker are built
        // here, while productID and templatePicker are delegated to StorePropertySetDialog with
        // this dialog's shared component map, property containers, property set and required list,
        // so they take part in the same property collection. Any other tag falls through to the
        // parent.
        String tagName = element.getTagName();
        if (tagName.equals("storeTagTable")) {
            return processStoreTagTable(element);
        } else if (tagName.equals("storeProductPicker")) {
            return processStoreProductPicker(element);
        } else if (tagName.equals("productID")) {
            return StorePropertySetDialog.processProductID(element, propertyContainers, propertySet, components,
                required, this);
        } else if (tagName.equals("templatePicker")) {
            return StorePropertySetDialog.processTemplatePicker(element, propertyContainers, propertySet, components,
                required);
        }
        JComponent jc = super.process(element);
        return jc;
    }

    /**
     * Constructs a product tree.
     * 
     * @return product tree.
     */
    private JTree constructProductTree() {
        // Both collapse entry points are overridden so the root stays expanded: row 0 and any
        // one-element path are ignored, and deeper rows collapse normally.
        JTree tree = new JTree() {
            public void collapseRow(int row) {
                if (row == 0) {
                    return;
                }
                super.collapseRow(row);
            }

            public void collapsePath(TreePath path) {
                if (path != null && path.getPathCount() == 1) {
                    return;
                }
                super.collapsePath(path);
            }
        };
        // Selecting a path expands its parents, and the tree is read-only. The no-argument JTree
        // starts with Swing's sample model, which stays until the catalog tree replaces it.
        tree.setExpandsSelectedPaths(true);
        tree.setEditable(false);
        Runnable runnable = new Runnable() {
            public void run() {
                // A one-element array lets the callback below, an inner class, record that it ran;
                // a plain local variable could not be assigned from there.
                final boolean[] result = new boolean[1];
                result[0] = false;

                // The callback given to loadCatalog disposes the dialog and sets the flag. If it
                // has already run when loadCatalog returns, the remaining work is skipped.
                StoreManager.getInstance().loadCatalog(new Runnable() {
                    public void run() {
                        result[0] = true;
                        StoreWizardDialog.this.dispose();
                    }
                }, true);

                if (result[0]) {
                    return;
                }

                // With no store or an empty one, the user is warned and the dialog is closed on
                // the event thread. Otherwise the category tree is built and installed as the
                // tree's model, also on the event thread.
                final Store store = StoreManager.getStore();
                if (store == null || store.isStoreEmpty()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            StoreManager.showNoCategoryWarning();
                            StoreWizardDialog.this.dispose();
                        }
                    });
                } else {
                    if (store.isStoreEmpty()) {
                        StoreManager.showNoCategoryWarning();
                        StoreWizardDialog.this.dispose();
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                DefaultMutableTreeNode root = store.constructTree();
                                tree.setModel(new DefaultTreeModel(root));
                            }
                        });
                    }
                }
            }
        };
        // When the catalog is already loaded, the work runs synchronously on the calling thread.
        // Otherwise a background thread runs it with the wait cursor shown and reports any
        // exception on the event thread. Either way the tree is returned at once, and its model is
        // filled later through invokeLater.
        if (StoreManager.getInstance().isCatalogLoaded()) {
            runnable.run();
        } else {
            new Thread() {
                public void run() {
                    try {
                        waitCursorUp();
                        runnable.run();
                    } catch (final Exception e) {
                        // reported; the cursor is restored below
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                Util.reportException(e);
                            }
                        });
                    } finally {
                        waitCursorDown();
                    }
                }
            }.start();
        }

        return tree;
    }

    /**
     * Processes the store product picker: a product tree and a list of the picked products.
     * 
     * @param element the picker element
     * @return the picker panel
     */
    protected JComponent processStoreProductPicker(Element element) {
        // The id names the registered component, and its parts before and after the first '*'
        // become the prefix and postfix of the property names.
        String id = element.getAttribute("id");

        JPanel result = new JPanel();
        final HashMap<JList, JButton[]> map = new HashMap<JList, JButton[]>();

        // Create tree for selecting product
        final JTree productTree = constructProductTree();

        // The list model is the only record of the picks: the mouse handler appends to it, and the
        // property container reads it back in order.
        final DefaultListModel listModel = new DefaultListModel();
        final JList pickedProducts = new JList(listModel);

        // Handle mouse event for add products to product list
        MouseListener mouseAdapter = new MouseAdapter() {
            // Only a double click that lands on a row counts. A category node appends each of its
            // products in the category's order, a product node appends itself, and nodes holding
            // anything else add nothing. Duplicates are not checked, so double-clicking the same
            // product twice lists it twice.
            public void mousePressed(MouseEvent e) {
                int selRow = productTree.getRowForLocation(e.getX(), e.getY());
                TreePath selPath = productTree.getPathForLocation(e.getX(), e.getY());

                if (selRow != -1) {
                    if (e.getClickCount() == 2) {
                        Object obj = selPath.getLastPathComponent();
                        if (obj instanceof DefaultMutableTreeNode) {
                            DefaultMutableTreeNode node = (DefaultMutableTreeNode) obj;
                            // a category node adds all the products underneath it
                            if (node.getUserObject() instanceof StoreCategory) {       
                                StoreCategory category = (StoreCategory) node.getUserObject();
                                for (StoreProduct product : category.getProducts()) {
                                    listModel.addElement(product);
                                }
                            } else if (node.getUserObject() instanceof StoreProduct) {
                                // node is handled as one product
                                listModel.addElement(node.getUserObject());
                            }
                        }
                    }
                }
            }
        };

        productTree.addMouseListener(mouseAdapter);

        // For an id such as "item*_id", the prefix is "item" and the postfix is "_id". The id
        // needs a '*', because without one indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        final String prefix = id.substring(0, id.indexOf("*"));
        final String postfix = id.substring(id.indexOf("*") + 1);
        if (id != null) {
            components.put(id, pickedProducts);
            // Names use zero-based list positions. With the id above and two picked products, the
            // map holds item0_id and item1_id mapped to the product IDs, plus item_count = "2".
            // The count is the list size, stored as a string.
            propertyContainers.add(new PropertySetDialog.PropertyContainer() {
                public Map<String, Object> getProperties() throws PropertySetException {

                    Map<String, Object> properties = new HashMap<String, Object>();

                    for (int i = 0; i < listModel.getSize(); i++) {
                        Object obj = listModel.getElementAt(i);
                        if (obj != null && obj instanceof StoreProduct) {
                            String baseName = prefix + i + postfix;
                            properties.put(baseName, ((StoreProduct) obj).getID());
                        }
                    }

                    properties.put((prefix + "_count"), String.valueOf(listModel.getSize()));
                    return properties;
                }
            });
        }

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        // Both cells share the horizontal slack equally. Fill is set to BOTH only after the tree's
        // scroll pane is added, so the tree keeps its 200 by 180 preferred size while the picked
        // list stretches.
        c.weightx = 0.5;

        result.setLayout(layout);
        JScrollPane treeScroll = new JScrollPane(productTree);
        treeScroll.setPreferredSize(new Dimension(200, 180));
        result.add(treeScroll, c);
        c.fill = GridBagConstraints.BOTH;
        result.add(new JScrollPane(pickedProducts), c);

        return result;
    }

    /**
     * processes the store tag table.
     */
    protected JComponent processStoreTagTable(Element element) {
        String id = element.getAttribute("id");

        // The model starts at one row and one column; its real size comes from the step's rows and
        // columns properties when the step is shown. Column 0 is a computed row-number column: it
        // returns row + 1, so row 0 shows "1", and it is never editable.
        final DefaultTableModel model = new DefaultTableModel(1, 1) {
            public Object getValueAt(int row, int col) {
                if (col == 0) { // this gives the row number
                    return String.valueOf(row + 1);
                } else {
                    return super.getValueAt(row, col);
                }
            }

            public boolean isCellEditable(int row, int col) {
                if (col == 0) {
                    return false;
                } else {
                    return true;
                }
            }

            // Product columns are headed by their model index, so the first product column reads
            // "1", and the row-number column gets a blank header.
            public String getColumnName(int column) {
                if (column == 0) {
                    return " ";
                }
                return String.valueOf(column);
            }

            // Declaring column 0 as JButton routes it to the button renderer below. The other
            // columns are declared as String, which routes them to the combo editor and renderer
            // registered for String.
            public Class getColumnClass(int column) {
                if (column == 0) {
                    return JButton.class;
                }
                return String.class;
            }

            // Only strings and products are stored. The combo editor hands back whichever entry
            // was chosen, so choosing a category heading is discarded and the cell keeps its
            // previous value. The blank string entry is accepted, and it produces no property.
            public void setValueAt(Object value, int row, int column) {
                if (!(value instanceof String) && !(value instanceof StoreProduct)) {
                    return;
                }
                super.setValueAt(value, row, column);
            }
        };

        // While the table is in the component hierarchy, it hooks its resize listener onto the
        // enclosing StepPanel, and it unhooks the listener when removed, so the listener fires
        // whenever that wizard step is shown. setComponentListener must be called before the table
        // is added. The table must also sit inside a StepPanel, or getAncestorOfClass returns null
        // and the call on it throws.
        class StoreTagTable extends JTable {
            private ComponentListener listener;

            public StoreTagTable(TableModel model) {
                super(model);
            }

            public void addNotify() {
                super.addNotify();
                WizardDialog.StepPanel stepPanel = (WizardDialog.StepPanel) SwingUtilities.getAncestorOfClass(
                    WizardDialog.StepPanel.class, this);
                stepPanel.addComponentListener(this.listener);
            }

            public void removeNotify() {
                super.removeNotify();
                WizardDialog.StepPanel stepPanel = (WizardDialog.StepPanel) SwingUtilities.getAncestorOfClass(
                    WizardDialog.StepPanel.class, this);
                stepPanel.removeComponentListener(this.listener);
            }

            public void setComponentListener(ComponentListener listener) {
                this.listener = listener;
            }
        }

        final StoreTagTable table = new StoreTagTable(model);

        // Draws the row number as a button face; a null value leaves the previous text in place.
        class ButtonTableCellRenderer extends JButton implements TableCellRenderer {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
                if (value != null) {
                    setText(value.toString());
                }
                return this;
            }
        }

        table.setDefaultRenderer(JButton.class, new ButtonTableCellRenderer());

        // One combo serves every cell through a single DefaultCellEditor, so every column offers
        // the same full catalog list.
        final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();

        final JComboBox combo = new JComboBox(comboModel);

        // Index -1 is the combo's own display, so the four-space indent appears only in the open
        // list, where it nests products under the category before them. Entries that are neither
        // strings nor products (the categories) get a null background, which falls back to the
        // parent's, and the plain combo foreground, so they do not look highlighted.
        combo.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value == null) {
                    setText("");
                    return this;
                }

                if (value instanceof StoreProduct && index != -1) {
                    setText("    " + value.toString()); // indent products under their category
                }
                if (!(value instanceof String) && !(value instanceof StoreProduct)) {
                    setBackground(null);
                    setForeground(UIManager.getColor("ComboBox.foreground"));
                }
                return this;
            }
        });

        // A blank string comes first so the user can choose an empty cell. Being a String, it
        // passes setValueAt but yields no property.
        comboModel.addElement("           ");

        // Cells that are not being edited are drawn as a combo holding only the cell's text, so
        // every cell looks like a drop-down.
        class StoreTagTableCellRenderer extends JComboBox implements TableCellRenderer {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
                removeAllItems();
                if (value != null) {
                    addItem(value.toString());
                }
                return this;
            }
        }

        final StoreTagTableCellRenderer renderer = new StoreTagTableCellRenderer();

        // String columns are edited with the catalog combo and drawn with the one-item combo
        // renderer.
        table.setDefaultEditor(String.class, new DefaultCellEditor(combo));
        table.setDefaultRenderer(String.class, renderer);

        // Same catalog loading as the product tree: the callback flag ends the work when
        // loadCatalog has already run the callback, and a missing or empty store warns the user
        // and closes the dialog.
        Runnable runnable = new Runnable() {
            public void run() {
                final boolean[] result = new boolean[1];
                result[0] = false;

                StoreManager.getInstance().loadCatalog(new Runnable() {
                    public void run() {
                        result[0] = true;
                        StoreWizardDialog.this.dispose();
                    }
                }, true);

                if (result[0]) {
                    return;
                }

                Store store = StoreManager.getStore();
                if (store == null || store.isStoreEmpty()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            StoreManager.showNoCategoryWarning();
                            StoreWizardDialog.this.dispose();
                        }
                    });
                } else {
                    // Fills the combo on the event thread with each category followed by its
                    // products. The category whose name equals the "store.default.table.raw"
                    // message is not listed as a heading, but its products still are.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            for (StoreCategory cat : store.getCategories()) {
                                if (!Util.msg("store.default.table.raw").equals(cat.toString())) {
                                    comboModel.addElement(cat);
                                }
                                for (StoreProduct product : cat.getProducts()) {
                                    comboModel.addElement(product);
                                }
                            }
                        }
                    });
                }
            }
        };

        // Runs inline when the catalog is loaded. Otherwise it runs on a named thread in the
        // application's thread group with the wait cursor shown, and failures are reported on the
        // event thread.
        if (StoreManager.getInstance().isCatalogLoaded()) {
            runnable.run();
        } else {
            new Thread(ApplicationFrame.THREAD_GROUP, "StoreWizardDialog") {
                public void run() {
                    try {
                        waitCursorUp();
                        runnable.run();
                        waitCursorDown();
                    } catch (final Exception e) {
                        // reported; the cursor is restored below
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                Util.reportException(e);
                            }
                        });
                    } finally {
                        waitCursorDown();
                    }
                }
            }.start();
        }

        // Column reordering is off so the row-number column stays first. Auto-resize is off so the
        // preferred widths set when the step is shown are kept and the table scrolls sideways
        // instead of squeezing columns. Rows are 3 pixels taller than the default.
        table.getTableHeader().setReorderingAllowed(false);
        table.setRowHeight(table.getRowHeight() + 3);
        table.setPreferredScrollableViewportSize(new Dimension(410, 150));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.getViewport().setBackground(Color.WHITE);

        if (id != null) {
            components.put(id, table);
            // Same '*' split as in the product picker, so this id must also contain one.
            final String prefix = id.substring(0, id.indexOf("*"));
            final String postfix = id.substring(id.indexOf("*") + 1);

            propertyContainers.add(new PropertySetDialog.PropertyContainer() {
                public Map<String, Object> getProperties() throws PropertySetException {

                    Map<String, Object> properties = new HashMap<String, Object>();

                    for (int i = 0; i < model.getRowCount(); i++) {
                        for (int j = 1; j < model.getColumnCount(); j++) {
                            Object obj = model.getValueAt(i, j);
                            if (obj != null && obj instanceof StoreProduct) {
                                // Cells are numbered row by row from 1, skipping the row-number
                                // column. With 3 product columns (column count 4), row 1, column 2
                                // gives 1 * 3 + 2 = 5, so the id "item*_id" yields item5_id. Empty
                                // cells and blank strings produce no entry.
                                String baseName = prefix + (i * (model.getColumnCount() - 1) + j) + postfix;
                                properties.put(baseName, ((StoreProduct) obj).getID());
                            }
                        }
                    }

                    // The row-number column is not counted: 2 rows with 3 product columns give 6.
                    properties.put((prefix + "_count"), String.valueOf(model.getRowCount() * (model.getColumnCount() - 1)));

                    return properties;
                }
            });
        }

        // Runs each time the step is shown and reshapes the grid to match the current rows and
        // columns properties.
        ComponentAdapter listener = new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                Map prop = StoreWizardDialog.this.getCurrentProperties();

                int oldRows = model.getRowCount();
                int oldColumns = model.getColumnCount();
                // The defaults are 2 rows and 3 model columns (2 product columns plus the
                // row-number column). When a property is missing or not an Integer, the resulting
                // exception is reported and the default kept. Rows are at least 1 and model
                // columns at least 2, so a columns value of 0 still leaves one product column.
                int newRows = 2;
                int newColumns = 3;

                try {
                    newRows = Math.max(((Integer) prop.get("rows")).intValue(), 1);
                } catch (Exception ex) {
                    Util.reportException(ex);
                }
                try {
                    newColumns = Math.max(((Integer) prop.get("columns")).intValue() + 1, 2);
                } catch (Exception ex) {
                    Util.reportException(ex);
                }

                // The model is touched only when the size changes. The old product cells are
                // gathered row by row into one list, skipping column 0, and poured back into the
                // new shape in the same order, so picks keep their sequence. For example, a 2 by 2
                // grid a b / c d reshaped to 1 row of 3 becomes a b c, and d is dropped.
                if (newRows != oldRows || newColumns != oldColumns) {
                    Vector oldData = model.getDataVector();
                    ArrayList arrayData = new ArrayList();
                    for (int i = 0; i < oldRows; i++) {
                        for (int j = 1; j < oldColumns; j++) {
                            arrayData.add(((Vector) oldData.elementAt(i)).elementAt(j));
                        }
                    }

                    int count = 0;

                    // setColumnCount and setRowCount keep the existing cells at their positions.
                    // The refill then overwrites them in order, skipping values that setValueAt
                    // rejects, such as null.
                    model.setColumnCount(newColumns);
                    model.setRowCount(newRows);

                    for (int i = 0; i < newRows; i++) {
                        for (int j = 1; j < newColumns; j++) {
                            if (count < arrayData.size()) {
                                model.setValueAt(arrayData.get(count), i, j);
                                count++;
                            }
                        }
                    }
                    // Each product column gets 120 pixels, or the combo's preferred width if that
                    // is wider. The row-number column is sized to a button showing the highest row
                    // number, plus 5 pixels.
                    int columnWidth = Math.max(120, combo.getPreferredSize().width);
                    for (int i = 1; i < table.getColumnCount(); i++) {
                        table.getColumnModel().getColumn(i).setPreferredWidth(columnWidth);
                    }
                    JButton temp = new JButton(String.valueOf(newRows));
                    table.getColumnModel().getColumn(0).setPreferredWidth(temp.getPreferredSize().width + 5);
                }
            }
        };
        // The listener is handed to the table before the scroll pane is returned and added to the
        // step, so addNotify has a listener to register.
        table.setComponentListener(listener);

        return scrollPane;
    }

    /**
     * Show a store dialog; this code is very specific and not standardized; if it needs to be
     * generalized, then it should be done in the appropriate way.
     */
    public static boolean show(String wizardXML, String templateKey, String templateDescriptor,
        URL wizardPropertyURL, URL templateURL, PropertySet propertySet) {
        // Returns true only when the catalog import is started with the opening of the dialog as
        // its callback. It returns false when the user cancels, and also when the catalog already
        // exists and the dialog is opened directly.
        JPanel panel = new JPanel(new GridBagLayout());

        JEditorPane editorPane = Util.createEditorPane(Util.msg("store.insert.warning.text"),
            UIManager.getFont("Label.font"));
        panel.add(editorPane);

        // A site counts as having a store when its store ID is neither null nor empty; the first
        // such site ends the search.
        Set<FilestoreFactory.WebSite> webSites = FilestoreFactory.getAvailableWebSites();
        boolean haveStore = false;
        Iterator<FilestoreFactory.WebSite> i = webSites.iterator();
        while (i.hasNext()) {
            FilestoreFactory.WebSite webSite = i.next();

            if ((webSite.getStoreID()) != null && !(webSite.getStoreID().equals(""))) {
                haveStore = true;
                break;
            }
        }

        // Without a local raw catalog, a user with no store site, or for whom Util.getCookies()
        // returns null, first sees the warning panel, and cancelling it ends here. Everyone on
        // this path then gets the missing-catalog prompt. JOptionPane's OK_OPTION and YES_OPTION
        // share the value 0, so comparing against YES_OPTION detects OK.
        if (!StoreManager.getInstance().isRawStoreCatalogExists()) {
            int confirm = JOptionPane.CANCEL_OPTION;
            if (!haveStore || Util.getCookies() == null) {
                confirm = JOptionPane.showConfirmDialog(Util.getActiveWindow(), panel, Util.msg("warning"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

                if (confirm != JOptionPane.YES_OPTION) {
                    return false;
                }
            }

            confirm = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("store.catalog.missing"),
                Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

            if (confirm == JOptionPane.YES_OPTION) {
                // The import action is looked up on the application frame under "importCatalog".
                // The dialog is built inside the runnable handed to importStore, not here.
                ImportStoreAction action = (ImportStoreAction) Util.getAction(ApplicationFrame.getInstance(),
                    "importCatalog");
                action.importStore(new Runnable() {
                    public void run() {
                        StoreWizardDialog dialog = new StoreWizardDialog(wizardXML, templateKey, templateDescriptor,
                            wizardPropertyURL, templateURL, propertySet);
                        dialog.setVisible(true);
                    }
                }, null);
                return true;
            } else {
                return false;
            }
        } else {
            StoreWizardDialog dialog = new StoreWizardDialog(wizardXML, templateKey, templateDescriptor,
                wizardPropertyURL, templateURL, propertySet);
            dialog.setVisible(true);
        }
        return false;
    }
}
