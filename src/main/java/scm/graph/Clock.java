/*
 * Schedules threads on a logical clock so that one queued item runs at a time, in order of logical
 * time then item number. Each item's thread blocks on its Sem; a Trig lets scaled wall time run up
 * to the item's time, freezes the clock there, dequeues the item and releases it. The released
 * thread runs with the clock frozen and hands control back through desync or sleep, which start
 * the next release under mainLock.
 */
package scm.graph;

import java.util.TreeSet;

import scm.Err;
import scm.Monitor;
import scm.Sem;
import scm.ThreadPool;

public class Clock {

    /**
     * Equal time and number compare as 0, so the TreeSet keeps only one of two such items.
     */
    private static class Item implements Comparable {
	private final double time;
	private final long itemNo;
	private final Sem sem = new Sem();
	public Item(double time, long itemNo) {
	    this.time = time;
	    this.itemNo = itemNo;
	}
	public int compareTo(Object obj) {
	    Item item = (Item) obj;
	    if (time < item.time || time == item.time && itemNo < item.itemNo) {
		return -1;
	    } else if (time == item.time && itemNo == item.itemNo) {
		return 0;
	    } else {
		return 1;
	    }
	}
    }

    private static class Queue {
        private TreeSet q = new TreeSet();
        public synchronized void add(Item i) {
            q.add(i);
        }
        public synchronized Item getMin() {
            if (q.isEmpty()) {
                return null;
            } else {
                return (Item) q.first();
            }
        }
        public synchronized void removeMin() {
            q.remove(q.first());
        }
    }

/**
 * While running, time is (now - diff) * scale; while stopped it is frozen in lt. lt == -1 marks
 * running and ht == -1 means no halt time; lt starts at 0, so a new clock is stopped at 0.
 */
private static class LogicalTime {
    private double diff;
    private double scale;
    private double lt;
    private double ht;

    public LogicalTime() {
	diff = System.currentTimeMillis();
	scale = 1;
	ht = -1;
    }

    public synchronized boolean isRunning() { 
	return lt == -1;
    }

    public synchronized double getRealTime() {
	return Math.max((System.currentTimeMillis() - diff) * scale, lt);
    }

    public synchronized double getTime() {
	Err.errB(isRunning());
	return lt;
    }

    public synchronized void setHaltTime(double t) {
	Err.errB(isRunning());
        if (t < lt) {
            System.err.println("t<lt " + t + " " + lt);
        }
	Err.errB(t < lt);
	ht = t;
    }

    public synchronized void removeHaltTime() {
	ht = -1;
    }

    /**
     * With no halt time set this makes lt -1, which marks the clock running.
     */
    public synchronized void toHaltTime() {
	Err.errB(isRunning());
	lt = ht;
        ht = -1;
    }

    /**
     * Clamped to ht so the clock never passes a pending item's time, even if the wake-up came
     * late.
     */
    public synchronized void stop() {
	Err.errB(!isRunning());
        lt = getRealTime();
        if (ht != -1 && ht < lt) lt = ht;
    }

    public synchronized void run() {
	Err.errB(isRunning());
        lt = -1;
    }

/**
 * lt = 5000 at scale 2 gives diff = now - 2500, so (now - diff) * 2 = 5000 and a later run
 * continues from lt.
 */
public synchronized void resync() {
    Err.errB(isRunning());
    diff = System.currentTimeMillis() - lt / scale;
}

/**
 * Keeps time continuous: with 1000 elapsed at scale 1, switching to 2 sets diff = now - 500, which
 * still gives 1000.
 */
public synchronized void setScale(double scale) {
    double rt = System.currentTimeMillis(); 
    double ltd = (rt - diff) * this.scale;
    this.scale = scale;
    diff = rt - ltd / scale;
}

