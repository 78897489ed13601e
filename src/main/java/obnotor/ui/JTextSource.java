/*
 * Exposes a JTextComponent to the spell checker as a series of text chunks and maps checker
 * offsets back into the document. getText starts at the selection end, skips elements carrying a
 * "mark-up" attribute, moves the start back to the beginning of the word there and returns at most
 * 5000 characters, recording the chunk's document offset in currentStart_. highlight and replace
 * add that offset to chunk-relative positions, so they refer to the chunk returned last; replace
 * sets busy_ around its edit for subclasses that listen to the document.
 */
package obnotor.ui;

import obnotor.engine.CharChecker;
import obnotor.util.StringCharSeq;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;

public class JTextSource implements TextSource
{
    public JTextSource(JTextComponent source)
    {
        source_ = source;
    }

    /**
     * Returns null when no checkable element lies at or after the selection end, or on a bad
     * location.
     */
    public obnotor.util.CharSequence getText(CharChecker checker)
    {
        if (checker == null)
            throw new IllegalArgumentException("no spell-checker");
        try
        {
            int pos = source_.getSelectionEnd();
            AbstractDocument doc = (AbstractDocument)source_.getDocument();
            int min = 0;
            int max = doc.getLength();
            Element element = checkableElement(pos, true);
            if (element == null)
                return null;
            min = element.getStartOffset();
            max = element.getEndOffset();

            // Looks back at most 30 characters, never before the element's start, for the start of
            // the current word.
            final int wordWrap = 30;
            int stop = pos - wordWrap;
            int start = pos;
            if (stop < min)
                stop = min;
            if (stop < pos)
            {
                String prelude = source_.getText(stop, pos + 1 - stop);
                // prelude covers stop through pos inclusive, so index start - stop is pos. Example
                // with letters as word characters: for "hello world" and pos 8, when the test
                // holds the walk passes 'r', 'o' and 'w', stops on the space at 5, and start
                // becomes 6.
                if (checker.isWordEnd(prelude.charAt(start - stop))
                    || !checker.isWordEnd(prelude.charAt(start - 1 - stop)))
                {
                    while (start >= stop
                           && checker.isWordChar(prelude.charAt(start - stop)))
                        --start;
                    ++start;
                }
            }
            if (start < min)
                start = min;

            final int maxLength = 5000;
            int end = start + maxLength;
            if (end > max)
                end = max;

            // Kept so highlight and replace can turn chunk offsets into document offsets.
            currentStart_ = start;

            String text = source_.getText(start, end - start);
            int length = text.length();
            // When the chunk was cut at 5000 characters, trailing word characters are left out of
            // the reported length so no word is split across chunks.
            if (end < max)
                while (checker.isWordChar(text.charAt(length-1)))
                    --length;

            return new StringCharSeq(text, length);
        }catch (BadLocationException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    protected boolean spellCheckable(Element element)
    {
        Object mu = ((AbstractDocument.AbstractElement)element).getAttribute("mark-up");
        return mu == null;
    }

    public void highlight(int position, int length)
    {
        source_.select(currentStart_ + position,
                       currentStart_ + position + length);
    }

    public void replace(int position, int length,
                        String replacement)
    {
        highlight(position, length);
        // Marks the edit as self-made while the document changes, and clears the mark afterwards.
        busy_ = true;
        source_.replaceSelection(replacement);
        busy_ = false;
    }

    /**
     * Finds the first element at or after pos, or before it when forward is false, that
     * spellCheckable accepts, moving one element at a time; returns null when the document bounds
     * are reached.
     */
    Element checkableElement(int pos, boolean forward)
    {
        AbstractDocument doc = (AbstractDocument)source_.getDocument();
        int min = 0;
        int max = doc.getLength();
        Element element = null;

        if (pos >= max)
            return null;

        for (;;)
        {
            try {
                // Falls back to paragraph elements when the document is not a StyledDocument or
                // the lookup fails.
                element = ((StyledDocument)doc).getCharacterElement(pos);
            }catch (Exception e1)
            {
                try {
                    element = doc.getParagraphElement(pos);
                }catch (Exception e2){ e2.printStackTrace(); }
            }

            if (element.getStartOffset() >= max)
                return null;

            if (spellCheckable(element))
                return element;

            if (forward)
            {
                pos = element.getEndOffset();
                if (pos >= max)
                    return null;
            }else
            {
                pos = element.getStartOffset() - 1;
                if (pos <= 0)
                    return null;
            }
        }
    }

    protected JTextComponent source_;
    protected int currentStart_;
    protected boolean busy_ = false;
}
