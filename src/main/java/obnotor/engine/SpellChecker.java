package obnotor.engine;

import obnotor.util.DataReader;

import com.yahoo.sitebuilder.Preferences;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Spell-check engine. It loads the compiled dictionary of a language from a dictionary set,
 * keeps the editable dictionaries of each language (the personal one, saved in a file, and a
 * temporary one for the session), walks an input text word by word and reports the next
 * problem, and makes suggestions.
 * <p>
 * A dictionary set is a directory, a zip archive, or (dictPath null) the class path folder
 * /resources/spell/. It holds languages.properties, which lists the languages
 * ("languages=en fr") and for each code gives "code.name" (the name shown), "code.file" (the
 * compiled word tree, see TLexWriter; default code.tlx) and "code.copyright".
 * <p>
 * Events, as checkNext and checkWord return them: 0 nothing (more) to report, 1 a word with an
 * automatic replacement (getReplacement), 2 an unknown word, 3 a capitalisation error, 4 a word
 * repeated, 5 punctuation placed after a closing quote.
 * <p>
 * The options are shared by every checker and kept in the user's preferences.
 */
public class SpellChecker {
    static final int OK = 0;
    static final int AUTO_REPLACE = 1;
    static final int UNKNOWN = 2;
    static final int CAPITALIZATION = 3;
    static final int DUPLICATE = 4;
    static final int PUNCTUATION = 5;

    /** Editable dictionary saved in the personal dictionary file. */
    static final String PERSONAL = "<personal>";
    /** Editable dictionary kept for the session only. */
    static final String TEMPORARY = "<temporary>";
    /** Stands for the language name in the personal dictionary path. */
    static final String LANGUAGE_VAR = "%L%";
    /** The dictionary set used when dictPath is null. */
    static final String DEFAULT_SET = "/resources/spell/";
    static final String LANGUAGE_LIST = "languages.properties";
    static final int MAX_SUGGESTIONS = 10;

    /** manageEditableDictionary mode: make the dictionary the one getEditableWords lists. */
    static final int MANAGE_OPEN = 0;
    /** manageEditableDictionary mode: remove every word, then open it. */
    static final int MANAGE_CLEAR = 1;

