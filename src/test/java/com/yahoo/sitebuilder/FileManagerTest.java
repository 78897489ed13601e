/*
 * Tests the file manager on a new site holding notes.txt and docs/a.txt. It copies the file and
 * the folder through the copy dialog, cancels and then confirms deletion of the copied folder, and
 * finally deletes the copied file. The select helper clicks an asset's icon and waits until it is
 * the only selection. The approve helper checks the suggested destination, clicks the approve
 * button and fails if a warning appears in place of the copy. Actions are started with later so
 * the test thread stays free to answer their modal dialogs.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.filemanager.RelativePathAssetIconView;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dialog;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.Test;

/** Site > File Manager shows the site's files; a file and a folder are copied and deleted from it. */
public class FileManagerTest {
    @Test
    public void browseCopyAndDeleteLocalAssets() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        Site site = AppFixture.newSite();
        File root = site.getLocalPath();
        Files.write(new File(root, "notes.txt").toPath(), "hello".getBytes());
        new File(root, "docs").mkdir();
        Files.write(new File(root, "docs/a.txt").toPath(), "a".getBytes());
        // The files are written straight to disk, so the site must be refreshed before its assets
        // exist; the wait for /docs/a.txt also covers the nested file.
        AppFixture.onEdt(() -> frame.getAction("refreshSite").actionPerformed(null));
        AppFixture.waitFor("assets read", () -> site.getAsset("/docs/a.txt") != null);

