/*
 * Inserts a store field element into a store product on the active page. The element's class is
 * loaded by name and built either with a no-argument constructor or with a single String
 * constructor. The insertion target comes from the active container or from a cell of the selected
 * store product table. A field of the same kind that the product already has is refused with an
 * error. The insert is recorded as one undoable edit.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreCustomElement;
import com.yahoo.sitebuilder.elements.StoreElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class InsertStoreTagAction extends AbstractStoreProductAction {
	/**
	 * Fully qualified name of the Element subclass created on each action. It is loaded through
	 * reflection, so a wrong name only fails when the action runs.
	 */
	private String className;
	/**
	 * When null, the no-argument constructor is used; otherwise it is passed to the class's String
	 * constructor.
	 */
	private String arg;

	public InsertStoreTagAction(SiteBuilderWindow window, String id, String className) {
		this(window, id, className, null);
	}

	public InsertStoreTagAction(SiteBuilderWindow window, String id, String className, String arg) {
		super(window, id);
		this.className = className;
		this.arg = arg;
	}

	public void actionPerformed(ActionEvent e) {
		Page page = getActivePage();

		try {
			// Automatic undo recording is paused so the insert can be added as a single
			// InsertEdit. The finally block resumes recording on every path, including the early
			// returns.
			page.stopUndoListening();

			try {
				Element stElement = null;
				if (arg == null) {
					stElement = (Element) Class.forName(className)
					.newInstance();
				} else {
					Constructor ctr = Class.forName(className).getConstructor(
							new Class[] { String.class });
					stElement = (Element) ctr.newInstance(new Object[] { arg });
				}

				page.getSelectedElements();

				// without checking edit properties, directly insert it inside
				// store products
				ElementContainer ec = getActiveElementContainer();
				// Checks whether the active container already sits inside a store product element.
				StoreProductElement s = 
					(StoreProductElement) SwingUtilities.getAncestorOfClass(StoreProductElement.class, (Component) ec);

				// With no enclosing product, a cell of the selected product table becomes the
				// target. The break leaves only the row loop, so ec ends up as the first non-null
				// cell of the last column that has one.
				if (s == null) {
					TableElement te = getSelectedStoreProductElement();
					for (int x = 0; x < te.getColumnCount(); x++) {
						for (int y = 0; y < te.getRowCount(); y++) {
							if (te.getTableCell(x, y) != null) {
								ec = te.getTableCell(x, y);
								break;
							}
						}
					}
				}
				// The product is looked up again from the final target, through the top-level
				// lookup, because ec may have changed above.
				s = Util.getTopLevelStoreProductElement((Component) ec);

				// if s is not null, check the productId of stElement
				if (s != null && stElement instanceof StoreCustomElement) {
					// if Element exist, prompt an error message
					boolean exist = s
					.containsProductField((StoreCustomElement) stElement);

					// A product may hold each custom option field only once. The error message
					// names the option key, and nothing is inserted.
					if (exist) {
						JOptionPane
						.showMessageDialog(
								Util.getActiveWindow(),
								Util
								.msg(
										"store.duplicate.options",
										((StoreCustomElement) stElement)
										.getOptionKey()),
										Util.msg("error"),
										JOptionPane.ERROR_MESSAGE);
						return;
					}
				}

				// Without an enclosing store product the element is dropped without any message.
				if (s == null) {
					return;
				}
				((StoreElement) stElement).setProductId(s.getProductId());
				ec.insertElementCentered(stElement);

				// If the element landed somewhere other than ec, the application's active
				// container is used for validation and for the undo position.
				if (stElement.getParent() != ec) {
					ec = ApplicationFrame.getInstance().getActiveElementContainer();
				}

				// A null parent means the container did not accept the element, so no layout check
				// or undo edit is needed.
				if (stElement.getParent() != null) {
					ec.validateElementLocations();

					page
					.getUndoManager()
					.addEdit(
							new InsertEdit(ec,
									new Element[] { stElement }, null, new int[] { ec
											.getElementPosition(stElement) }));
				}
			} finally { // make sure that we start listening again
				page.getUndoManager().addEdit(page.startUndoListening());
			}
		} catch (Exception ex) {
			// Covers reflection failures such as an unknown class or a missing String constructor,
			// as well as failed casts and insert errors.
			Util.reportException(ex);
		}
	}
}
