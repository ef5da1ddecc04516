/*
 * Checks that a ProcQueue runs posted Runnables one at a time in posting order, and that
 * LowPriority.exec blocks until its Runnable has finished, even when that Runnable throws.
 */
package scm;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProcQueueTest {

  @Test(timeout = 10000)
  public void runsPostedRunnablesOneAtATimeInOrder() {
    ProcQueue q = new ProcQueue();
    final List ran = new ArrayList();
    final int[] running = new int[2]; // running now, most running at once
    final Sem done = new Sem();
    for (int i = 0; i < 50; i++) {
      final Integer n = new Integer(i);
      q.post(new Runnable() {
        public void run() {
          synchronized( running ) {
            // Each run raises the current count and records the peak; a peak above 1 would mean
            // two Runnables overlapped.
            running[1] = Math.max(running[1], ++running[0]);
          }
          ThreadPool.sleep(1);
          ran.add(n);
          synchronized( running ) {
            running[0]--;
          }
          if (n.intValue() == 49) done.release();
        }
      });
      // Pausing after every tenth post lets the queue partly drain, so posts reach both an idle
      // and a busy queue.
      if (i % 10 == 0) ThreadPool.sleep(3);
    }
    done.waitSem();
    assertEquals(1, running[1]);
    assertEquals(50, ran.size());
    for (int i = 0; i < 50; i++) assertEquals(new Integer(i), ran.get(i));
  }

  @Test(timeout = 10000)
  public void lowPriorityExecReturnsAfterItsRunnableRan() {
    final boolean[] ran = new boolean[2];
    LowPriority.exec(new Runnable() {
      public void run() {
        ThreadPool.sleep(50);
        ran[0] = true;
      }
    });
    assertTrue(ran[0]);
    LowPriority.exec(new Runnable() {
      public void run() {
        ThreadPool.sleep(50);
        ran[1] = true;
        // exec must still return normally after this exception, or the assertion below is never
        // reached.
        throw new RuntimeException("thrown on purpose");
      }
    });
    assertTrue(ran[1]);
  }
}
