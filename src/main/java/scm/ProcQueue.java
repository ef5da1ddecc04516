/*
 * Runs posted Runnables one at a time, in posting order, on at most one pool worker. The active
 * flag, guarded by lock, tells post whether a Worker is still draining the list.
 */
package scm;

/*
 * Simple Runnable queue
 */
public class ProcQueue {

  private Monitor lock = new Monitor();
  private RunnableList rl = new RunnableList();
  private boolean active; // true iff Worker.run is running

  private class Worker implements Runnable {
    public void run() {
      while (true) {
        Runnable r;
        synchronized( lock ) {
          if (rl.empty()) {
            active = false;
            break;
          }
          r = rl.get();
        }

        try {
          r.run();
        }
        catch( Throwable e ) {
          e.printStackTrace();
        }
      }
    }
  }

  public void post(Runnable r) {
    boolean startWorker = false;
    synchronized( lock ) {
      rl.put(r);
      if (!active) startWorker = active = true;
    }
    if (startWorker) ThreadPool.start( new Worker() );
  }
}
