package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * The class is to check if JVM crash error logs exist. If any, it
 * reports the error content, and deletes the logs.
 */
public class JVMCrashInspector implements Runnable {

  private static final FilenameFilter CRASH_LOG_NAME_FILTER = new JVMCrashLogNameFilter();

  private Set<String> logsInHistory = new HashSet<String>();

  /**
   * Synchronized so overlapping runs do not share the history set. The history must be loaded
   * before inspection and saved after deletion.
   */
  public synchronized void run() {
    retrieveLogHistory();

    inspectLogs();

    saveLogHistory();
  }

  private void inspectLogs() {
    String[] logs = getCrashLogs();
    if (logs == null || logs.length == 0) {
      return;
    }

    final JVMCrashException ex = new JVMCrashException(logs);
    // Safe to delete here because the exception already holds the contents.
    deleteLogs(logs);

    // wait until the application frame is initialized and no Please Wait
    // dialog is active before reporting the exception
    while (!ApplicationFrame.isInitialized() || (Util.getActiveWindow() instanceof PleaseWaitDialog)) {
      try {
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        // ignore exception
      }
    }
    // The report is shown on the event dispatch thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Util.reportException(ex);
      }
    });
  }

  private void retrieveLogHistory() {
    logsInHistory.clear();

    String history = Preferences.get(Preferences.KEY_CRASH_LOGS_HISTORY);
    if (history == null || history.length() == 0) {
      return;
    }
    // History is a semicolon-separated list of file names. Blank tokens are dropped.
    StringTokenizer st = new StringTokenizer(history, ";");
    while (st.hasMoreElements()) {
      String log = st.nextToken();
      if (log != null && log.trim().length() > 0) {
        logsInHistory.add(log);
      }
    }
  }

  private void saveLogHistory() {
    StringBuffer sb = new StringBuffer();
    for (Iterator<String> it = logsInHistory.iterator(); it.hasNext();) {
      // Leaves a trailing separator, e.g. "a.log;b.log;", which the tokenizer skips when reading.
      sb.append(it.next() + ";");
    }
    Preferences.set(Preferences.KEY_CRASH_LOGS_HISTORY, sb.toString());
  }

  /**
   * Looks for crash logs in the user's home directory, as returned by
   * Util.getHomeDirectory(), and in the current working directory.
   * 
   * @return an array including all JVM crash logs' filenames
   */
  private String[] getCrashLogs() {
    // all the locations to find crash logs
    Set<String> locations = new HashSet<String>();
    // A set is used so the home and working directories are scanned once when they are the same.
    locations.add(Util.getHomeDirectory().getAbsolutePath());
    String cwd = System.getProperty("user.dir");
    locations.add(new File(cwd).getAbsolutePath());

    Set<String> logs = new HashSet<String>();
    for (Iterator<String> it = locations.iterator(); it.hasNext();) {
      String location = it.next();
      File dir = new File(location);
      if (dir.isFile()) {
        continue;
      }
      // listFiles returns null when the path is not a readable directory.
      File[] files = dir.listFiles(CRASH_LOG_NAME_FILTER);
      if (files == null) {
        continue;
      }

      for (File file : files) {
        if (isReportable(file)) {
          logs.add(file.getAbsolutePath());
        }
      }
    } // end of for

    return logs.toArray(new String[0]);
  }

  private void deleteLogs(String[] filenames) {
    if (filenames == null || filenames.length == 0) {
      return;
    }

    for (String fileName : filenames) {
      if (fileName == null) {
        continue;
      }
      File file = new File(fileName);

      boolean deleted = file.delete();
      if (deleted) {
        // History is keyed by file name only, so logs with the same name in both directories are
        // treated as one.
        logsInHistory.remove(file.getName());
      } else {
        // the log could not be deleted; remember it so that
        // it is not reported again
        logsInHistory.add(file.getName());
      } // end of if
    } // end of for
  }

  private boolean isReportable(File file) {
    // Only existing, readable regular files that are not in the history are reported.
    return !(file == null || !file.exists() || !file.isFile() || !file.canRead() || logsInHistory
        .contains(file.getName()));
  }

}
