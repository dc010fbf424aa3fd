/*
 * Animates one exchange between a source and a target Piece, chosen by type 0 to 4. The
 * constructor and restart pick the sprite, sound and vibration and set phase. In types 0 to 2,
 * tick first waits two seconds in phase 0, then plays the sound and animates in phase 1. When an
 * animation finishes, tick reports it through listener.handle with a MoveEvent if a listener is
 * set. paint outlines both pieces' cells during phase 0, and paintOverlay draws the sprite centred
 * on a 7-by-6 board.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Transition
{
	public byte		type;
	public Piece	source;
	public Piece	target;	
	public byte		phase;
	
	/**
	 * Becomes true once the sprite leaves column 0; after that, each tick that finds column 0
	 * calls the listener.
	 */
	private boolean armed;
	public MoveListener	listener;
	public Sprite view;
	
	/**
	 * These must be assigned before building types 0, 2 or 3, because those constructors call
	 * methods on the chosen sprite.
	 */
	public static Sprite blueRockSprite, bluePaperSprite, blueScissorsSprite, redRockSprite,
						 redPaperSprite, redScissorsSprite, rockTieSprite, paperTieSprite,
						 scissorsTieSprite, winnerSprite, trapSprite;
	
	private int soundIndex;
	private int vibrationMs;
	// when the transition was created or restarted; tick waits 2 s from it
	private long startTime;
	
	static
	{
		blueRockSprite = bluePaperSprite = blueScissorsSprite = redRockSprite = redPaperSprite =
					  redScissorsSprite = rockTieSprite = paperTieSprite = scissorsTieSprite =
					  winnerSprite = trapSprite = null;
	}
	
	public Transition(byte type, Piece source, Piece target)
	{
		this.type = type;
		this.source = source;
		this.source.visible = true;
		this.target = target;
		this.target.visible = true;
		
		armed = false;

		switch (this.type)
		{
			case 0:
				this.phase = 0;
				
				Piece toAnimate;
				
				// A result of 1 animates the source with no vibration; any other result animates
				// the target with a 350 ms vibration.
				byte result = MoveListener.pick(source, target);
				
				if (result == 1)
				{
					toAnimate = source;
					this.vibrationMs = 0;
				}
				else
				{
					toAnimate = target;
					this.vibrationMs = 350;
				}
				
				// kind 1, 2 or 3 selects sound 0 to 2 and the matching sprite, blue for side 0 and
				// red otherwise.
				switch (toAnimate.kind)
				{
					case 1 :
						this.soundIndex = 0;
						this.view = (toAnimate.side == 0) ?
										Transition.blueRockSprite : Transition.redRockSprite;
						break;
					
					case 2 :
						this.soundIndex = 1;
						this.view = (toAnimate.side == 0) ?
										Transition.bluePaperSprite : Transition.redPaperSprite;
						break;
					
					case 3 :
						this.soundIndex = 2;
						this.view = (toAnimate.side == 0) ?
										Transition.blueScissorsSprite : Transition.redScissorsSprite;
						break;
				}
				this.view.setColumn(0);
				
				startTime = System.currentTimeMillis();
		
				break;
	
			case 1:
				this.phase = 0;
				
				/*
				 * Choose sprite to perform the movement
				 */
				switch (source.kind)
				{
					case 1 :
						this.soundIndex = 3;
						this.view = Transition.rockTieSprite;
						break;
					
					case 2 :
						this.soundIndex = 4;
						this.view = Transition.paperTieSprite;
						break;
					
					case 3 :
						this.soundIndex = 5;
						this.view = Transition.scissorsTieSprite;
						break;
				}
				
				startTime = System.currentTimeMillis();
		
				break;

			case 2:
				this.phase = 0;
				
				// Starts the source moving now, although tick only advances it after the
				// two-second wait.
				this.source.moveTo(this.target.pos);
				
				this.view = Transition.trapSprite;
				
				this.view.setRow(0);
				this.view.setColumn(0);
				this.view.speed = 1;
				
				this.soundIndex = 6;
				this.vibrationMs = 350;
				
				startTime = System.currentTimeMillis();
				
				break;

			case 3:
				// Types 3 and 4 start in phase 1, skipping the wait, and never set startTime.
				this.phase = 1;

				this.view = Transition.winnerSprite;
				
				winnerSprite.setRow((source.side == 0) ? 0 : 1);
				winnerSprite.setColumn(0);
				break;
					
			case 4:
				this.phase = 1;
				
				this.source.moveTo(target.pos);
				
				break;
		}
	}
	
	public final void update()
	{
		source.flip();
		target.flip();
	}
	
	public final void restart()
	{
		armed = false;

		switch (this.type)
		{
			case 0:
			{
				phase = 0;
			
				startTime = System.currentTimeMillis();
				
				view.setColumn(0);
				
				// Each restart of type 0 swaps vibration between 0 and 350 ms.
				if (this.vibrationMs == 0)
				{
					this.vibrationMs = 350;
				}
				else
				{
					this.vibrationMs = 0;
				}
				
				break;
			}
			
	
			case 1:
				this.phase = 0;
				
				startTime = System.currentTimeMillis();
		
				armed = false;
				this.view.setColumn(0);
				break;
			
			case 2:
				phase = 0;
				
				source.moveTo(target.pos);
				
				startTime = System.currentTimeMillis();
				
				view.setColumn(0);
				view.speed = 1;
				
				vibrationMs = 0;
				
				break;

			case 4:
				phase = 1;
				
				source.moveTo(target.pos);
				
				break;
		}
	}
	
	public final void tick(long elapsed)
	{
		switch (this.type)
		{
			case 0 :
			{
				if (phase == 0)
				{
					// Once more than 2000 ms have passed, phase becomes 1 and this tick returns,
					// so the sprite first advances on the next tick.
					if (System.currentTimeMillis() - startTime > 2000L)
					{
						phase = 1;
						
						if (vibrationMs != 0) ScreenManager.pause(vibrationMs);
						SoundManager.play(this.soundIndex, 1);
						return;
					}
					else break;
				}
				
				view.tick();
				
				if ((!armed) && (view.column != 0))
				{
					armed = true;
				}
				else
				if ((armed) && (view.column == 0))
				{
					if (listener != null)
					{
						listener.handle(
								new MoveEvent((byte) 0, this));
					}
				}

				break;
			}

			case 1:
			{
				if (phase == 0)
				{
					if (System.currentTimeMillis() - startTime > 2000L)
					{
						source.moveTo(target.pos);
						
						phase = 1;
						SoundManager.play(this.soundIndex, 1);
						return;
					}
					else break;
				}
				
				view.tick();
				
				if ((!armed) && (view.column != 0))
				{
					armed = true;
				}
				else
				if ((armed) && (view.column == 0))
				{
					if (listener != null)
					{
						listener.handle(
								new MoveEvent((byte) 0, this));
					}
				}
				break;
			}

			case 2:
				if (phase == 0)
				{
					if (System.currentTimeMillis() - startTime > 2000L)
					{
						phase = 1;

						if (vibrationMs != 0) ScreenManager.pause(vibrationMs);
						SoundManager.play(this.soundIndex, 1);
						return;
					}
					else break;
				}
				
				source.update(elapsed);
				
				// Maps the movement percent to frames: up to 40 shows column 0, up to 80 column 1,
				// and below 100 column 2. At 100, speed is set to -1 and column to 1 once; later
				// ticks run the sprite and report completion when it reaches column 2.
				if (source.getPercent() <= 40)
				{
					view.setColumn(0);
				}
				else
				if (source.getPercent() <= 80)
				{
					view.setColumn(1);
				}
				else
				if (source.getPercent() < 100)
				{
					view.setColumn(2);
				}
				else
				if (view.speed == 1)
				{
					view.speed = -1;
					view.setColumn(1);
				}
				else
				{
					view.tick();
					
					if (view.column == 2)
					{
						if (listener != null)
						{
							listener.handle(new MoveEvent((byte) 0, this));
						}
					}
				}
				
				break;

			case 4:
			{
				// Percent 0 means the move has not advanced yet, so sound 9 plays before the first
				// update.
				if (source.getPercent() == 0)
				{
					SoundManager.play(9, 1);
				}
				
				source.update(elapsed);
				
				if (source.getPercent() == 100)
				{
					if (listener != null)
					{
						listener.handle(
								new MoveEvent((byte) 0, this));
					}
				}
				
				break;
			}

			case 3:
				view.tick();

				if ((!armed) && (view.column != 0))
				{
					armed = true;
				}
				else
				if ((armed) && (view.column == 0))
				{
					if (listener != null)
					{
						listener.handle(
								new MoveEvent((byte) 0, this));
					}
				}
				break;

				
			// Any other type reports completion on its first tick.
			default:
				if (listener != null)
				{
					listener.handle(
							new MoveEvent((byte) 0, this));
				}
		}
	}
	
	public final void paint(Graphics g, boolean flipped)
	{
		if (type == 4)
		{
			source.paint(g);
		}
		else
		if (phase == 0)
		{
			Point position = target.pos.copy();
			
			if (!flipped)
			{
				position.x *= MoveListener.cellSize;
				position.y *= MoveListener.cellSize;
			}
			else
			{
				// Flipped mirrors both axes; with cellSize 20, column 0 maps to x 120 and row 0 to
				// y 100.
				position.x = MoveListener.cellSize * 6 -
						MoveListener.cellSize * position.x;
				position.y = MoveListener.cellSize * 5 -
						MoveListener.cellSize * position.y;
			}
			
			// 0xFF for side 0, otherwise 0xFF0000; the two nested rectangles form a two-pixel
			// border inside the cell.
			g.setColor((target.side == 0) ? 0xFF : 0xFF0000);

			g.drawRect(position.x, position.y, MoveListener.cellSize - 1, MoveListener.cellSize - 1);
			g.drawRect(position.x + 1, position.y + 1, MoveListener.cellSize - 3, MoveListener.cellSize - 3);

			target.paint(g);

			position = source.pos.copy();
			
			if (!flipped)
			{
				position.x *= MoveListener.cellSize;
				position.y *= MoveListener.cellSize;
			}
			else
			{
				position.x = MoveListener.cellSize * 6 -
						MoveListener.cellSize * position.x;
				position.y = MoveListener.cellSize * 5 -
						MoveListener.cellSize * position.y;
			}

			g.setColor((source.side == 0) ? 0xFF : 0xFF0000);

			g.drawRect(position.x, position.y, MoveListener.cellSize - 1, MoveListener.cellSize - 1);
			g.drawRect(position.x + 1, position.y + 1, MoveListener.cellSize - 3, MoveListener.cellSize - 3);
			
			source.paint(g);
		}
	}
	
	public final void paintOverlay(Graphics g, byte currentSide)
	{
		switch (type)
		{
			case 0:
			case 1:
			case 3:
							// Centres the sprite's bottom edge on the middle of the 7-by-6 board
							// in cellSize pixels; type 2 draws no overlay here.
							view.drawAt(g, 7 * MoveListener.cellSize / 2,
										   6 * MoveListener.cellSize / 2,
										   Graphics.BOTTOM | Graphics.HCENTER);
				break;
				
			case 4:
				source.paintPiece(g, currentSide);
				break;
		}
	}
}
