/*
 * Wires components into AWT drag and drop and paints a ghost icon that follows the cursor across
 * registered windows. Registering a draggable attaches a gesture recognizer to the component and,
 * optionally, to each of its current descendants. A recognized gesture calls startDrag, which
 * places a JLabel ghost on the glass pane of the window under the press point. A motion listener
 * on the default DragSource moves the ghost with the cursor, shifting it to another window's glass
 * pane when needed, and the drop-end callback removes both the listener and the ghost. The window
 * list, anchor offsets and ghost are static, so only one ghost is tracked at a time.
 */
package com.yahoo.sitebuilder.draganddrop;

import com.yahoo.sitebuilder.ApplicationFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Glue class that handles registering {@link Draggable}s and showing their
 * ghost icons while they are dragged.
 */
public class DragAndDropManager {
    
    /**
     * Registered windows in activation order; getRootPane scans from the end, so the most recently
     * activated window wins where windows overlap.
     */
    private static List windows = new ArrayList();
    
    /**
     * Press point relative to the dragged component, then reduced by the ghost icon offset in
     * startDrag; the motion listener subtracts it from each screen location, so the ghost keeps a
     * fixed position relative to the cursor.
     */
    private static int xAnchor;
    private static int yAnchor;
    
    /**
     * Ghost label of the current drag; startDrag overwrites it and drop end sets it back to null.
     */
    private static Component ghost;
    
    /**
     * Used only as a key set to detect double registration; values are always null, and weak keys
     * let discarded components drop out.
     */
    private static WeakHashMap registeredComponents = new WeakHashMap();
    
    // Keeps the most recently activated window at the end of the list
    private static final WindowListener windowListener
        = new WindowAdapter() {
                public void windowActivated(WindowEvent e) {
                    Window window = e.getWindow();
                    // Removing before adding moves an already listed window to the end instead of
                    // listing it twice.
                    windows.remove(window);
                    windows.add(window);
                }
            };
        
    /**
     * Registers the given window so that drag ghosts can be shown over it.
     * @param    window     the <code>Window</code> to register
     */
    public static void registerWindow(Window window) {
        // A repeated registration is ignored, so the shared listener is attached once per window.
        if (!windows.contains(window)) {
            windows.add(window);
            window.addWindowListener(windowListener);
        }
    }
    
    private static void registerDraggable(final Draggable draggable, Component c, boolean registerChildren) {
        // Registering the same component twice throws, including a child already reached through
        // an earlier recursive registration.
        if (registeredComponents.containsKey(c)) {
            throw new IllegalStateException("component "+c+" has already been registered");
        }
        registeredComponents.put(c, null);
        
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
            c, DnDConstants.ACTION_COPY_OR_MOVE,
            new DragGestureListener() {
                public void dragGestureRecognized(DragGestureEvent e) {
                    startDrag(draggable, e);
                }
            });
            
        // Each descendant gets the same draggable, so a press on any child drags the whole
        // draggable; children added later are not covered.
        if (registerChildren && c instanceof Container) {
            Container container = (Container)c;
            for (int i = 0; i < container.getComponentCount(); i++) {
                registerDraggable(draggable, container.getComponent(i), registerChildren);
            }
        }
    }
        
    /**
     * Registers the given to be a {@link Draggable}
     * @param    draggable     the <code>Draggable</code> to register
     */
    public static void registerDraggable(final Draggable draggable) {
        // The draggable must itself be a Component, or the cast throws.
        registerDraggable(draggable, (Component)draggable, true);
    }
    
    public static void registerDraggable(final Draggable draggable, boolean registerChildren) {
        registerDraggable(draggable, (Component)draggable, registerChildren);
    }

    private static void startDrag(final Draggable draggable, DragGestureEvent e) {
        InputEvent triggerEvent = e.getTriggerEvent();
        // For a trigger that is not a mouse event, the anchor keeps the values from the previous
        // drag.
        if (triggerEvent instanceof MouseEvent) {
            xAnchor = ((MouseEvent)triggerEvent).getX();
            yAnchor = ((MouseEvent)triggerEvent).getY();
        }
        
        Point iconPos = draggable.getGhostIconOffset();
        
        Point anchor = new Point(xAnchor, yAnchor);
        // Only the copy in anchor becomes screen coordinates, to find the window under the press;
        // xAnchor and yAnchor stay component-relative.
        SwingUtilities.convertPointToScreen(anchor, (Component)draggable);
        
        Container glassPane = (Container)getRootPane(anchor).getGlassPane();
        // Example: a press at (20, 10) with icon offset (5, 5) leaves an anchor of (15, 5), so a
        // cursor at screen (300, 200) puts the ghost's top-left at (285, 195) before conversion to
        // the glass pane.
        xAnchor -= iconPos.x;
        yAnchor -= iconPos.y;
        
        final DragSourceMotionListener listener = new DragSourceMotionListener() {
            public void dragMouseMoved(DragSourceDragEvent e) {
                Point p = e.getLocation();
                Container glassPane = (Container)getRootPane(p).getGlassPane();
                
                p.x -= xAnchor;
                p.y -= yAnchor;
                SwingUtilities.convertPointFromScreen(p, glassPane);
                
                ghost.setLocation(p);
                // Move the ghost to the glass pane of the window under the cursor
                if (glassPane != ghost.getParent()) {
                    // The old glass pane is hidden; the ghost needs no explicit removal, because
                    // Container.add takes a component from its previous parent.
                    ghost.getParent().setVisible(false);
                    glassPane.setLayout(null);
                    glassPane.add(ghost);
                    glassPane.setVisible(true);
                }
            }
        };
        
        DragSource.getDefaultDragSource().addDragSourceMotionListener(listener);
        
        ghost = new JLabel(draggable.getGhostIcon());
        ghost.setSize(ghost.getPreferredSize());
        
        glassPane.setLayout(null);
        glassPane.add(ghost);
        // Starts just off the left edge until the first motion event positions it.
        ghost.setLocation(-ghost.getWidth(), 0);
        glassPane.setVisible(true);
        
        // A null cursor lets the DragSource pick the cursor for the drag action.
        e.startDrag(null, draggable.getTransferable(), new DragSourceAdapter() {
            public void dragDropEnd(DragSourceDropEvent e) {
                DragSource.getDefaultDragSource().removeDragSourceMotionListener(listener);
                // The ghost may have moved between windows, so its current parent, not the
                // starting glass pane, is cleaned up.
                Container glassPane = ghost.getParent();
                glassPane.remove(ghost);
                ghost = null;
                glassPane.setVisible(false);
            }
        });
    }
    
    private static JRootPane getRootPane(Point p) {
        return getRootPane(p.x, p.y);
    }
    
    private static JRootPane getRootPane(int x, int y) {
        // Windows are tested by screen bounds, newest activated first; any window that is not a
        // JFrame is cast to JDialog.
        for (int i = windows.size() - 1; i >= 0; i--) {
            Window window = (Window)windows.get(i);
            if (window.getBounds().contains(x, y)) {
                if (window instanceof JFrame) {
                    return ((JFrame)window).getRootPane();
                }
                else {
                    return ((JDialog)window).getRootPane();
                }
            }
        }
        
        // Falls back to the main application frame when no registered window contains the point.
        return ApplicationFrame.getInstance().getRootPane();
    }
}
