package com.yahoo.sitebuilder.templates;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.Version;
import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.wizards.WizardCompletionListener;
import com.yahoo.sitebuilder.wizards.Wizards;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Represents a template that has no variants.
 */
public class StaticTemplate extends AbstractTemplate
{
	/**
	 * URL to the HTML file that holds the template.
	 */
	protected URL htmlPath;
    
    /**
     * URL of the properties file
     */
    protected URL propertiesPath;

	/**
	 * Full url to an icon image for this template.
	 */
	protected URL iconPath;

	/**
	 * this page's variant.
	 */
	protected int variant;

	/**
	 * default file name
	 */
	protected String defaultFileName;

	/**
	 * A thumbnail image for this template that shows the template in context.
	 */
	private BufferedImage thumbnail;

	/**
	 * Create a static (non-variant) template.
	 * @param key the key of this template.
	 * @param iconPath full path to an icon.
	 */
	public StaticTemplate(String key, String logicalPath, URL iconPath, Version version, int variant, boolean visible)
	{
		// With no HTML path the template counts as not downloaded. create and getPage fetch it
		// first.
		this(key,logicalPath, null, iconPath,  version, variant, visible);
	}
	
	/**
	 * Create a static (non-variant) template.
	 * @param key the key of this template.
	 * @param iconPath full path to an icon.
	 */
	public StaticTemplate(String key, String logicalPath, URL htmlPath, URL iconPath, Version version)
	{
		// Defaults to variant 0 and visible.
		this( key,logicalPath, htmlPath, iconPath, version,0);
	}

	/**
	 * Create a static (non-variant) template with supplied variant.
	 * @param key the key of this template.
	 * @param iconPath full path to an icon.
	 * @param variant this template's variant
	 */
	public StaticTemplate(String key, String logicalPath, URL htmlPath, URL iconPath, Version version, int variant)
	{
		this(key,logicalPath, htmlPath, iconPath, version, variant,true);
	}
		
	/**
	 * Create a static (non-variant) template with supplied variant.
	 * @param key the key of this template.
	 * @param iconPath full path to an icon.
	 * @param variant this template's variant
	 */
	public StaticTemplate(String key, String logicalPath, URL htmlPath, URL iconPath, Version version, int variant,boolean visible)
	{
		super(key, logicalPath,version, visible);
		this.htmlPath = htmlPath;
		this.iconPath = iconPath;
		this.variant = variant;
	}

	// Interface Template (visible)
	/**
	 * Create this template.
	 */
	public void create()
	{
		//open the wait
		final PleaseWaitDialog wait = new PleaseWaitDialog(ApplicationFrame.getInstance(), Util
				.msg("opening.page.title"), Util.msg("opening.page.message", new String[] { getSimpleName() }));
		//go out on a thread
		Thread thread = new Thread( ApplicationFrame.THREAD_GROUP,"StaticTemplateCreate")
		{
			// Runs off the calling thread. The finally block closes the wait dialog on every exit:
			// failed download, IOException or success.
			public void run()
			{
				try
				{
					//this template may need to be downloaded, if so download the template first
					if (!isDownloaded())
					{
						// A failed download returns quietly; only the dialog is closed.
						if (!TemplateFactory.download(getTemplateKey()))
						{
							return;
						} else
						{
							//calculate it's path - it's been downloaded
							htmlPath = getTemplateHTMLPath(getTemplateKey());
						}
					}
					//make a new wizard completion listener
					Wizards.publish(getTemplateKey(), getTemplateDescriptor(),propertiesPath, htmlPath, new HashMap(), true,
							new WizardCompletionListener()
							{
								//we got a page
								public void wizardComplete(Page page)
								{
									//make a variant
									ApplicationFrame.getInstance().addPage(
											TemplateVariantCreator
													.createVariant(page, variant),
											true);
								}
							});
				}
				catch(IOException e)
				{
					Util.reportException(e);
					return;
				}
				finally
				{
					wait.dispose();
				}
			}
		};
		// The worker starts before the dialog is shown, so it can already be running, or finished,
		// when setVisible is called.
		thread.start();
		wait.setVisible(true);
	}

	//interface Template (key features)
	/**
	 * Check if this template is downloaded.
	 * @return true if this template has been downloaded.
	 */
	public boolean isDownloaded()
	{
		return htmlPath != null;
	}

