package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.TableElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Abstract superclass for all actions that only work if table cells
 * of the selected table are selected.
 */
public abstract class AbstractTableCellAction extends AbstractTableAction {

    /**
     * Create an instance of the action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public AbstractTableCellAction( SiteBuilderWindow window, String key ) {
        super(window, key);
    }
    
    private PropertyChangeListener selectionListener = new PropertyChangeListener() {
        public void propertyChange( PropertyChangeEvent e ) {
            updateState();
        }
    };

    /**
     * The listener is removed before calling super, because afterwards getSelectedTableElement
     * returns the new table and the old one would keep notifying.
     */
    public void tableElementSelected( TableElement tableElement ) {

        // unhook the old listener
        if (getSelectedTableElement() != null) {
            getSelectedTableElement().removePropertyChangeListener("selectedElements", selectionListener);
        }

        // call normally
        super.tableElementSelected(tableElement);

        // hook up the new listener
        if (getSelectedTableElement() != null) {
            getSelectedTableElement().addPropertyChangeListener("selectedElements", selectionListener);
        }

        // initial state update
        updateState();
    }

    /**
     * Enabled only when a table is held and at least one of its cells is selected. Runs again on
     * every selectedElements change of that table.
     */
    protected void updateState() {
        setEnabled(getSelectedTableElement() != null &&
            getSelectedTableElement().getSelectedTableCells().length > 0);
    }
}
