/*
 * Static helpers for loading class-path images into BufferedImages, interpolating affine
 * transforms, animating a transform back to identity on a Clock thread, and drawing images centred
 * on the origin. erase drives combine through the clock's sleep, so each step lasts delta of
 * logical time.
 */
package scm.graph;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImagingOpException;

import scm.Err;

public class GraphUtils {

    public static BufferedImage loadImage(String filename) {
	return loadImage(filename, true);
    }

    public static BufferedImage loadImage(String filename, boolean transparent) {
	Image image = Toolkit.getDefaultToolkit().createImage(GraphUtils.class.getClassLoader().getResource(filename));
	MediaTracker mt = new MediaTracker(new Canvas());
	mt.addImage(image, 0);
	try {
	    mt.waitForAll();
	} catch (InterruptedException ex) {
	    Err.err(ex);
	}
        // getWidth and getHeight return -1 when the size is unknown, such as after a failed load,
        // and BufferedImage needs positive sizes, so both are kept at least 1.
        int w = Math.max(image.getWidth(null), 1);
        int h = Math.max(image.getHeight(null), 1);
        BufferedImage img = new BufferedImage(w, h, 
                              transparent ? 
                              BufferedImage.TYPE_INT_ARGB : 
                              BufferedImage.TYPE_3BYTE_BGR);
	Graphics g = img.getGraphics();
	g.drawImage(image, 0, 0, null);
	g.dispose();
	return img;
    }

    /**
     * Blends the six matrix entries linearly: scale 0 gives trans1 and 1 gives trans2; a scaleX of
     * 2 blended toward 1 at 0.25 gives 1.75.
     */
    public static AffineTransform combine(AffineTransform trans1, AffineTransform trans2, double scale) {
        double[] m1 = new double[6];
        double[] m2 = new double[6];
        trans1.getMatrix(m1);
        trans2.getMatrix(m2);
        for (int i = 0; i<6; i++) {
            m1[i] += (m2[i] - m1[i]) * scale;
        }
        return new AffineTransform(m1);
    }

    public static void erase(final Clock clock, 
                              final Trans trans, 
                              final double time,
                              final double delta) {
        clock.startThread(new Runnable() { public void run() {
            AffineTransform trans1 = trans.get();
            AffineTransform trans2 = new AffineTransform();
            // Fractions run (t + delta)/(time + delta): time 3 and delta 1 give 1/4, 2/4, 3/4, and
            // the transform is removed after the last step.
            for (double t=0; t < time; t += delta) {                
                trans.set(combine(trans1, trans2, (t + delta)/(time+delta)));
                clock.sleep(delta);
            }
            trans.remove();            
        }});
    }

    public static void drawImage(Graphics2D g, Image image, 
                                 double maxWidth, double maxHeight) {
        double width = image.getWidth(null);
        double height = image.getHeight(null);
        // Fits the image inside the box while keeping its aspect: 200x100 into 100x100 scales by
        // 0.5.
        double scale = Math.min(maxWidth/width, maxHeight/height);
        // Works on a copy so the caller's transform is left unchanged.
        g = (Graphics2D) g.create();
        g.scale(scale, scale);
        g.translate(-width/2, -height/2);
        try {
            g.drawImage(image, 0, 0, null);
        } catch (ImagingOpException e) {
        }
        g.dispose();
    }

    public static void drawImage(Graphics2D g, Image image) {
        g = (Graphics2D) g.create();
        g.translate(-image.getWidth(null)/2.0, -image.getHeight(null)/2.0);
        try {
            g.drawImage(image, 0, 0, null);
        } catch (ImagingOpException e) {
        }
        g.dispose();
    }

}
