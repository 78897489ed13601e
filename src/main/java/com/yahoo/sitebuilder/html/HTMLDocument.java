package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.ProgressTracker;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A parsed HTML page. The document is the root element of the tree; its children are the
 * top-level nodes of the page (comments, the HTML element, text).
 * <p>
 * The parser reads the pages the program writes and ordinary hand-written HTML. Tag and attribute
 * names are upper-cased, attribute values may be quoted, unquoted or missing, and character
 * references are decoded in attribute values. Unclosed elements are closed by the end tag of an
 * enclosing element or by the end of the page; a start tag closes what HTML says it closes (a P
 * by a block, a TD by the next cell or row, an OPTION by the next option or group, an A by the
 * next A, a HEAD by the BODY). A cell written straight into a TABLE gets a TR with empty start
 * and end tags, and a TR closes what is still open inside its TABLE.
 * SCRIPT and STYLE blocks are kept whole as ScriptNodes, and TEXTAREA and TITLE hold their text
 * unparsed. B, I, U, LI, DT, DD, TBODY, THEAD, TFOOT, COLGROUP and OPTGROUP never hold children:
 * their end tags are elements of their own ("/B"), so table rows stay direct children of their
 * table.
 * <p>
 * The program's marker comments are handled here: everything between &lt;!--$begin exclude$--&gt;
 * and &lt;!--$end exclude$--&gt; (which may nest) is dropped, the code between
 * &lt;!--$begin html ...$--&gt; and &lt;!--$end html$--&gt; becomes one RawHTMLNode carrying the
 * marker's properties, and the code between the begin and end pageHtmlBefore or pageHtmlAfter
 * comments becomes one RawHTMLNode between those two comments. Markers may use '#' in place of
 * '$'.
 */
public class HTMLDocument extends HTMLElement {

    /**
     * The name of the document element.
     */
    private static final String DOCUMENT_NAME = "#DOCUMENT";

    /**
     * Elements that never have contents or an end tag.
     */
    private static final Set<String> VOID = names(
        "AREA BASE BASEFONT BGSOUND BR COL EMBED FRAME HR IMG INPUT ISINDEX KEYGEN LINK META PARAM "
        + "SOURCE SPACER TRACK WBR");

    /**
     * Elements whose start and end tags are separate elements without children. HTMLProcessor
     * handles B, I, U and LI through their "/B", "/I", "/U" and "/LI" elements, and rows and
     * columns inside TBODY, THEAD, TFOOT or COLGROUP stay direct children of their TABLE.
     */
    private static final Set<String> FLAT = names(
        "B I U LI DT DD TBODY THEAD TFOOT COLGROUP OPTGROUP");

    /**
     * Elements whose contents are kept whole in a ScriptNode.
     */
    private static final Set<String> SCRIPT = names("SCRIPT STYLE");

    /**
     * Elements whose contents are one unparsed TextNode.
     */
    private static final Set<String> TEXT_ONLY = names("TEXTAREA TITLE");

    /**
     * Start tags that close an open P.
     */
    private static final Set<String> CLOSES_P = names(
        "ADDRESS BLOCKQUOTE CENTER DD DIR DIV DL DT FIELDSET FORM H1 H2 H3 H4 H5 H6 HR LI MENU OL "
        + "P PRE TABLE UL");

    private static final Set<String> HEADINGS = names("H1 H2 H3 H4 H5 H6");

    /**
     * An end tag does not close elements outside the cell or table it is in.
     */
    private static final Set<String> CELL_SCOPE = names("TABLE TD TH TR");

    private static final Set<String> TABLE_SCOPE = names("TABLE");

    private static final Set<String> SELECT_SCOPE = names("SELECT");

    private static final Set<String> NO_SCOPE = new HashSet<String>();

    /**
     * Named character references: HTML 4 plus &amp;apos;.
     */
    private static final Map<String, Integer> ENTITIES = new HashMap<String, Integer>();

