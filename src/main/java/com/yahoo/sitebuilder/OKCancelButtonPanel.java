package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.CancelAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * The OK, Cancel and optional Help buttons at the foot of a dialog, in that order.
 * <p>
 * OK runs the listener given to the constructor, which decides whether to close the dialog, and
 * is the dialog's default button, so Enter presses it. Cancel disposes the dialog unless
 * {@link #setCancelAction} says otherwise; Escape presses it. Help opens the help topic given to
 * the constructor. Further buttons can be inserted with {@link #addButton(JButton, int)}, and
 * the panel can be turned vertical with {@link #setOrientation(int)}.
 */
public class OKCancelButtonPanel extends ButtonPanel {
    private static final String ESCAPE_KEY = "OKCancelButtonPanel.cancel";

    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private CancelAction cancelAction;

    /**
     * Creates OK and Cancel buttons.
     *
     * @param dialog the dialog the buttons close
     * @param okListener called when OK is pressed
     */
    public OKCancelButtonPanel(JDialog dialog, ActionListener okListener) {
        this(dialog, okListener, null);
    }

    /**
     * Creates OK, Cancel and Help buttons.
     *
     * @param dialog the dialog the buttons close
     * @param okListener called when OK is pressed
     * @param helpTopic the help topic id the Help button shows; null or empty gives no Help
     *                  button
     */
    public OKCancelButtonPanel(JDialog dialog, ActionListener okListener, String helpTopic) {
        okButton = new JButton();
        LabelInfo.configureButton(okButton, Util.msg("ok.mnemonic"));
        if (okListener != null)
            okButton.addActionListener(okListener);
        addButton(okButton);

        cancelAction = new CancelAction(dialog);
        cancelButton = new JButton(cancelAction);
        LabelInfo.configureButton(cancelButton, Util.msg("cancel.mnemonic"));
        addButton(cancelButton);

        if (helpTopic != null && helpTopic.length() > 0) {
            helpButton = createHelpButton(helpTopic);
            addButton(helpButton);
        }

        JRootPane rootPane = dialog.getRootPane();
        rootPane.setDefaultButton(okButton);
        // Escape clicks the Cancel button rather than running the cancel action directly, so it
        // also runs an action a caller put on the button and any listener added to it.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke("ESCAPE"), ESCAPE_KEY);
        rootPane.getActionMap().put(ESCAPE_KEY, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (cancelButton.isEnabled())
                    cancelButton.doClick();
            }
        });
    }

    private static JButton createHelpButton(final String helpTopic) {
        final JButton result = new JButton();
        LabelInfo.configureButton(result, Util.msg("help.mnemonic"));
        CSH.setHelpIDString(result, helpTopic);
        result.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The help system is looked up only when help is asked for.
                HelpBroker broker = ApplicationFrame.getHelpBroker();
                broker.enableHelp(result, helpTopic, ApplicationFrame.getHelpSet());
                new CSH.DisplayHelpFromSource(broker).actionPerformed(e);
            }
        });
        return result;
    }

    public JButton getOKButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    /**
     * Returns the Help button, or null when the panel was made without a help topic.
     */
    public Component getHelpButton() {
        return helpButton;
    }

    /**
     * Sets what Cancel does to the dialog, with the close-operation codes of
     * {@link WindowConstants}: DISPOSE_ON_CLOSE (2, the default; JOptionPane.CANCEL_OPTION has
     * the same value), HIDE_ON_CLOSE (1) or DO_NOTHING_ON_CLOSE (0).
     *
     * @throws IllegalArgumentException for any other value
     */
    public void setCancelAction(int closeOperation) {
        switch (closeOperation) {
            case WindowConstants.DISPOSE_ON_CLOSE:
                cancelAction.setCancelAction(CancelAction.DISPOSE);
                break;
            case WindowConstants.HIDE_ON_CLOSE:
                cancelAction.setCancelAction(CancelAction.HIDE);
                break;
            case WindowConstants.DO_NOTHING_ON_CLOSE:
                cancelAction.setCancelAction(CancelAction.DO_NOTHING);
                break;
            default:
                throw new IllegalArgumentException("unsupported cancel action: " + closeOperation);
        }
    }
}
