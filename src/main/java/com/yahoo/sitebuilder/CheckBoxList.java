/*
 * Shows a list of check boxes that are never added to the component tree: each item is an
 * OffScreenCheckBox stored in a DefaultListModel and returned as-is by the cell renderer. Mouse
 * and key events that reach the list are translated into the hit item's own coordinates and
 * dispatched to that check box, so its button model toggles, arms and rolls over as if it were on
 * screen. In return, the check boxes forward their repaint requests to the list region of their
 * cell. The originals map keeps the source objects so callers can get back the checked items, not
 * just their labels.
 */
package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ChangeListener;

public class CheckBoxList extends JList {
    /**
     * Set only while the list paints; the renderer changes each check box's colours during
     * painting, and the check boxes ignore the repaint requests this causes instead of forwarding
     * them to the list.
     */
    private boolean repainting = false;
    /**
     * Index of the cell that last got a synthetic enter event, or -1 when none, so one matching
     * exit can be sent later.
     */
    private int lastElementIndex = -1;
    /**
     * Maps each check box's label text to the source object it was built from; items with equal
     * text share one key, so the later item replaces the earlier.
     */
    private HashMap originals;
    /**
     * The check box that took the last left-button press; the release goes to it even if the
     * pointer has moved to another cell, and is then cleared.
     */
    private OffScreenCheckBox lastPressed;

    /**
     * Renderer and event target for one list item; it has no parent, so its repaints are
     * redirected to the owning list.
     */
    public class OffScreenCheckBox extends JCheckBox {
        public OffScreenCheckBox(String text) {
            super(text);
        }

        /**
         * Every point counts as inside, so translated events that land outside this box's own
         * bounds still arm and release its button.
         */
        public boolean contains(int x, int y) {
            return true;
        }

        /**
         * Adds the cell's origin to the requested region; when the box is no longer in the model,
         * the location is null and nothing is repainted.
         */
        public void repaint(long tm, int x, int y, int width, int height) {
            if (repainting)
                return;
            Point p = getLocationInList(this);
            if (p != null)
                CheckBoxList.this.repaint(tm, x + p.x, y + p.y, width, height);
        }

        public void repaint(Rectangle r) {
            if (repainting)
                return;
            Point p = getLocationInList(this);
            if (p != null)
                CheckBoxList.this.repaint(r.x + p.x, r.y + p.y, r.width, r.height);
        }

        /**
         * Repaints just this box's cell, or the whole list when the box is not found in the model.
         */
        public void repaint() {
            if (repainting)
                return;
            int index = ((DefaultListModel) CheckBoxList.this.getModel()).indexOf(this);
            if (index >= 0) {
                Rectangle r = getCellBounds(index, index);
                CheckBoxList.this.repaint(r.x, r.y, r.width, r.height);
            } else
                CheckBoxList.this.repaint();
        }

        public void repaint(int x, int y, int width, int height) {
            if (repainting)
                return;
            Point p = getLocationInList(this);
            if (p != null)
                CheckBoxList.this.repaint(x + p.x, y + p.y, width, height);
        }

        public void repaint(long tm) {
            if (repainting)
                return;
            int index = ((DefaultListModel) CheckBoxList.this.getModel()).indexOf(this);
            if (index >= 0) {
                Rectangle r = getCellBounds(index, index);
                CheckBoxList.this.repaint(tm, r.x, r.y, r.width, r.height);
            } else
                CheckBoxList.this.repaint();
        }

        public String toString() {
            return getText();
        }
    }

    public CheckBoxList() {
        setModel(new DefaultListModel());
        init();
    }

    public CheckBoxList(Object[] listData) {
        this(listData, false);
    }

    /**
     * Each element is wrapped in a check box whose label comes from toString(Object) and whose
     * initial state is checked; an empty array gives an empty list.
     */
    public CheckBoxList(Object[] listData, boolean checked) {
        DefaultListModel checkBoxListModel = new DefaultListModel();
        super.setModel(checkBoxListModel);
        originals = new HashMap(listData.length);

        for (int i = 0; i < listData.length; i++) {
            OffScreenCheckBox next = new OffScreenCheckBox(toString(listData[i]));
            next.setSelected(checked);
            next.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 0));
            next.setFocusable(false);
            checkBoxListModel.addElement(next);

