/*
 * Builds the General tab of the preferences, whose controls start from stored values and are
 * written back only when apply is called. Most controls are checkboxes tied to Preferences keys.
 * The heap-size spinner instead reads and rewrites the max-heap-size attribute of a JNLP file,
 * found by walking up from the application JAR, and gets -1 when that file or attribute cannot be
 * read. The reload button flushes the ServerFile caches and then sets each image asset again on
 * every open page.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.ImageAsset;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * General preferences panel.
 */
public class GeneralPreferencesPanel extends AbstractPreferencesPanel {
	/**
	 * Each checkbox mirrors one Preferences key, and the spinner holds a size in megabytes; none
	 * of them is saved until apply runs.
	 */
	private JCheckBox borders;
	private JCheckBox animate;
	private JCheckBox reloadPages;
	private JCheckBox useSSL;
	private JSpinner maxMemory;

	/**
	 * Standard constructor.
	 */
	public GeneralPreferencesPanel() {
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		GridBagConstraints c = new GridBagConstraints();

		Box maxMemoryBox = new Box(BoxLayout.X_AXIS);
		JLabel maxMemoryLabel = new AdvancedLabel(Util.msg("preferences.general.max.memory"));
		maxMemoryBox.add(maxMemoryLabel);
		maxMemoryBox.add(Box.createHorizontalStrut(6));
		int currentMaxMemory = getMaxMemory();
		// The spinner allows 64 to 512 in steps of 1, widened to include a current value outside
		// that range. A non-positive current value, such as -1 from an unreadable JNLP, starts the
		// spinner at 64.
		int initialMaxMemory = currentMaxMemory > 0? currentMaxMemory : 64;
		maxMemory = new JSpinner(new SpinnerNumberModel(initialMaxMemory, Math.min(64, initialMaxMemory), Math.max(512, initialMaxMemory), 1));
		maxMemoryBox.add(maxMemory);
		// A value of -1 means the JNLP could not be read, so the spinner stays disabled and apply
		// leaves the file alone.
		if (currentMaxMemory == -1) {
			maxMemory.setEnabled(false);
		}
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(6, 0, 10, 0);
		add(maxMemoryBox, c);

		borders = new JCheckBox();
		LabelInfo.configureButton(borders, Util.msg("preferences.general.element.borders"));
		borders.setSelected(Preferences.getBoolean(Preferences.KEY_ELEMENT_BORDERS));
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 0);
		add(borders, c);

		animate = new JCheckBox();
		LabelInfo.configureButton(animate, Util.msg("preferences.general.animate.borders"));
		animate.setSelected(Preferences.getBoolean(Preferences.KEY_ANIMATE_BORDERS));
		add(animate, c);

		reloadPages = new JCheckBox();
		LabelInfo.configureButton(reloadPages, Util.msg("preferences.general.load.pages.on.startup"));
		reloadPages.setSelected(Preferences.getBoolean(Preferences.KEY_LOAD_PAGES_ON_STARTUP));
		add(reloadPages, c);

		useSSL = new JCheckBox();
		LabelInfo.configureButton(useSSL, Util.msg("preferences.general.use.ssl"));
		useSSL.setSelected(Preferences.getBoolean(Preferences.KEY_USE_SSL));
		add(useSSL, c);

