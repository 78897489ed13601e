/*
 * Converts an HTML file or stream into an editable Page. The HTML text is parsed into an
 * HTMLDocument, laid out by HTMLProcessor into an HTMLPage tree, and positioned on the event
 * thread. Form controls lying outside any form are then wrapped in a synthetic HTMLForm. Finally
 * the tree is walked recursively: page-level settings are copied first, and each child object is
 * mapped by type to a Page element. Links and images resolve against the active Site when a real
 * one is open; otherwise the Dummy asset classes stand in, loading from URLs or from a class
 * loader over user-content archives. checkPageType separately classifies a file by its first-line
 * marker comment and an MD5 check of the text after it.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.StoreTagHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.elements.BackgroundSoundElement;
import com.yahoo.sitebuilder.elements.ButtonElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.FormElement;
import com.yahoo.sitebuilder.elements.HTMLCodeElement;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.elements.MessageSettingsElement;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.NavbarPlaceholderElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.ResetButtonElement;
import com.yahoo.sitebuilder.elements.SelectElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.StoreViewCartElement;
import com.yahoo.sitebuilder.elements.SubmitButtonElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextAreaElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.elements.TextFieldElement;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.media.MediaElementFactory;
import com.yahoo.sitebuilder.site.AbstractAsset;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ExternalImageAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.RemappedImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class Importer
{
    // Threshold for logically grouping HTML objects as being associated with a
    // form, in pixels.
    private static final int FORM_ELEMENT_THRESHOLD = 50;
    
    /** This worker performs the actual importing.
     * 
     */
    private Importer(ImportContext context)
    {
        // The context is shared with the caller and is read later when text rendered as an image
        // needs the current page asset.
        this.context = context; 
    }
    
    
    /** Query a File to determine if it was created by the SiteBuilder or PageBuilder
     * 
     * @param page A File to look at
     * @return one of PAGEBUILDER, HTML, SITEBUILDER_MODIFIED, or
     * SITEBUILDER_CURRENT_VERSION
     */
    public static PageType checkPageType(File page)
    throws IOException
    {
        // Importing presumes the application frame is set up; the check runs only when assertions
        // are enabled.
        assert(ApplicationFrame.isInitialized());
        
        // The reader is handed to the overload, whose finally block closes it, so this caller does
        // not close it.
        BufferedReader in = new BufferedReader(new FileReader(page));
        return checkPageType(in);
    }
    
    
    public static PageType checkPageType(BufferedReader in)
    throws IOException
    {
        assert(ApplicationFrame.isInitialized());
        
        try
        {
            // Only the first line is examined for the marker comment; the rest of the stream is
            // read only when an md5 attribute must be checked.
            String header = in.readLine();
            
            // readLine returns null only for a stream with no characters, so a zero-length file
            // counts as ordinary HTML.
            if (header == null) // empty HTML file
                return PageType.HTML; 
            
            // The PageBuilder marker must make up the whole first line exactly, with no
            // surrounding whitespace.
            if (header.equals("<!--$pagebuilder$-->"))
                return PageType.PAGEBUILDER;
            
            // A SiteBuilder header opens with "<!--" and either '$' or '#' followed by
            // "sitebuilder", and ends with '$' or '#' then "-->". Any other first line means plain
            // HTML, even if a marker appears further down.
            if (!header.matches("<!--[$#]sitebuilder.*[$#]-->"))
                return PageType.HTML;
            
            // default to regular SiteBuilder page unless the Merlin application
            // code is found in the header
            boolean isMerlinPage = header.matches("<!--[$#]sitebuilder.*extra=\""
                                                   + Util.msg("merlin.application.code")
                                                   + ".*[$#]-->");

            // A header without an md5 attribute cannot be verified, so it is classified as
            // modified rather than current.
            Matcher md5Matcher = Pattern.compile(" md5=\"(.*)\"").matcher(header);
            if (!md5Matcher.find())
                return isMerlinPage ? PageType.MERLIN_SITEBUILDER_MODIFIED
                        							: PageType.SITEBUILDER_MODIFIED;
            String storedHash = md5Matcher.group(1);
            
            // Everything after the header is hashed. The header is left out because it carries the
            // stored hash itself.
            String html = Util.readFully(in);
            try 
            {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // getBytes uses the platform default charset, so the computed hash matches only if
                // the same encoding produced the stored value.
                byte[] hash = md5.digest(html.getBytes());
                StringBuffer computedHash = new StringBuffer();
                
                for (int i = 0; i < hash.length; i++)
                {
                    // Masking with 0xFF turns the signed byte into 0 to 255. For example, byte -1
                    // becomes 255, which appends "ff".
                    int b = hash[i] & 0xFF;
                    // Pads single-digit values to two lowercase hex digits: 10 gives "0a", so the
                    // 16-byte digest always yields 32 characters to compare.
                    if (b < 16) computedHash.append('0');
                    computedHash.append(Integer.toString(b,16));
                }
                
                // The comparison is case-sensitive, so a stored hash written in uppercase counts
                // as a mismatch and the page is treated as modified.
                if (!storedHash.equals(computedHash.toString())) 
                    return isMerlinPage ? PageType.MERLIN_SITEBUILDER_MODIFIED
                                        : PageType.SITEBUILDER_MODIFIED;
            } 
            catch (NoSuchAlgorithmException e) 
            {
                // pretend that the hashes didn't match in case there was a problem
                return isMerlinPage ? PageType.MERLIN_SITEBUILDER_MODIFIED
                                    : PageType.SITEBUILDER_MODIFIED;
            }
            
            // Reached only when the stored and computed hashes are equal, meaning the text is
            // unchanged since SiteBuilder wrote it.
            return isMerlinPage ? PageType.MERLIN_SITEBUILDER_CURRENT_VERSION
                                : PageType.SITEBUILDER_CURRENT_VERSION;
        }
        finally
        {
            // Closes the reader on every exit path, including the early returns and any
            // IOException from reading.
            in.close();
        }
    }


    public static Page process(ImportContext context, File page, 
                               ProgressTracker tracker, boolean showAssetErrors,
                               Component dialogParent)
    throws IOException
    {
        assert(ApplicationFrame.isInitialized());

        // With no active site, the context keeps whatever current page asset it already had.
        Site site = Site.getActiveSite();
        
        if(site!=null)
        {
            try
            {
                // Any failure in this lookup is swallowed so that the import can continue. Without
                // a PageAsset, text rendered as an image later gets no image path.
                Asset asset = site.getLocalAsset(page);
                if (asset instanceof PageAsset)
                    context.setCurrentPageAsset((PageAsset)asset);
            }
            catch(Exception e)
            {
            }
        }
        
        // The file's own URL becomes the base for resolving relative links and images in the page.
        URL base = Util.fileToURL(page);
        FileReader in = new FileReader(page);
        try
        {
            // The file length is cast to int as the size estimate. checkPageType reopens the file
            // by path, independently of this reader, and pages last written by the current
            // SiteBuilder are passed as trusted.
            return process(context, page.getPath(), in, base,  tracker, (int)page.length(), 
                    checkPageType(page).wasLastModifiedByCurrentSiteBuilder(),
                    showAssetErrors, Util.getActiveWindow());
        }
        finally
        {
            in.close();
        }
    }
    
    
    /** Converts a string of HTML data into a newly allocated Page.
     * 
     * @param pageName A name to identify this page in error messages
     * @param page A stream of HTML text
     * @param baseURL The base location for this page's relative URLs
     * @param tracker A ProgressTracker which can be queried for cancellation
     * @param fileSize An estimate of the page's length in characters
     * @param trusted true if this page is not suspected of being generated
     * from a rude HTML source like an RTF document
     * @param showAssetErrors true if the user should be queried for asset
     * substitutions; currently only relevant when parsing navbar assets
     * @return the resulting Page, or null if processing was cancelled
     * @throws IOException if the page could not be read 
     */
    public static Page process(ImportContext context, String pageName,
                               Reader page, URL baseURL,
                               ProgressTracker tracker, int fileSize, 
                               boolean trusted, boolean showAssetErrors, 
                               Component dialogParent)
    throws IOException
    {
        assert(ApplicationFrame.isInitialized());

        // A fresh Importer per call carries the context and the cancelled flag that is checked at
        // the end.
        Importer importer = new Importer(context);

        HTMLDocument document = new HTMLDocument(page, tracker, fileSize);

        // The first layout pass uses a fixed 760 by 3000 pixel area, before the real width is
        // known.
        final HTMLPage htmlPage =
            new HTMLProcessor(context).process(document, baseURL, trusted, 
                                               new Dimension(760, 3000));

        // Final positioning runs on the event thread through invokeAndWait. The width is 760 or
        // the page's minimum width if larger; for example, a minimum width of 900 lays the page
        // out at 900.
        Util.invokeAndWait(new Runnable() 
        {
            public void run()
            {
                htmlPage.position(0, 0, Math.max(760, htmlPage.getMinimumWidth()));
            }
        });

        // Must run after positioning because fixForms groups controls by their absolute positions
        // and bounds.
        fixForms(htmlPage);
        
        // Converts the laid-out tree; the Page is built even if the import was cancelled in the
        // meantime.
        Page result = importer.process(htmlPage, baseURL, showAssetErrors, 
                Util.getActiveWindow());
        // Validation and deselection run on the result before the cancelled check, so they also
        // run for a cancelled import.
        result.validate();
        result.deselectAll();
        
        // Returns null instead of the built page when the importer's cancelled flag is set.
        return (importer.cancelled) ? null : result;
    }
    
    
    /** After computing layout attributes, convert an HTMLPage into a SiteBuilder
     * Page.
     */
    Page process(HTMLPage page, URL base, boolean showAssetErrors, Component dialogParent)
    {
        // The new page takes its width from the layout's minimum width and its height from the
        // computed layout.
        Page result = new Page(page.getMinimumWidth(), page.getHeight());

        if (page.getTemplateKey() != null)
        	result.setTemplateKey(page.getTemplateKey());
        
        // One try covers all the styling steps. An exception is reported and skips the rest of
        // this block, but the background image, title and all elements below are still imported.
        try 
        {
            if(page.getBackgroundColor() != null)
            {
                // parseColor falls back to white when the attribute cannot be parsed; each color
                // below has its own page default as the fallback.
                Color bgcolor = Util.parseColor(page.getBackgroundColor(), Color.WHITE);
                result.setBackground(bgcolor);
            }
            
            if(page.getTextColor() != null)
            {
                Color bgcolor = Util.parseColor(page.getTextColor(), Page.DEFAULT_TEXT_COLOR);
                result.setTextColor(bgcolor);
            }
            
            if(page.getLinkColor() != null)
            {
                Color bgcolor = Util.parseColor(page.getLinkColor(), Page.DEFAULT_LINK_COLOR);
                result.setLinkColor(bgcolor);
            }
            
            if(page.getVisitedLinkColor() != null)
            {
                Color bgcolor = Util.parseColor(page.getVisitedLinkColor(), 
                                                Page.DEFAULT_VISITED_LINK_COLOR);
                result.setVisitedLinkColor(bgcolor);
            }
            
            if(page.getFontFamily() != null)
            {
                result.setDefaultFontFamily(page.getFontFamily());
            }
            
            // A font size of zero or less means none was given, so the page keeps its own default.
            if(page.getFontSize() > 0)
            {
                result.setDefaultFontSize(page.getFontSize());
            }
            
            result.setXMargin(page.getXMargin());
            result.setYMargin(page.getYMargin());
            result.setCentered(page.isCentered());
            result.setHtmlBefore(page.getHtmlBefore());
            result.setHtmlInside(page.getHtmlInside());
            result.setHtmlAfter(page.getHtmlAfter());

            // A background sound becomes a BackgroundSoundElement inserted at the origin, with the
            // loop setting taken from the HTML.
            SoundAsset sound = page.getBackgroundSoundAsset();
            if (sound != null)
                result.insertElement(new BackgroundSoundElement(sound, page.getBackgroundSoundLoop()),
                					 0, 0, false);
        }
        catch (Exception e)
        {
            Util.reportException(e);
        }
        
        // importImageURL may return null, which leaves the page with no background image asset.
        String background = page.getBackgroundURL();
        if(background != null)
        {
            result.setBackgroundImageAsset(
                importImageURL(base, background, showAssetErrors, 
                               Util.getActiveWindow()));
        }        

        result.setTitle(page.getTitle());
        result.setKeywords(page.getKeywords());
        result.setAuthor(page.getAuthor());
        
        // Pages marked as messages get one settings element. The expiration value is passed to
        // Date as milliseconds.
        if (page.isMessage())
        {
			MessageSettingsElement settings = new MessageSettingsElement();

			// getMessageExpiration is taken as milliseconds since the epoch, as the Date
			// constructor requires.
			settings.setExpiration(new Date(page.getMessageExpiration()));
			settings.setPriority(page.getMessagePriority());
			settings.setConditions(page.getMessageConditions());
			result.addElement(settings);
        }

        // The HTMLPage is passed as the root object, so its children are dispatched by type
        // through the recursive overload and added to result.
        process(result, page, base, showAssetErrors, Util.getActiveWindow());

        // Runs after every element is inserted, so locations are checked against the complete
        // page.
        result.validateElementLocations();
        // Clears the modified flag so a freshly imported page does not count as having unsaved
        // edits.
        result.setModified(false);

        return result;
    }
    
    
    /** Creates an HREF from a link string appearing in the HTML source.
     * 
     * @param base The URL of the page being imported
     * @param linkString A link string from the HTML source
     * @return If linkString refers to a page or asset within the current site,
     * and that asset has already been imported, there will be a dynamic HREF
     * (the return value's getClass() will not be StaticHREF.class).  Otherwise,
     * a StaticHREF is returned.
     */
    public static HREF createHREF(URL base, String linkString)
    {
        try
        {
            // Null or empty link text yields no HREF, so callers must handle a null return.
            if (linkString == null || linkString.equals(""))
                return null;
            
            // Check to see if this is a store tag
            Pattern pattern = Pattern.compile("<!--#ystore_catalog id=\"([^\"]+)\" field=\"([^\"]+)\" format=\"text\"-->");
            // The whole string must be a store catalog comment with text format. Its quoted id and
            // field become a StoreTagHREF without any URL resolution.
            Matcher m = pattern.matcher(linkString);
            if (m.matches())
            {
            	String productId = m.group(1);
            	String productField = m.group(2);
            	
            	return new StoreTagHREF(productId, productField);
            }
            
            // Resolves relative links against the page. A MalformedURLException is an IOException,
            // so a link that cannot be parsed falls through to a StaticHREF with the original
            // text.
            String url = new URL(base, linkString).toString();
            Site activeSite = Site.getActiveSite();
            
            // Without a real site, the StaticHREF keeps the link exactly as written, not the
            // resolved URL.
            if(activeSite == null || activeSite.isDummySite())
            {
                return new StaticHREF(linkString);
            }
            
            // The canonical site root is used so that the resolved link and the root compare in
            // the same form. The trailing slash keeps a sibling directory whose name merely starts
            // with the root name from matching.
            String site = Util.fileToURL(activeSite.getLocalPath().getCanonicalFile()).toString();
            
            if(!site.endsWith("/"))
            {
                site = site + "/";
            }

            // For example, with a root ending in "/site/" and a link resolving to
            // ".../site/about.html", the relative path becomes "/about.html".
            if(url.startsWith(site))
            {
                String relativePath = "/" + url.substring(site.length());
                // An in-site path with no imported asset yet still falls through to a StaticHREF.
                Asset asset = activeSite.getAsset(relativePath);
                if(asset != null)
                {
                    return asset.getHREF();
                }
            }
            
            return new StaticHREF(linkString);
        }
        catch (IOException e)
        {
            // An IOException here, including a failure to canonicalize the site path, degrades to
            // a static link rather than failing the import.
            return new StaticHREF(linkString);
        }
    }
    
    
	/**
	 * Walks the directory tree depth first and appends every file whose path ends in ".jar" or
	 * ".zip" to result. The same list is returned, to allow chaining. listFiles returns null for a
	 * non-directory or an unreadable directory, and that case is skipped.
	 */
	private static List<File> recursiveJARList(List<File> result, File path)
	{
		File[] files = path.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{				
				if (files[i].isDirectory())
					recursiveJARList(result, files[i]);
				else if (files[i].getPath().endsWith(".jar") || 
							files[i].getPath().endsWith(".zip"))
					result.add(files[i]);
			}
		}
		return result;
	}
	
	
	/**
	 * Stands in for a page asset when importing without a real site. It records where the page
	 * would live and where to read it, but cannot be opened as a Page, has no local file, and
	 * yields no thumbnail.
	 */
	public static class DummyPageAsset extends AbstractAsset implements PageAsset
	{
		private String 	relativePath;		// what would the path here be if it was really imported?
		private URL 	url;				// where to load the file from
		private URL		base;				// url of page being imported
		
		public DummyPageAsset(String path, URL base)
		{
			super(Site.getActiveSite());
			
			relativePath = path;
			
			try
			{
				// Resolves with URL(base, path), so path follows normal relative URL rules against
				// the importing page. On failure the stack trace is printed and url stays null.
				url = new URL(base, path);
				this.base = base;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * A dummy asset keeps no dependency cache, so the array is ignored.
		 */
		public void setCachedDependencies(Asset[] dependencies)
		{
		}
		
		public String getRelativePath()
		{
			return relativePath;
		}
		
		public File getLocalPath()
		{
			return null;
		}
		
		/**
		 * Reads and classifies the remote page each time it is called; checkPageType closes the
		 * stream it opens.
		 */
		public PageType getType() throws IOException
		{
			return checkPageType(new BufferedReader(new InputStreamReader(url.openStream())));
		}
		
		public boolean isOpen()
		{
			return false;
		}
		
		/**
		 * Returns null: a dummy asset has no editable page behind it.
		 */
		public Page getPage(ProgressTracker tracker, boolean showAssetErrors, Component dialogParent)
					 throws IOException
		{
			return null;
		}
		
		public Page getPage(boolean showProgress, boolean showAssetErrors, Component dialogParent)
					 throws IOException
		{
			return null;
		}
		
		public Image getThumbnail() throws IOException 
		{
			return null;
		}

		public Image getThumbnail(int width, int height) throws IOException 
		{
			return null;
		}
		
		public void saveThumbnail(BufferedImage thumbnail) throws IOException
		{
		}
		
        public String getAssetID()
        {
        	return null;
        }
        
        public ServerFile getBestPath()
        {
            try
            {
                return new ServerFile("@url:/" + url);
            }
            catch (IOException e)
            {
                Util.reportException(e);
                return null;
            }
        }
        
        public String getDisplayPath()
        {
        	return "";
        }

        /**
         * Links to the resolved URL; if resolution failed in the constructor, url is null and this
         * call throws.
         */
        public HREF getHREF()
		{
        	return new StaticHREF(url.toString());
		}
        
        public HREF getDisplayHREF()
        {
        	return null;
        }
	}
	
	
	/**
	 * Navbar asset used when no real site is active. Its XML is read straight from a URL under the
	 * importing page's base, and its image and page references become Dummy assets tied to that
	 * same base.
	 */
	public static class DummyNavbarAsset extends NavbarAsset
	{
		private String 	relativePath;		// what would the path here be if it was really imported?
		private URL 	url;				// where to load the file from
		private URL		base;				// url of page being imported
		
		public DummyNavbarAsset(String path, URL base)
		{
			// The superclass receives the path with a leading slash, as a site-relative path.
			super(Site.getActiveSite(), "/" + path );
			
			try
			{
				// Built by string concatenation, not URL resolution, so base is treated as a
				// directory: base text, then "/", then path.
				url = new URL(base + "/" + path);
				this.base = base;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		@Override
		protected String getXML() throws FileNotFoundException, IOException
		{
			// Reads the whole navbar XML from the URL in one call.
			String xml = Util.readFully( new InputStreamReader( url.openStream() ) );
			
			return xml;
		}
		
		/**
		 * Ignores the warning set and message arguments; the result of parseImageID is cast
		 * straight to ImageAsset.
		 */
		@Override
		protected ImageAsset loadImageAsset(Set<String> warnings,
				String assetID, String changeMsg, String emptyMsg)
		{	
			return (ImageAsset) parseImageID( assetID );
		}
		
		/**
		 * Locate the image asset using the supplied asset ID.
		 * 
		 * @param assetID the asset ID (should be a relative asset, not currently in the site).
		 * @return a DummyImageAsset for the ID, or null if the ID is empty. 
		 */
		@Override
		protected Asset parseImageID( String assetID )
		{
				// Strips everything up to and including the first ":/"; for example
				// "img:/art/a.gif" becomes "art/a.gif". A null or empty ID gives null.
				if( assetID != null  &&  assetID.length() > 0 )
					return new DummyImageAsset( assetID.substring( assetID.indexOf(":/") + 2 ) , base);
				
				return null;
		}
		
		@Override
		protected Asset parsePageID(String assetID)
		{
			// Page references use the same prefix stripping and resolve against the same base as
			// images.
			if( assetID != null  &&  assetID.length() > 0 )
			{
				return new DummyPageAsset(assetID.substring( assetID.indexOf(":/") + 2 ), base);
			}
			
			return null;
		}
	}
	
	/**
	 * Substitute for an ImageAsset when no real site is active.
	 */
	public static class DummyImageAsset extends AbstractAsset implements ImageAsset
	{
		/**
		 * Where the image bytes are read from. The two-argument constructor sets it only in
		 * headless mode and leaves it null otherwise.
		 */
		private URL url;
		/**
		 * Shared by every instance and built lazily on first use of the one-argument constructor;
		 * flush discards it.
		 */
		private static ClassLoader classLoader;
				
		public DummyImageAsset(String url, URL base)
		{
			super(null);
			
			// Outside headless mode this constructor leaves url unset.
			if (Util.isHeadless())
			{
				try
				{
					// Joins base and url as text with a "/" between them, so base is treated as a
					// directory.
					this.url = new URL(base.toString() + "/" + url);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		public DummyImageAsset(String url)
		{
			super(null);
			
			// The loader is built once and reused, so archives added to the user content directory
			// are seen only after flush.
			if (classLoader == null)
			{
				// Every .jar and .zip file anywhere under the user content directory goes on the
				// class path.
				List<File> jars = recursiveJARList(new ArrayList<File>(), Site.getUserContentDirectory());
				URL[] urls = new URL[jars.size()];
				for (int i = 0; i < jars.size(); i++)
					urls[i] = Util.fileToURL((File) jars.get(i));
				
				// The toString override lists the archives, so the error message below names what
				// was searched.
				classLoader = new URLClassLoader(urls){
					public String toString()
					{
						return getClass().getName() + "[" + jars + "]";
					}
				};
			}			
			// Looks the image up as a resource under "resources/site/" inside those archives, or
			// in the parent loader.
			this.url = classLoader.getResource("resources/site/" + url);

			// A missing image raises IllegalArgumentException instead of producing an asset with
			// no location.
			if (this.url == null)
				throw new IllegalArgumentException("could not find image " + url + " in classloader " + classLoader);
		}
		
		/**
		 * Discards the cached loader so the next one-argument construction rescans the user
		 * content directory.
		 */
		public static void flush()
		{
			classLoader = null;
		}
		
        public String getAssetID() 
        {
        	return null;
        }
        
        public String getDisplayPath()
        {
        	return "";
        }
        
        public HREF getHREF()
        {
        	return null;
        }
        
        public HREF getDisplayHREF()
        {
        	return null;
        }
		
        /**
         * Wraps the URL as a ServerFile, as DummyPageAsset does; on IOException the error is
         * reported and null is returned.
         */
        public ServerFile getBestPath()
        {
            try
            {
                return new ServerFile("@url:/" + url);
            }
            catch (IOException e)
            {
                Util.reportException(e);
                return null;
            }
        }

		public File getLocalPath()
		{
			return null;
		}

		/**
		 * A null image becomes an IOException. The result is copied into a buffered image before
		 * it is returned.
		 */
		public Image getImage() throws IOException
		{
			Image image = getBestPath().getImage();
			
			if (image == null)
				throw new IOException("error reading image " + getBestPath());

			return Util.createBufferedImage(image);
		}

		/**
		 * Same as getImage, but asks the server file for the image at the requested size.
		 */
		public Image getImage(int width, int height) throws IOException
		{
			Image image = getBestPath().getImage(width, height);

			if (image == null)
				throw new IOException("error reading image " + getBestPath());

			return Util.createBufferedImage(image);
		}

		/**
		 * Size and cache status come straight from the ServerFile built from url.
		 */
		public Dimension getImageSize() throws IOException
		{
			return getBestPath().getImageSize();
		}
        
		public boolean imageIsCached()
		{
			return getBestPath().imageIsCached();
		}
	}
	
	/**
	 * Given an URL and an asset id, use it to construct a NavbarAsset.
	 * If no real site is active, a DummyNavbarAsset is built from the
	 * location of the page being imported instead.
	 * @param base the URL to the page which is being imported currently.
	 * @param assetID  asset Identifier string.
	 * @return Asset corresponding to the asset ID.
	 */
	private static Asset parseNavbarID( URL base, String assetID )
	{
		// A real site resolves the ID itself; a dummy site is handled the same as no site.
		Site site = Site.getActiveSite();
		
		if(site != null && ! site.isDummySite())
			return site.parseAssetID( assetID );
		
		// Without a real site, the text after the first ":/" becomes a path under the importing
		// page's base URL.
		return new DummyNavbarAsset( assetID.substring( assetID.indexOf(":/") + 2 ) , base );
	}
	
	
	/**
	 * Return the asset representing this image.  If no real site is active,
	 * a DummyImageAsset is created instead.
	 * @param assetID the Asset Identifier string supplied in the html page, or inferred by a map file.
	 * @return Image asset corresponding to the supplied Asset ID.
	 */
	public static Asset parseImageID( String assetID )
	{
		// With a real site, the site's own parser decides what kind of asset is returned, so the
		// result may not be an image.
		Site site = Site.getActiveSite();
		
		if(site != null && ! site.isDummySite())
			return site.parseAssetID( assetID );
			
		// Without a real site, the stripped path is looked up through the shared class loader; the
		// constructor throws if it is not found.
		return new DummyImageAsset( assetID.substring( assetID.indexOf(":/") + 2 )  );
	}
	
	
    /** Imports an image from a URL.  The image data will be fetched if needed,
     * then the file will either be moved into the asset area or referenced
     * in place depending on its location on the web.
     * 
     * @param base the page's base URL in case the path to the image is relative.
     * @param urlString A URL string pointing to an image file
     * @param showAssetErrors true if import errors should be shown to the user
     * @return The asset of the new image; or null if an error occurred
     */
    public static ImageAsset importImageURL(URL base, String urlString, boolean showAssetErrors,
            								Component dialogParent)
    {
        try
        {
            Site site = Site.getActiveSite();

            // Headless imports with no real site never touch a site: the image is referenced in
            // place under base.
            if (Util.isHeadless() && 
                    (site == null || site.isDummySite()))
            {
                return new DummyImageAsset( urlString, base);
            }                   

            // resolve clip art references with overrides from DummyImageAssets.
            if ((site == null || site.isDummySite()) &&
                    base == null)
            {
                // Prefixing "/" lets the path be compared with Site.CLIPART_PATH; for example
                // "clipart/x.gif" becomes "/clipart/x.gif".
                String relativePath = "/" + urlString;
                
                // Clip art is taken from the shared assets when it exists there as an image.
                // Otherwise, and for any other path, it is loaded through DummyImageAsset's class
                // loader. An IllegalArgumentException from that constructor is not caught in this
                // method.
                if(relativePath.startsWith(Site.CLIPART_PATH))
                {
                    RelativePathAsset asset = Site.getSharedAsset(relativePath);
                    if (asset instanceof ImageAsset)
                        return (ImageAsset)asset;
                    return new DummyImageAsset(urlString);
                }
                return new DummyImageAsset(urlString);
            }

            ImageAsset result = null;
            // With a null base, urlString must be absolute; otherwise the MalformedURLException
            // below makes the method return null.
            URL url = new URL(base, urlString);

            String urlHost = url.getHost();
            String baseHost = base != null ? base.getHost() : null;

            // File URLs report an empty host. Mapping empty to null lets two local URLs compare
            // equal through the reference check below.
            if(urlHost != null && urlHost.length() == 0)
            {
                urlHost = null;
            }

            // Normalizes the base host in the same way, so a file-based page and a file-based
            // image both end up with null hosts.
            if(baseHost != null && baseHost.length() == 0)
            {
                baseHost = null;
            }

            // prefer a system image already present in the site
            Asset virtualImage = site == null ? null : site.getAsset(url.getPath());
            
            // A system image the site already holds at this path is reused instead of importing a
            // copy.
            if (virtualImage instanceof ImageAsset && virtualImage.isSystem())
                return (ImageAsset)virtualImage;
            
            // Images on the page's own host (or shared clip art) are imported
            // into the site; images on other hosts are referenced externally.
            
            if(urlString.startsWith(Util.msg("server.clipart.url")) || 
                    urlHost == baseHost || 
                    (urlHost != null && urlHost.equals(baseHost)))
            {
                // Attempt to resolve the image path as a relative path to
                // the currently-imported page to detect images which may have
                // been previously imported
                if (base != null)
                {
                    // Cuts the base back to its directory; for example ".../p/index.html" becomes
                    // ".../p/".
                    String baseString = base.toString();
                    baseString = baseString.substring(0, baseString.lastIndexOf("/") + 1);
                    // An image under that directory, such as ".../p/img/a.gif", is looked up as
                    // "/img/a.gif" so that a previously imported copy is reused.
                    if (url.toString().startsWith(baseString))
                    {
                        try
                        {
                            // If the asset at that path is not an image, the cast fails and is
                            // ignored, and the image is imported as new.
                            result = (ImageAsset)site.getAsset("/" + 
                                        url.toString().substring(baseString.length()));
                        }
                        catch (ClassCastException e)
                        {
                            // ignore, proceed with import
                        }
                    }
                }
                // Only when no existing asset was found is the image imported; the parent window
                // for asset errors is passed only when showAssetErrors is set.
                if (result == null)
                    result = site.importImageAsset(url, showAssetErrors ? Util.getActiveWindow() : null);
            }
            else 
            {
                // Images on a different host are not copied; they become external assets that link
                // to the full URL.
                result = new ExternalImageAsset(Site.getActiveSite(), new StaticHREF(url.toString()));
            }

            return result;
        }
        catch(MalformedURLException e)
        {
            // Only a malformed URL is caught here; the stack trace is printed and null tells
            // callers to show an error placeholder.
            e.printStackTrace();
            return null;
        }
    }
    
    /** Given a Set of Element.Feature objects and an Element, sets the appropriate
     * settings in the element object.
     */
    private static void setLocked(Element element, Set<Element.Feature> locked)
    {
        // A null set means no locks. Features are only set to locked here, never cleared.
        if (locked != null)
        {
        	for (Element.Feature feature : locked)
        		element.setLocked(feature, true);
        }
    }
    
    /** Configures the "basic" properties of an element, such as it's position,
     * size, and name.
     * 
     * @param element An Element to configure
     * @param htmlObject the HTMLObject corresponding to the element
     */
    private void configureBasics(Element element, HTMLObject htmlObject)
	{
		// Copies the position, size, name, locked features and the raw HTML kept before, inside
		// and after the object, all of which every converted element shares.
		element.setElementLocation(htmlObject.getAbsolutePosition());
		element.setElementSize(htmlObject.getWidth(), htmlObject.getHeight());
		element.setName(htmlObject.getName());	
		setLocked(element, htmlObject.getLocked());
        
        element.setHtmlBefore(htmlObject.getHtmlBefore());
        element.setHtmlInside(htmlObject.getHtmlInside());
        element.setHtmlAfter(htmlObject.getHtmlAfter());
	}
    
    
    /**
     * Depth-first search that returns true at the first HTMLTable among the descendants; the
     * container itself is not tested.
     */
    private boolean containsTable(HTMLContainer container)
    {
        for (int i = 0; i < container.getChildCount(); i++)
        {
            HTMLObject object = container.getChild(i);
            
            if (object instanceof HTMLTable)
                return true;

            if (object instanceof HTMLContainer)
                if (containsTable((HTMLContainer)object))
                    return true;
        }
        return false;
    }
    
    
	/** Copies elements from an HTMLObject tree into a Page.
	 * 
	 * @param page The Page into which elements will be inserted.
	 * @param object The HTMLObject tree to be copied.
	 * @param base URL of page being imported, for resolution of relative paths
	 * @param showAssetErrors true if asset errors should be shown to the user
	 */
    private void process(Page page, HTMLObject object, URL base, boolean showAssetErrors,
            								Component dialogParent)
	{
	    // Dispatches on the object's runtime type. An object matching several branches takes the
	    // first, so tables are handled before generic containers, and submit and reset buttons
	    // before plain buttons.
	    if (object instanceof HTMLTable)
        {
		    // Distinguish between tables and NON-TABLEs
		    HTMLTable htmlTable = (HTMLTable)object;
		    
		    // Only preserved tables become TableElements; the others are flattened and their
		    // children are added straight to page.
		    if (htmlTable.preserve())
		    {
		        // If it is a regular table, then create a new TableElement
		        // and copy the corresponding properties into it
		        
	            int cellBorderStyle = 7;
	            // These defaults for the cell border style, size and color apply only to a table
	            // with no cells; otherwise the first cell's border is used.
	            int cellBorderSize = 1;
	            Color cellBorderColor = TableElement.DEFAULT_BORDER_COLOR;

	            if (htmlTable.getChildCount() > 0) // first cell (if it exists)
	            {
		            HTMLTableCell htmlCell = (HTMLTableCell) htmlTable.getChild(0);
	                cellBorderStyle = htmlCell.getBorderStyle();
	                cellBorderSize = htmlCell.getBorderSize();
	                cellBorderColor = htmlCell.getBorderColor();
	            }
	            
	            // Column count comes before row count, the same column-then-row order used by
	            // getTableCell and removeTableCell.
	            TableElement table = new TableElement(htmlTable.getColumnCount(), 
	                    						  htmlTable.getRowCount(),
	            		                          htmlTable.getCellSpacing(),
	                                              htmlTable.getBorderStyle(),
	            		                          htmlTable.getBorderSize(),
	            		                          htmlTable.getBorderColor(),
	                                              cellBorderStyle,
	                                              cellBorderSize, 
	                                              cellBorderColor);
	            configureBasics(table, htmlTable);
	            
	            // Each column width and row height is copied from the HTML layout, so the table
	            // keeps the computed geometry.
	            for (int column = htmlTable.getColumnCount() - 1; column >= 0; column--)
	                table.setColumnWidth(column, htmlTable.getColumnWidth(column));

	            for (int row = htmlTable.getRowCount() - 1; row >= 0; row--)
	                table.setRowHeight(row, htmlTable.getRowHeight(row));
	            
	            for (int i = 0; i < htmlTable.getChildCount(); i++)
		        {
		            HTMLTableCell htmlCell = (HTMLTableCell)htmlTable.getChild(i);
		            // Cells are addressed by column then row, matching the anchor position of the
		            // HTML cell.
		            TableElement.TableCell cell = table.getTableCell(htmlCell.getColumn(), htmlCell.getRow());
		            
		            cell.setColSpan(htmlCell.getColSpan());
		            cell.setRowSpan(htmlCell.getRowSpan());
		            
		            cell.setBorderSize(htmlCell.getBorderSize());
		            cell.setBorderColor(htmlCell.getBorderColor());
		            cell.setBorderStyle(htmlCell.getBorderStyle());
		            
		            // Removes every grid cell covered by a span except the anchor. For example, a
		            // cell at column 1, row 0 with colspan 2 and rowspan 2 removes (2,0), (1,1)
		            // and (2,1).
		            for (int x = 0; x < htmlCell.getColSpan(); x++)
		                for (int y = 0; y < htmlCell.getRowSpan(); y++)
		                    if (x != 0 || y != 0) // don't remove anchor cell
		                        table.removeTableCell(htmlCell.getColumn() + x, htmlCell.getRow() + y);
		                    
		            // Cells holding a nested table anywhere below them are given type 1 before
		            // their content is processed.
		            if (containsTable(htmlCell))
		            	 cell.setType(1);
		            	
		            // The cell acts as a Page, so its HTML children are converted recursively
		            // straight into it.
		            process(cell, htmlCell, base, showAssetErrors, Util.getActiveWindow());

		            cell.setBackground(htmlCell.getBackgroundColor());
		            
		            // Correct layout deviation between HTML space and SiteBuilder
		            // space
		            Point absolutePosition = htmlCell.getAbsolutePosition();
	
		            // getInsets is called for its side effect of recomputing the insets before the
		            // children are moved.
		            cell.getInsets(); // re-compute insets before moving elements
		            for (int j = 0; j < cell.getComponentCount(); j++)
		            {
		                Component c = cell.getComponent(j);
		                // Children were placed at absolute page coordinates, so the cell's own
		                // position is subtracted. For example, a cell at (200,40) moves a child at
		                // (210,50) to (10,10).
		                c.setLocation(c.getX() - absolutePosition.x, c.getY() - absolutePosition.y);
		            }		            
		        }
	            
		        // Products and forms are first built as plain tables and then copied into the
		        // specialised element with setDataFrom, so cells and sizes carry over.
		        if (htmlTable instanceof HTMLProduct)
		        {
		            TableElement oldTable = table;
		            
		            table = new StoreProductElement();
		            ((StoreProductElement)table).setProductId(((HTMLProduct)htmlTable).getProductId());
		            table.setDataFrom(oldTable);
		        }
		        else if (htmlTable instanceof HTMLForm)
		        {
		        	// Confirm and error pages are resolved through the active site; with no site,
		        	// or an ID that is not a PageAsset, they are left unset.
		        	Site site = Site.getActiveSite();
		            HTMLForm htmlForm = (HTMLForm)htmlTable;
		            TableElement oldTable = table;
		            table = new FormElement();
		            ((FormElement)table).setFormAction(htmlForm.getFormAction());
		            ((FormElement)table).setFormMethod(htmlForm.getFormMethod());
		            
		            if (htmlForm.getFormConfirmPage() != null)
			            {
		            	String raw = htmlForm.getFormConfirmPage();
		            	if (raw != null && site != null)
		            		{
		            		Asset asset = site.parseAssetID (raw);
		            		if (asset != null && asset instanceof PageAsset)
		            			((FormElement)table).setFormConfirmPage((PageAsset) asset);
		            		}
			            }
		            
		            if (htmlForm.getFormErrorPage() != null)
		            	{
		            	String raw = htmlForm.getFormErrorPage();
		            	if (raw  != null && site != null)
			            	{
			            	Asset asset = site.parseAssetID (raw);
			        		if (asset != null && asset instanceof PageAsset)
		            			((FormElement)table).setFormErrorPage((PageAsset) asset);
			            	}
		            	}
		            table.setDataFrom(oldTable);
		        }
		        
		        // Inserted at index 0 of page, as every element in this method is.
		        page.add(table, 0);
            }
            else
            {
                // if it is a non-table, then it's effectively a container
                // so copy all of its children into the container
    	        HTMLContainer container = (HTMLContainer)object;
    	        
    	        // A non-preserved table is treated as a plain container: each child is processed
    	        // into the same page with its absolute position unchanged.
    	        for (int i = 0; i < container.getChildCount(); i++)
    	            process(page, container.getChild(i), base, showAssetErrors, 
    	                    Util.getActiveWindow());
            }
	    }
	    else if (object instanceof HTMLContainer)
	    {
	        // Containers add nothing of their own; only their children produce elements.
	        HTMLContainer container = (HTMLContainer)object;
	        
	        for (int i = 0; i < container.getChildCount(); i++)
	            process(page, container.getChild(i), base, showAssetErrors, 
	                    Util.getActiveWindow());
	    }
		else if (object instanceof HTMLText)
		{
			final TextElement text = new TextElement();
			final HTMLText htmlText = (HTMLText)object;
			configureBasics(text, htmlText);
            text.setBackground(htmlText.getBackgroundColor());
            
            // The text element is added to the page on the event thread through invokeAndWait,
            // before its text is set.
            Util.invokeAndWait(new Runnable()
                    {
                public void run()
                {
                    page.add(text, 0);
                }
            });

            // base is passed so that links inside the text resolve relative to the imported page.
            text.setText(htmlText.getText(), base);

            if (htmlText.isRenderedAsImage())
            {
                text.setRenderedAsImage(true);
                // The image asset is cast to LocalAsset; an image path is set only when both that
                // asset and the current page asset exist.
                LocalAsset imageAsset = (LocalAsset)htmlText.getImageAsset();
                if (imageAsset != null && context.getCurrentPageAsset() != null)
                {
                    text.setImagePath(imageAsset.getLocalPath(), 
                                      context.getCurrentPageAsset());
                }
            }
            
            // The alignment and margin are kept for publishing the text back to HTML.
            text.setPublishHorizontalAlignment(htmlText.getHorizontalAlignment());
            text.setPublishVerticalAlignment(htmlText.getVerticalAlignment());
            text.setMargin(htmlText.getMargin());
            
            text.setHtmlBefore(htmlText.getHtmlBefore());
            text.setHtmlInside(htmlText.getHtmlInside());
            text.setHtmlAfter(htmlText.getHtmlAfter());
            
            if (page instanceof TableElement.TableCell)
            {
                Util.invokeAndWait(new Runnable()
                        {
                    public void run()
                    {
                        page.add(text, 0);
                    }
                });
            }
		}
		else if (object instanceof HTMLImage)
		{
			HTMLImage image = (HTMLImage)object;
            // Images whose source ends in "pbi/c.gif" are skipped and produce no element.
            if (!image.getSrc().endsWith("pbi/c.gif"))
            {
                // An asset already resolved during parsing is used; otherwise the source is
                // imported against base.
                ImageAsset asset = image.getImageAsset();
                if (asset == null)
                    asset = importImageURL(base, image.getSrc(), showAssetErrors, 
                            Util.getActiveWindow());
                
                // For system images, a RemappedImageAsset in the site whose parent is this asset
                // replaces it. If several match, the last one in iteration order wins.
                if (asset != null && asset.isSystem() && 
                				Site.getActiveSite() != null)
                {
                	for (Asset candidate : Site.getActiveSite().getAssets())
                		if (candidate instanceof RemappedImageAsset && 
                				((RemappedImageAsset) candidate).getParentImageAsset() == asset)
                			asset = (ImageAsset) candidate;
                }
                
                final PictureElement picture = new PictureElement();
                configureBasics(picture, image);

                // Without an asset, the picture is still added but shows the error color and a
                // message naming the source.
                if (asset != null)
                    picture.setImageAsset(asset, false, 1);
                else
                {
                    picture.setBackground(PictureElement.ERROR_COLOR);
                    picture.setGlassPaneMessage(Util.msg("picture.error", new String[] {image.getSrc()}));
                }

                // A link is attached only for non-empty link text; createHREF turns links inside
                // the site into dynamic HREFs.
                if (image.getLinkString() != null && 
								image.getLinkString().length() > 0)
                    picture.setLink(new Link(createHREF(base, image.getLinkString()),
                            				 image.getLinkTarget()));

                picture.setAltText(image.getAltText());
                picture.setMouseOverImageAsset(image.getMouseOverImageAsset());
                page.add(picture, 0);
            }
		}

		else if (object instanceof HTMLStoreViewCart)
		{
			// Handled like a picture but builds a StoreViewCartElement and takes no link; a
			// missing image likewise shows the error placeholder.
			HTMLStoreViewCart image = (HTMLStoreViewCart)object;
            
            ImageAsset asset = image.getImageAsset();
            if (asset == null)
                asset = importImageURL(base, image.getSrc(), showAssetErrors,
                		Util.getActiveWindow());
            
            final StoreViewCartElement viewCart = new StoreViewCartElement();
            configureBasics(viewCart, image);

            if (asset != null)
                viewCart.setImageAsset(asset, false, 1);
            else
            {
                viewCart.setBackground(PictureElement.ERROR_COLOR);
                viewCart.setGlassPaneMessage(Util.msg("picture.error", new String[] {image.getSrc()}));
            }

            viewCart.setAltText(image.getAltText());
            viewCart.setMouseOverImageAsset(image.getMouseOverImageAsset());

            page.add(viewCart, 0);
		}
		else if (object instanceof HTMLAddOn)
		{
		    final HTMLAddOn htmlAddOn = (HTMLAddOn)object;
		    Map<String,String> properties = htmlAddOn.getProperties();
			
		    // The "addOn" property is required; without it no element is created for this object.
		    String addOnURL = properties.get("addOn");
		    
		    if (addOnURL != null)
		    {
		        // The URL is removed so that only the remaining properties reach the add-on
		        // constructor.
		        properties.remove("addOn");
		        
		        try
		        {
		            // "addOn.class" may name a subclass; when it is absent the base AddOnElement
		            // is used.
		            String className = properties.get("addOn.class");
		            if (className == null)
		                className = AddOnElement.class.getName();
		            
	                // Loaded without running static initialisers, so a class that fails the
	                // AddOnElement check below is rejected before any of its code runs.
	                Class addOnClass = Class.forName(className, false, Importer.class.getClassLoader());
	                // only add-on element classes may be created from page data
	                if (!AddOnElement.class.isAssignableFrom(addOnClass))
	                    throw new ClassCastException(className);
    	            // The class must offer a public constructor taking the URL and the property
    	            // map; otherwise the exception is reported and the element is skipped.
    	            Constructor constructor = 
    	                	addOnClass.getConstructor(new Class[] { String.class, Map.class });
    	            final AddOnElement addOn = 
    	                 (AddOnElement)constructor.newInstance(new Object[] { addOnURL, properties });
    	            
            		configureBasics(addOn, object);
					addOn.setPublishHorizontalAlignment(htmlAddOn.getHorizontalAlignment());
					addOn.setPublishVerticalAlignment(htmlAddOn.getVerticalAlignment());

					page.add(addOn, 0);

					// The background color is applied in the callback passed to updateData rather
					// than straight away.
					addOn.updateData(new Runnable()
							{
						public void run()
						{
							addOn.setBackground(htmlAddOn.getBackgroundColor());
						}
					});

				}
				catch (Exception e)
				{
					// Any failure in loading, checking or constructing is reported, and the object
					// adds no element.
					Util.reportException(e);
				}
            }
		}
		else if (object instanceof HTMLNavbar)
		{
		    HTMLNavbar navbar = (HTMLNavbar)object;
		    
		    Properties properties = navbar.getProperties();
		    
		    // The name is removed from the properties and used only for the warning path below.
		    String navbarName = properties.getProperty("name");
	        properties.remove("name");
			
		    try
			{
				// A missing assetID property makes parseNavbarID fail, and that exception is
				// reported by the catch below.
				Asset asset = parseNavbarID( base, properties.getProperty("assetID") );
				
				// A missing or non-navbar asset produces no element; when showAssetErrors is set,
				// the user is warned with the expected file path.
				if (asset == null || !(asset instanceof NavbarAsset))
				{
                    if (showAssetErrors)
                    {
                        Util.getActiveWindow();
                        // Builds the expected path under Site.NAVBAR_PATH with '/' changed to the
                        // platform separator, resolved under the active site's local folder.
                        String path = Site.NAVBAR_PATH + "/" + navbarName;
                        path = new File(Site.getActiveSite().getLocalPath(), 
                                Util.changestr("/", path, File.separator)).getPath();
                        JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("file.not.found", path), 
                                Util.msg("error"), JOptionPane.WARNING_MESSAGE);
                    }
                    return;
				}
			     
				// If loadNavbarPage returns null, control falls past the block and nothing is
				// added.
				NavbarPage navbarPage = ((NavbarAsset)asset).loadNavbarPage(showAssetErrors);

				if(navbarPage != null)
				{
                    NavbarElement element = new NavbarElement(navbarPage);
					configureBasics(element, object);

					// if the navbar has a saved size, use it instead of the
					// size from the page layout
					Dimension size = ((NavbarAsset)asset).getSavedSize();
					// A saved navbar size overrides the size computed by the HTML layout.
					if (size != null)
						element.setElementSize(size);
					else
						element.setElementSize(object.getWidth(), object.getHeight());				
					page.add(element, 0); 
					return;
				}
			}
			catch (Exception e)
			{
				Util.reportException(e);
			}
		}
		else if (object instanceof HTMLMedia)
		{
		    HTMLMedia media = (HTMLMedia)object;
            // The factory picks the MediaElement kind from the asset. configureBasics is not
            // called here, so only the location and size are copied, not the name, locks or HTML
            // snippets.
            MediaElement element = 
                MediaElementFactory.createMediaElement(media.getMediaAsset());
            
            element.setMediaType(media.getMediaType());
            element.setLoop(media.isLoop());
            element.setShowControls(media.isShowControls());
            element.setAutoStart(media.isAutoStart());
            element.setMediaPlayer(media.getMediaPlayer());
            element.setElementLocation(object.getAbsolutePosition());
            element.setElementSize(media.getWidth(), media.getHeight());
            
			page.add(element, 0); 
		}
		else if (object instanceof HTMLNavbarPlaceholder)
		{
		    HTMLNavbarPlaceholder navbar = (HTMLNavbarPlaceholder)object;
		    
		    Properties properties = navbar.getProperties();

			try
			{
				Site.getActiveSite();
				
	            // The placeholder provides its own NavbarPage, which the properties below
	            // configure in place.
	            NavbarPlaceholderElement placeholder = new NavbarPlaceholderElement();
	            configureBasics(placeholder, navbar);
				NavbarPage navbarPage;
				navbarPage = placeholder.getNavbarPage( );
				
	            String activeID =  (properties.getProperty( "active" ) != null) 
	            					? properties.getProperty( "active" )  : null;
	            
	            String inactiveID =  (properties.getProperty( "inactive" ) != null) 
	            						? properties.getProperty( "inactive" )  : null;
	            
	            String mouseID =  (properties.getProperty( "mouseover" ) != null) 
	            						? properties.getProperty( "mouseover" )  : null;
	             			
	            // Each image role is set only if its property is present and parses to an
	            // ImageAsset.
	            Asset activeAsset     = (activeID != null)   ? parseImageID(activeID)   : null;
	            Asset inactiveAsset   = (inactiveID != null) ? parseImageID(inactiveID) : null;
	            Asset mouseoverAsset  = (mouseID != null)    ? parseImageID(mouseID)    : null;
				
                if (activeAsset != null && activeAsset instanceof ImageAsset)
                    navbarPage.setDefaultActiveImage((ImageAsset)activeAsset);

                if (inactiveAsset != null && inactiveAsset instanceof ImageAsset)
	            	navbarPage.setDefaultInactiveImage((ImageAsset)inactiveAsset);

	            if (mouseoverAsset != null && mouseoverAsset instanceof ImageAsset)
	            	navbarPage.setDefaultMouseOverImage((ImageAsset)mouseoverAsset);
				
				// A non-numeric spacing or font size throws NumberFormatException, which is caught
				// below. Because the placeholder is added last, it is then never added.
				String gap =  properties.getProperty( "spacing" );
				if ( gap != null )
					navbarPage.setGap( Integer.parseInt( gap ) );
				// These flags are true only for the exact text "true"; a missing property means
				// false.
				navbarPage.setBold("true".equals(properties.getProperty("bold")));
				navbarPage.setItalic("true".equals(properties.getProperty("italic")));
				navbarPage.setUnderline("true".equals(properties.getProperty("underline")));
				
				String font = properties.getProperty("font");
				if (font != null)
					navbarPage.setDefaultFontFamily(font);
				
				String color = properties.getProperty("fontcolor");
				// A font color that cannot be parsed falls back to black.
				if (color != null)
					navbarPage.setTextColor(Util.parseColor(color, Color.BLACK));

				String text = properties.getProperty( "text" );
				if ( text != null )
					placeholder.setText(text);

				String size =  properties.getProperty( "fontsize" );
				if ( size != null )
					navbarPage.setDefaultFontSize( Integer.parseInt( size ) );
				
				
				// Exactly "horizontal" maps to column layout 0; any other value, or none, maps to
				// 1.
				navbarPage.setColumnLayout( "horizontal".equals( properties.getProperty( "orientation" ) ) 
						? 0 : 1 );
				page.add( placeholder, 0 );
			}
			catch( Exception e )
			{
				// Failures here are only printed, not reported to the user, and no placeholder is
				// added.
				e.printStackTrace();
			}
		}
		else if (object instanceof HTMLTextField)
		{
			HTMLTextField htmlTextField = (HTMLTextField)object;

			// The value, width in columns and required rule carry over to the field element.
			TextFieldElement textField = new TextFieldElement();
			configureBasics(textField, htmlTextField);
			textField.setText(htmlTextField.getValue());
			textField.setColumnCount(htmlTextField.getColumnCount());
			textField.setRequired(htmlTextField.isRequired());
			textField.setRequiredMessage(htmlTextField.getRequiredMessage());

			page.add(textField, 0);
		}
		else if (object instanceof HTMLTextArea)
		{
		    HTMLTextArea htmlTextArea = (HTMLTextArea)object;

		    // Rows, columns, value and required settings carry over to the text area element.
		    TextAreaElement textArea = new TextAreaElement();
			configureBasics(textArea, htmlTextArea);
			textArea.setText(htmlTextArea.getValue());
			textArea.setRowCount(htmlTextArea.getRowCount());
			textArea.setColumnCount(htmlTextArea.getColumnCount());
			textArea.setRequired(htmlTextArea.isRequired());
			textArea.setRequiredMessage(htmlTextArea.getRequiredMessage());

			page.add(textArea, 0);
		}
		else if (object instanceof HTMLSelect)
		{
		    HTMLSelect htmlSelect = (HTMLSelect)object;

		    // Options, multiple selection and visible row count carry over to the select element.
		    SelectElement select = new SelectElement();
			configureBasics(select, htmlSelect);
			select.setOptions(htmlSelect.getOptions());
			select.setMultiple(htmlSelect.isMultiple());
			select.setRowCount(htmlSelect.getRowCount());

			page.add(select, 0);
		}
		else if (object instanceof HTMLRadioButton)
		{
            HTMLRadioButton htmlRadioButton = (HTMLRadioButton)object;

            Map<String,String> properties = new HashMap<String,String>();
            // Radio buttons become add-ons built from a bundled resource; the icon file is chosen
            // by the checked state.
            properties.put("element.icon", "resource:/resources/addons/radioButton/icon-" +
                    (htmlRadioButton.isChecked() ? "checked" : "unchecked") + ".gif");
            properties.put("value", htmlRadioButton.getValue());
            properties.put("checked", String.valueOf(htmlRadioButton.isChecked()));

            String addOnURL = "resource:/resources/addons/radioButton/radioButton.addon";

            try
            {
                // Uses the base AddOnElement directly, so no class lookup is involved; a failure
                // is reported and the button is skipped.
                AddOnElement addOn = new AddOnElement(addOnURL, properties); 

                configureBasics(addOn, htmlRadioButton);

                page.add(addOn, 0);
            }
            catch (Exception e)
            {
                Util.reportException(e);
            }
		}
		else if (object instanceof HTMLCheckBox)
		{
            HTMLCheckBox htmlCheckBox = (HTMLCheckBox)object;

            Map<String,String> properties = new HashMap<String,String>();
            // Check boxes follow the same add-on pattern as radio buttons but carry no value
            // property.
            properties.put("element.icon", "resource:/resources/addons/checkBox/icon-" +
                    (htmlCheckBox.isChecked() ? "checked" : "unchecked") + ".gif");
            properties.put("checked", String.valueOf(htmlCheckBox.isChecked()));

            String addOnURL = "resource:/resources/addons/checkBox/checkBox.addon";
            try
            {
                AddOnElement addOn = new AddOnElement(addOnURL, properties); 

                configureBasics(addOn, htmlCheckBox);

                page.add(addOn, 0);
            }
            catch (Exception e)
            {
                Util.reportException(e);
            }
        }
		else if (object instanceof HTMLSubmitButton)
		{
		    HTMLSubmitButton htmlSubmitButton = (HTMLSubmitButton)object;

		    // Submit and reset buttons keep only their label text along with the basics.
		    SubmitButtonElement submitButton = new SubmitButtonElement();
		    configureBasics(submitButton, htmlSubmitButton);
		    submitButton.setText(htmlSubmitButton.getValue());

		    page.add(submitButton, 0);
		}
		else if (object instanceof HTMLResetButton)
		{
		    HTMLResetButton htmlResetButton = (HTMLResetButton)object;

		    ResetButtonElement resetButton = new ResetButtonElement();
		    configureBasics(resetButton, htmlResetButton);
		    resetButton.setText(htmlResetButton.getValue());

		    page.add(resetButton, 0);
		}
		else if (object instanceof HTMLButton)
		{
		    HTMLButton htmlButton = (HTMLButton)object;

		    // General buttons also keep their onclick script.
		    ButtonElement button = new ButtonElement();
		    configureBasics(button, htmlButton);
		    button.setText(htmlButton.getValue());
		    button.setOnClick(htmlButton.getOnClick());

		    page.add(button, 0);
		}
		else if (object instanceof HTMLCode)
		{
		    HTMLCodeElement element = new HTMLCodeElement();
		    HTMLCode htmlCode = (HTMLCode)object;
		    
			// Raw HTML is kept as text, with its overflow setting, so it can be published
			// unchanged.
			configureBasics(element, htmlCode);
			element.setText(htmlCode.getHTML());
            element.setOverflow(htmlCode.getOverflow());
			
			page.add(element, 0);
		}
	}
	
	
	/** Find elements which appear to be part of a form; plus elements (such
	 * as short snippets of text) which "appear near" those elements
	 * and put them into a new HTMLForm
	 */
	static void fixForms(HTMLPage page)
	{
	    // Collects every form control outside an existing HTMLForm, in document order.
	    List<HTMLObject> list = new ArrayList<HTMLObject>();
	    findFormElements(page, list);
	    
	    if (!list.isEmpty())
	    {
	        // The first bounds cover only the controls and are used to find nearby labels.
	        Rectangle bounds = computeBounds(list);
	        // Adds short text objects that touch the control area, once grown by
	        // FORM_ELEMENT_THRESHOLD, to the same list.
	        grabFormText(page, bounds, list);
	        // Recomputed so that the form also encloses the labels just added.
	        bounds = computeBounds(list); 
	        // Recompute bounds because the previous line may have added
	        // elements...
	        
		    String formEmail = page.getFormEmail();
		    String formConfirmPage = page.getFormConfirmPage();
		    String formErrorPage = page.getFormErrorPage();
		    String formAction = page.getFormAction();
		    String formMethod = page.getFormMethod();

		    // Uses the localized default URL when the page gave no form action.
		    if (formAction == null)
		        formAction = Util.msg("default.form.url");
		    
		    // Forms default to the POST method when none was given.
		    if (formMethod == null)
		        formMethod = "POST";

		    Attributes attributes = new Attributes();
		    // One form is built for all loose controls on the page, sized to their combined
		    // bounds.
		    HTMLForm form = new HTMLForm(bounds.width, bounds.height, formEmail, 
                    					 formConfirmPage, formErrorPage, 
                    					 formAction, formMethod, attributes);
		    
		    // A single cell holds every grouped object, so the form's content sits in one
		    // container.
		    HTMLTableCell formCell = 
		        new HTMLTableCell(0, 0, 1, 1, 0, 0, 0, 0, Color.BLACK, attributes);
		    form.add(formCell);
		    // The form is placed at the top-left of the bounds, and its height is forced to match
		    // them after layout.
		    form.position(bounds.x, bounds.y, bounds.width);
		    form.doLayout();
		    form.setHeight(bounds.height);
		    
		    for (HTMLObject object : list)
		    {
		        // The position and height are read before repositioning; the saved height is
		        // restored afterwards.
		        Point p = object.getAbsolutePosition();
		        int height = object.getHeight();
		        // Coordinates become relative to the form; for example, a control at (110,60) in
		        // bounds starting at (100,40) moves to (10,20).
		        object.position(p.x - bounds.x, p.y - bounds.y, object.getWidth());
		        object.setHeight(height);
		        formCell.add(object);
		    }
		    
	        // The form is appended to the page, so the later conversion produces it as a
	        // FormElement.
	        page.add(form);
	    }
	}
	
	/**
	 * Returns the smallest rectangle enclosing every object's absolute box. For example, boxes at
	 * (10,20) of 100x30 and (10,60) of 100x30 give x=10, y=20, width 100, height 70. Callers pass
	 * only non-empty lists.
	 */
	private static Rectangle computeBounds(List<HTMLObject> objects)
	{
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;
        
        for (HTMLObject object : objects)
        {
            Point p = object.getAbsolutePosition();
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x + object.getWidth());
            maxY = Math.max(maxY, p.y + object.getHeight());
        }

        return new Rectangle(minX, minY, maxX - minX, maxY - minY);
	}
	
	/**
	 * Appends text fields, text areas, selects, check boxes, radio buttons, and submit and reset
	 * buttons. It does not descend into an HTMLForm, so controls already inside a form are not
	 * grouped again.
	 */
	private static void findFormElements(HTMLObject object, List<HTMLObject> formElements)
	{
        if (object instanceof HTMLForm)
            return; 
        else if (object instanceof HTMLTextField
        	|| object instanceof HTMLTextArea
            || object instanceof HTMLSelect
            || object instanceof HTMLCheckBox
            || object instanceof HTMLRadioButton
            || object instanceof HTMLSubmitButton
            || object instanceof HTMLResetButton)
            formElements.add(object);
        else if (object instanceof HTMLContainer)
        {
            HTMLContainer container = (HTMLContainer)object;

            for (int i = 0; i < container.getChildCount(); i++)
                findFormElements(container.getChild(i), formElements);
        }
	}
	
	/**
	 * Adds short text near the form area to formElements, searching containers recursively. It
	 * skips preserved tables so that labels inside them stay with their table.
	 */
	private static void grabFormText(HTMLObject object, Rectangle bounds, 
	        						 List<HTMLObject> formElements)
	{
        // Only text objects under 50 pixels tall are considered.
        if (object instanceof HTMLText 
           	&& object.getHeight() < 50)
        {
            // Grow the text's bounds by FORM_ELEMENT_THRESHOLD pixels and see
            // whether it touches the live form area
            int length = ((HTMLText)object).getText().replaceAll("<[^>]*>", "").length();
            // The character count is taken after HTML tags are stripped and must be 3 to 49; for
            // example "<b>Name</b>" counts as "Name", which is 4 characters.
            if (length > 2 && length < 50)
            {
	            Rectangle objectBounds = 
	                new Rectangle(object.getAbsolutePosition(), 
	                              new Dimension(object.getWidth(),
	                              			    object.getHeight()));
	            // Growth is to the right and downward only. For example, a label at (0,0) of 60x20
	            // becomes 110x70 and so reaches controls starting at x=100.
	            objectBounds.width += FORM_ELEMENT_THRESHOLD;
	            objectBounds.height += FORM_ELEMENT_THRESHOLD;
	            
	            // A label may be added even if it lies entirely outside the controls' bounds, as
	            // long as its grown box overlaps them.
	            if (objectBounds.intersects(bounds))
	                formElements.add(object);
            }
        }
        else if (object instanceof HTMLTable && ((HTMLTable)object).preserve())
        {
            // Do nothing, don't look for text inside a sub-table
        }
        else if (object instanceof HTMLContainer)
        {
            // Non-table containers and non-preserved tables are searched child by child.
            HTMLContainer container = (HTMLContainer)object;
    
            for (int i = 0; i < container.getChildCount(); i++)
                grabFormText(container.getChild(i), bounds, formElements);
        }
	}
    
    
// *******************************************************************   
// ************************** STATE************************************
// ********************************************************************
    
    private boolean cancelled;
    /**
     * Supplies the current page asset for text rendered as an image; it is set at construction and
     * shared with the caller.
     */
    ImportContext context;
}
