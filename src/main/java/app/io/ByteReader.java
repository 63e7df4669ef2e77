package app.io;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads big-endian ints, raw bytes and bit fields, most significant bit first, from data. Whole
 * ints and bytes start at position and ignore bits left in the bit buffer.
 */
public final class ByteReader {
    public byte[] data;
    public int position;
    /** Bits read from data but not yet returned: the low bitCount bits. */
    public int bitBuffer;
    public int bitCount;

    public int readInt() {
        int value = ByteBuffer.wrap(data, position, 4).getInt();
        position += 4;
        return value;
    }

    public byte[] readBytes(int count) {
        position += count;
        return Arrays.copyOfRange(data, position - count, position);
    }

    /** Returns the next count bits (at most 24) as an unsigned number. */
    public int readBits(int count) {
        while (bitCount < count) {
            bitBuffer = (bitBuffer << 8) | (data[position++] & 0xFF);
            bitCount += 8;
        }
        bitCount -= count;
        int value = bitBuffer >>> bitCount;
        bitBuffer &= (1 << bitCount) - 1;
        return value;
    }
}
