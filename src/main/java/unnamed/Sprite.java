/*
 * Animates and draws one cell of a sprite sheet laid out as a grid, where columns are the frames
 * and row selects the animation. tick advances the column when the delay for the current row and
 * column runs out. drawAt clips to one cell and offsets the whole sheet so that cell lands at the
 * anchored point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
  private Image image;
  private int rowCount;
  public int frameCount;
  public int column;
  public int speed;
  public int frameWidth;
  public int frameHeight;
  private int row;
  private int[][] delays;
  private int elapsed;
  
  public Sprite(Image img, int frmcount, int rows, int[][] delays) {
    this.image = img;
    // Uses integer division: a 100-pixel-wide image with 3 frames gives 33-pixel frames, and a
    // frame count of 0 throws ArithmeticException.
    this.frameWidth = img.getWidth() / frmcount;
    this.frameHeight = img.getHeight() / rows;
    this.frameCount = frmcount;
    this.rowCount = rows;
    this.delays = delays;
    this.column = 0;
    this.row = 0;
    this.elapsed = 0;
    this.speed = 1;
  }
  
  /**
   * Shares the source's image and delays arrays but keeps its own column, row and timer.
   */
  public Sprite(Sprite source) {
    this.image = source.image;
    this.frameWidth = source.frameWidth;
    this.frameHeight = source.frameHeight;
    this.frameCount = source.frameCount;
    this.rowCount = source.rowCount;
    this.delays = source.delays;
    this.column = source.column;
    this.row = source.row;
    this.elapsed = source.elapsed;
    this.speed = source.speed;
  }
  
  public final void nextFrame() {
    // Wraps past the last frame: with 4 frames, column 3 and speed 1 the result is 0. Resetting
    // elapsed restarts the delay for the new frame.
    this.column = (this.frameCount + (this.column + this.speed)) % this.frameCount;
    this.elapsed = 0;
  }
  
  public final void prevFrame() {
    // Adding frameCount keeps the sum non-negative while speed does not exceed frameCount; 4
    // frames, column 0 and speed 1 give (4 - 1) % 4 = 3.
    this.column = (this.frameCount + (this.column - this.speed)) % this.frameCount;
    this.elapsed = 0;
  }
  
  public final void setColumn(int column) {
    if (column >= 0 && column < this.frameCount) {
      this.column = column;
      this.elapsed = 0;
    } else {
      throw new IndexOutOfBoundsException();
    }
  }
  
  public final void setRow(int row) {
    if (row >= 0 && row < this.rowCount) {
      this.row = row;
      this.elapsed = 0;
    } else {
      throw new IndexOutOfBoundsException();
    }
  }
  
  public final void tick() {
    ++this.elapsed;
    // With no delay table the frame advances on every tick. Otherwise delays needs rowCount rows
    // of frameCount entries each, and a delay of 3 advances on the third tick.
    if (this.delays == null || this.elapsed >= this.delays[this.row][this.column]) {
      nextFrame();
    }
    
  }
  
  public final void drawAt(Graphics g, int x, int y, int anchor) {
    if (this.image == null) {
      return;
    }
    
    int clipx = g.getClipX();
    int clipy = g.getClipY();
    int clipw = g.getClipWidth();
    int cliph = g.getClipHeight();
    boolean hanchor = false;
    boolean vanchor = false;
    if ((anchor & Graphics.LEFT) != 0) {
      hanchor = true;
    }
    
    if ((anchor & Graphics.RIGHT) != 0) {
      if (hanchor) {
        throw new IllegalArgumentException("Sprite::paint(...) - illegal combination of anchors.");
      }
      
      hanchor = true;
      x -= this.frameWidth;
    }
    
    if ((anchor & Graphics.HCENTER) != 0) {
      if (hanchor) {
        throw new IllegalArgumentException("Sprite::paint(...) - illegal combination of anchors.");
      }
      
      // With no horizontal flag, x is the left edge; HCENTER with a 32-pixel frame moves x from
      // 100 to 84.
      x -= this.frameWidth >> 1;
    }
    
    if ((anchor & Graphics.TOP) != 0) {
      vanchor = true;
    }
    
    if ((anchor & Graphics.BOTTOM) != 0) {
      if (vanchor) {
        throw new IllegalArgumentException("Sprite::paint(...) - illegal combination of anchors.");
      }
      
      vanchor = true;
      y -= this.frameHeight;
    }
    
    if ((anchor & Graphics.VCENTER) != 0) {
      if (vanchor) {
        throw new IllegalArgumentException("Sprite::paint(...) - illegal combination of anchors.");
      }
      
      y -= this.frameHeight >> 1;
    }
    
    // clip to the current frame and shift the sheet so that frame lands at (x, y)
    g.clipRect(x, y, this.frameWidth, this.frameHeight);
    // For column 2 and 32-pixel frames the sheet is drawn 64 pixels left of x, which puts that
    // column's pixels inside the clip.
    g.drawImage(this.image, x - this.column * this.frameWidth, y - this.row * this.frameHeight,
        Graphics.TOP | Graphics.LEFT);
    // clipRect only narrows the clip, so the saved clip is restored for later drawing.
    g.setClip(clipx, clipy, clipw, cliph);
  }
}
