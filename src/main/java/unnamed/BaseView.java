/*
 * Abstract screen contract driven by a GameCanvas: subclasses handle keys, timing, updates and
 * painting, while the size getters read straight from the canvas field, which must be assigned
 * before they are called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseView{
		public GameCanvas canvas;

		public abstract void onKey(int key);
		public abstract int getScore();
		public abstract void update();
		public abstract void reset();
		public abstract void tick(long ms);
		public abstract void show();
		public abstract void paint(Graphics g);
		public abstract void drawMessage(Graphics g, String title, String message);
		public abstract void setMode(int mode);

		public final int getWidth() {
			return canvas.getWidth();
		}
		public final int getHeight() {
			return canvas.getHeight();
		}
}
