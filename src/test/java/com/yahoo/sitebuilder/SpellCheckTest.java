/*
 * Exercises spell checking from pages: misspelled words are replaced or learned into the personal
 * dictionary, a site check covers open and saved pages, and a text check is limited to the
 * selected text element. Other tests cover the repeated-word option and the dictionary editor.
 * Each test makes a new site and blank page, inserts text elements, queues an action by its key
 * and waits for the JSpellDialog. It reads the dialog's state from its text fields: status,
 * flagged word and replacement. A check ends with a message that closeDoneMessage answers. After
 * each test any spelling dialog still showing is disposed, and the open pages are removed without
 * saving.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import com.yahoo.sitebuilder.dialogs.PreferencesDialog;
import com.yahoo.sitebuilder.site.Site;

import obnotor.engine.SpellChecker;
import obnotor.ui.JSpellDialog;
import obnotor.ui.JSpellDictEdit;

import org.junit.After;
import org.junit.Test;

/** Spell check a page, the site, a text; spelling options; personal dictionary. */
public class SpellCheckTest {

    @Test
    public void pageReplaceAndAddToPersonalDictionary() throws Exception {
        Page page = blankPage();
        TextElement text = insertText(page, "This is a speling test.");

        run("spellCheckPage");
        JSpellDialog dialog = spellDialog();
        waitForWord(dialog, "speling");
        List<Object> suggestions = suggestions(dialog);
        assertTrue(suggestions.toString(), suggestions.contains("spelling"));
        // Index 2 is the replacement field; after the word is flagged it already holds the
        // correction to apply.
        assertEquals("spelling", fields(dialog).get(2).getText());
        AppFixture.click(dialog, Util.msg("spellcheck.dialog.replace.button.label"));
        closeDoneMessage(dialog);
        // trim drops any whitespace the text pane puts around the element's text.
        assertEquals("This is a spelling test.", AppFixture.onEdt(() -> text.getTextPane().getText()).trim());

        // The word gets a suffix from nanoTime: the remainder below 1000000 written in base 26,
        // with each digit replaced by x, so only letters remain. For example, 123 is 4j in base 26
        // and becomes xj, giving flibbertyxj. A word learned in an earlier run would no longer be
        // flagged, so a fresh suffix keeps it unknown.
        String word = "flibberty" + Long.toString(System.nanoTime() % 1000000, 26).replaceAll("[0-9]", "x");
        AppFixture.onEdt(() -> text.setText("Our " + word + " works."));
        run("spellCheckPage");
        dialog = spellDialog();
        waitForWord(dialog, word);
        AppFixture.click(dialog, Util.msg("spellcheck.dialog.learn.button.label"));
        closeDoneMessage(dialog);
        // The learned word must appear in the personal dictionary file under the user's home
        // folder.
        File personal = new File(System.getProperty("user.home"), ".siteeditor/.spell/en.tdi");
        assertTrue(new String(Files.readAllBytes(personal.toPath()), StandardCharsets.UTF_8)
                .contains(word));

        // A third check goes straight to the done message because the learned word is no longer
        // flagged.
        run("spellCheckPage");
        closeDoneMessage(spellDialog());
    }

