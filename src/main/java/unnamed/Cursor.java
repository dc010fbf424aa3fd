/*
 * Drives a cursor drawn with a SpriteAnimation. setDirection starts a move. move, called once per
 * step, walks the sprite frame toward frame 0 for direction 0, or toward the last frame for any
 * other direction, and clears active once that end is reached. paint draws it centred on position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Cursor {
  public SpriteAnimation sprite;
  public Point position;
  public byte direction;
  public boolean active;
  
  public Cursor(SpriteAnimation s) {
    this.sprite = s;
    this.position = new Point();
    this.active = false;
  }
  
  public final void setPosition(Point p) {
    this.position = p.copy();
  }
  
  public final void setDirection(byte d) {
    this.direction = d;
    this.active = true;
  }
  
  public final void move() {
    if (this.direction == 0) {
      if (this.sprite.frame != 0) {
        this.sprite.prevFrame();
        return;
      }
    } else if (this.sprite.frame != this.sprite.frameCount - 1) {
      this.sprite.nextFrame();
      return;
    }
    
    this.active = false;
  }
  
  public final void paint(Graphics g) {
    this.sprite.draw(g, this.position.x, this.position.y, Graphics.HCENTER | Graphics.VCENTER);
  }
}
