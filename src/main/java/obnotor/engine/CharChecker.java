package obnotor.engine;

/**
 * Classifies characters for splitting text into words. Letters, digits and apostrophes are word
 * characters. A few joiners (".-_/@:~#%&=?+\") are neither word characters nor word ends: they
 * bind words into one token such as a file name, an address or "e.g.". Everything else, such as
 * white space, quotes, brackets, ",;!", ends a word.
 */
public class CharChecker {
    static final String JOINERS = ".-_/@:~#%&=?+\\";

    /** True for a character that can be part of a word. */
    public boolean isWordChar(char c) {
        if (Character.isLetterOrDigit(c) || isApostrophe(c)) {
            return true;
        }
        int type = Character.getType(c);
        return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK;
    }

    /** True for a character that ends a word and the token around it. */
    public boolean isWordEnd(char c) {
        return !isWordChar(c) && JOINERS.indexOf(c) < 0;
    }

    /** The straight apostrophe and the typographic single quotes used as apostrophes. */
    boolean isApostrophe(char c) {
        return c == '\'' || c == '\u2019' || c == '\u2018';
    }
}
