/*
 * Builds the modal dialog that edits store properties. process turns extra XML tags into
 * components (product tree, field tree, preview pane, import button, last-update label, template
 * picker), registers each in the inherited components map and, where it yields values, adds a
 * PropertyContainer that reports the user's choice. The constructor then finds these by key and
 * wires them together: tree selections rebuild the PreviewPane, and the order text field updates
 * its preview button. Catalog-based parts show a waiting label, load the catalog on a background
 * thread if needed, then swap in a tree. Static fields remember the last product and template
 * across dialogs.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.ImportStoreAction;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.elements.SubmitButtonElement;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.PropertySetException;
import com.yahoo.sitebuilder.site.ImageAsset;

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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;

/**
 * A {@link ModalDialog} extended from {@link PropertySetDialog}.
 * providing user interaction for editing store objects.
 * also a static method for displaying the Dialog.
 */
public class StorePropertySetDialog extends PropertySetDialog {
    /**
     * constructor called by show(String, PropertySet, String, String).
     *
     * @param window window declaring property.
     * @param title dialog title text.
     * @param propertySet store properties.
     * @param dialogXML xml to define dialog.
     * @param fixedProductId product id.
     */
    protected StorePropertySetDialog(SiteBuilderPageWindow window, String title,
                                     final PropertySet propertySet, String dialogXML, final String fixedProductId) {
        // The lookups below expect entries under the keys used by processProductID (id productId),
        // processProductFields (id productField) and processPreviewPane (productField_preview). A
        // component the dialog XML didn't produce comes back null, and the block that needs it is
        // skipped.
        super(window, title, propertySet, dialogXML);

        final JTree productTree = (JTree)components.get("productId");
        final AdvancedLabel notReadyLabel = (AdvancedLabel)components.get("productField_label");
        final JTree list = (JTree)components.get("productField_list");
        final JPanel listPanel = (JPanel)components.get("productField");
        final JTextField orderText = (JTextField)components.get("orderText");
        final PreviewPane previewPane = (PreviewPane)components.get("productField_preview");

        if (orderText != null && previewPane != null) {

            Document doc = orderText.getDocument();
            doc.addDocumentListener(new DocumentListener(){
                    //this will update preview pane when order button's text changes
                    public void changedUpdate(DocumentEvent e) {
                        previewPane.updateOrderButton(orderText.getText());
                    }
                    public void insertUpdate(DocumentEvent e) {
                        previewPane.updateOrderButton(orderText.getText());
                    }
                    public void removeUpdate(DocumentEvent e) {
                        previewPane.updateOrderButton(orderText.getText());
                    }
                });

            //this will show a order button in preview pane
            //when orderText is the first component to show
            StoreProduct product = StoreManager.getStore().getProductByID(fixedProductId);
            // productField comes from the saved property set. When it is null, displayPreview
            // takes its order-button branch; otherwise it previews that field of the fixed
            // product.
            String productField = (String)propertySet.getProperty("productField");
            previewPane.displayPreview(product,productField);
        }

        if (productTree != null) {
        	//disable tree if we've already selected a product
        	if (fixedProductId != null && !fixedProductId.equals("")) {
        	    // Disabling fixes the choice to the given product. The renderer below still draws
        	    // the selected row as selected, so the fixed product stays visible.
        	    productTree.setEnabled(false);
        	}

            //quick row rendering hack
	    productTree.setCellRenderer(new DefaultTreeCellRenderer() {
		    public Component getTreeCellRendererComponent(JTree tree,Object value,boolean sel,
								  boolean expanded,boolean leaf,
								  int row,boolean hasFocus) {
			// Category nodes are drawn as folders even when they hold no products, so an empty
			// category doesn't look like a product.
			boolean isLeaf = leaf;
                        if ((value instanceof DefaultMutableTreeNode) && 
                            (((DefaultMutableTreeNode)value).getUserObject() instanceof StoreCategory)) {
                            isLeaf = false;
                        }

			// Selection is recomputed from the tree's own selection path and forced on for the
			// matching row. A selected row is therefore drawn highlighted whatever sel the caller
			// passed, including while the tree is disabled.
			TreePath currentPath = new TreePath(((DefaultMutableTreeNode) value).getPath());
			TreePath selectedPath = tree.getSelectionPath();
			if (!tree.isSelectionEmpty() && currentPath.equals(selectedPath)) {
			    sel = true;
			}
			
			JLabel renderer = (JLabel)super.getTreeCellRendererComponent(tree,value,sel,expanded,
										     isLeaf,row,hasFocus);
			// Product nodes get the product icon pair. Otherwise the top row, the store root, gets
			// the store icons, and other rows such as categories keep the default folder icons.
			if ((value instanceof DefaultMutableTreeNode) && (((DefaultMutableTreeNode)value).getUserObject() instanceof StoreProduct)) {
			    renderer.setIcon(productTreeEnabled);
			    renderer.setDisabledIcon(productTreeDisabled);
			} else if (row == 0) {
			    renderer.setIcon(storeTreeEnabled);
			    renderer.setDisabledIcon(storeTreeDisabled);
			}
			
			// For the selected row of a disabled tree the label is re-enabled so its text isn't
			// greyed, but it shows the grey icon. This marks the fixed product while the tree
			// can't be changed.
			if (sel && !tree.isEnabled()) {
			    renderer.setEnabled(true);
			    renderer.setIcon(renderer.getDisabledIcon());
			}
			
			return renderer;
		    }
		}
		);
        }

        if (previewPane != null && productTree != null) {
            //default setting is when nothing is selected
            //an empty preview pane looks like this
            previewPane.removeAll();
            
            productTree.addTreeSelectionListener(new TreeSelectionListener() {
                    public void valueChanged(TreeSelectionEvent ex) {
                        // Each selection change rebuilds the preview from scratch. The pane is
                        // cleared, and only a product node gets a preview, using the productField
                        // saved in the property set; a category, the root or an empty selection
                        // leaves it blank. validate and repaint are needed because children were
                        // removed and added after layout.
                        TreePath selectionPath = productTree.getSelectionPath();
                        previewPane.removeAll();
                        if (selectionPath != null) {
                            Object obj = selectionPath.getLastPathComponent();
                            if (obj instanceof DefaultMutableTreeNode) {
                                DefaultMutableTreeNode node = (DefaultMutableTreeNode)obj;
                                if (node.getUserObject() instanceof StoreProduct) {
                                    StoreProduct product = (StoreProduct)node.getUserObject();
                                    String productField = (String)propertySet.getProperty("productField");
                                    previewPane.displayPreview(product,productField);
                                }
                            }
                        }
                        previewPane.validate();
                        previewPane.repaint();
                    }
                });
            
            MouseListener ml = new MouseAdapter() {
                    public void mousePressed(MouseEvent e) {
                        // getRowForLocation returns -1 when the press is not on a row. Only a
                        // double-click on an actual row, product or not, fires the dialog's action
                        // listener, with a null event.
                        int selRow = productTree.getRowForLocation(e.getX(), e.getY());
                        productTree.getPathForLocation(e.getX(), e.getY());
                        if(selRow != -1) {
                            if(e.getClickCount() == 2) {
                                getActionListener().actionPerformed(null);
                            } 
                        }
                    } 
                };
            productTree.addMouseListener(ml);
        }

        if (list != null && previewPane != null) {
            final String productID = fixedProductId;

                // We need a runnable for updating the GUI.
                final Runnable runnable = new Runnable() {
                        public void run() {
                            // If the catalog is still not loaded, for instance after the
                            // background load below, the dialog is closed rather than left on its
                            // waiting card.
                            if (!StoreManager.getInstance().isCatalogLoaded()) {
                                dispose();
                                return;
                            }
                            
                            final StoreProduct product = StoreManager.getStore().getProductByID(productID);
                            // listPanel uses the CardLayout built in processProductFields, with a
                            // label card and a list card. Only a found product switches it to the
                            // list card.
                            CardLayout layout = (CardLayout)listPanel.getLayout();
                            
                            // If we can't find the product, give up.
                            if (product == null) {
                                // The not-found message is written into the waiting label on the
                                // label card, which stays showing.
                                AdvancedLabel waitLabel = (AdvancedLabel)components.get("productField_label");
                                waitLabel.setText(Util.msg("store.product.not.found"));
                                waitLabel.setAntialiased(true);
                                waitLabel.setHorizontalAlignment(SwingConstants.CENTER);
                                waitLabel.setBackground(UIManager.getColor("window"));
                                waitLabel.setOpaque(true);
                                waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
                                waitLabel.setBorder(BorderFactory.createEtchedBorder());
                                validate();
                                return;
                            }
                            
                            // Construct the tree model.
                            DefaultMutableTreeNode root = new DefaultMutableTreeNode(product.toString());
                            // Besides placing folders, lastFolderIndex tells the expand loop how
                            // many leading children are folders. With fields A plain, B with
                            // options, C plain, D with options, the root children become B, D, A,
                            // C and the index ends at 2.
                            int lastFolderIndex = 0;
                            
                            // Get the properties.
                            Map prop = getCurrentProperties();
                            
                            // Look for the current product field.
                            String currentField = (String)prop.get("productField");
                            // A field already reported by the dialog wins. Only when the current
                            // properties have none does the saved propertySet value apply.
                            if (currentField == null || currentField.equals("")) {
                                currentField = (String)propertySet.getProperty("productField");
                            }
                            
                            Object[] currentPath = null;
                            // Each field gets a node, and an option field gets one child per
                            // option name. A path of three components (root, field, option)
                            // therefore means an option was picked, which the property container
                            // built in processProductFields relies on.
                            for (String fieldName : product.fieldNames()) {
                                DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(fieldName); 
                                StoreProductField value = product.getField(fieldName);
                                if (value instanceof StoreOptionField) {
                                    StoreOptionField temp = (StoreOptionField) value;
                                    for (Option option : temp.getOptions()) {
                                        DefaultMutableTreeNode optionNode = new DefaultMutableTreeNode(option.getName());
                                        newNode.add(optionNode); 
                                    }
                                }

                                // Fields with options become folders placed ahead of the plain fields.
                                // Any other field deserves an outside node.
                                if (!newNode.isLeaf()) {
                                    root.insert(newNode,lastFolderIndex);
                                    lastFolderIndex++;
                                }
                                // Prepending the leaf nodes could make it a bit nicer, but this is convoluted
                                // enough already.
                                else {
                                    root.add(newNode);
                                }

                                // The matching field is remembered for selection. With a saved key
                                // and an option field, only the child whose name equals the key is
                                // chosen; if none matches, currentPath is left as it was.
                                // Otherwise the field node itself is chosen. Field Color with key
                                // Red selects root/Color/Red.
                                if (fieldName.equals(currentField)) {
                                    String key = (String)propertySet.getProperty("key");
                                    if (key != null && !key.equals("") && (value instanceof StoreOptionField)) {
                                        for (int j = 0; j < newNode.getChildCount(); j++) {
                                            if (newNode.getChildAt(j).toString().equals(key)) {
                                                currentPath = ((DefaultMutableTreeNode)newNode.getChildAt(j)).getPath(); 
                                            }
                                        }
                                    } else {
                                        currentPath = newNode.getPath(); 
                                    }
                                }
                            }

                            // Actually set the model.
                            list.setModel(new DefaultTreeModel(root));

                            // Expand all field nodes.
                            for (int j = 0; j < lastFolderIndex; j++) {
                                // Only the first lastFolderIndex children are folders, so exactly
                                // those are expanded.
                                list.expandPath(new TreePath(((DefaultMutableTreeNode)root.getChildAt(j)).getPath()));
                            }
                                                        
                            if (currentPath != null) {
                                // The selection is restored before the listener below is added, so
                                // restoring it doesn't trigger a preview rebuild through that
                                // listener.
                                list.addSelectionPath(new TreePath(currentPath));
                                list.scrollPathToVisible(list.getSelectionPath());
                            }                
        
                            // Showing the list card is what replaces the waiting label. validate
                            // lays out the newly shown scroll pane.
                            layout.show(listPanel,"list");
                            listPanel.validate();
                            
                            list.addTreeSelectionListener(new TreeSelectionListener() {
                                    public void valueChanged(TreeSelectionEvent ex) {
                                        // Each change rebuilds the preview of the fixed product
                                        // and re-reads productField from getCurrentProperties, so
                                        // the preview follows whatever field the dialog now
                                        // reports. The layout is reset to GridBagLayout because
                                        // the preview adds its parts with GridBagConstraints.
                                        previewPane.removeAll();
                                        previewPane.setLayout(new GridBagLayout());
                                        StoreProduct product = StoreManager.getStore().getProductByID(productID);
                                        Map prop = getCurrentProperties();
                                        String productField = (String)prop.get("productField");
                                        previewPane.displayPreview(product,productField);
                                        previewPane.validate();
                                        previewPane.repaint();                    
                                    }
                                });
                        }
                    };

                // With the catalog loaded, the field tree is built at once on the calling thread.
                // Otherwise a thread named GetProducts in the application thread group loads the
                // catalog and then passes the runnable to Util.invokeAndWait.
                if (StoreManager.getInstance().isCatalogLoaded()) {
                    runnable.run();
                } else {
                    // Get the catalog in another thread.
                    new Thread(ApplicationFrame.THREAD_GROUP,"GetProducts") {
                            public void run() {
                                StoreManager.getInstance().loadCatalog();
                                Util.invokeAndWait(runnable);
                            }
                        }.start();
                }
        }
    }

