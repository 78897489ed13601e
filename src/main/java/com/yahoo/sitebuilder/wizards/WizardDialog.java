/*
 * Builds a multi-step wizard dialog from a wizard XML description, then publishes a template with
 * the values the user entered. The inherited dialog machinery passes XML elements to process,
 * which sends wizard, step, text, image, title and mailto tags to the builders here and all other
 * tags to the superclass. processWizard puts each step in a CardLayout card named by its index and
 * lists the step names beside it. setCurrentStep keeps the card, the list selection, the Back/Next
 * labels and the help topic in step. Next on the last step calls finish, which gathers every
 * property container's values and publishes them on a background thread.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.CancelAction;
import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.PropertySetException;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.help.CSH;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WizardDialog extends PropertySetDialog {

	/**
	 * Client-property key under which each step card stores its help topic id; setCurrentStep
	 * reads it back to rebind the help button.
	 */
	static final String HELP_TOPIC = "help_topic";

	protected JButton backButton;

	protected JButton nextButton;

	protected JButton helpButton;

	/**
	 * Kept so that setCurrentStep can put the arrow icon back on Next after the last step has
	 * removed it.
	 */
	private Icon nextIcon;

	protected CardLayout cardLayout;

	private String templateKey;

	private String templateDescriptor;

	private JList stepList;

	private JPanel stepPanel;

	private URL wizardPropertyURL;

	private URL templateURL;

	/**
	 * Engine class named by an optional processingEngine element; while it is null, finish calls
	 * the publish overload without an engine.
	 */
	private Class processingEngine;

	/**
	 * Card holding one step page. Its minimum and preferred sizes are its first child's preferred
	 * size, and the child is never stretched. It expects exactly one child, added in
	 * processWizard; with none, getComponent(0) throws.
	 */
	class StepPanel extends JPanel {

		public StepPanel() {}

		public void doLayout() {
			// Pins the page to the top-left corner at its preferred size, so a short step does not
			// spread across a larger card.
			Component c = getComponent(0);
			Dimension preferredSize = c.getPreferredSize();
			c.setBounds(0, 0, preferredSize.width, preferredSize.height);
		}

		public Dimension getMinimumSize() {
			return getComponent(0).getPreferredSize();
		}

		public Dimension getPreferredSize() {
			return getMinimumSize();
		}

	}

	protected WizardDialog(String wizardXML, String templateKey, String templateDescriptor, URL wizardPropertyURL,
			URL templateURL,
			PropertySet propertySet) {
		super(ApplicationFrame.getInstance(), "", propertySet, wizardXML);
		this.templateKey = templateKey;
		this.templateDescriptor = templateDescriptor;
		this.wizardPropertyURL = wizardPropertyURL;
		this.templateURL = templateURL;

		// Runs through every component registered under a property id, including mailto choosers
		// added in processMailtoChooser.
		Iterator i = components.entrySet().iterator();

		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			String key = (String) e.getKey();
			JComponent component = (JComponent) e.getValue();
			updateComponentValue(component, key, true);
		}
		// setCurrentStep uses stepList, stepPanel and cardLayout from processWizard and the
		// buttons from getButtonPanel, so both must already have run during the superclass
		// construction.
		setCurrentStep(0);
	}

	protected JComponent process(Element element) {
		String tagName = element.getTagName();

		if (tagName.equals("step")) {
			return processPage(element);
		}
		else if (tagName.equals("wizard")) {
			return processWizard(element);
		}
		else if (tagName.equals("text")) {
			return processText(element);
		}
		else if (tagName.equals("imageIcon"))
		{
			return processImageIcon(element);
		}
		else if(tagName.equals("linkChooser")){
			return processLinkChooser(element);
		}
		else if(tagName.equals("title")){
			processTitle(element);
			// The title tag only sets the dialog title, so callers must accept null here.
			return null; // not a displayable element, so nothing is rendered
		}
		else if(tagName.equals("mailtoChooser")){
			return processMailtoChooser(element);
		}
		else{
			JComponent jc = super.process( element );
			return jc;
		}
	}

	protected void processTitle(Element element) {
		// set the title of the wizard
		setTitle(getText(element).trim());
	}

	protected JComponent processMailtoChooser(Element element){
		// DOM getAttribute returns an empty string, not null, for a missing attribute, so the null
		// checks below do not filter out an absent id.
		final String id = element.getAttribute("id");

		String currentValue = null;

		if (id != null) {
			currentValue = (String) propertySet.getProperty(id);
		}

		// A value already in the property set wins; otherwise the element's default attribute
		// seeds the chooser.
		if(currentValue == null )
			currentValue = element.getAttribute("default");

		final LinkChooser.MailtoChooser chooser = new LinkChooser.MailtoChooser(null);
		chooser.setSelectedHREF(Importer.createHREF(null, currentValue));
		final String required = element.getAttribute("required");

		if (id != null) {
			components.put(id, chooser);
			propertyContainers.add(new PropertyContainer() {
				public Map<String, Object> getProperties() throws PropertySetException {
					Map<String, Object> properties = new HashMap<String, Object>();

					if (chooser.getSelectedHREF() == null) {
						properties.put(id, "");
					}
					else {
						properties.put(id, chooser.getSelectedHREF().getLinkString(PublishContext.createLocalContext()));
					}
					// With required="delete" an extra flag is sent, e.g. id "email" also yields
					// "email.delete" = "true".
					if (required.equals("delete")) {
						properties.put(id + ".delete", "true");
					}
					return properties;
				}
			});
		}

		try {
			JTextArea dummy = new JTextArea();
			// A missing or non-numeric columns attribute (getAttribute gives "") throws
			// NumberFormatException, so the chooser is set to stretch instead. A valid count takes
			// the width of a JTextArea with that many columns and keeps the chooser's own height.
			dummy.setColumns(Integer.parseInt(element.getAttribute("columns")));
			chooser.setPreferredSize(new Dimension(dummy.getPreferredSize().width, chooser.getPreferredSize().height));
			chooser.setMinimumSize(chooser.getPreferredSize());
		}
		catch (NumberFormatException ex) {
			chooser.putClientProperty("GridBagConstraints.weightx", new Integer(1));
			chooser.putClientProperty("GridBagConstraints.fill", new Integer(GridBagConstraints.BOTH));
		}
		return chooser;
	}

	/**
	 * Produces a label showing the image named by the element's value attribute.
	 */
	protected JComponent processImageIcon(Element element){
		String id = element.getAttribute("value");
		JLabel label = new JLabel(new ImageIcon (Util.getImage(id)));

		// The fill hint is stored as a client property for the dialog's grid layout to read.
		label.putClientProperty("GridBagConstraints.fill", new Integer(GridBagConstraints.HORIZONTAL));
		return label;
	}

	protected JComponent processText(Element element) {
		// Wrapping the text in html lets a JLabel show several lines, e.g. " a\nb " becomes
		// "<html>a<br>b</html>".
		JLabel label = new JLabel("<html>" + getText(element).trim().replaceAll("\n", "<br>") + "</html>");
		label.putClientProperty("GridBagConstraints.fill", new Integer(GridBagConstraints.HORIZONTAL));
		label.putClientProperty("GridBagConstraints.weightx", new Integer(1));
		return label;
	}

	protected JComponent processWizard(Element element) {
		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// The card panel is created here, before the steps are added, and kept in fields for
		// setCurrentStep and getStepCount.
		stepPanel = new JPanel(cardLayout = new CardLayout());
		NodeList children = element.getChildNodes();

		Vector<String> steps = new Vector<String>();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				if (e.getTagName().equals("step")) {
					JComponent jc = process(e);
					StepPanel panel = new StepPanel();
					panel.add(jc);
					String name = e.getAttribute("name");
					panel.putClientProperty(HELP_TOPIC, e.getAttribute("help_topic"));

					// List entries are numbered from 1, e.g. the second step named Layout shows as
					// "2. Layout".
					steps.add((steps.size() + 1) + ". " + name);
					// The card name is the count of cards before this one ("0", "1", …). It
					// matches the String.valueOf(index) that setCurrentStep passes to
					// cardLayout.show.
					stepPanel.add(panel, String.valueOf(stepPanel.getComponentCount()));
				}
				if (e.getTagName().equals("title")) {
					process(e);	// special case for title, just let it set the dialog title and not care about wizard layout
				}				
				if (e.getTagName().equals("processingEngine")){
					try {
						// If the class cannot be loaded, the error is reported and the field stays
						// null, so finish falls back to the publish call without an engine.
						processingEngine = Class.forName(e.getAttribute("name"));
					}
					catch (ClassNotFoundException ex){
						Util.reportException(ex);
					}
				}
			}
		}
		cardLayout.first(stepPanel);

		stepList = new JList(steps);
		// The prototype fixes the list's cell width from a set string rather than from the longest
		// step name.
		stepList.setPrototypeCellValue("MMMMMMMMMMMMMMMMM");
		stepList.setSelectedIndex(0);
		stepList.setFont(MetalLookAndFeel.getUserTextFont());

		LabelInfo.parse(Util.msg("steps"));
		JLabel label = new AdvancedLabel(Util.msg("steps"));
		label.setLabelFor(stepList);

		// Row 0 holds the Steps label. The card panel spans two rows to the right, and the
		// scrolling step list sits under the label at column 0, row 1.
		c.insets = new Insets(3, 6, 3, 6);
		c.anchor = GridBagConstraints.NORTHWEST;
		mainPanel.add(label, c);

		c.weightx = 1;
		c.weighty = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 2;
		mainPanel.add(stepPanel, c);

		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		JScrollPane pane = new JScrollPane(stepList);
		// Pinning the minimum to the preferred size keeps GridBagLayout from collapsing the list
		// when the dialog is short of space.
		pane.setMinimumSize(pane.getPreferredSize());

		mainPanel.add(pane, c);

		return mainPanel;
	}

	protected JComponent processPage(Element element) {
		JComponent result = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.NORTHWEST;

		AdvancedLabel title = new AdvancedLabel(element.getAttribute("name"));
		title.setAntialiased(true);
		// Page heading: bold, three points larger, with a one-pixel black rule underneath.
		title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize() + 3));
		title.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 6, 6, 0),
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK)));

		result.add(title, c);

		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				// Only table children become page content; any other child element of a step is
				// ignored. REMAINDER puts each table on its own row below the heading.
				if (e.getTagName().equals("table")) {
					result.add(process(e), c);
				}
			}
		}

		return result;
	}

	/**
	 * Collects the entered properties, closes the dialog and publishes the
	 * template in a background thread while a wait dialog is shown.
	 */
	private void finish() {
		// Marks the wizard as completed; show returns this flag.
		result = true;

		PropertySet propertySet = this.propertySet;
		final Map<String, Object> newProperties = new HashMap<String, Object>();

		Iterator i = propertyContainers.iterator();
		while (i.hasNext()) {
			PropertyContainer container = (PropertyContainer) i.next();
			// Containers are merged in list order, so a later container overwrites an earlier
			// one's value for the same key.
			newProperties.putAll(container.getProperties());
		}
		// Put last, so "template" always carries templateKey even if a container set that key.
		newProperties.put("template", templateKey);

		dispose();
		final PleaseWaitDialog dialog = new PleaseWaitDialog(ApplicationFrame.getInstance(),
				Util.msg("opening.page.title"),
				Util.msg("opening.page.message", new String[] { getTitle() }));

		// Publishing runs off the event thread. The wait dialog is disposed both when publish
		// returns and when it throws, and a failure is reported through Util.
		new Thread(ApplicationFrame.THREAD_GROUP, "WizardFinish") {
			public void run() {
				try {
					if (processingEngine != null){
						Wizards.publish(templateKey, templateDescriptor, wizardPropertyURL, templateURL,
								newProperties, processingEngine);
					}
					else {
						Wizards.publish(templateKey, templateDescriptor, wizardPropertyURL, templateURL,
								newProperties);
					}
					dialog.dispose();
				}
				catch (Exception ex) {
					dialog.dispose();
					Util.reportException(ex);
				}
			}
		}
		.start();

		dialog.setVisible(true);
	}

	public int getStepCount() {
		// One card per step element, so this equals the number of entries in the step list.
		return stepPanel.getComponentCount();
	}

	public int getCurrentStep() {
		// The list selection is the source of truth for the current step; JList returns -1 when
		// nothing is selected.
		return stepList.getSelectedIndex();
	}

	public JComponent getCurrentStepComponent() {
		return (JComponent) stepPanel.getComponent(getCurrentStep());
	}

	public void setCurrentStep(int index) {
		cardLayout.show(stepPanel, String.valueOf(index));
		// Changing the selection fires the list listener from getButtonPanel, which calls this
		// method again with the same index.
		stepList.setSelectedIndex(index);
		backButton.setEnabled(index != 0);
		// On the last step Next becomes Finish without the icon. For example, with 3 steps, index
		// 2 gets Finish and indexes 0 and 1 get Next.
		if (index == getStepCount() - 1) {
			LabelInfo labelInfo = LabelInfo.parse(Util.msg("finish"));
			nextButton.setText(labelInfo.getText());
			nextButton.setMnemonic(labelInfo.getMnemonic());
			nextButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
			nextButton.setIcon(null);
		}
		else {
			LabelInfo labelInfo = LabelInfo.parse(Util.msg("next"));
			nextButton.setText(labelInfo.getText());
			nextButton.setMnemonic(labelInfo.getMnemonic());
			nextButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
			nextButton.setIcon(nextIcon);
		}

		JComponent c = getCurrentStepComponent();
		// The help button is rebound to the topic stored on the current card, replacing the empty
		// topic set in getButtonPanel.
		ApplicationFrame.getHelpBroker().enableHelp(helpButton, (String) c.getClientProperty(HELP_TOPIC),
				ApplicationFrame.getHelpSet());
	}

	protected JPanel getButtonPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		// Tracks the largest preferred size among the buttons measured, so they can all share one
		// width and height.
		Dimension size = new Dimension(0, 0);

		LabelInfo labelInfo = LabelInfo.parse(Util.msg("next"));
		nextButton = new JButton(labelInfo.getText());
		nextButton.setMnemonic(labelInfo.getMnemonic());
		nextButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		nextIcon = Util.getIcon("Next.gif");
		nextButton.setIcon(nextIcon);
		nextButton.setHorizontalTextPosition(SwingConstants.LEFT);
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The same button moves forward or, on the last step, finishes, matching the label
				// that setCurrentStep shows.
				if (getCurrentStep() == getStepCount() - 1) {
					finish();
				}
				else {
					setCurrentStep(getCurrentStep() + 1);
				}
			}
		});

		labelInfo = LabelInfo.parse(Util.msg("back"));
		backButton = new JButton(labelInfo.getText());
		backButton.setMnemonic(labelInfo.getMnemonic());
		backButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		backButton.setIcon(Util.getIcon("Back.gif"));

		ListSelectionListener selectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				setCurrentStep(getCurrentStep());
			}
		};
		// Uses stepList, so processWizard must run before this method. Clicking a list entry jumps
		// to that step through setCurrentStep.
		stepList.addListSelectionListener(selectionListener);

		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clamped at 0, although the button is already disabled on the first step.
				setCurrentStep(Math.max(0, getCurrentStep() - 1));
			}
		});

		// A one-step wizard places neither Back nor Next on the panel, and their sizes are not
		// counted.
		if (getStepCount() > 1) {
			size = Util.max(size, backButton.getPreferredSize());
			size = Util.max(size, nextButton.getPreferredSize());

			panel.add(backButton, c);
			panel.add(nextButton, c);
			backButton.setEnabled(false);
		}

		CancelAction cancelAction = new CancelAction(WizardDialog.this);
		JButton cancelButton = new JButton(cancelAction);
		labelInfo = LabelInfo.parse(Util.msg("cancel.mnemonic"));
		cancelButton.setText(labelInfo.getText());
		cancelButton.setMnemonic(labelInfo.getMnemonic());
		cancelButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		size = Util.max(size, cancelButton.getPreferredSize());
		// The wider left inset separates Cancel and Help from the navigation buttons.
		c.insets = new Insets(3, 12, 3, 3);
		panel.add(cancelButton, c);

		labelInfo = LabelInfo.parse(Util.msg("help.mnemonic"));
		helpButton = new JButton(labelInfo.getText());
		helpButton.setMnemonic(labelInfo.getMnemonic());
		helpButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
		
		ApplicationFrame.getHelpBroker().enableHelp(helpButton, "", ApplicationFrame.getHelpSet());
		// DisplayHelpFromSource opens the help id currently set on the button, which
		// setCurrentStep updates for each step.
		helpButton.addActionListener(new CSH.DisplayHelpFromSource(ApplicationFrame.getHelpBroker()));
		size = Util.max(size, helpButton.getPreferredSize());
		c.insets = new Insets(3, 3, 3, 3);

		panel.add(helpButton, c);

		backButton.setPreferredSize(size);
		nextButton.setPreferredSize(size);
		cancelButton.setPreferredSize(size);
		helpButton.setPreferredSize(size);

		// Escape runs the same cancel action as the Cancel button whenever the dialog window has
		// focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
		getRootPane().getActionMap().put("cancel", cancelAction);
		return panel;
	}

	private void updateComponentValue(JComponent component, String id, boolean updateDefault) {
	}

	private Object getCurrentValue(Element e, String id) {
		Object currentValue = null;

		if (id != null) {
			// A stored property value takes priority; otherwise the element's default attribute is
			// returned.
			currentValue = propertySet.getProperty(id);
		}
		if (currentValue == null) {
			currentValue = e.getAttribute("default");
		}
		return currentValue;
	}

	public static boolean show(String wizardXML, String templateKey, String templateDescriptor,
			URL wizardPropertyURL, URL templateURL, PropertySet propertySet) {
		WizardDialog dialog = new WizardDialog(wizardXML, templateKey, templateDescriptor, wizardPropertyURL,
				templateURL, propertySet);
		dialog.setVisible(true);
		// result is read after setVisible returns, and finish sets it to true.
		return dialog.result;
	}
}
