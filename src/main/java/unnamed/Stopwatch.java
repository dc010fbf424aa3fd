package unnamed;

//
// Stopwatch 类：计时器实用类。
//
public final class Stopwatch {

	public GameScreen2 listener = null;
	
	/**
	 * durationMs stays -1 until start is called.
	 */
	public long durationMs = -1;
	public boolean running = false;
	public long secondsLeft;
	public long startedAt;
	public long lastSecondShown;	
	
	public int originX, originY, width, height;
	
	public Stopwatch() {
	}
	
	/**
	 * Sets only the duration, the running flag and the start time; secondsLeft and lastSecondShown
	 * are left unchanged.
	 */
	public final void start(long duration) {

		durationMs = duration;
		running = true;
		startedAt = System.currentTimeMillis();
	}	
}
