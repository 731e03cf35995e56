/*
 * Runs rule checks against the MIDlet that MidletTest starts, either by calling game methods
 * directly or by pressing keys, then reading the game's fields and its saved record. Each test
 * begins with start, unpaid or paid, so it sees a fresh record store and default high scores. The
 * private countUp method is reached through reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest extends MidletTest
{
	@Test
	public void keyMapPassesDigitsStarHashAndSoftKeysAndOtherKeysFallBackOnGameActions() throws Exception
	{
		for (int key : new int[] {48, 53, 57, 42, 35, -6, -7})
			assertEquals(key, KeyMap.translate(key));
		for (int key : new int[] {47, 58, -1, -5, 65, 0})
			assertEquals(-1, KeyMap.translate(key));
		start(false);
		// The test expects FIRE to reach the game as 42, and LEFT to reach it as its own game
		// action.
		screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
		assertEquals(42, GameScreen.lastKey);
		screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
		assertEquals(Canvas.LEFT, GameScreen.lastKey);
		// KEY_NUM2 passes through KeyMap as 50, so lastKey never holds the game action that the
		// handset may also give that key.
		screen.keyPressed(Canvas.KEY_NUM2);
		assertEquals("a digit is not its game action", 50, GameScreen.lastKey);
	}

	@Test
	public void randomStaysWithinItsRangeAndGivesZeroForZero() throws Exception
	{
		start(false);
		assertEquals(0, screen.random(0));
		// 2000 draws of random(7) must hit each value from 0 to 6 at least once.
		boolean[] seen = new boolean[7];
		for (int i = 0; i < 2000; i++)
		{
			int value = screen.random(7);
			assertTrue(value >= 0 && value < 7);
			seen[value] = true;
		}
		for (boolean value : seen)
			assertTrue(value);
	}

	@Test
	public void wrapTextBreaksAtSpacesWithinTheWidthAndAtNewlines() throws Exception
	{
		start(false);
		// A 1x1 image supplies the Graphics placed in currentGraphics before wrapText is called.
		GameScreen.currentGraphics = Image.createImage(1, 1).getGraphics();
		Font font = game.smallFont;
		String text = screen.strings[18];
		String[] lines = GameScreen.wrapText(text, font, 100);
		for (String line : lines)
			assertTrue(line, font.stringWidth(line) <= 100);
		assertEquals(text, String.join(" ", lines));
		// The blank line between the two newlines comes back as a single space.
		assertArrayEquals(new String[] {"one", " ", "two"}, GameScreen.wrapText("one\n\ntwo", font, 100));
	}

	static long countUp(long target, long current) throws Exception
	{
		Method method = GameScreen2.class.getDeclaredMethod("countUp", long.class, long.class);
		method.setAccessible(true);
		return (Long) method.invoke(null, target, current);
	}

	@Test
	public void countUpStepsTheLowestPlaceThatDiffers() throws Exception
	{
		// From 0 toward 250 the tens rise first, up to 50, the tens digit of 250, and then the
		// hundreds step 50, 150, 250; from 90 toward 50 the count steps down to 80, and a value
		// equal to its target is returned unchanged.
		StringBuilder steps = new StringBuilder();
		for (long shown = 0; shown != 250; steps.append(shown).append(' '))
			shown = countUp(250, shown);
		assertEquals("10 20 30 40 50 150 250 ", steps.toString());
		assertEquals(80, countUp(50, 90));
		assertEquals(77, countUp(77, 77));
	}

	@Test
	public void aHigherScoreIsInsertedInPlaceAndAnEqualOneLeavesTheTable() throws Exception
	{
		start(false);
		// 150 equals an entry of the default table, so nothing moves; 180 goes in at index 2 and
		// pushes 50 out, and the saved record holds it at offset 15, which is 7 + 4 * 2.
		game.totalScore = 150;
		game.showMessage((byte) 10);
		assertArrayEquals(new int[] {250, 200, 150, 100, 50}, game.highScores);
		assertEquals(-1, game.newHighScoreIndex);
		game.totalScore = 180;
		game.showMessage((byte) 10);
		assertArrayEquals(new int[] {250, 200, 180, 150, 100}, game.highScores);
		assertEquals(2, game.newHighScoreIndex);
		assertEquals(180, savedInt(record(), 15));
	}

	int[] kinds(int count)
	{
		int[] share = new int[count];
		for (int c = 0; c < game.cols; c++)
			for (int r = 0; r < game.rows; r++)
				share[game.pieceKind[game.grid[c][r]]]++;
		return share;
	}

	@Test
	public void fillBoardGivesEachKindButTheLastAnEqualShare() throws Exception
	{
		start(true);
		toMainMenu();
		newGame();
		// The first board has 16 cells split 8 and 8. After the three cheat codes the game is in
		// state 7 with 25 cells, and the last kind takes the leftover cell.
		assertArrayEquals(new int[] {8, 8}, kinds(2));
		cheat(110);
		cheat(110);
		cheat(110);
		assertEquals(7, game.state);
		assertArrayEquals(new int[] {8, 8, 9}, kinds(3));
	}

	@Test
	public void aSpriteReadsItsDescriptorAndALinkedFrameDrawsItsTargetsImage() throws Exception
	{
		start(false);
		Sprite sprite = new Sprite("/res/linked", true);
		assertEquals(4, sprite.frameCount);
		assertEquals(12, sprite.originX);
		assertEquals(12, sprite.maxFrameWidth);
		Image image = Image.createImage(40, 20);
		Graphics g = image.getGraphics();
		GameScreen.currentGraphics = g;
		// Each frame's row must show its colour across the frame width, with a white pixel just
		// past its right edge.
		int[] colours = {0xFF0000, 0x00FF00, 0xFF0000, 0x0000FF};
		int[] pixel = new int[1];
		for (int frame = 0; frame < 4; frame++)
		{
			g.setClip(0, 0, 40, 20);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 40, 20);
			sprite.currentFrame = frame;
			sprite.draw(10, 10);
			int y = 10 + sprite.offsetY[frame];
			int right = 10 + sprite.offsetX[frame] + sprite.frameWidths[frame];
			for (int x = right - sprite.frameWidths[frame]; x <= right; x++)
			{
				image.getRGB(pixel, 0, 1, x, y, 1, 1);
				assertEquals("frame " + frame + " x " + x, x < right ? colours[frame] : 0xFFFFFF, pixel[0] & 0xFFFFFF);
			}
		}
	}

	@Test
	public void aRecordOfAnotherSizeIsIgnoredForANewGame() throws Exception
	{
		// A 28-byte record, one byte too long, is not loaded, and a fresh 27-byte record is
		// written with the default top score of 250.
		start(false, Arrays.copyOf(saved(1, 2, 2, 500, 900, 800, 700, 600, 500), 28));
		assertArrayEquals(new int[] {250, 200, 150, 100, 50}, game.highScores);
		assertEquals(27, record().length);
		assertEquals(250, savedInt(record(), 7));
	}
}
