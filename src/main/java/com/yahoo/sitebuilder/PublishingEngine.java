/*
 * Turns a page model into a complete HTML document and writes it to a destination, either as a
 * published page or as a local preview file. publishPage and publishPreview are the entry points,
 * and each creates a fresh engine and calls doPublish. doPublish builds the whole document in a
 * string buffer, then writes a version header carrying an MD5 of that buffer, followed by the
 * buffer itself. Top-level page elements become absolutely positioned div layers, while
 * publishTableCell lays a cell's non-overlapping elements out as an HTML table grid and puts
 * overlapping ones in layers above it. Indentation depth and unique element IDs live in the shared
 * PublishContext, so each indentation increment is paired with a decrement.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.SavePageAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.RemappedImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.VirtualLocalAsset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

/**
 * PublishingEngine: The PublishingEngine can convert a Page and all its
 * sub-structures, including all Elements and their nested Elements, to an HTML
 * file suitable for a website page.
 * 
 */
public class PublishingEngine {

    /**
     * Used in the embedded metatag version number which encompasses variables.
     */
    public static final String PROCESSING_INSTRUCTION_MARKER = "$";

    /**
     * True if we are rendering HTML that is inside form code.
     */
    private boolean inForm;

    /**
     * Publishes the page to the given writer, then refreshes the local
     * preview if the page is local and not hidden.
     * 
     * @param context
     *            the publish context for the publish.
     * @param page
     *            the page object to render.
     * @param out
     *            the destination for the rendered content.
     */
    public static void publishPage(PublishContext context, Page page, Writer out)
            throws IOException, PublishException {
        // Rendering comes first with preview off, so a saved page's dependencies are cached on its
        // asset before any preview is produced.
        new PublishingEngine().doPublish(context, page, out, false);
        // A local publish of a visible saved page also refreshes its preview copy; every other
        // case just drops the server-file caches, which publishPreview also does at the end of its
        // own successful render.
        if (context.isLocal() && page.getPageAsset() != null
                && !page.getPageAsset().isHidden()) {
            publishPreview(page);
        } else {
            ServerFile.flushCaches();
        }
    }

    /**
     * Returns the preview page asset for the given page asset, creating it if
     * needed.
     * 
     * @return the preview asset, or the untitled preview asset if baseAsset is
     *         null.
     */
    public static PageAsset getPreviewAsset(final PageAsset baseAsset) {
        // The preview sits under the site's preview directory at the same relative path as the
        // real page; a null base asset maps to one shared untitled preview path.
        Site site = Site.getActiveSite();
        final String path = (baseAsset != null) ? (site.PREVIEW_PATH + baseAsset
                .getRelativePath())
                : (site.UNTITLED_PREVIEW_PATH);
        // An existing asset at that path that isn't a page would clash, so a page asset is created
        // beside it with ".html" appended to the path.
        Asset previewAsset = site.getAsset(path);
        if (previewAsset == null)
            previewAsset = site.createPageAsset(path);
        else if (!(previewAsset instanceof PageAsset))
            previewAsset = site.createPageAsset(path + ".html");
        return (PageAsset) previewAsset;
    }

