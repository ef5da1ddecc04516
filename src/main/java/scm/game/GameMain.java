/*
 * Command-line launcher that joins a networked game session using the game class, host, player
 * number and player count given as arguments.
 */
package scm.game;

import java.io.IOException;

import scm.Err;
import scm.graph.ScmManager;
import scm.graph.SurfFrame;
import scm.server.SessionServer;

/*
 * Defines the command line interface to the Game class.
 */
public class GameMain {

  public static void main(String[] args) {
    // Prints usage unless exactly four arguments are given; a player number or count that is not a
    // number throws NumberFormatException.
    if (args.length != 4) {
      System.out.println("Usage: GameMain <ClassName> <HostName> <PlayerNo> <PlayerCount>");
      return;
    }

    final String gameClass = args[0];
    final String hostName = args[1];
    Class gc;
    try {
      gc = Class.forName(gameClass);
    }
    catch( ClassNotFoundException e ) {
      throw Err.err(e);
    }

    final Game g = Game.newGameInstance(gc);
    final int playerNumber = Integer.parseInt(args[2]);
    final int playerCount = Integer.parseInt(args[3]);
    final ScmManager.NetworkListener list = new ScmManager.NetworkListener() {
      public void left(final int n) {
        System.out.println("Waiting for " + n + " more client(s)");
      }
    };

    // Connecting waits for the other clients, and the listener prints how many are still missing,
    // so main can return while this thread carries on.
    new Thread(new Runnable() {
      public void run() {
        ScmManager mgr;
        try {
          mgr = new ScmManager(hostName, SessionServer.PROT_PORT, 1L, playerNumber, list);
        }
        catch( IOException e ) {
          throw Err.err(e);
        }

        // The order matches the applet: initialize for the network, show the surface, start the
        // game, then desync the clock.
        g.initNetworkGame(mgr, playerNumber, playerCount);
        SurfFrame.show(gameClass + "@" + hostName, mgr.getSurface());
        g.start(mgr, playerCount);
        mgr.getClock().desync();
      }
    }).start();
  }
}
