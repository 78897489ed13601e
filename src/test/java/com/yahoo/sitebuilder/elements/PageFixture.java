package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;

import java.awt.event.ActionEvent;
import java.io.StringWriter;

import javax.swing.Action;

/** The page steps the element tests share: a blank page in a new site, an action run, the HTML. */
final class PageFixture {
    private PageFixture() {
    }

    /** A new site with a new blank page, opened by the program's own actions. */
    static Page blankPage() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        idle();
        AppFixture.newSite();
        idle();
        Page before = frame.getActivePage();
        run("newPageWithoutTemplate");
        AppFixture.waitFor("blank page", () -> frame.getActivePage() != null && frame.getActivePage() != before);
        return frame.getActivePage();
    }

    /** Waits until the event queue has run what is queued and no modal dialog shows. */
    static void idle() throws Exception {
        AppFixture.onEdt(() -> { });
        AppFixture.waitFor("no dialog", () -> java.util.Arrays.stream(java.awt.Window.getWindows())
                .noneMatch(w -> w.isShowing() && w instanceof java.awt.Dialog && ((java.awt.Dialog) w).isModal()));
        AppFixture.onEdt(() -> { });
        // focus moves back to the main window only later (and under Xvfb, with no window manager,
        // only when asked); dialogs are shown over the active one
        AppFixture.activate(ApplicationFrame.getInstance());
    }

    /** The main window's action for the bundle key. */
    static Action action(String key) {
        return ApplicationFrame.getInstance().getAction(key);
    }

    /** Runs the action on the event thread, as a menu item does. */
    static void run(String key) throws Exception {
        Action a = action(key);
        AppFixture.onEdt(() -> a.actionPerformed(new ActionEvent(ApplicationFrame.getInstance(),
                ActionEvent.ACTION_PERFORMED, key)));
    }

    /** Runs the action later, for one that opens a modal dialog. */
    static void runLater(String key) {
        Action a = action(key);
        AppFixture.later(() -> a.actionPerformed(new ActionEvent(ApplicationFrame.getInstance(),
                ActionEvent.ACTION_PERFORMED, key)));
    }

    /** The page's HTML as the program publishes it. */
    static String html(Page page) throws Exception {
        StringWriter out = new StringWriter();
        PublishingEngine.publishPage(PublishContext.createLocalContext(), page, out);
        return out.toString();
    }

    /** Closes the page without saving it. */
    static void close(Page page) throws Exception {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        AppFixture.onEdt(() -> page.setModifiedSinceLastSave(false));
        run("closePage");
        AppFixture.waitFor("page closed", () -> frame.getActivePage() != page);
    }
}
