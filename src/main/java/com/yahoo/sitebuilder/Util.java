package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.AbstractAction;
import com.yahoo.sitebuilder.actions.BoldAction;
import com.yahoo.sitebuilder.actions.ToggleAction;
import com.yahoo.sitebuilder.dialogs.ExceptionDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextAttributeSupport;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.html.HTMLDocument;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.properties.InvalidPropertyValueException;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReadOnlyPropertyException;
import com.yahoo.sitebuilder.properties.UnsupportedPropertyException;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.undo.PropertySetEdit;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.help.SecondaryWindow;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;
import javax.swing.undo.UndoableEdit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import sun.awt.NullComponentPeer;

/**
 * Static helpers shared by the whole application: messages, actions and menus built from the
 * message bundle, window bookkeeping, error reporting, text, file, network and image utilities.
 */
public final class Util {

    /** Value of {@link #getOS()} on Windows. */
    public static final int OS_WINDOWS = 1;
    /** Value of {@link #getOS()} on Mac OS. */
    public static final int OS_MAC = 2;
    /** Value of {@link #getOS()} on every other system (Linux, other Unix). */
    public static final int OS_OTHER = 0;

    /** True when running as the template (Merlin) application; set with -Dsiteeditor.merlin=true. */
    public static boolean merlin = Boolean.getBoolean("siteeditor.merlin");

    /** Shared random source. */
    public static final Random random = new Random();

    /** Class path of the message bundle. */
    private static final String BUNDLE_PATH = "/resources/messages.properties";
    /** Class path folder holding the icon sets. */
    private static final String ICON_ROOT = "/resources/icons/";
    /** Icon set used when the look and feel names none. */
    private static final String DEFAULT_ICON_SET = "default";
    /** Bound used by {@link #createThumbnail(Image)}. */
    private static final int DEFAULT_THUMBNAIL_SIZE = 150;
    /** Widest an editor pane made by createEditorPane grows before its text wraps. */
    private static final int EDITOR_PANE_MAX_WIDTH = 480;
    /** Widest a text element made by createTextElementLink grows. */
    private static final int LINK_ELEMENT_MAX_WIDTH = 400;
    /** Font sizes offered by the size chooser. */
    private static final String[] FONT_SIZES = {
        "", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"
    };
    /** Java's logical font families, which a web browser does not know. */
    private static final List<String> LOGICAL_FONTS =
        Arrays.asList("Dialog", "DialogInput", "Monospaced", "SansSerif", "Serif");

    private Util() {
    }

    // ---------------------------------------------------------------------------------------
    // Messages
    // ---------------------------------------------------------------------------------------

    /** Loads the bundle once, on first use. */
    private static final class Bundle {
        static final Properties MESSAGES = load();

        private static Properties load() {
            Properties result = new Properties();
            InputStream in = Util.class.getResourceAsStream(BUNDLE_PATH);
            if (in == null) {
                System.err.println("message bundle not found: " + BUNDLE_PATH);
                return result;
            }
            try {
                result.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A system property of a message's name replaces it, so that the server addresses can
            // point at a server on another port of this machine.
            for (String key : result.stringPropertyNames()) {
                result.setProperty(key, System.getProperty(key, result.getProperty(key)));
            }
            return result;
        }
    }

    /**
     * Returns the raw message for the key.
     *
     * @throws MissingResourceException when the bundle has no such key
     */
    public static String msg(String key) {
        String value = optMsg(key);
        if (value == null) {
            throw new MissingResourceException("missing message: " + key, Util.class.getName(), key);
        }
        return value;
    }

    /** Formats the message with java.text.MessageFormat: {0} is the first argument, and so on. */
    public static String msg(String key, Object... args) {
        return MessageFormat.format(msg(key), args);
    }

    /** Returns the raw message, or null when the key (or the bundle entry) is missing. */
    public static String optMsg(String key) {
        return key == null ? null : Bundle.MESSAGES.getProperty(key);
    }

    /** The message parsed by {@link #parseColor}; a value that is no colour is an error. */
    public static Color msgColor(String key) {
        String value = msg(key);
        Color result = parseColor(value, null);
        if (result == null) {
            throw new IllegalArgumentException("message " + key + " is not a colour: " + value);
        }
        return result;
    }

    /** A read-only view of the bundle: every key is a property whose value is the raw message. */
    public static PropertySet getMessagePropertySet() {
        return MESSAGE_PROPERTY_SET;
    }

    private static final PropertySet MESSAGE_PROPERTY_SET = new PropertySet() {
        public Object getProperty(String key) {
            if (key == null) throw new NullPointerException();
            String value = optMsg(key);
            if (value == null) throw new UnsupportedPropertyException(key);
            return value;
        }

        public void setProperty(String key, Object value) {
            if (key == null) throw new NullPointerException();
            throw new ReadOnlyPropertyException(key);
        }
    };

    // ---------------------------------------------------------------------------------------
    // Actions, menus, tool bars and popups
    // ---------------------------------------------------------------------------------------

    /** Actions created per window, by key. */
    private static final Map<SiteBuilderWindow, Map<String, Action>> actions =
        new WeakHashMap<SiteBuilderWindow, Map<String, Action>>();
    /** Popup menus created per window, by list key. */
    private static final Map<SiteBuilderWindow, Map<String, JPopupMenu>> popupMenus =
        new WeakHashMap<SiteBuilderWindow, Map<String, JPopupMenu>>();
    private static final Map<SiteBuilderWindow, JComboBox> fontChoosers =
        new WeakHashMap<SiteBuilderWindow, JComboBox>();
    private static final Map<SiteBuilderWindow, JComboBox> sizeChoosers =
        new WeakHashMap<SiteBuilderWindow, JComboBox>();

    /**
     * Returns the window's action for the key, creating it on first use from
     * action.&lt;key&gt;.action = "class.Name [arg ...]" with the public constructor
     * (window, key, arg...). A null window means the application frame.
     */
    public static Action getAction(SiteBuilderWindow window, String key) {
        if (window == null && ApplicationFrame.isInitialized()) {
            window = ApplicationFrame.getInstance();
        }
        synchronized (actions) {
            Map<String, Action> map = actions.get(window);
            if (map != null && map.containsKey(key)) return map.get(key);
        }
        // Created outside the lock: an action's constructor may wait for the event thread, which
        // may itself be asking for actions.
        Action action = createAction(window, key);
        synchronized (actions) {
            Map<String, Action> map = actions.get(window);
            if (map == null) {
                map = new HashMap<String, Action>();
                actions.put(window, map);
            }
            Action existing = map.get(key);
            if (existing != null) return existing;
            map.put(key, action);
            return action;
        }
    }

    private static Action createAction(SiteBuilderWindow window, String key) {
        List<String> tokens = tokenize(msg("action." + key + ".action"), " \t");
        if (tokens.isEmpty()) throw new IllegalStateException("no class for action " + key);
        String[] args = tokens.subList(1, tokens.size()).toArray(new String[0]);
        try {
            Class<?> clazz = Class.forName(tokens.get(0));
            for (Constructor<?> c : clazz.getConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length != args.length + 2 || types[1] != String.class
                    || types[0].isPrimitive()
                    || (window != null && !types[0].isInstance(window))) {
                    continue;
                }
                Object[] values = new Object[types.length];
                values[0] = window;
                values[1] = key;
                boolean usable = true;
                for (int i = 0; i < args.length && usable; i++) {
                    values[i + 2] = convertArgument(args[i], types[i + 2]);
                    usable = values[i + 2] != null;
                }
                if (usable) return (Action) c.newInstance(values);
            }
            throw new IllegalStateException("no constructor (window, key" + (args.length > 0 ? ", "
                + args.length + " String(s)" : "") + ") in " + clazz.getName() + " for action " + key);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("cannot create action " + key, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create action " + key, e);
        }
    }

