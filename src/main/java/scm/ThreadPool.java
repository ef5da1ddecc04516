package scm;

/*
 * Lazy thread lists that create threads when things are done
 * in such a quick manner that there is no "available" thread
 * to run needed Runnables.
 *
 * TODO: put a maximum option on length of threads
 */
public class ThreadPool {

  private static class Worker implements Runnable {
    public void run() {
      while (true) {
        boolean createThread = false;
        Runnable r;
        synchronized( lock ) {
          while (rl.empty()) lock.waitFully();
          r = rl.get();
          --availCount;
          // If work is still queued and no worker is free, a slot is reserved for a new thread so
          // the queue keeps draining.
          if (!rl.empty() && availCount == 0) {
            ++availCount;
            createThread = true; // Do not create until we release the lock
          }
        }
        if (createThread) createThread();

        try {
          r.run();
        }
        catch( Throwable e ) {
          e.printStackTrace();
        }

        // Drops the reference so the finished job can be collected while this thread waits.
        r = null;
        synchronized( lock ) {
          ++availCount;
        }
      }
    }
  }

  private static void createThread() {
    int id;
    synchronized( lock ) {
      // Ids start at 0 and number the threads in creation order.
      id = totalCount;
      ++totalCount;
    }
    String name = "ThreadPool.Worker(" + id + ")";
    System.err.println(name + " created");
    new Thread(new Worker(), name).start();
  }

  private static Monitor lock = new Monitor();
  private static RunnableList rl = new RunnableList();
  private static int availCount, totalCount;

  public static void start(Runnable r) {
    boolean createThread = false;
    synchronized( lock ) {
      rl.put(r);
      // availCount counts idle workers plus threads being created, so it is raised before creating
      // one; this prevents a concurrent start from creating another.
      if (availCount == 0) createThread = ++availCount == 1;
      else lock.notify();
    }

    if (createThread) createThread();
  }

  public static void sleep(long millis) {
    try {
      // An interrupt is printed and ends the sleep early.
      Thread.sleep(millis);
    }
    catch( InterruptedException e ) {
      e.printStackTrace();
    }
  }

}
