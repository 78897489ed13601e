package obnotor.engine;

import obnotor.util.CLOptions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Compiles a word list into the word-tree file that CompiledTLex reads.
 * <p>
 * Layout (integers big-endian):
 * <ul>
 * <li>Header, HEADER_SIZE bytes: MAGIC, major and minor version bytes, offset of the control
 * block (4 bytes), shortest compound part (4 bytes), CRC-32 of everything after the header
 * (4 bytes; 0 when not computed), zero padding.</li>
 * <li>Nodes, children before parents, so the root comes last. A node is: child count (1 byte),
 * the children's character codes in ascending order (1 byte each), a flag byte (word flags
 * shifted left by 2, plus pointer width - 1 in the low two bits), then one pointer per child of
 * that width. A pointer with low bit 0 is the distance back from the node to the child, shifted
 * left by 1; low bits 01 make the child a leaf whose word flags are the pointer shifted right by
 * 2; low bits 11 index the shared-node table with the pointer shifted right by 2.</li>
 * <li>Character table: count (4 bytes), then each character as 2 bytes; the n-th is code n.</li>
 * <li>Shared-node table: count (4 bytes), then each node offset as 4 bytes.</li>
 * <li>Control block: root node, character table and shared-node table offsets (4 bytes each).</li>
 * </ul>
 * Identical subtrees (common endings) are stored once. Command line:
 * <pre>java obnotor.engine.TLexWriter [-m compoundMin] [-c common.txt] [-p] wordlist.txt output.tlx</pre>
 * Word lists are UTF-8, one word per line. -c marks the words of a second list as common (they
 * are offered first among equally near suggestions). -p leaves out possessives ("word's") whose
 * base word is in the list, since the checker accepts those from the base word.
 */
public class TLexWriter {
    static final String USAGE = "TLexWriter [-m compoundMin] [-c commonlist] [-p] wordlist output";
    /** Header offset of the CRC-32 of everything after the header; 0 means none. */
    static final int CRC_OFFSET = 18;
    /** A node referred to this often goes into the shared-node table. */
    static final int SHARED_MIN_REFS = 4;
    /** Shared-table indexes stay within two-byte pointers. */
    static final int MAX_SHARED = 1 << 14;

    /** A node of the tree being built. */
    private static class Node {
        int flags;
        TreeMap<Byte, Node> kids = new TreeMap<Byte, Node>();
        int id = -1;
        int refs;
        int shared = -1;
        int offset;
    }

    public static void main(String[] args) throws IOException {
        CLOptions options = new CLOptions(args, USAGE);
        int compoundMin = 4;
        boolean dropPossessives = false;
        Collection<String> common = Collections.emptyList();
        while (options.more()) {
            if (options.withArg("-m")) {
                compoundMin = options.getIntArg();
            } else if (options.withArg("-c")) {
                common = new TreeSet<String>(readWords(new File(options.getArg())));
            } else if (options.withoutArg("-p")) {
                dropPossessives = true;
            } else {
                break;
            }
        }
        File input = new File(options.next());
        File output = new File(options.next());
        if (options.more()) {
            options.usage();
        }
        List<String> words = readWords(input);
        if (dropPossessives) {
            words = dropPossessives(words);
        }
        OutputStream out = new FileOutputStream(output);
        try {
            write(words, common, compoundMin, out);
        } finally {
            out.close();
        }
        System.err.println(words.size() + " words, " + output.length() + " bytes written to " + output);
    }

