package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for all screens. canvas must be set before getWidth2 or getHeight2 is called, since both
 * read its size.
 */
public abstract class GameScreen {
    public GameCanvas canvas;

    public abstract void tick(long millis);

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void paintDialog(Graphics g, String message, String options);

    public abstract void handleKey(int index);

    public abstract void onPress(int index);

    public abstract void unload();

    public abstract int getScreenId();

    public abstract void resetTimer();

    public final int getWidth2() {
        return canvas.getWidth();
    }

    public final int getHeight2() {
        return canvas.getHeight();
    }
}
