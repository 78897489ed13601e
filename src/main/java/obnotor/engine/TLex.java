package obnotor.engine;

import obnotor.util.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * A lexicon stored as a tree of characters. Each node has children keyed by a one-byte character
 * code; the flags of the node reached by spelling a word from the root tell whether it is a word.
 * Subclasses supply the storage (step, getFlags, newKEnum); this class maps characters to codes,
 * looks words up and searches for near words.
 */
public abstract class TLex {
    /** Flag: a word ends at this node. */
    static final int WORD = 1;
    /** Flag: the word may be one part of a compound word. */
    static final int COMPOUND_PART = 2;
    /** Flag: a common word, offered before rarer ones among equally near suggestions. */
    static final int COMMON = 4;
    /** Highest character code, so that every code is a positive byte. */
    static final int MAX_CHARS = 127;

    /**
     * Costs of the edits that turn a typed word into a dictionary word in near-word searches. A
     * left-out letter and two swapped letters, the commonest slips, cost less than a letter typed
     * in excess or a wrong letter; EDIT_COST is the dearest single edit.
     */
    static final int EDIT_COST = 4;
    static final int OMIT_COST = 3;
    static final int SWAP_COST = 3;

    Object location_;
    int rootNode_;
    /** Number of steps taken, for statistics. */
    int stepCnt_;
    /** Character of each code; code c is chars_[c - 1]. */
    char[] chars_ = new char[0];
    /** Code of each character, 0 for characters not in the lexicon. */
    byte[] codes_ = new byte[65536];

    /**
     * @param location where the lexicon comes from (a file or resource name), for messages
     */
    public TLex(Object location) {
        location_ = location;
    }

    /** Shortest part a compound word may be made of. */
    abstract int getCompoundMin();

    /** The child of node for code ch, 0 for a leaf child, -1 if there is none. */
    abstract int step(int node, byte ch);

    /** The word flags of node, or -1 if no word ends there. */
    abstract int getFlags(int node);

    /** An enumeration of the children of node. */
    abstract KEnum newKEnum(int node);

    /**
     * Enumerates the children of a node in code order. next() must be called before the first
     * child is read.
     */
    interface KEnum {
        boolean next();

        /** The current child: a node, or 0 for a leaf whose flags getFlags(0) gives next. */
        int getCurrentNode();

        byte getCurrentChar();
    }

    /** True when flags mark a word end. */
    boolean actualWord(int flags) {
        return flags >= 0 && (flags & WORD) != 0;
    }

    /**
     * Reads the character table at the reader's position: a 4-byte count followed by that many
     * 2-byte UTF-16 characters; the n-th character (from 1) gets code n.
     */
    void load(DataReader reader) throws IOException, SpellException {
        int count = reader.getInt();
        if (count < 0 || count > MAX_CHARS) {
            throw new SpellException("bad character table in " + location_ + ": " + count + " characters");
        }
        chars_ = new char[count];
        codes_ = new byte[65536];
        for (int i = 0; i < count; i++) {
            char c = (char) reader.getInt(2);
            if (c == 0 || codes_[c] != 0) {
                throw new SpellException("bad character table in " + location_);
            }
            chars_[i] = c;
            codes_[c] = (byte) (i + 1);
        }
    }

    /** The code of c, 0 when the lexicon has no word with c. */
    byte code(char c) {
        return codes_[c];
    }

    /** The character of a code. */
    char charOf(byte code) {
        return chars_[code - 1];
    }

    /** The flags of word, exactly as spelt, or -1 when it is not a word. */
    int lookup(String word) {
        if (word.length() == 0) {
            return -1;
        }
        int node = rootNode_;
        for (int i = 0; i < word.length(); i++) {
            if (node <= 0) {
                return -1;
            }
            byte b = code(word.charAt(i));
            if (b == 0) {
                return -1;
            }
            node = step(node, b);
            if (node < 0) {
                return -1;
            }
        }
        return getFlags(node);
    }

    /**
     * Finds the words within maxCost of word (weighted edit distance, see cost) and puts each
     * with its cost into found, keeping the lower cost of a word found twice. Letters that differ
     * only in case cost nothing, so maxCost 0 finds the spellings of word in other cases.
     */
    void searchNear(String word, int maxCost, Map<String, Integer> found) {
        int[] row = new int[word.length() + 1];
        for (int j = 0; j < row.length; j++) {
            row[j] = j * EDIT_COST;
        }
        if (rootNode_ > 0) {
            searchNear(rootNode_, new StringBuilder(), word, null, row, (char) 0, maxCost, found);
        }
    }

