package scm;

/*
 * Process synchronization semaphore, starting at zero
 */
public class Sem {
  private Monitor lock = new Monitor();
  private int count; // > 0 if a call to release was made,
                     // < 0 if there are |count| blocked calls to waitSem

  /* Steps:
   * 1) count--
   * 2) If count >= 0, return
   * 3) Otherwise, enter a monitor wait state
   */
  public void waitSem() {
    synchronized( lock ) {
      count--;
      // waitFully releases the lock while waiting; an interrupt becomes an Error.
      if (count < 0) lock.waitFully();
    }
  }

  /* Steps:
   * 1) If count < 0, signal the blocked process on the Monitor
   * 2) count++
   */
  public void release() {
    synchronized( lock ) {
      // notify wakes a single waiter per release; count is raised under the same lock.
      if (count < 0) lock.notify();
      count++;
    }
  }
}
