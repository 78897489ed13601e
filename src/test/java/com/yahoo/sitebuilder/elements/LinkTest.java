/*
 * Makes links through the link dialogs and checks both the text element's markup and the published
 * page. answerLink and webLink answer the dialog for a selection. newLink runs an action with
 * nothing selected, so a new linked text element is created, and it clicks OK on any warning the
 * dialog opens. The picture test relies on undo bringing back each picture's own link after one
 * link has been set on both. The fields helpers search the dialog's component tree for showing
 * text fields, because hidden panels hold fields too.
 */
package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Test;

/** A web link and a mail link made on text from the link dialog; the link edited and removed. */
public class LinkTest {
    @Test(timeout = 150000)
    public void insertEditRemoveLinks() throws Exception {
        Page page = PageFixture.blankPage();
        TextElement text = ElementEditingTest.insertText(page, "Click here");
        answerLink("insertHttpLink", "example.com/a");
        assertTrue(text.getText(), text.getText().contains("<a href=\"http://example.com/a\">Click here</a>"));

        answerLink("editLink", "example.com/b");
        assertTrue(text.getText(), text.getText().contains("<a href=\"http://example.com/b\">Click here</a>"));

        PageFixture.run("removeLink");
        // Removing the link must leave no anchor tag in the text at all.
        assertFalse(text.getText(), text.getText().contains("<a "));

        answerLink("insertMailtoLink", "me@example.com");
        assertTrue(text.getText(), text.getText().contains("<a href=\"mailto:me@example.com\">"));
        String html = PageFixture.html(page);
        assertTrue(html, html.contains("mailto:me@example.com"));
        PageFixture.close(page);
    }

    /** One web link set on two pictures with links of their own, then undone: each gets its own link back. */
    @Test(timeout = 150000)
    public void linkOnTwoPicturesUndone() throws Exception {
        Page page = PageFixture.blankPage();
        // A fresh folder under target keeps each run's images apart.
        File dir = Files.createTempDirectory(new File("target").toPath(), "png").toFile();
        PictureElement[] pictures = new PictureElement[2];
        for (int i = 0; i < pictures.length; i++) {
            File png = new File(dir, "dot" + i + ".png");
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
            // Nothing stays selected from the previous picture, so the new picture is inserted on
            // the page and is then the only selection.
            AppFixture.onEdt(() -> page.deselectAll());
            PageFixture.runLater("insertPicture");
            // The helper answers the file chooser that the queued insert action opens.
            PictureTest.choose(png);
            AppFixture.waitFor("picture", () -> page.getSelectedElements().length == 1 && page.getSelectedElements()[0] instanceof PictureElement);
            pictures[i] = (PictureElement) page.getSelectedElements()[0];
            webLink("example.com/" + i);
        }
        // The second picture is still selected, so adding the first makes both the selection for
        // the shared link.
        AppFixture.onEdt(() -> Arrays.stream(pictures).forEach(p -> p.setSelected(true)));
        webLink("example.com/both");
        String html = PageFixture.html(page);
        // The shared link must replace each picture's own link, not sit beside it.
        assertFalse(html, html.contains("example.com/0") || html.contains("example.com/1"));

        PageFixture.run("undo");
        // The HTML is taken before the page is closed; the assertion afterwards checks that undo
        // restored both separate links.
        html = PageFixture.html(page);
        PageFixture.close(page);
        assertTrue(html, html.contains("href=\"http://example.com/0\"") && html.contains("href=\"http://example.com/1\""));
    }

