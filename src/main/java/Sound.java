import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI sequencer — plays MIDI data through a single Player.
 * <p>
 * - Stop any existing music before starting a new one
 * - Create a new Player per music change
 */
public final class Sound {

    /**
     * At most one Player exists at a time; play closes the previous one before creating the
     * next.
     */
    public static Player player = null;

    /** Currently playing music index (-1 = none). */
    public static int currentTrack = -1;

    /** Loop count for current song. */
    public static int currentLoops = -1;

    /** MIDI data for indices 0-9. */
    private static ByteRewriter[] sounds = new ByteRewriter[10];

    /** Volume levels: 0, 50, 75, 100. */
    public static int[] volumeLevels;
    /** Current volume level, index into volumeLevels. */
    static byte volumeIndex = 2;

    private static VolumeControl volumeControl;

    /** Set while play retries a song that failed to start. */
    private static boolean retrying;

    /**
     * Entries are VolumeControl levels, which run from 0 to 100. Index 0 gives level 0, and
     * play refuses to start anything at that index.
     */
    public static void initVolumeSteps() {
        volumeLevels = new int[]{
                0, 50, 75, 100
        };
    }

    /** Applies the value to every loaded sound. */
    public static void setVolume(int volume) {
        // Slots still null, for example before loadSounds has run, are skipped.
        for (int i = 0; i < 10; i++) {
            if (sounds[i] != null) {
                sounds[i].setVolume(volume);
            }
        }
    }

    /**
     * Loads the ten MIDI resources.
     */
    public static void loadSounds() {

        for (int i = 0; i < 10; i++) {
            // Sound i is entry i of resource group 1. Each starts with base 127 before any volume
            // transform is applied.
            sounds[i] = new ByteRewriter(ResourceCache.getData((byte) 1, i));
            sounds[i].fullVolume = 127;
        }
    }

    /**
     * Play a MIDI sequence.
     *
     * @param song  sequence index
     * @param times loop count (-1 = infinite)
     */
    public static void play(int song, int times) {
        // While suspended, requests made on screens 19, 20, 22 or 24 are dropped without being
        // recorded.
        if (Board.suspended) {
            GameController gc = GameController.getInstance();
            int screen = gc.getCurrentScreen();
            boolean isGameScreen = (
                    screen == 19 ||
                            screen == 20 ||
                            screen == 24 ||
                            screen == 22
            );
            if (isGameScreen) {
                return;
            }
        }
        // Unlike the suspended case, the request is recorded in currentTrack and currentLoops even
        // though nothing plays.
        if (Config.pauseAfterTransition || Board.muted) {
            // Only remember the song, don't play.
            currentTrack = song;
            currentLoops = times;
            return;
        }

        // Index 0 is level 0. A negative song, such as the -1 that currentTrack holds for none, is
        // ignored.
        if (volumeIndex == 0 || song < 0)
            return;
        // Asking for the song that is already playing does nothing, so it is not restarted from
        // the beginning.
        if (song == currentTrack &&
                player != null && player.getState() == Player.STARTED)
            return;

        // Unlike the paused or muted case, this return leaves currentTrack and currentLoops as
        // they were.
        if (!Board.soundOn) return;

        try {
            // Passing true clears currentTrack, which is set again right below.
            stop(true);

            currentTrack = song;
            currentLoops = times;
            ByteRewriter note = sounds[song];
            // Every play builds a fresh Player from the stored bytes. The one closed by stop is
            // never reused.
            player = Manager.createPlayer(new ByteArrayInputStream(note.midiData), "audio/midi");
            player.realize();
            player.prefetch();
            // volumeLevels is null until initVolumeSteps has run, and the exception then lands in
            // the catch below.
            int volume = volumeLevels[volumeIndex];
            if (player != null) {

                // Controls are taken after realize. The level is set before start, so playback
                // begins at it.
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                volumeControl.setLevel(volume);
            }

            // MMAPI rejects setLoopCount on a started player, so it has to come before start. A
            // count of -1 loops forever.
            player.setLoopCount(times);
            player.start();
        } catch (Exception e) {
            // One retry; a second failure leaves the song unplayed.
            if (!retrying) {
                retrying = true;
                // currentTrack and currentLoops were set before the failing step, so the retry
                // asks for the same song. Its stop(true) releases the half-built player.
                play(currentTrack, currentLoops);
                retrying = false;
            }
        }
    }

    /** Stops and closes the player; optionally forgets the current song. */
    public static synchronized void stop(boolean resetSong) {
        // Each step has its own try, so a failed stop or rewind still lets close and the nulling
        // run.
        try {
            // With no player nothing is cleared, even when resetSong is true.
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception ignored) {
                }
                try {
                    player.setMediaTime(0);
                } catch (Exception ignored) {
                }
                try {
                    player.close();
                } catch (Exception ignored) {
                }
                player = null;
                // With false, currentTrack and currentLoops keep their values after the player is
                // released.
                if (resetSong) {
                    currentLoops = -1;
                    currentTrack = -1;
                }
            }
        } catch (Exception e) {
        }
    }
}
