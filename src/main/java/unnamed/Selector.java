/*
 * Moves one seat's board cursor and turns key presses into selection messages for the listener.
 * phase picks the mode: in 0 only the seat's own discs of type DISC_NONE can be picked, in 1 the
 * seat's movable discs, and in 2 the cursor steers a single step away from the anchored disc.
 * select() moves phase 1 to 2 and phase 2 back to 1. handleKey in phases 0 and 1, toggleFlip and
 * select all call computeMoves, so that selectable and moves match the new cursor or anchor. When
 * flipped, keys, the moves table and drawing are mirrored together.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Selector {
  public byte side;
  /**
   * 0, 1 or 2 as above; it starts at 1, the phase for choosing a move.
   */
  public byte phase;
  public Point position;
  /**
   * The cell of the disc picked in phase 1; in phase 2 the cursor stays on it or on one of its
   * four neighbours.
   */
  public Point anchor;
  /**
   * Indexed by direction: 0 is y + 1, 1 is x + 1, 2 is y - 1 and 3 is x - 1 (screen down, right,
   * up and left when not flipped). Each entry is -1 for no step, 1 for a free cell and 0 for an
   * enemy disc; it is filled only in phase 2.
   */
  public byte[] moves;
  private Board board;
  public GameScreen2 listener;
  /**
   * Whether the cell under the cursor may be picked; it is drawn as a second, inner rectangle.
   */
  public boolean selectable;
  public boolean visible;
  /**
   * Set while the board is shown turned half a turn; key directions and moves entries are then
   * mirrored so that each stays a screen direction.
   */
  public boolean flipped;
  public SpriteAnimation arrows;
  
  public Selector(Board b, SpriteAnimation s) {
    this.board = b;
    this.position = new Point();
    this.anchor = new Point();
    this.phase = 1;
    this.side = 1;
    this.listener = null;
    this.selectable = false;
    this.visible = true;
    this.flipped = false;
    this.arrows = s;
    this.moves = new byte[4];
  }
  
  public final void toggleFlip() {
    this.flipped = !this.flipped;
    // Recomputed because the flip swaps the up/down and left/right entries of moves.
    computeMoves();
  }
  
  public final void setPosition(Point p) {
    this.position = p.copy();
  }
  
  public final void handleKey(byte key) {
    // The screen direction is kept because moves is stored by screen direction, while key becomes
    // the board direction. For example, when flipped, key 0 becomes 2 (y - 1), and after the swap
    // in computeMoves, moves[0] holds the y - 1 entry.
    byte saved = key;
    if (this.flipped) {
      switch (key) {
      case 0:
        key = 2;
        break;
      
      case 2:
        key = 0;
        break;
      
      case 1:
        key = 3;
        break;
      
      case 3:
        key = 1;
        break;
      }
      
    }
    
    switch (this.phase) {
    case 0:
    case 1:
      switch (key) {
      case 0:
        // Phases 0 and 1 wrap around the edges: down from row 5 goes to row 0, and left from
        // column 0 goes to column 6.
        this.position.y = (this.position.y + 1) % 6;
        break;
      
      case 1:
        this.position.x = (this.position.x + 1) % 7;
        break;
      
      case 2:
        this.position.y = (this.position.y - 1 + 6) % 6;
        break;
      
      case 3:
        this.position.x = (this.position.x - 1 + 7) % 7;
      }
      
      computeMoves();
      break;
    
    case 2:
      switch (key) {
      case 0:
        // In phase 2 the cursor may leave the anchor only in a direction whose moves entry is not
        // -1, and once off it, it may only come back; it never goes more than one step away. Each
        // accepted step sends a kind 2 message.
        if (this.position.x == this.anchor.x) {
          if (this.position.y < this.anchor.y || this.position.y == this.anchor.y && this.moves[saved] != -1) {
            ++this.position.y;
            if (this.listener != null) {
              this.listener.onSelectionMessage(new Message((byte)2, this));
            }
          }
          break;
        }
        break;
      
      case 1:
        if (this.position.y == this.anchor.y) {
          if (this.position.x < this.anchor.x || this.position.x == this.anchor.x && this.moves[saved] != -1) {
            ++this.position.x;
            if (this.listener != null) {
              this.listener.onSelectionMessage(new Message((byte)2, this));
            }
          }
          break;
        }
        break;
      
      case 2:
        if (this.position.x == this.anchor.x) {
          if (this.position.y > this.anchor.y || this.position.y == this.anchor.y && this.moves[saved] != -1) {
            --this.position.y;
            if (this.listener != null) {
              this.listener.onSelectionMessage(new Message((byte)2, this));
            }
          }
          break;
        }
        break;
      
      case 3:
        if (this.position.y == this.anchor.y) {
          if (this.position.x > this.anchor.x) {
            --this.position.x;
            if (this.listener != null) {
              this.listener.onSelectionMessage(new Message((byte)2, this));
            }
            break;
          }
          if (this.position.x == this.anchor.x && this.moves[saved] != -1) {
            --this.position.x;
            if (this.listener != null) {
              this.listener.onSelectionMessage(new Message((byte)2, this));
            }
          }
          break;
        }
      }
    }
    
  }
  
  public final void computeMoves() {
    switch (this.phase) {
    case 0:
      Disc p;
      // Phase 0 accepts only the seat's own discs that are still of type DISC_NONE.
      if ((p = this.board.cellAt(this.position)) != null && p.getOwner() == this.side && p.getType() == Disc.DISC_NONE) {
        this.selectable = true;
        return;
      }
      this.selectable = false;
      return;
    
    case 1:
      // In phase 1 a disc is selectable when it is the seat's, is neither trap nor flag, and has a
      // neighbour on the board that is free or held by another owner; the first such neighbour
      // ends the search.
      if ((p = this.board.cellAt(this.position)) != null && p.getOwner() == this.side && p.getType() != Disc.DISC_TRAP && p.getType() != Disc.DISC_FLAG) {
        Disc pp;
        if (this.position.y - 1 >= 0 && ((pp = this.board.getCell(this.position.x, this.position.y - 1)) == null || pp.getOwner() != p.getOwner())) {
          this.selectable = true;
          return;
        }
        
        if (this.position.y + 1 < 6 && ((pp = this.board.getCell(this.position.x, this.position.y + 1)) == null || pp.getOwner() != p.getOwner())) {
          this.selectable = true;
          return;
        }
        
        if (this.position.x - 1 >= 0 && ((pp = this.board.getCell(this.position.x - 1, this.position.y)) == null || pp.getOwner() != p.getOwner())) {
          this.selectable = true;
          return;
        }
        
        if (this.position.x + 1 < 7 && ((pp = this.board.getCell(this.position.x + 1, this.position.y)) == null || pp.getOwner() != p.getOwner())) {
          this.selectable = true;
          return;
        }
      }
      
      this.selectable = false;
      return;
    
    case 2:
      for (int v = 0; v < 4; ++v) {
        this.moves[v] = -1;
      }
      
      // With no disc on the anchor, every entry stays -1, so no step is allowed.
      if ((p = this.board.cellAt(this.anchor)) == null) {
        break;
      }
      
      // 1 = free cell, 0 = opponent's piece
      Disc pp;
      if (this.anchor.x + 1 < 7) {
        if ((pp = this.board.getCell(this.anchor.x + 1, this.anchor.y)) == null) {
          this.moves[1] = 1;
        } else if (pp.getOwner() != p.getOwner()) {
          this.moves[1] = 0;
        }
      }
      
      if (this.anchor.x - 1 >= 0) {
        if ((pp = this.board.getCell(this.anchor.x - 1, this.anchor.y)) == null) {
          this.moves[3] = 1;
        } else if (pp.getOwner() != p.getOwner()) {
          this.moves[3] = 0;
        }
      }
      
      if (this.anchor.y + 1 < 6) {
        if ((pp = this.board.getCell(this.anchor.x, this.anchor.y + 1)) == null) {
          this.moves[0] = 1;
        } else if (pp.getOwner() != p.getOwner()) {
          this.moves[0] = 0;
        }
      }
      
      if (this.anchor.y - 1 >= 0) {
        if ((pp = this.board.getCell(this.anchor.x, this.anchor.y - 1)) == null) {
          this.moves[2] = 1;
        } else if (pp.getOwner() != p.getOwner()) {
          this.moves[2] = 0;
        }
      }
      
      // The swap keeps each entry under the screen direction the player sees: with the board
      // turned, board y - 1 is drawn one row lower, so it is screen down.
      if (this.flipped) {
        byte t = this.moves[2];
        this.moves[2] = this.moves[0];
        this.moves[0] = t;
        t = this.moves[3];
        this.moves[3] = this.moves[1];
        this.moves[1] = t;
      }
      
    }
    
  }
  
  public final void select() {
    switch (this.phase) {
    case 0:
      // A kind 0 message reports the pick; phase 0 itself does not change.
      if (this.selectable && this.listener != null) {
        this.listener.onSelectionMessage(new Message((byte)0, this));
        return;
      }
      break;
    
    case 1:
      if (this.selectable) {
        if (this.listener != null) {
          this.listener.onSelectionMessage(new Message((byte)0, this));
        }
        
        // The message goes out before anchor and phase change, so the listener still sees phase 1
        // and the old anchor.
        this.anchor = this.position.copy();
        this.phase = 2;
        computeMoves();
        return;
      }
      break;
    
    case 2:
      // Kind 1 is sent wherever the cursor is, whether on the anchor or on a neighbour; the phase
      // goes back to 1 with the cursor left there.
      if (this.listener != null) {
        this.listener.onSelectionMessage(new Message((byte)1, this));
      }
      
      this.phase = 1;
      computeMoves();
    }
    
  }
  
  public final void paint(Graphics g) {
    if (!this.visible) {
      return;
    }
    
    int rx = this.position.x;
    int ry = this.position.y;
    // Flipped drawing mirrors the cell, so board cell (0, 0) is drawn at column 6, row 5.
    if (this.flipped) {
      rx = 6 - rx;
      ry = 5 - ry;
    }
    
    // Side 1 draws in red (0xFF0000), every other side in blue (0x0000FF).
    if (this.side == 1) {
      g.setColor(16711680);
    } else {
      g.setColor(255);
    }
    
    switch (this.phase) {
    case 0:
    case 1:
      // The outer rectangle marks the cursor; an inner one, one pixel in, marks a selectable cell.
      g.drawRect(rx * GameScreen2.cellSize, ry * GameScreen2.cellSize, GameScreen2.cellSize - 1, GameScreen2.cellSize - 1);
      if (this.selectable) {
        g.drawRect(rx * GameScreen2.cellSize + 1, ry * GameScreen2.cellSize + 1, GameScreen2.cellSize - 3, GameScreen2.cellSize - 3);
      }
      break;
    
    case 2:
      g.drawRect(rx * GameScreen2.cellSize, ry * GameScreen2.cellSize, GameScreen2.cellSize - 1, GameScreen2.cellSize - 1);
      if (this.selectable) {
        g.drawRect(rx * GameScreen2.cellSize + 1, ry * GameScreen2.cellSize + 1, GameScreen2.cellSize - 3, GameScreen2.cellSize - 3);
      }
      
      int px;
      int py;
      // Each arrow uses the moves value as its sprite row (0 enemy, 1 free) and the direction as
      // its frame, and it sits against the matching edge of the cursor cell.
      if (this.moves[2] != -1) {
        px = rx * GameScreen2.cellSize + GameScreen2.cellSize / 2;
        py = ry * GameScreen2.cellSize;
        this.arrows.setRow(this.moves[2]);
        this.arrows.setFrame(2);
        this.arrows.draw(g, px, py, Graphics.HCENTER | Graphics.BOTTOM);
      }
      
      if (this.moves[0] != -1) {
        px = rx * GameScreen2.cellSize + GameScreen2.cellSize / 2;
        py = (ry + 1) * GameScreen2.cellSize;
        this.arrows.setRow(this.moves[0]);
        this.arrows.setFrame(0);
        this.arrows.draw(g, px, py, Graphics.HCENTER | Graphics.TOP);
      }
      
      if (this.moves[3] != -1) {
        px = rx * GameScreen2.cellSize;
        py = ry * GameScreen2.cellSize + GameScreen2.cellSize / 2;
        this.arrows.setRow(this.moves[3]);
        this.arrows.setFrame(3);
        this.arrows.draw(g, px, py, Graphics.RIGHT | Graphics.VCENTER);
      }
      
      if (this.moves[1] != -1) {
        px = (rx + 1) * GameScreen2.cellSize;
        py = ry * GameScreen2.cellSize + GameScreen2.cellSize / 2;
        this.arrows.setRow(this.moves[1]);
        this.arrows.setFrame(1);
        this.arrows.draw(g, px, py, Graphics.LEFT | Graphics.VCENTER);
      }
    }
    
  }
}
