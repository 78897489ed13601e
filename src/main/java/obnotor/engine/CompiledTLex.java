/*
 * Reads a compiled lexicon trie from a binary image through a DataReader, after checking the
 * header's magic bytes and version, then loads a control block that locates the root node, a
 * character table read by the superclass, and a shared-suffix table. Nodes are byte offsets into
 * the image, and step and KEnum decode child pointers the same way. A clear low bit means a back
 * offset from the parent. A set low bit plus the shared bit means an index into sharedSuffixes_.
 * Otherwise the child is a leaf: its flags are kept in curNodeFlags_ and node 0 is returned.
 * getFlags(0) reads that kept value, so it depends on the most recent step or enumeration.
 */
package obnotor.engine;

import obnotor.util.DataReader;

import java.io.IOException;

public class CompiledTLex extends TLex {
    public CompiledTLex(Object location) {
        super(location);
    }

    public CompiledTLex setReader(DataReader reader) throws IOException, SpellException {
        reader_ = reader;
        // A null reader still replaces reader_ and makes the method return null without reading
        // anything.
        if (reader_ == null) {
            return null;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (reader.getByte() != MAGIC[i]) {
                throw new SpellException("bad magic number");
            }
        }
        int major = reader.getByte();
        int minor = reader.getByte();
        // The version is compared as major*100+minor: against 1.3 (103), a file marked 1.4 (104)
        // is rejected, while 1.2 (102) is accepted.
        if (major * 100 + minor > MAJOR_VERSION * 100 + MINOR_VERSION) {
            throw new SpellException("version " + major + "." + minor + " not supported");
        }
        int controlBlock = reader.getInt();
        compoundMin_ = reader.getInt();
        load(controlBlock);
        return this;
    }

    static final int HEADER_SIZE = 256;
    static final byte[] MAGIC = { (byte) 0xa0, 'A', 'Z', 'c', 'h', 'e', 'c', 'k' };
    static final byte MAJOR_VERSION = 1;
    static final byte MINOR_VERSION = 3;
    DataReader reader_;
    int compoundMin_ = 0;

    int curNodeFlags_;
    int[] sharedSuffixes_;

    static final int FAKE_CHILD = 1;
    static final int SHARED_CHILD = 2;

    @Override
    int getCompoundMin() {
        return compoundMin_;
    }

    @Override
    int step(int node, byte ch) {
        // Node 0 is the leaf sentinel and negative values mean no match, so neither has a record
        // to seek to.
        if (node <= 0) {
            throw new RuntimeException("bad node " + node);
        }
        ++stepCnt_;
        reader_.seek(node);
        byte kidCnt = reader_.getByte();
        int kidRank = reader_.sortedArrayFind(ch, kidCnt);
        if (kidRank < 0) {
            return -1;
        }
        byte flags = reader_.getByte();
        // The low two bits of flags give a pointer width of 1 to 4 bytes; for example, flags 2
        // means 3-byte pointers, so child rank 4 skips 12 bytes.
        int ptrSize = (flags & 3) + 1;
        reader_.skip(kidRank * ptrSize);
        int kid = reader_.getInt(ptrSize);
        if ((kid & FAKE_CHILD) == 0) {
            // For example, kid 40 has a clear low bit, so the child is node - 20.
            return node - (kid >> 1);
        }
        if ((kid & SHARED_CHILD) != 0) {
            // Shifting by 2 drops both tag bits, leaving the table index.
            return sharedSuffixes_[kid >> 2];
        }
        curNodeFlags_ = kid >> 2;
        return 0;
    }

    @Override
    int getFlags(int node) {
        if (node < 0) {
            return -1;
        }
        int flags;
        if (node > 0) {
            reader_.seek(node);
            int cnt = reader_.getByte();
            if (cnt > 0) {
                reader_.skip(cnt);
            }
            // A node record holds a count, that many characters, then a flags byte whose low two
            // bits are the pointer width and whose upper bits are word flags.
            flags = reader_.getByte() >> 2;
        } else {
            flags = curNodeFlags_;
        }
        // Non-word flag values are reported as -1, the same as a failed lookup.
        return actualWord(flags) ? flags : -1;
    }

    @Override
    TLex.KEnum newKEnum(int node) {
        return new KEnum(node);
    }

    class KEnum implements TLex.KEnum {
        int node_;
        int kidCnt_;
        int kidPtr_;
        byte[] chars_;
        int[] kids_;

        public KEnum(int node) {
            DataReader reader_ = CompiledTLex.this.reader_;
            node_ = node;
            reader_.seek(node);
            kidCnt_ = CompiledTLex.this.reader_.getByte();
            chars_ = CompiledTLex.this.reader_.getBytes(kidCnt_);
            int byteSize = (CompiledTLex.this.reader_.getByte() & 3) + 1;
            kids_ = CompiledTLex.this.reader_.getIntArray(kidCnt_, byteSize);
            // Starting before the first child means next() must be called before getCurrentNode or
            // getCurrentChar.
            kidPtr_ = -1;
        }

        @Override
        public boolean next() {
            return ++kidPtr_ < kidCnt_;
        }

        @Override
        public int getCurrentNode() {
            int kid = kids_[kidPtr_];
            if ((kid & FAKE_CHILD) == 0) {
                return node_ - (kid >> 1);
            }
            if ((kid & SHARED_CHILD) != 0) {
                return sharedSuffixes_[kid >> 2];
            }
            // A leaf child overwrites the outer lexicon's shared curNodeFlags_, so interleaved
            // steps and enumerations replace each other's leaf flags.
            CompiledTLex.this.curNodeFlags_ = kid >> 2;
            return 0;
        }

        @Override
        public byte getCurrentChar() {
            return chars_[kidPtr_];
        }
    }

    void load(int controlOffset) throws IOException, SpellException {
        reader_.seek(controlOffset);
        // The control block holds three 4-byte ints in this order: root, character-table offset
        // and shared-suffix offset.
        rootNode_ = reader_.getInt();
        int charsOffset = reader_.getInt();
        int sharedSuffixesOffset = reader_.getInt();
        reader_.seek(charsOffset);
        super.load(reader_);
        // Seeking here again lets super.load leave the reader anywhere.
        reader_.seek(sharedSuffixesOffset);
        int sharedCount = reader_.getInt();
        sharedSuffixes_ = new int[sharedCount];
        for (int i = 0; i < sharedCount; i++) {
            sharedSuffixes_[i] = reader_.getInt(4);
        }
    }
}
