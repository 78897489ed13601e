/*
 * Starts the downloadNewContent action twice and answers its dialogs from the test thread. The
 * first run confirms and checks the success message built with the counts 2 and 2, then the zip
 * files in the content folder and the new template property. The second run must report that there
 * is no new content. The titled helper finds a dialog by title; the message helper reads the
 * option pane's text.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.site.Site;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

import org.junit.Test;

/** Download new content; the package lands in the user's content folder, its template is offered. */
public class DownloadContentTest {
    @Test
    public void downloadInstallsNewPackagesOnlyOnce() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        // This needs a fresh user home with no sample package and no template entry; otherwise the
        // first-run assertions fail.
        File sample = new File(System.getProperty("user.home"), ".siteeditor/content/sample.zip");
        assertFalse(sample.exists());
        assertNull(Site.getTemplateProperties().get("template.sample.name"));

        // The action is started with AppFixture.later rather than onEdt, because this thread then
        // answers the modal dialogs it opens.
        AppFixture.later(() -> frame.getAction("downloadNewContent").actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "downloadNewContent")));
        Dialog confirm = AppFixture.waitForDialog();
        assertEquals(Util.msg("confirm"), confirm.getTitle());
        AppFixture.click(confirm, Util.msg("continue").replace("_", ""));
        Dialog done = titled(Util.msg("download.content.success.title"));
        // The stand-in offers sample (one template, one picture) and extra (the same).
        assertEquals(Util.msg("download.content.success.message", 2, 2), message(done));
        AppFixture.click(done, Util.msg("ok"));
        // Waits until no modal dialog is showing, meaning the download has finished, before the
        // files are checked.
        AppFixture.waitFor("closed", () -> java.util.Arrays.stream(java.awt.Window.getWindows())
                .noneMatch(w -> w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal()));
        assertTrue(sample.isFile());
        assertTrue(new File(sample.getParentFile(), "extra.zip").isFile());
        // The installed package's template is registered under a category/name path.
        assertEquals("Business/Sample Business", Site.getTemplateProperties().get("template.sample.name"));

        // Installed packages are not offered again.
        AppFixture.later(() -> frame.getAction("downloadNewContent").actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "downloadNewContent")));
        Dialog none = AppFixture.waitForDialog();
        assertEquals(Util.msg("newSite.no.new.content"), message(none));
        AppFixture.click(none, Util.msg("ok"));
        AppFixture.waitFor("closed", () -> !none.isShowing());
    }

    private static Dialog titled(String title) throws Exception {
        // Waits up to 30 seconds for a Dialog with exactly this title; a null result on timeout
        // becomes an AssertionError naming the title.
        Dialog d = (Dialog) AppFixture.waitForWindow(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle()), 30000);
        if (d == null) {
            throw new AssertionError("no dialog " + title);
        }
        return d;
    }

    private static String message(Dialog d) {
        // Takes the first JOptionPane in the dialog; String.valueOf lets a non-String message be
        // compared with the expected text.
        return String.valueOf(AppFixture.find(d, JOptionPane.class, p -> true).getMessage());
    }
}
