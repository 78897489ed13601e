/*
 * Lays out a Swing component as a center area ringed by four collapsible side panels, each holding
 * a stack of titled panes separated by draggable resize bars. doLayout places the west and east
 * panels at full height, fits north and south between them and gives what is left to the center;
 * resize bars change the sizes of their two neighbours and the layouts keep those sizes.
 * Minimizing and restoring a pane or a whole side panel runs through a Swing timer that walks a
 * resize bar to its target, with a restore location remembered on each bar. Panel and pane sizes
 * are written to and read from Preferences under a caller-chosen key prefix, and loadState matches
 * saved entries to docked children by index, so panes must be docked first.
 */
package com.yahoo.sitebuilder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.PanelUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A DockPanel is a JComponent that has been split into five constituent parts
 * including a center component and four dockable panels.
 * Each of these dockable panels includes stacked TitledPanes; 
 * that is, these TitledPanes may 
 * be stacked in a vertical or horizontal orientation, depending 
 * on the placement of the side panel. 
 */
@SuppressWarnings("serial")
public class DockPanel extends JComponent {

    /**
     * Property names that SidePanel.setMinimized fires, one per side, with the old and new
     * minimized flag as values.
     */
    public static final String NORTH_PANEL_MINIMIZED_PROPERTY = "northPanelMinimized";
    public static final String SOUTH_PANEL_MINIMIZED_PROPERTY = "southPanelMinimized";
    public static final String WEST_PANEL_MINIMIZED_PROPERTY = "westPanelMinimized";
    public static final String EAST_PANEL_MINIMIZED_PROPERTY = "eastPanelMinimized";

    /**
     * Default panel thickness in pixels, height for north and south and width for west and east;
     * loadState uses them when nothing was saved and restorePanelToDefault animates back to them.
     */
    public static final int NORTH_PANEL_DEFAULT_HEIGHT = 75;
    public static final int SOUTH_PANEL_DEFAULT_HEIGHT = 75;
    public static final int WEST_PANEL_DEFAULT_WIDTH = 350;
    public static final int EAST_PANEL_DEFAULT_WIDTH = 175;

    /**
     * BORDER_THICKNESS is the width or height of every resize bar; the two MINIMIZED sizes are the
     * strip a collapsed side panel keeps; MINIMIZE_THRESHOLD is the distance below which a drag
     * snaps a neighbour shut and an animation snaps onto its target; ANIMATION_STEPS is the number
     * of timer ticks in one animation.
     */
    private static final int BORDER_THICKNESS       = 9;
    private static final int MINIMIZED_PANEL_WIDTH  = 16;
    private static final int MINIMIZED_PANEL_HEIGHT = 16;
    private static final int MINIMIZE_THRESHOLD     = 10;
    private static final int ANIMATION_STEPS        = 6;

    /**
     * The caller's component lives inside this BorderLayout wrapper, so setCenterComponent can
     * swap it without touching DockPanel's own children or the resize bars that hold a reference
     * to the wrapper.
     */
    private JComponent centerPanel;
    private SidePanel northPanel;
    private SidePanel southPanel;
    private SidePanel eastPanel;
    private SidePanel westPanel;

    private JComponent savedNorthPanel;
    private JComponent savedSouthPanel;
    private JComponent savedEastPanel;
    private JComponent savedWestPanel;

    /**
     * Outer bars, each between one side panel and the center; their restore location is the
     * divider position that restoring a minimized side panel animates back to.
     */
    private ResizeBar northResizeBar;
    private ResizeBar southResizeBar;
    private ResizeBar eastResizeBar;
    private ResizeBar westResizeBar;

    /**
     * Creates a new DockPanel instance.
     */
    public DockPanel() {
        centerPanel = new JPanel(new BorderLayout());
        northPanel = new SidePanel(SwingConstants.NORTH);
        southPanel = new SidePanel(SwingConstants.SOUTH);
        eastPanel = new SidePanel(SwingConstants.EAST);
        westPanel = new SidePanel(SwingConstants.WEST);

        // Each bar takes its upper or left neighbour first and its lower or right neighbour
        // second; setDividerLocation shrinks the first and grows the second by the same delta, so
        // swapping the arguments would reverse the effect of a drag.
        northResizeBar = new HorizontalResizeBar(northPanel, centerPanel);
        // Bars are added before the panels and get lower child indexes, so Swing paints them above
        // the components they border.
        add(northResizeBar);
        southResizeBar = new HorizontalResizeBar(centerPanel, southPanel);
        add(southResizeBar);
        westResizeBar = new VerticalResizeBar(westPanel, centerPanel);
        add(westResizeBar);
        eastResizeBar = new VerticalResizeBar(centerPanel, eastPanel);
        add(eastResizeBar);

        add(centerPanel);
        add(northPanel);
        add(southPanel);
        add(westPanel);
        add(eastPanel);

        // Reuses the look and feel's text field border; updateUI sets it again so a look-and-feel
        // change picks up the new border.
        setBorder(UIManager.getBorder("TextField.border"));

        // Every side gets a 32-pixel floor, which the SidePanel layouts use as the least thickness
        // of an expanded panel even when its children report less.
        setMinimumPanelSize(SwingConstants.NORTH, 32);
        setMinimumPanelSize(SwingConstants.SOUTH, 32);
        setMinimumPanelSize(SwingConstants.WEST, 32);
        setMinimumPanelSize(SwingConstants.EAST, 32);
    }

    @Override
    public void updateUI() {
        super.updateUI();

        setBorder(UIManager.getBorder("TextField.border"));
    }

    /**
     * Sets the component displayed in the center of this DockPanel.
     */
    public void setCenterComponent(JComponent centerComponent) {
        // Removes every existing child first, so the wrapper holds at most one component in
        // BorderLayout.CENTER.
        while (centerPanel.getComponentCount() > 0) {
            centerPanel.remove(0);
        }
        centerPanel.add(centerComponent, BorderLayout.CENTER);
    }

    /**
     * Shows or hides one of the side panels.
     */
    public void setPanelVisible(int side, boolean visible) {
        // A hidden panel is parked off the right edge by doLayout rather than sized to zero, so
        // its size is still there when it is shown again; an unknown side throws before anything
        // changes.
        switch (side) {
        case SwingConstants.NORTH:
            northPanel.setVisible(visible);
            break;
        case SwingConstants.EAST:
            eastPanel.setVisible(visible);
            break;
        case SwingConstants.SOUTH:
            southPanel.setVisible(visible);
            break;
        case SwingConstants.WEST:
            westPanel.setVisible(visible);
            break;
        default:
            throw new IllegalArgumentException("invalid side: " + side);
        }

        // Runs doLayout again so the center grows into, or gives back, the space the panel used.
        validate();
    }

    /**
     * Writes, for each side, the panel's thickness (height for north and south, width for west and
     * east), its outer bar's restore location and its child count, then one entry per child index.
     * Keys have the form prefix + side + "." + index + ".size" or ".restore", for example
     * "main.west.2.size" with the prefix "main.". Bars inside a panel store their restore
     * location; other children store their extent along the stack, skipped when zero so a child
     * that was never laid out leaves no entry.
     */
    public void saveState(String keyPrefix) {
        Preferences.setDynamicInt(keyPrefix + "north.size", northPanel.getHeight());
        Preferences.setDynamicInt(keyPrefix + "north.restore", northResizeBar.getRestoreLocation());
        Preferences.setDynamicInt(keyPrefix + "north.count", northPanel.getComponentCount());
        for (int i = 0; i < northPanel.getComponentCount(); i++) {
            if (northPanel.getComponent(i) instanceof ResizeBar) {
                Preferences.setDynamicInt(keyPrefix + "north." + i + ".restore",
                    ((ResizeBar)northPanel.getComponent(i)).getRestoreLocation());
            } else {
                // North and south panels stack their children left to right, so the extent saved
                // for each child is its width.
                int width = northPanel.getComponent(i).getWidth();
                if (width > 0) {
                    Preferences.setDynamicInt(keyPrefix + "north." + i + ".size", width);
                }
            }
        }

        Preferences.setDynamicInt(keyPrefix + "south.size", southPanel.getHeight());
        Preferences.setDynamicInt(keyPrefix + "south.restore", southResizeBar.getRestoreLocation());
        Preferences.setDynamicInt(keyPrefix + "south.count", southPanel.getComponentCount());
        for (int i = 0; i < southPanel.getComponentCount(); i++) {
            if (southPanel.getComponent(i) instanceof ResizeBar) {
                Preferences.setDynamicInt(keyPrefix + "south." + i + ".restore",
                    ((ResizeBar)southPanel.getComponent(i)).getRestoreLocation());
            } else {
                int width = southPanel.getComponent(i).getWidth();
                if (width > 0) {
                    Preferences.setDynamicInt(keyPrefix + "south." + i + ".size", width);
                }
            }
        }

        Preferences.setDynamicInt(keyPrefix + "west.size", westPanel.getWidth());
        Preferences.setDynamicInt(keyPrefix + "west.restore", westResizeBar.getRestoreLocation());
        Preferences.setDynamicInt(keyPrefix + "west.count", westPanel.getComponentCount());
        for (int i = 0; i < westPanel.getComponentCount(); i++) {
            if (westPanel.getComponent(i) instanceof ResizeBar) {
                Preferences.setDynamicInt(keyPrefix + "west." + i + ".restore",
                    ((ResizeBar)westPanel.getComponent(i)).getRestoreLocation());
            } else {
                // West and east panels stack their children top to bottom, so the extent saved for
                // each child is its height.
                int height = westPanel.getComponent(i).getHeight();
                if (height > 0) {
                    Preferences.setDynamicInt(keyPrefix + "west." + i + ".size", height);
                }
            }
        }

        Preferences.setDynamicInt(keyPrefix + "east.size", eastPanel.getWidth());
        Preferences.setDynamicInt(keyPrefix + "east.restore", eastResizeBar.getRestoreLocation());
        Preferences.setDynamicInt(keyPrefix + "east.count", eastPanel.getComponentCount());
        for (int i = 0; i < eastPanel.getComponentCount(); i++) {
            if (eastPanel.getComponent(i) instanceof ResizeBar) {
                Preferences.setDynamicInt(keyPrefix + "east." + i + ".restore",
                    ((ResizeBar)eastPanel.getComponent(i)).getRestoreLocation());
            } else {
                int height = eastPanel.getComponent(i).getHeight();
                if (height > 0) {
                    Preferences.setDynamicInt(keyPrefix + "east." + i + ".size", height);
                }
            }
        }
    }

