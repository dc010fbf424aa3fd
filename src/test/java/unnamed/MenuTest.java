/*
 * Drives the running program with the phone's keys through Player and checks where it goes by the
 * menu's page and item numbers, read from MenuScreen's static fields by reflection. Every test but
 * the first-run one begins with atMainMenu, so the tests share one running program, and what one
 * leaves behind, such as settings or a kept game, is cleared or reused by the next. keys presses
 * each code in order, waitPage polls for a page, and stays waits 700 ms before checking that the
 * page did not change. stopProgram stops the program once all tests are done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu's jobs (screen 2), driven with the phone's keys through AppMIDlet as the user does.
 * Each test starts from the main menu with no kept game (atMainMenu), or from a first run.
 */
public class MenuTest {
    /**
     * Aliases for Player's key codes: YES is the left soft key and BACK the right one.
     */
    static final int UP = Player.UP, DOWN = Player.DOWN, LEFT = Player.LEFT, RIGHT = Player.RIGHT,
            SELECT = Player.SELECT, YES = Player.SOFT_LEFT, BACK = Player.SOFT_RIGHT;

    @AfterClass
    public static void stopProgram() {
        GameController.stop();
    }

    @Test
    public void firstRunAsksLanguageAndSoundThenSecondStartAsksSoundInThatLanguage() throws Exception {
        // Stops the program and empties the record store before starting, so the start sees a
        // phone where it never ran and shows the language list, page 5.
        GameController.stop();
        Phone.wipeRecords();
        Player.start();
        assertTrue("language list", Player.waitPage(5));
        assertEquals("every language of lang.lnd", LanguageStrings.getInstance().getCount(), page(5).items.length);
        keys(BACK);
        assertTrue("back on the first page does nothing", stays(5));
        // DOWN then SELECT picks the second language, which the next asserts expect to be German.
        keys(DOWN, SELECT);
        skipSplash();
        assertTrue("sound question", Player.waitPage(6));
        assertEquals("Deutsch", LanguageStrings.getInstance().getSelected().name);
        keys(BACK);
        assertTrue("main menu", Player.waitPage(1));
        assertFalse("no: sound off", Settings.getInstance().isSoundEnabled());
        assertFalse("music off", soundEnabled());

        // Stops the program and resets the settings before starting again, so the read-back
        // asserts check what the new start loaded.
        GameController.stop();
        Settings.getInstance().resetDefaults();
        Player.start();
        assertTrue("a second start asks about sound, no language list", Player.waitPage(6));
        assertEquals("read back: German", 1, Settings.getInstance().getLanguage());
        assertEquals("Deutsch", LanguageStrings.getInstance().getSelected().name);
        assertFalse("read back: sound off", Settings.getInstance().isSoundEnabled());
        keys(YES);
        assertTrue(Player.waitPage(1));
        assertTrue("yes: sound on", Settings.getInstance().isSoundEnabled() && soundEnabled());
    }

