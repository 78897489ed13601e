package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * View and edit the HTML content for an element.
 */
public class HtmlPropertiesDialog extends PropertySetDialog {
	private Element elementClone;
	/**
	 * Leave this field without an initializer. createElementPreview sets it while the superclass
	 * constructor runs, and field initializers run after that, so an initializer would wipe the
	 * value.
	 */
	private JTextArea previewPane;

	/**
	 * Shows the HTML properties dialog.
	 *
	 * @param       element The element whose properties are shown by the dialog.
	 */
	public static void show(Element element) {
		HtmlPropertiesDialog dialog = new HtmlPropertiesDialog(element);
		dialog.setVisible(true);
	}

	/**
	 * Standard constructor.
	 *
	 * @param       element The element whose properties are displayed by this dialog.
	 */
	private HtmlPropertiesDialog(Element element) {
		// The textArea ids match the property names in getPropertySet. {$message...} labels
		// resolve through the "message." prefix, and elementPreview is built by process below.
		super(ApplicationFrame.getInstance(), Util.msg("html.properties.dialog.title"), getPropertySet(element),
			"<table>" +
			"  <row>" +
			"    <cell>" +
			"      <table>" +
			"        <row>" +
			"          <cell>" +
			"            <label labelFor=\"htmlBefore\">{$message.html.properties.dialog.html.before}</label>" +
			"          </cell>" +
			"          <cell anchor=\"east\">" +
			"            <textToolBar/>" +
			"          </cell>" +
			"        </row>" +
			"        <row>" +
			"          <cell colspan=\"2\">" +
			"            <textArea id=\"htmlBefore\" columns=\"35\" rows=\"5\"/>" +
			"          </cell>" +
			"        </row>" +
			"        <row>" +
			"          <cell insets=\"12, 3, 3, 3\">" +
			"            <label labelFor=\"htmlInside\">{$message.html.properties.dialog.html.inside}</label>" +
			"          </cell>" +
			"          <cell insets=\"12, 3, 3, 3\" anchor=\"east\">" +
			"            <textToolBar/>" +
			"          </cell>" +
			"        </row>" +
			"        <row>" +
			"          <cell colspan=\"2\">" +
			"            <textArea id=\"htmlInside\" columns=\"35\" rows=\"5\"/>" +
			"          </cell>" +
			"        </row>" +
			"        <row>" +
			"          <cell insets=\"12, 3, 3, 3\">" +
			"            <label labelFor=\"htmlAfter\">{$message.html.properties.dialog.html.after}</label>" +
			"          </cell>" +
			"          <cell insets=\"12, 3, 3, 3\" anchor=\"east\">" +
			"            <textToolBar/>" +
			"          </cell>" +
			"        </row>" +
			"        <row>" +
			"          <cell colspan=\"2\">" +
			"            <textArea id=\"htmlAfter\" columns=\"35\" rows=\"5\"/>" +
			"          </cell>" +
			"        </row>" +
			"      </table>" +
			"    </cell>" +
			"    <cell>" +
			"      <elementPreview/>" +
			"    </cell>" +
			"  </row>" +
			"</table>");

		// The preview publishes a clone, so typing never calls the setters on the element being
		// edited.
		elementClone = (Element)element.clone();
		// This call must wait until after super() returns. The preview pane is created during the
		// superclass constructor, but processingStripper is initialized only afterwards.
		updatePreview();

		// One listener serves all three areas. Any edit republishes the whole clone.
		DocumentListener listener = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				updatePreview();
			}

			public void insertUpdate(DocumentEvent e) {
				updatePreview();
			}

