/*
 * Static helpers for stream I/O, closing resources quietly, comparisons and formatting. The string
 * and copy routines loop until they have all the bytes they need, because a single read may return
 * fewer.
 */
package scm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Class containing generic utility methods with (hopefully)
 * intuitive names and functionality.
 */
public class ScmUtils {

  public static final int DEF_BUF_SIZE = 65536;
  public static final int DEF_STREAM_BUF_SIZE = 4096;

  /**
   * Reads the format writeStr produces: an int count followed by that many two-byte chars, so the
   * count is in chars, not bytes.
   */
  public static String readStr(DataInputStream dis) throws IOException {
    int len = dis.readInt();
    if (len < 0) throw new IOException("Invalid string length: " + len);
    // The initial capacity is capped at DEF_BUF_SIZE so that a large length read from the stream
    // does not allocate a huge buffer before any chars arrive.
    StringBuffer sb = new StringBuffer(Math.min(len, DEF_BUF_SIZE));
    for (int i = 0; i < len; i++) sb.append(dis.readChar());
    return sb.toString();
  }

  public static void writeStr(DataOutputStream dos, String str) throws IOException {
    dos.writeInt(str.length());
    dos.writeChars(str);
  }

  public static void closeSock(Socket s) {
    try {
      s.close();
    }
    catch( IOException ignore ) { }
  }

  public static void closeStream(InputStream i) {
    try {
      if (i != null) i.close();
    }
    catch( IOException ignore ) { }
  }

  public static void closeStream(OutputStream o) {
    try {
      if (o != null) o.close();
    }
    catch( IOException ignore ) { }
  }

  /**
   * Copies exactly numBytes bytes and writes only when b is full or at the end. For example, with
   * bl=4 and numBytes=10, it writes 4, then 4, then the last 2. The cast is within int range
   * because min never exceeds b.length - pos.
   */
  public static void copy(InputStream is, OutputStream os, int bl, long numBytes) throws IOException {
    byte[] b = new byte[bl];
    int pos = 0;
    long copied = 0;
    while (copied < numBytes) {
      int rd = is.read(b, pos, (int)Math.min(b.length - pos, numBytes - copied));
      if (rd == -1) break;
      copied += rd;
      if ((pos += rd) == b.length) {
        os.write(b);
        pos = 0;
      }
    }
    if (pos != 0) os.write(b, 0, pos);
    // Reaching end of stream early ends the loop, so a short copy is reported here only after the
    // bytes that did arrive have been written.
    if (numBytes != copied) throw new EOFException("Copied " + copied + " out of " + numBytes + " requested");
  }

  /**
   * Like the counted copy, but it runs until read returns -1 and never reports a short stream.
   */
  public static void copy(InputStream is, OutputStream os, int bl) throws IOException {
    byte[] b = new byte[bl];
    int pos = 0;
    while (true) {
      int rd = is.read(b, pos, b.length - pos);
      if (rd == -1) break;
      if ((pos += rd) == b.length) {
        os.write(b);
        pos = 0;
      }
    }
    if (pos != 0) os.write(b, 0, pos);
  }

  /* Returns o1.equals(o2) if o1 and o2 are non-null, otherwise
   * returns o1 == o2
   */
  public static boolean equals(Object o1, Object o2) {
    return o1 == null || o2 == null ? o1 == o2 : o1.equals(o2);
  }

  /* Returns "["+a[0]+","+a[1]+","+...+","+a[n-1]+"]" where n = a.length
   * If a = null returns "null"
   */
  public static String arrayToStr(Object[] a) {
    if (a == null) return String.valueOf(a);
    StringBuffer sb = new StringBuffer();
    sb.append('[');
    for (int i = 0; i < a.length; i++) {
      if (i != 0) sb.append(',');
      sb.append(a[i]);
    }
    sb.append(']');
    return sb.toString();
  }

  public static String getCurrentDateDebug() {
    // The result is a 14-digit local timestamp, with the most significant field first, so the
    // strings sort in time order.
    return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
  }

  public static int cmp(long a, long b) {
    return a < b ? -1 : (a > b ? 1 : 0);
  }

  public static int cmp(int a, int b) {
    return a < b ? -1 : (a > b ? 1 : 0);
  }

  /**
   * With numBytes 0 the loop is skipped and an empty array is returned. A negative value makes the
   * array allocation throw.
   */
  public static byte[] readExactly(InputStream is, int numBytes) throws IOException {
    byte[] ret = new byte[numBytes];

    int pos = 0;
    while (pos != numBytes) {
      int rd = is.read(ret, pos, numBytes - pos);
      if (rd == -1) throw new EOFException();
      pos += rd;
    }
    return ret;
  }

  public static InputStream wrapBuf(InputStream is) {
    return new BufferedInputStream(is, DEF_STREAM_BUF_SIZE);
  }

  public static OutputStream wrapBuf(OutputStream os) {
    return new BufferedOutputStream(os, DEF_STREAM_BUF_SIZE);
  }

  public static DataInputStream wrapData(InputStream is) {
    return new DataInputStream(is);
  }

  public static DataOutputStream wrapData(OutputStream os) {
    return new DataOutputStream(os);
  }

  /**
   * The buffer sits beneath the data stream, so small reads and writes of primitives reach the
   * underlying stream in blocks of DEF_STREAM_BUF_SIZE.
   */
  public static DataInputStream wrapBufData(InputStream is) {
    return wrapData(wrapBuf(is));
  }

  public static DataOutputStream wrapBufData(OutputStream os) {
    return wrapData(wrapBuf(os));
  }
}
