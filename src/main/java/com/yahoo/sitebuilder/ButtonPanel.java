package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * This class is a GUI container for JButtons.
 * <p>
 * A ButtonPanel supports alignment both horizontally and vertically. The
 * default is horizontal. To use it vertically, use the {@link
 * #setOrientation(int)} method.
 * <p>
 * The getPreferredSize() method of this component returns a size equal to the
 * aggregate widths and heights of all the hosted buttons and gaps, in the
 * appropriate direction. The buttons are all given the size of the largest
 * button.
 * <p>
 * The getMinimumSize() method of this component is identical to the
 * getPreferredSize() method.
 * <p>
 * This class uses JButtons, and restricts additional addImpl operations; use
 * the addButton methods instead. You also have the option of changing the
 * size of gaps between the buttons; the default is 4.
 *
 * @see #setOrientation(int)
 * @see #addButton(javax.swing.JButton)
 */
public class ButtonPanel extends JPanel {
    private int orientation = BoxLayout.X_AXIS;
    private List<JButton> buttons = new ArrayList<JButton>();
    private int defaultGap = 4;

    /**
     * Creates an instance of the component, using a strut (invisible spacer)
     * for the first component.
     */
    public ButtonPanel() {
        // Calls super.addImpl because this class's addImpl throws. Component 0 is this spacer, and
        // each button is followed by its gap, so buttons sit at odd indices and spacers at even
        // ones. A horizontal strut has zero preferred height, so in Y_AXIS this leading spacer
        // adds no height until setGapSize replaces it.
        super.addImpl(Box.createHorizontalStrut(defaultGap), null, 0);
    }

    /**
     * Returns the number of buttons which have been added to the panel.
     */
    public int getButtonCount() {
        return buttons.size();
    }

    /**
     * Returns the button at the specified index. This index is the index of the
     * buttons as added using one of the <code>addButton()</code> calls, and
     * does not account for the spacers.
     *
     * @param i
     *            the index of the button in relation to other buttons, starting
     *            at zero
     */
    public JButton getButton(int i) {
        return (JButton) buttons.get(i);
    }

    /**
     * Adds a button to the end of this component, as well as adding space
     * after the button.
     *
     * @param button
     *            the button you wish to add
     *
     * @see #setGapSize(int, int)
     * @see #addButton(javax.swing.JButton, int)
     */
    public void addButton(JButton button) {
        addButton(button, getButtonCount());
    }

    /**
     * Adds a button, followed by a gap, at the specified button position.
     *
     * @param button
     *            the button you wish to add
     * @param index
     *            the position among the buttons at which to add the button
     *
     * @see #setGapSize(int, int)
     * @see #addButton(javax.swing.JButton)
     */
    public void addButton(JButton button, int index) {
        // An index outside 0..getButtonCount() throws here, before any component is inserted.
        buttons.add(index, button);

        // account for the fact that buttons wind up in pairs with gaps; must
        // add them backwards:
        super.addImpl(Box.createRigidArea(new Dimension(defaultGap, defaultGap)), null, index * 2 + 1);
        // Inserting the button at the same slot pushes the gap one place right. Example: index 1
        // on [strut, b0, gap0] gives [strut, b0, gap0, b1, gap1].
        super.addImpl(button, null, index * 2 + 1);
    }

    /**
     * Addition is restricted with this method. Use addButton instead.
     *
     * @throws UnsupportedOperationException
     */
    protected void addImpl(Component comp, Object constraints, int index) {
        // Container.add goes through addImpl, so add(...) calls from outside also end here.
        throw new UnsupportedOperationException("use addButton instead");
    }

    /**
     * Overridden method which lays out the buttons in the appropriate direction
     * based on this component's orientation. All hosted buttons are sized to
     * the preferred size of the biggest button.
     *
     * @see #setOrientation(int)
     */
    public void doLayout() {
        Dimension max = new Dimension(0, 0);

        // All buttons share one size, max, taken from every button's preferred size.
        for (int i = getButtonCount() - 1; i >= 0; i--)
            max = Util.max(max, getButton(i).getPreferredSize());

        if (orientation == BoxLayout.X_AXIS) {
            Insets insets = getInsets();
            int x = insets.left;
            int start, end, inc;
            // on this platform the components are laid out in reverse order
            if (Util.getOS() == 2) {
                // Iterating from the last component puts the trailing gap at the left edge and the
                // leading strut at the right, so buttons appear in reverse order.
                start = getComponentCount() - 1;
                end = -1;
                inc = -1;
            } else {
                start = 0;
                end = getComponentCount();
                inc = 1;
            }

            for (int i = start; i != end; i += inc) {
                Component c = getComponent(i);
                // Even indices are spacers and keep their own size; odd indices are buttons and
                // get max.
                Dimension preferredSize = (i % 2 == 0 ? c.getPreferredSize() : max);
                c.setBounds(x, insets.top, preferredSize.width, preferredSize.height);

                x += preferredSize.width;
            }
        } else {
            // setOrientation only accepts X_AXIS or Y_AXIS, so this holds.
            assert(orientation == BoxLayout.Y_AXIS);
            Insets insets = getInsets();
            int y = insets.top;
            for (int i = 0; i < getComponentCount(); i++) {
                Component c = getComponent(i);
                Dimension preferredSize = (i % 2 == 0 ? c.getPreferredSize() : max);
                c.setBounds(insets.left, y, preferredSize.width, preferredSize.height);

                y += preferredSize.height;
            }
        }
    }

    /**
     * @see java.awt.Component#getPreferredSize()
     */
    public Dimension getPreferredSize() {
        Dimension max = new Dimension(0, 0);
        for (int i = getButtonCount() - 1; i >= 0; i--)
            max = Util.max(max, getButton(i).getPreferredSize());

        if (orientation == BoxLayout.X_AXIS) {
            Insets insets = getInsets();
            int x = insets.left;
            for (int i = 0; i < getComponentCount(); i++) {
                Component c = getComponent(i);
                Dimension preferredSize = (i % 2 == 0 ? c.getPreferredSize() : max);

                x += preferredSize.width;
            }
            // Example: two buttons with max 80x24, default gaps and zero insets give width
            // 4+80+4+80+4 = 172 and height 24.
            return new Dimension(x + insets.right, insets.top + insets.bottom + max.height);
        } else {
            assert(orientation == BoxLayout.Y_AXIS);
            Insets insets = getInsets();
            int y = insets.top;
            for (int i = 0; i < getComponentCount(); i++) {
                Component c = getComponent(i);
                Dimension preferredSize = (i % 2 == 0 ? c.getPreferredSize() : max);

                y += preferredSize.height;
            }

            // Order does not matter for the total, so unlike doLayout this ignores the platform
            // check.
            return new Dimension(insets.left + insets.right + max.width, y + insets.bottom);
        }
    }

    /**
     * @see java.awt.Component#getMinimumSize()
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * Returns the current orientation of the layout. The orientation can either
     * be BoxLayout.X_AXIS or BoxLayout.Y_AXIS.
     *
     * @see #setOrientation(int)
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Sets the current orientation of the layout. The orientation can either be
     * BoxLayout.X_AXIS or BoxLayout.Y_AXIS.
     *
     * @param orientation
     *            an int specifying the new orientation.
     * @see #getOrientation()
     */
    public void setOrientation(int orientation) {
        if (orientation != BoxLayout.X_AXIS && orientation != BoxLayout.Y_AXIS)
            throw new IllegalArgumentException("orientation must be either BoxLayout.X_AXIS or BoxLayout.Y_AXIS");
        this.orientation = orientation;
        // Revalidates so that the new orientation is laid out.
        revalidate();
    }

    /**
     * Sets a new value of the gap (number of pixels) at the given gap index.
     * Default is 4.
     * <p>
     * Index 0 is the leading spacer; index n is the gap following the n-th
     * button.
     *
     * @param index
     *            the index of the gap, between 0 and getButtonCount()
     * @param size
     *            the width and height of the gap (in pixels)
     */
    public void setGapSize(int index, int size) {
        // Index equal to getButtonCount() names the gap after the last button; with no buttons
        // only 0 is valid.
        if (index < 0 || index > buttons.size()) throw new IllegalArgumentException(
                "index must be between 0 and getButtonCount(), inclusive");
        if (size < 0) throw new IllegalArgumentException("size cannot be negative");

        // account for the fact that gaps are always second among pairs of
        // buttons:
        index *= 2;
        // The replacement goes into the same slot, so the button/gap alternation stays intact.
        remove(index);
        super.addImpl(Box.createRigidArea(new Dimension(size, size)), null, index);
    }
}
