/*
 * Builds a non-modal, single-instance palette dialog from which add-on page elements are inserted
 * into the active page. Category names and their action keys come from message resources through
 * parseCategories and parseCategory. createAddOnPanel turns each action key into a sample element
 * held on a private DummyPage and shows that element's icon view in one card of a CardLayout,
 * chosen by the category list. Each sample carries its insert action as a client property, so
 * insertSelected, reached by the Insert button or a double click, runs the action of the first
 * selected sample. Icon views mirror their actions' enabled state through property change
 * listeners, and the Insert button is re-evaluated when the active page or the dummy page's
 * selection changes.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ButtonPanel;
import com.yahoo.sitebuilder.FlowPanel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractAction;
import com.yahoo.sitebuilder.actions.CancelAction;
import com.yahoo.sitebuilder.actions.InsertGroupAction;
import com.yahoo.sitebuilder.actions.InsertNavbarAction;
import com.yahoo.sitebuilder.draganddrop.DragAndDropManager;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.GroupElement;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class AddOnDialog extends JDialog {
	/**
	 * Lazily created by getInstance under the class lock and then reused; closing the dialog hides
	 * it rather than clearing this field.
	 */
	private static AddOnDialog instance;

    /**
     * Client-property key under which each sample element stores the Action that inserts it;
     * insertSelected reads the property back with the same literal string, so the two must stay
     * equal.
     */
    private static final String INSERT_ACTION = "AddOnDialog.insertAction";
    /**
     * Client-property key for the listener that ties a navbar icon view to its action, kept so
     * createNavbarsPanel can detach it from the action before rebuilding.
     */
    private static final String PROPERTY_CHANGE_LISTENER = "AddOnDialog.propertyChangeListener";
    private static final String INSERT_ACTION_ARG = "AddOnDialog.insertActionARG";

    /** The cards show the list of add-on areas specific to the list selection */
    private CardLayout cardLayout;

    /**
     * Holds one card per non-empty category, each card keyed by the category name shown in the
     * list, so cardLayout.show can switch on the selected list value.
     */
    private JPanel addons;

    /** DummyPage holds the add-on elements shown in the dialog so they never show up on the active page
     * and their selection can be tracked separately.
     */
    public class DummyPage extends Page {
    	/**
    	 * Private, so the dialog's own dummyPage field is the only instance.
    	 */
    	private DummyPage() {
    		super();
    	}
    }
    /**
     * Owns every sample element built by this dialog, keeping them off the user's pages; its
     * selection decides what insertSelected inserts.
     */
    private Page dummyPage = new DummyPage();

    /**
     * Enabled only through updateInsertButtonState, which needs an active page and exactly one
     * selected sample.
     */
    private JButton insertButton;

    /**
     * Set after the first time the dialog is shown, so it is centred on its parent only once.
     */
    private boolean shown;

    /**
     * Panel last returned by createNavbarsPanel; null until the navbar category is built, and its
     * enclosing scroll pane is where updateNavbarsPanel puts the rebuilt panel.
     */
    private JComponent navbarPanel;
    /**
     * Maps each navbar asset to its sample element from the latest build, so selection can be
     * carried across rebuilds and set by asset.
     */
    private HashMap<NavbarAsset,Element> currentNavbars;

    /**
     * Creates the dialog on first use, then shows it through the overridden setVisible.
     */
    public static void showDialog() {
        getInstance().setVisible(true);
    }

    public static synchronized AddOnDialog getInstance() {
        if (instance == null) {
            instance = new AddOnDialog();
        }
        return instance;
    }

    /**
     * Lets callers test for the dialog without creating it as a side effect.
     */
    public static synchronized boolean isInstantiated() {
        return (instance != null);
    }

    private AddOnDialog() {
        // The false argument makes the dialog non-modal, so the main frame stays usable while it
        // is open.
        super(ApplicationFrame.getInstance(), Util.msg("addon.dialog.title"), false);
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();


        /** Create the list and add the available add-on categories */
        List[] categories = parseCategories();
        // Starts with every parsed category name; categories whose panels come out empty are
        // removed from this model after the cards are built.
        DefaultListModel model = new DefaultListModel();
        for (int i = 0; i < categories[0].size(); i++) {
            model.addElement((String) categories[0].get(i));
        }
        final JList list = new JList(model);
        list.setFont(MetalLookAndFeel.getUserTextFont());
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            	// Pads each value with spaces purely for display; the model still holds the bare
            	// name used as the card key.
            	return super.getListCellRendererComponent(list, " " + value + "      ", index, isSelected, cellHasFocus);
            }
        });
        JScrollPane sp = new JScrollPane(list);
        // Keeps the list at least 50 pixels high when the dialog is shrunk.
        sp.setMinimumSize(new Dimension(sp.getPreferredSize().width,50));

        /** When any item of the category list is selected show the set of add-ons for it */
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Clearing the selection on every category switch stops a sample selected on a
                // hidden card from being inserted from the card now shown.
                dummyPage.deselectAll();
                String selection = (String) list.getSelectedValue();
                if (selection != null) {
                    cardLayout.show(addons, selection);
                }
            }
        });
        // These constraints are shared by all three components and adjusted between adds, so the
        // order of the assignments below matters.
        c.insets = new Insets(6, 6, 6, 6);
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        pane.add(sp, c);

        /** Create all the add-ons that are reachable from the categories and add them to the cards so
         * only one set of add-ons is shown at a time.
         */
    	addons = new JPanel(cardLayout = new CardLayout());
        // categories[0] and categories[1] are parallel, so index i pairs a category name with its
        // action keys.
        for (int i=0; i<categories[1].size(); i++) {
        	String category = (String)categories[0].get(i);
            Container addonPanel = createAddOnPanel((List)categories[1].get(i));
            // A category yields no icon views when every action in it was unknown or failed to
            // build; it then gets no card and its name is dropped from the list.
            if (addonPanel.getComponentCount() > 0) {
                addons.add(new JScrollPane(addonPanel), category);
            } else {
                model.removeElement(category);
            }
        }
        // Selecting the first row fires the selection listener, which shows the matching card;
        // this must come after the cards exist.
        list.setSelectedIndex(0);
        c.weightx = 1.0;
        // REMAINDER ends the row, so the button panel added next starts a new row below the list
        // and cards.
        c.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(addons, c);

        /** Create the button panel */
        final JRootPane rootPane = getRootPane();
        ButtonPanel buttonPanel = new ButtonPanel();
        LabelInfo insertLabel = LabelInfo.parse(Util.msg("addon.dialog.insert"));
        insertButton = new JButton(insertLabel.getText());
        insertButton.setMnemonic(insertLabel.getMnemonic());
        insertButton.setDisplayedMnemonicIndex(insertLabel.getMnemonicIndex());
        // Makes Enter trigger Insert anywhere in the dialog.
        rootPane.setDefaultButton(insertButton);
        buttonPanel.addButton(insertButton);
        LabelInfo closeLabel = LabelInfo.parse(Util.msg("addon.dialog.close"));
        JButton closeButton = new JButton(closeLabel.getText());
        closeButton.setMnemonic(closeLabel.getMnemonic());
        closeButton.setDisplayedMnemonicIndex(closeLabel.getMnemonicIndex());
        buttonPanel.addButton(closeButton);
        // Zero vertical weight and no fill keep the button row at its preferred height, aligned as
        // Util decides.
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        pane.add(buttonPanel, c);

        /** Listen for button presses */
        insertButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertSelected();
            }
        });
        // One listener serves both the active-page change on the frame and selection changes on
        // the dummy page.
        PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                updateInsertButtonState();
            }
        };
        ApplicationFrame.getInstance().addPropertyChangeListener("activePage", propertyChangeListener);
        dummyPage.addPropertyChangeListener("selectedElements", propertyChangeListener);

        /** Support escape to close the dialog */
        CancelAction cancelAction = new CancelAction(this);
        // Escape and the Close button share this CancelAction, configured with HIDE_ON_CLOSE so
        // the single instance stays available to showDialog.
        cancelAction.setCancelAction(WindowConstants.HIDE_ON_CLOSE);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
        rootPane.getActionMap().put("cancel", cancelAction);
        closeButton.addActionListener(cancelAction);

        // Registers the dialog with DragAndDropManager so its window takes part in drag and drop.
        DragAndDropManager.registerWindow(this);
        setSize(400,200);
    }

    /** Parse a tokenized list of objects into a list of Strings. Strings within braces '[]'
     * reference sub-menus whose actions are included. The hyphen '-' separator used in menus is ignored here.
     * @param name The menu name whose actions are parsed.
     * @return The list of action keys in the menu and its sub-menus.
     */
    private static List<String> parseCategory(String name) {
        // Tokens are split on spaces, tabs and commas; "-" is a menu separator and is skipped, and
        // a "[name]" token is replaced by the keys of menu name, recursively. For example, "a,
        // [more], -, b" with menu.more.actions = "c d" gives [a, c, d, b].
        List<String> result = new ArrayList<String>();
    	String category = Util.msg("menu." + name + ".actions");
        StringTokenizer st = new StringTokenizer(category, " \t,");
        while (st.hasMoreTokens()) {
            String token = (String) st.nextToken();
            if (token.equals("-")) {
            	continue;
            }
            if (token.charAt(0)=='[') {
                // Strips the first and last characters, the brackets, leaving the sub-menu name
                // used to build the next resource key.
                token = token.substring(1,token.length()-1);
                result.addAll(parseCategory(token));
            } else {
                result.add(token);
            }
        }
        return result;
    }

    /** Parse the list of add-on menus and their sub-menus to get the list of available lists of add-ons.
     * The value of the "menu.insert.actions" resource defines the top level category of the add-ons dialog,
     * with a list of all the sub-menus that are to be included in the add-ons dialog.
     * @return lists[0] The list of category names, one per add-on category.
     * lists[1] Nested list of String objects, one per category. A sub-list within lists[1] has
     * all the actions that will be included in the add-on panel for that category.
     * The ordered set of category names (lists[0]) matches the ordered set of nested add-on actions (lists[1]).
     */
    @SuppressWarnings("unchecked")
    private static List[] parseCategories() {
        // A raw two-element array of parallel lists: names in result[0], lists of action keys in
        // result[1].
        List[] result = new List[2];
        List<String> resultNames = new ArrayList<String>();
        List<List<String>> resultAddOns = new ArrayList<List<String>>();
        result[0] = resultNames;
        result[1] = resultAddOns;
        // The basics category always comes first and collects the plain tokens found at the top
        // level of the insert menu.
        resultNames.add(Util.msg("addon.dialog.basics.name"));
        List<String> basics = new ArrayList<String>();
        resultAddOns.add(basics);
        String main = Util.msg("menu.insert.actions");
        // For example, "text, [$navbar], [forms]" gives names [basics, navbars name, forms label]
        // and key lists [[text], ["$navbars"], keys of menu.forms]; each bracketed token opens its
        // own category.
        StringTokenizer st = new StringTokenizer(main, " \t,");
        while (st.hasMoreTokens()) {
            String token = (String) st.nextToken();
            if (token.equals("-")) {
            	continue;
            }
            if (token.charAt(0)=='[') {
                token = token.substring(1,token.length()-1);
                // The "$navbar" entry becomes a category holding only the "$navbars" marker, which
                // createAddOnPanel recognises and builds from the active site instead of from
                // action keys.
                if (token.equals("$navbar")) {
                	resultNames.add(Util.msg("navbars.name"));
                	resultAddOns.add(Arrays.asList("$navbars"));
                } else {
                	// LabelInfo.parse removes the mnemonic markup, so the list shows the plain
                	// menu label.
                	resultNames.add(LabelInfo.parse(Util.msg("menu." + token + ".name")).getText());
                	resultAddOns.add(parseCategory(token));
                }
            } else {
                basics.add(token);
            }
        }
        return result;
    }

    /**
     * Puts listener ahead of the component's existing mouse listeners by removing them, adding it,
     * then re-adding them in their old order, and repeats this for every child in the component
     * tree. This lets it consume an event before the icon view's own listeners get it, and those
     * listeners see it as consumed.
     */
    private void fixListeners(Component c, MouseListener listener) {
    	MouseListener[] mouseListeners = c.getMouseListeners();
        for (int j=0; j < mouseListeners.length; j++) {
            c.removeMouseListener(mouseListeners[j]);
        }
        c.addMouseListener(listener);
        for (int j=0; j < mouseListeners.length; j++) {
            c.addMouseListener(mouseListeners[j]);
        }
    	if (c instanceof Container) {
    		Container container = (Container)c;
    		for (int i=0; i<container.getComponentCount(); i++) {
    			fixListeners(container.getComponent(i), listener);
    		}
    	}
    }

    /**
     * Shared by all icon views: presses and releases that are popup triggers or carry any
     * modifiers other than a plain left button (a right click or Ctrl+click, for instance) are
     * consumed, and every click is consumed, with a double click inserting the selected sample.
     */
    private MouseListener dummyListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
        	if (e.isPopupTrigger() ||
    			!MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1")) {
        		e.consume();
        	}
        }
        public void mouseReleased(MouseEvent e) {
        	if (e.isPopupTrigger() ||
    			!MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1")) {
        		e.consume();
        	}
        }
        public void mouseClicked(MouseEvent e) {
            e.consume();
            if (e.getClickCount() > 1) {
                insertSelected();
            }
        }
    };

    /** Create the dialog panel that manages the navbars.
     * 
     * @return The new navbar panel for the Navbar area of the dialog.
     */
    private FlowPanel createNavbarsPanel() {
        // Removes the navbar samples of any previous build from the dummy page and detaches their
        // listeners from their actions, so repeated rebuilds leave neither stale samples nor
        // listeners piling up on shared actions.
        Element[] elements = dummyPage.getElements();
        for (int i=0; i<elements.length; i++) {
            if (elements[i] instanceof NavbarElement) {
            	PropertyChangeListener listener = (PropertyChangeListener)elements[i].getClientProperty(PROPERTY_CHANGE_LISTENER);
            	Action action = (Action)elements[i].getClientProperty(INSERT_ACTION);
            	if (listener!=null && action!=null) {
            		((AbstractAction)action).removePropertyChangeListener(listener);
            	}
                dummyPage.remove(elements[i]);
            }
        }
        FlowPanel result = new FlowPanel();
        // Anonymous subclass that only swaps in the create-new-navbar icon; this sample stands for
        // the create action rather than an existing navbar.
        Element element = new NavbarElement() {
        	public Icon getDisplayIcon() {
        		return Util.getIcon(Util.msg("action.createNewNavbar.icon"), "addons");
        	}
        };
        final Element.IconView createNavbarIconView = element.getIconView();
        final Action createAction = ApplicationFrame.getInstance().getAction("createNewNavbar");
        // Keeps the sample's icon view enabled exactly when the create action is; the initial
        // state is copied below because the listener only reacts to later changes.
        PropertyChangeListener listener = new PropertyChangeListener() {
        	public void propertyChange(PropertyChangeEvent e) {
        		if (createAction.isEnabled() != createNavbarIconView.isEnabled()) {
        			createNavbarIconView.setEnabled(createAction.isEnabled());
        		}
        	}
        };
        createAction.addPropertyChangeListener(listener);
        createNavbarIconView.setEnabled(createAction.isEnabled());
        element.putClientProperty(PROPERTY_CHANGE_LISTENER, listener);
        // The transferable carries the action itself, so dragging this sample transfers the create
        // action rather than an element.
        createNavbarIconView.setTransferable(new ObjectTransferable(AbstractAction.ACTION_DATA_FLAVOR, createAction));
        element.putClientProperty(INSERT_ACTION, createAction);
        dummyPage.add(element);
        fixListeners(createNavbarIconView, dummyListener);
        result.add(createNavbarIconView);
        HashMap<NavbarAsset,Element> newNavbars = new HashMap<NavbarAsset,Element>();
		// Builds one sample per navbar asset of the active site, labelled with the asset's
		// descriptor; with no active site only the create sample is shown.
		Site site = Site.getActiveSite();
        if (site != null) {
			Asset[] assets = site.getAssets();
        	for (int i=0; i<assets.length; i++) {
        		if (assets[i] instanceof NavbarAsset) {
        			try {
                    	final Element navbar = new NavbarElement();
                    	final Element.IconView navbarIconView = navbar.getIconView();
                    	final Action action = new InsertNavbarAction(ApplicationFrame.getInstance(), (NavbarAsset)assets[i]);
                    	navbarIconView.setLabel(assets[i].getDescriptor());
                    	listener = new PropertyChangeListener() {
                    		public void propertyChange(PropertyChangeEvent e) {
                    			if (action.isEnabled() != navbarIconView.isEnabled()) {
                    				navbarIconView.setEnabled(action.isEnabled());
                    			}
                    		}
                    	};
                    	action.addPropertyChangeListener(listener);
                    	navbarIconView.setEnabled(action.isEnabled());
                        navbar.putClientProperty(PROPERTY_CHANGE_LISTENER, listener);
                    	navbar.putClientProperty(INSERT_ACTION, action);
                        dummyPage.add(navbar);
                    	fixListeners(navbarIconView, dummyListener);
                        result.add(navbarIconView);
                        newNavbars.put((NavbarAsset)assets[i], navbar);
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        	}
        }
        // Carries selection into the new build: with the previous map holding A and the new keys A
        // and B, A copies its old selection and B, absent before, becomes selected and ends the
        // loop; keys after B in the map's unspecified iteration order keep their default state. On
        // the first build nothing is selected here.
        if (currentNavbars != null) {
        	Iterator i = newNavbars.keySet().iterator();
        	while (i.hasNext()) {
        		NavbarAsset newAsset = (NavbarAsset)i.next();
        		if (currentNavbars.get(newAsset) == null) {
        			newNavbars.get(newAsset).setSelected(true);
        			break;
        		}
        		newNavbars.get(newAsset).setSelected(currentNavbars.get(newAsset).isSelected());
        	}
        }
        currentNavbars = newNavbars;
        navbarPanel = result;
        return result;
    }

    /**
     * Deselects every sample on the dummy page, in all categories, then selects and scrolls to the
     * sample for newAsset. Before the navbar panel is built nothing changes; for an asset with no
     * sample, everything is left deselected.
     */
    public void setSelectedNavbarAsset(NavbarAsset newAsset) {
    	if (currentNavbars == null) {
    		return;
    	}
    	Element[] elements = dummyPage.getElements();
		for (int i=0; i<elements.length; i++) {
			elements[i].setSelected(false);
		}
    	if (currentNavbars.get(newAsset) == null) {
    		return;
    	}
		currentNavbars.get(newAsset).setSelected(true);
		navbarPanel.scrollRectToVisible(currentNavbars.get(newAsset).getIconView().getBounds());
    }

    /**
     * Rebuilds the navbar card in place by swapping the viewport view of the scroll pane that
     * encloses the old panel; the card itself and its key stay the same.
     */
    public void updateNavbarsPanel() {
    	if (navbarPanel != null) {
    		JScrollPane sp = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, navbarPanel);
    		if (sp != null) {
	            sp.setViewportView(createNavbarsPanel());
    		}
    	}
    	// Scrolling is posted with invokeLater so it runs after the events already queued, giving
    	// the new panel a chance to be laid out first; before layout the icon views' bounds may
    	// still be empty.
    	SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		        Element[] elements = dummyPage.getElements();
				for (int i=0; i<elements.length; i++) {
					if (navbarPanel != null && elements[i].isSelected()) {
						navbarPanel.scrollRectToVisible(elements[i].getIconView().getBounds());
					}
				}
			}
    	});
    }

    /** Add the set of add-ons to the specified panel
     * @param addOns A list of add-on action keys
     * @return The panel with all the add-ons in the group
     */
    @SuppressWarnings("unchecked")
    private JComponent createAddOnPanel(List addOns) {
    	FlowPanel result;

        // The single "$navbars" marker from parseCategories selects the site-driven navbar panel
        // instead of the action-key loop below.
        if (addOns.size() == 1 && addOns.get(0).equals("$navbars")) {
        	result = createNavbarsPanel();
        } else {
	    	result = new FlowPanel();
	        result.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
	        // Sizes all icon views in this panel to the largest one so the grid lines up.
	        result.setMatchLargestSize(true);

	        for (int i=0; i<addOns.size(); i++) {
	            String actionKey = (String) addOns.get(i);
	            /** Get the action class name and its arguments. */
				String actionString = Util.msg("action." + actionKey + ".action");
				StringTokenizer st = new StringTokenizer(actionString, " \t");
	            try {
		            String actionName = st.nextToken();

		            /** Generic insert actions name the element class and an optional constructor argument. */
		            if (actionName.equals("com.yahoo.sitebuilder.actions.InsertAction") ||
		            	actionName.equals("com.yahoo.sitebuilder.actions.InsertStoreTagAction")) {
		            	Element element;
		            	/** Create the specified element to be inserted */
			            String className = st.nextToken();
			            Class elementClass = Class.forName(className);
			            String accessLevel=null;
		            	if (st.hasMoreTokens()) {
		            		String arg = st.nextToken();
		            		// Arguments starting with these words are treated as options for the
		            		// action and not passed to the element; for example, "X all" builds X
		            		// with its no-argument constructor, while "X foo" calls X's
		            		// constructor taking the string "foo".
		            		if (arg.startsWith("topLevelPage")
	                			|| arg.startsWith("all")
	                			|| arg.startsWith("excludeFormContainer")
	                			|| arg.startsWith("excludeProductModule")) {
		                        element = (Element) elementClass.newInstance();
			            	} else {
		                        Constructor c = elementClass.getConstructor(new Class[]{String.class});
		                        element = (Element)c.newInstance(arg);
		            		}
		            	} else {
	                        element = (Element) elementClass.newInstance();
		            	}
	                    // This branch and the store-product branch do the same wiring as
	                    // configureElement.
	                    element.putClientProperty(INSERT_ACTION, ApplicationFrame.getInstance().getAction(actionKey));
	                    dummyPage.add(element);

	                    /** Create the ADD_ON icon/label to hold the element for insertion */
	                    final Element.IconView iconView = element.getIconView();
	                    final Action action = ApplicationFrame.getInstance().getAction(actionKey);
	                    action.addPropertyChangeListener(new PropertyChangeListener() {
	                    	public void propertyChange(PropertyChangeEvent e) {
	                			if (action.isEnabled() != iconView.isEnabled()) {
	                				iconView.setEnabled(action.isEnabled());
	                			}
	                    	}
	                    });
	                    iconView.setEnabled(action.isEnabled());
	                	fixListeners(iconView, dummyListener);
			            result.add(iconView);
		            	
		            } else if (actionName.equals("com.yahoo.sitebuilder.actions.InsertTableAction")) {
		            	/** Create the table to be inserted */
                        Element element = new TableElement(2,2);
                        configureElement(element, actionKey, result);
		            	
		            } else if (actionName.equals("com.yahoo.sitebuilder.actions.InsertStoreProductAction")) {
		            	/** Create the product element to be inserted */
        				Element element = new StoreProductElement();
	                    element.putClientProperty(INSERT_ACTION, ApplicationFrame.getInstance().getAction(actionKey));
                        dummyPage.add(element);

	                    /** Create the ADD_ON icon/label to hold the element for insertion */
	                    final Element.IconView iconView = element.getIconView();
			            final Action action = ApplicationFrame.getInstance().getAction(actionKey);
			            action.addPropertyChangeListener(new PropertyChangeListener() {
			            	public void propertyChange(PropertyChangeEvent e) {
			            		if (action.isEnabled() != iconView.isEnabled()) {
			            			iconView.setEnabled(action.isEnabled());
			            		}
			            	}
			            });
			            iconView.setEnabled(action.isEnabled());
                		fixListeners(iconView, dummyListener);
			            result.add(iconView);
		            	
		            } else if (actionName.equals("com.yahoo.sitebuilder.actions.InsertAudioAction")) {
		            	/** Create the audio element to be inserted */
	                    MediaElement element = new MediaElement();
	                    // Type 0 is the value used for the audio sample; the video branch below
	                    // uses 1.
	                    element.setMediaType(0);
	                    element.setDisplayName(Util.msg("action." + actionKey + ".element.name"));
	                    configureElement(element, actionKey, result);
		            	
		            } else if (actionName.equals("com.yahoo.sitebuilder.actions.InsertVideoAction")) {
		            	/** Create the video element to be inserted */
	                    MediaElement element = new MediaElement();
	                    element.setMediaType(1);
	                    element.setDisplayName(Util.msg("action." + actionKey + ".element.name"));
	                    configureElement(element, actionKey, result);
		            	
		            } else if (actionName.equals("com.yahoo.sitebuilder.actions.InsertPictureAction")) {
		            	/** Create the picture element to be inserted */
	                    PictureElement element = new PictureElement();
	                    configureElement(element, actionKey, result);
		            	
                	} else if (actionName.equals("com.yahoo.sitebuilder.actions.InsertGroupAction")) {
                		/** Create the group element to be inserted */
		            	String resource = st.nextToken();
		            	// The group sample is built by the group insert action itself from the
		            	// resource named by the next token.
		            	GroupElement element = new InsertGroupAction(ApplicationFrame.getInstance(), actionKey, resource).createGroup();
	                    configureElement(element, actionKey, result);
		            	
		            /** Link actions are shown as a text element with a link icon */
		            } else if (actionName.equals("com.yahoo.sitebuilder.actions.InsertPageLinkAction")
		            		|| actionName.equals("com.yahoo.sitebuilder.actions.InsertHttpLinkAction")
		            		|| actionName.equals("com.yahoo.sitebuilder.actions.InsertMailtoLinkAction")
		            		|| actionName.equals("com.yahoo.sitebuilder.actions.InsertFileLinkAction")
		            		|| actionName.equals("com.yahoo.sitebuilder.actions.InsertOtherLinkAction")) {
		            	/** Create the text element to be inserted */
		                TextElement element = new TextElement();
                        element.setDisplayName(Util.msg("action." + actionKey + ".element.name"));
		                // All five link actions share one text sample type, told apart only by
		                // display name and sharing this link icon.
		                element.setDisplayIcon(Util.getIcon("Link.gif", "addons"));
	                    configureElement(element, actionKey, result);

		            } else {
		                // Unknown action names are skipped, which can leave a category empty and
		                // drop it from the list.
		                System.out.println("** ignoring action " + actionName);
		            }
	            } catch (Exception e) {
	            	// Any failure while building one sample is reported and the loop continues
	            	// with the next key.
	            	Util.reportException(e);
	            }
	       }
        }

        return result;
    }

    /**
     * Shared wiring for one sample: it stores the insert action on the element, adds the element
     * to the dummy page, keeps the icon view's enabled state in step with the action, puts the
     * shared mouse listener first, and adds the view to the panel.
     */
    private void configureElement(Element element, String actionKey, FlowPanel result) {
        element.putClientProperty(INSERT_ACTION, ApplicationFrame.getInstance().getAction(actionKey));
        dummyPage.add(element);

        /** Create the ADD_ON icon/label to hold the element for insertion */
        final Element.IconView iconView = element.getIconView();
        final Action action = ApplicationFrame.getInstance().getAction(actionKey);
        action.addPropertyChangeListener(new PropertyChangeListener() {
        	public void propertyChange(PropertyChangeEvent e) {
        		if (action.isEnabled() != iconView.isEnabled()) {
        			iconView.setEnabled(action.isEnabled());
        		}
        	}
        });
        iconView.setEnabled(action.isEnabled());
    	fixListeners(iconView, dummyListener);
        result.add(iconView);
    }

    @SuppressWarnings("unchecked")
    private void insertSelected() {
        // Only the first selected sample is inserted, and only when a page is active and that
        // sample's icon view is enabled; a double click reaches here even when the Insert button
        // is disabled.
        Element[] selected = dummyPage.getSelectedElements();
        if (selected != null && selected.length > 0) {
            Page page = ApplicationFrame.getInstance().getActivePage();
            if (page != null && selected[0].getIconView().isEnabled()) {
                ((Action) selected[0].getClientProperty("AddOnDialog.insertAction")).actionPerformed(null);
            }
        }
    }

    private void updateInsertButtonState() 
    {
        Element[] selected = dummyPage.getSelectedElements();
        // Insert is enabled only with an active page and exactly one selected sample; no selection
        // and multiple selections both disable it.
        insertButton.setEnabled(ApplicationFrame.getInstance().getActivePage() != null &&
                                selected != null &&
                                selected.length == 1);
    }

    /**
     * Centres the dialog on its parent only the first time it is shown, so later shows keep the
     * place the user moved it to, and refreshes the Insert button before every show.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            if (!shown) {
                setLocationRelativeTo(getParent());
                shown = true;
            }
            updateInsertButtonState();
            
            requestFocus();
        }
        super.setVisible(visible);
    }
}
