/*
 * Paints a loading screen from a progress count: paint stores the screen size in static fields,
 * then drawProgress fills the background, picks a flower frame by percentage and fills two loader
 * figures from the bottom up. load builds the static sprites from cached images and drops them
 * once their images leave the cache, so a later load builds them again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen
extends ProgressBar {
    public static SpriteAnimation flowerSprite = null;
    public static SpriteAnimation loaderSprite = null;
    public static int width;
    public static int height;

    /**
     * Clearing the shared sprites makes the next load build them afresh.
     */
    public LoadingScreen() {
        flowerSprite = null;
        loaderSprite = null;
    }

    @Override
    public final void paint(Graphics g, int current, int total) {
        LoadingScreen.width = this.screen.getWidth();
        LoadingScreen.height = this.screen.getHeight();
        LoadingScreen.drawProgress(g, current, total);
    }

    /**
     * Uses the width and height stored by the last paint, which are 0 before any paint has run.
     */
    public static void drawProgress(Graphics g, int current, int total) {
        g.setClip(0, 0, width, height);
        g.setColor(9420289);
        g.fillRect(0, 0, width, height);
        // Clamped to 0..100; for example current 3 of total 8 gives 300 / 8 = 37.
        int percent = Math.min(Math.max(100 * current / total, 0), 100);
        if (flowerSprite != null) {
            // Maps the percentage onto frames 0..frameCount-1; with five frames, 37 * 4 / 100
            // selects frame 1.
            flowerSprite.setFrame(percent * (flowerSprite.frameCount - 1) / 100);
            flowerSprite.draw(g, width / 2, height / 3, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (loaderSprite != null) {
            // Each outer margin is a quarter of the spare width: width 176 and frameWidth 40 give
            // padding 24 and centres at 44 and 132.
            int paddingX = width - 2 * loaderSprite.frameWidth;
            paddingX /= 4;
            loaderSprite.setRow(0);
            loaderSprite.setFrame(0);
            loaderSprite.draw(g, paddingX + loaderSprite.frameWidth / 2, 2 * height / 3, Graphics.HCENTER | Graphics.VCENTER);
            loaderSprite.setFrame(1);
            loaderSprite.draw(g, width - paddingX - loaderSprite.frameWidth / 2, 2 * height / 3, Graphics.HCENTER | Graphics.VCENTER);
            // Reveals the second row from below in proportion to the progress.
            g.setClip(0, 2 * height / 3 - loaderSprite.frameHeight / 2 + loaderSprite.frameHeight * (100 - percent) / 100, width, height);
            // At percent 0 the clip top sits at the sprite's bottom edge so none of row 1 shows;
            // at 100 it sits at the top edge.
            loaderSprite.setRow(1);
            loaderSprite.setFrame(0);
            loaderSprite.draw(g, paddingX + loaderSprite.frameWidth / 2, 2 * height / 3, Graphics.HCENTER | Graphics.VCENTER);
            loaderSprite.setFrame(1);
            loaderSprite.draw(g, width - paddingX - loaderSprite.frameWidth / 2, 2 * height / 3, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setClip(0, 0, width, height);
    }

    @Override
    public final void load() {
        // A sprite is created only when absent; one that exists but whose image has been evicted
        // is cleared instead and rebuilt on the following load.
        if (flowerSprite == null) {
            flowerSprite = new SpriteAnimation(MicroResourceManager.getImage("flower.png"), 1, 1, null);
        } else if (!MicroResourceManager.isCached("flower.png")) {
            flowerSprite = null;
        }
        if (loaderSprite == null) {
            loaderSprite = new SpriteAnimation(MicroResourceManager.getImage("load_fighters.png"), 2, 2, null);
        } else if (!MicroResourceManager.isCached("load_fighters.png")) {
            loaderSprite = null;
        }
    }
}
