package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.GroupElement;
import com.yahoo.sitebuilder.elements.TableElement;

/**
 * Abstract superclass for all actions that need the selected table
 * to do their job.
 */
public abstract class AbstractTableAction extends AbstractElementAction {
    private TableElement tableElement;

    /**
     * Create an instance of the action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public AbstractTableAction( SiteBuilderWindow window, String key ) {
        super(window, key);
    }


    /**
     * Order of precedence: a single selected table, then the active container when it is a table,
     * then the table owning the active cell. Anything else yields null.
     */
    public void selectedElementsChanged( Element[] elements ) {
        ElementContainer container = getActiveElementContainer();
        if ((elements != null) && (elements.length == 1) && elements[0] instanceof TableElement) {
            tableElementSelected((TableElement)elements[0]);
        } else if ((container instanceof TableElement)) {
            tableElementSelected((TableElement)container);
        } else if ((container instanceof TableElement.TableCell)) {
            tableElementSelected(((TableElement.TableCell)container).getTableElement());
        } else {
            tableElementSelected(null);
        }
    }

    /**
     * Called when the table element is selected.
     *
     * @param  tableElement the selected table element
     */
    public void tableElementSelected( TableElement tableElement ) {
        // Group elements are rejected here, so a group selection leaves the action disabled with
        // no table held.
        if (tableElement instanceof GroupElement) {
            tableElement = null;
        }
        this.tableElement = tableElement;
        setEnabled(tableElement != null);
    }

    /**
     * Returns the table currently being edited.
     *
     * @return the active table or null if there is no table
     */
    public TableElement getSelectedTableElement() {
        return tableElement;
    }
}
