/*
 * Drives a SpellChecker over a TextSource and applies the user's choices, with one shared instance
 * per dictionary path. check repeatedly fetches a chunk from the source, runs the checker on it,
 * applies automatic replacements and moves past clean chunks, until a word needs the user or the
 * text runs out. failingWord, getSuggestions, replace, add and ignoreAll then act on the word
 * where check last stopped, and stop saves the personal dictionaries.
 */
package obnotor.ui;

import obnotor.engine.SpellChecker;
import obnotor.engine.SpellException;
import obnotor.engine.Suggestions;

import com.yahoo.sitebuilder.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpellControl extends SpellChecker
{
    /**
     * Global switch read by check; when true check returns 0 without reading any text.
     */
    public static boolean stopSpellChecking = false;

    /**
     * Later calls with the same dictPath get the same instance, so its language and learned words
     * are shared.
     */
    public static SpellControl getSpellControl(String dictPath) throws IOException
    {
        SpellControl result = (SpellControl)instances.get(dictPath);
        if (result == null)
        {
            result = new SpellControl(dictPath);
            instances.put(dictPath, result);
        }
        return result;
    }

    /**
     *  Check next whole word from source_.
     */
    public int check(TextSource source) throws SpellException
    {
        // One-element arrays carry results out of the anonymous Runnable, which can only capture
        // final locals; -1 means keep going.
        final int[] result              = { -1 };
        source_                         = source;
        suggestions_                    = null;
        final SpellException[] exception = { null };

        do
        {
            Util.invokeAndWait(new Runnable() {
                    public void run()
                    {
                        try
                        {
                            if (stopSpellChecking)
                            {
                                result[0] = 0;
                                return;
                            }
                            try 
                            {
                                // A source that is not ready counts as having no text left.
                                input_ = source_.getText(getCharChecker());
                            }catch (SpellDataNotReadyException e) { input_ = null; }

                            if (input_ == null)
                            {
                                failingWord_ = null;
                                result[0] = 0;
                                return;
                            }

                            setInput(input_);
                            lastEvent_ = checkNext();
                            if (lastEvent_ == 0)
                            {
                                // A clean chunk: selecting the empty range at its end moves the
                                // source's selection there, so the next getText starts after it;
                                // result stays -1 and the loop fetches the next chunk.
                                source_.highlight(input_.length(), 0);
                                return;
                            }

                            failingWord_ = getWord();

                            // Event 1 is replaced with getReplacement and the loop goes on past
                            // the replaced text; any other nonzero event is selected and returned
                            // to the caller.
                            if (lastEvent_ == 1)
                                source_.replace(getPosition(), failingWord_.length(),
                                                getReplacement(failingWord_));
                            else
                            {
                                source_.highlight(getPosition(),
                                                  failingWord_.length());
                                result[0] = lastEvent_;
                            }
                        }catch (SpellException e)
                        {
                            exception[0] = e;
                        }
                    }
                    });

            // A SpellException caught inside the Runnable is rethrown to check's caller.
            if (exception[0] != null)
                throw exception[0];

        }
        while (result[0] == -1);

        return result[0];
    }

    public String failingWord()
    {
        return failingWord_;
    }

    public Suggestions getSuggestions() throws SpellException
    {
        // Cached for the current word; check resets the cache to null.
        if (suggestions_ == null)
            suggestions_ = super.getSuggestions();
        return suggestions_;
    }

    public void replace(String replacement, boolean always) throws SpellException
    { 
        if (failingWord_ == null)
            return;

        // Chunk-relative position from the checker; the source adds its chunk offset.
        int replPos = getPosition();
        int replSize = failingWord_.length();

        // An empty replacement deletes the word and is allowed only for event 4; a whitespace
        // character just before the word is deleted too. Example: input "a b b" with the failing
        // "b" at position 4, length 1: inputChar(3) is a space, so the range becomes position 3,
        // length 2.
        if (replacement.length() == 0)
        {
            if (lastEvent_ != 4)
                return;

            if (Character.isWhitespace(inputChar(replPos-1)))
            {
                --replPos;
                ++replSize;
            }
        }

        if (replacement.length() > 0)
        {
            final int MAX_RANK = 2;

            // With always the pair is learned as an automatic replacement; otherwise it is learned
            // as a suggestion only when suggestions were fetched and contain does not report the
            // replacement within rank 2.
            if (always)
                learnAutoReplacement(failingWord_, replacement, "<temporary>");
            else if (suggestions_ != null
                     && !suggestions_.contain(replacement, MAX_RANK))
                learnSuggestion(failingWord_, replacement, "<temporary>");
        }

        source_.replace(replPos, replSize, replacement);
    }

    public void add(String word) throws SpellException
    {
        // Goes into the "<personal>" dictionary, which stop saves; ignoreAll uses "<temporary>"
        // instead.
        learnWord(word, "<personal>");
    }

    public void ignoreAll(String word) throws SpellException
    {
        learnWord(word, "<temporary>");
    }

    public void stop()
    {
        try {
            savePersonalDictionaries();
        }catch (IOException e)
        {
            // Save failures are printed, not thrown.
            System.err.println("OOPS: " + e.getMessage());
        }
    }

    private SpellControl(String dictPath) throws IOException
    {
        super(dictPath);
    }

    private char inputChar(int pos)
    {
        // Returns char 0 outside input_, so a word at position 0 has no whitespace before it to
        // delete.
        return pos >= 0 && pos < input_.length() ? input_.charAt(pos) : 0;
    }

    TextSource                  source_;
    obnotor.util.CharSequence   input_;
    /**
     * Event code from the last checkNext in check; replace reads it.
     */
    int                         lastEvent_;

    String                      failingWord_ = null;
    Suggestions                 suggestions_;
    private static Map<String, SpellControl> instances = new HashMap<String, SpellControl>();
}
