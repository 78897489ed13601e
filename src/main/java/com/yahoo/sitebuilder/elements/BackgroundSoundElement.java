/*
 * Page-wide, one-per-page element holding a sound asset and a loop flag, which it publishes as
 * head markup rather than body output. The properties dialog edits both values through reflection
 * and removes the element when no sound is left. Publishing yields a marker comment plus a script
 * that writes a bgsound tag for some browsers and an embed tag for others. Deleting the asset
 * removes the element and renaming it retargets the element, each reported as a message.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.SoundAsset;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackgroundSoundElement extends Element {

    private SoundAsset soundAsset;
    private boolean loop;
    
    public BackgroundSoundElement() {
        // Starts with no sound; showPropertiesDialog removes the element if none is chosen.
        this(null, false);
    }
    
    public BackgroundSoundElement(SoundAsset asset, boolean loop) {
        soundAsset = asset;
        this.loop = loop;
        setPageEffect(true);
        setOnePerPage(true);
    }

    public String getElementType() {
        return "BackgroundSound";
    }
    
    public SoundAsset getSoundAsset() {
        return soundAsset;
    }
    
    public void setSoundAsset(SoundAsset soundAsset) {
        this.soundAsset = soundAsset;
    }
    
    public boolean getLoop() {
        return loop;
    }
    
    public void setLoop(boolean loop) {
        this.loop = loop;
    }
    
    public boolean showPropertiesDialog() {
        // The names must match the getSoundAsset/setSoundAsset and getLoop/setLoop pairs for
        // reflection to reach them.
        PropertySet propertySet = new ReflectivePropertySet(this, "soundAsset", "loop");
        XMLLayout layout = XMLLayout.parse(
            "<table>"+
                "<row>"+
                    "<cell insets='3, 6, 3, 3'>"+
                        "<label labelFor='soundAsset'>"+
                            Util.msg("background.sound.dialog.sound.label")+
                        "</label>"+
                    "</cell>"+
                    "<cell><soundChooser id='soundAsset'/></cell>"+
                "</row>"+
                "<row>"+
                    "<cell>"+
                        "<checkBox id='loop' label='"+
                            Util.msg("background.sound.dialog.loop.label")+
                        "'/>"+
                    "</cell>"+
                "</row>"+
            "</table>",
            propertySet);
            
        Map<String, Object> result = layout.showDialog(
            Util.getActiveWindow(),
            Util.msg("background.sound.dialog.title"));
        // The undo edit is recorded before the sound is checked, so the edit is recorded even when
        // the element is then removed.
        if (result != null) {
            getPage().getUndoManager().addEdit(
                Util.applyUndoableProperties(result, propertySet));
            
            // An element left without a sound removes itself and the call reports false, as if
            // cancelled.
            if (getSoundAsset() == null) {
                result = null;
                if (getParent() != null) {
                    getParent().remove(this);
                }
            }
        }
        return result != null;
    }

    public void setDataFrom(Element src) {
        super.setDataFrom(src);
        BackgroundSoundElement soundSrc = (BackgroundSoundElement)src;
        // Plain setters suffice here, since nothing outside the element mirrors these values.
        setSoundAsset(soundSrc.getSoundAsset());
        setLoop(soundSrc.getLoop());
    }
    
    protected String getPopupMenuKey() {
        return "menu.context.backgroundSound.actions";
    }

    /**
     * With no sound, no head markup is added.
     */
    public String[] getPublishUniqueHeads(PublishContext context) {
        if (soundAsset == null) {
            return null;
        }
        else {
            // The link is resolved for this publish context and used by both the bgsound and embed
            // tags.
            String link = soundAsset.getHREF().getLinkString(context);
            // Example: with loop true, a user agent containing MSIE or Opera gets a bgsound tag
            // with loop=infinite and any other gets a hidden autostarting embed with loop=true;
            // the $-delimited comments record the asset and bracket the script.
            return new String[] { 
                "<!--" + "$" + "bgsound asset=\"" + soundAsset.getAssetID() + "\" loop=\"" + 
                    String.valueOf(loop) + "\"" + "$" + "-->\n" +
                "<!--" + "$" + "begin exclude" + "$" + "--><script>\n" +
                    "if (navigator.userAgent.indexOf('MSIE') != -1 || navigator.userAgent.indexOf('Opera') != -1)\n" +
                    "   document.writeln('<bgsound src=\"" + link + "\"" +
                    (loop ? " loop=infinite" : "") + ">');\n" +
                    "else\n" +
                    "   document.writeln('<embed src=\"" + link + "\"" +
                    (loop ? " loop=true" : "") + " autostart=true width=0 height=0>');\n" +
                    "</script><!--" + "$" + "end exclude" + "$" + "-->"
            };
        }
    }
    
    public Asset[] getDependencies(PublishContext context) {
        // Returns null rather than an empty array when there is no sound.
        return soundAsset != null ? new Asset[] {soundAsset} : null;
    }
    
    public Set<String> updateAssetReferences(
        Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated) {
        
        Set<String> changes = new HashSet<String>();
        // A null deleted array is treated as an empty list.
        List<Asset> deletedList = deleted != null ? Arrays.asList(deleted) : new ArrayList<Asset>();
        // Messages name the page by its asset descriptor when it has one, else by its file name.
        String descriptor = getPage().getPageAsset() != null ?
            getPage().getPageAsset().getDescriptor() : getPage().getPageFileName();
        if (deletedList.contains(soundAsset)) {
            changes.add(Util.msg(
                "update.backgroundSoundElement.delete",
                new String[] { descriptor, soundAsset.getDescriptor() }));
            // The element removes itself from its parent but still goes on to process renames
            // below.
            getParent().remove(this);
        }
        if (renamedSrc != null) {
            for (int i = 0; i < renamedSrc.length; i++) {
                // renamedDest must run parallel to renamedSrc; a rename to an asset that is not a
                // SoundAsset leaves the old reference in place.
                if (renamedSrc[i] == soundAsset && renamedDest[i] instanceof SoundAsset) {
                    changes.add(Util.msg(
                        "update.backgroundSoundElement.rename",
                        new String[] { descriptor, soundAsset.getDescriptor(), renamedDest[i].getDescriptor() }));
                    setSoundAsset((SoundAsset)renamedDest[i]);
                }
            }
        }
        return changes;
    }
    
    public void publish(PublishContext context, PrintWriter out) {
        // no-op; this element is published as a <!--$bgsound--> comment in getPublishUniqueHeads
    }
}
