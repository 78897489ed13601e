package com.yahoo.sitebuilder.templates;

import com.yahoo.sitebuilder.Version;

import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * This represents a template that can be presented in the UI.  See the
 * implementations of this API:
 * <ul>
 * <li>AbstractTemplate - base implementation for {@link StaticTemplate}</li>
 * </ul>
 */
public interface Template extends Comparable
{
	/** 
	 * Indicates that the small icon size (75x88) should be returned for this template. 
	 */
	public static final int SMALL_ICON = 0;
	/** 
	 * Indicates that the large icon size (150x175) should be returned for this template. 
	 */
	public static final int LARGE_ICON = 1;
	
	/** Large icon size in width. */
	public static final int LARGE_ICON_WIDTH = 150;
	/** Large icon size in height. */
	public static final int LARGE_ICON_HEIGHT = 175;
    
	/** Small icon sizes in width. */
	public static final int SMALL_ICON_WIDTH = 75;
	/** Small icon sizes in heigth. */
	public static final int SMALL_ICON_HEIGHT = 88;

	//
	// Visible
	//

	/**
	 * Get this page's logical path
	 */
	public String getLogicalPath();

	/**
	 * Get this page's simple name (last element of path)
	 */
	public String getSimpleName();

	/**
	 * Get the version.
	 * @return the template's version information.
	 */
	public Version getVersion();

	/**
	 * Check if this template is visible (should be shown in the UI). 
	 * @return a boolean that represents the template's visibility
	 */
	public boolean isVisible();

	/**
	 * Get an icon associated with this template.
	 * @param size one of {@link #SMALL_ICON} or {@link #LARGE_ICON}
	 * @return an icon for this template, null if no icon exists and one can't be
	 * generated.
	 */
	public Icon getIcon(int size);

	/**
	 * Create a page from this template. If the page elements don't yet exist,
	 * they are created. The page is placed in the application prior to 
	 * returning (not before done if an interactive creation method is used
	 * like the new page wizard).
	 */
	public void create();

	/**
	 * Generate a thumbnail image for this page. If the page elements don't yet
	 * exist, they are created. If the thumbnail has already been created, 
	 * doesn't regenerate it.
	 */
	public BufferedImage createThumbnail();
	
	/**
	 * get an unique name for this template.  This name should never be presented
	 * to the user with a wizard.
	 * @return an unique name for this template.
	 */
	public String getUniqueTemplateName();
	
	/**
	 * Get the template type of this page.
	 */
	public int getTemplateType();
    
    //
    // Key Features
    //

    /**
     * Check if the page template has been downloaded.
     */
    public boolean isDownloaded();
}
