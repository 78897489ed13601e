/*
 * A modal dialog that asks for a site name and a parent folder, then creates a folder with that
 * name inside the parent when OK is pressed. The constructor lays everything out on one
 * GridBagLayout and reuses a single constraints object, changing its insets and width between
 * adds. Browse opens a second modal dialog holding a file chooser, and an approved choice is
 * written back into the folder field. OK validates both fields, asks before a missing parent is
 * created, then makes the folders and accepts the result only if the folder is empty. Callers read
 * getResult and getSelectedPath after the dialog closes.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.SavePageAction;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

public class SiteDirectoryChooserDialog extends ModalDialog {
    private static final int DEFAULT_WIDTH = 450;
    /**
     * Holds the name of the new folder, which is appended to the folder path when OK is pressed.
     */
    private JTextField siteName;
    /**
     * Holds the parent folder; it is typed by the user or filled in by the Browse chooser.
     */
    private JTextField sitePath;
    /**
     * Parent plus name. It is set on every OK press that passes the blank-field and confirm
     * checks, even when the folder turns out not to be empty or cannot be made.
     */
    private File selected;
    /**
     * Becomes true only when OK finds the created folder empty; it is never reset to false.
     */
    private boolean result;

    public SiteDirectoryChooserDialog(Frame parent, String title, File defaultPath) {
        super(parent, title);
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // Labels get a 12-pixel top gap, and fields later get 3, so each field sits close under
        // its own label.
        c.insets = new Insets(12, 12, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        // REMAINDER ends the row after each component, giving one component per row until the path
        // field.
        c.gridwidth = GridBagConstraints.REMAINDER;
        // label #1: introductory message
        pane.add(new JLabel(Util.msg("import.site.new.message")), c);

        // label #2: site name label
        JLabel nameLabel = new AdvancedLabel(Util.msg("import.site.new.name"));
        pane.add(nameLabel, c);

        // edit field #1: site name textfield
        siteName = new JTextField();
        siteName.setColumns(20);
        nameLabel.setLabelFor(siteName);
        c.insets = new Insets(3, 12, 6, 12);
        pane.add(siteName, c);

        // label #3: site folder label
        JLabel folderLabel = new AdvancedLabel(Util.msg("import.site.new.folder"));
        c.insets = new Insets(12, 12, 3, 3);
        pane.add(folderLabel, c);

        // edit field #2: site folder text field
        sitePath = new JTextField();
        try {
            // Canonical form resolves relative and dot segments so the field shows a full path; if
            // that fails, the path as given is kept.
            defaultPath = defaultPath.getCanonicalFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        sitePath.setText(defaultPath.toString());
        // A width of one lets the path field and the Browse button share a row.
        c.gridwidth = 1;
        c.insets = new Insets(3, 12, 6, 3);
        sitePath.setColumns(30);
        pane.add(sitePath, c);

        // Browse button here.
        c.gridwidth = GridBagConstraints.REMAINDER;
        JButton browse = new JButton(Util.msg("browse"));
        // A final copy is needed because defaultPath is reassigned above and anonymous classes can
        // only capture unchanging locals.
        final File defaultPathFile = defaultPath;
        browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser's file-name and all-files labels are global UIManager settings, so
                // the old values are kept and restored in the finally block.
                String oldFileLabel = UIManager.getString("FileChooser.fileNameLabelText");
                String oldAllFilesLabel = UIManager.getString("FileChooser.acceptAllFileFilterText");
                UIManager.put("FileChooser.fileNameLabelText", Util.msg("directory.label"));
                UIManager.put("FileChooser.acceptAllFileFilterText", Util.msg("directories"));
                try {
                    JDialog newSiteDialog;
                    // The chooser dialog is parented to whichever window is active, using the
                    // Frame or Dialog constructor to match its type.
                    if (Util.getActiveWindow() instanceof Frame) {
                        newSiteDialog = new ModalDialog((Frame) Util.getActiveWindow(),
                                Util.msg("newSite.dialog.title"));
                    } else {
                        newSiteDialog = new ModalDialog((Dialog) Util.getActiveWindow(),
                                Util.msg("newSite.dialog.title"));
                    }

                    // Determine the existing folder.
                    String entry = sitePath.getText();
                    // A null text is treated as empty, and surrounding blanks are dropped before
                    // the path checks.
                    entry = (entry == null ? "" : entry.trim());
                    File openPath = null;
                    if (entry.length() > 0) {
                        openPath = new File(entry);

                        // When the path is a directory, it must end with a separator.
                        if (openPath.isDirectory() && !entry.endsWith(File.separator)) {
                            openPath = new File(entry + File.separator);
                        }

                        // The path must be absolute, not relative to some working directory.
                        if (!openPath.isAbsolute()) {
                            openPath = null;
                        // The folder must exist or its parent folder must exist.
                        } else if (!openPath.exists()) {
                            File parent = openPath.getParentFile();
                            if (parent == null || !parent.exists()) {
                                openPath = null;
                            }
                        }
                    }
                    if (openPath == null) {
                        // The default was made canonical in the constructor, so the chooser opens
                        // there when the typed path is unusable.
                        openPath = defaultPathFile;
                    }

                    final SiteBuilderFileChooser chooser = new SiteBuilderFileChooser(openPath);
                    FileFilter filter = new FileFilter() {
                        @Override
                        public boolean accept(File f) {
                            // Only directories pass the filter, so plain files are hidden from the
                            // list.
                            return f.isDirectory();
                        }

                        @Override
                        public String getDescription() {
                            return Util.msg("sitebuilder.sites");
                        }
                    };
                    chooser.setFileFilter(filter);

                    // For a filesystem directory, show the Site icon and be traversable if it contains a Site.
                    chooser.setFileView(new FileView() {
                        @Override
                        public Boolean isTraversable(File f) {
                            // Ignore system defined file folders.
                            if (chooser.getFileSystemView().isFloppyDrive(f)
                                    || chooser.getFileSystemView().isComputerNode(f)) {
                                return super.isTraversable(f);
                            }
                            // Sites are only traversable if they contain a nested site.
                            else if (Site.isSite(f)) {
                                // A site folder opens on double-click only when it holds a nested
                                // site; otherwise it behaves as a leaf that can be selected.
                                return Site.containsNestedSite(f);
                            } else {
                                return super.isTraversable(f);
                            }
                        }

                        @Override
                        public Icon getIcon(File f) {
                            // Ignore system defined file folders.
                            if (chooser.getFileSystemView().isFloppyDrive(f)
                                    || chooser.getFileSystemView().isComputerNode(f)) {
                                // Returning null lets the look and feel supply its usual icon.
                                return null;
                            }
                            // Sites get the site icon.
                            else if (Site.isSite(f)) {
                                return Site.getIcon(16, 2);
                            } else {
                                return null;
                            }
                        }

                    });

                    chooser.setApproveButtonText(Util.msg("ok"));
                    chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

                    // The results go into sitePath here which are used when the ok button is clicked.
                    final JDialog finalNewSiteDialog = newSiteDialog;
                    chooser.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // If the approve button was clicked and there is a file
                            // which can be created then put it into the sitePath box.
                            if (e.getActionCommand().equals("ApproveSelection")) {
                                File path = chooser.getSelectedFile();
                                // Returning early leaves the chooser dialog open so the user can
                                // pick another folder.
                                if (!ApplicationFrame.canCreateSite(path)) {
                                    // Don't dispose if there was some problem.
                                    return;
                                }
                                sitePath.setText(path.toString());
                            }
                            finalNewSiteDialog.dispose();
                        }
                    });
                    newSiteDialog.getContentPane().add(chooser);

                    if (openPath != null) {
                        chooser.setText(chooser, openPath.getAbsolutePath());
                    }

                    // The dialog is modal, so this call blocks until the chooser listener disposes
                    // it, and only then does the finally block restore the labels.
                    newSiteDialog.setVisible(true);
                } finally {
                    UIManager.put("FileChooser.fileNameLabelText", oldFileLabel);
                    UIManager.put("FileChooser.acceptAllFileFilterText", oldAllFilesLabel);
                }
            }
        });
        c.insets = new Insets(3, 3, 6, 12);
        pane.add(browse, c);

        // OK and Cancel buttons
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        c.insets = new Insets(6, 6, 6, 6);
        OKCancelButtonPanel buttons =
                new OKCancelButtonPanel(this, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // There must be something other than blanks entered into the folder name field.
                        if (sitePath.getText().trim().length() == 0) {
                            sitePath.requestFocus();
                            JOptionPane.showMessageDialog(SiteDirectoryChooserDialog.this,
                                    Util.msg("newSite.no.directory"),
                                    Util.msg("warning"), JOptionPane.WARNING_MESSAGE);

                            return;
                        }

                        // There must be something entered into the site name field.
                        else if (siteName.getText().trim().length() == 0) {
                            siteName.requestFocus();
                            JOptionPane.showMessageDialog(SiteDirectoryChooserDialog.this,
                                    Util.msg("newSite.no.name"), Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
                            return;
                        }

                        // If the folder doesn't exist then confirm that its OK to create it.
                        File siteDir = new File(sitePath.getText().trim());
                        if (!siteDir.exists()) {
                            // showConfirmDialog returns 0 only for OK; Cancel or closing the box
                            // gives another value and aborts without creating anything.
                            if (JOptionPane.showConfirmDialog(SiteDirectoryChooserDialog.this,
                                    Util.msg("newSite.site.directory.not.exists", new String[] {siteDir.getAbsolutePath()}),
                                    Util.msg("warning"),
                                    JOptionPane.OK_CANCEL_OPTION,
                                    JOptionPane.WARNING_MESSAGE) != 0) {
                                // Don't continue if not OK to create missing folders.
                                return;
                            }
                        }

                        // Create site directory
                        selected = new File(sitePath.getText().trim(), siteName.getText().trim());
                        // mkdirs also creates missing parents. Its return value is ignored, and
                        // success is judged by the checks below, so a folder that already existed
                        // counts as created.
                        selected.mkdirs();

                        // If the site was successfully created then ...
                        if (selected.exists() && selected.isDirectory()) {
                            // If the site is empty then indicate "ok" and dispose of the dialog.
                            File[] files = selected.listFiles();
                            // listFiles returns null on an I/O error; that case is treated like an
                            // empty folder and accepted.
                            if (files == null || files.length == 0) {
                                result = true;
                                dispose();
                                return;
                            }
                            // Otherwise, complain about not being empty.
                            JOptionPane.showMessageDialog(SiteDirectoryChooserDialog.this, Util.msg("newSite.directory.not.empty", new String[] { selected.getPath() }),
                                    Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
                            return;
                        }

                        // Otherwise, the site could not be created.
                        SavePageAction.reportSaveException(Util.getActiveWindow(),
                                Util.getDisplayPath(selected),
                                new IOException("mkdir failed:" + Util.getDisplayPath(selected)),
                                false);
                    }
                }, "context.site.directory.chooser.dialog");
        pane.add(buttons, c);

        // The focus request is deferred to the event queue so it runs after the constructor
        // returns, rather than while the window is still being built.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                buttons.getOKButton().requestFocus();
            }
        });
    }

    /**
     * @return Returns true if confirmed, false if cancelled.
     */
    public boolean getResult() {
        // False until OK has produced an empty folder, including when the dialog was cancelled.
        return result;
    }

    public File getSelectedPath() {
        // Null if OK never passed the blank-field and confirm checks; otherwise the last
        // parent-plus-name path tried, whether or not result is true.
        return selected;
    }
}
