/*
 * Writes the active page as an XML template, turns its pictures into SWF clipart and renders two
 * JPEG thumbnails beside it. actionPerformed asks for a target file, sets the static clipartPath
 * and clipartDir, creates the clipart folders, then calls saveTemplate, which runs
 * PageToXMLConverter over the element tree. Every template picture and navbar image passes through
 * convertImageToSWF, which reads those statics, so they must be set before any conversion. The
 * thumbnails are drawn with every element named logo hidden, and those logos are shown again in a
 * finally block.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.SaveAsDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.NavbarPlaceholderElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Saves the active page as a Merlin template with thumbnails.
 */
public class SaveMerlinTemplateAction extends AbstractSiteAction {
    /**
     * Size in pixels of the thumbnail written as thumbnails/<name>.jpg.
     */
    private static final int SMALL_THUMBNAIL_WIDTH = 150;
    private static final int SMALL_THUMBNAIL_HEIGHT = 118;

    /**
     * Size of the second thumbnail, thumbnails/<name>-large.jpg; both sizes have a width-to-height
     * ratio near 1.27.
     */
    private static final int LARGE_THUMBNAIL_WIDTH = 350;
    private static final int LARGE_THUMBNAIL_HEIGHT = 276;

    /**
     * The clipart folder beside the saved XML file; static and reassigned on every save.
     */
    private static File clipartPath;
    /**
     * Template file name without its extension, used as the subfolder under clipart/original and
     * clipart/swf; for beach.xml it is beach.
     */
    private static String clipartDir;

    /**
     * Serialises one page to XML through a PrintWriter and recurses into tables. The template flag
     * decides whether pictures become SWF clipart references or asset paths.
     */
    public static class PageToXMLConverter {
        private boolean template;
        private URL baseURL = null;
        private File path;

        protected PageToXMLConverter(URL baseURL, boolean template, File path) {
            this.baseURL = baseURL;
            this.template = template;
            this.path = path;
        }

        /* Writes an image tag; pictures without an image asset are skipped. */
        private void processPictureElement(PictureElement e,
                                   PrintWriter out) throws IOException {
            ImageAsset imageAsset = e.getImageAsset();

            if (imageAsset == null) {
                return;
            }

            String imagePath;
            // Template mode copies and converts the image, so clipartPath and clipartDir must
            // already be set.
            if (template) {
                imagePath = SaveMerlinTemplateAction.convertImageToSWF(imageAsset);
            } else {
                imagePath = processAsset(imageAsset);
            }

            Link link = e.getLink();
            out.print("  <image source='" + imagePath + "'" + getCoordinateXML(e));
            if (e.getName() != null)
                out.print(" id=\"" + e.getName()+"\"");
            if (link != null) {
                out.print(" linkURL=\"" + link.getHREF().getLinkString(null)+"\"");
                if (link.getTarget() != null)
                    out.print(" target=\"" +link.getTarget()+"\"");
            }
            out.print("/>");
            out.println();
        }

        /**
         * Returns an empty string when the asset or its best path is missing, so the caller writes
         * an empty attribute instead of failing.
         */
        private String processAsset(Asset asset) {
            if (asset == null) {
                return "";
            }
            if (asset.getBestPath() == null) {
                return "";
            }
            // The first character of the local path is dropped before the comparison with the base
            // URL.
            String path = asset.getBestPath().getLocalPath().substring(1);

            // relative to the base URL when possible, otherwise an @url: reference
            String n = "";
            if (baseURL != null && path.startsWith(baseURL.toString())) {
                // The +1 skips the separator after the base: if the base prints as B and the path
                // is B/img/a.gif, the result is img/a.gif.
                n = path.substring(baseURL.toString().length() + 1);
            } else {
                n = "@url:/" + path;
            }
            return n;
        }

        /**
         * Writes the XML declaration and a page tag with the page size and a six-digit hex
         * background. An optional background image follows, then each top-level element and the
         * closing tag.
         */
        private void pageToXML(Page page, PrintWriter out) throws IOException {

            out.println("<?xml version='1.0' encoding='utf-8'?>");
            out.print("<page width='" + page.getWidth() + "' height='" +
                      page.getHeight() + "' backgroundColor=\"#" + Util.hexSix(page.getBackground()) + "\"");

            ImageAsset background = page.getBackgroundImageAsset();

            if (background != null) {

              String backgroundName = processAsset(background);

              out.print(" backgroundImage=\"" + backgroundName + "\"");
            }
            out.println(">");

            Element [] elements = page.getElements();
            for (int i=0; i < elements.length; i++)
                processElement(elements[i], out);
            out.println("</page>");

            // Closing the caller's writer here means nothing more can be written to it once
            // convert returns.
            out.close();
        }