    @Test
    public void optionsAreSavedAndInForceAfterARestart() throws Exception {
        atMainMenu();
        Settings settings = Settings.getInstance();
        keys(DOWN, DOWN, SELECT);
        assertTrue("options", Player.waitPage(7));
        // Each expected value is the flip of the current one, because each SELECT below toggles
        // its option; 1 - language swaps 0 and 1, e.g. 0 gives 1.
        boolean sound = !settings.isSoundEnabled(), vibration = !settings.isVibrationEnabled(), tutorial = !settings.isTutorialEnabled();
        int language = 1 - settings.getLanguage();
        keys(SELECT);
        assertEquals("sound", sound, settings.isSoundEnabled());
        assertEquals("music follows", sound, soundEnabled());
        keys(DOWN, SELECT);
        assertEquals("vibration", vibration, settings.isVibrationEnabled());
        assertEquals("vibration in force", vibration, vibrationEnabled());
        keys(DOWN, SELECT);
        assertEquals("tutorial", tutorial, settings.isTutorialEnabled());
        keys(DOWN, SELECT);
        assertTrue("language list", Player.waitPage(5));
        // Moves to the other language: DOWN from 0 when the target is 1, UP from 1 when it is 0.
        keys(language == 1 ? DOWN : UP, SELECT);
        assertTrue("the menu reloads", Player.waitPage(1));
        assertEquals("in the new language", language, LanguageStrings.getInstance().selectedIndex);

        GameController.stop();
        settings.resetDefaults();
        // Forces vibration to the opposite of the saved value before starting, so the "and in
        // force" assert shows that the start applied the stored setting.
        GameController.setVibrationEnabled(!vibration);
        Player.start();
        assertTrue("the next start", Player.waitPage(6));
        assertEquals("sound read back", sound, settings.isSoundEnabled());
        assertEquals("vibration read back", vibration, settings.isVibrationEnabled());
        assertEquals("and in force", vibration, vibrationEnabled());
        assertEquals("tutorial read back", tutorial, settings.isTutorialEnabled());
        assertEquals("language read back", language, settings.getLanguage());
        assertEquals(language, LanguageStrings.getInstance().selectedIndex);
        keys(YES);
        assertTrue(Player.waitPage(1));
    }

    @Test
    public void difficultyLocksTheTopLevelUntilAWinThenSetupStartsTheGameWithIt() throws Exception {
        atMainMenu();
        Settings settings = Settings.getInstance();
        // The finally block below decrements this array to take back the win counted during the
        // test, so wins[0] is again 0 afterwards.
        int[] wins = CounterStore.getInstance().getCounters(1).total;
        assertEquals("no win at level 1 yet", 0, wins[0]);
        keys(SELECT);
        assertTrue("difficulty", Player.waitPage(3));
        assertEquals(0, settings.getAiLevel());
        // Two RIGHT presses from level 0 give level 2; with no win at level 1 that level is
        // locked, so SELECT and the soft key must leave page 3 showing.
        keys(RIGHT, RIGHT);
        assertEquals(2, settings.getAiLevel());
        keys(SELECT);
        assertTrue("locked: select does nothing", stays(3));
        keys(YES);
        assertTrue("locked: soft key does nothing", stays(3));
        keys(LEFT);
        assertEquals(1, settings.getAiLevel());
        try {
            // Counts a win at level 1, which is expected to unlock level 2; RIGHT then goes back
            // from 1 to 2 before selecting.
            CounterStore.getInstance().increment(1, 0);
            keys(RIGHT);
            Thread.sleep(200);
            keys(SELECT);
            assertTrue("a win at level 1 opens level 2", Player.waitPage(4));
        } finally {
            wins[0]--;
        }
        // Expected values are the flips of the current lock and timer options, since SELECT on
        // each toggles it.
        boolean lock = !settings.isLockEnabled(), timer = !settings.isTimerEnabled();
        keys(RIGHT);
        assertEquals("side", 1, settings.getSide());
        keys(DOWN, SELECT);
        assertEquals("lock rule", lock, settings.isLockEnabled());
        keys(DOWN, SELECT);
        assertEquals("timer", timer, settings.isTimerEnabled());
        keys(YES);
        assertTrue("the game", inGame());
        GameScreen2 game = (GameScreen2) GameController.getCurrentScreen();
        assertEquals(2, settings.getAiLevel());
        assertEquals("computer at level 2", 2, ((AiPlayer) get(GameScreen2.class, game, "aiOpponent")).level);
        Seat[] seats = (Seat[]) get(GameScreen2.class, game, "seats");
        // Takes whichever seat has kind 0, the kind the two-player test expects for both human
        // seats.
        Seat human = seats[0].kind == 0 ? seats[0] : seats[1];
        assertEquals("the player's side", 1, human.colour);
        assertEquals("lock rule in the game", lock, Disc.locked);
    }

