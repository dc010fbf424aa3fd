package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One disc as GameState keeps it: owner and colour (the disc's type 0..5) as given to the Disc
 * constructor, type the disc's resting flag (Disc.isResting, restored with setResting), selected
 * its selected flag (Disc.isSelected), and its cell.
 */
public final class PieceRecord {
    public byte owner;
    public byte colour;
    public boolean type;
    public boolean selected;
    public byte x;
    public byte y;

    public PieceRecord(Disc disc) {
        owner = disc.getOwner();
        colour = disc.getColour();
        type = disc.isResting();
        selected = disc.isSelected();
        x = (byte) disc.getPosition().x;
        y = (byte) disc.getPosition().y;
    }

    public PieceRecord(DataInputStream stream) throws IOException {
        owner = stream.readByte();
        colour = stream.readByte();
        type = stream.readBoolean();
        selected = stream.readBoolean();
        x = stream.readByte();
        y = stream.readByte();
    }

    public final void write(DataOutputStream stream) throws IOException {
        stream.writeByte(owner);
        stream.writeByte(colour);
        stream.writeBoolean(type);
        stream.writeBoolean(selected);
        stream.writeByte(x);
        stream.writeByte(y);
    }
}
