/*
 * Shows a modal dialog for choosing a store product, a layout template and product fields, then
 * inserts a StoreProductElement built from those choices into an element container.
 * showInsertProductDialog builds the dialog from an XML description and sends changes in both the
 * product tree and the template list to processSelectionChanged. That method imports the chosen
 * template on a worker thread and rebuilds the field checklist on the Swing thread. After OK,
 * insertStoreProductElement loads or reuses the template and, on the Swing thread, creates the
 * element and records one undoable insert. Imported templates are shared through a static cache
 * keyed by template URL, and the last checked fields live in static lists that carry over between
 * dialogs.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.CheckBoxList;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SoftCache;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreCustomElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.InsertEdit;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Displays the dialog for inserting a store product
 *
 */

public class InsertProductDialogDisplayer {

	/**
	 * Target of the current insert, set by insertStoreProductElement and read by
	 * createStoreProductElement to copy font and colour defaults when it is a Page.
	 */
	private ElementContainer container;
	/**
	 * Product id to preselect, reset on each showInsertProductDialog call from the enclosing
	 * StoreProductElement (or "") and passed to the dialog through getPropertySet.
	 */
	private static String productId;
	/**
	 * Checked, enabled entries from the last change on the field list; an option entry is stored
	 * as the bare option prefix, with its key at the same index in lastOptionKeys.
	 */
	private static ArrayList<String> lastSelectedFields = new ArrayList<String>();
	/**
	 * Parallel to lastSelectedFields: the option key for each option entry, or "" for a plain
	 * field, so index x in both lists describes one entry.
	 */
	private static ArrayList<String> lastOptionKeys = new ArrayList<String>();
	/**
	 * Imported layout pages keyed by template URL string, shared by the preview path and the
	 * insert path so a cached template is not imported again.
	 */
	private static SoftCache<String, Page> layoutTemplateCache = new SoftCache<String, Page>(20);
	
	/**
	 * Parsed by XMLLayout; {$...} references resolve through getPropertySet, and the ids
	 * productId, productTemplate and productFields become the keys read back through getValues and
	 * getComponent.
	 */
	private String getXML() {
		return 
			"<dialog>" +
			"  <helpTopic>context.store.insert</helpTopic>" +
			"  <title>{$message.addon.store.insert.product.title}</title>" +
			"  <table>" +
			"    <row insets=\"6, 6, 0, 6\">" +
			"      <cell>" +
			"        <label labelFor='productId'>{$message.addon.store.productId.text}</label>" +
			"      </cell>" +
			"      <cell>" +
			"        <label labelFor='productTemplate'>{$message.store.pick.layout}</label>" +
			"      </cell>" +
			"      <cell>" +
			"        <label labelFor='productFields'>{$message.store.select.product.fields}</label>" +
			"      </cell>" +
			"    </row>" +
			"    <row insets=\"3, 6, 6, 6\">" +
			"       <cell weightx=\"0.3\" fill=\"both\" width=\"200\" height=\"200\">" +
			"        <productID id=\"productId\"/>" +
			"      </cell> " +
			"     <cell fill=\"both\" weightx=\"0.3\" width=\"200\" height=\"200\">" +
			"       <productTemplatePicker id=\"productTemplate\" names=\"{$message.store.templates}\" required=\"yes\"/>" +
			"     </cell>" +
			"     <cell fill=\"both\" weightx=\"0.3\" width=\"200\" height=\"200\">" +
			"       <productFieldsPicker id=\"productFields\" required=\"yes\"/>" +
			"     </cell>" +
			"   </row>" +
			"    <row>" +
			"      <cell anchor=\"east\">" +
			"        <table>" +
			"          <row>" +
			"             <cell anchor=\"east\" weightx=\"1\">" +
			"              <lastCatalogUpdate/>" +
			"            </cell>" +
			"            <cell anchor=\"east\">" +
			"              <importCatalog/>" +
			"            </cell>" +
			"          </row>" +
			"        </table>" +
			"        </cell>" +
			"     </row>" +
			" </table>" +
			"</dialog>";
	}

