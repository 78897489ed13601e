/*
 * Stores and retrieves typed application settings, each named by a statically declared Key, in one
 * of two places: the per-user java.util.prefs node, or the preference table of the currently
 * active Site. Typed getters check the key's declared class, read a raw string through
 * getRawString and parse it, falling back to the key's default string when parsing fails. Setters
 * format the value as text and write it through setRawString. Default-repository reads go through
 * getRawBytes, which keeps a shared cache keyed by Key instance, and writes update that cache and
 * the store together. Site-repository reads and writes use Site.getActiveSite() at call time, so
 * they change with the active site. flush pushes pending changes in the java.util.prefs node to
 * its backing store.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.templates.TemplateFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;

/**
 * Utility for getting and setting preference information such as
 * the colors of the buttons in the style editor. This class is
 * similar to java.util.prefs.Preferences except that each key
 * stores its default value. This class also provides types for
 * preferences: boolean, int, Rectangle and Color are all treated
 * specially: they are returned as their proper type rather than
 * as a String.
 */
public class Preferences {
    /**
     * Repository tags held by each Key. The accessors below switch on them, and the Key
     * constructor rejects any other value, so the two numbers only need to differ.
     */
    private final static int DEFAULT_REPOSITORY = 56;
    private final static int SITE_REPOSITORY    = 57;

    /**
     * The per-user node for this class's package. Every default-repository key is stored here
     * under its string name, both constants and the free-form names used by the dynamic methods.
     */
    private static java.util.prefs.Preferences preferences = java.util.prefs.Preferences.userNodeForPackage (Preferences.class);
    /**
     * Maps each registered name to its default string and is read only by the Key constructor's
     * assertion. It must be declared before the KEY_ constants: they are built during class
     * initialization and call keys.put, which would meet a null map if this field came later.
     */
    private static HashMap                                keys = new HashMap();

    /**
     *	This class is a case statement in disguise.
     *	Instead of having a preference name be passed
     *	around as a raw string (which can lead to
     *	difficult to find bugs) a key is passed around
     *	instead: preference id's are thus statically
     *	known.
     */
    public static class Key {
	/**
	 * Type tags are compared by reference in each typed accessor. A key's type only decides which
	 * getter and setter accept it; the value itself is always kept as text or raw bytes.
	 */
	private static final Class STRING        = String.class;
	private static final Class BYTE_ARRAY    = byte[].class;
	private static final Class BOOLEAN       = Boolean.class;
	private static final Class INTEGER       = Integer.class;
	private static final Class LONG          = Long.class;
	private static final Class COLOR         = Color.class;
	private static final Class FONT          = Font.class;
	private static final Class IMAGE         = Image.class;
	private static final Class RECTANGLE     = Rectangle.class;
	private static final Class INT_ARRAY     = int[].class;
	private static final Class STRING_ARRAY  = String[].class;
	private static final Class SERVERFILE    = ServerFile.class;
	private static final Class FILE          = File.class;
	private static final Class FILE_ARRAY    = File[].class;

	/**
	 * Name under which the value is stored, both in the java.util.prefs node and in a Site's
	 * preference table.
	 */
	private String key;
	/**
	 * Default in the same text form the setters write, e.g. "1" for true or "10, 10, 620, 440" for
	 * a Rectangle. It may be null, and then an absent value reads as null.
	 */
	private String defaultValue;
	private Class type;
	private int repository;
	/**
	 * Set for the throwaway keys the *Dynamic methods build from a raw name. It keeps them out of
	 * valueCache and lets them reuse a name without tripping the constructor's assertion.
	 */
	private boolean dynamic;

	// N.B.: this constructor is invoked within class initialization
	private Key (String key, Class type, String defaultValue, int repository) {
	    // Every KEY_ constant is built through this path, so all of them are non-dynamic and take
	    // part in valueCache.
	    this (key, type, defaultValue, repository, false);
	}

	private Key (String key, Class type, String defaultValue, int repository, boolean dynamic) {
	    // Rejecting other tags at construction lets getRawString and setRawString treat their
	    // default branches as unreachable.
	    if (repository != DEFAULT_REPOSITORY && repository != SITE_REPOSITORY)
		throw new IllegalArgumentException ("repository must be DEFAULT_REPOSITORY or SITE_REPOSITORY");
	    // A name may be registered again only if the new registration has no default or is
	    // dynamic. With assertions enabled, a second non-null default for a name already in keys
	    // fails here unless the key is dynamic.
	    assert dynamic || defaultValue == null || !keys.containsKey (key);
	    // The latest registration wins. For example, getDynamic(name, null) replaces any earlier
	    // default stored for that name with null.
	    keys.put (key, defaultValue);
	    this.key = key;
	    this.type = type;
	    this.defaultValue = defaultValue;
	    this.repository = repository;
	    this.dynamic = dynamic;
	}

