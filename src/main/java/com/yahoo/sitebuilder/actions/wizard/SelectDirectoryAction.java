/*
 * Checks the site name and directory chosen in the new site wizard before advancing. Validation is
 * delegated to CreateSiteAction.isDirectoryValid, which receives the wizard's values and a map
 * from failure keys to localized messages. The wizard moves to the configured next step only when
 * that check passes.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Action for the new site wizard step for choosing a directory name.
 */
public class SelectDirectoryAction extends WizardStepAction {
    public SelectDirectoryAction(XMLLayout context, Element element) {
        super(context, element);
    }

    public void actionPerformed(ActionEvent e) {
        XMLLayout context = getXMLContext();
        Map<String, Object> values = context.getValues();

        // Stay on this step if the chosen directory is not usable
        if (!CreateSiteAction.isDirectoryValid(values, getMessageMap())) {
            return;
        }

        showNextStep();
    }

    /**
     * Built anew on each click. Each key names a validation failure and maps to the localized text
     * for it, so the validator can word its messages without knowing the message bundle keys.
     */
    private Map<String, String> getMessageMap() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("empty.site.name", Util.msg("newSite.empty.site.name"));
        result.put("empty.site.directory", Util.msg("newSite.empty.site.directory"));
        result.put("directory.not.exists", Util.msg("newSite.site.directory.not.exists"));
        result.put("directory.not.dir", Util.msg("newSite.site.directory.not.dir"));
        result.put("directory.not.empty", Util.msg("newSite.directory.not.empty"));
        result.put("sitebuilder.subdirectory", Util.msg("newSite.directory.sitebuilder.directory"));
        result.put("mkdir.error.generic", Util.msg("mkdir.error.generic"));
        return result;
    }
}
