/*
 * Drives one match from loading to rematch. loadStep builds fonts, sprites, layout and the board
 * in 28 ordered stages; the last stage either rebuilds a saved match from GameSession or deals a
 * fresh board through initBoard. Play then moves through the byte states by enterState, which is
 * called from update, keyPressed and the cursor, move and timer callbacks, while pendingAction
 * holds the state that a hand-over or the restore prompt leads to. Each move or fight is animated
 * by a StageController held in activeMove. In hot-seat play the finished controller is kept in
 * pendingMove, so the other seat watches it replayed before the board changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match screen for a 7 by 6 board. Each of two seats is human or computer-controlled, places a
 * type 5 and a type 4 piece, gets weapon types 1 to 3, and fights by moving onto enemy pieces.
 * Loading is staged through loadStep, and play is a byte state machine driven by update, key
 * presses and event callbacks.
 */
public final class GameplayScreen extends GameScreen
{
    /**
     * Spacing in pixels around the bars and panels, set in stage 1 from the larger screen side. It
     * is static, so the layout in stages 2, 6 and 7 and in paint reads whatever value was computed
     * last.
     */
    private static int margin;
    /**
     * Height of the bar holding the turn indicator, weapon sprite and timer, set in stage 6.
     * Stages 7 and 8 and paint subtract it from the screen height.
     */
    private static int topBarHeight;
    /**
     * Pixel origin of the board grid, set in stage 7 together with boardY. paint translates by
     * both before drawing the board and back afterwards, so board drawing works in cell units from
     * 0.
     */
    private static int boardX;
    private static int boardY;
    /**
     * Side of one square cell in pixels, set in stage 7 as the smaller of the width fit and the
     * height fit. It is public and static, so code outside this class can read the same size.
     */
    public static int cellSize;

    /**
     * Height kept free at the bottom for the soft-key sprites: the frame height plus one margin
     * above and one below, set in stage 2.
     */
    private static int commandBarHeight;
    /**
     * Frame count of the sprites built in stages 12, 13, 15 and 16; stages 14 and 17 use one frame
     * fewer. Each duration array passed with these sprites has one entry per frame, so changing a
     * count means changing its array too.
     */
    private int pieceFrames = 7;
    /**
     * Frame count of the three tie sprites of stages 18 to 20, whose duration arrays hold three
     * entries each.
     */
    private int tieFrames = 3;

    /**
     * saveSession stores these values as savedState, and pendingAction is also set from the bare
     * numbers 0 to 4 elsewhere. Renumbering them would therefore break saved games and those
     * literal assignments.
     */
    private final byte STATE_SETUP = 0;
    private final byte STATE_SELECT_MOVE = 1;
    private final byte STATE_PLAY_MOVE = 2;
    private final byte STATE_REPLAY_MOVE = 3;
    private final byte STATE_CHOOSE_WEAPON = 4;
    private final byte STATE_HAND_OVER = 5;
    private final byte STATE_GAME_OVER = 6;
    /**
     * Entered only from stage 28. It shows a message over the board and waits for confirm, which
     * then enters pendingAction.
     */
    private final byte STATE_RESTORE_PROMPT = 7;

    /**
     * Builds one part of the screen per stage, 1 to 28, and relies on rising order. Stage 6 hands
     * smallFont from stage 4 to the timer, stage 7 needs the bar heights from stages 2 and 6,
     * stage 8 needs smallFont, stage 25 reuses the image from stage 11, stage 27 needs the board
     * from stage 1, and stage 28 uses nearly everything. Any other stage number does nothing.
     */
    public final void loadStep(int stage)
    {
        switch (stage)
        {
            case 1:
            {
                this.textTable = AppContext.get().getStrings();

                // Compute margins
                int screenDim = (getWidth() > getHeight()) ? getWidth() : getHeight();
                // Example: a 176 by 208 screen has a larger side of 208, so margin is 6; a 128 by
                // 160 screen gives 4; a screen under 130 on both sides gives 2.
                if (screenDim < 130)
                    GameplayScreen.margin = 2;
                else if (screenDim < 180)
                    GameplayScreen.margin = 4;
                else
                    GameplayScreen.margin = 6;

                // The board is created before any graphics. The cursor in stage 27 and the
                // computer player in stage 28 are built on this same instance.
                board = new Board();
                break;
            }
            case 2:
            {
                // The command sprite has 5 frames, and paintSoftKeys picks frames 0 to 4 from the
                // label strings.
                commandSprite = new AnimatedSprite(ImageLoader.load("commands.png"), 5, 1, null);
                GameplayScreen.commandBarHeight = commandSprite.frameHeight + (GameplayScreen.margin << 1);
                break;
            }
            case 3:
            {
                // The status sprite has 6 frames, and paintSoftKeys draws frame hintIndex, so
                // every hintIndex the state machine sets stays within 0 to 5 or is -1.
                statusSprite = new AnimatedSprite(ImageLoader.load("commandsC.png"), 6, 1, null);
                break;
            }
            case 4:
            {
                try
                {
                    // Any exception while loading the bitmap font image or its description file
                    // falls back to a font built from the platform default Font, so later text
                    // drawing still has a font object.
                    smallFont = new BitmapFont(ImageLoader.load("font_middle.png"), "/res/font_middle.des");
                }
                catch (final Exception e)
                {
                    smallFont = new BitmapFont(Font.getDefaultFont(), 0);
                }
                break;
            }
            case 5:
            {
                try
                {
                    bigFont = new BitmapFont(ImageLoader.load("font_big.png"), "/res/font_big.des");
                }
                catch (final Exception e)
                {
                    bigFont = new BitmapFont(Font.getDefaultFont(), 0xFFFFFF);
                }
                break;
            }
            case 6:
            {
                final AnimatedSprite indicatorSprite = new AnimatedSprite(ImageLoader.load("indicator.png"), 4, 1, null);
                // The sprite is wrapped in the TurnIndicator and then set to its last frame. From
                // there update steps it toward frame 0 or on toward the last frame, depending on
                // the indicator's mode.
                turnIndicator = new TurnIndicator(indicatorSprite);
                indicatorSprite.setFrame(indicatorSprite.frameCount - 1);
                final AnimatedSprite timerSprite = new AnimatedSprite(ImageLoader.load("timer.png"), 6, 1, null);
                // The timer draws its seconds with smallFont, which is why stage 4 has to run
                // before this stage.
                timer = new CountdownTimer(timerSprite, smallFont);
                rpsSprite = new AnimatedSprite(ImageLoader.load("rps.png"), 1, 1, null);
                // The bar is as tall as the tallest of the three sprite frames plus a margin above
                // and below. Example: frames 30, 36 and 24 px high with margin 6 give a bar 48 px
                // high.
                GameplayScreen.topBarHeight = Math.max(indicatorSprite.frameHeight, Math.max(timerSprite.frameHeight, rpsSprite.frameHeight)) + 2 * GameplayScreen.margin;
                // The bar background and the two panels are painted once into backBuffer here.
                // paint only copies this image each frame and draws the live sprites on top of it.
                backBuffer = ImageLoader.createImage(getWidth(), GameplayScreen.topBarHeight);
                backGraphics = backBuffer.getGraphics();
                backGraphics.setColor(0x8FBE01);
                backGraphics.fillRect(0, 0, getWidth(), GameplayScreen.topBarHeight);
                backGraphics.setColor(0xA0C827);

                // Calculate scaled widths
                final int totalW = indicatorSprite.frameWidth + timerSprite.frameWidth + rpsSprite.frameWidth;
                final int indicatorW = indicatorSprite.frameWidth * getWidth() / totalW;
                final int rpsW = rpsSprite.frameWidth * getWidth() / totalW;
                rpsCenter = new Point(indicatorW + rpsW / 2, GameplayScreen.topBarHeight / 2);

                // The two panels are scaled to the width less four margins instead. With the same
                // sprites and margin 6, innerW is 152 and each panel is 40 * 152 / 120 = 50 px
                // wide. The indicator panel spans x 6 to 56 with its centre at 31, and the timer
                // panel spans x 120 to 170 with its centre at 145.
                final int innerW = getWidth() - 4 * GameplayScreen.margin;
                int w = indicatorSprite.frameWidth * innerW / totalW;
                backGraphics.fillRect(GameplayScreen.margin, GameplayScreen.margin, w, GameplayScreen.topBarHeight - 2 * GameplayScreen.margin);
                turnIndicator.position = new Point(GameplayScreen.margin + w / 2, GameplayScreen.topBarHeight / 2).copy();
                w = timerSprite.frameWidth * innerW / totalW;
                backGraphics.fillRect(getWidth() - w - GameplayScreen.margin, GameplayScreen.margin, w, GameplayScreen.topBarHeight - 2 * GameplayScreen.margin);
                timer.position = new Point(getWidth() - GameplayScreen.margin - w / 2, GameplayScreen.topBarHeight / 2).copy();
                break;
            }
            case 7:
            {
                // The cell size is the smaller of two fits: seven cells across the width less four
                // margins, and six rows in the space between the bars less two margins. Example:
                // 176 by 208 with margin 6, top bar 40 and command bar 20 gives 152 / 7 = 21 and
                // 136 / 6 = 22, so cells are 21 px.
                GameplayScreen.cellSize = (getWidth() - 4 * GameplayScreen.margin) / 7;
                final int cellH = (getHeight() - GameplayScreen.topBarHeight - GameplayScreen.commandBarHeight - 2 * GameplayScreen.margin) / 6;
                if (GameplayScreen.cellSize > cellH)
                    GameplayScreen.cellSize = cellH;
                // The grid is centred across the screen and centred vertically between the bars.
                // With the numbers above the grid is 147 by 126 px, so boardX is (176 - 147) / 2 =
                // 14 and boardY is (208 - 20 - 40 - 126) / 2 + 40 = 51.
                GameplayScreen.boardX = (getWidth() - GameplayScreen.cellSize * 7) / 2;
                GameplayScreen.boardY = (getHeight() - GameplayScreen.commandBarHeight - GameplayScreen.topBarHeight - GameplayScreen.cellSize * 6) / 2 + GameplayScreen.topBarHeight;
                break;
            }
            case 8:
            {
                final AnimatedSprite dialogSprite = new AnimatedSprite(ImageLoader.load("dialogue.png"), 1, 2, null);
                // The message box is given the height of the play area between the two bars, and
                // it draws with smallFont from stage 4.
                messageBox = new MessageBox(dialogSprite, smallFont, getHeight() - GameplayScreen.topBarHeight - GameplayScreen.commandBarHeight);
                break;
            }
            case 9:
            {
                Piece.warriorsImage = ImageLoader.load("warriors.png");
                break;
            }
            case 10:
            {
                Piece.shadowImage = ImageLoader.load("shadow.png");
                // prepareShadows runs only after shadowImage has been assigned on the line before.
                Piece.prepareShadows();
                break;
            }
            case 11:
            {
                Piece.weaponsImage = ImageLoader.load("weapons.png");
                break;
            }
            case 12:
            {
                // Each duration array holds one number per frame: seven for the 7-frame sprites of
                // this group and six for the 6-frame ones.
                StageController.blueRockSprite = new AnimatedSprite(
                    ImageLoader.load("blueRS.png"), pieceFrames, 1,
                    new int[][]{{3, 2, 2, 1, 1, 2, 3}});
                break;
            }
            case 13:
            {
                StageController.bluePaperSprite = new AnimatedSprite(
                    ImageLoader.load("bluePR.png"), pieceFrames, 1,
                    new int[][]{{3, 2, 2, 1, 2, 1, 3}});
                break;
            }
            case 14:
            {
                StageController.blueScissorsSprite = new AnimatedSprite(
                    ImageLoader.load("blueSP.png"), pieceFrames - 1, 1,
                    new int[][]{{3, 2, 1, 1, 2, 3}});
                break;
            }
            case 15:
            {
                StageController.redRockSprite = new AnimatedSprite(
                    ImageLoader.load("redRS.png"), pieceFrames, 1,
                    new int[][]{{3, 2, 2, 1, 1, 2, 3}});
                break;
            }
            case 16:
            {
                StageController.redPaperSprite = new AnimatedSprite(
                    ImageLoader.load("redPR.png"), pieceFrames, 1,
                    new int[][]{{3, 2, 2, 1, 2, 1, 3}});
                break;
            }
            case 17:
            {
                StageController.redScissorsSprite = new AnimatedSprite(
                    ImageLoader.load("redSP.png"), pieceFrames - 1, 1,
                    new int[][]{{3, 2, 1, 1, 2, 3}});
                break;
            }
            case 18:
            {
                StageController.rockTieSprite = new AnimatedSprite(
                    ImageLoader.load("tieR.png"), tieFrames, 1,
                    new int[][]{{1, 2, 5}});
                break;
            }
            case 19:
            {
                StageController.paperTieSprite = new AnimatedSprite(
                    ImageLoader.load("tieP.png"), tieFrames, 1,
                    new int[][]{{1, 2, 5}});
                break;
            }
            case 20:
            {
                StageController.scissorsTieSprite = new AnimatedSprite(
                    ImageLoader.load("tieS.png"), tieFrames, 1,
                    new int[][]{{1, 2, 5}});
                break;
            }
            case 21:
            {
                final Image winnerImage = ImageLoader.load("winner.png");
                // The width of the loaded image decides whether each of the two sequences is cut
                // into 4 or 5 frames. Each sequence gets a duration array of matching length.
                if (winnerImage.getWidth() == 180)
                {
                    StageController.winnerSprite = new AnimatedSprite(winnerImage, 4, 2,
                        new int[][]{{1, 2, 2, 4}, {1, 2, 2, 4}});
                }
                else
                {
                    StageController.winnerSprite = new AnimatedSprite(winnerImage, 5, 2,
                        new int[][]{{1, 1, 2, 2, 4}, {1, 1, 2, 2, 4}});
                }
                break;
            }
            case 22:
            {
                StageController.trapSprite = new AnimatedSprite(
                    ImageLoader.load("trap.png"), 3, 1,
                    new int[][]{{3, 2, 3}});
                break;
            }
            case 23:
            {
                SoundManager.loadSounds(Constants.soundNames, Constants.soundData);
                break;
            }
            case 24:
            {
                endSprite = new AnimatedSprite(ImageLoader.load("end.png"), 2, 2,
                    new int[][]{{4, 4}, {4, 4}});
                break;
            }
            case 25:
            {
                // This stage reuses Piece.weaponsImage from stage 11, so stage 11 has to run
                // first. The image is cut into 3 frames in each of 6 sequences, and paint uses
                // sequences 5, 3 and 1. unload has no separate release for it.
                choiceSprite = new AnimatedSprite(Piece.weaponsImage, 3, 6, null);
                break;
            }
            case 26:
            {
                tileImage = ImageLoader.load("alpha.png");
                break;
            }
            case 27:
            {
                final AnimatedSprite actionSprite = new AnimatedSprite(ImageLoader.load("action.png"), 4, 2, null);
                // The cursor works on the board created in stage 1.
                cursor = new Cursor(board, actionSprite);
                cursor.owner = this;
                break;
            }
            case 28:
            {
                // Both controllers, the winner and the message id are reset before either branch.
                // A restore that throws partway therefore carries no fight or winner over from an
                // earlier match.
                pendingMove = null;
                activeMove = null;
                winnerSeat = -1;
                messageId = 0;
                // hasSave chooses between resuming a saved match and dealing a new one. All reads
                // of the save sit in one try block. An exception there stops the restore partway,
                // is swallowed, and the steps after the if still run.
                if (GameSession.get().hasSave)
                {
                    final GameSession save = GameSession.get();
                    try
                    {
                        // Seat 0's cursor starts at (3, 5) and seat 1's at (3, 0), the middle
                        // column of each seat's home row. A seat with control 1 gets the
                        // ComputerPlayer, built with that seat's index and cpuSide, into which
                        // saveSession writes cpu.difficulty.
                        players[0] = new Player2(this);
                        players[0].control = save.sidesSaved[0];
                        players[0].side = save.humanSide;
                        players[0].cursorPos = new Point(3, 5);
                        if (players[0].control == 1)
                        {
                            cpu = new ComputerPlayer(players[0], (byte)0, save.cpuSide, board);
                            cpu.owner = this;
                        }
                        players[1] = new Player2(this);
                        players[1].control = save.sidesSaved[1];
                        // saveSession stores seat 0's side as humanSide, so seat 1 is given the
                        // opposite side whatever the controls are.
                        players[1].side = (save.humanSide == 0) ? (byte)1 : (byte)0;
                        players[1].cursorPos = new Point(3, 0);
                        if (players[1].control == 1)
                        {
                            cpu = new ComputerPlayer(players[1], (byte)1, save.cpuSide, board);
                            cpu.owner = this;
                        }
                        // saveSession writes attackerSeat into startingPlayer, so the seat that
                        // attacked in a tie is restored here.
                        turn = save.turn;
                        attackerSeat = save.startingPlayer;
                        Piece.matchSide = save.matchSide;
                        startedFirst = save.startedFirst;
                        cursor.side = players[turn].side;
                        cursor.moveTo(players[turn].cursorPos);
                        // The board is cleared and then every saved piece is placed again. As in
                        // initBoard, pieces not on seat 0's side are highlighted.
                        board.clear();
                        for (int i = 0; i < save.pieceRecords.size(); ++i)
                        {
                            final PieceRecord pr = (PieceRecord)save.pieceRecords.elementAt(i);
                            final Piece p = new Piece(pr.side, pr.type);
                            p.setRank(pr.rank);
                            p.setLocked(pr.locked);
                            p.setHighlighted(players[0].side != pr.side);
                            board.place(p, new Point(pr.x, pr.y));
                        }
                        // fromPos and toPos are restored from the saved fight whatever the saved
                        // state, because the weapon choice and the refight read them. Only a saved
                        // STATE_PLAY_MOVE gets the controller back as activeMove.
                        if (save.lastMove != null)
                        {
                            final MoveRecord moveRecord = save.lastMove;
                            Piece f = new Piece(moveRecord.from.side, moveRecord.from.type);
                            f.setRank(moveRecord.from.rank);
                            f.setPos(new Point(moveRecord.from.x, moveRecord.from.y));
                            f.setHighlighted(players[0].side != moveRecord.from.side);
                            Piece t = new Piece(moveRecord.to.side, moveRecord.to.type);
                            t.setRank(moveRecord.to.rank);
                            t.setPos(new Point(moveRecord.to.x, moveRecord.to.y));
                            t.setHighlighted(players[0].side != moveRecord.to.side);
                            fromPos = f.getPos().copy();
                            toPos = t.getPos().copy();
                            if (save.savedState == STATE_PLAY_MOVE)
                            {
                                activeMove = new StageController(moveRecord.type, f, t);
                                activeMove.setListener(this);
                            }
                        }
                        // A kept hot-seat replay comes back as pendingMove. When both records
                        // exist, its cells overwrite the fromPos and toPos set from lastMove.
                        if (save.pendingMove != null)
                        {
                            final MoveRecord moveRecord = save.pendingMove;
                            Piece f = new Piece(moveRecord.from.side, moveRecord.from.type);
                            f.setRank(moveRecord.from.rank);
                            f.setPos(new Point(moveRecord.from.x, moveRecord.from.y));
                            f.setHighlighted(players[0].side != moveRecord.from.side);
                            Piece t = new Piece(moveRecord.to.side, moveRecord.to.type);
                            t.setRank(moveRecord.to.rank);
                            t.setPos(new Point(moveRecord.to.x, moveRecord.to.y));
                            t.setHighlighted(players[0].side != moveRecord.to.side);
                            fromPos = f.getPos().copy();
                            toPos = t.getPos().copy();
                            pendingMove = new StageController(moveRecord.type, f, t);
                        }
                        cursor.flipped = false;
                        // The board is flipped when the computer holds seat 0, since the human
                        // then plays seat 1, or in hot-seat play when seat 1 is in turn. This
                        // matches the unflipped start of initBoard followed by one flip per
                        // hot-seat hand-over.
                        if ((cpu != null && players[0].control == 1) || (cpu == null && turn != 0))
                        {
                            board.setFlipped(true);
                            cursor.flipped = true;
                            // A flip changes where cells are drawn, so controllers built before it
                            // have their tiles reset. With no pendingMove, activeMove, possibly
                            // null, is copied into it, so a later STATE_REPLAY_MOVE, which reads
                            // pendingMove, uses that same controller.
                            if (activeMove != null) activeMove.resetTiles();
                            if (pendingMove != null) pendingMove.resetTiles();
                            else pendingMove = activeMove;
                        }
                        // The saved state is not entered yet. The restore prompt shows message 64
                        // or 65, chosen by the side in turn, and keyPressed enters pendingAction
                        // on confirm.
                        pendingAction = save.savedState;
                        messageBox.position = 0;
                        messageBox.setText(textTable.text((players[turn].side == 1) ? 64 : 65));
                        enterState(STATE_RESTORE_PROMPT);
                    }
                    catch (final Exception ex) {}
                }
                else
                {
                    initBoard();
                }
                // This runs after either branch, including a restore that threw. Pending requests
                // are cleared, the indicator shows the side in turn, and the three menu images
                // below are dropped and released before a collection.
                exitRequested = false;
                moveRequested = false;
                turnIndicator.setTurn(players[turn].side);
                Piece.piecesMoving = false;
                showPrompt = false;
                GameSession.bindScreen(this);
                HomeScreen.refereeImage = null;
                ImageLoader.release("load_referee.png");
                HomeScreen.flowerImage = null;
                ImageLoader.release("flower.png");
                HomeScreen.fightersImage = null;
                ImageLoader.release("load_fighters.png");
                System.gc();
                break;
            }
        }
    }

