/*
 * Builds a store page from a wizard's HTML and fills one of its table cells with a grid of product
 * elements. publish imports the HTML into the inherited page field, turns it into a template
 * variant, and loads a separate layout template page whose first visible table sets the width of
 * an empty grid slot. It then locates the cell holding the element named "store_products", clears
 * it and adds one StoreProductElement per "store.product.N.productId" property, filling rows left
 * to right. Component changes run on the Swing event thread through Util.invokeAndWait, and the
 * finished page reaches the application frame later through SwingUtilities.invokeLater.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.templates.TemplateVariantCreator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Reads its grid settings and product ids from the inherited properties map, keyed by the strings
 * used in publish.
 */
class StoreProcessingEngine extends ProcessingEngine
{
    public StoreProcessingEngine (String templateKey, String templateDescriptor, URL wizardPropertiesURL, Map<String, Object> properties) throws IOException
    {
        super (templateKey, templateDescriptor, wizardPropertiesURL, properties, false);
    } // StoreProcessingEngine

    /** Get layout template from properties */
    public Page getLayoutTemplate ()
    {
        Page layoutPage = null;
        try
        {
            // The "productTemplate" property must hold a String location, which is passed to
            // Util.loadURL.
            String productTemplate = (String)properties.get ("productTemplate");
            InputStreamReader in = new InputStreamReader (Util.loadURL (productTemplate));
            // Imported as a local template relative to the active site's local path, as publish
            // does for the wizard HTML.
            layoutPage = Importer.process (ImportContext.createLocalContext (),
                                   "", in,
                                   Util.fileToURL (Site.getActiveSite ().getLocalPath ()), null, 0,
                                   true,/*isLocalTemplate*/
                                   false,/*isImage*/
                                   dialogParent);

        } // try
        catch (IOException ex)
        {
            Util.reportException (ex);
            // Callers treat null as "already reported" and stop without further messages.
            return null;
        } // catch
        return layoutPage;
    } // getLayoutTemplate

    /** Get the bounding rectangle of the given elements */
    public Rectangle getBounds (Element [] elements)
    {
        // Min bounds start at Integer.MAX_VALUE and max bounds at 0, so any element lowers the
        // mins. For example, elements at (10,20) size 30x40 and (50,5) size 10x10 give minX 10,
        // maxX 60, minY 5, maxY 60, so the result is Rectangle(10,5,50,55).
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;
        for (int i=0; i<elements.length; i++)
        {
            minX = Math.min (minX, elements [i].getX ());
            maxX = Math.max (maxX, elements [i].getX () + elements [i].getWidth ());
            minY = Math.min (minY, elements [i].getY ());
            maxY = Math.max (maxY, elements [i].getY () + elements [i].getHeight ());
        } // for
        return new Rectangle (minX, minY, maxX - minX, maxY - minY);
    } // getBounds

    /**
     * Returns the default for a missing or non-Integer value and clamps negative integers to 0.
     * For example, -3 gives 0, while the String "4" gives the default.
     */
    private int getInt (String key, int defaultValue)
    {
        try
        {
            Object value = properties.get (key);
            if (!(value instanceof Integer))
                return defaultValue;
            return Math.max (((Integer)value).intValue (), 0);
        } // try
        catch (NumberFormatException ex)
        {
            return defaultValue;
        } // catch
    } // getInt

