/*
 * Models one board piece: its side, kind, cell position and a one-second hop animation, drawn with
 * three sprites for the body, a marker and an effect overlay. moveTo starts the hop, update
 * advances it by elapsed milliseconds, and paint and paintPiece draw the marker and the body at
 * the cell plus the animated offset, mirrored when the board is flipped. The images and the paused
 * and alwaysShow flags are static, so they apply to every piece at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Piece {
	public static boolean paused;

	public byte side;
	public byte kind;

	private byte state;

	public boolean visible;
	public boolean idle;
	public boolean selected;

	public Point pos;
	private Point moveVec;
	private int moveProgress;

	private Sprite sprite, marker, overlay;
	// overlay row of the kind
	private int frame;

	private boolean flipped;
	private boolean reversed;

	public static Image imgPiece;
	public static Image imgMarker;
	public static Image imgEffect;
	public static boolean alwaysShow = false;

	public Piece(byte side, byte kind) {
		state = IDLE;

		this.side = side;
		this.kind = kind;

		sprite = new Sprite(imgPiece, 3, 5, null);
		marker = new Sprite(imgMarker, 1, 1, null);
		overlay = new Sprite(imgEffect, 3, 6, null);

		// Picks the overlay row for kinds 1 to 3; any other kind keeps frame at 0.
		switch(this.kind) {
		case 1:
			frame = 2;
			break;
		case 2:
			frame = 4;
			break;
		case 3:
			frame = 0;
			break;
		}

		pos = new Point();
		moveVec = new Point();

		idle = true;
		selected = false;
		visible = true;

		flipped = false;
		reversed = false;
	}

	/**
	 * Copies field by field, but builds new Sprite and Point objects, so the copy's position and
	 * sprites are separate objects from the source's.
	 */
	public Piece(Piece src) {
		state = src.state;

		side = src.side;
		kind = src.kind;

		sprite = new Sprite(src.sprite);
		overlay = new Sprite(src.overlay);
		marker = new Sprite(src.marker);
		frame = src.frame;

		pos = new Point(src.pos);
		moveVec = new Point(src.moveVec);
		moveProgress = src.moveProgress;

		idle = src.idle;
		selected = src.selected;
		visible = src.visible;

		flipped = src.flipped;
		reversed = src.reversed;
	}

	public final void setReversed(boolean reversed) {
		this.reversed = reversed;

		updateFrames();
	}

	private void updateFrames() {
		// Row side*2 is used when flipped and reversed agree, and side*2+1 otherwise; for side 1
		// that gives rows 2 and 3.
		if((reversed && flipped) || (!reversed && !flipped)) {
			// kinds 4 and 5 use fixed frames in row 4
			if(kind == 5){
				sprite.setRow(4);
				sprite.setColumn(side);
			}else if(kind==4){
				sprite.setRow(4);
				sprite.setColumn(2);
			}else{
				sprite.setRow(side * 2);
				sprite.setColumn(0);
			}
		} else {
			sprite.setRow(side * 2 + 1);
			sprite.setColumn(0);
		}
	}

	public final void flip() {
		flipped = !flipped;

		updateFrames();
	}

	public final void setKind(byte kind) {
		this.kind = kind;

		switch(this.kind) {
		case 1:
			frame = 2;
			break;
		case 2:
			frame = 4;
			break;
		case 3:
			frame = 0;
			break;
		// Kinds 4 and 5 force idle and leave frame unchanged.
		case 4:
		case 5:
			idle = true;
			break;
		}

		updateFrames();
	}

	public final void setPos(Point p) {
		pos = p.copy();
	}

	/**
	 * moveProgress runs from 0 to 1000, so this returns 0 to 100.
	 */
	public final int getPercent() {
		return moveProgress / 10;
	}

	public final void update(long dt) {
		int newCol;

		switch(state) {
		case IDLE:

			return;
		case MOVING:
			// The column steps 0, 1, 2, 1, 0 over the hop; for example, at 400 ms it shows column
			// 2, and from 850 ms on it is back to 0.
			moveProgress += dt;
			newCol = 0;

			if (moveProgress < 150)
				newCol = 0;
			else if (moveProgress < 300) // go up
				newCol = 1;
			else if (moveProgress < 700)
				newCol = 2;
			else if (moveProgress < 850) // go down
				newCol = 1;

			sprite.setColumn(newCol);
			overlay.setColumn(newCol);

			// Once idle, paint adds no offset, so the piece is drawn at pos; the caller must have
			// set pos to the target for it to stay there.
			if(moveProgress >= 1000) {
				moveProgress = 1000;

				state = IDLE;
			}

			return;
		}
	}

	// only the drawn position is moving; pos itself is not changed here
	public final void moveTo(Point newPos) {
		// Stores the full pixel offset, which paint scales by moveProgress/1000, so at 500 ms a
		// one-cell move is drawn half a cell along.
		moveVec.x = (newPos.x - pos.x) * GameScreen2.cellSize;
		moveVec.y = (newPos.y - pos.y) * GameScreen2.cellSize;

		moveProgress = 0;

		state = MOVING;
	}


	public final void paint(Graphics g) {
		if(!visible)
			return;

		Point imgPos;

		if(!flipped) {
			imgPos = new Point(pos.x * GameScreen2.cellSize + GameScreen2.cellSize / 2, (pos.y + 1) * GameScreen2.cellSize);

			if(state == MOVING) {
				imgPos.x += moveProgress * moveVec.x / 1000;
				imgPos.y += moveProgress * moveVec.y / 1000;
			}
		} else {
			// mirrored position on the 7 x 6 board
			imgPos = new Point((7 - pos.x - 1) * GameScreen2.cellSize + GameScreen2.cellSize / 2, (6 - pos.y) * GameScreen2.cellSize);

			// The offset is subtracted because the board is mirrored; for example, pos (0,0) maps
			// to column 6, with its bottom at 6 cells.
			if(state == MOVING) {
				imgPos.x -= moveProgress * moveVec.x / 1000;
				imgPos.y -= moveProgress * moveVec.y / 1000;
			}
		}

		marker.drawAt(g, imgPos.x, imgPos.y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public final void paintPiece(Graphics g, byte currentSide) {
		if(!visible)
			return;

		Point imgPos;

		if(!flipped) {
			imgPos = new Point(pos.x * GameScreen2.cellSize + GameScreen2.cellSize / 2, (pos.y + 1) * GameScreen2.cellSize);
		} else {
			imgPos = new Point((7 - pos.x - 1) * GameScreen2.cellSize + GameScreen2.cellSize / 2, (6 - pos.y) * GameScreen2.cellSize);
		}

		if(state == MOVING) {
			if(!flipped) {
				imgPos.x += moveProgress * moveVec.x / 1000;
				imgPos.y += moveProgress * moveVec.y / 1000;
			} else {
				imgPos.x -= moveProgress * moveVec.x / 1000;
				imgPos.y -= moveProgress * moveVec.y / 1000;
			}

			// Gives a parabolic lift that peaks mid-hop: at 500 ms jump is 1000 and the piece
			// rises half a cell, at 250 ms it is 1000 - 500*500/1000 = 750, and at 0 and 1000 it
			// is 0.
			int jump = Math.abs((moveProgress - 500) * 2);

			jump = 1000 - jump * jump / 1000;

			imgPos.y -= jump * GameScreen2.cellSize / 2 / 1000;
		}

		// player side:
		if(currentSide == side) {
			switch(kind) {
			case 0:
				sprite.drawAt(g, imgPos.x, imgPos.y, Graphics.HCENTER | Graphics.BOTTOM);

				return;

			case 4:
				sprite.setRow(4);
				sprite.setColumn(2);

				sprite.drawAt(g, imgPos.x, imgPos.y, Graphics.HCENTER | Graphics.BOTTOM);

				return;

			case 5:
				sprite.setRow(4);
				sprite.setColumn(side);

				sprite.drawAt(g, imgPos.x, imgPos.y, Graphics.HCENTER | Graphics.BOTTOM);

				return;

			// When the piece is active and not paused, overlay row frame+1 is drawn here and the
			// body is drawn over it at the end; when idle or paused, the body goes first, with
			// overlay row frame on top.
			default:
				if(!idle && !paused) {
					overlay.setRow(frame + 1);

					// overlay is anchored at the top left corner of the piece sprite
					overlay.drawAt(g, imgPos.x - sprite.frameWidth / 2, imgPos.y - sprite.frameHeight, Graphics.TOP | Graphics.LEFT);
				} else {
					sprite.drawAt(g, imgPos.x, imgPos.y, Graphics.HCENTER | Graphics.BOTTOM);

					overlay.setRow(frame);

					overlay.drawAt(g, imgPos.x - sprite.frameWidth / 2, imgPos.y - sprite.frameHeight, Graphics.TOP | Graphics.LEFT);

					return;
				}
			}
		} else {
			// Pieces of the other side show their real body and overlay only while active and not
			// kind 4, or when alwaysShow is set; otherwise they fall through to the plain row
			// chosen below, with no overlay.
			if((!idle && kind != 4 && !paused) || alwaysShow) {
				sprite.drawAt(g, imgPos.x, imgPos.y, Graphics.HCENTER | Graphics.BOTTOM);

				if(kind != 5 && kind != 4) {
					overlay.setRow(frame);

					// overlay is anchored at the top left corner of the piece sprite
					overlay.drawAt(g, imgPos.x - sprite.frameWidth / 2, imgPos.y - sprite.frameHeight, Graphics.TOP | Graphics.LEFT);
				}

				return;
			} else {
				if(kind == 4 || kind == 5)
					sprite.setColumn(0);

				if((reversed && flipped) || (!reversed && !flipped))
					sprite.setRow(side * 2);
				else
					sprite.setRow(side * 2 + 1);
			}
		}

		sprite.drawAt(g, imgPos.x, imgPos.y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	private static final byte IDLE = 0;
	private static final byte MOVING = 1;
}
