/*
 * Drives the running editor through the whole life of a page: each test starts the application and
 * a new site through AppFixture, fires frame actions by key, answers the dialogs they raise and
 * waits for files, pages and flags to reach the expected state. Actions that open a modal dialog
 * are fired with later, so this thread stays free to find the dialog with dialog or chooser and
 * answer it, while run waits for the action to return on the event thread. Every test ends by
 * closing its page, clearing the modified flag first where an edit is unsaved, so the close raises
 * no question.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.templates.Template;
import com.yahoo.sitebuilder.wizards.NewSiteXMLHandler;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.Test;

/** Pages made from a template or blank, saved, closed and opened again. */
public class PageLifecycleTest {
    /** A moved text element on a template page comes back at the same place after save, close, open. */
    @Test
    public void templatePageKeepsMovedTextThroughSaveCloseAndOpen() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        Site site = AppFixture.newSite();

        // new page from the Business/Classic template, home variant
        later("newPageWithTemplate");
        // The action is queued with later so this thread is free to wait for the modal chooser it
        // shows.
        Dialog chooser = dialog(Util.msg("template.chooser.dialog.title"));
        // indexOf gives -1 while styles finds no showing list or the list has not loaded Classic
        // yet, so the wait keeps polling.
        AppFixture.waitFor("template styles", () -> indexOf(styles(chooser), "Classic") >= 0);
        // the category list is wide enough for its entries; the count line shows the marker picture
        JList<?> categories = AppFixture.find(chooser, NewSiteXMLHandler.TemplateCategoryList.class, l -> true);
        // Besides holding more than one category, the list's parent must be at least as wide as
        // the list prefers, so no entry is cut off.
        AppFixture.waitFor("categories readable", () -> categories.getModel().getSize() > 1
                && categories.getParent().getWidth() >= categories.getPreferredSize().width);
        // The JLabel is found inside the TemplateCount component; Swing's BasicHTML keeps the
        // rendered View of an HTML label under BasicHTML.propertyKey.
        JLabel count = AppFixture.find(AppFixture.find(chooser, NewSiteXMLHandler.TemplateCount.class, c -> true),
                JLabel.class, l -> true);
        // Reading the HTMLDocument back from that View checks what the label displays, not its raw
        // text.
        HTMLDocument shown = (HTMLDocument) ((View) count.getClientProperty(BasicHTML.propertyKey)).getDocument();
        // The shown text must hold no ".gif" name, so the picture is rendered as an image and not
        // spelled out; the text is also the failure message.
        assertFalse(shown.getText(0, shown.getLength()), shown.getText(0, shown.getLength()).contains(".gif"));
        // The IMG iterator is valid only if the document has at least one img element, and that
        // element's src must end with the marker picture's name.
        HTMLDocument.Iterator img = shown.getIterator(HTML.Tag.IMG);
        assertTrue(img.isValid() && String.valueOf(img.getAttributes().getAttribute(HTML.Attribute.SRC))
                .endsWith("/TemplateDownloaded.gif"));
        // Picks the Classic style and the home variant by its localized name, then presses the Add
        // Page button.
        addTemplatePage(chooser, "Classic", Util.msg("template.variant.home.name"));
        // The page counts as built once a text element holds the template's heading text.
        AppFixture.waitFor("template page", () -> frame.getActivePage() != null && textWith(frame.getActivePage(), "Your Business Name") != null);
        Page page = frame.getActivePage();
        assertNotNull("the home variant lists the home bullets", textWith(page, "What we do"));

        // as the user does: insert a text element, type into it, nudge it
        run("insertText");
        // insertText leaves the new element selected, so the first selected element is it; it is
        // read on the event thread, where Swing state belongs.
        TextElement text = AppFixture.onEdt(() -> (TextElement) page.getSelectedElements()[0]);
        AppFixture.onEdt(() -> text.setText("Moved text"));
        // Twelve nudges right and seven down; whatever a nudge's step, the bounds read after them
        // are what must survive the round trip.
        for (int i = 0; i < 12; i++) {
            run("nudgeRight");
        }
        for (int i = 0; i < 7; i++) {
            run("nudgeDown");
        }
        Rectangle bounds = AppFixture.onEdt(() -> text.getElementBounds());