    /** Page, file and other links made with nothing selected: each a new linked text, published with its href. */
    @Test(timeout = 150000)
    public void pageFileAndOtherLinks() throws Exception {
        Page page = PageFixture.blankPage();
        File dir = Files.createTempDirectory(new File("target").toPath(), "links").toFile();
        File about = new File(dir, "about.html");
        Files.write(about.toPath(), "<html><body>About</body></html>".getBytes());
        // The page is imported into the site so that the page link dialog lists about.html in its
        // combo box.
        com.yahoo.sitebuilder.site.Site.getActiveSite().importAsset(about, null);
        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), "notes".getBytes());

        // The combo box chosen is the showing one that holds about.html, since the dialog also
        // holds other combo boxes.
        newLink("insertPageLink", "About us", d -> AppFixture.find(d, JComboBox.class, c -> c.isShowing()
                && java.util.stream.IntStream.range(0, c.getItemCount()).anyMatch(i -> "about.html".equals(c.getItemAt(i))))
                .setSelectedItem("about.html"));
        // a file on this computer is copied into the site's files folder after a warning
        newLink("insertFileLink", "Notes", d -> field(d).setText(notes.getAbsolutePath()));
        newLink("insertOtherLink", "Server", d -> field(d).setText("ftp://example.com/pub"));
        // With nothing selected, each link action adds its own text element, so three actions give
        // three elements.
        AppFixture.waitFor("three links", () -> page.getElements().length == 3);
        String html = PageFixture.html(page);
        assertTrue(html, html.contains("href=\"about.html\""));
        assertTrue(html, html.contains("href=\"files/notes.txt\""));
        assertTrue(html, html.contains("href=\"ftp://example.com/pub\""));
        PageFixture.close(page);
    }

    /** Runs a link action with nothing selected; sets the destination, the link text, and answers any warning. */
    private static void newLink(String key, String text, Consumer<Dialog> destination) throws Exception {
        // The action works on the active page, so it is cleared there rather than on a page passed
        // in.
        AppFixture.onEdt(() -> com.yahoo.sitebuilder.ApplicationFrame.getInstance().getActivePage().deselectAll());
        PageFixture.runLater(key);
        Dialog d = AppFixture.waitForDialog();
        AppFixture.onEdt(() -> {
            destination.accept(d);
            java.util.List<JTextField> all = fields(d, new java.util.ArrayList<>());
            all.get(all.size() - 1).setText(text); // the link text field is the dialog's last
        });
        // The click is queued rather than made directly, so this thread can go on to watch for a
        // warning dialog.
        AppFixture.later(() -> AppFixture.find(d, javax.swing.AbstractButton.class,
                b -> Util.msg("link.dialog.create.button.label").equals(b.getText())).doClick());
        AppFixture.waitFor("link dialog closed", () -> {
            // Any showing dialog owned by the link dialog, such as the copy warning, gets its OK
            // button clicked until the link dialog itself closes.
            for (java.awt.Window w : d.getOwnedWindows()) {
                if (w.isShowing() && w instanceof Dialog) {
                    AppFixture.later(() -> {
                        javax.swing.AbstractButton ok = AppFixture.find((Dialog) w, javax.swing.AbstractButton.class,
                                b -> "OK".equals(b.getText()));
                        // It is checked again when the queued click runs, because the polling may
                        // queue more than one click for the same warning.
                        if (ok != null && w.isShowing()) {
                            ok.doClick();
                        }
                    });
                }
            }
            return !d.isShowing();
        });
        PageFixture.idle();
    }

    /** The first showing text field of the dialog: the chooser's own. */
    private static JTextField field(Dialog d) {
        return AppFixture.find(d, JTextField.class, f -> f.isShowing());
    }

    /**
     * Collects only showing text fields, depth-first, so the last one is the bottom-most field the
     * dialog shows.
     */
    private static java.util.List<JTextField> fields(java.awt.Container c, java.util.List<JTextField> into) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof JTextField && k.isShowing()) {
                into.add((JTextField) k);
            } else if (k instanceof java.awt.Container) {
                fields((java.awt.Container) k, into);
            }
        }
        return into;
    }

    /** Link (the selected elements') answered with a web address. */
    private static void webLink(String address) throws Exception {
        PageFixture.runLater("link");
        Dialog d = AppFixture.waitForDialog();
        AppFixture.onEdt(() -> {
            // The only combo box with more than two items is taken to be the link-type list, and
            // the item that is an HttpChooser is chosen from it.
            JComboBox<?> type = AppFixture.find(d, JComboBox.class, c -> c.getItemCount() > 2); // the link types
            type.setSelectedItem(IntStream.range(0, type.getItemCount()).mapToObj(type::getItemAt)
                    .filter(t -> t instanceof LinkChooser.HttpChooser).findFirst().get());
            field(d).setText(address);
        });
        AppFixture.click(d, Util.msg("ok"));
        PageFixture.idle();
    }

    /** Runs the link action and answers its dialog with the address. */
    private static void answerLink(String key, String address) throws Exception {
        PageFixture.runLater(key);
        Dialog d = AppFixture.waitForDialog();
        AppFixture.onEdt(() -> {
            // The field that already holds the selected words is skipped, so the address goes into
            // the destination field.
            JTextField field = AppFixture.find(d, JTextField.class, f -> f.isShowing() && !"Click here".equals(f.getText()));
            field.setText(address);
        });
        AppFixture.click(d, Util.msg("link.dialog.create.button.label"));
        // Waiting for the dialog to close and then for idle lets the link reach the text before
        // the caller reads it.
        AppFixture.waitFor("link dialog closed", () -> !d.isShowing());
        PageFixture.idle();
    }
}
