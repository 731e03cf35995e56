/**
 * Maps a raw key code to the code that the menus and the game compare.
 */
public final class KeyMap
{
	// The digits 48-57, '*' (42), '#' (35) and the soft keys -6/-7 pass through unchanged, since
	// the cheat codes need digits and not game actions. Every other key gives -1, so that
	// GameScreen.mapKey falls back on the key's game action.
	static int translate(int keyCode)
	{
		if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35 || keyCode == -6 || keyCode == -7)
			return keyCode;
		return -1;
	}
}
