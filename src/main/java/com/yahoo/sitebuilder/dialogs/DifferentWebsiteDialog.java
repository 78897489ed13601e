/*
 * Shows a warning with the caller's panel and three buttons: Yes, No and one that signs in as the
 * given user. The static show methods build the dialog, show it and return resultCode once show
 * returns. The result is true when the user picks Yes, or after the sign-in run when
 * Util.getCookies returns a non-null value. It stays false for No, Escape or closing the window.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ButtonPanel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.SignInAction;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Warning dialog that lets the user proceed, cancel, or sign in
 * as a different user.
 */
public class DifferentWebsiteDialog extends ModalDialog {

    private boolean result = false;
    /**
     * The answer read by both show methods; the Yes action and a sign-in that leaves cookies set
     * it to true.
     */
    private final boolean[] resultCode = new boolean[] { false };
    
    protected DifferentWebsiteDialog(Frame parent, JComponent panel, final String userId) {
        super(parent, Util.msg("warning"));
        init(panel, userId);
    }

    protected DifferentWebsiteDialog(Dialog parent, JComponent panel, final String userId) {
        super(parent, Util.msg("warning"));
        init(panel, userId);
    }

    /**
     * The icon and the panel each span two rows side by side. Setting gridx to 0 with a relative
     * gridy then puts the button row below them, spanning both columns.
     */
    @SuppressWarnings("serial")
    private void init(JComponent panel, final String userId) {
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.insets = new Insets(6, 6, 6, 6);

        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridheight = 2;

        getContentPane().add(new JLabel(UIManager.getIcon("OptionPane.warningIcon")), c);
        getContentPane().add(panel, c);

        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;

        // The same action serves the No button and the Escape key, so both just close the dialog
        // with the result left false.
        Action cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        JButton cancel = new JButton(cancelAction);
        cancel.setText( Util.msg("no") );

        // Sign-in runs on its own thread, so the event thread is not held while it runs. Non-null
        // cookies afterwards count as a successful sign-in, and the dialog closes in either case.
        JButton changeUser = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Thread thread = new Thread(ApplicationFrame.THREAD_GROUP, "SignIn") {
                    public void run() {
                        SignInAction signInAction = (SignInAction) Util.getAction( ApplicationFrame.getInstance(), "signIn" );
                        signInAction.doSignIn(false, userId);
                        if (Util.getCookies() != null) {
                            resultCode[0] = true;
                        }
                        DifferentWebsiteDialog.this.dispose();
                    }
                };
                thread.start();
            }
        });
        // One message string gives the button its text, its mnemonic key and the index of the
        // underlined letter.
        LabelInfo labelInfo = LabelInfo.parse(Util.msg("store.change.user.to.name"));
        changeUser.setText(labelInfo.getText());
        changeUser.setMnemonic(labelInfo.getMnemonic());
        changeUser.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());

        JButton proceed = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                resultCode[0] =  true;
                dispose();
            }
        });
        proceed.setText(Util.msg("yes"));

        // Buttons are added in the order Yes, No, change user.
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.addButton(proceed);
        buttonPanel.addButton(cancel);
        buttonPanel.addButton(changeUser);

        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 2;
        c.weightx = 1.0;

        c.anchor = Util.getButtonAlignment();
        getContentPane().add(buttonPanel, c);

        // Any Escape binding already on the root pane is removed first, then Escape is bound
        // window-wide to the cancel action.
        JRootPane rootPane = getRootPane();
        KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
        Util.removeKeyStroke(rootPane, escape);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "cancel");
        rootPane.getActionMap().put("cancel", cancelAction);
    }

    public static boolean show(Frame parent, JComponent panel, String userId) {
        DifferentWebsiteDialog dialog = new DifferentWebsiteDialog( parent, panel, userId );
        dialog.show();
        return dialog.resultCode[0];
    }

    public static boolean show( Dialog parent, JComponent panel, String userId ) {
        DifferentWebsiteDialog dialog = new DifferentWebsiteDialog( parent, panel, userId );
        dialog.show();
        return dialog.resultCode[0];
    }
}
