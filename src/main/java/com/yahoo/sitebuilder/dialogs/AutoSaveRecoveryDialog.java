/*
 * Shows a checkable list of a site's autosaved page files and, on OK, reopens the checked ones as
 * modified pages in the application frame. The OK listener raises a wait cursor on the event
 * thread, then starts a background thread that maps each autosave file to its site page, builds
 * the recovered page and queues the editor changes back onto the event thread. A shared volatile
 * flag, set from a cancellable wait dialog, lets the user stop part way. If the user stops, the
 * pages opened so far are closed again; otherwise a completion message is shown.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.CheckBoxList;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Lets the user pick autosaved pages of the site and restore
 * their unsaved changes.
 */
public class AutoSaveRecoveryDialog extends ModalDialog {

    public static void show(Frame parent, Site site) {
        AutoSaveRecoveryDialog dialog = new AutoSaveRecoveryDialog(parent, site);
        dialog.setVisible(true);
    }

    public static void show(Dialog parent, Site site) {
        AutoSaveRecoveryDialog dialog = new AutoSaveRecoveryDialog(parent, site);
        dialog.setVisible(true);
    }

    /**
     * Created on the event thread by displayWaitDialog and disposed once the recovery loop ends.
     */
    PleaseWaitDialog waitDialog;

    File autoSavePath;

    /**
     * Holds each recovered page once it has been added to the frame, so a stopped recovery can
     * remove them again.
     */
    Set openedPages = new HashSet();

    public AutoSaveRecoveryDialog(Frame parent, Site site) {
        super(parent, Util.msg("autosave.recovery.dialog.title"));
        init(parent, site);
    }

    public AutoSaveRecoveryDialog(Dialog parent, Site site) {
        super(parent, Util.msg("autosave.recovery.dialog.title"));
        init(parent, site);
    }

