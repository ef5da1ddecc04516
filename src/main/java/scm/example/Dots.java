package scm.example;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;

import scm.game.Game;
import scm.graph.Clock;
import scm.graph.Controller;
import scm.graph.Paintable;
import scm.graph.ScmManager;
import scm.graph.Sprite;
import scm.graph.Trans;

/*
 * The engine's example game: each player moves a coloured disc with the keys
 * (arrow keys; W, A, S, D for a second player at the same keyboard).
 */
public class Dots extends Game {

  /**
   * Keys 0 to 3 of the controller are left, right, up, down; run() reads 1 minus 0 for x and 3
   * minus 2 for y.
   */
  private static final int[] ARROWS = { KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN };
  private static final int[] WASD = { KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_W, KeyEvent.VK_S };
  private static final double STEP = 3;

  public void initLocalGame(ScmManager mgr) {
    mgr.createLocalController(1, ARROWS);
    mgr.createLocalController(2, WASD);
  }

  public void initNetworkGame(ScmManager mgr, int playerNo, int numPlayers) {
    // The session server lets client N send for controller N alone.
    mgr.createLocalController(playerNo, ARROWS);
  }

  public void start(ScmManager mgr, int numPlayers) {
    mgr.getSurface().setBackground(Color.white);
    for (int p = 1; p <= numPlayers; p++) {
      // rand() gives the same numbers on every client, so all clients place and colour alike.
      final Color color = new Color((float)mgr.rand(), (float)mgr.rand(), (float)mgr.rand());
      Sprite disc = new Sprite(new Paintable() {
        public void paint(Graphics2D g) {
          g.setColor(color);
          g.fillOval(-20, -20, 40, 40);
        }
      });
      final Trans trans = disc.addTrans();
      // rand() also feeds the Color components, which must lie from 0 to 1, so the disc starts
      // within 400 across and 300 down or up of the origin.
      trans.translate(mgr.rand() * 800 - 400, mgr.rand() * 600 - 300);
      mgr.getSurface().addPic(disc);

      final Controller c = mgr.getController(p);
      final Clock clock = mgr.getClock();
      clock.startThread(new Runnable() {
        public void run() {
          while (true) {
            // Opposite keys held together cancel out; positive y is down the screen.
            trans.translate(STEP * (key(c, 1) - key(c, 0)), STEP * (key(c, 3) - key(c, 2)));
            clock.sleep(20);
          }
        }
      });
    }
  }

  private static int key(Controller c, int key) {
    return c.isKeyDown(key) ? 1 : 0;
  }

  public static void main(String[] args) {
    // The optional first argument is the number of players, one without it.
    Game.startLocalGame(Dots.class, "Dots", args.length > 0 ? Integer.parseInt(args[0]) : 1);
  }
}
