/*
 * Two tests of the help set. The first minimizes the help panel and triggers the publishing,
 * troubleshooting and user guide actions, checking that each is shown with the right topic or
 * view. It then runs the tutorial action with a script standing in for the browser and checks the
 * URL it receives. The second scans src/main for help ids with regular expressions and checks that
 * the help set's combined map holds each one and that its page can be opened.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.help.HelpSet;
import javax.help.Map;

import org.junit.Test;

/** The Help menu's user guide, publishing, troubleshooting and tutorial; every help id the code names is in the help set. */
public class HelpTest {
    /**
     * The panel position the main panel uses for the help pane in this test.
     */
    private static final int WEST = 7;

    @Test
    public void helpMenuShowsTopicsAndTutorial() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        HelpPane help = frame.getHelpPane();
        // The help panel is minimized first, so the next assertion shows that the help action
        // opens it.
        AppFixture.onEdt(() -> frame.getMainPanel().setPanelMinimized(WEST, true));
        AppFixture.onEdt(() -> frame.getAction("publishingHelp").actionPerformed(null));
        assertFalse("help panel shown", frame.getMainPanel().isPanelMinimized(WEST));
        assertShows(help, "publish", "topics/publish.html");
        AppFixture.onEdt(() -> frame.getAction("troubleshootingHelp").actionPerformed(null));
        assertShows(help, "trouble", "topics/trouble.html");
        AppFixture.onEdt(() -> frame.getAction("userGuide").actionPerformed(null));
        assertEquals(HelpPane.HELP_TAB, help.getSelectedIndex());
        // The user guide must select the help tab in a view other than the topic content view.
        assertTrue("contents view", AppFixture.onEdt(() -> help.getCurrentHelpLocation().getHelpView() != help.getHelpContentView()));

        // the tutorial opens the online tutorial in the browser once the server answers
        File out = new File("target/tutorial-browser.txt");
        out.delete();
        File browser = new File("target/tutorial-browser.sh");
        // A shell script that writes its first argument to the out file, so the URL passed to the
        // browser can be read back.
        Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" > " + out.getAbsolutePath() + "\n").getBytes());
        browser.setExecutable(true);
        String before = System.getProperty("siteeditor.browser");
        // The property is set for this run only; the finally block restores the earlier value, or
        // clears it if there was none.
        System.setProperty("siteeditor.browser", browser.getAbsolutePath());
        try {
            AppFixture.onEdt(() -> frame.getAction("tutorial").actionPerformed(null));
            AppFixture.waitFor("browser started", () -> out.length() > 0);
        } finally {
            if (before == null) {
                System.clearProperty("siteeditor.browser");
            } else {
                System.setProperty("siteeditor.browser", before);
            }
        }
        assertEquals(Util.msg("tutorial.url"), new String(Files.readAllBytes(out.toPath())).trim());
        // a page that the server answers
        try (java.io.InputStream in = new URL(Util.msg("tutorial.url")).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("<TITLE>Tutorial</TITLE>"));
        }
    }

    private static void assertShows(HelpPane help, String id, String page) throws Exception {
        // Waits until the content view shows a Map.ID whose id equals the expected one.
        AppFixture.waitFor("topic " + id, () -> {
            HelpPane.HelpLocation at = help.getCurrentHelpLocation();
            return at.getHelpView() == help.getHelpContentView() && at.getArgument() instanceof Map.ID
                    && id.equals(((Map.ID) at.getArgument()).id);
        });
        URL url = ((Map.ID) help.getCurrentHelpLocation().getArgument()).getURL();
        assertTrue(url + "", url.toString().endsWith(page));
        // Opening and closing the stream fails the test if the topic's page cannot be read.
        url.openStream().close();
    }

    @Test
    public void everyHelpIdInTheCodeIsMapped() throws Exception {
        AppFixture.start();
        // Each pattern's group 1 captures a help id written in one way in Java or XML: as a call
        // argument, a constructor argument, a getter's return value, a string after a closing
        // brace, a helpID attribute, or a literal that starts with "context.".
        Pattern[] shapes = {
            Pattern.compile("(?:OptionPaneHelpButton|HelpIDAction|navigateToHelpTopic)\\(\\s*\"([^\"]+)\""),
            Pattern.compile("ActionWithHelp\\([^;]*?,\\s*\"([^\"]+)\"\\)"),
            Pattern.compile("HelpTopic\\(\\)\\s*\\{\\s*return\\s+\"([^\"]+)\""),
            Pattern.compile("\\},\\s*\"([a-z]+\\.[a-z0-9._]+)\"\\)"),
            Pattern.compile("helpID=\"([^\"]+)\""),
            Pattern.compile("\"(context\\.[a-z0-9._]+)\""),
        };
        // The TreeSet removes duplicate ids and keeps them sorted, so the missing list below has a
        // stable order.
        TreeSet<String> ids = new TreeSet<String>();
        List<Path> files = new ArrayList<Path>();
        try (Stream<Path> s = Files.walk(new File("src/main").toPath())) {
            s.filter(p -> p.toString().endsWith(".java") || p.toString().endsWith(".xml")).forEach(files::add);
        }
        for (Path p : files) {
            String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
            for (Pattern shape : shapes) {
                Matcher m = shape.matcher(text);
                while (m.find()) {
                    ids.add(m.group(1));
                }
            }
        }
        // Requiring more than 40 ids catches patterns that have stopped matching, which would
        // otherwise let the check pass on an empty set.
        assertTrue(ids.size() + " ids", ids.size() > 40);
        HelpSet set = ApplicationFrame.getHelpSet();
        assertNotNull(set.getHomeID());
        List<String> missing = new ArrayList<String>();
        for (String id : ids) {
            if (!set.getCombinedMap().isValidID(id, set)) {
                missing.add(id);
            } else {
                // Mapped ids must also resolve to a page that opens; an unreadable page throws and
                // fails the test.
                Map.ID.create(id, set).getURL().openStream().close();
            }
        }
        // Comparing with "[]" makes a failure list every missing id at once.
        assertEquals("help ids the code names but the map lacks", "[]", missing.toString());
    }
}
