package com.yahoo.sitebuilder.draganddrop;

import java.awt.Point;
import java.awt.datatransfer.Transferable;

import javax.swing.Icon;

/**
 * A component that can be dragged. It supplies the data to transfer and the translucent
 * "ghost" picture that follows the cursor during the drag.
 *
 * @see DragAndDropManager#registerDraggable(Draggable)
 */
public interface Draggable {

    /**
     * Returns the picture drawn under the cursor while dragging.
     */
    public Icon getGhostIcon();

    /**
     * Returns where the ghost's top-left corner lies, in the component's coordinates, so that
     * the ghost keeps its place relative to the point where the drag started.
     */
    public Point getGhostIconOffset();

    /**
     * Returns the data carried by the drag.
     */
    public Transferable getTransferable();
}