	// A dynamic STRING key in the default repository with no default, as the dynamic setters use.
	private Key (String key) {
	    this (key, STRING, null, DEFAULT_REPOSITORY, true);
	}

	/**
	 * Shorthand for a default-repository key with no default, so reading it before anything is
	 * stored gives null.
	 */
	private Key (String key, Class type) {
	    this (key, type, null);
	}

	private Key (String key, Class type, String defaultValue) {
	    this (key, type, defaultValue, DEFAULT_REPOSITORY);
	}

	public String toString() {
	    return "Key(" + key + ", " + type + ")";
	}
    }

    ///////////////////////////////////////////////////////////////////
    //                                                               //
    //                      PREFERENCE TYPES                         //
    //                                                               //
    ///////////////////////////////////////////////////////////////////

    public final static Key    KEY_ELEMENT_BORDERS     = new Key ("Page.elementBorders",     Key.BOOLEAN,        "1");
    /**
     * Booleans are stored as "1" or "0". getBoolean treats only "1" as true after trimming, so any
     * other text reads as false.
     */
    public final static Key    KEY_ANIMATE_BORDERS     = new Key ("Page.animateBorders",     Key.BOOLEAN,        "1");
    public final static Key    KEY_LOAD_PAGES_ON_STARTUP = new Key ("ApplicationFrame.loadPagesOnStartup", Key.BOOLEAN, "1");
    public final static Key    KEY_SHOW_TIP_OF_THE_DAY  = new Key ("ApplicationFrame.showTipOfTheDay", Key.BOOLEAN, "1");
    /**
     * Rectangles are stored as "x, y, width, height", the order setRectangle writes. This default
     * gives Rectangle(10, 10, 620, 440).
     */
    public final static Key    KEY_FRAME_BOUNDS        = new Key ("ApplicationFrame.bounds",  Key.RECTANGLE,      "10, 10, 620, 440");
    public final static Key    KEY_NAVBAR_FRAME_BOUNDS = new Key ("NavbarFrame.bounds",       Key.RECTANGLE,      "10, 10, 620, 440");
    public final static Key    KEY_FRAME_MAXIMIZED     = new Key ("ApplicationFrame.maximized", Key.BOOLEAN,       "1");
    public final static Key    KEY_NAVBAR_FRAME_MAXIMIZED =new Key ("NavbarFrame.maximized", Key.BOOLEAN,         "0");
    public final static Key    KEY_LOOK_AND_FEEL       = new Key ("ApplicationFrame.lookAndFeel",    Key.INTEGER,          String.valueOf (0));
    public final static Key    KEY_USE_SSL             = new Key ("SignInAction.SSL",            Key.BOOLEAN,          "1");
    public final static Key    KEY_MAIN_DIVIDER_LOCATION       = new Key ("ApplicationFrame.main.divider.location",      Key.INTEGER, "0");
    public final static Key    KEY_NAVBAR_MAIN_DIVIDER_LOCATION= new Key ("NavbarFrame.main.divider.location",      Key.INTEGER, "0");
    public final static Key    KEY_SECONDARY_DIVIDER_LOCATION  = new Key ("ApplicationFrame.secondary.divider.location",      Key.INTEGER, "0");
    public final static Key    KEY_NAVBAR_SECONDARY_DIVIDER_LOCATION = new Key ("NavbarFrame.secondary.divider.location",      Key.INTEGER, "0");
    public final static Key    KEY_PAGES_MAXIMIZED     = new Key ("ApplicationFrame.pages.maximized", Key.BOOLEAN,         "1");

    public final static Key    KEY_BASE_FONT_FAMILY     = new Key ("ApplicationFrame.baseFont.family",     Key.STRING,        "Dialog");
    public final static Key    KEY_BASE_FONT_STYLE      = new Key ("ApplicationFrame.baseFont.style",     Key.INTEGER,        "0"); // Font.PLAIN
    public final static Key    KEY_BASE_FONT_SIZE       = new Key ("ApplicationFrame.baseFont.size",     Key.INTEGER,        "12");

    /**
     * Defaults are looked up through Util.msg once, at class initialization. They must be in the
     * "r, g, b" form that getColor parses and setColor writes.
     */
    public final static Key    KEY_COLOR_PRIMARY1      = new Key ("ApplicationFrame.color.primary1",     Key.COLOR,    Util.msg ("theme.default.primary1"));
    public final static Key    KEY_COLOR_PRIMARY2      = new Key ("ApplicationFrame.color.primary2",     Key.COLOR,    Util.msg ("theme.default.primary2"));
    public final static Key    KEY_COLOR_PRIMARY3      = new Key ("ApplicationFrame.color.primary3",     Key.COLOR,    Util.msg ("theme.default.primary3"));
    public final static Key    KEY_COLOR_BLACK         = new Key ("ApplicationFrame.color.black",        Key.COLOR,    Util.msg ("theme.default.black"));
    public final static Key    KEY_COLOR_SECONDARY1    = new Key ("ApplicationFrame.color.secondary1",   Key.COLOR,    Util.msg ("theme.default.secondary1"));
    public final static Key    KEY_COLOR_SECONDARY2    = new Key ("ApplicationFrame.color.secondary2",   Key.COLOR,    Util.msg ("theme.default.secondary2"));
    public final static Key    KEY_COLOR_SECONDARY3    = new Key ("ApplicationFrame.color.secondary3",   Key.COLOR,    Util.msg ("theme.default.secondary3"));
    public final static Key    KEY_COLOR_WHITE         = new Key ("ApplicationFrame.color.white",        Key.COLOR,    Util.msg ("theme.default.white"));

