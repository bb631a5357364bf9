import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class ResourceLoader extends Canvas implements Runnable, PlayerListener
{
	public static final int[]	paletteColors		= {
		16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881, 3117567, 10132122, 8124919
	};
	public static final int[]	highlightColors		= {
		16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278, 16762370
	};
	public static long			tick;
	public static Graphics		mainGraphics;
	public static Image			backImage;
	public static Board			board				= new Board();
	public static Image			bufferImage;
	public int					initPhase;
	public byte					difficulty;
	public static GameFont[]	fonts				= new GameFont[11];
	public static SpriteSheet[]	spriteSheets		= new SpriteSheet[11];
	public static String		currentFile;
	public static int[]			savedData;
	public String[]				strings;
	public static final int[]	altColors			= {
		16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238, 16379894, 14480125, 15462138, 14810804, 15070207, 16446969
	};
	public int					mode;
	public int					backgroundIndex;
	public static int			lastKey;
	public static boolean		screenDirty;
	public static boolean		needsRedraw;
	public static boolean		suspended;
	public static boolean		keepImages;
	public int[]				stageScores			= new int[9];
	public int[]				stageTimes			= new int[9];
	public int[]				stageMoves			= new int[9];
	public int					achievementMask;
	public byte					langMode			= -1;
	public static final int[]	delayTable			= { 120, 240, 480, 180, 420, 600, 300, 600, 900 };
	public static boolean		altMenuOpen;
	public int					cellData;
	public int					cmdWord;
	public byte					cursor;
	public byte					curSpeed;
	public byte					cellKind;
	public int					cellIndex;
	public int					cellY;
	public byte					curFrame;
	public byte					curRepeat;
	public byte					actionType;
	public static boolean		exitRequested;
	public static String[]		appPropertyKeys		= { "URL-PSDK", "URL-BBRK", "URL-MDPL", "URL-OPERATOR" };
	public static boolean		hasUrl;
	public static boolean		firstRun			= true;
	public static int			boxX;
	public static int			boxY;
	public static int			bonusCount;
	public static int			boxStyle;
	public int					itemId;
	public int					lastInput			= 0;	// first shown line of the current text page
	public int					keyState;
	public boolean				textDirty;
	public short[]				stateBuffer			= new short[40];
	public static boolean		autoSelect;
	public int					instruction;
	public static int			level;
	public static boolean		autoPlay;
	public static boolean		soundEnabled		= true;
	public static boolean		battleMode;
	public static boolean		completed;
	public static boolean		cheatUnlocked;
	public static int			ammo;
	public static int			hitCount;
	public static int			cursorCol;
	public static int			cursorRow;
	public static int			inputPhase;
	public static boolean[]		stageFlags			= { false, false, false, false, false, false, false, false, false };
	public String				messageText;
	public boolean				active				= true;
	public boolean				firstColOk			= true;
	public static boolean		boardChanged;

	// the text holds two variants separated by '#'; some menus and languages use the second one
	public final String getVisibleText()
	{
		String result	= strings[105];
		// Without '#' the whole string is used.
		int p	= result.indexOf('#');
		if (p >= 0)
		{
			if ((langMode == 5 && (cmdWord == 690618368 || cmdWord == 693633024)) || cmdWord == 775028736 || cmdWord == 744226816
				|| (langMode == 2 && (cmdWord == 724434944 || cmdWord == 727384064 || cmdWord == -886374400 || cmdWord == -883359744 || cmdWord == -701759488)))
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

	public final void drawChooseMenu()
	{
		try
		{
			if (needsRedraw)
			{
				mainGraphics.setClip(0, 0, 130, 130);
				int topKey	= 0;
				String bottomString	= null;
				if (actionType != 6 && actionType != 8)
				{
					if (actionType == 7 && cellData != 1366586376 && backImage == null && cmdWord != 775028736 && !keepImages)
					{
						backImage	= loadBackground(backgroundIndex);
					}
					switch (cmdWord)
					{
					 case 707592192:
					 case 710541312:
						topKey	= 97;
						bottomString	= strings[100] + " " + (char) (65 + cursor);
						if (actionType == 7)
						{
							// The low nibble is 5 and the next nibble is cursor + 1 masked to 4
							// bits: cursor 2 gives 0x35 (53).
							loadAnimSlotPacked(5 | (1 + cursor & 0xf) << 4, 1628487680, "/fntp.dat", 0);
							break;
						}
						renderPreview(active, firstColOk);
						break;
					 case 724434944:
					 case 727384064:
						topKey	= 98;
						bottomString	= strings[101] + " " + (char) (65 + cursor);
						if (actionType != 7)
						{
							// cursor 0-3 encodes two flags: 0 gives (true, true), 1 (true, false),
							// 2 (false, true), 3 (false, false); handleInput decodes it the same
							// way.
							renderPreview(cursor / 2 == 0, cursor % 2 == 0);
						}
						break;
					 case 744226816:
					 case 775028736:
						topKey	= 96;
						// Cursor 0-3 labels A-D with strings[106], 4-10 labels A-G with
						// strings[107], 11 on uses strings[108]; cursor 5 shows strings[107] + "
						// B".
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
						if (!autoSelect)
						{
							if (actionType == 7)
							{
								backImage	= loadBackground(cursor);
								break;
							}
							renderPreview(active, firstColOk);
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
					// actionType 0.
					if (actionType == 7)
					{
						actionType	= 0;
						screenDirty	= true;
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

					if (actionType < 9)
					{
						// A locked item shows no right softkey.
						drawButtons(mainGraphics, null, strings[0], autoSelect ? null : strings[1], 0);
					}
				}
				else
				{
					mainGraphics.setColor(12337664);
					fillPanel(mainGraphics, 0, actionType == 6 ? 0 : 109, 130, actionType == 6 ? 130 : 22);
					fonts[7].drawText(mainGraphics, strings[65], 65, 116, 3);
					if ((actionType == 6 || cmdWord == 775028736) && !keepImages)
					{
						backImage	= null;
						if (cmdWord != 775028736)
						{
							pickNextChoice();
						}
					}
					// Loading is split over two frames: this one paints the loading text, and the
					// next, with actionType 7, does the image load, so the text is on screen
					// before the load blocks.
					actionType	= 7;
					screenDirty	= true;
				}
			}
			if (actionType >= 9)
			{
				mainGraphics.setColor(12337664);
				fillPanel(mainGraphics, 0, 109, 130, 21);
				// blinking confirmation text
				if (actionType % 10 >= 5)
				{
					fonts[7].drawText(mainGraphics, getVisibleText(), 65, 116, 3);
				}
			}
			else if (actionType == 0)
			{
				if (autoSelect)
				{
					mainGraphics.setColor(12337664);
					mainGraphics.fillRect(0, 57, 130, 43);
					// Shown for 8 of every 16 ticks.
					if ((tick & 0xfL) < 8L)
					{
						// This index takes cursor 7 as the first lockable item, at string 192.
						fonts[7].drawWrappedText(mainGraphics, strings[192 + cursor - 7], 65, 52, 17);
					}
				}
				mainGraphics.setColor(12337664);
				// arrows
				mainGraphics.fillRect(11, 113, 7, 7);
				mainGraphics.fillRect(112, 113, 7, 7);
				// Frames 37, 38 and 39, each held for 2 ticks.
				fonts[0].drawFrame(mainGraphics, 37 + (int) (tick % 6L) / 2, 65, 113);
			}
		}
		catch (Exception e)
		{
			System.out.println("\n!!!ERROR!!! cGame_Menu::drawChoose::" + e);
			e.printStackTrace();
		}
	}

	public final void handleInput()
	{
		processInput();
		if (curFrame == 2)
		{
			// cellY is the first message entry of the current menu, so this is the absolute entry
			// under the cursor.
			switch (cellY + cursor)
			{
			 case 87:
				altMenuOpen	= !altMenuOpen;
				if (altMenuOpen)
				{
					startMusic(6);
				}
				else
				{
					stopTrack();
				}
				// Keeps the cursor on the same entry after the one-entry shift drawInGameMenu
				// applies for actionType 4 from entry 83 on.
				if (actionType == 4 && cellY + cursor >= 83)
				{
					cursor--;
				}
				needsRedraw	= true;
				saveGame(0);
				break;
			 case 73:
				setSoundChannel(5, false);
				setActionState(32);
				needsRedraw	= true;
				setState(21);
				break;
			 case 72:
			 case 81:
				if (level == 3)
				{
					showMessage(strings[instruction >> 24 & 0xff], 4);
				}
				setState(28);
				break;
			 case 99:
				saveGame(2);
				saveGame(1);
				setState(-1);
				break;
			 case 95:
				saveGame(2);
				saveGame(1);
				setState(10);
				break;
			 case 103:	// replay
				for (int i	= 0; i < Board.width; i++)
				{
					for (int j	= 0; j < Board.height; j++)
					{
						// Board.cells is row-major: cell (i, j) sits at j * width + i.
						if (Board.cells[j * Board.width + i] != 2)
						{
							applyCellAction(i, j, 0, 2);
						}
					}
				}
				inputPhase	= 0;
				cursorCol	= ammo;
				cursorRow	= hitCount;
				startLevel();
				// Pending board work is resolved right away only outside battle mode.
				if (!battleMode && Board.pending > 0)
				{
					Board.resolve();
				}
				boardChanged	= true;
				autoPlay	= false;
				stageFlags[6]	= false;
				setActionState(1);
				setSoundChannel(7, false);
				setSoundChannel(8, false);
				setState(28);
				break;
			 case 107:
				setSoundChannel(6, false);
				saveGame(1);
				if (level == 4 || level == 5)
				{
					initPhase	= 8;
				}
				setState(14);
				break;
			 default:
				break;
			}
		}
		if (cellKind == 0)
		{
			drawInGameMenu();
		}
		else if (cellKind == 3)
		{
			handleTimeout();
			drawConfirmDialog();
		}
		else if (cellKind == 5)
		{
			if (cmdWord == 693633024)
			{
				drawChooseControls(99, 102, 103);
			}
			else if (cmdWord == -883359744)
			{
				drawChooseControls(203, 201, 204);
			}
			else
			{
				drawChooseMenu();
			}
			if (actionType >= 9) // confirm
			{
				// Only the first confirm frame applies and saves the choice; later frames only
				// count up for the blink.
				if (actionType == 9)
				{
					switch (cellData)
					{
					 case 6619984:
						difficulty	= cursor;
						break;
					 case 2425424:
						cheatUnlocked	= cursor == 0;
						break;
					 case 13960528:
						// mode is 1-based.
						mode	= cursor + 1;
						pickNextChoice();
						break;
					 case 4523088:
						active	= cursor / 2 == 0;
						firstColOk	= cursor % 2 == 0;
						break;
					 case 2425168:
						soundEnabled	= cursor == 0;
						autoPlay	= false;
						break;
					 default:
						break;
					}
					saveGame(0);
				}
				actionType++;
				// The confirm blink runs from actionType 9 to 39, 31 frames, before the menu is
				// left.
				if (actionType > 39)
				{
					actionType	= 0;
					boardChanged	= true;
					resetState(true);
					// cellData packs the return cursor in bits 8-11 and the next menu state in
					// bits 12-19; for example 13960528 (0xD50550) gives cursor 5 and state 80.
					cursor	= (byte) (cellData >> 8 & 0xf);
					setMenuState(cellData >> 12 & 0xff);
					screenDirty	= true;
				}
			}
		}
	}

	public final void drawInGameMenu()
	{
		try
		{
			if (needsRedraw)
			{
				if (cellData != 1215303432 && cellData != 1366586376)
				{
					if (cellData == 908070664)
					{
						drawUrlSelect();
					}
				}
				else if (level == 3)
				{
					drawBackground();
				}
				else
				{
					drawPlayfield();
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
				if ((byte) (cellData & 0xf) > 0)
				{
					// A title is shown only when the low nibble of cellData is positive; its index
					// comes from the entry before cellIndex.
					fonts[7].drawText(mainGraphics, strings[message[cellIndex - 1]], 65, 21, 3);
				}
				// some entries are skipped depending on the menu and the current mode
				int offset	= 0;
				for (int i	= 0; i < curSpeed; i++)
				{
					// Menu 71 recomputes the skip for every row; menu 80 keeps 1 once set, as rows
					// only go down.
					if (cellIndex == 71)
					{
						offset	= 0;
						if (actionType == 2 && cellY + i >= 75)
						{
							offset	= 1;
						}
						else if (actionType == 1 && cellY + i >= 73)
						{
							offset	= 2;
						}
						else if (actionType == 5 && cellY + i >= 73)
						{
							offset	= 1;
						}
						else if (actionType == 3 && cellY + i >= 73)
						{
							offset	= 3;
						}
					}
					else if (cellIndex == 80 && actionType == 4 && cellY + i >= 83)
					{
						offset	= 1;
					}
					// The top byte of each message entry is the string index.
					int index	= message[cellY + i + offset] >> 24 & 0xff;
					String string	= strings[index];
					if (index == 47)
					{
						String prefix;
						if (langMode == 2)
						{
							// langMode 2 puts a space before the colon.
							prefix	= string + " : ";
						}
						else
						{
							prefix	= string + ": ";
						}
						string	= prefix + strings[altMenuOpen ? 201 : 202];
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
				if ((byte) (cellData & 0xf) > 0)
				{
					showMessage(strings[message[cellIndex - 1]], 6);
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

	public final void handleOptionInput()
	{
		processInput();
		if (curFrame == 2)
		{
			switch (cellY + cursor)
			{
			 case 54:
				setState(34);
				break;
			 case 55:// return main menu
				backImage	= null;
				cursor	= 7;
				setMenuState(1);
				lastKey	= 18;
				setState(12);
				screenDirty	= true;
				break;
			 case 58:// exit
				exitRequested	= true;
				setState(-1);
				break;
			 default:
				break;
			}
		}
		if (cellKind == 2)
		{
			drawUrlSelect();
		}
		else if (cellKind == 0)
		{
			drawInGameMenu();
		}
		else if (cellKind == 3)
		{
			if (needsRedraw)
			{
				drawUrlSelect();
				drawInGameConfirm(false);
			}
		}
	}

	public final void drawUrlSelect()
	{
		try
		{
			if (actionType == 6 || actionType == 8)
			{
				// Tests the appPropertyKeys entry itself at curRepeat, which must be 0-3.
				hasUrl	= (appPropertyKeys[curRepeat] != null) && (!appPropertyKeys[curRepeat].equals("")) && !appPropertyKeys[curRepeat].equals("no");
				mainGraphics.setColor(12337664);
				fillPanel(mainGraphics, 0, actionType == 6 ? 0 : 106, 130, actionType == 6 ? 130 : 24);
				fonts[7].drawText(mainGraphics, strings[65], 65, 110, 17);
				actionType	= 7;
				screenDirty	= true;
			}
			else if (actionType == 7)
			{
				actionType	= 0;
				screenDirty	= true;
				// Slots 0-2 load their own image from /IGP.dat; slot 3 uses the first image of
				// /res.dat.
				if (curRepeat < 3)
				{
					backImage	= loadPackImage("/IGP.dat", curRepeat);
					return;
				}
				backImage	= loadPackImage("/res.dat", 0);
				return;
			}
			if (actionType == 0)
			{
				if (needsRedraw)
				{
					mainGraphics.setClip(0, 0, 130, 130);
					mainGraphics.setColor(12337664);
					mainGraphics.fillRect(0, 0, 130, 130);
					if (curRepeat < 3)
					{
						fonts[9].setLineGap(1);
						fonts[9].drawWrappedText(mainGraphics, strings[87 + curRepeat], 65, 117, 3);
						fonts[9].setLineGap(0);
					}
					else
					{
						fonts[9].setLineGap(1);
						fonts[9].drawWrappedText(mainGraphics, strings[90], 65, 62, 3);
						fonts[9].setLineGap(0);
					}
					// softkey icons
					if (cellData != 908070664)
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
				if (curRepeat < 3)
				{
					mainGraphics.drawImage(backImage, 65, 1, 17);
					if (hasUrl && tick % 16L < 8L)
					{
						String bt	= strings[86];
						fonts[7].measureText(bt.indexOf('\n') < 0 ? bt : bt.substring(10));
						int w	= GameFont.lastWidth + 8;
						int h	= GameFont.lastHeight + 8;
						mainGraphics.setColor(16711680);
						// Centred on the 130-pixel width: a 60-pixel box starts at x 35.
						mainGraphics.fillRect((130 - w) / 2, 51, w, h - 3);
						fonts[7].drawWrappedText(mainGraphics, bt, 65, 55, 17);
					}
				}
				else
				{
					mainGraphics.drawImage(backImage, 65, 10, 17);
					if (hasUrl && cellData != 908070664)
					{
						fonts[7].measureText(strings[91]);
						int w	= GameFont.lastWidth + 8;
						int h	= GameFont.lastHeight + 8;
						if (tick % 16L < 8L)
						{
							// The visible box is recorded through setBox; in the off phase it is
							// cleared with firstRun true and zero bounds.
							setBox(false, (130 - w) / 2, 89, w, h - 3);
							mainGraphics.setColor(16711680);
							mainGraphics.fillRect((130 - w) / 2, 89, w, h - 3);
							fonts[7].drawWrappedText(mainGraphics, strings[91], 65, 93, 17);
						}
						else
						{
							mainGraphics.setColor(12337664);
							mainGraphics.fillRect((130 - w) / 2, 89, w, h - 3);
							setBox(true, 0, 0, 0, 0);
						}
					}
				}
				if (cellData == 4198176)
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

	public final void setBox(boolean firstRun, int boxX, int boxY, int bonusCount, int boxStyle)
	{
		// The parameters shadow the static fields, so the class name is needed for the assignments
		// to reach them.
		ResourceLoader.firstRun = firstRun;
		ResourceLoader.boxX = boxX;
		ResourceLoader.boxY = boxY;
		ResourceLoader.bonusCount = bonusCount;
		ResourceLoader.boxStyle = boxStyle;
	}

	public final void setWrappedText(String text, int width)
	{
		textDirty = true;
		keyState = width;
		// width is the number of lines per page; the line count goes to itemId and the view
		// returns to the first page.
		itemId = findLineBreaks(text, stateBuffer);
		lastInput = 0;
	}

	// stores the start offsets of the text segments separated by '^' marks; unused slots point to the end
	public final int findLineBreaks(String text, short[] lines)
	{
		int lineIndex = 0;
		int i = 0;
		int n = 0;
		// An empty text throws here. t is 1 inside a line and 0 between lines; a leading '^'
		// records an entry at 0.
		int t = text.charAt(0) == '^' ? 1 : 0;
		while (i < text.length())
		{
			if (text.charAt(i) == '^')
			{
				// In a run of '^' the first mark ends the line and every second mark after it adds
				// an entry; "ab^^^c" gives entries 0, 2, 4, 5.
				if (t == 1 || n == 2)
				{
					if (n == 2)
					{
						n = 0;
					}
					lines[lineIndex++] = (short) i;
					t = 0;
				}
				n++;
			}
			else if (text.charAt(i) != '^' && t == 0)
			{
				n = 0;
				t = 1;
				lines[lineIndex++] = (short) i;
			}
			i++;
		}
		// Filling the unused slots with the text length lets getPageText use lines[itemId] as the
		// end of the last page. The buffer needs 40 slots, and the text may give at most 40
		// entries.
		for (int j = lineIndex; j < 40; j++)
		{
			lines[j] = (short) i;
		}
		return lineIndex;
	}

	public final String getPageText(String text)
	{
		// A text shorter than one page is returned whole.
		if (itemId < keyState)
		{
			return text;
		}
		// The end index is capped at itemId, whose slot holds the text length.
		return text.substring(stateBuffer[lastInput],
			stateBuffer[lastInput + keyState < itemId ? lastInput + keyState : itemId]);
	}

	public final void scrollPage(boolean up)
	{
		int oldInput = lastInput;
		if (up)
		{
			// "up" moves to the next page; lastInput only changes by whole pages, so it stays a
			// multiple of keyState.
			if (lastInput + keyState < itemId)
			{
				lastInput += keyState;
			}
		}
		else if (lastInput - keyState >= 0)
		{
			lastInput -= keyState;
		}
		if (oldInput != lastInput)
		{
			textDirty = true;
		}
	}

	public final void drawScrollBar(int startX, int startY, int height)
	{
		int scrollY = startY;
		if (itemId > keyState)
		{
			// total is the page count minus one, and itemId > keyState keeps it at 1 or more. With
			// 10 lines and 4 per page, total is 2 and the 4-pixel thumb moves (height - 4) / 2 per
			// page.
			int total = (itemId + keyState - 1) / keyState - 1;
			scrollY += (lastInput / keyState) * (height - 4) / total;
			// special case for the last page of text
			if (itemId - keyState == lastInput)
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
		// Sets autoSelect when the item under the cursor is locked and returns the string index of
		// its lock message, or -1 when there is none.
		switch (cellData)
		{
		 case 3391808:
			// A cleared bit in achievementMask locks the item; here the mask index is cursor + 8.
			autoSelect	= (Board.maskTable[cursor + 7 + 1] & achievementMask) == 0;
			break;
		 case 13824336:
		 case 13960528:
			// Only cursors 7 and up can be locked, using mask index cursor - 6.
			autoSelect	= (cursor >= 7 && (Board.maskTable[cursor - 7 + 1] & achievementMask) == 0);
			break;
		 case 305140240:
			if (cursor == 1 && (achievementMask & Board.maskTable[8]) == 0)
			{
				autoSelect	= true;
				return 126;
			}
			if (cursor == 2 && (achievementMask & Board.maskTable[9]) == 0)
			{
				autoSelect	= true;
				return 127;
			}
			autoSelect	= false;
			break;
		 case 506532368:
			autoSelect	= (!completed && cursor == 2 && (achievementMask & Board.maskTable[7]) == 0);
			if (autoSelect)
			{
				return 125;
			}
			break;
		 default:
			autoSelect	= false;
			break;
		}
		return -1;
	}
}
