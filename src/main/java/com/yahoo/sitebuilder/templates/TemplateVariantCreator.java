/*
 * Rewrites a default template page, in place, into one of several variant layouts chosen by an
 * integer type. doCreateVariant prepares the page, saves the title font sizes, hands the page to
 * one create method and then restores those sizes. The create methods find the default text
 * elements with findText, which matches each element's lowercased text with its non-word
 * characters removed against a localized message pattern. Each successful match also lets
 * extractFonts store the formatting tags around the pattern's $fields in symbols, and preprocess
 * puts those tags into the replacement messages. Bounds of removed elements collect in
 * recordedBounds, which later marks the region for removing images, stretching the body or placing
 * new content.
 */
package com.yahoo.sitebuilder.templates;

import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.ResetButtonElement;
import com.yahoo.sitebuilder.elements.SubmitButtonElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextAreaElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.elements.TextFieldElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Creates template variants by transforming the input default template.
 */
public class TemplateVariantCreator {

    /**
     * Maps a placeholder such as "$body" to the run of opening tags found in front of that field's
     * text, and "/$body" to the run of closing tags after it. extractFonts writes it and
     * preprocess reads it. A later match for the same field overwrites the earlier tags. Each
     * createVariant call uses a new instance, so the map starts empty for every variant.
     */
    private Map<String, String> symbols = new HashMap<String, String>();

    /**
     * Creates a variant for the given page.
     *
     * @param page The input page.
     * @param variant The variant type.
     * @return A page for the given variant.
     */
    public static Page createVariant(Page page, int variant) {
        // A new instance per call keeps symbols and recordedBounds from leaking between variants.
        // The given page is changed in place, and for types 0, 15 and 16 it is returned unchanged
        // apart from sizing.
        return new TemplateVariantCreator().doCreateVariant(page, variant);
    }

    /**
     * Private, so instances exist only inside createVariant.
     */
    private TemplateVariantCreator() {
    }

