import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class ResourceLoader extends Canvas implements Runnable, PlayerListener {

	public static final int[] palette =
	{
		16777215, 0, 16711680, 2411130, 13480104,
		1817524, 8880573, 29116, 10920881, 3117567,
		10132122, 8124919
	};
	public static final int[] highlightColors = { 16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278, 16762370 };
	public static long tick;
	public static long elapsedMillis;
	public static Graphics mainGraphics;
	public static Image backImage;
	public int initPhase;
	public byte difficulty;
	public int cursorIndex;
	public static SpriteSheet[] fonts = new SpriteSheet[11];
	public static Panel[] panels = new Panel[11];
	public static String statusText;
	public static int[] packOffsets;
	public String[] strings;
	public static final int[] altColors = { 16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238, 16379894, 14480125, 15462138, 14810804, 15070207, 16446969 };
	public static int gameState;
	public static int lastKey;
	public static boolean dirty;
	public static boolean needsRedraw;
	public static boolean menuRequested;
	public static boolean hasSavedGame;
	public static boolean bonusUnlocked;
	public static boolean bonusActive;
	public int boardState;
	public int correctMarks;
	public int attempts;
	public int[] cellCol = new int[9];
	public int[] cellY2 = new int[9];
	public static boolean debugMode;
	public static boolean initialized;
	public byte langMode = -1;
	public static final int[] delayTable = { 120, 240, 480, 180, 420, 600, 300, 600, 900 };
	public static boolean altMenuOpen;
	public static boolean firstFrame;
	public int cellData;
	public int cmdWord;
	public byte cursor;
	public byte curSpeed;
	public byte cellKind;
	public int cellIndex;
	public int cellY;
	public byte curFrame;
	public byte curRepeat;
	public byte curHold;
	public byte curFlip;
	public byte actionType;
	public static boolean hasUrl;
	public static boolean firstRun = true;
	public static int boxX;
	public static int boxY;
	public static int bonusCount;
	public static int boxStyle;
	public static boolean autoSelect;
	public byte keyCode;
	public int instruction;
	public boolean blinkOn;
	public static int level;
	public static int difficulty2;
	public int boardY;
	public static int actionState;
	public static int animFrame;
	public static boolean battleMode;
	public static boolean completed;
	public static int hintIndex;
	public static int inputPhase;
	public static int score;
	public int activeField;
	public static boolean[] flags = { false, false, false, false, false, false, false, false, false };
	public String dialogText;
	public String buttonText;
	public String hintText;
	public static int bannerId = 0;
	public static long lastCheckpoint;
	public boolean autoSaveDue;
	public static int currentTrack;
	public static int flagBits = 0;
	public static boolean holdPending;

	/**
	 * Runs once per frame. A dirty flag raised during one call becomes needsRedraw on the next
	 * call. So a state that sets dirty and switches state gets one full-repaint frame in the new
	 * state before that state does any work.
	 */
	public final void updateState() throws Exception {
		if (dirty) {
			dirty = false;
			needsRedraw = true;
		}
		switch (gameState) {
		case 0:
			currentTrack = -1;
			setState(1);
			break;
		case 1:
			backImage = loadPackImage("/res.dat", 0);
			setState(2);
			initPhase = 0;
			dirty = true;
			break;
		case 2:
			// The first frame only paints the splash. runInitStep runs on later frames, so the
			// image is on screen before the blocking init steps start.
			if (needsRedraw) {
				mainGraphics.setColor(0);
				mainGraphics.fillRect(0, 0, 130, 130);
				// Anchor 3 is Graphics.HCENTER | VCENTER, so (65, 65) centres the image on the
				// 130x130 screen.
				mainGraphics.drawImage(backImage, 65, 65, 3);
			} else {
				runInitStep();
				if (initPhase >= 3) {
					loadGame(0);
					loadGame(1);
					loadProgress();
					initPhase = 3;
					setState(3);
				}
			}
			break;
		case 3:
				// langMode starts at -1 and is set to 0 here, so initialized is true only on the
				// first pass through this state.
				initialized = langMode < 0;
				langMode = 0;
				setState(7);
				loadTextTable("/text.dat", true); // load the text table
			break;
		case 7:
			setState(8);
			dirty = true;
			break;
		case 8:
			if (needsRedraw) {
				mainGraphics.setColor(0xbc4200);
				mainGraphics.fillRect(0, 0, 130, 130);
				fonts[7].drawText(mainGraphics, strings[2], 65, 65, 33);
				drawButtons(mainGraphics, fonts[7], strings[13], strings[12], 0);
			} else if ((flagBits & 0x100000) != 0) {
				altMenuOpen = false;
				setState(9);
			} else if ((flagBits & 0x80810) != 0) {
				altMenuOpen = true;
				setState(9);
			}
			break;
		case 9:
			setState(10);
			break;
		case 10:
			// initPhase still at 3 or below means loading has not finished, so the load screen
			// comes first. Otherwise the game setup in state 12 runs directly.
			if (initPhase <= 3) {
				setState(11);
				initPhase = 3;
				dirty = true;
				cursorIndex = randomBelow(11);
			} else {
				backImage = null;
				lastKey = 17;
				setState(12);
				dirty = true;
				stopTrack();
			}
			break;
		case 11:
			if (needsRedraw) {
				drawProgress(3, true);
			} else {
				runLoadStep();
			}
			break;
		case 12:
			if (needsRedraw) {
				drawProgress(65, false);
			} else {
				resetGame();
				if (backImage == null)
					backImage = loadJarImage("/s.dat");
				if (lastKey == 17 || lastKey == 18) {
					loadAnimSlotPacked(9, 1146617856, "/res.dat", 7);
					loadAnimSlotPacked(7, 1079508992, "/res.dat", 9);
				} else if (lastKey == 32)
					loadAnimSlotPacked(9, 536870912, "/res.dat", 7);
				dirty = true;
				setState(lastKey);
				if (lastKey == 18) {
					startMusic(2);
					holdPending = true;
				}
			}
			break;
		case 13:
			loadTextTable("/text.dat", false);
			setState(17);
			break;
		case 14:
			if (initPhase != 8) {
				initPhase = 3;
			}
			setState(15);
			dirty = true;
			battleMode = (level == 4 || level == 5);
			break;
		case 15:
			if (needsRedraw) {
				drawProgress(3, true);
			} else {
				runStage((cellY + cursor) != 2 && (cellY + cursor) != 110);
			}
			break;
		case 16:
			cursor = -1;
			if (level == 3) {
				holdPending = true;
				setState(20);
			} else {
				holdPending = true;
				setState(38);
			}
			break;
		case 17:
			bonusActive = false;
			completed = false;
			cursor = 0;
			cellIndex = 1;
			// The packed step word holds the first row in bits 24-31, the entry count in bits
			// 20-23, the action code in bits 12-19, the target cursor in bits 8-11 and the menu
			// kind in bits 4-7.
			cellData = stepTable[cellIndex];
			cellKind = (byte) (cellData >> 4 & 0xf);
			curHold = 0;
			if (hasSavedGame) {
				curSpeed = (byte) (cellData >> 20 & 0xf);
				cellY = cellData >> 24 & 0xff;
			} else {
				// Without a saved game, the count drops by one and the rows start one later, so
				// the first entry is hidden.
				curSpeed = (byte) ((byte) (cellData >> 20 & 0xf) - 1);
				cellY = (cellData >> 24 & 0xff) + 1;
			}
			curFlip = cursor;
			setState(18);
			dirty = true;
			firstFrame = true;
			holdPending = true;
			break;
		case 18:
			updateMenu();
			if (firstFrame) {
				firstFrame = false;
				startMusic(2);
			}
			break;
		case 19:
			startMusic(6);
			setState(14);
			break;
		case 20:
			closePack();
			initialized = false;
			bonusActive = true;
			dirty = true;
			setState(21);
			break;
		case 21:
			// delayTable holds seconds and is indexed by level + difficulty2 * 3. For example, 120
			// gives a 120000 ms limit. elapsedMillis is clamped to the limit so the result screen
			// never shows more than the limit.
			if (completed && ((delayTable[level + difficulty2 * 3] * 1000) - elapsedMillis) <= 0L) {
				debugMode = false;
				elapsedMillis = delayTable[level + difficulty2 * 3] * 1000;
				setState(41);
			} else if (((flagBits & 0x80000) != 0 || menuRequested) && flags[5]) {
				setState(26);
				break;
			}
			updateFrame();
			if (flagBits != 0) {
				lastCheckpoint = elapsedMillis;
			} else if ((elapsedMillis - lastCheckpoint) / 1000L > 5L && autoSaveDue) {
				lastCheckpoint = elapsedMillis;
				saveGame(2);
				autoSaveDue = false;
			}
			break;
		case 22:
			if (level == 4) {
				setState(41);
			} else {
				setState(35);
			}
			break;
		case 26:
			cursor = 0;
			cellIndex = 71;
			cellData = stepTable[cellIndex];
			cellY = cellData >> 24 & 0xff;
			curSpeed = (byte) (cellData >> 20 & 0xf);
			cellKind = (byte) (cellData >> 4 & 0xf);
			actionType = 0;
			// Lowering curSpeed hides entries from the pause menu. processInput skips the matching
			// rows from row 73 (row 75 for actionType 2) by adding the same amount to cursor.
			if (level == 3 && keyCode < 81) {
				actionType = 3;
				curSpeed = (byte) ((byte) (cellData >> 20 & 0xf) - 3);
			} else if (level == 3) {
				actionType = 2;
				curSpeed = (byte) ((byte) (cellData >> 20 & 0xf) - 1);
			} else if (level == 4 || level == 5) {
				actionType = 1;
				curSpeed = (byte) ((byte) (cellData >> 20 & 0xf) - 2);
			} else if (completed) {
				actionType = 5;
				curSpeed = (byte) ((byte) (cellData >> 20 & 0xf) - 1);
			}
			setState(27);
			setSoundChannel(0, false);
			dirty = true;
			break;
		case 27:
			handleInput();
			break;
		case 28:
			setSoundChannel(0, inputPhase != 2);
			if (actionState == 16) {
				setSoundChannel(0, false);
			}
			dirty = true;
			setState(21);
			break;
		case 32:
			cursor = curRepeat;
			cellIndex = 51;
			cellData = stepTable[cellIndex];
			cellY = cellData >> 24 & 0xff;
			curSpeed = (byte) (cellData >> 20 & 0xf);
			cellKind = (byte) (cellData >> 4 & 0xf);
			setState(33);
			dirty = true;
			break;
		case 33:
			if (!firstRun) {
				// This is exact equality, so the erase happens only when that single key bit is
				// set and no other.
				if (flagBits == 0x400 || flagBits == 0x1000) {
					System.out.println(new StringBuffer().append("Erasing red text, forced: ").append(boxX).append(", ").append(boxY).append(", ").append(bonusCount).append(", ").append(boxStyle).toString());
					mainGraphics.setColor(0xbc4200);
					mainGraphics.fillRect(boxX, boxY, bonusCount, boxStyle);
					setRedTextArea(true, 0, 0, 0, 0);
				}
			}
			handleOptionInput();
			break;
		case 34:
			setState(32);
			break;
		case 35: {
			int seconds = (int) (elapsedMillis / 1000L);
			if (level == 3) {
				bannerId = 8;
				showMessage(strings[160], 6);
			} else {
				bannerId = 8;
				showMessage(new StringBuffer().append(strings[64]).append(strings[67 + randomBelow(5)]).toString(), 6);
			}
			dialogText = new StringBuffer().append("^^").append(formatTime((long) seconds))
					.append(completed ? "" : new StringBuffer().append("^^^^").append(attempts).toString()).append("^^^^")
					.append(boardState == 0 ? 0 : (correctMarks * 100) / boardState).append('%').toString();
			hintText = new StringBuffer().append(strings[76])
					.append(completed ? "" : new StringBuffer().append(":^^^^").append(strings[81]).toString())
					.append(":^^^^").append(strings[83]).append(":").toString();
			dirty = true;
			setState(36);
			break;
		}
		case 36:
			if (needsRedraw) {
				mainGraphics.setClip(0, 0, 130, 130);
				drawBackground();
			}
			handleTimeout();
			setBox(6, 5, 118, 42, 0);
			drawButtons(mainGraphics, null, null, strings[1], 0);
			if ((flagBits & 0x80810) != 0) {
				setState(37);
			}
			break;
		case 37:
			bannerId = 0;
			setState(47);
			break;
		case 38:
			if (initPhase <= 10) {
				initPhase++;
				drawProgress(3, true);
			} else {
				dirty = true;
				if (level == 4) {
					showMessage(strings[113], 6);
					dialogText = strings[114];
					hintText = null;
				} else if (level == 5) {
					showMessage(strings[162], 6);
					dialogText = strings[114];
					hintText = null;
				} else {

					if (completed) {
						// strings[166] must contain '$' (char 36). It is replaced by the limit in
						// whole minutes, for example 240 s gives 4. Without it, substring(0, -1)
						// throws.
						int indexOf = strings[166].indexOf(36);
						showMessage(new StringBuffer().append(strings[166].substring(0, indexOf)).append(
								delayTable[level + difficulty2 * 3] / 60).append(strings[166].substring(indexOf + 1))
								.toString(), 6);
					} else {
						showMessage(strings[74], 6);
					}
					dialogText = new StringBuffer().append("^^").append(Board.boardWidth).append(" X ").append(Board.boardHeight).append(
							"^^^^").append(strings[level + 34]).append("^^^^").append(
							completed ? (delayTable[level + difficulty2 * 3] / 60) : score).append(
							completed ? ":00" : "").toString();
					hintText = new StringBuffer().append(strings[73]).append(":^^^^").append(strings[75]).append(":^^^^")
							.append(strings[completed ? 76 : 52]).append(":").toString();
				}
				setState(39);
			}
			break;
		case 39:
			if (needsRedraw) {
				mainGraphics.setClip(0, 0, 130, 130);
				drawBackground();
			}
			handleTimeout();
			drawHeaderBars();
			setBox(6, 5, 118, 42, 2);
			drawButtons(mainGraphics, null, null, strings[1], 0);
			if ((flagBits & 0x80810) != 0) {
				setState(40);
			}
			break;
		case 40:
			setState(battleMode ? 44 : 20);
			break;
		case 41:
			if (completed && !debugMode) {
				showMessage(strings[165], 6);
				startMusic(1);
			} else {
				showMessage(strings[level == 4 ? 121 : 72], 6);
			}
			dialogText = null;
			hintText = null;
			dirty = true;
			setState(42);
			break;
		case 42:
			if (needsRedraw) {
				mainGraphics.setClip(0, 0, 130, 130);
				drawBackground();
			}
			handleTimeout();
			setBox(6, 5, 118, 42, 4);
			drawButtons(mainGraphics, fonts[7], strings[13], strings[12], 0);
			if ((flagBits & 0x80810) != 0) {
				stopTrack();
				cellY = -1;
				cursor = 0;
				setState(14);
			} else if ((flagBits & 0x100000) != 0) {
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
			hintText = null;
			Board.boardHeight = 8;
			Board.boardWidth = 8;
			activeField = 0;
			setState(45);
			dirty = true;
			break;
		case 45:
			if ((flagBits & 0x80810) != 0) {
				initPhase = 3;
				dirty = true;
				setState(46);
			} else if ((flagBits & 0x101) != 0) {
				if (activeField == 0) {
					// Cycles the size upward through 6..10: 10 wraps to 6 + 5 % 5 = 6.
					Board.boardWidth = 6 + (Board.boardWidth - 6 + 1) % 5;
				} else {
					Board.boardHeight = 6 + (Board.boardHeight - 6 + 1) % 5;
				}
			} else if ((flagBits & 0x4002) != 0) {
				if (activeField == 0) {
					// Cycles the size downward through 6..10: 6 becomes 6 + 4 % 5 = 10, and 8
					// becomes 7.
					Board.boardWidth = 6 + (Board.boardWidth - 2) % 5;
				} else {
					Board.boardHeight = 6 + (Board.boardHeight - 2) % 5;
				}
			} else if ((flagBits & 0x404) != 0) {
				activeField = 0;
			} else if ((flagBits & 0x1008) != 0) {
				activeField = 1;
			}
			if (needsRedraw) {
				drawBackground();
			}
			setBox(6, 5, 118, 42, 2);
			// Alternates 0 and 1 every 3 ticks, nudging the arrows one pixel.
			int frame = (int) ((tick / 3L) % 2L);
			mainGraphics.setColor(0xfe7b21);
			fillRectAt(mainGraphics, 23, 72, 58, 26);
			fonts[7].drawText(mainGraphics, String.valueOf(Board.boardWidth), 30, 85, 17);
			fonts[7].drawText(mainGraphics, "X", 50, 85, 17);
			fonts[7].drawText(mainGraphics, String.valueOf(Board.boardHeight), 70, 85, 17);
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
			if (buttonText == null) {
				setState(49);
			} else {
				dialogText = buttonText;
				startMusic(0);
				setState(48);
			}
			break;
		case 48:
			mainGraphics.setClip(0, 0, 130, 130);
			drawBackground();
			if (completed) {
				drawBanner(39, 60, 0xfe7b21);
				fonts[7].drawWrappedText(mainGraphics, dialogText, 65, 56, 3);
			} else {
				drawBanner(33, 60, 0xfe7b21);
				fonts[7].drawWrappedText(mainGraphics, dialogText, 65, 63, 3);
			}
			drawStarfield(mainGraphics);
			drawMenuHeader();
			drawButtons(mainGraphics, null, null, strings[1], 0);
			if (completed) {
				mainGraphics.setColor(0xfe7b21);
				fillRectAt(mainGraphics, 46, 72, 50, 27);
				panels[3].render(0, 0, 0, true);
			}
			if ((flagBits & 0x80810) != 0) {
				setState(49);
			}
			break;
		case 49:
			debugMode = true;
			setState(level == 3 ? 10 : 41);
			break;
		default:
			setState(-1);
			break;
		}
		// These flags last exactly one call, whichever state ran.
		needsRedraw = false;
		menuRequested = false;
	}

	public final void drawButtons(Graphics graphics, SpriteSheet sheet, String leftText, String rightText, int style) {
		int shift = 0;
		int y;
		// Style 0 anchors the labels at the bottom row (y 129). Other styles anchor them 10 pixels
		// higher.
		if (style == 0) {
			y = 129;
		} else {
			y = 119;
		}
		if (leftText != null) {
			// With no sheet, a label equal to strings[0] or strings[1] is drawn as an icon frame.
			// Any other label needs a non-null sheet.
			if (leftText.equals(strings[0]) && sheet == null) {
				fonts[0].drawFrame(graphics, 51, 1, y);
			} else {
				// Only an exact match of this label is drawn one pixel lower.
				if (leftText.compareTo("ZP\u00a3T") == 0)
					shift = 1;
				sheet.drawText(graphics, leftText, 1, y + shift, 36);
				// shift is cleared so the right label's own check starts from zero.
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

	public final void drawProgress(int messageKey, boolean showBar) {
		if (needsRedraw) {
			mainGraphics.setClip(0, 0, 130, 130);
			mainGraphics.setColor(0xbc4200);
			mainGraphics.fillRect(0, 0, 130, 130);
			fonts[7].selectColor(0);
			fonts[7].drawText(mainGraphics, strings[messageKey], 65, 110, 17);
			if (showBar) {
				fonts[7].drawText(mainGraphics, strings[25], 65, 15, 17);
				fonts[7].drawWrappedText(mainGraphics, strings[14 + cursorIndex], 65, 60, 3);
			}
		}
		if (showBar) {
			int startPhase = (level == 4 || level == 5 || level == 6) && bonusActive ? 8 : 3;
			// This scales initPhase from startPhase..11 onto 0..9 segments. For example,
			// startPhase 3 and initPhase 7 give 4 * 9 / 8 = 4. highlightColors has 9 entries, so
			// filled must not exceed 9, which means initPhase must not exceed 11.
			int filled = (initPhase - startPhase) * 9 / (11 - startPhase);
			if (needsRedraw && showBar && filled == 9) {
				// On each full-bar repaint, the tip text advances through the 11 strings from
				// index 14 to 24.
				cursorIndex = (cursorIndex + 1) % 11;
			}
			for (int step = filled - 1; step >= 0; step--) {
				mainGraphics.setColor(highlightColors[step]);
				// There are nine 14-pixel segments starting at x 2, covering x 2 to 128.
				mainGraphics.fillRect(2 + 14 * step, 120, 14, 10);
				mainGraphics.fillTriangle(2 + 14 * (step + 1), 120, 2 + 14 * (step + 1), 130, 2 + 14 * (step + 1) + 0, 130);
				fonts[7].drawText(mainGraphics, new StringBuffer().append("").append(step + 1).toString(),
						(step == 0 ? 8 : 6) + 14 * step, 122, 20);
			}
		}
	}

	public final void processInput() {
		// While actionType is 7 or 9 and above, menu input is ignored.
		if (actionType == 7 || actionType >= 9) {
			return;
		}
		if (menuRequested && (cellIndex == 71 || cellIndex == 80 || cellIndex == 53)) {
			cursor = 0;
		}
		int actionCode = 0;
		curFrame = 0;
		if ((flagBits & 0x100000) != 0) {
			curFrame = 1;
			actionCode = cellData >> 12 & 0xff;
			// While completed, action 17 is redirected to 33.
			if (actionCode == 17 && completed) {
				actionCode = 33;
			}
			if (actionCode > 0) {
				cursor = (byte) (cellData >> 8 & 0xf);
			} else if (cellIndex == 71) {
				if (level == 3) {
					showMessage(strings[instruction >> 24 & 0xff], 4);
				}
				setState(28);
				return;
			} else if (cellIndex == 14) {
				cursor = (byte) level;
				setMenuState(21 + difficulty2 * 4);
				return;
			} else if (cellIndex == 53) {
				setState(34);
				return;
			} else if (cellIndex == 57) {
				setState(32);
				return;
			}
		} else if (curHold == 0 && (flagBits & 0x80810) != 0 && cellData != 0x400f20 && cellKind != 5) {
			curFrame = 2;
			if (cellY > 0) {
				if (cellIndex == 71) {
					if (actionType == 3 && (cellY + cursor) >= 73) {
						cursor += 3;
					} else if (actionType == 1 && (cellY + cursor) >= 73) {
						cursor += 2;
					} else if (actionType == 2 && (cellY + cursor) >= 75) {
						cursor++;
					} else if (actionType == 5 && (cellY + cursor) >= 73) {
						cursor++;
					}
				} else if (cellIndex == 80 && actionType == 4 && (cellY + cursor) >= 83) {
					cursor++;
				}
				int checkedIndex = -1;
				if (autoSelect) {
					checkedIndex = checkLockedItem();
				}
				if (checkedIndex >= 0) {
					cmdWord = stepTable[checkedIndex];
				} else {
					cmdWord = stepTable[cellY + cursor];
				}
				actionCode = cmdWord >> 16 & 0xff;
				// A row without an action code still refreshes the lock check, but it never calls
				// setMenuState.
				if (actionCode <= 0) {
					checkLockedItem();
					return;
				}
				cursor = (byte) (cmdWord >> 12 & 0xf);
			}
		}
		if (actionCode > 0) {
			setMenuState(actionCode);
		} else if (cellKind == 0) {
			if ((flagBits & 0x101) != 0) {
				// Adding curSpeed before the modulo keeps the result non-negative when moving back
				// from 0. For example, cursor 0 with 4 entries gives 3. curSpeed must be above 0.
				cursor = (byte) ((cursor + curSpeed - 1) % curSpeed);
				needsRedraw = true;
			} else if ((flagBits & 0x4002) != 0) {
				cursor = (byte) ((cursor + 1) % curSpeed);
				needsRedraw = true;
			}
		} else if (cellKind == 1) {
			if ((flagBits & 0x101) != 0 && curHold == 0) {
				// curHold starts at ±8 and is halved each call: 8, 4, 2, 1, 0, or -8, -4, -2, -1,
				// 0 since Java truncates toward zero. The menu stays dirty until it reaches 0.
				curHold = -8;
				cursor = (byte) ((cursor + curSpeed - 1) % curSpeed);
				needsRedraw = true;
			} else if ((flagBits & 0x4002) != 0 && curHold == 0) {
				curHold = 8;
				cursor = (byte) ((cursor + 1) % curSpeed);
				needsRedraw = true;
			}
			curFlip = cursor;
			// Only on the first animation frame, while |curHold| is above 4, the previous entry is
			// still shown.
			if (curHold > 4) {
				curFlip = (byte) (cursor - 1);
			}
			if (curHold < -4) {
				curFlip = (byte) (cursor + 1);
			}
			curHold /= 2;
			if (curHold != 0) {
				dirty = true;
			}
		} else if (cellKind == 4 || cellKind == 5) {
			// Single-entry lists ignore left and right, so selection is not reset for them.
			if ((flagBits & 0x404) != 0 && curSpeed > 1) {
				cursor = (byte) ((cursor + curSpeed - 1) % curSpeed);
				needsRedraw = true;
				actionType = 8;
				holdPending = true;
			} else if ((flagBits & 0x1008) != 0 && curSpeed > 1) {
				cursor = (byte) ((cursor + 1) % curSpeed);
				needsRedraw = true;
				actionType = 8;
				holdPending = true;
			} else if (curHold == 0 && (flagBits & 0x80810) != 0 && cellKind == 5 && !autoSelect) {
				actionType = 9;
				needsRedraw = true;
			}
		} else if (cellKind == 2) {
			if ((flagBits & 0x404) != 0) {
				cursor = (byte) ((cursor + curSpeed - 1) % curSpeed);
				curRepeat = cursor;
				actionType = 8;
				holdPending = true;
				needsRedraw = true;
			} else if ((flagBits & 0x1008) != 0) {
				cursor = (byte) ((cursor + 1) % curSpeed);
				curRepeat = cursor;
				actionType = 8;
				holdPending = true;
				needsRedraw = true;
			} else if ((flagBits & 0x80000) != 0 || menuRequested) {
				curRepeat = cursor;
				cursor = 0;
				cellIndex = 53;
				cellData = stepTable[cellIndex];
				cellY = cellData >> 24 & 0xff;
				curSpeed = (byte) (cellData >> 20 & 0xf);
				cellKind = (byte) (cellData >> 4 & 0xf);
				needsRedraw = true;
			} else if ((flagBits & 0x100800) != 0 && hasUrl) {
				curRepeat = cursor;
				cursor = 0;
				setMenuState(57);
			}
		}
		checkLockedItem();
		curFrame = 0;
	}
}
