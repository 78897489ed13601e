/*
 * Inserts a new table element into the active element container. The action builds a dialog from
 * an XML layout string, preloaded from a property set of defaults. It clamps and checks the values
 * the user enters, then passes them to the static insertTable. The shorter insertTable overload
 * uses the same defaults as the dialog. The full overload wraps the insert in one undo edit.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.undo.InsertEdit;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JOptionPane;

/** Action to insert a table.
*/

public class InsertTableAction extends AbstractPageAction {

    /** Creates a new instance of InsertTableAction
    */
    public InsertTableAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }


    public void  actionPerformed(ActionEvent e) {
            
        // Keys match the widget ids in the layout below, so these values fill the dialog at first.
        // Style values 8 and 7 are the combo box items labelled by the outset and inset message
        // keys.
        MapPropertySet ps = new MapPropertySet();
        ps.setProperty("columns",  new Integer(6));
        ps.setProperty("rows",  new Integer(6));
        ps.setProperty("cellSpacing",  new Integer(2));
        ps.setProperty("borderSize", new Integer(2));
        ps.setProperty("borderStyle", new Integer(8));
        ps.setProperty("borderColor",  TableElement.DEFAULT_BORDER_COLOR);
        ps.setProperty("cellBorderSize",  new Integer(1));
        ps.setProperty("cellBorderStyle",  new Integer(7));
        ps.setProperty("cellBorderColor",  TableElement.DEFAULT_BORDER_COLOR);

        // Each spinner and combo box id becomes a key in the returned map. Spinners allow 1–200
        // rows or columns and 0–200 for the other sizes. Combo box values are the style codes that
        // get passed to TableElement.
        StringBuilder buf = new StringBuilder("<table>")
        .append("<row><cell anchor='north'>")
        .append("<table><row><cell><label labelFor='columns'>")
            .append(Util.msg("table.dialog.columns")).append("</label></cell>")
        .append("<cell><spinner id='columns' min='1' max='200'/></cell></row>") 
        .append("<row><cell><label labelFor='rows'>")
            .append(Util.msg("table.dialog.rows")).append("</label></cell>")
        .append("<cell><spinner id='rows' min='1' max='200'/></cell></row>")
        .append("<row><cell><label labelFor='cellSpacing'>")
            .append(Util.msg("table.dialog.cellSpacing")).append("</label></cell>")
        .append("<cell><spinner id='cellSpacing' min='0' max='200'/></cell></row>")
        .append("</table></cell>")
        .append("<cell><table title='Borders'>")
        .append("<row><cell><label labelFor='borderStyle'>")
            .append(Util.msg("table.dialog.border.style")).append("</label></cell>")
        .append("<cell><comboBox id='borderStyle'>")
            .append("<item>  <text>").append(Util.msg("table.border.none")).append("</text>      <value>").append(
            0).append("</value>  </item>")
            .append("<item>  <text>").append(Util.msg("table.border.solid")).append("</text>     <value>").append(
            3).append("</value>  </item>")
            .append("<item>  <text>").append(Util.msg("table.border.dashed")).append("</text>    <value>").append(
            2).append("</value>  </item>")
            .append("<item>  <text>").append(Util.msg("table.border.inset")).append("</text>     <value>").append(
            7).append("</value>  </item>")
            .append("<item>  <text>").append(Util.msg("table.border.outset")).append("</text>    <value>").append(
            8).append("</value>  </item>")
        .append("</comboBox></cell></row>")
        .append("<row><cell><label labelFor='borderSize'>")
            .append(Util.msg("table.dialog.border.size")).append("</label></cell>")
        .append("<cell><spinner id='borderSize' min='0' max='200'/></cell></row>")
        .append("<row><cell><label labelFor='borderColor'>")
            .append(Util.msg("table.dialog.border.color")).append("</label></cell>")
        .append("<cell><colorChooser id='borderColor'/></cell></row>")
        .append("<row insets='12, 3, 3, 3'>")
            .append("<cell><label labelFor='cellBorderStyle'>").append(Util.msg("table.dialog.cell.border.style")).append(
            "</label></cell>")
        .append("<cell><comboBox id='cellBorderStyle'>")
            .append("<item>  <text>").append(Util.msg("table.border.none")).append("</text>      <value>").append(
            0).append("</value>  </item>")
            .append("<item>  <text>").append(Util.msg("table.border.solid")).append("</text>     <value>").append(3).append("</value>  </item>")
            .append("<item>  <text>").append(Util.msg("table.border.dashed")).append(
            "</text>    <value>").append(2).append("</value>  </item>")
            .append("<item>  <text>").append(Util.msg("table.border.inset")).append("</text>     <value>").append(
            7).append("</value>  </item>")
            .append("<item>  <text>").append(Util.msg("table.border.outset")).append("</text>    <value>").append(
            8).append("</value>  </item>")
        .append("</comboBox></cell></row>")
        .append("<row><cell><label labelFor='cellBorderSize'>")
            .append(Util.msg("table.dialog.cell.border.size")).append("</label></cell>")
        .append("<cell><spinner id='cellBorderSize' min='0' max='200'/></cell></row>")
        .append("<row><cell><label labelFor='cellBorderColor'>").append(Util.msg("table.dialog.cell.border.color")).append("</label></cell>")
        .append("<cell><colorChooser id='cellBorderColor'/></cell></row>")
        .append("</table></cell>")
        .append("</row>")
        .append("</table>");

        // this line invokes the Dialog
        XMLLayout xmlLayout = XMLLayout.parse(buf.toString(), ps);
        // A null map means the dialog was cancelled, and nothing is inserted.
        Map<String, Object> values = xmlLayout.showDialog
            (Util.getActiveWindow(), Util.msg("table.new.dialog.title"), "context.insert.table.dialog");

        if (values == null) {
            return;
        }
        
        // Forces at least one row and one column, whatever the spinner returned.
        int columns = Math.max(1, ((Integer) values.get("columns")).intValue());
        int rows = Math.max(1, ((Integer) values.get("rows")).intValue());
        // Large tables need confirmation. For example, 30 × 20 = 600 cells prompts with the count,
        // while 25 × 20 = 500 does not.
        if ((columns * rows) > 500) {
            int answer = JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(),
                Util.msg("table.many.cells.warning", new Integer[]{new Integer(columns*rows)}),
                Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, 
                JOptionPane.WARNING_MESSAGE);
            
            if (answer != JOptionPane.OK_OPTION) {
                return;
            }
        }
        
        // Spacing and border sizes are clamped to 0–50 even though the spinners allow up to 200.
        // For example, 120 becomes 50 and −3 becomes 0.
        int cellSpacing = Math.max(0, Math.min(((Integer)values.get("cellSpacing")).intValue(), 50));
        
        int borderSize = Math.max(0, Math.min(((Integer)values.get("borderSize")).intValue(), 50));
        // Style codes come straight from the combo box value, with no range check.
        int borderStyle = ((Integer)values.get("borderStyle")).intValue();
        Color borderColor = (Color) values.get("borderColor");

        int cellBorderSize = Math.max(0, Math.min(((Integer)values.get("cellBorderSize")).intValue(), 50));
        int cellBorderStyle = ((Integer)values.get("cellBorderStyle")).intValue();
        Color cellBorderColor = (Color) values.get("cellBorderColor");
        
        insertTable(getActivePage(), 
                ApplicationFrame.getInstance().getActiveElementContainer(), 
                columns, rows, 
                cellSpacing, 
                borderStyle, borderSize, borderColor, 
                cellBorderStyle, cellBorderSize, cellBorderColor);
    }


    /**
     * Uses the dialog's defaults: spacing 2, outer style 8 with size 2, and cell style 7 with size
     * 1. Both borders use the default border color.
     */
    public static void insertTable(Page page, ElementContainer ec, int columns, int rows) {
        insertTable(page, ec, columns, rows, 
                2, 
                8, 2, TableElement.DEFAULT_BORDER_COLOR, 
                7, 1, TableElement.DEFAULT_BORDER_COLOR);
    }
    
    /**
     * Pauses undo recording so the table insert becomes exactly one InsertEdit, which records the
     * table's position in ec. Recording resumes in the finally block even if construction or
     * insertion throws. Errors are reported rather than propagated.
     */
    public static void insertTable(Page page, ElementContainer ec, int columns, int rows,  
            int cellSpacing, 
            int borderStyle, int borderSize, Color borderColor,
            int cellBorderStyle, int cellBorderSize, Color cellBorderColor) {
        
        try {
            page.stopUndoListening();
    
            try {
                TableElement table = new TableElement(columns, rows, cellSpacing, 
                        borderStyle, borderSize, borderColor, 
                        cellBorderStyle, cellBorderSize, cellBorderColor);
                ec.insertElementCentered(table);
    
                // A null parent means ec refused the table, so no validation or undo entry is
                // made.
                if (table.getParent() != null) {
                    ec.validateElementLocations();
    
                    page.getUndoManager().addEdit(new InsertEdit(ec, 
                            new Element[]{table}, 
                            null, new int[]{ec.getElementPosition(table)}));
                }
            }
            finally { // make sure that we start listening again
                // Any edit gathered while listening was paused is added too.
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }
}
