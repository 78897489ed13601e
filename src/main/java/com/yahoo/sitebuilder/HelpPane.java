package com.yahoo.sitebuilder;

import com.sun.java.help.impl.JHelpPrintHandler;
import com.yahoo.sitebuilder.actions.OpenPageAction;
import com.yahoo.sitebuilder.help.SBHelpSearchNavigator;
import com.yahoo.sitebuilder.site.Site;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.help.BadIDException;
import javax.help.HelpModel;
import javax.help.JHelp;
import javax.help.JHelpContentViewer;
import javax.help.JHelpTOCNavigator;
import javax.help.Map;
import javax.help.event.HelpModelEvent;
import javax.help.event.HelpModelListener;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A two-tab pane, Help and Home, in which each tab shows one of its help views at a time and all
 * navigation is recorded in a single back/forward history. Both tabs share the JavaHelp model
 * owned by the content view.
 */
public class HelpPane extends JTabbedPane {

    /** The tab number for the help tab */
    public static final int HELP_TAB = 0;
    /** The tab number for the home tab */
    public static final int HOME_TAB = 1;

    /**
     * Property fired when the history index moves. Every tool bar button listener recomputes its
     * enabled state on any property change.
     */
    public static final String HISTORY_INDEX_PROPERTY = "historyIndex";

    /**
     * Property fired with array snapshots of the history before and after it changes.
     */
    public static final String HISTORY_PROPERTY = "history";



    /**
     * The help topic ID used internally for selecting a known location in the
     * table of contents.
     */
    private static final String DUMMY_TOPIC = "context.link.dialog";

    /**
     * One of the two tabs in the help system -- the help tab.
     */
    private HelpTab helpTab;

    /**
     * One of the two tabs in the help system -- the home tab.
     */
    private HelpTab homeTab;

    /**
     * The main home view of the application.
     */
    private HelpView home;

    /**
     * The view containing the actual help content.
     */
    private HelpView content;

    /**
     * Just the table of contents view.
     */
    private HelpView toc;

    /**
     * Just the search view.
     */
    private HelpView search;

    /**
     * The jhelp model for the content view.  This is used to listen
     * to help topic changes.
     */
    private HelpModel model;

    /**
     * A panel dedicated to showing the recently opened sites list.
     */
    private Container recentSitesPanel;

    /**
     * A panel dedicated to showing the recently opened pages list.
     */
    private Container recentFilesPanel;

    /**
     * The history of views that the user has displayed via navigateTo.  This
     * is use to implement the back and forward history buttons.
     */
    private List<HelpLocation> history = new ArrayList<HelpLocation>();

    /**
     * A value of -1 means the history is empty. After the first navigateTo it satisfies 0 <=
     * historyIndex < history.size().
     */
    private int historyIndex = -1;

    /**
     * A flag used for tracking if the tab changed is programmatic or
     * user initiated or not.
     */
    private boolean autoTabChange;

    /**
     * Every registered view, in the order it was added.
     */
    private List<HelpView> views = new ArrayList<HelpView>();

    /**
     * An inner class for implementing the help tabs, which are a simple
     * JPanel - toolBar - card panel - currentview composite object.
     */
    private class HelpTab extends JPanel {
        private JToolBar toolBar;
        private JPanel cardPanel;
        private HelpView currentView;
        private CardLayout cardLayout;
        private int cardCount;

        /**
         * Each tab builds its own tool bar, so the two tabs have separate but identical sets of
         * buttons.
         */
        public HelpTab() {
            setLayout(new BorderLayout());
            //add the tool bar at the top
            toolBar = createToolBar();
            add(toolBar, BorderLayout.NORTH);

            //add the card layout panel in the center
            cardPanel = new JPanel(cardLayout = new CardLayout());
            add(cardPanel, BorderLayout.CENTER);
        }

        /**
         * Card names are the number of cards added so far: "0", "1" and so on. The first
         * view added becomes the tab's current view.
         */
        public void addHelpView(HelpView view) {
            //set our current view if we are the only view
            if (currentView == null) {
                currentView = view;
            }

            //add the view to the card layout
            cardPanel.add(view.getComponent(),
                    String.valueOf(cardCount++));
        }

        public void removeHelpView(HelpView view) {
            Component c = view.getComponent();
            for (int i = 0; i < cardPanel.getComponentCount(); i++) {
                if (cardPanel.getComponent(i) == c) {
                    cardPanel.remove(i);
                    break;
                }
            }
        }