    /** Converts a constructor argument from the bundle; null when the type is not supported. */
    private static Object convertArgument(String arg, Class<?> type) {
        if (type == String.class || type == Object.class) return arg;
        if (type == int.class || type == Integer.class) return Integer.valueOf(arg);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(arg);
        return null;
    }

    /** Builds a menu bar from the list at listKey: each token m is the menu menu.&lt;m&gt;. */
    public static JMenuBar createMenuBar(SiteBuilderWindow window, String listKey) {
        JMenuBar result = new JMenuBar();
        for (String token : tokenize(msg(listKey), ", \t")) {
            result.add(createMenu(window, token));
        }
        return result;
    }

    /** A menu labelled menu.&lt;name&gt;.name holding menu.&lt;name&gt;.actions; its name is name. */
    private static JMenu createMenu(SiteBuilderWindow window, String name) {
        LabelInfo label = LabelInfo.parse(msg("menu." + name + ".name"));
        JMenu menu = new JMenu(label.getText());
        menu.setName(name);
        menu.setMnemonic(label.getMnemonic());
        menu.setDisplayedMnemonicIndex(label.getMnemonicIndex());
        for (String token : tokenize(msg("menu." + name + ".actions"), ", \t")) {
            if (token.equals("-")) {
                menu.addSeparator();
            } else if (token.startsWith("[")) {
                String sub = subMenuName(token);
                if (sub != null) menu.add(createMenu(window, sub));
            } else if (!token.startsWith("$")) {
                JMenuItem item = createMenuItem(window, token);
                if (item != null) menu.add(item);
            }
        }
        return menu;
    }

    /**
     * The sub-menu named by a "[name]" list token, or null for a "[$...]" marker (such as
     * "[$navbar]", which only the add-ons dialog reads).
     */
    private static String subMenuName(String token) {
        String name = token.endsWith("]") ? token.substring(1, token.length() - 1) : token.substring(1);
        return name.length() == 0 || name.startsWith("$") ? null : name;
    }

    /** Builds a popup menu from a list value (not a key): tokens as in menu lists. */
    public static JPopupMenu createPopupMenu(SiteBuilderWindow window, String list) {
        JPopupMenu result = new JPopupMenu();
        for (String token : tokenize(list, ", \t")) {
            if (token.equals("-")) {
                result.addSeparator();
            } else if (token.startsWith("[")) {
                String sub = subMenuName(token);
                if (sub != null) result.add(createMenu(window, sub));
            } else if (!token.startsWith("$")) {
                JMenuItem item = createMenuItem(window, token);
                if (item != null) result.add(item);
            }
        }
        return result;
    }

    /** The window's popup menu built from the list at listKey, created once per window. */
    public static JPopupMenu getPopupMenu(SiteBuilderWindow window, String listKey) {
        synchronized (popupMenus) {
            Map<String, JPopupMenu> map = popupMenus.get(window);
            if (map != null && map.containsKey(listKey)) return map.get(listKey);
        }
        // Built outside the lock, like actions (see getAction).
        JPopupMenu menu = createPopupMenu(window, msg(listKey));
        synchronized (popupMenus) {
            Map<String, JPopupMenu> map = popupMenus.get(window);
            if (map == null) {
                map = new HashMap<String, JPopupMenu>();
                popupMenus.put(window, map);
            }
            JPopupMenu existing = map.get(listKey);
            if (existing != null) return existing;
            map.put(listKey, menu);
            return menu;
        }
    }

