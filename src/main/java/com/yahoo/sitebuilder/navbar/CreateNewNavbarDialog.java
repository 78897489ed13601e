/*
 * Builds or edits a navbar: the user moves site pages from a sorted list into a two-column table
 * of link target and button text, picks a theme or custom style and a row or column layout, and
 * names the file. One NavbarPage held in navbarPage is shared by every part: the theme combo,
 * layout buttons and customize dialog write into it, and updateButtons copies the table rows into
 * its buttons. A one-shot Swing timer runs updateButtons and restarts itself every 750 ms, so the
 * preview follows the table while the dialog is open. On OK the listener checks the row count and
 * file name, then either asks where a new navbar should go or confirms an update. It then hands
 * the page to a save action together with a runnable that inserts the navbar into pages or opens
 * it in the navbar frame. The parent window's type decides which checks apply and which save path
 * runs.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.navbar.InsertNavbarToAllRefPagesAction;
import com.yahoo.sitebuilder.actions.navbar.SaveNavbarAction;
import com.yahoo.sitebuilder.actions.navbar.SaveNavbarAsAction;
import com.yahoo.sitebuilder.dialogs.AddOnDialog;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.NavbarPlaceholderElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.Document;

/**
 * Dialog for creating a new navbar or editing an existing one, with a live preview
 * of its buttons.
 */
public class CreateNewNavbarDialog extends ModalDialog {
    /*
     * Delay in milliseconds between the periodic refreshes of the preview buttons.
     */
    private static final int STROKE_PHASE_DELAY = 750;
    /**
     * Margin and constraint insets of 3 pixels on each side, shared by the arrow buttons and
     * several layouts.
     */
    private static Insets DEFAULT_INSETS = new Insets(3,3,3,3);
    /**
     * Keys of the Properties built by AddToPageDialog and by the OK listener; only whether a key
     * is present is ever read, and each value is an empty string.
     */
    private static String CURRENT_PAGE = "currentPage";
    private static String ALL_PAGES = "allPage";
    private static String ALL_REF_PAGES = "allRefPage";
    private static String EDIT = "edit";
    private boolean inStop = false;
    /**
     * Editor for the button text column. The add and remove actions call stopCellEditing before
     * changing rows, so text still being typed is written to the model first.
     */
    private DefaultCellEditor editor;
    /**
     * Custom style snapshot. It is taken when the customize dialog returns true, or when the page
     * opens with no theme, and the theme listener writes it back onto navbarPage when the custom
     * entry is chosen. Choosing a theme directory and then the custom entry again therefore keeps
     * the custom look. A null customActiveImage means no snapshot exists and nothing is restored.
     */
    private ImageAsset customActiveImage;
    private ImageAsset customInactiveImage;
    private ImageAsset customMouseOverImage;
    private String customFontFamily;
    private int customFontSize;
    private Color customTextColor;
    private boolean customBold;
    private boolean customItalic;
    private boolean customUnderline;
    private int customXTextMargin;
    private int customYTextMargin;
    private int customGap;
    /**
     * Table model for the picked pages: column 0 holds a RelativePathAssetObject, column 1 the
     * plain button text. Row i becomes navbar button i in updateButtons, so row order is button
     * order.
     */
    class PickedPagesTableModel extends DefaultTableModel {
        public int getColumnCount() {
            return 2;
        }
        /**
         * Adds a row holding only the link wrapper, without button text.
         */
        public void addRow(Object rowData) {
            super.addRow(new Object[] {rowData});
        }
        public void addRow(Object rowData, String text) {
            super.addRow(new Object[] {rowData, text});
        }
        /**
         * Only the button text can be edited; the link column is fixed once a page is picked.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            if(column == 1) {
                return true;
            }else {
                return false;
            }
        }
        @Override
        public String getColumnName(int column) {
            if(column == 0) {
                return Util.msg("navbar.link.asset");
            }else {
                return Util.msg("navbar.button.text");
            }
        }
        /**
         * Reporting String for column 1 makes the table use the String editor and text field
         * renderer set up in getTopPanel. Column 0 falls to the Object renderer, which adds the
         * page icon.
         */
        @Override
        @SuppressWarnings("unchecked")
        public Class getColumnClass(int columnIndex) {
            if(columnIndex == 1) {
                return String.class;
            }else {
                return Object.class;
            }
        }
    }
    /**
     * Wraps a page asset for the list and table. It has no equals override, so the list model's
     * indexOf and removeElement work only because the same wrapper object moves back and forth
     * between list and table.
     */
    class RelativePathAssetObject {
        RelativePathAsset asset;
        public RelativePathAssetObject(RelativePathAsset asset) {
            this.asset = asset;
        }
        @Override
        public String toString() {
            // Drops the first character of the relative path, so a path such as "/a.html" is shown
            // as "a.html".
            return asset.getRelativePath().substring(1);
        }
        
        public RelativePathAsset getRelativePathAsset() {
            return this.asset;
        }
    }
    /**
     * The table model is the source the preview is rebuilt from; the timer and the OK listener
     * both read it through updateButtons.
     */
    private PickedPagesTableModel pickedPagesModel = new PickedPagesTableModel();
    private JTable pickedPages;

    /**
     * Available pages not yet picked. Its model is replaced in getTopPanel by a sorted
     * DefaultListModel, which the add and remove actions cast to.
     */
    private JList allPages= new JList();
    /**
     * Holds the two layout radio buttons; their action commands, "1" for vertical and "0" for
     * horizontal, are parsed in the change listeners.
     */
    private ButtonGroup group = new ButtonGroup();
    /**
     * Created here so the button panel and both selection listeners work on the same instances;
     * selection alone enables or disables them.
     */
    private JButton add = new JButton();
    private JButton remove = new JButton();
    /**
     * Holds one DirectoryAsset per theme folder, followed by a final String entry for the custom
     * theme. The code relies on that entry always being the last index.
     */
    private JComboBox theme = new JComboBox();
    private JTextField navbarName;
    /**
     * Edited in place by every control. A new navbar is saved from its clone, while an update
     * passes this object itself to SaveNavbarAction.
     */
    private NavbarPage navbarPage;

    /**
     * init sets this timer to not repeat, so each tick runs once and the listener restarts it.
     * This gives a 750 ms refresh loop that only ends when stop is called in the OK listener, in
     * dispose or in AddToPageDialog.
     */
    private Timer strokePhaseTimer = new Timer(STROKE_PHASE_DELAY, 
            new ActionListener() { 
                public void actionPerformed(ActionEvent e) {
                    updateButtons();
                    strokePhaseTimer.start();
                }
            }
    );
    /**
     * Shows the dialog for creating a new navbar.
     * @param parent the window that is calling for this. Used for placement.
     */
    public static void showDialog(SiteBuilderPageWindow parent) {
        // A null page makes init build a fresh NavbarPage with one placeholder button.
        showDialog(parent, null);
    }
    /**
     * Shows the dialog for editing the given navbar page, or for creating a new
     * navbar if the page is null.
     * @param parent the window that is calling for this. Used for placement.
     * @param page The navbar page to edit, or null.
     */
    public static void showDialog(SiteBuilderPageWindow parent, NavbarPage page) {
        // The cast requires the calling window to be a Frame; the constructor then lays out the
        // whole dialog before it is shown.
        CreateNewNavbarDialog dialog = new CreateNewNavbarDialog((Frame) parent, page);
        dialog.setVisible(true);
    }
    
