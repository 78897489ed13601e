/*
 * Publishes only the image and category properties of HelpIcon to bean introspection.
 */
package com.yahoo.sitebuilder;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * A simple bean info for <code>HelpIcon</code>.
 */

public class HelpIconBeanInfo extends SimpleBeanInfo {
    public PropertyDescriptor[] getPropertyDescriptors() {
      try {
        return new PropertyDescriptor[] {
            new PropertyDescriptor(
                "image",
                HelpIcon.class),
            new PropertyDescriptor(
                "category",
                HelpIcon.class)
        };
      } catch(Exception e) {
          // If a descriptor cannot be built, the error is reported and null is returned, which
          // tells introspection to fall back to automatic analysis.
          Util.reportException(e);
          return null;
      }
    }
  }
