/*
 * Shows a list of images one at a time on a white screen, each for 2000 ms, while the next loads
 * on a background thread; names, images and the loading flag are static and shared with that
 * thread. After the last image it installs a LoadingScreen as progress bar, switches the name list
 * to otherImages and shows screen 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
extends GameScreen {
    private static final String[] firstImages = new String[]{"handsonlogo.png"};
    private static final String[] otherImages = new String[]{"icq.png", "redboss.png", "splash.png"};
    /**
     * Reset to firstImages by each new SplashScreen and set to otherImages once a sequence ends,
     * so a later load pass shows the second list.
     */
    private static String[] imageNames;
    private int index;
    private long remaining;
    private long lastTime;
    private static Image currentImage;
    private static Image loadedImage;
    /**
     * 10 by 10 image used whenever a load gives no image.
     */
    private static Image fallbackImage;
    private static boolean loading;

    public SplashScreen() {
        imageNames = firstImages;
    }

    @Override
    public final void loadStep(int step) {
        switch (step) {
            case 1: {
                this.remaining = 2000L;
                this.lastTime = -1L;
                this.index = 0;
                loading = false;
                break;
            }
            case 2: {
                loadedImage = null;
                currentImage = MicroResourceManager.getImage(imageNames[this.index]);
                if (currentImage != null) break;
                currentImage = fallbackImage;
                break;
            }
        }
    }

    @Override
    public final int getStepCount() {
        return 2;
    }

    @Override
    public final void unload() {
        // Evicts only the last name of the current list; update evicts each earlier one as it is
        // replaced.
        MicroResourceManager.evict(imageNames[imageNames.length - 1]);
    }

    @Override
    public final void update() {
        if (loadedImage == null && !loading) {
            try {
                // Loads the next image in the background. The flag is set here, so the next
                // frame starts no second thread before this one runs.
                loading = true;
                new Thread(){

                    @Override
                    public final void run() {
                        SplashScreen.loading = true;
                        try {
                            // On the last index, index + 1 is past the end; the exception is
                            // caught and finally stores the fallback image, so the sequence can
                            // still finish.
                            loadedImage = MicroResourceManager.getImage(imageNames[index + 1]);
                        }
                        catch (Throwable t) {
                            return;
                        }
                        finally {
                            if (loadedImage == null) {
                                loadedImage = fallbackImage;
                            }
                            SplashScreen.loading = false;
                        }
                    }
                }.start();
            }
            catch (Throwable t) {
                if (loadedImage == null) {
                    loadedImage = fallbackImage;
                }
                loading = false;
            }
        }
        if (this.lastTime == -1L) {
            this.lastTime = System.currentTimeMillis();
        }
        // Each frame counts at most 1000 ms, so 2000 ms always takes at least two updates to run
        // out; a backward clock step counts as 0.
        long elapsed = Math.max(0L, Math.min(System.currentTimeMillis() - this.lastTime, 1000L));
        this.remaining = Math.max(this.remaining - elapsed, 0L);
        // The swap waits for both the timer and a finished background load.
        if (this.remaining == 0L && !loading && loadedImage != null) {
            currentImage = loadedImage;
            loadedImage = null;
            this.remaining = 2000L;
            MicroResourceManager.evict(imageNames[this.index]);
            ++this.index;
            if (this.index >= imageNames.length) {
                GameController.setProgressBar(new LoadingScreen());
                imageNames = otherImages;
                GameController.showScreen(2);
                return;
            }
        }
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * Pause and resume restart the full 2000 ms for the current image.
     */
    @Override
    public final void pause(long millis) {
        this.remaining = 2000L;
    }

    @Override
    public final void resume() {
        this.remaining = 2000L;
    }

    @Override
    public final void paint(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Once the index passes the end, only the white fill is drawn.
        if (this.index < imageNames.length) {
            g.drawImage(currentImage, this.getWidth() / 2, this.getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    @Override
    public final void paintSoftKeys(Graphics g, String left, String right) {
    }

    @Override
    public final void keyPressed(int flag) {
        // A key press cuts the remaining time to at most 1000 ms but still waits for the next
        // image to load.
        if (this.remaining > 1000L) {
            this.remaining = 1000L;
        }
    }

    static {
        fallbackImage = Image.createImage(10, 10);
        loading = false;
    }
}
