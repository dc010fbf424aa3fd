/*
 * Turns one encounter into bytes and back: the stage's type byte, then its first disc and its
 * second disc, each as a PieceRecord.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One encounter (Stage) as GameState keeps it: the stage type and its two discs.
 */
public final class PieceData {
    public byte type;
    public PieceRecord first;
    public PieceRecord second;

    public PieceData(Stage stage) {
        type = stage.getType();
        first = new PieceRecord(stage.getFirstUnit());
        second = new PieceRecord(stage.getSecondUnit());
    }

    public PieceData(DataInputStream stream) throws IOException {
        type = stream.readByte();
        first = new PieceRecord(stream);
        second = new PieceRecord(stream);
    }

    /**
     * The writing order must match the stream constructor, which reads type, first and second in
     * that order.
     */
    public final void write(DataOutputStream stream) throws IOException {
        stream.writeByte(type);
        first.write(stream);
        second.write(stream);
    }
}
