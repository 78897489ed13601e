/*
 * Tests Util's message, action and menu lookups against the running application's resource bundle,
 * and its pure string, colour, file-name and stream helpers. The first three tests start the
 * application through AppFixture, because messages, actions and menus are read for the frame; the
 * rest call static helpers directly. assertBuiltFrom turns a bundle list into tokens and checks a
 * built menu item by item, and field reads an object's own declared fields by reflection.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.actions.NudgeAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.junit.Test;

/** Rules of Util that the rest of the program relies on. */
public class UtilTest {

    @Test
    public void messagesAreLookedUpFormattedAndOverridden() throws Exception {
        AppFixture.start();
        // Without arguments the pattern comes back unformatted, with its placeholder intact.
        assertEquals("Show {0}", Util.msg("panel.restore.tooltip"));
        assertEquals("Show Pages", Util.msg("panel.restore.tooltip", "Pages"));
        // The array's elements fill {0} and {1} in order.
        assertEquals("Enter a number from 1 to 10.",
            Util.msg("input.number.error", new String[] { "1", "10" }));
        // optMsg gives null for a missing key, while msg throws.
        assertNull(Util.optMsg("no.such.key"));
        assertThrows(MissingResourceException.class, () -> Util.msg("no.such.key"));
        // AppFixture points the server addresses at the stand-in with system properties.
        assertEquals(AppFixture.server + "/fs", Util.msg("server.filestore.url"));
    }

