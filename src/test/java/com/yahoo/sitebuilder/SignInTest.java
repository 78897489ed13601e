/*
 * Drives the running application through AppFixture to check three things: signing in stores
 * cookies, the user name and a password file under AppFixture.serverFolder; the web-hosting
 * control panel action depends on the services in the member's account; and a failed sign-in
 * leaves no cookies. The browser is replaced, through the siteeditor.browser system property, by a
 * shell script that writes the URL it receives into a file. The test can then see whether a
 * browser was launched and at which address. The previous property value is put back in a finally
 * block, so later tests see the setting they had before.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


import org.junit.Test;

/** Sign in (the cookies it keeps) and the web-hosting control panel. */
public class SignInTest {
    @Test
    public void signInKeepsCookiesAndControlPanelNeedsPlan() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        AppFixture.signIn("signer", "secret");
        // The Y= cookie carries the member name given to signIn, and a T= cookie must be present
        // next to it.
        assertTrue(Util.getCookies().contains("Y=signer") && Util.getCookies().contains("T="));
        assertEquals("signer", Preferences.get(Preferences.KEY_USERNAME));
        assertTrue(new File(AppFixture.serverFolder, "members/signer/.password").isFile());

        // The script is created inside target, relative to the working directory, and echoes its
        // first argument into opened. Opened therefore exists only after a browser launch.
        File script = File.createTempFile("browser", ".sh", new File("target"));
        File opened = new File(script.getPath() + ".url");
        Files.write(script.toPath(), ("#!/bin/sh\necho \"$1\" > " + opened.getAbsolutePath() + "\n").getBytes());
        script.setExecutable(true);
        // The old value is kept so the finally block can restore it, or clear the property if it
        // was unset.
        String browser = System.getProperty("siteeditor.browser");
        System.setProperty("siteeditor.browser", script.getAbsolutePath());
        try {
            // A basic account without the site-builder service gets the upsell, no browser.
            AppFixture.later(() -> frame.getAction("whControlPanel").actionPerformed(null));
            Dialog warning = AppFixture.waitForDialog();
            assertEquals(Util.msg("whcp.browser.warning.dialog.title"), warning.getTitle());
            AppFixture.click(warning, Util.msg("ok"));
            Dialog upsell = AppFixture.waitForDialog();
            assertEquals(Util.msg("whcp.upsell.message.title"), upsell.getTitle());
            AppFixture.click(upsell, Util.msg("close"));
            AppFixture.waitFor("upsell closed", () -> !upsell.isShowing());
            // No launch means the script never ran and never created the .url file.
            assertFalse(opened.exists());

            // Paid: the control panel opens in the browser, at the member's address.
            Files.write(new File(AppFixture.serverFolder, "members/signer/.account").toPath(),
                    "services=WEB,SB\n".getBytes());
            // Signing in again after the account file gains WEB and SB lets this session see the
            // new services.
            AppFixture.signIn("signer", "secret");
            AppFixture.later(() -> frame.getAction("whControlPanel").actionPerformed(null));
            Dialog warning2 = AppFixture.waitForDialog();
            AppFixture.click(warning2, Util.msg("ok"));
            // The script runs apart from the test thread, so the test polls for non-empty output
            // instead of reading the file once.
            AppFixture.waitFor("browser opened", () -> opened.length() > 0);
            String url = new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8).trim();
            // The URL is passed as the assertion message so a failure shows the address that was
            // opened.
            assertTrue(url, url.startsWith(AppFixture.server + "/cp?member=signer"));
            // Fetching the opened address checks that the page served for it names this member and
            // the services just written.
            try (InputStream in = new URL(url).openStream()) {
                String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(page, page.contains("Member signer") && page.contains("services WEB,SB"));
            }
        } finally {
            if (browser == null) {
                System.clearProperty("siteeditor.browser");
            } else {
                System.setProperty("siteeditor.browser", browser);
            }
        }

        // A wrong password keeps no cookies; the user may give up.
        AppFixture.later(() -> frame.getAction("signIn").actionPerformed(null));
        AppFixture.answerSignIn("signer", "wrong");
        // The failure is recognised as a dialog titled with the warning message. The label search
        // then confirms it is the sign-in failure and not some other warning.
        Dialog failed = (Dialog) AppFixture.waitForWindow(w -> w instanceof Dialog
                && Util.msg("warning").equals(((Dialog) w).getTitle()), 30000);
        assertTrue(AppFixture.find(failed, javax.swing.JLabel.class,
                l -> Util.msg("signin.failed").equals(l.getText())) != null);
        AppFixture.click(failed, Util.msg("cancel"));
        // Waiting for signInDone as well as the closed dialog makes sure the sign-in flow has
        // finished before the cookies are read.
        AppFixture.waitFor("failure closed", () -> !failed.isShowing() && AppFixture.signInDone());
        assertNull(Util.getCookies());
    }
}
