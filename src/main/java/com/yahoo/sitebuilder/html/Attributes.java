/*
 * Tracks the text style in effect while HTML is processed left to right. Bold, italic, underline
 * and pre are nesting counters. Margins, background colors and alignments are stacks whose top
 * entry is the current value. Link and target are single slots. Closes on an empty state are
 * ignored. getOpeningCode and getClosingCode turn the counters into tags, and clone copies the
 * stacks so a snapshot is unaffected by later opens and closes.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.elements.Element;

import java.awt.Color;
import java.awt.Insets;
import java.util.Set;
import java.util.Stack;

/**
 * Attributes maintains a set of text-oriented properties that might exist for an HTML text fragment.
 * These are accumulating state across a range of text as processing moves forward from left to right.
 */
class Attributes implements Cloneable {
    /**
     * Each counter holds the number of open tags, e.g. two nested bold opens give 2, and one close
     * leaves 1, so the text is still bold.
     */
    private int bold, italic, underline, pre;
    private Stack<Color> backgroundColors = new Stack<Color>();
    private Stack<Insets> margins = new Stack<Insets>();
    private Stack<Integer> horizontalAlignments = new Stack<Integer>();
    private Stack<Integer> verticalAlignments = new Stack<Integer>();
    /**
     * Link and target are not stacked, so a nested link overwrites the outer one and a single
     * close clears both.
     */
    private String link;
    private String target;
    
	/**
	 * List of locked attributes.
	 */    
    private Set<Element.Feature> locked;

    /**
     * Name of the element itself.
     */
    private String name;

    /**
     * HTML code before, inside and after the element.
     */
    private String htmlBefore, htmlInside, htmlAfter;

    public void openMargins(Insets margins) {
        this.margins.push(margins);
    }

    public void closeMargins() {
        if (!this.margins.isEmpty()) this.margins.pop();
    }

    /**
     * A copy of the top entry is returned so callers can change it without altering the stack;
     * zero insets are returned when no margins are open.
     */
    public Insets getMargins() {
        return !this.margins.isEmpty() ? (Insets)this.margins.peek().clone() : new Insets(0, 0, 0, 0);
    }

    public void openBold() {
        this.bold++;
    }

    public void closeBold() {
        // Clamping at zero keeps an unmatched close from driving the counter negative, which would
        // otherwise make a later open fail to turn bold on.
        this.bold = Math.max(0, this.bold - 1);
    }

    public boolean isBold() {
        return this.bold > 0;
    }

    public void openItalic() {
        this.italic++;
    }

    public void closeItalic() {
        this.italic = Math.max(0, this.italic - 1);
    }

    public boolean isItalic() {
        return this.italic > 0;
    }

    public void openUnderline() {
        this.underline++;
    }

    public void closeUnderline() {
        this.underline = Math.max(0, this.underline - 1);
    }

    public boolean isUnderline() {
        return this.underline > 0;
    }
    
    public void openPre() {
        this.pre++;
    }

    public void closePre() {
        this.pre = Math.max(0, this.pre - 1);
    }

    public boolean isPre() {
        return this.pre > 0;
    }

    /**
     * This overwrites any link already open rather than saving it.
     */
    public void openLink(String address, String target) {
        this.link = address;
        this.target = target;
    }

    public void closeLink() {
        this.link = null;
        this.target = null;
    }

    public String getLinkString() {
        return this.link;
    }

    public String getLinkTarget() {
        return this.target;
    }

    public void openBackgroundColor(Color color) {
        this.backgroundColors.push(color);
    }

    public void closeBackgroundColor() {
        if (!this.backgroundColors.isEmpty()) this.backgroundColors.pop();
    }

    public Color getBackgroundColor() {
        // Null means no background color is in effect.
        return !this.backgroundColors.isEmpty() ? (Color)this.backgroundColors.peek() : null;
    }

    public void openHorizontalAlignment(int alignment) {
        this.horizontalAlignments.push(new Integer(alignment));
    }

    public void closeHorizontalAlignment() {
        if (!this.horizontalAlignments.isEmpty()) this.horizontalAlignments.pop();
    }

    public int getHorizontalAlignment() {
        // 2 is returned when no horizontal alignment is open.
        return !this.horizontalAlignments.isEmpty() ? this.horizontalAlignments.peek().intValue() : 2;
    }

    public void openVerticalAlignment(int alignment) {
        this.verticalAlignments.push(new Integer(alignment));
    }

    public void closeVerticalAlignment() {
        if (!this.verticalAlignments.isEmpty()) this.verticalAlignments.pop();
    }

    public int getVerticalAlignment() {
        // 1 is returned when no vertical alignment is open.
        return !this.verticalAlignments.isEmpty() ? this.verticalAlignments.peek().intValue() : 1;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<Element.Feature> getLocked() {
		return locked;
	}

	public void setLocked(Set<Element.Feature> locked) {
		this.locked = locked;
	}

	/**
     * Returns a string of HTML that will have the effect of placing these attributes into
     * an initial state. This is generally a sequence of opening tags.
     */
    public String getOpeningCode() {
        StringBuffer result = new StringBuffer();
        // Tags are written in a fixed order, and each appears once however deep its counter is,
        // e.g. bold 2 and italic 1 yield just "<b><i>".
        if (isBold()) result.append("<b>");
        if (isItalic()) result.append("<i>");
        if (isUnderline()) result.append("<u>");
        if (isPre()) result.append("<pre>");
        return result.toString();
    }

    /**
     * Returns a string of HTML that will have the effect of removing these attributes. This
     * is generally a sequence of closing tags.
     */
    public String getClosingCode() {
        StringBuffer result = new StringBuffer();
        // Closing tags are emitted in reverse order of the opening tags.
        if (isPre()) result.append("</pre>");
        if (isUnderline()) result.append("</u>");
        if (isItalic()) result.append("</i>");
        if (isBold()) result.append("</b>");
        return result.toString();
    }

    public String getHtmlBefore() {
        return htmlBefore;
    }

    public void setHtmlBefore(String htmlBefore) {
        this.htmlBefore = htmlBefore;
    }

    public String getHtmlInside() {
        return htmlInside;
    }

    public void setHtmlInside(String htmlInside) {
        this.htmlInside = htmlInside;
    }

    public String getHtmlAfter() {
        return htmlAfter;
    }

    public void setHtmlAfter(String htmlAfter) {
        this.htmlAfter = htmlAfter;
    }

    public Object clone() {
        try {
            Attributes result = (Attributes)super.clone();
            // super.clone shares the stacks, so each is cloned to keep pushes and pops on the copy
            // away from the original. The stack entries, the locked set and the strings stay
            // shared.
            result.margins = (Stack)this.margins.clone();
            result.backgroundColors = (Stack)this.backgroundColors.clone();
            result.horizontalAlignments = (Stack)this.horizontalAlignments.clone();
            result.verticalAlignments = (Stack)this.verticalAlignments.clone();
            return result;
        } catch (CloneNotSupportedException exception) {
            // The class implements Cloneable, so this only converts the checked exception into an
            // unchecked Error.
            throw new Error(exception);
        }
    }
}
