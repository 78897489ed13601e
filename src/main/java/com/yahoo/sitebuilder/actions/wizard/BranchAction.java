/*
 * Runs one of several actions chosen by a wizard value. The constructor takes the id of the key
 * element as the value name and builds an Action by reflection for each branch child, keyed by its
 * value attribute. actionPerformed reads that name from the current wizard values and forwards to
 * the matching branch with a null event.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.wizards.WizardPanel;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BranchAction extends WizardStepAction {
    /**
     * Maps each branch value to its action; a repeated value replaces the earlier action.
     */
    private Map<String, Action> branches;
    private String key;

    public BranchAction ( XMLLayout xmlContext, Element xmlNode )
    {
	super(xmlContext, xmlNode);
	branches = new HashMap<String, Action> ();
	NodeList items = xmlNode.getChildNodes();
	for (int i = 0; i < items.getLength(); i++) {
	    Node node = items.item(i);
	    if (node.getNodeType() == Node.ELEMENT_NODE) {
		Element item = (Element) node;
		if (item.getTagName().equals("key")) {
		    key = item.getAttribute("id");
		    NodeList children = item.getChildNodes();
		    for (int j = 0; j < children.getLength(); j++) {
			node = children.item(j);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
			    Element child = (Element) node;
			    if (child.getTagName().equals("branch")) {
				String value = child.getAttribute("value");
				String action = child.getAttribute("action");
				// instantiate the branch action class reflectively
				try {
				    Class clazz = Class.forName(action);
				    // Each branch class needs a public constructor taking (XMLLayout, Element),
				    // and it receives the branch element itself as its node.
				    Constructor constructor = clazz.getConstructor(XMLLayout.class, Element.class);
				    Action branchAction = (Action)constructor.newInstance(xmlContext, child);
				    branches.put(value, branchAction);
				} catch (Exception e) {
				    // A branch whose class cannot be loaded or built is reported and left out of
				    // the map.
				    Util.reportException(e);
				}
			    }
			}
		    }
		}
	    }
	}
    }

    public void actionPerformed ( ActionEvent e )
    {
	XMLLayout xmlContext = getXMLContext();
	Map<String, Object> currentValues = xmlContext.getValues();
	String value = (String)currentValues.get(key);
	WizardPanel wizard = (WizardPanel)xmlContext.getComponent("wizard");
	branches.get(value).actionPerformed(null);
    }
}
