/*
 * Adds, changes or removes a link on the current selection, or inserts a new text link element
 * when no single text or picture element is selected. actionPerformed first calls
 * setDefaultsFromSelectedElement to fill the selectedElement, defaultLink and defaultText fields,
 * then builds an InsertLinkDialog that reads those fields along with defaultChooserType and
 * clearLinkEnabled. The dialog's Create and Remove buttons validate the chooser's link and hand it
 * to processLink. processLink then sets a picture's link with a ChangeLinkEdit, rewrites the
 * selected text and its link attribute, or inserts a centered text element with an InsertEdit.
 * Both buttons stop the page's undo listening around processLink and add the result of
 * startUndoListening to the undo manager in a finally block.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.LinkLabel;
import com.yahoo.sitebuilder.NewLinkChooser;
import com.yahoo.sitebuilder.NewLinkChooser.FileChooser;
import com.yahoo.sitebuilder.NewLinkChooser.HREFChooser;
import com.yahoo.sitebuilder.NewLinkChooser.HttpChooser;
import com.yahoo.sitebuilder.NewLinkChooser.MailtoChooser;
import com.yahoo.sitebuilder.NewLinkChooser.OtherChooser;
import com.yahoo.sitebuilder.NewLinkChooser.PageChooser;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.Linkable;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.ChangeLinkEdit;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.LabelUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * An action that (a) adds a Link to a PictureElement, TextElement, or selected
 * text in a TextElement, or (b) adds a TextElement Link. To call this action,
 * you must call the two-arg constructor.
 */
public class InsertLinkAction extends AbstractInsertAction {
	/**
	 * The dialog's layout depends on the outer selectedElement: the link-text row exists only when
	 * there is no element or a TextElement is selected, and a PictureElement instead gets a
	 * thumbnail preview.
	 */
	private class InsertLinkDialog extends ModalDialog {
		/**
		 * Assigned only in the no-element or TextElement branch of init, so it stays null for
		 * pictures; every read of it is behind the same selectedElement check.
		 */
		private JTextField linkTextField;

		/**
		 * True while the preview ends in " ..."; it stops setPreviewText's near-limit branch from
		 * appending the suffix a second time.
		 */
		private boolean postfixedPreview = false;

		/**
		 * Clickable preview of the link text or picture thumbnail; its action listener opens the
		 * chosen destination.
		 */
		private LinkLabel preview;

		/**
		 * Two constructors let the owner be either a Frame or a Dialog; actionPerformed picks one
		 * by the type of the active window.
		 */
		public InsertLinkDialog(Frame parent, String defaultText, Link defaultLink) {
			super(parent, Util.msg("link.dialog.title"));
			init(defaultText, defaultLink);
		}

		public InsertLinkDialog(Dialog parent, String defaultText, Link defaultLink) {
			super(parent, Util.msg("link.dialog.title"));
			init(defaultText, defaultLink);
		}

