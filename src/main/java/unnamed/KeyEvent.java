package unnamed;

/**
 * A key event queued by GameCanvas: type 0 press, 1 release, 2 repeat; flag is the key's bit.
 */
public final class KeyEvent {
    public byte type;
    public int flag;

    public KeyEvent(GameCanvas canvas, byte type, int flag) {
        this.type = type;
        this.flag = flag;
    }
}
