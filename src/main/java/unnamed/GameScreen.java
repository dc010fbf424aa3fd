package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for all screens. canvas must be set before getWidth or getHeight is called, since both
 * read its size.
 */
public abstract class GameScreen {
    public GameCanvas canvas;

    public abstract void pause(long millis);

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void paintSoftKeys(Graphics g, String left, String right);

    public abstract void loadStep(int step);

    public abstract void keyPressed(int flag);

    public abstract void unload();

    public abstract int getStepCount();

    public abstract void resume();

    public final int getWidth() {
        return canvas.getWidth();
    }

    public final int getHeight() {
        return canvas.getHeight();
    }
}
