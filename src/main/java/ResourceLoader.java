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

public final class ResourceLoader extends Canvas implements Runnable, PlayerListener
{
	public static final int[] palette = {
			16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573,
			29116, 10920881, 3117567, 10132122, 8124919
		};
	public static final int[] frameData = {
			5000268, 10329501, 13290186, 5, 9, 5337128, 10800239, 13493168, 3, 7, 5000268, 10329501, 13290186,
			3, 7, 9650181, 16289347, 16499096, 1, 7, 7480870, 13528429, 14987183, 5,
			9, 7622436, 13672811, 15059886, 5, 9, 748429, 4900337, 10280952, 1,
			5, 7807307, 13920156, 15183049, 1, 6, 743309, 4893681, 10277368, 1,
			5, 2636400, 7309004, 11582947, 1, 5, 4157480, 9227375, 12641200, 1,
			7, 2243958, 6851283, 11321319, 1, 5, 6762829, 12614559, 14464970, 5,
			6
		};
	public static final int[] highlightColors = {
			16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278,
			16762370
		};
	public static final int[] cellColors = {
			16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189, 16765440,
			16721189, 16721189, 16721189, 16711902, 16721189
		};
	public static long frameStartMillis;
	public static long tick;
	public static long elapsedMillis;
	public static Graphics mainGraphics;
	public static Image backBuffer2;
	public static Graphics bufferGraphics;
	public static Image backImage;
	public static Board board = new Board();
	public static Image backBuffer;
	public static Graphics overlayGraphics;
	public static int lastSuspendState = -1;
	public int initPhase;
	public byte difficulty;
	public int cursorIndex;
	public static SpriteSheet[] fonts = new SpriteSheet[11];
	public static Panel[] panels = new Panel[11];
	public static InputStream resourceStream;
	public static String statusText;
	public static int packCount;
	public static int[] packOffsets;
	public static int packHeaderSize;
	public static int[] packSizes;
	public static int packPos;
	public static boolean audioEnabled;
	public String[] strings;
	public static int backgroundColor;
	public static final int[] altColors = {
			16777215, 13951153, 15658728, 16698035, 16710395, 16771273,
			11925238, 16379894, 14480125, 15462138, 14810804, 15070207,
			16446969
		};
	public int mode;
	public int colorIndex;
	public static Random random = new Random();
	public static int gameState;
	public static int lastKey;
	public static boolean dirty;
	public static boolean needsRedraw;
	public static boolean paused2;
	public static boolean actionPressed;
	public static boolean hasSavedGame;
	public static boolean bonusUnlocked;
	public static boolean bonusActive;
	public int[] counters = {
			0, 0, 0, 0
		};
	public int boardState;
	public int correctMarks;
	public int attempts;
	public int[] cellRow = new int[9];
	public int[] cellCol = new int[9];
	public int[] bestTimes = new int[9];
	public int[] bestScores = new int[9];
	public int[] cellY2 = new int[9];
	public int[] cellFlags = new int[9];
	public int[] accuracy = new int[9];
	public int[] cellAnswers = new int[9];
	public static boolean debugMode;
	public static boolean initialized;
	public int achievementMask;
	public byte langMode = -1;
	public static final int[] bonusLevels = {
			9, 6, 4, 7, 2, 8, 5
		};
	public static final int[] delayTable = {
			120, 240, 480, 180, 420, 600, 300, 600, 900
		};
	public static boolean altMenuOpen;
	public static boolean firstFrame;
	public static boolean paused;
	public int cellData;
	public int cmdWord;
	public byte cursor;
	public byte curSpeed;
	public byte cellKind;
	public int cellIndex;
	public int cellY;
	public byte curFrame, curRepeat, curHold, curFlip;
	public byte actionType;
	public static boolean exitRequested;
	public static String[] appPropertyKeys = {"URL-PSDK", "URL-BBRK", "URL-MDPL", "URL-OPERATOR"};
	public static boolean hasUrl;

