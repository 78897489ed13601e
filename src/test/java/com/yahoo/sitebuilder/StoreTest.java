/*
 * Drives the store features of the running application against member account files under
 * AppFixture.serverFolder. It imports a member's catalog, inserts catalog products with each
 * layout, adds store tags to a product and reopens the saved page, walks the product page
 * template's wizard, declines another member's store and deletes the catalog. storeSite makes a
 * site, gives a member a store, signs in and answers the import dialogs. catalogSite reuses a
 * catalog the shared application already holds, so later tests depend on an earlier import.
 * Actions run directly on the event thread through run, or are queued through later when they open
 * a modal dialog.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.StoreCustomElement;
import com.yahoo.sitebuilder.elements.StoreOrderElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.store.Store;
import com.yahoo.sitebuilder.store.StoreManager;
import com.yahoo.sitebuilder.store.StoreProduct;
import com.yahoo.sitebuilder.wizards.StoreWizardDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/**
 * The store catalog imported from the member's store, a product put on a page, the Store Tags
 * menu and an order tag in the product, the product wizard's last step offering the catalog, the
 * catalog deleted; a product made from each product layout and by the product wizard.
 */
public class StoreTest {
    @Test
    public void catalogIsImportedAndDeleted() throws Exception {
        ApplicationFrame frame = storeSite();

        // A product of the catalog goes onto a page.
        Page page = blankPage();
        later("insertStoreProduct");
        // The insert dialog is recognised as the dialog that holds a JTree of products.
        Dialog insert = (Dialog) AppFixture.waitForWindow(w -> w instanceof Dialog
                && AppFixture.find(w, JTree.class, t -> true) != null, 30000);
        JTree products = AppFixture.find(insert, JTree.class, t -> true);
        AppFixture.onEdt(() -> {
            // getRowCount is read again on each pass, so rows revealed by an expansion are
            // expanded as well. The second loop selects the first row whose node holds a
            // StoreProduct.
            for (int row = 0; row < products.getRowCount(); row++) {
                products.expandRow(row);
            }
            for (int row = 0; row < products.getRowCount(); row++) {
                Object node = ((DefaultMutableTreeNode) products.getPathForRow(row).getLastPathComponent()).getUserObject();
                if (node instanceof StoreProduct) {
                    products.setSelectionRow(row);
                    break;
                }
            }
        });
        // A non-empty field list shows the selected product has been loaded into the dialog before
        // OK is pressed.
        AppFixture.waitFor("product fields", () -> AppFixture.find(insert, CheckBoxList.class, l -> l.getModel().getSize() > 0) != null);
        AppFixture.click(insert, Util.msg("ok"));
        AppFixture.waitFor("product inserted", () -> Arrays.stream(page.getElements())
                .anyMatch(e -> e instanceof StoreProductElement));
        StoreProductElement inserted = (StoreProductElement) Arrays.stream(page.getElements())
                .filter(e -> e instanceof StoreProductElement).findFirst().get();
        // Only the product is left selected so the store tag actions that follow act on it.
        AppFixture.onEdt(() -> {
            page.deselectAll();
            inserted.setSelected(true);
        });

        // A picture tag goes into the product. Saved as the site's index page and opened again,
        // the product keeps its tags, the added one its link to the product's picture, and no
        // property shows as text.
        List<StoreCustomElement> pictures = all(inserted, StoreCustomElement.class);
        // The picture tag action opens a modal dialog, so it is queued and its dialog is answered
        // with OK.
        AppFixture.later(() -> run("insertStoreImage"));
        AppFixture.click(AppFixture.waitForDialog(), Util.msg("ok"));
        AppFixture.waitFor("picture tag", () -> all(inserted, StoreCustomElement.class).size() == pictures.size() + 1);
        // The new tag's location is recorded so the reopened page can be checked for the same
        // position.
        java.awt.Point placed = AppFixture.onEdt(() -> all(inserted, StoreCustomElement.class).stream()
                .filter(t -> !pictures.contains(t)).findFirst().get().getElementLocation());
        later("savePage");
        // The unnamed page is saved through a question answered Yes. The wait that follows needs a
        // page asset and a cleared changed flag.
        AppFixture.click(AppFixture.waitForDialog(), "Yes");
        AppFixture.waitFor("page saved", () -> page.getPageAsset() != null && !page.isModifiedSinceLastSave());
        idle();
        close(page);
        // Selecting the saved asset in the site tree and running openPageAsset reopens the file as
        // a new Page object.
        AppFixture.onEdt(() -> frame.getSiteTree().select(page.getPageAsset()));
        AppFixture.onEdt(() -> run("openPageAsset"));
        AppFixture.waitFor("page opened", () -> frame.getActivePage() != null && frame.getActivePage() != page);
        Page reopened = frame.getActivePage();
        StoreProductElement product = product(reopened);
        List<StoreCustomElement> back = all(product, StoreCustomElement.class);
        assertEquals(pictures.size() + 1, back.size());
        // The added tag is the picture whose link HREF is a StoreTagHREF; get throws if no tag
        // qualifies.
        StoreCustomElement picture = back.stream().filter(t -> t.isPicture() && t.getLink() != null
                && t.getLink().getHREF() instanceof StoreTagHREF).findFirst().get();
        assertEquals(placed, AppFixture.onEdt(() -> picture.getElementLocation()));
        for (TextElement t : all(reopened, TextElement.class)) {
            // No text element may show the mandatoryField property name as text.
            assertFalse(t.getText(), t.getText().contains("mandatoryField"));
        }
        AppFixture.onEdt(() -> {
            reopened.deselectAll();
            product.setSelected(true);
        });

        // Store Tags shows the menu of the tags under its toolbar button.
        AppFixture.onEdt(() -> run("storeTags"));
        // Every window is searched for a showing JPopupMenu, since the popup may sit in its own
        // window.
        JPopupMenu menu = Arrays.stream(Window.getWindows()).map(w -> AppFixture.find(w, JPopupMenu.class, m -> m.isShowing()))
                .filter(m -> m != null).findFirst().orElse(null);
        assertTrue("the store tag menu is shown", menu != null && menu.isShowing());
        List<Object> shown = new ArrayList<>();
        // Each menu child is taken as a JMenuItem, and its action is compared with the actions
        // named, in order, by the space-separated menu.storeTags.actions message.
        for (Component c : menu.getComponents()) {
            shown.add(((JMenuItem) c).getAction());
        }
        List<Object> tags = new ArrayList<>();
        for (String key : Util.msg("menu.storeTags.actions").split(" ")) {
            tags.add(frame.getAction(key));
        }
        assertEquals(tags, shown);
        AppFixture.onEdt(() -> menu.setVisible(false));

        // The order button tag goes into the product.
        int orders = all(product, StoreOrderElement.class).size();
        AppFixture.later(() -> run("insertStoreOrder"));
        AppFixture.click(AppFixture.waitForDialog(), Util.msg("ok"));
        AppFixture.waitFor("order tag", () -> all(product, StoreOrderElement.class).size() == orders + 1);

        // The name tag: its dialog lists the product's fields with the stored one chosen.
        long names = all(product, StoreCustomElement.class).stream().filter(t -> "name".equals(t.getProductField())).count();
        AppFixture.later(() -> run("insertStoreName"));
        Dialog nameDialog = AppFixture.waitForDialog();
        // The field tree is the JTree with more than one row, and its selection must be the name
        // field.
        JTree fields = AppFixture.find(nameDialog, JTree.class, t -> t.getRowCount() > 1);
        assertEquals("name", String.valueOf(fields.getSelectionPath().getLastPathComponent()));
        AppFixture.click(nameDialog, Util.msg("ok"));
        AppFixture.waitFor("name tag", () -> all(product, StoreCustomElement.class).stream()
                .filter(t -> "name".equals(t.getProductField())).count() == names + 1);

        // The picture tag, stretched, goes back to its picture's size.
        AppFixture.onEdt(() -> {
            // As a click on it does: the picture tag selected in its cell, the cell made active.
            reopened.deselectAll();
            picture.setSelected(true);
            frame.setActiveElementContainer((ElementContainer) picture.getParent());
            // The tag is first resized to 7 by 5; the original-size action must then make it
            // larger than that in both directions.
            picture.resizeFromCenter(7, 5);
        });
        AppFixture.onEdt(() -> run("storePictureOriginalSize"));
        java.awt.Dimension size = picture.getElementBounds().getSize();
        assertTrue("original size " + size, size.width > 7 && size.height > 5);
        close(reopened);

        // The product page template's wizard, whose last step offers the imported products.
        StoreWizardDialog wizard = openStoreWizard();
        // The wizard is disposed in finally, so a failed wait does not leave it open over later
        // steps.
        try {
            JComboBox<?> offered = offeredProducts(wizard);
            // Exactly three items of the last step's combo box must be StoreProduct, matching the
            // three products of the imported catalog.
            AppFixture.waitFor("the catalog's products offered", () -> {
                int n = 0;
                for (int i = 0; i < offered.getItemCount(); i++) {
                    n += offered.getItemAt(i) instanceof StoreProduct ? 1 : 0;
                }
                return n == 3;
            });
        } finally {
            AppFixture.onEdt(() -> wizard.dispose());
        }

        // The catalog is deleted only after a Yes. The wait needs the raw catalog gone and the
        // store ID set to the empty string.
        later("deleteStoreCatalog");
        Dialog sure = AppFixture.waitForDialog();
        AppFixture.click(sure, Util.msg("yes"));
        AppFixture.waitFor("catalog deleted", () -> !StoreManager.getInstance().isRawStoreCatalogExists()
                && "".equals(StoreManager.getInstance().getStoreID()));
    }

