package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HelpPane;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.SiteRunnable;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.SiteDirectoryChooserDialog;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.wizards.NewSiteXMLHandler;
import com.yahoo.sitebuilder.wizards.WizardPanel;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Creates a new site. The action closes the current site and shows the new-site wizard in the
 * home tab of the help pane. The wizard is laid out from an XML description on the class path;
 * its step actions (actions.wizard) create the site through newSite and close the wizard through
 * disposeUI. While the wizard is shown, the menus and the tool bar of the application frame are
 * disabled; the wizard actions enable them again.
 */
public class NewSiteAction extends AbstractAction {

    /**
     * Class-path location of the XML description of the new-site wizard. Its root element is the
     * wizard, whose first step is shown first.
     */
    private static final String WIZARD_XML = "/resources/xml/new_site_wizard.xml";

    /** The help view showing the wizard, or null when no wizard is shown. */
    private HelpPane.HelpView wizardView;

    /**
     * The help location of the wizard. Every navigation to the wizard uses this one object, so it
     * can be told apart in the help history by identity.
     */
    private HelpPane.HelpLocation wizardLocation;

    /**
     * Create an instance of the action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public NewSiteAction( SiteBuilderWindow window, String key ) {
        super(window, key);
    }

    /**
     * Closes the current site, then shows the new-site wizard. A wizard already shown is brought
     * back to the front instead.
     */
    public void actionPerformed( ActionEvent e ) {
        if (wizardView != null) {
            showHelpPanel();
            ApplicationFrame.getInstance().getHelpPane().navigateTo(wizardLocation);
            return;
        }
        ((CloseSiteAction)Util.getAction(window, "closeSite")).closeSite(true, new Runnable() {
            public void run() {
                // Closing may finish on another thread; the wizard is built on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        showUI();
                    }
                });
            }
        });
    }

    /**
     * Closes the current site, then asks only for the name and the folder of the new site, creates
     * the site there and runs afterAction in it. Used where the site gets its content another way,
     * such as an import. Must be called on the event thread.
     *
     * @param afterAction run once the new site is open, or null
     */
    public void newSiteSimple( final Runnable afterAction ) {
        ((CloseSiteAction)Util.getAction(window, "closeSite")).closeSite(true, new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SiteDirectoryChooserDialog dialog = new SiteDirectoryChooserDialog(
                            ApplicationFrame.getInstance(), Util.msg("newSite.dialog.title"),
                            getDefaultParentDirectory());
                        dialog.setVisible(true);
                        // The dialog has created the empty folder when it reports success.
                        if (dialog.getResult()) {
                            newSite(dialog.getSelectedPath(), afterAction);
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates a site in the (empty) folder path and makes it the active site, then runs
     * afterAction. A site still open is closed first, asking the user. The site is opened on a
     * background thread, where afterAction also runs; a SiteRunnable is given the new site first.
     *
     * @param path the folder of the new site
     * @param afterAction run once the new site is open, or null
     */
    public static void newSite( final File path, final Runnable afterAction ) {
        final Runnable create = new Runnable() {
            public void run() {
                new Thread(ApplicationFrame.THREAD_GROUP, "SiteCreator") {
                    public void run() {
                        createSite(path, afterAction);
                    }
                }.start();
            }
        };
        if (Site.getActiveSite() == null) {
            create.run();
            return;
        }
        Runnable close = new Runnable() {
            public void run() {
                ((CloseSiteAction)Util.getAction(ApplicationFrame.getInstance(), "closeSite"))
                    .closeSite(true, create);
            }
        };
        // Closing a site shows dialogs, so it runs on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            close.run();
        } else {
            SwingUtilities.invokeLater(close);
        }
    }

    /**
     * Opens the folder as the active site and writes its site.xml at once, so the folder is a
     * site from now on. Runs off the event thread.
     */
    private static void createSite( File path, Runnable afterAction ) {
        try {
            Site site = Site.openSite(path, ApplicationFrame.getInstance());
            // The opening dialog is disposed later on the event thread; the save's wait dialog
            // takes the active window as its parent, so let that dispose run first.
            Util.invokeAndWait(new Runnable() { public void run() { } });
            site.saveSiteXML();
            Preferences.setFile(Preferences.KEY_SITE_PATH, path);
            if (afterAction != null) {
                if (afterAction instanceof SiteRunnable) {
                    ((SiteRunnable)afterAction).setSite(site);
                }
                afterAction.run();
            }
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                Util.msg("folder.not.found", Util.getDisplayPath(path)),
                Util.msg("error"), JOptionPane.ERROR_MESSAGE);
        } catch (IOException ex) {
            Util.reportException(ex);
        }
    }

    /**
     * Removes the wizard from the help pane, going back to the home view if the wizard is on
     * display, and enables the menus and the tool bar again. Does nothing when no wizard is shown.
     */
    public void disposeUI() {
        if (wizardView == null) {
            return;
        }
        HelpPane helpPane = ApplicationFrame.getInstance().getHelpPane();
        if (helpPane.getCurrentHelpLocation().getHelpView() == wizardView) {
            helpPane.navigateHome(false);
        }
        // Also drops every history entry of the wizard.
        helpPane.removeHelpView(wizardView);
        wizardView = null;
        wizardLocation = null;

        // The template lists are loaded again by the next wizard.
        NewSiteXMLHandler.cleanup();

        Util.enableAllToolBarItems(ApplicationFrame.getInstance().getToolBar());
        Util.enableAllMenuItems(ApplicationFrame.getInstance().getJMenuBar());
    }

    /**
     * Returns the help location of the wizard, or null when no wizard is shown.
     *
     * @return the location used to show the wizard in the help pane
     */
    public HelpPane.HelpLocation getSiteWizardHelpLocation() {
        return wizardLocation;
    }

    /**
     * Lays out the wizard, adds it to the home tab of the help pane and shows it.
     */
    private void showUI() {
        String xml;
        try {
            xml = readWizardXML();
        } catch (IOException ex) {
            Util.reportException(ex);
            return;
        }

        // Message texts reach the layout under the "message." prefix; the wizard's own values
        // go to the base set.
        CompositePropertySet propertySet = new CompositePropertySet();
        propertySet.addPropertySet("message.", Util.getMessagePropertySet());
        propertySet.setBasePropertySet(new MapPropertySet());
        XMLLayout layout = XMLLayout.parse(xml, propertySet);
        final Component root = layout.getRootComponent();
        // A layout that failed has already been reported.
        if (root == null) {
            return;
        }

        // The steps scroll back to the top through this scroll pane when they change.
        final JScrollPane scrollPane = new JScrollPane(root);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        wizardView = new HelpPane.HelpView() {
            public int getTab() {
                return HelpPane.HOME_TAB;
            }

            // The wizard has its own buttons.
            public boolean showToolBar() {
                return false;
            }

            public JComponent getComponent() {
                return scrollPane;
            }

            // Coming back to the wizard keeps its step and focuses the step's first field.
            public void navigateTo(Object argument) {
                focusCurrentStep(root);
            }

            public Object getCurrentLocation() {
                return null;
            }
        };
        wizardLocation = new HelpPane.HelpLocation(wizardView);

        // The first step goes into the wizard's step history, so the later steps can go back
        // to it.
        Component wizard = layout.getComponent("wizard");
        String firstStep = getFirstStepName(xml);
        if (wizard instanceof WizardPanel && firstStep != null) {
            ((WizardPanel)wizard).showPanel(firstStep);
        }

        disableToolBarAndMenus();

        HelpPane helpPane = ApplicationFrame.getInstance().getHelpPane();
        helpPane.addHelpView(wizardView);
        showHelpPanel();
        helpPane.navigateTo(wizardLocation);
    }

    /**
     * Reads the wizard description from the class path.
     */
    private static String readWizardXML() throws IOException {
        InputStream in = NewSiteAction.class.getResourceAsStream(WIZARD_XML);
        if (in == null) {
            throw new FileNotFoundException(WIZARD_XML);
        }
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            return Util.readFully(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Returns the name of the first step element of the wizard element, or null if there is none.
     */
    private static String getFirstStepName(String xml) {
        try {
            Document document = Util.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            NodeList children = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE
                        && ((Element)node).getTagName().equals("step")) {
                    return ((Element)node).getAttribute("name");
                }
            }
        } catch (Exception ex) {
            Util.reportException(ex);
        }
        return null;
    }

    /**
     * Moves the focus to the first focusable component of the step the wizard shows.
     */
    private static void focusCurrentStep( Component wizard ) {
        if (!(wizard instanceof Container)) {
            return;
        }
        Container container = (Container)wizard;
        for (int i = 0; i < container.getComponentCount(); i++) {
            Component step = container.getComponent(i);
            if (step.isVisible() && step instanceof Container) {
                // The steps are focus cycle roots; other containers have no policy of their own.
                FocusTraversalPolicy policy = ((Container)step).getFocusTraversalPolicy();
                Component first = policy != null ? policy.getFirstComponent((Container)step) : null;
                if (first != null) {
                    first.requestFocusInWindow();
                }
                return;
            }
        }
    }

    /**
     * Un-minimizes the help panel of the main window, which holds the help pane.
     */
    private static void showHelpPanel() {
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(7, false);
    }

    /**
     * Disables the menus of the application frame's menu bar and the components of its tool bar.
     * Util.enableAllMenuItems and Util.enableAllToolBarItems enable them again.
     */
    private static void disableToolBarAndMenus() {
        JToolBar toolBar = ApplicationFrame.getInstance().getToolBar();
        if (toolBar != null) {
            for (int i = 0; i < toolBar.getComponentCount(); i++) {
                toolBar.getComponent(i).setEnabled(false);
            }
        }
        JMenuBar menuBar = ApplicationFrame.getInstance().getJMenuBar();
        if (menuBar != null) {
            for (int i = 0; i < menuBar.getMenuCount(); i++) {
                JMenu menu = menuBar.getMenu(i);
                if (menu != null) {
                    menu.setEnabled(false);
                }
            }
        }
    }

    /**
     * Returns the folder that holds the last opened site if it still exists, otherwise the default
     * site folder.
     */
    private static File getDefaultParentDirectory() {
        File path = Preferences.getFile(Preferences.KEY_SITE_PATH);
        if (path != null && path.exists() && path.getParentFile() != null) {
            return path.getParentFile();
        }
        return Util.getDefaultSiteDirectory();
    }
}
