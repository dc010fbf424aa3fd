/*
 * Draws a scrollable text box. setText wraps a string to the frame width less 20 pixels, and
 * setLines sizes the box, caps it at the constructor's height and counts how many lines fit.
 * scrollUp and scrollDown move a line offset within those bounds. paint draws the caps, borders,
 * body, visible lines and arrows from the origin. setText or setLines must run before paint or
 * scrollDown, because lines starts null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPanel {
  private String[] lines;
  private final int maxHeight;
  private SpriteAnimation frame;
  private ExtendedFont font;
  private int offset;
  private int visibleLines;
  public int height;
  
  public TextPanel(SpriteAnimation s, ExtendedFont f, int h) {
    this.maxHeight = h;
    this.frame = s;
    this.font = f;
    this.lines = null;
    this.offset = 0;
    this.visibleLines = 0;
  }
  
  public final int getWidth() {
    return this.frame.frameWidth;
  }
  
  public final void setText(String caption) {
    this.lines = this.font.wrap(caption, this.frame.frameWidth - 20);
    setLines(this.lines);
  }
  
  public final void setLines(String[] s) {
    this.lines = s;
    // Adds 20 pixels of padding (10 above and 10 below the text) plus a top and a bottom cap; e.g.
    // 5 lines of 12 pixels with 16-pixel caps give 60 + 20 + 32 = 112.
    this.height = this.lines.length * this.font.lineHeight + 20 + 2 * this.frame.frameHeight;
    this.offset = 0;
    if (this.height > this.maxHeight) {
      // With maxHeight 100, that example fits (100 - 20 - 32) / 12 = 4 lines, and the height
      // becomes exactly 100.
      this.visibleLines = (this.maxHeight - 20 - 2 * this.frame.frameHeight) / this.font.lineHeight;
      if (this.visibleLines > this.lines.length) {
        this.visibleLines = this.lines.length;
      }
      
      this.height = this.visibleLines * this.font.lineHeight + 20 + 2 * this.frame.frameHeight;
    } else {
      this.visibleLines = this.lines.length;
    }
    
  }
  
  public final void scrollUp() {
    if (this.offset > 0) {
      --this.offset;
    }
    
  }
  
  public final void scrollDown() {
    if (this.offset + this.visibleLines < this.lines.length) {
      ++this.offset;
    }
    
  }
  
  public final void paint(Graphics g) {
    this.frame.setRow(0);
    this.frame.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
    // Leaves the frame on row 1 once painting is done.
    this.frame.setRow(1);
    this.frame.draw(g, 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
    g.setColor(16777215);
    // Draws white 6-pixel side strips, then a 2-pixel inner line in a second colour on each side,
    // then fills the body between them.
    g.fillRect(0, this.frame.frameHeight, 6, this.height - 2 * this.frame.frameHeight);
    g.fillRect(this.frame.frameWidth - 6, this.frame.frameHeight, 6, this.height - 2 * this.frame.frameHeight);
    g.setColor(3952640);
    g.fillRect(2, this.frame.frameHeight, 2, this.height - 2 * this.frame.frameHeight);
    g.fillRect(this.frame.frameWidth - 4, this.frame.frameHeight, 2, this.height - 2 * this.frame.frameHeight);
    g.setColor(14018195);
    g.fillRect(6, this.frame.frameHeight, this.frame.frameWidth - 12, this.height - 2 * this.frame.frameHeight);
    // arrow up when scrolled down
    if (this.offset != 0) {
      g.setColor(0);
      g.fillTriangle(this.frame.frameWidth / 2, this.frame.frameHeight, this.frame.frameWidth / 2 - 6, this.frame.frameHeight + 6, this.frame.frameWidth / 2 + 6, this.frame.frameHeight + 6);
    }
    
    for (int v = 0; v < this.visibleLines; ++v) {
      this.font.drawString(g, this.lines[this.offset + v], this.frame.frameWidth / 2, this.frame.frameHeight + 10 + v * this.font.lineHeight, Graphics.TOP | Graphics.HCENTER);
    }
    
    // arrow down when more lines follow
    if (this.offset + this.visibleLines != this.lines.length) {
      g.setColor(0);
      g.fillTriangle(this.frame.frameWidth / 2, this.height - this.frame.frameHeight, this.frame.frameWidth / 2 - 6, this.height - this.frame.frameHeight - 6, this.frame.frameWidth / 2 + 6, this.height - this.frame.frameHeight - 6);
    }
    
  }
}