        // save; a page without a file is offered as the site's index.html
        later("savePage");
        // The question asks whether to save as index.html; Yes puts the file in the site's local
        // folder under that name.
        Dialog ask = dialog(Util.msg("save.as"));
        AppFixture.click(ask, "Yes");
        File index = new File(site.getLocalPath(), "index.html");
        // Saved means the file exists, the page has its page asset and the modified flag is
        // cleared.
        AppFixture.waitFor("page saved", () -> index.isFile() && page.getPageAsset() != null && !page.isModifiedSinceLastSave());
        assertTrue(Util.readFully(new FileReader(index)).contains("Moved text"));

        // close, then open the saved file through the open dialog
        run("closePage");
        AppFixture.waitFor("page closed", () -> frame.getOpenPages().length == 0);
        // openPage shows a file chooser, so it is queued with later and answered below.
        later("openPage");
        JFileChooser files = chooser();
        // Selecting and approving on the event thread acts as a user choosing the file and
        // pressing Open.
        AppFixture.onEdt(() -> {
            files.setSelectedFile(index);
            files.approveSelection();
        });
        AppFixture.waitFor("page opened", () -> frame.getActivePage() != null);
        Page reopened = frame.getActivePage();
        // Canonical files compare equal even when either path holds relative parts or links.
        assertEquals(index.getCanonicalFile(), reopened.getPageAsset().getLocalPath().getCanonicalFile());
        TextElement back = textWith(reopened, "Moved text");
        assertNotNull("the text element is read back", back);
        // Only the location is compared: the element must come back where the nudges left it.
        assertEquals(bounds.getLocation(), AppFixture.onEdt(() -> back.getElementBounds().getLocation()));
        assertNotNull(textWith(reopened, "Your Business Name"));

