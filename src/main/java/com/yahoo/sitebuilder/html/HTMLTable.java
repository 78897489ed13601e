package com.yahoo.sitebuilder.html;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Describes an HTML table. An HTMLTable is a container that manages HTMLTableCell
 * children for the layout of those children. The children definitions contain
 * the table coordinates that they belong in
 *
 */
class HTMLTable extends HTMLContainer {
    /**
     * The minimum width calculated during doLayout()
     */
    private int minimumWidth = -1;
    
    /**
     * The preferred width calculated during doLayout()
     */
    private int preferredWidth = -1;
    
    /**
     * The spacing between cells in the table
     */
    private int cellSpacing;
    
    /**
     * The size of the border in pixels
     */
    private int borderSize;
    
    /**
     * The border style
     */
    private int borderStyle;

    /**
     * The width of the table as specified by the user
     */
    private int specifiedWidth;
    
    /**
     * The height of the table as specified by the user
     */
    private int specifiedHeight;
    
    /**
     * Each of the columns' widths as calculated position
     */
    private int[] columnWidths;
    
    /**
     * Each of the rows' heights as calculated position
     */
    private int[] rowHeights;
    
    /**
     * The border color
     */
    private Color borderColor;
    
    /**
     * Whether the layout of this table is preserved
     */
    private boolean preserve;
    
    /**
     * The width of the columns to use during the layout calculation. 
     * If this value is non-null, it describes the exact width for each
     * column. There may be less columns specified than actually included
     * in the table. Any missing columns get a width of zero.
     */
    private int[] fixedColumnWidths;

    public HTMLTable(boolean preserve, int width, int height, int cellSpacing, int borderStyle, int borderSize, Color borderColor, Attributes attributes) {
        super(attributes);
        this.preserve = preserve;
        this.cellSpacing = cellSpacing;
        this.borderStyle = borderStyle;
        this.borderSize = borderSize;
        this.borderColor = borderColor;
        this.specifiedWidth = width;
        this.specifiedHeight = height;
    }
    
    /**
     * The only legal component parts of the table are HTMLTableCells. An exception
     * is thrown if the candidate is illegal.
     */
    public void add(HTMLObject hc){
        if(!(hc instanceof HTMLTableCell)){
            throw new IllegalArgumentException("HTMLTable may only contain HTMLTableCell children");
        }
        super.add(hc);
    }
    
    public boolean preserve(){
        return preserve;
    }
    
    public int getBorderStyle(){
        return this.borderStyle;
    }
    
    public Color getBorderColor(){
        return this.borderColor;
    }
    
    public int getBorderSize(){
        return this.borderSize;
    }
    
    public int getCellSpacing(){
        return this.cellSpacing;
    }
    
    /**
     * Only valid after doLayout() has placed at least one cell. Before that, or when the table has
     * no cells, columnWidths is null.
     */
    public int getColumnCount(){
        return this.columnWidths.length;
    }
    
    /**
     * Same precondition as getColumnCount(): rowHeights is set only by a doLayout() that found
     * cells.
     */
    public int getRowCount(){
        return this.rowHeights.length;
    }
    
    public int getColumnWidth(int col){
        return this.columnWidths[col];
    }        
    
    /**
     * Widths stored here replace the computed column widths on the next doLayout(). Columns past
     * the end of the array get width 0 and extra entries are ignored. The array is kept as passed,
     * not copied.
     */
    public void setColumnWidths(int[] widths) {
        this.fixedColumnWidths = widths;
    }
    
    public int getRowHeight(int row){
        return this.rowHeights[row];
    }
    
    /**
     * Get the x coordinate of the group cell (adjusting for cell spacing)
     */
    private int getColumnX(int column){
        // Left edge of a column: the border, one spacing before every column up to and including
        // this one, and the widths of the columns before it. Example: border 1, spacing 2, widths
        // {10, 20}, column 1 gives 1 + 4 + 10 = 15.
        int x = borderSize + (cellSpacing * (column+1));
        for(int i=0;i<column;i++){
            x += this.columnWidths[i];
        }        
        return x;
    }
    
