/*
 * Links a search add-on to a result page, stored under "resultPage" in the add-on property set,
 * and keeps that link valid. Inserting the element and opening its properties are refused until
 * the top-level page has a saved page asset, because the dialog lists pages from that asset's
 * directory and builds paths relative to it. The general tab has three radio choices: "3" for no
 * result page, "1" to pick an existing page in this page's directory, and "2" to copy any site
 * page into a new file in the current directory. On apply it opens or copies the page on the event
 * thread, makes sure that page holds a SearchResultElement, and records the new link as an
 * undoable edit. The rename, delete and insert hooks drop the link when the result page leaves
 * this page's directory.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.SavePageAction;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * The core search element that pairs up with the SearchResultElement.
 */
public class PersonalSiteSearchElement extends AddOnElement {
    /**
     * True only while super.initialInsert() runs, so a general tab built during that call shows
     * the initial-insert header text instead of the edit text.
     */
    private boolean isInitialInsert = false;

    /**
     * Delegates with null properties.
     */
    public PersonalSiteSearchElement(String url) {
        this(url, null);
    }
    
    public PersonalSiteSearchElement(String url, Map<String, Object> properties) {
        super(url, properties);
    }
    
    /**
     * @return The results page or null if not set
     */
    public PageAsset getResultPage() {
        // Any stored value that is not a PageAsset yields null, including a missing value, a Class
        // object, or the empty string that assetRenamed can store.
        Object obj = getAddOnPropertySet().getProperty("resultPage");
        if (obj == null || obj instanceof Class || !(obj instanceof PageAsset)) return null;
        return (PageAsset)obj;
    }
    
    /**
     * Set the Results PageAsset
     * @param asset The asset
     */
    public void setResultPage(PageAsset asset) {
        // Passing null clears the link; the delete hook, the stale-page check and elementInserted
        // all clear it this way.
        getAddOnPropertySet().setProperty("resultPage", asset);
    }

    /**
     *  Only allow this to be inserted after the page has been saved.
     */
    @Override
    public void initialInsert() {
        // Refuses insertion of an unsaved page before the flag is set, so no partial insert
        // happens.
        if (getTopLevelPage().getPageAsset() == null) {
            showPageNotSavedWarning();
            return;
        }
        isInitialInsert = true;
        super.initialInsert();
        isInitialInsert = false;
    }


