package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The computer opponent (job 5, 7 and 8 against the computer). The first test plays through the
 * program's keys; the others use a second GameScreen2, loaded step by step as the canvas loads a
 * screen and set up by its own new-game code for a game against the computer, on boards made for
 * the test.
 */
public class AiTest {
    private static final byte PHASE_LAYOUT = 0, PHASE_MOVE = 1;
    private static final Random RANDOM = new Random();

    @BeforeClass
    public static void startAtMainMenu() throws Exception {
        Player.firstRunToMainMenu();
    }

    @AfterClass
    public static void stopProgram() {
        GameController.stop();
    }

    @Test
    public void computerLaysOutItsArmyAndAnswersWithOneStep() throws Exception {
        Player.press(Player.SELECT);
        assertTrue("difficulty page", Player.waitPage(3));
        Player.press(Player.SELECT);
        assertTrue("setup page", Player.waitPage(4));
        Player.press(Player.SOFT_LEFT);
        assertTrue("game screen", Player.waitScreen(GameScreen2.class));
        GameScreen2 game = (GameScreen2) GameController.getCurrentScreen();
        AiPlayer ai = (AiPlayer) get(game, "aiOpponent");
        assertEquals("easy level", 0, ai.level);
        Board board = (Board) get(game, "board");
        Seat[] seats = (Seat[]) get(game, "seats");
        int human = 1 - ai.side;

        assertTrue("the human's layout", waitTurn(game, PHASE_LAYOUT, human));
        // Skips the first game's tips (no effect without them), then flag, trap and accept.
        Player.press(Player.SOFT_LEFT);
        Player.press(Player.SELECT);
        Player.press(Player.RIGHT);
        Player.press(Player.SELECT);
        Player.press(Player.SOFT_LEFT);
        if (human == 0) {
            // The human's seat begins: a disc of the front row steps forward.
            assertTrue("the human's first turn", waitTurn(game, PHASE_MOVE, 0));
            Player.press(Player.UP);
            Player.press(Player.SELECT);
            Player.press(Player.UP);
        }
        assertArmy(board, seats[ai.side].colour, ai.side);
        String before = army(board, seats[ai.side].colour);
        if (human == 0)
            Player.press(Player.SELECT);

        assertTrue("the human's turn after the computer's", waitTurn(game, PHASE_MOVE, human));
        // The two armies are still two rows apart, so the computer's first move is a plain step.
        String after = army(board, seats[ai.side].colour);
        int from = -1, to = -1, changed = 0;
        for (int i = 0; i < 42; i++)
            if (before.charAt(i) != after.charAt(i)) {
                changed++;
                if (after.charAt(i) == '.')
                    from = i;
                else
                    to = i;
            }
        assertTrue("one disc left one cell for another:\n" + before + "\n" + after, changed == 2 && from >= 0 && to >= 0);
        assertEquals("the same disc", before.charAt(from), after.charAt(to));
        assertTrue("a weapon moved, not " + before.charAt(from), "123".indexOf(before.charAt(from)) >= 0);
        assertEquals("one step", 1, Math.abs(from / 6 - to / 6) + Math.abs(from % 6 - to % 6));
    }

    @Test
    public void layoutAtEveryLevelGivesOneFlagOneTrapAndFourOfEachWeaponOnItsRows() throws Exception {
        GameScreen2 s = bench();
        // Level 1 with the flag in column 5 is the case that once put the trap off the board.
        for (int level = 0; level < 3; level++) {
            int[] flagColumns = new int[7];
            for (int i = 0; flagColumns[5] < (level == 1 ? 25 : 5) && i < 1000; i++) {
                AiPlayer ai = newGame(s, level);
                // The state after the other seat's layout: the computer's seat lays out on the
                // next tick.
                set(s, "currentSeat", new Integer(ai.side));
                set(s, "lastFrameTime", new Long(0)); // no wait for the 100 ms tick
                s.update();
                flagColumns[assertArmy((Board) get(s, "board"), own(ai), ai.side)]++;
            }
            assertTrue("level " + level + ": flags in column 5", flagColumns[5] >= 5);
        }
    }

