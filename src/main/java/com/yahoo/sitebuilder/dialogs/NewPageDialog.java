/*
 * Shows a modal dialog for picking an HTML template to add as a new page. Its layout is XML markup
 * that XMLLayout parses into components, which are then looked up by id. The constructor links the
 * template count to the category list, makes the Add Page button the default button and binds
 * Escape to the Cancel button's action, then shows the dialog itself. The static show method is
 * the only way to create one.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.wizards.NewSiteXMLHandler;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Dialog which allows you to choose an HTML template to add as a new page. It allows you
 * to browse categories and preview templates.
 */
public class NewPageDialog extends ModalDialog {
    private NewPageDialog(Frame parent) {
        super(parent, Util.msg("template.chooser.dialog.title"));
        // The markup nests tables of rows and cells whose attributes (weightx, insets, anchor,
        // fill) set each cell's layout. The id values name components fetched after parsing, and
        // each button's action attribute names the action class it runs. Localized text from
        // Util.msg is joined straight into the markup.
        String xml =
            "<table>" +
            "<row><cell weightx='1' insets='6,9,3,3'>" +
            "  <label>" + Util.msg("newPage.select.template") + "</label>" +
            "</cell>" +
            "</row>" +
            "<row><cell insets='3,9,0,3' weightx='0.3'>" +
            "  <label>" + Util.msg("newPage.categories") + "</label>" +
            "</cell>" +
            "<cell anchor='west' fill='horizontal'>" +
            "  <templateCount id='templateCount'/>" +
            "</cell>" +
            "</row>" +
            "<row><cell>" +
            "</cell></row>" +
            "<row><cell anchor='northwest' fill='both' weighty='1' insets='0,9,3,3'>" +
            "  <templateCategory id='templateCategory' style='list'/>" +
            "</cell>" +
            "<cell insets='0,3,3,3' weightx='1' fill='both'>" +
            "  <templateDisplayer id='templateKey'/>" +
            "</cell>" +
            "<cell anchor='north' fill='vertical' weighty='1' insets='3,3,3,9'>" +
            "  <table><row><cell fill='horizontal' weightx='1' anchor='north'>" + 
            "    <table title='" + Util.msg("preview") + "'><row><cell anchor='north'>" +
            "      <thumbnailPreview id='previewPanel'/>" +
            "    </cell>" +
            "    </row>" +
            "    </table>" +
            "  </cell>" +
            "  </row>" +
            "  <row><cell anchor='center' weightx='1'>" +
            "    <button text='" + Util.msg("preview.selection") + 
            "' action='com.yahoo.sitebuilder.actions.wizard.PreviewTemplateAction'/>" + 
            "  </cell>" + 
            "  </row>" +
            "  <row>" +
            "  <cell insets='3,3,3,9'>" +
            "    <label labelFor='pageType'>" + Util.msg("newPage.choose.template.title") + "</label>" +
            "  </cell>" + 
            "  </row>" + 
            "  <row>" + 
            "  <cell weightx='1' fill='horizontal' insets='3,3,3,9'>" +
            "    <pageDropDown id='pageType'/>" + 
            "</cell></row></table>" + 
            "</cell>" +
            "</row>" +
            "<row><cell weightx='1' fill='horizontal'><table><row><cell weightx='0.5' anchor='northeast'>" +
            "<button text='" + Util.msg("add.page") + "' action='com.yahoo.sitebuilder.actions.wizard.CreatePageAction'/></cell>" +
            "<cell><button text='" + Util.msg("cancel") + "' action='com.yahoo.sitebuilder.actions.wizard.CancelAction'/></cell>" +
            "<cell weightx='0.5' anchor='northwest'><helpButton text='" + Util.msg("help") + "' helpTopic='context.template.chooser.dialog'/></cell>" +
            "</row></table></cell></row>" + 
            "</table>";
        
        // Parsing uses an empty MapPropertySet.
        XMLLayout context = XMLLayout.parse(xml, new MapPropertySet());
        // These casts depend on the element types in the markup, so changing those elements makes
        // the casts throw ClassCastException.
        NewSiteXMLHandler.TemplateCategory category = (NewSiteXMLHandler.TemplateCategory)context.getComponent("templateCategory");
        NewSiteXMLHandler.TemplateCount panel = (NewSiteXMLHandler.TemplateCount)context.getComponent("templateCount");
        // The count widget is given the category widget, so the two work from the same selection.
        panel.setTemplateCategory(category);
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(context.getRootComponent(), BorderLayout.CENTER);

        final JRootPane rootPane = getRootPane();
        KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
        Util.removeKeyStroke(rootPane, escape);
        
        // This runs later on the event thread. The button is looked up by its localized text,
        // which must equal the text attribute written into the markup. As the default button, Add
        // Page responds to Enter.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    rootPane.setDefaultButton((JButton)context.getComponent(Util.msg("add.page")));
                }
            }
        );
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "cancel");
        // The "cancel" key maps to the Cancel button's own Action, so Escape does what clicking
        // Cancel does.
        rootPane.getActionMap().put("cancel", ((JButton)context.getComponent(Util.msg("cancel"))).getAction());

        // The constructor shows the dialog itself, so show() needs no reference to it.
        setVisible(true);
    }

    /**
     * Sets a fixed size of 670 by 450 pixels, then centres the dialog on its parent.
     */
    public void updateSize() {
        setSize(670, 450);
        setLocationRelativeTo(getParent());
    }

    public static void show(Frame parent) {
        new NewPageDialog(parent);
    }
}
