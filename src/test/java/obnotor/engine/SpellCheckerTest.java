/*
 * Exercises SpellChecker with the bundled English dictionary, which setUp selects after starting
 * the app. The first helper feeds in a whole string and reports only the first event code, with
 * its word and offset. In these tests 2 comes with a misspelling, 3 with a capitalisation error, 4
 * with a repeated word, and 0 means nothing was found. The ignore switches are static, so each
 * test sets the one it needs, and repeatedWord restores its own in finally. The last test writes
 * damaged copies of the dictionary to a folder under target and expects each copy to be refused
 * with SpellException.
 */
package obnotor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yahoo.sitebuilder.AppFixture;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import obnotor.ui.SpellControl;
import obnotor.ui.TextSource;
import obnotor.util.StringCharSeq;

import org.junit.Before;
import org.junit.Test;

/** The engine rules the spelling dialog relies on, with the program's own dictionary. */
public class SpellCheckerTest {
    private SpellChecker checker;

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        checker = new SpellChecker(null);
        checker.selectDictionary("en");
    }

    /** Runs the text through checkNext; returns "event:word@position" of the first event, or "0". */
    private String first(String text) throws SpellException {
        checker.setInput(new StringCharSeq(text, text.length()));
        int event = checker.checkNext();
        return event == 0 ? "0" : event + ":" + checker.getWord() + "@" + checker.getPosition();
    }

    @Test
    public void caseRules() throws Exception {
        // Set explicitly because the switch is static and another test could have left case errors
        // ignored.
        SpellChecker.setIgnoreCase(false);
        // Capitalised names, an all-capitals word and an acronym all pass.
        assertEquals("0", first("The House of Paris is OPEN. NASA is big."));
        assertEquals("3:paris@6", first("I saw paris today."));
        // After a full stop, a lower-case word gets event 3 at offset 11, and the first suggestion
        // is the capitalised form.
        assertEquals("3:then@11", first("It rained. then it stopped."));
        assertEquals("then", checker.getWord());
        assertEquals("Then", checker.getSuggestions().getSuggestion(0));
        // An abbreviation is no sentence end.
        assertEquals("0", first("Fruit, e.g. apples."));
        // checkWord gives the same codes for a single word, without any sentence around it.
        assertEquals(3, checker.checkWord("paris"));
        assertEquals(0, checker.checkWord("Paris"));
    }

    @Test
    public void suggestionsForOneLetterSlip() throws Exception {
        // The dialog puts the first suggestion in its replacement field.
        assertEquals("2:hause@4", first("The hause is red."));
        Suggestions s = checker.getSuggestions();
        assertEquals("hause", s.getWord());
        assertEquals(Arrays.toString(s.toArray()), "house", s.getSuggestion(0));
        // At the start of a sentence the suggestion keeps the capital: Hause gives House.
        assertEquals("2:Hause@0", first("Hause is red."));
        assertEquals(Arrays.toString(checker.getSuggestions().toArray()), "House",
                checker.getSuggestions().getSuggestion(0));
        // Swapped letters, a missing letter, a doubled letter in capitals and a missing space each
        // have to offer the intended word; "thecat" gives "the cat".
        assertEquals("page", checker.getSuggestions("pgae").getSuggestion(0));
        assertEquals("spelling", checker.getSuggestions("speling").getSuggestion(0));
        assertTrue(checker.getSuggestions("HOUSSE").contain("HOUSE", 3));
        assertEquals("the cat", checker.getSuggestions("thecat").getSuggestion(0));
    }

    @Test
    public void repeatedWord() throws Exception {
        SpellChecker.setIgnoreDuplicates(false);
        assertEquals("4:the@10", first("I saw the the cat."));
        assertEquals(0, checker.getSuggestions().toArray().length);
        assertEquals("0", first("I saw the, the cat."));

        // The dialog's Replace with an empty field deletes the repeat and the space before it.
        StringBuilder text = new StringBuilder("I saw the the cat.");
        boolean[] given = { false };
        // The source hands out the text once and returns null on any later call. Its replace edits
        // the StringBuilder so that the result can be checked.
        TextSource source = new TextSource() {
            public obnotor.util.CharSequence getText(CharChecker c) {
                if (given[0]) {
                    return null;
                }
                given[0] = true;
                return new StringCharSeq(text.toString(), text.length());
            }

            public void highlight(int position, int length) {
            }

            public void replace(int position, int length, String replacement) {
                text.replace(position, position + length, replacement);
            }
        };
        SpellControl control = SpellControl.getSpellControl(null);
        control.selectDictionary("en");
        // Cleared before checking because the flag is static and may have been left set by another
        // use.
        SpellControl.stopSpellChecking = false;
        assertEquals(4, control.check(source));
        // An empty replacement removes " the", so the 18 characters become 14.
        control.replace("", false);
        assertEquals("I saw the cat.", text.toString());
        try {
            SpellChecker.setIgnoreDuplicates(true);
            assertEquals("0", first("I saw the the cat."));
        } finally {
            SpellChecker.setIgnoreDuplicates(false);
        }
    }

    @Test
    public void corruptDictionaryRaisesSpellException() throws Exception {
        byte[] good;
        try (InputStream in = SpellChecker.class.getResourceAsStream("/resources/spell/en.tlx")) {
            good = in.readAllBytes();
        }
        // A fresh folder with a languages.properties that lists only en, passed to the
        // constructor, so each damaged en.tlx written here is the one read.
        File dir = Files.createTempDirectory(new File("target").toPath(), "dict").toFile();
        Files.write(new File(dir, "languages.properties").toPath(), "languages=en\n".getBytes());

        // Four kinds of damage: one middle byte flipped, the file cut to a third, the second byte
        // changed, and an empty file. Each must raise SpellException, not another error and not
        // acceptance.
        byte[] flipped = good.clone();
        flipped[good.length / 2] ^= 0x55;
        byte[] truncated = Arrays.copyOf(good, good.length / 3);
        byte[] badMagic = good.clone();
        badMagic[1] = 'X';
        for (byte[] damaged : new byte[][] { flipped, truncated, badMagic, new byte[0] }) {
            Files.write(new File(dir, "en.tlx").toPath(), damaged);
            try {
                new SpellChecker(dir.getPath()).selectDictionary("en");
                fail("damaged dictionary of " + damaged.length + " bytes accepted");
            } catch (SpellException expected) {
                // as the dialog reports it
            }
        }
        // Writing the intact bytes back shows that the folder setup itself works, so the failures
        // above come from the damage.
        Files.write(new File(dir, "en.tlx").toPath(), good);
        new SpellChecker(dir.getPath()).selectDictionary("en");
    }
}
