/*
 * Applet front end that reads the game class and the player settings from applet parameters. With
 * a networkGame parameter, it shows a waiting label, connects on a separate thread and then starts
 * the game on the event thread; otherwise it starts a local game at once.
 */
package scm.game;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Label;
import java.io.IOException;

import scm.Err;
import scm.graph.ScmManager;
import scm.server.SessionServer;

/*
 * Defines the applet interface to the Game class.
 */
public class GameApplet extends Applet {

  private static final long serialVersionUID = 1;

  /**
   * Returns defNum only when the parameter is absent; a value that is not a number makes parseInt
   * throw NumberFormatException.
   */
  private int getParamInt(String name, int defNum) {
    String s = getParameter(name);
    if (s == null) return defNum;

    return Integer.parseInt(s);
  }

  public void init() {
    super.init();
    // Defers all setup to the AWT event thread, so that the components are added and laid out
    // there.
    EventQueue.invokeLater( new Runnable() {
      public void run() {
        initGame();
      }
    });
  }

  public void initGame() {
    setLayout(new BorderLayout());
    String gc = getParameter("gameClass");
    Class gameClass;
    try {
      gameClass = Class.forName(gc);
    }
    catch( ClassNotFoundException e ) {
      throw Err.err(e);
    }

    final Game g = Game.newGameInstance(gameClass);
    final int playerCount = getParamInt("playerCount", 1);
    final int playerNumber = getParamInt("playerNumber", 1);
    final String networkGame = getParameter("networkGame");
    if (networkGame != null) {
      final Label label = new Label();
      add(label);
      invalidate();
      validate();

      // The listener can be called off the event thread, so it forwards the label update with
      // invokeLater.
      final ScmManager.NetworkListener listener = new ScmManager.NetworkListener() {
        public void left(final int n) {
          EventQueue.invokeLater( new Runnable() {
            public void run() {
              label.setText("Waiting for " + n + " more client(s)");
            }
          });
        }
      };

      // Connecting blocks until the other clients arrive, so it runs on its own thread and the
      // waiting label can keep updating.
      new Thread(new Runnable() {
        public void run() {
          final ScmManager mgr;
          try {
            mgr = new ScmManager(getCodeBase().getHost(), SessionServer.PROT_PORT, Integer.parseInt(networkGame), playerNumber, listener);
          }
          catch( IOException e ) {
            throw Err.err(e);
          }

          // The game is initialized and started back on the event thread, after the waiting label
          // has been removed.
          EventQueue.invokeLater(new Runnable() {
            public void run() {
              remove(label);
              g.initNetworkGame(mgr, playerNumber, playerCount);
              startGame(mgr, g, playerCount);
            }
          });
        }
      }).start();
    }
    else {
      ScmManager mgr = new ScmManager();
      g.initLocalGame(mgr);
      startGame(mgr, g, playerCount);
    }
  }

  /**
   * The canvas is added and validated before start, and the clock is desynced only after start.
   * Focus is requested later so that key input reaches the canvas.
   */
  private void startGame(final ScmManager mgr, Game g, int playerCount) {
    add(mgr.getCanvas());
    invalidate();
    validate();
    g.start(mgr, playerCount);
    mgr.getClock().desync();
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        mgr.getCanvas().requestFocus();
      }
    });
  }
}
