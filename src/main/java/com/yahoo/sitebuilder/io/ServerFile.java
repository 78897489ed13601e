package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.SoftCache;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.WeakCache;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

public final class ServerFile implements Cloneable {
	static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_FILE = 1;
	public static final int TYPE_DIRECTORY = 2;
	public static final int TYPE_LINK = 3;

	public static final int RESULT_SUCCESS = 10;
	public static final int RESULT_PARTIAL_SUCCESS = 11;
	public static final int RESULT_SUCCESS_WARNING = 12;
	public static final int RESULT_CLIENT_ERROR = 30;
	public static final int RESULT_UNAUTHENTICATED = 32;
	public static final int RESULT_PERMISSION_DENIED = 33;
	public static final int RESULT_NOT_FOUND = 34;
	public static final int RESULT_DISK_FULL = 35;
	public static final int RESULT_NOT_EMPTY = 36;
	public static final int RESULT_WRONG_FILE_TYPE = 37;
	public static final int RESULT_FILE_EXISTS = 38;
	public static final int RESULT_BAD_FILE_NAME = 39;
	public static final int RESULT_LOGIN_EXPIRED = 40;
	public static final int RESULT_NO_SUCH_USER = 41;
	public static final int RESULT_NO_SUCH_FILESTORE = 42;
	public static final int RESULT_INTERNAL_ERROR = 50;
	public static final int RESULT_NOT_IMPLEMENTED = 51;
	public static final int RESULT_REMOTE_ERROR = 52;
	public static final int RESULT_UPGRADE_REQUIRED = 99;

	public static final String ATTRIBUTE_DATE      = "date";
	public static final String ATTRIBUTE_SIZE      = "size";
	public static final String ATTRIBUTE_PB_FTYPE  = "pb_ftype";
	static final String ATTRIBUTE_ALTNAME   = "altname";

	static final String ATTRIBUTE_TYPECODE       = "{TYPE}";
	static final String TYPECODE_FILE            = "f";
	static final String TYPECODE_DIRECTORY       = "d";
	static final String TYPECODE_LINK            = "l";
	static final String TYPECODE_UNKNOWN         = "<Unknown>";

	public static final String KEY_MEMBERNAME = "MEMBERNAME";
	public static final String KEY_EMAIL = "EMAIL";
	public static final String KEY_USAGE = "USAGE";
	public static final String KEY_QUOTA = "QUOTA";
	public static final String KEY_MOVED_IN = "MOVED_IN";
	public static final String KEY_URLPREFIX = "URLPREFIX";
	static final String KEY_LASTMODIFIED = "LASTMODIFIED";
	static final String KEY_RESULT = "RESULT";
	static final String KEY_VERSION = "VER";
	static final String KEY_ALTNAME = "ALTNAME";

	public static final int COMMAND_READ = 1;
	public static final int COMMAND_WRITE = 2;
	public static final int COMMAND_LIST = 3;
	public static final int COMMAND_READ_IMAGE = 4;

	/**
	 * Maximum size of an image that will be added to the global image cache.
	 * Larger images must be cached externally, preferably with a WeakReference
	 */
	private static final int MAX_CACHEABLE_IMAGE_SIZE = 500000;

	/**
	 * Scaling factor to apply (linearly) to the downsampling destination size
	 * when reading images. 1f = no overscaling; 1.3f = 30% overscaling.
	 */
	private static final float IMAGE_UPSCALE_FACTOR = 1.2f;

	private String path;
	private String userId;
	private String filestoreName;
	private String localPath;

	Map<String, String> attributes;
	int type;
	/**
	 * Sentinel for a failed read. It is compared by identity and never returned to callers.
	 */
	static Image FAILED = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	static SoftCache<ImageDescriptor, Image> imageCache = new SoftCache<ImageDescriptor, Image>(20);
	static SoftCache<ServerFile, Dimension> imageSizeCache = new SoftCache<ServerFile, Dimension>();
	static WeakCache<ServerFile, Image> largeImageCache = new WeakCache<ServerFile, Image>();
	
	static class ImageDescriptor{
		ServerFile image;
		int width;
		int height;
		
