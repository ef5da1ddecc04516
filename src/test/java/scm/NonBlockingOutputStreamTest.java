/*
 * Checks NonBlockingOutputStream from the caller's side. Bytes written through it must reach the
 * wrapped stream in order, and close must pass on what flush has not yet sent. A write after close
 * must throw, and an IOException raised by the wrapped stream must come back later from the next
 * write, flush or close.
 */
package scm;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class NonBlockingOutputStreamTest {

  @Test
  public void bytesArriveInOrderAndWriteAfterCloseThrows() throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    NonBlockingOutputStream out = new NonBlockingOutputStream(bos);
    for (int i = 0; i < 100; i++) {
      out.write(i);
      // Flushing after every seventh byte (i = 6, 13, ..., 97) sends 14 full batches and leaves 2
      // bytes for the final flush, so order is checked across batch boundaries.
      if (i % 7 == 6) out.flush();
    }
    out.flush();
    out.close();
    byte[] b = bos.toByteArray();
    assertEquals(100, b.length);
    // Values 0 to 99 all fit in a signed byte, so each element must equal its own index.
    for (int i = 0; i < b.length; i++) assertEquals(i, b[i]);

    try {
      out.write(1);
      fail();
    }
    catch( IOException expected ) { }
    // A second close after the refused write must not throw.
    out.close();
  }

  @Test
  public void closeWritesTheBytesNotYetFlushed() throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    NonBlockingOutputStream out = new NonBlockingOutputStream(bos);
    out.write(7);
    out.write(8);
    out.close();
    assertArrayEquals(new byte[] { 7, 8 }, bos.toByteArray());
  }

  /**
   * A single shared instance lets assertSame prove that the exception rethrown to the caller is
   * the very one the wrapped stream threw, not a new wrapper.
   */
  private static final IOException BOOM = new IOException("boom");

  /**
   * The write and flush here must return without throwing or the test fails; the wrapped stream's
   * error is expected to surface only on a later call.
   */
  private static NonBlockingOutputStream failing() throws IOException {
    NonBlockingOutputStream out = new NonBlockingOutputStream(new OutputStream() {
      public void write(int b) throws IOException {
        throw BOOM;
      }
    });
    out.write(1);
    out.flush();
    return out;
  }

  @Test(timeout = 10000)
  public void wrappedErrorComesBackFromNextWriteFlushOrClose() throws Exception {
    for (int op = 0; op < 3; op++) {
      NonBlockingOutputStream out = failing();
      try {
        // The error arrives asynchronously, so the chosen operation is repeated every 5 ms until
        // it throws; the 10 s timeout bounds the wait.
        while (true) {
          if (op == 0) out.write(2);
          else if (op == 1) out.flush();
          else out.close();
          Thread.sleep(5);
        }
      }
      catch( IOException e ) {
        assertSame(BOOM, e);
      }
    }
  }
}
