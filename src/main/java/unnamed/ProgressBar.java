/*
 * Draws a full-area loading screen with a progress strip along its bottom edge, sized by the
 * static width and height, which must be set before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressBar {
    public GameCanvas screen;
    public static int width;
    public static int height;

    /**
     * Example: 3 of 4 gives 75 percent, so a 120 px wide bar fills 90 px; a total of zero throws
     * ArithmeticException.
     */
    public static void drawProgress(Graphics g, int currentProgress, int totalProgress) {
        // The bar is drawn from the clamped percentage.
        int percent = Math.max((currentProgress * 100) / totalProgress, 0);
        percent = Math.min(percent, 100);
        g.setClip(0, 0, width, height);
        g.setColor(0x8fbe01);
        g.fillRect(0, 0, width, height);
        g.setColor(0x3c5000);
        g.fillRect(0, height - 6, width, 6);
        g.setColor(0xffffff);
        g.fillRect(0, height - 5, width * percent / 100, 5);
        g.setClip(0, 0, width, height);
    }

    public void paint(Graphics g, int current, int total) {
        drawProgress(g, current, total);
    }

    public void load() {
    }
}
