package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Lazily created singleton. Only flags and speed are persisted; stage and selection are not.
 */
public final class Settings
implements Saveable {
    private static Settings instance = null;
    private byte flags;
    byte speed;
    byte selectedIndex;
    byte stageIndex;

    private Settings() {
        this.resetDefaults();
    }

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public final void resetDefaults() {
        this.speed = 100;
        this.flags = 0;
        // 0xD0 sets bits 4, 6 and 7 (flag B, flag D and the high flag). Level, flag A and flag C
        // start at 0.
        this.flags |= 0xFFFFFFD0;
        this.stageIndex = 0;
        this.selectedIndex = -1;
    }

    @Override
    public final void write(DataOutputStream stream) {
        // Write errors are ignored.
        try {
            stream.writeByte(this.flags);
            stream.writeByte(this.speed);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    @Override
    public final void read(DataInputStream stream) {
        // On any read failure every field is reset to defaults, including a flags byte already
        // read.
        try {
            this.flags = stream.readByte();
            this.speed = stream.readByte();
        }
        catch (Exception exception) {
            this.resetDefaults();
        }
    }

    public final void setFlagA(boolean value) {
        if (value) {
            // Masking with 0xFF before the byte cast keeps the other bits. Clearing A on 0xD8
            // gives 0xD8 & 0xF7 = 0xD0.
            this.flags = (byte)((this.flags & 0xFF) | 8);
            return;
        }
        this.flags = (byte)((this.flags & 0xFF) & 0xFFFFFFF7);
    }

    public final boolean isFlagA() {
        return (this.flags & 8) != 0;
    }

    public final void setFlagB(boolean value) {
        if (value) {
            this.flags = (byte)((this.flags & 0xFF) | 0x10);
            return;
        }
        this.flags = (byte)((this.flags & 0xFF) & 0xFFFFFFEF);
    }

    public final boolean isFlagB() {
        return (this.flags & 0x10) != 0;
    }

    public final void setStage(byte stage) {
        this.stageIndex = stage;
    }

    public final byte getStage() {
        return this.stageIndex;
    }

    public final void setSelectedIndex(byte index) {
        this.selectedIndex = index;
    }

    public final byte getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void setFlagC(boolean value) {
        if (value) {
            this.flags = (byte)((this.flags & 0xFF) | 0x20);
            return;
        }
        this.flags = (byte)((this.flags & 0xFF) & 0xFFFFFFDF);
    }

    public final boolean isFlagC() {
        return (this.flags & 0x20) != 0;
    }

    public final void setFlagD(boolean value) {
        if (value) {
            this.flags = (byte)((this.flags & 0xFF) | 0x40);
            return;
        }
        this.flags = (byte)((this.flags & 0xFF) & 0xFFFFFFBF);
    }

    public final boolean isFlagD() {
        return (this.flags & 0x40) != 0;
    }

    /**
     * The level is the low three bits, 0 to 7.
     */
    public final byte getLevel() {
        return (byte)(this.flags & 0xFF & 7);
    }

    /**
     * Writes the level into the low three bits and keeps the other flags.
     */
    public final void setLevel(byte level) {
        this.flags = (byte)((this.flags & 0xFF & 0xFFFFFFF8) | (level & 7));
    }

    public final void setSpeed(byte speed) {
        this.speed = speed;
    }

    /**
     * Bit 7 is the byte's sign bit, so setting it makes flags negative. The sign-extended mask
     * 0xFFFFFF80 still tests only that bit.
     */
    public final void setFlagHigh(boolean value) {
        if (value) {
            this.flags = (byte)((this.flags & 0xFF) | 0xFFFFFF80);
            return;
        }
        this.flags = (byte)((this.flags & 0xFF) & 0x7F);
    }

    public final boolean isFlagHigh() {
        return (this.flags & 0xFFFFFF80) != 0;
    }
}
