package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.media.MediaPlayer;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.site.Site;

import java.util.Iterator;
import java.util.Map;

/**
 * An audio or video clip, read from a media marker. The marker's attributes are those
 * MediaElement.publish writes: asset, autoStart, loop, showControls, width, height, mediaPlayer
 * and type.
 */
class HTMLMedia extends HTMLObject {
    private MediaAsset mediaAsset;
    private MediaPlayer mediaPlayer;
    private int mediaType;
    private boolean autoStart;
    private boolean loop;
    private boolean showControls;
    private int width, height;

    /**
     * Settings missing from the marker take MediaElement's defaults: audio, started automatically,
     * with controls, not looping, at the default size of its type.
     *
     * @param attributes The marker's attributes; names are matched whatever their case
     */
    public HTMLMedia(Map<String, String> attributes) {
        super(new Attributes());
        // The asset is looked up in the active site; an empty ID means the clip had none.
        String assetID = get(attributes, "asset");
        Site site = Site.getActiveSite();
        if (assetID != null && assetID.length() > 0 && site != null) {
            Asset asset = site.parseAssetID(assetID);
            if (asset instanceof MediaAsset) {
                mediaAsset = (MediaAsset)asset;
            }
        }
        mediaPlayer = createPlayer(get(attributes, "mediaPlayer"));
        mediaType = toInt(get(attributes, "type"), MediaElement.AUDIO);
        autoStart = toBoolean(get(attributes, "autoStart"), true);
        loop = toBoolean(get(attributes, "loop"), false);
        showControls = toBoolean(get(attributes, "showControls"), true);
        boolean audio = mediaType == MediaElement.AUDIO;
        width = toInt(get(attributes, "width"),
                      audio ? MediaElement.DEFAULT_AUDIO_WIDTH : MediaElement.DEFAULT_VIDEO_WIDTH);
        height = toInt(get(attributes, "height"),
                       audio ? MediaElement.DEFAULT_AUDIO_HEIGHT : MediaElement.DEFAULT_VIDEO_HEIGHT);
    }

    /**
     * Returns the clip's asset, or null when the marker named none or it is not in the active
     * site.
     */
    public MediaAsset getMediaAsset() {
        return mediaAsset;
    }

    /**
     * Returns a new instance of the player class the marker names, or null when it names none or
     * names a class that is not a MediaPlayer.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Returns MediaElement.AUDIO or MediaElement.VIDEO.
     */
    public int getMediaType() {
        return mediaType;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isShowControls() {
        return showControls;
    }

    protected int computeMinimumWidth() {
        return width;
    }

    protected int computePreferredWidth(int availableSpace) {
        return getMinimumWidth();
    }

    public void doLayout() {
        setHeight(height);
    }

    /**
     * Creates the player with its no-argument constructor, as the media properties dialog does.
     * The class is loaded without initialisation and checked first, so page data can only create
     * players.
     */
    private static MediaPlayer createPlayer(String className) {
        if (className == null || className.length() == 0) {
            return null;
        }
        try {
            Class<?> playerClass = Class.forName(className, false, HTMLMedia.class.getClassLoader());
            if (!MediaPlayer.class.isAssignableFrom(playerClass)) {
                return null;
            }
            return (MediaPlayer)playerClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String get(Map<String, String> attributes, String name) {
        Iterator<Map.Entry<String, String>> i = attributes.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String> e = i.next();
            if (name.equalsIgnoreCase(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    private static boolean toBoolean(String value, boolean defaultValue) {
        return (value == null) ? defaultValue : "true".equalsIgnoreCase(value.trim());
    }

    private static int toInt(String value, int defaultValue) {
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }
}
