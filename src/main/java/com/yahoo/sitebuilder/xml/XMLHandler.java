/*
 * Contract for turning one DOM element into a component, or declining with null.
 */
package com.yahoo.sitebuilder.xml;

import java.awt.Component;

import org.w3c.dom.Element;

public interface XMLHandler {
  Component process(Element e, XMLLayout xmlLayout);
}
