package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SplashTest {
    @After
    public void stopEngine() {
        GameController.stop();
    }

    @Test
    public void showsItsImageFromResThenMovesOnToTheNextScreen() throws Exception {
        GameController.init(Phone.start(TestMIDlet.class));
        MicroResourceManager.setBasePath("/res/");
        SplashScreen splash = new SplashScreen();
        EngineTest.Recorder menu = new EngineTest.Recorder(1);
        GameController.registerScreen(1, splash);
        GameController.registerScreen(2, menu);
        long started = System.currentTimeMillis();
        GameController.start();
        Thread.sleep(500);
        assertTrue(MicroResourceManager.isCached("handsonlogo.png"));
        assertSame(splash, GameController.getCurrentScreen());

        EngineTest.waitFor(menu, "update");
        long shown = System.currentTimeMillis() - started;
        assertTrue("shown for about 2 s, not " + shown, shown >= 1900 && shown < 3000);
        assertFalse("the splash image is released", MicroResourceManager.isCached("handsonlogo.png"));
    }

    @Test
    public void aKeyShortensTheSplash() throws Exception {
        GameController.init(Phone.start(TestMIDlet.class));
        SplashScreen splash = new SplashScreen();
        EngineTest.Recorder menu = new EngineTest.Recorder(1);
        GameController.registerScreen(1, splash);
        GameController.registerScreen(2, menu);
        long started = System.currentTimeMillis();
        GameController.start();
        Thread.sleep(300);
        splash.canvas.keyPressed(-5);
        EngineTest.waitFor(menu, "update");
        long shown = System.currentTimeMillis() - started;
        assertTrue("cut to about 1 s, not " + shown, shown < 1600);
    }
}
