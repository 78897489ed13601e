package obnotor.util;

/**
 * Read-only run of characters handed to the spell checker. Inside obnotor.util this name hides
 * java.lang.CharSequence; length() may be shorter than the text behind it (see StringCharSeq).
 */
public interface CharSequence {
    /** Number of characters to check. */
    int length();

    /** Character at pos, 0 &lt;= pos &lt; length(). */
    char charAt(int pos);
}
