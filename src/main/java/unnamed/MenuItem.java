package unnamed;

/**
 * One item of a menu page. Each key has a command (an action of MenuScreen.update) and a page
 * to go to; a command, when not 0, is run instead of the page change.
 */
public final class MenuItem {
    public int kind;
    public int id;
    public int selectPage;
    public int okPage;
    public int backPage;
    public int leftPage;
    public int rightPage;
    public int selectCmd;
    public int okCmd;
    public int backCmd;
    public int leftCmd;
    public int rightCmd;
    // текст и ширина, вычисленные для id cachedId (-1 - еще не вычислены)
    public String text;
    public boolean checked;
    public int cachedId;
    public int cachedWidth;

    public MenuItem(int kind, int id, int selectPage, int okPage, int backPage, int leftPage, int rightPage,
            int selectCmd, int okCmd, int backCmd, int leftCmd, int rightCmd) {
        this.kind = kind;
        this.id = id;
        this.selectPage = selectPage;
        this.okPage = okPage;
        this.backPage = backPage;
        this.leftPage = leftPage;
        this.rightPage = rightPage;
        this.selectCmd = selectCmd;
        this.okCmd = okCmd;
        this.backCmd = backCmd;
        this.leftCmd = leftCmd;
        this.rightCmd = rightCmd;
        this.text = null;
        this.checked = false;
        this.cachedId = -1;
        this.cachedWidth = 0;
    }
}
