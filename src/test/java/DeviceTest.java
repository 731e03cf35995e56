/*
 * Exercises device-level behaviour of the running MIDlet: losing and regaining the display,
 * pointer taps in the corners, the record store across a relaunch, and the sound queue. The tests
 * drive the game through MidletTest's start, press, taken and waitFor helpers. The three static
 * helpers read SoundPlayer's private fields by reflection, so the queue and the current player can
 * be checked without listening to audio.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class DeviceTest extends MidletTest
{
	@Test
	public void hidingTheCanvasPausesUntilSelectAndBottomCornerTapsAreSoftKeys() throws Exception
	{
		start(false);
		toMainMenu();
		newGame();
		// Showing the form hides the canvas, and the game must set paused by itself, which waitFor
		// polls for.
		midlet.display.setCurrent(midlet.mainForm);
		waitFor(() -> screen.paused);
		midlet.display.setCurrent(screen);
		waitFor(screen::isShown);
		int time = game.timeLeft;
		// Key code 56 is the 8 key; the 1.5 s sleep checks that it neither unpauses the game nor
		// lets the clock run.
		screen.keyPressed(56);
		Thread.sleep(1500);
		assertTrue(screen.paused);
		assertEquals("the clock stops", time, game.timeLeft);
		press(53);
		assertFalse(screen.paused);
		assertEquals(2, game.state);

		// A tap 10 pixels inside the bottom-right corner must act as the right soft key and open
		// the in-game menu; the tap at bottom-left then acts as the left soft key. Pointer events
		// bypass press, so taken waits for the frame.
		screen.pointerPressed(GameScreen.screenWidth - 10, GameScreen.screenHeight - 10);
		taken();
		assertEquals(3, game.state);
		assertEquals(2, screen.menu.menuType);
		screen.pointerPressed(10, GameScreen.screenHeight - 10);
		taken();
		assertEquals("Resume", 2, game.state);
	}

	@Test
	public void theRecordStoreKeepsSoundProgressAndHighScoresAcrossARestart() throws Exception
	{
		start(false, saved(0, 3, 0, 0, 900, 800, 700, 600, 500));
		toMainMenu();
		choose(3);
		choose(4);
		press(-7);
		newGame();
		cheat(220);
		long score = game.totalScore;
		// stop ends the MIDlet but keeps the record store, and soundOn is cleared by hand, so only
		// the stored sound byte can turn it back on after launch.
		stop();
		GameScreen.soundOn = false;
		launch(false);
		assertTrue(GameScreen.soundOn);
		assertEquals(1, game.level);
		assertEquals(3, game.lives);
		assertEquals(score, game.totalScore);
		assertArrayEquals(new int[] {900, 800, 700, 600, 500}, game.highScores);
		toMainMenu();
		// Bit 0 of a row's flags greys it; row 4 holds Continue, which the saved progress must
		// enable.
		assertEquals("Continue", 0, screen.menu.itemFlags[4] & 1);
	}

	static int queued(SoundPlayer sound) throws Exception
	{
		return (Integer) field(sound, "queuedSound");
	}

	/** The player that SoundPlayer last started. */
	static Player player(SoundPlayer sound) throws Exception
	{
		return ((Player[]) field(sound, "players"))[(Integer) field(sound, "playingSound")];
	}

	static Object field(SoundPlayer sound, String name) throws Exception
	{
		Field field = SoundPlayer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(sound);
	}

	@Test
	public void theQueueKeepsTheHigherPrioritySoundAndSoundOffQueuesNothing() throws Exception
	{
		start(false);
		toMainMenu();
		choose(3);
		choose(4);
		assertTrue(GameScreen.soundOn);
		midlet.display.setCurrent(midlet.mainForm);
		waitFor(() -> screen.paused);
		SoundPlayer sound = game.sound;
		// Queued while the canvas is hidden, so no frame plays the queue: 6 replaces 2, but a
		// later 0 leaves 6 in place.
		sound.queueSound(2);
		assertEquals(2, queued(sound));
		sound.queueSound(6);
		sound.queueSound(0);
		assertEquals(6, queued(sound));
		midlet.display.setCurrent(screen);
		waitFor(screen::isShown);
		press(53);
		waitFrames(2);
		assertEquals("a frame plays the queue, then the menu queues its music", 8, queued(sound));
		Player player = player(sound);
		assertEquals(Player.STARTED, player.getState());
		press(53);
		assertFalse(GameScreen.soundOn);
		assertEquals("sound off stops the player", Player.PREFETCHED, player.getState());
		int before = queued(sound);
		// With sound off, queueSound leaves the queued value as it was.
		sound.queueSound(6);
		assertEquals(before, queued(sound));
	}
}
