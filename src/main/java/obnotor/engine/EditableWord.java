package obnotor.engine;

/**
 * An entry of an editable (personal or temporary) dictionary. type is one of WORD (an accepted
 * word), AUTO_REPLACEMENT (word is replaced by value without asking), SUGGESTION (value is offered
 * first for word) or BANNED (word is reported even if the main dictionary has it); -1 marks an
 * entry to remove when it is passed back to SpellChecker.changeWord.
 */
public class EditableWord {
    static final int REMOVED = -1;
    static final int WORD = 0;
    static final int AUTO_REPLACEMENT = 1;
    static final int SUGGESTION = 2;
    static final int BANNED = 3;

    public int type;
    public String word;
    /** The replacement or suggestion; null for WORD and BANNED. */
    public String value;
    /** Name of the dictionary that holds the entry. */
    String dictionary;

    EditableWord(String word, int type, String value, String dictionary) {
        this.word = word;
        this.type = type;
        this.value = value;
        this.dictionary = dictionary;
    }
}
