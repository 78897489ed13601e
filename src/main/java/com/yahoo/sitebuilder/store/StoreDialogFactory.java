/*
 * Builds modal store dialogs from XML layouts and runs them. One dialog lets the user pick a field
 * or option of a product from a tree; the other lets the user pick a product. Both pass a
 * ValidateAction to the shared OK listener. That listener checks the selection, copies the
 * layout's values into the PropertySet as one undoable edit, sets a one-element result flag, and
 * disposes the dialog. Each dialog method returns that flag after setVisible returns. For the
 * field dialog, the tree is filled at once if the catalog is loaded; otherwise the catalog is
 * loaded on a background thread and the tree is filled afterwards on the event thread.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.properties.InvalidPropertyValueException;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.undo.PropertySetEdit;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class StoreDialogFactory {

	/**
	 * The OK listener calls this first; false leaves the dialog open and the property set
	 * untouched.
	 */
	public interface ValidateAction {
		public boolean isValid();
	}

	/**
	 * @param prop
	 *            Supplies the values for properties encoded in the XML file
	 * 
	 */
	public static boolean showCustomPropertiesDialog(final String xml,
			final PropertySet prop) {
		// Returns true only if OK passed validation before the dialog closed.
		final XMLLayout xmlLayout = XMLLayout.parse(xml, prop);
		final ModalDialog dialog = (ModalDialog) xmlLayout.getRootComponent();
		final StoreXMLHandler.PreviewPane previewPane = (StoreXMLHandler.PreviewPane) xmlLayout.getComponent("productField_preview");
		final JTree list = (JTree) xmlLayout.getComponent("productField_list");
		final JPanel listPanel = (JPanel) xmlLayout
				.getComponent("productField");

		// Runs either directly on the caller's thread or through invokeAndWait after a background
		// load. If the catalog is still not loaded, meaning the load failed, the dialog is
		// disposed instead of filled.
		Runnable runnable = new Runnable() {
			/*
			 * Called in event thread
			 */
			public void run() {
				if (!StoreManager.getInstance().isCatalogLoaded()) {
					dialog.dispose();
					return;
				}
				// The product comes from the saved productId property; when no product matches,
				// the not-found label is styled and shown in place of the tree.
				final StoreProduct product = StoreManager.getStore()
						.getProductByID((String) xmlLayout.getPropertySet().getProperty("productId"));
				CardLayout layout = (CardLayout) listPanel.getLayout();

				if (product == null) {
					// display no product
					AdvancedLabel l = (AdvancedLabel) xmlLayout
							.getComponent("productField_label");
					l.setText(Util.msg("store.product.not.found"));
					l.setAntialiased(true);
					l.setHorizontalAlignment(SwingConstants.CENTER);
					l.setBackground(UIManager.getColor("window"));
					l.setOpaque(true);
					l.setFont(new Font("Dialog", Font.ITALIC, 18));
					l
							.setBorder(BorderFactory.createEtchedBorder());
					dialog.validate();
				} else {
					DefaultMutableTreeNode root = new DefaultMutableTreeNode(product
							.toString());
					// The value already in the layout is preferred; the saved property is used
					// only when it is null or empty.
					String currentField = (String) xmlLayout.getValues().get("productField");
					if (currentField == null || currentField.equals("")) {
						currentField = (String) xmlLayout.getPropertySet().getProperty("productField");
					}
					Object[] currentPath = null;
					int lastFolderIndex = 0;
					for (String fieldName : product.fieldNames()) {
						DefaultMutableTreeNode newNode = null;
						StoreProductField value = product.getField(fieldName);
						System.err.println("fieldName: " + fieldName);
						// An option field gets one child per option, labelled with the prefix plus
						// the option name, so newNode ends as the last option node; an option
						// field with no options leaves newNode null and cannot be preselected.
						if (value instanceof StoreOptionField) {
							for (Option option : ((StoreOptionField) value)
									.getOptions()) {
								newNode = new DefaultMutableTreeNode(Util.msg("store.options.field.prefix")
										+ option.getName());
								root.add(newNode);
							}
						} else {
							newNode = new DefaultMutableTreeNode(fieldName);
							root.add(newNode);
						}
						if (fieldName.equals(currentField) && newNode != null) {
							String key = (String) xmlLayout.getPropertySet().getProperty("key");
							// With no key, or for a plain field, the field's own node is selected;
							// for an option field with no key, that is its last option node.
							if (key == null || key.equals("") || !(value instanceof StoreOptionField)) {
								currentPath = newNode.getPath();
							} else {
								// Option nodes sit directly under the root, labelled with the prefix.
								for (int j = 0; j < root.getChildCount(); j++ ) {
									// If several children match, the last one wins.
									if (root.getChildAt(j).toString().equals(Util.msg("store.options.field.prefix") + key)) {
										currentPath = ((DefaultMutableTreeNode) root.getChildAt(j)).getPath();
									}
								}
							}
						}
					}

					// The whole model is replaced, and the selection is set afterwards so the path
					// resolves in the new model.
					list.setModel(new DefaultTreeModel(root));
					for (int j = 0; j < lastFolderIndex; j++) {
						list.expandPath(new TreePath(
								((DefaultMutableTreeNode) root
										.getChildAt(j)).getPath()));
					}
					if (currentPath != null) {
						list.addSelectionPath(new TreePath(currentPath));
						list.scrollPathToVisible(list.getSelectionPath());
					}
					layout.show(listPanel, "list");
					listPanel.validate();

					// The listener is added after the initial selection, so that selection does
					// not trigger a preview; later changes rebuild the preview from the layout's
					// current productField value.
					list.addTreeSelectionListener(new TreeSelectionListener() {

						public void valueChanged(TreeSelectionEvent ex) {
							previewPane.removeAll();
							previewPane.setLayout(new GridBagLayout());
							String productField = (String) xmlLayout.getValues().get("productField");
							previewPane.displayPreview(product, productField, xmlLayout);
							previewPane.validate();
							previewPane.repaint();
						}
					});
				}
			}
		};

		// When the catalog must be loaded first, setVisible below runs at once, and the dialog may
		// already be showing when the tree is filled.
		if (StoreManager.getInstance().isCatalogLoaded()) {
			runnable.run();
		} else {
			new Thread() {
				@Override
				public void run() {
					StoreManager.getInstance().loadCatalog();
					Util.invokeAndWait(runnable);
				}
			}.start();
		}

		// A one-element array so the anonymous OK listener can pass the outcome back.
		final boolean[] result = new boolean[] { false };

		final ValidateAction validateAction = new ValidateAction() {
			public boolean isValid() {
				if (list.getSelectionCount() > 0) {
					return true;
				}
				return false;
			}
		};

		JButton okButton = (JButton) xmlLayout.getComponent("okButton");
		okButton.addActionListener(getOKActionListener(result, xmlLayout,
				dialog, validateAction, true));
		dialog.setVisible(true);
		return result[0];
	}

	/**
	 * @param prop
	 *            Supplies the values for properties encoded in the XML file
	 * 
	 */
	public static boolean showProductPropertiesDialog(String xml,
			PropertySet prop, final String containingProductId) {
		// Returns true only if OK passed validation with a leaf selected.
		final XMLLayout xmlLayout = XMLLayout.parse(xml, prop);
		final JTree productTree = (JTree) xmlLayout.getComponent("productId");
		final ModalDialog dialog = (ModalDialog) xmlLayout.getRootComponent();
		final StoreXMLHandler.PreviewPane previewPane = (StoreXMLHandler.PreviewPane) xmlLayout
				.getComponent("productField_preview");
		
		// A non-empty containing product ID locks the tree, so the product already chosen in the
		// layout cannot be changed.
		if (containingProductId != null && !containingProductId.equals(""))
			productTree.setEnabled(false);
		
		previewPane.removeAll();
		// A preview is shown only when the selected node's user object is a StoreProduct. It uses
		// the saved productField property, not the layout value that the field dialog uses.
		productTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent ex) {
				TreePath selectionPath = productTree.getSelectionPath();
				previewPane.removeAll();
				if (selectionPath != null) {
					Object obj = selectionPath.getLastPathComponent();
					if (obj instanceof DefaultMutableTreeNode) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) obj;
						if (node.getUserObject() instanceof StoreProduct) {
							StoreProduct product = (StoreProduct) node
									.getUserObject();
							String productField = (String) xmlLayout.getPropertySet().getProperty("productField");
							previewPane.displayPreview(product, productField, xmlLayout);
						}
					}
				}
				previewPane.validate();
				previewPane.repaint();
			}
		});

		final boolean[] result = new boolean[] { false };

		final ValidateAction validateAction = new ValidateAction() {
			public boolean isValid() {
				// Only a leaf is accepted, so selecting a category folder shows the warning and
				// keeps the dialog open.
				if (productTree.getSelectionCount() > 0
						&& ((TreeNode) productTree.getSelectionPath()
								.getLastPathComponent()).isLeaf()) {
					return true;
				}

				JOptionPane.showMessageDialog(Util.getActiveWindow(), Util
						.msg("store.select.product.warning"), Util
						.msg("warning"), JOptionPane.WARNING_MESSAGE);
				return false;
			}
		};

		final ActionListener okActionListener = getOKActionListener(result,
				xmlLayout, dialog, validateAction, true);

		// A double-click on a row runs the same OK listener with a null event; clicks outside any
		// row (row -1) are ignored.
		MouseListener ml = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int selRow = productTree.getRowForLocation(e.getX(), e.getY());
				TreePath selPath = productTree.getPathForLocation(e.getX(), e
						.getY());
				if (selRow != -1) {
					if (e.getClickCount() == 2) {
						okActionListener.actionPerformed(null);
					}
				}
			}
		};
		productTree.addMouseListener(ml);

		JButton okButton = (JButton) xmlLayout.getComponent("okButton");
		okButton.addActionListener(okActionListener);
		dialog.setVisible(true);
		return result[0];
	}

	public static void showInsertProductDialog(ElementContainer container) {
		InsertProductDialogDisplayer displayer = new InsertProductDialogDisplayer();
		displayer.showInsertProductDialog(container);
	}
	
	/**
	 * When undoListening is true and a page is active, the page's automatic undo listening is
	 * paused for the update, so the property changes are recorded as one PropertySetEdit.
	 */
	public static ActionListener getOKActionListener(final boolean[] result,
			final XMLLayout xmlLayout, final ModalDialog dialog,
			final ValidateAction validateAction, final boolean undoListening) {
		ActionListener okActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!validateAction.isValid()) {
					return;
				}
				Page page = ApplicationFrame.getInstance().getActivePage();
				if (page != null && undoListening) {
					page.stopUndoListening();
				}
				try {

					// The flag is set before any value is applied, so the dialog still reports
					// true if a value is rejected.
					result[0] = true;
					PropertySet propertySet = xmlLayout.getPropertySet();

					Map<String, Object> newProperties = new TreeMap<String, Object>(
							StoreDialogFactory.getPropertyKeyComparator());
					newProperties.putAll(xmlLayout.getValues());
					// Old values are captured for every changed key before any set call; doing
					// this after the set loop would make undo restore the new values.
					Map<String, Object> oldProperties = new TreeMap<String, Object>(
							StoreDialogFactory.getPropertyKeyComparator());

					for (Map.Entry<String, Object> entry : newProperties
							.entrySet()) {
						String key = entry.getKey();
						oldProperties.put(key, propertySet.getProperty(key));
					}

					PropertySetEdit edit = new PropertySetEdit(propertySet,
							oldProperties, newProperties);
					// The edit is registered before the values are applied, and it lists every
					// key, including any whose value is rejected below.
					if (page != null && undoListening) {
						page.getUndoManager().addEdit(edit);
					}

					for (Map.Entry<String, Object> entry : newProperties
							.entrySet()) {
						// A rejected value is printed and skipped, and the remaining keys are
						// still applied.
						try {
							propertySet.setProperty(entry.getKey(), entry
									.getValue());
						} catch (InvalidPropertyValueException ex) {
							ex.printStackTrace();
						}
					}

				} finally {
					// Runs even if an exception escapes, so undo listening always resumes; the
					// edit returned by startUndoListening is added too.
					if (page != null && undoListening) {
						page.getUndoManager().addEdit(page.startUndoListening());
					}
				}
				// Reached only on normal completion; if an exception escapes the try block, the
				// dialog stays open.
				dialog.dispose();
			}
		};
		return okActionListener;

	}

	/**
	 * Plain lexicographic order, the same as a TreeMap's natural ordering of strings.
	 */
	public static Comparator<String> getPropertyKeyComparator() {
		return new Comparator<String>() {
			public int compare(String a, String b) {
				return a.compareTo(b);
			}
		};
	}
}
