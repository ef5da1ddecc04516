package scm.graph;

import static org.junit.Assert.*;

import org.junit.Test;

import scm.Sem;

public class ClockTest {

    private static Runnable logger(final Clock c, final StringBuffer log, final String name, final double len, final Sem done) {
	return new Runnable() { public void run() {
	    log.append(name + (long) c.getTime() + " ");
	    c.sleep(len);
	    log.append(name + (long) c.getTime() + " ");
	    if (done != null) done.release();
	}};
    }

    @Test(timeout = 10000)
    public void threadsRunOneAtATimeInTimeOrder() throws InterruptedException {
	final Clock c = new Clock();
	final StringBuffer log = new StringBuffer();
	Sem done = new Sem();
	c.startThread(logger(c, log, "a", 100, done));
	c.startThread(logger(c, log, "b", 40, null));
	c.startThread(new Runnable() { public void run() {
	    // Queued at the current time, so it runs after the threads already due then.
	    c.syncThread(new Runnable() { public void run() {
		log.append("s" + (long) c.getTime() + " ");
	    }});
	}});
	c.resyncTime();
	c.desync();
	done.waitSem();
	// b wakes at 40 before a at 100; only one thread runs at a time, so the log follows clock time
	// strictly.
	assertEquals("a0 b0 s0 b40 a100 ", log.toString());

	// Once every thread has finished, the clock runs; syncThread stops it at the current time.
	// a releases done just before it desyncs, so give it a moment to hand the clock back.
	Thread.sleep(50);
	log.setLength(0);
	double before = c.getRealTime();
	c.syncThread(logger(c, log, "x", 30, done));
	done.waitSem();
	String[] t = log.toString().split(" ");
	long start = Long.parseLong(t[0].substring(1));
	// The clock ran freely before, so the start time is at least the real time read just before.
	assertTrue(start >= before);
	// Inside a sync thread, sleep(30) moves clock time on by exactly 30.
	assertEquals("x" + (start + 30), t[1]);
    }
}
