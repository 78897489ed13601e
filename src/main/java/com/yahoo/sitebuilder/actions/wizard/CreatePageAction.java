/*
 * Finishes the new-page wizard by picking a template from the wizard values, closing the wizard
 * window, saving the chosen category and template key in Preferences and then creating the page
 * from the template. Missing choices show an error dialog and return early, leaving the wizard
 * open.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.templates.Template;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * Action called to create a new page from the template
 */
public class CreatePageAction extends WizardStepAction {
    public CreatePageAction ( XMLLayout xmlContext, Element xmlNode ) {
        super ( xmlContext, xmlNode );
    }

    public void actionPerformed ( ActionEvent e ) {
        XMLLayout xmlContext = getXMLContext();
        Component component = xmlContext.getRootComponent();
        Map<String, Object> map = xmlContext.getValues();
        Object templateCategory = map.get( "templateCategory" );
        Template template = null;
        
        if ( templateCategory == null ) {
            JOptionPane.showMessageDialog ( Util.getActiveWindow(), 
                Util.msg( "select.template.category.warning" ),
                Util.msg( "error" ), JOptionPane.ERROR_MESSAGE );

            return;
        }

        // The category is compared with the localized "no.template" text, so choosing that entry
        // yields the blank template without needing a template key.
        if ( templateCategory.toString().equals( Util.msg( "no.template" ) ) ) {
            template = TemplateFactory.getTemplate ( "blank" );
        } else {
            Object templateObj = map.get( "templateKey" );

            // Other categories require a templateKey to be set, though the template itself is read
            // from pageType.
            if ( templateObj == null ) {
                JOptionPane.showMessageDialog ( Util.getActiveWindow(), 
                    Util.msg( "select.template.warning" ),
                    Util.msg( "error" ), JOptionPane.ERROR_MESSAGE );

                return;
            }
            
            template = (Template)map.get ( "pageType" );
        }

        // The window is disposed before the preferences are written and the page is created.
        Window window = SwingUtilities.getWindowAncestor(component) ;
        if (window != null) {
            window.dispose();
        }

        Preferences.set ( Preferences.KEY_TEMPLATE_CATEGORY,
                templateCategory == null ? "" : templateCategory.toString() );

        // A missing template key is stored as an empty string.
        Preferences.set ( Preferences.KEY_TEMPLATE,
                map.get("templateKey") == null ? "" :
                map.get("templateKey") .toString());

        template.create();
    }
}
