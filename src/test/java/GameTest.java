/*
 * Plays whole games through key presses and cheat codes and checks the rules the player sees:
 * quick games, New Game and Continue, matching and scoring, level ends, lives and game over, the
 * in-game menu and the cheats. Several helpers read the board directly: eaten predicts how many
 * pieces a move would take, playBest picks a cell by that count and plays it through moveTo, and
 * cells counts cells in a given state. Records built by MidletTest.saved seed lives, level and
 * score before a test begins.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class GameTest extends MidletTest
{
	/**
	 * The high-score table the game holds when no record is stored, which the tests pass into
	 * saved records and expect after a game over.
	 */
	static final int[] DEFAULT_SCORES = {250, 200, 150, 100, 50};

	@Test
	public void quickGameInTheTrialStopsAtTheTrialForm() throws Exception
	{
		start(false);
		toMainMenu();
		choose(1);
		waitFor(() -> midlet.display.getCurrent() == midlet.mainForm);
		// The trial form interrupts the quick game, so the flag stays clear; Play then returns to
		// the paused canvas, and 5 lands on the main menu.
		assertFalse(game.quickGame);
		midlet.commandAction(midlet.playCommand, midlet.mainForm);
		waitFor(() -> screen.isShown() && screen.paused);
		press(53);
		assertEquals(3, game.state);
		assertEquals(1, screen.menu.menuType);
		choose(38);
		assertEquals("New Game shows the world intro", 7, game.state);
		assertEquals(0, game.level);
	}

	@Test
	public void paidQuickGamePlaysARandomLevelThenRestoresTheCampaign() throws Exception
	{
		start(true, saved(0, 2, 4, 1234, DEFAULT_SCORES));
		toMainMenu();
		choose(1);
		assertEquals(2, game.state);
		assertTrue(game.quickGame);
		assertEquals(0, game.totalScore);
		// The quick game's level is random, so the test checks that the board width matches
		// BOARD_SIZES for whatever level was picked.
		assertEquals(GameScreen2.BOARD_SIZES[game.level], game.cols);
		cheat(220);
		assertEquals(5, game.state);
		// A quick game's results table has four rows, against six at the end of a campaign level.
		assertEquals(4, game.scoreRowCount);
		waitFor(() -> game.resultsCounted);
		press(53);
		assertEquals(1, screen.menu.menuType);
		// Leaving the quick game's results restores the campaign's level, lives and score from the
		// record.
		assertFalse(game.quickGame);
		assertEquals(4, game.level);
		assertEquals(2, game.lives);
		assertEquals(1234, game.totalScore);
	}

	@Test
	public void newGameConfirmsOnlyOverProgressThenShowsTheIntroAndLevelOne() throws Exception
	{
		start(false);
		toMainMenu();
		choose(38);
		assertEquals(7, game.state);
		assertEquals(0, game.storyIndex);
		assertEquals(screen.strings[39], String.join(" ", game.textLines));
		press(53);
		assertEquals(2, game.state);
		assertEquals(0, game.level);
		assertEquals(3, game.lives);
		assertEquals(4, game.cols);
		stop();

		start(false, saved(0, 2, 2, 500, DEFAULT_SCORES));
		toMainMenu();
		choose(38);
		// With progress saved, New Game asks first; the left soft key (-6) confirms and restarts
		// at level 0 with 3 lives and a score of 0.
		assertEquals(18, screen.menu.menuType);
		assertEquals(screen.strings[14], shownText());
		press(-6);
		assertEquals(7, game.state);
		assertEquals(0, game.level);
		assertEquals(3, game.lives);
		assertEquals(0, game.totalScore);
	}

	@Test
	public void continueIsGreyedWithoutProgressAndResumesTheSavedLevel() throws Exception
	{
		start(false);
		toMainMenu();
		int row = 4;
		// Row 4 of MENU_TABLE shows string 2, Continue; bit 0 of its flags marks it greyed.
		assertEquals(2, MenuPanel.MENU_TABLE[row][1]);
		assertEquals(1, screen.menu.itemFlags[row] & 1);
		stop();

		start(false, saved(0, 2, 2, 5000, DEFAULT_SCORES));
		toMainMenu();
		assertEquals(0, screen.menu.itemFlags[row] & 1);
		choose(2);
		assertEquals("no intro in the middle of a world", 2, game.state);
		assertEquals(2, game.level);
		assertEquals(2, game.lives);
		assertEquals(5000, game.totalScore);
		assertEquals(5, game.cols);
	}

	/** The pieces a move on the cell would eat: the runs of its neighbours' kind on each axis. */
	int eaten(int col, int row)
	{
		int matched = 0;
		int[][] axes = {{1, 0}, {0, 1}};
		for (int[] d : axes)
		{
			int c = col - d[0], r = row - d[1], c2 = col + d[0], r2 = row + d[1];
			if (c < 0 || r < 0 || c2 >= game.cols || r2 >= game.rows)
				continue;
			byte kind = game.pieceKind[game.grid[c][r]];
			if (kind != game.pieceKind[game.grid[c2][r2]] || (kind & 8) != 0)
				continue;
			for (int sign = -1; sign <= 1; sign += 2)
				for (int x = col + sign * d[0], y = row + sign * d[1]; x >= 0 && y >= 0 && x < game.cols && y < game.rows
						&& game.pieceKind[game.grid[x][y]] == kind; x += sign * d[0], y += sign * d[1])
					matched++;
		}
		return matched;
	}

	void moveTo(int col, int row) throws Exception
	{
		while (game.cursorCol != col || game.cursorRow != row)
		{
			// Moves one cell per press, columns first: 6 and 4 change the column, 8 and 2 the row.
			// Each press waits for cursorMove to return to 0 before the next.
			press(game.cursorCol < col ? 54 : game.cursorCol > col ? 52 : game.cursorRow < row ? 56 : 50);
			waitFor(() -> game.cursorMove == 0);
		}
	}

	int cells(int state)
	{
		int n = 0;
		for (int c = 0; c < game.cols; c++)
			for (int r = 0; r < game.rows; r++)
				if (game.cellState[c][r] == state)
					n++;
		return n;
	}

	/** Plays the cell with the longest runs, or the first cell without a match; returns its runs. */
	int playBest(boolean match) throws Exception
	{
		int best = -1, bestCol = 0, bestRow = 0;
		for (int c = 0; c < game.cols; c++)
			for (int r = 0; r < game.rows; r++)
				if ((game.pieceKind[game.grid[c][r]] & 8) == 0 && (match ? eaten(c, r) > best : best < 0 && eaten(c, r) == 0))
				{
					best = eaten(c, r);
					bestCol = c;
					bestRow = r;
				}
		// Fails the test when no cell qualifies, for example when every cell would make a match.
		assertTrue(best >= 0);
		moveTo(bestCol, bestRow);
		press(53);
		settle();
		return best;
	}

	@Test
	public void aChainEatsAndScoresAPlainSelectDrainsNothingAndAPowerUpWorks() throws Exception
	{
		start(false);
		toMainMenu();
		newGame();
		// Level 1-1 is a 4 by 4 board, so all 16 cells start in state 3; a move with no run drains
		// none and scores nothing.
		assertEquals(16, cells(3));
		playBest(false);
		assertEquals(0, game.levelScore);
		assertEquals(16, cells(3));

		int eaten = playBest(true);
		assertTrue(eaten >= 2);
		// Eating 2 pieces drains those cells and the played one, 3 in all, for 5 * 2 + 50 * 3 =
		// 160.
		assertEquals("5 per eaten piece and 50 per drained cell", 5 * eaten + 50 * (eaten + 1), game.levelScore);
		assertEquals(eaten + 1, cells(0));

		// Two level skips reach level 2 before the search; up to 30 matching moves are played, and
		// a found power-up is stored as c * 8 + r and split again with / 8 and % 8.
		cheat(110);
		cheat(110);
		settle();
		int powerUp = -1;
		for (int move = 0; move < 30 && powerUp < 0 && game.state == 2; move++)
		{
			playBest(true);
			for (int c = 0; c < game.cols; c++)
				for (int r = 0; r < game.rows; r++)
					if ((game.pieceKind[game.grid[c][r]] & 8) != 0)
						powerUp = c * 8 + r;
		}
		assertTrue("a power-up appeared", powerUp >= 0);
		assertEquals(8, game.pieceKind[game.grid[powerUp / 8][powerUp % 8]]);
		moveTo(powerUp / 8, powerUp % 8);
		// The clock is lowered to 20 so that the power-up's effect shows: timeLeft must reach 49
		// or more, and its popup text must appear.
		game.timeLeft = 20;
		press(53);
		assertTrue(game.timeLeft >= 49);
		assertTrue(Arrays.asList(game.popupText).contains(screen.strings[63]));
	}

	@Test
	public void levelEndCountsUpThenLoadsTheNextLevelTheNextWorldAndGameWon() throws Exception
	{
		start(true);
		toMainMenu();
		newGame();
		cheat(220);
		assertEquals(5, game.state);
		// Each results row holds a target and a shown value; the last row's target is the total
		// score, and counting is done when every pair is equal.
		assertEquals(6, game.scoreRowCount);
		assertEquals(game.totalScore, game.scoreRows[5][0]);
		// Byte 2 of the record holds the level, already saved as 1 once level 0 ends.
		assertEquals("progress saved", 1, record()[2]);
		waitFor(() -> game.resultsCounted);
		for (long[] row : game.scoreRows)
			assertEquals(row[0], row[1]);
		press(53);
		assertEquals(2, game.state);
		assertEquals(1, game.level);
		// Skipping level 1 and finishing level 2 ends the first world, so the next screen is the
		// world 2 intro at level 3.
		cheat(110);
		cheat(220);
		waitFor(() -> game.resultsCounted);
		press(53);
		assertEquals("world 2 intro", 7, game.state);
		assertEquals(1, game.world);
		assertEquals(3, game.level);
		stop();

		// Finishing level 11 from a saved record shows the game-won message instead of another
		// level.
		start(true, saved(0, 3, 11, 9000, DEFAULT_SCORES));
		toMainMenu();
		choose(2);
		cheat(220);
		waitFor(() -> game.resultsCounted);
		press(53);
		assertEquals(9, game.state);
		assertEquals(screen.strings[73], game.messageTitle);
	}

	@Test
	public void timeOutCostsALifeThenGameOverInsertsTheHighScore() throws Exception
	{
		start(false);
		toMainMenu();
		newGame();
		cheat(220);
		long score = game.totalScore;
		waitFor(() -> game.resultsCounted);
		press(53);
		// Each time-out costs a life, stores the new count at record byte 1 and restarts level 1
		// with its full time limit; the third time-out ends the game.
		for (int lives = 2; lives > 0; lives--)
		{
			settle();
			game.timeLeft = 0;
			waitFor(() -> game.state == 6);
			assertEquals(lives, game.lives);
			assertEquals(lives, record()[1]);
			press(53);
			assertEquals("the same level again, without its intro", 2, game.state);
			assertEquals(1, game.level);
			assertEquals(GameScreen2.TIME_LIMITS[1], game.timeLeft);
		}
		settle();
		game.timeLeft = 0;
		waitFor(() -> game.state == 10);
		assertEquals(screen.strings[72], game.messageTitle);
		// The test expects the score to top the default table, so it enters at index 0 and pushes
		// 50 out; savedInt at offset 7 reads the first stored entry.
		assertArrayEquals(new int[] {(int) score, 250, 200, 150, 100}, game.highScores);
		assertEquals(score, savedInt(record(), 7));
		// Game over resets the saved level byte to 0.
		assertEquals("progress cleared", 0, record()[2]);
		press(53);
		assertEquals(14, screen.menu.menuType);
		assertEquals(0, game.newHighScoreIndex);
		// The test waits for rightSoftKey to be -1 before pressing 5; leaving the page returns to
		// the main menu and resets newHighScoreIndex to -1.
		waitFor(() -> game.rightSoftKey == -1);
		press(53);
		assertEquals(1, screen.menu.menuType);
		assertEquals(-1, game.newHighScoreIndex);
	}

	@Test
	public void finishingLevelThreeInTheTrialStopsAtTheTrialForm() throws Exception
	{
		// In the trial, leaving the results of level 2 shows the trial form and resets level and
		// world to 0; Play then lands on the main menu.
		start(false);
		toMainMenu();
		newGame();
		cheat(110);
		cheat(110);
		assertEquals(2, game.level);
		cheat(220);
		waitFor(() -> game.resultsCounted);
		press(53);
		waitFor(() -> midlet.display.getCurrent() == midlet.mainForm);
		assertEquals(0, game.level);
		assertEquals(0, game.world);
		midlet.commandAction(midlet.playCommand, midlet.mainForm);
		waitFor(() -> screen.isShown() && screen.paused);
		press(53);
		assertEquals(3, game.state);
		assertEquals(1, screen.menu.menuType);
	}

	@Test
	public void inGameMenuResumesAndAsksBeforeTheMainMenu() throws Exception
	{
		start(true);
		toMainMenu();
		newGame();
		press(-7);
		assertEquals(2, screen.menu.menuType);
		choose(11);
		assertEquals(2, game.state);
		press(-7);
		choose(12);
		assertEquals(screen.strings[59], shownText());
		press(53);
		assertEquals(1, screen.menu.menuType);

		newGame();
		cheat(220);
		press(-7);
		choose(12);
		// After a level has ended, the quit question shows string 86 instead of string 59.
		assertEquals("progress is saved", screen.strings[86], shownText());
		press(-7);
		choose(11);
		assertEquals(5, game.state);
		press(-7);
		choose(12);
		press(53);

		// choose(1) starts a quick game, and quitting it goes straight to the main menu without a
		// question.
		choose(1);
		press(-7);
		choose(12);
		assertEquals("no question in a quick game", 1, screen.menu.menuType);
		assertEquals(3, game.state);
	}

	@Test
	public void cheatCodesSkipAndFinishLevelsAndToggleTheOverlay() throws Exception
	{
		start(false);
		toMainMenu();
		newGame();
		// Code 120 leaves the level unchanged; 110 skips a level, 440 flips cheatToggle each time
		// and 220 ends the level.
		cheat(120);
		assertEquals(0, game.level);
		cheat(110);
		assertEquals(1, game.level);
		assertEquals(5, game.cols);
		cheat(440);
		assertTrue(game.cheatToggle);
		cheat(440);
		assertFalse(game.cheatToggle);
		cheat(220);
		assertEquals(5, game.state);
	}
}