    // finds the TextElement matching (after removing non-word characters) the given pattern
    private TextElement findText(Page page, String pattern) {
        // Tags in the pattern, such as the $field wrappers, are removed and what is left is
        // compiled as a regular expression, so regex characters in the message keep their regex
        // meaning. One matcher is built here and reset for each text element.
        Matcher match = Pattern.compile(pattern.replaceAll("<[^>]*>", "")).matcher("");
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof TextElement) {
                TextElement t = (TextElement) elements[i];
                // The candidate text is lowercased and every non-word character is removed, so
                // "Hello, World!" is compared as "helloworld". The message pattern must therefore
                // describe that squeezed form.
                match.reset(t.getTextPane().getText().toLowerCase().replaceAll("\\W", ""));
                // matches() requires the whole squeezed text to fit the pattern, not just part of
                // it. Elements are checked in page order, the first fit wins, and null comes back
                // when none fits.
                if (match.matches()) {
                    // A successful lookup has side effects: it stores the $field tags from this
                    // element's formatted text and may set the page's default font and text color.
                    extractFonts(page, t.getText(), pattern);
                    return t;
                }
            }
        }
        return null;
    }

    // removes all images that do not contain the given rect and are at least half covered by it
    private void removeImages(Page page, Rectangle rect) {
        // A null rect, which happens when nothing was recorded, leaves the page as it is.
        Element[] elements = page.getElements();
        if (rect != null) {
            for (int i = 0; i < elements.length; i++) {
                if (elements[i] instanceof PictureElement) {
                    Rectangle elemRect = elements[i].getElementBounds();
                    // A picture is removed only when it does not fully contain rect, overlaps it,
                    // and the overlap covers at least half of the picture's own area. Example: a
                    // 100x100 picture at (0,0) and rect (50,0,200,100) overlap in 50x100 = 5000,
                    // which is at least 10000/2, so the picture goes. A large picture that holds
                    // the whole region, such as one behind it, stays.
                    if (!elemRect.contains(rect) && elemRect.intersects(rect) && area(rect.intersection(elements[i].getElementBounds())) >= area(elements[i].getElementSize()) / 2) {
                        // Removal works on the array taken above, so removing elements does not
                        // disturb the loop.
                        elements[i].getParent().remove(elements[i]);
                    }
                }
            }
        }
    }

    // determines if the given element intersects with another element above it
    private boolean isOverlapped(Page page, Element element, Rectangle rect) {
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; i++) {
            // Another visible element counts as covering this one when their bounds intersect and
            // it has the smaller position in page order. This element's larger position means it
            // lies beneath.
            if (elements[i] != element && elements[i].isVisible() && elements[i].getElementBounds().intersects(element.getBounds()) &&
                    page.getElementPosition(element) > page.getElementPosition(elements[i])) {
                return true;
            }
        }
        return false;
    }

    // checks whether the grey-scale value of the RGB color is dark
    private boolean isDark(Color c) {
        // The weights add up to 1.0, so the grey value runs from 0 to 255. Below 160 counts as
        // dark: mid grey (128,128,128) gives 128. Pure green (0,255,0) gives about 170.9, so it is
        // neither dark nor light, because light starts above 200.
        return (c.getRed() * 0.22f + c.getGreen() * 0.67f + c.getBlue() * 0.11f < 160);
    }

    // checks whether the grey-scale value of the RGB color is light
    private boolean isLight(Color c) {
        // Uses the same grey weighting as isDark. Values from 160 to 200 are neither light nor
        // dark, so both tests can be false for one color.
        return (c.getRed() * 0.22f + c.getGreen() * 0.67f + c.getBlue() * 0.11f > 200);
    }

    // returns the average color of an image
    private Color averageColor(BufferedImage image) {
        // Channel sums are long because a large image summed as int could pass Integer.MAX_VALUE.
        // Example: 300x300 white pixels sum to 90000 * 255 = 22,950,000 per channel, and bigger
        // images grow quickly.
        long red = 0, green = 0, blue = 0;
        for (int x = image.getWidth() - 1; x >= 0; x--) {
            for (int y = image.getHeight() - 1; y >= 0; y--) {
                int color = image.getRGB(x, y);
                // Each pixel is a packed ARGB int. Shifting and masking with 0xff pulls out red,
                // green and blue, and alpha is ignored.
                red += (color >> 16) & 0xff;
                green += (color >> 8) & 0xff;
                blue += color & 0xff;
            }
        }
        int pixels = image.getWidth() * image.getHeight();
        // Integer division truncates. Example: one red (255,0,0) and one blue (0,0,255) pixel
        // average to (127,0,127).
        return new Color((int) (red / pixels), (int) (green / pixels), (int) (blue / pixels));
    }

    // determines if the entire page has a dark background (takes into account background images)
    private boolean hasDarkBackground(Page page) {
        // An average color from the background image takes precedence over the page's background
        // color.
        ImageAsset bg = page.getBackgroundImageAsset();
        if (bg != null) {
            try {
                BufferedImage image = Util.createBufferedImage(bg.getImage());
                return isDark(averageColor(image));
            }
            catch (IOException ioe) {
                // The failure is only printed. Control falls through to the page's plain
                // background color.
                ioe.printStackTrace();
                // use fall-back color below
            }
        }
        // Reached when there is no background image or it could not be read.
        return isDark(page.getBackground());
    }

    // determines if the entire page has a light background (takes into account background images)
    private boolean hasLightBackground(Page page) {
        // Same order as hasDarkBackground: the average of the image first, then the page color.
        ImageAsset bg = page.getBackgroundImageAsset();
        if (bg != null) {
            try {
                BufferedImage image = Util.createBufferedImage(bg.getImage());
                return isLight(averageColor(image));
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                // use fall-back color below
            }
        }
        // Reached when there is no background image or reading it failed.
        return isLight(page.getBackground());
    }

    // inverts the front end text color, if at odds
    private void updateTextColor(Page page) {
        // A page that already has a text color is left alone. extractFonts may have set that color
        // while matching the $body field.
        if (page.getTextColor() != null) {
            return;
        }
        // just check for a large top element for now
        Element[] elements = page.getElements();
        // Only the first element wider than 300 and taller than 400 that is a text or picture
        // element is checked, because the loop returns after handling it.
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getWidth() > 300 && elements[i].getHeight() > 400 &&
            (elements[i] instanceof TextElement || elements[i] instanceof PictureElement)) {
                Color background = null;
                if (elements[i] instanceof TextElement) {
                    // For text, the publish background color is used, which may be null. For
                    // pictures, the average color of the image is used.
                    background = elements[i].getPublishBackgroundColor();
                }
                else {
                    try {
                        BufferedImage image = Util.createBufferedImage(((PictureElement) elements[i]).getImageAsset().getImage());
                        background = averageColor(image);
                    }
                    catch (IOException ioe) {
                        // A failed image read leaves background null, so neither branch below
                        // applies.
                        ioe.printStackTrace();
                    }
                }
                // A light large element on a dark page switches the page text to white. Each other
                // text element that does not intersect the large element is wrapped in a font tag
                // carrying oldColor as six hex digits, so it keeps the color it had.
                if (background != null && isLight(background) && hasDarkBackground(page)) {
                    Color oldColor = page.getTextColor();
                    page.setTextColor(Color.WHITE);
                    // keep the old color on all other text elements
                    for (int j = 0; j < elements.length; j++) {
                        if (j != i && elements[j] instanceof TextElement &&
                        !elements[j].getBounds().intersects(elements[i].getBounds())) {
                            ((TextElement) elements[j]).setText("<font color=#" + Util.hexSix(oldColor) + ">" +
                            ((TextElement) elements[j]).getText() + "</font>");
                        }
                    }
                }
                else if (background != null && isDark(background) && hasLightBackground(page)) {
                    Color oldColor = page.getTextColor();
                    page.setTextColor(Color.BLACK);
                    // keep the old color on all other text elements
                    for (int j = 0; j < elements.length; j++) {
                        if (j != i && elements[j] instanceof TextElement &&
                        !elements[j].getBounds().intersects(elements[i].getBounds())) {
                            ((TextElement) elements[j]).setText("<font color=#" + Util.hexSix(oldColor) + ">" +
                            ((TextElement) elements[j]).getText() + "</font>");
                        }
                    }
                }
                // The method returns after the first large element whether or not a color changed.
                return;
            }
        }
    }

    // removes all elements intersecting the given rect that lie under another element
    private void removeOverlappedElements(Page page, Rectangle rect) {
        // Works on a snapshot of the page elements. An element is removed only when it intersects
        // rect and isOverlapped finds a visible element ahead of it in page order.
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getElementBounds().intersects(rect) && isOverlapped(page, elements[i], rect)) {
                elements[i].getParent().remove(elements[i]);
            }
        }
    }

    // removes all elements intersecting the given rect
    private void removeElements(Page page, Rectangle rect) {
        // Removes every element whose bounds touch rect, whatever its type or position in page
        // order.
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getElementBounds().intersects(rect)) {
                elements[i].getParent().remove(elements[i]);
            }
        }
    }

    // adds the element's bounds to the recordedBounds
    private void recordBounds(Element element) {
        // The first call stores the element's bounds. Later calls grow the stored rectangle in
        // place with Rectangle.add, which gives the smallest rectangle holding both. Example:
        // (20,200,300,40) plus (20,260,300,40) gives (20,200,300,100). Callers set recordedBounds
        // to null before a new sequence.
        if (recordedBounds == null) {
            recordedBounds = element.getElementBounds();
        }
        else {
            recordedBounds.add(element.getElementBounds());
        }
    }

    // removes the element from the page and adds its bounds to the recordedBounds
    private void removeAndRecordBounds(Element element) {
        // Accepts null so findText results can be passed straight in. Bounds are recorded before
        // the element leaves its parent.
        if (element != null) {
            recordBounds(element);
            element.getParent().remove(element);
        }
    }

    // removes the element from the page
    private void remove(Element element) {
        // Accepts null so lookups that found nothing can be passed directly.
        if (element != null) {
            element.getParent().remove(element);
        }
    }

    /**
     * Union of the bounds of elements removed or recorded by the running create method. It is null
     * until the first recordBounds call. It later feeds removeImages, fillRecordedBounds and
     * removeElements, and gives the anchor point for new content.
     */
    private Rectangle recordedBounds;

    // sets the recordedBounds to the union of the recordedBounds and element's bounds
    // and sets the element bounds to the recordedBounds
    private void fillRecordedBounds(Element element) {
        if (element != null) {
            // When nothing was recorded, the element's own bounds start the area. The element is
            // stretched over its own area plus the removed ones: a body at (20,100) sized 300x80
            // and removed bullets at (20,200) sized 300x120 give a body at (20,100) sized 300x220.
            recordBounds(element);
            element.setElementBounds(recordedBounds);
        }
    }

    // records the formatting tags around each $field of the pattern found in the formatted text
    private void extractFonts(Page page, String text, String pattern) {
        // Builds a copy of the formatted text that lines up with findText's squeezed text. Text in
        // front of each tag is lowercased and loses its non-word characters, tags are kept as they
        // are, and <br> and <br soft> are dropped. Example: "<b>Hello, World</b><br>" becomes
        // "<b>helloworld</b>". Only text that comes before a tag is copied.
        StringBuffer cleanText = new StringBuffer();
        int lastMatch = 0;
        Matcher textCleaner = Pattern.compile("<[^>]*>").matcher(text);
        while (textCleaner.find()) {
            if (textCleaner.start() > lastMatch) {
                cleanText.append(text.substring(lastMatch, textCleaner.start()).replaceAll("\\W+", "").toLowerCase());
            }
            if (!textCleaner.group(0).equals("<br>") && !textCleaner.group(0).equals("<br soft>")) {
                cleanText.append(textCleaner.group(0));
            }
            lastMatch = textCleaner.end();
        }
        text = cleanText.toString();
        // Finds each <$name>inner</$name> pair in the pattern. The back-reference \1 ties the
        // closing tag to the same name. Example: "<$body>loremipsum</$body>" gives group 1 "$body"
        // and group 2 "loremipsum".
        Matcher patternMatcher = Pattern.compile("<(\\$[^>]*)>([^<]*)</\\1>").matcher(pattern);
        while (patternMatcher.find()) {
            // Searches the cleaned text for one or more opening tags, then the field's inner text
            // read as a regex, then one or more closing tags. Example: "<font
            // size=2><b>loremipsum</b></font>" with inner "loremipsum" captures "<font size=2><b>"
            // and "</b></font>".
            Matcher textMatcher = Pattern.compile("((?:<[^/][^>]*>)+)" + patternMatcher.group(2) + "((?:</[^>]*>)+)").matcher(text);
            if (textMatcher.find()) {
                // The opening run is stored under the field name and the closing run under the
                // name with a leading slash, which is the form preprocess looks up for closing
                // placeholders.
                symbols.put(patternMatcher.group(1), textMatcher.group(1));
                symbols.put("/" + patternMatcher.group(1), textMatcher.group(2));
                // For the $body field only, a throwaway TextElement wrapping "dummyText" in the
                // found tags is rendered. The font and color of its first character then become
                // the page defaults.
                if (patternMatcher.group(1).equals("$body")) {
                    TextElement dummyText = new TextElement(textMatcher.group(1) + "dummyText" + textMatcher.group(2));
                    AttributeSet attributes = dummyText.getDocument().getCharacterElement(0).getAttributes();
                    Font font = dummyText.getDocument().getFont(attributes);
                    if (!font.getFamily().toLowerCase().equals("dialog")) { // not a Java dummy
                        page.setDefaultFontFamily(font.getFamily());
                    }
                    // The size is always copied, even when the family stays unchanged because it
                    // is "dialog".
                    page.setDefaultFontSize(font.getSize());
                    Color color = (Color) attributes.getAttribute(StyleConstants.Foreground);
                    // A foreground color is set only when the page has no text color yet, so the
                    // first $body match decides.
                    if (color != null && page.getTextColor() == null) {
                        page.setTextColor(color);
                    }
                }
            }
        }
    }

    // replaces the $field tags of a string with the recorded formatting tags
    private String preprocess(String text) {
        // Replaces each <$name> and </$name> placeholder with the tags stored in symbols. A
        // placeholder with no stored tags is simply dropped. Example: with "$body" mapped to
        // "<font size=2>" and "/$body" to "</font>", "<$body>Hi</$body>" becomes "<font
        // size=2>Hi</font>".
        StringBuffer result = new StringBuffer();
        Matcher matcher = Pattern.compile("<(/?\\$[^>]*)>").matcher(text);
        int last = 0;
        while (matcher.find()) {
            if (matcher.start() > 0) {
                // Copies the text between the previous placeholder and this one. The copy is empty
                // when two placeholders are adjacent.
                result.append(text.substring(last, matcher.start()));
            }
            String symbol = symbols.get(matcher.group(1));
            if (symbol != null) {
                result.append(symbol);
            }
            last = matcher.end();
        }
        if (last < text.length()) {
            // Adds whatever follows the last placeholder, or the whole string when there was none.
            result.append(text.substring(last));
        }
        return result.toString();
    }

    // find matching text element and replaces its text with the given text
    private void replaceText(Page page, String originalText, String newText) {
        // Does nothing when no element matches. Because findText runs first, the matched element's
        // $field tags are in symbols before preprocess uses them.
        TextElement e = findText(page, originalText);
        if (e != null) {
            e.setText(preprocess(newText));
            shrink(e);
        }
    }

    // find matching text element and replaces its text with the given text (one line)
    private void replaceTextOneLine(Page page, String originalText, String newText) {
        // Same as replaceText, except the element is sized with shrinkOneLine, which may widen it
        // so the text fits on one line.
        TextElement e = findText(page, originalText);
        if (e != null) {
            e.setText(preprocess(newText));
            shrinkOneLine(e);
        }
    }

    // returns the area of the given rectangular dimension
    private int area(Dimension d) {
        // The product of width and height, used to compare overlap sizes.
        return d.width * d.height;
    }

    // returns the area of the given rectangle
    private int area(Rectangle r) {
        // The product of width and height, used to compare intersections.
        return r.width * r.height;
    }

    // shrinks the given text to fit its text (in preset width)
    private void shrink(TextElement e) {
        try {
            // The width becomes the smaller of the preferred width (asked for with 760) plus 20
            // and the current width, so shrink never widens. The height is then set to what the
            // text needs at that width, plus 5. Example: preferred 180 and current 400 give width
            // 200; if the text needs 48 px, the height is 53.
            e.setSize(Math.min(e.getPreferredElementWidth(760) + 20, e.getWidth()), 30);
            e.setSize(e.getWidth(), e.getElementHeightForWidth(e.getWidth()) + 5);
        }
        finally {
            if (e != null) {
                // Runs in finally so the peers are removed even when sizing throws.
                Util.removeDummyPeers(e);
            }
        }
    }

    // shrinks the given text to only one line (no length preset)
    private void shrinkOneLine(TextElement e) {
        try {
            // Unlike shrink, the current width is not a cap. A preferred width of 500 on a
            // 200-wide element gives 520, which keeps a title on one line.
            e.setSize(e.getPreferredElementWidth(760) + 20, 30);
            e.setSize(e.getWidth(), e.getElementHeightForWidth(e.getWidth()) + 5);
        }
        finally {
            if (e != null) {
                Util.removeDummyPeers(e);
            }
        }
    }

    // matches all the widths of the given elements
    private void matchWidths(Element[] elements) {
        // All elements take the widest width and keep their heights. Example: widths 60, 80 and 72
        // all become 80. An empty array does nothing.
        int width = 0;
        for (int i = 0; i < elements.length; i++) {
            width = Math.max(width, elements[i].getElementWidth());
        }
        for (int i = 0; i < elements.length; i++) {
            elements[i].setElementSize(width, elements[i].getElementHeight());
        }
    }

    // gets the PictureElement of the bullet image for a list of bulletted texts
    // based on the assumption that they are in the same row or below some of the bullet points
    private PictureElement getBulletImage(Page page, TextElement text) {
        // A missing text element means no bullet to look for.
        if (text == null) {
            return null;
        }
        Element[] elements = page.getElements();
        // The search band is the text's row, stretched left to x = 0 so that bullets in front of
        // the text fall inside. Example: text at (150,300,200,20) gives a band of (0,300,350,20).
        Rectangle rect = text.getElementBounds();
        rect.width += rect.x;
        rect.x = 0;
        Rectangle intersection = null;
        PictureElement result = null;
        for (int i = 0; i < elements.length; i++) {
            // Pictures marked "moved" by moveBulletImage are skipped, so a bullet already moved is
            // not found again for another text.
            if (elements[i] instanceof PictureElement && elements[i].getClientProperty("moved") == null &&
            elements[i].getBounds().intersects(rect)) {
                Rectangle newIntersection = elements[i].getBounds().intersection(rect);
                // Among overlapping pictures, the one with the largest overlap wins, but only if
                // its relative path contains "bullet". A larger picture that is not a bullet does
                // not replace a smaller bullet already found, and on equal overlap the earlier
                // picture stays.
                if (intersection == null || area(newIntersection) > area(intersection)) {
                    ImageAsset image = ((PictureElement) elements[i]).getImageAsset();
                    if (image != null && image instanceof RelativePathAsset &&
                    ((RelativePathAsset) image).getRelativePath().indexOf("bullet") != -1) {
                        intersection = newIntersection;
                        result = (PictureElement) elements[i];
                    }
                }
            }
        }
        return result;
    }

    // moves the bullet image for a list of bulletted texts vertically down by the given amount
    private void moveBulletImage(Page page, TextElement text, int delta) {
        PictureElement bullet = getBulletImage(page, text);
        if (bullet != null) {
            // The bullet moves down by delta, or up when delta is negative, and is marked so later
            // lookups pass over it.
            bullet.setLocation(bullet.getX(), bullet.getY() + delta);
            bullet.putClientProperty("moved", "true");
        }
    }

    // removes the bullet image for a list of bulletted texts
    private void removeBulletImage(Page page, TextElement text) {
        PictureElement bullet = getBulletImage(page, text);
        // The parent check skips a bullet already taken off the page, for example when two texts
        // find the same image.
        if (bullet != null && bullet.getParent() != null) {
            bullet.getParent().remove(bullet);
        }
    }

    // find a PictureElement with matching name (prefix)
    private PictureElement findPicture(Page page, String prefix) {
        // Returns the first picture in page order whose asset name, not its relative path, starts
        // with prefix, or null when none does.
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof PictureElement) {
                ImageAsset image = ((PictureElement) elements[i]).getImageAsset();
                if (image != null && image instanceof RelativePathAsset &&
                ((RelativePathAsset) image).getName().startsWith(prefix)) {
                    return (PictureElement) elements[i];
                }
            }
        }
        return null;
    }

    // creates a variant of the home template
    private Page createHome(Page page) {
        // Checked only when assertions are enabled.
        assert (page.isDisplayable());
        page.setTitle(Util.msg("template.variant.home.page.title"));
        // remember the text
        Map<TextElement, String> text = new HashMap<TextElement, String>();
        Element[] elements = page.getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof TextElement) {
                text.put((TextElement) elements[i], ((TextElement) elements[i]).getText());
            }
        }
        // find body of text
        TextElement body = findText(page, Util.msg("template.default.body.all"));
        if (body == null) {
            body = findText(page, Util.msg("template.default.body.paragraph") +
            Util.msg("template.default.body.bullet"));
        }
        if (body == null) {
            body = findText(page, Util.msg("template.default.body.title") +
            Util.msg("template.default.body.paragraph"));
        }
        // create features section
        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        // The up-to-three feature bullets become one list element built from bullet1. bullet2 and
        // bullet3 add their texts after <br> and are then removed together with their bullet
        // images.
        if (bullet1 != null) {
            // remove this bullet from the remembered text
            text.remove(bullet1);
            bullet1.setText(preprocess(Util.msg("template.variant.home.bullet1")));
            // The bullet image is looked up before bullet1 is widened and moved, because the
            // search band depends on bullet1's current row.
            PictureElement bulletImage = getBulletImage(page, bullet1);
            // The element is 100 px wider so the merged lines have room before shrink narrows it
            // again.
            bullet1.setSize(bullet1.getWidth() + 100, bullet1.getHeight());
            if (body != null) {
                bullet1.setLocation(body.getX(), bullet1.getY());
            }
            // The separate bullet picture is removed because its image goes into the list style
            // below.
            remove(bulletImage);
            TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
            if (bullet2 != null) {
                bullet1.setText(bullet1.getText() + "<br>" +
                preprocess(Util.msg("template.variant.home.bullet2")));
                remove(getBulletImage(page, bullet2));
                remove(bullet2);
                TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
                if (bullet3 != null) {
                    bullet1.setText(bullet1.getText() + "<br>" +
                    preprocess(Util.msg("template.variant.home.bullet3")));
                    remove(getBulletImage(page, bullet3));
                    remove(bullet3);
                }
            }
            if (bulletImage != null) {
                // The list uses the removed bullet picture's image. Without one it falls back to
                // ListStyle(0).
                bullet1.setListStyle(new TextElement.ListStyle(bulletImage.getImageAsset()));
            }
            else {
                bullet1.setListStyle(new TextElement.ListStyle(0));
            }
            shrink(bullet1);
        }
        // restore the text on all remaining text elements
        Iterator<Map.Entry<TextElement, String>> i = text.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<TextElement, String> e = i.next();
            TextElement element = e.getKey();
            // Elements taken off the page, such as bullet2 and bullet3, have no parent and are
            // skipped.
            if (element.getParent() != null) {
                element.setText(e.getValue());
            }
        }
        TextElement title = findText(page, Util.msg("template.default.title"));
        if (title != null) {
            // The title is sized to fit on one line.
            shrinkOneLine(title);
        }
        return page;
    }

    // creates a variant of the about us template
    private Page createAboutUs(Page page) {
        // change the title
        page.setTitle(Util.msg("template.variant.aboutus.page.title"));
        // Templates use either the title or the title1 pattern, so both are tried; the one that
        // does not match changes nothing.
        replaceTextOneLine(page, Util.msg("template.default.title"),
        Util.msg("template.variant.aboutus.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"),
        Util.msg("template.variant.aboutus.title"));

        // remove subtitle
        remove(findText(page, Util.msg("template.default.title2")));

        // remove the other features
        recordedBounds = null;
        // All three bullets are looked up first. Their bullet images are found from each text's
        // row and removed, and then the texts are removed with their bounds recorded.
        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
        TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
        removeBulletImage(page, bullet1);
        removeBulletImage(page, bullet2);
        removeBulletImage(page, bullet3);
        // The bounds of the three bullets form recordedBounds. The paragraphs removed next are not
        // recorded.
        removeAndRecordBounds(bullet1);
        removeAndRecordBounds(bullet2);
        removeAndRecordBounds(bullet3);

        remove(findText(page, Util.msg("template.default.paragraph1")));
        remove(findText(page, Util.msg("template.default.paragraph2")));

        // body
        TextElement body = findText(page, Util.msg("template.default.body.all"));
        // Body fallback order: the all-in-one body, then a separate paragraph (after dropping the
        // separate bullet block), then paragraph+bullet, then title+paragraph. In the last form
        // the new title and paragraph are joined by two line breaks.
        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.aboutus.body.all")));
            // Stretches the body over its own area and the removed bullets. This also puts the
            // body's bounds into recordedBounds.
            fillRecordedBounds(body);
        }
        else {
            remove(findText(page, Util.msg("template.default.body.bullet")));
            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") +
                Util.msg("template.default.body.bullet"));
            }
            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.aboutus.body.paragraph")));
                fillRecordedBounds(body);
            }
            else {
                body = findText(page, Util.msg("template.default.body.title") +
                Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.aboutus.body.title")) +
                    "<br><br>" +
                    preprocess(Util.msg("template.variant.aboutus.body.paragraph")));
                    fillRecordedBounds(body);
                }
            }
            // Runs only in the fallback branch. A separate body title element, if present, gets
            // the about-us heading.
            replaceTextOneLine(page, Util.msg("template.default.body.title"),
            Util.msg("template.variant.aboutus.body.title"));
        }
        if (body != null) {
            // After being stretched, the body is shrunk back to its text: never wider than the
            // stretched width, and with a height that fits the text plus 5.
            shrink(body);
        }
        // Removes pictures mostly inside the region left by the bullets and the body. Nothing is
        // removed if nothing was recorded.
        removeImages(page, recordedBounds);
        return page;
    }

    // creates a variant of the services home template
    private Page createServices(Page page) {
        // Same text lookups as the about-us variant. Here the bullets are merged into one list and
        // the elements below are shifted by how much the body grew or shrank.
        page.setTitle(Util.msg("template.variant.services.page.title"));

        // change the title
        replaceTextOneLine(page, Util.msg("template.default.title"),
        Util.msg("template.variant.services.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"),
        Util.msg("template.variant.services.title"));
        // remove subtitle
        remove(findText(page, Util.msg("template.default.title2")));
        // remove second paragraph
        remove(findText(page, Util.msg("template.default.paragraph2")));
        // update paragraph and feature text
        TextElement body = findText(page, Util.msg("template.default.body.all"));
        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.services.body.all")));
        }
        else {
            remove(findText(page, Util.msg("template.default.body.bullet")));
            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") +
                Util.msg("template.default.body.bullet"));
            }
            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.services.body.paragraph")));
            }
            else {
                body = findText(page, Util.msg("template.default.body.title") +
                Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.services.body.title")) +
                    "<br><br>" +
                    preprocess(Util.msg("template.variant.services.body.paragraph")));
                }
            }
            replaceTextOneLine(page, Util.msg("template.default.body.title"),
            Util.msg("template.variant.services.body.title"));
        }
        // delta is how much the body's height changed when shrunk. Example: 120 px shrinking to 90
        // gives -30, so the bullet list and paragraph1 move up 30 px.
        int delta = 0;
        if (body != null) {
            int height = body.getElementHeight();
            shrink(body);
            delta = body.getElementHeight() - height;
        }
        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        if (bullet1 != null) {
            bullet1.setText(preprocess(Util.msg("template.variant.services.bullet1")));
            PictureElement bulletImage = getBulletImage(page, bullet1);
            // The list is widened by 100, aligned with the body's x and moved by delta so it
            // follows the resized body.
            bullet1.setSize(bullet1.getWidth() + 100, bullet1.getHeight());
            if (body != null) {
                bullet1.setLocation(body.getX(), bullet1.getY() + delta);
            }
            // The original bullet picture is removed because its image is used as the list style.
            remove(bulletImage);
            TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
            if (bullet2 != null) {
                bullet1.setText(bullet1.getText() + "<br>" +
                preprocess(Util.msg("template.variant.services.bullet2")));
                remove(getBulletImage(page, bullet2));
                remove(bullet2);
                TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
                if (bullet3 != null) {
                    bullet1.setText(bullet1.getText() + "<br>" +
                    preprocess(Util.msg("template.variant.services.bullet3")));
                    remove(getBulletImage(page, bullet3));
                    remove(bullet3);
                }
            }
            if (bulletImage != null) {
                bullet1.setListStyle(new TextElement.ListStyle(bulletImage.getImageAsset()));
            }
            else {
                // With no bullet picture found, the list falls back to ListStyle(0).
                bullet1.setListStyle(new TextElement.ListStyle(0));
            }
            shrink(bullet1);
        }
        TextElement paragraph1 = findText(page, Util.msg("template.default.paragraph1"));
        if (paragraph1 != null) {
            paragraph1.setText(preprocess(Util.msg("template.variant.services.paragraph1")));
            // paragraph1 moves by the body's height change before being resized itself.
            paragraph1.setLocation(paragraph1.getX(), paragraph1.getY() + delta);
            int height = paragraph1.getElementHeight();
            shrink(paragraph1);
            delta += paragraph1.getElementHeight() - height;
        }
        return page;
    }

    // creates a variant of the contact us template
    private Page createContactUs(Page page) {
        // change the title
        page.setTitle(Util.msg("template.variant.contactus.page.title"));
        // Title handling matches the about-us variant; the missing title pattern does nothing.
        replaceTextOneLine(page, Util.msg("template.default.title"),
        Util.msg("template.variant.contactus.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"),
        Util.msg("template.variant.contactus.title"));
        // remove subtitle
        remove(findText(page, Util.msg("template.default.title2")));

        // remove the other features
        recordedBounds = null;
        // Bullets and both paragraphs are removed and their bounds recorded, leaving room for the
        // body and the imported form.
        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
        TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
        removeBulletImage(page, bullet1);
        removeBulletImage(page, bullet2);
        removeBulletImage(page, bullet3);
        removeAndRecordBounds(bullet1);
        removeAndRecordBounds(bullet2);
        removeAndRecordBounds(bullet3);

        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph2")));

        // body
        TextElement body = findText(page, Util.msg("template.default.body.all"));
        // The body takes the same fallback order as the other variants, but each found body is
        // shrunk right away because nothing is stretched here.
        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.contactus.body.all")));
            shrink(body);
        }
        else {
            remove(findText(page, Util.msg("template.default.body.bullet")));
            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") +
                Util.msg("template.default.body.bullet"));
            }
            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.contactus.body.paragraph")));
                shrink(body);
            }
            else {
                body = findText(page, Util.msg("template.default.body.title") +
                Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.contactus.body.title")) +
                    "<br><br>" +
                    preprocess(Util.msg("template.variant.contactus.body.paragraph")));
                    shrink(body);
                }
            }
            replaceTextOneLine(page, Util.msg("template.default.body.title"),
            Util.msg("template.variant.contactus.body.title"));
        }
        if (body != null) {
            // The body joins recordedBounds so the later image removal also covers the body area.
            recordBounds(body);
        }
        try {
            // Reads the contact-form group resource and imports it into a separate page. The
            // reader is closed in finally even if the import throws.
            InputStreamReader in = new InputStreamReader(Util.loadURL("resource:/resources/groups/contactus.html"));
            Page groupPage;
            try {
                groupPage = Importer.process(
                        ImportContext.createLocalContext(), "",
                        in,
                        null, null, 0, true, false, null);
            } finally {
                in.close();
            }
            // The first element of the imported page is used as the form.
            Element form = groupPage.getElements()[0];
            if (body != null) {
                // The form goes 16 px below the body. Without a body it keeps its imported
                // location.
                form.setLocation(body.getX(), body.getY() + body.getHeight() + 16);
            }
            page.add(form);
            // Brought to the front so other elements do not cover it.
            page.moveToFront(form);
        }
        catch (IOException ioe) {
            // On a read or import failure the error is reported and the page is returned without
            // the form.
            Util.reportException(ioe);
        }
        // Images mostly inside the cleared region are removed. The form itself is a group element,
        // not a picture.
        removeImages(page, recordedBounds);
        return page;
    }

    // creates a blank edit page
    private Page createBlank(Page page) {
        // optMsg is used for the page title here, unlike the msg calls elsewhere.
        page.setTitle(Util.optMsg("template.variant.blank.page.title"));
        // change the title
        replaceTextOneLine(page, Util.msg("template.default.title"),
        Util.msg("template.variant.blank.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"),
        Util.msg("template.variant.blank.title"));

        // remove subtitle
        recordedBounds = null;
        // Recording starts with the subtitle, so the empty area starts from the top of the
        // subtitle.
        removeAndRecordBounds(findText(page, Util.msg("template.default.title2")));

        // remove the other features
        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
        TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
        removeBulletImage(page, bullet1);
        removeBulletImage(page, bullet2);
        removeBulletImage(page, bullet3);
        // The bounds of each removed bullet, paragraph and body form are added to the cleared
        // region.
        removeAndRecordBounds(bullet1);
        removeAndRecordBounds(bullet2);
        removeAndRecordBounds(bullet3);

        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph2")));

        // body
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.all")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.bullet")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.paragraph")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.paragraph") +
        Util.msg("template.default.body.bullet")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.title") +
        Util.msg("template.default.body.paragraph")));
        // The separate body title is removed but not recorded, so it does not enlarge the region
        // for image removal.
        remove(findText(page, Util.msg("template.default.body.title")));

        // Pictures at least half inside the cleared region are removed, leaving a page with just a
        // title.
        removeImages(page, recordedBounds);
        return page;
    }

    // creates a page ready to drop a product wizard into
    private Page createProductWizard(Page page) {
        // Same optional page title as the blank variant.
        page.setTitle(Util.optMsg("template.variant.blank.page.title"));

        // change the title
        TextElement e = findText(page, Util.msg("template.default.title"));
        // Falls back to the title1 pattern when the title pattern finds nothing.
        if (e == null) {
            e = findText(page, Util.msg("template.default.title1"));
        }
        if (e != null) {
            e.setText(preprocess(Util.msg("template.variant.blank.title")));
            // The title element is named "page_title.text" and widened to reach the page's right
            // edge. Example: x = 40 on a 760-wide page gives width 720.
            e.setName("page_title.text");
            Rectangle bounds = e.getBounds();
            bounds.width = page.getWidth() - bounds.x;
            e.setBounds(bounds);
            e.validate();
        }
        // remove body and features
        // body
        findText(page, Util.msg("template.default.body.all"));
        recordedBounds = null;

        // remove subtitle
        remove(findText(page, Util.msg("template.default.title2")));
        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
        TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
        removeBulletImage(page, bullet1);
        removeBulletImage(page, bullet2);
        removeBulletImage(page, bullet3);
        removeAndRecordBounds(bullet1);
        removeAndRecordBounds(bullet2);
        removeAndRecordBounds(bullet3);
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.all")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.bullet")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.paragraph")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.paragraph") +
        Util.msg("template.default.body.bullet")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.title") +
        Util.msg("template.default.body.paragraph")));
        remove(findText(page, Util.msg("template.default.body.title")));
        // The region is stretched to the page's bottom-right corner. Example: recorded
        // (20,180,500,300) on a 760x600 page becomes (20,180,740,420).
        recordedBounds.width = page.getWidth() - recordedBounds.x;
        recordedBounds.height = page.getHeight() - recordedBounds.y;

        // Runs before removeElements because it looks at the page's large elements, some of which
        // the region removal may delete.
        updateTextColor(page);
        // Removes everything touching the region, pictures and text alike.
        removeElements(page, recordedBounds);

        // add product wizard
        if (!TemplateFactory.makingIcons) {
            // A 1x2 table is placed at the region's top-left and sized to stop 50 px short of the
            // page's right edge. Example: x = 20 on a 760-wide page gives width 690.
            TableElement table = new TableElement(1, 2);
            table.setName("flatten");
            table.setElementLocation(recordedBounds.x, recordedBounds.y);
            table.setElementSize(page.getWidth() - recordedBounds.x - 50, table.getHeight());
            // The first element in cell (0,0) is named "page_body.text" and stretched to the
            // table's width. The first element in cell (0,1) is named "store_products".
            table.getTableCell(0, 0).getElements()[0].setName("page_body.text");
            table.getTableCell(0, 0).getElements()[0].setElementSize(table.getElementWidth(),
                table.getTableCell(0, 0).getElements()[0].getElementSize().height);
            table.getTableCell(0, 1).getElements()[0].setName("store_products");
            page.add(table);
        }
        else {
            try {
                // While icons are being made, a static sample image is shown at the region's
                // corner instead of the table. A read failure is only printed.
                BufferedImage image = ImageIO.read(new File("resources" +
                    File.separator + "images" + File.separator + "store-sample.gif"));
                JLabel sample = new JLabel(new ImageIcon(image));
                sample.setLocation(recordedBounds.x, recordedBounds.y);
                sample.setSize(sample.getPreferredSize());
                page.add(sample);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return page;
    }

    // creates a variant of the hotjobs home template
    private Page createHotJobsHome(Page page) {
        // Unlike createServices, the body title is replaced before the main title and outside the
        // fallback branch.
        page.setTitle(Util.msg("template.variant.hotjobs.home.page.title"));

        replaceTextOneLine(page, Util.msg("template.default.body.title"),
        Util.msg("template.variant.hotjobs.home.body.title"));

        // change the title
        replaceTextOneLine(page, Util.msg("template.default.title"),
        Util.msg("template.variant.hotjobs.home.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"),
        Util.msg("template.variant.hotjobs.home.title"));
        // remove subtitle
        remove(findText(page, Util.msg("template.default.title2")));
        // update paragraph and feature text
        TextElement body = findText(page, Util.msg("template.default.body.all"));
        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.hotjobs.home.body.all")));
        }
        else {
            remove(findText(page, Util.msg("template.default.body.bullet")));
            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") +
                Util.msg("template.default.body.bullet"));
            }
            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.hotjobs.home.body.paragraph")));
            }
            else {
                body = findText(page, Util.msg("template.default.body.title") +
                Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.hotjobs.home.body.title")) +
                    "<br><br>" +
                    preprocess(Util.msg("template.variant.hotjobs.home.body.paragraph")));
                }
            }
        }
        // delta starts as the body's height change and then adds each later block's change. The
        // blocks below move by the running total.
        int delta = 0;
        if (body != null) {
            int height = body.getElementHeight();
            shrink(body);
            delta = body.getElementHeight() - height;
        }
        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        if (bullet1 != null) {
            // bullet1's height is saved before its text changes, so its full growth can be added
            // to delta after shrink.
            int height = bullet1.getElementHeight();
            bullet1.setText(preprocess(Util.msg("template.variant.hotjobs.home.bullet1")));
            PictureElement bulletImage = getBulletImage(page, bullet1);
            bullet1.setSize(bullet1.getWidth() + 100, bullet1.getHeight());
            if (body != null) {
                bullet1.setLocation(body.getX(), bullet1.getY() + delta);
            }
            remove(bulletImage);
            TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
            if (bullet2 != null) {
                bullet1.setText(bullet1.getText() + "<br>" +
                preprocess(Util.msg("template.variant.hotjobs.home.bullet2")));
                remove(getBulletImage(page, bullet2));
                remove(bullet2);
                TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
                if (bullet3 != null) {
                    bullet1.setText(bullet1.getText() + "<br>" +
                    preprocess(Util.msg("template.variant.hotjobs.home.bullet3")));
                    remove(getBulletImage(page, bullet3));
                    remove(bullet3);
                    // A fourth bullet line is added, but only when bullet3 was found.
                    bullet1.setText(bullet1.getText() + "<br>" +
                    preprocess(Util.msg("template.variant.hotjobs.home.bullet4")));
                }
            }
            // No list style is set when there is no bullet picture.
            if (bulletImage != null) {
                bullet1.setListStyle(new TextElement.ListStyle(bulletImage.getImageAsset()));
            }
            shrink(bullet1);
            // The merged list's height change is added to delta for the paragraphs below.
            delta += bullet1.getElementHeight() - height;
        }
        TextElement paragraph1 = findText(page, Util.msg("template.default.paragraph1"));
        if (paragraph1 != null) {
            paragraph1.setText(preprocess(Util.msg("template.variant.hotjobs.home.paragraph1")));
            // Each paragraph first moves by the changes above it and then adds its own height
            // change to delta.
            paragraph1.setLocation(paragraph1.getX(), paragraph1.getY() + delta);
            int height = paragraph1.getElementHeight();
            shrink(paragraph1);
            delta += paragraph1.getElementHeight() - height;
        }
        TextElement paragraph2 = findText(page, Util.msg("template.default.paragraph2"));
        if (paragraph2 != null) {
            paragraph2.setText(preprocess(Util.msg("template.variant.hotjobs.home.paragraph2")));
            paragraph2.setLocation(paragraph2.getX(), paragraph2.getY() + delta);
            int height = paragraph2.getElementHeight();
            shrink(paragraph2);
            delta += paragraph2.getElementHeight() - height;
            // paragraph3 is a clone of paragraph2 placed below it.
            TextElement paragraph3 = (TextElement) paragraph2.clone();
            page.add(paragraph3);
            paragraph3.setText(preprocess(Util.msg("template.variant.hotjobs.home.paragraph3")));
            // The y position repeats the gap between paragraph1's bottom and paragraph2's top
            // below paragraph2. Example: paragraph1 at y 300 with height 50 and paragraph2 at y
            // 370 with height 60 give 740 - 300 - 50 + 60 = 450, which is 20 px under paragraph2's
            // bottom at 430.
            paragraph3.setLocation(paragraph3.getX(),
            2 * paragraph2.getY() - paragraph1.getY() - paragraph1.getHeight() + paragraph2.getHeight());
            shrink(paragraph3);
            // Adds paragraph3's offset from paragraph2, 80 in the example above, so the footer
            // items move below the new paragraph.
            delta += paragraph3.getY() - paragraph2.getY();
        }
        TextElement poweredBy = findText(page, Util.msg("template.hotjobs.poweredby"));
        if (poweredBy != null) {
            // The powered-by text and the logo move by the total delta so they stay under the
            // content.
            poweredBy.setLocation(poweredBy.getX(), poweredBy.getY() + delta);
        }
        PictureElement hotJobs = findPicture(page,
        Util.msg("template.hotjobs.logo"));
        if (hotJobs != null) {
            hotJobs.setLocation(hotJobs.getX(), hotJobs.getY() + delta);
        }
        return page;
    }

    // creates a variant of the hotjobs services template
    private Page createHotJobsServices(Page page) {
        // Follows the same steps as createServices with the hotjobs services messages.
        page.setTitle(Util.msg("template.variant.hotjobs.services.page.title"));

        // change the title
        replaceTextOneLine(page, Util.msg("template.default.title"),
        Util.msg("template.variant.hotjobs.services.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"),
        Util.msg("template.variant.hotjobs.services.title"));
        // remove subtitle
        remove(findText(page, Util.msg("template.default.title2")));
        // remove second paragraph
        remove(findText(page, Util.msg("template.default.paragraph2")));
        // update paragraph and feature text
        TextElement body = findText(page, Util.msg("template.default.body.all"));
        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.hotjobs.services.body.all")));
        }
        else {
            remove(findText(page, Util.msg("template.default.body.bullet")));
            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") +
                Util.msg("template.default.body.bullet"));
            }
            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.hotjobs.services.body.paragraph")));
            }
            else {
                body = findText(page, Util.msg("template.default.body.title") +
                Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.hotjobs.services.body.title")) +
                    "<br><br>" +
                    preprocess(Util.msg("template.variant.hotjobs.services.body.paragraph")));
                }
            }
            replaceTextOneLine(page, Util.msg("template.default.body.title"),
            Util.msg("template.variant.hotjobs.services.body.title"));
        }
        // Height change of the body after shrink, used to shift the list and paragraph1.
        int delta = 0;
        if (body != null) {
            int height = body.getElementHeight();
            shrink(body);
            delta = body.getElementHeight() - height;
        }
        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        if (bullet1 != null) {
            bullet1.setText(preprocess(Util.msg("template.variant.hotjobs.services.bullet1")));
            PictureElement bulletImage = getBulletImage(page, bullet1);
            bullet1.setSize(bullet1.getWidth() + 100, bullet1.getHeight());
            if (body != null) {
                bullet1.setLocation(body.getX(), bullet1.getY() + delta);
            }
            remove(bulletImage);
            TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
            if (bullet2 != null) {
                bullet1.setText(bullet1.getText() + "<br>" +
                preprocess(Util.msg("template.variant.hotjobs.services.bullet2")));
                remove(getBulletImage(page, bullet2));
                remove(bullet2);
                TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
                if (bullet3 != null) {
                    bullet1.setText(bullet1.getText() + "<br>" +
                    preprocess(Util.msg("template.variant.hotjobs.services.bullet3")));
                    remove(getBulletImage(page, bullet3));
                    remove(bullet3);
                }
            }
            // As in the hotjobs home variant, there is no ListStyle(0) fallback when no bullet
            // picture is found.
            if (bulletImage != null) {
                bullet1.setListStyle(new TextElement.ListStyle(bulletImage.getImageAsset()));
            }
            shrink(bullet1);
        }
        TextElement paragraph1 = findText(page, Util.msg("template.default.paragraph1"));
        if (paragraph1 != null) {
            paragraph1.setText(preprocess(Util.msg("template.variant.hotjobs.services.paragraph1")));
            paragraph1.setLocation(paragraph1.getX(), paragraph1.getY() + delta);
            int height = paragraph1.getElementHeight();
            shrink(paragraph1);
            // delta is updated after paragraph1's resize.
            delta += paragraph1.getElementHeight() - height;
        }
        return page;
    }

    // creates a variant of the hotjobs about us template
    private Page createHotJobsAboutUs(Page page) {
        // Uses the about-us steps, messages and page title unchanged.
        return createAboutUs(page);
    }

    // creates a variant of the personal home template
    private Page createPersonalHome(Page page) {
        // Body title, bullets and paragraphs are removed and recorded first. Bullet pictures are
        // not removed one by one here; removeImages clears those at least half inside the region.
        page.setTitle(Util.msg("template.variant.personal.home.page.title"));
        // remove body title, features and paragraphs
        recordedBounds = null;
        removeAndRecordBounds(findText(page, Util.msg("template.default.body.title")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet3")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph2")));

        replaceTextOneLine(page, Util.msg("template.default.title"),
        Util.msg("template.variant.personal.home.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"),
        Util.msg("template.variant.personal.home.title"));
        // remove subtitle
        remove(findText(page, Util.msg("template.default.title2")));
        TextElement body = findText(page, Util.msg("template.default.body.all"));
        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.personal.home.body.all")));
            // The body is stretched over the removed area and not shrunk afterwards, so it keeps
            // that size.
            fillRecordedBounds(body);
        }
        else {
            remove(findText(page, Util.msg("template.default.body.bullet")));
            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") +
                Util.msg("template.default.body.bullet"));
            }
            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.personal.home.body.paragraph")));
                fillRecordedBounds(body);
            }
            else {
                body = findText(page, Util.msg("template.default.body.title") +
                Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.personal.home.body.title")) +
                    "<br><br>" +
                    preprocess(Util.msg("template.variant.personal.home.body.paragraph")));
                    fillRecordedBounds(body);
                }
            }
        }
        // With recordedBounds now including the body, pictures mostly inside the region are
        // removed.
        removeImages(page, recordedBounds);
        return page;
    }

    // creates a variant of the personal about me template
    private Page createPersonalAboutMe(Page page) {
        // Same body and bullet handling as createServices. paragraph1 is removed at the end
        // instead of being rewritten.
        page.setTitle(Util.msg("template.variant.personal.aboutme.page.title"));
        // change the title
        replaceTextOneLine(page, Util.msg("template.default.title"),
        Util.msg("template.variant.personal.aboutme.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"),
        Util.msg("template.variant.personal.aboutme.title"));
        // remove subtitle
        remove(findText(page, Util.msg("template.default.title2")));
        // remove second paragraph
        remove(findText(page, Util.msg("template.default.paragraph2")));
        // update first paragraph and feature text
        TextElement body = findText(page, Util.msg("template.default.body.all"));
        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.personal.aboutme.body.all")));
        }
        else {
            remove(findText(page, Util.msg("template.default.body.bullet")));
            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") +
                Util.msg("template.default.body.bullet"));
            }
            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.personal.aboutme.body.paragraph")));
            }
            else {
                body = findText(page, Util.msg("template.default.body.title") +
                Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.personal.aboutme.body.title")) +
                    "<br><br>" +
                    preprocess(Util.msg("template.variant.personal.aboutme.body.paragraph")));
                }
            }
            replaceTextOneLine(page, Util.msg("template.default.body.title"),
            Util.msg("template.variant.personal.aboutme.body.title"));
        }
        // delta from the body's shrink moves the merged list.
        int delta = 0;
        if (body != null) {
            int height = body.getElementHeight();
            shrink(body);
            delta = body.getElementHeight() - height;
        }
        TextElement bullet1 = findText(page, Util.msg("template.default.bullet1"));
        if (bullet1 != null) {
            bullet1.setText(preprocess(Util.msg("template.variant.personal.aboutme.bullet1")));
            PictureElement bulletImage = getBulletImage(page, bullet1);
            bullet1.setSize(bullet1.getWidth() + 100, bullet1.getHeight());
            if (body != null) {
                bullet1.setLocation(body.getX(), bullet1.getY() + delta);
            }
            remove(bulletImage);
            TextElement bullet2 = findText(page, Util.msg("template.default.bullet2"));
            if (bullet2 != null) {
                bullet1.setText(bullet1.getText() + "<br>" +
                preprocess(Util.msg("template.variant.personal.aboutme.bullet2")));
                remove(getBulletImage(page, bullet2));
                remove(bullet2);
                TextElement bullet3 = findText(page, Util.msg("template.default.bullet3"));
                if (bullet3 != null) {
                    bullet1.setText(bullet1.getText() + "<br>" +
                    preprocess(Util.msg("template.variant.personal.aboutme.bullet3")));
                    remove(getBulletImage(page, bullet3));
                    remove(bullet3);
                }
            }
            // No list style is set when there is no bullet picture.
            if (bulletImage != null) {
                bullet1.setListStyle(new TextElement.ListStyle(bulletImage.getImageAsset()));
            }
            shrink(bullet1);
        }
        // paragraph1 is removed after the bullets are merged, so the rest of this method is
        // finished with it.
        remove(findText(page, Util.msg("template.default.paragraph1")));
        return page;
    }

    // creates a variant of the personal photos template
    private Page createPersonalPhotos(Page page) {
        // Clears the features and paragraphs, rewrites the body, and fills the cleared area with
        // six sample photos in two columns and three rows.
        page.setTitle(Util.msg("template.variant.personal.photos.page.title"));
        // change the title
        replaceTextOneLine(page, Util.msg("template.default.title"),
        Util.msg("template.variant.personal.photos.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"),
        Util.msg("template.variant.personal.photos.title"));

        // remove subtitle
        remove(findText(page, Util.msg("template.default.title2")));
        // remove features and paragraphs
        recordedBounds = null;
        // The bounds of the removed bullets and paragraphs form the area where the photo grid
        // starts. Their bullet pictures go later through removeImages.
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet3")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph2")));
        remove(findText(page, Util.msg("template.default.body.title")));
        TextElement body = findText(page, Util.msg("template.default.body.all"));
        if (body != null) {
            // Each fallback branch uses the same photos body message, so only the element chosen
            // differs.
            body.setText(preprocess(Util.msg("template.variant.personal.photos.body.all")));
            shrink(body);
        }
        else {
            remove(findText(page, Util.msg("template.default.body.bullet")));
            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") +
                Util.msg("template.default.body.bullet"));
            }
            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.personal.photos.body.all")));
                shrink(body);
            }
            else {
                body = findText(page, Util.msg("template.default.body.title") +
                Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.personal.photos.body.all")));
                    shrink(body);
                }
            }
        }
        Rectangle totalBounds = recordedBounds;
        if (body != null) {
            // union returns a new rectangle, so recordedBounds keeps only the removed area and
            // still places the grid.
            totalBounds = totalBounds.union(body.getBounds());
        }
        // Pictures mostly inside the removed area or the body are removed before the samples are
        // added.
        removeImages(page, totalBounds);
        // retrieve sample photos
        Site site = Site.getActiveSite();
        try {
            // Columns are 30 px apart. Rows are 70 px apart plus the tallest picture of the row
            // above.
            int xSpacing = 30, ySpacing = 70;
            // The grid starts at the top of the removed bullets and paragraphs, not below the
            // body.
            int y = recordedBounds.y;
            // retrieve sample1
            ImageAsset sample1 = (ImageAsset) site.getAsset(
            Util.msg("template.variant.personal.photos.sample1"));
            Dimension size1 = sample1.getImageSize();
            // Each sample is scaled to fit within 200x200 through computeThumbnailSize.
            size1 = Util.computeThumbnailSize(size1.width, size1.height, 200, 200);
            // Every column is as wide as the widest thumbnail. Each row is as tall as its taller
            // picture: samples 1 and 2, then 3 and 4, then 5 and 6.
            int maxWidth = size1.width, maxHeight1 = size1.height;
            // retrieve sample2
            ImageAsset sample2 = (ImageAsset) site.getAsset(
            Util.msg("template.variant.personal.photos.sample2"));
            Dimension size2 = sample2.getImageSize();
            size2 = Util.computeThumbnailSize(size2.width, size2.height, 200, 200);
            maxWidth = Math.max(size2.width, maxWidth);
            maxHeight1 = Math.max(size2.height, maxHeight1);
            // retrieve sample3
            ImageAsset sample3 = (ImageAsset) site.getAsset(
            Util.msg("template.variant.personal.photos.sample3"));
            Dimension size3 = sample3.getImageSize();
            size3 = Util.computeThumbnailSize(size3.width, size3.height, 200, 200);
            maxWidth = Math.max(size3.width, maxWidth);
            int maxHeight2 = size3.height;
            // retrieve sample4
            ImageAsset sample4 = (ImageAsset) site.getAsset(
            Util.msg("template.variant.personal.photos.sample4"));
            Dimension size4 = sample4.getImageSize();
            size4 = Util.computeThumbnailSize(size4.width, size4.height, 200, 200);
            maxWidth = Math.max(size4.width, maxWidth);
            maxHeight2 = Math.max(size4.height, maxHeight2);
            // retrieve sample5
            ImageAsset sample5 = (ImageAsset) site.getAsset(
            Util.msg("template.variant.personal.photos.sample5"));
            Dimension size5 = sample5.getImageSize();
            size5 = Util.computeThumbnailSize(size5.width, size5.height, 200, 200);
            maxWidth = Math.max(size5.width, maxWidth);
            int maxHeight3 = size5.height;
            // retrieve sample6
            ImageAsset sample6 = (ImageAsset) site.getAsset(
            Util.msg("template.variant.personal.photos.sample6"));
            Dimension size6 = sample6.getImageSize();
            size6 = Util.computeThumbnailSize(size6.width, size6.height, 200, 200);
            maxWidth = Math.max(size6.width, maxWidth);
            maxHeight3 = Math.max(size6.height, maxHeight3);
            maxWidth += 40; // provides extra padding between every image and caption pair
            // add sample1 picture
            PictureElement picture1 = new PictureElement();
            picture1.setImageAsset(sample1, false);
            picture1.setLink(new Link(sample1.getHREF()));
            // Pictures are centered in their column. Example: with maxWidth 240, a 150-wide
            // picture in the left column starts at x + 45.
            picture1.setElementLocation(recordedBounds.x + (maxWidth - size1.width) / 2, y);
            // The picture links to its own asset.
            picture1.setElementSize(size1);
            page.add(picture1);
            // add sample1 caption
            TextElement caption1 = new TextElement(
            preprocess(Util.msg("template.variant.personal.photos.sample1.caption")));
            // The caption starts at the column width and is shrunk to its text, which fixes its
            // width before centering.
            caption1.setElementSize(maxWidth, 10);
            page.add(caption1);
            shrink(caption1);
            // The caption is centered under the picture, 10 px below the tallest picture in the
            // row.
            caption1.setElementLocation(recordedBounds.x + (maxWidth - caption1.getWidth()) / 2,
            y + maxHeight1 + 10);
            // add sample2 picture
            PictureElement picture2 = new PictureElement();
            picture2.setImageAsset(sample2, false);
            picture2.setLink(new Link(sample2.getHREF()));
            // The right column starts at x + 30 + maxWidth. Example: with maxWidth 240, a 150-wide
            // picture sits at x + 315.
            picture2.setElementLocation(recordedBounds.x + xSpacing + maxWidth +
            (maxWidth - size2.width) / 2, y);
            picture2.setElementSize(size2);
            page.add(picture2);
            // add sample2 caption
            TextElement caption2 = new TextElement(
            preprocess(Util.msg("template.variant.personal.photos.sample2.caption")));
            caption2.setElementSize(maxWidth, 10);
            page.add(caption2);
            shrink(caption2);
            caption2.setElementLocation(recordedBounds.x + xSpacing + maxWidth +
            (maxWidth - caption2.getWidth()) / 2,
            y + maxHeight1 + 10);
            // add sample3 picture
            y += ySpacing + maxHeight1;
            // y has moved down by 70 plus the first row's height. Example: a start of 200 and row
            // height 150 give 420.
            PictureElement picture3 = new PictureElement();
            picture3.setImageAsset(sample3, false);
            picture3.setLink(new Link(sample3.getHREF()));
            picture3.setElementLocation(recordedBounds.x + (maxWidth - size3.width) / 2, y);
            picture3.setElementSize(size3);
            page.add(picture3);
            // add sample3 caption
            TextElement caption3 = new TextElement(
            preprocess(Util.msg("template.variant.personal.photos.sample3.caption")));
            caption3.setElementSize(maxWidth, 10);
            page.add(caption3);
            shrink(caption3);
            caption3.setElementLocation(recordedBounds.x + (maxWidth - caption3.getWidth()) / 2,
            y + maxHeight2 + 10);
            // add sample4 picture
            PictureElement picture4 = new PictureElement();
            picture4.setImageAsset(sample4, false);
            picture4.setLink(new Link(sample4.getHREF()));
            picture4.setElementLocation(recordedBounds.x + xSpacing + maxWidth +
            (maxWidth - size4.width) / 2, y);
            picture4.setElementSize(size4);
            page.add(picture4);
            // add sample4 caption
            TextElement caption4 = new TextElement(
            preprocess(Util.msg("template.variant.personal.photos.sample4.caption")));
            caption4.setElementSize(maxWidth, 10);
            page.add(caption4);
            shrink(caption4);
            caption4.setElementLocation(recordedBounds.x + xSpacing + maxWidth +
            (maxWidth - caption4.getWidth()) / 2,
            y + maxHeight2 + 10);
            // add sample5 picture
            y += ySpacing + maxHeight2;
            PictureElement picture5 = new PictureElement();
            picture5.setImageAsset(sample5, false);
            picture5.setLink(new Link(sample5.getHREF()));
            picture5.setElementLocation(recordedBounds.x + (maxWidth - size5.width) / 2, y);
            picture5.setElementSize(size5);
            page.add(picture5);
            // add sample5 caption
            TextElement caption5 = new TextElement(
            preprocess(Util.msg("template.variant.personal.photos.sample5.caption")));
            caption5.setElementSize(maxWidth, 10);
            page.add(caption5);
            shrink(caption5);
            caption5.setElementLocation(recordedBounds.x + (maxWidth - caption5.getWidth()) / 2,
            y + maxHeight3 + 10);
            // add sample6 picture
            PictureElement picture6 = new PictureElement();
            picture6.setImageAsset(sample6, false);
            picture6.setLink(new Link(sample6.getHREF()));
            picture6.setElementLocation(recordedBounds.x + xSpacing + maxWidth +
            (maxWidth - size6.width) / 2, y);
            picture6.setElementSize(size6);
            page.add(picture6);
            // add sample6 caption
            TextElement caption6 = new TextElement(
            preprocess(Util.msg("template.variant.personal.photos.sample6.caption")));
            caption6.setElementSize(maxWidth, 10);
            page.add(caption6);
            shrink(caption6);
            caption6.setElementLocation(recordedBounds.x + xSpacing + maxWidth +
            (maxWidth - caption6.getWidth()) / 2,
            y + maxHeight3 + 10);
        }
        catch (IOException ioe) {
            // A missing asset or failed read is reported, and pictures already added stay on the
            // page.
            Util.reportException(ioe);
        }
        return page;
    }

    // creates a variant of the personal contact me template
    private Page createPersonalContactMe(Page page) {
        // Clears the features and paragraphs, rewrites the body, and builds a contact form of
        // labels, fields and buttons below it.
        page.setTitle(Util.msg("template.variant.personal.contactme.page.title"));
        // change the title
        replaceTextOneLine(page, Util.msg("template.default.title"),
        Util.msg("template.variant.personal.contactme.title"));
        replaceTextOneLine(page, Util.msg("template.default.title1"),
        Util.msg("template.variant.personal.contactme.title"));

        // remove subtitle
        remove(findText(page, Util.msg("template.default.title2")));
        // Bullets and paragraphs are recorded and removed. Their bullet pictures go later through
        // removeImages.
        recordedBounds = null;
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet2")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.bullet3")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph1")));
        removeAndRecordBounds(findText(page, Util.msg("template.default.paragraph2")));
        // update body text
        TextElement body = findText(page, Util.msg("template.default.body.all"));
        if (body != null) {
            body.setText(preprocess(Util.msg("template.variant.personal.contactme.body.all")));
            shrink(body);
        }
        else {
            remove(findText(page, Util.msg("template.default.body.bullet")));
            body = findText(page, Util.msg("template.default.body.paragraph"));
            if (body == null) {
                body = findText(page, Util.msg("template.default.body.paragraph") +
                Util.msg("template.default.body.bullet"));
            }
            if (body != null) {
                body.setText(preprocess(Util.msg("template.variant.personal.contactme.body.paragraph")));
                shrink(body);
            }
            else {
                body = findText(page, Util.msg("template.default.body.title") +
                Util.msg("template.default.body.paragraph"));
                if (body != null) {
                    body.setText(preprocess(Util.msg("template.variant.personal.contactme.body.title")) +
                    "<br><br>" +
                    preprocess(Util.msg("template.variant.personal.contactme.body.paragraph")));
                    shrink(body);
                }
            }
            replaceTextOneLine(page, Util.msg("template.default.body.title"),
            Util.msg("template.variant.personal.contactme.body.title"));
        }
        if (body != null) {
            // The body joins the region so that pictures covering it are removed too.
            recordBounds(body);
        }
        removeImages(page, recordedBounds);
        TextElement name = new TextElement(
        preprocess(Util.msg("template.variant.personal.contactme.form.name")));
        // Each new label and control goes in at index 0, ahead of the existing elements in page
        // order. That makes older elements beneath them count as covered in
        // removeOverlappedElements.
        page.add(name, 0);
        if (body != null) {
            // The labels stack 16 px apart, starting 16 px below the body. Without a body, the
            // name label keeps its default location.
            name.setLocation(body.getX(), body.getY() + body.getHeight() + 16);
        }
        shrink(name);
        // recordedBounds restarts at the name label, so from here it covers only the new form.
        recordedBounds = name.getElementBounds();
        TextElement email = new TextElement(
        preprocess(Util.msg("template.variant.personal.contactme.form.email")));
        page.add(email, 0);
        email.setLocation(name.getX(), name.getY() + name.getHeight() + 16);
        shrink(email);
        TextElement phone = new TextElement(
        preprocess(Util.msg("template.variant.personal.contactme.form.phone")));
        page.add(phone, 0);
        phone.setLocation(email.getX(), email.getY() + email.getHeight() + 16);
        shrink(phone);
        TextElement comments = new TextElement(
        preprocess(Util.msg("template.variant.personal.contactme.form.comments")));
        page.add(comments, 0);
        comments.setLocation(phone.getX(), phone.getY() + phone.getHeight() + 16);
        shrink(comments);
        // Equal label widths line the fields up in one column 12 px to the right of the labels.
        matchWidths(new Element[]{name, email, phone, comments });

        // add form elements
        TextFieldElement nameField = new TextFieldElement();
        nameField.setName(
        Util.msg("template.variant.personal.contactme.form.name.name"));
        nameField.setColumnCount(25);
        page.add(nameField, 0);
        // Each field sits 3 px higher than its label and is 25 columns wide.
        nameField.setLocation(name.getX() + name.getWidth() + 12, name.getY() - 3);
        TextFieldElement emailField = new TextFieldElement();
        emailField.setName(
        Util.msg("template.variant.personal.contactme.form.email.name"));
        emailField.setColumnCount(25);
        page.add(emailField, 0);
        emailField.setLocation(email.getX() + email.getWidth() + 12, email.getY() - 3);
        TextFieldElement phoneField = new TextFieldElement();
        phoneField.setName(
        Util.msg("template.variant.personal.contactme.form.phone.name"));
        phoneField.setColumnCount(25);
        page.add(phoneField, 0);
        phoneField.setLocation(phone.getX() + phone.getWidth() + 12, phone.getY() - 3);
        TextAreaElement commentsField = new TextAreaElement();
        commentsField.setName(
        Util.msg("template.variant.personal.contactme.form.comments.name"));
        commentsField.setColumnCount(25);
        page.add(commentsField, 0);
        commentsField.setLocation(comments.getX() + comments.getWidth() + 12, comments.getY() - 3);

        SubmitButtonElement submit = new SubmitButtonElement();
        page.add(submit, 0);
        // Submit goes 16 px below the comments area, and reset 16 px to the right of submit.
        submit.setLocation(commentsField.getX(),
        commentsField.getY() + commentsField.getHeight() + 16);
        ResetButtonElement reset = new ResetButtonElement();
        page.add(reset, 0);
        reset.setLocation(submit.getX() + submit.getWidth() + 16, submit.getY());
        // The region now reaches from the name label to the reset button.
        recordedBounds.add(reset.getElementBounds());
        // Older elements in the form's region that lie beneath a newer element are removed.
        removeOverlappedElements(page, recordedBounds);
        return page;
    }

    // shrinks all TextElement's in the given container
    private void shrinkAll(Container container) {
        // Walks the component tree depth-first. Text elements with a publish background color are
        // not shrunk, so they keep their size.
        for (int i = 0; i < container.getComponentCount(); i++) {
            Component c = container.getComponent(i);
            if (c instanceof TextElement &&
            ((TextElement) c).getPublishBackgroundColor() == null) {
                shrink((TextElement) c);
            }
            else if (c instanceof Container) {
                shrinkAll((Container) c);
            }
        }
    }

    // creates the template variant of the given type
    private Page doCreateVariant(Page page, int type) {
        // Dummy peers exist for the whole build and are removed in finally, even on failure.
        Util.createDummyPeers(page);
        // Types 0, 1, 15 and 16 keep their text sizes. Every other type shrinks each text element
        // without a background color to its content first.
        if (type != 0 && type != 1 &&
        type != 16 && type != 15) {
            shrinkAll(page);
        }
        // Title font sizes are saved before any create method runs. These lookups also give
        // symbols its first title tags.
        TextElement titleElement = findText(page, Util.msg("template.default.title"));
        int titleFontSize = getTextElementFontSize(titleElement);
        TextElement titleElement1 = findText(page, Util.msg("template.default.title1"));
        int titleFontSize1 = getTextElementFontSize(titleElement1);
        Page result = null;
        try {
            switch (type) {
                // these variants keep the page as it is
                case 0:
                case 15:
                case 16:
                    result = page;
                    break;
                case 1:
                    result = createHome(page);
                    break;
                case 2:
                    result = createBlank(page);
                    break;
                case 3:
                    result = createServices(page);
                    break;
                case 4:
                    result = createAboutUs(page);
                    break;
                case 5:
                    result = createContactUs(page);
                    break;
                case 7:
                    result = createProductWizard(page);
                    break;
                case 9:
                    result = createHotJobsHome(page);
                    break;
                case 10:
                    result = createHotJobsServices(page);
                    break;
                case 11:
                    result = createPersonalHome(page);
                    break;
                case 12:
                    result = createPersonalAboutMe(page);
                    break;
                case 13:
                    result = createPersonalPhotos(page);
                    break;
                case 14:
                    result = createPersonalContactMe(page);
                    break;
                // Types not listed, including 6 and 8, throw. The finally block still removes the
                // dummy peers.
                default:
                    throw new IllegalArgumentException("unsupported variant: " + type);
            }
            // Runs only after a successful build. Any change to the title font size during the
            // variant is undone.
            restoreTextElementFontSize(titleElement, titleFontSize);
            restoreTextElementFontSize(titleElement1, titleFontSize1);
        }
        finally {
            Util.removeDummyPeers(page);
        }
        return result;
    }

    private int getTextElementFontSize(TextElement element) {
        // 0 stands for no title element, and restoreTextElementFontSize treats it as nothing to
        // restore.
        return (element == null) ? 0 : element.getFontSize();
    }

    private void restoreTextElementFontSize(TextElement element, int size) {
        if (element == null) {
            return;
        }
        // The size is reset only when a positive size was saved and differs from the current one.
        if (size > 0 && size != element.getFontSize()) {
            element.setFontSize(size);
        }
    }
}
