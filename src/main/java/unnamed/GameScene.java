/*
 * Runs one match of a two-player game on a 7-column, 6-row board where each side starts with 14
 * pieces. The host calls loadStep for steps 1 to 28 in order to build fonts, sprites, layout and
 * the first deal or saved game, then drives the scene through update, paint and the input
 * callbacks. A byte state machine, changed only through setState, decides what each callback does:
 * setup, moving, clash animation, replaying a clash for the other player, tie choice, handover,
 * game over and resume-from-save. Clash objects report their end through onClashEvent, which
 * applies the result to the board and moves to the next state. Layout values are public statics so
 * other classes can read them, and saveState/restoreSave persist a game in progress through
 * SaveState.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends Scene {
	/**
	 * Gap in pixels around the HUD, board and command bar. Load step 1 picks it from the larger
	 * screen dimension: below 130 gives 2, below 180 gives 4, otherwise 6.
	 */
	public static int margin;

	/**
	 * Screen offset of the board's top-left corner. paint translates by boardX and boardY before
	 * drawing board content, so board drawing works in board-local pixels.
	 */
	public static int boardX;

	public static int boardY;

	/**
	 * Side of one square, set in load step 7 so that 7 columns and 6 rows fit between the HUD and
	 * the command bar.
	 */
	public static int cellSize;
	
	/**
	 * Height of the bottom command bar: command icon frame height plus 2 * margin, set in load
	 * step 2.
	 */
	public static int commandBarHeight;
	
	/**
	 * Height of the top HUD: tallest of the indicator, timer and rps frames plus 2 * margin, set
	 * in load step 6.
	 */
	public static int hudHeight;
	
	/**
	 * Counts entries into state 1 in trial mode and is reset to 0 on every update spent in state
	 * 0. An eleventh entry without passing through state 0 ends the game.
	 */
	public static int retryCount = 0;
	
	/**
	 * Current phase, 0 to 7; -1 until dealPieces or restoreSave calls setState. Only setState
	 * assigns it, after its switch has completed without an exception.
	 */
	private byte state = -1;
	
	/**
	 * Step inside the current state; its meaning differs per state, for example the setup prompts
	 * in state 0 or the extra result dialog in state 6.
	 */
	private byte subState = -1;
	
	/**
	 * State entered after the handover state 5 or the resume dialog state 7. saveState stores it
	 * in place of 5, so a resumed game skips the handover.
	 */
	private byte nextState;
	
	/**
	 * Slot 0 starts on rows 5 and 4, slot 1 on rows 0 and 1. A slot with kind 1 is driven by
	 * computerPlayer.
	 */
	private PlayerSlot[] players = new PlayerSlot[2];
	
	private int currentPlayer = -1;
	
	/**
	 * Null when both slots have kind 0. Many branches use this null test to tell a two-human game
	 * from a game against the computer.
	 */
	private ComputerPlayer computerPlayer = null;
	
	/**
	 * -1 while the game is undecided. Otherwise it holds the index of the player on the opposite
	 * side of a piece left without an escape square, or the mover who reached a rank-5 piece.
	 * dealPieces also reads it to assign sides for the next round.
	 */
	private int winner;
	
	private Cursor cursor;
		
	private TurnTimer turnTimer = null;
	
	private Indicator indicator = null;
	
	private Board board = null;
	
	/**
	 * Frame of commandIconsC drawn in the middle of the command bar; -1 draws nothing.
	 */
	private byte commandIndex = -1;
		
	/**
	 * Squares of the last move: lastFrom is where the moving piece started and lastTo is its
	 * target. Tie handling and saving read the two pieces there.
	 */
	private Point lastFrom = new Point();
	
	private Point lastTo = new Point();
	
	/**
	 * Option picked in the tie dialog, 0 to 2. setState(4) starts it at 1.
	 */
	private byte choice;
	
	/**
	 * Player whose move produced the tie. That player's piece stands at lastFrom and the
	 * opponent's at lastTo.
	 */
	private int turnOwner;
	
	/**
	 * Time of the previous update. The difference to the current time drives clash animation.
	 */
	private long lastTickTime;
		
	private long lastFrameTime;
	
	/**
	 * Clash currently animated and drawn in states 2 and 3. onClashEvent clears it as soon as a
	 * clash reports.
	 */
	private Clash activeClash = null;
	
	/**
	 * Finished clash kept so it can be replayed for the other player in state 3, or kept for the
	 * tie choice in state 4.
	 */
	private Clash pendingClash = null;
	
	private boolean paused = false;
	
	private boolean startsFirst = false;
	
	/**
	 * Set in setState(6) when a result dialog must be shown over the game-over screen; cleared as
	 * soon as that dialog opens.
	 */
	private boolean resultPending;
	
	private SpriteSheet commandIcons = null;

	private SpriteSheet commandIconsC = null;

	private SpriteSheet rpsIcons = null;

	private SpriteSheet endIcons = null;
	
	private String[] resultLines;

	private SpriteSheet actionIcons = null;
	
	private Point rpsCenter;
	
	private Image hudImage = null;
	
	private Image background = null;
	
	private BitmapFont smallFont = null;
	
	private BitmapFont bigFont;
	
	private Strings strings;
	
	private Dialogue dialog = null;
	
	private boolean moveReady = false;
	
	private boolean exitRequested = false;
	
	/**
	 * Id of the string shown in the setup dialog. onKey reads it to decide which setup step
	 * follows a confirm.
	 */
	private int messageCode = 0;
	
	/**
	 * Full-screen off-screen image. paint composes every frame here and copies it to the screen in
	 * one call.
	 */
	public Image frameBuffer;
	
	/**
	 * Matches the loadStep cases 1 to 28; step 0 does nothing.
	 */
	public final int getStepCount() { return 28; }

	/**
	 * Steps depend on earlier ones and must run in ascending order: step 6 uses smallFont from
	 * step 4, steps 7 and 8 need hudHeight and commandBarHeight from steps 2 and 6, step 25 reuses
	 * the image from step 11, step 27 needs the board from step 1, and step 28 needs cursor,
	 * indicator and dialog.
	 */
	public final void loadStep(int step) {
		switch(step) {
			case 1:
				frameBuffer = Image.createImage(screenWidth(), screenHeight());
				System.gc();		
				strings = Context.instance().getStrings();
				int h;
				// Example: a 128x160 screen has 160 as its larger side, which is below 180 and so
				// gives margin 4.
				if ((h = Math.max(screenWidth(), screenHeight())) < 130) margin = 2;
				else if (h < 180) margin = 4;
				else margin = 6;
				
				board = new Board();
				break;
			case 2:
				commandIcons = new SpriteSheet(Resources.load("commands.png"), 5, 1, null);
				commandBarHeight = commandIcons.frameHeight + 2 * margin;
				break;
			case 3:
				commandIconsC = new SpriteSheet(Resources.load("commandsC.png"), 6, 1, null);
				break;
			case 4:
				try {
					smallFont = new BitmapFont(Resources.load("font_middle.png"), "/res/font_middle.des");
				}
				catch (FontLoadException ex) {
					// If the bitmap font cannot be loaded, a system font is wrapped in its place,
					// so later drawing code never sees a null font.
					smallFont = new BitmapFont(Font.getDefaultFont(), 0x000000);
				}
				break;
				
			case 5:
				try {
					bigFont = new BitmapFont(Resources.load("font_big.png"), "/res/font_big.des");
				}
				catch (FontLoadException ex) {
					bigFont = new BitmapFont(Font.getDefaultFont(), 0xFFFFFF);					
				}
				break;
				
			case 6:
				
				SpriteSheet indicatorIcons = new SpriteSheet(Resources.load("indicator.png"), 3, 1, null);
				indicator = new Indicator(indicatorIcons);
				// Done after the Indicator has been built from the sheet; the sheet shows its last
				// frame from then on.
				indicatorIcons.setFrame(indicatorIcons.frameCount - 1);
				
				SpriteSheet timerIcons = new SpriteSheet(Resources.load("timer.png"), 1, 1, null);
				turnTimer = new TurnTimer(timerIcons, smallFont);

				rpsIcons = new SpriteSheet(Resources.load("rps.png"), 1, 1, null);
				
				// The HUD is tall enough for the tallest of its three icons, plus margin above and
				// below.
				hudHeight = Math.max(indicatorIcons.frameHeight, 
						Math.max(timerIcons.frameHeight, rpsIcons.frameHeight)) + 2*margin;
				
				hudImage = Resources.createImage(screenWidth(), hudHeight);
				Graphics g;
				(g = hudImage.getGraphics()).setColor(0x8FBE01);
				g.fillRect(0, 0, screenWidth(), hudHeight);
				g.setColor(0xA0C827);
				
				int totalW = indicatorIcons.frameWidth + timerIcons.frameWidth + rpsIcons.frameWidth;
				// The rps icon sits in a slot sized by its share of the three icon widths.
				// Example: widths of 20 each on a 176 pixel screen give totalW 60, rpsX 58 and
				// rpsW 58, so the icon is centred at x 87.
				int rpsX = indicatorIcons.frameWidth * screenWidth() / totalW;
				int rpsW = rpsIcons.frameWidth * screenWidth() / totalW;
				rpsCenter = new Point(rpsX + rpsW / 2, hudHeight / 2);
				
				// Indicator and timer panels share the width left after four margins. With the
				// same widths, usefulW is 152 and each panel is 20 * 152 / 60 = 50 pixels wide;
				// the timer panel is aligned to the right edge.
				int usefulW = screenWidth() - 4 * margin;
				int indicatorW = indicatorIcons.frameWidth * usefulW / totalW;
				g.fillRect(margin, margin, indicatorW, hudHeight - 2 * margin);
				indicator.setPosition(new Point(margin + indicatorW / 2, hudHeight / 2));
				int timerW = timerIcons.frameWidth * usefulW / totalW;
				g.fillRect(screenWidth() - timerW - margin, margin, timerW, hudHeight - 2*margin);
				turnTimer.setPosition(new Point(screenWidth() - margin - timerW / 2, hudHeight / 2));
				break;
				
			case 7:
				// Example: on 176x208 with margin 6, hudHeight 30 and commandBarHeight 24, the
				// width allows (176 - 24) / 7 = 21 and the height allows (208 - 30 - 24 - 12) / 6
				// = 23, so cellSize is 21.
				cellSize = Math.min((screenWidth() - 4 * margin) / 7, 
									(screenHeight() - hudHeight - commandBarHeight - 2 * margin) / 6);
				boardX = (screenWidth() - cellSize * 7) / 2;
				// With those numbers boardX is (176 - 147) / 2 = 14 and boardY is (208 - 24 - 30 -
				// 126) / 2 + 30 = 44, so the board is centred in the space between the HUD and the
				// command bar.
				boardY = (screenHeight() - commandBarHeight - hudHeight - cellSize * 6) / 2 + hudHeight;
				break;
				
			case 8:
				SpriteSheet dialogIcons = new SpriteSheet(Resources.load("dialogue.png"), 1, 2, null);
				// The dialog is given the height of the area between the HUD and the command bar.
				dialog = new Dialogue(dialogIcons, smallFont, screenHeight() - hudHeight - commandBarHeight);
				break;
				
			case 9:
				Piece.warriorsImage = Resources.load("warriors.png");
				break;
			case 10:
				Piece.shadowImage = Resources.load("shadow.png");
				break;
			case 11:
				Piece.weaponsImage = Resources.load("weapons.png");
				break;
			case 12:
				// Steps 12 to 21 and step 24 only clear static image fields, so no value from an
				// earlier load is carried into this one; unload releases the matching resources.
				Clash.blueRock = null;
				break;
			case 13:
				Clash.bluePaper = null;
				break;
			case 14:
				Clash.blueScissors = null;
				break;
			case 15:
				Clash.redRock = null;
				break;
			case 16:
				Clash.redPaper = null;
				break;
			case 17:
				Clash.redScissors = null;
				break;
			case 18:
				Clash.tieRock = null;
				break;		
			case 19:
				Clash.tiePaper = null;
				break;	
			case 20:
				Clash.tieScissors = null;
				break;		
			case 21:
				Clash.winnerIcon = null;
				break;
			case 22:
				Clash.trapIcon = new SpriteSheet(Resources.load("trap.png"), 3, 1, new int[][] {{3, 2, 3}} );
				break;
			case 23:
				Tracker.reset();
				// Tracking starts fresh for this scene; unload stops and resets it again.
				Tracker.record(Settings.trackingId, Settings.trackingSlot);
				break;
			case 24:
				endIcons = null;
				break;
			case 25:
				// Shares the image loaded in step 11, so it is cut into 3 by 6 frames of that same
				// picture.
				actionIcons = new SpriteSheet(Piece.weaponsImage, 3, 6, null);				
				break;
			case 26:
				background = Resources.load("alpha.png");
				break;
				
			case 27:
				SpriteSheet cursorIcons = new SpriteSheet(Resources.load("action.png"), 4, 2, null);
				cursor = new Cursor(board, cursorIcons);
				// The cursor reports its moves back to this scene, which arrive in onPointerEvent.
				cursor.owner = this;
				break;
				
			case 28:
				pendingClash = null;
				activeClash = null;
				winner = -1;
				messageCode = 0;
				// Either path sets currentPlayer and calls setState, which the indicator line
				// below depends on.
				if (SaveState.instance().hasSave) restoreSave(SaveState.instance());
				else dealPieces();
				exitRequested = false;
				moveReady = false;
				indicator.setSide(players[currentPlayer].side);
				Piece.pickLocked = false;
				resultPending = false;
				SaveState.setScene(this);
				
				GameCache.flowerImage = null;
				// Images from the preceding screen are dropped here, once the game resources are
				// loaded.
				Resources.release("flower.png");
				GameCache.loadImage = null;
				Resources.release("load_fighters.png");
				System.gc();
				break;
		}
	}
	
	/**
	 * Drops every field the load steps filled and releases their resources by name. actionIcons
	 * and the fonts have no release call: actionIcons shares the weapons image released above.
	 * After this, no callback may run until loadStep has been called again.
	 */
	public final void unload() {
		computerPlayer = null;
		
		Tracker.stop();
		Tracker.reset();
		
		commandIcons = null;
		Resources.release("commands.png");
		
		commandIconsC = null;
		Resources.release("commandsC.png");
		
		indicator = null;
		Resources.release("indicator.png");
		
		turnTimer = null;
		Resources.release("timer.png");
		
		rpsIcons = null;
		Resources.release("rps.png");
		
		Piece.warriorsImage = null;
		Resources.release("warriors.png");
		
		Piece.shadowImage = null;
		Resources.release("shadow.png");
		
		Piece.weaponsImage = null;
		Resources.release("weapons.png");
		
		Clash.blueRock = null;
		Resources.release("blueRS.png");	
		
		Clash.bluePaper = null;
		Resources.release("bluePR.png");	
		
		Clash.blueScissors = null;
		Resources.release("blueSP.png");		
		
		Clash.redRock = null;
		Resources.release("redRS.png");	
		
		Clash.redPaper = null;
		Resources.release("redPR.png");	
		
		Clash.redScissors = null;
		Resources.release("redSP.png");			
		
		Clash.tieRock = null;
		Resources.release("tieR.png");	
		
		Clash.tiePaper = null;
		Resources.release("tieP.png");	
		
		Clash.tieScissors = null;
		Resources.release("tieS.png");	
		
		Clash.winnerIcon = null;
		Resources.release("winner.png");		
		
		Clash.trapIcon = null;
		Resources.release("trap.png");			
		
		endIcons = null;
		Resources.release("end.png");			
		
		dialog = null;
		Resources.release("dialogue.png");
		
		background = null;
		Resources.release("alpha.png");
		
		smallFont = null;
		
		bigFont = null;
		
		actionIcons = null;
		
		cursor = null;
		Resources.release("action.png");
		
		SaveState.setScene(null);
		
		activeClash = null;
		pendingClash = null;
		
		board = null;
	}
	
	/**
	 * Starts a new round from the game-over screen. The current opponent index is stored first, so
	 * dealPieces builds the same computer player. winner still holds the last result at this
	 * point and drives the side assignment.
	 */
	private void resetRound() {
		pendingClash = null;
		activeClash = null;
		if (computerPlayer != null) Profile.instance().lastComputer = computerPlayer.index;
		
		dealPieces();
		exitRequested = false;
		moveReady = false;
		indicator.setSide(players[currentPlayer].side);
		Piece.pickLocked = false;
	}
	
	/**
	 * Builds both player slots, assigns sides and controllers, and fills rows 0, 1, 4 and 5 with
	 * rank-0 pieces. Ends in state 0, so every deal goes through setup again.
	 */
	private void dealPieces() {
		// The decided game's slots, read below for the replay.
		PlayerSlot last = winner == -1 ? null : players[winner];
		players[0] = new PlayerSlot();
		players[0].start = new Point(3, 5);
		
		players[1] = new PlayerSlot();
		players[1].start = new Point(3, 0);
		
		// No computer opponent is stored, so both slots are human. A new game takes side 1 from
		// the profile's starting side; a replay after a decided game hands side 1 to slot 0
		// exactly when the decided player held side 1.
		if (Profile.instance().lastComputer == -1) {
			players[0].kind = 0;
			players[1].kind = 0;
			
			int index;
			if (winner == -1) {
				// Example: startingSide 1 gives index 0, so slot 0 plays side 1 and slot 1 plays
				// side 0.
				index = Profile.instance().startingSide == 1 ? 0 : 1;
			}
			else {
				index = last.side == 1 ? 0 : 1;
			}
			
			players[index].side = 1;
			players[(index + 1) % 2].side = 0;
		}
		else {
			int human, computer;
			if (winner == -1) {
				// Without a previous result, the human gets a random slot, 0 or 1.
				human = Rng.nextInt(2);
			}
			else {
				// After a decided game the human keeps the slot the human had: the winner's slot if
				// it was human, otherwise the other one.
				human = last.kind == 0 ? 
						winner : (winner + 1) % 2;
			}
			computer = (human + 1) % 2;
			
			players[human].side = Profile.instance().startingSide;
			players[human].kind = 0;
			players[computer].side = players[human].side == 1 ? (byte) 0 : (byte) 1;
			players[computer].kind = 1;
			computerPlayer = new ComputerPlayer(players[computer], (byte) computer, 
					Profile.instance().lastComputer, board);
			computerPlayer.owner = this;
		}
		// Cleared only after its last use above, so the next game starts undecided.
		winner = -1;
		
		currentPlayer = 0;		
		Piece.flipped = Profile.instance().startsFirst();
		startsFirst = Profile.instance().startsFirst();		
		
		cursor.side = players[currentPlayer].side;
		cursor.setPosition(players[currentPlayer].start);
		cursor.enabled = false;
		
		board.clear();
		// Slot 0's pieces go on rows 5 and 4 and are visible; slot 1's go on rows 0 and 1 and are
		// hidden. That makes 2 x 7 = 14 pieces per side.
		for (int y = 0; y < 2; y++) {			
			for (int x = 0; x < 7; x++) {
				Piece piece;
				(piece = new Piece(players[0].side, (byte) 0)).setHidden(false);
				board.place(piece, new Point(x, 5 - y));

				(piece = new Piece(players[1].side, (byte) 0)).setHidden(true);
				board.place(piece, new Point(x, y));
			}
		}

		// When the computer holds slot 0, the board is drawn flipped and the cursor is enabled.
		if (computerPlayer != null && players[0].kind == 1) {
			board.setFlipped(true);
			cursor.enabled = true;
		}
		
		// A replay request from the profile is used up once here and turns into the pendingReplay
		// flag that the setup and move prompts read.
		if (computerPlayer != null && Profile.instance().isReplay()) {
			SaveState.instance().pendingReplay = true;
			Profile.instance().setReplay(false);
		}
		else SaveState.instance().pendingReplay = false;

		
		setState((byte) 0);
	}
	
	/**
	 * Rebuilds slots, pieces and any saved clashes from the save, then enters the resume dialog,
	 * state 7. Any exception is printed and otherwise ignored.
	 */
	private void restoreSave(SaveState save) {
		try {
			players[0] = new PlayerSlot();
			players[0].kind = save.controllers[0];
			players[0].side = save.firstSide;
			players[0].start = new Point(3, 5);
			if (players[0].kind == 1) {
				computerPlayer = new ComputerPlayer(players[0], (byte) 0, save.computerIndex, board);
				computerPlayer.owner = this;
			}
			
			players[1] = new PlayerSlot();
			players[1].kind = save.controllers[1];
			// The two slots always hold opposite sides, so only slot 0's side is stored.
			players[1].side = save.firstSide == 0 ? (byte) 1 : (byte) 0;
			players[1].start = new Point(3, 0);
			if (players[1].kind == 1) {
				computerPlayer = new ComputerPlayer(players[1], (byte) 1, save.computerIndex, board);
				computerPlayer.owner = this;
			}
			
			currentPlayer = save.currentPlayer;
			turnOwner = save.turnOwner;
			Piece.flipped = save.flipped;
			startsFirst = save.startsFirst;
			
			cursor.side = players[currentPlayer].side;
			cursor.setPosition(players[currentPlayer].start);
			
			board.clear();
			for (int i = 0; i < save.pieces.size(); i++) {
				PieceState saved = (PieceState) save.pieces.elementAt(i);
				Piece piece = new Piece(saved.side, saved.rank);
				piece.revealed = saved.revealed;
				piece.engaged = saved.engaged;
				
				// Only pieces of slot 0's side are visible, the same rule dealPieces uses.
				if (players[0].side == saved.side) piece.setHidden(false);
				else piece.setHidden(true);
				board.place(piece, new Point(saved.x, saved.y));
			}
			
			if (save.clash != null) {
				ClashSave clash = save.clash;
				Piece first = new Piece(clash.first.side, clash.first.rank);
				first.revealed = clash.first.revealed;
				first.setPosition(new Point(clash.first.x, clash.first.y));
				if (players[0].side == clash.first.side) first.setHidden(false);
				else first.setHidden(true);

				Piece second = new Piece(clash.second.side, clash.second.rank);
				second.revealed = clash.second.revealed;
				second.setPosition(new Point(clash.second.x, clash.second.y));
				if (players[0].side == clash.second.side) second.setHidden(false);
				else second.setHidden(true);
				
				// lastFrom and lastTo are rebuilt from the clash pieces, so the tie choice and
				// state 2 find the right squares again. A computer's fight holds the defender first.
				boolean swapped = clash.kind == 0 && players[currentPlayer].kind == 1;
				lastFrom = (swapped ? second : first).position.copy();
				lastTo = (swapped ? first : second).position.copy();
				
				// The active clash is rebuilt only for a save taken in state 2; otherwise the
				// saved clash only restores lastFrom and lastTo.
				if (save.savedState == 2) {
					activeClash = new Clash(clash.kind, first, second);
					activeClash.owner = this;
				}				
			}
			
			if (save.pendingClash != null) {
				ClashSave clash = save.pendingClash;
				Piece first = new Piece(clash.first.side, clash.first.rank);
				first.revealed = clash.first.revealed;
				first.setPosition(new Point(clash.first.x, clash.first.y));
				if (players[0].side == clash.first.side) first.setHidden(false);
				else first.setHidden(true);

				Piece second = new Piece(clash.second.side, clash.second.rank);
				second.revealed = clash.second.revealed;
				second.setPosition(new Point(clash.second.x, clash.second.y));
				if (players[0].side == clash.second.side) second.setHidden(false);
				else second.setHidden(true);

				lastFrom = first.position.copy();
				lastTo = second.position.copy();
				pendingClash = new Clash(clash.kind, first, second);
			}

			cursor.enabled = false;
			// Example: in a two-human save with currentPlayer 1, computerPlayer is null, so the
			// board is flipped and both clashes are finished at once.
			if ((computerPlayer != null && players[0].kind == 1) || 
				(computerPlayer == null && currentPlayer != 0)) 
			{
				board.setFlipped(true);
				cursor.enabled = true;
				if (activeClash != null) activeClash.finish();
				if (pendingClash != null) pendingClash.finish();
				else pendingClash = activeClash;
			}
			// The confirm key in state 7 enters this saved state.
			nextState = save.savedState;
			if (players[currentPlayer].side == 1) dialog.show(strings.get(64));
			else dialog.show(strings.get(65));
			setState((byte) 7);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Fills the save from the current state and sets hasSave only when the state can be restored.
	 */
	public final void saveState(SaveState save) {
		save.hasSave = false;
		
		// a decided game is not saved
		if (winner != -1) return;
		
		switch (state) {
			case 0:
				// A save during setup clears the current player's marks, so the setup starts again
				// on resume.
				Vector pieces = board.piecesOf(players[currentPlayer].side);
				for (int i = 0; i < pieces.size(); i++) {
					((Piece) pieces.elementAt(i)).setMark((byte) 0);
				}
				save.savedState = state;
				break;
			case 5:
				// During a handover the target state is stored, so resuming skips the handover.
				save.savedState = nextState;
				break;
			
			case 6:
				// The game-over screen is never saved, so hasSave stays false.
				return;
			
			case 7:
				// The resume dialog is still showing, so the save just loaded stays valid as it
				// is.
				save.hasSave = true;
				return;
				
			default:
				save.savedState = state;
		}
		save.currentPlayer = (byte) currentPlayer;
		save.turnOwner = (byte) turnOwner;
		save.timerRemaining = turnTimer.remaining();
		save.firstSide = players[0].side;

		save.controllers = new byte[2];
		save.controllers[0] = players[0].kind;
		save.controllers[1] = players[1].kind;
		
		if (computerPlayer != null) save.computerIndex = computerPlayer.index;
		else save.computerIndex = -1;
		
		save.flipped = Piece.flipped;
		save.startsFirst = startsFirst;

		// Side 1's pieces are stored before side 0's; restoreSave places them in the same order.
		Vector pieces = board.piecesOf((byte) 1);
		save.pieces = new Vector();
		for (int i = 0; i < pieces.size(); i++) {
			save.addPiece((Piece)pieces.elementAt(i));
		}
		Vector others = board.piecesOf((byte) 0);
		for (int i = 0; i < others.size(); i++) {
			save.addPiece((Piece)others.elementAt(i));
		}
		
		save.clash = null;
		// In clash states without an active clash, a clash of kind 4 is built from the pieces at
		// lastFrom and lastTo so the squares survive. This also assigns activeClash.
		if (state == 2 || state == 3) {
			if (activeClash != null) save.setClash(activeClash);
			else {
				Piece first, second;
				first = new Piece(board.pieceAt(lastFrom));
				second = new Piece(board.pieceAt(lastTo));
				activeClash = new Clash((byte) 4, first, second);
				
				save.setClash(activeClash);
			}
		}
		
		save.pendingClash = null;
		if (pendingClash != null) save.setPendingClash(pendingClash);
		else if (state == 4) {
			Piece first, second;
			first = new Piece(board.pieceAt(lastFrom));
			second = new Piece(board.pieceAt(lastTo));
			activeClash = new Clash((byte) 1, first, second);
			
			save.setClash(activeClash);			
		}		
		save.hasSave = true;
	}
	
	/**
	 * Stops tracking and music and adjusts the turn timer by the given delta. paused makes update
	 * return at once until resume.
	 */
	public final void suspend(long delta) {
		Tracker.stop();
		MusicPlayer.instance().stopMusic();
		turnTimer.adjust(delta);
		paused = true;
	}
	
	/**
	 * Resuming does not continue play directly; it sets the resume flag and navigates to screen 2,
	 * the same path update takes on exit.
	 */
	public final void resume() {
		if (paused) {
			paused = false;
			GameFlags.resumeRequested = true;
			Navigator.goTo(2);
		}
	}
	
	/**
	 * Draws everything into frameBuffer: the HUD, the board area, any clash, then the dialogs or
	 * prompts of the current state. The game-over state 6 replaces all of this with the result
	 * screen. The buffer is copied to the screen once at the end.
	 */
	public final void paint(Graphics g) {
		Graphics _g;
		(_g = frameBuffer.getGraphics()).setClip(0, 0, screenWidth(), screenHeight());
		_g.setColor(0x8FBE01);
		_g.fillRect(0, 0, screenWidth(), screenHeight());
				
		if (state != 6) {
			//common background
			_g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			turnTimer.draw(_g);
			rpsIcons.draw(_g, rpsCenter.x, rpsCenter.y, Graphics.HCENTER | Graphics.VCENTER);
			indicator.draw(_g);			
			_g.setColor(0xA0C827);
			_g.fillRect(margin, 
					hudHeight, 
					screenWidth() - 2 * margin, 
					screenHeight() - hudHeight - commandBarHeight);
			
			//board
			_g.translate(boardX, boardY);
			Board.drawBoardFrame(_g);
			
			byte humanSide;
			// With no computer, the handover and resume states pass -1, which matches neither side
			// value 0 nor 1. Against the computer the human's side is always passed.
			if (computerPlayer == null) {
				humanSide = (state == 5 || 
						state == 7) ? -1 : players[currentPlayer].side;
			}
			else {
				humanSide = players[currentPlayer].kind == 0 ? 
						players[currentPlayer].side : players[(currentPlayer + 1) % 2].side;
			}

			// Outside the clash states the grid, cursor and pieces are drawn normally.
			if (state != 2 && state != 3) {
				board.drawGrid(_g);

				cursor.draw(_g);
				board.draw(_g, humanSide);
			}
			else {
				if (activeClash == null) {
					board.drawGrid(_g);
					board.draw(_g, humanSide);				
				}
				else {
					// The clash is drawn first, the grid over it, then the pieces, following the
					// clash mode.
					activeClash.draw(_g, board.flipped);
					board.drawGrid(_g);
					
					if (activeClash.mode == 0) {
						
						int startY, stopY, stepY;
						
						// Rows are walked top to bottom on screen; on a flipped board that means
						// from row 5 down to row 0.
						if (!board.flipped) {
							startY = 0;
							stopY = 6;
							stepY = 1;
						}
						else {
							startY = 5;
							stopY = -1;
							stepY = -1;
						}
						
						Piece second = activeClash.second;
						Piece first = activeClash.first;
						
						for (int y = startY; y != stopY; y += stepY) {
							for (int x = 0; x < 7; x++) {
								Piece piece;
								if ((piece = board.pieceAt(x, y)) != null) {
									piece.draw(_g, humanSide);
								}
								// The clash's own pieces are drawn after the last board piece of
								// their row, so they overlap in row order with the pieces around
								// them.
								if (x == 6) {
									if (second != null && second.position.y == y) {
										second.draw(_g, second.side);
									}
									if (first != null && first.position.y == y) {
										first.draw(_g, first.side);
									} 
								}
							}
						}
					}
					else if (activeClash.phase == 2){
						
						int startY, stopY, stepY;
						Point actionPosition = null;

						Piece second = activeClash.second;
						Piece first = activeClash.first;
						
						if (!board.flipped) {
							startY = 0;
							stopY = 6;
							stepY = 1;
							// The marker is anchored at the bottom centre of the second piece's
							// square. Example: with cellSize 21, position (2, 3) gives (52, 84)
							// unflipped, while flipped it maps to column 4 and (94, 63).
							actionPosition = new Point(second.position.x * cellSize + cellSize / 2,
									(second.position.y + 1)*cellSize);
						}
						else {
							startY = 5;
							stopY = -1;
							stepY = -1;
							actionPosition = new Point((7 - second.position.x - 1) * cellSize + cellSize / 2,
									(6 - second.position.y)*cellSize);
						}
						
						for (int y = startY; y != stopY; y += stepY) {
							for (int x = 0; x < 7; x++) {
								Piece piece;
								if ((piece = board.pieceAt(x, y)) != null) {
									piece.draw(_g, humanSide);
								}
								if (x == 6) {
									if (second != null && second.position.y == y) {
										activeClash.marker.draw(_g, actionPosition.x, actionPosition.y, Graphics.HCENTER|Graphics.BOTTOM);
									}
								}
							}
						}
						// The first piece is drawn last unless getOrder() returns 100.
						if (first.getOrder() != 100) first.draw(_g, first.side);
					}
					else {
						board.draw(_g, humanSide);
						activeClash.draw(_g, humanSide);
					}
				}
			}

			//move back
			_g.translate(-boardX, -boardY);

			//game state related graphics
			switch (state) {
			case 0:
				if (players[currentPlayer].kind == 0) {
					// In setup, subStates 0, 1 and 2 show a one-line prompt in the centre of the
					// board area; 3 and 4 show the dialog.
					int messageToDraw = -1;
					switch (subState) {
					case 0:
						messageToDraw = 27;
						break;
					case 1:			
						messageToDraw = 28;
						break;
					case 2:
						messageToDraw = 29;
						break;
					case 3:
					case 4:
						// Dialogs are centred in the screen area above the command bar; the
						// translate is undone right after so later drawing is unaffected.
						_g.translate((screenWidth() - dialog.width()) / 2, (screenHeight() - commandBarHeight - dialog.height) / 2);
						dialog.draw(_g);
						_g.translate(-(screenWidth() - dialog.width()) / 2, -(screenHeight() - commandBarHeight - dialog.height) / 2);							
						break;
					}
					if (messageToDraw != -1) {
						smallFont.draw(_g, strings.get(messageToDraw), screenWidth() - 6, 
								screenWidth() >> 1, hudHeight + (screenHeight() - commandBarHeight - hudHeight >> 1), 
								Graphics.BASELINE | Graphics.HCENTER);					
					}				
				}
				break;
				
			case 1:
				if (subState == 1) {
					_g.translate((screenWidth() - dialog.width()) / 2, (screenHeight() - commandBarHeight - dialog.height) / 2);
					dialog.draw(_g);
					_g.translate(-(screenWidth() - dialog.width()) / 2, -(screenHeight() - commandBarHeight - dialog.height) / 2);						
				}
				
				break;
			case 4:
				if (players[currentPlayer].kind == 1) break;

				// The tie dialog is only drawn for a human chooser, over the tiled background.
				drawBackground(_g);
				_g.translate((screenWidth() - dialog.width()) / 2, (screenHeight() - commandBarHeight - dialog.height) / 2);
				dialog.draw(_g);
				// The highlight panel sits on the quarter point of the chosen option: choice 0 at
				// width / 4, choice 1 at width / 2, choice 2 at 3 * width / 4.
				drawPanel(_g, (choice + 1) * dialog.width() / 4 - actionIcons.frameWidth / 2, 
						(dialog.height - 10 - 10 - actionIcons.frameHeight), 
						actionIcons.frameWidth, actionIcons.frameHeight);
				actionIcons.setSequence(5);
				// Each option shows the last frame of its sequence when chosen and the frame
				// before it otherwise.
				actionIcons.setFrame(choice == 0 ? actionIcons.frameCount - 1 : actionIcons.frameCount - 2);
				actionIcons.draw(_g, dialog.width() / 4 - actionIcons.frameWidth / 6, 
						dialog.height - 10 - 10 - actionIcons.frameHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				actionIcons.setSequence(3);
				actionIcons.setFrame(choice == 1 ? actionIcons.frameCount - 1 : actionIcons.frameCount - 2);
				actionIcons.draw(_g, dialog.width() / 2 - actionIcons.frameWidth / 6, 
						dialog.height - 10 - 10 - actionIcons.frameHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				actionIcons.setSequence(1);
				actionIcons.setFrame(choice == 2 ? actionIcons.frameCount - 1 : actionIcons.frameCount - 2);
				actionIcons.draw(_g, 3 * dialog.width() / 4 - actionIcons.frameWidth / 6, 
						dialog.height - 10 - 10 - actionIcons.frameHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				_g.translate(-(screenWidth() - dialog.width()) / 2, -(screenHeight() - commandBarHeight - dialog.height) / 2);
				break;
			case 5:
				// In games against the computer no handover dialog is shown; update moves on by
				// itself.
				if (computerPlayer != null) break;
				drawBackground(_g);
				_g.translate((screenWidth() - dialog.width()) / 2, (screenHeight() - commandBarHeight - dialog.height) / 2);
				dialog.draw(_g);
				_g.translate(-(screenWidth() - dialog.width()) / 2, -(screenHeight() - commandBarHeight - dialog.height) / 2);				

				break;
			case 7:
				drawBackground(_g);
				_g.translate((screenWidth() - dialog.width()) / 2, (screenHeight() - commandBarHeight - dialog.height) / 2);
				dialog.draw(_g);
				_g.translate(-(screenWidth() - dialog.width()) / 2, -(screenHeight() - commandBarHeight - dialog.height) / 2);						
				break;
			}
		}
		else {
			// Text lines, end icon and the small prompt are stretched proportionally to fill the
			// screen above the command bar. Example: 40 pixels of text, a 40 pixel icon and 20
			// pixels of prompt against a height of 184 give bands of 73, 73 and 36; the text
			// starts at y 16, the icon is centred at 109 and the prompt at 164.
			int totalH = (screenHeight() - commandBarHeight);
			int contentH = resultLines.length * bigFont.lineHeight() + endIcons.frameHeight + smallFont.lineHeight();

			int linesH = resultLines.length * bigFont.lineHeight() * totalH / contentH;
			int iconH = endIcons.frameHeight * totalH / contentH;
			int promptH = smallFont.lineHeight() * totalH / contentH;

			int currY = linesH / 2 - resultLines.length * bigFont.lineHeight() / 2;
			
			bigFont.drawLines(_g, resultLines, 
					screenWidth() / 2, currY, Graphics.HCENTER | Graphics.TOP);
			currY = linesH + iconH / 2;
			endIcons.draw(_g, screenWidth() / 2, currY, Graphics.VCENTER | Graphics.HCENTER);
			currY = linesH + iconH + promptH / 2;
			smallFont.draw(_g, strings.get(70), 
					screenWidth() / 2, currY, Graphics.VCENTER | Graphics.HCENTER);

			if (subState == 1) {
				drawBackground(_g);
				_g.translate((screenWidth() - dialog.width()) / 2, (screenHeight() - commandBarHeight - dialog.height) / 2);
				dialog.draw(_g);
				_g.translate(-(screenWidth() - dialog.width()) / 2, -(screenHeight() - commandBarHeight - dialog.height) / 2);							
			}
		}
		g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Maps each soft-command letter to a frame of commandIcons and draws it in its corner; "B"
	 * uses frame 0 on the left and frame 1 on the right. Unknown letters draw nothing.
	 */
	public final void drawCommandIcons(Graphics g, String left, String right) {
		int index = -1;
		if (left.equals("O")) index = 3;
		else if (left.equals("B")) index = 0;
		else if (left.equals("C")) index = 2;
		else if (left.equals("P")) index = 4;
		
		if (index != -1) {
			commandIcons.setFrame(index);
			commandIcons.draw(g, 2, screenHeight() - 2,  
					Graphics.BOTTOM | Graphics.LEFT);
		}
		
		index = -1;
		if (right.equals("O")) index = 3;
		else if (right.equals("B")) index = 1;
		else if (right.equals("C")) index = 2;
		else if (right.equals("P")) index = 4;

		if (index != -1) {
			commandIcons.setFrame(index);
			commandIcons.draw(g, screenWidth() - 2, screenHeight() - 2,  
					Graphics.BOTTOM | Graphics.RIGHT);
		}
		
		if (commandIndex != -1) {
			commandIconsC.setFrame(commandIndex);
			commandIconsC.draw(g, screenWidth() >> 1, screenHeight() - 4,  
					Graphics.BOTTOM | Graphics.HCENTER);									
		}
	}
	
	/**
	 * Tiles the image over the whole screen. Example: a 64x64 tile on 176x208 is drawn 3 x 4
	 * times, with the last tiles clipped.
	 */
	private void drawBackground(Graphics g) {
		for (int x = 0; x < screenWidth(); x += background.getWidth()) {
			for (int y = 0; y < screenHeight(); y += background.getHeight()) {
				g.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	private static void drawPanel(Graphics g, int x, int y, int w, int h) {
		
		g.setColor(0xA0C827);
		g.fillRoundRect(x, y, w, h, 8, 8);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(x, y, w, h, 8, 8);
	}
	
	// 0: tie, 1 or 2: which of the two pieces wins
	public static byte fight(Piece attacker, Piece defender) {
		// Ranks 1 to 3 form a cycle: rank 2 beats 1, 3 beats 2 and 1 beats 3. Example: attacker 3
		// against defender 2 returns 1. Any other pair of different ranks is a tie.
		if (attacker.rank == defender.rank) return 0;
		
		switch (defender.rank) {
			case 1:
				switch (attacker.rank) {
					case 2: return 1;
					case 3: return 2;
				}
				return 0;
	
			case 2:
				switch (attacker.rank) {
					case 1: return 2;
					case 3: return 1;
				}
				return 0;
	
			case 3:
				switch (attacker.rank) {
					case 1: return 1;
					case 2: return 2;
				}
				return 0;
		}
		return 0;
	}
		
	/**
	 * Routes a key code through the current state and subState. Two codes are always accepted for
	 * the same action. A key that exits can be pressed in any state except 5, 7 and the game-over
	 * dialog.
	 */
	public final void onKey(int code) {
		switch (state) {
		
		case 0:
			
			// While the computer's slot is current, keys are ignored here.
			if (players[currentPlayer].kind == 1) break;

			switch (code) {
				case 1:
				case 16384:
					switch (subState) {
						case 0:
						case 1:
							cursor.act((byte) 2);
							break;
							
						case 3:
							dialog.scrollUp();
							break;
					}
					break;
					
				case 2:
				case 1048576:
					switch (subState) {
						case 0:
						case 1:
							cursor.act((byte) 0);
							break;
					
						case 3:
							dialog.scrollDown();
							break;
					}
					break;
					
				case 4:
				case 65536:
					switch (subState) {
					case 0:
					case 1:
						cursor.act((byte) 3);
						break;
					}
					break;
	
				case 8:
				case 262144:
					switch (subState) {
					case 0:
					case 1:
						cursor.act((byte) 1);
						break;
					}
					break;
				
				case 16:
				case 131072:
					switch (subState) {
					case 0:
					case 1:
						cursor.confirm();
						break;
						
					case 2:
						// Confirming in subState 2 deals the random ranks again; dealCards first
						// clears the previous deal.
						dealCards();
						break;
						
					case 3:
						// messageCode decides which setup step a confirm on the dialog leads to:
						// 77 moves on to 78, 78 returns to picking in subState 0, 79 goes to
						// subState 1 and 80 goes to subState 2.
						switch (messageCode) {
						case 77:
							messageCode = 78;
							dialog.show(strings.get(messageCode));
							break;
							
						case 78:
							subState = 0;
							commandIndex = players[currentPlayer].side == 0 ? (byte) 3 : (byte) 4;
							break;
							
						case 79:
							commandIndex = 5;
							subState = 1;
							break;
							
						case 80:
							Navigator.setCommands("O", "P");
							commandIndex = 2;
							subState = 2;
							break;
						}
						break;

					case 4:
						messageCode = 77;
						dialog.show(strings.get(messageCode));
						commandIndex = 0;
						subState = 3;
						Navigator.setCommands(null, "P");
						break;
					}
					break;
					
				// Ends the setup and hands over: slot 0 goes on to its opponent's setup, while
				// slot 1 goes on to play.
				case 1024:
					switch (subState) {
					case 2:
						if (currentPlayer == 0) {
							nextState = 0;
							setState((byte) 5);
						}
						else {
							nextState = 1;
							setState((byte) 5);
						}
						break;
						
					// Dismisses the replay prompt and clears both replay flags, so it is not
					// offered again.
					case 4:
						commandIndex = players[currentPlayer].side == 0 ? (byte) 3 : (byte) 4;
						subState = 0;
						SaveState.instance().pendingReplay = false;
						Profile.instance().setReplay(false);
						Navigator.setCommands(null, "P");
						break;
					}
					break;
			}
			break;
			
		case 1:
			
			if (players[currentPlayer].kind == 1) break;

			switch (subState) {
				case 0:
					switch (code) {
						case 1:
						case 16384:
							cursor.act((byte) 2);
							break;
							
						case 2:
						case 1048576:
							cursor.act((byte) 0);
							break;
							
						case 4:
						case 65536:
							cursor.act((byte) 3);
							break;
							
						case 8:
						case 262144:
							cursor.act((byte) 1);
							break;
							
						case 16:
						case 131072:
							cursor.confirm();
							break;
					}
					break;
					
				case 1:
					switch (code) {
					case 1:
					case 16384:
						dialog.scrollUp();
						break;
						
					case 2:
					case 1048576:
						dialog.scrollDown();
						break;
						
					case 16:
					case 131072:
						Navigator.setCommands(null, "P");
						// Same timer setup as setState(1): a remaining time from the save is used
						// once and then reset to -1, otherwise the turn gets 15000 ms.
						if (Profile.instance().timerEnabled() && players[currentPlayer].kind == 0) {
							SaveState save;
							if ((save = SaveState.instance()).hasSave && save.timerRemaining != -1L) {
								turnTimer.setDuration(save.timerRemaining);
								save.timerRemaining = -1L;
							}
							else {
								turnTimer.setDuration(15000L);
							}
							turnTimer.owner = this;
						}
						turnTimer.start();
						subState = 0;
						messageCode = 0;
						cursor.visible = true;
						SaveState.instance().pendingReplay = false;
						Profile.instance().setReplay(false);
						break;
					}
					break;
			}
			break;
			
		case 4:
			
			if (players[currentPlayer].kind == 1) break;

			switch (code) {
				case 4:
				case 65536:
					// Left and right rotate through 0, 1 and 2. Example: left from 0 gives (0 + 2)
					// % 3 = 2.
					choice = (byte) ((choice + 3 - 1) % 3);
					break;
					
				case 8:
				case 262144:
					choice = (byte) ((choice + 1) % 3);
					break;
					
				case 16:
				case 131072:
					try {
						// Each player marks the player's own tied piece: the mover's piece at
						// lastFrom, the opponent's at lastTo.
						int startX = currentPlayer == turnOwner ? lastFrom.x : lastTo.x;
						int startY = currentPlayer == turnOwner ? lastFrom.y : lastTo.y;
						
						switch (choice) {
							case 0:
								board.pieceAt(startX, startY).setMark((byte) 2);
								break;
								
							case 1:
								board.pieceAt(startX, startY).setMark((byte) 1);
								break;					
								
							case 2:
								board.pieceAt(startX, startY).setMark((byte) 3);
								break;
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					// After the mover chooses, the opponent chooses next, in state 3 when both
					// players are human or in state 4 against the computer. After the second
					// choice, state 2 fights again.
					if (currentPlayer == turnOwner) {
						if (this.computerPlayer == null) nextState = 3;
						else nextState = 4;
					}
					else {
						nextState = 2;
					}
					setState((byte) 5);
					
					break;
			}
			break;
			
		case 5:
			// Handover waits for confirm only from a human; computer games advance in update.
			if (players[currentPlayer].kind == 0 && (code == 16 || code == 131072)) {
				setState(nextState);
			}
			break;
			
		case 6:
			switch (subState) {
			case 0:
				// Code 1024 on the game-over screen starts a new round.
				if (code == 1024) resetRound();
				break;
			case 1:
				switch (code) {
				case 16:
				case 131072:
					Navigator.setCommands("O", "C");
					commandIndex = -1;
					subState = 0;
					break;
				}
				break;
			}
			break;
			
		case 7:
			switch (code) {
			case 16:
			case 131072:
				setState(nextState);
				// Entering state 2 again uses the restored clash pieces' squares as the move to
				// fight over.
				if (nextState == 2) {
					lastFrom = activeClash.first.position;
					lastTo = activeClash.second.position;
				}
				// Entering state 3 removes the highlight from both board pieces of the pending
				// clash.
				if (nextState == 3) {
					Point from, to;
					Piece piece;
					from = pendingClash.first.position;
					if ((piece = board.pieceAt(from)) != null) piece.highlighted = false;
					to = pendingClash.second.position;
					if ((piece = board.pieceAt(to)) != null) piece.highlighted = false;
				}
			}
			break;
		}
		// The exit itself runs in the next update, not inside this key handler.
		if (code == 2048 && state != 5 && state != 7 && (state != 6 || subState == 0)) {
			exitRequested = true;
		}		
	}
	
	// gives random ranks to the current player's pieces that the player did not place
	private void dealCards() {
		// Shuffles the current player's pieces by giving four of them mark 2, four mark 1 and the
		// rest mark 3.
		byte rank;
		Vector pieces = board.piecesOf(players[currentPlayer].side);
		for (int i = 0; i < pieces.size(); i++) {
			// Pieces with ranks 1 to 3 are cleared first, so calling this again deals afresh.
			if ((rank = ((Piece) pieces.elementAt(i)).rank) == 1 || rank == 2 || rank == 3) {
				((Piece) pieces.elementAt(i)).setMark((byte) 0);
			}
		}
		
		int fromIndex;
		// The side has 14 pieces; after the two picks in setup, 12 still have rank 0. skip counts
		// the unassigned pieces and drops by one per pick, so pieces picked earlier must no longer
		// read as rank 0.
		int skip = 3*4;
		for (int i = 0; i < 4; i++) {
			// Picks the k-th piece of rank 0, k uniform in 0 to skip - 1. Example: with skip 12
			// and k 2, the scan skips two rank-0 pieces and marks the third.
			int k = Rng.nextInt(skip);
			fromIndex = 0;
			while (((Piece) pieces.elementAt(fromIndex)).rank != 0) fromIndex++;
			while (k > 0) {
				fromIndex++;
				while (((Piece) pieces.elementAt(fromIndex)).rank != 0) fromIndex++;
				k--;
			}
			((Piece) pieces.elementAt(fromIndex)).setMark((byte) 2);
			skip--;
		}
		for (int i = 0; i < 4; i++) {
			int k = Rng.nextInt(skip);
			fromIndex = 0;
			while (((Piece) pieces.elementAt(fromIndex)).rank != 0) fromIndex++;
			while (k > 0) {
				fromIndex++;
				while (((Piece) pieces.elementAt(fromIndex)).rank != 0) fromIndex++;
				k--;
			}
			((Piece) pieces.elementAt(fromIndex)).setMark((byte) 1);
			skip--;
		}
		
		Piece piece;
		// Every piece still at rank 0 gets the remaining mark.
		for (int i = 0; i < pieces.size(); i++) {
			if ((piece = (Piece) pieces.elementAt(i)).rank == 0) {
				piece.setMark((byte) 3);
			}
		}
	}
	
	/**
	 * Performs the entry work of newState and only then stores it. An exception is printed and
	 * leaves the previous state in place.
	 */
	private void setState(byte newState) {
		try {
		switch (newState) {				
			case 0:
				cursor.idle = 0;
				cursor.reset();

				if (players[currentPlayer].kind == 0) {
					cursor.visible = true;
					// A pending replay shows a setup prompt first, in subState 4, before picking
					// can start.
					if (SaveState.instance().pendingReplay) {
						messageCode = 83;
						dialog.show(strings.get(messageCode));
						commandIndex = 0;
						subState = 4;
						Navigator.setCommands("C", "P");						
					}
					else {
						Navigator.setCommands(null, "P");
						commandIndex = players[currentPlayer].side == 0 ? (byte) 3 : (byte) 4;
						subState = 0;
					}
				}
				else {
					cursor.visible = false;
					subState = 0;
				}
				
				// Only entries to state 0 while slot 0 is current are tracked.
				if (currentPlayer == 0) {
					Tracker.record(12, 1);
				}
				break;
				
			case 1:
				// Trial games end after more than 10 turn starts. This path returns before state
				// changes and leaves the exit to update.
				if (GameFlags.isTrial()) {
					retryCount++;
					if (retryCount > 10) {
						GameFlags.timedOut = true;
						exitRequested = true;
						return;
					}
				}
				cursor.idle = 1;
				cursor.reset();
				subState = 0;
				// A computer turn hides the cursor and asks the computer for a move; update picks
				// the move up once markMoveReady has been called.
				if (players[currentPlayer].kind == 1) {
					commandIndex = -1;
					cursor.visible = false;
					moveReady = false;
					computerPlayer.takeTurn();
					break;
				}
				else if (SaveState.instance().pendingReplay) {
					messageCode = 81;
					dialog.show(strings.get(messageCode));
					commandIndex = 0;
					cursor.visible = false;
					subState = 1;
					break;
				}				
				commandIndex = 0;
				cursor.visible = true;
				Navigator.setCommands(null, "P");
				// A turn timer runs only for a human with the timer enabled; a remaining time from
				// the save is used once.
				if (Profile.instance().timerEnabled() && players[currentPlayer].kind == 0) {
					SaveState save;
					if ((save = SaveState.instance()).hasSave && save.timerRemaining != -1L) {
						turnTimer.setDuration(save.timerRemaining);
						save.timerRemaining = -1L;
					}
					else {
						turnTimer.setDuration(15000L);
					}
					turnTimer.owner = this;
				}
				turnTimer.start();
				break;
				
			case 2:
				cursor.visible = false;
				Navigator.setCommands(null, "P");
				commandIndex = -1;
				// In a decided game state 2 starts at subState 1, so no new clash is built.
				if (winner == -1) subState = 0;
				else subState = 1;
				break;
				
			case 3:
				cursor.visible = false;
				Navigator.setCommands(null, "P");
				commandIndex = -1;
				// The pending clash is restarted as the active clash and replayed for the current
				// player.
				pendingClash.begin();
				pendingClash.owner = this;
				activeClash = pendingClash;
				if (computerPlayer == null) {
					Piece piece;
					if ((piece = board.pieceAt(pendingClash.first.position)) != null) {
						piece.highlighted = false;
					}
					if ((piece = board.pieceAt(pendingClash.second.position)) != null) {
						piece.highlighted = false;
					}
				}
				break;
				
			case 4:
				cursor.visible = false;
				Navigator.setCommands(null, "P");
				if (players[currentPlayer].kind == 0) {
					commandIndex = 0;
				}
				else {
					commandIndex = -1;
				}
				dialog.show(strings.get(63));
				// The dialog is made taller by one icon plus 10 pixels, which leaves room for the
				// three option icons drawn below the text.
				dialog.height += actionIcons.frameHeight + 10;
				choice = 1;
				break;
				
			case 5:
				// The outgoing player's cursor square is stored, so that player's cursor returns
				// there on the next turn.
				players[currentPlayer].start = cursor.position.copy();
				currentPlayer = (currentPlayer + 1) % 2;
				cursor.idle = 1;
				cursor.side = players[currentPlayer].side;
				cursor.setPosition(players[currentPlayer].start);
				cursor.visible = false;
				indicator.setSide(players[currentPlayer].side);

				// Between two humans, all highlights and clash states are cleared and no soft
				// commands are shown, so the next player must confirm the handover dialog.
				if (computerPlayer == null) {
					cursor.cancel();
					board.clearHighlights();
					
					if (activeClash != null) activeClash.finish();
					if (pendingClash != null) pendingClash.finish();
					
					commandIndex = 0;
					if (players[currentPlayer].side == 1) {
						dialog.show(strings.get(66));
					}
					else {
						dialog.show(strings.get(67));
					}
					Navigator.setCommands(null, null);
				}
				else {
					commandIndex = -1;
					Navigator.setCommands(null, "P");
				}
				break;
				
			case 6:
				endIcons = new SpriteSheet(Resources.load("end.png"), 2, 2, new int[][] {{4, 4}, {4, 4}});
				cursor.visible = false;
				
				int messageToDraw = 0;
				// Against the computer, the result is stored in the Scoreboard under the
				// computer's index: 0 when the winner is the human, 1 otherwise.
				if (players[0].kind == 1 || 
					players[1].kind == 1) 
				{
					if (players[winner].kind == 0) {
						Scoreboard records = Scoreboard.instance();
						
						// resultPending is set when computer index 1 has a first stored value of
						// 0, read before this result is recorded.
						if (computerPlayer.index == 1 && records.entry(1).values[0] == 0) resultPending = true;
						records.record(computerPlayer.index, 0);
						
						if (players[winner].side == 0) {
							messageToDraw = 69;
							endIcons.setSequence(0);
						}
						else {
							messageToDraw = 68;
							endIcons.setSequence(1);
						}
						Navigator.delay(1000);
						Tracker.record(7, 1);
					}
					else {
						Scoreboard.instance().record(computerPlayer.index, 1);
						
						if (players[winner].side == 0) {
							messageToDraw = 71;
							endIcons.setSequence(0);
						}
						else {
							messageToDraw = 72;
							endIcons.setSequence(1);
						}
						Tracker.record(8, 1);
					}
				}
				else {
					// Between two humans, the message depends on whether the decided player is the
					// one currently to move.
					if (winner == currentPlayer) {
						if (players[winner].side == 0) {
							messageToDraw = 69;
							endIcons.setSequence(0);
						}
						else {
							messageToDraw = 68;
							endIcons.setSequence(1);
						}
						Navigator.delay(1000);
						Tracker.record(7, 1);
					}
					else {
						if (players[winner].side == 0) {
							messageToDraw = 71;
							endIcons.setSequence(0);
						}
						else {
							messageToDraw = 72;
							endIcons.setSequence(1);
						}
						Tracker.record(8, 1);
					}
				}
				// The result text is wrapped to the screen width less 10 pixels.
				resultLines = bigFont.wrap(strings.get(messageToDraw), screenWidth() - 10);
				endIcons.setFrame(0);
				// The extra dialog takes subState 1, and onKey must dismiss it before the
				// new-round and exit keys work.
				if (resultPending) {
					Navigator.setCommands(null, null);
					commandIndex = 0;
					resultPending = false;
					subState = 1;
					dialog.show(strings.get(73));					
				}
				else {
					Navigator.setCommands("O", "C");
					commandIndex = -1;
					subState = 0;
				}
				break;
				
			case 7:
				cursor.visible = false;
				commandIndex = 0;
				Navigator.setCommands(null, null);
				break;
		}
		state = newState;
		}
		catch (Exception ex) {
			new String("newState = " + newState).toString();
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Runs one frame: honours a pending exit, advances the current state, ticks the timer and the
	 * indicator, then sleeps so that frames are at least 100 ms apart. Any exception is logged and
	 * the frame ends.
	 */
	public final void update() {
		if (paused) return;
		
		try {
		
		// Detaches the computer player before leaving. Music keeps playing only after a trial
		// timeout.
		if (exitRequested) {
			exitRequested = false;
			if (computerPlayer != null) computerPlayer.owner = null;
			if (!GameFlags.timedOut) MusicPlayer.instance().stopMusic();
			GameFlags.resumeRequested = true;
			Navigator.goTo(2);
			return;
		}
		
		long tickTime = System.currentTimeMillis();
		switch (state) {
			
			case 0:
				retryCount = 0;
				
				// The computer's setup is done in one call, followed by the same handover the
				// human's code 1024 triggers.
				if (players[currentPlayer].kind == 1) {
					computerPlayer.prepare();
					if (currentPlayer == 0) {
						nextState = 0;
						setState((byte) 5);
					}
					else {
						nextState = 1;
						setState((byte) 5);
					}
				}
				break;

			case 1:
				// Copies the computer's move into lastFrom and lastTo and fights it out in state
				// 2.
				if (moveReady && players[currentPlayer].kind == 1) {
					moveReady = false;
					turnTimer.halt();
					
					lastFrom.x = computerPlayer.fromSquare.x;
					lastFrom.y = computerPlayer.fromSquare.y;
					lastTo.x = computerPlayer.toSquare.x;
					lastTo.y = computerPlayer.toSquare.y;
					
					setState((byte) 2);
				}
				break;

			case 2:
				switch (subState) {
					case 0:
						// Builds the clash for the move from new Piece objects made from the board
						// pieces. The board itself changes only when the clash reports back to
						// onClashEvent.
						Piece piece1 = board.pieceAt(lastFrom.x, lastFrom.y), 
						piece2 = board.pieceAt(lastTo.x, lastTo.y);
						// An empty target square gives a kind 4 clash of the piece and a second
						// piece placed at lastTo.
						if (piece2 == null) {
							(piece2 = new Piece(piece1)).setPosition(lastTo);
							activeClash = new Clash((byte) 4, new Piece(piece1), piece2);
							piece1.highlighted = false;
						}
						else {
							piece1.engaged = true;
							piece2.engaged = true;
							switch (piece2.rank) {
								// A rank-4 defender gives a kind 2 clash.
								case 4:								
									piece2.revealed = false;
									activeClash = new Clash((byte) 2, 
											new Piece(piece1), new Piece(piece2));
									piece1.highlighted = false;
									piece2.highlighted = false;
									break;
								case 5:
									// A rank-5 defender decides the game for the mover at once.
									winner = currentPlayer;
									activeClash = new Clash((byte) 3, 
											new Piece(piece1), new Piece(piece2));
									piece1.highlighted = false;
									piece2.highlighted = false;
									break;
								default:
									switch (fight(piece1, piece2)) {
									case 1:
										piece1.revealed = false;
										piece2.revealed = false;
										// The clash takes the pieces in mover-first order for a
										// human, but defender-first when the computer moves;
										// onClashEvent swaps them back before fighting.
										if (players[currentPlayer].kind != 1) {
											activeClash = new Clash((byte) 0, 
													new Piece(piece1), new Piece(piece2));
										}
										else {
											activeClash = new Clash((byte) 0, 
													new Piece(piece2), new Piece(piece1));										
										}
										piece1.highlighted = false;
										piece2.highlighted = false;
										break;
									case 2:
										piece1.revealed = false;
										piece2.revealed = false;
										if (players[currentPlayer].kind != 1) {
											activeClash = new Clash((byte) 0, 
													new Piece(piece1), new Piece(piece2));
										}
										else {
											activeClash = new Clash((byte) 0, 
													new Piece(piece2), new Piece(piece1));										
										}
										piece1.highlighted = false;
										piece2.highlighted = false;										
										break;
									case 0:
										// For a tie, the pieces passed to the clash are built
										// while revealed is false, and the board pieces end up
										// revealed. turnOwner records who moved.
										piece1.revealed = false;
										piece2.revealed = false;
										activeClash = new Clash((byte) 1, 
												new Piece(piece1), new Piece(piece2));
										piece1.revealed = true;
										piece2.revealed = true;
										piece1.highlighted = false;
										piece2.highlighted = false;
										turnOwner = currentPlayer;
										break;
									}
							}
						}
						if (activeClash != null) activeClash.owner = this;
						pendingClash = null;
						subState = 1;
						break;
						
					case 1:
						if (activeClash != null) {
							// Clash animation advances by the real time since the previous frame.
							activeClash.advance(tickTime - lastTickTime);
						}
						break;
				}
				break;
				
			case 3:
				if (activeClash != null) {
					activeClash.advance(tickTime - lastTickTime);
				}
				break;

			case 4:
				// The computer marks its own tied piece, with the same square rule as the human
				// path in onKey.
				if (players[currentPlayer].kind == 1) {
					int startX = currentPlayer == turnOwner ? lastFrom.x : lastTo.x;
					int startY = currentPlayer == turnOwner ? lastFrom.y : lastTo.y;
					
					byte decision = computerPlayer.chooseAction();
					board.pieceAt(startX, startY).setMark(decision);					
					if (currentPlayer == turnOwner) {
						nextState = 4;
						setState((byte) 5);					
					}
					else {
						nextState = 2;
						setState((byte) 5);
					}					
				}
				break;

			case 5:
				// Only computer games leave the handover here, and only once the indicator has
				// finished animating.
				if (computerPlayer == null || indicator.animating) break;
				setState(nextState);
				break;
				
			case 6:
				endIcons.animate();
				break;
		}				
		turnTimer.tick();
		indicator.update();
		System.gc();
		lastTickTime = tickTime;
		
		long now;
		// Example: with the last frame at 1000 ms and the time now 1030 ms, the thread sleeps 70
		// ms.
		if ((now = System.currentTimeMillis()) - lastFrameTime < 100) {
			try {
				Thread.sleep(100 - (now - lastFrameTime));
			}
			catch (Exception ex) {}
		}
		lastFrameTime = System.currentTimeMillis();
		
		}
		catch (Exception ex) {
			Log.error(ex);
			new String("state = " + state + " (substate = " + subState + ")").toString();
		}
	}
	
	/**
	 * Handles cursor events: in setup the first pick gets mark 5, the second gets mark 4 and
	 * triggers the random deal; during a move, events set the middle command icon or, for kind 2,
	 * finish the move.
	 */
	public final void onPointerEvent(InputEvent event) {
		
		switch (state) {
		
		case 0:
			switch (subState) {
				case 0:
					if (event.source instanceof Cursor && event.kind == 0) {
						Cursor cur = (Cursor) event.source;
						board.pieceAt(cur.position.x, cur.position.y).setMark((byte) 5);
						cur.reset();
						// A pending replay stops after each pick to show a prompt in subState 3;
						// the confirm in onKey continues the setup.
						if (SaveState.instance().pendingReplay) {
							messageCode = 79;
							dialog.show(strings.get(messageCode));
							commandIndex = 0;
							subState = 3;
							break;
						}
						commandIndex = 5;
						subState = 1;			
					}
					break;
				case 1:			
					if (event.source instanceof Cursor && event.kind == 0) {
						Cursor cur = (Cursor) event.source;
						board.pieceAt(cur.position.x, cur.position.y).setMark((byte) 4);
						cur.visible = false;
						dealCards();
						
						if (SaveState.instance().pendingReplay) {
							messageCode = 80;
							dialog.show(strings.get(messageCode));
							commandIndex = 0;
							subState = 3;
							break;
						}
						commandIndex = 2;
						Navigator.setCommands("O", "P");
						subState = 2;			
					}
					break;
			}
			break;
			
		case 1:
			if (!(event.source instanceof Cursor)) break;
			
			switch (event.kind) {
				case 0:
					commandIndex = 1;
					break;
					
				case 1:
					commandIndex = 0;
					break;
					
				// kind 2 is a finished move: the timer stops and the cursor's origin and target
				// become the move fought over in state 2.
				case 2:
					turnTimer.stop();
					Cursor cur = (Cursor) event.source;
					lastFrom.x = cur.origin.x;
					lastFrom.y = cur.origin.y;
					lastTo.x = cur.position.x;
					lastTo.y = cur.position.y;					
					setState((byte) 2);
					break;
			}
			break;
		}
	}
	
	/**
	 * Applies a finished clash to the board and chooses the next state. In state 2 the live result
	 * is resolved; in state 3 a replayed clash only applies its board change.
	 */
	public final void onClashEvent(InputEvent event) {
		
		if (!(event.source instanceof Clash)) return;
		// Cleared before anything else, so paint stops drawing the finished clash.
		activeClash = null;
		Clash clash = (Clash) event.source;
		switch (state) {
		
		case 2:
			if (event.kind != 0) break;

			Clash.prepare();
			switch (clash.phase) {
				case 0:
					Piece first = clash.first, second = clash.second;
					// When the computer moved, the clash holds the defender first; the swap
					// restores attacker-first order for fight.
					if (players[currentPlayer].kind == 1) {
						Piece piece = first;
						first = second;
						second = piece;
					}
					
					// If the losing piece's side has no escape square, the game is decided for the
					// other player and the switch ends in game over.
					switch (fight(first, second)) {
						case 1:
							if (!hasEscapeSquare(second)) winner = currentPlayer;
							break;
							
						case 2:
							if (!hasEscapeSquare(first)) 
								winner = (currentPlayer + 1) % 2;
							break;
					}
					if (winner != -1) break;
					
					// Between two humans, the board is changed later in state 3 after the opponent
					// has seen the clash; against the computer it changes now.
					if (computerPlayer == null) {
						pendingClash = clash;
						nextState = 3;
						setState((byte) 5);
					}
					else {
						switch (fight(first, second)) {
							case 1:
								board.remove(second.position);
								board.move(first.position, second.position);
								board.pieceAt(second.position).highlighted = true;
								break;
								
							case 2:
								board.remove(first.position);
								board.pieceAt(second.position).highlighted = true;
								break;
						}
						nextState = 1;
						setState((byte) 5);						
					}
					return;
					
				case 1:
					// A tie goes to the choice dialog; against the computer both tied pieces stay
					// highlighted.
					pendingClash = clash;
					if (computerPlayer != null) {
						Piece piece;
						if (clash.second != null) {
							if ((piece = board.pieceAt(clash.second.position)) != null) 
								piece.highlighted = true;
						}
						if (clash.first != null) {
							if ((piece = board.pieceAt(clash.first.position)) != null) 
								piece.highlighted = true;
						}						
					}
					setState((byte) 4);
					return;
					
				case 2:
					// When the moving piece's side has no escape square the game is decided
					// against it; otherwise the moving piece is only removed.
					if (!hasEscapeSquare(clash.first)) {
						winner = (currentPlayer + 1) % 2;
						board.remove(clash.first.position);
					}
					else {
						if (computerPlayer == null) {
							pendingClash = clash;
							nextState = 3;
							setState((byte) 5);
						}
						else {
							board.pieceAt(clash.second.position).highlighted = true;
							board.remove(clash.first.position);
							nextState = 1;
							setState((byte) 5);
						}
						return;
					}
					
					break;
					
				// Reached when the game was decided earlier, for example by a rank-5 piece, and
				// falls through to game over.
				case 3:
					break;
					
				case 4:
					Piece piece = board.pieceAt(clash.first.position);
					if (computerPlayer == null) {
						pendingClash = clash;
						nextState = 3;
						setState((byte) 5);
					}
					else {
						Point to = clash.second.position;
						piece.highlighted = true;
						board.move(piece.position, to);
						nextState = 1;
						setState((byte) 5);
					}
					return;
					
				default:
					return;
			}
			setState((byte) 6);			
			break;
			
		// Replay after a handover: highlights the clash squares for the viewer and applies the
		// board change that was held back in state 2.
		case 3:
			
			Piece piece;
			if (clash.second != null) {
				if ((piece = board.pieceAt(clash.second.position)) != null) {
					piece.highlighted = true;
				}
			}
			if (clash.first != null) {
				if ((piece = board.pieceAt(clash.first.position)) != null) {
					piece.highlighted = true;
				}
			}
			
			pendingClash = null;
			// A replayed tie reopens the choice dialog for this player.
			switch (clash.phase) {
				case 0:
					Piece first = clash.first, second = clash.second;
					switch (fight(first, second)) {
						case 1:
							board.remove(second.position);
							board.move(first.position, second.position);						
							break;
							
						case 2:
							board.remove(first.position);
							break;
					}
					setState((byte) 1);					
					return;
					
				case 1:
					setState((byte) 4);
					return;
					
				case 2:
					board.pieceAt(clash.second.position).highlighted = true;
					board.remove(clash.first.position);					
					break;
					
				case 4:
					board.move(clash.first.position, clash.second.position);
					break;
			}
			// Every replay without a tie ends with the current player's move.
			setState((byte) 1);
			break;
		}
	}
	
	/**
	 * Lets update take the computer's move on its next frame in state 1.
	 */
	public final void markMoveReady() { moveReady = true; }
	
	/**
	 * A kind 0 selection during a move ends the turn without a move and hands over to the
	 * opponent's move.
	 */
	public final void onSelection(InputEvent event) {
		switch (state) {
		
		case 1:
			if (event.kind == 0) {
				turnTimer.halt();
				nextState = 1;
				setState((byte) 5);
			}
			break;
		
		}
	}
	
	/**
	 * Decides whether the side of the given piece can still go on. Three or fewer pieces means no,
	 * more than four means yes, and with exactly four the first other piece that is not rank 4 or
	 * 5 is checked for a free or enemy neighbour.
	 */
	private boolean hasEscapeSquare(Piece piece) {
		Vector pieces;
		
		if ((pieces = board.piecesOf(piece.side)).size() <= 3) return false;
					
		if (pieces.size() == 4) {
			for (int i = 0; i < pieces.size(); i++) {
				Piece other;
				if ((other = (Piece) pieces.elementAt(i)).rank == 5 || 
					other.rank == 4) continue;

				if (other.position.sameAs(piece.position)) continue;
				
				for (int dx = -1; dx <= 1; dx += 2) {
					for (int dy = 0; dy <= 1; dy++) {
						// dx in {-1, 1} and dy in {0, 1} visit the four orthogonal neighbours.
						// Example: a piece at (3, 2) checks (2, 2), (3, 1), (4, 2) and (3, 3),
						// skipping any off the board.
						int x = other.position.x + (((dy + 1) % 2) * dx);
						int y = other.position.y + (dy * dx);
						if (x >= 0 && x < 7 && y >= 0 && y < 6) {
							Piece neighbour;
							if ((neighbour = board.pieceAt(x, y)) == null || neighbour.side != other.side) return true;
						}
					}
				}
				return false;
			}
		}
		// Also reached with exactly four pieces when none of them qualifies for the check.
		return true;
	}
	

	}