	/**
	 * Get a page (without adding it to the application).
	 * @return a page for this template.
	 */
	public Page getPage()
	{
		/**
		 * the result holder - first element will have page when done.
		 */
		final Page[] resultHolder = new Page[1];

		//check if this template is downloaded, if not do it now
		if (!isDownloaded())
		{
			// A failed download returns null. A bad URL is reported, and null is returned.
			if (!TemplateFactory.download(getTemplateKey()))
			{
				return null;
			} else
			{
				try
				{
					htmlPath = getTemplateHTMLPath(getTemplateKey());
				}
				catch(MalformedURLException e)
				{
					Util.reportException(e);
					return null;
				}
			}
		}
		
		// Launch the new page wizard.
		synchronized (resultHolder)
		{
			try
			{
				Wizards.publish(getTemplateKey(), getTemplateDescriptor(), propertiesPath, htmlPath, new HashMap(), true,
						new WizardCompletionListener()
						{
							public void wizardComplete( Page page )
							{
								synchronized (resultHolder)
								{
									resultHolder[0] = TemplateVariantCreator
                                        .createVariant( page, variant );
									resultHolder.notify();
								}
							}
						});
			}
			catch(IOException e)
			{
				Util.reportException(e);
				return null;
			}
			
			// The loop guards against spurious wakeups and ignores interrupts, so the method
			// returns only after a page is stored.
			while(resultHolder[0] == null ) 
		    { 
		        try 
		        { 
		            resultHolder.wait (); 
		        }
		        catch(InterruptedException e)
		        { 
		            // Do nothing
		        }
		    }
		}
		return resultHolder[0];
	}

	// Interface Template (visible, key features)
	/**
	 * Generate this template's thumbnail image.
	 */
	public BufferedImage createThumbnail()
	{
		// The thumbnail is built once and cached.
		if (thumbnail != null)
			return thumbnail;
		try
		{
			// Launch the new page wizard.
			final BufferedImage[] resultHolder = new BufferedImage[1];
			synchronized (resultHolder)
			{
				Wizards.publish(getTemplateKey(), getTemplateDescriptor(),propertiesPath, htmlPath, new HashMap(), true,
						new WizardCompletionListener()
						{
							public void wizardComplete( Page page )
							{
								final Page finalPage = TemplateVariantCreator
                                    .createVariant( page, variant );
								// The page is added to the application only for the capture and
								// removed after it.
								ApplicationFrame.getInstance().addPage( finalPage, true );

								new Thread(ApplicationFrame.THREAD_GROUP,"CreateThumbnail")
								{
									public void run()
									{
										// Waits for the page, then pauses a fixed five seconds
										// before capturing. An interrupt only cuts the pause
										// short.
										finalPage.waitFor();
										finalPage.createThumbnail();
										try
						                {
						                    Thread.sleep(5000);
						                }
						                catch (InterruptedException e)
						                {
						                    // Do nothing
						                }
										// Measuring and drawing run on the Swing event thread,
										// inside the lock the caller released by waiting.
										SwingUtilities.invokeLater(new Runnable()
										{
											public void run()
											{
												synchronized( resultHolder )
												{
													Dimension size = finalPage
															.getContentDimensions();
													size.width = finalPage.getWidth();
													// Add 12 px, scale to at least 7/6 of the width
													size.height = Math.min(finalPage.getHeight(), Math.max(size.height + 12,  (int) ((float) size.width * (7f/6f)) ));
													
													BufferedImage image = finalPage
														.createThumbnail(
																size.width,
																size.height);
													// Resize to 150x175
													image = Util.highQualityScale(image, 150, 175);
													// The weights sum to 1.0 (1.8 - 8*0.1), so overall
													// brightness is kept. ConvolveOp's default zero fill
													// blackens the one-pixel edge, which the outline
													// below covers anyway.
													float[] matrix = {-0.1f, -0.1f, -0.1f, -0.1f, 1.8f, -0.1f, -0.1f, -0.1f, -0.1f};
													Kernel kernel = new Kernel(3, 3, matrix);
													BufferedImageOp sharpen = new ConvolveOp(kernel);
													image = sharpen.filter(image, null);
													
													// Create a new BGR image
													int width = image.getWidth();
													int height = image.getHeight();
													// Copying into an INT_BGR image drops any alpha.
													resultHolder[0] = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
													Graphics g = resultHolder[0].getGraphics();
													
													g.drawImage(image, 0, 0, null);
													g.setColor(Color.BLACK);
													g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
													g.dispose();
													// The holder is filled before notify, so the waiting
													// caller reads a complete image.
													resultHolder.notify();
													
													ApplicationFrame.getInstance()
														.removePage(finalPage);
												}
											}
										});
									}
								}.start();
							}
						});
				try
				{
					resultHolder.wait();
				}
				catch( InterruptedException e )
				{
					Util.reportException( e );
				}
			}
			// If the wait was interrupted the holder may still be null. The cache then stays empty
			// and the next call rebuilds it.
			thumbnail = resultHolder[0];
		}
		catch( IOException e )
		{
			Util.reportException( e );
			return null;
		}
		return thumbnail;
	}

