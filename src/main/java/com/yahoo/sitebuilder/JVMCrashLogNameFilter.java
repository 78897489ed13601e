package com.yahoo.sitebuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * The filter to accept JVM crash logs only. The filename starts with hs_err_pid, ends with log
 * extension.
 */
class JVMCrashLogNameFilter implements FilenameFilter {
  Pattern pattern;

  public JVMCrashLogNameFilter() {
    // matches() requires the whole name to fit, e.g. "hs_err_pid1234.log". "hs_err_pid.log" is
    // rejected.
    pattern = Pattern.compile("hs_err_pid\\d+\\.log");
  }

  public boolean accept(File dir, String name) {
    return pattern.matcher(name).matches();
  }
}
