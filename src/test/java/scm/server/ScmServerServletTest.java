/*
 * Starts the web application on an embedded Jetty server at a free port, then uses
 * ScmServerServlet's static methods. They must list the game descriptors, read one, refuse paths
 * that leave the descriptor directory, and create a three-client session from the dots.game
 * descriptor.
 */
package scm.server;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class ScmServerServletTest {

  @Test(timeout = 60000)
  public void webAppMakesSessionsFromDescriptors() throws Exception {
    Server server = new Server(0);
    server.setHandler(new WebAppContext("src/main/webapp", "/"));
    server.start();
    try {
      assertEquals("[dots.game]", Arrays.toString(ScmServerServlet.getDescriptors()));
      Properties p = ScmServerServlet.getDescriptor("dots.game");
      assertEquals("scm.example.Dots", p.getProperty("class"));
      // Paths that climb out of the descriptor directory must give an empty Properties, not the
      // file's contents.
      assertTrue(ScmServerServlet.getDescriptor("../WEB-INF/web.xml").isEmpty());
      assertTrue(ScmServerServlet.getDescriptor("../../../../pom.xml").isEmpty());

      // The new session must take its class and jar from the descriptor, and its name must begin
      // with "Dots ".
      ScmServerServlet.addSession("dots.game", 3);
      SessionDescr[] sds = ScmServerServlet.getSessions();
      assertEquals(1, sds.length);
      Session s = ScmServerServlet.getSession(sds[0].sid);
      assertSame(sds[0].session, s);
      SessionParams sp = s.getSessionParams();
      assertEquals("scm.example.Dots", sp.gameClass);
      assertTrue(sp.name, sp.name.startsWith("Dots "));
      assertEquals("scm.jar", sp.jar);
      assertEquals(3, s.getTotal());
      // A new session is missing all three client ids and has not finished joining.
      assertEquals("[1, 2, 3]", Arrays.toString(s.getMissingCids()));
      assertFalse(s.isJoiningFinished());
    }
    finally {
      // Stopped in finally, so the server's threads and port are released even when an assertion
      // fails.
      server.stop();
    }
  }
}