    /**
     * Insert Product with each layout: the product shows the catalog's name, price and picture on
     * the page and in the saved HTML, and an option is listed and written by its name.
     */
    @Test
    public void productLayoutsHoldTheProductFields() throws Exception {
        catalogSite();
        // The option is listed under the store.options.field.prefix message followed by its name.
        String option = Util.msg("store.options.field.prefix") + "Engraving";
        // One pass per layout named in the space-separated store.templates message; the pass index
        // is the row chosen in the layout list.
        for (int layout = 0; layout < Util.msg("store.templates").split(" ").length; layout++) {
            Page page = blankPage();
            later("insertStoreProduct");
            Dialog insert = (Dialog) AppFixture.waitForWindow(w -> w instanceof Dialog
                    && AppFixture.find(w, JTree.class, t -> true) != null, 30000);
            // The layout list is the JList that is not the CheckBoxList of product fields.
            JList<?> layouts = AppFixture.find(insert, JList.class, l -> !(l instanceof CheckBoxList));
            JTree products = AppFixture.find(insert, JTree.class, t -> true);
            // The loop variable is copied into an effectively final local so the lambda can use
            // it.
            int chosen = layout;
            AppFixture.onEdt(() -> {
                layouts.setSelectedIndex(chosen);
                for (int row = 0; row < products.getRowCount(); row++) {
                    products.expandRow(row);
                }
                for (int row = 0; row < products.getRowCount(); row++) {
                    Object node = ((DefaultMutableTreeNode) products.getPathForRow(row).getLastPathComponent()).getUserObject();
                    // There is no break, so if several rows hold mug-red the last one stays
                    // selected.
                    if (node instanceof StoreProduct && ((StoreProduct) node).getID().equals("mug-red")) {
                        products.setSelectionRow(row);
                    }
                }
            });
            AppFixture.waitFor("the option listed by its name",
                    () -> AppFixture.find(insert, CheckBoxList.class, l -> indexOf(l, option) >= 0) != null);
            CheckBoxList fields = AppFixture.find(insert, CheckBoxList.class, l -> true);
            // Ticking the option makes the inserted product carry it, which the saved HTML shows
            // as key=Engraving.
            AppFixture.onEdt(() -> fields.setChecked(indexOf(fields, option), true));
            AppFixture.click(insert, Util.msg("ok"));
            StoreProductElement product = product(page);
            assertShows(product, "Red mug", "$8.50", "mug-red.gif", "A red mug for coffee or tea.");
            AppFixture.onEdt(() -> { // the option's label too
                for (TextElement t : all(product, TextElement.class)) {
                    // Each text element must be at least as tall as its text needs at its width,
                    // so no line is cut off.
                    assertTrue(t.getText() + " " + t.getElementBounds(), t.getElementHeight() >= t.getElementHeightForWidth(t.getElementWidth()));
                }
            });
            String html = html(page);
            for (String shown : new String[] {">Red mug<", ">$8.50<", "<img src=\"sitebuilder/store/mug-red.gif\"", ">A red mug for coffee or tea.<", "key=Engraving\n"}) {
                assertTrue(shown + " in " + html, html.contains(shown));
            }
            close(page);
        }
    }

