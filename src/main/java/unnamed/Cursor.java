package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Cursor {
  private Sprite sprite;
  private Point position;
  private byte direction;
  public boolean active;
  
  public Cursor(Sprite s) {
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
      if (this.sprite.column != 0) {
        this.sprite.prevFrame();
        return;
      }
    } else if (this.sprite.column != this.sprite.frameCount - 1) {
      this.sprite.nextFrame();
      return;
    }
    
    this.active = false;
  }
  
  public final void paint(Graphics g) {
    this.sprite.drawAt(g, this.position.x, this.position.y, 3);
  }
}
