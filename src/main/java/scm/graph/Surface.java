/*
 * Renders the root sprite into an off-screen buffer, mapping a virtual rectangle centred and
 * scaled to fit the canvas, then has AWT draw that buffer and waits until it is drawn. Repaints
 * come from the clock's idle procedure and, in local mode, from QualityPainter, which forces a
 * resync and repaint when painting stalls. A right-click popup toggles anti-aliasing, stats and
 * vsync and picks the buffer type. Stats collects frame timing that is optionally drawn over each
 * frame.
 */
package scm.graph;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import scm.Monitor;
import scm.Reflect;
import scm.ThreadPool;
import scm.raw.JavaVSync;

public class Surface
{
	private static final int DEF_BUF_TYPE = MyCanvas.BUF_RAM;
	private static final boolean DEF_ANTIALIAS = false;
	private static final boolean DEF_PERF = true;
	private static final boolean DEF_VSYNC = false;

	/**
	 * Longest allowed gap, in clock time, between paints before QualityPainter forces one.
	 */
	private static final int MAX_INTERVAL = 100; //msec
	/**
	 * Length of each stats window, measured with System.currentTimeMillis.
	 */
	private static final int STATS_REFRESH = 1000; //msec

	/**
	 * Per window: frames painted, longest gap between consecutive paints (mit), longest paint time
	 * (lpt) and forced resyncs. At each window's end it builds the summary, prints it to stderr
	 * and resets the counters.
	 */
	private class Stats
	{
		private String str = "";

		private long mit = 0;
		private long lastTime;
		private double logTime;
		private long fpsT;
		private int fpsC;
		private int resyncC;
		private long lpt;

		public Stats(Clock clock)
		{
			logTime = clock.getTime();
			fpsT = System.currentTimeMillis();
			lastTime = fpsT;
		}

		private String oneDecimal(double v)
		{
			// Rounds to one decimal through Math.rint; 44.96 gives 45.0.
			return "" + (Math.rint(v * 10) / 10);
		}

		public void paintFinished(long paintTime)
		{
			long ctm = System.currentTimeMillis();
			fpsC++;

			if (ctm - lastTime > mit)
				mit = ctm - lastTime;
			lastTime = ctm;

			lpt = Math.max(lpt, paintTime);

			if (ctm - fpsT < STATS_REFRESH)
				return;

			long meas = ctm - fpsT;

			double tm = clock.getTime();

			// Example: 45 frames over 1000 ms gives fps 45.0. The time ratio is added only after
			// resyncs; 1000 ms of wall time against 500 units of clock time gives 2.0.
			str = "fps: " + oneDecimal(fpsC * 1000.0 / meas) + "  mit: " + mit + "  pt: " + lpt;

			if (resyncC != 0)
				str += "  time: " + oneDecimal(meas / (tm - logTime)) + "  resync: " + resyncC;

			System.err.println(str);

			fpsC = 0;
			fpsT = ctm;
			logTime = tm;
			mit = 0;
			resyncC = 0;
			lpt = 0;
		}

		public void resync()
		{
			resyncC++;
		}

		public String toString()
		{
			return str;
		}
	}

	/**
	 * Rebuilds the popup on every right click so the "* " markers reflect the current option
	 * values.
	 */
	static class Mousing extends MouseAdapter
	{
		private PopupMenu menu;

		final Surface surface;

		private Mousing(Surface surface)
		{
			this.surface = surface;
		}

