/*
 * Checks the byte-mapping output streams. TableEncodingOutputStream turns each 16-bit sample into
 * one G.711 code with its bits reversed, and ByteMapOutputStream reverses the bits of every byte.
 * reversed builds the expected bytes from ordinary codes.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class EncodingStreamTest {
    /** 0, 1000, -1000 and full scale, each low byte first. */
    static final byte[] SAMPLES = {0, 0, (byte) 0xE8, 0x03, 0x18, (byte) 0xFC, (byte) 0xFF, 0x7F};

    static byte[] encode(boolean aLaw) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TableEncodingOutputStream(out, aLaw).write(SAMPLES, 0, SAMPLES.length + 1);
        return out.toByteArray();
    }

    static byte[] reversed(int... codes) {
        byte[] bytes = new byte[codes.length];
        // Integer.reverse moves bit 0 to bit 31, and >>> 24 keeps the top byte. For example, 0x01
        // becomes 0x80 and 0xD5 (11010101) becomes 0xAB (10101011).
        for (int i = 0; i < codes.length; i++) bytes[i] = (byte) (Integer.reverse(codes[i]) >>> 24);
        return bytes;
    }

    @Test
    void aLawAndMuLawGiveTheBitReversedG711Bytes() throws IOException {
        // A-law and mu-law codes for the four samples, one output byte per two input bytes.
        assertArrayEquals(reversed(0xD5, 0xFA, 0x7A, 0xAA), encode(true));
        assertArrayEquals(reversed(0xFF, 0xCE, 0x4E, 0x80), encode(false));
        // A single-byte write, which cannot hold a whole sample, throws.
        assertThrows(IOException.class, () -> new TableEncodingOutputStream(new ByteArrayOutputStream(), true).write(1));
    }

    @Test
    void byteMapStreamReversesTheBitsOfEachByte() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ByteMapOutputStream(out).write(new byte[] {0x01, 0x0F, (byte) 0xD5});
        assertArrayEquals(reversed(0x01, 0x0F, 0xD5), out.toByteArray());
    }
}
