package com.yahoo.sitebuilder;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * A radio button with built in support to hold an icon
 *
 */
public class SiteBuilderRadioButton extends JPanel {

    /**
     * Dummy button provides a base size value for arranging the
     * radio button contents correctly in an indented format
     */
    private static JRadioButton dummyButton = new JRadioButton();

    /**
     * Label displayed with the button
     */
    private String text;

    /**
     * Icon associated with the button
     */
    private Icon icon;

    /**
     * Underlying radio button widget
     */
    private JRadioButton radioButton;

    /**
     * Component used to hold the icon
     */
    private JLabel iconLabel;

    /**
     * Constructor with the specified button group
     * @param group the ButtonGroup
     */
    public SiteBuilderRadioButton(ButtonGroup group) {
        this(null, null, group);
    }

    /**
     * Constructor with the specified text label and button group
     * @param text the text
     * @param group the ButtonGroup
     */
    public SiteBuilderRadioButton(String text, ButtonGroup group) {
        this(text, null, group);
    }

    /**
     * Constructor with the specified label and button group
     * @param text the text
     * @param group the ButtonGroup
     * @param doClip clip flag (currently ignored)
     */
    public SiteBuilderRadioButton(String text, ButtonGroup group, boolean doClip) {
        this(text, null, group, doClip);
    }

    /**
     * Constructor with the specified text, icon, and button group
     * @param text the text
     * @param icon the icon
     * @param group the ButtonGroup
     */
    public SiteBuilderRadioButton(String text, Icon icon, ButtonGroup group) {
        this(text, icon, group, false);
    }

    /**
     * Constructor with the specified text, icon, and button group
     * @param text the text
     * @param icon the icon
     * @param group the ButtonGroup
     * @param doClip clip flag (currently ignored)
     */
    public SiteBuilderRadioButton(String text, Icon icon, ButtonGroup group, boolean doClip) {
        this.text = text;
        this.icon = icon;

        // init adds the button to group, so a null group throws NullPointerException.
        init(group, doClip);
    }

    /**
     * Sets whether the button is enabled
     * @param b enabled
     */
    public void setEnabled(boolean b) {
        // Only the inner button changes. The panel itself stays enabled, and isEnabled reports the
        // button's state.
        if (radioButton != null) {
            radioButton.setEnabled(b);
        }
    }

    /**
     * Determines if this button is enabled
     * @return if button enabled
     */
    public boolean isEnabled() {
        return radioButton.isEnabled();
    }

    /**
     * A special layout used to position the buttons correctly.
     *
     * @see RadioButtonLayout#setVerticalIconPosition(int)
     * @see RadioButtonLayout#setIconIndented(boolean)
     */
    private class RadioButtonLayout implements LayoutManager {

        /**
         * Any value other than BOTTOM puts the icon above the button.
         */
        private int verticalIconPos = JRadioButton.TOP;
        private boolean iconIndented = true;

        /**
         * Specifies the vertical position of the icon relative
         * to the button.
         *
         * A value of BOTTOM places the icon underneath the button;
         * any other value places it above the button.
         *
         * @param position One of TOP,BOTTOM
         * @see JRadioButton#TOP
         * @see JRadioButton#BOTTOM
         */
        public void setVerticalIconPosition(int position) {
            this.verticalIconPos = position;
        }

        /**
         * Speciifies whether the icon should be indented to line up
         * exactly with where the radio button's icon would be. Though
         * this does not center the icon because the radio button may
         * not be centered itself.
         *
         * If false, defaults to left justifying the icon.
         *
         * @param b use indent
         */
        public void setIconIndented(boolean b) {
            this.iconIndented = b;
        }

        /**
         * Constraints are ignored. layoutContainer positions the two known children directly.
         */
        public void addLayoutComponent(String name, Component comp) {
            // stub
        }

        public void removeLayoutComponent(Component comp) {
            // stub
        }

        public Dimension preferredLayoutSize(Container parent) {
            // Preferred and minimum sizes are always the same.
            return minimumLayoutSize(parent);
        }

        public Dimension minimumLayoutSize(Container parent) {
            Dimension ret = SiteBuilderRadioButton.this.radioButton.getPreferredSize();
            if (iconLabel != null) {
                Dimension radioButtonSize = dummyButton.getPreferredSize();
                // Take a button of 80 x 20, a bare indicator 20 wide and an icon of 50 x 30. This
                // gives width max(80, 20 + 50 + 3) = 80 and height 20 + 30 + 3 = 53. The 3 is the
                // same gap layoutContainer uses.
                ret.width = Math.max(ret.width, radioButtonSize.width + SiteBuilderRadioButton.this.iconLabel.getPreferredSize().width + 3);
                ret.height = ret.height
                    + SiteBuilderRadioButton.this.iconLabel.getPreferredSize().height
                    + 3;
            }

            return ret;
        }

