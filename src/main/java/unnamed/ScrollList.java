/*
 * Draws a framed text panel of wrapped lines that scrolls one line at a time. Height is fixed when
 * lines are set, capped by maxHeight, and sets how many lines fit; paint draws the frame from the
 * background's two rows, the visible lines and arrows when text lies above or below.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollList {
    private ExtendedFont font;
    private SpriteAnimation background;
    /**
     * Null until setText or setLines, and scrollDown and paint need it set.
     */
    private String[] lines;
    public int height;
    private final int maxHeight;
    private int scrollOffset;
    private int visibleCount;

    public ScrollList(SpriteAnimation background, ExtendedFont font, int maxHeight) {
        this.maxHeight = maxHeight;
        this.background = background;
        this.font = font;
        this.lines = null;
        this.scrollOffset = 0;
        this.visibleCount = 0;
    }

    public final int getWidth() {
        return this.background.frameWidth;
    }

    public final void setText(String text) {
        this.lines = this.font.wrap(text, this.background.frameWidth - 20);
        this.setLines(this.lines);
    }

    public final void setLines(String[] lines) {
        this.lines = lines;
        // Height is the lines plus 20 pixels plus the top and bottom frame rows: lineHeight 12,
        // frameHeight 8 and 10 lines give 156, and maxHeight 100 then fits (100 - 36) / 12 = 5
        // lines at height 96.
        this.height = this.lines.length * this.font.lineHeight + 20 + this.background.frameHeight * 2;
        // New text always starts scrolled to the top.
        this.scrollOffset = 0;
        if (this.height > this.maxHeight) {
            this.visibleCount = (this.maxHeight - 20 - this.background.frameHeight * 2) / this.font.lineHeight;
            if (this.visibleCount > this.lines.length) {
                this.visibleCount = this.lines.length;
            }
            this.height = this.visibleCount * this.font.lineHeight + 20 + this.background.frameHeight * 2;
        } else {
            this.visibleCount = this.lines.length;
        }
    }

    public final void scrollUp() {
        if (this.scrollOffset > 0) {
            --this.scrollOffset;
        }
    }

    public final void scrollDown() {
        // Stops once the last line is visible, so scrollOffset never exceeds lines.length -
        // visibleCount.
        if (this.scrollOffset + this.visibleCount < this.lines.length) {
            ++this.scrollOffset;
        }
    }

    public final void paint(Graphics g) {
        // Row 0 sits at the top and row 1 is anchored to the bottom edge at height; side bars and
        // the inner fill cover the space between.
        this.background.setRow(0);
        this.background.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.background.setRow(1);
        this.background.draw(g, 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.fillRect(0, this.background.frameHeight, 6, this.height - 2 * this.background.frameHeight);
        g.fillRect(this.background.frameWidth - 6, this.background.frameHeight, 6, this.height - 2 * this.background.frameHeight);
        g.setColor(3952640);
        g.fillRect(2, this.background.frameHeight, 2, this.height - 2 * this.background.frameHeight);
        g.fillRect(this.background.frameWidth - 4, this.background.frameHeight, 2, this.height - 2 * this.background.frameHeight);
        g.setColor(14018195);
        g.fillRect(6, this.background.frameHeight, this.background.frameWidth - 12, this.height - 2 * this.background.frameHeight);
        // The up arrow shows whenever the window is scrolled past the first line.
        if (this.scrollOffset != 0) {
            g.setColor(0);
            g.fillTriangle(this.background.frameWidth / 2, this.background.frameHeight, this.background.frameWidth / 2 - 6, this.background.frameHeight + 6, this.background.frameWidth / 2 + 6, this.background.frameHeight + 6);
        }
        for (int i = 0; i < this.visibleCount; ++i) {
            this.font.drawString(g, this.lines[this.scrollOffset + i], this.background.frameWidth / 2, this.background.frameHeight + 10 + i * this.font.lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        // The down arrow shows while lines remain below the window.
        if (this.scrollOffset + this.visibleCount != this.lines.length) {
            g.setColor(0);
            g.fillTriangle(this.background.frameWidth / 2, this.height - this.background.frameHeight, this.background.frameWidth / 2 - 6, this.height - this.background.frameHeight - 6, this.background.frameWidth / 2 + 6, this.height - this.background.frameHeight - 6);
        }
    }
}
