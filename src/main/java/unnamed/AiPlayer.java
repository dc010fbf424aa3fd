package unnamed;

import java.util.Vector;

/**
 * The computer opponent of one seat. run() picks a move for the seat's colour on its own thread,
 * leaves it in from and to, and tells the screen through requestMove(); the board is not changed
 * here. side is the seat's index: seat 0 starts on rows 5 and 4 and heads for row 0, seat 1 starts
 * on rows 0 and 1 and heads for row 5. The computer knows the weapons of its own discs and of the
 * enemy discs an encounter has revealed (not resting), nothing more; under the Hidden weapons rule
 * (Disc.locked) those stay hidden too.
 */
public final class AiPlayer implements Runnable {

    public GameScreen2 screen;
    public boolean running;
    public Thread thread;
    public byte side;
    public byte level;
    public Board board;
    /**
     * The moves handed back so far, each a Point[] {from, to}.
     */
    public Vector moves;
    public Point from;
    public Point to;
    private Seat seat;

    // Score weights for levels 1 and 2: a winning attack on a revealed disc, an attack a revealed
    // disc wins, stepping onto a revealed trap, a revealed tie, an attack on a hidden disc, one row
    // towards the enemy, one revealed enemy able to take the disc next to it, undoing the last
    // move, and the random spread added to every score.
    private static final int[][] WEIGHTS = {
        {60, 60, 80, 0, 8, 10, 25, 10, 40},
        {1000, 300, 400, 5, 15, 20, 60, 25, 10}
    };

    public AiPlayer(Seat seat, byte side, int level, Board board) {
        this.seat = seat;
        this.side = side;
        this.level = (byte) level;
        this.board = board;
        this.screen = null;
        this.running = false;
        this.thread = null;
        this.moves = new Vector();
        this.from = new Point();
        this.to = new Point();
    }

    public final void run() {
        byte colour = seat.colour;
        Vector found = new Vector();
        // Every legal move: a rock, paper or scissors disc of this colour, one step up, down, left
        // or right, onto a free cell or an enemy disc.
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 7; x++) {
                Disc d = board.getCell(x, y);
                if (d == null || d.getOwner() != colour || d.getType() < 1 || d.getType() > 3)
                    continue;
                for (int dir = 0; dir < 4; dir++) {
                    int nx = x + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
                    int ny = y + (dir == 0 ? 1 : dir == 2 ? -1 : 0);
                    if (nx < 0 || nx > 6 || ny < 0 || ny > 5)
                        continue;
                    Disc e = board.getCell(nx, ny);
                    if (e == null || e.getOwner() != colour)
                        found.addElement(new Point[] {new Point(x, y), new Point(nx, ny)});
                }
            }
        }
        if (found.size() > 0) {
            Point[] best;
            if (level <= 0) {
                best = (Point[]) found.elementAt(Rand.nextInt(found.size()));
            } else {
                int[] w = WEIGHTS[level >= 2 ? 1 : 0];
                best = null;
                int bestScore = 0;
                for (int i = 0; i < found.size(); i++) {
                    Point[] m = (Point[]) found.elementAt(i);
                    int score = score(m, w) + Rand.nextInt(w[8]);
                    if (best == null || score > bestScore) {
                        best = m;
                        bestScore = score;
                    }
                }
            }
            moves.addElement(best);
            from = best[0].copy();
            to = best[1].copy();
            GameScreen2 s = screen;
            if (s != null)
                s.requestMove();
        }
        running = false;
    }

    private int score(Point[] m, int[] w) {
        Disc d = board.getCell(m[0].x, m[0].y);
        Disc e = board.getCell(m[1].x, m[1].y);
        int score = 0;
        if (e != null) {
            if (hidden(e)) {
                score += w[4];
            } else if (e.getType() == Disc.DISC_TRAP) {
                score -= w[2];
            } else {
                switch (GameScreen2.resolveFight(d, e)) {
                    case 1:
                        score += w[0];
                        break;
                    case 2:
                        score -= w[1];
                        break;
                    default:
                        score += w[3];
                        break;
                }
            }
        }
        score += (m[1].y - m[0].y) * (side == 0 ? -1 : 1) * w[5];
        // Leaving a cell next to a revealed enemy that beats the disc counts for the move, arriving
        // next to one counts against it.
        score += (threats(d, m[0], m[1]) - threats(d, m[1], m[0])) * w[6];
        if (moves.size() > 0) {
            Point[] last = (Point[]) moves.lastElement();
            if (last[0].equals(m[1]) && last[1].equals(m[0]))
                score -= w[7];
        }
        return score;
    }

    /**
     * Counts the revealed enemy discs next to at (leaving out the cell skip) whose weapon beats d.
     */
    private int threats(Disc d, Point at, Point skip) {
        int count = 0;
        for (int dir = 0; dir < 4; dir++) {
            int nx = at.x + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
            int ny = at.y + (dir == 0 ? 1 : dir == 2 ? -1 : 0);
            if (nx < 0 || nx > 6 || ny < 0 || ny > 5 || (nx == skip.x && ny == skip.y))
                continue;
            Disc e = board.getCell(nx, ny);
            if (e != null && e.getOwner() != d.getOwner() && !hidden(e)
                    && GameScreen2.resolveFight(d, e) == 2)
                count++;
        }
        return count;
    }

    /**
     * An enemy disc whose weapon the computer cannot know: resting, or any under the Hidden
     * weapons rule (Disc.locked).
     */
    private static boolean hidden(Disc e) {
        return e.isResting() || Disc.locked;
    }

    /**
     * The new weapon, 1 to 3, of the computer's disc after a tie. Neither side sees the other's
     * new choice, so every weapon is as good as another and the pick is even.
     */
    public final byte chooseType() {
        return (byte) (Rand.nextInt(3) + 1);
    }
}