        AppFixture.onEdt(() -> frame.getAction("fileManager").actionPerformed(null));
        // Waits up to 30 seconds for the window; a null result fails the assertNotNull below.
        FileManager manager = (FileManager) AppFixture.waitForWindow(w -> w instanceof FileManager, 30000);
        assertNotNull("file manager shown", manager);
        try {
            // Points the view at the site root so the icons for /notes.txt and /docs are shown.
            AppFixture.onEdt(() -> manager.setPath((DirectoryAsset) site.getAsset("/")));
            select(manager, "/notes.txt");
            AppFixture.later(() -> Util.getAction(manager, "copyLocalAsset").actionPerformed(null));
            Dialog copy = AppFixture.waitForDialog();
            assertEquals(Util.msg("copy.dialog.file.title"), copy.getTitle());
            // The expected copy name comes from the copy.default.destination message applied to
            // the source name, in the same folder as the source.
            File copied = new File(root, Util.msg("copy.default.destination", "notes.txt"));
            approve(copy, Util.msg("copy.dialog.file.approve"), copied);
            assertEquals("hello", new String(Files.readAllBytes(copied.toPath())));
            // The source remains after the copy.
            assertTrue(new File(root, "notes.txt").isFile());

            select(manager, "/docs");
            AppFixture.later(() -> Util.getAction(manager, "copyLocalAsset").actionPerformed(null));
            Dialog copyFolder = AppFixture.waitForDialog();
            assertEquals(Util.msg("copy.dialog.directory.title"), copyFolder.getTitle());
            File folder = new File(root, Util.msg("copy.default.destination", "docs"));
            approve(copyFolder, Util.msg("copy.dialog.directory.approve"), folder);
            // The folder is copied in the background, so the test waits for its file instead of
            // checking at once.
            AppFixture.waitFor("folder copied", () -> new File(folder, "a.txt").isFile());

            // a folder counts with what it holds in the warning; OK deletes it all
            select(manager, "/" + folder.getName());
            AppFixture.later(() -> Util.getAction(manager, "deleteLocalAsset").actionPerformed(null));
            Dialog warning = AppFixture.waitForDialog();
            JOptionPane pane = AppFixture.find(warning, JOptionPane.class, p -> true);
            // The count 2 is the folder plus its single file a.txt.
            assertEquals(Util.msg("delete.warning.message", 2), pane.getMessage());
            AppFixture.click(warning, Util.msg("cancel"));
            AppFixture.waitFor("warning closed", () -> !warning.isShowing());
            assertTrue("cancel keeps the folder", new File(folder, "a.txt").isFile());

            AppFixture.later(() -> Util.getAction(manager, "deleteLocalAsset").actionPerformed(null));
            Dialog again = AppFixture.waitForDialog();
            AppFixture.click(again, Util.msg("ok"));
            // Both the file on disk and the site's asset must be gone; the original docs/a.txt
            // must stay.
            AppFixture.waitFor("folder deleted", () -> !folder.exists());
            AppFixture.waitFor("asset gone", () -> site.getAsset("/" + folder.getName()) == null);
            assertTrue(new File(root, "docs/a.txt").isFile());

            select(manager, "/" + copied.getName());
            AppFixture.later(() -> Util.getAction(manager, "deleteLocalAsset").actionPerformed(null));
            // the question, once the folder's update dialog has gone
            Dialog deleteFile = (Dialog) AppFixture.waitForWindow(w -> w instanceof Dialog && ((Dialog) w).isModal()
                    && AppFixture.find(w, JOptionPane.class, p -> true) != null, 30000);
            // Clicking before the dialog has settled could miss the button press.
            AppFixture.waitFor("dialog thread blocked", AppFixture::showsSettled);
            assertEquals(Util.msg("delete.warning.message", 1), AppFixture.find(deleteFile, JOptionPane.class, p -> true).getMessage());
            AppFixture.click(deleteFile, Util.msg("ok"));
            AppFixture.waitFor("file deleted", () -> !copied.exists());
            assertFalse(copied.exists());
        } finally {
            // Hides the manager even when an assertion fails, so later tests start with the main
            // frame in front.
            AppFixture.onEdt(() -> manager.setVisible(false));
            AppFixture.onEdt(() -> frame.toFront());
        }
    }

    /** Approves the copy dialog; fails with the message of any warning it shows instead of copying. */
    private static void approve(Dialog dialog, String text, File expected) throws Exception {
        // Looks for the button whose text equals the approve label; the assertion message names
        // that label if none is found.
        javax.swing.AbstractButton b = AppFixture.find(dialog, javax.swing.AbstractButton.class, x -> text.equals(x.getText()));
        assertNotNull(text, b);
        // the suggested destination beside the source, taken as it is
        javax.swing.JFileChooser chooser = AppFixture.find(dialog, javax.swing.JFileChooser.class, c -> true);
        // The chooser must already suggest the expected destination; the test approves that choice
        // as it is.
        assertEquals(expected, chooser.getSelectedFile());
        AppFixture.later(() -> b.doClick());
        // Stops waiting as soon as either the copy exists or another dialog with an option pane
        // appears, so a warning fails fast instead of running into the timeout.
        AppFixture.waitFor("copied or warned", () -> expected.exists() || java.util.Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w.isShowing() && w != dialog && w instanceof Dialog
                        && AppFixture.find((Dialog) w, JOptionPane.class, p -> true) != null));
        // If any showing dialog has an option pane, that is a warning: both windows are disposed
        // so later tests are not blocked, and the failure message includes the warning and the
        // site path.
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            JOptionPane pane = w.isShowing() && w instanceof Dialog ? AppFixture.find((Dialog) w, JOptionPane.class, p -> true) : null;
            if (pane != null) {
                String message = String.valueOf(pane.getMessage());
                AppFixture.onEdt(() -> w.dispose());
                AppFixture.onEdt(() -> dialog.dispose());
                throw new AssertionError("warning instead of copy: " + message + " (site " + Site.getActiveSite().getLocalPath() + ")");
            }
        }
    }

    /** Presses the mouse on the asset's icon in the folder view, as the user selects it. */
    private static void select(FileManager manager, String path) throws Exception {
        // The icon may be missing until a queued refresh has rebuilt the view.
        AppFixture.waitFor("icon " + path, () -> view(manager, path) != null);
        // the icon as the folder view shows it when pressed (a refresh queued by a change replaces it)
        RelativePathAssetIconView view = AppFixture.onEdt(() -> {
            RelativePathAssetIconView shown = view(manager, path);
            // A press then a release at (2, 2) with button 1, click count 1, like a single user
            // click.
            shown.dispatchEvent(new MouseEvent(shown, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
            shown.dispatchEvent(new MouseEvent(shown, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                    0, 2, 2, 1, false, MouseEvent.BUTTON1));
            return shown;
        });
        // Checks that exactly one asset is selected and that it is the asset of the icon that was
        // clicked.
        AppFixture.waitFor("selected " + path, () -> manager.getSelectedAssets().length == 1
                && view.getAsset() == manager.getSelectedAssets()[0]);
    }

    private static RelativePathAssetIconView view(FileManager manager, String path) {
        // Matches only showing icons whose asset has this exact relative path, such as "/docs".
        return AppFixture.find(manager.getContentPane(), RelativePathAssetIconView.class,
                v -> v.isShowing() && path.equals(v.getAsset().getRelativePath()));
    }
}
