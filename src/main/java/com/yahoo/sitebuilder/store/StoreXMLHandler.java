/*
 * Turns store-specific XML tags into Swing components for dialogs that XMLLayout builds, and
 * registers those components and their value providers with the layout context under ids. process
 * picks a builder by tag name, and each builder returns the component to insert. Several builders
 * also register readers that turn the current selection into dialog properties. The catalog tree
 * is filled after the catalog is loaded, on a worker thread if needed, and is swapped in on the
 * event thread. The import-catalog button rebuilds that same tree by looking it up under the names
 * productId and productId_waitLabel. Two static fields remember the last chosen product and layout
 * template across dialogs. PreviewPane renders one field of a product, loading images in the
 * background and dropping results that arrive after the shown product changed.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.CheckBoxList;
import com.yahoo.sitebuilder.ImagePreview;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.ImportStoreAction;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.elements.SubmitButtonElement;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.xml.XMLHandler;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;

/**
 * Handles store specific xml tags 
 */
public class StoreXMLHandler implements XMLHandler {
    /**
     * Product-node icons for the catalog tree; the disabled variant is a grey copy made with
     * GrayFilter, so Util.getIcon must return an ImageIcon or the cast fails when the handler is
     * constructed.
     */
    private Icon productTreeEnabled = Util.getIcon("StoreProduct.gif");
    private Icon productTreeDisabled =
            new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) productTreeEnabled).getImage()));
    /**
     * Icons for the catalog root row, with a grey variant built the same way as the product icons.
     */
    private Icon storeTreeEnabled = Util.getIcon("StoreCatalog.gif");
    private Icon storeTreeDisabled =
            new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) storeTreeEnabled).getImage()));
    /**
     * Shared by every handler and dialog because it is static; set each time the product tree's
     * value is read, and used as the fallback selection when the dialog's own product ID is empty
     * or no longer in the catalog.
     */
    private static String lastSelectedProduct = null;
    /**
     * Static memory of the last template token read from the template picker, used to preselect
     * that template the next time a picker is built.
     */
    private static String lastLayoutTemplateName = null;

    /**
     * Creates the swing component for a store specific tag.
     * @param element The xml element
     * @param context The xmllayout context that keeps track of the constructing UI
     * @return a swing component, or null if the tag is not a store tag
     */
    public JComponent process(Element element, XMLLayout context) {
        // Matching is by exact, case-sensitive tag name; any tag not listed falls through to null.
        String tagName = element.getTagName();
        if (tagName.equals("productID")) {
            return processProductID(element, context);
        }
        if (tagName.equals("productFields")) {
            return processProductFields(element, context);
        }
        if (tagName.equals("importCatalog")) {
            return processImportCatalog(element, context);
        }
        if (tagName.equals("lastCatalogUpdate")) {
            return processLastCatalogUpdateMsg(element, context);
        }
        if (tagName.equals("previewPane")) {
            return processPreviewPane(element, context);
        }
        if (tagName.equals("productTemplatePicker")) {
            return processTemplatePicker(element, context);
        }
        if (tagName.equals("productFieldsPicker")) {
            return processProductFieldsPicker(element, context);
        }
        if (element.getTagName().equals("imagePreview")) {
            return processImagePreview(element, context);
        }
        return null;
    }

    /**
     * Builds a card panel holding a wait label and a tree of product fields. It registers the
     * panel, the tree and the label under derived ids, plus a reader that turns the tree selection
     * into properties.
     */
    protected JComponent processProductFields(Element element, final XMLLayout context) {

        final String id = element.getAttribute("id");
        String currentValue = "";
        String currentPath = "";

        final PropertySet propertySet = context.getPropertySet();

        if (id != null && propertySet.getProperty(id) != null) {
            currentValue = (String) propertySet.getProperty(id);
        }
        // Overrides both collapse entry points so the root (row 0, or any path of length 1) can
        // never be folded away; deeper nodes collapse normally.
        final JTree list = new JTree() {
            @Override
            public void collapseRow(int row) {
                if (row == 0) {
                    return;
                }
                super.collapseRow(row);
            }


            @Override
            public void collapsePath(TreePath path) {
                if (path == null || path.getPathCount() != 1) {
                    super.collapsePath(path);
                }
            }

        };

        // Multiple paths may be selected unless the element asks for "single"; the value reader
        // below branches on whichever mode is in force when it is called.
        int selectionMode = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;
        if ("single".equals(element.getAttribute("selectionMode"))) {
            selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION;
        }
        list.getSelectionModel().setSelectionMode(selectionMode);

        final AdvancedLabel waitLabel = new AdvancedLabel();

        // CardLayout shows the first card added, the wait label, until something switches to the
        // card named "list".
        final CardLayout card = new CardLayout();
        final JPanel result = new JPanel(card);

        result.add(waitLabel, "label");
        result.add(new JScrollPane(list), "list");

        // The three registrations use the names id, id_list and id_label, so other lookups can
        // reach the panel, the tree and the label separately.
        if (id != null) {
            context.registerComponent(result, id);
            context.registerComponent(list, id + "_list");
            context.registerComponent(waitLabel, id + "_label");
            context.registerComponent(result, new XMLLayout.Values() {
                public Map<String, Object> getValues() {
                    Map<String, Object> props = new HashMap<String, Object>();
                    TreePath selectedValue;
                    // In single mode a path of length 2 is a field directly under the root, and a
                    // path of length 3 is an option key under that field; the root alone (length
                    // 1) adds nothing.
                    if (list.getSelectionModel().getSelectionMode() == TreeSelectionModel.SINGLE_TREE_SELECTION) {
                        selectedValue = list.getSelectionPath();
                        // With nothing selected the reader returns an empty map, so no property
                        // for id is written.
                        if (selectedValue == null) {
                            return props;
                        }
                        if (selectedValue.getPathCount() == 2) {
                            String fieldName = selectedValue.getLastPathComponent().toString();

                            /* if the option is selected, collect the key as well */
                            if (fieldName.startsWith(Util.msg("store.options.field.prefix"))) {
                                props.put(id, "options");
                                props.put("key",
                                        fieldName.substring(Util.msg("store.options.field.prefix").length()));
                            } else {
                                props.put(id, fieldName);
                            }
                        } else if (selectedValue.getPathCount() == 3) {
                            /* user selected an option key */
                            props.put(id, selectedValue.getPathComponent(1).toString());
                            // For a three-level path, component 1 is the parent field and the last
                            // component is the chosen option key.
                            props.put("key", selectedValue.getLastPathComponent().toString());
                        }
                    } else {
                        // In multi mode the reader writes an indexed list. For example, selecting
                        // field Price (length 2) and key Size under Options (length 3) gives
                        // id.count=2, id.0=Price, id.1=Options, key.1=Size. The key entries reuse
                        // the path index, so their numbers can skip.
                        TreePath[] selectedValues = list.getSelectionPaths();
                        if (selectedValues == null || selectedValues.length == 0) {
                            return props;
                        }

                        /* put a count marker that describes how many paths are selected */
                        props.put(id + ".count", selectedValues.length);
                        for (int i = 0; i < selectedValues.length; i++) {
                            selectedValue = selectedValues[i];

                            // Here the options prefix is not stripped, so a prefixed field
                            // selected at depth 2 is stored under its full name.
                            if (selectedValue.getPathCount() == 2) {
                                props.put(id + "." + i, selectedValue.getLastPathComponent().toString());
                            } else if (selectedValue.getPathCount() == 3) {
                                /* user selected an option key */
                                props.put(id + "." + i, selectedValue.getPathComponent(1).toString());
                                props.put("key." + i, selectedValue.getLastPathComponent().toString());
                            }
                        }

                    }
                    return props;
                }
            }, id);
        }

        return result;

    }


    /**
     * Panel that previews one field of a product. displayPreview adds children to it, and product
     * remembers which product is being shown, so that background image loads for an older product
     * are dropped. orderButton is kept only when the order-button preview was built, so
     * updateOrderButton can relabel it.
     */
    public static class PreviewPane extends JPanel {
        JButton orderButton = null;
        String emptyMsg = null;
        StoreProduct product = null;


        public PreviewPane(LayoutManager lm, String emptyMsg) {
            super(lm);
            this.emptyMsg = emptyMsg;
        }

        /**
         * emptyMsg is a message key formatted with the field name. The italic label is one point
         * smaller than the pane's font and is added next to any existing children rather than
         * replacing them.
         */
        public void setEmptyLook(String productField) {
            final AdvancedLabel emptyLabel = new AdvancedLabel(Util.msg(emptyMsg, productField));
            emptyLabel.setAntialiased(true);
            emptyLabel.setForeground(Color.DARK_GRAY);
            emptyLabel.setOpaque(true);
            Font font = this.getFont();
            emptyLabel.setFont(new FontUIResource(font.getFamily(), Font.ITALIC, font.getSize() - 1));
            add(emptyLabel);
        }

        /**
         * A value that is null or not a String falls back to the empty look, using the field's
         * toString as the name in the message.
         */
        private void displayTextPreview(StoreProductField field) {
            Object value = field.getValue();
            if (value == null || !(value instanceof String)) {
                setEmptyLook(field.toString());
                return;
            }

            final JTextArea text = new JTextArea((String) value);


            // The empty mouse listener makes this transparent panel a mouse target. It is added
            // before the text, which puts it at the top of the z-order, so clicks never reach the
            // text area and the preview cannot be edited or selected with the mouse.
            JComponent glassPane = new JPanel();
            glassPane.addMouseListener(new MouseAdapter() {
            });
            glassPane.setOpaque(false);

            JPanel panel = new JPanel() {
                public void doLayout() {
                    Insets insets = getInsets();
                    // Every child, glass pane and text alike, is stretched over the whole inner
                    // area, so the two overlap exactly.
                    for (int x = getComponentCount() - 1; x >= 0; x--) {
                        getComponent(x).setBounds(insets.left, insets.top,
                                getWidth() - insets.left - insets.right,
                                getHeight() - insets.top - insets.bottom);
                    }
                }


                // Sizes come from the text area alone, so the scroll pane measures the wrapped
                // text and ignores the glass pane.
                public Dimension getMinimumSize() {

                    return text.getMinimumSize();
                }


                public Dimension getPreferredSize() {
                    return text.getPreferredSize();
                }

            };
            text.setLineWrap(true);
            text.setWrapStyleWord(true);

            panel.add(glassPane);
            panel.add(text);
            JScrollPane pane = new JScrollPane(panel);
            Insets insets = pane.getInsets();

            // Wrapped text only knows its height once its width is fixed. So the width is first
            // set from this pane's width minus the scroll pane insets, the text is relaid, the
            // preferred width is read back and set, and the height is finally taken from the
            // preferred height at that width.
            text.setSize(new Dimension(getSize().width - insets.right - insets.left, 1));

            text.validate();
            int width = text.getPreferredSize().width;
            text.setSize(width, 1);
            text.validate();
            text.setSize(width, text.getPreferredSize().height);
            text.invalidate();
            text.validate();
            // Not focusable, so the keyboard cannot reach the text either, matching the mouse
            // block from the glass pane.
            text.setFocusable(false);

            text.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));


            // Fill BOTH with weight 1 makes the scroll pane take all the space of the
            // GridBagLayout that processPreviewPane gives this pane.
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 1.0;

            add(pane, c);
        }


        /**
         * Values come from context.getValues() (orderText and key). product is stored before any
         * branch runs, so an image load started for an earlier product sees the change and
         * discards its result. Nothing already in the pane is removed here.
         */
        public void displayPreview(StoreProduct product, String productField, XMLLayout context) {
            Map<String, Object> prop = context.getValues();
            this.product = product;

            // A null field name means the order-button preview; if the dialog has no orderText,
            // nothing is added. Default constraints centre the button in the white panel.
            if (productField == null) {
                if (prop.get("orderText") == null) {
                    return;
                }
                final JButton orderButton = new JButton((String) prop.get("orderText"));
                orderButton.setFont(SubmitButtonElement.FONT);
                this.orderButton = orderButton;
                JPanel panel = new JPanel(new GridBagLayout());
                GridBagConstraints c1 = new GridBagConstraints();
                panel.add(orderButton, c1);
                JScrollPane pane = new JScrollPane(panel);
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1.0;
                c.weighty = 1.0;
                panel.setBackground(Color.WHITE);
                add(pane, c);

                return;
            }

            final StoreProductField value = product.getField(productField);
            if (value == null) {
                setEmptyLook(productField);
                return;
            }
            // The option key comes from the live dialog values and falls back to the stored "key"
            // property; a missing key or an unknown option shows the empty look.
            if (value instanceof StoreOptionField) {
                String optionKey = (String) prop.get("key");
                if (optionKey == null) {
                    optionKey = (String) context.getPropertySet().getProperty("key");
                }
                if (optionKey == null) {
                    setEmptyLook(productField);
                    return;
                }


                Option option = ((StoreOptionField) value).getOption(optionKey);
                if (option == null) {
                    setEmptyLook(productField);
                    return;
                }

                // A Monogram is shown as its key followed by three two-column text fields, covered
                // by a glass pane that blocks the mouse as in the text preview.
                if (option instanceof Monogram) {
                    final JPanel panel = new JPanel(new GridBagLayout());
                    panel.setBackground(Color.WHITE);
                    GridBagConstraints c1 = new GridBagConstraints();
                    c1.insets = new Insets(3, 3, 3, 3);
                    panel.add(new JLabel(optionKey + ":"), c1);
                    JTextField field = new JTextField(2);
                    panel.add(field, c1);
                    field = new JTextField(2);
                    panel.add(field, c1);
                    field = new JTextField(2);
                    panel.add(field, c1);

                    JComponent glassPane = new JPanel();
                    glassPane.addMouseListener(new MouseAdapter() {
                    });
                    glassPane.setOpaque(false);

                    // Same overlay layout as the text preview, with sizes taken from the field
                    // panel instead of the glass pane.
                    JPanel mainPanel = new JPanel() {
                        public void doLayout() {
                            Insets insets = getInsets();
                            for (int x = getComponentCount() - 1; x >= 0; x--) {
                                getComponent(x).setBounds(insets.left, insets.top,
                                        getWidth() - insets.left - insets.right,
                                        getHeight() - insets.top - insets.bottom);
                            }
                        }


                        public Dimension getMinimumSize() {

                            return panel.getMinimumSize();
                        }


                        public Dimension getPreferredSize() {
                            return panel.getPreferredSize();
                        }

                    };

                    mainPanel.add(glassPane);
                    mainPanel.add(panel);
                    GridBagConstraints c = new GridBagConstraints();
                    c.fill = GridBagConstraints.BOTH;
                    c.weightx = 1.0;
                    c.weighty = 1.0;

                    add(new JScrollPane(mainPanel), c);
                } else if (option instanceof Inscription) {
                    Inscription inscription = (Inscription) option;
                    final JPanel panel = new JPanel(new GridBagLayout());
                    panel.setBackground(Color.WHITE);
                    GridBagConstraints c1 = new GridBagConstraints();
                    c1.insets = new Insets(3, 3, 3, 3);
                    panel.add(new JLabel(optionKey + ":"), c1);
                    JTextField field = new JTextField(inscription.getLength());
                    panel.add(field, c1);

                    JComponent glassPane = new JPanel();
                    glassPane.addMouseListener(new MouseAdapter() {
                    });
                    glassPane.setOpaque(false);

                    JPanel mainPanel = new JPanel() {
                        public void doLayout() {
                            Insets insets = getInsets();
                            for (int x = getComponentCount() - 1; x >= 0; x--) {
                                getComponent(x).setBounds(insets.left, insets.top,
                                        getWidth() - insets.left - insets.right,
                                        getHeight() - insets.top - insets.bottom);
                            }
                        }


                        public Dimension getMinimumSize() {

                            return panel.getMinimumSize();
                        }


                        public Dimension getPreferredSize() {
                            return panel.getPreferredSize();
                        }

                    };

                    mainPanel.add(glassPane);
                    mainPanel.add(panel);
                    GridBagConstraints c = new GridBagConstraints();
                    c.fill = GridBagConstraints.BOTH;
                    c.weightx = 1.0;
                    c.weighty = 1.0;

                    add(new JScrollPane(mainPanel), c);
                } else {
                    JPanel panel = new JPanel(new GridBagLayout());
                    panel.setBackground(Color.WHITE);
                    GridBagConstraints c1 = new GridBagConstraints();
                    c1.insets = new Insets(3, 3, 3, 3);
                    panel.add(new JLabel(optionKey), c1);
                    JComboBox box = new JComboBox(option.getOptions());
                    panel.add(box, c1);
                    GridBagConstraints c = new GridBagConstraints();
                    c.fill = GridBagConstraints.BOTH;
                    c.weightx = 1.0;
                    c.weighty = 1.0;
                    add(new JScrollPane(panel), c);
                }
            } else if (value instanceof StoreImageField) {
                // An image field with no asset shows the empty look. Otherwise a loading label is
                // shown at once and replaced when the thumbnail is ready.
                if (value.getValue() == null) {
                    setEmptyLook(productField);
                    return;
                }
                final AdvancedLabel waitLabel = new AdvancedLabel(Util.msg("loading"), SwingConstants.CENTER);
                waitLabel.setAntialiased(true);
                waitLabel.setBackground(UIManager.getColor("window"));
                waitLabel.setOpaque(true);
                waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
                waitLabel.setBorder(BorderFactory.createEtchedBorder());
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1.0;
                c.weighty = 1.0;

                add(waitLabel, c);

                // Final copies let the worker capture the constraints and the product as they were
                // when loading began, for the staleness check below.
                final GridBagConstraints finalc = c;
                final StoreProduct finalStoreProduct = product;
                new Thread() {
                    public void run() {

                        try {
                            // Reading and scaling the image runs on the worker thread; only the
                            // component swap is handed to the event thread.
                            final Image image = Util.createThumbnail(((ImageAsset) value.getValue()).getImage());
                            Util.invokeAndWait(new Runnable() {
                                public void run() {
                                    // only show the image if the product was not changed meanwhile
                                    // and the loading label is still shown
                                    if (finalStoreProduct == PreviewPane.this.product && waitLabel.getParent() == PreviewPane.this) {
                                        PreviewPane.this.add(new JLabel(new ImageIcon(image)), finalc);
                                        PreviewPane.this.remove(waitLabel);
                                        PreviewPane.this.validate();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // On an IOException an error label naming the asset's display path
                            // replaces the loading label, under the same staleness check.
                            Util.invokeAndWait(new Runnable() {
                                public void run() {
                                    if (finalStoreProduct == PreviewPane.this.product && waitLabel.getParent() == PreviewPane.this) {
                                        PreviewPane.this.add(new JLabel(Util.msg("picture.error.dialog",
                                                ((ImageAsset) value.getValue()).getDisplayPath())),
                                                finalc);
                                        PreviewPane.this.remove(waitLabel);
                                        PreviewPane.this.validate();
                                    }
                                }
                            });
                        }

                    }
                }.start();
            } else {
                // Any other field type is shown as wrapped, read-only text.
                displayTextPreview(value);
            }
        }


        /**
         * Does nothing unless the order-button preview was built. The side margins grow by one
         * pixel per character; for example, "Buy now" (7 characters) gets 17 pixels left and
         * right.
         */
        public void updateOrderButton(String buttonText) {
            if (this.orderButton != null) {
                orderButton.setText(buttonText);
                orderButton.setMargin(new Insets(3, 10 + buttonText.length(), 3, 10 + buttonText.length()));
                validate();
            }
        }
    }

    /**
     * The pane is always registered under the fixed name productField_preview, whatever the
     * element's id, so only one preview pane per layout can be reached by that name. emptyMsg is
     * passed through as a message key.
     */
    protected JComponent processPreviewPane(Element element, final XMLLayout context) {
        String fieldName = element.getAttribute("fieldName");
        if (fieldName == null) {
            fieldName = "productField";
        }
        final JPanel label = new PreviewPane(new GridBagLayout(), element.getAttribute("emptyMsg"));
        context.registerComponent(label, "productField_preview");

        return label;

    }

    /**
     * Builds the catalog tree used to pick one product. A wait label fills the panel until the
     * catalog is available, and then the tree, with the current or last-used product selected,
     * replaces it.
     */
    protected JComponent processProductID(Element element, final XMLLayout context) {
        final PropertySet propertySet = context.getPropertySet();
        final String id = element.getAttribute("id");
        String currentValue = "";

        if (id != null && propertySet.getProperty(id) != null) {
            currentValue = (String) propertySet.getProperty(id);
        }
        // Same root-protecting collapse overrides as the product-fields tree.
        final JTree tree = new JTree() {
            @Override
            public void collapseRow(int row) {
                if (row == 0) {
                    return;
                }
                super.collapseRow(row);
            }


            @Override
            public void collapsePath(TreePath path) {
                if (path == null || path.getPathCount() != 1) {
                    super.collapsePath(path);
                }
            }

        };
        // Categories are drawn as folders even when they have no children. Product nodes and the
        // root row get the store icons. The row matching the tree's selection path is always drawn
        // as selected.
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                          boolean sel, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus) {
                boolean isLeaf = leaf;
                if (value instanceof DefaultMutableTreeNode) {
                    if (((DefaultMutableTreeNode) value).getUserObject() instanceof StoreCategory) {
                        isLeaf = false;
                    }
                }

                TreePath currentPath = new TreePath(((DefaultMutableTreeNode) value).getPath());
                TreePath selectedPath = tree.getSelectionPath();
                // The selected flag is forced from the tree's own selection path, so the chosen
                // product stays highlighted even when the flag passed in is false.
                if (!tree.isSelectionEmpty()) {
                    if (currentPath.equals(selectedPath)) {
                        sel = true;
                    }
                }

                JLabel renderer = (JLabel) super.getTreeCellRendererComponent(tree, value, sel,
                        expanded, isLeaf, row,
                        hasFocus);

                if (value instanceof DefaultMutableTreeNode
                        && ((DefaultMutableTreeNode) value).getUserObject() instanceof StoreProduct) {
                    renderer.setIcon(productTreeEnabled);
                    renderer.setDisabledIcon(productTreeDisabled);
                } else if (row == 0) {
                    renderer.setIcon(storeTreeEnabled);
                    renderer.setDisabledIcon(storeTreeDisabled);
                }

                // When the tree is disabled, the selected row keeps readable, enabled text but
                // shows the grey icon.
                if (sel && !tree.isEnabled()) {
                    renderer.setEnabled(true);
                    renderer.setIcon(renderer.getDisabledIcon());
                }


                return renderer;
            }
        });

        // Expanding selected paths lets addSelectionPath below open the ancestors of the chosen
        // product.
        tree.setExpandsSelectedPaths(true);
        tree.setEditable(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        final JPanel result = new JPanel(new BorderLayout());
        final AdvancedLabel waitLabel =
                new AdvancedLabel(Util.msg("store.loading.catalog"), SwingConstants.CENTER);
        waitLabel.setAntialiased(true);
        waitLabel.setBackground(UIManager.getColor("window"));
        waitLabel.setOpaque(true);
        waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
        waitLabel.setBorder(BorderFactory.createEtchedBorder());

        result.add(waitLabel, BorderLayout.CENTER);
        // Loading, registration and dialog handling run only when the element has an id; otherwise
        // the panel only ever shows the wait label.
        if (id != null) {
            context.registerComponent(waitLabel, id + "_waitLabel");
            final String finalCurrentValue = currentValue;
            // The dialog found under "dialog" may be null. When present it is disposed if the
            // store turns out empty, and in the catalog-load callback.
            final ModalDialog dialog = (ModalDialog) context.getComponent("dialog");

            // Reading this value also stores the product ID in lastSelectedProduct. Categories,
            // the root or no selection yield an empty string.
            context.registerComponent(tree, new XMLLayout.Value() {
                public String getValue() {
                    if (tree.getSelectionPath() != null) {
                        if (((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent()).getUserObject() instanceof StoreProduct) {
                            StoreProduct product =
                                    (StoreProduct) ((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent()).getUserObject();
                            lastSelectedProduct = product.getID();
                            return product.getID();
                        }
                    }
                    return "";
                }
            }, id);

            // Looks up the store and the product on whatever thread calls it, and leaves all Swing
            // changes to invokeLater. Even when called directly on the event thread, the tree swap
            // happens only after this method has returned the panel.
            final Runnable runnable = new Runnable() {
                public void run() {
                    StoreProduct product = null;
                    final Store store = StoreManager.getStore();
                    // Without a store, the wait label stays and shows the not-available message,
                    // and no tree is built.
                    if (store == null) {
                        waitLabel.setText(Util.msg("store.catalog.not.available"));
                        return;
                    }

                    if (finalCurrentValue != null && !finalCurrentValue.equals("")) {
                        product = store.getProductByID(finalCurrentValue);
                    }
                    // The dialog's own product ID wins; the static last selection is tried only
                    // when that ID is empty or not found in the current catalog.
                    if (product == null && lastSelectedProduct != null) {
                        //try to find the product from the catalog if
                        //user has done a catalog update
                        product = store.getProductByID(lastSelectedProduct);
                    }
                    final StoreProduct finalProduct = product;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {

                            // An empty store shows a warning and closes the dialog instead of
                            // showing an empty tree.
                            if (store.isStoreEmpty()) {

                                StoreManager.showNoCategoryWarning();

                                if (dialog != null) {
                                    dialog.dispose();
                                }
                                return;
                            }
                            // Construct the tree and select the item
                            DefaultMutableTreeNode root = store.constructTree();
                            tree.setModel(new DefaultTreeModel(root));
                            if (finalProduct != null) {
                                tree.addSelectionPath(store.getTreePath(root, finalProduct));
                            }

                            // Swaps the wait label for the scrolled tree and then scrolls to the
                            // selected product, if any.
                            result.remove(waitLabel);
                            result.add(new JScrollPane(tree), BorderLayout.CENTER);
                            result.validate();
                            tree.scrollPathToVisible(tree.getSelectionPath());
                        }
                    });
                }
            };
            // With the catalog already loaded the runnable is called directly. Otherwise a worker
            // thread calls loadCatalog with a dialog-disposing callback and true, and then runs
            // the runnable once loadCatalog returns.
            if (StoreManager.getInstance().isCatalogLoaded()) {
                runnable.run();
            } else {
                new Thread() {
                    public void run() {
                        StoreManager.getInstance().loadCatalog(new Runnable() {
                            public void run() {
                                if (dialog != null) {
                                    dialog.dispose();
                                }
                            }
                        }, true);
                        runnable.run();

                    }
                }.start();
            }
        }
        return result;
    }

    /**
     * Makes a button that imports the store catalog through ImportStoreAction. When the import
     * finishes, the callback rebuilds the tree registered as productId and restores its selected
     * product by ID. The lookup names match what processProductID registers when its id is
     * productId.
     */
    protected JComponent processImportCatalog(Element element, final XMLLayout context) {

        JButton result = new JButton();
        // A fresh set means this button's mnemonic is chosen without regard to other buttons in
        // the dialog.
        Set<Character> usedMnemonics = new HashSet<Character>();
        LabelInfo.configureButton(result, Util.msg("store.importCatalog.text"), usedMnemonics);
        result.setIcon(Util.getIcon("DownloadStoreCatalog.gif"));
        result.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ImportStoreAction action = (ImportStoreAction)
                        Util.getAction(ApplicationFrame.getInstance(), "importCatalog");
                action.importStore(new Runnable() {
                    public void run() {
                        Util.invokeAndWait(new Runnable() {
                            public void run() {
                                // When the layout has no product tree, the callback does nothing.
                                JTree tree = (JTree) context.getComponent("productId");
                                if (tree == null) {
                                    return;
                                }
                                // The selected product's ID is read before setModel, because
                                // replacing the model drops the selection; matching by ID finds
                                // the product again in the newly built catalog.
                                TreePath selectionPath = tree.getSelectionPath();
                                String lastObjectSelected = null;
                                if (selectionPath != null) {
                                    Object userObject =
                                            ((DefaultMutableTreeNode) selectionPath.getLastPathComponent()).getUserObject();
                                    if (userObject instanceof StoreProduct) {
                                        lastObjectSelected = ((StoreProduct) userObject).getID();
                                    }
                                }
                                AdvancedLabel waitLabel =
                                        (AdvancedLabel) context.getComponent("productId_waitLabel");
                                // A wait label with no parent means the tree is already on screen,
                                // so its current parent is revalidated; otherwise the wait label
                                // is swapped for the tree exactly as processProductID does.
                                Container parent = waitLabel.getParent();
                                Store store = StoreManager.getStore();
                                DefaultMutableTreeNode root = store.constructTree();
                                tree.setModel(new DefaultTreeModel(root));
                                if (parent == null) {
                                    parent = tree.getParent();
                                } else {
                                    parent.remove(waitLabel);
                                    parent.add(new JScrollPane(tree), BorderLayout.CENTER);
                                }
                                parent.validate();
                                // A product missing from the new catalog leaves the tree with no
                                // selection. A found one is selected, expanded and scrolled into
                                // view.
                                if (lastObjectSelected != null) {
                                    StoreProduct product = store.getProductByID(lastObjectSelected);
                                    if (product != null) {
                                        TreePath treePath = store.getTreePath(root, product);
                                        tree.addSelectionPath(treePath);
                                        tree.expandPath(treePath);
                                        tree.scrollPathToVisible(treePath);
                                    }
                                }
                            }
                        });
                    }
                }, null);
            }
        });
        return result;
    }

    /**
     * The label shows the trimmed last update time when a raw catalog exists, and a no-store
     * message otherwise. It is italic and one point smaller than the default label font.
     */
    protected JComponent processLastCatalogUpdateMsg(Element element, XMLLayout context) {
        AdvancedLabel result = null;
        if (StoreManager.getInstance().isRawStoreCatalogExists()) {
            result = new AdvancedLabel(Util.msg("store.lastUpdate") + " "
                    + StoreManager.getInstance().getLastCatalogUpdateTime().trim());
        } else {
            result = new AdvancedLabel(Util.msg("store.lastUpdate.no.store"));
        }

        result.setAntialiased(true);
        Font font = UIManager.getFont("Label.font");
        result.setFont(new FontUIResource(font.getFamily(), Font.ITALIC, font.getSize() - 1));

        return result;
    }


    /**
     * Splits the names attribute on spaces and commas. Each token supplies the message keys
     * token.name (display name), token.icon (image location) and token.link (value returned). A
     * token whose image cannot be read is left out of the list.
     */
    protected JComponent processTemplatePicker(Element element, final XMLLayout context) {
        context.getPropertySet();
        final String keys = element.getAttribute("names");
        StringTokenizer items = new StringTokenizer(keys, " ,");
        // Local holder pairing a display name (returned by toString) with its token and its icon.
        class NameValue {
            String name;
            String value;
            ImageIcon icon;


            public NameValue(String name, String value, ImageIcon icon) {
                this.name = name;
                this.value = value;
                this.icon = icon;
            }


            public String toString() {
                return name;
            }


            public String getValue() {
                return value;
            }
        }
        Vector<NameValue> v = new Vector<NameValue>();
        while (items.hasMoreTokens()) {
            String token = items.nextToken();
            try {
                v.add(new NameValue(Util.msg(token.trim() + ".name"), token.trim(),
                        new ImageIcon(ImageIO.read(Util.loadURL(Util.msg(token + ".icon"))))));
            } catch (IOException e) {
                // ignore bad images
            }
        }

        final JList list = new JList(v);
        // Under DOM an absent attribute reads as an empty string, so the default is a vertical
        // list; "horizontal" puts all icons in one wrapping row.
        String layoutOrientation = element.getAttribute("layoutOrientation");
        if (layoutOrientation.equals("horizontal")) {
            list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
            list.setVisibleRowCount(1);
        }
        // Preselects the template last read from a picker; without a match the first entry is
        // chosen.
        if (lastLayoutTemplateName != null) {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                NameValue value = (NameValue) list.getModel().getElementAt(i);
                if (value.getValue().equals(lastLayoutTemplateName)) {
                    list.setSelectedIndex(i);
                }
            }
        }
        if (list.getSelectedIndex() == -1) {
            list.setSelectedIndex(0);
        }
        // Draws only the entry's icon with selection colours; no text is set, so the name from
        // toString does not appear.
        class LayoutTemplateCellRenderer extends JLabel implements ListCellRenderer {
            //Constructs a LayoutTemplateCellRenderer object
            public LayoutTemplateCellRenderer() {
            }

            public Component getListCellRendererComponent(JList list, Object value,
                                                          int index, boolean isSelected,
                                                          boolean cellHasFocus) {

                // Values that are not NameValue leave the renderer as it was drawn for the
                // previous cell.
                if (value instanceof NameValue) {
                    NameValue nameValue = (NameValue) value;
                    setIcon(nameValue.icon);
                    if (isSelected) {
                        setBackground(list.getSelectionBackground());
                        setForeground(list.getSelectionForeground());
                    } else {
                        setBackground(list.getBackground());
                        setForeground(list.getForeground());
                    }
                    setEnabled(list.isEnabled());
                    setFont(list.getFont());
                    setOpaque(true);
                }
                return this;
            }
        }

        LayoutTemplateCellRenderer renderer = new LayoutTemplateCellRenderer();
        renderer.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        renderer.setHorizontalTextPosition(SwingConstants.CENTER);
        renderer.setVerticalTextPosition(SwingConstants.BOTTOM);

        list.setCellRenderer(renderer);


        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        String id = element.getAttribute("id");
        if (id != null) {
            context.registerComponent(list, new XMLLayout.Value() {

                // Reading the value records the chosen token in lastLayoutTemplateName and returns
                // the token's link message, or an empty string with no selection.
                public String getValue() {
                    NameValue selected = (NameValue) list.getSelectedValue();
                    if (selected != null) {
                        lastLayoutTemplateName = selected.getValue();
                        return Util.msg(selected.getValue() + ".link");
                    }
                    return "";
                }
            }, id);
        }
        return new JScrollPane(list);
    }


    /**
     * Creates a panel registered as id_layoutPanel and a check-box list whose reader lists the
     * checked fields. The panel and list are returned and registered separately.
     */
    protected JComponent processProductFieldsPicker(Element element, final XMLLayout context) {
        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;

        final CheckBoxList list = new CheckBoxList();
        String id = element.getAttribute("id");

        System.err.println("id: " + id);

        if (id != null) {
            context.registerComponent(panel, id + "_layoutPanel");
            context.registerComponent(list, new XMLLayout.Values() {

                public Map<String, Object> getValues() {
                    Map<String, Object> props = new HashMap<String, Object>();

                    String optionPrefix = Util.msg("store.options.field.prefix");


                    System.err.println("list.isDisplayabled: " + list.isDisplayable());
                    int count = 0;
                    // Only entries that are both enabled and checked count, and the counter is
                    // compact. For example, with Name, PSize and Price where PSize and Price are
                    // checked and P is the prefix, the result is id.0=options, key.0=Size,
                    // id.1=Price and id.count=2.
                    for (int i = 0; i < list.getModel().getSize(); i++) {
                        if (list.isEnabled(i) && list.isChecked(i)) {
                            if (list.getModel().getElementAt(i).toString().startsWith(optionPrefix)) {
                                props.put(id + "." + count, "options");
                                props.put("key." + count, list.getModel().getElementAt(i).toString().
                                        substring(optionPrefix.length()));
                            } else {
                                props.put(id + "." + count, list.getModel().getElementAt(i).toString());
                            }
                            count++;
                        }
                    }
                    props.put(id + ".count", count);
                    System.err.println("returned: " + props);
                    return props;
                }
            }, id);
        }
        return panel;
    }

    /**
     * The property named by the field attribute must be an Asset or absent. Only an ImageAsset
     * sets the preview file, from its local path; otherwise the preview stays empty. It is
     * registered under the element's id.
     */
    protected JComponent processImagePreview(Element element, XMLLayout context) {
        PropertySet propertySet = context.getPropertySet();
        final ImagePreview label = new ImagePreview();
        label.setBorder(null);
        Asset path = (Asset) propertySet.getProperty(element.getAttribute("field"));
        if (path instanceof ImageAsset) {
            label.setFile(path.getLocalPath());
        }
        context.registerComponent(label, element.getAttribute("id"));
        return label;
    }

}
