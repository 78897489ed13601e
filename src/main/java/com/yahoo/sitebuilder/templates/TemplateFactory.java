/*
 * Builds Template objects from a template key and a variant number, reading each key's name, icon
 * path, version, download flag and optional default file name from Site.getTemplateProperties();
 * the "blank" key is built from message resources instead. Unique names of the form "key,variant"
 * are split back into these two parts by getTemplateByName. getAllTemplates scans the properties
 * for "template.<key>.name" entries, expands each key into the variants listed in its ".variants"
 * property, and builds one template per pair. Nothing is cached, so each lookup builds a new
 * object. main is a standalone tool that renders blank-variant templates from source packages and
 * writes their JPEG thumbnails.
 */
package com.yahoo.sitebuilder.templates;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.Version;
import com.yahoo.sitebuilder.actions.DownloadContentPackagesAction;
import com.yahoo.sitebuilder.site.Site;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class TemplateFactory
{

    public static final int TYPE_HOME = 0;
    public static final int TYPE_BLANK = 1;
    public static final int TYPE_ABOUT_US = 2;
    public static final int TYPE_CONTACT_US = 3;
    public static final int TYPE_SERVICES = 4;
    public static final int TYPE_PRODUCTS = 5;
    public static final int TYPE_PHOTOS = 6;
    public static final int TYPE_OTHER = 7;

    /**
     * Variant numbers are not contiguous: 6 and 8 have no constant, and 15 and 16 (the vertical
     * variants) appear only as bare literals in the switches and parser below.
     */
    public static final int VARIANT_DEFAULT = 0;
    public static final int VARIANT_HOME = 1;
    public static final int VARIANT_BLANK = 2;
    public static final int VARIANT_SERVICES = 3;
    public static final int VARIANT_ABOUT_US = 4;
    public static final int VARIANT_CONTACT_US = 5;
    public static final int VARIANT_PRODUCT_WIZARD = 7;
    public static final int VARIANT_HOTJOBS_HOME = 9;
    public static final int VARIANT_HOTJOBS_SERVICES = 10;
    public static final int VARIANT_PERSONAL_HOME = 11;
    public static final int VARIANT_PERSONAL_ABOUT_ME = 12;
    public static final int VARIANT_PERSONAL_PHOTOS = 13;
    public static final int VARIANT_PERSONAL_CONTACT_ME = 14;
    public static final int VARIANT_VERTICAL_BLANK = 15;
    public static final int VARIANT_VERTICAL_HOME = 16;

	/** Determines whether TemplateFactory is loading templates for
	 * the purpose of creating new thumbnails (set to true by main()). */
    public static boolean makingIcons = false;


    /**
     * Template identifier used as a map key; overrides hashCode and equals
     * so that keys with the same key string and variant match.
     */
    private static class TemplateKey
    {
        /**
         * Interned in the constructor, so equals can compare this field by reference.
         */
        private String keyString;
        private int variant;

        public TemplateKey(String keyString, int variant)
        {
            this.keyString = keyString.intern();
            this.variant = variant;
        }

        public boolean equals(Object o)
        {
            if (o.getClass() == getClass())
            {
                TemplateKey key = (TemplateKey)o;
                // Reference comparison is enough here because both keys were interned when
                // constructed.
                return key.keyString == keyString && key.variant == variant;
            }
            else return false;
        }

        public int hashCode()
        {
            // Keys that share a string but differ in variant get different hashes, e.g. variants 0
            // and 1 differ in the lowest bit.
            return keyString.hashCode() ^ variant;
        }
    }

    private TemplateFactory(){
    }

    public static Template getTemplate(String keyString)
    {
        // Variant 0 has an empty suffix, so the logical path is just "/" plus the template name.
        return getTemplate(keyString, VARIANT_DEFAULT);
    }

    // Return just the key for the template name, for example,
    // get "resume2" from "resume2,0"
    public static String getTemplateKey(String uniqueTemplateName) {

	// A name without a comma is returned unchanged.
	int comma = uniqueTemplateName.indexOf(",");

	if (comma < 0) return uniqueTemplateName;

	String templateKey = uniqueTemplateName.substring(0, comma);

	return templateKey;
    }

    public static Template getTemplateByName(String uniqueTemplateName) {

	int comma = uniqueTemplateName.indexOf(",");

	// With no comma the default variant 0 is used.
	if (comma < 0) return getTemplate(uniqueTemplateName);

	String templateKey = uniqueTemplateName.substring(0, comma);

	// Everything after the first comma must parse as an int, so "resume2,3" gives variant 3 while
	// "resume2,x" throws NumberFormatException.
	int variant = Integer.parseInt(uniqueTemplateName.substring(comma + 1));

	return getTemplate(templateKey, variant);
    }

    public static boolean download(String templateKey)
    {
        try
        {
            // Runs on the calling thread; a false result from the package download is passed
            // straight back with no dialog, while an IOException shows the error dialog and also
            // yields false.
            return DownloadContentPackagesAction.downloadTemplatePackage(templateKey);
        }
        catch (IOException e)
        {
            JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("download.template.failed"),
                                          Util.msg("error"),
                                          JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            return false;
        }
    }

    public static void download(final String templateKey,
                                final Runnable afterAction,
                                final Runnable failedAction)
    {
        // The download and both callbacks run on this background thread in the application's
        // thread group, not on the Swing event thread; a null callback is simply skipped.
        new Thread(ApplicationFrame.THREAD_GROUP, "DownloadTemplate")
        {
            public void run()
            {
                if (download(templateKey))
                {
                    if (afterAction != null) afterAction.run();
                }
                else
                {
                    if (failedAction != null) failedAction.run();
                }
            }
        }.start();
    }

    public static boolean containsNavbar(String templateKey) {
	// Substring match, so any key containing "resume1" or "resume2" anywhere counts as having no
	// navbar.
	if ((templateKey.indexOf("resume1") != -1) ||
	    (templateKey.indexOf("resume2") != -1)) return false;

	else return true;
    }

    public static synchronized Template getTemplate(String keyString, int variant)
    {
        // Synchronized on the class, so template construction is serialized; each call builds a
        // fresh object.
        return createTemplate(keyString, variant);
    }

    private static Template createTemplate(String key, int variant)
    {
        if (key.equals("blank"))
        {
            // The blank template ignores the requested variant and always uses the default one,
            // version 1.0.0, and passes false as the final flag where all other static templates
            // pass true.
            return new StaticTemplate(key,
                                      "/" + Util.msg("template.blank.name"),
                                      TemplateFactory.class.getResource(Util.msg("template.blank.html")),
                                      TemplateFactory.class.getResource(Util.msg("template.blank.icon")),
                                      new Version(new Integer(1), new Integer(0), new Integer(0)), VARIANT_DEFAULT, false);
        }
        else
        {
            // A malformed ".html.path" URL for a downloaded wizard template is rethrown unchecked
            // as a RuntimeException.
            try
            {
                Map<String, String> templateProperties = Site.getTemplateProperties();
                // Every property for a key shares this prefix, e.g. "template.resume2.name" and
                // "template.resume2.version".
                String prefix = "template." + key;
                String name = templateProperties.get(prefix + ".name");
                String iconPath = templateProperties.get("template." + key + ".icon.path");
                String versionString = templateProperties.get(prefix + ".version");
                // Each template key needs a ".downloaded" property; only the exact value "true"
                // counts as downloaded.
                boolean isDownloaded = ((String)templateProperties.get(prefix + ".downloaded")).equals("true");
                if (variant != VARIANT_PRODUCT_WIZARD)
                {
                    StaticTemplate template;
                    // Example: name "Resume" with variant 1 gives "/Resume" followed by "/" and
                    // the home variant name. The HTML path stays null until downloaded, and a
                    // missing version becomes version 0.
                    template = new StaticTemplate(key,
                                                  "/" + name + getVariantSuffix(variant),
                                                  isDownloaded ? StaticTemplate.getTemplateHTMLPath(key) : null,
                                                  Util.class.getResource("/resources/" + iconPath),
                                                  versionString != null ?
                                                  new Version(versionString) :
                                                  new Version(new Integer(0)),
                                                  variant, true);
                    // Optional per-template override of the file name the variant would otherwise
                    // supply.
                    String fileName = (String)templateProperties.get(prefix + ".default.fileName");
                    if (fileName != null)
                        template.setDefaultFileName(fileName);
                    return template;
                }
                else
                {
                    URL wizardPropertiesURL = null;
                    try
                    {
                        // A malformed or missing wizard properties URL is swallowed, leaving the
                        // URL null.
                        wizardPropertiesURL = new URL((String)templateProperties.get(prefix + ".wizard.properties.path"));
                    }
                    catch (MalformedURLException e) {}

                    // The same wizard XML path from the message resources is used for every wizard
                    // template.
                    String wizardXML = Util.msg("store.wizard.xml.path");

                    return new WizardTemplate(key,
                                              "/" + name + getVariantSuffix(variant),
                                              wizardXML,
                                              isDownloaded ? new URL((String)templateProperties.get(prefix + ".html.path")) : null,
                                              wizardPropertiesURL,
                                              Util.class.getResource("/resources/" + iconPath),
                                              templateProperties.get(prefix + ".wizard.dialog"),
                                              versionString != null ?
                                              new Version(versionString) :
                                              new Version(new Integer(0)),
                                              VARIANT_PRODUCT_WIZARD);
                }
            }
            catch (MalformedURLException e)
            { throw new RuntimeException(e); }
        }
    }

    /**
     * Has nothing to clear, since templates are never cached here.
     */
    public static void flush() {}

    private static final String VARIANT_DEFAULT_SUFFIX = "";
    /**
     * These suffixes are resolved through Util.msg when the class initializes, so the message
     * resources must be loadable before the first use of TemplateFactory.
     */
    private static final String VARIANT_HOME_SUFFIX = "/" + Util.msg("template.variant.home.name");
    private static final String VARIANT_BLANK_SUFFIX = "/" + Util.msg("template.variant.blank.name");
    private static final String VARIANT_SERVICES_SUFFIX = "/" + Util.msg("template.variant.services.name");
    private static final String VARIANT_ABOUT_US_SUFFIX = "/" + Util.msg("template.variant.aboutus.name");
    private static final String VARIANT_CONTACT_US_SUFFIX = "/" + Util.msg("template.variant.contactus.name");
    private static final String VARIANT_PRODUCT_WIZARD_SUFFIX = "/" + Util.msg("template.variant.product.wizard.name");
    /**
     * HotJobs and personal home pages reuse the plain home and services suffixes, so their logical
     * paths look the same as the generic variants'.
     */
    private static final String VARIANT_HOTJOBS_HOME_SUFFIX = VARIANT_HOME_SUFFIX;
    private static final String VARIANT_HOTJOBS_SERVICES_SUFFIX = VARIANT_SERVICES_SUFFIX;
    private static final String VARIANT_PERSONAL_HOME_SUFFIX = VARIANT_HOME_SUFFIX;
    private static final String VARIANT_PERSONAL_ABOUT_ME_SUFFIX = "/" + Util.msg("template.variant.personal.aboutme.name");
    private static final String VARIANT_PERSONAL_PHOTOS_SUFFIX = "/" + Util.msg("template.variant.personal.photos.name");
    private static final String VARIANT_PERSONAL_CONTACT_ME_SUFFIX = "/" + Util.msg("template.variant.personal.contactme.name");

    public static String getVariantSuffix(int variant)
    {
        // Vertical variants 15 and 16 add no suffix; any number without a case, such as 6 or 8,
        // throws IllegalArgumentException.
        switch (variant)
        {
        case VARIANT_DEFAULT: return VARIANT_DEFAULT_SUFFIX;
        case VARIANT_HOME: return VARIANT_HOME_SUFFIX;
        case VARIANT_BLANK: return VARIANT_BLANK_SUFFIX;
        case VARIANT_SERVICES: return VARIANT_SERVICES_SUFFIX;
        case VARIANT_ABOUT_US: return VARIANT_ABOUT_US_SUFFIX;
        case VARIANT_CONTACT_US: return VARIANT_CONTACT_US_SUFFIX;
        case VARIANT_PRODUCT_WIZARD: return VARIANT_PRODUCT_WIZARD_SUFFIX;
        case VARIANT_HOTJOBS_HOME: return VARIANT_HOTJOBS_HOME_SUFFIX;
        case VARIANT_HOTJOBS_SERVICES: return VARIANT_HOTJOBS_SERVICES_SUFFIX;
        case VARIANT_PERSONAL_HOME: return VARIANT_PERSONAL_HOME_SUFFIX;
        case VARIANT_PERSONAL_ABOUT_ME: return VARIANT_PERSONAL_ABOUT_ME_SUFFIX;
        case VARIANT_PERSONAL_PHOTOS: return VARIANT_PERSONAL_PHOTOS_SUFFIX;
        case VARIANT_PERSONAL_CONTACT_ME: return VARIANT_PERSONAL_CONTACT_ME_SUFFIX;
	case 15: return "";
	case 16: return "";
        default: throw new IllegalArgumentException();
        }
    }

    private static synchronized Map<TemplateKey, Template> loadTemplates()
    {
        Map<TemplateKey, Template> templates = new HashMap<TemplateKey, Template>();
        Map<String, String> templateProperties = Site.getTemplateProperties();
        for (Iterator i = templateProperties.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry e = (Map.Entry)i.next();
            String keyString = (String)e.getKey();
            // Only keys of the form "template.<key>.name" identify templates; the key is
            // everything between, so "template.a.b.name" yields "a.b".
            if (keyString.startsWith("template.") && keyString.endsWith(".name"))
            {
                keyString = keyString.substring("template.".length(), keyString.length() - ".name".length());
                // Each template expands to one entry per listed variant; a variant listed twice
                // overwrites its earlier entry because TemplateKey treats the pair as equal.
                int[] variants = getVariantsForTemplate(keyString);
                for (int j = 0; j < variants.length; ++j)
                {
                    templates.put(new TemplateKey(keyString, variants[j]),
				  getTemplate(keyString, variants[j]));
                }
            }
        }
        return templates;
    }

    public static synchronized Template[] getAllTemplates()
    {
	// Rebuilds every template from the current properties on each call; the array order follows
	// HashMap iteration and is unspecified.
	Map<TemplateKey, Template> templates = loadTemplates();
        return templates.values().toArray(new Template[templates.size()]);
    }

    public static int[] parseVariantString(String variants)
    {
	List<Integer> result = new ArrayList<Integer>();

        // Commas and spaces both separate tokens and matching ignores case, so "Home, blank" gives
        // {1, 2}; an empty string gives an empty array, and duplicates are kept.
        StringTokenizer st = new StringTokenizer(variants, ", ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().toLowerCase();

            if (token.equals("aboutus")) {
		result.add(new Integer(VARIANT_ABOUT_US));
	    } else
            if (token.equals("contactus")) {
		result.add(new Integer(VARIANT_CONTACT_US));
	    } else
            if (token.equals("home")) {
		result.add(new Integer(VARIANT_HOME));
	    } else
            if (token.equals("blank")) {
		result.add(new Integer(VARIANT_BLANK));
	    } else
            if (token.equals("services")) {
		result.add(new Integer(VARIANT_SERVICES));
	    } else
            if (token.equals("completesite")) {
		// ignored
	    } else
            if (token.equals("default")) {
		result.add(new Integer(VARIANT_DEFAULT));

	    } else
            if (token.equals("productwizard")) {
		result.add(new Integer(VARIANT_PRODUCT_WIZARD));

	    } else
            if (token.equals("hotjobs_home")) {
		result.add(new Integer(VARIANT_HOTJOBS_HOME));

	    } else
            if (token.equals("hotjobs_services")) {
		result.add(new Integer(VARIANT_HOTJOBS_SERVICES));
            } else
            if (token.equals("personal_home")) {
		result.add(new Integer(VARIANT_PERSONAL_HOME));

	    } else
            if (token.equals("personal_aboutme")) {
		result.add(new Integer(VARIANT_PERSONAL_ABOUT_ME));

	    } else
            if (token.equals("personal_photos")) {
		result.add(new Integer(VARIANT_PERSONAL_PHOTOS));

	    } else
            if (token.equals("personal_contactme")) {
		result.add(new Integer(VARIANT_PERSONAL_CONTACT_ME));

	    } else
            if (token.equals("vertical_blank")) {
		result.add(new Integer(15));

	    } else
            if (token.equals("vertical_home")) {
		result.add(new Integer(16));

	    } else {
		// Any other token aborts the whole parse rather than being skipped.
		throw new IllegalArgumentException("unrecognized variant: " + token);

	    }

	}

	int[] resultArray = new int[result.size()];

	int index = 0;

	// Unboxes the collected Integers in their parse order.
	for (Iterator<Integer> i = result.iterator(); i.hasNext(); ) resultArray[index++] = (i.next()).intValue();

	return resultArray;
    }

    public static String getDefaultFileName(StaticTemplate template)
    {
        // The file name depends only on the variant, not on the template's own settings.
        int variant = template.getVariant();
        return getDefaultFileName(variant);
    }

    public static String getDefaultFileName(int variant)
    {
        // Default, home and vertical home (16) share the home file name, and vertical blank (15)
        // shares the blank one; variant 7 has no case here and so throws like any unknown number.
        switch (variant)
        {
        case VARIANT_DEFAULT:
            return Util.msg("template.variant.home.default.file.name");
        case VARIANT_HOME:
        case 16:
            return Util.msg("template.variant.home.default.file.name");
        case VARIANT_BLANK:
        case 15:
            return Util.msg("template.variant.blank.default.file.name");
        case VARIANT_SERVICES:
            return Util.msg("template.variant.services.default.file.name");
        case VARIANT_ABOUT_US:
            return Util.msg("template.variant.aboutus.default.file.name");
        case VARIANT_CONTACT_US:
            return Util.msg("template.variant.contactus.default.file.name");
        case VARIANT_HOTJOBS_HOME:
            return Util.msg("template.variant.hotjobs.home.default.file.name");
        case VARIANT_HOTJOBS_SERVICES:
            return Util.msg("template.variant.hotjobs.services.default.file.name");
        case VARIANT_PERSONAL_HOME:
            return Util.msg("template.variant.personal.home.default.file.name");
        case VARIANT_PERSONAL_ABOUT_ME:
            return Util.msg("template.variant.personal.aboutme.default.file.name");
        case VARIANT_PERSONAL_PHOTOS:
            return Util.msg("template.variant.personal.photos.default.file.name");
        case VARIANT_PERSONAL_CONTACT_ME:
            return Util.msg("template.variant.personal.contactme.default.file.name");
        default:
            throw new IllegalArgumentException(String.valueOf(variant));
        }
    }

    public static int[] getVariantsForTemplate(String key)
    {
        Map<String, String> templateProperties = Site.getTemplateProperties();

        // A template with no ".variants" property yields just the default variant.
        String variants = (String)templateProperties.get("template." + key + ".variants");
        if (variants == null)
        {
            return new int[]
                   {
                       VARIANT_DEFAULT
                   };
        }

        else
        {
            return parseVariantString(variants);
        }
    }

	public static void main(String[] args) throws IOException
	{
		// Set before startup so template-loading code can tell it is running to produce
		// thumbnails.
		makingIcons = true;
	    Util.invokeAndWait(new Runnable()
        {
			public void run()
			{
		        ApplicationFrame.startup();
		        ApplicationFrame.getInstance().setVisible(true);
			}
        });
		// Preview window that shows each thumbnail as it is written.
		final JFrame display = new JFrame("Thumbnail");
		final JLabel icon = new JLabel();
		display.getContentPane().add(icon);
		display.setSize(300, 300);
		display.show();		
		// A throwaway site in "temp" under the working directory becomes the active site so
		// content packages have somewhere to load.
		File temp = new File("temp");
		temp = temp.getCanonicalFile();
		temp.mkdirs();
		Site site = Site.openSite(temp, null);
		Site.setActiveSite(site);
		// Paths are relative to the working directory; listFiles returns null when the directory
		// does not exist, so the tool must be run from the project root.
		File[] zips = new File("build" + File.separator + "us" + File.separator + "content" + File.separator + "us").listFiles();
		for (int i = 0; i < zips.length; i++)
		{
			if (zips[i].getName().endsWith(".zip")) Site.loadContentPackage(zips[i]);
		}
		File content = new File("src" + File.separator + "content" + File.separator + "us");
		File[] categories = content.listFiles();
		for (int i = 0; i < categories.length; i++)
		{
			File packageProperties = new File(categories[i], "package.properties");
			if (packageProperties.exists())
			{
				Map<String, String> properties = Util.loadProperties(new FileInputStream(packageProperties));
				for (Map.Entry<String, String> entry : properties.entrySet())
				{
					String key = entry.getKey();
					if (key.startsWith("template.") && key.endsWith(".name"))
					{
						// Here the "template." prefix is kept, so "template.resume2.name" becomes
						// "template.resume2" and the lookups below append ".html.path" or
						// ".icon.path" to it.
						key = key.substring(0, key.length() - ".name".length());
						URL htmlPath = new URL(Util.fileToURL(categories[i]), (String)properties.get(key + ".html.path"));
						URL iconPath = new URL(Util.fileToURL(categories[i]), (String)properties.get(key + ".icon.path"));
						String variants = (String)properties.get(key + ".variants");
						int variant;
						// Without a variants list the blank variant is used; otherwise only
						// templates whose list mentions "blank" are rendered.
						if (variants == null)
						{
							variant = VARIANT_BLANK;
						}
						else
						{
							if (variants.indexOf("blank") == -1) continue;
							// The first listed variant is taken, not necessarily blank: "home,
							// blank" renders variant 1. The substring test also accepts
							// "vertical_blank".
							variant = parseVariantString(variants)[0];
						}
						// The autoboxed 0 gives version 0; this constructor takes no final flag,
						// unlike the one in createTemplate.
						StaticTemplate template = new StaticTemplate(key.substring("template.".length()), (String)entry.getValue(), htmlPath, iconPath, new Version((Integer)0), variant);
						File file = new File(categories[i], (String)properties.get(key + ".icon.path"));
						// An existing icon file that cannot be written is reported and left alone.
						if (file.exists() && !file.canWrite())
						{
							System.out.println("skipping " + file);
							continue;
						}
						// A null image means no thumbnail could be rendered, which takes the error
						// branch below.
						BufferedImage image = (BufferedImage)template.createThumbnail();
						if (image != null)
						{
							System.out.println("*** writing " + file);
							icon.setIcon(new ImageIcon(image));							
						    ImageWriter writer = null;
						    // Uses the first JPEG writer ImageIO offers.
						    Iterator iter = ImageIO.getImageWritersByFormatName("jpg");
						    if (iter.hasNext()) {
						        writer = (ImageWriter)iter.next();
						    }					    
						    try (FileOutputStream fos = new FileOutputStream(file);
						            ImageOutputStream ios = ImageIO.createImageOutputStream(fos)) {
						    writer.setOutput(ios);							
						    ImageWriteParam iwparam = writer.getDefaultWriteParam();
						    // Explicit mode is required for the 0.95 quality setting to take
						    // effect.
						    iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
						    iwparam.setCompressionQuality(0.95f);						    						    
						    writer.write(null, new IIOImage(image, null, null), iwparam);
						    } finally {
						        // Disposed in finally so the writer's resources are released even
						        // if the write fails.
						        writer.dispose();
						    }
						}
						else
						{
							System.out.println("**** ERROR: unable to write to " + file + " -- is it checked out?");
						}
					}
				}
			}
		}
		// Exits explicitly because the open Swing frames would otherwise keep the JVM running.
		System.exit(0);
	}
}