    @Test
    public void siteChecksOpenAndClosedPages() throws Exception {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        Page two = blankPage();
        insertText(two, "Second wrod here.");
        // The unnamed page is saved through the save.as question, answered Yes.
        run("savePage");
        Window ask = AppFixture.waitForWindow(w -> w instanceof java.awt.Dialog
                && Util.msg("save.as").equals(((java.awt.Dialog) w).getTitle()), 30000);
        AppFixture.click((Container) ask, "Yes");
        // The saved page is the site's index.html, read later to see the site check's change.
        File twoFile = new File(Site.getActiveSite().getLocalPath(), "index.html");
        AppFixture.waitFor("second page saved", () -> new String(readFile(twoFile)).contains("Second wrod here."));
        // The flag is cleared so closePage asks nothing; the saved file still holds the
        // misspelling.
        AppFixture.onEdt(() -> two.setModifiedSinceLastSave(false));
        run("closePage");
        AppFixture.waitFor("second page closed", () -> frame.getOpenPages().length == 0);
        run("newPageWithoutTemplate");
        AppFixture.waitFor("first page", () -> frame.getActivePage() != null);
        Page one = frame.getActivePage();
        TextElement first = insertText(one, "First pgae here.");

        // The site check flags the open page's word first and then the closed page's word, in that
        // order.
        run("spellCheckSite");
        JSpellDialog dialog = spellDialog();
        waitForWord(dialog, "pgae");
        AppFixture.click(dialog, Util.msg("spellcheck.dialog.replace.button.label"));
        waitForWord(dialog, "wrod");
        AppFixture.click(dialog, Util.msg("spellcheck.dialog.replace.button.label"));
        closeDoneMessage(dialog);
        assertEquals("First page here.", AppFixture.onEdt(() -> first.getTextPane().getText()).trim());
        AppFixture.waitFor("second page closed", () -> frame.getActivePage() == one && frame.getOpenPages().length == 1);
        // The closed page was opened for its check and closed again, and its replacement was saved
        // back into index.html.
        AppFixture.waitFor("second page saved", () -> new String(readFile(twoFile)).contains("Second word here."));
    }

    @Test
    public void textChecksTheSelectedElementOnly() throws Exception {
        Page page = blankPage();
        TextElement other = insertText(page, "Alpha mistaek here.");
        TextElement text = insertText(page, "Beta errror here.");
        // insertText leaves the new element selected. The wait also needs spellCheckText enabled,
        // because that action depends on the selection.
        AppFixture.waitFor("only the new text selected", () -> page.getSelectedElements().length == 1
                && page.getSelectedElements()[0] == text && ApplicationFrame.getInstance().getAction("spellCheckText").isEnabled());
        run("spellCheckText");
        JSpellDialog dialog = spellDialog();
        waitForWord(dialog, "errror");
        AppFixture.click(dialog, Util.msg("spellcheck.dialog.replace.button.label"));
        closeDoneMessage(dialog);
        assertEquals("Beta error here.", AppFixture.onEdt(() -> text.getTextPane().getText()).trim());
        // The other element keeps its misspelling, which shows that only the selected text was
        // checked.
        assertEquals("Alpha mistaek here.", AppFixture.onEdt(() -> other.getTextPane().getText()).trim());
    }

