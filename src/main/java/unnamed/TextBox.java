/*
 * Shows word-wrapped text in a framed box at the top of the screen, scrolling line by line when
 * the text is taller than the height given at construction. setText or setLines must run before
 * scrolling or drawing, since they fill the lines and compute boxHeight and visibleLines. scrollUp
 * and scrollDown then move scrollOffset, and drawBox paints the window of lines it selects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextBox {
    public int scrollOffset;
    private TextRenderer textRenderer;
    private String[] lines;
    public int boxHeight;
    private int visibleLines;
    private final int maxHeight;

    public TextBox(SpriteAnimation animation, TextRenderer renderer, int height) {
        maxHeight = height;
        textRenderer = renderer;
        lines = null;
        scrollOffset = 0;
        visibleLines = 0;
    }

    /**
     * The wrapped result is joined and wrapped again by setLines, so both entry points end with
     * the same layout.
     */
    public final void setText(String text) {
        lines = textRenderer.wrap(text, GameController.getCurrentScreen().getWidth() - 16);
        setLines(lines);
    }

    /**
     * Joins the given lines with spaces and rewraps them to the screen width less 16 px, so line
     * breaks in the input are not kept. The box adds 16 px above and 10 px below the text: with
     * font height 12 and 5 lines it is 86, and with maxHeight 60 only (60 - 26) / 12 = 2 lines
     * fit, giving 50.
     */
    public final void setLines(String[] lines) {
        String combined = "";

        for (int i = 0; i < lines.length; i++) {
            combined = combined + lines[i] + " ";
        }

        this.lines = textRenderer.wrap(combined, GameController.getCurrentScreen().getWidth() - 16);
        boxHeight = 16 + (this.lines.length * textRenderer.font.getHeight()) + 10;
        // Scrolling restarts at the top for any new text.
        scrollOffset = 0;

        if (boxHeight > maxHeight) {
            visibleLines = (maxHeight - 16 - 10) / textRenderer.font.getHeight();

            if (visibleLines > this.lines.length) {
                visibleLines = this.lines.length;
            }

            boxHeight = 16 + visibleLines * textRenderer.font.getHeight() + 10;
        } else {
            visibleLines = this.lines.length;
        }
    }

    public final void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset--;
        }
    }

    /**
     * Stops once the last line is visible, keeping scrollOffset + visibleLines within
     * lines.length, which drawBox relies on when indexing.
     */
    public final void scrollDown() {
        if (scrollOffset + visibleLines < lines.length) {
            scrollOffset++;
        }
    }

    /**
     * Paints a 6 px white and dark-green border and a dark fill across the full screen width, then
     * the visible lines. A triangle at the top marks hidden lines above, and one at the bottom
     * marks lines remaining below.
     */
    public final void drawBox(Graphics g) {
        int screenWidth = GameController.getCurrentScreen().getWidth();
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, 6);
        g.setColor(0x3c5000);
        g.fillRect(2, 2, screenWidth - 4, 4);
        g.setColor(0xffffff);
        g.fillRect(4, 4, screenWidth - 8, 2);
        g.setColor(0xffffff);
        g.fillRect(0, boxHeight - 6, screenWidth, 6);
        g.setColor(0x3c5000);
        g.fillRect(2, boxHeight - 6, screenWidth - 4, 4);
        g.setColor(0xffffff);
        g.fillRect(4, boxHeight - 6, screenWidth - 8, 2);
        g.setColor(0xffffff);
        g.fillRect(0, 6, 6, boxHeight - 12);
        g.fillRect(screenWidth - 6, 6, 6, boxHeight - 12);
        g.setColor(0x3c5000);
        g.fillRect(2, 6, 2, boxHeight - 12);
        g.fillRect(screenWidth - 4, 6, 2, boxHeight - 12);
        g.setColor(0x48613d);
        g.fillRect(6, 6, screenWidth - 12, boxHeight - 12);

        if (scrollOffset != 0) {
            g.setColor(0x000000);
            g.fillTriangle(screenWidth / 2, 6, screenWidth / 2 - 3, 9, screenWidth / 2 + 3, 9);
        }

        for (int lineIndex = 0; lineIndex < visibleLines; lineIndex++) {
            // The text starts at y 14, inside the 6 px frame.
            textRenderer.drawText(g, lines[scrollOffset + lineIndex], screenWidth / 2, 14 + lineIndex * textRenderer.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }

        if (scrollOffset + visibleLines < lines.length) {
            g.setColor(0x000000);
            g.fillTriangle(GameController.getCurrentScreen().getWidth() / 2, boxHeight - 8, GameController.getCurrentScreen().getWidth() / 2 - 3, boxHeight - 8 - 3, GameController.getCurrentScreen().getWidth() / 2 + 3, boxHeight - 8 - 3);
        }
    }
}
