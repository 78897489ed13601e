package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.RemappedImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * A Picture element can be inserted to a page, and an image asset can be set to the
 * element.
 */
public class PictureElement extends Element implements Linkable {
    public final static Color READING_COLOR = new Color(0x40ff40);
    public final static Color ERROR_COLOR = new Color(0xff4040);

    /** Never show an error for this element */
    public final static int SHOW_ERROR_NEVER = 0;
    /** Show a given error once per reference */
    public final static int SHOW_ERROR_ONCE = 1;
    /** Always show the given error */
    public final static int SHOW_ERROR_ALWAYS = 2;

    /**
     * Upper bound for the automatic size set when an image loads with updateSize; the page's
     * addressable area can lower it further.
     */
    public static final int MAX_INSERT_WIDTH = 600;
    public static final int MAX_INSERT_HEIGHT = 600;
    public static final int LARGE_IMAGE_THRESHOLD = 50000; // 50K

    private static boolean loadImages = true;
    private static boolean loading;
    /**
     * A new String instance rather than an interned literal, so no other code shares this lock
     * object.
     */
    private static final Object loadQueueLock = new String();

    /**
     * Represents one of the image formats we support, looked up by file extension.
     */
    public static class ImageFormat {
        private String name;
        private String[] extensions;
        private ImageFormat outputFormat;
        private boolean resize;

        /**
         * Creates a new image format with no fall-back output format and resize support
         * @param name              the multimedia format name.
         * @param extension         the file extension for this format.
         */
        private ImageFormat(String name, String extension) {
            this(name, extension, null);
        }

        /**
         * Creates a new image format with resizing support.
         * @param name              the multimedia format name.
         * @param extension         the file extension for this format.
         * @param outputFormat      if there is no writer available for this format, use this one
         *                          for output instead (null means this format itself).
         */
        private ImageFormat(String name, String extension, ImageFormat outputFormat) {
            this(name, extension, outputFormat, true);
        }

        /**
         * Creates a new image format.
         * @param name              the multimedia format name.
         * @param extension         the file extension for this format.
         * @param outputFormat      if there is no writer available for this format, use this one
         *                          for output instead (null means this format itself).
         * @param resize            whether or not the format supports resizing.
         */
        private ImageFormat(String name, String extension,
                ImageFormat outputFormat, boolean resize) {
            this(name, new String[]{extension}, outputFormat, resize);
        }

        /**
         * Creates a new image format with no fall-back output format and resize support
         * @param name              the multimedia format name.
         * @param extensions        the file extensions for this format.
         */
        private ImageFormat(String name, String[] extensions) {
            this(name, extensions, null);
        }

        /**
         * Creates a new image format with resizing support.
         * @param name              the multimedia format name.
         * @param extensions        the file extensions for this format.
         * @param outputFormat      if there is no writer available for this format, use this one
         *                          for output instead (null means this format itself).
         */
        private ImageFormat(String name, String[] extensions, ImageFormat outputFormat) {
            this(name, extensions, outputFormat, true);
        }

        /**
         * Creates a new image format.
         * @param name              the multimedia format name.
         * @param extensions        the file extensions for this format.
         * @param outputFormat      if there is no writer available for this format, use this one
         *                          for output instead (null means this format itself).
         * @param resize            whether or not the format supports resizing.
         */
        private ImageFormat(String name, String[] extensions,
                ImageFormat outputFormat, boolean resize) {
            this.name = name;
            this.extensions = extensions;
            // A null fallback means the format writes itself, so getOutputFormat never returns
            // null.
            this.outputFormat = (outputFormat != null) ? outputFormat : this;
            this.resize = resize;
        }

        /**
         * Returns the name of this multimedia format.
         * @return name of multimedia format
         */
        public String getName() {
            return name;
        }

        /**
         * Does this image type allow resizing?
         */
        public boolean allowResize() {
            return resize;
        }

        /**
         * Returns the format to use for output.
         * @return format to use for output
         */
        public ImageFormat getOutputFormat() {
            return outputFormat;
        }

        /**
         * Returns the default extension for this format.
         * @return default file format extension
         */
        public String getDefaultExtension() {
            // The first extension is the default, so the array must not be empty.
            return extensions[0];
        }

        /**
         * Returns the ExtensionFilter for this image format.
         * @return ExtensionFilter for this format
         */
        public ExtensionFilter getFileFilter() {
            return ExtensionFilter.getFilter(getName());
        }

        /**
         * Returns whether the given extension is supported.
         * @return whether the extension belongs to this format
         */
        public boolean isSupportedExtension(String extension) {
            // Only the argument is lowercased, so stored extensions must be lower case to match. A
            // null argument throws NullPointerException.
            extension = extension.toLowerCase();
            for (int i = 0; i < extensions.length; i++) {
                if (extensions[i].equals(extension))
                    return true;
            }
            return false;
        }
    }

