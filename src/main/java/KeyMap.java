import javax.microedition.lcdui.Canvas;

/**
 * Maps a raw key code to the code that the menus and the game compare.
 */
public final class KeyMap
{
	// The digits, '*', '#' and the soft keys -6/-7 pass through unchanged, since the cheat codes
	// need digits and not game actions. Every other key gives -1, so that GameScreen.mapKey falls
	// back on the key's game action.
	static int translate(int keyCode)
	{
		if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR
				|| keyCode == Canvas.KEY_POUND || keyCode == -6 || keyCode == -7)
			return keyCode;
		return -1;
	}
}