    public final static Key    KEY_GRID_ENABLED        = new Key ("ApplicationFrame.gridEnabled",        Key.BOOLEAN,  "0");
    public final static Key    KEY_GRID_VISIBLE        = new Key ("ApplicationFrame.gridVisible",        Key.BOOLEAN,  "0");
    public final static Key    KEY_GRID_SIZE           = new Key ("ApplicationFrame.gridSize",           Key.INTEGER,  "15");

    public  final static Key    KEY_USERNAME = new Key ("SignInAction.username",            Key.STRING); // Note: defaultValue is null
    /**
     * A site-repository key: its value lives in the active Site. With no active site, reads return
     * the default (null here) and writes are dropped.
     */
    public  final static Key    KEY_WEB_SITE = new Key ("FilestoreFactory.webSite",         Key.STRING, null, Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_LAST_USERNAME_HAS_SB_ACCESS 
                                             = new Key ("SignInAction.usernameHasSBAccess", Key.BOOLEAN, "0");
    public  final static Key    KEY_SITE_PATH = new Key ("ApplicationFrame.site.path",      Key.FILE);          // Note: defaultValue is null
    public  final static Key    KEY_NAVBAR_SITE_PATH = new Key ("NavbarFrame.site.path",           Key.FILE);         
    public  final static Key    KEY_PAGE_PATH = new Key ("OpenAction.page.path",            Key.FILE,   null, Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_PICTURE_PATH = new Key ("PictureElement.path",           Key.FILE,   null, Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_SOUND_PATH = new Key ("BackgroundSoundElement.path",    Key.FILE,   null, Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_MEDIA_PATH = new Key ("MediaElement.path",          Key.FILE,   null, Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_FILE_PATH = new Key ("LinkChooser.FileChooser.path",   Key.FILE,   null, Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_LAST_PUBLISH_LOCAL_PATH = new Key ("PublishAction.localPath", Key.STRING,   "/", Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_LAST_PUBLISH_REMOTE_PATH = new Key ("PublishAction.remotePath", Key.STRING,   "", Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_LAST_PUBLISH_ALL_FILES = new Key ("PublishAction.allFiles", Key.BOOLEAN, "0", Preferences.SITE_REPOSITORY);
    /**
     * Longs are stored as decimal text, e.g. "0", and parsed back by getLong.
     */
    public  final static Key    KEY_LAST_PUBLISH_TIME = new Key ("PublishAction.time", Key.LONG, "0", Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_LAST_IMPORT_LOCAL_PATH = new Key ("ImportAction.localPath", Key.STRING,   "", Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_LAST_IMPORT_REMOTE_PATH = new Key ("ImportAction.remotePath", Key.STRING,   "/", Preferences.SITE_REPOSITORY);

    /**
     * A whole file list is stored as one string built by Util.toFileArrayString. Recent pages are
     * kept per site, while recent sites (next line) are kept in the per-user node.
     */
    public  final static Key    KEY_RECENT_PAGES = new Key ("OpenPageAction.recent",        Key.FILE_ARRAY, null, Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_RECENT_SITES = new Key ("OpenSiteAction.recent",        Key.FILE_ARRAY);

    public  final static Key    KEY_TEMPLATE_CATEGORY = new Key ("NewPageAction.templateCategory", Key.STRING,   "", Preferences.SITE_REPOSITORY );
    public  final static Key    KEY_TEMPLATE = new Key ("NewPageAction.template", Key.STRING,   "", Preferences.SITE_REPOSITORY );

    // Keys used in ApplicationFrame for restoring the previous page state
    public  final static Key    KEY_OPEN_PAGE_COUNT = new Key ("ApplicationFrame.open.page.count", Key.INTEGER, "0");
    public  final static Key    KEY_ACTIVE_PAGE_INDEX = new Key ("ApplicationFrame.active.page.index", Key.INTEGER, "-1");
    // Key used in NavbarFrame to store count of open pages
    public  final static Key    KEY_OPEN_NAVBAR_PAGE_COUNT = new Key ("NavbarFrame.open.page.count", Key.INTEGER, "0");

    public  final static Key    KEY_SHOW_PREVIEW_WARNING = new Key ("PreviewAction.showWarning", Key.BOOLEAN, "1");
    public  final static Key    KEY_SHOW_FONT_WARNING = new Key ("SavePageAction.showFontWarning", Key.BOOLEAN, "1");
    public  final static Key    KEY_SHOW_RELOAD_WARNING = new Key ("PublishAction.showReloadWarning", Key.BOOLEAN, "1");
    public  final static Key    KEY_SHOW_WHCP_BROWSER_WARNING = new Key ("WHControlPanelAction.showBrowserWarning", Key.BOOLEAN, "1");

    /**
     * These are plain string prefixes, not Keys, so names built from them can only be reached
     * through the *Dynamic methods, which accept a raw name.
     */
    public  final static String OPEN_PAGE_PREFIX = "ApplicationFrame.open.page.";
    public  final static String OPEN_NAVBAR_PAGE_PREFIX = "NavbarFrame.open.page.";
    public  final static String OPEN_PAGE_BOUNDS_PREFIX = "ApplicationFrame.open.page.bounds.";

    public  final static Key KEY_NAVBAR_IMAGE = new Key ("NavbarFrame.image.link", Key.INTEGER, "-1");
    public  final static Key KEY_NAVBAR_WIZARD_SHOW = new Key ("NavbarFrame.wizard.show", Key.BOOLEAN, "1");

    public  final static Key KEY_SHOW_DUPLICATE_WARNING = new Key ("NavbarFrame.duplicate.files.warning", Key.BOOLEAN, "1");

    // Spell checking preferences
    public  final static Key    KEY_SPELL_LANGUAGE = new Key ("JSpellOptions.language",      Key.STRING,     Util.msg ("spellcheck.language"));
    public  final static Key    KEY_SPELL_IGNORE_CASE = new Key ("JSpellOptions.ignore.case",      Key.BOOLEAN,     "0");
    public  final static Key    KEY_SPELL_IGNORE_MIXED_CASE_WORDS = new Key ("JSpellOptions.ignore.mixed.case.words",      Key.BOOLEAN,     "0");
    public  final static Key    KEY_SPELL_IGNORE_WORDS_WITH_DIGITS = new Key ("JSpellOptions.ignore.words.with.digits",      Key.BOOLEAN,     "0");
    public  final static Key    KEY_SPELL_IGNORE_DUPLICATES = new Key ("JSpellOptions.ignore.duplicates",      Key.BOOLEAN,     "0");
    public  final static Key    KEY_SPELL_IGNORE_URL = new Key ("JSpellOptions.ignore.url",      Key.BOOLEAN,     "1");
    public  final static Key    KEY_SPELL_CHECK_PUNCTUATION = new Key ("JSpellOptions.check.punctuation",      Key.BOOLEAN,     "0");
    public  final static Key    KEY_SPELL_ENABLE_AUTO_REPLACE = new Key ("JSpellOptions.enable.auto.replace",      Key.BOOLEAN,     "1");
    public  final static Key    KEY_SPELL_ALLOW_COMPOUND_WORDS = new Key ("JSpellOptions.allow.compound.words",      Key.BOOLEAN,     "1");
    public  final static Key    KEY_SPELL_ALLOW_FILE_EXTENSIONS = new Key ("JSpellOptions.allow.file.extensions",      Key.BOOLEAN,     "1");
    public  final static Key    KEY_SPELL_ALLOW_GENERAL_PREFIXES = new Key ("JSpellOptions.allow.general.prefixes",      Key.BOOLEAN,     "1");
    public  final static Key    KEY_SPELL_SUGGESTION_FORCE = new Key ("JSpellOptions.suggestion.force",      Key.INTEGER,     "5");
    public  final static Key    KEY_ENABLE_AUTO_SPELLCHECK = new Key ("JSpellOptions.enable.auto.spellcheck",      Key.BOOLEAN,     "1");

    // Autosave preferences
    public  final static Key    KEY_AUTOSAVE_ENABLED = new Key ("AutoSavePagesAction.autosave.enabled", Key.BOOLEAN, "1");
    public  final static Key    KEY_AUTOSAVE_INTERVAL = new Key ("AutoSavePagesAction.autosave.interval", Key.INTEGER, "5");

    public  final static Key    KEY_SHOW_STORE_INSERT_INFO = new Key ("Store.insert.info", Key.BOOLEAN, "1");
    /**
     * Store settings live in the active Site, so each site keeps its own values and an empty
     * default when none is set.
     */
    public  final static Key    KEY_SITE_STORE = new Key ("Store.store.for.current.site", Key.STRING, "", Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_SITE_STORE_WEBSITE = new Key ("Store.catalog.website", Key.STRING, "", Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_STORE_USERNAME = new Key ("SignInAction.store.username", Key.STRING, "", Preferences.SITE_REPOSITORY);
    public  final static Key    KEY_STORE_PUBLISH_TIMESTAMP = new Key ("Store.publish.timestamp", Key.STRING, "", Preferences.SITE_REPOSITORY);

    public  final static Key    KEY_DOWNLOADED_MESSAGE_COUNT = new Key ("MessageManager.message.count", Key.INTEGER, "0");
    
    public  final static Key    KEY_SITE_CHOOSER = new Key ("ApplicationFrame.site.chooser", Key.STRING, "SiteChooser");
    
    public  final static Key    KEY_SHOW_DOWNLOAD_TEMPLATE_WARNING = new Key ("Download.template.warning", Key.BOOLEAN, "1");

    /**
     * Another raw-name prefix, usable only with the *Dynamic methods.
     */
    public  final static String DOWNLOADED_MESSAGE_PREFIX = "MessageManager.message.";

    ///////////////////////////////////////////////////////////////////
    //                                                               //
    //                DATA AND ENCODING/DECORATING                   //
    //                                                               //
    ///////////////////////////////////////////////////////////////////

    private static final Map<Key, byte[]> valueCache = new HashMap<Key, byte[]>();
    
    
    // Crash log storage
    public static final Key KEY_CRASH_LOGS_HISTORY = new Key ("JVMCrashInspector.logs.history", Key.STRING, "");
    
	///////////////////////////////////////////////////////////////////
    //                                                               //
    //                CRUD ACCESS TO REPOSITORIES                    //
    //                                                               //
    ///////////////////////////////////////////////////////////////////

    // Values from the default repository are cached locally
    private static synchronized byte[] getRawBytes (Key key) {
	// While TemplateFactory.makingIcons is set, the key's default bytes are returned directly,
	// bypassing both the java.util.prefs store and the cache.
	if (TemplateFactory.makingIcons) return key.defaultValue != null ? key.defaultValue.getBytes (StandardCharsets.UTF_8) : null;
	    // Site keys never reach here through getRawString, which handles them itself. Only a
	    // direct byte-array request for a site key falls through to the exception below.
	    if (key.repository == DEFAULT_REPOSITORY) {
            // The cache is keyed by Key instance, and Key does not override equals or hashCode, so
            // it holds only the shared KEY_ constants. Dynamic keys skip it and always read
            // through to java.util.prefs.
            byte[] v = key.dynamic ? null : valueCache.get(key);
            if(v==null) {
                // For a non-dynamic key a null result is cached too, but the null check above
                // treats it as a miss. An absent key with no default is therefore looked up again
                // on every call.
                v = preferences.getByteArray (key.key, key.defaultValue != null ? key.defaultValue.getBytes (StandardCharsets.UTF_8) : null);
                if (!key.dynamic) valueCache.put(key,v);
            }
		    return v;
	    }

	    // Site preferences are held as strings only, so byte access to them is refused.
	    throw new IllegalArgumentException ("raw bytes are only available from DEFAULT_REPOSITORY");
    }

    // May return null
    private static synchronized String getRawString (Key key) {
	    switch (key.repository) {
    	// Bytes from the store or cache are decoded as UTF-8, the same encoding setRawString uses
    	// when writing.
    	case DEFAULT_REPOSITORY:
	        try {
    		    byte[] bytes = getRawBytes (key);
	    	    return bytes != null ? new String (bytes, "utf-8") : null;
    		} catch (UnsupportedEncodingException e) {
	    	    e.printStackTrace();
    		    return null;
	        }
    	case SITE_REPOSITORY:
	        // A site value is looked up on every call rather than cached, so a change of active
	        // site is seen at once. A missing site or missing entry falls back to the key's
	        // default.
	        Site site    = Site.getActiveSite();
	        String result = site != null ? Site.getActiveSite().getPreference (key.key) : null;
	        return (result != null) ? result : key.defaultValue;
    	default:
	        // Unreachable, because the constructor admits only the two tags. With assertions
	        // disabled the result is null.
	        assert false;
	        return null;
	    }
    }

    ///////////////////////////////////////////////////////////////////
    //                                                               //
    //                 CRUD ACCESS TO GENERIC KEYS                   //
    //                                                               //
    ///////////////////////////////////////////////////////////////////

    public static String get (Key key) {
	// Only STRING keys are accepted here. The result may be null when the key has no default and
	// nothing is stored.
	if (key.type != Key.STRING) throw new IllegalArgumentException ("expected key to be of type String");
	return getRawString (key);
    }

    /**
     * No KEY_ constant has the BYTE_ARRAY type, so this is reached only with keys of that type
     * built elsewhere in this class.
     */
    public static byte[] getByteArray (Key key) {
	if (key.type != Key.BYTE_ARRAY) throw new IllegalArgumentException ("expected key to be of type byte[]");
	return getRawBytes (key);
    }

    /**
     * Builds a throwaway dynamic key for each call that carries the given default, so an absent
     * entry comes back as that default. The call also records the name in keys.
     */
    public static String getDynamic (String key, String defaultValue) {
	    return getRawString (new Key (key, Key.STRING, defaultValue, DEFAULT_REPOSITORY, true));
    }

    /**
     * The int default is turned into text so that an absent entry parses back to it. Stored text
     * that is not a number, e.g. "abc", raises NumberFormatException and the default is returned.
     */
    public static int getDynamicInt (String key, int defaultValue) {
	    try {
    		return Integer.parseInt (getRawString (new Key (key, Key.STRING, String.valueOf (defaultValue), DEFAULT_REPOSITORY, true)));
    	}
    	catch (NumberFormatException e) {
	        return defaultValue;
	    }
    }

    /**
     * The key is built with a null default, so getRawBytes gives null for an absent entry and the
     * caller's array is substituted. The array is never passed to java.util.prefs.
     */
    public static byte[] getDynamicByteArray (String key, byte[] defaultValue) {
	// The default bytes are returned as given when no value is stored.
	byte[] v = getRawBytes (new Key (key, Key.BYTE_ARRAY, null, DEFAULT_REPOSITORY, true));
	return v != null ? v : defaultValue;
    }

    /**
     * Reads the same "x, y, width, height" text that setDynamicRectangle writes, e.g. "5, 6, 300,
     * 200" gives Rectangle(5, 6, 300, 200). Text that fails to parse yields defaultValue.
     */
    public static Rectangle getDynamicRectangle (String key, Rectangle defaultValue) {
	    int[] data = null;
    	try {
    	    data = Util.toIntArray (getDynamic (key, null));
	    }
    	catch (NumberFormatException e) {
	    }
    	if (data == null) return defaultValue;
    	// Requires at least four numbers in the stored text.
    	return new Rectangle (data[0], data[1], data[2], data[3]);
    }

    /**
     * For example, stored "12px" fails to parse and the default "12" is used instead. A null raw
     * string also raises NumberFormatException and falls back. The default itself must parse, and
     * each INTEGER constant has one.
     */
    public static int getInt (Key key) {
	if (key.type != Key.INTEGER) throw new IllegalArgumentException ("expected key to be of type int");
	try {
    	    return Integer.parseInt (getRawString (key));
	}
	catch (NumberFormatException e) {
    	    return Integer.parseInt (key.defaultValue);
	}
    }

    /**
     * Same fallback as getInt: unparseable or absent text yields the parsed default, e.g. "0" for
     * the publish time.
     */
    public static long getLong (Key key) {
	if (key.type != Key.LONG) throw new IllegalArgumentException ("expected key to be of type long");
	try {
    	    return Long.parseLong (getRawString (key));
	}
	catch (NumberFormatException e) {
    	    return Long.parseLong (key.defaultValue);
	}
    }

    /**
     * Relies on a non-null raw value. Each BOOLEAN constant has a "0" or "1" default, and site
     * keys fall back to their default, so an absent entry still gives text here.
     */
    public static boolean getBoolean (Key key) {
	if (key.type != Key.BOOLEAN) throw new IllegalArgumentException ("expected key to be of type boolean");
	String value = getRawString (key);
	return value.trim().equals ("1");
    }

    /**
     * Bad stored text leaves data null and the default is parsed instead. That default must itself
     * hold four numbers.
     */
    public static Rectangle getRectangle (Key key) {
	if (key.type != Key.RECTANGLE) throw new IllegalArgumentException ("expected key to be of type Rectangle");
	int[] data = null;
        try {
            data = Util.toIntArray (getRawString (key));
        }
        catch (NumberFormatException e) {
        }
        if (data == null) data = Util.toIntArray (key.defaultValue);
	return new Rectangle (data[0], data[1], data[2], data[3]);
    }

    /**
     * Uses the first three numbers as red, green and blue, e.g. "255, 128, 0" gives orange.
     * java.awt.Color rejects components outside 0 to 255.
     */
    public static Color getColor (Key key) {
	if (key.type != Key.COLOR) throw new IllegalArgumentException ("expected key to be of type Color");
    	int[] data = null;
	try {
    	    data = Util.toIntArray (getRawString (key));
	}
	catch (NumberFormatException e) {
	}
	if (data == null) data = Util.toIntArray (key.defaultValue);
	return new Color (data[0], data[1], data[2]);
    }

    /**
     * FILE constants have no default, so an unset path reads as null rather than as an empty File.
     */
    public static File getFile (Key key) {
    	    if (key.type != Key.FILE) throw new IllegalArgumentException ("expected key to be of type File");
	        String value = Preferences.getRawString (key);
    	    return value != null ? new File (value) : null;
    	}

    /**
     * The single stored string is split back into files by Util.toFileArray. A null raw string is
     * what arrives when the entry is unset.
     */
    public static File[] getFileArray (Key key) {
	if (key.type != Key.FILE_ARRAY) throw new IllegalArgumentException ("expected key to be of type File[]");
	    return Util.toFileArray (getRawString (key));
    }
    
    /**
     * Writes bytes to the default repository, and a null value deletes the entry instead.
     */
    private static void setRawByteArray (Key key, byte[] value) {
	if (key.repository == DEFAULT_REPOSITORY) {
	    if (value != null)
        {
        // The cache is updated along with the store for non-dynamic keys, so later reads through
        // the same Key see the new value without a round trip. The caller's array itself is kept,
        // so later changes to it show up in later reads.
        if (!key.dynamic) valueCache.put(key,value);
		preferences.putByteArray (key.key, value);
        }
	    else {
            // Dropping the cached copy along with the stored entry makes the next read go to the
            // store and fall back to the key's default.
            valueCache.remove(key);
            remove (key);
        }
	    return;
	}
	// Site keys can only hold strings, so byte writes to them are refused.
	throw new IllegalArgumentException ("raw bytes are only available from DEFAULT_REPOSITORY");
    }

    private static void setRawString (Key key, String value) {
    	switch (key.repository)
        {
    	    case DEFAULT_REPOSITORY:
 	        try {
            	    // Text is stored as UTF-8 bytes, and a null value routes to the delete path in
            	    // setRawByteArray.
            	    if (value != null) setRawByteArray (key, value.getBytes ("utf-8"));
                    else               setRawByteArray (key, null);
            } catch (UnsupportedEncodingException e) {
    	    	    e.printStackTrace();
	        }
    	        break;
	        case SITE_REPOSITORY:
	            // With no active site, the value is silently dropped and nothing is remembered for
	            // later.
	            Site site = Site.getActiveSite();
	            if (site != null)
                {
    	    		site.setPreference (key.key, value);
    		    }
	            break;
    	    default:
	            // Unreachable, because the constructor admits only the two tags.
	            assert false;
	            break;
    	}
    }

    ///////////////////////////////////////////////////////////////////
    //                                                               //
    //                      SETTING VALUES                           //
    //                                                               //
    ///////////////////////////////////////////////////////////////////

    public static void set (Key key, String value) {
	// Passing null deletes a default-repository entry. For a site key, null is handed to the Site
	// as is.
	if (key.type != Key.STRING) throw new IllegalArgumentException ("expected key to be of type String");
	setRawString (key, value);
    }

    public static void setByteArray (Key key, byte[] value) {
	if (key.type != Key.BYTE_ARRAY) throw new IllegalArgumentException ("expected key to be of type byte[]");
	setRawByteArray (key, value);
    }

    public static void remove(final Key key) {
        // Clears the valueCache entry and deletes the entry from the java.util.prefs store.
        valueCache.remove(key);
        // Acts only on the java.util.prefs node. A site key's value in the active Site is left
        // untouched.
        if(preferences.getByteArray(key.key,null)!=null)
        {
            preferences.remove(key.key);
        }
    }

    public static void setDynamic (String key, String value) {
	// Key(key) is a dynamic STRING key, so the type check in set always passes. The value goes to
	// the per-user node.
	set (new Key (key), value);
    }

    public static void setDynamicInt (String key, int value) {
    	// Writes decimal text, the form getDynamicInt parses back.
    	setRawString (new Key (key), String.valueOf (value));
    }

    public static void setDynamicByteArray (String key, byte[] value) {
	// A null array deletes the entry, the same as for keyed byte writes.
	setRawByteArray (new Key (key), value);
    }

    public static void setDynamicRectangle (String key, Rectangle rect) {
	// Writes "x, y, width, height", e.g. Rectangle(5, 6, 300, 200) becomes "5, 6, 300, 200". The
	// rectangle must not be null.
	setRawString (new Key (key), rect.x + ", " + rect.y + ", " + rect.width + ", " + rect.height);
    }

    public static void setBoolean (Key key, boolean value) {
	if (key.type != Key.BOOLEAN) throw new IllegalArgumentException ("expected key to be of type boolean");
	// The written form matches getBoolean, which treats only "1" as true.
	setRawString (key, value ? "1" : "0");
    }

    public static void setInt (Key key, int value) {
	if (key.type != Key.INTEGER) throw new IllegalArgumentException ("expected key to be of type int");
	setRawString (key, String.valueOf (value));
    }

    public static void setLong (Key key, long value) {
	if (key.type != Key.LONG) throw new IllegalArgumentException ("expected key to be of type long");
	setRawString (key, String.valueOf(value));
    }

    public static void setRectangle (Key key, Rectangle rect) {
	if (key.type != Key.RECTANGLE) throw new IllegalArgumentException ("expected key to be of type Rectangle");
	// Uses the same text layout as the RECTANGLE defaults, so getRectangle can parse either one.
	setRawString (key, rect.x + ", " + rect.y + ", " + rect.width + ", " + rect.height);
    }

    public static void setColor (Key key, Color color) {
	if (key.type != Key.COLOR) throw new IllegalArgumentException ("expected key to be of type Color");
	// Only red, green and blue are written, so any alpha in the Color is lost on a round trip.
	setRawString (key, color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
    }

    public static void setFile (Key key, File file) {
    	if (key.type != Key.FILE) throw new IllegalArgumentException ("expected key to be of type File");
	    // A null file deletes a default-repository entry, so a later getFile returns null.
	    setRawString (key, file != null ? file.getPath() : null);
    }

    public static void setFileArray (Key key, File[] file) {
	if (key.type != Key.FILE_ARRAY) throw new IllegalArgumentException ("expected key to be of type File[]");
	String tempString=Util.toFileArrayString (file);
        // An empty encoding is stored as null, which deletes the entry. Later reads then see the
        // key's default, which is null for both FILE_ARRAY constants.
        if(tempString==null || tempString.length()==0){
            setRawString (key, null);
        }
        else{
	    setRawString (key, tempString);
        }
    }

    /**
     * Keeps a most-recent-first list of at most size entries. For example, with size 3 and stored
     * [a, b, c], adding b gives [b, a, c] and adding d gives [d, a, b], dropping c. The file must
     * be non-null.
     */
    public static void addFileToArray (Key key, int size, File file) {
    	File[] files = new File[size];
	    File[] temp = getFileArray(key);
    	// With nothing stored, a one-slot array holding null stands in, so the copy below adds
    	// nothing from it.
    	if (temp == null) temp = new File[1];
	    int smallerOfTheTwo = files.length < temp.length ? files.length : temp.length;
    	for (int i=0; i< smallerOfTheTwo; i++)
	        files[i] = temp[i];
    	int itemExistsAt = -1;
        // The loop has no break, so if the file appears more than once the last occurrence is the
        // one moved to the front.
        for (int i=0; i<files.length; i++) {
            if (file.equals(files[i])) {
                itemExistsAt = i;
            }
        }
        // For a new file the shift starts at the last slot, so the oldest entry falls off the end.
        // For an existing one it starts at that file's slot, so only the entries ahead of it move
        // down.
        int loopStart = (itemExistsAt != -1 ? itemExistsAt : files.length - 1);
        for (int i=loopStart; i>0; i--) {
    	    files[i] = files[i-1];
        }
        // A size of 0 gives an empty array, which setFileArray then handles as an empty list.
        if (files.length > 0) {
	    files[0] = file;
        }
    	setFileArray (key, files);
    }

    /**
     * Drops one matching entry while keeping the others in order, and reports whether anything
     * changed. For example, [a, b, c] without b becomes [a, c]. The file must be non-null.
     */
    public static boolean removeFileFromArray (Key key, File file) {
        boolean changeOccured = false;
        File[] files = getFileArray(key);
        if (files == null) files = new File[0];
    	int itemExistsAt = -1;
    	for (int i=0; i<files.length; i++) {
            if (file.equals (files[i])) {
                itemExistsAt = i;
            }
    	}
        // If the file appears more than once, only its last occurrence is removed.
        if (itemExistsAt > -1) {
            changeOccured = true;
            // Found, so remove it
            File[] newFiles = new File[files.length - 1];
    	    for (int i=0; i<itemExistsAt; i++) {
        		newFiles[i] = files[i];
    	    }
	    for (int i=itemExistsAt; i+1<files.length; i++) {
            	newFiles[i] = files[i+1];
	    }
            // Removing the only entry leaves an empty array, which setFileArray turns into a
            // deleted entry.
            setFileArray (key, newFiles);
        }
        return changeOccured;
    }

    /**
     * Replaces the last occurrence of oldFile with newFile in place, so the list keeps its order,
     * e.g. [a, b, c] with b renamed to x gives [a, x, c]. Nothing is written when oldFile is
     * absent.
     */
    public static boolean renameFileInArray (Key key, File oldFile, File newFile) {
    	boolean changeOccured = false;
        File[] files = getFileArray(key);
        if (files == null) files = new File[0];
    	int itemExistsAt = -1;
    	for (int i=0; i<files.length; i++) {
            if (oldFile.equals (files[i])) {
        		itemExistsAt = i;
    	    }
    	}
        if (itemExistsAt > -1) {
    	    // Found, so change it
            files[itemExistsAt] = newFile;
            setFileArray (key, files);
            changeOccured = true;
        }
    	return changeOccured;
    }

    /**
     * Covers only the java.util.prefs node; site values are kept by the Site itself. A
     * backing-store failure is printed and not passed to the caller.
     */
    public static void flush() {
	try {
    	    preferences.flush();
    	} catch (BackingStoreException e) {
	    e.printStackTrace();
	}
    }
}
