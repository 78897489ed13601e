package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;

import obnotor.ui.JSpellOptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The preferences dialog: one tab each for the general, the look and feel and the spelling
 * preferences. OK applies every tab and closes the dialog; Cancel, Escape or closing the window
 * discards the changes. The tab shown is told it is active, and each tab is disposed when the
 * dialog closes.
 */
public class PreferencesDialog extends ModalDialog {

    private JTabbedPane tabs;

    /** The tabs, in the order they are shown. */
    private List<AbstractPreferencesPanel> panels = new ArrayList<AbstractPreferencesPanel>();

    /** The tab last told it is active, or null. */
    private AbstractPreferencesPanel activePanel;

    private boolean disposed;

    /**
     * Creates the dialog over another dialog, such as the spell checker.
     *
     * @param owner the owner dialog
     * @param selectedTab the class of the tab shown first; null or an unknown class shows the
     *        first tab
     */
    public PreferencesDialog(Dialog owner, Class selectedTab) {
        super(owner, Util.msg("preferences.dialog.title"));
        init(selectedTab);
    }

    /**
     * Creates the dialog over a frame, such as the application frame.
     *
     * @param owner the owner frame
     * @param selectedTab the class of the tab shown first; null or an unknown class shows the
     *        first tab
     */
    public PreferencesDialog(Frame owner, Class selectedTab) {
        super(owner, Util.msg("preferences.dialog.title"));
        init(selectedTab);
    }

    private void init(Class selectedTab) {
        tabs = new JTabbedPane();
        addPanel(Util.msg("preferences.tab.general"), new GeneralPreferencesPanel());
        addPanel(Util.msg("preferences.tab.lookAndFeel"), new LookAndFeelPreferencesPanel());
        addPanel(Util.msg("preferences.tab.spelling"), new JSpellOptions());

        Object selected = getPreferenceTabFor(selectedTab);
        if (selected != null) {
            tabs.setSelectedComponent((Component)selected);
        }
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                activate((AbstractPreferencesPanel)tabs.getSelectedComponent());
            }
        });

        getContentPane().setLayout(new BorderLayout());
        tabs.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
        getContentPane().add(tabs, BorderLayout.CENTER);

        OKCancelButtonPanel buttons = new OKCancelButtonPanel(this, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                apply();
                dispose();
            }
        });
        buttons.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // Closing the window discards the changes like Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                activate((AbstractPreferencesPanel)tabs.getSelectedComponent());
            }
        });
    }

    private void addPanel(String title, AbstractPreferencesPanel panel) {
        panels.add(panel);
        tabs.addTab(title, panel);
    }

    /**
     * Returns the tab that is an instance of the given class, such as JSpellOptions.class, or null
     * if there is none.
     *
     * @param type the class of the tab
     * @return the tab, an AbstractPreferencesPanel
     */
    public Object getPreferenceTabFor(Class type) {
        if (type != null) {
            for (AbstractPreferencesPanel panel : panels) {
                if (type.isInstance(panel)) {
                    return panel;
                }
            }
        }
        return null;
    }

    /**
     * Tells the previously active tab it is hidden and the given tab it is shown.
     */
    private void activate(AbstractPreferencesPanel panel) {
        if (panel == activePanel) {
            return;
        }
        if (activePanel != null) {
            activePanel.setActive(false);
        }
        activePanel = panel;
        if (activePanel != null) {
            activePanel.setActive(true);
        }
    }

    /**
     * Applies every tab, in tab order.
     */
    private void apply() {
        for (AbstractPreferencesPanel panel : panels) {
            panel.apply();
        }
    }

    /**
     * Closes the dialog. The first call also deactivates the shown tab and disposes every tab.
     */
    public void dispose() {
        if (!disposed) {
            disposed = true;
            activate(null);
            for (AbstractPreferencesPanel panel : panels) {
                panel.dispose();
            }
        }
        super.dispose();
    }
}