    /**
     * Makes the file's path relative to the canonical autosave folder under the active site, with
     * '/' separators and a leading '/'. For an autosave folder D and a file D/pages/a.html the
     * result is "/pages/a.html". The file must lie inside that folder, because the prefix is cut
     * off by length alone. If canonicalizing fails, the trace is printed and the plain path is
     * used.
     */
    private String getAutoSaveRelativePath(File file) {
        File autoSavePath = new File(Site.getActiveSite().getLocalPath(), Util.changestr("/", Site.AUTOSAVE_PATH, File.separator));
        try {
            autoSavePath = autoSavePath.getCanonicalFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Util.changestr(File.separator, file.getPath().substring(autoSavePath.getPath().length()), "/");
    }

    /**
     * Shows File entries by their autosave-relative path with the leading '/' removed, such as
     * "pages/a.html"; any other entry uses its own toString.
     */
    final CheckBoxList fileList = new CheckBoxList() {
        public String toString(Object obj) {
            if (obj instanceof File) {
                return getAutoSaveRelativePath((File) obj).substring(1);
            } else {
                return obj.toString();
            }
        }
    };

    private void init(Window parent, Site site) {
        setResizable(false);

        // Each recoverable autosave file becomes one entry in the list.
        File[] autosaveFiles = site.getAutoSaveRecoverFiles();

        DefaultListModel fileListModel = new DefaultListModel();
        for (int i = 0; i < autosaveFiles.length; i++) {
            File file = autosaveFiles[i];
            fileListModel.addElement(file);
        }
        fileList.setModel(fileListModel, true);
        fileList.grabFocus();
        fileList.setSelectedIndex(0);

        Container dialogPane = getContentPane();
        dialogPane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        JLabel recoveryLabel = new JLabel(Util.msg("autosave.recovery.dialog.message"));

        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(6, 6, 6, 6);
        dialogPane.add(recoveryLabel, c);

        JScrollPane fileScrollPane = new JScrollPane(fileList);
        fileScrollPane.setPreferredSize(new Dimension(300,150));

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.NORTH;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(3, 6, 3, 6);
        dialogPane.add(fileScrollPane, c);

        OKCancelButtonPanel buttons = new OKCancelButtonPanel(this, new ActionListener() {

            // These fields are shared between the event thread and the recovery thread;
            // stoppedRecovery is volatile because the event thread writes it and the recovery
            // thread reads it.
            Thread recoveryThread;
            volatile boolean stoppedRecovery = false;
            private Component oldGlassPane;

            // Waits until the event thread has saved the current glass pane and put up a
            // transparent one showing a wait cursor; the empty mouse listener makes that pane take
            // mouse events, so clicks do not reach the dialog during recovery.
            private void waitCursorUp() {
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        oldGlassPane = getGlassPane();

                        JPanel glassPane = new JPanel();
                        glassPane.setOpaque(false);

                        glassPane.addMouseListener(new MouseAdapter() {
                        });

                        setGlassPane(glassPane);

                        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                        glassPane.setVisible(true);
                    }
                });
            }

            // Puts back the glass pane saved by waitCursorUp; it must follow a call to
            // waitCursorUp, since it uses the pane saved there.
            private void waitCursorDown() {
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        setGlassPane(oldGlassPane);
                        oldGlassPane.setVisible(false);
                        oldGlassPane = null;
                    }
                });
            }

            // Queued with invokeLater rather than waited for, so the recovery thread goes on
            // working while the wait dialog opens. The dialog's action listener only sets the stop
            // flag once a recovery thread exists.
            private void displayWaitDialog() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        waitDialog = new PleaseWaitDialog(AutoSaveRecoveryDialog.this, Util.msg("autosave.recovery.wait.dialog.title"), Util.msg("autosave.recovery.wait.dialog.message"));
                        waitDialog.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                if (recoveryThread != null) {
                                    stoppedRecovery = true;
                                }
                            }
                        });
                        waitDialog.setVisible(true);
                    }
                });
            }

            // With nothing checked the dialog just closes; otherwise the work moves to a named
            // thread so the event thread stays free to paint the wait dialog and take a cancel.
            public void actionPerformed(ActionEvent e) {
                ArrayList selectedFilesList = fileList.getCheckedObjects();
                final File[] selectedFiles = new File[selectedFilesList.size()];
                selectedFilesList.toArray(selectedFiles);

                if (selectedFiles.length == 0) {
                    dispose();
                } else {

                    waitCursorUp();

                    recoveryThread = new Thread(ApplicationFrame.THREAD_GROUP, "AutoSaveRecovery") {
                        public void run() {
                            displayWaitDialog();

                            Site site = Site.getActiveSite();

                            // The stop flag is checked before each file. On a stop request the
                            // user is asked to confirm; answering No reopens the wait dialog and
                            // clears the flag, and any other answer ends the loop. For example,
                            // stopping during the third of five files and confirming leaves only
                            // the first two pages recovered before they are removed below.
                            for (int i = 0; i < selectedFiles.length; i++) {
                                if (stoppedRecovery) {
                                    Util.invokeAndWait(new Runnable() {
                                        public void run() {
                                            if (JOptionPane.showConfirmDialog(AutoSaveRecoveryDialog.this, Util.msg("autosave.recovery.cancel.dialog.message"), Util.msg("autosave.recovery.cancel.dialog.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION) {
                                                displayWaitDialog();
                                                stoppedRecovery = false;
                                            }
                                        }
                                    });
                                    if (stoppedRecovery) {
                                        break;
                                    }
                                }

                                // Only files that map to a PageAsset are recovered; any other
                                // asset is skipped.
                                final LocalAsset recoveredAsset = site.getLocalAsset(selectedFiles[i]);

                                if (recoveredAsset instanceof PageAsset) {

                                    try {
                                        final Page recoveredPage = ((PageAsset) recoveredAsset).getPage(false, true, AutoSaveRecoveryDialog.this);

                                        // The autosave copy's relative path names the real page it
                                        // belongs to: D/pages/a.html maps to the site asset
                                        // "/pages/a.html".
                                        Asset targetAsset = site.getAsset(getAutoSaveRelativePath(selectedFiles[i]));

                                        // The recovered page is pointed at the real asset it
                                        // belongs to, while still knowing the autosave asset it
                                        // was read from.
                                        recoveredPage.setPageAsset((PageAsset) targetAsset);
                                        recoveredPage.setAutosavePageAsset((PageAsset) recoveredAsset);

                                        // Frame changes run on the event thread. An open copy of
                                        // the same page is closed first, so the recovered version
                                        // replaces it; it is then marked modified, so its changes
                                        // still have to be saved.
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                if (targetAsset != null && ((PageAsset) targetAsset).isOpen()) {
                                                    try {
                                                        Page alreadyOpenPage = ((PageAsset) targetAsset).getPage(false, false, AutoSaveRecoveryDialog.this);
                                                        ApplicationFrame.getInstance().removePage(alreadyOpenPage);
                                                    } catch (IOException e) {
                                                        // unlikely to really happen
                                                    }
                                                }
                                                ApplicationFrame.getInstance().addPage(recoveredPage, true);
                                                recoveredPage.setModified(true);
                                                openedPages.add(recoveredPage);
                                            }
                                        });
                                    } catch (IOException ex) {
                                        // A page that fails to load is reported and the loop goes
                                        // on with the next file.
                                        Util.reportException(ex);
                                    }
                                }
                            }
                            waitCursorDown();
                            // Queued after the wait dialog's creation, so the field is set by then.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    waitDialog.dispose();
                                }
                            });
                            // The recovery dialog closes whether recovery finished or was stopped.
                            dispose();

                            // A confirmed stop undoes the partial recovery by removing every page
                            // recorded in openedPages.
                            if (stoppedRecovery) {
                                Iterator i = openedPages.iterator();
                                while (i.hasNext()) {
                                    Page page = (Page) i.next();
                                    ApplicationFrame.getInstance().removePage(page);
                                }
                            } else {
                                // The completion message is shown over the dialog's own parent,
                                // because this dialog has already been disposed.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        JOptionPane.showMessageDialog(parent, Util.msg("autosave.recovery.done.dialog.message"), Util.msg("autosave.recovery.done.dialog.title"), JOptionPane.PLAIN_MESSAGE);
                                    }
                                });
                            }
                        }
                    };
                    recoveryThread.start();
                }
            }
        }, "basics.autosave.recovery");

        // The button row keeps its natural size and is aligned the way Util.getButtonAlignment
        // says.
        c.anchor = Util.getButtonAlignment();
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.weighty = 0;
        dialogPane.add(buttons, c);
    }
}
