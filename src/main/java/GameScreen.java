import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable
{
    MenuPanel menu;
    public boolean activated;

	Thread gameThread;

	static int lastKey = 0;
	static boolean keyDown = false;

	long lastTime = 0;
	long currentTime = 0;
	long elapsedMs = 0;
	int frameCount = 0;
   	static int screenHeight = 0;
	static int screenWidth  = 0;

	String[] strings;

    static Graphics currentGraphics;				// Reference to currently active Graphics object
    GameScreen2 game;


    /**
     * State of the random number generator.
     */
    int x = 123456789;
    /**
     * run() reseeds x from the clock when the loop starts, while y, z and w keep these values.
     */
    int y = 362436069;
    int z = 521288629;
    int w = 88675123;

    /**
     * Pseudo random number generator.
     * This is Marsaglia's XORshift.
     *
     * @param	modulo	return value [0...modulo-1]
     *
     * @return	random integer [0...modulo-1], 0 if modulo is 0
     */
    final int random(int modulo)
    {
		 int rv;
        if (0 == modulo)
        { return 0; }

        int t = x ^ (x << 11);
        x = y;
        y = z;
        z = w;
        // These are signed shifts, so w can go negative.
        w = w ^ (w >> 19) ^ (t ^ (t >> 8));
        // Java's % keeps the sign of w, so the result is negated: w = -7, modulo 5 gives -2 and
        // then 2.
        rv = w % modulo;

        if (rv < 0)
        {
            rv = -rv;
        }

       	return rv;	// return random int
	}

	GameScreen()
	{
		//turn full screen
		  setFullScreenMode(true);
		  // The size is read after switching to full screen and kept in static fields.
		  screenHeight = getHeight();
			screenWidth = getWidth();
			loadStrings();
			// This seeds the frame timer so the first frame's delta counts from construction.
			currentTime = System.currentTimeMillis();

		game = new GameScreen2(this);
		game.initResources();

		menu = new MenuPanel(this, game);
  }

    public final void keyPressed(int keyCode)
    {
        // keyReleased does nothing, so keyDown stays true until something else clears it, as
        // pauseApp does.
        keyDown = true;
        lastKey = mapKey(keyCode);
    }

     public final void keyReleased(int k)
     {}

    // taps in the bottom corners act as the soft keys
    public final void pointerPressed(int x, int y)
    {
		// The bounds are strict, so a tap exactly on x = 0 or on the 30-pixel edge is ignored.
		if (x > 0 && x < 30 && y > getHeight() - 30 && y < getHeight())
			keyPressed(-6);
		else if (x > getWidth() - 30 && x < getWidth() && y > getHeight() - 30 && y < getHeight())
			keyPressed(-7);
    }

    public final void pointerReleased(int x, int y)
    {
	}

	volatile boolean frameReady = false;
	volatile boolean paintDone = false;
    protected final void paint(Graphics g2)
    {
		// These two flags let the game loop wait until this paint has both started and finished.
		paintDone = false;
		frameReady = true;

        currentGraphics = g2;

		game.paint();
		if (game.cheatToggle)
		{
			currentGraphics.setClip(0,0,screenWidth,screenHeight);
			currentGraphics.setColor(0);
			currentGraphics.setFont(game.smallFont);
			// Tier 0 subtracts nothing; otherwise the threshold of tier powerTier-1 is subtracted.
			byte combo = (game.powerTier>0)?GameScreen2.POWER_THRESHOLDS[game.powerTier-1]:0;
			currentGraphics.drawString("t="+game.timeLeft+" bi="+(game.comboPoints-combo)+" S="+(game.world+1)+" L="+(game.level+1),0,0,0);
		}
		paintDone = true;
   }

	/**
     * Creates and starts the game thread.
	 *
     */
    public final void startThread()
    {
        gameThread = new Thread(this);
        gameThread.start();

    }

		/* Game loop*/
    public final void run()
        {
        long start = 0;
        long timeToSleep = 0;

		// Set seed for Marsaglia's XORshift
	    x = (int)System.currentTimeMillis();

        // stay, until stopped.
        while (!stopped)
        {
						start = System.currentTimeMillis();

            if (!paused)
            {
                // update frame timer
                updateFrameTimer();
                // run game engine
                game.update();
            }

            // process input
			game.handleKey();
            // do drawing
            repaint();

            // sleep if necessary
            try
                {
                // If paint is never called, the loop waits here and does not update.
                while(!frameReady)
                    Thread.sleep(10);
                while(!paintDone)
                    Thread.sleep(10);

                // Frames are paced to 80 ms: work taking 30 ms sleeps 50 ms, and work over 80 ms
                // does not sleep.
                timeToSleep = TARGET_FRAME_MS-(System.currentTimeMillis()-start);
                if (timeToSleep>0)
                	Thread.sleep(timeToSleep);
            	}
 						catch (InterruptedException e) {}
	    	  // The flag is reset only after the wait, so the next frame waits for a new paint.
	    	  frameReady = false;
        
         }

       // shut down
        game.sound.stopSound();

        // mark graphic as suitable for GC
        game.screen = null;
        menu.canvas = null;

        // mark other objects ditto
        game= null;
        menu = null;

        ThePooh.exitApp();
    }

	// set to end the game loop
	boolean stopped = false;
	boolean paused = false;

	/*Frame controller*/
	private static final int TARGET_FRAME_MS=80;
	private void updateFrameTimer()
            {
            // compute time between calls to this routine
            lastTime = currentTime;
            currentTime = System.currentTimeMillis();
            // Once more than 1000 ms have gathered, tick runs and the counters reset, so
            // blinking flips about once a second.
            elapsedMs += currentTime - lastTime;
            frameCount++;
            if (elapsedMs > 1000) {
                elapsedMs = 0;
                frameCount = 0;
                game.tick();
            }
    	}

	/*Load the strings from the files*/
	private void loadStrings()
	{
		InputStream data = null;
		try
		{
			data = this.getClass().getResourceAsStream(
			"res/strings.utt");
			// File layout: one count byte, then for each string a two-byte big-endian length and
			// that many UTF-8 bytes.
			int size = data.read( );
			//always reserve a string
			strings = new String[size+1];
			int count = 1;
			for (int loop = 0;loop < size; loop++)
			{
				int strlen = data.read();
				// For example, length bytes 0x01 0x02 give 258.
				int c = (strlen << 8);
				c |= (data.read());
				byte[] buffer = new byte[c];
				int j;
				int index = 0;
				do
				{
					j = data.read(buffer, index, buffer.length - index);
					index += j;
				}
				while (j != -1 && index < buffer.length);
				strings[count++] = new String(buffer, "UTF-8");
			}
		}
		catch (Exception ex)
		{
			// On failure strings keeps whatever was read before the error.
			System.out.println("Failed to load menus strings " + ex);
		}
		try
		{
			if (data != null)
				data.close();
		}
		catch (Exception ex) {}
	}

	// Splits text into lines that fit the given width
	static String[] wrapText(String line, Font f, int wrap)
	{
	  //filling up the lines
	  String lines[] = new String[100];

	  int numLines = 0;
	  int i = 0;
	  int j = 0;
	  char temp;
	  boolean delim = true;
	  int length = line.length();

	  while (i < length) {
	    // skip a leading '\n' and any spaces
	    if ( line.charAt(i) == '\n')
	      delim = false;
	    else
	      delim = true;

	    while (true) {
	      if (delim) {
		if (i < length && line.charAt(i) == ' ')
		  delim = false;
		else
		  break;
	      }
	      else {
		i++;
		delim = true;
	      }
	    }

	    // capture line
	    // line string = j to i.
	    j = i;
	    int lineBreak = 0;
	    // Character widths are summed until they reach wrap; a '\n' stops the line at once.
	    for (int lineWidth = 0; lineWidth < wrap && i < length; i++) {
	      temp = line.charAt(i);



	      if (temp == '\n') {
		        lineBreak=i;
		        break;
	      }
	      if (temp == ' ') {
		        lineBreak=i;
	      }

	      lineWidth += f.charWidth(temp);
	    }
	    // end the line at its last space or '\n', unless the text ran out
	    if (lineBreak - j > 0 && i != length)
	      i = lineBreak;

	    if (j == i)
	      lines[numLines++] = " ";
	    else
	      lines[numLines++] = (line.substring(j, i));
	  }


	  //add these lines into final lines array
	  String[] finalLines = new String[numLines];
	  for (int k=0;k<numLines;k++)
	      finalLines[k]=lines[k];
	  return finalLines;
	}

    // Save data to record store #1.
    private static boolean saveRecord(byte[] data)
    {
        RecordStore rs = null;
        boolean saved = true;
        try
        {
            rs = RecordStore.openRecordStore("winni",true);
            // Record 1 is overwritten when any record exists; otherwise it is added as the first
            // record.
            if (rs.getNumRecords() > 0)
                rs.setRecord(1,data,0,data.length);
            else
                rs.addRecord(data,0,data.length);
            rs.closeRecordStore();
         }
        catch(Exception e) { saved = false;}

        try
        {
            if (rs != null)
               rs.closeRecordStore();
        }
        catch(Exception e) {}

        return saved;
    }

    // Load saved data from record store #1.
    private static byte[] loadRecord()
    {
        //file structure
        //byte 1			- on/off sound
        //byte 2 			- player lives
        //byte 3			- player level
        //byte 4,5,6,7		- player totalScore
        //5 highscores, each hiscore is int - size 5x4=20 bytes
        //total size = 1+1+1+4+20 = 27 bytes
        byte[] record = new byte[27];
        int size = 0;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("winni",false);

        	// A missing store or record throws and returns null, and a size other than 27 also
        	// returns null. A record of size 0 yields a zeroed array.
        	size = rs.getRecordSize(1);
            if ( rs.getNumRecords() >= 1 && size > 0 )
            {
				if (size!=27)
					record = null;
				else
					record = rs.getRecord(1);
            }
        }
        catch(Exception e) {    record = null;}

        try
        {
            if (rs != null)
               rs.closeRecordStore();
        }
        catch(Exception e) { }
        return record;
    }

	// Save game state of stated items
	// 1 - sound
	// 2 - lives, level, score
    // 4 - highScores
    public final void saveState(byte which)
    {
		// This is a read-modify-write, so groups not selected in which keep their stored bytes.
		byte[] record = loadRecord();
		int idx;

	    if ( record == null )
       	   	record = new byte[27];

    	if ( (which&1) != 0 )
    	{
    	  	 record[0] = (byte)(soundOn?1:0);
		}

    	if ( (which&2) != 0 )
	    {
    		 int aScore = (int)game.totalScore;
			 record[1] = game.lives;
			 record[2] = game.level;
           	 // The score is stored little-endian: 1000 becomes E8 03 00 00.
           	 record[3] = (byte) (aScore & 0xFF);
			 record[4] = (byte) ((aScore >> 8) & 0xFF);
			 record[5] = (byte) ((aScore >> 16) & 0xFF);
             record[6] = (byte) ((aScore >> 24) & 0xFF);
        }

    	if ( (which&4) != 0 )
    	{
         	idx = 7;
            for (int i=0; i<5; ++i)
            {
           	 	record[idx++] = (byte) (game.highScores[i] & 0xFF);
				record[idx++] = (byte) ((game.highScores[i] >> 8) & 0xFF);
				record[idx++] = (byte) ((game.highScores[i] >> 16) & 0xFF);
                record[idx++] = (byte) ((game.highScores[i] >> 24) & 0xFF);
            }
        }
        saveRecord(record);

    }


	// Loads save state into game data items
    final boolean loadState(byte which)
    {
    	int idx;
		// Load saved data from record store

		byte[] record = loadRecord();

        if ( record==null )
        	return false;
		if ( (which&1) != 0 )
        	soundOn = (record[0]!=0);

    	if ( (which&2) != 0 )
        {
			game.lives = record[1];
            game.level = record[2];
           	// Masking with 0xFF stops sign extension of each byte before shifting.
           	int aScore = (record[3] & 0xFF)
					| ((record[4] & 0xFF) << 8)
					| ((record[5] & 0xFF) << 16)
					| ((record[6] & 0xFF) << 24);
            game.totalScore = aScore;
        }
    	if ( (which&4) != 0 )
        {
          	idx = 7;
            for (int i=0; i<5; ++i)
            {
            	// The idx++ operands are evaluated left to right, so bytes idx to idx+3 are read
            	// low to high, matching saveState.
            	game.highScores[i] = (record[idx++]& 0xFF)
					| ((record[idx++]  & 0xFF) << 8)
					| ((record[idx++]  & 0xFF) << 16)
					| ((record[idx++]  & 0xFF) << 24);
            }
        }
        return true;
    }

	// reset to the default state and save it
    final void newGame()
    {
		soundOn = soundDefault;
    	game.lives = 3;
        game.level = 0;
        game.totalScore = 0;
        for (int i=0; i<5; ++i)
        	game.highScores[i] = 50*(5-i);
        // The value 7 writes all three groups: sound, progress and high scores.
        saveState((byte)7);
    }

	String version = "";
	boolean soundDefault = false;
	boolean soundSupport = true;
	static boolean soundOn = false;

	public final void hideNotify()
    {
      ThePooh.instance.pauseApp();
    }

    public final void showNotify()
    {
    }

	// returns modified key value
	private int mapKey(int k)
	{
		int mapped = KeyMap.translate(k);
		// When translate returns -1, the key's game action is used; FIRE becomes KEY_STAR and any
		// other key keeps its raw code.
		if ( mapped == -1 )
		{
			mapped = k;

			switch(getGameAction(k))
			{
				case UP:
					return UP;
				case LEFT:
					return LEFT;
				case RIGHT:
					return RIGHT;
				case DOWN:
					return DOWN;
				case FIRE:
					return KEY_STAR;
			}
		}
		return  mapped;
	}
}
