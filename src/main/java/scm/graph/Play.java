/*
 * Plays clips one after another: each PlayClip's stop callback calls playNext on the shared
 * iterator, so the next clip starts only when the previous one stops. loadClip gives null for a
 * missing resource or a clip that cannot be decoded.
 */
package scm.graph;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class Play {
    private Play() {
    }

    private static void playNext(final Iterator it) {
        if (!it.hasNext()) return;
        ((PlayClip) it.next()).play(new Runnable() {
            public void run() {
                playNext(it);
            }});
    }

    private static void playClips(Collection col) {
        playNext(col.iterator());
    }

    public static PlayClip loadClip(String from) {
        URL url = Play.class.getClassLoader().getResource(from);
        if (url == null) return null;
        return PlayClip.create(url);
    }

    public static void playClips(PlayClip[] clips) {
        Collection col = new ArrayList();
        for (int i=0; i<clips.length; i++) {
            col.add(clips[i]);
        }
        playClips(col);
    }
}
