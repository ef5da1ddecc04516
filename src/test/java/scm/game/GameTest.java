/*
 * Drives the Dots example through a local game and through GameMain's argument check. RecordedDots
 * keeps the ScmManager each start receives in a static field, which tests in this and other
 * classes read. disc finds the painted centre by drawing the surface's sprite into an image and
 * averaging the covered pixels, and key sends key events straight to the canvas.
 */
package scm.game;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import scm.example.Dots;
import scm.graph.KeyHandler;
import scm.graph.ScmManager;

public class GameTest {

  public static class RecordedDots extends Dots {
    /**
     * Static and overwritten by every start, so it holds the manager of the most recently started
     * game.
     */
    public static ScmManager mgr;
    public void start(ScmManager mgr, int numPlayers) {
      RecordedDots.mgr = mgr;
      super.start(mgr, numPlayers);
    }
  }

  /** The centre of the disc, as the surface's sprite paints it. */
  static Point2D disc(ScmManager mgr) {
    // A 1000 x 750 image with its origin moved to the centre covers the range Dots places discs in
    // (±400, ±300) plus the 20-pixel radius.
    BufferedImage im = new BufferedImage(1000, 750, BufferedImage.TYPE_INT_ARGB);
    java.awt.Graphics2D g = im.createGraphics();
    g.translate(500, 375);
    mgr.getSurface().getSprite().paint(g);
    g.dispose();
    double sx = 0, sy = 0, n = 0;
    for (int y = 0; y < 750; y++)
      for (int x = 0; x < 1000; x++)
        if (im.getRGB(x, y) >>> 24 != 0) { sx += x; sy += y; n++; }
    return new Point2D.Double(Math.round(sx / n), Math.round(sy / n));
  }

  static void key(Component c, int id, int code) {
    c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
  }

  @Test(timeout = 30000)
  public void localKeysMoveThePlayersDisc() throws Exception {
    // One player, so controller 1 takes the arrow keys.
    Game.startLocalGame(RecordedDots.class, "Dots", 1);
    ScmManager mgr = RecordedDots.mgr;
    final List downs = new Vector();
    mgr.getController(1).addKeyDownHandler(new KeyHandler() {
      public void run(int key) {
        downs.add(new Integer(key));
      }
    });
    Component canvas = mgr.getCanvas();
    Thread.sleep(500);
    Point2D p0 = disc(mgr);

    key(canvas, KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT);
    // A repeated press while the key is already down must not raise a second key-down, which the
    // count of 1 below checks; SPACE maps to no controller key and raises none.
    key(canvas, KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT); // auto-repeat
    key(canvas, KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE); // not mapped
    // At STEP 3 every 20 ms, 300 ms of holding moves the disc about 45 pixels, so the required 20
    // leaves room for timing.
    Thread.sleep(300);
    key(canvas, KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT);
    Thread.sleep(200);
    Point2D p1 = disc(mgr);
    assertTrue(p0 + " -> " + p1, p1.getX() > p0.getX() + 20);
    assertEquals(p0.getY(), p1.getY(), 0);
    // Once the key is released, the disc must stay where it stopped.
    Thread.sleep(300);
    assertEquals(p1, disc(mgr));
    assertEquals(1, downs.size());
    assertEquals(new Integer(1), downs.get(0)); // VK_RIGHT is key 1 of the arrows
  }

  @Test
  public void gameMainWithWrongArgumentsPrintsUsage() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    PrintStream old = System.out;
    int threads = Thread.activeCount();
    System.setOut(new PrintStream(bos));
    try {
      // Three arguments must be rejected with the usage text, and the thread count afterwards
      // shows no thread was left running.
      GameMain.main(new String[] { "scm.example.Dots", "localhost", "1" });
    }
    finally {
      System.setOut(old);
    }
    assertTrue(bos.toString().startsWith("Usage: GameMain"));
    assertEquals(threads, Thread.activeCount());
  }
}
