package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.CloseSiteAction;
import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.actions.OpenPageAction;
import com.yahoo.sitebuilder.actions.OpenSiteAction;
import com.yahoo.sitebuilder.actions.SavePageAction;
import com.yahoo.sitebuilder.dialogs.AutoSaveRecoveryDialog;
import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;
import com.yahoo.sitebuilder.dialogs.TipOfTheDayDialog;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.messaging.MessageManager;
import com.yahoo.sitebuilder.messaging.MessagePanel;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReadOnlyPropertyException;
import com.yahoo.sitebuilder.properties.UnsupportedPropertyException;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The main window of the application and its start class. There is one instance, reached with
 * {@link #getInstance()}. It holds the menus and tool bars, the open pages in the center of a
 * {@link DockPanel}, the site contents and preview panes on the east side, the page effects on
 * the south side, the help pane on the west side and the status bar.
 */
@SuppressWarnings("serial")
public class ApplicationFrame extends JFrame implements SiteBuilderPageWindow, SiteBuilderAssetWindow {

    /**
     * All worker threads of the application run in this group. An exception that escapes one of
     * them is reported to the user through {@link ExceptionHandler}.
     */
    public static final ThreadGroup THREAD_GROUP = new ThreadGroup("Application") {
        public void uncaughtException(Thread t, Throwable e) {
            if (e instanceof ThreadDeath) {
                super.uncaughtException(t, e);
            } else {
                new ExceptionHandler().handle(e);
            }
        }
    };

    /**
     * A shared border with no insets, for scroll panes docked in panels.
     */
    public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder();

    /** The class path of the help set. */
    private static final String HELP_SET_PATH = "/resources/help/help.hs";

    /** Look and feel id: Metal with the application theme. */
    private static final int LOOK_AND_FEEL_METAL = 1040;

    /** Look and feel id: the Windows look and feel, where the platform has it. */
    private static final int LOOK_AND_FEEL_WINDOWS = 1041;

    private static final String WINDOWS_LOOK_AND_FEEL = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";

    /** The icon set under /resources/icons/ that Util.getIcon reads. */
    private static final String ICON_SET = "default";

    /** Preference prefix of the dock panel sizes. */
    private static final String PANEL_STATE_PREFIX = "ApplicationFrame.panels.";

    /** Number of entries kept in the recent page and recent site histories. */
    private static final int RECENT_HISTORY_SIZE = 5;

    /** Delay before the preview is rebuilt after the active page or the selection changed. */
    private static final int PREVIEW_DELAY = 250;

    /** Delay before the preview is rebuilt after the preview pane was resized. */
    private static final int PREVIEW_RESIZE_DELAY = 500;

    /** Connect and read timeout of the online check, in milliseconds. */
    private static final int ONLINE_TIMEOUT = 8000;

    /** Opening a page needs at least this much free heap. */
    private static final long MIN_PAGE_MEMORY = 4L * 1024 * 1024;

    /** Heap needed to open a page, as a multiple of its file size. */
    private static final long PAGE_MEMORY_FACTOR = 40;

    private static ApplicationFrame instance;

    private static volatile boolean initialized;

    /** Set while startup() builds the frame. */
    private static boolean starting;

    private static HelpSet helpSet;

    private static HelpBroker helpBroker;

    /**
     * Shows the description of the action under the mouse in the status bar.
     */
    private static final MouseListener statusBarListener = new MouseAdapter() {
        public void mouseEntered(MouseEvent e) {
            if (e.getSource() instanceof AbstractButton) {
                Action action = ((AbstractButton) e.getSource()).getAction();
                if (action != null && getInstance() != null) {
                    String description = (String) action.getValue(Action.LONG_DESCRIPTION);
                    if (description == null) {
                        description = (String) action.getValue(Action.SHORT_DESCRIPTION);
                    }
                    getInstance().setStatusBarMessage(description != null ? LabelInfo.parse(description).getText() : null);
                }
            }
        }

        public void mouseExited(MouseEvent e) {
            if (getInstance() != null) {
                getInstance().setStatusBarMessage(null);
            }
        }
    };

    /** The site tree of the active site, docked at the top of the east side. */
    SiteTree siteTree;

    /** The preview of the selected asset or of the active page, docked below the site tree. */
    JLabel previewPane;

    /** Whether the preview is rebuilt; false while the preview pane is minimized. */
    boolean updateThumbnails = true;

    /** Whether a preview rebuild is already queued. */
    boolean pending;

    private final ThumbnailActionListener thumbnailActionListener = new ThumbnailActionListener(this);

    private DockPanel mainPanel;

    private HelpPane helpPane;

    private StatusBar statusBar;
    private MessagePanel messagePanel;

    private JScrollPane pageEffectsPane;

    private JComponent noPageEffects;

    private JToolBar toolBar;

    private JToolBar textToolBar;

    private PageContainer pageContainer;

    private Page activePage;

    private ElementContainer elementContainer;

    private JMenu fileMenu;

    private List<Component> recentFileItems = new ArrayList<Component>();

    private Component menuBarAccessory;

    private Component menuBarGlue = Box.createHorizontalGlue();

    private int waitCount;

    private Component oldGlassPane;

    private JPanel waitGlassPane;

    private int gridSize;

    private boolean gridVisible;

    private boolean gridEnabled;

    /** The bounds of the frame when it was last neither maximized nor iconified. */
    private Rectangle normalBounds;

    /**
     * Forwards the active page of the page container as this window's own active page.
     */
    private PropertyChangeListener pageContainerListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if (PageContainer.ACTIVE_PAGE_PROPERTY.equals(e.getPropertyName()) && e.getSource() == pageContainer) {
                activePageChanged((Page) e.getNewValue());
            }
        }
    };

    /**
     * Follows the active site: site tree, title, histories and autosave recovery.
     */
    private PropertyChangeListener activeSiteListener = new PropertyChangeListener() {
        public void propertyChange(final PropertyChangeEvent e) {
            runOnEventThread(new Runnable() {
                public void run() {
                    activeSiteChanged((Site) e.getNewValue());
                }
            });
        }
    };

    /**
     * Turns preview rebuilding off while the preview pane or the east side is minimized.
     */
    private PropertyChangeListener previewVisibilityListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            updateThumbnailState();
        }
    };

    /**
     * Builds the frame. Only {@link #startup()} and {@link #getInstance()} call this. The
     * singleton is assigned first, because the panels, menus and actions built here already ask
     * for it.
     */
    private ApplicationFrame() {
        super(Util.msg("application.title"));
        instance = this;
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        String[] iconKeys = { "application.icon.small", "application.icon.large" };
        List<Image> icons = new ArrayList<Image>();
        for (int i = 0; i < iconKeys.length; i++) {
            String path = Util.optMsg(iconKeys[i]);
            Image image = path != null ? Util.getImage(path) : null;
            if (image != null) {
                icons.add(image);
            }
        }
        if (!icons.isEmpty()) {
            setIconImages(icons);
        }

        gridSize = Math.max(1, Preferences.getInt(Preferences.KEY_GRID_SIZE));
        gridVisible = Preferences.getBoolean(Preferences.KEY_GRID_VISIBLE);
        gridEnabled = Preferences.getBoolean(Preferences.KEY_GRID_ENABLED);

        statusBar = new StatusBar();

        // The docked panes come before the menus: the panel toggle actions read them when the
        // menus create them.
        mainPanel = new DockPanel();
        createSiteTree();
        createPreviewPane();
        createPageEffectsPane();
        helpPane = new HelpPane();

        JScrollPane siteTreeScrollPane = new JScrollPane(siteTree);
        siteTreeScrollPane.setBorder(EMPTY_BORDER);
        mainPanel.dock(siteTreeScrollPane, Util.msg("site.tree.title"), SwingConstants.EAST, 0.66f);
        mainPanel.dock(previewPane, Util.msg("preview"), SwingConstants.EAST, 0.34f);
        mainPanel.dock(pageEffectsPane, Util.msg("page.effects.title"), SwingConstants.SOUTH, 1f);
        mainPanel.dock(helpPane, Util.msg("help.panel.title"), SwingConstants.WEST, 1f);
        mainPanel.loadState(PANEL_STATE_PREFIX);

        setJMenuBar(createMenuBar());
        toolBar = createToolBar("toolbar");
        textToolBar = createToolBar("text.toolbar");

        if (Preferences.getBoolean(Preferences.KEY_PAGES_MAXIMIZED)) {
            setPageContainer(new PageTabbedPane(this));
        } else {
            setPageContainer(new PageDesktopPane());
        }

        JPanel toolBars = new JPanel(new BorderLayout());
        toolBars.add(toolBar, BorderLayout.NORTH);
        toolBars.add(textToolBar, BorderLayout.SOUTH);
        // The messages from the server show beside the tool bars, the cached ones until sign-in.
        MessageManager.loadMessagesFromPreferences();
        messagePanel = new MessagePanel();
        JPanel top = new JPanel(new BorderLayout());
        top.add(toolBars, BorderLayout.CENTER);
        top.add(messagePanel, BorderLayout.EAST);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);

        mainPanel.getSidePanel(SwingConstants.EAST).addPropertyChangeListener(
            DockPanel.EAST_PANEL_MINIMIZED_PROPERTY, previewVisibilityListener);
        mainPanel.getSidePanel(SwingConstants.EAST).getTitledPane(1).addPropertyChangeListener(
            DockPanel.TitledPane.MINIMIZED_PROPERTY, previewVisibilityListener);
        updateThumbnailState();

        bindMoveKeys();

        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                rememberNormalBounds();
            }

            public void componentMoved(ComponentEvent e) {
                rememberNormalBounds();
            }
        });

        Site.addPropertyChangeListener(Site.ACTIVE_SITE_PROPERTY, activeSiteListener);
        activeSiteChanged(Site.getActiveSite());

        DragAndDropManager.registerWindow(this);
    }

    // ------------------------------------------------------------------ start-up

    /**
     * Starts the application: installs the exception handlers, looks for crash logs, builds and
     * shows the frame, shows the tip of the day and reopens the last site with its pages. A first
     * argument naming a site folder opens that site instead.
     */
    public static void main(String[] args) {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                new ExceptionHandler().handle(e);
            }
        });

        Thread crashInspector = new Thread(THREAD_GROUP, new JVMCrashInspector(), "JVMCrashInspector");
        crashInspector.setDaemon(true);
        crashInspector.start();

        final File siteArgument = args != null && args.length > 0 ? new File(args[0]) : null;

        Util.invokeAndWait(new Runnable() {
            public void run() {
                startup();
                getInstance().setVisible(true);
            }
        });

        if (isMac()) {
            MacUtils.init();
        }

        // The tip does not hold up the start: the site opens while it is shown.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getInstance().showTipOfTheDay();
                getInstance().restoreSession(siteArgument);
            }
        });
    }

    /**
     * Sets the look and feel and builds the frame with the window state kept in the preferences,
     * without showing it. Does nothing once the frame exists.
     */
    public static void startup() {
        onEventThreadAndWait(new Runnable() {
            public void run() {
                // An error reported while starting asks for the frame again; it must not start a
                // second one.
                if (instance != null || starting) {
                    return;
                }
                starting = true;
                try {
                    setLookAndFeel(Preferences.getInt(Preferences.KEY_LOOK_AND_FEEL), false);
                    new ApplicationFrame();
                    instance.loadWindowPreferences();
                    initialized = true;
                } finally {
                    starting = false;
                }
            }
        });
    }

    /**
     * Returns the application frame. Without a display there is none and null is returned;
     * otherwise a frame that was not started yet is started here.
     */
    public static ApplicationFrame getInstance() {
        if (instance == null && !GraphicsEnvironment.isHeadless()) {
            startup();
        }
        return instance;
    }

    /**
     * Whether the frame has been built and its window state loaded.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Shows the tip of the day if the user wants it and the bundle holds tips ("tip.1", "tip.2",
     * ... up to the first missing number).
     */
    private void showTipOfTheDay() {
        List<String> tips = new ArrayList<String>();
        for (int i = 1; Util.optMsg("tip." + i) != null; i++) {
            tips.add(Util.optMsg("tip." + i));
        }
        if (Preferences.getBoolean(Preferences.KEY_SHOW_TIP_OF_THE_DAY) && !tips.isEmpty()) {
            TipOfTheDayDialog.show(this, tips, null);
        }
    }

    /**
     * Reopens the given site, or the site open at the last exit, on a worker thread. The pages
     * open at the last exit come back too when that site is reopened and the preference asks for
     * it.
     */
    private void restoreSession(final File siteArgument) {
        final File lastSite = Preferences.getFile(Preferences.KEY_SITE_PATH);
        final File sitePath = siteArgument != null ? siteArgument : lastSite;
        if (sitePath == null || !Site.isSite(sitePath) || Site.getActiveSite() != null) {
            return;
        }
        final boolean reopenPages = sitePath.equals(lastSite)
            && Preferences.getBoolean(Preferences.KEY_LOAD_PAGES_ON_STARTUP);
        // The saved page list is read here, on the calling thread; the worker opens the pages.
        final int count = Preferences.getInt(Preferences.KEY_OPEN_PAGE_COUNT);
        final int activeIndex = Preferences.getInt(Preferences.KEY_ACTIVE_PAGE_INDEX);
        final String[] paths = new String[Math.max(0, count)];
        final Rectangle[] bounds = new Rectangle[paths.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = Preferences.getDynamic(Preferences.OPEN_PAGE_PREFIX + i, null);
            // Bounds are kept only for pages shown in the desktop view.
            String boundsText = Preferences.getDynamic(Preferences.OPEN_PAGE_BOUNDS_PREFIX + i, null);
            if (boundsText != null && boundsText.trim().length() > 0) {
                bounds[i] = Preferences.getDynamicRectangle(Preferences.OPEN_PAGE_BOUNDS_PREFIX + i, null);
            }
        }

        new Thread(THREAD_GROUP, "SessionRestorer") {
            public void run() {
                Site site;
                try {
                    site = Site.openSite(sitePath, ApplicationFrame.this);
                    Preferences.setFile(Preferences.KEY_SITE_PATH, sitePath);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    Util.reportException(e);
                    return;
                }
                if (!reopenPages) {
                    return;
                }

                final Page[] pages = new Page[paths.length];
                for (int i = 0; i < paths.length; i++) {
                    Asset asset = paths[i] != null ? site.getAsset(paths[i]) : null;
                    if (!(asset instanceof PageAsset) || !asset.getLocalPath().isFile()) {
                        continue;
                    }
                    try {
                        final Page page = ((PageAsset) asset).getPage(true, false, ApplicationFrame.this);
                        if (page == null) {
                            continue;
                        }
                        pages[i] = page;
                        final Site finalSite = site;
                        final Rectangle pageBounds = bounds[i];
                        Util.invokeAndWait(new Runnable() {
                            public void run() {
                                addPage(finalSite, page, false);
                                if (pageBounds != null && pageContainer instanceof PageDesktopPane
                                    && Arrays.asList(getOpenPages()).contains(page)) {
                                    ((PageDesktopPane) pageContainer).setPageBounds(page, pageBounds);
                                }
                            }
                        });
                    } catch (IOException e) {
                        Util.reportException(e);
                    }
                }
                if (activeIndex >= 0 && activeIndex < pages.length && pages[activeIndex] != null) {
                    Util.invokeAndWait(new Runnable() {
                        public void run() {
                            setActivePage(pages[activeIndex]);
                        }
                    });
                }
            }
        }.start();
    }

    // ------------------------------------------------------------------ look and feel

    /**
     * Returns the look and feel id to use when the user has chosen none: Windows on Windows,
     * Metal with the application theme elsewhere.
     */
    public static int getSystemDefaultLookAndFeel() {
        return isWindows() ? LOOK_AND_FEEL_WINDOWS : LOOK_AND_FEEL_METAL;
    }

    /**
     * Installs the look and feel with the given id (0 for the system default) and the
     * application's own UI defaults. With update set, every open window is redrawn with it.
     */
    public static void setLookAndFeel(int id, boolean update) {
        if (id == 0) {
            id = getSystemDefaultLookAndFeel();
        }
        boolean installed = false;
        if (id == LOOK_AND_FEEL_WINDOWS) {
            try {
                UIManager.setLookAndFeel(WINDOWS_LOOK_AND_FEEL);
                installed = true;
            } catch (Exception e) {
                // Not available on this platform: Metal is used instead.
                installed = false;
            }
        }
        if (!installed) {
            try {
                MetalLookAndFeel.setCurrentTheme(new SiteBuilderTheme());
                UIManager.setLookAndFeel(new MetalLookAndFeel());
            } catch (Exception e) {
                Util.reportException(e);
            }
        }
        installApplicationDefaults();

        if (update) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                SwingUtilities.updateComponentTreeUI(windows[i]);
            }
            if (instance != null) {
                SwingUtilities.updateComponentTreeUI(instance.noPageEffects);
                instance.validate();
                instance.repaint();
            }
        }
    }

    /**
     * Puts the UI defaults the application's components read: titled pane colours and font,
     * page and element decorations, internal frame buttons, large document and folder icons, the
     * icon set and the help search navigator's UI class.
     */
    private static void installApplicationDefaults() {
        boolean metal = UIManager.getLookAndFeel() instanceof MetalLookAndFeel;
        Color control = color("control", new Color(238, 238, 238));
        Color shadow = color("controlShadow", Color.GRAY);
        Color darkShadow = color("controlDkShadow", Color.DARK_GRAY);
        Color text = color("Label.foreground", Color.BLACK);

        UIManager.put("SiteBuilder.iconSet", ICON_SET);
        // The help pane's search navigator asks for its UI delegate under this class id.
        UIManager.put("SBHelpSearchNavigatorUI", "com.yahoo.sitebuilder.help.SBSearchNavigatorUI");

        Color titleStart = metal ? MetalLookAndFeel.getPrimaryControl() : control.brighter();
        UIManager.put("TitledPane.background1", new ColorUIResource(titleStart));
        UIManager.put("TitledPane.background2", new ColorUIResource(control));
        UIManager.put("TitledPane.gradientVertical", Boolean.FALSE);
        UIManager.put("TitledPane.antialiased", Boolean.TRUE);
        UIManager.put("TitledPane.foreground", new ColorUIResource(metal ? MetalLookAndFeel.getControlTextColor() : text));
        UIManager.put("TitledPane.borderColor", new ColorUIResource(shadow));
        UIManager.put("TitledPane.font", new FontUIResource(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY), Font.BOLD,
            Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE)));

        UIManager.put("Page.border", new BorderUIResource(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 3, 3, shadow),
            BorderFactory.createLineBorder(darkShadow))));
        UIManager.put("Page.marquee", new ColorUIResource(Color.BLACK));
        UIManager.put("Page.marqueeColor", new ColorUIResource(Color.BLACK));
        UIManager.put("Page.overlapIndicator", new ColorUIResource(Color.RED));
        UIManager.put("Element.borderColor", new ColorUIResource(shadow));

        UIManager.put("InternalFrameButtons.firstPairGap", Integer.valueOf(metal ? 0 : 2));
        UIManager.put("InternalFrameButton.border", new BorderUIResource(BorderFactory.createEmptyBorder()));

        UIManager.put("Document.icon", largeIcon("Document48.png", "FileView.fileIcon"));
        UIManager.put("Folder.icon", largeIcon("Folder48.png", "FileView.directoryIcon"));
    }

    private static Color color(String key, Color fallback) {
        Color result = UIManager.getColor(key);
        return result != null ? result : fallback;
    }

    /**
     * The icon from the icon set, or the look and feel's icon of the given key when the set has
     * none.
     */
    private static Icon largeIcon(String path, String fallbackKey) {
        Icon icon = Util.getIcon(path);
        if (icon == null) {
            icon = UIManager.getIcon(fallbackKey);
        }
        return icon != null ? new IconUIResource(icon) : null;
    }

    private static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    // ------------------------------------------------------------------ help

    /**
     * The application help set, loaded once from /resources/help/help.hs on the class path. An
     * empty help set stands in when it cannot be loaded.
     */
    public static synchronized HelpSet getHelpSet() {
        if (helpSet == null) {
            URL url = ApplicationFrame.class.getResource(HELP_SET_PATH);
            try {
                if (url == null) {
                    throw new HelpSetException("help set not found: " + HELP_SET_PATH);
                }
                helpSet = new HelpSet(ApplicationFrame.class.getClassLoader(), url);
            } catch (HelpSetException e) {
                Util.reportException(e);
                helpSet = new HelpSet();
            }
        }
        return helpSet;
    }

    /**
     * The help broker of the application help set.
     */
    public static synchronized HelpBroker getHelpBroker() {
        if (helpBroker == null) {
            helpBroker = getHelpSet().createHelpBroker();
        }
        return helpBroker;
    }

    // ------------------------------------------------------------------ building

    private void createSiteTree() {
        siteTree = new SiteTree(Site.getActiveSite());
        siteTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                updatePreviewPane(100);
            }
        });
    }

    private void createPreviewPane() {
        previewPane = new AdvancedLabel(Util.msg("site.thumbnail.empty"), SwingConstants.CENTER) {
            public void setUI(LabelUI ui) {
                super.setUI(ui);
                setFont(new FontUIResource(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY),
                    Font.ITALIC | Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE),
                    Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE) - 2));
                setForeground(new Color(128, 128, 128));
                setAntialiased(true);
                // A zero minimum lets the dock panel shrink the preview away completely.
                setMinimumSize(new Dimension(0, 0));
                setPreferredSize(new Dimension(150, 175));
                setOpaque(true);
                setIcon(getIcon());
            }

            public void setIcon(Icon icon) {
                super.setIcon(icon);
                setBackground(UIManager.getColor(icon == null ? "window" : "control"));
            }

            public void setBounds(int x, int y, int width, int height) {
                // Only a real size change rebuilds the preview, so showing a new preview does not
                // start another one.
                boolean resized = width != getWidth() || height != getHeight();
                super.setBounds(x, y, width, height);
                if (resized && width > 0 && height > 0) {
                    updatePreviewPane(PREVIEW_RESIZE_DELAY);
                }
            }
        };
    }

    private void createPageEffectsPane() {
        noPageEffects = new JPanel() {
            public void updateUI() {
                super.updateUI();
                setBackground(UIManager.getColor("window"));
            }
        };
        pageEffectsPane = new JScrollPane(noPageEffects);
        pageEffectsPane.setBorder(EMPTY_BORDER);
        pageEffectsPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * Builds the menu bar from the "menus" list, finds the file menu that gets the recent files
     * and drops the debug menu outside debug mode.
     */
    private JMenuBar createMenuBar() {
        JMenuBar menuBar = Util.createMenuBar(this, "menus");
        String fileLabel = Util.optMsg("menu.file.name");
        String debugLabel = Util.optMsg("menu.debug.name");
        for (int i = menuBar.getComponentCount() - 1; i >= 0; i--) {
            if (!(menuBar.getComponent(i) instanceof JMenu)) {
                continue;
            }
            // Util names each menu after its token; the label is compared as well.
            JMenu menu = (JMenu) menuBar.getComponent(i);
            if ("file".equals(menu.getName())
                || fileLabel != null && LabelInfo.parse(fileLabel).getText().equals(menu.getText())) {
                fileMenu = menu;
            } else if (!Util.isDebugMode() && ("debug".equals(menu.getName())
                       || debugLabel != null && LabelInfo.parse(debugLabel).getText().equals(menu.getText()))) {
                menuBar.remove(i);
            }
        }
        return menuBar;
    }

    /**
     * A tool bar of the actions listed at &lt;key&gt;.actions; Util gives its buttons this window's
     * status bar listener.
     */
    private JToolBar createToolBar(String key) {
        return Util.createToolBar(this, key, UIManager.getFont("Button.font"));
    }

    /**
     * Binds the element move actions to their keys wherever the focus is in the frame, when the
     * bundle defines them.
     */
    private void bindMoveKeys() {
        String[] keys = { "moveUp", "moveDown", "moveLeft", "moveRight" };
        for (int i = 0; i < keys.length; i++) {
            if (Util.optMsg("action." + keys[i] + ".action") == null) {
                continue;
            }
            Action action = getAction(keys[i]);
            KeyStroke keyStroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
            if (keyStroke != null) {
                getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, keys[i]);
                getRootPane().getActionMap().put(keys[i], action);
            }
        }
    }

    // ------------------------------------------------------------------ window state

    private void rememberNormalBounds() {
        if ((getExtendedState() & (MAXIMIZED_BOTH | ICONIFIED)) == 0 && isShowing()) {
            normalBounds = getBounds();
        }
    }

    /**
     * Applies the frame bounds and maximized state kept in the preferences.
     */
    private void loadWindowPreferences() {
        Rectangle bounds = fitToScreen(Preferences.getRectangle(Preferences.KEY_FRAME_BOUNDS));
        setBounds(bounds);
        normalBounds = bounds;
        if (Preferences.getBoolean(Preferences.KEY_FRAME_MAXIMIZED)) {
            setExtendedState(MAXIMIZED_BOTH);
        }
    }

    /**
     * Moves and shrinks the rectangle so that it lies on the screen.
     */
    private static Rectangle fitToScreen(Rectangle bounds) {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Rectangle result = new Rectangle(bounds);
        result.width = Math.max(200, Math.min(result.width, screen.width));
        result.height = Math.max(150, Math.min(result.height, screen.height));
        result.x = Math.max(screen.x, Math.min(result.x, screen.x + screen.width - result.width));
        result.y = Math.max(screen.y, Math.min(result.y, screen.y + screen.height - result.height));
        return result;
    }

    /**
     * Saves the window state: bounds, maximized, tabbed or desktop pages, grid and dock panel
     * sizes. Failures are printed only.
     */
    public void saveWindowPreferences() {
        try {
            boolean maximized = (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH;
            Preferences.setBoolean(Preferences.KEY_FRAME_MAXIMIZED, maximized);
            Rectangle bounds = maximized || (getExtendedState() & ICONIFIED) != 0 ? normalBounds : getBounds();
            if (bounds != null) {
                Preferences.setRectangle(Preferences.KEY_FRAME_BOUNDS, bounds);
            }
            Preferences.setBoolean(Preferences.KEY_PAGES_MAXIMIZED, pageContainer instanceof PageTabbedPane);
            Preferences.setBoolean(Preferences.KEY_GRID_VISIBLE, gridVisible);
            Preferences.setBoolean(Preferences.KEY_GRID_ENABLED, gridEnabled);
            Preferences.setInt(Preferences.KEY_GRID_SIZE, gridSize);
            mainPanel.saveState(PANEL_STATE_PREFIX);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the open site and its open pages (site-relative paths, desktop frame bounds and the
     * active one) so that the next start reopens them.
     */
    public void saveFilePreferences() {
        try {
            Site site = Site.getActiveSite();
            Preferences.setFile(Preferences.KEY_SITE_PATH,
                site != null && !site.isDummySite() ? site.getLocalPath() : null);
            Page[] pages = getOpenPages();
            int count = 0;
            int activeIndex = -1;
            for (int i = 0; i < pages.length; i++) {
                PageAsset asset = pages[i].getPageAsset();
                if (asset == null) {
                    continue;
                }
                Preferences.setDynamic(Preferences.OPEN_PAGE_PREFIX + count, asset.getRelativePath());
                if (pageContainer instanceof PageDesktopPane) {
                    Preferences.setDynamicRectangle(Preferences.OPEN_PAGE_BOUNDS_PREFIX + count,
                        ((PageDesktopPane) pageContainer).getPageBounds(pages[i]));
                } else {
                    Preferences.setDynamic(Preferences.OPEN_PAGE_BOUNDS_PREFIX + count, null);
                }
                if (pages[i] == activePage) {
                    activeIndex = count;
                }
                count++;
            }
            Preferences.setInt(Preferences.KEY_OPEN_PAGE_COUNT, count);
            Preferences.setInt(Preferences.KEY_ACTIVE_PAGE_INDEX, activeIndex);
        } catch (Exception e) {
            Util.reportException(e);
        }
    }

    /**
     * Closing the window goes through the exit action, which asks about unsaved work.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            getAction("exit").actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "exit"));
        } else {
            super.processWindowEvent(e);
        }
    }

    // ------------------------------------------------------------------ accessors

    /**
     * Returns this window's action for the key, created once from the bundle.
     */
    public Action getAction(String key) {
        return Util.getAction(this, key);
    }

    /** The dock panel in the middle of the frame. */
    /** The panel that shows the messages from the server. */
    public MessagePanel getMessagePanel() {
        return messagePanel;
    }

    public DockPanel getMainPanel() {
        return mainPanel;
    }

    public HelpPane getHelpPane() {
        return helpPane;
    }

    public SiteTree getSiteTree() {
        return siteTree;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    /** The main tool bar. */
    public JToolBar getToolBar() {
        return toolBar;
    }

    /**
     * The member name of the signed-in user, as stored at sign-in; empty when nobody signed in.
     */
    public String getMemberName() {
        return memberName();
    }

    private static String memberName() {
        String name = Preferences.get(Preferences.KEY_USERNAME);
        return name != null ? name : "";
    }

    /**
     * Values add-ons read as "system.&lt;name&gt;": memberName, version, siteName and the Java
     * system properties. The set is read-only.
     */
    public static PropertySet getSystemPropertySet() {
        return new PropertySet() {
            public Object getProperty(String key) {
                if (key == null) {
                    throw new NullPointerException();
                }
                if (key.equals("memberName")) {
                    return memberName();
                }
                if (key.equals("version")) {
                    return Util.msg("application.version");
                }
                if (key.equals("siteName")) {
                    Site site = Site.getActiveSite();
                    return site != null && site.getLocalPath() != null ? site.getLocalPath().getName() : "";
                }
                String value = System.getProperty(key);
                if (value == null) {
                    throw new UnsupportedPropertyException(key);
                }
                return value;
            }

            public void setProperty(String key, Object value) {
                if (key == null) {
                    throw new NullPointerException();
                }
                throw new ReadOnlyPropertyException(key);
            }
        };
    }

    // ------------------------------------------------------------------ status bar and cursor

    public void setStatusBarMessage(String message) {
        statusBar.setStatusMessage(message);
    }

    public void setStatusBarCoordinates(int x, int y) {
        statusBar.setCoordinates(x, y);
    }

    public void setStatusBarCoordinateBounds(int x, int y, int width, int height) {
        statusBar.setCoordinateBounds(x, y, width, height);
    }

    public void clearStatusBarCoordinates() {
        statusBar.clearCoordinates();
    }

    public MouseListener getStatusBarListener() {
        return statusBarListener;
    }

    /**
     * Starts one busy operation. The first one shows the wait cursor and blocks the mouse. May be
     * called from any thread.
     */
    public void waitCursorUp() {
        synchronized (this) {
            waitCount++;
        }
        runOnEventThread(new Runnable() {
            public void run() {
                updateWaitCursor();
            }
        });
    }

    /**
     * Ends one busy operation. The normal cursor returns when the last one has ended. May be
     * called from any thread.
     */
    public void waitCursorDown() {
        synchronized (this) {
            waitCount = Math.max(0, waitCount - 1);
        }
        runOnEventThread(new Runnable() {
            public void run() {
                updateWaitCursor();
            }
        });
    }

    /**
     * Shows or removes the busy glass pane to match the wait count.
     */
    private void updateWaitCursor() {
        int count;
        synchronized (this) {
            count = waitCount;
        }
        if (count > 0 && waitGlassPane == null) {
            oldGlassPane = getGlassPane();
            waitGlassPane = new JPanel();
            waitGlassPane.setOpaque(false);
            // A mouse listener makes the glass pane take the clicks while busy.
            waitGlassPane.addMouseListener(new MouseAdapter() {
            });
            setGlassPane(waitGlassPane);
            waitGlassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            waitGlassPane.setVisible(true);
        } else if (count == 0 && waitGlassPane != null) {
            waitGlassPane.setVisible(false);
            setGlassPane(oldGlassPane);
            oldGlassPane.setVisible(false);
            oldGlassPane = null;
            waitGlassPane = null;
        }
    }

    // ------------------------------------------------------------------ grid

    public int getGridSize() {
        return gridSize;
    }

    /**
     * Sets the grid spacing in pixels; pages repaint on the "gridSize" change.
     */
    public void setGridSize(int gridSize) {
        int old = this.gridSize;
        this.gridSize = Math.max(1, gridSize);
        Preferences.setInt(Preferences.KEY_GRID_SIZE, this.gridSize);
        firePropertyChange("gridSize", old, this.gridSize);
    }

    /** Whether elements snap to the grid. */
    public boolean isGridEnabled() {
        return gridEnabled;
    }

    public boolean isGridVisible() {
        return gridVisible;
    }

    /**
     * Shows or hides the grid. Elements snap to the grid while it is shown. Fires "gridVisible".
     */
    public void setGridVisible(boolean visible) {
        boolean old = gridVisible;
        gridVisible = visible;
        gridEnabled = visible;
        Preferences.setBoolean(Preferences.KEY_GRID_VISIBLE, visible);
        Preferences.setBoolean(Preferences.KEY_GRID_ENABLED, visible);
        firePropertyChange("gridVisible", old, visible);
    }

    // ------------------------------------------------------------------ pages

    /**
     * Adds the page and makes it active.
     */
    public void addPage(Page page) {
        addPage(page, true);
    }

    public void addPage(final Page page, final boolean activate) {
        onEventThreadAndWait(new Runnable() {
            public void run() {
                addPageNow(null, page, activate, false);
            }
        });
    }

    /**
     * Adds a page of the given site. Nothing is added when the site is null or closing.
     */
    public void addPage(final Site site, final Page page, final boolean activate) {
        onEventThreadAndWait(new Runnable() {
            public void run() {
                addPageNow(site, page, activate, true);
            }
        });
    }

    private void addPageNow(Site site, Page page, boolean activate, boolean checkSite) {
        if (page == null) {
            return;
        }
        if (Arrays.asList(getOpenPages()).contains(page)) {
            // Already open here: only brought to the front.
            if (activate) {
                setActivePage(page);
            }
            return;
        }
        if (checkSite) {
            if (!pageContainer.addPage(site, page, activate)) {
                return;
            }
        } else {
            pageContainer.addPage(page, activate);
        }
        // Edits made while the page was built or loaded are dropped, and from now on its edits
        // reach the undo history and mark it modified (as replacePage does for a new page).
        page.resetUndoManager();
        if (activate) {
            setActivePage(page);
        }
        PageAsset asset = page.getPageAsset();
        if (asset != null && asset.getLocalPath() != null && Site.getActiveSite() != null) {
            Preferences.addFileToArray(Preferences.KEY_RECENT_PAGES, RECENT_HISTORY_SIZE, asset.getLocalPath());
            updateRecentFilesMenu();
        }
        updatePreviewPane(PREVIEW_DELAY);
    }

    /**
     * Closes the page view without asking; ClosePageAction asks about unsaved changes first.
     */
    public void removePage(final Page page) {
        onEventThreadAndWait(new Runnable() {
            public void run() {
                if (page == null || !Arrays.asList(getOpenPages()).contains(page)) {
                    return;
                }
                if (page == activePage) {
                    // Reported while the page is still in the frame, so listeners can find the
                    // window from the old page.
                    activePage = null;
                    firePropertyChange(ACTIVE_PAGE_PROPERTY, page, null);
                    setActiveElementContainer(null);
                } else if (elementContainer != null
                           && SwingUtilities.isDescendingFrom((Component) elementContainer, page)) {
                    setActiveElementContainer(activePage);
                }
                pageContainer.removePage(page);
                if (activePage == null && pageContainer.getActivePage() != null) {
                    activePageChanged(pageContainer.getActivePage());
                }
                updatePreviewPane(PREVIEW_DELAY);
            }
        });
    }

    /**
     * Shows newPage where oldPage was.
     */
    public void replacePage(final Page oldPage, final Page newPage) {
        onEventThreadAndWait(new Runnable() {
            public void run() {
                pageContainer.replacePage(oldPage, newPage);
                if (activePage == oldPage) {
                    activePageChanged(pageContainer.getActivePage());
                }
                updatePreviewPane(PREVIEW_DELAY);
            }
        });
    }

    public Page[] getOpenPages() {
        return pageContainer != null ? pageContainer.getPages() : new Page[0];
    }

    public Page getActivePage() {
        return activePage;
    }

    /**
     * Brings the page to the front; it also becomes the active element container.
     */
    public void setActivePage(final Page page) {
        onEventThreadAndWait(new Runnable() {
            public void run() {
                if (page == null) {
                    return;
                }
                pageContainer.setActivePage(page);
                if (pageContainer.getActivePage() == page && activePage != page) {
                    activePageChanged(page);
                }
                if (activePage == page) {
                    setActiveElementContainer(page);
                }
            }
        });
    }

    /**
     * Takes over a new active page: page effects, element container, preview and the
     * ACTIVE_PAGE_PROPERTY change.
     */
    private void activePageChanged(Page newPage) {
        Page old = activePage;
        if (old == newPage) {
            return;
        }
        activePage = newPage;
        pageEffectsPane.setViewportView(newPage != null ? newPage.getPageEffectsPanel() : noPageEffects);
        firePropertyChange(ACTIVE_PAGE_PROPERTY, old, newPage);
        setActiveElementContainer(newPage);
        updatePreviewPane(PREVIEW_DELAY);
    }

    /**
     * Replaces the view that holds the pages (a PageTabbedPane or a PageDesktopPane) and moves
     * the open pages into it.
     */
    public void setPageContainer(final JComponent container) {
        onEventThreadAndWait(new Runnable() {
            public void run() {
                if (container == pageContainer) {
                    return;
                }
                PageContainer oldContainer = pageContainer;
                PageContainer newContainer = (PageContainer) container;
                Page[] pages = oldContainer != null ? oldContainer.getPages() : new Page[0];
                Page active = activePage;

                if (oldContainer != null) {
                    oldContainer.removePropertyChangeListener(pageContainerListener);
                }
                pageContainer = newContainer;
                newContainer.addPropertyChangeListener(pageContainerListener);
                mainPanel.setCenterComponent(container);
                for (int i = 0; i < pages.length; i++) {
                    newContainer.addPage(pages[i], false);
                }
                setMenuBarAccessory(newContainer.getMenuBarAccessory());
                mainPanel.revalidate();
                mainPanel.repaint();

                if (active != null) {
                    setActivePage(active);
                } else {
                    activePageChanged(newContainer.getActivePage());
                }
            }
        });
    }

    /**
     * Shows the page container's accessory at the right end of the menu bar.
     */
    private void setMenuBarAccessory(Component accessory) {
        JMenuBar menuBar = getJMenuBar();
        if (menuBarAccessory != null) {
            menuBar.remove(menuBarGlue);
            menuBar.remove(menuBarAccessory);
        }
        menuBarAccessory = accessory;
        if (accessory != null) {
            menuBar.add(menuBarGlue);
            menuBar.add(accessory);
        }
        menuBar.revalidate();
        menuBar.repaint();
    }

    public ElementContainer getActiveElementContainer() {
        return elementContainer;
    }

    /**
     * Makes the container active and selects the elements that hold it. Clearing while a page is
     * active is ignored: the page stays the active container. Fires "activeElementContainer".
     */
    public void setActiveElementContainer(ElementContainer elementContainer) {
        if (elementContainer == this.elementContainer) {
            return;
        }
        if (elementContainer == null && getActivePage() != null) {
            return;
        }
        if (elementContainer != null) {
            Element element = elementContainer instanceof Element ? (Element) elementContainer
                : (Element) SwingUtilities.getAncestorOfClass(Element.class, (Component) elementContainer);
            while (element != null) {
                if (!element.isSelected()) {
                    element.setSelected(true);
                }
                element = (Element) SwingUtilities.getAncestorOfClass(Element.class, element);
            }
        }
        ElementContainer old = this.elementContainer;
        this.elementContainer = elementContainer;
        if (old != null) {
            old.setActive(false);
            // Elements of the old container keep their selection only if they hold the new one.
            Element[] elements = old.getSelectedElements();
            for (int i = 0; elements != null && i < elements.length; i++) {
                if (elementContainer == null
                    || !SwingUtilities.isDescendingFrom((Component) elementContainer, elements[i])) {
                    elements[i].setSelected(false);
                }
            }
        }
        if (elementContainer != null) {
            elementContainer.setActive(true);
        }
        firePropertyChange("activeElementContainer", old, elementContainer);
    }

    /**
     * Rebuilds the preview of the selected asset, or of the active page when nothing is
     * selected, after the delay. Calls while one is queued are merged into it.
     */
    public void updatePreviewPane(final int delay) {
        runOnEventThread(new Runnable() {
            public void run() {
                if (!pending) {
                    pending = true;
                    Timer timer = new Timer(Math.max(0, delay), thumbnailActionListener);
                    timer.setRepeats(false);
                    timer.start();
                }
            }
        });
    }

    private void updateThumbnailState() {
        boolean showing = !mainPanel.isPanelMinimized(SwingConstants.EAST)
            && !mainPanel.getSidePanel(SwingConstants.EAST).getTitledPane(1).isMinimized();
        boolean wasShowing = updateThumbnails;
        updateThumbnails = showing;
        if (showing && !wasShowing) {
            updatePreviewPane(0);
        }
    }

    /**
     * The listener for drops of assets on the page area: dropped pages are opened.
     */
    public DropTargetListener createDropTargetListener() {
        return new FrameDropTargetListener(this);
    }

    // ------------------------------------------------------------------ assets

    /** The assets selected in the site tree. */
    public Asset[] getSelectedAssets() {
        return siteTree.getSelectedAssets();
    }

    public void renameSelectedAsset() {
        siteTree.renameSelectedAsset();
    }

    public void createFolder() {
        siteTree.createFolder();
    }

    // ------------------------------------------------------------------ site

    private void activeSiteChanged(Site site) {
        siteTree.setSite(site);
        if (site != null && site.getLocalPath() != null) {
            setTitle(Util.msg("application.title") + " - " + site.getLocalPath().getName());
            if (!site.isDummySite()) {
                Preferences.addFileToArray(Preferences.KEY_RECENT_SITES, RECENT_HISTORY_SIZE, site.getLocalPath());
            }
        } else {
            setTitle(Util.msg("application.title"));
        }
        if (helpPane != null) {
            helpPane.updateRecentSites();
        }
        updateRecentFilesMenu();
        updatePreviewPane(0);
        if (site != null && !site.isDummySite()) {
            offerAutoSaveRecovery(site);
        }
    }

    /**
     * Offers to recover autosaved pages that are newer than the saved ones, once the site has
     * finished opening.
     */
    private void offerAutoSaveRecovery(final Site site) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The site becomes active while its "Opening Site" wait dialog still shows; the
                // offer waits until that is gone.
                for (Window w : getOwnedWindows()) {
                    if (w instanceof PleaseWaitDialog && w.isShowing()) {
                        SwingUtilities.invokeLater(this);
                        return;
                    }
                }
                if (Site.getActiveSite() == site && site.getAutoSaveRecoverFiles().length > 0) {
                    AutoSaveRecoveryDialog.show(ApplicationFrame.this, site);
                }
            }
        });
    }

    /**
     * Opens the site at the path, closing the open site first (the user is asked).
     */
    public void openSite(final File file) {
        runOnEventThread(new Runnable() {
            public void run() {
                if (file == null) {
                    return;
                }
                Site active = Site.getActiveSite();
                if (active != null && file.equals(active.getLocalPath())) {
                    return;
                }
                if (!Site.isSite(file)) {
                    JOptionPane.showMessageDialog(ApplicationFrame.this, Util.msg("folder.not.site"),
                        Util.msg("error"), JOptionPane.ERROR_MESSAGE);
                    removeFromRecentSiteHistory(file);
                    return;
                }
                ((CloseSiteAction) getAction("closeSite")).closeSite(true, new Runnable() {
                    public void run() {
                        new Thread(THREAD_GROUP, "SiteOpener") {
                            public void run() {
                                try {
                                    Site.openSite(file, ApplicationFrame.this);
                                    Preferences.setFile(Preferences.KEY_SITE_PATH, file);
                                } catch (IllegalArgumentException e) {
                                    showMessage(Util.msg("folder.not.found", Util.getDisplayPath(file)),
                                        Util.msg("error"), JOptionPane.ERROR_MESSAGE);
                                } catch (IOException e) {
                                    Util.reportException(e);
                                }
                            }
                        }.start();
                    }
                });
            }
        });
    }

    /**
     * Whether a new site may be made at the path. If not, the user is told why and false is
     * returned.
     */
    public static boolean canCreateSite(File path) {
        String error = null;
        File canonical = null;
        if (path == null) {
            error = Util.msg("newSite.dir.not.valid");
        } else {
            try {
                canonical = path.getCanonicalFile();
            } catch (IOException e) {
                error = Util.msg("newSite.dir.not.valid");
            }
        }
        if (error == null) {
            String displayPath = Util.getDisplayPath(canonical);
            if (canonical.exists() && !canonical.isDirectory()) {
                error = Util.msg("newSite.dir.is.file", displayPath);
            } else if (Site.isSite(canonical)) {
                error = Util.msg("newSite.dir.is.site", displayPath);
            } else if (isInsideSite(canonical)) {
                error = Util.msg("newSite.dir.inside.site", displayPath);
            } else if (canonical.isDirectory() && Site.containsNestedSite(canonical)) {
                error = Util.msg("newSite.dir.contains.site", displayPath);
            } else {
                File existing = canonical;
                while (existing != null && !existing.exists()) {
                    existing = existing.getParentFile();
                }
                if (existing == null || !existing.canWrite()) {
                    error = Util.msg("newSite.dir.not.writable", displayPath);
                }
            }
        }
        if (error != null) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(), error, Util.msg("error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    private static boolean isInsideSite(File path) {
        for (File parent = path.getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (Site.isSite(parent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the action now if a site is open; otherwise asks the user to create or open one and
     * runs it once that site is open.
     */
    public void ensureSiteOpened(Window parent, Runnable action) {
        ensureSiteOpened(parent, action, null, action, Util.msg("no.site.message"), "context.no.site.open.warning");
    }

    /**
     * As {@link #ensureSiteOpened(Window, Runnable)}, with the message and help topic of the
     * question. The action is given the site before it runs.
     */
    public void ensureSiteOpened(final SiteRunnable action, Window parent, String message, String helpTopic) {
        Runnable withSite = new Runnable() {
            public void run() {
                action.setSite(Site.getActiveSite());
                action.run();
            }
        };
        ensureSiteOpened(parent, withSite, null, withSite, message, helpTopic);
    }

    /**
     * With a site open, runs openAction. Otherwise asks (message, with help on helpTopic) whether
     * to create a new site or open one; afterOpenAction runs once that site is open, and
     * cancelAction (may be null) when the user declines.
     */
    public void ensureSiteOpened(final Window parent, final Runnable openAction, final Runnable cancelAction,
                                 final Runnable afterOpenAction, final String message, final String helpTopic) {
        if (Site.getActiveSite() != null) {
            if (openAction != null) {
                openAction.run();
            }
            return;
        }
        runOnEventThread(new Runnable() {
            public void run() {
                OptionPaneButton createButton = new OptionPaneButton(Util.msg("site.create.new.long"));
                OptionPaneButton openButton = new OptionPaneButton(Util.msg("site.open.existing.long"));
                Object[] options = helpTopic != null
                    ? new Object[] { createButton, openButton, new OptionPaneButton(Util.msg("cancel")),
                                     new OptionPaneHelpButton(helpTopic) }
                    : new Object[] { createButton, openButton, new OptionPaneButton(Util.msg("cancel")) };
                int choice = JOptionPane.showOptionDialog(parent != null ? parent : ApplicationFrame.this,
                    message, Util.msg("warning"), JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, createButton);
                if (choice == 0) {
                    ((NewSiteAction) getAction("newSite")).newSiteSimple(afterOpenAction);
                } else if (choice == 1) {
                    ((OpenSiteAction) getAction("openSite")).openSite(afterOpenAction);
                } else if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });
    }

    /**
     * Runs afterAction (on the event thread) once the open pages are saved. If any page has
     * unsaved changes the user may save them all first, go on without saving, or cancel, in which
     * case afterAction does not run.
     */
    public void checkAllPagesSaved(Window parent, final Runnable afterAction) {
        final Page[] pages = getOpenPages();
        final List<Page> modified = new ArrayList<Page>();
        for (int i = 0; i < pages.length; i++) {
            if (pages[i].isModifiedSinceLastSave()) {
                modified.add(pages[i]);
            }
        }
        if (modified.isEmpty()) {
            runOnEventThread(afterAction);
            return;
        }
        int choice = JOptionPane.showConfirmDialog(parent != null ? parent : this,
            Util.msg("pages.modified.message", String.valueOf(modified.size())), Util.msg("warning"),
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            savePages(modified, 0, afterAction);
        } else if (choice == JOptionPane.NO_OPTION) {
            afterAction.run();
        }
    }

    /**
     * Saves the pages one after another from index, then runs afterAction. A failed save stops
     * the chain.
     */
    private void savePages(final List<Page> pages, final int index, final Runnable afterAction) {
        if (index >= pages.size()) {
            runOnEventThread(afterAction);
            return;
        }
        SavePageAction.savePage(this, pages.get(index), new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        savePages(pages, index + 1, afterAction);
                    }
                });
            }
        }, null);
    }

    /**
     * Whether the page file can be opened now: it must be a readable file, and if the free
     * memory looks too small for it the user decides. May be called from any thread.
     */
    public boolean checkPageLoad(File file) {
        if (file == null || !file.isFile() || !file.canRead()) {
            showMessage(Util.msg("page.load.not.found", file != null ? Util.getDisplayPath(file) : ""),
                Util.msg("error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        long needed = Math.max(MIN_PAGE_MEMORY, file.length() * PAGE_MEMORY_FACTOR);
        if (freeMemory() < needed) {
            System.gc();
        }
        if (freeMemory() < needed) {
            final String message = Util.msg("page.load.memory.warning", Util.getDisplayPath(file));
            final int[] answer = new int[] { JOptionPane.NO_OPTION };
            onEventThreadAndWait(new Runnable() {
                public void run() {
                    answer[0] = JOptionPane.showConfirmDialog(ApplicationFrame.this, message, Util.msg("warning"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                }
            });
            return answer[0] == JOptionPane.YES_OPTION;
        }
        return true;
    }

    private static long freeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * Whether the server can be reached (the address of "online.check.url", else
     * "server.filestore.url"). If not, the user is told. Blocks; call it off the event thread.
     */
    public boolean checkOnline(Component parent) {
        String address = Util.optMsg("online.check.url");
        if (address == null) {
            address = Util.msg("server.filestore.url");
        }
        try {
            URLConnection connection = new URL(address).openConnection();
            connection.setConnectTimeout(ONLINE_TIMEOUT);
            connection.setReadTimeout(ONLINE_TIMEOUT);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestMethod("HEAD");
                // Any answer at all means the server is reachable.
                http.getResponseCode();
                http.disconnect();
            } else {
                connection.connect();
            }
            return true;
        } catch (IOException e) {
            showMessage(parent, Util.msg("offline.message"), Util.msg("offline.title"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    // ------------------------------------------------------------------ recent files

    /**
     * Lists the recent pages of the active site at the end of the file menu (before Exit) and on
     * the help home page. May be called from any thread.
     */
    public void updateRecentFilesMenu() {
        runOnEventThread(new Runnable() {
            public void run() {
                rebuildRecentFilesMenu();
                if (helpPane != null) {
                    helpPane.updateRecentFiles();
                }
            }
        });
    }

    private void rebuildRecentFilesMenu() {
        if (fileMenu == null) {
            return;
        }
        for (int i = 0; i < recentFileItems.size(); i++) {
            fileMenu.remove(recentFileItems.get(i));
        }
        recentFileItems.clear();

        final Site site = Site.getActiveSite();
        File[] files = site != null ? Preferences.getFileArray(Preferences.KEY_RECENT_PAGES) : null;
        if (files == null) {
            return;
        }
        String sitePath = site.getLocalPath() != null ? site.getLocalPath().getPath() : "";
        int number = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i] == null) {
                continue;
            }
            final File file = files[i];
            String name = file.getPath();
            if (sitePath.length() > 0 && name.startsWith(sitePath)) {
                name = name.substring(sitePath.length());
                if (name.startsWith(File.separator)) {
                    name = name.substring(File.separator.length());
                }
            }
            number++;
            JMenuItem item = new JMenuItem(number + " " + name);
            if (number <= 9) {
                item.setMnemonic(KeyEvent.VK_0 + number);
            }
            item.setToolTipText(Util.getDisplayPath(file));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    openRecentFile(site, file);
                }
            });
            recentFileItems.add(item);
        }
        if (recentFileItems.isEmpty()) {
            return;
        }
        recentFileItems.add(0, new JPopupMenu.Separator());

        // The list goes before the separator that precedes Exit, or at the end without one.
        int index = fileMenu.getMenuComponentCount();
        Action exit = Util.optMsg("action.exit.action") != null ? getAction("exit") : null;
        for (int i = 0; i < fileMenu.getMenuComponentCount(); i++) {
            Component c = fileMenu.getMenuComponent(i);
            if (exit != null && c instanceof AbstractButton && ((AbstractButton) c).getAction() == exit) {
                index = i > 0 && fileMenu.getMenuComponent(i - 1) instanceof JPopupMenu.Separator ? i - 1 : i;
                break;
            }
        }
        for (int i = 0; i < recentFileItems.size(); i++) {
            fileMenu.add(recentFileItems.get(i), index + i);
        }
    }

    private void openRecentFile(final Site site, final File file) {
        if (!file.isFile()) {
            JOptionPane.showMessageDialog(this, Util.msg("recent.file.not.found", Util.getDisplayPath(file)),
                Util.msg("error"), JOptionPane.ERROR_MESSAGE);
            removeFromRecentFileHistory(file);
            return;
        }
        new SiteThread(site, THREAD_GROUP, "RecentFileOpener") {
            public void run() {
                try {
                    OpenPageAction.openPage(site, file);
                } catch (Exception ex) {
                    Util.reportException(ex);
                }
            }
        }.start();
    }

    /** Drops the page file from the active site's recent pages. */
    public void removeFromRecentFileHistory(File file) {
        if (file != null && Preferences.removeFileFromArray(Preferences.KEY_RECENT_PAGES, file)) {
            updateRecentFilesMenu();
        }
    }

    /** Follows a renamed page file in the active site's recent pages. */
    public void renameFileInRecentFileHistory(File oldFile, File newFile) {
        if (oldFile != null && Preferences.renameFileInArray(Preferences.KEY_RECENT_PAGES, oldFile, newFile)) {
            updateRecentFilesMenu();
        }
    }

    /** Drops the site folder from the recent sites. */
    public void removeFromRecentSiteHistory(File file) {
        if (file != null && Preferences.removeFileFromArray(Preferences.KEY_RECENT_SITES, file)) {
            runOnEventThread(new Runnable() {
                public void run() {
                    if (helpPane != null) {
                        helpPane.updateRecentSites();
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------ threads

    /**
     * Runs now on the event thread, or later on it from any other thread.
     */
    private static void runOnEventThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Runs on the event thread and waits for it.
     */
    private static void onEventThreadAndWait(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            Util.invokeAndWait(runnable);
        }
    }

    private void showMessage(String message, String title, int type) {
        showMessage(this, message, title, type);
    }

    /**
     * Shows a message on the event thread and waits until it is closed.
     */
    private void showMessage(final Component parent, final String message, final String title, final int type) {
        onEventThreadAndWait(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(parent != null ? parent : ApplicationFrame.this, message, title, type);
            }
        });
    }
}
