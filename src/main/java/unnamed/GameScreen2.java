/*
 * Runs one match of a two-seat game on a 7 by 6 board, either hot-seat or against an AiPlayer.
 * loadStep builds resources in numbered steps, then restores the match saved in GameState or calls
 * setupNewGame. The byte field state is a phase machine: enterPhase sets a phase up, update
 * advances it each tick and keyPressed reads keys. The Selector, Stage and Stopwatch report back
 * through onSelectionMessage, onMoveMessage and onCancelMessage. Turns end in PHASE_HANDOVER,
 * which passes currentSeat to the other seat before entering nextPhase. paint and paintSoftKeys
 * draw from these fields, and saveState copies them into GameState.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameScreen {

    /**
     * Frame counts per row handed to the six unit SpriteAnimations (pieceFrames, steps 12 to 17)
     * and the three tie SpriteAnimations (tieFrames, steps 18 to 20). Both stay 1 in this class.
     */
    private int pieceFrames = 1;
    private int tieFrames = 1;
    /**
     * Layout values are static, so every instance shares them and they survive unload; loadStep
     * steps 1, 2, 6 and 7 set them. margin comes from the longer screen side in step 1: below 130
     * px it is 2, below 180 px it is 4, otherwise 6. A 176 by 208 screen therefore gets 6.
     */
    private static int margin;
    /**
     * Height of the top strip that holds the turn arrow and the timer bar, set in step 6. The
     * board area, the info box and the board's vertical centring are all measured below it.
     */
    private static int topBarHeight;
    /**
     * Pixel origin of the board's top-left cell, set in step 7. paint translates the Graphics by
     * it, so every cell is drawn at col * cellSize, row * cellSize.
     */
    private static int boardX;
    private static int boardY;
    /**
     * Side of one square in pixels, set in step 7. All board drawing in paint multiplies grid
     * coordinates by it, including the flipped trap marker and the selector arrows.
     */
    public static int cellSize;
    /**
     * Height of the bottom strip for the soft-key icons, set in step 2. The board, the info box
     * and the result text are all fitted into the height above it.
     */
    private static int commandBarHeight;
    private static int idleTicks = 0;

    // Phase constants
    private static final byte PHASE_INIT      = -1;
    /**
     * A turn runs PHASE_MOVE, then PHASE_EVAL for the chosen move, then PHASE_HANDOVER, which
     * enters nextPhase for the other seat. PHASE_ANIM replays a finished stage for the other
     * player in hot-seat play. PHASE_TIE collects new types after a tie, PHASE_RESULT shows the
     * outcome, and PHASE_READY waits after a restored save.
     */
    private static final byte PHASE_LAYOUT    = 0;
    private static final byte PHASE_MOVE      = 1;
    private static final byte PHASE_EVAL      = 2;
    private static final byte PHASE_ANIM      = 3;
    private static final byte PHASE_TIE       = 4;
    private static final byte PHASE_HANDOVER  = 5;
    private static final byte PHASE_RESULT    = 6;
    private static final byte PHASE_READY     = 7;

    // Sub-state constants
    private static final byte SUB_IDLE        = 0;
    /**
     * The same sub-state values mean different things per phase. In PHASE_LAYOUT, SUB_IDLE waits
     * for the flag cell, SUB_MOVING for the trap cell and SUB_CONFIRM for accepting the army,
     * while SUB_PAUSED and SUB_CHOOSING show tutorial text. In PHASE_MOVE, SUB_MOVING shows the
     * tutorial box. In PHASE_EVAL, SUB_IDLE builds the stage and SUB_MOVING plays it. In
     * PHASE_RESULT, SUB_MOVING shows message 73.
     */
    private static final byte SUB_MOVING      = 1;
    private static final byte SUB_CONFIRM     = 2;
    private static final byte SUB_PAUSED      = 3;
    private static final byte SUB_CHOOSING    = 4;

    /**
     * Both start at PHASE_INIT (-1), which no phase switch in update or keyPressed handles, until
     * loadStep's last step enters a phase.
     */
    private byte state = PHASE_INIT;
    private byte subState = PHASE_INIT;
    /**
     * The phase PHASE_HANDOVER enters when it ends, and the phase PHASE_READY resumes after a
     * restored save. saveState stores it in place of PHASE_HANDOVER, so a resumed game skips the
     * handover.
     */
    private byte nextPhase;
    /**
     * setupNewGame gives the first turn to seats[0], which lays out on rows 4 and 5; seats[1] uses
     * rows 0 and 1. A Seat's kind is 0 for a human and 1 for the computer, and only kind 1 seats
     * get an AiPlayer.
     */
    private Seat[] seats = new Seat[2];
    /**
     * Index into seats of the seat to act. During play only PHASE_HANDOVER changes it, by
     * (currentSeat + 1) % 2.
     */
    private int currentSeat = -1;
    /**
     * Set when a seat has kind 1. Many branches test aiOpponent == null for hot-seat play, where
     * the board flips each turn and moves are replayed to the other player.
     */
    private AiPlayer aiOpponent = null;
    /**
     * Index of the seat that won, or -1 while the game is undecided. setupNewGame reads it for a
     * rematch before resetting it, and saveState saves nothing while it is set.
     */
    private int winnerSeat;
    /**
     * Cursor over the board that a human seat steers. This screen is its listener, and its phase
     * is set to 0 for layout and 1 for moves before computeMoves runs.
     */
    private Selector selector;
    /**
     * Turn timer for a human seat, 15000 ms unless a saved remainder is restored. update counts it
     * down and, on expiry, sends a kind-0 message to its listener; paint draws it as a bar in the
     * top strip.
     */
    private Stopwatch turnTimer;
    /**
     * Turn indicator in the top strip. Its direction follows the current seat's colour, and when
     * its active flag goes false a PHASE_HANDOVER against the computer ends.
     */
    private Cursor arrow;
    private Board board;
    /**
     * Frame of promptIcons drawn at the bottom centre by paintSoftKeys; -1 draws none.
     */
    private byte promptIcon;
    /**
     * Cell of the moving disc and the cell it moves into. They are kept through PHASE_HANDOVER, so
     * PHASE_TIE can find both discs and a later PHASE_EVAL can fight them again.
     */
    private Point selectedCell;
    private Point targetCell;
    /**
     * The highlighted choice in PHASE_TIE, 0..2.
     */
    private byte choiceIndex;
    private int tieSeat;
    /**
     * Time of the previous update tick; the difference to the current tick is the delta given to
     * Stage.update.
     */
    private long lastTickTime;
    /**
     * End of the previous tick's pacing. update sleeps so that at least 100 ms pass between these
     * marks.
     */
    private long lastFrameTime;
    /**
     * Stage played in PHASE_EVAL or PHASE_ANIM. paint draws it, and onMoveMessage sets it to null
     * when the stage reports back.
     */
    private Stage currentMove;
    /**
     * A finished stage kept for a later step: the replay in PHASE_ANIM for the other hot-seat
     * player, or the tie that PHASE_TIE resolves. It is saved and restored with the game.
     */
    private Stage pendingMove;
    /**
     * Set by pause. update returns at once while it is true, and resume clears it.
     */
    private boolean paused;
    private boolean swapRule;
    private boolean mustContinue;
    /**
     * Cleared when a computer turn starts and when a game is set up or restored, so a request left
     * from before is not taken as the next move.
     */
    private boolean moveRequested;
    /**
     * Set by key 2048 or by the demo limit. update acts on it at the start of its next tick by
     * saving and showing screen 2.
     */
    private boolean exitRequested;
    /**
     * Number of the tutorial message in infoBar, or 0 for none. In SUB_PAUSED, keyPressed reads it
     * to choose the next tutorial step.
     */
    private int promptCode;
    /**
     * Scrollable text box drawn centred above the command strip. Each new text is preceded by
     * scrollOffset = 0, so the text opens at its top.
     */
    private TextBox infoBar;
    private TextRenderer textRenderer;
    /**
     * The same object as textRenderer (step 5), used under this name for the result screen.
     */
    private TextRenderer resultText;
    private SpriteAnimation commandIcons;
    private SpriteAnimation promptIcons;
    /**
     * Result message wrapped in PHASE_RESULT to the screen width less 10 px; paint draws one line
     * per element.
     */
    private String[] resultLines;
    private SpriteAnimation weaponIcons;
    /**
     * Top strip painted once in step 6. paint only blits it and draws the timer bar and arrow over
     * it.
     */
    private Image topBarImage;
    private Graphics topBarGraphics;
    /**
     * Text lines of the selected language, looked up by number with getLine.
     */
    private StringTable strings;

    /**
     * Sets only defaults. The board, seats and every resource come from loadStep, which must run
     * before update, paint or keyPressed, since those dereference them.
     */
    public GameScreen2() {
        aiOpponent = null;
        board = null;
        turnTimer = null;
        arrow = null;
        infoBar = null;
        selector = null;
        promptIcon = -1;
        selectedCell = new Point();
        targetCell = new Point();
        currentMove = null;
        pendingMove = null;
        paused = false;
        swapRule = false;
        commandIcons = null;
        promptIcons = null;
        weaponIcons = null;
        topBarImage = null;
        topBarGraphics = null;
        textRenderer = null;
        moveRequested = false;
        exitRequested = false;
        promptCode = 0;
    }

    // -------------------------------------------------------- //
    // Resource loading
    // -------------------------------------------------------- //

    public final void loadStep(int step) {
        // Later steps use earlier ones. Step 7 needs the bar heights from steps 2 and 6, step 8
        // needs the renderer from step 4, step 25 the image from step 11, and step 28 needs the
        // board, selector, arrow, info box and strings. Steps 10, 24 and 26 load nothing.
        switch (step) {
            case 1:
                strings = LanguageStrings.getInstance().getSelected();
                int max;
                if ((max = Math.max(getWidth(), getHeight())) < 130)
                    margin = 2;
                else if (max < 180)
                    margin = 4;
                else
                    margin = 6;
                // The board is created here, before the selector (step 27) and any AiPlayer (step
                // 28), both of which are handed this instance.
                board = new Board();
                break;
            case 2:
                // commandIcons has 5 frames in one row; paintSoftKeys picks frames 0 to 4 from the
                // soft-key labels.
                commandIcons = new SpriteAnimation(MicroResourceManager.getImage("commands.png"), 5, 1, null);
                // The command strip is one icon tall plus a margin above and below. For example, a
                // 10 px icon with margin 4 gives 18 px.
                commandBarHeight = commandIcons.frameHeight + (margin << 1);
                break;
            case 3:
                // promptIcons holds the 6 frames that promptIcon indexes, 0 to 5.
                promptIcons = new SpriteAnimation(MicroResourceManager.getImage("commandsC.png"), 6, 1, null);
                break;
            case 4:
                // One small system font in white serves the layout prompts, the info box and,
                // through resultText, the result screen.
                textRenderer = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
                break;
            case 5:
                resultText = textRenderer;
                break;
            case 6:
                SpriteAnimation sprite = new SpriteAnimation(MicroResourceManager.getImage("indicator.png"), 4, 1, null);
                // The arrow starts on the sprite's last frame. update then steps it toward frame 0
                // or toward the last frame, depending on its direction.
                this.arrow = new Cursor(sprite);
                sprite.setFrame(sprite.frameCount - 1);
                turnTimer = new Stopwatch();
                // The top bar is at least 10 px tall plus margins. It is painted once into
                // topBarImage, which paint() blits.
                topBarHeight = Math.max(sprite.frameHeight, 10) + 2 * margin;
                topBarImage = MicroResourceManager.createBlankImage(this.getWidth(), topBarHeight);
                topBarGraphics = topBarImage.getGraphics();
                topBarGraphics.setColor(0x8FBE01);
                topBarGraphics.fillRect(0, 0, this.getWidth(), topBarHeight);
                topBarGraphics.setColor(0xA0C827);
                // The strip holds two lighter boxes: the arrow box, one frame plus two margins
                // wide, and the timer box, which reaches to one margin from the right edge. With a
                // 12 px frame, margin 4 and a 176 px screen: arrowBoxWidth 20, barX 4 + 24 + 4 =
                // 32, barWidth 176 - 32 - 4 = 140.
                int arrowBoxWidth = sprite.frameWidth + (margin << 1);
                topBarGraphics.fillRect(margin, margin, arrowBoxWidth, topBarHeight - 2 * margin);
                // The arrow's position is the centre of its box, matching the HCENTER | VCENTER
                // anchors paint draws it with.
                this.arrow.position = new Point(margin + arrowBoxWidth / 2, topBarHeight / 2);
                int barX = margin + (arrowBoxWidth + margin);
                barX += margin;
                int barWidth = this.getWidth() - barX - margin;
                topBarGraphics.fillRect(barX, margin, barWidth, topBarHeight - 2 * margin);
                // The timer rectangle is inset one more margin inside its box. With the numbers
                // above it starts at x 36, y 8 and is 140 - 8 - 1 = 131 px wide.
                turnTimer.originX = barX + margin;
                turnTimer.originY = margin << 1;
                turnTimer.width = barWidth - 2 * margin - 1;
                turnTimer.height = topBarHeight - 4 * margin - 1;
                break;
            case 7:
                // Fits 7 columns into the width less four margins and 6 rows into the height
                // between the bars less two margins, taking the smaller. Example with a 176 by 208
                // screen, margin 6, a 22 px top bar and a 20 px command bar: min(152 / 7, 154 / 6)
                // = min(21, 25) = 21.
                cellSize = Math.min((this.getWidth() - (margin << 2)) / 7,
                        (this.getHeight() - topBarHeight - commandBarHeight - (margin << 1)) / 6);
                // The grid is centred horizontally and between the bars. With the example above,
                // boardX = (176 - 147) / 2 = 14 and boardY = (208 - 20 - 22 - 126) / 2 + 22 = 42.
                boardX = (this.getWidth() - cellSize * 7) / 2;
                boardY = (this.getHeight() - commandBarHeight - topBarHeight - cellSize * 6) / 2 + topBarHeight;
                break;
            case 8:
                SpriteAnimation infoFrames = new SpriteAnimation();
                // The info box gets the full height between the two bars; PHASE_TIE later adds to
                // its boxHeight for the row of choices.
                infoBar = new TextBox(infoFrames, textRenderer, getHeight() - topBarHeight - commandBarHeight);
                break;
            case 9:
                // Disc and Stage hold their images in static fields, so these steps affect every
                // Disc and Stage, and unload clears them the same way.
                Disc.discImage = MicroResourceManager.getImage("warriors.png");
                break;
            case 10:
                break;
            case 11:
                Disc.weaponImage = MicroResourceManager.getImage("weapons.png");
                break;
            case 12:
                Stage.blueRockSprite = new SpriteAnimation(MicroResourceManager.getImage("blueRS.png"), pieceFrames, 1, new int[][]{{3, 2, 2, 1, 1, 2, 3}});
                break;
            case 13:
                Stage.bluePaperSprite = new SpriteAnimation(MicroResourceManager.getImage("bluePR.png"), pieceFrames, 1, new int[][]{{3, 2, 2, 1, 2, 1, 3}});
                break;
            case 14:
                Stage.blueScissorsSprite = new SpriteAnimation(MicroResourceManager.getImage("blueSP.png"), pieceFrames, 1, new int[][]{{3, 2, 1, 1, 2, 3}});
                break;
            case 15:
                Stage.redRockSprite = new SpriteAnimation(MicroResourceManager.getImage("redRS.png"), pieceFrames, 1, new int[][]{{3, 2, 2, 1, 1, 2, 3}});
                break;
            case 16:
                Stage.redPaperSprite = new SpriteAnimation(MicroResourceManager.getImage("redPR.png"), pieceFrames, 1, new int[][]{{3, 2, 2, 1, 2, 1, 3}});
                break;
            case 17:
                Stage.redScissorsSprite = new SpriteAnimation(MicroResourceManager.getImage("redSP.png"), pieceFrames, 1, new int[][]{{3, 2, 1, 1, 2, 3}});
                break;
            case 18:
                Stage.rockTieSprite = new SpriteAnimation(MicroResourceManager.getImage("tieR.png"), tieFrames, 1, new int[][]{{1, 2, 5}});
                break;
            case 19:
                Stage.paperTieSprite = new SpriteAnimation(MicroResourceManager.getImage("tieP.png"), tieFrames, 1, new int[][]{{1, 2, 5}});
                break;
            case 20:
                Stage.scissorsTieSprite = new SpriteAnimation(MicroResourceManager.getImage("tieS.png"), tieFrames, 1, new int[][]{{1, 2, 5}});
                break;
            case 21:
                Stage.winnerSprite = new SpriteAnimation(MicroResourceManager.getImage("winner.png"), 1, 2, null);
                break;
            case 22:
                Stage.trapSprite = new SpriteAnimation(MicroResourceManager.getImage("trap.png"), 3, 1, new int[][]{{3, 2, 3}});
                break;
            case 23:
                // Sound effects are loaded once here and follow the sound setting as it is at load
                // time.
                SoundPlayer.load(ResourceConfig.soundEffectFiles, ResourceConfig.soundEffectTypes);
                SoundPlayer.setEnabled(Settings.getInstance().isSoundEnabled());
                break;
            case 25:
                // weaponIcons is cut from the same image as Disc.weaponImage (step 11), in 6
                // rows.
                weaponIcons = new SpriteAnimation(Disc.weaponImage, 1, 6, null);
                break;
            case 27:
                // The selector gets the board, and this screen becomes its listener, which is how
                // onSelectionMessage receives its picks.
                SpriteAnimation actionIcons = new SpriteAnimation(MicroResourceManager.getImage("action.png"), 4, 2, null);
                selector = new Selector(board, actionIcons);
                selector.listener = this;
                break;
            case 28:
                // Resetting winnerSeat to -1 before the branch makes setupNewGame treat this as a
                // fresh game rather than a rematch.
                pendingMove = null;
                currentMove = null;
                winnerSeat = -1;
                promptCode = 0;
                // With a save present the match is rebuilt from GameState inside one try block;
                // without one a new game is set up.
                if (GameState.getInstance().hasSave) {
                    GameState state = GameState.getInstance();
                    try {
                        // Seat 0 takes the saved colour and seat 1 the other colour. A seat of
                        // kind 1 gets a new AiPlayer at the saved level, told its seat index.
                        seats[0] = new Seat(this);
                        seats[0].kind = state.seatKinds[0];
                        seats[0].colour = state.firstSeatColour;
                        seats[0].cursor = new Point(3, 5);
                        if (seats[0].kind == 1) {
                            aiOpponent = new AiPlayer(seats[0], (byte) 0, state.aiLevel, board);
                            aiOpponent.screen = this;
                        }
                        seats[1] = new Seat(this);
                        seats[1].kind = state.seatKinds[1];
                        seats[1].colour = state.firstSeatColour == 0 ? (byte) 1 : (byte) 0;
                        seats[1].cursor = new Point(3, 0);
                        if (seats[1].kind == 1) {
                            aiOpponent = new AiPlayer(seats[1], (byte) 1, state.aiLevel, board);
                            aiOpponent.screen = this;
                        }
                        currentSeat = state.currentSeat;
                        tieSeat = state.tieSeat;
                        Disc.locked = state.discsLocked;
                        swapRule = state.swapRule;
                        // The selector starts on the current seat's colour and its cursor cell.
                        selector.side = seats[currentSeat].colour;
                        selector.setPosition(seats[currentSeat].cursor);
                        // Saved pieces are put back on a cleared board. A disc is face down unless
                        // it has seat 0's colour, the same rule setupNewGame uses for the starting
                        // rows.
                        board.clear();
                        for (int i = 0; i < state.pieces.size(); i++) {
                            PieceRecord pd = (PieceRecord) state.pieces.elementAt(i);
                            Disc d = new Disc(pd.owner, pd.type);
                            d.setResting(pd.resting);
                            d.setSelected(pd.selected);
                            d.setFacingDown(seats[0].colour != pd.owner);
                            board.place(d, new Point(pd.x, pd.y));
                        }
                        // The saved current stage always sets selectedCell and targetCell, which
                        // PHASE_TIE and PHASE_EVAL read. It becomes currentMove only when the
                        // saved phase is PHASE_EVAL.
                        if (state.currentStage != null) {
                            PieceData rs = state.currentStage;
                            Disc rd0 = new Disc(rs.first.owner, rs.first.type);
                            rd0.setResting(rs.first.resting);
                            rd0.setPosition(new Point(rs.first.x, rs.first.y));
                            rd0.setFacingDown(seats[0].colour != rs.first.owner);
                            Disc rd1 = new Disc(rs.second.owner, rs.second.type);
                            rd1.setResting(rs.second.resting);
                            rd1.setPosition(new Point(rs.second.x, rs.second.y));
                            rd1.setFacingDown(seats[0].colour != rs.second.owner);
                            selectedCell = rd0.getPosition().copy();
                            targetCell = rd1.getPosition().copy();
                            if (state.phase == PHASE_EVAL) {
                                currentMove = new Stage(rs.type, rd0, rd1);
                                currentMove.setListener(this);
                            }
                        }
                        // A saved pending stage is rebuilt the same way and becomes pendingMove.
                        // When both stages exist, its cells replace those taken from the current
                        // stage.
                        if (state.pendingStage != null) {
                            PieceData rs = state.pendingStage;
                            Disc rd0 = new Disc(rs.first.owner, rs.first.type);
                            rd0.setResting(rs.first.resting);
                            rd0.setPosition(new Point(rs.first.x, rs.first.y));
                            rd0.setFacingDown(seats[0].colour != rs.first.owner);
                            Disc rd1 = new Disc(rs.second.owner, rs.second.type);
                            rd1.setResting(rs.second.resting);
                            rd1.setPosition(new Point(rs.second.x, rs.second.y));
                            rd1.setFacingDown(seats[0].colour != rs.second.owner);
                            selectedCell = rd0.getPosition().copy();
                            targetCell = rd1.getPosition().copy();
                            pendingMove = new Stage(rs.type, rd0, rd1);
                        }
                        selector.flipped = false;
                        // The view is flipped when the computer holds seat 0, or in hot-seat play
                        // when seat 1 is to move. This matches how setupNewGame and PHASE_HANDOVER
                        // leave it.
                        if ((aiOpponent != null && seats[0].kind == 1)
                                || (aiOpponent == null && currentSeat != 0)) {
                            board.setFlipped(true);
                            selector.flipped = true;
                            // A flipped view also toggles the unit flips of the restored stages.
                            // With no pending stage, pendingMove takes currentMove, which may
                            // itself be null.
                            if (currentMove != null)
                                currentMove.toggleUnitFlips();
                            if (pendingMove != null) {
                                pendingMove.toggleUnitFlips();
                            } else
                                pendingMove = currentMove;
                        }
                        // nextPhase holds the saved phase, which PHASE_READY enters on the select
                        // key. Message 64 or 65 is chosen by the colour of the seat to move.
                        nextPhase = state.phase;
                        infoBar.scrollOffset = 0;
                        infoBar.setText(strings
                                .getLine(seats[currentSeat].colour == 1 ? 64 : 65));
                        enterPhase(PHASE_READY);
                    } catch (Exception ex) {
                    }
                } else {
                    setupNewGame();
                }
                // These resets run for both a restored and a new game, before the screen registers
                // itself with GameState.
                exitRequested = false;
                moveRequested = false;
                this.arrow.setDirection(this.seats[this.currentSeat].colour);
                Disc.highlightOn = false;
                mustContinue = false;
                // unload clears this registration again with setScreen(null).
                GameState.setScreen(this);
                System.gc();
                break;
        }
    }

    /**
     * The number of the last step of loadStep.
     */
    public final int getStepCount() {
        return 28;
    }

    /**
     * Drops everything the steps loaded, including the static sprites on Disc and Stage. loadStep
     * must run again before the screen is used.
     */
    public final void unload() {
        // Besides the sprites, the AiPlayer, selector, board and both stages are dropped, while
        // seats and the static layout values stay. Sound is stopped before it is unloaded.
        aiOpponent = null;
        SoundPlayer.stop();
        SoundPlayer.unload();
        commandIcons = null;
        promptIcons = null;
        arrow = null;
        turnTimer = null;
        Disc.discImage = null;
        Disc.weaponImage = null;
        Stage.blueRockSprite = null;
        Stage.bluePaperSprite = null;
        Stage.blueScissorsSprite = null;
        Stage.redRockSprite = null;
        Stage.redPaperSprite = null;
        Stage.redScissorsSprite = null;
        Stage.rockTieSprite = null;
        Stage.paperTieSprite = null;
        Stage.scissorsTieSprite = null;
        Stage.winnerSprite = null;
        Stage.trapSprite = null;
        infoBar = null;
        textRenderer = null;
        resultText = null;
        weaponIcons = null;
        selector = null;
        GameState.setScreen(null);
        currentMove = null;
        pendingMove = null;
        board = null;
    }

    // -------------------------------------------------------- //
    // New game
    // -------------------------------------------------------- //

    private void setupNewGame() {

        // The decided game's seats, read below for the rematch.
        Seat last = winnerSeat == -1 ? null : seats[winnerSeat];
        // Builds fresh seats and 14 type-0 discs per seat, then enters PHASE_LAYOUT with seat 0 to
        // act. When winnerSeat is set this is a rematch, and colours and seats are taken from the
        // decided game. Cursors start in column 3 of each seat's home row.
        seats[0] = new Seat(this);
        seats[0].cursor = new Point(3, 5);

        seats[1] = new Seat(this);
        seats[1].cursor = new Point(3, 0);

        // AI level -1 means two human seats. Colour 1 goes to seat 0 when getSide() is 1,
        // otherwise to seat 1.
        if (Settings.getInstance().getAiLevel() == -1) {
            seats[0].kind = 0;
            seats[1].kind = 0;
            int idx;
            // In a hot-seat rematch seat 0, which moves first, gets the previous winner's colour.
            // If the winner had colour 1, idx is 0 and seat 0 takes colour 1; otherwise seat 1
            // takes colour 1 and seat 0 keeps colour 0.
            if (winnerSeat == -1)
                idx = Settings.getInstance().getSide() == 1 ? 0 : 1;
            else
                idx = last.colour == 1 ? 0 : 1;
            seats[idx].colour = 1;
            seats[(idx + 1) % 2].colour = 0;
        } else {
            // Against the computer the human seat is random in a fresh game. The human gets colour
            // getSide(), and the computer gets the other colour at level getAiLevel().
            int idx;
            // In a rematch the human keeps the seat index it had: if the human won it sat at
            // winnerSeat, otherwise at the other index. Example: the computer won from seat 0, so
            // idx = (0 + 1) % 2 = 1.
            if (winnerSeat == -1)
                idx = Rand.nextInt(2);
            else
                idx = last.kind == 0 ? winnerSeat : (winnerSeat + 1) % 2;
            seats[idx].colour = Settings.getInstance().getSide();
            seats[idx].kind = 0;
            int ai = (idx + 1) % 2;
            seats[ai].colour = seats[idx].colour == 1 ? (byte) 0 : (byte) 1;
            seats[ai].kind = 1;
            aiOpponent = new AiPlayer(seats[ai], (byte) ai,
                    Settings.getInstance().getAiLevel(), board);
            aiOpponent.screen = this;
        }

        winnerSeat = -1;
        currentSeat = 0;
        Disc.locked = Settings.getInstance().isLockEnabled();
        swapRule = Settings.getInstance().isLockEnabled();
        selector.side = seats[currentSeat].colour;
        selector.setPosition(seats[currentSeat].cursor);
        selector.flipped = false;
        board.clear();

        // Seat 0's discs fill rows 5 and 4 face up and seat 1's fill rows 0 and 1 face down, one
        // per column. For row 0 the loop places (col, 5) and (col, 0).
        for (int row = 0; row < 2; row++)
            for (int col = 0; col < 7; col++) {
                Disc d;
                (d = new Disc(seats[0].colour, (byte) 0)).setFacingDown(false);
                board.place(d, new Point(col, 5 - row));
                (d = new Disc(seats[1].colour, (byte) 0)).setFacingDown(true);
                board.place(d, new Point(col, row));
            }

        // A new game starts unflipped unless the computer holds seat 0, which matches the restore
        // rule with currentSeat 0.
        if (aiOpponent != null && seats[0].kind == 1) {
            board.setFlipped(true);
            selector.flipped = true;
        }

        // The tutorial runs only against the computer, and starting it turns the setting off so it
        // plays once.
        if (aiOpponent != null && Settings.getInstance().isTutorialEnabled()) {
            GameState.getInstance().tutorialRunning = true;
            Settings.getInstance().setTutorialEnabled(false);
        } else {
            GameState.getInstance().tutorialRunning = false;
        }

        enterPhase(PHASE_LAYOUT);
    }

    // -------------------------------------------------------- //
    // Save state
    // -------------------------------------------------------- //

    public final void saveState(GameState state) {
        // hasSave is cleared first, so each early return leaves no save. The exception is
        // PHASE_READY, which keeps whatever state already holds and marks it saved.
        state.hasSave = false;
        // A decided game (winnerSeat set) is never saved.
        if (winnerSeat != -1)
            return;
        switch (this.state) {
            case PHASE_LAYOUT:
                // During layout the current seat's discs are set back to type 0 before they are
                // saved.
                Vector discs = board.findByOwner(seats[currentSeat].colour);
                for (int j = 0; j < discs.size(); j++) {
                    Disc cell = (Disc) discs.elementAt(j);
                    cell.setType((byte) 0);
                }
                state.phase = this.state;
                break;
            case PHASE_HANDOVER:
                // A handover is saved as the phase it leads to. currentSeat has already moved on,
                // so the resumed game continues with the next seat.
                state.phase = nextPhase;
                break;
            case PHASE_RESULT:
                return;
            case PHASE_READY:
                state.hasSave = true;
                return;
            default:
                state.phase = this.state;
                break;
        }
        state.currentSeat = (byte) currentSeat;
        state.tieSeat = (byte) tieSeat;
        Stopwatch timer = turnTimer;
        // timerLeft is the unused part of the turn in ms, or -1 when durationMs is -1. Example: a
        // 15000 ms turn started 6000 ms ago saves 9000.
        state.timerLeft = timer.durationMs == -1L ? -1L :
                timer.durationMs - (System.currentTimeMillis() - timer.startedAt);
        state.firstSeatColour = seats[0].colour;
        state.seatKinds = new byte[2];
        state.seatKinds[0] = seats[0].kind;
        state.seatKinds[1] = seats[1].kind;
        state.aiLevel = aiOpponent != null ? aiOpponent.level : -1;
        state.discsLocked = Disc.locked;
        state.swapRule = swapRule;
        // Discs of colour 1 are stored first, then colour 0, into a fresh list on every save.
        Vector pieces = board.findByOwner((byte) 1);
        state.pieces = new Vector();
        for (int k = 0; k < pieces.size(); k++) {
            Disc cell = (Disc) pieces.elementAt(k);
            state.addPiece(cell);
        }
        pieces = board.findByOwner((byte) 0);
        for (int k = 0; k < pieces.size(); k++) {
            Disc cell = (Disc) pieces.elementAt(k);
            state.addPiece(cell);
        }
        state.currentStage = null;
        // While a stage is playing it is saved as the current stage. If none exists yet, a type-4
        // stage is built from copies of the discs at selectedCell and targetCell and also kept as
        // currentMove.
        if (this.state == PHASE_EVAL || this.state == PHASE_ANIM) {
            if (currentMove != null)
                state.setStage(currentMove);
            else {
                currentMove = new Stage(
                        (byte) 4,
                        new Disc(board.cellAt(selectedCell)),
                        new Disc(board.cellAt(targetCell)));
                state.setStage(currentMove);
            }
        }
        state.pendingStage = null;
        // A pending stage is saved as it is. In PHASE_TIE without one, a tie stage (type 1) of the
        // two cells is saved as the current stage instead; the restore takes selectedCell and
        // targetCell from it, which PHASE_TIE needs to find the discs to retype.
        if (pendingMove != null) {
            state.setPendingStage(pendingMove);
        } else if (this.state == PHASE_TIE) {
            currentMove = new Stage(
                    (byte) 1,
                    new Disc(board.cellAt(selectedCell)),
                    new Disc(board.cellAt(targetCell)));
            state.setStage(currentMove);
        }
        state.hasSave = true;
    }

    // -------------------------------------------------------- //
    // Phase entry
    // -------------------------------------------------------- //

    private void enterPhase(byte phase) {
        // state is assigned only after the switch. An exception in a case, or the demo-limit
        // return, therefore leaves the previous phase in place.
        try {
            switch (phase) {
                case PHASE_LAYOUT:
                    // The selector works in phase 0 for layout. A human seat sees it, while a
                    // computer seat's layout is built in update's PHASE_LAYOUT case.
                    selector.phase = 0;
                    selector.computeMoves();
                    if (seats[currentSeat].kind == 0) {
                        selector.visible = true;
                        // The tutorial opens in SUB_CHOOSING on message 83. keyPressed then either
                        // walks through messages 77 and 78 on select or skips the tutorial on key
                        // 1024.
                        if (GameState.getInstance().tutorialRunning) {
                            promptCode = 83;
                            infoBar.scrollOffset = 0;
                            infoBar.setText(strings.getLine(promptCode));
                            promptIcon = 0;
                            subState = SUB_CHOOSING;
                            GameController.setSoftKeys("C", "P");
                        } else {
                            GameController.setSoftKeys(null, "P");
                            promptIcon = seats[currentSeat].colour == 0 ? (byte) 3 : (byte) 4;
                            subState = SUB_IDLE;
                        }
                    } else {
                        selector.visible = false;
                        subState = SUB_IDLE;
                    }
                    if (currentSeat == 0)
                        SoundPlayer.play(12, 1);
                    break;
                case PHASE_MOVE:
                    // In demo mode idleTicks counts turns. It is static and reset on each
                    // PHASE_LAYOUT tick. The 11th entry here ends the demo instead of starting a
                    // turn.
                    if (MenuScreen.isDemo()) {
                        if (++idleTicks > 10) {
                            MenuScreen.gameOver = true;
                            exitRequested = true;
                            return;
                        }
                    }
                    // Every move turn starts in SUB_IDLE, with the selector in phase 1 and its
                    // moves recomputed for the seat now to act.
                    selector.phase = 1;
                    selector.computeMoves();
                    subState = SUB_IDLE;
                    // A computer seat hides the selector and runs the AiPlayer on a new thread.
                    // moveRequested is cleared before the start, so only a request made during
                    // this turn ends it in update.
                    if (seats[currentSeat].kind == 1) {
                        promptIcon = -1;
                        selector.visible = false;
                        moveRequested = false;
                        aiOpponent.running = true;
                        (aiOpponent.thread = new Thread(aiOpponent)).start();
                    } else {
                        // In the tutorial the move turn first shows message 81 with the selector
                        // hidden; keyPressed's SUB_MOVING case starts the timer when the player
                        // closes it.
                        if (GameState.getInstance().tutorialRunning) {
                            promptCode = 81;
                            infoBar.scrollOffset = 0;
                            infoBar.setText(strings.getLine(promptCode));
                            promptIcon = 0;
                            selector.visible = false;
                            subState = SUB_MOVING;
                        } else {
                            promptIcon = 0;
                            selector.visible = true;
                            GameController.setSoftKeys(null, "P");
                            // The timer runs only for a human seat with the timer setting on. A
                            // saved remainder is used once and then set to -1, so later turns get
                            // the full 15000 ms.
                            if (Settings.getInstance().isTimerEnabled() &&
                                    seats[currentSeat].kind == 0) {
                                GameState state = GameState.getInstance();
                                if (state.hasSave && state.timerLeft != -1L) {
                                    turnTimer.start(state.timerLeft);
                                    state.timerLeft = -1L;
                                } else {
                                    turnTimer.start(15000L);
                                }
                                turnTimer.listener = this;
                            }
                        }
                    }
                    break;
                case PHASE_EVAL:
                    selector.visible = false;
                    GameController.setSoftKeys(null, "P");
                    promptIcon = -1;
                    // With winnerSeat already set, PHASE_EVAL goes straight to SUB_MOVING;
                    // otherwise update's SUB_IDLE first builds the stage.
                    subState = winnerSeat == -1 ? SUB_IDLE : SUB_MOVING;
                    break;
                case PHASE_ANIM:
                    selector.visible = false;
                    GameController.setSoftKeys(null, "P");
                    promptIcon = -1;
                    // The stored stage restarts from its beginning and becomes currentMove with
                    // this screen as listener, so onMoveMessage's PHASE_ANIM case hears when the
                    // replay ends.
                    pendingMove.restart();
                    pendingMove.setListener(this);
                    currentMove = pendingMove;
                    // In hot-seat play the board discs on both cells are hidden while the replay
                    // runs, so only the stage draws them.
                    if (aiOpponent == null) {
                        Disc cellFirst;
                        if ((cellFirst = board.cellAt(pendingMove.getFirstUnit()
                                .getPosition())) != null)
                            cellFirst.setVisible(false);
                        Disc cellSecond;
                        if ((cellSecond = board.cellAt(pendingMove.getSecondUnit()
                                .getPosition())) != null)
                            cellSecond.setVisible(false);
                    }
                    break;
                case PHASE_TIE:
                    selector.visible = false;
                    GameController.setSoftKeys(null, "P");
                    promptIcon = (byte) (seats[currentSeat].kind != 0 ? -1 : 0);
                    infoBar.scrollOffset = 0;
                    infoBar.setText(strings.getLine(63));
                    // The info box grows to hold the row of three choice icons drawn in paint().
                    // choiceIndex 1 starts on the middle icon.
                    infoBar.boxHeight += weaponIcons.frameHeight + 10;
                    choiceIndex = 1;
                    break;
                case PHASE_HANDOVER:
                    // The leaving seat's cursor is stored and the arriving seat's cursor restored,
                    // so each seat keeps its own cursor between turns.
                    seats[currentSeat].cursor = selector.position.copy();
                    currentSeat = (currentSeat + 1) % 2;
                    selector.phase = 1;
                    selector.side = seats[currentSeat].colour;
                    selector.setPosition(seats[currentSeat].cursor);
                    selector.visible = false;
                    arrow.setDirection(seats[currentSeat].colour);
                    // In hot-seat play the board, the selector and any stages flip together for
                    // the next player. That player is shown message 66 or 67, chosen by colour,
                    // with no soft keys.
                    if (aiOpponent == null) {
                        selector.flipped = !selector.flipped;
                        selector.computeMoves();
                        board.toggleFlip();
                        if (currentMove != null)
                            currentMove.toggleUnitFlips();
                        if (pendingMove != null)
                            pendingMove.toggleUnitFlips();
                        promptIcon = 0;
                        if (seats[currentSeat].colour == 1) {
                            infoBar.scrollOffset = 0;
                            infoBar.setText(strings.getLine(66));
                        } else {
                            infoBar.scrollOffset = 0;
                            infoBar.setText(strings.getLine(67));
                        }
                        GameController.setSoftKeys(null, null);
                    } else {
                        promptIcon = -1;
                        GameController.setSoftKeys(null, "P");
                    }
                    break;
                case PHASE_RESULT:
                    selector.visible = false;
                    int line = 0;
                    // With a computer seat, CounterStore records the result under the computer's
                    // level: a human win stores 0 and a loss stores 1.
                    if (seats[0].kind == 1 || seats[1].kind == 1) {
                        CounterStore counters;
                        if (seats[winnerSeat].kind == 0) {
                            counters = CounterStore.getInstance();
                            // mustContinue is set when the human wins at level 1 while the win
                            // count of level 1 is still 0. The result then shows message 73 before
                            // the menu commands.
                            if (aiOpponent.level == 1
                                    && counters.getCounters(1).total[0] == 0)
                                mustContinue = true;
                            counters.increment(aiOpponent.level, 0);
                            // A human win against the computer uses message 68 or 69, chosen by
                            // the winner's colour, and vibrates for 1000 ms; a loss uses 71 or 72.
                            line = seats[winnerSeat].colour == 0 ? 69 : 68;
                            GameController.vibrate(1000);
                            SoundPlayer.play(7, 1);
                        } else {
                            CounterStore.getInstance().increment(aiOpponent.level, 1);
                            line = seats[winnerSeat].colour == 0 ? 71 : 72;
                            SoundPlayer.play(8, 1);
                        }
                    } else if (winnerSeat == currentSeat) {
                        // In hot-seat play the message depends on whether the winner is the seat
                        // to act: a win by currentSeat uses 68 or 69 and vibrates, otherwise 71 or
                        // 72 is shown.
                        line = seats[winnerSeat].colour == 0 ? 69 : 68;
                        GameController.vibrate(1000);
                        SoundPlayer.play(7, 1);
                    } else {
                        line = seats[winnerSeat].colour == 0 ? 71 : 72;
                        SoundPlayer.play(8, 1);
                    }
                    // The result text is wrapped to the screen width less 10 px for paint().
                    resultLines = resultText.wrap(strings.getLine(line), getWidth() - 10);
                    // With mustContinue, message 73 is shown first in SUB_MOVING and the flag is
                    // cleared; keyPressed later brings up the O and C soft keys. Otherwise those
                    // keys appear at once.
                    if (mustContinue) {
                        GameController.setSoftKeys(null, null);
                        promptIcon = 0;
                        mustContinue = false;
                        subState = SUB_MOVING;
                        infoBar.scrollOffset = 0;
                        infoBar.setText(strings.getLine(73));
                    } else {
                        GameController.setSoftKeys("O", "C");
                        promptIcon = -1;
                        subState = SUB_IDLE;
                    }
                    break;
                case PHASE_READY:
                    selector.visible = false;
                    promptIcon = 0;
                    GameController.setSoftKeys(null, null);
                    break;
            }
            state = phase;
        } catch (Exception ex) {
        }
    }

    // -------------------------------------------------------- //
    // Per-frame update
    // -------------------------------------------------------- //

    public final void update() {
        // While paused, no phase step, timer count or arrow step runs.
        if (paused)
            return;
        try {
            // Leaving the screen first clears the AiPlayer's screen link. The game is kept (saved),
            // but a match that the demo limit ended (MenuScreen.gameOver) is dropped from the save;
            // then screen 2 is shown.
            if (exitRequested) {
                exitRequested = false;
                if (aiOpponent != null)
                    aiOpponent.screen = null;
                if (MenuScreen.gameOver) {
                    GameState.setScreen(null);
                    GameState.getInstance().hasSave = false;
                }
                SaveManager.getInstance().save();
                MenuScreen.battleReady = true;
                GameController.showScreen(2);
                return;
            }
            // now is taken once per tick, so each Stage.update gets the time since the previous
            // tick's now.
            long now = System.currentTimeMillis();
            switch (state) {
                case PHASE_LAYOUT:
                    // The computer lays out in a single tick: a flag (type 5), a trap (type 4),
                    // then the remaining cells, all on its own two rows.
                    idleTicks = 0;
                    if (seats[currentSeat].kind == 1) {
                        Point target = new Point();
                        target.x = Rand.nextInt(7);
                        // rmin is the computer's home row and rdir steps to its second row: side 0
                        // uses rows 5 and 4, any other side rows 0 and 1. Row index r maps to rmin
                        // + rdir * r.
                        int rmin = aiOpponent.side == 0 ? 5 : 0;
                        int rdir = aiOpponent.side == 0 ? -1 : 1;
                        byte difficulty = aiOpponent.level;
                        Point avoid = null;
                        // Level 0 puts the flag on the second row when the draw exceeds 70, level
                        // 1 only when it exceeds 90, and level 2 always keeps it on the home row.
                        switch (difficulty) {
                            case 0:
                                // the flag occasionally goes on the second row
                                target.y = rmin + rdir * (Rand.nextInt(100) > 70 ? 1 : 0);
                                break;
                            case 1:
                                target.y = rmin + rdir * (Rand.nextInt(100) > 90 ? 1 : 0);
                                break;
                            case 2:
                                target.y = rmin;
                                break;
                        }
                        aiOpponent.board.cellAt(target).setType((byte) 5);
                        // avoid bars one cell from the trap. A flag in a second-row corner bars
                        // the home-row cell at x 1 or 5 on its side, and a flag at x 1 or 5 on the
                        // home row bars the second-row corner on its side. Other flag spots leave
                        // avoid null.
                        if (target.x == 0 && target.y == rmin + rdir) {
                            avoid = new Point(1, rmin);
                        } else if (target.x == 6 && target.y == rmin + rdir) {
                            avoid = new Point(5, rmin);
                        } else if (target.x == 1 && target.y == rmin) {
                            avoid = new Point(0, rmin + rdir);
                        } else if (target.x == 5 && target.y == rmin) {
                            avoid = new Point(6, rmin + rdir);
                        }
                        Point spot = new Point();
                        int xRange = 0;
                        int xOffset = 0;
                        Vector pieces;
                        switch (difficulty) {

                            // Level 0 fills every other cell from a 13-entry deck: one trap (type
                            // 4) and four each of types 1, 2 and 3. That exactly covers the 14
                            // cells less the flag, and each cell takes a random remaining entry.
                            case 0:
                                (pieces = new Vector()).addElement(new Byte((byte) 4));
                                int count = 0;
                                for (; count < 4; count++) {
                                    pieces.addElement(new Byte((byte) 1));
                                    pieces.addElement(new Byte((byte) 2));
                                    pieces.addElement(new Byte((byte) 3));
                                }
                                for (int rowIdx = 0; rowIdx < 2; rowIdx++)
                                    for (int c = 0; c < 7; c++) {
                                        Disc cell = aiOpponent.board.getCell(c, rmin + rdir * rowIdx);
                                        if (cell.getType() != 5) {
                                            if (pieces.size() <= 0)
                                                break;
                                            int pick = Rand.nextInt(pieces.size());
                                            cell.setType(((Byte) pieces.elementAt(pick)).byteValue());
                                            pieces.removeElementAt(pick);
                                        }
                                    }
                                break;

                            case 1:
                            case 2:
                                // Levels 1 and 2 put the trap near the flag, in xRange columns
                                // starting xOffset from the flag's column, clipped at the edges.
                                // Level 1 reaches up to two columns each side, so a flag at x 1
                                // gives columns 0 to 3. Level 2 reaches one, so a flag at x 6
                                // gives 5 and 6.
                                if (difficulty == 1) {
                                    switch (target.x) {
                                        case 0:
                                            xRange = 3;
                                            xOffset = 0;
                                            break;
                                        case 1:
                                            xRange = 4;
                                            xOffset = -1;
                                            break;
                                        case 5:
                                            xRange = 4;
                                            xOffset = -2;
                                            break;
                                        case 6:
                                            xRange = 3;
                                            xOffset = -2;
                                            break;
                                        default:
                                            xRange = 5;
                                            xOffset = -2;
                                            break;
                                    }
                                } else {
                                    switch (target.x) {
                                        case 0:
                                            xRange = 2;
                                            xOffset = 0;
                                            break;
                                        case 6:
                                            xRange = 2;
                                            xOffset = -1;
                                            break;
                                        default:
                                            xRange = 3;
                                            xOffset = -1;
                                            break;
                                    }
                                }
                                // The draw repeats only while it lands on avoid. In the flag's own
                                // column the trap takes the other row; in any other column the row
                                // is random.
                                do {
                                    spot.x = target.x + Rand.nextInt(xRange) + xOffset;
                                    if (spot.x == target.x) {
                                        // Example for side 0 (rmin 5, rdir -1) with the flag on
                                        // row 5: (5 - 5) * -1 + 1 = 1, and 1 % 2 = 1, so the trap
                                        // goes to row 5 - 1 = 4.
                                        spot.y = (target.y - rmin) * rdir + 1;
                                        spot.y %= 2;
                                        spot.y = rmin + rdir * spot.y;
                                    } else {
                                        spot.y = rmin + rdir * Rand.nextInt(2);
                                    }
                                } while (avoid != null && spot.x == avoid.x && spot.y == avoid.y);
                                aiOpponent.board.cellAt(spot).setType((byte) 4);

                                // build a shuffled deck of three unit types
                                pieces = new Vector();
                                pieces.addElement(new Byte((byte) 1));
                                pieces.addElement(new Byte((byte) 2));
                                pieces.addElement(new Byte((byte) 3));
                                byte[] picks = new byte[3];
                                for (int i = 0; i < 3; i++) {
                                    int pick = Rand.nextInt(pieces.size());
                                    picks[i] = ((Byte) pieces.elementAt(pick)).byteValue();
                                    pieces.removeElementAt(pick);
                                }
                                // The 12 slots repeat one random order of types 1, 2 and 3 four
                                // times, giving four of each. For instance picks 2, 3, 1 give 2,
                                // 3, 1, 2, 3, 1 and so on.
                                byte[] slots = new byte[12];
                                for (int i = 0; i < 4; i++) {
                                    slots[i * 3] = picks[0];
                                    slots[i * 3 + 1] = picks[1];
                                    slots[i * 3 + 2] = picks[2];
                                }

                                // two random swaps for extra variety
                                for (int swap = 0; swap < 2; swap++) {
                                    // Each swap exchanges the neighbouring slots s and s + 1, so
                                    // the four-of-each counts stay the same.
                                    int s = Rand.nextInt(11);
                                    byte tmp = slots[s];
                                    slots[s] = slots[s + 1];
                                    slots[s + 1] = tmp;
                                }

                                int fill;
                                int step;
                                // Slots are read forward from 0 or backward from 11, chosen at
                                // random.
                                if (Rand.nextInt(2) == 0) {
                                    fill = 0;
                                    step = 1;
                                } else {
                                    fill = 11;
                                    step = -1;
                                }
                                // Cells are filled column by column, both rows of a column in
                                // turn, and only cells still of type 0 take a slot. In a new
                                // layout, with the flag and trap placed, 12 such cells remain for
                                // the 12 slots.
                                for (int col = 0; col < 7; col++)
                                    for (int row = 0; row < 2; row++) {
                                        Disc cell = aiOpponent.board.getCell(col, rmin + rdir * row);
                                        if (cell.getType() == 0) {
                                            try {
                                                cell.setType(slots[fill]);
                                                fill += step;
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                break;
                        }
                        // The AiPlayer gets a fresh move list. Seat 0 hands the turn to seat 1 for
                        // its layout, and seat 1 finishing layout hands the first move to seat 0.
                        aiOpponent.moves = new Vector();
                        nextPhase = currentSeat == 0 ?
                                PHASE_LAYOUT :
                                PHASE_MOVE;
                        enterPhase(PHASE_HANDOVER);
                    }
                    break;
                case PHASE_MOVE:
                    // The computer's cells are copied from aiOpponent.from and aiOpponent.to, and
                    // the flag is cleared so the move is taken once.
                    if (moveRequested && seats[currentSeat].kind == 1) {
                        moveRequested = false;
                        selectedCell.x = aiOpponent.from.x;
                        selectedCell.y = aiOpponent.from.y;
                        targetCell.x = aiOpponent.to.x;
                        targetCell.y = aiOpponent.to.y;
                        enterPhase(PHASE_EVAL);
                    }
                    break;
                case PHASE_EVAL:
                    switch (subState) {
                        case SUB_IDLE:
                            // SUB_IDLE builds the stage for the move once, hides the real discs it
                            // involves so that only the stage draws them, and switches to
                            // SUB_MOVING. There the stage is updated until it reports to
                            // onMoveMessage.
                            Disc cellFrom = board.getCell(selectedCell.x, selectedCell.y);
                            Disc cellTo = board.getCell(targetCell.x, targetCell.y);
                            byte result;
                            // An empty target gives a plain move stage (type 4), whose second unit
                            // is a copy of the mover placed on targetCell.
                            if (cellTo == null) {
                                (cellTo = new Disc(cellFrom)).setPosition(targetCell);
                                currentMove = new Stage(
                                        (byte) 4,
                                        new Disc(cellFrom),
                                        cellTo);
                                cellFrom.setVisible(false);
                            } else {
                                // Both discs are marked selected, and the target's type decides
                                // the stage: a trap gives type 2, the flag type 3, and otherwise
                                // resolveFight chooses between a tie (type 1) and a fight (type
                                // 0).
                                cellFrom.setSelected(true);
                                cellTo.setSelected(true);
                                switch (cellTo.getType()) {
                                    case 4:
                                        cellTo.setResting(false);
                                        currentMove = new Stage(
                                                (byte) 2,
                                                new Disc(cellFrom),
                                                new Disc(cellTo));
                                        cellFrom.setVisible(false);
                                        cellTo.setVisible(false);
                                        break;
                                    // Reaching a type-5 disc decides the game for the moving seat
                                    // at once, and winnerSeat records that seat.
                                    case 5:
                                        winnerSeat = currentSeat;
                                        currentMove = new Stage(
                                                (byte) 3,
                                                new Disc(cellFrom),
                                                new Disc(cellTo));
                                        cellFrom.setVisible(false);
                                        cellTo.setVisible(false);
                                        break;
                                    default:
                                        switch (result = GameScreen2.resolveFight(cellFrom, cellTo)) {
                                            case 0:
                                                // The tie stage copies both discs while they are not
                                                // resting; the board discs are set resting again
                                                // afterwards.
                                                cellFrom.setResting(false);
                                                cellTo.setResting(false);
                                                currentMove = new Stage(
                                                        (byte) 1,
                                                        new Disc(cellFrom),
                                                        new Disc(cellTo));
                                                cellFrom.setResting(true);
                                                cellTo.setResting(true);
                                                cellFrom.setVisible(false);
                                                cellTo.setVisible(false);
                                                // tieSeat records the seat that started the tie.
                                                // PHASE_TIE uses it to decide whose disc is
                                                // reassigned first.
                                                tieSeat = currentSeat;
                                                break;
                                            case 1:
                                            case 2:
                                                cellFrom.setResting(false);
                                                cellTo.setResting(false);
                                                // For a computer seat the fight stage lists the
                                                // defender first, which onMoveMessage and
                                                // PHASE_READY undo when they read it.
                                                currentMove = new Stage(
                                                        (byte) 0,
                                                        new Disc(seats[currentSeat].kind != 1 ?
                                                                cellFrom : cellTo),
                                                        new Disc(seats[currentSeat].kind != 1 ?
                                                                cellTo : cellFrom));
                                                cellFrom.setVisible(false);
                                                cellTo.setVisible(false);
                                                break;
                                        }
                                        break;
                                }
                            }
                            if (currentMove != null)
                                currentMove.setListener(this);
                            // pendingMove is cleared here, so a replay stage from the previous
                            // turn is gone once a new move is evaluated.
                            pendingMove = null;
                            subState = SUB_MOVING;
                            break;
                        case SUB_MOVING:
                            if (currentMove != null)
                                currentMove.update(now - lastTickTime);
                            break;
                    }
                    break;
                case PHASE_ANIM:
                    if (currentMove != null)
                        currentMove.update(now - lastTickTime);
                    break;
                case PHASE_TIE:
                    // The computer retypes its own disc if it started the tie, otherwise the
                    // defender at targetCell, and hands over in the same tick.
                    if (seats[currentSeat].kind == 1) {
                        int markerX = currentSeat == tieSeat ? selectedCell.x : targetCell.x;
                        int markerY = currentSeat == tieSeat ? selectedCell.y : targetCell.y;
                        byte assign = aiOpponent.chooseType();
                        board.getCell(markerX, markerY).setType(assign);
                        // After the starting seat chooses, the turn passes to the other seat to
                        // choose in PHASE_TIE. After the second choice the same pair is fought
                        // again in PHASE_EVAL.
                        nextPhase = currentSeat == tieSeat ?
                                PHASE_TIE :
                                PHASE_EVAL;
                        enterPhase(PHASE_HANDOVER);
                    }
                    break;
                case PHASE_HANDOVER:
                    // With a computer seat the handover finishes by itself once the arrow
                    // animation ends. In hot-seat play it waits for a key in keyPressed.
                    if (aiOpponent != null) {
                        if (!arrow.active) {
                            enterPhase(nextPhase);
                        }
                    }
                    break;
            }
            // Each tick recomputes secondsLeft from startedAt, plays the countdown sound and fires
            // the expiry.
            Stopwatch timer = turnTimer;
            if (timer.running) {
                long elapsed = System.currentTimeMillis() - timer.startedAt;
                // secondsLeft holds the whole seconds left, rounded up. 15000 ms with 10200 ms
                // elapsed gives 4800 / 1000 + 1 = 5.
                timer.secondsLeft = (timer.durationMs - elapsed) / 1000L + 1L;
                // lastSecondShown keeps the last second shown, so the tick sound plays once per
                // second and only for 5 down to 1.
                if (timer.secondsLeft != timer.lastSecondShown) {
                    timer.lastSecondShown = timer.secondsLeft;
                    if (timer.lastSecondShown <= 5L && timer.lastSecondShown > 0L)
                        SoundPlayer.play(10, 1);
                }
                // On expiry the timer stops with durationMs -1, which saveState reads as no timer,
                // and sends a kind-0 message; onCancelMessage then passes the turn.
                if (elapsed > timer.durationMs) {
                    timer.running = false;
                    timer.durationMs = -1L;
                    SoundPlayer.play(11, 1);
                    if (timer.listener != null)
                        timer.listener.onCancelMessage(new Message((byte) 0, timer));
                }
            }
            // Direction 0 steps the arrow back to frame 0; others step forward to the last frame.
            // active turns false at the end, and PHASE_HANDOVER waits on that.
            if (arrow.direction == 0) {
                // Example with 4 frames and step 1: frame 3 goes to (4 + 3 - 1) % 4 = 2, then to
                // 1, then to 0, where active turns false.
                if (arrow.sprite.frame != 0) {
                    arrow.sprite.frame = (arrow.sprite.frameCount + (arrow.sprite.frame
                            - arrow.sprite.step)) % arrow.sprite.frameCount;
                    arrow.sprite.ticks = 0;
                } else {
                    arrow.active = false;
                }
            } else if (arrow.sprite.frame != arrow.sprite.frameCount - 1) {
                arrow.sprite.nextFrame();
            } else {
                arrow.active = false;
            }
            System.gc();
            lastTickTime = now;
            long tickEnd;
            // Each tick lasts at least 100 ms from the end of the last one: a tick ending 30 ms
            // after lastFrameTime sleeps 70 ms, and a slower tick does not sleep.
            if ((tickEnd = System.currentTimeMillis()) - lastFrameTime < 100L)
                try {
                    Thread.sleep(100L - (tickEnd - lastFrameTime));
                } catch (Exception ex) {
                }
            lastFrameTime = System.currentTimeMillis();
        } catch (Exception ex) {
        }
    }

    // -------------------------------------------------------- //
    // Input messages
    // -------------------------------------------------------- //

    public final void onSelectionMessage(Message message) {
        // In layout, kind 0 is a pick. In PHASE_MOVE, kinds 0 and 1 only switch the prompt icon,
        // and kind 2 commits the move from sel.anchor to sel.position.
        switch (state) {
            case PHASE_LAYOUT:
                switch (subState) {
                    case SUB_IDLE:
                        if (message.payload instanceof Selector) {
                            if (message.kind == 0) {
                                Selector sel = (Selector) message.payload;
                                // The first pick in layout makes the chosen cell the flag (type 5)
                                // and recomputes the selector's moves before the trap is picked.
                                board.getCell(sel.position.x, sel.position.y)
                                        .setType((byte) 5);
                                sel.computeMoves();
                                if (GameState.getInstance().tutorialRunning) {
                                    promptCode = 79;
                                    infoBar.scrollOffset = 0;
                                    infoBar.setText(strings.getLine(promptCode));
                                    promptIcon = 0;
                                    subState = SUB_PAUSED;
                                } else {
                                    promptIcon = 5;
                                    subState = SUB_MOVING;
                                    return;
                                }
                            }
                        }
                        return;
                    case SUB_MOVING:
                        if (message.payload instanceof Selector) {
                            if (message.kind == 0) {
                                Selector sel = (Selector) message.payload;
                                board.getCell(sel.position.x, sel.position.y)
                                        .setType((byte) 4);
                                sel.visible = false;
                                // The second pick makes the trap (type 4) and hides the selector;
                                // shuffleArmy then types the remaining 12 discs.
                                shuffleArmy();
                                if (GameState.getInstance().tutorialRunning) {
                                    promptCode = 80;
                                    infoBar.scrollOffset = 0;
                                    infoBar.setText(strings.getLine(promptCode));
                                    promptIcon = 0;
                                    subState = SUB_PAUSED;
                                    return;
                                } else {
                                    promptIcon = 2;
                                    GameController.setSoftKeys("O", "P");
                                    // In SUB_CONFIRM the select key reshuffles and key 1024
                                    // accepts (see keyPressed).
                                    subState = SUB_CONFIRM;
                                }
                            }
                        }
                        return;
                }
                return;
            case PHASE_MOVE:
                if (message.payload instanceof Selector) {
                    switch (message.kind) {
                        default:
                            break;

                        case 0:
                            promptIcon = 1;
                            return;

                        case 1:
                            promptIcon = 0;
                            return;

                        case 2:
                            // A running timer is stopped before the move is evaluated. Its kind-1
                            // message is not acted on by onCancelMessage here, so committing a
                            // move does not pass the turn.
                            if (turnTimer.running) {
                                turnTimer.running = false;
                                turnTimer.durationMs = -1L;
                                turnTimer.secondsLeft = -1L;
                                if (turnTimer.listener != null) {
                                    turnTimer.listener.onCancelMessage(
                                            new Message((byte) 1, turnTimer));
                                }
                            }
                            // The anchor becomes the cell the move starts from, and the selector's
                            // position the cell it ends on.
                            Selector sel = (Selector) message.payload;
                            selectedCell.x = sel.anchor.x;
                            selectedCell.y = sel.anchor.y;
                            targetCell.x = sel.position.x;
                            targetCell.y = sel.position.y;
                            enterPhase(PHASE_EVAL);
                            break;
                    }
                }
                break;
        }
    }

    // -------------------------------------------------------- //
    // Move messages
    // -------------------------------------------------------- //

    public final void onMoveMessage(Message message) {
        // currentMove is set to null before the switch, so paint stops drawing the stage whichever
        // branch follows.
        if (!(message.payload instanceof Stage))
            return;
        Stage stage = (Stage) message.payload;
        currentMove = null;
        switch (state) {
            // After a replay both board discs are shown and the result is written to the board.
            // A tie (kind 1) goes on to PHASE_TIE.
            case PHASE_ANIM:
                Disc cell;
                if (stage.getSecondUnit() != null
                        && (cell = board.cellAt(stage.getSecondUnit().getPosition())) != null)
                    cell.setVisible(true);
                if (stage.getFirstUnit() != null
                        && (cell = board.cellAt(stage.getFirstUnit().getPosition())) != null)
                    cell.setVisible(true);
                pendingMove = null;
                switch (stage.getType()) {
                    default:
                        break;

                    // A replayed fight is applied here. Result 1 means the first unit won: the
                    // other disc is removed and the winner moves onto its cell. Result 2 removes
                    // the first unit. The end-of-game checks already ran in the mover's
                    // PHASE_EVAL.
                    case 0: {
                        Disc source = stage.getFirstUnit();
                        Disc target = stage.getSecondUnit();
                        switch (GameScreen2.resolveFight(source, target)) {
                            case 1:
                                board.remove(target.getPosition());
                                board.move(source.getPosition(), target.getPosition());
                                break;
                            case 2:
                                board.remove(source.getPosition());
                                break;
                        }
                        enterPhase(PHASE_MOVE);
                        return;
                    }
                    case 1:
                        enterPhase(PHASE_TIE);
                        return;
                    case 2:
                        // A replayed trap shows the trap disc again and removes the disc that ran
                        // into it.
                        board.cellAt(stage.getSecondUnit().getPosition()).setVisible(true);
                        board.remove(stage.getFirstUnit().getPosition());
                        break;
                    // A replayed plain move moves the disc on the board. After any replay the seat
                    // that watched it starts its PHASE_MOVE.
                    case 4:
                        board.move(stage.getFirstUnit().getPosition(),
                                stage.getSecondUnit().getPosition());
                        break;
                }
                enterPhase(PHASE_MOVE);
                break;
            case PHASE_EVAL:
                // Only kind 0 messages conclude an evaluation; other kinds are ignored in
                // PHASE_EVAL.
                if (message.kind == 0) {
                    switch (stage.getType()) {
                        case 0: {
                            Disc source = stage.getFirstUnit();
                            Disc target = stage.getSecondUnit();
                            // The units are swapped back for a computer seat, so source is always
                            // the mover and target the defender.
                            if (seats[currentSeat].kind == 1) {
                                Disc swap = source;
                                source = target;
                                target = swap;
                            }
                            byte result;
                            switch (result = GameScreen2.resolveFight(source, target)) {
                                case 1:
                                    // After a win, canGoOn() checks the losing side. If that side
                                    // cannot go on, the winner goes into winnerSeat and the game
                                    // ends in PHASE_RESULT below.
                                    if (!canGoOn(target)) {
                                        winnerSeat = currentSeat;
                                    }
                                    break;
                                case 2:
                                    if (!canGoOn(source)) {
                                        winnerSeat = (currentSeat + 1) % 2;
                                    }
                                    break;
                            }
                            // With the game still open, hot-seat play leaves the board change to
                            // the other player's replay in PHASE_ANIM. Against the computer the
                            // result is written to the board now, and the surviving disc is shown
                            // again.
                            if (winnerSeat == -1) {
                                if (aiOpponent == null) {
                                    pendingMove = stage;
                                    nextPhase = PHASE_ANIM;
                                } else {
                                    switch (result) {
                                        case 1:
                                            board.remove(target.getPosition());
                                            board.move(source.getPosition(), target.getPosition());
                                            board.cellAt(target.getPosition()).setVisible(true);
                                            break;
                                        case 2:
                                            board.remove(source.getPosition());
                                            board.cellAt(target.getPosition()).setVisible(true);
                                            break;
                                    }
                                    nextPhase = PHASE_MOVE;
                                }
                                enterPhase(PHASE_HANDOVER);
                                return;
                            }
                            break;
                        }
                        case 1:
                            // A tie keeps the stage in pendingMove and enters PHASE_TIE with the
                            // same seat, which chooses first. Against the computer both board
                            // discs are shown again, since no replay follows.
                            pendingMove = stage;
                            if (aiOpponent != null) {
                                Disc marked;
                                if (stage.getSecondUnit() != null
                                        && (marked = board.cellAt(stage.getSecondUnit().getPosition())) != null)
                                    marked.setVisible(true);
                                if (stage.getFirstUnit() != null
                                        && (marked = board.cellAt(stage.getFirstUnit().getPosition())) != null)
                                    marked.setVisible(true);
                            }
                            enterPhase(PHASE_TIE);
                            return;
                        case 2:
                            // Running into a trap loses the mover's disc. If its owner cannot go
                            // on, the other seat wins and the disc is removed now; otherwise the
                            // same replay-or-apply choice as for fights follows.
                            if (!canGoOn(stage.getFirstUnit())) {
                                winnerSeat = (currentSeat + 1) % 2;
                                board.remove(stage.getFirstUnit().getPosition());
                                break;
                            }
                            if (aiOpponent == null) {
                                pendingMove = stage;
                                nextPhase = PHASE_ANIM;
                            } else {
                                board.cellAt(stage.getSecondUnit().getPosition()).setVisible(true);
                                board.remove(stage.getFirstUnit().getPosition());
                                nextPhase = PHASE_MOVE;
                            }
                            enterPhase(PHASE_HANDOVER);
                            return;
                        // Reaching the flag falls through to PHASE_RESULT. winnerSeat was set
                        // when the stage was built.
                        case 3:
                            break;
                        case 4: {
                            // moved is the mover's real disc, still on its start cell and hidden
                            // since PHASE_EVAL. Against the computer it is shown and moved now.
                            Disc moved = board.cellAt(stage.getFirstUnit().getPosition());
                            if (aiOpponent == null) {
                                pendingMove = stage;
                                nextPhase = PHASE_ANIM;
                            } else {
                                Point dest = stage.getSecondUnit().getPosition();
                                moved.setVisible(true);
                                board.move(moved.getPosition(), dest);
                                nextPhase = PHASE_MOVE;
                            }
                            enterPhase(PHASE_HANDOVER);
                            return;
                        }
                        default:
                            return;
                    }
                    // Reached by a fight that decided the game, a lost last trap run, or a flag
                    // capture.
                    enterPhase(PHASE_RESULT);
                    return;
                }
                break;
        }
    }

    /**
     * Only sets the flag. update() consumes it in PHASE_MOVE for a computer seat.
     */
    public final void requestMove() {
        moveRequested = true;
    }

    /**
     * Only a timeout (kind 0) during PHASE_MOVE passes the turn. The player's move is lost and
     * the other seat starts PHASE_MOVE.
     */
    public final void onCancelMessage(Message message) {
        switch (state) {
            case PHASE_MOVE:
                if (message.kind == 0) {
                    nextPhase = PHASE_MOVE;
                    enterPhase(PHASE_HANDOVER);
                }
                break;
        }
    }

    /**
     * Returns false when the owner of unit cannot go on. That is the case with three or fewer
     * discs of its colour, counting unit itself. It is also the case with exactly four, when the
     * first other disc that is neither flag nor trap has no neighbour that is empty, of the
     * other side or unit's own cell (unit is lost, so that cell is left empty or to the winner).
     * Otherwise it returns true, including when none of the four discs qualifies. Callers turn
     * false into a decided game by setting winnerSeat.
     */
    private boolean canGoOn(Disc unit) {
        Vector pieces;
        if ((pieces = board.findByOwner(unit.getOwner())).size() <= 3)
            return false;
        if (pieces.size() == 4) {
            // the first other piece that is neither flag nor trap decides:
            // it must have a free or enemy neighbour
            for (int i = 0; i < pieces.size(); i++) {
                Disc other;
                if ((other = (Disc) pieces.elementAt(i)).getType() == 5 ||
                        other.getType() == 4 ||
                        other.getPosition().equals(unit.getPosition()))
                    continue;
                // dy 0 steps along x and dy 1 along y, so a disc at (3, 2) checks (2, 2), (3, 1),
                // (4, 2) and (3, 3). Cells off the 7 by 6 board are skipped.
                for (int dx = -1; dx <= 1; dx += 2)
                    for (int dy = 0; dy <= 1; dy++) {
                        int tx = other.getPosition().x + (1 + dy) % 2 * dx;
                        int ty = other.getPosition().y + dy * dx;
                        if (tx >= 0 && tx < 7 && ty >= 0 && ty < 6) {
                            Disc neighbour;
                            if ((neighbour = board.getCell(tx, ty)) == null ||
                                    neighbour.getOwner() != other.getOwner() ||
                                    neighbour.getPosition().equals(unit.getPosition()))
                                return true;
                        }
                    }
                return false;
            }
        }
        return true;
    }

    // -------------------------------------------------------- //
    // Pause / resume
    // -------------------------------------------------------- //

    public final void pause(long time) {
        // Pausing stops sound and writes the save at once. startedAt moves forward by the time
        // since time, so that span is not counted against the turn.
        SoundPlayer.stop();
        SaveManager.getInstance().save();
        turnTimer.startedAt += System.currentTimeMillis() - time;
        paused = true;
    }

    public final void resume() {
        // Only a paused screen reacts: it is unpaused and screen 2 is shown, the same screen
        // update shows when leaving.
        if (paused) {
            paused = false;
            MenuScreen.battleReady = true;
            GameController.showScreen(2);
        }
    }

    // -------------------------------------------------------- //
    // Rendering
    // -------------------------------------------------------- //

    public final void paint(Graphics g) {
        // Each frame first clears the whole screen to the background colour. PHASE_RESULT then
        // gets only the result text; every other phase gets the top strip, the board and its
        // overlays.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x8FBE01);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (state != PHASE_RESULT) {
            g.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            Stopwatch timer = this.turnTimer;
            g.setColor(0);
            g.drawRect(timer.originX, timer.originY, timer.width, timer.height);
            g.setColor(0xC7DF80);
            if (timer.running) {
                // The bar shows secondsLeft, capped at 15 s, as a share of the rectangle. Example:
                // 5 s left in a 131 px rectangle gives (131 - 1) * 5000 / 15000 = 43 px.
                int shown = timer.secondsLeft * 1000L < 15000L ? (int) timer.secondsLeft * 1000 : 15000;
                int barWidth = (timer.width - 1) * shown / 15000;
                g.fillRect(timer.originX + 1, timer.originY + 1, barWidth, timer.height - 1);
            }
            arrow.sprite.draw(g, arrow.position.x, arrow.position.y, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xA0C827);
            // A lighter panel fills the area between the bars, inset by margin at the sides,
            // before the board is drawn over it.
            g.fillRect(margin, topBarHeight, getWidth() - 2 * margin,
                    getHeight() - topBarHeight - commandBarHeight);
            // From here until the matching translate back, drawing is relative to the board's
            // top-left corner.
            g.translate(boardX, boardY);

            // board border
            g.setColor(0xFFFFFF);
            g.drawRect(-2, -2, cellSize * 7 + 3, cellSize * 6 + 3);

            // board background
            g.setColor(0xC7DF80);
            // Every even cell index of the 42, counted row by row, gets the lighter fill. Because
            // 7 is odd the pattern shifts each row: cell 7 (column 0, row 1) stays dark, and cell
            // 8 is filled.
            for (int i = 0; i < (7 * 6); i++) {
                if (i % 2 == 0) {
                    g.fillRect((i % 7) * cellSize, (i / 7) * cellSize, cellSize, cellSize);
                }
            }

            byte faceUpColour;
            // faceUpColour picks which colour is drawn face up. In hot-seat play it is none during
            // a handover or PHASE_READY, otherwise the current player's colour. Against the
            // computer it is always the human's colour.
            if (aiOpponent == null) {
                if (state == PHASE_HANDOVER || state == PHASE_READY) {
                    faceUpColour = -1;
                } else {
                    faceUpColour = seats[currentSeat].colour;
                }
            } else {
                if (seats[currentSeat].kind == 0) {
                    faceUpColour = seats[currentSeat].colour;
                } else {
                    faceUpColour = seats[(currentSeat + 1) % 2].colour;
                }
            }
            // A stage is drawn in one of three ways. A stage in its phase 0 draws its units
            // between the rows, a trap stage draws its sprite at the trap's cell, and any other
            // stage draws all discs and then its own sprite.
            if (state == PHASE_EVAL || state == PHASE_ANIM) {
                if (currentMove != null) {
                    currentMove.drawMarkers(g, board.flipped);
                    if (currentMove.getPhase() == 0) {
                        int firstRow;
                        int endRow;
                        int rowStep;
                        // Rows are drawn in screen order, reversed when the board is flipped. The
                        // two fighting units are drawn after the last column of their row, so they
                        // paint over that row and under the rows that follow.
                        if (!board.flipped) {
                            firstRow = 0;
                            endRow = 6;
                            rowStep = 1;
                        } else {
                            firstRow = 5;
                            endRow = -1;
                            rowStep = -1;
                        }
                        Disc second = this.currentMove.getSecondUnit();
                        Disc first = this.currentMove.getFirstUnit();
                        for (int y = firstRow; y != endRow; y += rowStep) {
                            for (int x = 0; x < 7; x++) {
                                Disc cell;
                                if ((cell = this.board.getCell(x, y)) != null) {
                                    cell.draw(g, faceUpColour);
                                }
                                if (x == 6) {
                                    if (second != null && second.getPosition().y == y) {
                                        second.draw(g, second.getOwner());
                                    }
                                    if (first != null && first.getPosition().y == y) {
                                        first.draw(g, first.getOwner());
                                    }
                                }
                            }
                        }
                    } else if (currentMove.getType() == 2) {
                        Disc unit2 = this.currentMove.getSecondUnit();
                        Disc unit1 = this.currentMove.getFirstUnit();
                        int firstRow;
                        int endRow;
                        int rowStep;
                        Point marker;
                        if (!board.flipped) {
                            firstRow = 0;
                            endRow = 6;
                            rowStep = 1;
                            // The marker sits at the bottom centre of the trap's cell. Flipped,
                            // column x shows at 6 - x and row y at 5 - y, so the bottom edge is at
                            // (6 - y) * cellSize; a trap on row 1 puts it at 5 * cellSize.
                            marker = new Point((unit2.getPosition().x) * cellSize + cellSize / 2, (unit2.getPosition().y + 1) * cellSize);
                        } else {
                            firstRow = 5;
                            endRow = -1;
                            rowStep = -1;
                            marker = new Point((7 - (unit2.getPosition().x) - 1) * cellSize + cellSize / 2, (6 - (unit2.getPosition().y)) * cellSize);
                        }
                        for (int y = firstRow; y != endRow; y += rowStep) {
                            for (int x = 0; x < 7; x++) {
                                Disc cell;
                                if ((cell = this.board.getCell(x, y)) != null) {
                                    cell.draw(g, faceUpColour);
                                }
                                if (x == 6 && unit2 != null && unit2.getPosition().y == y) {
                                    currentMove.getSprite().draw(g, marker.x, marker.y, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                            }
                        }
                        // The first unit is drawn on top until its animation progress reaches 100.
                        if (unit1.getAnimProgress() != 100) {
                            unit1.draw(g, unit1.getOwner());
                        }
                    } else {
                        board.drawAll(g, faceUpColour);
                        currentMove.drawSprite(g, faceUpColour);
                    }
                } else
                    board.drawAll(g, faceUpColour);
            } else {
                // Outside stages the selector frame is drawn under the discs in its side's colour,
                // red for side 1 and blue otherwise, at screen cell (6 - col, 5 - row) when
                // flipped.
                if (selector.visible) {
                    int col = selector.position.x;
                    int row = selector.position.y;
                    if (selector.flipped) {
                        col = 6 - col;
                        row = 5 - row;
                    }
                    g.setColor(selector.side == 1 ? 0xFF0000 : 0x0000FF);
                    switch (selector.phase) {
                        default:
                            break;
                        case 0:
                        case 1:
                            g.drawRect(col * cellSize, row * cellSize, cellSize - 1, cellSize - 1);
                            // selectable adds a second frame one pixel inside the first.
                            if (selector.selectable)
                                g.drawRect(col * cellSize + 1, row * cellSize + 1, cellSize - 3, cellSize - 3);
                            break;
                        case 2:
                            g.drawRect(col * cellSize, row * cellSize, cellSize - 1, cellSize - 1);
                            if (selector.selectable)
                                g.drawRect(col * cellSize + 1, row * cellSize + 1, cellSize - 3, cellSize - 3);
                            // In selector phase 2 an arrow is drawn on each side whose moves entry
                            // is not -1, using that entry as the sprite row: entry 2 above the
                            // cell, 0 below, 3 on the left and 1 on the right.
                            if (selector.moves[2] != -1) {
                                int drawX = col * cellSize + cellSize / 2;
                                int drawY = row * cellSize;
                                selector.arrows.setRow(selector.moves[2]);
                                selector.arrows.setFrame(2);
                                selector.arrows.draw(g, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            if (selector.moves[0] != -1) {
                                int drawX = col * cellSize + cellSize / 2;
                                int drawY = (row + 1) * cellSize;
                                selector.arrows.setRow(selector.moves[0]);
                                selector.arrows.setFrame(0);
                                selector.arrows.draw(g, drawX, drawY, Graphics.TOP | Graphics.HCENTER);
                            }
                            if (selector.moves[3] != -1) {
                                int drawX = col * cellSize;
                                int drawY = row * cellSize + cellSize / 2;
                                selector.arrows.setRow(selector.moves[3]);
                                selector.arrows.setFrame(3);
                                selector.arrows.draw(g, drawX, drawY, Graphics.RIGHT | Graphics.VCENTER);
                            }
                            if (selector.moves[1] != -1) {
                                int drawX = (col + 1) * cellSize;
                                int drawY = row * cellSize + cellSize / 2;
                                selector.arrows.setRow(selector.moves[1]);
                                selector.arrows.setFrame(1);
                                selector.arrows.draw(g, drawX, drawY, Graphics.LEFT | Graphics.VCENTER);
                            }
                            break;
                    }
                }
                board.drawAll(g, faceUpColour);
            }

            // restore and draw the overlays
            g.translate(-boardX, -boardY);
            // Overlays are drawn in screen coordinates. Each info box is centred vertically in the
            // height above the command strip, and the translate is undone after it.
            switch (state) {
                case PHASE_LAYOUT:
                    // During a human layout, SUB_IDLE, SUB_MOVING and SUB_CONFIRM show prompt 27,
                    // 28 or 29 on a strip across the board area. The tutorial sub-states show the
                    // info box instead.
                    if (seats[currentSeat].kind == 0) {
                        int layoutPrompt = -1;
                        switch (subState) {
                            case SUB_IDLE:
                                layoutPrompt = 27;
                                break;
                            case SUB_MOVING:
                                layoutPrompt = 28;
                                break;
                            case SUB_CONFIRM:
                                layoutPrompt = 29;
                                break;
                            case SUB_PAUSED:
                            case SUB_CHOOSING:
                                g.translate(0, (getHeight() - commandBarHeight - infoBar.boxHeight) / 2);
                                infoBar.drawBox(g);
                                g.translate(0, -(getHeight() - commandBarHeight - infoBar.boxHeight) / 2);
                                break;
                        }
                        if (layoutPrompt != -1) {
                            // y is the middle of the area between the bars. A prompt that wraps to
                            // two lines at width - 6 is raised by half a font height, so both
                            // lines sit around the middle.
                            int y = topBarHeight + (getHeight() - commandBarHeight -
                                    topBarHeight >> 1);
                            boolean lineBreak = textRenderer.wrap(strings.getLine(layoutPrompt),
                                    getWidth() - 6).length > 1;
                            if (lineBreak) {
                                y -= textRenderer.font.getHeight() >> 1;
                            }
                            if (subState <= SUB_CONFIRM) {
                                g.setColor(0xA0C827);
                                g.fillRect(0, y - textRenderer.font.getHeight(),
                                        getWidth(),
                                        (textRenderer.font.getHeight() << (lineBreak ? 1 : 0)) + 5);
                            }
                            textRenderer.drawLines(g,
                                    strings.getLine(layoutPrompt),
                                    getWidth() - 6, getWidth() >> 1, y, Graphics.BASELINE | Graphics.HCENTER);
                        }
                        return;
                    }
                    break;
                case PHASE_MOVE:
                    if (subState == SUB_MOVING) {
                        g.translate(0, (getHeight() - commandBarHeight - infoBar.boxHeight) / 2);
                        infoBar.drawBox(g);
                        g.translate(0, -(getHeight() - commandBarHeight - infoBar.boxHeight) / 2);
                        return;
                    }
                    break;
                case PHASE_TIE:
                    // Only a human choosing in PHASE_TIE sees the row of choices; the computer
                    // chooses without it.
                    if (seats[currentSeat].kind != 1) {
                        g.translate(0, (getHeight() - commandBarHeight - infoBar.boxHeight) / 2);
                        infoBar.drawBox(g);

                        // The choices sit at quarters of a 128 px strip centred on the screen.
                        g.translate((getWidth() - 128) / 2, 0);
                        // assignment option box
                        int boxX = (((choiceIndex + 1) << 7) / 4) - (weaponIcons.frameWidth / 2) - 3;
                        // The highlight box sits 18 px above the bottom of the info box and is 6
                        // px wider than an icon. Example: choiceIndex 1 gives boxX = (2 * 128) / 4
                        // - frameWidth / 2 - 3, centring the box on x 64 of the strip.
                        int boxY = infoBar.boxHeight - 10 - 8 - weaponIcons.frameHeight;
                        int boxWidth = weaponIcons.frameWidth + 6;
                        int boxHeight = weaponIcons.frameHeight + 3;
                        g.setColor(0xA0C827);
                        g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 8, 8);
                        g.setColor(0xFFFFFF);
                        g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 8, 8);
                        // indicators

                        weaponIcons.setFrame(0);
                        // Left to right the icons use rows 5, 3 and 1 of weaponIcons. keyPressed
                        // assigns types 2, 1 and 3 for choiceIndex 0, 1 and 2, in that order.
                        weaponIcons.setRow(5);
                        weaponIcons.draw(g, (32 - (weaponIcons.frameWidth / 6)),
                                infoBar.boxHeight - 10 - 8 + 2 - (weaponIcons.frameHeight / 2),
                                Graphics.HCENTER | Graphics.VCENTER);
                        weaponIcons.setRow(3);
                        weaponIcons.draw(g, (64 - (weaponIcons.frameWidth / 6)),
                                infoBar.boxHeight - 10 - 8 - (weaponIcons.frameHeight / 2),
                                Graphics.HCENTER | Graphics.VCENTER);
                        weaponIcons.setRow(1);
                        weaponIcons.draw(g, (96 - (weaponIcons.frameWidth / 6)),
                                infoBar.boxHeight - 10 - 8 - (weaponIcons.frameHeight / 2),
                                Graphics.HCENTER | Graphics.VCENTER);

                        g.translate(-(getWidth() - 128) / 2,
                                -(getHeight() - commandBarHeight - infoBar.boxHeight) / 2);
                    }
                    break;
                case PHASE_HANDOVER:
                    if (aiOpponent == null) {
                        g.translate(0, (getHeight() - commandBarHeight - infoBar.boxHeight) / 2);
                        infoBar.drawBox(g);
                        g.translate(0, -(getHeight() - commandBarHeight - infoBar.boxHeight) / 2);
                        return;
                    }
                    break;
                case PHASE_READY:
                    g.translate(0, (getHeight() - commandBarHeight - infoBar.boxHeight) / 2);
                    infoBar.drawBox(g);
                    g.translate(0, -(getHeight() - commandBarHeight - infoBar.boxHeight) / 2);
                    return;
                default:
                    break;
            }
            return;
        }
        // victory/defeat screen
        int available = getHeight() - commandBarHeight;
        // The result screen splits the height above the command strip between the result lines and
        // one header line, in proportion to their text heights. Example: 3 lines of a 12 px font
        // in 180 px give linesHeight 48, resultHeight 3 * 12 * 180 / 48 = 135 and headerHeight 45.
        int linesHeight = resultLines.length * resultText.font.getHeight()
                + textRenderer.font.getHeight();
        int resultHeight = resultLines.length * resultText.font.getHeight() * available / linesHeight;
        int scoreHeight = available * 0 / linesHeight;
        int headerHeight = textRenderer.font.getHeight() * available / linesHeight;
        // The lines are centred in their share, at 135 / 2 - 36 / 2 = 49 with the numbers above.
        // The header is then centred at 135 + 0 + 22 = 157.
        int resultStartY = resultHeight / 2 - resultLines.length * resultText.font.getHeight() / 2;
        int lineY = resultStartY;
        for (int i = 0; i < resultLines.length; i++) {
            resultText.drawText(g, resultLines[i], getWidth() / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += resultText.lineHeight;
        }
        int headerY = resultHeight + scoreHeight + headerHeight / 2;
        textRenderer.drawText(g, strings.getLine(70), getWidth() / 2, headerY,
                Graphics.HCENTER | Graphics.VCENTER);
        // In SUB_MOVING the info box with message 73 is drawn over the result.
        if (subState == SUB_MOVING) {
            g.translate(0, (getHeight() - commandBarHeight - infoBar.boxHeight) / 2);
            infoBar.drawBox(g);
            g.translate(0, -(getHeight() - commandBarHeight - infoBar.boxHeight) / 2);
        }
    }

    // -------------------------------------------------------- //
    // Command hint icons
    // -------------------------------------------------------- //

    public final void paintSoftKeys(Graphics g, String left, String right) {

        // Soft-key labels map to frames of commandIcons: O to 3, C to 2, P to 4, and B to 0 on the
        // left but 1 on the right. Any other label draws no icon.
        int leftIcon = -1;
        if (left.equals("O")) {
            leftIcon = 3;
        } else if (left.equals("B")) {
            leftIcon = 0;
        } else if (left.equals("C")) {
            leftIcon = 2;
        } else if (left.equals("P")) {
            leftIcon = 4;
        }
        if (leftIcon != -1) {
            commandIcons.setFrame(leftIcon);
            // The anchors pin the icons 2 px in from the lower corners.
            commandIcons.draw(g, 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        }

        int rightIcon = -1;
        if (right.equals("O")) {
            rightIcon = 3;
        } else if (right.equals("B")) {
            rightIcon = 1;
        } else if (right.equals("C")) {
            rightIcon = 2;
        } else if (right.equals("P")) {
            rightIcon = 4;
        }
        if (rightIcon != -1) {
            commandIcons.setFrame(rightIcon);
            commandIcons.draw(g, getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The prompt icon is drawn centred, 4 px above the bottom edge, between the two soft-key
        // icons.
        if (promptIcon != -1) {
            promptIcons.setFrame(promptIcon);
            promptIcons.draw(g, getWidth() >> 1, getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // -------------------------------------------------------- //
    // Combat resolution
    // -------------------------------------------------------- //

    public static byte resolveFight(Disc a, Disc b) {
        // Returns 0 for equal types, 1 when a beats b, and 2 when b beats a: type 2 beats 1, 3
        // beats 2 and 1 beats 3. Any pair with a type outside 1 to 3 also returns 0. Example: a of
        // type 3 against b of type 2 returns 1.
        if (a.getType() == b.getType())
            return 0;
        switch (b.getType()) {
            case 1:
                switch (a.getType()) {
                    case 2:
                        return 1;
                    case 3:
                        return 2;
                }
                return 0;
            case 2:
                switch (a.getType()) {
                    case 1:
                        return 2;
                    case 3:
                        return 1;
                }
                return 0;
            case 3:
                switch (a.getType()) {
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                }
                return 0;
        }
        return 0;
    }

    // -------------------------------------------------------- //
    // Input handling
    // -------------------------------------------------------- //

    public final void keyPressed(int keyCode) {
        // Key codes come in pairs that act the same: 1 and 16384, 2 and 1048576, 4 and 65536, 8
        // and 262144, 16 and 131072. Keys are ignored during a computer seat's layout, move and
        // tie, and key 2048 is checked after the switch in every phase.
        switch (state) {
            case PHASE_LAYOUT:
                if (seats[currentSeat].kind != 1) {
                    switch (keyCode) {
                        case 1:
                        case 16384:
                            switch (subState) {
                                case SUB_IDLE:
                                case SUB_MOVING:
                                    selector.handleKey((byte) 2);
                                    break;
                                case SUB_PAUSED:
                                    infoBar.scrollUp();
                                    break;
                            }
                            break;
                        case 2:
                        case 1048576:
                            switch (subState) {
                                case SUB_IDLE:
                                case SUB_MOVING:
                                    selector.handleKey((byte) 0);
                                    break;
                                case SUB_PAUSED:
                                    infoBar.scrollDown();
                                    break;
                            }
                            break;
                        case 4:
                        case 65536:
                            switch (subState) {
                                case SUB_IDLE:
                                case SUB_MOVING:
                                    selector.handleKey((byte) 3);
                                    break;
                            }
                            break;
                        case 8:
                        case 262144:
                            switch (subState) {
                                case SUB_IDLE:
                                case SUB_MOVING:
                                    selector.handleKey((byte) 1);
                                    break;
                            }
                            break;
                        case 16:
                        case 131072:
                            switch (subState) {
                                case SUB_IDLE:
                                case SUB_MOVING:
                                    selector.select();
                                    break;
                                case SUB_CONFIRM:
                                    // In SUB_CONFIRM the select key deals a new random army, while
                                    // the flag and trap stay where they are.
                                    shuffleArmy();
                                    break;
                                case SUB_PAUSED:
                                    // The tutorial steps run as follows: 77 leads to 78, and 78
                                    // returns to choosing the flag. 79, shown after the flag,
                                    // returns to picking the trap, and 80, shown after the trap,
                                    // opens the confirm step.
                                    switch (promptCode) {
                                        case 77:
                                            promptCode = 78;
                                            infoBar.scrollOffset = 0;
                                            infoBar.setText(strings.getLine(promptCode));
                                            break;
                                        case 78:
                                            subState = SUB_IDLE;
                                            promptIcon = seats[currentSeat].colour == 0 ? (byte) 3 : (byte) 4;
                                            break;
                                        case 79:
                                            promptIcon = 5;
                                            subState = SUB_MOVING;
                                            break;
                                        case 80:
                                            GameController.setSoftKeys("O", "P");
                                            promptIcon = 2;
                                            subState = SUB_CONFIRM;
                                            break;
                                    }
                                    break;
                                case SUB_CHOOSING:
                                    // Select in SUB_CHOOSING starts the tutorial walk at message
                                    // 77; key 1024 below skips it and turns the tutorial setting
                                    // off.
                                    promptCode = 77;
                                    infoBar.scrollOffset = 0;
                                    infoBar.setText(strings.getLine(promptCode));
                                    promptIcon = 0;
                                    subState = SUB_PAUSED;
                                    GameController.setSoftKeys(null, "P");
                                    break;
                            }
                            break;
                        case 1024:
                            switch (subState) {
                                case SUB_CONFIRM:
                                    // As in update's computer layout, seat 0 hands over to seat
                                    // 1's layout, and seat 1 hands over to seat 0's first move.
                                    nextPhase = currentSeat == 0 ?
                                            PHASE_LAYOUT :
                                            PHASE_MOVE;
                                    enterPhase(PHASE_HANDOVER);
                                    break;
                                case SUB_CHOOSING:
                                    promptIcon = seats[currentSeat].colour == 0 ?
                                            (byte) 3 : (byte) 4;
                                    subState = SUB_IDLE;
                                    GameState.getInstance().tutorialRunning = false;
                                    Settings.getInstance().setTutorialEnabled(false);
                                    GameController.setSoftKeys(null, "P");
                                    break;
                            }
                            break;
                    }
                }
                break;
            case PHASE_MOVE:
                if (seats[currentSeat].kind != 1) {
                    switch (subState) {
                        case SUB_IDLE:
                            switch (keyCode) {
                                case 1:
                                case 16384:
                                    selector.handleKey((byte) 2);
                                    break;
                                case 2:
                                case 1048576:
                                    selector.handleKey((byte) 0);
                                    break;
                                case 4:
                                case 65536:
                                    selector.handleKey((byte) 3);
                                    break;
                                case 8:
                                case 262144:
                                    selector.handleKey((byte) 1);
                                    break;
                                case 16:
                                case 131072:
                                    selector.select();
                                    break;
                            }
                            break;
                        case SUB_MOVING:
                            switch (keyCode) {
                                case 1:
                                case 16384:
                                    infoBar.scrollUp();
                                    break;
                                case 2:
                                case 1048576:
                                    infoBar.scrollDown();
                                    break;
                                case 16:
                                case 131072:
                                    GameController.setSoftKeys(null, "P");
                                    // Closing the tutorial box starts the turn. The timer uses a
                                    // saved remainder once if there is one, the selector appears,
                                    // and the tutorial is switched off for good.
                                    if (Settings.getInstance().isTimerEnabled() &&
                                            seats[currentSeat].kind == 0) {
                                        long duration = 15000L;
                                        GameState state = GameState.getInstance();
                                        if (state.hasSave) {
                                            if (state.timerLeft != -1L) {
                                                turnTimer.start(state.timerLeft);
                                                state.timerLeft = -1L;
                                            } else {
                                                turnTimer.start(duration);
                                            }
                                        } else {
                                            turnTimer.start(duration);
                                        }
                                        turnTimer.listener = this;
                                    }
                                    subState = SUB_IDLE;
                                    promptCode = 0;
                                    selector.visible = true;
                                    GameState.getInstance().tutorialRunning = false;
                                    Settings.getInstance().setTutorialEnabled(false);
                                    break;
                            }
                            break;
                    }
                }
                break;
            case PHASE_TIE:
                if (seats[currentSeat].kind != 1) {
                    switch (keyCode) {
                        case 4:
                        case 65536:
                            // Adding 3 before subtracting keeps choiceIndex in 0..2: from 0 it goes
                            // to 2.
                            choiceIndex = (byte) ((choiceIndex + 3 - 1) % 3);
                            break;
                        case 8:
                        case 262144:
                            choiceIndex = (byte) ((choiceIndex + 1) % 3);
                            break;
                        case 16:
                        case 131072:
                            try {
                                // The seat that started the tie retypes its own disc at
                                // selectedCell; the other seat retypes the defender at targetCell.
                                int markerX = currentSeat == tieSeat ? selectedCell.x : targetCell.x;
                                int markerY = currentSeat == tieSeat ? selectedCell.y : targetCell.y;
                                switch (choiceIndex) {
                                    case 0:
                                        board.getCell(markerX, markerY).setType((byte) 2);
                                        break;
                                    case 1:
                                        board.getCell(markerX, markerY).setType((byte) 1);
                                        break;
                                    case 2:
                                        board.getCell(markerX, markerY).setType((byte) 3);
                                        break;
                                }
                            } catch (Exception ex) {
                            }
                            // After the starting seat chooses, hot-seat play replays the tie for
                            // the other player, who then chooses in PHASE_TIE; against the
                            // computer the computer chooses next. After the second choice the pair
                            // fights again.
                            nextPhase = currentSeat == tieSeat ?
                                    (aiOpponent == null ?
                                            PHASE_ANIM :
                                            PHASE_TIE) :
                                    PHASE_EVAL;
                            enterPhase(PHASE_HANDOVER);
                            break;
                    }
                }
                break;
            case PHASE_HANDOVER:
                // A select key from the human seat to act ends the handover at once. Against the
                // computer, update also ends it when the arrow stops.
                if (seats[currentSeat].kind == 0 &&
                        (keyCode == 16 || keyCode == 131072)) {
                    enterPhase(nextPhase);
                }
                break;
            case PHASE_RESULT:
                switch (subState) {

                    case SUB_IDLE:
                        // Key 1024 on the result starts a rematch. The computer's level is written
                        // to the settings first, because setupNewGame reads the level from there.
                        if (keyCode == 1024) {
                            pendingMove = currentMove = null;
                            if (aiOpponent != null)
                                Settings.getInstance().setAiLevel(aiOpponent.level);
                            setupNewGame();
                            exitRequested = false;
                            moveRequested = false;
                            arrow.setDirection(seats[currentSeat].colour);
                            Disc.highlightOn = false;
                        }
                        break;
                    case SUB_MOVING:
                        // Select closes message 73 and brings up the O and C soft keys.
                        if (keyCode == 16 || keyCode == 131072) {
                            GameController.setSoftKeys("O", "C");
                            promptIcon = -1;
                            subState = SUB_IDLE;
                        }
                        break;
                }
                break;
            case PHASE_READY:
                // Resumes the saved phase. PHASE_EVAL takes its cells from the restored
                // currentMove, and PHASE_ANIM hides the board discs on the replayed cells.
                if (keyCode == 16 || keyCode == 131072) {
                    enterPhase(nextPhase);
                    if (nextPhase == PHASE_EVAL) {
                        // A computer's fight stage holds its units swapped (see update()).
                        boolean swapped = currentMove.getType() == 0 && seats[currentSeat].kind == 1;
                        // Example: a computer's fight restored with the defender first takes
                        // selectedCell from the second unit, which is the mover's cell.
                        selectedCell = (swapped ? currentMove.getSecondUnit() : currentMove.getFirstUnit()).getPosition();
                        targetCell = (swapped ? currentMove.getFirstUnit() : currentMove.getSecondUnit()).getPosition();
                    }
                    if (nextPhase == PHASE_ANIM) {
                        Disc cell;
                        if ((cell = board.cellAt(pendingMove.getFirstUnit().
                                        getPosition())) != null)
                            cell.setVisible(false);
                        if ((cell = board.cellAt(pendingMove.getSecondUnit().
                                        getPosition())) != null)
                            cell.setVisible(false);
                    }
                }
                break;
        }
        // Key 2048 asks to leave, except during a handover, in PHASE_READY, or while message 73
        // shows on the result. update acts on it on its next tick.
        if (keyCode == 2048 &&
                state != PHASE_HANDOVER &&
                state != PHASE_READY &&
                (state != PHASE_RESULT || subState == SUB_IDLE)) {
            exitRequested = true;
        }
    }

    /**
     * Gives the current seat's discs other than flag and trap four of type 2, four of type 1 and
     * four of type 3, which needs exactly 12 such discs. Types 1 to 3 from an earlier call are
     * cleared first, so calling it again deals anew.
     */
    private void shuffleArmy() {
        Vector pieces = board.findByOwner(seats[currentSeat].colour);
        for (int i = 0; i < pieces.size(); i++) {
            byte type;
            if ((type = ((Disc) pieces.elementAt(i)).getType()) == 1
                    || type == 2 || type == 3) {
                ((Disc) pieces.elementAt(i)).setType((byte) 0);
            }
        }
        int total = 12;
        for (int i = 0; i < 4; i++) {
            // count is how many further type-0 discs to skip after the first one, so with total 12
            // any of the 12 free discs can be chosen. total falls by one per pick as one fewer
            // disc stays free. Example: count 2 picks the third type-0 disc in list order.
            int count = Rand.nextInt(total--);
            int idx = 0;
            for (; ((Disc) pieces.elementAt(idx)).getType() != 0; idx++) ;
            for (int k = 0; k < count; k++) {
                idx++;
                for (; ((Disc) pieces.elementAt(idx)).getType() != 0; idx++) ;
            }
            ((Disc) pieces.elementAt(idx)).setType((byte) 2);
        }
        // Four more picks among the 8 discs still free, with total running from 8 down to 5,
        // become type 1.
        for (int i = 0; i < 4; i++) {
            int count = Rand.nextInt(total--);
            int idx = 0;
            for (; ((Disc) pieces.elementAt(idx)).getType() != 0; idx++) ;
            for (int k = 0; k < count; k++) {
                idx++;
                for (; ((Disc) pieces.elementAt(idx)).getType() != 0; idx++) ;
            }
            ((Disc) pieces.elementAt(idx)).setType((byte) 1);
        }
        // The 4 discs still at type 0 become type 3.
        for (int i = 0; i < pieces.size(); i++) {
            Disc piece;
            if ((piece = (Disc) pieces.elementAt(i)).getType() == 0) {
                piece.setType((byte) 3);
            }
        }
    }
}
