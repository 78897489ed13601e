/*
 * Pins down how HTMLDocument reads HTML into a tree of nodes and how the importer opens a page.
 * The parse helper requires that the tree writes back exactly the input it read, so every repair
 * of bad markup may only add nodes with empty tags. The tests then inspect the tree by child
 * index, so each asserted index depends on how many nodes the earlier repairs create. The last two
 * tests start the app and go through Importer.process, checking the published option text and the
 * geometry of the laid-out elements.
 */
package com.yahoo.sitebuilder.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.elements.SelectElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/** Rules of the page parser that HTMLProcessor, the importer and the sign-in rest on. */
public class HTMLDocumentTest {

    /**
     * Builds a document with no progress tracker and asserts the round trip before any test looks
     * at the tree, so a repair that changed the written text fails here first.
     */
    private static HTMLDocument parse(String html) throws Exception {
        HTMLDocument document = new HTMLDocument(new StringReader(html), null, 0);
        assertEquals("the tree writes the page back as read", html, document.toString());
        return document;
    }

    private static HTMLElement element(Node node) {
        return (HTMLElement) node;
    }

    @Test
    public void attributeFormsAndEntities() throws Exception {
        // One start tag carries each attribute form: unquoted, bare (Checked), double and single
        // quoted, entity-coded, a '>' inside quotes, and an unquoted URL holding "&copy=". The
        // attribute type appears twice.
        HTMLDocument document = parse("<INPUT type=checkbox Checked name=\"a b\" value='x&amp;y' "
            + "alt=&lt;b&gt; title=\"1>2\" href=p?a=1&copy=2 type=radio>"
            + "A &amp; B &eacute;&#233;&#x41;&#150; &lt;1 < 2 &copy &foo;");
        HTMLElement input = element(document.getChild(0));
        // assertSame checks identity with the literal, so the name must be the interned upper-case
        // string and can be compared by identity.
        assertSame("INPUT", input.getName());
        assertTrue(input.isEmptyTag());
        // Of the two type attributes, the first one, checkbox, is the one returned.
        assertEquals("checkbox", input.getAttribute("type"));
        // A bare attribute takes its own name, lower-cased, as its value, and lookup ignores case:
        // asking for CHECKED finds Checked.
        assertEquals("checked", input.getAttribute("CHECKED"));
        assertEquals("a b", input.getAttribute("name"));
        assertEquals("x&y", input.getAttribute("value"));
        assertEquals("<b>", input.getAttribute("alt"));
        assertEquals("1>2", input.getAttribute("title"));
        assertEquals("p?a=1&copy=2", input.getAttribute("href"));
        assertNull(input.getAttribute("size"));
        // Text stays HTML: &amp; and &lt; as written, a bare '<' escaped, the rest decoded.
        assertEquals("A &amp; B \u00e9\u00e9A\u2013 &lt;1 &lt; 2 \u00a9 &foo;",
            ((TextNode) document.getChild(1)).getText());
    }