    @Test
    public void optionsAndDictionaryEditorChangeWhatIsChecked() throws Exception {
        Page page = blankPage();
        TextElement text = insertText(page, "Say it it twice.");
        // Repeated words must be reported at first, so the option is turned off here; the finally
        // block turns it off again.
        SpellChecker.setIgnoreDuplicates(false);
        try {
            // Options, from the spelling dialog: repeated words no longer reported.
            run("spellCheckPage");
            JSpellDialog dialog = spellDialog();
            // Field 0 is the status line, which starts with the duplicate-word message while "it
            // it" is flagged.
            AppFixture.waitFor("repeat reported", () -> fields(dialog).get(0).getText()
                    .startsWith(Util.msg("spellcheck.dialog.message.duplicate.word")));
            // The options button opens a modal dialog, so its click is queued instead of run on
            // the test thread.
            clickLater(dialog, Util.msg("spellcheck.dialog.options.button.label"));
            Window prefs = AppFixture.waitForWindow(w -> w instanceof PreferencesDialog, 30000);
            // The check box is matched by the label text that LabelInfo.parse gives for the
            // option's message.
            JCheckBox repeats = AppFixture.find(prefs, JCheckBox.class, b -> b.getText().equals(
                    LabelInfo.parse(Util.msg("spellcheck.options.dialog.option.ignore.duplicates")).getText()));
            AppFixture.onEdt(() -> repeats.setSelected(true));
            clickLater(prefs, LabelInfo.parse(Util.msg("ok.mnemonic")).getText());
            // With repeats ignored, the running check has nothing left to flag and ends with the
            // done message.
            closeDoneMessage(dialog);
            run("spellCheckPage");
            closeDoneMessage(spellDialog());

            // Dictionary editor: a word added to the personal dictionary, then removed there.
            String word = "zorbleq" + Long.toString(System.nanoTime() % 1000000, 26).replaceAll("[0-9]", "x");
            AppFixture.onEdt(() -> text.setText("Words like " + word + " stay. Also blorfnik."));
            run("spellCheckPage");
            JSpellDialog second = spellDialog();
            waitForWord(second, word);
            AppFixture.click(second, Util.msg("spellcheck.dialog.learn.button.label"));
            // After learning the word, the check moves on to the second unknown word and stays
            // open there.
            waitForWord(second, "blorfnik");
            clickLater(second, Util.msg("spellcheck.dialog.dictionaries.button.label"));
            Window editor = AppFixture.waitForWindow(w -> w instanceof JSpellDictEdit, 30000);
            List<JList> lists = lists(editor);
            // The first list holds the dictionaries; choosing the personal one fills the second
            // list with its words.
            select(lists.get(0), "<personal>");
            AppFixture.waitFor("personal words listed", () -> items(lists.get(1)).toString().contains(word));
            // The trailing space in the prefix keeps a longer word that begins with the same
            // letters from being selected.
            select(lists.get(1), word + " ");
            AppFixture.click(editor, "Remove Word");
            AppFixture.waitFor("word removed", () -> !items(lists.get(1)).toString().contains(word));
            AppFixture.click(editor, "OK");
            // Ignoring the remaining word lets this check finish.
            AppFixture.click(second, Util.msg("spellcheck.dialog.ignore.button.label"));
            closeDoneMessage(second);
            run("spellCheckPage");
            JSpellDialog third = spellDialog();
            // The word is flagged again because it was removed from the personal dictionary.
            waitForWord(third, word);
            AppFixture.click(third, Util.msg("spellcheck.dialog.done.button.label"));
            AppFixture.waitFor("spelling dialog closed", () -> !third.isShowing());
        } finally {
            SpellChecker.setIgnoreDuplicates(false);
        }
    }

    /** Closes the spelling dialog (if a test failed) and the test's pages, without saving. */
    @After
    public void closeDialogAndPages() throws Exception {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        AppFixture.onEdt(() -> {
            // Disposing any spelling dialog still showing keeps a failed test's dialog from
            // blocking the next test.
            for (Window w : Window.getWindows()) {
                if (w instanceof JSpellDialog && w.isShowing()) {
                    w.dispose();
                }
            }
            for (Page p : frame.getOpenPages()) {
                // Clearing the changed flag before removePage keeps the removal from asking about
                // saving.
                p.setModifiedSinceLastSave(false);
                frame.removePage(p);
            }
        });
        AppFixture.waitFor("pages closed", () -> frame.getOpenPages().length == 0);
    }

    // ------------------------------------------------------------------ helpers

    /** Clicks a button later, for one that opens a modal dialog. */
    static void clickLater(Container root, String label) {
        // Searches every button under root by exact text, showing or not. doClick is queued so
        // this returns while the modal dialog it opens is up.
        AbstractButton b = AppFixture.find(root, AbstractButton.class, x -> label.equals(x.getText()));
        assertTrue("no button " + label, b != null);
        AppFixture.later(() -> b.doClick());
    }

    /**
     * Depth-first search; a JList is collected but not searched further.
     */
    static List<JList> lists(Container root) {
        List<JList> result = new ArrayList<JList>();
        for (java.awt.Component c : root.getComponents()) {
            if (c instanceof JList) {
                result.add((JList) c);
            } else if (c instanceof Container) {
                result.addAll(lists((Container) c));
            }
        }
        return result;
    }