    @Test
    public void keptGameIsOfferedToResumeOrAbandonAndAbandonedCountsThenTwoPlayersStart() throws Exception {
        atMainMenu();
        keys(SELECT);
        assertTrue(Player.waitPage(3));
        keys(SELECT);
        assertTrue(Player.waitPage(4));
        keys(YES);
        assertTrue("leaving the game: the in-game menu", leaveGame());
        assertTrue("the game is kept", GameState.getInstance().hasSave);
        // Three DOWN presses and SELECT on the in-game menu reach its main-menu item, as
        // atMainMenu does from page 16.
        keys(DOWN, DOWN, DOWN, SELECT);
        assertTrue("its main menu item", Player.waitPage(1));
        keys(SELECT);
        assertTrue("the same mode: resume or new game", Player.waitPage(2));
        // The second item of page 2 starts a new game, which first asks on page 19 whether to
        // abandon the kept game.
        keys(DOWN, SELECT);
        assertTrue("new game: abandon the kept one?", Player.waitPage(19));
        keys(BACK);
        assertTrue("no: the kept game stays", Player.waitPage(1) && GameState.getInstance().hasSave);
        keys(SELECT);
        assertTrue(Player.waitPage(2));
        keys(SELECT);
        assertTrue("resume", leaveGame());
        keys(DOWN, DOWN, DOWN, SELECT);
        assertTrue(Player.waitPage(1));
        // total[2] is the abandoned count at level 0, read before abandoning so it can be compared
        // with the count afterwards.
        int abandoned = CounterStore.getInstance().getCounters(0).total[2];
        keys(DOWN, SELECT);
        assertTrue("two players: abandon the kept game?", Player.waitPage(19));
        keys(YES);
        assertTrue("then the setup page", Player.waitPage(4));
        assertFalse(GameState.getInstance().hasSave);
        assertEquals("counted as abandoned at level 0", abandoned + 1, CounterStore.getInstance().getCounters(0).total[2]);
        keys(YES);
        assertTrue("the two-player game", inGame());
        // The two-player mode is expected to set the computer's level to -1.
        assertEquals(-1, Settings.getInstance().getAiLevel());
        Seat[] seats = (Seat[]) get(GameScreen2.class, GameController.getCurrentScreen(), "seats");
        assertTrue("two players on one phone", seats[0].kind == 0 && seats[1].kind == 0);
    }

    @Test
    public void statisticsShowTheCountsOfEachLevel() throws Exception {
        atMainMenu();
        CounterStore counts = CounterStore.getInstance();
        counts.increment(2, 1); // a loss at level 2, so that not every count is 0
        keys(DOWN, DOWN, DOWN, SELECT);
        // The statistics pages of levels 0, 1 and 2; RIGHT moves to the next level and LEFT back.
        int[] pages = { 9, 21, 22 };
        for (int level = 0; level < 3; level++) {
            if (level > 0) {
                keys(RIGHT);
            }
            assertTrue("level " + level, Player.waitPage(pages[level]));
            // The table row for a level has id -10 - level, so -10, -11 and -12.
            String[] table = MenuScreen.rowTexts[row(-10 - level)];
            CounterStore.Counts c = counts.getCounters(level);
            int[][] groups = { c.total, c.locked, c.timed };
            for (int g = 0; g < 3; g++) {
                for (int k = 0; k < 3; k++) {
                    // Each group takes 8 cells, and count k of group g sits at g * 8 + 2 + 2 * k;
                    // e.g. group 1, count 2 is cell 8 + 2 + 4 = 14.
                    assertEquals("level " + level + " group " + g + " count " + k, String.valueOf(groups[g][k]), table[g * 8 + 2 + 2 * k]);
                }
            }
        }
        keys(LEFT);
        assertTrue(Player.waitPage(21));
        keys(LEFT);
        assertTrue(Player.waitPage(9));
        keys(BACK);
        assertTrue(Player.waitPage(1));
        // BACK returns to the main menu with item 3, the statistics item reached by three DOWN
        // presses, still selected.
        assertEquals("back to the statistics item", 3, item());
    }

