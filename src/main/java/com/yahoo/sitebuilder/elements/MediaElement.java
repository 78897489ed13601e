/*
 * Represents an embedded audio or video clip on a page. It holds a MediaAsset, a MediaPlayer and
 * playback flags, shows an icon and the asset's name in the editor, and on publish writes a marker
 * comment followed by the player's HTML. The media type, AUDIO or VIDEO, drives the default size,
 * icon, names and dialog contents, and decides whether corner resizing keeps the aspect ratio. The
 * static MediaFormat tables classify file extensions: configureMediaType uses them to pick a type,
 * and displayAmbiguousDialog lets the user choose when it cannot. The properties tab checks the
 * chosen asset against the current type before applying values through the page's undo manager.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AssetChooser;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.media.MediaPlayer;
import com.yahoo.sitebuilder.media.QuickTimePlayer;
import com.yahoo.sitebuilder.media.RealMediaPlayer;
import com.yahoo.sitebuilder.media.WindowMediaPlayer;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class MediaElement extends Element {

    /**
     * Type codes stored in mediaType and published as the type attribute; every branch below tests
     * only for AUDIO, so any other value is handled as video.
     */
    public static final int AUDIO = 0;

    public static final int VIDEO = 1;

    /**
     * Default element sizes, applied by init (audio size) and again by every setMediaType call.
     */
    public static final int DEFAULT_AUDIO_WIDTH = 240;

    public static final int DEFAULT_AUDIO_HEIGHT = 42;

    public static final int DEFAULT_VIDEO_WIDTH = 320;

    public static final int DEFAULT_VIDEO_HEIGHT = 240;

    public static final Color READING_COLOR = new Color(64, 255, 64);

    public static final Color ERROR_COLOR = new Color(255, 64, 64);

    /**
     * Modes for the showError argument of setMediaAsset, which only stores the value with
     * errorParent; the shorter overloads pass SHOW_ERROR_NEVER.
     */
    public static final int SHOW_ERROR_NEVER = 0;
    public static final int SHOW_ERROR_ONCE = 1;
    public static final int SHOW_ERROR_ALWAYS = 2;

    /**
     * A named set of file extensions with a resize flag; the name also keys the file filter
     * lookup, and the first extension counts as the default.
     */
    public static class MediaFormat {

        private String name;

        private String[] extensions;

        private boolean resize;

        /**
         * The shorter constructors default resize to true, and every shared format below uses the
         * (name, String[]) form, so all of them allow resizing.
         */
        private MediaFormat(String name, String extension) {
            this(name, extension, true);
        }

        private MediaFormat(String name, String extension, boolean resize) {
            this(name, new String[] { extension }, resize);
        }

        private MediaFormat(String name, String[] extensions) {
            this(name, extensions, true);
        }

        private MediaFormat(String name, String[] extensions, boolean resize) {
            this.name = name;
            this.extensions = extensions;
            this.resize = resize;
        }

        public String getName() {
            return name;
        }

        public boolean allowResize() {
            return resize;
        }

        /**
         * Throws ArrayIndexOutOfBoundsException if the format was built with an empty extension
         * array.
         */
        public String getDefaultExtension() {
            return extensions[0];
        }

        public ExtensionFilter getFileFilter() {
            // Looks the filter up by format name, for example "real.audio", not by the extension
            // list.
            return ExtensionFilter.getFilter(getName());
        }

        /**
         * The argument is lowered before an exact equals test, so only extensions stored in lower
         * case can ever match; for example "WMV" and "wmv" behave alike. A null argument throws
         * NullPointerException.
         */
        public boolean isSupportedExtension(String extension) {
            extension = extension.toLowerCase();

            for (int i = 0; i < extensions.length; i++) {
                if (extensions[i].equals(extension)) {
                    return true;
                }
            }

            return false;
        }

    }

    /**
     * Extension lists come from message resources through Util.toStringArray, so which extensions
     * each format accepts is set outside this class.
     */
    public static final MediaFormat REAL_AUDIO = new MediaFormat(
        "real.audio", Util.toStringArray(Util.msg("filter.real.audio.extensions")));

    public static final MediaFormat WINDOW_AUDIO = new MediaFormat(
        "window.audio", Util.toStringArray(Util.msg("filter.window.audio.extensions")));

    public static final MediaFormat REAL_VIDEO = new MediaFormat(
        "real.video", Util.toStringArray(Util.msg("filter.real.video.extensions")));

    public static final MediaFormat WINDOW_VIDEO = new MediaFormat(
        "window.video", Util.toStringArray(Util.msg("filter.window.video.extensions")));

    public static final MediaFormat QUICKTIME_VIDEO = new MediaFormat(
        "quicktime.video", Util.toStringArray(Util.msg("filter.quicktime.video.extensions")));

    /**
     * The order of this array decides the result of getMediaFormatByExtension: the first matching
     * format wins. Video formats come before audio formats, so an extension listed in both
     * resolves to a video format.
     */
    public static final MediaFormat[] SUPPORTED_AUDIO_FORMATS = { WINDOW_AUDIO, REAL_AUDIO };

    public static final MediaFormat[] SUPPORTED_VIDEO_FORMATS = { WINDOW_VIDEO, REAL_VIDEO, QUICKTIME_VIDEO };

    public static final MediaFormat[] SUPPORTED_MEDIA_FORMATS = { WINDOW_VIDEO, REAL_VIDEO, QUICKTIME_VIDEO,
            WINDOW_AUDIO, REAL_AUDIO };

    /**
     * Recorded by setMediaAsset and copied by setDataFrom; within this class it is only stored.
     */
    private boolean updateSize;

    /**
     * Stored together with errorParent, and only when a non-null asset is set; a null asset leaves
     * the previous values in place.
     */
    private int showError;

    private Component errorParent;

    private MediaAsset mediaAsset;

    /**
     * Replaced with a fresh 0x0 Dimension every time the asset changes.
     */
    private Dimension mediaSize = new Dimension(0, 0);

    /**
     * Bounds captured when a resize drag starts.
     */
    Rectangle originalBounds;

    /**
     * NaN means no resize drag is in progress. It is set on mouse press and reset on release, and
     * computeActualBounds keeps the ratio only while it is a number.
     */
    float aspectRatio = Float.NaN;

    private boolean loop = false;

    private boolean autoStart = true;

    private boolean showControls = true;

    /**
     * publish calls getClass on this player, so it must be non-null before publishing; the
     * no-argument constructor leaves it null.
     */
    private MediaPlayer mediaPlayer;

    private int mediaType = AUDIO;

    /**
     * Wrapping text area that shows the asset's name beside the icon; MediaLayout positions it,
     * the icon label and the glass pane.
     */
    private JTextArea label;

    private JLabel iconLabel;

    private JPanel glassPane;

    public MediaElement() {
        // init must run first because it installs the layout and child components that
        // updateDisplay writes to.
        init();
        setDefaultOpaque(false);
    }

    public MediaElement(MediaAsset mediaAsset, MediaPlayer mediaPlayer) {
        init();
        // The player is set before the asset; setMediaAsset with updateSize true records that flag
        // as well.
        setMediaPlayer(mediaPlayer);
        setMediaAsset(mediaAsset, true);
    }

    private void init() {
        // The layout is installed before the children are added, and the element starts at the
        // audio default size whatever type is set later.
        setLayout(new MediaLayout());

        iconLabel = new JLabel();
        add(iconLabel);

        label = new JTextArea();
        label.setLineWrap(true);
        label.setFont(UIManager.getFont("Label.font"));
        add(label);

        glassPane = new JPanel();
        glassPane.setOpaque(false);
        // A transparent panel is used as the element's glass pane; MediaLayout stretches it over
        // the inner bounds.
        setGlassPane(glassPane);

        setElementSize(DEFAULT_AUDIO_WIDTH, DEFAULT_AUDIO_HEIGHT);
    }

    @Override
    public String getElementType() {
        return "Media";
    }

    @Override
    public String getDisplayName() {
        // The prefix comes from the message resources, and " Media" is appended in code.
        if (getMediaType() == AUDIO) {
            return Util.msg("media.properties.dialog.audio") + " Media";
        } else {
            return Util.msg("media.properties.dialog.video") + " Media";
        }
    }

    public Dimension getMediaSize() {
        // Returns the live field, not a copy, so a caller that changes it changes this element's
        // stored size.
        return mediaSize;
    }

    public MediaAsset getMediaAsset() {
        return mediaAsset;
    }

    public void setMediaAsset(MediaAsset mediaAsset) {
        setMediaAsset(mediaAsset, true);
    }

    public void setMediaAsset(MediaAsset mediaAsset, boolean updateSize) {
        setMediaAsset(mediaAsset, updateSize, SHOW_ERROR_NEVER);
    }

    public void setMediaAsset(MediaAsset mediaAsset, boolean updateSize, int showError) {
        setMediaAsset(mediaAsset, updateSize, showError, ApplicationFrame.getInstance());
    }

    /**
     * Synchronized so that setDataFrom, which locks the source element while reading its asset and
     * updateSize, sees a consistent pair.
     */
    public synchronized void setMediaAsset(MediaAsset mediaAsset, boolean updateSize, int showError,
    		Component errorParent) {
        // Decide if we should update.  If the 2 assets are the same object we don't update.  If they are unequal, updating
        // is inevitable.
        if ((mediaAsset == null || this.mediaAsset == null) && mediaAsset != this.mediaAsset
        		|| (mediaAsset != null && !mediaAsset.equals(this.mediaAsset))) {
            // The update runs when exactly one of the two assets is null, or when the new asset is
            // non-null and not equal to the current one. For example, null replacing null does
            // nothing, null replacing an asset clears it, and an equal but distinct asset object
            // leaves the current one in place.
            this.mediaAsset = mediaAsset;
            // The cached media size is cleared because it described the previous asset.
            this.mediaSize = new Dimension(0, 0);
            // Update the icon
            updateDisplay();
            // Clearing the asset leaves the old tooltip and stored error settings unchanged.
            if (mediaAsset != null) {
                setToolTipText(mediaAsset.getDisplayPath());
                this.updateSize = updateSize;
                this.showError = showError;
                this.errorParent = errorParent;
            }
            // Repaint whether or not we had an object
            repaint();
        }
    }

    /**
     * @return Returns the mediaPlayer.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * @param mediaPlayer The mediaPlayer to set.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * @return Returns the mediaType.
     */
    public int getMediaType() {
        return mediaType;
    }

    /**
     * @param mediaType The mediaType to set.
     */
    public void setMediaType(int mediaType) {
        // Every call resets the element to that type's default size, even if the type does not
        // change. Callers that must keep a size, such as setDataFrom, set it again afterwards.
        this.mediaType = mediaType;
        if (mediaType == AUDIO) {
            setElementSize(DEFAULT_AUDIO_WIDTH, DEFAULT_AUDIO_HEIGHT);
        } else {
            setElementSize(DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT);
        }
        updateDisplay();
    }

    @Override
    public Icon getDisplayIcon() {
        if (getMediaType() == AUDIO) {
            return Util.getIcon(Util.msg("audio.icon"), "addons");
        } else {
            return Util.getIcon(Util.msg("video.icon"), "addons");
        }
    }

    /**
     * Refreshes the icon, asset-name text and element label as a single step through
     * Util.invokeAndWait. The display name and icon both depend on mediaType, so the method runs
     * after type changes as well as asset changes.
     */
    private void updateDisplay() {
        Util.invokeAndWait(new Runnable() {

            public void run() {
                iconLabel.setIcon(getDisplayIcon());
                if (getMediaAsset() != null) {
                    label.setText(getMediaAsset().getName());
                } else {
                    label.setText(null);
                }
                setLabel(getDisplayName());
                repaint();
            }

        });
    }

    /**
     * Lowercases before the loop, so a null extension throws NullPointerException. The first
     * format in SUPPORTED_MEDIA_FORMATS that lists the extension is returned, or null if none
     * does.
     */
    public static MediaFormat getMediaFormatByExtension(String extension) {
        extension = extension.toLowerCase();

        for (int i = 0; i < SUPPORTED_MEDIA_FORMATS.length; i++) {
            if (SUPPORTED_MEDIA_FORMATS[i].isSupportedExtension(extension)) {
                return SUPPORTED_MEDIA_FORMATS[i];
            }
        }

        return null;
    }

    public static boolean isSupportedExtension(String extension) {
        return getMediaFormatByExtension(extension) != null;
    }

    /**
     * Unlike the public single-argument isSupportedExtension, this helper returns false for a null
     * extension instead of throwing.
     */
    private static boolean isSupportedExtension(String extension, MediaFormat[] format) {
        if (extension == null) {
            return false;
        }

        extension = extension.toLowerCase();

        for (int i = 0; i < format.length; i++) {
            if (format[i].isSupportedExtension(extension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests only the audio formats, so an extension listed for both audio and video passes both
     * this check and isSupportedVideoExtension.
     */
    public static boolean isSupportedAudioExtension(String extension) {
        return isSupportedExtension(extension, SUPPORTED_AUDIO_FORMATS);
    }

    public static boolean isSupportedVideoExtension(String extension) {
        return isSupportedExtension(extension, SUPPORTED_VIDEO_FORMATS);
    }

    @Override
	public Asset[] getDependencies(PublishContext pc) {
        // Holds at most one asset: the current media asset, if any.
        Set<Asset> result = new HashSet<Asset>();
        if (mediaAsset != null) {
            result.add(mediaAsset);
        }
        return result.toArray(new Asset[result.size()]);
    }

    @Override
    public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated) {
        Set<String> changes = new HashSet<String>();
        List<Asset> deletedList = deleted != null ? Arrays.asList(deleted) : new ArrayList<Asset>();
        // Uses the page asset's descriptor when the page has one, otherwise its file name.
        String descriptor = (getPage().getPageAsset() != null ? getPage().getPageAsset().getDescriptor() : getPage().getPageFileName());
        if (deletedList.contains(mediaAsset)) {
            changes.add(Util.msg("update.mediaElement.delete", new String[] {descriptor, mediaAsset.getDescriptor()}));
            // After removal from its parent, the method still runs the rename loop below.
            getParent().remove(this);
        }
        if (renamedSrc != null) {
            for (int i = 0; i < renamedSrc.length; i++) {
                // The match is by identity, so an equal but distinct asset in renamedSrc is
                // ignored, and a rename target that is not a MediaAsset is skipped.
                if (renamedSrc[i] == mediaAsset && renamedDest[i] instanceof MediaAsset) {
                    changes.add(Util.msg("update.mediaElement.rename", new String[] {descriptor, mediaAsset.getDescriptor(), renamedDest[i].getDescriptor()}));
                    // updateSize is false here so that the renamed asset does not change the
                    // element's size.
                    setMediaAsset((MediaAsset) renamedDest[i], false);
                }
            }
        }
        return changes;
    }
    
    /**
     * @return Returns the autoStart.
     */
    public boolean isAutoStart() {
        return autoStart;
    }

    /**
     * @param autoStart The autoStart to set.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * @return Returns the loop.
     */
    public boolean isLoop() {
        return loop;
    }

    /**
     * @param loop The loop to set.
     */
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * @return Returns the showControls.
     */
    public boolean isShowControls() {
        return showControls;
    }

    /**
     * @param showControls The showControls to set.
     */
    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
    }

    @Override
    protected void resizeBorderMousePressed(MouseEvent e) {
        super.resizeBorderMousePressed(e);
        // The ratio is taken from the current size when the drag starts; for example 320x240 gives
        // about 1.333.
        this.originalBounds = getBounds();
        this.aspectRatio = getWidth() / (float) getHeight();
    }

    @Override
    protected void resizeBorderMouseReleased(MouseEvent e) {
        super.resizeBorderMouseReleased(e);
        // Clearing the ratio makes later calls to computeActualBounds outside a drag fall back to
        // unconstrained resizing.
        aspectRatio = Float.NaN;
        repaint();
    }

    @Override
    public void resizeFromCenter(int newWidth, int newHeight) {
        super.resizeFromCenter(newWidth, newHeight);
        repaint();
    }

    @Override
    protected Rectangle computeActualBounds(int clickLocation, int desiredX, int desiredY, int desiredWidth,
            int desiredHeight) {

        // Audio elements resize freely. Video elements keep the ratio only for corner drags made
        // while a drag ratio is set.
        if (getMediaType() == AUDIO) {
            return super.computeActualBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight);
        }

        // Click locations: 1 NW, 2 N, 3 NE, 4 E, 5 SE, 6 S, 7 SW, 8 W; only corner drags keep the aspect ratio.
        if (Float.isNaN(aspectRatio)
                || (clickLocation == 2 || clickLocation == 4 || clickLocation == 6 || clickLocation == 8)) {
            return super.computeActualBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight);
        }

        // Starts from the requested rectangle; each corner branch below replaces the width and
        // height with the closest size on the aspect-ratio line.
        Rectangle result = new Rectangle(desiredX, desiredY, desiredWidth, desiredHeight);

        Page page = getPage();
        // This element's insets, used to align its inner area to the grid.
        Insets insets = getInsets();

        if (clickLocation == 1) {
            // Projects the requested (width, height) onto the line height = width / ratio, which
            // is the least-squares nearest size with that ratio. For example, with ratio 4/3 and a
            // requested 400x240: (1.333*400 + 240) / (1.333 + 0.75) gives about 371, and the
            // height is 371 / 1.333, about 278. Casting to int truncates both values.
            result.width = (int) ((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1 / aspectRatio));
            result.height = (int) (result.width / aspectRatio);

            // For the NW handle, x and y move so that the right and bottom edges stay where the
            // requested rectangle put them.
            result.x = desiredX + desiredWidth - result.width;

            result.y = desiredY + desiredHeight - result.height;
        }

        else if (clickLocation == 3) {
            result.width = (int) ((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1 / aspectRatio));
            result.height = (int) (result.width / aspectRatio);

            // For the NE handle only y moves, keeping the bottom edge fixed; x stays at the
            // requested value.
            result.y = desiredY + desiredHeight - result.height;
        }

        else if (clickLocation == 5) {
            // For the SE handle the top-left corner stays at the requested position.
            result.width = (int) ((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1 / aspectRatio));
            result.height = (int) (result.width / aspectRatio);
        }

        else if (clickLocation == 7) {
            result.width = (int) ((aspectRatio * desiredWidth + desiredHeight) / (aspectRatio + 1 / aspectRatio));
            result.height = (int) (result.width / aspectRatio);

            // For the SW handle only x moves, keeping the right edge fixed.
            result.x = desiredX + desiredWidth - result.width;
        }

        if (ApplicationFrame.getInstance().isGridEnabled()) {
            int gridDesiredX = result.x;
            int gridDesiredY = result.y;
            int gridDesiredWidth = result.width;
            int gridDesiredHeight = result.height;

            if (clickLocation == 1 || clickLocation == 8 || clickLocation == 7) {
                // Snaps the inner edge rather than the outer one: the inset is added before
                // snapping and removed afterwards.
                gridDesiredX = page.getNearestXGridLine(result.x + insets.left) - insets.left;
            }
            if (clickLocation == 1 || clickLocation == 2 || clickLocation == 3) {
                gridDesiredY = page.getNearestYGridLine(result.y + insets.top) - insets.top;
            }
            // By default the width keeps the requested right edge after x is snapped; right-side
            // handles instead snap the right edge itself.
            gridDesiredWidth = desiredWidth + desiredX - gridDesiredX;
            if (clickLocation == 3 || clickLocation == 4 || clickLocation == 5) {
                gridDesiredWidth = page.getNearestXGridLine(result.x + result.width - insets.right) - result.x
                        + insets.right;
            }
            gridDesiredHeight = desiredHeight + desiredY - gridDesiredY;
            if (clickLocation == 7 || clickLocation == 6 || clickLocation == 5) {
                gridDesiredHeight = page.getNearestYGridLine(result.y + result.height - insets.bottom) - result.y
                        + insets.bottom;
            }

            // Only one axis keeps its grid snap. If the snapped width is at least the snapped
            // height, y and height go back to the ratio-preserving values; otherwise x and width
            // do, so that one dimension stays on the ratio line.
            if (gridDesiredWidth >= gridDesiredHeight) {
                gridDesiredY = result.y;
                gridDesiredHeight = result.height;
            } else {
                gridDesiredX = result.x;
                gridDesiredWidth = result.width;
            }
            result.width = gridDesiredWidth;
            result.height = gridDesiredHeight;
            result.x = gridDesiredX;
            result.y = gridDesiredY;
        }

        // All paths, with or without the grid, end with the page-bounds adjustment for the same
        // click location.
        return super.snapToPageBounds(clickLocation, result.x, result.y, result.width, result.height);
    }

    /**
     * Requires the asset to be a RelativePathAsset; any other MediaAsset type causes a
     * ClassCastException. Returns null when there is no asset or the extension matches no format.
     */
    private MediaFormat getMediaFormat() {
        MediaFormat format = null;

        if (mediaAsset != null) {
            format = getMediaFormatByExtension(Util.getExtension(
            		((RelativePathAsset) mediaAsset).getLocalPath()).toLowerCase());
        }

        return format;
    }

    private MediaFormat getMediaFormat(MediaAsset asset) {
        return getMediaFormatByExtension(Util.getExtension(((RelativePathAsset) asset).getLocalPath())
                .toLowerCase());
    }

    @Override
    public void setDataFrom(Element src) {
        super.setDataFrom(src);
        MediaElement m = (MediaElement) src;

        setMediaPlayer(m.getMediaPlayer());
        // Locks the source so that its asset and updateSize are read together, matching the
        // synchronized setMediaAsset.
        synchronized (m) {
            // Passing SHOW_ERROR_NEVER means the copy's showError value is never carried over from
            // the source.
            setMediaAsset(m.mediaAsset, m.updateSize, SHOW_ERROR_NEVER);
        }
        setLoop(m.isLoop());
        setAutoStart(m.isAutoStart());
        setShowControls(m.isShowControls());
        // setMediaType resets the size to the type default, so the source's size must be copied
        // afterwards, as the next line does.
        setMediaType(m.getMediaType());
        setElementSize(m.getElementSize());
    }

    @Override
    public void publish(PublishContext pc, PrintWriter out) {
        Dimension dim = getElementSize();

        // Writes a single marker comment listing the asset ID (empty with no asset), flags, size,
        // player class name and type code; getMediaPlayer must be non-null here.
        out.println("<!--$media asset=\"" + (mediaAsset != null ? mediaAsset.getAssetID() : "") + "\" autoStart=\""
                + isAutoStart() + "\" loop=\"" + isLoop() + "\" showControls=\"" + isShowControls() + "\" height=\""
                + dim.height + "\" width=\"" + dim.width + "\" mediaPlayer=\"" + getMediaPlayer().getClass().getName()
                + "\" type=\"" + getMediaType() + "\"" + "$" + "-->");

        // Player HTML is emitted only when an asset is set, and it is wrapped in begin/end exclude
        // markers; the end marker is printed without a newline.
        if (mediaAsset != null) {
            out.println("<!--$begin exclude$-->");
            mediaPlayer.publishMediaHTML(pc, out, this);
            out.print("<!--$end exclude$-->");
        }
    }

    @Override
    protected PropertiesTab createGeneralTab() {

        // These property names must match the component ids in the layout below, because the
        // reflective set reads and writes the element through them.
        PropertySet properties = new ReflectivePropertySet(this, "mediaAsset", "showControls", "autoStart", "loop",
                "mediaPlayer", "mediaType");

        final XMLLayout result = XMLLayout
                .parse(
                        // general panel
                        "<table>" +
                        // file panel
                        "  <row>" + "    <cell fill='horizontal'>" + "      <table title='"
                                + Util.msg("media.properties.dialog.file.title") + "'>" + "        <row>"
                                + "          <cell>" + "            <label labelFor='mediaAsset'>"
                                + Util.msg("media.properties.dialog.mediaAsset") + "</label>" + "          </cell>"
                                + "          <cell fill='horizontal' weightx='1'>"
                                + "            <assetChooser id='mediaAsset' title='"
                                + Util.msg("media.properties.dialog.chooser.title") + "'/>" + "          </cell>"
                                + "        </row>" + "        <row>" + "          <cell>" + "            <label>"
                                + Util.msg("media.properties.dialog.file.type") + "</label>" + "          </cell>"
                                + "          <cell>" + "            <label>"
                                + (getMediaType() == AUDIO ? Util.msg("media.properties.dialog.audio") : Util
                                        .msg("media.properties.dialog.video")) + "</label>" + "          </cell>"
                                + "        </row>" + "      </table>" + "    </cell>" + "  </row>" +
                                // player options panel
                                "  <row>"
                                + "    <cell weightx='0.5' fill='both' weighty='1' insets='3, 3, 3, 0'>"
                                + "      <table title='" + Util.msg("media.properties.dialog.player.title") + "'>"
                                + "        <row>" + "          <cell fill='both' weightx='1' weighty='1'>"
                                + "            <radioButton id='mediaPlayer' layout='column'>"
                                + "              <item><text>"
                                + Util.msg("media.properties.dialog.window.media.player")
                                + "</text><value>" + (WindowMediaPlayer.class.getName()) + "</value></item>"
                                + "              <item><text>" + Util.msg("media.properties.dialog.real.media.player")
                                + "</text><value>" + (RealMediaPlayer.class.getName()) + "</value></item>"
                                + "              <item><text>" + Util.msg("media.properties.dialog.quick.time.player")
                                + "</text><value>" + (QuickTimePlayer.class.getName()) + "</value></item>"
                                + "            </radioButton>" + "          </cell>" + "        </row>"
                                + "      </table>" + "    </cell>"
                                + "    <cell fill='both' weightx='0.5' weighty='1' insets='3, 0, 3, 3'>"
                                + "      <table title='"
                                + Util.msg("media.properties.dialog.player.options")
                                + "'>"
                                + (getMediaType() == AUDIO ? ""
                                        : "        <row>"
                                                + "          <cell fill='both' weightx='1' weighty='1'>"
                                                + "            <checkBox id='showControls' label='"
                                                + Util.msg("media.properties.dialog.show.controls") + "' />"
                                                + "          </cell>" + "        </row>")
                                + "        <row>" + "          <cell fill='both' weightx='1' weighty='1'>"
                                + "            <checkBox id='autoStart' label='"
                                + Util.msg("media.properties.dialog.autoStart") + "'/>" + "          </cell>"
                                + "        </row>" + "        <row>"
                                + "          <cell fill='both' weightx='1' weighty='1'>"
                                + "            <checkBox id='loop' label='" + Util.msg("media.properties.dialog.loop")
                                + "'/>" + "          </cell>" + "        </row>" + "      </table>" + "    </cell>"
                                + "  </row>" + "</table>", properties);

        AssetChooser chooser = (AssetChooser) result.getComponent("mediaAsset");
        // The chooser offers only the filters for the current type's formats plus one combined
        // audio or video filter, with no accept-all filter.
        chooser.setAcceptAllFileFilterUsed(false);
        if (getMediaType() == AUDIO) {
            for (int i = 0; i < SUPPORTED_AUDIO_FORMATS.length; i++) {
                chooser.addChoosableFileFilter(SUPPORTED_AUDIO_FORMATS[i].getFileFilter());
            }
            chooser.addChoosableFileFilter(ExtensionFilter.getFilter("audio"));
        } else {
        	for (int i = 0; i < SUPPORTED_VIDEO_FORMATS.length; i++) {
        		chooser.addChoosableFileFilter(SUPPORTED_VIDEO_FORMATS[i].getFileFilter());
        	}
        	chooser.addChoosableFileFilter(ExtensionFilter.getFilter("video"));
        }
        chooser.setPreferenceKey(Preferences.KEY_MEDIA_PATH);

        return new PropertiesTab(Util.msg("general.tab.name"), result) {

            // Returns false, leaving properties unchanged, if the chosen object is not a
            // MediaAsset or its linked path has an extension outside the current type's formats.
            // Otherwise it converts the player name into an instance and records all values as one
            // undoable edit.
            @Override
			public boolean apply() {

                Map<String, Object> values = result.getValues();

                AssetChooser chooser = (AssetChooser) result.getComponent("mediaAsset");

                File selectedFile = chooser.getSelectedFile();

                Object selectedAsset = values.get("mediaAsset");

                // A null selection skips every check, so clearing the asset is always accepted.
                if (selectedAsset != null) {
                    if (!(selectedAsset instanceof MediaAsset)) {
                        JOptionPane.showMessageDialog(
                                Util.getActiveWindow(),
                                Util.msg("media.unsupported.format.error", new File[] { selectedFile }),
                                Util.msg("error"), JOptionPane.ERROR_MESSAGE);

                        return false;
                    }

                    HREF href = chooser.getSelectedHREF();

                    if (href != null) {
                        // The extension is taken from the link string built in a local publish
                        // context, not from the selected file; the selected file is used only in
                        // the error message.
                        String localPath = href.getLinkString(PublishContext.createLocalContext());

                        if (getMediaType() == AUDIO) {
                            if (!isSupportedAudioExtension(Util.getExtension(new File(localPath)))) {
                                JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg(
                                        "media.unsupported.format.error", new File[] { selectedFile }), Util
                                        .msg("error"), JOptionPane.ERROR_MESSAGE);

                                return false;
                            }
                        } else {

                            if (!isSupportedVideoExtension(Util.getExtension(new File(localPath)))) {

                                JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg(
                                        "media.unsupported.format.error", new File[] { selectedFile }), Util
                                        .msg("error"), JOptionPane.ERROR_MESSAGE);

                                return false;
                            }

                        }

                    }
                }

                String obj = (String) values.get("mediaPlayer");
                try {
                    // Builds the player with the class's no-argument constructor; any failure is
                    // reported and apply continues, leaving the class-name string in the value
                    // map.
                    Class clazz = Class.forName(obj);
                    values.put("mediaPlayer", clazz.newInstance());
                } catch (Exception e) {
                    Util.reportException(e);
                }

                // Recording through the page's undo manager lets the whole property change be
                // undone as one step.
                getPage().getUndoManager().addEdit(Util.applyUndoableProperties(values, properties));

                return true;
            }
        };

    }

    @Override
    protected String getPropertiesDialogTitle() {
        if (getMediaType() == AUDIO) {
            return Util.msg("media.properties.dialog.audio.title");
        } else {
            return Util.msg("media.properties.dialog.video.title");
        }
    }

    @Override
    protected String getPropertiesHelpTopic() {
        if (getMediaType() == AUDIO) {
            return "context.audio.properties.dialog";
        } else {
            return "context.video.properties.dialog";
        }
    }

    /**
     * Shows one row per element with its asset name and an Audio/Video choice, Audio preselected;
     * OK sets each element's type and closes the dialog. Every element in the list must have a
     * non-null asset, because its name is read.
     */
    public static void displayAmbiguousDialog(final ArrayList<MediaElement> list) {
        final ModalDialog dialog;
        // The dialog is owned by the active window: a Frame if it is one, otherwise the window is
        // cast to Dialog.
        if (Util.getActiveWindow() instanceof Frame) {
            dialog = new ModalDialog((Frame) Util.getActiveWindow(), Util.msg("alert"));
        } else {
            dialog = new ModalDialog((Dialog) Util.getActiveWindow(), Util.msg("alert"));
        }
        dialog.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        Insets insets = new Insets(10, 6, 6, 6);
        // Maps each element to its row's radio group; if an element appears twice in the list, the
        // later row's group replaces the earlier one.
        final Map<MediaElement, ButtonGroup> button = new HashMap<MediaElement, ButtonGroup>();
        c.insets = insets;
        dialog.getContentPane().add(new JLabel(UIManager.getIcon("OptionPane.warningIcon")), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        dialog.getContentPane().add(new JLabel(Util.msg("ambiguous.media.warning")), c);
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridy = 0;
        c1.anchor = GridBagConstraints.NORTHWEST;

        c1.insets = new Insets(3, 3, 6, 3);

        for (int i = 0; i < list.size(); i++) {
            c1.gridx = 0;
            JLabel label = new JLabel(list.get(i).getMediaAsset().getName());
            c1.fill = GridBagConstraints.VERTICAL;
            panel.add(label, c1);
            c1.fill = GridBagConstraints.NONE;
            ButtonGroup group = new ButtonGroup();
            JRadioButton audioButton = new JRadioButton(Util.msg("media.audio"));
            c1.gridx = 1;
            panel.add(audioButton, c1);
            audioButton.setActionCommand("audio");
            group.add(audioButton);
            // Preselecting Audio means each group always has a selection, so getSelection in the
            // OK handler is never null.
            audioButton.setSelected(true);

            JRadioButton videoButton = new JRadioButton(Util.msg("media.video"));
            c1.gridx = 2;
            panel.add(videoButton, c1);
            videoButton.setActionCommand("video");
            group.add(videoButton);
            button.put(list.get(i), group);
            c1.gridy++;

        }

        c.gridwidth = GridBagConstraints.REMAINDER;
        dialog.getContentPane().add(panel, c);
        JButton ok = new JButton(Util.msg("ok"));
        ok.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(ActionEvent e) {

                for (int i = 0; i < list.size(); i++) {
                    MediaElement element = list.get(i);
                    ButtonGroup group = button.get(element);

                    if (group.getSelection().getActionCommand().equals("video")) {
                        // setMediaType also resets each element to that type's default size.
                        element.setMediaType(VIDEO);
                    } else {
                        element.setMediaType(AUDIO);
                    }
                }
                dialog.dispose();
            }

        });
        dialog.getContentPane().add(ok, c);
        dialog.setVisible(true);
    }

    /*
     * Sets the media type from the asset's extension. Returns true when the type is ambiguous or unknown.
     */
    public boolean configureMediaType() {
        boolean isAudio = isSupportedAudioExtension(Util.getExtension(
        		((RelativePathAsset) mediaAsset).getLocalPath()).toLowerCase());

        boolean isVideo = isSupportedVideoExtension(Util.getExtension(
        		((RelativePathAsset) mediaAsset).getLocalPath()).toLowerCase());

        if (isAudio && isVideo) {
            return true;
        } else if (isAudio) {

            setMediaType(AUDIO);
            return false;

        } else if (isVideo) {
            setMediaType(VIDEO);
            return false;
        }
        return true;

    }

    /**
     * Places the icon 10 pixels in from the inner top-left corner, the name text area 10 pixels to
     * its right, and the glass pane over the whole inner area; added components are not tracked.
     */
    private class MediaLayout implements LayoutManager {

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String, java.awt.Component)
         */
        public void addLayoutComponent(String name, Component comp) {
            // do nothing
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
         */
        public void layoutContainer(Container parent) {
            Rectangle bounds = getInnerBounds();
            Dimension iconSize = iconLabel.getPreferredSize();
            iconLabel.setBounds(bounds.x + 10, bounds.y + 10, iconSize.width, iconSize.height);

            // The bounds' x offset is subtracted as well. For example, with inner bounds at x = 5,
            // width 240 and a 32-pixel icon, the text gets width 183 starting at x = 57.
            int width = bounds.width - 20 - iconSize.width - bounds.x;
            int height = bounds.height - 10;
            label.setBounds(bounds.x + 10 + iconSize.width + 10, bounds.y + 10, width, height);

            glassPane.setBounds(bounds);
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
         */
        public Dimension minimumLayoutSize(Container parent) {
            // The icon label's preferred size plus fixed margins: 40 wide and 45 high.
            Dimension minimum = iconLabel.getPreferredSize();
            minimum.width += 40;
            minimum.height += 45;
            return minimum;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
         */
        public Dimension preferredLayoutSize(Container parent) {
            Dimension iconSize = iconLabel.getPreferredSize();
            Dimension prefSize = new Dimension(10, 10);
            // Width is the icon plus the text's preferred width plus 20 pixels of margin; height
            // is the larger of the icon plus 10 and the text's preferred height.
            prefSize.width = 20 + iconSize.width + label.getPreferredSize().width;
            prefSize.height = Math.max(10 + iconSize.height, label.getPreferredSize().height);
            return prefSize;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
         */
        public void removeLayoutComponent(Component comp) {
            // do nothing
        }

    }

}
