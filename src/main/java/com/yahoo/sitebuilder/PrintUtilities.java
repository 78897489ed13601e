package com.yahoo.sitebuilder;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JComponent;

/**
 * Prints Swing components.
 */
public class PrintUtilities {

    private PrintUtilities() {
    }

    /**
     * Asks the user for a printer with the print dialog and prints the component on it. The
     * component is scaled down to the width of the page when it is wider, and runs over as many
     * pages as its height needs. Nothing is printed if the user cancels the dialog; a printing
     * failure is reported to the user.
     *
     * @param component the component to print, as it is laid out now
     */
    public static void printComponent(JComponent component) {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(new ComponentPrintable(component));
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException e) {
                Util.reportException(e);
            }
        }
    }

    /**
     * Prints a component in vertical strips of one page height each.
     */
    private static class ComponentPrintable implements Printable {
        private JComponent component;

        ComponentPrintable(JComponent component) {
            this.component = component;
        }

        public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
            Dimension size = component.getSize();
            if (size.width <= 0 || size.height <= 0) {
                // A component that was never laid out uses its preferred size.
                size = component.getPreferredSize();
                component.setSize(size);
                component.validate();
            }
            double pageWidth = pageFormat.getImageableWidth();
            double pageHeight = pageFormat.getImageableHeight();
            double scale = Math.min(1.0, pageWidth / Math.max(1, size.width));
            // The height of the component that fits on one page at this scale.
            double stripHeight = pageHeight / scale;
            int pageCount = Math.max(1, (int) Math.ceil(size.height / stripHeight));
            if (pageIndex >= pageCount)
                return NO_SUCH_PAGE;

            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
                g2.clipRect(0, 0, (int) Math.ceil(pageWidth), (int) Math.ceil(pageHeight));
                g2.scale(scale, scale);
                g2.translate(0, -pageIndex * stripHeight);
                // JComponent.print paints without double buffering, as printing needs.
                component.print(g2);
            } finally {
                g2.dispose();
            }
            return PAGE_EXISTS;
        }
    }
}