    /**
     * Shows a warning about the page not being saved yet to the user
     */
    public static void showPageNotSavedWarning() {
        JOptionPane.showMessageDialog( Util.getActiveWindow(), Util.msg("search.unsaved.page.warning"),
        Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Shows a warning about the page not being saved yet to the user
     */
    public static void showInsertIntoPageNotSavedWarning() {
        JOptionPane.showMessageDialog( Util.getActiveWindow(), Util.msg("search.unsaved.page.warning"),
        Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Shows a warning about a different directory to the user
     */
    public static void showDifferentDirWarning() {
        JOptionPane.showMessageDialog( Util.getActiveWindow(), Util.msg("search.different.directory.warning"),
        Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Don't allow properties unless the page has been saved.
     */
    @Override
    protected boolean showPropertiesDialog() {
        // Same precondition as initialInsert, because createGeneralTab casts the page asset and
        // reads its parent directory.
        if (getTopLevelPage().getPageAsset() == null) {
            showPageNotSavedWarning();
            return false;
        }
        return super.showPropertiesDialog();
    }

    @Override
    protected PropertiesTab createGeneralTab() {
        // Initial form values: an empty page name and the radio choice, which is read back through
        // the "useDefault" id.
        PropertySet properties = new MapPropertySet();
        properties.setProperty("pageName", "");
        PageAsset resultPage = getResultPage();
        // Ensure the result page is still in the site, otherwise default to none.
        if (resultPage != null && Site.getActiveSite().getRelativePathAsset(resultPage.getLocalPath()) == null) {
            // The clear is written through the setter, so the stale link is dropped even if the
            // dialog is later cancelled.
            setResultPage(null);
            resultPage = null;
        }
        // The dialog never opens on choice "2"; it opens on "1" only when a result page is still
        // linked.
        properties.setProperty("useDefault", resultPage == null ? "3" : "1");
        // Compute the width of a radio button by using an offscreen one.
        JRadioButton dummyButton = new JRadioButton();
        Dimension dim = new Dimension(10, 10);
        try {
            Util.createDummyPeers(dummyButton);
            dim = dummyButton.getPreferredSize();
        } finally {
            // Peers are removed in finally, so the offscreen button does not keep them if
            // measuring throws.
            Util.removeDummyPeers(dummyButton);
        }
        // Binds "resultPage" to this element; apply uses it to make the result-page change
        // undoable.
        final ReflectivePropertySet refProperties = 
            new ReflectivePropertySet(this, "resultPage");
        // The three radioButton tags share the id 'useDefault', so they form one group whose value
        // is the chosen item's value. The labels below each option are indented by the radio width
        // plus 4, so a 20 px button gives an inset of 24. The panels are empty placeholders that
        // are filled in code below.
        final XMLLayout result =                 XMLLayout.parse(
                                                        "<table>" +
                                                        "  <row>" +
                                                        "    <cell>" +
                                                        "      <label> "+ (isInitialInsert ? Util.msg("site.search.initial.insert") : Util.msg("site.search.edit") ) +"</label>" +
                                                        "    </cell>" +
                                                        "  </row>" +
                                                        "  <row><cell fill='horizontal' weightx='1'><table title='" + Util.msg("site.search.results") + "'>" +
                                                        "  <row>" +
                                                        "    <cell>" +
                                                        "      <radioButton id='useDefault'>" +
                                                        "        <item><text>"+ Util.msg("search.properties.dialog.useDefault")+"</text><value>3</value></item>" +
                                                        "      </radioButton>" +
                                                        "    </cell>" +
                                                        "  </row>" +
                                                        "  <row>" +
                                                        "    <cell>" +
                                                        "      <radioButton id='useDefault'>" +
                                                        "        <item><text>"+ Util.msg("search.properties.dialog.useExisting")+"</text><value>1</value></item>" +
                                                        "      </radioButton>" +
                                                        "    </cell>" +
                                                        "  </row>" +
                                                        "  <row>" +
                                                        "    <cell insets='3,"+ (dim.width + 4) + ",3, 3'>" +
                                                        "      <label labelFor='resultPage'>" + Util.msg("search.properties.dialog.results.page") + "</label>" +
                                                        "    </cell>" +
                                                        "    <cell fill='horizontal'>" +
                                                        "      <panel id='resultPagePanel'/>" +
                                                        "    </cell>" +
                                                        "  </row>" +
                                                        "  <row>" +
                                                        "    <cell>" +
                                                        "      <radioButton id='useDefault'>" +
                                                        "        <item><text>"+ Util.msg("search.properties.dialog.create.copy") + "</text><value>2</value></item>" +
                                                        "      </radioButton>" +
                                                        "    </cell>" +
                                                        "  </row>" +
                                                        "  <row>" +
                                                        "    <cell insets='3,"+ (dim.width + 4) + ",3, 3'>" +
                                                        "      <label labelFor='origPage'>" + Util.msg("search.properties.dialog.original.page") + "</label>" +
                                                        "    </cell>" +
                                                        "    <cell fill='horizontal' insets='3,3,3,6'>" +
                                                        "      <panel id='origPagePanel'/>" +
                                                        "    </cell>" +
                                                        "  </row>" +
                                                        "  <row>" +
                                                        "    <cell insets='3,"+ (dim.width + 4) + ",3, 3' anchor='northwest'>" +
                                                        "      <label labelFor='pageName'>" + Util.msg("search.properties.dialog.page.name") + "</label>" +
                                                        "    </cell>" +
                                                        "    <cell insets='3,3,3,6' weightx='1' fill='horizontal'>" +
                                                        "      <panel id='pageNamePanel' insets='3,3,3,6'/>" +
                                                        "    </cell>" +
                                                        "  </row>" +
                                                        "  </table></cell></row>" +
                                                        "  <row><cell weightx='1' fill='horizontal'> " +
                                                        "    <label>"+ Util.msg("site.search.undo.note")+"</label>" +
                                                        "  </cell></row>" +
                                                        "</table>",
                                                        properties
                                                    );
      
        JPanel panel = (JPanel) result.getComponent("resultPagePanel");
        panel.setLayout(new GridBagLayout());
        // These constraints are shared by both combo panels and are changed again later for the
        // page-name panel.
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        final JComboBox resultPageCombo = new JComboBox();
        // The layout has no component with id 'resultPage', so the label is pointed at the combo
        // by hand.
        result.getLabel("resultPage").setLabelFor(resultPageCombo);
        final JComboBox origPageCombo = new JComboBox();
        panel.add(resultPageCombo, c);
        panel = (JPanel) result.getComponent("origPagePanel");
        panel.setLayout(new GridBagLayout());
        panel.add(origPageCombo, c);
        // Result-page choices come only from the directory that holds this page. The cast assumes
        // the saved page asset is a LocalAsset.
        Collection<PageAsset> assets = getPageAssets(((LocalAsset) getTopLevelPage().getPageAsset()).getParent());
        // Index 0 is a placeholder string, and the registered value getter below turns it into
        // null.
        resultPageCombo.addItem(Util.msg("search.properties.dialog.select.page"));
        for (PageAsset item : assets) {
            resultPageCombo.addItem(item);
            // The match uses identity, so the current page is preselected only if the listing
            // returns the same PageAsset instance.
            if (getResultPage() == item) {
                resultPageCombo.setSelectedItem(item);
            }
        }
        origPageCombo.addItem(Util.msg("search.properties.dialog.select.page"));
        // A null directory lists every visible page in the active site, sorted by getPageAssets.
        assets = getPageAssets(null);
        for (PageAsset item : assets) {
            origPageCombo.addItem(item);
        }
        
        // Renderer to display relative path
        BasicComboBoxRenderer render = new BasicComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel result = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof RelativePathAsset) {
                    result.setText(((RelativePathAsset) value).getRelativePath());
                }
                return result;
            }
            
        };
        origPageCombo.setRenderer(render);
        
        panel = (JPanel) result.getComponent("pageNamePanel");
        panel.setLayout(new GridBagLayout());
        // REMAINDER places the text field and the explanation on separate rows.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        final JTextField pageName = new JTextField();
        // Fixes the preferred width at 200 and keeps the field's natural height.
        pageName.setPreferredSize(new Dimension(200, pageName.getPreferredSize().height));
        panel.add(pageName, c);
        result.getLabel("pageName").setLabelFor(pageName);
        final JLabel explanation = new JLabel(Util.msg("search.properties.dialog.page.name.explanation"));
        panel.add(explanation, c);
        // Registered getters put these values into result.getValues() under their ids, where the
        // listener and apply read them.
        result.registerComponent(pageName, new XMLLayout.Value() {
            public Object getValue() {
                return pageName.getText();
            }
        }, "pageName");
        result.registerComponent(resultPageCombo, new XMLLayout.Value() {
            public Object getValue() {
                if (resultPageCombo.getSelectedIndex() == 0) return null;
                return resultPageCombo.getSelectedItem();
            }
        }, "resultPage");
        result.registerComponent(origPageCombo, new XMLLayout.Value() {
            public Object getValue() {
                if (origPageCombo.getSelectedIndex() == 0) return null;
                return origPageCombo.getSelectedItem();
            }
        }, "origPage");
        // Disable and enable fields based on radio button selection.
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Map<String, Object> values = result.getValues();
                String useDefault = (String) values.get("useDefault");
                if (useDefault.equals("1")) {
                    resultPageCombo.setEnabled(true);
                    result.getLabel("resultPage").setEnabled(true);
                    origPageCombo.setEnabled(false);
                    result.getComponent("pageName").setEnabled(false);
                    result.getLabel("pageName").setEnabled(false);
                    result.getLabel("origPage").setEnabled(false);
                    explanation.setEnabled(false);
                } else if (useDefault.equals("2")) {
                    resultPageCombo.setEnabled(false);
                    result.getLabel("resultPage").setEnabled(false);
                    origPageCombo.setEnabled(true);
                    result.getComponent("pageName").setEnabled(true);
                    result.getLabel("pageName").setEnabled(true);
                    result.getLabel("origPage").setEnabled(true);
                    explanation.setEnabled(true);
                } else {
                    resultPageCombo.setEnabled(false);
                    result.getLabel("resultPage").setEnabled(false);
                    origPageCombo.setEnabled(false);
                    result.getComponent("pageName").setEnabled(false);
                    result.getLabel("pageName").setEnabled(false);
                    result.getLabel("origPage").setEnabled(false);
                    explanation.setEnabled(false);
                }
            }
        };
        ButtonGroup group = result.getButtonGroup("useDefault");
        // Every button in the group shares one listener, so any radio click recomputes the enabled
        // state.
        Enumeration e = group.getElements();
        while (e.hasMoreElements()) {
            AbstractButton button = (AbstractButton) e.nextElement();
            button.addActionListener(listener);
        }
        // Initialize all of the proper fields to enabled.
        listener.actionPerformed(null);
        // A count of 1 means only the placeholder is present: there is no page in this directory,
        // so the button with action command "1" is disabled.
        if (resultPageCombo.getItemCount() == 1) {
            Enumeration e1 = group.getElements();
            while (e1.hasMoreElements()) {
                AbstractButton button = (AbstractButton) e1.nextElement();
                if ("1".equals(button.getActionCommand())) {
                    button.setEnabled(false);
                }
            }
        }
        // Same rule for the copy option when the site lists no pages.
        if (origPageCombo.getItemCount() == 1) {
            Enumeration e1 = group.getElements();
            while (e1.hasMoreElements()) {
                AbstractButton button = (AbstractButton) e1.nextElement();
                if ("2".equals(button.getActionCommand())) {
                    button.setEnabled(false);
                }
            }
        }
        
        // Returning false keeps the dialog open after a warning. Returning true means the deferred
        // page work is scheduled and the undoable edit is recorded.
        return new PropertiesTab(Util.msg("general.tab.name"), result){
            @Override
            public boolean apply() {
                
                Map<String, Object> values = result.getValues();
                // Under choice "3" this value is replaced with null further down.
                PageAsset pickedResultPage = (PageAsset)values.get("resultPage");
                if (values.get("useDefault").equals("1")) {
                    try {
                        if (pickedResultPage == null) {
                            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                            Util.msg("search.properties.dialog.please.select.page"),
                                            Util.msg("warning"),
                                            JOptionPane.WARNING_MESSAGE);
                            return false;
                        }
                        // The page loads here, synchronously, so an IOException is reported before
                        // anything is scheduled. Opening the page and adding the results add-on
                        // are deferred to a later event-thread turn.
                        final Page page = pickedResultPage.getPage(false, false, Util.getActiveWindow());
                        final PageAsset finalPageAsset = pickedResultPage;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // A page that is not open is added and activated; an open page is
                                // only made active. addResultAddOn then inserts a results element
                                // only if the page has none.
                                if (!finalPageAsset.isOpen()) {
                                    ApplicationFrame.getInstance().addPage(page, true);
                                } else {
                                    ApplicationFrame.getInstance().setActivePage(page);
                                }
                                addResultAddOn(page);
                            }});
                    } catch (IOException e) {
                        Util.reportException(e);
                        return false;
                    }
                } else if (values.get("useDefault").equals("2")) {
                    final PageAsset origPageAsset = (PageAsset)values.get("origPage");
                    if (origPageAsset == null) {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                        Util.msg("search.properties.dialog.please.select.page"),
                                        Util.msg("warning"),
                                        JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    // Checks run in order: empty name, then Util's filename rule, then the
                    // extension.
                    String fileName = (String) values.get("pageName");
                    if ( fileName == null || fileName.equals("") ) {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                        Util.msg("invalid.filename.empty.message", new String[] {fileName}),
                                        Util.msg("invalid.filename.title"),
                                        JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    if ( !Util.isFilenameValid(fileName) ) {
                            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                            Util.msg("invalid.filename.message", new String[] {fileName}),
                                            Util.msg("invalid.filename.title"),
                                            JOptionPane.WARNING_MESSAGE);
                            return false;
                    }
                    
                    // A name with a dot must end in .html or .htm, so "results.htm" passes and
                    // "my.results" or "results.txt" are rejected.
                    if ( ( fileName.indexOf( "." ) != -1 ) && !fileName.endsWith(".html") && !fileName.endsWith(".htm") ) {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                        Util.msg("invalid.filename.html.extension.message", new String[] {fileName}),
                                        Util.msg("invalid.filename.html.extension.title"),
                                        JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    
                    // A name with no dot gets ".html" added, so "results" becomes "results.html".
                    if( fileName.indexOf( "." ) == -1 ) {
                        fileName += ".html";
                    }
                    
                    // Make sure the name isn't currently taken
                    Site site = origPageAsset.getSite();
                    // The name is placed in this page's directory, so a page at "sub/index.html"
                    // with the name "results.html" gives "sub/results.html".
                    String relativePath = getCurrentDirectory() + fileName;
                    Asset asset = site.getAsset(relativePath);
                    // Any existing asset at that path, page or not, blocks the copy, and focus
                    // returns to the name field.
                    if ( asset != null ) {
                        JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
                        Util.msg("site.search.duplicate.filename"),
                        Util.msg("warning"),
                        JOptionPane.WARNING_MESSAGE);
                        result.getComponent("pageName").requestFocus();
                        return false;
                    }
                    // Create the asset and copy the page
                    asset = site.createPageAsset(relativePath);
                    pickedResultPage = (PageAsset) asset;
                    final PageAsset newPageAsset = pickedResultPage;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                final Page page = origPageAsset.getPage(false, false, Util.getActiveWindow());
                                // The clone is pointed at the new asset, and the original page's
                                // asset stays unchanged.
                                final Page newPage = (Page) page.clone();
                                newPage.setPageAsset(newPageAsset);
                                // The callback runs after the save; invokeAndWait returns to the
                                // event thread to open the copy, add the results add-on and link
                                // the new page.
                                SavePageAction.savePage(ApplicationFrame.getInstance(), newPage, new Runnable() {
                                    public void run() {
                                        Util.invokeAndWait(new Runnable() {
                                            public void run() {
                                                ApplicationFrame.getInstance().addPage(newPage, true);
                                                PersonalSiteSearchElement.this.addResultAddOn(newPage);
                                                PersonalSiteSearchElement.this.setResultPage(newPageAsset);
                                            }});
                                    }}, null);
                            } catch (IOException ex) {
                                Util.reportException(ex);
                            }
                        }});
                    
                } else {
                    // Choice "3" clears the link.
                    pickedResultPage = null;
                }
                // Runs for all three choices before the deferred work; applying through
                // refProperties lets the undo manager restore the previous result page.
                Map<String, Object> newValues = new HashMap<String,Object>();
                newValues.put("resultPage", pickedResultPage);
                getTopLevelPage().getUndoManager().addEdit(
                        Util.applyUndoableProperties(newValues, refProperties));
                return true;
            }                
        };
    }
       
    /** 
     * Convenience method to return the current directory based on the top level page name
     * @return The current directory
     */
    private String getCurrentDirectory() {
        // Requires a saved top-level page; the value is "" when the page sits at the site root.
        return getRelativeDirectory(getTopLevelPage().getPageAsset());
    }

    private String getRelativeDirectory(PageAsset pageAsset) {
        Site.getActiveSite();
        String path = pageAsset.getRelativePath();
        // Cuts the asset name off the end of its relative path, for example "sub/index.html" with
        // the name "index.html" gives "sub/". lastIndexOf keeps earlier matches of the name inside
        // directory names from being cut.
        return path.substring(0, path.lastIndexOf(pageAsset.getName()));
    }

    @Override
    protected String getPropertiesDialogTitle() {
        return Util.msg("search.properties.dialog.title");
    }       
        
    @Override
    protected String getPropertiesHelpTopic() {
        return "context.search.properties.dialog";
    }

    /**
     * Get the page assets for a directory.
     * 
     * @param dir The LocalDirectoryAsset to find pages assets within.  If null, the entire site will be used.
     * @return The pages assets.
     */
    private Collection <PageAsset> getPageAssets( LocalDirectoryAsset dir ){
        // The TreeSet sorts by PageAsset's natural ordering and drops entries that compare equal,
        // so PageAsset must be Comparable.
        final TreeSet<PageAsset> results = new TreeSet<PageAsset>();
        Asset[] assets = null;
        if ( dir == null ){
            assets = Site.getActiveSite().getVisibleAssets();
        }
        else{
            assets = dir.list();
        }
        
        // Assets that are not pages, such as directories or images, are skipped.
        for ( int i = 0; i < assets.length; i++ ){
            if ( assets[i] instanceof PageAsset ) results.add( (PageAsset)assets[i]);
        }
        return results;
    }    
    
    /**
     * Clears the result page when it is deleted.
     */
    @Override
    protected void assetDeleted(String key) {
        // Only the "resultPage" key clears the link; deletions under other keys are ignored.
        if (key.equals("resultPage")) {
            setResultPage(null);
        }
    }

    /**
     * Builds the message shown when the result page is deleted.
     */
    @Override
    protected String assetDeletedMsg(String key, Asset deletedAsset) {
        // The first argument names this page by its asset descriptor, or by its file name when
        // unsaved; the second names the deleted asset.
        return Util.msg("update.personalSearchElement.delete",
                new String [] {
                    getTopLevelPage().getPageAsset() != null ? 
                    getTopLevelPage().getPageAsset().getDescriptor() : 
                    getTopLevelPage().getPageFileName(),
                    deletedAsset.getDescriptor()
                });        
    }

    /**
     * Keeps the renamed result page only if it stays outside the preview path and in this page's directory.
     */
    @Override
    protected void assetRenamed(Map.Entry e, Asset dest) {
        // The renamed page stays linked only when it is a PageAsset, is not under the preview
        // path, and has the same parent object as this saved page. Otherwise the entry is set to
        // "", which getResultPage reads as null.
        PageAsset pageAsset = getTopLevelPage().getPageAsset();
        if (pageAsset != null && dest instanceof PageAsset) {
            String relativeDir = getRelativeDirectory((PageAsset) dest);
            if( !relativeDir.startsWith(Site.PREVIEW_PATH) && ((LocalAsset) dest).getParent() == ((LocalAsset) pageAsset).getParent() ) {
                e.setValue(dest);
                return;
            }
        }
        e.setValue("");
    }

    /**
     * Find the SearchResultElement within the passed in container
     * @param container The container to search, including nested containers
     * @return The SearchResultElement if found, otherwise null
     */
    public SearchResultElement findResultAddOn(ElementContainer container) {
        // Depth-first search in element order that checks each element before descending into it,
        // and returns the first match.
        Element[] elements = container.getElements();
        boolean result = false;
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof SearchResultElement) {
                return (SearchResultElement)elements[i];
            }
            if (elements[i] instanceof ElementContainer) {
                SearchResultElement element = findResultAddOn((ElementContainer)elements[i]);
                if (element != null) return element;
            }
        }
        return null;
    }
    
    
    /**
     * Add the results add-on to the results page if necessary
     * @param page The Page to check if need to add the add-on to
     * @return true if the result add-on was added
     */
    private boolean addResultAddOn(Page page) {
        // Avoids a second results element on the page. Marking the page modified makes the
        // insertion count as an unsaved change.
        SearchResultElement element = findResultAddOn(page);
        if (element == null) {
            element = new SearchResultElement("resource:/resources/addons/personalSiteSearch/results.addon");
            page.insertElementCentered(element);
            page.setModified(true);
            return true;
        }
        return false;
    }
    
    /**
     * Clears the result page if the page is unsaved or in a different directory.
     * @param page The page this element was inserted into
     */
    public void elementInserted(Page page) {
        // Nothing to check when there is no link.
        PageAsset resultPageAsset = getResultPage();
        if (resultPageAsset == null) return;
        // The link is cleared when the target page is unsaved or its parent directory is a
        // different object from the result page's parent.
        if (page.getPageAsset() == null || ((LocalAsset)page.getPageAsset()).getParent() != ((LocalAsset)resultPageAsset).getParent()) {
            setResultPage(null);
        }
    }
}