    /**
     * Reads the model on the event thread. Checked exceptions are wrapped as RuntimeException so
     * the method can be called inside wait conditions and assertion messages.
     */
    static List<Object> items(JList<?> list) {
        try {
            return AppFixture.onEdt(() -> {
                List<Object> r = new ArrayList<Object>();
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    r.add(list.getModel().getElementAt(i));
                }
                return r;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Selects the first row starting with prefix as a mouse press and release do. */
    static void select(JList<?> list, String prefix) throws Exception {
        AppFixture.onEdt(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (String.valueOf(list.getModel().getElementAt(i)).startsWith(prefix)) {
                    list.setValueIsAdjusting(true);
                    list.setSelectedIndex(i);
                    list.setValueIsAdjusting(false);
                    return;
                }
            }
            throw new AssertionError("no row " + prefix + " in " + items(list));
        });
    }

    /**
     * Returns an empty array when the file can't be read, so wait conditions keep polling instead
     * of failing.
     */
    static byte[] readFile(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

    /**
     * Each call makes a new site before the blank page. The earlier active page is remembered so
     * the wait finds the new one.
     */
    static Page blankPage() throws Exception {
        AppFixture.newSite();
        ApplicationFrame frame = ApplicationFrame.getInstance();
        Page before = frame.getActivePage();
        run("newPageWithoutTemplate");
        AppFixture.waitFor("blank page", () -> frame.getActivePage() != null && frame.getActivePage() != before);
        return frame.getActivePage();
    }

    static TextElement insertText(Page page, String s) throws Exception {
        run("insertText");
        // insertText leaves only the new element selected, so the first selected element is the
        // one just inserted.
        TextElement text = AppFixture.onEdt(() -> (TextElement) page.getSelectedElements()[0]);
        AppFixture.onEdt(() -> text.setText(s));
        return text;
    }

    static void run(String key) throws Exception {
        // The action is queued, not run, so an action that opens a modal dialog does not block the
        // test thread; this returns at once.
        Action a = ApplicationFrame.getInstance().getAction(key);
        AppFixture.later(() -> a.actionPerformed(new ActionEvent(ApplicationFrame.getInstance(),
                ActionEvent.ACTION_PERFORMED, key)));
    }

    static JSpellDialog spellDialog() throws Exception {
        Window w = AppFixture.waitForWindow(x -> x instanceof JSpellDialog, 30000);
        assertTrue("no spelling dialog", w != null);
        return (JSpellDialog) w;
    }

    /** The status, faulty word and replacement fields, in that order. */
    static List<JTextField> fields(Container root) {
        List<JTextField> result = new ArrayList<JTextField>();
        collect(root, result);
        return result;
    }

    private static void collect(Container root, List<JTextField> result) {
        for (java.awt.Component c : root.getComponents()) {
            if (c instanceof JTextField) {
                result.add((JTextField) c);
            } else if (c instanceof Container) {
                collect((Container) c, result);
            }
        }
    }

    static void waitForWord(JSpellDialog dialog, String word) throws Exception {
        // The flagged-word field must hold the word, and the dialog's glass pane must exist and be
        // hidden, before the caller clicks a button.
        AppFixture.waitFor("flagged " + word, () -> word.equals(fields(dialog).get(1).getText())
                && dialog.getGlassPane() != null && !dialog.getGlassPane().isVisible());
    }

    static List<Object> suggestions(JSpellDialog dialog) throws Exception {
        // The first JList found in the dialog is taken as the suggestion list.
        return items(AppFixture.find(dialog, JList.class, x -> true));
    }

    /** Waits for the end-of-check message, answers it, and waits for the dialog to go. */
    static void closeDoneMessage(JSpellDialog dialog) throws Exception {
        // Any dialog other than the spelling dialog that holds a JOptionPane counts; its message
        // is checked next.
        Window done = AppFixture.waitForWindow(w -> w != dialog && w instanceof java.awt.Dialog
                && AppFixture.find((Container) w, JOptionPane.class, x -> true) != null, 30000);
        // The status field is included so a failure shows where the check stopped.
        assertTrue("no end-of-check message; status " + fields(dialog).get(0).getText(), done != null);
        JOptionPane pane = AppFixture.find((Container) done, JOptionPane.class, x -> true);
        assertEquals(Util.msg("spellcheck.done.dialog.message"), pane.getMessage());
        AppFixture.click((Container) done, "OK");
        AppFixture.waitFor("spelling dialog closed", () -> !dialog.isShowing());
    }
}
