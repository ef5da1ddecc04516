/*
 * Callback run with the scan code of a key event.
 */
package scm.graph;

public interface KeyHandler {
    public void run(int scanCode);
}