    @Test
    public void everyMoveIsOneStepOfARockPaperOrScissorsDisc() throws Exception {
        GameScreen2 s = bench();
        for (int i = 0; i < 300; i++) {
            AiPlayer ai = newGame(s, i % 3);
            Board board = ai.board;
            byte own = own(ai), enemy = (byte) (1 - own);
            board.clear();
            // Random boards: each side a flag, a trap and five weapons, some revealed.
            for (int k = 0; k < 14; k++) {
                int x, y;
                do {
                    x = RANDOM.nextInt(7);
                    y = RANDOM.nextInt(6);
                } while (board.getCell(x, y) != null);
                put(board, x, y, k % 2 == 0 ? own : enemy, k < 2 ? 5 : k < 4 ? 4 : 1 + RANDOM.nextInt(3),
                        RANDOM.nextBoolean());
            }
            if (!anyMove(board, own))
                continue;
            assertLegal(ai, board);
        }

        // Only an attack is possible: the rock in the corner is hemmed in by its own flag and an
        // enemy paper that is known to beat it; flag and trap have free cells beside them.
        for (int level = 0; level < 3; level++) {
            for (int i = 0; i < 10; i++) {
                AiPlayer ai = newGame(s, level);
                byte own = own(ai), enemy = (byte) (1 - own);
                ai.board.clear();
                put(ai.board, 0, 0, own, 1, false);
                put(ai.board, 1, 0, own, 5, false);
                put(ai.board, 3, 3, own, 4, false);
                put(ai.board, 0, 1, enemy, 2, true);
                put(ai.board, 6, 5, enemy, 5, false);
                put(ai.board, 5, 5, enemy, 4, false);
                assertLegal(ai, ai.board);
                assertEquals("level " + level + ": the only move", "0,0>0,1", move(ai));
            }
        }
    }

    @Test
    public void hardLevelTakesAWinningAttackOnARevealedDiscButKnowsNothingOfHiddenOnesNorOfFoughtOnesUnderTheHiddenWeaponsRule() throws Exception {
        GameScreen2 s = bench();
        for (int i = 0; i < 30; i++) {
            AiPlayer ai = newGame(s, 2);
            byte own = own(ai), enemy = (byte) (1 - own);
            int ahead = ai.side == 0 ? -1 : 1;
            ai.board.clear();
            // Scissors beside a revealed paper; a rock with a hidden scissors ahead of it.
            put(ai.board, 3, 3, own, 3, false);
            put(ai.board, 4, 3, enemy, 2, true);
            put(ai.board, 1, 3, own, 1, false);
            put(ai.board, 1, 3 + ahead, enemy, 3, false);
            put(ai.board, 0, 3 - 2 * ahead, own, 5, false);
            put(ai.board, 6, 3 - 2 * ahead, own, 4, false);
            assertEquals("the winning attack", "3,3>4,3", move(ai));
        }

        // A rock between a hidden scissors and a hidden paper, its own flag and trap above and
        // below: both attacks look alike to a player of its side. So they do under the Hidden
        // weapons rule when both have fought.
        for (int rule = 0; rule < 2; rule++) {
            Settings.getInstance().setLockEnabled(rule == 1);
            int scissors = 0, paper = 0;
            for (int i = 0; i < 60; i++) {
                AiPlayer ai = newGame(s, 2);
                byte own = own(ai), enemy = (byte) (1 - own);
                ai.board.clear();
                put(ai.board, 3, 2, own, 1, false);
                put(ai.board, 3, 1, own, 5, false);
                put(ai.board, 3, 3, own, 4, false);
                put(ai.board, 2, 2, enemy, 3, rule == 1);
                put(ai.board, 4, 2, enemy, 2, rule == 1);
                String m = move(ai);
                if (m.equals("3,2>2,2"))
                    scissors++;
                else if (m.equals("3,2>4,2"))
                    paper++;
                else
                    assertEquals("one of the two attacks", "3,2>2,2", m);
            }
            Settings.getInstance().setLockEnabled(false);
            assertTrue("rule " + rule + ": attacks on the scissors " + scissors + ", on the paper " + paper,
                    scissors > 5 && paper > 5);
        }
    }

