/*
 * Models one game piece: its owner, type, board cell and a one-second drop animation, drawn from
 * two shared sprite sheets. refreshFrame picks the sprite row from the owner, the type and the
 * facingDown/flipped pair. advanceAnimation moves animTime from 0 to 1000 during a drop, and draw
 * turns that into a straight-line offset plus a jump arc. draw shows the current player's discs
 * with their type and weapon overlay, while other players' resting discs show only the owner's
 * plain row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// Disc 类：游戏棋盘上的单个游戏子。
//
public final class Disc {

	public static boolean highlightOn = false;
	/**
	 * Shared by every disc: when set, no disc takes the moving-disc drawing branches, so all discs
	 * draw as if resting.
	 */
	public static boolean locked = false;
	/**
	 * Both images are read only by the first constructor, so they must be set before any Disc is
	 * built that way; the copy constructor copies sprites instead.
	 */
	public static Image discImage = null;
	public static Image weaponImage = null;
	
	// disc types
	private byte type;
	/**
	 * Used as a row base: owner n uses rows 2n and 2n+1 of the disc sheet and row 4+n for a flag,
	 * so owner 1 gives rows 2, 3 and 5.
	 */
	private byte owner;
	private boolean resting;
	private boolean selected;
	private boolean visible;
	private boolean flipped;
	private boolean facingDown;

	// disc positions
	private Point position;

	// disc animation
	private Point dropOffset;
	/**
	 * Drop progress in milliseconds, from 0 to 1000.
	 */
	private int animTime;
	private byte animState = STATE_NONE;

	// sprites
	private SpriteAnimation sprite;
	private SpriteAnimation weaponSprite;
	/**
	 * Row of weaponSprite for the type: type 1 uses rows 2 and 3, type 2 rows 4 and 5, and type 3
	 * rows 0 and 1, taking the second of each pair while the disc moves.
	 */
	private int frameIndex;
	
	public static final byte STATE_NONE = 0;
	public static final byte STATE_DROP = 1;
	
	public static final byte DISC_NONE = 0;
	public static final byte DISC_TRAP = 4;
	public static final byte DISC_FLAG = 5;
	
	public Disc(byte player, byte type) {

		owner = player;
		this.type = type;

		sprite = new SpriteAnimation(discImage, 1, 7, null);
		weaponSprite = new SpriteAnimation(weaponImage, 1, 6, null);
		
		// Any type outside 1 to 3 leaves frameIndex at 0.
		switch (type) {
		case 1:
			
			frameIndex = 2;
			break;
		case 2:
			
			frameIndex = 4;
			break;
		case 3:
			
			frameIndex = 0;
			break;
		}
		
		position = new Point();
		dropOffset = new Point();
		
		resting = true;
		selected = false;
		visible = true;
		flipped = false;
		facingDown = false;
	}

	/**
	 * Builds fresh sprite and Point objects, so the copy can move and animate without changing the
	 * original; animTime is not copied and starts at 0.
	 */
	public Disc(Disc other) {

		animState = other.animState;
		owner = other.owner;
		type = other.type;
		sprite = new SpriteAnimation(other.sprite);
		weaponSprite = new SpriteAnimation(other.weaponSprite);
		frameIndex = other.frameIndex;
		position = new Point(other.position);
		dropOffset = new Point(other.dropOffset);
		
		resting = other.resting;
		selected = other.selected;
		visible = other.visible;
		flipped = other.flipped;
		facingDown = other.facingDown;
	}
	
	public final void setFacingDown(boolean value) {

		facingDown = value;
		refreshFrame();
	}
	
	private void refreshFrame() {
		
		// The second row is used when exactly one of facingDown and flipped is set; both or
		// neither give the type's own row.
		if ((facingDown && flipped) || (!facingDown && !flipped)) {

			if (type == DISC_FLAG) {
				
				// Flags keep their current frame, while traps and plain discs are reset to frame
				// 0.
				sprite.setRow(4 + owner);
			} else if (type == DISC_TRAP) {

				sprite.setRow(6);
				sprite.setFrame(0);
			} else {

				sprite.setRow(owner << 1);
				sprite.setFrame(0);
			}
		} else {

			sprite.setRow((owner << 1) + 1);
			sprite.setFrame(0);
		}
	}
	
	public final void toggleFlip() {
		
		flipped = !flipped;
		refreshFrame();
	}

	// accessors
	public final byte getType() {
		
		return (type);
	}
	
	public final void setType(byte value) {
		
		type = value;

		// set appropriate frame index
		switch (type) {
		// Trap and flag mark the disc as resting and keep the previous frameIndex.
		case DISC_TRAP:
		case DISC_FLAG:
			
			resting = true;
			break;			
		case 1:
			
			frameIndex = 2;
			break;
		case 2:
			
			frameIndex = 4;
			break;
		case 3:
			
			frameIndex = 0;
			break;
		}
		
		// Re-derives the sprite row so that a type change shows at once.
		refreshFrame();
	}
	
	public final byte getOwner() {
		
		return (owner);
	}
	
	public final boolean isResting() {

		return (resting);
	}

	public final void setResting(boolean value) {
		
		resting = value;
	}
	
	public final boolean isSelected() {

		return (selected);
	}

	public final void setSelected(boolean value) {
		
		selected = value;
	}
	
	public final void setVisible(boolean value) {
		
		visible = value;
	}

	public final void setPosition(Point aPosition) {
		
		position = aPosition.copy();
	}

	public final Point getPosition() {
		return position;
	}
	
	public final int getAnimProgress() {
		
		// Integer percent of the drop, e.g. animTime 457 gives 45.
		return (animTime / 10);
	}

	// gameplay methods
	public final void advanceAnimation(long elapsedTime) {
		
		switch (animState) {
		case STATE_NONE:

			return;

		case STATE_DROP:
			
			animTime += elapsedTime;
			if (animTime >= 1000) {
				
				// Clamping ends the interpolation exactly at the target and brings the arc back to
				// 0.
				animTime = 1000;
				animState = STATE_NONE;
			}			
			break;
		}
	}
	
	public final void startDrop(Point to) {
		
		// dropOffset holds the total pixel offset for the whole drop, not a per-tick step.
		dropOffset.x = (to.x - position.x) * GameScreen2.cellSize;
		dropOffset.y = (to.y - position.y) * GameScreen2.cellSize;

		// At time 0 the disc is drawn at its current cell; draw adds the offset in proportion to
		// animTime.
		animTime = 0;
		animState = STATE_DROP;
	}
	
	public final void draw(Graphics g, byte currentPlayer) {

		if (!visible)
			return;
		
		// The anchor is the bottom centre of the cell, on a 7-column by 6-row board. When flipped,
		// the board is mirrored, so cell (0,0) draws at the bottom centre of cell (6,5).
		Point pixelPosition = (flipped) ?
				// mirrored board position if flipped
				new Point(((7 - position.x - 1) * GameScreen2.cellSize) + (GameScreen2.cellSize / 2),
						((6 - position.y) * GameScreen2.cellSize)) :
				// normal board position if not flipped
				new Point((position.x * GameScreen2.cellSize) + (GameScreen2.cellSize / 2), ((position.y + 1) * GameScreen2.cellSize));
		
		if (animState == STATE_DROP) {
			
			// On a mirrored board the travel runs the other way, matching the mirrored cells.
			int c = (flipped) ? -1 : 1;
			
			// Linear travel: at animTime 500 with dropOffset.x 40, the disc has moved 20 pixels.
			pixelPosition.x += (c * ((animTime * dropOffset.x) / 1000));
			pixelPosition.y += (c * ((animTime * dropOffset.y) / 1000));

			// arc of the jump
			int a = Math.abs(animTime - 500) << 1;
			a = 1000 - ((a * a) / 1000);
			pixelPosition.y -= (((a * GameScreen2.cellSize) / 2) / 1000);
		}

		// Discs of the current player: special types use fixed rows. A moving own disc draws its
		// weaponSprite row frameIndex+1 beneath the sprite; a resting one draws row frameIndex on top.
		if (currentPlayer == owner) {

			switch (type) {
			
			case DISC_NONE:
				
				this.sprite.draw(g, pixelPosition.x, pixelPosition.y, (Graphics.BOTTOM | Graphics.HCENTER));
				return;				
			case DISC_TRAP:
				
				this.sprite.setRow(6);
				this.sprite.setFrame(0);				
				
				this.sprite.draw(g, pixelPosition.x, pixelPosition.y, (Graphics.BOTTOM | Graphics.HCENTER));
				return;				
			case DISC_FLAG:

				this.sprite.setRow(4 + owner);
				
				this.sprite.draw(g, pixelPosition.x, pixelPosition.y, (Graphics.BOTTOM | Graphics.HCENTER));
				return;
				
			default:
				
				if (!resting && !locked) {
						
					this.weaponSprite.setRow(frameIndex + 1);
					
					// The overlay's top-left is placed at the disc frame's top-left, because the
					// disc itself is anchored by its bottom centre.
					this.weaponSprite.draw(g, pixelPosition.x - (this.sprite.frameWidth / 2), pixelPosition.y - this.sprite.frameHeight, (Graphics.TOP | Graphics.LEFT));
					this.sprite.draw(g, pixelPosition.x, pixelPosition.y, (Graphics.BOTTOM | Graphics.HCENTER));
					return;
				}
				
				this.weaponSprite.setRow(frameIndex);

				this.sprite.draw(g, pixelPosition.x, pixelPosition.y, (Graphics.BOTTOM | Graphics.HCENTER));
				
				this.weaponSprite.draw(g, pixelPosition.x - (this.sprite.frameWidth / 2), pixelPosition.y - this.sprite.frameHeight, (Graphics.TOP | Graphics.LEFT));
				return;
			}
		}
		
		// Other players' discs that are moving, not a trap and not locked draw the sprite first
		// and then the overlay.
		if (!resting && (!(type == DISC_TRAP)) && !locked) {
		
			this.sprite.draw(g, pixelPosition.x, pixelPosition.y, (Graphics.BOTTOM | Graphics.HCENTER));
			
			if ((type == DISC_FLAG) || (type == DISC_TRAP)) {

				return;
			}
			
			this.weaponSprite.setRow(frameIndex);
			
			this.weaponSprite.draw(g, pixelPosition.x - (this.sprite.frameWidth / 2), pixelPosition.y - this.sprite.frameHeight, (Graphics.TOP | Graphics.LEFT));
		} else {
			
			if ((type == DISC_TRAP) || (type == DISC_FLAG)) {

				this.sprite.setFrame(0);
			}
		
			// The row is 2*owner, plus 1 when exactly one of facingDown and flipped is set, the
			// same rule refreshFrame uses, so the disc's type is not shown.
			this.sprite.setRow((owner << 1) + ((!(facingDown && flipped) && (facingDown || flipped)) ? 1 : 0));
			
			this.sprite.draw(g, pixelPosition.x, pixelPosition.y, (Graphics.BOTTOM | Graphics.HCENTER));
			}
	}
	
}