		JButton reloadImages = new JButton();
		LabelInfo.configureButton(reloadImages, Util.msg("preferences.general.reload.images"));
		reloadImages.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reloadImages();
			}
		});

		// The last component gets all the spare weight, so with the NORTHWEST anchor the earlier
		// rows stay packed at the top left instead of spreading out.
		c.insets = new Insets(12, 3, 0, 0);
		c.weightx = 1;
		c.weighty = 1;
		add(reloadImages, c);
	}

	/**
	 * Reloads images from the server.
	 */
	public void reloadImages() {
		// The caches are flushed first, so that the image assets set again below are fetched fresh
		// from the server.
		ServerFile.flushCaches();
		Page pages[] = ApplicationFrame.getInstance().getOpenPages();
		for (int i = 0; i < pages.length; ++i) {
			ImageAsset background = pages[i].getBackgroundImageAsset();
			// The background is cleared and then set back to the same asset, so the page applies
			// it anew after the cache flush.
			pages[i].setBackgroundImageAsset(null);
			pages[i].setBackgroundImageAsset(background);
			reloadImages(pages[i]);
		}
	}

	/**
	 * Reloads images from the server.
	 *
	 * @param       c The current component.
	 */
	private void reloadImages(Component c) {
		// The search stops at a PictureElement and does not look inside it; any other container is
		// searched child by child.
		if (c instanceof PictureElement) {
			PictureElement element = (PictureElement)c;
			ImageAsset image = element.getImageAsset();
			element.setImageAsset(null, false, 0, null);
			element.setImageAsset(image, false, 0, null);
		} else if (c instanceof Container) {
			Container container = (Container)c;
			for (int i = 0; i < container.getComponentCount(); ++i) {
				reloadImages(container.getComponent(i));
			}
		}
	}

	/**
	 * Gets the path to the JNLP configuration file.
	 *
	 * @return      The path to the JNLP configuration file.
	 */
	private File getJNLPPath() {
		// Goes up four directories from the JAR file and adds a fixed relative path. For example,
		// /a/b/c/d/x.jar becomes /a/DMsitebuilder/DMwebstart/AMsitebuilder.jnlp. The result is
		// null if the JAR path is null or has too few parents.
		File result = Util.getSiteBuilderJARPath();
		if (result != null) {
			result = result.getParentFile();
		}
		if (result != null) {
			result = result.getParentFile();
		}
		if (result != null) {
			result = result.getParentFile();
		}
		if (result != null) {
			result = result.getParentFile();
		}
		if (result != null) {
			result = new File(result, "DMsitebuilder" + File.separator + "DMwebstart" + File.separator + "AMsitebuilder.jnlp");
		}

		return result;
	}

	/**
	 * Gets the maximum allowed heap size.
	 *
	 * @return      The current max heap size in megabytes.
	 */
	private int getMaxMemory() {
		File jnlpFile = getJNLPPath();

		if (jnlpFile != null && jnlpFile.exists()) {
			try {
				Reader in = new FileReader(jnlpFile);
				String jnlp = Util.readFully(in);
				in.close();

				// Only the first match counts, and the value must be whole megabytes. For example,
				// max-heap-size="256M" gives 256, while a value in G or one with no number gives
				// -1.
				Matcher m = Pattern.compile("max-heap-size=\"(\\d+)M\"").matcher(jnlp);
				if (m.find()) {
					return Integer.parseInt(m.group(1));
				} else {
					return -1;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Sets the maximum allowed heap size.
	 *
	 * @param       megabytes The new max heap size in megabytes.
	 */
	private void setMaxMemory(int megabytes) {
		File jnlpFile = getJNLPPath();

		if (jnlpFile != null && jnlpFile.exists()) {
			try {
				Reader in = new FileReader(jnlpFile);
				String jnlp = Util.readFully(in);
				in.close();

				// replaceAll changes every max-heap-size attribute in the file, not just the
				// first. Setting 384 turns max-heap-size="256M" into max-heap-size="384M".
				jnlp = jnlp.replaceAll("max-heap-size=\"(\\d+)M\"", "max-heap-size=\"" + megabytes + "M\"");
				Writer out = new FileWriter(jnlpFile);
				out.write(jnlp);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Updates all the borders.
	 *
	 * @param       c The current component.
	 */
	private void updateBorders(Component c) {
		// Pages are also searched as containers, so a page nested inside another component or page
		// is updated too.
		if (c instanceof Page) {
			((Page)c).updateBorders();
		}
		if (c instanceof Container) {
			Container container = (Container)c;
			for (int i = container.getComponentCount() - 1; i >= 0; --i) {
				updateBorders(container.getComponent(i));
			}
		}
	}

	/**
	 * Applies the preferences that were set in this panel.
	 */
	@Override
	public void apply() {
		int oldMaxMemory = getMaxMemory();
		// If the JNLP could not be read (-1), the heap setting is skipped entirely, and the
		// checkbox preferences are still saved.
		if (oldMaxMemory != -1) {
			int newMaxMemory = ((Integer)maxMemory.getValue()).intValue();
			if (newMaxMemory != getMaxMemory()) {
				setMaxMemory(newMaxMemory);
				// Reads the file again to confirm the write took effect. The restart notice
				// appears only then, and not after a failed write or a file with no max-heap-size
				// attribute.
				if (getMaxMemory() == newMaxMemory) {
					JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("memory.restart.needed"));
				}
			}
		}
		
		Preferences.setBoolean(Preferences.KEY_ELEMENT_BORDERS, borders.isSelected());
		Preferences.setBoolean(Preferences.KEY_ANIMATE_BORDERS, animate.isSelected());
		Preferences.setBoolean(Preferences.KEY_LOAD_PAGES_ON_STARTUP, reloadPages.isSelected());
		Preferences.setBoolean(Preferences.KEY_USE_SSL, useSSL.isSelected());

		// Saved border preferences take effect on pages that are already open right away, without
		// waiting for them to be reloaded.
		Page pages[] = ApplicationFrame.getInstance().getOpenPages();
		for (int i = 0; i < pages.length; ++i) {
			updateBorders(pages[i]);
		}
	}
}
