/*
 * Holds the application's single canvas, its game thread and the host MIDlet in static fields, and
 * routes screen, soft-key, progress and vibration calls to them. init must run once first: screen
 * and vibration calls do nothing, or return null, until it has, and pause, stop and quit do
 * nothing until start has run. start shows the canvas and starts the thread on its first call and
 * resumes the canvas on later calls. stop ends the canvas, waits for the thread and clears both
 * flags so that init can run again.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//
// GameController 类：负责初始化、启动/停止、屏幕管理和振动。
//
public final class GameController {
	
	//
	// application-related
	//
	private static MIDlet midlet;
	private static GameCanvas canvas;
	private static Thread gameThread;
	
	private static SaveManager registry = null;
	
	//
	// internal
	//
	private static boolean initialized = false;
	private static boolean started = false;
	private static boolean vibrationEnabled = true;

	//
	// initialization
	//
	public static final void init(MIDlet midletInstance) throws Exception {

		// A second call throws rather than building a second canvas and thread; the MIDlet
		// constructor swallows the exception.
		if (initialized)
			throw new Exception();

		if (midletInstance == null)
			throw new Exception();

		Rand.random = new Random();
		midlet = midletInstance;
		canvas = new GameCanvas();
		canvas.enableFullScreen(true);
		// The canvas is the thread's body; the thread only begins in start().
		gameThread = new Thread(canvas);

		registry = SaveManager.getInstance();

		initialized = true;
	}

	//
	// start/stop
	//
	public static final void start() {

		if (!initialized)
			return;

		// startApp can be called again after pauseApp, and a second gameThread.start() would throw
		// IllegalThreadStateException; that call resumes the paused canvas instead.
		if (!started) {

			Display disp = Display.getDisplay(midlet);
			disp.setCurrent(canvas);

			gameThread.setPriority(Thread.MAX_PRIORITY);
			gameThread.start();

			started = true;
		} else {

			canvas.showNotify();
		}
	}

	/**
	 * The host's pauseApp takes the canvas's hide path; start() after it takes the show path.
	 */
	public static final void pause() {

		if (started)
			canvas.hideNotify();
	}
	
	public static final void stop() {
		
		if (started) {
			
			long now = System.currentTimeMillis();
			canvas.pauseAt(now);
			
			canvas.destroy();
			
			try {
				
				// Joining from the game thread itself would wait on itself forever, so the join is
				// skipped in that case.
				if (!Thread.currentThread().equals(gameThread)) {
					
					gameThread.join();
				}
			} catch (Exception e) {
			}

			// Drops the shared save manager reference held by SaveManager.
			SaveManager.instance = null;
			
			started = false;
			initialized = false;
		}
	}
	
	public static final void quit() {
		
		if (started) {
			
			stop();
			// Under MIDP the host does not call destroyApp after notifyDestroyed, so stop has to
			// run here first.
			midlet.notifyDestroyed();
		}
	}
		
	//
	// screen methods
	//
	public static final void registerScreen(int id, GameScreen screenObject) {
		
		if (!initialized)
			return;

		canvas.sceneManager.addScreen(id, screenObject);
		// The screen receives the canvas reference, and the first screen registered becomes the
		// current one.
		screenObject.canvas = canvas;
				
		if (canvas.sceneManager.currentScreen == null)
			canvas.sceneManager.setCurrentScreen(id);
	}
	
	public static final void showScreen(int id) {
		
		if (!initialized)
			return;

		canvas.sceneManager.setCurrentScreen(id);
	}
	
	public static final GameScreen getCurrentScreen() {
		
		if (!initialized)
			return null;

		return (canvas.sceneManager.currentScreen);
	}

	public static final void setProgressBar(ProgressBar bar) {
		
		if (!initialized)
			return;

		canvas.setProgressBar(bar);
	}
	
	//
	// vibration
	//
	public static final void vibrate(int duration) {
		
		if (!initialized)
			return;

		if (vibrationEnabled) {
			
			Display disp = Display.getDisplay(midlet);
			// The duration is in milliseconds, as Display.vibrate expects.
			disp.vibrate(duration);
		}
	}
	
	public static final void setVibrationEnabled(boolean enable) {

		vibrationEnabled = enable;
	}
	
	public static final void setSoftKeys(String left, String right) {
		
		if (!initialized)
			return;

		canvas.setSoftKeys(left, right);
	}
}
