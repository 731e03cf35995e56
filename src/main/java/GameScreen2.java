/*
 * Runs a grid puzzle game on a MIDP Canvas as a byte state machine: 0 splash, 1 stepwise loading,
 * 2 play, 3 menu, 5 results, 6/9/10 messages, 7 world intro, 8 tutorial. Each frame, update()
 * advances the current state, handleKey() acts on the pending key in GameScreen, and paint() draws
 * the screen for that state. A board move goes through clearChain, activateCell or selectCell,
 * which give pieces animation states; updateAnimations then plays them, moves slid pieces in the
 * grid at tick 14 and refills the holes through fillEmptyTiles. The board is held in parallel
 * arrays: grid maps a [col][row] cell to a piece slot, the piece* arrays describe each slot, and
 * cellState tracks each cell filling and draining until finishLevel sees all cells empty. The
 * arrays and the sound player that the other methods use are only created in initResources.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Game state is kept in package-private fields, many of them shared by several methods below, so a
 * change to a field's meaning or range has to be checked against every reader.
 */
public final class GameScreen2 {
	// === Core References ===
	GameScreen screen;              // main game screen controller
	SoundPlayer sound;              // sound player
	/**
	 * Rewritten on every drawSoftKeys call; it stays -1 when the last call drew no right label.
	 */
	int rightSoftKey = -1;          // string index of the right soft key label

	// === Game State Variables ===
	byte state;                     // current game state
	/**
	 * Written by openMenu just before it switches state to 3.
	 */
	byte previousState;             // state before the menu was opened
	/**
	 * Shared by several states: it counts splash updates (0-48), serves as the loading step index
	 * (0-7), and during play counts updates since the current board move started.
	 */
	int stateTimer;                 // frame counter of the current state
	/**
	 * Index into TUTORIAL_STEPS; loadTutorialStep treats -1 and TUTORIAL_STEPS.length as leaving
	 * the tutorial.
	 */
	int tutorialStep = 0;           // current tutorial step
	/**
	 * Set to the world index by showWorldIntro, so it selects intro images 0-3.
	 */
	int storyIndex = 0;             // story image shown on the intro screen
	/**
	 * Advanced on each tutorial paint and wrapped to 0 at handSprite.frameCount.
	 */
	byte handFrame = 0;             // tutorial hand animation frame
	/**
	 * Set once the target was hit and the board settled; after that, cursor moves are ignored and
	 * fire moves on to the next step.
	 */
	boolean tutorialStepComplete = false;
	/**
	 * Set when fire is pressed with the cursor on targetCol/targetRow.
	 */
	boolean tutorialTargetHit = false;
	/**
	 * Becomes true when every shown score row has counted up; only then does fire leave the
	 * results screen.
	 */
	boolean resultsCounted = false; // results screen finished counting up
	/**
	 * Set by waitForFrame(false); paint then draws only the loading box, and waitForFrame(true)
	 * clears the flag again.
	 */
	boolean showLoading = false;    // draw only the loading box
	/**
	 * While true, paint overlays the loading box on top of the current screen.
	 */
	boolean loadingAssets = false;  // world assets are being (re)loaded
	/**
	 * Starts with 100 empty slots, then is replaced by the array that wrapText returns.
	 */
	String[] textLines;             // wrapped text lines for display
	String messageTitle;            // title of the message screen
	/**
	 * Set by finishLevel outside quick games and cleared again when play continues.
	 */
	boolean levelCleared = false;
	/**
	 * 1 after a match or power-up, 2 after a miss, 3 for power-ups 9 and 12 (board shake), and 4
	 * after a level or tutorial step is set up; updateAnimations only runs while this is nonzero.
	 */
	byte boardPhase;                // 0 = idle, other values = board animating
	/**
	 * Restored by restoreState when the tutorial is left past either end.
	 */
	byte savedState;                // state saved while the tutorial runs
	int savedTimer;                 // timer saved while the tutorial runs

	/**
	 * Indexes TIME_LIMITS and BOARD_SIZES (12 entries); 12 passed to loadLevel means all levels
	 * are done.
	 */
	byte level = 0;                 // current level (3 levels per world)
	byte world = 0;                 // current world
	/**
	 * Decremented by tick() only in state 2; below zero with cells left, updateGame takes a life.
	 */
	int timeLeft = 0;               // countdown timer
	/**
	 * Cycles 0-4 and indexes CLOCK_SHAKE_FRAMES and CLOCK_SHAKE_OFFSETS.
	 */
	int clockShake = 0;             // clock shake step
	/**
	 * When idle it loops 0-5 as the cursor animation; during a move it runs from 6 up to 9, and at
	 * 9 the cursor changes cell.
	 */
	byte cursorFrame = 0;           // cursor animation / movement step
	/**
	 * 1 up, 2 down, 3 left, 4 right; set by moveCursor and cleared by updateCursor.
	 */
	byte cursorMove = 0;            // cursor movement direction (0 = none)
	/**
	 * Toggled 0/1 by tick() and used as the blink frame of power-ups.
	 */
	byte powerUpFrame = 0;          // power-up blink frame
	/**
	 * 1 after a match or power-up (frames up to 17), 2 after a miss (frames 18-28), 3 after the
	 * potty event (frames 29-35); 0 is idle.
	 */
	byte heroAnim;                  // hero animation type
	byte heroFrame;                 // hero animation frame
	/**
	 * 0 and 1 are chosen at random by pickSidekickMode; 2 is set by clearChain when more than two
	 * pieces matched.
	 */
	byte sidekickMode;              // sidekick animation mode
	byte sidekickFrame;             // sidekick animation frame
	/**
	 * Set to 1 when sidekick mode 2 ends; pottyFrame then runs 0-2 before it is cleared.
	 */
	byte pottyActive;
	byte pottyFrame;
	/**
	 * totalScore sums finished levels, levelScore holds the level in progress, and worldScore is
	 * reset by showWorldIntro.
	 */
	long totalScore = 0L;
	long levelScore = 0L;
	long worldScore = 0L;
	/**
	 * Drawn as lives - 1, so the HUD shows the spare lives.
	 */
	byte lives = 0;

	/**
	 * In levels both come from BOARD_SIZES and are equal; tutorial layouts can differ. All board
	 * arrays are indexed [col][row] and sized 7x7.
	 */
	int rows = 0;
	int cols = 0;
	int cellCount = 0;
	/**
	 * Top-left pixel of cell 0,0 before shakeX/shakeY are added.
	 */
	int boardX = 0;
	int boardY = 0;
	/**
	 * Random -1..1 while boardPhase is 3 and reset to 0 at update 14 of a move.
	 */
	int shakeX = 0;
	int shakeY = 0;
	/**
	 * Taken from KINDS_PER_WORLD, so 2 to 4; fillBoard and pickNewType use kinds 0..pieceTypes-1.
	 */
	int pieceTypes = 0;             // number of normal piece kinds in this world
	/**
	 * Filling and draining each take four updates counted in cellTimer; a level is won when every
	 * cell is back to 0.
	 */
	byte[][] cellState;             // 0 = empty, 1 = filling, 2 = draining, 3 = filled
	/**
	 * Runs 0-3 during filling or draining and indexes CELL_FILL or CELL_DRAIN in drawCells.
	 */
	byte[][] cellTimer;
	/**
	 * Pixel positions of each cell, written by layoutBoard.
	 */
	int[][] cellX;
	int[][] cellY;
	/**
	 * Each value is a slot in the piece* arrays, 0..cellCount-1.
	 */
	byte[][] grid;                  // piece index per cell, -1 = empty
	/**
	 * Taken from the world's cell sprite originY/originX and used as the cell size.
	 */
	int cellHeight = 0;
	int cellWidth = 0;
	/**
	 * Set from the 0x10 flag of TUTORIAL_CELLS; the hand pointer is drawn here.
	 */
	byte targetCol = 0;             // tutorial target cell
	byte targetRow = 0;
	/**
	 * Box used by drawText and drawRoundedBox; intro and message screens use the full screen,
	 * tutorial steps use part of it.
	 */
	int textBoxX = 0;
	int textBoxY = 0;
	int textBoxWidth = 0;
	int textBoxHeight = 0;
	/**
	 * Offset of the first text line inside the box.
	 */
	int textY = 0;
	/**
	 * Number of wrapped lines that do not fit; 0 or less means everything is shown and scrolling
	 * is off.
	 */
	int maxScroll = 0;
	int scroll = 0;
	int visibleLines = 0;

	byte cursorCol = 0;
	byte cursorRow = 0;
	/**
	 * Cell of the last move; collapsePieces scans outward from it and the end of anim 1 empties
	 * its cell.
	 */
	byte activeCol = 0;             // cell of the last move
	byte activeRow = 0;
	/**
	 * Rows are level score, combo bonus, time bonus, level total, world total and game total;
	 * column 1 counts up towards column 0 on the results screen.
	 */
	long[][] scoreRows = new long[6][2];   // [row][target, displayed]
	String[] scoreLabels = new String[6];
	/**
	 * 4 in a quick game (world and game totals hidden), otherwise 6.
	 */
	int scoreRowCount = 0;

	/**
	 * Index into ANIMATIONS; 19 marks a removed piece whose slot fillEmptyTiles may reuse.
	 */
	byte[] pieceAnim;               // animation state per piece
	byte[] pieceFrame;              // animation step per piece
	/**
	 * Bit 8 set marks a power-up, and kind - 8 selects its sprite in powerUpSprites.
	 */
	byte[] pieceKind;               // 0-3 normal, 8-12 power-ups
	/**
	 * 0 left, 1 right, 2 up, 3 down in screen terms, as the offsets in drawCells show.
	 */
	byte[] pieceDir;                // movement direction per piece
	byte[] pieceDist;               // movement distance in cells
	byte[][] pieceFrames;           // animation frame sequence per piece

	/**
	 * Grows by matched - 2 for each match of more than two pieces and is compared with
	 * POWER_THRESHOLDS to award power-ups.
	 */
	int comboPoints = 0;
	/**
	 * Copies of comboPoints and powerTier that the barrel and power icon draw; updated only when
	 * hero animation 3 ends.
	 */
	int shownComboPoints = 0;
	int shownPowerTier = 0;
	/**
	 * Index into POWER_THRESHOLDS; the next power-up awarded has kind powerTier + 8.
	 */
	byte powerTier = 0;
	boolean quickGame = false;
	/**
	 * Set by the try-again message so that reloading the same level skips the world intro.
	 */
	boolean retrying = false;

	/**
	 * A slot with popupAge 20 is free; the age counts up to 20 and the text rises one pixel per
	 * step.
	 */
	String[] popupText;             // floating score popups (5 slots)
	int[] popupX;
	int[] popupY;
	byte[] popupAge;

	int cheatIndex = -2;            // -2 = inactive, -1 = waiting for first digit
	/**
	 * Number of digits of the selected code matched so far.
	 */
	int cheatProgress;
	boolean cheatToggle = false;
	/**
	 * Three codes of three digits each, read as cheatCodes[code * 3 + position].
	 */
	int[] cheatCodes = {1, 1, 0, 2, 2, 0, 4, 4, 0};

	/**
	 * Five scores kept in descending order; newHighScoreIndex is the rank of the last inserted
	 * score, -1 if none.
	 */
	public int[] highScores;
	public int newHighScoreIndex = -1;

	Sprite cursorSprite;
	Sprite[] cellSprites;
	Sprite[][] pieceSprites;        // [kind][world]
	Sprite[] powerUpSprites;
	Sprite arrowSprite;
	Sprite clockSprite;
	Sprite timeSprite;
	Sprite heroSprite;
	Sprite[][] borderSprites;       // [corner/horiz/vert][world]
	Sprite[] sidekickSprites;
	Sprite pottySprite;
	Sprite powerIconSprite;
	Sprite frameSprite;
	/**
	 * Tile size of the box frame, taken from the frame sprite's originY/originX; text wrapping
	 * also subtracts it.
	 */
	int frameHeight = 0;
	int frameWidth = 0;
	Sprite handSprite;
	Image[] storyImages;            // 0-3 intro, 4-7 outro, 8 owl
	/**
	 * Slots 0-4 form the splash backdrop and title; slot 5 is dropped when the loading screen is
	 * left.
	 */
	Image[] splashImages;
	Image[][] backgrounds;          // [top/bottom/tile][world]
	Sprite barrelSprite;
	/**
	 * Only drawn in state 0 and released by endSplash.
	 */
	Image[] logoImages;
	Font largeFont;
	Font smallFont;
	/**
	 * Only filled in here by the load steps; the menu code is what reads them.
	 */
	Image[] menuImages;

	// === Animation Frame Sequences ===
	static final byte[] ANIM_IDLE = {0};
	/**
	 * Each array is a frame sequence, and its length sets how many updates a piece stays in a
	 * state, since updateAnimations moves a piece on when its frame index reaches the length.
	 */
	static final byte[] ANIM_POP = {5, 6, 7, 8};
	static final byte[] ANIM_WOBBLE = {59, 58, 59, 60};
	static final byte[] ANIM_BLINK = {10, 11};
	static final byte[] ANIM_POP_BLINK = {5, 6, 7, 8, 10, 11};
	static final byte[] SHIFT_LEFT = {37, 38, 39, 40, 41};
	static final byte[] SHIFT_RIGHT = {32, 33, 34, 35, 36};
	static final byte[] SHIFT_UP = {42, 43, 44, 45, 46};
	static final byte[] SHIFT_DOWN = {47, 48, 49, 50, 51};
	static final byte[] ANIM_APPEAR = {55, 56, 57, 5, 6, 7, 8, 9, 10, 11};
	static final byte[] ANIM_BLANK = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	static final byte[] FRAME_LEFT = {2};
	static final byte[] FRAME_RIGHT = {4};
	static final byte[] FRAME_UP = {3};
	static final byte[] FRAME_DOWN = {1};
	static final byte[] ANIM_VANISH = {52, 53, 54};
	static final byte[] EAT_LEFT = {17, 18, 19, 20, 21};
	static final byte[] EAT_RIGHT = {12, 13, 14, 15, 16};
	static final byte[] EAT_UP = {22, 23, 24, 25, 26};
	static final byte[] EAT_DOWN = {27, 28, 29, 30, 31};
	static final byte[] CELL_FILL = {0, 1, 2, 3};
	static final byte[] CELL_DRAIN = {3, 2, 1, 0};
	static final byte[] ANIM_SPARKLE = {0, 1, 2, 3, 4, 5, 6, 7, 8};
	static final byte[] ANIM_IDLE_LONG;
	static final byte[][] ANIMATIONS;     // frame sequence per animation state
	static final int[] KIND_TYPES;        // behaviour per [world * 3 + kind]
	static final int[] TIME_LIMITS;
	static final byte[] BOARD_SIZES;
	static final byte[] KINDS_PER_WORLD;
	static final byte[] POWER_THRESHOLDS;
	static final byte[] POWER_RESET;
	static final byte[] CLOCK_SHAKE_FRAMES;
	static final byte[] CLOCK_SHAKE_OFFSETS;
	static final int[][] TUTORIAL_STEPS;  // [layout, intro text, goal text]
	static final int[][] TUTORIAL_LAYOUTS; // [cols, rows, board flags, text flags]
	static final int[][] TUTORIAL_CELLS;

