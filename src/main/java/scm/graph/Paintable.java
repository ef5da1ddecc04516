/*
 * Anything that can draw itself onto a Graphics2D.
 */
package scm.graph;

import java.awt.Graphics2D;

public interface Paintable {

    public void paint(Graphics2D g);

}