    /**
     * Reads back what saveState wrote, side by side, applying sizes with setSize so the next
     * layout pass turns them into bounds. A panel size of -1, the default passed in, means no
     * entry and gives the panel its default thickness instead. Children are matched only by index
     * and only up to the smaller of the saved and current counts, so panes should be docked in the
     * same order as when the state was saved.
     */
    public void loadState(String keyPrefix) {
        int northSize = Preferences.getDynamicInt(keyPrefix + "north.size", -1);
        if (northSize != -1) {
            northPanel.setSize(northPanel.getWidth(), northSize);
            // A missing restore location falls back to 0.
            int northRestore = Preferences.getDynamicInt(keyPrefix + "north.restore", 0);
            northResizeBar.setRestoreLocation(northRestore);
            int northCount = Preferences.getDynamicInt(keyPrefix + "north.count", -1);
            if (northCount > 0) {
                for (int i = 0; i < Math.min(northCount, northPanel.getComponentCount()); i++) {
                    Component c = northPanel.getComponent(i);
                    if (c instanceof TitledPane) {
                        TitledPane pane = ((TitledPane)c);
                        int componentSize = Preferences.getDynamicInt(
                            keyPrefix + "north." + i + ".size", -1);
                        if (componentSize > 0) {
                            // A pane saved below its own minimum is taken as collapsed and flagged
                            // minimized, but only when the panel has more than one pane; a lone
                            // pane is left unflagged because in that case the whole side panel
                            // collapses instead.
                            if (componentSize < pane.getMinimumSize().width &&
                                northPanel.getTitledPaneCount() > 1) {
                                pane.setMinimized(true);
                            }
                            // Only the extent along the stack is restored; the cross extent is set
                            // by the SidePanel layout to the panel's own height.
                            pane.setSize(componentSize, pane.getHeight());
                        }
                    }
                    else if (c instanceof ResizeBar) {
                        int restore = Preferences.getDynamicInt(
                            keyPrefix + "north." + i + ".restore", -1);
                        if (restore != -1) {
                            ((ResizeBar)c).setRestoreLocation(restore);
                        }
                    }
                }
            }
            // Example: a north height saved as 16 is under the 32-pixel minimum, so the whole
            // panel is collapsed through minimizeSidePanel, which skips saving a restore location
            // while not showing and so keeps the one just loaded.
            if (northSize < northPanel.getMinimumSize().height) {
                minimizeSidePanel(northPanel);
            }
        } else {
            // Only the height counts here; doLayout replaces the zero width with the space between
            // the west and east columns.
            northPanel.setSize(new Dimension(0, NORTH_PANEL_DEFAULT_HEIGHT));  // default size
        }

        int southSize = Preferences.getDynamicInt(keyPrefix + "south.size", -1);
        if (southSize != -1) {
            southPanel.setSize(southPanel.getWidth(), southSize);
            int southRestore = Preferences.getDynamicInt(keyPrefix + "south.restore", 0);
            southResizeBar.setRestoreLocation(southRestore);
            int southCount = Preferences.getDynamicInt(keyPrefix + "south.count", -1);
            if (southCount > 0) {
                for (int i = 0; i < Math.min(southCount, southPanel.getComponentCount()); i++) {
                    Component c = southPanel.getComponent(i);
                    if (c instanceof TitledPane) {
                        TitledPane pane = ((TitledPane)c);
                        int componentSize = Preferences.getDynamicInt(
                            keyPrefix + "south." + i + ".size", -1);
                        if (componentSize > 0) {
                            if (componentSize < pane.getMinimumSize().width &&
                                southPanel.getTitledPaneCount() > 1) {
                                pane.setMinimized(true);
                            }
                            pane.setSize(componentSize, pane.getHeight());
                        }
                    }
                    else if (c instanceof ResizeBar) {
                        int restore = Preferences.getDynamicInt(
                            keyPrefix + "south." + i + ".restore", -1);
                        if (restore != -1) {
                            ((ResizeBar)c).setRestoreLocation(restore);
                        }
                    }
                }
            }
            if (southSize < southPanel.getMinimumSize().height) {
                minimizeSidePanel(southPanel);
            }
        } else {
            southPanel.setSize(new Dimension(0, SOUTH_PANEL_DEFAULT_HEIGHT));  // default size
        }

        int westSize = Preferences.getDynamicInt(keyPrefix + "west.size", -1);
        if (westSize != -1) {
            westPanel.setSize(westSize, westPanel.getHeight());
            int westRestore = Preferences.getDynamicInt(keyPrefix + "west.restore", 0);
            westResizeBar.setRestoreLocation(westRestore);
            int westCount = Preferences.getDynamicInt(keyPrefix + "west.count", -1);
            if (westCount > 0) {
                for (int i = 0; i < Math.min(westCount, westPanel.getComponentCount()); i++) {
                    Component c = westPanel.getComponent(i);
                    if (c instanceof TitledPane) {
                        TitledPane pane = ((TitledPane)c);
                        int componentSize = Preferences.getDynamicInt(
                            keyPrefix + "west." + i + ".size", -1);
                        if (componentSize > 0) {
                            if (componentSize < pane.getMinimumSize().height &&
                                westPanel.getTitledPaneCount() > 1) {
                                pane.setMinimized(true);
                            }
                            // Vertical stacks restore the height and leave the width to the
                            // layout.
                            pane.setSize(pane.getWidth(), componentSize);
                        }
                    }
                    else if (c instanceof ResizeBar) {
                        int restore = Preferences.getDynamicInt(
                            keyPrefix + "west." + i + ".restore", -1);
                        if (restore != -1) {
                            ((ResizeBar)c).setRestoreLocation(restore);
                        }
                    }
                }
            }
            if (westSize < westPanel.getMinimumSize().width) {
                minimizeSidePanel(westPanel);
            }
        } else {
            westPanel.setSize(new Dimension(WEST_PANEL_DEFAULT_WIDTH, 0));  // default size
        }

        int eastSize = Preferences.getDynamicInt(keyPrefix + "east.size", -1);
        if (eastSize != -1) {
            eastPanel.setSize(eastSize, eastPanel.getHeight());
            int eastCount = Preferences.getDynamicInt(keyPrefix + "east.count", -1);
            int eastRestore = Preferences.getDynamicInt(keyPrefix + "east.restore", 0);
            eastResizeBar.setRestoreLocation(eastRestore);
            if (eastCount > 0) {
                for (int i = 0; i < Math.min(eastCount, eastPanel.getComponentCount()); i++) {
                    Component c = eastPanel.getComponent(i);
                    if (c instanceof TitledPane) {
                        TitledPane pane = ((TitledPane)c);
                        int componentSize = Preferences.getDynamicInt(
                            keyPrefix + "east." + i + ".size", -1);
                        if (componentSize > 0) {
                            if (componentSize < pane.getMinimumSize().height &&
                                eastPanel.getTitledPaneCount() > 1) {
                                pane.setMinimized(true);
                            }
                            pane.setSize(pane.getWidth(), componentSize);
                        }
                    }
                    else if (c instanceof ResizeBar) {
                        int restore = Preferences.getDynamicInt(
                            keyPrefix + "east." + i + ".restore", -1);
                        if (restore != -1) {
                            ((ResizeBar)c).setRestoreLocation(restore);
                        }
                    }
                }
            }
            if (eastSize < eastPanel.getMinimumSize().width) {
                minimizeSidePanel(eastPanel);
            }
        } else {
            eastPanel.setSize(new Dimension(EAST_PANEL_DEFAULT_WIDTH, 0));  // default size
        }

        // Walks the whole DockPanel tree so every pane's button icon and tooltip match the
        // minimized flags set above.
        updateCloseButtons(this);
    }

    @Override
    public void doLayout() {
        // Works inside the border insets, so the panels never cover the border set in the
        // constructor.
        Rectangle area = SwingUtilities.calculateInnerArea(this, null);

        // The center first gets the whole area and is cut to its final bounds at the end; in
        // between, the setDividerLocation calls below compare against a full-size center.
        centerPanel.setBounds(area);

        // West and east are placed first at full height because north, south and center are fitted
        // between them. Example: inner width 1000, west 350 and east 175 give westWidth 359 and
        // eastWidth 184 with the bars, so north, south and center are 457 wide.
        int westWidth = 0;
        if (westPanel.isVisible() && westPanel.getTitledPaneCount() > 0) {
            // A minimized panel keeps its strip width (16 with one pane) instead of being raised
            // to the expanded minimum.
            westWidth = (westPanel.isMinimized() ? westPanel.getWidth() :
                Math.max(westPanel.getMinimumSize().width, westPanel.getWidth()));
            westPanel.setBounds(area.x, area.y, westWidth, area.height);
            westResizeBar.setBounds(area.x + westWidth, area.y, BORDER_THICKNESS, area.height);
            // Passing the current location back runs the bar's clamps with a zero delta, which
            // only changes sizes when a neighbour is already under its minimum width; that
            // neighbour is then grown to its minimum at the other's expense.
            westResizeBar.setDividerLocation(westResizeBar.getDividerLocation());
            westWidth += BORDER_THICKNESS;
        } else {
            // A hidden or empty panel is parked just past the right edge with its size kept, and
            // its bar is shrunk to nothing so it neither paints nor takes clicks.
            westPanel.setBounds(getWidth(), 0, westPanel.getWidth(), westPanel.getHeight());
            westResizeBar.setBounds(0, 0, 0, 0);
        }

        int eastWidth = 0;
        // The east panel is right-aligned, with its bar immediately to its left.
        if (eastPanel.isVisible() && eastPanel.getTitledPaneCount() > 0) {
            eastWidth = (eastPanel.isMinimized() ? eastPanel.getWidth() :
                Math.max(eastPanel.getMinimumSize().width, eastPanel.getWidth()));
            eastPanel.setBounds(area.x + area.width - eastWidth, area.y, eastWidth, area.height);
            eastResizeBar.setBounds(area.x + area.width - eastWidth - BORDER_THICKNESS, area.y,
                BORDER_THICKNESS, area.height);
            eastResizeBar.setDividerLocation(eastResizeBar.getDividerLocation());
            eastWidth += BORDER_THICKNESS;
        } else {
            eastPanel.setBounds(getWidth(), 0, eastPanel.getWidth(), eastPanel.getHeight());
            eastResizeBar.setBounds(0, 0, 0, 0);
        }

        int northHeight = 0;
        // North spans only the gap between the west and east columns, which is why both widths
        // must be known first.
        if (northPanel.isVisible() && northPanel.getTitledPaneCount() > 0) {
            northHeight = (northPanel.isMinimized() ? northPanel.getHeight() :
                Math.max(northPanel.getMinimumSize().height, northPanel.getHeight()));
            northPanel.setBounds(area.x + westWidth, area.y, area.width - westWidth - eastWidth,
                northHeight);
            northResizeBar.setBounds(area.x + westWidth, area.y + northHeight,
                area.width - westWidth - eastWidth, BORDER_THICKNESS);
            northResizeBar.setDividerLocation(northResizeBar.getDividerLocation());
            northHeight += BORDER_THICKNESS;
        } else {
            northPanel.setBounds(getWidth(), 0, northPanel.getWidth(), northPanel.getHeight());
            northResizeBar.setBounds(0, 0, 0, 0);
        }

        int southHeight = 0;
        // The south bar sits directly above the south panel, so the panel's y is reduced by its
        // own height and the bar's by one more BORDER_THICKNESS.
        if (southPanel.isVisible() && southPanel.getTitledPaneCount() > 0) {
            southHeight = (southPanel.isMinimized() ? southPanel.getHeight() :
                Math.max(southPanel.getMinimumSize().height, southPanel.getHeight()));
            southPanel.setBounds(area.x + westWidth, area.y + area.height - southHeight,
                area.width - westWidth - eastWidth, southHeight);
            southResizeBar.setBounds(area.x + westWidth,
                area.y + area.height - southHeight - BORDER_THICKNESS,
                area.width - westWidth - eastWidth, BORDER_THICKNESS);
            southResizeBar.setDividerLocation(southResizeBar.getDividerLocation());
            southHeight += BORDER_THICKNESS;
        } else {
            southPanel.setBounds(getWidth(), 0, southPanel.getWidth(), southPanel.getHeight());
            southResizeBar.setBounds(0, 0, 0, 0);
        }

        // The center takes whatever the four panels and their bars leave, in both directions.
        centerPanel.setBounds(area.x + westWidth, area.y + northHeight,
            area.width - westWidth - eastWidth, area.height - northHeight - southHeight);
    }

