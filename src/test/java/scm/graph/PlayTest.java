package scm.graph;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.junit.Test;

public class PlayTest {

    /** The clips that Java Sound has open, in the order they were opened. */
    private static List clips() {
	// getSourceLines lists the open lines, so a clip shows here only while open.
	List ret = new ArrayList();
	Mixer.Info[] mi = AudioSystem.getMixerInfo();
	for (int i = 0; i < mi.length; i++) {
	    Line[] ls = AudioSystem.getMixer(mi[i]).getSourceLines();
	    for (int j = 0; j < ls.length; j++) ret.add(ls[j]);
	}
	return ret;
    }

    @Test
    public void loadClipGivesItsLengthOrNull() {
	assertEquals(300, Play.loadClip("beep.wav").length(), 0.01); // 2400 frames at 8 kHz
	assertNull(Play.loadClip("no-such.wav"));
    }

    @Test(timeout = 10000)
    public void playClipsStartsEachClipWhenThePreviousStops() throws Exception {
	PlayClip c = Play.loadClip("beep.wav");
	// The same clip twice; each play opens a line of its own.
	Play.playClips(new PlayClip[] { c, c });
	Thread.sleep(100);
	List l = clips();
	// 100 ms into a 300 ms clip, only the first is open.
	assertEquals(1, l.size());
	Clip first = (Clip) l.get(0);
	assertTrue(first.isRunning());
	// each clip's line is closed when it stops, before the next clip opens its own
	while ((l = clips()).isEmpty() || l.get(0) == first) Thread.sleep(10);
	assertFalse(first.isOpen());
	Clip second = (Clip) l.get(0);
	while (second.isOpen()) Thread.sleep(10);
	// The second line closes once it stops, leaving none open.
	assertEquals(0, clips().size());
    }
}
