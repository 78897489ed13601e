/*
 * Builds the Swing widgets of a new-site wizard from XML layout elements: process hands each tag
 * to a builder that creates a component, wires it to components registered earlier in the
 * XMLLayout, and registers its value under the element's id. A category chooser (list or combo
 * box) feeds a TemplateDisplayer of styles. That displayer's selection then drives the page-type
 * check boxes, the page drop-down and the thumbnail, while the template count follows the
 * category. Templates load on a background thread and are regrouped on the event thread into the
 * static categories set of Category, Style and Template. Builders find the chooser and the
 * displayer under the ids "templateCategory" and "templateKey", so those elements must be
 * processed before the widgets that use them.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.RelativePathTree;
import com.yahoo.sitebuilder.SiteBuilderRadioButton;
import com.yahoo.sitebuilder.SortedComboBoxModel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.templates.AbstractTemplate;
import com.yahoo.sitebuilder.templates.Template;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.xml.XMLHandler;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

public class NewSiteXMLHandler implements XMLHandler {
    /**
     * Tree of visible templates, keyed by logical path. It is rebuilt on the event thread by each
     * loadTemplates run and cleared by cleanup.
     */
    private static RelativePathTree templateTree;
    /**
     * Client-property key that holds a template's unique name on each page-type check box, so
     * getValues can read it back.
     */
    private static String TEMPLATE_NAME = new String("template_name");
    private static String TEMPLATE = new String("template");
    private static String PROPERTY_CATEGORIES = "PROPERTY_CATEGORIES";
    /**
     * Shared category snapshot, sorted by case-insensitive name. It is replaced wholesale on the
     * event thread by loadTemplates and read by the category widgets' init runnables.
     */
    private static Set<Category> categories;
    private static PropertyChangeSupport changeSupport;
    private static NewSiteXMLHandler instance;

    public NewSiteXMLHandler() {
        changeSupport = new PropertyChangeSupport(this);
        instance = this;
    }

    /**
     * A named group of templates that is shown as one entry in the TemplateDisplayer. Its
     * templates sit in a TreeSet, so Template's own ordering decides iteration order and drops
     * duplicates.
     */
    public static class Style implements Comparable {
        private String name;
        private Set<Template> templates = new TreeSet<Template>();

        public Style(String name) {

            this.name = name;
        }

        public void addTemplate(Template template) {

            templates.add(template);
        }

        public Template[] getTemplates() {

            return templates.toArray(new Template[templates.size()]);
        }

        /**
         * Returns the first template, in set order, whose type matches; otherwise it returns the
         * first template of all. The style must hold at least one template for the fallback index
         * to exist.
         */
        public Template getTemplateForStyle(int templateType) {
            for (Template template : templates) {
                if (template.getTemplateType() == templateType) {
                    return template;
                }
            }

            return getTemplates()[0];
        }

        public boolean isDownloaded() {

            // Download state is judged by the type-1 template, or by the first template when no
            // type-1 template exists.
            return getTemplateForStyle(1).isDownloaded();
        }

        public String toString() {

            return name;
        }

        public int compareTo(Object other) {

            // Case-insensitive, so in the sorted category and style collections "Blue" and "blue"
            // compare equal.
            return (String.CASE_INSENSITIVE_ORDER.compare(name, ((Style) other).name));
        }
    }

    /**
     * A named list of styles. Styles are kept in insertion order here, and sorting happens only on
     * read.
     */
    public static class Category implements Comparable {
        private String name;
        private ArrayList<Style> styles = new ArrayList<Style>();

        public Category(String name) {

            this.name = name;
        }

        public void addStyle(Style style) {

            styles.add(style);
        }

        /**
         * A null array is ignored. Elements are appended in order and not checked for duplicates,
         * so the same Style may appear in several categories.
         */
        public void addAll(Style[] styles) {

            if (styles == null) {
                return;
            }

            for (int i = 0; i < styles.length; i++) {
                addStyle(styles[i]);
            }
        }

        /**
         * Returns a sorted copy on every call; sorting the copy leaves the stored insertion order
         * untouched.
         */
        public Style[] getStyles() {
            Style[] arr = styles.toArray(new Style[styles.size()]);

            Arrays.sort(arr);

            return arr;
        }

        public String toString() {

            return name;
        }

        public int compareTo(Object other) {

            return (String.CASE_INSENSITIVE_ORDER.compare(name, ((Category) other).name));
        }
    }

    /**
     * Dispatches on the element's tag name. Any tag not listed returns null, which tells the
     * caller this handler does not build that element.
     */
    public JComponent process(Element element, final XMLLayout context) {
        final String tagName = element.getTagName();

        if (tagName.equals("pageTypes")) {
            return processPageTypes(element, context);
        } else if (tagName.equals("pageDropDown")) {
            return processPageDropDown(element, context);
        } else if (tagName.equals("listPages")) {
            return processListPages(element, context);
        } else if (tagName.equals("templateCategory")) {
            return processTemplateCategory(element, context);
        } else if (tagName.equals("templateDisplayer")) {
            return processTemplateDisplayer(element, context);
        } else if (tagName.equals("thumbnailPreview")) {
            return processThumbnailPreview(element, context);
        } else if (tagName.equals("templateCount")) {
            return processTemplateCount(element, context);
        }

        return null;
    }

    protected JComponent processPageTypes(Element element,
                                          final XMLLayout context) {
        // Requires the displayer registered as "templateKey" to be a TemplateDisplayer. When none
        // is registered, the panel is never filled.
        final TemplateDisplayer tempPicker = (TemplateDisplayer) context.getComponent("templateKey");
        final JPanel panel = new JPanel(new GridBagLayout());
        // A single constraints object is captured by the listener below and reused on every
        // rebuild. The weightx and fill set before the navbar buttons therefore stay on it for
        // later rebuilds too.
        final GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.NORTHWEST;
        final String id = element.getAttribute("id");
        final ButtonGroup group = new ButtonGroup();
        final SiteBuilderRadioButton includeNavbar = new SiteBuilderRadioButton(Util.msg("newSite.use.navbar"), group);
        final SiteBuilderRadioButton excludeNavbar = new SiteBuilderRadioButton(Util.msg("newSite.do.not.use.navbar"), group);
        includeNavbar.setBackground(Color.WHITE);
        excludeNavbar.setBackground(Color.WHITE);
        // The navbar choice starts on "include" and stays disabled until the listener below finds
        // more than one page checked.
        includeNavbar.setSelected(true);
        includeNavbar.setEnabled(false);
        excludeNavbar.setEnabled(false);
        final ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Counts every selected check box in the panel, including the always-checked,
                // disabled home-page box. With a home page plus one checked page type, count is 2,
                // so both radio buttons are enabled; with no home page and one checked type, count
                // is 1, so both are disabled.
                int count = 0;
                for (int i = 0; i < panel.getComponentCount(); i++) {
                    Component comp = panel.getComponent(i);
                    if (comp instanceof JCheckBox && ((JCheckBox) comp).isSelected()) {
                        count++;
                    }
                }

                if (count > 1) {
                    includeNavbar.setEnabled(true);
                    excludeNavbar.setEnabled(true);
                } else {
                    includeNavbar.setEnabled(false);
                    excludeNavbar.setEnabled(false);
                }
            }
        };

        if (tempPicker != null) {
            tempPicker.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Ensure that we have a values map set up.
                    context.getValues();
                    // Load in all the existing mnemonics, so we can avoid conflicts.
                    Set<Character> usedMnemonics = new HashSet<Character>();
                    LabelInfo labelInfo = LabelInfo.parse(Util.msg("newSite.use.navbar"));
                    usedMnemonics.add(labelInfo.getMnemonic());

                    labelInfo = LabelInfo.parse(Util.msg("newSite.do.not.use.navbar"));
                    usedMnemonics.add(labelInfo.getMnemonic());

                    // N, C and B are reserved alongside the radio buttons' own mnemonics, so no
                    // page check box takes them.
                    usedMnemonics.add('N');
                    usedMnemonics.add('C');
                    usedMnemonics.add('B');
                    // Reached on every selection change, including the clearing that setModel
                    // causes. A null style leaves the previous check boxes in place.
                    Style value = (Style) tempPicker.getSelectedValue();
                    if (value == null) {
                        return;
                    }

                    // The panel is rebuilt from scratch for each selected style. The home-page box
                    // is added first and removed again if the style has no type-0 template.
                    panel.removeAll();
                    JCheckBox homePage = new JCheckBox(Util.msg("newSite.home.page"));
                    panel.add(homePage, c);
                    homePage.setEnabled(false);
                    homePage.setSelected(true);
                    homePage.setBackground(Color.WHITE);
                    boolean hasHome = false;
                    String templateKey = null;
                    Template[] templates = value.getTemplates();
                    for (int j = 0; j < templates.length; j++) {
                        // The type-0 template is bound to the home-page box instead of getting its
                        // own box. Type-5 templates get no box at all.
                        if (templates[j].getTemplateType() == 0) {
                            homePage.putClientProperty(TEMPLATE_NAME, ((AbstractTemplate) templates[j]).getUniqueTemplateName());
                            hasHome = true;
                        } else if (templates[j].getTemplateType() != 5) {
                            JCheckBox checkBox = new JCheckBox();
                            // configureButton sets the label and a first mnemonic. The three
                            // passes below override that mnemonic whenever they find a free
                            // letter, and leave it as is otherwise.
                            LabelInfo.configureButton(checkBox, templates[j].toString(), context.getUsedMnemonics());
                            char[] chars = checkBox.getText().toCharArray();
                            boolean found = false;
                            // First pass takes the first uppercase letter not yet used. For
                            // "Contact Us", C is reserved, so U at index 8 becomes the mnemonic
                            // and the displayed underline.
                            for (int i = 0; i < chars.length; i++) {
                                if (Character.isUpperCase(chars[i]) && !usedMnemonics.contains(new Character(chars[i]))) {
                                    checkBox.setMnemonic(chars[i]);
                                    checkBox.setDisplayedMnemonicIndex(i);
                                    usedMnemonics.add(new Character(chars[i]));
                                    found = true;

                                    break;
                                }
                            }

                            if (!found) {
                                // Second pass takes the first lowercase consonant whose uppercase
                                // form is unused. y counts as a vowel here. The set stores
                                // uppercase forms, so later comparisons are case-insensitive.
                                for (int k = 0; k < chars.length; k++) {
                                    if (Character.isLowerCase(chars[k])) {
                                        if ("aeiouy".indexOf(chars[k]) == -1 && !usedMnemonics.contains(new Character(Character.toUpperCase(chars[k])))) {
                                            checkBox.setMnemonic(chars[k]);
                                            checkBox.setDisplayedMnemonicIndex(k);
                                            usedMnemonics.add(new Character(Character.toUpperCase(chars[k])));
                                            found = true;

                                            break;
                                        }
                                    }
                                }
                            }

                            if (!found) {
                                // Last pass accepts a lowercase vowel. If every letter is taken,
                                // the mnemonic from configureButton stays.
                                for (int k = 0; k < chars.length; k++) {
                                    if (Character.isLowerCase(chars[k])) {
                                        if ("aeiouy".indexOf(chars[k]) != -1 && !usedMnemonics.contains(new Character(Character.toUpperCase(chars[k])))) {
                                            checkBox.setMnemonic(chars[k]);
                                            checkBox.setDisplayedMnemonicIndex(k);
                                            usedMnemonics.add(new Character(Character.toUpperCase(chars[k])));
                                            found = true;

                                            break;
                                        }
                                    }
                                }
                            }

                            checkBox.setBackground(Color.WHITE);
                            // The listener is added before setSelected below, so checking a box by
                            // default already reruns the navbar enable rule.
                            checkBox.addChangeListener(listener);
                            checkBox.putClientProperty(TEMPLATE_NAME, ((AbstractTemplate) templates[j]).getUniqueTemplateName());
                            panel.add(checkBox, c);

                            // Check all page types by default except for type 1.
                            if (templates[j].getTemplateType() != 1) {
                                checkBox.setSelected(true);
                            }

                            // Holds the key of the last non-home, non-type-5 template. It stays
                            // null when the style has no such template, and the navbar test then
                            // receives null.
                            templateKey = ((AbstractTemplate) templates[j]).getTemplateKey();
                        }
                    }

                    if (!hasHome) {
                        panel.remove(homePage);
                    }

                    // The navbar radio buttons are shown only when the style's templates include a
                    // navbar. Otherwise the rebuild stops with just the check boxes.
                    if (!TemplateFactory.containsNavbar(templateKey)) {
                        panel.revalidate();
                        return;
                    }

                    c.weightx = 1.0;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    Insets oldInsets = c.insets;
                    // Only the include button gets a 10-pixel top gap, which separates the pair
                    // from the check boxes. The old insets are restored for the exclude button and
                    // later rows.
                    c.insets = new Insets(10, oldInsets.left, oldInsets.bottom, oldInsets.right);
                    panel.add(includeNavbar, c);
                    c.insets = oldInsets;
                    panel.add(excludeNavbar, c);
                    // Runs the enable rule once now that every default selection is in place.
                    listener.stateChanged(null);
                    panel.revalidate();
                }
            });
        }

        if (id != null) {
            // Publishes the checked pages as numbered entries in panel order, plus a count. For id
            // "pages" with the home page and one other box checked, the result is pages.0 = home
            // name, pages.1 = the other name, pages.count = 2.
            context.registerComponent(panel, new XMLLayout.Values() {
                public Map<String, Object> getValues() {
                    Map<String, Object> result = new HashMap<String, Object>();
                    int count = 0;
                    int total = 0;
                    for (int i = 0; i < panel.getComponentCount(); i++) {
                        if (panel.getComponent(i) instanceof JCheckBox) {
                            JCheckBox box = (JCheckBox) panel.getComponent(i);
                            if (box.isSelected()) {
                                result.put(id + "." + count, box.getClientProperty(TEMPLATE_NAME));

                                count++;
                            }

                            total++;
                        }
                    }

                    result.put(id + ".count", count);

                    // The navbar is reported as included only when more than one page is checked,
                    // the radio button is actually in the panel and it is selected. A hidden or
                    // disabled navbar choice therefore always yields FALSE.
                    if (count > 1 && includeNavbar.getParent() != null && includeNavbar.isSelected()) {
                        result.put("includeNavbar", Boolean.TRUE);
                    } else {
                        result.put("includeNavbar", Boolean.FALSE);
                    }

                    return result;
                }
            }, id);
        }

        return panel;
    }

    /**
     * Panel showing how many styles the selected category holds and how many are downloaded. It
     * stays empty until setTemplateCategory is called.
     */
    public class TemplateCount extends JPanel {
        private TemplateCategory category;
        private ListSelectionListener listener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                Object obj = category.getSelectedValue();

                removeAll();
                // The instanceof test skips the placeholder string the combo box shows while
                // templates load. For a non-category selection the panel is simply cleared.
                if ((obj != null) && (obj instanceof NewSiteXMLHandler.Category)) {
                    int download = 0;
                    Category cat = (Category) obj;
                    Style[] temps = cat.getStyles();

                    for (int i = 0; i < temps.length; i++) {
                        if (temps[i].isDownloaded()) {
                            download += 1;
                        }
                    }

                    // For a category with 12 styles of which 4 are downloaded, the message
                    // receives "12", "4" and the icon's URL as text. An empty category shows no
                    // label.
                    if (temps.length > 0) {
                        GridBagConstraints c = new GridBagConstraints();

                        c.anchor = GridBagConstraints.WEST;
                        c.gridwidth = GridBagConstraints.RELATIVE;
                        c.weightx = 1.0;

                        URL icon = getClass().getResource("/resources/icons/" + UIManager.getString("SiteBuilder.iconSet") + "/TemplateDownloaded.gif");
                        JLabel label = new JLabel(Util.msg("total.templates", String.valueOf(temps.length), String.valueOf(download), String.valueOf(icon)));
                        add(label, c);
                    }

                    revalidate();
                    repaint();
                }
            }
        };

        public void setTemplateCategory(TemplateCategory category) {
            this.category = category;

            // The category must be assigned before this first call, because the listener
            // dereferences it. Running once here shows the count for the current selection before
            // any change event arrives.
            listener.valueChanged(null);
            category.addListSelectionListener(listener);
        }

        public TemplateCount() {
            setLayout(new GridBagLayout());
        }
    }

    protected JComponent processTemplateCount(Element element,
                                              final XMLLayout context) {
        final TemplateCount result = new TemplateCount();
        final String id = element.getAttribute("id");

        // Only registers the panel itself, with no value attached.
        if (id != null) {
            context.registerComponent(result, id);
        }

        return result;
    }

    protected JComponent processPageDropDown(Element element,
                                             final XMLLayout context) {
        // Fills the drop-down from the style selected in the "templateKey" displayer and follows
        // that selection. Without a displayer the combo box stays empty.
        final TemplateDisplayer tempDisplayer = (TemplateDisplayer) context.getComponent("templateKey");
        final JComboBox combo = new JComboBox();
        combo.setModel(new SortedComboBoxModel());
        final String id = element.getAttribute("id");

        final Runnable runnable = new Runnable() {
            public void run() {
                SortedComboBoxModel model = ((SortedComboBoxModel) combo.getModel());
                model.removeAllElements();
                // With no style selected the combo box is emptied and disabled, so getValue below
                // yields null.
                Style value = (Style) tempDisplayer.getSelectedValue();
                if (value == null) {
                    combo.setEnabled(false);

                    return;
                }

                combo.setEnabled(true);
                int selectedIndex = 0;
                Template defaultTemplate = null;
                Template[] templates = value.getTemplates();

                for (int i = 0; i < templates.length; i++) {
                    // The type-1 template becomes the default choice. If several templates have
                    // type 1, the last one in set order wins.
                    if (templates[i].getTemplateType() == 1) {
                        defaultTemplate = templates[i];
                    }

                    model.addElement(templates[i]);
                }

                // Clears the selection before choosing a default. When no type-1 template exists,
                // the first entry in the model's sorted order is chosen.
                combo.setSelectedIndex(-1);
                if (defaultTemplate != null) {
                    model.setDefaultSelectedObject(defaultTemplate);
                } else {
                    combo.setSelectedIndex(0);
                }
            }
        };

        if (tempDisplayer != null) {
            tempDisplayer.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    runnable.run();
                }
            });

            // Fills the combo box for whatever is already selected, because the listener only
            // reacts to later changes.
            runnable.run();
        }

        if (id != null) {
            context.registerComponent(combo, new XMLLayout.Value() {
                public Object getValue() {
                    if (combo.getSelectedItem() == null) {
                        return null;
                    }

                    Template template = (Template) combo.getSelectedItem();

                    return template;
                }
            }, id);
        }

        return combo;
    }

    protected JComponent processListPages(Element element,
                                          final XMLLayout context) {
        final GridBagConstraints c = new GridBagConstraints();

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(3, 10, 3, 3);

        final String id = element.getAttribute("id");
        final JPanel panel = new JPanel(new GridBagLayout());

        // Wires up only when the "wizard" component is a WizardPanel; otherwise the panel stays
        // empty. The page list is rebuilt on every wizard step change.
        if (context.getComponent("wizard") instanceof WizardPanel) {
            final WizardPanel mainPanel = (WizardPanel) context.getComponent("wizard");
            mainPanel.addStepChangeListener(new StepChangeListener() {
                public void stepChanged(StepChangeEvent e) {
                    Util.invokeAndWait(new Runnable() {
                        public void run() {
                            try {
                                panel.removeAll();

                                // Reads the keys the page-types panel publishes (id.count and id.0
                                // onward) under this element's id, so both elements need the same
                                // id. A "blank" page type shows no list.
                                if (context.getValues().get("pageType").equals("blank")) {
                                    return;
                                }

                                int count = ((Integer) context.getValues().get(id + ".count")).intValue();

                                // A single chosen page yields no list.
                                if (count == 1) {
                                    return;
                                }

                                for (int i = 0; i < count; i++) {
                                    // Each published name is resolved back to a template, and its
                                    // simple name is shown in bold through HTML.
                                    Template template = TemplateFactory.getTemplateByName((String) context.getValues().get(id + "." + i));
                                    JLabel label = new JLabel("<html><b>" + template.getSimpleName() + "</b></html>");
                                    panel.add(label, c);
                                }

                                panel.revalidate();
                            } catch (Exception ex) {
                                Util.reportException(ex);
                            }
                        }
                    });
                }
            });
        }

        return panel;
    }

    /**
     * Combo-box form of the category chooser. It shows a loading placeholder string until
     * templates arrive, then a synthetic "all" category followed by the real ones.
     */
    public class TemplateCategoryComboBox extends JComboBox implements TemplateCategory {
        private ChangeListener listener = new ChangeListener() {
            // On a template change the chooser reloads and tries to reselect the category by its
            // current name.
            public void stateChanged(ChangeEvent evt) {
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        Object obj = getSelectedValue();

                        if (obj == null) {
                            init(null);
                        } else {
                            init(obj.toString());
                        }
                    }
                });
            }
        };

        public TemplateCategoryComboBox() {
            String prevCategory = null;

            // The remembered category preference is read only while a site is active; otherwise no
            // preselection is attempted.
            if (Site.getActiveSite() != null) {
                prevCategory = Preferences.get(Preferences.KEY_TEMPLATE_CATEGORY);
            }

            addItem(Util.msg("newSite.loading.templates"));
            init(prevCategory);
            Site.addTemplateChangeListener(listener);
        }

        /**
         * Each call starts a fresh background load of all templates. The runnable runs on the
         * event thread only after the shared categories set has been rebuilt, so reading it here
         * is in step with that load.
         */
        private void init(final String prevCategory) {
            final Runnable runnable = new Runnable() {
                public void run() {
                    DefaultComboBoxModel listModel = new DefaultComboBoxModel();
                    Category all = new Category(Util.msg("newSite.template.root"));
                    listModel.addElement(all);
                    int selectedIndex = 0;
                    Category[] cats = (Category[]) categories.toArray(new Category[categories.size()]);
                    for (int i = 0; i < cats.length; i++) {
                        listModel.addElement(cats[i]);
                        if (cats[i].toString().equals(prevCategory)) {
                            // The index is the model size just after adding, so a match always
                            // points at that category. Without a match the "all" entry at index 0
                            // stays selected.
                            selectedIndex = listModel.getSize() - 1;
                        }

                        // The "all" category collects the styles of every category, sharing the
                        // same Style objects.
                        all.addAll(cats[i].getStyles());
                    }

                    setModel(listModel);
                    setSelectedIndex(selectedIndex);
                    revalidate();
                }
            };
            loadTemplates(runnable);
        }

        public void removeNotify() {
            super.removeNotify();
            // Unregisters from the static template-change list once the component leaves its
            // hierarchy, which stops later reloads for a removed chooser.
            Site.removeTemplateChangeListener(listener);
        }

        public Object getSelectedValue() {
            return getSelectedItem();
        }

        /**
         * Adapts combo-box action events to the list-selection interface. Listeners always receive
         * a null event, so they must read the selection themselves.
         */
        public void addListSelectionListener(final ListSelectionListener listener) {
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    listener.valueChanged(null);
                }
            });
        }
    }

    /**
     * List form of the category chooser. getSelectedValue, getSelectedIndex, setSelectedIndex and
     * addListSelectionListener come from JList itself.
     */
    public class TemplateCategoryList extends JList implements TemplateCategory {
        private ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        Object obj = getSelectedValue();

                        if (obj == null) {
                            init(null);
                        } else {
                            init(obj.toString());
                        }
                    }
                });
            }
        };

        public TemplateCategoryList() {
            String prevCategory = null;

            if (Site.getActiveSite() != null) {
                prevCategory = Preferences.get(Preferences.KEY_TEMPLATE_CATEGORY);
            }

            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            init(prevCategory);
            Site.addTemplateChangeListener(listener);
        }

        private void init(final String prevCategory) {
            final Runnable runnable = new Runnable() {
                public void run() {
                    DefaultListModel listModel = new DefaultListModel();
                    // A "no template" entry sits at index 0 and "all" at index 1. Index 1 is the
                    // default, unless the remembered name matches "no template" or a real
                    // category.
                    Category none = new Category(Util.msg("no.template"));
                    listModel.addElement(none);
                    int selectedIndex = 1;
                    if (none.toString().equals(prevCategory)) {
                        selectedIndex = 0;
                    }

                    Category all = new Category(Util.msg("newSite.template.root"));
                    listModel.addElement(all);
                    Category[] cats = (Category[]) categories.toArray(new Category[categories.size()]);
                    for (int i = 0; i < cats.length; i++) {
                        listModel.addElement(cats[i]);
                        if (cats[i].toString().equals(prevCategory)) {
                            // The index is the model size just after adding. With "no template"
                            // and "all" in front, the third real category lands at index 4.
                            selectedIndex = listModel.getSize() - 1;
                        }

                        all.addAll(cats[i].getStyles());
                    }

                    setModel(listModel);
                    setSelectedIndex(selectedIndex);
                    // Scrolls so that the restored selection is in view.
                    ensureIndexIsVisible(selectedIndex);
                }
            };
            loadTemplates(runnable);
        }

        public void removeNotify() {
            super.removeNotify();
            Site.removeTemplateChangeListener(listener);
        }
    }

    protected JComponent processTemplateCategory(Element element,
                                                 final XMLLayout context)  {
        final TemplateCategory result;

        // The element's style attribute picks the form: "list" gives a scrolling list and anything
        // else gives a combo box.
        if (element.getAttribute("style").equals("list")) {
            result = new TemplateCategoryList();
        } else {
            result = new TemplateCategoryComboBox();
        }

        final String id = element.getAttribute("id");

        if (id != null) {
            // The published value is the selected category's display name, or null with no
            // selection.
            context.registerComponent((JComponent) result, new XMLLayout.Value() {
                public String getValue() {
                    if (result.getSelectedIndex() > -1) {
                        return result.getSelectedValue().toString();
                    } else {
                        return null;
                    }
                }
            }, id);
        }

        if (element.getAttribute("style").equals("list")) {
            JScrollPane pane = new JScrollPane((JList) result);
            // The preferred size is taken from the list at build time, before the background load
            // has filled it.
            pane.setPreferredSize(((JList) result).getPreferredSize());

            return pane;
        } else {
            return (JComponent) result;
        }
    }

    protected JComponent processThumbnailPreview(Element element,
                                                 final XMLLayout context) {
        final JLabel result = new JLabel();
        // Requires a JList registered as "templateKey"; with none, registering the listener fails.
        final JList templates = (JList) context.getComponent("templateKey");

        ListSelectionListener listener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                Object obj = templates.getSelectedValue();

                result.setIcon(null);

                if (obj instanceof NewSiteXMLHandler.Style) {
                    // The thumbnail uses the style's type-1 template, or its first template as
                    // fallback, and that template's size-1 icon. Any other selection leaves the
                    // label blank.
                    Template template = ((NewSiteXMLHandler.Style) obj).getTemplateForStyle(1);
                    result.setIcon(template.getIcon(1));
                }
            }
        };

        templates.addListSelectionListener(listener);
        // Shows the thumbnail for the current selection right away.
        listener.valueChanged(null);

        // A fixed size keeps the layout steady while the icon appears and disappears.
        result.setPreferredSize(new Dimension(150, 175));
        result.setMinimumSize(new Dimension(150, 175));

        return result;
    }

    /**
     * List of the styles in the selected category, rendered as icon tiles. When the category
     * changes it tries to keep the same style name selected.
     */
    public class TemplateDisplayer extends JList {
        private TemplateCategory category;
        private String prevTemplate = null;
        /**
         * Panel that first holds a loading label. The first category-driven rebuild replaces that
         * label with this list in a scroll pane.
         */
        private JPanel parentPanel;

        public TemplateDisplayer(final TemplateCategory templateCategory, final JPanel parent) {
            this.category = templateCategory;
            parentPanel = parent;
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Renderer that reuses one panel for every cell, placing the icon, an optional
            // downloaded marker and a wrapped name by hand.
            class TemplateCellRenderer extends JPanel implements ListCellRenderer {
                private Template template;
                private JLabel iconLabel = new JLabel();
                private JTextArea templateName = new JTextArea();
                private JLabel downloadedIcon = new JLabel(Util.getIcon("TemplateDownloaded.gif"));
                private Font regularFont;
                private Font selectedFont;

                public TemplateCellRenderer() {
                    setLayout(new LayoutManager() {
                        public void addLayoutComponent(String name, Component comp) {
                        }

                        public void layoutContainer(Container parent) {
                            parent.getBounds();
                            Insets insets = parent.getInsets();
                            Insets iconInsets = iconLabel.getInsets();
                            // The icon border is 3 pixels when the cell is selected and 1
                            // otherwise. An unselected icon is shifted by 2 so both kinds fill the
                            // same box: with icon width W, a selected tile spans left+5 to
                            // left+W+11 and an unselected one left+7 to left+W+9.
                            int offset = iconInsets.left == 3 ? 0 : 2;
                            iconLabel.setBounds(insets.left + 5 + offset, insets.top + offset, iconLabel.getPreferredSize().width, iconLabel.getPreferredSize().height);
                            // Keeps the text at one height for both states. An icon of height H
                            // with a 1-pixel border is H+2 tall, plus 4, giving H+6, the same as
                            // with a 3-pixel border.
                            int h = iconInsets.top == 3 ? iconLabel.getPreferredSize().height : iconLabel.getPreferredSize().height + 4;

                            // When the downloaded marker is attached it sits at the start of the
                            // text row and pushes the name right by its width.
                            if (downloadedIcon.getParent() == null) {
                                templateName.setLocation(insets.left + 5, insets.top + h + 3);
                            } else {
                                downloadedIcon.setBounds(insets.left + 5, insets.top + h + 3, downloadedIcon.getPreferredSize().width, downloadedIcon.getPreferredSize().height);

                                templateName.setLocation(insets.left + 5 + downloadedIcon.getPreferredSize().width, insets.top + h + 3);
                            }
                        }

                        public Dimension minimumLayoutSize(Container parent) {
                            Insets insets = parent.getInsets();
                            Dimension dim = iconLabel.getPreferredSize();
                            dim.width += insets.left + insets.right + 13;
                            // The height uses the text area's current size, which
                            // configureTextArea set for this cell before layout runs.
                            dim.height += templateName.getSize().height + insets.top + insets.bottom + 15;

                            return dim;
                        }

                        public Dimension preferredLayoutSize(Container parent) {
                            return minimumLayoutSize(parent);
                        }

                        public void removeLayoutComponent(Component comp) {
                        }
                    });
                    setBorder(null);
                    add(iconLabel);
                    add(templateName);
                    templateName.setLineWrap(true);
                    templateName.setWrapStyleWord(true);
                    regularFont = (Font) UIManager.getFont("Label.font");
                    regularFont = regularFont.deriveFont((float) (regularFont.getSize() - 1));
                    selectedFont = (Font) regularFont.deriveFont(Font.BOLD);
                }

                public Component getListCellRendererComponent(JList list,
                                                              Object value, int index, boolean isSelected,
                                                              boolean cellHasFocus) {
                    if (value instanceof NewSiteXMLHandler.Style) {
                        // For a Style the type-0 template supplies the icon and download state.
                        // For any other value, the template from the previous call is reused.
                        template = ((NewSiteXMLHandler.Style) value).getTemplateForStyle(0);
                    }

                    setBackground(Color.WHITE);
                    iconLabel.setIcon(template.getIcon(0));
                    iconLabel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.BLACK));

                    templateName.setFont(regularFont);

                    if (isSelected) {
                        templateName.setFont(selectedFont);

                        iconLabel.setBorder(BorderFactory.createMatteBorder(3, 3, 3, 3, Color.BLUE));
                    }

                    // The downloaded marker is added to or removed from the panel on each call.
                    // Layout and text width both test its parent to see whether it is present.
                    if (template.isDownloaded()) {
                        add(downloadedIcon);
                    } else {
                        remove(downloadedIcon);
                    }

                    templateName.setText(value.toString());
                    configureTextArea();

                    return this;
                }

                /**
                 * Sizes the name area so the wrapped text fits under the icon. It always measures
                 * with the bold font, so a cell keeps the same size when its selection changes.
                 */
                private void configureTextArea() {
                    Insets iconInsets = iconLabel.getInsets();
                    Font oldFont = templateName.getFont();

                    templateName.setFont(selectedFont);

                    // The wrap width is the icon's inner width. In the selected state the border
                    // insets are subtracted, giving W; in the unselected state the full width W+2
                    // is used, which includes the 1-pixel border.
                    int w = iconInsets.left == 3 ? iconLabel.getPreferredSize().width - iconInsets.left - iconInsets.right : iconLabel.getPreferredSize().width;

                    if (downloadedIcon.getParent() != null) {
                        w -= downloadedIcon.getPreferredSize().width;
                    }

                    // Setting a width with height 1 lets the text area wrap at that width. Its
                    // preferred width and then preferred height are read back, so the final size
                    // is exactly the wrapped text block.
                    templateName.setSize(new Dimension(w, 1));
                    templateName.validate();

                    int width = templateName.getPreferredSize().width;
                    templateName.setSize(width, 1);
                    templateName.validate();
                    templateName.setSize(width, templateName.getPreferredSize().height);
                    templateName.invalidate();
                    templateName.validate();
                    templateName.setFont(oldFont);
                }
            }

            setCellRenderer(new TemplateCellRenderer());

            if (Site.getActiveSite() != null) {
                // The remembered style name is used only while a site is active; otherwise the
                // initial selection is none.
                prevTemplate = Preferences.get(Preferences.KEY_TEMPLATE);
            }

            ListSelectionListener listListener = new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    Object obj = category.getSelectedValue();

                    // Stores the current selection's name before the model is replaced, so
                    // switching to another category reselects a style of the same name if one is
                    // there.
                    if (getSelectedValue() != null) {
                        prevTemplate = getSelectedValue().toString();
                    }

                    DefaultListModel listModel = new DefaultListModel();
                    int selectedIndex = -1;

                    if (obj != null && obj instanceof Category) {
                        // Swaps the loading label for the list the first time a real category
                        // arrives. After that the panel's first child is no longer an
                        // AdvancedLabel, so this runs only once.
                        if (parentPanel != null && parentPanel.getComponentCount() > 0 &&
                                parentPanel.getComponent(0) instanceof AdvancedLabel) {
                            parentPanel.removeAll();
                            JScrollPane pane = new JScrollPane(TemplateDisplayer.this);
                            pane.setPreferredSize(new Dimension(1, 200));
                            parentPanel.add(pane, BorderLayout.CENTER);
                            parentPanel.revalidate();
                        }

                        Category cat = (Category) obj;
                        Style[] temps = cat.getStyles();

                        for (int i = 0; i < temps.length; i++) {
                            listModel.addElement(temps[i]);
                            if (temps[i].toString().equals(prevTemplate)) {
                                selectedIndex = i;
                            }
                        }
                    }

                    setModel(listModel);
                    setSelectedIndex(selectedIndex);

                    if (selectedIndex == -1) {
                        // With no match nothing is selected and the list scrolls back to the top.
                        ensureIndexIsVisible(0);
                    } else {
                        final int selectedIndexFinal = selectedIndex;
                        // Scrolling is deferred to a later event, so it runs after the layout
                        // update queued by the model change.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ensureIndexIsVisible(selectedIndexFinal);
                            }
                        });
                    }
                }
            };

            // Runs once so the list reflects the category already selected, then follows later
            // changes. The category must not be null.
            listListener.valueChanged(null);
            category.addListSelectionListener(listListener);
        }

    }

    protected JComponent processTemplateDisplayer(Element element,
                                                  final XMLLayout context) {
        // Needs the chooser registered as "templateCategory".
        final TemplateCategory tempCategory = (TemplateCategory) context.getComponent("templateCategory");

        /* shows a loading label until the template list replaces it */
        final JPanel panel = new JPanel(new BorderLayout());
        AdvancedLabel waitLabel = new AdvancedLabel(Util.msg("loading.page.templates"), SwingConstants.CENTER);
        waitLabel.setAntialiased(true);
        waitLabel.setBackground(UIManager.getColor("window"));
        waitLabel.setOpaque(true);
        waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
        waitLabel.setBorder(BorderFactory.createEtchedBorder());

        panel.add(waitLabel, BorderLayout.CENTER);

        // The displayer gets the panel, so it can replace the wait label itself once templates are
        // available.
        final TemplateDisplayer result = new TemplateDisplayer(tempCategory, panel);
        // Horizontal wrap with visibleRowCount -1 lays tiles left to right and wraps them to the
        // list's width.
        result.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        result.setVisibleRowCount(-1);
        String id = element.getAttribute("id");

        if (id != null) {
            // The published value is the selected Style, not a single Template. Null means no
            // selection.
            context.registerComponent(result, new XMLLayout.Value() {
                public Object getValue() {
                    if (result.getSelectedIndex() > -1) {
                        return result.getSelectedValue();
                    } else {
                        return null;
                    }
                }
            }, id);
        }

        // The panel is also registered under id + "_panel".
        context.registerComponent(panel, id + "_panel");

        JScrollPane pane = new JScrollPane(result);
        pane.setPreferredSize(new Dimension(1, 200));

        return panel;
    }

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

        // Ignore buttons.
        if (jc instanceof JButton) {
            return;
        }

        jc.setBackground(color);
    }

    /**
     * Drops the cached tree and categories on the event thread. The next load rebuilds them. Not
     * synchronized: it waits for the event thread, which calls it too (the wizard's Finish).
     */
    public static void cleanup() {
        Util.invokeAndWait(new Runnable() {
            public void run() {
                templateTree = null;
                categories = null;
            }
        });
    }

    /**
     * Reloads templates without a follow-up action.
     */
    protected static void loadTemplates() {
        loadTemplates(null);
    }

    /**
     * Fetches every template on a new thread, keeping that work off the event thread, then
     * rebuilds the shared tree and categories on the event thread. If the fetch returns null,
     * nothing changes and afterAction never runs.
     */
    protected static void loadTemplates(final Runnable afterAction) {
        (new Thread() {
            public void run() {
                final Template[] templates = TemplateFactory.getAllTemplates();

                if (templates != null) {
                    Util.invokeAndWait(new Runnable() {
                        public void run() {
                            // Only visible templates enter the tree, placed by their logical path.
                            templateTree = new RelativePathTree("All");
                            for (int i = 0; i < templates.length; i++) {
                                if (templates[i].isVisible()) {
                                    templateTree.addNode(templates[i], templates[i].getLogicalPath());
                                }
                            }

                            categories = new TreeSet<Category>();
                            // Reads three levels below the root: category nodes, then style nodes,
                            // then nodes whose user objects are Templates. Deeper nodes and user
                            // objects of other types are ignored.
                            DefaultMutableTreeNode root = (DefaultMutableTreeNode) templateTree.getModel().getRoot();
                            for (int i = 0; i < root.getChildCount(); i++) {
                                DefaultMutableTreeNode cat = (DefaultMutableTreeNode) root.getChildAt(i);
                                Category category = new Category(cat.toString());
                                for (int j = 0; j < cat.getChildCount(); j++) {
                                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) cat.getChildAt(j);
                                    Style style = new Style(node.toString());
                                    category.addStyle(style);
                                    for (int x = 0; x < node.getChildCount(); x++) {
                                        Object obj = ((DefaultMutableTreeNode) node.getChildAt(x)).getUserObject();

                                        if (obj instanceof Template) {
                                            style.addTemplate((Template) obj);
                                        }
                                    }
                                }

                                // A category whose name equals an earlier one when case is ignored
                                // is not added to the set.
                                categories.add(category);
                            }

                            if (afterAction != null) {
                                // Runs inside the same event-thread task, so it always sees the
                                // categories just built.
                                afterAction.run();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Selection surface shared by the list and combo-box choosers, so the displayer and count
     * panel work with either.
     */
    public static interface TemplateCategory {
        public Object getSelectedValue();
        public void setSelectedIndex(int x);
        public int getSelectedIndex();
        public void addListSelectionListener(ListSelectionListener listener);
    }
}
