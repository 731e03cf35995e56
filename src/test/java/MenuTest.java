/*
 * Drives the menus by key presses and checks which rows show, how the selection moves, what the
 * questions ask and what Exit, More Games and Purchase do to the MIDlet. Rows are identified by
 * the string index they show in MenuPanel.MENU_TABLE, through selectedString, rather than by
 * position. hostDialogs and texts gather the text of Swing dialogs that the emulator host opens.
 * One test rewrites the JAD and swaps it in by reflection on the emulator's Common, to start the
 * MIDlet with WAP turned off.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class MenuTest extends MidletTest
{
	int selectedString()
	{
		// Maps the highlighted visible row back to its MENU_TABLE entry and returns column 1, the
		// index of the string it shows.
		return MenuPanel.MENU_TABLE[screen.menu.visibleIndices[screen.menu.selected]][1];
	}

	@Test
	public void playPassesLogosAndLoadingToPressFiveAndTheMainMenu() throws Exception
	{
		start(false);
		midlet.commandAction(midlet.playCommand, midlet.mainForm);
		// During the logos, a 5 press must raise stateTimer to at least 24; logoImages is then
		// released and the sprites are loaded by the time stateTimer reaches 7.
		waitFor(() -> game.state == 0 && game.stateTimer > 0);
		press(53);
		assertTrue(game.stateTimer >= 24);
		waitFor(() -> game.state == 1);
		assertNull(game.logoImages);
		waitFor(() -> game.stateTimer == 7);
		assertNotNull(game.handSprite);
		assertNotNull(game.cellSprites[0]);
		assertEquals("Press 5", screen.strings[83]);
		press(53);
		assertEquals(3, game.state);
		assertEquals(1, screen.menu.menuType);
		// Eleven rows show in the trial, against ten in the paid start, where Purchase is hidden.
		assertEquals(11, screen.menu.visibleCount);
		assertEquals(19, selectedString());
	}

	@Test
	public void movingWrapsAndSkipsGreyedRowsAndBackClosesSubmenusOnly() throws Exception
	{
		start(false);
		toMainMenu();
		// Up from the first row wraps to the last, which shows string 81; moving down then passes
		// New Game (38) and skips the greyed Continue to land on 20.
		press(50);
		assertEquals(81, selectedString());
		press(56, 56, 56);
		assertEquals(38, selectedString());
		press(56);
		assertEquals("Continue is greyed", 20, selectedString());
		press(-7);
		assertEquals(1, screen.menu.menuType);
		choose(3);
		assertEquals(3, screen.menu.menuType);
		press(-7);
		assertEquals(1, screen.menu.menuType);
		assertEquals(3, selectedString());
		choose(38);
		press(53);
		waitFor(() -> game.state == 2);
		// In the in-game menu a second -7 keeps that menu open, whereas in a submenu it returns to
		// the main menu.
		press(-7);
		assertEquals(2, screen.menu.menuType);
		press(-7);
		assertEquals(2, screen.menu.menuType);
		assertEquals(3, game.state);
	}

	@Test
	public void highScoresShowAndSoundAndResetScoresAreSaved() throws Exception
	{
		start(false, saved(0, 3, 0, 0, 900, 800, 700, 600, 500));
		toMainMenu();
		choose(20);
		assertEquals(14, screen.menu.menuType);
		assertArrayEquals(new int[] {900, 800, 700, 600, 500}, game.highScores);
		// The high-score page's right soft key becomes 10 once shown; -7 then returns to the main
		// menu.
		waitFor(() -> game.rightSoftKey == 10);
		press(-7);
		assertEquals(1, screen.menu.menuType);

		choose(3);
		assertFalse(GameScreen.soundOn);
		choose(4);
		assertTrue(GameScreen.soundOn);
		assertEquals(1, record()[0]);
		assertEquals(8, screen.menu.itemFlags[screen.menu.visibleIndices[screen.menu.selected]]);
		press(53);
		assertFalse(GameScreen.soundOn);
		assertEquals(0, record()[0]);

		choose(51);
		assertEquals("Reset the high scores?", shownText());
		press(-6);
		assertEquals(3, screen.menu.menuType);
		assertArrayEquals(new int[] {250, 200, 150, 100, 50}, game.highScores);
		// savedInt reads four little-endian bytes, so offsets 7 and 23 hold the first and fifth
		// high scores, four bytes apart.
		assertEquals(250, savedInt(record(), 7));
		assertEquals(50, savedInt(record(), 23));
	}

	@Test
	public void aHelpPageScrollsAndAboutShowsTheVersion() throws Exception
	{
		start(false);
		toMainMenu();
		choose(6);
		choose(17);
		MenuPanel menu = screen.menu;
		int lineHeight = game.smallFont.getHeight();
		press(56);
		// Each 8 press moves scrollTarget by one small-font line; it stops where the last line
		// reaches the area's height less 6 pixels, and a 2 press moves back one line.
		assertEquals(lineHeight, menu.scrollTarget);
		for (int i = 0; i < 30; i++)
			press(56);
		int lines = menu.lineCounts[menu.visibleIndices[menu.selected]];
		assertEquals(lines * lineHeight - (menu.areaHeight - 6), menu.scrollTarget);
		press(50);
		assertEquals(lines * lineHeight - (menu.areaHeight - 6) - lineHeight, menu.scrollTarget);
		press(-7, -7);
		assertEquals(1, menu.menuType);
		choose(7);
		String about = menu.labels[menu.visibleIndices[menu.selected]];
		assertTrue(about, about.startsWith("Version 1.0.2\n"));
		// The About text starts with the version line and contains no '#' character.
		assertFalse(about.contains("#"));
	}

	/** The text of the host's dialogs, which are then closed. */
	static String hostDialogs()
	{
		// Each showing JDialog is read and then disposed, so a later call returns only dialogs
		// opened since.
		StringBuilder text = new StringBuilder();
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
			{
				texts(w, text);
				w.dispose();
			}
		return text.toString();
	}

	static void texts(Component c, StringBuilder text)
	{
		// Walks the component tree depth first, appending the text of text components and labels
		// in the order they are found.
		if (c instanceof JTextComponent)
			text.append(((JTextComponent) c).getText());
		if (c instanceof JLabel)
			text.append(((JLabel) c).getText());
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				texts(child, text);
	}

	@Test
	public void moreGamesConfirmsOpensTheWapUrlAndEndsTheMidlet() throws Exception
	{
		start(false);
		toMainMenu();
		choose(87);
		assertEquals("Open the download page? The game will close.", shownText());
		press(-6);
		StringBuilder shown = new StringBuilder();
		// The host's dialog can open after several polls, so its text builds up in shown across
		// calls until the page address appears; the MIDlet must then have ended.
		waitFor(() -> shown.append(hostDialogs()).indexOf("http://localhost:8080/games") != -1);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void moreGamesIsHiddenWhenWapIsNotEnabled() throws Exception
	{
		start(false);
		stop();
		Path jad = Paths.get("target/NoWap.jad");
		// Replacing TRUE with lowercase true is enough for the MIDlet to report wapEnabled as
		// false, as asserted below.
		Files.write(jad, new String(Files.readAllBytes(Paths.get("ThePooh.jad")), "UTF-8")
				.replace("WapEnabled: TRUE", "WapEnabled: true").getBytes("UTF-8"));
		Field field = Common.class.getDeclaredField("propertiesJad");
		field.setAccessible(true);
		Object original = field.get(common);
		// The JAD location is swapped only for this start and restored in finally, so later tests
		// start from ThePooh.jad again.
		field.set(common, jad.toUri().toString());
		try
		{
			start(false);
			toMainMenu();
		}
		finally
		{
			field.set(common, original);
		}
		assertFalse(midlet.wapEnabled);
		// Twelve presses pass every row at least once, since this menu shows at most eleven, so a
		// row showing string 87 would be seen.
		for (int i = 0; i < 12; i++)
		{
			assertNotEquals(87, selectedString());
			press(56);
		}
	}

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception
	{
		start(false);
		toMainMenu();
		choose(9);
		assertEquals("Exit the game?", shownText());
		press(53);
		waitFor(() -> ThePooh.instance == null);
	}

	@Test
	public void purchaseInTheTrialOpensTheFullVersionInfoAndPaidHidesIt() throws Exception
	{
		start(false);
		toMainMenu();
		choose(81);
		waitFor(() -> midlet.display.getCurrent() == midlet.mainForm);
		stop();
		start(true);
		toMainMenu();
		assertEquals(10, screen.menu.visibleCount);
		for (int i = 0; i < 12; i++)
		{
			assertNotEquals(81, selectedString());
			press(56);
		}
	}
}
