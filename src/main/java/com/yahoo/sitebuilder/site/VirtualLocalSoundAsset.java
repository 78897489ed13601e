package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Sound;
import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.IOException;
import java.net.URL;

/**
 * Represents a sound asset that exists within a jar file and is drawn
 * from that jar.
 *
 */
class VirtualLocalSoundAsset extends VirtualLocalAsset implements SoundAsset {

	/**
	 * Creates a new VirtualLocalSoundAsset object
	 *
	 * @param savePath the path to save this sound to
	 */
	public VirtualLocalSoundAsset(String savePath) {
		// No jar or entry is given, so the jar fields stay null.
		this(savePath, null, null);
	}

	/**
	 * Creates a new VirtualLocalSoundAsset object
	 *
	 * @param savePath      the save path of the sound
	 * @param pathToJar     the path to the jar
	 * @param internalPath  path within the jar
	 */
	public VirtualLocalSoundAsset(String savePath, URL pathToJar, String internalPath) {
		super(savePath, pathToJar, internalPath);
	}

	/**
	 * Notifies that this sound is always a system asset
	 *
	 * @return boolean true
	 */
	public boolean isSystem() {
		return true;
	}

	/**
	 * Retrieves the sound described by this asset, played from the jar.
	 *
	 * @return Sound requested sound
	 * @throws IOException if the sound cannot be loaded
	 */
	public Sound getSound() throws IOException {
		// The clip is loaded straight from the jar URL, not through getBestPath.
		final AudioClip clip = Applet.newAudioClip(getURL());
		return new Sound() {
			public void play(boolean repeat) {
				// With repeat, the clip loops until stop is called. Otherwise it plays once.
				if (repeat) clip.loop();
				else clip.play();
			}

			public void stop() {
				clip.stop();
			}
		};
	}

	/**
	 * Retrieves the popup menu key (resource identifier for the menu location)
	 * for the given window
	 *
	 * @param window current window
	 * @return String the resource key
	 */
	public String getPopupMenuKey(SiteBuilderWindow window) {
		// NavbarFrame is tested before FileManager, as in the image asset.
		if (window instanceof NavbarFrame) {
			return "menu.context.navbarFrame.virtualSoundAsset.actions";
		} else if (window instanceof FileManager) {
			return super.getPopupMenuKey(window);
		} else {
			return "menu.context.virtualSoundAsset.actions";
		}
	}
}