	static {
		// Four idle frames, so the states that use it wait four updates.
		ANIM_IDLE_LONG = new byte[]{ANIM_IDLE[0], ANIM_IDLE[0], ANIM_IDLE[0], ANIM_IDLE[0]};
		// Indexed by pieceAnim. For states 4, 5, 7 and 8, drawCells takes frames from direction
		// tables instead, so here only the lengths matter: 1, 5, 1 and 5. A matched piece goes 4 →
		// 5 → 17 and is then freed.
		ANIMATIONS = new byte[][]{ANIM_IDLE, ANIM_POP, ANIM_WOBBLE, ANIM_BLINK, FRAME_LEFT, SHIFT_LEFT, ANIM_BLANK,
				FRAME_LEFT, EAT_LEFT, ANIM_APPEAR, ANIM_IDLE_LONG, ANIM_APPEAR, ANIM_IDLE_LONG, FRAME_LEFT,
				ANIM_POP_BLINK, ANIM_IDLE_LONG, ANIM_POP_BLINK, ANIM_VANISH, ANIM_SPARKLE};
		// Indexed world * 3 + kind. Value 2 makes a filled cell drain when such a piece arrives on
		// it or is missed on it, and value 1 shrinks the travel distance in drawCells for anims 5
		// and 17.
		KIND_TYPES = new int[]{1, 1, 0, 0, 1, 2, 2, 0, 2, 2, 2, 0, 1, 1, 0, 2};
		// Starting timeLeft per level in tick() units; also the cap for the +30 power-up and the
		// full scale of the clock dial.
		TIME_LIMITS = new int[]{90, 90, 120, 120, 150, 150, 150, 180, 180, 210, 240, 240};
		// Board side per level; the maximum of 7 matches the 7x7 board arrays.
		BOARD_SIZES = new byte[]{4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 7, 7};
		// Normal piece kinds per world; world 0 has two sprites loaded, worlds 1 and 2 three,
		// world 3 four.
		KINDS_PER_WORLD = new byte[]{2, 3, 3, 4};
		// comboPoints needed to award the power-up of each tier; the barrel shows progress between
		// the previous threshold and the current one.
		POWER_THRESHOLDS = new byte[]{5, 10, 13, 13, 15};
		// Per world: once comboPoints reach this, the tier restarts at 0 and these points are
		// spent, so world 0 (5) only ever awards kind 8.
		POWER_RESET = new byte[]{5, 10, 13, 15};
		// Clock sprite frame and hand offset for each of the five shake steps.
		CLOCK_SHAKE_FRAMES = new byte[]{0, 1, 0, 2, 0};
		CLOCK_SHAKE_OFFSETS = new byte[]{0, -1, 0, 2, 0};
		// Layout -1 marks a text-only page; the other two numbers are indices into screen.strings.
		TUTORIAL_STEPS = new int[][]{{-1, 25, 0}, {0, 26, 27}, {1, 28, 29}, {2, 30, 31}, {3, 32, 33}, {-1, 34, 0},
				{4, 35, 36}, {-1, 37, 0}};
		// Board flags: 1 top, 4 right edge, 8 left edge. Text flags: 2 below the board, 4 to its
		// right, 8 to its left.
		TUTORIAL_LAYOUTS = new int[][]{{5, 1, 1, 2}, {5, 1, 1, 2}, {1, 4, 9, 4}, {3, 3, 1, 2}, {5, 1, 1, 2}};
		// Flags per cell in column-major order (col * rows + row): 1 cursor, 2 kind 0, 4 kind 1, 8
		// power-up kind 10, 0x10 target. For example, 21 = 16 + 4 + 1 puts a kind 1 piece, the
		// cursor and the target on the middle cell of layout 0.
		TUTORIAL_CELLS = new int[][]{{2, 2, 21, 2, 2}, {2, 4, 21, 4, 2}, {2, 21, 2, 2}, {4, 2, 2, 4, 21, 4, 2, 2, 4},
				{2, 4, 25, 2, 4}};
	}

	// Start a random level as a quick game
	public final void startQuickGame() {
		// While screen.activated is true, no quick game starts and menu page 1 is opened instead.
		if (screen.activated) {
			System.out.println("-- is Quick Game in try version");
			ThePooh.instance.showFullVersionInfo();
			openMenu((byte) 1);
			return;
		}
		// Picks any of the 12 levels. quickGame is set before loadLevel so that no world intro is
		// shown, and set again afterwards because loadLevel clears it at its end.
		int randomLevel = screen.random(12);
		quickGame = true;
		totalScore = 0L;
		levelScore = 0L;
		worldScore = 0L;
		loadLevel((byte) randomLevel);
		quickGame = true;
	}

	// Start a new game from level 0
	public final void startNewGame() {
		// Clearing retrying lets level 0 show its world intro. State 2 is set first, and loadLevel
		// may then replace it with 7 for the intro.
		retrying = false;
		state = 2;
		lives = 3;
		totalScore = 0L;
		loadLevel((byte) 0);
	}

	/**
	 * Deals a fresh board for level newLevel. Level n belongs to world n / 3: level 7 gives world
	 * 2, a 7x7 board from BOARD_SIZES and 180 time units. While screen.activated is true, levels 3
	 * and up are refused; 12 shows the game-won message instead.
	 */
	public final void loadLevel(byte newLevel) {
		if (screen.activated && newLevel >= 3) {
			System.out.println("-- level:" + newLevel);
			ThePooh.instance.showFullVersionInfo();
			this.level = 0;
			openMenu((byte) 1);
			return;
		}
		if (newLevel == 12) {
			showMessage((byte) 9);
			return;
		}
		// A world change first shows the loading box and blocks until it has been painted, because
		// loadLevelAssets is about to swap the images.
		if (newLevel / 3 != world) {
			waitForFrame(false);
		}
		// loadLevelAssets still needs world to be the old world so it can free that world's
		// images, so world is only updated after this call.
		loadLevelAssets(newLevel / 3);
		world = (byte) (newLevel / 3);
		sound.stopSound();
		cursorFrame = 0;
		cursorCol = 0;
		cursorRow = 0;
		cursorMove = 0;
		levelScore = 0L;
		this.level = newLevel;
		clockShake = 0;
		heroAnim = 0;
		heroFrame = 0;
		pickSidekickMode();
		rows = BOARD_SIZES[this.level];
		cols = BOARD_SIZES[this.level];
		cellCount = rows * cols;
		// Cell size comes from the sprite origin; boardX and boardY below depend on it.
		cellHeight = cellSprites[world].originY;
		cellWidth = cellSprites[world].originX;
		// Centres the board horizontally; for example, a screen 176 wide with 24-pixel cells and 5
		// columns gives (176 - 120) >> 1 = 28.
		boardX = GameScreen.screenWidth - cellWidth * cols >> 1;
		// Equal to the top image height plus half of the space left between the top and bottom
		// images, so the board sits centred between them.
		boardY = GameScreen.screenHeight + backgrounds[0][world].getHeight() - backgrounds[1][world].getHeight()
				- cellHeight * rows >> 1;
		// Must follow rows, cols and boardX/Y, because it computes every cell position from them.
		layoutBoard();
		pieceTypes = KINDS_PER_WORLD[world];
		timeLeft = TIME_LIMITS[newLevel];
		// Phase 4 makes updateGame run updateAnimations, so pieces play their appear animation and
		// cells start filling.
		boardPhase = 4;
		stateTimer = 0;
		// popupAge 20 frees all five popup slots.
		for (int slot = 0; slot < 5; slot++) {
			popupText[slot] = "";
			popupX[slot] = 0;
			popupY[slot] = 0;
			popupAge[slot] = 20;
		}
		// Needs the empty grid from layoutBoard and the pieceTypes set above.
		fillBoard();
		// the first level of each world starts with its story
		if (newLevel % 3 == 0 && !quickGame && !retrying) {
			showWorldIntro();
		}
		// Reset here, so the flag only lasts through this one load.
		quickGame = false;
	}

