package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base class for SiteBuilder actions that operate on elements.
 */
public abstract class AbstractElementAction extends AbstractElementContainerAction {

    // --- INSTANCE MEMBERS ---

    private ElementContainer oldElementContainer;     // previous container
    private ElementContainer oldOverrideElementContainer;     // previous container
    private Element[] selectedElements;               // saved selected elements
    /**
     * Created once and reused, so the listener removed from the old container is the same one that
     * was added.
     */
    private PropertyChangeListener listener;          // listens to selected property changes

    /**
     * Creates a new action.
     *
     * @param window The application frame
     * @param action The action ID
     */
    public AbstractElementAction(SiteBuilderWindow window, String action) {
        super(window, action);
    }

    /**
     * Monitors selected element property changes of the active element
     * container and invokes the appropriate callbacks on this action.
     *
     * @param newElementContainer The new active element container
     */
    public final void activeElementContainerChanged(ElementContainer newElementContainer) {
        // The base callback runs first and sets enabled state and the cached page. The selection
        // callback below may then override enabled.
        super.activeElementContainerChanged(newElementContainer);

        // A repeated report of the same container changes no registrations and triggers no
        // refresh.
        if (newElementContainer != oldElementContainer) {

            // Update property change listener registration
            if (oldElementContainer != null) {
                oldElementContainer.removePropertyChangeListener("selectedElements", listener); //NOI18N
            }
            if (newElementContainer != null) {
                if (listener == null) {
                    listener = new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent event) {
                            selectedElements = getSelectedElementsFromElementContainer();
                            selectedElementsChanged(selectedElements);
                        }
                    };
                }
                newElementContainer.addPropertyChangeListener("selectedElements", listener); //NOI18N
            } else {
                // With no container there is nothing to select. The refresh below then passes on
                // whatever the lookup returns.
                selectedElements = null;
            }

            // Force an update for the selected element container
            oldElementContainer = newElementContainer;
            // Forces a refresh, because the new container's selection may differ without any
            // selection event being fired.
            // The cache is set here too, as the listener does: subclasses that override
            // selectedElementsChanged without calling it would otherwise keep no selection.
            selectedElements = getSelectedElementsFromElementContainer();
            selectedElementsChanged(selectedElements);
        }
    }

    /**
     * Returns the current active element container.
     * Much of the code in subclasses of this action relies on this method returning
     * the correct active element container. The way to fix this instead of performing
     * hacks here is to do a better job of maintaining the active element container
     * in the page window and use that container properly throughout the code.
     *
     * @return ElementContainer the current active element container
     */
    public ElementContainer getActiveElementContainer() {
        // A table cell with nothing selected gives way to the container holding its table. A table
        // with no selected cells gives way to its own container. The cell case assumes the cell's
        // grandparent component is an Element.
        ElementContainer elementContainer = super.getActiveElementContainer();

        // if super returns a container that is a container in a table
        // and the table does not have a selected cell
        // then use the element container of the table

        // this is needed if the table is not the top level container
        // as is the case when the table is in a table cell element
        if (elementContainer instanceof TableElement.TableCell &&
            elementContainer.getSelectedElements().length == 0) {
            // get the parent of the table cell element container, then get its element container
            return ((Element) ((Container) elementContainer).getParent().getParent()).getElementContainer();
        }

        // this is needed when the table cannot have a selected cell, but can have a selected element, such as
        // when the table is the top level container
        if (elementContainer instanceof TableElement &&
            ((TableElement) elementContainer).getSelectedTableCells().length == 0) {
            // then get its element container
            return ((TableElement) elementContainer).getElementContainer();
        }
        return elementContainer;
    }

    /**
     * Gets an array of the element container's selected elements.
     *
     * @return An array of selected elements
     */
    protected Element[] getSelectedElementsFromElementContainer() {
        // The one-slot array lets the Runnable hand back its result. It stays null when there is
        // no active container.
        final Element[][] resultHolder = new Element[1][];

        // Read the selection on the event dispatch thread and wait for the result
        Util.invokeAndWait(new Runnable() {

            public void run() {
                ElementContainer elementContainer = getActiveElementContainer();
                if (elementContainer != null) {
                    resultHolder[0] = getActiveElementContainer().getSelectedElements();
                }
            }
        });
        return resultHolder[0];
    }

    /**
     * Callback. Invoked when the active element container's selected elements
     * change. By default this method enables this action if one or more elements
     * are selected. Subclasses should override this method as necessary.
     *
     * @param elements The new selection
     */
    public void selectedElementsChanged(Element[] elements) {
        this.selectedElements = elements;

        // A null or empty selection disables the action.
        setEnabled(elements != null && elements.length > 0);
    }

    /**
     * Gets the selected elements of the element container this action
     * is tracking.
     *
     * @return The selected elements
     */
    public final Element[] getSelectedElements() {
        // Returns the selection cached by the last callback, which may be null. It is not re-read
        // from the container.
        return selectedElements;
    }
}