    @Test
    public void actionsComeFromTheBundleOncePerWindow() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        // The same instance comes back from both lookups, so each window holds one Action per key.
        Action save = Util.getAction(frame, "savePage");
        assertSame(save, frame.getAction("savePage"));
        assertSame("null means the application frame", save, Util.getAction(null, "savePage"));
        // Name, mnemonic, accelerator, tooltip and icon are all filled from the bundle entries for
        // the key.
        assertEquals("Save Page", save.getValue(Action.NAME));
        assertEquals(KeyEvent.VK_S, save.getValue(Action.MNEMONIC_KEY));
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK),
            save.getValue(Action.ACCELERATOR_KEY));
        assertEquals("Save the page", save.getValue(Action.SHORT_DESCRIPTION));
        assertNotNull(save.getValue(Action.SMALL_ICON));
        // "com.yahoo.sitebuilder.actions.NudgeAction -1 0": the arguments follow the class name.
        Action nudge = Util.getAction(frame, "nudgeLeft");
        assertSame(NudgeAction.class, nudge.getClass());
        // Reading the shift fields shows that the arguments -1 and 0 reached the constructor in
        // order.
        assertEquals(-1, field(nudge, "xShift"));
        assertEquals(0, field(nudge, "yShift"));
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields of the object's own class; setAccessible lets it read
        // non-public ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void menusAndPopupsFollowTheirLists() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        AppFixture.onEdt(() -> {
            // Menus are found by component name, so their visible text is checked separately.
            JMenu insert = AppFixture.find(frame.getJMenuBar(), JMenu.class, m -> "insert".equals(m.getName()));
            assertEquals("Insert", insert.getText());
            assertBuiltFrom(frame, "menu.insert.actions", insert.getMenuComponents());
            JMenu links = AppFixture.find(insert.getPopupMenu(), JMenu.class, m -> "links".equals(m.getName()));
            assertEquals("Links", links.getText());
            assertBuiltFrom(frame, "menu.links.actions", links.getMenuComponents());
            JPopupMenu popup = Util.getPopupMenu(frame, "menu.context.page.actions");
            // The popup is cached per frame and key, so a second request returns the same menu.
            assertSame(popup, Util.getPopupMenu(frame, "menu.context.page.actions"));
            assertBuiltFrom(frame, "menu.context.page.actions", popup.getComponents());
            return null;
        });
    }

    /** "-" is a separator, "[m]" the sub-menu menu.m, "[$x]" nothing, a key the window's action. */
    private static void assertBuiltFrom(ApplicationFrame frame, String listKey, Component[] items) {
        List<String> tokens = new ArrayList<String>();
        // Tokens split on commas and whitespace, and "[$x]" tokens are dropped because they build
        // no item. For example, "cut, copy - [$x] [links]" expects four items: cut, copy, a
        // separator and the links sub-menu.
        for (String token : Util.msg(listKey).trim().split("[,\\s]+")) {
            if (!token.startsWith("[$")) tokens.add(token);
        }
        assertEquals(listKey, tokens.size(), items.length);
        for (int i = 0; i < items.length; i++) {
            String token = tokens.get(i);
            if (token.equals("-")) {
                assertTrue(listKey + " " + i, items[i] instanceof JSeparator);
            } else if (token.startsWith("[")) {
                // A "[m]" token must match a sub-menu whose component name is m.
                assertEquals(token, "[" + ((JMenu) items[i]).getName() + "]");
            } else {
                // Each plain key's menu item must share the window's own Action instance, not a
                // copy.
                assertSame(token, frame.getAction(token), ((JMenuItem) items[i]).getAction());
            }
        }
    }

    @Test
    public void htmlEncodeAndDecode() {
        // Mixes markup characters, an apostrophe, accented and euro characters, and a surrogate
        // pair.
        String text = "<a href=\"x\">Tom & Jerry's</a> \u00e9\u20ac\ud83d\ude00";
        // The apostrophe is left as is, and non-ASCII text is written as decimal references by
        // code point, so the emoji's two chars become the single &#128512;.
        assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry's&lt;/a&gt; &#233;&#8364;&#128512;",
            Util.htmlEncode(text));
        assertEquals(text, Util.htmlDecode(Util.htmlEncode(text)));
        // Named, hex and decimal references all decode; &amp;lt; is decoded only once, leaving
        // &lt;.
        assertEquals("\u00e9\u00a0\u00a9AA\u20ac&lt;", Util.htmlDecode("&eacute;&nbsp;&copy;&#x41;&#65;&euro;&amp;lt;"));
        // Unknown names, bare ampersands and malformed hex references pass through unchanged.
        assertEquals("AT&T &foo; & &#xZZ;", Util.htmlDecode("AT&T &foo; & &#xZZ;"));
        assertNull(Util.htmlEncode(null));
        assertNull(Util.htmlDecode(null));
    }

    @Test
    public void coloursParseAndPrint() {
        Color orange = new Color(255, 136, 0);
        // Accepts #RRGGBB, the same without #, three-digit shorthand with each digit doubled (f80
        // to ff8800), and decimal triples with surrounding spaces.
        for (String s : new String[] { "#FF8800", "ff8800", "#f80", " 255, 136, 0 " }) {
            assertEquals(s, orange, Util.parseColor(s, null));
        }
        assertEquals(Color.WHITE, Util.parseColor("White", null));
        // Five digits, non-hex text, a component of 300, only two components, empty and null all
        // yield the given fallback instance.
        for (String bad : new String[] { "#12345", "zzzzzz", "300,0,0", "1,2", "", null }) {
            assertSame(bad, Color.BLUE, Util.parseColor(bad, Color.BLUE));
        }
        assertEquals("FF8800", Util.hexSix(orange));
        // Always six upper-case digits, zero-padded, with alpha dropped: blue 10 gives 00000A, and
        // alpha 20 is ignored.
        assertEquals("00000A", Util.hexSix(new Color(0, 0, 10, 20)));
        assertEquals(orange, Util.parseColor(Util.hexSix(orange), null));
    }

    @Test
    public void fileNamesAndText() {
        // 255 characters is the longest accepted name; 256 is rejected below.
        char[] longName = new char[255];
        Arrays.fill(longName, 'a');
        for (String good : new String[] { "index.html", "My Page.htm", "r\u00e9sum\u00e9.html", new String(longName) }) {
            assertTrue(good, Util.isFilenameValid(good));
        }
        // Rejects blank and dot-only names, path separators and reserved characters, a tab, and
        // names ending in a dot or space.
        for (String bad : new String[] { null, "", " ", ".", "..", "a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b",
            "a<b", "a>b", "a|b", "a#b", "a%b", "a\tb", "name.", "name ", new String(longName) + "a" }) {
            assertFalse(bad, Util.isFilenameValid(bad));
        }
        // The extension keeps its dot and case, only the last one counts, and dots in directory
        // names are ignored; no extension gives "".
        assertEquals(".JPG", Util.getExtension(new File("dir.x/Photo.JPG")));
        assertEquals(".gz", Util.getExtension(new File("a.tar.gz")));
        assertEquals("", Util.getExtension(new File("dir.x/README")));
        // Every occurrence is replaced. In "a{x}b{x}", the {x} inside each inserted " {x}" is not
        // replaced again.
        assertEquals("control S", Util.changestr("<menu>", "<menu> S", "control"));
        assertEquals("a {x}b {x}", Util.changestr("{x}", "a{x}b{x}", " {x}"));
        assertNull(Util.changestr("x", null, "y"));
        // Splits on commas and whitespace after trimming; blank or null gives null, and a
        // non-number throws.
        assertArrayEquals(new int[] { 10, 10, 620, 440 }, Util.toIntArray("10, 10, 620, 440"));
        assertArrayEquals(new int[] { 1, -2, 3 }, Util.toIntArray(" 1 -2\t3 "));
        assertNull(Util.toIntArray(" "));
        assertNull(Util.toIntArray(null));
        assertThrows(NumberFormatException.class, () -> Util.toIntArray("1,x"));
    }

    @Test
    public void readFullyAndPropertiesRoundTrip() throws Exception {
        Map<String, String> values = new LinkedHashMap<String, String>();
        // Keys and values carry spaces, separators, comment marks, a leading space, a newline, a
        // tab, a backslash and non-ASCII text, all of which the properties format must escape to
        // survive.
        values.put("b key", "v=1: #x!");
        values.put("a", " lead\nline\t\\");
        values.put("u", "\u00e9\u20ac");
        ByteArrayOutputStream properties = new ByteArrayOutputStream();
        Util.storeProperties(values, properties);

        // Both read one entry of a zip stream, leaving the stream open for the next.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("p.properties"));
            out.write(properties.toByteArray());
            out.putNextEntry(new ZipEntry("data"));
            out.write(new byte[] { 1, 2, 3 });
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            in.getNextEntry();
            // loadProperties must stop at the end of the entry without closing the zip stream, so
            // the next entry stays readable.
            Map<String, String> read = Util.loadProperties(in);
            assertEquals(values, read);
            // Keys come back sorted, not in the order they were put in.
            assertEquals(Arrays.asList("a", "b key", "u"), new ArrayList<String>(read.keySet()));
            in.getNextEntry();
            assertArrayEquals(new byte[] { 1, 2, 3 }, Util.readFully(in));
        }
        // Twenty thousand chars plus a trailing é check that readFully keeps reading past any
        // single read and returns the whole text.
        char[] chars = new char[20000];
        Arrays.fill(chars, 'x');
        String text = new String(chars) + "\u00e9";
        assertEquals(text, Util.readFully(new StringReader(text)));
    }
}