    /** The non-empty lines of a UTF-8 word list, trimmed. */
    static List<String> readWords(File file) throws IOException {
        List<String> words = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    words.add(line);
                }
            }
        } finally {
            in.close();
        }
        return words;
    }

    /** The words less every "x's" whose "x" is also a word. */
    static List<String> dropPossessives(List<String> words) {
        TreeSet<String> all = new TreeSet<String>(words);
        List<String> result = new ArrayList<String>();
        for (String w : words) {
            if (w.length() > 2 && w.endsWith("'s") && all.contains(w.substring(0, w.length() - 2))) {
                continue;
            }
            result.add(w);
        }
        return result;
    }

    /**
     * Writes words as a compiled word tree. A word that is all lower-case letters and at least
     * compoundMin long (compoundMin above 0) may be a part of a compound word; the words also in
     * common are flagged common.
     */
    public static void write(Collection<String> words, Collection<String> common, int compoundMin,
                             OutputStream out) throws IOException {
        TreeSet<String> sorted = new TreeSet<String>();
        TreeSet<Character> charSet = new TreeSet<Character>();
        for (String w : words) {
            if (w.length() == 0) {
                continue;
            }
            sorted.add(w);
            for (int i = 0; i < w.length(); i++) {
                charSet.add(Character.valueOf(w.charAt(i)));
            }
        }
        if (charSet.size() > TLex.MAX_CHARS) {
            throw new IOException("too many distinct characters: " + charSet.size() + " (at most "
                                  + TLex.MAX_CHARS + ")");
        }
        char[] chars = new char[charSet.size()];
        Map<Character, Byte> codes = new HashMap<Character, Byte>();
        int n = 0;
        for (Character c : charSet) {
            chars[n] = c.charValue();
            codes.put(c, Byte.valueOf((byte) (n + 1)));
            n++;
        }

        Node root = new Node();
        for (String w : sorted) {
            Node node = root;
            for (int i = 0; i < w.length(); i++) {
                Byte code = codes.get(Character.valueOf(w.charAt(i)));
                Node kid = node.kids.get(code);
                if (kid == null) {
                    kid = new Node();
                    node.kids.put(code, kid);
                }
                node = kid;
            }
            node.flags |= TLex.WORD;
            if (compoundMin > 0 && w.length() >= compoundMin && isLowerCaseWord(w)) {
                node.flags |= TLex.COMPOUND_PART;
            }
            if (common.contains(w)) {
                node.flags |= TLex.COMMON;
            }
        }

        root = share(root, new HashMap<String, Node>());
        List<Node> inner = new ArrayList<Node>();
        countRefs(root, new IdentityHashMap<Node, Node>(), inner);
        List<Node> shared = new ArrayList<Node>();
        for (Node node : inner) {
            if (node != root && node.refs >= SHARED_MIN_REFS) {
                shared.add(node);
            }
        }
        Collections.sort(shared, new Comparator<Node>() {
            public int compare(Node a, Node b) {
                return b.refs != a.refs ? b.refs - a.refs : a.id - b.id;
            }
        });
        if (shared.size() > MAX_SHARED) {
            shared = new ArrayList<Node>(shared.subList(0, MAX_SHARED));
        }
        for (int i = 0; i < shared.size(); i++) {
            shared.get(i).shared = i;
        }

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(new byte[CompiledTLex.HEADER_SIZE]);
        writeNode(root, image);
        int charsOffset = image.size();
        writeInt(image, chars.length, 4);
        for (char c : chars) {
            writeInt(image, c, 2);
        }
        int sharedOffset = image.size();
        writeInt(image, shared.size(), 4);
        for (Node node : shared) {
            writeInt(image, node.offset, 4);
        }
        int controlBlock = image.size();
        writeInt(image, root.offset, 4);
        writeInt(image, charsOffset, 4);
        writeInt(image, sharedOffset, 4);

        byte[] bytes = image.toByteArray();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(CompiledTLex.MAGIC);
        header.write(CompiledTLex.MAJOR_VERSION);
        header.write(CompiledTLex.MINOR_VERSION);
        writeInt(header, controlBlock, 4);
        writeInt(header, compoundMin, 4);
        CRC32 crc = new CRC32();
        crc.update(bytes, CompiledTLex.HEADER_SIZE, bytes.length - CompiledTLex.HEADER_SIZE);
        writeInt(header, (int) crc.getValue(), 4);
        byte[] head = header.toByteArray();
        System.arraycopy(head, 0, bytes, 0, head.length);
        out.write(bytes);
    }

    private static boolean isLowerCaseWord(String w) {
        for (int i = 0; i < w.length(); i++) {
            if (!Character.isLowerCase(w.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces every subtree by the first identical one met, so common endings are stored once.
     * Returns the node that stands for node.
     */
    private static Node share(Node node, Map<String, Node> known) {
        StringBuilder key = new StringBuilder();
        key.append(node.flags);
        for (Map.Entry<Byte, Node> e : node.kids.entrySet()) {
            Node kid = share(e.getValue(), known);
            e.setValue(kid);
            key.append(' ').append(e.getKey()).append(':').append(kid.id);
        }
        String k = key.toString();
        Node same = known.get(k);
        if (same != null) {
            return same;
        }
        node.id = known.size();
        known.put(k, node);
        return node;
    }

    /** Counts, for each inner node, the inner nodes that point to it; lists the inner nodes. */
    private static void countRefs(Node node, IdentityHashMap<Node, Node> seen, List<Node> inner) {
        if (seen.containsKey(node)) {
            return;
        }
        seen.put(node, node);
        inner.add(node);
        for (Node kid : node.kids.values()) {
            if (!kid.kids.isEmpty()) {
                kid.refs++;
                countRefs(kid, seen, inner);
            }
        }
    }

    /** Writes the children of node, then node itself, unless already written. */
    private static void writeNode(Node node, ByteArrayOutputStream image) throws IOException {
        if (node.offset > 0) {
            return;
        }
        for (Node kid : node.kids.values()) {
            if (!kid.kids.isEmpty()) {
                writeNode(kid, image);
            }
        }
        int offset = image.size();
        int count = node.kids.size();
        int[] pointers = new int[count];
        int max = 0;
        int i = 0;
        for (Node kid : node.kids.values()) {
            int p;
            if (kid.kids.isEmpty()) {
                p = (kid.flags << 2) | CompiledTLex.FAKE_CHILD;
            } else {
                p = (offset - kid.offset) << 1;
                if (kid.shared >= 0) {
                    int s = (kid.shared << 2) | CompiledTLex.FAKE_CHILD | CompiledTLex.SHARED_CHILD;
                    if (s < p) {
                        p = s;
                    }
                }
            }
            pointers[i++] = p;
            max = Math.max(max, p);
        }
        int width = max < 0x100 ? 1 : max < 0x10000 ? 2 : max < 0x1000000 ? 3 : 4;
        image.write(count);
        for (Byte code : node.kids.keySet()) {
            image.write(code.byteValue());
        }
        image.write((node.flags << 2) | (width - 1));
        for (int p : pointers) {
            writeInt(image, p, width);
        }
        node.offset = offset;
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int size) {
        for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
            out.write((value >>> shift) & 0xff);
        }
    }
}
