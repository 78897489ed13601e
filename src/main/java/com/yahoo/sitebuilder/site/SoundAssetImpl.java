package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Sound;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.IOException;

/**
 * A sound file stored on local disk and played through the applet audio API.
 */
class SoundAssetImpl extends LocalAsset implements SoundAsset {
    /**
     * Construct an instance given an existing Site object.
     * 
     * @param site The site
     * @param relativePath The relative path
     */
    public SoundAssetImpl(Site site, String relativePath) {
        super(site, relativePath);
    }

    /**
     * @return a Sound object used to play the sound.
     */
    public Sound getSound() throws IOException {
        // Each call loads a new clip from the local file. The returned Sound shares that one clip,
        // so stop also ends a loop started by play(true).
        final AudioClip clip = Applet.newAudioClip(Util.fileToURL(getLocalPath()));
        return new Sound() {
            @Override
            public void play(boolean loop) {
                if (loop) {
                    clip.loop();
                } else {
                    clip.play();
                }
            }

            @Override
            public void stop() {
                clip.stop();
            }
        };
    }

    /**
     * @see com.yahoo.sitebuilder.site.RelativePathAsset#getPopupMenuKey(SiteBuilderWindow)
     */
    @Override
    public String getPopupMenuKey(SiteBuilderWindow window) {
        // The navbar window has its own menu for sound assets.
        if (window instanceof NavbarFrame) {
            return "menu.context.navbarFrame.soundAsset.actions";
        }

        return "menu.context.soundAsset.actions";
    }
}
