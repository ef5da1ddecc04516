/*
 * Checks three ScmUtils stream helpers. writeStr and readStr must round-trip a string with a
 * non-ASCII character and consume exactly what was written. copy must stop at its limit, or report
 * a short stream after passing on what it read, and readExactly must fail with EOFException when
 * too few bytes remain.
 */
package scm;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class ScmUtilsTest {

  @Test
  public void strRoundTripAndNegativeLength() throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ScmUtils.writeStr(new DataOutputStream(bos), "SCM v0.21 ü\n");
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
    assertEquals("SCM v0.21 ü\n", ScmUtils.readStr(in));
    // A result of -1 shows readStr left no bytes unread.
    assertEquals(-1, in.read());

    try {
      // These four bytes read as a negative length, which must be rejected with an IOException
      // other than EOFException.
      ScmUtils.readStr(new DataInputStream(new ByteArrayInputStream(new byte[] { -1, -1, -1, -2 })));
      fail();
    }
    catch( IOException e ) {
      assertFalse(e instanceof EOFException);
    }
  }

  @Test
  public void copyWritesWhatWasReadBeforeEOF() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // copy must pass on exactly 5 of the 7 available bytes.
    ScmUtils.copy(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5, 6, 7 }), out, 4, 5);
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, out.toByteArray());

    out.reset();
    try {
      // Only 6 bytes exist for a request of 10, so copy throws EOFException, but all 6 must
      // already have been written out.
      ScmUtils.copy(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5, 6 }), out, 4, 10);
      fail();
    }
    catch( EOFException e ) {
      assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, out.toByteArray());
    }
  }

  @Test
  public void readExactlyAtEndOfStream() throws IOException {
    ByteArrayInputStream in = new ByteArrayInputStream(new byte[] { 1, 2, 3 });
    assertArrayEquals(new byte[] { 1, 2 }, ScmUtils.readExactly(in, 2));
    try {
      ScmUtils.readExactly(in, 2);
      fail();
    }
    catch( EOFException expected ) { }
    // A zero-length read must succeed even at end of stream.
    assertEquals(0, ScmUtils.readExactly(in, 0).length);
  }
}