    /**
     * Shows the window's popup menu from listKey when the popup trigger is pressed over the text
     * component. The component takes the focus first, so text actions work on it.
     */
    public static void attachPopupMenu(final SiteBuilderWindow window, final String listKey,
                                       final JTextComponent component) {
        component.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                maybeShow(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybeShow(e);
            }

            private void maybeShow(MouseEvent e) {
                if (e.isPopupTrigger() && component.isEnabled()) {
                    component.requestFocusInWindow();
                    getPopupMenu(window, listKey).show(component, e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Builds a tool bar from the list at key + ".actions". "$fontChooser" and "$sizeChooser" add
     * the window's choosers; a non-null font is used for the buttons' text and the choosers.
     */
    public static JToolBar createToolBar(SiteBuilderWindow window, String key, Font font) {
        JToolBar result = new JToolBar();
        result.setName(key);
        result.setFloatable(false);
        result.setRollover(true);
        MouseListener statusListener = getStatusBarListener(window);
        for (String token : tokenize(msg(key + ".actions"), ", \t")) {
            if (token.equals("-")) {
                result.addSeparator();
            } else if (token.equals("$fontChooser") || token.equals("$sizeChooser")) {
                JComboBox chooser = token.equals("$fontChooser")
                    ? getFontChooser(window) : getSizeChooser(window);
                if (font != null) chooser.setFont(font);
                chooser.setMaximumSize(chooser.getPreferredSize());
                if (token.equals("$sizeChooser")) result.add(Box.createHorizontalStrut(4));
                result.add(chooser);
            } else if (!token.startsWith("$") && !token.startsWith("[")) {
                AbstractButton button = createToolBarButton(window, token, font);
                if (button == null) continue;
                if (statusListener != null) button.addMouseListener(statusListener);
                result.add(button);
            }
        }
        return result;
    }

    private static AbstractButton createToolBarButton(SiteBuilderWindow window, String key, Font font) {
        Action action;
        try {
            action = getAction(window, key);
        } catch (RuntimeException e) {
            System.err.println("tool bar item " + key + " skipped: " + e);
            return null;
        }
        AbstractButton button = isToggle(action) ? new JToggleButton(action) : new JButton(action);
        if (isToggle(action)) bindToggle(button, (ToggleAction) action);
        if (action.getValue(Action.SMALL_ICON) != null) {
            button.setHideActionText(true);
        } else {
            Object shortName = action.getValue(AbstractAction.SHORT_NAME);
            if (shortName != null) button.setText(LabelInfo.parse((String) shortName).getText());
        }
        if (font != null) button.setFont(font);
        // Tool bar buttons never take the focus, so text being edited keeps its selection.
        button.setFocusable(false);
        button.setRequestFocusEnabled(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        return button;
    }

    /**
     * A menu item for the action: a check box (or radio button) item for toggle actions. Icons
     * show only while the look and feel sets MenuItem.displayIcon, with an empty 16x16 icon for
     * alignment when the action has none.
     */
    private static JMenuItem createMenuItem(SiteBuilderWindow window, String key) {
        Action action;
        try {
            action = getAction(window, key);
        } catch (RuntimeException e) {
            System.err.println("menu item " + key + " skipped: " + e);
            return null;
        }
        JMenuItem item;
        if (isToggle(action) && ((ToggleAction) action).getType() == ToggleAction.RADIO_BUTTON) {
            item = new JRadioButtonMenuItem(action);
        } else if (isToggle(action)) {
            item = new JCheckBoxMenuItem(action);
        } else {
            item = new JMenuItem(action);
        }
        if (isToggle(action)) bindToggle(item, (ToggleAction) action);
        applyMenuIcon(item);
        // A new look and feel installs a new UI delegate and may change MenuItem.displayIcon.
        item.addPropertyChangeListener("UI", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                applyMenuIcon((AbstractButton) e.getSource());
            }
        });
        Object index = action.getValue(AbstractAction.MNEMONIC_INDEX);
        if (index instanceof Integer) item.setDisplayedMnemonicIndex((Integer) index);
        item.setToolTipText(null);
        MouseListener statusListener = getStatusBarListener(window);
        if (statusListener != null) item.addMouseListener(statusListener);
        return item;
    }

    private static void applyMenuIcon(AbstractButton item) {
        Action action = item.getAction();
        if (action == null) return;
        if (UIManager.getBoolean("MenuItem.displayIcon")) {
            Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
            item.setIcon(icon != null ? icon : new EmptyIcon(16, 16));
        } else {
            item.setIcon(null);
        }
        item.setDisabledIcon(null);
    }

    /** The window's listener that shows a hovered item's description in its status bar. */
    private static MouseListener getStatusBarListener(SiteBuilderWindow window) {
        return window instanceof SiteBuilderAssetWindow
            ? ((SiteBuilderAssetWindow) window).getStatusBarListener() : null;
    }

    private static boolean isToggle(Action action) {
        return action instanceof ToggleAction;
    }

    /** Keeps the button's selected state equal to the toggle action's state. */
    private static void bindToggle(final AbstractButton button, final ToggleAction action) {
        final Runnable sync = new Runnable() {
            public void run() {
                button.setSelected(action.getState());
            }
        };
        sync.run();
        action.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                runInEventThread(sync);
            }
        });
        // A click toggles the button at once; the action may refuse, so look again afterwards.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(sync);
            }
        });
    }

    /** Restores every menu item after a global disable: items follow their action again. */
    public static void enableAllMenuItems(JMenuBar menuBar) {
        if (menuBar == null) return;
        for (MenuElement element : menuBar.getSubElements()) {
            enableMenuElement(element);
        }
    }

    private static void enableMenuElement(MenuElement element) {
        Component component = element.getComponent();
        if (component instanceof AbstractButton) {
            Action action = ((AbstractButton) component).getAction();
            component.setEnabled(action == null || action.isEnabled());
        } else {
            component.setEnabled(true);
        }
        for (MenuElement child : element.getSubElements()) {
            enableMenuElement(child);
        }
    }

    /** Restores every tool bar component after a global disable: buttons follow their action. */
    public static void enableAllToolBarItems(JToolBar toolBar) {
        if (toolBar == null) return;
        for (Component component : toolBar.getComponents()) {
            Action action = component instanceof AbstractButton
                ? ((AbstractButton) component).getAction() : null;
            component.setEnabled(action == null || action.isEnabled());
        }
    }

    /**
     * A combo box of the installed font families, headed by an empty entry (mixed selection).
     * With pageFonts, Java's logical families (Dialog, Serif, ...) are left out, since a web page
     * cannot use them.
     */
    public static JComboBox createFontChooser(boolean pageFonts) {
        JComboBox result = new JComboBox();
        result.addItem("");
        for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
            if (!pageFonts || !LOGICAL_FONTS.contains(family)) result.addItem(family);
        }
        return result;
    }

    /**
     * The window's font chooser for the text tool bar, created once. Choosing a family sets it on
     * the selected text elements of the active page, as one undoable edit; changes made by
     * BoldAction (which raises BoldAction.ignoreActionEvent) are not applied.
     */
    public static JComboBox getFontChooser(final SiteBuilderWindow window) {
        synchronized (fontChoosers) {
            JComboBox chooser = fontChoosers.get(window);
            if (chooser == null) {
                chooser = createFontChooser(true);
                chooser.setPrototypeDisplayValue("Times New Roman");
                final JComboBox finalChooser = chooser;
                chooser.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Object family = finalChooser.getSelectedItem();
                        if ("comboBoxChanged".equals(e.getActionCommand()) && !BoldAction.ignoreActionEvent
                            && family instanceof String && ((String) family).length() > 0) {
                            applyTextAttribute(window, (String) family, -1);
                        }
                    }
                });
                fontChoosers.put(window, chooser);
            }
            return chooser;
        }
    }

    /** The window's font size chooser (editable), created once; it works like the font chooser. */
    public static JComboBox getSizeChooser(final SiteBuilderWindow window) {
        synchronized (sizeChoosers) {
            JComboBox chooser = sizeChoosers.get(window);
            if (chooser == null) {
                chooser = new JComboBox(FONT_SIZES);
                chooser.setEditable(true);
                chooser.setPrototypeDisplayValue("000");
                final JComboBox finalChooser = chooser;
                chooser.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Object value = finalChooser.getSelectedItem();
                        if (!"comboBoxChanged".equals(e.getActionCommand()) || BoldAction.ignoreActionEvent
                            || value == null || value.toString().trim().length() == 0) {
                            return;
                        }
                        try {
                            int size = Integer.parseInt(value.toString().trim());
                            if (size > 0) {
                                applyTextAttribute(window, null, size);
                                return;
                            }
                        } catch (NumberFormatException ex) {
                            // handled below
                        }
                        Toolkit.getDefaultToolkit().beep();
                    }
                });
                sizeChoosers.put(window, chooser);
            }
            return chooser;
        }
    }

    /** Sets a font family (when non-null) or size (when positive) on the selected text elements. */
    private static void applyTextAttribute(SiteBuilderWindow window, String family, int size) {
        if (!(window instanceof SiteBuilderPageWindow)) return;
        SiteBuilderPageWindow pageWindow = (SiteBuilderPageWindow) window;
        Page page = pageWindow.getActivePage();
        ElementContainer container = pageWindow.getActiveElementContainer();
        if (page == null || container == null) return;
        List<Element> texts = new ArrayList<Element>();
        Element[] selected = container.getSelectedElements();
        for (int i = 0; selected != null && i < selected.length; i++) {
            if (selected[i].supportsTextAttributes() && selected[i] instanceof TextAttributeSupport) {
                texts.add(selected[i]);
            }
        }
        Element[] elements = texts.toArray(new Element[texts.size()]);
        if (elements.length == 0 || !Element.checkEditProperties(elements)) return;
        page.stopUndoListening();
        try {
            for (Element element : elements) {
                if (family != null) ((TextAttributeSupport) element).setFontFamily(family);
                if (size > 0) ((TextAttributeSupport) element).setFontSize(size);
            }
        } finally {
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }

    /**
     * Removes the key stroke's bindings from the component's three input maps. A binding that
     * comes from the look and feel's shared map is masked in the component's own map instead.
     */
    public static void removeKeyStroke(JComponent component, KeyStroke keyStroke) {
        int[] conditions = {
            JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
            JComponent.WHEN_IN_FOCUSED_WINDOW
        };
        for (int condition : conditions) {
            InputMap map = component.getInputMap(condition);
            if (map.get(keyStroke) != null) {
                map.remove(keyStroke);
                if (map.get(keyStroke) != null) map.put(keyStroke, "none");
            }
        }
    }

    /** GridBagConstraints anchor for a dialog's button row: trailing edge. */
    public static int getButtonAlignment() {
        return getOS() == OS_MAC ? GridBagConstraints.EAST : GridBagConstraints.LINE_END;
    }

    /** False with the native Mac look and feel, whose buttons keep their own margins. */
    public static boolean useButtonMargins() {
        return !(getOS() == OS_MAC && UIManager.getLookAndFeel() != null
                 && UIManager.getLookAndFeel().isNativeLookAndFeel());
    }

    // ---------------------------------------------------------------------------------------
    // Windows and threads
    // ---------------------------------------------------------------------------------------

    /** Registered windows, with the action key that closes each (null: a window-closing event). */
    private static final Map<Window, String> siteBuilderWindows = new WeakHashMap<Window, String>();

    /** Registers a window that closeAllSiteBuilderWindows closes with a window-closing event. */
    public static void registerSiteBuilderWindow(SiteBuilderWindow window) {
        registerSiteBuilderWindow(window, null);
    }

    /** Registers a window that closeAllSiteBuilderWindows closes by running its action closeKey. */
    public static void registerSiteBuilderWindow(SiteBuilderWindow window, String closeKey) {
        if (!(window instanceof Window)) {
            throw new IllegalArgumentException("not a window: " + window);
        }
        synchronized (siteBuilderWindows) {
            siteBuilderWindows.put((Window) window, closeKey);
        }
    }

    /**
     * Closes every registered window except the application frame (which is never registered for
     * this). Returns false as soon as one stays open, for example when its user cancels.
     */
    public static boolean closeAllSiteBuilderWindows() {
        final boolean[] result = { true };
        invokeAndWait(new Runnable() {
            public void run() {
                Map<Window, String> windows;
                synchronized (siteBuilderWindows) {
                    windows = new LinkedHashMap<Window, String>(siteBuilderWindows);
                }
                for (Map.Entry<Window, String> entry : windows.entrySet()) {
                    Window window = entry.getKey();
                    if (window.isShowing() && !(window instanceof ApplicationFrame)) {
                        String key = entry.getValue();
                        if (key != null) {
                            getAction((SiteBuilderWindow) window, key).actionPerformed(
                                new ActionEvent(window, ActionEvent.ACTION_PERFORMED, key));
                        } else {
                            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                        }
                        if (window.isShowing()) {
                            result[0] = false;
                            return;
                        }
                    }
                    if (!window.isShowing()) {
                        synchronized (siteBuilderWindows) {
                            siteBuilderWindows.remove(window);
                        }
                    }
                }
            }
        });
        return result[0];
    }

    /** The component itself or its nearest ancestor (through popup invokers and window owners)
     * that is a SiteBuilderWindow; null when there is none. */
    public static SiteBuilderWindow getSiteBuilderWindow(Component component) {
        Component c = component;
        while (c != null) {
            if (c instanceof SiteBuilderWindow) return (SiteBuilderWindow) c;
            c = c instanceof JPopupMenu ? ((JPopupMenu) c).getInvoker() : c.getParent();
        }
        return null;
    }

    /** The active window, else the application frame once it exists; a parent for dialogs. */
    public static Window getActiveWindow() {
        Window result = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // Focus leaves a closed window only later; a window no longer showing is no parent.
        if (result != null && !result.isShowing()) result = null;
        if (result == null && ApplicationFrame.isInitialized()) {
            result = ApplicationFrame.getInstance();
        }
        return result;
    }

    /** The outermost Page among the component and its ancestors (pages nest in tables). */
    public static Page getTopLevelPage(Component component) {
        Page result = null;
        for (Component c = component; c != null; c = c.getParent()) {
            if (c instanceof Page) result = (Page) c;
        }
        return result;
    }

    /** The outermost StoreProductElement among the component and its ancestors, or null. */
    public static StoreProductElement getTopLevelStoreProductElement(Component component) {
        StoreProductElement result = null;
        for (Component c = component; c != null; c = c.getParent()) {
            if (c instanceof StoreProductElement) result = (StoreProductElement) c;
        }
        return result;
    }

    /** True when Swing may touch the container from here: on the event thread, or before it is
     * displayable. Meant for assertions. */
    public static boolean threadSafe(Container container) {
        return SwingUtilities.isEventDispatchThread() || !container.isDisplayable();
    }

    /**
     * Runs the task on the event thread and waits for it; on the event thread it runs at once.
     * An exception thrown by the task is rethrown here (checked ones wrapped).
     */
    public static void invokeAndWait(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    /** Runs the task at once on the event thread, else queues it there. */
    public static void runInEventThread(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /** True when there is no display (java.awt.headless). */
    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    /**
     * Fits saved window bounds onto the screen they overlap most (another screen may be gone), or
     * centres the window at its current size when there are none.
     */
    public static Rectangle correctOutOfBounds(Rectangle bounds, Window window) {
        if (isHeadless()) {
            return bounds != null ? new Rectangle(bounds) : window.getBounds();
        }
        GraphicsConfiguration best = null;
        long bestArea = -1;
        if (bounds != null) {
            for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                GraphicsConfiguration gc = device.getDefaultConfiguration();
                Rectangle overlap = gc.getBounds().intersection(bounds);
                long area = overlap.isEmpty() ? 0 : (long) overlap.width * overlap.height;
                if (area > bestArea) {
                    best = gc;
                    bestArea = area;
                }
            }
        }
        if (best == null) {
            best = window.getGraphicsConfiguration() != null ? window.getGraphicsConfiguration()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        }
        Rectangle screen = best.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(best);
        screen = new Rectangle(screen.x + insets.left, screen.y + insets.top,
                               screen.width - insets.left - insets.right,
                               screen.height - insets.top - insets.bottom);
        Rectangle result;
        if (bounds == null) {
            Dimension size = window.getSize();
            if (size.width <= 0 || size.height <= 0) size = window.getPreferredSize();
            result = new Rectangle(screen.x + (screen.width - size.width) / 2,
                                   screen.y + (screen.height - size.height) / 2, size.width, size.height);
        } else {
            result = new Rectangle(bounds);
        }
        result.width = Math.min(result.width, screen.width);
        result.height = Math.min(result.height, screen.height);
        result.x = Math.max(screen.x, Math.min(result.x, screen.x + screen.width - result.width));
        result.y = Math.max(screen.y, Math.min(result.y, screen.y + screen.height - result.height));
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Dummy peers and drop targets
    // ---------------------------------------------------------------------------------------

    /** Marks the peers set by createDummyPeers, so real (lightweight) peers are never removed. */
    private static final class DummyPeer extends NullComponentPeer {
    }

    private static Field peerField;
    private static boolean peerFieldFailed;

    private static synchronized Field getPeerField() {
        if (peerField == null && !peerFieldFailed) {
            try {
                Field field = Component.class.getDeclaredField("peer");
                field.setAccessible(true);
                peerField = field;
            } catch (Exception e) {
                // Needs --add-opens java.desktop/java.awt=ALL-UNNAMED.
                peerFieldFailed = true;
                System.err.println("dummy peers unavailable: " + e);
            }
        }
        return peerField;
    }

    /**
     * Gives the component and every descendant without a peer a do-nothing peer, so it can be
     * laid out, measured and painted off screen while it is not displayable. Calls may repeat
     * (new children get peers too); removeDummyPeers undoes them all.
     */
    public static void createDummyPeers(JComponent component) {
        Field field = getPeerField();
        if (field != null) setDummyPeers(component, field);
    }

    private static void setDummyPeers(Component component, Field field) {
        try {
            if (!component.isDisplayable()) field.set(component, new DummyPeer());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setDummyPeers(child, field);
            }
        }
    }

    /**
     * Removes the peers set by createDummyPeers from the component and its descendants; a child
     * that got a real peer while its parent only had a dummy one is released as well. Calling it
     * again does nothing.
     */
    public static void removeDummyPeers(JComponent component) {
        Field field = getPeerField();
        if (field == null) return;
        clearDummyPeers(component, field);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                releaseOrphans(child);
            }
        }
    }

    private static void clearDummyPeers(Component component, Field field) {
        try {
            if (field.get(component) instanceof DummyPeer) field.set(component, null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                clearDummyPeers(child, field);
            }
        }
    }

    private static void releaseOrphans(Component component) {
        Container parent = component.getParent();
        if (component.isDisplayable() && parent != null && !parent.isDisplayable()) {
            component.removeNotify();
        } else if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                releaseOrphans(child);
            }
        }
    }

    /**
     * Removes the drop targets of the element's inner components (text fields install their
     * own), so drops reach the page. The look and feel reinstalls them, so call it after updateUI.
     */
    public static void removeDropTargets(Element element) {
        for (Component child : element.getComponents()) {
            removeDropTargetsFrom(child);
        }
    }

    private static void removeDropTargetsFrom(Component component) {
        if (component.getDropTarget() != null) component.setDropTarget(null);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                removeDropTargetsFrom(child);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Errors and version
    // ---------------------------------------------------------------------------------------

    /** Set while an error report dialog is up, so errors it causes are only printed. */
    private static volatile boolean reporting;

    /**
     * Prints the exception and shows the error report dialog, once the application frame is up
     * and a display exists. Reports raised while a report is showing are only printed.
     */
    public static void reportException(Throwable exception) {
        exception.printStackTrace();
        if (isHeadless() || !ApplicationFrame.isInitialized() || reporting) return;
        reporting = true;
        try {
            String text = exception.getLocalizedMessage() != null
                ? exception.getClass().getName() + ": " + exception.getLocalizedMessage()
                : exception.getClass().getName();
            ExceptionDialog.show(getActiveWindow(),
                msg("internal.error.message", htmlEncode(text)), exception, true);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            reporting = false;
        }
    }

    /** Logs a named point in the program's run, with the time and thread, to standard error. */
    public static void checkPoint(String message) {
        System.err.println(new Date() + " [" + Thread.currentThread().getName()
                           + "] checkpoint: " + message);
    }

    /** True when started with -Dsiteeditor.debug=true. */
    public static boolean isDebugMode() {
        return Boolean.getBoolean("siteeditor.debug");
    }

    /** Application title and version, e.g. for a page's generator meta tag. */
    public static String getVersionDescriptor() {
        return msg("application.title") + " " + msg("application.version");
    }

    /**
     * The "extra" part of a published page's header: the template application's code when
     * running as that application, else empty.
     */
    public static String getExtraVersionInformation() {
        return merlin ? msg("merlin.application.code") : "";
    }

    // ---------------------------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------------------------

    /** Replaces every occurrence of find in source with replace; a null source gives null. */
    public static String changestr(String find, String source, String replace) {
        if (source == null || find == null || find.length() == 0) return source;
        return source.replace(find, replace == null ? "" : replace);
    }

    /**
     * Escapes text for HTML: &amp;, &lt;, &gt; and &quot; become entities, characters above
     * ASCII become numeric references. Null gives null.
     */
    public static String htmlEncode(String text) {
        if (text == null) return null;
        StringBuilder result = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                default:
                    if (c > 126) {
                        int codePoint = text.codePointAt(i);
                        result.append("&#").append(codePoint).append(';');
                        i += Character.charCount(codePoint) - 1;
                    } else {
                        result.append(c);
                    }
            }
        }
        return result.toString();
    }

    /**
     * Replaces named and numeric entities, as in an attribute value (HTMLDocument.decode);
     * unknown ones stay.
     */
    public static String htmlDecode(String text) {
        return text == null ? null : HTMLDocument.decode(text, false);
    }

    /** The colour as six upper-case hex digits, without '#': "FF8000". */
    public static String hexSix(Color color) {
        return String.format("%06X", color.getRGB() & 0xFFFFFF);
    }

    private static final Map<String, Color> COLOR_NAMES = new HashMap<String, Color>();

    static {
        Object[][] names = {
            { "black", 0x000000 }, { "silver", 0xC0C0C0 }, { "gray", 0x808080 }, { "grey", 0x808080 },
            { "white", 0xFFFFFF }, { "maroon", 0x800000 }, { "red", 0xFF0000 }, { "purple", 0x800080 },
            { "fuchsia", 0xFF00FF }, { "magenta", 0xFF00FF }, { "green", 0x008000 }, { "lime", 0x00FF00 },
            { "olive", 0x808000 }, { "yellow", 0xFFFF00 }, { "navy", 0x000080 }, { "blue", 0x0000FF },
            { "teal", 0x008080 }, { "aqua", 0x00FFFF }, { "cyan", 0x00FFFF }, { "orange", 0xFFA500 },
            { "pink", 0xFFC0CB }, { "darkgray", 0xA9A9A9 }, { "lightgray", 0xD3D3D3 }
        };
        for (Object[] name : names) {
            COLOR_NAMES.put((String) name[0], new Color((Integer) name[1]));
        }
    }

    /**
     * Parses "#rrggbb", "rrggbb", "#rgb", "r,g,b" or a colour name ("white"); anything else,
     * null included, gives the default.
     */
    public static Color parseColor(String text, Color defaultColor) {
        if (text == null) return defaultColor;
        String s = text.trim();
        Color named = COLOR_NAMES.get(s.toLowerCase());
        if (named != null) return named;
        try {
            if (s.indexOf(',') >= 0) {
                int[] rgb = toIntArray(s);
                return rgb != null && rgb.length == 3 ? new Color(rgb[0], rgb[1], rgb[2]) : defaultColor;
            }
            if (s.startsWith("#")) s = s.substring(1);
            if (s.length() == 3) {
                s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
            }
            if (s.length() == 6) return new Color(Integer.parseInt(s, 16));
        } catch (IllegalArgumentException e) {
            // NumberFormatException included: not a colour
        }
        return defaultColor;
    }

    /**
     * Parses "top,left,bottom,right" (Insets order), "vertical,horizontal" or one value for all
     * sides. Null, empty or malformed text gives null.
     */
    public static Insets parseInsets(String text) {
        try {
            int[] v = toIntArray(text);
            if (v == null) return null;
            switch (v.length) {
                case 1: return new Insets(v[0], v[0], v[0], v[0]);
                case 2: return new Insets(v[0], v[1], v[0], v[1]);
                case 4: return new Insets(v[0], v[1], v[2], v[3]);
                default: return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads a boolean property value: true/yes/on/1 or false/no/off/0 (any case); null or empty
     * is false.
     *
     * @throws InvalidPropertyValueException for anything else
     */
    public static Boolean parseBooleanProperty(String key, String value) {
        if (value == null || value.trim().length() == 0) return Boolean.FALSE;
        String v = value.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) return Boolean.TRUE;
        if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) return Boolean.FALSE;
        throw new InvalidPropertyValueException(key, value);
    }

    /**
     * Parses integers separated by commas and/or white space: "10, 10, 620, 440". Null or blank
     * text gives null.
     *
     * @throws NumberFormatException when a token is not an integer
     */
    public static int[] toIntArray(String text) {
        if (text == null) return null;
        List<String> tokens = tokenize(text, ", \t\r\n");
        if (tokens.isEmpty()) return null;
        int[] result = new int[tokens.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(tokens.get(i));
        }
        return result;
    }

    /** Splits on commas and white space, dropping empty tokens: ".jpg, .jpeg" gives two. */
    public static String[] toStringArray(String text) {
        return text == null ? new String[0] : tokenize(text, ", \t\r\n").toArray(new String[0]);
    }

    /** Splits text into tokens at any of the delimiter characters. */
    private static List<String> tokenize(String text, String delimiters) {
        List<String> result = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(text, delimiters);
        while (st.hasMoreTokens()) {
            result.add(st.nextToken());
        }
        return result;
    }

    /** Reads paths joined by the platform path separator (as toFileArrayString writes); null gives null. */
    public static File[] toFileArray(String text) {
        if (text == null) return null;
        List<File> result = new ArrayList<File>();
        for (String path : text.split(Pattern.quote(File.pathSeparator))) {
            if (path.length() > 0) result.add(new File(path));
        }
        return result.toArray(new File[result.size()]);
    }

    /** Joins the paths with the platform path separator, skipping null entries. */
    public static String toFileArrayString(File[] files) {
        if (files == null) return null;
        StringBuilder result = new StringBuilder();
        for (File file : files) {
            if (file == null) continue;
            if (result.length() > 0) result.append(File.pathSeparator);
            result.append(file.getPath());
        }
        return result.toString();
    }

    /**
     * True for a usable file name on any platform and in a web address: not empty, not "." or
     * "..", no path or reserved characters (\ / : * ? " &lt; &gt; | # %), no control characters,
     * no trailing dot or space, at most 255 characters.
     */
    public static boolean isFilenameValid(String name) {
        if (name == null || name.trim().length() == 0 || name.length() > 255) return false;
        if (name.equals(".") || name.equals("..") || name.endsWith(".") || name.endsWith(" ")) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 32 || c == 127 || "\\/:*?\"<>|#%".indexOf(c) >= 0) return false;
        }
        return true;
    }

    /** The file's absolute path as shown to the user; null gives "". */
    public static String getDisplayPath(File file) {
        return file == null ? "" : file.getAbsoluteFile().toPath().normalize().toString();
    }

    /** The extension with its dot (".html"), or "" when the name has none. */
    public static String getExtension(File file) {
        return extensionOf(file.getName());
    }

    /** The extension with its dot (".html"), or "" when the name has none. */
    public static String getExtension(ServerFile file) {
        return extensionOf(file.getName());
    }

    private static String extensionOf(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    /** The file name without its extension: "photo" for "photo.jpg". */
    public static String getSimpleName(File file) {
        String name = file.getName();
        return name.substring(0, name.length() - extensionOf(name).length());
    }

    // ---------------------------------------------------------------------------------------
    // Files, streams and network
    // ---------------------------------------------------------------------------------------

    /** Reads the rest of the reader; the reader is not closed. */
    public static String readFully(Reader reader) throws IOException {
        StringBuilder result = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) != -1;) {
            result.append(buffer, 0, n);
        }
        return result.toString();
    }

    /** Reads the rest of the stream; the stream is not closed. */
    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        send(in, result);
        return result.toByteArray();
    }

    /** Closes a stream or socket, ignoring errors; null is skipped. */
    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    /** Copies the rest of the input to the output and flushes it; neither is closed. */
    public static void send(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * Reads java.util.Properties text into a map that keeps the file's order. The stream is not
     * closed (it may be one entry of a zip stream).
     */
    public static Map<String, String> loadProperties(InputStream in) throws IOException {
        final Map<String, String> result = new LinkedHashMap<String, String>();
        Properties reader = new Properties() {
            public synchronized Object put(Object key, Object value) {
                return result.put((String) key, (String) value);
            }
        };
        reader.load(in);
        return result;
    }

    /** Writes the map as java.util.Properties text, sorted by key, without a date comment. */
    public static void storeProperties(Map map, OutputStream out) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Iterator i = new TreeMap(map).entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            text.append(escapeProperty(String.valueOf(entry.getKey()), true)).append('=')
                .append(escapeProperty(entry.getValue() == null ? "" : String.valueOf(entry.getValue()), false))
                .append('\n');
        }
        out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String escapeProperty(String s, boolean key) {
        StringBuilder result = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': result.append("\\\\"); break;
                case '\t': result.append("\\t"); break;
                case '\n': result.append("\\n"); break;
                case '\r': result.append("\\r"); break;
                case '\f': result.append("\\f"); break;
                case ' ':
                    result.append(key || i == 0 ? "\\ " : " ");
                    break;
                case '=': case ':': case '#': case '!':
                    result.append('\\').append(c);
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        result.append(String.format("\\u%04X", (int) c));
                    } else {
                        result.append(c);
                    }
            }
        }
        return result.toString();
    }

    /** Cookies of the signed-in session (a Cookie header value), kept in memory only. */
    private static volatile String cookies;

    /** The session cookies, or null when nobody is signed in. */
    public static String getCookies() {
        return cookies;
    }

    /** Sets (null: clears) the session cookies sent with server requests. */
    public static void setCookies(String value) {
        cookies = value;
    }

    /**
     * Opens a location: "resource:/path" reads the class path, a URL is opened (HTTP requests
     * carry the session cookies), and anything else is a file path. Null when nothing is found
     * there.
     *
     * @throws UncheckedIOException when the location exists but cannot be read
     */
    public static InputStream loadURL(String location) {
        if (location.startsWith("resource:")) {
            String path = location.substring("resource:".length());
            return Util.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
        }
        URL url;
        try {
            url = new URL(location.startsWith("jar:file:") ? normalizeJarURL(location) : location);
        } catch (MalformedURLException e) {
            File file = new File(location);
            if (!file.isFile()) return null;
            url = fileToURL(file);
        }
        try {
            URLConnection connection = url.openConnection();
            String value = cookies;
            if (value != null && url.getProtocol().startsWith("http")) {
                connection.setRequestProperty("Cookie", value);
            }
            return connection.getInputStream();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file as a file: URL, with reserved characters escaped. */
    public static URL fileToURL(File file) {
        try {
            return file.getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(file.toString(), e);
        }
    }

    /** The file as a file: URL string. */
    public static String fileToURLString(File file) {
        return fileToURL(file).toString();
    }

    /** The file named by a file: URL, escaped or not. */
    public static File URLtoFile(String url) {
        try {
            URI uri = new URI(escapeURL(url));
            if (uri.getAuthority() == null) return new File(uri);
        } catch (URISyntaxException e) {
            // decoded by hand below
        } catch (IllegalArgumentException e) {
            // decoded by hand below
        }
        String path = url.startsWith("file:") ? url.substring("file:".length()) : url;
        while (path.startsWith("//")) path = path.substring(1);
        try {
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return new File(path);
    }

    /**
     * Makes a jar: (or any) URL string parseable: backslashes become slashes, and spaces and
     * other characters a URL cannot hold are %-escaped. Existing escapes are kept.
     */
    public static String normalizeJarURL(String url) {
        return escapeURL(url.replace('\\', '/'));
    }

    private static String escapeURL(String url) {
        StringBuilder result = new StringBuilder(url.length() + 16);
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            boolean escape = b > 126 || b <= 32 || "\"<>\\^`{|}".indexOf(b) >= 0
                || (b == '%' && !(i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])));
            if (escape) {
                result.append(String.format("%%%02X", b));
            } else {
                result.append((char) b);
            }
        }
        return result.toString();
    }

    private static boolean isHex(byte b) {
        return Character.digit((char) b, 16) >= 0;
    }

    /** All files (not folders) below the folder, recursively; null when it is not a readable folder. */
    public static File[] recursiveFileList(File folder) {
        if (folder == null || folder.listFiles() == null) return null;
        List<File> result = new ArrayList<File>();
        collectFiles(folder, result);
        return result.toArray(new File[result.size()]);
    }

    private static void collectFiles(File folder, List<File> result) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, result);
            } else {
                result.add(child);
            }
        }
    }

    /** The per-user folder for preferences and other files: ~/.siteeditor, created on demand. */
    public static File getHomeDirectory() {
        File result = new File(System.getProperty("user.home"), ".siteeditor");
        if (!result.isDirectory()) result.mkdirs();
        return result;
    }

    /** The folder where new sites go by default: ~/&lt;sites.folder.name&gt;, created on demand. */
    public static File getDefaultSiteDirectory() {
        File result = new File(System.getProperty("user.home"), msg("sites.folder.name"));
        if (!result.isDirectory()) result.mkdirs();
        return result;
    }

    /** The application's jar (or class folder when run from classes); null when unknown. */
    public static File getSiteBuilderJARPath() {
        try {
            return new File(Util.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A namespace-unaware DOM builder that never fetches external DTDs or entities and reports
     * malformed input by throwing.
     */
    public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        builder.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXParseException {
                throw e;
            }
        });
        return builder;
    }

    /**
     * Opens the URL in the web browser, on a thread of its own: the command named by
     * -Dsiteeditor.browser when set, else the desktop's browser, else the platform's opener.
     */
    public static void showDocument(final URL url) {
        Thread thread = new Thread("ShowDocument") {
            public void run() {
                try {
                    String command = System.getProperty("siteeditor.browser");
                    if (command == null && Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(url.toURI());
                        return;
                    }
                    String[] commandLine;
                    if (command != null) {
                        commandLine = new String[] { command, url.toString() };
                    } else if (getOS() == OS_WINDOWS) {
                        commandLine = new String[] { "rundll32", "url.dll,FileProtocolHandler", url.toString() };
                    } else if (getOS() == OS_MAC) {
                        commandLine = new String[] { "open", url.toString() };
                    } else {
                        commandLine = new String[] { "xdg-open", url.toString() };
                    }
                    new ProcessBuilder(commandLine).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                } catch (Exception e) {
                    reportException(e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** Shows the help topic in a separate help window, usable while the invoker's dialog is modal. */
    public static void showHelpSecondaryWindow(Component invoker, String topic) {
        try {
            SecondaryWindow window = (SecondaryWindow) SecondaryWindow.getPresentation(
                ApplicationFrame.getHelpSet(), null);
            window.setActivationObject(invoker);
            window.setCurrentID(topic);
            window.setDisplayed(true);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /** {@link #showUpsellMessage(String, String, int)} as an information message. */
    public static void showUpsellMessage(String title, String message) {
        showUpsellMessage(title, message, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Tells the user that the account lacks a paid service, with a button that opens the upgrade
     * page (upsell.url) in the browser. It only informs: nothing is unlocked.
     */
    public static void showUpsellMessage(final String title, final String message, final int messageType) {
        invokeAndWait(new Runnable() {
            public void run() {
                OptionPaneButton upgrade = new OptionPaneButton(msg("upsell.upgrade"));
                Object[] options = { upgrade, new OptionPaneButton(msg("close")) };
                JOptionPane pane = new JOptionPane(createEditorPane(message), messageType,
                                                   JOptionPane.DEFAULT_OPTION, null, options, upgrade);
                pane.createDialog(getActiveWindow(), title).setVisible(true);
                if (pane.getValue() == upgrade) {
                    try {
                        showDocument(new URL(msg("upsell.url")));
                    } catch (MalformedURLException e) {
                        reportException(e);
                    }
                }
            }
        });
    }

    /** A modal colour chooser; null when cancelled. */
    public static Color showColorChooser(Component parent, String title, Color initial) {
        return JColorChooser.showDialog(parent, title, initial);
    }

    /** The operating system: OS_WINDOWS, OS_MAC or OS_OTHER. */
    public static int getOS() {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.startsWith("windows")) return OS_WINDOWS;
        if (name.startsWith("mac")) return OS_MAC;
        return OS_OTHER;
    }

    /**
     * A read-only HTML pane that looks like a label (Label.font unless a font is given). Links
     * open in the browser; text wider than 480 pixels wraps.
     */
    public static JComponent createEditorPane(String html) {
        return createEditorPane(html, null, null);
    }

    /** As {@link #createEditorPane(String)}, with the given font (null: Label.font). */
    public static JEditorPane createEditorPane(String html, Font font) {
        return createEditorPane(html, font, null);
    }

    /** As {@link #createEditorPane(String)}; a non-null listener handles the links instead. */
    public static JEditorPane createEditorPane(String html, Font font, HyperlinkListener listener) {
        String text = html == null ? "" : html;
        if (!text.trim().toLowerCase().startsWith("<html")) text = "<html><body>" + text + "</body></html>";
        final JEditorPane pane = new JEditorPane("text/html", text);
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setFont(font != null ? font : UIManager.getFont("Label.font"));
        pane.setForeground(UIManager.getColor("Label.foreground"));
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setBorder(null);
        pane.setFocusable(false);
        pane.addHyperlinkListener(listener != null ? listener : new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                    showDocument(e.getURL());
                }
            }
        });
        // The document takes the style changes above on the event thread, where they are queued
        // now: the pane is measured there after them, so that a caller on another thread that lays
        // it out later does not wait on them while it holds the tree lock.
        invokeAndWait(new Runnable() {
            public void run() {
                Dimension preferred = pane.getPreferredSize();
                if (preferred.width > EDITOR_PANE_MAX_WIDTH) {
                    View root = pane.getUI().getRootView(pane);
                    root.setSize(EDITOR_PANE_MAX_WIDTH, Integer.MAX_VALUE);
                    Insets insets = pane.getInsets();
                    pane.setPreferredSize(new Dimension(EDITOR_PANE_MAX_WIDTH + insets.left + insets.right,
                        (int) Math.ceil(root.getPreferredSpan(View.Y_AXIS)) + insets.top + insets.bottom));
                }
            }
        });
        return pane;
    }

    // ---------------------------------------------------------------------------------------
    // Images
    // ---------------------------------------------------------------------------------------

    private static final Map<String, Icon> icons = new ConcurrentHashMap<String, Icon>();
    private static final Component TRACKER_COMPONENT = new JLabel();

    /** The icon at the path in the current icon set; null for a null path or a missing file. */
    public static Icon getIcon(String path) {
        return getIcon(path, null);
    }

    /**
     * The icon /resources/icons/&lt;iconSet&gt;/&lt;path&gt; from the class path (null iconSet:
     * UIManager's SiteBuilder.iconSet, else "default"); null for a null path or a missing file.
     */
    public static Icon getIcon(String path, String iconSet) {
        if (path == null) return null;
        URL url = Util.class.getResource(ICON_ROOT + (iconSet != null ? iconSet : getIconSet()) + "/" + path);
        if (url == null) return null;
        String key = url.toString();
        Icon result = icons.get(key);
        if (result == null) {
            result = new ImageIcon(url);
            icons.put(key, result);
        }
        return result;
    }

    private static String getIconSet() {
        String set = UIManager.getString("SiteBuilder.iconSet");
        return set != null ? set : DEFAULT_ICON_SET;
    }

    /**
     * A loaded image: "resource:/x" and "/x" are class path paths, a URL is read from there, and
     * any other path is an icon path in the current set. Null when it cannot be found.
     */
    public static Image getImage(String path) {
        if (path == null) return null;
        URL url;
        if (path.startsWith("resource:")) {
            String p = path.substring("resource:".length());
            url = Util.class.getResource(p.startsWith("/") ? p : "/" + p);
        } else if (path.startsWith("/")) {
            url = Util.class.getResource(path);
        } else if (path.indexOf(':') > 1) {
            try {
                url = new URL(path);
            } catch (MalformedURLException e) {
                url = null;
            }
        } else {
            url = Util.class.getResource(ICON_ROOT + getIconSet() + "/" + path);
        }
        if (url == null) return null;
        ImageIcon icon = new ImageIcon(url);
        return icon.getImageLoadStatus() == MediaTracker.COMPLETE ? icon.getImage() : null;
    }

    /** Blocks until the image has loaded (or failed to). */
    public static void waitFor(Image image) {
        if (image == null || image instanceof BufferedImage) return;
        MediaTracker tracker = new MediaTracker(TRACKER_COMPONENT);
        tracker.addImage(image, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            tracker.removeImage(image, 0);
        }
    }

    /**
     * The image as a BufferedImage: itself when it is one, else an ARGB copy.
     *
     * @throws IllegalArgumentException when the image could not be loaded
     */
    public static BufferedImage createBufferedImage(Image image) {
        if (image instanceof BufferedImage) return (BufferedImage) image;
        waitFor(image);
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("image not loaded");
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }

    /** A thumbnail no larger than 150x150; see {@link #createThumbnail(Image, int, int)}. */
    public static Image createThumbnail(Image image) {
        return createThumbnail(image, DEFAULT_THUMBNAIL_SIZE, DEFAULT_THUMBNAIL_SIZE);
    }

    /** The image scaled down, keeping its proportions, to fit the box; a fitting image is returned as is. */
    public static Image createThumbnail(Image image, int maxWidth, int maxHeight) {
        waitFor(image);
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        Dimension size = computeThumbnailSize(width, height, maxWidth, maxHeight);
        if (size.width == width && size.height == height) return image;
        if (size.width <= 0 || size.height <= 0) return image;
        return highQualityScale(createBufferedImage(image), size.width, size.height);
    }

    /**
     * The size of a width x height image scaled down, keeping its proportions, to fit
     * maxWidth x maxHeight (never up, never below one pixel): 400x200 in 100x100 gives 100x50.
     */
    public static Dimension computeThumbnailSize(int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0) return new Dimension(Math.max(width, 0), Math.max(height, 0));
        if (width <= maxWidth && height <= maxHeight) return new Dimension(width, height);
        double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
        return new Dimension(Math.max(1, (int) Math.round(width * scale)),
                             Math.max(1, (int) Math.round(height * scale)));
    }

    /**
     * The image scaled to exactly width x height: itself when it already has that size, else a
     * new BufferedImage (smooth: bilinear steps, else nearest neighbour).
     */
    public static Image scale(Image image, int width, int height, boolean smooth) {
        waitFor(image);
        if (width <= 0 || height <= 0
            || (image.getWidth(null) == width && image.getHeight(null) == height)) {
            return image;
        }
        BufferedImage source = createBufferedImage(image);
        if (smooth) return highQualityScale(source, width, height);
        return drawScaled(source, width, height, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    /**
     * Scales to exactly width x height in halving steps with bicubic filtering, which keeps thin
     * lines when shrinking a lot.
     */
    public static BufferedImage highQualityScale(BufferedImage image, int width, int height) {
        BufferedImage result = image;
        int w = image.getWidth();
        int h = image.getHeight();
        do {
            w = w / 2 >= width ? w / 2 : width;
            h = h / 2 >= height ? h / 2 : height;
            result = drawScaled(result, w, h, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        } while (w != width || h != height);
        return result;
    }

    private static BufferedImage drawScaled(BufferedImage source, int width, int height, Object interpolation) {
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return result;
    }

    /**
     * Writes the image in the ImageIO format ("jpeg", "png", "gif", ...). Formats without
     * transparency get the image on a white background.
     *
     * @throws IOException when writing fails or no writer handles the format
     */
    public static void writeImage(BufferedImage image, String format, File file) throws IOException {
        if (!ImageIO.write(prepareForFormat(image, format), format, file)) {
            throw new IOException("no image writer for " + format + ": " + file);
        }
    }

    /** As {@link #writeImage(BufferedImage, String, File)}, to an image stream (not closed). */
    public static void writeImage(BufferedImage image, String format, ImageOutputStream out) throws IOException {
        if (!ImageIO.write(prepareForFormat(image, format), format, out)) {
            throw new IOException("no image writer for " + format);
        }
    }

    private static BufferedImage prepareForFormat(BufferedImage image, String format) {
        String f = format.toLowerCase();
        boolean opaqueFormat = f.equals("jpeg") || f.equals("jpg") || f.equals("bmp") || f.equals("wbmp");
        if (!opaqueFormat || !image.getColorModel().hasAlpha()) return image;
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(),
            f.equals("wbmp") ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }

    /**
     * A translucent drag image of up to five icons stacked diagonally, the first on top; null
     * when there is none.
     */
    public static Icon createDragIcon(JComponent component, Icon[] iconList) {
        List<Icon> list = new ArrayList<Icon>();
        for (int i = 0; iconList != null && i < iconList.length && list.size() < 5; i++) {
            if (iconList[i] != null) list.add(iconList[i]);
        }
        if (list.isEmpty()) return null;
        final int step = 6;
        int width = 0;
        int height = 0;
        for (int i = 0; i < list.size(); i++) {
            width = Math.max(width, list.get(i).getIconWidth() + i * step);
            height = Math.max(height, list.get(i).getIconHeight() + i * step);
        }
        if (width <= 0 || height <= 0) return null;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        for (int i = list.size() - 1; i >= 0; i--) {
            list.get(i).paintIcon(component, g, i * step, i * step);
        }
        g.dispose();
        return new ImageIcon(image);
    }

    /** The larger width and the larger height of the two. */
    public static Dimension max(Dimension a, Dimension b) {
        return new Dimension(Math.max(a.width, b.width), Math.max(a.height, b.height));
    }

    // ---------------------------------------------------------------------------------------
    // Sites and elements
    // ---------------------------------------------------------------------------------------

    /** True when every asset with a local file has that file on disk (for assertions). */
    public static boolean allExist(Asset[] assets) {
        if (assets == null) return true;
        for (Asset asset : assets) {
            if (asset == null) return false;
            File path = asset.getLocalPath();
            if (path != null && !path.exists()) return false;
        }
        return true;
    }

    /** True when every asset belongs to a site, with any local file inside that site's folder. */
    public static boolean allInSite(Set assets) {
        return assets == null || allInSite((Asset[]) assets.toArray(new Asset[assets.size()]));
    }

    /** True when every asset belongs to a site, with any local file inside that site's folder. */
    public static boolean allInSite(Asset[] assets) {
        if (assets == null) return true;
        for (Asset asset : assets) {
            if (asset == null || asset.getSite() == null) return false;
            if (asset instanceof RelativePathAsset && asset.getLocalPath() != null) {
                File root = asset.getSite().getLocalPath();
                if (root != null && !asset.getLocalPath().getAbsolutePath().startsWith(root.getAbsolutePath())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets the values that differ from the property set's current ones and returns the undoable
     * edit restoring them. Keys the set does not support are skipped.
     */
    public static UndoableEdit applyUndoableProperties(Map values, PropertySet propertySet) {
        Map<String, Object> oldValues = new LinkedHashMap<String, Object>();
        Map<String, Object> newValues = new LinkedHashMap<String, Object>();
        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            Object old;
            try {
                old = propertySet.getProperty(key);
            } catch (UnsupportedPropertyException e) {
                continue;
            }
            if (old == null ? value != null : !old.equals(value)) {
                oldValues.put(key, old);
                newValues.put(key, value);
            }
        }
        for (Map.Entry<String, Object> entry : newValues.entrySet()) {
            propertySet.setProperty(entry.getKey(), entry.getValue());
        }
        return new PropertySetEdit(propertySet, oldValues, newValues);
    }

    /** The first component inside the cell (at any depth) that is an instance of the class. */
    public static Component containsClassOf(Class clazz, TableElement.TableCell cell) {
        return findInstance(clazz, cell);
    }

    private static Component findInstance(Class clazz, Container container) {
        for (Component child : container.getComponents()) {
            if (clazz.isInstance(child)) return child;
            if (child instanceof Container) {
                Component found = findInstance(clazz, (Container) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** True for a non-empty grid whose rows all exist and have the same, non-zero length. */
    public static boolean isRectangular(TableElement.TableCell[][] cells) {
        if (cells == null || cells.length == 0 || cells[0] == null || cells[0].length == 0) return false;
        for (TableElement.TableCell[] row : cells) {
            if (row == null || row.length != cells[0].length) return false;
        }
        return true;
    }

    /** True for a non-empty grid whose rows all exist and have the same, non-zero length. */
    public static boolean isRectangular(int[][] values) {
        if (values == null || values.length == 0 || values[0] == null || values[0].length == 0) return false;
        for (int[] row : values) {
            if (row == null || row.length != values[0].length) return false;
        }
        return true;
    }

    /** True for a form control (field, button, ...) that must sit inside a form, not a form itself. */
    public static boolean isPlainFormElement(Element element) {
        return element != null && element.isFormElement() && !element.isFormContainer();
    }

    /** A text element showing the text as a link to the asset; see the Link overload. */
    public static Element createTextElementLink(String text, Asset asset, String fontFamily, int fontSize) {
        return createTextElementLink(text, new Link(asset.getHREF()), fontFamily, fontSize);
    }

    /**
     * A text element showing the (plain) text in the given font, all of it carrying the link
     * (TextElement.linkURL), sized to its text (at most 400 pixels wide).
     */
    public static Element createTextElementLink(String text, Link link, String fontFamily, int fontSize) {
        TextElement element = new TextElement(htmlEncode(text));
        if (fontFamily != null) element.setFontFamily(fontFamily);
        if (fontSize > 0) element.setFontSize(fontSize);
        StyledDocument document = element.getDocument();
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        attributes.addAttribute("TextElement.linkURL", link);
        document.setCharacterAttributes(0, document.getLength(), attributes, false);
        createDummyPeers(element);
        try {
            int width = element.getPreferredElementWidth(LINK_ELEMENT_MAX_WIDTH);
            element.setElementSize(width, element.getElementHeightForWidth(width));
        } finally {
            removeDummyPeers(element);
        }
        return element;
    }
}