        /**
         * Views are matched by component identity, and the card shown is the one at that
         * component's index.
         */
        public void showHelpView(HelpView view) {
            Component c = view.getComponent();
            for (int i = 0; i < cardPanel.getComponentCount(); i++) {
                if (cardPanel.getComponent(i) == c) {
                    cardLayout.first(cardPanel);
                    for (int j = 0; j < i; j++) {
                        cardLayout.next(cardPanel);
                    }
                }
            }

            //set the toolbar to visible or not depending on the view
            toolBar.setVisible(view.showToolBar());

            currentView = view;

            validate();
        }

        /**
         * The argument is whatever the current view reports, which is null for every view except
         * content.
         */
        public HelpLocation getCurrentHelpLocation() {
            return new HelpLocation(currentView,
                    currentView.getCurrentLocation());
        }
    }

    /**
     * A history entry made of a view and a view-specific argument. For the content view the
     * argument is a Map.ID.
     */
    public static class HelpLocation {
        private HelpView view;

        private Object argument;

        public HelpLocation(HelpView view) {
            this(view, null);
        }

        public HelpLocation(HelpView view, Object argument) {
            this.view = view;
            this.argument = argument;
        }

        public HelpView getHelpView() {
            return view;
        }

        public Object getArgument() {
            return argument;
        }

        public String toString() {
            return "HelpLocation[" + view + ", " + argument + "]";
        }

        /**
         * Views are compared by identity and arguments with equals, and two null arguments count
         * as equal. navigateTo relies on this to drop a visit that matches the current entry.
         */
        public boolean equals(Object o) {
            if (o == null ||
                    o.getClass() != getClass()) {
                return false;
            }
            HelpLocation loc = (HelpLocation)o;
            return loc.view == view &&
                    (loc.argument == null ? argument == null
                            : loc.argument.equals(argument));
        }
    }

    public HelpPane() {
        //create our two help tabs
        helpTab = new HelpTab();
        addTab(Util.msg("help.tab.title"), helpTab);

        //we omit the text for the second tab and show only an icon
        homeTab = new HelpTab();
        addTab(null, Util.getIcon("HelpHome.png", null), homeTab);

        //create various help view components used in help.
        content = createContentView();
        // The content view must be created first because it assigns model. The table of contents
        // and search navigators are built from getHelpModel() and would otherwise receive null.
        toc = createTableOfContentsView();
        addHelpView(toc);
        addHelpView(content);
        search  = createSearchView();
        addHelpView(search);
        home    = createHomeView();
        addHelpView(home);

        //setup the initial state of the help system with the home view
        navigateTo(new HelpLocation(home));

        //create a change listener that goes to table of contents if the
        //user selects the Help tab by hand
        addChangeListener(new ChangeListener() {
            // This listener is added only after the first navigateTo, so history is never empty
            // here and history.get(historyIndex) is valid. Tab changes made by navigateTo set
            // autoTabChange and are skipped.
            public void stateChanged(ChangeEvent e) {
                //only do this if it was a user action
                if (autoTabChange) {
                    return;
                }

                // A hand switch to a tab that already shows the current history entry changes
                // nothing. Any other hand switch resets the help tab to the table of contents and
                // records the location of the newly selected tab.
                if (! getCurrentHelpLocation().equals(
                        history.get(historyIndex))) {
                    //force the table of contents to refresh select since
                    //the page may have changed as we navigated around
                    toc.navigateTo(null);

                    //change to the table of contents
                    helpTab.showHelpView(toc);

                    //add a history entry for this new location if it differs
                    addHistoryEntry(getCurrentHelpLocation());
                }
            }
        });

        //add a listener for id changes to know what help topic to now
        //look at
        model.addHelpModelListener(new HelpModelListener() {
            // The table of contents clears its selection by setting the model to DUMMY_TOPIC.
            // Without this early return, that call would navigate the content view and add a
            // history entry.
            public void idChanged(HelpModelEvent e) {
                //if we are a context link dialog, we are going to ignore it.
                if (e.getID().getIDString().equals(DUMMY_TOPIC)) {
                    return;
                }

                //look if we actually have a search selection
                StringWriter buffer = new StringWriter();
                // The check is a text match on a stack frame inside JavaHelp's search navigator
                // UI. If that frame does not appear, the change is handled as an ordinary topic
                // change.
                new Exception().printStackTrace(new PrintWriter(buffer));
                if (buffer.toString().indexOf("javax.help.plaf.basic." +
                        "BasicSearchNavigatorUI$2.run(") != -1) {
                    //the change came from the search navigator's run method,
                    //detected by looking at the current stack trace

                    //clear the search tree selection
                    clearTreeSelection(search.getComponent());

                    //a search result has no known location in the table of
                    //contents, so the table of contents selection is cleared
                    //once the ui is done updating.
                    SwingUtilities.invokeLater(new Runnable() {
                        // This runs after the navigator has finished updating. Clearing earlier
                        // would be undone by that update.
                        public void run() {
                            //clear the tree selection (again) as the
                            //toc.navigateTo(null) ends up getting set back on
                            //the tree selection
                            clearTreeSelection(search.getComponent());

                            //clear the table of contents selection.
                            toc.navigateTo(null);
                        }
                    });

                    // A search selection returns without navigating, so it adds no history entry.
                    return;
                } else {
                    //navigate to it, adding it to the history
                    navigateTo(new HelpLocation(content, e.getID()), true);
                }
            }
        });
    }