    /**
     * Characters meant by the numeric references 128 to 159, which pages written on Windows use
     * for the windows-1252 characters; 0 where that code page has none.
     */
    private static final char[] WINDOWS_1252 = {
        '\u20ac', 0, '\u201a', '\u0192', '\u201e', '\u2026', '\u2020', '\u2021',
        '\u02c6', '\u2030', '\u0160', '\u2039', '\u0152', 0, '\u017d', 0,
        0, '\u2018', '\u2019', '\u201c', '\u201d', '\u2022', '\u2013', '\u2014',
        '\u02dc', '\u2122', '\u0161', '\u203a', '\u0153', 0, '\u017e', '\u0178'
    };

    static {
        addEntities(160,
            "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg "
            + "plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 "
            + "iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml "
            + "Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash "
            + "Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring "
            + "aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve "
            + "oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml");
        addEntities(913, "Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi "
            + "Omicron Pi Rho");
        addEntities(931, "Sigma Tau Upsilon Phi Chi Psi Omega");
        addEntities(945, "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi "
            + "omicron pi rho sigmaf sigma tau upsilon phi chi psi omega");
        StringTokenizer st = new StringTokenizer(
            "quot 34 amp 38 apos 39 lt 60 gt 62 OElig 338 oelig 339 Scaron 352 scaron 353 "
            + "Yuml 376 fnof 402 circ 710 tilde 732 thetasym 977 upsih 978 piv 982 ensp 8194 "
            + "emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 lrm 8206 rlm 8207 ndash 8211 mdash 8212 "
            + "lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 bdquo 8222 dagger 8224 "
            + "Dagger 8225 bull 8226 hellip 8230 permil 8240 prime 8242 Prime 8243 lsaquo 8249 "
            + "rsaquo 8250 oline 8254 frasl 8260 euro 8364 image 8465 weierp 8472 real 8476 "
            + "trade 8482 alefsym 8501 larr 8592 uarr 8593 rarr 8594 darr 8595 harr 8596 "
            + "crarr 8629 lArr 8656 uArr 8657 rArr 8658 dArr 8659 hArr 8660 forall 8704 "
            + "part 8706 exist 8707 empty 8709 nabla 8711 isin 8712 notin 8713 ni 8715 "
            + "prod 8719 sum 8721 minus 8722 lowast 8727 radic 8730 prop 8733 infin 8734 "
            + "ang 8736 and 8743 or 8744 cap 8745 cup 8746 int 8747 there4 8756 sim 8764 "
            + "cong 8773 asymp 8776 ne 8800 equiv 8801 le 8804 ge 8805 sub 8834 sup 8835 "
            + "nsub 8836 sube 8838 supe 8839 oplus 8853 otimes 8855 perp 8869 sdot 8901 "
            + "lceil 8968 rceil 8969 lfloor 8970 rfloor 8971 lang 9001 rang 9002 loz 9674 "
            + "spades 9824 clubs 9827 hearts 9829 diams 9830");
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            ENTITIES.put(name, Integer.valueOf(st.nextToken()));
        }
    }

    /**
     * Reads and parses a page.
     *
     * @param in The page; read to its end but not closed
     * @param tracker Receives the parsing progress, from 0 to its maximum; may be null
     * @param fileSize The length of the page as the caller knows it, set as the tracker's
     *        maximum; 0 or less sets the number of characters read instead
     * @throws IOException if the page cannot be read
     */
    public HTMLDocument(Reader in, ProgressTracker tracker, int fileSize) throws IOException {
        super(DOCUMENT_NAME, new LinkedHashMap<String, String>(), "", false);
        new Parser(read(in), tracker, fileSize).parse(this);
    }

    /**
     * Parses a single tag, with or without its angle brackets: "&lt;img src=a.gif&gt;" and
     * "img src=a.gif" give the same IMG element. The result has no children.
     */
    public static HTMLElement parseHTMLElement(String tag) {
        String text = tag.trim();
        if (!text.startsWith("<")) {
            text = "<" + text;
        }
        if (!text.endsWith(">")) {
            text = text + ">";
        }
        Parser parser = new Parser(text, null, 0);
        parser.readStartTag(0);
        return new HTMLElement(parser.tagName, parser.tagAttributes, text, true);
    }

    /**
     * Decodes the character references in a piece of HTML. Numeric references (decimal or hex)
     * and the named references of HTML 4 are decoded; the ';' may be left out of numeric
     * references and of names for Latin-1 characters. Unknown or broken references are left as
     * written.
     *
     * @param html The text to decode
     * @param inText true for text between tags: the result must stay HTML, so references to
     *        '&lt;', '&gt;', '&amp;' and '"' are left as written and a bare '&lt;' becomes "&amp;lt;".
     *        false for an attribute value, where everything is decoded, except a reference
     *        without ';' followed by '=' (as in a URL's "&amp;copy=1").
     */
    public static String decode(String html, boolean inText) {
        if (html.indexOf('&') == -1 && !(inText && html.indexOf('<') != -1)) {
            return html;
        }
        StringBuffer result = new StringBuffer(html.length());
        int length = html.length();
        int i = 0;
        while (i < length) {
            char c = html.charAt(i);
            if (c == '<' && inText) {
                result.append("&lt;");
                i++;
                continue;
            }
            if (c != '&') {
                result.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            int code = -1;
            if (j < length && html.charAt(j) == '#') {
                j++;
                int radix = 10;
                if (j < length && (html.charAt(j) == 'x' || html.charAt(j) == 'X')) {
                    radix = 16;
                    j++;
                }
                int digits = j;
                long value = 0;
                while (j < length && Character.digit(html.charAt(j), radix) >= 0) {
                    // Capped so that a long run of digits cannot overflow.
                    value = Math.min(value * radix + Character.digit(html.charAt(j), radix), 0x110000);
                    j++;
                }
                if (j > digits) {
                    code = numericCharacter((int)value);
                }
            } else {
                while (j < length && isLetterOrDigit(html.charAt(j))) {
                    j++;
                }
                Integer value = ENTITIES.get(html.substring(i + 1, j));
                if (value != null) {
                    // Without its ';' only a Latin-1 name counts, as in browsers.
                    boolean terminated = j < length && html.charAt(j) == ';';
                    if (terminated || (value.intValue() < 256
                                       && (inText || j >= length || html.charAt(j) != '='))) {
                        code = value.intValue();
                    }
                }
            }
            if (code == -1) {
                result.append('&');
                i++;
                continue;
            }
            if (j < length && html.charAt(j) == ';') {
                j++;
            }
            if (inText && (code == '<' || code == '>' || code == '&' || code == '"')) {
                result.append(html, i, j);
            } else {
                result.appendCodePoint(code);
            }
            i = j;
        }
        return result.toString();
    }

    /**
     * The character a numeric reference stands for: U+FFFD for 0, surrogates and values past
     * Unicode, and the windows-1252 character for 128 to 159.
     */
    private static int numericCharacter(int value) {
        if (value == 0 || value > 0x10FFFF || (value >= 0xD800 && value <= 0xDFFF)) {
            return 0xFFFD;
        }
        if (value >= 0x80 && value <= 0x9F && WINDOWS_1252[value - 0x80] != 0) {
            return WINDOWS_1252[value - 0x80];
        }
        return value;
    }

    private static void addEntities(int firstCode, String names) {
        StringTokenizer st = new StringTokenizer(names);
        for (int code = firstCode; st.hasMoreTokens(); code++) {
            ENTITIES.put(st.nextToken(), Integer.valueOf(code));
        }
    }

    private static Set<String> names(String names) {
        return new HashSet<String>(Arrays.asList(names.split(" ")));
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static boolean isLetterOrDigit(char c) {
        return isLetter(c) || (c >= '0' && c <= '9');
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /**
     * Reads the whole page. A byte order mark at the start is dropped, so it cannot become text.
     */
    private static String read(Reader in) throws IOException {
        StringBuffer result = new StringBuffer();
        char[] buffer = new char[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            result.append(buffer, 0, count);
        }
        if (result.length() > 0 && result.charAt(0) == '\uFEFF') {
            result.deleteCharAt(0);
        }
        return result.toString();
    }

    /**
     * Builds the tree from the page's text in one pass, keeping the open elements on a stack whose
     * bottom is the document.
     */
    private static final class Parser {
        private String source;
        private int length;
        private int position;
        private List<HTMLElement> open = new ArrayList<HTMLElement>();

        private ProgressTracker tracker;
        private int fileSize;
        private int maximum;
        private int step;
        private int nextReport = Integer.MAX_VALUE;

        // The start tag read last by readStartTag
        private String tagName;
        private Map<String, String> tagAttributes;
        private boolean tagSelfClosing;
        private int tagEnd;

        Parser(String source, ProgressTracker tracker, int fileSize) {
            this.source = source;
            this.length = source.length();
            this.tracker = tracker;
            this.fileSize = fileSize;
        }

        void parse(HTMLDocument document) {
            open.add(document);
            startProgress();
            int textStart = 0;
            while (position < length) {
                if (position >= nextReport) {
                    reportProgress();
                }
                int start = position;
                if (source.charAt(start) == '<' && readMarkup(start, textStart)) {
                    textStart = position;
                } else {
                    position = start + 1;
                }
            }
            addText(textStart, length);
            if (tracker != null) {
                tracker.setCurrentValue(maximum);
            }
        }

        /**
         * Reads the markup starting with the '&lt;' at start and adds it to the tree, after the
         * text that runs from textStart to start. Returns false, changing nothing, when the '&lt;'
         * starts no markup and is plain text.
         */
        private boolean readMarkup(int start, int textStart) {
            if (source.startsWith("<!--", start)) {
                addText(textStart, start);
                readComment(start);
                return true;
            }
            if (start + 1 >= length) {
                return false;
            }
            char next = source.charAt(start + 1);
            if (next == '!' || next == '?') {
                // A declaration such as <!DOCTYPE ...> or <?xml ...?> becomes an empty element
                // named "!DOCTYPE" or "?XML", so it is ignored but still copied out.
                int end = source.indexOf('>', start);
                if (end == -1) {
                    return false;
                }
                int nameEnd = start + 2;
                while (nameEnd < end && isLetterOrDigit(source.charAt(nameEnd))) {
                    nameEnd++;
                }
                String name = (next + source.substring(start + 2, nameEnd)).toUpperCase(Locale.ENGLISH);
                addText(textStart, start);
                current().addChild(
                    new HTMLElement(name.intern(), new LinkedHashMap<String, String>(),
                                    source.substring(start, end + 1), true));
                position = end + 1;
                return true;
            }
            if (next == '/' && start + 2 < length && isLetter(source.charAt(start + 2))) {
                int nameEnd = start + 2;
                while (nameEnd < length && !isSpace(source.charAt(nameEnd))
                       && source.charAt(nameEnd) != '/' && source.charAt(nameEnd) != '>') {
                    nameEnd++;
                }
                int end = source.indexOf('>', nameEnd);
                if (end == -1) {
                    return false;
                }
                addText(textStart, start);
                position = end + 1;
                endTag(source.substring(start + 2, nameEnd).toUpperCase(Locale.ENGLISH).intern(),
                       source.substring(start, position));
                return true;
            }
            if (isLetter(next) && readStartTag(start)) {
                addText(textStart, start);
                position = tagEnd;
                startTag(start);
                return true;
            }
            return false;
        }

        private void readComment(int start) {
            int contentsStart = start + 4;
            String contents;
            // "<!-->" and "<!--->" are empty comments.
            if (source.startsWith(">", contentsStart)) {
                contents = "";
                position = contentsStart + 1;
            } else if (source.startsWith("->", contentsStart)) {
                contents = "";
                position = contentsStart + 2;
            } else {
                int end = source.indexOf("-->", contentsStart);
                if (end == -1) {
                    contents = source.substring(contentsStart);
                    position = length;
                } else {
                    contents = source.substring(contentsStart, end);
                    position = end + 3;
                }
            }
            String instruction = null;
            if (contents.length() >= 2) {
                char first = contents.charAt(0);
                if ((first == '$' || first == '#') && contents.charAt(contents.length() - 1) == first) {
                    instruction = contents.substring(1, contents.length() - 1);
                }
            }
            if ("begin exclude".equals(instruction)) {
                skipExcluded();
            } else if (instruction != null
                       && (instruction.equals("begin html") || instruction.startsWith("begin html "))) {
                // The properties are written as name=value pairs after "begin html".
                Map<String, String> properties = new HashMap<String, String>();
                readAttributes(instruction, "begin html".length(), properties, false);
                int end = findMarker("end html");
                int stop = (end == -1) ? length : end;
                current().addChild(new RawHTMLNode(properties, source.substring(position, stop)));
                position = (end == -1) ? length : end + markerLength("end html");
            } else if ("begin pageHtmlBefore".equals(instruction)
                       || "begin pageHtmlAfter".equals(instruction)) {
                // The end comment is read next as an ordinary comment.
                current().addChild(new Comment(contents));
                int end = findMarker("end" + instruction.substring("begin".length()));
                int stop = (end == -1) ? length : end;
                if (stop > position) {
                    current().addChild(new RawHTMLNode(source.substring(position, stop)));
                }
                position = stop;
            } else {
                current().addChild(new Comment(contents));
            }
        }

        /**
         * Skips to the end marker matching a begin exclude marker just read, or to the end of
         * the page when there is none.
         */
        private void skipExcluded() {
            int depth = 1;
            while (depth > 0) {
                int end = findMarker("end exclude");
                if (end == -1) {
                    position = length;
                    return;
                }
                int begin = findMarker("begin exclude");
                if (begin != -1 && begin < end) {
                    depth++;
                    position = begin + markerLength("begin exclude");
                } else {
                    depth--;
                    position = end + markerLength("end exclude");
                }
            }
        }

        /**
         * Returns the index of the next marker comment with the given instruction, written with
         * '$' or '#', from the current position, or -1.
         */
        private int findMarker(String instruction) {
            int dollar = source.indexOf("<!--$" + instruction + "$-->", position);
            int hash = source.indexOf("<!--#" + instruction + "#-->", position);
            if (dollar == -1 || (hash != -1 && hash < dollar)) {
                return hash;
            }
            return dollar;
        }

        private int markerLength(String instruction) {
            return instruction.length() + "<!--$$-->".length();
        }

        /**
         * Reads the start tag whose '&lt;' is at start into tagName, tagAttributes, tagSelfClosing
         * and tagEnd (the index after its '&gt;'). Returns false when the page ends before the
         * '&gt;'.
         */
        boolean readStartTag(int start) {
            int nameEnd = start + 1;
            while (nameEnd < length && !isSpace(source.charAt(nameEnd))
                   && source.charAt(nameEnd) != '/' && source.charAt(nameEnd) != '>') {
                nameEnd++;
            }
            tagName = source.substring(start + 1, nameEnd).toUpperCase(Locale.ENGLISH).intern();
            tagAttributes = new LinkedHashMap<String, String>();
            int end = readAttributes(source, nameEnd, tagAttributes, true);
            if (end >= length) {
                return false;
            }
            tagEnd = end + 1;
            return true;
        }

        /**
         * Reads name=value pairs from text, starting at start, up to a '&gt;' outside quotes or
         * the end of text, and returns the index where it stopped. Values may be in double or
         * single quotes or unquoted; a name without a value gets its lower-case self as value. A
         * repeated name keeps its first value. Sets tagSelfClosing if the '&gt;' follows a '/'.
         */
        int readAttributes(String text, int start, Map<String, String> into, boolean upperCase) {
            int end = text.length();
            int i = start;
            tagSelfClosing = false;
            while (true) {
                while (i < end && isSpace(text.charAt(i))) {
                    i++;
                }
                if (i >= end || text.charAt(i) == '>') {
                    return i;
                }
                if (text.charAt(i) == '/') {
                    i++;
                    tagSelfClosing = i < end && text.charAt(i) == '>';
                    continue;
                }
                tagSelfClosing = false;
                int nameStart = i;
                // The first character always belongs to the name, so every pass moves on.
                i++;
                while (i < end && !isSpace(text.charAt(i)) && text.charAt(i) != '>'
                       && text.charAt(i) != '/' && text.charAt(i) != '=') {
                    i++;
                }
                String name = text.substring(nameStart, i);
                String value;
                int j = i;
                while (j < end && isSpace(text.charAt(j))) {
                    j++;
                }
                if (j < end && text.charAt(j) == '=') {
                    j++;
                    while (j < end && isSpace(text.charAt(j))) {
                        j++;
                    }
                    if (j < end && (text.charAt(j) == '"' || text.charAt(j) == '\'')) {
                        int close = text.indexOf(text.charAt(j), j + 1);
                        if (close == -1) {
                            // An unclosed quote runs to the next '>'.
                            close = text.indexOf('>', j + 1);
                            if (close == -1) {
                                close = end;
                            }
                            i = close;
                        } else {
                            i = close + 1;
                        }
                        value = text.substring(j + 1, close);
                    } else {
                        int valueStart = j;
                        while (j < end && !isSpace(text.charAt(j)) && text.charAt(j) != '>') {
                            j++;
                        }
                        value = text.substring(valueStart, j);
                        i = j;
                    }
                    value = decode(value, false);
                } else {
                    value = name.toLowerCase(Locale.ENGLISH);
                }
                String key = upperCase ? name.toUpperCase(Locale.ENGLISH) : name;
                if (!into.containsKey(key)) {
                    into.put(key, value);
                }
            }
        }

        /**
         * Adds the start tag just read, running from start to the current position.
         */
        private void startTag(int start) {
            String name = tagName;
            String tag = source.substring(start, position);
            if (SCRIPT.contains(name)) {
                int stop = position;
                if (!tagSelfClosing) {
                    int end = indexOfEndTag(name);
                    if (end == -1) {
                        stop = length;
                    } else {
                        int close = source.indexOf('>', end);
                        stop = (close == -1) ? length : close + 1;
                    }
                }
                current().addChild(new ScriptNode(source.substring(start, stop)));
                position = stop;
                return;
            }
            closeImplied(name);
            boolean empty = tagSelfClosing || VOID.contains(name) || FLAT.contains(name);
            HTMLElement element = new HTMLElement(name, tagAttributes, tag, empty);
            current().addChild(element);
            if (empty) {
                return;
            }
            if (TEXT_ONLY.contains(name)) {
                int end = indexOfEndTag(name);
                int stop = (end == -1) ? length : end;
                if (stop > position) {
                    element.addChild(new TextNode(source.substring(position, stop)));
                }
                position = stop;
                if (end != -1) {
                    int close = source.indexOf('>', end);
                    position = (close == -1) ? length : close + 1;
                    element.setEndTag(source.substring(end, position));
                }
                return;
            }
            open.add(element);
        }

        /**
         * Closes the open elements that a start tag with the given name ends.
         */
        private void closeImplied(String name) {
            if (name == "BODY") {
                int head = find("HEAD", null, NO_SCOPE);
                if (head != -1) {
                    closeFrom(head);
                }
            }
            if (CLOSES_P.contains(name)) {
                int paragraph = find("P", null, CELL_SCOPE);
                if (paragraph != -1) {
                    closeFrom(paragraph);
                }
            }
            if (HEADINGS.contains(name) && HEADINGS.contains(current().getName())) {
                closeFrom(open.size() - 1);
            }
            if (name == "A") {
                int link = find("A", null, CELL_SCOPE);
                if (link != -1) {
                    closeFrom(link);
                }
            } else if (name == "OPTION" || name == "OPTGROUP") {
                int option = find("OPTION", null, SELECT_SCOPE);
                if (option != -1) {
                    closeFrom(option);
                }
            } else if (name == "TR") {
                int row = find("TR", null, TABLE_SCOPE);
                if (row != -1) {
                    closeFrom(row);
                }
                // The row becomes a direct child of its table.
                int table = find("TABLE", null, NO_SCOPE);
                if (table != -1) {
                    closeFrom(table + 1);
                }
            } else if (name == "TD" || name == "TH") {
                int cell = find("TD", "TH", TABLE_SCOPE);
                if (cell != -1) {
                    closeFrom(cell);
                }
                // A cell written straight into its table gets a row that the page did not write,
                // with empty start and end tags.
                int row = find("TR", "TABLE", NO_SCOPE);
                if (row != -1) {
                    closeFrom(row + 1);
                    if (current().getName() == "TABLE") {
                        HTMLElement impliedRow =
                            new HTMLElement("TR", new LinkedHashMap<String, String>(), "", false);
                        current().addChild(impliedRow);
                        open.add(impliedRow);
                    }
                }
            }
        }

        /**
         * Closes the open element the end tag names, with everything opened inside it. An end tag
         * that closes nothing becomes an empty element named '/' followed by the name.
         */
        private void endTag(String name, String tag) {
            int index = -1;
            if (!VOID.contains(name) && !FLAT.contains(name)) {
                Set<String> scope = CELL_SCOPE;
                if (name == "TABLE" || name == "BODY" || name == "HTML") {
                    scope = NO_SCOPE;
                } else if (name == "TR" || name == "TD" || name == "TH") {
                    scope = TABLE_SCOPE;
                }
                index = find(name, null, scope);
            }
            if (index == -1) {
                current().addChild(
                    new HTMLElement(("/" + name).intern(), new LinkedHashMap<String, String>(), tag, true));
            } else {
                HTMLElement element = open.get(index);
                closeFrom(index);
                element.setEndTag(tag);
            }
        }

        /**
         * Returns the index on the stack of the innermost open element named name or
         * otherName, or -1 if there is none or an element named in scope comes first. The
         * document itself is never found.
         */
        private int find(String name, String otherName, Set<String> scope) {
            for (int i = open.size() - 1; i > 0; i--) {
                String openName = open.get(i).getName();
                if (openName == name || openName == otherName) {
                    return i;
                }
                if (scope.contains(openName)) {
                    return -1;
                }
            }
            return -1;
        }

        /**
         * Closes the open element at index and all elements opened after it. Their end tags stay
         * empty, since the page did not write them.
         */
        private void closeFrom(int index) {
            while (open.size() > Math.max(index, 1)) {
                open.remove(open.size() - 1);
            }
        }

        /**
         * Returns the index of the next end tag with the given name, in any case, or -1.
         */
        private int indexOfEndTag(String name) {
            int i = position;
            while ((i = source.indexOf("</", i)) != -1) {
                int after = i + 2 + name.length();
                if (source.regionMatches(true, i + 2, name, 0, name.length())
                    && (after >= length || !isLetterOrDigit(source.charAt(after)))) {
                    return i;
                }
                i += 2;
            }
            return -1;
        }

        private HTMLElement current() {
            return open.get(open.size() - 1);
        }

        private void addText(int start, int end) {
            if (end > start) {
                current().addChild(new TextNode(source.substring(start, end)));
            }
        }

        private void startProgress() {
            if (tracker != null) {
                maximum = (fileSize > 0) ? fileSize : length;
                tracker.setMaximum(maximum);
                tracker.setCurrentValue(0);
                step = Math.max(1, length / 100);
                nextReport = step;
            }
        }

        /**
         * Reports the position reached, scaled to the tracker's maximum.
         */
        private void reportProgress() {
            tracker.setCurrentValue((int)((long)position * maximum / length));
            nextReport = position + step;
        }
    }
}