    /**
     * @param parent the dialog parent
     * @param page the navbar page to edit.  If it's null, then assume the dialog is
     * to create a new one.
     */
    private CreateNewNavbarDialog(Frame parent, NavbarPage page) {
        // The edit title, with the file name, is used only when the page already has a navbar
        // asset. A page without one gets the create title, matching how the rest of the dialog
        // treats it as new.
        super(parent, page != null && page.getNavbarAsset() != null ?
                Util.msg("navbar.edit.wizard.dialog.title", new String[] {page.getPageFileName() }) : 
                Util.msg("navbar.create.wizard.dialog.title"));
        this.navbarPage = page;
        init();
    }
    private void init() {
        // This must run first, because every panel builder below reads navbarPage.
        if(navbarPage == null) {
            initNavbarPage();
        }
        // update the state of the page in the dialog
        this.navbarPage.setEditable(false);
        
        // Expand the navbar folder in the site tree
        if(getParent() instanceof ApplicationFrame) {
            // The parent type decides whose site tree is expanded; for other parents no tree is
            // touched.
            SiteTree siteTree = ApplicationFrame.getInstance().getSiteTree();
            siteTree.expandPath(siteTree.getTreePath(Site.getActiveSite().getAsset(Site.NAVBAR_PATH)));
        }else if(getParent() instanceof NavbarFrame) {
            SiteTree siteTree = NavbarFrame.getInstance().getSiteTree();
            siteTree.expandPath(siteTree.getTreePath(Site.getActiveSite().getAsset(Site.NAVBAR_PATH)));
        }
        // gridy of -1 is GridBagConstraints.RELATIVE, so each add below lands on the next row of
        // column 0: pages, theme, preview, name, buttons.
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 3, 3, 3);
        c.weightx = 1.0f;
        c.gridx = 0;
        c.gridy = -1;
        c.fill = GridBagConstraints.BOTH;
        
        // getTopPanel also creates pickedPages and the up/down panel, and the timer and preview
        // rely on both. It must run before anything that reads the table.
        JPanel topPanel = getTopPanel();
        c.fill = GridBagConstraints.BOTH;
        getContentPane().add(topPanel, c);
        
