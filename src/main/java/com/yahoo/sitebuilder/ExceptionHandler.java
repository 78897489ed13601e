/*
 * Passes each throwable it receives straight to Util.reportException, unchanged.
 */
package com.yahoo.sitebuilder;

public class ExceptionHandler {
    public void handle(Throwable e) {
        Util.reportException(e);
    }
}