	public static boolean firstRun = true;
	public static int boxX;
	public static int boxY;
	public static int bonusCount;
	public static int boxStyle;
	public int itemId;

	public int lastInput = 0;
	public int keyState;
	public boolean textDirty;
	public short[] stateBuffer = new short[40];
	public static boolean autoSelect;
	public static int[] stepTable = {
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
	public byte inputPhase2;
	public int keyCode;
	public boolean blinkOn;
	public static int[] mapTable = {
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
	public int mapRows;
	public int bobDirection = 1;
	public int bobX;
	public String currentText;
	public int[] frameTimes;
	public int lineCount;
	public int[] lineOffsets;
	public static int level;
	public static int difficulty2;
	public short[] xPositions;
	public short[] yPositions;
	public int canvasWidth;
	public int canvasHeight;
	public int boardX;
	public int boardY;
	public static int actionState;
	public static int actionCode;
	public static int animFrame;

	/**
	 * nibbleMasks[k] equals 0xF << nibbleShifts[k] and selects nibble k of a 16-bit value.
	 */
	public static final int[] nibbleMasks = {15, 240, 3840, 61440};
	public static final int[] nibbleShifts = {0, 4, 8, 12};

	public static boolean autoPlay;
	public static boolean exitRequest;
	public static boolean soundEnabled = true;
	public static boolean battleMode;
	public static boolean completed;
	public static boolean cheatUnlocked;
	public static boolean autoReveal = true;
	public static int cursorCol;
	public static int cursorRow;
	public static int cursorIndex2;
	public static int ammo;
	public static int hitCount;
	public static int markX;
	public static int jumpCount;
	public static int hintIndex;
	public static int markY;
	public static int armor;
	public static int attackPower;
	public static int lootCount;
	public static int gemCount;
	public static int deltaX;
	public static int deltaY;
	public static int inputPhase;
	public static int resultCode;
	public static int score;
	public int activeField;
	public int animFrames;
	public int angle;
	public static int drawX, drawY;
	public boolean inputChanged;
	public static boolean boardVisible;
	public static boolean flags[] = {
			false, false, false, false, false, false, false,
			false, false
		};
	public boolean canSkip = false;
	public boolean canPause = false;

	public int baseX = 0;
	public int baseY = 0;
	public int attackTicks = 0;
	public int animTicks = 0;
	public int barOffsetX;
	public int barOffsetY;

	public byte digitBuffer = 0;

	public boolean animating;

	public int offsetX = 0;

	public int hitTicks = 0;

	public short savedCellValues[];
	public byte savedCellFlags[];

	public int colorIndex2;
	public int lastAction;
	public int lastCellY;
	public int jumpHeight;
	public int anchor;
	public int keyIndex;
	public int pageCount;
	public short[] columnLayout;
	public short[] noiseTable;
	public String titleText;
	public String dialogText;
	public String buttonText;
	public String hintText;
	public int countdownMillis;
	public boolean loadingLevel;
	public boolean loaded;
	public static boolean isDemo = false;
	public static boolean isTrial = false;
	public static int bannerId = 0;
	public byte charClassTable[] = {
			0, 0, 11, 11, 11, 0, 0, 11, 2, 5,
			2, 0, 11, 2, 2, 5, 2, 11, 10, 7,
			7, 10, 2, 2, 0, 11, 2, 2, 2, 2,
			0, 11, 2, 2, 2, 0
		};
	public byte charBitsTable[] = {
			3, 9, 5, 15, 5, 19, 9, 20, 9, 22,
			7, 23
		};
	public short charMaskTable[] = {
			0, 0, 34, 4, 29, 0, 0, 1798, 0, 0,
			0, 0, 4352, 0, 0, 0, 0, 17, 3584, 0,
			0, 4113, 0, 0, 0, 7680, 0, 0, 0, 0,
			0, 5888, 0, 0, 0, 0
		};
	private static int[] cacheA, cacheB, cacheC, cacheD;
	private static int cacheLimit, cacheUsed;
	public boolean active = true;
	public boolean firstColOk = true;
	public int boardWidth;
	public int bgMode;
	public int bgTop;
	public int bgLeft;
	public int bgRight;
	public static boolean started;

	public boolean overlayDirty;
	public boolean gameStarted;
	public static int elapsedSeconds;
	public static long lastCheckpoint;
	public boolean autoSaveDue;
	public static int currentState;

	private static byte[][] packCache = new byte[11][];
	private static Player player = null;
	public static int flagBits = 0;
	public static int pointerY = 0;
	public static int heldKeys = 0;
	public static boolean holdPending;
	public int menuPos = 0;
	private int holdCounter;

	public ResourceLoader()
	{
		setFullScreenMode(true);
		gameState = 0;
	}

	public final void run()
	{
		try
		{
			if (backBuffer == null)
			{
				// Every frame is drawn into this fixed 130x130 off-screen image, and paint copies
				// it to the screen.
				backBuffer = Image.createImage(130, 130);
				overlayGraphics = backBuffer.getGraphics();
			}
		} catch(Exception e){}
		// GloftPKKR.instance must be set before this thread starts; it is cleared only after the
		// loop ends.
		Display.getDisplay(GloftPKKR.instance).setCurrent(this);
		while(gameState != -1)
		{
			// Play time accumulates only in state 21 while not paused, with actionState bits 0x13
			// set and inputPhase 0.
			if(gameState == 21 && !paused2 && (actionState & 0x13) != 0 && inputPhase == 0)
			{
				long l = System.currentTimeMillis() - frameStartMillis;
				// A clock that moved backwards counts as zero elapsed time.
				if(l < 0L)
				{
					l = 0L;
				}
				// A gap of a second or more is treated as a suspension: it is not added to
				// elapsedMillis, and the track is stopped instead.
				if(l < 1000L)
				{
					elapsedMillis += l;
				} else
				{
					stopTrack();
				}
			}
			frameStartMillis = System.currentTimeMillis();
			if(!paused2)
			{
				repaint();
				tick++;
			}
			// Frames are paced to about 66 ms each (about 15 per second). When actionState is 128
			// the loop only yields, with no pacing.
			if(actionState != 128) {
				try {
					for (long l = System.currentTimeMillis() - frameStartMillis; l < 66L && l >= 0L; l = System.currentTimeMillis() - frameStartMillis) {
						Thread.yield();
					}
				} catch (Exception e) {
				}
				continue;
			}
			Thread.yield();
		}
		// Reached only once gameState is set to -1.
		GloftPKKR.instance.destroyApp(true);
		GloftPKKR.instance.notifyDestroyed();
		GloftPKKR.instance = null;
	}

	public final void paint(Graphics g)
	{
		// The Graphics passed in by the platform is not drawn to directly. Anchor 0x14 is
		// Graphics.TOP | Graphics.LEFT.
		renderFrame(overlayGraphics);
		g.setClip(0, 0, 130, 130);
		g.drawImage(backBuffer, 0, 0, 0x14);
	}

	//main
	public final void renderFrame(Graphics paramGraphics)
	{
		if (paused2) {
			return;
		}
		mainGraphics = paramGraphics;
		updateHold();
		// While a key hold from resume is pending, state stepping and key updates are skipped for
		// this frame.
		if (holdPending) return;
		try {
			stepState();
			Thread.yield();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("\n!!ERROR!! main loop::").append(e).toString());
			e.printStackTrace();
		}
		updateKeys();
	}

	public final void hideNotify()
	{
		// Stored so that showNotify can restart the music of the state that was interrupted.
		lastSuspendState = currentState;
		stopTrack();
		paused2 = true;
		pointerY = 0;
		flagBits = 0;
		heldKeys = 0;
	}

	public final void showNotify()
	{
		actionPressed = true;
		needsRedraw = true;
		dirty = true;
		paused2 = false;
		// Resuming from state 28 returns to 26. Resuming from 34 reloads stepTable entry 53 and
		// returns to 33.
		if(gameState == 28)
		{
			gameState = 26;
		} else
		if(gameState == 34)
		{
			cursor = 0;
			cellIndex = 53;
			cellData = stepTable[cellIndex];
			// A step word packs cellY in bits 24-31, curSpeed in bits 20-23 and cellKind in bits
			// 4-7.
			cellY = cellData >> 24 & 0xff;
			curSpeed = (byte)(cellData >> 20 & 0xf);
			cellKind = (byte)(cellData >> 4 & 0xf);
			gameState = 33;
		}
		pointerY = 0;
		flagBits = 0;
		heldKeys = 0;
		holdPending = true;
		// Music restarts only if the suspended state was 0, 1 or 2.
		if(lastSuspendState == 0 || lastSuspendState == 1 || lastSuspendState == 2)
		{
			startMusic(lastSuspendState);
		}
	}

	// header: entry count (16-bit LE), then one 32-bit LE offset per entry
	public static final boolean openPack(String paramString)
	{
		// The open pack is reused only when the same String reference is passed again; an equal
		// but different String reopens the file.
		if(resourceStream != null && paramString == statusText) {
			return true;
		}
		statusText = paramString;
		try
		{
			if(resourceStream != null)
			{
				resourceStream.close();
			}
			resourceStream = statusText.getClass().getResourceAsStream(paramString);
			packPos = 0;
			// When mark/reset is supported, seekPackEntry can rewind without reopening the
			// resource.
			audioEnabled = resourceStream.markSupported();
			if(audioEnabled)
			{
				resourceStream.mark(0);
			}
			packCount = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
			// Entry offsets are relative to the end of the header. For example, 3 entries give a
			// header of 2 + 3*4 = 14 bytes.
			packHeaderSize = 2 + (packCount << 2);
			packOffsets = new int[packCount];
			packSizes = new int[packCount];
			for(int i1 = 0; i1 < packCount; i1++)
			{
				packOffsets[i1] = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8) | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
				if(i1 != 0)
				{
					// Each entry's size is the gap to the next entry's offset.
					packSizes[i1 - 1] = packOffsets[i1] - packOffsets[i1 - 1];
				}
			}
			packPos = packHeaderSize;
			return true;
		} catch(Exception e)
		{
			System.out.println(new StringBuffer().append("\n!!ERROR!! pack_init::").append(paramString).append("::").append(e).toString());
			return false;
		}
	}