    /**
     * Matches the highest stage number handled by loadStep.
     */
    public final int getStepCount()
    {
        return 28;
    }

    /**
     * Each image is released under the same name it was loaded with in loadStep, so the two lists
     * have to stay in step.
     */
    public final void unload()
    {
        // Each reference that loadStep filled is cleared before its image is released, so nothing
        // here still points at a released image. Sounds are released and the current one stopped
        // first.
        cpu = null;
        SoundManager.releaseAll();
        SoundManager.stopCurrent();
        commandSprite = null;
        ImageLoader.release("commands.png");
        statusSprite = null;
        ImageLoader.release("commandsC.png");
        turnIndicator = null;
        ImageLoader.release("indicator.png");
        timer = null;
        ImageLoader.release("timer.png");
        rpsSprite = null;
        ImageLoader.release("rps.png");
        Piece.warriorsImage = null;
        ImageLoader.release("warriors.png");
        Piece.shadowImage = null;
        ImageLoader.release("shadow.png");
        Piece.weaponsImage = null;
        ImageLoader.release("weapons.png");
        StageController.blueRockSprite = null;
        ImageLoader.release("blueRS.png");
        StageController.bluePaperSprite = null;
        ImageLoader.release("bluePR.png");
        StageController.blueScissorsSprite = null;
        ImageLoader.release("blueSP.png");
        StageController.redRockSprite = null;
        ImageLoader.release("redRS.png");
        StageController.redPaperSprite = null;
        ImageLoader.release("redPR.png");
        StageController.redScissorsSprite = null;
        ImageLoader.release("redSP.png");
        StageController.rockTieSprite = null;
        ImageLoader.release("tieR.png");
        StageController.paperTieSprite = null;
        ImageLoader.release("tieP.png");
        StageController.scissorsTieSprite = null;
        ImageLoader.release("tieS.png");
        StageController.winnerSprite = null;
        ImageLoader.release("winner.png");
        StageController.trapSprite = null;
        ImageLoader.release("trap.png");
        endSprite = null;
        ImageLoader.release("end.png");
        messageBox = null;
        ImageLoader.release("dialogue.png");
        tileImage = null;
        ImageLoader.release("alpha.png");
        smallFont = null;
        ImageLoader.release("font_middle.png");
        bigFont = null;
        ImageLoader.release("font_big.png");
        choiceSprite = null;
        cursor = null;
        ImageLoader.release("action.png");
        // Undoes the bindScreen(this) done at the end of stage 28.
        GameSession.bindScreen(null);
        activeMove = null;
        pendingMove = null;
        board = null;
    }

    /**
     * Seats both players, deals 14 type 0 pieces to each seat and enters STATE_SETUP. It reads
     * winnerSeat to seat a rematch and then resets it to -1, so a second call in a row seats the
     * players as for a fresh match.
     */
    private void initBoard()
    {
        // The decided match's seats, read below for the rematch.
        final Player2 last = (winnerSeat == -1) ? null : players[winnerSeat];
        players[0] = new Player2(this);
        players[0].cursorPos = new Point(3, 5);
        players[1] = new Player2(this);
        players[1].cursorPos = new Point(3, 0);
        // An opponent id of -1 means hot-seat play: both seats get control 0 and no ComputerPlayer
        // is built here.
        if (GameState.get().getOpponentId() == -1)
        {
            players[0].control = 0;
            players[1].control = 0;
            int humanIdx = 0;
            if (winnerSeat == -1)
            {
                // In a fresh match, side 1 goes to seat 0 when getFirstPlayer() is 1 and to seat 1
                // otherwise. In a rematch, side 1 goes to seat 0 when the last winner played side
                // 1. In a match started here, seat 0 sets up and moves first, because turn is
                // reset to 0 below.
                humanIdx = ((GameState.get().getFirstPlayer() == 1) ? 0 : 1);
            }
            else
            {
                humanIdx = ((last.side == 1) ? 0 : 1);
            }
            players[humanIdx].side = 1;
            players[(humanIdx + 1) % 2].side = 0;
        }
        else
        {
            // Against the computer, cpuIdx ends up as the seat with control 0 and side
            // getFirstPlayer(). The other seat gets the opposite side and the ComputerPlayer. A
            // fresh match (winnerSeat -1) picks cpuIdx at random.
            int cpuIdx = 0;
            if (winnerSeat == -1)
            {
                cpuIdx = RandomUtil.nextInt(2);
            }
            else if (last.control == 0)
            {
                // In a rematch the human keeps its seat. A winning human seat stays cpuIdx, and
                // when the computer won, the losing human's seat becomes cpuIdx. Example: the
                // computer at seat 1 wins, so cpuIdx is 0 and the computer stays at seat 1.
                cpuIdx = winnerSeat;
            }
            else
            {
                cpuIdx = (winnerSeat + 1) % 2;
            }
            players[cpuIdx].side = GameState.get().getFirstPlayer();
            players[cpuIdx].control = 0;
            final int enemyIdx = (cpuIdx + 1) % 2;
            players[enemyIdx].side = ((players[cpuIdx].side == 1) ? (byte)0 : (byte)1);
            players[enemyIdx].control = 1;
            // The ComputerPlayer gets the computer's seat index and the opponent id from
            // GameState. saveSession later stores its difficulty, and stage 28 passes that back in
            // the same argument position.
            cpu = new ComputerPlayer(players[enemyIdx], (byte)enemyIdx,
                GameState.get().getOpponentId(), board);
            cpu.owner = this;
        }
        // winnerSeat is cleared only after it has been used for the seating above.
        winnerSeat = -1;
        turn = 0;
        Piece.matchSide = GameState.get().startsFirst();
        startedFirst = GameState.get().startsFirst();
        cursor.side = players[turn].side;
        cursor.moveTo(players[turn].cursorPos);
        cursor.flipped = false;
        board.clear();
        // Each seat gets two rows of seven type 0 pieces: seat 0 on rows 5 and 4, seat 1 on rows 0
        // and 1. Only seat 1's pieces are highlighted. Their types are set later, during setup.
        for (int r = 0; r < 2; ++r)
        {
            for (int c = 0; c < 7; ++c)
            {
                final Piece ally = new Piece(players[0].side, (byte)0);
                ally.setHighlighted(false);
                board.place(ally, new Point(c, 5 - r));
                final Piece enemy = new Piece(players[1].side, (byte)0);
                enemy.setHighlighted(true);
                board.place(enemy, new Point(c, r));
            }
        }
        // When the computer holds seat 0, the board and cursor start flipped for the human at seat
        // 1. Hot-seat play starts unflipped and flips at each hand-over.
        if (cpu != null && players[0].control == 1)
        {
            board.setFlipped(true);
            cursor.flipped = true;
        }
        // A restart request in GameState is moved into GameSession.restartPending only in a
        // computer game, and GameState's flag is cleared. While restartPending is set, setup and
        // move selection show the extra messages 77 to 83.
        if (cpu != null && GameState.get().isPendingRestart())
        {
            GameSession.get().restartPending = true;
            GameState.get().setPendingRestart(false);
        }
        else
        {
            GameSession.get().restartPending = false;
        }
        enterState(STATE_SETUP);
    }

