/*
 * Runs three tests in name order, so the exit test comes last, against the one shared application.
 * They create a site with the new-site wizard, make an empty site and open it again through the
 * open dialog, refresh and close it, and try to exit with an unsaved page. Actions are fired
 * through PageLifecycleTest helpers, and each result is awaited with AppFixture.waitFor because
 * the actions run on the event thread. Private helpers search the Swing component tree for showing
 * check boxes, the showing WizardPanel and wizard buttons by their text.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.wizards.WizardPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A site made by the wizard or empty, opened, refreshed and closed; exit asks first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SiteLifecycleTest {
    /** The new-site wizard makes the folder and the template's pages, with their variant texts. */
    @Test
    public void a_wizardCreatesSiteFromTemplate() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        // The parent folder is a new temporary directory under target, so the wizard's Shop folder
        // never already exists.
        File parent = Files.createTempDirectory(new File("target").toPath(), "sites").toFile();
        PageLifecycleTest.later("newSite");
        // answerCloseQuestions comes first in the condition, so any question raised by closing the
        // active site is answered while polling. The wizard is looked for only once that call
        // returns true.
        AppFixture.waitFor("wizard", () -> AppFixture.answerCloseQuestions() && wizard(frame) != null);
        WizardPanel wizard = wizard(frame);

        // The name field is identified by its default text MySite among the showing text fields.
        JTextField name = AppFixture.find(wizard, JTextField.class, t -> t.isShowing() && "MySite".equals(t.getText()));
        SiteDirectoryChooser folder = AppFixture.find(wizard, SiteDirectoryChooser.class, c -> true);
        // Both fields are set in one event-thread task before the first Next, so the location step
        // reads the new name and folder.
        AppFixture.onEdt(() -> {
            name.setText("Shop");
            folder.setSelectedFile(parent);
        });
        next(wizard, "Next"); // location -> kind ("Use a template" is the first choice)
        next(wizard, "Next"); // kind -> template
        AppFixture.waitFor("styles", () -> PageLifecycleTest.indexOf(PageLifecycleTest.styles(wizard), "Classic") >= 0);
        AppFixture.onEdt(() -> PageLifecycleTest.styles(wizard).setSelectedIndex(
                PageLifecycleTest.indexOf(PageLifecycleTest.styles(wizard), "Classic")));
        next(wizard, "Next"); // template -> pages (all but the blank page are ticked)
        // the pages are named as words, and the home page box shows its text without a mark
        AppFixture.waitFor("page boxes", () -> pageBoxes(wizard).size() == 5);
        assertEquals(Arrays.asList("Home page", "About Us", "Blank Page", "Contact Us", "Services"),
                AppFixture.onEdt(() -> pageBoxes(wizard)));
        next(wizard, "Next"); // pages -> create
        next(wizard, "Create");

        // File.equals compares paths as text, so the canonical form is taken to match the path the
        // active site reports.
        File site = new File(parent, "Shop").getCanonicalFile();
        File about = new File(site, Util.msg("template.variant.aboutus.default.file.name"));
        // Four pages are open although five boxes were listed, because the blank page's box starts
        // unticked. The wait also needs the about file written with content.
        AppFixture.waitFor("site pages", () -> Site.getActiveSite() != null
                && site.equals(Site.getActiveSite().getLocalPath()) && about.length() > 0
                && frame.getOpenPages().length == 4);
        assertTrue(new File(site, "index.html").isFile());
        assertTrue(new File(site, "services.html").isFile());
        assertTrue(new File(site, "contactus.html").isFile());
        String html = Util.readFully(new FileReader(about));
        assertTrue(html, html.contains("About Us") && html.contains("Tell your visitors who you are."));
        assertFalse("the about page drops the bullets", html.contains("Quality service"));
        next(wizard, "Finish");
        AppFixture.waitFor("wizard gone", () -> wizard(frame) == null);
        // With the wizard gone, the frame's first menu is enabled again.
        assertTrue(frame.getJMenuBar().getMenu(0).isEnabled());
    }

    /** An empty site; open an existing site through the open dialog, refresh it, close it. */
    @Test
    public void b_openRefreshAndCloseSite() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        // AppFixture.newSite makes a site with no pages; isSite must still accept its folder.
        Site empty = AppFixture.newSite();
        File dir = empty.getLocalPath();
        AppFixture.waitFor("an empty site is a site", () -> Site.isSite(dir));

        // The site is closed first so the open dialog starts with no active site, as the next line
        // asserts.
        closeSite();
        assertNull(Site.getActiveSite());

        PageLifecycleTest.later("openSite");
        Dialog open = PageLifecycleTest.dialog(Util.msg("openSite.dialog.title"));
        JFileChooser chooser = AppFixture.find(open, JFileChooser.class, c -> true);
        // Setting the file and approving the selection does what choosing the folder and pressing
        // the approve button would.
        AppFixture.onEdt(() -> {
            chooser.setSelectedFile(dir);
            chooser.approveSelection();
        });
        // The wait needs both the site's path to match and the dialog to be gone, so the next
        // steps run on the reopened site.
        AppFixture.waitFor("site opened", () -> Site.getActiveSite() != null
                && dir.equals(Site.getActiveSite().getLocalPath()) && !open.isShowing());

        // a file put in the folder behind the program's back shows after a refresh
        Files.write(new File(dir, "notes.html").toPath(), "<html><body>x</body></html>".getBytes());
        PageLifecycleTest.run("refreshSite");
        // Site assets are addressed by paths that begin with a slash at the site root.
        AppFixture.waitFor("refreshed", () -> Site.getActiveSite().getAsset("/notes.html") != null);
        Asset notes = Site.getActiveSite().getAsset("/notes.html");
        // Selecting the asset and reading the selection back proves the tree holds a node for the
        // new file.
        AppFixture.onEdt(() -> frame.getSiteTree().select(notes));
        assertArrayEquals("the site tree shows the new file", new Asset[] {notes},
                AppFixture.onEdt(() -> frame.getSiteTree().getSelectedAssets()));

        closeSite();
        // Closing the site also closes its pages.
        assertEquals(0, frame.getOpenPages().length);
    }

    /** Exit first offers to save a changed page; Cancel there keeps the program running. */
    @Test
    public void z_exitOffersToSaveAndCancelKeepsRunning() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        AppFixture.newSite();
        // The previous page is kept so the wait recognises the newly created page, not one that
        // was already active.
        Page before = frame.getActivePage();
        PageLifecycleTest.run("newPageWithoutTemplate");
        AppFixture.waitFor("blank page", () -> frame.getActivePage() != null && frame.getActivePage() != before);
        Page page = frame.getActivePage();
        // Inserting a text element marks the page as changed, which is what makes exit ask about
        // saving.
        PageLifecycleTest.run("insertText");
        // exit must stop at the save question here, never reach System.exit
        assertTrue(page.isModifiedSinceLastSave());

        PageLifecycleTest.later("exit");
        Dialog ask = PageLifecycleTest.dialog(Util.msg("warning"));
        // The question's message is page.modified.message formatted with the page's file name.
        assertNotNull(AppFixture.find(ask, javax.swing.JOptionPane.class, p -> Util.msg("page.modified.message",
                new String[] {page.getPageFileName()}).equals(p.getMessage())));
        AppFixture.click(ask, "Cancel");
        AppFixture.waitFor("question closed", () -> !ask.isShowing());
        assertTrue(frame.isShowing());
        assertEquals(page, frame.getActivePage());

        // The changed flag is cleared so closePage closes without a question, leaving no dialog
        // open for later tests.
        AppFixture.onEdt(() -> page.setModifiedSinceLastSave(false));
        PageLifecycleTest.run("closePage");
        AppFixture.waitFor("page closed", () -> frame.getOpenPages().length == 0);
    }

    /**
     * Queues the closeSite action and answers its close questions while waiting. It returns once
     * no site is active.
     */
    private static void closeSite() throws Exception {
        PageLifecycleTest.later("closeSite");
        AppFixture.waitFor("site closed", () -> AppFixture.answerCloseQuestions() && Site.getActiveSite() == null);
    }

    /** The texts of the showing check boxes in the container, in their order. */
    private static List<String> pageBoxes(Container root) {
        // The search is depth-first in getComponents order. A matching check box is not searched
        // further, and only showing boxes are collected.
        List<String> result = new ArrayList<String>();
        for (Component c : root.getComponents()) {
            if (c instanceof JCheckBox && c.isShowing()) {
                result.add(((JCheckBox) c).getText());
            } else if (c instanceof Container) {
                result.addAll(pageBoxes((Container) c));
            }
        }
        return result;
    }

    /**
     * Returns null when no showing WizardPanel lies under root, which the wait for the wizard to
     * close relies on.
     */
    private static WizardPanel wizard(Container root) {
        return AppFixture.find(root, WizardPanel.class, Container::isShowing);
    }

    /** Clicks the showing wizard button with the text. */
    private static void next(WizardPanel wizard, String text) throws Exception {
        // Only showing buttons match, so a button with the same text on a hidden step is not
        // clicked.
        AbstractButton b = AppFixture.find(wizard, AbstractButton.class, x -> x.isShowing() && text.equals(x.getText()));
        assertNotNull("no button " + text, b);
        AppFixture.onEdt(() -> b.doClick());
    }
}
