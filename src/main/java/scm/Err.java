package scm;

/*
 * Defined for concise throwing of errors.
 *
 * Example:
 *   if(foo)
 *     Err.err("foo is not allowed");
 */
public class Err {

  /**
   * Never returns normally; the Error return type only lets callers write "throw Err.err(...)".
   */
  public static Error err(String s) {
    Error e = new Error("err: " + s);
    e.printStackTrace();
    throw e;
  }

  public static Error err(Throwable t) {
    t.printStackTrace();
    throw new Error("err: " + t);
  }

  public static void errB(boolean cond) {
    if (cond) err("errB");
  }
}
