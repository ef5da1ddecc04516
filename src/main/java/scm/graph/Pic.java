/*
 * Paintable that draws an image scaled to fit sw by sh and centred on the origin; without sizes it
 * uses the image's own, and a null image paints nothing.
 */
package scm.graph;

import java.awt.Graphics2D;
import java.awt.Image;

public class Pic implements Paintable {

    private Image im;
    private double sw, sh;

    public Pic(Image im, double sw, double sh) {
	this.im = im;
	this.sw = sw;
	this.sh = sh;
    }

    public Pic(Image im) {
	this(im, im.getWidth(null), im.getHeight(null));
    }

    public Pic(String filename) {
	this(GraphUtils.loadImage(filename));
    }

    // implementing Paintable
    public void paint(Graphics2D g) {
	if (im != null) GraphUtils.drawImage(g, im, sw, sh);
    }

}