	/**
	 * Rebuilds the field checklist after the product or template selection changes; with a product
	 * and a template chosen it imports the template off the Swing thread, otherwise it clears the
	 * panel.
	 */
	private void processSelectionChanged(JTree productTree, JPanel listPanel, final CheckBoxList productFields, XMLLayout context) {
		TreePath selectionPath = productTree.getSelectionPath();
		Object userObject = 
			(selectionPath == null) ? 			
					null : ((DefaultMutableTreeNode)selectionPath.getLastPathComponent()).getUserObject();
		// Only product nodes carry a StoreProduct; no selection or a store or category node falls
		// to the else branch and empties the panel.
		if (userObject != null && userObject instanceof StoreProduct) {
			final StoreProduct product = (StoreProduct)userObject;
			Map<String, Object> values = context.getValues();
			final String productTemplate = (String)values.get("productTemplate");
			final ModalDialog dialog = ((ModalDialog)context.getRootComponent());
			// An empty template value means no layout is chosen yet; then nothing is loaded and
			// the current list stays as it is.
			if (!"".equals(productTemplate)) {
				// Importing may read a URL, so it runs off the event thread; the dialog's wait
				// cursor is raised meanwhile and lowered in finally, also when an IOException is
				// reported.
				new Thread() {
					public void run() {
						try {
							dialog.waitCursorUp();					
							Page page = layoutTemplateCache.get(productTemplate);
							if (page == null) {
								InputStreamReader in = new InputStreamReader(Util.loadURL(productTemplate));
								try {
									page = Importer.process(ImportContext.createLocalContext(), "", in, 
											Site.getActiveSite().getLocalPath().toURL(), null, 0, true, false, Util.getActiveWindow());
								}
								finally {
									in.close();
								}
								// Later selections of the same template take the cached page and
								// skip the import.
								layoutTemplateCache.put(productTemplate, page);
							}
							final Page layoutPage = page;							
							// invokeAndWait keeps the worker, and so the wait cursor, until the
							// list has been rebuilt on the Swing thread, where Swing components
							// must be changed.
							Util.invokeAndWait(new Runnable() {
								public void run() {
									populateProductFields(product, layoutPage, productFields, listPanel);
								}								
							});
						}
						catch (IOException ex) {
							Util.reportException(ex);
						}
						finally {
							dialog.waitCursorDown();
						}
					}			
				}.start();
			}
		} 
		else {
			// Removing the border too leaves no empty frame where the list was.
			listPanel.removeAll();
			listPanel.validate();
			listPanel.repaint();
			listPanel.setBorder(null);
		}
	}

	/**
	 * Creates the store product element from the layout template and the dialog values.
	 * @param layoutTemplatePage the imported layout template
	 * @param context the dialog layout holding the entered values
	 * @return the new element
	 */
	private StoreProductElement createStoreProductElement(Page layoutTemplatePage, XMLLayout context) {
		// Reads productFields.count, then productFields.i and key.i for each index; e.g. a count
		// of 2 gives two-element arrays from productFields.0, productFields.1 and key.0, key.1. A
		// count of 0 leaves both arrays null, not empty.
		Map<String,Object> values = context.getValues();
		int productFieldCount = ((Integer)values.get("productFields.count")).intValue();
		String[] extraProductFields = null;
		String[] optionKeys = null;
		if (productFieldCount != 0) {
			extraProductFields = new String[productFieldCount];
			optionKeys = new String[productFieldCount];
			for (int i = 0;  i < productFieldCount;  i++) {
				extraProductFields[i] = (String)values.get("productFields." + i);
				optionKeys[i] = (String)values.get("key." + i);
			}
		} 
		// On a Page target the template takes the page's default font family, size and text
		// colour; other containers leave the template's own defaults.
		if (container instanceof Page){
			layoutTemplatePage.setDefaultFontFamily(((Page)container).getDefaultFontFamily());
			layoutTemplatePage.setDefaultFontSize(((Page)container).getDefaultFontSize());
			layoutTemplatePage.setTextColor(((Page)container).getTextColor());
		}
		StoreProductElement result = new StoreProductElement(
				(String)values.get("productId"),
				layoutTemplatePage, extraProductFields, optionKeys);
		return result;		
	}

