package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.FormElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Base class for insert actions.
 */
public abstract class AbstractInsertAction extends AbstractElementContainerAction {

    // --- CLASS MEMBERS ---

    public static final String TOP_LEVEL_PAGE = "topLevelPage"; //NOI18N
    /**
     * The permission tokens accepted by the three-argument constructor.
     */
    public static final String ALL = "all"; //NOI18N
    public static final String EXCLUDE_PRODUCT_MODULE = "excludeProductModule"; //NOI18N
    public static final String EXCLUDE_FORM_CONTAINER = "excludeFormContainer"; //NOI18N

    // --- INSTANCE MEMBERS ---

    private ArrayList<String> accessLevel;
    private String actionId;
    private PropertyChangeListener listener;
    private ElementContainer oldElementContainer;

    /**
     * Creates the action object.
     *
     * @param window The application window
     * @param action The action ID
     */
    public AbstractInsertAction(SiteBuilderWindow window, String action) {
        this(window, action, null);
    }

    /**
     * Creates the action object and specifies an action permission
     * to determine whether the action is stand-alone or can be used
     * with an element container.
     *
     * @param window The application window
     * @param action The action ID
     * @param permission Access levels separated by "|", or null for
     *   none
     */
    public AbstractInsertAction(SiteBuilderWindow window, String action, String permission) {
        super(window, action);
        actionId = action;

        if (permission != null) {
            // The string is split on "|" and unrecognised tokens are dropped. With a null
            // permission the list stays null, and every access check reports false.
            StringTokenizer st = new StringTokenizer(permission, "|");
            accessLevel = new ArrayList();
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.equals(ALL)
                        || token.equals(TOP_LEVEL_PAGE)
                        || token.equals(EXCLUDE_PRODUCT_MODULE)
                        || token.equals(EXCLUDE_FORM_CONTAINER)) {
                    accessLevel.add(token);
                }
            }
        }
    }

    /**
     * Determines whether the access level list contains the specified value.
     * 
     * @param action The value to find.
     */
    private boolean accessLevelContains(String action){
        // A linear scan. A null list never contains anything.
        boolean found = false;
        if (accessLevel != null) {
            Iterator<String> iter = accessLevel.iterator();
            while(iter.hasNext()){
                String permission = iter.next();
                if (permission.equals(action)){
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /** 
     * Returns the <code>ElementContainer</code> that object should be
     * inserted into by the action. In this base class, this is the 
     * active <code>ElementContainer</code>, a selected table or its single
     * selected table cell, or the top level page when the access level
     * requests it.
     *
     * @return The <code>ElementContainer</code> that the element will be
     *   inserted into.
     */
    protected ElementContainer getTargetElementContainer() {
        ElementContainer elementContainer = getActiveElementContainer();
        if (elementContainer == null) {
            return null;
        }  
        // TOP_LEVEL_PAGE bypasses all table handling.
        if (accessLevelContains(AbstractInsertAction.TOP_LEVEL_PAGE)) {
            elementContainer = Util.getTopLevelPage((Component) elementContainer);
        } else {
            // if the current selected element is a table with one table cell
            // selected, then use the selected table cell
            Element[] selected = elementContainer.getSelectedElements();
            // A single selected table becomes the target. Then, if the target is a table, exactly
            // one selected cell narrows it to that cell. With zero or several selected cells the
            // table itself stays the target.
            if (selected.length == 1 && (selected[0] instanceof TableElement)) {
                elementContainer = (TableElement) selected[0];
            }
            if (elementContainer instanceof TableElement) {
                TableElement.TableCell[] selectedCells = ((TableElement) elementContainer).getSelectedTableCells();
                if (selectedCells.length == 1) {
                    elementContainer = selectedCells[0];
                }
            }
        }
        return elementContainer;
    }

    /**
     * Monitors selected element property changes of the active element
     * container and invokes the appropriate callbacks on this action.
     *
     * @param newElementContainer The new active element container
     */
    protected void activeElementContainerChanged(ElementContainer newElementContainer) {
        super.activeElementContainerChanged(newElementContainer);
        // This class maintains its own selection listener, separate from the one in
        // AbstractElementAction.
        if (newElementContainer != oldElementContainer) {
            if (oldElementContainer != null) {
                oldElementContainer.removePropertyChangeListener("selectedElements", listener);
            }
            if (newElementContainer != null) {
                if (listener == null) {
                    listener = new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent event) {
                            containerChanged();
                        }
                    };
                }
                newElementContainer.addPropertyChangeListener("selectedElements", listener);
            }
            oldElementContainer = newElementContainer;
            // Refreshes immediately, because the new container's selection may differ without any
            // selection event.
            containerChanged();
        }
    }

    /**
     * This is called when the active container or its selection changes.
     * By default this method determines if the action
     * is enabled, based on the access level and the existence of an element
     * container.
     */
    protected void containerChanged() {
        // There is nothing to insert into when there is no target container.
        boolean enabled = false;
        ElementContainer newElementContainer = getTargetElementContainer();
        if (newElementContainer != null) {
            enabled = true;
            // For a cell, the owning table is checked, so every cell of a StoreProductElement
            // disables the action.
            if (accessLevelContains(AbstractInsertAction.EXCLUDE_PRODUCT_MODULE)) {
                if (newElementContainer instanceof TableCell) {
                    Element tableElement = ((TableCell) newElementContainer).getTableElement();
                    enabled = !(tableElement instanceof StoreProductElement);
                } else {
                    enabled = !(newElementContainer instanceof StoreProductElement);
                }
            }
            // Must stay after the product check, which assigns enabled outright and would
            // otherwise override a form exclusion. Either the target or any FormElement ancestor
            // disables the action; a cell is checked from its table.
            if (accessLevelContains(AbstractInsertAction.EXCLUDE_FORM_CONTAINER)) {
                Component comp = (Component) newElementContainer;
                if (newElementContainer instanceof TableCell) {
                    comp = ((TableCell) newElementContainer).getTableElement();
                }
                if (comp instanceof FormElement) {
                    enabled = false;
                } else if (SwingUtilities.getAncestorOfClass(FormElement.class, comp) != null) {
                    enabled = false;
                }
            }    
        }
        setEnabled(enabled);
    }
}
