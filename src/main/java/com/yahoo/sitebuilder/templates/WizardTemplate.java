package com.yahoo.sitebuilder.templates;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.Version;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.wizards.WizardDialog;
import com.yahoo.sitebuilder.wizards.Wizards;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Represents a template whose initial open is performed by showing a wizard.
 * Used for product templates.
 */
public class WizardTemplate extends AbstractTemplate
{
    /** The HTML source file for the template. */
    protected URL htmlPath;

    /** The location of a file containing properties that control the wizard
     * pages in this template. */
    protected URL propertiesPath;

    /** The icon to use to represent the template. */
    protected URL iconPath;

    /**
     * Resource path of the wizard XML, read through Util.loadURL when the template is created.
     */
    private String xmlPath;

    /**
     * Name of a class with a static show method. A null or unloadable name falls back to
     * WizardDialog.
     */
    private String dialogClass;

    private int variant;

    public WizardTemplate(final String templateKey,
                          final String logicalPath,
                          final String xmlPath,
                          final URL htmlPath,
                          final URL propertiesPath,
                          final URL iconPath,
                          final String dialogClass,
                          final Version version,
                          final int variant)
    {
        super(templateKey, logicalPath, version);
        this.xmlPath = xmlPath;
        this.htmlPath = htmlPath;
        this.propertiesPath = propertiesPath;
        this.iconPath = iconPath;
        this.dialogClass = dialogClass;
        this.variant = variant;
    }

    /**
     * Runs on its own thread. An undownloaded package is fetched first, and htmlPath is then set,
     * so isDownloaded becomes true. If the download fails, no wizard is shown.
     */
    public void create()
    {
        new Thread(ApplicationFrame.THREAD_GROUP, "WizardTemplateCreate")
        {
            public void run()
            {
                try
                {
                    // Download the template package if necessary
                    if (!isDownloaded())
                    {
                        boolean downloaded = TemplateFactory.download(getTemplateKey());
                        if (!downloaded) return;

                        // Point the HTML path at the downloaded package.
                        htmlPath = new URL((String)Site.getTemplateProperties()
                                           .get("template." + getTemplateKey() + ".html.path"));
                    }
                    String xml = Util.readFully(new InputStreamReader(Util.loadURL(xmlPath)));

                    PropertySet prop = Wizards.getPropertySet(getTemplateKey(), propertiesPath);
                    try
                    {
                        // Show the configured dialog class through reflection,
                        // falling back to the standard WizardDialog.
                        Method method = Class.forName(dialogClass).getMethod("show", new Class[]{
                            String.class, String.class, String.class, URL.class, URL.class, PropertySet.class
                        });
                        method.invoke(null, new Object[]{
                            xml, getTemplateKey(), getTemplateDescriptor(), propertiesPath, htmlPath, prop
                        });
                    }
                    catch (InvocationTargetException ex)
                    {
                        // The configured dialog ran and failed; do not show a second dialog.
                        Util.reportException(ex.getTargetException());
                    }
                    catch (Exception ex)
                    {
                        WizardDialog.show(xml, getTemplateKey(), getTemplateDescriptor(), propertiesPath, htmlPath, prop);
                    }
                }
                catch (IOException e)
                { Util.reportException(e); }
            }
        }
        .start();
    }

    /**
     * Size 0 gives the shared small wizard icon. Any other size reads iconPath again on every
     * call, and a read error returns null.
     */
    public Icon getIcon(int size)
    {
        if (size == 0)
            return Util.getIcon(Util.msg("template.wizard.small.icon"));
        else
        {
            try
            {
                ImageIcon icon;
                // ImageIO reads are serialized with any other code that locks ImageIO.class.
                synchronized (ImageIO.class)
                {
                    icon = new ImageIcon(ImageIO.read(iconPath));
                }
                return icon;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    public BufferedImage createThumbnail()
    {
        throw new UnsupportedOperationException("Wizard template does not support createThumbNail");
    }

    public int getVariant()
    { return variant; }

    // Get the name + variant, comma separated, as a key
    public String getUniqueTemplateName()
    {
	// "store1,7" style; TemplateFactory.getTemplateByName splits it back into key and variant.
	return getTemplateKey() + "," + variant;
    }

    public boolean isDownloaded()
    { return htmlPath != null; }

    /**
     * 5 is TemplateFactory.TYPE_PRODUCTS.
     */
    public int getTemplateType()
    { return 5; }
}
