/*
 * Reads and writes 16-bit samples at an offset of a byte array, in either byte order.
 */
package quarivia;

/**
 * 16-bit samples to and from bytes, big-endian when the flag is true, else little-endian.
 */
public class ByteConverter {

    public static short bytesToShort(byte[] data, int offset, boolean bigEndian) {
        if (bigEndian) {
            return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
        }
        // The low byte is masked with 0xff so its sign does not spread. For example, little-endian
        // {0x34, 0x12} gives 0x1234.
        return (short) ((data[offset + 1] << 8) | (data[offset] & 0xff));
    }

    public static void shortToBytes(short value, byte[] data, int offset, boolean bigEndian) {
        byte high = (byte) (value >> 8);
        byte low = (byte) value;
        data[offset] = bigEndian ? high : low;
        data[offset + 1] = bigEndian ? low : high;
    }
}
