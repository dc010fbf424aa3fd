package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Lazily created singleton. Only flags and volume are persisted; side and AI level are not.
 */
public final class Settings
implements Saveable {
    private static Settings instance = null;
    private byte flags;
    byte volume;
    byte aiLevel;
    byte side;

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
        this.volume = 100;
        this.flags = 0;
        // 0xD0 sets bits 4, 6 and 7 (sound, timer and tutorial). Language, vibration and lock
        // start at 0.
        this.flags |= 0xFFFFFFD0;
        this.side = 0;
        this.aiLevel = -1;
    }

    @Override
    public final void write(DataOutputStream stream) {
        // Write errors are ignored.
        try {
            stream.writeByte(this.flags);
            stream.writeByte(this.volume);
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
            this.volume = stream.readByte();
        }
        catch (Exception exception) {
            this.resetDefaults();
        }
    }

    public final void setVibrationEnabled(boolean value) {
        if (value) {
            // Masking with 0xFF before the byte cast keeps the other bits. Clearing vibration on
            // 0xD8 gives 0xD8 & 0xF7 = 0xD0.
            this.flags = (byte)((this.flags & 0xFF) | 8);
            return;
        }
        this.flags = (byte)((this.flags & 0xFF) & 0xFFFFFFF7);
    }

    public final boolean isVibrationEnabled() {
        return (this.flags & 8) != 0;
    }

    public final void setSoundEnabled(boolean value) {
        if (value) {
            this.flags = (byte)((this.flags & 0xFF) | 0x10);
            return;
        }
        this.flags = (byte)((this.flags & 0xFF) & 0xFFFFFFEF);
    }

    public final boolean isSoundEnabled() {
        return (this.flags & 0x10) != 0;
    }

    public final void setSide(byte side) {
        this.side = side;
    }

    public final byte getSide() {
        return this.side;
    }

    public final void setAiLevel(byte level) {
        this.aiLevel = level;
    }

    public final byte getAiLevel() {
        return this.aiLevel;
    }

    public final void setLockEnabled(boolean value) {
        if (value) {
            this.flags = (byte)((this.flags & 0xFF) | 0x20);
            return;
        }
        this.flags = (byte)((this.flags & 0xFF) & 0xFFFFFFDF);
    }

    public final boolean isLockEnabled() {
        return (this.flags & 0x20) != 0;
    }

    public final void setTimerEnabled(boolean value) {
        if (value) {
            this.flags = (byte)((this.flags & 0xFF) | 0x40);
            return;
        }
        this.flags = (byte)((this.flags & 0xFF) & 0xFFFFFFBF);
    }

    public final boolean isTimerEnabled() {
        return (this.flags & 0x40) != 0;
    }

    /**
     * The language index is the low three bits, 0 to 7.
     */
    public final byte getLanguage() {
        return (byte)(this.flags & 0xFF & 7);
    }

    /**
     * Writes the language index into the low three bits and keeps the other flags.
     */
    public final void setLanguage(byte language) {
        this.flags = (byte)((this.flags & 0xFF & 0xFFFFFFF8) | (language & 7));
    }

    public final void setVolume(byte volume) {
        this.volume = volume;
    }

    /**
     * Bit 7 is the byte's sign bit, so setting it makes flags negative. The sign-extended mask
     * 0xFFFFFF80 still tests only that bit.
     */
    public final void setTutorialEnabled(boolean value) {
        if (value) {
            this.flags = (byte)((this.flags & 0xFF) | 0xFFFFFF80);
            return;
        }
        this.flags = (byte)((this.flags & 0xFF) & 0x7F);
    }

    public final boolean isTutorialEnabled() {
        return (this.flags & 0xFFFFFF80) != 0;
    }
}
