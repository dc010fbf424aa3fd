package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The kept game, one Saveable singleton registered after Settings and CounterStore. write first
 * lets the bound GameScreen2 fill it in (saveState), then writes every field; read reads them
 * back, and GameScreen2 restores from it when it loads while hasSave is set. The menu reads
 * hasSave, seatKinds and aiLevel.
 */
public final class GameState implements Saveable {
    private static GameState instance = null;
    private static GameScreen2 screen = null;

    public boolean hasSave;
    /**
     * The GameScreen2 phase to go on in.
     */
    public byte phase;
    public byte currentSeat;
    public byte tieSeat;
    /**
     * Remaining turn time in ms, or -1 when no turn timer runs.
     */
    public long timerLeft;
    public byte firstSeatColour;
    /**
     * Kind of each seat: 0 human, 1 computer.
     */
    public byte[] seatKinds;
    /**
     * The computer's level 0..2, or -1 without a computer seat.
     */
    public byte aiLevel;
    public boolean discsLocked;
    public boolean swapRule;
    /**
     * Set while the tutorial prompts run in this game.
     */
    public boolean tutorialRunning;
    /**
     * The discs on the board, as PieceRecord.
     */
    public Vector pieces;
    /**
     * The encounter on screen and the one queued for a replay, or null.
     */
    public PieceData currentStage;
    public PieceData pendingStage;

    private GameState() {
        hasSave = false;
        phase = 0;
        currentSeat = 0;
        tieSeat = 0;
        timerLeft = -1L;
        firstSeatColour = 0;
        seatKinds = new byte[2];
        aiLevel = -1;
        discsLocked = false;
        swapRule = false;
        tutorialRunning = false;
        pieces = new Vector();
        currentStage = null;
        pendingStage = null;
    }

    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    /**
     * Binds the screen whose saveState fills this object before each write; null unbinds it.
     */
    public static void setScreen(GameScreen2 s) {
        screen = s;
    }

    public final void addPiece(Disc disc) {
        pieces.addElement(new PieceRecord(disc));
    }

    public final void setStage(Stage stage) {
        currentStage = new PieceData(stage);
    }

    public final void setPendingStage(Stage stage) {
        pendingStage = new PieceData(stage);
    }

    public final void write(DataOutputStream stream) {
        // Write errors are ignored, as in the other records.
        try {
            if (screen != null) {
                screen.saveState(this);
            }
            stream.writeBoolean(hasSave);
            stream.writeByte(phase);
            stream.writeByte(currentSeat);
            stream.writeByte(tieSeat);
            stream.writeLong(timerLeft);
            stream.writeByte(firstSeatColour);
            stream.writeByte(seatKinds[0]);
            stream.writeByte(seatKinds[1]);
            stream.writeByte(aiLevel);
            stream.writeBoolean(discsLocked);
            stream.writeBoolean(swapRule);
            stream.writeBoolean(tutorialRunning);
            stream.writeShort(pieces.size());
            for (int i = 0; i < pieces.size(); i++) {
                ((PieceRecord) pieces.elementAt(i)).write(stream);
            }
            stream.writeBoolean(currentStage != null);
            if (currentStage != null) {
                currentStage.write(stream);
            }
            stream.writeBoolean(pendingStage != null);
            if (pendingStage != null) {
                pendingStage.write(stream);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A record that cannot be read leaves no kept game.
     */
    public final void read(DataInputStream stream) {
        try {
            hasSave = stream.readBoolean();
            phase = stream.readByte();
            currentSeat = stream.readByte();
            tieSeat = stream.readByte();
            timerLeft = stream.readLong();
            firstSeatColour = stream.readByte();
            seatKinds = new byte[2];
            seatKinds[0] = stream.readByte();
            seatKinds[1] = stream.readByte();
            aiLevel = stream.readByte();
            discsLocked = stream.readBoolean();
            swapRule = stream.readBoolean();
            tutorialRunning = stream.readBoolean();
            int count = stream.readShort();
            pieces = new Vector();
            for (int i = 0; i < count; i++) {
                pieces.addElement(new PieceRecord(stream));
            }
            currentStage = stream.readBoolean() ? new PieceData(stream) : null;
            pendingStage = stream.readBoolean() ? new PieceData(stream) : null;
        } catch (Exception ex) {
            hasSave = false;
        }
    }
}
