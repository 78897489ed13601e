package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** An error escaping a worker thread is shown, and its report is sent to the server's error log. */
public class ErrorReportTest {
    @Test
    public void reportIsSentOnlyWhenAsked() throws Exception {
        AppFixture.start();
        File errorlog = new File(AppFixture.serverFolder, "errorlog");
        int before = errorlog.list().length;

        Thread first = fail("First test failure");
        Dialog notSent = AppFixture.waitForDialog();
        AppFixture.click(notSent, Util.msg("internal.error.do.not.send").replace("_", ""));
        first.join(); // its report ends when its thread does; one at a time is shown
        assertEquals(before, errorlog.list().length);

        fail("Second test failure");
        Dialog dialog = AppFixture.waitForDialog();
        assertEquals(Util.msg("error"), dialog.getTitle());
        AppFixture.click(dialog, Util.msg("internal.error.send").replace("_", ""));
        AppFixture.waitFor("dialog closed", () -> !dialog.isShowing());
        AppFixture.waitFor("report stored", () -> errorlog.list().length == before + 1);
        File newest = java.util.Collections.max(java.util.Arrays.asList(errorlog.listFiles()));
        String report = new String(Files.readAllBytes(newest.toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.startsWith("---Error Report Generated"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: Second test failure"));
        assertTrue(report, report.contains("Version:          " + Util.getVersionDescriptor()));
    }

    /** A failure on one of the program's worker threads, as a fault in a job would give. */
    private static Thread fail(String message) {
        Thread thread = new Thread(ApplicationFrame.THREAD_GROUP, "Failing") {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        };
        thread.start();
        return thread;
    }
}
