package unnamed;

public final class ResourceConfig {
    public static final String[] locales = { "en-GB", "de-DE", "fr-FR", "es-ES", "it-IT", "cs-CZ" };
    public static final String[] soundEffectFiles = { "/res/winR.mid", "/res/winP.mid", "/res/winS.mid", "/res/tieR.mid", "/res/tieP.mid", "/res/tieS.mid", "/res/trap.mid", "/res/win.mid", "/res/lost.mid", "/res/move.mid", "/res/tick.mid", "/res/pum.mid", "/res/gong.mid" };
    /**
     * Each type belongs to the file at the same index, so both arrays must keep the same length.
     */
    public static final byte[] soundEffectTypes = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    public static final String[] menuMusicFiles = { "/res/menu.mid", "/res/sound.mid" };
    public static final byte[] menuMusicTypes = { 1, 1 };
}
