/*
 * Builds and shows the about dialog: a title row with the large application icon, a separator, a
 * credits panel that scrolls slowly inside a viewport, and an OK button. A Swing timer moves the
 * viewport, and the dialog's addNotify and removeNotify start and stop it, so scrolling runs only
 * while the dialog is displayed. Credit rows are read from numbered resource keys until the first
 * missing title. The Escape key and the OK button share one cancel action.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * Action to bring up the about box.
 */
public class AboutAction extends AbstractAction {

    // --- INSTANCE MEMBERS ---

    /**
     * Creates a new AboutAction.
     *
     * @param window  The application frame
     */
    public AboutAction(SiteBuilderWindow window, String action) {
        super(window, action);
    }

    /**
     * Displays the about dialog.
     * 
     * @param event  The action event
     */
    public void actionPerformed(ActionEvent event) {
        final JPanel credits = new JPanel(new GridBagLayout());
        final JViewport viewport = new JViewport();
        // Every 70 ms the view moves down one pixel, about 14 pixels a second; once the position
        // passes the credits panel's height it wraps back to the top.
        final Timer scrollTimer = new Timer(70, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Point p = viewport.getViewPosition();
                if (p.y > credits.getHeight()) {
                    p.y = 0;
                } else {
                    p.y += 1;
                }
                viewport.setViewPosition(p);
            }
        });

        ModalDialog aboutDialog = new ModalDialog(ApplicationFrame.getInstance(), Util.msg("about.dialog.title")) {
            // The timer starts only after super.addNotify has created the dialog's native peer,
            // and stops before removal so it does not keep moving a closed viewport.
            public void addNotify() {
                super.addNotify();
                scrollTimer.start();
            }

            public void removeNotify() {
                scrollTimer.stop();
                super.removeNotify();
            }
        };
        Container pane = aboutDialog.getContentPane();
        pane.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        JPanel titlePanel = new JPanel(new GridBagLayout());
        c.insets = new Insets(6, 40, 6, 6);
        c.anchor = GridBagConstraints.NORTHWEST;
        titlePanel.add(new JLabel(new ImageIcon(Util.getImage(Util.msg("application.icon.large")))), c);
        AdvancedLabel title = new AdvancedLabel(Util.msg("about.dialog.application.title"));
        title.setAntialiased(true);
        c.insets = new Insets(6, 6, 6, 40);
        titlePanel.add(title, c);
        c.insets = new Insets(0, 0, 0, 0);
        // REMAINDER ends the row, so the separator and the viewport each sit on their own row
        // below the title panel.
        c.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(titlePanel, c);

        c.insets = new Insets(3, 6, 3, 6);
        pane.add(new JSeparator(), c);

        // The spacer also picks up the 3/6 insets set for the separator. At view position 0 it
        // fills the whole viewport, so the credits start below the visible area and scroll up into
        // view.
        c.gridwidth = GridBagConstraints.REMAINDER;
        JPanel spacer = new JPanel();
        spacer.setMinimumSize(new Dimension(0, 125));
        spacer.setPreferredSize(spacer.getMinimumSize());
        credits.add(spacer, c);

        // The loop stops at the first index with no title. For example, titles 1 to 3 give three
        // rows. Each found title needs a matching text key, which is read with msg rather than
        // optMsg.
        for (int i = 1; ; i++) {
            String text = Util.optMsg("about.dialog." + i + ".title");
            if (text == null) {
                break;
            }
            // The first row gets no top inset because it sits directly under the spacer.
            c.insets = new Insets(i != 1 ? 6 : 0, 40, 6, 6);
            c.gridwidth = 1;
            JLabel tag = new JLabel(text);
            credits.add(tag, c);

            c.insets = new Insets(i != 1 ? 6 : 0, 6, 6, 40);
            c.gridwidth = GridBagConstraints.REMAINDER;
            credits.add(Util.createEditorPane(Util.msg("about.dialog." + i + ".text")), c);
        }

        viewport.setView(credits);
        // The viewport is as wide as the credits and as tall as the spacer (125), so only one
        // spacer height of credits shows at a time.
        viewport.setPreferredSize(new Dimension(credits.getPreferredSize().width, spacer.getPreferredSize().height));

        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;

        pane.add(viewport, c);

        final Action cancelAction = new CancelAction(aboutDialog);

        JRootPane rootPane = aboutDialog.getRootPane();
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever component has focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel"); //NOI18N
        rootPane.getActionMap().put("cancel", cancelAction); //NOI18N

        JButton ok = new JButton(Util.msg("ok"));
        ok.addActionListener(cancelAction);
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(12, 6, 6, 6);
        // Fill is reset so OK keeps its preferred size; the weights of 1.0 set for the viewport
        // still apply to it.
        c.fill = GridBagConstraints.NONE;
        pane.add(ok, c);
        rootPane.setDefaultButton(ok);

        aboutDialog.setVisible(true);
    }
}
