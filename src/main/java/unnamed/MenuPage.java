package unnamed;

/**
 * One page of the menu: its kind (0 list, 1 dialog, 3 text, 4 scrolling text, 5 table, 6 image
 * page, 7 full-screen page), its title string id, the soft-key actions and its items (or null).
 */
public final class MenuPage {
    public int kind;
    public int titleId;
    public int okPage;
    public int backPage;
    public int okCmd;
    public int backCmd;
    public MenuItem[] items;

    public MenuPage(int kind, int titleId, int okPage, int backPage, int okCmd, int backCmd, MenuItem[] items) {
        this.kind = kind;
        this.titleId = titleId;
        this.okPage = okPage;
        this.backPage = backPage;
        this.okCmd = okCmd;
        this.backCmd = backCmd;
        this.items = items;
    }
}
