package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.store.StoreManager;
import com.yahoo.sitebuilder.store.StoreProduct;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/** J21: the store catalog imported from the member's store, a product put on a page, the catalog deleted. */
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
        AppFixture.onEdt(() -> page.setModifiedSinceLastSave(false));
        AppFixture.onEdt(() -> frame.getAction("closePage").actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "closePage")));
        AppFixture.waitFor("page closed", () -> frame.getActivePage() != page);

        later("deleteStoreCatalog");
        Dialog sure = AppFixture.waitForDialog();
        AppFixture.click(sure, Util.msg("yes"));
        AppFixture.waitFor("catalog deleted", () -> !StoreManager.getInstance().isRawStoreCatalogExists()
                && "".equals(StoreManager.getInstance().getStoreID()));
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
