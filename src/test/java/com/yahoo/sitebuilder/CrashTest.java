/*
 * Two tests of crash handling. The first writes a crash log into the home directory, runs
 * JVMCrashInspector on its own thread, and checks the error dialog, its report text and which
 * files remain. The second uses run to start CrashSimulator in separate JVMs and checks their exit
 * codes and output. Both tests read and write under the home directory, and the first removes its
 * files in a finally block.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.tools.CrashSimulator;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.Test;

/** The crash inspector reports and removes a JVM crash log; the crash simulator pings and crashes a child JVM. */
public class CrashTest {
    @Test
    public void inspectorReportsAndDeletesCrashLog() throws Exception {
        AppFixture.start();
        // The pid 4242 in the file name also appears in the log text the report must quote;
        // notALog has no digits after pid, and the test expects the inspector to leave it in
        // place.
        File log = new File(Util.getHomeDirectory(), "hs_err_pid4242.log");
        File notALog = new File(Util.getHomeDirectory(), "hs_err_pid.log");
        Files.write(log.toPath(), ("#\n# A fatal error has been detected by the Java Runtime Environment:\n#\n"
                + "#  SIGSEGV (0xb) at pc=0x00007f, pid=4242, tid=4243\n#\n").getBytes());
        Files.write(notALog.toPath(), "not a crash log\n".getBytes());
        try {
            Thread inspector = new Thread(new JVMCrashInspector(), "JVMCrashInspector");
            inspector.start();
            Dialog dialog = AppFixture.waitForDialog();
            // The wait is capped at 10 seconds, so an inspector thread still held by the open
            // report cannot hang the test; the assertions below run while the dialog is still
            // showing.
            inspector.join(10000);
            assertEquals(Util.msg("error"), dialog.getTitle());
            JTextArea report = AppFixture.find(dialog, JTextArea.class, t -> true);
            assertNotNull(report);
            assertTrue(report.getText(), report.getText().contains("SIGSEGV (0xb) at pc=0x00007f, pid=4242"));
            assertTrue(report.getText().contains("Number of JVM crash logs: 1"));
            assertFalse("reported log removed", log.exists());
            assertTrue("other names left alone", notALog.exists());
            // The message text contains underscores that the button label lacks, so they are
            // stripped before the label is matched.
            AppFixture.click(dialog, Util.msg("internal.error.do.not.send").replace("_", ""));
            AppFixture.waitFor("report closed", () -> !dialog.isShowing());
        } finally {
            // Deleting in finally keeps stray logs from later tests even when an assertion fails;
            // deleting a file that is already gone just returns false.
            log.delete();
            notALog.delete();
        }
    }

    @Test
    public void crashSimulatorMainRunsInChildJvm() throws Exception {
        // without debug mode the simulator does nothing and the JVM ends normally
        Result plain = run(false, "-ping", "-crash");
        assertEquals(plain.output, 0, plain.exit);
        // in debug mode it loads its native library from jni.lib.path; ping answers, crash brings
        // the JVM down with the crash log that the inspector reads
        Result debug = run(true, "-ping");
        assertTrue(debug.output, debug.output.contains("native library loaded"));
        Result crash = run(true, "-crash");
        assertTrue(crash.output, crash.exit != 0 && crash.output.contains("A fatal error has been detected"));
    }

    /**
     * The exit code and the merged stdout and stderr of one child JVM.
     */
    private static final class Result {
        int exit;
        String output;
    }

    /**
     * Builds the command from this JVM's java.home, uses CrashSimulator's code-source location as
     * the class path, and passes a headless flag and the same user.home. For example, run(true,
     * "-ping") ends with -Dsiteeditor.debug=true -cp <dir> <simulator class> -ping.
     */
    private static Result run(boolean debug, String... args) throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        String classPath = new File(CrashSimulator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> command = new ArrayList<String>(Arrays.asList(java, "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home")));
        if (debug) {
            command.add("-Dsiteeditor.debug=true");
        }
        command.addAll(Arrays.asList("-cp", classPath, CrashSimulator.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout so one read captures both, including the fatal-error
        // banner. The output is read to its end before waitFor, so the child never stalls on a
        // full pipe.
        Process p = new ProcessBuilder(command).directory(new File("target")).redirectErrorStream(true).start();
        Result r = new Result();
        r.output = new String(p.getInputStream().readAllBytes());
        r.exit = p.waitFor();
        return r;
    }
}