        public void layoutContainer(Container parent) {
            Rectangle bounds = parent.getBounds();
            Insets insets = parent.getInsets();
            Dimension radioButtonSize = dummyButton.getPreferredSize();
            // The indent is the whole preferred width of an empty radio button, measured from the
            // left inset.
            int iconIndent = iconIndented ? insets.left + radioButtonSize.width : insets.left;

            // icon below the button...
            if (verticalIconPos == JRadioButton.BOTTOM) {
                // The button spans the full inner width at its preferred height.
                radioButton.setBounds(insets.left, insets.top, bounds.width - insets.left - insets.right, radioButton.getPreferredSize().height);
                if (iconLabel != null) {
                    iconLabel.setBounds(iconIndent, insets.top + radioButton.getPreferredSize().height + 3, iconLabel.getPreferredSize().width, iconLabel.getPreferredSize().height);
                }
            } else
            // icon above the button
            {
                // With the icon above, the button moves down by the icon height plus the same 3
                // pixel gap.
                int buttonY = SiteBuilderRadioButton.this.iconLabel == null ? insets.top : insets.top + SiteBuilderRadioButton.this.iconLabel.getPreferredSize().height + 3;

                radioButton.setBounds(insets.left, buttonY, bounds.width - insets.left - insets.right, radioButton.getPreferredSize().height);
                if (iconLabel != null) {
                    iconLabel.setBounds(iconIndent, insets.top, iconLabel.getPreferredSize().width, iconLabel.getPreferredSize().height);
                }
            }
        }
    }

    private void init(ButtonGroup group, boolean doClip) {
        setLayout(new RadioButtonLayout());

        LabelInfo label = LabelInfo.parse(text);

        radioButton = new JRadioButton(label.getText());
        radioButton.setMnemonic(label.getMnemonic());
        radioButton.setDisplayedMnemonicIndex(label.getMnemonicIndex());
        radioButton.setVerticalTextPosition(SwingConstants.TOP);
        add(radioButton);
        // The group keeps at most one of its buttons selected.
        group.add(radioButton);

        if (icon != null) {
            iconLabel = createIcon(icon);
            add(iconLabel);
        }
    }

    /**
     * Sets the icon displayed by the radio button.
     *
     * @param icon New icon to use
     */
    public void setIcon(Icon icon) {
        this.icon = icon;

        if (iconLabel == null) {
            iconLabel = createIcon(icon);

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.gridy = 2;
            constraints.gridx = 2;
            constraints.fill = GridBagConstraints.NONE;
            constraints.weighty = 1.0;
            constraints.insets = new Insets(3, 0, 0, 0);

            // force no border...
            iconLabel.setBorder(null);
            add(iconLabel, constraints);
        } else {
            iconLabel.setIcon(icon);
        }

        revalidate();
    }

    private JLabel createIcon(Icon icon) {
        JLabel ret = new JLabel(icon, SwingConstants.LEFT) {

            // receive mouse events so they can be forwarded to the radio button
            {
                // Makes processMouseEvent run even when the label has no mouse listeners.
                enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            }

            protected void processMouseEvent(MouseEvent e) {
                // Every mouse event on the icon is replayed on the radio button at (0, 0), a point
                // inside its bounds. Presses and releases on the icon therefore reach the button
                // as if made on it.
                radioButton.dispatchEvent(new MouseEvent(radioButton, e.getID(), e.getWhen(), e.getModifiers(), 0, 0, // x,y
                    e.getClickCount(), e.isPopupTrigger()));
                super.processMouseEvent(e);
            }
        };

        return ret;
    }

    // set the action command to use the underlying radio button
    /**
     * @param value the action command
     */
    public void setActionCommand(String value) {
        // Stored on the inner button, so its ActionEvents carry this command.
        radioButton.setActionCommand(value);
    }

    // set the action command so we can differentiate between the same
    // type of buttons added to different button groups...
    /**
     * @return action command
     */
    public String getActionCommand() {
        return radioButton.getActionCommand();
    }

    // forward all selected set/get calls to the radio button widget
    /**
     * @param selected selected
     */
    public void setSelected(boolean selected) {
        // Through the ButtonGroup, selecting this button deselects the others in the same group.
        radioButton.setSelected(selected);
    }

    /**
     * @return true if selected
     */
    public boolean isSelected() {
        return radioButton.isSelected();
    }

    // forward all background setting calls to each child component
    // of the button...
    /**
     * @see java.awt.Component#setBackground(java.awt.Color)
     */
    public void setBackground(Color c) {
        // The JPanel constructor can call setBackground before init creates the children, hence
        // the null checks. The panel's own background is left unchanged.
        if (radioButton != null) {
            radioButton.setBackground(c);
        }

        if (iconLabel != null) {
            iconLabel.setBackground(c);
        }
    }

    // forward this method down to the icon label component...
    /**
     * @param l the mouse listener
     */
    public void addMouseListener(MouseListener l) {
        // Listeners go to the icon label only. Without an icon they are dropped.
        if (iconLabel != null) {
            iconLabel.addMouseListener(l);
        }
    }

    /**
     * @param l add an action listener
     */
    public void addActionListener(ActionListener l) {
        if (radioButton != null) {
            radioButton.addActionListener(l);
        }
    }

    /**
     * @param l remove an action listener
     */
    public void removeActionListenter(ActionListener l) {
        if (radioButton != null) {
            radioButton.removeActionListener(l);
        }
    }

    /**
     * @return the focusable component
     */
    public Component getFocusableComponent() {
        return radioButton;
    }

    /**
     * Delegate for @see
     * RadioButtonLayout#setVerticalIconPosition(int)
     *
     * @param position move the icon
     */
    public void setVerticalIconPosition(int position) {
        ((RadioButtonLayout) getLayout()).setVerticalIconPosition(position);
        // Re-runs layout so the new setting shows. The cast above fails if the panel's layout was
        // ever replaced.
        revalidate();
    }

    /**
     * Delegate for @see
     * RadioButtonLayout#setIconIndented(boolean)
     *
     * @param b indent the icon
     */
    public void setIconIndented(boolean b) {
        ((RadioButtonLayout) getLayout()).setIconIndented(b);
        revalidate();
    }

}
