/*
 * Puts audio and video on a blank page through the application's own actions and file choosers,
 * then checks the published HTML and the site folder. Each action that opens a modal dialog is run
 * later, and the helper choose answers its file chooser, waits for it to close and lets the event
 * queue settle before the next step. Later steps import files as site assets, select them in the
 * site tree and insert them as background sound or media. The page is closed unsaved at the end.
 */
package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.Page;

import java.awt.Dialog;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFileChooser;

import org.junit.Test;

/** Audio and video inserted from files; the published page plays them from the site. */
public class MediaTest {
    @Test(timeout = 150000)
    public void insertAudioAndVideo() throws Exception {
        Page page = PageFixture.blankPage();
        File dir = Files.createTempDirectory(new File("target").toPath(), "media").toFile();
        File wav = new File(dir, "beep.wav");
        // 8000 samples a second, 8-bit signed mono little-endian; the 800 zero bytes below are 800
        // frames, a tenth of a second of silence.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800),
                AudioFileFormat.Type.WAVE, wav);
        File video = new File(dir, "clip.mpg");
        Files.write(video.toPath(), new byte[] { 0, 0, 1, (byte) 0xba });

        // Run later, not at once, since the action opens a modal file chooser that would block the
        // event thread until choose answers it.
        PageFixture.runLater("insertAudio");
        choose(wav);
        AppFixture.waitFor("audio", () -> page.getElements().length == 1);
        AppFixture.onEdt(() -> page.getElements()[0].setLocation(20, 20));
        PageFixture.runLater("insertVideo");
        choose(video);
        AppFixture.waitFor("video", () -> page.getElements().length == 2);
        AppFixture.onEdt(() -> page.getElements()[1].setLocation(20, 300));

        String html = PageFixture.html(page);
        assertTrue(html, html.contains("beep.wav"));
        assertTrue(html, html.contains("clip.mpg"));
        // the files were copied into the site
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(
                com.yahoo.sitebuilder.site.Site.getActiveSite().getLocalPath().toPath())) {
            // Exactly one beep.wav must exist anywhere under the site's local folder, so a second
            // copy fails the check as well as a missing one.
            assertTrue(files.filter(f -> f.getFileName().toString().equals("beep.wav")).count() == 1);
        }

        // background sound from the sound asset picked in the site contents; then played
        com.yahoo.sitebuilder.site.Site site = com.yahoo.sitebuilder.site.Site.getActiveSite();
        com.yahoo.sitebuilder.site.Asset sound = site.importAsset(wav, "/sounds/", null);
        AppFixture.onEdt(() -> com.yahoo.sitebuilder.ApplicationFrame.getInstance().getSiteTree().select(sound));
        // Run at once: the action works from the asset selected in the site tree just above, so
        // that selection must already be in place.
        PageFixture.run("insertSoundAsset");
        AppFixture.waitFor("background sound", () -> java.util.Arrays.stream(page.getElements())
                .anyMatch(e -> e instanceof BackgroundSoundElement));
        Element bg = java.util.Arrays.stream(page.getElements()).filter(e -> e instanceof BackgroundSoundElement).findFirst().get();
        html = PageFixture.html(page);
        assertTrue(html, html.contains("sounds/beep.wav"));
        ElementEditingTest.select(page, bg);
        PageFixture.idle();
        // Nothing is asserted about playback; the idle calls only make sure the actions have run
        // and left no modal dialog open.
        PageFixture.run("playBackgroundSound");
        PageFixture.idle();

        // a background sound inserted anew, its sound picked with the sound chooser's Browse
        PageFixture.run("delete");
        File chime = new File(dir, "chime.wav");
        Files.copy(wav.toPath(), chime.toPath());
        PageFixture.runLater("insertBackgroundSound");
        Dialog props = AppFixture.waitForDialog();
        // Clicked later because Browse opens the modal sound chooser over the properties dialog;
        // the window awaited next is the dialog that is not props and holds a JFileChooser.
        AppFixture.later(() -> AppFixture.find(props, javax.swing.AbstractButton.class,
                b -> com.yahoo.sitebuilder.Util.msg("browse").equals(b.getText())).doClick());
        java.awt.Window sounds = AppFixture.waitForWindow(w -> w instanceof Dialog && w != props
                && AppFixture.find((Dialog) w, JFileChooser.class, c -> true) != null, 30000);
        JFileChooser chooser = AppFixture.find((Dialog) sounds, JFileChooser.class, c -> true);
        AppFixture.onEdt(() -> {
            chooser.setSelectedFile(chime);
            chooser.approveSelection();
        });
        AppFixture.waitFor("sound chooser closed", () -> !sounds.isShowing());
        AppFixture.click(props, com.yahoo.sitebuilder.Util.msg("ok"));
        PageFixture.idle();
        html = PageFixture.html(page);
        // The chosen file ends up under the sounds folder, just as the imported beep.wav did.
        assertTrue(html, html.contains("sounds/chime.wav"));

        // a media file picked in the site contents is inserted into the page
        File movie = new File(dir, "movie.mpg");
        Files.copy(video.toPath(), movie.toPath());
        com.yahoo.sitebuilder.site.Asset media = site.importAsset(movie, "/media/", null);
        // Counted before the insert so that the wait below looks for exactly one more element.
        int before = page.getElements().length;
        AppFixture.onEdt(() -> com.yahoo.sitebuilder.ApplicationFrame.getInstance().getSiteTree().select(media));
        PageFixture.run("insertMediaAsset");
        AppFixture.waitFor("media asset", () -> page.getElements().length == before + 1);
        html = PageFixture.html(page);
        assertTrue(html, html.contains("media/movie.mpg"));
        PageFixture.close(page);
    }

    /**
     * Unlike PictureTest.choose, this ends with PageFixture.idle, so no modal dialog is left and
     * the main window is active before the next action runs.
     */
    private static void choose(File file) throws Exception {
        Dialog d = AppFixture.waitForDialog();
        JFileChooser chooser = AppFixture.find(d, JFileChooser.class, c -> true);
        AppFixture.onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        AppFixture.waitFor("chooser closed", () -> !d.isShowing());
        PageFixture.idle();
    }
}
