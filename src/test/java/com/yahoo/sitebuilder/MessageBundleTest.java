/*
 * Loads the program's message bundle once from the class path and checks it against the program's
 * sources and class path. Two tests scan every .java file under src/main/java with a regular
 * expression and look up each captured key. One requires the key to be in the bundle; the other
 * requires that a key passed straight to a Swing constructor parses with no mnemonic index. The
 * list test walks the keys holding menu and action lists and checks that each named menu has its
 * entries and each action names a class with a fitting public constructor. The icon test maps
 * every ".icon" value to a resource path and looks it up. All four read the static bundle, so they
 * rely on the @BeforeClass method having filled it.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks the message bundle against the sources: every literal key resolves, every menu, tool bar
 * and popup list names actions that can be built, every icon is on the class path, and a message
 * that a plain Swing component shows as it is carries no mnemonic mark.
 */
public class MessageBundleTest {
    /**
     * Matches msg, optMsg or msgColor, optionally as Util.msg and so on, called with a string
     * literal first, and captures the literal's body in group 1. The lookbehind rejects a call
     * preceded by a word character or a dot, so other.msg( or myMsg( do not match. The lookahead
     * requires a comma or closing parenthesis after the literal, so msg("a" + b) is skipped.
     * Escape sequences are captured as written, not unescaped. Example: Util.msg("save.as", x)
     * captures save.as.
     */
    private static final Pattern LITERAL_KEY = Pattern.compile(
        "(?<![\\w.])(?:Util\\s*\\.\\s*)?(?:msg|optMsg|msgColor)\\s*\\(\\s*\"((?:[^\"\\\\]|\\\\.)*)\"(?=\\s*[,)])");
    /** A message given straight to a Swing component's constructor, which shows it as it is. */
    private static final Pattern PLAIN_KEY = Pattern.compile(
        "new\\s+J(?:Label|Button|ToggleButton|CheckBox|RadioButton|Menu|MenuItem|CheckBoxMenuItem|RadioButtonMenuItem)"
        + "\\s*\\(\\s*(?:Util\\s*\\.\\s*)?msg\\s*\\(\\s*\"([^\"]+)\"\\s*\\)");
    /**
     * Filled once before any test runs and only read afterwards.
     */
    private static Properties bundle;

    @BeforeClass
    public static void loadBundle() throws IOException {
        bundle = new Properties();
        // The leading slash resolves the path from the class path root. getResourceAsStream gives
        // null when the file is absent, so the assert must come before load, which would otherwise
        // fail on a null stream.
        try (InputStream in = MessageBundleTest.class.getResourceAsStream("/resources/messages.properties")) {
            assertNotNull("no /resources/messages.properties on the class path", in);
            bundle.load(in);
        }
    }

    @Test
    public void literalKeysResolve() throws IOException {
        List<String> missing = new ArrayList<String>();
        for (String[] found : keysInSources(LITERAL_KEY)) {
            // Each occurrence is recorded with its file's name, so a key missing in three files is
            // listed three times.
            if (bundle.getProperty(found[0]) == null) missing.add(found[0] + " (" + found[1] + ")");
        }
        assertTrue("keys missing from the bundle: " + missing, missing.isEmpty());
    }

    @Test
    public void listsNameBuildableActions() {
        List<String> problems = new ArrayList<String>();
        for (String key : bundle.stringPropertyNames()) {
            // Only "menus" and "navbar.menus" are menu bars, whose every token is a menu name.
            // Other keys count only when they end in ".actions" and do not start with "action.".
            // So menu.x.actions is checked, but action.x.actions is not.
            boolean menuBar = key.equals("menus") || key.equals("navbar.menus");
            if (!menuBar && (!key.endsWith(".actions") || key.startsWith("action."))) continue;
            // Tokens are separated by commas and whitespace. A leading comma still yields an empty
            // first token, which the next line skips along with "-" and any token starting with
            // "$".
            for (String token : bundle.getProperty(key).trim().split("[,\\s]+")) {
                if (token.isEmpty() || token.equals("-") || token.startsWith("$")) continue;
                // The menu name is derived from the token. In a menu bar it is the token itself.
                // ">file" gives "file", and "[file]" gives "file" by dropping its first and last
                // characters. Any other token gives null and is treated as an action.
                String menu = menuBar ? token
                    : token.startsWith(">") ? token.substring(1)
                    : token.startsWith("[") ? token.substring(1, token.length() - 1) : null;
                if (menu != null) {
                    // A menu name that starts with "$" after stripping, such as ">$x", is not
                    // checked. Otherwise both menu.<name>.name and menu.<name>.actions must exist.
                    if (!menu.startsWith("$") && (bundle.getProperty("menu." + menu + ".name") == null
                        || bundle.getProperty("menu." + menu + ".actions") == null)) {
                        problems.add(key + ": no menu " + menu);
                    }
                } else {
                    checkAction(key, token, problems);
                }
            }
        }
        assertTrue("bad list entries: " + problems, problems.isEmpty());
    }

