/*
 * Inserts a PNG as a picture and checks the original-size and thumbnail commands against the
 * element's bounds, then uses the same PNG as the bullet of an image list. The page is then saved,
 * closed and reopened from the site tree, with System.err captured meanwhile so that a
 * MalformedURLException printed while loading fails the test. The helper choose answers each file
 * chooser.
 */
package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

import org.junit.Test;

/** A picture inserted from a PNG; original size; thumbnail; image list. */
public class PictureTest {
    @Test(timeout = 150000)
    public void insertPictureOriginalSizeThumbnailImageList() throws Exception {
        Page page = PageFixture.blankPage();
        File png = new File(Files.createTempDirectory(new File("target").toPath(), "png").toFile(), "dot.png");
        // A 240 by 160 image; its pixels stay black, and only its size is checked.
        ImageIO.write(new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB), "png", png);

        PageFixture.runLater("insertPicture");
        choose(png);
        AppFixture.waitFor("picture", () -> page.getSelectedElements().length == 1
                && page.getSelectedElements()[0] instanceof PictureElement);
        PictureElement picture = (PictureElement) page.getSelectedElements()[0];
        ImageAsset asset = picture.getImageAsset();
        assertNotNull(asset.getBestPath());
        assertTrue(asset.getLocalPath().exists());
        AppFixture.waitFor("the picture's size read (its image loads on a worker)", () -> picture.getImageSize().width == 240);

        // Shrunk first so the original-size command has something to undo.
        AppFixture.onEdt(() -> picture.setSize(50, 50));
        PageFixture.run("pictureOriginalSize");
        Rectangle b = AppFixture.onEdt(() -> picture.getElementBounds());
        assertEquals(240, b.width);
        assertEquals(160, b.height);

        PageFixture.run("pictureThumbnail");
        b = AppFixture.onEdt(() -> picture.getElementBounds());
        // A thumbnail 100 wide scales the height by 100/240: 160 × 100 / 240 = 66.7, hence 67 with
        // a tolerance of 1.
        assertEquals(100, b.width);
        assertEquals(67, b.height, 1);
        String html = PageFixture.html(page);
        // The thumbnail is published as a link to the image in the site's images folder.
        assertTrue(html, html.contains("<a href=\"images/dot.png\""));

        // image list: a new text with the picture as its bullet
        AppFixture.onEdt(() -> page.deselectAll());
        PageFixture.runLater("imageList");
        choose(png);
        AppFixture.waitFor("image list", () -> page.getSelectedElements().length == 1
                && page.getSelectedElements()[0] instanceof TextElement);
        TextElement list = (TextElement) page.getSelectedElements()[0];
        AppFixture.onEdt(() -> {
            list.setEditMode(true);
            list.getTextPane().replaceSelection("First item");
            list.setEditMode(false);
        });
        html = PageFixture.html(page);
        assertTrue(html, html.contains("list-style-image:url('images/dot.png')"));

        // saved as the site's index page and opened again, the list keeps its bullet picture
        PageFixture.runLater("savePage");
        // The save asks a question that is answered with Yes; the wait below then needs the page
        // to have an asset and no unsaved changes.
        AppFixture.click(AppFixture.waitForDialog(), "Yes");
        AppFixture.waitFor("page saved", () -> page.getPageAsset() != null && !page.isModifiedSinceLastSave());
        PageFixture.idle();
        PageFixture.close(page);
        com.yahoo.sitebuilder.ApplicationFrame frame = com.yahoo.sitebuilder.ApplicationFrame.getInstance();
        AppFixture.onEdt(() -> frame.getSiteTree().select(page.getPageAsset()));
        // the page's layout reads the list text too: its bullet must be found, not fail as "no protocol"
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        // Autoflush is on, so everything printed reaches the buffer at once.
        System.setErr(new java.io.PrintStream(seen, true));
        try {
            PageFixture.run("openPageAsset");
            AppFixture.waitFor("page opened", () -> frame.getActivePage() != null && frame.getActivePage() != page);
        } finally {
            System.setErr(err);
            // The captured output is written to the real stream afterwards, so it still shows in
            // the test log.
            err.print(seen);
        }
        // The check looks only for the exception's name in the captured text.
        assertFalse(seen.toString(), seen.toString().contains("MalformedURLException"));
        Page reopened = frame.getActivePage();
        html = PageFixture.html(reopened);
        assertTrue(html, html.contains("list-style-image:url('images/dot.png')"));
        PageFixture.close(reopened);
    }

    /** Answers the file chooser dialog with the file. */
    static void choose(File file) throws Exception {
        Dialog d = AppFixture.waitForDialog();
        JFileChooser chooser = AppFixture.find(d, JFileChooser.class, c -> true);
        AppFixture.onEdt(() -> {
            // With multi-selection on, the file is also set as the selected files, so code reading
            // either getSelectedFiles or getSelectedFile finds it.
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(new File[] { file });
            }
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        AppFixture.waitFor("chooser closed", () -> !d.isShowing());
    }
}
