/*
 * Extends the Swing file chooser with a second mode backed by the site. The dialog it builds holds
 * the ordinary chooser and a FileManager folder view rooted at virtualRootPath on two cards,
 * switched by a pair of radio buttons. A listener copies selections made in the folder view into
 * selectedFiles, which the overridden getters return while that mode is active; the OK button
 * pushes the list into the base chooser before running its approve action. Optional category and
 * subcategory combo boxes narrow the folder view, and updateCategory and setSelectedFile move both
 * combos to follow a chosen file. The update flag guards the overridden setters against re-entry,
 * and the static currentPath holds the file manager's active directory until the dialog closes.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.filemanager.FolderPanel;
import com.yahoo.sitebuilder.filemanager.RelativePathAssetIconView;
import com.yahoo.sitebuilder.io.VirtualFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.RemappedImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.VirtualLocalDirectoryAsset;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicFileChooserUI;

@SuppressWarnings( {"OverlyComplexInnerClass", "JavaDoc"})
public class VirtualFileChooser extends JFileChooser {
    // Static, so it is shared by every chooser instance: each file manager's active-directory
    // listener overwrites it, the up button reads it, and closing the dialog resets it to null.
    static DirectoryAsset currentPath;
    // Sentinel placed first in both combo boxes; the code recognises it by identity (==), so the
    // same String instance must be added and compared, never an equal copy.
    final static String ALL = Util.msg("all");
    static int fmCount;

    private String defaultPath;
    // Relative site path that bounds the folder view; setPath calls outside it are redirected to
    // this directory, and the category list is read from its children.
    private String virtualRootPath;
    private boolean showCategories;
    private boolean showPreview;
    private String myFilesRadioButtonLabel;
    private String systemRadioButtonLabel;
    private String systemBorderLabel;
    // Message key formatted with the count of non-directory assets shown in the folder view.
    private String countKey;
    // Its setPath is overridden so the folder view cannot leave virtualRootPath; dialogs built by
    // this chooser also use it as their asset-window delegate.
    FileManager fileManager;
    private CardLayout cardLayout;
    private JPanel cardPanel;
    private JRadioButton myFiles;
    private JRadioButton systemFiles;
    // Mirrors the site radio button; the overridden getters check this flag, not the button, so
    // they also work before the dialog exists.
    private boolean systemSelected;
    private JComboBox category;
    private JComboBox subcategory;
    private JButton upButton;
    // Set while the folder view holds the image list of the whole root, so repeated refreshes with
    // the "all" category skip rebuilding that list.
    private boolean allCategoryShowing;

    private JLabel fileFieldLabel = new JLabel(Util.msg("picture.dialog.clipart.name.label"));

    // Starts the chooser at the active site's local folder; an active site must exist, since
    // getLocalPath is called on it.
    public VirtualFileChooser(String defaultPath,
                              String virtualRootPath,
                              boolean showCategories,
                              boolean showPreview,
                              String myFilesRadioButtonLabel,
                              String systemRadioButtonLabel,
                              String systemBorderLabel,
                              String countKey) {
        this(
                defaultPath,
                virtualRootPath,
                showCategories,
                showPreview,
                myFilesRadioButtonLabel,
                systemRadioButtonLabel,
                systemBorderLabel,
                countKey,
                Site.getActiveSite().getLocalPath()
                );
    }

    // The base chooser is set up first, then the fields, then a file manager opened on the
    // directory holding defaultFile, or on virtualRootPath when that directory lies outside it.
    public VirtualFileChooser(String defaultPath,
                              String virtualRootPath,
                              boolean showCategories,
                              boolean showPreview,
                              String myFilesRadioButtonLabel,
                              String systemRadioButtonLabel,
                              String systemBorderLabel,
                              String countKey,
                              File defaultFile) {

        // Virtual files are not passed on to the standard chooser.
        super( defaultFile instanceof VirtualFile ? null : defaultFile );

        // Removes the base chooser's catch-all filter entry, so only filters added by callers are
        // listed.
        setAcceptAllFileFilterUsed(false);

        this.defaultPath = defaultPath;
        this.virtualRootPath = virtualRootPath;
        this.showCategories = showCategories;
        this.showPreview = showPreview;
        this.myFilesRadioButtonLabel = myFilesRadioButtonLabel;
        this.systemRadioButtonLabel = systemRadioButtonLabel;
        this.systemBorderLabel = systemBorderLabel;
        this.countKey = countKey;

        // Anonymous FileManager subclass: the initializer block runs while the FileManager itself
        // is being constructed, so currentPath tracking is in place before the first setPath
        // below.
        fileManager = new FileManager(true) {
            {
                addPropertyChangeListener(FileManager.ACTIVE_DIRECTORY_PROPERTY, new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        currentPath = (DirectoryAsset) e.getNewValue();
                    }
                });
            }

            // A directory outside the root is replaced by the root, e.g. root "clipart" with
            // "pages/x" becomes "clipart". A null path passes through unchanged, which the "all"
            // views below rely on to clear the folder view.
            public void setPath(DirectoryAsset path) {
                if (path != null && !path.getRelativePath().startsWith(virtualRootPath))
                    path = (DirectoryAsset) getSite().getAsset(virtualRootPath);
                super.setPath(path);
            }
        };

        try {
            RelativePathAsset asset = Site.getActiveSite().getRelativePathAsset(defaultFile);

            // For a plain file the folder view opens on its parent directory.
            if (!(asset instanceof DirectoryAsset))
                asset = (RelativePathAsset) asset.getParent();

            // The trailing slash makes "clipart2/x" count as outside a root of "clipart"; the root
            // itself also falls back to the root asset.
            if (!asset.getRelativePath().startsWith(virtualRootPath + "/"))
                asset = Site.getActiveSite().getAsset(virtualRootPath);

            // Any failure here, such as a file outside the site, is printed and leaves the file
            // manager on whatever path it had.
            fileManager.setPath((DirectoryAsset) asset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and returns the appropriate dialog for this file chooser.
     */
    protected JDialog createAssetDialog( Component parent ) throws HeadlessException {
        // Follows the same steps as the base chooser's own dialog factory, but builds a
        // SiteBuilderAssetDialog with the file manager as its delegate.
        String title = getUI().getDialogTitle(this);
        getAccessibleContext().setAccessibleDescription(title);

        Window window = getWindowForComponent( parent );

        JDialog dialog;
        // getWindowForComponent returns a Frame or Dialog, so whatever is not a Frame is taken to
        // be a Dialog.
        if ( window instanceof Frame ) {
            dialog = new SiteBuilderAssetDialog((Frame)window, title, true, fileManager);
        } else {
            dialog = new SiteBuilderAssetDialog((Dialog)window, title, true, fileManager);
        }
        dialog.setComponentOrientation(this.getComponentOrientation());

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(this, BorderLayout.CENTER);

        // Window decorations are asked for only when both the global default and the current look
        // and feel allow them.
        if (JDialog.isDefaultLookAndFeelDecorated()) {
            boolean supportsWindowDecorations =
                    UIManager.getLookAndFeel().getSupportsWindowDecorations();
            if (supportsWindowDecorations) {
                dialog.getRootPane().setWindowDecorationStyle(JRootPane.FILE_CHOOSER_DIALOG);
            }
        }
        // Packed and centred here; createDialog repacks and recentres after replacing the content.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);

        return dialog;
    }

    /**
     * Returns the frame or dialog parent for the specified component.
     *
     * @param parentComponent the component to return the parent frame or dialog for
     * @return the frame or dialog parent for the specified component
     * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true.
     * @see java.awt.GraphicsEnvironment#isHeadless
     */
    protected static Window getWindowForComponent(Component parentComponent)
            throws HeadlessException {
        // With no parent, the shared root frame from JOptionPane serves as owner.
        if (parentComponent == null) {
            return JOptionPane.getRootFrame();
        }

        if (parentComponent instanceof Frame || parentComponent instanceof Dialog) {
            return (Window) parentComponent;
        }

        // Walks up the containment hierarchy until it meets a Frame or Dialog; running off the top
        // (a null parent) ends at the root frame.
        return getWindowForComponent(parentComponent.getParent());
    }

    // Creates dialog
    //
    protected JDialog createDialog(Component parent) {

        // The base chooser's own approve and cancel buttons are hidden because the dialog supplies
        // its own OK/Cancel panel.
        setControlButtonsAreShown(false);

        // The dialog is created with the chooser in its content pane and then rebuilt by hand
        // below.
        JDialog result = createAssetDialog(parent);

        // Closing the dialog releases the file manager and clears the shared currentPath.
        result.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                fileManager.close();
                currentPath = null;
            }
        });

        // The pane's layout switches from BorderLayout to GridBagLayout, holding the radio buttons
        // on top, the card panel, an optional preview and the buttons.
        Container pane = result.getContentPane();

        // remove the file chooser
        //
        pane.remove(this);

        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // The group makes the two radio buttons exclusive; each one's change listener reacts only
        // when its own button becomes selected.
        ButtonGroup radioButtons = new ButtonGroup();
        myFiles = new JRadioButton(myFilesRadioButtonLabel);
        radioButtons.add(myFiles);
        myFiles.setSelected(true);

        // Returning to the base chooser clears the folder view selection so that view no longer
        // reports stale files.
        myFiles.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (myFiles.isSelected()) {
                    VirtualFileChooser.this.systemSelected = false;
                    fileManager.deselectAll();
                    cardLayout.show(cardPanel, "fileChooser");
                }
            }
        });

        Box radioButtonPanel = new Box(BoxLayout.X_AXIS);
        radioButtonPanel.setBorder(BorderFactory.createTitledBorder(Util.msg("picture.dialog.select.from")));
        radioButtonPanel.add(myFiles);
        radioButtonPanel.add(Box.createHorizontalStrut(6));

        systemFiles = new JRadioButton(systemRadioButtonLabel);

        radioButtons.add(systemFiles);

        // Choosing the site mode only flips the card and the flag; selectedFiles keeps whatever
        // the folder view last reported.
        systemFiles.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (systemFiles.isSelected()) {
                    systemSelected = true;
                    VirtualFileChooser.this.cardLayout.show(VirtualFileChooser.this.cardPanel, "system");
                }
            }
        });

        radioButtonPanel.add(systemFiles);

        // These constraints are reused and changed step by step below, so each later add inherits
        // whatever was set before it.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 6, 6, 6);
        c.fill = GridBagConstraints.HORIZONTAL;

        pane.add(radioButtonPanel, c);

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        // The chooser and the folder view card both carry the same titled border.
        setBorder(BorderFactory.createTitledBorder(systemBorderLabel));
        // The card names "fileChooser" and "system" must match those passed to cardLayout.show in
        // the radio listeners.
        cardPanel.add(this, "fileChooser");

        Site.getActiveSite();
        final FolderPanel folderPanel = fileManager.getFolderPanel();

        // The preview is built even when showPreview is false; it is only added to the pane when
        // that flag is set.
        ImagePreview preview = new ImagePreview(this, Util.msg("preview"), Util.msg("loading"));

        final JTextField fileField = new JTextField();

        // Typing a name in the field selects the folder view icon whose asset name matches it,
        // ignoring case and surrounding spaces.
        fileField.getDocument().addDocumentListener(new DocumentListener() {

            // Set from the first document event until the deferred run finishes, so a burst of
            // edits queues only one run.
            private boolean inUpdate;

            public void insertUpdate(DocumentEvent e) {
                update();
            }

            public void removeUpdate(DocumentEvent e) {
                update();
            }

            public void changedUpdate(DocumentEvent e) {
                update();
            }

            public void update() {
                if (!inUpdate) {
                    inUpdate = true;
                    // The lookup is deferred because a DocumentListener may not change its own
                    // document during the notification, and the run below may rewrite the field.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                String typed = fileField.getText();
                                String text = typed.trim();

                                // Scans icons in display order and stops at the first match;
                                // non-icon children of the panel are skipped.
                                for (int i = 0; i < folderPanel.getComponentCount(); i++) {
                                    Component c = folderPanel.getComponent(i);

                                    if (c instanceof RelativePathAssetIconView) {
                                        RelativePathAssetIconView iconView = (RelativePathAssetIconView) c;

                                        // A matching icon becomes the only selection; when it is
                                        // already selected the selection is left alone, so no
                                        // change event loops back into the field.
                                        if (iconView.getAsset().getName().equalsIgnoreCase(text)) {
                                            if (!iconView.isSelected()) {
                                                folderPanel.deselectAll();
                                                iconView.setSelected(true);
                                            }

                                            return;
                                        }
                                    }
                                }

                                // No asset has that name. Clearing the selection may rewrite the
                                // field through the selection listener, so the typed text is
                                // written back afterwards when it changed.
                                folderPanel.deselectAll();
                                if (!fileField.getText().equals(typed)) {
                                    fileField.setText(typed);
                                }
                            } finally {
                                inUpdate = false;
                            }
                        }
                    });
                }
            }
        });


        // Turns a folder view selection into file names in the text field, the list of selected
        // files and the preview image; directories are skipped throughout.
        final PropertyChangeListener selectionListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                Asset[] selected = (Asset[]) e.getNewValue();

                StringBuilder text;

                RemappedImageAsset previewImage = null;
                List<File> selectedFiles = new ArrayList<File>();

                // A null selection leaves the text field untouched while the file list still
                // becomes empty.
                if (selected != null) {
                    text = new StringBuilder();

                    for (int i = 0; i < selected.length; i++) {
                        if (!(selected[i] instanceof DirectoryAsset)) {
                            // When several remapped images are selected, the last one in the array
                            // becomes previewImage.
                            if (selected[i] instanceof RemappedImageAsset) {
                                previewImage = (RemappedImageAsset) selected[i];
                                selectedFiles.add(previewImage.getLocalPath());
                            } else {
                                selectedFiles.add(selected[i].getLocalPath());
                            }

                            // Names are joined by single spaces, e.g. "a.gif" and "b.png" give
                            // "a.gif b.png".
                            if (text.length() > 0) {
                                text.append(' ');
                            }
                            text.append(selected[i].getName());
                        }
                    }

                    String names = text.toString().trim();

                    // Writing only on a real difference keeps the field's document listener from
                    // firing needlessly.
                    if (!fileField.getText().equals(names)) {
                        fileField.setText(names);
                    }
                }

                // getSelectedFiles is compared first so that an unchanged selection is not pushed
                // to setSelectedFiles again.
                File[] selectedFilesArray = selectedFiles.toArray(new File[selectedFiles.size()]);
                if (!selectedFiles.equals(Arrays.asList(getSelectedFiles())))
                    setSelectedFiles(selectedFilesArray);

                // The preview shows only when exactly one file is selected and it is a remapped
                // image; two files, or one plain image, clear the preview.
                if (selectedFilesArray.length == 1 && previewImage != null)
                    preview.setFile(previewImage.getParentLocalPath());
                else
                    preview.setFile(null);
            }
        };

        folderPanel.addPropertyChangeListener(FolderPanel.SELECTED_ASSETS_PROPERTY, selectionListener);

        // Create a file manager panel
        //
        final JPanel fileManagerPanel = new JPanel(new GridBagLayout());

        // The toolbar and its combo boxes are built only when categories are requested; otherwise
        // category stays null and updateCategory returns at once.
        if (showCategories) {

            JToolBar toolbar = new JToolBar();

            JLabel categoryLabel = new AdvancedLabel(Util.msg("picture.dialog.category"));
            toolbar.add(categoryLabel);

            toolbar.add(Box.createHorizontalStrut(6));

            // Categories are the children of the root directory, sorted by exact, case-sensitive
            // name.
            RelativePathAsset[] categories
                    = ((DirectoryAsset) fileManager.getSite().getAsset(virtualRootPath)).list();

            Arrays.sort(categories, new Comparator<Asset>() {
                public int compare(Asset a, Asset b) {
                    return a.getName().compareTo(b.getName());
                }
            });

            // The ALL sentinel sits at index 0, which is why the loops in updateCategory start at
            // index 1.
            Vector categoriesVector = new Vector<RelativePathAsset>(Arrays.asList(categories));
            categoriesVector.add(0, ALL);
            category = new JComboBox<RelativePathAsset>(categoriesVector);
            categoryLabel.setLabelFor(category);

            // Refills subcategory with ALL plus the sorted subdirectories of the chosen category,
            // and disables it for the ALL category.
            final ItemListener categoryListener = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        // Makes the next updateFolderPanel rebuild the category's image list even
                        // if the folder view already shows no path.
                        forceUpdate = true;

                        // Adding ALL to the just-emptied combo selects it, which fires the
                        // subcategory listener (once attached) and refreshes the folder view
                        // before the other items arrive.
                        subcategory.removeAllItems();
                        subcategory.addItem(ALL);

                        Object selected = category.getSelectedItem();

                        if (selected == ALL) {
                            subcategory.setEnabled(false);
                        } else {

                            // Only directories become subcategories; files directly in the
                            // category are not listed.
                            Asset[] list = ((DirectoryAsset) selected).list();

                            Arrays.sort(list, new Comparator<Asset>() {
                                public int compare(Asset a, Asset b) {
                                    return a.getName().compareTo(b.getName());
                                }
                            });
                            for (Asset asset : list) {
                                if (asset instanceof DirectoryAsset) {
                                    subcategory.addItem(asset);
                                }
                            }
                            if (subcategory.getItemCount() == 0) {
                                fileManager.setPath((DirectoryAsset) category.getSelectedItem());
                                subcategory.setEnabled(false);
                            } else {
                                subcategory.setEnabled(true);
                            }
                        }

                    }
                }
            };

            // The listener is attached before subcategory exists, so the category combo must not
            // change selection until subcategory has been created.
            category.addItemListener(categoryListener);

            toolbar.add(category);

            toolbar.add(Box.createHorizontalStrut(30));

            AdvancedLabel subcategoryLabel = new AdvancedLabel(Util.msg("picture.dialog.subcategory"));
            toolbar.add(subcategoryLabel);

            toolbar.add(Box.createHorizontalStrut(6));

            subcategory = new JComboBox();
            subcategoryLabel.setLabelFor(subcategory);

            // Called by hand to fill subcategory for the initially selected item (ALL); the
            // subcategory listener is not attached yet, so this does not refresh the folder view.
            categoryListener.itemStateChanged(new ItemEvent(category, 0, null, ItemEvent.SELECTED));

            subcategory.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        updateFolderPanel();
                    }
                }
            });

            toolbar.add(subcategory);

            // The up button is disabled when the active directory is one of the subcategories (or
            // null), so navigation cannot climb above the subcategory level.
            directoryListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {

                    if (e.getNewValue() != null) {

                        boolean found = false;
                        // The ALL entry at index 0 is a String and never equals a directory, so
                        // only real subcategories count.
                        for (int i = 0; i < subcategory.getItemCount(); i++) {
                            if (e.getNewValue().equals(subcategory.getItemAt(i))) {
                                found = true;
                                break;
                            }
                        }

                        upButton.setEnabled(!found);
                    } else {
                        upButton.setEnabled(false);
                    }

                }
            };
            fileManager.addPropertyChangeListener(FileManager.ACTIVE_DIRECTORY_PROPERTY, directoryListener);

            upButton = new JButton(UIManager.getIcon("FileChooser.upFolderIcon"));

            toolbar.add(Box.createHorizontalStrut(18));

            upButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Example with root "clipart": from "clipart/animals/dogs/small" it moves to
                    // "clipart/animals/dogs"; from "clipart/animals/dogs" no second slash follows
                    // the category, so it stays.
                    String path = currentPath.getRelativePath();

                    // only go up while the path lies below the category level
                    int index = path.indexOf("/", virtualRootPath.length() + 1);

                    if (path.indexOf("/", index + 1) != -1) {
                        fileManager.setPath(new VirtualLocalDirectoryAsset(path.substring(0, path.lastIndexOf("/"))));
                    }
                }
            });

            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = GridBagConstraints.REMAINDER;
            toolbar.add(upButton);
            toolbar.setFloatable(false);
            toolbar.setRollover(true);
            fileManagerPanel.add(toolbar, c);
        }

        // The count label still inherits REMAINDER width and the WEST anchor from the toolbar's
        // constraints.
        c.insets = new Insets(0, 6, 0, 6);

        // create the image count label
        //
        final JLabel countLabel = new JLabel(Util.msg(countKey, getFileCount(folderPanel)));
        // The count counts only non-directory assets, so folders in the view do not raise it.
        fileManagerPanel.add(countLabel, c);

        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(6, 6, 6, 6);

        // Refreshes the count whenever the folder view changes the set of assets it displays.
        final PropertyChangeListener countListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                countLabel.setText(Util.msg(countKey, getFileCount(folderPanel)));
            }
        };

        folderPanel.addPropertyChangeListener(FolderPanel.DISPLAYED_ASSETS_PROPERTY, countListener);
        final JScrollPane folderPanelScrollPane = new JScrollPane(folderPanel);
        fileManagerPanel.add(folderPanelScrollPane, c);
        fileManagerPanel.setBorder(BorderFactory.createTitledBorder(systemBorderLabel));

        // The name label takes one cell and the text field fills the rest of that row.
        c.gridwidth = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;

        fileManagerPanel.add(fileFieldLabel, c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;

        fileManagerPanel.add(fileField, c);

        cardPanel.add(fileManagerPanel, "system");

        // Brings the combos in line with a file chosen before the dialog was built, or, without
        // one, fills the folder view.
        updateCategory(); //fill in the popup menus

        // Fresh constraints for the outer pane: the card panel spans two rows, so the preview and
        // the buttons stack in the column to its right.
        c = new GridBagConstraints();
        c.insets = new Insets(6, 6, 6, 6);
        c.weightx = 1;
        c.weighty = 1;
        c.gridheight = 2;

        setOpaque(true);
        c.fill = GridBagConstraints.BOTH;
        pane.add(cardPanel, c);

        c.weightx = 0;
        c.weighty = 1;
        c.ipadx = 0;

        preview.setMinimumSize(new Dimension(150, 250));
        preview.setPreferredSize(preview.getMinimumSize());

        c.gridheight = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTH;

        if (showPreview) {
            pane.add(preview, c);
        }

        // OK handler: does nothing while the selection is empty, otherwise copies the site
        // selection into the base chooser and runs the base chooser's approve action.
        OKCancelButtonPanel buttons = new OKCancelButtonPanel(result, new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                boolean isSelectionEmpty;
                // In the base chooser mode a typed file name also counts as a selection, read from
                // the base UI's file name field.
                if (systemFiles.isSelected()) {
                    isSelectionEmpty = selectedFiles.size() == 0;
                } else {
                    String fileNameField = ((BasicFileChooserUI) getUI()).getFileName();
                    boolean isFileNameFieldBlank = fileNameField == null || fileNameField.trim().length() == 0;
                    isSelectionEmpty = selectedFiles.size() == 0 && isFileNameFieldBlank;
                }

                if (isSelectionEmpty) {
                    return;
                }

                if (systemFiles.isSelected()) {
                    // Base setters are called directly with update cleared, so the overridden
                    // setters, if reached from inside the base chooser, leave selectedFiles
                    // untouched.
                    if (isMultiSelectionEnabled()) {
                        update = false;
                        try {
                            VirtualFileChooser.super.setSelectedFiles(selectedFiles.toArray(new File[selectedFiles.size()]));
                        } finally {
                            update = true;
                        }
                    } else {
                        // With multi-selection off, only the first file in the list is passed on.
                        VirtualFileChooser.super.setSelectedFile(selectedFiles.iterator().next());
                    }
                    // The approve action also runs with update cleared, so any selection change it
                    // makes does not rewrite selectedFiles.
                    update = false;
                    try {
                        ((BasicFileChooserUI) getUI()).getApproveSelectionAction().actionPerformed(e);
                    } finally {
                        update = true;
                    }
                } else {
                    ((BasicFileChooserUI) getUI()).getApproveSelectionAction().actionPerformed(e);
                }
            }


        });

        buttons.setOrientation(SwingUtilities.VERTICAL);
        c.gridx = 1;
        c.gridy = 2;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.SOUTHEAST;
        c.weighty = 0;
        buttons.setMinimumSize(new Dimension(100, 100));
        buttons.setPreferredSize(new Dimension(100, 100));
        pane.add(buttons, c);

        result.pack();
        result.setLocationRelativeTo(parent);
        // Second close handler: unregisters the listeners this method added and detaches the
        // folder panel from this scroll pane, since the panel belongs to the file manager.
        result.addWindowListener(
                new WindowAdapter() {

                    public void windowClosed(WindowEvent e) {

                        // directoryListener is null when categories are not shown, because it is
                        // created only in that branch.
                        if (directoryListener != null) {
                            fileManager.removePropertyChangeListener(FileManager.ACTIVE_DIRECTORY_PROPERTY, directoryListener);
                        }
                        folderPanel.removePropertyChangeListener(FolderPanel.DISPLAYED_ASSETS_PROPERTY, countListener);
                        folderPanel.removePropertyChangeListener(FolderPanel.SELECTED_ASSETS_PROPERTY, selectionListener);

                        folderPanelScrollPane.getViewport().remove(folderPanel); //Remove the reference
                    }
                }
        );

        return result;
    }

    // Created in createDialog only when categories are shown; otherwise it stays null.
    private PropertyChangeListener directoryListener;

    // Counts displayed assets that are not directories; e.g. two folders and three images give 3.
    private int getFileCount(FolderPanel folderPanel) {
        int result = 0;

        Asset[] assets = folderPanel.getDisplayedAssets();

        for (Asset asset : assets) {
            if (!(asset instanceof DirectoryAsset)) {
                result++;
            }
        }

        return result;
    }

    // Files chosen in the site mode; kept as given by the caller, while the base chooser receives
    // virtualized copies.
    List<File> selectedFiles = new ArrayList<File>();
    // Cleared while a base setter runs, so the overridden setters ignore calls made during that
    // time.
    private boolean update = true;
    // Set by a category change so the next subcategory-ALL refresh rebuilds the view even when no
    // path is active.
    private boolean forceUpdate = false;

    // systemFiles is null until createDialog runs, so before the dialog exists the base chooser's
    // selection is returned.
    public File[] getSelectedFiles() {
        if (systemFiles != null && systemSelected) {
            return selectedFiles.toArray(new File[selectedFiles.size()]);
        } else {
            return super.getSelectedFiles();
        }
    }

    // Returns the first entry of selectedFiles in the site mode, or null when that list is empty.
    public File getSelectedFile() {
        if (systemFiles != null && systemSelected) {
            return selectedFiles.size() > 0 ? selectedFiles.iterator().next() : null;
        } else {
            return super.getSelectedFile();
        }
    }

    // With update set, replaces selectedFiles and hands virtualized copies to the base chooser; a
    // null array empties the list and passes null on.
    public void setSelectedFiles(File[] files) {
        if (update) {
            selectedFiles.clear();

            File[] virtualized = null;
            if (files != null) {
                virtualized = new File[files.length];
                for (int i = 0; i < virtualized.length; i++)
                    virtualized[i] = VirtualFile.virtualizeFileIfNecessary(files[i]);
                // The original files, not the virtualized copies, are stored here.
                selectedFiles.addAll(Arrays.asList(files));
            }

            // Guards against the base setter calling back into the overridden setters while it
            // runs.
            update = false;
            try {
                super.setSelectedFiles(virtualized);
            } finally {
                update = true;
            }
        }
    }

    // Virtual files are shown in the folder view and switch the dialog to the site mode; other
    // files go to the base chooser. Calls made with update cleared are ignored.
    public void setSelectedFile(File file) {
        if (update) {

            selectedFiles.clear();

            if (file != null) {
                file = VirtualFile.virtualizeFileIfNecessary(file);
                selectedFiles.add(file);
            }

            // A file that virtualizeFileIfNecessary turned into a VirtualFile is handled by the
            // site view.
            if (file instanceof VirtualFile) {
                Site site = Site.getActiveSite();
                // The base chooser is pointed at defaultPath under the site folder, or at the site
                // folder itself when that is not a directory, so switching back shows a sensible
                // place.
                File path = new File(site.getLocalPath(), defaultPath.replace('/', File.separatorChar));

                if (path.isDirectory()) {
                    assert path.exists();
                    super.setCurrentDirectory(path);
                } else {
                    super.setCurrentDirectory(Site.getActiveSite().getLocalPath());
                }

                try {
                    // For a directory the folder view opens on it, for a file on its parent;
                    // nothing moves while the file manager has no path, as in the "all" views.
                    Asset parent = site.getAsset(site.getRelativePathFor(file.isDirectory() ? file : file.getParentFile()));
                    if (parent != null && parent instanceof DirectoryAsset && fileManager.getPath() != null)
                        fileManager.setPath((DirectoryAsset) parent);

                    Asset asset = site.getAsset(site.getRelativePathFor(file));
                    if (asset != null) {

                        FolderPanel folderPanel = fileManager.getFolderPanel();

                        // Compares assets by identity, so only the very asset returned by the site
                        // matches an icon.
                        for (int i = folderPanel.getComponentCount() - 1; i >= 0; i--) {
                            Component c = folderPanel.getComponent(i);
                            if (c instanceof RelativePathAssetIconView && ((RelativePathAssetIconView) c).getAsset() == asset) {
                                final RelativePathAssetIconView icon = (RelativePathAssetIconView) c;
                                // Before the dialog is built systemFiles is null, so selecting the
                                // radio button is deferred to a later event.
                                systemSelected = true;
                                if (systemFiles != null)
                                    systemFiles.setSelected(true);
                                else {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            systemFiles.setSelected(true);
                                        }
                                    });
                                }
                                fileManager.getFolderPanel().requestFocus();
                                icon.setSelected(true);
                                // Focus and scrolling need a displayable component, so they are
                                // deferred until the dialog can be shown.
                                if (isDisplayable()) {
                                    icon.requestFocus();
                                    icon.scrollRectToVisible(new Rectangle(0, 0, icon.getWidth(), icon.getHeight()));
                                } else {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            icon.requestFocus();
                                            icon.scrollRectToVisible(new Rectangle(0, 0, icon.getWidth(), icon.getHeight()));
                                        }
                                    });
                                }
                            }
                        }

                        // Moves the combos to the categories holding the file; this may call back
                        // into setSelectedFile once per combo that changes.
                        updateCategory();
                    }
                } catch (IllegalArgumentException e) {
                    // The file is not part of the site; leave the file chooser as is.
                }

            } else {
                // Non-virtual files are handed to the base chooser unchanged, including null.
                super.setSelectedFile(file);
            }

        }
    }

    // Keeps the base chooser and the folder view in the same single or multiple selection mode.
    public void setMultiSelectionEnabled(boolean enabled) {
        super.setMultiSelectionEnabled(enabled);
        fileManager.setMultiSelectionEnabled(enabled);
    }

    // Selects the category and subcategory whose directories contain the selected file, climbing
    // the file's ancestors until one matches; with no selected file it only refreshes the folder
    // view.
    public void updateCategory() {
        if (category == null) {
            return;
        }

        File file = getSelectedFile();

        if (file != null) {
            try {
                Site site = Site.getActiveSite();
                Asset asset = site.getAsset(site.getRelativePathFor(file));
                if (asset != null) {
                    // Before the dialog is shown the category always follows the file; once shown,
                    // a category of ALL chosen by the user is kept.
                    if (!isDisplayable() || category.getSelectedItem() != ALL) {
                        Set<RelativePathAsset> categories = new HashSet<RelativePathAsset>();
                        for (int i = 1; i < category.getItemCount(); i++) {

                            categories.add((RelativePathAsset) category.getItemAt(i));
                        }

                        // The walk starts at the parent, so a directory that is itself a category
                        // does not select itself.
                        Asset parent = ((RelativePathAsset) asset).getParent();

                        while (parent != null) {
                            if (categories.contains(parent)) {
                                if (category.getSelectedItem() != parent) {
                                    // After the switch the file is set again, because the category
                                    // listener reset the subcategory and the folder view; the
                                    // recursion ends since the category now matches.
                                    category.setSelectedItem(parent);

                                    // re-set the selected file after switching categories
                                    //
                                    setSelectedFile(file);
                                }
                                break;
                            }

                            parent = ((RelativePathAsset) parent).getParent();
                        }
                    }

                    // Same walk for the subcategory; the subcategory items already reflect any
                    // category chosen just above.
                    if (!isDisplayable() || subcategory.getSelectedItem() != ALL) {

                        Set<RelativePathAsset> subcategories = new HashSet<RelativePathAsset>();
                        for (int i = 1; i < subcategory.getItemCount(); i++) {

                            subcategories.add((RelativePathAsset) subcategory.getItemAt(i));
                        }

                        Asset parent = ((RelativePathAsset) asset).getParent();

                        while (parent != null) {
                            if (subcategories.contains(parent)) {
                                if (subcategory.getSelectedItem() != parent) {
                                    subcategory.setSelectedItem(parent);

                                    // re-set the selected file after switching categories
                                    //
                                    setSelectedFile(file);
                                }
                                break;
                            }

                            parent = ((RelativePathAsset) parent).getParent();
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                // The selected file is not part of the current site.
                // Let the category drop-downs keep their current values.
            }
        } else {
            // With nothing selected the folder view is refreshed for the current combo choices.
            updateFolderPanel();
        }
    }

    // Depth-first walk adding every image at any depth under the directory to the set.
    private void getImages(DirectoryAsset path, Set<ImageAsset> images) {
        Asset[] list = path.list();

        for (Asset asset : list) {
            if (asset instanceof ImageAsset) {
                images.add((ImageAsset) asset);
            } else if (asset instanceof DirectoryAsset) {
                getImages((DirectoryAsset) asset, images);
            }
        }
    }

    // Orders images by upper-cased name; a TreeSet using it keeps only the first image found for
    // names that differ only in case.
    private static class ImageComparator implements Comparator<ImageAsset> {
        public int compare(ImageAsset a, ImageAsset b) {
            return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
        }
    }

    // Shows, for the current combo choices, all images under the root, all images under a
    // category, or the subcategory directory itself.
    private void updateFolderPanel() {
        FolderPanel folderPanel = fileManager.getFolderPanel();

        Object top = category.getSelectedItem();

        if (top == ALL) {
            // The all-images list is built only on entering the ALL category, not on each later
            // refresh while it stays selected.
            if (!allCategoryShowing) {
                allCategoryShowing = true;
                // A null path clears the file manager's directory, so the folder view shows only
                // the list set below.
                fileManager.setPath(null);

                SortedSet<ImageAsset> images = new TreeSet<ImageAsset>(new ImageComparator());
                getImages((DirectoryAsset) Site.getActiveSite().getAsset(virtualRootPath), images);

                folderPanel.setDisplayedAssets(images.toArray(new RelativePathAsset[images.size()]));

                upButton.setEnabled(false);
            }
            return;
        } else
            allCategoryShowing = false;

        Object sub = subcategory.getSelectedItem();

        // The file manager's path is null after an ALL view is built, so later refreshes skip
        // rebuilding unless forceUpdate was set by a category change.
        if (sub == ALL) {
            if (fileManager.getPath() != null || forceUpdate) {
            forceUpdate = false;
                SortedSet<ImageAsset> images = new TreeSet<ImageAsset>(new ImageComparator());
                getImages((DirectoryAsset) category.getSelectedItem(), images);
                fileManager.setPath(null);

                folderPanel.setDisplayedAssets(images.toArray(new RelativePathAsset[images.size()]));

                upButton.setEnabled(false);
            }
            return;
        } 

        // If the selected file lies in a directory strictly below the chosen subcategory, the
        // folder view opens there with the up button enabled.
        if (getSelectedFile() != null) {
            try {
                Site site = Site.getActiveSite();
                Asset asset = site.getRelativePathAsset(getSelectedFile().getParentFile());
                if (asset instanceof DirectoryAsset && ((RelativePathAsset) asset).getRelativePath().startsWith(((RelativePathAsset) sub).getRelativePath() + '/')) {
                    fileManager.setPath((DirectoryAsset) asset);
                    upButton.setEnabled(asset != sub);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Otherwise the folder view shows the subcategory itself, which the up button may not
        // leave.
        fileManager.setPath((DirectoryAsset) sub);
        upButton.setEnabled(false);

    }

    // Dialog that answers the SiteBuilderAssetWindow calls by forwarding each one to a delegate,
    // here the chooser's file manager.
    private static class SiteBuilderAssetDialog extends JDialog
                                         implements SiteBuilderAssetWindow {

        private SiteBuilderAssetWindow delegate;

        public SiteBuilderAssetDialog(Frame parent, String title, boolean modal, SiteBuilderAssetWindow delegate) {
            super(parent, title, modal);
            setDelegate(delegate);
        }

        public SiteBuilderAssetDialog(Dialog parent, String title, boolean modal, SiteBuilderAssetWindow delegate) {
            super(parent, title, modal);
            setDelegate(delegate);
        }

        private void setDelegate(SiteBuilderAssetWindow delegate) {
            // A null delegate is replaced by a NullDelegate, so forwarded calls never hit a null
            // reference.
            this.delegate = (delegate == null) ? new NullDelegate() : delegate;
        }

        public Asset[] getSelectedAssets() {
            return delegate.getSelectedAssets();
        }

        public void renameSelectedAsset() {
            delegate.renameSelectedAsset();
        }

        public void createFolder() {
            delegate.createFolder();
        }

        public MouseListener getStatusBarListener() {
            return delegate.getStatusBarListener();
        }

        public void waitCursorUp() {
            delegate.waitCursorUp();
        }

        public void waitCursorDown() {
            delegate.waitCursorDown();
        }
    }

    private static class NullDelegate implements SiteBuilderAssetWindow {
        public Asset[] getSelectedAssets() {
            return null;
        }
        public void renameSelectedAsset() {
        }
        public void createFolder() {
        }
        public MouseListener getStatusBarListener() {
            return null;
        }
        public void addPropertyChangeListener(PropertyChangeListener l) {
        }
        public void removePropertyChangeListener(PropertyChangeListener l) {
        }
        public void waitCursorUp() {
        }
        public void waitCursorDown() {
        }
    }
}