    @Test
    public void nestingIsRepaired() throws Exception {
        // The input is a run of broken markup; each index below follows the repaired tree.
        HTMLDocument document = parse("<p>one<p>two<div><span>x</div>y</span>"
            + "<table><tbody><td>a<td>b<tr><td><font>c</font></table>"
            + "<b><i>z</b></i><a href=1>l1<a href=2>l2</a>"
            + "<select><option>o1<option selected>o2</select>");
        // A second <p> closes the first one, so "two" sits in a new P at child 1 instead of
        // nesting inside the first.
        assertEquals("P", element(document.getChild(0)).getName());
        assertEquals("two", element(document.getChild(1)).getChild(0).toString());
        // </div> closes the still-open span, which is left with an empty end tag. So "y" lands at
        // the top level, and the stray </span> becomes an element named /SPAN.
        HTMLElement div = element(document.getChild(2));
        assertEquals("</div>", div.getEndTag());
        assertEquals("", element(div.getChild(0)).getEndTag());
        assertEquals("y", document.getChild(3).toString());
        assertSame("/SPAN", element(document.getChild(4)).getName());

        // Rows are direct children of the table; a cell written straight into it gets a row
        // with no tags.
        HTMLElement table = element(document.getChild(5));
        assertEquals("TBODY", element(table.getChild(0)).getName());
        HTMLElement implied = element(table.getChild(1));
        assertEquals("TR", implied.getName());
        assertEquals("", implied.getStartTag());
        assertEquals(2, implied.getChildCount());
        HTMLElement row = element(table.getChild(2));
        assertEquals("<tr>", row.getStartTag());
        // </table> does not swallow the cell's </font>: the font element in the last row keeps its
        // own end tag.
        assertEquals("</font>", element(element(row.getChild(0)).getChild(0)).getEndTag());
        // The table has three children: the tbody, the implied row holding the cells a and b that
        // came before any <tr>, and the written row.
        assertEquals(3, table.getChildCount());

        // The misnested <b><i>z</b></i> is not repaired: all five pieces stay flat at the top
        // level, with the end tags kept as elements named /B and /I.
        String[] flat = { "B", "I", "z", "/B", "/I" };
        for (int i = 0; i < flat.length; i++) {
            Node node = document.getChild(6 + i);
            assertEquals(flat[i], node instanceof HTMLElement ? element(node).getName() : node.toString());
        }
        // A new <a> closes the open one, so l1 is the first link's only content and the second
        // link follows it as a sibling.
        assertEquals("l1", element(document.getChild(11)).getChild(0).toString());
        assertEquals("2", element(document.getChild(12)).getAttribute("href"));
        // Each <option> closes the one before it, so the select holds two options.
        HTMLElement select = element(document.getChild(13));
        assertEquals(2, select.getChildCount());
        assertEquals("selected", element(select.getChild(1)).getAttribute("selected"));
        // The count works out as: two P, the div, "y", /SPAN, the table, five flat pieces, two
        // links and the select, which is 14.
        assertEquals(14, document.getChildCount());
    }

    @Test
    public void commentsScriptsAndMarkerComments() throws Exception {
        // The script holds '<', "</p>" and "<!--" inside a string, yet it must come back as one
        // ScriptNode whose text is unchanged.
        String script = "<script>if (a<b) document.write(\"</p><!--\");</script>";
        // Built without the parse helper because the exclude regions leave no trace in the tree,
        // so the tree cannot write the input back.
        HTMLDocument document = new HTMLDocument(new StringReader("<!-- c <b> -->" + script
            + "<!--$begin exclude$-->gone<!--#begin exclude#-->x<!--#end exclude#-->gone<!--$end exclude$-->"
            + "<!--$begin html overflow=auto$--><b>raw</b><!--$end html$-->"
            + "<!--$begin pageHtmlBefore$--><meta name=x><!--$end pageHtmlBefore$-->"
            + "<!--$img /a.gif$-->kept"), null, 0);
        assertEquals(" c <b> ", ((Comment) document.getChild(0)).getContents());
        assertTrue(document.getChild(1) instanceof ScriptNode);
        assertEquals(script, document.getChild(1).toString());
        // Everything from $begin exclude$ to $end exclude$, including a nested #begin exclude#
        // pair, is dropped. The html region becomes a single RawHTMLNode without its marker
        // comments, and its key=value words become properties.
        RawHTMLNode code = (RawHTMLNode) document.getChild(2);
        assertEquals("<b>raw</b>", code.getHTML());
        assertEquals("auto", code.getProperties().get("overflow"));
        // For pageHtmlBefore, by contrast, the marker comments stay as Comment nodes around the
        // raw HTML.
        assertEquals("$begin pageHtmlBefore$", ((Comment) document.getChild(3)).getContents());
        assertEquals("<meta name=x>", ((RawHTMLNode) document.getChild(4)).getHTML());
        assertEquals("$end pageHtmlBefore$", ((Comment) document.getChild(5)).getContents());
        // A single marker such as $img ...$ stays a plain comment, and the text after it is kept.
        assertEquals("$img /a.gif$", ((Comment) document.getChild(6)).getContents());
        assertEquals("kept", document.getChild(7).toString());
        assertEquals(8, document.getChildCount());
    }

    @Test
    public void parseHTMLElementReadsOneTag() {
        // Without angle brackets, the string is read as the inside of one tag: the name is
        // upper-cased and interned, lookup ignores case, and a bare attribute takes its own name
        // as its value.
        HTMLElement media = HTMLDocument.parseHTMLElement("media src=\"a b.mov\" width=10 autoplay");
        assertSame("MEDIA", media.getName());
        assertEquals("a b.mov", media.getAttribute("src"));
        assertEquals("10", media.getAttribute("WIDTH"));
        assertEquals("autoplay", media.getAttribute("autoplay"));
        // With brackets, entities in attribute values are decoded, so &amp; becomes &, and a lone
        // tag gets no children.
        HTMLElement sound = HTMLDocument.parseHTMLElement("<bgsound url=\"http://h/s.wav?a=1&amp;b=2\">");
        assertSame("BGSOUND", sound.getName());
        assertEquals("http://h/s.wav?a=1&b=2", sound.getAttribute("url"));
        assertEquals(0, sound.getChildCount());
    }