    private void searchNear(int node, StringBuilder prefix, String word, int[] prev2, int[] prev,
                            char prevCh, int maxCost, Map<String, Integer> found) {
        KEnum kids = newKEnum(node);
        while (kids.next()) {
            char ch = charOf(kids.getCurrentChar());
            int kid = kids.getCurrentNode();
            // A leaf's flags are kept only until the next step, so they are read at once.
            int flags = getFlags(kid);
            int[] row = nextRow(prev2, prev, prevCh, ch, word);
            prefix.append(ch);
            int cost = row[word.length()];
            if (actualWord(flags) && cost <= maxCost) {
                String w = prefix.toString();
                Integer old = found.get(w);
                if (old == null || old.intValue() > cost) {
                    found.put(w, Integer.valueOf(cost));
                }
            }
            // A swap can lower the cost by one below the row minimum, hence the slack.
            if (kid > 0 && min(row) <= maxCost + SWAP_COST) {
                searchNear(kid, prefix, word, prev, row, ch, maxCost, found);
            }
            prefix.setLength(prefix.length() - 1);
        }
    }

    /**
     * Weighted edit distance from the typed word b to the dictionary word a: OMIT_COST per letter
     * of a missing from b, EDIT_COST per extra or wrong letter in b, SWAP_COST per swap of
     * neighbours, nothing for a difference of case only.
     */
    static int cost(String a, String b) {
        int[] prev2 = null;
        int[] prev = new int[b.length() + 1];
        for (int j = 0; j < prev.length; j++) {
            prev[j] = j * EDIT_COST;
        }
        char prevCh = 0;
        for (int i = 0; i < a.length(); i++) {
            int[] row = nextRow(prev2, prev, prevCh, a.charAt(i), b);
            prev2 = prev;
            prev = row;
            prevCh = a.charAt(i);
        }
        return prev[b.length()];
    }

    /** One row of the distance table: ch appended to the candidate that gave prev. */
    static int[] nextRow(int[] prev2, int[] prev, char prevCh, char ch, String word) {
        int n = word.length();
        int[] row = new int[n + 1];
        row[0] = prev[0] + OMIT_COST;
        for (int j = 1; j <= n; j++) {
            char wc = word.charAt(j - 1);
            int v = prev[j - 1] + (same(ch, wc) ? 0 : EDIT_COST);
            v = Math.min(v, prev[j] + OMIT_COST);
            v = Math.min(v, row[j - 1] + EDIT_COST);
            if (prev2 != null && j > 1 && same(ch, word.charAt(j - 2)) && same(prevCh, wc)) {
                v = Math.min(v, prev2[j - 2] + SWAP_COST);
            }
            row[j] = v;
        }
        return row;
    }

    static boolean same(char a, char b) {
        return a == b || Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    private static int min(int[] row) {
        int m = row[0];
        for (int j = 1; j < row.length; j++) {
            m = Math.min(m, row[j]);
        }
        return m;
    }

    /**
     * Walks every node once and checks that it lies inside an image of size bytes, that its
     * codes are known and ascending and that every leaf is a word. Any damage, including a read
     * outside the image, raises SpellException.
     */
    void verify(int size) throws SpellException {
        try {
            if (rootNode_ <= 0 || rootNode_ >= size) {
                throw new SpellException("bad root node " + rootNode_);
            }
            BitSet seen = new BitSet(size);
            List<Integer> stack = new ArrayList<Integer>();
            stack.add(Integer.valueOf(rootNode_));
            while (!stack.isEmpty()) {
                int node = stack.remove(stack.size() - 1).intValue();
                if (seen.get(node)) {
                    continue;
                }
                seen.set(node);
                getFlags(node);
                KEnum kids = newKEnum(node);
                int last = 0;
                while (kids.next()) {
                    int ch = kids.getCurrentChar();
                    if (ch <= last || ch > chars_.length) {
                        throw new SpellException("bad character code " + ch + " at node " + node);
                    }
                    last = ch;
                    int kid = kids.getCurrentNode();
                    if (kid == 0) {
                        if (!actualWord(getFlags(0))) {
                            throw new SpellException("leaf without a word at node " + node);
                        }
                    } else if (kid < 0 || kid >= size) {
                        throw new SpellException("bad child " + kid + " at node " + node);
                    } else {
                        stack.add(Integer.valueOf(kid));
                    }
                }
            }
        } catch (RuntimeException e) {
            SpellException se = new SpellException("damaged dictionary " + location_ + ": " + e);
            se.initCause(e);
            throw se;
        }
    }

    public String toString() {
        return String.valueOf(location_);
    }
}