	// Position the cells on screen and clear all board and piece state
	private void layoutBoard() {
		// Read again because loadTutorialStep calls this method directly.
		cellHeight = cellSprites[world].originY;
		cellWidth = cellSprites[world].originX;
		byte index = 0;
		int x = boardX;
		int y = boardY;
		// Columns are the outer loop: x steps by cellWidth per column, and y restarts at boardY
		// for each column.
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				cellX[col][row] = x;
				cellY[col][row] = y;
				grid[col][row] = index++;
				y += cellHeight;
			}
			x += cellWidth;
			y = boardY;
		}
		comboPoints = 0;
		shownComboPoints = 0;
		powerTier = 0;
		shownPowerTier = 0;
		// Leaves every cell empty (-1) and unfilled for fillBoard.
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				grid[col][row] = -1;
				cellState[col][row] = 0;
				cellTimer[col][row] = 0;
			}
		}
		// Every piece slot starts in anim 11, which sets its cell to filling when the appear
		// sequence ends.
		for (int piece = 0; piece < cellCount; piece++) {
			pieceDist[piece] = 2;
			pieceDir[piece] = 0;
			pieceAnim[piece] = 11;
			pieceKind[piece] = 0;
			pieceFrame[piece] = 0;
			pieceFrames[piece] = ANIM_APPEAR;
		}
	}

	/**
	 * Switches to state 7 with the world's story text over the full screen, above story image
	 * world.
	 */
	public final void showWorldIntro() {
		sound.queueSound(9);
		state = 7;
		stateTimer = 0;
		worldScore = 0L;
		storyIndex = world;
		textBoxY = 0;
		textBoxHeight = GameScreen.screenHeight;
		textBoxX = 0;
		textBoxWidth = GameScreen.screenWidth;
		// Wraps to the screen width minus one frame tile.
		textLines = GameScreen.wrapText(screen.strings[39 + world], smallFont, textBoxWidth - frameWidth);
		scroll = 0;
		// The space is the screen height minus two text lines and the story image; for example,
		// 208 - 24 - 100 = 84 with a 12-pixel font gives 7 visible lines.
		int space = textBoxHeight - (smallFont.getHeight() << 1) - storyImages[storyIndex].getHeight();
		visibleLines = space / smallFont.getHeight();
		maxScroll = textLines.length - visibleLines;
		// If all lines fit, they are centred vertically in the space; otherwise text starts one
		// line down and maxScroll lines can be scrolled.
		if (maxScroll <= 0) {
			textY = space - smallFont.getHeight() * textLines.length >> 1;
			visibleLines = textLines.length;
			return;
		}
		textY = smallFont.getHeight();
	}

	// Show a message screen; 9 = game won, 6 = try again, 10 = game over
	public final void showMessage(byte newState) {
		// State 9 is the game-won screen, 6 try again, and 10 game over; only 10 adds the level
		// score to the totals.
		state = newState;
		stateTimer = 0;
		String title = "";
		String text = "";
		if (newState == 9) {
			title = screen.strings[73];
			text = screen.strings[74];
		} else if (newState == 6) {
			title = "";
			text = screen.strings[71];
			// Makes the next loadLevel of this level skip the world intro.
			retrying = true;
		} else if (newState == 10) {
			title = screen.strings[72];
			text = "";
			totalScore += levelScore;
			worldScore += levelScore;
		}
		textBoxY = 0;
		textBoxHeight = GameScreen.screenHeight;
		textBoxX = 0;
		textBoxWidth = GameScreen.screenWidth;
		textLines = GameScreen.wrapText(text, smallFont, textBoxWidth - frameWidth);
		messageTitle = title;
		scroll = 0;
		visibleLines = textLines.length;
		maxScroll = 0;
		textY = GameScreen.screenHeight >> 1;
		// Try again returns before the high score and save handling, so the run continues.
		if (newState == 6) {
			return;
		}
		// A quick game leaves the high scores alone and reloads save slot 2 at the end.
		if (!quickGame) {
			boolean qualifies = false;
			// Qualifies when totalScore is at least one of the five entries.
			for (int rank = 0; rank < 5; rank++) {
				if (totalScore >= highScores[rank]) {
					qualifies = true;
				}
			}
			if (qualifies) {
				int rank;
				// Finds the first rank whose entry is at most totalScore; qualifying guarantees
				// one exists. Only a strictly larger score is inserted. For example, with 250,
				// 200, 150, 100, 50 and a total of 180, rank is 2, 150 and 100 move down, 50 drops
				// out and 180 goes in at rank 2.
				for (rank = 0; rank < 5 && totalScore < highScores[rank]; rank++) {}
				if (totalScore > highScores[rank]) {
					for (int lower = 4; lower > rank; lower--) {
						highScores[lower] = highScores[lower - 1];
					}
					highScores[rank] = (int) totalScore;
					newHighScoreIndex = rank;
				}
				// Slot 4 is saved even when a tie inserted nothing.
				screen.saveState((byte) 4);
			}
			// Resets the run to level 0 with three lives and a zero score before saving slot 2,
			// the slot that finishLevel and life loss also write.
			level = 0;
			totalScore = 0L;
			lives = 3;
			screen.saveState((byte) 2);
			return;
		}
		screen.loadState((byte) 2);
	}

	// Called once per timer tick
	public final void tick() {
		// powerUpFrame blinks on every tick, but the countdown only runs during play.
		powerUpFrame = (byte) ((powerUpFrame + 1) % 2);
		if (state == 2) {
			timeLeft--;
		}
	}

	/**
	 * Moves the cursor in steps: moveCursor starts a move at frame 6, each update adds one, and at
	 * 9 the cell changes. In between, drawCells shifts the sprite by (cursorFrame - 6) / 3 of a
	 * cell, so frames 7 and 8 draw it one third and two thirds of the way.
	 */
	private void updateCursor() {
		if (cursorMove == 0) {
			cursorFrame = (byte) ((cursorFrame + 1) % 6);
			return;
		}
		cursorFrame++;
		if (cursorFrame != 9) {
			return;
		}
		switch (cursorMove) {
			case 1:
				cursorRow--;
				break;
			case 2:
				cursorRow++;
				break;
			case 3:
				cursorCol--;
				break;
			case 4:
				cursorCol++;
				break;
			default:
				break;
		}
		cursorMove = 0;
		cursorFrame = 0;
	}

	/**
	 * Only stores the screen and starts in splash state 0; all arrays and the sound player stay
	 * null until initResources runs.
	 */
	public GameScreen2(GameScreen screen) {
		this.screen = screen;
		state = 0;
		stateTimer = 0;
	}

	// Distribute the piece kinds over the board at random
	private void fillBoard() {
		// col and row start at 0,0, which layoutBoard left empty, so the first piece goes there.
		int col = 0;
		int row = 0;
		int piece = 0;
		// Kinds 0..pieceTypes-2 each get an equal share of the cells, and the last kind takes the
		// rest. With 25 cells and 3 kinds, pieces 0-7 are kind 0 and pieces 8-15 kind 1 (25 * 2 /
		// 3 = 16), and the 9 cells still empty go to kind 2 below.
		for (int kind = 0; kind < pieceTypes - 1; kind++) {
			for (; piece < cellCount * (kind + 1) / pieceTypes; piece++) {
				// Keeps drawing random cells until an empty one turns up.
				for (; grid[col][row] != -1; col = screen.random(cols), row = screen.random(rows)) {}
				grid[col][row] = (byte) piece;
				pieceKind[piece] = (byte) kind;
			}
		}
		// The last kind fills the remaining empty cells in scan order, so piece ends at cellCount.
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < rows; r++) {
				if (grid[c][r] == -1) {
					grid[c][r] = (byte) piece;
					pieceKind[piece] = (byte) (pieceTypes - 1);
					piece++;
				}
			}
		}
	}

	/**
	 * Restarts the piece at the first frame of animation anim; updateAnimations moves the piece on
	 * after as many updates as the sequence has frames.
	 */
	private void setAnim(byte anim, byte piece) {
		pieceAnim[piece] = anim;
		pieceFrame[piece] = 0;
		pieceFrames[piece] = ANIMATIONS[anim];
	}

	// True when the neighbours on both sides of the cell are of the same normal kind
	private boolean isMergeable(byte col, byte row) {
		// The centre's own kind is ignored: kinds A ? A on either line make it true, while a
		// power-up neighbour (bit 8) does not count. A cell on an edge lacks one neighbour on that
		// line and can only match along the other.
		boolean mergeable = false;
		if (col > 0 && col < cols - 1 && grid[col - 1][row] != -1 && grid[col + 1][row] != -1
				&& pieceKind[grid[col - 1][row]] == pieceKind[grid[col + 1][row]]
				&& (pieceKind[grid[col + 1][row]] & 8) == 0) {
			mergeable = true;
		}
		if (row > 0 && row < rows - 1 && grid[col][row - 1] != -1 && grid[col][row + 1] != -1
				&& pieceKind[grid[col][row - 1]] == pieceKind[grid[col][row + 1]]
				&& (pieceKind[grid[col][row + 1]] & 8) == 0) {
			mergeable = true;
		}
		return mergeable;
	}

	// A move that does not match anything
	private void selectCell(byte col, byte row) {
		// Called for a miss: no match and no power-up under the cursor.
		sound.queueSound(6);
		activeCol = col;
		activeRow = row;
		byte piece = grid[activeCol][activeRow];
		// On a filled cell under a kind of type 2, the cell starts draining and the piece plays 15
		// → 16; anim 16 then sets the cell filling again.
		if (cellState[col][row] == 3 && KIND_TYPES[world * 3 + pieceKind[piece]] == 2) {
			setAnim((byte) 15, piece);
			cellState[col][row] = 2;
			cellTimer[col][row] = 0;
		} else {
			setAnim((byte) 14, piece);
		}
		// Phase 2 lets updateAnimations end the move after 8 updates once settled, instead of 24.
		boardPhase = 2;
		stateTimer = 0;
		// The hero reaction is skipped in the tutorial (state 8).
		if (state != 8) {
			heroAnim = 2;
			heroFrame = 18;
		}
	}

	/**
	 * Fires the power-up at col,row. First its own cell is collected, then the kind decides the
	 * effect: 8 adds time, 9 pulls the rest of the row and column one cell inwards and clears the
	 * 3x3 block around the power-up, 10 clears the row, 11 the column, and 12 every piece of one
	 * random normal kind. Finally the power-up itself plays anim 18 and is freed.
	 */
	private void activateCell(byte col, byte row) {
		sound.queueSound(1);
		activeCol = col;
		activeRow = row;
		boardPhase = 1;
		stateTimer = 0;
		collectCell(col, row);
		if (state != 8) {
			heroFrame = 1;
			heroAnim = 1;
		}
		byte piece = grid[activeCol][activeRow];
		switch (pieceKind[piece]) {
			case 8:
				// Capped at the level's limit; for example, 70 of 90 left becomes 90, not 100.
				timeLeft += 30;
				if (timeLeft > TIME_LIMITS[level]) {
					timeLeft = TIME_LIMITS[level];
				}
				showPopup(col, row, screen.strings[63]);
				break;
			case 9:
				for (int c = 0; c < cols; c++) {
					byte other = grid[c][row];
					setAnim((byte) 6, other);
					pieceDist[other] = 1;
					// Pieces right of the power-up get dir 0 (left) and pieces left of it dir 1
					// (right), so with pieceDist 1 each moves one cell towards it after its anim 6
					// → 7 → 8 run.
					pieceDir[other] = c > col ? (byte) 0 : (byte) 1;
					boardPhase = 3;
				}
				for (int r = 0; r < rows; r++) {
					byte other = grid[col][r];
					setAnim((byte) 6, other);
					pieceDist[other] = 1;
					// Below the power-up the direction is 2 (up), above it 3 (down), again towards
					// the power-up.
					pieceDir[other] = r > row ? (byte) 2 : (byte) 3;
				}
				// The 3x3 block around the power-up is clipped at the board edge; each piece in it
				// vanishes (anim 17) and its cell is collected, which replaces the slide set above
				// for those cells.
				for (int dc = -1; dc < 2; dc++) {
					for (int dr = -1; dr < 2; dr++) {
						if (col + dc < cols && col + dc >= 0 && row + dr < rows && row + dr >= 0) {
							setAnim((byte) 17, grid[col + dc][row + dr]);
							collectCell(col + dc, row + dr);
						}
					}
				}
				break;
			case 10:
				for (int c = 0; c < cols; c++) {
					byte other = grid[c][row];
					setAnim((byte) 17, other);
					pieceDist[other] = 0;
					collectCell(c, row);
				}
				break;
			case 11:
				for (int r = 0; r < rows; r++) {
					byte other = grid[col][r];
					setAnim((byte) 17, other);
					pieceDist[other] = 0;
					collectCell(col, r);
				}
				break;
			case 12: {
				// A normal kind is drawn at random; every piece of it on the board vanishes where
				// it stands (pieceDist 0) and its cell is collected.
				byte targetKind = (byte) screen.random(pieceTypes);
				for (int c = 0; c < cols; c++) {
					for (int r = 0; r < rows; r++) {
						byte other = grid[c][r];
						if (pieceKind[other] == targetKind) {
							setAnim((byte) 17, other);
							pieceDist[other] = 0;
							collectCell(c, r);
						}
					}
				}
				boardPhase = 3;
				break;
			}
			default:
				break;
		}
		// Overrides whatever the loops above gave the power-up itself; anim 18 ends by freeing its
		// slot.
		setAnim((byte) 18, grid[activeCol][activeRow]);
	}

	// Drain a filled cell and score it
	private void collectCell(int col, int row) {
		// Only a filled cell (3) scores: 50 + 5 * world, for example 65 at world index 3. Empty,
		// filling or draining cells are left alone, so a cell scores once per fill.
		if (cellState[col][row] == 3) {
			cellState[col][row] = 2;
			cellTimer[col][row] = 0;
			levelScore += 50 + world * 5;
		}
	}

	/**
	 * Resolves a match at col,row. The centre piece pops and stays. On each side, the run of the
	 * matching kind slides into the centre and vanishes (anim 4 → 5 → 17). Pieces beyond a run are
	 * pushed in by the run's length (anim 6 → 7 → 8) and moved in the grid by collapsePieces at
	 * update 14.
	 */
	private void clearChain(byte col, byte row) {
		int stopDistance = 0;
		int matched = 0;
		boardPhase = 1;
		stateTimer = 0;
		activeCol = col;
		activeRow = row;
		setAnim((byte) 1, grid[col][row]);
		collectCell(col, row);
		// Puts every piece back on frame 0 so all animations started here line up with stateTimer
		// 0. A pushed piece is then in state 6 for updates 1-10, 7 at 11 and 8 from 12, so it is
		// still in 8 at update 14.
		for (int piece = 0; piece < cellCount; piece++) {
			pieceFrame[piece] = 0;
		}
		// Unlike isMergeable, this checks no -1 neighbours; it relies on the grid being full when
		// the board is idle.
		if (col > 0 && col < cols - 1 && pieceKind[grid[col - 1][row]] == pieceKind[grid[col + 1][row]]
				&& (pieceKind[grid[col - 1][row]] & 8) == 0) {
			byte matchKind = pieceKind[grid[col - 1][row]];
			boolean inRun = true;
			// Walks left until the edge or a power-up. Pieces of matchKind form the run, and each
			// travels its own dist; the first other kind ends the run, and it and everything
			// beyond travel stopDistance, the run length. For example, with kinds B A A X A and
			// the centre at column 3, the two A pieces slide in and B moves from column 0 to 2.
			for (int dist = 1; col - dist >= 0; dist++) {
				byte piece = grid[col - dist][row];
				if ((pieceKind[piece] & 8) != 0) {
					break;
				}
				if (inRun && pieceKind[piece] != matchKind) {
					inRun = false;
					stopDistance = dist - 1;
				}
				if (inRun) {
					matched++;
				}
				setAnim(inRun ? (byte) 4 : (byte) 6, piece);
				pieceDist[piece] = (byte) (inRun ? dist : stopDistance);
				pieceDir[piece] = 1;
			}
			inRun = true;
			for (int dist = 1; col + dist < cols; dist++) {
				byte piece = grid[col + dist][row];
				if ((pieceKind[piece] & 8) != 0) {
					break;
				}
				if (inRun && pieceKind[piece] != matchKind) {
					inRun = false;
					stopDistance = dist - 1;
				}
				if (inRun) {
					matched++;
				}
				setAnim(inRun ? (byte) 4 : (byte) 6, piece);
				pieceDist[piece] = (byte) (inRun ? dist : stopDistance);
				pieceDir[piece] = 0;
			}
		}
		if (row > 0 && row < rows - 1 && pieceKind[grid[col][row - 1]] == pieceKind[grid[col][row + 1]]
				&& (pieceKind[grid[col][row - 1]] & 8) == 0) {
			byte matchKind = pieceKind[grid[col][row - 1]];
			boolean inRun = true;
			for (int dist = 1; row - dist >= 0; dist++) {
				byte piece = grid[col][row - dist];
				if ((pieceKind[piece] & 8) != 0) {
					break;
				}
				if (inRun && pieceKind[piece] != matchKind) {
					inRun = false;
					stopDistance = dist - 1;
				}
				if (inRun) {
					matched++;
				}
				setAnim(inRun ? (byte) 4 : (byte) 6, piece);
				pieceDist[piece] = (byte) (inRun ? dist : stopDistance);
				pieceDir[piece] = 3;
			}
			inRun = true;
			for (int dist = 1; row + dist < rows; dist++) {
				byte piece = grid[col][row + dist];
				if ((pieceKind[piece] & 8) != 0) {
					break;
				}
				if (inRun && pieceKind[piece] != matchKind) {
					inRun = false;
					stopDistance = dist - 1;
				}
				if (inRun) {
					matched++;
				}
				setAnim(inRun ? (byte) 4 : (byte) 6, piece);
				pieceDist[piece] = (byte) (inRun ? dist : stopDistance);
				pieceDir[piece] = 2;
			}
		}
		// Outside the tutorial, each matched piece scores 5 + 5 * world at once; the fill points
		// of their cells come later, when anim 4 ends and collectCell runs.
		if (state != 8) {
			heroFrame = 1;
			heroAnim = 1;
			// The popup shows the immediate points plus 50 + 5 * world for every run piece on a
			// filled cell and for the centre if it just started draining. For example, in world 0
			// three matched pieces with one on a filled cell show 15 + 50 = 65.
			levelScore += (5 + world * 5) * matched;
			int bonus = 0;
			for (int c = 0; c < cols; c++) {
				for (int r = 0; r < rows; r++) {
					byte piece;
					if ((piece = grid[c][r]) != -1 && pieceAnim[piece] == 4 && cellState[c][r] == 3) {
						bonus += 50 + world * 5;
					}
				}
			}
			if (cellState[col][row] == 2) {
				bonus += 50 + world * 5;
			}
			showPopup(col, row, "" + ((5 + world * 5) * matched + bonus));
			// Each piece beyond two feeds comboPoints (4 matched adds 2) and starts sidekick mode
			// 2, which later triggers the potty event.
			if (matched > 2) {
				comboPoints += matched - 2;
				heroFrame = 0;
				heroAnim = 0;
				sidekickMode = 2;
				sidekickFrame = 1;
				sound.queueSound(5);
			} else {
				sound.queueSound(4);
			}
			return;
		}
		sound.queueSound(4);
	}

	/**
	 * Uses the first slot whose age is not 0, meaning one not started in this same update, so a
	 * popup still rising may be replaced. The text is centred on the cell, then clamped to 5
	 * pixels from either screen edge.
	 */
	private void showPopup(int col, int row, String text) {
		int slot = -1;
		while (popupAge[++slot] == 0) {}
		popupText[slot] = text;
		popupX[slot] = cellX[col][row] + (cellWidth - largeFont.stringWidth(text) >> 1);
		if (popupX[slot] < 5) {
			popupX[slot] = 5;
		}
		if (popupX[slot] + largeFont.stringWidth(text) > GameScreen.screenWidth - 5) {
			popupX[slot] = GameScreen.screenWidth - 5 - largeFont.stringWidth(text);
		}
		popupY[slot] = cellY[col][row];
		popupAge[slot] = 0;
	}

	// Advance cell and piece animations and move pieces to their next state
	private void updateAnimations() {
		// stateTimer counts updates since the move began; it drives both the end-of-move test and
		// the grid update at 14.
		stateTimer++;
		boolean settled = true;
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				// A cell fills or drains over four updates, then becomes filled (3) or empty (0).
				if (cellState[col][row] == 1) {
					cellTimer[col][row]++;
					if (cellTimer[col][row] == 4) {
						cellState[col][row] = 3;
						cellTimer[col][row] = 0;
					}
				}
				if (cellState[col][row] == 2) {
					cellTimer[col][row]++;
					if (cellTimer[col][row] == 4) {
						cellState[col][row] = 0;
						cellTimer[col][row] = 0;
					}
				}
				byte piece;
				// When a piece's sequence ends, the chains are: 1 → 2 → 3 → 0 for the match
				// centre, which also empties the active cell; 4 → 5 (cell collected) → 17; 6 → 7 →
				// 8, where 8 waits for collapsePieces; 9 → 0; 10 → 11 → 12 → 0 and 15 → 16 → 12 →
				// 0, where 11 and 16 set the cell filling; 17 and 18 free the slot.
				if ((piece = grid[col][row]) != -1) {
					pieceFrame[piece]++;
					if (pieceFrame[piece] == pieceFrames[piece].length) {
						pieceFrame[piece] = 0;
						switch (pieceAnim[piece]) {
							case 1:
								setAnim((byte) 2, piece);
								cellState[activeCol][activeRow] = 0;
								break;
							case 2:
								setAnim((byte) 3, piece);
								break;
							case 3:
								setAnim((byte) 0, piece);
								break;
							case 4:
								setAnim((byte) 5, piece);
								collectCell(col, row);
								break;
							case 5:
								setAnim((byte) 17, piece);
								break;
							case 6:
								setAnim((byte) 7, piece);
								break;
							case 7:
								setAnim((byte) 8, piece);
								break;
							case 9:
								setAnim((byte) 0, piece);
								break;
							case 10:
								setAnim((byte) 11, piece);
								break;
							case 11:
								cellState[col][row] = 1;
								cellTimer[col][row] = 0;
								setAnim((byte) 12, piece);
								break;
							case 12:
								setAnim((byte) 0, piece);
								break;
							case 13:
								setAnim((byte) 0, piece);
								break;
							case 14:
								setAnim((byte) 0, piece);
								break;
							case 15:
								setAnim((byte) 16, piece);
								break;
							case 16:
								cellState[col][row] = 1;
								cellTimer[col][row] = 0;
								setAnim((byte) 12, piece);
								break;
							case 17:
							case 18:
								pieceAnim[piece] = 19;
								grid[col][row] = -1;
								break;
							default:
								break;
						}
					}
					// Any piece not back in idle anim 0 keeps the move from ending.
					if (pieceAnim[piece] != 0) {
						settled = false;
					}
				}
			}
		}
		// A miss (phase 2) ends after more than 8 updates, any other move after more than 24, and
		// in both cases only once every piece is idle. A board with every cell empty then finishes
		// the level outside the tutorial.
		if (boardPhase == 2 && stateTimer > 8 && settled || stateTimer > 24 && settled) {
			boardPhase = 0;
			stateTimer = 0;
			if (state != 8 && isBoardClear()) {
				finishLevel();
			}
		}
		// By update 14 the run pieces of a match have been freed (at update 9) and the pushed ones
		// are in anim 8, so the slid pieces can take their new cells and the holes left over get
		// new pieces.
		if (stateTimer == 14) {
			collapsePieces();
			fillEmptyTiles();
			shakeX = 0;
			shakeY = 0;
		}
		// Runs at most once per move: this method only runs while boardPhase is nonzero, and this
		// branch fires in the call that just set it to 0. It swaps in the step's goal text.
		if (state == 8 && tutorialTargetHit && boardPhase == 0) {
			tutorialStepComplete = true;
			textLines = GameScreen.wrapText(screen.strings[TUTORIAL_STEPS[tutorialStep][2]], smallFont,
					textBoxWidth - (frameWidth >> 2));
			layoutText();
		}
	}

	/**
	 * Lays out textLines in the current text box with one line of margin above and below. If all
	 * lines fit, they are centred; otherwise text starts one line down. For example, a 120-pixel
	 * box and a 12-pixel font give 96 pixels, 8 visible lines, and with 10 lines maxScroll is 2.
	 */
	private void layoutText() {
		scroll = 0;
		int space = textBoxHeight - (smallFont.getHeight() << 1);
		visibleLines = space / smallFont.getHeight();
		maxScroll = textLines.length - visibleLines;
		if (maxScroll <= 0) {
			textY = space - smallFont.getHeight() * textLines.length >> 1;
			visibleLines = textLines.length;
			return;
		}
		textY = smallFont.getHeight();
	}

	// Move the pushed-away pieces to the cells they slid into
	private void collapsePieces() {
		// Scans the four arms from the active cell nearest first. A left piece at col - dist with
		// pieceDist d moves to col - dist + d, and the other arms move the mirrored way; the B
		// from clearChain's example goes from column 0 to 2. The source cell becomes -1 for
		// fillEmptyTiles.
		byte col = activeCol;
		byte row = activeRow;
		for (int dist = 1; col - dist >= 0; dist++) {
			byte piece;
			if ((piece = grid[col - dist][row]) != -1 && pieceAnim[piece] == 8) {
				grid[col - dist + pieceDist[piece]][row] = piece;
				setAnim((byte) 13, piece);
				grid[col - dist][row] = -1;
			}
		}
		for (int dist = 1; col + dist < cols; dist++) {
			byte piece;
			if ((piece = grid[col + dist][row]) != -1 && pieceAnim[piece] == 8) {
				grid[col + dist - pieceDist[piece]][row] = piece;
				setAnim((byte) 13, piece);
				grid[col + dist][row] = -1;
			}
		}
		for (int dist = 1; row - dist >= 0; dist++) {
			byte piece;
			if ((piece = grid[col][row - dist]) != -1 && pieceAnim[piece] == 8) {
				grid[col][row - dist + pieceDist[piece]] = piece;
				setAnim((byte) 13, piece);
				grid[col][row - dist] = -1;
			}
		}
		for (int dist = 1; row + dist < rows; dist++) {
			byte piece;
			if ((piece = grid[col][row + dist]) != -1 && pieceAnim[piece] == 8) {
				grid[col][row + dist - pieceDist[piece]] = piece;
				setAnim((byte) 13, piece);
				grid[col][row + dist] = -1;
			}
		}
	}

	// All cells drained: compute the bonuses and show the results screen
	private void finishLevel() {
		// Only a normal game marks the level as cleared; retrying is dropped so the next level
		// shows its intro.
		if (!quickGame) {
			levelCleared = true;
		}
		retrying = false;
		sound.stopSound();
		sound.queueSound(7);
		scoreLabels[0] = screen.strings[65];
		scoreLabels[1] = screen.strings[66];
		scoreLabels[2] = screen.strings[67];
		scoreLabels[3] = screen.strings[68];
		scoreLabels[4] = screen.strings[69];
		scoreLabels[5] = screen.strings[70];
		// A quick game hides the world and game totals.
		scoreRowCount = quickGame ? 4 : 6;
		// Incremented before the save, so continuing loads the next level; after level 11 this
		// gives 12, which makes loadLevel show the game-won message.
		level++;
		// For example, 40 units left in world 1 give 40 * 20 = 800.
		int timeBonus = timeLeft * (15 + world * 5);
		int powerUps = 0;
		// Counts only the points above the last threshold passed; for example, tier 1 with 8
		// points gives 8 - 5 = 3.
		int combo = powerTier > 0 ? comboPoints - POWER_THRESHOLDS[powerTier - 1] : comboPoints;
		// Checks every slot's pieceKind without looking at pieceAnim, so a power-up's slot counts
		// until fillEmptyTiles gives it another kind.
		for (int piece = 0; piece < cellCount; piece++) {
			if ((pieceKind[piece] & 8) != 0) {
				powerUps++;
			}
		}
		// For example, combo 3 and one power-up in world 0 give (3 + 3) * 20 = 120.
		int comboBonus = (combo + 3 * powerUps) * (20 + world * 5);
		totalScore += levelScore + timeBonus + comboBonus;
		worldScore += levelScore + timeBonus + comboBonus;
		scoreRows[0][0] = levelScore;
		scoreRows[1][0] = comboBonus;
		scoreRows[2][0] = timeBonus;
		scoreRows[3][0] = levelScore + timeBonus + comboBonus;
		scoreRows[4][0] = worldScore;
		scoreRows[5][0] = totalScore;
		// The shown values restart at 0 so update() can count each row up.
		for (int row = 0; row < 6; row++) {
			scoreRows[row][1] = 0L;
		}
		state = 5;
		resultsCounted = false;
		// Saved after level++ so a resumed game starts at the next level.
		if (!quickGame) {
			screen.saveState((byte) 2);
		}
	}

	// Put new pieces into the empty cells, one of them possibly a power-up
	private void fillEmptyTiles() {
		// piece steps through slots whose anim is 19 (freed), so each hole gets a freed slot.
		byte piece = -1;
		// Counted before any hole is filled and used for every hole in this pass.
		byte matches = countMergeable();
		byte empty = 0;
		for (byte col = 0; col < cols; col++) {
			for (byte row = 0; row < rows; row++) {
				if (grid[col][row] == -1) {
					empty++;
				}
			}
		}
		// empty counts down as holes are filled, and the hole where it equals chosen is the one
		// that may receive a power-up.
		int chosen = screen.random(empty);
		while (piece < cellCount - 1 && pieceAnim[++piece] != 19) {}
		for (byte col = 0; col < cols; col++) {
			for (byte row = 0; row < rows; row++) {
				if (grid[col][row] == -1) {
					// Only outside the tutorial, and only once comboPoints have reached the
					// current tier's threshold.
					if (state != 8 && comboPoints >= POWER_THRESHOLDS[powerTier] && empty == chosen) {
						// Tier 2 (kind 10, clears a row) may become tier 3 (kind 11, clears a
						// column) at random. A tier landing on 3 after the increment is bumped to
						// 4, so either way the next power-up is kind 12.
						if (powerTier + 8 == 10) {
							powerTier += screen.random(2);
						}
						sound.queueSound(0);
						pieceKind[piece] = (byte) (powerTier + 8);
						powerTier++;
						if (powerTier + 8 == 11) {
							powerTier++;
						}
						// In world 1, for example, 5 points award kind 8 and 10 points kind 9,
						// then the 10 points are spent and the tier restarts at 0.
						if (comboPoints >= POWER_RESET[world]) {
							powerTier = 0;
							comboPoints -= POWER_RESET[world];
						}
					} else {
						// With at most two mergeable cells the new kind is picked to create a
						// match, otherwise to avoid one.
						pieceKind[piece] = pickNewType(col, row, matches <= 2);
					}
					grid[col][row] = piece;
					// A type-2 kind landing on a filled cell drains it; the new piece is hidden
					// (anim 10 is not drawn) until it appears and refills the cell. Power-ups are
					// excluded because their kind would index past their world's KIND_TYPES
					// entries.
					if (cellState[col][row] == 3 && (pieceKind[piece] & 8) == 0
							&& KIND_TYPES[world * 3 + pieceKind[piece]] == 2) {
						setAnim((byte) 10, piece);
						cellState[col][row] = 2;
						cellTimer[col][row] = 0;
					} else {
						setAnim((byte) 9, piece);
					}
					// Moves piece on to the next freed slot for the next hole.
					while (piece < cellCount - 1 && pieceAnim[++piece] != 19) {}
					empty--;
				}
			}
		}
	}

	// Pick a kind that does (or does not) make a match possible at this cell
	private byte pickNewType(byte col, byte row, boolean wantMatch) {
		// Starts from a random kind and tries each kind once. A piece of the same kind two cells
		// away means the cell in between would get matching neighbours. If no kind gives the
		// wanted result, the loop wraps back to the start kind: with 3 kinds starting at 1 it
		// tries 1, 2, 0 and returns 1.
		boolean matches = false;
		byte kind = (byte) screen.random(pieceTypes);
		for (int attempt = 0; attempt < pieceTypes; attempt++) {
			if (col > 1 && grid[col - 2][row] != -1 && pieceKind[grid[col - 2][row]] == kind) {
				matches = true;
			}
			if (col < cols - 2 && grid[col + 2][row] != -1 && pieceKind[grid[col + 2][row]] == kind) {
				matches = true;
			}
			if (row > 1 && grid[col][row - 2] != -1 && pieceKind[grid[col][row - 2]] == kind) {
				matches = true;
			}
			if (row < rows - 2 && grid[col][row + 2] != -1 && pieceKind[grid[col][row + 2]] == kind) {
				matches = true;
			}
			if (matches == wantMatch) {
				break;
			}
			kind = (byte) ((kind + 1) % pieceTypes);
			matches = false;
		}
		return kind;
	}

	/**
	 * Counts the cells where isMergeable holds, meaning cells where fire would clear a match right
	 * now.
	 */
	private byte countMergeable() {
		byte count = 0;
		for (byte col = 0; col < cols; col++) {
			for (byte row = 0; row < rows; row++) {
				if (isMergeable(col, row)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Cells that are still filling or draining also make the board not clear.
	 */
	private boolean isBoardClear() {
		boolean clear = true;
		for (byte col = 0; col < cols; col++) {
			for (byte row = 0; row < rows; row++) {
				if (cellState[col][row] != 0) {
					clear = false;
				}
			}
		}
		return clear;
	}

	/**
	 * Mode 0 starts at frame 0 and mode 1 at frame 15; mode 2 is only set by clearChain.
	 */
	private void pickSidekickMode() {
		sidekickMode = (byte) screen.random(2);
		switch (sidekickMode) {
			case 0:
				sidekickFrame = 0;
				break;
			case 1:
				sidekickFrame = 15;
				break;
			default:
				return;
		}
	}

	/**
	 * One update of play: time-out check, board animations, cursor, shake, hero, sidekick, potty
	 * and popups, in that order.
	 */
	private void updateGame() {
		// Running out of time with cells left costs a life. With lives left in a normal game the
		// try-again message follows, otherwise game over; going from 1 life to 0 shows message 10.
		if (timeLeft < 0 && !isBoardClear()) {
			lives--;
			if (!quickGame) {
				screen.saveState((byte) 2);
			}
			showMessage(lives != 0 && !quickGame ? (byte) 6 : (byte) 10);
			return;
		}
		sidekickFrame++;
		if (boardPhase != 0) {
			updateAnimations();
		}
		updateCursor();
		// Phase 3 jitters the board by up to one pixel each way every update until collapse at
		// update 14 resets it.
		if (boardPhase == 3) {
			shakeX = screen.random(3) - 1;
			shakeY = screen.random(3) - 1;
		}
		// Each hero animation runs until its last frame (17, 28 or 35) and then returns to idle
		// frame 0.
		if (heroAnim != 0) {
			heroFrame++;
			if (heroAnim == 1) {
				if (heroFrame > 17) {
					heroFrame = 0;
					heroAnim = 0;
				}
			} else if (heroAnim == 2) {
				if (heroFrame > 28) {
					heroFrame = 0;
					heroAnim = 0;
				}
			} else if (heroAnim == 3 && heroFrame > 35) {
				heroFrame = 0;
				heroAnim = 0;
				if (comboPoints > POWER_THRESHOLDS[shownPowerTier]) {
					comboPoints -= POWER_THRESHOLDS[shownPowerTier];
				}
				shownComboPoints = comboPoints;
				shownPowerTier = powerTier;
			}
		}
		// Mode 0 lasts until frame 11 and mode 1 runs from 15 to 36; mode 2 ends after frame 14
		// and starts the potty event.
		switch (sidekickMode) {
			case 0:
				if (sidekickFrame > 10) {
					pickSidekickMode();
				}
				break;
			case 1:
				if (sidekickFrame > 35) {
					pickSidekickMode();
				}
				break;
			case 2:
				if (sidekickFrame > 14) {
					pickSidekickMode();
					pottyActive = 1;
					pottyFrame = 0;
				}
				break;
			default:
				break;
		}
		// The potty event lasts three updates; on its first it starts hero animation 3 at frame
		// 29.
		if (pottyActive != 0) {
			pottyFrame++;
			if (pottyFrame == 3) {
				pottyActive = 0;
				pottyFrame = 0;
			}
			if (pottyFrame == 1) {
				heroFrame = 29;
				heroAnim = 3;
			}
		}
		// Ages grow to 20, at which point drawPopups stops drawing the slot and showPopup can
		// reuse it.
		for (int slot = 0; slot < 5; slot++) {
			if (popupAge[slot] < 20) {
				popupAge[slot]++;
			}
		}
	}

	/**
	 * Handles the pending key once: it reads GameScreen.lastKey only while keyDown is set and
	 * clears keyDown at the end.
	 */
	public final void handleKey() {
		// While paused, only -6, '*' or 5 resumes, and that press is consumed so it does not also
		// act on the screen.
		if (screen.paused && GameScreen.keyDown
				&& (GameScreen.lastKey == -6 || GameScreen.lastKey == Canvas.KEY_STAR
				|| GameScreen.lastKey == Canvas.KEY_NUM5)) {
			screen.paused = false;
			GameScreen.keyDown = false;
		}
		if (GameScreen.keyDown && !screen.paused) {
			switch (state) {
				// On the splash, the first press skips to the second logo (stateTimer 24) and the
				// next one ends the splash.
				case 0:
					if (GameScreen.lastKey != Canvas.KEY_STAR && GameScreen.lastKey != Canvas.KEY_NUM5) {
						break;
					}
					if (stateTimer < 24) {
						stateTimer = 24;
						break;
					}
					endSplash();
					break;
				// Only after all seven load steps (stateTimer 7) does fire drop the loading
				// picture and open the menu.
				case 1:
					if ((GameScreen.lastKey == Canvas.KEY_NUM5 || GameScreen.lastKey == Canvas.KEY_STAR)
							&& stateTimer >= 7) {
						splashImages[5] = null;
						screen.menu.layoutItems();
						state = 3;
					}
					break;
				case 2:
					handleGameKey();
					break;
				case 3:
					screen.menu.update();
					break;
				// A quick game restores save slot 2 and returns to the menu; otherwise the next
				// level loads, since finishLevel already incremented level.
				case 5:
					if (resultsCounted
							&& (GameScreen.lastKey == -6 || GameScreen.lastKey == Canvas.KEY_STAR
							|| GameScreen.lastKey == Canvas.KEY_NUM5)) {
						if (quickGame) {
							screen.loadState((byte) 2);
							openMenu((byte) 1);
							quickGame = false;
						} else {
							levelCleared = false;
							state = 2;
							loadLevel(level);
						}
					}
					// -7 opens menu page 2 from the results, message and intro screens.
					if (GameScreen.lastKey == -7) {
						openMenu((byte) 2);
					}
					break;
				case 6:
					if (GameScreen.lastKey == -6 || GameScreen.lastKey == Canvas.KEY_STAR
							|| GameScreen.lastKey == Canvas.KEY_NUM5) {
						state = 2;
						loadLevel(level);
					}
					if (GameScreen.lastKey == -7) {
						openMenu((byte) 2);
					}
					break;
				// Fire starts play. loadingAssets is set around a forced repaint so this paint
				// shows the loading box, then cleared below.
				case 7:
					if (GameScreen.lastKey == -6 || GameScreen.lastKey == Canvas.KEY_STAR
							|| GameScreen.lastKey == Canvas.KEY_NUM5) {
						loadingAssets = true;
						screen.repaint();
						screen.serviceRepaints();
						state = 2;
						stateTimer = 0;
						sound.stopSound();
					}
					if ((GameScreen.lastKey == Canvas.UP || GameScreen.lastKey == Canvas.KEY_NUM2) && scroll > 0) {
						scroll--;
					}
					if ((GameScreen.lastKey == Canvas.DOWN || GameScreen.lastKey == Canvas.KEY_NUM8)
							&& scroll < maxScroll) {
						scroll++;
					}
					if (GameScreen.lastKey == -7) {
						openMenu((byte) 2);
					}
					loadingAssets = false;
					break;
				case 8:
					handleTutorialKey();
					break;
				// After a quick game any of the four keys returns to the menu. Otherwise fire
				// opens menu page 1 and, when a new high score was set, also calls pushSlot(14,
				// 13).
				case 9:
				case 10:
					if (quickGame) {
						if (GameScreen.lastKey != -6 && GameScreen.lastKey != -7
								&& GameScreen.lastKey != Canvas.KEY_STAR
								&& GameScreen.lastKey != Canvas.KEY_NUM5) {
							break;
						}
						openMenu((byte) 1);
						quickGame = false;
						break;
					}
					if (GameScreen.lastKey == -6 || GameScreen.lastKey == Canvas.KEY_STAR
							|| GameScreen.lastKey == Canvas.KEY_NUM5) {
						if (newHighScoreIndex != -1) {
							openMenu((byte) 1);
							screen.menu.pushSlot((byte) 14, (byte) 13);
						} else {
							openMenu((byte) 1);
						}
						levelCleared = false;
					}
					System.out.println("came here!");
					if (GameScreen.lastKey == -7) {
						openMenu((byte) 2);
					}
					break;
				default:
					break;
			}
			GameScreen.keyDown = false;
		}
	}

	/**
	 * Digit keys 2/4/6/8 and the game actions UP/LEFT/RIGHT/DOWN move the cursor. A new move is
	 * only accepted once the previous one has finished, and never past the board edge.
	 */
	private void moveCursor() {
		if (cursorMove == 0) {
			switch (GameScreen.lastKey) {
				case Canvas.UP:
				case Canvas.KEY_NUM2:
					if (cursorRow > 0) {
						cursorMove = 1;
						break;
					}
					return;
				case Canvas.LEFT:
				case Canvas.KEY_NUM4:
					if (cursorCol > 0) {
						cursorMove = 3;
						break;
					}
					return;
				case Canvas.RIGHT:
				case Canvas.KEY_NUM6:
					if (cursorCol < cols - 1) {
						cursorMove = 4;
						break;
					}
					return;
				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
					if (cursorRow < rows - 1) {
						cursorMove = 2;
						break;
					}
					return;
				default:
					return;
			}
			// Starts the move at frame 6; updateCursor completes it at 9, and moveCursor ignores
			// keys until then.
			cursorFrame = 6;
		}
	}

	// '*' followed by a digit sequence from cheatCodes
	private void checkCheat() {
		// The digit keys' codes run from KEY_NUM0 to KEY_NUM9.
		int digit = GameScreen.lastKey - Canvas.KEY_NUM0;
		// '*' arms the sequence; handleGameKey also treats '*' as fire, so the arming press acts
		// on the board too.
		if (GameScreen.lastKey == Canvas.KEY_STAR) {
			cheatIndex = -1;
			return;
		}
		// The first digit after '*' selects the code starting with it (a later code wins a tie),
		// so '*' 2 selects {2, 2, 0}.
		if (digit >= 0 && digit < 10 && cheatIndex != -2) {
			if (cheatIndex == -1) {
				for (int code = 0; code < 3; code++) {
					if (cheatCodes[code * 3] == digit) {
						cheatIndex = code;
						cheatProgress = 1;
					}
				}
				return;
			}
			// The next two digits must match entries 1 and 2. At three the code fires: code 0
			// loads the next level, code 1 finishes the level, code 2 flips cheatToggle. So '*' 1
			// 1 0 skips a level.
			if (cheatCodes[cheatIndex * 3 + cheatProgress] == digit) {
				cheatProgress++;
				if (cheatProgress != 3) {
					return;
				}
				if (cheatIndex == 0) {
					loadLevel(++level);
				}
				if (cheatIndex == 1) {
					finishLevel();
				}
				if (cheatIndex == 2) {
					cheatToggle = !cheatToggle;
				}
			}
		}
		// A wrong digit, any non-digit key or a completed code disarms the sequence.
		cheatIndex = -2;
	}

	/**
	 * During play: cursor keys, cheat input, -7 for menu page 2, and '*' or 5 acting on the cursor
	 * cell only while the board is idle. A power-up fires, a matchable cell clears, anything else
	 * is a miss.
	 */
	private void handleGameKey() {
		moveCursor();
		checkCheat();
		switch (GameScreen.lastKey) {
			case -7:
				openMenu((byte) 2);
				break;
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM5:
				if (boardPhase == 0) {
					if ((pieceKind[grid[cursorCol][cursorRow]] & 8) != 0) {
						activateCell(cursorCol, cursorRow);
						break;
					}
					if (isMergeable(cursorCol, cursorRow)) {
						clearChain(cursorCol, cursorRow);
						break;
					}
					selectCell(cursorCol, cursorRow);
				}
				break;
			default:
				break;
		}
		GameScreen.keyDown = false;
	}

	/**
	 * Stops the sound, remembers the current state, resets the menu slots and shows page page.
	 * setFlags gets 1 as its last argument only at level 0.
	 */
	private void openMenu(byte page) {
		sound.stopSound();
		previousState = state;
		screen.menu.clearSlots();
		screen.menu.setMenuType(page);
		state = 3;
		screen.menu.setFlags(1, 5, level == 0 ? 1 : 0);
	}

	/**
	 * -7 and -6 step back and forward, and going past either end leaves the tutorial through
	 * loadTutorialStep. On a board step, fire plays a move until the goal is reached; after that,
	 * and on text pages, fire advances.
	 */
	private void handleTutorialKey() {
		if (TUTORIAL_STEPS[tutorialStep][0] != -1 && !tutorialStepComplete) {
			moveCursor();
		}
		switch (GameScreen.lastKey) {
			case -7:
				loadTutorialStep(--tutorialStep);
				break;
			case -6:
				loadTutorialStep(++tutorialStep);
				break;
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				if (scroll > 0) {
					scroll--;
				}
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				if (scroll < maxScroll) {
					scroll++;
				}
				break;
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM5:
				if (!tutorialStepComplete && TUTORIAL_STEPS[tutorialStep][0] != -1) {
					if (boardPhase == 0) {
						if (cursorCol == targetCol && cursorRow == targetRow) {
							tutorialTargetHit = true;
						}
						if ((pieceKind[grid[cursorCol][cursorRow]] & 8) != 0) {
							activateCell(cursorCol, cursorRow);
						} else if (isMergeable(cursorCol, cursorRow)) {
							clearChain(cursorCol, cursorRow);
						} else {
							selectCell(cursorCol, cursorRow);
						}
					}
					break;
				}
				loadTutorialStep(++tutorialStep);
				break;
			default:
				break;
		}
		GameScreen.keyDown = false;
	}

	// Step the displayed value digit by digit towards the target
	private static long countUp(long target, long current) {
		// Finds the lowest decimal place where target and current differ and moves current one
		// unit of that place towards target. For example, target 250 from 0 gives 10, 20, 30, 40,
		// 50, 150, 250 over seven calls.
		long modulus = 10L;
		long step = 1L;
		long targetDigit = 0L;
		long currentDigit = 0L;
		long result = current;
		int digit = 0;
		while (digit < 10) {
			targetDigit = target % modulus - targetDigit;
			currentDigit = current % modulus - currentDigit;
			if (targetDigit == currentDigit) {
				modulus *= 10L;
				step *= 10L;
				digit++;
				continue;
			}
			if (targetDigit > currentDigit) {
				result += step;
			} else {
				result -= step;
			}
			break;
		}
		return result;
	}

	/**
	 * The logos are only drawn in state 0, so they are released here and System.gc is called
	 * before loading starts.
	 */
	private void endSplash() {
		state = 1;
		stateTimer = 0;
		logoImages[2] = null;
		logoImages[1] = null;
		logoImages[0] = null;
		logoImages = null;
		System.gc();
	}

	/**
	 * Per-frame logic by state; sounds queued since the last frame are played first.
	 */
	public final void update() {
		sound.playQueued();
		switch (state) {
			// The splash ends by itself after 48 updates.
			case 0:
				if (stateTimer < 48) {
					stateTimer++;
					return;
				}
				endSplash();
				return;
			// One load step per update for steps 0-6, so the bar can be painted between them.
			case 1:
				if (stateTimer < 7) {
					loadStep(stateTimer);
					stateTimer++;
					return;
				}
				break;
			case 2:
				updateGame();
				return;
			case 3:
				if (screen.menu.menuType != 2) {
					if (screen.menu.slotActive[0] == 2) {
						return;
					}
					break;
				}
				return;
			// Finds the first row not yet counted up. Rows within scoreRowCount step once per
			// update; when only hidden rows or none remain, counting is done.
			case 5: {
				int row;
				for (row = 0; row < 6 && scoreRows[row][0] == scoreRows[row][1]; row++) {}
				if (row < scoreRowCount) {
					scoreRows[row][1] = countUp(scoreRows[row][0], scoreRows[row][1]);
					return;
				}
				resultsCounted = true;
				return;
			}
			// The tutorial runs board animations and the cursor only: no timer, hero or sidekick.
			case 8:
				if (boardPhase != 0) {
					updateAnimations();
				}
				updateCursor();
				return;
			default:
				return;
		}
		// Reached from the finished loading screen, and from a menu other than type 2 whose first
		// slot is not 2; sound 8 is queued on each such update.
		sound.queueSound(8);
	}

	/**
	 * frameReady and paintDone let waitForFrame see that a paint has started and then finished.
	 */
	public final void paint() {
		screen.frameReady = true;
		screen.paintDone = false;
		// Paused screen: green backdrop, splash background, a rounded box with string 84 and soft
		// key 11.
		if (screen.paused) {
			drawMessageBox(83);
			GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			GameScreen.currentGraphics.setColor(0x5FB35D);
			GameScreen.currentGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			drawBackground(false);
			drawRoundedBox(GameScreen.screenWidth * 10 / 100, GameScreen.screenHeight * 10 / 100,
					GameScreen.screenWidth * 80 / 100, GameScreen.screenHeight * 75 / 100);
			GameScreen.currentGraphics.setColor(0x0094F4);
			GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			GameScreen.currentGraphics.setFont(smallFont);
			GameScreen.currentGraphics.drawString(screen.strings[84], GameScreen.screenWidth >> 1,
					GameScreen.screenHeight * 35 / 100, 17);
			drawSoftKeys(11, -1);
		} else if (!showLoading) {
			switch (state) {
				case 0:
					drawSplash();
					break;
				case 1:
					drawLoadingScreen();
					break;
				case 2:
					drawGame();
					break;
				case 3:
					screen.menu.render();
					break;
				case 5:
					drawResults();
					break;
				case 6:
				case 9:
				case 10:
					drawMessage();
					break;
				case 7:
					drawWorldIntro();
					break;
				case 8:
					drawTutorial();
					break;
				default:
					break;
			}
			// After any state's drawing, the loading box is overlaid while assets are loading.
			if (loadingAssets) {
				waitForFrame(true);
			}
		} else {
			// showLoading draws only the loading box, which also clears the flag.
			waitForFrame(true);
		}
		screen.paintDone = true;
	}

	/**
	 * Builds the splash backdrop: the top image sits at the right edge with sky blue filled to its
	 * left, and the left and centre images go below it. Anchor 20 is Graphics TOP | LEFT and 17
	 * TOP | HCENTER.
	 */
	public final void drawBackground(boolean withTitle) {
		GameScreen.currentGraphics.setColor(0x7AB9E6);
		GameScreen.currentGraphics.fillRect(0, 0, GameScreen.screenWidth - splashImages[0].getWidth(),
				splashImages[0].getHeight());
		GameScreen.currentGraphics.drawImage(splashImages[0], GameScreen.screenWidth - splashImages[0].getWidth(), 0, 20);
		GameScreen.currentGraphics.drawImage(splashImages[1], 0, splashImages[0].getHeight(), 20);
		GameScreen.currentGraphics.drawImage(splashImages[2], splashImages[1].getWidth(), splashImages[0].getHeight(), 20);
		if (withTitle) {
			GameScreen.currentGraphics.drawImage(splashImages[3], GameScreen.screenWidth - splashImages[3].getWidth() >> 1,
					0, 20);
			GameScreen.currentGraphics.drawImage(splashImages[4], 0, 0, 20);
		}
	}

	private void drawLoadingScreen() {
		drawBackground(true);
		GameScreen.currentGraphics.drawImage(splashImages[5], GameScreen.screenWidth - splashImages[5].getWidth() >> 1,
				splashImages[3].getHeight(), 20);
		int barX = GameScreen.screenWidth * 15 / 100;
		int barWidth = GameScreen.screenWidth * 70 / 100;
		int barY = GameScreen.screenHeight * 90 / 100 - 2;
		int barHeight = smallFont.getHeight() + 4;
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.currentGraphics.setColor(0x26A15C);
		GameScreen.currentGraphics.fillRoundRect(barX, barY, barWidth, barHeight, 10, 10);
		GameScreen.currentGraphics.setColor(0x5FB35D);
		// The bar fills by step; after step 3 of 7 it covers 3/7 of the bar's 70% of the screen
		// width.
		GameScreen.currentGraphics.fillRoundRect(barX, barY, barWidth * stateTimer / 7, barHeight, 10, 10);
		GameScreen.currentGraphics.setColor(0xFFFF00);
		GameScreen.currentGraphics.setFont(smallFont);
		GameScreen.currentGraphics.drawString(screen.strings[stateTimer == 7 ? 83 : 60], GameScreen.screenWidth >> 1,
				barY + 2, 17);
	}

	/**
	 * Left label anchored bottom-left (36) and right label bottom-right (40); -1 skips a side.
	 * String 61 on the left is indented 15 pixels.
	 */
	public final void drawSoftKeys(int left, int right) {
		rightSoftKey = right;
		GameScreen.currentGraphics.setColor(0xFFFF00);
		GameScreen.currentGraphics.setFont(smallFont);
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		int leftX = left == 61 ? 15 : 0;
		if (left != -1) {
			GameScreen.currentGraphics.drawString(" " + screen.strings[left], leftX, GameScreen.screenHeight - 2, 36);
		}
		if (right != -1) {
			GameScreen.currentGraphics.drawString(screen.strings[right] + " ", GameScreen.screenWidth,
					GameScreen.screenHeight - 2, 40);
		}
	}

	/**
	 * Two rounded tabs, each a quarter of the screen wide, behind the soft key labels.
	 */
	private void drawBottomBar() {
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		int width = GameScreen.screenWidth * 25 / 100;
		int height = smallFont.getHeight() + 4;
		GameScreen.currentGraphics.setColor(0x5ED5FF);
		GameScreen.currentGraphics.fillRoundRect(0, GameScreen.screenHeight - height, width, height, 10, 10);
		GameScreen.currentGraphics.fillRoundRect(GameScreen.screenWidth - width, GameScreen.screenHeight - height, width,
				height, 10, 10);
		GameScreen.currentGraphics.setColor(0x16B1FF);
		GameScreen.currentGraphics.drawRoundRect(0, GameScreen.screenHeight - height, width, height, 10, 10);
		GameScreen.currentGraphics.drawRoundRect(GameScreen.screenWidth - width, GameScreen.screenHeight - height, width,
				height, 10, 10);
	}

	/**
	 * Draws the top image, tiles the rest of the screen row by row, then lays the bottom image
	 * over the lowest part.
	 */
	private void drawFullBackground() {
		GameScreen.currentGraphics.drawImage(backgrounds[0][world], 0, 0, 20);
		int x = 0;
		int y = backgrounds[0][world].getHeight();
		while (y < GameScreen.screenHeight) {
			for (; x < GameScreen.screenWidth; x += backgrounds[2][world].getWidth()) {
				GameScreen.currentGraphics.drawImage(backgrounds[2][world], x, y, 20);
			}
			x = 0;
			y += backgrounds[2][world].getHeight();
		}
		GameScreen.currentGraphics.drawImage(backgrounds[1][world], 0,
				GameScreen.screenHeight - backgrounds[1][world].getHeight(), 20);
	}

	/**
	 * The story image is centred just above one line of bottom margin, under the text laid out by
	 * showWorldIntro.
	 */
	private void drawWorldIntro() {
		drawFullBackground();
		drawRoundedBox(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.currentGraphics.drawImage(storyImages[storyIndex], GameScreen.screenWidth >> 1,
				GameScreen.screenHeight - storyImages[storyIndex].getHeight() - smallFont.getHeight(), 17);
		drawText();
		drawBottomBar();
		drawSoftKeys(61, 5);
	}

	private void drawSplash() {
		GameScreen.currentGraphics.setColor(0xFFFFFF);
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.currentGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// After update 24 the second logo is revealed by a clip that grows with stateTimer; at 36
		// it covers half the screen width, at 48 all of it.
		if (stateTimer > 24) {
			GameScreen.currentGraphics.drawImage(logoImages[1], GameScreen.screenWidth - logoImages[1].getWidth() >> 1,
					GameScreen.screenHeight - logoImages[1].getHeight() >> 1, 20);
			// reveal the second logo from left to right
			GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth * (stateTimer - 24) / 24,
					GameScreen.screenHeight);
			GameScreen.currentGraphics.drawImage(logoImages[2], GameScreen.screenWidth - logoImages[2].getWidth() >> 1,
					GameScreen.screenHeight + logoImages[1].getHeight() >> 1, 20);
		} else {
			GameScreen.currentGraphics.drawImage(logoImages[0], 0, 0, 20);
		}
	}

	private void drawClock() {
		int x = GameScreen.screenWidth - clockSprite.originX >> 1;
		int y = GameScreen.screenHeight - clockSprite.originY;
		int elapsed;
		// the clock shakes when time is running out
		if ((elapsed = (TIME_LIMITS[level] - timeLeft) * 16 / TIME_LIMITS[level]) > 12) {
			clockShake = (clockShake + 1) % 5;
			if (clockShake == 0) {
				sound.queueSound(3);
			}
		}
		// The dial has frames 0-15, and elapsed = (limit - left) * 16 / limit; 20 of 90 left gives
		// 1120 / 90 = 12. Above 12 the clock shakes, and a negative timeLeft is clamped to frame
		// 15.
		if (elapsed >= 16) {
			elapsed = 15;
		}
		clockSprite.currentFrame = CLOCK_SHAKE_FRAMES[clockShake];
		clockSprite.draw(x, y);
		timeSprite.currentFrame = elapsed;
		timeSprite.draw(x + CLOCK_SHAKE_OFFSETS[clockShake], y);
	}

	/**
	 * Fills the inside, draws frames 0, 2, 6 and 4 at the corners, then tiles the top and bottom
	 * edges with frames 1 and 5 and the sides with 7 and 3. The last tile is pulled back to end
	 * flush with the far corner; an inner span shorter than one tile is drawn clipped instead.
	 */
	public final void drawRoundedBox(int left, int top, int width, int height) {
		int x = left + frameWidth;
		int y = top + frameHeight;
		int innerWidth = width - (frameWidth << 1);
		int innerHeight = height - (frameHeight << 1);
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.currentGraphics.setColor(0xECF8FF);
		GameScreen.currentGraphics.fillRect(x, y, innerWidth, innerHeight);
		frameSprite.currentFrame = 0;
		frameSprite.draw(left, top);
		frameSprite.currentFrame = 2;
		frameSprite.draw(left + width - frameWidth, top);
		frameSprite.currentFrame = 6;
		frameSprite.draw(left, top + height - frameHeight);
		frameSprite.currentFrame = 4;
		frameSprite.draw(left + width - frameWidth, top + height - frameHeight);
		for (; x < left + width - frameWidth; x += frameWidth) {
			if (x + frameWidth > left + width - frameWidth) {
				if (innerWidth < frameWidth) {
					frameSprite.currentFrame = 1;
					frameSprite.drawClipped(x, top, x, top, innerWidth, frameHeight);
					frameSprite.currentFrame = 5;
					frameSprite.drawClipped(x, top + height - frameHeight, x, top + height - frameHeight, innerWidth,
							frameHeight);
					break;
				}
				x = left + width - (frameWidth << 1);
			}
			frameSprite.currentFrame = 1;
			frameSprite.draw(x, top);
			frameSprite.currentFrame = 5;
			frameSprite.draw(x, top + height - frameHeight);
		}
		for (; y < top + height - frameHeight; y += frameHeight) {
			if (y + frameHeight > top + height - frameHeight) {
				if (innerHeight < frameHeight) {
					frameSprite.currentFrame = 7;
					frameSprite.drawClipped(left, y, left, y, frameWidth, innerHeight);
					frameSprite.currentFrame = 3;
					frameSprite.drawClipped(left + width - frameWidth, y, left + width - frameWidth, y, frameWidth,
							innerHeight);
					return;
				}
				y = top + height - (frameHeight << 1);
			}
			frameSprite.currentFrame = 7;
			frameSprite.draw(left, y);
			frameSprite.currentFrame = 3;
			frameSprite.draw(left + width - frameWidth, y);
		}
	}

	// Draw the visible text lines, with scroll arrows in place of the first/last line
	public final void drawText() {
		// x is the box centre, used with anchor 17. When scrolled, the first slot shows an up
		// arrow, and while more text remains the last slot shows a down arrow, hiding the lines
		// under them. With 10 lines, 8 visible and scroll 1, the slots show an arrow, textLines[2]
		// to textLines[7], then an arrow.
		int y = textY + textBoxY;
		int x = textBoxX + (textBoxWidth >> 1);
		GameScreen.currentGraphics.setColor(0x0094F4);
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.currentGraphics.setFont(smallFont);
		for (int line = 0; line < visibleLines; line++) {
			if (scroll > 0 && line == 0) {
				arrowSprite.currentFrame = 1;
				arrowSprite.draw(x - (arrowSprite.originX >> 1), y);
			} else if (scroll < maxScroll && line == visibleLines - 1) {
				arrowSprite.currentFrame = 0;
				arrowSprite.draw(x - (arrowSprite.originX >> 1), y);
			} else {
				GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				GameScreen.currentGraphics.drawString(textLines[line + scroll], x, y, 17);
			}
			y += smallFont.getHeight();
		}
	}

	/**
	 * Draws the text at four diagonal one-pixel offsets in the current colour; callers then draw
	 * it again on top in another colour, giving an outline.
	 */
	public static void drawOutlinedText(String text, int x, int y, int anchor) {
		GameScreen.currentGraphics.drawString(text, x + 1, y + 1, anchor);
		GameScreen.currentGraphics.drawString(text, x - 1, y + 1, anchor);
		GameScreen.currentGraphics.drawString(text, x + 1, y - 1, anchor);
		GameScreen.currentGraphics.drawString(text, x - 1, y - 1, anchor);
	}

	/**
	 * Tiles the background, draws the text box, image 8 and the text, then on board steps the
	 * cells and, until the goal is reached, the hand pointer at the target's bottom-right corner.
	 */
	private void drawTutorial() {
		int x = 0;
		int y = 0;
		while (y < GameScreen.screenHeight) {
			for (; x < GameScreen.screenWidth; x += backgrounds[2][world].getWidth()) {
				GameScreen.currentGraphics.drawImage(backgrounds[2][world], x, y, 20);
			}
			x = 0;
			y += backgrounds[2][world].getHeight();
		}
		drawRoundedBox(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.currentGraphics.drawImage(storyImages[8], GameScreen.screenWidth >> 1,
				GameScreen.screenHeight - storyImages[8].getHeight(), 17);
		drawText();
		// The right soft key reads string 78 on the first step and 10 on later ones.
		drawSoftKeys(77, tutorialStep == 0 ? 78 : 10);
		if (TUTORIAL_STEPS[tutorialStep][0] != -1) {
			drawCells();
			if (!tutorialStepComplete) {
				handFrame++;
				if (handFrame >= handSprite.frameCount) {
					handFrame = 0;
				}
				handSprite.currentFrame = handFrame;
				GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				handSprite.draw(cellX[targetCol][targetRow] + cellWidth, cellY[targetCol][targetRow] + cellHeight);
			}
		}
	}

	/**
	 * Corner frames 0-3 go top-left, top-right, bottom-right and bottom-left, followed by one
	 * horizontal piece per column and one vertical piece per row. Any exception stops the rest of
	 * the border for this frame.
	 */
	private void drawBorders() {
		try {
			borderSprites[0][world].currentFrame = 0;
			borderSprites[0][world].draw(cellX[0][0] - borderSprites[0][world].originX + shakeX,
					cellY[0][0] - borderSprites[0][world].originY + shakeY);
			borderSprites[0][world].currentFrame = 1;
			borderSprites[0][world].draw(cellX[cols - 1][0] + cellWidth + shakeX,
					cellY[0][0] - borderSprites[0][world].originY + shakeY);
			borderSprites[0][world].currentFrame = 2;
			borderSprites[0][world].draw(cellX[cols - 1][0] + cellWidth + shakeX,
					cellY[cols - 1][rows - 1] + cellHeight + shakeY);
			borderSprites[0][world].currentFrame = 3;
			borderSprites[0][world].draw(cellX[0][0] - borderSprites[0][world].originX + shakeX,
					cellY[0][rows - 1] + cellHeight + shakeY);
			int x = cellX[0][0] + shakeX;
			int topY = cellY[0][0] - borderSprites[1][world].originY + shakeY;
			int bottomY = cellY[0][rows - 1] + cellHeight + shakeY;
			for (int col = 0; col < cols; col++) {
				borderSprites[1][world].currentFrame = 0;
				borderSprites[1][world].draw(x, topY);
				borderSprites[1][world].currentFrame = 1;
				borderSprites[1][world].draw(x, bottomY);
				x += cellWidth;
			}
			int y = cellY[0][0] + shakeY;
			int leftX = cellX[0][0] - borderSprites[2][world].originX + shakeX;
			int rightX = cellX[cols - 1][0] + cellWidth + shakeX;
			for (int row = 0; row < rows; row++) {
				borderSprites[2][world].currentFrame = 0;
				borderSprites[2][world].draw(leftX, y);
				borderSprites[2][world].currentFrame = 1;
				borderSprites[2][world].draw(rightX, y);
				y += cellHeight;
			}
		} catch (Exception e) {}
	}

	/**
	 * The title is drawn twice, with a dark copy one pixel down and right as a shadow.
	 */
	private void drawMessage() {
		drawFullBackground();
		drawRoundedBox(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		int x = GameScreen.screenWidth >> 1;
		int y = (GameScreen.screenHeight >> 1) - largeFont.getHeight();
		resetTextStyle();
		GameScreen.currentGraphics.setColor(0xA42010);
		GameScreen.currentGraphics.drawString(messageTitle, x + 1, y + 1, 17);
		GameScreen.currentGraphics.setColor(0xF67100);
		GameScreen.currentGraphics.drawString(messageTitle, x, y, 17);
		drawText();
		drawBottomBar();
		drawSoftKeys(61, 5);
	}

	/**
	 * The title reads world-level from the already incremented level; finishing level 4 leaves
	 * level 5 in world 1, giving "2-2".
	 */
	private void drawResults() {
		drawRoundedBox(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.currentGraphics.drawImage(storyImages[4 + world], GameScreen.screenWidth >> 1,
				GameScreen.screenHeight - storyImages[4 + world].getHeight() - smallFont.getHeight(), 17);
		String title = screen.strings[64]
				+ (quickGame ? " " : " " + (world + 1) + "-" + ((level - 1) % 3 + 1) + " ")
				+ screen.strings[62];
		int x = GameScreen.screenWidth >> 1;
		int titleHeight;
		int y = titleHeight = largeFont.getHeight();
		resetTextStyle();
		GameScreen.currentGraphics.setColor(0xA42010);
		GameScreen.currentGraphics.drawString(title, x + 1, y + 1, 17);
		GameScreen.currentGraphics.setColor(0xF67100);
		GameScreen.currentGraphics.drawString(title, x, y, 17);
		GameScreen.currentGraphics.setColor(0xB84417);
		int rowY = y + titleHeight;
		int lineHeight = smallFont.getHeight();
		GameScreen.currentGraphics.setFont(smallFont);
		int labelX = backgrounds[0][world].getWidth() / 10;
		int valueX = backgrounds[0][world].getWidth() * 9 / 10;
		for (int row = 0; row < scoreRowCount; row++) {
			// A row is shown once its counter is above 0, or when its target is 0, so rows appear
			// as counting reaches them.
			if (scoreRows[row][1] > 0L || scoreRows[row][0] == 0L) {
				GameScreen.currentGraphics.drawString(scoreLabels[row], labelX, rowY, 20);
				String value = "" + scoreRows[row][1];
				GameScreen.currentGraphics.drawString(value, valueX, rowY, 24);
				rowY += lineHeight;
			}
		}
		if (quickGame) {
			int hintY = (largeFont.getHeight() << 1) + scoreRowCount * lineHeight;
			GameScreen.currentGraphics.drawString(screen.strings[85], GameScreen.screenWidth >> 1, hintY, 17);
			GameScreen.currentGraphics.drawString(screen.strings[38] + "!", GameScreen.screenWidth >> 1,
					hintY + lineHeight, 17);
		}
		drawBottomBar();
		drawSoftKeys(resultsCounted ? 61 : -1, 5);
	}

	/**
	 * Each popup is drawn popupAge pixels above its start, so it rises one pixel per update.
	 */
	private void drawPopups() {
		resetTextStyle();
		for (int slot = 0; slot < 5; slot++) {
			if (popupAge[slot] < 20) {
				GameScreen.currentGraphics.setColor(0xFF0000);
				drawOutlinedText(popupText[slot], popupX[slot], popupY[slot] - popupAge[slot], 20);
				GameScreen.currentGraphics.setColor(0xFFFF00);
				GameScreen.currentGraphics.drawString(popupText[slot], popupX[slot], popupY[slot] - popupAge[slot], 20);
			}
		}
	}

	// Draw cells, borders, pieces, cursor and power-ups
	private void drawCells() {
		// Draws in layers: cell backgrounds by fill state, the border, normal pieces, the cursor,
		// then power-ups above the cursor.
		byte cellFrame = 0;
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				byte timer = cellTimer[col][row];
				// Cell frames 0-3 follow the fill level: up while filling, down while draining, 3
				// when filled.
				switch (cellState[col][row]) {
					case 0:
						cellFrame = 0;
						break;
					case 1:
						cellFrame = CELL_FILL[timer];
						break;
					case 2:
						cellFrame = CELL_DRAIN[timer];
						break;
					case 3:
						cellFrame = 3;
						break;
					default:
						break;
				}
				cellSprites[world].currentFrame = cellFrame;
				cellSprites[world].draw(cellX[col][row] + shakeX, cellY[col][row] + shakeY);
			}
		}
		drawBorders();
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				byte piece;
				if ((piece = grid[col][row]) != -1 && (pieceKind[piece] & 8) == 0) {
					int dx = 0;
					int dy = 0;
					byte step = pieceFrame[piece];
					byte frame = pieceFrames[piece][step];
					// Anims 4, 5, 7 and 8 take their frame from direction tables. Anims 5, 8 and
					// 17 also offset the piece along its travel: anim 8 moves pieceDist cells over
					// four steps, so dist 2 at step 3 with 24-pixel cells is 36 pixels.
					switch (pieceAnim[piece]) {
						case 4:
							switch (pieceDir[piece]) {
								case 0:
									frame = FRAME_LEFT[step];
									break;
								case 1:
									frame = FRAME_RIGHT[step];
									break;
								case 2:
									frame = FRAME_UP[step];
									break;
								case 3:
									frame = FRAME_DOWN[step];
									break;
								default:
									break;
							}
							break;
						case 5: {
							int divisor = 1;
							if ((pieceKind[piece] & 8) == 0 && KIND_TYPES[world * 3 + pieceKind[piece]] == 1) {
								divisor = pieceDist[piece] << 2;
							}
							switch (pieceDir[piece]) {
								case 0:
									frame = EAT_LEFT[step];
									dx = -cellWidth * pieceDist[piece] * pieceFrame[piece] / (4 * divisor);
									break;
								case 1:
									frame = EAT_RIGHT[step];
									dx = cellWidth * pieceDist[piece] * pieceFrame[piece] / (4 * divisor);
									break;
								case 2:
									frame = EAT_UP[step];
									dy = -cellHeight * pieceDist[piece] * pieceFrame[piece] / (4 * divisor);
									break;
								case 3:
									frame = EAT_DOWN[step];
									dy = cellHeight * pieceDist[piece] * pieceFrame[piece] / (4 * divisor);
									break;
								default:
									break;
							}
							break;
						}
						case 7:
							switch (pieceDir[piece]) {
								case 0:
									frame = FRAME_RIGHT[step];
									break;
								case 1:
									frame = FRAME_LEFT[step];
									break;
								case 2:
									frame = FRAME_DOWN[step];
									break;
								case 3:
									frame = FRAME_UP[step];
									break;
								default:
									break;
							}
							break;
						case 8:
							switch (pieceDir[piece]) {
								case 0:
									frame = SHIFT_LEFT[step];
									dx = -cellWidth * pieceDist[piece] * pieceFrame[piece] / 4;
									break;
								case 1:
									frame = SHIFT_RIGHT[step];
									dx = cellWidth * pieceDist[piece] * pieceFrame[piece] / 4;
									break;
								case 2:
									frame = SHIFT_UP[step];
									dy = -cellHeight * pieceDist[piece] * pieceFrame[piece] / 4;
									break;
								case 3:
									frame = SHIFT_DOWN[step];
									dy = cellHeight * pieceDist[piece] * pieceFrame[piece] / 4;
									break;
								default:
									break;
							}
							break;
						case 17: {
							int divisor = 1;
							if ((pieceKind[piece] & 8) == 0 && KIND_TYPES[world * 3 + pieceKind[piece]] == 1) {
								divisor = pieceDist[piece] << 2;
							}
							if (divisor == 0) {
								divisor = 1;
							}
							switch (pieceDir[piece]) {
								case 0:
									dx = -cellWidth * pieceDist[piece] / divisor;
									break;
								case 1:
									dx = cellWidth * pieceDist[piece] / divisor;
									break;
								case 2:
									dy = -cellHeight * pieceDist[piece] / divisor;
									break;
								case 3:
									dy = cellHeight * pieceDist[piece] / divisor;
									break;
								default:
									break;
							}
							break;
						}
						default:
							break;
					}
					// Anim 10 pieces stay hidden while their cell drains.
					if (pieceAnim[piece] != 10) {
						byte kind = pieceKind[piece];
						int offsetX = cellWidth - pieceSprites[kind][world].originX >> 1;
						int offsetY = cellHeight - pieceSprites[kind][world].originY >> 1;
						// Kind 2 is drawn 5 pixels lower than the centred position.
						if (kind == 2) {
							offsetY += 5;
						}
						pieceSprites[kind][world].currentFrame = frame;
						pieceSprites[kind][world].draw(cellX[col][row] + offsetX + dx + shakeX,
								cellY[col][row] + offsetY + dy + shakeY);
					}
				}
			}
		}
		// The cursor is centred in its cell and, during a move, offset towards the next cell.
		int cursorX = cellWidth - cursorSprite.originX >> 1;
		int cursorY = cellHeight - cursorSprite.originY >> 1;
		if (cursorMove != 0) {
			switch (cursorMove) {
				case 1:
					cursorY -= cellHeight * (cursorFrame - 6) / 3;
					break;
				case 2:
					cursorY += cellHeight * (cursorFrame - 6) / 3;
					break;
				case 3:
					cursorX -= cellHeight * (cursorFrame - 6) / 3;
					break;
				case 4:
					cursorX += cellHeight * (cursorFrame - 6) / 3;
					break;
				default:
					break;
			}
		}
		cursorSprite.currentFrame = cursorFrame;
		cursorSprite.draw(cellX[cursorCol][cursorRow] + cursorX, cellY[cursorCol][cursorRow] + cursorY);
		// Power-ups blink with powerUpFrame, except during anim 18, which plays its own sequence.
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				byte piece;
				if ((piece = grid[col][row]) != -1 && (pieceKind[piece] & 8) != 0) {
					int dx = 0;
					int dy = 0;
					byte frame = powerUpFrame;
					if (pieceAnim[piece] == 8) {
						switch (pieceDir[piece]) {
							case 0:
								dx = -cellWidth * pieceDist[piece] * pieceFrame[piece] / 4;
								break;
							case 1:
								dx = cellWidth * pieceDist[piece] * pieceFrame[piece] / 4;
								break;
							case 2:
								dy = -cellHeight * pieceDist[piece] * pieceFrame[piece] / 4;
								break;
							case 3:
								dy = cellHeight * pieceDist[piece] * pieceFrame[piece] / 4;
								break;
							default:
								break;
						}
					}
					int powerUp = pieceKind[piece] - 8;
					if (pieceAnim[piece] == 18) {
						frame = pieceFrames[piece][pieceFrame[piece]];
					}
					int offsetX = cellWidth - powerUpSprites[powerUp].originX >> 1;
					int offsetY = cellHeight - powerUpSprites[powerUp].originY >> 1;
					powerUpSprites[powerUp].currentFrame = frame;
					powerUpSprites[powerUp].draw(cellX[col][row] + offsetX + dx + shakeX,
							cellY[col][row] + offsetY + dy + shakeY);
				}
			}
		}
	}

	/**
	 * Drawing order: background, hero, barrel, power icon, sidekick, potty, board, clock, popups,
	 * score.
	 */
	private void drawGame() {
		drawFullBackground();
		heroSprite.currentFrame = heroFrame;
		heroSprite.draw(0, 0);
		byte base = shownPowerTier > 0 ? POWER_THRESHOLDS[shownPowerTier - 1] : 0;
		// The barrel's y moves from offsetY + frameHeight at the previous threshold up to offsetY
		// at the current one; for example, 3 of 5 points with a height of 40 gives offsetY + 16.
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// the barrel fills up towards the next power-up
		barrelSprite.drawClipped(0, 0, barrelSprite.offsetX[0],
				barrelSprite.offsetY[0] + barrelSprite.frameHeights[0]
						- barrelSprite.frameHeights[0] * (shownComboPoints - base)
						/ (POWER_THRESHOLDS[shownPowerTier] - base),
				barrelSprite.frameWidths[0], barrelSprite.frameHeights[0]);
		powerIconSprite.currentFrame = shownPowerTier;
		powerIconSprite.draw(57, 32);
		// Mode 0 always shows frame 0; the other modes play sidekickFrame.
		sidekickSprites[world].currentFrame = sidekickMode == 0 ? 0 : sidekickFrame;
		sidekickSprites[world].draw(131, 24);
		if (pottyActive == 1) {
			pottySprite.currentFrame = pottyFrame;
			pottySprite.draw(0, 0);
		}
		drawCells();
		drawClock();
		drawPopups();
		drawScore();
	}

	private void drawScore() {
		// Shows the finished levels' total plus the running level score.
		String score = "" + (totalScore + levelScore) + " ";
		resetTextStyle();
		GameScreen.currentGraphics.setColor(0xFF0000);
		int y = GameScreen.screenHeight - 1;
		drawOutlinedText(score, GameScreen.screenWidth - 20, y, 40);
		GameScreen.currentGraphics.setColor(0xFFFF00);
		GameScreen.currentGraphics.drawString(score, GameScreen.screenWidth - 20, y, 40);
		if (!quickGame) {
			// Quick games hide the lives counter.
			String livesText = "x" + (lives - 1);
			GameScreen.currentGraphics.setColor(0xFF0000);
			drawOutlinedText(livesText, 30, y, 36);
			GameScreen.currentGraphics.setColor(0xFFFF00);
			GameScreen.currentGraphics.drawString(livesText, 30, y, 36);
		}
	}

	/**
	 * Resets the clip, colour and font before text drawing.
	 */
	private void resetTextStyle() {
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.currentGraphics.setColor(0);
		GameScreen.currentGraphics.setFont(largeFont);
	}

	// Load resources in steps while the loading bar is shown
	private void loadStep(int step) {
		// One resource group per call, so the loading bar moves between groups. A failure ends the
		// group quietly and leaves the rest of its fields null.
		try {
			switch (step) {
				case 0:
					loadHeroAndFrame();
					break;
				case 1:
					loadPowerUps();
					break;
				case 2:
					loadMenuButtons();
					break;
				case 3:
					loadHud();
					break;
				case 4:
					loadBarrelAndArrows();
					break;
				case 5:
					loadHandAndSounds();
					break;
				case 6:
					sound.queueSound(8);
					return;
				default:
					return;
			}
		} catch (Exception e) {}
	}

	/**
	 * frameWidth and frameHeight come from the frame sprite, and box drawing and text wrapping
	 * depend on them.
	 */
	private void loadHeroAndFrame() throws IOException {
		heroSprite = new Sprite("/res/winni", true);
		menuImages[4] = Image.createImage("/res/menutxtbg.png");
		powerUpSprites[4] = new Sprite("/res/power_up5", true);
		frameSprite = new Sprite("/res/tutorial_border", true);
		frameHeight = frameSprite.originY;
		frameWidth = frameSprite.originX;
	}

	private void loadPowerUps() throws IOException {
		powerUpSprites[0] = new Sprite("/res/power_up1", true);
		powerUpSprites[1] = new Sprite("/res/power_up2", true);
		powerUpSprites[2] = new Sprite("/res/power_up3", true);
		powerUpSprites[3] = new Sprite("/res/power_up4", true);
	}

	private void loadMenuButtons() throws IOException {
		menuImages[0] = Image.createImage("/res/menubtn_c.png");
		menuImages[1] = Image.createImage("/res/menubtn_ac.png");
		menuImages[2] = Image.createImage("/res/menubtn_dc.png");
		cursorSprite = new Sprite("/res/cursor", true);
	}

	private void loadHud() throws IOException {
		timeSprite = new Sprite("/res/time", true);
		clockSprite = new Sprite("/res/clock", true);
		powerIconSprite = new Sprite("/res/power_up_icons", true);
		pottySprite = new Sprite("/res/potty", true);
		storyImages[8] = Image.createImage("/res/story/owl.png");
	}

	private void loadBarrelAndArrows() throws IOException {
		barrelSprite = new Sprite("/res/barrel", true);
		menuImages[3] = Image.createImage("/res/menutree.png");
		arrowSprite = new Sprite("/res/arows", true);
		menuImages[5] = Image.createImage("/res/menu_arrowd.png");
	}

	private void loadHandAndSounds() throws IOException {
		menuImages[6] = Image.createImage("/res/menu_arrowu.png");
		handSprite = new Sprite("/res/tutorial_hand", true);
		// world is set to 1 first so that loadLevelAssets(0) does not return early (it skips the
		// current world), then set back to 0.
		world = 1;
		loadLevelAssets(0);
		world = 0;
		sound.loadSounds();
	}

	// Free the current world's graphics and load those of the given world
	private void loadLevelAssets(int newWorld) {
		// Returns at once when newWorld is already current, so callers must update world only
		// after this call.
		if (newWorld == world) {
			return;
		}
		loadingAssets = true;
		// The old world's images are released and garbage collected before the new ones load, so
		// both sets are not held at once.
		backgrounds[1][world] = null;
		backgrounds[0][world] = null;
		backgrounds[2][world] = null;
		pieceSprites[0][world] = null;
		pieceSprites[1][world] = null;
		pieceSprites[2][world] = null;
		pieceSprites[3][world] = null;
		borderSprites[0][world] = null;
		borderSprites[1][world] = null;
		borderSprites[2][world] = null;
		sidekickSprites[world] = null;
		cellSprites[world] = null;
		storyImages[0 + world] = null;
		storyImages[4 + world] = null;
		System.gc();
		try {
			backgrounds[1][newWorld] = Image.createImage("/res/l" + (newWorld + 1) + "/down.png");
			backgrounds[0][newWorld] = Image.createImage("/res/l" + (newWorld + 1) + "/up.png");
			backgrounds[2][newWorld] = Image.createImage("/res/l" + (newWorld + 1) + "/tile.png");
			storyImages[0 + newWorld] = Image.createImage("/res/story/in" + (newWorld + 1) + ".png");
			storyImages[4 + newWorld] = Image.createImage("/res/story/out" + (newWorld + 1) + ".png");
			// Loads as many piece sprites as KINDS_PER_WORLD gives for the world.
			switch (newWorld) {
				case 0:
					pieceSprites[0][0] = new Sprite("/res/bfly", true);
					pieceSprites[1][0] = new Sprite("/res/bee", true);
					borderSprites[0][0] = new Sprite("/res/border/corner1", true);
					borderSprites[1][0] = new Sprite("/res/border/horiz1", true);
					borderSprites[2][0] = new Sprite("/res/border/vert1", true);
					sidekickSprites[0] = new Sprite("/res/pig", true);
					cellSprites[0] = new Sprite("/res/cell1", true);
					break;
				case 1:
					pieceSprites[0][1] = new Sprite("/res/dragonfly", true);
					pieceSprites[1][1] = new Sprite("/res/frog", true);
					pieceSprites[2][1] = new Sprite("/res/turtle", true);
					borderSprites[0][1] = new Sprite("/res/border/corner2", true);
					borderSprites[1][1] = new Sprite("/res/border/horiz2", true);
					borderSprites[2][1] = new Sprite("/res/border/vert2", true);
					sidekickSprites[1] = new Sprite("/res/tigra", true);
					cellSprites[1] = new Sprite("/res/cell2", true);
					break;
				case 2:
					pieceSprites[0][2] = new Sprite("/res/pumpkin", true);
					pieceSprites[1][2] = new Sprite("/res/marrow", true);
					pieceSprites[2][2] = new Sprite("/res/carrot", true);
					borderSprites[0][2] = new Sprite("/res/border/corner3", true);
					borderSprites[1][2] = new Sprite("/res/border/horiz3", true);
					borderSprites[2][2] = new Sprite("/res/border/vert3", true);
					sidekickSprites[2] = new Sprite("/res/rabbit", true);
					cellSprites[2] = new Sprite("/res/cell3", true);
					break;
				case 3:
					pieceSprites[0][3] = new Sprite("/res/bird_red", true);
					pieceSprites[1][3] = new Sprite("/res/bird_yellow", true);
					pieceSprites[2][3] = new Sprite("/res/snowman", true);
					pieceSprites[3][3] = new Sprite("/res/squirrel", true);
					borderSprites[0][3] = new Sprite("/res/border/corner4", true);
					borderSprites[1][3] = new Sprite("/res/border/horiz4", true);
					borderSprites[2][3] = new Sprite("/res/border/vert4", true);
					sidekickSprites[3] = new Sprite("/res/roo", true);
					cellSprites[3] = new Sprite("/res/cell4", true);
					break;
				default:
					break;
			}
			loadingAssets = false;
		} catch (Exception e) {
			// A failed load also clears the flag, leaving the images not yet loaded as null.
			loadingAssets = false;
		}
	}

	/**
	 * Creates fonts, the sound player, the splash and logo images and all board arrays, then
	 * restores save slot 7 or starts a new game when that fails.
	 */
	public final void initResources() {
		try {
			// Proportional bold fonts, large and small.
			largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			sound = new SoundPlayer(screen);
			cellSprites = new Sprite[4];
			sidekickSprites = new Sprite[4];
			backgrounds = new Image[3][4];
			powerUpSprites = new Sprite[5];
			pieceSprites = new Sprite[4][4];
			borderSprites = new Sprite[3][4];
			menuImages = new Image[7];
			splashImages = new Image[6];
			storyImages = new Image[9];
			splashImages[0] = Image.createImage("/res/Spl/back_top.png");
			splashImages[2] = Image.createImage("/res/Spl/back_center.png");
			splashImages[1] = Image.createImage("/res/Spl/back_left.png");
			splashImages[5] = Image.createImage("/res/Spl/chara.png");
			splashImages[3] = Image.createImage("/res/Spl/text.png");
			splashImages[4] = Image.createImage("/res/Spl/dis.png");
			logoImages = new Image[3];
			logoImages[2] = Image.createImage("/res/escape.png");
			logoImages[1] = Image.createImage("/res/tikgames.png");
			logoImages[0] = Image.createImage("/res/disney.png");
			popupText = new String[5];
			popupX = new int[5];
			popupY = new int[5];
			popupAge = new byte[5];
			highScores = new int[5];
			// Sized for the largest board, 7x7 cells and 49 piece slots.
			cellState = new byte[7][7];
			cellTimer = new byte[7][7];
			cellX = new int[7][7];
			cellY = new int[7][7];
			grid = new byte[7][7];
			pieceAnim = new byte[49];
			pieceKind = new byte[49];
			pieceDir = new byte[49];
			pieceDist = new byte[49];
			pieceFrames = new byte[49][];
			pieceFrame = new byte[49];
			textLines = new String[100];
			for (int slot = 0; slot < 5; slot++) {
				popupText[slot] = "";
				popupX[slot] = 0;
				popupY[slot] = 0;
				popupAge[slot] = 20;
			}
			// screen.newGame runs when loadState returns false.
			if (!screen.loadState((byte) 7)) {
				screen.newGame();
			}
		} catch (Exception e) {
			System.out.println("Error in sprite: splbg " + e);
		}
	}

	// true: draw the loading box; false: repaint and wait until the frame is painted
	public final void waitForFrame(boolean draw) {
		// true is the call from paint: it clears showLoading and draws the loading box.
		if (draw) {
			showLoading = false;
			drawMessageBox(60);
			return;
		}
		// false requests a paint with showLoading set, then polls every 10 ms until paint has set
		// frameReady and then paintDone, so the box is on screen before slow work begins.
		showLoading = true;
		screen.repaint();
		screen.serviceRepaints();
		try {
			while (!screen.frameReady) {
				Thread.sleep(10L);
			}
			while (!screen.paintDone) {
				Thread.sleep(10L);
			}
		} catch (InterruptedException e) {}
		// Cleared so the next wait needs a new paint.
		screen.frameReady = false;
	}

	/**
	 * Draws a box centred on the screen and sized to the string, with the string drawn inside it.
	 */
	private void drawMessageBox(int stringIndex) {
		GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.currentGraphics.setColor(0xECF8FF);
		int height = smallFont.getHeight() + 10;
		int width = smallFont.stringWidth(screen.strings[stringIndex]);
		int x = GameScreen.screenWidth - width >> 1;
		int y = GameScreen.screenHeight - height >> 1;
		// String 83 gets a box 30 pixels wider shifted 10 left; string 60 one 5 wider shifted 5
		// left.
		if (stringIndex == 83) {
			width += 30;
			x -= 10;
		}
		if (stringIndex == 60) {
			width += 5;
			x -= 5;
		}
		GameScreen.currentGraphics.fillRoundRect(x, y, width, height, 10, 10);
		GameScreen.currentGraphics.setColor(0x0000FF);
		GameScreen.currentGraphics.drawRoundRect(x, y, width, height, 10, 10);
		GameScreen.currentGraphics.setColor(0xB84417);
		GameScreen.currentGraphics.setFont(smallFont);
		GameScreen.currentGraphics.drawString(screen.strings[stringIndex], x + 5, y + 5, 20);
	}

	/**
	 * Saves the state and timer to return to, then shows the tutorial with world 0's graphics.
	 */
	public final void startTutorial() {
		savedTimer = stateTimer;
		savedState = state;
		state = 8;
		stateTimer = 0;
		tutorialStep = 0;
		loadLevelAssets(0);
		world = 0;
		loadTutorialStep(tutorialStep);
		sound.stopSound();
	}

	/**
	 * Called when the tutorial is left; the next startTutorial begins at step 0.
	 */
	private void restoreState() {
		tutorialStep = 0;
		tutorialStepComplete = false;
		stateTimer = savedTimer;
		state = savedState;
	}

	// Set up the board and text box of a tutorial step; leaves the tutorial past either end
	private void loadTutorialStep(int step) {
		// -1 (backing off the first step) or the step count (past the last) restores the saved
		// state instead.
		if (step != TUTORIAL_STEPS.length && step != -1) {
			tutorialStepComplete = false;
			tutorialTargetHit = false;
			rows = 0;
			cols = 0;
			cellCount = 0;
			// Phase 4 makes the tutorial pieces animate in.
			boardPhase = 4;
			pieceTypes = KINDS_PER_WORLD[world];
			int layout;
			if ((layout = TUTORIAL_STEPS[step][0]) != -1) {
				rows = TUTORIAL_LAYOUTS[layout][1];
				cols = TUTORIAL_LAYOUTS[layout][0];
				cellCount = rows * cols;
				cellHeight = cellSprites[world].originY;
				cellWidth = cellSprites[world].originX;
				// Layout 2 has board flags 9 = 8 | 1, so its board sits at the top-left.
				if ((TUTORIAL_LAYOUTS[layout][2] & 1) != 0) {
					boardY = 3 + borderSprites[1][world].originY;
				} else {
					boardY = GameScreen.screenHeight - cellHeight * rows >> 1;
				}
				if ((TUTORIAL_LAYOUTS[layout][2] & 8) != 0) {
					boardX = 3 + borderSprites[2][world].originX;
				} else if ((TUTORIAL_LAYOUTS[layout][2] & 4) != 0) {
					boardX = GameScreen.screenWidth - cellWidth * cols - 3 - borderSprites[2][world].originX;
				} else {
					boardX = GameScreen.screenWidth - cellWidth * cols >> 1;
				}
				layoutBoard();
				byte piece = 0;
				// Fills cells from TUTORIAL_CELLS in column-major order; flags can also set the
				// cursor and target without placing a piece.
				for (int col = 0; col < cols; col++) {
					for (int row = 0; row < rows; row++) {
						int flags;
						if (((flags = TUTORIAL_CELLS[layout][col * rows + row]) & 1) != 0) {
							cursorCol = activeCol = (byte) col;
							cursorRow = activeRow = (byte) row;
						}
						if ((flags & 0x10) != 0) {
							targetCol = (byte) col;
							targetRow = (byte) row;
						}
						if ((flags & 2) != 0) {
							pieceKind[piece] = 0;
							grid[col][row] = piece;
							piece++;
						}
						if ((flags & 4) != 0) {
							pieceKind[piece] = 1;
							grid[col][row] = piece;
							piece++;
						}
						if ((flags & 8) != 0) {
							pieceKind[piece] = 10;
							grid[col][row] = piece;
							piece++;
						}
					}
				}
				// Layout 2 has text flags 4, so its text box goes to the right of the one-column
				// board.
				if ((TUTORIAL_LAYOUTS[layout][3] & 2) != 0) {
					textBoxY = boardY + cellHeight * rows + 3 + borderSprites[1][world].originY;
				} else {
					textBoxY = 3;
				}
				textBoxHeight = GameScreen.screenHeight - textBoxY - 3 - smallFont.getHeight();
				if ((TUTORIAL_LAYOUTS[layout][3] & 4) != 0) {
					textBoxX = boardX + cellWidth * cols + 3 + borderSprites[2][world].originX;
					textBoxWidth = GameScreen.screenWidth - textBoxX - 3;
				} else if ((TUTORIAL_LAYOUTS[layout][3] & 8) != 0) {
					textBoxX = 3;
					textBoxWidth = boardX - 3 - textBoxX - borderSprites[2][world].originX;
				} else {
					textBoxX = 3;
					textBoxWidth = GameScreen.screenWidth - textBoxX - 3;
				}
			} else {
				// Text-only pages use nearly the whole screen, keeping one line for the soft keys.
				textBoxY = 3;
				textBoxX = 3;
				textBoxWidth = GameScreen.screenWidth - 3 - 3;
				textBoxHeight = GameScreen.screenHeight - smallFont.getHeight() - 3 - 3;
			}
			// Wraps a quarter-tile narrower than the box.
			textLines = GameScreen.wrapText(screen.strings[TUTORIAL_STEPS[step][1]], smallFont,
					textBoxWidth - (frameWidth >> 2));
			layoutText();
			return;
		}
		restoreState();
	}

	/**
	 * Resets the table to 250, 200, 150, 100, 50, clears the new-entry marker and saves slot 4.
	 */
	public final void resetHighScores() {
		for (int rank = 0; rank < 5; rank++) {
			highScores[rank] = 50 * (5 - rank);
		}
		newHighScoreIndex = -1;
		screen.saveState((byte) 4);
	}
}
