/*
 * Stand-in for an applet host (a browser's applet plug-in, or the JDK's appletviewer, which left
 * the JDK with version 11). It is not part of SCM. It runs with Java's single-file launcher:
 *
 *   java -cp target/scm.jar stubs/AppletViewer.java <AppletClass> [name=value ...]
 *
 * The name=value pairs are the applet's parameters; codebase=URL sets its code base and document
 * base (by default http://localhost/, the host that a network game connects to).
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "removal", "unchecked" })
public class AppletViewer {
  public static void main(String[] args) throws Exception {
    final Map params = new HashMap();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    final URL base = new URL(params.containsKey("codebase") ? (String) params.get("codebase") : "http://localhost/");
    Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      public String getParameter(String name) { return (String) params.get(name); }
      // Null here, unlike a browser or appletviewer, which supply a context for showDocument and
      // getApplet.
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    Frame frame = new Frame(args[0]);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    frame.add(applet);
    frame.setSize(800, 600);
    frame.setVisible(true);
    applet.init();
    applet.start();
  }
}
