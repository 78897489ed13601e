package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.elements.TableElement;

/**
 * A form: a preserved table that carries the form's settings. It is laid out without border or
 * cell spacing, so its cells cover it exactly (Importer.fixForms relies on this when it gathers
 * loose form controls into a new form).
 */
class HTMLForm extends HTMLTable {
    private String formConfirmPage;
    private String formErrorPage;
    private String formAction;
    private String formMethod;

    /**
     * @param width The width specified for the table
     * @param height The height specified for the table
     * @param formEmail The address the form is mailed to; not kept, since the page keeps it
     *        (HTMLPage.getFormEmail) and FormElement has no such setting
     * @param formConfirmPage The asset ID of the confirmation page, or null
     * @param formErrorPage The asset ID of the error page, or null
     * @param formAction The URL the form is sent to
     * @param formMethod The method the form is sent with
     * @param attributes The attributes in force at the table
     */
    public HTMLForm(int width, int height, String formEmail, String formConfirmPage,
                    String formErrorPage, String formAction, String formMethod,
                    Attributes attributes) {
        super(true, width, height, 0, 0, 0, TableElement.DEFAULT_BORDER_COLOR, attributes);
        this.formConfirmPage = formConfirmPage;
        this.formErrorPage = formErrorPage;
        this.formAction = formAction;
        this.formMethod = formMethod;
    }

    public String getFormAction() {
        return formAction;
    }

    public String getFormMethod() {
        return formMethod;
    }

    /**
     * Returns the asset ID of the page shown after the form is sent, or null (empty when the
     * marker named none).
     */
    public String getFormConfirmPage() {
        return formConfirmPage;
    }

    /**
     * Returns the asset ID of the page shown when sending fails, or null (empty when the marker
     * named none).
     */
    public String getFormErrorPage() {
        return formErrorPage;
    }
}
