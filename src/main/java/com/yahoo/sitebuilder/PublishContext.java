package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.SignInAction;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.VirtualLocalAsset;

import java.awt.Dimension;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
     Stores information about a publish target. This information is used
     to format URIs for specific publish targets.
 */
public class PublishContext {
  /**
   * The only two valid type codes; any other value makes getRemoteRootPath return null and
   * toString report an error.
   */
  final static int LOCAL_PUBLISH = 0;
  final static int GEOCITIES_PUBLISH = 1;
  
  private int type;
  
  private String localRootPath = "/";
  private String remoteRootPath = "/";
  
  private PageAsset currentPageAsset;
  private boolean preview;
  private String indent = "";
  
  /**
   * Per-page ids, cleared whenever the current page changes, so numbering restarts at 0 for each
   * page.
   */
  private Map<Object,Integer> uniqueIDs = new HashMap<Object,Integer>();
  
  /**
   * Cache of scaled copies, keyed by link string and size. It is never cleared, so it spans every
   * page published with this context.
   */
  private Map<String,ImageAsset> scaledImages = new HashMap<String,ImageAsset>();
  
  /**
   * Paths already checked or created, so repeated calls skip the exists() round trip.
   */
  private Set<ServerFile> knownExisting = new HashSet<ServerFile>();
  
  private PublishContext(int type) {
    this.type = type;
  }
  
  public static PublishContext createLocalContext() {
    final PublishContext result = new PublishContext(LOCAL_PUBLISH);
    return result;
  }
  
  public static PublishContext createGeoCitiesContext() {
    return createGeoCitiesContext("/","/");
  }
  
  public static PublishContext createGeoCitiesContext(String localRootPath,String remoteRootPath) {
    final PublishContext result = new PublishContext(GEOCITIES_PUBLISH);
    // Both roots must begin with "/", because getRelativePath strips one leading character before
    // comparing against them.
    if (!localRootPath.startsWith("/")) throw new IllegalArgumentException("localRootPath does not being with a slash: '" + localRootPath + "'");
    if (!remoteRootPath.startsWith("/")) throw new IllegalArgumentException("remoteRootPath does not being with a slash: '" + remoteRootPath + "'");
    result.localRootPath = localRootPath;
    result.remoteRootPath = remoteRootPath;
    return result;
  }

  /**
   Returns the site being published.
   */
  public Site getSite() {
    return Site.getActiveSite();
  }
  
  /**
   Returns the object which is being published.
   */
  public PageAsset getCurrentPageAsset() {
    return currentPageAsset;
  }
  
  /**
   Sets the object which is being published, and clears the unique IDs.
   */
  public void setCurrentPageAsset(PageAsset currentPageAsset) {
    this.currentPageAsset = currentPageAsset;
    uniqueIDs.clear();
  }

  /**
   Returns true if this context represents a local publish.
   */
  public boolean isLocal() {
    return type == LOCAL_PUBLISH;
  }
  
  /**
   Returns true if this context is actually a preview.
   */
  public boolean isPreview() {
    return preview;
  }
  
  /**
   Sets whether this context is a preview.
   */
  public void setPreview(boolean preview) {
    this.preview = preview;
  }

  /**
   Returns the root local path against which publish paths are computed
   in order to get relative paths. This root represents the
   root of all links located on a particular page. This is usually "/".
   Not to be confused with getRemoteRootPath(), which is used when saving
   output to a disk or URI destination.
   */
  public String getLocalRootPath() {
    return localRootPath;
  }
  
  /**
   Returns the remote root path to use when saving content to disk or
   some URI resource. This root represent where the destination points to.
   Not to be confused with getLocalRootPath(), which is used to format
   internal links on the output page.
   */
  public ServerFile getRemoteRootPath() {
    switch(type) {
      case LOCAL_PUBLISH:
        return ServerFile.wrap(getSite().getLocalPath());
      case GEOCITIES_PUBLISH:
        try {
          // If the ServerFile cannot be built, the exception is reported and control falls into
          // the default branch, so null is returned.
          return new ServerFile("@geocities/sitebuilder:"+remoteRootPath);
        }
        catch(Exception exc) {
          Util.reportException(exc);
        }
      default:
        return null;
    }
  }
  
  /**
   * Returns a unique id for the specified object. The ids are cleared when
   * the publish object is changed.
   */
  public int getUniqueID(Object object) {
    Integer result = uniqueIDs.get(object);
    if (result == null) {
      // The new id equals the map size before insertion, so ids run 0, 1, 2, … in first-request
      // order.
      result = new Integer(uniqueIDs.size());
      uniqueIDs.put(object,result);
    }
    return result;
  }

  /**
   * Ensures that the user is signed in prior to publishing and returns true if so.
   */
  public boolean checkSignIn() {
    return checkSignIn(true);
  }
  
  /**
   * Ensures that the user is signed in prior to publishing and returns true if so.
   */
  public boolean checkSignIn(boolean usernameEditable) {
    // The sign-in dialog is shown only when there are no cookies. The cookies are checked again
    // afterwards because the user may not have completed sign-in.
    if (Util.getCookies() == null) {
      SignInAction signInAction = (SignInAction)Util.getAction(ApplicationFrame.getInstance(),"signIn");
      signInAction.doSignIn(usernameEditable);
    }
    return Util.getCookies() != null;
  }
  
