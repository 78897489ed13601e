package com.yahoo.sitebuilder.html;

import java.awt.Color;

/**
 * Describes a table cell within the table object
 *
 */
class HTMLTableCell extends HTMLContainer {

    private int row, column;
    private int rowspan, colspan;
    private Color borderColor;
    private Color backgroundColor;
    private int borderSize;
    private int borderStyle;
    private int minWidth, minHeight;

    /**
     * A row and column index are required.
     * @param row The row in the table to place this cell
     * @param column The column in the table to place this cell
     */
    public HTMLTableCell(int row, int column, int rowspan, int colspan, int minWidth, int minHeight, int borderStyle, int borderSize, Color borderColor, Attributes attributes) {
        super(attributes);
        // Negative positions and spans below 1 are rejected here, which is why
        // HTMLTable.doLayout() only asserts them. minWidth and minHeight are not checked.
        if(column < 0){
            throw new IllegalArgumentException("column must be 0 or greater");
        }
        if(row < 0){
            throw new IllegalArgumentException("row must be 0 or greater");
        }
        if(colspan < 1){
            throw new IllegalArgumentException("colspan must be 1 or greater");
        }
        if(rowspan < 1){
            throw new IllegalArgumentException("rowspan must be 1 or greater");
        }
        this.row = row;
        this.column = column;
        this.rowspan = rowspan;
        this.colspan = colspan;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.borderStyle = borderStyle;
        this.borderSize = borderSize;
        this.borderColor = borderColor;
        // The background color is read from the attributes once, at construction.
        this.backgroundColor = attributes.getBackgroundColor();
    }

    /**
     * Get the column index of this cell
     * @return The column
     */
    public int getColumn(){
        return this.column;
    }

    /**
     * Get the row index of this cell
     * @return The row
     */
    public int getRow(){
        return this.row;
    }

    /**
     * Get the number of columns this cell spans
     * @return The column span
     */
    public int getColSpan(){
        return this.colspan;
    }

    /**
     * Get the number of rows this cell spans
     * @return The row span
     */
    public int getRowSpan(){
        return this.rowspan;
    }

    /**
     * Get the border style
     * @return The border style
     */
    public int getBorderStyle(){
        return this.borderStyle;
    }

    /**
     * Get the color of this border
     * @return The border color
     */
    public Color getBorderColor(){
        return this.borderColor;
    }

    /**
     * Get the border width, in pixels
     * @return Total border width is twice this value
     */
    public int getBorderSize(){
        return this.borderSize;
    }

    public Color getBackgroundColor(){
    	return this.backgroundColor;
    }

    int getMinHeight(){
        return minHeight;
    }

    protected int computePreferredWidth(int linelen){
        // A positive minWidth overrides the children: the preferred width is then just the larger
        // of minWidth and the computed minimum.
        if(minWidth > 0){
            return Math.max(getMinimumWidth(), minWidth);
        }else{
            int w = 0;
            for(int i=0;i<getChildCount();i++){
                HTMLObject hc = getChild(i);
                w = Math.max(w, hc.getPreferredWidth(linelen));
            }
            return w;
        }
    }

    protected int computeMinimumWidth(){
        int w = 0;
        for(int i=0;i<getChildCount();i++){
            HTMLObject hc = getChild(i);
            w = Math.max(w, hc.getMinimumWidth());
        }
        // The minimum is at least minWidth, even for a cell with no children.
        return Math.max(w, minWidth);
    }

    public boolean isEmpty(){
        // A cell always counts as non-empty, even with no children.
        return false;
    }
    
    /**
     * Counts children that matter for layout. Non-meaningful spacers and containers with no
     * meaningful content (checked recursively) are skipped.
     */
    public int getMeaningfulChildCount(HTMLContainer container){
        int count=0;
        for(int i=0;i<container.getChildCount();i++){
            HTMLObject hc = container.getChild(i);
            if(hc instanceof HTMLSpacer && !((HTMLSpacer)hc).isMeaningful()){
                continue;
            }
            if(hc instanceof HTMLContainer && getMeaningfulChildCount((HTMLContainer)hc) == 0){
                continue;
            }
            count++;
        }
        return count;
    }
    
    /**
     * Applies the same skipping rules as getMeaningfulChildCount(). Returns null when nothing
     * qualifies.
     */
    public HTMLObject getFirstMeaningfulChild(HTMLContainer container){
        for(int i=0;i<container.getChildCount();i++){
            HTMLObject hc = container.getChild(i);
            if(hc instanceof HTMLSpacer && !((HTMLSpacer)hc).isMeaningful()){
                continue;
            }
            if(hc instanceof HTMLContainer && getMeaningfulChildCount((HTMLContainer)hc) == 0){
                continue;
            }
            return hc;
        }
        return null;
    }          

    /**
     * Resolve the layout of the children contained in the cell
     */
    public void doLayout() {
        // Children are stacked top to bottom, starting inside the border, each given the full
        // inner width.
        int y=borderSize;
        for (int index=0; index<getChildCount(); index++) {
            HTMLObject child = getChild(index);
            child.position(borderSize, y, getWidth()-2*borderSize);
            y += child.getHeight();
        }
        // Adding the bottom border gives the child heights plus both borders. minHeight raises it
        // but never lowers it.
        y += borderSize;
        setHeight(Math.max(y, minHeight));
        
        // if we're only a cell containing another container type,
        // fit that first child to our height so that we get proper
        // alignment, such as navbars, etc
        int x=borderSize;
        y=borderSize;
        if(getChildCount() > 0){
            HTMLObject first = getFirstMeaningfulChild(this);
            // Stretches the first meaningful child to the cell's inner height, then descends into
            // it while it holds exactly one meaningful child. Nested tables are never stretched.
            // Every pass either moves one level down or sets first to null, so the loop ends.
            while(first != null && !(first instanceof HTMLTable) && (first instanceof HTMLContainer 
                                                                     || first instanceof HTMLText
                                                                     || first instanceof HTMLNavbar 
                                                                     || first instanceof HTMLNavbarPlaceholder
                                                                     || first instanceof HTMLAddOn
                                                                     || first instanceof HTMLCode)){
                first.position(x, y, getWidth()-2*borderSize);
                // Levels below the first are placed at 0,0 but get the same width and height as
                // the first.
                x=0;
                y=0;
                first.setHeight(getHeight() - 2 * borderSize);
                // can possibly have one more level of container
                if(first instanceof HTMLContainer && getMeaningfulChildCount((HTMLContainer)first) == 1){
                    first = getFirstMeaningfulChild((HTMLContainer)first);
                }else{
                    first = null;
                }
            }
        }
    }
}
