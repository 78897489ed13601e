/*
 * Opens the preferences dialog through its action, changes the element-borders and
 * ignore-words-with-digits check boxes and closes it with Cancel or OK, then compares the dialog
 * and the Preferences values. Check boxes are found by their localized label with the mnemonic
 * underscore removed. The test cancels first, then applies the inverted values with OK and checks
 * the backing java.util.prefs store and the reopened dialog, and ends by applying the starting
 * values again.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Dialog;

import javax.swing.JCheckBox;

import org.junit.Test;

/** Edit > Preferences: a general and a spelling setting changed and confirmed with OK are kept; Cancel keeps the old ones. */
public class PreferencesTest {
    /**
     * Message keys of the two check boxes' labels.
     */
    private static final String BORDERS = "preferences.general.element.borders";
    private static final String DIGITS = "spellcheck.options.dialog.option.ignore.words.with.digits";

    @Test
    public void settingChangedWithOkIsKept() throws Exception {
        AppFixture.start();
        // The starting values, written back at the end.
        boolean borders = Preferences.getBoolean(Preferences.KEY_ELEMENT_BORDERS);
        boolean digits = Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_WORDS_WITH_DIGITS);

        Dialog dialog = open();
        assertEquals(borders, box(dialog, BORDERS).isSelected());
        AppFixture.onEdt(() -> box(dialog, BORDERS).doClick());
        AppFixture.onEdt(() -> box(dialog, DIGITS).doClick());
        // Cancel after both clicks must leave both stored values as they were.
        AppFixture.click(dialog, Util.msg("cancel"));
        AppFixture.waitFor("closed", () -> !dialog.isShowing());
        assertEquals(borders, Preferences.getBoolean(Preferences.KEY_ELEMENT_BORDERS));
        assertEquals(digits, Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_WORDS_WITH_DIGITS));

        change(!borders, !digits);
        // The backing store is the user node for the Preferences class's package; sync makes the
        // read below see the committed values.
        java.util.prefs.Preferences store = java.util.prefs.Preferences.userNodeForPackage(Preferences.class);
        store.sync();
        // The borders setting is kept under Page.elementBorders as the bytes of "1" or "0".
        assertEquals(!borders ? "1" : "0", new String(store.getByteArray("Page.elementBorders", null)));
        Dialog again = open();
        assertEquals("shown again", !borders, box(again, BORDERS).isSelected());
        assertEquals(!digits, box(again, DIGITS).isSelected());
        AppFixture.click(again, Util.msg("cancel"));
        AppFixture.waitFor("closed", () -> !again.isShowing());

        change(borders, digits);
    }

    /**
     * Sets both boxes to the given values whatever they showed, presses OK and checks Preferences
     * holds them.
     */
    private static void change(boolean borders, boolean digits) throws Exception {
        Dialog dialog = open();
        AppFixture.onEdt(() -> box(dialog, BORDERS).setSelected(borders));
        AppFixture.onEdt(() -> box(dialog, DIGITS).setSelected(digits));
        AppFixture.click(dialog, Util.msg("ok"));
        AppFixture.waitFor("closed", () -> !dialog.isShowing());
        assertEquals(borders, Preferences.getBoolean(Preferences.KEY_ELEMENT_BORDERS));
        assertEquals(digits, Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_WORDS_WITH_DIGITS));
    }

    private static Dialog open() throws Exception {
        // The dialog is modal, so the action is queued; the title check proves the next dialog is
        // the preferences one.
        AppFixture.later(() -> ApplicationFrame.getInstance().getAction("preferences").actionPerformed(null));
        Dialog dialog = AppFixture.waitForDialog();
        assertEquals(Util.msg("preferences.dialog.title"), dialog.getTitle());
        return dialog;
    }

    private static JCheckBox box(Dialog dialog, String key) {
        String text = Util.msg(key).replace("_", "");
        // The label is the failure message when no check box matches.
        JCheckBox box = AppFixture.find(dialog, JCheckBox.class, b -> text.equals(b.getText()));
        assertNotNull(text, box);
        return box;
    }
}
