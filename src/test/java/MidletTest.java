import static org.junit.Assert.*;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.app.Common;
import org.microemu.app.Main;

import com.bpi.pa.client.Billing;

/**
 * Runs ThePooh in MicroEmulator inside the test JVM, as a user's host runs it: the emulator starts
 * once, and each test starts the MIDlet anew with the billing stand-in unpaid or paid.
 */
public abstract class MidletTest
{
	static Common common;
	ThePooh midlet;
	GameScreen screen;
	GameScreen2 game;

	/** Starts the MIDlet with an empty record store. */
	void start(boolean paid) throws Exception
	{
		start(paid, null);
	}

	/** Starts the MIDlet with the given record as the saved game, or none. */
	void start(boolean paid, byte[] record) throws Exception
	{
		if (common == null)
		{
			launch(paid);
			stop();
		}
		try { RecordStore.deleteRecordStore("winni"); } catch (Exception e) {}
		if (record != null)
		{
			RecordStore rs = RecordStore.openRecordStore("winni", true);
			rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
		}
		launch(paid);
	}

	static byte[] record() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("winni", false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	/** A saved game: sound, lives, level, score and the five high scores, as GameScreen stores it. */
	static byte[] saved(int sound, int lives, int level, int score, int... highScores)
	{
		byte[] data = new byte[27];
		data[0] = (byte) sound;
		data[1] = (byte) lives;
		data[2] = (byte) level;
		for (int i = 0; i < 32; i += 8)
			data[3 + i / 8] = (byte) (score >> i);
		for (int i = 0; i < 5; i++)
			for (int b = 0; b < 4; b++)
				data[7 + 4 * i + b] = (byte) (highScores[i] >> (8 * b));
		return data;
	}

	static int savedInt(byte[] data, int at)
	{
		return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
	}

	void launch(boolean paid) throws Exception
	{
		Billing.setPaid(paid);
		if (common == null)
		{
			new Thread(() -> Main.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"ThePooh", "--propertiesjad", "ThePooh.jad"})).start();
			waitFor(MidletTest::shown);
			for (Frame f : Frame.getFrames())
				if (f instanceof Main)
				{
					Field field = Main.class.getDeclaredField("common");
					field.setAccessible(true);
					common = (Common) field.get(f);
				}
		}
		else
		{
			common.initMIDlet(true);
			waitFor(MidletTest::shown);
		}
		midlet = ThePooh.instance;
		screen = midlet.gameScreen;
		game = screen.game;
	}

	/** Chooses Play on the trial form when it shows, then passes the logos and the loading. */
	void toMainMenu() throws Exception
	{
		if (midlet.display.getCurrent() == midlet.mainForm)
			midlet.commandAction(midlet.playCommand, midlet.mainForm);
		waitFor(() -> screen.isShown() && game.state == 0);
		press(53, 53);
		waitFor(() -> game.state == 1 && game.stateTimer == 7);
		press(53);
		assertEquals(3, game.state);
		assertEquals(1, screen.menu.menuType);
	}

	/** Presses each key and waits until the game loop has taken it and run its next frame. */
	void press(int... keys) throws Exception
	{
		for (int key : keys)
		{
			screen.keyPressed(key);
			taken();
		}
	}

	void taken() throws Exception
	{
		waitFor(() -> !GameScreen.keyDown);
		long frame = screen.currentTime;
		waitFor(() -> screen.currentTime != frame || screen.paused || screen.stopped || !screen.isShown());
	}

	/** Moves down the current menu to the row that shows the string and selects it. */
	void choose(int string) throws Exception
	{
		MenuPanel menu = screen.menu;
		for (int i = 0; MenuPanel.MENU_TABLE[menu.visibleIndices[menu.selected]][1] != string; i++)
		{
			assertTrue("no row shows string " + string, i < 12);
			press(56);
		}
		press(53);
	}

	/** Types '*' and a three-digit cheat code. */
	void cheat(int code) throws Exception
	{
		press(42, 48 + code / 100, 48 + code / 10 % 10, 48 + code % 10);
	}

	/** From the main menu: New Game, past the world intro, to a settled board of level 1-1. */
	void newGame() throws Exception
	{
		choose(38);
		assertEquals(7, game.state);
		press(53);
		settle();
	}

	void settle() throws Exception
	{
		waitFor(() -> game.state == 2 && game.boardPhase == 0);
	}

	/** The text box or page lines as the game last drew them. */
	String shownText() throws Exception
	{
		waitFrames(2);
		return String.join(" ", game.textLines);
	}

	void waitFrames(int frames) throws InterruptedException
	{
		Thread.sleep(100 * frames);
	}

	/** Ends the MIDlet and its game loop, so that the next start is clean. */
	@After
	public void stop() throws Exception
	{
		if (screen != null && screen.gameThread != null)
		{
			screen.stopped = true;
			screen.frameReady = screen.paintDone = true;
			screen.gameThread.join(5000);
		}
		ThePooh.exitApp();
		Billing.setPaid(false);
	}

	private static boolean shown()
	{
		ThePooh m = ThePooh.instance;
		return m != null && m.display != null && m.display.getCurrent() != null;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}
}
