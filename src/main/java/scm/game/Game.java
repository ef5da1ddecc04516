/*
 * Base class that each game extends; it is created by reflection from a Class object and set up
 * against an ScmManager. The local start sequence is: create the manager, show its surface,
 * initialize, start, then resync and desync the clock.
 */
package scm.game;

import scm.Err;
import scm.graph.ScmManager;
import scm.graph.SurfFrame;

/*
 * Defines (the usual option) template methods for initializing a game.
 */
public abstract class Game {

  public abstract void start(ScmManager mgr, int numPlayers);

  public abstract void initLocalGame(ScmManager mgr);

  /**
   * By default only player 1 runs the local initialization, and the other players rely on the
   * network session.
   */
  public void initNetworkGame(ScmManager mgr, int playerNo, int numPlayers) {
    if (playerNo == 1) this.initLocalGame(mgr);
  }

  /**
   * Needs a public no-argument constructor; otherwise the reflection failure is rethrown through
   * Err.err.
   */
  public static Game newGameInstance(Class gc) {
    try {
      return (Game)gc.newInstance();
    }
    catch( InstantiationException e ) {
      throw Err.err(e);
    }
    catch( IllegalAccessException e ) {
      throw Err.err(e);
    }
  }

  public static void startLocalGame(Class gameClass, String gameName, int numPlayers) {
    Game g = newGameInstance(gameClass);
    ScmManager mgr = new ScmManager();
    SurfFrame.show(gameName, mgr.getSurface());
    g.initLocalGame(mgr);
    g.start(mgr, numPlayers);
    mgr.getClock().resyncTime();
    mgr.getClock().desync();
  }
}
