/*
 * Keeps screens registered under integer ids and switches the current one by id. A switch unloads
 * the old screen when the canvas asks for that, then starts the canvas loading sequence and blanks
 * both soft keys.
 */
package unnamed;

import java.util.Vector;

public final class MicroScreenManager {
    public Vector screens = new Vector();
    public GameScreen currentScreen = null;
    public GameCanvas canvas;

    public MicroScreenManager(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Ids must be unique; a repeated id prints an error and the screen is not added.
     */
    public final void addScreen(int screenID, GameScreen screen) {
        for (int i = 0; i < this.screens.size(); ++i) {
            int id = ScreenEntry.getId((ScreenEntry)this.screens.elementAt(i));
            if (id != screenID) continue;
            System.out.println("!!!ERR!!! MicroScreenManager::addScreen(...) - screenID is already in use.");
            return;
        }
        this.screens.addElement(new ScreenEntry(this, screenID, screen));
    }

    /**
     * An unknown id prints an error and leaves the current screen as it was.
     */
    public final void setCurrentScreen(int screenID) {
        GameScreen screen = this.findScreen(screenID);
        if (screen != null) {
            if (this.currentScreen != null && this.canvas.releaseOnSwitch) {
                this.currentScreen.unload();
                System.gc();
            }
            this.currentScreen = screen;
            this.canvas.startLoading();
            this.canvas.setSoftKeys("", "");
        } else {
            System.out.println("!!!ERR!!! MicroScreenManager::setCurrentScreen(...) - no screen with specified screenID.");
        }
    }

    /**
     * Linear search returning the first match, or null.
     */
    private GameScreen findScreen(int screenID) {
        for (int i = 0; i < this.screens.size(); ++i) {
            int id = ScreenEntry.getId((ScreenEntry)this.screens.elementAt(i));
            if (id != screenID) continue;
            return ScreenEntry.getScreen((ScreenEntry)this.screens.elementAt(i));
        }
        return null;
    }
}
