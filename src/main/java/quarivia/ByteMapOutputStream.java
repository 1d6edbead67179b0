package quarivia;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class wraps an existing output stream (an underlying
 * stream) with a byte-transforming function.
 */
public class ByteMapOutputStream extends FilterOutputStream {

  private static byte[] table = null;

  static {
    // first create a byte level bit-reversal map table
    int j = 0;
    table = new byte[256];
    for( int i=0 ; i<256; i++ ) {
      // Bit reversal undoes itself, so translating a byte twice gives it back. For example, 0x0F
      // becomes 0xF0 and then 0x0F again.
      table[i] = (byte) j;  // store the byte at the table at index [i]
      int tri = 256;
      do {
        tri >>= 1;
        j ^= tri;
      } while( (j ^ tri) > j );
    }
  }

  /**
   * Create an output stream that transforms the stream.
   * @param out The underlying output stream to translate output to
   * @exception IOException
   */
  public ByteMapOutputStream(final OutputStream out) throws IOException {
    super(out);
  }

  /**
   * Writes out to the underlying stream, transforming the bytes into the
   * desired format.
   * @param b translate and output this byte
   * @exception IOException
   */
  public void write(int b) throws IOException {
    // first translate the byte before passing it on
    out.write(table[0xFF & b]);
  }

  /**
   * Writes out to the underlying stream, transforming the bytes into the
   * desired format. The given array is translated in place.
   * @param b write these bytes (translated) to the underlying stream
   * @exception IOException
   */
  public void write(byte[] b) throws IOException {
    // The caller's array is changed in place. Writing the same buffer again reverses it back to
    // the original bytes.
    final int len = b.length;
    for( int i=0; i<len; i++ ) {
      b[i] = table[0xFF & b[i]];
    }
    // Goes straight to the underlying stream, so the bytes are not translated a second time by
    // write(b, 0, len).
    out.write(b);
  }

  /**
   * Writes out to the underlying stream, transforming the bytes into the
   * desired format. The given array range is translated in place.
   * @param b write these bytes (translated) to the underlying stream
   * @exception IOException
   */
  public void write(byte[] b, int offset, int len) throws IOException {
    int lim = offset + len;
    for( int i=offset; i<lim; i++ ) {
      b[i] = table[0xFF & b[i]];
    }
    out.write(b, offset, len);
  }

} // end class ByteMapOutputStream