        run("closePage");
        AppFixture.waitFor("page closed", () -> frame.getOpenPages().length == 0);
    }

    /**
     * A blank page, save as, preview in the browser (the siteeditor.browser command records what
     * it is given), open and preview a page asset from the site tree.
     */
    @Test
    public void blankPageSavedAsPreviewedAndOpenedFromTheSiteTree() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        Site site = AppFixture.newSite();
        run("newPageWithoutTemplate");
        AppFixture.waitFor("blank page", () -> frame.getActivePage() != null);
        Page page = frame.getActivePage();
        // A blank page has no page asset until its first save, which is why saving asks for a
        // name.
        assertEquals(null, page.getPageAsset());
        run("insertText");
        TextElement text = AppFixture.onEdt(() -> (TextElement) page.getSelectedElements()[0]);
        AppFixture.onEdt(() -> text.setText("Preview words"));

        // savePageAs asks the index question and then shows a file chooser; it is queued so this
        // thread can answer both.
        later("savePageAs");
        Dialog index = dialog(Util.msg("save.as"));
        AppFixture.click(index, "No"); // not as index.html
        // The file chooser comes only after the question has closed.
        AppFixture.waitFor("index question closed", () -> !index.isShowing());
        JFileChooser files = chooser();
        File saved = new File(site.getLocalPath(), "news.html");
        AppFixture.onEdt(() -> {
            files.setSelectedFile(saved);
            files.approveSelection();
        });
        AppFixture.waitFor("saved as", () -> saved.length() > 0 && !page.isModifiedSinceLastSave());
        // The asset's relative path starts at the site root with a leading slash.
        assertEquals("/news.html", page.getPageAsset().getRelativePath());

        // The browser script lies beside the site folder and appends each argument it is called
        // with as one line of browser.txt, so the line count counts previews.
        File seen = new File(site.getLocalPath().getParentFile(), "browser.txt");
        File browser = new File(site.getLocalPath().getParentFile(), "browser.sh");
        Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" >> '" + seen + "'\n").getBytes());
        browser.setExecutable(true);
        // The property names the command the editor starts as browser; it is cleared in finally so
        // it does not outlive this test.
        System.setProperty("siteeditor.browser", browser.getPath());
        try {
            run("preview");
            AppFixture.waitFor("browser", () -> seen.length() > 0);
            // The first recorded argument is a URL; turning it into a file and reading it shows
            // the preview holds the saved text.
            File shown = new File(new URL(Files.readAllLines(seen.toPath()).get(0)).toURI());
            assertTrue(Util.readFully(new FileReader(shown)).contains("Preview words"));

            // the save question of a changed page closed with its window, unanswered, keeps the page open and changed
            run("insertText");
            AppFixture.onEdt(() -> ((TextElement) page.getSelectedElements()[0]).setText("Unsaved words"));
            assertTrue(page.isModifiedSinceLastSave());
            // Closing a changed page asks a question, so the action is queued.
            later("closePage");
            Dialog unanswered = dialog(Util.msg("warning"));
            // A WINDOW_CLOSING event acts as closing the question's window without choosing any
            // answer.
            AppFixture.onEdt(() -> unanswered.dispatchEvent(new WindowEvent(unanswered, WindowEvent.WINDOW_CLOSING)));
            AppFixture.waitFor("question closed", () -> !unanswered.isShowing());
            // An empty task returns only after the events queued before it have run, so the close
            // handling is done before the checks.
            AppFixture.onEdt(() -> { });
            assertTrue("the page stays open", Arrays.asList(frame.getOpenPages()).contains(page));
            assertTrue("with its edit", page.isModifiedSinceLastSave() && textWith(page, "Unsaved words") != null);
            // Cleared so the next close asks nothing; the unsaved edit is never written.
            AppFixture.onEdt(() -> page.setModifiedSinceLastSave(false));

            run("closePage");
            AppFixture.waitFor("page closed", () -> frame.getOpenPages().length == 0);
            // Selecting the asset in the site tree gives previewPageAsset and openPageAsset their
            // target.
            AppFixture.onEdt(() -> frame.getSiteTree().select(site.getAsset("/news.html")));
            run("previewPageAsset");
            // Two lines: the first preview of the open page and this preview of the asset.
            AppFixture.waitFor("second preview", () -> lines(seen) == 2);
            run("openPageAsset");
            AppFixture.waitFor("asset opened", () -> frame.getActivePage() != null);
            // The opened asset holds the saved text.
            assertNotNull(textWith(frame.getActivePage(), "Preview words"));
        } finally {
            System.clearProperty("siteeditor.browser");
        }
        run("closePage");
        AppFixture.waitFor("page closed", () -> frame.getOpenPages().length == 0);
    }

    /** Auto-save keeps a copy of a changed page; when the site opens with it, the page is recovered. */
    @Test
    public void autoSavedPageIsRecoveredWhenTheSiteOpens() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        Site site = AppFixture.newSite();
        File dir = site.getLocalPath();
        run("newPageWithoutTemplate");
        AppFixture.waitFor("blank page", () -> frame.getActivePage() != null);
        Page page = frame.getActivePage();
        run("insertText");
        TextElement text = AppFixture.onEdt(() -> (TextElement) page.getSelectedElements()[0]);
        AppFixture.onEdt(() -> text.setText("Saved words"));
        later("savePage");
        AppFixture.click(dialog(Util.msg("save.as")), "Yes");
        File index = new File(dir, "index.html");
        AppFixture.waitFor("saved", () -> index.length() > 0 && !page.isModifiedSinceLastSave());

        run("insertText");
        TextElement more = AppFixture.onEdt(() -> (TextElement) page.getSelectedElements()[0]);
        AppFixture.onEdt(() -> more.setText("Unsaved words"));
        // The new text marks the page changed since the last auto-save, so there is something to
        // back up.
        assertTrue(page.isModifiedSinceLastAutosave());
        run("autoSavePages"); // off and on again: turning it on backs up at once
        run("autoSavePages");
        // The setting must end enabled after the two toggles.
        assertTrue(Preferences.getBoolean(Preferences.KEY_AUTOSAVE_ENABLED));
        // The backup lies under the site's AUTOSAVE_PATH folder with the page's file name.
        File backup = new File(dir, Site.AUTOSAVE_PATH + "/index.html");
        // read gives "" while the backup cannot be read, so the wait polls on instead of failing.
        AppFixture.waitFor("auto-saved", () -> backup.isFile() && read(backup).contains("Unsaved words"));

        // a save that fails and is given up keeps the backup
        File away = new File(dir, "index.away");
        // Moving index.html away and making a directory in its place makes the next save fail.
        assertTrue(index.renameTo(away) && index.mkdir());
        later("savePage");
        // The failed save shows a warning; Cancel gives the save up.
        AppFixture.click(dialog(Util.msg("warning")), Util.msg("cancel"));
        // The save runs on a thread named PageSaver; the wait ends when no thread of that name is
        // left.
        AppFixture.waitFor("save given up", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("PageSaver")));
        assertTrue(backup.isFile());
        // The directory is removed and the real file is put back.
        assertTrue(index.delete() && away.renameTo(index));

        // the program stops without saving: the backup stays, newer than the page
        byte[] kept = Files.readAllBytes(backup.toPath());
        // Cleared so the close neither asks nor saves over index.html.
        AppFixture.onEdt(() -> page.setModifiedSinceLastSave(false));
        run("closePage");
        AppFixture.waitFor("page closed", () -> frame.getOpenPages().length == 0);
        later("closeSite");
        // answerCloseQuestions runs in every poll, so each question the site close raises is
        // answered while waiting.
        AppFixture.waitFor("site closed", () -> AppFixture.answerCloseQuestions() && Site.getActiveSite() == null);
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), kept);
        // Five seconds newer than index.html, so the backup is the newer copy when the site opens.
        backup.setLastModified(index.lastModified() + 5000);

        // Opening the site finds the backup and asks whether to recover it.
        AppFixture.onEdt(() -> frame.openSite(dir));
        Dialog recover = dialog(Util.msg("autosave.recovery.dialog.title"));
        AppFixture.click(recover, Util.msg("ok"));
        AppFixture.click(dialog(Util.msg("autosave.recovery.done.dialog.title")), Util.msg("ok"));
        AppFixture.waitFor("recovered", () -> frame.getActivePage() != null);
        Page back = frame.getActivePage();
        assertNotNull(textWith(back, "Unsaved words"));
        assertEquals(index.getCanonicalFile(), back.getPageAsset().getLocalPath().getCanonicalFile());
        // The recovered page keeps its own path and stays marked as changed.
        assertTrue("a recovered page still needs saving", back.isModifiedSinceLastSave());

        AppFixture.onEdt(() -> back.setModifiedSinceLastSave(false));
        run("closePage");
        AppFixture.waitFor("page closed", () -> frame.getOpenPages().length == 0);
    }

    /**
     * Reads the whole file in the platform charset; any IOException gives "", which keeps a
     * polling condition false.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The page saved as a template: its XML holds the texts, with two thumbnails beside it. */
    @Test
    public void pageSavedAsTemplate() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        Site site = AppFixture.newSite();
        run("newPageWithoutTemplate");
        AppFixture.waitFor("blank page", () -> frame.getActivePage() != null);
        Page page = frame.getActivePage();
        run("insertText");
        AppFixture.onEdt(() -> ((TextElement) page.getSelectedElements()[0]).setText("Template words"));

        // saveTemplate shows a file chooser; the XML is placed beside the site folder.
        later("saveTemplate");
        JFileChooser files = chooser();
        File xml = new File(site.getLocalPath().getParentFile(), "shop.xml");
        AppFixture.onEdt(() -> {
            files.setSelectedFile(xml);
            files.approveSelection();
        });
        // The two thumbnails are written in a thumbnails folder next to the XML, named after it
        // with and without -large; the large one is awaited.
        File large = new File(xml.getParentFile(), "thumbnails/shop-large.jpg");
        AppFixture.waitFor("template written", () -> large.length() > 0);
        assertTrue(new File(xml.getParentFile(), "thumbnails/shop.jpg").length() > 0);
        String text = Util.readFully(new FileReader(xml));
        // The whole text is the failure message.
        assertTrue(text, text.startsWith("<?xml") && text.contains("Template words"));

        AppFixture.onEdt(() -> page.setModifiedSinceLastSave(false));
        run("closePage");
        AppFixture.waitFor("page closed", () -> frame.getOpenPages().length == 0);
    }

    /** The file chooser of the showing dialog that holds one. */
    static JFileChooser chooser() throws InterruptedException {
        // Any dialog holding a JFileChooser matches, so no title is needed.
        Window w = AppFixture.waitForWindow(d -> d instanceof Dialog
                && AppFixture.find((Dialog) d, JFileChooser.class, c -> true) != null, 30000);
        assertNotNull("no file dialog", w);
        // As in dialog, the dialog's thread must be blocked before the chooser is answered.
        AppFixture.waitFor("dialog thread blocked", AppFixture::showsSettled); // as waitForDialog
        return AppFixture.find((Dialog) w, JFileChooser.class, c -> true);
    }

    /**
     * Counts the file's lines; 0 while it is missing or unreadable.
     */
    private static int lines(File file) {
        try {
            return Files.readAllLines(file.toPath()).size();
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    /** Prints the windows, the active page's elements and the threads, to find why a wait failed. */
    static void dump() {
        // Writes to standard output only and changes nothing.
        for (Window w : Window.getWindows()) {
            System.out.println("WINDOW " + w.getClass() + " " + w.isShowing() + " "
                    + (w instanceof Dialog ? ((Dialog) w).getTitle() : ""));
        }
        // The element part is skipped when no page is active.
        Page a = ApplicationFrame.getInstance().getActivePage();
        if (a != null) {
            for (Element e : a.getElements()) {
                System.out.println("ELEMENT " + e.getClass().getSimpleName() + " " + e.getElementBounds() + " "
                        + (e instanceof TextElement ? ((TextElement) e).getText() : ""));
            }
        }
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            System.out.println("THREAD " + e.getKey().getName());
            for (StackTraceElement s : e.getValue()) {
                System.out.println("    " + s);
            }
        }
    }

    /** Chooses the style and its variant in the template chooser and adds the page. */
    static void addTemplatePage(Dialog chooser, String style, String variant) throws Exception {
        JList<?> styles = styles(chooser);
        AppFixture.onEdt(() -> styles.setSelectedIndex(indexOf(styles, style)));
        // The variant box is the combo box whose first item is a Template; it is looked up after
        // the style is chosen.
        JComboBox<?> variants = AppFixture.find(chooser, JComboBox.class,
                c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof Template);
        AppFixture.onEdt(() -> {
            // Each item whose text equals the variant is selected, so the last match wins; with no
            // match the selection stays and the assertion below fails.
            for (int i = 0; i < variants.getItemCount(); i++) {
                if (variant.equals(variants.getItemAt(i).toString())) {
                    variants.setSelectedIndex(i);
                }
            }
        });
        assertEquals(variant, String.valueOf(variants.getSelectedItem()));
        // The underscore marking the mnemonic in the message is dropped to match the button text.
        AppFixture.click(chooser, Util.msg("add.page").replace("_", ""));
    }

    static JList<?> styles(java.awt.Container root) {
        // Only a showing TemplateDisplayer counts, so hidden ones are passed over.
        return AppFixture.find(root, NewSiteXMLHandler.TemplateDisplayer.class, l -> l.isShowing());
    }

    /**
     * Returns the index of the first entry whose String.valueOf equals the name; -1 for a null
     * list or no match, which the chooser wait relies on.
     */
    static int indexOf(JList<?> list, String name) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (name.equals(String.valueOf(list.getModel().getElementAt(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** The first text element of the page whose text holds the words. */
    static TextElement textWith(Page page, String words) {
        // Matches any text element whose text contains the words; null when none does.
        for (Element e : page.getElements()) {
            if (e instanceof TextElement && ((TextElement) e).getText().contains(words)) {
                return (TextElement) e;
            }
        }
        return null;
    }

    /**
     * Calls the action through onEdt with an ACTION_PERFORMED event whose command is the key; for
     * actions that show no modal dialog.
     */
    static void run(String key) throws Exception {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        AppFixture.onEdt(() -> frame.getAction(key).actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, key)));
    }

    /**
     * Queues the same call with AppFixture.later and returns at once, so the caller can wait for
     * and answer the dialog the action opens.
     */
    static void later(String key) {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        AppFixture.later(() -> frame.getAction(key).actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, key)));
    }

    /** The showing dialog with the title, waiting for it. */
    static Dialog dialog(String title) throws InterruptedException {
        // The title must match exactly; the wait gives up after 30000 and the assertion then fails
        // with the title.
        Window w = AppFixture.waitForWindow(d -> d instanceof Dialog && title.equals(((Dialog) d).getTitle()), 30000);
        assertNotNull("no dialog " + title, w);
        // A modal dialog shown off the event thread (the save questions) must have blocked its
        // thread before it is answered, or that thread waits on it for ever.
        AppFixture.waitFor("dialog thread blocked", AppFixture::showsSettled);
        return (Dialog) w;
    }
}
