/*
 * Pairs a screen with its integer id; the manager argument is not stored, and static getters read
 * the two fields.
 */
package unnamed;

public final class ScreenEntry {
    private GameScreen screen;
    private int id;

    public ScreenEntry(MicroScreenManager manager, int id, GameScreen screen) {
        this.screen = screen;
        this.id = id;
    }

    public static int getId(ScreenEntry entry) {
        return entry.id;
    }

    public static GameScreen getScreen(ScreenEntry entry) {
        return entry.screen;
    }
}
