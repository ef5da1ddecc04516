package scm.server;

/**
 * Client cid and the controller ids whose events the server accepts from that client.
 */
public class ClientDescr {
    /** Некий id. Из GUI просто нумеруем от 1. */
    final int cid;
    /** Список контролируемых данным клиентом контроллеров */
    final int[] contrIds;
    
    
    public ClientDescr(int cid, int[] contrIds) {
        this.cid = cid;
        this.contrIds = contrIds;
    }
}
