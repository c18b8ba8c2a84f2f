/*
 * Plays one MIDI track at a time from /audio/ resources through a single shared Player, and every
 * public method does nothing unless DeviceConfig.idleLimit is positive. currentMusic and loopCount
 * remember the last request, so setVolume and resumeMusic can rebuild the player after it was
 * closed, or after it was never created because volume was 0.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    private static Player player;
    private static String currentMusic;
    private static int loopCount;
    private static int volume = 100;

    /**
     * Raising the volume from 0 rebuilds the player from currentMusic, while setting it to 0
     * closes the player but keeps the track name. If setting the level throws, the volume is still
     * stored and the music is restarted when the volume is positive.
     */
    public static void setVolume(int newVolume) {
        if (DeviceConfig.idleLimit > 0) {
            try {
                if (newVolume > 0) {
                    if (volume > 0) {
                        volume = newVolume;
                        if (player != null) ((VolumeControl) player.getControl("VolumeControl")).setLevel(newVolume);
                        else playMusic(currentMusic, -1);
                    } else {
                        volume = newVolume;
                        playMusic(currentMusic, -1);
                    }
                } else {
                    volume = newVolume;
                    close();
                }
            } catch (Exception ignored) {
                volume = newVolume;
                if (newVolume > 0) playMusic(currentMusic, -1);
            }
        }
    }

    public static void playMusic(String name, int loops) {
        if (DeviceConfig.idleLimit > 0) {
            // A repeat request for the same track and loop count with a live player only restarts
            // it; anything else closes the old player and builds a new one. At volume 0 the name
            // and loops are recorded but no player is made.
            if (currentMusic != null && player != null && currentMusic.equals(name) && loopCount == loops) {
                startPlayer();
                return;
            }
            if (name == null) return;
            if (player != null) close();
            currentMusic = name;
            loopCount = loops;
            if (volume != 0) {
                try {
                    InputStream stream = name.getClass().getResourceAsStream(new StringBuffer().append("/audio/").append(name).toString());
                    player = Manager.createPlayer(stream, "audio/midi");
                    player.realize();
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
                    player.setLoopCount(loops);
                    startPlayer();
                } catch (Exception ex) {
                    // On any load failure the track is forgotten, so resumeMusic will not retry
                    // it.
                    currentMusic = null;
                    if (player != null) player.close();
                    player = null;
                }
            }
        }
    }

    private static void startPlayer() {
        // 400 is Player.STARTED, so a player that is already playing is not started again; a
        // failed start discards the player.
        if (DeviceConfig.idleLimit > 0 && (player != null && (player == null || player.getState() != 400))) {
            try {
                player.start();
            } catch (Exception ex) {
                player.close();
                player = null;
            }
        }
    }

    public static void stopMusic() {
        if (DeviceConfig.idleLimit > 0) {
            if (player == null) return;
            try {
                player.stop();
            } catch (Exception ex) {
                player.close();
                player = null;
            }
        }
    }

    public static void close() {
        if (DeviceConfig.idleLimit > 0) {
            if (player != null) player.close();
            player = null;
            System.gc();
        }
    }

    public static void pauseMusic() {
        stopMusic();
    }

    /**
     * Asks for endless looping (-1), so a track first played with loops 1 fails the match in
     * playMusic and is reloaded from the start.
     */
    public static void resumeMusic() {
        playMusic(currentMusic, -1);
    }

    public static String getCurrentMusic() {
        return currentMusic;
    }
}
