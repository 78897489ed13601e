package com.yahoo.sitebuilder.templates;

import com.yahoo.sitebuilder.Version;

/**
 * A base class for concrete template class implementations.
 * @see Template
 */
public abstract class AbstractTemplate implements Template
{
	/**
	 * template counter (unused).
	 */
	private static int count;

	/**
	 * the string that identifies this template
	 */
	private String templateKey;

	/**
	 * the template's logical path.
	 */
	private String logicalPath;

	/**
	 * the version of this template.
	 */
	private Version version;

	/**
	 * true if this template shows up in the UI.
	 */
	private boolean visible;

	/**
	 * Create a visible AbstractTemplate.
	 */
	public AbstractTemplate(String templateKey, String logicalPath,
		Version version)
	{
		// Templates built without a visibility flag are visible.
		this(templateKey, logicalPath, version, true);
	}

	/**
	 * Create an AbstractTemplate.
	 */
	public AbstractTemplate(String key, String path, Version version,
		boolean visible)
	{
		this.templateKey = key;
		this.logicalPath = path;
		this.version = version;
		this.visible = visible;
	}

	// Interface Template (visible)
	public String getLogicalPath()
	{
		return logicalPath;
	}

	// Interface Template (visible)
	public String getSimpleName()
	{
		// This is the part after the last '/'. With no slash, lastIndexOf gives -1 and the whole
		// path is returned. For example, "a/b/c" gives "c".
		return logicalPath.substring(logicalPath.lastIndexOf("/") + 1);
	}
	
	public String getTemplateKey()
	{
		return templateKey;
	}
	
	public Version getTemplateVersion()
	{
		return version;
	}
	
	/**
	 * Get the template's logical name with version and as a descriptor.
	 * Always of type SFN.
	 */
	public String getTemplateDescriptor()
	{
		// For "/Biz/Retail/Shop", split gives ["", "Biz", "Retail", "Shop"], so the result is
		// "Biz|Retail|" plus the version. Missing segments become empty strings.
		String paths[] = getLogicalPath().split("/");
		String category, subCategory;
		category = paths.length > 1 ? paths[1] : "";
		subCategory = paths.length > 2 ? paths[2] : "";
		return category + "|" + subCategory + "|" + getTemplateVersion();
	}

	/**
	 * Check if this template is visible.
	 * @return true if this template is visible (visible in the UI).
	 */
	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * Get the version information for this resource.
	 * @return the version information for this resource, null if not set.
	 */
	public Version getVersion()
	{
		return version;
	}

	public String toString()
	{
		return getSimpleName();
	}
	
	// Interface Comparable
	public int compareTo( Object o )
	{
		Template t = (Template) o;
		// Compares simple names ignoring case. o must be a Template, or a ClassCastException is
		// thrown.
		return String.CASE_INSENSITIVE_ORDER.compare( this.toString(), t.toString() );
	}
}
