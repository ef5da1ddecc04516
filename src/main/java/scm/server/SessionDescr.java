/*
 * Pairs a session id with its Session; SessionServer.getSessions returns an array of these as a
 * snapshot.
 */
package scm.server;

/**
 * См {@link SessionServer}.
 */
public final class SessionDescr {
    public final long sid;
    public final Session session;
    
    public SessionDescr(long sid, Session session) {
        this.sid = sid;
        this.session = session;
    }
}
