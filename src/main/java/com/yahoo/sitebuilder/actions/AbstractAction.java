package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Abstract base class for SiteBuilder actions.
 */
public abstract class AbstractAction extends javax.swing.AbstractAction {

    // --- CLASS MEMBERS ---

    /** Action attribute for specifying the short name of the action. */
    public static String SHORT_NAME = "Short Name"; //NOI18N

    /** Action attribute for specifying the mnemonic index of the action. */
    public static String MNEMONIC_INDEX = "Mnemonic Index"; //NOI18N

    /** Action data flavour. Use in drag and drop to transfer action data. */
    public static DataFlavor ACTION_DATA_FLAVOR = ObjectTransferable.getDataFlavor(Action.class);

    /** Default key modifier for menu shortcuts (control | command). */
    private static String shortcutKey;

    static {
        // Turns the platform's menu shortcut mask into the modifier word that
        // KeyStroke.getKeyStroke parses. Any mask not listed here falls back to "control".
        switch (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) {
            case Event.SHIFT_MASK:
                shortcutKey = "shift"; //NOI18N
                break;
            case Event.CTRL_MASK:
                shortcutKey = "control"; //NOI18N
                break;
            case Event.META_MASK:
                shortcutKey = "meta"; //NOI18N
                break;
            case Event.ALT_MASK:
                shortcutKey = "alt"; //NOI18N
                break;
            default:
                shortcutKey = "control"; //NOI18N
        }
    }

    // --- INSTANCE MEMBERS ---

    /** The application frame. */
    protected SiteBuilderWindow window;

    /**
     * Creates a new SiteBuilder action and automatically retrieves the
     * action's attributes from the application resource file.
     *
     * @param window The application frame
     * @param action The action ID
     */
    public AbstractAction(SiteBuilderWindow window, String action) {
        this.window = window;
        // The name resource is required and every other resource is optional. The label text,
        // mnemonic and mnemonic index all come from parsing this one string.
        String name = Util.msg("action." + action + ".name");
        LabelInfo labelInfo = LabelInfo.parse(name);
        putValue(NAME, labelInfo.getText());
        putValue(SHORT_NAME, Util.optMsg("action." + action + ".short.name")); //NOI18N
        putValue(MNEMONIC_KEY, new Integer(labelInfo.getMnemonic()));
        putValue(MNEMONIC_INDEX, new Integer(labelInfo.getMnemonicIndex()));

        // Append correct menu shortcut based on the platform
        String accelerator = Util.optMsg("action." + action + ".keystroke"); //NOI18N
        // With no keystroke resource, null reaches KeyStroke.getKeyStroke, which returns null, so
        // the action gets no accelerator.
        if (accelerator != null) {
            accelerator = Util.changestr("<menu>", accelerator, shortcutKey); //NOI18N
        }
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(accelerator));

        String tooltip = Util.optMsg("action." + action + ".tooltip"); //NOI18N
        // The fallback is the parsed label text, not the raw name resource.
        if (tooltip == null) {
            tooltip = labelInfo.getText();
        }
        putValue(SHORT_DESCRIPTION, tooltip);

        putValue(LONG_DESCRIPTION, Util.optMsg("action." + action + ".description")); //NOI18N

        String icon = Util.optMsg("action." + action + ".icon"); //NOI18N
        // SMALL_ICON is set only when an icon resource exists.
        if (icon != null) {
            putValue(SMALL_ICON, Util.getIcon(icon));
        }
    }
}