	// Interface Template (visible, key features)
	/**
	 * Get the unique title for this template.
	 * @return the template's uniqe title
	 */
	public String getUniqueTemplateName()
	{
		// For example, key "blank" with variant 3 gives "blank,3".
		return getTemplateKey() + "," + variant;
	}

	/**
	 * Get the template's default file name (for saving).
     * Always of type SFN
	 * @return the template's default file name.
	 */
	public String getDefaultFileName()
	{
		// With no name set, the factory default for this variant is used.
		if (defaultFileName == null)
			return TemplateFactory.getDefaultFileName(getVariant());
		return defaultFileName;
	}

	/**
	 * Set the template's default file name (for saving).
	 * @param defaultFileName the new default file name.
     * Always of type SFN
	 */
	public void setDefaultFileName(String defaultFileName)
	{
		this.defaultFileName = defaultFileName;
	}

	/**
	 * Get the real path to the icon image file that specifies this template.
	 * @return the path to the icon image file.
	 */
	URL getIconPath()
	{
		return iconPath;
	}

	// Interface Template (visible)
	/**
	 * Get an icon associated with this template.
	 * @return an icon for this template.
	 */
	public Icon getIcon(int size)
	{
		// Any size other than SMALL_ICON is treated as large.
		if (size == SMALL_ICON)
		{
			return getIcon(SMALL_ICON_WIDTH, SMALL_ICON_HEIGHT);
		}
		
		// The "blank" template paints its name in gray, centred in 150x175, instead of loading an
		// image.
		if (getTemplateKey().equals( "blank" )) {
		    return new Icon( ) {
				public int getIconWidth()
		        {
		            return LARGE_ICON_WIDTH;
		        }

				public int getIconHeight()
		        {
		            return LARGE_ICON_HEIGHT;
		        }

				public void paintIcon(Component c, Graphics g, int x, int y)
		        {
		            FontMetrics fm = g.getFontMetrics();
		            int width = fm.stringWidth( getSimpleName() );
		            int height = fm.getHeight();
		            g.setColor( new Color( 128, 128, 128 ) );
		            g.drawString( getSimpleName(), 
                        x + ( getIconWidth() - width ) / 2, 
                        y + fm.getAscent() + ( getIconHeight() - height ) / 2 );
		        }
		    };
		} else {
		    return getIcon(LARGE_ICON_WIDTH, LARGE_ICON_HEIGHT);
		}
	}
	
	/**
	 * The image is loaded on every paint. A null iconPath paints nothing, and load errors are only
	 * printed.
	 */
	private Icon getIcon(final int width, final int height) {
        Icon icon = new Icon()
        {
            public int getIconWidth()
            {
                return width;
            }

            public int getIconHeight()
            {
                return height;
            }

            public void paintIcon(Component c, Graphics gc, int x, int y)
            {
                try
                {
                	Graphics2D g = (Graphics2D)gc;
                	AffineTransform old = g.getTransform();
                	
                    if (iconPath == null)
                        return;
                    ServerFile file = new ServerFile("@url:/" + iconPath);
                    Image image = file.getImage();
                    g.drawImage(image,x,y,width,height,null);
                    g.setTransform(old);
                }
                catch(IOException e)
                {
                    System.out.println("error loading "+iconPath+" ("+e+")");
                }
            }
        };
        return icon;
	}
	/**
	 * Get an variant number associated with this template.
	 * @return an variant for this template
	 */
	public int getVariant()
	{
		return variant;
	}

	// Interface Template (visible)
	/**
	 * Get the template type for this template's variant.
	 */
	public int getTemplateType()
	{
		// Variants not listed, including negative ones, give 7, the same as variant 0.
		int variant = getVariant();

		switch (variant)
		{
			case 0:
				return 7;
			case 1:
			case 9:
			case 11:
			case 16:
				return 0;
			case 2:
			case 15:
				return 1;
			case 3:
			case 10:
				return 4;
			case 4:
			case 12:
				return 2;
			case 5:
			case 14:
				return 3;
			case 13:
				return 6;
			default:
				return 7;
		}
	}

    /**
     * Looks up "template.<key>.html.path" in the template properties, e.g.
     * "template.blank.html.path" for key "blank".
     */
    public static URL getTemplateHTMLPath(String templateKey) throws MalformedURLException
    {
    	StringBuffer name = new StringBuffer();
    	name.append("template.").append(templateKey).append(".html.path");
        String path = (String)Site.getTemplateProperties().get(name.toString());
        
        String escapePath = Util.normalizeJarURL(path);
        return new URL(escapePath); 
    }
	
}