    /**
     * Get the y coordinate of the row cell (adjusting for cell spacing)
     */
    private int getRowY(int row){
        // Same rule as getColumnX() but for rows. Passing row == rowHeights.length gives the
        // bottom edge of the last row plus one spacing, which doLayout() uses for the table
        // height.
        int y = borderSize + (cellSpacing * (row+1));
        for(int i=0;i<row;i++){
            y += this.rowHeights[i];
        }
        return y;
    }
    
    /**
     *  Get the width that the cell takes up
     *  @param c The column index
     *  @param colspan The number of columns it spans
     */
    private int getTotalWidth(int c, int colspan){
        // Clamp the span so a cell reaching past the last column cannot index out of bounds.
        colspan = Math.min(colspan, columnWidths.length - c);
        // A spanned cell also covers the spacing between its columns. Example: widths {10, 20},
        // spacing 2, colspan 2 gives 2 + 30 = 32.
        int width = ((colspan-1) * cellSpacing);
        for(int i=c;i<c+colspan;i++){
            width += this.columnWidths[i];
        }
        return width;
    }
    
    /**
     * Get the height that the cell takes up
     *  @param r The row index
     *  @param rowspan The number of rows it spans
     */
    private int getTotalHeight(int r, int rowspan){
        // Clamped the same way as getTotalWidth(), and adds the interior spacing between the
        // spanned rows.
        rowspan = Math.min(rowspan, rowHeights.length - r);
        int height = ((rowspan-1) * cellSpacing);
        for(int i=r;i<r+rowspan;i++){
            height += this.rowHeights[i];
        }
        return height;
    }    
    
    public int computeMinimumWidth(){
        // -1 means doLayout() has not run yet. The result adds the outer spacing and the border on
        // both sides.
        if(minimumWidth == -1){
            doLayout();
        }
        return minimumWidth + (cellSpacing * 2) + (2 * borderSize);
    }
    
    public int computePreferredWidth(int availableWidth){
        if(preferredWidth == -1){
            doLayout();
        }
        // The user-specified width is a floor: the table never reports less than it.
        return Math.max(this.specifiedWidth, preferredWidth + (cellSpacing * 2) + (2 * borderSize));
    }
    
