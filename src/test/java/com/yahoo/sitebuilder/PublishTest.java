/*
 * Publishes a saved page to the server whose folder and address AppFixture gives: the test signs
 * in, starts publish, accepts the folder chooser and expects the upsell for an unpaid account,
 * then marks the account as paid, signs in again and expects the upload and the success dialog.
 * The upsell's Upgrade button is checked with a browser script that writes the URL it receives,
 * and that URL is fetched to check the server's answer. run and later fire actions by key, run
 * waiting on the event thread and later queuing so a modal dialog can be answered.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Publish the site: sign-in, remote folder, upload; the paid-account check stays in force. */
public class PublishTest {
    @Test
    public void publishNeedsPaidAccountThenUploadsThePage() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        Site site = AppFixture.newSite();
        // Waits until no modal dialog shows, so the site opening is over before the page actions
        // run.
        AppFixture.waitFor("site opened", () -> java.util.Arrays.stream(java.awt.Window.getWindows())
                .noneMatch(w -> w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal()));
        run("newPageWithoutTemplate");
        AppFixture.waitFor("blank page", () -> frame.getActivePage() != null);
        Page page = frame.getActivePage();
        run("insertText");
        TextElement text = AppFixture.onEdt(() -> (TextElement) page.getSelectedElements()[0]);
        AppFixture.onEdt(() -> text.setText("Words to publish"));
        later("savePage");
        // The first dialog is the save-as question; Yes saves as index.html.
        AppFixture.click(AppFixture.waitForDialog(), "Yes");
        File index = new File(site.getLocalPath(), "index.html");
        AppFixture.waitFor("page saved", () -> index.isFile() && !page.isModifiedSinceLastSave());
        run("closePage");
        AppFixture.waitFor("page closed", () -> frame.getOpenPages().length == 0);

        AppFixture.signIn("publisher", "secret");
        // The member folder on the server where the upload lands is named after the account.
        File published = new File(AppFixture.serverFolder, "members/publisher/index.html");

        // Unpaid: the folder may be chosen, then the upsell comes and nothing is uploaded.
        later("publish");
        Dialog chooser = AppFixture.waitForDialog();
        assertEquals(Util.msg("publish.directory.chooser.title"), chooser.getTitle());
        AppFixture.click(chooser, Util.msg("ok"));
        Dialog upsell = AppFixture.waitForDialog();
        assertEquals(Util.msg("error"), upsell.getTitle());
        // its Upgrade button opens the upgrade page, which the server answers, in the browser
        File opened = new File("target/upgrade-browser.txt");
        opened.delete();
        File browser = new File("target/upgrade-browser.sh");
        Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" > " + opened.getAbsolutePath() + "\n").getBytes());
        browser.setExecutable(true);
        System.setProperty("siteeditor.browser", browser.getAbsolutePath());
        try {
            // LabelInfo.parse turns the message into the button's shown text.
            AppFixture.click(upsell, LabelInfo.parse(Util.msg("upsell.upgrade")).getText());
            AppFixture.waitFor("browser started", () -> opened.length() > 0);
        } finally {
            System.clearProperty("siteeditor.browser");
        }
        AppFixture.waitFor("upsell closed", () -> !upsell.isShowing());
        // The unpaid account uploaded nothing.
        assertFalse(published.exists());
        String upgrade = new String(Files.readAllBytes(opened.toPath())).trim();
        assertEquals(Util.msg("upsell.url"), upgrade);
        // Fetching the URL proves the server answers it with the upgrade page.
        try (InputStream in = new URL(upgrade).openStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.contains("web hosting plan"));
        }

        // Paid: the page is uploaded and served at the member's address.
        Files.write(new File(AppFixture.serverFolder, "members/publisher/.account").toPath(),
                "services=WEB,SB\n".getBytes());
        AppFixture.signIn("publisher", "secret"); // the account is read at sign-in
        later("publish");
        Dialog chooser2 = AppFixture.waitForDialog();
        AppFixture.click(chooser2, Util.msg("ok"));
        // The success dialog is awaited by title, as the upload can take a while.
        Dialog done = (Dialog) AppFixture.waitForWindow(w -> w instanceof Dialog
                && Util.msg("publish.success.title").equals(((Dialog) w).getTitle()), 30000);
        AppFixture.click(done, Util.msg("ok"));
        assertTrue(published.isFile());
        // The uploaded page is served under /sites/ plus the account name.
        try (InputStream in = new URL(AppFixture.server + "/sites/publisher/index.html").openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("Words to publish"));
        }
    }

    private static void run(String key) throws Exception {
        // Fires the action on the event thread with the frame as source and the key as command.
        AppFixture.onEdt(() -> ApplicationFrame.getInstance().getAction(key).actionPerformed(
                new ActionEvent(ApplicationFrame.getInstance(), ActionEvent.ACTION_PERFORMED, key)));
    }

    private static void later(String key) {
        AppFixture.later(() -> ApplicationFrame.getInstance().getAction(key).actionPerformed(
                new ActionEvent(ApplicationFrame.getInstance(), ActionEvent.ACTION_PERFORMED, key)));
    }
}