    /** The store wizard's page holds the chosen product with its name, price and picture. */
    @Test
    public void storeWizardPageShowsTheProduct() throws Exception {
        ApplicationFrame frame = catalogSite();
        Page before = frame.getActivePage();
        StoreWizardDialog wizard = openStoreWizard();
        JComboBox<?> offered = offeredProducts(wizard);
        // The wait needs more than three items in the combo box before a product is chosen for the
        // grid.
        AppFixture.waitFor("the catalog's products offered", () -> offered.getItemCount() > 3);
        JTable picks = AppFixture.find((Container) wizard.getCurrentStepComponent(), JTable.class, t -> true);
        AppFixture.onEdt(() -> {
            for (int i = 0; i < offered.getItemCount(); i++) {
                if (offered.getItemAt(i) instanceof StoreProduct && ((StoreProduct) offered.getItemAt(i)).getID().equals("shirt")) {
                    // The shirt product is put into row 0, column 1 of the grid's model, as a pick
                    // in the cell editor would do.
                    picks.getModel().setValueAt(offered.getItemAt(i), 0, 1);
                }
            }
        });
        // The finish button is matched by the label text that LabelInfo.parse gives for the finish
        // message.
        AppFixture.click(wizard, LabelInfo.parse(Util.msg("finish")).getText());
        AppFixture.waitFor("the wizard's page", () -> frame.getActivePage() != before && frame.getActivePage() != null);
        Page page = frame.getActivePage();
        StoreProductElement product = product(page);
        assertShows(product, "T-shirt", "$15.00", "shirt.jpg");
        String html = html(page);
        for (String shown : new String[] {">T-shirt<", ">$15.00<", "<img src=\"sitebuilder/store/shirt.jpg\""}) {
            assertTrue(shown + " in " + html, html.contains(shown));
        }
        close(page);
    }

