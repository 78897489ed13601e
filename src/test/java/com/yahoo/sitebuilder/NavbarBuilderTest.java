/*
 * One long test drives the navbar builder against a new site holding one.html and two.html. It
 * creates main.nav from both pages in the blue style and checks its file and button pictures. It
 * adds and links a button, saves again after the confirmation, and saves a copy. It inserts the
 * navbar into the linked pages and the open page, writes a default location, and reopens navbars
 * from the site tree and the file chooser. It then checks that an unlisted font size survives
 * Navbar Properties and that closing a save question unanswered keeps a changed navbar open. Steps
 * that open a dialog run through AppFixture.later, and the test then waits for that dialog; other
 * steps run through onEdt. Later steps use the counts, files and pages set up by earlier ones. The
 * finally block disposes modal dialogs, closes every open page unasked, and hides the builder.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The navbar builder creates a navbar over two pages, adds a button, saves it and saves it
 * under another name, and inserts it into every page its buttons link to and into the open page.
 */
public class NavbarBuilderTest {
    @Test
    public void createEditSaveAndInsertNavbar() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        Site site = AppFixture.newSite();
        File root = site.getLocalPath();
        // The pages are written straight to disk, and refreshSite makes the site read them; the
        // wait ends once /two.html is an asset.
        for (String name : new String[] {"one", "two"}) {
            Files.write(new File(root, name + ".html").toPath(),
                    ("<html><head><title>" + name + "</title></head><body>" + name + "</body></html>").getBytes());
        }
        AppFixture.onEdt(() -> frame.getAction("refreshSite").actionPerformed(null));
        AppFixture.waitFor("pages read", () -> site.getAsset("/two.html") != null);

