package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import com.galsavel.AppMIDlet;

/**
 * Test driver: starts AppMIDlet as the emulator does and presses the phone's keys on the
 * program's canvas, as a user does.
 */
public final class Player {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static MIDlet start() throws Exception {
        return Phone.start(AppMIDlet.class);
    }

    /** A first run: English from the language list, sound on, up to the main menu. */
    public static void firstRunToMainMenu() throws Exception {
        Phone.wipeRecords();
        start();
        assertTrue("language list", waitPage(5));
        press(SELECT);
        assertTrue("sound question", waitPage(6));
        press(SOFT_LEFT);
        assertTrue("main menu", waitPage(1));
    }

    public static GameCanvas canvas() {
        return GameController.getCurrentScreen().canvas;
    }

    public static void press(int keyCode) throws InterruptedException {
        GameCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    public static int page() throws Exception {
        Field f = MenuScreen.class.getDeclaredField("pageIndex");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Waits until screen id's screen is current and loaded, up to 10 s. */
    public static boolean waitScreen(Class screen) throws Exception {
        for (int i = 0; i < 200; i++) {
            GameScreen s = GameController.getCurrentScreen();
            if (screen.isInstance(s) && loaded(s)) {
                Thread.sleep(100);
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The canvas has taken s up and finished loading it. */
    static boolean loaded(GameScreen s) throws Exception {
        if (s.canvas == null) {
            return false;
        }
        Field current = GameCanvas.class.getDeclaredField("currentScreen");
        current.setAccessible(true);
        return current.get(s.canvas) == s && !loading(s.canvas);
    }

    static boolean loading(GameCanvas canvas) throws Exception {
        Field f = GameCanvas.class.getDeclaredField("loading");
        f.setAccessible(true);
        return f.getBoolean(canvas);
    }

    /** Waits until the menu shows page, up to 10 s. */
    public static boolean waitPage(int page) throws Exception {
        for (int i = 0; i < 200; i++) {
            GameScreen s = GameController.getCurrentScreen();
            if (s instanceof MenuScreen && loaded(s) && page() == page) {
                Thread.sleep(300);
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
