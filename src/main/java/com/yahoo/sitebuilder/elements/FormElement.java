/*
 * Wraps a group of elements in an HTML form when the page is published, and lets the user set
 * where and how that form submits. The element holds four pieces of state: the submit method, the
 * action URL, and optional confirmation and error pages. The general properties tab switches
 * between a default action, which uses the confirmation and error pages, and a custom URL with GET
 * or POST; its apply step checks the input and records the change as one undoable edit. Publishing
 * writes an optional marker comment, a script that checks required fields, the opening form tag
 * with placeholders filled in, the group's contents and the closing tag. The dependency and
 * reference-update methods keep the two page references in step with the site's assets.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.xml.DefaultXMLHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 A group element that publishes its contents as an HTML form.
 */
public class FormElement extends GroupElement
{
    /**
     * Starts as POST. The properties tab selects the GET button only when this equals the
     * form.method.get message; any other value selects POST.
     */
    private String formMethod = "POST";
    /**
     * The default action is recognised only by string equality with the default.form.url message.
     * That equality picks default mode in both the properties tab and publish.
     */
    private String formAction = Util.msg("default.form.url");
    /**
     * The confirmation and error pages apply only in default mode. Applying a custom URL sets both
     * to null.
     */
    private PageAsset formConfirmPage;
    private PageAsset formErrorPage;

    /**
     * The element type "Form" replaces the "group" type set by GroupElement.
     */
    public FormElement()
    {
        setLabel(getDefaultLabel());
        setElementType("Form");
    }

    /**
     Obtains the default form label.

     @return Default form label.
     */

    protected String getDefaultLabel()
    {
        return Util.msg("form.label");
    }

    /**
     * Each row pairs a label, placed with RELATIVE, with a control that ends the row with
     * REMAINDER. Controls under a radio button are indented by a 50-pixel left inset to show that
     * they belong to that choice.
     */
    protected PropertiesTab createGeneralTab()
    {
        JPanel root = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 6, 6, 6);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        root.add(new JLabel(Util.msg("form.properties.tab.warning")),c);

        c.insets = new Insets(3, 3, 3, 3);
        final JRadioButton selDefault =new JRadioButton(Util.msg("form.settings.dialog.default.url"));
        root.add(selDefault, c);

        c.weightx = 0.0;
        c.insets = new Insets(3, 50, 3, 3);
        c.gridwidth = GridBagConstraints.RELATIVE;
        final AdvancedLabel confirmLabel = new AdvancedLabel(Util.msg("form.settings.dialog.confirmPage.label"));
        root.add(confirmLabel, c);

        c.insets = new Insets(3, 3, 3, 3);
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        final FormPageChooser pageChooser = new FormPageChooser();
        root.add(pageChooser, c);

        c.weightx = 0.0;
        c.insets = new Insets(3, 50, 3, 3);
        c.gridwidth = GridBagConstraints.RELATIVE;
        final AdvancedLabel errorLabel = new AdvancedLabel(Util.msg("form.settings.dialog.errorPage.label"));
        root.add(errorLabel, c);

        c.insets = new Insets(3, 3, 3, 3);
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        final FormPageChooser errorChooser = new FormPageChooser();
        root.add(errorChooser, c);

        // The constraints still hold REMAINDER from the error chooser, so this button takes a row
        // of its own.
        final JRadioButton selCustom =new JRadioButton(Util.msg("form.settings.dialog.custom.url"));
        root.add(selCustom, c);

        c.gridwidth = 1;

        // The group keeps the default and custom choices exclusive, so exactly one mode is active
        // once an initial selection is made.
        ButtonGroup url = new ButtonGroup();
        url.add(selDefault);
        url.add(selCustom);

        c.insets = new Insets(3, 50, 3, 3);
        final AdvancedLabel urlLabel = new AdvancedLabel(Util.msg("form.settings.dialog.action.label"));
        c.gridwidth = GridBagConstraints.RELATIVE;
        root.add(urlLabel, c);

        c.insets = new Insets(3, 3, 3, 3);
        c.gridwidth = GridBagConstraints.REMAINDER;
        final JTextField customURL = new JTextField();
        root.add(customURL, c);

