import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class ResourceLoader extends Canvas implements Runnable, PlayerListener {
	public static final int[] BG_COLORS = { 16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116,
			10920881, 3117567, 10132122, 8124919 };
	public static final int[] GRADIENT_COLORS = { 16732449, 16733983, 16736797, 16736537, 16743702, 16749583,
			16753419, 16758278, 16762370 };
	public static long frameTick;
	public static Graphics graphics;
	public static Image backgroundImage;
	public static GameData gameData = new GameData();
	public static Image screenImage;
	public byte language;
	public static BitmapFont[] fonts = new BitmapFont[11];
	public static AnimSprite[] sprites = new AnimSprite[11];
	public static int counter;
	public String[] texts;
	public static final int[] FONT_COLORS = { 16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238,
			16379894, 14480125, 15462138, 14810804, 15070207, 16446969 };
	public int optionLevel;
	public int backgroundIndex;
	public static int state;
	public static int nextState;
	public static boolean needsRepaint;
	public static boolean fullRedraw;
	public static boolean stateFlag;
	public static boolean hasSavedGame;
	public static boolean extraUnlocked;
	/**
	 * Stats arrays have one slot for each of the nine selections shown by drawStats.
	 */
	public int[] statsWon = new int[9];
	public int[] statsPlayed = new int[9];
	public int[] statsBestTime = new int[9];
	public int[] statsMaxTime = new int[9];
	public int[] statsPlayTime = new int[9];
	public int[] statsStreak = new int[9];
	public int[] statsPercent = new int[9];
	public int[] topScores = new int[9];
	public byte loadedLanguage = -1;
	public static final int[] TIME_LIMITS = { 120, 240, 480, 180, 420, 600, 300, 600, 900 };
	public static boolean soundOn;
	public static boolean seenNewItem;
	// Packed menu entry: first item (bits 24-31), item count (20-23), parent menu (12-19),
	// parent selection (8-11), menu type (4-7), title flag (0-3)
	public int menuData;
	public int menuParam;
	public byte selection;
	public byte itemCount;
	public byte menuType;
	public int menuId;
	public int firstItem;
	public byte keyAction;
	public byte subState;
	public byte scrollOffset;
	public byte highlight;
	public byte menuMode;
	// Page-based text scrolling: total lines, first shown line, lines per page
	public int textTotal;
	public int textIndex = 0;
	public int textPage;
	public boolean textDirty;
	public static boolean pointerMode;
	public byte levelIndex;
	public int levelValue;
	public int waitCounter;
	public int scrollDirection = 1;
	public int scrollX;
	public static int gameMode;
	public static int modeVariant;
	public static boolean settingOn = true;
	public static boolean fromGame;
	public static boolean cheatOn;
	public static boolean autoOn = true;
	public boolean controlsPrimary = true;
	public boolean controlsSecondary = true;
	public static int keysPressed = 0;

	public final void setMenu(int newMenu) {
		int previousMenu = this.menuId;
		this.menuId = newMenu;
		menuData = menuTable[this.menuId];
		firstItem = menuData >> 24 & 0xff;
		itemCount = (byte) (menuData >> 20 & 0xf);
		menuType = (byte) (menuData >> 4 & 0xf);
		scrollOffset = 0;
		highlight = selection;
		fullRedraw = true;
		switch (newMenu) {
		case 1:
			if (previousMenu == 65) {
				leaveGame();
				scrollDirection = 1;
			}
			if (!hasSavedGame) {
				// With no saved game the first entry is hidden by starting one item later and
				// counting one fewer. Selection is then pulled back so it still lands on the same
				// entry.
				itemCount = (byte) ((byte) (menuData >> 20 & 0xf) - 1);
				firstItem = (menuData >> 24 & 0xff) + 1;
				selection--;
				highlight = selection;
			}
			fromGame = false;
			return;
		case 21:
			modeVariant = 0;
			return;
		case 25:
			modeVariant = 1;
			return;
		case 29:
			modeVariant = 2;
			return;
		case 33:
			fromGame = true;
			return;
		case 34:
			if (previousMenu == 45 && keyAction == 1) {
				loadResource(5 | (1 + language & 0xf) << 4, 1628487680, "/fntp.dat", 0);
			}
			// falls through
		case 47:
			if (previousMenu == 45 || previousMenu == 46 || previousMenu == 50) {
				backgroundImage = null;
				nextState = 18;
				setState(12);
				needsRepaint = true;
				return;
			}
			break;
		case 42:
		case 88:
			selection = (byte) (settingOn ? 0 : 1);
			menuMode = 6;
			return;
		case 43:
		case 89:
			selection = (byte) (cheatOn ? 0 : 1);
			menuMode = 6;
			return;
		case 44:
			selection = (byte) (autoOn ? 0 : 1);
			menuMode = 6;
			return;
		case 45:
		case 90:
			selection = language;
			menuMode = 6;
			return;
		case 46:
		case 91:
			// Two flags are packed into one selection of 0 to 3, with primary in the high digit.
			// Primary off and secondary on gives 2. Lines 361-362 unpack it with / 2 and % 2, so
			// both must change together.
			selection = (byte) ((controlsPrimary ? 0 : 1) * 2 + (controlsSecondary ? 0 : 1));
			menuMode = 6;
			return;
		case 50:
		case 92:
			// optionLevel is stored one-based and the list is zero-based. A stored 0 clamps to the
			// first entry, and line 368 writes selection + 1 back.
			selection = (byte) Math.max(0, optionLevel - 1);
			menuMode = 6;
			return;
		case 64:
			menuMode = 6;
			return;
		case 65:
			waitCounter = 0;
			break;
		case 71:
			menuMode = 0;
			if (gameMode == 3 && levelIndex < 81) {
				menuMode = 3;
				// Entries are trimmed from the end of the list. Lines 182-196 move the selection
				// up by the trimmed count when it points at or past the first removed item, so it
				// never lands on a hidden entry.
				itemCount = (byte) ((byte) (menuData >> 20 & 0xf) - 3);
			} else if (gameMode == 3) {
				menuMode = 2;
				itemCount = (byte) ((byte) (menuData >> 20 & 0xf) - 1);
			} else if (gameMode != 4 && gameMode != 5) {
				if (fromGame) {
					menuMode = 5;
					itemCount = (byte) ((byte) (menuData >> 20 & 0xf) - 1);
				}
			} else {
				menuMode = 1;
				itemCount = (byte) ((byte) (menuData >> 20 & 0xf) - 2);
			}
			if (menuMode == 3 && firstItem + selection >= 73) {
				selection -= 3;
				return;
			}
			if (menuMode == 1 && firstItem + selection >= 73) {
				selection -= 2;
				return;
			}
			if (menuMode == 2 && firstItem + selection >= 75) {
				selection--;
				return;
			}
			if (menuMode == 5 && firstItem + selection >= 73) {
				selection--;
				return;
			}
			break;
		case 80:
			if (previousMenu == 90 && keyAction == 1) {
				loadResource(5 | (1 + language & 0xf) << 4, 1628487680, "/fntp.dat", 0);
			} else if (previousMenu == 92 && keyAction == 1) {
				backgroundImage = loadBackground(backgroundIndex);
			}
			menuMode = 0;
			if (gameMode != 0 || fromGame) {
				menuMode = 4;
				itemCount = (byte) ((byte) (menuData >> 20 & 0xf) - 1);
			}
			if (menuMode == 4 && firstItem + selection >= 83) {
				selection--;
				return;
			}
			break;
		case 109:
			if (!extraUnlocked) {
				itemCount = (byte) ((byte) (menuData >> 20 & 0xf) - 1);
				firstItem = (menuData >> 24 & 0xff) + 1;
				return;
			}
			break;
		default:
			break;
		}
	}

	public final void updateMenu() {
		byte previousType = this.menuType;
		processKeys();
		if (keyAction == 2) {
			switch (firstItem + selection) {
			case 2:
				gameMode = 0;
				setState(19);
				break;
			case 5:
				gameMode = 4;
				setState(19);
				break;
			case 9:
				playTrack(6);
				if (!seenNewItem) {
					seenNewItem = true;
					saveSettings(0);
				}
				subState = 0;
				menuMode = 6;
				nextState = 32;
				setState(12);
				needsRepaint = true;
				break;
			case 12:
				gameMode = 3;
				modeVariant = 0;
				levelIndex = 1;
				levelValue = levelData[levelIndex];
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
				// Items 22 to 32 pack mode and variant as (item - 21) % 4 - 1 and (item - 21) / 4.
				// For example, item 27 gives gameMode 1 and modeVariant 1, and item 32 gives
				// gameMode 2 and modeVariant 2. Items 25 and 29 are left out because they would
				// give gameMode -1.
				gameMode = ((item = firstItem + selection) - 21) % 4 - 1;
				modeVariant = (item - 21) / 4;
				// With a saved game, starting from the menu goes through menu 14 first instead of
				// starting at once.
				if (hasSavedGame && !fromGame) {
					selection = 0;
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
					stopSound();
				}
				fullRedraw = true;
				saveSettings(0);
				break;
			case 48:
				optionLevel = 0;
				saveSettings(0);
				// This returns to the parent inline rather than calling setMenu, so the per-menu
				// setup in setMenu is skipped. The parent's selection comes from bits 8-11 and the
				// parent menu from bits 12-19.
				selection = (byte) (menuData >> 8 & 0xf);
				menuId = menuData >> 12 & 0xff;
				menuData = menuTable[menuId];
				firstItem = menuData >> 24 & 0xff;
				itemCount = (byte) (menuData >> 20 & 0xf);
				this.menuType = (byte) (menuData >> 4 & 0xf);
				scrollOffset = 0;
				highlight = selection;
				needsRepaint = true;
				break;
			case 68:
				setState(-1);
				break;
			case 110:
				if (extraUnlocked) {
					gameMode = 5;
					setState(19);
				}
				break;
			case 111:
				if (extraUnlocked) {
					selection = 0;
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
		if (this.menuType == 1) {
			drawMainMenu();
		} else if (this.menuType != 3 && this.menuType != 6) {
			if (this.menuType == 4) {
				drawStats(menuData == 3391808);
			} else if (this.menuType == 7) {
				drawInfoScreen();
			} else if (this.menuType == 5) {
				if (menuParam == 690618368) {
					drawChooseControls(99, 102, 103);
				} else if (menuParam == -886374400) {
					drawChooseControls(203, 201, 204);
				} else if (menuParam == -701759488) {
					drawChooseControls(214, 201, 211);
				} else {
					drawOptions();
				}
				// menuMode 9 applies the chosen value and saves exactly once. Each later frame
				// counts up, and after 40 it returns to the parent menu, so the confirmation shows
				// for 31 updates (9 through 39).
				if (menuMode >= 9) {
					if (menuMode == 9) {
						switch (menuData) {
						case 2236496:
							settingOn = selection == 0;
							break;
						case 2236752:
							cheatOn = selection == 0;
							break;
						case 2237008:
							autoOn = selection == 0;
							break;
						case 4334672:
							controlsPrimary = selection / 2 == 0;
							controlsSecondary = selection % 2 == 0;
							break;
						case 6431568:
							language = selection;
							break;
						case 13824336:
							optionLevel = selection + 1;
							break;
						default:
							break;
						}
						saveSettings(0);
					}
					menuMode++;
					if (menuMode > 39) {
						menuMode = 0;
						selection = (byte) (menuData >> 8 & 0xf);
						setMenu(menuData >> 12 & 0xff);
						needsRepaint = true;
					}
				}
			}
		} else {
			drawInGameConfirm(true);
		}
		// The music only changes when the menu type changes. Returning to type 1 from type 3 or 6,
		// or while in state 12, does not restart track 2.
		if (previousType != this.menuType) {
			if (this.menuType == 1 && previousType != 3 && previousType != 6 && state != 12) {
				playTrack(2);
				return;
			}
			if (this.menuType != 3 && this.menuType != 6 && keyAction == 2 || this.menuType == 4
					|| this.menuType == 7 || this.menuType == 5) {
				playTrack(6);
			}
		}
	}

	public final void drawMainMenu() {
		if (backgroundImage == null) {
			return;
		}
		try {
			if (fullRedraw) {
				sprites[0].setAnimation(4);
				sprites[0].setPosition(65, 97);
				sprites[0].visible = true;
				graphics.setClip(0, 0, 130, 130);
				graphics.drawImage(backgroundImage, 0, 0, 20);
				if ((byte) (menuData & 0xf) > 0) {
					fonts[7].drawString(graphics, texts[menuTable[menuId - 1]], 65, 10, 3);
				}
				if ((menuData >> 12 & 0xff) > 0) {
					drawSoftKeys(graphics, null, texts[0], texts[1], 0);
				} else {
					drawSoftKeys(graphics, null, null, texts[1], 0);
				}
				sprites[0].update(0, 0, 0, true);
			} else {
				// On partial redraws only two 5x5 patches of background are restored before sprite
				// 0 is drawn again.
				graphics.setClip(63, 77, 5, 5);
				graphics.drawImage(backgroundImage, 0, 0, 20);
				graphics.setClip(63, 112, 5, 5);
				graphics.drawImage(backgroundImage, 0, 0, 20);
				graphics.setClip(0, 0, 130, 130);
				sprites[0].update(0, 0, 0, true);
			}
			// Adding itemCount before % keeps the index non-negative for selections down to
			// -itemCount, so the list wraps at both ends.
			int selectedText = menuTable[firstItem + (selection + itemCount) % itemCount] >> 24 & 0xff;
			if (fullRedraw || scrollOffset != 0 || selectedText == 85) {
				graphics.setClip(0, 82, 130, 30);
				if (!fullRedraw) {
					graphics.drawImage(backgroundImage, 0, 0, 20);
				}
				int from;
				int to;
				// While the list is sliding, one extra row above and below is drawn so rows can
				// enter the 30-pixel clip.
				if (scrollOffset == 0) {
					from = -1;
					to = 2;
				} else {
					from = -2;
					to = 3;
				}
				for (int row = from; row < to; row++) {
					int textId = menuTable[firstItem + (selection + itemCount + row) % itemCount] >> 24 & 0xff;
					int fontIndex;
					if (row == highlight - selection) {
						fontIndex = 7;
						fonts[7].setColor(0);
					} else {
						fontIndex = 9;
						fonts[9].setColor(4);
					}
					if (textId == 85) {
						fonts[fontIndex].setColor(11);
					}
					int offset = 0;
					String label = texts[textId];
					if (textId == 47) {
						String prefix;
						// Loaded language 2 puts a space before the colon.
						if (loadedLanguage == 2) {
							prefix = new StringBuffer().append(label).append(" : ").toString();
						} else {
							prefix = new StringBuffer().append(label).append(": ").toString();
						}
						label = new StringBuffer().append(prefix).append(texts[soundOn ? 201 : 202]).toString();
					}
					// Rows sit 10 pixels apart around y = 97. With no scroll the three rows land
					// at 87, 97 and 107, inside the clip from 82 to 112.
					int rowY = scrollOffset + 97 + 10 * row;
					if (pointerMode && row == highlight - selection && Math.abs(scrollOffset) <= 2) {
						int iconX = 65 + fonts[fontIndex].stringWidth(label) / 2 + 4;
						fonts[0].drawIcon(graphics, 50, iconX, rowY - 6);
					}
					graphics.setClip(0, 82, 130, 30);
					if (textId == 85 && !seenNewItem) {
						if (row == highlight - selection) {
							int halfWidth = fonts[fontIndex].stringWidth(label) / 2;
							int shift = 0;
							// Visible for 5 of every 10 ticks, so the icon blinks.
							if (frameTick % 10L < 5L) {
								fonts[0].drawIcon(graphics, 55, 31 + halfWidth >= 65 ? 103 : 65 + halfWidth + 4,
										rowY - 4);
							}
							// Labels too wide for the box scroll back and forth
							if (31 + halfWidth >= 65) {
								scrollX += scrollDirection * 2;
								if (scrollDirection == 1 && scrollX - halfWidth >= 35
										|| scrollDirection == -1 && scrollX + halfWidth <= 95) {
									scrollDirection *= -1;
								}
								graphics.setClip(31, 82, 68, 30);
							} else {
								scrollX = 65;
							}
						} else {
							scrollX = 65;
						}
						fonts[fontIndex].drawString(graphics, label, scrollX, rowY, 3);
					} else {
						fonts[fontIndex].drawString(graphics, label, 65, rowY, 3);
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

	public final void drawInGameConfirm(boolean drawBackground) {
		try {
			if (fullRedraw) {
				graphics.setClip(0, 0, 130, 130);
				if (drawBackground) {
					graphics.drawImage(backgroundImage, 0, 0, 20);
				}
				graphics.setColor(0);
				// Black lines on every second row darken the screen behind the panel.
				for (int y = 0; y <= 130; y += 2) {
					graphics.drawLine(0, y, 130, y);
				}
				graphics.setColor(16677665);
				graphics.fillRect(0, 46, 130, 74);
				graphics.setColor(16777215);
				graphics.drawRect(-1, 46, 132, 74);
				if ((byte) (this.menuData & 0xf) > 0) {
					fonts[7].drawText(graphics, texts[menuTable[menuId - 1]], 65, 54, 17);
				}
				if (menuType == 6) {
					drawSoftKeys(graphics, fonts[7], null, texts[1], 1);
				} else {
					drawSoftKeys(graphics, fonts[7], texts[13], texts[12], 1);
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

	public final void drawStats(boolean showTopScores) {
		int index = 0;
		if (menuMode != 6 && menuMode != 7) {
			try {
				if ((keysPressed & 0x101) != 0) {
					scrollText(false);
				} else if ((keysPressed & 0x4002) != 0) {
					scrollText(true);
				}
				String labels = new String();
				String values = new String();
				String title = texts[60];
				if (fullRedraw || textDirty) {
					if (showTopScores) {
						// Each selection owns three consecutive topScores entries. For example,
						// selection 1 shows "8X8" labels with topScores[3] to topScores[5].
						for (int i = 0; i < 3; i++) {
							labels = new StringBuffer().append(labels).append(selection * 2 + 6).append("X")
									.append(selection * 2 + 6).append("  ").append(texts[34 + i]).append("^^")
									.toString();
							values = new StringBuffer().append(values).append(topScores[selection * 3 + i])
									.append("^^").toString();
						}
						title = texts[176];
					} else {
						String separator = "^^^^";
						for (int i = 0; i < 7; i++) {
							String entry = new StringBuffer().append(labels).append(texts[77 + i]).toString();
							labels = new StringBuffer().append(entry).append(separator).toString();
						}
						// The longest time is raised to at least the total play time before it is
						// shown, which changes the stored stats.
						if (statsMaxTime[selection] < statsPlayTime[selection]) {
							statsMaxTime[selection] = statsPlayTime[selection];
						}
						String withMaxTime = new StringBuffer().append(values)
								.append(formatTime((long) statsMaxTime[selection])).append(separator).toString();
						String withWins = new StringBuffer().append(withMaxTime).append(statsWon[selection])
								.append(separator).toString();
						String withPlayed = new StringBuffer().append(withWins).append(statsPlayed[selection])
								.append(separator).toString();
						String withAverage = new StringBuffer().append(withPlayed)
								.append(formatTime(statsPlayed[selection] > 0
										? statsPlayTime[selection] / statsPlayed[selection]
										: 0L))
								.append(separator).toString();
						String withStreak = new StringBuffer().append(withAverage).append(statsStreak[selection])
								.append(separator).toString();
						String withBest = new StringBuffer().append(withStreak)
								.append(statsBestTime[selection] == 0 ? texts[84]
										: formatTime((long) statsBestTime[selection]))
								.append(separator).toString();
						values = new StringBuffer().append(withBest).append(statsPercent[selection]).append("%^^")
								.toString();
					}
				}
				if (fullRedraw) {
					sprites[0].setAnimation(5);
					sprites[0].setPosition(65, 25);
					sprites[0].visible = true;
					graphics.setClip(0, 0, 130, 130);
					graphics.setColor(12337664);
					graphics.fillRect(0, 0, 130, 130);
					graphics.setColor(16763411);
					graphics.drawLine(0, 14, 130, 14);
					fonts[7].drawText(graphics, title, 65, 7, 3);
					if (showTopScores) {
						fonts[7].drawString(graphics, texts[170 + selection], 65, 25, 17);
						if (!pointerMode) {
							sprites[3].setAnimation(selection);
							sprites[3].setPosition(65, 40);
							sprites[3].visible = true;
							fonts[7].drawText(graphics,
									new StringBuffer().append(texts[174]).append(": ").append(texts[167 + selection])
											.toString(),
									65, 67, 17);
						} else {
							fonts[7].drawText(graphics, texts[178], 65, 38, 17);
						}
					} else {
						// Selection 0 to 8 is split into two indexes. For example, 5 gives
						// texts[38] and texts[36].
						fonts[7].drawText(graphics, texts[37 + selection / 3], 65, 20, 3);
						fonts[7].drawText(graphics, texts[34 + selection % 3], 65, 30, 3);
					}
					prepareText(labels, 12);
				}
				if (textDirty) {
					graphics.setColor(12337664);
					int extra = 0;
					if (showTopScores) {
						extra = 8;
					}
					graphics.fillRect(0, showTopScores ? 79 + extra : 37, 130, showTopScores ? 37 : 80);
					if (!showTopScores) {
						fonts[7].setSpacing(1);
					}
					fonts[7].drawText(graphics, formatText(labels), 4, showTopScores ? 92 : 40, 20);
					if (!showTopScores) {
						fonts[7].setSpacing(0);
					}
					short[] lineStarts = new short[40];
					splitLines(values, lineStarts);
					fonts[7].drawText(graphics,
							textTotal < textPage ? values
									: values.substring(lineStarts[textIndex],
											lineStarts[textIndex + textPage >= textTotal ? textTotal
													: textIndex + textPage]),
							124, showTopScores ? 92 : 50, 24);
					drawScrollBar(127, 40, 72);
					textDirty = false;
				}
				if (!pointerMode && showTopScores) {
					graphics.setColor(12337664);
					graphics.fillRect(50, 36, 34, 26);
					sprites[3].update(0, 0, 0, true);
				}
				graphics.setColor(12337664);
				graphics.fillRect(11, 25, 7, 7);
				graphics.fillRect(112, 25, 7, 7);
				sprites[0].update(0, 0, 0, true);
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("\n!!!ERROR!!! cGame_Menu::drawStats::").append(e)
						.toString());
				e.printStackTrace();
			}
			drawSoftKeys(graphics, null, texts[0], null, 0);
			return;
		}
		// In menuMode 6 and 7 only a full-screen message is drawn. Each pass counts up, so the
		// stats are drawn from mode 8 on.
		graphics.setClip(0, 0, 130, 130);
		graphics.setColor(12337664);
		fillBackground(graphics, 0, 0, 130, 130);
		fonts[7].drawString(graphics, texts[65], 65, 110, 17);
		menuMode++;
		needsRepaint = true;
	}

	public final void drawChooseControls(int titleId, int subtitleId, int textId) {
		try {
			if ((keysPressed & 0x101) != 0) {
				scrollText(false);
			} else if ((keysPressed & 0x4002) != 0) {
				scrollText(true);
			}
			if (fullRedraw) {
				graphics.setClip(0, 0, 130, 130);
				graphics.setColor(12337664);
				graphics.fillRect(0, 0, 130, 130);
				graphics.setColor(16763411);
				graphics.drawLine(0, 20, 130, 20);
				fonts[7].drawText(graphics, texts[titleId], 65, 10, 3);
				// Subtitle 201 selects texts[201 + selection] with a fixed body. Other subtitles
				// get a letter, where selection 1 gives "B", and the body texts[textId +
				// selection].
				if (subtitleId == 201) {
					fonts[7].drawText(graphics, texts[subtitleId + selection], 65, 24, 17);
					prepareText(texts[textId], 15);
				} else {
					fonts[7].drawText(graphics,
							new StringBuffer().append(texts[subtitleId]).append(" ").append((char) (65 + selection))
									.toString(),
							65, 24, 17);
					prepareText(texts[textId + selection], 15);
				}
				if (menuMode < 9) {
					drawSoftKeys(graphics, null, texts[0], texts[1], 0);
				}
			}
			if (textDirty) {
				graphics.setColor(12337664);
				graphics.fillRect(0, 32, 130, 83);
				if (subtitleId == 201) {
					fonts[7].drawText(graphics, formatText(texts[textId]), 65, 35, 17);
				} else {
					fonts[7].drawText(graphics, formatText(texts[textId + selection]), 5, 35, 20);
				}
				drawScrollBar(123, 35, 77);
				textDirty = false;
			}
			if (menuMode >= 9) {
				graphics.setColor(12337664);
				fillBackground(graphics, 0, 109, 130, 21);
				// The text shows during 5 of every 10 counts of menuMode.
				if (menuMode % 10 >= 5) {
					fonts[7].drawString(graphics, blinkText(), 65, 116, 3);
				}
			} else {
				graphics.setColor(12337664);
				graphics.fillRect(11, 24, 7, 7);
				graphics.fillRect(112, 24, 7, 7);
				// Icon frames 37, 38 and 39 cycle, each held for two ticks.
				fonts[0].drawIcon(graphics, 37 + (int) (frameTick % 6L) / 2, 65, 24);
			}
			return;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("\n!!!ERROR!!! cGame_Menu::drawChooseControls::").append(e)
					.toString());
			e.printStackTrace();
			return;
		}
	}
}
