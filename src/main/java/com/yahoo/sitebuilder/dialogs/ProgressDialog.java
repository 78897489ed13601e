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
 *  A modal progress dialog.
 */
public class ProgressDialog extends ModalDialog {

    /**
     *  The progress bar that tells how much is done, how much is left.
     */
    JProgressBar progressBar;

    /**
     *  The latest message.  Describes what's currently happening.
     */
    JLabel message;

    /**
     *  Create a progress dialog with the specified parent frame,
     *  using the default message.
     */
    public ProgressDialog(Frame parent) {
        this(parent, Util.msg("import.progress.message"));
    }

    /**
     *  Create a progress dialog with the specified parent dialog,
     *  using the default message.
     */
    public ProgressDialog(Dialog parent) {
        this(parent, Util.msg("import.progress.message"));
    }

    /**
     *  Create a progress dialog with the specified parent frame
     *  and specified message.
     */
    public ProgressDialog(Frame parent, String messageToDisplay) {
        super(parent, Util.msg("import.progress.title"));
        init(messageToDisplay);
    }

    /**
     *  Create a progress dialog with the specified parent dialog
     *  and specified message.
     */
    public ProgressDialog(Dialog parent, String messageToDisplay) {
        super(parent, Util.msg("import.progress.title"));
        init(messageToDisplay);
    }

    /**
     *  Create the dialog, layout bars, etc.
     */
    private void init(String messageToDisplay) {
        // The dialog is not resizable, so the layout below fixes its size once it is packed.
        setResizable(false);
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        // The main message.
        JLabel label = new JLabel(messageToDisplay);
        // One GridBagConstraints is reused for every component. REMAINDER puts each component on
        // its own row, and each later add keeps any setting that is not changed before it.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 6, 6, 6);
        p.add(label, c);

        // The progress bar.
        progressBar = new JProgressBar(0, 100);
        // BOTH stretches the bar across the column. It stays in force for the message label below.
        c.insets = new Insets(3, 6, 0, 6);
        c.fill = GridBagConstraints.BOTH;        
        p.add(progressBar, c);
        
        // Message about what's currently happening.
        message = new JLabel(" ");
        c.insets = new Insets(3, 6, 3, 6);
        // The label starts as a single space so its preferred height is a text line. Pinning
        // minimum, preferred and maximum to 250 wide keeps longer status text from resizing the
        // dialog.
        message.setMinimumSize(new Dimension(250, message.getPreferredSize().height));
        message.setPreferredSize(message.getMinimumSize());
        message.setMaximumSize(message.getMinimumSize());
        p.add(message, c);

        // Cancel button.
        JButton cancel = new JButton(Util.msg("cancel"));
        cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Cancel only disposes the dialog. No flag or callback is set here.
                    dispose();
                }
            });
        c.insets = new Insets(12, 6, 6, 6);
        c.anchor = GridBagConstraints.CENTER;
        // Reset from BOTH so the button keeps its natural size, centred.
        c.fill = GridBagConstraints.NONE;
        p.add(cancel, c);

        // Done.
        getContentPane().add(p);
    }

    /**
     *  Override for the super.setVisible() that gives the
     *  progress bar the focus when the dialog is shown.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            // For a modal dialog, super.setVisible(true) does not return until the dialog closes,
            // so the focus request has to come first.
            progressBar.requestFocus();
        }
        super.setVisible(visible);
    }

    /**
     *  Get the progress bar tracking progress.
     */
    public JProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     *  Get the message label describing the current operation.
     */
    public JLabel getMessage() {
        return message;
    }
}