        /**
         * Dispatches on element type. Pictures, text, navbar placeholders, navbars and tables each
         * get their own tag, and any other element writes nothing.
         */
        private void processElement(Element e, PrintWriter out) throws IOException {
            if (e instanceof PictureElement) {
                processPictureElement((PictureElement) e, out);
            } else if (e instanceof TextElement) {
                TextElement textElement = ((TextElement)e);

                // leave out the font information while the text is rendered
                textElement.mxmlFontHack = true;
                String text;

                try {
                    // updateDefaultAttributes runs with the flag set, so the markup read by
                    // getText reflects it.
                    textElement.updateDefaultAttributes();
                    text = textElement.getText();
                } finally {
                    textElement.mxmlFontHack = false;
                }

                // empty text with a background is written as a plain rectangle
                if (text.length() == 0 && textElement.hasBackground()) {
                    out.println("  <rectangle x='" + e.getElementX() + "' y='" + e.getElementY() + "' width='" +
                                e.getElementWidth() + "' height='" + e.getElementHeight() + "' backgroundColor=\"#" + Util.hexSix(textElement.getPublishBackgroundColor()) + "\"/>");
                } else {
                    // Non-empty text, or empty text without a background, is written as markup
                    // inside a text tag with an optional background colour and id.
                    out.print("  <text " + getCoordinateXML(e));
                    if (textElement.hasBackground())
                        out.print(" backgroundColor=\"#" + Util.hexSix(textElement.getPublishBackgroundColor()) + "\"");
                    if (textElement.getName() != null)
                        out.print(" id=\"" + textElement.getName()+"\"");
                    out.print(">");
                    // make line breaks well-formed XML
                    text = text.replaceAll("<br>", "<br/>");
                    out.print(text);
                    out.println("</text>");
                }
            } else if (e instanceof NavbarPlaceholderElement) {
                processNavbarPlaceHolderElement((NavbarElement)e, out);
            } else if (e instanceof NavbarElement) {
                // Printed without a newline, so the next element's tag continues on the same line.
                out.print("  <navbar " + getCoordinateXML(e) + "></navbar>");
            } else if (e instanceof TableElement) {
                processTableElement((TableElement) e, out);
            }
        }

        /**
         * Writes column widths and row heights, then each non-null cell in row-major order, adding
         * colspan and rowspan only when above 1. A cell's elements go through processElement, so a
         * nested table gives a nested table tag; TableText elements are left out.
         */
        private void processTableElement(TableElement e, PrintWriter out) throws IOException {

            out.println("  <table>");

            TableElement table = (TableElement) e;

            for (int i = 0; i < table.getColumnCount(); i++) {
                out.println("  <column index='" + i + "' width='" + table.getColumnWidth(i) + "'/>");
            }

            for (int i = 0; i < table.getRowCount(); i++) {
                out.println("  <row index='" + i + "' height='" + table.getRowHeight(i) + "'/>");
            }

            for (int j = 0; j < table.getRowCount(); j++) {
                for (int i = 0; i < table.getColumnCount(); i++) {
                    // getTableCell takes the column first and the row second.
                    TableElement.TableCell cell = table.getTableCell(i, j);

                    if (cell != null) {
                        out.print("  <cell row='" + j + "' column='" + i + "'");

                        if (cell.getColSpan() > 1) {
                            out.print(" colspan='" + cell.getColSpan() + "'");
                        }

                        if (cell.getRowSpan() > 1) {
                            out.print(" rowspan='" + cell.getRowSpan() + "'");
                        }
                        
                        out.println(">");

                        Element [] elements = cell.getElements();
                        for (int k = 0; k < elements.length; k++) {
                            if (!(elements[k] instanceof TableElement.TableText)) {
                                processElement(elements[k], out);
                            }
                        }
                        out.println("  </cell>");
                    }
                }
            }
            out.println("  </table>");
        }



/**
 * Writes one navbarTheme tag from the placeholder's navbar page, one attribute per line. Its
 * default images go through convertImageToSWF whatever the template flag is, so the clipart
 * statics must be set.
 */
private void processNavbarPlaceHolderElement(NavbarElement e, PrintWriter out) throws IOException {
    NavbarPage page = e.getNavbarPage();
    out.println("<navbarTheme name='navbar.nav' gap='" + page.getGap() + "'" +
                getCoordinateXML(e));
    out.println(" columnLayout='" + page.getColumnLayout() + "'");
    out.println(" defaultLocation='" + e.getElementBounds().x + "," + e.getElementBounds().y + "'");
    if (page.getTheme() != null)
        out.println(" theme='" + Util.htmlEncode(page.getTheme().getName()) + "'");
    if (page.getTextColor() != null)
        out.println(" textColor='" + Util.hexSix(page.getTextColor()) + "'");
    if (page.getDefaultFontFamily() != null)
        out.println(" defaultFontFamily='" + page.getDefaultFontFamily() + "'");
    out.println(" defaultFontSize='" + page.getDefaultFontSize() + "'");
    out.println(" defaultBold='" + page.isBold() + "'");
    out.println(" defaultItalic='" + page.isItalic() + "'");
    out.println(" defaultUnderline='" + page.isUnderline()+"'");
    if (page.getDefaultActiveImage() != null)
        out.println(" defaultActiveImage='" + SaveMerlinTemplateAction.convertImageToSWF(page.getDefaultActiveImage()) + "'");
    if (page.getDefaultInactiveImage() != null)
        out.println(" defaultInactiveImage='" + SaveMerlinTemplateAction.convertImageToSWF(page.getDefaultInactiveImage()) + "'");
    if (page.getDefaultMouseOverImage() != null)
        out.println(" defaultMouseOverImage='" + SaveMerlinTemplateAction.convertImageToSWF(page.getDefaultMouseOverImage()) + "'");
    // default editor type
    out.println(" editorType='0'");

    Dimension dim = page.getPreferredSize();
    out.print(" maxSize='" + dim.width +"," + dim.height +"' ");
    // Insets repeat the vertical and horizontal text margins, so margins 4 and 6 give 4,6,4,6.
    out.println(" insets='" + page.getYTextMargin() + "," + page.getXTextMargin() + "," + page.getYTextMargin() + "," + page.getXTextMargin() + "'");
    out.println( "/>");
}

