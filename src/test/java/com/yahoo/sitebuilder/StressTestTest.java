/*
 * Drives the stress-test recorder end to end through the running application. It starts recording
 * with the frame's actions, posts synthetic mouse and key events to the system event queue, stops
 * recording, and checks the strings kept in the shared static RecordStressTestAction.events list.
 * The session is then saved through a file chooser, and the file must hold the frame bounds
 * followed by the recorded lines. The test rewrites the file as a one-move session, loads it back
 * and plays it, then waits until the real pointer reaches the recorded screen point.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.actions.RecordStressTestAction;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import org.junit.Test;

/** The Debug menu records a stress test, saves it, loads it back and plays it with the robot. */
public class StressTestTest {
    @Test
    public void recordSaveLoadAndPlay() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        JComponent root = frame.getRootPane();
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        AppFixture.onEdt(() -> frame.getAction("recordStressTest").actionPerformed(null));
        // the recording queue is pushed a moment later: post moves until one is recorded
        AppFixture.waitFor("recording", () -> {
            queue.postEvent(new MouseEvent(root, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 60, 70, 0, false));
            try {
                // The empty task on the event thread is queued behind the posted move, so the
                // check below runs only once that move has had its chance to be dispatched.
                AppFixture.onEdt(() -> { });
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !RecordStressTestAction.events.isEmpty();
        });
        queue.postEvent(new KeyEvent(root, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        queue.postEvent(new KeyEvent(root, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        // Flushes the two key events through the queue before recording is stopped.
        AppFixture.onEdt(() -> { });
        AppFixture.onEdt(() -> frame.getAction("stopRecordingStressTest").actionPerformed(null));
        List<String> recorded = lines();
        queue.postEvent(new MouseEvent(root, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 5, 5, 0, false));
        AppFixture.onEdt(() -> { });
        // The move to (5, 5) posted after stop must leave the list exactly as it was.
        assertEquals("nothing recorded after stop", recorded, lines());
        Point screen = AppFixture.onEdt(() -> root.getLocationOnScreen());
        // Recorded coordinates are on the screen: the component-relative (60, 70) plus root's
        // screen origin, e.g. origin (100, 200) gives "MouseMotion[160, 270, ". Fields after the
        // coordinates are not checked.
        String move = "MouseMotion[" + (screen.x + 60) + ", " + (screen.y + 70) + ", ";
        assertTrue(recorded.toString(), recorded.get(0).startsWith(move));
        // The wait loop may have recorded several moves, so only the first entry and the last two
        // entries are checked.
        assertTrue(recorded.toString(), recorded.get(recorded.size() - 2).startsWith("KeyPress[" + KeyEvent.VK_SHIFT + ", "));
        assertTrue(recorded.get(recorded.size() - 1).startsWith("KeyRelease[" + KeyEvent.VK_SHIFT + ", "));

        File file = new File(Files.createTempDirectory(new File("target").toPath(), "stress").toFile(), "session.macro");
        choose(frame, "saveStressTest", file);
        AppFixture.waitFor("saved", () -> file.length() > 0);
        List<String> saved = Files.readAllLines(file.toPath());
        Rectangle bounds = frame.getBounds();
        // A saved session starts with the frame's bounds line, followed by each recorded entry's
        // toString.
        assertEquals("FrameBounds[" + bounds.x + ", " + bounds.y + ", " + bounds.width + ", " + bounds.height + "]", saved.get(0));
        assertEquals(recorded, saved.subList(1, saved.size()));

        // a session loaded from a file replaces the recorded one; playing it moves the pointer
        new Robot().mouseMove(screen.x + 5, screen.y + 5);
        // Keeps the bounds header and replaces the entries with a single move to the recorded
        // point.
        Files.write(file.toPath(), (saved.get(0) + "\n" + move + "0]\n").getBytes());
        choose(frame, "loadStressTest", file);
        AppFixture.waitFor("loaded", () -> lines().equals(List.of(move + "0]")));
        AppFixture.onEdt(() -> frame.getAction("playStressTest").actionPerformed(null));
        // The robot parked the pointer at +5,+5, so reaching +60,+70 can only come from playback.
        AppFixture.waitFor("pointer moved by playback", () -> new Point(screen.x + 60, screen.y + 70)
                .equals(MouseInfo.getPointerInfo().getLocation()));
    }

    /**
     * Iterates a copy of the shared static list, giving a snapshot rather than walking the list
     * the recorder appends to.
     */
    private static List<String> lines() {
        List<String> result = new ArrayList<String>();
        for (Object event : new ArrayList<Object>(RecordStressTestAction.events)) {
            result.add(event.toString());
        }
        return result;
    }

    /**
     * The action opens a modal chooser, so it is queued with later instead of waited on. The test
     * then finds the dialog's chooser, approves the file on the event thread and waits for the
     * dialog to close.
     */
    private static void choose(ApplicationFrame frame, String key, File file) throws Exception {
        AppFixture.later(() -> frame.getAction(key).actionPerformed(null));
        Dialog dialog = AppFixture.waitForDialog();
        JFileChooser chooser = AppFixture.find(dialog, JFileChooser.class, c -> true);
        assertNotNull(chooser);
        AppFixture.onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        AppFixture.waitFor("chooser closed", () -> !dialog.isShowing());
    }
}