    @Test
    public void helpPagesAndAboutWithTheVersionScrollAndReturn() throws Exception {
        atMainMenu();
        keys(DOWN, DOWN, DOWN, DOWN, SELECT);
        assertTrue("help", Player.waitPage(10));
        keys(DOWN, DOWN, DOWN, SELECT);
        assertTrue("special rules", Player.waitPage(39));
        keys(DOWN);
        // One DOWN on the special-rules page moves the static scroll position from 0 to 1.
        assertEquals("the text scrolls", 1, intStatic("scrollPos"));
        keys(BACK);
        assertTrue(Player.waitPage(10));
        assertEquals(3, item());
        keys(BACK);
        assertTrue(Player.waitPage(1));
        assertEquals(4, item());
        keys(DOWN, SELECT);
        assertTrue("about", Player.waitPage(14));
        StringBuffer text = new StringBuffer();
        String[] lines = MenuScreen.rowTexts[row(95)];
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append(' ');
        }
        // The about text must contain the MIDlet-Version from the JAD, and must not contain the
        // x.x.x pattern.
        assertTrue(text.toString(), text.indexOf(jadVersion()) >= 0);
        assertTrue(text.indexOf("x.x.x") < 0);
        int scroll = intStatic("scrollPos");
        // The about page scrolls by itself: after 300 ms scrollPos has grown, and the page then
        // returns to the main menu with no key pressed.
        Thread.sleep(300);
        assertTrue("the text scrolls", intStatic("scrollPos") > scroll);
        assertTrue("and returns to the main menu", Player.waitPage(1));
        assertEquals(5, item());

