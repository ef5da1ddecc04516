/*
 * Runs a SessionServer and connects ScmManager clients to it on their own threads. Two clients
 * join one session, must agree on their random numbers, and must hear the same key-down at the
 * same clock time; later connection attempts must be refused with numbered server errors. Client
 * keeps the manager it made or what its constructor threw, plus the values passed to its
 * listener's left.
 */
package scm.server;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import scm.graph.KeyHandler;
import scm.graph.ScmManager;

public class NetworkPlayTest {

  private static class Client extends Thread {
    final int id;
    final long sid;
    final List left = new Vector();
    /**
     * Volatile, because it is written on the client thread and read by the test thread after join.
     */
    volatile ScmManager mgr;
    volatile Throwable failure;
    Client(long sid, int id) {
      this.sid = sid;
      this.id = id;
      start();
    }
    public void run() {
      try {
        mgr = new ScmManager("localhost", SessionServer.PROT_PORT, sid, id, new ScmManager.NetworkListener() {
          public void left(int n) {
            left.add(new Integer(n));
          }
        });
      }
      catch( Throwable t ) {
        failure = t;
      }
    }
  }

  /**
   * Requires that no manager was made and that the failure is an Error whose message contains
   * "Server error <code>:".
   */
  private static void refused(long sid, int cid, String code) throws InterruptedException {
    Client c = new Client(sid, cid);
    c.join(10000);
    assertNull(c.mgr);
    assertTrue(String.valueOf(c.failure), c.failure instanceof Error && c.failure.getMessage().indexOf("Server error " + code + ":") >= 0);
  }

  @Test(timeout = 60000)
  public void serverRelaysKeysToAllClients() throws Exception {
    SessionServer ss = new SessionServer();
    long sid = ss.createSession(new SessionParams(null, null, null), 2);
    Client c1 = new Client(sid, 1);
    Thread.sleep(300);
    // While only client 1 has joined, one of the two client ids is still missing.
    assertEquals(1, ss.getSession(sid).getMissingCids().length);
    Client c2 = new Client(sid, 2);
    c1.join(10000);
    c2.join(10000);
    // Client 1, joining first, receives 1 and then 0; client 2 receives only 0.
    assertEquals("[1, 0]", c1.left.toString());
    assertEquals("[0]", c2.left.toString());
    assertTrue(ss.getSession(sid).isJoiningFinished());

    ScmManager m1 = c1.mgr, m2 = c2.mgr;
    // The random sequence must match on both clients, value for value.
    for (int i = 0; i < 3; i++) assertEquals(m1.rand(), m2.rand(), 0);

    final List heard = new Vector();
    ScmManager[] ms = { m1, m2 };
    for (int i = 0; i < 2; i++) {
      final ScmManager m = ms[i];
      m.getController(1).addKeyDownHandler(new KeyHandler() {
        public void run(int key) {
          heard.add(m.getClock().getTime() + ":" + key);
        }
      });
      m.getClock().desync();
    }
    // Only client 1 gets a local controller, mapping VK_UP to key 0; client 2 can hear the key
    // only through the server.
    m1.createLocalController(1, new int[] { KeyEvent.VK_UP });
    Component canvas = m1.getCanvas();
    KeyListener kl = canvas.getKeyListeners()[0];
    // The key listener is called directly, so neither focus nor the event queue is involved.
    kl.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
    while (heard.size() < 2) Thread.sleep(20);
    // Both clients must record the same clock time and key 0.
    assertEquals(heard.get(0), heard.get(1));
    assertTrue(((String)heard.get(0)).endsWith(":0"));

    // An unknown session gives code 1, client 1 of the already full session gives code 3, and
    // client id 3 in a 2-client session gives code 2.
    refused(sid + 1, 1, "1");
    refused(sid, 1, "3");
    long sid2 = ss.createSession(new SessionParams(null, null, null), 2);
    refused(sid2, 3, "2");
    Client again = new Client(sid2, 1);
    Thread.sleep(300);
    // A second client 1 in sid2, while the first still waits, is refused with code 2 as well, and
    // the waiting client must stay connected.
    refused(sid2, 1, "2");
    assertTrue(again.isAlive());
  }
}
