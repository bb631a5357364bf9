/*
 * Runs the whole game on a 130x130 full-screen canvas. A thread loop in run paces frames to about
 * 66 ms, and each repaint calls renderFrame, which steps the gameState machine in updateGameState
 * and then ages the key bits. Static fields carry the state shared between frames: images, sprite
 * sheets in fonts and panels, the open resource pack, key masks, and play and menu flags.
 * Resources come from indexed pack files and the jar, menus are driven by packed words in
 * menuTable, and the board is drawn into an offscreen image that is copied into a scrolling view.
 * Settings, statistics and up to two boards are kept together in one 991-byte record store record.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves at once as the drawing canvas, the body of the game thread through run, and the listener
 * of the music Player, so player events can call stopTrack on the same object that started the
 * track.
 */
public final class ResourceLoader extends Canvas implements Runnable, PlayerListener
{
	/**
	 * Colors as 0xRRGGBB ints. Index 0 is white and index 1 is black; message boxes, banner rules
	 * and header lines read these two.
	 */
	public static final int[] palette = {
			16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573,
			29116, 10920881, 3117567, 10132122, 8124919
		};
	/**
	 * Five ints per background, 65 in all for 13 backgrounds. loadBackground reads the group at
	 * bgId * 5 as grid line color, block cell color, clue cell color, clue tile frame and solved
	 * clue color, in that order of offsets 0 to 4.
	 */
	public static final int[] boardStyles = {
			5000268, 10329501, 13290186, 5, 9, 5337128, 10800239, 13493168, 3, 7, 5000268, 10329501, 13290186,
			3, 7, 9650181, 16289347, 16499096, 1, 7, 7480870, 13528429, 14987183, 5,
			9, 7622436, 13672811, 15059886, 5, 9, 748429, 4900337, 10280952, 1,
			5, 7807307, 13920156, 15183049, 1, 6, 743309, 4893681, 10277368, 1,
			5, 2636400, 7309004, 11582947, 1, 5, 4157480, 9227375, 12641200, 1,
			7, 2243958, 6851283, 11321319, 1, 5, 6762829, 12614559, 14464970, 5,
			6
		};
	/**
	 * One color per progress bar segment. drawProgress fills segments 0 to filled - 1, so at most
	 * nine segments can be colored.
	 */
	public static final int[] progressBarColors = {
			16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278,
			16762370
		};
	/**
	 * Cursor frame color for each of the 13 backgrounds; drawCursor indexes it with
	 * backgroundIndex, so it must have as many entries as boardFillColors.
	 */
	public static final int[] cursorColors = {
			16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189, 16765440,
			16721189, 16721189, 16721189, 16711902, 16721189
		};
	/**
	 * Start of the current frame in milliseconds, set once per loop in run; both the play-time
	 * update and the 66 ms pacing measure from it.
	 */
	public static long frameStartMillis;
	/**
	 * Frame counter that only grows while the canvas is shown; blink phases throughout the code
	 * test tick modulo small numbers such as 6, 8, 16 and 20.
	 */
	public static long tick;
	/**
	 * Play time of the current puzzle in milliseconds. run adds the frame time only in state 21;
	 * saves store it in whole seconds and loads multiply it back by 1000.
	 */
	public static long elapsedMillis;
	/**
	 * Graphics of the back buffer for the frame in progress; renderFrame sets it before any state
	 * or drawing code reads it.
	 */
	public static Graphics mainGraphics;
	/**
	 * Offscreen image of the whole board. Cells are drawn into it through boardGraphics, and the
	 * visible part is copied to the screen at the current scroll offset.
	 */
	public static Image boardImage;
	public static Graphics boardGraphics;
	/**
	 * Full-screen background or splash image used by drawBackground. Code sets it to null when a
	 * new image is about to be loaded, and several draw paths skip or reload when it is null.
	 */
	public static Image backImage;
	public static Board board = new Board();
	/**
	 * 130x130 off-screen image created once in run; paint renders the frame into it and then
	 * copies it to the display in one drawImage.
	 */
	public static Image backBuffer;
	public static Graphics backBufferGraphics;
	/**
	 * Track that was playing when the canvas was hidden; showNotify restarts it only for tracks 0,
	 * 1 and 2.
	 */
	public static int suspendedTrack = -1;
	/**
	 * Step counter shared by the staged loaders runInitStep, runLoadStep and runGameLoadStep;
	 * drawProgress maps it onto the progress bar, so it must stay within 3..11 while the bar is
	 * shown.
	 */
	public int initPhase;
	/**
	 * Chosen digit font, 0-based. Loading uses pack entry digitFontStyle + 1 for sheet slot 5, and
	 * the settings section of the record stores it.
	 */
	public byte digitFontStyle;
	/**
	 * Which tip text a loading screen shows, as strings[14 + tipIndex]; it stays in 0..10 because
	 * it is always taken modulo 11.
	 */
	public int tipIndex;
	/**
	 * Sprite sheets by slot. Several slots are reloaded with different colors as screens change,
	 * and slot 8 is made to refer to the same sheet object as slot 7, so recoloring one affects
	 * the other.
	 */
	public static SpriteSheet[] fonts = new SpriteSheet[11];
	/**
	 * Animation players paired with fonts by slot index; loadAnimSlot creates a new Panel for the
	 * sheet it loads and drops the old one.
	 */
	public static Panel[] panels = new Panel[11];
	/**
	 * Stream of the pack file that is currently open, or null after closePack; openPack and
	 * seekPackEntry replace it when reopening.
	 */
	public static InputStream resourceStream;
	/**
	 * Name of the open pack. openPack compares it with ==, so only the same String object counts
	 * as open; string literals with equal text are one object, so repeated literal names do match.
	 */
	public static String packFileName;
	public static int packCount;
	/**
	 * Entry start offsets read from the pack header, counted from the end of the header, not from
	 * the start of the file.
	 */
	public static int[] packOffsets;
	/**
	 * Length of the pack header in bytes: 2 for the entry count plus 4 for each offset, so 3
	 * entries give 14.
	 */
	public static int packHeaderSize;
	/**
	 * Length of each entry, taken as the difference between an entry's offset and the offset of
	 * the one after it.
	 */
	public static int[] packSizes;
	/**
	 * Bytes consumed from resourceStream since the start of the file. seekPackEntry compares it
	 * with an entry's position to decide between skipping forward and restarting from the
	 * beginning.
	 */
	public static int packPos;
	/**
	 * Whether the pack stream supports mark and reset; when it does, seeking backwards resets to
	 * offset 0 instead of closing and reopening the resource.
	 */
	public static boolean streamMarkable;
	/**
	 * Text table loaded from /text.dat. Its indices are spread across the code and inside
	 * menuTable and tutorialScript words, so the table order must not change.
	 */
	public String[] strings;
	/**
	 * Board background color from boardFillColors; it fills the board image before cells are drawn
	 * and tints plain cells when tintedCells is set.
	 */
	public static int boardFillColor;
	/**
	 * One board fill color for each of the 13 backgrounds, picked by loadBackground with the same
	 * bgId as boardStyles.
	 */
	public static final int[] boardFillColors = {
			16777215, 13951153, 15658728, 16698035, 16710395, 16771273,
			11925238, 16379894, 14480125, 15462138, 14810804, 15070207,
			16446969
		};
	/**
	 * Saved background setting: 0 means a random background each game, and n > 0 always selects
	 * background n - 1.
	 */
	public int backgroundOption;
	/**
	 * Background currently in use, 0..12. Besides choosing the image, it indexes cursorColors and
	 * is the value a random pick must differ from.
	 */
	public int backgroundIndex;
	public static Random random = new Random();
	/**
	 * Top-level state of the game, stepped once per frame by updateGameState; the value -1 ends
	 * the loop in run and closes the MIDlet.
	 */
	public static int gameState;
	/**
	 * State entered after the loading screen of state 12. updateFrame also reads it and returns
	 * early when it equals 27.
	 */
	public static int nextState;
	/**
	 * Request for a full repaint. updateGameState turns it into needsRedraw at the start of the
	 * next step, so setting it now takes effect on the following frame.
	 */
	public static boolean dirty;
	/**
	 * True for exactly one step after dirty was set; drawing code repaints whole screens only
	 * while it is set, and updateGameState clears it at the end of each step.
	 */
	public static boolean needsRedraw;
	/**
	 * Set while the canvas is hidden; renderFrame draws nothing and run neither repaints nor
	 * counts ticks.
	 */
	public static boolean suspended;
	/**
	 * Set by showNotify and cleared at the end of the next state step. States 21 and the promo
	 * menu treat it like the back key, and some menus reset their cursor on it.
	 */
	public static boolean justResumed;
	/**
	 * True when byte 301 of the record, the regular board slot's unsolved count, is nonzero; the
	 * main menu shows its first entry only then.
	 */
	public static boolean hasSavedGame;
	/**
	 * True when byte 646, the edited-puzzle slot's unsolved count, is nonzero; menu 109 hides its
	 * first entry otherwise.
	 */
	public static boolean hasSavedCustomPuzzle;
	public static boolean inGameSession;
	/**
	 * 128 bits, one per cell index, marking cells that already received a digit. Only the first
	 * digit placed in a cell can add to correctMarks, and boards of up to 10x10 fit.
	 */
	public int[] enteredCellBits = {
			0, 0, 0, 0
		};
	/**
	 * Number of cells the player has to fill, taken from Board.fillableCount; it is the divisor
	 * for the accuracy percentage and may be 0.
	 */
	public int fillableCells;
	/**
	 * Count of first entries that matched the solution, used for accuracy.
	 */
	public int correctMarks;
	public int hintsBought;
	/**
	 * Statistics arrays, each with a slot per pair of gameMode 0..2 and gridSize 0..2 at index
	 * gameMode + 3 * gridSize.
	 */
	public int[] gamesStarted = new int[9];
	public int[] gamesCompleted = new int[9];
	/**
	 * Best solve time in seconds; the stats screen shows strings[84] instead of a time while it is
	 * 0.
	 */
	public int[] bestTimes = new int[9];
	/**
	 * Seconds spent playing, raised by drawTimer each time the shown second changes, and never
	 * lower than solvedTimeTotal when stats are shown.
	 */
	public int[] totalPlayTime = new int[9];
	/**
	 * Sum of solve times in seconds; the stats screen divides it by gamesCompleted for the
	 * average.
	 */
	public int[] solvedTimeTotal = new int[9];
	public int[] lastHintsBought = new int[9];
	/**
	 * Running average accuracy in percent, updated on each completion.
	 */
	public int[] accuracy = new int[9];
	public int[] challengeWins = new int[9];
	public static boolean puzzleSolved;
	public static boolean firstLaunch;
	/**
	 * Unlock bits, tested against Board.maskTable entries. They gate backgrounds 7 to 12,
	 * challenge rows and some menu items, and reading statistics ORs saved bits into it.
	 */
	public int achievementMask;
	/**
	 * Starts at -1 so state 3 can detect the first pass; the settings section stores it and other
	 * code selects text variants by its value.
	 */
	public byte langMode = -1;
	/**
	 * Slot numbers gameMode * 3 + gridSize whose first solve grants an unlock: entries 0..5 go
	 * with maskTable entries 1..6 and entry 6 with maskTable[7].
	 */
	public static final int[] achievementSlots = {
			9, 6, 4, 7, 2, 8, 5
		};
	public static final int[] timeLimits = {
			120, 240, 480, 180, 420, 600, 300, 600, 900
		};
	public static boolean soundOn;
	/**
	 * Set when menu music could not start, so state 18 calls startMusic(2) again on the next
	 * frame.
	 */
	public static boolean menuMusicPending;
	/**
	 * Once set, the main menu entry with text 85 stops showing its icon and scroll animation; it
	 * is saved with the settings.
	 */
	public static boolean newItemSeen;
	/**
	 * Packed word of the current menu, menuTable[menuId]; firstItem, itemCount and menuKind are
	 * decoded from it whenever the menu changes.
	 */
	public int menuWord;
	/**
	 * Packed word of the last item chosen with a selection key. Option screens compare it against
	 * known words to decide what to draw and which text variant to use.
	 */
	public int itemWord;
	/**
	 * Selected row of the current menu, counted from firstItem; several code paths shift it past
	 * hidden rows.
	 */
	public byte cursor;
	public byte itemCount;
	public byte menuKind;
	public int menuId;
	public int firstItem;
	/**
	 * keyAction is 1 for the 0x100000 key and 2 for a selection key during processInput and is
	 * reset to 0 at its end; promoIndex is the current promo page; menuScrollOffset drives the
	 * rolling animation; highlightItem is the row drawn as selected.
	 */
	public byte keyAction, promoIndex, menuScrollOffset, highlightItem;
	/**
	 * Sub-state of menus: 1, 2, 3 and 5 hide rows of the pause menu, 4 hides one row of menu 80, 6
	 * to 8 are loading steps, and 9 to 39 apply a choice and blink the saved notice.
	 */
	public byte menuMode;
	public static boolean openUrlOnExit;
	// Selects SpriteSheet's alternative glyphs for a few accented characters; nothing sets it.
	public static boolean altGlyphs;
	/**
	 * Holds property keys until init phase 0 replaces each with its application property value; a
	 * null, empty or "no" value later means the page has no link.
	 */
	public static String[] promoUrls = {"URL-PSDK", "URL-BBRK", "URL-MDPL", "URL-OPERATOR"};
	public static boolean hasUrl;

	/**
	 * Bounds of the blinking link box on the last promo page. While boxCleared is false, state 33
	 * paints over this area when certain keys are pressed.
	 */
	public static boolean boxCleared = true;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public int textLineCount;

	public int textTopLine = 0;
	public int linesPerPage;
	public boolean textDirty;
	/**
	 * Start offsets found by findLineBreaks; 40 slots, with unused ones holding the text length so
	 * paging can use them as an end.
	 */
	public short[] textLineStarts = new short[40];
	/**
	 * Whether the item under the cursor is locked, refreshed by checkLockedItem after each input.
	 */
	public static boolean itemLocked;
	/**
	 * Packed menu and item words. A menu word at menuId has its title string index at menuId - 1
	 * and its items at firstItem onward; an item word holds its text index in bits 24-31, its
	 * target menu in bits 16-23 and the cursor for that menu in bits 12-15.
	 */
	public static int[] menuTable = {
			0, 45092624, 436269056, 454098944, -1340014592, 469823488, 493682688, 993787904,
			505544704, 1426124800, 524410880, 541261824, 553709568, 206, 253759288, 201388032, 218165248, 305139984,
			622133248, 639172608, 656211968, 372314128, 570486784, 587264000, 604041216, 439423248, 570486784,
			587264000, 604041216, 506532368, 570486784, 587264000, 604041216, 305140240, 594548240, 690618368,
			-886374400, -701759488, 707592192, 724434944, 741277696, 788590592, 2236496, 2236752, 2237008, 6431568,
			4334672, 807544080, 755036160, 775028736, 13824336, 4198176, 58, 908070664, 805367808, 822145024, 210,
			975179576, 201388032, 218165248, 1025512720, 1010761728, 1027604480, 9683008, 3391808, 6256, 66, 1142954296,
			201388032, 218206208, 58, 1215303432, 805367808, 956362752, 1835401216, 1852440576, 508559360, 828243968,
			543293440, 30, 1366586376, 805367808, 693633024, -883359744, 710541312, 727384064, 744226816, 788590592,
			2425168, 2425424, 6619984, 4523088, 13960528, 62, 1596224824, 201388032, 222777344, 63, 1663333944,
			201388032, 222781440, 111, 1730441784, 201388032, 222765056, 72, 1797550904, 201388032, 222769152,
			1847596048, 436269056, 1845555200, 164, 1915146552, 201388032, 225251328, 198, 1980764008, 18685952, 199,
			2031095656, 18944000, 200, 2081427304, 18948096, 611647488, 645398528, 662372352
		};
	/**
	 * Index into tutorialScript of the current step; 81 and above mean the tutorial has ended and
	 * normal play rules apply.
	 */
	public byte tutorialStep;
	/**
	 * tutorialScript[tutorialStep]: message string index in bits 24-31, count of following
	 * instruction words in bits 20-23, page type in bits 16-19 and the next step in bits 8-15.
	 */
	public int tutorialStepWord;
	public boolean tutorialCellChecked;
	/**
	 * Step words, each followed by its instruction words. An instruction's kind sits in bits
	 * 28-31, and most kinds keep a column in bits 24-27 and a row in bits 20-23.
	 */
	public static int[] tutorialScript = {
			0, -2130705920, -2113928448, -2097150976, -2080373504, -2061498368, 20120064, 36897280,
			-2045769216, 1073741824, -2028991488, 1073745152, -2012213760, 1073744896, -1994387200, 1209076736,
			308365856, -1977609216, 1212222720, 409639648, -1962928896, -1939858432, 1211304960, 385061696, 70320400,
			87228688, 70451488, 87097632, -1923079424, 1213336832, 447985488, 87097616, 88211728, 87163168, 88146208,
			-1911544576, 87097600, -1893718016, 70451456, 88211712, -1874842368, 1211305216, 384072288, 54657536,
			88211712, -1861210368, 54591744, -1844432640, 1397751808, -1825360640, 1397751808, 839909376, 644874240,
			-1810745088, 693108736, -1777190656, 693108736, -1761592832, -1726989312, 1682964480, -1711260416,
			907034368, 1914699776, -1694482432, 907035136, Integer.MIN_VALUE, 1544569856, -1879048192, 1561347584,
			-1879048192, -1677703424, -1659614976, 843055104, -1644017152, -736080640, 69337856, 36766464, -721400320,
			-1744810240, -1627369472, 0, 0
		};
	public int helpState;
	/**
	 * Step of the scrolling label in drawMainMenu, +1 or -1. updateHelpScreen reuses the same
	 * field as the help page number 0..10.
	 */
	public int bobDirection = 1;
	public int bobX;
	public String currentText;
	/**
	 * (type, start, end) triples built by updateHelpScreen for the current help page, with
	 * lineOffsets holding the y offset of each line.
	 */
	public int[] helpSegments;
	public int lineCount;
	public int[] lineOffsets;
	/**
	 * Play mode. 0 to 2 are the regular modes that keep statistics, 3 is the tutorial, 4 and 5 are
	 * editor modes, and 6 is an edited puzzle being played.
	 */
	public static int gameMode;
	/**
	 * Board size choice 0..2; together with gameMode it selects the statistics slot and the
	 * challenge time limit.
	 */
	public static int gridSize;
	/**
	 * Pixel x of each column inside boardImage, 2 + 12 * column, so column 3 starts at x 38;
	 * yPositions does the same for rows.
	 */
	public short[] xPositions;
	public short[] yPositions;
	/**
	 * Size of boardImage in pixels, set by layoutBoard.
	 */
	public int boardImageWidth;
	public int boardImageHeight;
	/**
	 * Top-left corner of the visible board window on screen; the tutorial's last step slides it to
	 * the centre.
	 */
	public int boardX;
	public int boardY;
	/**
	 * Play sub-state, always a single bit: 1 idle, 2 sliding, 4 single reveal, 8 full reveal walk,
	 * 16 digit sets, 32 hint shop, 64 editor confirm, 128 solver, 256 solver result, 512 solved,
	 * 1024 tutorial check.
	 */
	public static int playState;
	public static int prevPlayState;
	/**
	 * Position of the next typed clue digit. In pencil mode it is the nibble 0..3; in editor mode
	 * 0..1 edit the low byte and 2..3 the high byte; above 3 entry ends.
	 */
	public static int clueDigit;

	public static final int[] nibbleMasks = {15, 240, 3840, 61440};
	public static final int[] nibbleShifts = {0, 4, 8, 12};

	public static boolean digitEntryOpen;
	public static boolean reloadCellPending;
	/**
	 * When true, digit keys write into the cell at once; when false, a selection key must open
	 * digit entry first.
	 */
	public static boolean directEntry = true;
	public static boolean editorMode;
	public static boolean challengeMode;
	public static boolean helperEnabled;
	public static boolean autoReveal = true;
	public static int cursorCol;
	public static int cursorRow;
	/**
	 * cursorRow * Board.width + cursorCol; moveCursor and loadCurrentCell keep it in step with the
	 * column and row.
	 */
	public static int cursorCell;
	public static int prevCursorCol;
	public static int prevCursorRow;
	/**
	 * 1-based first and last column of the across run under the cursor, so acrossFirstCol - 1 is
	 * the column of that run's clue cell.
	 */
	public static int acrossFirstCol;
	public static int acrossLastCol;
	public static int prevAcrossFirstCol;
	/**
	 * 1-based first and last row of the down run under the cursor; downFirstRow - 1 is the clue
	 * cell's row.
	 */
	public static int downFirstRow;
	public static int downLastRow;
	public static int prevDownFirstRow;
	public static int acrossRunSum;
	public static int downRunSum;
	/**
	 * Direction of the last move, -1, 0 or 1; the slide animation and the cursor arrow frame read
	 * it.
	 */
	public static int deltaX;
	public static int deltaY;
	/**
	 * 0 in normal play, 1 while a single hint cell is revealed, 2 while the whole solution is
	 * walked cell by cell.
	 */
	public static int revealPhase;
	/**
	 * Outcome code of the hint shop and the solver: 0 fine, -1 not enough coins or an invalid
	 * clue, -3 no solution, -4 or 1 more than one solution.
	 */
	public static int resultCode;
	public static int coins;
	/**
	 * Selected row in two-row screens: the hint option in the shop, or width against height on the
	 * editor size screen.
	 */
	public int activeField;
	public int revealTicks;
	public int moveFrames;
	/**
	 * Pixel position of the cursor inside boardImage, animated while sliding.
	 */
	public static int cursorPixelX, cursorPixelY;
	/**
	 * When true, movement reads pressedKeys instead of heldKeys, so the cursor waits for a fresh
	 * press instead of repeating.
	 */
	public boolean waitForPress;
	public static boolean cursorVisible;
	/**
	 * HUD and play flags: 0 shows the key hints, 1 records edits for replay, 2 to 4 show key
	 * hints, 5 allows the pause menu, 6 is note or clue entry, 7 marks a recorded edit and 8
	 * chooses its icon.
	 */
	public static boolean hudFlags[] = {
			false, false, false, false, false, false, false,
			false, false
		};
	public boolean scrollsVertically = false;
	public boolean scrollsHorizontally = false;

	/**
	 * First visible column and row, in cells.
	 */
	public int scrollCol = 0;
	public int scrollRow = 0;
	/**
	 * Current scroll offset in pixels, which slides toward targetScrollX and targetScrollY by 4
	 * pixels a frame.
	 */
	public int scrollPixelX = 0;
	public int scrollPixelY = 0;
	/**
	 * Size of the visible board window: the whole board image, or 123 by 111 pixels when the board
	 * scrolls.
	 */
	public int viewWidth;
	public int viewHeight;

	/**
	 * Bit 1 requests a repaint of the horizontal bar, bit 2 of the vertical bar.
	 */
	public byte scrollBarsDirty = 0;

	public boolean animating;

	/**
	 * Scroll offset the slide is heading for, scrollCol * 12 and scrollRow * 12.
	 */
	public int targetScrollX = 0;

	public int targetScrollY = 0;

	/**
	 * Copies of the board taken before the solver runs, put back when the solver is cancelled or
	 * the puzzle is rejected.
	 */
	public short savedCellData[];
	public byte savedCellTypes[];

	/**
	 * Solver sub-step: 0 validate, 1 run the solver in slices, 2 judge the result, 3 cancel.
	 */
	public int solverPhase;
	/**
	 * The last recorded edit; the replay key calls applyCellAction(undoCol, undoRow, undoValue,
	 * undoMode).
	 */
	public int undoCol;
	public int undoRow;
	public int undoMode;
	public int undoValue;
	/**
	 * Page of the digit sets panel, three sum lines per page, out of pageCount pages.
	 */
	public int digitSetPage;
	public int pageCount;
	/**
	 * Digit sets for the across and down runs from Board.cluesFor; each set is a mask tested
	 * against Board.maskTable per digit.
	 */
	public short[] acrossDigitSets;
	public short[] downDigitSets;
	/**
	 * Text of the message box, revealed five characters per frame.
	 */
	public String messageText;
	/**
	 * Lines drawn in the banner under the message box; the result, intro and hint shop screens
	 * fill it with '^'-separated values.
	 */
	public String dialogText;
	/**
	 * Unlock message for the reward screen, or null when the last solve unlocked nothing.
	 */
	public String rewardText;
	/**
	 * Labels drawn at the same spot as dialogText in another color, so labels and values must have
	 * matching '^' breaks to line up.
	 */
	public String dialogLabels;
	/**
	 * Frames since the message was set; it drives the text reveal and the blink of the more
	 * marker.
	 */
	public int messageFrames;
	public boolean messageRevealed;
	public boolean prevMessageRevealed;
	/**
	 * True only while drawMessageBox runs.
	 */
	public static boolean isDemo = false;
	/**
	 * Set through setExtraSpacing; it makes the message box 10 pixels taller, drops its scroll bar
	 * and draws the whole text without paging.
	 */
	public static boolean isTrial = false;
	/**
	 * Horizontal shift of the panel 2 figure drawn beside message boxes.
	 */
	public static int figureOffsetX = 0;
	/**
	 * 36 drawCell kinds laying out the fixed 6x6 sample board that renderPreview draws.
	 */
	public byte previewCellKinds[] = {
			0, 0, 11, 11, 11, 0, 0, 11, 2, 5,
			2, 0, 11, 2, 2, 5, 2, 11, 10, 7,
			7, 10, 2, 2, 0, 11, 2, 2, 2, 2,
			0, 11, 2, 2, 2, 0
		};
	/**
	 * (digit, cell) pairs for the sample board, in ascending cell order.
	 */
	public byte previewDigits[] = {
			3, 9, 5, 15, 5, 19, 9, 20, 9, 22,
			7, 23
		};
	/**
	 * Clue words for the sample board, low byte down sum and high byte across sum as in
	 * Board.cellData.
	 */
	public short previewCellData[] = {
			0, 0, 34, 4, 29, 0, 0, 1798, 0, 0,
			0, 0, 4352, 0, 0, 0, 0, 17, 3584, 0,
			0, 4113, 0, 0, 0, 7680, 0, 0, 0, 0,
			0, 5888, 0, 0, 0, 0
		};
	/**
	 * Starfield particles, created on the first drawStarfield call and dropped by resetGame so the
	 * next celebration reseeds them.
	 */
	private static int[] starX, starY, starSpeed, starDrift;
	private static int starWind, starWindTicks;
	/**
	 * When true, each cell's four grid lines are drawn apart, leaving the corners open; when false
	 * a full 12x12 rectangle is drawn.
	 */
	public boolean openCellCorners = true;
	public boolean tintedCells = true;
	public int blockCellColor;
	public int clueCellColor;
	public int gridLineColor;
	/**
	 * Frame of fonts[1] used for kind 9 clue tiles in play; kind 8 uses the frame after it.
	 */
	public int clueTileFrame;
	/**
	 * Color for clues of completed runs, also applied to an image of fonts[6] by loadBackground.
	 */
	public int solvedClueColor;
	/**
	 * Requests drawMarks to redraw the run arrow cells on the next board render.
	 */
	public static boolean marksDirty;

	/**
	 * Requests a repaint of the bottom HUD strip by drawOverlay.
	 */
	public boolean overlayDirty;
	public boolean timerShown;
	/**
	 * Last second the timer drew; drawTimer repaints and adds to totalPlayTime only when the
	 * current second differs.
	 */
	public static int elapsedSeconds;
	/**
	 * elapsedMillis at the last key press or autosave; state 21 autosaves only after a quiet
	 * stretch measured from it.
	 */
	public static long lastCheckpoint;
	/**
	 * Set by every board edit and cleared by the idle autosave.
	 */
	public boolean autoSaveDue;
	/**
	 * Track that is playing, or -1 when none.
	 */
	public static int currentTrack;

	/**
	 * Sound data of the 11 tracks, read once from /sound.dat by loadSounds and played from memory
	 * by playTrack.
	 */
	private static byte[][] packCache = new byte[11][];
	private static Player player = null;
	/**
	 * Key bits from mapKeyCode: pressedKeys holds keys pressed this frame, heldKeys keys still
	 * held, releasedKeys keys released this frame.
	 */
	public static int pressedKeys = 0;
	public static int releasedKeys = 0;
	public static int heldKeys = 0;
	/**
	 * Swallows input for the next two renderFrame calls: the first skips the whole step and the
	 * second runs it with cleared keys.
	 */
	public static boolean keysLocked;
	/**
	 * Frames left before a held key is dropped, reset to 8 by each press or repeat.
	 */
	public int keyHoldTicks = 0;
	/**
	 * Frame counter of the key lock in updateKeyLock, 0 or 1.
	 */
	private int keyLockTicks;

	/**
	 * Uses the whole screen; the 130x130 drawing area is fixed regardless of the screen size.
	 */
	public ResourceLoader()
	{
		setFullScreenMode(true);
		// State 0 starts the boot sequence on the first frame.
		gameState = 0;
	}

	/**
	 * Game thread: repaints at about 15 frames per second until gameState becomes -1, then ends
	 * the MIDlet.
	 */
	public final void run()
	{
		try
		{
			// The back buffer is created once and kept; paint would fail without it.
			if (backBuffer == null)
			{
				backBuffer = Image.createImage(130, 130);
				backBufferGraphics = backBuffer.getGraphics();
			}
		} catch(Exception e){}
		// The canvas is made current only after the buffer exists, so the first paint can render
		// into it.
		Display.getDisplay(GloftPKKR.instance).setCurrent(this);
		while(gameState != -1)
		{
			// Play time accumulates only in state 21 while not suspended, with playState bits 0x13
			// set and revealPhase 0.
			if(gameState == 21 && !suspended && (playState & 0x13) != 0 && revealPhase == 0)
			{
				// Time since the previous frame started, added to the play time.
				long l = System.currentTimeMillis() - frameStartMillis;
				// A clock that went backwards counts as no time.
				if(l < 0L)
				{
					l = 0L;
				}
				// A gap of one second or more adds no play time and stops the music instead.
				if(l < 1000L)
				{
					elapsedMillis += l;
				} else
				{
					stopTrack();
				}
			}
			frameStartMillis = System.currentTimeMillis();
			if(!suspended)
			{
				// repaint only queues a paint; the frame's logic runs inside paint through
				// renderFrame.
				repaint();
				tick++;
			}
			// Frames are paced to about 66 ms each (about 15 per second). When playState is 128
			// the loop only yields, with no pacing.
			if(playState != 128) {
				try {
					// Yields until 66 ms have passed since frameStartMillis; a negative difference
					// also ends the wait.
					for (long l = System.currentTimeMillis() - frameStartMillis; l < 66L && l >= 0L; l = System.currentTimeMillis() - frameStartMillis) {
						Thread.yield();
					}
				} catch (Exception e) {
				}
				continue;
			}
			Thread.yield();
		}
		// After the loop the MIDlet is destroyed and the static instance is cleared.
		GloftPKKR.instance.destroyApp(true);
		GloftPKKR.instance.notifyDestroyed();
		GloftPKKR.instance = null;
	}

	/**
	 * Renders the whole frame into the back buffer, then copies the buffer to the screen clipped
	 * to its 130x130 size.
	 */
	public final void paint(Graphics g)
	{
		renderFrame(backBufferGraphics);
		g.setClip(0, 0, 130, 130);
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	//main
	public final void renderFrame(Graphics g)
	{
		// Nothing is stepped or drawn while hidden.
		if (suspended) {
			return;
		}
		mainGraphics = g;
		// updateKeyLock may clear the key masks here, before the state step reads them.
		updateKeyLock();
		// While a key lock from resume is pending, state stepping and key updates are skipped for
		// this frame.
		if (keysLocked) return;
		try {
			// An exception in one state step is printed and the loop goes on to the next frame.
			updateGameState();
			Thread.yield();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("\n!!ERROR!! main loop::").append(e).toString());
			e.printStackTrace();
		}
		// Runs after the step so pressedKeys stays set for the whole step, and is cleared before
		// the next one.
		updateKeys();
	}

	/**
	 * Remembers the playing track, stops audio, marks the game suspended and drops all key state
	 * so no key stays held after returning.
	 */
	public final void hideNotify()
	{
		suspendedTrack = currentTrack;
		stopTrack();
		suspended = true;
		releasedKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
	}

	/**
	 * Forces a full repaint, locks keys for two frames and restarts music that was playing before.
	 */
	public final void showNotify()
	{
		justResumed = true;
		needsRedraw = true;
		dirty = true;
		suspended = false;
		// Resuming from state 28 returns to 26. Resuming from 34 reloads menuTable entry 53 and
		// returns to 33.
		if(gameState == 28)
		{
			// The pause menu is rebuilt in state 26 instead of resuming play directly.
			gameState = 26;
		} else
		if(gameState == 34)
		{
			cursor = 0;
			menuId = 53;
			menuWord = menuTable[menuId];
			// A step word packs firstItem in bits 24-31, itemCount in bits 20-23 and menuKind in bits
			// 4-7.
			firstItem = menuWord >> 24 & 0xff;
			itemCount = (byte)(menuWord >> 20 & 0xf);
			menuKind = (byte)(menuWord >> 4 & 0xf);
			gameState = 33;
		}
		releasedKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
		// A key press that caused the return is not acted on by the resumed screen.
		keysLocked = true;
		if(suspendedTrack == 0 || suspendedTrack == 1 || suspendedTrack == 2)
		{
			startMusic(suspendedTrack);
		}
	}

