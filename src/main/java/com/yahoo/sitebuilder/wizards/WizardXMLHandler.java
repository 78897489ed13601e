/*
 * Builds Swing components for the wizard-specific XML tags an XMLLayout hands over, choosing the
 * builder by tag name and returning null for any other tag. A "wizard" element becomes a
 * WizardPanel, registered in the layout context under "wizard" before its "step" children are
 * built through process, so varText labels inside the steps can find it and subscribe to step
 * changes. Buttons and link labels may create an Action from a class name through its (XMLLayout,
 * Element) constructor. The directory chooser and site chooser register value getters with the
 * context under their id so the layout can read what the user selected.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HelpPane;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.LinkLabel;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteChooserPane;
import com.yahoo.sitebuilder.SiteDirectoryChooser;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.xml.DefaultXMLHandler;
import com.yahoo.sitebuilder.xml.XMLHandler;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Constructor;

import javax.help.CSH;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WizardXMLHandler implements XMLHandler {
    /**
     * Tests the tag name against each supported tag in turn; an unknown tag yields null.
     */
    public JComponent process(Element e, XMLLayout context) {
        String tagName = e.getTagName();
        if (tagName.equals("wizard"))
            return processWizard(e, context);
        if (tagName.equals("step"))
            return processStep(e, context);
        if (tagName.equals("button"))
            return processButton(e, context);
        if (tagName.equals("varText"))
            return processVarText(e, context);
        if (tagName.equals("siteDirectoryChooser"))
            return processSiteDirChooser(e, context);
        if (tagName.equals("helpButton"))
            return processHelpButton(e, context);
        if (tagName.equals("squareBullet"))
            return processSquareBullet(e, context);
        if (tagName.equals("helpLink"))
            return processHelpLink(e, context);
        if (tagName.equals("linkLabel"))
            return processLinkLabel(e, context);
        if (tagName.equals("siteChooserPane")) {
            return processSiteChooserPane(e, context);
        }
        return null;
    }

    protected JComponent processWizard(Element e, XMLLayout context) {
        WizardPanel wp = new WizardPanel();

        NodeList nodes = e.getChildNodes();
        // Registering before the children are built lets varText elements inside the steps find
        // this panel through context.getComponent("wizard").
        context.registerComponent(wp, "wizard");

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e2 = (Element) node;

                // Only "step" elements become panels, and text nodes and other tags are skipped.
                // Each step is added under its name attribute and also registered in the context
                // under that name.
                if (e2.getTagName().equals("step")) {
                    JComponent c = process(e2, context);
                    String name = e2.getAttribute("name");
                    wp.addPanel((JPanel) c, name);
                    context.registerComponent(c, name);
                }
            }
        }
        // Runs after every step has been added, so the first step is the one shown at the start.
        wp.showFirstPanel();

        return wp;
    }

    /**
     * The label is empty until the first step-change event. On each event it rebuilds its HTML
     * from the trimmed element text. Square brackets become braces first, so that
     * AddOnElement.replaceVariables can substitute the context's current values: "Hi [name]"
     * becomes "Hi {name}" and then takes the value of name.
     */
    protected JComponent processVarText(Element e, final XMLLayout context) {
        final String text = DefaultXMLHandler.getText(e).trim();
        final JLabel label = new JLabel();

        if (context.getComponent("wizard") instanceof WizardPanel) {
            WizardPanel mainPanel = (WizardPanel) context.getComponent("wizard");
            mainPanel.addStepChangeListener(new StepChangeListener() {
                public void stepChanged(StepChangeEvent e) {
                    String newText = text.replace('[', '{');
                    newText = newText.replace(']', '}');
                    // A new MapPropertySet over context.getValues() is built on every event, so
                    // each step sees the values as they stand at that moment.
                    newText = AddOnElement.replaceVariables(newText, new MapPropertySet(context.getValues()));
                    label.setText("<html>" + newText + "</html>");
                    // need to revalidate parent because we are using HTML
                    ((JComponent) label.getParent()).revalidate();
                }
            });
        } else {
            // With no WizardPanel registered, the label never gets text; only the root component
            // is printed.
            System.err.println("context.getRootComponent: " + context.getRootComponent());
        }

        // deal with weightx
        String weightx = e.getAttribute("weightx");
        if (weightx != null && !weightx.equals("")) {
            label.putClientProperty("weightx", new Integer(weightx));
        } else
            label.putClientProperty("weightx", new Integer(1));
        label.putClientProperty("fill", new Integer(GridBagConstraints.HORIZONTAL));

        return label;
    }

    /**
     * Returns the component built by the layout for the first "table" child, and ignores any later
     * children. It returns null when the step has no table.
     */
    protected JComponent processStep(Element e, XMLLayout context) {
        NodeList nodes = e.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e2 = (Element) node;

                if (e2.getTagName().equals("table")) {
                    JComponent c = (JComponent) context.process(e2);

                    if (e.getAttribute("background") != null) {
                        // White is passed to Util.parseColor as the fallback colour.
                        Color bg = Util.parseColor(e.getAttribute("background"), Color.WHITE);
                        setBackgroundColor(c, bg);
                        // Making the step a focus cycle root keeps Tab traversal cycling among the
                        // step's own components.
                        if (c instanceof Container) {
                            ((Container) c).setFocusCycleRoot(true);
                        }
                    }

                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Any non-empty "underlined" value gives an underline on rollover in the normal label colour;
     * otherwise the label is blue with no underline. If the action class cannot be loaded or
     * built, the failure is reported and the label is returned without an action.
     */
    protected JComponent processLinkLabel(Element e, XMLLayout context) {
        LinkLabel linkLabel = new LinkLabel(e.getAttribute("text").trim());

        // See if they want an icon
        String icon = e.getAttribute("icon");
        if (icon != null && !icon.equals("")) {
            linkLabel.setIcon(Util.getIcon(icon));
        }

        // Should we underline this on mouseover and change the color?
        String underlined = e.getAttribute("underlined");
        if (underlined != null && !underlined.equals("")) {
            linkLabel.setUnderlineRollover(true);
            linkLabel.setDefaultColor(UIManager.getColor("Label.foreground"));
        } else {
            linkLabel.setUnderlineRollover(false);
            linkLabel.setDefaultColor(Color.BLUE);
        }

        String action = e.getAttribute("action");
        if (action != null && !action.equals("")) {
            try {
                Class clazz = Class.forName(action);
                Constructor c = clazz.getConstructor(new Class[] { XMLLayout.class,
                        Element.class });
                // The Action gets the layout and the element, so it can read attributes and other
                // registered components.
                final Action a = (Action) c.newInstance(new Object[] { context, e });
                linkLabel.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        a.actionPerformed(e);
                    }
                });
            } catch (Exception ex) {
                Util.reportException(ex);
            }
        }
        return linkLabel;
    }

    /**
     * The text has &lt; and &gt; decoded. setAction copies the Action's properties onto the
     * button, so it must come before configureButton, which then applies the XML text and a
     * mnemonic chosen against the context's used mnemonics.
     */
    protected JComponent processButton(Element e, XMLLayout context) {
        JButton button = new JButton();
        if (e.getAttribute("text") != null) {
            String action = e.getAttribute("action");
            String
                    text =
                            e.getAttribute("text").replaceAll("&lt;", "<").replaceAll("&gt;", ">");

            try {
                if (action != null && !action.equals("")) {
                    Class clazz = Class.forName(action);
                    Constructor c =
                            clazz.getConstructor(new Class[] { XMLLayout.class, Element.class });
                    Action a = (Action) c.newInstance(new Object[] { context, e });
                    button.setAction(a);
                }

                LabelInfo.configureButton(button, text, context.getUsedMnemonics());
            } catch (Exception ex) {
                Util.reportException(ex);
            }
            // The button is registered under the raw text attribute, before decoding, so lookups
            // must use the text exactly as written in the XML.
            context.registerComponent(button, e.getAttribute("text"));
        }
        return button;
    }

    /**
     * A missing id throws an Error. The starting directory is the property set's value for the id
     * if there is one. Otherwise it is the parent of the stored site path when that path exists,
     * or else the default site directory; for example, a stored /home/u/sites/mysite gives
     * /home/u/sites.
     */
    protected JComponent processSiteDirChooser(final Element element, final XMLLayout context) {
        final SiteDirectoryChooser result;

        final PropertySet propertySet = context.getPropertySet();
        final String id = element.getAttribute("id");
        if (id == null || id.length() == 0)
            throw new Error("directorychooser id is not defined: " + element);

        File value = (File) propertySet.getProperty(id);
        if (value == null) {
            value = Preferences.getFile(Preferences.KEY_SITE_PATH);
            if (value != null && !value.exists())
                value = null;
            if (value == null)
                value = Util.getDefaultSiteDirectory();
            else
                value = value.getParentFile();
        }

        String title = element.getAttribute("title");
        if (title == null || title.length() == 0)
            title = Util.msg("directory.dialog.title");
        result = new SiteDirectoryChooser(title);

        if (id != null) {
            result.setSelectedFile(value);
            // The registered value is the selected path as a string, or "" when nothing is
            // selected.
            context.registerComponent(result, new XMLLayout.Value() {
                public String getValue() {
                    return result.getSelectedFile() == null ? "" : result.getSelectedFile()
                            .toString();
                }
            }, id);
        }
        // The width is taken from the preferred width of a scratch JTextArea sized to the
        // "columns" attribute, and the minimum is pinned to it so the layout cannot shrink the
        // chooser. A missing or non-numeric value falls back to 250 pixels with horizontal fill.
        try {
            JTextArea dummy = new JTextArea();
            dummy.setColumns(Integer.parseInt(element.getAttribute("columns")));
            result.setPreferredSize(new Dimension(dummy.getPreferredSize().width, result
                    .getPreferredSize().height));
            result.setMinimumSize(result.getPreferredSize());
        } catch (NumberFormatException ex) {
            result.setPreferredSize(new Dimension(250, result.getPreferredSize().height));
            result.putClientProperty("fill", new Integer(GridBagConstraints.HORIZONTAL));
        }

        return result;
    }

    /**
     * The label and mnemonic come from the "help.mnemonic" message, parsed by LabelInfo.
     * enableHelp ties the button to its helpTopic, and CSH.DisplayHelpFromSource opens that topic
     * for the clicked component.
     */
    protected JComponent processHelpButton(Element e, XMLLayout context) {
        LabelInfo labelInfo = LabelInfo.parse(Util.msg("help.mnemonic"));
        JButton helpButton = new JButton(labelInfo.getText());
        helpButton.setMnemonic(labelInfo.getMnemonic());
        helpButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        ApplicationFrame.getHelpBroker().enableHelp(helpButton, e.getAttribute("helpTopic"),
                ApplicationFrame.getHelpSet());
        helpButton.addActionListener(new CSH.DisplayHelpFromSource(ApplicationFrame
                .getHelpBroker()));
        return helpButton;
    }

    /**
     * Draws a 6x6 black square at the top-left corner before the normal painting. Because the
     * panel is non-opaque, super.paintComponent does not fill the background over the square.
     * Antialiasing is switched back off before the superclass paints.
     */
    protected JComponent processSquareBullet(Element e, XMLLayout context) {
        JPanel panel = new JPanel() {
            public void paintComponent(Graphics gc) {
                Graphics2D g = (Graphics2D) gc;
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, 6, 6);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);
                super.paintComponent(g);
            }
        };
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Unlike linkLabel, the text is not trimmed. Clicking runs a HelpIDAction for the element's
     * helpID, and the text sits left of any icon, with 3-pixel side padding.
     */
    protected JComponent processHelpLink(Element e, XMLLayout context) {
        String text = DefaultXMLHandler.getText(e);
        LinkLabel result = new LinkLabel(text);
        result.setUnderlineRollover(false);
        result.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

        result.addActionListener(new HelpPane.HelpIDAction(e.getAttribute("helpID")));
        result.setHorizontalAlignment(LinkLabel.LEFT);
        result.setHorizontalTextPosition(LinkLabel.LEFT);
        return result;
    }

    /**
     * The registered value is the chooser's selected site object itself, not a string.
     */
    protected JComponent processSiteChooserPane(Element e, XMLLayout context) {
        final SiteChooserPane siteChooser = new SiteChooserPane();
        String id = e.getAttribute("id");
        if (id != null) {
            context.registerComponent(
                    siteChooser,
                    new XMLLayout.Value() {
                        @Override
                        public Object getValue() {
                            return siteChooser.getSelectedSite();
                        }
                    },
                    id);
        }
        return siteChooser;
    }

    /**
     * Recurses depth-first, so children are coloured before their parent. Every JComponent is a
     * Container, so the whole subtree is walked. JButtons keep their own background, though
     * components inside them are still recoloured.
     */
    private void setBackgroundColor(JComponent jc, Color color) {
        if (jc instanceof Container) {
            Container container = (Container) jc;

            for (int i = 0; i < container.getComponentCount(); i++) {
                Component comp = container.getComponent(i);
                if (comp instanceof JComponent) {
                    setBackgroundColor((JComponent) comp, color);
                }
            }
        }
        if (!(jc instanceof JButton)) {
            jc.setBackground(color);
        }
    }
}
