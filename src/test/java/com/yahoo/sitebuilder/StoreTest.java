package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreCustomElement;
import com.yahoo.sitebuilder.elements.StoreOrderElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.store.StoreManager;
import com.yahoo.sitebuilder.store.StoreProduct;
import com.yahoo.sitebuilder.templates.Template;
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
 * J21: the store catalog imported from the member's store, a product put on a page, the Store Tags
 * menu and an order tag in the product, the product wizard's last step offering the catalog, the
 * catalog deleted.
 */
public class StoreTest {
    @Test
    public void catalogIsImportedAndDeleted() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        AppFixture.newSite();
        idle();
        File member = new File(AppFixture.serverFolder, "members/shopkeeper");
        member.mkdirs();
        Files.write(new File(member, ".account").toPath(), "store=demostore\n".getBytes());
        AppFixture.signIn("shopkeeper", "secret");

        later("importCatalog");
        Dialog chooser = AppFixture.waitForDialog();
        assertEquals(Util.msg("import.store.chooser.dialog.title"), chooser.getTitle());
        assertNotNull("the store label, shown as it is, has no mark",
                AppFixture.find(chooser, JLabel.class, l -> "Store:".equals(l.getText())));
        AppFixture.click(chooser, Util.msg("ok"));
        Dialog done = titled(Util.msg("import.confirmation.title"));
        // The catalog and the pictures of its three products.
        assertEquals(Util.msg("import.confirmation.message", 4), AppFixture.find(done, JOptionPane.class, p -> true).getMessage());
        AppFixture.click(done, Util.msg("ok"));
        Dialog info = titled(Util.msg("store.after.import.dialog.title"));
        AppFixture.click(info, Util.msg("ok"));
        idle();
        assertTrue(StoreManager.getInstance().isRawStoreCatalogExists());
        assertEquals("demostore", StoreManager.getInstance().getStoreID());