        /**
         * For an element at 10,20 sized 100 by 50 this returns " x='10' y='20' width='100'
         * height='50' ", with a space at each end so it can sit between other attributes.
         */
        private String getCoordinateXML(Element e) {
            return " x='" + e.getElementX() + "' y='" + e.getElementY() + "' " +
                "width='" + e.getElementWidth() + "' height='" + e.getElementHeight() + "' ";
        }

        /**
         * Non-template conversion: pictures become asset paths and no clipart is written.
         */
        public static void convert(Page page, PrintWriter out, URL baseURL) throws IOException {
            convert(page, out, baseURL, false, null);
        }
        public static void convert(Page page, PrintWriter out, URL baseURL, boolean template, File path) throws IOException {
            PageToXMLConverter converter = new PageToXMLConverter(baseURL, template, path);
            converter.pageToXML(page, out);
        }
    }


    public SaveMerlinTemplateAction(SiteBuilderWindow window, String name) {
        super(window, name);
        setEnabled(false);
    }


    /**
     * Visits every cell column by column and collects its elements through the container overload.
     */
    private void getAllElements(TableElement table, List<Element> result) {
        for (int i = 0; i < table.getColumnCount(); i++) {
            for (int j = 0; j < table.getRowCount(); j++) {
                TableElement.TableCell cell = table.getTableCell(i, j);
                if (cell != null) {
                    getAllElements(cell, result);
                }
            }
        }
    }

    /**
     * Depth-first: each element is added before its descendants, and tables are entered through
     * their cells rather than as plain containers.
     */
    private void getAllElements(ElementContainer container, List<Element> result) {
        for (Element e : container.getElements()) {
            result.add(e);
            if (e instanceof TableElement) {
                getAllElements((TableElement) e, result);
            } else if (e instanceof ElementContainer) {
                getAllElements((ElementContainer) e, result);
            }
        }
    }

    /**
     * Flat list of every element on the page, nested ones included, used to find the logos.
     */
    private List<Element> getAllElements(Page page) {
        List<Element> result = new ArrayList<Element>();

        getAllElements(page, result);

        return result;
    }