    /**
     * Called once per HelpTab. The back and forward listeners are registered on this pane, so both
     * tabs' buttons track the same history.
     */
    public JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setBackground(Color.WHITE);
        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        //get our margin to apply to all the buttons
        Insets margin = UIManager.getInsets("ToolBar.buttonMargin");

        //add back button
        JButton back = new JButton(Util.getIcon("HelpBack.png", null));
        back.setBackground(Color.WHITE);
        back.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                navigateBack();
            }
        });
        // The initial enabled state comes from the history events fired by the constructor's first
        // navigateTo.
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                back.setEnabled(historyIndex > 0);
            }
        });
        back.setMargin(margin);
        toolBar.add(back);

        //add forward button
        JButton forward = new JButton(Util.getIcon("HelpNext.png", null));
        forward.setBackground(Color.WHITE);
        forward.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The index is moved before navigating. The content view's setCurrentID then fires
                // idChanged, which finds that location already at historyIndex and returns without
                // adding a duplicate.
                if (historyIndex < history.size() - 1) {
                    //change the history index without adding anything to the
                    //history
                    setHistoryIndex(historyIndex + 1);

                    //hackily just navigate to it since we didn't add it
                    navigateTo(history.get(historyIndex), false);
                }
            }
        });
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                forward.setEnabled(historyIndex < history.size() - 1);
            }
        });
        forward.setMargin(margin);
        toolBar.add(forward);

        //add the doc index button
        JButton tocButton = new JButton(Util.getIcon("HelpIndex.gif", null));
        tocButton.setBackground(Color.WHITE);
        tocButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                navigateTOC();
            }
        });
        tocButton.setMargin(margin);
        toolBar.add(tocButton);

        //add the search button
        JButton searchButton = new JButton(Util.getIcon("HelpSearch.gif", null));
        searchButton.setBackground(Color.WHITE);
        searchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                //navigate to the search view
                navigateTo(new HelpLocation(search), true);
            }
        });
        searchButton.setMargin(margin);
        toolBar.add(searchButton);

        JButton printButton = new JButton(Util.getIcon("HelpPrint.gif", null));
        printButton.setBackground(Color.WHITE);
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                //get the view that we are display to see if it is the content
                //view or something else
                HelpView helpView = getCurrentHelpLocation().getHelpView();
                // Only the content view has a URL to print through JavaHelp. Every other view is
                // printed as a Swing component.
                if (helpView == content) {
                    JHelpPrintHandler handler =
                            JHelpPrintHandler.getJHelpPrintHandler(
                                    new JHelp(ApplicationFrame.getHelpSet()));
                    //print the current page of the content viewer
                    handler.print(model.getCurrentURL());
                } else {
                    PrintUtilities.printComponent(helpView.getComponent());
                }
            }
        });
        printButton.setMargin(margin);
        toolBar.add(printButton);

        // Leaves a 6-pixel gap below a 1-pixel shadow line under the buttons.
        toolBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0, 0, 6, 0),
                BorderFactory.createMatteBorder(0, 0, 1, 0,
                        UIManager.getColor("controlShadow"))));

        return toolBar;
    }

    /**
     * Both tabs are HelpTab instances, so the cast always holds.
     */
    public HelpLocation getCurrentHelpLocation() {
        return ((HelpTab)getSelectedComponent()).getCurrentHelpLocation();
    }

    /**
     * As with forward, the index is moved first so that the idChanged fired by the content view
     * matches the current entry and adds nothing.
     */
    public void navigateBack() {
        if (historyIndex > 0) {
            //change the history index
            setHistoryIndex(historyIndex - 1);

            //a bit hackily navigate without having it affect the history
            navigateTo(history.get(historyIndex), false);
        }
    }

    public HelpView getHelpContentView() {
        return content;
    }

    /**
     * A helper method for clearing the selection in all the trees found
     * in the container's hierarchy.
     *
     * @param parent    the component to search in
     */
    private static void clearTreeSelection(Container parent) {
        //iterate through all components finding the trees
        for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
            // The search does not descend into a JTree's own children.
            Component c = parent.getComponent(i);

            if (c instanceof JTree) {
                ((JTree)c).clearSelection();
            } else if (c instanceof Container) {
                clearTreeSelection((Container)c);
            }
        }
    }

    /**
     * JavaHelp keeps the scroll pane and view fairly separated, so we have to
     * find them internally and install various scroll pane workarounds.
     *
     * @param parent    the component to search in
     */
    private static void javahelpScrollWorkaround(Container parent) {
        //iterate through all components finding the viewports and scroll panes
        for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
            Component c = parent.getComponent(i);

            // Simple scroll mode repaints the whole viewport instead of blitting the old contents.
            if (c instanceof JViewport) {
                //disable the viewport blit scrolling
                ((JViewport)c).setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
            } else if (c instanceof JScrollPane) {
                //set no border on the scroll pane
                ((JScrollPane)c).setBorder(null);
            }

            // Viewports and scroll panes are themselves containers, so the search continues below
            // them to reach nested ones.
            if (c instanceof Container) {
                javahelpScrollWorkaround((Container)c);
            }
        }
    }

    /**
     * Shows the help set's "TOP" navigator against the shared model. The argument to navigateTo is
     * ignored.
     */
    protected HelpView createTableOfContentsView() {
        //create a javahelp table of contents view with the content model

        final JComponent toc = new JHelpTOCNavigator(
                ApplicationFrame.getHelpSet().getNavigatorView("TOP"),
                getHelpModel());

        //set javahelp's borders and scrolling modes to sane values
        javahelpScrollWorkaround(toc);

        //return a view that holds onto this component
        return new HelpView() {
            public int getTab() {
                return HELP_TAB;
            }

            public boolean showToolBar() {
                return true;
            }

            public JComponent getComponent() {
                return toc;
            }

            // Setting the model to DUMMY_TOPIC, which idChanged ignores, is how this view drops
            // its selection. A failure is only printed.
            public void navigateTo(Object argument) {
                try {
                    //try to set the just model ID, which seems to remove the
                    //selection now
                    model.setCurrentID(Map.ID.create(DUMMY_TOPIC,
                            ApplicationFrame.getHelpSet()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //unselect items in the tree
                clearTreeSelection(toc);
            }

            // Always null, so any two table of contents locations are equal and repeated visits
            // add no history.
            public Object getCurrentLocation() {
                return null;
            }
        };
    }

    protected HelpView createContentView() {
        //create a javahelp content viewer

        final JHelpContentViewer content = new JHelpContentViewer(
                ApplicationFrame.getHelpSet());

        //set javahelp's borders and scrolling modes to sane values
        javahelpScrollWorkaround(content);

        // This model is shared by the table of contents and search navigators, and the constructor
        // listens on it for topic changes.
        model = content.getModel();

        return new HelpView() {
            public int getTab() {
                return HELP_TAB;
            }

            public boolean showToolBar() {
                return true;
            }

            public JComponent getComponent() {
                return content;
            }

            public void navigateTo(Object argument) {
                try {
                    // A ClassCastException from a non-ID argument is caught and printed along with
                    // JavaHelp errors.
                    content.setCurrentID((Map.ID)argument);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returning the model's ID lets the tab-change listener compare the current page with
            // the history entry.
            public Object getCurrentLocation() {
                return model.getCurrentID();
            }
        };
    }

    protected HelpView createSearchView() {
        final JComponent search =
                new SBHelpSearchNavigator(
                        ApplicationFrame.getHelpSet().getNavigatorView("Search"),
                        getHelpModel());

        //return a view that holds onto this component
        return new HelpView() {
            public int getTab() {
                return HELP_TAB;
            }

            public boolean showToolBar() {
                return true;
            }

            public JComponent getComponent() {
                return search;
            }

            // Showing search clears the table of contents selection by going through the
            // DUMMY_TOPIC route.
            public void navigateTo(Object argument) {
                //clear the table of contents selection
                toc.navigateTo(null);
            }

            public Object getCurrentLocation() {
                return null;
            }
        };
    }

    /**
     * Labels used as small section headers
     */
    private class SectionHeader extends JLabel {
        /**
         * Header label for a section of the home page.
         */
        public SectionHeader(String title) {
            super(title, JLabel.LEFT);
            setBackground(Color.WHITE);
            setForeground(Util.msgColor("home.pane.gradient.bottom"));
            setFont(getFont().deriveFont(Font.BOLD));
            // Opaque so that the white background covers the home panel's gradient behind the
            // text.
            setOpaque(true);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 1, 0,
                            new Color(0, 0, 128)),
                    BorderFactory.createEmptyBorder(0, 6, 0,
                            0)));
        }
    }

    /**
     * All link labels are indented 24 pixels on each side. Recent-item links override this to 48
     * on the left.
     */
    private LinkLabel createLinkLabel(String text, ActionListener listener) {
        LinkLabel result = new LinkLabel(text);
        result.setUnderlineRollover(true);
        result.setDefaultColor(UIManager.getColor("Label.foreground"));
        result.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 24));
        result.addActionListener(listener);
        return result;
    }

    private LinkLabel createLinkLabel(String text, URL url) {
        return createLinkLabel(text, url, false);
    }

    private LinkLabel createLinkLabel(String text, URL url, boolean checkOnline) {
        LinkLabel result = new LinkLabel(text, url, checkOnline);
        result.setUnderlineRollover(true);
        result.setDefaultColor(UIManager.getColor("Label.foreground"));
        result.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 24));
        return result;
    }

    /**
     * An action for linking with help ids
     */
    public static class HelpIDAction implements ActionListener {
        /**
         * This stays null if the topic ID is rejected in the constructor.
         */
        private Map.ID id;

        public HelpIDAction(String id) {
            try {
                this.id = Map.ID.create(id, ApplicationFrame.getHelpSet());
            } catch (BadIDException e) {
                //bad id!
                e.printStackTrace();
            }
        }

        public void actionPerformed(ActionEvent e) {
            // Navigates through the application frame's help pane, which need not be the pane that
            // built this action.
            HelpPane helpPane = ApplicationFrame.getInstance().getHelpPane();
            helpPane.navigateTo(new HelpLocation(helpPane.getHelpContentView(),
                    id));
        }

        public void openHelpPage() {
            HelpPane helpPane = ApplicationFrame.getInstance().getHelpPane();
            helpPane.navigateTo(new HelpLocation(helpPane.getHelpContentView(),
                    id));
        }
    }

    /**
     * Does nothing until createHomeView has created the panel. The panel is rebuilt from
     * preferences on every call.
     */
    public void updateRecentFiles() {
        if (recentFilesPanel != null) {
            //remove all the current recently opened pages
            while (recentFilesPanel.getComponentCount() > 0) {
                recentFilesPanel.remove(0);
            }

            //add all the documents
            File[] recentFiles = Preferences.getFileArray(Preferences.KEY_RECENT_PAGES);
            // The empty-state text depends on whether a site is active.
            if (recentFiles == null || recentFiles.length == 0) {
                //put in a no recent documents yet label
                JLabel noRecent = new JLabel(Site.getActiveSite() != null
                        ? Util.msg("help.home.open.recent.no.files")
                        : Util.msg("help.home.open.recent.no.site"));
                noRecent.setForeground(new Color(140, 140, 140));
                noRecent.setBorder(BorderFactory.createEmptyBorder(0, 48, 0, 24));
                recentFilesPanel.add(noRecent);
            } else {
                //get the current path to strip this off of the labels
                final Site site = Site.getActiveSite();
                // With no active site the prefix is "", so only a leading separator is removed.
                // For example, "/x/y.html" becomes "x/y.html".
                String sitePath = site == null ? "" : site.getLocalPath().getPath();

                for (int i = 0; i < recentFiles.length; i++) {
                    if (recentFiles[i] != null) {
                        //final var to stick into the anonymous classes
                        final File page = recentFiles[i];

                        //get the file name without the site path
                        String fileName = recentFiles[i].getPath();
                        // For example, with site "/s/a" and page "/s/a/p/i.html", the label
                        // becomes "p/i.html".
                        if (fileName.startsWith(sitePath)) {
                            fileName = fileName.substring(sitePath.length());
                            if (fileName.startsWith(File.separator)) {
                                fileName = fileName.substring(File.separator.length());
                            }
                        }

                        // The page opens on a separate SiteThread, and any failure is reported
                        // through Util.reportException.
                        LinkLabel linkLabel = createLinkLabel(fileName, new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                //open this page from disk
                                new SiteThread(site, ApplicationFrame.THREAD_GROUP, "HelpPaneOpener") {
                                    public void run() {
                                        try {
                                            OpenPageAction.openPage(site, page);
                                        } catch (Exception ex) {
                                            Util.reportException(ex);
                                        }
                                    }
                                }.start();
                            }
                        });
                        linkLabel.setBorder(BorderFactory.createEmptyBorder(0, 48, 0, 24));
                        recentFilesPanel.add(linkLabel);
                    }
                }
            }
        }
    }

    public void updateRecentSites() {
        if (recentSitesPanel != null) {
            //remove all the current recently opened sites
            while (recentSitesPanel.getComponentCount() > 0) {
                recentSitesPanel.remove(0);
            }

            //add all the sites
            File[] recentSites = Preferences.getFileArray(Preferences.KEY_RECENT_SITES);
            // Null entries in the preference array are skipped without producing a label.
            if (recentSites == null || recentSites.length == 0) {
                //add a no sites yet label
                JLabel noRecent = new JLabel(Util.msg("help.home.open.recent.no.sites"));
                noRecent.setForeground(new Color(140, 140, 140));
                noRecent.setBorder(BorderFactory.createEmptyBorder(0, 48, 0, 24));
                recentSitesPanel.add(noRecent);
            } else {
                for (int i = 0; i < recentSites.length; i++) {
                    if (recentSites[i] != null) {
                        //final var to stick into the anonymous classes
                        final File file = recentSites[i];

                        //get the last part of the site path
                        String fileName = recentSites[i].getPath();
                        int separatorFoundAt = fileName.lastIndexOf(File.separator);
                        // The label is the last path element, for example "/home/u/mysite" gives
                        // "mysite". A path whose only separator is at index 0, such as "/mysite",
                        // keeps the whole path.
                        if (separatorFoundAt > 0) {
                            fileName = fileName.substring(separatorFoundAt + File.separator.length());
                        }

                        LinkLabel linkLabel = createLinkLabel(fileName, new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                ApplicationFrame.getInstance().openSite(file);
                            }
                        });
                        linkLabel.setBorder(BorderFactory.createEmptyBorder(0, 48, 0, 24));
                        recentSitesPanel.add(linkLabel);
                    }
                }
            }

            // paintImmediately must run on the event dispatch thread, so calls from other threads
            // rely on the normal repaint instead.
            if (SwingUtilities.isEventDispatchThread()) {
                //force a repaint, sometimes this relayout doesn't trigger one
                paintImmediately(0, 0, getWidth(), getHeight());
            }
        }
    }

    /**
     * An action listener that also shows a help topic.
     */
    private class ActionWithHelp implements ActionListener {
        private ActionListener action;
        private String topic;

        public ActionWithHelp(ActionListener action, String topic) {
            this.action = action;
            this.topic = topic;
        }

        /**
         * The help topic is shown first. The wrapped action still runs if the topic ID is
         * rejected.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                Map.ID id = Map.ID.create(topic,
                        ApplicationFrame.getHelpSet());
                navigateTo(new HelpLocation(content, id));
            } catch (BadIDException ex) {
                ex.printStackTrace();
            }

            action.actionPerformed(e);
        }
    }

    /**
     * The home panel is one column. Because gridwidth is REMAINDER, every add starts a new row.
     */
    protected HelpView createHomeView() {
        //create the home panel containing a welcome header, and various links below
        final JPanel home = new JPanel(new GridBagLayout()) {

            // Paints a vertical gradient between two message colours across the full height of the
            // panel.
            @Override
            public void paintComponent(Graphics gc) {
                Graphics2D g = (Graphics2D) gc;
                g.setPaint(new GradientPaint(0, 0,
                        Util.msgColor("home.pane.gradient.top"),
                        0, getHeight(),
                        Util.msgColor("home.pane.gradient.bottom")));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };

        //add the welcome header
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        home.add(new JLabel(Util.getIcon("HelpHomeHeader.png", null),
                SwingConstants.LEFT), c);

        //now go on to the 'information' section
        c.insets = new Insets(12, 0, 6, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        home.add(new SectionHeader(Util.msg("help.home.information")), c);
        // The shared constraints are reset after each header. Otherwise the links would inherit
        // the header's insets and horizontal fill.
        c.insets = new Insets(1, 0, 1, 0);
        c.fill = GridBagConstraints.NONE;
        home.add(createLinkLabel(Util.msg("help.home.before.you.begin"), new HelpIDAction("guides.before.begin")), c);
        home.add(createLinkLabel(Util.msg("help.home.getting.started"), new HelpIDAction("getting.started")), c);
        home.add(createLinkLabel(Util.msg("help.home.publishing"), new HelpIDAction("publish")), c);
        home.add(createLinkLabel(Util.msg("help.home.troubleshooting"), new HelpIDAction("trouble")), c);
        home.add(createLinkLabel(Util.msg("help.home.merchant"), new HelpIDAction("merchant")), c);
        // The tutorial link is checked for being online. A malformed URL leaves it out.
        try {
            home.add(createLinkLabel(Util.msg("help.home.tutorial"), new URL(Util.msg("tutorial.url")), true), c);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        home.add(createLinkLabel(Util.msg("help.home.user.guide"), ApplicationFrame.getInstance().getAction("userGuide")), c);

        //add the 'no web site' section
        c.insets = new Insets(12, 0, 6, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        home.add(new SectionHeader(Util.msg("help.home.no.web.site")), c);
        c.insets = new Insets(1, 0, 1, 0);
        c.fill = GridBagConstraints.NONE;
        home.add(createLinkLabel(Util.msg("help.home.create.first.web.site"), ApplicationFrame.getInstance().getAction("newSite")), c);

        //add the 'have a web site' section
        c.insets = new Insets(12, 0, 6, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        home.add(new SectionHeader(Util.msg("help.home.have.web.site")), c);
        c.insets = new Insets(1, 0, 1, 0);
        c.fill = GridBagConstraints.NONE;
        home.add(createLinkLabel(Util.msg("help.home.open.site"), ApplicationFrame.getInstance().getAction("openSite")), c);
        // The panel must be assigned before updateRecentSites runs, because that method does
        // nothing while the panel is null.
        recentSitesPanel = new Box(BoxLayout.Y_AXIS);
        c.insets = new Insets(6, 0, 12, 0);
        home.add(recentSitesPanel, c);
        updateRecentSites();
        c.insets = new Insets(1, 0, 1, 0);
        home.add(createLinkLabel(Util.msg("help.home.open.recent"), ApplicationFrame.getInstance().getAction("openPage")), c);
        recentFilesPanel = new Box(BoxLayout.Y_AXIS);
        c.insets = new Insets(6, 0, 12, 0);
        home.add(recentFilesPanel, c);
        updateRecentFiles();
        c.insets = new Insets(1, 0, 1, 0);
        home.add(createLinkLabel(Util.msg("help.home.new.page.with.template"), ApplicationFrame.getInstance().getAction("newPageWithTemplate")), c);
        home.add(createLinkLabel(Util.msg("help.home.new.page.without.template"), ApplicationFrame.getInstance().getAction("newPageWithoutTemplate")), c);
        home.add(createLinkLabel(Util.msg("help.home.create.extra.web.site"), ApplicationFrame.getInstance().getAction("newSite")), c);
        home.add(createLinkLabel(Util.msg("help.home.import.site"), new ActionWithHelp(ApplicationFrame.getInstance().getAction("importSite"), "online.importing")), c);

        //add glue to soak up the extra vertical space so that it ends up at
        //the bottom of the panel instead of around the link labels
        c.weighty = 1;
        // Only the glue has vertical weight, so spare space collects at the bottom instead of
        // spreading between links.
        home.add(Box.createGlue(), c);

        //wrap in a scroll pane
        JScrollPane sp = new JScrollPane(home);
        sp.setBorder(BorderFactory.createEmptyBorder());
        // Forces the panel to fit the width instead of scrolling sideways.
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        //return a view that holds onto this component
        return new HelpView() {
            public int getTab() {
                return HOME_TAB;
            }

            public boolean showToolBar() {
                return true;
            }

            public JComponent getComponent() {
                return sp;
            }

            public void navigateTo(Object argument) {
            }

            public Object getCurrentLocation() {
                return null;
            }
        };
    }

    public HelpModel getHelpModel() {
        return model;
    }

    /**
     * Only HELP_TAB and HOME_TAB are accepted. Any other ID throws IllegalArgumentException.
     */
    private HelpTab getTab(int id) {
        HelpTab tab;

        switch (id) {
            case HelpPane.HELP_TAB:
                tab = helpTab;
                break;

            case HelpPane.HOME_TAB:
                tab = homeTab;
                break;

            default:
                throw new IllegalArgumentException();
        }

        return tab;
    }

    public void addHelpView(HelpView view) {
        getTab(view.getTab()).addHelpView(view);
        views.add(view);
    }

    public HelpView[] getHelpViews() {
        return views.toArray(new HelpView[views.size()]);
    }

    public void removeHelpView(HelpView view) {
        getTab(view.getTab()).removeHelpView(view);
        views.remove(view);

        //remove anything matching this view from the history
        for (int i = history.size() - 1; i >= 0; i--) {
            // Removing entries before or at the index shifts the index down so it keeps pointing
            // at the same location. For example, with [A,B,C,D] at index 2, removing B gives
            // [A,C,D] at index 1, which is still C. Removing the current entry moves the index to
            // the previous one, or to the first entry if there is no previous one.
            if (history.get(i).getHelpView() == view) {
                //remove it!
                history.remove(i);

                //change the history index if we were selecting something
                //on or above this item
                if (i <= historyIndex) {
                    historyIndex--;
                }
            }
        }
        if (historyIndex < 0 && !history.isEmpty()) {
            historyIndex = 0;
        }
    }

    public void navigateHome(boolean addToHistory) {
        navigateTo(new HelpLocation(home), addToHistory);
    }

    public void navigateTOC() {
        navigateTo(new HelpLocation(toc));
    }

    /** Open a help page for the provided id.  Use this only when you're not sure which HelpPane you need. 
     */
    public void navigateToHelpTopic(String topic) {
        // Navigates through the application frame's help pane, not necessarily this one.
        HelpIDAction helpIDAction = new HelpIDAction(topic);
        helpIDAction.openHelpPage();
    }

    public void navigateTo(HelpLocation location) {
        navigateTo(location, true);
    }

    /**
     * Add a history entry for a page we are visiting now.
     *
     * @param location  the location to add
     */
    private void addHistoryEntry(HelpLocation location) {
        // The snapshot is taken before any mutation, so the event carries the true old history.
        HelpLocation[] oldHistory = getHistory();

        //remove anything forwards in history than the current history index
        while (history.size() > historyIndex + 1) {
            // Forward entries are discarded. For example, with size 5 at index 2, entries 3 and 4
            // are removed, the new entry becomes 3, and the index becomes 3.
            history.remove(historyIndex + 1);
        }

        history.add(location);

        historyIndex++;

        assert historyIndex == history.size() - 1;

        firePropertyChange(HISTORY_PROPERTY, oldHistory,
                getHistory());
        // On the very first entry this reports -1 to 0.
        firePropertyChange(HISTORY_INDEX_PROPERTY, historyIndex - 1,
                historyIndex);
    }

    public int getHistoryIndex() {
        return historyIndex;
    }

    /**
     * The value is not range-checked. Callers must keep it within the history.
     */
    public void setHistoryIndex(int historyIndex) {
        int old = this.historyIndex;
        this.historyIndex = historyIndex;
        firePropertyChange(HISTORY_INDEX_PROPERTY, old, historyIndex);
    }

    public HelpLocation[] getHistory() {
        return history.toArray(new HelpLocation[history.size()]);
    }

    /**
     * historyIndex is not adjusted, so callers must keep it within the new history.
     */
    public void setHistory(HelpLocation[] history) {
        HelpLocation[] old = getHistory();
        this.history = new ArrayList<HelpLocation>(Arrays.asList(history));
        firePropertyChange(HISTORY_PROPERTY, old, history);
    }

    /**
     * Back and forward pass false, which also skips the duplicate check, so they always redisplay
     * the entry.
     */
    public void navigateTo(HelpLocation location, boolean addToHistory) {
        //if we aren't going anywhere, don't do anything
        if (addToHistory
                && history.size() != 0
                && history.get(historyIndex).equals(location)) {
            // The duplicate check compares only against the current entry.
            return;
        }

        //get the view of the location
        HelpView view = location.getHelpView();

        //get the tab for the view
        HelpTab tab = getTab(view.getTab());

        //select it!
        autoTabChange = true;
        // The flag is reset in finally so that a failure cannot leave hand tab switches ignored.
        try {
            setSelectedComponent(tab);
        } finally {
            autoTabChange = false;
        }

        tab.showHelpView(view);

        // The entry must be added before view.navigateTo. The content view's setCurrentID fires
        // idChanged, which calls navigateTo again, and that call returns only because this entry
        // already matches.
        if (addToHistory) {
            addHistoryEntry(location);
        }

        //tell the view about it going to it
        view.navigateTo(location.getArgument());
    }

    /**
     * Fill the background with the background color before painting.
     *
     * @param g the graphics object to paint
     */
    @Override
    public void paintComponent(Graphics g) {
        // The pane fills its own background before the tabbed pane paints its tabs.
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

        super.paintComponent(g);
    }

    /**
     * A helper interface to comprise a help view, which has a component view
     * that we display and various handling for it, complete with a tab in the
     * help pane.
     */
    public static interface HelpView {
        /**
         * Gets the ID of the tab containing this help view.
         * @return the ID of the tab containing this help view
         */
        public int getTab();

        /**
         * Returns whether or not this view wants the surrounding help tab
         * to show it's tool bar buttons.
         *
         * @return true if this view wants to show the tool bar buttons,
         * false if not
         */
        public boolean showToolBar();

        /**
         * Gets the JComponent that is actually displayed.
         * @return  the JComponent that is actually displayed
         */
        public JComponent getComponent();

        /**
         * Navigates to the argument, handling whatever is there to handle.
         *
         * @param argument  the argument to show, or null to show the default
         */
        public void navigateTo(Object argument);

        /**
         * The current location of what is on display, or null if there isn't
         * such a location.
         *
         * @return the current location of what is on display, or null if nothing
         * is on display
         */
        public Object getCurrentLocation();
    }
}