        // A product of the catalog goes onto a page.
        AppFixture.onEdt(() -> frame.getAction("newPageWithoutTemplate").actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "newPageWithoutTemplate")));
        AppFixture.waitFor("blank page", () -> frame.getActivePage() != null);
        Page page = frame.getActivePage();
        idle();
        later("insertStoreProduct");
        Dialog insert = (Dialog) AppFixture.waitForWindow(w -> w instanceof Dialog
                && AppFixture.find(w, JTree.class, t -> true) != null, 30000);
        JTree products = AppFixture.find(insert, JTree.class, t -> true);
        AppFixture.onEdt(() -> {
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
        AppFixture.waitFor("product fields", () -> AppFixture.find(insert, CheckBoxList.class, l -> l.getModel().getSize() > 0) != null);
        AppFixture.click(insert, Util.msg("ok"));
        AppFixture.waitFor("product inserted", () -> Arrays.stream(page.getElements())
                .anyMatch(e -> e instanceof StoreProductElement));
        StoreProductElement product = (StoreProductElement) Arrays.stream(page.getElements())
                .filter(e -> e instanceof StoreProductElement).findFirst().get();
        AppFixture.onEdt(() -> {
            page.deselectAll();
            product.setSelected(true);
        });

        // Store Tags shows the menu of the tags under its toolbar button.
        AppFixture.onEdt(() -> run("storeTags"));
        JPopupMenu menu = Arrays.stream(Window.getWindows()).map(w -> AppFixture.find(w, JPopupMenu.class, m -> m.isShowing()))
                .filter(m -> m != null).findFirst().orElse(null);
        assertTrue("the store tag menu is shown", menu != null && menu.isShowing());
        List<Object> shown = new ArrayList<>();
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
        AppFixture.later(() -> run("insertStoreName"));
        Dialog nameDialog = AppFixture.waitForDialog();
        JTree fields = AppFixture.find(nameDialog, JTree.class, t -> t.getRowCount() > 1);
        assertEquals("name", String.valueOf(fields.getSelectionPath().getLastPathComponent()));
        AppFixture.click(nameDialog, Util.msg("ok"));
        AppFixture.waitFor("name tag", () -> all(product, StoreCustomElement.class).stream()
                .anyMatch(t -> "name".equals(t.getProductField())));

        // The picture tag, stretched, goes back to its picture's size.
        AppFixture.later(() -> run("insertStoreImage"));
        AppFixture.click(AppFixture.waitForDialog(), Util.msg("ok"));
        AppFixture.waitFor("picture tag", () -> all(product, StoreCustomElement.class).stream().anyMatch(t -> t.isPicture()));
        StoreCustomElement picture = all(product, StoreCustomElement.class).stream().filter(t -> t.isPicture()).findFirst().get();
        AppFixture.onEdt(() -> {
            // As a click on it does: the picture tag selected in its cell, the cell made active.
            page.deselectAll();
            picture.setSelected(true);
            frame.setActiveElementContainer((ElementContainer) picture.getParent());
            picture.resizeFromCenter(7, 5);
        });
        AppFixture.onEdt(() -> run("storePictureOriginalSize"));
        java.awt.Dimension size = picture.getElementBounds().getSize();
        assertTrue("original size " + size, size.width > 7 && size.height > 5);
        AppFixture.onEdt(() -> page.setModifiedSinceLastSave(false));
        AppFixture.onEdt(() -> frame.getAction("closePage").actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "closePage")));
        AppFixture.waitFor("page closed", () -> frame.getActivePage() != page);

        // The product page template's wizard, whose last step offers the imported products.
        later("newPageWithTemplate");
        Dialog templates = titled(Util.msg("template.chooser.dialog.title"));
        AppFixture.waitFor("template styles", () -> PageLifecycleTest.indexOf(PageLifecycleTest.styles(templates), "Classic") >= 0);
        JList<?> styles = PageLifecycleTest.styles(templates);
        AppFixture.onEdt(() -> styles.setSelectedIndex(PageLifecycleTest.indexOf(styles, "Classic")));
        JComboBox<?> variants = AppFixture.find(templates, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof Template);
        String wizardVariant = Util.msg("template.variant.product.wizard.name");
        AppFixture.onEdt(() -> {
            for (int i = 0; i < variants.getItemCount(); i++) {
                if (wizardVariant.equals(variants.getItemAt(i).toString())) {
                    variants.setSelectedIndex(i);
                }
            }
        });
        assertEquals(wizardVariant, String.valueOf(variants.getSelectedItem()));
        AppFixture.click(templates, Util.msg("add.page").replace("_", ""));
        StoreWizardDialog wizard = (StoreWizardDialog) AppFixture.waitForWindow(w -> w instanceof StoreWizardDialog && w.isShowing(), 30000);
        assertTrue("the store wizard is shown", wizard != null);
        try {
            String next = LabelInfo.parse(Util.msg("next")).getText();
            for (int i = wizard.getStepCount() - 1; i > 0; i--) {
                AppFixture.click(wizard, next);
            }
            assertEquals(wizard.getStepCount() - 1, wizard.getCurrentStep());
            JTable picks = AppFixture.find((Container) wizard.getCurrentStepComponent(), JTable.class, t -> true);
            JComboBox<?> offered = (JComboBox<?>) ((javax.swing.DefaultCellEditor) picks.getDefaultEditor(String.class)).getComponent();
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

        later("deleteStoreCatalog");
        Dialog sure = AppFixture.waitForDialog();
        AppFixture.click(sure, Util.msg("yes"));
        AppFixture.waitFor("catalog deleted", () -> !StoreManager.getInstance().isRawStoreCatalogExists()
                && "".equals(StoreManager.getInstance().getStoreID()));
    }

    private static <T> List<T> all(Container root, Class<T> type) {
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
        frame.getAction(key).actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, key));
    }

    private static void later(String key) {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        AppFixture.later(() -> frame.getAction(key).actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, key)));
    }

    private static Dialog titled(String title) throws Exception {
        Dialog d = (Dialog) AppFixture.waitForWindow(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle()), 30000);
        if (d == null) {
            PageLifecycleTest.dump();
            throw new AssertionError("no dialog " + title);
        }
        return d;
    }

    private static void idle() throws Exception {
        AppFixture.waitFor("no dialog", () -> Arrays.stream(Window.getWindows())
                .noneMatch(w -> w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal()));
    }
}
