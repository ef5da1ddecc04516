package scm;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/*
 * Does not block on writes or flushes; the actual writing is
 * done on a queue. Ignores closes after the first
 */
public class NonBlockingOutputStream extends OutputStream {

  private final ProcQueue q = new ProcQueue();
  private volatile IOException se;
  private volatile OutputStream out;
  private byte[] buf;
  private int top;

  public NonBlockingOutputStream(OutputStream os) {
    out = os;
    newBuf();
  }

  private void newBuf() {
    buf = new byte[1];
    top = 0;
  }

  private void throwSe() throws IOException {
    if (se != null) throw se;
  }

  private void checkOut() throws IOException {
    if (out == null) throw new EOFException(this + " has been closed");
    throwSe();
  }

  public synchronized void close() throws IOException {
    if (out == null) return;
    postFlush(buf, top);
    final Sem s = new Sem();
    q.post( new Runnable() {
      public void run() {
        s.release();
      }
    });
    // Queues the bytes not yet flushed, then waits until every write posted before this close has
    // run, so out is closed only after the queued data has reached it.
    s.waitSem();
    OutputStream t = out;
    out = null;
    t.close();
    throwSe();
  }

  public synchronized void write(int value) throws IOException {
    checkOut();
    if (top == buf.length) {
      // Capacity doubles as needed: 1, 2, 4, 8 bytes and so on.
      byte[] newbuf = new byte[buf.length << 1];
      System.arraycopy(buf, 0, newbuf, 0, buf.length);
      buf = newbuf;
    }
    buf[top++] = (byte)value;
  }

  private void postFlush(final byte[] bb, final int ll) {
    q.post( new Runnable() {
      public void run() {
        // After the first failure, later queued writes are dropped; the stored error is thrown by
        // the next write, flush or close.
        if (se != null) return;
        try {
          out.write(bb, 0, ll);
        }
        catch( IOException e ) {
          se = e;
        }
      }
    });
  }

  public synchronized void flush() throws IOException {
    checkOut();
    postFlush(buf, top);
    // A fresh buffer is needed because the queued write still holds the old array.
    newBuf();
  }
}