    @Test
    public void tieChoiceIsRockPaperOrScissors() throws Exception {
        AiPlayer ai = newGame(bench(), 1);
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 60; i++) {
            byte c = ai.chooseType();
            assertTrue("weapon " + c, c >= 1 && c <= 3);
            seen[c] = true;
        }
        assertTrue("every weapon can be chosen", seen[1] && seen[2] && seen[3]);
    }

    // ---------------------------------------------------------------- helpers

    private static GameScreen2 bench;

    /** A GameScreen2 loaded as the canvas loads a screen, not shown (the program runs its own). */
    private static GameScreen2 bench() throws Exception {
        if (bench == null) {
            bench = new GameScreen2();
            bench.canvas = Player.canvas();
            for (int i = 1; i <= bench.getStepCount(); i++)
                bench.loadStep(i);
            // No sound effects, so the repetitions below do not open a player each time.
            SoundPlayer.setEnabled(false);
        }
        return bench;
    }

    /** A new game against the computer at level, as GameScreen2 sets it up; the menu's choice is kept. */
    private static AiPlayer newGame(GameScreen2 s, int level) throws Exception {
        Settings settings = Settings.getInstance();
        byte chosen = settings.getAiLevel();
        settings.setAiLevel((byte) level);
        Method m = GameScreen2.class.getDeclaredMethod("setupNewGame");
        m.setAccessible(true);
        m.invoke(s);
        settings.setAiLevel(chosen);
        return (AiPlayer) get(s, "aiOpponent");
    }

    private static byte own(AiPlayer ai) throws Exception {
        return ((Seat) get(ai, "seat")).colour;
    }

    private static void put(Board board, int x, int y, byte owner, int colour, boolean revealed) {
        Disc d = new Disc(owner, (byte) colour);
        d.setResting(!revealed);
        board.place(d, new Point(x, y));
    }

    /** Runs the computer's search as its thread does and returns "fx,fy>tx,ty". */
    private static String move(AiPlayer ai) {
        ai.from = null;
        ai.to = null;
        ai.run();
        assertNotNull("a move is handed back", ai.from);
        return ai.from.x + "," + ai.from.y + ">" + ai.to.x + "," + ai.to.y;
    }

    private static void assertLegal(AiPlayer ai, Board board) throws Exception {
        String m = move(ai);
        Disc d = board.getCell(ai.from.x, ai.from.y);
        assertTrue(m + " moves its own disc", d != null && d.getOwner() == own(ai));
        assertTrue(m + " moves a weapon, not " + d.getType(), d.getType() >= 1 && d.getType() <= 3);
        assertTrue(m + " on the board", ai.to.x >= 0 && ai.to.x < 7 && ai.to.y >= 0 && ai.to.y < 6);
        assertEquals(m + " one step", 1, Math.abs(ai.to.x - ai.from.x) + Math.abs(ai.to.y - ai.from.y));
        Disc e = board.getCell(ai.to.x, ai.to.y);
        assertTrue(m + " onto a free or enemy cell", e == null || e.getOwner() != d.getOwner());
    }

    private static boolean anyMove(Board board, byte colour) {
        for (int x = 0; x < 7; x++)
            for (int y = 0; y < 6; y++) {
                Disc d = board.getCell(x, y);
                if (d != null && d.getOwner() == colour && d.getType() >= 1 && d.getType() <= 3)
                    for (int k = 0; k < 4; k++) {
                        int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0), ny = y + (k == 2 ? 1 : k == 3 ? -1 : 0);
                        if (nx >= 0 && nx < 7 && ny >= 0 && ny < 6
                                && (board.getCell(nx, ny) == null || board.getCell(nx, ny).getOwner() != colour))
                            return true;
                    }
            }
        return false;
    }

    /** Checks the side's 14 discs on its two rows and returns the flag's column. */
    private static int assertArmy(Board board, byte colour, int side) {
        int[] count = new int[6];
        int flag = -1;
        for (int x = 0; x < 7; x++)
            for (int r = 0; r < 2; r++) {
                Disc d = board.getCell(x, side == 0 ? 5 - r : r);
                assertTrue("a disc of the side on its rows", d != null && d.getOwner() == colour);
                count[d.getType()]++;
                if (d.getType() == 5)
                    flag = x;
            }
        assertEquals("flags", 1, count[5]);
        assertEquals("traps", 1, count[4]);
        assertEquals("rocks", 4, count[1]);
        assertEquals("papers", 4, count[2]);
        assertEquals("scissors", 4, count[3]);
        return flag;
    }

    /** The side's discs by cell (x * 6 + y): the weapon digit or '.'. */
    private static String army(Board board, byte colour) {
        StringBuffer b = new StringBuffer();
        for (int x = 0; x < 7; x++)
            for (int y = 0; y < 6; y++) {
                Disc d = board.getCell(x, y);
                b.append(d != null && d.getOwner() == colour ? (char) ('0' + d.getType()) : '.');
            }
        return b.toString();
    }

    /** Waits up to 10 s for the phase with seat to act. */
    private static boolean waitTurn(GameScreen2 game, byte phase, int seat) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (((Byte) get(game, "state")).byteValue() == phase && ((Integer) get(game, "currentSeat")).intValue() == seat) {
                Thread.sleep(200);
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