		/**
		 * One GridBagConstraints object is reused for every row, so each add picks up every
		 * setting left from earlier rows (for example, fill BOTH stays in effect until reset to
		 * NONE). Reordering these steps changes the layout.
		 */
		private void init(String defaultText, Link defaultLink) {

			setResizable(false);

			Container pane = getContentPane();
			pane.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			// The chooser is stored in the outer field so the button handlers and
			// showHrefRequiredMessage can read it. defaultLink preselects its destination, and a
			// non-null defaultChooserType overrides which type is shown.
			chooser = new NewLinkChooser(Util.msg("link.dialog.link.type.label"), defaultLink, "", null, true);
			if (defaultChooserType != null) {
				chooser.setSeletedChooser(defaultChooserType);
			}

			// Repacks when the link type changes, since each type's panel has a different size. It
			// keeps showLinked in step with whether a link is selected. It refreshes the preview
			// text only when the link-text field exists.
			chooser.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// The event source is compared by identity with a shared constant object to
					// tell a link-type change from other changes.
					if (e.getSource() == NewLinkChooser.CHANGED_LINK_TYPE_EVENT)
						pack();

					if (chooser.getSelectedLink() == null) {
						showLinked = false;
					} else {
						showLinked = true;
					}
					
					if (selectedElement == null || (selectedElement instanceof TextElement)) {
						setPreviewText();						
					}
				}
			});

			// link type chooser
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(0, 0, 0, 0);
			pane.add(chooser, c);

			if (selectedElement == null || (selectedElement instanceof TextElement)) {
				//link text field
				c.gridwidth = GridBagConstraints.RELATIVE;
				c.insets = new Insets(6, 6, 12, 6);
				// Step numbering continues after the chooser's own steps: if getCurrentStep
				// returns 2, the label reads "3. " followed by the message.
				AdvancedLabel linkTextLabel = new AdvancedLabel(chooser.getCurrentStep() + 1 + ". " + Util.msg("link.dialog.link.text.label"));
				pane.add(linkTextLabel, c);

				c.gridwidth = GridBagConstraints.REMAINDER;
				c.fill = GridBagConstraints.BOTH;

				linkTextField = new JTextField(defaultText);
				// Selecting the default text means the first keystroke replaces it.
				linkTextField.selectAll();
				// Each insert, remove or attribute change in the field re-runs setPreviewText, so
				// the preview tracks the text as it is typed.
				linkTextField.getDocument().addDocumentListener(new DocumentListener() {
					public void changedUpdate(DocumentEvent e) {
						setPreviewText();
					}

					public void insertUpdate(DocumentEvent e) {
						setPreviewText();
					}

					public void removeUpdate(DocumentEvent e) {
						setPreviewText();
					}
				});

				// force mnemonic widthout user press ALT
				linkTextLabel.setLabelFor(linkTextField);

				pane.add(linkTextField, c);

				// Packing first gives the field a real height. The minimum width is then fixed at
				// 100 with that height, and the preferred size is pinned to it so a long default
				// text does not widen the dialog.
				pack();
				linkTextField.setMinimumSize(new Dimension(100, linkTextField.getSize().height));
				linkTextField.setPreferredSize(linkTextField.getMinimumSize());
			}

			// link text preview
			preview = new LinkLabel("\ufeff") {
				// Turns on antialiasing before the label paints its text.
				public void paintComponent(Graphics gc) {
					Graphics2D g = (Graphics2D) gc;
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					super.paintComponent(g);
				}
			};
			preview.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Page links are resolved to a Page on a background thread in
						// ApplicationFrame.THREAD_GROUP, and the preview is opened on the event
						// thread via invokeLater. Every other link type is parsed as a URL and
						// passed to Util.showDocument.
						if (chooser.getSelectedChooser() instanceof PageChooser) {
							// Complain if no HREF has been specified.
							if (chooser.getSelectedLink() == null) {
								showHrefRequiredMessage();
								return;
							}
							new Thread(ApplicationFrame.THREAD_GROUP, "InsertLink") {
								public void run() {
									try {
										// Assumes the page chooser's HREF is an AssetHREF wrapping
										// a PageAsset.
										PageAsset pageAsset = (PageAsset) ((AssetHREF) chooser.getSelectedLink().getHREF()).getAsset();
										Page page = pageAsset.getPage(true, false, InsertLinkDialog.this);

										SiteBuilderPageWindow window = (SiteBuilderPageWindow) Util.getSiteBuilderWindow(InsertLinkDialog.this);
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												PreviewAction.preview(window, page);
											}
										});
									} catch (IOException ex) {
										// An IOException while loading the page shows the
										// malformed-page warning.
										JOptionPane.showMessageDialog(InsertLinkDialog.this, Util.msg("link.href.malformed.page.message"), Util.msg("link.href.malformed.page.title"), JOptionPane.WARNING_MESSAGE);
									}
								}
							}.start();
						} else {
							// Complain if no HREF has been specified.
							if (chooser.getSelectedLink() == null) {
								showHrefRequiredMessage();
								return;
							}

							// A link string that does not parse as a URL falls through to the
							// MalformedURLException handler below, which picks its message by
							// chooser type.
							URL url = new URL(chooser.getSelectedLink().getHREF().getLinkString(null));
							Util.showDocument(url);
						}
					} catch (MalformedURLException ex) {
						// The warning text depends on the selected chooser: http, mailto, or a
						// generic message for any other type.
						if (chooser.getSelectedChooser() instanceof HttpChooser)
							JOptionPane.showMessageDialog(InsertLinkDialog.this, Util.msg("link.href.malformed.url.message"), Util.msg("link.href.malformed.url.title"), JOptionPane.WARNING_MESSAGE);
						else if (chooser.getSelectedChooser() instanceof MailtoChooser)
							JOptionPane.showMessageDialog(InsertLinkDialog.this, Util.msg("link.href.malformed.mailto.message"), Util.msg("link.href.malformed.mailto.title"), JOptionPane.WARNING_MESSAGE);
						else
							JOptionPane.showMessageDialog(InsertLinkDialog.this, Util.msg("link.href.malformed.other.message"), Util.msg("link.href.malformed.other.title"), JOptionPane.WARNING_MESSAGE);
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(InsertLinkDialog.this, Util.msg("link.href.malformed.page.message"), Util.msg("link.href.malformed.page.title"), JOptionPane.WARNING_MESSAGE);
					} catch (ClassCastException ex) {
						// A failed cast of the HREF or asset, when thrown on this thread, is
						// reported with the same malformed-page message.
						JOptionPane.showMessageDialog(InsertLinkDialog.this, Util.msg("link.href.malformed.page.message"), Util.msg("link.href.malformed.page.title"), JOptionPane.WARNING_MESSAGE);
					}
				}
			});

			JPanel previewPane = new JPanel(new FlowLayout());
			// A 3-pixel empty left margin sits outside the titled border.
			previewPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0), BorderFactory.createTitledBorder(Util.msg("link.dialog.preview.label"))));

			previewPane.add(preview);
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(0, 0, 0, 3);
			pane.add(previewPane, c);
			// use selected font for text elements
			if (selectedElement != null && (selectedElement instanceof TextElement)) {
				TextElement textElement = (TextElement) selectedElement;
				String fontFamily = textElement.getSelectionFontFamily(); 
				if (fontFamily != null) {
					int fontSize = textElement.getSelectionFontSize();
					if (fontSize < 0) {
						fontSize = textElement.getDefaultTextFont().getSize();
					}
					int fontStyle = 0;
					if (textElement.getSelectionBold() && textElement.getSelectionItalic()) {
						fontStyle = Font.BOLD + Font.ITALIC;
					} else if (textElement.getSelectionBold()) {
						fontStyle = Font.BOLD;
					} else if (textElement.getSelectionItalic()) {
						fontStyle = Font.ITALIC;
					}
					preview.setFont(new Font(fontFamily, fontStyle, fontSize));
				} else {
					// With no selection font family, the font comes from the text pane's current
					// input attributes.
					Font font = textElement.getTextPane().getStyledDocument().getFont(textElement.getTextPane().getInputAttributes());
					Color foreground = textElement.getTextPane().getStyledDocument().getForeground(textElement.getTextPane().getInputAttributes());
					preview.setFont(font);
				}
				setPreviewText();
			} else if (selectedElement != null && (selectedElement instanceof PictureElement)) {
				// Packing first gives getWidth a real value. The thumbnail is then scaled to fit
				// the dialog width minus 30 and a height of 100.
				pack();
				Image pictureImage = ((PictureElement) selectedElement).getImage();
				if (pictureImage != null) {
					pictureImage = Util.createThumbnail(pictureImage, getWidth() - 30, 100);
					preview.setIcon(new ImageIcon(pictureImage));
				} else {
					preview.setIcon(null);
				}
			} else {
				// With nothing selected, the preview uses the active page's default font, matching
				// the font processLink later gives the new text element.
				preview.setFont(ApplicationFrame.getInstance().getActivePage().getDefaultFont());
			}
			// The dialog is packed and the preview panel's size is frozen, so later pack calls
			// from setPreviewText keep the panel size while the label text changes. The label is
			// also capped at the dialog width minus 100.
			pack();
			previewPane.setMinimumSize(previewPane.getSize());
			previewPane.setPreferredSize(previewPane.getMinimumSize());
			preview.setMaximumSize(new Dimension(getWidth() - 100, preview.getPreferredSize().height));
			// The label starts with a single placeholder character. If nothing has replaced it by
			// now, it is cleared.
			if (preview.getText().equals("\ufeff")) preview.setText("");
			
			AdvancedLabel clickPreviewLabel = new AdvancedLabel(Util.msg("link.dialog.click.preview.label"), AdvancedLabel.RIGHT) {
				// Overriding setUI reapplies this styling whenever the UI delegate is installed or
				// replaced: an italic form of the preferred base font, 2 points smaller than the
				// preferred size.
				public void setUI(LabelUI ui) {
					super.setUI(ui);
					setFont(new FontUIResource(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY), Font.ITALIC | Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE), Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE) - 2));
					setForeground(Color.BLACK);
					setAntialiased(true);
					setMaximumSize(getPreferredSize());
					setOpaque(true);
				}
			};
			c.insets = new Insets(0, 0, 6, 12);
			c.anchor = GridBagConstraints.EAST;
			pane.add(clickPreviewLabel, c);
			
			// button panel with clear button
			c.insets = new Insets(6, 6, 3, 6);
			// LabelInfo splits the message into display text, mnemonic and mnemonic index.
			LabelInfo labelInfo = LabelInfo.parse(Util.msg("link.dialog.remove.button.label"));
			JButton clearLink = new JButton(labelInfo.getText());
			clearLink.setMnemonic(labelInfo.getMnemonic());
			clearLink.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
			c.insets = new Insets(0, 0, 0, 9);
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.EAST;
			clearLink.addActionListener(new ActionListener() {
				// Remove strips the link. A text element keeps the text in the field, and a
				// picture's link is set to null. The button is enabled only when actionPerformed
				// found an existing link, which requires a selected text or picture element.
				public void actionPerformed(ActionEvent e) {
					// Remove the link.
					chooser.clearSelectedHREF();
					showLinked = false;
					
					Page page = getActivePage();
					// Undo listening is paused while processLink edits. The finally block restarts
					// it and adds the returned edit to the undo manager even if processLink
					// throws.
					page.stopUndoListening();
					try {
						if ((selectedElement != null) && (selectedElement instanceof TextElement)) {
							processLink(page, linkTextField.getText(), null);
						} else {
							processLink(page, "", null);
						}
						dispose();
					} finally {
						page.getUndoManager().addEdit(page.startUndoListening());
					}	
				}
			});
			clearLink.setEnabled(clearLinkEnabled);

			// OK/Cancel buttons
			OKCancelButtonPanel buttons = new OKCancelButtonPanel(this, new ActionListener() {
				// Validation runs in this order: non-empty link text, an existing local file with
				// confirmed import, a non-null link, then a well-formed http or mailto URL. Each
				// failed check returns and leaves the dialog open, and the finally block still
				// resumes undo listening.
				public void actionPerformed(ActionEvent e) {

					Page page = getActivePage();
					page.stopUndoListening();
					try {
						if (selectedElement == null || (selectedElement instanceof TextElement)) {

							// text will have contents
							String linkText = linkTextField.getText();
							if (linkText.length() == 0) {
								JOptionPane.showMessageDialog(InsertLinkDialog.this, Util.msg("link.text.required.message"), Util.msg("link.text.required.title"), JOptionPane.WARNING_MESSAGE);
								return;
							}
						}

						HREFChooser selectedChooser = chooser.getSelectedChooser();
						Link link = chooser.getSelectedLink();

						// prompt user to know that local link will be imported as site asset with reference
						// in this link
						if (chooser.isSelectedHREFLocal()) {
							if (selectedChooser instanceof FileChooser)
								if ((((FileChooser) selectedChooser).getSelectedFile() == null) || !((FileChooser) selectedChooser).getSelectedFile().exists()) {
									JOptionPane.showMessageDialog(InsertLinkDialog.this, Util.msg("link.file.not.exist.message"), Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
									return;
								}
							int result = JOptionPane.showConfirmDialog(InsertLinkDialog.this, Util.msg("link.local.file.message"), Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION);
							if (result != JOptionPane.OK_OPTION) // Cancel link processing
								return;
							HREF href = link.getHREF();
							try {
								Asset asset = Site.getActiveSite().importAsset(new URL(href.getLinkString(null)), Site.FILE_PATH + "/", Util.getActiveWindow());
								if (asset != null) {
									link = new Link(asset.getHREF(), chooser.getSelectedLink().getTarget());
								}
							} catch (IOException ex) {
								Util.reportException(ex);
							}
						}

						// Complain if no link destination has been specified.
						if (link == null) {
							showHrefRequiredMessage();
							return;
						}

						// Warn about malformed HTTP or mailto URLs.
						try {
							String url = link.getHREF().getLinkString(null);
							new URL(url);
						} catch (MalformedURLException ex) {
							if (selectedChooser instanceof HttpChooser) {
								JOptionPane.showMessageDialog(InsertLinkDialog.this, Util.msg("link.href.malformed.url.message"), Util.msg("link.href.malformed.url.title"), JOptionPane.WARNING_MESSAGE);
								return;
							} else if (selectedChooser instanceof MailtoChooser) {
								JOptionPane.showMessageDialog(InsertLinkDialog.this, Util.msg("link.href.malformed.mailto.message"), Util.msg("link.href.malformed.mailto.title"), JOptionPane.WARNING_MESSAGE);
								return;
							}
						}

						if ((selectedElement == null) || (selectedElement instanceof TextElement)) {
							// Set the selected link and location
							processLink(page, linkTextField.getText(), link);
							dispose();
						} else {
							processLink(page, "", link);
							dispose();
						}
					} finally {
						page.getUndoManager().addEdit(page.startUndoListening());
					}
				}
			}, "context.link.dialog");
			// The Remove button is inserted at index 1 of the button panel, and the OK button is
			// relabelled as the create button.
			buttons.addButton(clearLink, 1);
			buttons.getOKButton().setText(Util.msg("link.dialog.create.button.label"));
			c.insets = new Insets(12, 3, 3, 3);
			c.weightx = 0.0;
			c.fill = GridBagConstraints.NONE;
			// weighty 1.0 gives this last row all the extra vertical space, and SOUTH anchoring
			// pins the buttons to the bottom of the dialog.
			c.anchor = GridBagConstraints.SOUTH;
			c.weighty = 1.0;
			c.gridheight = GridBagConstraints.REMAINDER;
			pane.add(buttons, c);
			chooser.requestFocus();
		}

		/**
		 * Builds the warning for the selected chooser type. The other chooser has its own message,
		 * and a chooser matching none of the five types leaves the message empty.
		 */
		private void showHrefRequiredMessage() {

			// Display an error message.
			String destinationMsg = "";
			HREFChooser selectedChooser = chooser.getSelectedChooser();
			if (selectedChooser instanceof HttpChooser)
				destinationMsg = Util.msg("link.href.required.message", Util.msg("link.href.destination.url"));
			else if (selectedChooser instanceof MailtoChooser)
				destinationMsg = Util.msg("link.href.required.message", Util.msg("link.href.destination.mailto"));
			else if (selectedChooser instanceof PageChooser)
				destinationMsg = Util.msg("link.href.required.message", Util.msg("link.href.destination.page"));
			else if (selectedChooser instanceof FileChooser)
				destinationMsg = Util.msg("link.href.required.message", Util.msg("link.href.destination.file"));
			else if (selectedChooser instanceof OtherChooser)
				destinationMsg = Util.msg("link.href.required.other.message");
			JOptionPane.showMessageDialog(InsertLinkDialog.this, destinationMsg, Util.msg("link.href.required.title"), JOptionPane.WARNING_MESSAGE);
		}

		/**
		 * Sets the preview text so that it stays within 300 pixels. Below the limit the full text
		 * is shown. If the width minus the font's max advance still reaches the limit, character
		 * widths are summed until they reach 300, the text is cut one character before that point,
		 * and " ..." is added. Example: 40 characters of 10 pixels with a max advance of 12 gives
		 * 388 ≥ 300; the loop stops at i = 30, so 29 characters are kept.
		 */
		public final void setPreviewText() {
			final int LINK_PREVIEW_WIDTH_MAX = 300;
			FontMetrics metrics = preview.getFontMetrics(preview.getFont());
			int linkTextWidth = metrics.stringWidth(linkTextField.getText());
			// link label may be too wide so we need to postfix it
			if (linkTextWidth < LINK_PREVIEW_WIDTH_MAX) {
				preview.setText(linkTextField.getText());
				postfixedPreview = false;
			} else if (linkTextWidth - metrics.getMaxAdvance() >= LINK_PREVIEW_WIDTH_MAX) { // see how many characters we can take
				int i = 0, width = 0;
				for (char[] textArray = linkTextField.getText().toCharArray(); (i < textArray.length) && (width < LINK_PREVIEW_WIDTH_MAX); i++)
					width += metrics.charWidth(textArray[i]);
				preview.setText(linkTextField.getText().substring(0, i - 1) + " ...");
				postfixedPreview = true;
			} else if (!postfixedPreview) {
				preview.setText(linkTextField.getText() + " ...");
				postfixedPreview = true;
			}
			
			// Non-empty text lets the label compute its own size. Empty text pins it to its
			// current preferred width and height so the preview row does not collapse.
			if (!linkTextField.getText().equals("")) {
				preview.setMinimumSize(null);
				preview.setPreferredSize(null);
			} else {
				preview.setMinimumSize(new Dimension(preview.getPreferredSize().width, preview.getHeight()));
				preview.setPreferredSize(preview.getMinimumSize());
			}

			pack();
		}
	}

	/**
	 * Character-attribute key under which text documents store a Link object on each linked
	 * character.
	 */
	private static final String TEXT_ATTR = "TextElement.linkURL";

	protected NewLinkChooser chooser;

	/**
	 * When non-null, init preselects this chooser type; this class never assigns it.
	 */
	protected String defaultChooserType;

	/**
	 * Set by actionPerformed before the dialog is built; init copies it onto the Remove button.
	 */
	private boolean clearLinkEnabled = false;

	/**
	 * Tracks whether the chooser currently has a link; the chooser listener and the Remove button
	 * update it.
	 */
	private boolean showLinked = false;

	/**
	 * Set by setDefaultsFromSelectedElement to a single selected text or picture element, or null,
	 * and cleared after the dialog call returns. Null makes processLink insert a new text element.
	 */
	Element selectedElement;

	String defaultText = "";

	Link defaultLink = null;

	public InsertLinkAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}

	/**
	 * Grows a range outward from index while neighbouring characters carry an equal Link. It
	 * returns {start, exclusive end}, or null if index has no link. Example: a link on characters
	 * 4 to 8 with index 6 gives {4, 9}. e starts at index + 1 because index is already known to be
	 * linked.
	 */
	private int[] getLinkRange(StyledDocument document, int index) {
		javax.swing.text.Element elem = document.getCharacterElement(Math.max(0, index));
		Link link = (Link) elem.getAttributes().getAttribute(TEXT_ATTR);
		if (link != null) {
			int s = index;
			while (s > 0 && link.equals(document.getCharacterElement(s - 1).getAttributes().getAttribute(TEXT_ATTR)))
				s--;
			int e = index + 1;
			while (e < document.getLength() && link.equals(document.getCharacterElement(e).getAttributes().getAttribute(TEXT_ATTR)))
				e++;

			return new int[] { s, e };
		}
		return null;
	}

	/**
	 * Applies selectedLink, where null means remove, to the current target. For a picture, the old
	 * link is saved for undo. For a TextElement, the selection is rewritten and re-linked. With no
	 * element, a new text link element is created.
	 */
	protected final void processLink(Page page, String linkText, Link selectedLink) {

		if (selectedElement instanceof PictureElement) {

			Link oldLink = ((PictureElement) selectedElement).getLink();

			((PictureElement) selectedElement).setLink(selectedLink);

			page.getUndoManager().addEdit(new ChangeLinkEdit((PictureElement) selectedElement, oldLink, selectedLink));

		} else {

			if (selectedElement instanceof TextElement) {
				final TextElement text = (TextElement) selectedElement;

				if (!selectedElement.isEditMode()) {
					selectedElement.setEditMode(true);
				}

				// The text is replaced only when it differs, so unchanged text keeps its other
				// attributes. The linked range starts at the old selection start: "Hello" at 10 to
				// 15 replaced by "Hi" is linked from 10 to 12.
				int cursor = text.getTextPane().getSelectionStart();

				try {
					if (!linkText.equals(text.getDocument().getText(cursor, text.getTextPane().getSelectionEnd() - cursor))) {
						text.getTextPane().replaceSelection(linkText);
					}
				} catch (BadLocationException ex) {
					ex.printStackTrace();
					assert (false);
				}

				LinkAction.setLinkForRange(text.getDocument(), selectedLink, cursor, cursor + linkText.length());
				// When the link is removed, only the foreground of the range is merged (replace is
				// false), using the colour of the text next to the selection.
				if (selectedLink == null) {
					Color color = getForegroundAroundSelection(text, linkText);
					final StyledDocument doc = text.getTextPane().getStyledDocument();
					final SimpleAttributeSet set = new SimpleAttributeSet();
					set.addAttribute(StyleConstants.ColorConstants.Foreground, color);
					doc.setCharacterAttributes(cursor, linkText.length(), set, false);
				}
				// Focus returns to the text pane on a later event-thread turn, after the current
				// handler and its dispose call have finished.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						text.getTextPane().requestFocus();
					}
				});
			} else {
				// The new element uses the page's default font family and size. It is centered in
				// the target container, and locations are revalidated before its position is
				// recorded in the InsertEdit.
				Element newElement = Util.createTextElementLink(linkText, selectedLink, page.getDefaultFontFamily(), page.getDefaultFontSize());

				ElementContainer elementContainer = getTargetElementContainer();
				elementContainer.insertElementCentered(newElement);
				elementContainer.validateElementLocations();

				page.getUndoManager().addEdit(new InsertEdit(elementContainer, new Element[] { newElement }, null, new int[] { elementContainer.getElementPosition(newElement) }));
			}
		}
	}

	/**
	 * Takes the foreground of the character before the selection if there is one, otherwise the
	 * character after it. If the selection spans the whole text, it uses the element's selection
	 * foreground.
	 */
	private Color getForegroundAroundSelection(TextElement text, String linkText) {
		JTextPane textPane = text.getTextPane();
		int startPos = textPane.getSelectionStart();
		int endPos = textPane.getSelectionEnd();
		int textLen = text.getTextPane().getText().length(); 
		if (startPos > 0) {
			StyledDocument doc = textPane.getStyledDocument();
			return doc.getForeground(doc.getCharacterElement(startPos - 1).getAttributes());
		} else if (endPos < textLen) {
			StyledDocument doc = textPane.getStyledDocument();
			return doc.getForeground(doc.getCharacterElement(endPos).getAttributes());
		} else {
			return text.getSelectionForeground();
		}
	}

	/**
	 * Resets the three default fields, then takes the selection only when exactly one element is
	 * selected and it is a text or picture element. For text, it finds an existing link at or
	 * after the selection, expands it to the full linked range, and reads its text. When no link
	 * is found, the text is cut down to its first non-empty line.
	 */
	protected void setDefaultsFromSelectedElement() {
		selectedElement = null;
		defaultLink = null;
		defaultText = "";

		// find picture or text element to pass to dialog
		Element[] elements = getActiveElementContainer().getSelectedElements();
		if ((elements.length == 1) && ((elements[0] instanceof TextElement) || (elements[0] instanceof PictureElement))) {
			selectedElement = elements[0];
		}

		// check for existing links in selected text and pass them to dialog
		if (selectedElement instanceof TextElement) {
			TextElement text = (TextElement) selectedElement;
			int start = text.getTextPane().getSelectionStart();
			int end = text.getTextPane().getSelectionEnd();
			// Outside edit mode, the pane's selection is ignored and the search starts at position
			// 0.
			if (!selectedElement.isEditMode()) { 
				start = 0;
				end = 0;
			}

			defaultLink = (Link) text.getDocument().getCharacterElement(start).getAttributes().getAttribute(TEXT_ATTR);

			// check if the current caret position has associated link
			if ((start == end) && (defaultLink == null)) {
				// there is no current link, and the caret doesn't have any
				// associated text
				for (int i = start; i < text.getDocument().getLength(); i++) {
					defaultLink = (Link) text.getDocument().getCharacterElement(i).getAttributes().getAttribute(TEXT_ATTR);
					if (defaultLink != null) {
						// set default - select first character
						start = i;
						end = i;
						break;
					}
				}

			}

			// select whole link
			if ((start == end) && (start != text.getDocument().getLength()) && (defaultLink != null)) {
				int[] bounds = getLinkRange(text.getDocument(), start);
				assert (bounds != null);
				if (bounds != null) {
					start = bounds[0];
					end = bounds[1];
					text.getTextPane().select(start, end);
				}
			}

			if (start != end) {
				try {
					defaultText = text.getDocument().getText(start, end - start);
				} catch (BadLocationException ex) {
					ex.printStackTrace();
					assert (false);
				}
				// no currently associated text or link, select whole text
			} else if ((defaultLink == null) && !selectedElement.isEditMode()) {
				try {
					defaultText = text.getDocument().getText(0, text.getDocument().getLength());
					text.getTextPane().select(0, text.getDocument().getLength());
				} catch (BadLocationException ex) {
					ex.printStackTrace();
					assert (false);
				}
			}

			// The default text is trimmed to its first line, after skipping leading newlines and a
			// marker character found exactly at that point, and the pane selection is narrowed to
			// match. Example: "\n\nAbc\nDef" gives startPos 2 and endPos 5, so the text is "Abc".
			if ((defaultLink == null) && (defaultText != null)) {
				int startPos = 0;
				while ((startPos < defaultText.length()) && (defaultText.charAt(startPos) == '\n')) {
					startPos++;
				}
				if (defaultText.indexOf("\ue000") == startPos)
					startPos++;
				int endPos = startPos;
				while ((endPos < defaultText.length()) && (defaultText.charAt(endPos) != '\n')) {
					endPos++;
				}
				defaultText = defaultText.substring(startPos, endPos);
				text.getTextPane().select(start + startPos, start + endPos);
			}
		} else if (selectedElement instanceof PictureElement) {
			// A picture's existing link becomes the dialog default.
			defaultLink = ((Linkable) selectedElement).getLink();
		}
	}

	public void actionPerformed(ActionEvent e) {

		// The defaults must be computed before the dialog is built, because init reads
		// selectedElement, defaultText, defaultLink and clearLinkEnabled.
		setDefaultsFromSelectedElement();

		if (defaultLink != null) {
			clearLinkEnabled = true;
		} else {
			clearLinkEnabled = false;
		}

		Window window = Util.getActiveWindow();
		if (window instanceof Frame)
			new InsertLinkDialog((Frame) Util.getActiveWindow(), defaultText, defaultLink).setVisible(true);
		else
			new InsertLinkDialog((Dialog) Util.getActiveWindow(), defaultText, defaultLink).setVisible(true);

		// After the dialog call returns, a selected picture is deselected and reselected, and
		// selectedElement is cleared.
		if (selectedElement instanceof PictureElement) {
			selectedElement.setSelected(false);
			selectedElement.setSelected(true);
		}

		// Toss.
		selectedElement = null;
	}
}
