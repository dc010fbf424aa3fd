/*
 * Runs one board action from start to finish, with the type byte 0 to 4 picking the sequence: 0
 * shows a fight's outcome from GameplayScreen.battleResult, 1 shows a piece-kind animation, 2 the
 * trap sprite, 3 the winner sprite and 4 a plain tile move. The constructor chooses the sprite,
 * sound and vibration from the two tiles and may move the source tile onto the destination cell.
 * update is then called repeatedly with the action's start time: it waits two seconds in phase 0,
 * then runs the animation in phase 1. When that ends, update sends a GameEvent with code 0 to the
 * listener given through setListener. paintTiles and paintSprite draw the current phase, and
 * cancel rewinds the state so the sequence can run again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// --------------------------------------------------
//   STAGECONTROLLER
// --------------------------------------------------
public final class StageController {
        
        /**
         * Selects the branch taken by every method here; only 0 to 4 have their own branches, and
         * any other value makes update report completion on its first call with a listener.
         */
        private byte type;
        /**
         * 0 while update waits two seconds from the start time, 1 while the animation runs; types
         * 3 and 4 start at 1 and skip the wait.
         */
        private byte phase;
        /**
         * Receives the completion GameEvent; while it is null, no sequence ever reports that it
         * has finished.
         */
        private GameplayScreen listener;
        /**
         * The acting tile; types 1, 2 and 4 move it onto toTile's cell, and in types 2 and 4 its
         * progress drives the timing.
         */
        private Piece fromTile;
        private Piece toTile;
        /**
         * Cleared by the constructor and by cancel, so each run must see the sprite leave frame 0
         * again before it can end.
         */
        private boolean armed;
        /**
         * Passed to SoundManager.playSound when the wait ends: 0 to 2 by the shown tile's kind in
         * type 0, 3 to 5 in type 1, and 6 in type 2.
         */
        private int soundIndex;
        /**
         * Vibration length in milliseconds at the end of the wait; 0 means no vibration, as when
         * battleResult returns 1 in type 0.
         */
        private int vibrationMs;
        /**
         * Refers to one of the shared static sprites, so its animation, orientation and direction
         * are shared with any other controller using the same one; type 4 leaves it null.
         */
        private AnimatedSprite sprite;
        // static variables
        public static AnimatedSprite blueRockSprite = null;
        public static AnimatedSprite bluePaperSprite = null;
        public static AnimatedSprite blueScissorsSprite = null;
        public static AnimatedSprite redRockSprite = null;
        public static AnimatedSprite redPaperSprite = null;
        public static AnimatedSprite redScissorsSprite = null;
        public static AnimatedSprite rockTieSprite = null;
        public static AnimatedSprite paperTieSprite = null;
        public static AnimatedSprite scissorsTieSprite = null;
        public static AnimatedSprite winnerSprite = null;
        public static AnimatedSprite trapSprite = null;
        
        /**
         * Both tiles are marked busy first; the switch then fills in the sprite, sound and
         * vibration for the type.
         */
        public StageController(byte type, Piece fromTile, Piece toTile) {
                this.type = type;
                this.fromTile = fromTile;
                this.fromTile.setBusy(true);
                this.toTile = toTile;
                this.toTile.setBusy(true);                
                this.armed = false;
                
                switch (type) {
                
                        case 0: {
                                phase = 0;
                                // A result of 1 shows the source tile with no vibration; any other
                                // result shows the destination tile and vibrates for 350 ms.
                                byte battleResult = GameplayScreen.battleResult(fromTile, toTile);
                                Piece tile = null;
                                if (battleResult == 1) {
                                        tile = fromTile;
                                        vibrationMs = 0;
                                }
                                else {
                                        tile = toTile;
                                        vibrationMs = 350;
                                }
                                
                                // The shown tile's kind picks both the sound and the sprite, and
                                // its side picks the colour: side 0 takes the blue sprite, any
                                // other side the red one. For example, a side 1 tile of kind 2
                                // gives sound 1 and redPaperSprite.
                                switch (tile.getType()) {
                                    case 1:
                                        soundIndex = 0;
                                        sprite = (tile.getSide() == 0) ? blueRockSprite : redRockSprite;
                                        break;
                                    case 2:
                                        soundIndex = 1;
                                        sprite = (tile.getSide() == 0) ? bluePaperSprite : redPaperSprite;
                                        break;
                                    case 3:
                                        soundIndex = 2;
                                        sprite = (tile.getSide() == 0) ? blueScissorsSprite : redScissorsSprite;
                                        break;
                                    default:
                                        break;
                                }
                                sprite.setAnimation(0);
                                break;
                        }
                        
                        case 1: {
                                phase = 0;
                                // Uses only the source tile's kind, giving sound 3, 4 or 5; the
                                // tile stays on its own cell until the wait in update ends.
                                switch (fromTile.getType()) {
                                    case 1:
                                        soundIndex = 3;
                                        sprite = rockTieSprite;
                                        break;
                                    case 2:
                                        soundIndex = 4;
                                        sprite = paperTieSprite;
                                        break;
                                    case 3:
                                        soundIndex = 5;
                                        sprite = scissorsTieSprite;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                        }
                        
                        case 2: {
                                phase = 0;
                                // The source takes the destination cell at once, and its progress
                                // then drives the trap animation in update.
                                fromTile.setCell(toTile.getCell());
                                sprite = trapSprite;
                                trapSprite.setOrientation(0);
                                trapSprite.setAnimation(0);
                                // Direction 1 marks the forward pass; update flips it to -1 once
                                // the tile's progress reaches 100.
                                trapSprite.direction = 1;
                                soundIndex = 6;
                                vibrationMs = 350;
                                break;
                        }
                        
                        case 3: {
                                // Starts in phase 1, so update plays the winner animation with no
                                // two-second wait; the orientation is 0 for side 0 and 1 for any
                                // other side.
                                phase = 1;
                                sprite = winnerSprite;
                                winnerSprite.setOrientation((fromTile.getSide() == 0) ? 0 : 1);
                                winnerSprite.setAnimation(0);
                                break;
                        }
                        
                        case 4: {
                                phase = 1;
                                // No sprite, sound or vibration is set here; update plays sound 9
                                // and animates the tile toward its new cell.
                                this.fromTile.setCell(this.toTile.getCell());
                                break;
                        }
                        
                        default: {
                                break;
                        }
                }
        }

        public final byte getPhase() {
                return phase;
        }

        public final byte getType() {
                return type;
        }

        public final Piece getFromTile() {
                return fromTile;
        }

        public final Piece getToTile() {
                return toTile;
        }

        public final AnimatedSprite getSprite() {
                return sprite;
        }

        /**
         * Calls reset on both tiles; within this class only the constructor touches their busy
         * flag, setting it to true.
         */
        public final void resetTiles() {
                fromTile.reset();
                toTile.reset();
        }

        /**
         * Events from update are sent only after this is called with a non-null screen.
         */
        public final void setListener(GameplayScreen gp) {
                this.listener = gp;
        }

        /**
         * Returns the controller to its starting phase so update can play the sequence again, and
         * clears armed so a full animation cycle is needed before the next event. Type 3 has no
         * branch here and keeps its state.
         */
        public final void cancel() {
                armed = false;
                switch (type) {
                    
                        case 0: {
                                phase = 0;
                                sprite.setAnimation(0);
                                // Swaps vibrationMs between 0 and 350, so the rerun vibrates only
                                // if the previous run did not.
                                if (vibrationMs == 0) {
                                   vibrationMs = 350; 
                                }
                                else {
                                   vibrationMs = 0;
                                }
                                break;
                        }
                        
                        case 1: {
                                phase = 0;
                                armed = false;
                                sprite.setAnimation(0);
                                break;
                        }
                        
                        case 2: {
                                phase = 0;
                                // Puts the source back on the destination cell, restores the
                                // forward direction and turns vibration off for the rerun.
                                fromTile.setCell(toTile.getCell());
                                sprite.setAnimation(0);
                                sprite.direction = 1;
                                vibrationMs = 0;
                                break;
                        }
                        
                        case 4: {
                                phase = 1;
                                fromTile.setCell(toTile.getCell());
                                break;
                        }
                        
                        default: {
                                break;
                        }
                }
        }

        /**
         * totalTime is the start time in milliseconds on the System.currentTimeMillis clock: the
         * two-second waits compare against it, and the tile animations receive it. Each call does
         * one step, so the caller must keep calling this until the listener gets its event. No
         * flag stops the event from being sent again on later calls while its condition still
         * holds.
         */
        public final void update(long totalTime) {
                switch (type) {
                        
                        case 0: {
                                if (phase == 0) {
                                        // More than 2000 ms must pass; the phase change, vibration
                                        // and sound all happen on that one call, and the sprite
                                        // starts advancing on the next call.
                                        if (System.currentTimeMillis() - totalTime > 2000) {
                                                phase = 1;
                                                if (vibrationMs != 0) {
                                                        Hud.vibrate(vibrationMs);
                                                }
                                                SoundManager.playSound(soundIndex, 1);
                                                break;
                                        }
                                }
                                else {
                                        sprite.advance();
                                        // armed records that the animation has left frame 0. The
                                        // later return to frame 0 then marks one full cycle and
                                        // fires the end event, rather than firing before the first
                                        // frame.
                                        if (!armed && sprite.frame != 0) {
                                                armed = true;
                                                break;
                                        }
                                        if (armed && sprite.frame == 0 && listener != null) {
                                                listener.onMoveEvent(new GameEvent((byte) 0, this));
                                                break;
                                        }
                                }
                                break;
                        }
                        
                        case 1: {
                                if (phase == 0) {
                                        if (System.currentTimeMillis() - totalTime > 2000) {
                                                // The source tile takes the destination cell only
                                                // when the wait ends, unlike types 2 and 4, which
                                                // move it in the constructor.
                                                fromTile.setCell(toTile.getCell());
                                                phase = 1;
                                                SoundManager.playSound(soundIndex, 1);
                                                break;
                                        }
                                }
                                else {
                                        sprite.advance();
                                        if (!armed && sprite.frame != 0) {
                                                armed = true;
                                                break;
                                        }
                                        if (armed && sprite.frame == 0 && listener != null) {
                                                listener.onMoveEvent(new GameEvent((byte) 0, this));
                                                break;
                                        }
                                }
                                break;
                        }
                        
                        case 2: {
                                if (phase == 0) {
                                        if (System.currentTimeMillis() - totalTime > 2000) {
                                                phase = 1;
                                                if (vibrationMs != 0) {
                                                        Hud.vibrate(vibrationMs);
                                                }
                                                SoundManager.playSound(soundIndex, 1);
                                                break;
                                        }
                                }
                                else {
                                        // Progress runs up to 100 and picks the trap animation: up
                                        // to 40 gives animation 0, 41 to 80 gives animation 1, and
                                        // 81 to 99 gives animation 2. For example, progress 55
                                        // shows animation 1.
                                        fromTile.animate(totalTime);
                                        if (fromTile.getProgress() <= 40) {
                                                sprite.setAnimation(0);
                                                break;
                                        }
                                        if (fromTile.getProgress() <= 80) {
                                                sprite.setAnimation(1);
                                                break;
                                        }
                                        if (fromTile.getProgress() < 100) {
                                                sprite.setAnimation(2);
                                                break;
                                        }
                                        
                                        // At progress 100, the first call turns the sprite back
                                        // with animation 1 and direction -1; later calls advance
                                        // it and send the event when frame 2 is reached.
                                        if (sprite.direction == 1) {
                                                sprite.direction = -1;
                                                sprite.setAnimation(1);
                                        } 
                                        else {
                                                sprite.advance();
                                                if (sprite.frame == 2 && this.listener != null) {
                                                        this.listener.onMoveEvent(new GameEvent((byte) 0, this));
                                                        break;
                                                }
                                        }
                                }
                                break;
                        }
                        
                        // There is no wait and no break after arming, but arming and the event
                        // cannot happen on the same call, since one needs a nonzero frame and the
                        // other frame 0.
                        case 3: {
                                sprite.advance();
                                if (!armed && sprite.frame != 0) {
                                        armed = true;
                                }
                                if (armed && sprite.frame == 0 && listener != null) {
                                        listener.onMoveEvent(new GameEvent((byte) 0, this));
                                        break;
                                }
                                break;
                        }
                        
                        case 4: {
                                // Sound 9 plays on any call made while progress still reads 0,
                                // before animate has moved the tile.
                                if (fromTile.getProgress() == 0) {
                                        SoundManager.playSound(9, 1);
                                }
                                fromTile.animate(totalTime);
                                // Only an exact progress of 100 ends the move.
                                if (fromTile.getProgress() == 100 && listener != null) {
                                        listener.onMoveEvent(new GameEvent((byte) 0, this));
                                        break;
                                }
                                break;
                        }
                        
                        // An unknown type finishes on the first call that has a listener.
                        default: {
                                if (listener != null) {
                                        listener.onMoveEvent(new GameEvent((byte) 0, this));
                                }
                                break;
                        }
                }
        }

        /**
         * sideB draws the board turned half a turn. Type 4 always paints only the moving tile;
         * other types paint both tiles with borders in phase 0 and nothing in phase 1, when the
         * sprite takes over.
         */
        public final void paintTiles(Graphics g, boolean sideB) {
                if (type == 4) {
                        fromTile.paint(g);
                        return;
                }
                if (phase == 0) {
                        // paint destination and border
                        {
                                // Cells map to pixels through cellSize. On side B the board is
                                // mirrored on both axes over 7 columns and 6 rows, so with
                                // cellSize 20, cell (1,2) lands at (20,40) normally and at
                                // (100,60) on side B.
                                Point p = toTile.getCell().toPoint();
                                // get real position
                                if (!sideB) {
                                        p.x = p.x * GameplayScreen.cellSize;
                                        p.y = p.y * GameplayScreen.cellSize;
                                }
                                else {
                                        p.x = (6 * GameplayScreen.cellSize) - (p.x * GameplayScreen.cellSize);
                                        p.y = (5 * GameplayScreen.cellSize) - (p.y * GameplayScreen.cellSize);
                                }
                                // paint rect according to tile side
                                g.setColor(toTile.getSide() == 0 ? 0xFF : 0xFF0000);
                                // The border is blue for side 0 and red for any other side.
                                // Because drawRect covers width+1 pixels, cellSize-1 spans the
                                // whole cell and cellSize-3 inset by 1 lies just inside it, giving
                                // a 2-pixel border.
                                g.drawRect(p.x, p.y, GameplayScreen.cellSize-1, GameplayScreen.cellSize-1);
                                g.drawRect(p.x+1, p.y+1, GameplayScreen.cellSize-3, GameplayScreen.cellSize-3);
                                // paint toTile
                                toTile.paint(g);
                        }
                        // paint source and border
                        {
                                // The source is drawn second, so wherever the two overlap it
                                // appears above the destination.
                                Point p = fromTile.getCell().toPoint();
                                // get real position
                                if (!sideB) {
                                        p.x = p.x * GameplayScreen.cellSize;
                                        p.y = p.y * GameplayScreen.cellSize;
                                }
                                else {
                                        p.x = (6 * GameplayScreen.cellSize) - (p.x * GameplayScreen.cellSize);
                                        p.y = (5 * GameplayScreen.cellSize) - (p.y * GameplayScreen.cellSize);
                                }
                                // paint rect according to tile side
                                g.setColor(fromTile.getSide() == 0 ? 0xFF : 0xFF0000);
                                g.drawRect(p.x, p.y, GameplayScreen.cellSize-1, GameplayScreen.cellSize-1);
                                g.drawRect(p.x+1, p.y+1, GameplayScreen.cellSize-3, GameplayScreen.cellSize-3);
                                // paint fromTile
                                fromTile.paint(g);
                        }
                }
        }

        /**
         * Types 3, 0 and 1 fall through to one shared draw. Type 2 has no case, so its trap sprite
         * is not drawn here, and type 4 passes currentSide to the tile's paintOverlay instead.
         */
        public final void paintSprite(Graphics g, byte currentSide) {
                switch (type) {
                        
                        case 3: {}
                        case 0: {}
                        case 1: {
                                // Draws at the board centre, for example (70,60) with cellSize 20.
                                sprite.paint(g, (7 * GameplayScreen.cellSize) / 2, (6 * GameplayScreen.cellSize) / 2, Graphics.BOTTOM | Graphics.HCENTER);
                                break;
                        }
                        
                        case 4: {
                                fromTile.paintOverlay(g, currentSide);
                                break;
                        }
                        
                        default: {
                                break;
                        }
                        
                }
        }
        
}
