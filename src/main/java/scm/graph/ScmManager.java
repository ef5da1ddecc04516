/*
 * Connects keyboard input to per-controller handlers, either directly in local mode or through a
 * server in remote mode. In remote mode the constructor runs a blocking handshake over the socket.
 * A pool thread then reads timed events into a queue, and a clock thread takes them in order,
 * waits until each event's time and fires it on the matching controller. Local key events are
 * written to the server in remote mode and dispatched through the clock otherwise. Every handler
 * call is handed to clock.syncThread rather than run directly.
 */
package scm.graph;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.TreeMap;

import scm.Err;
import scm.Monitor;
import scm.NonBlockingOutputStream;
import scm.ScmUtils;
import scm.ThreadPool;

public class ScmManager
{
	/**
	 * The client string opens the handshake; the server's reply string is only read and printed,
	 * never compared.
	 */
	public static final String PROT_CLIENT_STR = "SCM v0.21 client\n";
	public static final String PROT_SERVER_STR = "SCM v0.21 server\n";

	private final Clock clock;
	private final Surface surface;

	private final ContrMgr contrMgr = new ContrMgr();
	/**
	 * The remote constructor reseeds this with the seed the server sends, so from then on rand()
	 * depends only on that seed.
	 */
	private final Random random = new Random(System.currentTimeMillis());

	private final boolean remote;
	private final Socket socket;
	private final DataOutputStream out;
	private final DataInputStream in;
	/**
	 * Read from the server during the handshake; the local constructor sets it to -1.
	 */
	private final double interval;

	/**
	 * Per-controller key state plus separate down and up handler lists, all guarded by the Contr's
	 * own monitor.
	 */
	private class Contr implements Controller
	{
		private final LinkedList downH = new LinkedList();
		private final LinkedList upH = new LinkedList();

		/**
		 * Holds the keys currently down; a repeated press adds nothing, and releasing a key that
		 * is not down changes nothing.
		 */
		private final HashSet keys = new HashSet();

		public synchronized boolean isKeyDown(int key)
		{
			return keys.contains(new Integer(key));
		}

		public synchronized void addKeyDownHandler(KeyHandler kh)
		{
			downH.add(kh);
		}

		public synchronized void removeKeyDownHandler(KeyHandler kh)
		{
			downH.remove(kh);
		}

		public synchronized void addKeyUpHandler(KeyHandler kh)
		{
			upH.add(kh);
		}

		public synchronized void removeKeyUpHandler(KeyHandler kh)
		{
			upH.remove(kh);
		}

		/**
		 * The key is recorded before any handler is queued, so isKeyDown already reports it when
		 * this returns. Each handler is wrapped with its own final copy of kh and key and handed
		 * to the clock, not called here.
		 */
		private synchronized void fireKeyDown(final int key)
		{
			keys.add(new Integer(key));

			for (Iterator iter = downH.iterator(); iter.hasNext();)
			{
				final KeyHandler kh = (KeyHandler) iter.next();

				clock.syncThread(new Runnable()
				{
					public void run()
					{
						kh.run(key);
					}
				});
			}
		}

		private synchronized void fireKeyUp(final int key)
		{
			keys.remove(new Integer(key));

			for (Iterator iter = upH.iterator(); iter.hasNext();)
			{
				final KeyHandler kh = (KeyHandler) iter.next();

				clock.syncThread(new Runnable()
				{
					public void run()
					{
						kh.run(key);
					}
				});
			}
		}
	}

	/**
	 * Maps controller ids to Contr objects, creating each one lazily on first request.
	 */
	private class ContrMgr
	{
		private TreeMap contr = new TreeMap();

		/**
		 * Creates on first use, so a controller fetched by getController and one that first
		 * appears in an incoming event are the same instance.
		 */
		public synchronized Contr getContr(int cid)
		{
			Contr ret = (Contr) contr.get(new Integer(cid));
			if (ret == null)
			{
				ret = new Contr();
				contr.put(new Integer(cid), ret);
			}

			return ret;
		}

		private synchronized void fireKeyEvent(int cid, boolean down, int key)
		{
			Contr contr = getContr(cid);
			if (down)
			{
				contr.fireKeyDown(key);
			} else
			{
				contr.fireKeyUp(key);
			}
		}
	}

	/**
	 * Handshake order: send the client string, read the server string, send the seed and id, read
	 * the response. A response of -1 carries an error code and message; the socket is closed and
	 * an exception is thrown. Next come the client count, the server seed and the interval.
	 */
	public ScmManager(String server, int port, long randomSeed, int id, NetworkListener nl) throws IOException
	{
		remote = true;
		clock = new Clock();
		clock.setScale(1.010);

		socket = new Socket(server, port);
		// Disables Nagle batching so each small key-event message is sent at once.
		socket.setTcpNoDelay(true);

		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new NonBlockingOutputStream(socket.getOutputStream()));

		ScmUtils.writeStr(out, PROT_CLIENT_STR);
		out.flush();
		String srv = ScmUtils.readStr(in);
		System.out.println(srv);

		out.writeLong(randomSeed);
		out.writeInt(id);
		out.flush();

		int resp = in.readInt();
		if (resp == -1)
		{
			int code = in.readInt();
			String msg = ScmUtils.readStr(in);
			socket.close();
			String errmsg = "Server error " + code + ": " + msg;
			System.out.println(errmsg);
			throw Err.err(errmsg);
		}
		// Any response other than 0 or -1 is reported through Err.errB.
		Err.errB(resp != 0);

		int clientCount = in.readInt();
		long serverSeed = in.readLong();
		random.setSeed(serverSeed);
		interval = in.readDouble();

