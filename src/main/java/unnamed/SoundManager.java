package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

	private static final String[] mimeTypes = { "audio/x-tone-seq", "audio/midi",
		"audio/x-wav", "audio/mpeg", "audio/amr", "N/A" };

	private static boolean enabled = true;
	private static int volume = 100;

	private static String lastError = null;

	private static boolean initialized = false;

	private static Player currentPlayer = null;
	private static int currentIndex = -1;

	private static Player[] players = null;

	private static Object lock = new Object();

	/**
	 * This method must be called before using any of the other methods.
	 * There are 5 types supported: tone sequence (0), midi (1), wav (2),
	 * mpeg (3), and amr (4).
	 * @param names The list of sound resource file names.
	 * @param types The list indices specifying the sound types; types[i]
	 *		refers to names[i]. The indices are: 0 - tone sequence,
	 *		1 - midi, 2 - wav, 3 - mpeg, 4 - amr.
	 * @return true if succeeded, false otherwise
	 */
	public static boolean init(String[] names, byte[] types) {
		if(initialized) {
			setError("Sound manager already inited!");

			return false;
		}

		clearError();

		return createAll(names.length, names, null, types);
	}

	/**
	 * If this method returns false, most probably the Player objects couldn't
	 * be released, thus the memory used by the sounds was NOT freed.
	 * After calling this method, another init is needed before using any
	 * other methods.
	 */
	public static boolean release() {
		// players stays set after a failed init, so the players made before the failure are closed.
		if(players == null)
			return true;

		boolean ok = true;

		ok &= stop();

		for(int i = 0; i < players.length; i++)
			ok &= destroyPlayer(players[i]);

		players = null;

		currentPlayer = null;
		currentIndex = -1;

		initialized = false;

		return ok;
	}


	/**
	 * The repeat numOfLoops allows the following values:
	 * -the same as Player.setLoopCount,
	 * -that is every positive value means this exact numOfLoops, and
	 * -the value of -1 means 'infinite' numOfLoops.
	 * numOfLoops may not be 0, if you set that, it will be no-op and an error
	 * message is set.
	 */
	public static boolean play(int index, int numOfLoops) {
		if(!initialized) {
			setError("Sound manager is NOT inited!");

			return false;
		}

		if(numOfLoops == 0) {
			setError("Invalid loop count (repeats), cannot be 0.");

			return false;
		}

		if(!enabled)
			return true;

		synchronized(lock) {
			boolean ok = true;

			ok &= stop();

			if((currentIndex != -1) && (index != currentIndex)) {
				if(currentPlayer != null) {
					try {
						currentPlayer.deallocate();
					} catch(Throwable ex) {
						setError("Deallocation of song " + currentIndex + " before playing song " + index + " failed: " + ex.getClass().getName() + "(" + ex.getMessage() + ")");

						ok = false;
					}
				}

				currentPlayer = null;
			}

			if(currentPlayer == null) {
				currentPlayer = players[index];
			}

			currentPlayer.setLoopCount(numOfLoops);

			try {
				currentPlayer.prefetch();
			} catch(Throwable ex) {
				setError("Prefetch of song " + index + " before playing failed: " + ex.getClass().getName() + "(" + ex.getMessage() + ")");

				ok = false;
			}

			currentIndex = index;

			try {
				currentPlayer.start();
			} catch(Throwable ex) {
				setError("Cannot start song " + index + ": " + ex.getClass().getName() + "(" + ex.getMessage() + ")");

				return false;
			}

			return ok;
		}
	}

	public static boolean stop() {
		if(!initialized)
			return true;

		if(currentPlayer == null)
			return true;

		boolean ok = true;

		synchronized(lock) {
			if(currentPlayer.getState() == Player.STARTED) {
				try {
					currentPlayer.stop();
				} catch(Throwable ex) {
					setError("Player cannot be stopped.");

					ok = false;
				}
			}
		}

		return ok;
	}

	/**
	 * Use this method to en/disable sound processing.
	 * Calling this method with 'false' argument also does the same as calling
	 * 'stop()'.
	 */
	public static boolean setEnabled(boolean enabled) {
		SoundManager.enabled = enabled;

		if(!enabled)
			return stop();

		return true;
	}

	/**
	 * The allowed range is 0..100. Values out of limits are corrected, not
	 * signalled.
	 */
	public static void setVolume(int volume) {
		if(volume < 0)
			volume = 0;
		else if(volume > 100)
			volume = 100;

		SoundManager.volume = volume;
	}

	public static int getVolume() {
		return volume;
	}

	// private stuff -----------------------------------------------------------

	private static void clearError() {
		lastError = null;
	}

	// TODO: safe index access
	private static boolean createAll(int numOfSlots, String[] names, byte[][] data, byte[] types) {
		players = new Player[numOfSlots];

		for(int i = 0; i < numOfSlots; i++) {
			String mimeType = mimeTypes[types[i]];

			if(mimeType.equals("N/A")) {
				setError("Unsupported sound type: " + types[i] + ", index = " + i);

				release();

				return false;
			}

			try {
				players[i] = createPlayer(i, names, data, types);
			} catch(Throwable ex) {
				if(names != null) {
					setError("Cannot load sound '" + names[i] + "' [" + mimeType + "]: " + ex.getClass().getName() + "(" + ex.getMessage() + ")");
				} else {
					setError("Cannot create sound [" + i + "] from byte data [" + mimeType + "]: " + ex.getClass().getName() + "(" + ex.getMessage() + ")");
				}

				release();

				return false;
			}

			try {
				players[i].realize();
			} catch(Throwable ex) {
				if(names != null) {
					setError("Realize failed for sound '" + names[i] + "' [" + mimeType + "]: " + ex.getClass().getName() + "(" + ex.getMessage() + ")");
				} else {
					setError("Realize failed for sound [" + i + "] from byte data [" + mimeType + "]: " + ex.getClass().getName() + "(" + ex.getMessage() + ")");
				}

				release();

				return false;
			}
		}

		initialized = true;

		return true;
	}

	private static Player createPlayer(int index, String[] names, byte[][] data, byte[] types) throws Exception {
		if(names != null) {
			String mimeType = mimeTypes[types[index]];

			InputStream in = names.getClass().getResourceAsStream(names[index]);

			return Manager.createPlayer(in, mimeType);
		} else if(data != null) {
			String mimeType = mimeTypes[types[index]];

			InputStream in = new ByteArrayInputStream(data[index]);

			return Manager.createPlayer(in, mimeType);
		}

		return null;
	}

	private static boolean destroyPlayer(Player player) {
		if(player == null)
			return true;

		boolean ok = true;

		if(player.getState() == Player.PREFETCHED) {
			try {
				player.deallocate();
			} catch(Throwable ex) {
				setError("Deallocate failed while destroying player: " + ex.getClass().getName() + "(" + ex.getMessage() + ")");

				ok = false;
			}
		}

		try {
			player.close();
		} catch(Throwable ex) {
			setError("Closing player failed while destroying: " + ex.getClass().getName() + "(" + ex.getMessage() + ")");

			ok = false;
		}

		return ok;
	}

	private static void setError(String message) {
		if(lastError == null)
			lastError = message;
	}
}
