package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows the status of an operation, with a progress bar showing the percentage
 * complete (cumulative), and optionally a second progress bar which can be used
 * to report progress on the current file being processed, if applicable.
 * setVisible() is not overrided to show the dialog on the EDT,
 * so it's up to the caller to ensure setVisible is called on the eventThread.
 */
public class CumulativeProgressDialog extends ModalDialog {

    private JProgressBar cumulativeProgressBar;

    private JProgressBar currentFileProgressBar;

    private JLabel currentFileMessage;

    public CumulativeProgressDialog(Frame parent, String title, String message, boolean showBoth) {
        super(parent, title);
        init(message, showBoth);
    }

    public CumulativeProgressDialog(Dialog parent, String title, String message, boolean showBoth) {
        super(parent, title);
        init(message, showBoth);
    }

    private void init(String message, boolean showBoth) {
        setResizable(false);

        JPanel p = new JPanel(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        JLabel label = new JLabel(message);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 6, 6, 6);
        p.add(label, c);

        // Both bars run 0 to 100, so values are percentages.
        cumulativeProgressBar = new JProgressBar(0, 100);

        c.insets = new Insets(3, 6, 3, 6);
        c.fill = GridBagConstraints.BOTH;
        p.add(cumulativeProgressBar, c);
        // Built even when hidden, so getCurrentFileProgressBar never returns null.
        currentFileProgressBar = new JProgressBar(0, 100);
        // No bottom inset keeps the file bar close to the message under it.
        c.insets = new Insets(3, 6, 0, 6);
        // The current file progress bar is only shown when requested.
        if( showBoth ) {
            p.add(currentFileProgressBar, c);
        }
        // The single space gives the label a one-line preferred height. Fixing the width at 250
        // keeps the dialog from resizing as file names change.
        currentFileMessage = new JLabel(" ");
        c.insets = new Insets(3, 6, 3, 6);
        currentFileMessage.setMinimumSize(
                new Dimension(250, currentFileMessage.getPreferredSize().height));
        currentFileMessage.setPreferredSize(currentFileMessage.getMinimumSize());
        currentFileMessage.setMaximumSize(currentFileMessage.getMinimumSize());
        p.add(currentFileMessage, c);

        JButton cancel = new JButton(Util.msg("cancel"));
 
        // Cancel only disposes the dialog; stopping the work is left to the caller.
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        c.insets = new Insets(12, 6, 6, 6);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        p.add(cancel, c);

        getContentPane().add(p);
    }

    public String getCurrentFileText() {
        return currentFileMessage.getText();
    }
 
    public void setCurrentFileText(String text) {
        currentFileMessage.setText(text);
    }
 
    public JProgressBar getCurrentFileProgressBar() {
        return currentFileProgressBar;
    }

    public JProgressBar getCumulativeProgressBar() {
        return cumulativeProgressBar;
    }

    public void setVisible(boolean visible) {
        if( visible ) {
            // Focus goes to the bar before showing so no button starts focused.
            cumulativeProgressBar.requestFocus();
        }
        super.setVisible(visible);
    }
}
