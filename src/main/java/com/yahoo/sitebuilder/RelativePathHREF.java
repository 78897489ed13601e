/*
 * Holds a site-relative path and turns it into a link relative to the directory of the page that
 * the PublishContext is currently publishing, so one path yields different link text on different
 * pages. getLinkString strips the page's directory as a prefix when it can, and otherwise falls
 * back to computeRelativePath, which climbs out with "../" segments.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.PageAsset;

import java.util.StringTokenizer;

/**
   Represents a web address which may be relative to the current location
   in the site.
 */
public class RelativePathHREF implements HREF {
  protected String relativePath;
 
  public RelativePathHREF(String relativePath) {
    this.relativePath = relativePath;
  }
  
  /**
   Computes the path of file2 relative to the directory file1, skipping
   their common leading segments and climbing up with "../" for the rest of file1.
   */
  public static String computeRelativePath(String file1,String file2) {
    StringTokenizer tokens1 = new StringTokenizer(file1,"/");
    StringTokenizer tokens2 = new StringTokenizer(file2,"/");
    StringBuffer sb = new StringBuffer();
    String token1 = tokens1.nextToken();
    String token2 = tokens2.nextToken();
    if (token1 != null) {
      // Advances past the segments the two paths share, stopping at the first difference or when
      // either path has no further segment. For file1 "/a/b/" and file2 "/a/c/d.html" it stops at
      // "b" and "c", so one "../" followed by "c/d.html" gives "../c/d.html".
      while(token1.equals(token2) && tokens1.hasMoreTokens() && tokens2.hasMoreTokens()) {
        token1 = tokens1.nextToken();
        token2 = tokens2.nextToken();
      }
    }
    while(token1 != null) {
      sb.append("../");
      if (tokens1.hasMoreTokens()) {
        token1 = tokens1.nextToken();
      } else token1 = null;
    } 
    while(token2 != null) {
      sb.append(token2);
      if (tokens2.hasMoreTokens()) {
        sb.append("/");
        token2 = tokens2.nextToken();
      } else token2 = null;
    }
    return sb.toString(); 
  }
  
  public String getLinkString(PublishContext context) {
    try {
      String relativePath = this.relativePath;
      if (context == null) return relativePath;
      PageAsset currentAsset = context.getCurrentPageAsset();
      // With no current page, the site root "/" serves as the page's directory.
      String publishPath = (currentAsset != null ? context.getRelativePath(currentAsset) : "/");
            
      assert publishPath.startsWith("/") : "publishPath does not begin with slash: '" + publishPath + "'";
      
      // Keeps only the page's directory with its trailing slash, so "/dir/page.html" becomes
      // "/dir/" and a link to "/dir/img/x.gif" shortens to "img/x.gif".
      publishPath = publishPath.substring(0,publishPath.lastIndexOf("/")+1);
      if (relativePath.startsWith(publishPath)) {
        relativePath = relativePath.substring(publishPath.length());
      } else {
        relativePath = computeRelativePath(publishPath,relativePath);
      }
      
      return relativePath;
    }
    catch(Exception exc) {
      // Any failure is printed and handed back to the caller as a null link.
      exc.printStackTrace();
      return null;
    }
  }

  public boolean equals(Object object) {
    return object != null ? (object.getClass() == getClass() && ((RelativePathHREF)object).relativePath.equals(relativePath)) : false;
  }

  public int hashCode() {
    return relativePath.hashCode();
  }
  
  public Object clone() {
    try {
      return super.clone();
    }
    catch(CloneNotSupportedException exc) {
      // Should never occur
      throw new Error(exc);
    }
  }
}
