/*
 * Plays the game screen end to end through the running program, which is started once and shared
 * by every test. A class-level start wipes the record store and walks the first-run pages to the
 * main menu; before each test the shared singletons are reset and the menu is shown again. Tests
 * drive the game only with key presses through press, step and layOut, wait on the screen's phase
 * field with waitPhase and handOver, and read private state (board, seats, selector, timer,
 * stages) by reflection through field, get and set. hurry and direct edits of the timer's start
 * time shorten animation and turn waits, and arrange rewrites the board for the rule tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Player.DOWN;
import static unnamed.Player.LEFT;
import static unnamed.Player.RIGHT;
import static unnamed.Player.SELECT;
import static unnamed.Player.SOFT_LEFT;
import static unnamed.Player.SOFT_RIGHT;
import static unnamed.Player.UP;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The game screen (screen 3) as AppMIDlet registers it, reached through the menu and played with
 * the phone's keys, two players on one phone or against the computer.
 */
public class GameTest {
    // GameScreen2's phases
    static final int LAYOUT = 0, MOVE = 1, EVAL = 2, ANIM = 3, TIE = 4, HANDOVER = 5, RESULT = 6, READY = 7;

    /**
     * Wiping the records first makes this start look like a first run, so the language list
     * appears. SELECT takes the highlighted language, and SOFT_RIGHT answers the sound question;
     * the first test expects sound to be off afterwards.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        Phone.wipeRecords();
        Player.start();
        skipSplash();
        assertTrue("language list", Player.waitPage(5));
        Player.press(SELECT);
        skipSplash();
        assertTrue("sound question", Player.waitPage(6));
        Player.press(SOFT_RIGHT);
        assertTrue("main menu", Player.waitPage(1));
    }

    @AfterClass
    public static void stopProgram() {
        // Stops the controller once, after all tests, since they share one running program.
        GameController.stop();
    }

    /**
     * Each test starts on the main menu (shown as the game shows it when it is left) with no kept
     * game, no turn timer, no tutorial and no lock rule.
     */
    @Before
    public void mainMenu() throws Exception {
        // The program keeps running between tests, so leftovers from the last test (a kept game,
        // finished-match flags, options turned on) are cleared on the singletons themselves before
        // screen 2 is shown and page 1 is awaited.
        GameState.getInstance().hasSave = false;
        MenuScreen.gameOver = false;
        MenuScreen.battleReady = false;
        Settings.getInstance().setTimerEnabled(false);
        Settings.getInstance().setTutorialEnabled(false);
        Settings.getInstance().setLockEnabled(false);
        GameController.showScreen(2);
        assertTrue("main menu", Player.waitPage(1));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void layoutTakesFlagThenTrapShufflesTheRestAndHandsOver() throws Exception {
        // In layout the cursor starts at (3,5). SELECT there places the flag (type 5); RIGHT then
        // SELECT places the trap at (4,5).
        GameScreen2 g = startTwoPlayers();
        press(SELECT);
        assertEquals("flag", 5, type(g, 3, 5));
        press(RIGHT);
        press(SELECT);
        assertEquals("trap", 4, type(g, 4, 5));
        assertFalse("sound answered off", Settings.getInstance().isSoundEnabled());
        assertNull("so no sound was played", get(SoundPlayer.class, "player"));
        // Fourteen discs, one per cell of two seven-cell rows; sorting the type digits compares
        // them as a multiset, independent of where the shuffle put them.
        String army = army(g, 0);
        assertEquals("four rocks, papers and scissors, one trap, one flag", "11112222333345", sorted(army));
        press(SELECT);
        String again = army(g, 0);
        assertEquals(sorted(army), sorted(again));
        // A further SELECT reshuffles only the weapons; the flag and the trap keep their cells.
        assertFalse("select shuffles again", army.equals(again));
        assertEquals(5, type(g, 3, 5));
        assertEquals(4, type(g, 4, 5));
        // SOFT_LEFT accepts the layout, and seat 1 takes over. Red's fourteen discs still read
        // type 0 because red has not laid out.
        press(SOFT_LEFT);
        assertTrue("accept hands over", waitPhase(g, HANDOVER));
        assertEquals(1, seat(g));
        assertEquals("red not laid out yet", "00000000000000", army(g, 1));
        press(SELECT);
        assertTrue(waitPhase(g, LAYOUT));
        layOut();
        assertTrue(waitPhase(g, HANDOVER));
        press(SELECT);
        assertTrue("play starts with blue", waitPhase(g, MOVE));
        assertEquals(0, seat(g));
        // Red's layout must leave blue's laid-out army exactly as it was after the reshuffle.
        assertEquals(again, army(g, 0));
        assertEquals("11112222333345", sorted(army(g, 1)));
    }

    @Test
    public void cursorWrapsSelectShowsTheDirectionsAndAStepMovesTheDisc() throws Exception {
        // In a fresh two-player game the cursor stays on (4,5), where blue placed its trap.
        GameScreen2 g = twoPlayerGame();
        Selector cursor = (Selector) get(g, "selector");
        assertTrue("where blue left it", cursor.position.equals(new Point(4, 5)));
        // Rows run 0 to 5, so DOWN from 5 wraps to 0. The two UPs then go 0 → 5 → 4, onto blue's
        // front row.
        press(DOWN);
        assertEquals("wraps to the top row", 0, cursor.position.y);
        press(UP);
        press(UP);
        assertEquals(4, cursor.position.y);
        Disc disc = cell(g, 4, 4);
        press(SELECT);
        // After SELECT the selector's phase 2 shows the free directions. Only index 2 is 1, and
        // LEFT onto blue's own disc at (3,4) is refused, so the phase stays 2.
        assertEquals("directions shown", 2, cursor.phase);
        assertEquals("up is free", "[-1, -1, 1, -1]", Arrays.toString(cursor.moves));
        press(LEFT);
        assertEquals("no step onto an own disc", 2, cursor.phase);
        press(UP);
        assertTrue(waitPhase(g, HANDOVER));
        // During the handover the stepping disc is hidden on the cell it left. After SELECT it is
        // found one row up and (4,4) is empty.
        assertEquals("the disc is not drawn on the cell it left", Boolean.FALSE, get(disc, "visible"));
        press(SELECT);
        assertTrue(waitPhase(g, MOVE));
        assertEquals(1, seat(g));
        assertNull(cell(g, 4, 4));
        assertTrue("one step up", disc == cell(g, 4, 3));
    }

    @Test
    public void encounterIsFoughtWithItsAnimationAndWonByTheStrongerWeapon() throws Exception {
        GameScreen2 g = twoPlayerGame();
        // Scans blue's front row 4 against red's front row 1 for a column with different types.
        // Both armies keep flag and trap on their back rows, so the rows compared hold only
        // weapons and never tie through a trap or flag.
        int x = 0;
        while (x < 7 && type(g, x, 4) == type(g, x, 1)) {
            x++;
        }
        assertTrue("a column without a tie", x < 7);
        Disc blue = cell(g, x, 4), red = cell(g, x, 1);
        boolean blueWins = beats(blue.getType(), red.getType());
        // Blue steps (x,4)→(x,3); red presses UP on its turned board, which moves (x,1)→(x,2);
        // blue then steps onto (x,2), and the encounter puts the game in EVAL at once.
        step(g, x, 4, UP);
        handOver(g);
        step(g, x, 1, UP);
        handOver(g);
        step(g, x, 3, UP);
        assertEquals(EVAL, phase(g));
        Stage fight = waitFightAnimation(g);
        Disc winner = blueWins ? blue : red;
        // Compares one pixel of the fight sprite's current frame with the painted screen at the
        // board's middle, showing that the animation is drawn there.
        assertEquals("the animation is drawn", pixel(fight.getSprite()), screenPixel(g));
        assertTrue(waitPhase(g, HANDOVER));
        press(SELECT);
        assertTrue(waitPhase(g, MOVE));
        assertNull(cell(g, x, 3));
        // (x,3) empties either way: a winning blue disc moves into (x,2), while a winning red disc
        // stays there.
        assertTrue(blueWins ? blue == cell(g, x, 2) : red == cell(g, x, 2));
        assertFalse("the winner is revealed", winner.isResting());
    }

    @Test
    public void handoverCoversTheBoardReplaysTheLastEncounterAndTurnsTheBoard() throws Exception {
        GameScreen2 g = twoPlayerGame();
        // Blue's own view shows flag and weapon differently; once the handover covers the board,
        // cellPixels of both cells come out equal.
        assertFalse("blue sees its flag and its weapons", Arrays.equals(cellPixels(g, 3, 5), cellPixels(g, 5, 5)));
        step(g, 4, 4, UP);
        assertTrue(waitPhase(g, HANDOVER));
        assertTrue("covered: all look alike", Arrays.equals(cellPixels(g, 3, 5), cellPixels(g, 5, 5)));
        // LEFT and SOFT_LEFT are ignored during the handover; only SELECT moves on, into ANIM,
        // replaying blue's step from (4,4) for red.
        press(LEFT);
        press(SOFT_LEFT);
        assertEquals("waits for select", HANDOVER, phase(g));
        Board board = (Board) get(g, "board");
        assertTrue("turned for red", board.flipped);
        press(SELECT);
        assertEquals(ANIM, phase(g));
        Stage replay = (Stage) get(g, "currentMove");
        assertTrue("blue's step is replayed", replay.getFirstUnit().getPosition().equals(new Point(4, 4)));
        assertTrue(waitPhase(g, MOVE));
        assertEquals(1, seat(g));
        // Red's UP on the turned board moves (0,1) down to (0,2) in board coordinates, where blue
        // later finds red's disc after the board turns back.
        step(g, 0, 1, UP);
        assertTrue(waitPhase(g, HANDOVER));
        press(SELECT);
        assertTrue(waitPhase(g, MOVE));
        assertFalse("turned back for blue", board.flipped);
        assertNotNull(cell(g, 0, 2));
    }

    @Test
    public void turnTimerRunsDownAndOnTimeOutPassesTheTurn() throws Exception {
        Settings.getInstance().setTimerEnabled(true);
        GameScreen2 g = twoPlayerGame();
        // The turn timer runs from the start of blue's move, and 300 ms in it still shows 15
        // seconds.
        Stopwatch timer = (Stopwatch) get(g, "turnTimer");
        assertTrue(timer.running);
        Thread.sleep(300);
        assertEquals("15 s on the bar", 15, timer.secondsLeft);
        // Moving startedAt 11000 ms back makes 11 seconds count as elapsed, so 15 - 11 = 4 seconds
        // show. The next 4000 ms bring it to 0, which times the turn out.
        timer.startedAt -= 11000;
        Thread.sleep(300);
        assertEquals("the bar runs down", 4, timer.secondsLeft);
        assertEquals("ticks from the fifth last second", 4, timer.lastSecondShown);
        String board = army(g, 0) + army(g, 1);
        timer.startedAt -= 4000;
        assertTrue("time-out hands over", waitPhase(g, HANDOVER));
        assertEquals(1, seat(g));
        press(SELECT);
        assertTrue(waitPhase(g, MOVE));
        assertEquals("red's turn, blue lost its move", 1, seat(g));
        // The timed-out turn changes no disc: both armies read as before, and red gets a fresh
        // timer of at least 14 seconds.
        assertEquals(board, army(g, 0) + army(g, 1));
        assertTrue("red's own 15 s", timer.running && timer.secondsLeft >= 14);
    }

    @Test
    public void resultCountsTheWinAndTheLeftSoftKeyStartsARematch() throws Exception {
        GameScreen2 g = computerGame();
        // Level 0's counters: total[0] counts wins and total[1] counts losses. timed and locked
        // are compared to show that they stay unchanged with both options off.
        CounterStore.Counts easy = CounterStore.getInstance().getCounters(0);
        int wins = easy.total[0], timed = easy.timed[0], locked = easy.locked[0];
        arrange(g, "r4 .  .  r5 .  .  r1",
                   ".  .  .  b1 .  .  .",
                   ".  .  .  .  .  .  .",
                   ".  .  .  .  .  .  .",
                   ".  .  .  .  .  .  .",
                   "b4 .  .  b5 .  .  b2");
        // Blue's rock at (3,1) steps onto red's flag at (3,0). The board is not turned for blue,
        // so ty - y = -1 gives UP.
        step(g, 3, 1, 3, 0);
        assertTrue("taking the flag wins", waitPhase(g, RESULT));
        assertEquals(Arrays.toString(wrap(g, 69)), Arrays.toString((String[]) get(g, "resultLines")));
        assertEquals("a win at level 0", wins + 1, easy.total[0]);
        assertEquals("timer off", timed, easy.timed[0]);
        assertEquals("lock rule off", locked, easy.locked[0]);
        press(SOFT_LEFT);
        // SOFT_LEFT starts a rematch: a new layout with winnerSeat back at -1 and blue's discs at
        // type 0, while the win stays counted once.
        assertTrue("rematch", waitPhase(g, LAYOUT, true));
        assertEquals(-1, ((Integer) get(g, "winnerSeat")).intValue());
        assertEquals("a new army", "00000000000000", army(g, 0));
        assertEquals("counted once", wins + 1, easy.total[0]);
    }

    @Test
    public void leavingOrHidingKeepsTheGameAndItResumesAlsoAfterARestart() throws Exception {
        GameScreen2 g = twoPlayerGame();
        step(g, 4, 4, UP);
        handOver(g);
        String board = army(g, 0) + army(g, 1);
        // SOFT_RIGHT leaves for the in-game menu (page 16), keeping the game; SELECT there brings
        // it back in READY, and SELECT resumes red's move on the same board.
        press(SOFT_RIGHT);
        assertTrue("in-game menu", Player.waitPage(16));
        assertTrue(GameState.getInstance().hasSave);
        Player.press(SELECT);
        g = game();
        assertEquals("resume prompt", READY, phase(g));
        press(SELECT);
        assertTrue(waitPhase(g, MOVE));
        assertEquals("red to move", 1, seat(g));
        assertEquals(board, army(g, 0) + army(g, 1));

        // hiding the program (the host's pauseApp) keeps the game too
        int moved = type(g, 0, 1);
        String blue = army(g, 0);
        step(g, 0, 1, UP);
        assertTrue(waitPhase(g, HANDOVER));
        // hasSave is cleared first so that only the host's pauseApp can set it again, by writing
        // the game into record 1 of the RPS store.
        GameState.getInstance().hasSave = false;
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        host.pauseApp();
        RecordStore store = RecordStore.openRecordStore("RPS", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Per the messages, byte 110 flags the kept game after the settings and counts, and byte
        // 111 holds the phase ANIM, since the game continues with the replay.
        assertEquals("kept game after the settings and counts", 1, record[110]);
        assertEquals("it goes on with blue's replay", ANIM, record[111]);
        host.startApp();
        assertTrue("resume offered", Player.waitPage(16));

        // a new start reads the kept game from the record store
        GameController.stop();
        // Emptying the in-memory pieces and setting RESULT means the resumed board can only come
        // from the record store.
        GameState.getInstance().pieces = new Vector();
        GameState.getInstance().phase = RESULT;
        startAgain();
        // DOWN then SELECT on the main menu reaches page 2, the game in progress; the replay of
        // red's step must restore red's disc on (0,2), (0,1) empty, and blue's army unchanged.
        Player.press(DOWN);
        Player.press(SELECT);
        assertTrue("game in progress", Player.waitPage(2));
        Player.press(SELECT);
        g = game();
        assertEquals(READY, phase(g));
        press(SELECT);
        assertEquals("red's step replayed", ANIM, phase(g));
        assertTrue(waitPhase(g, MOVE));
        assertEquals(0, seat(g));
        assertFalse("turned for blue", ((Board) get(g, "board")).flipped);
        assertEquals("red's disc stepped", moved, type(g, 0, 2));
        assertNull(cell(g, 0, 1));
        assertEquals(blue, army(g, 0));
    }

    @Test
    public void firstGameAgainstTheComputerShowsTheTutorialPrompts() throws Exception {
        Settings.getInstance().setTutorialEnabled(true);
        GameScreen2 g = startComputerGame();
        // Starting a computer game clears the tutorial option at once, so the prompts show only in
        // the first such game.
        assertFalse("only the first game", Settings.getInstance().isTutorialEnabled());
        // Prompt codes are language line numbers: 83, 77 and 78 each end with SELECT. Two more
        // SELECTs lead to 79 after the flag, then SELECT, RIGHT and SELECT give 80 after the trap.
        // Accepting leads to 81 before the first move, and after that the prompts end with code 0.
        assertEquals(83, prompt(g));
        press(SELECT);
        assertEquals(77, prompt(g));
        press(SELECT);
        assertEquals(78, prompt(g));
        press(SELECT);
        press(SELECT);
        assertEquals("after the flag", 79, prompt(g));
        press(SELECT);
        press(RIGHT);
        press(SELECT);
        assertEquals("after the trap", 80, prompt(g));
        press(SELECT);
        press(SOFT_LEFT);
        assertTrue(waitPhase(g, MOVE, true));
        assertEquals("before the first move", 81, prompt(g));
        press(SELECT);
        assertFalse("prompts end", GameState.getInstance().tutorialRunning);
        assertEquals(0, prompt(g));

        // A long prompt keeps the info bar within its height; a shorter one after scrolling
        // shows from its first line.
        TextBox bar = (TextBox) get(g, "infoBar");
        String tip = LanguageStrings.getInstance().getSelected().getLine(81);
        // Four copies of a long prompt must still fit the bar's maxHeight. After two scrolls,
        // setting short text must reset scrollOffset to 0, and drawBox then paints into an
        // off-screen image.
        bar.setText(tip + " " + tip + " " + tip + " " + tip);
        assertTrue("taller than " + get(bar, "maxHeight"), bar.boxHeight <= ((Integer) get(bar, "maxHeight")).intValue());
        bar.scrollDown();
        bar.scrollDown();
        bar.setText("OK");
        assertEquals(0, bar.scrollOffset);
        bar.drawBox(Image.createImage(g.getWidth(), g.getHeight()).getGraphics());
        // The letter that does not fit starts the next line, also in the last word.
        TextRenderer text = (TextRenderer) get(g, "resultText");
        // A width one pixel short of the whole text forces a break: "Rock Paper" breaks between
        // the words, and the last word "Scissors" breaks before its last letter.
        assertEquals("[Rock, Paper]", Arrays.toString(text.wrap("Rock Paper", text.measureWidth("Rock Paper") - 1)));
        assertEquals("[Scissor, s]", Arrays.toString(text.wrap("Scissors", text.measureWidth("Scissors") - 1)));
    }

    @Test
    public void demoMatchEndsAfterTenTurnsAndTheMenuShowsTheDemoPage() throws Exception {
        Settings.getInstance().setTimerEnabled(true);
        GameScreen2 g = twoPlayerGame();
        press(SOFT_RIGHT);
        // Leaving once and coming back makes hasSave true, so the later asserts show that ending
        // the match drops the kept game.
        assertTrue("kept once", Player.waitPage(16) && GameState.getInstance().hasSave);
        Player.press(SELECT);
        g = game();
        press(SELECT);
        assertTrue(waitPhase(g, MOVE));
        Stopwatch timer = (Stopwatch) get(g, "turnTimer");
        // Each pass moves the timer start 16 s back, more than the 15 s turn, so the turn times
        // out and hands over; eight such turns run here before idleTicks is read.
        for (int turn = 2; turn < 10; turn++) {
            timer.startedAt -= 16000;
            assertTrue("turn " + turn, waitPhase(g, HANDOVER));
            press(SELECT);
            assertTrue(waitPhase(g, MOVE));
        }
        // idleTicks is static, so get is given the class itself.
        assertEquals("ten turns", 10, ((Integer) get(GameScreen2.class, "idleTicks")).intValue());
        timer.startedAt -= 16000;
        assertTrue(waitPhase(g, HANDOVER));
        press(SELECT);
        // One more timed-out turn ends the match: the demo page 37 shows, gameOver is set and the
        // match is not kept.
        assertTrue("demo page", Player.waitPage(37));
        assertTrue(MenuScreen.gameOver);
        assertFalse("an ended match is not kept", GameState.getInstance().hasSave);

        // nor after a restart
        GameController.stop();
        // hasSave is forced true before the restart; the new start must clear it, since the stored
        // match had ended.
        GameState.getInstance().hasSave = true;
        startAgain();
        assertFalse("not offered", GameState.getInstance().hasSave);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void rockBeatsScissorsPaperBeatsRockScissorsBeatPaperAndEqualsTie() {
        // The disc images are loaded into Disc's static fields before any Disc is built here,
        // outside a running game.
        Disc.discImage = MicroResourceManager.getImage("warriors.png");
        Disc.weaponImage = MicroResourceManager.getImage("weapons.png");
        for (byte a = 1; a <= 5; a++) {
            for (byte b = 1; b <= 5; b++) {
                // Expected result: 0 if either side is a trap (4) or flag (5), or both types are
                // equal; otherwise 1 if the first side wins and 2 if it loses. For example, 1
                // against 3 gives 1, 3 against 1 gives 2, and 4 against 2 gives 0.
                int expected = a > 3 || b > 3 || a == b ? 0 : beats(a, b) ? 1 : 2;
                assertEquals(a + " against " + b, expected,
                        GameScreen2.resolveFight(new Disc((byte) 0, a), new Disc((byte) 1, b)));
            }
        }
    }

    @Test
    public void tieMakesBothChooseAgainAndThePairFightsAgain() throws Exception {
        GameScreen2 g = twoPlayerGame();
        arrange(g, "r5 r4 r1 .  r2 r3 .",
                   ".  .  .  .  .  .  .",
                   ".  .  .  r1 .  .  .",
                   ".  .  .  b1 .  .  .",
                   ".  .  .  .  .  .  .",
                   "b5 b4 b1 .  b2 b3 .");
        // Blue's rock on (3,3) steps onto red's rock on (3,2), an equal pair, so the phase becomes
        // TIE and blue chooses first.
        step(g, 3, 3, UP);
        assertTrue("a tie", waitPhase(g, TIE));
        assertEquals("blue chooses first", 0, seat(g));
        // From rock, LEFT then SELECT makes blue's disc paper (2) in its own cell; for red, RIGHT
        // then SELECT makes scissors (3).
        press(LEFT);
        press(SELECT);
        assertEquals("paper", 2, type(g, 3, 3));
        handOver(g);
        assertEquals("then red", TIE, phase(g));
        assertEquals(1, seat(g));
        press(RIGHT);
        press(SELECT);
        assertEquals("scissors", 3, type(g, 3, 2));
        assertTrue(waitPhase(g, HANDOVER));
        press(SELECT);
        // After red's choice and the handover, the pair fights again: scissors beat paper, so
        // (3,3) empties, and red's scissors stay on (3,2) with red to move.
        assertTrue("fought again", waitPhase(g, EVAL));
        handOver(g);
        assertEquals("red's turn after blue's fight", 1, seat(g));
        assertNull("scissors beat paper", cell(g, 3, 3));
        assertEquals(3, type(g, 3, 2));
    }

    @Test
    public void discSteppingOnTheTrapIsLostAndTheTrapRevealed() throws Exception {
        GameScreen2 g = twoPlayerGame();
        arrange(g, "r5 r4 r1 .  r2 r3 .",
                   ".  b1 .  .  .  .  .",
                   ".  .  .  .  .  .  .",
                   ".  .  .  .  .  .  .",
                   ".  .  .  .  .  .  .",
                   "b5 b4 b1 .  b2 b3 .");
        Disc trap = cell(g, 1, 0);
        // Blue's rock on (1,1) steps onto red's trap on (1,0). The rock is lost, the trap stays
        // and is revealed, and blue's six arranged discs drop to five.
        step(g, 1, 1, UP);
        handOver(g);
        assertNull("the disc is lost", cell(g, 1, 1));
        assertTrue("the trap stays", trap == cell(g, 1, 0));
        assertFalse("and is revealed", trap.isResting());
        assertEquals(5, ((Board) get(g, "board")).findByOwner((byte) 0).size());
    }

    @Test
    public void sideLeftWithoutAMovableDiscLosesAndTheLossIsCounted() throws Exception {
        GameScreen2 g = computerGame();
        CounterStore.Counts easy = CounterStore.getInstance().getCounters(0);
        int losses = easy.total[1];
        // Blue's paper on (6,5) is boxed in by the board's edges, blue's flag on (5,5) and blue's
        // rock on (6,4). The rock steps onto red's trap on (6,3) and is lost, which frees (6,4).
        arrange(g, "r1 .  .  r5 .  .  .",
                   ".  .  .  .  .  .  .",
                   ".  .  .  .  .  .  .",
                   ".  .  .  .  .  .  r4",
                   ".  .  .  .  .  .  b1",
                   "b4 .  .  .  .  b5 b2");
        step(g, 6, 4, 6, 3);
        assertTrue("the rock's cell frees the boxed-in paper", waitPhase(g, MOVE, true));
        assertNull(cell(g, 6, 4));
        loseTheLastWeapon(g);
        assertEquals(Arrays.toString(wrap(g, 72)), Arrays.toString((String[]) get(g, "resultLines")));
        assertEquals("a loss at level 0", losses + 1, easy.total[1]);
        // SOFT_RIGHT on the result leaves to the main menu without keeping the decided game.
        press(SOFT_RIGHT);
        assertTrue("leaves to the main menu", Player.waitPage(1));
        assertFalse("a decided game is not kept", GameState.getInstance().hasSave);
    }

    @Test
    public void rematchKeepsTheHumansSeatAfterALossAndTheWinnersColourBegins() throws Exception {
        GameScreen2 g = computerGame();
        // Finds the human's seat by kind 0; after a loss and a rematch the same seat must still be
        // human.
        int human = ((Seat[]) get(g, "seats"))[0].kind == 0 ? 0 : 1;
        loseTheLastWeapon(g);
        press(SOFT_LEFT);
        assertTrue("rematch", waitPhase(g, LAYOUT, true));
        assertEquals("the human's seat", 0, ((Seat[]) get(g, "seats"))[human].kind);

        // Calling mainMenu directly resets the shared state between the two halves of this test,
        // as before a test.
        mainMenu();
        g = twoPlayerGame();
        arrange(g, "r4 .  .  r5 .  .  .",
                   ".  .  .  .  .  .  .",
                   ".  .  .  .  .  .  .",
                   ".  .  .  .  .  .  .",
                   ".  .  .  r1 .  .  b1",
                   "b4 .  .  b5 .  .  .");
        step(g, 6, 4, 6, 3);
        handOver(g);
        // Red moves on the turned board, so sign is -1: ty - y = 1, times -1, is negative, which
        // gives UP. Red's rock on (3,4) takes blue's flag on (3,5).
        step(g, 3, 4, 3, 5);
        assertTrue("red takes blue's flag", waitPhase(g, RESULT));
        press(SOFT_LEFT);
        assertTrue("rematch", waitPhase(g, LAYOUT));
        // After the rematch, seat 0 holds colour 1, red, the winner.
        assertEquals("red, the winner, has the first seat", 1, ((Seat[]) get(g, "seats"))[0].colour);
    }

    // ------------------------------------------------------------------ helpers

    /** A later start of the program (no language list), the sound question answered, up to the main menu. */
    private static void startAgain() throws Exception {
        // The records kept from earlier starts mean no language list comes up this time; only the
        // sound question is answered.
        Player.start();
        skipSplash();
        assertTrue("sound question", Player.waitPage(6));
        Player.press(SOFT_RIGHT);
        assertTrue(Player.waitPage(1));
    }

    /** The human's last weapon steps onto the computer's trap: flag and trap alone lose. */
    private static void loseTheLastWeapon(GameScreen2 g) throws Exception {
        // Needs a computer game with the human to move. Blue's paper on (6,4) is boxed by the
        // edges, red's trap above it and blue's flag on (5,5), so the only step is onto the trap.
        arrange(g, "r1 .  .  r5 .  .  .",
                   ".  .  .  .  .  .  .",
                   ".  .  .  .  .  .  .",
                   ".  .  .  .  .  .  r4",
                   ".  .  .  .  .  .  b2",
                   "b4 .  .  .  .  b5 .");
        step(g, 6, 4, 6, 3);
        assertTrue("flag and trap alone lose", waitPhase(g, RESULT));
    }

    /** A key shortens each splash image, as it does for a user. */
    private static void skipSplash() throws Exception {
        // Presses SELECT every 100 ms, for up to 10 s, whenever a canvas exists and is not
        // loading, until the current screen is the menu.
        for (int i = 0; i < 100 && !(GameController.getCurrentScreen() instanceof MenuScreen); i++) {
            GameCanvas canvas = Player.canvas();
            if (canvas != null && !Player.loading(canvas)) {
                canvas.keyPressed(SELECT);
                canvas.keyReleased(SELECT);
            }
            Thread.sleep(100);
        }
    }

    /** Presses keys on the canvas as the phone does and waits until the game has taken them. */
    private static void press(int... keys) throws Exception {
        // Presses and releases each key in turn, then waits up to one second for the canvas's
        // pendingKeys queue to empty; the extra 20 ms gives the game time after the last key
        // leaves the queue.
        GameCanvas canvas = Player.canvas();
        Vector queue = (Vector) get(canvas, "pendingKeys");
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            canvas.keyReleased(keys[i]);
        }
        for (int i = 0; i < 100 && !queue.isEmpty(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(20);
    }

    private static GameScreen2 startTwoPlayers() throws Exception {
        // On the main menu DOWN then SELECT reaches the setup page 4, and SOFT_LEFT starts the
        // two-player game in LAYOUT.
        Player.press(DOWN);
        Player.press(SELECT);
        assertTrue("setup page", Player.waitPage(4));
        Player.press(SOFT_LEFT);
        GameScreen2 g = game();
        assertTrue(waitPhase(g, LAYOUT));
        return g;
    }

    /** Both sides lay out, flags at (3,5) and (3,0), traps at (4,5) and (2,0); blue is to move. */
    private static GameScreen2 twoPlayerGame() throws Exception {
        // Blue lays out and hands over, then red does the same; the layOut keys give the flags and
        // traps named above, and the game returns to blue.
        GameScreen2 g = startTwoPlayers();
        layOut();
        handOver(g);
        layOut();
        handOver(g);
        assertEquals(0, seat(g));
        return g;
    }

    private static GameScreen2 startComputerGame() throws Exception {
        // The first menu item leads to the difficulty page, where the first level is level 0; the
        // setup's SOFT_LEFT starts the game.
        Player.press(SELECT);
        assertTrue("difficulty page", Player.waitPage(3));
        Player.press(SELECT);
        assertTrue("setup page", Player.waitPage(4));
        Player.press(SOFT_LEFT);
        GameScreen2 g = game();
        assertTrue("human lays out", waitPhase(g, LAYOUT, true));
        return g;
    }

    /** Against the computer at level 0, the human laid out and to move. */
    private static GameScreen2 computerGame() throws Exception {
        GameScreen2 g = startComputerGame();
        layOut();
        // Waits for MOVE on a human seat, not just any MOVE, so the computer's turn is never
        // mistaken for the human's.
        assertTrue(waitPhase(g, MOVE, true));
        return g;
    }

    /** Flag at the cursor, trap one cell to the right on the screen, the rest as shuffled. */
    private static void layOut() throws Exception {
        // All four keys go through one press call, so it waits for the queue only once.
        press(SELECT, RIGHT, SELECT, SOFT_LEFT);
    }

    private static void handOver(GameScreen2 g) throws Exception {
        assertTrue("handover", waitPhase(g, HANDOVER));
        press(SELECT);
        // After SELECT, keeps hurrying the stages every 50 ms, for up to 10 s, while the replay or
        // fight runs, so the next phase starts soon.
        for (int i = 0; i < 200 && (phase(g) == HANDOVER || phase(g) == ANIM || phase(g) == EVAL); i++) {
            hurry(g);
            Thread.sleep(50);
        }
    }

    /** Waits for a phase (of a human seat if asked), up to 10 s, cutting the stages' waits short. */
    private static boolean waitPhase(GameScreen2 g, int phase, boolean human) throws Exception {
        // Polls every 50 ms, up to 200 times. Asked for a human seat, it also needs that seat to
        // be human and then waits another 100 ms before returning.
        for (int i = 0; i < 200; i++) {
            if (phase(g) == phase && (!human || human(g))) {
                Thread.sleep(human ? 100 : 0);
                return true;
            }
            hurry(g);
            Thread.sleep(50);
        }
        return false;
    }

    private static boolean waitPhase(GameScreen2 g, int phase) throws Exception {
        return waitPhase(g, phase, false);
    }

    private static void hurry(GameScreen2 g) throws Exception {
        Stage stage = (Stage) get(g, "currentMove");
        // Brings a running stage forward: waited to at least 2000, the moving disc's animTime to
        // at least 900, and a phaseStart set within the last 2 s moved 2 s back. A phaseStart of 0
        // is left alone.
        if (stage != null) {
            if (((Number) get(stage, "waited")).longValue() < 2000) {
                set(stage, "waited", new Long(2000));
            }
            Disc moving = stage.getFirstUnit();
            if (((Number) get(moving, "animTime")).intValue() < 900) {
                set(moving, "animTime", new Integer(900));
            }
            long start = ((Number) get(stage, "phaseStart")).longValue();
            if (start != 0 && start > System.currentTimeMillis() - 2000) {
                set(stage, "phaseStart", new Long(start - 2000));
            }
        }
    }

    /** Cuts the fight's first wait short and waits until it shows its animation. */
    private static Stage waitFightAnimation(GameScreen2 g) throws Exception {
        for (int i = 0; i < 100; i++) {
            Stage s = (Stage) get(g, "currentMove");
            // Returns the stage once it is of type 0 and in phase 1. Each poll pushes waited to
            // 2000, and after 100 polls of 50 ms it fails.
            if (s != null && s.getType() == 0 && s.getPhase() == 1) {
                return s;
            }
            if (s != null) {
                set(s, "waited", new Long(2000));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no fight animation");
    }

    private static GameScreen2 game() throws Exception {
        assertTrue("game screen", Player.waitScreen(GameScreen2.class));
        return (GameScreen2) GameController.getCurrentScreen();
    }

    private static int phase(GameScreen2 g) throws Exception {
        // Number covers whichever integer type the private field uses.
        return ((Number) get(g, "state")).intValue();
    }

    private static int seat(GameScreen2 g) throws Exception {
        return ((Number) get(g, "currentSeat")).intValue();
    }

    private static int prompt(GameScreen2 g) throws Exception {
        return ((Number) get(g, "promptCode")).intValue();
    }

    private static boolean human(GameScreen2 g) throws Exception {
        Seat[] seats = (Seat[]) get(g, "seats");
        // kind 0 marks a human seat, as the tests use it.
        return seats[seat(g)].kind == 0;
    }

    private static Disc cell(GameScreen2 g, int x, int y) throws Exception {
        return ((Board) get(g, "board")).getCell(x, y);
    }

    private static int type(GameScreen2 g, int x, int y) throws Exception {
        Disc d = cell(g, x, y);
        // An empty cell reads as -1, and also compares unequal to any disc type.
        return d == null ? -1 : d.getType();
    }

    /** The types of one colour's discs, row by row. */
    private static String army(GameScreen2 g, int colour) throws Exception {
        // Concatenates the type digits in findByOwner's order; for a full army that is 14 digits,
        // one per disc.
        Vector discs = ((Board) get(g, "board")).findByOwner((byte) colour);
        String s = "";
        for (int i = 0; i < discs.size(); i++) {
            s += ((Disc) discs.elementAt(i)).getType();
        }
        return s;
    }

    private static String sorted(String s) {
        char[] c = s.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    /**
     * 1 beats 3, 2 beats 1 and 3 beats 2; any pair with a 4 or 5 gives false.
     */
    static boolean beats(int a, int b) {
        return a == 1 && b == 3 || a == 2 && b == 1 || a == 3 && b == 2;
    }

    /** Moves the cursor with the arrow keys to a cell, picks the disc there and presses a direction key. */
    private static void step(GameScreen2 g, int x, int y, int key) throws Exception {
        Selector cursor = (Selector) get(g, "selector");
        // On a turned board the screen directions are reversed, so sign -1 flips every key. For
        // example, with the cursor on (4,5), not turned, and the target (4,4): dx is 0 and dy is
        // -1, so the keys are LEFT, RIGHT, UP, SELECT and the direction key, 4 + 1 entries.
        int sign = cursor.flipped ? -1 : 1, dx = x - cursor.position.x, dy = y - cursor.position.y, n = 2;
        int[] keys = new int[4 + Math.abs(dx) + Math.abs(dy)];
        keys[0] = LEFT; // and back, so the cursor looks at the cell again
        keys[1] = RIGHT;
        for (int i = Math.abs(dx); i > 0; i--) {
            keys[n++] = dx * sign > 0 ? RIGHT : LEFT;
        }
        for (int i = Math.abs(dy); i > 0; i--) {
            keys[n++] = dy * sign > 0 ? DOWN : UP;
        }
        keys[n++] = SELECT;
        keys[n] = key;
        press(keys);
    }

    /** Picks the disc on (x, y) and steps it to the neighbouring cell (tx, ty), as seen on the screen. */
    private static void step(GameScreen2 g, int x, int y, int tx, int ty) throws Exception {
        int sign = ((Selector) get(g, "selector")).flipped ? -1 : 1;
        // Only one of tx and ty differs from x and y. The difference times sign picks the screen
        // key, so on a turned board a step to a larger y is UP.
        int key = tx != x ? ((tx - x) * sign > 0 ? RIGHT : LEFT) : ((ty - y) * sign > 0 ? DOWN : UP);
        step(g, x, y, key);
    }

    /**
     * Sets up the board: rows from the top (row 0, red's back row), each cell "." or side (b blue,
     * r red) and type (1 rock, 2 paper, 3 scissors, 4 trap, 5 flag). Only for rule tests, while a
     * human is to move.
     */
    private static void arrange(GameScreen2 g, String... rows) throws Exception {
        Board board = (Board) get(g, "board");
        Seat[] seats = (Seat[]) get(g, "seats");
        // Needs six rows of seven space-separated tokens; split on runs of spaces allows the
        // aligned columns. Every cell is cleared first, so only the discs listed remain.
        for (int y = 0; y < 6; y++) {
            String[] cells = rows[y].trim().split(" +");
            for (int x = 0; x < 7; x++) {
                board.remove(new Point(x, y));
                if (!cells[x].equals(".")) {
                    byte owner = (byte) (cells[x].charAt(0) == 'b' ? 0 : 1);
                    Disc d = new Disc(owner, (byte) (cells[x].charAt(1) - '0'));
                    // Discs not of seat 0's colour start face down. On a turned board each new
                    // disc is flipped once to match the discs already placed.
                    d.setFacingDown(owner != seats[0].colour);
                    if (board.flipped) {
                        d.toggleFlip();
                    }
                    board.place(d, new Point(x, y));
                }
            }
        }
    }

    private static String[] wrap(GameScreen2 g, int line) throws Exception {
        TextRenderer text = (TextRenderer) get(g, "resultText");
        // Wraps the language line to the screen width less 10, the same width the result lines are
        // asserted against.
        return text.wrap(LanguageStrings.getInstance().getSelected().getLine(line), g.getWidth() - 10);
    }

    /** The sprite's pixel at the bottom middle of its current frame. */
    private static int pixel(SpriteAnimation sprite) throws Exception {
        Image image = (Image) get(sprite, "image");
        int[] rgb = new int[1];
        int row = ((Integer) get(sprite, "row")).intValue();
        // x is the middle column of the current frame in the sheet, y the last row of the sprite's
        // strip; the mask drops the alpha byte so the value compares with a painted pixel.
        image.getRGB(rgb, 0, 1, sprite.frame * sprite.frameWidth + sprite.frameWidth / 2,
                row * sprite.frameHeight + sprite.frameHeight - 1, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static int[] paintScreen(GameScreen2 g) {
        Image image = Image.createImage(g.getWidth(), g.getHeight());
        // Paints the whole screen into an off-screen image and reads it back row by row.
        g.paint(image.getGraphics());
        int[] rgb = new int[g.getWidth() * g.getHeight()];
        image.getRGB(rgb, 0, g.getWidth(), 0, 0, g.getWidth(), g.getHeight());
        return rgb;
    }

    /** The painted pixel just above the middle of the board, where a fight is drawn. */
    private static int screenPixel(GameScreen2 g) throws Exception {
        // x is the middle of the seven columns and y the last pixel row of board row 2, just above
        // the middle of six rows.
        int x = ((Integer) get(g, "boardX")).intValue() + 7 * GameScreen2.cellSize / 2;
        int y = ((Integer) get(g, "boardY")).intValue() + 3 * GameScreen2.cellSize - 1;
        return paintScreen(g)[y * g.getWidth() + x] & 0xFFFFFF;
    }

    /** The painted pixels of a board cell. */
    private static int[] cellPixels(GameScreen2 g, int x, int y) throws Exception {
        // A turned board draws board cell (x,y) at screen cell (6-x,5-y); for example, (0,0) is
        // drawn at (6,5).
        if (((Board) get(g, "board")).flipped) {
            x = 6 - x;
            y = 5 - y;
        }
        int size = GameScreen2.cellSize;
        int left = ((Integer) get(g, "boardX")).intValue() + x * size;
        int top = ((Integer) get(g, "boardY")).intValue() + y * size;
        int[] screen = paintScreen(g);
        int[] cell = new int[size * size];
        for (int i = 0; i < size; i++) {
            // Copies size pixels from each of the cell's size rows into one array, so equal cells
            // give equal arrays.
            System.arraycopy(screen, (top + i) * g.getWidth() + left, cell, i * size, size);
        }
        return cell;
    }

    private static Field field(Object o, String name) throws Exception {
        // A Class argument names a static field of that class; setAccessible opens private fields.
        Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }
}