	// header: entry count (16-bit LE), then one 32-bit LE offset per entry
	public static final boolean openPack(String packName)
	{
		if(resourceStream != null && packName == packFileName) {
			return true;
		}
		// The name is stored before opening, so it stays set even if the open fails.
		packFileName = packName;
		try
		{
			if(resourceStream != null)
			{
				resourceStream.close();
			}
			// Class.getResourceAsStream with a leading '/' resolves the path from the root of the
			// jar.
			resourceStream = packFileName.getClass().getResourceAsStream(packName);
			packPos = 0;
			streamMarkable = resourceStream.markSupported();
			if(streamMarkable)
			{
				// Marks offset 0, the place reset returns to in seekPackEntry.
				resourceStream.mark(0);
			}
			// Entry count as a 16-bit little-endian value.
			packCount = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
			packHeaderSize = 2 + (packCount << 2);
			packOffsets = new int[packCount];
			packSizes = new int[packCount];
			for(int entryNo = 0; entryNo < packCount; entryNo++)
			{
				// Each offset is a 32-bit little-endian value.
				packOffsets[entryNo] = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8) | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
				if(entryNo != 0)
				{
					// Each size is the gap to the next offset; offsets 0, 100 and 250 give sizes
					// 100 and 150 for the first two entries.
					packSizes[entryNo - 1] = packOffsets[entryNo] - packOffsets[entryNo - 1];
				}
			}
			// After the header the stream sits at the first entry's data.
			packPos = packHeaderSize;
			return true;
		} catch(Exception e)
		{
			System.out.println(new StringBuffer().append("\n!!ERROR!! pack_init::").append(packName).append("::").append(e).toString());
			return false;
		}
	}

	/**
	 * Moves the stream to the start of entry i. Forward moves skip only the gap; backward moves
	 * first return to offset 0, by reset or by reopening the file, and then skip to the entry.
	 */
	public static final void seekPackEntry(int i)
	{
		if(i < 0 || i >= packCount)
		{
			System.out.println("\n!!ERROR!! pack_open::out of boundaries");
			return;
		}
		// Offsets in the table are counted from the end of the header.
		int entryPos = packOffsets[i] + packHeaderSize;
		if(packPos == entryPos)
		{
			return;
		}
		try
		{
			if(packPos > entryPos)
			{
				if(streamMarkable)
				{
					resourceStream.reset();
				} else
				{
					if(resourceStream != null)
					{
						resourceStream.close();
					}
					resourceStream = packFileName.getClass().getResourceAsStream(packFileName);
				}
				// The stream is back at offset 0, so the full entry position is skipped next.
				packPos = 0;
			} else
			{
				// Only the distance from the current position is skipped: at 40 with the entry at
				// 100, 60 bytes.
				entryPos -= packPos;
			}
			skipPackBytes(entryPos);
		} catch(Exception e)
		{
			System.out.println(new StringBuffer().append("\n!!ERROR!! pack_open::").append(e).append("::").append(packFileName).toString());
		}
	}

	/**
	 * Skips nBytes of the pack stream and advances packPos by the same amount.
	 */
	public final static void skipPackBytes(int nBytes)
		throws Exception{

		new DataInputStream(resourceStream).skipBytes(nBytes);
		packPos += nBytes;
	}

	/**
	 * Closes the pack; with resourceStream null, the next openPack reopens even the same name.
	 */
	public static final void closePack()
	{
		try
		{
			if(resourceStream != null)
			{
				resourceStream.close();
				packPos = 0;
				resourceStream = null;
			}
		} catch(Exception e)
		{
			System.out.println(new StringBuffer().append("\n!!ERROR!! pack_close::").append(e).toString());
		}
	}

	/**
	 * Returns the bytes of one entry, or null for an out-of-range index. The entry size comes from
	 * packSizes, so it reads exactly up to the next entry.
	 */
	public static final byte[] readPackEntry(int entryIndex)
	{
		if(entryIndex < 0 || entryIndex >= packCount)
		{
			return null;
		}
		byte entryBytes[] = null;
		int bytesRead = 0;

		seekPackEntry(entryIndex);
		try
		{
			entryBytes = new byte[packSizes[entryIndex]];
			new DataInputStream(resourceStream).readFully(entryBytes);
			bytesRead = entryBytes.length;
		} catch(Exception e)
		{
			System.out.println(new StringBuffer().append("\n!!ERROR!! pack_readAll::").append(entryIndex).append("::").append(e).toString());
			e.printStackTrace();
		}
		// packPos advances by what was read, so the next seek measures from the right place.
		packPos += bytesRead;
		return entryBytes;
	}

	/**
	 * Opens the pack, decodes entry nImage as an image and closes the pack; returns null when any
	 * step fails.
	 */
	public final Image loadPackImage(String filename, int nImage)
	{
		Image image = null;
		try
		{
			byte imageBytes[] = null;
			openPack(filename);
			imageBytes = readPackEntry(nImage);
			// A null entry makes this line throw, and the catch then returns a null image.
			image = Image.createImage(imageBytes, 0, imageBytes.length);
			closePack();
		} catch(Exception e)
		{
			System.out.println(new StringBuffer().append("\n!!ERROR!! img_loadImgFromPack::").append(filename).append("::").append(e).toString());
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Loads an image file from the jar, returning null on failure.
	 */
	public final Image loadJarImage(String filename)
	{
		Image image = null;
		try
		{
			image = Image.createImage(filename);
		} catch(Exception e)
		{
			System.out.println(new StringBuffer().append("\n!!ERROR!! img_loadImgFromJar::").append(filename).append("::").append(e).toString());
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Reads a count byte and then that many modified UTF-8 strings. With limit set, the loop
	 * breaks after index 26, so strings 0 to 26 are filled and the rest of the array stays null.
	 */
	public final void loadTextTable(String filename, boolean limit)
	{
		try
		{
			DataInputStream dataInputStream = null;
			strings = null;
			// The class of a string literal is used only to resolve an absolute path inside the
			// jar.
			dataInputStream = new DataInputStream("".getClass().getResourceAsStream(filename));
			int nStrings = dataInputStream.read() & 0xff;

			strings = new String[nStrings];
			for(int nStr = 0; nStr < nStrings; nStr++)
			{
				strings[nStr] = dataInputStream.readUTF();
				if(nStr > 25 && limit) {
					break;
				}
			}
			dataInputStream.close();
		} catch(Exception e)
		{
			System.out.println(new StringBuffer().append("\n!!!ERROR!!! loadText::").append(filename).append("::").append(e).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the background image for bgId and sets the board colors from that background's style
	 * group; it also recolors image 1 of fonts[6] with the new solvedClueColor.
	 */
	public final Image loadBackground(int bgId)
	{
		Image image = null;
		// bgId indexes boardFillColors (13 entries) and five consecutive boardStyles values, so boardStyles
		// bounds it to 0..11.
		boardFillColor = boardFillColors[bgId];
		try {
			// Background 0 is a plain white image; background n comes from the jar file /n+1.dat,
			// so bgId 2 loads /3.dat.
			if (bgId == 0) {
				Graphics g;
				(g = (image=Image.createImage(130, 130)).getGraphics()).setColor(palette[0]);
				g.fillRect(0, 0, 130, 130);
			}
			else image = loadJarImage(new StringBuffer().append("/").append(bgId+1).append(".dat").toString());
		} catch (Exception e) {
			System.out.println("\nerror in loading bg");
			e.printStackTrace();
		}

		// For example, bgId 2 reads boardStyles[10..14] as top, board width, mode, left and right.
		int offset = bgId * 5;
		blockCellColor = boardStyles[offset + 1];
		clueCellColor = boardStyles[offset + 2];
		gridLineColor = boardStyles[offset + 0];
		clueTileFrame = boardStyles[offset + 3];
		solvedClueColor = boardStyles[offset + 4];
		// res.dat is left open here. fonts[6] must already be loaded (load phase 7) before its
		// image 1 is recolored with solvedClueColor.
		openPack("/res.dat");
		fonts[6].setImageColor(1, solvedClueColor);
		fonts[6].createImage(1);
		return image;
	}

	/**
	 * Chooses backgroundIndex from the setting and returns it: 0 on a first launch with the random
	 * setting, the chosen background, or a random one.
	 */
	public final int pickBackgroundId()
	{
		// When firstLaunch and backgroundOption is 0 the first choice is forced. A positive backgroundOption picks backgroundOption-1
		// directly.
		if(firstLaunch && backgroundOption == 0) {
			backgroundIndex = 0;
		} else if(backgroundOption > 0) {
			backgroundIndex = backgroundOption - 1;
		} else {
			// Random picks repeat until they differ from the last one; indices 7 to 12 also need
			// their unlock bit, Board.maskTable[index - 6], in achievementMask. Indices 0 to 6
			// never need a bit, so a valid pick always exists.
			int prev = backgroundIndex;
			do {
				backgroundIndex = randomBelow(13);
			} while (backgroundIndex == prev || (backgroundIndex >= 7 && (Board.maskTable[backgroundIndex - 7 + 1] & achievementMask) == 0));
		}
		return backgroundIndex;
	}

	/**
	 * Returns a value in 0..i-1. A Java remainder keeps the sign of nextInt, so Math.abs folds
	 * negatives back: -17 % 13 is -4, giving 4. i must be above 0.
	 */
	public static final int randomBelow(int i)
	{
		int j = random.nextInt();
		return Math.abs(j % i);
	}

	/**
	 * One boot step per call: phase 0 resolves the promo links and phase 2 loads sheet slot 7;
	 * other phases load nothing. Each call advances initPhase and requests a repaint, so the
	 * splash is redrawn between steps.
	 */
	public final void runInitStep()
	{
		switch(initPhase)
		{
		default:
			break;
		case 0:
			// replace each property key with its value from the application descriptor
			for(int i = 0; i <= 3; i++)
			{
				// Each slot still holds the property key at this point, and after this it holds
				// the property value.
				promoUrls[i] = ((MIDlet)GloftPKKR.instance).getAppProperty(promoUrls[i]);
			}
			break;

		case 2:
			// 0x40580000 asks for two images, with color values 0 and 11 from bits 24-28 and
			// 19-23.
			loadAnimSlotPacked(7, 0x40580000, "/res.dat", 9);
			break;
		}
		initPhase++;
		dirty = true;
	}

	/**
	 * Loads one group of resources per call for phases 3 to 10; any later phase moves on to state
	 * 13. Each call is followed by a progress screen repaint in state 11.
	 */
	public final void runLoadStep()
	{
		switch(initPhase)
		{
		default:
			setState(13);
			break;
		case 3:
			break;

		case 4:
			backImage = loadJarImage("/s.dat");
			break;

		case 5:
			// The pack index override is (digitFontStyle + 1) & 0xf, and the sheet goes into slot 5.
			// 0x6110C000 requests 3 colors.
			loadAnimSlotPacked(5 | (1 + digitFontStyle & 0xf) << 4, 0x6110C000, "/fntp.dat", 0);
			break;

		case 6:
			// 0x44580000 asks for two images with color values 4 and 11.
			loadAnimSlotPacked(9, 0x44580000, "/res.dat", 7);
			break;

		case 7:
			// Board.init runs in this step; the sheet loaded into slot 6 here is the one
			// loadBackground later recolors.
			Board.init();
			loadAnimSlotPacked(6, 0x61008000, "/res.dat", 5);
			break;

		case 8:
			// Slot 8 refers to the same sheet as slot 7, so the HUD text and menu text share
			// colors.
			fonts[8] = fonts[7];
			loadAnimSlot(1, "/res.dat", 15);
			break;

		case 9:
			// 0x21000000 asks for one image with color value 1.
			loadAnimSlotPacked(0xa, 0x21000000, "/res.dat", 11);
			loadAnimSlot(2, "/res.dat", 13);
			break;

		case 10:
			loadAnimSlot(0, "/res.dat", 1);
			loadSounds();
			loadAnimSlot(3, "/res.dat", 3);
			break;
		}
		initPhase++;
		dirty = true;
	}

	/**
	 * Replaces slot animSlot with a fresh sheet read from the pack entry, builds image 0 and pairs
	 * a new Panel with it. Any old sheet and panel in the slot are released first.
	 */
	public final void loadAnimSlot(int animSlot, String animPackFile, int animEntry)
	{
		if(fonts[animSlot] != null)
		{
			fonts[animSlot].releaseAll();
			fonts[animSlot] = null;
		}
		if(panels[animSlot] != null)
		{
			panels[animSlot].sheet = null;
			panels[animSlot] = null;
		}
		fonts[animSlot] = new SpriteSheet();
		fonts[animSlot].loadSpriteData(animPackFile, animEntry);
		fonts[animSlot].createImage(0);
		panels[animSlot] = new Panel(fonts[animSlot]);
	}

	// packedSlot: low nibble = slot, high nibble = pack index override;
	// packedColors: top 3 bits = color count, followed by 5 bits per color
	public final void loadAnimSlotPacked(int packedSlot, int packedColors, String sheetPackFile, int sheetEntry)
	{
		// For example 5 | (1 + 2) << 4 is 0x35, giving slot 5 with an image entry override of 3.
		int imageEntryOverride = packedSlot >> 4 & 0xf;
		packedSlot &= 0xf;
		if(fonts[packedSlot] != null)
		{
			fonts[packedSlot].releaseAll();
			fonts[packedSlot] = null;
		}
		fonts[packedSlot] = new SpriteSheet();
		fonts[packedSlot].loadSpriteData(sheetPackFile, sheetEntry);
		// An override of 0 keeps the image entry named in the sheet data.
		if(imageEntryOverride > 0)
		{
			fonts[packedSlot].imageEntry = imageEntryOverride;
		}
		// 0x40580000 >> 29 is 2, so two images are made; a count of 0 builds a single default
		// image instead.
		int colorCount = packedColors >> 29 & 7;
		if(colorCount > 0)
		{
			fonts[packedSlot].allocImages(colorCount);
			for(int colorNo = 0; colorNo < colorCount; colorNo++)
			{
				// Color n sits five bits below color n - 1, starting at bits 24-28, so colors 0, 1
				// and 2 come from shifts 24, 19 and 14.
				fonts[packedSlot].setImageColor(colorNo, packedColors >> 24 - colorNo * 5 & 0x1f);
			}
			fonts[packedSlot].createImage(-1);
			return;
		} else
		{
			fonts[packedSlot].createImage(0);
			return;
		}
	}

	/**
	 * Changes gameState and resets the message reveal, so the next screen's message box starts
	 * from its first frame.
	 */
	public final void setState(int gameState)
	{
		messageFrames = 0;
		messageRevealed = false;
		this.gameState = gameState;
		if(this.gameState == 21)
		{
			// marksDirty is set on the first entry into state 21 and is never cleared here.
			marksDirty = true;
		}
	}


	/**
	 * Runs one step of the top-level state machine. Many states draw on the frame where
	 * needsRedraw is set and do their work on a later frame, so each staged step shows its screen
	 * before it blocks. needsRedraw and justResumed last exactly one step.
	 */
	public final void updateGameState() throws Exception {
		if (dirty) {
			// dirty set during the last step becomes needsRedraw for this one.
			dirty = false;
			needsRedraw = true;
		}
		switch (gameState) {
		case 0:
			currentTrack = -1;
			setState(1);
			break;
		case 1:
			// The splash image is read from entry 0 of /res.dat before the boot steps start.
			backImage = loadPackImage("/res.dat", 0);
			setState(2);
			initPhase = 0;
			dirty = true;
			break;
		case 2:
			// The splash is painted on the repaint frame; every other frame runs one boot step.
			if (needsRedraw) {
				mainGraphics.setColor(0);
				mainGraphics.fillRect(0, 0, 130, 130);
				mainGraphics.drawImage(backImage, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				runInitStep();
				// After phases 0 to 2 the settings and statistics are read and the save slot flags
				// are checked, then loading continues at phase 3.
				if (initPhase >= 3) {
					loadGame(0);
					loadGame(1);
					loadSavedSlotFlags();
					initPhase = 3;
					setState(3);
				}
			}
			break;
		case 3:
				// langMode starts at -1 and is set to 0 here, so firstLaunch is true only on the
				// first pass through this state.
				firstLaunch = langMode < 0;
				langMode = 0;
				setState(7);
				// Only strings 0 to 26 are needed for the screens up to the loader; state 13
				// reloads the full table.
				loadTextTable("/text.dat", true); // load the text table
			break;
		case 7:
			setState(8);
			dirty = true;
			break;
		case 8:
			// Sound question screen, drawn once on the repaint frame.
			if (needsRedraw) {
				mainGraphics.setColor(0xbc4200);
				mainGraphics.fillRect(0, 0, 130, 130);
				fonts[7].drawText(mainGraphics, strings[2], 65, 65, 33);
				drawButtons(mainGraphics, fonts[7], strings[13], strings[12], 0);
			} else if ((pressedKeys & 0x100000) != 0) {
				soundOn = false;
				setState(9);
			} else if ((pressedKeys & 0x80810) != 0) {
				soundOn = true;
				setState(9);
			}
			break;
		case 9:
			setState(10);
			break;
		case 10:
			// An initPhase of 3 or less means the menus' resources are not loaded yet, so the
			// loader runs; otherwise the game returns to the main menu through the loading screen.
			if (initPhase <= 3) {
				setState(11);
				initPhase = 3;
				dirty = true;
				// A random tip is chosen for the loading screen.
				tipIndex = randomBelow(11);
			} else {
				backImage = null;
				nextState = 17;
				setState(12);
				dirty = true;
				stopTrack();
			}
			break;
		case 11:
			if (needsRedraw) {
				// The progress screen is painted on repaint frames; each other frame loads one
				// group.
				drawProgress(3, true);
			} else {
				runLoadStep();
			}
			break;
		case 12:
			// Generic loading screen: it is drawn on one frame, and on the next the game is reset,
			// the sheets nextState needs are reloaded and nextState is entered.
			if (needsRedraw) {
				drawProgress(65, false);
			} else {
				resetGame();
				if (backImage == null)
					backImage = loadJarImage("/s.dat");
				// The menu states need slots 9 and 7 with their menu colors; the promo state needs
				// slot 9 with the single color value 0.
				if (nextState == 17 || nextState == 18) {
					loadAnimSlotPacked(9, 1146617856, "/res.dat", 7);
					loadAnimSlotPacked(7, 1079508992, "/res.dat", 9);
				} else if (nextState == 32)
					loadAnimSlotPacked(9, 536870912, "/res.dat", 7);
				dirty = true;
				setState(nextState);
				// Entering 18 directly skips state 17's setup, so menu music starts and keys lock
				// here.
				if (nextState == 18) {
					startMusic(2);
					keysLocked = true;
				}
			}
			break;
		case 13:
			loadTextTable("/text.dat", false);
			setState(17);
			break;
		case 14:
			// An initPhase of 8, set before restarting an editor puzzle, skips the earlier load
			// steps; other games load from phase 3.
			if (initPhase != 8) {
				initPhase = 3;
			}
			setState(15);
			dirty = true;
			editorMode = (gameMode == 4 || gameMode == 5);
			break;
		case 15:
			if (needsRedraw) {
				drawProgress(3, true);
			} else {
				// Entries 2 and 110 restore the saved board from slot 2 instead of building a new
				// one. State 42 sets firstItem to -1, so a retry from the end dialog always starts
				// a new game.
				runGameLoadStep((firstItem + cursor) != 2 && (firstItem + cursor) != 110);
			}
			break;
		case 16:
			cursor = -1;
			// The tutorial goes straight to play; other modes show their intro box in state 38
			// first.
			if (gameMode == 3) {
				keysLocked = true;
				setState(20);
			} else {
				keysLocked = true;
				setState(38);
			}
			break;
		case 17:
			// Builds the main menu. Without a saved game its first item is hidden by starting one
			// entry later and showing one fewer.
			inGameSession = false;
			challengeMode = false;
			cursor = 0;
			menuId = 1;
			menuWord = menuTable[menuId];
			menuKind = (byte) (menuWord >> 4 & 0xf);
			menuScrollOffset = 0;
			if (hasSavedGame) {
				itemCount = (byte) (menuWord >> 20 & 0xf);
				firstItem = menuWord >> 24 & 0xff;
			} else {
				itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 1);
				firstItem = (menuWord >> 24 & 0xff) + 1;
			}
			highlightItem = cursor;
			setState(18);
			dirty = true;
			menuMusicPending = true;
			keysLocked = true;
			break;
		case 18:
			updateMenu();
			// A failed start of the menu music is retried here each frame while menuMusicPending
			// stays set.
			if (menuMusicPending) {
				menuMusicPending = false;
				startMusic(2);
			}
			break;
		case 19:
			startMusic(6);
			setState(14);
			break;
		case 20:
			// Loading leaves the pack open, so it is closed before play starts.
			closePack();
			firstLaunch = false;
			inGameSession = true;
			dirty = true;
			setState(21);
			break;
		case 21:
			// timeLimits holds seconds and is indexed by gameMode + gridSize * 3. For example, 120
			// gives a 120000 ms limit. elapsedMillis is clamped to the limit so the result screen
			// never shows more than the limit.
			if (challengeMode && ((timeLimits[gameMode + gridSize * 3] * 1000) - elapsedMillis) <= 0L) {
				puzzleSolved = false;
				elapsedMillis = timeLimits[gameMode + gridSize * 3] * 1000;
				setState(41);
			} else if (((pressedKeys & 0x80000) != 0 || justResumed) && hudFlags[5]) {
				setState(26);
				break;
			}
			updateFrame();
			// A key press restarts the idle time. An autosave to slot 2 happens only when edits
			// are pending and 6 or more seconds passed since the last press or save.
			if (pressedKeys != 0) {
				lastCheckpoint = elapsedMillis;
			} else if ((elapsedMillis - lastCheckpoint) / 1000L > 5L && autoSaveDue) {
				lastCheckpoint = elapsedMillis;
				saveGame(2);
				autoSaveDue = false;
			}
			break;
		case 22:
			// Editor mode 4 goes straight to the end dialog; other modes show the results first.
			if (gameMode == 4) {
				setState(41);
			} else {
				setState(35);
			}
			break;
		case 26:
			cursor = 0;
			menuId = 71;
			menuWord = menuTable[menuId];
			firstItem = menuWord >> 24 & 0xff;
			itemCount = (byte) (menuWord >> 20 & 0xf);
			menuKind = (byte) (menuWord >> 4 & 0xf);
			menuMode = 0;
			// Lowering itemCount hides entries from the pause menu. processInput skips the matching
			// rows from row 73 (row 75 for menuMode 2) by adding the same amount to cursor.
			if (gameMode == 3 && tutorialStep < 81) {
				menuMode = 3;
				itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 3);
			} else if (gameMode == 3) {
				menuMode = 2;
				itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 1);
			} else if (gameMode == 4 || gameMode == 5) {
				menuMode = 1;
				itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 2);
			} else if (challengeMode) {
				menuMode = 5;
				itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 1);
			}
			setState(27);
			setHudFlag(0, false);
			dirty = true;
			break;
		case 27:
			updatePauseMenu();
			break;
		case 28:
			// Returns to play, showing the key hints unless the full reveal is running or the
			// digit sets panel is open.
			setHudFlag(0, revealPhase != 2);
			if (playState == 16) {
				setHudFlag(0, false);
			}
			dirty = true;
			setState(21);
			break;
		case 32:
			// Promo pages open on the page last shown.
			cursor = promoIndex;
			menuId = 51;
			menuWord = menuTable[menuId];
			firstItem = menuWord >> 24 & 0xff;
			itemCount = (byte) (menuWord >> 20 & 0xf);
			menuKind = (byte) (menuWord >> 4 & 0xf);
			setState(33);
			dirty = true;
			break;
		case 33:
			if (!boxCleared) {
				// While the link box is on screen, these keys paint it over before the page
				// changes, so the blinking box is not left behind.
				if (pressedKeys == 0x400 || pressedKeys == 0x1000) {
					System.out.println(new StringBuffer().append("Erasing red text, forced: ").append(boxX).append(", ").append(boxY).append(", ").append(boxWidth).append(", ").append(boxHeight).toString());
					mainGraphics.setColor(0xbc4200);
					mainGraphics.fillRect(boxX, boxY, boxWidth, boxHeight);
					setRedTextBox(true, 0, 0, 0, 0);
				}
			}
			updateMoreGames();
			break;
		case 34:
			setState(32);
			break;
		case 35: {
			// The results box lists the time, the hints bought and accuracy. Accuracy is
			// correctMarks as a percentage of fillableCells, 0 when there are none: 27 of 36 gives
			// 75%. Challenge mode leaves the hints line out of both values and labels so they stay
			// aligned.
			int seconds = (int) (elapsedMillis / 1000L);
			if (gameMode == 3) {
				figureOffsetX = 8;
				showMessage(strings[160], 6);
			} else {
				figureOffsetX = 8;
				showMessage(new StringBuffer().append(strings[64]).append(strings[67 + randomBelow(5)]).toString(), 6);
			}
			dialogText = new StringBuffer().append("^^").append(formatTime((long) seconds))
					.append(challengeMode ? "" : new StringBuffer().append("^^^^").append(hintsBought).toString()).append("^^^^")
					.append(fillableCells == 0 ? 0 : (correctMarks * 100) / fillableCells).append('%').toString();
			dialogLabels = new StringBuffer().append(strings[76])
					.append(challengeMode ? "" : new StringBuffer().append(":^^^^").append(strings[81]).toString())
					.append(":^^^^").append(strings[83]).append(":").toString();
			dirty = true;
			setState(36);
			break;
		}
		case 36:
			// The results box stays until a 0x80810 key press.
			if (needsRedraw) {
				mainGraphics.setClip(0, 0, 130, 130);
				drawBackground();
			}
			filterMessageBoxKeys();
			drawMessageBox(6, 5, 118, 42, 0);
			drawButtons(mainGraphics, null, null, strings[1], 0);
			if ((pressedKeys & 0x80810) != 0) {
				setState(37);
			}
			break;
		case 37:
			figureOffsetX = 0;
			setState(47);
			break;
		case 38:
			// Spends frames on the progress bar until initPhase passes 10, then prepares the intro
			// box for the mode.
			if (initPhase <= 10) {
				initPhase++;
				drawProgress(3, true);
			} else {
				dirty = true;
				if (gameMode == 4) {
					showMessage(strings[113], 6);
					dialogText = strings[114];
					dialogLabels = null;
				} else if (gameMode == 5) {
					showMessage(strings[162], 6);
					dialogText = strings[114];
					dialogLabels = null;
				} else {

					if (challengeMode) {
						// 36 is the character '$', replaced by the time limit in minutes: 480
						// seconds shows 8.
						int indexOf = strings[166].indexOf(36);
						showMessage(new StringBuffer().append(strings[166].substring(0, indexOf)).append(
								timeLimits[gameMode + gridSize * 3] / 60).append(strings[166].substring(indexOf + 1))
								.toString(), 6);
					} else {
						showMessage(strings[74], 6);
					}
					// Values and labels are drawn at the same spot and line up by their '^'
					// breaks: size, mode name, and coins or the time limit.
					dialogText = new StringBuffer().append("^^").append(Board.width).append(" X ").append(Board.height).append(
							"^^^^").append(strings[gameMode + 34]).append("^^^^").append(
							challengeMode ? (timeLimits[gameMode + gridSize * 3] / 60) : coins).append(
							challengeMode ? ":00" : "").toString();
					dialogLabels = new StringBuffer().append(strings[73]).append(":^^^^").append(strings[75]).append(":^^^^")
							.append(strings[challengeMode ? 76 : 52]).append(":").toString();
				}
				setState(39);
			}
			break;
		case 39:
			if (needsRedraw) {
				mainGraphics.setClip(0, 0, 130, 130);
				drawBackground();
			}
			filterMessageBoxKeys();
			drawHeaderBars();
			drawMessageBox(6, 5, 118, 42, 2);
			drawButtons(mainGraphics, null, null, strings[1], 0);
			if ((pressedKeys & 0x80810) != 0) {
				setState(40);
			}
			break;
		case 40:
			// Editor modes go to the size screen, others into play.
			setState(editorMode ? 44 : 20);
			break;
		case 41:
			// End dialog: the 0x80810 keys start a new game of the same mode, the 0x100000 key
			// returns to the menu through state 10.
			if (challengeMode && !puzzleSolved) {
				showMessage(strings[165], 6);
				startMusic(1);
			} else {
				showMessage(strings[gameMode == 4 ? 121 : 72], 6);
			}
			dialogText = null;
			dialogLabels = null;
			dirty = true;
			setState(42);
			break;
		case 42:
			if (needsRedraw) {
				mainGraphics.setClip(0, 0, 130, 130);
				drawBackground();
			}
			filterMessageBoxKeys();
			drawMessageBox(6, 5, 118, 42, 4);
			drawButtons(mainGraphics, fonts[7], strings[13], strings[12], 0);
			if ((pressedKeys & 0x80810) != 0) {
				stopTrack();
				// firstItem -1 makes state 15 build a new board.
				firstItem = -1;
				cursor = 0;
				setState(14);
			} else if ((pressedKeys & 0x100000) != 0) {
				stopTrack();
				setState(43);
			}
			break;
		case 43:
			setState(10);
			break;
		case 44:
			showMessage(strings[127], 6);
			dialogText = strings[126];
			dialogLabels = null;
			// The editor size screen starts at 8 by 8 with the width selected.
			Board.height = 8;
			Board.width = 8;
			activeField = 0;
			setState(45);
			dirty = true;
			break;
		case 45:
			if ((pressedKeys & 0x80810) != 0) {
				initPhase = 3;
				dirty = true;
				setState(46);
			} else if ((pressedKeys & 0x101) != 0) {
				if (activeField == 0) {
					// Width cycles upward through 6 to 10: 8 gives 9 and 10 wraps to 6 + 5 % 5 =
					// 6.
					Board.width = 6 + (Board.width - 6 + 1) % 5;
				} else {
					Board.height = 6 + (Board.height - 6 + 1) % 5;
				}
			} else if ((pressedKeys & 0x4002) != 0) {
				if (activeField == 0) {
					// Width cycles downward: 8 gives 6 + 6 % 5 = 7 and 6 wraps to 6 + 4 % 5 = 10.
					Board.width = 6 + (Board.width - 2) % 5;
				} else {
					Board.height = 6 + (Board.height - 2) % 5;
				}
			} else if ((pressedKeys & 0x404) != 0) {
				activeField = 0;
			} else if ((pressedKeys & 0x1008) != 0) {
				activeField = 1;
			}
			if (needsRedraw) {
				drawBackground();
			}
			drawMessageBox(6, 5, 118, 42, 2);
			// Alternates 0 and 1 every 3 ticks, nudging the arrows around the selected field by
			// one pixel.
			int frame = (int) ((tick / 3L) % 2L);
			mainGraphics.setColor(0xfe7b21);
			fillRect(mainGraphics, 23, 72, 58, 26);
			fonts[7].drawText(mainGraphics, String.valueOf(Board.width), 30, 85, 17);
			fonts[7].drawText(mainGraphics, "X", 50, 85, 17);
			fonts[7].drawText(mainGraphics, String.valueOf(Board.height), 70, 85, 17);
			fonts[0].drawFrame(mainGraphics, 31, activeField == 0 ? 30 : 70, 79 - frame);
			fonts[0].drawFrame(mainGraphics, 33, activeField == 0 ? 30 : 70, 93 + frame);
			if (activeField == 0) {
				fonts[0].drawFrame(mainGraphics, 32, 36 + frame, 89);
			} else {
				fonts[0].drawFrame(mainGraphics, 34, 60 - frame, 89);
			}
			drawButtons(mainGraphics, fonts[7], null, strings[161], 0);
			break;
		case 46:
			// Fills the progress bar up to phase 8, then starts state 15 at phase 8, where
			// runGameLoadStep builds the board of the chosen size.
			if (initPhase < 8) {
				initPhase++;
				drawProgress(3, true);
			} else {
				initPhase = 8;
				dirty = true;
				setState(15);
			}
			break;
		case 47:
			dirty = true;
			// With no unlock to announce, the reward screen is skipped.
			if (rewardText == null) {
				setState(49);
			} else {
				dialogText = rewardText;
				startMusic(0);
				setState(48);
			}
			break;
		case 48:
			mainGraphics.setClip(0, 0, 130, 130);
			drawBackground();
			if (challengeMode) {
				// In challenge mode the banner is raised and the unlocked figure is drawn below
				// the text.
				drawBanner(39, 60, 0xfe7b21);
				fonts[7].drawWrappedText(mainGraphics, dialogText, 65, 56, 3);
			} else {
				drawBanner(33, 60, 0xfe7b21);
				fonts[7].drawWrappedText(mainGraphics, dialogText, 65, 63, 3);
			}
			drawStarfield(mainGraphics);
			drawHeaderBars();
			drawButtons(mainGraphics, null, null, strings[1], 0);
			if (challengeMode) {
				mainGraphics.setColor(0xfe7b21);
				fillRect(mainGraphics, 46, 72, 50, 27);
				panels[3].draw(0, 0, 0, true);
			}
			if ((pressedKeys & 0x80810) != 0) {
				setState(49);
			}
			break;
		case 49:
			// The tutorial returns to the menu through state 10; other modes show the end dialog.
			puzzleSolved = true;
			setState(gameMode == 3 ? 10 : 41);
			break;
		default:
			// Any other state ends the run loop.
			setState(-1);
			break;
		}
		needsRedraw = false;
		justResumed = false;
	}

	/**
	 * Draws the soft key labels in the bottom corners, at y 129 for style 0 and y 119 otherwise.
	 * strings[0] and strings[1] without a sheet become icon frames 51 and 52; any other label
	 * needs a non-null sheet.
	 */
	public final void drawButtons(Graphics graphics, SpriteSheet sheet, String leftText, String rightText, int style) {
		int shift = 0;
		int y;
		if (style == 0) {
			y = 129;
		} else {
			y = 119;
		}
		if (leftText != null) {
			if (leftText.equals(strings[0]) && sheet == null) {
				fonts[0].drawFrame(graphics, 51, 1, y);
			} else {
				// Two specific labels are drawn one pixel lower than the rest.
				if (leftText.compareTo("ZP\u00a3T") == 0)
					shift = 1;
				sheet.drawText(graphics, leftText, 1, y + shift, 36);
				shift = 0;
			}
		}
		if (rightText != null) {
			if (rightText.equals(strings[1]) && sheet == null) {
				fonts[0].drawFrame(graphics, 52, 120, y);
			} else {
				if (rightText.compareTo("OK") == 0)
					shift = 1;
				sheet.drawText(graphics, rightText, 129, y + shift, 40);
			}
		}
	}

	/**
	 * Loading screen: background, caption and tip are drawn only on repaint frames, while the bar
	 * segments are drawn every call.
	 */
	public final void drawProgress(int messageKey, boolean showBar) {
		if (needsRedraw) {
			mainGraphics.setClip(0, 0, 130, 130);
			mainGraphics.setColor(0xbc4200);
			mainGraphics.fillRect(0, 0, 130, 130);
			fonts[7].selectColor(0);
			fonts[7].drawText(mainGraphics, strings[messageKey], 65, 110, 17);
			if (showBar) {
				fonts[7].drawText(mainGraphics, strings[25], 65, 15, 17);
				fonts[7].drawWrappedText(mainGraphics, strings[14 + tipIndex], 65, 60, 3);
			}
		}
		if (showBar) {
			// Editor and edited-puzzle loads inside a session start at phase 8, so their bar spans
			// only phases 8 to 11.
			int startPhase = (gameMode == 4 || gameMode == 5 || gameMode == 6) && inGameSession ? 8 : 3;
			// This scales initPhase from startPhase..11 onto 0..9 segments. For example,
			// startPhase 3 and initPhase 7 give 4 * 9 / 8 = 4. progressBarColors has 9 entries, so
			// filled must not exceed 9, which means initPhase must not exceed 11.
			int filled = (initPhase - startPhase) * 9 / (11 - startPhase);
			// When the bar is full on a repaint frame, the tip index moves on for the next load.
			if (needsRedraw && showBar && filled == 9) {
				tipIndex = (tipIndex + 1) % 11;
			}
			for (int step = filled - 1; step >= 0; step--) {
				mainGraphics.setColor(progressBarColors[step]);
				mainGraphics.fillRect(2 + 14 * step, 120, 14, 10);
				mainGraphics.fillTriangle(2 + 14 * (step + 1), 120, 2 + 14 * (step + 1), 130, 2 + 14 * (step + 1) + 0, 130);
				// Segment numbers 1 to 9 are drawn inside their segments, the first 2 px further
				// right.
				fonts[7].drawText(mainGraphics, new StringBuffer().append("").append(step + 1).toString(),
						(step == 0 ? 8 : 6) + 14 * step, 122, 20);
			}
		}
	}

	/**
	 * Shared menu input. The 0x100000 key goes to the parent menu in bits 12-19 of menuWord, a
	 * selection key follows the item's target in bits 16-23, and arrow keys move the cursor in a
	 * way that depends on menuKind.
	 */
	public final void processInput() {
		// While menuMode is 7 or 9 and above, menu input is ignored.
		if (menuMode == 7 || menuMode >= 9) {
			return;
		}
		// On resume, the pause, options and promo menus restart at their first row.
		if (justResumed && (menuId == 71 || menuId == 80 || menuId == 53)) {
			cursor = 0;
		}
		int itemAction = 0;
		keyAction = 0;
		if ((pressedKeys & 0x100000) != 0) {
			keyAction = 1;
			itemAction = menuWord >> 12 & 0xff;
			// While challengeMode, action 17 is redirected to 33.
			if (itemAction == 17 && challengeMode) {
				itemAction = 33;
			}
			if (itemAction > 0) {
				// The parent's cursor comes from bits 8-11, so the row that led to this menu is
				// selected again.
				cursor = (byte) (menuWord >> 8 & 0xf);
			} else if (menuId == 71) {
				if (gameMode == 3) {
					showMessage(strings[tutorialStepWord >> 24 & 0xff], 4);
				}
				setState(28);
				return;
			} else if (menuId == 14) {
				cursor = (byte) gameMode;
				setMenu(21 + gridSize * 4);
				return;
			} else if (menuId == 53) {
				setState(34);
				return;
			} else if (menuId == 57) {
				setState(32);
				return;
			}
		} else if (menuScrollOffset == 0 && (pressedKeys & 0x80810) != 0 && menuWord != 0x400f20 && menuKind != 5) {
			keyAction = 2;
			if (firstItem > 0) {
				// The cursor counts visible rows, so it is moved past the rows drawInGameMenu
				// leaves out. If firstItem is 72 in menuMode 3, visible row 1 is entry 73 and
				// becomes 76.
				if (menuId == 71) {
					if (menuMode == 3 && (firstItem + cursor) >= 73) {
						cursor += 3;
					} else if (menuMode == 1 && (firstItem + cursor) >= 73) {
						cursor += 2;
					} else if (menuMode == 2 && (firstItem + cursor) >= 75) {
						cursor++;
					} else if (menuMode == 5 && (firstItem + cursor) >= 73) {
						cursor++;
					}
				} else if (menuId == 80 && menuMode == 4 && (firstItem + cursor) >= 83) {
					cursor++;
				}
				int checkedIndex = -1;
				// A locked item may point to another entry, whose word is used instead.
				if (itemLocked) {
					checkedIndex = checkLockedItem();
				}
				if (checkedIndex >= 0) {
					itemWord = menuTable[checkedIndex];
				} else {
					itemWord = menuTable[firstItem + cursor];
				}
				// Items with a target of 0 act only through the caller's switch on firstItem +
				// cursor, so they return here.
				itemAction = itemWord >> 16 & 0xff;
				if (itemAction <= 0) {
					checkLockedItem();
					return;
				}
				// Bits 12-15 of the item give the cursor in the target menu.
				cursor = (byte) (itemWord >> 12 & 0xf);
			}
		}
		if (itemAction > 0) {
			setMenu(itemAction);
		} else if (menuKind == 0) {
			if ((pressedKeys & 0x101) != 0) {
				// Adding itemCount before the modulo keeps the result non-negative when moving back
				// from 0. For example, cursor 0 with 4 entries gives 3. itemCount must be above 0.
				cursor = (byte) ((cursor + itemCount - 1) % itemCount);
				needsRedraw = true;
			} else if ((pressedKeys & 0x4002) != 0) {
				cursor = (byte) ((cursor + 1) % itemCount);
				needsRedraw = true;
			}
		} else if (menuKind == 1) {
			if ((pressedKeys & 0x101) != 0 && menuScrollOffset == 0) {
				// menuScrollOffset starts at ±8 and is halved each call: 8, 4, 2, 1, 0, or -8, -4, -2, -1,
				// 0 since Java truncates toward zero. The menu stays dirty until it reaches 0.
				menuScrollOffset = -8;
				cursor = (byte) ((cursor + itemCount - 1) % itemCount);
				needsRedraw = true;
			} else if ((pressedKeys & 0x4002) != 0 && menuScrollOffset == 0) {
				menuScrollOffset = 8;
				cursor = (byte) ((cursor + 1) % itemCount);
				needsRedraw = true;
			}
			highlightItem = cursor;
			// Only on the first animation frame, while |menuScrollOffset| is above 4, the previous entry is
			// still shown.
			if (menuScrollOffset > 4) {
				highlightItem = (byte) (cursor - 1);
			}
			if (menuScrollOffset < -4) {
				highlightItem = (byte) (cursor + 1);
			}
			menuScrollOffset /= 2;
			if (menuScrollOffset != 0) {
				dirty = true;
			}
		} else if (menuKind == 4 || menuKind == 5) {
			if ((pressedKeys & 0x404) != 0 && itemCount > 1) {
				cursor = (byte) ((cursor + itemCount - 1) % itemCount);
				needsRedraw = true;
				menuMode = 8;
				keysLocked = true;
			} else if ((pressedKeys & 0x1008) != 0 && itemCount > 1) {
				cursor = (byte) ((cursor + 1) % itemCount);
				needsRedraw = true;
				menuMode = 8;
				keysLocked = true;
			} else if (menuScrollOffset == 0 && (pressedKeys & 0x80810) != 0 && menuKind == 5 && !itemLocked) {
				menuMode = 9;
				needsRedraw = true;
			}
		} else if (menuKind == 2) {
			if ((pressedKeys & 0x404) != 0) {
				cursor = (byte) ((cursor + itemCount - 1) % itemCount);
				promoIndex = cursor;
				menuMode = 8;
				keysLocked = true;
				needsRedraw = true;
			} else if ((pressedKeys & 0x1008) != 0) {
				cursor = (byte) ((cursor + 1) % itemCount);
				promoIndex = cursor;
				menuMode = 8;
				keysLocked = true;
				needsRedraw = true;
			} else if ((pressedKeys & 0x80000) != 0 || justResumed) {
				promoIndex = cursor;
				cursor = 0;
				menuId = 53;
				menuWord = menuTable[menuId];
				firstItem = menuWord >> 24 & 0xff;
				itemCount = (byte) (menuWord >> 20 & 0xf);
				menuKind = (byte) (menuWord >> 4 & 0xf);
				needsRedraw = true;
			} else if ((pressedKeys & 0x100800) != 0 && hasUrl) {
				promoIndex = cursor;
				cursor = 0;
				setMenu(57);
			}
		}
		// The lock state is refreshed for the new cursor after every input.
		checkLockedItem();
		keyAction = 0;
	}

	/**
	 * Stats arrays have one slot for each of the nine selections shown by drawStats.
	 */
	// Packed menu entry: first item (bits 24-31), item count (20-23), parent menu (12-19),
	// parent selection (8-11), menu type (4-7), title flag (0-3)
	// Page-based text scrolling: total lines, first shown line, lines per page

	public final void setMenu(int newMenu) {
		int previousMenu = this.menuId;
		this.menuId = newMenu;
		menuWord = menuTable[this.menuId];
		firstItem = menuWord >> 24 & 0xff;
		itemCount = (byte) (menuWord >> 20 & 0xf);
		menuKind = (byte) (menuWord >> 4 & 0xf);
		menuScrollOffset = 0;
		highlightItem = cursor;
		needsRedraw = true;
		switch (newMenu) {
		case 1:
			// Leaving the help screen frees its buffers and resets the label scroll direction.
			if (previousMenu == 65) {
				releaseLineData();
				bobDirection = 1;
			}
			// Without a save the first item is hidden, and the cursor moves up one so it stays on
			// the same entry.
			if (!hasSavedGame) {
				itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 1);
				firstItem = (menuWord >> 24 & 0xff) + 1;
				cursor--;
				highlightItem = cursor;
			}
			challengeMode = false;
			return;
		case 21:
			// Menus 21, 25 and 29 are the three grid sizes; processInput reaches them as 21 +
			// gridSize * 4.
			gridSize = 0;
			return;
		case 25:
			gridSize = 1;
			return;
		case 29:
			gridSize = 2;
			return;
		case 33:
			challengeMode = true;
			return;
		case 34:
			// Leaving the font option with the 0x100000 key reloads the digit font in the chosen
			// style, with the same colors as load step 5.
			if (previousMenu == 45 && keyAction == 1) {
				loadAnimSlotPacked(5 | (1 + digitFontStyle & 0xf) << 4, 1628487680, "/fntp.dat", 0);
			}
			// falls through
		case 47:
			// Coming back from the font, cell look or background options reloads the menu screen
			// through state 12, because those options may have replaced backImage.
			if (previousMenu == 45 || previousMenu == 46 || previousMenu == 50) {
				backImage = null;
				nextState = 18;
				setState(12);
				dirty = true;
				return;
			}
			break;
		case 42:
		case 88:
			// Two-choice options put the cursor on the current value: row 0 for true, row 1 for
			// false.
			cursor = (byte) (directEntry ? 0 : 1);
			menuMode = 6;
			return;
		case 43:
		case 89:
			cursor = (byte) (helperEnabled ? 0 : 1);
			menuMode = 6;
			return;
		case 44:
			cursor = (byte) (autoReveal ? 0 : 1);
			menuMode = 6;
			return;
		case 45:
		case 90:
			cursor = digitFontStyle;
			menuMode = 6;
			return;
		case 46:
		case 91:
			// Encodes the two look flags as corners * 2 + tint, the inverse of the decoding
			// applied on confirm.
			cursor = (byte) ((openCellCorners ? 0 : 1) * 2 + (tintedCells ? 0 : 1));
			menuMode = 6;
			return;
		case 50:
		case 92:
			// The random setting, backgroundOption 0, shows row 0.
			cursor = (byte) Math.max(0, backgroundOption - 1);
			menuMode = 6;
			return;
		case 64:
			menuMode = 6;
			return;
		case 65:
			helpState = 0;
			break;
		case 71:
			// Same hiding rules as state 26; afterwards the cursor is pulled back by the hidden
			// count when it points past the hidden rows, undoing processInput's shift.
			menuMode = 0;
			if (gameMode == 3 && tutorialStep < 81) {
				menuMode = 3;
				itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 3);
			} else if (gameMode == 3) {
				menuMode = 2;
				itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 1);
			} else if (gameMode != 4 && gameMode != 5) {
				if (challengeMode) {
					menuMode = 5;
					itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 1);
				}
			} else {
				menuMode = 1;
				itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 2);
			}
			if (menuMode == 3 && firstItem + cursor >= 73) {
				cursor -= 3;
				return;
			}
			if (menuMode == 1 && firstItem + cursor >= 73) {
				cursor -= 2;
				return;
			}
			if (menuMode == 2 && firstItem + cursor >= 75) {
				cursor--;
				return;
			}
			if (menuMode == 5 && firstItem + cursor >= 73) {
				cursor--;
				return;
			}
			break;
		case 80:
			// Leaving the font option reloads the font, and leaving the background option reloads
			// the background image.
			if (previousMenu == 90 && keyAction == 1) {
				loadAnimSlotPacked(5 | (1 + digitFontStyle & 0xf) << 4, 1628487680, "/fntp.dat", 0);
			} else if (previousMenu == 92 && keyAction == 1) {
				backImage = loadBackground(backgroundIndex);
			}
			menuMode = 0;
			// Only gameMode 0 outside challenge mode shows every entry of menu 80; otherwise entry
			// 83 is hidden.
			if (gameMode != 0 || challengeMode) {
				menuMode = 4;
				itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 1);
			}
			if (menuMode == 4 && firstItem + cursor >= 83) {
				cursor--;
				return;
			}
			break;
		case 109:
			if (!hasSavedCustomPuzzle) {
				itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 1);
				firstItem = (menuWord >> 24 & 0xff) + 1;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Main menu frame: input first, then actions for the selected entry, then drawing by menuKind,
	 * and music when the menu kind changed.
	 */
	public final void updateMenu() {
		byte previousType = this.menuKind;
		processInput();
		if (keyAction == 2) {
			// Entries are absolute menuTable indices, so each case names one item regardless of
			// which menu holds it.
			switch (firstItem + cursor) {
			case 2:
				gameMode = 0;
				setState(19);
				break;
			case 5:
				gameMode = 4;
				setState(19);
				break;
			case 9:
				// Entry 9 opens the promo pages through the loading screen and marks the new item
				// as seen, saving that flag once.
				playTrack(6);
				if (!newItemSeen) {
					newItemSeen = true;
					saveGame(0);
				}
				promoIndex = 0;
				menuMode = 6;
				nextState = 32;
				setState(12);
				dirty = true;
				break;
			case 12:
				gameMode = 3;
				gridSize = 0;
				tutorialStep = 1;
				tutorialStepWord = tutorialScript[tutorialStep];
				setState(19);
				break;
			case 15:
				setState(19);
				break;
			case 22:
			case 23:
			case 24:
			case 26:
			case 27:
			case 28:
			case 30:
			case 31:
			case 32: {
				int item;
				// Items 22 to 32 pack gameMode and gridSize as (item - 21) % 4 - 1 and (item - 21) / 4.
				// For example, item 27 gives gameMode 1 and gridSize 1, and item 32 gives
				// gameMode 2 and gridSize 2. Items 25 and 29 are left out because they would
				// give gameMode -1.
				gameMode = ((item = firstItem + cursor) - 21) % 4 - 1;
				gridSize = (item - 21) / 4;
				// With a saved regular game, starting a new one first asks through menu 14.
				if (hasSavedGame && !challengeMode) {
					cursor = 0;
					setMenu(14);
					break;
				}
				setState(19);
				break;
			}
			case 41:
				soundOn = !soundOn;
				if (soundOn) {
					playTrack(2);
				} else {
					stopTrack();
				}
				needsRedraw = true;
				saveGame(0);
				break;
			case 48:
				// Resets the background setting to random, saves, and returns to the parent menu
				// without going through setMenu.
				backgroundOption = 0;
				saveGame(0);
				cursor = (byte) (menuWord >> 8 & 0xf);
				menuId = menuWord >> 12 & 0xff;
				menuWord = menuTable[menuId];
				firstItem = menuWord >> 24 & 0xff;
				itemCount = (byte) (menuWord >> 20 & 0xf);
				this.menuKind = (byte) (menuWord >> 4 & 0xf);
				menuScrollOffset = 0;
				highlightItem = cursor;
				dirty = true;
				break;
			case 68:
				setState(-1);
				break;
			case 110:
				if (hasSavedCustomPuzzle) {
					gameMode = 5;
					setState(19);
				}
				break;
			case 111:
				if (hasSavedCustomPuzzle) {
					cursor = 0;
					setMenu(113);
					break;
				}
				gameMode = 5;
				setState(19);
				break;
			case 114:
				gameMode = 5;
				setState(19);
				break;
			default:
				break;
			}
		}
		if (this.menuKind == 1) {
			drawMainMenu();
		} else if (this.menuKind != 3 && this.menuKind != 6) {
			if (this.menuKind == 4) {
				drawStats(menuWord == 3391808);
			} else if (this.menuKind == 7) {
				updateHelpScreen();
			} else if (this.menuKind == 5) {
				// itemWord picks the option screen: three items show a described option, the rest
				// the style picker.
				if (itemWord == 690618368) {
					drawDescribedOption(99, 102, 103);
				} else if (itemWord == -886374400) {
					drawDescribedOption(203, 201, 204);
				} else if (itemWord == -701759488) {
					drawDescribedOption(214, 201, 211);
				} else {
					drawStylePicker();
				}
				// menuMode 9 applies and saves the choice once; counting on to 39 blinks the saved
				// notice, then the parent menu opens.
				if (menuMode >= 9) {
					if (menuMode == 9) {
						switch (menuWord) {
						case 2236496:
							directEntry = cursor == 0;
							break;
						case 2236752:
							helperEnabled = cursor == 0;
							break;
						case 2237008:
							autoReveal = cursor == 0;
							break;
						case 4334672:
							openCellCorners = cursor / 2 == 0;
							tintedCells = cursor % 2 == 0;
							break;
						case 6431568:
							digitFontStyle = cursor;
							break;
						case 13824336:
							backgroundOption = cursor + 1;
							break;
						default:
							break;
						}
						saveGame(0);
					}
					menuMode++;
					if (menuMode > 39) {
						menuMode = 0;
						cursor = (byte) (menuWord >> 8 & 0xf);
						setMenu(menuWord >> 12 & 0xff);
						dirty = true;
					}
				}
			}
		} else {
			drawMenuDialog(true);
		}
		if (previousType != this.menuKind) {
			// Returning to the main menu kind restarts its music, except from dialog kinds or
			// while loading.
			if (this.menuKind == 1 && previousType != 3 && previousType != 6 && gameState != 12) {
				playTrack(2);
				return;
			}
			if (this.menuKind != 3 && this.menuKind != 6 && keyAction == 2 || this.menuKind == 4
					|| this.menuKind == 7 || this.menuKind == 5) {
				playTrack(6);
			}
		}
	}

	/**
	 * Draws the rolling three-row main menu. A full repaint draws background, title, soft keys and
	 * the animation; other frames only restore two small patches under the animation.
	 */
	public final void drawMainMenu() {
		if (backImage == null) {
			return;
		}
		try {
			if (needsRedraw) {
				panels[0].setIndex(4);
				panels[0].setPosition(65, 97);
				panels[0].looping = true;
				mainGraphics.setClip(0, 0, 130, 130);
				mainGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if ((byte) (menuWord & 0xf) > 0) {
					fonts[7].drawText(mainGraphics, strings[menuTable[menuId - 1]], 65, 10, 3);
				}
				if ((menuWord >> 12 & 0xff) > 0) {
					drawButtons(mainGraphics, null, strings[0], strings[1], 0);
				} else {
					drawButtons(mainGraphics, null, null, strings[1], 0);
				}
				panels[0].draw(0, 0, 0, true);
			} else {
				mainGraphics.setClip(63, 77, 5, 5);
				mainGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				mainGraphics.setClip(63, 112, 5, 5);
				mainGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				mainGraphics.setClip(0, 0, 130, 130);
				panels[0].draw(0, 0, 0, true);
			}
			// Text index of the selected entry; text 85 needs a repaint every frame for its
			// blinking icon and scrolling label.
			int selectedText = menuTable[firstItem + (cursor + itemCount) % itemCount] >> 24 & 0xff;
			if (needsRedraw || menuScrollOffset != 0 || selectedText == 85) {
				mainGraphics.setClip(0, 82, 130, 30);
				if (!needsRedraw) {
					mainGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				int from;
				int to;
				// While rolling, five rows from -2 to 2 are drawn, so rows entering and leaving
				// the window are visible.
				if (menuScrollOffset == 0) {
					from = -1;
					to = 2;
				} else {
					from = -2;
					to = 3;
				}
				for (int row = from; row < to; row++) {
					// Adding itemCount wraps negative rows: row -1 at cursor 0 with four items is
					// item 3.
					int textId = menuTable[firstItem + (cursor + itemCount + row) % itemCount] >> 24 & 0xff;
					int fontIndex;
					if (row == highlightItem - cursor) {
						fontIndex = 7;
						fonts[7].selectColor(0);
					} else {
						fontIndex = 9;
						fonts[9].selectColor(4);
					}
					if (textId == 85) {
						fonts[fontIndex].selectColor(11);
					}
					int offset = 0;
					String label = strings[textId];
					if (textId == 47) {
						String prefix;
						if (langMode == 2) {
							prefix = new StringBuffer().append(label).append(" : ").toString();
						} else {
							prefix = new StringBuffer().append(label).append(": ").toString();
						}
						label = new StringBuffer().append(prefix).append(strings[soundOn ? 201 : 202]).toString();
					}
					// Rows are 10 px apart around y 97, shifted by the roll offset.
					int rowY = menuScrollOffset + 97 + 10 * row;
					// The lock icon appears next to the highlighted label once the roll has nearly
					// settled.
					if (itemLocked && row == highlightItem - cursor && Math.abs(menuScrollOffset) <= 2) {
						int iconX = 65 + fonts[fontIndex].measureText(label) / 2 + 4;
						fonts[0].drawFrame(mainGraphics, 50, iconX, rowY - 6);
					}
					mainGraphics.setClip(0, 82, 130, 30);
					if (textId == 85 && !newItemSeen) {
						if (row == highlightItem - cursor) {
							int halfWidth = fonts[fontIndex].measureText(label) / 2;
							int shift = 0;
							if (tick % 10L < 5L) {
								fonts[0].drawFrame(mainGraphics, 55, 31 + halfWidth >= 65 ? 103 : 65 + halfWidth + 4,
										rowY - 4);
							}
							// Labels too wide for the box scroll back and forth
							if (31 + halfWidth >= 65) {
								// The label moves 2 px a frame and turns when its edge passes into
								// the 35 to 95 window.
								bobX += bobDirection * 2;
								if (bobDirection == 1 && bobX - halfWidth >= 35
										|| bobDirection == -1 && bobX + halfWidth <= 95) {
									bobDirection *= -1;
								}
								mainGraphics.setClip(31, 82, 68, 30);
							} else {
								bobX = 65;
							}
						} else {
							bobX = 65;
						}
						fonts[fontIndex].drawText(mainGraphics, label, bobX, rowY, 3);
					} else {
						fonts[fontIndex].drawText(mainGraphics, label, 65, rowY, 3);
					}
				}
			}
			return;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("\n!!!ERROR!!! cGame_Menu::drawMainMenu::").append(e)
					.toString());
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Dims the screen by drawing every other line black, then draws a band with the title and soft
	 * keys; only on repaint frames.
	 */
	public final void drawMenuDialog(boolean drawBackground) {
		try {
			if (needsRedraw) {
				mainGraphics.setClip(0, 0, 130, 130);
				if (drawBackground) {
					mainGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				mainGraphics.setColor(0);
				for (int y = 0; y <= 130; y += 2) {
					mainGraphics.drawLine(0, y, 130, y);
				}
				mainGraphics.setColor(16677665);
				mainGraphics.fillRect(0, 46, 130, 74);
				mainGraphics.setColor(16777215);
				mainGraphics.drawRect(-1, 46, 132, 74);
				if ((byte) (this.menuWord & 0xf) > 0) {
					fonts[7].drawWrappedText(mainGraphics, strings[menuTable[menuId - 1]], 65, 54, 17);
				}
				if (menuKind == 6) {
					drawButtons(mainGraphics, fonts[7], null, strings[1], 1);
				} else {
					drawButtons(mainGraphics, fonts[7], strings[13], strings[12], 1);
				}
			}
			return;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::").append(e)
					.toString());
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Statistics page for slot cursor, or challenge wins by grid size when showTopScores is set.
	 * In menuMode 6 and 7 it shows a loading text instead, one frame each, before the page
	 * appears.
	 */
	public final void drawStats(boolean showTopScores) {
		int index = 0;
		if (menuMode != 6 && menuMode != 7) {
			try {
				if ((pressedKeys & 0x101) != 0) {
					scrollPage(false);
				} else if ((pressedKeys & 0x4002) != 0) {
					scrollPage(true);
				}
				String labels = new String();
				String values = new String();
				String title = strings[60];
				if (needsRedraw || textDirty) {
					if (showTopScores) {
						for (int i = 0; i < 3; i++) {
							// Three rows, one per mode at this grid's board size: cursor 0 gives
							// 6X6, 1 gives 8X8 and 2 gives 10X10.
							labels = new StringBuffer().append(labels).append(cursor * 2 + 6).append("X")
									.append(cursor * 2 + 6).append("  ").append(strings[34 + i]).append("^^")
									.toString();
							values = new StringBuffer().append(values).append(challengeWins[cursor * 3 + i])
									.append("^^").toString();
						}
						title = strings[176];
					} else {
						String separator = "^^^^";
						for (int i = 0; i < 7; i++) {
							String entry = new StringBuffer().append(labels).append(strings[77 + i]).toString();
							labels = new StringBuffer().append(entry).append(separator).toString();
						}
						// Total play time is raised to at least the summed solve times before it
						// is shown.
						if (totalPlayTime[cursor] < solvedTimeTotal[cursor]) {
							totalPlayTime[cursor] = solvedTimeTotal[cursor];
						}
						String withMaxTime = new StringBuffer().append(values)
								.append(formatTime((long) totalPlayTime[cursor])).append(separator).toString();
						String withWins = new StringBuffer().append(withMaxTime).append(gamesStarted[cursor])
								.append(separator).toString();
						String withPlayed = new StringBuffer().append(withWins).append(gamesCompleted[cursor])
								.append(separator).toString();
						// Average solve time, or 0 when nothing was completed.
						String withAverage = new StringBuffer().append(withPlayed)
								.append(formatTime(gamesCompleted[cursor] > 0
										? solvedTimeTotal[cursor] / gamesCompleted[cursor]
										: 0L))
								.append(separator).toString();
						String withStreak = new StringBuffer().append(withAverage).append(lastHintsBought[cursor])
								.append(separator).toString();
						String withBest = new StringBuffer().append(withStreak)
								.append(bestTimes[cursor] == 0 ? strings[84]
										: formatTime((long) bestTimes[cursor]))
								.append(separator).toString();
						values = new StringBuffer().append(withBest).append(accuracy[cursor]).append("%^^")
								.toString();
					}
				}
				if (needsRedraw) {
					panels[0].setIndex(5);
					panels[0].setPosition(65, 25);
					panels[0].looping = true;
					mainGraphics.setClip(0, 0, 130, 130);
					mainGraphics.setColor(12337664);
					mainGraphics.fillRect(0, 0, 130, 130);
					mainGraphics.setColor(16763411);
					mainGraphics.drawLine(0, 14, 130, 14);
					fonts[7].drawWrappedText(mainGraphics, title, 65, 7, 3);
					if (showTopScores) {
						fonts[7].drawText(mainGraphics, strings[170 + cursor], 65, 25, 17);
						if (!itemLocked) {
							panels[3].setIndex(cursor);
							panels[3].setPosition(65, 40);
							panels[3].looping = true;
							fonts[7].drawWrappedText(mainGraphics,
									new StringBuffer().append(strings[174]).append(": ").append(strings[167 + cursor])
											.toString(),
									65, 67, 17);
						} else {
							fonts[7].drawWrappedText(mainGraphics, strings[178], 65, 38, 17);
						}
					} else {
						fonts[7].drawWrappedText(mainGraphics, strings[37 + cursor / 3], 65, 20, 3);
						fonts[7].drawWrappedText(mainGraphics, strings[34 + cursor % 3], 65, 30, 3);
					}
					// Labels are split into pages of 12 lines, and values are cut with the same
					// page position.
					setWrappedText(labels, 12);
				}
				if (textDirty) {
					mainGraphics.setColor(12337664);
					int extra = 0;
					if (showTopScores) {
						extra = 8;
					}
					mainGraphics.fillRect(0, showTopScores ? 79 + extra : 37, 130, showTopScores ? 37 : 80);
					if (!showTopScores) {
						fonts[7].setWrapEnabled(1);
					}
					fonts[7].drawWrappedText(mainGraphics, getPageText(labels), 4, showTopScores ? 92 : 40, 20);
					if (!showTopScores) {
						fonts[7].setWrapEnabled(0);
					}
					// Values get their own line starts but are cut at the label page's first line,
					// so each value line must match a label line.
					short[] lineStarts = new short[40];
					findLineBreaks(values, lineStarts);
					fonts[7].drawWrappedText(mainGraphics,
							textLineCount < linesPerPage ? values
									: values.substring(lineStarts[textTopLine],
											lineStarts[textTopLine + linesPerPage >= textLineCount ? textLineCount
													: textTopLine + linesPerPage]),
							124, showTopScores ? 92 : 50, 24);
					drawScrollBar(127, 40, 72);
					textDirty = false;
				}
				if (!itemLocked && showTopScores) {
					mainGraphics.setColor(12337664);
					mainGraphics.fillRect(50, 36, 34, 26);
					panels[3].draw(0, 0, 0, true);
				}
				mainGraphics.setColor(12337664);
				mainGraphics.fillRect(11, 25, 7, 7);
				mainGraphics.fillRect(112, 25, 7, 7);
				panels[0].draw(0, 0, 0, true);
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("\n!!!ERROR!!! cGame_Menu::drawStats::").append(e)
						.toString());
				e.printStackTrace();
			}
			drawButtons(mainGraphics, null, strings[0], null, 0);
			return;
		}
		mainGraphics.setClip(0, 0, 130, 130);
		mainGraphics.setColor(12337664);
		fillRect(mainGraphics, 0, 0, 130, 130);
		fonts[7].drawText(mainGraphics, strings[65], 65, 110, 17);
		menuMode++;
		dirty = true;
	}

	/**
	 * Option page with a title, a subtitle for the cursor and a scrollable description. subtitleId
	 * 201 uses strings[201 + cursor] and one description; other ids add a letter A, B, and so on,
	 * and use a description per cursor.
	 */
	public final void drawDescribedOption(int titleId, int subtitleId, int textId) {
		try {
			if ((pressedKeys & 0x101) != 0) {
				scrollPage(false);
			} else if ((pressedKeys & 0x4002) != 0) {
				scrollPage(true);
			}
			if (needsRedraw) {
				mainGraphics.setClip(0, 0, 130, 130);
				mainGraphics.setColor(12337664);
				mainGraphics.fillRect(0, 0, 130, 130);
				mainGraphics.setColor(16763411);
				mainGraphics.drawLine(0, 20, 130, 20);
				fonts[7].drawWrappedText(mainGraphics, strings[titleId], 65, 10, 3);
				if (subtitleId == 201) {
					fonts[7].drawWrappedText(mainGraphics, strings[subtitleId + cursor], 65, 24, 17);
					setWrappedText(strings[textId], 15);
				} else {
					fonts[7].drawWrappedText(mainGraphics,
							new StringBuffer().append(strings[subtitleId]).append(" ").append((char) (65 + cursor))
									.toString(),
							65, 24, 17);
					setWrappedText(strings[textId + cursor], 15);
				}
				if (menuMode < 9) {
					drawButtons(mainGraphics, null, strings[0], strings[1], 0);
				}
			}
			if (textDirty) {
				mainGraphics.setColor(12337664);
				mainGraphics.fillRect(0, 32, 130, 83);
				if (subtitleId == 201) {
					fonts[7].drawWrappedText(mainGraphics, getPageText(strings[textId]), 65, 35, 17);
				} else {
					fonts[7].drawWrappedText(mainGraphics, getPageText(strings[textId + cursor]), 5, 35, 20);
				}
				drawScrollBar(123, 35, 77);
				textDirty = false;
			}
			// During confirmation the soft keys are covered and the saved notice blinks.
			if (menuMode >= 9) {
				mainGraphics.setColor(12337664);
				fillRect(mainGraphics, 0, 109, 130, 21);
				if (menuMode % 10 >= 5) {
					fonts[7].drawText(mainGraphics, getSavedNotice(), 65, 116, 3);
				}
			} else {
				mainGraphics.setColor(12337664);
				mainGraphics.fillRect(11, 24, 7, 7);
				mainGraphics.fillRect(112, 24, 7, 7);
				// Arrow animation frames 37 to 39, changing every two ticks.
				fonts[0].drawFrame(mainGraphics, 37 + (int) (tick % 6L) / 2, 65, 24);
			}
			return;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("\n!!!ERROR!!! cGame_Menu::drawChooseControls::").append(e)
					.toString());
			e.printStackTrace();
			return;
		}
	}

	// first shown line of the current text page

	// the text holds two variants separated by '#'; some menus and languages use the second one
	public final String getSavedNotice()
	{
		String result	= strings[105];
		int p	= result.indexOf('#');
		if (p >= 0)
		{
			// The second variant is used for the background items and, in langModes 5 and 2, for a
			// few more itemWords.
			if ((langMode == 5 && (itemWord == 690618368 || itemWord == 693633024)) || itemWord == 775028736 || itemWord == 744226816
				|| (langMode == 2 && (itemWord == 724434944 || itemWord == 727384064 || itemWord == -886374400 || itemWord == -883359744 || itemWord == -701759488)))
			{
				result	= result.substring(p + 1);
			}
			else
			{
				result	= result.substring(0, p);
			}
		}
		return result;
	}

	/**
	 * Preview screen for style options. A change passes through menuMode 8 with a loading text, 7
	 * where the font or image is loaded, and 0 where the preview is drawn.
	 */
	public final void drawStylePicker()
	{
		try
		{
			if (needsRedraw)
			{
				mainGraphics.setClip(0, 0, 130, 130);
				int topKey	= 0;
				String bottomString	= null;
				if (menuMode != 6 && menuMode != 8)
				{
					// Returning to a menu without a background image reloads it before drawing.
					if (menuMode == 7 && menuWord != 1366586376 && backImage == null && itemWord != 775028736 && !inGameSession)
					{
						backImage	= loadBackground(backgroundIndex);
					}
					switch (itemWord)
					{
					 case 707592192:
					 case 710541312:
						topKey	= 97;
						bottomString	= strings[100] + " " + (char) (65 + cursor);
						if (menuMode == 7)
						{
							// In menuMode 7 the font for the row under the cursor is loaded, and
							// drawing waits for the next repaint.
							loadAnimSlotPacked(5 | (1 + cursor & 0xf) << 4, 1628487680, "/fntp.dat", 0);
							break;
						}
						renderPreview(openCellCorners, tintedCells);
						break;
					 case 724434944:
					 case 727384064:
						topKey	= 98;
						bottomString	= strings[101] + " " + (char) (65 + cursor);
						if (menuMode != 7)
						{
							// cursor 0-3 encodes two flags: 0 gives (true, true), 1 (true, false),
							// 2 (false, true), 3 (false, false); updatePauseMenu decodes it the same
							// way.
							renderPreview(cursor / 2 == 0, cursor % 2 == 0);
						}
						break;
					 case 744226816:
					 case 775028736:
						topKey	= 96;
						// Background rows are grouped 0 to 3, 4 to 10 and 11 to 12, with letters
						// restarting at A in each group: cursor 8 shows strings[107] and E.
						if (cursor < 4)
						{
							bottomString	= strings[106] + " " + (char) (65 + (cursor - 0));
						}
						else if (cursor < 11)
						{
							bottomString	= strings[107] + " " + (char) (65 + (cursor - 4));
						}
						else
						{
							bottomString	= strings[108] + " " + (char) (65 + (cursor - 11));
						}
						if (!itemLocked)
						{
							if (menuMode == 7)
							{
								backImage	= loadBackground(cursor);
								break;
							}
							renderPreview(openCellCorners, tintedCells);
							break;
						}
						// locked item
						mainGraphics.setColor(12337664);
						mainGraphics.fillRect(0, 21, 130, 87);
						fonts[0].drawFrame(mainGraphics, 50, 60, 41);
						break;
					 default:
						break;
					}
					// After a load the frame stops here; screenDirty brings a full redraw with
					// menuMode 0.
					if (menuMode == 7)
					{
						menuMode	= 0;
						dirty	= true;
						return;
					}
					mainGraphics.setColor(12337664);
					mainGraphics.fillRect(0, 0, 130, 20);
					mainGraphics.fillRect(0, 108, 130, 22);
					mainGraphics.setColor(16763411);
					mainGraphics.drawLine(0, 20, 130, 20);
					mainGraphics.drawLine(0, 108, 130, 108);
					fonts[7].drawWrappedText(mainGraphics, strings[topKey], 65, 10, 3);
					fonts[7].drawWrappedText(mainGraphics, bottomString, 65, 116, 3);

					if (menuMode < 9)
					{
						drawButtons(mainGraphics, null, strings[0], itemLocked ? null : strings[1], 0);
					}
				}
				else
				{
					mainGraphics.setColor(12337664);
					fillRect(mainGraphics, 0, menuMode == 6 ? 0 : 109, 130, menuMode == 6 ? 130 : 22);
					fonts[7].drawText(mainGraphics, strings[65], 65, 116, 3);
					// Background choices drop the current image, and a random choice also picks a
					// new index now.
					if ((menuMode == 6 || itemWord == 775028736) && !inGameSession)
					{
						backImage	= null;
						if (itemWord != 775028736)
						{
							pickBackgroundId();
						}
					}
					// Loading is split over two frames: this one paints the loading text, and the
					// next, with menuMode 7, does the image load, so the text is on screen
					// before the load blocks.
					menuMode	= 7;
					dirty	= true;
				}
			}
			if (menuMode >= 9)
			{
				mainGraphics.setColor(12337664);
				fillRect(mainGraphics, 0, 109, 130, 21);
				// blinking confirmation text
				if (menuMode % 10 >= 5)
				{
					fonts[7].drawText(mainGraphics, getSavedNotice(), 65, 116, 3);
				}
			}
			else if (menuMode == 0)
			{
				if (itemLocked)
				{
					mainGraphics.setColor(12337664);
					mainGraphics.fillRect(0, 57, 130, 43);
					if ((tick & 0xfL) < 8L)
					{
						// Lock text for background rows 7 and up: strings[192 + cursor - 7].
						fonts[7].drawWrappedText(mainGraphics, strings[192 + cursor - 7], 65, 52, 17);
					}
				}
				mainGraphics.setColor(12337664);
				// arrows
				mainGraphics.fillRect(11, 113, 7, 7);
				mainGraphics.fillRect(112, 113, 7, 7);
				fonts[0].drawFrame(mainGraphics, 37 + (int) (tick % 6L) / 2, 65, 113);
			}
		}
		catch (Exception e)
		{
			System.out.println("\n!!!ERROR!!! cGame_Menu::drawChoose::" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Pause menu frame: input, then the chosen entry's action, then drawing by menuKind, and
	 * finally applying a confirmed option.
	 */
	public final void updatePauseMenu()
	{
		processInput();
		if (keyAction == 2)
		{
			// firstItem is the first message entry of the current menu, so this is the absolute entry
			// under the cursor.
			switch (firstItem + cursor)
			{
			 case 87:
				soundOn	= !soundOn;
				if (soundOn)
				{
					startMusic(6);
				}
				else
				{
					stopTrack();
				}
				// Keeps the cursor on the same entry after the one-entry shift drawInGameMenu
				// applies for menuMode 4 from entry 83 on.
				if (menuMode == 4 && firstItem + cursor >= 83)
				{
					cursor--;
				}
				needsRedraw	= true;
				saveGame(0);
				break;
			 case 73:
				// Opens the hint shop over the board.
				setHudFlag(5, false);
				setPlayState(32);
				needsRedraw	= true;
				setState(21);
				break;
			 case 72:
			 case 81:
				if (gameMode == 3)
				{
					showMessage(strings[tutorialStepWord >> 24 & 0xff], 4);
				}
				setState(28);
				break;
			 case 99:
				// Saves the board and statistics before quitting.
				saveGame(2);
				saveGame(1);
				setState(-1);
				break;
			 case 95:
				// Saves the board and statistics before returning to the menu.
				saveGame(2);
				saveGame(1);
				setState(10);
				break;
			 case 103:	// replay
				// Clears every non-clue cell, then puts the cursor back where it was before the
				// pause.
				for (int i	= 0; i < Board.width; i++)
				{
					for (int j	= 0; j < Board.height; j++)
					{
						if (Board.cellTypes[j * Board.width + i] != 2)
						{
							applyCellAction(i, j, 0, 2);
						}
					}
				}
				revealPhase	= 0;
				cursorCol	= prevCursorCol;
				cursorRow	= prevCursorRow;
				placeCursor();
				// Pending board work is resolved right away only outside editor mode.
				if (!editorMode && Board.flashCount > 0)
				{
					Board.refresh();
				}
				marksDirty	= true;
				digitEntryOpen	= false;
				hudFlags[6]	= false;
				setPlayState(1);
				setHudFlag(7, false);
				setHudFlag(8, false);
				setState(28);
				break;
			 case 107:
				// Starts a new puzzle of the same mode through the loader; editor modes skip to
				// phase 8.
				setHudFlag(6, false);
				saveGame(1);
				if (gameMode == 4 || gameMode == 5)
				{
					initPhase	= 8;
				}
				setState(14);
				break;
			 default:
				break;
			}
		}
		if (menuKind == 0)
		{
			drawInGameMenu();
		}
		else if (menuKind == 3)
		{
			filterMessageBoxKeys();
			drawConfirmDialog();
		}
		else if (menuKind == 5)
		{
			if (itemWord == 693633024)
			{
				drawDescribedOption(99, 102, 103);
			}
			else if (itemWord == -883359744)
			{
				drawDescribedOption(203, 201, 204);
			}
			else
			{
				drawStylePicker();
			}
			if (menuMode >= 9) // confirm
			{
				if (menuMode == 9)
				{
					switch (menuWord)
					{
					 case 6619984:
						digitFontStyle	= cursor;
						break;
					 case 2425424:
						helperEnabled	= cursor == 0;
						break;
					 case 13960528:
						// backgroundOption is 1-based.
						backgroundOption	= cursor + 1;
						pickBackgroundId();
						break;
					 case 4523088:
						openCellCorners	= cursor / 2 == 0;
						tintedCells	= cursor % 2 == 0;
						break;
					 case 2425168:
						directEntry	= cursor == 0;
						digitEntryOpen	= false;
						break;
					 default:
						break;
					}
					saveGame(0);
				}
				menuMode++;
				// The confirm blink runs from menuMode 9 to 39, 31 frames, before the menu is
				// left.
				if (menuMode > 39)
				{
					menuMode	= 0;
					marksDirty	= true;
					// The whole board image is redrawn because a style change affects every cell.
					renderCells(true);
					// menuWord packs the return cursor in bits 8-11 and the next menu state in
					// bits 12-19; for example 13960528 (0xD50550) gives cursor 5 and state 80.
					cursor	= (byte) (menuWord >> 8 & 0xf);
					setMenu(menuWord >> 12 & 0xff);
					dirty	= true;
				}
			}
		}
	}

	/**
	 * Framed list menu over the board or background; all drawing happens only on repaint frames.
	 */
	public final void drawInGameMenu()
	{
		try
		{
			if (needsRedraw)
			{
				// Two pause menu words redraw the board behind them (the background in the
				// tutorial), and one promo word redraws the promo page.
				if (menuWord != 1215303432 && menuWord != 1366586376)
				{
					if (menuWord == 908070664)
					{
						drawUrlSelect();
					}
				}
				else if (gameMode == 3)
				{
					drawBackground();
				}
				else
				{
					drawBoard();
				}
			}
			if (needsRedraw)
			{
				// draw background
				mainGraphics.setColor(16677665);
				mainGraphics.fillRect(9, 13, 109, 14);
				mainGraphics.setColor(12337664);
				mainGraphics.fillRect(9, 27, 109, 91);
				mainGraphics.setColor(16763411);
				for (int i = 0; i < 2; i++)
				{
					mainGraphics.drawRect(9 + i, 13 + i, 109 - 2 * i, 105 - 2 * i);
				}
				mainGraphics.drawLine(9, 27, 118, 27);
				// draw cursor
				mainGraphics.fillRect(9, 31 + cursor * 12 - 1, 109, 12);
				mainGraphics.setColor(16777215);
				mainGraphics.drawRect(11, 31 + cursor * 12 - 1 - 1, 105, 13);
				// draw title
				if ((byte) (menuWord & 0xf) > 0)
				{
					// A title is shown only when the low nibble of menuWord is positive; its index
					// comes from the entry before menuId.
					fonts[7].drawText(mainGraphics, strings[menuTable[menuId - 1]], 65, 21, 3);
				}
				// some entries are skipped depending on the menu and the current mode
				int offset	= 0;
				for (int i	= 0; i < itemCount; i++)
				{
					if (menuId == 71)
					{
						offset	= 0;
						if (menuMode == 2 && firstItem + i >= 75)
						{
							offset	= 1;
						}
						else if (menuMode == 1 && firstItem + i >= 73)
						{
							offset	= 2;
						}
						else if (menuMode == 5 && firstItem + i >= 73)
						{
							offset	= 1;
						}
						else if (menuMode == 3 && firstItem + i >= 73)
						{
							offset	= 3;
						}
					}
					else if (menuId == 80 && menuMode == 4 && firstItem + i >= 83)
					{
						offset	= 1;
					}
					int index	= menuTable[firstItem + i + offset] >> 24 & 0xff;
					String string	= strings[index];
					if (index == 47)
					{
						String prefix;
						if (langMode == 2)
						{
							prefix	= string + " : ";
						}
						else
						{
							prefix	= string + ": ";
						}
						string	= prefix + strings[soundOn ? 201 : 202];
					}
					fonts[7].drawText(mainGraphics, string, 65, 31 + i * 12 + 6, 3);
				}
			}
			if (needsRedraw)
			{
				mainGraphics.setClip(0, 0, 130, 130);
				drawButtons(mainGraphics, null, strings[0], strings[1], 0);
			}
		}
		catch (Exception e)
		{
			System.out.println("\n!!!ERROR!!! cGame_Menu::drawInGameMenu::" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Confirmation screen: the title of the current menu in a message box, with two soft keys.
	 */
	public final void drawConfirmDialog()
	{
		try
		{
			if (needsRedraw)
			{
				// draw background
				drawBackground();
				messageText	= null;
				// draw string
				if ((byte) (menuWord & 0xf) > 0)
				{
					showMessage(strings[menuTable[menuId - 1]], 6);
				}
			}
			drawMessageBox(6, 5, 118, 42, 4);
			drawButtons(mainGraphics, fonts[7], strings[13], strings[12], 0);
		}
		catch (Exception e)
		{
			System.out.println("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Promo menu frame: input, entry actions, then the page, list or dialog by menuKind.
	 */
	public final void updateMoreGames()
	{
		processInput();
		if (keyAction == 2)
		{
			switch (firstItem + cursor)
			{
			 case 54:
				setState(34);
				break;
			 case 55:// return main menu
				backImage	= null;
				cursor	= 7;
				setMenu(1);
				nextState	= 18;
				setState(12);
				dirty	= true;
				break;
			 case 58:// exit
				openUrlOnExit	= true;
				setState(-1);
				break;
			 default:
				break;
			}
		}
		if (menuKind == 2)
		{
			drawUrlSelect();
		}
		else if (menuKind == 0)
		{
			drawInGameMenu();
		}
		else if (menuKind == 3)
		{
			if (needsRedraw)
			{
				drawUrlSelect();
				drawMenuDialog(false);
			}
		}
	}

	/**
	 * Promo pages: menuMode 6 or 8 shows a loading text and checks for a link, 7 loads the page
	 * image, and 0 draws the page with a blinking link box when a link exists.
	 */
	public final void drawUrlSelect()
	{
		try
		{
			if (menuMode == 6 || menuMode == 8)
			{
				// Tests the promoUrls entry itself at promoIndex, which must be 0-3.
				hasUrl	= (promoUrls[promoIndex] != null) && (!promoUrls[promoIndex].equals("")) && !promoUrls[promoIndex].equals("no");
				mainGraphics.setColor(12337664);
				fillRect(mainGraphics, 0, menuMode == 6 ? 0 : 106, 130, menuMode == 6 ? 130 : 24);
				fonts[7].drawText(mainGraphics, strings[65], 65, 110, 17);
				menuMode	= 7;
				dirty	= true;
			}
			else if (menuMode == 7)
			{
				menuMode	= 0;
				dirty	= true;
				// Pages 0 to 2 come from /IGP.dat; page 3 reuses the splash entry of /res.dat.
				if (promoIndex < 3)
				{
					backImage	= loadPackImage("/IGP.dat", promoIndex);
					return;
				}
				backImage	= loadPackImage("/res.dat", 0);
				return;
			}
			if (menuMode == 0)
			{
				if (needsRedraw)
				{
					mainGraphics.setClip(0, 0, 130, 130);
					mainGraphics.setColor(12337664);
					mainGraphics.fillRect(0, 0, 130, 130);
					if (promoIndex < 3)
					{
						fonts[9].setLineGap(1);
						fonts[9].drawWrappedText(mainGraphics, strings[87 + promoIndex], 65, 117, 3);
						fonts[9].setLineGap(0);
					}
					else
					{
						fonts[9].setLineGap(1);
						fonts[9].drawWrappedText(mainGraphics, strings[90], 65, 62, 3);
						fonts[9].setLineGap(0);
					}
					// softkey icons
					if (menuWord != 908070664)
					{
						fonts[0].drawFrame(mainGraphics, 30, 122, 129);
						if (hasUrl)
						{
							fonts[0].drawFrame(mainGraphics, 52, 1, 129);
						}
					}
				}
				// arrows background
				mainGraphics.setColor(12337664);
				mainGraphics.fillRect(1, 52, 17, 21);
				mainGraphics.fillRect(112, 52, 17, 21);
				if (promoIndex < 3)
				{
					mainGraphics.drawImage(backImage, 65, 1, Graphics.TOP | Graphics.HCENTER);
					if (hasUrl && tick % 16L < 8L)
					{
						String bt	= strings[86];
						// When the text holds a newline, the width is measured from character 10
						// on.
						fonts[7].measureText(bt.indexOf('\n') < 0 ? bt : bt.substring(10));
						// measureText leaves its result in SpriteSheet.textWidth and textHeight.
						int w	= SpriteSheet.textWidth + 8;
						int h	= SpriteSheet.textHeight + 8;
						mainGraphics.setColor(16711680);
						mainGraphics.fillRect((130 - w) / 2, 51, w, h - 3);
						fonts[7].drawWrappedText(mainGraphics, bt, 65, 55, 17);
					}
				}
				else
				{
					mainGraphics.drawImage(backImage, 65, 10, Graphics.TOP | Graphics.HCENTER);
					if (hasUrl && menuWord != 908070664)
					{
						fonts[7].measureText(strings[91]);
						int w	= SpriteSheet.textWidth + 8;
						int h	= SpriteSheet.textHeight + 8;
						if (tick % 16L < 8L)
						{
							// The visible box is recorded through setRedTextBox; in the off phase it is
							// cleared with boxCleared true and zero bounds.
							setRedTextBox(false, (130 - w) / 2, 89, w, h - 3);
							mainGraphics.setColor(16711680);
							mainGraphics.fillRect((130 - w) / 2, 89, w, h - 3);
							fonts[7].drawWrappedText(mainGraphics, strings[91], 65, 93, 17);
						}
						else
						{
							mainGraphics.setColor(12337664);
							mainGraphics.fillRect((130 - w) / 2, 89, w, h - 3);
							setRedTextBox(true, 0, 0, 0, 0);
						}
					}
				}
				if (menuWord == 4198176)
				{
					// arrows
					fonts[0].drawFrame(mainGraphics, 53, 1 + (int) (tick % 6L / 2L), 52);
					fonts[0].drawFrame(mainGraphics, 54, 129 - (int) (tick % 6L / 2L), 52);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Records the blinking box so state 33 can erase it.
	 */
	public final void setRedTextBox(boolean boxCleared, int boxX, int boxY, int boxWidth, int boxHeight)
	{
		ResourceLoader.boxCleared = boxCleared;
		ResourceLoader.boxX = boxX;
		ResourceLoader.boxY = boxY;
		ResourceLoader.boxWidth = boxWidth;
		ResourceLoader.boxHeight = boxHeight;
	}

	/**
	 * Sets text for paging, pageLines lines per page.
	 */
	public final void setWrappedText(String text, int pageLines)
	{
		textDirty = true;
		linesPerPage = pageLines;
		// pageLines is the number of lines per page; the line count goes to textLineCount and the view
		// returns to the first page.
		textLineCount = findLineBreaks(text, textLineStarts);
		textTopLine = 0;
	}

	// stores the start offsets of the text segments separated by '^' marks; unused slots point to the end
	public final int findLineBreaks(String text, short[] lines)
	{
		int lineIndex = 0;
		int i = 0;
		int caretRun = 0;
		// An empty text throws here. inLine is 1 inside a line and 0 between lines; a leading '^'
		// records an entry at 0.
		int inLine = text.charAt(0) == '^' ? 1 : 0;
		while (i < text.length())
		{
			if (text.charAt(i) == '^')
			{
				if (inLine == 1 || caretRun == 2)
				{
					if (caretRun == 2)
					{
						caretRun = 0;
					}
					lines[lineIndex++] = (short) i;
					inLine = 0;
				}
				caretRun++;
			}
			else if (text.charAt(i) != '^' && inLine == 0)
			{
				caretRun = 0;
				inLine = 1;
				lines[lineIndex++] = (short) i;
			}
			i++;
		}
		// Filling the unused slots with the text length lets getPageText use lines[textLineCount] as the
		// end of the last page. The buffer needs 40 slots, and the text may give at most 40
		// entries.
		for (int j = lineIndex; j < 40; j++)
		{
			lines[j] = (short) i;
		}
		return lineIndex;
	}

	/**
	 * Returns the text of the current page, or all of it when it fits on one page.
	 */
	public final String getPageText(String text)
	{
		if (textLineCount < linesPerPage)
		{
			return text;
		}
		// The end index is capped at textLineCount, whose slot holds the text length.
		return text.substring(textLineStarts[textTopLine],
			textLineStarts[textTopLine + linesPerPage < textLineCount ? textTopLine + linesPerPage : textLineCount]);
	}

	public final void scrollPage(boolean nextPage)
	{
		int oldTopLine = textTopLine;
		if (nextPage)
		{
			// textTopLine only changes by whole pages, so it stays a
			// multiple of linesPerPage.
			if (textTopLine + linesPerPage < textLineCount)
			{
				textTopLine += linesPerPage;
			}
		}
		else if (textTopLine - linesPerPage >= 0)
		{
			textTopLine -= linesPerPage;
		}
		if (oldTopLine != textTopLine)
		{
			textDirty = true;
		}
	}

	/**
	 * Draws a line track and a 4-pixel thumb when the text has more than one page.
	 */
	public final void drawScrollBar(int startX, int startY, int height)
	{
		int scrollY = startY;
		if (textLineCount > linesPerPage)
		{
			// total is the page count minus one, and textLineCount > linesPerPage keeps it at 1 or more. With
			// 10 lines and 4 per page, total is 2 and the 4-pixel thumb moves (height - 4) / 2 per
			// page.
			int total = (textLineCount + linesPerPage - 1) / linesPerPage - 1;
			scrollY += (textTopLine / linesPerPage) * (height - 4) / total;
			// special case for the last page of text
			if (textLineCount - linesPerPage == textTopLine)
			{
				scrollY = startY + height - 4;
			}
			mainGraphics.setColor(16763411);
			mainGraphics.drawLine(startX, startY, startX, startY + height);
			mainGraphics.drawLine(startX + 1, scrollY, startX + 1, scrollY + 4);
		}
	}

	public final int checkLockedItem()
	{
		// Sets itemLocked when the item under the cursor is locked and returns the string index of
		// its lock message, or -1 when there is none.
		switch (menuWord)
		{
		 case 3391808:
			// A challenge stats row stays locked until its bit Board.maskTable[cursor + 8] is set.
			itemLocked	= (Board.maskTable[cursor + 7 + 1] & achievementMask) == 0;
			break;
		 case 13824336:
		 case 13960528:
			// Background rows 7 and up need Board.maskTable[cursor - 6].
			itemLocked	= (cursor >= 7 && (Board.maskTable[cursor - 7 + 1] & achievementMask) == 0);
			break;
		 case 305140240:
			// Two rows of this menu are locked and lead to lock messages 126 and 127.
			if (cursor == 1 && (achievementMask & Board.maskTable[8]) == 0)
			{
				itemLocked	= true;
				return 126;
			}
			if (cursor == 2 && (achievementMask & Board.maskTable[9]) == 0)
			{
				itemLocked	= true;
				return 127;
			}
			itemLocked	= false;
			break;
		 case 506532368:
			// The third row outside challenge mode is locked and leads to message 125.
			itemLocked	= (!challengeMode && cursor == 2 && (achievementMask & Board.maskTable[7]) == 0);
			if (itemLocked)
			{
				return 125;
			}
			break;
		 default:
			itemLocked	= false;
			break;
		}
		return -1;
	}

	/**
     * gamesStarted, gamesCompleted and bestTimes have nine entries each.
     */
	/**
     * Nine HUD flags, indexed 0 to 8 by setHudFlag.
     */

    public final void runGameLoadStep(boolean startNewGame) {
        switch (initPhase) {
        case 3:
        	break;
        case 4:
            resetGame();

            // Level 6 is played on level 5 data with editor mode on.
            if ((gameMode == 6) && startNewGame) {
                gameMode = 5;
                editorMode = true;
            }

            break;
        case 5:
            backImage = loadBackground(pickBackgroundId());

            break;
        case 6:
            loadAnimSlot(4, "/win.dat", 0);
            panels[4].looping = true;
            panels[4].setIndex(0);
            panels[4].setPosition(65, 65);

            break;
        case 7:
            loadAnimSlotPacked(9, 1095761920, "/res.dat", 7);
            loadAnimSlotPacked(7, 1074266112, "/res.dat", 9);
            fonts[8] = fonts[7];

            // A new editor puzzle shows its intro in state 38, which leads to the size screen
            // before the board is built in phase 8.
            if (editorMode && startNewGame) {
                setState(38);
            }

            break;
        case 8:
            if (startNewGame) {
                if (gameMode >= 4) {
                    // Editor board: every border clue gets the largest sum for the run beside it,
                    // in the low byte for row 0 and the high byte for column 0.
                    Board.clear();
                    applyCellAction(0, 0, 0, 0);

                    for (int i = 1; i < Board.width; i++) {
                        applyCellAction(i, 0, maxRunSum(Board.height), 0);
                    }

                    for (int i = 1; i < Board.height; i++) {
                        applyCellAction(0, i, maxRunSum(Board.width) << 8, 0);
                    }
                } else {
                    Board.generate();
                    fillableCells = Board.fillableCount;

                    // Early games reveal some cells: fewer than 5 completed games reveal
                    // amounts[gridSize * 2], 5 to 9 reveal amounts[gridSize * 2 + 1], and 10 or
                    // more none; gridSize 1 reveals 8, then 4.
                    if (autoReveal) {
                        int bonus = 0;
                        int[] amounts = {5, 2, 8, 4, 11, 6};

                        if ((gameMode <= 2) && !challengeMode) {
                            // One slot per level and difficulty pair, 0 to 8, matching the
                            // nine-entry gamesStarted and gamesCompleted arrays. Level 2 at difficulty 1 is
                            // slot 5.
                            int slot = gameMode + (3 * gridSize);

                            if (gamesCompleted[slot] < 5) {
                                bonus = amounts[gridSize * 2];
                            } else if (gamesCompleted[slot] < 10) {
                                bonus = amounts[(gridSize * 2) + 1];
                            }

                        	for (int j = 0; j < bonus; j++) {
                        		revealRandomCell();
                            }

                            if (bonus > 0) {
                            	Board.refresh();
                            	setHudFlag(7, false);
                                setHudFlag(8, false);
                            }
                        }
                    }
                }

                // Starting coins for the hint shop, by mode.
                switch (gameMode) {
                case 0:
                case 5:
                    coins = 40;

                    break;
                case 1:
                    coins = 20;

                    break;
                case 2:
                    coins = 10;

                    break;
                case 3:
                    coins = 100;

                    break;

                default:
                    break;
                }

                // Only modes 0 to 2 count in the statistics.
                if (gameMode < 3) {
                    gamesStarted[gameMode + (3 * gridSize)]++;
                }

                // A later call with startNewGame false restores from slot 2, the same slot written
                // here.
                saveGame(2);
            } else {
                // Restoring reads slot 2 into a cleared board.
                Board.clear();
                loadGame(2);

                if (!editorMode && Board.flashCount > 0) {
                	Board.refresh();
                }
            }

            prevCursorRow = 0;
            prevCursorCol = 0;
            layoutBoard();

            scrollCol = 0;
            scrollPixelX = 0;
            scrollRow = 0;
            scrollPixelY = 0;
            targetScrollX = 0;
            targetScrollY = 0;
            // The board image is sized for the whole board and rebuilt for each game.
            boardImage = Image.createImage(boardImageWidth, boardImageHeight);
            boardGraphics = boardImage.getGraphics();

            break;
        case 9:
            // The first non-clue cell in reading order becomes the cursor.
            renderCells(true);
            cursorCell = 0;
            cursorRow = 0;
            cursorCol = 0;

            // The test reads the cell by row and column while the bound uses cursorCell, so
            // moveCursor must move all three together. If every cell equals 2, the cursor falls back
            // to the origin below.
            while ((cursorCell < (Board.width * Board.height))
                    && (Board.cellTypes[
                        (cursorRow * Board.width) + cursorCol] == 2)) {
                moveCursor(true);
            }

            if (cursorCell >= (Board.width * Board.height)) {
                cursorCell = 0;
                cursorRow = 0;
                cursorCol = 0;
            }

            loadCurrentCell();

            break;
        case 10:
            // The tutorial hides HUD parts and shows its first message; other modes show the full
            // HUD.
            if (gameMode == 3) {
                setPlayState(1024);
                setHudFlag(0, false);
                setHudFlag(2, false);
                setHudFlag(3, false);
                setHudFlag(4, false);
                setHudFlag(5, true);
                setHudFlag(1, false);
                cursorVisible = false;
                timerShown = false;
                showMessage(strings[(tutorialStepWord >> 24) & 255], 4);
                dialogText = null;
                dialogLabels = null;
            } else {
                setPlayState(1);
                setHudFlag(0, true);
                setHudFlag(2, true);
                setHudFlag(3, true);
                setHudFlag(4, true);
                setHudFlag(5, true);
                setHudFlag(1, !editorMode);
                cursorVisible = true;
                timerShown = true;
            }

            // elapsedSeconds starts at the restored time so drawTimer does not add it to
            // totalPlayTime again.
            elapsedSeconds = (int) (elapsedMillis / 1000);
            setCursorFeedback(0, true);
            marksDirty = true;

            break;

        default:
            // Editor modes go straight to play; the others go to state 16.
            setState((gameMode >= 4) ? 20 : 16);

            break;
        }

        initPhase++;
        dirty = true;
    }

    /**
     * Drops the board, background, win animation and starfield and resets all per-game counters
     * and flags before a new game.
     */
    public final void resetGame() {
        boardImage = null;
        boardGraphics = null;
        backImage = null;

        if (fonts[4] != null) {
            fonts[4].releaseAll();
            fonts[4] = null;
        }

        if (panels[4] != null) {
            panels[4].sheet = null;
            panels[4] = null;
        }

        starX = null;
        starY = null;
        starSpeed = null;
        starDrift = null;

        cursorCell = 0;
        cursorRow = 0;
        cursorCol = 0;
        revealPhase = 0;
        fillableCells = 0;
        enteredCellBits[0] = enteredCellBits[1] = enteredCellBits[2] = enteredCellBits[3] = 0;
        hintsBought = 0;
        correctMarks = 0;
        overlayDirty = false;
        digitEntryOpen = false;
        elapsedMillis = 0L;
        elapsedSeconds = 0;
        undoMode = 0;
        undoValue = 0;
        undoRow = 0;
        undoCol = 0;
        setHudFlag(7, false);
        setHudFlag(8, false);
        setHudFlag(6, false);
        setHudFlag(1, false);
        Board.reset();
        puzzleSolved = false;
        reloadCellPending = false;
    }

    /**
     * Slides the scroll position toward its target by 4 px a frame, then chooses the cells that
     * must stay visible and shifts scrollCol and scrollRow by the least amount that fits them.
     */
    public final void updateBoardScroll() {
        int prevBaseX;
        int prevBaseY;

        if (animating) {
            // Marks which bars change while sliding.
            scrollBarsDirty = (byte) (((scrollPixelX != targetScrollX) ? 1 : 0));
            scrollBarsDirty |= (byte) (((scrollPixelY != targetScrollY) ? 2 : 0));

            if (scrollPixelX != targetScrollX) {
                if (scrollPixelX > targetScrollX) {
                    scrollPixelX -= 4;

                    // Steps are clamped so the slide stops exactly on the target.
                    if (scrollPixelX < targetScrollX) {
                        scrollPixelX = targetScrollX;
                    }
                } else {
                    scrollPixelX += 4;

                    if (scrollPixelX > targetScrollX) {
                        scrollPixelX = targetScrollX;
                    }
                }
            }

            if (scrollPixelY != targetScrollY) {
                if (scrollPixelY > targetScrollY) {
                    scrollPixelY -= 4;

                    if (scrollPixelY < targetScrollY) {
                        scrollPixelY = targetScrollY;
                    }
                } else {
                    scrollPixelY += 4;

                    if (scrollPixelY > targetScrollY) {
                        scrollPixelY = targetScrollY;
                    }
                }
            }

            if ((scrollPixelX == targetScrollX) && (scrollPixelY == targetScrollY)) {
                animating = false;
            }
        }

        prevBaseX = scrollCol;
        prevBaseY = scrollRow;

        // Only the cursor cell must stay visible, not the whole clue run
        boolean followCursor;

        // The view tracks just the cursor when its cell's low nibble is 2, in editor mode, or in
        // action state 512 or 8. Otherwise it tries to show the whole clue run starting one before
        // the mark.
        if (!(((
                (Board.cellTypes[
                    cursorCell] & 15) == 2)
                || editorMode) || (playState == 512))) {
            followCursor = false;
        } else {
            followCursor = true;
        }

        if (playState == 8) {
            followCursor = true;
        }

        int rangeStart;
        int rangeEnd;

        // Scroll so that the range fits into the 9 visible rows
        if (scrollsVertically) {
            int start;
            int end;

            if (followCursor) {
                start = cursorRow;
            } else {
                start = (downFirstRow - 1);
            }

            // A range starting more than 8 rows above the cursor cannot fit with it, so only the
            // cursor row is kept.
            if ((cursorRow - start) > 8) {
                start = cursorRow;
                end = cursorRow;
            } else {
                if (followCursor) {
                    end = cursorRow;
                } else {
                    // From the clue cell above the run to its last cell: downFirstRow 3 with 4
                    // cells gives rows 2 to 6.
                    end = ((downFirstRow - 1) + Board.runCells[
                            Board.downRun[
                                cursorCell]].length);
                }

                // A range longer than 9 rows is cut to 9 from its start but still reaches the
                // cursor.
                if ((end - start) > 8) {
                    end = ((start + 9) - 1);

                    if (cursorRow > end) {
                        end = cursorRow;
                    }
                }
            }

            rangeStart = start;
            rangeEnd = end;

            if (scrollRow > rangeStart) {
                scrollRow = rangeStart;
            }

            // Scrolls the least needed. With rangeEnd 14 and scrollRow 3 the last visible row is 11,
            // so scrollRow becomes 6 and rows 6 to 14 show.
            if (((scrollRow + 9) - 1) < rangeEnd) {
                scrollRow = ((rangeEnd - 9) + 1);
            }
        }

        // Scroll so that the range fits into the 10 visible columns
        if (scrollsHorizontally) {
            int start;
            int end;

            if (followCursor) {
                start = cursorCol;
            } else {
                start = (acrossFirstCol - 1);
            }

            if ((cursorCol - start) > 9) {
                start = cursorCol;
                end = cursorCol;
            } else {
                if (followCursor) {
                    end = cursorCol;
                } else {
                    end = ((acrossFirstCol - 1) + Board.runCells[
                            Board.acrossRun[
                                cursorCell]].length);
                }

                if ((end - start) > 9) {
                    end = ((start + 10) - 1);

                    if (cursorCol > end) {
                        end = cursorCol;
                    }
                }
            }

            rangeStart = start;
            rangeEnd = end;

            if (scrollCol > rangeStart) {
                scrollCol = rangeStart;
            }

            // With 10 visible columns, rangeEnd 12 and scrollCol 0 give scrollCol 3.
            if (((scrollCol + 10) - 1) < rangeEnd) {
                scrollCol = ((rangeEnd - 10) + 1);
            }
        }

        if ((prevBaseX != scrollCol) || (prevBaseY != scrollRow)) {
            // Cells are 12 px apart.
            targetScrollX = scrollCol * 12;
            targetScrollY = scrollRow * 12;
            scrollBarsDirty = (byte) (((scrollPixelX != targetScrollX) ? 1 : 0));
            scrollBarsDirty |= (byte) ((((scrollPixelY != targetScrollY))
                    ? 2 : 0));

            // During the full reveal the view jumps instead of sliding.
            if (revealPhase == 2) {
                animating = false;
                scrollPixelX = targetScrollX;
                scrollPixelY = targetScrollY;
            } else {
                animating = true;
            }
        }
    }

    /**
     * Draws the vertical and horizontal scroll bars beside the view when their dirty bit is set or
     * on a full repaint, restoring the background under them first.
     */
    public final void paintScrollbars() {
        int left;
        int right;
        int bottom;
        int thumb;
        int top;

        if (scrollsVertically) {
            if (((scrollBarsDirty & 2) != 0) || needsRedraw) {
                // The bar sits just right of the view, one pixel further out when both bars exist.
                left = boardX + viewWidth;

                if (scrollsHorizontally) {
                    left++;
                }

                top = boardY + 1;
                right = (left + 4) - 1;
                bottom = top + 109;
                mainGraphics.setClip(left, top, right - left,
                    bottom - top);
                drawBackground();
                mainGraphics.setClip(0, 0, 130, 130);

                mainGraphics.setColor(0);
                mainGraphics.drawLine(left, top + 1, left,
                    bottom - 1);
                mainGraphics.drawLine(right, top + 1, right,
                    bottom - 1);
                mainGraphics.drawLine(left + 1, top, right - 1,
                    top);
                mainGraphics.drawLine(left + 1, bottom, right - 1,
                    bottom);

                mainGraphics.setColor(8421504);
                mainGraphics.drawLine(left + 1, top + 1, left + 1,
                    bottom - 1);
                mainGraphics.drawLine(left + 2, top + 1, left + 2,
                    bottom - 1);

                // Thumb offset runs from 0 at the top to 57 when scrollPixelY reaches its maximum of
                // (height - 9) * 12, so the 50-pixel thumb ends at top + 108, inside the 109-pixel
                // track. Board.height must exceed 9 here or the divisor is zero.
                thumb = ((top + 1) +
                    ((scrollPixelY * 57) / ((Board.height - 9) * 12)));

                mainGraphics.setColor(16777215);
                mainGraphics.drawLine(left + 1, thumb, left + 1,
                    thumb + 50);
                mainGraphics.drawLine(left + 2, thumb, left + 2,
                    thumb + 50);

                mainGraphics.setColor(0);
                mainGraphics.drawLine(left + 1, thumb, (right - 1),
                    thumb);
                mainGraphics.drawLine(left + 1, thumb + 2,
                    (right - 1), (thumb + 2));
                mainGraphics.drawLine(left + 1, thumb + 50,
                    (right - 1), (thumb + 50));
                mainGraphics.drawLine(left + 1, (thumb + 50) - 2,
                    (right - 1), (thumb + 50) - 2);
            }
        }

        if (scrollsHorizontally) {
            if (((scrollBarsDirty & 1) != 0) || needsRedraw) {
                left = boardX + 1;
                top = boardY + viewHeight;

                if (scrollsVertically) {
                    top++;
                }

                right = left + 121;
                bottom = (top + 4) - 1;
                mainGraphics.setClip(left, top, right - left,
                    bottom - top);
                drawBackground();
                mainGraphics.setClip(0, 0, 130, 130);

                mainGraphics.setColor(0);
                mainGraphics.drawLine(left + 1, top, (right - 1),
                    top);
                mainGraphics.drawLine(left + 1, bottom, (right - 1),
                    bottom);
                mainGraphics.drawLine(left, top + 1, left,
                    bottom - 1);
                mainGraphics.drawLine(right, top + 1, right,
                    bottom - 1);

                mainGraphics.setColor(8421504);
                mainGraphics.drawLine(left + 1, top + 1,
                    right - 1, top + 1);
                mainGraphics.drawLine(left + 1, top + 2,
                    right - 1, top + 2);

                // The thumb offset runs from 0 to 69 as scrollPixelX goes to (width - 10) * 12, so
                // the 50-px thumb ends at left + 120, inside the bar that ends at left + 121.
                // Board.width must exceed 10.
                thumb = ((left + 1) +
                    ((scrollPixelX * 69) / ((Board.width - 10) * 12)));

                mainGraphics.setColor(16777215);
                mainGraphics.drawLine(thumb, top + 1, thumb + 50,
                    top + 1);
                mainGraphics.drawLine(thumb, top + 2, thumb + 50,
                    top + 2);

                mainGraphics.setColor(0);
                mainGraphics.drawLine(thumb, top + 1, thumb,
                    (bottom - 1));
                mainGraphics.drawLine(thumb + 2, top + 1,
                    thumb + 2, (bottom - 1));
                mainGraphics.drawLine(thumb + 50, top + 1,
                    thumb + 50, (bottom - 1));
                mainGraphics.drawLine(thumb + 50 - 2, top + 1,
                    (thumb + 50) - 2,
                    (bottom - 1));
            }
        }

        scrollBarsDirty = 0;
    }

    /**
     * Sets a HUD flag and asks for an overlay repaint. Changing flag 6 restarts clue digit entry
     * at 0, and changing flag 7 clears flag 8.
     */
    public final void setHudFlag(int index, boolean on) {
        overlayDirty = true;
        hudFlags[index] = on;

        if (index == 6) {
            clueDigit = 0;
        } else if (index == 7) {
            hudFlags[8] = false;
        }
    }

    /**
     * Fills a random cell that still needs its digit with the solution, as a revealed entry, and
     * returns its index.
     */
    public final int revealRandomCell() {
        int i;
        int kind;

        // Repeats until it hits a non-clue cell with no value, or, when Board.fillableCount is 0,
        // a cell of neither kind 2 nor 3; at least one such cell must exist.
        do {
            i = randomBelow(Board.cellCount);
            kind = Board.cellTypes[i] & 15;
        } while (Board.fillableCount == 0 ?
        		kind == 2 || kind == 3 : kind == 2 || Board.values[i] != 0);

        // Index to column and row: with width 8, cell 19 is column 3, row 2.
        applyCellAction((i % Board.width), (i / Board.width), Board.solution[i], 3);
        return i;
    }

    /**
     * Enters play sub-state code and does its entry work.
     */
    public final void setPlayState(int code) {
    	// The previous state is kept in prevPlayState before the switch.
    	prevPlayState = playState;
        playState = code;

        switch (code) {
        case 1:
            setExtraSpacing(false);

            // The game counts as started unless on gameMode 5, or on gameMode 3 with tutorialStepWord below 81.
            if ((gameMode != 5) && ((gameMode != 3) || (tutorialStep >= 81))) {
                timerShown = true;
            }
            activeField = 0;
            deltaY = 0;
            deltaX = 0;
            // The cursor snaps to its cell, ending any slide.
            cursorPixelX = xPositions[cursorCol];
            cursorPixelY = yPositions[cursorRow];
            panels[0].setPosition(cursorPixelX, cursorPixelY);
            loadCurrentCell();
            break;
        case 2:
            loadCurrentCell();
            moveFrames = 3;
            break;
        case 4:
            marksDirty = true;
            digitEntryOpen = false;
            revealPhase = 1;

            // A hint reveals one cell and jumps the cursor there for the animation.
            int i = revealRandomCell();
            // The old cursor column and row are saved in prevCursorCol and prevCursorRow before the cursor jumps
            // to the revealed cell.
            prevCursorCol = cursorCol;
            prevCursorRow = cursorRow;
            cursorCol = (i % Board.width);
            cursorRow = (i / Board.width);
            loadCurrentCell();
            // The reveal animation lasts 28 frames.
            revealTicks = 28;
            setCursorFeedback(0, true);

            break;
        // Full reveal: the cursor starts at cell 0 and updatePlayState walks it through every
        // cell.
        case 8: 
        	marksDirty = true;
            digitEntryOpen = false;
            revealPhase = 2;
            prevCursorCol = cursorCol;
            prevCursorRow = cursorRow;
            cursorCell = 0;
            cursorRow = 0;
            cursorCol = 0;
            cursorVisible = false;
            setHudFlag(0, false);
            setHudFlag(5, (Board.unsolvedCount != 0));
            setCursorFeedback(0, true);
            break;
        case 16:
            if ((gameMode != 3) || (tutorialStep >= 81)) {
                timerShown = true;
            }

            // Digit sets for the current across and down runs, each from the run's sum and length.
            acrossDigitSets = Board.cluesFor(acrossRunSum,
                (acrossLastCol - acrossFirstCol) + 1);
            downDigitSets = Board.cluesFor(downRunSum,
                (downLastRow - downFirstRow) + 1);
            // Three sum lines per page, rounded up: 4 across and 3 down sets give 3 pages.
            pageCount = (((acrossDigitSets.length +
                    downDigitSets.length) - 1) / 3) + 1;
            digitSetPage = 0;
            needsRedraw = true;
            setHudFlag(0, false);

            break;
        case 32:
            resultCode = 0;
            timerShown = false;
            // Hint shop text with coins, both options and the price of the selected one.
            dialogText = (strings[52] + ": " + coins + "^^^^" +
                strings[50] + "^^" + strings[51] + "^^^^" +
                strings[112] + " " +
                ((activeField == 0) ? 4 : 10));
            dialogLabels = null;
            setExtraSpacing(true);
            showMessage(strings[(92 + activeField)],
                6);
            dirty = true;

            break;
        case 64: 
            setHudFlag(5, false);
            resultCode = 0;
            showMessage(strings[(gameMode == 5) ? 163 : 115],
                6);
            dialogText = null;
            dialogLabels = null;
            dirty = true;
            break;
        case 128: 
            // A large messageFrames shows the text fully at once.
            messageFrames = 1000;
            showMessage(strings[118], 6);
            dialogText = strings[119];
            dirty = true;
            break;
        case 256:
            dialogText = null;

            // resultCode picks the solver result message.
            switch (resultCode) {
            case -4:
                showMessage(strings[124], 6);

                break;
            case -3:
                showMessage(strings[125], 6);

                break;
            case -2:
            case -1:
                showMessage(strings[116], 6);
                dialogText = strings[117];

                break;
            case 1:
                showMessage(strings[120], 6);

                break;

            default:
                showMessage(strings[123], 6);

                break;
            }

            break;
        case 512:
        	startMusic(0);
            break;
        default:
        	break;
        }
    }

	// One bit per cell that already received an entry.
	/**
     * Nine stat slots per array, indexed by gameMode + 3 * gridSize.
     */

    /**
     * Game canvas holding board, input and progress state. updatePlayState dispatches on playState,
     * whose values are single bits.
     */
    public final void updatePlayState() {
        // In gameMode 3 the whole update is skipped whenever updateTutorialStep() returns false.
        if (gameMode == 3 && !updateTutorialStep()) {
            return;
        }
        switch (playState) {
            case 1:
                // A solved board starts the full reveal walk.
                if (Board.unsolvedCount == 0) {
                    setHudFlag(6, false);
                    setHudFlag(0, false);
                    setPlayState(8);
                }
                // When the cursor animation is idle and no flash is pending, the idle animation
                // resumes; otherwise movement waits for a fresh press.
                if (panels[0].idle && Board.flashCount == 0) {
                    setCursorFeedback(0, true);
                    if (gameMode == 3 && !tutorialCellChecked) {
                        int index = cursorRow * Board.width + cursorCol;
                        // Tutorial steps 53 and 55 send a filled cell to playState 1024, which checks
                        // it against the solution.
                        if ((tutorialStep == 53 || tutorialStep == 55) && Board.values[index] != 0) {
                            tutorialCellChecked = true;
                            setPlayState(1024);
                            return;
                        }
                    }
                } else {
                    waitForPress = true;
                }
                // With entry not direct, a selection key opens digit entry on a non-clue cell.
                if ((pressedKeys & 0x810) != 0 && !editorMode && !digitEntryOpen && !directEntry && !hudFlags[6]) {
                    if (Board.cellTypes[cursorCell] == 2) {
                        setCursorFeedback(3, false);
                        return;
                    }
                    digitEntryOpen = true;
                    if (!directEntry) {
                        overlayDirty = true;
                    } else {
                        applyCellAction(cursorCol, cursorRow, 0, 2);
                    }
                } else if ((pressedKeys & 0x10000) != 0 && digitEntryOpen) {
                    setCursorFeedback(2, false);
                    applyCellAction(cursorCol, cursorRow, 0, 2);
                    digitEntryOpen = false;
                    if (!directEntry) {
                        overlayDirty = true;
                    }
                } else if ((pressedKeys & 0x1ff80) != 0 && (digitEntryOpen || directEntry || hudFlags[6])
                        || (pressedKeys & 0x10000) != 0 && !digitEntryOpen && !directEntry) {
                    byte digit = getPressedDigit();
                    if (editorMode) {
                        if (hudFlags[6]) {
                            // Clue digits are typed one at a time: odd steps add a tens digit.
                            int tens = (clueDigit & 1) != 0 ? 1 : 0;
                            int down = Board.cellData[cursorCell] & 0xff;
                            int across = (Board.cellData[cursorCell] & 0xff00) >> 8;
                            // Positions 0 and 1 edit the low (down) byte and 2 and 3 the high
                            // (across) byte; the second digit shifts the first into the tens, so 1
                            // then 7 makes 17.
                            if (clueDigit < 2) {
                                down = digit + (tens != 0 ? down % 10 * 10 : 0);
                            } else {
                                across = digit + (tens != 0 ? across % 10 * 10 : 0);
                            }
                            int clue = down | across << 8;
                            // A zero sum on an inner cell turns it back into a plain cell; border
                            // cells keep their clue type.
                            applyCellAction(cursorCol, cursorRow, clue, cursorCol != 0 && cursorRow != 0 && clue == 0 ? 2 : 0);
                            clueDigit++;
                        } else if (digit == 0) {
                            if (cursorCol != 0 && cursorRow != 0) {
                                applyCellAction(cursorCol, cursorRow, digit, 2);
                                setCursorFeedback(2, false);
                            } else {
                                setCursorFeedback(3, false);
                            }
                        }
                    } else {
                        if (Board.cellTypes[cursorCell] == 2) {
                            setCursorFeedback(3, false);
                            return;
                        }
                        if (hudFlags[6]) {
                            // A note digit replaces nibble clueDigit: clueDigit 1 with digit 5
                            // sets bits 4-7 to 5.
                            int value = Board.cellData[cursorCell] & ~nibbleMasks[clueDigit]
                                    | digit << nibbleShifts[clueDigit];
                            applyCellAction(cursorCol, cursorRow, value, 1);
                            clueDigit++;
                        } else {
                            applyCellAction(cursorCol, cursorRow, digit, 2);
                            setCursorFeedback(digit == 0 ? 2 : 1, false);
                        }
                    }
                    waitForPress = true;
                    digitEntryOpen = false;
                    if (!directEntry) {
                        overlayDirty = true;
                    }
                } else if (((!waitForPress ? heldKeys : pressedKeys) & 0x550f) != 0 && !directEntry && !digitEntryOpen
                        || ((!waitForPress ? heldKeys : pressedKeys) & 0xf) != 0 && directEntry) {
                    if (hudFlags[6]) {
                        if (editorMode) {
                            // In editor clue entry, arrows switch between the two clue bytes
                            // instead of moving.
                            if ((pressedKeys & 9) != 0) {
                                if (clueDigit <= 1) {
                                    clueDigit = 2;
                                }
                            } else if ((pressedKeys & 6) != 0 && clueDigit >= 2) {
                                clueDigit = 0;
                            }
                        }
                    } else {
                        waitForPress = false;
                        marksDirty = true;
                        if ((heldKeys & 0x101) != 0) {
                            deltaY = -1;
                        } else if ((heldKeys & 0x4002) != 0) {
                            deltaY = 1;
                        } else if ((heldKeys & 0x404) != 0) {
                            deltaX = -1;
                        } else if ((heldKeys & 0x1008) != 0) {
                            deltaX = 1;
                        }
                        // Pending flashes are finished before moving so their cells are redrawn
                        // normally.
                        int count = Board.flashCount;
                        for (int i = 0; i < count; i++) {
                            Board.refreshCell(Board.flashCells[i * 2]);
                            Board.removeFlash(i);
                        }
                        setCursorFeedback(0, true);
                        moveCursor(false);
                        setPlayState(2);
                    }
                } else if ((pressedKeys & 0x40000) != 0 && hudFlags[4]) {
                    // The # key in the editor steps clue entry through the low byte, the high
                    // byte, and off.
                    if (editorMode) {
                        if (Board.cellTypes[cursorCell] == 2 && Board.values[cursorCell] == 0
                                && Board.cellData[cursorCell] == 0) {
                            setCursorFeedback(3, false);
                        } else if (cursorCol == 0 && cursorRow == 0) {
                            setCursorFeedback(3, false);
                        } else if (!hudFlags[6]) {
                            clueDigit = 0;
                            setHudFlag(6, true);
                        } else if (clueDigit <= 1) {
                            clueDigit = 2;
                        } else {
                            setHudFlag(6, false);
                        }
                    } else {
                        // Outside the editor the # key toggles note entry on a non-clue cell.
                        if (Board.cellTypes[cursorCell] == 2) {
                            setCursorFeedback(3, false);
                            return;
                        }
                        setCursorFeedback(0, true);
                        digitEntryOpen = false;
                        clueDigit = 0;
                        setHudFlag(6, !hudFlags[6]);
                    }
                } else if (pressedKeys == 131072) {
                    if (!editorMode) {
                        if (hudFlags[3] && Board.cellTypes[cursorCell] != 2) {
                            setPlayState(16);
                            panels[0].frame = 0;
                            panels[0].idle = true;
                            return;
                        }
                        setCursorFeedback(3, false);
                        return;
                    }
                    setHudFlag(6, false);
                    if (cursorCol == 0 && cursorRow == 0) {
                        setCursorFeedback(3, false);
                    } else if (cursorCol == 0) {
                        // Border clues toggle. A zero clue becomes maxRunSum of the board
                        // size, in the high byte for column 0 and the low byte for row 0. A
                        // nonzero clue is cleared.
                        applyCellAction(cursorCol, cursorRow,
                                Board.cellData[cursorCell] == 0 ? maxRunSum(Board.width) << 8 : 0, 0);
                    } else if (cursorRow == 0) {
                        applyCellAction(cursorCol, cursorRow,
                                Board.cellData[cursorCell] == 0 ? maxRunSum(Board.height) : 0, 0);
                    } else {
                        applyCellAction(cursorCol, cursorRow, 0, Board.cellTypes[cursorCell] == 2 ? 2 : 0);
                    }
                } else if (pressedKeys == 1048576) {
                    // The 0x100000 key asks to finish the puzzle in the editor, closes digit
                    // entry, or replays the recorded edit.
                    if (editorMode) {
                        clueDigit = 0;
                        setHudFlag(6, false);
                        setPlayState(64);
                    } else if (!directEntry && digitEntryOpen) {
                        digitEntryOpen = false;
                        overlayDirty = true;
                    } else if (hudFlags[1]) {
                        // Read before the replay, which calls setHudFlag(8, true) whenever
                        // uiFlags[8] is false.
                        boolean flagWasSet = hudFlags[8];
                        digitEntryOpen = false;
                        marksDirty = true;
                        if (hudFlags[7]) {
                            // Jump back to the last edited cell and redo its edit.
                            prevCursorCol = cursorCol;
                            prevCursorRow = cursorRow;
                            cursorCol = undoCol;
                            cursorRow = undoRow;
                            setHudFlag(6, false);
                            applyCellAction(undoCol, undoRow, undoValue, undoMode);
                            reloadCellPending = true;
                            setHudFlag(8, !flagWasSet);
                            setPlayState(1);
                        }
                    }
                }
                // After the fourth digit, entry closes.
                if (clueDigit > 3) {
                    clueDigit = 0;
                    setHudFlag(6, false);
                    return;
                }
                break;
            case 2:
                // Three slide frames: the cursor starts 6 px back and moves 3 px a frame onto its
                // cell.
                if (--moveFrames == 0) {
                    setPlayState(1);
                }
                cursorPixelX = xPositions[cursorCol] - 3 * deltaX * moveFrames;
                cursorPixelY = yPositions[cursorRow] - 3 * deltaY * moveFrames;
                panels[0].setPosition(cursorPixelX, cursorPixelY);
                return;
            case 4:
                cursorVisible = false;
                // Once the reveal animation ends, play resumes and the cell is redrawn.
                if (--revealTicks == 0) {
                    cursorVisible = true;
                    revealPhase = 0;
                    setHudFlag(5, true);
                    setPlayState(1);
                    Board.refreshCell(cursorRow * Board.width + cursorCol);
                    return;
                }
                break;
            case 8:
                {
                    // Editor puzzles copy the solution into the values; each frame fills one
                    // non-clue cell.
                    if (editorMode) {
                        Board.values[cursorCell] = Board.solution[cursorCell];
                    }
                    if (Board.cellTypes[cursorCell] != 2) {
                        applyCellAction(cursorCol, cursorRow, -1, 3);
                    }
                    if (cursorCol == Board.width - 1 && cursorRow == Board.height - 1) {
                        revealPhase = 0;
                        marksDirty = true;
                        setHudFlag(7, false);
                        if (Board.unsolvedCount == 0) {
                            int seconds = (int) (elapsedMillis / 1000L);
                            if (gameMode < 3) {
                                // Only gameModes 0 to 2 are recorded. slot = gameMode + 3 *
                                // gridSize spans 0 to 8, matching the nine-entry stat arrays, so
                                // gridSize must stay within 0 to 2.
                                int slot = gameMode + 3 * gridSize;
                                // The first completion always sets the best time.
                                if (seconds < bestTimes[slot] || gamesCompleted[slot] == 0) {
                                    bestTimes[slot] = seconds;
                                }
                                if (challengeMode) {
                                    challengeWins[slot]++;
                                }
                                solvedTimeTotal[slot] += seconds;
                                gamesCompleted[slot]++;
                                if (fillableCells != 0) {
                                    // Running average: 80 over one game and a new 90 give (80 +
                                    // 90) / 2 = 85.
                                    accuracy[slot] = (accuracy[slot] * (gamesCompleted[slot] - 1)
                                            + correctMarks * 100 / fillableCells) / gamesCompleted[slot];
                                }
                                lastHintsBought[slot] = hintsBought;
                            }
                            rewardText = null;
                            if (challengeMode) {
                                // A grid size's challenge reward unlocks once all three modes of
                                // that size have a challenge win.
                                if ((achievementMask & Board.maskTable[7 + gridSize + 1]) == 0
                                        && challengeWins[gridSize * 3] >= 1
                                        && challengeWins[gridSize * 3 + 1] >= 1
                                        && challengeWins[gridSize * 3 + 2] >= 1) {
                                    rewardText = strings[175] + "^^" + strings[170 + gridSize] + "^^" + strings[174]
                                            + ": " + strings[167 + gridSize];
                                    achievementMask |= Board.maskTable[7 + gridSize + 1];
                                    panels[3].setIndex(gridSize);
                                    panels[3].setPosition(65, 76);
                                    panels[3].looping = true;
                                }
                            } else if (gameMode < 4) {
                                int slot;
                                // Here slot = gameMode * 3 + gridSize. Slot
                                // achievementSlots[6] grants bit 7 the first time. Every other
                                // slot is looked up in achievementSlots[0..5] and grants bit
                                // unlockIndex + 1 once.
                                if ((slot = gameMode * 3 + gridSize) != achievementSlots[6]
                                        || (achievementMask & Board.maskTable[7]) != 0) {
                                    int unlockIndex = 0;
                                    while (true) {
                                        if (unlockIndex >= 6) {
                                            break;
                                        }
                                        if ((achievementMask & Board.maskTable[unlockIndex + 1]) == 0
                                                && slot == achievementSlots[unlockIndex]) {
                                            achievementMask |= Board.maskTable[unlockIndex + 1];
                                            rewardText = strings[179] + "^^" + (7 + unlockIndex < 11
                                                    ? strings[107] + " " + (char) (7 + unlockIndex - 4 + 65)
                                                    : strings[108] + " " + (char) (7 + unlockIndex - 11 + 65));
                                            break;
                                        }
                                        unlockIndex++;
                                    }
                                } else {
                                    achievementMask |= Board.maskTable[7];
                                    rewardText = strings[180];
                                }
                            }
                            saveGame(1);
                            saveGame(2);
                            needsRedraw = true;
                            setPlayState(512);
                            return;
                        }
                        cursorVisible = true;
                        setHudFlag(0, true);
                        setHudFlag(5, true);
                        cursorCell = 0;
                        cursorRow = 0;
                        cursorCol = 0;
                        // The cursor goes to the first non-clue cell; at least one must exist.
                        while (Board.cellTypes[cursorCell] == 2) {
                            moveCursor(true);
                        }
                        reloadCellPending = true;
                        setPlayState(1);
                        return;
                    }
                    // Moves on to the next cell in reading order.
                    deltaX = 1;
                    moveCursor(true);
                    return;
                }
            case 16:
                // Left and right turn the pages of the digit sets panel.
                if ((pressedKeys & 0x140c) != 0 && pageCount > 1) {
                    if ((pressedKeys & 0x1008) != 0) {
                        digitSetPage = (digitSetPage + 1) % pageCount;
                    } else if ((pressedKeys & 0x404) != 0) {
                        digitSetPage = (digitSetPage + pageCount - 1) % pageCount;
                    }
                    needsRedraw = true;
                    return;
                }
                // The star key closes the panel.
                if ((pressedKeys & 0x20000) != 0) {
                    setPlayState(1);
                    setHudFlag(0, true);
                    setHudFlag(5, true);
                    needsRedraw = true;
                    return;
                }
                break;
            case 32:
                if ((pressedKeys & 0x4103) != 0) {
                    // The two hint options cost 4 and 10 coins, and the price shown in dialogLabels
                    // must match the amounts charged below.
                    activeField = (activeField + 1) % 2;
                    resultCode = 0;
                    showMessage(strings[92 + activeField], 6);
                    dialogText = strings[52] + ": " + coins + "^^^^" + strings[50] + "^^" + strings[51] + "^^^^"
                            + strings[112] + " " + (activeField == 0 ? 4 : 10);
                    return;
                }
                if ((pressedKeys & 0x80810) != 0) {
                    needsRedraw = true;
                    if (activeField == 0) {
                        // Not enough coins leaves the shop open with a message.
                        if (coins - 4 < 0) {
                            resultCode = -1;
                        } else {
                            coins -= 4;
                            hintsBought++;
                            setPlayState(4);
                            setHudFlag(6, false);
                            setHudFlag(0, true);
                            setHudFlag(5, false);
                            setHudFlag(7, false);
                            startMusic(3);
                        }
                    } else if (coins - 10 < 0) {
                        resultCode = -1;
                    } else {
                        coins -= 10;
                        hintsBought++;
                        setPlayState(8);
                        setHudFlag(6, false);
                        setHudFlag(0, false);
                        setHudFlag(5, false);
                        setHudFlag(7, false);
                        startMusic(4);
                    }
                    if (resultCode == -1) {
                        showMessage(strings[53], 6);
                    }
                    messageFrames = 0;
                    messageRevealed = false;
                    return;
                }
                // The 0x100000 key returns to the pause menu with the previous play state.
                if ((pressedKeys & 0x100000) != 0) {
                    setPlayState(prevPlayState);
                    setHudFlag(0, true);
                    setHudFlag(5, true);
                    gameState = 27;
                    setState(gameState);
                    dirty = true;
                    return;
                }
                break;
            case 64:
                // Editor confirm: the 0x80810 keys run the solver, the 0x100000 key returns to
                // editing.
                filterMessageBoxKeys();
                if ((pressedKeys & 0x80810) != 0) {
                    setPlayState(128);
                    solverPhase = 0;
                    return;
                }
                if (pressedKeys == 1048576) {
                    setPlayState(1);
                    setHudFlag(5, true);
                    needsRedraw = true;
                    return;
                }
                break;
            case 128:
                // Validates an edited puzzle and checks that it has exactly one solution.
                switch (solverPhase) {
                    case 0:
                        {
                            messageRevealed = true;
                            savedCellData = new short[Board.cellCount];
                            savedCellTypes = new byte[Board.cellCount];
                            byte[] clueMask = new byte[Board.cellCount];
                            byte[] clueValues = new byte[Board.cellCount];
                            int clueValueCount = 0;
                            int emptyClues = 0;
                            for (int cell = 0; cell < Board.cellCount; cell++) {
                                int x = cell % Board.width;
                                int y = cell / Board.width;
                                // Each clue cell is redrawn and both of its runs are checked.
                                if ((Board.cellTypes[cell] & 0xf) == 2) {
                                    applyCellAction(x, y, Board.cellData[cell], 0);
                                    // Low byte holds the down sum, high byte the across sum.
                                    int downSum = Board.cellData[cell] & 0xff;
                                    int acrossSum = (Board.cellData[cell] & 0xff00) >> 8;
                                    if (Board.cellData[cell] == 0) {
                                        emptyClues++;
                                    }
                                    int acrossLength = 0;
                                    // Counts the plain cells to the right up to the next clue cell
                                    // or the edge.
                                    for (int nx = x + 1; nx < Board.width
                                            && (Board.cellTypes[nx + y * Board.width] & 0xf) != 2; nx++) {
                                        acrossLength++;
                                    }
                                    // A run with a sum or cells is rejected when it has a single
                                    // cell or countCombinations finds no combination for its sum
                                    // and length; modes 5 and 4 mark the bad across and down
                                    // clues.
                                    if ((acrossSum != 0 || acrossLength != 0)
                                            && (Board.countCombinations(acrossSum, acrossLength) <= 0
                                            || acrossLength == 1)) {
                                        applyCellAction(x, y, 0, 5);
                                        resultCode = -1;
                                    }
                                    int downLength = 0;
                                    for (int ny = y + 1; ny < Board.height
                                            && (Board.cellTypes[x + ny * Board.width] & 0xf) != 2; ny++) {
                                        downLength++;
                                    }
                                    if ((downSum != 0 || downLength != 0)
                                            && (Board.countCombinations(downSum, downLength) <= 0
                                            || downLength == 1)) {
                                        applyCellAction(x, y, 0, 4);
                                        resultCode = -1;
                                    }
                                }
                            }
                            // A board made only of empty clue cells is rejected.
                            if (emptyClues == Board.cellCount) {
                                resultCode = -1;
                            }
                            if (resultCode == 0) {
                                for (int cell = 0; cell < Board.cellCount; cell++) {
                                    savedCellData[cell] = Board.cellData[cell];
                                    savedCellTypes[cell] = Board.cellTypes[cell];
                                    clueMask[cell] = (byte) ((Board.cellTypes[cell] & 0xf) == 2 ? 1 : 0);
                                    // The nonzero clue bytes are handed to the solver in board
                                    // order.
                                    byte low = (byte) (Board.cellData[cell] & 0xff);
                                    byte high = (byte) (Board.cellData[cell] >> 8 & 0xff);
                                    if (low != 0) {
                                        clueValues[clueValueCount++] = low;
                                    }
                                    if (high != 0) {
                                        clueValues[clueValueCount++] = high;
                                    }
                                }
                                if (resultCode == 0) {
                                    Board.prepareSolver(clueMask, clueValues);
                                }
                                if (resultCode != 0) {
                                    solverPhase = 2;
                                    break;
                                }
                                if (Board.startSolver()) {
                                    solverPhase = 1;
                                    break;
                                }
                                solverPhase = 2;
                                break;
                            }
                            setPlayState(256);
                            break;
                        }
                    case 1:
                        // At most 20 solver steps run per frame; the 0x100000 key cancels.
                        for (int i = 0; i < 20; i++) {
                            if (Board.stepSolver()) {
                                solverPhase++;
                                break;
                            }
                        }
                        if ((pressedKeys & 0x100000) != 0) {
                            solverPhase = 3;
                        }
                        break;
                    case 2:
                        // No solution gives -3; more than one gives -4 in mode 5 and 1 in mode 4.
                        if (resultCode == 0) {
                            if (Board.solutionCount == 0) {
                                resultCode = -3;
                            } else if (Board.solutionCount > 1) {
                                resultCode = gameMode == 5 ? -4 : 1;
                            }
                        }
                        // On failure the board from before validation is put back.
                        if (resultCode < 0) {
                            Board.cellData = savedCellData;
                            Board.cellTypes = savedCellTypes;
                        }
                        setPlayState(256);
                        break;
                    case 3:
                        for (int i = 0; i < Board.cellCount; i++) {
                            Board.values[i] = 0;
                        }
                        Board.cellData = savedCellData;
                        Board.cellTypes = savedCellTypes;
                        setHudFlag(5, true);
                        setPlayState(1);
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
                return;
            case 256:
                filterMessageBoxKeys();
                if ((pressedKeys & 0x80810) != 0) {
                    setHudFlag(5, Board.unsolvedCount != 0);
                    // A valid puzzle in mode 4 returns to editing with values cleared.
                    if (resultCode >= 0 && gameMode != 5) {
                        for (int i = 0; i < Board.cellCount; i++) {
                            Board.values[i] = 0;
                        }
                        Board.unsolvedCount = 0;
                        setPlayState(1);
                    } else if (resultCode == 0) {
                        gameMode = 6;
                        editorMode = false;
                        Board.applySolution(Board.solution);
                        fillableCells = Board.fillableCount;
                        elapsedMillis = 0L;
                        elapsedSeconds = 0;
                        setPlayState(8);
                        setHudFlag(3, true);
                        setHudFlag(1, true);
                        setHudFlag(5, false);
                        marksDirty = false;
                    } else {
                        for (int i = 0; i < Board.cellCount; i++) {
                            Board.values[i] = 0;
                            Board.solution[i] = 0;
                        }
                        setPlayState(1);
                    }
                    needsRedraw = true;
                    return;
                }
                break;
            case 512:
                // The 0x800 key leaves the solved board; arrows scroll the view a cell at a time.
                if ((pressedKeys & 0x800) != 0) {
                    setState(22);
                } else if ((heldKeys & 0x550f) != 0 && !directEntry || (heldKeys & 0xf) != 0 && directEntry) {
                    deltaY = 0;
                    deltaX = 0;
                    // A new scroll step waits until the previous slide is within 4 px of its
                    // target.
                    if ((heldKeys & 0x101) != 0 && scrollPixelY - targetScrollY <= 4) {
                        deltaY = -1;
                    } else if ((heldKeys & 0x4002) != 0 && targetScrollY - scrollPixelY <= 4) {
                        deltaY = 1;
                    } else if ((heldKeys & 0x404) != 0 && scrollPixelX - targetScrollX <= 4) {
                        deltaX = -1;
                    } else if ((heldKeys & 0x1008) != 0 && targetScrollX - scrollPixelX <= 4) {
                        deltaX = 1;
                    }
                    prevCursorCol = cursorCol;
                    prevCursorRow = cursorRow;
                    int column = scrollCol + deltaX;
                    int row = scrollRow + deltaY;
                    if (column > Board.width - 10) {
                        column = Board.width - 10;
                    }
                    if (column < 0) {
                        column = 0;
                    }
                    if (row > Board.height - 9) {
                        row = Board.height - 9;
                    }
                    if (row < 0) {
                        row = 0;
                    }
                    // The cursor goes to the far edge when moving right or down on a scrolling
                    // board, so the scroll logic shifts the view.
                    cursorCol = column + (deltaX > 0 && Board.width > 10 ? 9 : 0);
                    cursorRow = row + (deltaY > 0 && Board.height > 9 ? 8 : 0);
                    cursorCell = cursorRow * Board.width + cursorCol;
                }
                needsRedraw = true;
                break;
            default:
                break;
        }
    }

    /**
     * Central board edit: records the edit for replay, counts first correct entries and hands the
     * change to Board.setCell with the given mode.
     */
    public final void applyCellAction(int x, int y, int value, int mode) {
        int index = y * Board.width + x;
        int type = Board.cellTypes[index] & 0xf;
        // Clearing an empty plain cell does nothing.
        if (value == 0 && type != 1 && type != 2 && Board.values[index] == 0 && mode == 2) {
            return;
        }
        // Edits are recorded only while replay is enabled and not in the middle of a clue entry.
        if (hudFlags[1] && (!hudFlags[6] || clueDigit == 0)) {
            if (!hudFlags[7]) {
                setHudFlag(7, true);
            }
            if (!hudFlags[8]) {
                setHudFlag(8, true);
            }
            // Remember this edit so it can be repeated later.
            undoCol = x;
            undoRow = y;
            switch (type) {
                case 1:
                    undoMode = 1;
                    undoValue = Board.cellData[index];
                    break;
                case 3:
                case 4:
                    undoMode = 3;
                    undoValue = Board.values[index];
                    break;
                default:
                    undoMode = 2;
                    undoValue = Board.values[index];
                    break;
            }
        }
        autoSaveDue = true;
        // Modes 2 and 3 go on to accuracy counting; every other mode skips it. In editor mode,
        // mode 2 clears the cell and either becomes a clue clear with mode 0 or returns.
        markEntry: {
            switch (mode) {
                case 2:
                    if (editorMode) {
                        Board.values[index] = 0;
                        Board.cellTypes[index] = 0;
                        Board.refreshCell(cursorCell);
                        if (Board.cellData[index] != 0 && pressedKeys != 65536) {
                            Board.cellData[index] = 0;
                            mode = 0;
                            break;
                        }
                        Board.cellData[index] = 0;
                        return;
                    }
                    break;
                case 3:
                    break;
                default:
                    break markEntry;
            }
            int bit = index;
            if (value != -1 && value != 0) {
                // Only the first entry in a cell counts towards accuracy.
                if (Board.solution[index] == value && (enteredCellBits[bit / 32] & 1 << bit % 32) == 0) {
                    correctMarks++;
                }
                // Cell 37 is bit 5 of enteredCellBits[1].
                enteredCellBits[bit / 32] |= 1 << bit % 32;
                Board.cellData[index] = 0;
            }
        }
        Board.setCell(x, y, value, mode);
        if (Board.unsolvedCount == 0) {
            setHudFlag(5, false);
        }
        if (gameMode == 3) {
            tutorialCellChecked = false;
        }
    }

    /**
     * Forward steps to the next index in reading order without wrapping; otherwise moves by deltaX
     * and deltaY with wrap at the edges, so column 0 with deltaX -1 on width 8 gives 7.
     */
    public final int moveCursor(boolean forward)
    {
        prevCursorCol = cursorCol;
        prevCursorRow = cursorRow;
        if(forward)
        {
            cursorCell++;
            cursorCol = cursorCell % Board.width;
            cursorRow = cursorCell / Board.width;
        } else
        {
            cursorCol = (cursorCol + deltaX + Board.width) % Board.width;
            cursorRow = (cursorRow + deltaY + Board.height) % Board.height;
            cursorCell = cursorRow * Board.width + cursorCol;
        }
        return cursorCell;
    }

    /**
     * Restarts panel 0's animation cursorAnim at the cursor and plays a sound: 1 plays 9 or 8 by
     * cell type, 2 plays 10, 3 plays 7.
     */
    public final void setCursorFeedback(int cursorAnim, boolean loop)
    {
        panels[0].index = -1;
        panels[0].looping = loop;
        panels[0].setIndex(cursorAnim);
        panels[0].setPosition(cursorPixelX, cursorPixelY);
        int i = -1;
        if(cursorAnim == 1)
        {
            i = Board.cellTypes[cursorCell] == 0 ? 9 : 8;
            startMusic(i);
        } else if(cursorAnim == 2)
        {
            i = 10;
            startMusic(i);
        } else if(cursorAnim == 3)
        {
            i = 7;
            startMusic(i);
        }
    }

    /**
     * One play frame: logic, scroll, board, then the overlay for the sub-state, with the tutorial
     * drawn on top.
     */
    public final void updateFrame()
    {
        updatePlayState();
        if(nextState == 27)
        {
            nextState = -1;
            return;
        }
        updateBoardScroll();
        renderCells(false);
        if(playState == 16)
        {
            drawOverlay(mainGraphics);
            drawTimer();
            if(needsRedraw)
                drawCursor();
            drawDigitSetsPanel();
        } else
        if(playState == 32)
        {
            drawTimer();
            drawHintShop();
        } else
        if((playState & 448) != 0)
        {
            drawTimer();
            drawDialog();
        } else
        {
            drawOverlay(mainGraphics);
            drawTimer();
            drawCursor();
        }
        if(gameMode == 3)
            renderTutorial();
        // A cell reload requested during the frame runs after drawing.
        if(reloadCellPending)
        {
            reloadCellPending = false;
            loadCurrentCell();
        }
    }

    /**
     * Updates cursorCell and, for plain cells outside the editor, the sums and bounds of both
     * runs.
     */
    public final void loadCurrentCell()
    {
        cursorCell = cursorRow * Board.width + cursorCol;
        // Cells of type 2 and editor mode leave the sums and marks as they were.
        if(editorMode || Board.cellTypes[cursorCell] == 2)
            return;
        acrossRunSum = Board.runSums[Board.acrossRun[cursorCell]];
        downRunSum = Board.runSums[Board.downRun[cursorCell]];
        int i = Board.acrossRun[cursorCell];
        prevAcrossFirstCol = acrossFirstCol;
        prevDownFirstRow = downFirstRow;
        // acrossFirstCol is the 1-based column where the across run starts, and acrossLastCol is its last
        // column. With 9 columns, a run starting at cell 20 with 4 cells gives acrossFirstCol 3 and
        // acrossLastCol 6.
        acrossFirstCol = Board.runStart[i] % Board.width + 1;
        acrossLastCol = acrossFirstCol + Board.runCells[i].length - 1;
        i = Board.downRun[cursorCell];
        // downFirstRow and downLastRow are the 1-based first and last rows of the down run.
        downFirstRow = Board.runStart[i] / Board.width + 1;
        downLastRow = downFirstRow + Board.runCells[i].length - 1;
    }

    public final void placeCursor()
    {
        // cursorPixelX and cursorPixelY must be set before setCursorFeedback, which positions the panel with them.
        cursorVisible = true;
        deltaY = 0;
        deltaX = 0;
        cursorPixelX = xPositions[cursorCol];
        cursorPixelY = yPositions[cursorRow];
        setCursorFeedback(0, true);
        loadCurrentCell();
    }

    /**
     * Sum of the n - 1 largest digits, the largest clue for a run beside an n-cell border: n = 8
     * gives 9 + 8 + ... + 3 = 42.
     */
    public final int maxRunSum(int n)
    {
        int digitSum = 0;
        for(int i = 9; i > 9 - n + 1; i--)
            digitSum += i;

        return digitSum;
    }

    public final void fillRect(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    public final void drawRect(Graphics g, int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    /**
     * Box with a 2-pixel black shadow and a black border.
     */
    public final void drawFramedBox(int x, int y, int w, int h)
    {
        mainGraphics.setColor(0);
        fillRect(mainGraphics, x + 2, y + 2, w, h);
        mainGraphics.setColor(16711308);
        fillRect(mainGraphics, x, y, w, h);
        mainGraphics.setColor(0);
        drawRect(mainGraphics, x, y, w, h);
    }

    /**
     * Panel with a cross of the across and down runs and their values, plus up to three sum lines
     * listing digit sets, where digits already entered are colored.
     */
    public final void drawDigitSetsPanel()
    {
        if(needsRedraw)
        {
            // Sum lines on this page, counted from 1.
            int firstPageLine = digitSetPage * 3 + 1;
            int lastPageLine = (digitSetPage + 1) * 3;
            // acrossLen and downLen are the lengths of the across and down runs. They are measured from the
            // marks set in loadCurrentCell, so that method must run first.
            int acrossLen = acrossLastCol - acrossFirstCol + 1;
            int downLen = downLastRow - downFirstRow + 1;
            // The box grows with the down run and keeps its bottom at y 122. For example, downLen = 3
            // gives gridHeight 34, a box height of 65 and pY 57.
            int gridHeight = (downLen + 1) * 8 + 2;
            int contentHeight = gridHeight + 28;
            int panelHeight = contentHeight + 3;
            int pY = 122 - panelHeight;
            drawFramedBox(9, pY, 110, panelHeight);
            // Each page lists sum lines digitSetPage*3+1 through (digitSetPage+1)*3, counted from 1.
            // acrossDigitSets lines come first, then downDigitSets lines, so one page can take lines
            // from both lists. For example, with digitSetPage 1, lines 4 to 6 are shown.
            int textX = 9 + (110 - (Math.max(firstPageLine <= acrossDigitSets.length ? acrossLen : 0, acrossDigitSets.length < lastPageLine ? downLen : 0) - 1) * 5 * 2 + 5) / 2;
            int sumLineY = 96;
            // shared by both sum lists: the down list continues where the across list stopped
            int row = 0;
            SpriteSheet font = fonts[9];
            font.selectColor(1);
            font.drawText(mainGraphics, new StringBuffer().append(digitSetPage + 1).append("/").append(pageCount).toString(), 97, 116, 17);
            font.drawText(mainGraphics, strings[56], 13, 116, 20);
            // Centres acrossLen + 1 cells of 8 px inside the 110 px box starting at x 9. Slot 0 is left
            // for the sum, and run cells start at slot 1.
            int gridLeft = 9 + (110 - (acrossLen + 1) * 8) / 2 + 1;
            int gridTop = pY + (gridHeight - (downLen + 1) * 8) / 2;
            int cursorCellX = gridLeft + (cursorCol - acrossFirstCol + 1) * 8;
            int cursorCellY = gridTop + (cursorRow - downFirstRow + 1) * 8;
            mainGraphics.setColor(10201299);
            drawRect(mainGraphics, gridLeft + 7, cursorCellY - 1, acrossLen * 8 + 2, 10);
            drawRect(mainGraphics, cursorCellX - 1, gridTop + 7, 10, downLen * 8 + 2);
            mainGraphics.setColor(16711308);
            fillRect(mainGraphics, gridLeft + 7 + 1, cursorCellY, acrossLen * 8 + 1, 9);
            fillRect(mainGraphics, cursorCellX, gridTop + 7 + 1, 9, downLen * 8 + 1);
            byte acrossCells[] = Board.runCells[Board.acrossRun[cursorCell]];
            mainGraphics.setColor(10201299);
            fonts[6].selectColor(1);
            for(int acrossPos = 0; acrossPos < acrossLen; acrossPos++)
            {
                int acrossValue = Board.values[acrossCells[acrossPos]];
                int acrossCellX = gridLeft + (acrossPos + 1) * 8;
                drawRect(mainGraphics, acrossCellX, cursorCellY, 8, 8);
                if(acrossValue > 0)
                    fonts[6].drawText(mainGraphics, Integer.toString(acrossValue), acrossCellX + 3, cursorCellY + 2, 20);
            }

            if(firstPageLine <= acrossDigitSets.length)
            {
                fonts[9].drawText(mainGraphics, String.valueOf(acrossRunSum), textX - 2, 96, 24);
                for(; row <= Math.min(lastPageLine, acrossDigitSets.length) - firstPageLine; row++)
                {
                    boolean flag = true;
                    int sumTextX = 0;
                    // Digits of each set are listed after "=" and joined by "+"; those already in
                    // the run take color 10.
                    for(int acrossDigit = 0; acrossDigit <= 9; acrossDigit++)
                        if((acrossDigitSets[row + firstPageLine - 1] & Board.maskTable[acrossDigit]) != 0)
                        {
                            fonts[9].selectColor(1);
                            fonts[9].drawText(mainGraphics, flag ? "=" : "+", textX + sumTextX, sumLineY, 20);
                            sumTextX += fonts[9].measureText("=") + fonts[9].charSpacing;
                            flag = false;
                            for(int runPos = 0; runPos < acrossLen; runPos++)
                            {
                                if(acrossDigit != Board.values[acrossCells[runPos]])
                                    continue;
                                fonts[9].selectColor(10);
                                break;
                            }

                            fonts[9].drawText(mainGraphics, new StringBuffer().append("").append(acrossDigit).toString(), textX + sumTextX, sumLineY, 20);
                            sumTextX += fonts[9].measureText(new StringBuffer().append("").append(acrossDigit).toString()) + fonts[9].charSpacing;
                        }

                    sumLineY += 6;
                }

            }
            fonts[6].selectColor(1);
            byte downCells[] = Board.runCells[Board.downRun[cursorCell]];
            for(int downPos = 0; downPos < downLen; downPos++)
            {
                int downValue = Board.values[downCells[downPos]];
                int downCellY = gridTop + (downPos + 1) * 8;
                drawRect(mainGraphics, cursorCellX, downCellY, 8, 8);
                if(downValue > 0)
                    fonts[6].drawText(mainGraphics, Integer.toString(downValue), cursorCellX + 3, downCellY + 2, 20);
            }

            fonts[9].selectColor(1);
            if(acrossDigitSets.length < lastPageLine)
            {
                fonts[9].drawText(mainGraphics, String.valueOf(downRunSum), textX - 2, sumLineY, 24);
                // Maps the page line into downDigitSets. With acrossDigitSets.length 2 and digitSetPage 0,
                // the first loop prints rows 0 and 1, and row 2 reads downDigitSets[0].
                for(; row <= Math.min(lastPageLine, acrossDigitSets.length + downDigitSets.length) - firstPageLine; row++)
                {
                    boolean flag = true;
                    int sumTextX = 0;
                    for(int downDigit = 0; downDigit <= 9; downDigit++)
                        if((downDigitSets[row - acrossDigitSets.length + firstPageLine - 1] & Board.maskTable[downDigit]) != 0)
                        {
                            fonts[9].selectColor(1);
                            fonts[9].drawText(mainGraphics, flag ? "=" : "+", textX + sumTextX, sumLineY, 20);
                            sumTextX += fonts[9].measureText("=") + fonts[9].charSpacing;
                            flag = false;
                            for(int runPos = 0; runPos < downLen; runPos++)
                            {
                                if(downDigit != Board.values[downCells[runPos]])
                                    continue;
                                fonts[9].selectColor(10);
                                break;
                            }

                            fonts[9].drawText(mainGraphics, new StringBuffer().append("").append(downDigit).toString(), textX + sumTextX, sumLineY, 20);
                            sumTextX += fonts[9].measureText(new StringBuffer().append("").append(downDigit).toString()) + fonts[9].charSpacing;
                        }

                    sumLineY += 6;
                }

            }
            fonts[6].selectColor(1);
            fonts[6].drawText(mainGraphics, Integer.toString(downRunSum), cursorCellX + 5, gridTop + 2 - 1, 17);
            fonts[6].drawText(mainGraphics, Integer.toString(acrossRunSum), gridLeft + 7 - 1, cursorCellY + 2, 24);
        }
        // Page arrows appear only with more than one page.
        if(pageCount > 1)
        {
            mainGraphics.setColor(16711308);
            fillRect(mainGraphics, 79, 116, 7, 5);
            fillRect(mainGraphics, 107, 116, 7, 5);
            fonts[0].drawFrame(mainGraphics, 34, 82 - (int)(tick % 3L), 119);
            fonts[0].drawFrame(mainGraphics, 32, 109 + (int)(tick % 3L), 119);
        }
        if(gameMode == 3 && tutorialStep == 61)
        {
            // blinking page hint
            if(tick % 20L < 6L)
            {
                mainGraphics.setColor(16711308);
                fillRect(mainGraphics, 13, 113, 66, 8);
                return;
            }
            fonts[9].drawText(mainGraphics, strings[56], 13, 116, 20);
        }
    }
  
    /**
     * Hint shop box with its two soft keys.
     */
    public final void drawHintShop()
    {
        drawMessageBox(6, 5, 118, 42, 2);
        drawButtons(mainGraphics, fonts[7], strings[0], strings[1], 0);
    }

    public final void drawHeaderBars()
    {
        mainGraphics.setColor(12337664);
        fillRect(mainGraphics, 0, 0, 130, 10);
        fillRect(mainGraphics, 0, 120, 130, 10);
        mainGraphics.setColor(palette[0]);
        mainGraphics.drawLine(0, 10, 130, 10);
        mainGraphics.drawLine(0, 120, 130, 120);
    }

    /**
     * Sets the message box text, restarts its reveal and pages it by msgPageLines.
     */
    public final void showMessage(String msg, int msgPageLines)
    {
        messageText = msg;
        messageFrames = 0;
        needsRedraw = true;
        messageRevealed = false;
        setWrappedText(msg, msgPageLines);
    }

    // Filters the keys of the message box shown by showMessage before its caller tests OK.
    public final void filterMessageBoxKeys()
    {
        finishTextReveal();
        scrollMessagePages();
    }

    public final void finishTextReveal()
    {
        // 2064 is bits 16 and 2048. It does not include bit 2, which scrollMessagePages also
        // tests.
        if(!messageRevealed && (pressedKeys & 2064) != 0)
        {
            pressedKeys = 0;
            messageRevealed = true;
        }
    }

    public final void scrollMessagePages()
    {
        if(textLineCount > linesPerPage)
        {
            if((pressedKeys & 1) != 0)
            {
                scrollPage(false);
                return;
            }
            // Only pages that still have text below are turned forward.
            if((pressedKeys & 0x812) != 0 && textLineCount - textTopLine > linesPerPage)
            {
                pressedKeys = 0;
                scrollPage(true);
            }
        }
    }

    /**
     * Toggles the taller message box.
     */
    public final void setExtraSpacing(boolean want)
    {
        System.out.println(new StringBuffer().append("setBabeMoreSpace: ").append(want).toString());
        isTrial = want;
    }

    /**
     * Message box with text reveal, paging, an optional banner and an animated figure. Box and
     * text repaint when textDirty is set; the figure switches to animation panelAnim + 1 once the
     * text is revealed.
     */
    public final void drawMessageBox(int x, int y, int w, int h, int panelAnim)
    {
        isDemo = true;
        int rX = x + w;
        int rY = y + h + (isTrial ? 10 : 0);
        if(needsRedraw)
        {
            mainGraphics.setClip(0, 0, 130, 130);
            drawHeaderBars();
            if(messageFrames == 0)
            {
                messageRevealed = false;
				
                if(panelAnim >= 0)
                {
                    panels[2].setIndex(panelAnim);
                    panels[2].setPosition(129 + figureOffsetX, 119);
                    panels[2].looping = true;
                }
            }
			
            if(dialogText != null)
            {
                drawBanner(57, 63, 16677665);
                if(playState == 32 || gameMode == 3 && (tutorialStep == 66 || tutorialStep == 68))
                {
                    mainGraphics.setColor(16763411);
                    fillRect(mainGraphics, 0, 79 + activeField * 10 - 1, 110, 10);
                }
				
				if(dialogLabels != null)
				{
					fonts[7].selectColor(1);
					fonts[7].drawText(mainGraphics, dialogLabels, 4, 61, 20);
				}
				fonts[7].selectColor(0);
				fonts[7].drawText(mainGraphics, dialogText, 4, 61, 20);
            }
            if(messageText != null)
                textDirty = true;
        }
        if(messageText != null)
        {
            if(!messageRevealed)
            {
                int revealRate = 5;
				
                // Text is revealed at 5 characters per frame. A 42 character title counts as fully
                // shown at messageFrames 9, since 45 >= 42. Once set, the flag stays true until
                // showMessage clears it.
                messageRevealed = messageFrames * revealRate >= messageText.length();
            }
            int cornerFrame;
            int frameX;
            int frameY;
            // Low tutorial boxes put the corner icon at the right edge.
            if(gameMode == 3 && y >= 86)
            {
                cornerFrame = 36;
                frameX = rX;
                frameY = rY - 14;
            } else
            {
                cornerFrame = 43;
                frameX = rX - 26;
                frameY = rY;
            }
            if(textDirty)
            {
                textDirty = false;
                mainGraphics.setColor(palette[0]);
                fillRoundRect(mainGraphics, x, y, w, h + (isTrial ? 10 : 0), 8, 8);
                mainGraphics.setColor(palette[1]);
                drawRoundRect(mainGraphics, x, y, w, h + (isTrial ? 10 : 0), 8, 8);
                fonts[0].drawFrame(mainGraphics, cornerFrame, frameX, frameY);
                if(!isTrial)
                    drawScrollBar(rX - 3, y + 4, h - 8);
                fonts[10].selectColor(1);
                fonts[10].drawText(mainGraphics, isTrial ? messageText : getPageText(messageText), 3 + x, 5 + y, 20);
            }
            // The more marker blinks on the last page in tutorial steps that wait for a key.
            if(textLineCount - textTopLine <= linesPerPage && gameMode == 3 && tutorialStep != 49 && tutorialStep != 53 && tutorialStep != 55 && tutorialStep != 71 && tutorialStep != 73)
                if((messageFrames & 15) > 7)
                    fonts[0].drawFrame(mainGraphics, 33, rX - 6, rY - 4);
                else
                {
                    mainGraphics.setColor(palette[0]);
                    fillRect(mainGraphics, rX - 6 - 3, rY - 4, 5, 4);
                }
            // prevMessageRevealed holds last frame's messageRevealed, so the next panel index is set only on the
            // frame where loading first becomes true.
            if(panelAnim >= 0 && !prevMessageRevealed && messageRevealed)
            {
                panels[2].setIndex(panelAnim + 1);
                panels[2].setPosition(129 + figureOffsetX, 119);
                panels[2].looping = true;
            }
        }
        messageFrames++;
        if(panelAnim >= 0)
            panels[2].draw(0, 0, 0, true);
        prevMessageRevealed = messageRevealed;
        isDemo = false;
    }
 
    public final void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH)
    {
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    public final void drawRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH)
    {
        g.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    public final void drawBanner(int top, int height, int backColor)
    {
        mainGraphics.setColor(backColor);
        mainGraphics.fillRect(0, top + 1, 130, height - 1);
        mainGraphics.setColor(palette[0]);
        mainGraphics.drawLine(0, top, 130, top);
        mainGraphics.drawLine(0, top + height, 130, top + height);
    }

    /**
     * Computes the board image size, scrolling and screen position. Cells are 11 px with 1 px
     * lines and 2 px margin, so 8 columns give 8 * 11 + 9 + 2 = 99.
     */
    public final void layoutBoard()
    {
        xPositions = new short[Board.width];
        yPositions = new short[Board.height];
        boardImageWidth = Board.width * 11 + (Board.width + 1) * 1 + 2;
        boardImageHeight = Board.height * 11 + (Board.height + 1) * 1 + 2;
        if(Board.width > 10)
        {
            scrollsHorizontally = true;
            viewWidth = 123;
        } else
        {
            scrollsHorizontally = false;
            viewWidth = boardImageWidth;
        }
        if(Board.height > 9)
        {
            scrollsVertically = true;
            viewHeight = 111;
        } else
        {
            scrollsVertically = false;
            viewHeight = boardImageHeight;
        }
        if(gameMode == 3 && tutorialStep < 81)
        {
            boardX = 26;
            boardY = 11;
        } else
        {
            // Centres the view, leaving 4 px for a scroll bar: a 99-px board without bars gets
            // boardX 15.
            boardX = (130 - viewWidth - (scrollsVertically ? 4 : 0)) / 2;
            boardY = (130 - viewHeight - (scrollsHorizontally ? 4 : 0)) / 2;
        }
        int row = 0;
        int column = 0;
        for(int i = 0; i < Board.width; i++)
            xPositions[i] = (short)(2 + 12 * i);

        for(int i = 0; i < Board.height; i++)
            yPositions[i] = (short)(2 + 12 * i);

    }

    /**
     * Draws the fixed 6x6 sample board with the given look flags, then restores the real board and
     * flags.
     */
    public final void renderPreview(boolean previewOpenCorners, boolean previewTinted)
    {
        if(needsRedraw)
        {
            // swap in a fixed 6x6 sample board, draw it, then restore the real one
            byte savedValues[] = Board.values;
            short savedClues[] = Board.cellData;
            int savedWidth = Board.width;
            int savedHeight = Board.height;
            boolean savedOpenCorners = openCellCorners;
            boolean savedTinted = tintedCells;
            openCellCorners = previewOpenCorners;
            tintedCells = previewTinted;
            Board.cellData = previewCellData;
            // Each (value, cell index) pair in previewDigits is read in one forward pass. The
            // value is at index - 1 and the target cell at index, so cell indices must be in
            // ascending order. Cells not listed get 0.
            Board.height = Board.width = 6;
            Board.values = new byte[Board.height * Board.width];
            int index = 1;
            layoutBoard();
            int tempColor = backgroundIndex;
            drawBackground();
            backgroundIndex = tempColor;
            for(int sampleCell = 0; sampleCell < Board.width * Board.height; sampleCell++)
            {
                // Cell 9 gets 3 and cell 15 gets 5.
                if(index < previewDigits.length && sampleCell == previewDigits[index])
                {
                    Board.values[sampleCell] = previewDigits[index - 1];
                    if(++index < previewDigits.length)
                        index++;
                } else
                {
                    Board.values[sampleCell] = 0;
                }
                // Each cell is drawn centred, and the translation is undone right after.
                mainGraphics.translate((130 - boardImageWidth) / 2, (128 - boardImageHeight) / 2);
                drawCell(mainGraphics, sampleCell % 6, sampleCell / 6, previewCellKinds[sampleCell]);
                mainGraphics.translate(-(130 - boardImageWidth) / 2, -(128 - boardImageHeight) / 2);
                mainGraphics.setClip(0, 0, 130, 130);
            }

            Board.values = savedValues;
            Board.cellData = savedClues;
            Board.width = savedWidth;
            Board.height = savedHeight;
            layoutBoard();
            openCellCorners = savedOpenCorners;
            tintedCells = savedTinted;
        }
    }

    /**
     * Draws the background and the board window at the whole-cell scroll position.
     */
    public final void drawBoard()
    {
        mainGraphics.setClip(0, 0, 130, 130);
        drawBackground();
        mainGraphics.setClip(boardX + 1, boardY + 1, viewWidth - 2, viewHeight - 2);
        mainGraphics.drawImage(boardImage, boardX - scrollCol * 12, boardY - scrollRow * 12, 0);
        mainGraphics.setClip(0, 0, 130, 130);
    }

    public final void drawBackground()
    {
        mainGraphics.drawImage(backImage, 0, 0, 0);
    }

    /**
     * Falling colored squares: 100 particles moving 3 to 5 px a frame with a shared sideways wind.
     */
    private static final void drawStarfield(Graphics g2d)
    {
        // the first call only seeds the particles
        if(starX == null)
        {
            starX = new int[100];
            starY = new int[100];
            starSpeed = new int[100];
            starDrift = new int[100];
            for(int i = 0; i < 100; i++)
            {
                // nextInt() % 100 may be negative, so the start x lies in -128..128 and y in
                // -59..59.
                starX[i] = (random.nextInt() % 100 * 130) / 100;
                starY[i] = (random.nextInt() % 100 * -60) / 100;
                // Speed 3 + (0..99) * 3 / 100 gives 3 to 5.
                starSpeed[i] = 3 + (randomBelow(100) * 3) / 100;
                starDrift[i] = random.nextInt() % 2;
            }

        } else
        {
            if(starWindTicks > 1)
            {
                starWindTicks--;
            } else
            {
                // Wind is -1 or 1; a zero is redrawn.
                starWindTicks = 2 + random.nextInt() % 8;
                starWind = random.nextInt() % 2;
                for(; starWind == 0; starWind = random.nextInt() % 2);
            }
            for(int i = 0; i < 100; i++)
            {
                starX[i] += starDrift[i] + starWind;
                starY[i] = (starY[i] + starSpeed[i]) % 130;
                g2d.setColor(randomBelow(255), randomBelow(255), randomBelow(255));
                g2d.fillRect(starX[i], starY[i], 4, 4);
            }

        }
    }


   // Sections: 0 option flags, 1 per-entry statistics, 2 board of the current slot, 3 all of them
   public final void readSection(byte[] data, int section) {
      switch (section) {
         case 0:
            // Bytes 0 to 8: six flags, font style, background setting and langMode.
            directEntry = this.readBool(data, 0);
            this.openCellCorners = this.readBool(data, 1);
            this.tintedCells = this.readBool(data, 2);
            newItemSeen = this.readBool(data, 3);
            helperEnabled = this.readBool(data, 4);
            autoReveal = this.readBool(data, 5);
            this.digitFontStyle = data[6];
            this.backgroundOption = data[7];
            this.langMode = data[8];
            return;
         case 1: {
            // Statistics start at byte 9: nine slots of eight ints is 288 bytes, then the mask at
            // 297, ending at 301.
            int offset = 9;

            for(int i = 0; i < 9; ++i) {
               this.totalPlayTime[i] = this.readInt(data, offset);
               offset += 4;
               this.gamesStarted[i] = this.readInt(data, offset);
               offset += 4;
               this.gamesCompleted[i] = this.readInt(data, offset);
               offset += 4;
               this.bestTimes[i] = this.readInt(data, offset);
               offset += 4;
               this.solvedTimeTotal[i] = this.readInt(data, offset);
               offset += 4;
               this.lastHintsBought[i] = this.readInt(data, offset);
               offset += 4;
               this.accuracy[i] = this.readInt(data, offset);
               offset += 4;
               this.challengeWins[i] = this.readInt(data, offset);
               offset += 4;
            }

            //read remaining bytes as 4-byte achievements mask
            this.achievementMask |= this.readInt(data, offset);
            return;
         }
         case 2: {
            // the slot for levels from 5 on starts at 646, the others at 301
            int offset = gameMode >= 5 ? 646 : 301;
            // The slot's first byte, the unsolved count, is read at the end.
            offset++;
            gameMode = data[offset]; // current gameMode
            editorMode = gameMode == 5;
            offset++;
            gridSize = data[offset]; // grid size of the level (6x6, etc.)
            offset++;
            Board.width = data[offset]; // x cells on board
            offset++;
            Board.height = data[offset]; // y cells on board
            offset++;
            Board.reset();
            short[] cellValues = new short[100];
            byte[] states = new byte[100];

            // the stored grid is always 10x10, three bytes per cell
            for(int x = 0; x < 10; ++x) {
               for(int y = 0; y < 10; ++y) {
                  if (x < Board.width && y < Board.height) {
                     int index = y * Board.width + x;
                     // Two bytes of value, big-endian, then a byte with the solution digit in bits
                     // 0-3, the state in bits 4-6 and a flag in bit 7; cells are read column by
                     // column, like writeState writes them.
                     cellValues[index] = (short)((data[offset] << 8) + (data[offset + 1] & 0xff));
                     offset += 2;
                     Board.solution[index] = (byte)(data[offset] & 15);
                     states[index] = (byte)((data[offset] & 127) >> 4 | data[offset] & 128); // statuses
                     offset++;
                  } else {
                     offset += 3;
                  }
               }
            }

            // The solution is applied before the values so cell types are known.
            Board.applySolution(Board.solution);

            for(int x = 0; x < Board.width; ++x) {
               for(int y = 0; y < Board.height; ++y) {
                  int index = y * Board.width + x;
                  int kind = states[index] & 15;
                  // Editor mode restores only kind-2 cells, with 0. Otherwise kind 1 gets 1, kind
                  // 2 is skipped and every other kind gets 2.
                  if (editorMode) {
                     if (kind == 2) {
                        this.applyCellAction(x, y, cellValues[index], 0);
                     }
                  } else if (kind == 1) {
                     this.applyCellAction(x, y, cellValues[index], 1);
                  } else if (kind != 2) {
                     this.applyCellAction(x, y, cellValues[index], 2);
                  }
               }
            }

            for(int x = 0; x < Board.width; ++x) {
               for(int y = 0; y < Board.height; ++y) {
                  int index = y * Board.width + x;
                  Board.cellTypes[index] = states[index];
               }
            }

            // Stored in seconds and kept in milliseconds.
            elapsedMillis = this.readInt(data, offset) * 1000;
            offset += 4;
            coins = this.readInt(data, offset);
            offset += 4;
            this.hintsBought = this.readInt(data, offset);
            offset += 4;

            for(int i = 0; i < 4; ++i) {
               this.enteredCellBits[i] = this.readInt(data, offset);
               offset += 4;
            }

            this.correctMarks = this.readInt(data, offset);
            offset += 4;
            Board.moveCount = this.readInt(data, offset);
            offset += 4;
            this.fillableCells = this.readInt(data, offset);
            // The slot flag is the slot's first byte and is read last. The offset here uses the
            // gameMode just read, not the one that chose the slot.
            Board.unsolvedCount = data[gameMode >= 5 ? 646 : 301];
            return;
         }
         case 3:
            // The order is statistics, then options, then the board. The board slot depends on
            // gameMode as it stands before this call.
            this.readSection(data, 1);
            this.readSection(data, 0);
            this.readSection(data, 2);
            break;
         default:
            break;
      }
   }

   /**
    * Writes section saveType into the single record of store "kakuro"; with no record yet it
    * creates one of 991 bytes with the settings first. Board saves are skipped in the tutorial, in
    * mode 4 and in challenge mode.
    */
   public final void saveGame(int saveType) {
      RecordStore store = null;
      RecordEnumeration rse = null;
      byte[] freshRecord = new byte[991];
      if (saveType == 2 && (gameMode >= 3 && gameMode <= 4 || challengeMode)) {
         return;
      }

      try {
         store = RecordStore.openRecordStore("kakuro", true);
         rse = store.enumerateRecords(null, null, false);
         if (rse.hasNextElement()) {
            int recordId = rse.nextRecordId();
            byte[] record = store.getRecord(recordId);
            this.writeState(record, saveType);
            // Board saves also refresh the statistics.
            if (saveType == 2) {
               this.writeState(record, 1);
            }
            store.setRecord(recordId, record, 0, 991);
         } else {
            this.writeState(freshRecord, 0);
            this.writeState(freshRecord, saveType);
            store.addRecord(freshRecord, 0, 991);
         }
      } catch (Exception e) {
         System.out.println("" + e + ": save game failed");
      } finally {
         try {
            store.closeRecordStore();
            rse.destroy();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Reads only the first byte of each board slot to decide which saves exist.
    */
   public final void loadSavedSlotFlags() {
      RecordStore store = null;
      RecordEnumeration rse = null;

      try {
         store = RecordStore.openRecordStore("kakuro", true);
         rse = store.enumerateRecords(null, null, false);
         if (rse.hasNextElement()) {
            byte[] record = store.getRecord(rse.nextRecordId());
            if (record[301] != 0) {
               hasSavedGame = true;
            }
            if (record[646] != 0) {
               hasSavedCustomPuzzle = true;
            }
         }
      } catch (Exception e) {
         System.out.println("" + e + ": load game data failed");
      } finally {
         try {
            store.closeRecordStore();
            rse.destroy();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Reads one section from the record.
    */
   public final void loadGame(int saveType) {
      RecordStore store = null;
      RecordEnumeration rse = null;

      try {
         store = RecordStore.openRecordStore("kakuro", true);
         rse = store.enumerateRecords(null, null, false);
         if (rse.hasNextElement()) {
            int recordId = rse.nextRecordId();
            byte[] record = store.getRecord(recordId);
            // Only a 991-byte record is read; any other size is overwritten with the current state
            // of every section.
            if(record.length == 991) {
               this.readSection(record, saveType);
            } else {
               // a record of another size is replaced by a freshly written one
               byte[] freshRecord = new byte[991];
               this.writeState(freshRecord, 3);
               store.setRecord(recordId, freshRecord, 0, 991);
            }

         }
      } catch (Exception e) {
         System.out.println("" + e + ": load game data failed");
      } finally {
         try {
            store.closeRecordStore();
            rse.destroy();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Reads all 11 tracks into memory once.
    */
   public final void loadSounds() {
      try {
         openPack("/sound.dat");

         for(int i = 0; i < 11; ++i) {
            packCache[i] = readPackEntry(i);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Plays a track; for the menu track it marks a retry when no player was started.
    */
   public final void startMusic(int track) {
      this.playTrack(track);
      if (2 == track) {
         // 400 is Player.STARTED. menuMusicPending is set when no player is left started, for example
         // when playTrack returned early.
         if (null == player || player.getState() != 400) {
            menuMusicPending = true;
         }
      }
   }

   /**
    * Plays packCache[track] as MIDI, replacing any player; does nothing with sound off or when the
    * same track already has a player.
    */
   public final void playTrack(int track) {
      if (!soundOn) {
         return;
      }

      if (null != player && track == currentTrack) {
         return;
      }

      try {
         stopTrack();
         ByteArrayInputStream stream;
         // Closing a ByteArrayInputStream has no effect, so the player can still read from it.
         player = Manager.createPlayer(stream = new ByteArrayInputStream(packCache[track]), "audio/midi");
         stream.close();
         if (player != null) {
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            player.start();
            currentTrack = track;
         }
      } catch (Exception e) {
         e.printStackTrace();
         currentTrack = -1;
      }

   }

   /**
    * Stops and releases the player; 300 is Player.PREFETCHED, the state after stop.
    */
   public final void stopTrack() {
      if (player != null) {
         try {
            player.removePlayerListener(this);

            try {
               if (player.getState() == 400) {
                  player.stop();
                  if (player.getState() != 300) {
                     Thread.yield();
                  }

                  player.deallocate();
               }

               player.close();
               player = null;
            } catch (MediaException me) {
                me.printStackTrace();
            }

            currentTrack = -1;
         } catch (Exception e) {
            e.printStackTrace();
         }

      } else {
         currentTrack = -1;
      }
   }

   /**
    * Any end, error or stop event releases the player.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {
      try {
         if (event.equals("endOfMedia") || event.equals("error")) {
            this.stopTrack();
         } else if (event.equals("stopped")) {
            this.stopTrack();
         }

         if (event.equals("started")) {
            ;
         }
      } catch (Exception e) {
         e.printStackTrace();
         currentTrack = -1;
      }
   }

   /**
    * A press sets both the one-frame press mask and the held mask.
    */
   public final void keyPressed(int keyCode) {
      pressedKeys = this.mapKeyCode(keyCode);
      heldKeys = pressedKeys;
      // keyHoldTicks counts down the ticks a pressed key stays held. pressedKeys lasts only one tick,
      // because updateKeys clears it.
      keyHoldTicks = 8;
   }

   public final void keyRepeated(int keyCode) {
      heldKeys = this.mapKeyCode(keyCode);
      keyHoldTicks = 8;
   }

   public final void keyReleased(int keyCode) {
      releasedKeys = this.mapKeyCode(keyCode);
   }

   private final void updateKeyLock() {
      if (keysLocked) {
         heldKeys = 0;
         pressedKeys = heldKeys;
         // Keys are cleared on two calls in a row. The first call raises keyLockTicks to 1, and the
         // second resets it and ends the lock.
         if (keyLockTicks < 1) {
            ++keyLockTicks;
            return;
         }

         keyLockTicks = 0;
         keysLocked = false;
      }

   }

   /**
    * Ends each frame: clears pressedKeys, counts down the hold time, and drops the held keys after
    * 8 frames or once they are released.
    */
   private final void updateKeys() {
      pressedKeys = 0;
      if (keyHoldTicks > 0) {
         --keyHoldTicks;
         if (keyHoldTicks == 0 || releasedKeys == heldKeys) {
            heldKeys = 0;
            keyHoldTicks = 0;
         }
      }

      releasedKeys = 0;
      // held masks of key codes -4 and -1 are released at once
      if ((heldKeys & 0x80000) != 0) {
         this.keyReleased(-4);
      }

      if ((heldKeys & 0x100000) != 0) {
         this.keyReleased(-1);
      }

   }

   private final int mapKeyCode(int keyCode) {
      switch(keyCode) {
         // Codes 48-57, 42 and 35 are Canvas KEY_NUM0-9, KEY_STAR and KEY_POUND. Digits 1-9 map to
         // bits 7-15 so that getPressedDigit can read them with a shift.
         case -62:
            return 8;
         case -61:
            return 4;
         case -60:
            return 2;
         case -59:
            return 1;
         case -26:
            return 16;
         case -4:
            return 524288;
         case -1:
            return 1048576;
         case 35:
            return 262144;
         case 42:
            return 131072;
         case 48:
            return 65536;
         case 49:
            return 128;
         case 50:
            return 256;
         case 51:
            return 512;
         case 52:
            return 1024;
         case 53:
            return 2048;
         case 54:
            return 4096;
         case 55:
            return 8192;
         case 56:
            return 16384;
         case 57:
            return 32768;
         default:
            return 0;
      }
   }

   // position of the highest digit key bit pressed (1 for key '1' ... 9 for key '9', 0 for none)
   public final byte getPressedDigit() {
      byte bitCount = 0;
      // Key 1 maps to bit 0 after the shift and the loop finds the highest set bit, so key 5
      // (2048) gives 16 and a result of 5; key 0 is outside the 0xff80 mask and gives 0.
      int digitBits = (pressedKeys & '\uff80') / 128;

      while(digitBits != 0) {
         ++bitCount;
         digitBits >>= 1;
      }

      return bitCount;
   }


    // 按当前教程步骤处理输入，返回 false 表示本帧不再继续
    public final boolean updateTutorialStep() {
        if (tutorialStep >= 81) {
            return true;
        }
        filterMessageBoxKeys();
        byte pageType;
        // Page type 2 blocks movement and waits for the cursor animation; 3 blocks digits and the
        // 0x1f0810 keys; 4 lets play run only when the 0x40000 key is pressed.
        if ((pageType = (byte) (tutorialStepWord >> 16 & 0xf)) == 2) {
            if ((heldKeys & 0x550f) != 0 && !directEntry && !digitEntryOpen && tutorialStep != 73 || (heldKeys & 0xf) != 0 && directEntry || !panels[0].ready) {
                return false;
            }
        } else if (pageType == 3) {
            if ((pressedKeys & 0x1aa80) != 0 && !directEntry || (pressedKeys & 0x1ff80) != 0 && directEntry || (pressedKeys & 0x1f0810) != 0) {
                return false;
            }
        } else if (pageType == 4 && (pressedKeys & 0x40000) != 262144) {
            return false;
        }
        if (tutorialStep == 49) {
            // Moves on only when the cursor is on the cell stored in entry 50 (column in bits
            // 24-27, row in bits 20-23) and nextState is 1.
            if (cursorCol == (byte) (tutorialScript[50] >> 24 & 0xf) && cursorRow == (byte) (tutorialScript[50] >> 20 & 0xf) && playState == 1) {
                // Advances to the next step from bits 8-15 of the step word.
                tutorialStep = (byte) (tutorialStepWord >> 8 & 0xff);
                tutorialStepWord = tutorialScript[tutorialStep];
                showMessage(strings[tutorialStepWord >> 24 & 0xff], 4);
                needsRedraw = true;
                return false;
            }
        } else if (tutorialStep != 53 && tutorialStep != 55) {
            // Step 61 ends when the digit sets panel closes.
            if (tutorialStep == 61) {
                if (playState == 1) {
                    cursorVisible = true;
                    tutorialStep = 63;
                    tutorialStepWord = tutorialScript[tutorialStep];
                    setPlayState(1024);
                    showMessage(strings[tutorialStepWord >> 24 & 0xff], 4);
                    dialogText = null;
                    dialogLabels = null;
                    needsRedraw = true;
                }
            } else if (tutorialStep == 71) {
                if (playState == 1) {
                    tutorialStep = 73;
                    tutorialStepWord = tutorialScript[tutorialStep];
                    showMessage(strings[tutorialStepWord >> 24 & 0xff], 4);
                    needsRedraw = true;
                }
            } else if (tutorialStep == 73) {
                // Step 73 ends when note entry is left; the next step's instructions then fill
                // cells with mode 3.
                if (!hudFlags[6]) {
                    setHudFlag(4, false);
                    tutorialStep = 74;
                    tutorialStepWord = tutorialScript[tutorialStep];
                    setPlayState(1024);
                    for (int idx = 0; idx < (byte) (tutorialStepWord >> 20 & 0xf); idx++) {
                        int spawnInstr = tutorialScript[tutorialStep + 1 + idx];
                        applyCellAction((byte) (spawnInstr >> 24 & 0xf), (byte) (spawnInstr >> 20 & 0xf), (byte) (spawnInstr >> 16 & 0xf), 3);
                    }
                    showMessage(strings[tutorialStepWord >> 24 & 0xff], 4);
                    dialogText = null;
                    dialogLabels = null;
                    cursorVisible = false;
                    needsRedraw = true;
                }
            } else {
                if (tutorialStep == 80) {
                    // The board slides up to 5 px a frame toward the centre; once centred, the
                    // tutorial ends and full play starts.
                    if (boardX == (130 - boardImageWidth) / 2 && boardY == (130 - boardImageHeight) / 2) {
                        tutorialStep = 81;
                        setPlayState(1);
                        setHudFlag(0, true);
                        setHudFlag(2, true);
                        setHudFlag(3, true);
                        setHudFlag(4, true);
                        setHudFlag(5, true);
                        setHudFlag(1, true);
                        cursorVisible = true;
                        overlayDirty = true;
                        elapsedMillis = 0L;
                        needsRedraw = true;
                        renderCells(true);
                        marksDirty = true;
                        drawMarks();
                    } else {
                        int gapX;
                        // A gap of 12 moves 5, 5, then 2.
                        int dx = (gapX = (130 - boardImageWidth) / 2 - boardX) < 5 ? gapX : 5;
                        boardX += dx;
                        int distY;
                        int dy = Math.abs(distY = (130 - boardImageHeight) / 2 - boardY) < 5 ? Math.abs(distY) : 5;
                        if (distY < 0) {
                            dy = -dy;
                        }
                        boardY += dy;
                        drawBoard();
                    }
                    return false;
                }
                // A selection key moves to the next step and runs its setup.
                if ((pressedKeys & 0x810) != 0) {
                    tutorialStep = (byte) (tutorialStepWord >> 8 & 0xff);
                    tutorialStepWord = tutorialScript[tutorialStep];
                    showMessage(strings[tutorialStepWord >> 24 & 0xff], 4);
                    needsRedraw = true;
                    if (tutorialStep != 35 && tutorialStep != 37 && tutorialStep != 45) {
                        if (tutorialStep == 49) {
                            cursorCol = (byte) (tutorialScript[51] >> 24 & 0xf);
                            cursorRow = (byte) (tutorialScript[51] >> 20 & 0xf);
                            placeCursor();
                            setPlayState(1);
                            marksDirty = true;
                            return false;
                        }
                        if (tutorialStep == 53) {
                            setPlayState(1);
                            return false;
                        }
                        if (tutorialStep == 58) {
                            panels[0].setIndex(6);
                            panels[0].setPosition(xPositions[(byte) (tutorialScript[59] >> 24 & 0xf)] + 5, yPositions[(byte) (tutorialScript[59] >> 20 & 0xf)]);
                            panels[0].idle = true;
                        } else {
                            if (tutorialStep == 61) {
                                prevCursorCol = cursorCol;
                                prevCursorRow = cursorRow;
                                cursorCol = (byte) (tutorialScript[62] >> 24 & 0xf);
                                cursorRow = (byte) (tutorialScript[62] >> 20 & 0xf);
                                placeCursor();
                                marksDirty = true;
                                drawMarks();
                                setPlayState(16);
                                return false;
                            }
                            if (tutorialStep == 64) {
                                panels[0].setIndex(7);
                                panels[0].setPosition(16, 43);
                                panels[0].idle = true;
                                cursorVisible = false;
                                needsRedraw = true;
                            } else if (tutorialStep != 66 && tutorialStep != 68) {
                                if (tutorialStep == 70) {
                                    dialogText = null;
                                    dialogLabels = null;
                                    placeCursor();
                                } else {
                                    if (tutorialStep == 71) {
                                        prevCursorCol = cursorCol;
                                        prevCursorRow = cursorRow;
                                        cursorCol = (byte) (tutorialScript[72] >> 24 & 0xf);
                                        cursorRow = (byte) (tutorialScript[72] >> 20 & 0xf);
                                        placeCursor();
                                        marksDirty = true;
                                        drawMarks();
                                        setHudFlag(4, true);
                                        cursorVisible = true;
                                        setPlayState(1);
                                        needsRedraw = true;
                                        return false;
                                    }
                                    if (tutorialStep == 80) {
                                        return false;
                                    }
                                }
                            } else {
                                // Step 66 selects row 0 and step 68 row 1, so the panel goes to y
                                // 79 or 89. renderTutorialHintShop uses the same offset.
                                activeField = tutorialStep == 66 ? 0 : 1;
                                panels[0].setIndex(7);
                                panels[0].setPosition(0, 79 + activeField * 10);
                                panels[0].idle = true;
                                cursorVisible = false;
                                needsRedraw = true;
                            }
                        }
                    } else {
                        // Steps 35, 37 and 45 fill the cells given by their instructions.
                        for (int idx = 0; idx < (byte) (tutorialStepWord >> 20 & 0xf); idx++) {
                            int spawnInstr = tutorialScript[tutorialStep + 1 + idx];
                            applyCellAction((byte) (spawnInstr >> 24 & 0xf), (byte) (spawnInstr >> 20 & 0xf), (byte) (spawnInstr >> 16 & 0xf), 2);
                        }
                    }
                }
            }
        } else if (playState == 1024) {
            // The tutorial check compares the cell under the cursor with the solution; a wrong
            // digit goes to step 55.
            int cellIdx = cursorRow * Board.width + cursorCol;
            if (Board.values[cellIdx] == Board.solution[cellIdx]) {
                cursorVisible = false;
                marksDirty = true;
                renderCells(true);
                tutorialStep = (byte) (tutorialStepWord >> 8 & 0xff);
                tutorialStepWord = tutorialScript[tutorialStep];
            } else {
                tutorialStep = 55;
                tutorialStepWord = tutorialScript[tutorialStep];
                setPlayState(1);
            }
            showMessage(strings[tutorialStepWord >> 24 & 0xff], 4);
            needsRedraw = true;
        }
        return true;
    }

    /**
     * Draws the current step's instructions over the board in board coordinates, then the message
     * box.
     */
    public final void renderTutorial() {
        if (tutorialStep >= 80) {
            return;
        }
        // A single instruction of kind 8 or 9 replaces the board with a mock pause menu or hint
        // shop.
        if ((byte) (tutorialStepWord >> 20 & 0xf) == 1 && (byte) (tutorialScript[tutorialStep + 1] >> 28 & 0xf) == 8) {
            renderTutorialPauseMenu();
            return;
        }
        if ((byte) (tutorialStepWord >> 20 & 0xf) == 1 && (byte) (tutorialScript[tutorialStep + 1] >> 28 & 0xf) == 9) {
            renderTutorialHintShop();
            return;
        }
        mainGraphics.setClip(0, 0, 130, 130);
        mainGraphics.translate(boardX, boardY);
        byte scriptCount;
        if ((scriptCount = (byte) (tutorialStepWord >> 20 & 0xf)) > 0) {
            for (int i = 0; i < scriptCount; i++) {
                int instr;
                // 脚本指令按位打包，最高 4 位为指令类型
                switch ((byte) ((instr = tutorialScript[tutorialStep + 1 + i]) >> 28 & 0xf)) {
                    case 0:
                        // Blinks a digit at a cell; a nonzero cycle in bits 4-7 shows it only in
                        // every other 20-tick period.
                        if (tick % 20L < 10L) {
                            byte blinkCycle;
                            if ((blinkCycle = (byte) (instr >> 4 & 0xf)) != 0 && tick / 20L % 2L != blinkCycle - 1) {
                                break;
                            }
                            fonts[5].selectColor((byte) (instr >> 8 & 0xff));
                            fonts[5].drawText(mainGraphics, String.valueOf((byte) (instr >> 16 & 0xf)), xPositions[(byte) (instr >> 24 & 0xf)] + 6,
                                    yPositions[(byte) (instr >> 20 & 0xf)] + 5, 3);
                            break;
                        }
                        drawCell(mainGraphics, (byte) (instr >> 24 & 0xf), (byte) (instr >> 20 & 0xf), 6);
                        break;
                    case 1:
                        {
                            // Four cells whose coordinates are stored plus 1 in 3-bit fields,
                            // linked by a red outline along 1-2-4 and 1-3-4; the off phase
                            // restores that area from boardImage.
                            int triX1 = (byte) (instr >> 25 & 7) - 1;
                            int triY1 = (byte) (instr >> 22 & 7) - 1;
                            int triX2 = (byte) (instr >> 19 & 7) - 1;
                            int triY2 = (byte) (instr >> 16 & 7) - 1;
                            int triX3 = (byte) (instr >> 13 & 7) - 1;
                            int triY3 = (byte) (instr >> 10 & 7) - 1;
                            int triX4 = (byte) (instr >> 7 & 7) - 1;
                            int triY4 = (byte) (instr >> 4 & 7) - 1;
                            int prevInstr = tutorialScript[tutorialStep + i];
                            if (tick % 20L < 10L) {
                                if ((byte) (prevInstr >> 28 & 0xf) == 4) {
                                    drawCell(mainGraphics, (byte) (prevInstr >> 20 & 0xf), (byte) (prevInstr >> 16 & 0xf), 1);
                                }
                                mainGraphics.setClip(0, 0, 130, 130);
                                mainGraphics.setColor(16711680);
                                mainGraphics.drawLine(xPositions[triX1] + 11, yPositions[triY1] + 11, xPositions[triX2] + 11, yPositions[triY2] + 11);
                                mainGraphics.drawLine(xPositions[triX2] + 11, yPositions[triY2] + 11, xPositions[triX4] + 11, yPositions[triY4] + 11);
                                mainGraphics.drawLine(xPositions[triX1] + 11, yPositions[triY1] + 11, xPositions[triX3] + 11, yPositions[triY3] + 11);
                                mainGraphics.drawLine(xPositions[triX3] + 11, yPositions[triY3] + 11, xPositions[triX4] + 11, yPositions[triY4] + 11);
                                break;
                            }
                            mainGraphics.setClip(xPositions[triX1] + 11 - 2, yPositions[triY1] + 11 - 2, xPositions[triX4] - xPositions[triX1] + 4,
                                    yPositions[triY4] - yPositions[triY1] + 4);
                            mainGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            if ((byte) (prevInstr >> 28 & 0xf) == 4) {
                                drawCell(mainGraphics, (byte) (prevInstr >> 20 & 0xf), (byte) (prevInstr >> 16 & 0xf), (byte) (prevInstr >> 8 & 0xff));
                            }
                            break;
                        }
                    case 2:
                        {
                            String text;
                            // 94 is the character '^'; string 103 has a variant per entry style,
                            // and only its part before the '^' is shown.
                            if ((instr >> 20 & 0xff) == 103) {
                                String full;
                                text = (full = strings[(instr >> 20 & 0xff) + (directEntry ? 0 : 1)]).substring(0, full.indexOf(94));
                            } else {
                                text = strings[instr >> 20 & 0xff];
                            }
                            fonts[7].selectColor(0);
                            fonts[7].drawText(mainGraphics, text, 65 - boardX, 125 - boardY + 2, 3);
                            break;
                        }
                    case 4:
                        // Only a column field of 0 scans the board. Type-2 cells are marked by the
                        // low byte (icon 13) or the second byte (icon 12) of lastHintsBought. Type 0
                        // shows both, 13 or 12 shows only that one, and the off phase covers any
                        // marked cell with icon 1.
                        if ((byte) (instr >> 24 & 0xf) == 0) {
                            for (int reqX = 0; reqX < Board.width; reqX++) {
                                for (int reqY = 0; reqY < Board.height; reqY++) {
                                    int idx = reqY * Board.width + reqX;
                                    if ((Board.cellTypes[idx] & 0xf) == 2) {
                                        int scriptLowClue = Board.cellData[idx] & 0xff;
                                        int scriptHighClue = (Board.cellData[idx] & 0xff00) >> 8;
                                        byte type = (byte) (instr >> 8 & 0xff);
                                        if (tick % 20L < 10L) {
                                            if (scriptLowClue != 0 && (type == 13 || type == 0)) {
                                                drawCell(mainGraphics, reqX, reqY, 13);
                                            }
                                            if (scriptHighClue != 0 && (type == 12 || type == 0)) {
                                                drawCell(mainGraphics, reqX, reqY, 12);
                                            }
                                        } else if (scriptLowClue != 0 || scriptHighClue != 0) {
                                            drawCell(mainGraphics, reqX, reqY, 1);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        {
                            // Blinks a cell between white and a second color with an icon.
                            short iconX1 = xPositions[(byte) (instr >> 24 & 0xf)];
                            short iconY1 = yPositions[(byte) (instr >> 20 & 0xf)];
                            mainGraphics.setColor((tick & 3L) < 2L ? palette[0] : 11455948);
                            fillRect(mainGraphics, iconX1, iconY1, 11, 11);
                            fonts[0].drawFrame(mainGraphics, 35, iconX1, iconY1);
                            break;
                        }
                    case 6:
                        drawCell(mainGraphics, (byte) (instr >> 24 & 0xf), (byte) (instr >> 20 & 0xf) - 1, 6);
                        panels[0].draw(0, 0, 0, true);
                        break;
                    default:
                        break;
                }
            }
        }
        mainGraphics.translate(-boardX, -boardY);
        mainGraphics.setClip(0, 0, 130, 130);
        if (tutorialStep != 61) {
            drawMessageBox(1, 86, 98, 30, 2);
        }
        if (needsRedraw) {
            fonts[0].drawFrame(mainGraphics, 30, 122, 129);
        }
    }

    /**
     * Mock pause menu with the texts of menu 71 and its second row highlighted.
     */
    public final void renderTutorialPauseMenu() {
        if (needsRedraw) {
            drawBackground();
        }
        if (needsRedraw) {
            mainGraphics.setClip(0, 0, 130, 130);
            mainGraphics.setColor(16677665);
            mainGraphics.fillRect(9, 13, 109, 14);
            mainGraphics.setColor(12337664);
            mainGraphics.fillRect(9, 27, 109, 91);
            mainGraphics.setColor(16763411);
            for (int i = 0; i < 2; i++) {
                mainGraphics.drawRect(9 + i, 13 + i, 109 - 2 * i, 105 - 2 * i);
            }
            mainGraphics.drawLine(9, 27, 118, 27);
            mainGraphics.fillRect(9, 43, 109, 12);
            mainGraphics.setColor(16777215);
            mainGraphics.drawRect(11, 43, 105, 11);
            fonts[7].drawText(mainGraphics, strings[menuTable[70]], 65, 21, 3);
            for (int i = 0; i < (byte) (menuTable[71] >> 20 & 0xf); i++) {
                int idx = menuTable[72 + i] >> 24 & 0xff;
                String itemLabel = strings[idx];
                fonts[7].drawText(mainGraphics, itemLabel, 65, 31 + i * 12 + 6, 3);
            }
        }
        mainGraphics.setColor(12337664);
        mainGraphics.fillRect(16, 29, 11, 14);
        panels[0].draw(0, 0, 0, true);
        mainGraphics.setColor(12337664);
        fillRect(mainGraphics, 0, 120, 130, 10);
        mainGraphics.setColor(palette[0]);
        mainGraphics.drawLine(0, 120, 130, 120);
        fonts[7].selectColor(0);
        fonts[7].drawText(mainGraphics, strings[95], 65, 127, 3);
        fonts[0].drawFrame(mainGraphics, 30, 122, 129);
    }

    /**
     * Mock hint shop with the selected row marked.
     */
    public final void renderTutorialHintShop() {
        if (needsRedraw) {
            dialogText = new StringBuffer().append(strings[52]).append(": ").append(coins).append("^^^^").append(strings[50]).append("^^")
                    .append(strings[51]).append("^^^^").append(strings[112]).append(" ").append(activeField == 0 ? 4 : 10).toString();
            dialogLabels = null;
        }
        drawMessageBox(6, 5, 118, 42, 2);
        mainGraphics.setColor(16677665);
        mainGraphics.fillRect(0, 79 + activeField * 10 - 14, 11, 14);
        fonts[7].selectColor(0);
        fonts[7].drawText(mainGraphics, dialogText, 4, 61, 20);
        panels[0].draw(0, 0, 0, true);
        mainGraphics.setColor(12337664);
        fillRect(mainGraphics, 0, 120, 130, 10);
        mainGraphics.setColor(palette[0]);
        mainGraphics.drawLine(0, 120, 130, 120);
        fonts[7].selectColor(0);
        fonts[7].drawText(mainGraphics, strings[95], 65, 127, 3);
        fonts[0].drawFrame(mainGraphics, 30, 122, 129);
    }

    /**
     * Help pages: page 0 is strings[181] with the text 1.1.2 put in at '#', and pages 1 to 10 are
     * strings[181 + page] laid out as underlined headings and plain lines.
     */
    public final void updateHelpScreen() {
        if (needsRedraw) {
            mainGraphics.setClip(0, 0, 130, 130);
            mainGraphics.setColor(12337664);
            mainGraphics.fillRect(0, 0, 130, 130);
            drawButtons(mainGraphics, null, strings[0], null, 0);
            drawButtons(mainGraphics, fonts[7], null, strings[205], 0);
        }
        switch (helpState) {
            case 0:
                helpState = 1;
                // bobDirection holds the help page number here.
                bobDirection = 0;
                dirty = true;
                return;
            case 1:
                if (needsRedraw) {
                    if (bobDirection == 0) {
                        int indexOf;
                        if ((indexOf = strings[181].indexOf("#")) >= 0) {
                            currentText = new StringBuffer().append(strings[181].substring(0, indexOf)).append("1.1.2")
                                    .append(strings[181].substring(indexOf + 1)).toString();
                        }
                        fonts[7].drawWrappedText(mainGraphics, currentText, 65, 65, 3);
                    } else {
                        currentText = strings[181 + bobDirection];
                        this.helpSegments = new int[30];
                        int len = currentText.length();
                        int idx = 1;
                        // Builds helpSegments as (type, start, end) triples, one per segment, with
                        // segments split at '^'. The first triple is type 0 and starts at index 1,
                        // so character 0 is never shown. A '^' must not be the first or last
                        // character, because charAt(i - 1) or charAt(i + 1) would then go out of
                        // range. 30 entries hold at most 10 segments.
                        boolean closing = true;
                        this.helpSegments[0] = 0;
                        this.helpSegments[1] = 1;
                        // 以 '^' 分行，记录每段的类型与起止位置
                        for (int i = 0; i < len; i++) {
                            char ch;
                            if ((ch = currentText.charAt(i)) == '^') {
                                if (currentText.charAt(i - 1) != '^') {
                                    if (currentText.charAt(i - 1) == '`') {
                                        closing = false;
                                        this.helpSegments[++idx] = i - 1;
                                    } else {
                                        this.helpSegments[++idx] = i;
                                    }
                                }
                                if (currentText.charAt(i + 1) != '^') {
                                    if (!closing && currentText.charAt(i + 1) != '`') {
                                        this.helpSegments[++idx] = 1;
                                        this.helpSegments[++idx] = i + 1;
                                    } else {
                                        this.helpSegments[++idx] = 0;
                                        if (closing) {
                                            this.helpSegments[++idx] = i + 1;
                                        } else {
                                            closing = true;
                                            this.helpSegments[++idx] = i + 2;
                                        }
                                    }
                                }
                            }
                        }
                        this.helpSegments[++idx] = currentText.length();
                        this.lineOffsets = new int[idx];
                        int totalH = 0;
                        lineCount = 0;
                        // Headings are 16 px from following text and 12 px from another heading;
                        // plain lines are 12 px apart, with 18 px before a heading.
                        for (int i = 0; i < idx; i += 3) {
                            currentText.substring(this.helpSegments[i + 1], this.helpSegments[i + 2]);
                            if (this.helpSegments[i] == 0) {
                                this.lineOffsets[lineCount] = totalH;
                                lineCount++;
                                if (i + 3 < idx && this.helpSegments[i + 3] == 0) {
                                    totalH += 12;
                                } else {
                                    totalH += 16;
                                }
                            } else {
                                this.lineOffsets[lineCount] = totalH;
                                lineCount++;
                                if (i + 3 < idx && this.helpSegments[i + 3] == 0) {
                                    totalH += 18;
                                } else {
                                    totalH += 12;
                                }
                            }
                        }
                        // The last step is removed so totalH is the block height to centre around
                        // y 65.
                        totalH -= 12;
                        mainGraphics.setColor(16777215);
                        for (int i = 0; i < lineCount; i++) {
                            String line = currentText.substring(this.helpSegments[i * 3 + 1], this.helpSegments[i * 3 + 2]);
                            if (this.helpSegments[i * 3] == 0) {
                                fonts[7].measureText(line);
                                int fwidth = SpriteSheet.textWidth;
                                mainGraphics.drawLine(65 - (fwidth + 1) / 2 - 1, 65 - totalH / 2 + this.lineOffsets[i] + 1, 65 + fwidth / 2,
                                        65 - totalH / 2 + this.lineOffsets[i] + 1);
                            }
                            fonts[7].drawText(mainGraphics, line, 65, 65 - totalH / 2 + this.lineOffsets[i], 33);
                        }
                    }
                }
                if ((pressedKeys & 0x80810) != 0) {
                    // Pages wrap after page 10.
                    bobDirection = (bobDirection + 1) % 11;
                    dirty = true;
                }
                break;
            default:
                break;
        }
    }

    public final void releaseLineData() {
        helpSegments = null;
        lineOffsets = null;
    }

	/**
     * Colours are packed 0xRRGGBB values.
     */
	// Time limits in seconds, indexed by gameMode + gridSize * 3

    public final void drawCell(Graphics g, int gx, int gy, int kind) {
        int index = gy * Board.width + gx;
        g.setClip(xPositions[gx] - 1, yPositions[gy] - 1, 13, 13);

        if(kind != 1 && kind != 0 && kind < 8) {
            byte digit = Board.values[index];
            if(tintedCells) {
                g.setColor(boardFillColor);
                fillRect(g, xPositions[gx] - 1, yPositions[gy] - 1, 13, 13);
            } else {
                g.setColor(palette[0]);
                fillRect(g, xPositions[gx], yPositions[gy], 11, 11);
            }

            switch(kind) {
            case 2:
            case 5:
            case 7:
                // Kind 2 uses ink 1, kind 5 ink 2 and kind 7 ink 3.
                int inkColor = kind != 5 ? kind != 7 ? 1 : 3 : 2;
                g.setColor(inkColor);
                if(digit != 0) {
                    fonts[5].selectColor(inkColor);
                    fonts[5].drawText(g, String.valueOf(digit), xPositions[gx] + 6, yPositions[gy] + 5, 3);
                }
                break;
            case 3:
            case 4:
                // Pencil marks: four digits packed as nibbles, laid out 2x2 in the cell
                short notes = Board.cellData[index];
                for(int slot = 0; slot < 4; slot++) {
                    int noteX = xPositions[gx] + 3 + 5 * (slot % 2);
                    int noteY = yPositions[gy] + 0 + 6 * (slot / 2);
                    int note;
                    if((note = (notes & nibbleMasks[slot]) >> nibbleShifts[slot]) != 0) {
                        fonts[9].selectColor(1);
                        fonts[9].drawText(g, String.valueOf(note), noteX, noteY, 17);
                    }
                }

                // The note slot being typed blinks in kind 4.
                if(kind == 4 && playState != 16 && tick % 8L < 4L) {
                    g.setColor(0);
                    fillRect(g, xPositions[gx] + 0 + 5 * (clueDigit % 2), yPositions[gy] + 0 + 6 * (clueDigit / 2), 5, 6);
                }
                break;
            case 6:
                // Drawn as an empty cell
                g.setColor(1);
                break;
            }
        } else {
            // The low byte of menuWord is the lower clue, drawn bottom left, and the high byte the
            // upper clue, drawn top right.
            int lowClue = Board.cellData[index] & 0xff;
            int highClue = (Board.cellData[index] & 0xff00) >> 8;
            if(kind == 15) {
                fonts[6].selectColor(2);
                fonts[6].drawText(g, String.valueOf(lowClue), xPositions[gx] + 4, yPositions[gy] + 6, 17);
            } else
            if(kind == 14) {
                fonts[6].selectColor(2);
                fonts[6].drawText(g, String.valueOf(highClue), xPositions[gx] + 8, yPositions[gy] + 0, 17);
            } else
            if(kind == 0) {
                g.setColor(blockCellColor);
                fillRect(g, xPositions[gx], yPositions[gy], 11, 11);
            } else
            {
                if(kind != 8 && kind != 9 && kind != 12) {
                    g.setColor(clueCellColor);
                    fillRect(g, xPositions[gx], yPositions[gy], 11, 11);
                }
                if(kind == 9) {
                    // Kinds 9 and 8 use frames tileFrame and tileFrame + 1 in normal play but the
                    // fixed frames 1 and 2 in editor mode.
                    int frameIdx = editorMode ? 1 : clueTileFrame;
                    fonts[1].drawModuleImage(g, frameIdx, xPositions[gx], yPositions[gy]);
                } else {
                    int frame = 0;
                    if(kind == 8) {
                        frame = editorMode ? 2 : clueTileFrame + 1;
                    }
                    fonts[1].drawModuleImage(g, frame, xPositions[gx], yPositions[gy]);
                }
                if(kind != 0) {
                    // Clue values 13 and 12 hide the lower number; 12 also hides the upper one
                    if(lowClue != 0 && kind != 13 && kind != 12) {
                        // The lower clue takes solvedClueColor when its down run is flagged in
                        // Board.groupFlags, outside the editor and for kinds below 10.
                        fonts[6].selectColor(kind < 10 && !editorMode && Board.groupFlags[Board.downRun[index]] ? solvedClueColor : 1);
                        fonts[6].drawText(g, String.valueOf(lowClue), xPositions[gx] + 4, yPositions[gy] + 6, 17);
                    }
                    if(highClue != 0 && kind != 12) {
                        fonts[6].selectColor(kind != 11 && !editorMode && (kind == 10 || Board.groupFlags[Board.acrossRun[index]]) ? solvedClueColor : 1);
                        fonts[6].drawText(g, String.valueOf(highClue), xPositions[gx] + 8, yPositions[gy] + 0, 17);
                    }
                }
            }
            fonts[6].selectColor(1);
        }

        g.setColor(gridLineColor);
        if(openCellCorners) {
            g.drawLine(xPositions[gx], yPositions[gy] - 1, (xPositions[gx] + 11) - 1, yPositions[gy] - 1);
            g.drawLine(xPositions[gx], yPositions[gy] + 11, (xPositions[gx] + 11) - 1, yPositions[gy] + 11);
            g.drawLine(xPositions[gx] - 1, yPositions[gy], xPositions[gx] - 1, (yPositions[gy] + 11) - 1);
            g.drawLine(xPositions[gx] + 11, yPositions[gy], xPositions[gx] + 11, (yPositions[gy] + 11) - 1);
        } else
        {
            drawRect(g, xPositions[gx] - 1, yPositions[gy] - 1, 12, 12);
            return;
        }
    }

    /**
     * Maps a cell's stored state to a drawCell kind: plain 2 or 5 by its top bit, notes 3, clue 1
     * or empty 0, revealed 7.
     */
    public final void drawCellState(Graphics g, int col, int row) {
        int index = row * Board.width + col;
        int state = Board.cellTypes[index] & 0xf; // low 4 bits of state byte
        short data = Board.cellData[index];
        int kind;
        // In editor mode bits 0x40 and 0x20 override the state: the clue background is drawn
        // first, then the upper and lower clue on top.
        if(editorMode && (Board.cellTypes[index] & 0x60) != 0) {
            drawCell(g, col, row, 1);
            if((Board.cellTypes[index] & 0x40) != 0) {
                drawCell(g, col, row, 14);
            }
            if((Board.cellTypes[index] & 0x20) != 0) {
                drawCell(g, col, row, 15);
            }
            return;
        }
        switch(state) {
        default:
            kind = 5;
            break;

        case 0:
            kind = (Board.cellTypes[index] & 0xffffff80) == 0 ? 2 : 5; // if high bit set -> 5
            break;

        case 1:
            kind = 3;
            break;

        case 2:
            kind = data != 0 ? 1 : 0;
            break;

        case 3:
            kind = 7;
            break;
        }
        drawCell(g, col, row, kind);
    }

    /**
     * A full render redraws every cell into boardImage; otherwise only dirty and flashing cells
     * are redrawn there, and the visible window is copied to the screen.
     */
    public final void renderCells(boolean full) {
        if(full) {
            boardGraphics.setClip(0, 0, boardImageWidth, boardImageHeight);
            boardGraphics.setColor(boardFillColor);
            fillRect(boardGraphics, 0, 0, boardImageWidth, boardImageHeight);
            for(int col = 0; col < Board.width; col++) {
                int row = 0;
                for(; row < Board.height; row++) {
                    drawCellState(boardGraphics, col, row);
                }

            }

            drawMarks();
            return;
        }
        if(needsRedraw || (playState & 0x200) != 0) {
            drawBackground();
        }
        // Mask 0x60f covers states 1, 2, 4, 8, 512 and 1024; any other state only copies the board
        // on a repaint.
        if((playState & 0x60f) == 0) {
            if(needsRedraw) {
                mainGraphics.setClip(boardX + 1, boardY + 1, viewWidth - 2, viewHeight - 2);
                mainGraphics.drawImage(boardImage, boardX - scrollPixelX, boardY - scrollPixelY, 0);
            }
            return;
        }
        if(!needsRedraw && playState == 1024) {
            return;
        }
        for(int dirty = 0; dirty < Board.dirtyCount; dirty++) {
            int col = Board.dirtyCells[dirty] % Board.width;
            int row = Board.dirtyCells[dirty] / Board.width;
            drawCellState(boardGraphics, col, row);
        }
        Board.dirtyCount = 0;
        int count = Board.flashCount;
        // Flash entries are (cell index, remaining ticks) pairs
        for(int flash = 0; flash < count; flash++) {
            // Flash entries alternate two kinds in a 7-tick cycle until their count runs out.
            int phase = Board.flashCells[flash * 2 + 1] % 7;
            int col = Board.flashCells[flash * 2] % Board.width;
            int row = Board.flashCells[flash * 2] / Board.width;
            drawCell(boardGraphics, col, row, phase < 4 ? 6 : 5);
            Board.flashCells[flash * 2 + 1]--;
            if(Board.flashCells[flash * 2 + 1] == 0) {
                Board.refreshCell(Board.flashCells[flash * 2]);
                Board.removeFlash(flash);
            }
        }

        if(playState == 4) {
            drawCell(boardGraphics, cursorCol, cursorRow, revealTicks % 8 < 4 ? 7 : 6);
        }
        drawMarks();
        mainGraphics.setClip(boardX, boardY, viewWidth, viewHeight);
        drawBackground();
        mainGraphics.setClip(boardX + 1, boardY + 1, viewWidth - 2, viewHeight - 2);
        mainGraphics.drawImage(boardImage, boardX - scrollPixelX, boardY - scrollPixelY, 0);
        // The helper outline marks Board.hintCell, following the slide offset.
        if(playState != 8 && (gameMode == 0 && helperEnabled && !challengeMode || gameMode == 3 && (tutorialStep == 58 || tutorialStep >= 81)) && Board.hintCell != 0) {
            mainGraphics.setColor(6062560);
            int hintCol = Board.hintCell % Board.width;
            int hintRow = Board.hintCell / Board.width;
            drawRect(mainGraphics, boardX + (hintCol - scrollCol) * 12 + xPositions[0] + 1 + targetScrollX - scrollPixelX, boardY + (hintRow - scrollRow) * 12 + yPositions[0] + 1 + targetScrollY - scrollPixelY, 8, 8);
            drawRect(mainGraphics, boardX + (hintCol - scrollCol) * 12 + xPositions[0] + 2 + targetScrollX - scrollPixelX, boardY + (hintRow - scrollRow) * 12 + yPositions[0] + 2 + targetScrollY - scrollPixelY, 6, 6);
        }
        paintScrollbars();
        mainGraphics.setClip(0, 0, 130, 130);
        if(playState == 512 && !editorMode) {
            timerShown = false;
            drawStarfield(mainGraphics);
            panels[4].draw(36, 0, 0, true);
            return;
        }
    }

    public final void drawMarks() {
        // Redraws the cells of the previous marks from their state, then draws the arrow cells of
        // the current ones; not used in editor mode.
        boolean pending = !editorMode && marksDirty;
        if(pending) {
            if(Board.cellTypes[prevCursorRow * Board.width + prevCursorCol] != 2) {
                drawCellState(boardGraphics, prevAcrossFirstCol - 1, prevCursorRow);
                drawCellState(boardGraphics, prevCursorCol, prevDownFirstRow - 1);
            }
            if(Board.cellTypes[cursorCell] != 2 && cursorVisible) {
                if(acrossFirstCol - 1 >= scrollCol) {
                    drawCell(boardGraphics, acrossFirstCol - 1, cursorRow, 8);
                }
                if(downFirstRow - 1 >= scrollRow) {
                    drawCell(boardGraphics, cursorCol, downFirstRow - 1, 9);
                }
            }
            marksDirty = false;
        }
    }

    public final void drawCursor() {
        // Translating to board coordinates lets cellX and firstItem be used directly; the translate at
        // the end must mirror this one.
        mainGraphics.translate(boardX - scrollPixelX, boardY - scrollPixelY);
        if(cursorVisible) {
            if(hudFlags[6]) {
                if(editorMode) {
                    if(tick % 8L < 4L) {
                        drawCell(mainGraphics, cursorCol, cursorRow, clueDigit >= 2 ? 8 : 9);
                    }
                } else {
                    drawCell(mainGraphics, cursorCol, cursorRow, 4);
                }
            }
            if(digitEntryOpen) {
                mainGraphics.setColor((tick & 3L) < 2L ? palette[0] : 11455948);
                fillRect(mainGraphics, cursorPixelX, cursorPixelY, 11, 11);
            }
            mainGraphics.setClip(scrollPixelX, scrollPixelY, viewWidth, viewHeight);
            mainGraphics.setColor(cursorColors[backgroundIndex]);
            drawRect(mainGraphics, cursorPixelX - 1, cursorPixelY - 1, 12, 12);
            panels[0].draw(0, 0, 0, true);
            if(playState == 2 && (deltaX != 0 || deltaY != 0)) {
                // Arrow frames: deltaX 1 gives 2, -1 gives 4, deltaY -1 gives 1, and 1 gives 3.
                int frameX = deltaX != 0 ? 2 - deltaX : 0;
                int frameY = deltaY != 0 ? deltaY + 1 : 0;
                fonts[0].drawFrame(mainGraphics, frameX + frameY + 1, cursorPixelX, cursorPixelY);
            }
        }
        if(revealPhase == 2) {
            mainGraphics.setClip((xPositions[cursorCol] - 1) - 1, (yPositions[cursorRow] - 1) - 1, 13, 13);
            mainGraphics.drawImage(boardImage, -1, -1, Graphics.TOP | Graphics.LEFT);
        }
        mainGraphics.translate(-boardX + scrollPixelX, -boardY + scrollPixelY);
        mainGraphics.setClip(0, 0, 130, 130);
    }

    /**
     * Dialog for the editor confirm, solver and result states, with keys by state.
     */
    public final void drawDialog() {
        int style = 0;
        if(playState == 128) {
            style = 2;
        } else
        if(playState == 64 || resultCode < 0) {
            style = 4;
        }
        drawMessageBox(6, 5, 118, 42, style);
        if(playState == 64) {
            drawButtons(mainGraphics, fonts[7], strings[13], strings[12], 0);
            return;
        }
        if(playState == 128) {
            drawButtons(mainGraphics, fonts[7], strings[215], null, 0);
        } else {
            drawButtons(mainGraphics, null, null, strings[1], 0);
            return;
        }
    }

    /**
     * Repaints the HUD strip with key hints and the replay icon when overlayDirty is set.
     */
    public final void drawOverlay(Graphics g) {
        if(gameMode == 3 && tutorialStep < 81) {
            return;
        }
        if(overlayDirty) {
            g.setClip(0, 120, 130, 10);
            drawBackground();
            int textY;
            int iconY;
            int starIcon;
            int hashIcon;
            // Editor mode puts the HUD in the top 8 pixel strip instead of the bottom row.
            if(editorMode) {
                g.setClip(0, 0, 130, 8);
                drawBackground();
                textY = 1;
                iconY = 4;
                starIcon = 57;
                hashIcon = 58;
            } else {
                textY = 122;
                iconY = 124;
                starIcon = 44;
                hashIcon = hudFlags[6] ? 46 : 45;
            }
            g.setClip(0, 0, 130, 130);
            if(hudFlags[0]) {
                fonts[8].selectColor(1);
                if(editorMode) {
                    String title = strings[gameMode != 5 ? 122 : 128];
                    drawButtons(g, fonts[8], title, null, 0);
                }
                if(hudFlags[2]) {
                    fonts[8].drawText(g, "0:", 85, textY, 20);
                    fonts[0].drawFrame(g, 47, 95, iconY);
                }
                if(hudFlags[3]) {
                    fonts[8].drawText(g, "*:", 28, textY, 20);
                    fonts[0].drawFrame(g, starIcon, 38, iconY);
                }
                if(hudFlags[4]) {
                    fonts[8].drawText(g, "#:", 56, textY, 20);
                    fonts[0].drawFrame(g, hashIcon, 67, iconY);
                }
                fonts[8].selectColor(0);
                if(hudFlags[1]) {
                    if(!directEntry && digitEntryOpen) {
                        drawButtons(g, null, strings[0], null, 0);
                    } else
                    if(hudFlags[7]) {
                        fonts[0].drawFrame(g, hudFlags[8] ? 48 : 49, 1, 129);
                    }
                }
            }
            overlayDirty = false;
            g.setClip(0, 0, 130, 130);
        }
    }

    /**
     * Draws the timer when its second changes, counting down in challenge mode, plus the pause
     * icon and blinking status text.
     */
    public final void drawTimer() {
        fonts[8].selectColor(1);
        if(timerShown && !editorMode) {
            int seconds = (int)(elapsedMillis / 1000L);
            // Countdown shows the remaining seconds; gameMode 1 at gridSize 2 uses index 1 + 6 = 7,
            // a 600 second limit.
            int shown = challengeMode ? timeLimits[gameMode + gridSize * 3] - seconds : seconds;
            if(elapsedSeconds != seconds || needsRedraw) {
                mainGraphics.setClip(70, 0, 60, 9);
                drawBackground();
                mainGraphics.setClip(0, 0, 130, 130);
                String timeText = formatTime((long)shown);
                int x = 128;
                // Drawn right to left; the colon gets a narrower step
                for(int pos = timeText.length() - 1; pos >= 0; pos--) {
                    fonts[8].drawText(mainGraphics, String.valueOf(timeText.charAt(pos)), x - (timeText.charAt(pos) != '1' ? 0 : 2), 2, 24);
                    if(pos == timeText.length() - 3) {
                        x -= 3;
                        continue;
                    }
                    x -= 7;
                }
                fonts[0].drawFrame(mainGraphics, 29, x - 14, 1);
                if(gameMode <= 2) {
                    // Adds the new seconds to the slot's total play time.
                    totalPlayTime[gameMode + gridSize * 3] += seconds - elapsedSeconds;
                }
                elapsedSeconds = seconds;
            }
        }
        if(hudFlags[5]) {
            fonts[0].drawFrame(mainGraphics, 30, 122, 129);
        }
        if(revealPhase == 2) {
            if((tick & 0xfL) < 8L) {
                fonts[8].drawWrappedText(mainGraphics, strings[94], 15, 121, 20);
            } else {
                overlayDirty = true;
            }
        } else
        if(playState == 512) {
            if((tick & 0xfL) < 8L) {
                fonts[8].drawWrappedText(mainGraphics, strings[95], 65, 121, 17);
            } else {
                overlayDirty = true;
            }
        }
        fonts[8].selectColor(0);
    }

    /**
     * Formats seconds as mm:ss with leading zeros: 125 gives 02:05, and 1000 minutes or more show
     * 999+.
     */
    public final String formatTime(long totalSeconds) {
        String text = null;
        int minutes = (int)(totalSeconds / 60L);
        int seconds = (int)(totalSeconds % 60L);
        if(minutes >= 1000) {
            text = "999+";
        } else {
            text = new StringBuffer().append(minutes >= 10 ? "" : "0").append(minutes).append(":").append(seconds >= 10 ? "" : "0").append(seconds).toString();
        }
        return text;
    }

    /**
     * Writes value big-endian at offset and returns the next offset.
     */
    public final int writeInt(byte[] data, int value, int offset) {
        data[offset] = (byte)((value & 0xff000000) >> 24);
        data[offset + 1] = (byte)((value & 0xff0000) >> 16);
        data[offset + 2] = (byte)((value & 0xff00) >> 8);
        data[offset + 3] = (byte)(value & 0xff);
        return offset + 4;
    }

    /**
     * Masks undo the sign extension of each byte.
     */
    public final int readInt(byte[] data, int offset) {
        return (0xff000000 & data[offset] << 24) | (0xff0000 & data[offset + 1] << 16) | (65280 & data[offset + 2] << 8) | (255 & data[offset + 3]);
    }

    public final boolean readBool(byte[] data, int offset) {
        if(data[offset] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final int writeBool(byte[] data, boolean value, int offset) {
        data[offset] = (byte)(!value ? 0 : 1);
        return offset + 1;
    }

    /**
     * Writes section 0 settings, 1 statistics, 2 the board slot chosen by gameMode, or 3 all of
     * them, into data.
     */
    public final void writeState(byte[] data, int section) {
        int offset;
        switch(section)
        {
        default:
            return;

        case 0:
            offset = writeBool(data, directEntry, 0);
            offset = writeBool(data, openCellCorners, offset);
            offset = writeBool(data, tintedCells, offset);
            offset = writeBool(data, newItemSeen, offset);
            offset = writeBool(data, helperEnabled, offset);
            offset = writeBool(data, autoReveal, offset);
            data[offset] = digitFontStyle;
            offset++;
            data[offset] = (byte)backgroundOption;
            offset++;
            data[offset] = langMode;
            return;

        case 1:
            // Statistics follow the 9 settings bytes
            offset = 9;
            for(int slot = 0; slot < 9; slot++) {
                offset = writeInt(data, totalPlayTime[slot], offset);
                offset = writeInt(data, gamesStarted[slot], offset);
                offset = writeInt(data, gamesCompleted[slot], offset);
                offset = writeInt(data, bestTimes[slot], offset);
                offset = writeInt(data, solvedTimeTotal[slot], offset);
                offset = writeInt(data, lastHintsBought[slot], offset);
                offset = writeInt(data, accuracy[slot], offset);
                offset = writeInt(data, challengeWins[slot], offset);
            }
            writeInt(data, achievementMask, offset);
            return;

        case 2:
            // The slot flag is the unsolved count, so a solved board marks the slot empty.
            boolean hasGame = (Board.unsolvedCount & 0xff) > 0;
            if(gameMode >= 5) {
                offset = 646;
                hasSavedCustomPuzzle = hasGame;
            } else {
                offset = 301;
                hasSavedGame = hasGame;
            }
            data[offset] = (byte)Board.unsolvedCount;
            offset++;
            data[offset] = (byte)gameMode;
            offset++;
            data[offset] = (byte)gridSize;
            offset++;
            data[offset] = (byte)Board.width;
            offset++;
            data[offset] = (byte)Board.height;
            offset++;
            // Fixed 10x10 grid of 3-byte cells; cells outside the board are skipped
            for(int col = 0; col < 10; col++) {
                for(int row = 0; row < 10; row++) {
                    if(col >= Board.width || row >= Board.height) {
                        offset += 3;
                        continue;
                    }
                    int index = row * Board.width + col;
                    int state = Board.cellTypes[index] & 0xf;
                    // States 1 and 2 keep their content in menuWord (pencil nibbles or clue
                    // bytes); every other state saves the placed digit from values.
                    short value = (state != 1 && state != 2)
                        ? Board.values[index]
                        : Board.cellData[index];
                    data[offset] = (byte)(value >> 8);
                    offset++;
                    data[offset] = (byte)(value & 0xff);
                    offset++;
                    // Top bit of the state, state in bits 4-6 and solution digit in bits 0-3, the
                    // layout readSection decodes.
                    data[offset] = (byte)((Board.cellTypes[index] & 0x80)
                        | (state << 4)
                        | Board.solution[index]);
                    offset++;
                }

            }

            // Board slot from byte 301: 5 header bytes, 300 cell bytes and 40 bytes of counters
            // end at 646, where the edited-puzzle slot starts.
            offset = writeInt(data, (int)(elapsedMillis / 1000L), offset);
            offset = writeInt(data, coins, offset);
            offset = writeInt(data, hintsBought, offset);
            for(int tally = 0; tally < 4; tally++) {
                offset = writeInt(data, enteredCellBits[tally], offset);
            }
            offset = writeInt(data, correctMarks, offset);
            offset = writeInt(data, Board.moveCount, offset);
            writeInt(data, fillableCells, offset);
            return;

        case 3:
            writeState(data, 1);
            writeState(data, 0);
            writeState(data, 2);
            return;
        }
    }
}
