/*
 * Holds the game options as a lazily created singleton. volume, score and lastResult are plain
 * fields, while music, sound, hints, auto-save, pause and a three-bit level are packed into one
 * flags byte. write and read persist only flags and then volume, in that order, so the two must
 * stay in step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameSettings implements Saveable {
  private static GameSettings instance = null;
  public byte volume;
  public byte score;
  public byte lastResult;
  private byte flags;
  
  private GameSettings() {
    resetDefaults();
  }
  
  public static GameSettings getInstance() {
    if (instance == null) {
      instance = new GameSettings();
    }
    
    return instance;
  }
  
  public final void resetDefaults() {
    this.volume = 100;
    this.flags = 0;
    // 208 sets bits 128, 64 and 16, so the defaults are paused, auto-save on and sound on, with
    // music and hints off and level 0.
    this.flags = (byte)(this.flags | 208);
    this.score = 0;
    this.lastResult = -1;
  }
  
  public final void write(DataOutputStream out) {
    try {
      out.writeByte(this.flags);
      out.writeByte(this.volume);
    } catch (IOException e) {
      
    }
    
  }
  
  public final void read(DataInputStream in) {
    try {
      this.flags = in.readByte();
      this.volume = in.readByte();
    } catch (IOException e) {
      // A short or failed read falls back to full defaults, even when flags had already been read.
      resetDefaults();
    }
    
  }
  
  public final void setMusicEnabled(boolean active) {
    if (active) {
      this.flags = (byte)(this.flags | 8);
    } else {
      this.flags = (byte)(this.flags & ~8);
    }
    
  }
  
  public final boolean isMusicEnabled() {
    return (this.flags & 8) != 0;
  }
  
  public final void setSoundEnabled(boolean active) {
    if (active) {
      this.flags = (byte)(this.flags | 16);
    } else {
      this.flags = (byte)(this.flags & ~16);
    }
    
  }
  
  public final boolean isSoundEnabled() {
    return (this.flags & 16) != 0;
  }
  
  public final void setHintsEnabled(boolean active) {
    if (active) {
      this.flags = (byte)(this.flags | 32);
    } else {
      this.flags = (byte)(this.flags & ~32);
    }
    
  }
  
  public final boolean isHintsEnabled() {
    return (this.flags & 32) != 0;
  }
  
  public final void setAutoSave(boolean active) {
    if (active) {
      this.flags = (byte)(this.flags | 64);
    } else {
      this.flags = (byte)(this.flags & ~64);
    }
    
  }
  
  public final boolean isAutoSave() {
    return (this.flags & 64) != 0;
  }
  
  // level is kept in the lowest three bits
  public final void setLevel(byte level) {
    // -8 clears bits 0 to 2 and keeps every flag bit; level is masked with 7, so a level of 9 is
    // stored as 1.
    this.flags = (byte)(this.flags & -8);
    this.flags = (byte)(this.flags | level & 7);
  }
  
  public final byte getLevel() {
    return (byte)(this.flags & 7);
  }
  
  public final void setPaused(boolean p) {
    if (p) {
      this.flags = (byte)(this.flags | 128);
    } else {
      // 127 clears only bit 7, the paused flag.
      this.flags = (byte)(this.flags & 127);
    }
    
  }
  
  public final boolean isPaused() {
    return (this.flags & 128) != 0;
  }
}
