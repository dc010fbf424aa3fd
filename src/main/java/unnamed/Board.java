/*
 * Keeps a 7-by-6 grid of discs indexed [x][y]. Discs can be placed, removed, moved and looked up
 * by point, and one side's discs can be collected in row-major order. The flipped flag records
 * orientation, and toggling it also toggles every disc on the grid. drawAll walks the rows
 * bottom-up when flipped, and drawBackground paints a checkerboard sized by GameScreen2.cellSize.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Board
{
	public Disc[][] cells;
	public boolean flipped;

	public Board()
	{
		this.cells = new Disc[7][6];
		this.flipped = false;
	}
	
	/**
	 * Keeps the grid cell and the disc's own position in step; any disc already in that cell is
	 * overwritten.
	 */
	public final void place(Disc piece, Point pos)
	{
		cells[pos.x][pos.y] = piece;
		piece.setPosition(pos);
	}
	
	public final void remove(Point pos)
	{
		cells[pos.x][pos.y] = null;
	}

	public final Disc cellAt(Point pos)
	{
		return cells[pos.x][pos.y];
	}
	
	public final Disc getCell(int x, int y)
	{
		return cells[x][y];
	}
	
	public final void clear()
	{
		cells = new Disc[7][6];
		flipped = false;
	}
	
	public final Vector findByOwner(byte side)
	{
		Vector v = new Vector();
		
		for (int y = 0; y < 6; ++ y)
		for (int x = 0; x < 7; ++ x)
		{
			if ((cells[x][y] != null) && (cells[x][y].getOwner() == side))
			{
				v.addElement(cells[x][y]);
			}
		}
		
		return v;
	}
	
	/**
	 * The source cell must hold a disc. The source is cleared before the target is set, so src
	 * equal to dst leaves the disc where it was.
	 */
	public final void move(Point src, Point dst)
	{
		Disc p = cellAt(src);
		p.setPosition(dst);
		p.setSelected(true);
		cells[src.x][src.y] = null;
		cells[dst.x][dst.y] = p;
	}
	
	/**
	 * Toggles only when the state differs, so discs flip once per real change.
	 */
	public final void setFlipped(boolean flipped)
	{
		if (this.flipped != flipped) toggleFlip();
	}
	
	public final void toggleFlip()
	{
		this.flipped = !this.flipped;
		
		for (int y = 0; y < 6; ++ y)
		for (int x = 0; x < 7; ++ x)
		{
			if (cells[x][y] != null)
			{
				cells[x][y].toggleFlip();
			}
		}
	}
	
	public static void drawBackground(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.drawRect(-2, -2, 7 *
			GameScreen2.cellSize + 3, 6 *
			GameScreen2.cellSize + 3);
		
		g.setColor(0xC7DF80);
		
		for (int j = 0; j < 6; ++ j)
		{
			for (int i = 0; i < 7; ++ i)
			{
				// Index parity with an odd row width gives a true checkerboard; cell (0,1) has
				// index 7, so each row starts on the other shade.
				if ((j * 7 + i) % 2 == 0)
				{
					g.fillRect(i * GameScreen2.cellSize, j *
						GameScreen2.cellSize,
						GameScreen2.cellSize,
						GameScreen2.cellSize);
				}
			}
		}
	}

	public final void drawAll(Graphics g, byte currentPlayer)
	{
		int startY, endY, step;
		
		if (!flipped)
		{
			startY = 0;
			endY = 6;
			step = 1;
		}
		else
		{
			// When flipped, y runs from 5 down to 0; endY is exclusive in both directions because
			// the loop tests y != endY.
			startY = 6 - 1;
			endY = -1;
			step = -1;
		}

		for (int y = startY; y != endY; y += step)
			for (int x = 0; x < 7; ++ x)
				if (cells[x][y] != null)
				{
					cells[x][y].draw(g, currentPlayer);
				}
	}
}
