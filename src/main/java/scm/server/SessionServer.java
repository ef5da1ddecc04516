/*
 * Hosts sessions keyed by increasing ids and accepts client connections on PROT_PORT, handling
 * each on its own pool thread. In protConn the client's version string must match exactly; it then
 * names a session id and a client id, and the matching Session takes over the socket through join.
 * Sessions drop out of the map through the close handler set in createSession. The map and the id
 * counter are guarded by this object's lock.
 */
package scm.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import scm.Err;
import scm.NonBlockingOutputStream;
import scm.ScmUtils;
import scm.ThreadPool;

/**
 * Сервер сессий: принимает клиентов на порту {@link #PROT_PORT}
 * и присоединяет их к запрошенным сессиям.
 */
public class SessionServer {
    /**
     * Milliseconds for setSoTimeout: 5*60*1000 = 300000, five minutes for the handshake; Session
     * clears it when play starts.
     */
    private static final int AUTH_TIMEOUT = 5*60*1000;
    public static final int PROT_PORT = 2520;
    /**
     * Compared char by char against the client's greeting, trailing newline included, 17 chars in
     * all.
     */
    public static final String PROT_CLIENT_STR = "SCM v0.21 client\n";
    public static final String PROT_SERVER_STR = "SCM v0.21 server\n";
    
    /** Список сессий */
    private Map sessions = new HashMap();
    /** id последней сессии */    
    private long lastSid;
    
    /** Конструктор, вызывает нить сервера авторизации */
    public SessionServer() {
        final ServerSocket protSS;
        try {
            // Binding fails if the port is taken; the IOException is passed to Err.err and its
            // result thrown, so the constructor does not complete.
            protSS = new ServerSocket(PROT_PORT);
        } catch (IOException e) {
            throw Err.err(e);
        }
        // The accept loop runs on a pool thread, so the constructor returns right after binding.
        ThreadPool.start(new Runnable() {
            public void run() {
                protAcceptProcess(protSS);
            }
        });
    }
    
    /**
     * Snapshot in HashMap order that wraps the live Session objects.
     */
    public synchronized SessionDescr[] getSessions() {
        SessionDescr[] sd = new SessionDescr[sessions.size()];
        int i = 0;
        for (Iterator it = sessions.keySet().iterator(); it.hasNext();) {
            Long k = (Long) it.next();
            sd[i] = new SessionDescr(k.longValue(), (Session) sessions.get(k));
            i++;
        }
        return sd;
    }
    
    public synchronized long createSession(SessionParams sp, int clientCount) {
        ClientDescr[] cds = new ClientDescr[clientCount];
        // Client i+1 controls only controller i+1; e.g. a count of 2 gives cid 1 with {1} and cid
        // 2 with {2}.
        for (int i=0; i<cds.length; i++) cds[i] = new ClientDescr(i+1, new int[] {i+1});
        return createSession(sp, cds);
    }
    
    public synchronized Session getSession(long sid) {
        return (Session) sessions.get(new Long(sid));
    }
    
    public synchronized long createSession(SessionParams sp, ClientDescr[] cds) {
        final long sid = ++lastSid;
        Session s = new Session(sp, cds);
        // Runs when the session closes and drops it from the map; sid is final so the runnable can
        // capture it.
        s.setCloseHandler(new Runnable() {
            public void run() {
                removeSession(sid);
            }
        });
        System.out.println("Session created "+sid);
        sessions.put(new Long(sid), s);
        return sid;
    }
    
    private synchronized void removeSession(long sid) {
        sessions.remove(new Long(sid));
        System.out.println("Session removed "+sid);
    }
    
    /**
     * Returns true only when a session took the socket; false tells the caller to close it.
     */
    private boolean protConn(final Socket s, final DataInputStream in, final DataOutputStream out) throws IOException {
        s.setTcpNoDelay(true);
        s.setSoTimeout(AUTH_TIMEOUT);
     
        // The greeting is an int length, then that many chars of two bytes each; a wrong length
        // fails before any char is read.
        int clientStrLen = in.readInt();
        if (clientStrLen != PROT_CLIENT_STR.length()) {
            return false;
        }
        for (int i=0; i<PROT_CLIENT_STR.length(); i++)
            if (in.readChar() != PROT_CLIENT_STR.charAt(i))
                return false;
        
        ScmUtils.writeStr(out, PROT_SERVER_STR);
        out.flush();
        
        // The request is a long session id, then an int client id.
        long sid = in.readLong();
        int cid = in.readInt();
        
        Session session = getSession(sid);
        if (session == null) {
            // Error code 1, in the same -1, code, message layout that Session uses for codes 2 and
            // 3.
            out.writeInt(-1);
            out.writeInt(1);
            ScmUtils.writeStr(out, "No such session");
            out.flush();
            return false;
        }
        
        // getSession holds this server's lock only briefly; join itself runs under the Session's
        // lock.
        return session.join(s, in, out, cid);
    }  
    
    private void protAcceptProcess(ServerSocket ss) {
        try {
            while (true) {
                // Blocks for each connection; the loop ends only when accept throws.
                final Socket sock = ss.accept();
                
                ThreadPool.start(new Runnable () {
                    public void run() {
                        try {
                            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                            DataOutputStream out = new DataOutputStream(new NonBlockingOutputStream(sock.getOutputStream()));
                            // On false nothing keeps the socket, so it is closed here; on true the
                            // Session owns it.
                            if (!protConn(sock, in, out)) {
                                out.close();
                                ScmUtils.closeSock(sock);
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            ScmUtils.closeSock(sock);
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
