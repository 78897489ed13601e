package com.yahoo.sitebuilder.elements;

import java.awt.Color;

/**
        Grouping element acts as a placeholder that groups other elements.

        GroupElement encapsulates a 1 x 1 table element whose cells
        are always kept at cell type 1.

        @see Element
        @see TableElement
*/
public class GroupElement extends TableElement
{
    /**
     * FormElement overwrites this with "Form".
     */
    private String type = "group";

    /**
            Construct a new GroupElement instance.
    */
    public GroupElement()
    {
        super(1,1,0,0,0, Color.BLACK, 0, 0, Color.BLACK);
        // Default size for a newly created group.
        setSize(300,300);
    }

    public String getElementType()
    {
        return type;
    }

    public void setElementType(String type)
    {
        this.type = type;
    }

    /**
     * Every cell is pinned to type 1. The initializer runs after the TableCell constructor and
     * goes through the override below, so any type set during construction is replaced.
     */
    public TableCell createTableCell(int col, int row)
    {
        return new TableCell(this, col, row)
        {
            {
                setType(1);
            }

            // the cell type is fixed regardless of the requested value
            public void setType(int type)
            {
                super.setType(1);
            }
        };
    }
}
