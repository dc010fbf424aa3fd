package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs its own frame loop in run(). Key callbacks only queue events, and the loop
 * hands them to the current screen on its own thread.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    MicroScreenManager sceneManager = new MicroScreenManager(this);
    private GameScreen currentScreen = null;
    private String leftLabel = null;
    private String rightLabel = null;
    private boolean loading = false;
    private int step = 0;
    private ProgressBar progressBar = null;
    private boolean loaded = false;
    private boolean fullScreen = false;
    public boolean releaseOnSwitch = true;
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    private volatile boolean destroyed = false;
    private boolean paused = false;
    private int keyState = 0;
    private Vector pendingKeys = new Vector();
    private long lastFrameTime;

    public GameCanvas() {
        this.buffer = null;
    }

    /**
     * Switches only on the first call and reports whether it did.
     */
    public final boolean enableFullScreen(boolean doubleBuffer) {
        if (!this.fullScreen) {
            this.setFullScreenMode(true);
            this.fullScreen = true;
            return true;
        }
        return false;
    }

    public final void setProgressBar(ProgressBar bar) {
        this.progressBar = bar;
        this.progressBar.screen = this;
    }

    /**
     * Resets translation and clip to the whole canvas first, so drawing never starts from an
     * inherited offset or clip. While loading, only the progress bar is drawn, and currentScreen
     * must be set. Otherwise the screen and its soft keys are drawn.
     */
    protected final synchronized void paint(Graphics g) {
        if (this.destroyed) {
            return;
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.loading) {
            if (this.progressBar != null) {
                int steps = this.currentScreen.getStepCount();
                // The bar is sized from this canvas, because setProgressBar points the bar's screen
                // back here.
                ProgressBar.width = this.progressBar.screen.getWidth();
                ProgressBar.height = this.progressBar.screen.getHeight();
                this.progressBar.load();
                this.progressBar.paint(g, this.step, steps);
            }
        } else if (this.currentScreen != null) {
            this.currentScreen.paint(g);
            this.currentScreen.paintSoftKeys(g, this.leftLabel, this.rightLabel);
        }
    }

    /**
     * The loop ends only after destroy(), and the current iteration still completes.
     */
    public final void run() {
        while (!this.destroyed) {
            // Any exception from a frame is swallowed, so one bad frame does not end the loop.
            try {
                if (!this.paused) {
                    if (this.loading) {
                        this.currentScreen = this.sceneManager.currentScreen;
                        // Incremented before loading, so with 5 steps loadStep gets 1 to 5 and
                        // loading ends on the call with 5.
                        ++this.step;
                        this.currentScreen.loadStep(this.step);
                        if (this.step >= this.currentScreen.getStepCount()) {
                            this.loaded = true;
                            this.loading = false;
                            this.step = 0;
                            // Keys pressed during loading are dropped here, so none reach the game
                            // when it resumes.
                            this.pendingKeys.removeAllElements();
                        }
                        if (this.progressBar != null && this.loading) {
                            // queued keys are discarded while loading
                            this.pendingKeys.removeAllElements();
                        }
                    } else {
                        this.currentScreen.update();
                        // Checked again because update may have started loading. In that case
                        // the queued keys stay for the loading branch.
                        if (!this.loading) {
                            int i = 0;
                            while (i < this.pendingKeys.size()) {
                                // Only presses (type 0) reach the screen. Releases and repeats are
                                // cleared unread.
                                KeyEvent event = (KeyEvent)this.pendingKeys.elementAt(i);
                                switch (event.type) {
                                    case 0: {
                                        this.currentScreen.keyPressed(event.flag);
                                    }
                                }
                                ++i;
                            }
                            // Only the handled keys are removed; a key pressed meanwhile waits.
                            while (--i >= 0) this.pendingKeys.removeElementAt(0);
                        }
                    }
                    this.repaint();
                    this.serviceRepaints();
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            try {
                // There is no sleep while loading, so steps load back to back.
                if (this.loading) continue;
                long now = System.currentTimeMillis();
                long elapsed = now - this.lastFrameTime;
                // Sleeps a fixed 40 ms, not the remainder, when the last pass came sooner. A
                // slower pass gets no sleep, and the first pass never sleeps because lastFrameTime
                // starts at 0.
                if (elapsed < 40L) {
                    Thread.sleep(40L);
                }
                this.lastFrameTime = now;
                continue;
            }
            catch (Exception exception) {
                continue;
            }
        }
    }

    public final void destroy() {
        this.destroyed = true;
    }

    /**
     * Relies on step being 0, which the loop restores when a run finishes.
     */
    public final void startLoading() {
        this.loading = true;
        this.loaded = false;
        this.keyState = 0;
    }

    public final void hideNotify() {
        if (!this.destroyed) {
            this.pauseAt(System.currentTimeMillis());
        }
    }

    /**
     * Resumes only if hideNotify actually paused. keyState is cleared because releases during the
     * pause were ignored and could leave bits set.
     */
    public final void showNotify() {
        if (!this.destroyed && this.paused && !this.loading) {
            this.currentScreen.resume();
            this.paused = false;
            this.keyState = 0;
        }
    }

    /**
     * Does nothing while loading or already paused, so the screen's pause runs once per pause.
     */
    protected final void pauseAt(long time) {
        if (!this.paused && !this.loading) {
            this.currentScreen.pause(time);
            this.paused = true;
        }
    }

    /**
     * Ignored while paused. Unmapped keys add no bit but are still queued with flag 0.
     */
    protected final synchronized void keyPressed(int keyCode) {
        if (this.paused) {
            return;
        }
        int flag = GameCanvas.keyToFlag(keyCode);
        this.keyState |= flag;
        this.pendingKeys.addElement(new KeyEvent(this, (byte)0, flag));
    }

    protected final synchronized void keyReleased(int keyCode) {
        if (this.paused) {
            return;
        }
        int flag = GameCanvas.keyToFlag(keyCode);
        this.keyState &= ~flag;
        this.pendingKeys.addElement(new KeyEvent(this, (byte)1, flag));
    }

    /**
     * Repeats are queued but do not change keyState.
     */
    protected final synchronized void keyRepeated(int keyCode) {
        if (this.paused) {
            return;
        }
        int flag = GameCanvas.keyToFlag(keyCode);
        this.pendingKeys.addElement(new KeyEvent(this, (byte)2, flag));
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Nulls become empty strings, so paintSoftKeys gets non-null text once this has been called.
     */
    public final void setSoftKeys(String left, String right) {
        if (left == null) {
            left = "";
        }
        if (right == null) {
            right = "";
        }
        this.leftLabel = left;
        this.rightLabel = right;
    }

    public final void commandAction(Command cmd, Displayable d) {
    }

    /**
     * Gives each key one distinct bit so keys combine in keyState. Canvas.KEY_NUM0 to KEY_NUM9 (48
     * to 57) map to bits 12 to 21, so 51 gives 1 << 15 = 32768. KEY_POUND is bit 22 and KEY_STAR
     * is bit 23, and any other code gives 0.
     */
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -1: {
                return 1;
            }
            case -2: {
                return 2;
            }
            case -3: {
                return 4;
            }
            case -4: {
                return 8;
            }
            case -5: {
                return 16;
            }
            case -6: {
                return 1024;
            }
            case -7: {
                return 2048;
            }
            case -8: {
                return 64;
            }
            case -11: {
                return 32;
            }
            case Canvas.KEY_NUM0: {
                return 4096;
            }
            case Canvas.KEY_NUM1: {
                return 8192;
            }
            case Canvas.KEY_NUM2: {
                return 16384;
            }
            case Canvas.KEY_NUM3: {
                return 32768;
            }
            case Canvas.KEY_NUM4: {
                return 65536;
            }
            case Canvas.KEY_NUM5: {
                return 131072;
            }
            case Canvas.KEY_NUM6: {
                return 262144;
            }
            case Canvas.KEY_NUM7: {
                return 524288;
            }
            case Canvas.KEY_NUM8: {
                return 1048576;
            }
            case Canvas.KEY_NUM9: {
                return 2097152;
            }
            case Canvas.KEY_STAR: {
                return 8388608;
            }
            case Canvas.KEY_POUND: {
                return 4194304;
            }
            case -99994: {
                return 512;
            }
            case -99995: {
                return 256;
            }
            case -99996: {
                return 128;
            }
        }
        return 0;
    }

    /**
     * Set when a loading run loads its last step, and cleared by startLoading.
     */
    public final boolean isLoaded() {
        return this.loaded;
    }
}
