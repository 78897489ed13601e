/*
 * Loads a ServerFile's image as a Runnable, stores it in ServerFile's shared caches and reports
 * the result to a listener through ServerFileManager.complete.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.Util;

import java.awt.Dimension;
import java.awt.Image;

class ReadImageRunnable implements Runnable {

    ServerFile path;
    int width, height;
    ServerFileListener listener;

    public ReadImageRunnable(ServerFile path, int width, int height, 
            ServerFileListener listener) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.listener = listener;
    }

    public void run() {
        try {
            Image img;
            // Loading the image, waiting for it and both cache writes all happen while holding the
            // path's lock; the listener is told only after the lock is released.
            synchronized (path.getLock()) {
                img = path.getImage();
                if (img == null) throw new FilestoreException(
                		52, "path.getImage() returned null");
    
                Util.waitFor(img);
                ServerFile.imageCache.put(new ServerFile.ImageDescriptor(path, width, height), img);
                // The size cache is keyed by the path alone, while the image cache also keys on
                // the requested width and height.
                ServerFile.imageSizeCache.put(path, new Dimension(img.getWidth(null), img.getHeight(null)));
                System.out.println(ServerFile.imageCache.size() + " images in cache");
            }
            ServerFileManager.complete(listener, path, 4, 10, img);
        } catch (FilestoreException e) {
            // Remember the failure so the image is not requested again
            ServerFile.imageCache.put(new ServerFile.ImageDescriptor(path, width, height), ServerFile.FAILED);
            System.out.println(ServerFile.imageCache.size() + " images in cache");
			ServerFileManager.complete(listener, path, 4,
					e.getResultCode(), e);
        } catch (Throwable e) {
            ServerFileManager.complete(listener, path, 4, 52, e);
        }
    }
}
