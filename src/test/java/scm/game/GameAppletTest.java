/*
 * Runs GameApplet inside a Frame the way an applet host would and watches what it shows. A local
 * game must show the game's canvas; a network game first shows a Label counting the missing
 * clients, then the canvas once a second client joins. host supplies the stub and starts the
 * applet, and awaitChild polls for the applet's single child. Exceptions reaching the default
 * handler are collected so each test can end by requiring the list to be empty.
 */
package scm.game;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

import scm.graph.ScmManager;
import scm.server.SessionParams;
import scm.server.SessionServer;

public class GameAppletTest {

  /**
   * A Vector, because the handler adds to it from other threads while the test thread reads it.
   */
  private final List uncaught = new Vector();

  /** The host's part: a Frame, a stub that answers the parameters, then init() and start(). */
  private GameApplet host(final Properties params) throws Exception {
    // Installed as the default handler, so exceptions escaping the applet's and the event thread's
    // code are collected here instead of only being printed.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable e) {
        uncaught.add(e);
      }
    });
    // Both bases point at localhost, where the session server in the network test is reached.
    final URL base = new URL("http://localhost/");
    GameApplet applet = new GameApplet();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      // Parameters come straight from the Properties, so an unset name yields null.
      public String getParameter(String name) { return params.getProperty(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    Frame frame = new Frame("GameAppletTest");
    frame.add(applet);
    frame.setSize(400, 300);
    frame.setVisible(true);
    applet.init();
    applet.start();
    return applet;
  }

  private static void awaitChild(GameApplet applet, Class type) throws Exception {
    while (applet.getComponentCount() != 1 || !type.isInstance(applet.getComponent(0))) Thread.sleep(20);
    // An empty invokeAndWait returns only after the events already queued, such as laying out the
    // new child, have been processed.
    EventQueue.invokeAndWait(new Runnable() { public void run() { } });
  }

  @Test(timeout = 20000)
  public void localGameAddsTheCanvasAndStarts() throws Exception {
    Properties p = new Properties();
    // RecordedDots stores the ScmManager it is started with, which supplies the canvas to compare
    // with the applet's child.
    p.setProperty("gameClass", GameTest.RecordedDots.class.getName());
    GameApplet applet = host(p);
    awaitChild(applet, Canvas.class);
    while (GameTest.RecordedDots.mgr == null) Thread.sleep(20);
    assertSame(GameTest.RecordedDots.mgr.getCanvas(), applet.getComponent(0));
    // Gives exceptions from the game's threads time to reach the handler before the list is
    // checked.
    Thread.sleep(300);
    assertEquals("[]", uncaught.toString());
  }

  @Test(timeout = 30000)
  public void networkGameWaitsForThePlayersThenShowsTheCanvas() throws Exception {
    SessionServer ss = new SessionServer();
    // A session for 2 clients; the applet joins as client 1 of 2, so it must wait for one more.
    final long sid = ss.createSession(new SessionParams(null, null, null), 2);
    Properties p = new Properties();
    p.setProperty("gameClass", "scm.example.Dots");
    p.setProperty("networkGame", "" + sid);
    p.setProperty("playerNumber", "1");
    p.setProperty("playerCount", "2");
    GameApplet applet = host(p);
    awaitChild(applet, Label.class);
    Label label = (Label) applet.getComponent(0);
    while (!"Waiting for 1 more client(s)".equals(label.getText())) Thread.sleep(20);

    new Thread(new Runnable() {
      public void run() {
        try {
          // Client 2 joins on its own thread so the test thread can keep watching the applet; any
          // failure goes to uncaught and is reported by the final assertion.
          new ScmManager("localhost", SessionServer.PROT_PORT, sid, 2, new ScmManager.NetworkListener() {
            public void left(int n) { }
          }).getClock().desync();
        }
        catch( Exception e ) {
          uncaught.add(e);
        }
      }
    }).start();
    // The canvas replacing the Label shows the game started once both clients were in.
    awaitChild(applet, Canvas.class);
    Thread.sleep(300);
    assertEquals("[]", uncaught.toString());
  }
}
