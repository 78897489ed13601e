/*
 * A picture element whose link is fixed to a store cart tag, and whose image falls back to a site
 * asset named by a message key when none is set. Its general tab lets the user pick the image and
 * see a live preview. Applying the tab records the change as one undoable edit on the page.
 * Publishing writes marker comments around any user HTML, then an img tag that is wrapped in an
 * anchor when publishing is not local.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.ImagePreview;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.PrintWriter;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class StoreViewCartElement extends PictureElement {
  /**
   * Each instance's link is a static HREF to this tag, set in both constructors.
   */
  private static String STORE_TAG = "<!--#ystore_cart -->";

  public StoreViewCartElement() {
    super();
    // The link is assigned directly because setLink below ignores its argument.
    link = new Link(new StaticHREF(STORE_TAG));
  }
  

  public StoreViewCartElement(ImageAsset imageAsset) {
    super(imageAsset);
    link = new Link(new StaticHREF(STORE_TAG));
  }
  
  protected String getPopupMenuKey() {
    return "menu.context.store.viewCart.actions";
  }
  
  public boolean isLinkable() {
    return false;
  }
  
  /**
   * The empty body keeps the store cart link from the constructors from being replaced.
   */
  public void setLink(Link l) {
  }
  

  public ImageAsset getImageAsset() {
    // Lazily fills in a default image by looking up the asset named by the message text and
    // storing it, so later calls return it directly; if the lookup yields null, it runs again on
    // every call.
    if (super.getImageAsset() == null) {
      setImageAsset((ImageAsset) Site.getActiveSite().getAsset(Util.msg("store.default.view.cart.image")));
    }
    return super.getImageAsset();
  }
  
  protected String getPropertiesHelpTopic() {
    return "context.store.viewcart";
  }

  protected Element.PropertiesTab createGeneralTab() {
    // Only imageAsset is exposed, so apply can change no other property.
    final PropertySet properties = new ReflectivePropertySet(this, "imageAsset");
    
    String xml = 
    "<table insets=\"6,6,6,6\">" +
      "  <row>" +
      "    <cell>" +
      "      <label>" + Util.msg("store.select.image")+ "</label>" +  //$NON_NLS-1$
      "    </cell>" +
      "  </row>" +
      "  <row>" +
      "    <cell weightx=\"1\" fill=\"both\" insets=\"3,3,3,3\">" +
      "      <table title=\"" + Util.msg("preview") + "\">" +  //$NON_NLS-1$ //$NON_NLS-2$
      "<row><cell weightx=\"1\" fill=\"both\" height=\"150\">" +
      "      <imagePreview id=\"imagePreview\" field=\"imageAsset\"/>" + 
      "      </cell></row></table>" +
      "    </cell>" +
      "  </row>" +
      "  <row>" +
      "    <cell> " +
      "      <label labelFor=\"imageAsset\">" + Util.msg("addon.drift.image") + "</label>" +  //$NON_NLS-1$
      "    </cell>" +
      "    <cell>" +
      "      <imageChooser id=\"imageAsset\"/>" +
      "    </cell>" +
      "  </row>" +
      "</table>";

    final XMLLayout result = XMLLayout.parse(xml, properties);
    final Component comp = result.getComponent("imageAsset"); //$NON_NLS-1$
    final ImageChooser chooser = (ImageChooser)comp;
    
    final ImagePreview preview = (ImagePreview)result.getComponent("imagePreview"); //$NON_NLS-1$
    chooser.setEditable(false);
    // Insert, remove and attribute changes to the chooser's document all refresh the preview with
    // the chooser's currently selected file.
    chooser.addDocumentListener(new DocumentListener() {
        public void changedUpdate(DocumentEvent e) {
          updateImageIcon();
          
        }
        public void insertUpdate(DocumentEvent e) {
          updateImageIcon();
        }
        public void removeUpdate(DocumentEvent e) {
          updateImageIcon();
        }
        private void updateImageIcon() {
          preview.setFile(chooser.getSelectedFile());
        }
      });
    
    // apply does no validation and always returns true: the layout's values are applied to the
    // property set as one undoable edit on the page's undo manager.
    return new PropertiesTab(Util.msg("general.tab.name"), result) { //$NON_NLS-1$
        public boolean apply() {
          StoreViewCartElement.this.getPage().getUndoManager().addEdit(
            Util.applyUndoableProperties(
              result.getValues(), properties));
          return true;
        }
      };
  }
  
  protected Element.PropertiesTab createCoordinatesTab() {
    return null;
  }
  
  /**
   * Output order: header marker, htmlBefore, htmlInside marker, the name marker and image, then
   * htmlAfter; each optional block is written only when non-null and non-empty.
   */
  public void publish(PublishContext context, PrintWriter out) {
    //header comment
    out.print("<!--$storeViewCart "); //$NON_NLS-1$
    out.print("$-->");
    
    if (getHtmlBefore() != null && getHtmlBefore().length() > 0) {
      out.print("<!--$begin htmlBefore$-->"); //$NON_NLS-1$
      out.print(getHtmlBefore());
      out.print("<!--$end htmlBefore$-->"); //$NON_NLS-1$
    }

    if (getHtmlInside() != null && getHtmlInside().length() > 0) {
      out.print("<!--$htmlInside "); //$NON_NLS-1$
      out.print(getHtmlInside());
      out.print("$-->");
    }
    
    // getImageAsset performs the default lookup, so the image block is skipped only when no
    // default asset is found either.
    if (getImageAsset() != null) {
      if (getName() != null) {
        out.print("<!--$name "+getName()+"$"+"-->");
      }

      ImageAsset scaledImageAsset = getScaledImageAsset(context);
      if (scaledImageAsset != null) {
        String imageURL = scaledImageAsset.getHREF().getLinkString(context);
        // The img name is "i" plus the context's unique ID for this element (ID 7 gives "i7"); it
        // stays null without a mouse-over image, so no name attribute is written.
        String imageName = (getMouseOverImageAsset() != null ? "i" + context.getUniqueID(this) : null);
        String linkString = "";
        // In local publishing, an anchor that raises an alert is written instead, and linkString
        // stays the empty string.
        if (context.isLocal()) {
          out.print("<a href=\"javascript:alert('"+Util.msg("form.local.unsupported.message")+"')\"/>"); //$NON_NLS-1$
        } else {
          if (link != null) {
            linkString = link.getHREF().getLinkString(context);
          } else if (getMouseOverImageAsset() != null) {
            linkString = "javascript:void(0)";
          }

          // The opening anchor is placed inside exclude markers, matching the closing anchor
          // written after the img.
          if (linkString != null) {
            out.println("<!--$begin exclude$-->");
            out.print("<a href=\"" + linkString + "\"");
            if (link.getTarget() != null) {
              out.print(" target=\"" + link.getTarget() + "\"");
            }
            if (getMouseOverImageAsset() != null) {
              // Mouse-over swaps the named image's src to the mouse-over asset's URL, and
              // mouse-out restores the scaled image URL.
              out.print(" onMouseOver=\"document.images['" + imageName + "'].src='" + getMouseOverImageAsset().getHREF().getLinkString(context) + "'\"" +
                                "  onMouseOut=\"document.images['" + imageName + "'].src='" + imageURL + "'\"");
            }
            out.print(">");
            out.print("<!--$end exclude$-->");
          }
        }
          
        // When scaling produced a different asset, the original asset's ID is recorded in an img
        // marker.
        if (getImageAsset() != scaledImageAsset) {
          out.print("<!--$img "+getImageAsset().getAssetID()+""+"$"+"-->");
        }

        if (getMouseOverImageAsset() != null) {
          out.print("<!--$mouseOver "+getMouseOverImageAsset().getAssetID()+""+"$"+"-->");
        }
        
        // <img> tag
        Rectangle bounds = getInnerBounds();

        // Width and height come from the inner bounds, not the image's own size.
        out.print("<img src=\"" + imageURL + "\" width=\"" + bounds.width + "\" height=\"" + bounds.height + "\"");
        // linkString starts as "" and is reassigned only on the non-local path, so in the local
        // case border="0" is still written.
        if (linkString != null) {
          out.print(" border=\"0\"");
        }
        if (getAltText() != null) {
          out.print(" alt=\"" + getAltText() + "\"");
        }
        if (imageName != null) {
          out.print(" name=\"" + imageName + "\"");
        }
        if (getHtmlInside() != null && getHtmlInside().length() > 0) {
          out.print(' ');
          // htmlInside is added as raw attribute text inside the img tag, with the changestr calls
          // mapping > to &gt; and < to &lt;.
          out.print(Util.changestr("<", Util.changestr(">", getHtmlInside(), "&gt;"), "&lt;"));
        }
        out.print(">");

        if (link != null) {
          out.print("<!--$begin exclude$--></a><!--$end exclude$-->"); //$NON_NLS-1$
        }
        // Closes the name marker opened above under the same getName check.
        if (getName() != null) {
          out.print("<!--$end name$-->");
        }
      }
    }
       
    if (getHtmlAfter() != null && getHtmlAfter().length() > 0) {
      out.print("<!--$begin htmlAfter$-->"); //$NON_NLS-1$
      out.print(getHtmlAfter());
      out.print("<!--$end htmlAfter$-->"); //$NON_NLS-1$
    }
      
  }
  
  public String getElementType() {
    return "ViewCart";
  }

}
