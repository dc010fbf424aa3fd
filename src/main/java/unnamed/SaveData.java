/*
 * Holds game settings in a lazily created singleton saved through the Saveable stream methods.
 * Most options are bits of one flags byte: level in bits 0 to 2, then music 0x08, sound 0x10,
 * vibration 0x20, hints 0x40 and premium 0x80. Only flags and volume are written, so difficulty
 * and lastResult are not saved.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData
implements Saveable {
    private static SaveData instance = null;
    private byte flags;
    public byte volume;
    public byte difficulty;
    public byte lastResult;

    private SaveData() {
        this.resetDefaults();
    }

    /**
     * The first call creates the instance with default settings.
     */
    public static SaveData getInstance() {
        if (instance == null) {
            SaveData.instance = new SaveData();
        }
        return SaveData.instance;
    }

    public final void resetDefaults() {
        this.volume = 100;
        this.flags = 0;
        // Sets the sound, hints and premium bits.
        this.flags = (byte)(this.flags | 0xFFFFFFD0);
        this.lastResult = 0;
        this.difficulty = -1;
    }

    @Override
    public final void write(DataOutputStream stream) {
        try {
            stream.writeByte(this.flags);
            stream.writeByte(this.volume);
        }
        catch (IOException e) {
            return;
        }
    }

    @Override
    public final void read(DataInputStream stream) {
        try {
            this.flags = stream.readByte();
            this.volume = stream.readByte();
        }
        catch (IOException e) {
            // Also discards a flags value already read before the failure.
            this.resetDefaults();
        }
    }

    public final void setMusicEnabled(boolean enabled) {
        if (enabled) {
            this.flags = (byte)(this.flags | 8);
        } else {
            this.flags = (byte)(this.flags & ~8);
        }
    }

    public final boolean isMusicEnabled() {
        return (this.flags & 8) != 0;
    }

    public final void setSoundEnabled(boolean enabled) {
        if (enabled) {
            this.flags = (byte)(this.flags | 0x10);
        } else {
            this.flags = (byte)(this.flags & ~16);
        }
    }

    public final boolean isSoundEnabled() {
        return (this.flags & 0x10) != 0;
    }

    public final void setVibrationEnabled(boolean enabled) {
        if (enabled) {
            this.flags = (byte)(this.flags | 0x20);
        } else {
            this.flags = (byte)(this.flags & ~32);
        }
    }

    public final boolean isVibrationEnabled() {
        return (this.flags & 0x20) != 0;
    }

    public final void setHintsEnabled(boolean enabled) {
        if (enabled) {
            this.flags = (byte)(this.flags | 0x40);
        } else {
            this.flags = (byte)(this.flags & ~64);
        }
    }

    public final boolean isHintsEnabled() {
        return (this.flags & 0x40) != 0;
    }

    // The level is kept in the lowest three bits of the flags.
    public final void setLevel(byte level) {
        // Out-of-range levels are masked: setLevel(9) stores 9 & 7 = 1, and with flags 0x50
        // setLevel(5) gives 0x55.
        this.flags = (byte)(this.flags & ~7);
        this.flags = (byte)(this.flags | (7 & level));
    }

    public final byte getLevel() {
        return (byte)(this.flags & 7);
    }

    /**
     * Premium is the byte's sign bit; the int mask 0xFFFFFF80 matches it because the byte is
     * sign-extended when widened.
     */
    public final void setPremium(boolean premium) {
        if (premium) {
            this.flags = (byte)(this.flags | 0xFFFFFF80);
        } else {
            byte current = this.flags;
            // -128 is the byte 0x80, so its complement clears only the premium bit.
            byte mask = -128;
            current = (byte)(current & ~mask);
            this.flags = current;
        }
    }

    public final boolean isPremium() {
        return (this.flags & 0xFFFFFF80) != 0;
    }
}