    @Test
    public void progressReachesItsMaximum() throws Exception {
        StringBuilder page = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            page.append("<p>paragraph ").append(i).append("</p>\n");
        }
        // Two runs: a given total larger than the page (99999), and 0, for which the page's
        // character count is expected as the maximum. Either way the listener checks that progress
        // never drops, and it must end exactly at the maximum.
        int[] sizes = { 99999, 0 };
        for (int size : sizes) {
            ProgressTracker tracker = new ProgressTracker();
            int[] last = { -1 };
            // last is a one-element array so that the listener lambda can update it.
            tracker.addChangeListener(e -> {
                assertTrue("progress never goes back", tracker.getCurrentValue() >= last[0]);
                last[0] = tracker.getCurrentValue();
            });
            new HTMLDocument(new StringReader(page.toString()), tracker, size);
            int maximum = size > 0 ? size : page.length();
            assertEquals(maximum, tracker.getMaximum());
            assertEquals(maximum, tracker.getCurrentValue());
        }
    }

    /**
     * An opened option's text is decoded, since saving encodes it: "&amp;" must not grow on each
     * cycle. The list takes its room, so the text below it stays below it.
     */
    @Test
    public void openedSelectSavesItsTextEncodedOnce() throws Exception {
        AppFixture.start();
        String html = "<select name=s><option value=\"a&amp;b\">Tom &amp; Jerry &eacute;</option></select><br>below";
        Page page = Importer.process(ImportContext.createLocalContext(), "select", new StringReader(html),
            null, null, 0, true, false, null);
        SelectElement select = AppFixture.find(page, SelectElement.class, x -> true);
        StringWriter out = new StringWriter();
        select.publish(PublishContext.createLocalContext(), new PrintWriter(out));
        // Decoding on open and encoding on save must cancel out: the value keeps a single &amp;,
        // and &eacute; comes back as the numeric &#233;.
        assertTrue(out.toString(), out.toString().contains(
            "<option value=\"a&amp;b\">Tom &amp; Jerry &#233;</option>"));
        TextElement below = AppFixture.find(page, TextElement.class, t -> t.getText().contains("below"));
        // "Below" means the text's top is at or under the select's bottom edge, y plus height.
        assertTrue(below.getElementBounds() + " under " + select.getElementBounds(),
            below.getElementBounds().y >= select.getElementBounds().y + select.getElementBounds().height);
    }

    /** An opened page keeps its layout: a table with spacing fills its width, and text after a quote is not indented. */
    @Test
    public void openedTableFillsItsWidthAndQuoteEnds() throws Exception {
        AppFixture.start();
        String html = "<!--$table$--><table border=0 cellspacing=10 width=600><tr><td>a</td><td>b</td><td>c</td></tr></table>"
            + "<blockquote>quoted</blockquote>after";
        Page page = Importer.process(ImportContext.createLocalContext(), "layout", new StringReader(html),
            null, null, 0, true, false, null);
        TableElement table = AppFixture.find(page, TableElement.class, x -> true);
        // The width is the sum of the column widths plus one spacing on each side of every column.
        // With 3 columns and cellspacing 10, that is 4 × 10 = 40, so the columns must add up to
        // 560 to reach 600.
        int width = (table.getColumnCount() + 1) * table.getCellSpacing();
        for (int column = 0; column < table.getColumnCount(); column++) {
            width += table.getColumnWidth(column);
        }
        assertEquals("columns and spacing fill the table's width", 600, width);
        TextElement quoted = AppFixture.find(page, TextElement.class, t -> t.getText().contains("quoted"));
        TextElement after = AppFixture.find(page, TextElement.class, t -> t.getText().contains("after"));
        // Indentation is judged by left edges: the text after the quote must start left of the
        // quoted text.
        assertTrue("after the quote the text is not indented: " + after.getElementBounds() + " vs "
            + quoted.getElementBounds(), after.getElementBounds().x < quoted.getElementBounds().x);
    }
}