    @Override
    public void publish (URL html) throws IOException
    {
        try
        {
            // The reader is closed once the import finishes, before the page is changed on the
            // event thread.
            try (InputStreamReader in = new InputStreamReader (html.openConnection ().getInputStream ()))
            {
                page = Importer.process (ImportContext.createLocalContext (), "", in,
                                 Util.fileToURL (Site.getActiveSite ().getLocalPath ()), null, 0,
                                 true,/*isLocalTemplate*/
                                 false,/*isImage*/
                                 dialogParent);
            } // try

            Util.invokeAndWait (new Runnable ()
            {
                public void run ()
                {
                    page = TemplateVariantCreator.createVariant (page, 7);
                    page.setTemplateKey (templateDescriptor);
                } // run
            });
        } // try
        catch (IOException ex)
        {
            Util.reportException (ex);
            return;
        } // catch

        // Makes the page at least 3000 tall, keeping any greater height.
        page.setSize (page.getWidth (), Math.max (page.getHeight (), 3000));
        // create dummy peers for the page's components
        Util.createDummyPeers (page);

        Page layoutPage = getLayoutTemplate ();
        // getLayoutTemplate has already reported the failure, so publish just stops and no page is
        // added.
        if (layoutPage == null)
            return;
        
        Rectangle bounds = new Rectangle ();
        Element [] layoutElements = layoutPage.getElements ();
        int index = -1;
        // Picks the first visible TableElement in the layout template. Its width becomes the
        // horizontal step for a slot that has no product.
        for (int i=0; i<layoutElements.length; i++)
        {
            if (layoutElements [i].isVisible () && (layoutElements [i] instanceof TableElement))
            {
                index = i;
                break;
            } // if
        } // for
        
        // Thrown only when the template has no visible table. Other elements are not checked.
        if (index == -1)
            throw new IllegalArgumentException ("expected page to contain one table and no other elements");

        TableElement table = (TableElement)layoutElements [index];
        bounds = table.getBounds ();
        // getInt turns negatives into 0 and the 0 check turns that into 1, so the grid always has
        // at least one row and one column.
        int rows = getInt ("rows", 1);
        if (rows == 0)
            rows = 1;
        int columns = getInt ("columns", 1);
        if (columns == 0)
            columns = 1;
        // Spacing defaults to 15, and negative values become 0.
        int hgap = getInt ("columnSpacing", 15);
        int vgap = getInt ("rowSpacing", 15);

        final TableElement.TableCell placeholder = findProductPlaceholder (page);
        Util.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                // Clears the cell's existing text so only the product elements remain in it.
                placeholder.setText ("");
            } // run
        });
        
        // The first product sits at the cell's top-left inset.
        Insets insets = placeholder.getInsets ();
        int nextY = insets.top;
        String prefix = "store.product.";
        
        // Make sure the layout template's fonts match the page
        layoutPage.setDefaultFontFamily (page.getDefaultFontFamily ());
        layoutPage.setDefaultFontSize (page.getDefaultFontSize ());
        layoutPage.setTextColor (page.getTextColor ());
        
        for (int row=0; row<rows; row++)
        {
            int nextX = insets.left;
            int maxHeight = 0;
            for (int col=0; col<columns; col++)
            {
                // Slots are numbered from 1 in row-major order. With 3 columns, row 1 column 0
                // gives 1*3+0+1 = 4, so the key prefix is "store.product.4".
                String name = prefix + (row * columns + col + 1);
                if (properties.get (name + ".productId") != null)
                {
                    // Each product is built against layoutPage, which is why the template's fonts
                    // and colour are synced with the page first.
                    final StoreProductElement element = new StoreProductElement ((String)properties.get (name + ".productId"),
                                                                                 layoutPage);
                    element.setName (name);
                    final int finalNextX = nextX;
                    final int finalNextY = nextY;
                    // Adds the element to the cell, sizes and places it, then grows the cell to
                    // its new minimum size and re-lays out the page so later slots see the current
                    // sizes.
                    Util.invokeAndWait (new Runnable ()
                    {
                        public void run ()
                        {
                            element.setSelected (false);
                            placeholder.add (element);
                            element.validate ();
                            element.setSize (element.getMinimumSize ());
                            element.setLocation (finalNextX, finalNextY);
                            placeholder.setSize (placeholder.getMinimumSize ());
                            placeholder.validateElementLocations ();
                            placeholder.validate ();
                            page.validateElementLocations ();
                        } // run
                    });

                    // The row's height is the height of its tallest product.
                    maxHeight = Math.max (maxHeight, element.getMinimumSize ().height);
                    nextX += element.getMinimumSize ().width + hgap;
                } // if
                else
                {
                    // An empty slot still uses the table's width plus the gap, so later products
                    // keep their columns.
                    nextX += bounds.width + hgap;
                } // else
            } // for
            // A row with no products still moves the next row down by vgap.
            nextY += maxHeight + vgap;

            // On the event thread too: laying out the products' text off it can lock against the
            // event thread's updates of that text.
            Util.invokeAndWait (new Runnable ()
            {
                public void run ()
                {
                    placeholder.validateElementLocations ();
                    placeholder.revalidate ();
                    page.validateElementLocations ();
                } // run
            });
        } // for

        // The element list is taken after every product has been placed.
        final Element [] elements = page.getElements ();
        Util.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                processListOfElements (elements);
            } // run
        });

        // Runs on the calling thread, before the page is handed over.
        removeClientProperties (page);
        // Queued rather than waited for, so publish can return before the page appears in the
        // frame.
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                page.setModified (true/*hasChanged*/);
                // the page joins the window with its own peers, as ProcessingEngine hands it over
                Util.removeDummyPeers (page);
                ApplicationFrame.getInstance ().addPage (page, true/*selectPageInOutline*/);
            } // run
        });
    } // publish


    /**
    Find the table cell that contains the element named "store_products".
    */
    protected TableElement.TableCell findProductPlaceholder (Container parent)
    {
        // Searches depth first, checking a child's descendants before the child itself, and
        // returns the parent cell of the first element named "store_products". Returns null if no
        // such element exists.
        for (int i=0; i<parent.getComponentCount (); i++)
        {
            Component c = parent.getComponent (i);
            if (c instanceof Container)
            {
                TableElement.TableCell result = findProductPlaceholder ((Container)c);
                if (result != null)
                    return result;
            } // if
            if ((c instanceof Element) && "store_products".equals (((Element)c).getName ()))
                return (TableElement.TableCell)c.getParent ();
        } // for
        return null;
    } // findProductPlaceholder
} // class StoreProcessingEngine
