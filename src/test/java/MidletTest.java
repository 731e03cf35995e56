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
		if (common != null)
			try { RecordStore.deleteRecordStore("winni"); } catch (Exception e) {}
		launch(paid);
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
