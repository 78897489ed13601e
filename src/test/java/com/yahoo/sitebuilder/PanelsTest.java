/*
 * Checks the Window menu's toggle items against the dock panel: toggle finds the menu item bound
 * to an action, checks its current mark, clicks it and waits until both the panel predicate and
 * the ToggleAction state reach the new value. The predicates read the dock's minimized flags for
 * the help, page effects and east side panels and for the two titled panes inside the east panel.
 * Each step starts from the state the one before left, beginning from the default view, and the
 * test ends with every panel shown and the page closed.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.actions.ToggleAction;

import java.awt.Component;
import java.util.function.BooleanSupplier;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.Test;

/** The Window menu's check items hide and show the help, page effects, site contents and preview panels. */
public class PanelsTest {
    private static final int EAST = 3, SOUTH = 5, WEST = 7;

    @Test
    public void viewMenuHidesAndShowsPanels() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        AppFixture.newSite();
        // the page effects item acts on an open page
        AppFixture.onEdt(() -> frame.getAction("newPageWithoutTemplate").actionPerformed(null));
        AppFixture.waitFor("blank page", () -> frame.getActivePage() != null);
        Page page = frame.getActivePage();
        DockPanel dock = frame.getMainPanel();
        // Site contents and preview are the first and second titled panes of the east side panel;
        // east is that side panel as a whole.
        BooleanSupplier contents = () -> !dock.getSidePanel(EAST).getTitledPane(0).isMinimized();
        BooleanSupplier preview = () -> !dock.getSidePanel(EAST).getTitledPane(1).isMinimized();
        BooleanSupplier east = () -> !dock.isPanelMinimized(EAST);
        BooleanSupplier help = () -> !dock.isPanelMinimized(WEST);
        BooleanSupplier effects = () -> !dock.isPanelMinimized(SOUTH);
        BooleanSupplier all = () -> east.getAsBoolean() && contents.getAsBoolean() && preview.getAsBoolean()
                && help.getAsBoolean() && effects.getAsBoolean();
        // The default view shows every panel, a known starting point.
        AppFixture.onEdt(() -> frame.getAction("restoreDefaultView").actionPerformed(null));
        AppFixture.waitFor("default view", all);
        assertTrue(state(frame, "toggleAllPanels"));

        toggle(frame, "toggleHelpPanel", false, help);
        assertTrue(effects.getAsBoolean() && east.getAsBoolean());
        // The all-panels item is checked only while every panel shows.
        assertFalse("all-panels item unchecked when one is hidden", state(frame, "toggleAllPanels"));
        toggle(frame, "toggleHelpPanel", true, help);
        toggle(frame, "togglePageEffectsPanel", false, effects);
        toggle(frame, "togglePageEffectsPanel", true, effects);

        toggle(frame, "toggleSiteContentsPanel", false, contents);
        assertTrue(preview.getAsBoolean() && east.getAsBoolean());
        // The pair's item is unchecked while one of the two panes is hidden.
        assertFalse(state(frame, "toggleSiteContentsAndPreviewPanels"));
        toggle(frame, "toggleSiteContentsPanel", true, contents);
        toggle(frame, "togglePreviewPanel", false, preview);
        assertTrue(contents.getAsBoolean() && east.getAsBoolean());
        toggle(frame, "togglePreviewPanel", true, preview);
        AppFixture.waitFor("both shown", () -> state(frame, "toggleSiteContentsAndPreviewPanels"));
        // Hiding the pair minimizes the whole east side panel.
        toggle(frame, "toggleSiteContentsAndPreviewPanels", false, east);
        assertFalse("site contents item follows the hidden side panel", state(frame, "toggleSiteContentsPanel"));
        // showing the site contents again opens the side panel too
        toggle(frame, "toggleSiteContentsPanel", true, () -> east.getAsBoolean() && contents.getAsBoolean());
        AppFixture.waitFor("both shown", () -> state(frame, "toggleSiteContentsAndPreviewPanels"));

        // All panels off hides help, page effects and the east side panel together.
        toggle(frame, "toggleAllPanels", false, () -> !help.getAsBoolean() && !effects.getAsBoolean() && !east.getAsBoolean());
        toggle(frame, "toggleAllPanels", true, all);
        assertTrue(state(frame, "toggleHelpPanel") && state(frame, "togglePreviewPanel"));
        // Cleared so closing raises no save question.
        AppFixture.onEdt(() -> page.setModifiedSinceLastSave(false));
        AppFixture.onEdt(() -> frame.getAction("closePage").actionPerformed(null));
        // Waits until the active page is no longer this one.
        AppFixture.waitFor("page closed", () -> frame.getActivePage() != page);
    }

    private static boolean state(ApplicationFrame frame, String key) {
        // Reads the action's state, not the menu item's mark.
        return ((ToggleAction) frame.getAction(key)).getState();
    }

    /** Clicks the Window menu's item for the action and waits until the panel and the item show the new state. */
    private static void toggle(ApplicationFrame frame, String key, boolean showing, BooleanSupplier shown) throws Exception {
        Action action = frame.getAction(key);
        JMenuItem item = find(frame.getJMenuBar(), action);
        assertNotNull("menu item for " + key, item);
        // Before the click the item must show the opposite of the new state; the key is the
        // failure message.
        assertEquals(key, !showing, item.isSelected());
        // doClick on the event thread fires the item's action as a user click would.
        AppFixture.onEdt(() -> item.doClick());
        AppFixture.waitFor(key + " -> " + showing, () -> shown.getAsBoolean() == showing);
        AppFixture.waitFor(key + " item checked " + showing, () -> item.isSelected() == showing
                && ((ToggleAction) action).getState() == showing);
    }

    /**
     * Searches the menus in order and returns the first match; null when no item holds the action.
     */
    private static JMenuItem find(JMenuBar bar, Action action) {
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenuItem found = find(bar.getMenu(i), action);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Descends into submenus; items match by the identity of their action.
     */
    private static JMenuItem find(JMenu menu, Action action) {
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu) {
                JMenuItem found = find((JMenu) c, action);
                if (found != null) {
                    return found;
                }
            } else if (c instanceof JMenuItem && ((JMenuItem) c).getAction() == action) {
                return (JMenuItem) c;
            }
        }
        return null;
    }
}