    /**
     * Analyze the layout of the cells in the table and see if any of them
     * overlap.
     */
    public boolean noOverlaps(){
        // Compares every ordered pair, so each overlap is tested twice. Only meaningful after
        // doLayout() has positioned the cells. Stops at the first overlap found and reports it on
        // stderr.
        for(int c1=0;c1<getChildCount();c1++){
            HTMLTableCell cell1 = (HTMLTableCell)getChild(c1);
            for(int c2=0;c2<getChildCount();c2++){
                if(c1==c2) continue;
                HTMLTableCell cell2 = (HTMLTableCell)getChild(c2);
                Rectangle cellBounds1 = new Rectangle(cell1.getX(), cell1.getY(), cell1.getWidth(), cell1.getHeight());
                Rectangle cellBounds2 = new Rectangle(cell2.getX(), cell2.getY(), cell2.getWidth(), cell2.getHeight());
                if(cellBounds1.intersects(cellBounds2)){
                    System.err.println("overlap: " + cellBounds1 + " : " + cellBounds2);
                    System.err.println(cell1);
                    System.err.println(cell2);
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Perform the actual layout of the table. This will assign the minimum and preferred 
     * widths based on the cell content, if it hasn't already been done.
     */
    public void doLayout(){
        // The grid size comes from the furthest extent of any cell, so gaps in the grid still
        // count as columns and rows.
        int numColumns = 0, numRows = 0;
        for(int i=0;i<getChildCount();i++){
            HTMLTableCell cell = (HTMLTableCell)this.getChild(i);
            assert cell.getColumn() >= 0 : "invalid cell column";
            assert cell.getRow() >= 0 : "invalid cell row";
            assert cell.getColSpan() >= 1 : "invalid cell colspan";
            assert cell.getRowSpan() >= 1 : "invalid cell rowspan";
            numColumns = Math.max(numColumns, cell.getColumn() + cell.getColSpan());
            numRows = Math.max(numRows, cell.getRow() + cell.getRowSpan());
        }
        // An empty table leaves the widths, the cached sizes and the height as they were.
        if(numColumns == 0 || numRows == 0){
            // nothing to do: there aren't any rows and columns
            return;
        }
        
        int[] minWidths = null;
        int[] prefWidths = null;
        
        if (this.fixedColumnWidths != null) {
            // patch the column widths
            int amount = 0;
            for(int i=0;i<getChildCount();i++){
                HTMLTableCell cell = (HTMLTableCell)this.getChild(i); 
                amount = Math.max(cell.getColumn() + cell.getColSpan(), amount);
            }
            // minWidths and prefWidths are the same array here. Every column therefore has
            // preferred minus minimum equal to 0, and the proportional pass below gives no column
            // any extra.
            int[] temp = new int[amount];
            System.arraycopy(this.fixedColumnWidths, 0, temp, 0, Math.min(this.fixedColumnWidths.length, temp.length));
            // use this width, don't do the layout calculation
            minWidths = temp;
            prefWidths = temp;
        } else {
            // do the layout width calculation
            minWidths = new int[numColumns];
            prefWidths = new int[numColumns];
            // Single-column cells are measured first, so that spanning cells only add what their
            // columns still lack.
            for(int i=0;i<getChildCount();i++){
                HTMLTableCell cell = (HTMLTableCell)this.getChild(i);
                if(cell.getColSpan() == 1){
                    minWidths[cell.getColumn()]  = Math.max(minWidths[cell.getColumn()],  cell.getMinimumWidth());
                    prefWidths[cell.getColumn()] = Math.max(prefWidths[cell.getColumn()], cell.getPreferredWidth(this.getWidth()));
                }
            }
            
            // for cells that span columns, expand the min/pref widths so that the whole
            // width is covered
            for(int i=0;i<getChildCount();i++){
                HTMLTableCell cell = (HTMLTableCell)this.getChild(i);
                if(cell.getColSpan() > 1){
                    int totalMinWidth = (cell.getColSpan() - 1) * this.cellSpacing;
                    int totalPreferredWidth = totalMinWidth;
                    for(int c=cell.getColumn();c<cell.getColumn()+cell.getColSpan();c++){
                        totalMinWidth += minWidths[c];
                        totalPreferredWidth += prefWidths[c];
                    }
                    if(totalMinWidth < cell.getMinimumWidth()){
                        int zeroWidthCount=0, firstZero = -1;
                        for(int c=cell.getColumn();c<cell.getColumn()+cell.getColSpan();c++){
                            if(minWidths[c] == 0){
                                if(firstZero == -1){
                                    firstZero = c;
                                }
                                zeroWidthCount++;
                            }
                        }
                        // if there are some columns wih zero width, allocate it first
                        // to those columns. otherwise split it amongst all columns
                        if(zeroWidthCount > 0){
                            // Example: minimum 25, current total 10 over three columns, two of
                            // them 0. The balance is 15 and each zero column gets 7; the first
                            // zero column then gets the remaining 1.
                            int balance = (cell.getMinimumWidth() - totalMinWidth);
                            int lengthPer = balance / zeroWidthCount;
                            for(int c=cell.getColumn();c<cell.getColumn()+cell.getColSpan();c++){
                                if(minWidths[c] == 0){
                                    minWidths[c] += lengthPer;
                                }
                            }
                            // assign any left overs to the first zero-width column
                            minWidths[firstZero] += (cell.getMinimumWidth() - totalMinWidth) - (zeroWidthCount * lengthPer);
                        }else{
                            int balance = (cell.getMinimumWidth() - totalMinWidth);
                            int lengthPer = balance / cell.getColSpan();
                            for(int c=cell.getColumn();c<cell.getColumn()+cell.getColSpan();c++){
                                minWidths[c] += lengthPer;
                            }
                            // assign any left overs to cell's start column for convenience
                            minWidths[cell.getColumn()] += (cell.getMinimumWidth() - totalMinWidth) - (cell.getColSpan() * lengthPer);
                        }
                    }
                    // Preferred widths use the same distribution as the minimum widths above, but
                    // are measured against the table's current width.
                    if(totalPreferredWidth < cell.getPreferredWidth(this.getWidth())){
                        int zeroWidthCount = 0, firstZero = -1;
                        for(int c=cell.getColumn();c<cell.getColumn()+cell.getColSpan();c++){
                            if(prefWidths[c] == 0){
                                if(firstZero == -1){
                                    firstZero = c;
                                }
                                zeroWidthCount++;
                            }
                        }
                        // if there are some columns wih zero width, allocate it first
                        // to those columns. otherwise split it amongst all columns
                        if(zeroWidthCount > 0){
                            int balance = (cell.getPreferredWidth(this.getWidth()) - totalPreferredWidth);
                            int lengthPer = balance / zeroWidthCount;
                            for(int c=cell.getColumn();c<cell.getColumn()+cell.getColSpan();c++){
                                if(prefWidths[c] == 0){
                                    prefWidths[c] += lengthPer;
                                }
                            }
                            // assign any left overs to the first zero-width column
                            prefWidths[firstZero] += (cell.getPreferredWidth(this.getWidth()) - totalPreferredWidth) - (zeroWidthCount * lengthPer);
                        }else{
                            int balance = (cell.getPreferredWidth(this.getWidth()) - totalPreferredWidth);
                            int lengthPer = balance / cell.getColSpan();
                            for(int c=cell.getColumn();c<cell.getColumn()+cell.getColSpan();c++){
                                prefWidths[c] += lengthPer;
                            }
                            // assign any left overs to cell's start column for convenience
                            prefWidths[cell.getColumn()] += (cell.getPreferredWidth(this.getWidth()) - totalPreferredWidth) - (cell.getColSpan() * lengthPer);
                        }
                    }
                }
            }        
        }
        
        // sum the column widths into the table's minimum and preferred widths
        this.minimumWidth = (this.cellSpacing * (minWidths.length-1));
        for(int i=0;i<minWidths.length;i++){
            this.minimumWidth += minWidths[i];
        }
        
        this.preferredWidth = (this.cellSpacing  * (prefWidths.length-1));
        for(int i=0;i<prefWidths.length;i++){
            this.preferredWidth += prefWidths[i];
        }        
        
        // now adjust column widths to fit our allotted width based on proportion
        // of preferred to minimum
        this.columnWidths = new int[prefWidths.length];
        // The space beyond the minimum widths, never negative. When the table is narrower than its
        // minimum, columns keep their minimum widths.
        int widthLeft = Math.max(0, this.getWidth() - this.minimumWidth - (2 * this.borderSize) - (2 * this.cellSpacing));
        int leftOver = widthLeft;
        for(int i=0;i<prefWidths.length;i++){
            // Each column gets extra width in proportion to its own preferred-minus-minimum gap.
            // If preferred equals minimum (always the case with fixed widths), 0f/0f is NaN and
            // casts to 0. All of widthLeft then goes through the even split below.
            int extra = (int)(((float)(prefWidths[i] - minWidths[i]) / ((float)this.preferredWidth - (float)this.minimumWidth)) * widthLeft);
            this.columnWidths[i] = minWidths[i] + extra;
            leftOver -= extra;
        }
        // some columns may not have received some of the extra width due to
        // precision issues, so divide it amongst the cells
        int luckyDividend = leftOver / this.columnWidths.length;
        for(int i=0;i<this.columnWidths.length;i++){
            this.columnWidths[i] += luckyDividend;
            leftOver -= luckyDividend;
        }
        // give the rest of the extra width to the first column
        this.columnWidths[0] += leftOver;
        
        // Row heights are probed only after the column widths are final, because a cell's height
        // depends on the width it is given.
        int[] hts = new int[numRows];
        for(int i=0;i<getChildCount();i++){
            HTMLTableCell cell = (HTMLTableCell)this.getChild(i);
            if(cell.getRowSpan() == 1){
                // position here to probe so that children will resolve their minimum/preferred heights
                cell.position(getColumnX(cell.getColumn()), 0, getTotalWidth(cell.getColumn(), cell.getColSpan()));                
                hts[cell.getRow()] = Math.max(hts[cell.getRow()], cell.getHeight());
            }
        }
        
        for(int i=0;i<getChildCount();i++){
            HTMLTableCell cell = (HTMLTableCell)getChild(i);
            // Row-spanning cells grow their rows in the same way spanning columns grow widths:
            // empty rows first, otherwise evenly, with the remainder on one row.
            if(cell.getRowSpan() > 1){
                // position here to probe so that children will resolve their minimum/preferred heights
                cell.position(getColumnX(cell.getColumn()), 0, getTotalWidth(cell.getColumn(), cell.getColSpan()));
                int cellHeight = cell.getHeight();
                int totalHeight = (cell.getRowSpan() - 1) * this.cellSpacing;
                for(int r=cell.getRow(); r<cell.getRow()+cell.getRowSpan(); r++){
                    totalHeight += hts[r];
                }
                if(totalHeight < cellHeight){
                    int zeroHeightCount = 0, firstZeroRow = -1;
                    for(int r=cell.getRow();r<cell.getRow()+cell.getRowSpan();r++){
                        if(hts[r] == 0){
                            if(firstZeroRow == -1){
                                firstZeroRow = r;
                            }
                            zeroHeightCount++;
                        }
                    }
                    // if there are some rows with zero height, allocate it first
                    // to those rows. otherwise split it amongst all rows
                    if(zeroHeightCount > 0){
                        int balance = (cell.getHeight() - totalHeight);
                        int lengthPer = balance / zeroHeightCount;
                        for(int r=cell.getRow();r<cell.getRow()+cell.getRowSpan();r++){
                            if(hts[r] == 0){
                                hts[r] += lengthPer;
                            }
                        }
                        // assign any left overs to the first zero-height row
                        hts[firstZeroRow] += (cell.getHeight() - totalHeight) - (zeroHeightCount * lengthPer);
                    }else{
                        int balance = (cell.getHeight() - totalHeight);
                        int lengthPer = balance / cell.getRowSpan();
                        for(int r=cell.getRow();r<cell.getRow()+cell.getRowSpan();r++){
                            hts[r] += lengthPer;
                        }
                        // assign any left overs to cell's start row for convenience
                        hts[cell.getRow()] += (cell.getHeight() - totalHeight) - (cell.getRowSpan() * lengthPer);
                    }
                }
            }
        }
        // finally all cells are properly sized. now we position them.
        this.rowHeights = hts;
        // Final pass: positioning resizes each cell from its content, so the height is forced to
        // the full span afterwards. This way every cell in a row ends flush.
        for(int i=0;i<getChildCount();i++){
            HTMLTableCell cell = (HTMLTableCell)this.getChild(i);
            cell.position(getColumnX(cell.getColumn()), getRowY(cell.getRow()), getTotalWidth(cell.getColumn(), cell.getColSpan()));
            cell.setHeight(getTotalHeight(cell.getRow(), cell.getRowSpan()));
        }
        // set the overall height of the table to include the number of rows,
        // the cellSpacing of the rows as well as the border
        this.setHeight(getRowY(this.rowHeights.length) + borderSize);
    }
    
}
