/**
 * Reads bit fields and little-endian numbers from resource bytes.
 */
public final class DataUtil {

    /**
     * Reads count bits, most significant first, starting at bitOffset; each element of data holds
     * one byte 0..255, and bit 0 is the 0x80 bit of data[0].
     */
    public static int readBits(int count, short[] data, int bitOffset) {
        int result = 0;
        for (int bit = bitOffset; bit < bitOffset + count; ++bit) {
            // bit >> 3 picks the element and 7 - (bit & 7) picks the bit inside it. data {0xA0}
            // with count 3 and offset 0 gives binary 101, which is 5.
            result = result << 1 | (data[bit >> 3] >> (7 - (bit & 7)) & 1);
        }
        return result;
    }

    /**
     * Reads 4 bytes from offset, big-endian when bigEndian is true and little-endian otherwise.
     */
    public static int readInt(byte[] data, int offset, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            // Each byte is shifted by a multiple of 8. Big-endian bytes 00 00 01 02 give 258.
            value |= (data[offset + i] & 255) << ((bigEndian ? 3 - i : i) << 3);
        }
        return value;
    }

    /**
     * Reads a signed 16-bit little-endian value from offset.
     */
    public static short readShort(byte[] data, int offset) {
        // Only the final short cast makes the value signed, so bytes FE FF give -2.
        return (short)((data[offset] & 255) | (data[offset + 1] & 255) << 8);
    }
}