    private static boolean ignoreCase_ = Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_CASE);
    private static boolean ignoreMixedCase_ = Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_MIXED_CASE_WORDS);
    private static boolean ignoreDigits_ = Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_WORDS_WITH_DIGITS);
    private static boolean ignoreDuplicates_ = Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_DUPLICATES);
    private static boolean ignoreURL_ = Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_URL);
    private static boolean checkPunctuation_ = Preferences.getBoolean(Preferences.KEY_SPELL_CHECK_PUNCTUATION);
    private static boolean allowCompound_ = Preferences.getBoolean(Preferences.KEY_SPELL_ALLOW_COMPOUND_WORDS);
    private static boolean allowFileExtensions_ = Preferences.getBoolean(Preferences.KEY_SPELL_ALLOW_FILE_EXTENSIONS);

    /** A loaded language: its word tree and editable dictionaries. */
    private static class Language {
        DictionaryManagerItem item;
        TLex lex;
        UserDictionary temporary = new UserDictionary(TEMPORARY, null);
        UserDictionary personal;
    }

    /** An editable dictionary: one entry per word. */
    private static class UserDictionary {
        String name;
        File file;
        boolean dirty;
        TreeMap<String, EditableWord> words = new TreeMap<String, EditableWord>();

        UserDictionary(String name, File file) {
            this.name = name;
            this.file = file;
        }
    }

    private String dictPath_;
    private String personalPattern_;
    private List<DictionaryManagerItem> items_;
    private Map<String, Language> loaded_ = new HashMap<String, Language>();
    private Language current_;
    private CharChecker charChecker_ = new CharChecker();
    private String managed_;

    private obnotor.util.CharSequence input_;
    /** Where the scan goes on. */
    private int scan_;
    /** End of the token being scanned. */
    private int tokenEnd_;
    /** True when the token being scanned looks like an abbreviation ("e.g."). */
    private boolean tokenAbbrev_;
    private int position_;
    private String word_;
    private int event_;
    /** The corrected text for a punctuation event. */
    private String fix_;
    private String prevWord_;
    private int prevEnd_;
    private boolean prevAbbrev_;

    /**
     * @param dictPath the dictionary set: a directory or zip archive, or null for the one on the
     *        class path
     * @throws IOException when the set has no readable language list
     */
    public SpellChecker(String dictPath) throws IOException {
        dictPath_ = dictPath;
        items_ = readLanguages();
    }

    // ------------------------------------------------------------------ options

    public static boolean getIgnoreCase() {
        return ignoreCase_;
    }

    /** When set, words are matched whatever their case and no capitalisation error is reported. */
    public static void setIgnoreCase(boolean b) {
        ignoreCase_ = b;
        Preferences.setBoolean(Preferences.KEY_SPELL_IGNORE_CASE, b);
    }

    public static boolean getIgnoreMixedCase() {
        return ignoreMixedCase_;
    }

    /** When set, words with a capital after the first letter ("iPod", "McKay") are skipped. */
    public static void setIgnoreMixedCase(boolean b) {
        ignoreMixedCase_ = b;
        Preferences.setBoolean(Preferences.KEY_SPELL_IGNORE_MIXED_CASE_WORDS, b);
    }

    public static boolean getIgnoreDigits() {
        return ignoreDigits_;
    }

    /** When set, words containing a digit are skipped; plain numbers always are. */
    public static void setIgnoreDigits(boolean b) {
        ignoreDigits_ = b;
        Preferences.setBoolean(Preferences.KEY_SPELL_IGNORE_WORDS_WITH_DIGITS, b);
    }

    public static boolean getIgnoreDuplicates() {
        return ignoreDuplicates_;
    }

    /** When set, a word repeated ("the the") is not reported. */
    public static void setIgnoreDuplicates(boolean b) {
        ignoreDuplicates_ = b;
        Preferences.setBoolean(Preferences.KEY_SPELL_IGNORE_DUPLICATES, b);
    }

    public static boolean getIgnoreURL() {
        return ignoreURL_;
    }

    /** When set, web and mail addresses are skipped. */
    public static void setIgnoreURL(boolean b) {
        ignoreURL_ = b;
        Preferences.setBoolean(Preferences.KEY_SPELL_IGNORE_URL, b);
    }

    public static boolean getCheckPunctuation() {
        return checkPunctuation_;
    }

    /** When set, a comma or period after a closing quote is reported (it belongs inside). */
    public static void setCheckPunctuation(boolean b) {
        checkPunctuation_ = b;
        Preferences.setBoolean(Preferences.KEY_SPELL_CHECK_PUNCTUATION, b);
    }

    public static boolean getAllowCompound() {
        return allowCompound_;
    }

    /** When set, a word made of two dictionary words ("webmaster") is accepted. */
    public static void setAllowCompound(boolean b) {
        allowCompound_ = b;
        Preferences.setBoolean(Preferences.KEY_SPELL_ALLOW_COMPOUND_WORDS, b);
    }

    public static boolean getAllowFileExtensions() {
        return allowFileExtensions_;
    }

    /** When set, file names such as "photo.jpg" are skipped. */
    public static void setAllowFileExtensions(boolean b) {
        allowFileExtensions_ = b;
        Preferences.setBoolean(Preferences.KEY_SPELL_ALLOW_FILE_EXTENSIONS, b);
    }

    // ---------------------------------------------------------------- languages

    /**
     * The languages of the dictionary set, read again from its list.
     */
    public synchronized DictionaryManagerItem[] listLanguages() throws IOException {
        items_ = readLanguages();
        return items_.toArray(new DictionaryManagerItem[items_.size()]);
    }

    /**
     * Loads the dictionary of a language (once) and makes it the current one. The name may be
     * the language's short name or the name shown, in any case, or a locale such as "en_US".
     *
     * @throws SpellException when no listed language matches or its dictionary is damaged
     * @throws IOException when the dictionary file cannot be read
     */
    public synchronized void selectDictionary(String name) throws SpellException, IOException {
        DictionaryManagerItem item = findLanguage(name);
        if (item == null) {
            throw new SpellException("no dictionary for language " + name);
        }
        Language lang = loaded_.get(item.name);
        if (lang == null) {
            lang = load(item);
            loaded_.put(item.name, lang);
        }
        current_ = lang;
    }

    /** Short name of the current language, or null before one is selected. */
    public synchronized String getSelectedLanguage() {
        return current_ == null ? null : current_.item.name;
    }

    /**
     * Makes a language current as selectDictionary does. Null or "" leaves no language selected,
     * and the first listed language is then used when one is needed.
     */
    public synchronized void setSelectedLanguage(String name) throws SpellException, IOException {
        if (name == null || name.trim().length() == 0) {
            current_ = null;
            return;
        }
        if (current_ != null && current_.item.name.equals(name)) {
            return;
        }
        selectDictionary(name);
    }

    /** Copyright notice of the current dictionary, or null. */
    public synchronized String getCopyright() {
        return current_ == null ? null : current_.item.copyright;
    }

    public synchronized CharChecker getCharChecker() {
        return charChecker_;
    }

    // ----------------------------------------------------------------- checking

    /** Sets the text to check; the next checkNext starts at its beginning. */
    public synchronized void setInput(obnotor.util.CharSequence input) {
        input_ = input;
        scan_ = 0;
        tokenEnd_ = 0;
        tokenAbbrev_ = false;
        position_ = 0;
        word_ = null;
        event_ = OK;
        fix_ = null;
        prevWord_ = null;
        prevEnd_ = 0;
        prevAbbrev_ = false;
    }

    /**
     * Checks the input from where the last call stopped and returns the next event (see the
     * class comment), or 0 at the end of the input. After an event, getWord and getPosition give
     * the text concerned.
     */
    public synchronized int checkNext() throws SpellException {
        Language lang = current();
        word_ = null;
        fix_ = null;
        event_ = OK;
        if (input_ == null) {
            position_ = 0;
            return OK;
        }
        int len = input_.length();
        while (scan_ < len) {
            char c = input_.charAt(scan_);
            if (charChecker_.isWordEnd(c)) {
                scan_++;
                continue;
            }
            if (scan_ >= tokenEnd_) {
                int end = scan_;
                while (end < len && !charChecker_.isWordEnd(input_.charAt(end))) {
                    end++;
                }
                tokenEnd_ = end;
                String token = text(scan_, end);
                tokenAbbrev_ = isAbbreviation(token);
                if (skipToken(token)) {
                    prevWord_ = null;
                    scan_ = end;
                    continue;
                }
            }
            if (!charChecker_.isWordChar(c)) {
                scan_++;
                continue;
            }
            int start = scan_;
            int end = scan_;
            while (end < len && charChecker_.isWordChar(input_.charAt(end))) {
                end++;
            }
            scan_ = end;
            while (start < end && charChecker_.isApostrophe(input_.charAt(start))) {
                start++;
            }
            while (end > start && charChecker_.isApostrophe(input_.charAt(end - 1))) {
                end--;
            }
            if (start == end) {
                continue;
            }
            int event = checkInText(lang, start, end);
            if (event != OK) {
                event_ = event;
                position_ = start;
                return event;
            }
        }
        position_ = len;
        return OK;
    }

    /**
     * Checks the words of a text on their own (no repeats, sentences or punctuation) and returns
     * the first event: 0 when all are right, 2 for an unknown word, 3 for a capitalisation
     * error. The input being checked is left as it is.
     */
    public synchronized int checkWord(String text) throws SpellException {
        Language lang = current();
        int len = text.length();
        int i = 0;
        while (i < len) {
            if (charChecker_.isWordEnd(text.charAt(i))) {
                i++;
                continue;
            }
            int end = i;
            while (end < len && !charChecker_.isWordEnd(text.charAt(end))) {
                end++;
            }
            String token = text.substring(i, end);
            i = end;
            if (skipToken(token)) {
                continue;
            }
            List<String> words = new ArrayList<String>();
            splitWords(token, words);
            for (String w : words) {
                if (!isIgnored(w)) {
                    int status = spell(lang, w);
                    if (status != OK) {
                        return status;
                    }
                }
            }
        }
        return OK;
    }

    /** The text of the last event, as it appears in the input; null when there is none. */
    public synchronized String getWord() {
        return word_;
    }

    /** Offset in the input of the last event, or the input length after the end was reached. */
    public synchronized int getPosition() {
        return position_;
    }

    /**
     * The automatic replacement learnt for word, in the case of word ("Teh" gives "The"), or
     * null when there is none.
     */
    public synchronized String getReplacement(String word) {
        if (current_ == null || word == null) {
            return null;
        }
        String w = normalize(word);
        EditableWord e = entry(current_, w);
        if (e == null || e.type != EditableWord.AUTO_REPLACEMENT) {
            e = entry(current_, w.toLowerCase());
        }
        if (e == null || e.type != EditableWord.AUTO_REPLACEMENT || e.value == null) {
            return null;
        }
        return e.word.equals(w) ? e.value : matchCase(w, e.value);
    }

    /** Suggestions for the text of the last event. */
    public synchronized Suggestions getSuggestions() throws SpellException {
        if (word_ == null) {
            throw new SpellException("no word to make suggestions for");
        }
        Language lang = current();
        List<String> list = new ArrayList<String>();
        switch (event_) {
        case PUNCTUATION:
            list.add(fix_);
            return new Suggestions(word_, list);
        case DUPLICATE:
            // The only remedy is to delete the repeat, which an empty replacement does.
            return new Suggestions(word_, list);
        case AUTO_REPLACE:
            list.add(getReplacement(word_));
            for (String s : suggest(lang, word_)) {
                if (!list.contains(s)) {
                    list.add(s);
                }
            }
            return new Suggestions(word_, list);
        case CAPITALIZATION:
            if (spell(lang, word_) == OK) {
                // The word is right but starts a sentence.
                list.add(capitalize(word_));
                return new Suggestions(word_, list);
            }
            return getSuggestions(word_);
        default:
            return getSuggestions(word_);
        }
    }

    /** Suggestions for any word, best first. */
    public synchronized Suggestions getSuggestions(String word) throws SpellException {
        return new Suggestions(word, suggest(current(), word));
    }

    // ---------------------------------------------------- editable dictionaries

    /** Adds word as accepted to the editable dictionary named (PERSONAL or TEMPORARY). */
    public synchronized void learnWord(String word, String dictionary) throws SpellException {
        learn(word, EditableWord.WORD, null, dictionary);
    }

    /** Makes word reported as unknown even when the dictionary has it. */
    public synchronized void learnBannedWord(String word, String dictionary) throws SpellException {
        learn(word, EditableWord.BANNED, null, dictionary);
    }

    /** Makes suggestion the first one offered for word. */
    public synchronized void learnSuggestion(String word, String suggestion, String dictionary) throws SpellException {
        learn(word, EditableWord.SUGGESTION, suggestion, dictionary);
    }

    /** Makes word replaced by replacement without asking (event 1). */
    public synchronized void learnAutoReplacement(String word, String replacement, String dictionary) throws SpellException {
        learn(word, EditableWord.AUTO_REPLACEMENT, replacement, dictionary);
    }

    /** Names of the editable dictionaries of the current language. */
    public synchronized String[] listEditableDictionaries() throws SpellException {
        current();
        return new String[] { PERSONAL, TEMPORARY };
    }

    /**
     * Acts on an editable dictionary of the current language: mode 0 opens it for
     * getEditableWords, mode 1 removes all its words and opens it. Returns false for a null or
     * unknown name or an unknown mode.
     */
    public synchronized boolean manageEditableDictionary(String name, int mode) throws SpellException {
        if (name == null) {
            return false;
        }
        UserDictionary d = userDictionary(current(), name);
        if (d == null) {
            return false;
        }
        switch (mode) {
        case MANAGE_OPEN:
            managed_ = name;
            return true;
        case MANAGE_CLEAR:
            if (!d.words.isEmpty()) {
                d.words.clear();
                d.dirty = true;
            }
            managed_ = name;
            return true;
        default:
            return false;
        }
    }

    /**
     * Copies of the entries of the dictionary last opened by manageEditableDictionary, in
     * alphabetical order; empty when none is open.
     */
    public synchronized EditableWord[] getEditableWords() throws SpellException {
        UserDictionary d = managed_ == null ? null : userDictionary(current(), managed_);
        if (d == null) {
            return new EditableWord[0];
        }
        List<EditableWord> list = new ArrayList<EditableWord>();
        for (EditableWord e : d.words.values()) {
            list.add(new EditableWord(e.word, e.type, e.value, d.name));
        }
        Collections.sort(list, new Comparator<EditableWord>() {
            public int compare(EditableWord a, EditableWord b) {
                int c = a.word.compareToIgnoreCase(b.word);
                return c != 0 ? c : a.word.compareTo(b.word);
            }
        });
        return list.toArray(new EditableWord[list.size()]);
    }

    /**
     * Stores an entry given by getEditableWords back into its dictionary: type -1 removes the
     * word, any other type replaces the entry.
     */
    public synchronized void changeWord(EditableWord word) throws SpellException {
        String name = word.dictionary != null ? word.dictionary : managed_;
        UserDictionary d = name == null ? null : userDictionary(current(), name);
        if (d == null) {
            throw new SpellException("no editable dictionary " + name);
        }
        if (word.type == EditableWord.REMOVED) {
            if (d.words.remove(word.word) != null) {
                d.dirty = true;
            }
            return;
        }
        if (word.type < EditableWord.WORD || word.type > EditableWord.BANNED) {
            throw new SpellException("bad word type " + word.type);
        }
        d.words.put(word.word, new EditableWord(word.word, word.type, word.value, d.name));
        d.dirty = true;
    }

    /**
     * Sets the personal dictionary file; "%L%" in path stands for the language name. Changes not
     * yet saved go to the old files first (or, if there were none, into the new dictionaries).
     */
    public synchronized void setPersonalDictionaryPath(String path) throws IOException {
        if (path == null ? personalPattern_ == null : path.equals(personalPattern_)) {
            return;
        }
        savePersonalDictionaries();
        personalPattern_ = path;
        for (Language lang : loaded_.values()) {
            UserDictionary old = lang.personal;
            lang.personal = readPersonal(lang.item.name);
            if (old.file == null && old.dirty) {
                lang.personal.words.putAll(old.words);
                lang.personal.dirty = true;
            }
        }
    }

    /** Writes every personal dictionary changed since it was read or last saved. */
    public synchronized void savePersonalDictionaries() throws IOException {
        for (Language lang : loaded_.values()) {
            UserDictionary d = lang.personal;
            if (d.dirty && d.file != null) {
                writePersonal(d);
                d.dirty = false;
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The current language, the first listed one when none was selected. */
    private Language current() throws SpellException {
        if (current_ == null) {
            if (items_.isEmpty()) {
                throw new SpellException("no dictionary in " + where(LANGUAGE_LIST));
            }
            try {
                selectDictionary(items_.get(0).name);
            } catch (IOException e) {
                SpellException se = new SpellException("cannot read dictionary: " + e.getMessage());
                se.initCause(e);
                throw se;
            }
        }
        return current_;
    }

    private DictionaryManagerItem findLanguage(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        for (DictionaryManagerItem item : items_) {
            if (item.name.equals(n)) {
                return item;
            }
        }
        for (DictionaryManagerItem item : items_) {
            if (item.name.equalsIgnoreCase(n) || item.local.equalsIgnoreCase(n)) {
                return item;
            }
        }
        // A locale or a qualified name: "en_US", "en-GB", "English (US)".
        int cut = 0;
        while (cut < n.length() && Character.isLetter(n.charAt(cut))) {
            cut++;
        }
        if (cut > 0 && cut < n.length()) {
            return findLanguage(n.substring(0, cut));
        }
        return null;
    }

    private List<DictionaryManagerItem> readLanguages() throws IOException {
        Properties p = new Properties();
        InputStream in = open(LANGUAGE_LIST);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        List<DictionaryManagerItem> list = new ArrayList<DictionaryManagerItem>();
        String codes = p.getProperty("languages", "").trim();
        if (codes.length() == 0) {
            return list;
        }
        for (String code : codes.split("[,\\s]+")) {
            list.add(new DictionaryManagerItem(code, p.getProperty(code + ".name", code),
                                               p.getProperty(code + ".file", code + ".tlx"),
                                               p.getProperty(code + ".copyright")));
        }
        return list;
    }

    /** Opens a file of the dictionary set. */
    private InputStream open(String name) throws IOException {
        if (dictPath_ == null) {
            InputStream in = SpellChecker.class.getResourceAsStream(DEFAULT_SET + name);
            if (in == null) {
                throw new FileNotFoundException(where(name));
            }
            return in;
        }
        File set = new File(dictPath_);
        if (set.isDirectory()) {
            return new FileInputStream(new File(set, name));
        }
        ZipFile zip = new ZipFile(set);
        try {
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) {
                throw new FileNotFoundException(where(name));
            }
            // The archive is closed before returning, so the entry is copied into memory.
            InputStream in = zip.getInputStream(entry);
            try {
                ByteArrayOutputStream copy = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    copy.write(buffer, 0, n);
                }
                return new ByteArrayInputStream(copy.toByteArray());
            } finally {
                in.close();
            }
        } finally {
            zip.close();
        }
    }

    private String where(String name) {
        return dictPath_ == null ? DEFAULT_SET + name : dictPath_ + File.separator + name;
    }

    private Language load(DictionaryManagerItem item) throws IOException, SpellException {
        InputStream in = open(item.file);
        DataReader reader;
        try {
            reader = new DataReader(in);
        } finally {
            in.close();
        }
        CompiledTLex lex = new CompiledTLex(where(item.file));
        try {
            lex.setReader(reader);
            checkCrc(reader, where(item.file));
        } catch (RuntimeException e) {
            SpellException se = new SpellException("damaged dictionary " + where(item.file) + ": " + e);
            se.initCause(e);
            throw se;
        }
        lex.verify(reader.length());
        Language lang = new Language();
        lang.item = item;
        lang.lex = lex;
        lang.personal = readPersonal(item.name);
        return lang;
    }

    /**
     * Compares the CRC-32 in the header (when not 0) with that of the rest of the file, so any
     * damage is found, not only damage to the tree's structure.
     */
    private static void checkCrc(DataReader reader, String where) throws SpellException {
        if (reader.length() < CompiledTLex.HEADER_SIZE) {
            throw new SpellException("damaged dictionary " + where + ": file too short");
        }
        reader.seek(TLexWriter.CRC_OFFSET);
        int expected = reader.getInt();
        if (expected == 0) {
            return;
        }
        reader.seek(CompiledTLex.HEADER_SIZE);
        CRC32 crc = new CRC32();
        crc.update(reader.getBytes(reader.length() - CompiledTLex.HEADER_SIZE));
        if ((int) crc.getValue() != expected) {
            throw new SpellException("damaged dictionary " + where + ": checksum mismatch");
        }
    }

    private File personalFile(String language) {
        return personalPattern_ == null ? null : new File(personalPattern_.replace(LANGUAGE_VAR, language));
    }

    /**
     * Reads a personal dictionary: UTF-8 lines, each a word, or word, tab, type, tab, value.
     * Empty lines, lines starting with '#' and lines that do not parse are skipped.
     */
    private UserDictionary readPersonal(String language) throws IOException {
        UserDictionary d = new UserDictionary(PERSONAL, personalFile(language));
        if (d.file == null || !d.file.isFile()) {
            return d;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(d.file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\t", -1);
                String word = parts[0].trim();
                int type = EditableWord.WORD;
                try {
                    if (parts.length > 1) {
                        type = Integer.parseInt(parts[1].trim());
                    }
                } catch (NumberFormatException e) {
                    continue;
                }
                String value = parts.length > 2 ? parts[2] : null;
                boolean needsValue = type == EditableWord.AUTO_REPLACEMENT || type == EditableWord.SUGGESTION;
                if (word.length() == 0 || type < EditableWord.WORD || type > EditableWord.BANNED
                    || needsValue && (value == null || value.length() == 0)) {
                    continue;
                }
                d.words.put(word, new EditableWord(word, type, needsValue ? value : null, d.name));
            }
        } finally {
            in.close();
        }
        return d;
    }

    private void writePersonal(UserDictionary d) throws IOException {
        File dir = d.file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(d.file), "UTF-8");
        try {
            out.write("# Personal dictionary: a word a line, or word<TAB>type<TAB>value"
                      + " (type 1 automatic replacement, 2 suggestion, 3 banned word)\n");
            for (EditableWord e : d.words.values()) {
                out.write(e.word);
                if (e.type != EditableWord.WORD) {
                    out.write("\t" + e.type);
                    if (e.value != null) {
                        out.write("\t" + e.value);
                    }
                }
                out.write("\n");
            }
        } finally {
            out.close();
        }
    }

    private UserDictionary userDictionary(Language lang, String name) {
        if (PERSONAL.equals(name)) {
            return lang.personal;
        }
        if (TEMPORARY.equals(name)) {
            return lang.temporary;
        }
        return null;
    }

    private void learn(String word, int type, String value, String dictionary) throws SpellException {
        if (word == null) {
            return;
        }
        String w = normalize(word.trim());
        if (w.length() == 0) {
            return;
        }
        UserDictionary d = userDictionary(current(), dictionary);
        if (d == null) {
            throw new SpellException("no editable dictionary " + dictionary);
        }
        d.words.put(w, new EditableWord(w, type, value, d.name));
        d.dirty = true;
    }

    /** The editable entry for w: the temporary dictionary first, then the personal one. */
    private EditableWord entry(Language lang, String w) {
        EditableWord e = lang.temporary.words.get(w);
        return e != null ? e : lang.personal.words.get(w);
    }

    private String text(int start, int end) {
        StringBuilder b = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            b.append(input_.charAt(i));
        }
        return b.toString();
    }

    /**
     * Checks the word at start..end of the input in its context. Sets word_ (and fix_) when it
     * returns an event.
     */
    private int checkInText(Language lang, int start, int end) {
        String word = text(start, end);
        String gap = prevWord_ != null && prevEnd_ <= start ? text(prevEnd_, start) : null;
        boolean sentenceStart = gap != null && !prevAbbrev_ && isSentenceGap(gap);
        boolean repeated = gap != null && gap.length() > 0 && gap.trim().length() == 0
                           && word.equalsIgnoreCase(prevWord_) && hasLetter(word);
        prevWord_ = word;
        prevEnd_ = end;
        prevAbbrev_ = tokenAbbrev_ || word.length() == 1;

        if (isIgnored(word)) {
            return OK;
        }
        word_ = word;
        String replacement = getReplacement(word);
        if (replacement != null && !replacement.equals(word)) {
            prevWord_ = null;
            return AUTO_REPLACE;
        }
        int status = spell(lang, word);
        if (status != OK) {
            return status;
        }
        if (repeated && !ignoreDuplicates_) {
            return DUPLICATE;
        }
        if (sentenceStart && !ignoreCase_ && word.equals(word.toLowerCase()) && Character.isLetter(word.charAt(0))) {
            return CAPITALIZATION;
        }
        if (checkPunctuation_ && end + 1 < input_.length() && isClosingQuote(input_.charAt(end))) {
            char mark = input_.charAt(end + 1);
            if (mark == '.' || mark == ',') {
                word_ = text(start, end + 2);
                fix_ = word + mark + input_.charAt(end);
                scan_ = end + 2;
                return PUNCTUATION;
            }
        }
        word_ = null;
        return OK;
    }

    /**
     * Spelling of one word: OK, UNKNOWN or CAPITALIZATION (the dictionary has it only in another
     * case).
     */
    private int spell(Language lang, String word) {
        String w = normalize(word);
        EditableWord e = entry(lang, w);
        if (e != null && e.type == EditableWord.BANNED) {
            return UNKNOWN;
        }
        if (known(lang, w)) {
            return OK;
        }
        String lower = w.toLowerCase();
        if (isCapitalized(w) && known(lang, lower)) {
            return OK;
        }
        if ((isAllUpper(w) || ignoreCase_) && knownAnyCase(lang, w)) {
            return OK;
        }
        if (w.length() > 2 && w.endsWith("'s")) {
            int status = spell(lang, w.substring(0, w.length() - 2));
            if (status != UNKNOWN) {
                return status;
            }
        }
        if (allowCompound_ && isCompound(lang, lower)) {
            return w.equals(lower) || isCapitalized(w) || isAllUpper(w) || ignoreCase_ ? OK : CAPITALIZATION;
        }
        if (knownAnyCase(lang, w)) {
            return CAPITALIZATION;
        }
        return UNKNOWN;
    }

    /** True when w, spelt exactly so, is accepted and not banned. */
    private boolean known(Language lang, String w) {
        EditableWord e = entry(lang, w);
        if (e != null) {
            if (e.type == EditableWord.BANNED) {
                return false;
            }
            if (e.type == EditableWord.WORD) {
                return true;
            }
        }
        return lang.lex.actualWord(lang.lex.lookup(w));
    }

    /** True when w is accepted in some case. */
    private boolean knownAnyCase(Language lang, String w) {
        Map<String, Integer> found = new HashMap<String, Integer>();
        lang.lex.searchNear(w, 0, found);
        if (!found.isEmpty()) {
            return true;
        }
        return anyCaseIn(lang.temporary, w) || anyCaseIn(lang.personal, w);
    }

    private boolean anyCaseIn(UserDictionary d, String w) {
        for (EditableWord e : d.words.values()) {
            if (e.type == EditableWord.WORD && e.word.equalsIgnoreCase(w)) {
                return true;
            }
        }
        return false;
    }

    /** True when lower splits into two compound parts of the dictionary. */
    private boolean isCompound(Language lang, String lower) {
        int min = lang.lex.getCompoundMin();
        if (min <= 0 || lower.length() < 2 * min) {
            return false;
        }
        for (int i = min; i <= lower.length() - min; i++) {
            int left = lang.lex.lookup(lower.substring(0, i));
            if (lang.lex.actualWord(left) && (left & TLex.COMPOUND_PART) != 0) {
                int right = lang.lex.lookup(lower.substring(i));
                if (lang.lex.actualWord(right) && (right & TLex.COMPOUND_PART) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Suggestions for word, best first, in the case of word. */
    private List<String> suggest(Language lang, String word) {
        final String w = normalize(word);
        final Map<String, Integer> found = new HashMap<String, Integer>();
        // Learnt suggestions and replacements come first.
        String[] keys = { w, w.toLowerCase() };
        for (String key : keys) {
            for (UserDictionary d : new UserDictionary[] { lang.temporary, lang.personal }) {
                EditableWord e = d.words.get(key);
                if (e != null && e.value != null
                    && (e.type == EditableWord.SUGGESTION || e.type == EditableWord.AUTO_REPLACEMENT)) {
                    found.put(key.equals(w) ? e.value : matchCase(w, e.value), Integer.valueOf(-1));
                }
            }
        }
        int maxCost = w.length() <= 3 ? TLex.EDIT_COST : 2 * TLex.EDIT_COST;
        Map<String, Integer> near = new HashMap<String, Integer>();
        lang.lex.searchNear(w, maxCost, near);
        if (w.length() > 2 && w.endsWith("'s")) {
            Map<String, Integer> base = new HashMap<String, Integer>();
            lang.lex.searchNear(w.substring(0, w.length() - 2), maxCost, base);
            for (Map.Entry<String, Integer> e : base.entrySet()) {
                near.put(e.getKey() + "'s", e.getValue());
            }
        }
        for (UserDictionary d : new UserDictionary[] { lang.temporary, lang.personal }) {
            for (EditableWord e : d.words.values()) {
                if (e.type == EditableWord.WORD) {
                    int cost = TLex.cost(e.word, w);
                    if (cost <= maxCost) {
                        near.put(e.word, Integer.valueOf(cost));
                    }
                }
            }
        }
        // Two words run together: "thecat" gives "the cat". It costs as much as a wrong letter, so
        // a one-letter slip ("Hause") is offered its word ("House") before a split ("Ha use").
        for (int i = 2; i <= w.length() - 2; i++) {
            String left = w.substring(0, i);
            String right = w.substring(i);
            if (spell(lang, left) == OK && spell(lang, right) == OK) {
                near.put(left + " " + right, Integer.valueOf(TLex.EDIT_COST));
            }
        }
        for (Map.Entry<String, Integer> e : near.entrySet()) {
            String s = e.getKey();
            if (s.equals(w) || found.containsKey(s)) {
                continue;
            }
            EditableWord banned = entry(lang, s);
            if (banned != null && banned.type == EditableWord.BANNED) {
                continue;
            }
            found.put(s, e.getValue());
        }
        final Map<String, Integer> rank = new HashMap<String, Integer>();
        for (String cand : found.keySet()) {
            // Lower is better: no capital offered for a word typed in lower case, then the same
            // first letter, then a common word. A capitalised word may just start a sentence, so
            // lower-case words are not put behind names for it.
            int r = 0;
            if (Character.isUpperCase(cand.charAt(0)) && !Character.isUpperCase(w.charAt(0))) {
                r += 4;
            }
            if (!TLex.same(cand.charAt(0), w.charAt(0))) {
                r += 2;
            }
            int flags = lang.lex.lookup(cand);
            if (!lang.lex.actualWord(flags) || (flags & TLex.COMMON) == 0) {
                r += 1;
            }
            rank.put(cand, Integer.valueOf(r));
        }
        List<String> ranked = new ArrayList<String>(found.keySet());
        Collections.sort(ranked, new Comparator<String>() {
            public int compare(String a, String b) {
                int c = found.get(a).intValue() - found.get(b).intValue();
                if (c != 0) {
                    return c;
                }
                c = rank.get(a).intValue() - rank.get(b).intValue();
                if (c != 0) {
                    return c;
                }
                c = Math.abs(a.length() - w.length()) - Math.abs(b.length() - w.length());
                if (c != 0) {
                    return c;
                }
                c = a.compareToIgnoreCase(b);
                return c != 0 ? c : a.compareTo(b);
            }
        });
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        for (String s : ranked) {
            if (result.size() >= MAX_SUGGESTIONS) {
                break;
            }
            String cased = found.get(s).intValue() < 0 ? s : matchCase(w, s);
            if (!cased.equals(w)) {
                result.add(cased);
            }
        }
        return new ArrayList<String>(result);
    }

    /** Splits a token into its words, less leading and trailing apostrophes. */
    private void splitWords(String token, List<String> words) {
        int len = token.length();
        int i = 0;
        while (i < len) {
            if (!charChecker_.isWordChar(token.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            int end = i;
            while (end < len && charChecker_.isWordChar(token.charAt(end))) {
                end++;
            }
            i = end;
            while (start < end && charChecker_.isApostrophe(token.charAt(start))) {
                start++;
            }
            while (end > start && charChecker_.isApostrophe(token.charAt(end - 1))) {
                end--;
            }
            if (start < end) {
                words.add(token.substring(start, end));
            }
        }
    }

    /** True for a token skipped whole: an address or a file name, as the options say. */
    private boolean skipToken(String token) {
        String core = trimJoiners(token);
        if (core.length() == 0) {
            return true;
        }
        if (ignoreURL_) {
            String lower = core.toLowerCase();
            int at = core.indexOf('@');
            if (lower.indexOf("://") >= 0 || lower.startsWith("www.")
                || at > 0 && core.indexOf('.', at) > at + 1) {
                return true;
            }
        }
        if (allowFileExtensions_) {
            int dot = core.lastIndexOf('.');
            if (dot > 0 && dot < core.length() - 1 && core.length() - dot - 1 <= 4) {
                String ext = core.substring(dot + 1);
                boolean letters = Character.isLetter(ext.charAt(0));
                for (int i = 0; i < ext.length() && letters; i++) {
                    letters = Character.isLetterOrDigit(ext.charAt(i));
                }
                if (letters && (ext.equals(ext.toLowerCase()) || ext.equals(ext.toUpperCase()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The token less the joiners (punctuation) at its ends. */
    private String trimJoiners(String token) {
        int start = 0;
        int end = token.length();
        while (start < end && !charChecker_.isWordChar(token.charAt(start))) {
            start++;
        }
        while (end > start && !charChecker_.isWordChar(token.charAt(end - 1))) {
            end--;
        }
        return token.substring(start, end);
    }

    /** True for a token with a period between word characters, such as "e.g." or "U.S.". */
    private boolean isAbbreviation(String token) {
        for (int i = 1; i < token.length() - 1; i++) {
            if (token.charAt(i) == '.' && charChecker_.isWordChar(token.charAt(i - 1))
                && charChecker_.isWordChar(token.charAt(i + 1))) {
                return true;
            }
        }
        return false;
    }

    /** True for a word skipped by the options: numbers, words with digits, mixed case. */
    private boolean isIgnored(String w) {
        boolean digit = false;
        for (int i = 0; i < w.length() && !digit; i++) {
            digit = Character.isDigit(w.charAt(i));
        }
        if (digit && (ignoreDigits_ || isNumber(w))) {
            return true;
        }
        return ignoreMixedCase_ && isMixedCase(w);
    }

    /** Digits, optionally followed by an ordinal ending: "2004", "21st". */
    private static boolean isNumber(String w) {
        int i = 0;
        while (i < w.length() && Character.isDigit(w.charAt(i))) {
            i++;
        }
        if (i == 0) {
            return false;
        }
        String rest = w.substring(i).toLowerCase();
        return rest.length() == 0 || rest.equals("st") || rest.equals("nd") || rest.equals("rd")
               || rest.equals("th") || rest.equals("s");
    }

    /** A sentence end then white space: ". ", "! ", "? ", not "..". */
    private static boolean isSentenceGap(String gap) {
        if (gap.length() < 2) {
            return false;
        }
        char mark = gap.charAt(0);
        if (mark != '.' && mark != '!' && mark != '?') {
            return false;
        }
        return gap.substring(1).trim().length() == 0;
    }

    private static boolean isClosingQuote(char c) {
        return c == '"' || c == '\u201d';
    }

    private static boolean hasLetter(String w) {
        for (int i = 0; i < w.length(); i++) {
            if (Character.isLetter(w.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Typographic apostrophes become straight ones, as the dictionary spells them. */
    private static String normalize(String w) {
        return w.replace('\u2019', '\'').replace('\u2018', '\'');
    }

    /** First letter upper case, the rest lower case: "Word". */
    private static boolean isCapitalized(String w) {
        if (w.length() == 0 || !Character.isUpperCase(w.charAt(0))) {
            return false;
        }
        for (int i = 1; i < w.length(); i++) {
            if (Character.isUpperCase(w.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Every letter upper case, at least one letter: "WORD". */
    private static boolean isAllUpper(String w) {
        boolean letter = false;
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if (Character.isLowerCase(c)) {
                return false;
            }
            letter |= Character.isLetter(c);
        }
        return letter;
    }

    /** A capital after the first letter in a word that is not all capitals: "iPod". */
    private static boolean isMixedCase(String w) {
        if (isAllUpper(w)) {
            return false;
        }
        for (int i = 1; i < w.length(); i++) {
            if (Character.isUpperCase(w.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static String capitalize(String w) {
        return w.length() == 0 ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1);
    }

    /** s in the case pattern of model: all capitals, capitalised, or as it is. */
    private static String matchCase(String model, String s) {
        if (model.length() > 1 && isAllUpper(model)) {
            return s.toUpperCase();
        }
        if (model.length() > 0 && Character.isUpperCase(model.charAt(0))) {
            return capitalize(s);
        }
        return s;
    }
}
