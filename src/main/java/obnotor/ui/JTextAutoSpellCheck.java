/*
 * Keeps misspelled words in a Swing text component underlined with a red wavy line while the user
 * types. The constructor registers the instance as the document's listener and under a client
 * property. Each edit either starts a 250 ms one-shot timer or, for changes longer than one
 * character, rechecks at once; both paths end in checkText, which rechecks the
 * whitespace-delimited word around the caret. checkText drops and recreates highlight tags in the
 * shared hilights vector, and SpellHiliter paints them but hides the one under the caret while the
 * ignore/changed flags show the user is still editing it. stopChecking finds the instance through
 * the client property to detach it.
 */
package obnotor.ui;

import obnotor.engine.SpellException;
import obnotor.util.StringCharSeq;

import com.yahoo.sitebuilder.Util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

public class JTextAutoSpellCheck
    extends JTextSource implements DocumentListener
{
    /**
     * Set by each edit so that the caret update caused by that same edit is skipped; the caret
     * listener clears this flag instead of clearing changed.
     */
    private boolean ignore;
    /**
     * True from an edit until the caret next moves on its own; while true the painter hides the
     * underline of the word holding the caret, so a word being typed is not flagged midway.
     */
    private boolean changed;

    /**
     * Fires once, 250 ms after being started, to recheck around the caret; the constructor turns
     * off repeating.
     */
    private Timer autoSpellCheckTimer = new Timer(250, new ActionListener() { public void actionPerformed(ActionEvent e) {
        checkAround(); } });

    /**
     * Create a spell checker for the specified component.
     * Note that only one of these may exist for each component.
     * 
     */
    public JTextAutoSpellCheck(
        JTextComponent textComponent, SpellControl checker, String dictionary, boolean checkAllImmediately)
        throws IOException, SpellException
    {
        super(textComponent);
        this.checker = checker;
        this.dictionary = dictionary;
        textComponent.getDocument().addDocumentListener(this);
        textComponent.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    if (ignore)
                        ignore = false;
                    else
                        changed = false;
                }
            });
        // Stored under PKEY so stopChecking can find this instance from the component alone; a
        // second checker on the same component would replace this entry.
        textComponent.putClientProperty(PKEY, this);
        // Otherwise nothing is underlined until the first edit.
        if (checkAllImmediately)
            checkAll();
	autoSpellCheckTimer.setRepeats(false);
    }

    /**
     * Stops any pending timer so no late recheck adds underlines, removes the document listener
     * and removes every underline drawn; prints a message when no checker is registered.
     */
    public static void stopChecking(JTextComponent textComponent)
    {
        JTextAutoSpellCheck checker = (JTextAutoSpellCheck)textComponent.getClientProperty(PKEY);
        if (checker != null)
        {
            checker.autoSpellCheckTimer.stop();
            textComponent.getDocument().removeDocumentListener(checker);
            checker.eraseHighlights();
        }
        else
            System.out.println("STOPCHECKING failed to find a spellchecker");
    }

    public void checkAll() throws IOException, SpellException
    { 
        try { checkText(); } catch (BadLocationException e) { Util.reportException(e); }
    }

    public void eraseHighlights()
    {
        // Walks backwards so removing from the vector does not shift the entries still to visit.
        for (int h = hilights.size(); --h >= 0 ;)
        {
            Highlighter.Highlight hi = (Highlighter.Highlight)hilights.get(h);
            source_.getHighlighter().removeHighlight(hi);
            hilights.remove(hi);
        }
    }

    private void update(DocumentEvent e)
    {
        // busy_ is set by JTextSource.replace, so edits made through replace do not trigger a
        // recheck.
        if (busy_)
            return;
        changed = true;
        ignore = true;
        // Changes longer than one character, such as a paste, are checked at once instead of
        // waiting for the timer.
        if (e.getLength() > 1) // pasting?
        {
            autoSpellCheckTimer.stop();
            checkAround();
        }else
            autoSpellCheckTimer.start();
    }

    public void insertUpdate(DocumentEvent e) { update(e); }
    public void removeUpdate(DocumentEvent e) { update(e); }
    /**
     * Attribute changes leave the text as it was, so nothing is rechecked.
     */
    public void changedUpdate(DocumentEvent e) { }

    void checkAround()
    {
        // Exceptions are reported rather than thrown because the caller is the timer or a document
        // event.
        try { checkText(true); }
        catch (Exception e) { Util.reportException(e); }
    }

    void checkText() throws IOException, BadLocationException, SpellException
    {
        checkText(false);
    }

    /**
     * With checkAround, checks only the run of non-whitespace around the caret plus the whitespace
     * character before it; otherwise the whole document. Checker positions are relative to text,
     * so wordStart is added back to get document offsets.
     */
    void checkText(boolean checkAround) throws IOException, BadLocationException, SpellException
    {
        String text = source_.getDocument().getText(0, source_.getDocument().getLength());
        int wordStart = 0;
        int wordEnd = 0;
        int selectionStart = source_.getSelectionStart();

        // If the caret lies past the end of the text, falls back to a full check with wordStart 0.
        if (checkAround && text.length() >= selectionStart)
        {
            wordStart = selectionStart;

            if (wordStart > 0)
                --wordStart;

            // Backs up to the whitespace before the word, or to 0; the length test keeps charAt in
            // range. Example: text "ab cd" with caret at 5: wordStart starts at 4, passes 'd' and
            // 'c', and stops on the space at 2.
            while (wordStart > 0
                   && (wordStart == text.length() || !Character.isWhitespace(text.charAt(wordStart))))
                --wordStart;

            // Same example: wordEnd 6 is clamped to 5, so text becomes " cd" and found words are
            // shifted by 2.
            wordEnd = selectionStart + 1;
            if (wordEnd > text.length())
                wordEnd = text.length();

            while (wordEnd < text.length() && !Character.isWhitespace(text.charAt(wordEnd)))
                ++wordEnd;

            text = text.substring(wordStart, wordEnd);
        }
        else
            checkAround = false;
        
        int start = 0;
        int end = text.length();


        Vector deletedHilights = new Vector(hilights.size());

        // A full check drops every highlight. A local check drops tags overlapping
        // wordStart..wordEnd, removes the rest too but keeps them aside, then adds them back below
        // at the same offsets, so hilights holds only live tags.
        for (int h = hilights.size(); --h >= 0 ;)
        {
            Highlighter.Highlight hi = (Highlighter.Highlight)hilights.get(h);
            if (!checkAround
                || checkAround && hi.getEndOffset()-1 >= wordStart && hi.getStartOffset() < wordEnd)
            {
                source_.getHighlighter().removeHighlight(hi);
                hilights.remove(hi);
            }else
            {
                source_.getHighlighter().removeHighlight(hi);
                hilights.remove(hi);
                deletedHilights.add(hi);
            }
        }

        if (checkAround)
            for (int i = 0; i < deletedHilights.size() ; ++i)
            {
                Highlighter.Highlight h = (Highlighter.Highlight)deletedHilights.get(i);
                hilights.add(source_.getHighlighter().addHighlight(h.getStartOffset(), h.getEndOffset(), hiPainter));
            }

        String currentDic = checker.getSelectedLanguage();
        try
        {
            if (dictionary != null)
                checker.setSelectedLanguage(dictionary);
            checker.setInput(new StringCharSeq(text));
            for (;;)
            {
                int err = checker.checkNext();
                if (err == 0)
                    break;

                int epos = wordStart + checker.getPosition();
                String eword = checker.getWord();
                // epos is a document offset; in a full check wordStart is 0.
                Highlighter.Highlight h = (Highlighter.Highlight)source_.getHighlighter().addHighlight(epos, epos+eword.length(), hiPainter);
                hilights.add(h);
            }
            checker.setInput(new StringCharSeq(text));
        } finally {
            // Restores the language in use before, even when checking throws, so a SpellControl
            // shared through getSpellControl keeps its caller's language.
            checker.setSelectedLanguage(currentDic);
        }
    }

        /**
         * A painter class to highlight the word that was mispelled.
         */
        static final Paint WAVY_PAINT;
        static
        {
            // A 4 by 3 red pattern that TexturePaint repeats across the underline strip to form
            // the wavy line.
            BufferedImage buffer = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
            Graphics g = buffer.getGraphics();
            g.setColor(Color.RED);
            g.drawLine(0, 0, 2, 2);
            g.drawLine(3, 1, 3, 1);
            WAVY_PAINT = new TexturePaint(buffer, new Rectangle(0, 0, buffer.getWidth(), buffer.getHeight()));
        }
        class SpellHiliter extends DefaultHighlighter.DefaultHighlightPainter
        {
            SpellHiliter()
            {
                super(Color.red);
            }
            
            /**
             * Paints nothing for the highlight containing offs0 when there is no selection, the
             * caret is after the highlight's start and not past its end, and changed is set.
             * Otherwise fills a 3-pixel strip with WAVY_PAINT starting 2 pixels above the bottom
             * of the range and returns the range's bounds.
             */
            public Shape paintLayer(Graphics gc, int offs0, int offs1, Shape bounds,
                                    JTextComponent c, View view)
            {
                int cursor = source_.getSelectionStart();
                for (int i = 0; i < hilights.size() ; ++i)
                {
                    Highlighter.Highlight h = (Highlighter.Highlight)hilights.get(i);
                    if (cursor == source_.getSelectionEnd()
                        && h.getStartOffset() < cursor
                        && h.getEndOffset() >= cursor
                        && h.getStartOffset() <= offs0
                        && h.getEndOffset() >= offs0
                        && changed)
                        return null;
                }
            
            try {
                Graphics2D g = (Graphics2D)gc;
                Shape shape = view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds);
                Rectangle r = (shape instanceof Rectangle) ?
                    (Rectangle)shape : shape.getBounds();
                g.translate(r.x, r.y + r.height-2);
                g.setPaint(WAVY_PAINT);
                g.fillRect(0, 0, r.width, 3);
                // Undoes the translation so later painting on gc is not shifted.
                g.translate(-r.x, -r.y-r.height+2);
                return r;
            }catch (BadLocationException e)
            {
                // Can't render 
            }
            // Reached when the range cannot be mapped to view coordinates.
            return null;
            }
        }
        
        DefaultHighlighter.DefaultHighlightPainter hiPainter  = new SpellHiliter();
        /**
         * Tags of the underlines this checker has added; checkText, eraseHighlights and paintLayer
         * all read or edit this vector alongside the highlighter.
         */
        Vector hilights = new Vector();

        SpellControl checker;
        /**
         * Language selected on checker only for the duration of each check; null keeps the
         * checker's current language.
         */
        String       dictionary;
        Object       hiliTag;

        private final static String PKEY = "=auto=spell=checker=";
}
