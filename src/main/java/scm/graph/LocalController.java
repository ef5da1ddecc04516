/*
 * Turns key presses on the manager's canvas into controller key events. Key codes pass through an
 * optional table that maps each listed code to its position, held keys are tracked, and only real
 * changes reach mgr.fireLocalKeyEvent with this controller's id.
 */
package scm.graph;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.TreeMap;
import java.util.TreeSet;

public class LocalController {

    private boolean hasScanCode(int scanCode) {
	if (scanCodeMap == null) return true;
	return scanCodeMap.containsKey(new Integer(scanCode));
    }

    private int getKey(int scanCode) {
	if (scanCodeMap == null) return scanCode;
	return ((Integer) scanCodeMap.get(new Integer(scanCode))).intValue();
    }

    private void keyEvent(boolean isKeyDown, int scanCode) {
	if (!hasScanCode(scanCode)) return;
	int key = getKey(scanCode);
	// Drops a repeated press of a held key, or a release of a key that is not held.
	if (keys.contains(new Integer(key)) == isKeyDown) return;
	if (isKeyDown) {
	    keys.add(new Integer(key));
	} else {
	    keys.remove(new Integer(key));
	}
	mgr.fireLocalKeyEvent(cid, isKeyDown, key);
    }

    private static class Keys extends KeyAdapter {
	private final LocalController controller;
	private Keys(LocalController controller) {
	    this.controller = controller;
	}
	public void keyPressed(KeyEvent e) {
	    controller.keyEvent(true, e.getKeyCode());
	}
	public void keyReleased(KeyEvent e) {
	    controller.keyEvent(false, e.getKeyCode());
	}
    }

    private final int cid;
    private final ScmManager mgr;
    private final TreeMap scanCodeMap;
    private final TreeSet keys;

    public LocalController(ScmManager mgr, int cid, int[] scanCode) {
	keys = new TreeSet();
	this.mgr = mgr;
	this.cid = cid;
	if (scanCode != null) {
	    scanCodeMap = new TreeMap();
	    // {37, 39} maps 37 to 0 and 39 to 1; a repeated code keeps its last index.
	    for (int i=0; i<scanCode.length; i++) {
		scanCodeMap.put(new Integer(scanCode[i]), new Integer(i));
	    }
	} else {
	    scanCodeMap = null;
	}
	mgr.getCanvas().addKeyListener(new Keys(this));
    }

}