    public synchronized double getScale() {
	return scale;
    }

}

private class Trig implements Runnable {
    private final Monitor lock = new Monitor();
    private Item item;
    public Trig(Item item) {
	this.item = item;
	// run() holds lock until it starts its timed wait or finishes, so the constructor cannot
	// resume before the halt time is set and the clock is either running or handed to the idle
	// proc.
	synchronized (lock) {
	    ThreadPool.start(this);
	    lock.waitFully();
	}
    }
    public void run() {
	synchronized (lock) {
            lock.notify();
	    time.setHaltTime(item.time);
	    double rt = time.getRealTime();
	    // An item at 3000 with real time 2000 and scale 2 gives a wait of 500 wall milliseconds.
	    long wait = (long) ((item.time - rt) / time.getScale());
	    // With an idle proc, a future item does not make the clock run; time is frozen at the
	    // current real time, and the idle proc's desync starts the next release.
	    if (wait > 0 && idleProc != null) {
                curItemNo = idleItemNo;
		item = null;
		time.setHaltTime(rt); time.toHaltTime();
		ThreadPool.start(new Runnable() { public void run() {
		    try {
			idleProc.run();
		    } finally {
			desync();
		    }
                }});
	    } else {
                time.run();
		if (wait > 0) {
		    lock.waitFully(wait);
		}
		// item is null only if stop() cut the wait short; the clock is then left running for
		// syncThread to stop.
		if (item != null) {
                // lt becomes exactly the item's time before the item is dequeued and its thread
                // released.
                time.stop(); time.toHaltTime();
                Err.errB(item != queue.getMin());
                queue.removeMin();
                curItemNo = item.itemNo;
		item.sem.release();
		item = null;
		} else {
                    lock.notify();
                }
	    }
	}
    }
    public void stop() {
	synchronized (lock) {
	    if (item == null) return;
	    item = null;
            lock.notify();
	}
    }
}

private class Releaser {
    private Trig trig;
    public synchronized void releaseNext() {
        curItemNo = -1;
	Item item = queue.getMin();
	if (item == null) {
	    time.run();
	} else {
	    trig = new Trig(item);
	}
    }
    public synchronized void stop() {
	if (trig == null) return;
	trig.stop();
	trig = null;
    }
}

private final Queue queue = new Queue();
private final LogicalTime time = new LogicalTime();
private final Releaser rel = new Releaser();

/**
 * Runs r with the clock frozen once the item is released, then desyncs even if r throws.
 */
private void createItemThread(final Item item, 
				            final Runnable r) {
    ThreadPool.start(new Runnable() { public void run() {
        item.sem.waitSem();
        try {
	    r.run();
        } finally {
            desync();
        }
    }});
}

/**
 * Cancels the pending trigger and freezes a running clock before queuing; release restarts only if
 * the clock had been running, otherwise the active item's desync releases later.
 */
public void syncThread(final Runnable r) {
    synchronized (mainLock) {
	boolean wasRunning = false;
	rel.stop();
	if (time.isRunning()) {
	    time.stop();
	    wasRunning = true;
	}
	Item item = new Item(time.getTime(), ++lastItemNo);
	queue.add(item);
        createItemThread(item, r);
	if (wasRunning) rel.releaseNext();
    }
}

public void desync() {
    synchronized (mainLock) {
	Err.errB(time.isRunning());
	rel.releaseNext();
    }
}

/**
 * Requeues the caller under its own number at now + len, releases the next item, and blocks
 * outside mainLock until its turn.
 */
public void sleep(double len) {
    Item item;
    synchronized (mainLock) {
	Err.errB(len < 0);
	item = new Item(time.getTime() + len, curItemNo);
	queue.add(item);
	rel.releaseNext();
    }
    item.sem.waitSem();
}

public void startThread(final Runnable r) {
    synchronized (mainLock) {
	Item item = new Item(time.getTime(), ++lastItemNo);
	queue.add(item);
        createItemThread(item, r);
    }
}

public void resyncTime() {
    synchronized (mainLock) {
	time.resync();
    }
}

public void setScale(double scale) {
    synchronized (mainLock) {
	time.setScale(scale);
    }
}

// The idle proc is started while the next queued item still lies in the
// future; the clock stays halted until the idle proc finishes and desyncs.

private volatile Runnable idleProc;
/**
 * Installed as curItemNo while the idle proc runs, so its sleeps are ordered by it.
 */
private volatile long idleItemNo;
private volatile long curItemNo;

public void setIdleProc(Runnable r) {
    synchronized (mainLock) {
	Err.errB(time.isRunning());
	idleProc = r;
	idleItemNo = ++lastItemNo;
    }
}

public double getTime() {
    synchronized (mainLock) {
	return time.getTime();
    }
}

public double getRealTime() {
    synchronized (mainLock) {
	return time.getRealTime();
    }
}

private Monitor mainLock = new Monitor();
private long lastItemNo = 0;

public Clock() {
    curItemNo = 0;
}

}
