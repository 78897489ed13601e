package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.navbar.CreateNewNavbarDialog;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A placeholder for a navigation bar.  The text of its buttons and the default button
 * images and font settings are kept so that a real navbar can be created from it.
 *
 * <p>On publish, the settings are written as an HTML comment of the form</p>
 *
 * <pre>
 *   &lt;!--$navbarPlaceholder    active=...
 *       inactive=...
 *       mouseover=...
 *       text=label1|label2|label3
 *       bold=...
 *       italic=...
 *       underline=...
 *       font=...
 *       fontcolor=...
 *       fontsize=...
 *       spacing=...
 *       orientation=horizontal|vertical$--&gt;
 * </pre>
 *
 * <p>followed by a placeholder table wrapped in exclude markers.</p>
 */
public class NavbarPlaceholderElement extends NavbarElement {

	/**
	 * Starts true. setDataFrom sets it to false and nothing in this class sets it back, so once
	 * data has been copied in, navbarPageResized neither calls super nor rebuilds the glass pane.
	 */
	private boolean listenToResize = true;
	
	/**
	 * The buttons are added before setNavbarPage, so createButton uses whatever getNavbarPage
	 * returns at that point and copies default images only when that page is non-null.
	 */
	public NavbarPlaceholderElement() {
		NavbarPage page = new NavbarPage();
		page.setTheme(null);
		
		// The count comes from a message resource and a non-numeric value throws
		// NumberFormatException; labels are read from keys numbered 1 to count, e.g. a count of 3
		// reads navbar.placeholder.button.1 through .3.
		int count = Integer.parseInt(Util.msg("navbar.placeholder.button.count"));
		for (int i = 1; i <= count; i++) {
			page.add(createButton(Util.msg("navbar.placeholder.button." + i + ".text")));
		}
		
		page.setGap(12);
		
		page.setDefaultFontFamily("Arial");
		page.setDefaultFontSize(12);
		setNavbarPage(page);
		// createGlassPane reads the page's column layout, so the page must be set before the glass
		// pane is built.
		setGlassPane(createGlassPane());
		
		// These bindings go into the component's default input map, which JComponent uses while
		// the component has focus; each action edits the navbar page directly.
		if (Util.isDebugMode()) {
			// toggles between horizontal (0) and vertical (1) layout
			Action orientation = new AbstractAction() {
					public void actionPerformed(ActionEvent evt) {
						// Column layout 0 is horizontal and 1 is vertical, matching the
						// orientation written by publish.
						getNavbarPage().setColumnLayout(getNavbarPage().getColumnLayout() == 0 ? 1 : 0);
					}
				};
			getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "orientation");
			getActionMap().put("orientation", orientation);

			Action gapUp = new AbstractAction() {
					public void actionPerformed(ActionEvent evt) {
						getNavbarPage().setGap(getNavbarPage().getGap() + 1);
					}
				};
			// Down and Right both widen the gap, and Up and Left narrow it, so the keys work the
			// same way in either orientation.
			getInputMap().put(KeyStroke.getKeyStroke("control DOWN"), "gapUp");
			getInputMap().put(KeyStroke.getKeyStroke("control RIGHT"), "gapUp");
			getActionMap().put("gapUp", gapUp);

			Action gapDown = new AbstractAction() {
					public void actionPerformed(ActionEvent evt) {
						// The gap is clamped at 0: from 0 it stays 0, and from 1 it goes to 0.
						getNavbarPage().setGap(Math.max(0, getNavbarPage().getGap() - 1));
					}
				};
			getInputMap().put(KeyStroke.getKeyStroke("control UP"), "gapDown");
			getInputMap().put(KeyStroke.getKeyStroke("control LEFT"), "gapDown");
			getActionMap().put("gapDown", gapDown);

			Action bold = new AbstractAction() {
					public void actionPerformed(ActionEvent evt) {
						getNavbarPage().setBold(!getNavbarPage().isBold());
					}
				};
			getInputMap().put(KeyStroke.getKeyStroke("control B"), "bold");
			getActionMap().put("bold", bold);
			
			Action italic = new AbstractAction() {
					public void actionPerformed(ActionEvent evt) {
						getNavbarPage().setItalic(!getNavbarPage().isItalic());
					}
				};
			getInputMap().put(KeyStroke.getKeyStroke("control I"), "italic");
			getActionMap().put("italic", italic);
			
			Action underline = new AbstractAction() {
					public void actionPerformed(ActionEvent evt) {
						getNavbarPage().setUnderline(!getNavbarPage().isUnderline());
					}
				};
			getInputMap().put(KeyStroke.getKeyStroke("control U"), "underline");
			getActionMap().put("underline", underline);
			
			Action fontFamily = new AbstractAction() {
					public void actionPerformed(ActionEvent evt) {
						String family = JOptionPane.showInputDialog(Util.getActiveWindow(), "Font name:");
						// Null means the dialog was cancelled; an empty answer is still applied as
						// the family name.
						if (family != null) {
							getNavbarPage().setDefaultFontFamily(family);
						}
					}
				};
			getInputMap().put(KeyStroke.getKeyStroke("control F"), "fontFamily");
			getActionMap().put("fontFamily", fontFamily);
			
			Action fontSize = new AbstractAction() {
					public void actionPerformed(ActionEvent evt) {
						String size = JOptionPane.showInputDialog(Util.getActiveWindow(), "Font size:");
						if (size != null) {
							// A non-numeric answer makes parseInt throw NumberFormatException out
							// of the action, and nothing is changed.
							getNavbarPage().setDefaultFontSize(Integer.parseInt(size));
						}
					}
				};
			getInputMap().put(KeyStroke.getKeyStroke("control S"), "fontSize");
			getActionMap().put("fontSize", fontSize);
			
			Action fontColor = new AbstractAction() {
					public void actionPerformed(ActionEvent evt) {
						Color color = Util.showColorChooser(Util.getActiveWindow(), "Font Color", getNavbarPage().getTextColor());
						if (color != null) {
							getNavbarPage().setTextColor(color);
						}
					}
				};
			getInputMap().put(KeyStroke.getKeyStroke("control C"), "fontColor");
			getActionMap().put("fontColor", fontColor);
			
			Action text = new AbstractAction() {
					public void actionPerformed(ActionEvent evt) {
						// The text area is pre-filled with the newline-separated labels from
						// getText, and the edited result goes back through setText, which splits
						// on newlines.
						MapPropertySet p = new MapPropertySet();
						p.setProperty("text", getText());
						XMLLayout l = XMLLayout.parse("<textArea id='text' columns='60' rows='8'/>", p);
						setText((String)l.showDialog(Util.getActiveWindow(), "Button Text").get("text"));
					}
				};
			getInputMap().put(KeyStroke.getKeyStroke("control T"), "text");
			getActionMap().put("text", text);
		}
	}

	/**
	 * Returns the button texts without markup, newline separated.
	 */
	public String getText() {
		// Only NavbarButton children count. Tags are stripped with a non-greedy pattern, so
		// "<b>Home</b>" becomes "Home". The final trim drops the trailing newline, and a page with
		// no buttons yields "".
		StringBuffer text = new StringBuffer();
		NavbarPage page = getNavbarPage();
		for (int i = 0; i < page.getComponentCount(); i++) {
			if (page.getComponent(i) instanceof NavbarButton) {
				text.append(((NavbarButton)page.getComponent(i)).getText().replaceAll("<.*?>", ""));
				text.append('\n');
			}
		}
		
		return text.toString().trim();
	}
	
	/**
	 * Replaces all buttons with one button per label; labels are separated by newlines or '|'.
	 */
	public void setText(String text) {
		NavbarPage page = getNavbarPage();
		// Whitespace around each separator is swallowed, so "Home | About\n Contact" gives three
		// labels. Trailing empty entries are dropped, so "A|" gives one label, while "" gives a
		// single empty label.
		String[] labels = text.split("\\s*(\\n|\\|)\\s*");
		// Every child is removed, not only NavbarButton instances.
		while (page.getComponentCount() > 0) {
			page.remove(0);
		}
		
		for (int i = 0; i < labels.length; i++) {
			page.add(createButton(labels[i]));
		}

		// The page's children changed, so the layout is recomputed.
		revalidate();
	}
	
	/**
	 * Creates the glass pane of the placeholder.
	 */
	protected JComponent createGlassPane() {
		JPanel result = new JPanel(new GridBagLayout()) {
				// The panel is non-opaque, so its translucent background is filled by hand before
				// the children are painted, tinting the whole element.
				public void paint(Graphics g) {
						g.setColor(getBackground());
						g.fillRect(0, 0, getWidth(), getHeight());
						super.paint(g);
				}
				
				// Visibility follows the page's decorationsVisible setting while the element is on
				// a page, and falls back to the normal flag otherwise.
				public boolean isVisible() {
					Page page = getPage();
					if (page != null) {
						return page.decorationsVisible();
					} else {
						return super.isVisible();
					}
				}
			};
		
		String message = Util.msg("navbar.placeholder.overlay.text");
		// In the vertical layout (1) the message is rendered as centred HTML.
		if (getNavbarPage().getColumnLayout() == 1) {
			message = "<html><center>" + message + "</center></html>";
		}
		
		JLabel label = new JLabel(message);
		label.setBackground(new Color(192, 192, 255));
		label.setOpaque(true);
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(0, 2, 0, 1)));
		// Default GridBagConstraints place the label at the centre of the panel.
		result.add(label, new GridBagConstraints());

		result.setOpaque(false);
		// Alpha 96 of 255 lets the buttons underneath show through the tint.
		result.setBackground(new Color(192, 192, 255, 96));
		
		return result;
	}
	
	protected String getPopupMenuKey() {
		return "menu.context.navbarPlaceholder.actions";
	}
	
	/**
	 * Creates a new button.
	 */
	private NavbarButton createButton(String name) {
		NavbarButton button = new NavbarButton();
		button.setText(name);
		button.setXTextMargin(10);
		NavbarPage page = getNavbarPage();
		if (page != null) {
			button.setActiveImageAsset(page.getDefaultActiveImage());
			button.setInactiveImageAsset(page.getDefaultInactiveImage());
			button.setMouseOverImageAsset(page.getDefaultMouseOverImage());
		}
		return button;
	}
	
	/**
	 * Asks the user for the default button images.
	 */
	public void initialInsert() {
		
		Page page = getPage();
		assert page != null : "page is null (parent=" + getParent() + ")";
		// Undo listening is paused while the three images are chosen and restarted in finally,
		// even if a dialog or cast throws.
		page.stopUndoListening();
		try {
			Site site = Site.getActiveSite();
			
			// The chooser starts in the site's clipart/buttons folder, and the same chooser is
			// reused for all three images.
			JFileChooser imageChooser = ImageChooser.createImageFileChooser(new File(site.getLocalPath(), "clipart" + File.separator + "buttons"), "Inactive Image");
			int result = imageChooser.showOpenDialog(Util.getActiveWindow());
			ImageAsset image;
			// A selected file that does not map to an ImageAsset throws ClassCastException.
			if (result == JFileChooser.APPROVE_OPTION) {
				image = (ImageAsset)site.getRelativePathAsset(imageChooser.getSelectedFile());
			} else {
				// Cancelling the first dialog falls back to the site's clear-pixel asset.
				image = (ImageAsset)site.getAsset(Site.CLEAR_PIXEL_PATH);
			}
			getNavbarPage().setDefaultInactiveImage(image);

			imageChooser.setDialogTitle("Active Image");
			result = imageChooser.showOpenDialog(Util.getActiveWindow());
			// Cancelling a later dialog keeps the previous choice; e.g. choosing inactive image A
			// and cancelling the active dialog makes A the active image too.
			if (result == JFileChooser.APPROVE_OPTION) {
				image = (ImageAsset)site.getRelativePathAsset(imageChooser.getSelectedFile());
			}
			getNavbarPage().setDefaultActiveImage(image);

			imageChooser.setDialogTitle("Mouseover Image");
			result = imageChooser.showOpenDialog(Util.getActiveWindow());
			if (result == JFileChooser.APPROVE_OPTION) {
				image = (ImageAsset)site.getRelativePathAsset(imageChooser.getSelectedFile());
			}
			getNavbarPage().setDefaultMouseOverImage(image);

		} finally {
			page.startUndoListening();
		}
	}
	
	public NavbarPage createNavbarPage() {
		NavbarPage navbarPage = getNavbarPage();

		// Margins, images, gap, layout and font settings are copied, but the labels are not: the
		// new page gets a single button from createNavbarButton.
		NavbarPage newPage = new NavbarPage();
		newPage.setXMargin(navbarPage.getXMargin());
		newPage.setYMargin(navbarPage.getYMargin());
		newPage.setXTextMargin(navbarPage.getXTextMargin());
		newPage.setYTextMargin(navbarPage.getYTextMargin());
		NavbarButton button = newPage.createNavbarButton();

		newPage.add(button);

		newPage.setDefaultActiveImage(navbarPage.getDefaultActiveImage());
		newPage.setDefaultInactiveImage(navbarPage.getDefaultInactiveImage());
		newPage.setDefaultMouseOverImage(navbarPage.getDefaultMouseOverImage());
		newPage.setGap(navbarPage.getGap());
		newPage.setColumnLayout(navbarPage.getColumnLayout());
		newPage.setDefaultFontFamily(navbarPage.getDefaultFontFamily());
		newPage.setDefaultFontSize(navbarPage.getDefaultFontSize());
		newPage.setTextColor(navbarPage.getTextColor());
		newPage.setBold(navbarPage.isBold());
		newPage.setItalic(navbarPage.isItalic());
		newPage.setUnderline(navbarPage.isUnderline());
		
		return newPage;
	}

	public boolean showPropertiesDialog() {
		Site site = Site.getActiveSite();
		Asset[] assets = site.getAssets();
		
		// Non-hidden PageAssets are counted, and the loop stops once the count passes 2, because
		// only "at least two" matters.
		int pages = 0;
		for (int i = 0; i < assets.length; i++) {
			boolean isNonHiddenPage = assets[i] instanceof PageAsset && !assets[i].isHidden();
			if (!isNonHiddenPage) {
				continue;
			}
			if (++pages > 2) {
				break;
			}
		}
		
		if (pages >= 2) {
			CreateNewNavbarDialog.showDialog(ApplicationFrame.getInstance(), createNavbarPage());
			// Returns true once the dialog has been shown, whatever the user did in it.
			return true;
		} else {
			JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("navbar.not.enough.page.warning"), Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}
	
	public Object clone() {
		try {
			// newInstance needs a public no-argument constructor. That constructor builds the
			// resource labels (and the debug bindings), which setDataFrom then replaces. Any
			// failure is rethrown unchecked.
			Element result = (Element)getClass().newInstance();
			result.setDataFrom(this);
			return result;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public void setDataFrom(Element src) {
		// Resize handling is turned off before copying, so navbarPageResized does nothing for this
		// element from here on.
		listenToResize = false;
		// The source must be a NavbarElement, and its page is cloned, so reading from it leaves
		// the source untouched.
		NavbarPage srcNavbarPage = (NavbarPage)((NavbarElement)src).getNavbarPage().clone();
		NavbarPage navbarPage = getNavbarPage();
		// Minimum and preferred size are pinned to the source page's current size.
		navbarPage.setMinimumSize(srcNavbarPage.getSize());
		navbarPage.setPreferredSize(srcNavbarPage.getSize());
		navbarPage.setDefaultActiveImage(srcNavbarPage.getDefaultActiveImage());
		navbarPage.setDefaultInactiveImage(srcNavbarPage.getDefaultInactiveImage());
		navbarPage.setDefaultMouseOverImage(srcNavbarPage.getDefaultMouseOverImage());
		navbarPage.setXMargin(srcNavbarPage.getXMargin());
		navbarPage.setYMargin(srcNavbarPage.getYMargin());
		navbarPage.setXTextMargin(srcNavbarPage.getXTextMargin());
		navbarPage.setYTextMargin(srcNavbarPage.getYTextMargin());
		navbarPage.setGap(srcNavbarPage.getGap());
		navbarPage.setColumnLayout(srcNavbarPage.getColumnLayout());
		navbarPage.setDefaultFontFamily(srcNavbarPage.getDefaultFontFamily());
		navbarPage.setDefaultFontSize(srcNavbarPage.getDefaultFontSize());
		navbarPage.setTextColor(srcNavbarPage.getTextColor());
		// The source must be a NavbarPlaceholderElement, or this cast throws ClassCastException.
		// Labels pass through getText, so any markup in the source button text is lost.
		setText(((NavbarPlaceholderElement)src).getText());
		navbarPage.setBold(srcNavbarPage.isBold());
		navbarPage.setItalic(srcNavbarPage.isItalic());
		navbarPage.setUnderline(srcNavbarPage.isUnderline());
		setSelected(src.isSelected());
		setElementBounds(src.getElementBounds());
	}
	
	/**
	 * Rebuilds the glass pane when the navbar page is resized, unless
	 * resize handling has been turned off.
	 */
	protected void navbarPageResized() {
		// When resizing is handled, the glass pane is rebuilt so its overlay follows the new size
		// and orientation.
		if (listenToResize) {
			super.navbarPageResized();

			setGlassPane(createGlassPane());
		}
	}
	
	public void publish(PublishContext context, PrintWriter out) {
		NavbarPage navbarPage = getNavbarPage();
		// The marker is followed directly by the first setting, and each image line begins with
		// four spaces; an image that is null is left out entirely.
		out.print("<!--$navbarPlaceholder");
		if (navbarPage.getDefaultActiveImage() != null) {
			out.print("    active=" + navbarPage.getDefaultActiveImage().getAssetID() + "\n");
		}
		if (navbarPage.getDefaultInactiveImage() != null) {
			out.print("    inactive=" + navbarPage.getDefaultInactiveImage().getAssetID() + "\n");
		}
		if (navbarPage.getDefaultMouseOverImage() != null) {
			out.print("    mouseover=" + navbarPage.getDefaultMouseOverImage().getAssetID() + "\n");
		}
		// Newlines become '|' so all labels fit on one line, e.g. "Home\nAbout" is written as
		// text=Home|About. Orientation is "horizontal" only for column layout 0.
		out.print("    text=" + getText().replace('\n', '|')
			+ "\n" + "    bold=" + navbarPage.isBold()
			+ "\n" + "    italic=" + navbarPage.isItalic()
			+ "\n" + "    underline=" + navbarPage.isUnderline()
			+ "\n" + "    font=" + navbarPage.getDefaultFontFamily()
			+ "\n" + "    fontcolor=" + Util.hexSix(navbarPage.getTextColor())
			+ "\n" + "    fontsize=" + navbarPage.getDefaultFontSize()
			+ "\n" + "    spacing=" + navbarPage.getGap()
			+ "\n" + "    orientation=" + (navbarPage.getColumnLayout() == 0 ? "horizontal" : "vertical") 
			+ "$-->");

		out.print("<!--$begin exclude$--><table border=1 width=" + getElementWidth() + " height=" + getElementHeight() + "><tr><td align=center bgcolor=\"#ccccff\"><font face=\"Arial\" size=\"-1\">" + Util.msg("navbar.placeholder.text") + "</td></tr></table><!--$end exclude$-->");
	}
	
}