    /**
     * A pane with a gradient title row, holding a label and an optional button, above one child
     * component that fills the rest. It must sit inside a SidePanel: updateCloseButton casts its
     * parent to SidePanel. Its minimized flag lowers its minimum height to the title row and drops
     * it from the SidePanel's weighted resizing; the shrinking itself comes from resize bars being
     * moved around it.
     */
    public class TitledPane extends JPanel {

        /**
         * Fired by setMinimized with the old and new flag, only when the flag really changes.
         */
        public static final String MINIMIZED_PROPERTY = "minimized";

        private AdvancedLabel label;
        /**
         * Cached gradient for the title row, cleared in doLayout and setUI because it depends on
         * the label height and the pane width.
         */
        private Paint paint;
        private JButton button;
        private boolean minimized;
        private Component child;

        /**
         * Creates a new instance of TitledPane.
         *
         * @param title a title for the new TitledPane
         * @param iconAlignment where the close button goes; -1 for no button
         * @param child the component to be contained by the new TitledPane
         */
        public TitledPane(String title, int iconAlignment, final Component child) {
            // GridBagLayout lets the title row and the child share one column structure, with the
            // child on its own row below.
            super(new GridBagLayout());

            this.child = child;

            label = new AdvancedLabel(title);
            label.setOpaque(false);
            label.validate();
            // Zero minimum width lets a long title be cut off instead of forcing the pane, and so
            // its side panel, wider; validating first makes the label report its real minimum
            // height.
            label.setMinimumSize(new Dimension(0, label.getMinimumSize().height));

            // Swing calls updateUI on every look-and-feel change, so overriding it keeps this
            // button on BasicButtonUI, transparent, with a hand cursor and out of focus traversal
            // whatever look and feel is active.
            button = new JButton(Util.getIcon("ClosePanel.png")) {
                @Override
                public void updateUI() {
                    setUI(new BasicButtonUI());
                    setOpaque(false);
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    setFocusable(false);
                }
            };
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Goes through DockPanel.setMinimized, which decides between collapsing this
                    // pane alone and collapsing its whole side panel.
                    DockPanel.this.setMinimized(child, !isMinimized());
                }
            });

            // extra padding between the close button and the right side of the panel
            button.setBorder(BorderFactory.createEmptyBorder(0,0,0,4));

            GridBagConstraints c = new GridBagConstraints();
            // RIGHT puts the stretching label first and the button at its natural size after it;
            // REMAINDER on the button ends the row.
            if (iconAlignment == SwingConstants.RIGHT) {
                c.insets = new Insets(0, 3, 2, 0);
                c.fill = GridBagConstraints.HORIZONTAL;
                c.weightx = 1;
                add(label, c);
                c.insets = new Insets(0, 0, 0, 0);
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.anchor = GridBagConstraints.EAST;
                c.fill = GridBagConstraints.NONE;
                c.weightx = 0;
                add(button, c);
            }
            else if (iconAlignment == SwingConstants.LEFT) {
                // LEFT puts the button first at its natural size and lets the label stretch to the
                // end of the row.
                add(button, c);
                c.insets = new Insets(0, 3, 2, 0);
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.weightx = 1;
                c.anchor = GridBagConstraints.WEST;
                add(label, c);
            }
            else if (iconAlignment == -1) {
                // A value of -1 gives a title row with only the label; dock passes -1 for every
                // side except east. Any other alignment adds no title row at all.
                c.insets = new Insets(0, 3, 2, 0);
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.anchor = GridBagConstraints.WEST;
                c.fill = GridBagConstraints.HORIZONTAL;
                add(label, c);
            }
            // The child takes all spare space in both directions and inherits gridwidth REMAINDER
            // from the branch above, so it spans the full width on its own row.
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            add(child, c);

            // JPanel's constructor already ran updateUI while label was still null, so setUI
            // skipped the label styling; this second call applies it now that the label exists.
            updateUI();
        }

        /**
         * Chooses the button icon as an arrow pointing where the pane will move when clicked. With
         * another expanded pane in the same side panel, the first pane points up or left and later
         * panes down or right, toward their shared bar; otherwise the arrow points to the edge the
         * side panel collapses into. A minimized pane gets the opposite arrow and the restore
         * tooltip. Example: the second of two expanded east panes shows a down arrow, and an up
         * arrow once minimized.
         */
        public void updateCloseButton() {
            int orientation = 0;
            boolean otherExpandedPanels = false;

            // Requires the pane to be docked; the cast fails for any other parent.
            SidePanel parent = (SidePanel)getParent();
            for (int i = 0; i < parent.getTitledPaneCount(); i++) {
                TitledPane pane = parent.getTitledPane(i);
                if (pane != this && !pane.isMinimized()) {
                    otherExpandedPanels = true;
                }
            }

            if (otherExpandedPanels) {
                if (parent.isVertical()) {
                    if (parent.getTitledPane(0) == this) {
                        orientation = SwingConstants.NORTH;
                    } else {
                        orientation = SwingConstants.SOUTH;
                    }
                }
                else {  // !parent.isVertical()
                    if (parent.getTitledPane(0) == this) {
                        orientation = SwingConstants.WEST;
                    } else {
                        orientation = SwingConstants.EAST;
                    }
                }
            } else {
                // No other pane is expanded, so the arrow follows the side panel itself;
                // orientation stays 0 only when the parent is none of the four side panels, which
                // selects the plain close icon below.
                if (parent == northPanel) {
                    orientation = SwingConstants.NORTH;
                }
                else if (parent == southPanel) {
                    orientation = SwingConstants.SOUTH;
                }
                else if (parent == westPanel) {
                    orientation = SwingConstants.WEST;
                }
                else if (parent == eastPanel) {
                    orientation = SwingConstants.EAST;
                }
            }

            if (isMinimized()) {
                button.setToolTipText(
                    Util.msg("panel.restore.tooltip", new String[] { label.getText() }));
                // A minimized pane points back the way it would open, so each direction is swapped
                // for its opposite.
                switch (orientation) {
                case SwingConstants.NORTH:
                    orientation = SwingConstants.SOUTH;
                    break;
                case SwingConstants.EAST:
                    orientation = SwingConstants.WEST;
                    break;
                case SwingConstants.SOUTH:
                    orientation = SwingConstants.NORTH;
                    break;
                case SwingConstants.WEST:
                    orientation = SwingConstants.EAST;
                    break;
                default:
                    break;
                }
            } else {
                button.setToolTipText(
                    Util.msg("panel.minimize.tooltip", new String[] { label.getText() }));
            }

            switch (orientation) {
            case 0:
                button.setIcon(Util.getIcon("ClosePanel.png"));
                break;
            case SwingConstants.NORTH:
                button.setIcon(Util.getIcon("UpPanelArrow.png", null));
                break;
            case SwingConstants.EAST:
                button.setIcon(Util.getIcon("RightPanelArrow.png", null));
                break;
            case SwingConstants.SOUTH:
                button.setIcon(Util.getIcon("DownPanelArrow.png", null));
                break;
            case SwingConstants.WEST:
                button.setIcon(Util.getIcon("LeftPanelArrow.png", null));
                break;
            default:
                break;
            }
        }

        /**
         * Sets only the tooltip from the current flag and title, leaving the icon as it is.
         */
        public void updateToolTipText() {
            if (isMinimized()) {
                button.setToolTipText(
                    Util.msg("panel.restore.tooltip", new String[] { label.getText() }));
            } else {
                button.setToolTipText(
                    Util.msg("panel.minimize.tooltip", new String[] { label.getText() }));
            }
        }

        /**
         * Paints component. Fills the title area with a gradient paint. Draws
         * separation line between the title and the component.
         * @param gc a graphics context
         */
        @Override
        public void paintComponent(Graphics gc) {
            // Covers only the title band, label height plus one pixel, and draws a black separator
            // right under it; the child paints the area below.
            Graphics2D g = (Graphics2D)gc;
            g.setPaint(getPaint());
            g.fillRect(0, 0, getWidth(), label.getHeight() + 1);

            g.setColor(Color.BLACK);
            g.drawLine(0, label.getHeight() + 1, getWidth(), label.getHeight() + 1);
        }

        public int getMinimizedWidth() {
            return MINIMIZED_PANEL_WIDTH;
        }

        public int getMinimizedHeight() {
            // The title band plus its one-pixel separator line and one more pixel, the smallest
            // height a minimized pane keeps.
            return label.getHeight() + 2;
        }

        @Override
        public Dimension getMinimumSize() {
            // Example: with a 16-pixel label this is 18 when minimized and 50 when expanded; width
            // is always 0, so panes never limit a side panel's width.
            return new Dimension(0, getMinimizedHeight() + (isMinimized() ? 0 : 32));
        }

        /**
         * Private, yet called by DockPanel and the resize bars, which as members of the enclosing
         * class may use it; nothing fires unless the flag changes.
         */
        private void setMinimized(boolean minimized) {
            if (minimized != this.minimized) {
                this.minimized = minimized;
                firePropertyChange(MINIMIZED_PROPERTY, !minimized, minimized);
            }
        }

        public boolean isMinimized() {
            return this.minimized;
        }

        public JLabel getLabel() {
            return label;
        }

        @Override
        public void doLayout() {
            super.doLayout();
            // The pane's width may have changed, and the horizontal gradient spans it, so the
            // cached paint is dropped.
            paint = null;
        }

        public void setUI(LabelUI ui) {
            super.setUI(ui);
            paint = null;
        }

        private Paint getPaint() {
            if (paint == null) {
                // A look-and-feel boolean picks the direction: top to bottom across the label
                // height, or left to right across the whole pane width.
                if (UIManager.getBoolean("TitledPane.gradientVertical")) {
                    paint = new GradientPaint(0, 0, UIManager.getColor("TitledPane.background1"),
                            0, label.getHeight(), UIManager.getColor("TitledPane.background2"));
                } else {
                    paint = new GradientPaint(0, 0, UIManager.getColor("TitledPane.background1"),
                            getWidth(), 0, UIManager.getColor("TitledPane.background2"));
                }
            }
            return paint;
        }

        @Override
        public void setUI(PanelUI ui) {
            super.setUI(ui);

            // The JPanel constructor reaches this method before label is assigned, hence the null
            // check.
            if (label != null) {
                label.setAntialiased(UIManager.getBoolean("TitledPane.antialiased"));
                label.setFont(UIManager.getFont("TitledPane.font"));
                Color foreground = UIManager.getColor("TitledPane.foreground");
                // The foreground is rebuilt from its red, green and blue parts as a plain opaque
                // Color.
                foreground = new Color(foreground.getRed(), foreground.getGreen(),
                    foreground.getBlue());
                label.setForeground(foreground);
            }

            // The pane's background uses the look and feel's "window" color, shown behind the
            // child wherever the child is not opaque.
            setBackground(UIManager.getColor("window"));
        }

        /**
         * Gets the title of this TitledPane.
         *
         * @return The title
         */
        public String getTitle() {
            return label.getText();
        }

        /**
         * Sets the title for this TitledPane.
         *
         * @param title The new title
         */
        public void setTitle(String title) {
            label.setText(title);
        }
    }

    /**
     * Base for bars between two neighbours, used both around the center and between panes inside a
     * SidePanel. Subclasses define the divider location as the bar's own x or y and move it by
     * resizing the neighbours; the parent's layout then puts the bar where those sizes place it.
     * The restore location is a stored number that minimize code writes and restore code reads
     * back.
     */
    public abstract class ResizeBar extends JComponent {

        private int restoreLocation;

        /**
         * After the parent changes size, re-applies the current location once that resize has been
         * handled, on a later event, so the clamps pull any neighbour back up to its minimum, then
         * validates the parent again.
         */
        private ComponentListener parentListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setDividerLocation(getDividerLocation());
                        getParent().validate();
                    }
                });
            }
        };

        private Timer timer;

        @Override
        public void addNotify() {
            super.addNotify();
            // The parent listener follows the bar's attachment: added when the bar joins a showing
            // hierarchy and removed when it leaves, so a removed bar no longer reacts to its old
            // parent.
            getParent().addComponentListener(parentListener);
        }

        @Override
        public void removeNotify() {
            super.removeNotify();
            getParent().removeComponentListener(parentListener);
        }

        abstract int getDividerLocation();
        abstract void setDividerLocation(int location);

        public void setRestoreLocation(int location) {
            restoreLocation = location;
        }

        public int getRestoreLocation() {
            return restoreLocation;
        }

        protected abstract void updateHandle();

        void animateToLocation(final int location) {
            animateToLocation(location, null);
        }

        /**
         * Moves the divider toward location over ANIMATION_STEPS ticks 50 ms apart, each by one
         * sixth of the starting distance, then runs afterAction once. Example: from 300 to 16 the
         * step is -284/6 = -47 after integer truncation, giving 253, 206, 159, 112, 65 and then
         * 18, which is within MINIMIZE_THRESHOLD of 16 and snaps to 16.
         */
        void animateToLocation(final int location, final Runnable afterAction) {
            // The wait cursor raised here is lowered by the tick that stops the timer, so each
            // animation raises and lowers it once.
            ApplicationFrame.getInstance().waitCursorUp();
            final int delta = (location - getDividerLocation()) / ANIMATION_STEPS;
            timer = new Timer(50, new ActionListener() {
                private int step = 0;
                public void actionPerformed(ActionEvent e) {
                    int newLocation = getDividerLocation() + delta;
                    // Snapping covers the pixels lost to integer truncation, so the last step
                    // lands exactly on the target.
                    if (Math.abs(newLocation - location) <= MINIMIZE_THRESHOLD) {
                        newLocation = location;
                    }
                    setDividerLocation(newLocation);
                    getParent().validate();
                    // Ends after the last step or as soon as the bar did not land where it was
                    // put, which happens when a neighbour's minimum size clamps the move;
                    // afterAction still runs in that case.
                    if (++step >= ANIMATION_STEPS || getDividerLocation() != newLocation) {
                        // Stops this animation's own timer: the field may already hold a newer one.
                        ((Timer) e.getSource()).stop();
                        if (afterAction != null) {
                            afterAction.run();
                        }
                        ApplicationFrame.getInstance().waitCursorDown();
                    }
                }
            });
            timer.start();
        }
    }

    /**
     * A bar between a left and a right neighbour, dragged sideways; its divider location is its x.
     * Only the bars beside the west or east SidePanel get a handle icon, and clicking the handle
     * without dragging toggles that panel's minimized state. Dragging snaps a TitledPane or
     * SidePanel neighbour shut once it would drop under MINIMIZE_THRESHOLD.
     */
    private class VerticalResizeBar extends ResizeBar {
        private Component west;
        private Component east;
        /**
         * Drag state: lastCoords is kept in screen coordinates because the bar itself moves during
         * a drag, and desiredLocation accumulates pointer motion even where the clamps refused to
         * follow.
         */
        private Point firstClick;
        private Point lastCoords;
        private int desiredLocation;
        private boolean resized;
        private Icon handle;

        public VerticalResizeBar(Component west, Component east) {
            this.west = west;
            this.east = east;

            updateHandle();
            setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            // Mouse and motion events stay enabled for the bar's whole life, so the cursor follows
            // the handle without a press.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            // Registering makes the ToolTipManager ask getToolTipText(MouseEvent) at each pointer
            // position, giving the handle its own tooltip.
            ToolTipManager.sharedInstance().registerComponent(this);
        }

        @Override
        protected void updateHandle() {
            // The arrow shows where a click moves the panel: for the west panel, right when
            // minimized and left when expanded. Bars beside neither outer panel keep a null
            // handle, so they show no icon and a click never toggles.
            if (west == westPanel) {
                handle = (westPanel.isMinimized() ?
                    Util.getIcon("RightPanelHandle.png", null) :
                    Util.getIcon("LeftPanelHandle.png", null));
            }
            else if (east == eastPanel) {
                handle = (eastPanel.isMinimized() ?
                    Util.getIcon("LeftPanelHandle.png", null) :
                    Util.getIcon("RightPanelHandle.png", null));
            }
        }

        private boolean inHandle(Point p) {
            if (handle == null || p == null) {
                return false;
            }
            // The handle is centred vertically and spans the bar's width. Example: a 600-pixel bar
            // with a 40-pixel icon has its handle at y 280 to 319.
            int handleY = (getHeight() - handle.getIconHeight()) / 2;
            return p.x >= 0 && p.x < getWidth() &&
                p.y >= handleY && p.y < handleY + handle.getIconHeight();
        }

        private void updateCursor(MouseEvent e) {
            setCursor(Cursor.getPredefinedCursor(inHandle(new Point(e.getX(), e.getY())) ?
                Cursor.HAND_CURSOR : Cursor.E_RESIZE_CURSOR));
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            if (inHandle(new Point(event.getX(), event.getY()))) {
                String tooltip;
                String title = "";
                // A title is used only with exactly one pane; otherwise it stays empty, which
                // leaves a doubled space in the message that the replacement below collapses.
                if (west == westPanel) {
                    if (westPanel.getTitledPaneCount() == 1) {
                        title = westPanel.getTitledPane(0).getTitle();
                    }
                } else if (east == eastPanel) {
                    if (eastPanel.getTitledPaneCount() == 1) {
                        title = eastPanel.getTitledPane(0).getTitle();
                    }
                }
                if ((west == westPanel && westPanel.isMinimized()) ||
                    (east == eastPanel && eastPanel.isMinimized())) {
                    tooltip = Util.msg("panel.restore.tooltip", new String[] { title });
                } else {
                    tooltip = Util.msg("panel.minimize.tooltip", new String[] { title });
                }

                // remove double spaces
                tooltip = tooltip.replaceAll("  ", " ");

                return tooltip;
            }
            return null;
        }

        @Override
        public void processMouseEvent(MouseEvent e) {
            super.processMouseEvent(e);

            if (e.getID() == MouseEvent.MOUSE_ENTERED) {
                updateCursor(e);
            }
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                // The press is recorded even when disabled, so the release test below has a point
                // to check, and resized is cleared for the new gesture.
                firstClick = new Point(e.getX(), e.getY());
                resized = false;
                if (isEnabled()) {
                    desiredLocation = getDividerLocation();
                    lastCoords = new Point(e.getX(), e.getY());
                    SwingUtilities.convertPointToScreen(lastCoords, this);
                }
            }
            else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                // Toggles only when press and release both fall on the handle and the divider
                // never moved, so a drag that starts on the handle does not also toggle.
                if (inHandle(firstClick) &&
                    inHandle(new Point(e.getX(), e.getY())) &&
                    !resized) {
                    // A bar with a handle borders either the west panel or the east panel, so the
                    // side follows from which neighbour is the outer panel.
                    int orientation = (west == westPanel ?
                        SwingConstants.WEST : SwingConstants.EAST);
                    setPanelMinimized(orientation, !isPanelMinimized(orientation));
                }
            }
        }

        @Override
        public void processMouseMotionEvent(MouseEvent e) {
            super.processMouseMotionEvent(e);

            updateCursor(e);

            if (isEnabled() && e.getID() == MouseEvent.MOUSE_DRAGGED) {
                Point newCoords = new Point(e.getX(), e.getY());
                SwingUtilities.convertPointToScreen(newCoords, this);
                // Adds the screen-space pointer motion since the last event to the wanted
                // location, independent of where the bar actually is now.
                desiredLocation += (newCoords.x - lastCoords.x);

                // Motion that leaves the location unchanged resizes nothing, but lastCoords is
                // still updated below.
                if (desiredLocation != getDividerLocation()) {
                    resized = true;

                    if (west instanceof TitledPane) {
                        // The left neighbour snaps shut once the wanted location is under
                        // MINIMIZE_THRESHOLD.
                        boolean minimize = (desiredLocation < MINIMIZE_THRESHOLD);
                        if (minimize) {
                            // Shifting the recorded pointer by the snapped amount keeps
                            // desiredLocation tied to the real pointer. Example: 7 snaps to 0 and
                            // lastCoords is stored 7 pixels to the left, so one more pixel right
                            // gives 8 rather than 1.
                            newCoords.x -= desiredLocation;
                            desiredLocation = 0;
                        }
                        // Flags, buttons and handle change only when the state flips, so crossing
                        // the threshold once updates them once.
                        if (minimize != ((TitledPane)west).isMinimized()) {
                            ((TitledPane)west).setMinimized(minimize);
                            updateCloseButtons(west);
                            updateHandle();
                        }
                    } else if (west instanceof SidePanel) {
                        boolean minimize = (desiredLocation < MINIMIZE_THRESHOLD);
                        if (minimize) {
                            newCoords.x -= desiredLocation;
                            desiredLocation = 0;
                        }
                        if (minimize != ((SidePanel)west).isMinimized()) {
                            ((SidePanel)west).setMinimized(minimize);
                            updateCloseButtons(west);
                            updateHandle();
                        }
                    }

                    if (east instanceof TitledPane) {
                        // The right neighbour's width after the move is its width plus the bar's x
                        // minus the wanted location. Example: x 800, width 175, wanted 968 leaves
                        // 7, under 10, so the wanted location becomes 975, the far edge, and the
                        // pointer record moves 7 to the right.
                        boolean minimize = ((east.getWidth() + getX() - desiredLocation) <
                            MINIMIZE_THRESHOLD);
                        if (minimize) {
                            int old = desiredLocation;
                            desiredLocation = getX() + east.getWidth();
                            newCoords.x += desiredLocation - old;
                        }
                        if (minimize != ((TitledPane)east).isMinimized()) {
                            ((TitledPane)east).setMinimized(minimize);
                            updateCloseButtons(east);
                            updateHandle();
                        }
                    } else if (east instanceof SidePanel) {
                        boolean minimize = ((east.getWidth() + getX() - desiredLocation) <
                            MINIMIZE_THRESHOLD);
                        if (minimize) {
                            int old = desiredLocation;
                            desiredLocation = getX() + east.getWidth();
                            newCoords.x += desiredLocation - old;
                        }
                        if (minimize != ((SidePanel)east).isMinimized()) {
                            ((SidePanel)east).setMinimized(minimize);
                            updateCloseButtons(east);
                            updateHandle();
                        }
                    }

                    // Validating the whole DockPanel places every bar again, including those
                    // inside side panels.
                    setDividerLocation(desiredLocation);
                    DockPanel.this.validate();
                }

                lastCoords = newCoords;
            }
        }

        @Override
        public void paintComponent(Graphics g) {
            // Fills the face, draws a white highlight down the left edge and a dark shadow down
            // the right, then the handle one pixel in and centred vertically.
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
            g.setColor(Color.WHITE);
            g.drawLine(0, 0, 0, getHeight() - 1);
            g.setColor(UIManager.getColor("controlDkShadow"));
            g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1);
            if (handle != null) {
                handle.paintIcon(this, g, 1, (getHeight() - handle.getIconHeight()) / 2);
            }
        }

        @Override
        public Dimension getPreferredSize() {
            // HorizontalLayout sizes bars inside north and south panels to this preferred width of
            // BORDER_THICKNESS.
            return new Dimension(BORDER_THICKNESS, 1);
        }

        @Override
        int getDividerLocation() {
            return getX();
        }

        /**
         * Turns the target into delta = current x minus target, positive moving left, then clamps
         * it so neither neighbour drops under its minimum width. Example: x 360, target 300, west
         * 350 wide with minimum 320: a delta of 60 would leave 290, so delta becomes 350 - 320 =
         * 30 and west ends at exactly 320. Only sizes change; the bar moves when its container
         * lays out again.
         */
        @Override
        void setDividerLocation(int location) {
            int delta = (getDividerLocation() - location);
            if (west.getWidth() - delta < west.getMinimumSize().width) {
                delta -= ((west.getMinimumSize().width - west.getWidth()) + delta);
            }
            // The right neighbour's clamp sets delta so that neighbour ends at exactly its
            // minimum; it runs second, so when both minimums cannot be met the right neighbour's
            // wins.
            if (east.getWidth() + delta < east.getMinimumSize().width) {
                delta += ((east.getMinimumSize().width - east.getWidth()) - delta);
            }
            west.setSize(west.getWidth() - delta, west.getHeight());
            east.setSize(east.getWidth() + delta, east.getHeight());
        }
    }

    /**
     * The vertical counterpart of VerticalResizeBar: it sits between an upper and a lower
     * neighbour and its divider location is its y. Unlike that class it takes motion events only
     * between press and release, so its cursor is chosen on entry and during a drag only.
     */
    private class HorizontalResizeBar extends ResizeBar {
        private Component north;
        private Component south;
        private Point firstClick;
        private Point lastCoords;
        private int desiredLocation;
        private boolean resized;
        private Icon handle;

        public HorizontalResizeBar(Component north, Component south) {
            this.north = north;
            this.south = south;

            updateHandle();
            setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
            // Motion events are left off until a press, see processMouseEvent.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            ToolTipManager.sharedInstance().registerComponent(this);
        }

        @Override
        protected void updateHandle() {
            // For the north panel the arrow points down when minimized and up when expanded; the
            // south panel is the mirror image, and inner bars keep a null handle.
            if (north == northPanel) {
                handle = (northPanel.isMinimized() ?
                    Util.getIcon("DownPanelHandle.png", null) :
                    Util.getIcon("UpPanelHandle.png", null));
            }
            else if (south == southPanel) {
                handle = (southPanel.isMinimized() ?
                    Util.getIcon("UpPanelHandle.png", null) :
                    Util.getIcon("DownPanelHandle.png", null));
            }
        }

        private boolean inHandle(Point p) {
            if (handle == null) {
                return false;
            }
            // The handle is centred horizontally and spans the bar's full height.
            int handleX = (getWidth() - handle.getIconWidth()) / 2;
            return p.x >= handleX && p.x < handleX + handle.getIconWidth() &&
                p.y >= 0 && p.y < getHeight();
        }

        private void updateCursor(MouseEvent e) {
            setCursor(Cursor.getPredefinedCursor(inHandle(new Point(e.getX(), e.getY())) ?
                Cursor.HAND_CURSOR : Cursor.S_RESIZE_CURSOR));
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            if (inHandle(new Point(event.getX(), event.getY()))) {
                String tooltip;
                String title = "";
                if (north == northPanel) {
                    if (northPanel.getTitledPaneCount() == 1) {
                        title = northPanel.getTitledPane(0).getTitle();
                    }
                } else if (south == southPanel) {
                    if (southPanel.getTitledPaneCount() == 1) {
                        title = southPanel.getTitledPane(0).getTitle();
                    }
                }
                if ((north == northPanel && northPanel.isMinimized()) ||
                    (south == southPanel && southPanel.isMinimized())) {
                    tooltip = Util.msg("panel.restore.tooltip", new String[] { title });
                } else {
                    tooltip = Util.msg("panel.minimize.tooltip", new String[] { title });
                }

                // remove double spaces
                tooltip = tooltip.replaceAll("  ", " ");

                return tooltip;
            }
            return null;
        }

        @Override
        public void processMouseEvent(MouseEvent e) {
            super.processMouseEvent(e);

            if (e.getID() == MouseEvent.MOUSE_ENTERED) {
                updateCursor(e);
            }
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                firstClick = new Point(e.getX(), e.getY());
                resized = false;
                if (isEnabled()) {
                    // Motion events are switched on at the press so drag events arrive, and off
                    // again at the release.
                    enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
                    desiredLocation = getDividerLocation();
                    lastCoords = new Point(e.getX(), e.getY());
                    SwingUtilities.convertPointToScreen(lastCoords, this);
                }
            }
            else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                disableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
                if (inHandle(firstClick) &&
                    inHandle(new Point(e.getX(), e.getY())) &&
                    !resized) {
                    int orientation = (north == northPanel ?
                        SwingConstants.NORTH : SwingConstants.SOUTH);
                    setPanelMinimized(orientation, !isPanelMinimized(orientation));
                }
            }
        }

        @Override
        public void processMouseMotionEvent(MouseEvent e) {
            super.processMouseMotionEvent(e);

            updateCursor(e);

            if (isEnabled() && e.getID() == MouseEvent.MOUSE_DRAGGED) {
                Point newCoords = new Point(e.getX(), e.getY());
                SwingUtilities.convertPointToScreen(newCoords, this);
                // Only vertical pointer motion moves this bar.
                desiredLocation += (newCoords.y - lastCoords.y);

                if (desiredLocation != getDividerLocation()) {
                    resized = true;

                    if (north instanceof TitledPane) {
                        // The upper neighbour snaps shut under MINIMIZE_THRESHOLD, with the
                        // pointer record shifted by the snapped amount as in the vertical bar.
                        boolean minimize = (desiredLocation < MINIMIZE_THRESHOLD);
                        if (minimize) {
                            newCoords.y -= desiredLocation;
                            desiredLocation = 0;
                        }
                        if (minimize != ((TitledPane)north).isMinimized()) {
                            ((TitledPane)north).setMinimized(minimize);
                            updateCloseButtons(north);
                            updateHandle();
                        }
                    } else if (north instanceof SidePanel) {
                        boolean minimize = (desiredLocation < MINIMIZE_THRESHOLD);
                        if (minimize) {
                            newCoords.y -= desiredLocation;
                            desiredLocation = 0;
                        }
                        if (minimize != ((SidePanel)north).isMinimized()) {
                            ((SidePanel)north).setMinimized(minimize);
                            updateCloseButtons(north);
                            updateHandle();
                        }
                    }

                    if (south instanceof TitledPane) {
                        // The lower neighbour's height after the move is its height plus the bar's
                        // y minus the wanted location; under the threshold the wanted location
                        // jumps to its bottom edge.
                        boolean minimize = ((south.getHeight() + getY() - desiredLocation) <
                                MINIMIZE_THRESHOLD);
                        if (minimize) {
                            int old = desiredLocation;
                            desiredLocation = getY() + south.getHeight();
                            newCoords.y += desiredLocation - old;
                        }
                        if (minimize != ((TitledPane)south).isMinimized()) {
                            ((TitledPane)south).setMinimized(minimize);
                            updateCloseButtons(south);
                            updateHandle();
                        }
                    } else if (south instanceof SidePanel) {
                        boolean minimize = ((south.getHeight() + getY() - desiredLocation) <
                                MINIMIZE_THRESHOLD);
                        if (minimize) {
                            int old = desiredLocation;
                            desiredLocation = getY() + south.getHeight();
                            newCoords.y += desiredLocation - old;
                        }
                        if (minimize != ((SidePanel)south).isMinimized()) {
                            ((SidePanel)south).setMinimized(minimize);
                            updateCloseButtons(south);
                            updateHandle();
                        }
                    }

                    // Validating the whole DockPanel places every bar again, including those
                    // inside side panels.
                    setDividerLocation(desiredLocation);
                    DockPanel.this.validate();
                }

                lastCoords = newCoords;
            }
        }

        @Override
        public void paintComponent(Graphics g) {
            g.setColor(getBackground());
            // Same drawing as the vertical bar turned sideways: white highlight along the top,
            // dark shadow along the bottom, handle centred horizontally one pixel down.
            g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
            g.setColor(Color.WHITE);
            g.drawLine(0, 0, getWidth() - 1, 0);
            g.setColor(UIManager.getColor("controlDkShadow"));
            g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
            if (handle != null) {
                handle.paintIcon(this, g, (getWidth() - handle.getIconWidth()) / 2, 1);
            }
        }

        @Override
        public Dimension getMinimumSize() {
            // VerticalLayout sizes bars inside west and east panels to their preferred height,
            // which returns this BORDER_THICKNESS.
            return new Dimension(1, BORDER_THICKNESS);
        }

        @Override
        public Dimension getPreferredSize() {
            return getMinimumSize();
        }

        @Override
        int getDividerLocation() {
            return getY();
        }

        /**
         * Same clamping as the vertical bar on heights: delta = current y minus target, positive
         * moving up and shrinking the upper neighbour, each neighbour held at its minimum height
         * with the lower one's clamp applied last.
         */
        @Override
        void setDividerLocation(int location) {
            int delta = (getDividerLocation() - location);
            if (north.getHeight() - delta < north.getMinimumSize().height) {
                delta -= ((north.getMinimumSize().height - north.getHeight()) + delta);
            }
            if (south.getHeight() + delta < south.getMinimumSize().height) {
                delta += ((south.getMinimumSize().height - south.getHeight()) - delta);
            }
            north.setSize(north.getWidth(), north.getHeight() - delta);
            south.setSize(south.getWidth(), south.getHeight() + delta);
        }
    }

    /**
     * One dock area holding TitledPanes alternating with resize bars; west and east stack them
     * vertically, north and south horizontally. Each pane keeps the size bars gave it, and the
     * layout only hands the difference between the panel and its children's total to the weighted,
     * expanded panes. When minimized the panel shrinks to a strip and its children get zero width
     * or height.
     */
    public class SidePanel extends JPanel {

        private class VerticalLayout implements LayoutManager {

            public void addLayoutComponent(String name, Component comp) {
            }

            public Dimension minimumLayoutSize(Container parent) {

                // Minimized west and east panels keep a 16-pixel strip only with exactly one pane,
                // where the title is drawn sideways; with more panes they take no width at all.
                if (minimized) {
                    return new Dimension(getTitledPaneCount() == 1 ? MINIMIZED_PANEL_WIDTH : 0, 0);
                } else {
                    // Expanded width is the largest of the minimumSize floor and every child's
                    // minimum width; height is 0 because doLayout always gives the panel the full
                    // height.
                    int width = minimumSize;
                    for (int i = 0; i < parent.getComponentCount(); i++) {
                        Component c = parent.getComponent(i);
                        width = Math.max(width, c.getMinimumSize().width);
                    }
                    return new Dimension(width, 0);
                }
            }

            public Dimension preferredLayoutSize(Container parent) {

                if (minimized) {
                    return new Dimension(getTitledPaneCount() == 1 ? MINIMIZED_PANEL_WIDTH : 0, 0);
                } else {
                    int width = minimumSize;
                    for (int i = 0; i < parent.getComponentCount(); i++) {
                        Component c = parent.getComponent(i);
                        width = Math.max(width, c.getPreferredSize().width);
                    }
                    return new Dimension(width, 0);
                }
            }

            public void removeLayoutComponent(Component comp) {
            }

            public void layoutContainer(Container parent) {

                // Does nothing before the panel has a height or while it is empty.
                if (parent.getComponentCount() > 0 && parent.getHeight() > 0) {
                    if (minimized) {
                        // Minimized children are squeezed to zero width but keep their heights, so
                        // expanding shows the same split again.
                        for (int i = 0; i < getComponentCount(); i++) {
                            Component c = parent.getComponent(i);
                            c.setBounds(0, 0, 0, c.getHeight());
                        }
                    } else {
                        // The first pass sums the children's heights and the weights of expanded
                        // weighted panes; weights only ever hold TitledPanes, which the cast
                        // relies on.
                        int height = 0;
                        float totalWeight = 0;
                        for (int i = 0; i < getComponentCount(); i++) {
                            Component c = parent.getComponent(i);
                            height += c.getHeight();
                            Float weight = weights.get(c);
                            if (weight != null && !((TitledPane)c).isMinimized()) {
                                totalWeight += weight;
                            }
                        }
                        // The gap is shared out by weight, each pane taking its fraction of what
                        // is still left. Example: panel 500, children 400, weights 2 and 1: the
                        // first gets (int)(100 * 2 / 3) = 66, leaving 34 with weight 1, so the
                        // second gets all 34.
                        int totalDelta = parent.getHeight() - height;
                        if (totalDelta != 0) {
                            for (int i = 0; i < parent.getComponentCount(); i++) {
                                Component c = parent.getComponent(i);
                                Float weight = weights.get(c);
                                if (weight != null && !((TitledPane)c).isMinimized()) {
                                    int delta = (int)(totalDelta * weight / totalWeight);
                                    totalDelta -= delta;
                                    totalWeight -= weight;
                                    c.setSize(c.getWidth(), c.getHeight() + delta);
                                }
                            }
                            // Whatever float rounding, or an absence of weighted panes, leaves is
                            // added to each expanded TitledPane.
                            if (totalDelta != 0) {
                                for (int i = 0; i < parent.getComponentCount(); i++) {
                                    Component c = parent.getComponent(i);
                                    if (c instanceof TitledPane &&
                                        !((TitledPane)c).isMinimized()) {
                                        c.setSize(c.getWidth(), c.getHeight() + totalDelta);
                                    }
                                }
                            }
                        }

                        // Stacks children from the top at full width; bars get their preferred
                        // height and other children keep the height set above.
                        int y = 0;
                        for (int i = 0; i < parent.getComponentCount(); i++) {
                            Component c = parent.getComponent(i);
                            c.setLocation(0, y);
                            if (c instanceof HorizontalResizeBar) {
                                c.setSize(parent.getWidth(), c.getPreferredSize().height);
                            } else {
                                c.setSize(parent.getWidth(), c.getHeight());
                            }
                            y += c.getHeight();
                        }
                    }
                }
            }
        }

        /**
         * Mirror of VerticalLayout for north and south panels, working on widths; a minimized
         * panel keeps a MINIMIZED_PANEL_HEIGHT strip whatever its pane count.
         */
        private class HorizontalLayout implements LayoutManager {

            public void addLayoutComponent(String name, Component comp) {
            }

            public Dimension minimumLayoutSize(Container parent) {

                if (minimized) {
                    return new Dimension(0, MINIMIZED_PANEL_HEIGHT);
                } else {
                    // Expanded height is the largest of the minimumSize floor and every child's
                    // minimum height.
                    int height = minimumSize;
                    for (int i = 0; i < parent.getComponentCount(); i++) {
                        Component c = parent.getComponent(i);
                        height = Math.max(height, c.getMinimumSize().height);
                    }
                    return new Dimension(0, height);
                }
            }

            public Dimension preferredLayoutSize(Container parent) {

                if (minimized) {
                    return new Dimension(0, MINIMIZED_PANEL_HEIGHT);
                } else {
                    int height = minimumSize;
                    for (int i = 0; i < parent.getComponentCount(); i++) {
                        parent.getComponent(i);
                        height = Math.max(height, parent.getComponent(i).getPreferredSize().height);
                    }
                    return new Dimension(0, height);
                }
            }

            public void removeLayoutComponent(Component comp) {
            }

            public void layoutContainer(Container parent) {

                if (parent.getComponentCount() > 0 && parent.getWidth() > 0) {
                    // Minimized children are squeezed to zero height but keep their widths.
                    if (minimized) {
                        for (int i = 0; i < getComponentCount(); i++) {
                            Component c = parent.getComponent(i);
                            c.setBounds(0, 0, c.getWidth(), 0);
                        }
                    }
                    else {
                        int width = 0;
                        float totalWeight = 0;
                        for (int i = 0; i < parent.getComponentCount(); i++) {
                            Component c = parent.getComponent(i);
                            width += c.getWidth();
                            Float weight = weights.get(c);
                            if (weight != null && !((TitledPane)c).isMinimized()) {
                                totalWeight += weight;
                            }
                        }
                        // The gap is shared out by weight exactly as in VerticalLayout, with each
                        // pane taking its fraction of what is still left.
                        int totalDelta = parent.getWidth() - width;
                        if (totalDelta != 0) {
                            for (int i = 0; i < parent.getComponentCount(); i++) {
                                Component c = parent.getComponent(i);
                                Float weight = weights.get(c);
                                if (weight != null && !((TitledPane)c).isMinimized()) {
                                    int delta = (int)(totalDelta * weight / totalWeight);
                                    totalDelta -= delta;
                                    totalWeight -= weight;
                                    c.setSize(c.getWidth() + delta, c.getHeight());
                                }
                            }
                            if (totalDelta != 0) {
                                for (int i = 0; i < parent.getComponentCount(); i++) {
                                    Component c = parent.getComponent(i);
                                    if (c instanceof TitledPane &&
                                        !((TitledPane)c).isMinimized()) {
                                        c.setSize(c.getWidth() + totalDelta, c.getHeight());
                                    }
                                }
                            }
                        }

                        // Lines children up from the left at full height; bars get their preferred
                        // width.
                        int x = 0;
                        for (int i = 0; i < parent.getComponentCount(); i++) {
                            Component c = parent.getComponent(i);
                            c.setLocation(x, 0);
                            if (c instanceof VerticalResizeBar) {
                                c.setSize(c.getPreferredSize().width, parent.getHeight());
                            } else {
                                c.setSize(c.getWidth(), parent.getHeight());
                            }
                            x += c.getWidth();
                        }
                    }
                }
            }
        }

        /**
         * orientation is the SwingConstants side; resizeBar is the most recently added inner bar;
         * weights maps each pane to its share of size changes; minimumSize is the expanded floor.
         */
        private int orientation;
        private ResizeBar resizeBar;
        private Map<Component,Float> weights;
        private boolean minimized;
        private int minimumSize;

        public SidePanel(final int orientation) {
            weights = new HashMap<Component, Float>();

            this.orientation = orientation;

            // A double-click on the collapsed strip restores the panel through setPanelMinimized,
            // which animates the outer bar back to its restore location.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && isMinimized()) {
                        setPanelMinimized(orientation, false);
                    }
                }
            });

            // West and east stack vertically; any other value, north and south included, stacks
            // horizontally.
            setLayout(orientation == SwingConstants.WEST || orientation == SwingConstants.EAST ?
                    new VerticalLayout() : new HorizontalLayout());
        }

        public boolean isVertical() {
            return getLayout() instanceof VerticalLayout;
        }

        /**
         * Invalidating makes the next validate ask the layout for the new minimum.
         */
        public void setMinimumPanelSize(int minimumSize) {
            this.minimumSize = minimumSize;
            invalidate();
        }

        public void setWeight(TitledPane pane, float weight) {
            weights.put(pane, new Float(weight));
        }

        public boolean isMinimized() {
            return minimized;
        }

        /**
         * Sizes the panel straight to its strip, then validates the whole DockPanel so the center
         * takes the freed space before listeners hear of it. The strip is 16 or 0 wide for
         * vertical panels depending on pane count, and always 16 high otherwise. An orientation
         * outside the four sides throws IllegalStateException after the resize.
         */
        private void setMinimized(boolean minimized) {
            if (minimized != this.minimized) {
                this.minimized = minimized;

                if (isVertical()) {
                    setSize(getTitledPaneCount() == 1 ? MINIMIZED_PANEL_WIDTH : 0, getHeight());
                } else {
                    setSize(getWidth(), MINIMIZED_PANEL_HEIGHT);
                }

                this.invalidate();
                DockPanel.this.validate();

                String property;
                switch (orientation) {
                case SwingConstants.NORTH:
                    property = NORTH_PANEL_MINIMIZED_PROPERTY;
                    break;
                case SwingConstants.EAST:
                    property = EAST_PANEL_MINIMIZED_PROPERTY;
                    break;
                case SwingConstants.SOUTH:
                    property = SOUTH_PANEL_MINIMIZED_PROPERTY;
                    break;
                case SwingConstants.WEST:
                    property = WEST_PANEL_MINIMIZED_PROPERTY;
                    break;
                default:
                    throw new IllegalStateException();
                }

                firePropertyChange(property, !minimized, minimized);
            }
        }

        /**
         * Appends the pane after a new bar joining it to the current last pane; the first pane
         * gets no bar. Only the newest bar is kept in resizeBar, so with three or more panes
         * getResizeBar returns the bar just before the last pane.
         */
        public void dock(TitledPane pane, float weight) {
            if (getTitledPaneCount() > 0) {
                ResizeBar bar;
                if (isVertical()) {
                    resizeBar = bar = new HorizontalResizeBar(
                        getTitledPane(getTitledPaneCount() - 1), pane);
                } else {
                    resizeBar = bar = new VerticalResizeBar(
                        getTitledPane(getTitledPaneCount() - 1), pane);
                }
                add(bar);
            }
            add(pane);
            setWeight(pane, weight);
        }

        /**
         * Counts only TitledPanes, skipping the bars between them.
         */
        public int getTitledPaneCount() {
            int result = 0;
            for (int i = 0; i < getComponentCount(); i++) {
                if (getComponent(i) instanceof TitledPane) {
                    result++;
                }
            }
            return result;
        }

        /**
         * Index counts panes only. Example: children [pane, bar, pane] with index 1 return the
         * third child; an index past the last pane throws IndexOutOfBoundsException.
         */
        public TitledPane getTitledPane(int index) {
            int count = 0;
            for (int i = 0; i < getComponentCount(); i++) {
                if (getComponent(i) instanceof TitledPane && count++ == index) {
                    return (TitledPane)getComponent(i);
                }
            }
            throw new IndexOutOfBoundsException();
        }

        public void showTitlePing() {
            // Needs at least one docked pane; PingAnimation gets the frame, this panel, two
            // offsets and the first pane's label width and height less 4.
            JLabel label = getTitledPane(0).getLabel();
            PingAnimation.showPing(ApplicationFrame.getInstance(), this, 4, 0,
                    label.getWidth(), label.getHeight() - 4);
        }

        public ResizeBar getResizeBar() {
            return resizeBar;
        }

        /**
         * Paints component.
         *
         * @param gc a graphics context
         */
        @Override
        public void paintComponent(Graphics gc) {
            Graphics2D g = (Graphics2D)gc;

            // A minimized panel paints its strip itself with a gradient across its thickness
            // instead of the normal background.
            if (isMinimized()) {
                if (isVertical()) {
                    g.setPaint(new GradientPaint(
                            0, 0, UIManager.getColor("TitledPane.background2"),
                            getWidth(), 0, UIManager.getColor("TitledPane.background1")));
                } else {
                    g.setPaint(new GradientPaint(
                            0, 0, UIManager.getColor("TitledPane.background1"),
                            0, getHeight(), UIManager.getColor("TitledPane.background2")));
                }
                g.fillRect(0, 0, getWidth(), getHeight());

                // The title is drawn only with exactly one pane, the case in which a vertical
                // strip keeps its 16-pixel width.
                if (getTitledPaneCount() == 1) {
                    JLabel label = getTitledPane(0).getLabel();
                    AffineTransform transform = g.getTransform();
                    int x, y;
                    if (isVertical()) {
                        // A quarter turn about the point (descent, 2) makes the text run downward;
                        // with the baseline at x equal to the descent, descenders stop at the left
                        // edge and ascenders extend into the strip.
                        x = g.getFontMetrics().getDescent();
                        y = 2;
                        g.rotate(Math.PI / 2, x, y);
                        g.setRenderingHint(
                                RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    } else {
                        x = label.getX();
                        y = g.getFontMetrics().getAscent();
                    }
                    g.setColor(label.getForeground());
                    g.setFont(label.getFont());
                    g.drawString(label.getText(), x, y);
                    // Restores the transform saved before the rotation so later painting is not
                    // rotated.
                    g.setTransform(transform);
                }
            } else {
                super.paintComponent(g);
            }
        }
    }

    /**
     * Displays a titled pane in the dockable panel.
     *
     * @param component the component to be displayed
     * @param title the title of the pane
     * @param side on which side the pane should be displayed
     * @param weight the share of size changes the pane receives when its side panel is resized
     * @see TitledPane
     */
    public void dock(JComponent component, String title, int side, float weight) {
        // Only the east side gets a button, on the right; every other side gets a label-only title
        // row.
        TitledPane titledPane = new TitledPane(
                title, side == SwingConstants.EAST ? SwingConstants.RIGHT : -1,
                component);
        // The pane starts at zero size, so the next SidePanel layout grows it from its weighted
        // share of the spare space.
        titledPane.setSize(0, 0);

        switch (side) {
        case SwingConstants.NORTH:
            northPanel.dock(titledPane, weight);
            break;
        case SwingConstants.EAST:
            eastPanel.dock(titledPane, weight);
            break;
        case SwingConstants.SOUTH:
            southPanel.dock(titledPane, weight);
            break;
        case SwingConstants.WEST:
            westPanel.dock(titledPane, weight);
            break;
        // An unknown side creates the pane but never adds it anywhere.
        default:
            // do nothing
            break;
        }
    }

    /**
     * Returns the component itself when it is a TitledPane, otherwise its nearest TitledPane
     * ancestor, or null when it has none.
     */
    private TitledPane getTitledPane(Component component) {
        if (component instanceof TitledPane) {
            return (TitledPane)component;
        } else {
            return (TitledPane)SwingUtilities.getAncestorOfClass(TitledPane.class, component);
        }
    }

    public void setMinimumPanelSize(int side, int minimum) {

        switch (side) {
        case SwingConstants.NORTH:
            northPanel.setMinimumPanelSize(minimum);
            break;
        case SwingConstants.EAST:
            eastPanel.setMinimumPanelSize(minimum);
            break;
        case SwingConstants.SOUTH:
            southPanel.setMinimumPanelSize(minimum);
            break;
        case SwingConstants.WEST:
            westPanel.setMinimumPanelSize(minimum);
            break;
        default:
            throw new IllegalArgumentException("invalid side: " + side);
        }

        validate();
    }

    /**
     * Collapses or expands the pane holding component by moving the panel's shared inner bar.
     * Collapsing while another pane in the same panel is expanded moves the bar next to this
     * pane's title; if none is, the whole side panel collapses instead. Expanding animates the bar
     * back to its restore location and clears the flag only when the animation ends.
     */
    public void setMinimized(Component component, boolean minimized) {
        final TitledPane titledPane = getTitledPane(component);
        final SidePanel parent = (SidePanel)titledPane.getParent();

        // Calls that ask for the current state do nothing.
        if (titledPane.isMinimized() != minimized) {
            if (minimized) {

                boolean otherExpandedPanels = false;
                for (int i = 0; i < parent.getTitledPaneCount(); i++) {
                    if (parent.getTitledPane(i) != titledPane &&
                        !parent.getTitledPane(i).isMinimized()) {
                        otherExpandedPanels = true;
                    }
                }

                // The flag is set before the bar moves, so the pane's minimum drops to its title
                // row and the clamps let the bar close it.
                if (otherExpandedPanels) {
                    titledPane.setMinimized(true);
                    for (int i = 0; i < parent.getTitledPaneCount(); i++) {
                        TitledPane pane = parent.getTitledPane(i);
                        if (pane == titledPane) {
                            final ResizeBar resizeBar = parent.getResizeBar();
                            int location;
                            // A pane that is not last collapses upward: the bar goes just below
                            // its title. The last pane collapses downward: the bar goes to the
                            // DockPanel height less the pane's title and the bar's own height.
                            if (i < parent.getTitledPaneCount() - 1) {
                                location = titledPane.getY() + titledPane.getMinimizedHeight();
                            } else {
                                location = (getHeight() - titledPane.getMinimizedHeight() -
                                    resizeBar.getHeight());
                            }
                            // The current divider is stored first, so a later expand returns to
                            // it.
                            resizeBar.setRestoreLocation(resizeBar.getDividerLocation());
                            // Only a showing bar is animated; otherwise it jumps straight to the
                            // location and the buttons are refreshed at once.
                            if (resizeBar.isShowing()) {
                                resizeBar.animateToLocation(location, new Runnable() {
                                    public void run() {
                                        updateCloseButtons(parent);
                                    }
                                });
                            } else {
                                resizeBar.setDividerLocation(location);
                                updateCloseButtons(parent);
                            }
                        }
                    }
                } else {
                    // No other pane is expanded, so the whole side panel collapses to its strip.
                    minimizeSidePanel(parent);
                }

            } else {
                final ResizeBar resizeBar = parent.getResizeBar();
                // The pane stays flagged minimized during the animation and is cleared in the
                // after-action together with the button refresh.
                titledPane.setMinimized(true);
                resizeBar.animateToLocation(resizeBar.getRestoreLocation(), new Runnable() {
                    public void run() {
                        titledPane.setMinimized(false);
                        updateCloseButtons(parent);
                    }
                });
            }
        }
    }

    /**
     * Maps a SwingConstants side to its panel and throws IllegalArgumentException for any other
     * value.
     */
    public SidePanel getSidePanel(int side) {

        switch (side) {
        case SwingConstants.NORTH:
            return northPanel;
        case SwingConstants.EAST:
            return eastPanel;
        case SwingConstants.SOUTH:
            return southPanel;
        case SwingConstants.WEST:
            return westPanel;
        default:
            throw new IllegalArgumentException("invalid side: " + side);
        }
    }

    public boolean isPanelMinimized(int side) {
        return getSidePanel(side).isMinimized();
    }

    /**
     * Collapsing goes through minimizeSidePanel, which animates and sets the flag at the end.
     * Expanding clears the flag first, so the layout reports the expanded minimum and the handle
     * flips before the bar animates back to its restore location.
     */
    public void setPanelMinimized(int side, boolean minimized) {
        if (minimized != isPanelMinimized(side)) {
            switch (side) {
            case SwingConstants.NORTH :
                if (minimized) {
                    minimizeSidePanel(northPanel);
                } else {
                    northPanel.setMinimized(false);
                    northResizeBar.updateHandle();
                    northResizeBar.animateToLocation(northResizeBar.getRestoreLocation());
                }
                break;
            case SwingConstants.EAST:
                if (minimized) {
                    minimizeSidePanel(eastPanel);
                } else {
                    eastPanel.setMinimized(false);
                    eastResizeBar.updateHandle();
                    eastResizeBar.animateToLocation(eastResizeBar.getRestoreLocation());
                }
                break;
            case SwingConstants.SOUTH:
                if (minimized) {
                    minimizeSidePanel(southPanel);
                } else {
                    southPanel.setMinimized(false);
                    southResizeBar.updateHandle();
                    southResizeBar.animateToLocation(southResizeBar.getRestoreLocation());
                }
                break;
            case SwingConstants.WEST:
                if (minimized) {
                    minimizeSidePanel(westPanel);
                } else {
                    westPanel.setMinimized(false);
                    westResizeBar.updateHandle();
                    westResizeBar.animateToLocation(westResizeBar.getRestoreLocation());
                }
                break;
            default:
                throw new IllegalArgumentException("invalid side: " + side);
            }
            validate();
        }
    }

    /**
     * Reopens a side if needed and moves its bar to the default thickness. A visible panel is
     * animated there; a hidden one is sized directly and its restore location set, since a hidden
     * panel's bar is not laid out. Example: on an 800-pixel-high DockPanel with a 9-pixel bar the
     * south target is 800 - 9 - 75 = 716.
     */
    public void restorePanelToDefault(int side) {
        switch (side) {
        case SwingConstants.NORTH:
            if (isPanelMinimized(side)) {
                northPanel.setMinimized(false);
                northResizeBar.updateHandle();
            }
            if (northPanel.isVisible()) {
                northResizeBar.animateToLocation(NORTH_PANEL_DEFAULT_HEIGHT);
            } else {
                northPanel.setSize(northPanel.getWidth(), NORTH_PANEL_DEFAULT_HEIGHT);
                northResizeBar.setRestoreLocation(NORTH_PANEL_DEFAULT_HEIGHT);
            }
            break;
        case SwingConstants.EAST:
            if (isPanelMinimized(side)) {
                eastPanel.setMinimized(false);
                eastResizeBar.updateHandle();
            }
            if (eastPanel.isVisible()) {
                eastResizeBar.animateToLocation(
                        getWidth() - eastResizeBar.getWidth() - EAST_PANEL_DEFAULT_WIDTH);
            } else {
                eastPanel.setSize(EAST_PANEL_DEFAULT_WIDTH - 2, eastPanel.getHeight());
                eastResizeBar.setRestoreLocation(
                        getWidth() - BORDER_THICKNESS - EAST_PANEL_DEFAULT_WIDTH);
            }
            break;
        case SwingConstants.SOUTH:
            if (isPanelMinimized(side)) {
                southPanel.setMinimized(false);
                southResizeBar.updateHandle();
            }
            if (southPanel.isVisible()) {
                southResizeBar.animateToLocation(
                    getHeight() - southResizeBar.getHeight() - SOUTH_PANEL_DEFAULT_HEIGHT);
            } else {
                southPanel.setSize(southPanel.getWidth(), SOUTH_PANEL_DEFAULT_HEIGHT);
                southResizeBar.setRestoreLocation(
                        getHeight() - BORDER_THICKNESS - SOUTH_PANEL_DEFAULT_HEIGHT);
            }
            break;
        case SwingConstants.WEST:
            if (isPanelMinimized(side)) {
                westPanel.setMinimized(false);
                westResizeBar.updateHandle();
            }
            if (westPanel.isVisible()) {
                westResizeBar.animateToLocation(WEST_PANEL_DEFAULT_WIDTH);
            } else {
                westPanel.setSize(WEST_PANEL_DEFAULT_WIDTH, westPanel.getHeight());
                westResizeBar.setRestoreLocation(WEST_PANEL_DEFAULT_WIDTH);
            }
            break;
        default:
            throw new IllegalArgumentException("invalid side: " + side);
        }

        validate();
    }

    /**
     * Supports only the east side and needs at least two panes there, since panes 0 and 1 are
     * read. The shared bar goes to two thirds of the panel height, e.g. (int)(600 * 0.66f) = 396
     * for a 600-pixel panel, and both panes are flagged expanded afterwards.
     */
    public void restorePanesToDefault(int side) {
        switch (side) {
        case SwingConstants.EAST:
            final float firstPaneRatio = 0.66f;
            if (eastPanel.isVisible()) {
                eastPanel.getResizeBar().animateToLocation((int)(
                    eastPanel.getHeight() * firstPaneRatio),
                    new Runnable() {
                        public void run() {
                            eastPanel.getTitledPane(0).setMinimized(false);
                            eastPanel.getTitledPane(1).setMinimized(false);
                            updateCloseButtons(eastPanel);
                        }
                    });
            } else {
                eastPanel.getResizeBar().setRestoreLocation(
                        (int)(eastPanel.getHeight() * firstPaneRatio));
                eastPanel.getResizeBar().setDividerLocation(
                        (int)(eastPanel.getHeight() * firstPaneRatio));
                eastPanel.getTitledPane(0).setMinimized(false);
                eastPanel.getTitledPane(1).setMinimized(false);
                updateCloseButtons(eastPanel);
            }
            break;
        default:
            throw new IllegalArgumentException("invalid side: " + side);
        }
    }

    /**
     * Recursion stops at each TitledPane, so components inside a pane's child are never visited.
     */
    private void updateCloseButtons(Component c) {
        if (c instanceof TitledPane) {
            ((TitledPane)c).updateCloseButton();
        }
        else if (c instanceof Container) {
            Container container = (Container)c;
            for (int i = 0; i < container.getComponentCount(); i++) {
                updateCloseButtons(container.getComponent(i));
            }
        }
    }

    /**
     * Moves a side panel's outer bar to the strip position and flags the panel minimized when it
     * arrives. Targets are 16 from the top or left edge for north and west, and the DockPanel
     * height or width less 16 and the bar size for south and east. Example: a 1200-pixel-wide
     * DockPanel with a 9-pixel bar puts the east bar at 1175.
     */
    private void minimizeSidePanel(final SidePanel panel) {
        if (panel == northPanel) {
            // The restore location is saved only while showing and past 0, so a panel that was
            // never laid out does not overwrite a loaded restore location with 0.
            if (isShowing() && northResizeBar.getDividerLocation() > 0) {
                northResizeBar.setRestoreLocation(northResizeBar.getDividerLocation());
            }
            final int location = MINIMIZED_PANEL_HEIGHT;
            // The flag is set after the animation, so the layout does not squeeze the children to
            // nothing until the bar has arrived.
            if (northResizeBar.isShowing()) {
                northResizeBar.animateToLocation(location, new Runnable() {
                    public void run() {
                        northPanel.setMinimized(true);
                        northResizeBar.updateHandle();
                    }
                });
            } else {
                // Not showing, so the size and flag are set at once without animating.
                northPanel.setSize(northPanel.getWidth(), MINIMIZED_PANEL_HEIGHT);
                northPanel.setMinimized(true);
                northResizeBar.updateHandle();
            }
        }
        else if (panel == southPanel) {
            if (isShowing() && southResizeBar.getDividerLocation() > 0) {
                southResizeBar.setRestoreLocation(southResizeBar.getDividerLocation());
            }
            final int location = getHeight() - MINIMIZED_PANEL_HEIGHT - southResizeBar.getHeight();
            if (southResizeBar.isShowing()) {
                southResizeBar.animateToLocation(location, new Runnable() {
                    public void run() {
                        southPanel.setMinimized(true);
                        southResizeBar.updateHandle();
                    }
                });
            } else {
                southPanel.setSize(southPanel.getWidth(), MINIMIZED_PANEL_HEIGHT);
                southPanel.setMinimized(true);
                southResizeBar.updateHandle();
            }
        }
        else if (panel == eastPanel) {
            if (isShowing() && eastResizeBar.getDividerLocation() > 0) {
                eastResizeBar.setRestoreLocation(eastResizeBar.getDividerLocation());
            }
            final int location = getWidth() - MINIMIZED_PANEL_WIDTH - eastResizeBar.getWidth();
            if (eastResizeBar.isShowing()) {
                eastResizeBar.animateToLocation(location, new Runnable() {
                    public void run() {
                        eastPanel.setMinimized(true);
                        eastResizeBar.updateHandle();
                    }
                });
            } else {
                eastPanel.setSize(MINIMIZED_PANEL_WIDTH, eastPanel.getHeight());
                eastPanel.setMinimized(true);
                eastResizeBar.updateHandle();
            }
        }
        else if (panel == westPanel) {
            if (isShowing() && westResizeBar.getDividerLocation() > 0) {
                westResizeBar.setRestoreLocation(westResizeBar.getDividerLocation());
            }
            final int location = MINIMIZED_PANEL_WIDTH;
            if (westResizeBar.isShowing()) {
                westResizeBar.animateToLocation(location, new Runnable() {
                    public void run() {
                        westPanel.setMinimized(true);
                        westResizeBar.updateHandle();
                    }
                });
            } else {
                westPanel.setSize(MINIMIZED_PANEL_WIDTH, westPanel.getHeight());
                westPanel.setMinimized(true);
                westResizeBar.updateHandle();
            }
        }
    }
}
