/*
 * Runs one multiplayer session. Author admits each expected client id once, and when the last one
 * joins it starts a sender thread plus one receiver thread per client. Receivers read key events
 * from their client, stamp them with the session clock and queue them in State. Each interval the
 * sender drains State and sends the same batch to every live client, ending it with the current
 * clock time. A client whose socket fails or who sends a foreign controller id is disposed and
 * leaves ClientList; once the list is empty the sender closes the session, which starts the close
 * handler.
 */
package scm.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import scm.ScmUtils;
import scm.ThreadPool;
import scm.graph.Clock;

public class Session {
    /** Запускается при закрытии сессии */
    private volatile Runnable closeHandler;
    /** Зерно случайных чисел, передаваемое клиентам */
    private final long seed = System.currentTimeMillis();
    /** Шаг синхронизации */
    private final double interval = 50;
    /** Время "с начала сессии", последовательно */
    private final Clock clock = new Clock();
    /** Список клиентов */
    private final ClientList clientList = new ClientList();
    /** Накопленные, еще не разосланные события */
    private final State state = new State();
    /** Присоединение клиентов и начало сессии */
    private final Author author;
    private final SessionParams sp;
    
    /**
     * One key event; time comes from the server clock and is never read from the client.
     */
    private static class Event {
        public double time;
        public boolean pressed;
        public int contrId;
        public int key;
    }
    
    private class State {
        private LinkedList events = new LinkedList();
        
        public synchronized void add(Event e) {
            events.add(e);
        }
        
        /**
         * Swaps in a fresh list under the lock, so receivers can keep adding while the returned
         * batch is sent; State never touches the old list again.
         */
        public synchronized Collection retrieveEvents() {
            Collection es = events;
            events = new LinkedList();
            return es;
        }
    }
    
    private class ClientList {
        private LinkedList list = new LinkedList();
        
        public synchronized void add(Client client) {
            list.add(client);
            System.out.println("Client "+client.cd.cid+" added to "+Session.this);
        }
        
        public synchronized void remove(Client client) {
            System.out.println("Client "+client.cd.cid+" removed from "+Session.this);
            list.remove(client);
        }
        
        /**
         * Returns a copy, so callers iterate without this lock while disposed clients remove
         * themselves.
         */
        public synchronized Collection getAll() {
            return new LinkedList(list);
        }
    }
    
    private class Client {
        private Socket socket;  // NULL for closed client
        public final DataInputStream in;
        public final DataOutputStream out;
        public final ClientDescr cd;
        public Client(Socket socket, DataInputStream in, DataOutputStream out, ClientDescr cd) {
            this.socket = socket;
            this.in = in;
            this.out = out;
            this.cd = cd;
        }
        
        /** Unsynchronized */
        private void dispose() {
            // Callers hold this client's lock; a null socket means the client is already disposed,
            // so repeat calls do nothing.
            if (socket == null) return;
            final Socket s = socket;
            // The socket closes on a pool thread, so dispose does not wait for it; leaving
            // ClientList is what lets the sender stop once no clients remain.
            ThreadPool.start(new Runnable() { public void run() { ScmUtils.closeSock(s); }});
            socket = null;
            clientList.remove(this);
        }
        
        public synchronized void setNoTimeout() {
            if (socket == null) return;
            try {
                // Clears the five-minute handshake timeout set in SessionServer.protConn, so reads
                // during play block until the client sends or the socket closes.
                socket.setSoTimeout(0);
            } catch (IOException e) {
                dispose();
            }            
        }
        
        public synchronized void closeClient() {
            dispose();            
        }
        
        public synchronized void sendWaitProgress(int n) {
            if (socket == null) return;
            try {
                // Number of clients still missing; 0 follows the last join and means the game is
                // starting.
                out.writeInt(n);
                out.flush();
            } catch (IOException e) {
                dispose();
            }
        }
        
        /**
         * Each event is written as time, 1 for pressed or 2 for released, controller id and key;
         * an empty batch still gets the trailer.
         */
        public synchronized void sendEvents(Collection es) {
            if (socket == null) return;
            try {
                Iterator i = es.iterator();
                while (i.hasNext()) {
                    Event e = (Event) i.next();
                    out.writeDouble(e.time);
                    out.writeInt(e.pressed ? 1 : 2);
                    out.writeInt(e.contrId);
                    out.writeInt(e.key);
                }
                
                // Trailer: the current clock time plus a 0 in the press-flag slot, which marks the
                // end of the batch.
                out.writeDouble(clock.getTime());
                out.writeInt(0);
                out.flush();
            } catch (IOException e) {
                dispose();
            }
        }
    }
    
    /**
     * Runs on its own thread from startGame, taking a fresh client snapshot each tick, so a client
     * disposed mid-broadcast is skipped on the next tick.
     */
    private void senderProcess() {
        while (true) {
            final Collection clients = clientList.getAll();
            if (clients.isEmpty()) break;
            final Collection es = state.retrieveEvents();
            // The same collection goes to every client, and a write failure disposes only that
            // client.
            for (Iterator it = clients.iterator(); it.hasNext();) ((Client) it.next()).sendEvents(es);
            clock.sleep(interval);
        }
        close();
    }  
    
