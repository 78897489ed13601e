package com.yahoo.sitebuilder.media;

import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.site.MediaAsset;

/**
 * Creates the media element that shows a media asset on a page, with the player that suits the
 * asset's file type.
 */
public class MediaElementFactory {

    private MediaElementFactory() {
    }

    /**
     * Creates a media element for the asset. The player follows the file extension: RealMedia
     * formats get the RealMedia player, QuickTime video the QuickTime player, and everything
     * else, Windows Media formats and plain sound files included, the Windows Media player. An
     * extension that is only a video format makes a video element; any other stays audio, and
     * callers settle extensions that may be either with MediaElement.configureMediaType.
     *
     * @param asset the media asset to show
     * @return the new element
     */
    public static MediaElement createMediaElement(MediaAsset asset) {
        String extension = getExtension(asset);
        MediaElement.MediaFormat format =
            extension == null ? null : MediaElement.getMediaFormatByExtension(extension);

        MediaElement result = new MediaElement(asset, getPlayer(format));
        if (extension != null && MediaElement.isSupportedVideoExtension(extension)
            && !MediaElement.isSupportedAudioExtension(extension)) {
            result.setMediaType(MediaElement.VIDEO);
        }
        return result;
    }

    private static MediaPlayer getPlayer(MediaElement.MediaFormat format) {
        if (format == MediaElement.REAL_AUDIO || format == MediaElement.REAL_VIDEO) {
            return RealMediaPlayer.getInstance();
        } else if (format == MediaElement.QUICKTIME_VIDEO) {
            return QuickTimePlayer.getInstance();
        } else {
            return WindowMediaPlayer.getInstance();
        }
    }

    /**
     * The lower-case extension of the asset's file name with its dot, such as ".wmv", or null
     * when the name has none.
     */
    private static String getExtension(MediaAsset asset) {
        String name = asset.getName();
        if (name == null)
            return null;
        int dot = name.lastIndexOf('.');
        if (dot == -1)
            return null;
        return name.substring(dot).toLowerCase();
    }
}
