/*
 * Holds an audio resource fully decoded into memory along with its format, so it can be played any
 * number of times. Each play opens a new Clip on the buffer, closes it on STOP, and then runs the
 * optional onStop callback, which Play uses to chain clips.
 */
package scm.graph;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import scm.ScmUtils;

public class PlayClip {
    private final AudioFormat format;
    private final byte[] buf;

    private PlayClip(AudioFormat format, byte[] buf) {
        this.format = format;
        this.buf = buf;
    }

    /**
     * Returns null on an unsupported format or a read failure, closing the stream in the latter
     * case.
     */
    public static PlayClip create(URL from) {
        AudioInputStream in;
        try {
            in = AudioSystem.getAudioInputStream(from);
        } catch (UnsupportedAudioFileException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }        
        AudioFormat format = in.getFormat();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ScmUtils.copy(in, out, ScmUtils.DEF_STREAM_BUF_SIZE);
            in.close();
        } catch (IOException e) {
            ScmUtils.closeStream(in);
            return null;
        }
        byte[] buf = out.toByteArray();
        return new PlayClip(format, buf);
    }

    public void play() {
        play(null);
    }

    /**
     * If no line is available it returns without playing and onStop never runs, so a Play sequence
     * ends there.
     */
    void play(final Runnable onStop) {
        DataLine.Info info = new DataLine.Info(Clip.class, format);
        final Clip clip;
        try {
            clip = (Clip) AudioSystem.getLine(info);
            clip.open(format, buf, 0, buf.length);
        } catch (LineUnavailableException e) {
            return;
        }
        clip.addLineListener(new LineListener() { public void update(LineEvent e) {
            LineEvent.Type type = e.getType();
            if (type == LineEvent.Type.STOP) clip.close();
            if (type == LineEvent.Type.STOP && onStop != null) {
                onStop.run();
            }
        }});
        clip.start();
    }

    /**
     * Milliseconds: 88200 bytes at frame size 4 and 44100 Hz give 1000 * 22050 / 44100 = 500.
     */
    public double length() {
        return (1000 * (double) buf.length / format.getFrameSize() / format.getSampleRate());
    }    
}
