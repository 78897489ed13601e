/*
 * Builds one report text from JVM crash log files so the crash can be reported like any other
 * throwable; printing it writes that text instead of a stack trace.
 */
package com.yahoo.sitebuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;

/**
 * This exception assembles JVM crash error logs into a Java exception
 * so they can be reported.
 */

class JVMCrashException extends Throwable {

  String logs;

  public JVMCrashException(String[] crashLogs) {
    logs = assembleLogs(crashLogs);
  }

  private String assembleLogs(String[] filenames) {
    StringBuffer sb = new StringBuffer();
    int count = 0;
    for (String name : filenames) {
      if (name != null) {
        File file = new File(name);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
          while (true) {
            String line = reader.readLine();
            if (line == null) {
              break;
            } else {
              sb.append(line + "\n");
            }
          }
        } catch (Exception e) {
          sb.append("Failed to get the log content: " + e.getMessage() + "\n");
        } finally {
          sb.append("\n");
        }
        // Counted for every non-null name, even one whose reading failed; two names with one of
        // them null give a count of 1.
        count++;
      }
    }
    sb.append("Number of JVM crash logs: " + count + "\n");
    return sb.toString();
  }

  public void printStackTrace(PrintStream s) {
    // Locking the stream keeps the three lines together when other threads print to it.
    synchronized (s) {
      s.println(this.getClass().getName());
      s.println();
      s.println(logs);
    }
  }

}
