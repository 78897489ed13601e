/*
 * Wraps a string as a CharSequence whose length, set by the second constructor, can differ from
 * the string's; charAt and toString use the whole string.
 */
package obnotor.util;

public class StringCharSeq implements CharSequence {
    String str_;
    int length_;

    public char charAt(int pos) {
        return str_.charAt(pos);
    }

    public int length() {
        return length_;
    }

    public String toString() {
        return str_;
    }

    public StringCharSeq(String s) {
        str_ = s;
        length_ = s.length();
    }

    public StringCharSeq(String s, int len) {
        str_ = s;
        length_ = len;
    }
}
