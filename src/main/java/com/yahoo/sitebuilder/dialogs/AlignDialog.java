package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.undo.CompoundEdit;

/**
 * Dialog that lines up the selected elements with each other: horizontally by their left edges,
 * centers or right edges, and vertically by their top edges, middles or bottom edges, within the
 * area the elements cover together. Each axis can also be left alone. The move is one undoable
 * step; an element locked on an axis keeps its place on that axis.
 */
public class AlignDialog extends ModalDialog {

    /** An axis left alone. */
    private static final int NONE = -1;

    /** The choices of the last confirmed alignment, offered again. */
    private static int lastHorizontal = NONE;
    private static int lastVertical = NONE;

    private Element[] elements;
    private JRadioButton[] horizontalButtons;
    private JRadioButton[] verticalButtons;

    /** The alignment each button stands for, by index. */
    private static final int[] HORIZONTAL_VALUES = {
        NONE, SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT };
    private static final int[] VERTICAL_VALUES = {
        NONE, SwingConstants.TOP, SwingConstants.CENTER, SwingConstants.BOTTOM };

    /**
     * Shows the dialog for the elements, which share one element container, and aligns them if the
     * user confirms. Fewer than two elements leave nothing to align.
     *
     * @param elements the elements to align
     */
    public static void show(Element[] elements) {
        if (elements == null || elements.length < 2) {
            return;
        }
        // The dialog belongs to the window showing the elements.
        Window owner = SwingUtilities.getWindowAncestor(elements[0]);
        AlignDialog dialog;
        if (owner instanceof Dialog) {
            dialog = new AlignDialog((Dialog)owner, elements);
        } else if (owner instanceof Frame) {
            dialog = new AlignDialog((Frame)owner, elements);
        } else {
            dialog = new AlignDialog(ApplicationFrame.getInstance(), elements);
        }
        dialog.setVisible(true);
    }

    private AlignDialog(Frame owner, Element[] elements) {
        super(owner, Util.msg("align.dialog.title"));
        init(elements);
    }

    private AlignDialog(Dialog owner, Element[] elements) {
        super(owner, Util.msg("align.dialog.title"));
        init(elements);
    }

    private void init(Element[] elements) {
        this.elements = elements;
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(12, 12, 6, 6);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.BOTH;

        horizontalButtons = createButtons(new String[] {
            "align.dialog.horizontal.none", "align.dialog.left",
            "align.dialog.center", "align.dialog.right" },
            HORIZONTAL_VALUES, lastHorizontal);
        pane.add(createGroupPanel(Util.msg("align.dialog.horizontal"), horizontalButtons), c);

        verticalButtons = createButtons(new String[] {
            "align.dialog.vertical.none", "align.dialog.top",
            "align.dialog.middle", "align.dialog.bottom" },
            VERTICAL_VALUES, lastVertical);
        c.insets = new Insets(12, 6, 6, 12);
        c.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(createGroupPanel(Util.msg("align.dialog.vertical"), verticalButtons), c);

        OKCancelButtonPanel buttons = new OKCancelButtonPanel(this, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                lastHorizontal = getChoice(horizontalButtons, HORIZONTAL_VALUES);
                lastVertical = getChoice(verticalButtons, VERTICAL_VALUES);
                dispose();
                align(lastHorizontal, lastVertical);
            }
        });
        c.insets = new Insets(6, 6, 6, 6);
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        pane.add(buttons, c);
    }

    /**
     * Creates one radio button per message key, in one group, selecting the one whose value is
     * selected (the first one if none is).
     */
    private static JRadioButton[] createButtons(String[] keys, int[] values, int selected) {
        ButtonGroup group = new ButtonGroup();
        JRadioButton[] result = new JRadioButton[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = new JRadioButton();
            LabelInfo.configureButton(result[i], Util.msg(keys[i]));
            result[i].setSelected(values[i] == selected);
            group.add(result[i]);
        }
        if (group.getSelection() == null) {
            result[0].setSelected(true);
        }
        return result;
    }

    private static JPanel createGroupPanel(String title, JRadioButton[] buttons) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(title));
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.insets = new Insets(0, 6, 0, 6);
        for (int i = 0; i < buttons.length; i++) {
            panel.add(buttons[i], c);
        }
        return panel;
    }

    /**
     * Returns the value of the selected button.
     */
    private static int getChoice(JRadioButton[] buttons, int[] values) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                return values[i];
            }
        }
        return NONE;
    }

    /**
     * Moves the elements to the chosen alignment within the area they cover together. For example,
     * elements at x 10 (width 50) and x 40 (width 100) cover x 10 to 140: left edges go to 10, right
     * edges to 140, and centers to 75.
     */
    private void align(int horizontal, int vertical) {
        if (horizontal == NONE && vertical == NONE) {
            return;
        }
        Page page = elements[0].getTopLevelPage();
        if (page == null) {
            return;
        }

        Rectangle area = null;
        for (int i = 0; i < elements.length; i++) {
            Rectangle bounds = elements[i].getElementBounds();
            area = (area == null) ? new Rectangle(bounds) : area.union(bounds);
        }

        // The moves are recorded as one edit; whatever else the page records while they are made
        // (such as locations corrected by the container) follows it.
        page.stopUndoListening();
        try {
            CompoundEdit edit = new CompoundEdit();
            for (int i = 0; i < elements.length; i++) {
                final Element element = elements[i];
                Rectangle oldBounds = new Rectangle(element.getElementBounds());
                int x = oldBounds.x;
                int y = oldBounds.y;
                boolean locked = false;

                int newX = alignedPosition(horizontal, area.x, area.width, oldBounds.x, oldBounds.width);
                if (newX != x) {
                    if (element.isLocked(Element.Feature.xAxis)) {
                        locked = true;
                    } else {
                        x = newX;
                    }
                }
                int newY = alignedPosition(vertical, area.y, area.height, oldBounds.y, oldBounds.height);
                if (newY != y) {
                    if (element.isLocked(Element.Feature.yAxis)) {
                        locked = true;
                    } else {
                        y = newY;
                    }
                }

                if (x != oldBounds.x || y != oldBounds.y) {
                    element.setElementLocation(x, y);
                    edit.addEdit(new ChangeBoundsEdit(element, oldBounds, element.getElementBounds()));
                }
                if (locked) {
                    showLockMessage(element);
                }
            }
            edit.end();
            page.getUndoManager().addEdit(edit);

            ElementContainer container = elements[0].getElementContainer();
            if (container != null) {
                container.validateElementLocations();
            }
        } finally {
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }

    /**
     * Returns the new position on one axis: the start of the area for LEFT/TOP, its end less the
     * size for RIGHT/BOTTOM, and the centered position for CENTER. NONE keeps the position.
     */
    private static int alignedPosition(int alignment, int areaStart, int areaSize,
                                       int position, int size) {
        switch (alignment) {
            case SwingConstants.LEFT:
            case SwingConstants.TOP:
                return areaStart;
            case SwingConstants.RIGHT:
            case SwingConstants.BOTTOM:
                return areaStart + areaSize - size;
            case SwingConstants.CENTER:
                return areaStart + (areaSize - size) / 2;
            default:
                return position;
        }
    }

    /**
     * Shows the element's lock message for half a second, as a nudge of a locked element does.
     */
    private static void showLockMessage(final Element element) {
        element.setLockMessageVisible(true);
        Timer hide = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                element.setLockMessageVisible(false);
            }
        });
        hide.setRepeats(false);
        hide.start();
    }
}
