package unnamed;

/**
 * One of the two seats of GameScreen2: who plays it (kind 0 human, 1 computer), the disc colour
 * it plays, and the cell its cursor returns to when the seat's turn comes round.
 */
public final class Seat {
    public GameScreen2 screen;
    public byte kind;
    public byte colour;
    public Point cursor;

    public Seat(GameScreen2 screen) {
        this.screen = screen;
        kind = 0;
        colour = 0;
        cursor = new Point();
    }
}
