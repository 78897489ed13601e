/*
 * Signs in as a member whose server folder holds two plain HTML pages, index.html linking to
 * more/about.html, and imports them into the current site twice. The first import must report 2
 * files and copy index.html byte for byte; the second must report 0 files. The imported page is
 * then opened through the file chooser and must contain a text element with its paragraph.
 * importIntoCurrentSite steps through the import dialogs in order, and idle and next wait for
 * dialogs to close between steps.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import org.junit.Test;

/** Import a site of plain HTML pages from the member's folder on the server. */
public class ImportSiteTest {
    @Test
    public void importDownloadsPagesOnceAndOpensThemAsElements() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        Site site = AppFixture.newSite();
        // Waits for the dialogs left by creating the site to close before signing in.
        idle();
        AppFixture.signIn("importer", "secret");
        // The member's web folder under the server root, named after the signed-in user.
        File web = new File(AppFixture.serverFolder, "members/importer");
        byte[] home = ("<html><head><title>Old home</title></head><body><p>Plain words here.</p>"
                + "<a href=\"more/about.html\">About us</a></body></html>").getBytes();
        Files.write(new File(web, "index.html").toPath(), home);
        new File(web, "more").mkdir();
        Files.write(new File(web, "more/about.html").toPath(), "<html><body>About</body></html>".getBytes());

        // The 2 counts index.html and more/about.html; the nested folder is imported as well.
        assertEquals(Util.msg("import.confirmation.message", 2), importIntoCurrentSite());
        assertArrayEquals(home, Files.readAllBytes(new File(site.getLocalPath(), "index.html").toPath()));
        assertNotNull(site.getAsset("/more/about.html"));
        // Unchanged files are not fetched again (no overwrite question either).
        assertEquals(Util.msg("import.confirmation.message", 0), importIntoCurrentSite());

        // The plain page opens in the editor as elements (html.Importer).
        File index = new File(site.getLocalPath(), "index.html");
        // Started with later because the file chooser it opens is modal and is driven from this
        // thread.
        AppFixture.later(() -> frame.getAction("openPage").actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "openPage")));
        // Selecting the file and approving it in one EDT task stands in for the user picking the
        // page.
        JFileChooser files = AppFixture.find(AppFixture.waitForDialog(), JFileChooser.class, c -> true);
        AppFixture.onEdt(() -> {
            files.setSelectedFile(index);
            files.approveSelection();
        });
        AppFixture.waitFor("page opened", () -> frame.getActivePage() != null);
        Page page = frame.getActivePage();
        assertTrue(Arrays.stream(AppFixture.onEdt(() -> page.getElements())).anyMatch(
                e -> e instanceof TextElement && ((TextElement) e).getText().contains("Plain words here.")));
        // Clears the modified flag so that closing the page asks no save question.
        AppFixture.onEdt(() -> page.setModifiedSinceLastSave(false));
        AppFixture.onEdt(() -> frame.getAction("closePage").actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "closePage")));
        AppFixture.waitFor("page closed", () -> frame.getOpenPages().length == 0);
    }

    /** Runs the import action into the open site from the server root; returns the closing message. */
    private static String importIntoCurrentSite() throws Exception {
        // Expects this order: the warning, the destination choice set to the current site, the
        // folder chooser accepted as shown, and the confirmation whose message is returned.
        ApplicationFrame frame = ApplicationFrame.getInstance();
        AppFixture.later(() -> frame.getAction("importSite").actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "importSite")));
        Dialog warning = AppFixture.waitForDialog();
        assertEquals(Util.msg("import.site.before.warning.title"), warning.getTitle());
        AppFixture.click(warning, Util.msg("ok"));
        // Waiting for the previous dialog to close first keeps the same dialog from being returned
        // again.
        Dialog destination = next(warning);
        JRadioButton current = AppFixture.find(destination, JRadioButton.class,
                b -> Util.msg("site.use.current.long").replace("_", "").equals(b.getText()));
        // Choosing the current site makes the import go into the site already open, not a new one.
        AppFixture.onEdt(() -> current.setSelected(true));
        AppFixture.click(destination, Util.msg("ok"));
        Dialog chooser = next(destination);
        AppFixture.click(chooser, Util.msg("ok"));
        // Waits up to 30 seconds, matching the confirmation dialog by its title.
        Dialog done = (Dialog) AppFixture.waitForWindow(w -> w instanceof Dialog && w.isShowing()
                && Util.msg("import.confirmation.title").equals(((Dialog) w).getTitle()), 30000);
        JOptionPane pane = AppFixture.find(done, JOptionPane.class, p -> true);
        String message = String.valueOf(pane.getMessage());
        AppFixture.click(done, Util.msg("ok"));
        // Waits until every modal dialog has closed, so the next import or page action starts from
        // a quiet state.
        idle();
        return message;
    }

    /** The next modal dialog after the given one closed. */
    private static Dialog next(Dialog previous) throws Exception {
        // Until the previous dialog has closed, waitForDialog could still return it.
        AppFixture.waitFor("dialog closed", () -> !previous.isShowing());
        return AppFixture.waitForDialog();
    }

    /**
     * Returns once no modal dialog is showing; other windows may still be open.
     */
    private static void idle() throws Exception {
        AppFixture.waitFor("no dialog", () -> Arrays.stream(Window.getWindows())
                .noneMatch(w -> w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal()));
    }
}