        c.gridwidth = 1;
        final JLabel methodLabel = new JLabel(Util.msg("form.settings.dialog.method.label"));
        c.insets = new Insets(3, 50, 3, 3);
        root.add(methodLabel, c);

        // The GET and POST buttons sit in a nested panel that fills the method row. A fresh
        // constraints object lays out that panel so the root's insets and widths do not carry
        // over.
        JPanel panel = new JPanel(new GridBagLayout());
        c.insets = new Insets(3, 3, 3, 0);
        root.add(panel, c);
        c = new GridBagConstraints();
        c.insets = new Insets(3, 0, 3, 3);

        final JRadioButton post = new JRadioButton();
        LabelInfo.configureButton(post, Util.msg("form.settings.dialog.post.label"));

        JRadioButton get = new JRadioButton();
        LabelInfo.configureButton(get, Util.msg("form.settings.dialog.get.label"));

        c.anchor = GridBagConstraints.WEST;
        panel.add(post, c);
        c.weightx = 1.0;
        panel.add(get, c);
        ButtonGroup method = new ButtonGroup();
        method.add(get);
        method.add(post);

        // The handler reads isSelected again on every change event. Events that do not change the
        // selection therefore leave the enabled state as it was.
        selCustom.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                if(selCustom.isSelected())
                {
                    confirmLabel.setEnabled(false);
                    pageChooser.setEnabled(false);
                    errorLabel.setEnabled(false);
                    errorChooser.setEnabled(false);
                }
                else
                {
                    confirmLabel.setEnabled(true);
                    pageChooser.setEnabled(true);
                    errorLabel.setEnabled(true);
                    errorChooser.setEnabled(true);
                }
            }
        });

        // Mirrors the custom-mode handler for the URL and method widgets. Both listeners are
        // registered before the initial selection below, so setting that selection also sets each
        // widget's starting enabled state.
        selDefault.addChangeListener(new ChangeListener()
        {
           public void stateChanged(ChangeEvent e)
           {
               if(selDefault.isSelected())
               {
                   customURL.setEnabled(false);
                   methodLabel.setEnabled(false);
                   get.setEnabled(false);
                   post.setEnabled(false);
                   urlLabel.setEnabled(false);
                   selCustom.setSelected(false);
               }
               else
               {
                   customURL.setEnabled(true);
                   methodLabel.setEnabled(true);
                   get.setEnabled(true);
                   post.setEnabled(true);
                   urlLabel.setEnabled(true);
                   selCustom.setSelected(true);
               }
           }
        });

        // Captured here so that apply can reach the page's undo manager.
        final Page page = getPage();
        // Default mode loads the saved page links into the choosers. Custom mode shows the stored
        // action text, and the choosers stay empty.
        if(getFormAction().equals(Util.msg("default.form.url")))
        {
            selDefault.setSelected(true);
            if(getFormConfirmPage() != null)
               pageChooser.setSelectedHREF(getFormConfirmPage().getHREF());
            if(getFormErrorPage() != null)
               errorChooser.setSelectedHREF(getFormErrorPage().getHREF());
        }
        else
        {
            selCustom.setSelected(true);
            customURL.setText(getFormAction());
        }
        if(Util.msg("form.method.get").equals(getFormMethod()))
            get.setSelected(true);
        else
            post.setSelected(true);
        // Returning false after an error message records nothing and leaves the element unchanged.
        return new PropertiesTab(Util.msg("form.settings.dialog.title"), root)
        {
            public boolean apply()
            {
                // Snapshots the four properties as they are now. Util.applyUndoableProperties
                // receives this snapshot and the new values, and its returned edit goes to the
                // page's undo manager.
                PropertySet oldValues = new ReflectivePropertySet(FormElement.this,
                                                   "formAction", "formMethod",
                                                   "formConfirmPage", "formErrorPage");
                Map<String, Object> newValues = new HashMap<String, Object>();
                if (selDefault.isSelected())
                {
                    // An empty chooser passes this check, so a default-mode form may have no
                    // confirmation or error page.
                    if(!pageChooser.isSelectedHREFValid())
                    {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("form.properties.confirmation.page.invalid"),Util.msg("error"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    if(!errorChooser.isSelectedHREFValid())
                    {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("form.properties.error.page.invalid"),Util.msg("error"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    // Default mode always stores the default action with POST, whatever method
                    // button is selected.
                    newValues.put("formAction", Util.msg("default.form.url"));
                    newValues.put("formMethod", Util.msg("form.method.post"));
                    // Turns the chooser text into an asset, resolved against the root path "/".
                    Asset confirm = DefaultXMLHandler.getPathFromFileChooser(pageChooser, "/");
                    newValues.put("formConfirmPage", confirm);
                    Asset error = DefaultXMLHandler.getPathFromFileChooser(errorChooser, "/");
                    newValues.put("formErrorPage", error);
                }
                else
                {
                    // The custom URL is stored exactly as typed, including any placeholders that
                    // publish replaces later.
                    newValues.put("formAction", customURL.getText());
                    if (get.isSelected())
                        newValues.put("formMethod", Util.msg("form.method.get"));
                    else
                        newValues.put("formMethod", Util.msg("form.method.post"));
                    newValues.put("formConfirmPage", null);
                    newValues.put("formErrorPage", null);
                }
                page.getUndoManager().addEdit(
                                 Util.applyUndoableProperties(newValues, oldValues));
                return true;
            }
        };
    }

    /**
     * Copies the four form settings only when the source is also a form. The page-asset references
     * are shared with the source rather than duplicated.
     */
    public void setDataFrom(Element src)
    {
        super.setDataFrom(src);
        if(src instanceof FormElement)
        {
            FormElement formSrc = (FormElement) src;
            setFormMethod(formSrc.getFormMethod());
            setFormAction(formSrc.getFormAction());
            setFormConfirmPage(formSrc.getFormConfirmPage());
            setFormErrorPage(formSrc.getFormErrorPage());
        }
    }

    /**
     * The label tracks the name. A null name restores the default form label.
     */
    public void setName(String name)
    {
        super.setName(name);
        setLabel(name != null ? name : getDefaultLabel());
    }

    public String getFormMethod()
    {
        return formMethod;
    }

    public void setFormMethod(String method)
    {
        formMethod = method;
    }

    public String getFormAction()
    {
        return formAction;
    }

    public void setFormAction(String action)
    {
        formAction = action;
    }

    public void setFormConfirmPage(PageAsset link)
    {
        formConfirmPage = link;
    }

    public PageAsset getFormConfirmPage()
    {
        return formConfirmPage;
    }

    public void setFormErrorPage(PageAsset link)
    {
        formErrorPage = link;
    }

    public PageAsset getFormErrorPage()
    {
        return formErrorPage;
    }

    public boolean isOverlappable()
    {
        return true;
    }

    /**
     * Walks the component tree and writes one JavaScript block for each required text field or
     * text area. Each block alerts the field's message and returns false when the field is empty.
     * For example, a required field "email" in form Form3 produces a test on
     * document.forms.Form3.elements['email'].value.length == 0. A matching field is not searched
     * for children, because the Container branch is only reached when neither field type matches.
     */
    private void writeRequiredChecks(Component c, String name,
                                     PrintWriter out)
    {
        if (c instanceof TextFieldElement)
        {
            TextFieldElement field = (TextFieldElement) c;
            if (field.isRequired())
            {
                out.println("if (document.forms." + name + ".elements['" +
                            field.getName() + "'].value.length == 0) {");
                // Each single quote in the message becomes \' so the text stays inside the
                // single-quoted JavaScript string. For example, It's required becomes It\'s
                // required.
                out.println("    alert('" +
                            Util.changestr("\'", field.getRequiredMessage(),
                                           "\\\'") + "');");
                out.println("    return false;");
                out.println("}");
            }
        }
        else if (c instanceof TextAreaElement)
        {
            TextAreaElement textArea = (TextAreaElement) c;
            if (textArea.isRequired())
            {
                out.println("if (document.forms." + name + ".elements['" +
                            textArea.getName() + "'].value.length == 0) {");
                out.println("    alert('" +
                            Util.changestr("\'", textArea.getRequiredMessage(),
                                           "\\\'") + "');");
                out.println("    return false;");
                out.println("}");
            }
        }
        else if (c instanceof Container)
        {
            Container container = (Container) c;
            // Children are visited from the last index to the first, so the checks, and the first
            // alert shown, follow reverse component order.
            for (int i = container.getComponentCount() - 1; 0 <= i; --i)
                writeRequiredChecks(container.getComponent(i), name, out);
        }
    }

     /**
      * The order of output matters. The check function must exist before the form tag that calls
      * it, and super.publish writes the grouped contents between the opening and closing tags.
      */
     public void publish(PublishContext context, PrintWriter out)
        throws PublishException
    {

        // A null action is reset to the default and stored back in the field, so this call also
        // changes the element.
        if (formAction == null)
            formAction = Util.msg("default.form.url");
        // Only default-mode forms get the marker comment. It carries the asset IDs of the
        // confirmation and error pages, or empty strings when they are unset.
        if (formAction.equals(Util.msg("default.form.url")))
            out.println("<!--$form formConfirmPage=\"" + (formConfirmPage != null ? formConfirmPage.getAssetID() : "")
                   + "\" formErrorPage=\"" + (formErrorPage != null ? formErrorPage.getAssetID() : "")
                   + "\" defaultURL=\"" + formAction + "\"" + "$" + "-->");
        // The unique ID names both the form and its check function. For example, ID 7 gives the
        // form Form7 and the function checkForm7.
        String name = "Form" + context.getUniqueID(this);
        out.println("<script>");
        out.println("function check" + name + "() {");
        writeRequiredChecks(this, name, out);
        out.println("  return true;");
        out.println("}");
        out.println("</script>");

        // In a local publish, an action that contains either account placeholder never submits.
        // onSubmit still runs the required checks, shows the unsupported message if they pass, and
        // always returns false.
        if (context.isLocal() &&
            (formAction.indexOf("[MEMBER_NAME]") != -1 ||
             formAction.indexOf("[SITE_CODE]") != -1))
        {
	        out.println("<form style=\"margin-top:0;margin-bottom:0;\" name=\"" + name + "\" " +
	                    "onSubmit=\"if (check" + name + "()) alert('" +
	                    Util.msg("form.local.unsupported.message") +
	                    "'); return false;\">");
        }
        else
        {
        	String formConfirmLinkString ="";
        	String formErrorLinkString ="";
        	/*
        	Get the link for the confirm and error pages if set.
        	*/
        	if (formConfirmPage!=null) {
        		// The link is resolved for this publish context. An unset page leaves an empty
        		// string, so its placeholder is replaced by nothing.
        		formConfirmLinkString = formConfirmPage.getHREF().getLinkString(context);
        	}
        	
        	if (formErrorPage!=null) {
        		formErrorLinkString = formErrorPage.getHREF().getLinkString(context);
        	}
        	
            // Placeholders are replaced from the inside out: [MEMBER_NAME] with the username
            // preference, [SITE_CODE] with the current web site's code, [PAGE] with the
            // confirmation link and [ERROR_PAGE] with the error link. For example,
            // "/cgi/[SITE_CODE]?p=[PAGE]" with site code abc and confirmation link thanks.html
            // becomes "/cgi/abc?p=thanks.html".
            out.println("<form style=\"margin-top:0;margin-bottom:0;\" name=\"" + name + "\" method=\"" +
                        formMethod + "\" action=\"" +
                        Util.changestr("[ERROR_PAGE]",
                        Util.changestr("[PAGE]", 
                        Util.changestr("[SITE_CODE]", 
                        Util.changestr("[MEMBER_NAME]", formAction, Preferences.get(Preferences.KEY_USERNAME)), 
                        FilestoreFactory.getCurrentWebSite().getSiteCode()),
                        formConfirmLinkString),
                        formErrorLinkString) +
                        "\" onSubmit=\"return check" +
                        name + "()\">");
        }
        super.publish(context, out);
        out.println("</form>");
    }

    public String getTableCellPopupMenuKey()
    {
        return null;
    }

    protected String getPopupMenuKey()
    {
        return "menu.context.form.actions";
    }

    protected String getPropertiesHelpTopic()
    {
        return "forms.action";
    }

    public String toString()
    {
        return this.getClass().getName() + "[]";
    }

    /**
     * The superclass runs its check first, and its refusal is returned unchanged. The add is then
     * also refused, with a warning, when the page has a StoreProductElement ancestor.
     */
    public boolean processAdd(Page page) {
        boolean result = super.processAdd(page);
        if( !result)
            return result;
        Container container = SwingUtilities.getAncestorOfClass(StoreProductElement.class, page);
        if (container != null)
        {
            JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("insert.form.storeproduct"),
                                          Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
            result = false;
        }
        return result;
    }
    
    /**
    * Get this form's dependencies.
    * @return An array of Asset objects, this form's dependencies
    */
    
   public Asset[] getDependencies(PublishContext context)
   {
       // Using the same page for both confirmation and error yields a single entry. With neither
       // page set, the result is an empty array.
       Set<Asset> result = new HashSet<Asset>(); //used to elide duplicates
       if (formConfirmPage != null) result.add(formConfirmPage);
       if (formErrorPage != null) result.add(formErrorPage);
       
       return result.toArray(new Asset[result.size()]);    
   }
   
   /**
    * Updates any asset references that have been renamed or deleted.
    * @return A set of messages representing the modification that has taken place.
    * An empty set if no modifications have been made.
    */
   public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated) {
       Set<String> changes = new HashSet<String>();
       // A null deleted array is treated as an empty list, so no page reference is cleared.
       List<Asset> deletedList = deleted != null ? Arrays.asList(deleted) : new ArrayList<Asset>();

       // The containing page is described by its page asset's descriptor, or by its file name when
       // it has no asset. Every change message includes this description.
       String descriptor = getPage().getPageAsset() != null ? getPage().getPageAsset().getDescriptor() : getPage().getPageFileName();

       // Deletions are handled before renames, so a cleared reference is null by the time the
       // rename loop compares against it.
       if (deletedList.contains(formConfirmPage)) {
           changes.add(Util.msg("update.formElement.delete.confirmPage", new String[] {
                   descriptor, formConfirmPage.getDescriptor()}));
           formConfirmPage = null;
       }
       if (deletedList.contains(formErrorPage)) {
           changes.add(Util.msg("update.formElement.delete.errorPage", new String[] {
                   descriptor, formErrorPage.getDescriptor()}));
           formErrorPage = null;
       }
            
       if (renamedSrc != null) {
           for (int i = 0; i < renamedSrc.length; i++) {         
               // The arrays are matched by index, and renamedSrc[i] is compared by identity, so
               // only the same asset object counts as a match. The reference is replaced only when
               // renamedDest[i] is a PageAsset. After a replacement, later indexes compare against
               // the new value.
               if (renamedSrc[i] == formConfirmPage && renamedDest[i] instanceof PageAsset) {
                   changes.add(Util.msg("update.formElement.rename.confirmPage", new String[]{
                       descriptor, formConfirmPage.getDescriptor(), renamedDest[i].getDescriptor()}));
                   setFormConfirmPage((PageAsset)renamedDest[i]);
               }
               if (renamedSrc[i] == formErrorPage && renamedDest[i] instanceof PageAsset) {
                   changes.add(Util.msg("update.formElement.rename.errorPage", new String[]{
                       descriptor, formErrorPage.getDescriptor(), renamedDest[i].getDescriptor()}));
                   setFormErrorPage((PageAsset)renamedDest[i]);
               }
           }
       }
       return changes;
   }
      
   /**
    * This page chooser hides the accept-all file filter and adds the validation used by the form
    * properties tab.
    */
   public static class FormPageChooser extends LinkChooser.PageChooser
   {
       protected JFileChooser createFileChooser()
       {
           JFileChooser chooser = super.createFileChooser();
           chooser.setAcceptAllFileFilterUsed(false);
           return chooser;
        }
        
        /**
         * Whitespace-only text counts as empty, just like null.
         */
        public boolean isSelectionEmpty()
        {
            String text = textField.getText();
            return (text == null) || (text.trim().length() == 0);
        }
        
        /**
         * Empty means no page and is valid, and a local HREF is rejected. Any other text gets a
         * leading slash if it lacks one, so "thanks.html" is looked up as "/thanks.html". It is
         * valid only if it names a publishable page asset in the active site.
         */
        public boolean isSelectedHREFValid()
        {
            if (isSelectionEmpty()) return true;
            if (isSelectedHREFLocal()) return false;
            
            String entry = textField.getText().trim();
            Asset asset = Site.getActiveSite().getAsset(entry.startsWith("/") ? entry : ("/" + entry));
            return asset != null && asset instanceof PageAsset && asset.isPublishable();
        }
    }
}
