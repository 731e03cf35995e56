import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends MidletTest
{
	@Test
	public void unpaidShowsTheTrialFormWithPlayAndBuy() throws Exception
	{
		start(false);
		assertSame(midlet.mainForm, midlet.display.getCurrent());
		assertEquals(1, midlet.mainForm.size());
		assertTrue(screen.activated);
		// Play enters the game canvas.
		midlet.commandAction(midlet.playCommand, midlet.mainForm);
		waitFor(() -> midlet.display.getCurrent() == screen);
	}

	@Test
	public void paidGoesStraightToTheGameCanvas() throws Exception
	{
		start(true);
		waitFor(() -> midlet.display.getCurrent() == screen);
		assertFalse(screen.activated);
	}
}
