/*
 * Starts the application through AppFixture and checks that the main window is showing and a tip
 * of the day appeared at start. It also checks that the first menu's text is the menu.file.name
 * message with underscores removed, and that the tool bar, status bar, site tree and help pane
 * exist. Then it opens the about dialog from its action, checks the title and closes it with OK.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;

import javax.swing.JMenuBar;

import org.junit.Test;

/** The program starts with its menus, tool bars, panels and status bar; tip of the day; about box. */
public class StartTest {
    @Test
    public void startShowsMainWindowTipAndAbout() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        assertTrue(frame.isShowing());
        assertTrue("tip of the day at start", AppFixture.tipShown);
        JMenuBar bar = frame.getJMenuBar();
        assertEquals(Util.msg("menu.file.name").replace("_", ""), bar.getMenu(0).getText());
        assertNotNull(frame.getToolBar());
        assertNotNull(frame.getStatusBar());
        assertNotNull(frame.getSiteTree());
        assertNotNull(frame.getHelpPane());

        AppFixture.later(() -> frame.getAction("about").actionPerformed(null));
        Dialog about = AppFixture.waitForDialog();
        assertEquals(Util.msg("about.dialog.title"), about.getTitle());
        AppFixture.click(about, Util.msg("ok"));
        AppFixture.waitFor("about closed", () -> !about.isShowing());
    }
}
