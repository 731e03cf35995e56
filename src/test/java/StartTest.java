import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.bpi.pa.client.Billing;

public class StartTest extends MidletTest
{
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
}