		public ImageDescriptor(ServerFile image, int width, int height) {
			this.image = image;
			this.width = width;
			this.height = height;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImageDescriptor))
				return false;
			ImageDescriptor descriptor = (ImageDescriptor)o;
			// Compares files by path. removeFromCache and imageIsCached instead match the key's
			// file by identity.
			return descriptor.image.equals(image) &&	descriptor.width == width && descriptor.height == height;
		}

		@Override
		public int hashCode() {
			// Shift binds tighter than '^', so this is hash ^ width ^ (height << 16). For 100x50
			// that is hash ^ 100 ^ 3276800, which keeps width and height from cancelling.
			return image.hashCode() ^ width ^ height << 16;
		}
	}
	
	/***************************************************************
	 * Constructs a ServerFile from a path <tt>String</tt> of the form
	 * <tt>user@filestore:/path</tt>.
	 * <p>
	 */

	public ServerFile(String path) throws FilestoreException{
		this(path, null, null, null, ServerFile.TYPE_UNKNOWN, null);
	}

	public ServerFile(String path, String defaultFilestore) throws FilestoreException{
		this(path, defaultFilestore, null, null, ServerFile.TYPE_UNKNOWN, null);
	}

	public ServerFile(String path, String defaultFilestore, String defaultUserId) throws FilestoreException{
		this(path, defaultFilestore, defaultUserId, null, ServerFile.TYPE_UNKNOWN, null);
	}
	
	public ServerFile(ServerFile parent, String path) throws FilestoreException{
		this(path, parent.getFilestoreName(), parent.getUserId(), parent.getLocalPath(), ServerFile.TYPE_UNKNOWN, null);
		// Checked after parsing, because the main constructor would otherwise accept an absolute
		// path and ignore the parent.
		if (path.startsWith("/"))
			throw new IllegalArgumentException("Relative paths may not begin with a '/' (" + parent + ", " + path + ")");
	}

	ServerFile(String path, String defaultFilestore, String defaultUserId, String parentPath) throws FilestoreException{
		this(path, defaultFilestore, defaultUserId, parentPath, ServerFile.TYPE_UNKNOWN, null);
	}

	/**
	 * Parses "user@filestore:/path". Without an '@' before the first colon, the text before that
	 * colon is taken as the user, not the filestore: "member:/a.html" gives user "member" and
	 * falls back to defaultFilestore. With no colon at all, the whole string is the local path.
	 */
	ServerFile(String path, String defaultFilestore, String defaultUserId, String parentPath, int type, Map<String, String> attributes) throws FilestoreException{
		int colonPos = path.indexOf(":");
		if (colonPos == -1)
			this.localPath = path;
		else {
			this.localPath = path.substring(colonPos+1);

			int atPos = path.indexOf("@");
			if (atPos == -1 || atPos > colonPos)
				this.userId = path.substring(0, colonPos);
			else
			{
				this.userId = path.substring(0, atPos);
				this.filestoreName = path.substring(atPos+1, colonPos);
			}
		}

		// An empty local path, as in "user@fs:", refers to the parent itself.
		if (this.localPath.length() == 0	&& parentPath != null) {
			this.localPath = parentPath;
		}

		if (this.userId == null)
			this.userId = defaultUserId;

		if (this.filestoreName == null) {
			this.filestoreName = defaultFilestore;
			if (this.filestoreName == null)
				throw new IllegalArgumentException("No filestore specified & defaultFilestore == null (path = '" + path + "')");

		}

		if (!this.localPath.startsWith("/")) {
			if (parentPath == null)
				throw new FilestoreException(RESULT_BAD_FILE_NAME, "Path must begin with a '/' (" + this.localPath+")");

			// Joins a relative path to its parent. Parent "/Templates" with "a.html" gives
			// "/Templates/a.html"; parent "/" gives "/a.html" rather than "//a.html".
			this.localPath = (parentPath.equals("/") ? "" : parentPath) + '/' + this.localPath;
		}
		
		// The "url" filestore is exempt, and a leading "///" is allowed. Any other "//" is
		// rejected, so the canonical path has one form per file.
		if (!this.filestoreName.equals("url") &&
				this.localPath.indexOf("//") != -1 && !this.localPath.startsWith("///")) {
			throw new FilestoreException(RESULT_BAD_FILE_NAME, "Non-UNC path may not contain two consecutive slashes (" + this.localPath+")");
		}
		
		// The canonical key used by equals, hashCode and getLock. A null user yields a leading
		// '@', as in "@local:/x".
		this.path =	(this.userId == null ? "" : this.userId) + '@' + this.filestoreName + ':' + this.localPath;

		this.type = type;
		// Invariant: a known type always comes with a non-null attribute map. getAttributes relies
		// on this when it reads attributes.keySet() without a null check.
		if (type != TYPE_UNKNOWN && attributes == null)
			throw new NullPointerException("Attributes may not be null if type is known");
		
		this.attributes = attributes;
		
		if (getPath().indexOf("FIXME") != -1)
			throw new InternalError("FIXME in path");
	}
	
	/**
	 * Returns the path of this file
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the filestore-local path of this file.
	 */
	public String getLocalPath() {
		return localPath;
	}

	/**
	 * Returns the path to this file relative to its filestore:
	 * the local path, prefixed with <tt>user:</tt> if a user is set.
	 */
	String getFilestoreRelativePath() {
		if (userId == null)
			return localPath;
		else
			return userId + ":" + localPath;
	}
	
	/*****************************************************************
	 * Returns the base name of this ServerFile.
	 *
	 * For example, if the path is
	 * <tt>member:/Templates/aboutus.html</tt> then this method would
	 * return <tt>aboutus.html</tt>.
	 *
	 * @return the base name of the file.
	 */
	public String getName() {
		// The root "/" yields an empty name.
		return localPath.substring(localPath.lastIndexOf("/")+1);
	}

	/**
	 * Returns the base name of this ServerFile without any file extension.
	 *
	 * For example, if the path is
	 * <tt>member:/Templates/aboutus.html</tt> then this method would
	 * return <tt>aboutus</tt>.
	 *
	 * @return the base name of the file.
	 */
	public String getSimpleName() {
		String name = getName();
		// Strips only the last extension: "a.tar.gz" gives "a.tar", ".htaccess" gives "".
		if (name.indexOf(".") != -1)
			name = name.substring(0, name.lastIndexOf("."));
		return name;
	}

	/*****************************************************************
	 * Returns the parent of this ServerFile (used similarly to the
	 * <tt>File.getParent()</tt>.)  This method returns <tt>null</tt> if
	 * this file is the root.
	 *
	 * @return a <tt>ServerFile</tt> representing the parent of this ServerFile.
	 */
	public ServerFile getParent() {
		// A one-character local path is the root "/".
		if (localPath.length() == 1) {
			return null;
		} else {
			try {
				// "/a/b" yields parent "/a". A top-level "/a" keeps its slash and yields "/".
				// Splitting the full path works because its last '/' always lies in the local
				// path.
				if (getLocalPath().lastIndexOf("/") > 1) {
					return new ServerFile(getPath().substring(0, getPath().lastIndexOf("/")));
				} else {
					return new ServerFile(getPath().substring(0, getPath().lastIndexOf("/")+1));
				}
			} catch (FilestoreException e) {
				throw new InternalError(e.toString());
			}
		}
	}

	public String getUserId(){
		return userId;
	}

	public String getFilestoreName(){
		return filestoreName;
	}

	Filestore getFilestore() throws FilestoreException{
		return FilestoreFactory.getFilestore(getUserId(), getFilestoreName());
	}

	/**********************************************************************
	 * Returns an <tt>InputStream</tt> for reading in data directly from a file
	 * on the server.
	 *
	 */
	public InputStream getInputStream() throws FilestoreException{
		InputStream in = getFilestore().read(this);
		return in;
	}

	/** 
	 * Asynchronously gets an InputStream for reading in data from a file
	 * on the server; the result is delivered to the given listener.
	 */
	public void getInputStream(ServerFileListener l){
		ServerFileManager.read(this, l);
	}
	
	/**
	 * Interning makes every instance with the same path share one monitor. Equal files built
	 * separately still exclude each other's cache updates.
	 */
	Object getLock(){
		return getPath().intern();
	}
	
	/**
	 * Flushes all filestore and image caches
	 */
	public static void flushCaches(){
		try {
			FilestoreFactory.getFilestore(null, "local").flushCache();
			FilestoreFactory.getFilestore(null, "geocities").flushCache();
			FilestoreFactory.getFilestore(null, "url").flushCache();
			
			imageCache.clear();
			imageSizeCache.clear();
			largeImageCache.clear();
		} catch (FilestoreException e) {
			// NOOP, filestore will not be flushed
			e.printStackTrace();
		}
	}
	
	/**
	 * Explicitly removes this file from the image cache
	 */
	public void removeFromCache(){
		synchronized (getLock()){
			for (ImageDescriptor descriptor : imageCache.keySet()){
				// Identity match: only entries created through this very instance are removed, not
				// those of an equal ServerFile.
				if (descriptor.image == this)
					imageCache.remove(descriptor);
			}
		}
	}
	
	/**
	 * Returns true if a cached instance of this image exists in the global
	 * {@link SoftCache}.
	 */
	public boolean imageIsCached(){
		for (ImageDescriptor descriptor : imageCache.keySet()){
			if (descriptor.image == this)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the dimensions of this image, reading them from the image
	 * data if they are not cached, or null if no image reader is found.
	 */
	public Dimension getImageSize() throws FilestoreException{
		Dimension result;
		synchronized(getLock()){
			result = imageSizeCache.get(this);
			if (result == null){
				InputStream inStream = null;
				ImageInputStream in = null;
				ImageReader reader = null;
				try{
					// Only the header is read for the size. With no reader, null is returned and
					// not cached.
					synchronized(ImageIO.class){
						inStream = getInputStream();
						in = ImageIO.createImageInputStream(inStream);
						Iterator readers = ImageIO.getImageReaders(in);
						if (readers.hasNext()){
							reader = (ImageReader) readers.next();
							reader.setInput(in);
							result = new Dimension(reader.getWidth(0), reader.getHeight(0));
							imageSizeCache.put(this, result);
						}
					}
				} catch (Exception e){
					// Any failure, including I/O errors, is reported as RESULT_NOT_FOUND.
					throw new FilestoreException(RESULT_NOT_FOUND, e.toString());
				} finally {
					try {
						if (inStream != null)
							inStream.close();
						if (in != null)
							in.close();
						if (reader != null){
							reader.dispose();
						}
					} catch (IOException e){}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the unscaled image associated with this object.
	 * 
	 * @throws FilestoreException if there is some problem
	 */
	public Image getImage() throws FilestoreException{
		return getImage(-1, -1);
	}

	/**
	 * Reads the image associated with this object, optionally 
	 * scaling the image down if target width and height are specified
	 * (a value less than one is taken to mean 'no scaling' and the source
	 * image is returned unscaled).
	 * 
	 * If the requested image is larger than a given threshold, the resulting
	 * image will not be entered into the global image cache.
	 *
	 * @param width Desired image width
	 * @param height Desired image height
	 * @throws FilestoreException if there is some problem
	 */
	public Image getImage(int width, int height) throws FilestoreException{
		synchronized (getLock()) {
			// Looks up the exact requested size first, then the full-resolution copy. A hit on the
			// full-resolution copy is returned as is, unscaled, even when a smaller size was asked
			// for.
			Image img = imageCache.get(new ImageDescriptor(this, width, height));
			
			if (img == null) {
				//See if we have a copy of the full-resolution image
				img = largeImageCache.get(this);
			}
			
			// A cached failure returns null without retrying until the entry is evicted or
			// flushCaches runs.
			if (img == FAILED)
				return null;
			
			if (img == null) {
				try {
					URL url = getURL();
					// A missing URL returns null and is not cached, so the next call tries again.
					if (url == null)
						return null;

					String name = getName().toLowerCase();

					if (name.endsWith(".gif")) { // read with Toolkit
						InputStream in = getInputStream();
						try {
							img = Toolkit.getDefaultToolkit()
									.createImage(Util.readFully(in));
							Util.waitFor(img);
						} finally {
							in.close();
						}
					} else { // read with ImageIO
						// ImageIO use is serialised across all files. getImageSize below takes the
						// same monitor again, which is allowed because Java monitors are
						// re-entrant.
						synchronized (ImageIO.class) {
							InputStream in = getInputStream();
							ImageInputStream stream = null;
							ImageReader reader = null;
							try {
								stream = ImageIO.createImageInputStream(in);
								// With no reader, next() throws NoSuchElementException, which is
								// reported as RESULT_REMOTE_ERROR.
								reader = (ImageReader) ImageIO.getImageReaders(
										stream).next();
								reader.setInput(stream);

								ImageReadParam param = reader
										.getDefaultReadParam();
								System.err.println(param.getSourceBands());
								ImageTypeSpecifier typeToUse = null;
								for (Iterator i = reader.getImageTypes(0); i
										.hasNext();) {
									ImageTypeSpecifier type = (ImageTypeSpecifier) i
											.next();
									// If several sRGB types are offered, the last one listed wins.
									if (type.getColorModel().getColorSpace()
											.isCS_sRGB()) {
										typeToUse = type;
									}
								}
								if (typeToUse != null) {
									param.setDestinationType(typeToUse);
								}
								
								if (width > 0 && height > 0) {
									try {
										// Readers that cannot render at an arbitrary size throw
										// UnsupportedOperationException here. The catch below
										// falls back to subsampling.
										param.setSourceRenderSize(new Dimension(width, height));
									} catch (UnsupportedOperationException e) {
										//If the reader supports subsampling
										//we can approximate the above behaviour
										//fairly easy by using subsampling,
										//though it's less efficient
										Dimension size = getImageSize();
										// Subsampling applies only when both source dimensions
										// exceed the target. Integer division, then the overscale:
										// a 2000x1000 source for 400x200 gives 5/1.2 = 4 on each
										// axis, so the result is 500x250, slightly larger than
										// asked.
										if (size.width > width && size.height > height)
											param.setSourceSubsampling(
												Math.max(
													(int)((size.width / width) / IMAGE_UPSCALE_FACTOR), 
													1), 
												Math.max(
													(int)((size.height / height) / IMAGE_UPSCALE_FACTOR), 
													1), 
												0, 0);
									}
								}
								
								try {
									img = reader.read(0, param);
								} catch (IllegalArgumentException e) {
									System.err.println("Got " + e
											+ ", trying again without destination type");
									param.setDestinationType(null);
									img = reader.read(0, param);
								}
							} finally {
								if (in != null)
									in.close();
								if (stream != null)
									stream.close();
								if (reader != null) {
									reader.dispose();
								}
							}
						}
					}
				} catch (FilestoreException e) {
					throw e;
				} catch (Exception e) {
					e.printStackTrace();
					throw new FilestoreException(RESULT_REMOTE_ERROR, this
							+ ": " + e.toString());
				} catch (NoClassDefFoundError e) {
					// Java installations lacking ImageIO classes
					throw new FilestoreException(RESULT_REMOTE_ERROR, this
							+ ": " + e.toString());
				}
				
				// Toolkit images report -1 when their size is unknown. Such results and null reads
				// are stored as FAILED under the requested size.
				if (img == null || img.getWidth(null) < 0
						|| img.getHeight(null) < 0) {
					imageCache.put(new ImageDescriptor(this, width, height),
							FAILED);
				} else {
					Dimension imageSize = new Dimension(img.getWidth(null), img.getHeight(null));
					//Cache smaller images globally
					if (imageSize.width * imageSize.height < MAX_CACHEABLE_IMAGE_SIZE)
						imageCache.put(new ImageDescriptor(this, width, height),
								img);
					//Cache large images by instance, for when scaling is needed by different width/height combos
					//but the source image is for the underlying image resource is the same
					Dimension originalSize = getImageSize();
					if (imageSize.equals(originalSize))
						largeImageCache.put(this, img);
				}
			}
			
			return img;
		}
	}

	/**
	 * Asynchronously reads the unscaled image; the result is delivered
	 * to the given listener.
	 */
	public void getImage(ServerFileListener l){
		getImage(-1, -1, l);
	}
	
	public void getImage(int width, int height, ServerFileListener l){
		Image img;
		// Cache checks run under the file lock. A cached failure is reported as
		// RESULT_REMOTE_ERROR without starting a read.
		synchronized (getLock()) {
			img = imageCache.get(new ImageDescriptor(this, width, height));
			if (img == null){
				//See if we have a copy of the full-resolution image
				img = largeImageCache.get(this);
			}
			if (img == null) {
				ServerFileManager.readImage(this, width, height, l);
				return;
			} else if (img == FAILED) {
				ServerFileManager.complete(l, this,	COMMAND_READ_IMAGE, RESULT_REMOTE_ERROR,
						new Exception("cached error"));
				return;
			}
		}
		
		ServerFileManager.complete(l, this,	COMMAND_READ_IMAGE, RESULT_SUCCESS, img);
	}

	/**********************************************************************
	 * Writes the given bytes to the server-side file.
	 *
	 */

	public void write(byte[] bytes) throws FilestoreException{
		write(bytes, false);
	}

	public void write(byte[] bytes, boolean nc) throws FilestoreException{
		write(bytes, nc, (ProgressTracker)null);
	}

	public void write(byte[] bytes, boolean nc, ProgressTracker progress) throws FilestoreException{
		// Zero-byte arrays are rejected. The InputStream overloads have no such check.
		if (bytes.length == 0)
			throw new FilestoreException(RESULT_CLIENT_ERROR, "cannot write a zero-byte file");
		Map<String, String> result = getFilestore().write(this, new ByteArrayInputStream(bytes), bytes.length, nc, progress);
		processHeaderInfo(result);
	}
	
	public ProgressTracker write(InputStream data, long length, ServerFileListener l){
		return ServerFileManager.write(this, data, length, l);
	}
	
	public void write(InputStream data, long length)
			throws FilestoreException {
		write(data, length, false);
	}
	
	public void write(InputStream data, long length, boolean nc)
			throws FilestoreException {
		Map<String, String> result = getFilestore().write(this, data, length, nc, null);
		processHeaderInfo(result);
	}

	public void write(InputStream data, long length, boolean nc, ProgressTracker tracker)
			throws FilestoreException {
		Map<String, String> result = getFilestore().write(this, data, length, nc, tracker);
		processHeaderInfo(result);
	}

	/**
	 * Merges server response headers into the cached attributes. LASTMODIFIED is stored under
	 * "date"; every other key is copied unchanged and overwrites any older value.
	 */
	private void processHeaderInfo(Map<String, String> header) {
		if (header == null || header.isEmpty())
			return;
		
		if (attributes == null) attributes = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : header.entrySet()) {
			if (entry.getKey().equals(KEY_LASTMODIFIED)) {
				attributes.put(ATTRIBUTE_DATE, entry.getValue().toString());
			} else {
				attributes.put(entry.getKey(), entry.getValue().toString());
			}
		}
	}

	/**********************************************************************
	 * Returns a list of the files under this path.
	 *
	 */

	public ServerFile[] list() throws FilestoreException{
		return list(false);
	}

	/** 
	 * Asynchronously gets a list of Serverfiles under this path; the
	 * result is delivered to the given listener.
	 */
	public void list(ServerFileListener l){
		ServerFileManager.list(this, l);
	}
	
	public ServerFile[] list(boolean recur) throws FilestoreException{
		return list(recur, null);
	}
	
	public ServerFile[] list(boolean recur, Set requestedAttributes) throws FilestoreException{
		return getFilestore().list(this, recur, requestedAttributes);
	}

	/**********************************************************************
	 * Attempts to non-recursively delete this ServerFile.  Throws
	 * an exception if the deletion fails.
	 *
	 */

	public void delete() throws FilestoreException{
		delete(false);
	}

	/*****************************************************************
	 * Attempts to delete this ServerFile, recursively if
	 * <tt>recur</tt> is <tt>true</tt>.  Throws an
	 * exception if the deletion fails.
	 *
	 */
	public void delete(boolean recur) throws FilestoreException{
		getFilestore().delete(this, recur);
	}
	
	public void mkdir() throws FilestoreException{
		getFilestore().mkdir(this);
	}

	public void mklink(ServerFile destpath) throws FilestoreException{
		getFilestore().mklink(this, destpath);
	}
	
	public void copy(ServerFile destpath) throws FilestoreException{
		copy(destpath, false, false);
	}
	
	public void copy(ServerFile destpath, boolean recur) throws FilestoreException{
		copy(destpath, recur, false);
	}
	
	public void copy(ServerFile destpath, boolean recur, boolean nc) throws FilestoreException{
		getFilestore().copy(this, destpath, recur, nc);
	}

	public void move(ServerFile destpath) throws FilestoreException{
		move(destpath, false, false);
	}
	
	public void move(ServerFile destpath, boolean recur) throws FilestoreException{
		move(destpath, recur, false);
	}
	
	public void move(ServerFile destpath, boolean recur, boolean nc) throws FilestoreException{
		getFilestore().move(this, destpath, recur, nc);
	}

	private void refreshAttributes(Set requestedAttributes) throws FilestoreException {
		Map<String, String> p = getFilestore().get_attrib(this, requestedAttributes);
		String type = p.get(ATTRIBUTE_TYPECODE);
		// The filestore must always report a type code. An unrecognised code leaves the current
		// type as it was.
		if (type == null) {
			throw new InternalError("'" + ATTRIBUTE_TYPECODE + "' not defined (attributes="+p+", path=" + this + ")!");
		}
		if (type.equals(TYPECODE_FILE))
			this.type = TYPE_FILE;
		else if (type.equals(TYPECODE_DIRECTORY))
			this.type = TYPE_DIRECTORY;
		else if (type.equals(TYPECODE_LINK))
			this.type = TYPE_LINK;
		
		// The type code is kept out of the attribute map that callers see.
		p.remove(ATTRIBUTE_TYPECODE);
		attributes = p;		
	}

	public void setAttributes(Map attributes) throws FilestoreException{
		getFilestore().set_attrib(this, attributes);
	}

	public Map<String, String> getAttributes() throws FilestoreException{
		return getAttributes(null);
	}
	
	public Map<String, String> getAttributes(Set requestedAttributes) throws FilestoreException{
		// Refetches when the type was never learned, or when a requested attribute is missing from
		// the cached map.
		if (this.type == TYPE_UNKNOWN || (requestedAttributes != null && !attributes.keySet().containsAll(requestedAttributes))) {
			refreshAttributes(requestedAttributes);
		}
		
		if (attributes == null) {
			System.out.println("attributes null for file " + this + " (type=" + this.type + ")");
			this.attributes = new HashMap<String, String>();
		}
		
		return attributes;
	}
	
	public Map<String, String> init() throws FilestoreException{
		return getFilestore().init(this);
	}
	
	void checkExistence() throws FilestoreException{
		getAttributes();
	}
	
	public boolean exists()
	{
		try
		{
			checkExistence();
			return true;
		}
		catch (FilestoreException e)
		{
			// Any filestore error counts as absent, including login or permission failures.
			return false;
		}
	}

	public int getSize() throws FilestoreException {
		Set<String> requestedAttributes = new HashSet<String>();
		requestedAttributes.add(ATTRIBUTE_SIZE);
		
		try {
			// A missing or non-numeric size, or one above Integer.MAX_VALUE, is reported as
			// RESULT_NOT_IMPLEMENTED.
			return Integer.parseInt((String)getAttributes(requestedAttributes).get(ATTRIBUTE_SIZE));
		} catch (Exception e) {
			throw new FilestoreException(RESULT_NOT_IMPLEMENTED, "Unable to determine the size of this file");
		}
	}

	public long getDate() throws FilestoreException {
		Set<String> requestedAttributes = new HashSet<String>();
		requestedAttributes.add(ATTRIBUTE_DATE);
		
		try {
			// "date" holds seconds. The long multiplier avoids int overflow: "1000" becomes
			// 1000000 ms.
			return Integer.parseInt((String)getAttributes(requestedAttributes).get(ATTRIBUTE_DATE)) * 1000L;
		} catch (Exception e) {
			throw new FilestoreException(RESULT_NOT_IMPLEMENTED, "Unable to determine the date of this file");
		}
	}

	/**
	 * Returns 0 when nothing is cached. If attributes exist but lack a date, parseInt throws an
	 * unchecked NumberFormatException.
	 */
	public long getDateFromCache(){
		if (attributes == null)
			return 0;
		else
			return Integer.parseInt(attributes.get(ATTRIBUTE_DATE)) * 1000L;
	}

	public int getType() throws FilestoreException {
		getAttributes();
		
		return type;
	}

	public String getTypeCode() throws FilestoreException {
		getAttributes();
		switch(type) {
		case TYPE_FILE:
			return TYPECODE_FILE;
		case TYPE_DIRECTORY:
			return TYPECODE_DIRECTORY;
		case TYPE_LINK:
			return TYPECODE_LINK;
		default:
			return TYPECODE_UNKNOWN;
		}
	}

	public String toString() {
		return getPath();
	}
	
	/**
	 * Returns a URL that corresponds to this ServerFile, as given by its
	 * filestore.
	 */
	public URL getURL() throws FilestoreException{
		return getFilestore().getURL(this);
	}

	public static ServerFile[] filter(ServerFile[] raw, ServerFileFilter filter) {
		List<ServerFile> result = new ArrayList<ServerFile>();
		// Keeps the input order.
		for (int i = 0; i < raw.length; i++)
			if (filter.accept(raw[i]))
				result.add(raw[i]);
		return (ServerFile[])result.toArray(new ServerFile[result.size()]);
	}

	public int hashCode() {
		return getPath().hashCode();
	}
	
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ServerFile))
			return false;
		ServerFile f = (ServerFile)o;
		return getPath().equals(f.getPath());
	}
	
	/**
	 * Compares local paths only; the user and filestore are ignored. "/a/b/c.html" under "/a"
	 * gives "/b/c.html", under "/" gives "/a/b/c.html", and a file relative to itself gives "/".
	 */
	public String getRelativePathToAncestor(ServerFile ancestor) {
		String result = getLocalPath();
		if (ancestor == null) {
			throw new IllegalArgumentException("Ancestor cannot be null");
		}
		if (result.startsWith(ancestor.getLocalPath()) && (result.length() == ancestor.getLocalPath().length()
				|| ancestor.getLocalPath().endsWith("/") || result.charAt(ancestor.getLocalPath().length()) == '/')) {
			result = result.substring(ancestor.getLocalPath().length());
			if(!result.startsWith("/")) {
				result = "/" + result;
			}
			return result;
		} else {
			throw new IllegalArgumentException("The file: " + this + " does not have " + ancestor + " as an ancestor.");
		}
	}

	private static ServerFile createServerFile(String path) throws FilestoreException {
		return new ServerFile(path, null, null, null, path.indexOf(".") == -1 ? ServerFile.TYPE_UNKNOWN : ServerFile.TYPE_FILE, new HashMap());
	}
	
	/**
	 * Reports the error and returns null instead of throwing.
	 */
	static ServerFile createSafe(String path) {
		try {
			return new ServerFile(path);
		} catch (FilestoreException e) {
			Util.reportException(e);
			return null;
		}
	}
	
	public Object clone() {
		try {
			ServerFile result = (ServerFile)super.clone();
			// The attribute map is copied so the clone's attributes change independently. The
			// other fields are immutable strings or ints.
			if (attributes != null) {
				result.attributes = new HashMap(attributes);
			}
			return result;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
	
	public static ServerFile wrap(File file) {
		try {
			if (file instanceof VirtualFile) {
				return Site.getActiveSite().getRelativePathAsset(file).getBestPath();
			} else {
				try {
					file = file.getCanonicalFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Canonicalisation failure is ignored and the original path is used. Separators
				// become '/': "C:\x\y" becomes "@local:/C:/x/y".
				// Where the separator is '/' the path already starts with one (LocalFilestore.getFile
				// drops the leading character only on other platforms).
				return new ServerFile("@local:" + (File.separatorChar == '/' ? "" : "/") + Util.changestr(File.separator, file.getPath(), "/"));
			}
		} catch (IOException e) {
			Util.reportException(e);
			return null;
		}
	}
}
