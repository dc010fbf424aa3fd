/*
 * Plays one sound at a time from a table set by load, using static state only. load must come
 * first: resourceNames[i] names the resource and typeIndexes[i] picks its entry in mediaTypes.
 * play stops and closes any current player and builds a fresh one for the requested index, all
 * under lock. Failures from creating, preparing, starting, stopping or closing a player are caught
 * and turned into a false result.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    /**
     * An index outside 0 to 5 in typeIndexes makes player creation fail, and play then returns
     * false.
     */
    private static final String[] mediaTypes = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav", "audio/mpeg", "audio/amr", "N/A"};
    private static boolean enabled = true;
    private static int volume = 100;
    private static boolean loaded = false;
    private static Player player = null;
    private static String[] resourceNames = null;
    private static byte[][] dataChunks = null;
    private static byte[] typeIndexes = null;
    private static Object lock = new Object();

    /**
     * Returns false and keeps the old table if already loaded, so unload must run before a new
     * table can be set.
     */
    public static boolean load(String[] resources, byte[] types) {
        if (loaded) {
            return false;
        }
        int count = resources.length;
        resourceNames = resources;
        dataChunks = null;
        typeIndexes = types;
        loaded = true;
        return true;
    }

    public static boolean unload() {
        if (!loaded) {
            return true;
        }
        // stop runs first and already sets player to null, so closePlayer receives null and the
        // result is stop's.
        boolean result = SoundPlayer.stop() & SoundPlayer.closePlayer(player);
        dataChunks = null;
        typeIndexes = null;
        resourceNames = null;
        player = null;
        loaded = false;
        return result;
    }

    /**
     * Returns true without sound when disabled, and false when not loaded or when creating or
     * starting fails. A failed realize or prefetch still attempts start but makes the result
     * false.
     */
    public static boolean play(int index, int loops) {
        if (!loaded) {
            return false;
        }
        if (!enabled) {
            return true;
        }
        synchronized (lock) {
            boolean ok = true;
            ok &= SoundPlayer.stop();
            // stop above nulls any existing player, so this branch runs on every call.
            if (player == null) {
                try {
                    player = SoundPlayer.resourceNames != null ? Manager.createPlayer(SoundPlayer.resourceNames.getClass().getResourceAsStream(SoundPlayer.resourceNames[index]), mediaTypes[typeIndexes[index]]) : (SoundPlayer.dataChunks != null ? Manager.createPlayer(new ByteArrayInputStream(SoundPlayer.dataChunks[index]), mediaTypes[typeIndexes[index]]) : null);
                }
                catch (Throwable t) {
                    return false;
                }
                try {
                    player.realize();
                }
                catch (Throwable t) {
                    ok = false;
                }
            }
            try {
                player.setLoopCount(loops);
            }
            catch (Throwable t) {
                // empty catch block
            }
            try {
                player.prefetch();
            }
            catch (Throwable t) {
                ok = false;
            }
            try {
                player.start();
            }
            catch (Throwable t) {
                return false;
            }
            return ok;
        }
    }

    public static boolean stop() {
        boolean ok = true;
        if (!loaded) {
            return true;
        }
        if (player == null) {
            return true;
        }
        synchronized (lock) {
            // Only a started player is stopped, but the player is always closed and dropped.
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                }
                catch (Throwable t) {
                    ok = false;
                }
            }
            SoundPlayer.closePlayer(player);
            player = null;
        }
        return ok;
    }

    /**
     * Disabling also stops the current sound and returns stop's result.
     */
    public static boolean setEnabled(boolean enabled) {
        SoundPlayer.enabled = enabled;
        if (!enabled) {
            return SoundPlayer.stop();
        }
        return true;
    }

    /**
     * Clamped to 0..100: -5 stores 0 and 150 stores 100.
     */
    public static void setVolume(int volume) {
        if (volume < 0) {
            volume = 0;
        } else if (volume > 100) {
            volume = 100;
        }
        SoundPlayer.volume = volume;
    }

    public static int getVolume() {
        return volume;
    }

    private static boolean closePlayer(Player player) {
        boolean ok = true;
        if (player == null) {
            return true;
        }
        try {
            player.close();
        }
        catch (Throwable t) {
            ok = false;
        }
        return ok;
    }
}