	/**
	 * Loads the layout template in the background, then creates the element
	 * and inserts it into the container on the Swing thread
	 * @param container
	 * @param context
	 */
	private void insertStoreProductElement(final ElementContainer container, final XMLLayout context) {
		// Kept in the field so createStoreProductElement, which runs later on the Swing thread,
		// can read the target.
		this.container = container;
		// Raised here and lowered in the worker's finally, which also covers the early return
		// after a failed import.
		ApplicationFrame.getInstance().waitCursorUp();			
		new Thread(ApplicationFrame.THREAD_GROUP, "InsertStoreProduct") {				
			public void run() {
				try {					
					Page layoutTemplatePage;
					String productTemplate = (String)context.getValues().get("productTemplate");
					// Often already filled by the preview import in processSelectionChanged.
					layoutTemplatePage = (Page)layoutTemplateCache.get(productTemplate);
					if (layoutTemplatePage == null) {
						try {
							InputStream in = Util.loadURL(productTemplate);							
							try {
								layoutTemplatePage = Importer.process(ImportContext.createLocalContext(), "", new InputStreamReader(in), 
										Site.getActiveSite().getLocalPath().toURL(), null, 0, true, false, ApplicationFrame.getInstance());
							}
							finally {
								in.close();
							}
							layoutTemplateCache.put(productTemplate, layoutTemplatePage);
						} 
						catch (IOException e) {
							Util.reportException(e);
							// A failed import is reported and nothing is inserted.
							return;
						}
					}
					final Page finalLayoutTemplatePage = layoutTemplatePage;
					// Element creation and insertion touch Swing components and the page, so they
					// run on the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							StoreProductElement element = createStoreProductElement(finalLayoutTemplatePage, context);
							Page page = ApplicationFrame.getInstance().getActivePage();				
							try {
								// Undo listening is paused so the insert and updateData do not
								// record their own edits; a single InsertEdit holding the element
								// and its position is added instead.
								page.stopUndoListening();
								container.insertElementCentered(element);
								element.updateData();
								page.getUndoManager().addEdit(
										new InsertEdit(container, new Element[] { element }, null, 
												new int[] { container.getElementPosition(element) }));							
							}
							finally {
								// In finally, so listening resumes even if insertion throws;
								// whatever startUndoListening returns is added to the undo
								// manager.
								page.getUndoManager().addEdit(page.startUndoListening());
							}						
						}
					});
				}
				finally {
					ApplicationFrame.getInstance().waitCursorDown();
				}			
			}			
		}.start();
	}

	/**
	 * Get the property set that will be merged with the base PropertySet
	 */
	private PropertySet getPropertySet() {
		// The base set supplies productId to the dialog, and the "message." prefix routes
		// {$message.x} references to the message property set.
		CompositePropertySet result = new CompositePropertySet();
		PropertySet properties = new MapPropertySet();
		properties.setProperty("productId", productId);
		result.setBasePropertySet(properties);
		result.addPropertySet("message.", Util.getMessagePropertySet());
		return result;
	}
	
	/**
	 * Walk through the page and find any mandatory product fields
	 * @param template
	 * @return the product fields used in the container
	 */
	private ArrayList<String> getListOfProductFieldsInContainer(ElementContainer template){
		// A null container yields an empty list, which also ends the recursion.
		ArrayList<String> result = new ArrayList<String>();
		if (template == null) {
			return result;
		}
		Element[] elements = template.getElements();
		for (int i = 0; i < elements.length; i++) {
			// Tables are walked cell by cell through getTableCell, other containers recursively,
			// so fields nested at any depth are found.
			if (elements[i] instanceof TableElement) {
				TableElement table = (TableElement)elements[i];
				for (int x = 0; x < table.getColumnCount(); x++) {
					for (int y = 0; y < table.getRowCount(); y++) {
						result.addAll(getListOfProductFieldsInContainer(table.getTableCell(x, y)));
					}
				}
			}
			else if (elements[i] instanceof ElementContainer) {				
				result.addAll(getListOfProductFieldsInContainer((ElementContainer)elements[i]));
			}	
			else if (elements[i] instanceof StoreCustomElement) {
				result.add(((StoreCustomElement)elements[i]).getProductField());
				// An options field also adds prefix plus option key, the same form the checklist
				// uses for option entries, so the mandatory check can match it.
				if("options".equals(((StoreCustomElement)elements[i]).getProductField())) {					
					result.add(Util.msg("store.options.field.prefix")+((StoreCustomElement)elements[i]).getOptionKey());
				}
			}
		}
		return result;
	}
	
	/**
	 * Fills the CheckBoxList with all product fields of a product and shows it in the panel
	 * 
	 * @param product
	 * @param layoutPage an imported layout page to locate any mandatory product fields
	 * @param productFields the list to fill; its current selections are kept
	 * @param listPanel
	 */
	private void populateProductFields(StoreProduct product, Page layoutPage, CheckBoxList productFields, JPanel listPanel) {
		if (product != null && layoutPage != null) {
			Element[] elements = layoutPage.getElements();			
			// Searches for the first visible table; a page without one throws
			// IllegalArgumentException.
			int index = -1;
			for (int i = 0; i < elements.length; i++) {
				if (elements[i].isVisible() && elements[i] instanceof TableElement) {
					index = i;
					break;
				}
			}
			if (index == -1) {
				throw new IllegalArgumentException("expected page to contain one table and no other elements");
			}
			TableElement table = (TableElement)elements[index];
			ArrayList mandatoryFields = getListOfProductFieldsInContainer(layoutPage);
			DefaultListModel model = new DefaultListModel();
			String optionPrefix = Util.msg("store.options.field.prefix");
			// An option field adds one entry per option, as the option prefix followed by the
			// option's string form; any other field adds its name.
			for (String fieldName : product.fieldNames()) {				
				StoreProductField field = product.getField(fieldName);
				if (field instanceof StoreOptionField) {
					for (Option option : ((StoreOptionField)field).getOptions()) {
						model.addElement(optionPrefix+option);
					} 
				} else {
					model.addElement(fieldName);					
				}
			}

			// Checked entries that are still enabled, that is chosen rather than mandatory, are
			// remembered so the user's picks survive the model swap; only done once the list is
			// displayable.
			ArrayList<String> currentSelection = new ArrayList<String>();
			if (productFields.isDisplayable()) {
				for (int j = 0; j < productFields.getModel().getSize(); j++) {
					if (productFields.isChecked(j) && productFields.isEnabled(j)) {
						currentSelection.add(productFields.getModel().getElementAt(j).toString());
					}
				}
			}
			productFields.setModel(model);
			// For each entry: mandatory fields are checked and disabled so they cannot be cleared;
			// earlier picks and the entries stored from the last dialog are checked again.
			for (int j = 0; j < model.size(); j++) {
				if (mandatoryFields.contains(model.getElementAt(j))) {
					productFields.setChecked(j, true);
					productFields.setEnabled(j, false);
				}
				if (currentSelection.contains(model.getElementAt(j))) {
					productFields.setChecked(j, true);
				}
				if (lastSelectedFields != null) {
					for (int x = 0; x < lastSelectedFields.size() ; x++) {
						String fieldName = lastSelectedFields.get(x);
						// Option entries match the stored list by key, the text after the prefix,
						// trimmed; e.g. entry prefix+"Color" is checked when lastOptionKeys holds
						// "Color". Plain entries match the stored name exactly.
						if (model.getElementAt(j).toString().startsWith(optionPrefix)) {
							String key = model.getElementAt(j).toString().substring(optionPrefix.length()).trim();
							if (lastOptionKeys.get(x) != null && 
								lastOptionKeys.get(x).equals(key)) {
								productFields.setChecked(j,true);
							}
						} else if (lastSelectedFields.get(x) != null && 
								lastSelectedFields.get(x).equals(model.getElementAt(j))) {
							productFields.setChecked(j,true);
						}
					}
				}
			}
			// Each change replaces both static lists with the current enabled, checked entries,
			// keeping them index-aligned for the matching above.
			productFields.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {	
					int count = 0;
					String optionPrefix = Util.msg("store.options.field.prefix");
					lastSelectedFields = new ArrayList<String>();
					lastOptionKeys = new ArrayList<String>();
					for (int i = 0; i < productFields.getModel().getSize(); i++) {
						if (productFields.isEnabled(i) && productFields.isChecked(i)) {
							if (productFields.getModel().getElementAt(i).toString().startsWith(optionPrefix)) {
								lastSelectedFields.add(optionPrefix);
								lastOptionKeys.add(
										productFields.getModel().getElementAt(i).toString().substring(optionPrefix.length()));
							} else { 
								lastSelectedFields.add(productFields.getModel().getElementAt(i).toString());
								lastOptionKeys.add("");												
							}							
						}
					}
				}
			});
			// The scroll pane fills the panel in both directions and takes all spare space.
			GridBagConstraints c = new GridBagConstraints();
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			listPanel.removeAll();
			listPanel.add(new JScrollPane(productFields), c);
			listPanel.validate();
			listPanel.repaint();
		}
		else {
			// Reached when the product or the template page is null.
			listPanel.removeAll();
		}
	}
	
	/**
	 * Show the Insert Product for the given ElementContainer
	 * @param container
	 */
	void showInsertProductDialog(ElementContainer container) {
		
		// The container, or an ancestor of it, may be an existing product element; its id is then
		// preselected in the tree.
		StoreProductElement product = (StoreProductElement)SwingUtilities.getAncestorOfClass(
				StoreProductElement.class, (Component)container);		
		if (product == null && container instanceof StoreProductElement) {
			product = (StoreProductElement)container;
		}
		if (product != null) {
			productId = product.getProductId();
		}
		else {
			productId = "";
		}		
		XMLLayout xmlLayout = XMLLayout.parse(getXML(), getPropertySet());
		ModalDialog dialog = (ModalDialog)xmlLayout.getRootComponent();
		// Scrolls the template list to the template that starts out selected.
		JList layoutTemplate = (JList)xmlLayout.getComponent("productTemplate");
		layoutTemplate.ensureIndexIsVisible(layoutTemplate.getSelectedIndex());
		final CheckBoxList productFields = (CheckBoxList)xmlLayout.getComponent("productFields");
		// Panel that holds the field list; it gets a text field's border so the list looks like an
		// input area.
		final JPanel listPanel = (JPanel)xmlLayout.getComponent("productFields_layoutPanel");
		listPanel.setBorder((new JTextField()).getBorder());
		final JTree productTree = (JTree)xmlLayout.getComponent("productId");
		// Both the tree and the template list call processSelectionChanged, so changing either one
		// refreshes the fields.
		productTree.addTreeSelectionListener(
				new TreeSelectionListener () {
					public void valueChanged(TreeSelectionEvent ex) {
						processSelectionChanged(productTree, listPanel, productFields, xmlLayout);
					}
				}
			);
		layoutTemplate.addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						processSelectionChanged(productTree, listPanel, productFields, xmlLayout);
					}
				});
		// A one-element array lets the OK listener pass acceptance back to this method after the
		// dialog closes.
		boolean[] result = { false };
		
		StoreDialogFactory.ValidateAction validateAction = new StoreDialogFactory.ValidateAction() {
			public boolean isValid() {
				// A leaf must be selected, since only leaves are products, and a template must be
				// chosen; otherwise a warning is shown and the dialog stays open.
				if (productTree.getSelectionCount() < 1 || !((TreeNode)productTree.getSelectionPath().getLastPathComponent()).isLeaf()) {
					JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("store.select.product.insert.warning"),
							Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
					return false;					
				}
				else if (layoutTemplate.getSelectedIndex() < 0) {
					JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("store.select.module.layout.warning"),
							Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
					return false;
				}
				return true;
			}
		};
		
		JButton okButton = (JButton)xmlLayout.getComponent("okButton");
		okButton.addActionListener(StoreDialogFactory.getOKActionListener(result, xmlLayout, dialog, validateAction, false));
		// result[0] is read after setVisible returns, and insertion starts only when the OK path
		// set it to true.
		dialog.setVisible(true);
		if (result[0]) {
			insertStoreProductElement(container, xmlLayout);
		}
	}

}
