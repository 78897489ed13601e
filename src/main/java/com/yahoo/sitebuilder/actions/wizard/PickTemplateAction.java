package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.templates.Template;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.wizards.NewSiteXMLHandler;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;

/**
 * Action used in the new site wizard after choosing a template and clicking next.
 * This triggers a download of the template if needed.
 */
public class PickTemplateAction extends WizardStepAction {
    /**
     * Wires this action to the layout and reads the nextStep attribute from its XML element.
     */
    public PickTemplateAction(XMLLayout context, Element element) {
        super(context, element);
    }

    public void actionPerformed(ActionEvent e) {
        Map<String, Object> values = getXMLContext().getValues();
        // The chosen style is stored under "templateKey". If there is none, warn and stay on this
        // step.
        NewSiteXMLHandler.Style style = (NewSiteXMLHandler.Style) values.get("templateKey");
        if (style == null) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                Util.msg("select.template.warning"), Util.msg("warning"),
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Only the style's template at index 0 decides whether a download is needed.
        Template template = style.getTemplateForStyle(0);
        if (!template.isDownloaded()) {
            // Download the template code to client and enable next step
            Runnable afterAction = new Runnable() {
                public void run() {
                    showNextStep();
                }
            };
            // When a download is needed, the wizard advances only from the callback given to the
            // download, not from here.
            TemplateFactory.download(
                TemplateFactory.getTemplateKey(template.getUniqueTemplateName()), afterAction, null);
        } else {
            showNextStep();
        }
    }
}