        AppFixture.onEdt(() -> frame.getAction("navbarBuilder").actionPerformed(null));
        AppFixture.waitFor("builder shown", () -> NavbarFrame.getInstance().isShowing());
        NavbarFrame builder = NavbarFrame.getInstance();
        try {
            AppFixture.activate(builder); // as the user does before using its menus
            // navbarNew opens a modal dialog, so it goes through later.
            AppFixture.later(() -> Util.getAction(builder, "navbarNew").actionPerformed(null));
            Dialog create = AppFixture.waitForDialog();
            // The page list is recognised as the JList offering at least two entries, and all of
            // its entries are selected.
            JList<?> pages = AppFixture.find(create, JList.class, l -> l.getModel().getSize() >= 2);
            assertNotNull("the site's pages offered in " + create.getTitle(), pages);
            int offered = pages.getModel().getSize();
            AppFixture.onEdt(() -> pages.setSelectionInterval(0, offered - 1));
            // The add button is recognised only by structure: an icon button that is the first
            // child of a GridLayout panel. A change to that panel's layout would make this lookup
            // find another button or none.
            JButton add = AppFixture.find(create, JButton.class, b -> b.getIcon() != null && b.getParent().getLayout() instanceof GridLayout
                    && b.getParent().getComponent(0) == b);
            AppFixture.onEdt(() -> add.doClick());
            // The style box is the one whose first item prints as "blue", and index 0 selects that
            // style.
            JComboBox<?> style = AppFixture.find(create, JComboBox.class, c -> c.getItemCount() > 0
                    && "blue".equals(String.valueOf(c.getItemAt(0))));
            AppFixture.onEdt(() -> style.setSelectedIndex(0));
            // The name field is recognised by its 30 columns.
            JTextField name = AppFixture.find(create, JTextField.class, f -> f.getColumns() == 30);
            AppFixture.onEdt(() -> name.setText("main"));
            AppFixture.click(create, Util.msg("ok"));
            File nav = new File(root, Util.msg("navbar.path") + "/main.nav");
            // File.length is 0 for a file that does not exist yet, so this waits for a written
            // file.
            AppFixture.waitFor("navbar saved", () -> nav.length() > 0);
            // The asset is compared by identity with the site's own asset for the same path.
            AppFixture.waitFor("navbar open in the builder", () -> builder.getActiveNavbar() != null
                    && builder.getActiveNavbar().getNavbarAsset() == site.getAsset(Util.msg("navbar.path") + "/main.nav"));
            NavbarPage navbar = builder.getActiveNavbar();
            // One button is expected per selected page.
            assertEquals(offered, buttons(navbar));
            String saved = new String(Files.readAllBytes(nav.toPath()));
            assertTrue(saved, saved.contains("one.html") && saved.contains("two.html"));
            // the blue style's buttons: its flat blue under their white text, a lighter blue under the mouse
            File images = new File(root, Util.msg("auto.image.path"));
            // The pictures are looked for in the auto-image folder by the prefixes
            // main-0-inactive- and main-0-mouseOver-. The wait ends once a .png exists for each.
            AppFixture.waitFor("button pictures", () -> picture(images, "main-0-inactive-") != null
                    && picture(images, "main-0-mouseOver-") != null);
            BufferedImage inactive = picture(images, "main-0-inactive-");
            // The pixel (2,2) is read with its alpha kept.
            Color flat = new Color(inactive.getRGB(2, 2), true);
            Color over = new Color(picture(images, "main-0-mouseOver-").getRGB(2, 2), true);
            // Flat blue means opaque, with blue above red by more than 100.
            assertTrue(flat + " is flat blue", flat.getAlpha() == 255 && flat.getBlue() > flat.getRed() + 100);
            // The hover colour must also be opaque blue, and its red plus green must exceed the
            // flat colour's by more than 60. Example: flat (0,0,200) against hover (40,40,230)
            // gives 80, which passes.
            assertTrue(over + " is a lighter blue than " + flat, over.getAlpha() == 255 && over.getBlue() > over.getRed() + 100
                    && over.getRed() + over.getGreen() > flat.getRed() + flat.getGreen() + 60);
            // Any pure white pixel, with alpha masked off, counts as the button's text.
            boolean text = false;
            for (int x = 0; x < inactive.getWidth(); x++) {
                for (int y = 0; y < inactive.getHeight(); y++) {
                    text |= (inactive.getRGB(x, y) & 0xffffff) == 0xffffff;
                }
            }
            assertTrue("white text on the button", text);

            // a new button, saved after the confirmation
            AppFixture.onEdt(() -> Util.getAction(builder, "insertNavbarButton").actionPerformed(null));
            AppFixture.waitFor("new button", () -> buttons(navbar) == offered + 1);
            // its link set in its properties: a double click on it edits its text, one on its border then its properties
            AppFixture.activate(builder);
            // The original buttons link to the pages, so the one with no link asset is the new
            // button.
            NavbarButton added = AppFixture.onEdt(() -> AppFixture.find(navbar, NavbarButton.class, b -> b.getLinkAsset() == null));
            // The button's position is only meaningful once the navbar is laid out.
            AppFixture.waitFor("buttons laid out", navbar::isValid);
            // The border point is horizontally centred on the element, 4 pixels below its bottom
            // edge, offset by the button's insets and converted to navbar coordinates. A Supplier
            // is used so the point is computed when it is asked for, not now.
            java.util.function.Supplier<java.awt.Point> border = () -> javax.swing.SwingUtilities.convertPoint(added,
                    added.getInsets().left + added.getElementWidth() / 2, added.getInsets().top + added.getElementHeight() + 4, navbar);
            // The first double click lands in the button's centre and puts it into text editing,
            // which the next line waits for.
            AppFixture.doubleClick(navbar, () -> javax.swing.SwingUtilities.convertPoint(added,
                    added.getWidth() / 2, added.getHeight() / 2, navbar));
            AppFixture.waitFor("button edited", added::isEditMode);
            AppFixture.doubleClick(navbar, border);
            Dialog properties = AppFixture.waitForDialog();
            // The first text field of the properties dialog receives the link.
            AppFixture.onEdt(() -> AppFixture.find(properties, JTextField.class, f -> true).setText("two.html"));
            AppFixture.click(properties, Util.msg("ok"));
            // The typed link must resolve to the site's /two.html asset.
            AppFixture.waitFor("button linked", () -> !properties.isShowing() && added.getLinkAsset() == site.getAsset("/two.html"));
            AppFixture.onEdt(() -> navbar.deselectAll()); // the editing ends before the save
            AppFixture.activate(builder);
            // saveNavbar asks for confirmation first, so it goes through later.
            AppFixture.later(() -> Util.getAction(builder, "saveNavbar").actionPerformed(null));
            Dialog confirm = AppFixture.waitForDialog();
            assertEquals(Util.msg("navbar.confirm.update", "main.nav"), AppFixture.find(confirm, JOptionPane.class, p -> true).getMessage());
            // Yes is found by Swing's own option-pane label, whatever the locale.
            AppFixture.click(confirm, UIManagerText.yes());
            // Also waiting for the file to differ from the first save shows that the new button
            // was written.
            AppFixture.waitFor("saved again", () -> !navbar.isModifiedSinceLastSave() && !saved.equals(read(nav)));
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // the number of occurrences. Example: a/two.html"b/two.html" gives 3 pieces and thus
            // 2, one for the original button and one for the new one.
            assertEquals(read(nav), 2, read(nav).split("/two.html\"", -1).length - 1);

            AppFixture.activate(builder);
            AppFixture.later(() -> Util.getAction(builder, "saveNavbarAs").actionPerformed(null));
            Dialog saveAs = AppFixture.waitForDialog();
            assertEquals(Util.msg("save.as"), saveAs.getTitle());
            // The file name is typed into the first editable text field of the save dialog.
            JTextField fileName = AppFixture.find(saveAs, JTextField.class, f -> f.isEditable());
            AppFixture.onEdt(() -> fileName.setText("copy"));
            AppFixture.click(saveAs, Util.msg("save"));
            File copy = new File(root, Util.msg("navbar.path") + "/copy.nav");
            AppFixture.waitFor("saved as copy", () -> copy.length() > 0);

            // into every page a button links to, then again into the open page: one navbar each
            AppFixture.activate(builder);
            // No dialog follows this action, so it runs through onEdt. Both linked pages are
            // opened, and each must end up holding exactly one navbar.
            AppFixture.onEdt(() -> Util.getAction(builder, "insertNavbarToAllRefPages").actionPerformed(null));
            AppFixture.waitFor("pages opened with the navbar", () -> navbars(frame, "/one.html") == 1 && navbars(frame, "/two.html") == 1);
            AppFixture.activate(builder);
            AppFixture.onEdt(() -> Util.getAction(builder, "insertNavbarToPage").actionPerformed(null));
            // An empty task goes through onEdt so that events queued by the insert are handled
            // before the count.
            AppFixture.onEdt(() -> { });
            Page active = frame.getActivePage();
            // The active page already held the navbar from the previous step, so a count of 1
            // means it was replaced.
            assertEquals("the page's navbar is replaced, not doubled", 1, navbars(frame, active.getPageAsset().getRelativePath()));

            // the navbar moved on the page becomes its default location, written to its .nav file
            NavbarElement placed = AppFixture.find(active, NavbarElement.class, e -> e.getParent() == active);
            File placedNav = placed.getNavbarPage().getNavbarAsset().getLocalPath();
            // The frame is brought to front and the page's selection is reduced to the moved
            // navbar, which setNavbarLocation then acts on.
            AppFixture.onEdt(() -> {
                frame.toFront();
                active.deselectAll();
                placed.setSelected(true);
                placed.setElementLocation(37, 53);
            });
            AppFixture.later(() -> frame.getAction("setNavbarLocation").actionPerformed(null));
            Dialog where = AppFixture.waitForDialog();
            assertEquals(Util.msg("navbar.confirm.setLocation", placed.getNavbarPage().getNavbarAsset().getName()),
                    AppFixture.find(where, JOptionPane.class, p -> true).getMessage());
            AppFixture.click(where, UIManagerText.yes());
            // The location is written as "x,y" into the defaultLocation attribute of that navbar's
            // own .nav file.
            AppFixture.waitFor("location saved", () -> read(placedNav).contains("defaultLocation=\"37,53\""));

            // Edit Navbar on main.nav in the site tree opens it in the builder; Open Navbar opens copy.nav
            AppFixture.onEdt(() -> frame.getSiteTree().select(site.getAsset(Util.msg("navbar.path") + "/main.nav")));
            AppFixture.onEdt(() -> frame.getAction("modifyNavbar").actionPerformed(null));
            AppFixture.waitFor("main.nav edited", () -> builder.getActiveNavbar() != null
                    && builder.getActiveNavbar().getNavbarAsset() == site.getAsset(Util.msg("navbar.path") + "/main.nav"));
            // main.nav was saved with the added button, so it reopens with one more button than
            // pages offered.
            assertEquals(offered + 1, buttons(builder.getActiveNavbar()));
            AppFixture.later(() -> Util.getAction(builder, "openNavbar").actionPerformed(null));
            // PageLifecycleTest.chooser gives the file chooser that openNavbar shows.
            JFileChooser files = PageLifecycleTest.chooser();
            AppFixture.onEdt(() -> {
                files.setSelectedFile(copy);
                files.approveSelection();
            });
            AppFixture.waitFor("copy.nav opened", () -> builder.getActiveNavbar() != null
                    && builder.getActiveNavbar().getNavbarAsset() == site.getAsset(Util.msg("navbar.path") + "/copy.nav"));

            // a navbar file whose default size is none of the listed ones keeps it through Navbar Properties' OK
            File sized = new File(root, Util.msg("navbar.path") + "/sized.nav");
            // Only the first defaultFontSize attribute of the copy is changed to 15. A refresh is
            // needed before the site knows sized.nav.
            Files.write(sized.toPath(), read(copy).replaceFirst("defaultFontSize=\"\\d+\"", "defaultFontSize=\"15\"").getBytes());
            AppFixture.onEdt(() -> frame.getAction("refreshSite").actionPerformed(null));
            AppFixture.waitFor("sized.nav read", () -> site.getAsset(Util.msg("navbar.path") + "/sized.nav") != null);
            AppFixture.activate(builder);
            AppFixture.later(() -> Util.getAction(builder, "openNavbar").actionPerformed(null));
            JFileChooser sizedFiles = PageLifecycleTest.chooser();
            AppFixture.onEdt(() -> {
                sizedFiles.setSelectedFile(sized);
                sizedFiles.approveSelection();
            });
            AppFixture.waitFor("sized.nav opened", () -> builder.getActiveNavbar() != null
                    && builder.getActiveNavbar().getNavbarAsset() == site.getAsset(Util.msg("navbar.path") + "/sized.nav"));
            NavbarPage sizedNavbar = builder.getActiveNavbar();
            assertEquals(15, sizedNavbar.getDefaultFontSize());
            AppFixture.later(() -> Util.getAction(builder, "pageProperties").actionPerformed(null)); // Navbar Properties
            Dialog navbarProperties = AppFixture.waitForDialog();
            AppFixture.click(navbarProperties, Util.msg("ok"));
            AppFixture.waitFor("properties applied", () -> !navbarProperties.isShowing());
            // Pressing OK without touching the size must not replace 15 with a listed size.
            assertEquals(15, sizedNavbar.getDefaultFontSize());

            // the save question of a changed navbar closed with its window, unanswered, keeps the navbar open and changed
            AppFixture.onEdt(() -> Util.getAction(builder, "insertNavbarButton").actionPerformed(null));
            AppFixture.later(() -> Util.getAction(builder, "closeNavbar").actionPerformed(null));
            Dialog unanswered = AppFixture.waitForDialog();
            // The question is closed through a window-closing event instead of one of its buttons.
            AppFixture.onEdt(() -> unanswered.dispatchEvent(new WindowEvent(unanswered, WindowEvent.WINDOW_CLOSING)));
            AppFixture.waitFor("question closed", () -> !unanswered.isShowing());
            // The empty onEdt task lets events from the closing be handled before the check.
            AppFixture.onEdt(() -> { });
            assertTrue("the navbar stays open and changed", builder.getActiveNavbar() == sizedNavbar && sizedNavbar.isModifiedSinceLastSave());
            // Clearing the flag lets the builder be hidden in the finally block without another
            // question.
            AppFixture.onEdt(() -> sizedNavbar.setModifiedSinceLastSave(false));
        } finally {
            // Modal dialogs left open by a failed step are disposed first.
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal()) {
                    AppFixture.onEdt(() -> w.dispose());
                }
            }
            // Each page is marked unmodified so closePage closes it without asking, and is made
            // active because closePage acts on the active page.
            for (Page page : frame.getOpenPages()) {
                AppFixture.onEdt(() -> page.setModifiedSinceLastSave(false));
                AppFixture.onEdt(() -> frame.setActivePage(page));
                AppFixture.onEdt(() -> frame.getAction("closePage").actionPerformed(null));
            }
            AppFixture.onEdt(() -> builder.setVisible(false));
            AppFixture.onEdt(() -> frame.toFront());
        }
    }

    /** The button picture the navbar wrote whose name starts with the prefix, read; null when there is none yet. */
    private static BufferedImage picture(File folder, String prefix) {
        // listFiles returns null when the folder does not exist yet. The first matching .png is
        // read, and a read failure gives null, so the caller's wait keeps polling.
        File[] found = folder.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".png"));
        try {
            return found == null || found.length == 0 ? null : ImageIO.read(found[0]);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Reads with the default charset, and any failure gives "" so waits comparing file text keep
     * polling.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Counts the NavbarButton elements among the page's elements.
     */
    private static int buttons(Page page) {
        int n = 0;
        for (Element e : page.getElements()) {
            n += e instanceof NavbarButton ? 1 : 0;
        }
        return n;
    }

    /** The navbars on the open page of the path, -1 when it is not open. */
    private static int navbars(ApplicationFrame frame, String path) {
        // Pages are matched by their asset's relative path, and only the page's direct child
        // components are counted.
        for (Page page : frame.getOpenPages()) {
            if (page.getPageAsset() != null && path.equals(page.getPageAsset().getRelativePath())) {
                List<Component> found = new ArrayList<Component>();
                for (Component c : page.getComponents()) {
                    if (c instanceof NavbarElement) {
                        found.add(c);
                    }
                }
                return found.size();
            }
        }
        return -1;
    }

    /**
     * Supplies Swing's localized label for the option pane's Yes button, read from UIManager.
     */
    private static final class UIManagerText {
        static String yes() {
            return javax.swing.UIManager.getString("OptionPane.yesButtonText");
        }
    }
}