    public void actionPerformed(ActionEvent ev) {
        try {
            // The dialog opens in a folder reached by a relative path from the Site Builder JAR
            // and is limited to .xml files.
            File path = SaveAsDialog.show(new File(Util.getSiteBuilderJARPath(), "../../../../../../../merlin/devel/main/src/client/templates"), Util.msg("save.as"), null, Util.msg("save"), ".xml", true);
            if (path != null) {
                clipartPath = new File(path.getParentFile(), "clipart");
                // A name without a dot makes lastIndexOf return -1, so substring throws and the
                // catch below reports it.
                clipartDir = path.getName().substring(0, path.getName().lastIndexOf("."));
                // The clipart folders are created before saveTemplate because SWF conversion
                // writes into them.
                new File(clipartPath, "original/" + clipartDir).mkdirs();
                new File(clipartPath, "swf/" + clipartDir).mkdirs();
                String name = path.getName().substring(0, path.getName().lastIndexOf("."));

                Page page = ApplicationFrame.getInstance().getActivePage();

                // The template is written before the thumbnails, so a failure there leaves no
                // thumbnails.
                saveTemplate(page, path);

                List<PictureElement> logos = new ArrayList<PictureElement>();

                try {
                    // hide every logo while the thumbnails are rendered
                    for (Element e : getAllElements(page)) {
                        System.err.println("checking: " + e.getName());

                        // Logos are matched by name. An element named logo that is not a
                        // PictureElement throws ClassCastException, and the finally still shows
                        // the logos hidden so far.
                        if ("logo".equals(e.getName())) {
                            PictureElement logo = (PictureElement) e;
                            logo.setVisible(false);
                            logos.add(logo);
                        }
                    }

                    // With template beach.xml this writes thumbnails/beach.jpg beside it, and the
                    // large one below becomes thumbnails/beach-large.jpg.
                    BufferedImage image = page.createThumbnail(SMALL_THUMBNAIL_WIDTH, SMALL_THUMBNAIL_HEIGHT);
                    File dest = new File(path.getParentFile(), "thumbnails" + File.separator + name + ".jpg");
                    dest.getParentFile().mkdirs();
                    writeJPEG(image, dest);

                    image = page.createThumbnail(LARGE_THUMBNAIL_WIDTH, LARGE_THUMBNAIL_HEIGHT);
                    dest = new File(path.getParentFile(), "thumbnails" + File.separator + name + "-large.jpg");
                    dest.getParentFile().mkdirs();
                    writeJPEG(image, dest);
                } finally {
                    for (PictureElement hidden : logos) {
                        hidden.setVisible(true);
                    }
                }
            }
        } catch (Exception e) {
            Util.reportException(e);
        }
    }

    /**
     * Encodes the image with the first JPEG writer ImageIO offers, at explicit quality 0.95. The
     * writer is disposed and the stream closed afterwards.
     */
    private static void writeJPEG(BufferedImage image, File dest) throws IOException {
        ImageWriter writer = null;

        Iterator iter = ImageIO.getImageWritersByFormatName("jpg");

        if (iter.hasNext()) {
            writer = (ImageWriter) iter.next();
        }
        ImageOutputStream ios = ImageIO.createImageOutputStream(dest);

        try {
            writer.setOutput(ios);

            ImageWriteParam iwparam = writer.getDefaultWriteParam();
            iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // float value from 0-1
            iwparam.setCompressionQuality(0.95f);
            writer.write(null, new IIOImage(image, null, null), iwparam);
        } finally {
            writer.dispose();
            ios.close();
        }
    }

    public static String convertImageToSWF(ImageAsset imageAsset) throws IOException {
        String imageName = imageAsset.getName();

        InputStream in = imageAsset.getBestPath().getInputStream();

        // The extension is replaced, and an asset name without a dot makes substring throw before
        // any file is written.
        imageName = imageName.substring(0, imageName.lastIndexOf(".")) + ".swf";
        File dest = new File(clipartPath, "swf/" + clipartDir + "/" + imageName);
        // Each call makes a new class loader over a build folder reached by a relative path from
        // the JAR.
        ClassLoader loader = new URLClassLoader(new URL[] { Util.fileToURL(new File(Util.getSiteBuilderJARPath(), "../../../../../../../merlin/devel/main/build/classes")) });
        try {
            Class converter = loader.loadClass("com.yahoo.publishing.merlinserver.SWFConverter");
            // The converter is found by reflection as convert(BufferedImage, OutputStream) and
            // invoked with a null target, so it must be static.
            Method convert = converter.getMethod("convert", new Class[] { BufferedImage.class, OutputStream.class});
            OutputStream out = new FileOutputStream(dest);
            try {
                convert.invoke(null, new Object[] { ImageIO.read(in), out});
            } finally {
                out.close();
            }
        } catch (Exception e) {
            IOException ioEx = new IOException("could not convert image to SWF format");
            ioEx.initCause(e);
            throw ioEx;
        } finally {
            // The image stream is closed in every case.
            in.close();
        }

        dest = new File(clipartPath, "original/" + clipartDir + "/" + imageAsset.getName());
        // The best path is opened a second time because the conversion consumed the first stream.
        try (InputStream original = imageAsset.getBestPath().getInputStream();
                OutputStream out = new FileOutputStream(dest)) {
            Util.send(original, out);
        }

        return "@merlin/clipart:/" + clipartDir + "/" + imageAsset.getName();
    }

    /**
     * The writer is closed by pageToXML and again here in every case; an error the writer
     * recorded is thrown as an IOException.
     */
    public void saveTemplate(Page page, File path) throws IOException {
        PrintWriter out = new PrintWriter(new FileWriter(path));
        try {
            PageToXMLConverter.convert(page, out, null, true, path);
        } finally {
            out.close();
        }
        // Checked after close, so a failure in the final flush on close is also caught.
        if (out.checkError()) {
            throw new IOException("could not write template " + path);
        }
    }

}
