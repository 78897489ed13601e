package obnotor.engine;

/**
 * One language of a dictionary set, as listed in the set's languages.properties.
 */
public class DictionaryManagerItem {
    /** Short name used to select the language, e.g. "en". */
    public String name;
    /** Name shown to the user, e.g. "English". */
    public String local;
    /** Compiled word-tree file within the set. */
    String file;
    /** Copyright notice of the word list, or null. */
    String copyright;

    DictionaryManagerItem(String name, String local, String file, String copyright) {
        this.name = name;
        this.local = local;
        this.file = file;
        this.copyright = copyright;
    }

    public String toString() {
        return local;
    }
}
