package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EngineTest {
    /** Writes down what the canvas asks of it. */
    static class Recorder extends GameScreen {
        /**
         * Entries stay in call order, and adjacent repeats collapse into one. A loop of update and
         * paint calls therefore leaves a short log whose first entries are the loading steps.
         */
        final Vector log = new Vector();
        final int steps;

        Recorder(int steps) {
            this.steps = steps;
        }

        /**
         * Synchronized so that the check of the last entry and the add happen together when notes
         * come from more than one thread.
         */
        synchronized void note(String s) {
            if (log.isEmpty() || !log.lastElement().equals(s)) {
                log.addElement(s);
            }
        }

        public void pause(long millis) { note("pause"); }
        public void update() { note("update"); }
        public void paint(Graphics g) { note("paint"); }
        public void paintSoftKeys(Graphics g, String left, String right) { note("keys " + left + "/" + right); }
        public void loadStep(int step) {
            note("step " + step);
            try {
                // The 40 ms per step gives the engine time to draw the loading screen between
                // steps; the first test needs "1/3" or "2/3" in the bar's log.
                Thread.sleep(40); // a step takes a while, as loading images does
            } catch (InterruptedException e) {
            }
        }
        public void keyPressed(int flag) { note("press " + flag); }
        public void unload() { note("unload"); }
        public int getStepCount() { return steps; }
        public void resume() { note("resume"); }
    }

    static class Bar extends ProgressBar {
        final Vector drawn = new Vector();

        public void paint(Graphics g, int current, int total) {
            // Each frame is logged as "current/total", for example "2/3" for the second of three
            // steps.
            drawn.addElement(current + "/" + total);
        }
    }

    GameCanvas canvas;

    @Before
    public void startEngine() throws Exception {
        GameController.init(Phone.start(TestMIDlet.class));
    }

    @After
    public void stopEngine() {
        GameController.stop();
    }

    static void waitFor(Recorder r, String entry) throws InterruptedException {
        // Polls every 20 ms, up to 100 times (about two seconds), then fails with the whole log in
        // the message.
        for (int i = 0; i < 100 && !r.log.contains(entry); i++) {
            Thread.sleep(20);
        }
        assertTrue(entry + " in " + r.log, r.log.contains(entry));
    }

    @Test
    public void screenLoadsStepByStepUnderTheLoadingScreenThenRunsAndTakesKeys() throws Exception {
        Bar bar = new Bar();
        GameController.setProgressBar(bar);
        Recorder screen = new Recorder(3);
        GameController.registerScreen(1, screen);
        assertSame(screen, GameController.getCurrentScreen());
        GameController.start();
        waitFor(screen, "update");
        GameController.setSoftKeys("Menu", "Back");
        // The screen logs -5 as "press 16" and -6 as "press 1024"; the later index comparison
        // checks that keys reach the screen in the order pressed.
        screen.canvas.keyPressed(-5);
        screen.canvas.keyPressed(-6);
        waitFor(screen, "press 1024");
        waitFor(screen, "keys Menu/Back");

        // Loading steps come first, numbered from 1 up to getStepCount, here 3.
        assertEquals("step 1", screen.log.elementAt(0));
        assertEquals("step 2", screen.log.elementAt(1));
        assertEquals("step 3", screen.log.elementAt(2));
        assertTrue(screen.log.indexOf("press 16") < screen.log.indexOf("press 1024"));
        assertTrue("loading screen drawn: " + bar.drawn, bar.drawn.contains("1/3") || bar.drawn.contains("2/3"));
    }

    @Test
    public void showingAnotherScreenUnloadsTheOldOneAndLoadsTheNew() throws Exception {
        Recorder first = new Recorder(1);
        Recorder second = new Recorder(2);
        GameController.registerScreen(1, first);
        GameController.registerScreen(2, second);
        GameController.start();
        waitFor(first, "update");
        GameController.showScreen(2);
        waitFor(second, "update");
        assertTrue(first.log.contains("unload"));
        // Index 1 is "step 2" because the new screen loads again from step 1, after the old screen
        // logs "unload".
        assertEquals("step 2", second.log.elementAt(1));
    }

    @Test
    public void hidingPausesOnceAndShowingResumes() throws Exception {
        Recorder screen = new Recorder(1);
        GameController.registerScreen(1, screen);
        GameController.start();
        waitFor(screen, "update");
        // The second hideNotify must not add a pause, and the key pressed while hidden must never
        // reach the screen; showNotify must bring "resume".
        screen.canvas.hideNotify();
        screen.canvas.hideNotify();
        screen.canvas.keyPressed(-5);
        screen.canvas.showNotify();
        waitFor(screen, "resume");
        int pauses = 0;
        for (int i = 0; i < screen.log.size(); i++) {
            pauses += screen.log.elementAt(i).equals("pause") ? 1 : 0;
        }
        assertEquals(1, pauses);
        assertFalse("a key pressed while hidden is dropped", screen.log.contains("press 16"));
    }
}
