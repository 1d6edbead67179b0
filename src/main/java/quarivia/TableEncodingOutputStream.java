package quarivia;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class wraps an existing output stream (an underlying
 * stream) with a byte-transforming function.
 */
public class TableEncodingOutputStream extends FilterOutputStream {

  /**
   * Indexed by a 16-bit value built from two source bytes, so each table needs all 65536 entries.
   */
  private static byte[] aLawTable = new byte[65536];
  private static byte[] muLawTable = new byte[65536];
  private byte[] activeTable = null;

  static {
    int j = 0;
    // first create a byte level bit-reversal map table
    byte[] table = new byte[256];
    for( int i=0 ; i<256; i++ ) {
      table[i] = (byte) j;  // store the byte at the table at index [i]
      int tri = 256;
      // Adds one to j counting from the top bit down, so table[i] ends up as i with its bits
      // reversed. For example, table[1] is 0x80 and table[3] is 0xC0.
      do {
        tri >>= 1;
        j ^= tri;
      } while( (j ^ tri) > j );
    }
    ALawEncoder aLawEncoder = new ALawEncoder();
    MuLawEncoder muLawEncoder = new MuLawEncoder();
    // The G.711 code is masked to 0..255 and then bit-reversed through the table.
    for( int i=0; i<65536; i++ ) {
      aLawTable[i] = table[aLawEncoder.encode((short) i) & 0xff];
      muLawTable[i] = table[muLawEncoder.encode((short) i) & 0xff];
    }
  }

  /**
   * Create an output stream that transforms the stream.
   * @param out The underlying output stream to translate output to
   * @exception IOException
   */
  public TableEncodingOutputStream(final OutputStream out,
      boolean aLaw )throws IOException {
    super(out);
    activeTable = (aLaw) ? aLawTable : muLawTable;

  }

  /**
   * Every output byte needs two input bytes, so a single byte cannot be encoded on its own.
   */
  public void write(int b) throws IOException {
    throw new IOException(getClass().getName() + ".write() :\n\t" +
        "Do not support simple write(int b).");
  }

  /**
   * Writes out to the underlying stream, translating each pair of
   * source bytes (low byte first) into a single byte.
   * @param bytesPreCodec write these bytes (translated) to the underlying stream
   * @param offset index of the first source byte
   * @param len pre-codec byte count
   * @exception IOException
   */
  public void write(byte[] bytesPreCodec, int offset, int len)
      throws IOException {
    // Each pair of input bytes gives one output byte. With an odd len, the last byte is dropped
    // without being written.
    int charCount = len >> 1;
    for( int i=0; i<charCount; i++ ) {
      int b = (0xFF & bytesPreCodec[offset++]);
      // Low byte first: the input bytes 0x34 then 0x12 give index 0x1234.
      b |= (0xFF & bytesPreCodec[offset++])<< 8;
      out.write(activeTable[b]);
    }
  }

}
