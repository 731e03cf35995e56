/*
 * Runs the game as a MIDlet behind an activation check. The constructor creates the activation
 * client, reads application properties into this class and the game canvas, and startApp shows a
 * form before choosing a screen by activation status. Status 0 shows a trial form with buy and
 * play commands; any other status goes straight to the game. Pressing buy sends an activation
 * request and starts a polling thread that swaps the form to an enter prompt once status 1
 * appears. enterGame shows the canvas and starts its loop only the first time, and the canvas
 * thread later ends the application through exitApp.
 */
import com.bpi.pa.client.PASClient;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class ThePooh extends MIDlet implements CommandListener, Runnable
{
	/**
	 * Opened by openWapPage; replaced by the WapURL property when that property is present.
	 */
	private String wapUrl = "http://wap.store.example/fuel/enduser/endUserWMLDir?categoryID=2207";
	/**
	 * Stays true only when the WapEnabled property is exactly "TRUE"; a missing or different value
	 * makes it false.
	 */
	public boolean wapEnabled = true;

	/**
	 * Static so the canvas can reach the MIDlet: GameScreen calls pauseApp through it on
	 * hideNotify and exitApp at the end of its loop.
	 */
	static ThePooh instance = null;

	/*Midlet specific data*/
	GameScreen gameScreen	= null;

	/*PAS SDK specific data*/
	public PASClient pasClient = null;

	/*UI data - Form mode*/
	Form mainForm = new Form("");
	Display display = null;

	/**
	 * commandAction tells commands apart by identity, so several can share the CANCEL type without
	 * clashing.
	 */
	Command playCommand = new Command("\u8a66\u73a9", Command.CANCEL, 1);
	Command buyCommand = new Command("\u8cfc\u8cb7", Command.OK, 1);
	Command cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
	Command aboutCommand = new Command("\u95dc\u65bc", Command.CANCEL, 1);
	Command enterCommand = new Command("\u9032\u5165\u904a\u6232", Command.CANCEL, 1);

	/*Screen texts and states*/
	private static String trialText = "\u591a\u8b1d\u4f7f\u7528 Winnie the Pooh's Hunny Trouble \u4e4b\u8a66\u7528\u7248\u3002\u8a66\u7528\u7248\u53ea\u80fd\u4f5c\u6709\u9650\u5ea6\u8a66\u73a9\u3002\u5982\u6b32\u9ad4\u9a57\u904a\u6232\u4e4b\u5b8c\u5168\u7248\u672c\uff0c\u8acb\u6309 \"\u8cfc\u8cb7\" \u4e26\u6309\u6307\u793a\u9032\u884c\u8cfc\u8cb7\u3002";
	private static String fullVersionText = "\u5b8c\u5168\u7248\u5df2\u6210\u529f\u555f\u52d5! \u591a\u8b1d\u8cfc\u8cb7\u3002\n\u6ce8\u610f :\n\u7522\u54c1\u4e4b\u5168\u90e8\u5167\u5bb9\u53ca\u529f\u80fd\u662f\u7531\u5404\u7368\u7acb\u4f9b\u61c9\u5546\u81ea\u884c\u63d0\u4f9b\u3002 \u7121\u8ad6\u5728\u4efb\u4f55\u60c5\u6cc1\u4e0b\uff0c\u5c0d\u65bc\u6709\u95dc\u7522\u54c1\u4f7f\u7528\u7684\u5167\u5bb9\u53ca\u529f\u80fd\uff0c\u53ca\u529f\u80fd\u4e2d\u7684\u932f\u8aa4\u6216\u907a\u6f0f\u800c\u5c0e\u81f4\u7684\u4efb\u4f55\u76f8\u61c9\u3001\u76f4\u63a5\u3001\u9593\u63a5\u6216\u6700\u7d42\u7684\u640d\u5931\u6216\u4e0d\u4fbf\u5747\u7531\u4f9b\u61c9\u5546\u7368\u81ea\u627f\u64d4\u3002";
	private static String activatedText = "\u5b8c\u5168\u7248\u5df2\u6210\u529f\u555f\u52d5!";
	/**
	 * Set by enterGame so the canvas thread is started at most once.
	 */
	private boolean gameShown 			= false;

	/**
	 * Guards activationThread.start, because starting a Thread a second time throws
	 * IllegalThreadStateException.
	 */
	private boolean threadStarted  = false;
	private static Thread activationThread = null;

	public ThePooh()
	{
		pasClient = new PASClient();
		System.out.println("-- PASClient inited");

		this.wapEnabled = "TRUE".equals(getAppProperty("WapEnabled"));

		final String tmp = getAppProperty("WapURL");
		if (tmp != null)
		{
			this.wapUrl = tmp;
		}

		//initializing the game screen
		gameScreen = new GameScreen();
		gameScreen.version = getAppProperty("MIDlet-Version");

		String tmp2;
		if ( (tmp2 = getAppProperty("Default-Sound")) != null )
			 gameScreen.soundDefault =  (tmp2.compareTo("ON") == 0);
		if ( (tmp2 = getAppProperty("Sound-Support")) != null )
			 gameScreen.soundSupport =  (tmp2.compareTo("ON") == 0);

		// Set before any status is known; checkActivation overwrites it in startApp and enterGame.
		gameScreen.activated = true;

		instance = this;

		gameShown = false;
		display = Display.getDisplay(this);
		//no activation from the beginning
		threadStarted = false;
	}

	/**
	 * Main entry point of the application.
	 */
	public void startApp ()
	{
		instance = this;
		mainForm.append("");

		display = Display.getDisplay(this);
		display.setCurrent(mainForm);
		System.out.println("-- setCurrent(mainScreen)");

		try
		{
			// A failed initialisation is only printed, and startup still goes on to query the
			// activation status.
			pasClient.initPASClient(this);
		}
		catch (Exception pe)
		{
			pe.printStackTrace();
		}

		System.out.println("-- initPASClient completed");

		// Created on each start but not run until the buy command.
		activationThread = new Thread(this);

		//first time check
		checkActivation();

		startGame();
	}

	/**
	 * Called when the application is paused.
	 */
	public void pauseApp ()
	{
		GameScreen.keyDown = false;
		// State 0 is left unpaused, so only other states are frozen when the app loses focus.
		if ( gameScreen.game.state != 0 )
			gameScreen.paused = true;
		gameScreen.game.sound.stopSound();
	}

	/**
	 * Called before the application is destroyed.
	 *
	 *@see MIDlet#destroyApp
	 */
	public void destroyApp(boolean unconditional)
	{
		pasClient.endPASClient();
		notifyDestroyed();
	}

	/**
	 * Terminates this MIDlet.
	 *
	 */
	public static void exitApp ()
	{
		if (instance != null)
		{
			// Clearing instance afterwards makes any later exitApp call do nothing.
			instance.destroyApp(false);
			instance.notifyDestroyed();
			instance = null;
		}
	}

	public final void openWapPage()
	{
		try
		{
			// Any failure from the platform request is swallowed, and the app then keeps running
			// instead of closing.
			this.platformRequest(wapUrl);
			notifyDestroyed();
		}
		catch (Exception ex)
		{}
	}

	public void commandAction(Command c, Displayable s)
	{
		if (c == buyCommand)
		{
			// The request is sent on every press, while the polling thread is started only on the
			// first.
			pasClient.activationRequest();
			if (!threadStarted)
			{
				activationThread.start();
				threadStarted = true;
			}
		}
		else if (c == playCommand)
		{
			enterGame();
		}
		else if (c == aboutCommand)
		{
			display.setCurrent(gameScreen);
		}
		else if (c == cancelCommand)
		{
			enterGame();
		}
		else if (c == enterCommand)
		{
			enterGame();
		}
	}

	public void run()
	{
		/* polling until the application is activated */
		System.out.println("start thread");
		int retValue;
		int timeOut = 0;

		while (true)
		{
			retValue = checkActivation();
			// Only status 1 ends the loop; status 0 or anything else sleeps 500 ms and polls
			// again, with no time limit.
			if (retValue == 2)
			{
				clearScreen();
				mainForm.deleteAll();
				mainForm.append(activatedText);
				mainForm.addCommand(enterCommand);

				mainForm.setCommandListener(this);

				return;
			}
			else
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/*Check the activation status,
	 * return 1 if the activation status is 0
	 * return 2 if the activation status is 1
	 * return 3 otherwise
	 * */
	public final int checkActivation()
	{
		// The status is read up to twice, so a value that changes between reads falls through to
		// return 3.
		if (pasClient.getActivationStatus() == 0)
		{
			gameScreen.activated = true;
			return 1;
		}
		else if (pasClient.getActivationStatus() == 1)
		{
			gameScreen.activated = false;
			return 2;
		}
		else
		{
			return 3;
		}
	}

	/*Show the Info screen*/
	public final void showFullVersionInfo()
	{
		// Status 0 shows the trial form in place of the full-version text.
		if (getActivationStatus() == 0)
		{
			showTrialScreen();
			return;
		}

		clearScreen();
		mainForm.addCommand(aboutCommand);
		mainForm.addCommand(cancelCommand);

		mainForm.setCommandListener(this);

		mainForm.append(fullVersionText);
		display.setCurrent(mainForm);
	}

	private void startGame()
	{
		//check the activation status
		if (getActivationStatus() == 0)
		{
			showTrialScreen();
			return;
		}
		else
		{
			enterGame();
		}
	}

	public final int getActivationStatus()
	{
		return pasClient.getActivationStatus();
	}

	private void showTrialScreen()
	{
		//show the trial screen
		clearScreen();

		mainForm.addCommand(buyCommand);
		mainForm.addCommand(playCommand);

		mainForm.setCommandListener(this);

		mainForm.append(trialText);
		display.setCurrent(mainForm);
	}

	/**
	 * Commands are removed before others are added, so switching forms does not pile up buy, play,
	 * about and cancel.
	 */
	private void clearScreen()
	{
		mainForm.deleteAll();
		mainForm.removeCommand(cancelCommand);
		mainForm.removeCommand(aboutCommand);
		mainForm.removeCommand(buyCommand);
		mainForm.removeCommand(playCommand);
	}

	private void enterGame()
	{
		// Refreshes the canvas's activated flag before it is shown.
		checkActivation();
		if (gameShown)
		{
			display.setCurrent(gameScreen);
			return;
		}
		else
		{
			// Marked before startThread, so a later call only switches the display back to the
			// canvas.
			gameShown = true;
			Display.getDisplay(this).setCurrent(gameScreen);
			gameScreen.startThread();
		}
	}
}
