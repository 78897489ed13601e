/*
 * A button meant to sit inside a JOptionPane. Its label string is parsed by LabelInfo into text
 * and mnemonic. Its preferred size is the largest natural size among all OptionPaneButtons in the
 * enclosing option pane, so a row of them comes out uniform. Clicking it stores the button itself
 * as the pane's value and disposes the enclosing window. Subclasses change the click behavior by
 * overriding createActionListener, which the constructor calls.
 */
package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class OptionPaneButton extends JButton {
    /** Creates a new option pane button from a label with an optional mnemonic */
    public OptionPaneButton(String labelString) {
        LabelInfo info = LabelInfo.parse(labelString);
        setText(info.getText());
        setMnemonic(info.getMnemonic());
        setDisplayedMnemonicIndex(info.getMnemonicIndex());
        addActionListener(createActionListener());
    }

    private Dimension maxSize(Component comp) {
        return maxSize(comp, new Dimension(0, 0));
    }

    /**
     * Walks the component tree depth-first, raising max to the larger width and height of each
     * OptionPaneButton's natural size. Max is changed in place and returned. For example, buttons
     * of 60x20 and 80x18 give 80x20.
     */
    private Dimension maxSize(Component comp, Dimension max) {
        if (comp instanceof OptionPaneButton) {
            OptionPaneButton b = (OptionPaneButton) comp;
            Dimension natural = b.getNaturalPreferredSize();
            max.width = Math.max(natural.width, max.width);
            max.height = Math.max(natural.height, max.height);
        }

        if (comp instanceof Container) {
            Container container = (Container) comp;
            for (int i = 0; i < container.getComponentCount(); i++) {
                max = maxSize(container.getComponent(i), max);
            }
        }

        return max;
    }

    @Override
    public Dimension getPreferredSize() {
        // Sizes come from getNaturalPreferredSize, so measuring siblings does not recurse back
        // into this method. With no option pane ancestor, parent is null and maxSize returns 0 by
        // 0.
        JOptionPane parent = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, this);
        return maxSize(parent);
    }

    public Dimension getNaturalPreferredSize() {
        return super.getPreferredSize();
    }

    @Override
    public ActionListener createActionListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Set the value to myself and close the dialog.
                JOptionPane parent = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, OptionPaneButton.this);
                parent.setValue(OptionPaneButton.this);
                ((Window) SwingUtilities.getAncestorOfClass(Window.class, OptionPaneButton.this)).dispose();
            }
        };
    }
}
