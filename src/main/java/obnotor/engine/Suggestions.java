package obnotor.engine;

import java.util.List;

/**
 * Replacements offered for one word, best first.
 */
public class Suggestions {
    String word_;
    String[] suggestions_;

    Suggestions(String word, List<String> suggestions) {
        word_ = word;
        suggestions_ = suggestions.toArray(new String[suggestions.size()]);
    }

    /** The word the suggestions are for, as it appears in the text. */
    public String getWord() {
        return word_;
    }

    /** The suggestion at rank index (0 is the best), or null past the last one. */
    public String getSuggestion(int index) {
        return index >= 0 && index < suggestions_.length ? suggestions_[index] : null;
    }

    /** True when s is among the first maxRank suggestions. */
    public boolean contain(String s, int maxRank) {
        for (int i = 0; i < suggestions_.length && i < maxRank; i++) {
            if (suggestions_[i].equals(s)) {
                return true;
            }
        }
        return false;
    }

    /** All suggestions, best first. */
    public Object[] toArray() {
        return suggestions_.clone();
    }
}
