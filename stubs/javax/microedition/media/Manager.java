/*
 * Stand-in for the phone's media device, for the tests; it is not the phone's player. The build
 * compiles it with the tests, so it comes before MicroEmulator's own Manager on the test classpath
 * and shadows it. createPlayer takes a WAV, played through a Java Sound Clip, or a MIDI file,
 * played through a Sequencer into the default Synthesizer. A player keeps the MIDP states and,
 * when its media ends, goes back to PREFETCHED and sends endOfMedia to its listeners.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public final class Manager {
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream");
        }
        // A null type throws NullPointerException here, whereas MIDP's Manager treats null as a
        // type it should work out from the stream.
        if (!type.equals("audio/x-wav") && !type.equals("audio/midi")) {
            throw new MediaException("unsupported type " + type);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = stream.read(buffer)) > 0;) {
            data.write(buffer, 0, read);
        }
        return new JavaSoundPlayer(data.toByteArray(), type.equals("audio/midi"));
    }
}

/** One WAV or MIDI file, played through Java Sound; a closed player does nothing more. */
class JavaSoundPlayer implements Player, VolumeControl, LineListener, MetaEventListener {
    private final byte[] data;
    private final boolean midi;
    private final Vector listeners = new Vector();
    private volatile int state = UNREALIZED;
    private int level = 100;
    private Clip clip;
    private Sequencer sequencer;
    private Synthesizer synthesizer;

    JavaSoundPlayer(byte[] data, boolean midi) {
        this.data = data;
        this.midi = midi;
    }

    /**
     * On a CLOSED player, realize, prefetch and start silently do nothing in this stub, unlike
     * MIDP, where they throw IllegalStateException.
     */
    public synchronized void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state != REALIZED) {
            return;
        }
        try {
            if (midi) {
                synthesizer = MidiSystem.getSynthesizer();
                synthesizer.open();
                sequencer = MidiSystem.getSequencer(false);
                sequencer.open();
                sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
                sequencer.setSequence(new ByteArrayInputStream(data));
                sequencer.addMetaEventListener(this);
            } else {
                clip = AudioSystem.getClip();
                clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
                clip.addLineListener(this);
            }
        } catch (Exception e) {
            release();
            throw new MediaException(e.toString());
        }
        state = PREFETCHED;
        setLevel(level);
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            if (midi) {
                sequencer.start();
            } else {
                clip.start();
            }
        }
    }

    public synchronized void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
            if (midi) {
                sequencer.stop();
            } else {
                clip.stop();
            }
        }
    }

    public synchronized void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
            release();
        }
    }

    public synchronized void close() {
        state = CLOSED;
        release();
    }

    private void release() {
        if (clip != null) {
            clip.close();
            clip = null;
        }
        if (sequencer != null) {
            sequencer.close();
            sequencer = null;
        }
        if (synthesizer != null) {
            synthesizer.close();
            synthesizer = null;
        }
    }

    /** The Clip stops by itself at its end. */
    public void update(LineEvent event) {
        if (event.getType() == LineEvent.Type.STOP && !((DataLine) event.getLine()).isRunning()) {
            ended();
        }
    }

    /** Meta event 47 ends a MIDI track. */
    public void meta(MetaMessage message) {
        if (message.getType() == 47) {
            ended();
        }
    }

    private void ended() {
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            state = PREFETCHED;
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, null);
        }
    }

    public int getState() {
        return state;
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public Control getControl(String type) {
        return type.equals("VolumeControl") ? this : null;
    }

    /** Level 0 to 100: the Clip's master gain, or every MIDI channel's volume. */
    public synchronized int setLevel(int value) {
        level = Math.max(0, Math.min(100, value));
        if (clip != null) {
            FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            gain.setValue(Math.max(gain.getMinimum(), (float) (20 * Math.log10(level / 100.0))));
        }
        if (synthesizer != null) {
            MidiChannel[] channels = synthesizer.getChannels();
            for (int i = 0; i < channels.length; i++) {
                channels[i].controlChange(7, level * 127 / 100);
            }
        }
        return level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Muting is ignored and isMuted always gives false, unlike MIDP's VolumeControl, which
     * silences the player.
     */
    public void setMute(boolean mute) {
    }

    public boolean isMuted() {
        return false;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    /**
     * MIDP gives the player's content type here; this stub gives null.
     */
    public String getContentType() {
        return null;
    }

    /**
     * The loop count is ignored, so media always plays once, unlike MIDP, where a count above 1
     * repeats it.
     */
    public void setLoopCount(int count) {
    }

    /**
     * The listener is not removed in this stub, unlike MIDP, so it still gets END_OF_MEDIA.
     */
    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return null;
    }
}