    /**
     * An action needs both action.<a>.action and action.<a>.name. The spec's first blank-separated
     * token is a class name and the rest are arguments. The check passes when a public constructor
     * takes one more parameter than the spec has tokens: a first parameter that a
     * SiteBuilderWindow can be passed to, then a String, then one parameter per remaining token.
     * Example: "pkg.Foo a b" has three tokens, so it needs a four-parameter constructor of
     * (window, String, ?, ?). The types past the String are not compared.
     */
    private static void checkAction(String list, String action, List<String> problems) {
        String spec = bundle.getProperty("action." + action + ".action");
        if (spec == null || bundle.getProperty("action." + action + ".name") == null) {
            problems.add(list + ": action " + action + " lacks .action or .name");
            return;
        }
        String[] tokens = spec.trim().split("[ \t]+");
        try {
            // Passing false to forName loads the classes without running their static
            // initializers.
            ClassLoader loader = MessageBundleTest.class.getClassLoader();
            Class<?> window = Class.forName("com.yahoo.sitebuilder.SiteBuilderWindow", false, loader);
            Class<?> c = Class.forName(tokens[0], false, loader);
            for (Constructor<?> constructor : c.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length == tokens.length + 1 && types[1] == String.class
                    && types[0].isAssignableFrom(window)) {
                    return;
                }
            }
            problems.add(list + ": no constructor (window, key + " + (tokens.length - 1) + " args) in " + spec);
        } catch (ClassNotFoundException e) {
            problems.add(list + ": " + action + " names the missing class " + tokens[0]);
        }
    }

    /** Only LabelInfo and the components built on it take the "_x_" mark out of a text. */
    @Test
    public void plainlyShownKeysCarryNoMark() throws IOException {
        // Keys absent from the bundle are skipped here, because literalKeysResolve already reports
        // them.
        List<String> marked = new ArrayList<String>();
        for (String[] found : keysInSources(PLAIN_KEY)) {
            String value = bundle.getProperty(found[0]);
            // A non-negative mnemonic index from LabelInfo.parse means the text carries a mark
            // that a plain component would show literally.
            if (value != null && LabelInfo.parse(value).getMnemonicIndex() >= 0) {
                marked.add(found[0] + "=" + value + " (" + found[1] + ")");
            }
        }
        // Comparing with an empty list makes a failure print every marked entry.
        assertEquals("marked messages shown as they are", new ArrayList<String>(), marked);
    }

    /** Each key (the pattern's first group) found in the program's sources, with its file's name. */
    private static List<String[]> keysInSources(Pattern key) throws IOException {
        // Each entry is {key, file name}. Only the file name is stored, not its folder, so
        // same-named files in different packages cannot be told apart.
        List<String[]> found = new ArrayList<String[]>();
        // The relative path resolves against the working directory, so the test must run from the
        // project root. The try block closes the walk's stream.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The stream's iterator is cast to Iterable so that for-each can walk it while
            // IOException still propagates from the loop body.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                // The whole file is read as UTF-8 and matched as one string, so \s in the patterns
                // also spans line breaks inside a call.
                Matcher m = key.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    found.add(new String[] {m.group(1), file.getFileName().toString()});
                }
            }
        }
        return found;
    }

    /** Element and media icons come from the larger add-on set, action icons from the default set. */
    @Test
    public void iconsResolve() {
        // Every ".icon" key is resolved and looked up on the class path.
        List<String> missing = new ArrayList<String>();
        for (String key : bundle.stringPropertyNames()) {
            if (!key.endsWith(".icon")) continue;
            String path = bundle.getProperty(key).trim();
            // Keys starting with "element.", plus audio.icon and video.icon, use the addons
            // folder; all others use the default folder.
            boolean addOn = key.startsWith("element.") || key.equals("audio.icon") || key.equals("video.icon");
            // A "resource:" prefix is stripped and the rest used as given, and a leading slash is
            // kept. Any other value goes under the icon folder, so element.x.icon=x.png resolves
            // to /resources/icons/addons/x.png.
            String resource = path.startsWith("resource:") ? path.substring("resource:".length())
                : path.startsWith("/") ? path : "/resources/icons/" + (addOn ? "addons/" : "default/") + path;
            if (MessageBundleTest.class.getResource(resource) == null) missing.add(key + " -> " + resource);
        }
        // action.createNewNavbar.icon starts with "action.", so the loop already looked it up
        // under default/. This line also requires it under addons/.
        String navbar = "/resources/icons/addons/" + bundle.getProperty("action.createNewNavbar.icon");
        if (MessageBundleTest.class.getResource(navbar) == null) missing.add(navbar);
        assertTrue("icons missing: " + missing, missing.isEmpty());
    }
}
