/*
 * Shows a modal "please wait" message with a Cancel button and tells registered listeners when the
 * user cancels. Clicking Cancel disposes the dialog and then fires the button's event. Closing the
 * window fires a new event whose source is the dialog, with id 0 and an empty command. setVisible
 * and dispose both run through Util.invokeAndWait, and a shared disposed flag makes a dispose that
 * runs before a pending show cancel that show.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.Util;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

public class PleaseWaitDialog extends ModalDialog {
    private List<ActionListener> actionListeners = new ArrayList<ActionListener>();
    /**
     * Set by dispose and cleared when it cancels a show, so only the next show after a dispose is
     * skipped.
     */
    private boolean disposed;

    public PleaseWaitDialog(Frame parent, String title, String message) {
        super(parent, title);
        init(message);
    }

    public PleaseWaitDialog(Dialog parent, String title, String message) {
        super(parent, title);
        init(message);
    }

    private void init(String message) {
        setResizable(false);
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(6, 6, 6, 6);
        pane.add(new JLabel(message), c);

        c.insets = new Insets(6, 6, 3, 6);
        JButton cancelButton = new JButton(Util.msg("cancel"));
        cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog is disposed before listeners hear of it, so they act on a closed
                    // dialog.
                    dispose();
                    fireActionEvent(e);
                }
            });

        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    fireActionEvent(new ActionEvent(PleaseWaitDialog.this, 0, ""));
                }
            });
        pane.add(cancelButton, c);
    }

    public void setVisible(final boolean visible) {
        Util.invokeAndWait(new Runnable() {
                public void run() {
                    // Checked only with assertions enabled: when showing, the parent must be the
                    // active window. Checked on the event thread, after the shows and disposes
                    // queued before this one.
                    assert !visible || getParent() == Util.getActiveWindow() : "active window is " + Util.getActiveWindow() + ", but trying to show with parent " + getParent();
                    if (visible) {
                        // a dispose before showing cancels this show
                        if (!disposed) {
                            PleaseWaitDialog.super.setVisible(visible);
                        } else {
                            // The flag is cleared, so a later show after this skipped one goes
                            // through.
                            disposed = false;
                        }
                    } else {
                        PleaseWaitDialog.super.setVisible(visible);
                    }
                }
            }
        );
    }

    public void dispose() {
        Util.invokeAndWait(new Runnable() {
                public void run() {
                    // The flag is set before the real dispose, so a show that runs next on the
                    // event thread sees it and is skipped.
                    disposed = true;
                    PleaseWaitDialog.super.dispose();
                }
            }
        );
    }

    public void addActionListener(ActionListener l) {
        actionListeners.add(l);
    }

    public void removeActionListener(ActionListener l) {
        actionListeners.remove(l);
    }

    protected void fireActionEvent(ActionEvent e) {
        // The size is read again on each pass, so a listener added during firing is also called.
        // Listeners run on whichever thread fires; for the Cancel button that is the event thread.
        for (int i = 0; i < actionListeners.size(); i++) {
            ((ActionListener)actionListeners.get(i)).actionPerformed(e);
        }
    }
}
