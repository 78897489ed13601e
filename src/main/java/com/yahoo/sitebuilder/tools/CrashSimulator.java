/*
 * Loads a native library, but only in debug mode, and exposes two native calls: one crashes the
 * JVM and one pings. getInstance creates the single instance lazily, and its constructor tries the
 * first load. crashJVM and pingMe retry the load on every call and run their native method only
 * once libraryLoaded is true. Loading finds the platform-specific library file as a resource under
 * the path held in the "jni.lib.path" message, copies it into the home directory (or else the TMP
 * directory) and loads that copy with System.load. main runs the "-ping" and "-crash" arguments in
 * the order given, ignoring case.
 */
package com.yahoo.sitebuilder.tools;

import com.yahoo.sitebuilder.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is used to simulate crashing in JVM.
 */
public class CrashSimulator {

    /**
     * Created on the first getInstance call; because getInstance is synchronized, two threads
     * making the first call at the same time cannot each create an instance.
     */
    private static CrashSimulator instance;

    /**
     * Set to true only after System.load returns normally; once it is true, later calls to
     * loadNativeLibrary return at once.
     */
    private boolean libraryLoaded;

    /**
     *
     * @return the unique instance of CrashSimulator.
     */
    public static synchronized CrashSimulator getInstance() {
        if (instance == null) {
            instance = new CrashSimulator();
        }
        return instance;
    }

    private CrashSimulator() {
        loadNativeLibrary();
    }

    /**
     * Every failure is printed to stderr and leaves libraryLoaded false, so the next crashJVM or
     * pingMe call tries the whole extraction again; outside debug mode nothing is loaded.
     */
    private synchronized void loadNativeLibrary() {
        if (!Util.isDebugMode() || libraryLoaded) {
            return;
        }
        // mapLibraryName adds the platform's prefix and suffix, for example "libCrashSimulator.so"
        // on Linux or "CrashSimulator.dll" on Windows.
        String libName = System.mapLibraryName("CrashSimulator");
        InputStream libStream = null;
        try {
            libStream = Util.loadURL(Util.msg("jni.lib.path") + libName);
        } catch (IllegalArgumentException iae) {
            System.err.println("Loading Library Failed: " + iae.getMessage());
            return;
        }
        if (libStream == null) {
            System.err.println("Loading Library Failed: Can not find resource " + libName);
        } else {
            // extract it to a place where is writeable
            File destDir = Util.getHomeDirectory();
            // The home directory is used first; TMP is tried only when the home directory is null
            // or cannot be written.
            if (destDir == null || !destDir.canWrite()) {
                // try TMP directory.
                String tmpDir = System.getenv("TMP");
                destDir = tmpDir == null ? null : new File(tmpDir);
                if (destDir == null || !destDir.canWrite()) {
                    System.err.println("Loading Library Failed: Cannot find a place to extract the native library");
                    return;
                }
            }
            File dest = new File(destDir, libName);
            // The extracted copy is removed when the JVM exits normally; a crash triggered through
            // this class skips that cleanup.
            dest.deleteOnExit();
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the copy loop.
                    while ((len = libStream.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } catch (Exception ex) {
                    System.err.println("Loading Library Failed: Cannot extract the native library " + libName);
                }
                out.close();
            } catch (IOException ioe) {
                System.err.println("Loading Library Failed: Cannot open dest file to extract the native library " + libName);
            } finally {
                Util.closeQuietly(libStream);
            }
            try {
                // System.load needs an absolute path, unlike System.loadLibrary, which searches by
                // library name.
                System.load(dest.getAbsolutePath());
                libraryLoaded = true;
            } catch (Exception e) {
                System.err.println("Loading Library Failed: " + e.getMessage());
            } catch (UnsatisfiedLinkError error) {
                System.err.println("Loading Library Failed: " + error.getMessage());
            }
        }
    }

    /**
     * Crash JVM.
     */
    public void crashJVM() {
        if (Util.isDebugMode()) {
            loadNativeLibrary();
            if (libraryLoaded) {
                crash();
            }
        }
    }

    /**
     * Calls the native ping routine.
     */
    public void pingMe() {
        if (Util.isDebugMode()) {
            loadNativeLibrary();
            if (libraryLoaded) {
                ping();
            }
        }
    }

    private native void crash();

    private native void ping();

    /**
     * Arguments other than the two flags are skipped; once the library is loaded, "-crash" ends
     * the process, so any arguments after it never run.
     */
    public static void main(String[] args) {
        CrashSimulator simulator = CrashSimulator.getInstance();
        for (String arg : args) {
            if (arg == null) {
                continue;
            }
            if (arg.equalsIgnoreCase("-ping")) {
                simulator.pingMe();
            } else if (arg.equalsIgnoreCase("-crash")) {
                simulator.crashJVM();
            }
        }
    }
}
