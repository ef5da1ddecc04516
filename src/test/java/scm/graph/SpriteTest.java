/*
 * Checks the order in which a Sprite applies its transforms and how it treats a removed Trans;
 * paintedAt adds a Paintable that records the Graphics transform it is painted with, then maps the
 * point (1, 0) through it.
 */
package scm.graph;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class SpriteTest {

    private static Point2D paintedAt(Sprite s) {
	final AffineTransform[] seen = new AffineTransform[1];
	s.addPic(new Paintable() {
	    public void paint(Graphics2D g) {
		seen[0] = g.getTransform();
	    }
	});
	Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
	s.paint(g);
	g.dispose();
	return seen[0].transform(new Point2D.Double(1, 0), null);
    }

    @Test
    public void transformsApplyFirstToLast() {
	// Applied last to first, or with addFirstTrans last, the point would land at 26 or 16.
	Sprite s = new Sprite();
	s.addTrans().translate(10, 0);
	s.addTrans().scale(2);
	s.addFirstTrans().scale(3);
	// The Graphics receives scale 3, translate 10 and scale 2 in that order, so (1, 0) becomes 3 ×
	// (2 × 1 + 10) = 36.
	assertEquals(new Point2D.Double(36, 0), paintedAt(s));
    }

    @Test
    public void removedTransIsRefused() {
	Sprite s = new Sprite();
	Trans t = s.addTrans();
	Trans u = s.addTrans();
	u.translate(5, 0);
	t.remove();
	assertFalse(t.isActive());
	// With t removed, only u's translate is left, so (1, 0) lands at 6.
	assertEquals(new Point2D.Double(6, 0), paintedAt(s));
	try {
	    // A removed Trans is refused as an anchor, and the refusal is an Error rather than an
	    // exception.
	    s.addAfter(t);
	    fail();
	} catch (Error expected) {
	}
	try {
	    // A Trans belonging to another Sprite is refused in the same way.
	    new Sprite().addBefore(u);
	    fail();
	} catch (Error expected) {
	}
    }
}