	public static final void seekPackEntry(int i)
	{
		if(i < 0 || i >= packCount)
		{
			System.out.println("\n!!ERROR!! pack_open::out of boundaries");
			return;
		}
		// This is the absolute byte position of the entry inside the file.
		int i1 = packOffsets[i] + packHeaderSize;
		if(packPos == i1)
		{
			return;
		}
		try
		{
			// Seeking backwards rewinds to byte 0 and then skips the full absolute offset. Seeking
			// forwards skips only the distance from packPos.
			if(packPos > i1)
			{
				if(audioEnabled)
				{
					resourceStream.reset();
				} else
				{
					if(resourceStream != null)
					{
						resourceStream.close();
					}
					resourceStream = statusText.getClass().getResourceAsStream(statusText);
				}
				packPos = 0;
			} else
			{
				i1 -= packPos;
			}
			skipPackBytes(i1);
		} catch(Exception e)
		{
			System.out.println(new StringBuffer().append("\n!!ERROR!! pack_open::").append(e).append("::").append(statusText).toString());
		}
	}

	public final static void skipPackBytes(int nBytes)
		throws Exception{

		resourceStream.skip(nBytes);
		// packPos must track the stream position, because seekPackEntry relies on it.
		packPos += nBytes;
	}

	public static final void closePack()
	{
		try
		{
			if(resourceStream != null)
			{
				resourceStream.close();
				packPos = 0;
				// Clearing the stream makes the next openPack reopen the file, even for the same
				// name.
				resourceStream = null;
			}
		} catch(Exception e)
		{
			System.out.println(new StringBuffer().append("\n!!ERROR!! pack_close::").append(e).toString());
		}
	}