    /**
     * Signed in from the store upsell as a member with another store, the user declines that store
     * and cancels the chooser: nothing is imported.
     */
    @Test
    public void storeDeclinedAfterSignInFromUpsellIsNotImported() throws Exception {
        // The catalog of demostore is imported first; the second member's account names another
        // store, and the session is signed in as a member with none.
        catalogSite();
        storeMember("secondshop", "secondstore");
        AppFixture.signIn("nostore", "secret");
        later("importCatalog");
        Dialog owner = titled(Util.msg("warning"));
        AppFixture.click(owner, Util.msg("yes")); // the catalog belongs to another member: go on
        AppFixture.waitFor("owner question closed", () -> !owner.isShowing());
        Dialog upsell = titled(Util.msg("import.store.chooser.dialog.title"));
        AppFixture.click(upsell, LabelInfo.parse(Util.msg("store.change.user.to.name")).getText());
        // the sign-in dialog comes over the upsell, which stays open
        AppFixture.answerSignIn(titled(Util.msg("signin.dialog.title")), "secondshop", "secret");
        AppFixture.waitFor("the chooser", () -> AppFixture.find(upsell, JComboBox.class, c -> c.isShowing()) != null);
        JButton ok = AppFixture.find(upsell, JButton.class, b -> Util.msg("ok").equals(b.getText()));
        // The OK click opens a modal warning, so it is queued; the warning is answered No,
        // declining the second member's store.
        AppFixture.later(() -> ok.doClick());
        AppFixture.click(titled(Util.msg("warning")), Util.msg("no"));
        AppFixture.click(upsell, Util.msg("cancel"));
        AppFixture.waitFor("chooser closed", () -> !upsell.isShowing());
        // No dialog appears within the shorter wait, and the store ID is still demostore, so
        // nothing was imported.
        assertEquals("nothing is imported", null, AppFixture.waitForWindow(w -> w instanceof Dialog, 3000));
        assertEquals("demostore", StoreManager.getInstance().getStoreID());
    }

