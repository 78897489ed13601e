package obnotor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Random-access reader over a byte image held in memory, with a current position. Multi-byte
 * integers are big-endian; those narrower than 4 bytes are unsigned. Reading or seeking outside
 * the image throws IndexOutOfBoundsException, so a damaged file fails loudly instead of being
 * read as garbage.
 */
public class DataReader {
    byte[] data_;
    int pos_;

    public DataReader(byte[] data) {
        data_ = data;
        pos_ = 0;
    }

    /** Reads the whole stream into memory; the stream is left open. */
    public DataReader(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        data_ = out.toByteArray();
        pos_ = 0;
    }

    /** Size of the image in bytes. */
    public int length() {
        return data_.length;
    }

    public void seek(int pos) {
        if (pos < 0 || pos > data_.length) {
            throw new IndexOutOfBoundsException("seek to " + pos + " outside 0.." + data_.length);
        }
        pos_ = pos;
    }

    public void skip(int n) {
        seek(pos_ + n);
    }

    /** One signed byte. */
    public byte getByte() {
        need(1);
        return data_[pos_++];
    }

    /** The next n bytes. */
    public byte[] getBytes(int n) {
        if (n < 0) {
            throw new IndexOutOfBoundsException("negative byte count " + n);
        }
        need(n);
        byte[] result = new byte[n];
        System.arraycopy(data_, pos_, result, 0, n);
        pos_ += n;
        return result;
    }

    /** A 4-byte big-endian int. */
    public int getInt() {
        return getInt(4);
    }

    /**
     * A big-endian integer of size bytes, 1 to 4. Below 4 bytes the value is unsigned, so 0xff
     * read with size 1 is 255.
     */
    public int getInt(int size) {
        if (size < 1 || size > 4) {
            throw new IllegalArgumentException("integer size " + size);
        }
        need(size);
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (data_[pos_++] & 0xff);
        }
        return value;
    }

    /** count integers of size bytes each, as getInt(size) reads them. */
    public int[] getIntArray(int count, int size) {
        if (count < 0) {
            throw new IndexOutOfBoundsException("negative count " + count);
        }
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = getInt(size);
        }
        return result;
    }

    /**
     * Binary search of key in the next count bytes, which must be sorted in ascending (signed)
     * order. Returns the index of key, or -1 when it is absent. Either way the position is left
     * just after the count bytes.
     */
    public int sortedArrayFind(byte key, byte count) {
        if (count < 0) {
            throw new IndexOutOfBoundsException("negative count " + count);
        }
        need(count);
        int base = pos_;
        int lo = 0;
        int hi = count - 1;
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            byte b = data_[base + mid];
            if (b < key) {
                lo = mid + 1;
            } else if (b > key) {
                hi = mid - 1;
            } else {
                found = mid;
                break;
            }
        }
        pos_ = base + count;
        return found;
    }

    private void need(int n) {
        if (pos_ + n > data_.length) {
            throw new IndexOutOfBoundsException("read of " + n + " bytes at " + pos_
                                                + " past the end " + data_.length);
        }
    }
}
