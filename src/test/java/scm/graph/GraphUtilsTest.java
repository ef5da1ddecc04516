/*
 * Checks three GraphUtils services: loading an image resource and drawing it through Pic without
 * changing its size or colours, interpolating between two affine transforms, and erase, which
 * moves a Trans toward the identity over clock time and then removes it.
 */
package scm.graph;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import scm.Sem;

public class GraphUtilsTest {

    /**
     * The expected colours of rgb.png's bottom row, left to right, as ARGB ints; the last pixel is
     * fully transparent.
     */
    private static final int[] RGBA = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0 };

    @Test
    public void loadImageAndPicKeepSizeAndColours() {
	BufferedImage im = GraphUtils.loadImage("rgb.png");
	assertEquals(4, im.getWidth());
	assertEquals(3, im.getHeight());
	for (int x = 0; x < 4; x++) assertEquals(RGBA[x], im.getRGB(x, 2));

	BufferedImage out = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
	Graphics2D g = out.createGraphics();
	// Shifting by half of 4 x 3 makes the image's pixels line up exactly with the output's.
	g.translate(2, 1.5); // Pic draws centred on the origin
	new Pic("rgb.png").paint(g);
	g.dispose();
	for (int x = 0; x < 4; x++) assertEquals(RGBA[x], out.getRGB(x, 1));
    }

    @Test
    public void combineInterpolates() {
	AffineTransform a = AffineTransform.getTranslateInstance(10, 20);
	AffineTransform b = AffineTransform.getScaleInstance(3, 5);
	assertEquals(a, GraphUtils.combine(a, b, 0));
	assertEquals(b, GraphUtils.combine(a, b, 1));
	// At 0.5 each matrix entry is the average of the two: scale (1+3)/2 = 2 and (1+5)/2 = 3,
	// translation 10/2 = 5 and 20/2 = 10.
	assertEquals(new AffineTransform(2, 0, 0, 3, 5, 10), GraphUtils.combine(a, b, 0.5));
    }

    @Test(timeout = 10000)
    public void eraseMovesTowardIdentityThenRemoves() {
	final Clock clock = new Clock();
	Sprite s = new Sprite();
	final Trans t = s.addTrans();
	t.translate(100, 0);
	// The readings below, taken every 10 clock units, must show the translation of 100 falling by
	// a quarter per step to 25 and then the Trans removed.
	GraphUtils.erase(clock, t, 30, 10);
	final List seen = new Vector();
	final Sem done = new Sem();
	clock.startThread(new Runnable() { public void run() {
	    for (int i = 0; i < 4; i++) {
		seen.add(t.isActive() ? "" + t.get().getTranslateX() : "removed");
		clock.sleep(10);
	    }
	    done.release();
	}});
	clock.resyncTime();
	clock.desync();
	done.waitSem();
	assertEquals("[75.0, 50.0, 25.0, removed]", seen.toString());
    }
}