		System.out.println("Client count: " + clientCount);
		System.out.println("Random seed: " + serverSeed);
		System.out.println("Interval: " + interval);

		// The server sends the number of clients still missing until it reaches 0; each value,
		// including the final 0, goes to the listener. Example: 2, 1, 0 gives three calls to
		// nl.left and two waiting messages.
		while (true)
		{
			int left = in.readInt();
			nl.left(left);
			if (left == 0)
			{
				break;
			}

			System.out.println("Waiting for " + left + " more client(s)");
		}

		System.out.println("All clients connected");

		// The threads start only after the handshake, so from here on the reader thread is the
		// only one reading from in.
		ThreadPool.start(new Runnable()
		{
			public void run()
			{
				readerProcess();
			}
		});

		clock.startThread(new Runnable()
		{
			public void run()
			{
				receiverProcess();
			}
		});

		clock.resyncTime();

		// Created last: Surface checks isRemote, so remote must already be set to choose the right
		// repaint strategy.
		surface = new Surface(this);
	}

	/**
	 * Local mode: no socket, the random source keeps its time-based seed, and key events are
	 * dispatched in-process.
	 */
	public ScmManager()
	{
		remote = false;
		clock = new Clock();
		socket = null;
		in = null;
		out = null;
		interval = -1;
		surface = new Surface(this);
	}

	public double rand()
	{
		return random.nextDouble();
	}

	public Controller createLocalController(int cid)
	{
		return createLocalController(cid, null);
	}

	/**
	 * The LocalController object is not kept here; the caller receives the shared Contr for cid.
	 */
	public Controller createLocalController(int cid, int[] keys)
	{
		new LocalController(this, cid, keys);
		return contrMgr.getContr(cid);
	}

	public Controller getController(int cid)
	{
		return contrMgr.getContr(cid);
	}

	public Surface getSurface()
	{
		return surface;
	}

	public Component getCanvas()
	{
		return surface.getCanvas();
	}

	public Clock getClock()
	{
		return clock;
	}

	public boolean isRemote()
	{
		return remote;
	}

	/**
	 * One decoded server message. Action 1 is a key press and 2 a release; other actions carry
	 * only a time.
	 */
	private static class Event
	{
		double time;
		int contrId;
		int action;
		int key;
	}

	/**
	 * FIFO queue between the reader thread, which adds, and the receiver thread, which takes,
	 * guarded by lock.
	 */
	private class State
	{
		private LinkedList events = new LinkedList();

		private Monitor lock = new Monitor();

		public void add(Event event)
		{
			synchronized (lock)
			{
				events.addLast(event);
				lock.notify();
			}
		}

		public boolean hasNext()
		{
			synchronized (lock)
			{
				return events.size() != 0;
			}
		}

		/**
		 * When the queue is empty this waits on lock until add notifies.
		 */
		public Event retrieveNext()
		{
			synchronized (lock)
			{
				if (events.size() == 0)
				{
					lock.waitFully();
				}

				Event ret = (Event) events.getFirst();
				events.removeFirst();

				return ret;
			}
		}
	}

	private final State state = new State();
	/**
	 * Serialises fireLocalKeyEvent so the four fields of one outgoing event are written together.
	 */
	private Monitor localKeyLock = new Monitor();

	/**
	 * Wire format per event: a double time and an int action, followed by two ints (controller id,
	 * key) only for actions 1 and 2. Progress is logged at most once per 1000 units of real clock
	 * time. Any IOException ends the process.
	 */
	private void readerProcess()
	{
		try
		{
			double logTime = 0;

			while (true)
			{
				Event event = new Event();

				event.time = in.readDouble();
				event.action = in.readInt();
				if (event.action == 1 || event.action == 2)
				{
					event.contrId = in.readInt();
					event.key = in.readInt();
				}

				state.add(event);

				double rt = clock.getRealTime();
				if (rt >= logTime + 1000)
				{
					System.out.println("Server message: " + event.time + " diff " + (event.time - rt));
					logTime = rt;
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * first is taken before retrieveNext blocks, so it is true when this event arrived into an
	 * empty queue; the clock is then resynced before the event's time is compared. Events whose
	 * time has already passed fire at once.
	 */
	private void receiverProcess()
	{
		while (true)
		{
			boolean first = !state.hasNext();
			Event event = state.retrieveNext();
			if (first)
			{
				System.out.println("Server resynchronization");
				clock.resyncTime();
			}
			if (event.time > clock.getTime())
			{
				clock.sleep(event.time - clock.getTime());
			}

			if (event.action == 1 || event.action == 2)
			{
				contrMgr.fireKeyEvent(event.contrId, event.action == 1, event.key);
			}
		}
	}

	/**
	 * In remote mode the event is only sent to the server, encoded as time, 1 or 2, cid and key,
	 * and nothing fires locally. A write failure is printed and the event is dropped. In local
	 * mode it is dispatched through the clock.
	 */
	void fireLocalKeyEvent(final int cid, final boolean pressed, final int key)
	{
		synchronized (localKeyLock)
		{
			if (remote)
			{
				try
				{
					out.writeDouble(clock.getTime());
					out.writeInt(pressed ? 1 : 2);
					out.writeInt(cid);
					out.writeInt(key);
					out.flush();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			} else
			{
				clock.syncThread(new Runnable()
				{
					public void run()
					{
						contrMgr.fireKeyEvent(cid, pressed, key);
					}
				});
			}
		}
	}

	public static interface NetworkListener
	{
		/**
		 * Called with the number of clients that have not yet
		 * connected
		 */
		public void left(int left);
	}
}
