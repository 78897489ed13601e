package com.yahoo.sitebuilder.io;

import java.io.IOException;
import java.util.Properties;

/**
 * Being an IOException, this is caught by plain IOException handlers; catch it first to keep the
 * result code.
 */
public class FilestoreException extends IOException {
    /** Key of the extra property holding an invalid filename */
    public static final String KEY_INVALID_FILENAME = "Invalid";

    /** Key of the extra property holding a suggested filename */
    public static final String KEY_FILENAME_SUGGESTION = "Suggestion";

    /** The result code of the failed command */
    int resultCode;

    /** optional and command-specific extra information */
    Properties extra;

    public FilestoreException(int resultCode, String message) {
        // With no extra properties, getProperty returns null for every name and toString adds
        // nothing.
        this(resultCode, message, null);
    }

    public FilestoreException(int resultCode, String message, Properties extra) {
        super(message);
        this.resultCode = resultCode;
        this.extra = extra;
    }

    /** Answers the result code associated with this exception */
    public int getResultCode() {
        return resultCode;
    }

    /** Answers any extra properties associated with this exception. */
    public Properties getProperties() {
        return extra;
    }

    /** Answer a specific extra property associated with this exception. */
    public String getProperty(String name) {
        return extra == null ? null : extra.getProperty(name);
    }

    @Override
    public String toString() {
        // Example: code 51 with message "m" gives "com.yahoo.sitebuilder.io.FilestoreException: 51
        // - m", followed by a space and the extra properties when present.
        return getClass().getName() + ": " + getResultCode() + " - " + getMessage()
                + (extra == null ? "" : " " + extra);
    }
}
