package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One disc as GameState keeps it: owner and type (the disc's type 0..5) as given to the Disc
 * constructor, resting the disc's resting flag (Disc.isResting, restored with setResting), selected
 * its selected flag (Disc.isSelected), and its cell.
 */
public final class PieceRecord {
    public byte owner;
    public byte type;
    public boolean resting;
    public boolean selected;
    public byte x;
    public byte y;

    public PieceRecord(Disc disc) {
        owner = disc.getOwner();
        type = disc.getType();
        resting = disc.isResting();
        selected = disc.isSelected();
        x = (byte) disc.getPosition().x;
        y = (byte) disc.getPosition().y;
    }

    public PieceRecord(DataInputStream stream) throws IOException {
        owner = stream.readByte();
        type = stream.readByte();
        resting = stream.readBoolean();
        selected = stream.readBoolean();
        x = stream.readByte();
        y = stream.readByte();
    }

    public final void write(DataOutputStream stream) throws IOException {
        stream.writeByte(owner);
        stream.writeByte(type);
        stream.writeBoolean(resting);
        stream.writeBoolean(selected);
        stream.writeByte(x);
        stream.writeByte(y);
    }
}
