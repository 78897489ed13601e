/*
 * Toggles periodic autosaving of all open pages on a single static timer. The toggle writes the
 * enabled preference, and enableAutoSave checks that preference again before replacing any earlier
 * timer. Each tick starts a worker thread that collects the open pages on the event thread and
 * then publishes every page modified since its last autosave into that page's autosave file. A
 * static flag keeps ticks from overlapping.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.PageAsset;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Action class to enable the auto save capability.
 */
public class AutoSavePagesAction extends AbstractToggleAction {
    
    private static class AutoSaveInProgressException extends Exception {
        public AutoSaveInProgressException() {
        }
        public AutoSaveInProgressException(String msg) {
            super(msg);
        }
    }
    
    /**
     * Shared by all instances, so at most one schedule exists across windows.
     */
    private static Timer autoSaveTimer = null;
    
    private static boolean autoSaveInProgress = false;
    /**
     * Set once and never cleared here, so an overlapping tick is reported only the first time it
     * happens.
     */
    private static boolean reportedAutoSaveFailure = false;

    public AutoSavePagesAction( SiteBuilderWindow window, String key ) {
        super(window, key);

        // set the initial state of the timer based on the preference
        setState(Preferences.getBoolean(Preferences.KEY_AUTOSAVE_ENABLED));
        if (getState()) {
            enableAutoSave();
        }
    }

    public void actionPerformed( ActionEvent e ) {

        // toggle the State
        setState(!getState());

        // set the preference and start or stop the autoSave
        Preferences.setBoolean(Preferences.KEY_AUTOSAVE_ENABLED, getState());
        // The preference is written before enableAutoSave is called, because that method returns
        // without scheduling when the stored preference is off.
        if (getState()) {
            enableAutoSave();
        } else {
            disableAutoSave();
        }
    }
    
    public static void enableAutoSave() {
        
        // don't turn on if it's not preferenced
        if (!Preferences.getBoolean(Preferences.KEY_AUTOSAVE_ENABLED)) {
            return;
        }
        
        // kill off the existing timer
        disableAutoSave();
        
        // set the new timer
        Util.checkPoint( "enabling Auto Save: " + Preferences.getInt(Preferences.KEY_AUTOSAVE_INTERVAL) );
        // The daemon timer does not keep the JVM alive. The task runs at once and then once per
        // interval; for example, 5 minutes gives 300000 ms. Timer.schedule rejects a period that
        // is not positive.
        autoSaveTimer = new Timer(true);
        autoSaveTimer.schedule( new TimerTask(){
            public void run() {
                // Each tick hands the work to a new thread so that a long backup does not hold up
                // the timer thread.
                new Thread(ApplicationFrame.THREAD_GROUP, "AutoSave") {
                    public void run() {
                        backupAllPages();
                    }
                }.start();
            }
        }, 0, Preferences.getInt(Preferences.KEY_AUTOSAVE_INTERVAL) * 60 * 1000);
    }
    

    public static void disableAutoSave() {
        if (autoSaveTimer != null) {
            Util.checkPoint( "disabling Auto Save" );
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }
    }
    
    private static void backupAllPages() {
        
        // don't allow multiple backups to happen
        if (!autoSaveInProgress) {
            autoSaveInProgress = true;
            try {
                // A one-element array carries the result out of the Runnable, which runs on the
                // event thread while this worker waits.
                final Page[][] pages = new Page[1][];
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        pages[0] = ApplicationFrame.getInstance().getOpenPages();
                    }
                });
                if (pages[0] != null) {
                    for (int i = 0; i < pages[0].length; i++) {
                        backupPage(pages[0][i]);
                    }
                }
            } finally {
                autoSaveInProgress = false;
            }
        } else  {
            // Reaching this branch means an earlier backup is still running, so this tick is
            // skipped.
            if (!reportedAutoSaveFailure) {
                reportedAutoSaveFailure = true;
                Util.reportException(new AutoSaveInProgressException());
            }
        }
    }
    
    private static void backupPage(final Page sourcePage) {
        if (!sourcePage.isModifiedSinceLastAutosave()) {
            return;
        }
        
        // reset the flag before writing so that changes made while the file is written aren't missed
        sourcePage.setModifiedSinceLastAutosave(false);
        
        Writer out = null;
        // Publishing works on a clone whose page asset is swapped for the autosave asset, which
        // leaves the source page's asset unchanged.
        Page page = (Page)sourcePage.clone();
        // After an OverlapException the modified flag stays false, so the page is skipped until it
        // is edited again; any other failure sets the flag back so the next tick retries.
        try {
            PageAsset autosavePageAsset = page.getAutosavePageAsset();
            if (autosavePageAsset != null) {
				File path = autosavePageAsset.getLocalPath();
				page.setPageAsset(autosavePageAsset);

				// The page is rendered into memory first, so a publish failure leaves the existing
				// autosave file untouched.
				StringWriter pageBuffer = new StringWriter();

				// publish the autosave with a local context
				PublishContext context = PublishContext.createLocalContext();
				PublishingEngine.publishPage(context, page, pageBuffer);
				out = new FileWriter(path);
				out.write(pageBuffer.toString());
			}
        } catch (OverlapException e) {
            // The elements have overlapped, ignore
        } catch (Throwable e) {
            // Other failures are only printed, and the next tick tries the page again.
            sourcePage.setModifiedSinceLastAutosave(true);
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close may leave the file incomplete, so the page is marked to be
                    // saved again on the next tick.
                    sourcePage.setModifiedSinceLastAutosave(true);
                    Util.reportException(e);
                }
            }
        }
    }
}