			public void removeUpdate(DocumentEvent e) {
				updatePreview();
			}
		};
		((JTextArea)components.get("htmlBefore")).getDocument().addDocumentListener(listener);
		((JTextArea)components.get("htmlInside")).getDocument().addDocumentListener(listener);
		((JTextArea)components.get("htmlAfter")).getDocument().addDocumentListener(listener);
	}

	/**
	 * Processes elements found in the layout.
	 *
	 * @param       element The layout element to process.
	 *
	 * @return      The component created from the specified layout element.
	 */
	@Override
	protected JComponent process(org.w3c.dom.Element element) {
		String tagName = element.getTagName();
		// Only the elementPreview tag is handled here. All other layout tags go to the superclass.
		if (tagName.equals("elementPreview")) {
			return createElementPreview();
		} else {
			return super.process(element);
		}
	}

	/**
	 * Creates and initializes the element preview component.
	 *
	 * @return      A component that displays the element being edited.
	 */
	protected JComponent createElementPreview() {
		JPanel result = new JPanel(new BorderLayout());

		previewPane = new JTextArea();
		previewPane.setLineWrap(true);
		previewPane.setWrapStyleWord(true);
		previewPane.setEditable(false);
		// A null background makes the read-only text area use its parent's background.
		previewPane.setBackground(null);

		JScrollPane scrollPane = new JScrollPane(previewPane);
		scrollPane.setBorder(null);
		result.add(scrollPane);

		result.setBorder(BorderFactory.createTitledBorder("Preview"));
		result.putClientProperty("GridBagConstraints.weightx", new Integer(1));
		result.putClientProperty("GridBagConstraints.weighty", new Integer(1));
		result.putClientProperty("GridBagConstraints.fill", new Integer(GridBagConstraints.BOTH));
		// The preferred size equals the minimum of 200 by 50.
		result.setMinimumSize(new Dimension(200, 50));
		result.setPreferredSize(result.getMinimumSize());

		return result;
	}

	/**
	 * The pattern used to strip off processing instructions embedded in
	 * comments that begin and end with a dollar sign.
	 */
	private Matcher processingStripper = Pattern.compile("(?s)<!--\\$.*?\\$-->").matcher("");

	/**
	 * Updates the preview area.
	 */
	synchronized private void updatePreview() {
		// The method is synchronized because the single processingStripper matcher is reset and
		// reused on every call.
		elementClone.setHtmlBefore(((JTextArea)components.get("htmlBefore")).getText());
		elementClone.setHtmlInside(((JTextArea)components.get("htmlInside")).getText());
		elementClone.setHtmlAfter(((JTextArea)components.get("htmlAfter")).getText());

		StringWriter buffer = new StringWriter();
		try {
			// The dummy peers are removed in the finally block even when publishing throws.
			Util.createDummyPeers(elementClone);
			elementClone.publish(PublishContext.createLocalContext(), new PrintWriter(buffer));
		} catch (PublishException e) {
			// If publishing fails, the preview shows whatever was written before the failure.
			e.printStackTrace();
		} finally {
			Util.removeDummyPeers(elementClone);
		}

		// Put a zero-width space (U+200B) after every '>' and before every '<'
		// so the word-wrapping text area gets break points around the tags.
		String html = Util.changestr("<", Util.changestr(">", buffer.toString(), ">\u200b"), "\u200b<");
		// The exact onSubmit alert attribute built from form.local.unsupported.message is removed.
		// This works after the zero-width spaces are added because the attribute contains no angle
		// brackets.
		html = Util.changestr(" onSubmit=\"alert('" + Util.msg("form.local.unsupported.message") + "')\"", html, "");

		processingStripper.reset(html);
		// (?s) lets a comment span lines, and the lazy .*? stops at the first $-->. For example,
		// "a<!--$p$-->b" becomes "a", two zero-width spaces, "b".
		html = processingStripper.replaceAll("");

		previewPane.setText(html);
	}

	/**
	 * Gets the property set that will be used to search for property components.
	 *
	 * @param       element The element whose properties are displayed by this dialog.
	 *
	 * @return      A property set for the element.
	 */
	static public PropertySet getPropertySet(Element element) {
		// These names must match the textArea ids in the dialog layout.
		PropertySet htmlProperties = new ReflectivePropertySet(element, "htmlBefore", "htmlAfter", "htmlInside");
		CompositePropertySet result = new CompositePropertySet();
		result.setBasePropertySet(htmlProperties);
		// The "message." prefix routes {$message.*} lookups in the layout to the message property
		// set.
		result.addPropertySet("message.", Util.getMessagePropertySet());

		return result;
	}
}
