/*
 * Holds a run of markup text with its background colour, alignments and margin, and measures it
 * for layout through a lazily built TextElement. The width queries and doLayout all go through
 * getTextElement, which attaches dummy peers on every call; doLayout detaches them at its end, so
 * a measuring pass should finish with doLayout. computeMinimumWidth and computePreferredWidth
 * return 0 when the page's isTrusted() is true. doLayout sets a height only when that check fails
 * and the text is not inside a preserved table, and otherwise keeps the current height.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.ImageAsset;

import java.awt.Color;
import java.awt.Insets;

/**
 * Describes a text string to be rendered
 *
 */
class HTMLText extends HTMLObject {
    
    private TextElement textElement;
    /**
     * Raw markup, starting with the opening code added by the constructor; getText trims it, while
     * isEmpty and containsTrailingWhiteSpace scan it untrimmed.
     */
    private StringBuffer text = new StringBuffer();
    private Color backgroundColor;
    private Insets margin;
    private int horizontalAlignment, verticalAlignment;
    private boolean placeholder;
    private boolean renderedAsImage;
    private ImageAsset imageAsset;
    
    /**
     * The text starts with the opening code of the attributes; the background
     * color and alignments are taken from the attributes as well.
     * @param margin The margin around the text, copied
     * @param attributes The attributes of the text
     */
    public HTMLText(Insets margin, Attributes attributes) {
        super(attributes);
        this.append(attributes.getOpeningCode());
        this.backgroundColor = attributes.getBackgroundColor();
        this.horizontalAlignment = attributes.getHorizontalAlignment();
        this.verticalAlignment = attributes.getVerticalAlignment();
        this.margin = (Insets)margin.clone();
    }
    
    public void append(String text){
        this.text.append(text);
    }

    public void append(char c){
        this.text.append(c);
    }
    
    public String getText(){
        // trim drops only leading and trailing characters up to U+0020, so tags stay; for example
        // "  <b>Hi</b> " gives "<b>Hi</b>".
        return this.text.toString().trim();
    }
    
    public int getHorizontalAlignment(){
        return horizontalAlignment;
    }
    
    public int getVerticalAlignment(){
        return verticalAlignment;
    }
     
    public Color getBackgroundColor(){
        return backgroundColor;
    }
    
    public Insets getMargin(){
        return margin;
    }
    
    public boolean isPlaceholder(){
        return placeholder;
    }
    
    public boolean isRenderedAsImage(){
        return renderedAsImage;
    }
    
    void setRenderedAsImage(boolean b){
        renderedAsImage = b;
    }
    
    public ImageAsset getImageAsset(){
        return imageAsset;
    }
    
    public void setImageAsset(ImageAsset imgAsset){
        this.imageAsset = imgAsset;
    }
    
    private TextElement getTextElement(){
        // The element is built once from the text at that moment, so text appended after the first
        // measurement is not seen by the cached element.
        if(textElement == null){
            textElement = new TextElement();
            textElement.setText(this.getText());
        }
        // This runs on every call, even when the element is cached, so peers are present for each
        // measurement.
        Util.createDummyPeers(textElement);
        return textElement;
    }
    
    protected synchronized int computeMinimumWidth(){
        if(!getHTMLPage().isTrusted()){
            TextElement te = getTextElement();
            return te.getMinimumElementWidth();
        }else{
            return 0;
        }
    }
    
    protected int computePreferredWidth(int availableWidth){
        if(!getHTMLPage().isTrusted()){
            TextElement te = getTextElement();
            return te.getPreferredElementWidth(availableWidth);
        }else{
            return 0;
        }
    }        
    
    /**
     * Resolve the height of the text for the current width, unless the page
     * is trusted or the text is inside a preserved table.
     */
    public void doLayout(){
        // A height is measured when the page is absent or not trusted, and the text has no
        // preserved table among its ancestors.
        HTMLPage page = getHTMLPage();
        if((page == null ||
            (!page.isTrusted())) &&
           (!inPreservedTable())){
            TextElement te = getTextElement();
            this.setHeight(te.getElementHeightForWidth(getWidth()));
            assert getHeight() > 0;                
        }

        // This runs whether or not a height was measured, and detaches the peers that
        // getTextElement attached.
        Util.removeDummyPeers(getTextElement());                
    }

    public boolean inPreservedTable(){
        HTMLContainer parent = this.getParent();
        // Climbs through all ancestors; a table whose preserve() is false does not stop the walk,
        // so an outer preserved table still counts. parent stays non-null only when the loop
        // breaks.
        while(parent != null){
            if(parent instanceof HTMLTable){
                if(((HTMLTable)parent).preserve()){
                    break;
                }
            }
            parent = parent.getParent();
        }
        return parent != null;
    }
    
    public boolean isEmpty(){
        return isEmpty(this.text.toString());
    }
    
    public static boolean isEmpty(String text){    
        // Anything between '<' and '>' is skipped; an unclosed '<' skips the rest of the string.
        // Outside tags, only whitespace, including U+00A0, is allowed. Entities are not decoded,
        // so "&nbsp;" is not empty, while "<b> </b>" and "" are.
        int outsideTag = 0;
        int ignore = 1;
        int state = outsideTag;
        int length = text.length();
        for(int i=0;i<length;i++){
            char c = text.charAt(i);
            if(state == ignore){
                if(c == '>'){
                    state = outsideTag;
                }
            }else if(state == outsideTag){
                if(c == '<'){
                    state = ignore;
                }else if(c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\u00A0'){
                }else{
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Scan the decoded text outside of markup tags.
     */
    public boolean containsTrailingWhiteSpace(){    
        boolean result = false;
        // Entities are decoded first, so a trailing &nbsp; counts as whitespace here, unlike in
        // isEmpty.
        String s = Util.htmlDecode(this.text.toString());
        int outsideTag = 0;
        int ignore = 1;
        int state = outsideTag;
        int length = s.length();
        for(int i=0;i<length;i++){
            char c = s.charAt(i);
            if(state == ignore){
                if(c == '>'){
                    state = outsideTag;
                }
            }else if(state == outsideTag){
                if(c == '<'){
                    state = ignore;
                }else if(c != ' ' && c != '\n' && c != '\t' && c != '\r' && c != '\u00A0'){
                    result = false;
                }else{
                    // result follows only the last character outside tags, and tags do not reset
                    // it. For "a <b>" it becomes false at 'a', true at the space, then skips the
                    // tag and returns true; an empty string returns false.
                    result = true;
                }
            }
        }
        return result;
    }    
    
    public String toString(){
        StringBuffer buf = new StringBuffer(this.getClass().getName());
        buf.append("[x=");
        buf.append(getX());
        buf.append(", y=");
        buf.append(getY());
        buf.append(", width=");
        buf.append(getWidth());
        buf.append(", height=");
        buf.append(getHeight());
        buf.append(", text=\"");
        buf.append(this.getText());
        buf.append("\", background=");
        buf.append(this.getBackgroundColor());
        buf.append("]");
        return buf.toString();
    }
}
