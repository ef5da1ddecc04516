/*
 * Runs a caller's Runnable through one daemon thread set to minimum priority, which passes it to
 * ThreadPool.start, while exec blocks until the Runnable finishes. The write semaphore lets one
 * exec at a time fill the shared proc slot, and read tells the thread that proc is ready.
 */
package scm;

/*
 * Executes a runnable in an extremely low priority thread.
 */
public final class LowPriority {

  private LowPriority() {}

  private static final Sem write = new Sem();
  private static final Sem read = new Sem();
  private static final Thread thread = new Thread(new Runnable() {
    public void run() {
      while (true) {
        read.waitSem();
        ThreadPool.start(proc);
        proc = null;
        write.release();
      }
    }
  });

  private static Runnable proc;

  static {
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
    // This first release lets the first exec claim the proc slot.
    write.release();
  }

  public static void exec(final Runnable r) {
    final Sem done = new Sem();
    write.waitSem();
    proc = new Runnable() {
      public void run() {
        try {
          r.run();
        } catch (Throwable e) {
          e.printStackTrace();
        }
        done.release();
      }
    };
    read.release();
    done.waitSem();
  }
}
