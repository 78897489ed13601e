package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.TextEdit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.imageio.ImageIO;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LabelView;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * A page element holding rich text. The text is edited in place in a text pane whose styled
 * document holds the character runs (font family, size, colour, bold, italic, underline and a
 * {@link Link} under {@link #LINK_ATTRIBUTE}) and the paragraphs. A paragraph of a list starts
 * with one bullet character ({@link #BULLET_CHARACTER}) whose run is named
 * {@link #BULLET_ELEMENT_NAME} and carries its {@link ListStyle} under
 * {@link #LIST_STYLE_ATTRIBUTE}.
 * <p>
 * The text is read and written as HTML ({@link #getText()}, {@link #setText(String)}): paragraphs
 * are separated by <code>&lt;br&gt;</code>, lists are <code>&lt;ul&gt;</code> and
 * <code>&lt;ol&gt;</code>, and only the formatting that differs from the page defaults is written
 * (<code>&lt;font face color style="font-size"&gt;</code>, <code>&lt;b&gt;</code>,
 * <code>&lt;i&gt;</code>, <code>&lt;u&gt;</code>, <code>&lt;a href&gt;</code>). Published text
 * also marks its visual line wraps with <code>&lt;br soft&gt;</code>, which reading ignores.
 */
public class TextElement extends Element implements TextAttributeSupport, Linkable
{
    /**
     * The margin between the element's edge and its text unless set otherwise.
     */
    public static final Insets DEFAULT_MARGIN = new Insets(3, 3, 3, 3);

    /**
     * Character attribute holding the {@link Link} of a run of text.
     */
    public static final String LINK_ATTRIBUTE = "TextElement.linkURL";

    /**
     * Character attribute holding the {@link ListStyle} of a bullet run.
     */
    public static final String LIST_STYLE_ATTRIBUTE = "TextElement.listStyle";

    /**
     * Element name of the one-character run that starts a list paragraph.
     */
    public static final String BULLET_ELEMENT_NAME = "TextElement.bullet";

    /**
     * The character standing for the bullet at the start of a list paragraph.
     */
    public static final char BULLET_CHARACTER = '\ue000';

    /**
     * The default font of text that is on no page; its name matches no installed font, so Java
     * shows it in its logical "Dialog" font.
     */
    protected static final Font NON_EXISTENT_FONT = new Font("NON_EXISTENT_FONT", Font.PLAIN, 12);

    /**
     * Pixel sizes of the HTML font sizes 1 to 7.
     */
    private static final int[] HTML_FONT_SIZES = { 10, 13, 16, 18, 24, 32, 48 };

    /**
     * The HTML colour names.
     */
    private static final Map<String, Color> COLOR_NAMES = new HashMap<String, Color>();

    static
    {
        COLOR_NAMES.put("black", new Color(0x000000));
        COLOR_NAMES.put("silver", new Color(0xc0c0c0));
        COLOR_NAMES.put("gray", new Color(0x808080));
        COLOR_NAMES.put("grey", new Color(0x808080));
        COLOR_NAMES.put("white", new Color(0xffffff));
        COLOR_NAMES.put("maroon", new Color(0x800000));
        COLOR_NAMES.put("red", new Color(0xff0000));
        COLOR_NAMES.put("purple", new Color(0x800080));
        COLOR_NAMES.put("fuchsia", new Color(0xff00ff));
        COLOR_NAMES.put("green", new Color(0x008000));
        COLOR_NAMES.put("lime", new Color(0x00ff00));
        COLOR_NAMES.put("olive", new Color(0x808000));
        COLOR_NAMES.put("yellow", new Color(0xffff00));
        COLOR_NAMES.put("navy", new Color(0x000080));
        COLOR_NAMES.put("blue", new Color(0x0000ff));
        COLOR_NAMES.put("teal", new Color(0x008080));
        COLOR_NAMES.put("aqua", new Color(0x00ffff));
        COLOR_NAMES.put("orange", new Color(0xffa500));
    }

    /**
     * The pane in which the text is shown and edited.
     */
    protected JTextPane textPane;

    /**
     * The text colour used while the element is on no page.
     */
    protected Color defaultColor = Color.BLACK;

    /**
     * While set, {@link #getText()} leaves out the font family, size and colour, so the text
     * takes its font from wherever it is put.
     */
    public boolean mxmlFontHack;

    private boolean hasBackground;
    private boolean emptyAppearance;
    private boolean renderedAsImage;

    /**
     * Site path ("/dir/name.png") of the image the text is published as, or null.
     */
    private String imagePath;

    private boolean antialiased;

    /**
     * Document changes are recorded for undo only while this is 0.
     */
    private int undoSuppressed;

    /**
     * While false the list filter leaves edits alone (the text is being built by the program).
     */
    private boolean listEditing = true;

    /**
     * While false the caret may rest in front of a bullet (select all).
     */
    private boolean skipBullets = true;

    /**
     * Set while a call of {@link #textUpdated()} for document changes is queued.
     */
    private boolean textUpdatePending;

    /**
     * The page whose text defaults this element follows, while it is shown on one.
     */
    private Page listenedPage;

    private final PropertyChangeListener pageListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            String name = e.getPropertyName();
            if (Page.TEXT_COLOR_PROPERTY.equals(name)
                || Page.DEFAULT_FONT_FAMILY_PROPERTY.equals(name)
                || Page.DEFAULT_FONT_SIZE_PROPERTY.equals(name))
            {
                updateDefaultAttributes();
            }
            else if (Page.LINK_COLOR_PROPERTY.equals(name))
            {
                textPane.repaint();
            }
        }
    };

    /**
     * Records the document's changes: while the text is edited through the page's text undo
     * listener, otherwise directly on the page's undo manager.
     */
    private final UndoableEditListener undoForwarder = new UndoableEditListener()
    {
        public void undoableEditHappened(UndoableEditEvent e)
        {
            if (undoSuppressed > 0)
            {
                return;
            }
            Page page = getPage();
            if (page == null)
            {
                return;
            }
            if (isEditMode())
            {
                page.getTextUndoManager().undoableEditHappened(e);
            }
            else
            {
                Page top = getTopLevelPage();
                if (top != null)
                {
                    top.getUndoManager().addEdit(new TextEdit(TextElement.this, e.getEdit()));
                }
            }
        }
    };

    private final DocumentListener documentListener = new DocumentListener()
    {
        public void insertUpdate(DocumentEvent e)
        {
            documentChanged();
        }

        public void removeUpdate(DocumentEvent e)
        {
            documentChanged();
        }

        public void changedUpdate(DocumentEvent e)
        {
            documentChanged();
        }
    };

    /**
     * Creates an empty text element.
     */
    public TextElement()
    {
        this("");
    }

    /**
     * Creates a text element showing the given HTML text.
     *
     * @param text the text as HTML
     */
    public TextElement(String text)
    {
        super();
        textPane = new TextPane();
        textPane.setEditorKit(new TextEditorKit());
        textPane.setBorder(new MarginBorder());
        textPane.setMargin((Insets) DEFAULT_MARGIN.clone());
        textPane.setOpaque(false);
        textPane.setEditable(false);
        textPane.setFocusable(false);
        textPane.getCaret().setVisible(false);
        textPane.setNavigationFilter(new BulletNavigationFilter());
        AbstractDocument document = (AbstractDocument) textPane.getDocument();
        document.setDocumentFilter(new ListFilter());
        document.addUndoableEditListener(undoForwarder);
        document.addDocumentListener(documentListener);
        add(textPane);
        addHierarchyListener(hierarchyListener);

        updateDefaultAttributes();
        setText(text);

        // An empty element starts one line high and 200 wide; text starts as wide as it wants,
        // up to 400.
        int width = (getDocument().getLength() == 0) ? 200
            : Math.max(30, Math.min(400, getPreferredElementWidth(Integer.MAX_VALUE)));
        setElementSize(width, getElementHeightForWidth(width));
    }

    /**
     * @return "Text", for table cell text as well; the category is the same, so published text
     * is not wrapped (its lines are broken explicitly).
     */
    public String getElementType()
    {
        return "Text";
    }

    /**
     * Returns the pane in which the text is shown and edited.
     */
    public JTextPane getTextPane()
    {
        return textPane;
    }

    /**
     * Returns the styled document holding the text. It stays the same for the element's life.
     */
    public StyledDocument getDocument()
    {
        return textPane.getStyledDocument();
    }

    /**
     * Tells the listener of every caret move in the text pane; the text toolbar actions follow
     * the selection with it while the text is edited.
     */
    public void addCaretListener(CaretListener listener)
    {
        textPane.addCaretListener(listener);
    }

    public void removeCaretListener(CaretListener listener)
    {
        textPane.removeCaretListener(listener);
    }

    /**
     * Tells the listener of every change of the text or its formatting.
     */
    public void addDocumentListener(DocumentListener listener)
    {
        getDocument().addDocumentListener(listener);
    }

    public void removeDocumentListener(DocumentListener listener)
    {
        getDocument().removeDocumentListener(listener);
    }

    //////////////////////////////////////////////////////////////////////////
    // Text as HTML

    /**
     * Returns the text as HTML, with links written in their raw form.
     */
    public String getText()
    {
        return writeHtml(null, false);
    }

    /**
     * Returns the text as HTML for publishing in the given context: links are written as seen
     * from the published page and every visual line wrap is marked with <code>&lt;br soft&gt;</code>.
     *
     * @param context the publish context, or null for raw links
     */
    public String getText(PublishContext context)
    {
        return writeHtml(context, true);
    }

    /**
     * Replaces the text with the given HTML.
     *
     * @param text the text as HTML; null clears the text
     */
    public void setText(String text)
    {
        setText(text, null);
    }

    /**
     * Replaces the text with the given HTML, resolving its links against the given base.
     *
     * @param text the text as HTML; null clears the text
     * @param base the address of the page the text comes from, or null
     */
    public void setText(String text, URL base)
    {
        HtmlReader reader = new HtmlReader(base);
        if (text != null && text.length() > 0)
        {
            try
            {
                new ParserDelegator().parse(new StringReader(text), reader, true);
            }
            catch (IOException ex)
            {
                // a StringReader does not fail
                Util.reportException(ex);
            }
        }
        buildDocument(reader.getParagraphs());
    }

    /**
     * Writes the text as HTML.
     */
    private String writeHtml(PublishContext context, boolean softBreaks)
    {
        StyledDocument doc = getDocument();
        StringBuffer out = new StringBuffer();
        Set<Integer> breaks = softBreaks ? getSoftBreakOffsets() : new HashSet<Integer>();
        ((AbstractDocument) doc).readLock();
        try
        {
            javax.swing.text.Element root = doc.getDefaultRootElement();
            ListStyle openList = null;
            for (int i = 0; i < root.getElementCount(); i++)
            {
                javax.swing.text.Element paragraph = root.getElement(i);
                ListStyle style = getListStyle(paragraph);
                int start = paragraph.getStartOffset();
                if (style != null)
                {
                    if (openList != null && !openList.equals(style))
                    {
                        closeList(out, openList);
                        openList = null;
                    }
                    if (openList == null)
                    {
                        openList(out, style, context);
                        openList = style;
                    }
                    out.append("<li>");
                    writeRuns(out, doc, start + 1, paragraph.getEndOffset(), context, breaks);
                    out.append("</li>");
                }
                else
                {
                    if (openList != null)
                    {
                        closeList(out, openList);
                        openList = null;
                    }
                    else if (i > 0)
                    {
                        out.append("<br>");
                    }
                    writeRuns(out, doc, start, paragraph.getEndOffset(), context, breaks);
                }
            }
            if (openList != null)
            {
                closeList(out, openList);
            }
        }
        finally
        {
            ((AbstractDocument) doc).readUnlock();
        }
        return out.toString();
    }

    private void openList(StringBuffer out, ListStyle style, PublishContext context)
    {
        Insets m = style.getMargin();
        String margin = "margin:" + m.top + "px " + m.right + "px " + m.bottom + "px " + m.left + "px;padding:0px";
        int type = style.getType();
        String href = (type == ListStyle.IMAGE && style.getBullet() != null)
                ? style.getBullet().getHREF().getLinkString(context) : null;
        if (href != null)
        {
            out.append("<ul style=\"list-style-image:url('" + escape(href) + "');" + margin + "\">");
        }
        else if (type == ListStyle.NONE)
        {
            out.append("<ul style=\"list-style-type:none;" + margin + "\">");
        }
        else
        {
            // An image list without its picture is written as a disc list.
            String attribute = (type >= 0 && type < ListStyle.TYPE_ATTRIBUTES.length) ? ListStyle.TYPE_ATTRIBUTES[type] : "disc";
            out.append("<" + (style.isNumbered() ? "ol" : "ul") + " type=\"" + attribute + "\" style=\"" + margin + "\">");
        }
    }

    private void closeList(StringBuffer out, ListStyle style)
    {
        out.append(style.isNumbered() ? "</ol>" : "</ul>");
    }

    /**
     * Writes the runs between two offsets of one paragraph, leaving out bullets and newlines.
     * Neighbouring runs with the same link share one anchor, and neighbouring runs with the same
     * formatting share their tags.
     */
    private void writeRuns(StringBuffer out, StyledDocument doc, int from, int to,
                           PublishContext context, Set<Integer> breaks)
    {
        Style defaults = doc.getStyle(StyleContext.DEFAULT_STYLE);
        Link openLink = null;
        String[] openTags = null;
        StringBuffer pending = new StringBuffer();
        boolean[] lastWasSpace = { true };
        int pos = from;
        while (pos < to)
        {
            javax.swing.text.Element run = doc.getCharacterElement(pos);
            int end = Math.min(to, run.getEndOffset());
            if (end <= pos)
            {
                break;
            }
            if (!BULLET_ELEMENT_NAME.equals(run.getName()))
            {
                String text;
                try
                {
                    text = doc.getText(pos, end - pos);
                }
                catch (BadLocationException ex)
                {
                    break;
                }
                AttributeSet attributes = run.getAttributes();
                Link link = (Link) attributes.getAttribute(LINK_ATTRIBUTE);
                String[] tags = getFormatTags(attributes, defaults, link != null);
                // Split the run at the soft breaks that fall inside it.
                int segmentStart = 0;
                for (int i = 0; i <= text.length(); i++)
                {
                    boolean softBreak = (i < text.length()) && breaks.contains(Integer.valueOf(pos + i));
                    if (i == text.length() || softBreak)
                    {
                        String segment = visibleText(text.substring(segmentStart, i));
                        if (segment.length() > 0)
                        {
                            boolean linkChanged = !sameLink(link, openLink);
                            if (linkChanged || openTags == null || !Arrays.equals(tags, openTags))
                            {
                                flush(out, openTags, pending, lastWasSpace);
                                openTags = tags;
                            }
                            if (linkChanged)
                            {
                                if (openLink != null)
                                {
                                    out.append("</a>");
                                }
                                if (link != null)
                                {
                                    openAnchor(out, link, context);
                                }
                                openLink = link;
                            }
                            pending.append(segment);
                        }
                        if (softBreak)
                        {
                            flush(out, openTags, pending, lastWasSpace);
                            out.append("<br soft>");
                        }
                        segmentStart = i;
                    }
                }
            }
            pos = end;
        }
        flush(out, openTags, pending, lastWasSpace);
        if (openLink != null)
        {
            out.append("</a>");
        }
    }

    /**
     * Writes the text collected so far inside its formatting tags and empties the collection.
     */
    private static void flush(StringBuffer out, String[] tags, StringBuffer text, boolean[] lastWasSpace)
    {
        if (text.length() > 0 && tags != null)
        {
            out.append(tags[0]);
            out.append(escapeText(text.toString(), lastWasSpace));
            out.append(tags[1]);
        }
        text.setLength(0);
    }

    private void openAnchor(StringBuffer out, Link link, PublishContext context)
    {
        String href = link.getHREF().getLinkString(context);
        out.append("<a href=\"" + escape(href != null ? href : "") + "\"");
        if (link.getTarget() != null && link.getTarget().length() > 0)
        {
            out.append(" target=\"" + escape(link.getTarget()) + "\"");
        }
        out.append(">");
    }

    /**
     * Returns the opening and closing tags for the formatting that differs from the defaults.
     * Linked text takes its colour from the page's link colour.
     */
    private String[] getFormatTags(AttributeSet a, AttributeSet defaults, boolean inLink)
    {
        StringBuffer font = new StringBuffer();
        if (!mxmlFontHack)
        {
            String family = StyleConstants.getFontFamily(a);
            if (!family.equals(StyleConstants.getFontFamily(defaults)))
            {
                font.append(" face=\"" + escape(family) + "\"");
            }
            Color color = StyleConstants.getForeground(a);
            if (!inLink && !color.equals(StyleConstants.getForeground(defaults)))
            {
                font.append(" color=\"#" + hex(color) + "\"");
            }
            int size = StyleConstants.getFontSize(a);
            if (size != StyleConstants.getFontSize(defaults))
            {
                font.append(" style=\"font-size:" + size + "px\"");
            }
        }
        StringBuffer open = new StringBuffer();
        StringBuffer close = new StringBuffer();
        if (font.length() > 0)
        {
            open.append("<font" + font + ">");
            close.insert(0, "</font>");
        }
        if (StyleConstants.isBold(a))
        {
            open.append("<b>");
            close.insert(0, "</b>");
        }
        if (StyleConstants.isItalic(a))
        {
            open.append("<i>");
            close.insert(0, "</i>");
        }
        if (StyleConstants.isUnderline(a))
        {
            open.append("<u>");
            close.insert(0, "</u>");
        }
        return new String[] { open.toString(), close.toString() };
    }

    /**
     * Drops newlines and bullets from document text.
     */
    private static String visibleText(String text)
    {
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c != '\n' && c != BULLET_CHARACTER)
            {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static boolean sameLink(Link a, Link b)
    {
        if (a == b)
        {
            return true;
        }
        if (a == null || b == null)
        {
            return false;
        }
        String ha = a.getHREF().getLinkString(null);
        String hb = b.getHREF().getLinkString(null);
        String ta = a.getTarget();
        String tb = b.getTarget();
        return (ha == null ? hb == null : ha.equals(hb)) && (ta == null ? tb == null : ta.equals(tb));
    }

    /**
     * Escapes text for HTML. A space that follows another space, or starts a paragraph, becomes
     * a non-breaking space so browsers keep it.
     */
    private static String escapeText(String text, boolean[] lastWasSpace)
    {
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == ' ')
            {
                result.append(lastWasSpace[0] ? "&nbsp;" : " ");
                lastWasSpace[0] = true;
                continue;
            }
            lastWasSpace[0] = false;
            if (c == '\t')
            {
                result.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                lastWasSpace[0] = true;
            }
            else if (c == '\u00a0')
            {
                result.append("&nbsp;");
            }
            else if (c == '&')
            {
                result.append("&amp;");
            }
            else if (c == '<')
            {
                result.append("&lt;");
            }
            else if (c == '>')
            {
                result.append("&gt;");
            }
            else if (c == '"')
            {
                result.append("&quot;");
            }
            else if (c > 126)
            {
                int code = text.codePointAt(i);
                result.append("&#" + code + ";");
                i += Character.charCount(code) - 1;
            }
            else
            {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Escapes an attribute value for HTML.
     */
    private static String escape(String value)
    {
        StringBuffer result = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
            case '&':
                result.append("&amp;");
                break;
            case '<':
                result.append("&lt;");
                break;
            case '>':
                result.append("&gt;");
                break;
            case '"':
                result.append("&quot;");
                break;
            default:
                result.append(c);
            }
        }
        return result.toString();
    }

    private static String hex(Color color)
    {
        String s = Integer.toHexString(color.getRGB() & 0xffffff);
        while (s.length() < 6)
        {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Returns the offsets at which the laid-out text wraps to a new line inside a paragraph.
     */
    private Set<Integer> getSoftBreakOffsets()
    {
        final Set<Integer> result = new HashSet<Integer>();
        final Insets insets = textPane.getInsets();
        final int width = textPane.getWidth() - insets.left - insets.right;
        if (width <= 0)
        {
            return result;
        }
        // The views are laid out again here, which only the event thread may do: a publish runs on
        // a worker thread while the page is painted.
        Util.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ((AbstractDocument) getDocument()).readLock();
                try
                {
                    View root = textPane.getUI().getRootView(textPane);
                    root.setSize(width, Math.max(1, textPane.getHeight() - insets.top - insets.bottom));
                    collectRowStarts(root, result);
                }
                finally
                {
                    ((AbstractDocument) getDocument()).readUnlock();
                }
            }
        });
        return result;
    }

    private static void collectRowStarts(View view, Set<Integer> result)
    {
        if (view instanceof javax.swing.text.ParagraphView)
        {
            for (int i = 1; i < view.getViewCount(); i++)
            {
                result.add(Integer.valueOf(view.getView(i).getStartOffset()));
            }
        }
        else
        {
            for (int i = 0; i < view.getViewCount(); i++)
            {
                collectRowStarts(view.getView(i), result);
            }
        }
    }

    /**
     * Replaces the document's content with the given paragraphs, without recording undo.
     */
    private void buildDocument(List<Paragraph> paragraphs)
    {
        StyledDocument doc = getDocument();
        undoSuppressed++;
        listEditing = false;
        try
        {
            doc.remove(0, doc.getLength());
            doc.setCharacterAttributes(0, 1, SimpleAttributeSet.EMPTY, true);
            int offset = 0;
            for (int i = 0; i < paragraphs.size(); i++)
            {
                Paragraph paragraph = paragraphs.get(i);
                if (paragraph.list != null)
                {
                    doc.insertString(offset, String.valueOf(BULLET_CHARACTER),
                                     bulletAttributes(paragraph.list, paragraph.getFirstAttributes()));
                    offset++;
                }
                for (int j = 0; j < paragraph.texts.size(); j++)
                {
                    String text = paragraph.texts.get(j);
                    doc.insertString(offset, text, paragraph.attributes.get(j));
                    offset += text.length();
                }
                if (i < paragraphs.size() - 1)
                {
                    doc.insertString(offset, "\n", paragraph.getLastAttributes());
                    offset++;
                }
            }
            applyParagraphAttributes(0, doc.getLength());
        }
        catch (BadLocationException ex)
        {
            Util.reportException(ex);
        }
        finally
        {
            listEditing = true;
            undoSuppressed--;
        }
        revalidate();
        repaint();
    }

    /**
     * Sets the paragraph attributes (alignment and list indents) of the paragraphs between two
     * offsets from the list style of each.
     */
    private void applyParagraphAttributes(int start, int end)
    {
        StyledDocument doc = getDocument();
        javax.swing.text.Element root = doc.getDefaultRootElement();
        int first = root.getElementIndex(start);
        int last = root.getElementIndex(end);
        for (int i = first; i <= last; i++)
        {
            javax.swing.text.Element paragraph = root.getElement(i);
            doc.setParagraphAttributes(paragraph.getStartOffset(), 0,
                                       paragraphAttributes(getListStyle(paragraph)), true);
        }
    }

    /**
     * Returns the attributes of a paragraph with the given list style, or of a plain paragraph.
     */
    private SimpleAttributeSet paragraphAttributes(ListStyle style)
    {
        SimpleAttributeSet a = new SimpleAttributeSet();
        a.setResolveParent(getDocument().getStyle(StyleContext.DEFAULT_STYLE));
        StyleConstants.setAlignment(a, getTextAlignment());
        if (style != null)
        {
            Insets margin = style.getMargin();
            StyleConstants.setLeftIndent(a, margin.left);
            StyleConstants.setFirstLineIndent(a, -margin.left);
            StyleConstants.setRightIndent(a, margin.right);
            StyleConstants.setSpaceAbove(a, margin.top);
            StyleConstants.setSpaceBelow(a, margin.bottom);
        }
        return a;
    }

    /**
     * Returns the attributes of a bullet run, taking the font of the text it stands before.
     */
    private SimpleAttributeSet bulletAttributes(ListStyle style, AttributeSet textAttributes)
    {
        SimpleAttributeSet a = new SimpleAttributeSet();
        if (textAttributes != null)
        {
            Object[] keys = { StyleConstants.FontFamily, StyleConstants.FontSize, StyleConstants.Bold,
                              StyleConstants.Italic, StyleConstants.Foreground };
            for (int i = 0; i < keys.length; i++)
            {
                if (textAttributes.isDefined(keys[i]))
                {
                    a.addAttribute(keys[i], textAttributes.getAttribute(keys[i]));
                }
            }
        }
        a.addAttribute(AbstractDocument.ElementNameAttribute, BULLET_ELEMENT_NAME);
        a.addAttribute(LIST_STYLE_ATTRIBUTE, style);
        return a;
    }

    /**
     * Returns the list style of a paragraph, or null if it is no list paragraph.
     */
    private ListStyle getListStyle(javax.swing.text.Element paragraph)
    {
        StyledDocument doc = getDocument();
        javax.swing.text.Element first = doc.getCharacterElement(paragraph.getStartOffset());
        if (BULLET_ELEMENT_NAME.equals(first.getName()))
        {
            return (ListStyle) first.getAttributes().getAttribute(LIST_STYLE_ATTRIBUTE);
        }
        return null;
    }

    private boolean isBulletAt(int offset)
    {
        StyledDocument doc = getDocument();
        return offset >= 0 && offset < doc.getLength()
            && BULLET_ELEMENT_NAME.equals(doc.getCharacterElement(offset).getName());
    }

    /**
     * Returns the paragraph alignment of the text pane for the publish horizontal alignment.
     */
    private int getTextAlignment()
    {
        switch (getPublishHorizontalAlignment())
        {
        case SwingConstants.CENTER:
            return StyleConstants.ALIGN_CENTER;
        case SwingConstants.RIGHT:
            return StyleConstants.ALIGN_RIGHT;
        default:
            return StyleConstants.ALIGN_LEFT;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Default attributes

    /**
     * Returns the font of text without a font of its own: the page's default font, or
     * {@link #NON_EXISTENT_FONT} while the element is on no page.
     */
    public Font getDefaultTextFont()
    {
        Page page = getPage();
        return (page != null) ? page.getDefaultFont() : NON_EXISTENT_FONT;
    }

    /**
     * Returns the colour of text without a colour of its own: the page's text colour, or
     * {@link #defaultColor} while the element is on no page.
     */
    public Color getDefaultTextColor()
    {
        Page page = getPage();
        Color color = (page != null) ? page.getTextColor() : null;
        return (color != null) ? color : defaultColor;
    }

    /**
     * Makes the document's defaults the page's default font and text colour, so text without a
     * font or colour of its own shows in them.
     */
    public void updateDefaultAttributes()
    {
        Font font = getDefaultTextFont();
        if (font == null)
        {
            font = NON_EXISTENT_FONT;
        }
        Color color = getDefaultTextColor();
        int size = (font.getSize() > 0) ? font.getSize() : NON_EXISTENT_FONT.getSize();
        Style defaults = getDocument().getStyle(StyleContext.DEFAULT_STYLE);
        undoSuppressed++;
        try
        {
            // The pane's own font and colour come first: the look and feel copies them into the
            // document's defaults, which are then set exactly.
            textPane.setFont(font.deriveFont((float) size));
            if (color != null)
            {
                textPane.setForeground(color);
                textPane.setCaretColor(color);
            }
            StyleConstants.setFontFamily(defaults, font.getName());
            StyleConstants.setFontSize(defaults, size);
            StyleConstants.setBold(defaults, false);
            StyleConstants.setItalic(defaults, false);
            if (color != null)
            {
                StyleConstants.setForeground(defaults, color);
            }
        }
        finally
        {
            undoSuppressed--;
        }
        revalidate();
        repaint();
    }

    /**
     * Follows the page the element is on: whenever the element or one of its containers gets a
     * new parent, the element listens to its new top-level page and takes its text defaults.
     */
    private final HierarchyListener hierarchyListener = new HierarchyListener()
    {
        public void hierarchyChanged(HierarchyEvent e)
        {
            if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)
            {
                followPage();
            }
        }
    };

    private void followPage()
    {
        Page page = getTopLevelPage();
        if (page != listenedPage)
        {
            if (listenedPage != null)
            {
                listenedPage.removePropertyChangeListener(pageListener);
            }
            listenedPage = page;
            if (page != null)
            {
                page.addPropertyChangeListener(pageListener);
            }
        }
        updateDefaultAttributes();
    }

    //////////////////////////////////////////////////////////////////////////
    // Character attributes

    /**
     * Returns the attributes of the visible runs (neither bullets nor newlines) between two
     * offsets, each resolving to the document's defaults.
     */
    private List<AttributeSet> getRunAttributes(int start, int end)
    {
        List<AttributeSet> result = new ArrayList<AttributeSet>();
        StyledDocument doc = getDocument();
        int pos = start;
        while (pos < end)
        {
            javax.swing.text.Element run = doc.getCharacterElement(pos);
            int runEnd = Math.min(end, run.getEndOffset());
            if (runEnd <= pos)
            {
                break;
            }
            if (!BULLET_ELEMENT_NAME.equals(run.getName()))
            {
                try
                {
                    if (visibleText(doc.getText(pos, runEnd - pos)).length() > 0)
                    {
                        result.add(run.getAttributes());
                    }
                }
                catch (BadLocationException ex)
                {
                    break;
                }
            }
            pos = runEnd;
        }
        return result;
    }

    /**
     * Returns the attributes that apply to the selection, or to the whole text outside edit mode.
     * Where there is no visible text, the attributes new text would get are returned.
     */
    private List<AttributeSet> getAttributesInScope(boolean selectionOnly)
    {
        StyledDocument doc = getDocument();
        int start = selectionOnly ? textPane.getSelectionStart() : 0;
        int end = selectionOnly ? textPane.getSelectionEnd() : doc.getLength();
        List<AttributeSet> result = getRunAttributes(start, end);
        if (result.isEmpty())
        {
            AttributeSet a;
            if (selectionOnly && isEditMode())
            {
                a = textPane.getInputAttributes();
            }
            else
            {
                int pos = start;
                while (isBulletAt(pos))
                {
                    pos++;
                }
                a = doc.getCharacterElement(Math.min(pos, doc.getLength())).getAttributes();
            }
            SimpleAttributeSet resolved = new SimpleAttributeSet(a);
            resolved.removeAttribute(AbstractDocument.ElementNameAttribute);
            if (resolved.getResolveParent() == null)
            {
                resolved.setResolveParent(doc.getStyle(StyleContext.DEFAULT_STYLE));
            }
            result.add(resolved);
        }
        return result;
    }

    /**
     * Applies character attributes to the selection while the text is edited (to the attributes
     * of text typed next when nothing is selected), otherwise to the whole text.
     */
    private void applyCharacterAttributes(AttributeSet attributes)
    {
        StyledDocument doc = getDocument();
        StyledEditorKit kit = (StyledEditorKit) textPane.getEditorKit();
        if (isEditMode())
        {
            int start = textPane.getSelectionStart();
            int end = textPane.getSelectionEnd();
            if (start != end)
            {
                doc.setCharacterAttributes(start, end - start, attributes, false);
            }
        }
        else
        {
            // the final newline is included so that text typed into empty text gets them too
            doc.setCharacterAttributes(0, doc.getLength() + 1, attributes, false);
        }
        kit.getInputAttributes().addAttributes(attributes);
        textUpdated();
    }

    /**
     * Whether the boolean attribute (StyleConstants.Bold, Italic or Underline) is set in all of
     * the attributes.
     */
    private boolean allSet(Object key, List<AttributeSet> attributes)
    {
        for (int i = 0; i < attributes.size(); i++)
        {
            if (!Boolean.TRUE.equals(attributes.get(i).getAttribute(key)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the one font family of the attributes, or null if they differ.
     */
    private String commonFamily(List<AttributeSet> attributes)
    {
        String result = null;
        for (int i = 0; i < attributes.size(); i++)
        {
            String family = StyleConstants.getFontFamily(attributes.get(i));
            if (result == null)
            {
                result = family;
            }
            else if (!result.equals(family))
            {
                return null;
            }
        }
        return result;
    }

    /**
     * Returns the one font size of the attributes, or -1 if they differ.
     */
    private int commonSize(List<AttributeSet> attributes)
    {
        int result = -1;
        for (int i = 0; i < attributes.size(); i++)
        {
            int size = StyleConstants.getFontSize(attributes.get(i));
            if (result == -1)
            {
                result = size;
            }
            else if (result != size)
            {
                return -1;
            }
        }
        return result;
    }

    /**
     * Returns true if all of the selected text is bold (the text typed next, when nothing is
     * selected).
     */
    public boolean getSelectionBold()
    {
        return allSet(StyleConstants.Bold, getAttributesInScope(true));
    }

    /**
     * Returns true if all of the selected text is italic.
     */
    public boolean getSelectionItalic()
    {
        return allSet(StyleConstants.Italic, getAttributesInScope(true));
    }

    /**
     * Returns true if all of the selected text is underlined.
     */
    public boolean getSelectionUnderline()
    {
        return allSet(StyleConstants.Underline, getAttributesInScope(true));
    }

    /**
     * Returns the font family of the selected text, or null if it is mixed.
     */
    public String getSelectionFontFamily()
    {
        return commonFamily(getAttributesInScope(true));
    }

    /**
     * Returns the font size of the selected text, or -1 if it is mixed.
     */
    public int getSelectionFontSize()
    {
        return commonSize(getAttributesInScope(true));
    }

    /**
     * Returns the colour of the first selected text.
     */
    public Color getSelectionForeground()
    {
        return StyleConstants.getForeground(getAttributesInScope(true).get(0));
    }

    /**
     * Returns true if the text is bold: the selection while the text is edited, otherwise all of
     * the text.
     */
    public boolean isBold()
    {
        return allSet(StyleConstants.Bold, getAttributesInScope(isEditMode()));
    }

    /**
     * Returns true if the text (the selection while edited) is italic.
     */
    public boolean isItalic()
    {
        return allSet(StyleConstants.Italic, getAttributesInScope(isEditMode()));
    }

    /**
     * Returns true if the text (the selection while edited) is underlined.
     */
    public boolean isUnderline()
    {
        return allSet(StyleConstants.Underline, getAttributesInScope(isEditMode()));
    }

    /**
     * Returns the font family of the text (the selection while edited), or null if it is mixed.
     */
    public String getFontFamily()
    {
        return commonFamily(getAttributesInScope(isEditMode()));
    }

    /**
     * Returns the font size of the text (the selection while edited), or -1 if it is mixed.
     */
    public int getFontSize()
    {
        return commonSize(getAttributesInScope(isEditMode()));
    }

    /**
     * Returns the colour of the text (of the first selected text while edited).
     */
    public Color getFontColor()
    {
        return StyleConstants.getForeground(getAttributesInScope(isEditMode()).get(0));
    }

    /**
     * Makes the selection (all of the text outside edit mode) bold or plain.
     */
    public void setBold(boolean bold)
    {
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setBold(a, bold);
        applyCharacterAttributes(a);
    }

    /**
     * Makes the selection (all of the text outside edit mode) italic or upright.
     */
    public void setItalic(boolean italic)
    {
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setItalic(a, italic);
        applyCharacterAttributes(a);
    }

    /**
     * Underlines the selection (all of the text outside edit mode) or removes its underline.
     */
    public void setUnderline(boolean underline)
    {
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setUnderline(a, underline);
        applyCharacterAttributes(a);
    }

    /**
     * Sets the font family of the selection (all of the text outside edit mode); null or an empty
     * name changes nothing.
     */
    public void setFontFamily(String family)
    {
        if (family == null || family.length() == 0)
        {
            return;
        }
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setFontFamily(a, family);
        applyCharacterAttributes(a);
    }

    /**
     * Sets the font size of the selection (all of the text outside edit mode); sizes below 1
     * change nothing.
     */
    public void setFontSize(int size)
    {
        if (size <= 0)
        {
            return;
        }
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setFontSize(a, size);
        applyCharacterAttributes(a);
    }

    /**
     * Sets the colour of the selection (all of the text outside edit mode); null changes nothing.
     */
    public void setFontColor(Color color)
    {
        if (color == null)
        {
            return;
        }
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setForeground(a, color);
        applyCharacterAttributes(a);
    }

    //////////////////////////////////////////////////////////////////////////
    // Lists

    /**
     * Gives the selected paragraphs (all paragraphs outside edit mode) the list style; null turns
     * them back into plain paragraphs.
     *
     * @param style the new list style, or null
     */
    public void setListStyle(ListStyle style)
    {
        StyledDocument doc = getDocument();
        javax.swing.text.Element root = doc.getDefaultRootElement();
        int first;
        int last;
        if (isEditMode())
        {
            first = root.getElementIndex(textPane.getSelectionStart());
            int end = textPane.getSelectionEnd();
            last = root.getElementIndex((end > textPane.getSelectionStart()) ? end - 1 : end);
        }
        else
        {
            first = 0;
            last = root.getElementCount() - 1;
        }
        listEditing = false;
        try
        {
            // from the last paragraph back, so inserted or removed bullets keep the earlier offsets
            for (int i = last; i >= first; i--)
            {
                javax.swing.text.Element paragraph = root.getElement(i);
                int start = paragraph.getStartOffset();
                boolean hasBullet = isBulletAt(start);
                if (style != null)
                {
                    AttributeSet textAttributes = doc.getCharacterElement(hasBullet ? start + 1 : start).getAttributes();
                    SimpleAttributeSet bullet = bulletAttributes(style, textAttributes);
                    if (hasBullet)
                    {
                        doc.setCharacterAttributes(start, 1, bullet, true);
                    }
                    else
                    {
                        doc.insertString(start, String.valueOf(BULLET_CHARACTER), bullet);
                    }
                }
                else if (hasBullet)
                {
                    doc.remove(start, 1);
                }
                javax.swing.text.Element changed = root.getElement(i);
                doc.setParagraphAttributes(changed.getStartOffset(), 0, paragraphAttributes(style), true);
            }
        }
        catch (BadLocationException ex)
        {
            Util.reportException(ex);
        }
        finally
        {
            listEditing = true;
        }
        textUpdated();
        textPane.repaint();
    }

    //////////////////////////////////////////////////////////////////////////
    // Alignment, background and margin

    /**
     * Sets the horizontal alignment of the published text and aligns the paragraphs with it.
     */
    public void setPublishHorizontalAlignment(int alignment)
    {
        super.setPublishHorizontalAlignment(alignment);
        if (textPane == null)
        {
            // called while the element is being built
            return;
        }
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setAlignment(a, getTextAlignment());
        StyledDocument doc = getDocument();
        undoSuppressed++;
        try
        {
            doc.setParagraphAttributes(0, doc.getLength() + 1, a, false);
        }
        finally
        {
            undoSuppressed--;
        }
        textPane.repaint();
    }

    /**
     * Sets the vertical alignment of the published text and places the text pane with it.
     */
    public void setPublishVerticalAlignment(int alignment)
    {
        super.setPublishVerticalAlignment(alignment);
        revalidate();
        repaint();
    }

    /**
     * Sets the background colour; null removes the background.
     */
    public void setBackground(Color background)
    {
        hasBackground = (background != null);
        super.setBackground(background);
        repaint();
    }

    /**
     * Returns true if the text has a background colour of its own.
     */
    public boolean hasBackground()
    {
        return hasBackground;
    }

    /**
     * Returns the background colour, or null if the text has none.
     */
    public Color getPublishBackgroundColor()
    {
        return hasBackground ? getBackground() : null;
    }

    /**
     * Returns the space between the element's edge and its text.
     */
    public Insets getMargin()
    {
        return (Insets) textPane.getMargin().clone();
    }

    /**
     * Sets the space between the element's edge and its text; null restores the default.
     */
    public void setMargin(Insets margin)
    {
        textPane.setMargin((Insets) ((margin != null) ? margin : DEFAULT_MARGIN).clone());
        revalidate();
        repaint();
    }

    /**
     * Sets the space between the element's edge and its text.
     */
    public void setMargin(int top, int left, int bottom, int right)
    {
        setMargin(new Insets(top, left, bottom, right));
    }

    /**
     * Draws the text smoothed or not.
     */
    public void setAntialiased(boolean antialiased)
    {
        this.antialiased = antialiased;
        textPane.repaint();
    }

    //////////////////////////////////////////////////////////////////////////
    // Sizes and layout

    /**
     * Runs a measurement on the text pane's root view, then gives the view back the pane's size.
     */
    private float measure(int width, int axis, boolean minimum)
    {
        AbstractDocument doc = (AbstractDocument) getDocument();
        View root = textPane.getUI().getRootView(textPane);
        Insets insets = textPane.getInsets();
        doc.readLock();
        try
        {
            root.setSize(Math.max(1, width), Integer.MAX_VALUE);
            float result = minimum ? root.getMinimumSpan(axis) : root.getPreferredSpan(axis);
            int paneWidth = textPane.getWidth() - insets.left - insets.right;
            int paneHeight = textPane.getHeight() - insets.top - insets.bottom;
            if (paneWidth > 0 && paneHeight > 0)
            {
                root.setSize(paneWidth, paneHeight);
            }
            return result;
        }
        finally
        {
            doc.readUnlock();
        }
    }

    /**
     * Returns the height the text needs when laid out in an element of the given width (both
     * without the element's border).
     */
    public int getElementHeightForWidth(int width)
    {
        Insets insets = textPane.getInsets();
        int textWidth = Math.max(1, width - insets.left - insets.right);
        return (int) Math.ceil(measure(textWidth, View.Y_AXIS, false)) + insets.top + insets.bottom;
    }

    /**
     * Returns the width the text needs to show without wrapping, but at most the given width.
     */
    public int getPreferredElementWidth(int maximumWidth)
    {
        Insets insets = textPane.getInsets();
        long width = (long) Math.ceil(measure(Integer.MAX_VALUE / 2, View.X_AXIS, false)) + insets.left + insets.right;
        return (int) Math.min(width, maximumWidth);
    }

    /**
     * Returns the width of the widest word, the narrowest the element can be.
     */
    public int getMinimumElementWidth()
    {
        Insets insets = textPane.getInsets();
        int width = Math.max(1, getElementWidth() - insets.left - insets.right);
        return (int) Math.ceil(measure(width, View.X_AXIS, true)) + insets.left + insets.right;
    }

    /**
     * Returns the size of the widest word with the height of the text at the current width,
     * unless a minimum size was set.
     */
    public Dimension getMinimumSize()
    {
        if (isMinimumSizeSet())
        {
            return super.getMinimumSize();
        }
        Insets insets = getInsets();
        int width = getMinimumElementWidth();
        int height = getElementHeightForWidth(Math.max(width, getElementWidth()));
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    /**
     * Returns the size of the text unwrapped, unless a preferred size was set.
     */
    public Dimension getPreferredSize()
    {
        if (isPreferredSizeSet())
        {
            return super.getPreferredSize();
        }
        Insets insets = getInsets();
        int width = getPreferredElementWidth(Integer.MAX_VALUE);
        int height = getElementHeightForWidth(width);
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    /**
     * Lays out the children, then places the text pane inside the inner bounds after the
     * vertical alignment: text at the top fills the inner bounds, text in the centre or at the
     * bottom is as high as it needs and sits there.
     */
    public void doLayout()
    {
        super.doLayout();
        Rectangle inner = getInnerBounds();
        int height = getElementHeightForWidth(inner.width);
        // A text element on a page is never lower than its text, as its minimum size says: the
        // layout gives it the height its text needs at its width.
        if ((getClass() == TextElement.class) && (height > inner.height))
        {
            setElementSize(inner.width, height);
            inner = getInnerBounds();
        }
        int y = inner.y;
        if (height < inner.height)
        {
            switch (getPublishVerticalAlignment())
            {
            case SwingConstants.CENTER:
                y += (inner.height - height) / 2;
                break;
            case SwingConstants.BOTTOM:
                y += inner.height - height;
                break;
            default:
                height = inner.height;
                break;
            }
        }
        textPane.setBounds(inner.x, y, inner.width, height);
    }

    /**
     * Called whenever the text or its formatting changes. Text being edited grows its element
     * downwards when it no longer fits.
     */
    protected void textUpdated()
    {
        if (textPane == null)
        {
            return;
        }
        if (isEditMode() && isShowing() && !(this instanceof TableElement.TableText))
        {
            int width = getElementWidth();
            int needed = getElementHeightForWidth(width);
            if (needed > getElementHeight())
            {
                setElementSize(width, needed);
                validate();
                Page parentPage = getPage();
                if (parentPage != null)
                {
                    parentPage.revalidate();
                    parentPage.validateElementLocations();
                }
                return;
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Keeps the empty look and the size in step with the document. The size is worked out once
     * the change is complete, since the views follow the document only after its listeners ran.
     */
    private void documentChanged()
    {
        updateEmptyAppearance();
        textPane.repaint();
        if (!textUpdatePending)
        {
            textUpdatePending = true;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    textUpdatePending = false;
                    textUpdated();
                }
            });
        }
    }

    private void updateEmptyAppearance()
    {
        setEmptyAppearance(!isEditMode() && getDocument().getLength() == 0);
    }

    /**
     * Shows or hides the look of an empty text element: a dotted outline in place of text.
     */
    public void setEmptyAppearance(boolean empty)
    {
        if (emptyAppearance != empty)
        {
            emptyAppearance = empty;
            repaint();
        }
    }

    /**
     * Paints the background, if the text has one of its own, and the outline of empty text. The
     * page shows through everywhere else.
     */
    protected void paintComponent(Graphics g)
    {
        Rectangle inner = getInnerBounds();
        if (hasBackground && getBackground() != null)
        {
            g.setColor(getBackground());
            g.fillRect(inner.x, inner.y, inner.width, inner.height);
        }
        if (emptyAppearance && inner.width > 1 && inner.height > 1)
        {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.clipRect(inner.x, inner.y, inner.width, inner.height);
            g2.setColor(Color.GRAY);
            g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 2, 2 }, 0));
            g2.drawRect(inner.x, inner.y, inner.width - 1, inner.height - 1);
            String hint = Util.optMsg("text.empty.hint");
            if (hint != null && hint.length() > 0)
            {
                g2.setFont(getDefaultTextFont());
                FontMetrics metrics = g2.getFontMetrics();
                Insets margin = textPane.getMargin();
                g2.drawString(hint, inner.x + margin.left, inner.y + margin.top + metrics.getAscent());
            }
            g2.dispose();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Editing

    /**
     * Starts or ends editing the text in place. While edited, the text pane takes the keyboard
     * and its changes go to the page's text undo listener.
     */
    public void setEditMode(boolean edit)
    {
        super.setEditMode(edit);
        boolean editing = isEditMode();
        textPane.setEditable(editing);
        textPane.setFocusable(editing);
        textPane.getCaret().setVisible(editing);
        textPane.getCaret().setSelectionVisible(editing);
        if (editing)
        {
            textPane.requestFocusInWindow();
        }
        updateEmptyAppearance();
    }

    /**
     * While the text is edited, the focus goes to its text pane, which takes the keyboard.
     */
    public void requestFocus()
    {
        if (isEditMode())
        {
            textPane.requestFocus();
        }
        else
        {
            super.requestFocus();
        }
    }

    /**
     * Starts editing new text as soon as the user inserts it; text has no properties dialog.
     */
    public void initialInsert()
    {
        setEditMode(true);
    }

    /**
     * Selects all of the text.
     */
    public void selectAll()
    {
        skipBullets = false;
        try
        {
            textPane.setCaretPosition(0);
            textPane.moveCaretPosition(getDocument().getLength());
        }
        finally
        {
            skipBullets = true;
        }
    }

    /**
     * Clears the selection, leaving the caret at its start.
     */
    public void selectNone()
    {
        textPane.setCaretPosition(textPane.getSelectionStart());
    }

    /**
     * Enters edit mode on a double click of the selected element, with the caret at the click.
     */
    protected void elementDoubleClicked(MouseEvent e)
    {
        if (isSelected() && !isEditMode())
        {
            setEditMode(true);
            if (isEditMode())
            {
                Point p = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), textPane);
                int offset = textPane.viewToModel2D(p);
                if (offset >= 0)
                {
                    textPane.setCaretPosition(offset);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Links

    /**
     * Returns the link that all of the text carries, or null if none or not all of it does.
     */
    public Link getLink()
    {
        StyledDocument doc = getDocument();
        List<AttributeSet> runs = getRunAttributes(0, doc.getLength());
        Link result = null;
        for (int i = 0; i < runs.size(); i++)
        {
            Link link = (Link) runs.get(i).getAttribute(LINK_ATTRIBUTE);
            if (link == null || (result != null && !sameLink(result, link)))
            {
                return null;
            }
            result = link;
        }
        return result;
    }

    /**
     * Links all of the text; null removes every link from it.
     */
    public void setLink(Link link)
    {
        StyledDocument doc = getDocument();
        int pos = 0;
        int end = doc.getLength();
        while (pos < end)
        {
            javax.swing.text.Element run = doc.getCharacterElement(pos);
            int runEnd = Math.min(end, run.getEndOffset());
            if (runEnd <= pos)
            {
                break;
            }
            if (!BULLET_ELEMENT_NAME.equals(run.getName()))
            {
                SimpleAttributeSet a = new SimpleAttributeSet(run.getAttributes());
                if (link != null)
                {
                    a.addAttribute(LINK_ATTRIBUTE, link);
                }
                else
                {
                    a.removeAttribute(LINK_ATTRIBUTE);
                }
                doc.setCharacterAttributes(pos, runEnd - pos, a, true);
            }
            pos = runEnd;
        }
        textPane.repaint();
    }

    /**
     * Returns the areas of the linked text, relative to the element's inner bounds, with the
     * link shown in each.
     *
     * @return a map from Rectangle to Link
     */
    public Map getLinkMap()
    {
        Map<Rectangle, Link> result = new HashMap<Rectangle, Link>();
        StyledDocument doc = getDocument();
        Rectangle inner = getInnerBounds();
        int dx = textPane.getX() - inner.x;
        int dy = textPane.getY() - inner.y;
        try
        {
            for (int pos = 0; pos < doc.getLength(); pos++)
            {
                Link link = (Link) doc.getCharacterElement(pos).getAttributes().getAttribute(LINK_ATTRIBUTE);
                if (link == null || isBulletAt(pos))
                {
                    continue;
                }
                Rectangle2D from = textPane.modelToView2D(pos);
                Rectangle2D to = textPane.modelToView2D(pos + 1);
                if (from == null || to == null)
                {
                    continue;
                }
                int x0 = (int) from.getX();
                // the last character of a line ends where the next line starts
                int x1 = (Math.abs(to.getY() - from.getY()) < 1) ? (int) to.getX()
                    : x0 + textPane.getFontMetrics(doc.getFont(doc.getCharacterElement(pos).getAttributes()))
                        .charWidth(doc.getText(pos, 1).charAt(0));
                Rectangle r = new Rectangle(Math.min(x0, x1) + dx, (int) from.getY() + dy,
                                            Math.abs(x1 - x0), (int) from.getHeight());
                Rectangle joined = null;
                for (Map.Entry<Rectangle, Link> entry : result.entrySet())
                {
                    Rectangle key = entry.getKey();
                    if (entry.getValue() == link && key.y == r.y && key.x + key.width == r.x)
                    {
                        joined = key;
                        break;
                    }
                }
                if (joined != null)
                {
                    result.remove(joined);
                    r = r.union(joined);
                }
                result.put(r, link);
            }
        }
        catch (BadLocationException ex)
        {
            Util.reportException(ex);
        }
        return result;
    }

    /**
     * Returns the colour links are shown in: the page's link colour, or blue.
     */
    private Color getLinkColor()
    {
        Page page = getTopLevelPage();
        Color color = (page != null) ? page.getLinkColor() : null;
        return (color != null) ? color : Color.BLUE;
    }

    //////////////////////////////////////////////////////////////////////////
    // Publishing

    /**
     * Writes the text: its margin as a processing comment, then the HTML text inside a
     * <code>&lt;span class="text"&gt;</code>, which the importer reads back as one text element.
     * Text rendered as an image is written as that image, with the HTML kept in a comment.
     */
    public void publish(PublishContext context, PrintWriter out)
    {
        writeName(context, out);
        writeStartFlags(context, out);
        if (getHtmlBefore() != null)
        {
            out.print("<!--$begin htmlBefore$-->");
            out.print(getHtmlBefore());
            out.print("<!--$end htmlBefore$-->");
        }
        if (getHtmlInside() != null)
        {
            out.print("<!--$htmlInside " + getHtmlInside() + "$-->");
        }
        Insets margin = getMargin();
        out.print("<!--$text margin=\"" + margin.top + "," + margin.left + "," + margin.bottom + ","
                  + margin.right + "\"$-->");
        String inside = (getHtmlInside() != null) ? " " + getHtmlInside() : "";
        String text = getText(context);
        ImageAsset image = renderedAsImage ? getRenderedImage() : null;
        if (image != null)
        {
            Rectangle inner = getInnerBounds();
            out.print("<!--$imageText " + text + "$-->");
            out.print("<!--$imageTextFile " + image.getAssetID() + "$-->");
            out.print("<span class=\"text\"" + inside + "><img src=\""
                      + escape(String.valueOf(image.getHREF().getLinkString(context))) + "\" width=\""
                      + inner.width + "\" height=\"" + inner.height + "\" border=\"0\" alt=\""
                      + escape(visibleText(textPane.getText()).replace('\n', ' ')) + "\"></span>");
        }
        else
        {
            out.print("<span class=\"text\" style=\"display:block;padding:" + margin.top + "px "
                      + margin.right + "px " + margin.bottom + "px " + margin.left + "px\"" + inside + ">");
            out.print(text);
            out.print("</span>");
        }
        writeEndFlags(context, out);
        if (getHtmlAfter() != null)
        {
            out.print("<!--$begin htmlAfter$-->");
            out.print(getHtmlAfter());
            out.print("<!--$end htmlAfter$-->");
        }
    }

    /**
     * Returns true if the text is published as an image of itself, so it looks the same without
     * its fonts.
     */
    public boolean isRenderedAsImage()
    {
        return renderedAsImage;
    }

    /**
     * Sets whether the text is published as an image of itself.
     */
    public void setRenderedAsImage(boolean renderedAsImage)
    {
        this.renderedAsImage = renderedAsImage;
    }

    /**
     * Sets the file the text is rendered into when published as an image. The path is kept
     * relative to the root of the page's site.
     *
     * @param image the local image file
     * @param page the page the text is on
     */
    public void setImagePath(File image, PageAsset page)
    {
        Site site = (page != null) ? page.getSite() : null;
        if (image == null || site == null || site.getLocalPath() == null)
        {
            imagePath = null;
            return;
        }
        try
        {
            imagePath = site.getRelativePathFor(image);
        }
        catch (IllegalArgumentException ex)
        {
            // the file is outside the site; a new one is rendered into the site when published
            imagePath = null;
        }
    }

    /**
     * Renders the text into its image file in the active site and returns the image asset, or
     * null if there is no local site to hold it.
     */
    private ImageAsset getRenderedImage()
    {
        Site site = Site.getActiveSite();
        if (site == null || site.getLocalPath() == null)
        {
            return null;
        }
        if (imagePath == null)
        {
            imagePath = Site.AUTO_IMAGE_PATH + "/text-" + Integer.toHexString(System.identityHashCode(this))
                + "-" + Long.toString(System.currentTimeMillis(), 36) + ".png";
        }
        File file = new File(site.getLocalPath(), imagePath.replace('/', File.separatorChar));
        Rectangle inner = getInnerBounds();
        if (inner.width <= 0 || inner.height <= 0)
        {
            return null;
        }
        BufferedImage image = new BufferedImage(inner.width, inner.height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        try
        {
            if (hasBackground && getBackground() != null)
            {
                g.setColor(getBackground());
                g.fillRect(0, 0, inner.width, inner.height);
            }
            // The pane is painted only on the event thread: a publish runs on a worker thread.
            Util.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    g.translate(textPane.getX() - inner.x, textPane.getY() - inner.y);
                    boolean editable = textPane.isEditable();
                    textPane.getCaret().setVisible(false);
                    textPane.paint(g);
                    textPane.getCaret().setVisible(editable && isEditMode());
                }
            });
        }
        finally
        {
            g.dispose();
        }
        try
        {
            file.getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
            site.addAsset(file);
            Asset asset = site.getAsset(site.getRelativePathFor(file));
            return (asset instanceof ImageAsset) ? (ImageAsset) asset : null;
        }
        catch (IOException ex)
        {
            Util.reportException(ex);
            return null;
        }
    }

    /**
     * Returns the assets the published text needs: the assets its links lead to, the images of
     * its bullets and, when it is published as an image, that image.
     */
    public Asset[] getDependencies(PublishContext context)
    {
        Set<Asset> result = new HashSet<Asset>();
        StyledDocument doc = getDocument();
        int pos = 0;
        while (pos < doc.getLength())
        {
            javax.swing.text.Element run = doc.getCharacterElement(pos);
            AttributeSet a = run.getAttributes();
            Link link = (Link) a.getAttribute(LINK_ATTRIBUTE);
            if (link != null && link.getHREF() instanceof AssetHREF && ((AssetHREF) link.getHREF()).getAsset() != null)
            {
                result.add(((AssetHREF) link.getHREF()).getAsset());
            }
            ListStyle style = (ListStyle) a.getAttribute(LIST_STYLE_ATTRIBUTE);
            if (style != null && BULLET_ELEMENT_NAME.equals(run.getName()) && style.getBullet() != null)
            {
                result.add(style.getBullet());
            }
            pos = Math.max(pos + 1, run.getEndOffset());
        }
        if (renderedAsImage)
        {
            ImageAsset image = getRenderedImage();
            if (image != null)
            {
                result.add(image);
            }
        }
        return result.toArray(new Asset[result.size()]);
    }

    /**
     * Follows deleted and renamed assets: links to a deleted asset are removed, links to a
     * renamed one lead to its new name; bullets showing a deleted image become discs.
     *
     * @return descriptions of the changes made
     */
    public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated)
    {
        Set<String> changes = new HashSet<String>();
        List<Asset> deletedList = (deleted != null) ? Arrays.asList(deleted) : new ArrayList<Asset>();
        StyledDocument doc = getDocument();
        String pageName = getPageDescriptor();
        int pos = 0;
        while (pos < doc.getLength())
        {
            javax.swing.text.Element run = doc.getCharacterElement(pos);
            int start = run.getStartOffset();
            int end = Math.min(run.getEndOffset(), doc.getLength());
            AttributeSet a = run.getAttributes();
            Link link = (Link) a.getAttribute(LINK_ATTRIBUTE);
            Asset linked = (link != null && link.getHREF() instanceof AssetHREF) ? ((AssetHREF) link.getHREF()).getAsset() : null;
            if (linked != null)
            {
                Link newLink = link;
                if (deletedList.contains(linked))
                {
                    newLink = null;
                    changes.add(Util.msg("update.textElement.link.delete",
                                         new String[] { pageName, linked.getDescriptor() }));
                }
                else if (renamedSrc != null)
                {
                    for (int i = 0; i < renamedSrc.length; i++)
                    {
                        if (renamedSrc[i] == linked)
                        {
                            newLink = new Link(renamedDest[i].getHREF(), link.getTarget());
                            changes.add(Util.msg("update.textElement.link.rename",
                                                 new String[] { pageName, linked.getDescriptor(), renamedDest[i].getDescriptor() }));
                            break;
                        }
                    }
                }
                if (newLink != link)
                {
                    SimpleAttributeSet replaced = new SimpleAttributeSet(a);
                    if (newLink != null)
                    {
                        replaced.addAttribute(LINK_ATTRIBUTE, newLink);
                    }
                    else
                    {
                        replaced.removeAttribute(LINK_ATTRIBUTE);
                    }
                    doc.setCharacterAttributes(start, end - start, replaced, true);
                }
            }
            ListStyle style = (ListStyle) a.getAttribute(LIST_STYLE_ATTRIBUTE);
            if (style != null && BULLET_ELEMENT_NAME.equals(run.getName()) && style.getBullet() != null)
            {
                ListStyle newStyle = style;
                if (deletedList.contains(style.getBullet()))
                {
                    newStyle = new ListStyle(ListStyle.DISC, style.getMargin());
                }
                else if (renamedSrc != null)
                {
                    for (int i = 0; i < renamedSrc.length; i++)
                    {
                        if (renamedSrc[i] == style.getBullet() && renamedDest[i] instanceof ImageAsset)
                        {
                            newStyle = new ListStyle((ImageAsset) renamedDest[i], style.getMargin());
                            break;
                        }
                    }
                }
                if (newStyle != style)
                {
                    SimpleAttributeSet replaced = new SimpleAttributeSet(a);
                    replaced.addAttribute(LIST_STYLE_ATTRIBUTE, newStyle);
                    doc.setCharacterAttributes(start, end - start, replaced, true);
                }
            }
            pos = Math.max(pos + 1, end);
        }
        textPane.repaint();
        return changes;
    }

    /**
     * Names the page the text is on, for the change descriptions.
     */
    private String getPageDescriptor()
    {
        Page page = getTopLevelPage();
        if (page == null)
        {
            return "";
        }
        return (page.getPageAsset() != null) ? page.getPageAsset().getDescriptor() : page.getPageFileName();
    }

    //////////////////////////////////////////////////////////////////////////
    // Copying

    /**
     * Copies another element's data; from a text element also its text with all its formatting,
     * its margin and how it is published.
     */
    public void setDataFrom(Element src)
    {
        super.setDataFrom(src);
        if (src instanceof TextElement)
        {
            TextElement text = (TextElement) src;
            copyDocument(text.getDocument());
            setMargin(text.getMargin());
            setBackground(text.getPublishBackgroundColor());
            renderedAsImage = text.renderedAsImage;
            imagePath = text.imagePath;
            antialiased = text.antialiased;
            defaultColor = text.defaultColor;
            textPane.repaint();
        }
    }

    /**
     * Replaces the document's content with a copy of another document's, runs and paragraph
     * formatting included, without recording undo.
     */
    private void copyDocument(StyledDocument from)
    {
        StyledDocument doc = getDocument();
        undoSuppressed++;
        listEditing = false;
        try
        {
            doc.remove(0, doc.getLength());
            doc.setCharacterAttributes(0, 1, SimpleAttributeSet.EMPTY, true);
            int pos = 0;
            int length = from.getLength();
            while (pos < length)
            {
                javax.swing.text.Element run = from.getCharacterElement(pos);
                int end = Math.min(run.getEndOffset(), length);
                if (end <= pos)
                {
                    break;
                }
                doc.insertString(pos, from.getText(pos, end - pos), localAttributes(run.getAttributes()));
                pos = end;
            }
            javax.swing.text.Element fromRoot = from.getDefaultRootElement();
            javax.swing.text.Element root = doc.getDefaultRootElement();
            Style defaults = doc.getStyle(StyleContext.DEFAULT_STYLE);
            for (int i = 0; i < fromRoot.getElementCount() && i < root.getElementCount(); i++)
            {
                SimpleAttributeSet a = localAttributes(fromRoot.getElement(i).getAttributes());
                a.setResolveParent(defaults);
                doc.setParagraphAttributes(root.getElement(i).getStartOffset(), 0, a, true);
            }
        }
        catch (BadLocationException ex)
        {
            Util.reportException(ex);
        }
        finally
        {
            listEditing = true;
            undoSuppressed--;
        }
        revalidate();
        repaint();
    }

    /**
     * Returns a copy of the attributes defined in the set itself, not those it resolves to.
     */
    private static SimpleAttributeSet localAttributes(AttributeSet a)
    {
        SimpleAttributeSet result = new SimpleAttributeSet();
        Enumeration<?> names = a.getAttributeNames();
        while (names.hasMoreElements())
        {
            Object name = names.nextElement();
            if (name != AttributeSet.ResolveAttribute)
            {
                result.addAttribute(name, a.getAttribute(name));
            }
        }
        return result;
    }

    //////////////////////////////////////////////////////////////////////////
    // Text pane

    /**
     * The text pane: it paints with smoothed text when asked to, and keeps the document's
     * defaults when the look and feel changes.
     */
    private class TextPane extends JTextPane
    {
        public void updateUI()
        {
            super.updateUI();
            if (textPane == this)
            {
                updateDefaultAttributes();
            }
        }

        protected void paintComponent(Graphics g)
        {
            if (antialiased)
            {
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                                  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                                  RenderingHints.VALUE_ANTIALIAS_ON);
            }
            super.paintComponent(g);
        }
    }

    /**
     * A border as wide as the text pane's margin, so the margin holds whatever the look and feel.
     */
    private static class MarginBorder extends AbstractBorder
    {
        public Insets getBorderInsets(Component c)
        {
            return getBorderInsets(c, new Insets(0, 0, 0, 0));
        }

        public Insets getBorderInsets(Component c, Insets insets)
        {
            Insets margin = (c instanceof JTextComponent) ? ((JTextComponent) c).getMargin() : null;
            if (margin == null)
            {
                insets.top = insets.left = insets.bottom = insets.right = 0;
            }
            else
            {
                insets.top = margin.top;
                insets.left = margin.left;
                insets.bottom = margin.bottom;
                insets.right = margin.right;
            }
            return insets;
        }
    }

    /**
     * The editor kit: its views show bullets and paint links in the page's link colour, and text
     * typed after a bullet does not take the bullet's list style.
     */
    private class TextEditorKit extends StyledEditorKit
    {
        private final ViewFactory factory = new TextViewFactory();

        public ViewFactory getViewFactory()
        {
            return factory;
        }

        protected void createInputAttributes(javax.swing.text.Element element, MutableAttributeSet set)
        {
            super.createInputAttributes(element, set);
            set.removeAttribute(LIST_STYLE_ATTRIBUTE);
        }

        public Object clone()
        {
            return new TextEditorKit();
        }
    }

    private class TextViewFactory implements ViewFactory
    {
        public View create(javax.swing.text.Element element)
        {
            String kind = element.getName();
            if (BULLET_ELEMENT_NAME.equals(kind))
            {
                return new BulletView(element);
            }
            if (AbstractDocument.ParagraphElementName.equals(kind))
            {
                return new javax.swing.text.ParagraphView(element);
            }
            if (AbstractDocument.SectionElementName.equals(kind))
            {
                return new BoxView(element, View.Y_AXIS);
            }
            if (StyleConstants.ComponentElementName.equals(kind))
            {
                return new ComponentView(element);
            }
            if (StyleConstants.IconElementName.equals(kind))
            {
                return new javax.swing.text.IconView(element);
            }
            return new RunView(element);
        }
    }

    /**
     * A run of text; linked text shows underlined in the page's link colour.
     */
    private class RunView extends LabelView
    {
        RunView(javax.swing.text.Element element)
        {
            super(element);
        }

        private boolean isLink()
        {
            return getAttributes().getAttribute(LINK_ATTRIBUTE) != null;
        }

        public Color getForeground()
        {
            return isLink() ? getLinkColor() : super.getForeground();
        }

        public boolean isUnderline()
        {
            return isLink() || super.isUnderline();
        }
    }

    /**
     * The bullet of a list paragraph: it takes the paragraph's left margin and draws its mark
     * (disc, circle, square, number, letter or image) at the right of that space.
     */
    private class BulletView extends View
    {
        BulletView(javax.swing.text.Element element)
        {
            super(element);
        }

        private ListStyle getStyle()
        {
            return (ListStyle) getAttributes().getAttribute(LIST_STYLE_ATTRIBUTE);
        }

        private Font getFont()
        {
            return ((StyledDocument) getDocument()).getFont(getAttributes());
        }

        private FontMetrics getMetrics()
        {
            return textPane.getFontMetrics(getFont());
        }

        public float getPreferredSpan(int axis)
        {
            if (axis == View.X_AXIS)
            {
                ListStyle style = getStyle();
                return (style != null) ? Math.max(0, style.getMargin().left) : 0;
            }
            return getMetrics().getHeight();
        }

        public float getAlignment(int axis)
        {
            if (axis == View.Y_AXIS)
            {
                FontMetrics metrics = getMetrics();
                return (float) metrics.getAscent() / Math.max(1, metrics.getHeight());
            }
            return 0;
        }

        public int getBreakWeight(int axis, float pos, float len)
        {
            return (axis == View.X_AXIS) ? View.BadBreakWeight : super.getBreakWeight(axis, pos, len);
        }

        public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException
        {
            Rectangle r = a.getBounds();
            if (pos >= getEndOffset())
            {
                r.x += r.width;
            }
            r.width = 0;
            return r;
        }

        public int viewToModel(float x, float y, Shape a, Position.Bias[] bias)
        {
            Rectangle r = a.getBounds();
            bias[0] = Position.Bias.Forward;
            return (x < r.x + r.width / 2) ? getStartOffset() : getEndOffset();
        }

        public void paint(Graphics g, Shape a)
        {
            ListStyle style = getStyle();
            if (style == null || style.getType() == ListStyle.NONE)
            {
                return;
            }
            Rectangle r = a.getBounds();
            Graphics2D g2 = (Graphics2D) g.create();
            try
            {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                Font font = getFont();
                FontMetrics metrics = g2.getFontMetrics(font);
                g2.setFont(font);
                g2.setColor(((StyledDocument) getDocument()).getForeground(getAttributes()));
                int gap = Math.max(4, metrics.getHeight() / 3);
                int right = r.x + r.width - gap;
                int baseline = r.y + metrics.getAscent();
                int middle = baseline - metrics.getAscent() / 3;
                int d = Math.max(4, metrics.getAscent() / 3);
                switch (style.getType())
                {
                case ListStyle.CIRCLE:
                    g2.drawOval(right - d, middle - d / 2, d - 1, d - 1);
                    break;
                case ListStyle.SQUARE:
                    g2.fillRect(right - d, middle - d / 2, d, d);
                    break;
                case ListStyle.DECIMAL:
                case ListStyle.UPPER_ROMAN:
                case ListStyle.LOWER_ROMAN:
                case ListStyle.UPPER_ALPHA:
                case ListStyle.LOWER_ALPHA:
                    String label = style.getLabel(getNumber()) + ".";
                    g2.drawString(label, right - metrics.stringWidth(label), baseline);
                    break;
                case ListStyle.IMAGE:
                    Image image = style.getBulletImage();
                    int w = (image != null) ? image.getWidth(null) : -1;
                    int h = (image != null) ? image.getHeight(null) : -1;
                    if (w > 0 && h > 0)
                    {
                        int maxHeight = Math.max(1, metrics.getHeight());
                        if (h > maxHeight)
                        {
                            w = Math.max(1, w * maxHeight / h);
                            h = maxHeight;
                        }
                        g2.drawImage(image, right - w, middle - h / 2, w, h, null);
                    }
                    else
                    {
                        g2.fillOval(right - d, middle - d / 2, d, d);
                    }
                    break;
                default:
                    g2.fillOval(right - d, middle - d / 2, d, d);
                    break;
                }
            }
            finally
            {
                g2.dispose();
            }
        }

        /**
         * Returns the number of this item: one more than the number of list paragraphs of the
         * same style right before it.
         */
        private int getNumber()
        {
            javax.swing.text.Element root = getDocument().getDefaultRootElement();
            int index = root.getElementIndex(getStartOffset());
            ListStyle style = getStyle();
            int number = 1;
            for (int i = index - 1; i >= 0; i--)
            {
                ListStyle previous = getListStyle(root.getElement(i));
                if (previous == null || !previous.equals(style))
                {
                    break;
                }
                number++;
            }
            return number;
        }
    }

    /**
     * Keeps the caret from resting in front of a bullet: it moves behind it, and moving left
     * from behind a bullet goes to the end of the paragraph before.
     */
    private class BulletNavigationFilter extends NavigationFilter
    {
        private int skip(int dot)
        {
            return (skipBullets && isBulletAt(dot)) ? dot + 1 : dot;
        }

        public void setDot(NavigationFilter.FilterBypass fb, int dot, Position.Bias bias)
        {
            fb.setDot(skip(dot), bias);
        }

        public void moveDot(NavigationFilter.FilterBypass fb, int dot, Position.Bias bias)
        {
            fb.moveDot(skip(dot), bias);
        }

        public int getNextVisualPositionFrom(JTextComponent text, int pos, Position.Bias bias,
                                             int direction, Position.Bias[] biasRet)
            throws BadLocationException
        {
            int next = super.getNextVisualPositionFrom(text, pos, bias, direction, biasRet);
            if (direction == SwingConstants.WEST && next != pos && isBulletAt(next))
            {
                return (next > 0) ? next - 1 : pos;
            }
            return next;
        }
    }

    /**
     * Keeps lists whole while the text is edited: a new paragraph made in a list continues it,
     * a paragraph that lost its bullet loses its list indent, bullets merged into the middle of
     * a paragraph are dropped, and bullet characters typed or pasted are left out.
     */
    private class ListFilter extends DocumentFilter
    {
        public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr)
            throws BadLocationException
        {
            if (listEditing && string != null)
            {
                string = visibleBullets(string);
            }
            fb.insertString(offset, string, attr);
            if (listEditing && string != null && string.indexOf('\n') >= 0)
            {
                continueLists(fb, offset, string.length());
            }
        }

        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException
        {
            if (listEditing && text != null)
            {
                text = visibleBullets(text);
            }
            fb.replace(offset, length, text, attrs);
            if (listEditing)
            {
                if (length > 0)
                {
                    repairParagraph(fb, offset);
                }
                if (text != null && text.indexOf('\n') >= 0)
                {
                    continueLists(fb, offset, text.length());
                }
            }
        }

        public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException
        {
            fb.remove(offset, length);
            if (listEditing)
            {
                repairParagraph(fb, offset);
            }
        }

        private String visibleBullets(String text)
        {
            return (text.indexOf(BULLET_CHARACTER) >= 0) ? text.replace(String.valueOf(BULLET_CHARACTER), "") : text;
        }

        /**
         * Gives the paragraphs that start inside the inserted text a bullet if the paragraph
         * before them has one.
         */
        private void continueLists(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException
        {
            StyledDocument doc = getDocument();
            javax.swing.text.Element root = doc.getDefaultRootElement();
            int first = root.getElementIndex(offset) + 1;
            int last = root.getElementIndex(offset + length);
            for (int i = last; i >= first; i--)
            {
                javax.swing.text.Element paragraph = root.getElement(i);
                ListStyle previous = getListStyle(root.getElement(i - 1));
                int start = paragraph.getStartOffset();
                if (previous != null && !isBulletAt(start))
                {
                    fb.insertString(start, String.valueOf(BULLET_CHARACTER),
                                    bulletAttributes(previous, doc.getCharacterElement(start).getAttributes()));
                    doc.setParagraphAttributes(start, 0, paragraphAttributes(previous), true);
                }
            }
        }

        /**
         * Drops bullets that are no longer at the start of the paragraph holding the offset and
         * fits the paragraph's indent to what it starts with.
         */
        private void repairParagraph(DocumentFilter.FilterBypass fb, int offset) throws BadLocationException
        {
            StyledDocument doc = getDocument();
            javax.swing.text.Element paragraph = doc.getParagraphElement(offset);
            for (int pos = paragraph.getEndOffset() - 1; pos > paragraph.getStartOffset(); pos--)
            {
                if (isBulletAt(pos))
                {
                    fb.remove(pos, 1);
                }
            }
            paragraph = doc.getParagraphElement(offset);
            ListStyle style = getListStyle(paragraph);
            AttributeSet current = paragraph.getAttributes();
            int indent = (style != null) ? style.getMargin().left : 0;
            if ((int) StyleConstants.getLeftIndent(current) != indent)
            {
                doc.setParagraphAttributes(paragraph.getStartOffset(), 0, paragraphAttributes(style), true);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Reading HTML

    /**
     * A paragraph read from HTML: its runs of text with their attributes, and its list style.
     */
    private static class Paragraph
    {
        ListStyle list;
        final List<String> texts = new ArrayList<String>();
        final List<AttributeSet> attributes = new ArrayList<AttributeSet>();

        boolean isEmpty()
        {
            return texts.isEmpty();
        }

        void add(String text, AttributeSet a)
        {
            int last = texts.size() - 1;
            if (last >= 0 && attributes.get(last).isEqual(a))
            {
                texts.set(last, texts.get(last) + text);
            }
            else
            {
                texts.add(text);
                attributes.add(a);
            }
        }

        AttributeSet getFirstAttributes()
        {
            return attributes.isEmpty() ? null : attributes.get(0);
        }

        AttributeSet getLastAttributes()
        {
            return attributes.isEmpty() ? null : attributes.get(attributes.size() - 1);
        }
    }

    /**
     * Reads HTML into paragraphs. Line breaks, block tags and list items start paragraphs (soft
     * line breaks do not); font, style, bold, italic, underline and anchor tags set the
     * attributes of the runs; heads, scripts and images are left out (the image of text published
     * as an image comes back with the text).
     */
    private class HtmlReader extends HTMLEditorKit.ParserCallback
    {
        private final URL base;
        private final List<Paragraph> paragraphs = new ArrayList<Paragraph>();
        private Paragraph current = new Paragraph();
        private final Stack<HTML.Tag> tags = new Stack<HTML.Tag>();
        private final Stack<SimpleAttributeSet> styles = new Stack<SimpleAttributeSet>();
        private final Stack<ListStyle> lists = new Stack<ListStyle>();
        private boolean blockPending;
        private int ignored;
        private int pre;
        private int cell;

        HtmlReader(URL base)
        {
            this.base = base;
            paragraphs.add(current);
            styles.push(new SimpleAttributeSet());
        }

        List<Paragraph> getParagraphs()
        {
            return paragraphs;
        }

        private void newParagraph()
        {
            current = new Paragraph();
            paragraphs.add(current);
            blockPending = false;
        }

        /**
         * Starts a new paragraph unless the current one is still empty.
         */
        private void block()
        {
            if (!current.isEmpty() || current.list != null)
            {
                blockPending = true;
            }
        }

        public void handleText(char[] data, int pos)
        {
            if (ignored > 0)
            {
                return;
            }
            String text = new String(data);
            if (pre == 0 && text.trim().length() == 0 && (blockPending || current.isEmpty()))
            {
                return;
            }
            if (blockPending)
            {
                newParagraph();
            }
            text = text.replace('\u00a0', ' ').replace("\r", "");
            AttributeSet a = styles.peek().copyAttributes();
            int start = 0;
            for (int i = 0; i <= text.length(); i++)
            {
                if (i == text.length() || text.charAt(i) == '\n')
                {
                    String piece = text.substring(start, i).replace(String.valueOf(BULLET_CHARACTER), "");
                    if (piece.length() > 0)
                    {
                        current.add(piece, a);
                    }
                    if (i < text.length())
                    {
                        newParagraph();
                    }
                    start = i + 1;
                }
            }
        }

        public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int pos)
        {
            if (ignored > 0)
            {
                return;
            }
            if (tag == HTML.Tag.BR)
            {
                if (a.isDefined("soft"))
                {
                    return;
                }
                if (blockPending)
                {
                    newParagraph();
                }
                newParagraph();
            }
            else if (tag == HTML.Tag.HR)
            {
                block();
            }
        }

        public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos)
        {
            if (tag == HTML.Tag.HEAD || tag == HTML.Tag.TITLE || tag == HTML.Tag.SCRIPT || tag == HTML.Tag.STYLE)
            {
                ignored++;
                return;
            }
            if (ignored > 0)
            {
                return;
            }
            if (tag == HTML.Tag.UL || tag == HTML.Tag.OL)
            {
                block();
                lists.push(readListStyle(tag, a));
                return;
            }
            if (tag == HTML.Tag.LI)
            {
                if (blockPending || !current.isEmpty() || current.list != null)
                {
                    newParagraph();
                }
                current.list = lists.isEmpty() ? new ListStyle(ListStyle.DISC) : lists.peek();
                return;
            }
            if (tag == HTML.Tag.TR)
            {
                block();
                cell = 0;
                return;
            }
            if (tag == HTML.Tag.TD || tag == HTML.Tag.TH)
            {
                if (cell++ > 0 && !current.isEmpty() && !blockPending)
                {
                    current.add(" ", styles.peek().copyAttributes());
                }
                return;
            }
            if (tag == HTML.Tag.PRE)
            {
                block();
                pre++;
            }
            if (tag == HTML.Tag.P || tag == HTML.Tag.DIV || tag == HTML.Tag.CENTER || tag == HTML.Tag.BLOCKQUOTE
                || tag == HTML.Tag.TABLE || tag == HTML.Tag.DL || tag == HTML.Tag.DT || tag == HTML.Tag.DD
                || isHeading(tag))
            {
                block();
            }
            SimpleAttributeSet style = new SimpleAttributeSet(styles.peek());
            applyTag(tag, a, style);
            tags.push(tag);
            styles.push(style);
        }

        public void handleEndTag(HTML.Tag tag, int pos)
        {
            if (tag == HTML.Tag.HEAD || tag == HTML.Tag.TITLE || tag == HTML.Tag.SCRIPT || tag == HTML.Tag.STYLE)
            {
                ignored = Math.max(0, ignored - 1);
                return;
            }
            if (ignored > 0)
            {
                return;
            }
            if (tag == HTML.Tag.UL || tag == HTML.Tag.OL)
            {
                if (!lists.isEmpty())
                {
                    lists.pop();
                }
                block();
                return;
            }
            if (tag == HTML.Tag.LI || tag == HTML.Tag.TR)
            {
                block();
                return;
            }
            if (tag == HTML.Tag.TD || tag == HTML.Tag.TH)
            {
                return;
            }
            if (tag == HTML.Tag.PRE)
            {
                pre = Math.max(0, pre - 1);
            }
            int index = tags.lastIndexOf(tag);
            if (index >= 0)
            {
                while (tags.size() > index)
                {
                    tags.pop();
                    styles.pop();
                }
            }
            if (tag == HTML.Tag.P || tag == HTML.Tag.DIV || tag == HTML.Tag.CENTER || tag == HTML.Tag.BLOCKQUOTE
                || tag == HTML.Tag.PRE || tag == HTML.Tag.DL || tag == HTML.Tag.TABLE || isHeading(tag))
            {
                block();
            }
        }

        private boolean isHeading(HTML.Tag tag)
        {
            return tag == HTML.Tag.H1 || tag == HTML.Tag.H2 || tag == HTML.Tag.H3
                || tag == HTML.Tag.H4 || tag == HTML.Tag.H5 || tag == HTML.Tag.H6;
        }

        /**
         * Sets the character attributes a start tag stands for.
         */
        private void applyTag(HTML.Tag tag, AttributeSet a, MutableAttributeSet style)
        {
            if (tag == HTML.Tag.B || tag == HTML.Tag.STRONG)
            {
                StyleConstants.setBold(style, true);
            }
            else if (tag == HTML.Tag.I || tag == HTML.Tag.EM || tag == HTML.Tag.CITE)
            {
                StyleConstants.setItalic(style, true);
            }
            else if (tag == HTML.Tag.U)
            {
                StyleConstants.setUnderline(style, true);
            }
            else if (tag == HTML.Tag.FONT)
            {
                String face = (String) a.getAttribute(HTML.Attribute.FACE);
                if (face != null)
                {
                    setFamily(style, face);
                }
                String size = (String) a.getAttribute(HTML.Attribute.SIZE);
                if (size != null)
                {
                    int pixels = htmlFontSize(size);
                    if (pixels > 0)
                    {
                        StyleConstants.setFontSize(style, pixels);
                    }
                }
                Color color = parseColor((String) a.getAttribute(HTML.Attribute.COLOR));
                if (color != null)
                {
                    StyleConstants.setForeground(style, color);
                }
            }
            else if (tag == HTML.Tag.A)
            {
                String href = (String) a.getAttribute(HTML.Attribute.HREF);
                if (href != null && href.length() > 0)
                {
                    com.yahoo.sitebuilder.HREF target = Importer.createHREF(base, href);
                    if (target != null)
                    {
                        style.addAttribute(LINK_ATTRIBUTE, new Link(target, (String) a.getAttribute(HTML.Attribute.TARGET)));
                    }
                }
            }
            else if (isHeading(tag))
            {
                int level = tag.toString().charAt(1) - '0';
                StyleConstants.setBold(style, true);
                StyleConstants.setFontSize(style, HTML_FONT_SIZES[Math.max(0, Math.min(6, 6 - level))]);
            }
            String css = (String) a.getAttribute(HTML.Attribute.STYLE);
            if (css != null)
            {
                applyCss(css, style);
            }
        }

        /**
         * Sets the character attributes of a CSS declaration list.
         */
        private void applyCss(String css, MutableAttributeSet style)
        {
            String[] declarations = css.split(";");
            for (int i = 0; i < declarations.length; i++)
            {
                int colon = declarations[i].indexOf(':');
                if (colon < 0)
                {
                    continue;
                }
                String name = declarations[i].substring(0, colon).trim().toLowerCase();
                String value = declarations[i].substring(colon + 1).trim();
                String lower = value.toLowerCase();
                if (name.equals("font-size"))
                {
                    int pixels = cssFontSize(lower);
                    if (pixels > 0)
                    {
                        StyleConstants.setFontSize(style, pixels);
                    }
                }
                else if (name.equals("font-family"))
                {
                    setFamily(style, value);
                }
                else if (name.equals("color"))
                {
                    Color color = parseColor(value);
                    if (color != null)
                    {
                        StyleConstants.setForeground(style, color);
                    }
                }
                else if (name.equals("font-weight"))
                {
                    StyleConstants.setBold(style, lower.equals("bold") || lower.equals("bolder")
                                           || (lower.matches("\\d+") && Integer.parseInt(lower) >= 600));
                }
                else if (name.equals("font-style"))
                {
                    StyleConstants.setItalic(style, lower.equals("italic") || lower.equals("oblique"));
                }
                else if (name.equals("text-decoration"))
                {
                    StyleConstants.setUnderline(style, lower.indexOf("underline") >= 0);
                }
            }
        }

        private void setFamily(MutableAttributeSet style, String families)
        {
            String family = families.split(",")[0].trim();
            if (family.length() > 1 && (family.charAt(0) == '"' || family.charAt(0) == '\''))
            {
                family = family.substring(1, family.length() - 1);
            }
            if (family.length() > 0)
            {
                StyleConstants.setFontFamily(style, family);
            }
        }

        /**
         * Reads the list style of a list tag from its type and style attributes.
         */
        private ListStyle readListStyle(HTML.Tag tag, AttributeSet a)
        {
            int type = (tag == HTML.Tag.OL) ? ListStyle.DECIMAL : ListStyle.DISC;
            String typeAttribute = (String) a.getAttribute(HTML.Attribute.TYPE);
            if (typeAttribute != null)
            {
                type = listType(typeAttribute.trim(), type);
            }
            ImageAsset image = null;
            int[] margin = { 0, 40, 0, 0 };
            boolean marginSet = false;
            int padding = 0;
            String css = (String) a.getAttribute(HTML.Attribute.STYLE);
            if (css != null)
            {
                String[] declarations = css.split(";");
                for (int i = 0; i < declarations.length; i++)
                {
                    int colon = declarations[i].indexOf(':');
                    if (colon < 0)
                    {
                        continue;
                    }
                    String name = declarations[i].substring(0, colon).trim().toLowerCase();
                    String value = declarations[i].substring(colon + 1).trim();
                    if (name.equals("list-style-type"))
                    {
                        type = listType(value.toLowerCase(), type);
                    }
                    else if (name.equals("list-style-image"))
                    {
                        image = readBulletImage(value);
                    }
                    else if (name.equals("margin"))
                    {
                        String[] values = value.split("\\s+");
                        int[] parsed = new int[values.length];
                        for (int j = 0; j < values.length; j++)
                        {
                            parsed[j] = Math.max(0, cssLength(values[j]));
                        }
                        // top, right, bottom, left with the usual CSS shorthands
                        margin[0] = parsed[0];
                        margin[3] = (parsed.length > 1) ? parsed[1] : parsed[0];
                        margin[2] = (parsed.length > 2) ? parsed[2] : parsed[0];
                        margin[1] = (parsed.length > 3) ? parsed[3] : margin[3];
                        marginSet = true;
                    }
                    else if (name.equals("margin-top"))
                    {
                        margin[0] = Math.max(0, cssLength(value));
                    }
                    else if (name.equals("margin-left"))
                    {
                        margin[1] = Math.max(0, cssLength(value));
                        marginSet = true;
                    }
                    else if (name.equals("margin-bottom"))
                    {
                        margin[2] = Math.max(0, cssLength(value));
                    }
                    else if (name.equals("margin-right"))
                    {
                        margin[3] = Math.max(0, cssLength(value));
                    }
                    else if (name.equals("padding-left"))
                    {
                        padding = Math.max(0, cssLength(value));
                    }
                }
            }
            Insets insets = new Insets(margin[0], marginSet ? margin[1] + padding : Math.max(margin[1], padding),
                                       margin[2], margin[3]);
            if (image != null)
            {
                return new ListStyle(image, insets);
            }
            return new ListStyle(type, insets);
        }

        private int listType(String value, int fallback)
        {
            int type = java.util.Arrays.asList(ListStyle.TYPE_ATTRIBUTES).indexOf(value);
            if (type >= 0)
            {
                return type;
            }
            if (value.equals("decimal"))
            {
                return ListStyle.DECIMAL;
            }
            if (value.equals("upper-roman"))
            {
                return ListStyle.UPPER_ROMAN;
            }
            if (value.equals("lower-roman"))
            {
                return ListStyle.LOWER_ROMAN;
            }
            if (value.equals("upper-alpha") || value.equals("upper-latin"))
            {
                return ListStyle.UPPER_ALPHA;
            }
            if (value.equals("lower-alpha") || value.equals("lower-latin"))
            {
                return ListStyle.LOWER_ALPHA;
            }
            if (value.equals("none"))
            {
                return ListStyle.NONE;
            }
            return fallback;
        }

        /**
         * Finds the image of a CSS <code>url(...)</code> among the site's assets, importing it if
         * it is not there yet.
         */
        private ImageAsset readBulletImage(String value)
        {
            String url = value.trim();
            if (!url.toLowerCase().startsWith("url("))
            {
                return null;
            }
            url = url.substring(4, url.lastIndexOf(')') > 4 ? url.lastIndexOf(')') : url.length()).trim();
            if (url.length() > 1 && (url.charAt(0) == '\'' || url.charAt(0) == '"'))
            {
                url = url.substring(1, url.length() - 1);
            }
            if (url.length() == 0)
            {
                return null;
            }
            // text read without its page's address (as a page being opened is laid out) is
            // taken relative to the active site's root
            URL from = (base == null && Site.getActiveSite() != null) ? Util.fileToURL(Site.getActiveSite().getLocalPath()) : base;
            com.yahoo.sitebuilder.HREF href = Importer.createHREF(from, url);
            if (href instanceof AssetHREF && ((AssetHREF) href).getAsset() instanceof ImageAsset)
            {
                return (ImageAsset) ((AssetHREF) href).getAsset();
            }
            if (Site.getActiveSite() == null)
            {
                return null;
            }
            return Importer.importImageURL(from, url, false, null);
        }
    }

    /**
     * Returns the pixel size of an HTML font size: 1 to 7, or relative to 3 with a sign.
     */
    private static int htmlFontSize(String value)
    {
        String v = value.trim();
        try
        {
            int size;
            if (v.startsWith("+"))
            {
                size = 3 + Integer.parseInt(v.substring(1));
            }
            else if (v.startsWith("-"))
            {
                size = 3 - Integer.parseInt(v.substring(1));
            }
            else
            {
                size = Integer.parseInt(v);
            }
            return HTML_FONT_SIZES[Math.max(1, Math.min(7, size)) - 1];
        }
        catch (NumberFormatException ex)
        {
            return -1;
        }
    }

    /**
     * Returns the pixel size of a CSS font size: a length (px, pt, em or none) or a keyword.
     */
    private static int cssFontSize(String value)
    {
        String[] keywords = { "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large" };
        int[] sizes = { 9, 10, 13, 16, 18, 24, 32 };
        for (int i = 0; i < keywords.length; i++)
        {
            if (keywords[i].equals(value))
            {
                return sizes[i];
            }
        }
        return cssLength(value);
    }

    /**
     * Returns the pixels of a CSS length (px, pt, em or a bare number), or -1.
     */
    private static int cssLength(String value)
    {
        String v = value.trim().toLowerCase();
        double factor = 1;
        if (v.endsWith("px"))
        {
            v = v.substring(0, v.length() - 2);
        }
        else if (v.endsWith("pt"))
        {
            v = v.substring(0, v.length() - 2);
            factor = 4.0 / 3.0;
        }
        else if (v.endsWith("em"))
        {
            v = v.substring(0, v.length() - 2);
            factor = 16;
        }
        try
        {
            return (int) Math.round(Double.parseDouble(v.trim()) * factor);
        }
        catch (NumberFormatException ex)
        {
            return -1;
        }
    }

    /**
     * Returns the colour of an HTML colour value (#rrggbb, rrggbb, #rgb, rgb(r,g,b) or a colour
     * name), or null.
     */
    private static Color parseColor(String value)
    {
        if (value == null)
        {
            return null;
        }
        String v = value.trim().toLowerCase();
        Color named = COLOR_NAMES.get(v);
        if (named != null)
        {
            return named;
        }
        try
        {
            if (v.startsWith("rgb(") && v.endsWith(")"))
            {
                String[] parts = v.substring(4, v.length() - 1).split(",");
                return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                                 Integer.parseInt(parts[2].trim()));
            }
            if (v.startsWith("#"))
            {
                v = v.substring(1);
            }
            if (v.length() == 3)
            {
                v = "" + v.charAt(0) + v.charAt(0) + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2);
            }
            if (v.length() == 6)
            {
                return new Color(Integer.parseInt(v, 16));
            }
        }
        catch (RuntimeException ex)
        {
            // not a colour
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////
    // List style

    /**
     * How the paragraphs of a list are marked and indented: a type (a bullet shape, a numbering
     * or an image) and the margin around the list, whose left part holds the marks. List styles
     * do not change; equal styles next to each other make one list.
     */
    public static class ListStyle
    {
        public static final int DISC = 0;
        public static final int CIRCLE = 1;
        public static final int SQUARE = 2;
        public static final int DECIMAL = 3;
        public static final int UPPER_ROMAN = 4;
        public static final int LOWER_ROMAN = 5;
        public static final int UPPER_ALPHA = 6;
        public static final int LOWER_ALPHA = 7;
        public static final int IMAGE = 8;
        public static final int NONE = 9;

        /** The HTML type attribute of each list type from DISC to LOWER_ALPHA, indexed by type. */
        static final String[] TYPE_ATTRIBUTES = { "disc", "circle", "square", "1", "I", "i", "A", "a" };

        /**
         * The margin of a list unless one is given: the left indent browsers use.
         */
        private static final Insets DEFAULT_LIST_MARGIN = new Insets(0, 40, 0, 0);

        private final int type;
        private final ImageAsset bullet;
        private final Insets margin;

        private Image bulletImage;
        private boolean bulletImageLoaded;

        /**
         * A list of the given type with the default margin.
         */
        public ListStyle(int type)
        {
            this(type, null);
        }

        /**
         * A list of the given type and margin; a null margin is the default one.
         */
        public ListStyle(int type, Insets margin)
        {
            this.type = type;
            this.bullet = null;
            this.margin = (Insets) ((margin != null) ? margin : DEFAULT_LIST_MARGIN).clone();
        }

        /**
         * A list marked with the given image, with the default margin.
         */
        public ListStyle(ImageAsset bullet)
        {
            this(bullet, null);
        }

        /**
         * A list marked with the given image and margin; a null margin is the default one.
         */
        public ListStyle(ImageAsset bullet, Insets margin)
        {
            this.type = (bullet != null) ? IMAGE : DISC;
            this.bullet = bullet;
            this.margin = (Insets) ((margin != null) ? margin : DEFAULT_LIST_MARGIN).clone();
        }

        /**
         * Returns the type: {@link #DISC}, {@link #CIRCLE}, {@link #SQUARE}, {@link #DECIMAL},
         * {@link #UPPER_ROMAN}, {@link #LOWER_ROMAN}, {@link #UPPER_ALPHA}, {@link #LOWER_ALPHA},
         * {@link #IMAGE} or {@link #NONE} (indented without marks).
         */
        public int getType()
        {
            return type;
        }

        /**
         * Returns the image marking the items of an image list, or null.
         */
        public ImageAsset getBullet()
        {
            return bullet;
        }

        /**
         * Returns a copy of the margin around the list.
         */
        public Insets getMargin()
        {
            return (Insets) margin.clone();
        }

        /**
         * Returns true for the numbered types.
         */
        public boolean isNumbered()
        {
            return type >= DECIMAL && type <= LOWER_ALPHA;
        }

        /**
         * Returns the mark of the given item number for a numbered type: 3, III, iii, C or c.
         */
        public String getLabel(int number)
        {
            switch (type)
            {
            case UPPER_ROMAN:
                return roman(number);
            case LOWER_ROMAN:
                return roman(number).toLowerCase();
            case UPPER_ALPHA:
                return alpha(number);
            case LOWER_ALPHA:
                return alpha(number).toLowerCase();
            default:
                return String.valueOf(number);
            }
        }

        private static String roman(int number)
        {
            if (number <= 0 || number >= 4000)
            {
                return String.valueOf(number);
            }
            int[] values = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
            String[] digits = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < values.length; i++)
            {
                while (number >= values[i])
                {
                    result.append(digits[i]);
                    number -= values[i];
                }
            }
            return result.toString();
        }

        private static String alpha(int number)
        {
            StringBuffer result = new StringBuffer();
            int n = number;
            while (n > 0)
            {
                n--;
                result.insert(0, (char) ('A' + n % 26));
                n /= 26;
            }
            return result.toString();
        }

        /**
         * Returns the bullet image, read once; null if there is none or it cannot be read.
         */
        synchronized Image getBulletImage()
        {
            if (!bulletImageLoaded)
            {
                bulletImageLoaded = true;
                if (bullet != null)
                {
                    try
                    {
                        bulletImage = bullet.getImage();
                    }
                    catch (IOException ex)
                    {
                        bulletImage = null;
                    }
                }
            }
            return bulletImage;
        }

        public boolean equals(Object object)
        {
            if (!(object instanceof ListStyle))
            {
                return false;
            }
            ListStyle other = (ListStyle) object;
            return type == other.type && margin.equals(other.margin)
                && (bullet == null ? other.bullet == null : bullet.equals(other.bullet));
        }

        public int hashCode()
        {
            return type * 31 + margin.hashCode() + ((bullet != null) ? bullet.hashCode() * 17 : 0);
        }

        public String toString()
        {
            return getClass().getName() + "[type=" + type + ",margin=" + margin + ",bullet=" + bullet + "]";
        }
    }
}
