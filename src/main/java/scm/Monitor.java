package scm;

/*
 * Allows a full wait on monitors (including interruptions)
 */
public class Monitor {

  /**
   * The caller must hold this monitor; an interrupt becomes an Error.
   */
  public void waitFully() {
    try {
      wait();
    }
    catch( InterruptedException e ) {
      throw Err.err(e);
    }
  }

  public void waitFully(long millis) {
    try {
      wait(millis);
    }
    catch( InterruptedException e ) {
      throw Err.err(e);
    }
  }

}
