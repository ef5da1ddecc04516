/*
 * Contract for checking whether a key, given by scan code, is held and for adding or removing
 * key-down and key-up handlers.
 */
package scm.graph;

public interface Controller {
    public boolean isKeyDown(int scanCode);
    public void addKeyDownHandler(KeyHandler h);
    public void removeKeyDownHandler(KeyHandler h);
    public void addKeyUpHandler(KeyHandler h);
    public void removeKeyUpHandler(KeyHandler h);
}
