/*
 * Checked exception that ExtendedFont throws when its widths list runs short.
 */
package unnamed;

public final class	ExtendedFontException
	extends Exception
{
	public	ExtendedFontException(String message)
	{
		super(message);
	}
}
