package obnotor.engine;

/**
 * Raised by the spell-check engine: a dictionary that cannot be used (bad magic number, version,
 * damaged structure), no dictionary for a language, or a request that needs a word when there is
 * none.
 */
public class SpellException extends Exception {
    public SpellException(String message) {
        super(message);
    }
}
