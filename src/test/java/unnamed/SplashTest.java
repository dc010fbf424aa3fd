/*
 * Runs SplashScreen under GameController as screen 1, ahead of a recording screen 2, and checks
 * that it loads its image from /res/, stays for about 2 s, then hands over and releases the image,
 * and that a key press cuts it short. GameController is stopped after each test.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SplashTest {
    SplashScreen splash;
    EngineTest.Recorder menu;

    @After
    public void stopEngine() {
        GameController.stop();
    }

    /** Starts the splash as screen 1 before a recording screen 2; returns the start time. */
    long startSplash() throws Exception {
        GameController.init(Phone.start(TestMIDlet.class));
        // The base path is set before the splash is built, so its image is looked up under /res/.
        MicroResourceManager.setBasePath("/res/");
        splash = new SplashScreen();
        menu = new EngineTest.Recorder(1);
        GameController.registerScreen(1, splash);
        GameController.registerScreen(2, menu);
        // Taken before start, so the measured time covers the whole splash.
        long started = System.currentTimeMillis();
        GameController.start();
        return started;
    }

    @Test
    public void showsItsImageFromResThenMovesOnToTheNextScreen() throws Exception {
        long started = startSplash();
        Thread.sleep(500);
        assertTrue(MicroResourceManager.isCached("handsonlogo.png"));
        assertSame(splash, GameController.getCurrentScreen());

        EngineTest.waitFor(menu, "update");
        long shown = System.currentTimeMillis() - started;
        // The splash must have lasted between 1900 ms and 3000 ms.
        assertTrue("shown for about 2 s, not " + shown, shown >= 1900 && shown < 3000);
        assertFalse("the splash image is released", MicroResourceManager.isCached("handsonlogo.png"));
    }

    @Test
    public void aKeyShortensTheSplash() throws Exception {
        long started = startSplash();
        Thread.sleep(300);
        // Key code -5, the one Player calls SELECT, pressed 300 ms in.
        splash.canvas.keyPressed(-5);
        EngineTest.waitFor(menu, "update");
        long shown = System.currentTimeMillis() - started;
        assertTrue("cut to about 1 s, not " + shown, shown < 1600);
    }
}
