/*
 * Covers startup and activation: unpaid and paid starts, the Buy command with and without payment,
 * and loading the string table when resources arrive in short reads. SmallReads loads GameScreen
 * and the other default-package classes anew, except ThePooh, with a resource stream that returns
 * at most three bytes per read. The last test compares the strings such a fresh GameScreen loads
 * with those of the running screen.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.bpi.pa.client.Billing;

public class StartTest extends MidletTest
{
	/**
	 * The form text that the activation test waits for after Buy once payment is set.
	 */
	static final String ACTIVATED = "\u5b8c\u5168\u7248\u5df2\u6210\u529f\u555f\u52d5!";

	String formText()
	{
		// The activation thread empties the form before it appends the new text.
		try { return ((StringItem) midlet.mainForm.get(0)).getText(); }
		catch (IndexOutOfBoundsException e) { return ""; }
	}

	@Test
	public void unpaidShowsTheTrialFormAndPlayEntersTheGame() throws Exception
	{
		start(false);
		assertSame(midlet.mainForm, midlet.display.getCurrent());
		assertEquals(1, midlet.mainForm.size());
		// activated is true on the trial form and stays so after Play, while a paid start leaves
		// it false.
		assertTrue(screen.activated);
		midlet.commandAction(midlet.playCommand, midlet.mainForm);
		waitFor(() -> midlet.display.getCurrent() == screen);
		assertTrue(screen.activated);
	}

	@Test
	public void paidGoesStraightToTheGameCanvas() throws Exception
	{
		start(true);
		waitFor(() -> midlet.display.getCurrent() == screen);
		assertFalse(screen.activated);
	}

	@Test
	public void buyAsksForActivationAndUnpaidStaysOnTheTrialForm() throws Exception
	{
		start(false);
		String trial = formText();
		midlet.commandAction(midlet.buyCommand, midlet.mainForm);
		assertEquals(1, Billing.requests());
		// Unpaid, the form text is unchanged 1.2 s after Buy and the trial form is still shown.
		Thread.sleep(1200);
		assertEquals(trial, formText());
		assertSame(midlet.mainForm, midlet.display.getCurrent());
	}

	@Test
	public void buyOnceActivatedShowsEnterThatEntersTheGame() throws Exception
	{
		start(false);
		Billing.setPaid(true);
		midlet.commandAction(midlet.buyCommand, midlet.mainForm);
		assertEquals(1, Billing.requests());
		waitFor(() -> ACTIVATED.equals(formText()));
		midlet.commandAction(midlet.enterCommand, midlet.mainForm);
		waitFor(() -> midlet.display.getCurrent() == screen);
		assertFalse(screen.activated);
	}

	/** Loads the game's classes anew, but for the MIDlet, with each resource read three bytes at a time. */
	static class SmallReads extends URLClassLoader
	{
		SmallReads()
		{
			super(new URL[] {GameScreen.class.getProtectionDomain().getCodeSource().getLocation()}, GameScreen.class.getClassLoader());
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			// Classes in packages and ThePooh come from the parent loader and are shared; other
			// default-package classes are defined afresh here, under this loader's class-loading
			// lock so that one name is defined once.
			if (name.indexOf('.') >= 0 || name.equals("ThePooh"))
				return super.loadClass(name, resolve);
			synchronized (getClassLoadingLock(name))
			{
				Class<?> loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}
		}

		public InputStream getResourceAsStream(String name)
		{
			return new FilterInputStream(super.getResourceAsStream(name))
			{
				public int read(byte[] b, int off, int len) throws IOException
				{
					// Caps every bulk read at three bytes, so the loader's read count comes back
					// short and it must keep reading until the data is whole.
					return super.read(b, off, Math.min(len, 3));
				}
			};
		}
	}

	@Test
	public void stringsThatArriveOverSeveralReadsLoadWhole() throws Exception
	{
		start(false);
		Class<?> type = new SmallReads().loadClass("GameScreen");
		Constructor<?> constructor = type.getDeclaredConstructor();
		Field strings = type.getDeclaredField("strings");
		constructor.setAccessible(true);
		strings.setAccessible(true);
		// A fresh GameScreen, built through its no-argument constructor, must hold the same
		// strings array contents as the running screen.
		assertArrayEquals(screen.strings, (String[]) strings.get(constructor.newInstance()));
	}
}