		private MenuItem newBufItem(final int type, String name, int curType)
		{
			MenuItem ret = new MenuItem((type == curType ? "* " : "") + name);
			ret.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					surface.canvas.setBufType(type);
				}
			});

			return ret;
		}

		private void createMenu()
		{
			// Detaches the previous popup so the canvas only ever holds one.
			if (menu != null)
			{
				surface.canvas.remove(menu);
			}

			menu = new PopupMenu();

			MenuItem mi = new MenuItem((surface.optAntialias ? "* " : "") + "Anti-Aliasing");
			mi.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					surface.optAntialias = !surface.optAntialias;
				}
			});
			menu.add(mi);

			mi = new MenuItem((surface.optPerf ? "* " : "") + "Performance stats");
			mi.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					surface.optPerf = !surface.optPerf;
				}
			});
			menu.add(mi);

			mi = new MenuItem((surface.optVSync ? "* " : "") + "Vertical Sync");
			// Vertical sync can only be toggled where JavaVSync exists; otherwise the item is
			// shown disabled.
			if (JavaVSync.exists())
			{
				mi.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						surface.optVSync = !surface.optVSync;
					}
				});
			} else
			{
				mi.setEnabled(false);
			}
			menu.add(mi);

			int curType = surface.canvas.getBufType();
			menu.add(newBufItem(MyCanvas.BUF_STANDARD, "Standard Buffer", curType));
			menu.add(newBufItem(MyCanvas.BUF_RAM, "RAM buffer (3 byte BGR)", curType));
			mi = newBufItem(MyCanvas.BUF_VRAM, "VRAM buffer (requires Java 1.4)", curType);
			if (!surface.canvas.isVramBufAvail())
			{
				mi.setEnabled(false);
			}
			menu.add(mi);

			surface.canvas.add(menu);
		}

		public void mouseReleased(MouseEvent e)
		{
			// Exact equality: only a plain right-button release, with no modifier keys held, opens
			// the menu.
			if (e.getModifiers() == InputEvent.BUTTON3_MASK)
			{
				createMenu();
				menu.show(surface.canvas, e.getX(), e.getY());
			}
		}
	}

	/**
	 * Owns the off-screen buffer and bufLock. The renderer calls paintBuf and waits on bufLock
	 * until the AWT paint has drawn the buffer and notified; createBuf also notifies, so a waiting
	 * renderer is released when the buffer is replaced.
	 */
	static class MyCanvas extends Canvas
	{
		private static final long serialVersionUID = 1L;

		private Image buf;
		private Dimension bufSize;

		private int bufType;
		public final static int BUF_STANDARD = 0;
		public final static int BUF_RAM = 1;
		public final static int BUF_VRAM = 2;

		public final Monitor bufLock;

		private final Surface surface;

		private MyCanvas(Surface surface)
		{
			this.surface = surface;
			this.bufType = DEF_BUF_TYPE;
			this.bufLock = new Monitor();
		}

		public void paint(Graphics g)
		{
			synchronized (bufLock)
			{
				if (buf == null)
				{
					return;
				}

				if (surface.optVSync)
				{
					JavaVSync.vsync();
				}
				g.drawImage(buf, 0, 0, null);
				bufLock.notify();
			}
		}

		/**
		 * Bypasses the default update, which clears the component before painting.
		 */
		public void update(Graphics g)
		{
			paint(g);
		}

		private Dimension computeBufSize()
		{
			return getSize();
		}

		/**
		 * Creates the buffer on first use and again whenever the canvas size changes.
		 */
		public Image getBuf()
		{
			synchronized (bufLock)
			{
				if (buf == null || !bufSize.equals(computeBufSize()))
				{
					createBuf();
				}

				return buf;
			}
		}

		/**
		 * Called from repaintNow while it holds bufLock; the thread then waits until paint or
		 * createBuf notifies.
		 */
		private void paintBuf()
		{
			repaint();
			bufLock.waitFully();
		}

		final void setBufType(int bufType)
		{
			synchronized (bufLock)
			{
				this.bufType = bufType;
				createBuf();
			}
		}

		private int getBufType()
		{
			synchronized (bufLock)
			{
				return bufType;
			}
		}

		private void createBuf()
		{
			synchronized (bufLock)
			{
				bufLock.notify();

				Dimension nb = computeBufSize();
				// A zero-sized canvas leaves buf null, so getBuf returns null and repaintNow skips
				// the frame.
				if (nb.width == 0 || nb.height == 0)
				{
					buf = null;
					bufSize = null;
					return;
				}
				bufSize = nb;

				if (bufType == BUF_STANDARD)
				{
					buf = surface.canvas.createImage(bufSize.width, bufSize.height);
				} else if (bufType == BUF_RAM)
				{
					buf = new BufferedImage(bufSize.width, bufSize.height, BufferedImage.TYPE_3BYTE_BGR);
				} else if (bufType == BUF_VRAM)
				{
					buf = (Image) Reflect.tryCall(this, "createVolatileImage", new Object[] { new Integer(bufSize.width), new Integer(bufSize.height) });
				}
			}
		}

		private boolean isVramBufAvail()
		{
			return Reflect.hasMethod(this, "createVolatileImage", new Class[] { Integer.TYPE, Integer.TYPE });
		}

		public boolean isFocusable()
		{
			return true;
		}
	}

	private final Sprite sprite = new Sprite();

	final MyCanvas canvas;
	/**
	 * Default virtual area: 1000 by 750 units centred on the origin.
	 */
	private Rectangle2D rect = new Rectangle2D.Double(-500, -375, 1000, 750);
	private Color background;
	private final Clock clock;
	private final Stats stats;

	/**
	 * Clock time at which repaintNow last started; QualityPainter compares it between checks.
	 */
	private double lastPaintTime;

	/**
	 * volatile because the menu toggles these on the AWT event thread while a painting thread
	 * reads them.
	 */
	volatile boolean optAntialias = DEF_ANTIALIAS;
	volatile boolean optPerf = DEF_PERF;
	volatile boolean optVSync = DEF_VSYNC;

	/**
	 * If no paint started since the previous check, resyncs the clock, counts the resync and
	 * paints directly. It then sleeps until MAX_INTERVAL after the last paint; a paint at 1000
	 * checked at 1030 sleeps 70.
	 */
	private class QualityPainter implements Runnable
	{
		public void run()
		{
			double lastChkTime = lastPaintTime;

			while (true)
			{
				if (lastPaintTime == lastChkTime)
				{
					clock.resyncTime();
					stats.resync();
					repaintNow();
				}

				lastChkTime = lastPaintTime;

				double waitTime = (lastChkTime + MAX_INTERVAL) - clock.getTime();
				clock.sleep(waitTime);
			}
		}
	}

	Surface(ScmManager manager)
	{
		clock = manager.getClock();
		stats = new Stats(clock);
		canvas = new MyCanvas(this);
		canvas.addMouseListener(new Mousing(this));
		Reflect.tryCall(canvas, "setFocusable", new Object[] { Boolean.TRUE });

		// Only local managers get the stall watchdog.
		if (!manager.isRemote())
		{
			clock.startThread(new QualityPainter());
		}

		clock.setIdleProc(new Runnable()
		{
			public void run()
			{
				ThreadPool.sleep(10);
				repaintNow();
			}
		});
	}

	public void setVirtualRect(Rectangle2D rect)
	{
		setVirtualRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
	}

	public void setVirtualRect(double x, double y, double width, double height)
	{
		rect = new Rectangle2D.Double(x, y, width, height);
	}

	public Clock getClock()
	{
		return clock;
	}

	Component getCanvas()
	{
		return canvas;
	}

	public void setBackground(Color color)
	{
		this.background = color;
	}

	public Color getBackground()
	{
		return background;
	}

	/**
	 * The time is recorded before anything else, so QualityPainter sees the attempt even when the
	 * buffer is null. Rendering runs under bufLock so the buffer cannot be replaced mid-frame. st
	 * covers rendering only, not the wait for the screen.
	 */
	private void repaintNow()
	{
		lastPaintTime = clock.getTime();
		long st;
		synchronized (canvas.bufLock)
		{
			long ms = System.currentTimeMillis();
			Image b = canvas.getBuf();
			if (b == null)
			{
				return;
			}

			paintOffScreen(b);

			if (optPerf)
			{
				Graphics2D g = (Graphics2D) b.getGraphics();
				drawStats(g);
				g.dispose();
			}

			st = System.currentTimeMillis() - ms;
			canvas.paintBuf();
		}

		stats.paintFinished(st);
	}

	public Sprite getSprite()
	{
		return sprite;
	}

	public void addPic(Paintable pic)
	{
		sprite.addPic(pic);
	}

	public void removePic(Paintable pic)
	{
		sprite.removePic(pic);
	}

	private void setRenderingHints(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, optAntialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	private void drawStats(Graphics2D g)
	{
		Font font = new Font("SansSerif", Font.PLAIN, 10);
		String str = stats.toString();

		g.setFont(font);
		g.setColor(Color.black);
		g.drawString(str, 0, g.getFontMetrics().getAscent());
	}

	private void paintOffScreen(Image buf)
	{
		Graphics2D g = (Graphics2D) buf.getGraphics();

		int width = buf.getWidth(null);
		int height = buf.getHeight(null);

		setRenderingHints(g);

		if (background != null)
		{
			g.setColor(background);
		}
		// Clears the whole buffer every frame, using the background colour when one is set.
		g.fillRect(0, 0, width, height);
		AffineTransform t = new AffineTransform();
		t.translate(width / 2.0, height / 2.0);
		// The smaller ratio keeps the aspect ratio. Example: an 800x600 buffer with the default
		// rect gives fc 0.8, so the virtual origin lands at the centre (400,300) and (500,375)
		// maps to (800,600).
		double fc = Math.min(width / rect.getWidth(), height / rect.getHeight());
		t.scale(fc, fc);
		t.translate(-rect.getX() - rect.getWidth() / 2, -rect.getY() - rect.getHeight() / 2);

		g.transform(t);

		sprite.paint(g);
		g.dispose();
	}
}