    public final void saveSession(final GameSession session)
    {
        // hasSave is cleared first, so every early return leaves no save. A decided match
        // (winnerSeat set) or STATE_GAME_OVER is never saved. STATE_RESTORE_PROMPT keeps the
        // session exactly as it was loaded.
        session.hasSave = false;
        if (winnerSeat != -1) return;
        switch (state)
        {
            case STATE_SETUP:
            {
                // A save taken during setup sets every piece of the seat in turn back to type 0,
                // flag and trap included, so that seat's setup starts over after a restore. The
                // live board is changed too.
                final Vector ally = board.piecesOf(players[turn].side);
                for (int i = 0; i < ally.size(); ++i)
                {
                    final Piece p = (Piece)ally.elementAt(i);
                    p.setType((byte)0);
                }
                session.savedState = state;
                break;
            }
            case STATE_HAND_OVER:
                // During a hand-over the state it leads to is saved, so after a restore the prompt
                // enters that state directly.
                session.savedState = pendingAction;
                break;
            case STATE_GAME_OVER:
                return;
            case STATE_RESTORE_PROMPT:
                session.hasSave = true;
                return;
            default:
            {
                session.savedState = state;
                break;
            }
        }
        session.turn = (byte)turn;
        session.startingPlayer = (byte)attackerSeat;
        // Remaining turn time in ms, or -1 when no countdown is armed. Example: durationMs 15000
        // started 4000 ms ago saves 11000. SELECT_MOVE uses that value once in place of the full
        // 15000.
        session.timerRemaining = ((timer.durationMs == -1L) ? -1L : (timer.durationMs - (System.currentTimeMillis() - timer.startMs)));
        // humanSide stores seat 0's side whatever its control, and stage 28 gives seat 1 the
        // opposite side.
        session.humanSide = players[0].side;
        session.sidesSaved = new byte[2];
        session.sidesSaved[0] = players[0].control;
        session.sidesSaved[1] = players[1].control;
        // cpuSide holds the computer's difficulty, or -1 in hot-seat play. Stage 28 reads it only
        // for a seat with control 1.
        session.cpuSide = ((cpu != null) ? cpu.difficulty : (byte)-1);
        session.matchSide = Piece.matchSide;
        session.startedFirst = startedFirst;
        // Pieces are stored side 1 first, then side 0, and stage 28 places them back in that
        // order.
        final Vector side1Pieces = board.piecesOf((byte)1);
        session.pieceRecords = new Vector<>();
        for (int i = 0; i < side1Pieces.size(); ++i)
        {
            session.addPiece((Piece)side1Pieces.elementAt(i));
        }
        final Vector side0Pieces = board.piecesOf((byte)0);
        for (int i = 0; i < side0Pieces.size(); ++i)
        {
            session.addPiece((Piece)side0Pieces.elementAt(i));
        }
        session.lastMove = null;
        // A fight on screen is saved as lastMove. If no controller exists yet, a type 4 one is
        // built from the board pieces at fromPos and toPos. Stage 28 only turns it back into
        // activeMove when the saved state is STATE_PLAY_MOVE.
        if (state == STATE_PLAY_MOVE || state == STATE_REPLAY_MOVE)
        {
            if (activeMove != null)
            {
                session.addLastMove(activeMove);
            }
            else
            {
                // The pieces at fromPos and toPos are copied into a new type 4 controller so that
                // their cells still reach the save. That controller is also left in activeMove.
                final Piece f = new Piece(board.pieceAt(fromPos));
                final Piece t = new Piece(board.pieceAt(toPos));
                activeMove = new StageController((byte)4, f, t);
                session.addLastMove(activeMove);
            }
        }
        session.pendingMove = null;
        // A kept hot-seat replay is saved as pendingMove and comes back as pendingMove in stage
        // 28.
        if (pendingMove != null)
        {
            session.addMove(pendingMove);
        }
        else if (state == STATE_CHOOSE_WEAPON)
        {
            // During a weapon choice with no pendingMove, the two fighters are saved as a type 1
            // lastMove. Stage 28 does not turn it into activeMove for this state, but restores
            // fromPos and toPos from it, which the choice needs to find the chooser's cell.
            final Piece f = new Piece(board.pieceAt(fromPos));
            final Piece t = new Piece(board.pieceAt(toPos));
            activeMove = new StageController((byte)1, f, t);
            session.addLastMove(activeMove);
        }
        session.hasSave = true;
    }

    /**
     * Sets up the cursor, labels, hint and sub-state for state s, then stores s in state. Any
     * exception inside is swallowed. Because the assignment comes last, a throw or an early return
     * leaves the previous state in place.
     */
    private void enterState(final byte s)
    {
        try
        {
            switch (s)
            {
                case STATE_SETUP:
                {
                    // Mode 0 is used only for setup; move selection and hand-over put the cursor
                    // in mode 1.
                    cursor.mode = 0;
                    cursor.refresh();
                    if (players[turn].control == 0)
                    {
                        cursor.visible = true;
                        // With restartPending set, message 83 is shown first in subState 4.
                        // keyPressed then walks through messages 77 and 78 before flag placement,
                        // or key 1024 skips them and clears the flag.
                        if (GameSession.get().restartPending)
                        {
                            messageId = 83;
                            messageBox.position = 0;
                            messageBox.setText(textTable.text(messageId));
                            hintIndex = 0;
                            subState = 4;
                            Hud.setLabels("C", "P");
                        }
                        else
                        {
                            Hud.setLabels(null, "P");
                            // hintIndex is a statusSprite frame: 3 or 4 here, chosen by the side
                            // in turn. onCursorEvent later switches it to 5 for the trap and to 2
                            // after dealing.
                            hintIndex = ((players[turn].side == 0) ? (byte)3 : (byte)4);
                            subState = 0;
                        }
                    }
                    else
                    {
                        // A computer seat keeps subState 0. update places its flag, trap and
                        // weapons on the next frame.
                        cursor.visible = false;
                        subState = 0;
                    }
                    // Only seat 0's setup plays sound 12, so it sounds once per match even though
                    // setup is entered for both seats.
                    if (turn == 0)
                    {
                        SoundManager.playSound(12, 1);
                    }
                    break;
                }
                case STATE_SELECT_MOVE:
                {
                    // Trial version ends the match after ten turns
                    if (MenuScreen.isTrialVersion() && ++idleTicks > 10)
                    {
                        MenuScreen.trialMode = true;
                        exitRequested = true;
                        // Returning here skips the assignment of state at the end, and update acts
                        // on exitRequested at its next call.
                        return;
                    }
                    cursor.mode = 1;
                    cursor.refresh();
                    subState = 0;
                    // A computer seat gets a new thread running cpu each time this state is
                    // entered. update waits for moveRequested, which only requestMove sets, before
                    // it reads cpu.lastFrom and cpu.lastTo.
                    if (players[turn].control == 1)
                    {
                        hintIndex = -1;
                        cursor.visible = false;
                        moveRequested = false;
                        cpu.running = true;
                        cpu.thread = new Thread(cpu);
                        cpu.thread.start();
                        break;
                    }
                    // Message 81 covers the board in subState 1, and the countdown does not start
                    // until keyPressed confirms the message.
                    if (GameSession.get().restartPending)
                    {
                        messageId = 81;
                        messageBox.position = 0;
                        messageBox.setText(textTable.text(messageId));
                        hintIndex = 0;
                        cursor.visible = false;
                        subState = 1;
                        break;
                    }
                    hintIndex = 0;
                    cursor.visible = true;
                    Hud.setLabels(null, "P");
                    // The countdown runs only for a human seat and only when GameState enables it.
                    // timer.listener points back at this screen so that an expiry reaches
                    // onTimeout.
                    if (GameState.get().timerEnabled() && players[turn].control == 0)
                    {
                        final GameSession save = GameSession.get();
                        if (save.hasSave && save.timerRemaining != -1L)
                        {
                            timer.start(save.timerRemaining);
                            save.timerRemaining = -1L;
                        }
                        else
                        {
                            timer.start(15000L);
                        }
                        timer.listener = this;
                    }
                    // ticking is set even with the countdown off, and update uses it to keep the
                    // timer sprite animating.
                    timer.ticking = true;
                    break;
                }
                case STATE_PLAY_MOVE:
                {
                    cursor.visible = false;
                    Hud.setLabels(null, "P");
                    hintIndex = -1;
                    // subState 0 makes update build the fight controller from fromPos and toPos on
                    // the next frame. With a winner already set, the state goes straight to
                    // subState 1, which only advances activeMove.
                    subState = (winnerSeat == -1) ? (byte)0 : (byte)1;
                    break;
                }
                case STATE_REPLAY_MOVE:
                {
                    cursor.visible = false;
                    Hud.setLabels(null, "P");
                    hintIndex = -1;
                    // The kept controller is restarted, becomes activeMove, and its end reaches
                    // onMoveEvent under STATE_REPLAY_MOVE. In hot-seat play the board pieces at
                    // both of its cells are hidden, so only the animation shows until onMoveEvent
                    // makes them visible again.
                    pendingMove.restart();
                    pendingMove.setListener(this);
                    activeMove = pendingMove;
                    if (cpu == null)
                    {
                        final Piece from = board.pieceAt(pendingMove.getFromTile().getPos());
                        if (from != null) from.setVisible(false);
                        final Piece to = board.pieceAt(pendingMove.getToTile().getPos());
                        if (to != null) to.setVisible(false);
                    }
                    break;
                }
                case STATE_CHOOSE_WEAPON:
                {
                    cursor.visible = false;
                    Hud.setLabels(null, "P");
                    // Only a human chooser gets a hint. messageBox.top moves down by the choice
                    // sprite height plus 10 px, which opens the room above the text where paint
                    // draws the three choices. selectedIndex starts at 1, the middle choice.
                    hintIndex = (players[turn].control == 0) ? (byte)0 : (byte)-1;
                    messageBox.position = 0;
                    messageBox.setText(textTable.text(63));
                    messageBox.top = messageBox.top + choiceSprite.frameHeight + 10;
                    selectedIndex = 1;
                    break;
                }
                case STATE_HAND_OVER:
                {
                    // The leaving seat's cursor cell is saved and the next seat's is restored, so
                    // each seat finds its cursor where it left it.
                    players[turn].cursorPos = cursor.pos.copy();
                    turn = (turn + 1) % 2;
                    cursor.mode = 1;
                    cursor.side = players[turn].side;
                    cursor.moveTo(players[turn].cursorPos);
                    cursor.visible = false;
                    turnIndicator.setTurn(players[turn].side);
                    // Hot-seat only: the board and cursor flip for the seat now in turn, and the
                    // controllers reset their tiles for the new orientation. Message 66 or 67 then
                    // waits for that seat's confirm key.
                    if (cpu == null)
                    {
                        cursor.flipped = !cursor.flipped;
                        cursor.refresh();
                        board.toggleFlip();
                        if (activeMove != null) activeMove.resetTiles();
                        if (pendingMove != null) pendingMove.resetTiles();
                        hintIndex = 0;
                        if (players[turn].side == 1)
                        {
                            messageBox.position = 0;
                            messageBox.setText(textTable.text(66));
                        }
                        else
                        {
                            messageBox.position = 0;
                            messageBox.setText(textTable.text(67));
                        }
                        Hud.setLabels(null, null);
                        break;
                    }
                    // A computer game shows no message; update enters pendingAction once the turn
                    // indicator stops.
                    hintIndex = -1;
                    Hud.setLabels(null, "P");
                    break;
                }
                case STATE_GAME_OVER:
                {
                    cursor.visible = false;
                    int textId;
                    // winnerSeat is the winning seat. In hot-seat play the win effects play
                    // when the winner is the seat in turn. Against the computer the outcome is
                    // recorded for that difficulty: 0 when the human won, 1 when the computer did.
                    if (players[0].control != 1 && players[1].control != 1)
                    {
                        if (winnerSeat == turn)
                        {
                            if (players[winnerSeat].side == 0)
                            {
                                textId = 69;
                                endSprite.setSequence(0);
                            }
                            else
                            {
                                textId = 68;
                                endSprite.setSequence(1);
                            }
                            Hud.vibrate(1000);
                            SoundManager.playSound(7, 1);
                        }
                        else
                        {
                            if (players[winnerSeat].side == 0)
                            {
                                textId = 71;
                                endSprite.setSequence(0);
                            }
                            else
                            {
                                textId = 72;
                                endSprite.setSequence(1);
                            }
                            SoundManager.playSound(8, 1);
                        }
                    }
                    else if (players[winnerSeat].control == 0)
                    {
                        final Records records = Records.get();
                        // showPrompt is set when the human wins at difficulty 1 while entry 1's
                        // first result is still 0, read before this win is added. Message 73 is
                        // then shown over the result in subState 1.
                        if (cpu.difficulty == 1 && records.getEntry(1).results[0] == 0)
                        {
                            showPrompt = true;
                        }
                        records.addResult(cpu.difficulty, 0);
                        if (players[winnerSeat].side == 0)
                        {
                            textId = 69;
                            endSprite.setSequence(0);
                        }
                        else
                        {
                            textId = 68;
                            endSprite.setSequence(1);
                        }
                        Hud.vibrate(1000);
                        SoundManager.playSound(7, 1);
                    }
                    else
                    {
                        Records.get().addResult(cpu.difficulty, 1);
                        if (players[winnerSeat].side == 0)
                        {
                            textId = 71;
                            endSprite.setSequence(0);
                        }
                        else
                        {
                            textId = 72;
                            endSprite.setSequence(1);
                        }
                        SoundManager.playSound(8, 1);
                    }
                    // The result text is wrapped to the screen width less 10 px, and paint lays
                    // out these lines.
                    resultLines = bigFont.wrapLines(textTable.text(textId), getWidth() - 10);
                    endSprite.setFrame(0);
                    if (showPrompt)
                    {
                        Hud.setLabels(null, null);
                        hintIndex = 0;
                        showPrompt = false;
                        subState = 1;
                        messageBox.position = 0;
                        messageBox.setText(textTable.text(73));
                        break;
                    }
                    // In subState 0, keyPressed takes key 1024 for a rematch and key 2048 for
                    // leaving.
                    Hud.setLabels("O", "C");
                    hintIndex = -1;
                    subState = 0;
                    break;
                }
                case STATE_RESTORE_PROMPT:
                {
                    cursor.visible = false;
                    hintIndex = 0;
                    Hud.setLabels(null, null);
                    break;
                }
            }
            state = s;
        }
        catch (final Exception ex) {}
    }

