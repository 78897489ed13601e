package obnotor.ui;

import obnotor.engine.CharChecker;

/**
 * Text fed to SpellControl chunk by chunk. Offsets given to highlight and replace are relative to
 * the chunk last returned by getText.
 */
public interface TextSource
{
    /**
     * The next chunk to check, starting at the current selection end, or null when there is
     * nothing left. The checker tells where words start and end, so a chunk never ends mid-word.
     */
    obnotor.util.CharSequence getText(CharChecker checker);

    /** Selects length characters at position of the current chunk. */
    void highlight(int position, int length);

    /** Replaces length characters at position of the current chunk with replacement. */
    void replace(int position, int length, String replacement);
}