    /**
     * Renders a copy of the page into the site's preview directory, redirecting references to
     * visible page assets and local assets to their preview copies so the file displays from
     * there. The live page is not rewritten: a clone is taken on the event thread and changed
     * instead, and on the original only the modified-since-preview flag is cleared, after a
     * successful render.
     */
    public static void publishPreview(final Page rawPage) throws IOException,
            PublishException {
        Site site = Site.getActiveSite();

        // The clone is taken through Util.invokeAndWait; the one-slot array carries the result out
        // of the anonymous Runnable, whose captured locals must be effectively final.
        Page[] pageHolder = new Page[1];
        Util.invokeAndWait(new Runnable() {
            public void run() {
                pageHolder[0] = (Page) rawPage.clone();
            }
        });
        Page page = pageHolder[0];
        // A clone that comes back null leaves nothing to preview, so the method returns without
        // writing a file.
        if (page == null) {
            return;
        }
        // Dummy peers on the clone let geometry be computed for it; the outer finally block
        // removes them whatever the outcome.
        Util.createDummyPeers(page);
        try {
            PublishContext context = PublishContext.createLocalContext();
            context.setPreview(true);

            // save the old page asset
            PageAsset oldAsset = page.getPageAsset();

            // Collect all the page assets, which would reside in the
            // other directory. Use their preview replacements.
            Asset[] assets = site.getAssets();
            // These two lists are parallel: the asset at index k of renamedSrc is replaced by the
            // asset at index k of renamedDest when the references are updated.
            List<Asset> renamedSrc = new ArrayList<Asset>();
            List<Asset> renamedDest = new ArrayList<Asset>();
            for (int i = 0; i < assets.length; i++) {
                // Hidden and system page assets keep their links; links to other page assets are
                // pointed at their preview counterparts, so following a link inside the preview
                // stays in the preview directory.
                if (assets[i] instanceof PageAsset && !assets[i].isHidden()
                        && !assets[i].isSystem()) {
                    renamedSrc.add(assets[i]);
                    renamedDest.add(getPreviewAsset((PageAsset) assets[i]));
                }
            }

            // Update all the asset locations for the page.
            // make sure all the images exist in the preview directory as
            // well, then use their new paths.

            Asset[] dependencies = page.getDependencies(context);
            if (dependencies != null) {
                for (int i = 0; i < dependencies.length; i++) {
                    Asset dependency = dependencies[i];
                    // A remapped image is copied through its parent image, so one preview file
                    // serves both the parent and the remapped reference.
                    if (dependency instanceof RemappedImageAsset)
                        dependency = ((RemappedImageAsset) dependency)
                                .getParentImageAsset();

                    if (!(dependency instanceof VirtualLocalAsset)) {
                        // ignore online assets
                        continue;
                    }

                    // The preview copy mirrors the asset's relative path below the preview
                    // directory.
                    String path = site.PREVIEW_PATH
                            + ((RelativePathAsset) dependency)
                                    .getRelativePath();
                    Asset previewAsset = site.getAsset(path);
                    if (previewAsset == null) {
                        // need to copy the asset over to the preview directory
                        // and add it as a site asset
                        InputStream in = dependency.getBestPath()
                                .getInputStream();
                        // Site paths use '/', which is converted to the platform separator to
                        // build the local file.
                        File previewFile = new File(site.getLocalPath(), path
                                .replace('/', File.separatorChar));
                        File parent = previewFile.getParentFile();
                        parent.mkdirs();
                        // mkdirs also returns false when the directory already exists, so success
                        // is judged by checking the directory afterwards; on failure the stream is
                        // closed, the error is reported without stopping, and this dependency
                        // keeps its original reference.
                        if (!parent.exists() || !parent.isDirectory()) {
                            in.close();
                            SavePageAction.reportSaveException(Util
                                    .getActiveWindow(), Util
                                    .getDisplayPath(parent), new IOException(
                                    "mkdir failed:" + Util.getDisplayPath(parent)), false);
                            continue;
                        }
                        // The resource statement closes both the source stream and the new file,
                        // even when the copy throws.
                        try (in; FileOutputStream out = new FileOutputStream(previewFile)) {
                            Util.send(in, out);
                        }
                        // Registering the file makes the site know an asset at the preview path,
                        // so the lookup that follows finds it for the mapping.
                        site.addAsset(previewFile);
                        previewAsset = site.getAsset(path);
                    }
                    renamedSrc.add(dependency);
                    renamedDest.add(previewAsset);
                    // When the original dependency was remapped, the remapped asset is mapped as
                    // well, so both references in the page lead to the same preview copy.
                    if (dependencies[i] instanceof RemappedImageAsset) {
                        renamedSrc.add(dependencies[i]);
                        renamedDest.add(previewAsset);
                    }
                }
            }
            // All replacements are applied in one call, after every copy has been made.
            page.updateAssetReferences(null, renamedSrc
                    .toArray(new Asset[renamedSrc.size()]), renamedDest
                    .toArray(new Asset[renamedDest.size()]),null);

            // update the page asset to the target, or dummy for the current
            // page
            if (oldAsset == null)
                page.setPageAsset(site.getDummyPageAsset());
            else
                page.setPageAsset(oldAsset);

            // render the page to the preview location
            File previewFile = getPreviewAsset(oldAsset).getLocalPath();
            // A failure to create the preview directory is reported and the preview is abandoned
            // before any file is opened.
            File parent = previewFile.getParentFile();
            parent.mkdirs();
            if (!parent.exists() || !parent.isDirectory()) {
                SavePageAction.reportSaveException(Util.getActiveWindow(), Util
                        .getDisplayPath(parent),
                        new IOException("mkdir failed:"
                                + Util.getDisplayPath(parent)), false);
                return;
            }
            FileWriter out = new FileWriter(previewFile);
            try {
                // Preview mode adds a base href, writes literal workaround markup instead of
                // script calls, and skips dependency caching and the local-file notice.
                new PublishingEngine().doPublish(context, page, out, true);
            } catch (OverlapException ex) {
                // An overlap leaves a partly written file; a message is appended so the preview
                // shows why, and the exception still reaches the caller.
                out.write(Util.msg("overlap.file.message"));
                throw ex;
            } finally {
                out.close();
            }
            // flush caches
            ServerFile.flushCaches();

            // The flag is cleared on the original page, not the clone, and only once the file has
            // been written and closed without an exception.
            rawPage.setModifiedSinceLastPreview(false);
        } finally {
            Util.removeDummyPeers(page);
        }
    }

    /**
     * Writes a table cell's contents: elements that don't overlap a later element form an HTML
     * table sized to the cell's inner area, and the rest follow as absolutely positioned layers
     * inside a div placed over the cell. The cell is passed as the page argument to the layout
     * methods, so its own centering and overlap settings apply.
     */
    public static void publishTableCell(TableElement.TableCell cell,
            PublishContext context,
            PrintWriter out)
            throws PublishException {
        Insets insets = cell.getInsets();
        java.awt.Dimension size = cell.getSize();
        // Insets are removed so the table fills only the inner area; a 100 by 40 cell with 5 pixel
        // insets on each side gives a 90 by 30 table.
        size.width -= (insets.left + insets.right);
        size.height -= (insets.top + insets.bottom);
        PublishingEngine newEngine = new PublishingEngine();
        // visible elements that overlap a later element are moved out of the
        // base layer into the layered set
        Element[] allElements = cell.getElements();
        Set<Element> baseLayer = new HashSet<Element>(Arrays.asList(allElements));
        Set<Element> layeredElements = new HashSet<Element>();
        for (int i = 0; i < allElements.length; i++) {
            for (int j = 0; j < allElements.length; j++) {
                if (i != j) {
                    // Only the earlier of an overlapping pair moves, because of i < j: with A, B,
                    // C in that order and only A intersecting C, A becomes layered and B and C
                    // stay in the table. The baseLayer check stops an element being moved twice.
                    if (allElements[i].isVisible() && allElements[j].isVisible() &&
                            baseLayer.contains(allElements[i]) &&
                            allElements[i].getElementBounds()
                                    .intersects(allElements[j].getElementBounds()) &&
                                    i < j) {
                        baseLayer.remove(allElements[i]);
                        layeredElements.add(allElements[i]);
                    }
                }
            }
        }
        // The hash set loses order, so the list is sorted back into the cell's element order
        // before the layers are written.
        List<Element> layeredElementsList = new ArrayList<Element>(layeredElements);
        Collections.sort(layeredElementsList,
                new IndexComparator<Element>(cell.getElements()));
        // first make the base layer a table, then stick the layered elements in
        // divs on top of it
        newEngine.publishElementsAsTable(context, out, cell,
                (Element[]) baseLayer.toArray(new Element[baseLayer.size()]), size);
        // The layer div uses the table's own coordinates, so the cell's offset is built from the
        // border, the cell spacing and every preceding column and row.
        if (layeredElementsList.size() > 0) {
            TableElement table = cell.getTableElement();
            // start at the origin
            Point cellPosition = new Point(table.getBorderSize() +
                    table.getCellSpacing(),
                    table.getBorderSize() + table.getCellSpacing());
            // For example, a border of 1, spacing of 2 and earlier column widths 50 and 60 put a
            // cell in the third column at x = 3 + 52 + 62 = 117.
            for (int i = 0; i < cell.getColumnIndex(); i++) {
                cellPosition.x += table.getColumnWidth(i) + table.getCellSpacing();
            }
            for (int i = 0; i < cell.getRowIndex(); i++) {
                cellPosition.y += table.getRowHeight(i) + table.getCellSpacing();
            }
            // The id comes from the context's unique id for this cell, so each cell's root div
            // gets its own id.
            String id = "root" + context.getUniqueID(cell);
            out.println(context.getIndentationString() + "<div id=\"" + id +
                    "\" style=\"position:absolute;left:" +
                    cellPosition.x + ";top:" + cellPosition.y + ";width:" +
                    cell.getWidth() + ";height:" +
                    cell.getHeight() + "\">");
            context.incrementIndentation();
            // The layers use the full cell size, while the table above used the size with insets
            // removed.
            newEngine.publishElementsAsLayers(context, out, cell, layeredElementsList
                    .toArray(new Element[layeredElements.size()]), cell.getSize());
            context.decrementIndentation();
            out.println(context.getIndentationString() + "</div>");
        }
    }
    