    /**
     * The client's controller ids form the allowed set; e.g. under createSession(sp, 3) client 2
     * owns only controller 2, so an event for controller 3 ends the loop and closes client 2.
     */
    private void receiverProcess(final Client client) {
        client.setNoTimeout();
        final DataInputStream in = client.in;
        TreeSet ts = new TreeSet();
        int[] contrIds = client.cd.contrIds;
        for (int i=0; i<contrIds.length; i++) ts.add(new Integer(contrIds[i]));
        try {
            while (true) {                
                final Event e = new Event();
                /** Время клиента не используется, событию назначается время сервера */
                in.readDouble();
                // Any flag other than 1 counts as a release, matching the 1/2 encoding sent back
                // out.
                e.pressed = in.readInt() == 1;
                e.contrId = in.readInt();
                e.key = in.readInt();
                if (!ts.contains(new Integer(e.contrId))) break;
                
                // The time is assigned, and the event queued, only inside the runnable handed to
                // clock.syncThread.
                clock.syncThread(new Runnable() {
                    public void run() {
                        e.time = clock.getTime();
                        state.add(e);
                    }
                });
            }
        } catch (IOException e1) {
        }
        
        // Reached on a bad controller id or on EOF or socket error, which all end reading the same
        // way.
        client.closeClient();
    }
    
    /**
     * Tracks which client ids may still join; missing maps each cid to its descriptor and shrinks
     * by one per successful join.
     */
    private class Author {
        private boolean finished;
        private HashMap missing = new HashMap();
        private final int total;
    
        public Author(ClientDescr[] cds) {
            this.total = cds.length;
            for (int i=0; i<cds.length; i++) missing.put(new Integer(cds[i].cid), cds[i]);
        }
        
        /**
         * Error reply layout is -1, code, message; codes here are 2 for an unknown cid and 3 for
         * joining finished, and it returns false so callers can return it directly.
         */
        private boolean sendErr(DataOutputStream out, int errCode, String errStr) throws IOException {
            out.writeInt(-1);
            out.writeInt(errCode);
            ScmUtils.writeStr(out, errStr);
            out.flush();
            return false;
        }
        
        private void sendRem(final int n) {
            for (Iterator it = clientList.getAll().iterator(); it.hasNext();) ((Client) it.next()).sendWaitProgress(n);
        }
        
        public synchronized boolean isJoiningFinished() {
            return finished;
        }        
        
        public synchronized int getTotal() {
            return total;
        }
        
        public synchronized int[] getMissingCids() {
            int[] res = new int[missing.size()];
            int i = 0;
            // Order follows HashMap iteration, not cid order.
            for (Iterator it = missing.keySet().iterator(); it.hasNext(); i++)
                res[i] = ((Integer)it.next()).intValue();
            return res;
        }
        
        /** Синхронизация не требуется -- и так всем приходится ждать Session.join */
        public synchronized boolean join(final Socket s, final DataInputStream in, final DataOutputStream out, final int cid) throws IOException {
            // finished is set by startGame or closeAuthor, so any join after either gets code 3.
            if (finished) return sendErr(out, 3, "Joining finished");            
            final ClientDescr cd = (ClientDescr) missing.get(new Integer(cid));
            // A cid that already joined is no longer in missing, so joining with it again gets
            // code 2.
            if (cd == null) return sendErr(out, 2, "No such client");
            
            missing.remove(new Integer(cid));
            
            // Success reply: 0, total client count, seed and interval, sent before any
            // wait-progress ints.
            out.writeInt(0);
            out.writeInt(total);
            out.writeLong(seed);
            out.writeDouble(interval);
            out.flush();
            
            final Client client = new Client(s, in, out, cd);
            clientList.add(client);
            
            // Example: with total 3, the first join broadcasts 2, the second 1, and the third 0
            // and starts the game.
            final int t = missing.size();
            sendRem(t);
            
            if (t == 0) {
                startGame();
            }
            
            return true;
        }
        
        public synchronized void closeAuthor() {
            // Setting finished first stops further joins; clients are closed from a copy of the
            // list.
            finished = true;
            for (Iterator it = clientList.getAll().iterator(); it.hasNext();) ((Client) it.next()).closeClient();
        }
        
        /** Synchronize before */
        private void startGame() {
            // Called from join with this Author's lock held; setting finished here makes every
            // later join get code 3.
            System.out.println("Session started "+Session.this);
            finished = true;
            
            // The sender runs on the thread from clock.startThread, and each joined client's
            // receiver runs on the thread pool.
            clock.startThread(new Runnable() {
                public void run() {
                    senderProcess();
                }
            });
            
            for (Iterator it = clientList.getAll().iterator(); it.hasNext();) {
                final Client c = (Client) it.next();
                ThreadPool.start(new Runnable() {
                    public void run() {
                        receiverProcess(c);
                    }
                });
            }
            
            clock.resyncTime();
            clock.desync();
        }
    }
    
    //
    // Implementation of Session methods
    //
    
    public Session(SessionParams sp, ClientDescr[] clients) {
        this.sp = sp;
        this.author = new Author(clients);
    }
    
    /** Присоединение клиента, который удовлетворяет данной сессии.
     * После того, как все клиентов присоединились, игра начинается. */ 
    public synchronized boolean join(Socket socket, DataInputStream in, DataOutputStream out, int cid) throws IOException {
        // The Session lock is held around Author.join, so joins to one session run one at a time.
        return author.join(socket, in, out, cid);
    }
    
    /**
     * Reached from the sender when no clients remain, or from outside; every call closes the
     * remaining clients and, if a handler is set, starts it on a pool thread.
     */
    public synchronized void close() {
        author.closeAuthor();
        if (closeHandler != null) {
            ThreadPool.start(closeHandler);
        }
    }
    
    public synchronized void setCloseHandler(Runnable closeHandler) {
        this.closeHandler = closeHandler;
    }
    
    public synchronized boolean isJoiningFinished() {
        return author.isJoiningFinished();
    }
    
    public synchronized int[] getMissingCids() {
        return author.getMissingCids();
    }
    
    public synchronized SessionParams getSessionParams() {
        return sp;
    }
    
    public synchronized int getTotal() {
        return author.getTotal();
    }
}