    /**
     * JPEG and PNG are declared before the array because other formats use them as fallback output
     * formats, and static fields initialize in textual order.
     */
    public static final ImageFormat JPEG = new ImageFormat("jpeg",
            Util.toStringArray(Util.msg("filter.jpeg.extensions")));
    public static final ImageFormat PNG = new ImageFormat("png",
            Util.toStringArray(Util.msg("filter.png.extensions")));

    public static final ImageFormat SUPPORTED_IMAGE_FORMATS[] = {
        JPEG,                                       // basic format
        PNG,                                        // basic format
        new ImageFormat("gif",                      // gif, not resizable
            Util.toStringArray(Util.msg("filter.gif.extensions")), null, false),
        new ImageFormat("jpeg2000",                 // jpeg2000
            Util.toStringArray(Util.msg("filter.jpeg2000.extensions")), JPEG),
        new ImageFormat("bmp",                      // windows bitmap
            Util.toStringArray(Util.msg("filter.bmp.extensions")), PNG), // fallback to png
        new ImageFormat("wbmp",                     // wireless bitmap
            Util.toStringArray(Util.msg("filter.wbmp.extensions"))),
        new ImageFormat("tiff",                     // tiff
            Util.toStringArray(Util.msg("filter.tiff.extensions")), PNG) // fallback to png
    };

    /**
     * A distinct instance created with new, not the interned literal, so the lock is not shared
     * with other code.
     */
    private final static Object errorLock = new String("error");
    private static final List<PictureElement> loadQueue = new ArrayList<PictureElement>();

    private static Thread loadThread;

