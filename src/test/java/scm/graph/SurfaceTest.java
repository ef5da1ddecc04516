/*
 * Exercises the Surface's right-click menu in a running Dots game. menu opens it with a synthetic
 * right-button release and reads the listener's private menu field by reflection. choose fires the
 * item whose label ends with the given text, labels joins every label with a separator, and drawn
 * reads a corner pixel of the current buffer. A leading "* " in a label marks the selected option.
 */
package scm.graph;

import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.lang.reflect.Field;

import org.junit.Test;

import scm.game.Game;
import scm.game.GameTest;

public class SurfaceTest {

    private Surface surface;

    /** Opens the menu as a right-button release does, and returns its items by label. */
    private PopupMenu menu() throws Exception {
	surface.canvas.dispatchEvent(new MouseEvent(surface.canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
		InputEvent.BUTTON3_MASK, 10, 10, 1, true, MouseEvent.BUTTON3));
	// The menu is held in a private field of the Mousing listener, so it is read by reflection
	// from the canvas's first mouse listener.
	Field f = Surface.Mousing.class.getDeclaredField("menu");
	f.setAccessible(true);
	return (PopupMenu) f.get(surface.canvas.getMouseListeners()[0]);
    }

    private void choose(String label) throws Exception {
	PopupMenu m = menu();
	for (int i = 0; i < m.getItemCount(); i++) {
	    MenuItem mi = m.getItem(i);
	    // endsWith skips the "* " prefix, so an item is found whether or not it is selected.
	    if (mi.getLabel().endsWith(label)) {
		// A disabled item fails the test here instead of being activated silently.
		assertTrue(label, mi.isEnabled());
		// Calls the item's first action listener directly, on the test thread.
		mi.getActionListeners()[0].actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, label));
		return;
	    }
	}
	fail(label);
    }

    private String labels() throws Exception {
	PopupMenu m = menu();
	String s = "";
	for (int i = 0; i < m.getItemCount(); i++) s += m.getItem(i).getLabel() + "|";
	return s;
    }

    /** A corner pixel of the buffer, once the game has drawn its white background into it. */
    private int drawn() throws Exception {
	Thread.sleep(300);
	Image b = surface.canvas.getBuf();
	// A VRAM buffer is a VolatileImage, so its pixels are read from a snapshot.
	BufferedImage bi = b instanceof VolatileImage ? ((VolatileImage) b).getSnapshot() : (BufferedImage) b;
	// The mask drops alpha, leaving 0xffffff for the game's white background.
	return bi.getRGB(bi.getWidth() - 1, bi.getHeight() - 1) & 0xffffff;
    }

    @Test(timeout = 30000)
    public void menuTogglesOptionsAndSwitchesBuffers() throws Exception {
	// MouseEvent's class initialiser takes the AWT lock, which the toolkit thread holds while it
	// makes mouse events: initialise it before the window opens.
	MouseEvent.getMouseModifiersText(0);
	Game.startLocalGame(GameTest.RecordedDots.class, "Dots", 1);
	surface = GameTest.RecordedDots.mgr.getSurface();
	// Initial state: Performance stats and the RAM buffer selected, Anti-Aliasing off.
	assertEquals("Anti-Aliasing|* Performance stats|Vertical Sync|Standard Buffer|* RAM buffer (3 byte BGR)|VRAM buffer (requires Java 1.4)|", labels());

	choose("Anti-Aliasing");
	// Each choice toggles its option, so anti-aliasing turns on and performance stats turn off.
	choose("Performance stats");
	assertTrue(surface.optAntialias);
	assertFalse(surface.optPerf);
	assertTrue(labels().startsWith("* Anti-Aliasing|Performance stats|"));

	choose("VRAM buffer (requires Java 1.4)");
	assertTrue(surface.canvas.getBuf() instanceof VolatileImage);
	// After each buffer switch the game must keep drawing into the new buffer, which the white
	// corner shows.
	assertEquals(0xffffff, drawn());
	choose("Standard Buffer");
	assertTrue(labels().indexOf("* Standard Buffer|") >= 0);
	assertEquals(0xffffff, drawn());
	choose("RAM buffer (3 byte BGR)");
	// The RAM buffer must be a BufferedImage of the 3-byte BGR type named in its label.
	assertEquals(BufferedImage.TYPE_3BYTE_BGR, ((BufferedImage) surface.canvas.getBuf()).getType());
	assertEquals(0xffffff, drawn());
    }
}
