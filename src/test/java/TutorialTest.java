import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest extends MidletTest
{
	@Test
	public void aBoardPagePlayedToItsTargetShowsItsGoalAndPagingPastEitherEndLeaves() throws Exception
	{
		start(false);
		toMainMenu();
		choose(19);
		assertEquals(8, game.state);
		assertEquals(screen.strings[25], String.join(" ", game.textLines));
		press(-6);
		assertEquals(1, game.tutorialStep);
		assertEquals(screen.strings[26], String.join(" ", game.textLines));
		waitFor(() -> game.boardPhase == 0);
		assertEquals(game.targetCol, game.cursorCol);
		press(53);
		waitFor(() -> game.tutorialStepComplete);
		assertEquals(screen.strings[27], String.join(" ", game.textLines));
		press(53);
		assertEquals(2, game.tutorialStep);
		press(-7, -7, -7);
		assertEquals(3, game.state);
		assertEquals(1, screen.menu.menuType);

		choose(19);
		for (int page = 0; page < GameScreen2.TUTORIAL_STEPS.length; page++)
		{
			assertEquals(8, game.state);
			press(-6);
		}
		assertEquals(3, game.state);
		assertEquals(0, game.tutorialStep);
	}
}
