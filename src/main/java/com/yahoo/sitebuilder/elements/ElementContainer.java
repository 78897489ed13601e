package com.yahoo.sitebuilder.elements;

import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeListener;

/**
 * A component that holds elements and keeps a selection of them: a page, a table cell (which is
 * a page) or a table. The window's active element container receives inserts and pastes, and the
 * element actions listen to its "selectedElements" property.
 */
public interface ElementContainer {
    /**
     * Returns the elements held directly by this container.
     */
    Element[] getElements();

    /**
     * Returns the selected elements held by this container; never null.
     */
    Element[] getSelectedElements();

    /**
     * Deselects every element of this container.
     */
    void deselectAll();

    /**
     * Adds an element at the end of this container.
     */
    void addElement(Element element);

    /**
     * Adds an element at the given position; -1 appends.
     */
    void addElement(Element element, int index);

    /**
     * Removes an element from this container.
     */
    void removeElement(Element element);

    /**
     * Returns the position of an element in this container, as addElement(Element, int) takes it.
     */
    int getElementPosition(Element element);

    /**
     * Inserts an element centred in the visible part of this container and shows its properties.
     */
    void insertElementCentered(Element element);

    /**
     * Inserts an element centred in the visible part of this container.
     *
     * @param showProperties whether the element's initial properties dialog is shown
     */
    void insertElementCentered(Element element, boolean showProperties);

    /**
     * Inserts a navbar, taking the place of a navbar placeholder if there is one.
     */
    void insertNavbar(NavbarElement navbar);

    /**
     * Inserts the contents of a transferable (elements, assets, files, ...), as a paste does.
     */
    void insert(Transferable transferable);

    /**
     * Moves elements that lie outside the usable area back inside and grows the container to fit.
     */
    void validateElementLocations();

    /**
     * Tells this container whether it is the window's active element container.
     */
    void setActive(boolean active);

    /**
     * Requests the keyboard focus once the current event has been handled.
     */
    void delayedRequestFocus();

    /**
     * Adds a listener for every bound property.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Adds a listener for one bound property, such as "selectedElements".
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * Removes a listener added for every bound property.
     */
    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Removes a listener added for one bound property.
     */
    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
