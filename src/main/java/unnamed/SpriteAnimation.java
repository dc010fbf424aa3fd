/*
 * Steps through the cells of a sprite sheet laid out as frameCount columns by rowCount rows, one
 * row per animation and one column per frame. tick counts calls and advances by step once
 * delays[row][frame] is reached. draw clips to one cell and offsets the whole sheet so that cell
 * lands at the anchor point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    private Image image = null;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    private int rowCount;
    private int[][] delays;
    public int frame;
    private int row;
    public int ticks;
    public int step;

    public SpriteAnimation() {
        this.step = 1;
        this.frame = 0;
        this.row = 0;
        this.ticks = 0;
        this.image = null;
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.frameCount = 0;
        this.rowCount = 0;
        this.delays = null;
    }

    public SpriteAnimation(Image image, int frameCount, int rowCount, int[][] delays) {
        this.image = image;
        // Integer division: a 120-pixel-wide sheet with 4 frames gives 30-pixel frames, and
        // leftover pixels are ignored.
        this.frameWidth = image.getWidth() / frameCount;
        this.frameHeight = image.getHeight() / rowCount;
        this.frameCount = frameCount;
        this.rowCount = rowCount;
        this.delays = delays;
        this.frame = 0;
        this.row = 0;
        this.ticks = 0;
        this.step = 1;
    }

    /**
     * Shares the image and delays arrays with the source; only the position fields are
     * independent.
     */
    public SpriteAnimation(SpriteAnimation sprite) {
        this.image = sprite.image;
        this.frameWidth = sprite.frameWidth;
        this.frameHeight = sprite.frameHeight;
        this.frameCount = sprite.frameCount;
        this.rowCount = sprite.rowCount;
        this.delays = sprite.delays;
        this.frame = sprite.frame;
        this.row = sprite.row;
        this.ticks = sprite.ticks;
        this.step = sprite.step;
    }

    public final void nextFrame() {
        // Adding frameCount first keeps a negative step in range: frame 0, step -1 and 3 frames
        // give (3 - 1) % 3 = 2.
        this.frame = (this.frameCount + (this.frame + this.step)) % this.frameCount;
        this.ticks = 0;
    }

    public final void prevFrame() {
        this.frame = (this.frameCount + (this.frame - this.step)) % this.frameCount;
        this.ticks = 0;
    }

    public final void setFrame(int frame) {
        if (frame >= 0 && frame < this.frameCount) {
            this.frame = frame;
            this.ticks = 0;
        }
    }

    public final void setRow(int row) {
        if (row >= 0 && row < this.rowCount) {
            this.row = row;
            this.ticks = 0;
        }
    }

    /**
     * With a delay of 3 the frame changes on the third call; with null delays it changes on every
     * call.
     */
    public final void tick() {
        ++this.ticks;
        if (this.delays == null || this.ticks >= this.delays[this.row][this.frame]) {
            this.nextFrame();
        }
    }

    public final void draw(Graphics gfx, int x, int y, int anchor) {
        if (this.image == null) {
            return;
        }
        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipWidth = gfx.getClipWidth();
        int clipHeight = gfx.getClipHeight();
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.frameWidth;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.frameWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.frameHeight;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.frameHeight >> 1;
        }
        gfx.clipRect(x, y, this.frameWidth, this.frameHeight);
        // Shifting the sheet left by frame widths and up by row heights puts the chosen cell under
        // the clip: frame 2 of 30-pixel frames draws the sheet at x - 60.
        gfx.drawImage(this.image, x - this.frame * this.frameWidth, y - this.row * this.frameHeight, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip, which clipRect narrowed.
        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
