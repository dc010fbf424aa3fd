/*
 * Drives one timed board event between two discs and reports its end to a GameScreen2 listener
 * with a Message built from 0 and this stage. The type, fixed at construction, picks the
 * behaviour: 0 resolves a fight and shows the winner's sprite, 1 shows a sprite chosen from the
 * first disc's type, 2 drops the first disc onto the second with the trap sprite, 3 plays the
 * winner sprite, and 4 only animates the drop. Types 0 to 2 start in phase 0, a 2000 ms wait
 * during which drawMarkers outlines both discs, then phase 1 plays sound and animation. Types 3
 * and 4 start in phase 1. The caller feeds update the elapsed time each frame, and restart rewinds
 * the same stage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Stage {
    private byte type;
    private byte phase;
    private GameScreen2 listener;
    private Disc firstUnit;
    private Disc secondUnit;
    /**
     * phaseStart stays 0 until the first phase-1 update and then holds the wall-clock start of
     * phase 1. waited sums the elapsed times of phase 0.
     */
    private long phaseStart = 0L;
    private long waited = 0L;
    /**
     * Set once the phase-1 sprite has left frame 0 or 2000 ms have passed. The end message waits
     * for it, so a sprite still on its first frame does not end the stage at once.
     */
    private boolean armed;
    private int soundId;
    /**
     * Vibration length in ms used when phase 0 ends; 0 skips vibration.
     */
    private int vibrationMs;
    private SpriteAnimation sprite;
    /**
     * Shared by every Stage and assigned outside this class. The constructor and restart reset
     * frame, row or step of the one they use, since an earlier stage may have left it anywhere.
     */
    public static SpriteAnimation blueRockSprite = null;
    public static SpriteAnimation bluePaperSprite = null;
    public static SpriteAnimation blueScissorsSprite = null;
    public static SpriteAnimation redRockSprite = null;
    public static SpriteAnimation redPaperSprite = null;
    public static SpriteAnimation redScissorsSprite = null;
    public static SpriteAnimation rockTieSprite = null;
    public static SpriteAnimation paperTieSprite = null;
    public static SpriteAnimation scissorsTieSprite = null;
    public static SpriteAnimation winnerSprite = null;
    public static SpriteAnimation trapSprite = null;

    public Stage(byte type, Disc first, Disc second) {
        this.type = type;
        this.firstUnit = first;
        this.firstUnit.setVisible(true);
        this.secondUnit = second;
        this.secondUnit.setVisible(true);
        this.armed = false;
        switch (type) {
            case 0: {
                this.phase = 0;
                // A result of 1 means the first disc wins. vibrationMs is the vibration length in
                // ms: 0 when the first disc wins, 350 otherwise.
                byte result = GameScreen2.resolveFight(first, second);
                Disc winner;
                if (result == 1) {
                    winner = first;
                    this.vibrationMs = 0;
                } else {
                    winner = second;
                    this.vibrationMs = 350;
                }
                // The winner's type must be 1 to 3. Any other value leaves sprite null, and setFrame
                // then throws.
                switch (winner.getType()) {
                    case 1: {
                        this.soundId = 0;
                        this.sprite = winner.getOwner() == 0 ? Stage.blueRockSprite : Stage.redRockSprite;
                        break;
                    }
                    case 2: {
                        this.soundId = 1;
                        this.sprite = winner.getOwner() == 0 ? Stage.bluePaperSprite : Stage.redPaperSprite;
                        break;
                    }
                    case 3: {
                        this.soundId = 2;
                        this.sprite = winner.getOwner() == 0 ? Stage.blueScissorsSprite : Stage.redScissorsSprite;
                        break;
                    }
                }
                this.sprite.setFrame(0);
                break;
            }
            case 1: {
                this.phase = 0;
                // Type 1 picks its sprite and sound from the first disc's type alone; a type
                // outside 1 to 3 leaves sprite null.
                switch (first.getType()) {
                    case 1: {
                        this.soundId = 3;
                        this.sprite = rockTieSprite;
                        break;
                    }
                    case 2: {
                        this.soundId = 4;
                        this.sprite = paperTieSprite;
                        break;
                    }
                    case 3: {
                        this.soundId = 5;
                        this.sprite = scissorsTieSprite;
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.phase = 0;
                first.startDrop(second.getPosition());
                this.sprite = trapSprite;
                // A previous trap run leaves step at -1 (see update), so row, frame and step are
                // put back before reuse.
                trapSprite.setRow(0);
                trapSprite.setFrame(0);
                trapSprite.step = 1;
                this.soundId = 6;
                this.vibrationMs = 350;
                break;
            }
            case 3: {
                // Types 3 and 4 skip the 2000 ms wait.
                this.phase = 1;
                this.sprite = winnerSprite;
                // Row 0 for owner 0, row 1 for any other owner.
                winnerSprite.setRow(first.getOwner() == 0 ? 0 : 1);
                winnerSprite.setFrame(0);
                break;
            }
            case 4: {
                this.phase = 1;
                first.startDrop(second.getPosition());
            }
        }
    }

    public final byte getPhase() {
        return this.phase;
    }

    public final byte getType() {
        return this.type;
    }

    public final Disc getFirstUnit() {
        return this.firstUnit;
    }

    public final Disc getSecondUnit() {
        return this.secondUnit;
    }

    public final SpriteAnimation getSprite() {
        return this.sprite;
    }

    public final void toggleUnitFlips() {
        this.firstUnit.toggleFlip();
        this.secondUnit.toggleFlip();
    }

    public final void setListener(GameScreen2 listener) {
        this.listener = listener;
    }

    /**
     * Returns the stage to its first phase. Type 3 has no case, so only armed, phaseStart and
     * waited are reset for it.
     */
    public final void restart() {
        this.armed = false;
        this.phaseStart = 0L;
        this.waited = 0L;
        switch (this.type) {
            case 0: {
                this.phase = 0;
                this.sprite.setFrame(0);
                // Alternates vibrationMs between 0 and 350, so a restarted fight vibrates when the
                // previous run did not.
                if (this.vibrationMs == 0) {
                    this.vibrationMs = 350;
                    break;
                }
                this.vibrationMs = 0;
                break;
            }
            case 1: {
                this.phase = 0;
                this.armed = false;
                this.sprite.setFrame(0);
                break;
            }
            case 4: {
                this.phase = 1;
                this.firstUnit.startDrop(this.secondUnit.getPosition());
                break;
            }
            // Unlike the constructor, the trap restart sets vibrationMs to 0 and keeps the
            // sprite's current row.
            case 2: {
                this.phase = 0;
                this.firstUnit.startDrop(this.secondUnit.getPosition());
                this.sprite.setFrame(0);
                this.sprite.step = 1;
                this.vibrationMs = 0;
            }
        }
    }

    /**
     * elapsed is the time since the caller's previous update; phase 0 ends once the elapsed times
     * add up to more than 2000 ms.
     */
    public final void update(long elapsed) {
        switch (this.type) {
            case 0: {
                if (this.phase == 0) {
                    // With 40 ms frames the sum passes 2000 on the 51st call (2040 ms), and that
                    // call only switches to phase 1, vibrates and plays the sound, then returns
                    // without animating.
                    if ((this.waited += elapsed) > 2000L) {
                        this.phase = 1;
                        if (this.vibrationMs != 0) {
                            GameController.vibrate(this.vibrationMs);
                        }
                        SoundPlayer.play(this.soundId, 1);
                        return;
                    }
                    return;
                }
                // Phase 1 ticks the sprite once per update, whatever elapsed is.
                this.sprite.tick();
                // Phase-1 timing starts at the first phase-1 update.
                if (this.phaseStart == 0L) {
                    this.phaseStart = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - this.phaseStart > 2000L) {
                    this.armed = true;
                }
                // Arming on a frame change returns at once, so the end message comes no earlier
                // than the next update. It is sent when the sprite wraps back to frame 0 after a
                // full cycle, or once 2000 ms pass if the sprite is still on frame 0.
                if (!this.armed && this.sprite.frame != 0) {
                    this.armed = true;
                    return;
                }
                // The message is sent again on every later update while these conditions hold.
                if (this.armed && this.sprite.frame == 0 && this.listener != null) {
                    this.listener.onMoveMessage(new Message((byte)0, this));
                    return;
                }
                return;
            }
            case 1: {
                if (this.phase == 0) {
                    if ((this.waited += elapsed) > 2000L) {
                        // The tie starts the first disc's drop only after the wait, whereas type 2
                        // starts it at construction.
                        this.firstUnit.startDrop(this.secondUnit.getPosition());
                        this.phase = 1;
                        SoundPlayer.play(this.soundId, 1);
                        return;
                    }
                    return;
                }
                this.sprite.tick();
                if (this.phaseStart == 0L) {
                    this.phaseStart = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - this.phaseStart > 2000L) {
                    this.armed = true;
                }
                if (!this.armed && this.sprite.frame != 0) {
                    this.armed = true;
                    return;
                }
                if (this.armed && this.sprite.frame == 0 && this.listener != null) {
                    this.listener.onMoveMessage(new Message((byte)0, this));
                    return;
                }
                return;
            }
            case 2: {
                if (this.phase == 0) {
                    if ((this.waited += elapsed) > 2000L) {
                        this.phase = 1;
                        if (this.vibrationMs != 0) {
                            GameController.vibrate(this.vibrationMs);
                        }
                        SoundPlayer.play(this.soundId, 1);
                        return;
                    }
                    return;
                }
                // Disc progress drives the trap frames: up to 40 shows frame 0, up to 80 frame 1,
                // below 100 frame 2. Progress 65, for example, shows frame 1.
                this.firstUnit.advanceAnimation(elapsed);
                if (this.firstUnit.getAnimProgress() <= 40) {
                    this.sprite.setFrame(0);
                    return;
                }
                if (this.firstUnit.getAnimProgress() <= 80) {
                    this.sprite.setFrame(1);
                    return;
                }
                if (this.firstUnit.getAnimProgress() < 100) {
                    this.sprite.setFrame(2);
                    return;
                }
                // At 100 the sprite turns round once: step becomes -1 and frame 1 is shown, and
                // later updates tick backwards.
                if (this.sprite.step == 1) {
                    this.sprite.step = -1;
                    this.sprite.setFrame(1);
                    return;
                }
                this.sprite.tick();
                // With three frames, ticking back from 1 goes to 0 and then wraps to 2, which ends
                // the stage.
                if (this.sprite.frame == 2 && this.listener != null) {
                    this.listener.onMoveMessage(new Message((byte)0, this));
                    return;
                }
                return;
            }
            case 3: {
                this.sprite.tick();
                if (this.phaseStart == 0L) {
                    this.phaseStart = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - this.phaseStart > 2000L) {
                    this.armed = true;
                }
                // Unlike types 0 and 1 there is no return here, so arming at the 2000 ms mark
                // while on frame 0 sends the message in the same update.
                if (!this.armed && this.sprite.frame != 0) {
                    this.armed = true;
                }
                if (this.armed && this.sprite.frame == 0 && this.listener != null) {
                    this.listener.onMoveMessage(new Message((byte)0, this));
                    return;
                }
                return;
            }
            case 4: {
                // Sound 9 plays on any update that finds progress at 0, read before advancing.
                if (this.firstUnit.getAnimProgress() == 0) {
                    SoundPlayer.play(9, 1);
                }
                this.firstUnit.advanceAnimation(elapsed);
                // Ends only when progress is exactly 100.
                if (this.firstUnit.getAnimProgress() == 100 && this.listener != null) {
                    this.listener.onMoveMessage(new Message((byte)0, this));
                    return;
                }
                return;
            }
        }
        // Reached only by a type outside 0 to 4, which ends the stage on its first update.
        if (this.listener != null) {
            this.listener.onMoveMessage(new Message((byte)0, this));
        }
    }

    public final void drawMarkers(Graphics g, boolean flip) {
        // Markers show only during the phase-0 wait and never for type 4.
        if (this.type == 4 || this.phase != 0) {
            return;
        }
        Point point = this.secondUnit.getPosition().copy();
        if (!flip) {
            point.x *= GameScreen2.cellSize;
            point.y *= GameScreen2.cellSize;
        } else {
            // The flipped view mirrors the board: with cellSize 20, cell (1, 2) goes to (100, 60)
            // instead of (20, 40).
            point.x = 6 * GameScreen2.cellSize - point.x * GameScreen2.cellSize;
            point.y = 5 * GameScreen2.cellSize - point.y * GameScreen2.cellSize;
        }
        // 255 is blue for owner 0 and 0xFF0000 red otherwise; the two nested rectangles give a
        // 2-pixel border inside the cell.
        g.setColor(this.secondUnit.getOwner() == 0 ? 255 : 0xFF0000);
        g.drawRect(point.x, point.y, GameScreen2.cellSize - 1, GameScreen2.cellSize - 1);
        g.drawRect(point.x + 1, point.y + 1, GameScreen2.cellSize - 3, GameScreen2.cellSize - 3);
        point = this.firstUnit.getPosition().copy();
        if (!flip) {
            point.x *= GameScreen2.cellSize;
            point.y *= GameScreen2.cellSize;
        } else {
            point.x = 6 * GameScreen2.cellSize - point.x * GameScreen2.cellSize;
            point.y = 5 * GameScreen2.cellSize - point.y * GameScreen2.cellSize;
        }
        g.setColor(this.firstUnit.getOwner() == 0 ? 255 : 0xFF0000);
        g.drawRect(point.x, point.y, GameScreen2.cellSize - 1, GameScreen2.cellSize - 1);
        g.drawRect(point.x + 1, point.y + 1, GameScreen2.cellSize - 3, GameScreen2.cellSize - 3);
    }

    public final void drawSprite(Graphics g, byte currentPlayer) {
        switch (this.type) {
            case 0: 
            case 1: 
            case 3: {
                // Drawn HCENTER|BOTTOM 3.5 cells across and 3 cells down, which is (70, 60) with
                // cellSize 20. Type 2 draws nothing here.
                this.sprite.draw(g, 7 * GameScreen2.cellSize / 2, 6 * GameScreen2.cellSize / 2,
                        Graphics.HCENTER | Graphics.BOTTOM);
                break;
            }
            case 4: {
                // Type 4 draws the moving disc itself instead of a sprite.
                this.firstUnit.draw(g, currentPlayer);
            }
        }
    }
}
