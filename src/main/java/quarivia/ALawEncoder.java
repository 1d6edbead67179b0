/*
 * Compresses a signed 16-bit sample into an 8-bit A-law code: the magnitude picks a segment from
 * SEGMENT_END, four bits within that segment follow, and a mask that depends on the sign is XORed
 * over the result.
 */
package quarivia;

/**
 * ITU G.711 A-law encoding of a 16-bit linear sample.
 */
public class ALawEncoder {
    static final int[] SEGMENT_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /** The segment of a magnitude: the first end it does not pass, 8 when it passes them all. */
    static int segment(int value, int[] ends) {
        int seg = 0;
        while (seg < ends.length && value > ends[seg]) seg++;
        return seg;
    }

    public int encode(short sample) {
        int value = sample >> 3;
        int mask = 0xD5;
        if (value < 0) {
            mask = 0x55;
            value = -value - 1;
        }
        int seg = segment(value, SEGMENT_END);
        if (seg >= 8) return 0x7F ^ mask;
        int code = seg << 4;
        // Example: sample 1000 gives value 125, which is segment 2. The code is then 32 | ((125 >>
        // 2) & 0x0F) = 47, and 47 ^ 0xD5 = 0xFA.
        code |= (seg < 2 ? value >> 1 : value >> seg) & 0x0F;
        return code ^ mask;
    }
}