	public static final byte[] readPackEntry(int paramInt)
	{
		if(paramInt < 0 || paramInt >= packCount)
		{
			return null;
		}
		byte abyte2[] = null;
		int i2 = 0;

		seekPackEntry(paramInt);
		try
		{
			abyte2 = new byte[packSizes[paramInt]];
			i2 = resourceStream.read(abyte2);
		} catch(Exception e)
		{
			System.out.println(new StringBuffer().append("\n!!ERROR!! pack_readAll::").append(paramInt).append("::").append(e).toString());
			e.printStackTrace();
		}
		// The position advances by the bytes actually read, which is 0 if the read threw.
		packPos += i2;
		return abyte2;
	}

	public final Image loadPackImage(String filename, int nImage)
	{
		Image image = null;
		try
		{
			byte abyte0[] = null;
			openPack(filename);
			abyte0 = readPackEntry(nImage);
			// Returns null if the entry cannot be read or decoded.
			image = Image.createImage(abyte0, 0, abyte0.length);
			closePack();
		} catch(Exception e)
		{
			System.out.println(new StringBuffer().append("\n!!ERROR!! img_loadImgFromPack::").append(filename).append("::").append(e).toString());
			e.printStackTrace();
		}
		return image;
	}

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

	public final void loadTextTable(String filename, boolean limit)
	{
		try
		{
			DataInputStream dataInputStream = null;
			strings = null;
			dataInputStream = new DataInputStream("".getClass().getResourceAsStream(filename));
			// The string count is a single unsigned byte, from 0 to 255.
			int nStrings = dataInputStream.read() & 0xff;

			strings = new String[nStrings];
			for(int nStr = 0; nStr < nStrings; nStr++)
			{
				strings[nStr] = dataInputStream.readUTF();
				// With limit set, reading stops after index 26, so at most 27 strings are filled
				// and the remaining slots stay null.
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

	public final Image loadBackground(int bgId)
	{
		Image image = null;
		// bgId indexes altColors (13 entries) and five consecutive frameData values, so frameData
		// bounds it to 0..11.
		backgroundColor = altColors[bgId];
		try {
			// Background 0 is a plain fill in palette[0]. Any other id n loads "/(n+1).dat" from
			// the jar.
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

		// For example, bgId 2 reads frameData[10..14] as top, board width, mode, left and right.
		int offset = bgId * 5;
		boardWidth = frameData[offset + 1];
		bgMode = frameData[offset + 2];
		bgTop = frameData[offset + 0];
		bgLeft = frameData[offset + 3];
		bgRight = frameData[offset + 4];
		// res.dat is left open here. fonts[6] must already be loaded (load phase 7) before its
		// image 1 is recolored with bgRight.
		openPack("/res.dat");
		fonts[6].setImageColor(1, bgRight);
		fonts[6].createImage(1);
		return image;
	}

	public final int pickNextChoice()
	{
		// When initialized and mode is 0 the first choice is forced. A positive mode picks mode-1
		// directly.
		if(initialized && mode == 0) {
			colorIndex = 0;
		} else if(mode > 0) {
			colorIndex = mode - 1;
		} else {
			int prev = colorIndex;
			// This never repeats the previous choice. Choices 7..12 are allowed only when their
			// Board.unlockMasks bit is in achievementMask; choices 0..6 are always allowed, so the
			// loop ends.
			do {
				colorIndex = randomBelow(13);
			} while (colorIndex == prev || (colorIndex >= 7 && (Board.unlockMasks[colorIndex - 7 + 1] & achievementMask) == 0));
		}
		return colorIndex;
	}

	/**
	 * i must be greater than zero, or the modulo throws ArithmeticException.
	 */
	public static final int randomBelow(int i)
	{
		int j = random.nextInt();
		return (j < 0 ? -j : j) % i;
	}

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
				appPropertyKeys[i] = ((MIDlet)GloftPKKR.instance).getAppProperty(appPropertyKeys[i]);
			}
			break;

		case 2:
			loadAnimSlotPacked(7, 0x40580000, "/res.dat", 9);
			break;
		}
		// Each call advances exactly one phase and requests a redraw, so loading is spread across
		// frames.
		initPhase++;
		dirty = true;
	}

	public final void runLoadStep()
	{
		switch(initPhase)
		{
		default:
			// Every phase without its own case, including those below 3, ends loading by switching
			// to state 13.
			setState(13);
			break;
		case 3:
			break;

		case 4:
			backImage = loadJarImage("/s.dat");
			break;

		case 5:
			// The pack index override is (difficulty + 1) & 0xf, and the sheet goes into slot 5.
			// 0x6110C000 requests 3 colors.
			loadAnimSlotPacked(5 | (1 + difficulty & 0xf) << 4, 0x6110C000, "/fntp.dat", 0);
			break;

		case 6:
			loadAnimSlotPacked(9, 0x44580000, "/res.dat", 7);
			break;

		case 7:
			// Board.init runs before slot 6 is loaded in the same phase.
			Board.init();
			loadAnimSlotPacked(6, 0x61008000, "/res.dat", 5);
			break;

		case 8:
			// Slot 8 shares slot 7's sheet rather than loading its own copy.
			fonts[8] = fonts[7];
			loadAnimSlot(1, "/res.dat", 15);
			break;

		case 9:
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

	public final void loadAnimSlot(int i, String s, int j)
	{
		if(fonts[i] != null)
		{
			// The old sheet and panel are released before replacing them, so each slot holds one
			// sheet at a time.
			fonts[i].releaseAll();
			fonts[i] = null;
		}
		if(panels[i] != null)
		{
			panels[i].sheet = null;
			panels[i] = null;
		}
		fonts[i] = new SpriteSheet();
		fonts[i].loadPack(s, j);
		fonts[i].createImage(0);
		panels[i] = new Panel(fonts[i]);
	}

	// i: low nibble = slot, high nibble = pack index override;
	// j: top 3 bits = color count, followed by 5 bits per color
	public final void loadAnimSlotPacked(int i, int j, String s, int k)
	{
		int l = i >> 4 & 0xf;
		i &= 0xf;
		if(fonts[i] != null)
		{
			fonts[i].releaseAll();
			fonts[i] = null;
		}
		fonts[i] = new SpriteSheet();
		fonts[i].loadPack(s, k);
		if(l > 0)
		{
			fonts[i].packIndex = l;
		}
		// For example, 0x40580000 gives a count of 2, with color 0 from bits 24-28 and color 11
		// from bits 19-23.
		int i1 = j >> 29 & 7;
		if(i1 > 0)
		{
			fonts[i].allocImages(i1);
			for(int j1 = 0; j1 < i1; j1++)
			{
				fonts[i].setImageColor(j1, j >> 24 - j1 * 5 & 0x1f);
			}
			// Sheets with listed colors create all their recolored images (-1); otherwise only
			// image 0 is created.
			fonts[i].createImage(-1);
			return;
		} else
		{
			fonts[i].createImage(0);
			return;
		}
	}

	public final void setState(int gameState)
	{
		// Any state change cancels a running countdown and a pending level load.
		countdownMillis = 0;
		loadingLevel = false;
		this.gameState = gameState;
		if(this.gameState == 21)
		{
			// started is set on the first entry into state 21 and is never cleared here.
			started = true;
		}
	}

}
