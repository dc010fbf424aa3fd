/*
 * Static tables of locale codes and audio resource paths. soundTypes and musicTypes run parallel
 * to soundFiles and musicFiles, so index i of a type array describes file i and the lengths must
 * match (13 and 2).
 */
package unnamed;

public final class Resources {
  public static final String[] localeCodes = new String[]{"en-GB", "de-DE", "fr-FR", "es-ES", "it-IT", "cs-CZ"};
  public static final String[] soundFiles = new String[]{"/res/winR.amr", "/res/winP.amr", "/res/winS.amr", "/res/tieR.amr", "/res/tieP.amr", "/res/tieS.amr", "/res/trap.amr", "/res/win.amr", "/res/lost.amr", "/res/move.amr", "/res/tick.amr", "/res/pum.amr", "/res/gong.amr"};
  public static final byte[] soundTypes = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
  public static final String[] musicFiles = new String[]{"/res/menu.mid", "/res/sound.amr"};
  public static final byte[] musicTypes = new byte[]{1, 4};
}