        // The help font breaks before the letter that does not fit, also in the last word; a
        // long message box stays within its height.
        ExtendedFont font = MenuScreen.fontSmall;
        // A width one pixel short of the text: two words break at the space, and a single word
        // breaks before its last letter.
        assertEquals("[Rock, Paper]", Arrays.toString(font.wrap("Rock Paper", font.width("Rock Paper") - 1)));
        assertEquals("[Scissor, s]", Arrays.toString(font.wrap("Scissors", font.width("Scissors") - 1)));
        TextPanel box = MenuScreen.messageBox;
        String[] rows = new String[40];
        Arrays.fill(rows, "Rock");
        box.setLines(rows);
        // Forty rows are far more than the box can show; its height must not pass the private
        // maxHeight.
        assertTrue("taller than " + get(TextPanel.class, box, "maxHeight"), box.height <= ((Integer) get(TextPanel.class, box, "maxHeight")).intValue());
    }

    @Test
    public void exitAsksThenShowsTheDemoAndClosingPagesAndEndsTheMidlet() throws Exception {
        atMainMenu();
        // Six DOWN presses reach item 6, the exit item.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        assertTrue("exit?", Player.waitPage(15));
        keys(BACK);
        assertTrue("no: back to the item", Player.waitPage(1) && item() == 6);
        keys(BACK);
        assertTrue("back on the main menu asks to exit too", Player.waitPage(15));
        keys(YES);
        assertTrue("the demo page", Player.waitPage(37));
        keys(BACK);
        assertTrue("the closing page", Player.waitPage(34));
        MIDlet midlet = MenuScreen.midlet;
        // Polls every 50 ms, at most 100 times (5 seconds), until the MIDlet's context is gone.
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(50);
        }
        assertNull("the program has stopped", GameController.getCurrentScreen());
        assertNull("and the MIDlet is destroyed", MIDletBridge.getMIDletContext(midlet));
    }

    // ---- helpers ----

    /** Brings the program to the main menu with no kept game, starting it if it is not running. */
    private static void atMainMenu() throws Exception {
        GameScreen screen = GameController.getCurrentScreen();
        // Restarts when nothing runs, or when the menu shows a page other than the main menu (1)
        // or the in-game menu (16); a running game is left with leaveGame instead.
        if (screen == null || screen instanceof MenuScreen && Player.page() != 1 && Player.page() != 16) {
            GameController.stop();
            Player.start();
            // On a first run the language list comes first, then the splash, before the sound
            // question on page 6.
            if (MenuScreen.firstRun) {
                assertTrue(Player.waitPage(5));
                keys(SELECT);
                skipSplash();
            }
            assertTrue(Player.waitPage(6));
            keys(YES);
        } else if (screen instanceof GameScreen2) {
            assertTrue(leaveGame());
        }
        if (Player.page() == 16) {
            keys(DOWN, DOWN, DOWN, SELECT);
        }
        assertTrue(Player.waitPage(1));
        // Up to ten UP presses bring the selection back to item 0.
        for (int i = 0; i < 10 && item() > 0; i++) {
            keys(UP);
        }
        Thread.sleep(300);
        // Clears the kept-game flag after the 300 ms pause, so that main menu items start without
        // offering a kept game.
        GameState.getInstance().hasSave = false;
    }

    /**
     * Waits for the game screen, twice: it becomes current a moment before it starts loading,
     * and keys pressed while it loads are dropped.
     */
    private static boolean inGame() throws Exception {
        return Player.waitScreen(GameScreen2.class) && Player.waitScreen(GameScreen2.class);
    }

    /**
     * Leaves the game with the right soft key once the game takes it (not while it hands over,
     * nor while a resumed game waits for 5), and waits for the in-game menu.
     */
    private static boolean leaveGame() throws Exception {
        assertTrue(inGame());
        GameScreen game = GameController.getCurrentScreen();
        for (int i = 0; i < 100; i++) {
            // State 7 is answered with SELECT, states -1 and 5 are waited out, polling every 50 ms
            // up to 100 times; any other state ends the loop and the right soft key goes in.
            int state = ((Byte) get(GameScreen2.class, game, "state")).intValue();
            if (state == 7) {
                keys(SELECT);
            } else if (state != -1 && state != 5) {
                break;
            }
            Thread.sleep(50);
        }
        keys(BACK);
        // the menu's page index is static: it may still name page 16 before the menu loads
        return Player.waitPage(16) && Player.waitPage(16);
    }

    private static void keys(int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            Player.press(codes[i]);
        }
    }

    /** Presses select while the splash shows, which shortens each image. */
    private static void skipSplash() throws Exception {
        for (int i = 0; i < 100 && !(GameController.getCurrentScreen() instanceof MenuScreen); i++) {
            keys(SELECT);
        }
    }

    /**
     * Waits 700 ms, long enough for a key to have changed the page, then checks it is still the
     * given one.
     */
    private static boolean stays(int page) throws Exception {
        Thread.sleep(700);
        return Player.page() == page;
    }

    private static int item() throws Exception {
        return intStatic("itemIndex");
    }

    private static MenuPage page(int n) throws Exception {
        // pages is a static array, so the field is read with a null object.
        return ((MenuPage[]) get(MenuScreen.class, null, "pages"))[n];
    }

    /**
     * Returns the index of the row with the given id in MenuScreen.rowIds, or -1 when no row has
     * it.
     */
    private static int row(int id) {
        for (int i = 0; i < MenuScreen.rowIds.length; i++) {
            if (MenuScreen.rowIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads target/rps.jad, the same file Phone loads as the MIDlet's properties; substring(15)
     * drops the 15 characters of "MIDlet-Version:". Returns null when no such line exists.
     */
    private static String jadVersion() throws Exception {
        BufferedReader in = new BufferedReader(new FileReader("target/rps.jad"));
        try {
            for (String line; (line = in.readLine()) != null;) {
                if (line.startsWith("MIDlet-Version:")) {
                    return line.substring(15).trim();
                }
            }
        } finally {
            in.close();
        }
        return null;
    }

    private static int intStatic(String name) throws Exception {
        return ((Integer) get(MenuScreen.class, null, name)).intValue();
    }

    private static boolean soundEnabled() throws Exception {
        return ((Boolean) get(SoundManager.class, null, "enabled")).booleanValue();
    }

    private static boolean vibrationEnabled() throws Exception {
        return ((Boolean) get(GameController.class, null, "vibrationEnabled")).booleanValue();
    }

    /**
     * Reads a declared field of c even when it is private; a null object reads a static field.
     */
    private static Object get(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