  /**
   Ensures that the specified path exists, by making new directories 
   as necessary.
  */
  public void ensurePathExists(ServerFile path) throws IOException {
    if (path == null) throw new NullPointerException("path == null");
    // Ancestors are created before the path itself. The equals check stops the recursion at a root
    // whose parent is itself.
    if (!knownExisting.contains(path)) {
      if (!path.exists()) {
        ServerFile parent = path.getParent();
        if (parent != null && !parent.equals(path)) {
          ensurePathExists(parent);
        }
        path.mkdir();
      }
      knownExisting.add(path);
    }
  }
  
  /**
   Increments the indentation by 2 spaces.
   */
  public void incrementIndentation() {
    indent = indent + "  ";
  }
  
  /**
   Decrements the indentation by 2 spaces.
   */
  public void decrementIndentation() {
    // Calls must balance incrementIndentation; decrementing an empty indent throws
    // StringIndexOutOfBoundsException.
    indent = indent.substring(0,indent.length()-2);
  }

  /**
   Returns the string of spaces used to indent the output.
   */
  public String getIndentationString() {
    return indent;
  }
  
  /**
   Returns an ImageAsset which is based on the specified asset but
   which is re-scaled to the specified dimensions, or the asset itself
   if no re-scaling is needed or possible.
   */
  public ImageAsset getScaledImage(ImageAsset asset,int newWidth,int newHeight) throws IOException {
    if (asset instanceof LocalAsset || asset instanceof VirtualLocalAsset) {
      Dimension size;
      try {
        // If the image size cannot be read, the original asset is returned unscaled.
        size = asset.getBestPath().getImageSize();
      } catch (Exception e) {
        e.printStackTrace();
        return asset;
      }
      if (size != null) {
        String extension = ((RelativePathAsset)asset).getRelativePath();
        // Keeps the dot and lowercases, so "Photo.JPG" gives ".jpg". The relative path must
        // contain a ".", or substring(-1) throws.
        extension = extension.substring(extension.lastIndexOf(".")).toLowerCase();
        PictureElement.ImageFormat imageFormat = PictureElement.getImageFormatByExtension(extension);
        if (imageFormat != null) {
          // A format whose output format differs must be re-encoded even when the size already
          // matches.
          boolean sameFormat = (imageFormat == imageFormat.getOutputFormat());
          if (sameFormat && newWidth == size.width && newHeight == size.height) {
            // Not necessary to re-scale the image. Return the asset as is.
            return asset;
          } else {
            // Key such as "img/a.jpg,100,50". The link string is relative to the current page, so
            // one image may be cached under several keys.
            String key = asset.getHREF().getLinkString(this)+","+newWidth+","+newHeight;
            ImageAsset result = scaledImages.get(key);
            if (result == null) {
              result = Site.getActiveSite().createScaledImage(asset,newWidth,newHeight);
              scaledImages.put(key,result);
            }
            return result;
          }
        }
      }
    }
    return asset;
  }
  
  /**
   * Returns the descriptor for the specified asset, taking into account the 
   * remote root path setting.
   */
  public String getDescriptor(Asset asset) {
    String descriptor = asset.getDescriptor();
    if (descriptor.startsWith("/")) {
      // The remote root is prefixed with its trailing slash dropped, so "/sub/" and "/a.html" give
      // "/sub/a.html".
      String localPath = remoteRootPath;
      if (localPath.endsWith("/")) localPath = localPath.substring(0,localPath.length()-1);
      return localPath+descriptor;
    }
    return descriptor;
  }
  
  /**
   Returns the publish path of the specified PageAsset. This takes into 
   account the local root path and remote root path settings.
   @see #getRelativePath(String)
   */
  public String getRelativePath(PageAsset pageAsset) {
    return getRelativePath(pageAsset.getRelativePath());
  }

  /**
   Gets the publish path of the specified RelativePathAsset. This takes into 
   account the local root path and remote root path settings.
   @see #getRelativePath(String)
   */
  public String getRelativePath(RelativePathAsset relativePathAsset) {
    return getRelativePath(relativePathAsset.getRelativePath());
  }
  
  /**
     Computes a publish path from a publishable relative path.
     This takes into account the local root path and remote root path settings.
    */
  public String getRelativePath(String relativePath) {
    String localRootPath = this.localRootPath;  
    // Paths outside the local root are returned unchanged.
    if (!relativePath.startsWith(localRootPath)) return relativePath;
    if (!localRootPath.endsWith("/")) localRootPath += "/";
    String remoteRootPath = this.remoteRootPath;  
    if (!remoteRootPath.endsWith("/")) remoteRootPath += "/";
    // Leading slashes are stripped from both sides before matching. With local "/site" and remote
    // "/", "/site/p.html" becomes "site/p.html" and then "/p.html".
    if (relativePath.startsWith("/")) relativePath = relativePath.substring(1);
    // A path that passed the prefix test above but not at a segment boundary, such as
    // "/sitex/p.html", takes the else branch and keeps its full path under the remote root.
    if (relativePath.startsWith(localRootPath.substring(1)))
      return remoteRootPath + relativePath.substring(localRootPath.length()-1);
    else return remoteRootPath + relativePath;
  }
  
  public String toString() {
    switch(type) {
      case LOCAL_PUBLISH:
        return "PublishContext[LOCAL_PUBLISH,"+localRootPath+","+remoteRootPath+"]";
      case GEOCITIES_PUBLISH:
        return "PublishContext[GEOCITIES_PUBLISH,"+localRootPath+","+remoteRootPath+"]";
      default:
        return "PublishContext[error: invalid type]";
    } 
  }
}