            originals.put(next.getText(), listData[i]);
        }

        init();
    }

    public CheckBoxList(ListModel newModel) {
        setModel(newModel);
        init();
    }

    public CheckBoxList(ListModel newModel, boolean checked) {
        setModel(newModel, checked);
        init();
    }

    public void setModel(ListModel newModel) {
        setModel(newModel, false);
    }

    /**
     * Copies newModel once into a fresh DefaultListModel of check boxes, so every other method may
     * cast the model; later changes to newModel are not seen, and the originals map is rebuilt.
     */
    public void setModel(ListModel newModel, boolean checked) {
        DefaultListModel checkBoxListModel = new DefaultListModel();
        super.setModel(checkBoxListModel);
        originals = new HashMap(newModel.getSize());

        for (int i = 0; i < newModel.getSize(); i++) {
            OffScreenCheckBox next = new OffScreenCheckBox(toString(newModel.getElementAt(i)));
            next.setSelected(checked);
            next.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 0));
            next.setFocusable(false);
            checkBoxListModel.addElement(next);

            originals.put(next.getText(), newModel.getElementAt(i));
        }
    }

    /**
     * JList.indexToLocation returns null for the -1 that indexOf gives when the box is not in the
     * model, so callers must check for null.
     */
    private Point getLocationInList(OffScreenCheckBox fileCB) {
        return indexToLocation(((DefaultListModel) getModel()).indexOf(fileCB));
    }

    /**
     * Hook for the label text; the same text is the key into originals, so an override changes
     * both the display and the lookup. A null element throws here.
     */
    protected String toString(Object o) {
        return o.toString();
    }

    /**
     * Attaches only to the check boxes present now; boxes made by a later setModel do not get the
     * listener.
     */
    public void addChangeListener(ChangeListener l) {
        DefaultListModel checkBoxListModel = (DefaultListModel) getModel();
        for (int i = 0; i < checkBoxListModel.size(); i++)
            ((OffScreenCheckBox) checkBoxListModel.get(i)).addChangeListener(l);
    }

    public void setEnabled(int index, boolean enabled) {
        DefaultListModel checkBoxListModel = (DefaultListModel) getModel();
        ((OffScreenCheckBox) checkBoxListModel.get(index)).setEnabled(enabled);
    }

    public boolean isEnabled(int index) {
        DefaultListModel checkBoxListModel = (DefaultListModel) getModel();
        return ((OffScreenCheckBox) checkBoxListModel.get(index)).isEnabled();
    }

    public void setChecked(int index, boolean state) {
        DefaultListModel checkBoxListModel = (DefaultListModel) getModel();
        ((OffScreenCheckBox) checkBoxListModel.get(index)).setSelected(state);
    }

    public boolean isChecked(int index) {
        DefaultListModel checkBoxListModel = (DefaultListModel) getModel();
        return ((OffScreenCheckBox) checkBoxListModel.get(index)).isSelected();
    }

    /**
     * Labels of checked items in list order; empty array when none is checked.
     */
    public String[] getCheckedValues() {
        DefaultListModel checkBoxListModel = (DefaultListModel) getModel();
        ArrayList checkedList = new ArrayList();
        for (int i = 0; i < checkBoxListModel.size(); i++) {
            OffScreenCheckBox next = (OffScreenCheckBox) checkBoxListModel.get(i);
            if (next.isSelected())
                checkedList.add(next.getText());
        }

        String[] checkedArray = new String[checkedList.size()];
        return (String[]) checkedList.toArray(checkedArray);
    }

    /**
     * Looks each checked label up in originals, so for items sharing a label the list holds the
     * later original more than once.
     */
    public ArrayList getCheckedObjects() {
        DefaultListModel checkBoxListModel = (DefaultListModel) getModel();
        ArrayList checkedList = new ArrayList();
        for (int i = 0; i < checkBoxListModel.size(); i++) {
            OffScreenCheckBox next = (OffScreenCheckBox) checkBoxListModel.get(i);
            if (next.isSelected())
                checkedList.add(originals.get(next.getText()));
        }

        return checkedList;
    }

    /**
     * Suppresses the check boxes' forwarded repaints while the list itself is painting them.
     */
    public void paint(Graphics g) {
        repainting = true;
        super.paint(g);
        repainting = false;
    }

    private void init() {
        // Recolours the item to show list selection, which is separate from the check state, and
        // hands the check box itself back as the painted component.
        setCellRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (isSelected) {
                    ((OffScreenCheckBox) value).setBackground(list.getSelectionBackground());
                    ((OffScreenCheckBox) value).setForeground(list.getSelectionForeground());
                } else {
                    ((OffScreenCheckBox) value).setBackground(list.getBackground());
                    ((OffScreenCheckBox) value).setForeground(list.getForeground());
                }
                return (OffScreenCheckBox) value;
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                dispatchEventTo(e);
            }

            // Modifier text other than "Button1", such as a right button or a held modifier key,
            // is ignored; lastPressed stays null when the press misses every cell.
            public void mousePressed(MouseEvent e) {
                if (!MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1"))
                    return;
                lastPressed = dispatchEventTo(e);
            }

            // Sends the release to the pressed box in its own coordinates, completing the
            // press/release pair that toggles it.
            public void mouseReleased(MouseEvent e) {
                if (lastPressed != null) {
                    Point p = getLocationInList(lastPressed);
                    e.translatePoint(-p.x, -p.y);
                    e.setSource(lastPressed);
                    lastPressed.dispatchEvent(e);
                    lastPressed = null;
                }
            }

            // When the pointer enters outside any cell, dispatchEventTo returns null,
            // indexOf(null) gives -1, and so no cell is tracked.
            public void mouseEntered(MouseEvent e) {
                OffScreenCheckBox entered = dispatchEventTo(e);
                if (getModel() instanceof DefaultListModel)
                    lastElementIndex = ((DefaultListModel) getModel()).indexOf(entered);
            }

            // Exit is routed by the tracked index, because the pointer is no longer over that
            // cell.
            public void mouseExited(MouseEvent e) {
                if (lastElementIndex >= 0) {
                    dispatchEventTo(e, lastElementIndex);
                    lastElementIndex = -1;
                }
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                int currentElementIndex;
                currentElementIndex = locationToIndex(e.getPoint());

                Rectangle r = getCellBounds(currentElementIndex, currentElementIndex);
                // no cell under the pointer, e.g. when the list is empty
                if (r == null)
                    return;
                // locationToIndex returns the nearest cell, so a point outside that cell means no
                // cell is hit. An exit is sent only when the tracked cell is the last one and the
                // point lies within the list's own bounds.
                if (r.contains(e.getPoint()) == false) {
                    //  if last one of the list
                    if (lastElementIndex + 1 == getModel().getSize()) {
                        r = new Rectangle(0, 0, getWidth(), getHeight());
                        if (r.contains(e.getPoint()) == false)
                            return;
                        // The pointer has been dragged below the last cell yet is still inside the
                        // list, so the last cell gets its exit.
                        dispatchEventTo(newMouseEventFor(lastElementIndex, e, MouseEvent.MOUSE_EXITED), lastElementIndex);
                        lastElementIndex = -1;
                    }

                    return;
                }

                if (currentElementIndex < 0)
                    return;
                // Still over the same cell: no repeated enter event is sent.
                if (currentElementIndex == lastElementIndex)
                    return;

                // Sends exit to the cell left and enter to the new one, in that order, so rollover
                // follows a drag from cell to cell.
                if (lastElementIndex >= 0)
                    dispatchEventTo(newMouseEventFor(lastElementIndex, e, MouseEvent.MOUSE_EXITED), lastElementIndex);
                dispatchEventTo(newMouseEventFor(currentElementIndex, e, MouseEvent.MOUSE_ENTERED), currentElementIndex);

                lastElementIndex = currentElementIndex;
            }

            // Builds a new event whose source is the item; its point is still in list coordinates,
            // and dispatchEventTo translates it.
            private MouseEvent newMouseEventFor(int index, MouseEvent e, int event) {
                OffScreenCheckBox element = (OffScreenCheckBox) getModel().getElementAt(index);
                return new MouseEvent(element, event, e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger());
            }
        });

        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Space toggles the selected rows as a group: if any of them is unchecked, all
                // become checked, otherwise all become unchecked. With A checked and B unchecked,
                // both become checked; a second press unchecks both.
                if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                    Object[] files = getSelectedValues();
                    for (int i = 0; i < files.length; i++) {
                        if (((OffScreenCheckBox) files[i]).isSelected() == false) {
                            setSelected(files, true);
                            return;
                        }
                    }
                    setSelected(files, false);
                }
            }

            private void setSelected(Object[] files, boolean state) {
                for (int i = 0; i < files.length; i++)
                    ((OffScreenCheckBox) files[i]).setSelected(state);
            }
        });

        grabFocus();
        // On an empty list JList ignores index 0, so nothing is selected.
        setSelectedIndex(0);
    }

    private OffScreenCheckBox dispatchEventTo(MouseEvent e) {
        return dispatchEventTo(e, -1);
    }

    /**
     * @return null if file checkbox was not "hit"
     */
    private OffScreenCheckBox dispatchEventTo(MouseEvent e, int index) {
        // A non-negative index picks that cell directly; otherwise the cell nearest the pointer is
        // used.
        int selectedIndex = index >= 0 ? index : locationToIndex(e.getPoint());

        Rectangle r = getCellBounds(selectedIndex, selectedIndex);
        // locationToIndex gives the nearest cell even for points outside it, so non-exit events
        // must really fall inside the cell bounds; exit events skip this test because the pointer
        // has already left.
        if (e.getID() != MouseEvent.MOUSE_EXITED && (r == null || r.contains(e.getPoint()) == false))
            return null;
        OffScreenCheckBox selected = (OffScreenCheckBox) getModel().getElementAt(selectedIndex);

        Point p = getLocationInList(selected);
        // Moves the event from list coordinates into the item's own, whose origin is the cell's
        // top-left corner.
        e.translatePoint(-p.x, -p.y);
        e.setSource(selected);
        selected.dispatchEvent(e);

        return selected;
    }
}
