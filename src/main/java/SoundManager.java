/*
 * Keeps up to five MIDI players built from resource-table bytes, plays one at a time through the
 * shared index current, and applies one stored volume to every player. Exceptions are swallowed,
 * so empty slots or no audio device leave it quiet.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The game's tunes: 0 menu, 1 mission intro, 2..4 stage music; volume 0 keeps them silent.
// Without a sound device the calls fail silently.
public final class SoundManager {
    private static final Player[] players = new Player[5];
    private static int volume;
    /**
     * -1 means no tune; pause then throws an index error that its catch absorbs.
     */
    private static int current = -1;

    // makes player index from entry index of the open resource table
    public static final void loadSound(final int index, final int loopCount) {
        try {
            players[index] = Manager.createPlayer(new ByteArrayInputStream(DrawUtil.getResourceBytes(index)), "audio/midi");
            players[index].realize();
            players[index].setLoopCount(loopCount);
        } catch (Exception e) {
        }
    }

    public static final void setVolume(final int percent) {
        volume = percent;
        // Zero halts the current tune but keeps current set; raising the volume later does not
        // restart it.
        if (percent == 0) {
            pause();
        }
        for (int i = 0; i < players.length; ++i) {
            try {
                ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(percent);
            } catch (Exception e) {
            }
        }
    }

    public static final void play(final int index) {
        // Must run before current changes, since pause stops the player at the old index.
        stop();
        current = index;
        try {
            if (volume > 0) {
                players[index].start();
            }
        } catch (Exception e) {
        }
    }

    public static final void stop() {
        pause();
        current = -1;
    }

    public static final void pause() {
        try {
            players[current].stop();
        } catch (Exception e) {
        }
    }

    public static final void shutdown() {
        stop();
        for (int i = 0; i < players.length; ++i) {
            try {
                players[i].close();
            } catch (Exception e) {
            }
        }
    }
}
