/*
 * Shows a modal Save As dialog on the navbar frame that asks for a navbar file name and returns
 * the chosen file under a given directory. The active site's navbar assets are listed in
 * case-insensitive order. Double-clicking an entry copies its name into the text field, and typing
 * in the field selects the first entry whose text starts with what was typed. The OK action
 * validates the name, appends .nav when there is no extension, asks before overwriting an existing
 * file, and stores the file before disposing. show() reads that stored file after setVisible
 * returns, and it stays null when the dialog is cancelled.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Position;

/**
 * A modal dialog allowing user to specify a file name.  The location to save
 * the navbar is passed into the constructor.
 */
public class SaveNavbarAsDialog extends ModalDialog {

    /**
     * This is the directory that the entered name is resolved against when OK is pressed.
     */
    private File startPath;
    /**
     * show() returns this value. Only the OK action sets it, and only after every check passes, so
     * it stays null when the dialog is cancelled or closed.
     */
    private File file = null;

    /**
     * Create new SaveNavbarAsDialog for specifying a navbar file.
     */
    private SaveNavbarAsDialog(File startPath) {
        super(NavbarFrame.getInstance(), Util.msg("save.as"));
        setResizable(false);
        this.startPath = startPath;
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // gridy selects the row, and RELATIVE gridx places components left to right within that
        // row, so the label and the text field share row 0.
        c.gridy = 0;
        c.gridx = GridBagConstraints.RELATIVE;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(3, 3, 3, 3);
        // create label
        final JLabel label = new AdvancedLabel(Util.msg("navbar.name.label"));
        // create text field
        final JTextField fileName = new JTextField();
        fileName.setColumns(30);
        label.setLabelFor(fileName);
        // add the label and input
        panel.add(label, c);
        panel.add(fileName, c);
        c.gridy++;
        // Create a list of the known navbars
        DefaultListModel model = new DefaultListModel() {
            public void addElement(Object obj) {
                // The current elements are copied and sorted again on every insertion, so the
                // binary search below always works on a sorted array.
                Object[] objs = toArray();
                // sort and compare ignoring case
                Comparator comp = new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return o1.toString().compareToIgnoreCase(o2.toString());
                    }
                    public boolean equals(Object o) { return false; }
                };
                Arrays.sort(objs, comp);
                // Example: with [alpha, Gamma], adding beta makes binarySearch return -2; -2 + 1
                // is -1, and abs gives 1, so beta goes between them. If an entry with equal text
                // exists at i, abs(i + 1) inserts just after it.
                int index = Arrays.binarySearch(objs, obj, comp);
                // when not found, the insertion point is -index - 1
                index = Math.abs(index + 1);
                add(index, obj);
            }
        };
        // Only the active site's NavbarAsset entries are listed, and each is placed in sorted
        // order as it is added.
        Asset[] assets = Site.getActiveSite().getAssets();
        for (int i = 0; i < assets.length; i++) {
            if (assets[i] instanceof NavbarAsset) {
                model.addElement(assets[i]);
            }
        }
        final JList available = new JList(model);
        available.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus) {
                // The default renderer supplies the text and selection colours. An icon is added
                // only for Asset values, so any other value shows as plain text.
                JLabel result = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof Asset) {
                    result.setIcon(((Asset) value).getIcon(16, 2));
                }
                return result;
            }
        });
        available.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        available.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click copies the selected navbar's name into the field. Setting the
                // text fires the document listener below, which selects the first entry matching
                // that name again.
                if (e.getID() == MouseEvent.MOUSE_CLICKED &&
                    e.getClickCount() > 1) {
                    fileName.setText(((NavbarAsset) available.
                                      getSelectedValue()).getName());
                }
            }
        });
        fileName.getDocument().addDocumentListener(new DocumentListener() {
            // every change to the name selects the first matching navbar
            public void changedUpdate(DocumentEvent e) { updateAvailable(); }
            public void insertUpdate(DocumentEvent e)  { updateAvailable(); }
            public void removeUpdate(DocumentEvent e)  { updateAvailable(); }
            public void updateAvailable() {
                String start = fileName.getText();
                // getNextMatch scans from index 0 for the first entry whose text starts with the
                // typed text, ignoring case. With -1 (no match), the current selection is left as
                // it is.
                int match = available.getNextMatch(start, 0,
                                                   Position.Bias.Forward);
                if (match > -1) {
                    // Under SINGLE_SELECTION, adding this interval replaces any previous selection
                    // rather than extending it.
                    available.addSelectionInterval(match, match);
                    available.ensureIndexIsVisible(match);
                }
            }
        });
        // The list heading and the list itself span both columns of the label/field row above
        // them.
        c.gridwidth = 2;
        // With no navbars, a placeholder message is added to the model and shown in a separate
        // disabled list with centred text, so it cannot be selected or copied into the field.
        if (model.getSize() == 0) {
            model.addElement(Util.msg("navbar.no.navbar.available"));
            final JList background = new JList(model);
            background.setCellRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list,
                                                              Object value,
                                                              int index,
                                                              boolean
                                                                isSelected,
                                                              boolean
                                                                cellHasFocus) {
                    JLabel result =
                        (JLabel) super.getListCellRendererComponent(list,
                                                                    value,
                                                                    index,
                                                                    isSelected,
                                                                    cellHasFocus);
                    result.setHorizontalAlignment(SwingConstants.CENTER);
                    return result;
                }
            });
            panel.add(new JLabel(Util.msg("navbar.list")), c);
            background.setEnabled(false);
            c.gridy++;
            panel.add(new JScrollPane(background), c);
        } else {
            panel.add(new JLabel(Util.msg("navbar.list")), c);
            c.gridy++;
            panel.add(new JScrollPane(available), c);
        }
        OKCancelButtonPanel buttonPanel = new OKCancelButtonPanel(this,
                                                                  new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String name = fileName.getText();
                // The checks run in order: general file-name validity, then any dot must belong to
                // a trailing .nav, then .nav is appended. Each failing check warns and returns,
                // leaving the dialog open for another attempt.
                if (name != null && !name.equals("")) {
                    if (!Util.isFilenameValid(name)) {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                      Util.msg("invalid.filename.message",
                                                               new String[] {
                                                                 name
                                                               }),
                                                      Util.msg("invalid.filename.title"),
                                                      JOptionPane.
                                                        WARNING_MESSAGE);
                        return;
                    }
                    // Example: menu.txt is rejected, menu.nav passes unchanged, and menu becomes
                    // menu.nav below. A name such as a.b.nav also passes, because only the ending
                    // is checked.
                    if (name.indexOf(".") != -1 && !name.endsWith(".nav")) {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                      Util.msg("navbar.invalid.filename.message",
                                                               new String[] {
                                                                 name
                                                               }),
                                                      Util.msg("invalid.filename.title"),
                                                      JOptionPane.
                                                      WARNING_MESSAGE);
                        return;
                    }
                    if (!name.endsWith(".nav")) {
                        name += ".nav";
                    }
                    File file = new File(startPath, name);
                    if (file != null && file.exists()) {
                        int result;
                        // ask for confirmation
                        result = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                        Util.msg("save.as.file.exists",
                                 Util.getDisplayPath(file)),
                        Util.msg("warning"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                        // 0 is YES in this YES_NO confirmation. Choosing No or closing the
                        // confirmation returns early, so the dialog stays open with the name
                        // unchanged.
                        if (result != 0) { // not approve
                            return;
                        }
                    }
                    // The file is stored before dispose so that show() can read it once setVisible
                    // returns.
                    setSelectedFile(file);
                    dispose();
                } else {
                    JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                  Util.msg("navbar.empty.filename"),
                                                  Util.msg("invalid.filename.title"),
                                                  JOptionPane.WARNING_MESSAGE);
                    fileName.requestFocus();
                }
            }
        });
        // Only the OK button's label changes to Save; pressing it runs the validation listener
        // above.
        buttonPanel.getOKButton().setText(Util.msg("save"));
        fileName.requestFocus();
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        panel.add(buttonPanel, c);
        getContentPane().add(panel);
    }

    /**
     * Show the dialog and return the File selected.
     */
    public static File show(File startPath) {
        // The constructor builds the whole UI. setVisible returns once the modal dialog closes,
        // and only then is the stored file read.
        SaveNavbarAsDialog d = new SaveNavbarAsDialog(startPath);
        d.setVisible(true);
        File file = d.getSelectedFile();
        return file;
    }

    /**
     * Set the selected file.
     */
    private void setSelectedFile(File file) {
        this.file = file;
    }

    /**
     * Returns the file selected by the user, or null if no selection has been
     * made or the default button was not pressed (ie, cancel was pressed).
     */
    private File getSelectedFile() {
        return file;
    }
}
