/*
 * Opens a preview dialog showing what the new site wizard's chosen template will look like. The
 * template is picked from the wizard's collected values. If no category is set, an error is shown.
 * The "no template" category maps to the blank template. Otherwise the selected style supplies the
 * template, unless a page-type template is set. The template name becomes a label, and the dialog
 * holds that label, a scrolling TemplatePreviewPanel and a close button that disposes it.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.templates.AbstractTemplate;
import com.yahoo.sitebuilder.templates.StaticTemplate;
import com.yahoo.sitebuilder.templates.Template;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.wizards.NewSiteXMLHandler;
import com.yahoo.sitebuilder.wizards.TemplatePreviewPanel;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;

/**
 * Action to show a popup of what the template will look like if chosen.
 */
public class PreviewTemplateAction extends WizardStepAction {
    public PreviewTemplateAction(XMLLayout context, Element element) {
        super(context, element);
    }

    public void actionPerformed(ActionEvent e) {
        final XMLLayout context = getXMLContext();
        Map<String, Object> values = context.getValues();
        Object category = values.get("templateCategory");
        Template template = null;
        if (category == null) {
            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                Util.msg("select.template.category.warning"), Util.msg("error"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The "no template" category is recognised by comparing its text with the localized
        // message, not by a key.
        if (category.toString().equals(Util.msg("no.template"))) {
            template = TemplateFactory.getTemplate("blank");
        } else {
            Object templateKey = values.get("templateKey");
            if (templateKey == null) {
                JOptionPane.showMessageDialog(Util.getActiveWindow(),
                    Util.msg("select.template.warning"), Util.msg("error"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            NewSiteXMLHandler.Style style = (NewSiteXMLHandler.Style) values.get("templateKey");
            Object obj = values.get("pageType");
            // A page type that is a Template is used directly, except type 5, which is replaced by
            // the style's template at index 1. When there is no page type, index 1 is used as
            // well.
            if (obj != null && obj instanceof Template) {
                template = (Template) obj;
                if (template.getTemplateType() == 5) {
                    template = style.getTemplateForStyle(1);
                }
            } else {
                template = style.getTemplateForStyle(1);
            }
        }
        Window parent = Util.getActiveWindow();
        final ModalDialog dialog;
        // The active window is cast to Frame or else to Dialog, so the dialog owner must be one of
        // the two.
        if (parent instanceof Frame) {
            dialog = new ModalDialog((Frame) parent, Util.msg("preview.template"));
        } else {
            dialog = new ModalDialog((Dialog) parent, Util.msg("preview.template"));
        }
        dialog.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.weightx = 1;
        c1.gridwidth = GridBagConstraints.REMAINDER;
        c1.insets = new Insets(10, 10, 10, 10);
        
        // The label starts from the logical path. This cast requires an AbstractTemplate, and the
        // preview panel below likewise requires a StaticTemplate.
        String templateName = ((AbstractTemplate) template).getLogicalPath();
        // The blank template is labelled by its simple name. A logical path such as
        // "/Business/Classic" becomes "Business: Classic".
        if (template.getUniqueTemplateName().equals(
            TemplateFactory.getTemplate("blank").getUniqueTemplateName()))
        {
            templateName = template.getSimpleName();
        } else if (templateName.startsWith("/")) {
            // Turn the logical path into a readable label
            templateName = templateName.substring(1).replaceAll("/", ": ");
        }
            
        panel.add(new JLabel(templateName), c1);
        JPanel previewPanel = new TemplatePreviewPanel((StaticTemplate) template);
        c1.weighty = 1;
        c1.fill = GridBagConstraints.BOTH;
        // The preview's preferred size of 830x700 is larger than the 760x560 dialog size set at
        // the end, which is why the dialog is made resizable.
        JScrollPane pane = new JScrollPane(previewPanel);
        pane.setPreferredSize(new Dimension(830, 700));
        panel.add(pane, c1);
        panel.setBorder(BorderFactory.createTitledBorder(Util.msg("preview")));
        // The titled panel takes all spare space. The close button below reuses these constraints
        // with fill NONE and weighty 0, so it keeps its natural size on its own row.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(10, 10, 10, 10);
        dialog.getContentPane().add(panel, c);
        JButton close = new JButton(Util.msg("close"));
        // Making close the default button lets Enter dismiss the preview too.
        dialog.getRootPane().setDefaultButton(close);
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        c.fill = GridBagConstraints.NONE;
        c.weighty = 0;
        dialog.getContentPane().add(close, c);

        // A fixed size is set instead of packing, so the dialog does not grow to the preview's
        // preferred size.
        dialog.setSize(760, 560);
        dialog.setResizable(true);
        dialog.setVisible(true);
    }
}
