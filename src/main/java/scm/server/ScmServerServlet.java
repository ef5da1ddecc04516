/*
 * Gives static access to one SessionServer through the servlet instance stored in init, so the
 * static methods work only after the container has called init. Game descriptors are properties
 * files ending in .game in the web app's /upload folder. addSession reads one of them and creates
 * a session whose name has the current date appended. service ignores every request; the servlet
 * only holds the server.
 */
package scm.server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Сервлет-синглтон, дающий доступ к серверу сессий
 */
public class ScmServerServlet extends GenericServlet {
    private static final long serialVersionUID = 1L;
    
    private static ScmServerServlet instance;
    private SessionServer sessionServer;
    
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {}
    
    public void init() throws ServletException {
        super.init();
        // The static methods below read this field, which stays null until init runs.
        instance = this;
        // Creating the SessionServer binds the protocol port and starts its accept thread.
        this.sessionServer = new SessionServer();
    }
    
    /** Получить список описателей игр */
    public static String[] getDescriptors() {
        String root = instance.getServletContext().getRealPath("/upload");
        File f = new File(root);
        
        // The match ignores case, so "X.GAME" also passes; File.list returns null when root is not
        // a readable directory, and that null is returned unchanged.
        String[] names = f.list(new FilenameFilter() {
          public boolean accept(File curpath, String name) {
            return name.toLowerCase().endsWith(".game");
          }
        });
        
        return names;
    }
    
    /** Получить описатель игры */
    public static Properties getDescriptor(String descriptorName) {
        Properties p = new Properties();
        try {
            String path = instance.getServletContext().getRealPath("/upload/"+descriptorName);
            // Rejects names that resolve outside /upload, such as "../x.game", before any file is
            // opened.
            checkInsideUpload(path);
            InputStream in = new BufferedInputStream(new FileInputStream(path));
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A path or read failure is only printed, and the caller gets back the empty
            // Properties.
            e.printStackTrace();
        }
        return p;
    }
    
    /** Проверяет, что путь указывает на файл внутри папки /upload */
    private static void checkInsideUpload(String path) throws IOException {
        String root = instance.getServletContext().getRealPath("/upload");
        // getRealPath can return null when the context has no real file path; that case is treated
        // as outside the folder.
        if (path == null || root == null) throw new IOException("Descriptor is outside of upload folder: " + path);
        String base = new File(root).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Requiring base plus a separator rejects the folder itself and any sibling sharing its
        // prefix, e.g. /srv/upload2/a.game against base /srv/upload.
        if (!target.startsWith(base + File.separator)) {
            throw new IOException("Descriptor is outside of upload folder: " + path);
        }
    }
    
    public void destroy() {
        super.destroy();
    }  
            
    public static void addSession(String descriptorName, int sessions) {
        Properties p = getDescriptor(descriptorName);
        // An empty result means the descriptor could not be read or has no entries, so no session
        // is created.
        if (p.isEmpty()) return;
        // The keys class, name and jar fill gameClass, name and jar; the sessions argument is the
        // client count of the one new session.
        instance.sessionServer.createSession(new SessionParams(p.getProperty("class"), p.getProperty("name")+" "+new Date(), p.getProperty("jar")), sessions);
    }

    public static SessionDescr[] getSessions() {
        return instance.sessionServer.getSessions();
    }

    public static Session getSession(long sid) {
        return instance.sessionServer.getSession(sid);
    }
}
