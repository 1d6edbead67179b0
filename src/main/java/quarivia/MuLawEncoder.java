/*
 * Turns one signed 16-bit sample into an 8-bit mu-law code. The magnitude is scaled down to 14
 * bits, clipped and biased, then ALawEncoder.segment places it in a segment, and the final XOR
 * mask folds in the sign.
 */
package quarivia;

/**
 * ITU G.711 mu-law encoding of a 16-bit linear sample.
 */
public class MuLawEncoder {
    static final int[] SEGMENT_END = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
    static final int BIAS = 0x84;
    static final int CLIP = 8159;

    public int encode(short sample) {
        int value = sample >> 2;
        int mask = 0xFF;
        if (value < 0) {
            value = -value;
            mask = 0x7F;
        }
        if (value > CLIP) value = CLIP;
        value += BIAS >> 2;
        int seg = ALawEncoder.segment(value, SEGMENT_END);
        if (seg >= 8) return 0x7F ^ mask;
        return ((seg << 4) | ((value >> (seg + 1)) & 0x0F)) ^ mask;
    }
}
