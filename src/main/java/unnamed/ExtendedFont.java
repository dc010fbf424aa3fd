/*
 * Draws text either with a device Font or with a bitmap font cut from one image. For a bitmap
 * font, a text resource gives the glyph characters in <charset>, the number of glyph rows in
 * <lines>, and one comma-separated width per glyph in <widths>. The bitmap constructor parses
 * this, lays the glyphs out in image rows of lineHeight, and then sorts the parallel arrays by
 * character so glyphIndex can binary-search them. wrap, width and drawString each branch on
 * whether font is set, and drawString draws each glyph by clipping the image to that glyph's cell.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class	ExtendedFont
{
	private Image	image;
	/**
	 * chars, widths and positions are parallel: entry i of each describes the same glyph, and sort
	 * swaps all three together.
	 */
	private char[]	chars;
	private byte[]	widths;
	
	private Font font;
	public int color;
	
	/**
	 * For each glyph, the x and y of its top-left corner inside image.
	 */
	private	int[][]	positions;
	private int	spacing;
	
	public	int	lineHeight;
	
	public	ExtendedFont(Image image, String fntFilename)
		throws ExtendedFontException
	{
		this.image = image;
		
		Object obj = new Object();
		InputStream is = obj.getClass().getResourceAsStream(fntFilename);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buf  = new byte[4096];
        int current;

        try 
        {
            while ((current = is.read(buf, 0, buf.length)) != -1) 
            {
                bos.write(buf, 0, current);
            }
        } 
        catch (IOException ex) 
        {
        	// If reading fails, the constructor returns with only image assigned.
        	return;
        }
        
        String fntAsString = null;
        
        try
        {
        	fntAsString = new String(bos.toByteArray(), "UTF-8");
        }
        catch (Exception ex)
        {
        }
        
        try
        {
        	is.close();
        }
        catch (IOException e) {}
        
        try
        {
        	bos.close();
        }
        catch (IOException e) {}

        // Each section is located by its opening tag, skipping past the tag, and its closing tag
        // is searched from there. The charset text is taken verbatim, so blanks inside the tags
        // become glyphs.
        int startIndex =
    		fntAsString.indexOf("<charset>") + "<charset>".length();
        int endIndex =
        	fntAsString.indexOf("</charset>", startIndex);
        String sCharsetAsString = 
        	fntAsString.substring(startIndex, endIndex);
        this.chars = sCharsetAsString.toCharArray();
        
        startIndex =
        	fntAsString.indexOf("<lines>") + "<lines>".length();
        endIndex =
        	fntAsString.indexOf("</lines>", startIndex);
        // e.g. a 60-pixel-high image with 5 in <lines> gives a lineHeight of 12.
        this.lineHeight = this.image.getHeight() /
        	Integer.parseInt(fntAsString.substring(startIndex, endIndex).trim());

        startIndex =
        	fntAsString.indexOf("<widths>") + "<widths>".length();
        
        this.widths = new byte[this.chars.length];
        
        // Each width except the last must end in a comma, and the last may end at </widths>. A
        // missing comma earlier throws ExtendedFontException. Each value must fit a byte, or
        // Byte.parseByte throws.
        for (int i = 0; i < this.widths.length; ++i)
        {
        	endIndex = fntAsString.indexOf(",", startIndex);
        	
        	if (endIndex != -1)
        	{
        		String swidth = fntAsString.substring(startIndex, endIndex).trim();
        	
        		this.widths[i] = Byte.parseByte(swidth);
        	}
        	else
        	{
        		if (i == this.widths.length - 1)
        		{
            		endIndex = fntAsString.indexOf("</widths>", startIndex);
            		
            		String swidth = fntAsString.substring(startIndex, endIndex).trim();
                	
            		this.widths[i] = Byte.parseByte(swidth);
            	}
        		else
        		{
        			throw new ExtendedFontException(
						"ExtendedFont::ExtendedFont(...) - characters width array's length is less than length of available characters array");
        		}
        	}
        	
        	// Moves past the comma just found; in "5,6" read from 0, endIndex is 1, so the next
        	// width starts at 2.
        	startIndex = ++endIndex;
        }
        
        // Must run before sort: positions follow charset order, which is the order of glyphs in
        // the image, and sort then carries them along with their characters.
        layoutGlyphs();
        
        sort(0, this.chars.length - 1);
        
        this.font = null;
        this.color = 0x0;
        
        this.spacing = 0;
	}
	
	public ExtendedFont(Font font, int color)
	{
		this.font = font;
		this.color = color;
		
		this.image = null;
		this.chars = null;
		this.widths = null;
		
		this.lineHeight = this.font.getHeight();
		
		this.positions = null;
		
		this.spacing = 0;
	}

	// Sorts the glyphs by character so that glyphIndex can use binary search
	private void sort(int start, int end)
	{
		byte tempWidth;
        int	 lo, hi, tempX, tempY;
        char c, t;
        
        lo = start;
        hi = end;
        
        // Quicksort with the middle character as pivot; both scans stop at the pivot value, which
        // keeps lo and hi inside the range.
        c = this.chars[(start + end) / 2];
        
        do
        {
        	while (this.chars[lo] < c) lo ++;
        	while (this.chars[hi] > c) hi --;
        	
        	// Duplicate characters end up next to each other, and glyphIndex returns whichever one
        	// the search reaches first.
        	if (lo <= hi)
        	{
        		t = this.chars[lo];
        		
        		tempWidth = this.widths[lo];
        		tempX = this.positions[lo][0];
        		tempY = this.positions[lo][1];

        		this.chars[lo] = this.chars[hi];
        		this.widths[lo] = this.widths[hi];
        		this.positions[lo][0] = this.positions[hi][0];
        		this.positions[lo][1] = this.positions[hi][1];

        		this.chars[hi] = t;
        		this.widths[hi] = tempWidth;
        		this.positions[hi][0] = tempX;
        		this.positions[hi][1] = tempY;
        		
        		lo ++;
        		hi --;
        	}
        } while (lo < hi);

        if (start < hi) sort(start, hi);
        if (end > lo) sort(lo, end);
	}
	
    private void layoutGlyphs()
    {
        int x, y, w;
        x = 0;
        y = 0;
        w = this.image.getWidth();

        this.positions = new int[this.chars.length][2];

        for (int i = 0; i < this.chars.length; i++)
        {
            // Starts a new row when the glyph would pass the right edge; with width 100, x 95 and
            // a 6-wide glyph, it goes to x 0, one lineHeight down.
            if (x + this.widths[i] > w)
            {
                x = 0;
                y += this.lineHeight;
            }

            this.positions[i][0] = x;
            this.positions[i][1] = y;

            x += this.widths[i];
        }
    }

    /**
     * Returns -1 for characters not in the charset; width, wrap and drawString skip these, adding
     * no width.
     */
    private int glyphIndex(char c)
    {
    	int low = 0;
    	int high = this.chars.length - 1;
    	int mid;
    	
    	while (low <= high)
    	{
    		mid = (low + high) / 2;
    		
    		if (c < this.chars[mid])
    		{
    			high = mid - 1;
    		}
    		else
    		if (c > this.chars[mid])
    		{
    			low = mid + 1;
    		}
    		else
    		{
    			return mid;
    		}
    	}
    	
    	return -1;
    }

    /**
     * Has an effect only for bitmap fonts; device fonts keep spacing 0.
     */
    public final void setSpacing(int spacing)
    {
    	if (this.font == null)
    	{
    		this.spacing = spacing;
    	}
    }
    
	/**
	 * Breaks s into lines of about lineWidth, splitting at the last space, at a newline, or
	 * mid-word when there is no space. Returns null for null s.
	 */
	public final	String[]	wrap(String s, int lineWidth)
	{
		Vector vLines = new Vector();
		
		if (s == null) return null;
		
		while (s.length() > 0)
		{
			int index = 0;
			int wpWidth = 0;
			
			if (this.font == null)
			{
				// Width is tested before each character is added, so the scan can overshoot by one
				// glyph; with lineWidth 20 and 8-wide glyphs it stops at index 3 with width 24.
				while ((wpWidth < lineWidth) && (index < s.length()) && (s.charAt(index) != '\n'))
				{
					int i = glyphIndex(s.charAt(index++));
					
					if (i != -1) wpWidth += (widths[i] + this.spacing);
				}
			}
			else
			{
				while ((wpWidth < lineWidth) && (index < s.length()) && (s.charAt(index) != '\n'))
				{
					wpWidth += this.font.charWidth(s.charAt(index++));
				}
			}
			
			// The character that went past the width starts the next line; a space may stay, as
			// the line breaks at it.
			if ((wpWidth > lineWidth) && (index > 1) && (s.charAt(index - 1) != ' ')) index --;
			
			// The remainder fits, so it is kept untrimmed as the last line.
			if (index >= s.length())
			{
				vLines.addElement(s);
				
				break;
			}
			
			// A newline ends the line early; the newline is dropped, and the text after it starts
			// the next pass.
			if (s.charAt(index) == '\n')
			{
				String line = s.substring(0, index).trim();
				s = s.substring(index + 1);
				
				vLines.addElement(line);
				
				continue;
			}
			
			int space;
			
			if ((space = s.substring(0, index).lastIndexOf(' ')) != -1)
			{
				vLines.addElement(s.substring(0, space).trim());
				s = s.substring(space + 1);
			}
			else
			{
				vLines.addElement(s.substring(0, index).trim());
				s = s.substring(index);
			}
		}
		
		String[] result = new String	[vLines.size()];
		
		for (int i = 0; i < vLines.size(); i ++) result[i] = (String) vLines.elementAt(i);
		
		vLines.removeAllElements();
		
		return result;
	}
	
	/**
	 * Adds width plus spacing for each known glyph, so the total includes spacing after the last
	 * glyph.
	 */
	public final int width(String s)
	{
		if (s == null) return 0;
		
		if (this.font != null) return this.font.stringWidth(s);
		
		int i, j;
		int w = 0;
		
		for (i = 0; i < s.length(); ++ i)
		{
			if ((j = glyphIndex(s.charAt(i))) != -1)
			{
				w += (this.widths[j] + this.spacing);
			}
		}
		
		return w;
	}
	
	public final void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		if (this.font != null)
		{
			g.setColor(this.color);
			g.setFont(this.font);
			g.drawString(s, x, y, anchor);
			return;
		}

		boolean done = false;
		
		// LEFT keeps x, RIGHT subtracts the whole width, and HCENTER subtracts half; combining two
		// of them throws IllegalArgumentException.
		if ((anchor & Graphics.LEFT)  != 0)
		{
			done = true;
		}
		
		if ((anchor & Graphics.RIGHT)   != 0)
		{
			if (!done)
			{
				done = true;
				
				x -= width(s);
			}
			else throw new IllegalArgumentException(
				"Sprite::paint(...) - illegal combination of anchors.");
		}

		if ((anchor & Graphics.HCENTER) != 0)
		{
			if (!done)
			{
				done = true;
				
				x -= width(s) >> 1;
			}
			else throw new IllegalArgumentException(
				"Sprite::paint(...) - illegal combination of anchors.");
		}

		// Vertical anchors are checked the same way: BOTTOM and BASELINE both raise y by one
		// lineHeight, and VCENTER raises it by half.
		done = false;
		
		if ((anchor & Graphics.TOP)  != 0)
		{
			done = true;
		}
		
		if ((anchor & Graphics.BOTTOM)  != 0)
		{
			if (!done)
			{
				done = true;
				
				y -= this.lineHeight;
			}
			else throw new IllegalArgumentException(
				"Sprite::paint(...) - illegal combination of anchors.");
		}

		if ((anchor & Graphics.BASELINE)  != 0)
		{
			if (!done)
			{
				done = true;
				
				y -= this.lineHeight;
			}
			else throw new IllegalArgumentException(
				"Sprite::paint(...) - illegal combination of anchors.");
		}

		if ((anchor & Graphics.VCENTER) != 0)
		{
			if (!done)
			{
				done = true;
				
				y -= this.lineHeight >> 1;
			}
			else throw new IllegalArgumentException(
				"Sprite::paint(...) - illegal combination of anchors.");
		}

		int origClipX = g.getClipX();
		int origClipY = g.getClipY();
		int origClipWidth = g.getClipWidth();
		int origClipHeight = g.getClipHeight();
		
		// Intersects the caller's clip with the text row; a clip spanning y 0..100 and text at y
		// 95 with lineHeight 12 give clipTop 95 and clipHeight 5.
		int clipTop = Math.max(y, origClipY);
		int clipHeight = Math.min(y + this.lineHeight, origClipY +
				origClipHeight) - clipTop;

		if (clipHeight < 0) clipHeight = 0;
		
		int i, j;
		int w;
		
		for (i = 0; i < s.length(); ++ i)
		{
			if ((j = glyphIndex(s.charAt(i))) != -1)
			{
				w = this.widths[j];
				
				int ix = this.positions[j][0];
				int iy = this.positions[j][1];
				
				// Resets the clip to the row band, narrows it to the glyph's cell, and draws the
				// whole image shifted so that cell lands at (x, y).
				g.setClip(origClipX, clipTop, origClipWidth, clipHeight);
				g.clipRect(x, clipTop, w, clipHeight);
				g.drawImage(this.image, x - ix,	y - iy, Graphics.TOP |
					Graphics.LEFT);
				
				x += (w + this.spacing);
			}
		}
		
		g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
	}

	public final void drawLines(Graphics g, String[] lines, int x, int y, int anchor)
	{
		int i, dy;
		dy = y;
		
		for (i = 0; i < lines.length; ++ i, dy += this.lineHeight)
		{
			drawString(g, lines[i], x, dy, anchor);
		}
	}

	/**
	 * Returns the number of lines, or 0 for null text; the lines occupy that many lineHeights
	 * below y.
	 */
	public final int drawWrapped(Graphics g, String text, int lineWidth, int x, int y, int anchor)
	{
		int i, dy;
		dy = y;

		String[] lines = wrap(text, lineWidth);
		
		if (lines == null) return 0;
		
		for (i = 0; i < lines.length; ++ i, dy += this.lineHeight)
		{
			drawString(g, lines[i], x, dy, anchor);
		}
		
		return lines.length;
	}
}