    protected void init(PropertySet propertySet, String dialogXML, String helpTopic) {
        // A fresh button-group map is installed before super.init runs, so anything init builds
        // starts from an empty map rather than groups from a previous call.
        buttonGroups = new HashMap<String,ButtonGroup>();
        super.init(propertySet, dialogXML, helpTopic);
    }

    /**
     * a required tree is valid only when a store product is selected.
     */
    protected boolean validateRequiredComponent(Component c) {
        // Selecting the root or a category fails the check. The selection's last node is cast to
        // DefaultMutableTreeNode, so this expects trees built from such nodes, as
        // processProductID's tree is. Every other component uses the superclass rule.
        if (c instanceof JTree) {
            if (((JTree) c).getSelectionPath() == null) {
                return false;
            }
	    DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode) ((JTree) c).getSelectionPath().getLastPathComponent();
            return (((JTree)c).getSelectionCount()>0)
                    &&(lastNode.getUserObject() instanceof StoreProduct);
	}
        else {
            return super.validateRequiredComponent(c);
        }
    }

    /**
     * not supported; a product id is needed.
     *
     * @param title title string.
     * @param propertySet properties of dialog.
     * @param dialogXML Xml to define dialog.
     *
     * @return never returns; always throws {@link UnsupportedOperationException}.
     */
    public static boolean show(String title, PropertySet propertySet, String dialogXML) {
	throw new UnsupportedOperationException("use show(String, PropertySet, String, String) instead");
    }

    /**
     * show this dialog as modal dialog.
     *
     * @return result true if OK button pushed. else false.
     */
    public static boolean show(String title, PropertySet propertySet,
			       String dialogXML, String productId )  {
	// The dialog is parented on the application frame. result is read after setVisible returns,
	// which for this modal dialog is once the user has closed it.
	StorePropertySetDialog dialog =
	    new StorePropertySetDialog(
				       ApplicationFrame.getInstance(),
				       title,propertySet,dialogXML,productId);
	dialog.setVisible(true);
	return dialog.result;
    }

    /**
     * method for xml parse process.
     */
    protected JComponent process(Element element) {
        // Tag names are matched exactly. Each store tag is turned into its component here, and any
        // other tag falls through to the superclass, so a new store tag must be added to this
        // chain.
        String tagName = element.getTagName();

        if (tagName.equals("productID")) {
            return processProductID(element);
        } else if (tagName.equals("productFields")) {
            return processProductFields(element);
        } else if (tagName.equals("importCatalog")) {
            return processImportCatalog(element);
        } else if (tagName.equals("lastCatalogUpdate")) {
            return processLastCatalogUpdateMsg(element);
        } else if (tagName.equals("previewPane")) {
            return processPreviewPane(element);
        } else if (tagName.equals("templatePicker")) {
            return processTemplatePicker(element);
        }
        return super.process(element);
    }

    /**
     * method for xml parse process.
     */
    protected JComponent processProductFields(Element element) {
        // currentValue holds the saved value for this id, or an empty string when there is none.
        String id = element.getAttribute("id");
        String currentValue = "";
        String currentPath  = "";
        if (id != null && propertySet.getProperty(id) != null) {
            currentValue = (String)propertySet.getProperty(id);
        }

        // The root row can't be collapsed, either by row index 0 or by a one-component path, so
        // the field list always stays open below the product name.
        final JTree list = new JTree() {
                // the root row never collapses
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

        // Selection is multiple by default. selectionMode="single" in the XML switches to single
        // selection, which changes the shape of what the property container reports.
        int selectionMode = javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;
        if ("single".equals(element.getAttribute("selectionMode"))) {
            selectionMode = javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION;
        }
	list.getSelectionModel().setSelectionMode(selectionMode);
        
        AdvancedLabel waitLabel = new AdvancedLabel();

        // The CardLayout holds two cards. label is shown first because it is added first, and it
        // carries waiting and error messages. list is the scrolled tree, which the constructor
        // shows once the product's fields are loaded.
        CardLayout layout = new CardLayout();
        JPanel result = new JPanel(layout);
        result.add(waitLabel,"label");
        result.add(new JScrollPane(list),"list");
        
        if (id != null) {
            // The panel, tree and label are registered under id, id_list and id_label. With id
            // productField these are exactly the keys the constructor reads.
            components.put(id,result);
            components.put(id+"_list",list);
            components.put(id+"_label",waitLabel);
        
        
            propertyContainers.add(new PropertyContainer() {
                    public Map<String, Object> getProperties() throws PropertySetException {
                        Map<String, Object> props = new HashMap<String, Object>(); 
                        // In single mode, a path of two components (root, field) reports the field
                        // name under id. A path of three (root, field, option) also reports the
                        // option name under key. A bare root selection reports nothing.
                        // root/Color/Red gives {id=Color, key=Red}.
                        if (list.getSelectionModel().getSelectionMode() == TreeSelectionModel.SINGLE_TREE_SELECTION) {
                            TreePath selectedValue = (TreePath)list.getSelectionPath();
                            if (selectedValue == null) {
                                return props;
                            }
                            if (selectedValue.getPathCount() == 2) {
                                props.put(id,selectedValue.getLastPathComponent().toString());
                            }
                            else if (selectedValue.getPathCount() == 3) {
                                props.put(id,selectedValue.getPathComponent(1).toString());
                                props.put("key",selectedValue.getLastPathComponent().toString());
                            }
                        }
                        else {
                            // In multiple mode, id.count holds the number of selected paths, and
                            // each path i fills id.i and, for an option, key.i, by the same two-
                            // and three-component rule. Selecting root/Color/Red and root/Size
                            // gives count 2, id.0=Color, key.0=Red, id.1=Size. A root-only path
                            // still counts but adds no entry for its index.
                            TreePath[] selectedValues = (TreePath[])list.getSelectionPaths();
                            if (selectedValues == null || selectedValues.length == 0) {
                                return props;
                            }
                            props.put(id + ".count",selectedValues.length);
                            for (int i = 0; i < selectedValues.length; i++) {
                                TreePath selectedValue = selectedValues[i];
                                if (selectedValue.getPathCount() == 2) {
                                    props.put(id + "." + i,selectedValue.getLastPathComponent().toString());
                                }
                                else if (selectedValue.getPathCount() == 3) {
                                    props.put(id + "." + i,selectedValue.getPathComponent(1).toString());
                                    props.put("key." + i, selectedValue.getLastPathComponent().toString()); 
                                }
                            }
                        }
                        return props;
                    }
                });
        }

        return result;
    }
    
    /**
     * Panel that previews one product field, or the order button. It adds its parts with
     * GridBagConstraints to whatever it already holds, so callers clear it first.
     */
    class PreviewPane extends JPanel {
        /**
         * Set only by the order-button branch of displayPreview, and changed by updateOrderButton.
         * It stays null until that branch runs.
         */
        JButton orderButton = null;
        /**
         * Message key, formatted with the field name, for the text shown when there is nothing to
         * preview.
         */
        String emptyMsg = null;
        StoreProduct product = null;

        public PreviewPane(LayoutManager layout, String emptyMsg) {
            super(layout);
            this.emptyMsg = emptyMsg;
        };

        public void setEmptyLook(String productField) {
            // The label text is the emptyMsg message with the field name filled in. Its font is an
            // italic version of the pane's font, one point smaller.
            AdvancedLabel emptyLabel = new AdvancedLabel(Util.msg(emptyMsg,productField));

            emptyLabel.setAntialiased(true);
            emptyLabel.setForeground(Color.DARK_GRAY);
            emptyLabel.setOpaque(true);
            Font font = this.getFont();
            // font transformation
            emptyLabel.setFont(new FontUIResource(font.getFamily(),Font.ITALIC,font.getSize() - 1));
            
            add(emptyLabel);
        }
        
        /**
         * Shows a text field value as wrapped text in a scroll pane, under a transparent overlay.
         */
        private void displayTextPreview(final StoreProductField field) {
            // Only a String value can be shown as text. null or any other type gets the empty
            // look, with the field's string form.
            Object value = field.getValue();
            if (value == null || !(value instanceof String)) {
                setEmptyLook(field.toString());
                return;
            }
            final JTextArea text = new JTextArea((String)value);

            // a transparent pane on top of the text swallows mouse input
	    JComponent glassPane = new JPanel();
	    glassPane.addMouseListener(
				       new MouseAdapter() {
				       }
				       );
	    glassPane.setOpaque(false);

	    // doLayout gives every child the whole inner area, so the overlay and the text overlap
	    // exactly, and the overlay at index 0 sits on top. The panel reports the text area's
	    // sizes, so the scroll pane sizes itself to the text.
	    final JPanel panel = new JPanel() {
		    public void doLayout() {
			Insets insets = getInsets();
			for (int i = getComponentCount()-1; i >= 0; i--) {
			    getComponent(i).setBounds(insets.left,
						      insets.top,
						      getWidth() - insets.left - insets.right,
						      getHeight() - insets.top - insets.bottom);
			}
		    }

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

	    // The three sizing passes exist because wrapping depends on width. A height of 1 at the
	    // available width makes the text area compute its wrapped lines, the narrowed width trims
	    // unused space, and the final height fits the wrapped lines at that width.
	    Insets insets = pane.getInsets();
            // set size as given
            text.setSize(new Dimension(getSize().width-insets.right-insets.left,1));
            text.validate();
            // get the width of text pane's minimum size
            int width = text.getPreferredSize().width;
            // reset size to its min
            text.setSize(width,1);
            text.validate();
            // reset size to fit text
            text.setSize(width,text.getPreferredSize().height);
            text.invalidate();
            text.validate();
            
	    text.setFocusable(false);
	    text.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
	    
	    // The scroll pane fills the preview in both directions.
	    GridBagConstraints c = new GridBagConstraints();
	    c.fill = GridBagConstraints.BOTH;
	    c.weightx = 1;
	    c.weighty = 1;
	    add(pane,c);
        }

        /**
         * Adds a preview to the pane without clearing it; callers remove old children first. prop,
         * the dialog's current properties, supplies the order text and the chosen option key.
         */
        public void displayPreview(StoreProduct product,String productField) {
            // get the properties to see the order button's text
            Map prop = getCurrentProperties();
            
            // remember the product so a late thumbnail can tell whether it is still current
            this.product = product;
            
            // a null productField means showing an order button
            if (productField == null) {
                if (prop.get("orderText") == null) {
                    // during initialization, orderText could be null
                    // we won't show anything until it has some value
                    return;
                }
                
                // The button uses the submit button element font and sits centered in a white
                // panel inside a scroll pane that fills the preview. orderButton keeps it so later
                // text edits can update it.
                JButton button = new JButton((String)prop.get("orderText"));
                button.setFont(SubmitButtonElement.FONT);
                orderButton = button;
                JPanel panel = new JPanel(new GridBagLayout());
                
                GridBagConstraints c1 = new GridBagConstraints();
                panel.add(button,c1);
                JScrollPane pane = new JScrollPane(panel);
                
                
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1;
                c.weighty = 1;

                panel.setBackground(Color.WHITE);
                
                add(pane,c);
                return;
            }
            
            // A field the product doesn't have gets the empty look rather than an error.
            StoreProductField value = product.getField(productField);
            if (value == null) {
                setEmptyLook(productField);
                return;
            }
            else {
                if (value instanceof StoreOptionField) {
                    // find out current option key
                    String optionKey = (String)prop.get("key");
                    if (optionKey == null) {
                        // if not changed, this may be previous one
                        optionKey = (String)propertySet.getProperty("key");
                    }
                    
                    // An option field previews only the option named by the key. If the field
                    // returns no option for that key, the empty look is shown.
                    Option option = ((StoreOptionField)value).getOption(optionKey);
                    
                    // in case we just can't retrieve the option
                    if (option == null) {
                        setEmptyLook(productField);
                        return;
                    }
                    
                    if (option instanceof Monogram) {
                        // preview a monogram
                        JPanel panel = new JPanel(new GridBagLayout());
                        panel.setBackground(Color.WHITE);
                        GridBagConstraints c1 = new GridBagConstraints();
                        c1.insets = new Insets(3,3,3,3);
                        panel.add(new JLabel(optionKey+":"),c1);
                        JTextField field = new JTextField(2);
                        panel.add(field,c1);
                        field = new JTextField(2);
                        panel.add(field,c1);
                        field = new JTextField(2);
                        panel.add(field,c1);
                        
                        //copied from text viewer
                        // a transparent pane on top of the fields swallows mouse input
                        JComponent glassPane = new JPanel();
                        glassPane.addMouseListener(
                                new MouseAdapter() {
                                }
                        );
                        glassPane.setOpaque(false);
                        
                        JPanel mainPanel = new JPanel() {
                                public void doLayout() {
                                    Insets insets = getInsets();
                                    for (int i = getComponentCount()-1; i >= 0; i--) {
                                        getComponent(i).setBounds(insets.left,
                                                insets.top,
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
                        c.weightx = 1;
                        c.weighty = 1;
                        add(new JScrollPane(mainPanel),c);
                        
                        // end copy
                    }
                    else if (option instanceof Inscription) {
                        // preview an inscription
                        Inscription inscription = (Inscription)option;
                        
                        JPanel panel = new JPanel(new GridBagLayout());
                        panel.setBackground(Color.WHITE);
                        GridBagConstraints c1 = new GridBagConstraints();
                        c1.insets = new Insets(3,3,3,3);
                        panel.add(new JLabel(optionKey+":"),c1);
                        // The inscription field is as many columns wide as the inscription's
                        // length.
                        JTextField field = new JTextField(inscription.getLength());
                        panel.add(field,c1);
                        
                        //copied from text viewer
                        // a transparent pane on top of the field swallows mouse input
                        JComponent glassPane = new JPanel();
                        glassPane.addMouseListener(
                                new MouseAdapter() {
                                }
                        );
                        glassPane.setOpaque(false);
                        
                        JPanel mainPanel = new JPanel() {
                                public void doLayout() {
                                    Insets insets = getInsets();
                                    for (int i = getComponentCount()-1; i >= 0; i--) {
                                        getComponent(i).setBounds(insets.left,
                                                insets.top,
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
                        c.weightx = 1;
                        c.weighty = 1;
                        add(new JScrollPane(mainPanel),c);
                        // end copy
                    }
                    else {
                        // sort of like the option drop-down in store itself
                        JPanel panel = new JPanel(new GridBagLayout());
                        panel.setBackground(Color.WHITE);
                        GridBagConstraints c1 = new GridBagConstraints();
                        c1.insets = new Insets(3,3,3,3);
                        panel.add(new JLabel(optionKey),c1);
                        // Other options preview as the key label beside a combo box filled from
                        // getOptions. This variant has no overlay.
                        JComboBox box = new JComboBox(option.getOptions());
                        panel.add(box,c1);
                        
                        GridBagConstraints c = new GridBagConstraints();
                        c.fill = GridBagConstraints.BOTH;
                        c.weightx = 1;
                        c.weighty = 1;
                        add(new JScrollPane(panel),c);
                    }
                }
                else if (value instanceof StoreImageField) {
                    // show "loading" and do it asyncly                        
                    AdvancedLabel waitLabel = new AdvancedLabel(Util.msg("loading"),SwingConstants.CENTER);
                    waitLabel.setAntialiased(true);
                    waitLabel.setBackground(UIManager.getColor("window"));
                    waitLabel.setOpaque(true);
                    waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
                    waitLabel.setBorder(BorderFactory.createEtchedBorder());
                    GridBagConstraints c = new GridBagConstraints();
                    c.fill = GridBagConstraints.BOTH;
                    c.weightx = 1;
                    c.weighty = 1;

                    add(waitLabel,c);

                    // Note: this thread is detachable from a dialog and still be running
                    // we'll have to make sure it's indeed showing a picture for its
                    // product that'll be selected in the end

                    final StoreProduct finalStoreProduct = product;
                    new Thread(ApplicationFrame.THREAD_GROUP,"Thumbnailer") {
                            public void run() {
                                try {
                                    // The thumbnail is created on the Thumbnailer thread. Only
                                    // adding the result to the pane is passed to
                                    // Util.invokeAndWait.
                                    final Image image = Util.createThumbnail(((ImageAsset)value.getValue()).getImage());

                                    Util.invokeAndWait(new Runnable() {
                                            public void run() {
                                                // The thumbnail thread can outlive the selection
                                                // that started it. The image is added only if this
                                                // pane still shows the same product object and
                                                // still holds this preview's loading label.
                                                // Otherwise it is dropped and the newer preview
                                                // stays.
                                                if (finalStoreProduct == PreviewPane.this.product && waitLabel.getParent() == PreviewPane.this) {
                                                    add(new JLabel(new ImageIcon(image)),c);
                                                    remove(waitLabel);
                                                    validate();
                                                }
                                            }
                                        });
                                } catch (IOException e) {
                                    // A read failure shows the picture error message with the
                                    // asset's display path, under the same stale-preview check.
                                    Util.invokeAndWait(new Runnable() {
                                            public void run() {
                                                if (finalStoreProduct == PreviewPane.this.product && waitLabel.getParent() == PreviewPane.this) {
                                                    add(new JLabel(Util.msg("picture.error.dialog",((ImageAsset)value.getValue()).getDisplayPath())),c);
                                                    remove(waitLabel);
                                                    validate();
                                                }
                                            }
                                        });
                                }
                            }
                        }.start();
                }
                else {
                    // Any other field kind goes to the text preview.
                    displayTextPreview(value);
                }
            }
        }
        
        /**
         * With no order button yet this does nothing. The margins grow by one pixel per character
         * on each side, so a seven-character label such as Buy now gets insets 3, 17, 3, 17.
         */
        public void updateOrderButton(String buttonText) {
            // resize the order button's margins to its text
            
            if (orderButton != null) {
                orderButton.setText(buttonText);
                orderButton.setMargin(new Insets(3,10+buttonText.length(),3,10+buttonText.length()));
                validate();
            }
        }
    }
    
    protected JComponent processPreviewPane(Element element) {
        // The pane is registered under productField_preview, the key the constructor looks up,
        // whatever fieldName holds.
        String fieldName = element.getAttribute("fieldName");
        if (fieldName == null) {
            fieldName = "productField";
        }
        // emptyMsg from the XML becomes the message key for the empty look.
        JPanel label = new PreviewPane(new GridBagLayout(),
                                               element.getAttribute("emptyMsg"));
        components.put("productField"+"_preview",label);
        return label;
    }

    protected JComponent processProductID(Element element) {
	// Delegates to the static form, which takes the containers, property set, components and
	// required set explicitly, so it works for any ModalDialog.
	return processProductID(element, propertyContainers,
				propertySet, components, required, this
				);
    }

    public static JComponent processProductID(Element element, 
					      Set<PropertyContainer> subPropertyContainers,
					      PropertySet propertySet,
					      Map<String, Component> components,
					      Set<Component> required,
					      final ModalDialog dialog) {
        String id = element.getAttribute("id");
        String currentValue = "";
        if (id != null && propertySet.getProperty(id) != null) {
            currentValue = (String)propertySet.getProperty(id);
        }

        // As in processProductFields, the root row can't collapse, so the catalog's top level
        // stays visible.
        final JTree tree = new JTree() {
		    // the root row never collapses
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
        // The tree joins the required set, with the productid.required message stored as a client
        // property.
        tree.putClientProperty("requiredMessage",Util.msg("productid.required"));
        required.add(tree);
	tree.setExpandsSelectedPaths(true);
        tree.setEditable(false);
        // With single selection, the property container reads only one path.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        final JPanel result = new JPanel(new BorderLayout());

        // Until the catalog is ready the panel shows only this label. The tree replaces it later.
        final AdvancedLabel waitLabel = new AdvancedLabel(Util.msg("store.loading.catalog"),SwingConstants.CENTER);

        waitLabel.setAntialiased(true);
        waitLabel.setBackground(UIManager.getColor("window"));
        waitLabel.setOpaque(true);
        waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
        waitLabel.setBorder(BorderFactory.createEtchedBorder());

        result.add(waitLabel,BorderLayout.CENTER);

        if (id != null) {
            components.put(id,tree);
            // The label is also registered as id_waitLabel, which processImportCatalog uses, with
            // id productId, to find and replace it.
            components.put(id+"_waitLabel",waitLabel);

            final String finalCurrentValue = currentValue;

            // a runnable for updating gui asynclly
            final Runnable runnable = new Runnable() {
                    public void run() {		    
                        // Preselection order is the saved value for this id first, then the
                        // product last reported by any dialog's product tree. If neither resolves
                        // to a product, nothing is selected.
                        StoreProduct product = null;
                        Store store = StoreManager.getStore();
                        System.err.println("run: " + store);
                        // Without a store the label reports the catalog as unavailable and no
                        // property container is registered, so this dialog reports nothing for id.
                        if (store == null) {
                            waitLabel.setText(Util.msg("store.catalog.not.available"));
                            return;
                        }
                        if (finalCurrentValue != null && !finalCurrentValue.equals("")) {
                            product = store.getProductByID(finalCurrentValue);
                        }
                        if (product == null && lastSelectedProduct != null) {
                            product = store.getProductByID(lastSelectedProduct);
                        }
                        
                        final StoreProduct finalProduct = product;
                        
                        // The tree is built later through invokeLater, whichever thread ran this
                        // runnable. An empty store shows a warning and closes the dialog instead
                        // of showing an empty tree.
                        SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    if (store.isStoreEmpty()) {
                                        StoreManager.showNoCategoryWarning();
                                        dialog.dispose();
                                        return;
                                    }
                                    
                                    DefaultMutableTreeNode root = store.constructTree();
                                    tree.setModel(new DefaultTreeModel(root));
                                    if (finalProduct != null) {
                                        // getTreePath locates the product in the freshly built
                                        // tree. setExpandsSelectedPaths(true) above makes JTree
                                        // expand the product's parent path when it is selected.
                                        tree.addSelectionPath(store.getTreePath(root,finalProduct));
                                    }
                                    result.remove(waitLabel);
                                    result.add(new JScrollPane(tree),BorderLayout.CENTER);
                                    result.validate();
                                    tree.scrollPathToVisible(tree.getSelectionPath());
				}
                            });
                        
                        // The container is added only once the store exists, not when the tree is
                        // created. Reading the properties records the chosen product in the static
                        // lastSelectedProduct, so later dialogs preselect it. A missing or
                        // non-product selection reports an empty string under id.
                        subPropertyContainers.add(new PropertyContainer() { 
                                public Map<String, Object> getProperties() throws PropertySetException {
                                    Map<String, Object> props = new HashMap<String, Object>(); 
                                    if (tree.getSelectionPath() != null && 
                                        (((DefaultMutableTreeNode)tree.getSelectionPath().
                                          getLastPathComponent()).getUserObject() instanceof StoreProduct)) {
                                        StoreProduct product = (StoreProduct)((DefaultMutableTreeNode)tree.
                                                                              getSelectionPath().getLastPathComponent()).getUserObject();
                                        lastSelectedProduct = product.getID();
                                        props.put(id,product.getID());
                                    }
                                    else {
                                        props.put(id,"");
                                    }
                                    return props; 
                                }
                            } );
                    }
                };
            
            // With the catalog loaded, the runnable runs on the calling thread. Otherwise a new
            // thread calls loadCatalog with a callback that disposes the dialog, then runs the
            // runnable itself, whose tree-building changes go through invokeLater.
            if (StoreManager.getInstance().isCatalogLoaded()) {
                runnable.run();
            } else {
                new Thread() {
                    public void run() {
                        StoreManager.getInstance().loadCatalog(
                            new Runnable() { public void run() { dialog.dispose(); }}, 
                            true);
                        runnable.run();
                    }
                }.start();
            }                
                        
        }
        return result;
    }

    protected JComponent processImportCatalog(Element element) {
        JButton result = new JButton();
        // A new, empty mnemonic set means LabelInfo picks this button's mnemonic without regard to
        // others in the dialog.
        Set<Character> usedMnemonics = new HashSet<Character>();
        LabelInfo.configureButton(result,Util.msg("store.importCatalog.text"),usedMnemonics);
        result.setIcon(Util.getIcon("DownloadStoreCatalog.gif"));

        result.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ImportStoreAction action = (ImportStoreAction)Util.getAction(ApplicationFrame.getInstance(),"importCatalog");
                    // importStore gets a callback and null. The callback hands the tree refresh to
                    // Util.invokeAndWait.
                    action.importStore(new Runnable() {
                            public void run() {
                                Util.invokeAndWait(new Runnable() {
                                        public void run() {
                                            // Without a product id tree in this dialog there is
                                            // nothing to refresh.
                                            JTree tree = (JTree)components.get("productId");
                                            if (tree == null) {
                                                return;
                                            }
                                            TreePath selectionPath = tree.getSelectionPath();
                                            // The selected product's ID is kept because the
                                            // rebuilt tree has new node objects. The old path
                                            // can't be reused, so the product is looked up again
                                            // by ID.
                                            String lastObjectSelected = null;
                                            if (selectionPath != null) {
                                                Object userObject = ((DefaultMutableTreeNode)selectionPath.
                                                                     getLastPathComponent()).getUserObject();
                                                if (userObject instanceof StoreProduct) { 
                                                    lastObjectSelected = ((StoreProduct)userObject).getID();
                                                }
                                            }
                                            
                                            AdvancedLabel waitLabel = (AdvancedLabel)components.get("productId_waitLabel");
                                            Container jp = waitLabel.getParent();
                                            Store store = StoreManager.getStore();
                                            DefaultMutableTreeNode root = store.constructTree();
                                            tree.setModel(new DefaultTreeModel(root));
                                            // A label with no parent has already been swapped out,
                                            // so the tree is refreshed in place inside its
                                            // existing parent. Otherwise the waiting label is
                                            // replaced now, as in processProductID.
                                            if (jp == null) {
                                                jp = tree.getParent();
                                            } else {
                                                jp.remove(waitLabel);
                                                jp.add(new JScrollPane(tree),BorderLayout.CENTER);
                                            }
                                            jp.validate();
                                            // Reselection is skipped when the product no longer
                                            // exists in the imported catalog. When it does exist,
                                            // the path is selected, expanded and scrolled into
                                            // view.
                                            if (lastObjectSelected != null) {
                                                StoreProduct product = store.getProductByID(lastObjectSelected);
                                                if (product != null) {
                                                    TreePath treePath = store.getTreePath(root,product);
                                                    tree.addSelectionPath(treePath);
                                                    tree.expandPath(treePath);
                                                    tree.scrollPathToVisible(treePath);
                                                }
                                            }
                                            
                                        }
                                    });
                            }
                        },null);
                }
            });
        return result;
    }

    protected JComponent processLastCatalogUpdateMsg(Element element) {
        AdvancedLabel result;
        // Shows the trimmed last update time when a raw catalog exists, otherwise a no-store
        // message. The font is the look and feel's label font, italic and one point smaller.
        if (StoreManager.getInstance().isRawStoreCatalogExists()) {
            result = new AdvancedLabel(Util.msg("store.lastUpdate")+" "+
                                       StoreManager.getInstance().getLastCatalogUpdateTime().trim()); 
        } else {
            result = new AdvancedLabel(Util.msg("store.lastUpdate.no.store"));
        }
        result.setAntialiased(true);
        Font font = UIManager.getFont("Label.font");
        result.setFont(new FontUIResource(font.getFamily(), Font.ITALIC ,font.getSize() - 1));
        return result;
    }

    protected JComponent processTemplatePicker(Element element) {
	return processTemplatePicker(element, propertyContainers,
				     propertySet, components, required
			);
    }
    /**
     * Value of the template last reported by any picker, shared by all dialogs so the next picker
     * preselects it. It is null until some picker reports a selection.
     */
    private static String lastLayoutTemplateName = null;
    public static JComponent processTemplatePicker(Element element, 
						   Set<PropertyContainer> subPropertyContainers,
						   PropertySet propertySet,
						   Map<String, Component> components,
						   Set<Component> required) {
        String keys = element.getAttribute("names");
        
        // Template names are split on spaces and commas, and runs of delimiters yield no empty
        // tokens, so "a, b" gives a and b.
        StringTokenizer items = new StringTokenizer(keys," ,");
        
        // Each entry pairs a display name from the token's .name message, the raw token as value,
        // and the icon read from the URL in the token's .icon message. toString gives the name.
        class NameValue {
            String name;
            String value;
            ImageIcon icon;
            
            public NameValue(String name,String value,ImageIcon icon) {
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
                v.add(new NameValue(
                                    Util.msg(token.trim()+".name"),
                                    token.trim(),
                                    new ImageIcon(
                                                  ImageIO.read(Util.loadURL(Util.msg(token+".icon")))
                                                  )));
            } catch (IOException ex) {
                // templates whose icon can't be read are skipped
            }
        }

        final JList list = new JList(v);
        // The list joins the required set, and the code below tries to preselect an entry.
        required.add(list);
        String layoutOrientation = element.getAttribute("layoutOrientation");

        // Horizontal wrap with one visible row lays all templates out side by side in a single
        // row.
        if (layoutOrientation.equals("horizontal")) {
            list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
            list.setVisibleRowCount(1);
        }

        // Get the last layout template name. Select this.
        if (lastLayoutTemplateName != null) {
            // A matching value selects its row. If none matches, the first entry is selected
            // below.
            for (int i = 0; i < list.getModel().getSize(); i++) {
                NameValue value = (NameValue)list.getModel().getElementAt(i);
                if (value.getValue().equals(lastLayoutTemplateName)) {
                    list.setSelectedIndex(i);
                }
            }
        }
        // Select the first element only if nothing is selected.
        if (list.getSelectedIndex() == -1) {
            // On an empty list JList ignores index 0, so nothing is selected.
            list.setSelectedIndex(0);
        }

        class LayoutTemplateCellRenderer extends JLabel implements ListCellRenderer {
		/**
		 * Return a component that has been configured to display the specified
		 * value. That component's <code>paint</code> method is then called to
		 * "render" the cell. If it is necessary to compute the dimensions
		 * of a list because the list cells do not have a fixed size, this method
		 * is called to generate a component on which <code>getPreferredSize</code>
		 * can be invoked.
		 *
		 * @param list The JList we're painting.
		 * @param value The value returned by list.getModel().getElementAt(index).
		 * @param index The cells index.
		 * @param isSelected True if the specified cell was selected.
		 * @param cellHasFocus True if the specified cell has the focus.
		 * @return A component whose paint() method will render the specified value.
		 *
		 * @see JList
		 * @see ListSelectionModel
		 * @see ListModel
		 */
		public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
			// Each template is drawn as its icon, with selection colors, enabled state and font
			// taken from the list. Values that aren't NameValue get the label unchanged.
			if (value instanceof NameValue) {
				NameValue nameValue = (NameValue)value;
				setIcon(nameValue.icon);
				if (isSelected) {
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
				}
				else {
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
        // One shared label renders every cell. It is configured once with a 10-pixel empty border
        // and centered content, with text placed below the icon.
        renderer.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        renderer.setHorizontalAlignment(JLabel.CENTER);
        renderer.setHorizontalTextPosition(JLabel.CENTER);
        renderer.setVerticalTextPosition(JLabel.BOTTOM);
        list.setCellRenderer(renderer);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        String id = element.getAttribute("id");
        if (id != null) {
            components.put(id,list);

	    // Reading properties reports the chosen template's .link message under id and remembers
	    // its value in lastLayoutTemplateName. With no selection nothing is reported.
	    subPropertyContainers.add(new PropertyContainer(){
		public Map<String, Object> getProperties() throws PropertySetException {
		    Map<String, Object> props = new HashMap<String, Object>();
		    NameValue selected = (NameValue)list.getSelectedValue();
		    if (selected != null) {
			props.put(id,Util.msg(selected.getValue()+".link"));
			lastLayoutTemplateName = selected.getValue();
		    }
		    
		    return props;
		};
	    });
        }
        return new JScrollPane(list);    
    }

    // A icon for user objects set to StoreProduct.
    private Icon productTreeEnabled = Util.getIcon("StoreProduct.gif");
    /**
     * The grey icons are built from the color icons. The renderer uses them as disabled icons and
     * for the selected row of a disabled tree. These instance fields are set once the superclass
     * constructor returns, before the constructor body installs the renderer.
     */
    private Icon productTreeDisabled = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)productTreeEnabled).getImage()));

    // An icon for a tree whose root is a Store.
    private Icon storeTreeEnabled = Util.getIcon("StoreCatalog.gif");
    private Icon storeTreeDisabled = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)storeTreeEnabled).getImage()));
    
    
    /**
     * init replaces this with a fresh map before the superclass init runs.
     */
    protected Map<String, ButtonGroup> buttonGroups = new HashMap<String, ButtonGroup>();
    
    /**
     * ID of the product last reported by any product id tree, shared by all dialogs.
     * processProductID falls back to it when the property set has no usable value.
     */
    private static String lastSelectedProduct = null;
}
