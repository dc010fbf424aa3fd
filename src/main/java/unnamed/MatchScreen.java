/*
 * Runs one exchange between two units and draws it. The constructor marks both units as in combat
 * and picks a sprite and sound by type: 0 resolves the fight and shows the winner's image, 1 shows
 * a tie image chosen by playerOne's kind, 2 moves playerOne onto playerTwo's cell under the trap
 * sprite, 3 shows the winner banner for playerOne's team, and 4 is only a move. tick runs every
 * frame: state 0 waits, state 1 plays the sound and animation, and the end posts a GameEvent to
 * callback.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MatchScreen {
    /**
     * Chooses the branch in the constructor, restart, tick and both paint methods; tick finishes
     * at once for any value outside 0 to 4.
     */
    public byte type;
    /**
     * 0 while waiting before the effect, 1 once it plays; render outlines the cells only in state
     * 0.
     */
    public byte state;
    /**
     * Receives the finishing GameEvent; while it is null, tick posts nothing.
     */
    public GameBoard callback;
    public Unit playerOne;
    public Unit playerTwo;
    /**
     * Set once the looping sprite has left frame 0, so a later return to frame 0 marks one
     * complete cycle rather than the start.
     */
    private boolean armed;
    private int soundIndex;
    /**
     * Vibration length in milliseconds; 0 skips vibrating.
     */
    private int vibrationMs;
    public Sprite sprite;
    /**
     * Shared slots; each construction of a matching type replaces the slot with a new Sprite, and
     * releaseSprites clears the nine round ones.
     */
    public static Sprite blueRockSprite = null;
    public static Sprite bluePaperSprite = null;
    public static Sprite blueScissorsSprite = null;
    public static Sprite redRockSprite = null;
    public static Sprite redPaperSprite = null;
    public static Sprite redScissorsSprite = null;
    public static Sprite rockTieSprite = null;
    public static Sprite paperTieSprite = null;
    public static Sprite scissorsTieSprite = null;
    public static Sprite winnerSprite = null;
    /**
     * Not created in this class; type 2 needs it set beforehand.
     */
    public static Sprite trapSprite = null;

    public MatchScreen(byte type, Unit playerOne, Unit playerTwo) {
        Unit winner;
        this.type = type;
        this.playerOne = playerOne;
        this.playerOne.inCombat = true;
        this.playerTwo = playerTwo;
        this.playerTwo.inCombat = true;
        this.armed = false;
        switch (type) {
            case 0: {
                this.state = 0;
                // playerOne wins only when resolveFight returns 1; any other result counts as a
                // playerTwo win, and only that outcome vibrates.
                if (GameBoard.resolveFight(playerOne, playerTwo) == 1) {
                    winner = playerOne;
                    this.vibrationMs = 0;
                } else {
                    winner = playerTwo;
                    this.vibrationMs = 350;
                }
                // Kinds 1, 2 and 3 select the rock, paper and scissors images, blue for team 0 and
                // red otherwise; any other kind leaves sprite null and the setFrame call below
                // fails.
                switch (winner.kind) {
                    case 1: {
                        this.soundIndex = 0;
                        if (winner.team == 0) {
                            blueRockSprite = new Sprite(MicroResourceManager.getImage("blueRS.png"), 5, 1, new int[][]{{3, 2, 2, 1, 3}});
                            this.sprite = blueRockSprite;
                            break;
                        }
                        redRockSprite = new Sprite(MicroResourceManager.getImage("redRS.png"), 5, 1, new int[][]{{3, 2, 2, 1, 3}});
                        this.sprite = redRockSprite;
                        break;
                    }
                    case 2: {
                        this.soundIndex = 1;
                        if (winner.team == 0) {
                            bluePaperSprite = new Sprite(MicroResourceManager.getImage("bluePR.png"), 5, 1, new int[][]{{3, 2, 2, 2, 3}});
                            this.sprite = bluePaperSprite;
                            break;
                        }
                        redPaperSprite = new Sprite(MicroResourceManager.getImage("redPR.png"), 5, 1, new int[][]{{3, 2, 2, 2, 3}});
                        this.sprite = redPaperSprite;
                        break;
                    }
                    case 3: {
                        this.soundIndex = 2;
                        if (winner.team == 0) {
                            blueScissorsSprite = new Sprite(MicroResourceManager.getImage("blueSP.png"), 5, 1, new int[][]{{3, 2, 1, 1, 3}});
                            this.sprite = blueScissorsSprite;
                            break;
                        }
                        redScissorsSprite = new Sprite(MicroResourceManager.getImage("redSP.png"), 5, 1, new int[][]{{3, 2, 1, 1, 3}});
                        this.sprite = redScissorsSprite;
                    }
                }
                this.sprite.setFrame(0);
                System.currentTimeMillis();
                break;
            }
            case 1: {
                this.state = 0;
                switch (playerOne.kind) {
                    case 1: {
                        this.soundIndex = 3;
                        rockTieSprite = new Sprite(MicroResourceManager.getImage("tieR.png"), 3, 1, new int[][]{{1, 2, 5}});
                        this.sprite = rockTieSprite;
                        break;
                    }
                    case 2: {
                        this.soundIndex = 4;
                        paperTieSprite = new Sprite(MicroResourceManager.getImage("tieP.png"), 3, 1, new int[][]{{1, 2, 5}});
                        this.sprite = paperTieSprite;
                        break;
                    }
                    case 3: {
                        this.soundIndex = 5;
                        scissorsTieSprite = new Sprite(MicroResourceManager.getImage("tieS.png"), 3, 1, new int[][]{{1, 2, 5}});
                        this.sprite = scissorsTieSprite;
                    }
                }
                System.currentTimeMillis();
                break;
            }
            case 2: {
                this.state = 0;
                // The effect opens in state 0 with playerOne already sent toward playerTwo's cell
                // and the sprite running with direction 1 from frame 0.
                playerOne.moveTo(this.playerTwo.position);
                this.sprite = trapSprite;
                trapSprite.setSequence(0);
                trapSprite.setFrame(0);
                trapSprite.direction = 1;
                this.soundIndex = 6;
                this.vibrationMs = 350;
                System.currentTimeMillis();
                break;
            }
            case 3: {
                // Frees the round sprites before loading the banner, which starts in state 1 with
                // no waiting phase.
                MatchScreen.releaseSprites();
                this.state = 1;
                winnerSprite = new Sprite(MicroResourceManager.getImage("winner.png"), 4, 2, new int[][]{{1, 1, 2, 2, 4}, {1, 1, 2, 2, 4}});
                this.sprite = winnerSprite;
                // Sequence 0 for team 0 and 1 otherwise, one per row of the two-row image.
                byte sequence = playerOne.team == 0 ? (byte)0 : 1;
                winnerSprite.setSequence(sequence);
                winnerSprite.setFrame(0);
                break;
            }
            case 4: {
                this.state = 1;
                // Starts in state 1; tick drives the move and posts when progress reaches 100.
                this.playerOne.moveTo(this.playerTwo.position);
                break;
            }
        }
    }

    public final void update() {
        this.playerOne.reset();
        this.playerTwo.reset();
    }

    /**
     * Returns the effect to its opening state without building new sprites; for type 0 the
     * vibration length flips between 0 and 350, so a replay vibrates exactly when the previous run
     * did not. Type 3 has no case here.
     */
    public final void restart() {
        this.armed = false;
        switch (this.type) {
            case 0: {
                this.state = 0;
                System.currentTimeMillis();
                this.sprite.setFrame(0);
                if (this.vibrationMs == 0) {
                    this.vibrationMs = 350;
                    break;
                }
                this.vibrationMs = 0;
                break;
            }
            case 1: {
                this.state = 0;
                System.currentTimeMillis();
                this.armed = false;
                this.sprite.setFrame(0);
                break;
            }
            case 2: {
                this.state = 0;
                // Sends playerOne toward playerTwo again and clears vibration, so this replay does
                // not vibrate.
                this.playerOne.moveTo(this.playerTwo.position);
                System.currentTimeMillis();
                this.sprite.setFrame(0);
                this.sprite.direction = 1;
                this.vibrationMs = 0;
                break;
            }
            case 4: {
                this.state = 1;
                this.playerOne.moveTo(this.playerTwo.position);
                break;
            }
        }
    }

    /**
     * state 0 lasts until the clock has passed actualElapsed by more than 2000 ms; the same value
     * is handed to the units' animate calls.
     */
    public final void tick(long actualElapsed) {
        switch (this.type) {
            case 0: {
                if (this.state == 0) {
                    if (System.currentTimeMillis() - actualElapsed <= 2000L) break;
                    // Entering state 1 vibrates when a length is set and plays the sound once; the
                    // animation starts on the next tick.
                    this.state = 1;
                    if (this.vibrationMs != 0) {
                        Engine.vibrate(this.vibrationMs);
                    }
                    SoundPlayer.play(this.soundIndex, 1);
                    break;
                }
                // The first tick off frame 0 only arms; the event is posted on a later tick that
                // finds the frame back at 0.
                this.sprite.nextFrame();
                if (!this.armed && this.sprite.currentFrame != 0) {
                    this.armed = true;
                    break;
                }
                if (!this.armed || this.sprite.currentFrame != 0 || this.callback == null) break;
                this.callback.postEvent(new GameEvent((byte)0, this));
                break;
            }
            case 1: {
                if (this.state == 0) {
                    if (System.currentTimeMillis() - actualElapsed <= 2000L) break;
                    // The tie case sends playerOne toward playerTwo's cell as its sound starts.
                    this.playerOne.moveTo(this.playerTwo.position);
                    this.state = 1;
                    SoundPlayer.play(this.soundIndex, 1);
                    break;
                }
                this.sprite.nextFrame();
                if (!this.armed && this.sprite.currentFrame != 0) {
                    this.armed = true;
                    break;
                }
                if (!this.armed || this.sprite.currentFrame != 0 || this.callback == null) break;
                this.callback.postEvent(new GameEvent((byte)0, this));
                break;
            }
            case 2: {
                if (this.state == 0) {
                    if (System.currentTimeMillis() - actualElapsed <= 2000L) break;
                    this.state = 1;
                    if (this.vibrationMs != 0) {
                        Engine.vibrate(this.vibrationMs);
                    }
                    SoundPlayer.play(this.soundIndex, 1);
                    break;
                }
                // Frames follow playerOne's move progress: up to 40 frame 0, up to 80 frame 1,
                // below 100 frame 2, so progress 65 shows frame 1.
                this.playerOne.animate(actualElapsed);
                if (this.playerOne.getProgress() <= 40) {
                    this.sprite.setFrame(0);
                    break;
                }
                if (this.playerOne.getProgress() <= 80) {
                    this.sprite.setFrame(1);
                    break;
                }
                if (this.playerOne.getProgress() < 100) {
                    this.sprite.setFrame(2);
                    break;
                }
                // At progress 100 the first tick switches the sprite to direction -1, shows frame
                // 1 and returns; later ticks step it and post the event once nextFrame lands on
                // frame 2.
                if (this.sprite.direction == 1) {
                    this.sprite.direction = -1;
                    this.sprite.setFrame(1);
                    return;
                }
                this.sprite.nextFrame();
                if (this.sprite.currentFrame != 2 || this.callback == null) break;
                this.callback.postEvent(new GameEvent((byte)0, this));
                break;
            }
            case 3: {
                // Runs on every tick, repeating the eviction done in the constructor.
                MatchScreen.releaseSprites();
                this.sprite.nextFrame();
                // No break follows arming here, but the post check below still fails while the
                // frame is not 0.
                if (!this.armed && this.sprite.currentFrame != 0) {
                    this.armed = true;
                }
                if (!this.armed || this.sprite.currentFrame != 0 || this.callback == null) break;
                this.callback.postEvent(new GameEvent((byte)0, this));
                break;
            }
            case 4: {
                // Sound 9 plays on any tick where progress is still 0, before animate advances it.
                if (this.playerOne.getProgress() == 0) {
                    SoundPlayer.play(9, 1);
                }
                this.playerOne.animate(actualElapsed);
                if (this.playerOne.getProgress() != 100 || this.callback == null) break;
                this.callback.postEvent(new GameEvent((byte)0, this));
                break;
            }
            default: {
                if (this.callback == null) break;
                this.callback.postEvent(new GameEvent((byte)0, this));
            }
        }
    }

    /**
     * Type 4 paints only the moving unit; other types paint both units with cell outlines in state
     * 0 and nothing in state 1.
     */
    public final void render(Graphics g, boolean flipped) {
        if (this.type == 4) {
            this.playerOne.paint(g);
            return;
        }
        if (this.state == 0) {
            // Grid cells become pixels by multiplying by cellSize, or when flipped by subtracting
            // from 6 and 5 cells: with cellSize 20 and x = 2, unflipped gives 40 and flipped 120 -
            // 40 = 80.
            Point p = this.playerTwo.position.copy();
            if (!flipped) {
                p.x *= GameBoard.cellSize;
                p.y *= GameBoard.cellSize;
            } else {
                p.x = 6 * GameBoard.cellSize - p.x * GameBoard.cellSize;
                p.y = 5 * GameBoard.cellSize - p.y * GameBoard.cellSize;
            }
            // 255 is blue in RGB for team 0, 0xFF0000 red otherwise; rectangles of cellSize-1 and
            // cellSize-3 form a two-pixel border inside the cell.
            g.setColor(this.playerTwo.team == 0 ? 255 : 0xFF0000);
            g.drawRect(p.x, p.y, GameBoard.cellSize - 1, GameBoard.cellSize - 1);
            g.drawRect(p.x + 1, p.y + 1, GameBoard.cellSize - 3, GameBoard.cellSize - 3);
            // playerTwo is painted first, so playerOne appears on top where they overlap.
            this.playerTwo.paint(g);
            p = this.playerOne.position.copy();
            if (!flipped) {
                p.x *= GameBoard.cellSize;
                p.y *= GameBoard.cellSize;
            } else {
                p.x = 6 * GameBoard.cellSize - p.x * GameBoard.cellSize;
                p.y = 5 * GameBoard.cellSize - p.y * GameBoard.cellSize;
            }
            g.setColor(this.playerOne.team == 0 ? 255 : 0xFF0000);
            g.drawRect(p.x, p.y, GameBoard.cellSize - 1, GameBoard.cellSize - 1);
            g.drawRect(p.x + 1, p.y + 1, GameBoard.cellSize - 3, GameBoard.cellSize - 3);
            this.playerOne.paint(g);
        }
    }

    /**
     * Types 0, 1 and 3 anchor the sprite's bottom centre at 3.5 cells across and 3 down, so
     * cellSize 20 gives (70, 60); type 4 uses the unit's overlay and type 2 draws nothing here.
     */
    public final void renderPiece(Graphics g, byte currentSide) {
        switch (this.type) {
            case 0: 
            case 1: 
            case 3: {
                this.sprite.paint(g, 7 * GameBoard.cellSize / 2, 6 * GameBoard.cellSize / 2, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 4: {
                this.playerOne.paintOverlay(g, currentSide);
                return;
            }
        }
    }

    /**
     * Nulls the nine round sprites, evicts their images and requests garbage collection;
     * winnerSprite, trapSprite and their images stay, and any sprite still held in an instance's
     * sprite field stays reachable.
     */
    public static void releaseSprites() {
        blueRockSprite = null;
        MicroResourceManager.evict("blueRS.png");
        bluePaperSprite = null;
        MicroResourceManager.evict("bluePR.png");
        blueScissorsSprite = null;
        MicroResourceManager.evict("blueSP.png");
        redRockSprite = null;
        MicroResourceManager.evict("redRS.png");
        redPaperSprite = null;
        MicroResourceManager.evict("redPR.png");
        redScissorsSprite = null;
        MicroResourceManager.evict("redSP.png");
        rockTieSprite = null;
        MicroResourceManager.evict("tieR.png");
        paperTieSprite = null;
        MicroResourceManager.evict("tieP.png");
        scissorsTieSprite = null;
        MicroResourceManager.evict("tieS.png");
        System.gc();
    }
}
