/*
 * Draws single lines or wrapped lines of text in one font and colour onto a Graphics context. wrap
 * splits a string into lines by pixel width, breaking at the last space that fits and at every
 * '\n'. drawLines and drawScrollableLines draw the wrapped result one lineHeight apart. The
 * scrollable form shows only a window of lines, with small triangle markers when more text lies
 * below or above.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//
// TextRenderer 类：自动换行多行文本渲染器。
//
public final class TextRenderer {
	
	public int lineHeight;
	private int color;
	public Font font;
	
	public TextRenderer(Font aFont, int aColor) {
		
		font = aFont;
		color = aColor;
		
		lineHeight = font.getHeight();
	}
	
	public final String[] wrap(String source, int width) {
		
		String[] results = null;
		Vector lines = new Vector();
		
		if (source == null)
			return (results);
		
		while (source.length() > 0) {
			
			int w = 0;
			int i = 0;
			
			// Sums character widths until the total reaches width. For example, width 30 with
			// 8-pixel characters stops after 4 characters (w 32), and the step below backs off to
			// 3 characters (24 pixels).
			if (font != null)
				while ((w < width) && (i < source.length()) && (source.charAt(i) != '\n'))
					w += font.charWidth(source.charAt(i ++));
			
			// The character that went past the width starts the next line; a space may stay, as
			// the line breaks at it.
			if ((w > width) && (i > 1) && (source.charAt(i - 1) != ' '))
				i --;
			
			// If the rest of the string fits, it becomes the last line without trimming.
			if (i >= source.length()) {

				lines.addElement(source);
				break;
			}
			
			// A newline ends the line early, and consecutive newlines give empty lines, so
			// "a\n\nb" gives "a", "", "b".
			if (source.charAt(i) == '\n') {
				
				String substr = source.substring(0, i).trim();
				source = source.substring(i + 1);
				lines.addElement(substr);
				
				continue;
			}
			
			String str = source.substring(0, i);
			int s = str.lastIndexOf(' ');
			String line = null;
			
			// The break falls at the last space within the fitted part, and that space is dropped;
			// with no space, the text is cut at i.
			if (s != -1) {
				
				line = source.substring(0, s).trim();
				source = source.substring(s + 1);
			} else {
				
				line = source.substring(0, i).trim();
				source = source.substring(i);
			}
			
			lines.addElement(line);
		}
		
		results = new String[lines.size()];
		for (int j = 0; j < lines.size(); j ++)
			results[j] = (String) lines.elementAt(j);
		
		lines.removeAllElements();
		
		return (results);
	}
	
	public final int measureWidth(String source) {
		
		if (source == null)
			return (0);
		else
			return (font.stringWidth(source));
	}
	
	public final void drawText(Graphics g, String source, int x, int y,
			int anchor) {
		
		g.setColor(this.color);
		g.setFont(this.font);
		
		// HCENTER | VCENTER means vertically centred on y
		if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
			
			anchor = (Graphics.HCENTER | Graphics.TOP);
			// Moves y up by half a line, so lineHeight 15 moves y up 7.
			y -= (lineHeight >> 1);
		}
		
		g.drawString(source, x, y, anchor);
	}
	
	public final int drawLines(Graphics g, String source, int width, int x,
			int y, int anchor) {
		
		String[] lines = wrap(source, width);
		if (lines == null)
			return (0);
		
		for (int i = 0; i < lines.length; i ++) {
			
			drawText(g, lines[i], x, y, anchor);
			y += this.lineHeight;
		}
		
		return (lines.length);
	}
	
	public final int drawScrollableLines(Graphics g, String source, int width,
			int x, int y, int firstLine, int visibleNumLines, int anchor) {
		
		String[] lines = wrap(source, width);
		if (lines == null)
			return (0);
		
		// Clamps the window: visibleNumLines to the line count, and the 1-based firstLine to at
		// most the start of the last full window, so 10 lines with 4 visible allow firstLine up to
		// 7.
		if (lines.length < visibleNumLines)
			visibleNumLines = lines.length;
		if (((lines.length - visibleNumLines) + 1) < firstLine)
			firstLine = (lines.length - visibleNumLines) + 1;
		
		// draw down marker when more lines follow
		if ((lines.length > visibleNumLines)
				&& (firstLine < ((lines.length - visibleNumLines) + 1))) {
			
			g.setColor(0xffffff);
			// The down marker is a downward triangle with rows 5, 3 and 1 pixels wide, just below
			// the last visible line.
			for (int i = 0; i < 3; i ++)
				g.fillRect((x - 3 + i), (y + (this.lineHeight * visibleNumLines) + 1 + i), (5 - (i << 1)), 1);
		}
		
		// Values below 1 show the text from the top.
		if (firstLine < 1)
			firstLine = 1;
		
		// draw up marker when scrolled down
		if (firstLine > 1) {
			
			// The up marker is an upward triangle with rows 1, 3 and 5 pixels wide, ending 3
			// pixels above y.
			for (int i = 0; i < 3; i ++) {
				
				g.setColor(0xffffff);
				g.fillRect((x - 3 + 2 - i), (y + i - 5), (1 + (i << 1)), 1);
			}
		}
		
		int yy = y;
		for (int j = firstLine - 1; j < ((firstLine - 1) + visibleNumLines); j ++) {
			
			drawText(g, lines[j], x, yy, Graphics.TOP | Graphics.HCENTER);
			yy += this.lineHeight;
		}
		
		// Returns the total line count, not the number drawn, so callers can bound their scroll
		// position.
		return (lines.length);
	}
}
