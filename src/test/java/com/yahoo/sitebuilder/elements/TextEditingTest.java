/*
 * Types into a new text, formats all of it with the edit actions and compares the published HTML
 * with the expected markup. It then switches to a roman numbered list and exercises copy, paste
 * and cut. The helper type posts keys to the system event queue, so they reach whichever component
 * holds the focus, and chooseColor answers each modal colour chooser with a given colour.
 */
package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;

import java.awt.Color;
import java.awt.Dialog;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.UIManager;

import org.junit.Test;

/** Text inserted, typed, formatted and cut/copied/pasted; the published HTML carries the formatting. */
public class TextEditingTest {
    @Test(timeout = 150000)
    public void insertEditFormatText() throws Exception {
        Page page = PageFixture.blankPage();
        PageFixture.run("insertText");
        TextElement text = AppFixture.onEdt(() -> (TextElement) page.getSelectedElements()[0]);
        // typed at once into the new text (the keys go where the focus is), then all of it selected
        PageFixture.idle();
        // Needed because type posts keys with no target; sent before the text pane has the focus,
        // they would land elsewhere.
        AppFixture.waitFor("the focus in the new text", () -> java.awt.KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getFocusOwner() == text.getTextPane());
        type("Hello world");
        String typed = AppFixture.onEdt(() -> text.getText());
        assertTrue(typed, typed.contains("Hello world"));
        AppFixture.onEdt(() -> text.selectAll());
        PageFixture.run("bold");
        PageFixture.run("italic");
        PageFixture.run("underline");
        chooseColor("textColor", Color.RED);
        chooseColor("textBackground", Color.YELLOW);
        PageFixture.run("alignCenter");
        PageFixture.run("bulletedList");
        String html = PageFixture.html(page);
        // The expected markup fixes the nesting order: list item, then font colour, then bold,
        // italic and underline around the text.
        assertTrue(html, html.contains("<ul type=\"disc\" style=\"margin:0px 0px 0px 40px;padding:0px\">"
                + "<li><font color=\"#ff0000\"><b><i><u>Hello world</u></i></b></font></li></ul>"));
        assertTrue(html, html.contains("align=\"center\""));
        // Color.YELLOW is red 255, green 255, blue 0, published as #FFFF00.
        assertTrue(html, html.contains("bgcolor=\"#FFFF00\""));

        PageFixture.run("removeTextBackground");
        PageFixture.run("numberedList");
        PageFixture.runLater("listProperties");
        Dialog list = AppFixture.waitForDialog();
        String roman = Util.msg("list.properties.type.I");
        AppFixture.onEdt(() -> {
            JComboBox<?> type = AppFixture.find(list, JComboBox.class, c -> true);
            // Picks the item whose text matches the bundle's label; with no match, the selection
            // stays as it was.
            for (int i = 0; i < type.getItemCount(); i++) {
                if (String.valueOf(type.getItemAt(i)).equals(roman)) {
                    type.setSelectedIndex(i);
                }
            }
        });
        AppFixture.click(list, Util.msg("ok"));
        html = PageFixture.html(page);
        assertTrue(html, html.contains("<ol type=\"I\""));
        assertFalse(html, html.contains("bgcolor=\"#FFFF00\""));

        // copy all, paste at the end; then cut all
        AppFixture.onEdt(() -> text.setEditMode(false));
        PageFixture.run("textCopy");
        AppFixture.onEdt(() -> {
            text.setEditMode(true);
            // The caret goes to the end of the document so the paste appends, leaving the two
            // copies run together with no space.
            text.getTextPane().setCaretPosition(text.getDocument().getLength());
        });
        PageFixture.run("textPaste");
        assertTrue(text.getText(), text.getText().contains("Hello worldHello world"));
        AppFixture.onEdt(() -> text.setEditMode(false));
        // Out of edit mode, cut takes the whole text, so no Hello remains.
        PageFixture.run("textCut");
        assertFalse(text.getText(), text.getText().contains("Hello"));
        PageFixture.close(page);
    }

    /** Types the characters as the keyboard does: key events the focus manager hands to the focus owner. */
    static void type(String chars) throws Exception {
        java.awt.EventQueue queue = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue();
        for (char c : chars.toCharArray()) {
            // KEY_TYPED events carry only the character, so the key code is VK_UNDEFINED and no
            // modifiers are set.
            queue.postEvent(new java.awt.event.KeyEvent(com.yahoo.sitebuilder.ApplicationFrame.getInstance(),
                    java.awt.event.KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_UNDEFINED, c));
        }
        // The empty task is queued after the keys, so once it has run they have been handled.
        AppFixture.onEdt(() -> { });
    }

    /** Runs the colour action and answers its colour chooser with the colour. */
    static void chooseColor(String key, Color color) throws Exception {
        // Run later because the chooser is modal; the OK label comes from the look and feel, so
        // the click matches the button in any locale.
        PageFixture.runLater(key);
        Dialog d = AppFixture.waitForDialog();
        AppFixture.onEdt(() -> AppFixture.find(d, JColorChooser.class, c -> true).setColor(color));
        AppFixture.click(d, UIManager.getString("ColorChooser.okText"));
        AppFixture.waitFor("colour chooser closed", () -> !d.isShowing());
    }
}