    /**
     * Advances one frame. It acts on an exit request, runs the per-frame work of the current
     * state, updates the countdown and the timer and turn indicator sprites, then sleeps so that
     * frames start at least 100 ms apart. Any exception ends the frame early and is swallowed,
     * which also skips the pacing and the update of lastUpdateTime.
     */
    public final void update()
    {
        if (paused) return;
        try
        {
            // An exit request, raised by key 2048 or by the trial limit, is carried out here,
            // between frames, rather than where it was raised. Vibration is skipped in trial mode,
            // and Hud mode 2 is set in both cases.
            if (exitRequested)
            {
                exitRequested = false;
                if (cpu != null) cpu.owner = null;
                if (!MenuScreen.trialMode) Haptics.get().vibrate();
                MenuScreen.restartPending = true;
                Hud.setMode(2);
                return;
            }
            // t is this frame's time. Controllers advance by t - lastUpdateTime, so a slow frame
            // moves an animation further.
            final long t = System.currentTimeMillis();
            switch (state)
            {
                case STATE_SETUP:
                {
                    // Any frame spent in setup resets the trial counter.
                    idleTicks = 0;
                    // The computer places its flag, its trap and its weapons
                    if (players[turn].control == 1)
                    {
                        final ComputerPlayer ai = cpu;
                        final Point flagPos = new Point();
                        // The flag column is random, 0 to 6. The row is the home row rowCPU or the
                        // next row: nextInt(100) > 70 holds for 29 of the 100 values at difficulty
                        // 0 and > 90 for 9 of 100 at difficulty 1, while difficulty 2 stays on the
                        // home row. ai.direction 0 gives home row 5 and next row 4; any other
                        // value gives rows 0 and 1.
                        flagPos.x = RandomUtil.nextInt(7);
                        final int rowCPU = (ai.direction == 0) ? 5 : 0;
                        final int dir = (ai.direction == 0) ? -1 : 1;
                        Point blockedPos = null;
                        switch (ai.difficulty)
                        {
                            case 0:
                            {
                                flagPos.y = rowCPU + dir * ((RandomUtil.nextInt(100) > 70) ? 1 : 0);
                                break;
                            }
                            case 1:
                            {
                                flagPos.y = rowCPU + dir * ((RandomUtil.nextInt(100) > 90) ? 1 : 0);
                                break;
                            }
                            case 2:
                            {
                                flagPos.y = rowCPU;
                                break;
                            }
                        }
                        final Piece flagPiece = ai.board.pieceAt(flagPos);
                        flagPiece.setType((byte)5);
                        if (flagPos.x == 0 && flagPos.y == rowCPU + dir)
                        {
                            // blockedPos marks one cell the trap may not take. It is set only for a
                            // flag in column 0 or 6 on row rowCPU + dir, or in column 1 or 5 on
                            // row rowCPU.
                            blockedPos = new Point(1, rowCPU);
                        }
                        else if (flagPos.x == 6 && flagPos.y == rowCPU + dir)
                        {
                            blockedPos = new Point(5, rowCPU);
                        }
                        else if (flagPos.x == 1 && flagPos.y == rowCPU)
                        {
                            blockedPos = new Point(0, rowCPU + dir);
                        }
                        else if (flagPos.x == 5 && flagPos.y == rowCPU)
                        {
                            blockedPos = new Point(6, rowCPU + dir);
                        }
                        // Difficulty 0 skips this placement search; its trap is drawn from the
                        // random bag further down.
                        final Point trapPos = new Point();
                        switch (ai.difficulty)
                        {
                            case 1:
                            case 2:
                            {
                                int span = 0;
                                int minOffset = 0;
                                if (ai.difficulty == 1)
                                {
                                    switch (flagPos.x)
                                    {
                                        case 0:
                                        {
                                            span = 3;
                                            minOffset = 0;
                                            break;
                                        }
                                        case 6:
                                        {
                                            span = 3;
                                            minOffset = -2;
                                            break;
                                        }
                                        case 5:
                                        {
                                            span = 4;
                                            minOffset = -2;
                                            break;
                                        }
                                        case 1:
                                        {
                                            span = 4;
                                            minOffset = -1;
                                            break;
                                        }
                                        default:
                                        {
                                            span = 5;
                                            minOffset = -2;
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    switch (flagPos.x)
                                    {
                                        case 0:
                                        {
                                            span = 2;
                                            minOffset = 0;
                                            break;
                                        }
                                        case 6:
                                        {
                                            span = 2;
                                            minOffset = -1;
                                            break;
                                        }
                                        default:
                                        {
                                            span = 3;
                                            minOffset = -1;
                                            break;
                                        }
                                    }
                                }
                                do
                                {
                                    // Trap column is the flag column plus a random offset from
                                    // minOffset to minOffset + span - 1. Difficulty 2 keeps it
                                    // within one column of the flag, for example columns 0..1 for
                                    // a flag in column 0. Difficulty 1 spreads it wider: a flag in
                                    // column 3 gives columns 1..5. The loop repeats while the pick
                                    // lands on blockedPos.
                                    trapPos.x = flagPos.x + RandomUtil.nextInt(span) + minOffset;
                                    if (trapPos.x == flagPos.x)
                                    {
                                        // In the flag's own column the trap takes the other row. A
                                        // flag on the home row gives (0 + 1) % 2 = 1, the next
                                        // row, and a flag on the next row gives (1 + 1) % 2 = 0,
                                        // the home row. So the trap cannot land on the flag's
                                        // cell.
                                        trapPos.y = ((flagPos.y - rowCPU) * dir + 1) % 2;
                                        trapPos.y = rowCPU + dir * trapPos.y;
                                    }
                                    else
                                    {
                                        // In any other column the trap's row is picked at random
                                        // from the two home rows.
                                        trapPos.y = rowCPU + dir * RandomUtil.nextInt(2);
                                    }
                                }
                                while (blockedPos != null && trapPos.x == blockedPos.x && trapPos.y == blockedPos.y);
                                final Piece trapPiece = ai.board.pieceAt(trapPos);
                                trapPiece.setType((byte)4);
                                // randomSet becomes a random order of types 1, 2 and 3, drawn one
                                // at a time without repeats from available.
                                final Vector available = new Vector();
                                available.addElement(new Byte((byte)1));
                                available.addElement(new Byte((byte)2));
                                available.addElement(new Byte((byte)3));
                                final byte[] randomSet = new byte[3];
                                for (int i = 0; i < 3; ++i)
                                {
                                    final int j = RandomUtil.nextInt(available.size());
                                    randomSet[i] = ((Byte)available.elementAt(j)).byteValue();
                                    available.removeElementAt(j);
                                }
                                // arrange repeats that order four times, giving 12 entries for the
                                // 12 cells left after the flag and the trap. Example: randomSet 2,
                                // 3, 1 gives 2 3 1 2 3 1 2 3 1 2 3 1.
                                final byte[] arrange = new byte[12];
                                for (int i = 0; i < 4; ++i)
                                {
                                    arrange[i * 3 + 0] = randomSet[0];
                                    arrange[i * 3 + 1] = randomSet[1];
                                    arrange[i * 3 + 2] = randomSet[2];
                                }
                                // Two swaps of a random entry with the next one loosen the pattern
                                // while keeping four of each type. j is at most 10, so j + 1 stays
                                // inside the array.
                                for (int i = 0; i < 2; ++i)
                                {
                                    final int j = RandomUtil.nextInt(11);
                                    final byte temp = arrange[j];
                                    arrange[j] = arrange[j + 1];
                                    arrange[j + 1] = temp;
                                }
                                int index = 0;
                                int step = 0;
                                // The entries are used front to back from index 0, or back to
                                // front from index 11, chosen at random.
                                if (RandomUtil.nextInt(2) == 0)
                                {
                                    step = 1;
                                    index = 0;
                                }
                                else
                                {
                                    step = -1;
                                    index = 11;
                                }
                                // Cells are visited column by column, home row first, and only
                                // type 0 cells take the next entry, which skips the flag and the
                                // trap. If index leaves 0 to 11, the array access throws and the
                                // catch leaves that cell at type 0.
                                for (int col = 0; col < 7; ++col)
                                {
                                    for (int row = 0; row < 2; ++row)
                                    {
                                        final Piece target = ai.board.cellAt(col, rowCPU + dir * row);
                                        if (target.getType() == 0)
                                        {
                                            try
                                            {
                                                target.setType(arrange[index]);
                                                index += step;
                                            }
                                            catch (final Exception ex) {}
                                        }
                                    }
                                }
                                break;
                            }
                            case 0:
                            {
                                // The bag holds one type 4 and four each of types 1 to 3, 13
                                // entries for the 13 cells other than the flag in the two home
                                // rows. Each cell draws one at random, and the drawn entry is
                                // removed from the bag.
                                final Vector typeBag = new Vector();
                                typeBag.addElement(new Byte((byte)4));
                                for (int k = 0; k < 4; ++k)
                                {
                                    typeBag.addElement(new Byte((byte)1));
                                    typeBag.addElement(new Byte((byte)2));
                                    typeBag.addElement(new Byte((byte)3));
                                }
                                for (int rows = 0; rows < 2; ++rows)
                                {
                                    for (int cols = 0; cols < 7; ++cols)
                                    {
                                        final Piece target2 = ai.board.cellAt(cols, rowCPU + dir * rows);
                                        if (target2.getType() == 5) continue;
                                        if (typeBag.size() <= 0) break;
                                        final int idx = RandomUtil.nextInt(typeBag.size());
                                        target2.setType(((Byte)typeBag.elementAt(idx)).byteValue());
                                        typeBag.removeElementAt(idx);
                                    }
                                }
                                break;
                            }
                        }
                        ai.plannedMoves = new Vector();
                        // Seat 0 sets up first. After it, the turn passes to seat 1 and STATE_SETUP
                        // (0) is entered again for that seat's setup. After seat 1,
                        // STATE_SELECT_MOVE (1) starts play for seat 0. The turn switch itself
                        // happens on entering STATE_HAND_OVER.
                        pendingAction = ((turn == 0) ? (byte)0 : (byte)1);
                        enterState(STATE_HAND_OVER);
                    }
                    break;
                }
                case STATE_SELECT_MOVE:
                {
                    // A human seat's move arrives through onCursorEvent instead; here only a move
                    // the computer has requested is taken.
                    if (moveRequested && players[turn].control == 1)
                    {
                        moveRequested = false;
                        timer.ticking = false;
                        // The coordinates are copied field by field into the existing fromPos and
                        // toPos objects, so later changes to cpu.lastFrom and cpu.lastTo do not
                        // move them.
                        fromPos.x = cpu.lastFrom.x;
                        fromPos.y = cpu.lastFrom.y;
                        toPos.x = cpu.lastTo.x;
                        toPos.y = cpu.lastTo.y;
                        enterState(STATE_PLAY_MOVE);
                        break;
                    }
                    break;
                }
                case STATE_PLAY_MOVE:
                {
                    switch (subState)
                    {
                        case 0:
                        {
                            // subState 0 runs once per entry: it looks at both cells, builds the
                            // controller for what happens there, and then switches to subState 1.
                            final Piece from = board.cellAt(fromPos.x, fromPos.y);
                            final Piece to = board.cellAt(toPos.x, toPos.y);
                            // An empty target means a plain move. The controller gets one copy of
                            // the mover and a second copy placed at toPos, and only the board
                            // piece at fromPos is hidden while it plays.
                            if (to == null)
                            {
                                final Piece temp = new Piece(from);
                                temp.setPos(toPos);
                                activeMove = new StageController((byte)4, new Piece(from), temp);
                                from.setVisible(false);
                            }
                            else
                            {
                                // Both board pieces are locked, and the controller works on
                                // copies, so the board itself is changed only later, by
                                // onMoveEvent or by the replay.
                                from.setLocked(true);
                                to.setLocked(true);
                                switch (to.getType())
                                {
                                    // Type 4 target: the rank of the trap piece is cleared before
                                    // it is copied, and both board pieces are hidden under a type
                                    // 2 controller.
                                    case 4:
                                    {
                                        to.setRank(false);
                                        activeMove = new StageController((byte)2, new Piece(from), new Piece(to));
                                        from.setVisible(false);
                                        to.setVisible(false);
                                        break;
                                    }
                                    case 5:
                                    {
                                        // Type 5 target: the match is decided for the seat in turn
                                        // before the animation starts, and onMoveEvent then goes
                                        // to the game-over state for the type 3 controller.
                                        winnerSeat = turn;
                                        activeMove = new StageController((byte)3, new Piece(from), new Piece(to));
                                        from.setVisible(false);
                                        to.setVisible(false);
                                        break;
                                    }
                                    default:
                                    {
                                        // Other targets fight by battleResult. A decisive result
                                        // builds a type 0 controller. When the seat in turn is
                                        // computer-controlled, the two copies are passed in
                                        // reverse order, so the human's piece is the controller's
                                        // from tile; onMoveEvent swaps them back.
                                        final byte result = battleResult(from, to);
                                        switch (result)
                                        {
                                            case 1:
                                            case 2:
                                            {
                                                from.setRank(false);
                                                to.setRank(false);
                                                activeMove = new StageController((byte)0, new Piece((players[turn].control != 1) ? from : to), new Piece((players[turn].control != 1) ? to : from));
                                                from.setVisible(false);
                                                to.setVisible(false);
                                                break;
                                            }
                                            case 0:
                                            {
                                                from.setRank(false);
                                                to.setRank(false);
                                                // A tie (0) builds a type 1 controller from copies
                                                // taken with rank cleared, and the board pieces then
                                                // get rank set again.
                                                activeMove = new StageController((byte)1, new Piece(from), new Piece(to));
                                                from.setRank(true);
                                                to.setRank(true);
                                                from.setVisible(false);
                                                to.setVisible(false);
                                                // The attacking seat is remembered so
                                                // STATE_CHOOSE_WEAPON knows whose weapon sits at
                                                // fromPos and whose at toPos.
                                                attackerSeat = turn;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            if (activeMove != null)
                            {
                                activeMove.setListener(this);
                            }
                            // The previous pendingMove is dropped once the new controller exists.
                            pendingMove = null;
                            subState = 1;
                            break;
                        }
                        case 1:
                        {
                            // activeMove can be null once onMoveEvent has handled a finished
                            // controller, so it is checked before each tick.
                            if (activeMove != null) activeMove.tick(t - lastUpdateTime);
                            break;
                        }
                    }
                    break;
                }
                case STATE_REPLAY_MOVE:
                {
                    if (activeMove != null) activeMove.tick(t - lastUpdateTime);
                    break;
                }
                case STATE_CHOOSE_WEAPON:
                {
                    if (players[turn].control == 1)
                    {
                        // The computer's weapon goes on its own fighter: the cell at fromPos when
                        // the computer attacked, otherwise toPos. The attacker's choice leads to
                        // the other seat's choice (4), and the defender's choice leads to the
                        // refight (2).
                        final int ex = (turn == attackerSeat) ? fromPos.x : toPos.x;
                        final int ey = (turn == attackerSeat) ? fromPos.y : toPos.y;
                        final byte tt = cpu.chooseType();
                        board.cellAt(ex, ey).setType(tt);
                        pendingAction = (byte)((turn == attackerSeat) ? 4 : 2);
                        enterState(STATE_HAND_OVER);
                    }
                    break;
                }
                case STATE_HAND_OVER:
                {
                    // Computer games move on by themselves once the turn indicator stops. Hot-seat
                    // play waits for the confirm key in keyPressed.
                    if (cpu != null && !turnIndicator.animating)
                    {
                        // pendingAction holds the state chosen before the hand-over. Entering it
                        // here starts the next seat's turn in a computer game.
                        enterState(pendingAction);
                        break;
                    }
                    break;
                }
                case STATE_GAME_OVER:
                {
                    endSprite.update();
                    break;
                }
            }
            if (timer.running)
            {
                final long elapsed = System.currentTimeMillis() - timer.startMs;
                // The shown seconds round up: (duration - elapsed) / 1000 + 1. Example: 15000 ms
                // with 1 ms elapsed gives 14 + 1 = 15, with 14500 ms elapsed it gives 1, and at
                // exactly 0 ms elapsed it gives 16.
                timer.secondsLeft = (timer.durationMs - elapsed) / 1000L + 1L;
                if (timer.secondsLeft != timer.lastSeconds)
                {
                    timer.lastSeconds = timer.secondsLeft;
                    // Sound 10 plays once for each change of the shown second while it is between
                    // 5 and 1.
                    if (timer.lastSeconds <= 5L && timer.lastSeconds > 0L)
                    {
                        SoundManager.playSound(10, 1);
                    }
                }
                // The timeout fires on the first frame after the duration has passed. durationMs
                // -1 also tells saveSession that no countdown is armed. The kind 0 event is the
                // one onTimeout treats as a lost move.
                if (elapsed > timer.durationMs)
                {
                    timer.running = false;
                    timer.ticking = false;
                    timer.durationMs = -1L;
                    SoundManager.playSound(11, 1);
                    if (timer.listener != null)
                    {
                        final GameEvent ev = new GameEvent((byte)0, timer);
                        timer.listener.onTimeout(ev);
                    }
                }
            }
            // The timer sprite animates while ticking, and after ticking stops it keeps updating
            // until its frame is back at 0.
            if (timer.ticking || timer.sprite.currentFrame != 0)
            {
                timer.sprite.update();
            }
            if (turnIndicator.mode == 0)
            {
                if (turnIndicator.sprite.currentFrame != 0)
                {
                    // Mode 0 steps the indicator frame back by loopStart, wrapping through
                    // frameCount, until frame 0 is reached. Other modes advance to the last frame.
                    // animating clears at either end, and that is what releases
                    // STATE_HAND_OVER in computer games.
                    turnIndicator.sprite.currentFrame = (turnIndicator.sprite.frameCount + (turnIndicator.sprite.currentFrame - turnIndicator.sprite.loopStart)) % turnIndicator.sprite.frameCount;
                    turnIndicator.sprite.frameTimer = 0;
                }
                else
                {
                    turnIndicator.animating = false;
                }
            }
            else if (turnIndicator.sprite.currentFrame != turnIndicator.sprite.frameCount - 1)
            {
                turnIndicator.sprite.advance();
            }
            else
            {
                turnIndicator.animating = false;
            }
            System.gc();
            lastUpdateTime = t;
            long tt = System.currentTimeMillis();
            // Pacing: if less than 100 ms have passed since the previous frame ended, the thread
            // sleeps for the rest. Example: 30 ms since the last frame means a 70 ms sleep.
            if (tt - lastFrameTime < 100L)
            {
                try
                {
                    Thread.sleep(100L - (tt - lastFrameTime));
                }
                catch (final Exception ex2) {}
            }
            lastFrameTime = System.currentTimeMillis();
        }
        catch (final Exception ex3) {}
    }

    /**
     * Handles events whose source is the Cursor. In setup, kind 0 places the flag in subState 0
     * and the trap in subState 1. In move selection, kinds 0 and 1 only switch the hint and kind 2
     * commits a move. Other sources, kinds and states are ignored.
     */
    public final void onCursorEvent(final GameEvent e)
    {
        switch (state)
        {
            case STATE_SETUP:
            {
                switch (subState)
                {
                    case 0:
                    {
                        if (e.source instanceof Cursor)
                        {
                            if (e.kind == 0)
                            {
                                final Cursor c = (Cursor)e.source;
                                // The piece under the cursor becomes the flag, type 5.
                                board.cellAt(c.pos.x, c.pos.y).setType((byte)5);
                                c.refresh();
                                if (GameSession.get().restartPending)
                                {
                                    messageId = 79;
                                    messageBox.position = 0;
                                    messageBox.setText(textTable.text(messageId));
                                    hintIndex = 0;
                                    // With restartPending set, message 79 is shown in subState 3,
                                    // and the trap step begins only after keyPressed confirms it.
                                    subState = 3;
                                }
                                else
                                {
                                    hintIndex = 5;
                                    subState = 1;
                                }
                            }
                        }
                        break;
                    }
                    case 1:
                    {
                        if (e.source instanceof Cursor)
                        {
                            if (e.kind == 0)
                            {
                                final Cursor c = (Cursor)e.source;
                                board.cellAt(c.pos.x, c.pos.y).setType((byte)4);
                                c.visible = false;
                                // The remaining 12 pieces are dealt as soon as the trap is placed.
                                // In subState 2, keyPressed redeals on the confirm keys or accepts
                                // on key 1024.
                                dealPieces();
                                if (GameSession.get().restartPending)
                                {
                                    messageId = 80;
                                    messageBox.position = 0;
                                    messageBox.setText(textTable.text(messageId));
                                    hintIndex = 0;
                                    subState = 3;
                                }
                                else
                                {
                                    hintIndex = 2;
                                    Hud.setLabels("O", "P");
                                    subState = 2;
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case STATE_SELECT_MOVE:
            {
                if (e.source instanceof Cursor)
                {
                    switch (e.kind)
                    {
                        case 0:
                        {
                            // Kinds 0 and 1 only switch the hint between frames 1 and 0.
                            hintIndex = 1;
                            break;
                        }
                        case 1:
                        {
                            hintIndex = 0;
                            break;
                        }
                        case 2:
                        {
                            // The countdown stops before the move runs. If it was still running,
                            // the listener gets a kind 1 event, which onTimeout ignores, so
                            // committing a move is not counted as a timeout.
                            timer.ticking = false;
                            if (timer.running)
                            {
                                timer.running = false;
                                timer.durationMs = -1L;
                                timer.secondsLeft = -1L;
                                if (timer.listener != null)
                                {
                                    final GameEvent ev = new GameEvent((byte)1, timer);
                                    timer.listener.onTimeout(ev);
                                }
                            }
                            final Cursor c = (Cursor)e.source;
                            // The move runs from the cursor's selected cell to its current cell,
                            // and STATE_PLAY_MOVE reads both on the next update.
                            fromPos.x = c.selectedPos.x;
                            fromPos.y = c.selectedPos.y;
                            toPos.x = c.pos.x;
                            toPos.y = c.pos.y;
                            enterState(STATE_PLAY_MOVE);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Called with a finished StageController. Under STATE_PLAY_MOVE it settles the move or fight
     * just shown; under STATE_REPLAY_MOVE it applies a kept hot-seat result to the board.
     * activeMove is cleared for every controller event, whatever its kind or the current state.
     */
    public final void onMoveEvent(final GameEvent e)
    {
        if (!(e.source instanceof StageController)) return;
        final StageController move = (StageController)e.source;
        activeMove = null;
        switch (state)
        {
            case STATE_PLAY_MOVE:
            {
                // Only kind 0 is acted on; any other kind leaves the state as it is.
                if (e.kind != 0) break;
                switch (move.getType())
                {
                    case 0:
                    {
                        Piece from = move.getFromTile();
                        Piece to = move.getToTile();
                        // This undoes the reversed order update uses for a computer's attack, so
                        // below, from is the attacking piece in every case.
                        if (players[turn].control == 1)
                        {
                            final Piece td = from;
                            from = to;
                            to = td;
                        }
                        final byte result = battleResult(from, to);
                        switch (result)
                        {
                            case 1:
                            {
                                // An attacker win (1) ends the match when the defender's side has
                                // no movable piece left once the defender is lost; see isSafe.
                                if (!isSafe(to))
                                {
                                    winnerSeat = turn;
                                }
                                break;
                            }
                            case 2:
                            {
                                // A defender win (2) makes the same check for the attacker's side
                                // and gives the match to the other seat.
                                if (!isSafe(from))
                                {
                                    winnerSeat = (turn + 1) % 2;
                                }
                                break;
                            }
                        }
                        // No winner yet. In hot-seat play the board stays unchanged and the fight
                        // is kept as pendingMove (next state 3), so STATE_REPLAY_MOVE replays it to
                        // the other player and applies it there. Against the computer the result
                        // is applied now and play passes to the next turn (1).
                        if (winnerSeat == -1)
                        {
                            if (cpu == null)
                            {
                                pendingMove = move;
                                pendingAction = 3;
                            }
                            else
                            {
                                switch (result)
                                {
                                    case 1:
                                    {
                                        // In a computer game the result is applied at once. With
                                        // result 1, the defender at toPos is removed, and the
                                        // attacker moves into its cell and is shown again.
                                        board.remove(to.getPos());
                                        board.movePiece(from.getPos(), to.getPos());
                                        board.pieceAt(to.getPos()).setVisible(true);
                                        break;
                                    }
                                    case 2:
                                    {
                                        // With result 2, the attacker is removed and the defender,
                                        // hidden during the fight, is shown again.
                                        board.remove(from.getPos());
                                        board.pieceAt(to.getPos()).setVisible(true);
                                        break;
                                    }
                                }
                                pendingAction = 1;
                            }
                            enterState(STATE_HAND_OVER);
                            return;
                        }
                        break;
                    }
                    case 1:
                    {
                        pendingMove = move;
                        // A tie keeps the controller in pendingMove. In a computer game both board
                        // pieces are shown again at once; in hot-seat play they stay hidden until
                        // the replay ends.
                        if (cpu != null)
                        {
                            if (move.getToTile() != null)
                            {
                                final Piece to = board.pieceAt(move.getToTile().getPos());
                                if (to != null) to.setVisible(true);
                            }
                            if (move.getFromTile() != null)
                            {
                                final Piece from = board.pieceAt(move.getFromTile().getPos());
                                if (from != null) from.setVisible(true);
                            }
                        }
                        enterState(STATE_CHOOSE_WEAPON);
                        return;
                    }
                    case 2:
                    {
                        // A trap step loses the attacker. If its side is left with no movable
                        // piece, the other seat wins, and the attacker is removed now, before the
                        // game-over state.
                        if (!isSafe(move.getFromTile()))
                        {
                            winnerSeat = (turn + 1) % 2;
                            board.remove(move.getFromTile().getPos());
                            break;
                        }
                        if (cpu == null)
                        {
                            pendingMove = move;
                            pendingAction = 3;
                        }
                        else
                        {
                            // Otherwise, in a computer game, the trap is shown again and the
                            // attacker removed, while the trap stays on the board.
                            board.pieceAt(move.getToTile().getPos()).setVisible(true);
                            board.remove(move.getFromTile().getPos());
                            pendingAction = 1;
                        }
                        enterState(STATE_HAND_OVER);
                        return;
                    }
                    case 4:
                    {
                        // Plain move: in a computer game the hidden mover is shown again and moved
                        // to the destination.
                        final Piece from = board.pieceAt(move.getFromTile().getPos());
                        if (cpu == null)
                        {
                            pendingMove = move;
                            pendingAction = 3;
                        }
                        else
                        {
                            final Point dest = move.getToTile().getPos();
                            from.setVisible(true);
                            board.movePiece(from.getPos(), dest);
                            pendingAction = 1;
                        }
                        enterState(STATE_HAND_OVER);
                        return;
                    }
                    // A flag capture already set winnerSeat in update, so it goes straight to the
                    // game-over state below.
                    case 3:
                    {
                        break;
                    }
                    // Controller types other than 0 to 4 are ignored here.
                    default:
                    {
                        return;
                    }
                }
                // Reached for a flag capture and for a fight or trap that set winnerSeat. The
                // board is left as it was, except in the trap case, which already removed the
                // attacker.
                enterState(STATE_GAME_OVER);
                return;
            }
            case STATE_REPLAY_MOVE:
            {
                // End of a replay in hot-seat play: the hidden board pieces are shown again, and
                // the kept result is applied now that the seat in turn has watched it.
                if (move.getToTile() != null)
                {
                    final Piece to = board.pieceAt(move.getToTile().getPos());
                    if (to != null) to.setVisible(true);
                }
                if (move.getFromTile() != null)
                {
                    final Piece from = board.pieceAt(move.getFromTile().getPos());
                    if (from != null) from.setVisible(true);
                }
                pendingMove = null;
                switch (move.getType())
                {
                    // A replayed tie leads to this seat's own weapon choice instead of a board
                    // change.
                    case 1:
                    {
                        enterState(STATE_CHOOSE_WEAPON);
                        return;
                    }
                    case 2:
                    {
                        board.pieceAt(move.getToTile().getPos()).setVisible(true);
                        board.remove(move.getFromTile().getPos());
                        break;
                    }
                    case 4:
                    {
                        board.movePiece(move.getFromTile().getPos(), move.getToTile().getPos());
                        break;
                    }
                    // A replayed fight applies the same result rules as the computer-game path of
                    // STATE_PLAY_MOVE, using the controller's copies. Hot-seat controllers are
                    // never built in reverse order, so from is the attacker.
                    case 0:
                    {
                        final Piece from2 = move.getFromTile();
                        final Piece to2 = move.getToTile();
                        final byte result2 = battleResult(from2, to2);
                        switch (result2)
                        {
                            case 1:
                            {
                                board.remove(to2.getPos());
                                board.movePiece(from2.getPos(), to2.getPos());
                                break;
                            }
                            case 2:
                            {
                                board.remove(from2.getPos());
                                break;
                            }
                        }
                        enterState(STATE_SELECT_MOVE);
                        return;
                    }
                }
                // After a replayed trap or move, the seat that watched it starts choosing its own
                // move.
                enterState(STATE_SELECT_MOVE);
                break;
            }
        }
    }

    /**
     * Only sets a flag. update acts on it in STATE_SELECT_MOVE when the seat in turn is
     * computer-controlled, copying cpu.lastFrom and cpu.lastTo.
     */
    public final void requestMove()
    {
        moveRequested = true;
    }

    /**
     * Only a real timeout (kind 0) during STATE_SELECT_MOVE counts: the move is lost and the turn
     * passes to the other seat.
     */
    public final void onTimeout(final GameEvent e)
    {
        switch (state)
        {
            case STATE_SELECT_MOVE:
            {
                if (e.kind == 0)
                {
                    timer.ticking = false;
                    pendingAction = 1;
                    enterState(STATE_HAND_OVER);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Tells whether p's side still has a piece that can move once p is gone. More than four pieces
     * counts as yes, and three or fewer as no. With exactly four, the first piece that is not type
     * 5, not type 4 and not at p's cell decides. If none of the four qualifies, the answer is yes.
     */
    private boolean isSafe(final Piece p)
    {
        final Vector pieces = board.piecesOf(p.getSide());
        if (pieces.size() <= 3) return false;
        if (pieces.size() == 4)
        {
            for (int i = 0; i < pieces.size(); ++i)
            {
                final Piece piece = (Piece)pieces.elementAt(i);
                if (piece.getType() != 5 && piece.getType() != 4 && !piece.getPos().equalsPoint(p.getPos()))
                {
                    for (int j = -1; j <= 1; j += 2)
                    {
                        for (int k = 0; k <= 1; ++k)
                        {
                            // k = 0 gives the horizontal neighbours x - 1 and x + 1, and k = 1
                            // gives the vertical ones y - 1 and y + 1. Example: a piece at (0, 3)
                            // checks (1, 3), (0, 2) and (0, 4), since (-1, 3) lies off the board.
                            final int nx = piece.getPos().x + (k + 1) % 2 * j;
                            final int ny = piece.getPos().y + k * j;
                            if (nx >= 0 && nx < 7)
                            {
                                if (ny >= 0 && ny < 6)
                                {
                                    final Piece neighbour = board.cellAt(nx, ny);
                                    // One empty or enemy neighbour on the board is enough for yes.
                                    // If all on-board neighbours hold the piece's own side, the
                                    // answer is no.
                                    if (neighbour == null || neighbour.getSide() != piece.getSide())
                                    {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public final void pause(long pausedAt)
    {
        SoundManager.releaseAll();
        Haptics.get().vibrate();
        // Moves the countdown's start forward by (now - pausedAt), so that span is left out of the
        // elapsed time update computes. Example: pausedAt of now minus 3000 shifts startMs by 3000
        // ms.
        timer.startMs += System.currentTimeMillis() - pausedAt;
        paused = true;
    }

    /**
     * Does nothing unless pause paused the screen. Otherwise it unpauses and leaves the same way as
     * an exit request.
     */
    public final void resume()
    {
        if (!paused) return;
        paused = false;
        MenuScreen.restartPending = true;
        Hud.setMode(2);
    }

    /**
     * Draws either the result screen, or the match: the top bar, the play area, the board with the
     * current controller or cursor, and the overlay of the current state. Board drawing runs in
     * cell coordinates after translating to boardX and boardY.
     */
    public final void paint(final Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x8FBE01);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The result screen splits the height above the command bar into three bands, in
        // proportion to their natural heights: the result lines, the end sprite and the single
        // line of message 70.
        if (state == STATE_GAME_OVER)
        {
            final int availableH = getHeight() - GameplayScreen.commandBarHeight;
            final int totalH = resultLines.length * bigFont.getLineHeight() + endSprite.frameHeight + smallFont.getLineHeight();
            // Example: two 20 px lines, a 60 px end sprite and a 12 px small line give totalH 112.
            // With availableH 188 the bands are 67, 100 and 20 px, and linesY is 67 / 2 - 20 = 13,
            // which centres the text block in the first band.
            final int linesH = resultLines.length * bigFont.getLineHeight() * availableH / totalH;
            final int gapH = endSprite.frameHeight * availableH / totalH;
            final int messageH = smallFont.getLineHeight() * availableH / totalH;
            final int linesY = linesH / 2 - resultLines.length * bigFont.getLineHeight() / 2;
            bigFont.drawLines(g, resultLines, getWidth() / 2, linesY, Graphics.TOP | Graphics.HCENTER);
            endSprite.draw(g, getWidth() / 2, linesH + gapH / 2, Graphics.HCENTER | Graphics.VCENTER);
            smallFont.drawText(g, textTable.text(70), getWidth() / 2, linesH + gapH + messageH / 2, Graphics.HCENTER | Graphics.VCENTER);
            // subState 1 covers the result with the tiled image and the box showing message 73.
            if (subState == 1)
            {
                drawTiles(g);
                // The box is centred across by its panel width. Its vertical offset is half of the
                // height above the command bar minus messageBox.top. Each overlay undoes its
                // translate with the opposite pair.
                g.translate((getWidth() - messageBox.panel.frameWidth) / 2, (getHeight() - GameplayScreen.commandBarHeight - messageBox.top) / 2);
                messageBox.draw(g);
                g.translate(-(getWidth() - messageBox.panel.frameWidth) / 2, -(getHeight() - GameplayScreen.commandBarHeight - messageBox.top) / 2);
            }
        }
        else
        {
            // The top bar background was painted into backBuffer in stage 6; only the sprites and
            // the seconds are drawn live.
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            timer.sprite.draw(g, timer.position.x, timer.position.y, Graphics.HCENTER | Graphics.VCENTER);
            if (timer.running)
            {
                // The seconds are drawn over the timer sprite only while the countdown runs.
                timer.font.drawText(g, "" + timer.secondsLeft, timer.position.x, timer.position.y, Graphics.HCENTER | Graphics.VCENTER);
            }
            rpsSprite.draw(g, rpsCenter.x, rpsCenter.y, Graphics.HCENTER | Graphics.VCENTER);
            turnIndicator.sprite.draw(g, turnIndicator.position.x, turnIndicator.position.y, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xA0C827);
            // The play area fill spans from margin to margin across, and from the top bar down to
            // the command bar.
            g.fillRect(GameplayScreen.margin, GameplayScreen.topBarHeight, getWidth() - 2 * GameplayScreen.margin, getHeight() - GameplayScreen.topBarHeight - GameplayScreen.commandBarHeight);
            g.translate(GameplayScreen.boardX, GameplayScreen.boardY);
            Board.drawGrid(g);
            byte visibleSide;
            // visibleSide is passed to piece drawing. In a computer game it is the human seat's
            // side, whichever seat is in turn. In hot-seat play it is the side in turn, or -1,
            // which equals neither side, during a hand-over or the restore prompt.
            if (cpu != null)
            {
                if (players[turn].control == 0)
                {
                    visibleSide = players[turn].side;
                }
                else
                {
                    visibleSide = players[(turn + 1) % 2].side;
                }
            }
            else if (state == STATE_HAND_OVER || state == STATE_RESTORE_PROMPT)
            {
                visibleSide = -1;
            }
            else
            {
                visibleSide = players[turn].side;
            }
            // While a move or fight plays, activeMove paints its tiles first and the board frame
            // goes over them. If the controller has already finished and been cleared, the board
            // is drawn as usual.
            if (state == STATE_PLAY_MOVE || state == STATE_REPLAY_MOVE)
            {
                if (activeMove == null)
                {
                    board.drawFrame(g);
                    board.drawPieces(g, visibleSide);
                }
                else
                {
                    activeMove.paintTiles(g, board.flipped);
                    board.drawFrame(g);
                    // Phase 0: rows are painted in screen order, reversed when flipped. The two
                    // controller pieces are painted after the last cell of their own row, so they
                    // cover their row and are covered by the rows painted later. They are painted
                    // with their own side.
                    if (activeMove.getPhase() == 0)
                    {
                        int yStart;
                        int yEnd;
                        int yStep;
                        if (!board.flipped) {yStart = 0; yEnd = 6; yStep = 1;}
                        else {yStart = 5; yEnd = -1; yStep = -1;}
                        final Piece to = activeMove.getToTile();
                        final Piece from = activeMove.getFromTile();
                        for (int y = yStart; y != yEnd; y += yStep)
                        {
                            for (int x = 0; x < 7; ++x)
                            {
                                final Piece piece = board.cellAt(x, y);
                                if (piece != null) piece.paint(g, visibleSide);
                                if (x == 6)
                                {
                                    if (to != null && to.getPos().y == y)
                                        to.paint(g, to.getSide());
                                    if (from != null && from.getPos().y == y)
                                        from.paint(g, from.getSide());
                                }
                            }
                        }
                    }
                    else
                    {
                        if (activeMove.getType() == 2)
                        {
                            int yStart;
                            int yEnd;
                            int yStep;
                            final Piece to = activeMove.getToTile();
                            final Piece from = activeMove.getFromTile();
                            Point ap;
                            // For a trap (type 2), the controller's sprite is anchored at the
                            // bottom centre of the target cell, mirrored when flipped. Example
                            // with 21 px cells and the trap at (2, 1): unflipped (52, 42), flipped
                            // (4 * 21 + 10, 5 * 21) = (94, 105).
                            if (!board.flipped) {yStart = 0; yEnd = 6; yStep = 1;ap = new Point(to.getPos().x * GameplayScreen.cellSize + GameplayScreen.cellSize / 2, (to.getPos().y + 1) * GameplayScreen.cellSize);}
                            else {yStart = 5; yEnd = -1; yStep = -1;ap = new Point((7 - to.getPos().x - 1) * GameplayScreen.cellSize + GameplayScreen.cellSize / 2, (6 - to.getPos().y) * GameplayScreen.cellSize);}
                            for (int y = yStart; y != yEnd; y += yStep)
                            {
                                for (int x = 0; x < 7; ++x)
                                {
                                    final Piece piece = board.cellAt(x, y);
                                    if (piece != null) piece.paint(g, visibleSide);
                                    if (x == 6 && to != null && to.getPos().y == y)
                                    {
                                        activeMove.getSprite().draw(g, ap.x, ap.y, Graphics.BOTTOM | Graphics.HCENTER);
                                    }
                                }
                            }
                            // The attacker copy is painted over everything until its progress
                            // reaches 100.
                            if (from.getProgress() != 100) from.paint(g, from.getSide());
                        }
                        else
                        {
                            // Other controller types paint after the whole board.
                            board.drawPieces(g, visibleSide);
                            activeMove.paint(g, visibleSide);
                        }
                    }
                }
            }
            else
            {
                board.drawFrame(g);
                if (cursor.visible)
                {
                    int cx = cursor.pos.x;
                    int cy = cursor.pos.y;
                    // The cursor stores board cells. When flipped, the cell is mirrored from (x,
                    // y) to (6 - x, 5 - y), matching the flipped board drawing.
                    if (cursor.flipped)
                    {
                        cx = 6 - cx;
                        cy = 5 - cy;
                    }
                    // The outline colour depends on the side the cursor belongs to.
                    g.setColor((cursor.side == 1) ? 0xFF0000 : 0x0000FF);
                    switch (cursor.mode)
                    {
                        case 1:
                        case 0:
                        {
                            g.drawRect(cx * GameplayScreen.cellSize, cy * GameplayScreen.cellSize, GameplayScreen.cellSize - 1, GameplayScreen.cellSize - 1);
                            // A selected cell gets a second outline 1 px inside the first.
                            if (cursor.selected)
                            {
                                g.drawRect(cx * GameplayScreen.cellSize + 1, cy * GameplayScreen.cellSize + 1, GameplayScreen.cellSize - 3, GameplayScreen.cellSize - 3);
                            }
                            break;
                        }
                        case 2:
                        {
                            g.drawRect(cx * GameplayScreen.cellSize, cy * GameplayScreen.cellSize, GameplayScreen.cellSize - 1, GameplayScreen.cellSize - 1);
                            if (cursor.selected)
                            {
                                g.drawRect(cx * GameplayScreen.cellSize + 1, cy * GameplayScreen.cellSize + 1, GameplayScreen.cellSize - 3, GameplayScreen.cellSize - 3);
                            }
                            int tx;
                            int ty;
                            // arrows holds one sequence per side, or -1 for none: index 2 above
                            // the cell, 0 below, 3 left and 1 right. Each arrow is anchored on the
                            // matching cell edge.
                            if (cursor.arrows[2] != -1)
                            {
                                tx = cx * GameplayScreen.cellSize + GameplayScreen.cellSize / 2;
                                ty = cy * GameplayScreen.cellSize;
                                cursor.arrowSprite.setSequence(cursor.arrows[2]);
                                cursor.arrowSprite.setFrame(2);
                                cursor.arrowSprite.draw(g, tx, ty, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            if (cursor.arrows[0] != -1)
                            {
                                tx = cx * GameplayScreen.cellSize + GameplayScreen.cellSize / 2;
                                ty = (cy + 1) * GameplayScreen.cellSize;
                                cursor.arrowSprite.setSequence(cursor.arrows[0]);
                                cursor.arrowSprite.setFrame(0);
                                cursor.arrowSprite.draw(g, tx, ty, Graphics.TOP | Graphics.HCENTER);
                            }
                            if (cursor.arrows[3] != -1)
                            {
                                tx = cx * GameplayScreen.cellSize;
                                ty = cy * GameplayScreen.cellSize + GameplayScreen.cellSize / 2;
                                cursor.arrowSprite.setSequence(cursor.arrows[3]);
                                cursor.arrowSprite.setFrame(3);
                                cursor.arrowSprite.draw(g, tx, ty, Graphics.VCENTER | Graphics.RIGHT);
                            }
                            if (cursor.arrows[1] != -1)
                            {
                                tx = (cx + 1) * GameplayScreen.cellSize;
                                ty = cy * GameplayScreen.cellSize + GameplayScreen.cellSize / 2;
                                cursor.arrowSprite.setSequence(cursor.arrows[1]);
                                cursor.arrowSprite.setFrame(1);
                                cursor.arrowSprite.draw(g, tx, ty, Graphics.VCENTER | Graphics.LEFT);
                            }
                            break;
                        }
                    }
                }
                board.drawPieces(g, visibleSide);
            }
            g.translate(-GameplayScreen.boardX, -GameplayScreen.boardY);
            switch (state)
            {
                case STATE_SETUP:
                {
                    if (players[turn].control == 0)
                    {
                        // Setup hints are drawn at the vertical middle of the play area between
                        // the bars; subStates 3 and 4 show the message box instead.
                        final int y = GameplayScreen.topBarHeight + (getHeight() - GameplayScreen.commandBarHeight - GameplayScreen.topBarHeight >> 1);
                        int text = -1;
                        switch (subState)
                        {
                            case 0:
                            {
                                text = 27;
                                break;
                            }
                            case 1:
                            {
                                text = 28;
                                break;
                            }
                            case 2:
                            {
                                text = 29;
                                break;
                            }
                            case 3:
                            case 4:
                            {
                                g.translate((getWidth() - messageBox.panel.frameWidth) / 2, (getHeight() - GameplayScreen.commandBarHeight - messageBox.top) / 2);
                                messageBox.draw(g);
                                g.translate(-(getWidth() - messageBox.panel.frameWidth) / 2, -(getHeight() - GameplayScreen.commandBarHeight - messageBox.top) / 2);
                                break;
                            }
                        }
                        if (text != -1)
                        {
                            // When the hint wraps to more than one line, it starts half a line
                            // higher so the block stays near y.
                            final int lines = (smallFont.wrapLines(textTable.text(text), getWidth() - 6).length > 1) ? 1 : 0;
                            int textY = y;
                            if (lines != 0) textY -= smallFont.getLineHeight() >> 1;
                            smallFont.drawWrapped(g, textTable.text(text), getWidth() - 6, getWidth() >> 1, textY, Graphics.BASELINE | Graphics.HCENTER);
                        }
                        break;
                    }
                    break;
                }
                case STATE_SELECT_MOVE:
                {
                    if (subState == 1)
                    {
                        g.translate((getWidth() - messageBox.panel.frameWidth) / 2, (getHeight() - GameplayScreen.commandBarHeight - messageBox.top) / 2);
                        messageBox.draw(g);
                        g.translate(-(getWidth() - messageBox.panel.frameWidth) / 2, -(getHeight() - GameplayScreen.commandBarHeight - messageBox.top) / 2);
                        break;
                    }
                    break;
                }
                case STATE_CHOOSE_WEAPON:
                {
                    if (players[turn].control != 1)
                    {
                        drawTiles(g);
                        g.translate((getWidth() - messageBox.panel.frameWidth) / 2, (getHeight() - GameplayScreen.commandBarHeight - messageBox.top) / 2);
                        messageBox.draw(g);
                        // The highlight box sits under the selected choice, centred at
                        // (selectedIndex + 1) quarters of the panel width and 20 px above
                        // messageBox.top, in the room enterState opened. Example: panel 160 px,
                        // choice frame 30 px, selectedIndex 1 gives x = 80 - 15 = 65.
                        final int x = (selectedIndex + 1) * messageBox.panel.frameWidth / 4 - choiceSprite.frameWidth / 2;
                        final int y2 = messageBox.top - 10 - 10 - choiceSprite.frameHeight;
                        int w = choiceSprite.frameWidth;
                        int h = choiceSprite.frameHeight;
                        g.setColor(10536999);
                        g.fillRoundRect(x, y2, w, h, 8, 8);
                        g.setColor(16777215);
                        g.drawRoundRect(x, y2, w, h, 8, 8);
                        // Sequences 5, 3 and 1 go at the first, second and third quarter, matching
                        // selectedIndex 0, 1 and 2, which keyPressed turns into types 2, 1 and 3.
                        // The selected choice shows the last frame and the others the frame before
                        // it.
                        choiceSprite.setSequence(5);
                        choiceSprite.setFrame((selectedIndex == 0) ? (choiceSprite.frameCount - 1) : (choiceSprite.frameCount - 2));
                        choiceSprite.draw(g, messageBox.panel.frameWidth / 4 - choiceSprite.frameWidth / 6, messageBox.top - 10 - 10 - choiceSprite.frameHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        choiceSprite.setSequence(3);
                        choiceSprite.setFrame((selectedIndex == 1) ? (choiceSprite.frameCount - 1) : (choiceSprite.frameCount - 2));
                        choiceSprite.draw(g, messageBox.panel.frameWidth / 2 - choiceSprite.frameWidth / 6, messageBox.top - 10 - 10 - choiceSprite.frameHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        choiceSprite.setSequence(1);
                        choiceSprite.setFrame((selectedIndex == 2) ? (choiceSprite.frameCount - 1) : (choiceSprite.frameCount - 2));
                        choiceSprite.draw(g, 3 * messageBox.panel.frameWidth / 4 - choiceSprite.frameWidth / 6, messageBox.top - 10 - 10 - choiceSprite.frameHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        g.translate(-(getWidth() - messageBox.panel.frameWidth) / 2, -(getHeight() - GameplayScreen.commandBarHeight - messageBox.top) / 2);
                        break;
                    }
                    break;
                }
                case STATE_HAND_OVER:
                {
                    // Only hot-seat hand-overs cover the board with the tiled image while the
                    // message waits for the next seat.
                    if (cpu == null)
                    {
                        drawTiles(g);
                        g.translate((getWidth() - messageBox.panel.frameWidth) / 2, (getHeight() - GameplayScreen.commandBarHeight - messageBox.top) / 2);
                        messageBox.draw(g);
                        g.translate(-(getWidth() - messageBox.panel.frameWidth) / 2, -(getHeight() - GameplayScreen.commandBarHeight - messageBox.top) / 2);
                        break;
                    }
                    break;
                }
                case STATE_RESTORE_PROMPT:
                {
                    drawTiles(g);
                    g.translate((getWidth() - messageBox.panel.frameWidth) / 2, (getHeight() - GameplayScreen.commandBarHeight - messageBox.top) / 2);
                    messageBox.draw(g);
                    g.translate(-(getWidth() - messageBox.panel.frameWidth) / 2, -(getHeight() - GameplayScreen.commandBarHeight - messageBox.top) / 2);
                    break;
                }
            }
        }
    }

    /**
     * Fills the whole screen with copies of tileImage from the top-left corner, so the last column
     * and row may run past the edge. It is used under every message overlay except the setup and
     * move-selection messages.
     */
    private void drawTiles(final Graphics g)
    {
        for (int x = 0; x < getWidth(); x += tileImage.getWidth())
        {
            for (int y = 0; y < getHeight(); y += tileImage.getHeight())
            {
                g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Maps each label to a commandSprite frame: O is 3, C is 2, P is 4, and B is 0 on the left but
     * 1 on the right. Any other label draws nothing on that side. Both sides are drawn 2 px in
     * from the bottom corners.
     */
    public final void paintSoftKeys(final Graphics g, final String leftLabel, final String rightLabel)
    {
        int sprId = -1;
        if (leftLabel.equals("O")) sprId = 3;
        else if (leftLabel.equals("B")) sprId = 0;
        else if (leftLabel.equals("C")) sprId = 2;
        else if (leftLabel.equals("P")) sprId = 4;
        if (sprId != -1)
        {
            commandSprite.setFrame(sprId);
            commandSprite.draw(g, 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        sprId = -1;
        if (rightLabel.equals("O")) sprId = 3;
        else if (rightLabel.equals("B")) sprId = 1;
        else if (rightLabel.equals("C")) sprId = 2;
        else if (rightLabel.equals("P")) sprId = 4;
        if (sprId != -1)
        {
            commandSprite.setFrame(sprId);
            commandSprite.draw(g, getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // hintIndex -1 hides the centre hint; otherwise it is the statusSprite frame, drawn 4 px
        // above the bottom edge.
        if (hintIndex != -1)
        {
            statusSprite.setFrame(hintIndex);
            statusSprite.draw(g, getWidth() >> 1, getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Returns 0 for equal types or for any pair involving a type outside 1 to 3, 1 when a beats b,
     * and 2 when b beats a. The cycle is: 2 beats 1, 3 beats 2 and 1 beats 3. Example: a of type 2
     * against b of type 1 returns 1, and swapping them returns 2.
     */
    public static byte battleResult(final Piece a, final Piece b)
    {
        if (a.getType() == b.getType()) return 0;
        switch (b.getType())
        {
            case 1:
            {
                switch (a.getType())
                {
                    case 3:
                    {
                        return 2;
                    }
                    case 2:
                    {
                        return 1;
                    }
                    default:
                    {
                        return 0;
                    }
                }
            }
            case 2:
            {
                switch (a.getType())
                {
                    case 1:
                    {
                        return 2;
                    }
                    case 3:
                    {
                        return 1;
                    }
                    default:
                    {
                        return 0;
                    }
                }
            }
            case 3:
            {
                switch (a.getType())
                {
                    case 1:
                    {
                        return 1;
                    }
                    case 2:
                    {
                        return 2;
                    }
                    default:
                    {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Routes a key code by state. Codes come in pairs that act alike: 1 with 16384, 2 with
     * 1048576, 4 with 65536, 8 with 262144, and 16 with 131072, the confirm pair. 1024 and 2048
     * are handled on their own. Keys during a computer seat's setup, move choice, weapon choice or
     * hand-over are ignored, except 2048.
     */
    public final void keyPressed(final int key)
    {
        switch (state)
        {
            case STATE_SETUP:
            {
                if (players[turn].control != 1)
                {
                    switch (key)
                    {
                        case 1:
                        case 16384:
                        {
                            // The four direction pairs move the cursor with directions 2, 0, 3 and
                            // 1 during flag and trap placement. In subState 3 the first two pairs
                            // scroll the message instead.
                            switch (subState)
                            {
                                case 0:
                                case 1:
                                {
                                    cursor.move((byte)2);
                                    break;
                                }
                                case 3:
                                {
                                    messageBox.scrollUp();
                                    break;
                                }
                            }
                            break;
                        }
                        case 2:
                        case 1048576:
                        {
                            switch (subState)
                            {
                                case 0:
                                case 1:
                                {
                                    cursor.move((byte)0);
                                    break;
                                }
                                case 3:
                                {
                                    messageBox.scrollDown();
                                    break;
                                }
                            }
                            break;
                        }
                        case 4:
                        case 65536:
                        {
                            switch (subState)
                            {
                                case 0:
                                case 1:
                                {
                                    cursor.move((byte)3);
                                    break;
                                }
                            }
                            break;
                        }
                        case 8:
                        case 262144:
                        {
                            switch (subState)
                            {
                                case 0:
                                case 1:
                                {
                                    cursor.move((byte)1);
                                    break;
                                }
                            }
                            break;
                        }
                        case 16:
                        case 131072:
                        {
                            switch (subState)
                            {
                                case 0:
                                case 1:
                                {
                                    cursor.press();
                                    break;
                                }
                                // In subState 2 the confirm pair deals the 12 weapon pieces again,
                                // and key 1024 accepts the deal.
                                case 2:
                                {
                                    dealPieces();
                                    break;
                                }
                                // Restart messages chain on each confirm: 83 (subState 4) leads to
                                // 77, then 78, then flag placement. After the flag, 79 leads to
                                // trap placement, and after the trap, 80 leads to the deal.
                                case 4:
                                {
                                    messageId = 77;
                                    messageBox.position = 0;
                                    messageBox.setText(textTable.text(messageId));
                                    hintIndex = 0;
                                    subState = 3;
                                    Hud.setLabels(null, "P");
                                    break;
                                }
                                case 3:
                                {
                                    switch (messageId)
                                    {
                                        case 77:
                                        {
                                            messageId = 78;
                                            messageBox.position = 0;
                                            messageBox.setText(textTable.text(messageId));
                                            break;
                                        }
                                        case 78:
                                        {
                                            subState = 0;
                                            hintIndex = ((players[turn].side == 0) ? (byte)3 : (byte)4);
                                            break;
                                        }
                                        case 79:
                                        {
                                            hintIndex = 5;
                                            subState = 1;
                                            break;
                                        }
                                        case 80:
                                        {
                                            Hud.setLabels("O", "P");
                                            hintIndex = 2;
                                            subState = 2;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 1024:
                        {
                            switch (subState)
                            {
                                case 2:
                                {
                                    // Accepting the deal hands over: seat 0's setup is followed by
                                    // seat 1's setup (0), and seat 1's setup by the first move
                                    // (1).
                                    pendingAction = ((turn == 0) ? (byte)0 : (byte)1);
                                    enterState(STATE_HAND_OVER);
                                    break;
                                }
                                case 4:
                                {
                                    // Key 1024 at message 83 skips the restart messages and clears
                                    // the flag in both GameSession and GameState.
                                    hintIndex = ((players[turn].side == 0) ? (byte)3 : (byte)4);
                                    subState = 0;
                                    GameSession.get().restartPending = false;
                                    GameState.get().setPendingRestart(false);
                                    Hud.setLabels(null, "P");
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case STATE_SELECT_MOVE:
            {
                if (players[turn].control == 1)
                {
                    break;
                }
                switch (subState)
                {
                    case 0:
                    {
                        switch (key)
                        {
                            case 1:
                            case 16384:
                            {
                                cursor.move((byte)2);
                                break;
                            }
                            case 2:
                            case 1048576:
                            {
                                cursor.move((byte)0);
                                break;
                            }
                            case 4:
                            case 65536:
                            {
                                cursor.move((byte)3);
                                break;
                            }
                            case 8:
                            case 262144:
                            {
                                cursor.move((byte)1);
                                break;
                            }
                            case 16:
                            case 131072:
                            {
                                cursor.press();
                                break;
                            }
                        }
                        break;
                    }
                    case 1:
                    {
                        switch (key)
                        {
                            case 1:
                            case 16384:
                            {
                                messageBox.scrollUp();
                                break;
                            }
                            case 2:
                            case 1048576:
                            {
                                messageBox.scrollDown();
                                break;
                            }
                            case 16:
                            case 131072:
                            {
                                // Dismissing message 81 starts the turn the same way enterState
                                // does when no message is shown, and clears the restart flag in
                                // both places.
                                Hud.setLabels(null, "P");
                                if (GameState.get().timerEnabled() && players[turn].control == 0)
                                {
                                    final GameSession save = GameSession.get();
                                    if (save.hasSave && save.timerRemaining != -1L)
                                    {
                                        timer.start(save.timerRemaining);
                                        save.timerRemaining = -1L;
                                    }
                                    else
                                    {
                                        timer.start(15000L);
                                    }
                                    timer.listener = this;
                                }
                                timer.ticking = true;
                                subState = 0;
                                messageId = 0;
                                cursor.visible = true;
                                GameSession.get().restartPending = false;
                                GameState.get().setPendingRestart(false);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case STATE_CHOOSE_WEAPON:
            {
                if (players[turn].control == 1) break;
                switch (key)
                {
                    case 4:
                    case 65536:
                    {
                        // The left and right pairs cycle selectedIndex through 0, 1 and 2. Adding
                        // 3 - 1 keeps the value non-negative before the modulo; example: 0 becomes
                        // 2.
                        selectedIndex = (byte)((selectedIndex + 3 - 1) % 3);
                        break;
                    }
                    case 8:
                    case 262144:
                    {
                        selectedIndex = (byte)((selectedIndex + 1) % 3);
                        break;
                    }
                    case 16:
                    case 131072:
                    {
                        try
                        {
                            // The chooser's own fighter is at fromPos when the seat in turn
                            // attacked and at toPos otherwise, the same rule update uses for the
                            // computer.
                            final int sx = (turn == attackerSeat) ? fromPos.x : toPos.x;
                            final int sy = (turn == attackerSeat) ? fromPos.y : toPos.y;
                            switch (selectedIndex)
                            {
                                case 0:
                                {
                                    board.cellAt(sx, sy).setType((byte)2);
                                    break;
                                }
                                case 1:
                                {
                                    board.cellAt(sx, sy).setType((byte)1);
                                    break;
                                }
                                case 2:
                                {
                                    board.cellAt(sx, sy).setType((byte)3);
                                    break;
                                }
                            }
                        }
                        catch (final Exception ex) {}
                        // After a tie, the attacker (attackerSeat) picks first. In a
                        // computer game its next state is a STATE_CHOOSE_WEAPON for the opponent
                        // (4). In hot-seat play it is STATE_REPLAY_MOVE (3), so the other player
                        // sees the tie before picking. The second picker goes on to
                        // STATE_PLAY_MOVE (2), which replays the fight. Every path first passes
                        // through STATE_HAND_OVER, which hands the turn over.
                        pendingAction = (byte)((turn == attackerSeat) ? (cpu == null ? 3 : 4) : 2);
                        enterState(STATE_HAND_OVER);
                        break;
                    }
                }
                break;
            }
            case STATE_HAND_OVER:
            {
                // Only a human seat's confirm ends a hand-over here; in a computer game update
                // also ends it once the indicator stops.
                if (players[turn].control == 0 && (key == 16 || key == 131072))
                {
                    enterState(pendingAction);
                }
                break;
            }
            case STATE_GAME_OVER:
            {
                switch (subState)
                {
                    case 0:
                    {
                        // Key 1024 on the result screen starts a rematch. initBoard still sees
                        // winnerSeat here and uses it to seat the players.
                        if (key == 1024)
                        {
                            pendingMove = null;
                            activeMove = null;
                            if (cpu != null)
                            {
                                GameState.get().notifyForfeit(cpu.difficulty);
                            }
                            initBoard();
                            exitRequested = false;
                            moveRequested = false;
                            turnIndicator.setTurn(players[turn].side);
                            Piece.piecesMoving = false;
                        }
                        break;
                    }
                    case 1:
                    {
                        // The confirm pair dismisses message 73 and brings back the normal result
                        // labels.
                        if (key != 16 && key != 131072)
                        {
                            break;
                        }
                        Hud.setLabels("O", "C");
                        hintIndex = -1;
                        subState = 0;
                        break;
                    }
                }
                break;
            }
            case STATE_RESTORE_PROMPT:
            {
                if (key != 16 && key != 131072)
                {
                    break;
                }
                enterState(pendingAction);
                if (pendingAction == 2)
                {
                    // enterState runs first. STATE_PLAY_MOVE reads fromPos and toPos only later,
                    // in update, so setting them afterwards is still in time.
                    fromPos = activeMove.getFromTile().getPos();
                    toPos = activeMove.getToTile().getPos();
                }
                if (pendingAction == 3)
                {
                    // A restored replay hides the board pieces at the kept controller's cells, as
                    // entering STATE_REPLAY_MOVE does in hot-seat play, so only the animation
                    // shows.
                    final Point f = pendingMove.getFromTile().getPos();
                    final Piece from = board.pieceAt(f);
                    if (from != null) from.setVisible(false);
                    final Point t = pendingMove.getToTile().getPos();
                    final Piece to = board.pieceAt(t);
                    if (to != null) to.setVisible(false);
                }
                break;
            }
        }
        // Key 2048 asks to leave in any state except a hand-over, the restore prompt, or the
        // result screen while message 73 is up. update carries the request out.
        if (key == 2048 && state != STATE_HAND_OVER && state != STATE_RESTORE_PROMPT && (state != STATE_GAME_OVER || subState == 0))
        {
            exitRequested = true;
        }
    }

    // Randomly assigns four papers, four rocks and four scissors to the player's free pieces
    private void dealPieces()
    {
        // Needs the seat's flag and trap already set among 14 pieces, which leaves 12 at type 0
        // after the reset below. Types 1 to 3 are cleared first, so a second call deals again from
        // scratch while the flag and trap stay.
        final Vector ally = board.piecesOf(players[turn].side);
        for (int si = 0; si < ally.size(); ++si)
        {
            final Piece p = (Piece)ally.elementAt(si);
            final byte type = p.getType();
            if (type == 1 || type == 2 || type == 3)
            {
                p.setType((byte)0);
            }
        }
        // freeCount counts the free pieces left, starting at 12: 14 home pieces minus types 5 and
        // 4. Each draw picks the slot-th piece still at type 0 and narrows the range by one. Type 2
        // is drawn from 12, 11, 10 and 9 free pieces, then type 1 from 8 down to 5, and the last 4
        // become type 3.
        int freeCount = 12;
        for (int i = 0; i < 4; ++i)
        {
            // Example: with freeCount 12 and slot 3, s moves to the first type 0 piece and then
            // past three more type 0 pieces, landing on the fourth one still free.
            final int slot = RandomUtil.nextInt(freeCount--);
            int s = 0;
            while (((Piece)ally.elementAt(s)).getType() != 0) s++;
            for (int j = 0; j < slot; ++j)
            {
                ++s;
                while (((Piece)ally.elementAt(s)).getType() != 0) s++;
            }
            ((Piece)ally.elementAt(s)).setType((byte)2);
        }
        for (int i = 0; i < 4; ++i)
        {
            final int slot = RandomUtil.nextInt(freeCount--);
            int s = 0;
            while (((Piece)ally.elementAt(s)).getType() != 0) s++;
            for (int j = 0; j < slot; ++j)
            {
                ++s;
                while (((Piece)ally.elementAt(s)).getType() != 0) s++;
            }
            ((Piece)ally.elementAt(s)).setType((byte)1);
        }
        // Every piece still at type 0 after the eight draws becomes type 3.
        for (int i = 0; i < ally.size(); ++i)
        {
            final Piece p = (Piece)ally.elementAt(i);
            if (p.getType() == 0)
            {
                p.setType((byte)3);
            }
        }
    }

    /**
     * idleTicks is static, so it outlives a screen instance. Every update in STATE_SETUP resets it,
     * and each entry to STATE_SELECT_MOVE counts it up for the trial limit.
     */
    private static int idleTicks = 0;
    /**
     * Current state, one of the STATE_ constants, or -1 until enterState first completes; only
     * enterState writes it.
     */
    private byte state = -1;
    /**
     * Step within the current state. In setup: 0 flag, 1 trap, 2 deal, 3 and 4 messages. In move
     * selection and on the result screen, 1 means a message is up. In STATE_PLAY_MOVE, 0 builds
     * the controller and 1 plays it.
     */
    private byte subState = -1;
    /**
     * The state to enter when a hand-over or the restore prompt ends. It is set before each entry
     * to STATE_HAND_OVER and by stage 28.
     */
    private byte pendingAction;
    /**
     * Seat 0 and seat 1. control 1 marks the computer seat, and side is the piece side the seat
     * plays.
     */
    private Player2[] players = new Player2[2];
    /**
     * Index of the seat in turn. STATE_HAND_OVER switches it; initBoard and stage 28 set it
     * directly.
     */
    private int turn = -1;
    /**
     * The computer player. Many branches test cpu != null to tell a computer game from hot-seat
     * play.
     */
    private ComputerPlayer cpu = null;
    /**
     * -1 while the match is undecided, otherwise the winning seat. saveSession saves nothing once
     * it is set.
     */
    private int winnerSeat;
    private Cursor cursor = null;
    private CountdownTimer timer = null;
    private TurnIndicator turnIndicator = null;
    private Board board = null;
    /**
     * statusSprite frame shown as the centre hint, or -1 for none.
     */
    private byte hintIndex = -1;
    /**
     * Cells of the attacking piece and its target for the current move. They stay set after the
     * fight for the weapon choice and the refight.
     */
    private Point fromPos = new Point();
    private Point toPos = new Point();
    /**
     * Weapon choice 0 to 2; keyPressed maps 0, 1 and 2 to types 2, 1 and 3.
     */
    private byte selectedIndex;
    /**
     * Seat that attacked in the last tie. The weapon choice uses it to tell whose piece is at
     * fromPos and whose at toPos.
     */
    private int attackerSeat;
    /**
     * Time of the previous update, used for controller ticks; lastFrameTime below is used for the
     * 100 ms pacing.
     */
    private long lastUpdateTime;
    private long lastFrameTime;
    /**
     * Controller animating now. onMoveEvent clears it when the controller reports.
     */
    private StageController activeMove = null;
    /**
     * A finished hot-seat result or tie waiting to be replayed to the other seat, or a tie waiting
     * for the weapon choices.
     */
    private StageController pendingMove = null;
    private boolean paused = false;
    private boolean startedFirst = false;
    /**
     * Set on a human win that earns message 73, and cleared once that message is shown.
     */
    private boolean showPrompt;
    private boolean moveRequested = false;
    private boolean exitRequested = false;
    /**
     * Text id of the message on screen. keyPressed reads it to pick the next step in the restart
     * message chain.
     */
    private int messageId = 0;
    private MessageBox messageBox = null;
    private BitmapFont smallFont = null;
    private BitmapFont bigFont;
    private AnimatedSprite commandSprite = null;
    private AnimatedSprite statusSprite = null;
    private AnimatedSprite rpsSprite = null;
    private AnimatedSprite endSprite = null;
    private AnimatedSprite choiceSprite = null;
    /**
     * Centre of the weapon sprite in the top bar, computed in stage 6.
     */
    private Point rpsCenter;
    /**
     * Top bar image painted once in stage 6; backGraphics below draws into it.
     */
    private Image backBuffer = null;
    private Graphics backGraphics = null;
    private Image tileImage = null;
    /**
     * Result text wrapped by enterState for the result screen.
     */
    private String[] resultLines;
    /**
     * Strings by numeric id, set in stage 1.
     */
    private StringTable textTable;

}