    /**
     * Orders items by their position in a reference array, restoring the original element order
     * after a pass through a hash set. Each lookup is a linear search, and an item not in the
     * array gets index -1 and sorts before all others.
     */
    private static class IndexComparator<T> implements Comparator<T> {

        List<T> base;
        
        public IndexComparator(T[] base)
        {
         this.base = Arrays.asList(base);   
        }
        
        public int compare(T a, T b) {
            // The difference of two array positions, or -1, cannot overflow an int.
            return base.indexOf(a) - base.indexOf(b);
        }
    }
    


    /**
     * Builds the whole HTML document for the page and writes it to rawOut; it passes its arguments
     * straight to publishNoDoubleCheck.
     */
    private void doPublish(PublishContext context, 
            final Page page,
            Writer rawOut,
            boolean preview)
            throws IOException, PublishException {
        publishNoDoubleCheck(context, page, rawOut, preview);
    }

    /**
     * Produces the document in a fixed order: wait for images, create dummy peers, validate,
     * collect assets, write head, body, layers and page effects into a buffer, then write the
     * version header with the buffer's MD5 and the buffer itself to rawOut. rawOut is flushed but
     * not closed, so its owner closes it.
     */
    private void publishNoDoubleCheck(PublishContext context, 
            final Page page,
            Writer rawOut,
            boolean preview)
            throws IOException, PublishException {
        // With assertions enabled, a call on the event thread fails at once, since the steps below
        // wait for images and hand validation to the event thread.
        assert !SwingUtilities.isEventDispatchThread() : "publishing in event thread";

        // block until all images are loaded
        page.waitFor();

        // Images are loaded now, so we can create dummy peers. This will make
        // it easier
        // to compute geometries as they are done automatically by the peer.
        try {
            // Peers are created only after images have loaded; the finally block removes them even
            // if rendering throws.
            Util.createDummyPeers(page);

            // Make sure the page has been validated so all elements are laid
            // out.
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    // Validation runs through Util.invokeAndWait, which the code relies on having
                    // finished before layout geometry is read below.
                    page.validate();
                }
            });

            // Force the page to collect all assets.
            page.collectAssets();

            // The context is told which page asset is being written before any element publishes;
            // dependencies are cached only on a non-preview publish of a saved page.
            PageAsset asset = page.getPageAsset();
            context.setCurrentPageAsset(asset);
            // Save dependencies if this page has been saved.
            if (!preview && asset != null)
                asset.setCachedDependencies(page.getDependencies(context));

            // If the page is centered the page size won't get automatically
            // adjusted based on it's minimum size. We need to figure out what
            // the minimum size should be and centering needs to account for
            // that.
            Dimension pageSize = page.getMinimumSize();
            // A centered page uses its actual width instead of the minimum, so the wrapper width
            // and the body min-width match the laid-out page; the height stays the minimum height.
            if (page.isCentered()) {
                pageSize.width = page.getWidth();
            }

            // Build the actual page in a string first so we can compute an md5
            // hash on it.

            StringWriter buffer = new StringWriter();
            // Everything goes to this buffer first, because the MD5 in the header must cover the
            // finished document.
            PrintWriter out = new PrintWriter(buffer);

            // The template key marker is the first line of the hashed content.
            out.println("<!--$templateKey " + page.getTemplateKey() + "$" + "-->");

            out.println("<html>");
            // Indentation rises once for html and once for head; the decrements before </head>,
            // </body> and </html>, together with the one after the body start tag, bring the depth
            // back to where it began.
            context.incrementIndentation();

            // Open Head context
            out.println(context.getIndentationString() + "<head>");
            context.incrementIndentation();

            // In a preview, a base href at the preview file's own location makes relative URLs
            // resolve against the preview directory.
            if (preview) {
                // make sure our image URLs map properly
                out.println(context.getIndentationString() + "<base href=\""
                        + Util.fileToURLString(page.getPageAsset()
                                .getLocalPath()) + "\">");
            }

            // Write the HTML page title. If the page title is present it is
            // written as the HTML page title. Otherwise the page file name
            // (without the file extension) is written as the title inside a
            // begin/end exclude section, so it is removed during import.
            String title = page.getTitle();
            // A title of "Untitled" in any letter case, with surrounding spaces, counts as no
            // title.
            if (title != null && title.length() > 0
                    && !title.trim().toLowerCase().equals("untitled")) {
                out.println(context.getIndentationString() + "<title>" + title
                        + "</title>");
            } else {

                // The fallback strips a trailing .html, so "about.html" gives "about"; a file name
                // that is itself untitled leaves the document with no title element.
                title = page.getPageFileName();
                if (title.endsWith(".html"))
                    title = title.substring(0, title.length()
                            - ".html".length());
                if (!title.trim().toLowerCase().equals("untitled")) {
                    out.println(context.getIndentationString() + "<!--"
                            + PROCESSING_INSTRUCTION_MARKER + "begin exclude"
                            + PROCESSING_INSTRUCTION_MARKER + "-->" + "<title>"
                            + title + "</title><!--"
                            + PROCESSING_INSTRUCTION_MARKER + "end exclude"
                            + PROCESSING_INSTRUCTION_MARKER + "-->");
                }
            }

            // Write the HTML generator of the file.
            out
            .println(context.getIndentationString()
                    + "<meta name=\"generator\" content=\""
                    + Util
                            .getVersionDescriptor()
                    + "\">");
            // Write the HTML metatags of the page
            String author = page.getAuthor();
            if (author != null && author.length() > 0) {
                out.println(context.getIndentationString()
                        + "<meta name=\"author\" content=\"" + author + "\">");
            }
            String keywords = page.getKeywords();
            if (keywords != null && keywords.length() > 0) {
                out.println(context.getIndentationString()
                        + "<meta name=\"keywords\" content=\"" + keywords
                        + "\">");
            }

            // The size marker is written only when the page isn't 760 by 3000, so a page of
            // exactly that size carries none.
            if (page.getWidth() != 760
                    || page.getHeight() != 3000) {
                out.println(context.getIndentationString() + "<!--"
                        + PROCESSING_INSTRUCTION_MARKER + "page size "
                        + page.getWidth() + ", " + page.getHeight()
                        + PROCESSING_INSTRUCTION_MARKER + "-->");
            }

            if (page.isCentered()) {
                out.println(context.getIndentationString() + "<!--"
                        + PROCESSING_INSTRUCTION_MARKER + "centered"
                        + PROCESSING_INSTRUCTION_MARKER + "-->");
            }
            // Extra header data is written as returned, without the current indentation.
            String headerData = page.getExtraHeaderData(context);
            if (headerData != null && headerData.length() != 0) {
                out.println(headerData);
            }
            // The default font family and size go both into marker comments and into the BODY and
            // P style rules below.
            out.println(context.getIndentationString() + "<!--"
                    + PROCESSING_INSTRUCTION_MARKER + "fontFamily "
                    + page.getDefaultFontFamily()
                    + PROCESSING_INSTRUCTION_MARKER + "-->");
            out.println(context.getIndentationString() + "<!--"
                    + PROCESSING_INSTRUCTION_MARKER + "fontSize "
                    + page.getDefaultFontSize() + PROCESSING_INSTRUCTION_MARKER
                    + "-->");
            out.println(context.getIndentationString()
                    + "<style type=\"text/css\"><!--");
            // BODY element needs to have a width constraint for centering to
            // work.
            String centerStyle = (page.isCentered() ? "text-align:center;min-width:"
                    + pageSize.width
                    + "px;"
                    : "");
            out.println(context.getIndentationString() + "  BODY {font-family:\""
                    + page.getDefaultFontFamily() + "\"; font-size:"
                    + page.getDefaultFontSize() + ";" + centerStyle + "}");
            out.println(context.getIndentationString() + "  P {font-family:\""
                    + page.getDefaultFontFamily() + "\"; font-size:"
                    + page.getDefaultFontSize() + ";}");
            out.println(context.getIndentationString()
                    + "  FORM {margin:0;padding:0;}");

            if (page.isCentered()) {
                out
                        .println(context.getIndentationString()
                                + "  #centerwrapper {text-align:left;width:"
                                + pageSize.width
                                + "px;margin-left:auto;margin-right:auto;}");
            }
            out.println(context.getIndentationString() + "--></style>");
            // Page HTML before and after is wrapped in begin and end markers, so the raw markup
            // stays apart from the generated markup.
            String htmlBefore = page.getHtmlBefore();
            if (htmlBefore != null && htmlBefore.length() > 0) {
                out.println(context.getIndentationString() + "<!--"
                        + PROCESSING_INSTRUCTION_MARKER + "begin pageHtmlBefore"
                        + PROCESSING_INSTRUCTION_MARKER + "-->" + htmlBefore
                        + "<!--"
                        + PROCESSING_INSTRUCTION_MARKER + "end pageHtmlBefore"
                        + PROCESSING_INSTRUCTION_MARKER + "-->");
            }

            // These script functions serve the non-preview table output: publishElementsAsTable
            // emits calls to them in place of the extra column, cell and row that previews write
            // literally, and each writes only when document.all exists.
            out.println(context.getIndentationString()
                    + "<script>// workaround for IE table layout bugs");
            out
                    .println(context.getIndentationString()
                            + "  function tableWorkaround(cols) { if (document.all) { document.write('<tr>'); for (var i = 0; i < cols; i++) { document.write('<td></td>'); } document.write('</tr>') }; }");
            out
                    .println(context.getIndentationString()
                            + "  function tableWorkaround2_colheader() { if (document.all) { document.write('<col width=\"0\">') }; }");
            out
                    .println(context.getIndentationString()
                            + "  function tableWorkaround2(rowHeight) { if (document.all) { document.write('<td height=\"' + rowHeight + '\">'); document.write('</td>') }; }");
            out.println(context.getIndentationString() + "</script>");

            context.decrementIndentation();
            out.println(context.getIndentationString() + "</head>");

            // Page effects are published separately; all other elements are
            // published as layers, ordered as on the page.
            Element[] allElements = page.getElements();
            // Page effects are pulled out of the layer set into a TreeSet, which orders them by
            // the elements' natural ordering rather than page order.
            Set<Element> layeredElements = new HashSet<Element>(Arrays.asList(allElements));
            Set<Element> pageEffects = new TreeSet<Element>();
            for (int i = 0; i < allElements.length; i++) {
                if (allElements[i].isPageEffect()) {
                    layeredElements.remove(allElements[i]);
                    pageEffects.add(allElements[i]);
                }
            }
            // Sorting against the page's element array puts the layers back in page order after
            // the hash set.
            List<Element> layeredElementsList = new ArrayList<Element>(layeredElements);
            Collections.sort(layeredElementsList,
                    new IndexComparator<Element>(allElements));
            layeredElements = null; // The list will be used, but not the set.

            // Custom body HTML is kept twice: verbatim in a marker comment here, and with angle
            // brackets escaped inside the body start tag below.
            String htmlInside = page.getHtmlInside();
            if (htmlInside != null && htmlInside.length() > 0) {
                out.println(context.getIndentationString() + "<!--"
                        + PROCESSING_INSTRUCTION_MARKER + "pageHtmlInside "
                        + htmlInside + "" + PROCESSING_INSTRUCTION_MARKER
                        + "-->");
            }

            ImageAsset background = page.getBackgroundImageAsset();
            ImageAsset convertedBackground = background;
            // When the background image's size can be read, the context may supply a scaled asset
            // for it; an IOException leaves the original asset in use.
            if (background != null) {
                try {
                    ServerFile path = background.getBestPath();
                    if (path != null) {
                        Dimension size = path.getImageSize();
                        if (size != null) {
                            convertedBackground = context.getScaledImage(
                                    background, size.width, size.height);
                        }
                    }
                } catch (IOException e) {
                    // Just run with the untargeted image if this happens.
                    e.printStackTrace();
                }
                // A returned asset identical to the original means no conversion took place, so
                // the marker naming the original asset id is written only when they differ.
                if (convertedBackground != background) {
                    out.println(context.getIndentationString() + "<!--"
                            + PROCESSING_INSTRUCTION_MARKER + "background "
                            + background.getAssetID() + ""
                            + PROCESSING_INSTRUCTION_MARKER + "-->");
                }
            }
            // Colors are written as six hex digits after '#'.
            out.print(context.getIndentationString() + "<body bgcolor=\"#"
                    + Util.hexSix(page.getBackground()) + "\"");

            if (convertedBackground != null) {
                out.print(" background=\""
                        + convertedBackground.getHREF().getLinkString(context)
                        + "\"");
            }

            out.print(" text=\"#" + Util.hexSix(page.getTextColor()) + "\"");
            out.print(" link=\"#" + Util.hexSix(page.getLinkColor()) + "\"");
            out.print(" vlink=\""
                    + "#" + Util.hexSix(page.getVisitedLinkColor()) + "\"");

            Insets insets = page.getInsets();
            // The top and left insets are repeated under several attribute names, each naming the
            // same two margins.
            out.print(" marginheight=\"" + insets.top + "\"" + " marginwidth=\""
                    + insets.left + "\"" + " topmargin=\"" + insets.top + "\""
                    + " leftmargin=\"" + insets.left + "\"" + " hspace=\""
                    + insets.left + "\"" + " vspace=\"" + insets.top + "\"");

            // The custom body HTML has > and < passed through Util.changestr with &gt; and &lt;,
            // and the result is appended to the body start tag.
            if (htmlInside != null && htmlInside.length() > 0) {
                out
                        .print(" "
                                + Util
                                        .changestr(
                                                "<",
                                                Util
                                                        .changestr(
                                                                ">",
                                                                htmlInside,
                                                                "&gt;"),
                                                "&lt;"));
            }

            // The preview warning is shown once: the preference is switched off as soon as the
            // alert is written.
            if (preview
                    && Preferences
                            .getBoolean(Preferences.KEY_SHOW_PREVIEW_WARNING)) {
                out.print(" onload=\"alert('"
                        + Util.msg("preview.alert.message") + "');\"");
                Preferences.setBoolean(Preferences.KEY_SHOW_PREVIEW_WARNING,
                        false);
            }

            out.println(">");
            context.incrementIndentation();

            // publish the elements as div layers
            if (layeredElementsList.size() > 0) {
                // Layers are written only when there are any; a centered page wraps them in the
                // centerwrapper div styled in the head.
                Element[] layers = (Element[]) layeredElementsList
                        .toArray(new Element[layeredElementsList.size()]);
                out.println();
                if (page.isCentered()) {
                    out.println(context.getIndentationString()
                            + "<div id=\"centerwrapper\">");
                    context.incrementIndentation();
                }
                publishElementsAsLayers(context, out, page, layers, pageSize);
                if (page.isCentered()) {
                    context.decrementIndentation();
                    out.println(context.getIndentationString() + "</div>");
                }
            }

            // publish the page effects
            Iterator i = pageEffects.iterator();
            // Page effects come after the layers and outside the centering wrapper, each written
            // by the element itself.
            while (i.hasNext()) {
                Element currentElement = (Element) i.next();
                publish(currentElement, page, currentElement.getElementContainer(),
                        context, out);
            }

            context.decrementIndentation();

            String htmlAfter = page.getHtmlAfter();
            if (htmlAfter != null && htmlAfter.length() > 0) {
                out.println(context.getIndentationString() + "<!--"
                        + PROCESSING_INSTRUCTION_MARKER + "begin pageHtmlAfter"
                        + PROCESSING_INSTRUCTION_MARKER + "-->" + htmlAfter
                        + "<!--" + PROCESSING_INSTRUCTION_MARKER
                        + "end pageHtmlAfter" + PROCESSING_INSTRUCTION_MARKER
                        + "-->");
            }

            // Only a local publish that isn't a preview gets the on-page notice, wrapped in
            // exclude markers.
            if (context.isLocal() && !context.isPreview()) {
                // Add a notice for locally published files, excluded on
                // import.
                out
                        .println("<!--$begin exclude$--><div style=\"position:absolute;left:50;top:50;background:white\"><font color=black>"
                                + Util.msg("local.file.embedded.message")
                                + "</font></div><!--$end exclude$-->");
            }

            out.println(context.getIndentationString() + "</body>");
            context.decrementIndentation();
            out.println(context.getIndentationString() + "</html>");

            // Closing the inner writer finishes the buffer, and the StringWriter keeps its
            // contents after close.
            out.close();

            // Now that we're done building our HTML give it an HTML header that
            // has a cached md5
            // of the HTML contents, writeout the md5 and all the HTML to get
            // the
            // final file.

            PrintWriter finalOut = new PrintWriter(rawOut);
            // The hash covers the buffer encoded with the platform default charset, the same text
            // printed after the header.
            byte[] data = buffer.toString().getBytes();
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] hash = md5.digest(data);

                finalOut.print("<!--$sitebuilder version=\""
                        + Util.msg("application.version") + "\" extra=\""
                        + Util.getExtraVersionInformation() + "\" md5=\"");
                // Each byte is made unsigned and written as two lowercase hex digits, so a byte of
                // 5 gives "05" and -1 gives "ff", 32 characters in all.
                for (int j = 0; j < hash.length; j++) {
                    // Convert the byte to hex preserving any
                    // leading 0's.
                    int b = hash[j] & 0xff;
                    if (b < 16)
                        finalOut.print('0');
                    finalOut.print(Integer.toString(b, 16));
                }
                finalOut.println("\"$-->");
            } catch (NoSuchAlgorithmException nsae) {
            }
            // The document follows whether or not a header was written; getInstance is the first
            // call in the try, so a missing MD5 algorithm drops the header as a whole.
            finalOut.print(buffer.toString());
            // The wrapper is flushed rather than closed, leaving rawOut open for the caller.
            finalOut.flush();
        } finally {
            Util.removeDummyPeers(page);
        }
    }

    /**
     * Each element writes its own markup to out through the shared context; the page and container
     * arguments aren't passed on.
     */
    private void publish(Element element, 
            Page page,
            ElementContainer container,
            PublishContext context,
            PrintWriter out)
            throws PublishException {
        element.publish(context, out);
    }

    /**
     * Writes each element as an absolutely positioned div at its element bounds, wrapping the
     * content in a one-cell table when it needs a background color or alignment. On a centered
     * page the layers sit inside a root div of the given size.
     */
    private void publishElementsAsLayers(PublishContext context,
            PrintWriter out, 
            Page page,
            Element[] elements,
            Dimension size)
            throws PublishException {
        if (page.isCentered()) {
            out.println(context.getIndentationString()
                    + "<div id=\"root\" style=\"position:absolute;width:"
                    + size.width + "px;height:" + size.height + "px;\">");
            context.incrementIndentation();
        }
        // Elements are written from last to first; with absolute positioning and no z-index, later
        // markup paints on top, so the first element in the array ends up uppermost.
        for (int i = elements.length - 1; i >= 0; i--) {
            Rectangle bounds = elements[i].getElementBounds();
            // Div ids are "e" followed by the context's unique id for the element.
            out.print(context.getIndentationString() + "<div id=\"e"
                    + context.getUniqueID(elements[i])
                    + "\" style=\"position:absolute;left:" + bounds.x
                    + ";top:" + bounds.y + ";width:" + bounds.width
                    + ";height:" + bounds.height + ";\">");
            Color backgroundColor = elements[i].getPublishBackgroundColor();
            int horizontalAlignment = elements[i]
                    .getPublishHorizontalAlignment();
            int verticalAlignment = elements[i].getPublishVerticalAlignment();
            // a wrapping table is only needed for a background color or a
            // non-default alignment
            boolean useTable = backgroundColor != null
                    || horizontalAlignment != 2
                    || verticalAlignment != 1;
            if (useTable) {
                out.println();
                context.incrementIndentation();
                out
                        .println(context.getIndentationString()
                                + "<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\""
                                + bounds.width + "\">");
                context.incrementIndentation();
                out.println(context.getIndentationString() + "<tr>");
                context.incrementIndentation();
                // Text elements get nowrap except when running headless.
                out
                        .print(context.getIndentationString()
                                + "<td "
                                + ((elements[i].getElementCategory().equals(
                                        "Text") && !Util
                                        .isHeadless()) ? "nowrap " : "")
                                + "height=\"" + bounds.height + "\"");
                // Only 0 and 4 produce an align attribute, center and right, and only 1 and 3
                // produce valign, top and bottom; other values add no attribute.
                switch (horizontalAlignment) {
                case 0:
                    out.print(" align=\"center\"");
                    break;
                case 4:
                    out.print(" align=\"right\"");
                    break;
                }
                switch (verticalAlignment) {
                case 1:
                    out.print(" valign=\"top\"");
                    break;
                case 3:
                    out.print(" valign=\"bottom\"");
                    break;
                }
                if (backgroundColor != null) {
                    out.print(" bgcolor=\"#" + Util.hexSix(backgroundColor)
                            + "\"");
                }
                out.print(">");
            }

            publish(elements[i], page, elements[i].getElementContainer(),
                    context, out);
            // The closing tags unwind the three indentation levels opened above, in reverse order.
            if (useTable) {
                out.println("</td>");
                context.decrementIndentation();
                out.println(context.getIndentationString() + "</tr>");
                context.decrementIndentation();
                out.println(context.getIndentationString() + "</table>");
                context.decrementIndentation();
                out.print(context.getIndentationString());
            }
            out.println("</div>");
        }
        if (page.isCentered()) {
            context.decrementIndentation();
            out.println(context.getIndentationString() + "</div>");
        }
    }

    /**
     * Lays elements out as an HTML table whose column and row boundaries are the distinct element
     * edges, so each visible element fills a rectangle of grid cells and spans it with colspan and
     * rowspan. Gaps become empty cells with explicit sizes, and each row and the table end with an
     * extra workaround column and row.
     */
    private void publishElementsAsTable(PublishContext context,
            PrintWriter out,
            Page page,
            Element[] elements,
            Dimension size)
            throws PublishException {
        // Any overlap region reported by the page throws an OverlapException before any markup is
        // written.
        if (page != null) {
            Shape overlapRegions = page.getOverlapRegions();
            if (overlapRegions != null) {
                throw new OverlapException(overlapRegions);
            }
        }

        // Element bounds are moved into the parent's inner coordinates by subtracting its left and
        // top insets; with no elements, the page's insets are read instead.
        Insets insets = elements.length > 0 ? elements[0].getParent()
                .getInsets() : page.getInsets();

        // layout this set of elements into a table, make a table of them
        Map bounds = new HashMap();
        for (int i = 0; i < elements.length; i++) {
            Rectangle elementBounds = (Rectangle) elements[i]
                    .getElementBounds();
            elementBounds.x -= insets.left;
            elementBounds.y -= insets.top;
            // The map holds the shifted bounds keyed by element, and every later edge lookup reads
            // from it.
            bounds.put(elements[i], elementBounds);
        }

        // Create the column map for our row.
        int[] columnEdges = createColumnEdgeList(page, elements, bounds,
                size.width);

        // Create the row map for our columns.
        int[] rowEdges = createRowEdgeList(page, elements, bounds, size.height);

        // Create a new [colapsed] rectangular element table.
        Element[][] cells = new Element[columnEdges.length - 1][rowEdges.length - 1];

        // Fill the table with element objects. Ignoring anything that isn't
        // visbile
        // or occupied space.
        for (int i = 0; i < elements.length; i++) {
            Element element = elements[i];
            try {
                // Invisible and zero-size elements are skipped, so their cells stay empty.
                if (elements[i].isVisible() && elements[i].getWidth() > 0
                        && elements[i].getHeight() > 0) {
                    Rectangle elementBounds = (Rectangle) bounds.get(element);
                    int startColumn = 0;
                    // Edges were built from these same bounds, so each search stops at the
                    // element's own edge: with edges [0,10,20,40,70,100] and an element from 10 to
                    // 40, startColumn is 1 and endColumn is 3, filling columns 1 and 2.
                    while (columnEdges[startColumn] != elementBounds.x) {
                        startColumn++;
                    }
                    int endColumn = startColumn;
                    while (columnEdges[endColumn] != elementBounds.x
                            + elementBounds.width) {
                        endColumn++;
                    }
                    int startRow = 0;
                    while (rowEdges[startRow] != elementBounds.y) {
                        startRow++;
                    }
                    int endRow = startRow;
                    while (rowEdges[endRow] != elementBounds.y
                            + elementBounds.height) {
                        endRow++;
                    }
                    for (int column = startColumn; column < endColumn; column++) {
                        for (int row = startRow; row < endRow; row++) {
                            // A later element filling the same cell replaces an earlier one.
                            cells[column][row] = element;
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                // When an edge search runs past the array, the trace is printed and that element
                // is left out of the grid.
                ex.printStackTrace();
            }
        }

        // write out the table
        if (elements != null && elements.length > 0) {
            // The table is sized to the full size given and written only when there are elements;
            // an empty list produces no output.
            out.print(context.getIndentationString()
                    + "<table border=\"0\" cellspacing=\"0\""
                    + " cellpadding=\"0\" width=\"" + size.width + "\""
                    + " height=\"" + size.height + "\"");
            if (page.isCentered()) {
                out.print(" align=\"center\"");
            }
            out.println(">");
            context.incrementIndentation();

            // Each col width is the gap between neighbouring edges.
            for (int i = 0; i < (columnEdges.length - 1); i++) {
                // handle the colgroup/col stuff
                int width = columnEdges[i + 1] - columnEdges[i];
                out.println(context.getIndentationString() + "<col width=\""
                        + width + "\">");
            }
            // The extra zero-width column is literal in a preview and a call to the head script
            // otherwise.
            if (context.isPreview()) {
                out
                        .println(context.getIndentationString()
                                + "<col width=\"0\"> <!-- workaround for IE table layout bug -->");
            } else {
                out.println(context.getIndentationString()
                        + "<script>tableWorkaround2_colheader()</script>");
            }

            // loop over columns and rows of the table, find all the
            // divisions/borders
            // and create the minimal table structure.
            for (int j = 0; j < (rowEdges.length - 1); j++) {
                out.println(context.getIndentationString() + "<tr>");
                context.incrementIndentation();
                for (int i = 0; i < (columnEdges.length - 1); i++) {
                    if (cells[i][j] != null) {
                        Element element = cells[i][j];
                        // An element covering several cells is written once, at its top-left cell,
                        // which is found by checking that the cell to the left and the cell above
                        // hold something else or nothing.
                        if ((i == 0 || cells[i - 1][j] != element)
                                && (j == 0 || cells[i][j - 1] != element)) {
                            // determine the peer size
                            Rectangle elementBounds = (Rectangle) bounds
                                    .get(element);
                            // Spans are found again by searching the edges from this cell to the
                            // element's right and bottom edges, so an element covering columns 1
                            // and 2 gets colspan 2.
                            int endColumn = i;
                            while (columnEdges[endColumn] != elementBounds.x
                                    + elementBounds.width) {
                                endColumn++;
                            }
                            int colspan = endColumn - i;
                            int endRow = j;
                            while (rowEdges[endRow] != elementBounds.y
                                    + elementBounds.height) {
                                endRow++;
                            }
                            int rowspan = endRow - j;
                            out
                                    .print(context.getIndentationString()
                                            + "<td "
                                            + ((element
                                                    .getElementCategory()
                                                    .equals("Text") && !Util
                                                    .isHeadless()) ? "nowrap "
                                                    : "") + "height=\""
                                            + elementBounds.height + "\"");
                            if (colspan > 1) {
                                out.print(" colspan=\"" + colspan + "\"");
                            }
                            if (rowspan > 1) {
                                out.print(" rowspan=\"" + rowspan + "\"");
                            }
                            switch (element.getPublishHorizontalAlignment()) {
                            case 0:
                                out.print(" align=\"center\"");
                                break;
                            case 4:
                                out.print(" align=\"right\"");
                                break;
                            }
                            switch (element.getPublishVerticalAlignment()) {
                            case 1:
                                out.print(" valign=\"top\"");
                                break;
                            case 3:
                                out.print(" valign=\"bottom\"");
                                break;
                            }
                            Color backgroundColor = element
                                    .getPublishBackgroundColor();
                            if (backgroundColor != null) {
                                out.print(" bgcolor=\"#"
                                        + Util.hexSix(backgroundColor) + "\"");
                            }
                            out.print(">");
                            publish(element, page, element.getElementContainer(),
                                    context, out);
                            out.println("</td>");
                        }
                    } else {
                        // A run of empty cells in this row becomes one empty cell with the summed
                        // width; gaps of 10 and 20 pixels give width 30 with colspan 2.
                        int colspan = 0;
                        int width = 0;
                        while (i < columnEdges.length - 1 && cells[i][j] == null) {
                            colspan++;
                            width += columnEdges[i + 1] - columnEdges[i];
                            i++;
                        }
                        // The scan stops one past the run, and i steps back so the outer loop's
                        // increment lands on the next filled cell.
                        i--;
                        int height = rowEdges[j + 1] - rowEdges[j];
                        out.print(context.getIndentationString() + "<td width=\""
                                + width + "\" height=\"" + height + "\"");
                        if (colspan > 1) {
                            out.print(" colspan=\"" + colspan + "\"");
                        }
                        out.println("></td>");
                    }
                }
                // Each row ends with an extra cell carrying the row height, literal in a preview
                // and written through the head script otherwise.
                int rowHeight = rowEdges[j + 1] - rowEdges[j];
                if (context.isPreview()) {
                    out.println(context.getIndentationString() + "<td height=\""
                            + rowHeight
                            + "\"></td> <!-- workaround for IE table layout bug -->");
                } else {
                    out.println(context.getIndentationString()
                            + "<script>tableWorkaround2(" + rowHeight
                            + ")</script>");
                }
                context.decrementIndentation();
                out.println(context.getIndentationString() + "</tr>");
            }

            // Workaround row for IE table layout bugs
            if (context.isPreview()) {
                out.println(context.getIndentationString()
                        + "<tr> <!-- workaround for IE table layout bug -->");
                context.incrementIndentation();
                // The closing row counts the grid columns plus the workaround column, so five grid
                // columns give six empty cells.
                int numCols = columnEdges.length - 1 + 1; // +1 for the workaround column
                for (int i = 0; i < numCols; i++) {
                    out.println(context.getIndentationString() + "<td></td>");
                }
                context.decrementIndentation();
                out.println(context.getIndentationString() + "</tr>");
            } else {
                int numCols = columnEdges.length - 1 + 1; // +1 for the workaround column
                out.println(context.getIndentationString() + "<script>tableWorkaround("
                        + numCols + ")</script>");
            }
            context.decrementIndentation();
            out.println(context.getIndentationString() + "</table>");

            Page topLevel = page.getTopLevelPage();
            // Two line breaks follow the table only when the page is its own top-level page or has
            // none, not when it sits inside another page.
            if (topLevel == null || topLevel == page) {
                out.println(context.getIndentationString() + "<br><br>");
            }
        }
    }

    /**
     * Linear search for x in array; an empty array gives false.
     */
    private boolean contains(int[] array, int x) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == x) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the sorted distinct x positions of every visible element's left and right edges,
     * read from the bounds map, and always includes 0 and width. Elements spanning 10 to 40 and 20
     * to 70 in a width of 100 give [0, 10, 20, 40, 70, 100].
     */
    private int[] createColumnEdgeList(Page page,
            Element[] elements,
            Map bounds,
            int width) {

        Set<Integer> unsorted = new HashSet<Integer>();
        page.getInsets();
        for (int i = 0; i < elements.length; i++) {
            Element element = elements[i];
            // Invisible elements add no edges; a visible element of zero width still adds its one
            // position.
            if (element.isVisible()) {
                Rectangle elementBounds = (Rectangle) bounds.get(elements[i]);
                unsorted.add(new Integer(elementBounds.x));
                unsorted.add(new Integer(elementBounds.x + elementBounds.width));
            }
        }

        unsorted.add(new Integer(0));
        unsorted.add(new Integer(width));

        int[] result = new int[unsorted.size()];
        int index = 0;
        for (Iterator<Integer> i = unsorted.iterator(); i.hasNext();) {
            result[index++] = (int) ((Integer) i.next()).intValue();
        }

        Arrays.sort(result);

        return result;
    }

    /**
     * Works as createColumnEdgeList does, on the y axis: the sorted distinct top and bottom edges
     * of visible elements, plus 0 and height.
     */
    private int[] createRowEdgeList(Page page,
            Element[] elements,
            Map bounds,
            int height) {
        Set<Integer> unsorted = new HashSet<Integer>();

        page.getInsets();
        for (int i = 0; i < elements.length; i++) {
            Element element = elements[i];
            if (element.isVisible()) {
                Rectangle elementBounds = (Rectangle) bounds.get(elements[i]);
                unsorted.add(new Integer(elementBounds.y));
                unsorted.add(new Integer(elementBounds.y + elementBounds.height));
            }
        }

        unsorted.add(new Integer(0));
        unsorted.add(new Integer(height));

        int[] result = new int[unsorted.size()];
        int index = 0;
        for (Iterator<Integer> i = unsorted.iterator(); i.hasNext();) {
            result[index++] = (int) ((Integer) i.next()).intValue();
        }

        Arrays.sort(result);

        return result;
    }
    


    /**
     * Writes the same version header that publishNoDoubleCheck writes, with the MD5 of the given
     * bytes as 32 lowercase hex digits, but not the document itself. If MD5 is unavailable nothing
     * is written, and the writer is neither flushed nor closed.
     */
    public static void writeFileHeader(byte [] data, PrintWriter finalOut)  {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] hash = md5.digest(data);

            finalOut.print("<!--$sitebuilder version=\""
                    + Util.msg("application.version") + "\" extra=\""
                    + Util.getExtraVersionInformation() + "\" md5=\"");
            for (int j = 0; j < hash.length; j++) {
                // Convert the byte to hex preserving any
                // leading 0's.
                int b = hash[j] & 0xff;
                if (b < 16)
                    finalOut.print('0');
                finalOut.print(Integer.toString(b, 16));
            }
            finalOut.println("\"$-->");
        } catch (NoSuchAlgorithmException nsae) {

        }
        
    }
}
