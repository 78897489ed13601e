package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.io.ServerFileListener;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * A file previewer, to display a small preview of an image
 * in a file selection dialog box.
 */
public class ImagePreview extends AdvancedLabel implements
		PropertyChangeListener, ServerFileListener {
	/**
	 * Holds the source image, capped at 400x400. The icon shows a further thumbnail scaled from
	 * it.
	 */
	private Image image;
	/**
	 * Source of the image.
	 */
	private volatile ServerFile imageSource;
	protected String loadingText;

	/**
	 * Constructs an image preview.
	 */
	public ImagePreview() {
		this(null, Util.msg("preview"), Util.msg("loading"));
	}

	/**
	 * Constructs an image preview object with the specified file chooser and
	 * loading text.
	 * 
	 * @param fileChooser
	 *            a JFileChooser
	 * @param previewLabel
	 *            the label prefixing this preview's contents
	 * @param loadingText
	 *            the string to display as the label when a new preview is being
	 *            generated
	 */
	public ImagePreview(JFileChooser fileChooser, String previewLabel,
			String loadingText) {
		this.loadingText = loadingText;
		
		setOpaque(true);
		// Fixed preferred size of 162 by 187 pixels.
		setPreferredSize(new Dimension(162, 187));
		setHorizontalAlignment(CENTER);
		setVerticalAlignment(CENTER);

		if (fileChooser != null) {
			fileChooser.addPropertyChangeListener(this);
		}

		// Without a preview label no border is set.
		if (previewLabel != null) {
			// add a titled border describing the preview region
			setBorder(BorderFactory.createCompoundBorder(BorderFactory
					.createEmptyBorder(0, 6, 0, 0),
					BorderFactory.createTitledBorder(previewLabel)));
		}
	}

	/**
	 * Sets the image to preview.
	 */
	public void setImage(Image image) {
		this.image = image;
		if (image == null) {
			setIcon(null);
			setText(null);
		} else {
			Rectangle innerBounds = SwingUtilities.calculateInnerArea(this,
					null);
			// An image wider or taller than 400 pixels is replaced by a thumbnail bounded to
			// 400x400, and only that copy is kept.
			if (image.getWidth(null) > 400 || image.getHeight(null) > 400) {
				// make sure that we don't hang onto huge images in memory
				image = Util.createThumbnail(image, 400, 400);
				this.image = image;
			}
			// The displayed thumbnail is fitted to the inner area, excluding the borders.
			image = Util.createThumbnail(image, innerBounds.width,
					innerBounds.height);
			setIcon(new AdvancedImageIcon(image));
			setText(null);
		}
	}

	/**
	 * Performs the layout of this label.
	 */
	public void doLayout() {
		super.doLayout();

		// ensure that the image is still properly scaled
		Icon icon = getIcon();
		// Rebuilds the thumbnail from the cached image whenever the icon size differs from the
		// label size.
		if (getIcon() != null && image != null) {
			if (icon.getIconWidth() != getWidth()
					|| icon.getIconHeight() != getHeight()) {
				setImage(image);
			}
		}
	}

	/**
	 * Loads a file.
	 */
	public void setFile(File file) {
		if (file == null || file.isDirectory()) {
			setImage(null);
			return;
		}

		String name = file.getName();
		// The extension includes the dot, e.g. "photo.JPG" gives ".jpg", so the message list must
		// contain entries in that form. The list is split on commas and whitespace.
		int index = name.lastIndexOf(".");
		if (index > -1) {
			String extension = name.substring(index).toLowerCase();
			String[] images = Util.msg("filter.images.extensions")
					.toLowerCase().split("[,\\s]+");
			if (Arrays.asList(images).contains(extension)) {
                            setImageFile(ServerFile.wrap(file));
			} else {
				// A non-image file previews only if it is a page asset with a thumbnail. Any
				// exception leads to an empty preview.
				try {
					LocalAsset asset = Site.getActiveSite().getLocalAsset(file);
					if (asset instanceof PageAsset) {
						setImage(((PageAsset)asset).getThumbnail());
						return; // there's nothing more for us to do
					}
				} catch (Exception e) {
				}

				setImage(null);
			}
		} else {
			setImage(null);
		}
	}

	/**
	 * Loads a file.
	 */
	public void setImageFile(ServerFile file) {
		// we have to clear the icon; otherwise the label would just
		// return the icon's dimensions when honoring preferred sizes,
		// and an image preview would be utilizing more space on the screen
		setIcon(null);

		if (file == null) {
			setText(null);
		} else {
			setText(loadingText);

			// The latest source is recorded before the request, so requestCompleted can tell
			// replies for earlier files apart.
			imageSource = file;
			imageSource.getImage(getWidth(), getHeight(), this);
		}
	}

	/**
	 * Invoked when the image request completes.
	 */
	public void requestCompleted(ServerFile source, int command,
			int responseCode, Object msg) {
		// Only RESULT_SUCCESS for the most recent source shows the image. A late reply for an
		// earlier file is ignored; any other reply clears the icon and text.
		if (source != imageSource) {
			return;
		}
		if (responseCode == ServerFile.RESULT_SUCCESS) {
			setImage((Image) msg);
		} else {
			System.out.println("result: " + responseCode + ", " + msg);
			setIcon(null);
			setText(null);
		}
	}

	/**
	 * Sets the color used to fill the background. Resets the current preview
	 * image.
	 */
	public void setSolidColor(final Color color) {
		// The image is cleared so doLayout does not replace the color icon with a thumbnail.
		image = null;
		// The icon measures the inner area on every call, so it follows resizes.
		setIcon(new Icon() {
			public int getIconWidth() {
				Rectangle innerBounds = SwingUtilities.calculateInnerArea(
						ImagePreview.this, null);
				return innerBounds.width;
			}

			public int getIconHeight() {
				Rectangle innerBounds = SwingUtilities.calculateInnerArea(
						ImagePreview.this, null);
				return innerBounds.height;
			}

			public void paintIcon(Component c, Graphics g, int x, int y) {
				Rectangle innerBounds = SwingUtilities.calculateInnerArea(
						ImagePreview.this, null);
				g.setColor(color);
				g.fillRect(x, y, innerBounds.width, innerBounds.height);
			}
		});
	}

	public void propertyChange(PropertyChangeEvent e) {
		String property = e.getPropertyName();
		if (property.equals("SelectedFileChangedProperty")) {
			// used for single-file previews
			setFile((File)e.getNewValue());
			repaint();
		} else if (property.equals("SelectedFilesChangedProperty")) {
			// used for multi-file previews
			File[] files = (File[])e.getNewValue();
			// With a multiple selection, a preview appears only when exactly one file is selected.
			if (files != null && files.length == 1) {
				setFile(files[0]);
			} else {
				setFile(null);
			}
			repaint();
		}
	}
}