        // weighty is 0 for every row except the preview, so the preview gets all extra vertical
        // space when the dialog grows.
        c.weighty = 0.0f;
        c.insets = DEFAULT_INSETS;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The theme panel fills the combo box. It has to run before getPreviewPanel, which selects
        // the combo's last index as the custom entry.
        JPanel themePanel = getThemePanel();
        getContentPane().add(themePanel, c);
        

        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0f;
        getContentPane().add(getPreviewPanel(), c);
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 0.0f;
        getContentPane().add(getSavePanel(), c);
        
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        // OK listener: it validates, decides where the navbar goes, saves, and closes. Each early
        // return leaves the dialog open with the timer still running.
        OKCancelButtonPanel buttonPanel = new OKCancelButtonPanel(this, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Runs updateButtons once more so the page matches the latest table edits before
                // it is checked and cloned.
                updateButtons();
                
                final Site site = Site.getActiveSite();
                
                if(getParent() instanceof NavbarFrame) {
                    // Inside the navbar frame one page is enough; elsewhere at least two rows are
                    // required.
                    if(pickedPagesModel.getRowCount() == 0) {
                        JOptionPane.showMessageDialog(CreateNewNavbarDialog.this, Util.msg("navbar.no.pages.added"));
                        return;
                    }
                }else {
                    // Two or more rows pass; zero or one shows the message and returns.
                    if(pickedPagesModel.getRowCount() > 1) {
                    }else {
                        JOptionPane.showMessageDialog(CreateNewNavbarDialog.this, Util.msg("navbar.atleast.two.pages.added"));
                        return;
                    }
                }
                
                if(navbarName.getText() == null || navbarName.getText().equals("")) {
                    JOptionPane.showMessageDialog(Util.getActiveWindow(),
                            Util.msg("navbar.empty.filename"),
                            Util.msg("invalid.filename.title"),
                            JOptionPane.WARNING_MESSAGE);
                    navbarName.requestFocus();
                    return;
                }

                String name = navbarName.getText();
                // Util.isFilenameValid rejects the name with its own message. The next branch then
                // allows a dot only as the .nav extension: "menu.nav" is kept, "menu.htm" is
                // refused, and "menu" becomes "menu.nav".
                if(!Util.isFilenameValid(name)) {
                    JOptionPane.showMessageDialog(Util.getActiveWindow(),
                        Util.msg("invalid.navbarName.message", new String[] { 
                            name }),
                        Util.msg("invalid.filename.title"),
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                else if(name.indexOf(".") != -1  && !name.endsWith(".nav")) {
                    JOptionPane.showMessageDialog(Util.getActiveWindow(),
                            Util.msg("navbar.invalid.filename.message", new String[] { 
                                name }),
                            Util.msg("invalid.filename.title"),
                            JOptionPane.WARNING_MESSAGE);
                	return;
                }else if(!name.endsWith(".nav")) {
                        name += ".nav";
                }
                // The target file is the site's local folder, then the navbar folder, then the
                // name.
                File file = new File(site.getLocalPath(), site.NAVBAR_PATH);
                file = new File(file, name);
                boolean fileExists = false;
                // The overwrite question is asked only for new navbars. A confirmed overwrite sets
                // fileExists, which is passed on to the save action.
                if(navbarPage.getNavbarAsset() == null && file != null && file.exists()) {
                    if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                            Util.msg("save.as.file.exists", Util.getDisplayPath(file)),
                            Util.msg("warning"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE)) {
                        return;
                    }else {
                        fileExists = true;
                    }
                }
                // A new navbar is being created.
                Properties addToPageProp = null;
                // A new navbar inside the navbar frame skips the placement question and goes
                // straight to edit mode. Elsewhere AddToPageDialog is shown and its result is read
                // once its constructor returns; a null result means the user did not finish it.
                if(navbarPage.getNavbarAsset() == null) {
                    if(getParent() instanceof NavbarFrame) {
                        addToPageProp = new Properties();
                        addToPageProp.put(EDIT, "");
                    }else {
                        AddToPageDialog addDialog = new AddToPageDialog(CreateNewNavbarDialog.this, !(getParent() instanceof NavbarFrame));
                        addToPageProp = addDialog.result;
                    }
                    // The dialog was cancelled.
                    if(addToPageProp == null) {
                        return;
                    }
                }else { // An existing navbar is being updated
                    // An update asks for confirmation by asset name and never shows the placement
                    // dialog, so addToPageProp stays null on this path.
                    if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(Util.getActiveWindow(), 
                            Util.msg("navbar.confirm.update", navbarPage.getNavbarAsset().getName()), 
                            Util.msg("warning"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE)) {
                        return;
                    }
                }
                
                // On the update path this becomes an empty Properties, so the success action skips
                // all three placement branches and only selects the asset.
                final Properties addToPage = addToPageProp == null ? new Properties() : addToPageProp;
                // The save and the success action work on the object returned by clone, not on
                // navbarPage, which stays the dialog's preview.
                final NavbarPage newPage = (NavbarPage)navbarPage.clone();
                final NavbarPage navbarPageFinal = newPage;
                // Success callback given to the save action. Its work is handed to
                // Util.invokeAndWait, and it reads addToPage to choose where the navbar goes.
                Runnable successAction = new Runnable() {
                    public void run() {
                        Util.invokeAndWait(new Runnable() {
                            public void run() {
                                if(addToPage.get(CURRENT_PAGE) != null) {
                                    // Replace any navbar placeholder on the active page with the new navbar,
                                    // or insert it if there is none.
                                    navbarPageFinal.setEditable(false);
                                    NavbarElement element = new NavbarElement((NavbarPage) navbarPageFinal.clone());
                                    Page htmlPage = ApplicationFrame.getInstance().getActivePage();
                                    if(htmlPage != null) { 
                                        // Undo listening is paused during the swap. The finally
                                        // block restarts it and adds what startUndoListening
                                        // returns to the undo manager, even if the insert throws.
                                        htmlPage.stopUndoListening();
                                        try {
                                            Point location = null;
                                            // Walks the components from the last index down, so
                                            // removing index i does not shift the ones still to be
                                            // checked. location is overwritten each time, so it
                                            // ends as the lowest-index placeholder's position.
                                            for(int i = htmlPage.getComponentCount() - 1 ; i >=0; i--) {
                                                if(htmlPage.getComponent(i) instanceof NavbarPlaceholderElement) {
                                                    location = ((Element)((Element)htmlPage.getComponent(i))).getElementLocation();
                                                    htmlPage.remove(i);
                                                }
                                            }
                                            // Without a placeholder, insertNavbar chooses the
                                            // position. Otherwise the element takes the
                                            // placeholder's coordinates, and an InsertEdit at its
                                            // index is recorded for undo.
                                            if(location == null) {
                                                htmlPage.insertNavbar(element);
                                            }else {
                                                htmlPage.insertElement(element, location.x, location.y, false);
                                                htmlPage.validateElementLocations();
                                                htmlPage.getUndoManager().addEdit(new InsertEdit(htmlPage, new Element[] { element }, null, new int[] { htmlPage.getPosition(element) }));
                                            }
                                        }finally {
                                            htmlPage.getUndoManager().addEdit(htmlPage.startUndoListening());
                                        }
                                    }
                                }
                                // The all-referencing-pages choice is handled wholly by
                                // InsertNavbarToAllRefPagesAction.
                                if(addToPage.get(ALL_REF_PAGES) != null) {
                                    InsertNavbarToAllRefPagesAction.insertToAllRefPages(navbarPageFinal, CreateNewNavbarDialog.this);
                                }
                                // Edit mode opens the navbar frame, closes any open page whose
                                // asset is the same object (compared with ==), and opens a clone
                                // of the saved page in its place.
                                if(addToPage.get(EDIT) != null) {
                                    navbarPageFinal.setEditable(true);
                                    NavbarFrame.show(Site.getActiveSite(), new Runnable() {
                                        public void run() {
                                            Page[] openPages = NavbarFrame.getInstance().getOpenPages();
                                            for(int i = 0 ; i < openPages.length; i++) {
                                                if(((NavbarPage)openPages[i]).getNavbarAsset() == navbarPageFinal.getNavbarAsset()) {
                                                    NavbarFrame.getInstance().removePage(openPages[i]);
                                                    break;
                                                }
                                            }
                                            NavbarFrame.getInstance().addNavbar((NavbarPage)navbarPageFinal.clone());
                                        }
                                    });
                                }
                                ApplicationFrame.getInstance().getSiteTree().select(navbarPageFinal.getNavbarAsset());
                                // An AddOnDialog parent gets the new asset preselected; an
                                // existing AddOnDialog opened from elsewhere has its selection
                                // cleared.
                                if(getParent() instanceof AddOnDialog) {
                                    AddOnDialog.getInstance().setSelectedNavbarAsset(navbarPageFinal.getNavbarAsset());    
                                }else if(AddOnDialog.isInstantiated()) {
                                        AddOnDialog.getInstance().setSelectedNavbarAsset(null);
                                }
                            }
                        });
                    }
                };
                
                // Three save paths. A navbar frame parent uses save-as with editor type 1. A new
                // navbar elsewhere uses save-as with editor type 0 from the parent window or the
                // application frame. An existing navbar under a page window is saved in place.
                if(getParent() instanceof NavbarFrame) {
                    
                    newPage.setEditorType(1);
                    SaveNavbarAsAction.saveNavbarAs((NavbarFrame) CreateNewNavbarDialog.this.getParent(), site.getRelativePathFor(file), newPage, fileExists, successAction, null);
                }else if(navbarPage.getNavbarAsset() == null) {
                    newPage.setEditorType(0);
                    if(getParent() instanceof SiteBuilderPageWindow) {
                        SaveNavbarAsAction.saveNavbarAs((SiteBuilderPageWindow) CreateNewNavbarDialog.this.getParent(), site.getRelativePathFor(file), newPage, fileExists, successAction, null);
                    }else {
                        SaveNavbarAsAction.saveNavbarAs(ApplicationFrame.getInstance(), site.getRelativePathFor(file), newPage, fileExists, successAction, null);
                    }
                    
                }else if(getParent() instanceof SiteBuilderPageWindow) {
                    // The page active before the save is captured so the callback can reactivate
                    // the open page with the same asset, compared by identity, on a later
                    // event-queue pass.
                    final Page activePage = ((SiteBuilderPageWindow)getParent()).getActivePage();
                    Runnable susAction = new Runnable() {
                        public void run() {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    if(activePage != null) {
                                        Page[] pages = ((SiteBuilderPageWindow)getParent()).getOpenPages();
                                        for(int i = 0 ; i < pages.length; i++) {
                                            if(pages[i] != null && pages[i].getPageAsset() == activePage.getPageAsset()) {
                                                ((SiteBuilderPageWindow)getParent()).setActivePage(pages[i]);
                                                break;
                                            }
                                        }
                                    }
                                }
                            });
                        } 
                    };
                    // The same runnable is passed as both callbacks, so the previous page is
                    // reactivated whatever the save outcome.
                    SaveNavbarAction.saveNavbarPage((SiteBuilderPageWindow) getParent(), navbarPage, true, susAction, susAction);
                }
                strokePhaseTimer.stop();
                CreateNewNavbarDialog.this.dispose();
            }
        }, this.navbarPage.getNavbarAsset() == null ? "context.navbar.create" : "context.navbar.edit.dialog");
        getContentPane().add(buttonPanel, c);
        
        // The page picker is widened to at least the theme row's width, and its minimum is pinned
        // to that size so GridBagLayout will not squeeze it.
        topPanel.setPreferredSize(new Dimension(Math.max(topPanel.getPreferredSize().width, themePanel.getPreferredSize().width), topPanel.getPreferredSize().height));
        topPanel.setMinimumSize(topPanel.getPreferredSize());
        // Coalescing merges ticks that pile up while the event thread is busy, so updateButtons
        // never runs twice in a row just to catch up.
        strokePhaseTimer.setCoalesce(true);
        strokePhaseTimer.setRepeats(false);
        strokePhaseTimer.start();
    }
    public void updateSize() {
        // Fixed size of 550 by 460 pixels, centred on the parent window.
        setSize(550, 460);
        setLocationRelativeTo(getParent());
    }
    public void dispose() {
        // Stops the refresh loop, so updateButtons no longer runs against the preview after the
        // dialog closes.
        strokePhaseTimer.stop();
        super.dispose();
    }
    @SuppressWarnings("serial")
    private AbstractAction getRemoveAction() {
        return new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if(pickedPages.isEditing()) {
                    editor.stopCellEditing();
                }
                DefaultListModel allModel = ((DefaultListModel) allPages.getModel());
                ArrayList<Object> selected = new ArrayList<Object>();
                while(pickedPages.getSelectedRows() != null && pickedPages.getSelectedRows().length > 0) {
                    Object obj = pickedPagesModel.getValueAt(pickedPages.getSelectedRows()[0], 0);
                    selected.add(obj);
                    pickedPagesModel.removeRow(pickedPages.getSelectedRows()[0]);
                }
                
                // Each returned wrapper goes into the sorted list at its sorted position and is
                // selected. The list then scrolls to the last one added, or to index 0 if nothing
                // was selected, and its button text is discarded.
                int index = 0;
                for(int i = 0 ; i < selected.size(); i++) {
                    Object obj = selected.get(i);
                    allModel.addElement(obj);
                    index = allModel.indexOf(obj);
                    allPages.addSelectionInterval(index, index);
                }
                allPages.ensureIndexIsVisible(index);
                allPages.requestFocus();
            }
        };
    }
    
    @SuppressWarnings("serial")
    private AbstractAction getAddAction() {
        return new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if(pickedPages.isEditing()) {
                    editor.stopCellEditing();
                }
                DefaultListModel allModel = ((DefaultListModel) allPages.getModel());
                Object[] selected = allPages.getSelectedValues();
                for(int i = 0 ; i < selected.length; i++) {
                    pickedPagesModel.addRow(selected[i], NavbarButton.getPageName((RelativePathAsset) ((RelativePathAssetObject) selected[i]).getRelativePathAsset()));
                    int index = pickedPagesModel.getRowCount() - 1;
                    pickedPages.addRowSelectionInterval(index, index);
    
                    allModel.removeElement(selected[i]);
                }
                // Scrolls to the last row, where the new pages were appended.
                pickedPages.scrollRectToVisible(getBoundsForRow(pickedPages.getRowCount() - 1));
                pickedPages.requestFocus();
            }
        };
    }
    
    private JPanel getUpDownButtonPanel() {
        JPanel upDownButtonPanel = new JPanel(new GridLayout(2,1));
        JButton up = new JButton(Util.getIcon("Up.gif"));
        if(Util.useButtonMargins()) {
            up.setMargin(DEFAULT_INSETS);
        }
        // Moves the selected rows up by one as a block. It does nothing if row 0 is selected,
        // because the block could not keep its shape. Rows are moved in ascending order so no row
        // passes another selected row; for example, rows 2 and 3 become 1 and 2 and stay selected.
        final AbstractAction upActionListener = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                int[] indices = pickedPages.getSelectedRows();
                Arrays.sort(indices);
                
                if(indices.length < 1) {
                    return;
                }else if(indices[0] == 0) {
                    return;
                }
                pickedPages.clearSelection();
                // editingStopped writes any open edit into the model and removes the editor before
                // rows move, so the editor is not left on a row that has changed.
                pickedPages.editingStopped(new ChangeEvent(pickedPages));
                for(int i = 0 ; i < indices.length; i++) {
                    int index = indices[i];
                    if(index != 0) {
                        pickedPagesModel.moveRow(index,index, index - 1);
                        pickedPages.addRowSelectionInterval(index-1, index-1);            
                    }
                }
                indices = pickedPages.getSelectedRows();
                if(indices.length == 0) {
                    pickedPages.scrollRectToVisible(getBoundsForRow(0));    
                }else {
                    pickedPages.scrollRectToVisible(getBoundsForRow(indices[0]));
                }
                pickedPages.requestFocus();
            }
        };
        up.addActionListener(upActionListener);
        up.setEnabled(false);
        JButton down = new JButton(Util.getIcon("Down.gif"));
        if(Util.useButtonMargins()) {
            down.setMargin(DEFAULT_INSETS);
        }
        // Mirror of the up action. It refuses if the last row is selected and moves rows in
        // descending order, so rows 2 and 3 become 3 and 4.
        final AbstractAction downActionListener = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                int[] indices = pickedPages.getSelectedRows();
                Arrays.sort(indices);
                if(indices.length < 1) {
                    return;
                }else if(indices[indices.length - 1] == pickedPagesModel.getRowCount() - 1) {
                    return;
                }
                pickedPages.clearSelection();
                pickedPages.editingStopped(new ChangeEvent(pickedPages));
                for(int i = indices.length - 1; i >= 0; i--) {
                    int index = indices[i];
                    if(index != pickedPagesModel.getRowCount() - 1) {
                        pickedPagesModel.moveRow(index,index, index + 1);
                        pickedPages.addRowSelectionInterval(index + 1, index + 1);
                    }
                }
                indices = pickedPages.getSelectedRows();
                if(indices.length == 0) {
                    pickedPages.scrollRectToVisible(getBoundsForRow(0));    
                }else {
                    pickedPages.scrollRectToVisible(getBoundsForRow(indices[0]));
                }
                pickedPages.requestFocus();
            }
        };
        down.addActionListener(downActionListener);
        down.setEnabled(false);
        
        // Enables remove and the arrows from the table selection, using the same limits as the
        // early returns in the move actions. A non-empty table selection clears the list
        // selection, and the list listener does the reverse, so only one side is ever selected.
        class PickedPagesListSelectionListener implements ListSelectionListener {
            public void valueChanged(ListSelectionEvent e) {
                int[] selected = pickedPages.getSelectedRows();
                if(selected == null || selected.length <= 0) {
                    remove.setEnabled(false);
                    up.setEnabled(false);
                    down.setEnabled(false);
                }else {
                    allPages.clearSelection();
                    remove.setEnabled(true);
                    Arrays.sort(selected);
                    if(selected[0] == 0) {
                        up.setEnabled(false);
                    }else {
                        up.setEnabled(true);
                    }
                    if(selected[selected.length - 1] == pickedPagesModel.getRowCount() - 1) {
                        down.setEnabled(false);
                    }else {
                        down.setEnabled(true);
                    }
                }
            }
        }
        pickedPages.getSelectionModel().addListSelectionListener(new PickedPagesListSelectionListener());
        upDownButtonPanel.add(up);
        upDownButtonPanel.add(down);
        
        // install keyboard listener
        pickedPages.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,0), "up");
        pickedPages.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0), "down");
        pickedPages.getActionMap().put("up", upActionListener);
        pickedPages.getActionMap().put("down", downActionListener);
        return upDownButtonPanel;
    }
    
    /**
     * Lists the theme folder named by a message key. Only subfolders become entries, in sorted
     * order, and the custom String entry is added last.
     */
    private JPanel getThemePanel() {
        Site site = Site.getActiveSite();
        Asset asset = site.getAsset(Util.msg("navbar.theme.path"));
        if(asset instanceof DirectoryAsset) {
            DirectoryAsset dir = (DirectoryAsset) asset;
            RelativePathAsset[] themes = dir.list();
            Arrays.sort(themes);
            for(int i = 0 ; i < themes.length; i++) {
                if(themes[i] instanceof DirectoryAsset) {
                    theme.addItem(themes[i]);
                }
            }
        }
        theme.addItem(Util.msg("theme.custom.name"));
        JPanel themePanel = new JPanel(new GridBagLayout());

        themePanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), 
                Util.msg("navbar.properties.dialog.theme.title")));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 6, 3, 3);
        c.anchor = GridBagConstraints.WEST;

        JLabel label = new AdvancedLabel(Util.msg("navbar.properties.dialog.theme"));
        label.setLabelFor(theme);
        
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 0;
        themePanel.add(label, c);
        
        c.weightx = 1.0f;
        c.fill = GridBagConstraints.HORIZONTAL;
        themePanel.add(theme, c);
        
        c.weightx = 0.0;
        LabelInfo labelInfo = LabelInfo.parse(Util.msg(
                "navbar.properties.dialog.customize"));
        JButton customize = new JButton(labelInfo.getText());
        customize.setMnemonic(labelInfo.getMnemonic());
        customize.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        customize.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // CustomizeNavbarDialog edits navbarPage directly. On true, its new style is
                // copied into the snapshot fields. Selecting the custom entry then fires the theme
                // listener, which sets the theme to null and writes the same values back.
                boolean result = CustomizeNavbarDialog.show(CreateNewNavbarDialog.this, navbarPage);
                if(result) {
                    customActiveImage = navbarPage.getDefaultActiveImage();
                    customInactiveImage = navbarPage.getDefaultInactiveImage();
                    customMouseOverImage = navbarPage.getDefaultMouseOverImage();
                    customFontFamily = navbarPage.getDefaultFontFamily();
                    customFontSize = navbarPage.getDefaultFontSize();
                    customTextColor = navbarPage.getTextColor();
                    customBold = navbarPage.isBold();
                    customItalic = navbarPage.isItalic();
                    customUnderline = navbarPage.isUnderline();
                    customXTextMargin = navbarPage.getXTextMargin();
                    customYTextMargin = navbarPage.getYTextMargin();
                    customGap = navbarPage.getGap();
                    // Select the custom theme entry
                    theme.setSelectedIndex(theme.getItemCount() - 1);
                }
            }
        });
        themePanel.add(customize, c );
        JPanel layoutPanel = new JPanel(new GridBagLayout());
        // Column layout.
        c.gridy = 0;
        c.gridx = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        labelInfo = LabelInfo.parse(Util.msg("navbar.properties.dialog.vertical.layout") );
        JRadioButton vertical = new JRadioButton(labelInfo.getText());
        // Both change listeners fire on any state change of their button, not only selection. Each
        // therefore reads the group's selected command, and a command that is not a number is
        // ignored.
        vertical.setActionCommand(String.valueOf(1));
        vertical.setMnemonic(labelInfo.getMnemonic());
        vertical.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        // The page's current column layout chooses which radio button starts selected.
        if(navbarPage.getColumnLayout() == 1) {
            vertical.setSelected(true);
        }
        vertical.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                try {
                    String command = group.getSelection().getActionCommand();
                    if(Integer.parseInt(command) == 1) {
                        navbarPage.setColumnLayout(1);
                        navbarPage.revalidate();
                    }
                }catch(NumberFormatException ex) {}
            }
        });        
        group.add(vertical);
        
        // Row Layout.
        c.weightx = 0.0f;
        c.insets = DEFAULT_INSETS;
        layoutPanel.setBorder( BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), 
                Util.msg("navbar.properties.dialog.create.layout")));

        labelInfo = LabelInfo.parse(Util.msg("navbar.properties.dialog.horizontal.layout"));
        JRadioButton horizontal = new JRadioButton(labelInfo.getText());
        horizontal.setActionCommand(String.valueOf(0));
        horizontal.setMnemonic(labelInfo.getMnemonic());
        horizontal.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        if(navbarPage.getColumnLayout() == 0) {
            horizontal.setSelected(true);
        }
        horizontal.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                try {
                    String command = group.getSelection().getActionCommand();
                    if(Integer.parseInt(command) == 0) {
                        navbarPage.setColumnLayout(0);
                        navbarPage.revalidate();
                    }
                }catch(NumberFormatException ex) {}
            }
        });        
        group.add(horizontal);
        c.weightx = 0.5f;
        layoutPanel.add(vertical, c);
        layoutPanel.add(horizontal, c);
        
        // One row and any number of columns: the theme and layout panels share the width equally
        // with a 6-pixel gap.
        GridLayout gridLayout = new GridLayout(1, 0);
        JPanel result = new JPanel(gridLayout);
        gridLayout.setHgap(6);
        result.add(themePanel);
        result.add(layoutPanel);
        return result;
    }
    
    /**
     * A new page gets 5-pixel margins and one placeholder button. updateButtons never removes
     * index 0, so the preview is never empty.
     */
    private void initNavbarPage() {
        navbarPage = new NavbarPage();
        navbarPage.setYMargin(5);
        navbarPage.setXMargin(5);
        NavbarButton button = navbarPage.createNavbarButton();
        navbarPage.add(button);
    }
    /**
     * Preview of navbarPage inside a scroll pane. An invisible glass pane lies over the buttons
     * and passes only hover and press events to them.
     */
    private JPanel getPreviewPanel() {
        JPanel previewPanel = new JPanel(new BorderLayout());

        // Transparent pane on top of the preview that forwards mouse events to the buttons.
        final JPanel glassPane = new JPanel();
        
        // Lays out its children by hand. navbarPage is made as large as the visible area or its
        // own preferred size, whichever is bigger, and the glass pane gets the same bounds. For
        // example, a 400x200 area and a 300x500 navbar give 400x500 bounds with vertical
        // scrolling.
        final JPanel displayPanel = new JPanel() {
            public void doLayout() {
                Dimension dim = navbarPage.getPreferredSize();
                Dimension size = getSize();
                int w = Math.max(size.width, dim.width);
                int h = Math.max(size.height, dim.height);
                navbarPage.setBounds(0, 0, w, h);
                glassPane.setBounds(navbarPage.getBounds());
            }
            public Dimension getPreferredSize() {
                return navbarPage.getPreferredSize();
            }
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        // The glass pane is added before navbarPage. Swing puts the lower index on top, so it
        // receives every mouse event and the preview buttons get only what is forwarded.
        glassPane.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                processMouseEvent(e);
            }
            public void mouseExited(MouseEvent e) {
                processMouseEvent(e);
            }
            public void mousePressed(MouseEvent e) {
                // The glass pane and navbarPage share bounds, so the event's coordinates can be
                // used on navbarPage unchanged. The press goes to the enclosing NavbarButton, if
                // any.
                Component component = SwingUtilities.getDeepestComponentAt(navbarPage, e.getX(), e.getY());
                Container con = SwingUtilities.getAncestorOfClass(NavbarButton.class, component);
                if(con != null) {
                    con.dispatchEvent(e);
                }
            }
        });
        glassPane.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                processMouseEvent(e);
            }
        });
        displayPanel.add(glassPane);
        glassPane.setOpaque(false);
        displayPanel.add(navbarPage);
        
        JScrollPane scroll = new JScrollPane(displayPanel);
        previewPanel.add(scroll, "Center");
        
        // Make it so it scrolls faster.
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.getHorizontalScrollBar().setUnitIncrement(10);
        scroll.getHorizontalScrollBar().setBlockIncrement(25);
        scroll.getVerticalScrollBar().setBlockIncrement(25);
        new JLabel(Util.msg("navbar.properties.dialog.preview.msg"));
        
        // A theme folder is applied directly. The custom String entry clears the theme and writes
        // back the snapshot, but only if one exists.
        theme.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                Object selectedItem = theme.getSelectedItem();
                if(selectedItem != null) {
                    if(selectedItem instanceof DirectoryAsset) {
                        navbarPage.setTheme((DirectoryAsset) theme.getSelectedItem());
                    }else {
                        navbarPage.setTheme(null);
                        if(customActiveImage != null ) {
                            
                            navbarPage.setDefaultActiveImage(customActiveImage); 
                            navbarPage.setDefaultInactiveImage(customInactiveImage);
                            navbarPage.setDefaultMouseOverImage(customMouseOverImage);
                            navbarPage.setDefaultFontFamily(customFontFamily);
                            navbarPage.setDefaultFontSize(customFontSize);
                            navbarPage.setTextColor(customTextColor);
                            navbarPage.setBold(customBold);
                            navbarPage.setItalic(customItalic);
                            navbarPage.setUnderline(customUnderline);
                            navbarPage.setXTextMargin(customXTextMargin);
                            navbarPage.setYTextMargin(customYTextMargin);
                            navbarPage.setGap(customGap);
                        }
                    }
                }
            }
        });
        // A page without a theme has its current style saved as the custom snapshot, and the
        // custom entry is selected. Otherwise its theme is selected in the combo. Either way the
        // listener above runs and applies the choice.
        if(navbarPage.getTheme() == null) {
            customActiveImage = navbarPage.getDefaultActiveImage();
            customInactiveImage = navbarPage.getDefaultInactiveImage();
            customMouseOverImage = navbarPage.getDefaultMouseOverImage();
            customFontFamily = navbarPage.getDefaultFontFamily();
            customFontSize = navbarPage.getDefaultFontSize();
            customTextColor = navbarPage.getTextColor();
            customBold = navbarPage.isBold();
            customItalic = navbarPage.isItalic();
            customUnderline = navbarPage.isUnderline();
            customXTextMargin = navbarPage.getXTextMargin();
            customYTextMargin = navbarPage.getYTextMargin();
            customGap = navbarPage.getGap();
            // Select the custom theme entry
            theme.setSelectedIndex(theme.getItemCount() - 1);
        }else {
            theme.setSelectedItem(navbarPage.getTheme());
        }
        previewPanel.setBorder(
                BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                Util.msg("navbar.properties.dialog.preview.buttons")));
        return previewPanel;
    }
    /**
     * Simulates hover on the preview buttons. On move or enter, any highlighted button first
     * receives EXITED, then the deepest component under the point receives ENTERED with the same
     * coordinates and the glass pane as source. On exit, only the highlighted button receives
     * EXITED. Every move repeats this pair, even within one button.
     */
    public void processMouseEvent(MouseEvent e) {
        if(e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_ENTERED) {
            Component component = SwingUtilities.getDeepestComponentAt(navbarPage, e.getX(), e.getY());
            NavbarButton button = navbarPage.getHighLightedButton();
            if(button == null) {
                if(component != null) {
                    component.dispatchEvent(new MouseEvent((Component) e.getSource(), MouseEvent.MOUSE_ENTERED, e.getWhen(), e.getModifiers(),
                        e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger()));
                }
            }else {
                
                button.dispatchEvent(new MouseEvent((Component) e.getSource(), MouseEvent.MOUSE_EXITED, e.getWhen(), e.getModifiers(),
                        e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger()));
            
                if(component != null ) {
                    component.dispatchEvent(new MouseEvent((Component) e.getSource(), MouseEvent.MOUSE_ENTERED, e.getWhen(), e.getModifiers(),
                            e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger()));
                }
            }    
        }
        if(e.getID() == MouseEvent.MOUSE_EXITED) {
            NavbarButton button = navbarPage.getHighLightedButton();
            if(button != null) {
                button.dispatchEvent(new MouseEvent((Component) e.getSource(), MouseEvent.MOUSE_EXITED, e.getWhen(), e.getModifiers(),
                        e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger()));
            }
        }
    }
    /**
     * The add and remove buttons start disabled; the selection listeners in getTopPanel and
     * getUpDownButtonPanel turn them on.
     */
    private JPanel getAddRemoveButtonPanel() {
        JPanel addRemoveButtonPanel = new JPanel(new GridLayout(2,1));
        addRemoveButtonPanel.add(add);
        addRemoveButtonPanel.add(remove);
        
        add.setIcon(Util.getIcon("Next.gif"));
        if(Util.useButtonMargins()) {
            add.setMargin(DEFAULT_INSETS);
        }
        add.setEnabled(false);
        remove.setIcon(Util.getIcon("Back.gif"));
        if(Util.useButtonMargins()) {
            remove.setMargin(DEFAULT_INSETS);
        }
        remove.setEnabled(false);
        return addRemoveButtonPanel;
    }
    private JPanel getSavePanel() {
        navbarName = new JTextField();
        // When editing, the field is filled with the existing file name even though only a label
        // is shown, so the OK listener's name checks pass.
        if(navbarPage.getNavbarAsset() != null) {
            navbarName.setText(navbarPage.getPageFileName());
        }
        JPanel savePanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = DEFAULT_INSETS;
        c.weightx = 0.0f;
        c.weighty = 1.0f;
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        
        AdvancedLabel label = new AdvancedLabel(Util.msg("navbar.name.label"));
        if(navbarPage.getNavbarAsset() != null) {
            LabelInfo labelInfo = LabelInfo.parse(Util.msg("navbar.name.label"));
            JLabel navbarLabel = new JLabel(navbarPage.getPageFileName());
            savePanel.add(new JLabel(labelInfo.getText()), c);
            c.weightx = 1.0f;
            savePanel.add(navbarLabel, c);
        }else {
            label.setLabelFor(navbarName);
            savePanel.add(label, c);
            c.weightx = 1.0f;
            navbarName.setColumns(30);
            savePanel.add(navbarName, c);
        }
        return savePanel;
    }
    @SuppressWarnings({ "serial", "unchecked" })
    private JPanel getTopPanel() {
        Site site = Site.getActiveSite();
        
        // Keeps its elements sorted by name, ignoring case.
        DefaultListModel model = new DefaultListModel() {
            public void addElement(Object obj) {
                Object[] objs = this.toArray();
                Comparator comp = new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return o1.toString().compareToIgnoreCase(o2.toString());
                    }
                    public boolean equals(Object o) {
                        return false;
                    }
                };
                Arrays.sort(objs, comp);
                int index = Arrays.binarySearch(objs, obj, comp);
                index = Math.abs(index+1);
                this.add(index, obj);
            }
        };
        Asset[] assets = site.getAssets();
        
        // Buttons that already link to a page asset become table rows with their HTML-decoded
        // text. Their assets are kept out of the available list, so a page appears on only one
        // side.
        ArrayList<RelativePathAsset> linkedPages = new ArrayList();
        Element[] elements = navbarPage.getElements();
        // Initialize picked pages with any already selected.
        for(int i = 0; i < elements.length; i++) {
            if(elements[i] instanceof NavbarButton) {
                NavbarButton button = (NavbarButton) elements[i];
                if(button.getLinkAsset() != null && button.getLinkAsset() instanceof RelativePathAsset) {
                    linkedPages.add((RelativePathAsset) button.getLinkAsset());
                    pickedPagesModel.addRow(new RelativePathAssetObject((RelativePathAsset) button.getLinkAsset()), Util.htmlDecode(button.getPlainText()));
                }
            }
        }
        for(int i = 0; i < assets.length; i++ ) {
            // Only visible page assets not already linked are offered.
            if(assets[i] instanceof PageAsset && !assets[i].isHidden() && !linkedPages.contains(assets[i])) {
                model.addElement(new RelativePathAssetObject((RelativePathAsset) assets[i]));
            }
        }
        allPages.setVisibleRowCount(6);
        
        pickedPages = new JTable(pickedPagesModel);
        // Typing in a focused cell starts editing and moves the focus into the editor field.
        pickedPages.setSurrendersFocusOnKeystroke(true);

        DefaultListCellRenderer cellRenderer = new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel result = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if(value instanceof RelativePathAssetObject) {
                    result.setIcon(((RelativePathAsset)(((RelativePathAssetObject) value).getRelativePathAsset())).getIcon(16, 2));
                }
                return result;
            }
        };
        allPages.setModel(model);
        allPages.setCellRenderer(cellRenderer);
        
        // Turn off column selection 
        pickedPages.setColumnSelectionAllowed(false);
        
        // One text field serves as the editor for every text cell. Its document listener writes
        // each keystroke into the model at the editing cell, so the next timer tick previews the
        // text before editing ends.
        JTextField field = new JTextField();
        Document doc = field.getDocument();
        doc.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                updateTableModel();
            }
            public void insertUpdate(DocumentEvent e) {
                updateTableModel();
            }
            public void removeUpdate(DocumentEvent e) {
                updateTableModel();
            }
            protected void updateTableModel() {
                if(pickedPages.getEditingRow() >= 0 && pickedPages.getEditingColumn() >= 0) {
                    pickedPagesModel.setValueAt(field.getText(), pickedPages.getEditingRow(), pickedPages.getEditingColumn());
                }
            }
        });
        editor = new DefaultCellEditor(field);
        // A single click on a text cell starts editing.
        editor.setClickCountToStart(1);
        pickedPages.setDefaultEditor(String.class, editor);
        
        // A text field renderer makes the text column look like input fields. One instance is
        // reused for every cell, and a null value keeps the text left by the last cell drawn.
        class EditableTableCellRenderer extends JTextField implements TableCellRenderer {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                      int row, int column) {
                if(value != null) {
                    setText(value.toString());
                }
                return this;
            }
        }
        EditableTableCellRenderer renderer = new EditableTableCellRenderer();
        pickedPages.setDefaultRenderer(String.class, renderer);
        // Link cells show the page's 16-pixel icon next to the shortened path.
        pickedPages.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, final int row, int column) {
                JLabel result = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if(value instanceof RelativePathAssetObject) {
                    result.setIcon(((RelativePathAsset)(((RelativePathAssetObject) value).getRelativePathAsset())).getIcon(16, 2));
                }
                return result;
            }
        });
        // Moving between columns with the keyboard starts editing when the button text
        // column gets the focus.
        ActionMap map = pickedPages.getActionMap();
        // Wraps the table's next-column action. After it runs, if the anchor cell is in the text
        // column and the table has focus, editing starts there. All four column keys below are
        // bound to this wrapper.
        final Action action = (Action) map.get("selectNextColumnCell");
        Action newAction = new AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                action.actionPerformed(e);
                int focusRow = pickedPages.getSelectionModel().getAnchorSelectionIndex();
                int focusCol = pickedPages.getColumnModel().getSelectionModel().getAnchorSelectionIndex();
                if(focusCol == 1 && pickedPages.isFocusOwner()) {
                    pickedPages.editCellAt(focusRow, focusCol);
                }
            }
        };
        map.put("selectNextColumnCell", newAction);
        map.put("selectPreviousColumnCell", newAction);
        map.put("selectPreviousColumn", newAction);
        map.put("selectNextColumn", newAction);
		JPanel panel = new JPanel(new GridBagLayout());
        JScrollPane scroll1 = new JScrollPane(allPages);

		// Rows are as tall as the text field renderer, so the field is not clipped.
		pickedPages.setRowHeight(renderer.getPreferredSize().height);
        
        JPanel leftPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c2 = new GridBagConstraints();
        c2.insets = new Insets(0, 0, 3, 0);
        c2.gridy = GridBagConstraints.RELATIVE;
        c2.anchor = GridBagConstraints.NORTHWEST;
        c2.gridx = 0;
        c2.fill = GridBagConstraints.NONE;
        AdvancedLabel label = new AdvancedLabel(Util.msg("navbar.available.files"));
        label.setLabelFor(allPages);
        leftPanel.add(label, c2);
        c2.fill = GridBagConstraints.BOTH;
        c2.weighty = 1.0f;
        leftPanel.add(scroll1, c2);
        
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 6, 3, 3);
		c.gridx = GridBagConstraints.RELATIVE;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0f;
		panel.add(leftPanel, c);

        final AbstractAction removeActionListener = getRemoveAction();
        final AbstractAction addActionListener = getAddAction();
        
        // Double-clicking the list adds its selection; double-clicking the table removes its
        // selection. Both actions ignore the null event.
        allPages.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if(e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() > 1) {
                    addActionListener.actionPerformed(null);
                }
            }
        });
        pickedPages.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if(e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() > 1) {
                    removeActionListener.actionPerformed(null);
                }
            }
        });
        
        add.addActionListener(addActionListener);
        
        remove.addActionListener(removeActionListener);
        
        // Enables add while the list has a selection, and clears the table selection so only one
        // side stays selected.
        class AllPagesListSelectionListener implements ListSelectionListener {
            public void valueChanged(ListSelectionEvent e) {
                Object[] selected = allPages.getSelectedValues();
                if(selected == null || selected.length <= 0) {
                    add.setEnabled(false);
                }else {
                    add.setEnabled(true);
                    pickedPages.clearSelection();
                }
            }
        }
        allPages.addListSelectionListener(new AllPagesListSelectionListener());
         
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0f;
        panel.add(getAddRemoveButtonPanel(), c);
        
        // With gridx RELATIVE the cells fill left to right: list, add/remove buttons, table. The
        // up/down panel is then placed at an explicit column 4.
        c.weightx = 0.5f;
        c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
        JScrollPane scroll2 = new JScrollPane(pickedPages);
        scroll2.getViewport().setBackground(Color.WHITE);

        JPanel rightPanel = new JPanel(new GridBagLayout());
        c2.gridx = 0;
        c2.fill = GridBagConstraints.NONE;
        c2.weighty = 0.0f;
        label = new AdvancedLabel(Util.msg("navbar.navBar.buttons"));
        label.setLabelFor(pickedPages);
        rightPanel.add(label, c2);
        c2.weighty = 1.0f;
        c2.weightx = 0.75f;
        c2.fill = GridBagConstraints.BOTH;
        rightPanel.add(scroll2, c2);
        panel.add(rightPanel, c);

        c.gridx = 4;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0f;
        panel.add(getUpDownButtonPanel(), c);
        // The list is fixed at 166 pixels wide, and the table is asked for twice that width at the
        // list's height.
        scroll1.setPreferredSize(new Dimension(166, scroll1.getPreferredSize().height));
        scroll1.setMinimumSize(new Dimension(166, scroll1.getPreferredSize().height));
        scroll2.setPreferredSize(new Dimension(scroll1.getPreferredSize().width * 2, scroll1.getPreferredSize().height));
        pickedPages.setPreferredScrollableViewportSize(new Dimension(pickedPages.getPreferredSize().width * 2, scroll1.getPreferredSize().height));
        
        // add keyboard shortcuts and listeners, so they can keep use the keyboard instead.
        allPages.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(' '), "add");
        allPages.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0), "add");
        allPages.getActionMap().put("add", addActionListener);
        
        pickedPages.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(' '), "remove");
        pickedPages.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0), "remove");
        pickedPages.getActionMap().put("remove", removeActionListener);
        
        panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                Util.msg("navbar.properties.dialog.pick.pages")));

        return panel;
    }
    
    /**
     * Syncs navbarPage with the table: row i sets button i's text and link, or a new button is
     * created and appended when none exists yet. Text is HTML-encoded here, the reverse of the
     * decoding done when rows are loaded. Surplus buttons are then removed, but button 0 stays as
     * a placeholder.
     */
    protected void updateButtons() {
        int i;
        for(i = 0 ; i < pickedPagesModel.getRowCount(); i++) {
            NavbarButton button = navbarPage.getNavbarButtonAt(i);
            if(button != null) {
                button.setTextPreserveStyle(Util.htmlEncode(pickedPagesModel.getValueAt(i, 1).toString()));
                button.setLinkAsset(((RelativePathAssetObject)pickedPagesModel.getValueAt(i, 0)).getRelativePathAsset());
            }else {
                button = navbarPage.createNavbarButton(((RelativePathAssetObject)pickedPagesModel.getValueAt(i, 0)).getRelativePathAsset());
                button.setTextPreserveStyle(Util.htmlEncode(pickedPagesModel.getValueAt(i, 1).toString()));
                navbarPage.add(button);
            }
        }
        // With no rows, the remaining placeholder button has its page name cleared instead of
        // being removed.
        if(pickedPagesModel.getRowCount() == 0 && navbarPage.getNavbarButtonAt(0) != null) {
            navbarPage.getNavbarButtonAt(0).setPageName("");    
        }
        Element[] elements = navbarPage.getElements();
        // Here i equals the row count. For example, with 3 rows and 5 buttons, i is 3, and the
        // button at index 3 is removed twice. With 0 rows, i is 0 and nothing is removed.
        if(elements.length > pickedPagesModel.getRowCount()) {
            // Surplus buttons are removed at index i, each removal moving the next one down to i.
            // The i >= 1 bound means button 0 is never removed here.
            while(i < navbarPage.getComponentCount() && i >= 1) {
                navbarPage.remove(navbarPage.getNavbarButtonAt(i));
            }
        }
        navbarPage.repaint();
    }
    /**
     * Estimates a row's rectangle for scrolling. It starts from the header's bounds and moves y
     * down by one row height per row. For example, a header at y 0 with 22-pixel rows gives y 66
     * and height 22 for row 3; row 0 keeps the header's rectangle.
     */
    protected Rectangle getBoundsForRow(int row) {
        JTableHeader header = pickedPages.getTableHeader();
        Rectangle headerBounds = header.getBounds();
        Rectangle result = (Rectangle) headerBounds.clone();
        for(int i = 0 ; i < row; i++) {
            int rowHeight = pickedPages.getRowHeight(row);
            result.y += rowHeight;
            result.height = rowHeight;
        }
        return result;
    }
    
    /**
     * Asks where a new navbar goes: the current page, every referencing page, or editing it in the
     * navbar builder. The three radio buttons share one group, so at most one placement key is
     * set. The dialog shows itself from its constructor, and the caller reads result afterwards.
     */
    class AddToPageDialog extends ModalDialog {
        Properties result = null;
        @SuppressWarnings({ "hiding", "serial" })
        public AddToPageDialog(Dialog parent, final boolean editInNavbarBuilder) {
            super(parent, Util.msg("navbar.add.page"));
            JPanel panel = new JPanel(new GridLayout(0, 1));
            getContentPane().setLayout(new GridBagLayout());
            
            ButtonGroup buttonGroup = new ButtonGroup();
            
            LabelInfo labelInfo = LabelInfo.parse(Util.msg("navbar.add.to.page"));
            final JRadioButton add = new JRadioButton(labelInfo.getText());
            add.setMnemonic(labelInfo.getMnemonic());
            add.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
            
            labelInfo = LabelInfo.parse(Util.msg("navbar.add.to.all.ref.pages"));
            final JRadioButton ref = new JRadioButton(labelInfo.getText());
            ref.setMnemonic(labelInfo.getMnemonic());
            ref.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
            
            buttonGroup.add(add);
            buttonGroup.add(ref);
            panel.add(add);
            panel.add(ref);
            labelInfo = LabelInfo.parse(Util.msg( "navbar.edit.in.builder"));
            final JRadioButton edit = new JRadioButton(labelInfo.getText());
            edit.setMnemonic(labelInfo.getMnemonic());
            edit.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
            buttonGroup.add(edit);
            panel.add(edit);
            
            // If there is no active Page, disable the 'Add to' button because there is no current page.
            Page htmlPage = ApplicationFrame.getInstance().getActivePage();
            // Without an active page, the current-page option is disabled and all referencing
            // pages is selected instead.
            if(htmlPage == null) {
                add.setEnabled(false);
                ref.setSelected(true);
            }else {
                add.setSelected(true);
            }
            
            GridBagConstraints c = new GridBagConstraints();

            c.gridx = 0;
            c.gridy = GridBagConstraints.RELATIVE;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(10, 12, 3, 12);
            // Shows the name with .nav added, as the OK listener will save it.
            String fileName = navbarName.getText().endsWith(".nav") ? navbarName.getText() : navbarName.getText() + ".nav";
            JLabel label = new JLabel(Util.msg("navbar.add.page.label", new String[] {fileName}));
            getContentPane().add(label, c);
            c.insets = new Insets(3, 12, 10, 12);
            getContentPane().add(panel, c);
            c.fill = GridBagConstraints.NONE;
            c.anchor = Util.getButtonAlignment();
            getContentPane().add(
                new OKCancelButtonPanel(this, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // result is rebuilt on each OK. Cancelling the edit-mode warning resets it
                        // to null and leaves this dialog open for another choice.
                        result = new Properties();
                        if(add.isSelected()) {
                            result.put(CURRENT_PAGE, "");
                        }else if(ref.isSelected()) {
                            result.put(ALL_REF_PAGES, "");
                        }
                        if(edit.isSelected()) {
                            int ok = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                Util.msg("navbar.edit.advanced.warning"),
                                Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION);
                            if(ok == JOptionPane.OK_OPTION) {
                                result.put(EDIT, "");
                                
                                // Just get rid of this dialog
                                strokePhaseTimer.stop();
                                AddToPageDialog.this.dispose();
                            }else {
                                result = null;
                            }
                        }else {
                            // Just get rid of this dialog, cause it wasn't the "Edit" case.
                            strokePhaseTimer.stop();
                            AddToPageDialog.this.dispose();
                        }
                    }
                }, "context.navbar.add_dialog"), c);
            pack();
            setVisible(true);
        }
    }
    
}
