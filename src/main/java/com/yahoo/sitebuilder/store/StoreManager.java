/*
 * A single StoreManager owns the parsed merchant catalog of the active site. The catalog file sits
 * under the site's auto folder and is parsed on demand by CatalogParser into a Store. The store is
 * dropped whenever the active site changes. The loadCatalog variants parse only when no store is
 * held, while reloadCatalog always parses. The showError flag limits error dialogs to the first
 * failure for each site unless the caller forces them. Loading is synchronized on the manager and
 * asserts it is off the event thread, while the dialog code reads isCatalogLoaded and getStore.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.ImportStoreAction;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.help.CSH;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class StoreManager {

    /**
     * Created on the first getInstance call.
     */
    private static StoreManager instance;
    /**
     * True until an error dialog has been shown; reset to true on each site change.
     */
    private boolean showError = true;

    /* parsed merchant catalog */
    private Store store;

    protected StoreManager() {
        // On a site change, the store and the error flag are reset under the manager's lock, and
        // then the import action's name is refreshed.
        Site.addPropertyChangeListener("activeSite",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        synchronized (StoreManager.this) {
                            store = null;  //reset store on site change
                            StoreManager.this.showError = true;
                        }
                        ImportStoreAction action = (ImportStoreAction) Util
                                .getAction(ApplicationFrame.getInstance(), "importCatalog");
                        action.setActionName();
                    }
                });
    }

    public static Store getStore() {
        // Reads the field without taking the lock; this is null until a catalog is parsed or after
        // a site change.
        return getInstance().store;
    }

    public static StoreManager getInstance() {
        if (instance == null) {
            return instance = new StoreManager();
        }
        return instance;
    }

    public synchronized boolean isCatalogLoaded() {
        return store != null;
    }

    /**
     * failAction runs only if parsing throws; showErrorAlways shows errors even after one has
     * already been shown for this site.
     */
    public synchronized void loadCatalog(Runnable failAction, boolean showErrorAlways) {
        if (store == null) {
            parseCatalog(failAction, showErrorAlways);
        }
    }

    public synchronized void loadCatalog() {
        if (store == null) {
            parseCatalog(null, false);
        }
    }

    public synchronized void loadCatalog(boolean showErrorAlways) {
        if (store == null) {
            parseCatalog(null, showErrorAlways);
        }
    }

    public synchronized boolean reloadCatalog(boolean showErrorAlways) {
        // Always parses, even when a catalog is loaded, then restores showError, so a forced
        // reload does not hide a later automatic error.
        boolean showErrorBefore = showError;
        boolean result = parseCatalog(null, showErrorAlways);
        showError = showErrorBefore;
        return result;
    }

    private synchronized boolean parseCatalog(Runnable failAction, boolean showErrorAlways) {
        assert !SwingUtilities.isEventDispatchThread() : "importing in event thread";

        File file = getRawStoreCatalogFile();
        try {
            // Cleared first, so a failed parse leaves no stale store and isCatalogLoaded reports
            // false.
            store = null;
            ArrayList<String> errors = new ArrayList<String>();
            store = CatalogParser.parseCatalog(file, errors);
            ImportStoreAction action = (ImportStoreAction) Util
                    .getAction(ApplicationFrame.getInstance(), "importCatalog");
            action.setActionName();
            // Non-fatal parse messages are shown only if the list is non-empty and errors are
            // enabled or forced; once shown, later automatic loads stay silent.
            if (showError || showErrorAlways) {
                StringBuffer sb = new StringBuffer();
                if (errors.size() > 0) {
                    showErrorDialog(errors);
                    showError = false;
                }
            }
            // Returns true even when non-fatal messages were reported.
            return true;
        } catch (Exception e) {

            // Any exception gives a generic warning, and the error flag is cleared in the same
            // way.
            if (showError || showErrorAlways) {
                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                        Util.msg("store.catalog.load.error"), Util
                                .msg("warning"), JOptionPane.WARNING_MESSAGE);
                showError = false;
            }
            e.printStackTrace();
            if (failAction != null) {
                failAction.run();
            }
        }
        return false;
    }

    /**
     * The heading sits above a scrollable HTML label with a blank line between messages; the help
     * button opens context help. The method returns 1 whatever the user clicks.
     */
    private int showErrorDialog(ArrayList<String> errors) {
        JComponent message;
        message = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        message.add(new JLabel(Util.msg("store.catalog.parse.error")), c);

        StringBuffer buffer = new StringBuffer();
        buffer.append("<br><br>");
        for (int i = 0; i < errors.size(); i++) {
            buffer.append(errors.get(i) + "<br><br>");
        }

        JLabel changes = new JLabel("<html>" + buffer.toString()
                + "</html>");

        changes.setVerticalAlignment(SwingConstants.TOP);
        changes.setFont(UIManager.getFont("TextArea.font"));
        changes.setBackground(UIManager.getColor("TextArea.background"));
        changes.setOpaque(true);

        JScrollPane sp = new JScrollPane(changes);
        sp.setPreferredSize(new Dimension(600, 400));
        c.insets = new Insets(6, 0, 0, 0);
        message.add(sp, c);

        LabelInfo labelInfo = LabelInfo.parse(Util
                .msg("help.mnemonic"));
        JButton helpButton = new JButton(labelInfo.getText());
        helpButton.setMnemonic(labelInfo.getMnemonic());
        helpButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        ApplicationFrame
                .getHelpBroker()
                .enableHelp(helpButton, "context.store.catalog.error", ApplicationFrame.getHelpSet());
        helpButton.addActionListener(new CSH.DisplayHelpFromSource(ApplicationFrame.getHelpBroker()));

        Object[] options = new Object[] { Util.msg("ok"), helpButton };
        JOptionPane
                .showOptionDialog(Util.getActiveWindow(), message, Util
                        .msg("warning"), JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE, null, options,
                        options[0]);
        return 1;
    }

    /** delete raw store catalog generated by import catalog action. */
    public void deleteStoreCatalog() {
        // Not synchronized. The file is deleted only when a site is active; exceptions are
        // printed, not thrown.
        try {
            File file = getRawStoreCatalogFile();
            if (file != null) {
                getRawStoreCatalogFile().delete();
            }
            ImportStoreAction action = (ImportStoreAction) Util
                    .getAction(ApplicationFrame.getInstance(), "importCatalog");
            action.setActionName();
            store = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** @return the file of store catalog. */
    private File getRawStoreCatalogFile() {
        // Returns null when no site is active; otherwise the path is site folder / AUTO_PATH /
        // localized file name.
        Site site = Site.getActiveSite();
        if (site != null) {
            return new File(Site.getActiveSite().getLocalPath(),
                    Site.AUTO_PATH + "/" + Util.msg("store.catalog.fileName"));
        }
        return null;
    }

    /** @return if store catalog exist. */
    public boolean isRawStoreCatalogExists() {
        File file = getRawStoreCatalogFile();
        if (file == null) {
            return false;
        }
        return getRawStoreCatalogFile().exists();
    }

    /**
     * @return a InputStream which provide store catalog XML content.
     */
    protected InputStream getRawStoreCatalog() throws IOException {
        // Returns a stream of the file without its second line. The first line is pushed back, but
        // readLine strips its line end, so it runs straight into the third line. A first line
        // longer than 1000 bytes makes unread throw. The caller owns the stream on success; on
        // failure, done stays false and the file is closed.
        File file = getRawStoreCatalogFile();
        FileInputStream fis = new FileInputStream(file);
        boolean done = false;
        try {
            DataInputStream dis = new DataInputStream(fis);

            String firstLine = dis.readLine();
            dis.readLine(); // skip second line
            byte[] buffer = firstLine.getBytes();
            PushbackInputStream pis = new PushbackInputStream(dis, 1000);
            pis.unread(buffer, 0, buffer.length);
            done = true;
            return pis;
        } finally {
            if (!done) {
                fis.close();
            }
        }
    }

    /**
     * @return a string show the last update time of store catalog
     */
    public String getLastCatalogUpdateTime() {
        // Short date and time in the default locale; an empty string when there is no site or no
        // file.
        File file = getRawStoreCatalogFile();
        if (file != null && file.exists()) {
            Date date = new Date(file.lastModified());
            return DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.SHORT).format(date);
        }

        return "";
    }

    public String getStoreID() {
        return Preferences.get(Preferences.KEY_SITE_STORE);
    }

    public String getStoreWebSite() {
        return Preferences.get(Preferences.KEY_SITE_STORE_WEBSITE);
    }

    public static String getProductFieldLabel(String productField) {
        // Uses the localized label when optMsg finds one, and otherwise the raw field name.
        return Util.optMsg("store.productField." + productField) == null ? productField
                : Util.optMsg("store.productField." + productField);
    }

    public static void showNoCategoryWarning() {
        // A warning with an OK button and a help button for the catalog help topic.
        JEditorPane p = Util.createEditorPane(Util
                                .msg("store.catalog.publish.dialog.message"), UIManager
                                .getFont("Label.font"));

        OptionPaneButton optionPaneButton = new OptionPaneButton(Util.msg("ok"));
        Object[] options = new Object[]
        { optionPaneButton, new OptionPaneHelpButton("merchant.catalog") };
        JOptionPane.showOptionDialog(Util.getActiveWindow(), p, Util
                .msg("store.catalog.publish.dialog.title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, optionPaneButton);
    }
}