    /**
     * The single worker that loads images one at a time. It takes the oldest queued element and
     * holds loadQueueLock while loading it. If loadImage set loading, a finish task was posted to
     * the event thread, and the worker waits until that task notifies, so at most one result is
     * pending at a time. The finish task notifies under the same lock, which it can only take once
     * the worker is waiting, so the notify cannot come before the wait. The loop never exits:
     * interrupts are ignored, and any Throwable from a load is reported before the next element is
     * taken.
     */
    private static Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            while (true) {
                PictureElement element;
                synchronized (loadQueue) {
                    while (loadQueue.size() == 0) {
                        try {
                            loadQueue.wait();
                        } catch (InterruptedException e) {
                            /* ignore */
                        }
                    }
                    element = loadQueue.remove(0);
                }
                try {
                    synchronized (loadQueueLock) {
                        // Reset for each element. It stays false when loadImage returns early or
                        // fails, so the worker does not wait for a finish task that was never
                        // posted.
                        loading = false;
                        element.loadImageIfNecessary();
                        if (loading) {
                            loadQueueLock.wait();
                        }
                    }
                } catch (Throwable e) {
                    Util.reportException(e);
                }
            }
        }
    };

    private boolean updateSize;
    private int showError;
    private Component errorParent;

    /**
     * volatile because the worker thread and the event thread both read and write it.
     */
    private volatile boolean imageDirty;     // Marks if we need to (re)load the image
    private ImageAsset imageAsset;           // for the image
    private WeakReference<Image> image;      // the reference to the actual image for displaying
    private Image imageStrongRef;            // the strong ref to the image when we're visible
    private Dimension imageSize = new Dimension(0, 0);

    /**
    *   Link information for this picture element
    */
    protected Link link;

    /**
    *   Alternate text for this picture element
    */
    private String altText;
    private ImageAsset mouseOverImageAsset;
    Rectangle originalBounds;
    float aspectRatio = Float.NaN;

    /** Creates new PictureElement */
    public PictureElement() {
        setDefaultOpaque(false);
        setToolTipText(Util.msg("picture.tooltip"));
        setSize(10, 10);

        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent e) {
                // Pins the image again when the element joins a hierarchy; ancestorRemoved
                // releases it so it can be collected.
                if (image != null)
                    imageStrongRef = image.get();
            }
            @Override
            public void ancestorMoved(AncestorEvent e) { }
            @Override
            public void ancestorRemoved(AncestorEvent e) {
                imageStrongRef = null;
            }
        });
    }

    /** Creates new PictureElement with the given image asset. */
    public PictureElement(ImageAsset imageAsset) {
        this();
        setImageAsset(imageAsset, true);
    }

    @Override
    public String getElementType() {
        return "Picture";
    }

    /** Returns the corresponding Image of this element in Java's native format. */
    public Image getImage() {
        // Loads from the asset itself rather than returning the displayed, possibly scaled image;
        // an IOException yields null.
        try {
            return imageAsset != null ? imageAsset.getImage() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Dimension getImageSize() {
        return imageSize;
    }

    /** Returns the image asset of this element. */
    public ImageAsset getImageAsset() {
        return imageAsset;
    }

    public void setImageAsset(ImageAsset imageAsset) {
        setImageAsset(imageAsset, true);
    }

    public void setImageAsset(ImageAsset imageAsset, boolean updateSize) {
        setImageAsset(imageAsset, updateSize, SHOW_ERROR_NEVER);
    }

    public void setImageAsset(ImageAsset imageAsset, boolean updateSize, int showError) {
        setImageAsset(imageAsset, updateSize, showError, Util.getActiveWindow());
    }

    private static Set<ImageAsset> errors = new HashSet<ImageAsset>();

    /**
     * Same as {@link #setImageAsset(ImageAsset, boolean, int)} except displays dialogs relative
     * to the given frame parent.
     */
    public void setImageAsset(ImageAsset imageAsset, boolean updateSize, int showError,
            Component errorParent) {
        // Acts only when the asset really changes: one side is null and the other is not, or both
        // are non-null and not equal. Passing an equal asset keeps the loaded image and the
        // earlier size and error settings. Setting null clears the image and glass pane but leaves
        // imageDirty alone, so nothing gets queued.
        if (((imageAsset == null || this.imageAsset == null) && imageAsset != this.imageAsset)
                || (imageAsset != null && !imageAsset.equals(this.imageAsset))) {
            image = null;
            imageStrongRef = null;
            imageSize = new Dimension(0, 0);
            // This background marks the loading state until the finish task removes the glass
            // pane; ERROR_COLOR replaces it on failure.
            setBackground(READING_COLOR);
            if (imageAsset != null)
                setGlassPaneMessage(Util.msg("picture.loading", new String[]{imageAsset.getDisplayPath()}));
            else
                setGlassPane(null);

            this.imageAsset = imageAsset;
            if (imageAsset != null) {
                setToolTipText(imageAsset.getDisplayPath());
                this.updateSize = updateSize;
                this.showError = showError;
                this.errorParent = errorParent;
                imageDirty = true;
            }
            repaint();
        }
    }

    /**
     * Called from every paint, so painting is what drives loading. An element that is not dirty,
     * has no asset or is not showing is never queued. The same element may be queued more than
     * once; later entries find imageDirty cleared and do nothing. The thread is created lazily,
     * and a new one is made if start fails because the old thread has already run.
     */
    private void queueLoadImage() {
        synchronized (loadQueue) {
            if (imageDirty && imageAsset != null && isShowing()) {
                loadQueue.add(this);
                if (loadThread == null) {
                    loadThread = new Thread(ApplicationFrame.THREAD_GROUP, loadTask,
                            "PictureElement ImageFetcher");
                }
                if (!loadThread.isAlive()) {
                    try {
                        loadThread.start();
                    } catch (IllegalThreadStateException e) {
                        loadThread = new Thread(ApplicationFrame.THREAD_GROUP, loadTask,
                                "PictureElement ImageFetcher");
                        loadThread.start();
                    }
                }
                // Wakes the worker if it is blocked on an empty queue.
                loadQueue.notify();
            }
        }
    }

    /**
     * Returns the image to display at the element size. Assets that are not RelativePathAssets
     * always go through Util.scale. Site assets are returned unchanged when they already have the
     * right size or when their format cannot be resized (gif); drawImage then stretches them at
     * paint time.
     */
    private Image scaleImage(ImageAsset asset, Image image) {
        Dimension size = getElementSize();
        if (!(asset instanceof RelativePathAsset)) {
            // For now, assume all external images need scaling
            return Util.scale(image, size.width, size.height, true);
        }

        // If the image is already the correct size and was able to be loaded, we're done
        if (image.getWidth(null) == size.width && image.getHeight(null) == size.height) {
            return image;
        }

        // For now, only scale site assets if we're in the context of a site.
        if (Site.getActiveSite() == null)
            return Util.scale(image, size.width, size.height, true);

        ImageFormat format = getImageFormatByExtension(Util
                .getExtension(((RelativePathAsset) asset).getLocalPath()).toLowerCase());
        if (format != null && !format.allowResize()) {
            // formats that can't be resized are shown as they are
            return image;
        }

        Image result = Util.scale(image, size.width, size.height, true);
        // Flushes the source only when a distinct scaled BufferedImage was produced and the asset
        // does not keep its image cached.
        if (result != image && result instanceof BufferedImage && !asset.imageIsCached()) {
            // release the uncached source image once a scaled copy exists
            image.flush();
        }

        return result;
    }

    /** Returns whether pic is large enough to be worth trying to show a scaled preview of */
    private boolean isLargeImage(ImageAsset imageAsset) {
        if (imageAsset instanceof LocalAsset) {
            // Get the local file's length, and see if it's worth trying to load the scaled image:
            return ((LocalAsset) imageAsset).getLocalPath().length() > LARGE_IMAGE_THRESHOLD;
        }
        return false;
    }

    private void loadImageIfNecessary() {
        // Rechecked because the element may have changed while it waited in the queue.
        if (imageDirty && isShowing() && loadImages) {
            loadImage(false);
        }
    }

    /**
     * @param       block       whether to wait for the image to load fully
     */
    public void loadImage(boolean block) {
        if (imageAsset != null && !Util.isHeadless()) {
            Page stoppedPage = null;
            try {
                // Cleared before loading so that repaints during the load do not queue this
                // element again. A failed load leaves it cleared, so the element is not retried
                // until something marks it dirty again, such as a resize, removeNotify or a
                // different asset.
                imageDirty = false;
                // Captured so the finish task can discard the result if another asset was set
                // while loading.
                final ImageAsset requestedAsset = imageAsset;
                ImageAsset assetToLoad = imageAsset;

                // set image size based on actual image
                imageSize = assetToLoad.getImageSize();
                Site site = Site.getActiveSite();
                if (site != null) {
                    // Use a cached scaled copy of the image if one exists
                    File scaledFile = site.getScaledImageFile(imageAsset, getElementWidth(),
                            getElementHeight());
                    // A cached scaled copy at the element's current size is used when its file
                    // exists. If the site has no asset for that file, the original is loaded
                    // instead.
                    if (scaledFile != null && scaledFile.exists()) {
                        assetToLoad = (ImageAsset) site.getLocalAsset(scaledFile);
                        if (assetToLoad == null)
                            assetToLoad = imageAsset;
                    }
                }

                Dimension elementSize = getElementSize();
                final Page page = getPage();
                if (updateSize) {
                    Dimension pageSize = null;
                    int pageWidth = 0;
                    int pageHeight = 0;
                    if (page != null) {
                        pageSize = page.getSize();
                        pageWidth = page.getAddressableWidth();
                        pageHeight = page.getAddressableHeight();
                        // Resizing to fit the image is kept out of the undo history; listening
                        // resumes in the finish task after resizeFromCenter, or at once when the
                        // result is discarded or the load fails.
                        page.stopUndoListening();
                        stoppedPage = page;
                    }
                    // resize to actual image size or a max that's viewable
                    if (imageSize.width <= Math.min(MAX_INSERT_WIDTH, pageWidth)
                            && imageSize.height <= Math.min(MAX_INSERT_HEIGHT, pageHeight)) {
                        elementSize.width = imageSize.width;
                        elementSize.height = imageSize.height;
                    } else {
                        Dimension size = Util.computeThumbnailSize(imageSize.width,
                                imageSize.height, Math.min(MAX_INSERT_WIDTH, pageWidth), Math.min(
                                        MAX_INSERT_HEIGHT, pageHeight));
                        elementSize.width = size.width;
                        elementSize.height = size.height;
                    }
                }

                final boolean undoStopped = stoppedPage != null;
                final Image result = assetToLoad.getImage(elementSize.width, elementSize.height);
                if (result == null) {
                    // A null image is handled the same way as a read failure.
                    throw new IOException("null image");
                }

                // Set only after an image was obtained, and under the worker's loadQueueLock,
                // telling the worker to wait for the finish task.
                loading = true;
                Runnable finish = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // skip the result if another asset was set meanwhile
                            if (requestedAsset == PictureElement.this.imageAsset) {
                                // imageDirty is cleared before resizeFromCenter, which marks the
                                // element dirty again. Because updateSize is now false, the next
                                // paint loads once more at the final size without resizing again.
                                if (updateSize) {
                                    updateSize = false;
                                    imageDirty = false;
                                    resizeFromCenter(elementSize.width, elementSize.height);
                                    if (page != null) {
                                        page.startUndoListening();
                                        page.validateElementLocations();
                                    }
                                }
                                Image finalImage = scaleImage(imageAsset, result);
                                PictureElement.this.image = new WeakReference<Image>(finalImage);
                                if (isShowing())
                                    imageStrongRef = finalImage;
                                setGlassPane(null);
                                if (page != null)
                                    page.refreshThumbnail();
                                repaint();
                            } else if (undoStopped) {
                                page.startUndoListening();
                            }
                        } finally {
                            // Releases the worker waiting in loadTask, including when the result
                            // is discarded or throws.
                            synchronized (loadQueueLock) {
                                loadQueueLock.notify();
                            }
                        }
                    }
                };
                if (block)
                    Util.invokeAndWait(finish);
                else
                    SwingUtilities.invokeLater(finish);
            } catch (final IOException e) {
                e.printStackTrace();
                if (stoppedPage != null)
                    stoppedPage.startUndoListening();
                // errors is static, shared by all elements and keyed by asset equality, so
                // SHOW_ERROR_ONCE shows one dialog per asset across all elements. The lock keeps
                // the contains check and the add together.
                synchronized (errorLock) {
                    try {
                        if (isShowing()
                                && errorParent != null
                                && (showError == SHOW_ERROR_ALWAYS || (showError == SHOW_ERROR_ONCE && !errors
                                        .contains(imageAsset)))) {

                            final Page page = getPage();
                            String pageDisplayPath;
                            if (page != null) {
                                pageDisplayPath = page.getTitle();
                                PageAsset pageAsset = page.getPageAsset();
                                if (pageAsset != null && pageAsset.getLocalPath() != null)
                                    pageDisplayPath = pageAsset.getDisplayPath();
                            } else {
                                pageDisplayPath = Util.msg("unknown.page");
                            }
                            final String finalDisplayPath = pageDisplayPath;

                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane
                                            .showMessageDialog(errorParent, Util.msg(
                                                    "picture.error.dialog.referenced", new String[]{imageAsset
                                                            .getDisplayPath(), finalDisplayPath}),
                                                    Util.msg("error"), JOptionPane.WARNING_MESSAGE);
                                }
                            });
                        }
                        // Recorded even when no dialog was shown, so a later SHOW_ERROR_ONCE for
                        // this asset stays silent.
                        errors.add(imageAsset);

                        // now mark the element as failed
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                setBackground(ERROR_COLOR);
                                setGlassPaneMessage(Util.msg("picture.error", new String[]{imageAsset
                                        .getDisplayPath()}));
                                repaint();
                                Page page = getPage();
                                if (page != null)
                                    page.refreshThumbnail();
                            }
                        });
                    } finally {
                        // Cleared after every failure, so later failures of this element show no
                        // dialog until setImageAsset supplies a new parent.
                        errorParent = null;
                    }
                }
            }
        }
    }

    @Override
    public void waitFor() {
        synchronized (loadQueue) {
            loadQueue.remove(this);
        }
        // Drops a queued entry so the load happens here, blocking, instead of on the worker.
        // List.remove drops only the first entry; any others find imageDirty cleared.
        if (imageDirty) {
            loadImage(true);
        }
    }

    /**
     * Returns an instance of ImageFormat for the given extension or null if no instance
     * corresponds to this extension.
     * @param extension any of the valid file format extensions
     * @return the ImageFormat instance of a corresponding file format
     */
    public static ImageFormat getImageFormatByExtension(String extension) {
        extension = extension.toLowerCase();
        // The first format in SUPPORTED_IMAGE_FORMATS that lists the extension wins.
        for (int i = 0; i < SUPPORTED_IMAGE_FORMATS.length; i++) {
            if (SUPPORTED_IMAGE_FORMATS[i].isSupportedExtension(extension)) {
                return SUPPORTED_IMAGE_FORMATS[i];
            }
        }
        return null;
    }

    /** Returns whether an extension is supported or not */
    public static boolean isSupportedExtension(String extension) {
        return getImageFormatByExtension(extension) != null;
    }

    /** Return dependencies contained in this element */
    @Override
    public Asset[] getDependencies(PublishContext context) {
        // A set, so a scaled asset identical to the original is listed only once.
        Set<Asset> result = new HashSet<Asset>();
        if (imageAsset != null) {
            result.add(imageAsset);
            result.add(getScaledImageAsset(context));
        }
        if (link != null && link.getHREF() instanceof AssetHREF)
            result.add(((AssetHREF) link.getHREF()).getAsset());
        if (mouseOverImageAsset != null)
            result.add(mouseOverImageAsset);
        assert Util.allInSite(result);
        return result.toArray(new Asset[result.size()]);
    }

    @Override
    public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc,
            Asset[] renamedDest, Asset[] updated) {
        Set<String> changes = new HashSet<String>();
        List<Asset> deletedList = deleted != null ? Arrays.asList(deleted) : new ArrayList<Asset>();
        Asset linkAsset = link != null && link.getHREF() instanceof AssetHREF ? ((AssetHREF) link
                .getHREF()).getAsset() : null;
        // Requires the element to be on a page.
        String descriptor = getPage().getPageAsset() != null ? getPage().getPageAsset()
                .getDescriptor() : getPage().getPageFileName();
        // Check for any deleted assets
        if (deletedList.contains(imageAsset)) {
            changes.add(Util.msg("update.pictureElement.delete", new String[]{descriptor, imageAsset
                    .getDescriptor()}));
            // A deleted image removes the whole element from its parent.
            getParent().remove(this);
        }

        if (deletedList.contains(mouseOverImageAsset)) {
            changes.add(Util.msg("update.pictureElement.mouseOver.delete", new String[]{descriptor,
                    mouseOverImageAsset.getDescriptor()}));
            setMouseOverImageAsset(null);
        }

        if (deletedList.contains(linkAsset)) {
            changes.add(Util.msg("update.pictureElement.link.delete", new String[]{descriptor, linkAsset
                    .getDescriptor()}));
            setLink(null);
        }

        // Check for any renamed assets.
        if (renamedSrc != null) {
            // renamedSrc and renamedDest are parallel arrays, with renamedDest[i] replacing
            // renamedSrc[i]. Renames match by identity, while deletions above match by equals.
            for (int i = 0; i < renamedSrc.length; ++i) {
                if (renamedSrc[i] == imageAsset && renamedDest[i] instanceof ImageAsset) {
                    changes.add(Util.msg("update.pictureElement.rename", new String[]{descriptor, imageAsset
                            .getDescriptor(), renamedDest[i].getDescriptor()}));
                    // updateSize is false so the element keeps its current size for the renamed
                    // image.
                    setImageAsset((ImageAsset) renamedDest[i], false);
                }

                if (renamedSrc[i] == mouseOverImageAsset && renamedDest[i] instanceof ImageAsset) {
                    changes.add(Util.msg("update.pictureElement.mouseOver.rename", new String[]{descriptor,
                            mouseOverImageAsset.getDescriptor(), renamedDest[i].getDescriptor()}));
                    setMouseOverImageAsset((ImageAsset) renamedDest[i]);
                }

                if (renamedSrc[i] == linkAsset) {
                    changes.add(Util.msg("update.pictureElement.link.rename", new String[]{descriptor, linkAsset
                            .getDescriptor(), renamedDest[i].getDescriptor()}));
                    // Keeps the old link target.
                    setLink(new Link(renamedDest[i].getHREF(), getLink().getTarget()));
                }
            }
        }
        return changes;
    }

    /**
     * Returns the alternate text for the picture element
     * @return The alternate text for the picture element
     */
    public String getAltText() {
        return altText;
    }

    /**
     * Sets the alternate text for the picture element
     * @param altText The alternate text for the picture element
     */
    public void setAltText(String altText) {
        this.altText = altText;
    }

    public ImageAsset getMouseOverImageAsset() {
        return mouseOverImageAsset;
    }

    public void setMouseOverImageAsset(ImageAsset mouseOverImageAsset) {
        this.mouseOverImageAsset = mouseOverImageAsset;
    }

    @Override
    protected void resizeBorderMousePressed(MouseEvent e) {
        super.resizeBorderMousePressed(e);
        originalBounds = getBounds();
        // The ratio is fixed at the start of the drag so that intermediate sizes cannot make it
        // drift. A zero height gives Infinity, or NaN for 0x0, in which case the element resizes
        // freely.
        aspectRatio = (float) getWidth() / getHeight();
    }

    @Override
    protected void resizeBorderMouseReleased(MouseEvent e) {
        super.resizeBorderMouseReleased(e);
        // NaN turns off ratio keeping for later resizes that do not start from the border.
        aspectRatio = Float.NaN;
        updateScaledImage();
    }

    /**
     * Makes all changes necessary to change the size of this element. An element may use the
     * provided center point as it sees fit.
     */
    @Override
    public void resizeFromCenter(int width, int height) {
        super.resizeFromCenter(width, height);
        updateScaledImage();
    }

    public void updateScaledImage() {
        // Make sure we re-scale in paint
        imageDirty = true;
        repaint();
    }

    // Click locations run clockwise: 1 top left, 2 top edge, 3 top right, 4 right edge,
    // 5 bottom right, 6 bottom edge, 7 bottom left, 8 left edge.
    @Override
    protected Rectangle computeActualBounds(int clickLocation, int desiredX, int desiredY,
            int desiredWidth, int desiredHeight) {
        // Edge handles, and drags without a recorded aspect ratio, resize freely. Corner handles
        // keep the ratio captured when the drag began.
        if (Float.isNaN(aspectRatio) || clickLocation == 2
                || clickLocation == 4 || clickLocation == 6
                || clickLocation == 8)
            return super.computeActualBounds(clickLocation, desiredX, desiredY, desiredWidth,
                    desiredHeight);
        Rectangle result = new Rectangle(desiredX, desiredY, desiredWidth, desiredHeight);
        Page page = getPage();
        Insets insets = getInsets();
        if (clickLocation == 1) {
            // Picks the point on the line height = width / aspectRatio that is nearest to the
            // dragged size (least squares). For example, ratio 2 and a drag to 300x100 give width
            // (600 + 100) / 2.5 = 280 and height 140. The casts truncate. For the top-left corner,
            // the bottom-right corner stays fixed.
            result.width = (int) ((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1 / aspectRatio));
            result.height = (int) (result.width / aspectRatio);
            result.x = desiredX + desiredWidth - result.width;
            result.y = desiredY + desiredHeight - result.height;
        } else if (clickLocation == 3) {
            // Top-right corner: the left and bottom edges stay fixed.
            result.width = (int) ((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1 / aspectRatio));
            result.height = (int) (result.width / aspectRatio);
            result.y = desiredY + desiredHeight - result.height;
        } else if (clickLocation == 5) {
            // Bottom-right corner: the top-left corner stays fixed.
            result.width = (int) ((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1 / aspectRatio));
            result.height = (int) (result.width / aspectRatio);
        } else if (clickLocation == 7) {
            // Bottom-left corner: the right and top edges stay fixed.
            result.width = (int) ((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1 / aspectRatio));
            result.height = (int) (result.width / aspectRatio);
            result.x = desiredX + desiredWidth - result.width;
        }

        if (ApplicationFrame.getInstance().isGridEnabled()) {
            int gridDesiredX = result.x;
            int gridDesiredY = result.y;
            int gridDesiredWidth = result.width;
            int gridDesiredHeight = result.height;
            if (clickLocation == 1 || clickLocation == 8
                    || clickLocation == 7)
                gridDesiredX = page.getNearestXGridLine(result.x + insets.left) - insets.left;
            if (clickLocation == 1 || clickLocation == 2
                    || clickLocation == 3)
                gridDesiredY = page.getNearestYGridLine(result.y + insets.top) - insets.top;
            gridDesiredWidth = desiredWidth + desiredX - gridDesiredX;
            if (clickLocation == 3 || clickLocation == 4
                    || clickLocation == 5)
                gridDesiredWidth = page.getNearestXGridLine(result.x + result.width
                        - insets.right)
                        - result.x + insets.right;
            gridDesiredHeight = desiredHeight + desiredY - gridDesiredY;
            if (clickLocation == 7 || clickLocation == 6
                    || clickLocation == 5)
                gridDesiredHeight = page.getNearestYGridLine(result.y + result.height
                        - insets.bottom)
                        - result.y + insets.bottom;

            // which has the best delta, the width or the height?
            if (gridDesiredWidth >= gridDesiredHeight) {
                // snap y to grid
                gridDesiredY = result.y;
                gridDesiredHeight = result.height;
            } else {
                // snap x to grid
                gridDesiredX = result.x;
                gridDesiredWidth = result.width;
            }
            // Only one axis ends up with the grid-snapped values; the other keeps the
            // ratio-preserving position and size from above, so the ratio may not hold exactly
            // after snapping.
            result.width = gridDesiredWidth;
            result.height = gridDesiredHeight;
            result.x = gridDesiredX;
            result.y = gridDesiredY;
        }
        return super.snapToPageBounds(clickLocation, result.x, result.y, result.width, result.height);
    }

    /**
     * Paints a picture element.
     */
    @Override
    public void paintComponent(Graphics g) {
        Rectangle innerBounds = getInnerBounds();

        Image image;
        // The image is held only weakly so it can be reclaimed; imageStrongRef keeps it alive
        // while the element is in a showing hierarchy. If the image was reclaimed, the element is
        // marked dirty and queueLoadImage below reloads it.
        if (this.image == null) {
            image = null;
            imageStrongRef = null;
        } else {
            image = this.image.get();
            if (image == null) {
                imageDirty = true;
                this.image = null;
                imageStrongRef = null;
            }
        }

        if (image != null) {
            try {
                g.drawImage(image, innerBounds.x, innerBounds.y, innerBounds.width,
                        innerBounds.height, this);
                setGlassPane(null);
            } catch (NullPointerException e) {
                System.err.println("PictureElement.paintComponent NPE");
            }
        } else {
            super.paintComponent(g);
        }
        queueLoadImage();
    }

    @Override
    public void setDataFrom(Element src) {
        super.setDataFrom(src);
        PictureElement picture = (PictureElement) src;
        synchronized (picture) {
            // updateSize carries over only if the source has not finished loading. The image
            // reference and imageDirty are copied after setImageAsset, which clears the image when
            // the asset differs, so the copy shows the already loaded image without reloading.
            setImageAsset(picture.imageAsset, picture.imageDirty && picture.updateSize, SHOW_ERROR_NEVER);
            image = picture.image;
            imageDirty = picture.imageDirty;
            setMouseOverImageAsset(picture.getMouseOverImageAsset());
            setAltText(picture.getAltText());
            Link link = picture.getLink();
            setLink(link != null ? (Link) link.clone() : null);
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Dropping the image and marking the element dirty means that re-adding it reloads the
        // image on its first paint.
        imageDirty = true;
        image = null;
        imageStrongRef = null;
    }

    @Override
    protected PropertiesTab createGeneralTab() {
        // These names match the ids used in the layout below and this class's get/set pairs.
        final PropertySet properties = new ReflectivePropertySet(this, "imageAsset",
                "mouseOverImageAsset", "altText", "link");
        final XMLLayout result = XMLLayout.parse("<table><row><cell><label labelFor='imageAsset'>"
                + Util.msg("picture.properties.dialog.imageAsset")
                + "</label></cell>"
                + "<cell><imageChooser id='imageAsset' required='yes'/></cell></row>"
                + "<row><cell><label labelFor='altText'>"
                + Util.msg("picture.properties.dialog.alt.text") + "</label></cell>"
                + "<cell><textField id='altText'/></cell></row>"
                + "<row><cell><label labelFor='mouseOverImageAsset'>"
                + Util.msg("picture.properties.dialog.mouseOverImageAsset") + "</label></cell>"
                + "<cell><imageChooser id='mouseOverImageAsset'/></cell></row>"
                + "<row><cell insets='12, 0, 3, 0'><linkChooser id='link' hrefLabel='"
                + Util.msg("link.dialog.link.type.label") + "' " + "targetLabel='"
                + Util.msg("link.dialog.target") + "'/></cell></row>" + "</table>", properties);
        return new PropertiesTab(Util.msg("general.tab.name"), result) {
            @Override
            public boolean apply() {
                // An invalid layout keeps the dialog on this tab and leaves the properties
                // unapplied. Valid changes go to the page's undo manager as one edit.
                if (!result.isValid()) {
                    showTab();
                    return false;
                }
                PictureElement.this.getPage().getUndoManager().addEdit(
                        Util.applyUndoableProperties(result.getValues(), properties));
                return true;
            }
        };
    }

    @Override
    protected String getPropertiesHelpTopic() {
        return "context.picture.dialog";
    }

    /** Returns the link of this picture element, or null if it has none. */
    public Link getLink() {
        return link;
    }

    /** Sets the new link to this picture element. */
    public void setLink(Link link) {
        this.link = link;
    }

    protected String getPopupMenuKey() {
        return "menu.context.picture.actions";
    }

    /**
     * Returns null when there is no asset or the inner bounds are empty. On IOException it falls
     * back to the unscaled asset, so the published page still references an image.
     */
    public ImageAsset getScaledImageAsset(PublishContext context) {
        Rectangle bounds = getInnerBounds();
        if (imageAsset != null && bounds.width > 0 && bounds.height > 0) {
            try {
                return context.getScaledImage(imageAsset, bounds.width, bounds.height);
            } catch (IOException e) {
                Util.reportException(e);
                return imageAsset;
            }
        } else {
            return null;
        }
    }

    /** Serializes this element into HTML. */
    @Override
    public void publish(PublishContext context, PrintWriter out) {
        if (getHtmlBefore() != null && getHtmlBefore().length() > 0) {
            out.print("<!--$begin htmlBefore$-->");
            out.print(getHtmlBefore());
            out.print("<!--$end htmlBefore$-->");
        }

        if (getHtmlInside() != null && getHtmlInside().length() > 0) {
            out.print("<!--$htmlInside ");
            out.print(getHtmlInside());
            out.print("$-->");
        }

        if (getName() != null) {
            out.print("<!--$name " + getName() + "$" + "-->");
        }

        ImageAsset scaledImageAsset = imageAsset != null ? getScaledImageAsset(context) : null;
        String imageURL = scaledImageAsset != null ? scaledImageAsset.getHREF().getLinkString(
                context) : null;
        // The name lets the rollover script find this img in document.images; the context's unique
        // id keeps names distinct on the page.
        String imageName = mouseOverImageAsset != null ? "i" + context.getUniqueID(this) : null;
        String linkString = null;
        if (link != null) {
            linkString = link.getHREF().getLinkString(context);
        } else if (mouseOverImageAsset != null) {
            // A rollover without a link still needs an anchor to carry the mouse handlers; this
            // href does nothing when followed.
            linkString = "javascript:void(0)";
        }

        if (linkString != null) {
            out.print("<a href=\"" + linkString + "\"");
            if (link != null && link.getTarget() != null)
                out.print(" target=\"" + link.getTarget() + "\"");
            // window.status is cleared only for the placeholder href, and onMouseOut restores the
            // published image URL.
            if (mouseOverImageAsset != null) {
                out.print(" onMouseOver=\""
                        + (!linkString.equals("javascript:void(0)") ? "" : "window.status=''; ")
                        + "document.images['" + imageName + "'].src='"
                        + mouseOverImageAsset.getHREF().getLinkString(context)
                        + "'; return true;\"  onMouseOut=\"document.images['" + imageName
                        + "'].src='" + imageURL + "'\"");
            }
            out.print(">");
        }

        // Add an editing comment that holds the original asset ID when a scaled or remapped
        // image is published, so references can be updated on the next load.
        if (imageAsset != scaledImageAsset || imageAsset instanceof RemappedImageAsset)
            out.print("<!--$img " + imageAsset.getAssetID() + "" + "$" + "-->");

        if (mouseOverImageAsset != null)
            out.print("<!--$mouseOver " + mouseOverImageAsset.getAssetID() + "" + "$" + "-->");

        Rectangle bounds = getInnerBounds();
        if (imageURL != null) {
            out.print("<img src=\"" + imageURL + "\" width=\"" + bounds.width + "\" height=\""
                    + bounds.height + "\"");
        } else {
            // Without an image URL, the attributes are written inside an HTML comment that is
            // closed by "$-->" below, so no img tag is published.
            out.print("<!--$emptyImg width=\"" + bounds.width + "\" height=\"" + bounds.height
                    + "\"");
        }
        // Suppresses the border that browsers draw around linked images.
        if (linkString != null)
            out.print(" border=\"0\"");
        if (altText != null)
            out.print(" alt=\"" + altText + "\"");
        if (imageName != null)
            out.print(" name=\"" + imageName + "\"");
        if (getHtmlInside() != null && getHtmlInside().length() > 0) {
            out.print(' ');
            // Angle brackets in htmlInside are replaced by entities so they do not end the img tag
            // or the $emptyImg comment early.
            out.print(Util.changestr("<", Util.changestr(">", getHtmlInside(), "&gt;"), "&lt;"));
        }
        if (imageURL != null) {
            out.print(">");
        } else {
            out.print("$-->");
        }

        if (linkString != null) {
            out.print("</a>");
        }

        if (getName() != null) {
            out.print("<!--$end name$-->");
        }

        if (getHtmlAfter() != null && getHtmlAfter().length() > 0) {
            out.print("<!--$begin htmlAfter$-->");
            out.print(getHtmlAfter());
            out.print("<!--$end htmlAfter$-->");
        }
    }

    /**
     * Sets whether image loading should be enabled or not
     * @param loadImages Whether images should be loaded or not
     */
    public static void setImageLoadingEnabled(boolean loadImages) {
        PictureElement.loadImages = loadImages;
    }

    /**
     * Returns whether image loading is enabled or not
     * @return Whether images are loaded or not
     */
    public static boolean isImageLoadingEnabled() {
        return loadImages;
    }
}