    /** A store with products but no category yet is not empty. */
    @Test
    public void storeWithProductsIsNotEmpty() throws Exception {
        AppFixture.start(); // before the bundle is read, see AppFixture
        Store store = new Store("shop");
        store.addProduct(new StoreProduct("shirt"));
        // A store that holds one product and no category must not count as empty.
        assertFalse(store.isStoreEmpty());
    }

    /** A new site, a member whose store is the demo store signed in, and its catalog imported. */
    private static ApplicationFrame storeSite() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        AppFixture.newSite();
        // Waiting for no modal dialog before changing the account keeps questions from newSite out
        // of the import steps.
        idle();
        storeMember("shopkeeper", "demostore");
        AppFixture.signIn("shopkeeper", "secret");

        later("importCatalog");
        Dialog chooser = AppFixture.waitForDialog();
        assertEquals(Util.msg("import.store.chooser.dialog.title"), chooser.getTitle());
        // The Store: label must appear exactly so, with no mnemonic mark left in it.
        assertNotNull("the store label, shown as it is, has no mark",
                AppFixture.find(chooser, JLabel.class, l -> "Store:".equals(l.getText())));
        AppFixture.click(chooser, Util.msg("ok"));
        Dialog done = titled(Util.msg("import.confirmation.title"));
        // The catalog and the pictures of its three products.
        assertEquals(Util.msg("import.confirmation.message", 4), AppFixture.find(done, JOptionPane.class, p -> true).getMessage());
        AppFixture.click(done, Util.msg("ok"));
        Dialog info = titled(Util.msg("store.after.import.dialog.title"));
        AppFixture.click(info, Util.msg("ok"));
        // The last idle wait lets the import finish its dialogs before the catalog state is
        // checked.
        idle();
        assertTrue(StoreManager.getInstance().isRawStoreCatalogExists());
        assertEquals("demostore", StoreManager.getInstance().getStoreID());
        return frame;
    }

    /** Gives the member's account on the stand-in the store. */
    private static void storeMember(String member, String store) throws Exception {
        // The member folder is created if needed, and .account is overwritten with a single store
        // line.
        File folder = new File(AppFixture.serverFolder, "members/" + member);
        folder.mkdirs();
        Files.write(new File(folder, ".account").toPath(), ("store=" + store + "\n").getBytes());
    }

    /**
     * The active site if it holds the catalog (an earlier test of this class imported it), else
     * storeSite.
     */
    private static ApplicationFrame catalogSite() throws Exception {
        ApplicationFrame frame = AppFixture.start(); // before the bundle is read, see AppFixture
        // If a catalog already exists the frame is returned as it is, with no new site or sign-in.
        return StoreManager.getInstance().isRawStoreCatalogExists() ? frame : storeSite();
    }

    private static Page blankPage() throws Exception {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        Page before = frame.getActivePage();
        // newPageWithoutTemplate runs directly on the event thread; idle then waits out any modal
        // dialog it caused.
        AppFixture.onEdt(() -> run("newPageWithoutTemplate"));
        AppFixture.waitFor("blank page", () -> frame.getActivePage() != null && frame.getActivePage() != before);
        idle();
        return frame.getActivePage();
    }

    private static void close(Page page) throws Exception {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        // The changed flag is cleared so closePage closes without asking. The wait ends when
        // another page, or none, is active.
        AppFixture.onEdt(() -> page.setModifiedSinceLastSave(false));
        AppFixture.onEdt(() -> run("closePage"));
        AppFixture.waitFor("page closed", () -> frame.getActivePage() != page);
    }

    /** The page's product, once it is there. */
    private static StoreProductElement product(Page page) throws Exception {
        // The wait needs exactly one product element on the page.
        AppFixture.waitFor("product", () -> all(page, StoreProductElement.class).size() == 1);
        AppFixture.onEdt(() -> { }); // the product's cells are merged on a later event
        return all(page, StoreProductElement.class).get(0);
    }

    /** The product shows its name and price in text a line high, and its picture. */
    private static void assertShows(StoreProductElement product, String... values) throws Exception {
        // A text element counts only if its height is at least its font size, so collapsed texts
        // are ignored. Each picture adds its image asset's name, or an empty string when it has
        // none.
        List<String> texts = AppFixture.onEdt(() -> {
            List<String> shown = new ArrayList<>();
            for (TextElement t : all(product, TextElement.class)) {
                if (t.getHeight() >= t.getFont().getSize()) {
                    shown.add(t.getText());
                }
            }
            for (PictureElement p : all(product, PictureElement.class)) {
                shown.add(p.getImageAsset() == null ? "" : p.getImageAsset().getName());
            }
            return shown;
        });
        // Each value only has to be contained in one of the collected strings.
        for (String value : values) {
            assertTrue(value + " in " + texts, texts.stream().anyMatch(t -> t.contains(value)));
        }
    }

    /** The page's HTML as a save writes it; the preview, which a save of a named page makes, publishes a copy of the page. */
    private static String html(Page page) throws Exception {
        java.io.StringWriter out = new java.io.StringWriter();
        // The page is written into a StringWriter with a local publish context; the preview is
        // published afterwards.
        PublishingEngine.publishPage(PublishContext.createLocalContext(), page, out);
        PublishingEngine.publishPreview(page);
        return out.toString();
    }

    /**
     * Compares each entry's String.valueOf with entry; returns -1 when nothing matches.
     */
    private static int indexOf(JList<?> list, String entry) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (entry.equals(String.valueOf(list.getModel().getElementAt(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** The product page template's wizard (Classic style), on its last step. */
    private static StoreWizardDialog openStoreWizard() throws Exception {
        // The template chooser adds the Classic product wizard page, which opens the
        // StoreWizardDialog.
        later("newPageWithTemplate");
        Dialog templates = titled(Util.msg("template.chooser.dialog.title"));
        AppFixture.waitFor("template styles", () -> PageLifecycleTest.indexOf(PageLifecycleTest.styles(templates), "Classic") >= 0);
        PageLifecycleTest.addTemplatePage(templates, "Classic", Util.msg("template.variant.product.wizard.name"));
        StoreWizardDialog wizard = (StoreWizardDialog) AppFixture.waitForWindow(w -> w instanceof StoreWizardDialog && w.isShowing(), 30000);
        assertTrue("the store wizard is shown", wizard != null);
        try {
            String next = LabelInfo.parse(Util.msg("next")).getText();
            // Next is clicked one time fewer than the step count. With four steps that is three
            // clicks, ending on step index 3, the last one.
            for (int i = wizard.getStepCount() - 1; i > 0; i--) {
                AppFixture.click(wizard, next);
            }
            assertEquals(wizard.getStepCount() - 1, wizard.getCurrentStep());
        } catch (Throwable t) {
            // On any failure the wizard is disposed before the error is rethrown, so it doesn't
            // block later tests.
            AppFixture.onEdt(() -> wizard.dispose());
            throw t;
        }
        return wizard;
    }

    /** The products the wizard's last step offers for its grid. */
    private static JComboBox<?> offeredProducts(StoreWizardDialog wizard) {
        JTable picks = AppFixture.find((Container) wizard.getCurrentStepComponent(), JTable.class, t -> true);
        // The grid's default editor for String cells must be a DefaultCellEditor around a
        // JComboBox; the casts fail otherwise.
        return (JComboBox<?>) ((javax.swing.DefaultCellEditor) picks.getDefaultEditor(String.class)).getComponent();
    }

    private static <T> List<T> all(Container root, Class<T> type) {
        // Depth-first search; a matching component is not searched further, so a match nested
        // inside another match is not found.
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            } else if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    private static void run(String key) {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        // Runs the action on the calling thread; callers wrap it in AppFixture.onEdt or
        // AppFixture.later.
        frame.getAction(key).actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, key));
    }

    private static void later(String key) {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        // Queued so an action that opens a modal dialog does not block the test thread.
        AppFixture.later(() -> frame.getAction(key).actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, key)));
    }

    private static Dialog titled(String title) throws Exception {
        Dialog d = (Dialog) AppFixture.waitForWindow(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle()), 30000);
        // When no dialog with the title appears, PageLifecycleTest.dump is called before failing.
        if (d == null) {
            PageLifecycleTest.dump();
            throw new AssertionError("no dialog " + title);
        }
        return d;
    }

    private static void idle() throws Exception {
        // Idle means no showing modal dialog in any window; non-modal windows don't count.
        AppFixture.waitFor("no dialog", () -> Arrays.stream(Window.getWindows())
                .noneMatch(w -> w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal()));
    }
}
