/*
 * Page-wide, one-per-page element that holds a background image and color and pushes them onto its
 * page instead of drawing them itself. Values are mirrored to the page when set while attached,
 * when the element is added, and when data is copied in; a successful removal resets the page to
 * no image and white. The properties dialog edits both values through reflection and records the
 * change on the page's undo manager.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.Map;

public class BackgroundElement extends Element {

    /**
     * Cached in addNotify; while it is null, the setters change only this element's fields.
     */
    private Page page;
    private ImageAsset backgroundAsset;
    private Color backgroundColor = Color.WHITE;
    
    public BackgroundElement() {
        setPageEffect(true);
        setOnePerPage(true);
    }
    
    public void addNotify() {
        super.addNotify();
        page = getPage();
    }

    public String getElementType() {
        return "Background";
    }
    
    public ImageAsset getImageAsset() {
        return backgroundAsset;
    }
    
    public void setImageAsset(ImageAsset backgroundAsset) {
        this.backgroundAsset = backgroundAsset;
        // The reference check skips the call when the page already holds this exact asset.
        if (page != null && page.getBackgroundImageAsset() != backgroundAsset) {
            page.setBackgroundImageAsset(backgroundAsset);
        }
    }
    
    public Color getColor() {
        return backgroundColor;
    }
    
    public void setColor(Color c) {
        backgroundColor = c;
        // Colors are compared by reference here, so an equal but distinct Color is still set on
        // the page.
        if (page != null && page.getBackground() != c) {
            page.setBackground(c);
        }
    }
    
    protected boolean showPropertiesDialog() {
        // The names must match the getImageAsset/setImageAsset and getColor/setColor pairs for
        // reflection to reach them.
        PropertySet propertySet = new ReflectivePropertySet(this, "imageAsset", "color");
        Map<String, Object> values = XMLLayout.parse(
            "<table>"+
                "<row>"+
                    "<cell>"+
                        "<label labelFor='imageAsset'>"+
                            Util.msg("picture.properties.dialog.imageAsset")+
                        "</label>"+
                    "</cell>"+
                    "<cell><imageChooser id='imageAsset'/></cell>"+
                "</row>"+
                "<row>"+
                    "<cell>"+
                        "<label labelFor='color'>"+
                            Util.msg("background.properties.dialog.color")+
                        "</label>"+
                    "</cell>"+
                    "<cell><colorChooser id='color'/></cell>"+
                "</row>"+
            "</table>",
            propertySet).showDialog(
                Util.getActiveWindow(),
                Util.msg("background.properties.dialog.title"),
                "context.background.dialog");
        
        // A null map means the dialog was cancelled; nothing is applied and false is returned.
        if (values != null) {
            getPage().getUndoManager().addEdit(
                Util.applyUndoableProperties(values, propertySet));
        }
        return values != null;
    }
    
    public boolean processAdd(Page page) {
        // The page passed in gets the values directly, without relying on the cached page field.
        if (page.getBackgroundImageAsset() != backgroundAsset) {
            page.setBackgroundImageAsset(backgroundAsset);
        }
        if (page.getBackground() != backgroundColor) {
            page.setBackground(backgroundColor);
        }
        return super.processAdd(page);
    }
    
    public boolean processRemove(Page page) {
        // The page is reset only if the base removal succeeds; otherwise it is left as is and
        // false is returned.
        if (super.processRemove(page)) {
            if (page.getBackgroundImageAsset() != null) {
                page.setBackgroundImageAsset(null);
            }
            // Unlike the reference checks elsewhere, equals is used here, so an equal white color
            // is not set again.
            if (!page.getBackground().equals(Color.WHITE)) {
                page.setBackground(Color.WHITE);
            }
            return true;
        }
        else {
            return false;
        }
    }
    
    public void setDataFrom(Element src) {
        super.setDataFrom(src);
        BackgroundElement backgroundSrc = (BackgroundElement)src;
        // Going through the setters also updates the attached page, if any.
        if (backgroundAsset != backgroundSrc.backgroundAsset) {
            setImageAsset(backgroundSrc.backgroundAsset);
        }
        if (backgroundColor != backgroundSrc.backgroundColor) {
            setColor(backgroundSrc.backgroundColor);
        }
    }
    
    public String toString() {
        return getClass().getName()+"[asset="+backgroundAsset+", color="+backgroundColor+"]";
    }

    public void publish(PublishContext context, PrintWriter out) {
        // do nothing
    }
}
