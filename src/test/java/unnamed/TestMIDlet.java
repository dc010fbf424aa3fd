package unnamed;

import javax.microedition.midlet.MIDlet;

/** A MIDlet that only hosts GameController in the engine tests. */
public class TestMIDlet extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
