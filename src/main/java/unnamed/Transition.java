package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Transition
{
	public byte		type;
	public Piece	source;
	public Piece	target;	
	public byte		finished;
	
	private boolean waiting;
	public MoveListener	listener;
	public Sprite view;
	
	public static Sprite idleSpriteA, idleSpriteB, idleSpriteC, activeSpriteA,
						 activeSpriteB, activeSpriteC, moveSpriteA, moveSpriteB,
						 moveSpriteC, fadeSprite, stampSprite;
	
	private int screenId;
	private int delay;
	// when the transition was created or restarted; tick waits 2 s from it
	private long startTime;
	
	static
	{
		idleSpriteA = idleSpriteB = idleSpriteC = activeSpriteA = activeSpriteB =
					  activeSpriteC = moveSpriteA = moveSpriteB = moveSpriteC =
					  fadeSprite = stampSprite = null;
	}
	
	public Transition(byte type, Piece source, Piece target)
	{
		this.type = type;
		this.source = source;
		this.source.visible = true;
		this.target = target;
		this.target.visible = true;
		
		waiting = false;

		switch (this.type)
		{
			case 0:
				this.finished = 0;
				
				Piece toAnimate;
				
				byte animPolicy = MoveListener.pick(source, target);
				
				if (animPolicy == 1)
				{
					toAnimate = source;
					this.delay = 0;
				}
				else
				{
					toAnimate = target;
					this.delay = 350;
				}
				
				switch (toAnimate.kind)
				{
					case 1 :
						this.screenId = 0;
						this.view = (toAnimate.side == 0) ?
										Transition.idleSpriteA : Transition.activeSpriteA;
						break;
					
					case 2 :
						this.screenId = 1;
						this.view = (toAnimate.side == 0) ?
										Transition.idleSpriteB : Transition.activeSpriteB;
						break;
					
					case 3 :
						this.screenId = 2;
						this.view = (toAnimate.side == 0) ?
										Transition.idleSpriteC : Transition.activeSpriteC;
						break;
				}
				this.view.setColumn(0);
				
				startTime = System.currentTimeMillis();
		
				break;
	
			case 1:
				this.finished = 0;
				
				/*
				 * Choose sprite to perform the movement
				 */
				switch (source.kind)
				{
					case 1 :
						this.screenId = 3;
						this.view = Transition.moveSpriteA;
						break;
					
					case 2 :
						this.screenId = 4;
						this.view = Transition.moveSpriteB;
						break;
					
					case 3 :
						this.screenId = 5;
						this.view = Transition.moveSpriteC;
						break;
				}
				
				startTime = System.currentTimeMillis();
		
				break;

			case 2:
				this.finished = 0;
				
				this.source.moveTo(this.target.pos);
				
				this.view = Transition.stampSprite;
				
				this.view.setRow(0);
				this.view.setColumn(0);
				this.view.speed = 1;
				
				this.screenId = 6;
				this.delay = 350;
				
				startTime = System.currentTimeMillis();
				
				break;

			case 3:
				this.finished = 1;

				this.view = Transition.fadeSprite;
				
				fadeSprite.setRow((source.side == 0) ? 0 : 1);
				fadeSprite.setColumn(0);
				break;
					
			case 4:
				this.finished = 1;
				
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
		waiting = false;

		switch (this.type)
		{
			case 0:
			{
				finished = 0;
			
				startTime = System.currentTimeMillis();
				
				view.setColumn(0);
				
				if (this.delay == 0)
				{
					this.delay = 350;
				}
				else
				{
					this.delay = 0;
				}
				
				break;
			}
			
	
			case 1:
				this.finished = 0;
				
				startTime = System.currentTimeMillis();
		
				waiting = false;
				this.view.setColumn(0);
				break;
			
			case 2:
				finished = 0;
				
				source.moveTo(target.pos);
				
				startTime = System.currentTimeMillis();
				
				view.setColumn(0);
				view.speed = 1;
				
				delay = 0;
				
				break;

			case 4:
				finished = 1;
				
				source.moveTo(target.pos);
				
				break;
		}
	}
	
	public final void tick(long timestamp)
	{
		switch (this.type)
		{
			case 0 :
			{
				if (finished == 0)
				{
					long tmpTimestamp =
						System.currentTimeMillis();
					
					if (tmpTimestamp - startTime > 2000L)
					{
						finished = 1;
						
						if (delay != 0) ScreenManager.pause(delay);
						SoundManager.play(this.screenId, 1);
						return;
					}
					else break;
				}
				
				view.tick();
				
				if ((!waiting) && (view.column != 0))
				{
					waiting = true;
				}
				else
				if ((waiting) && (view.column == 0))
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
				if (finished == 0)
				{
					long tmpTimestamp =
						System.currentTimeMillis();
					
					if (tmpTimestamp - startTime > 2000L)
					{
						source.moveTo(target.pos);
						
						finished = 1;
						SoundManager.play(this.screenId, 1);
						return;
					}
					else break;
				}
				
				view.tick();
				
				if ((!waiting) && (view.column != 0))
				{
					waiting = true;
				}
				else
				if ((waiting) && (view.column == 0))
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
				if (finished == 0)
				{
					long tmpTimestamp =
						System.currentTimeMillis();
					
					if (tmpTimestamp - startTime > 2000L)
					{
						finished = 1;

						if (delay != 0) ScreenManager.pause(delay);
						SoundManager.play(this.screenId, 1);
						return;
					}
					else break;
				}
				
				source.update(timestamp);
				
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
				if (source.getPercent() == 0)
				{
					SoundManager.play(9, 1);
				}
				
				source.update(timestamp);
				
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

				if ((!waiting) && (view.column != 0))
				{
					waiting = true;
				}
				else
				if ((waiting) && (view.column == 0))
				{
					if (listener != null)
					{
						listener.handle(
								new MoveEvent((byte) 0, this));
					}
				}
				break;

				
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
		if (finished == 0)
		{
			Point position = target.pos.copy();
			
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
	
	public final void paintOverlay(Graphics g, byte screenType)
	{
		switch (type)
		{
			case 0:
			case 1:
			case 3:
							view.drawAt(g, 7 * MoveListener.cellSize / 2,
										   6 * MoveListener.cellSize / 2,
										   Graphics.BOTTOM | Graphics.HCENTER);
				break;
				
			case 4:
				source.paintPiece(g, screenType);
				break;
		}
	}
}
