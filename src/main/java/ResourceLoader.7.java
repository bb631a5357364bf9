import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class ResourceLoader extends Canvas implements Runnable, PlayerListener
{
    public final int advance(boolean forward)
    {
        // Keeps the previous column and row before the cursor moves.
        ammo = cursorCol;
        hitCount = cursorRow;
        if(forward)
        {
            // The forward step ignores deltaX and deltaY and walks cells in row-major order.
            cursorIndex2++;
            cursorCol = cursorIndex2 % Puzzle.columns;
            cursorRow = cursorIndex2 / Puzzle.columns;
        } else
        {
            // Adding the board size before the modulo keeps the result non-negative when the delta
            // is negative. With 8 columns, column 0 and deltaX -1 give (0 - 1 + 8) % 8 = 7.
            cursorCol = (cursorCol + deltaX + Puzzle.columns) % Puzzle.columns;
            cursorRow = (cursorRow + deltaY + Puzzle.rows) % Puzzle.rows;
            cursorIndex2 = cursorRow * Puzzle.columns + cursorCol;
        }
        return cursorIndex2;
    }

    public final void selectOption(int option, boolean flag)
    {
        panels[0].index = -1;
        panels[0].visible = flag;
        panels[0].setIndex(option);
        panels[0].setPosition(drawX, drawY);
        int i = -1;
        if(option == 1)
        {
            // Type 0 cells pick sound 9, and all other types pick sound 8. Option 0 plays nothing.
            i = Puzzle.cellTypes[cursorIndex2] == 0 ? 9 : 8;
            startMusic(i);
        } else if(option == 2)
        {
            i = 10;
            startMusic(i);
        } else if(option == 3)
        {
            i = 7;
            startMusic(i);
        }
    }

    public final void updateFrame()
    {
        updateState();
        // Key code 27 uses up the whole frame: nothing is updated or drawn after it.
        if(lastKey == 27)
        {
            lastKey = -1;
            return;
        }
        animateCursor();
        updatePanels(false);
        if(actionState == 16)
        {
            drawScene(mainGraphics);
            drawSprites();
            if(needsRedraw)
                drawCursor();
            drawPanel();
        } else
        if(actionState == 32)
        {
            drawSprites();
            drawMenu();
        } else
        if((actionState & 448) != 0)
        {
            drawSprites();
            drawScreen();
        } else
        {
            drawScene(mainGraphics);
            drawSprites();
            drawCursor();
        }
        if(level == 3)
            render();
        // The cell is reloaded only after this frame has been drawn.
        if(exitRequest)
        {
            exitRequest = false;
            loadCurrentCell();
        }
    }

    public final void loadCurrentCell()
    {
        // Uses cursorCol and cursorRow as the source of truth and recomputes the linear index from
        // them.
        cursorIndex2 = cursorRow * Puzzle.columns + cursorCol;
        // Cells of type 2 and battle mode leave the sums and marks as they were.
        if(battleMode || Puzzle.cellTypes[cursorIndex2] == 2)
            return;
        lootCount = Puzzle.runSums[Puzzle.acrossRun[cursorIndex2]];
        gemCount = Puzzle.runSums[Puzzle.downRun[cursorIndex2]];
        int i = Puzzle.acrossRun[cursorIndex2];
        // Keeps the previous marks before they are overwritten.
        hintIndex = markX;
        attackPower = markY;
        // markX is the 1-based column where the across run starts, and jumpCount is its last
        // column. With 9 columns, a run starting at cell 20 with 4 cells gives markX 3 and
        // jumpCount 6.
        markX = Puzzle.runStart[i] % Puzzle.columns + 1;
        jumpCount = markX + Puzzle.runCells[i].length - 1;
        i = Puzzle.downRun[cursorIndex2];
        // markY and armor are the 1-based first and last rows of the down run.
        markY = Puzzle.runStart[i] / Puzzle.columns + 1;
        armor = markY + Puzzle.runCells[i].length - 1;
    }

    public final void startLevel()
    {
        // drawX and drawY must be set before selectOption, which positions the panel with them.
        boardVisible = true;
        deltaY = 0;
        deltaX = 0;
        drawX = xPositions[cursorCol];
        drawY = yPositions[cursorRow];
        selectOption(0, true);
        loadCurrentCell();
    }

    public final int triangularSum(int n)
    {
        int i1 = 0;
        // Adds the n - 1 largest digits counting down from 9. n = 3 gives 9 + 8 = 17, and n = 4
        // gives 24. Any n of 1 or less returns 0.
        for(int i = 9; i > 9 - n + 1; i--)
            i1 += i;

        return i1;
    }

    public final void fillRect(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    public final void drawRect(Graphics g, int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    public final void drawFramedBox(int x, int y, int w, int h)
    {
        mainGraphics.setColor(0);
        // The shadow is drawn first, offset by 2 px, so the box covers all of it except the
        // bottom-right edge.
        fillRect(mainGraphics, x + 2, y + 2, w, h);
        mainGraphics.setColor(16711308);
        fillRect(mainGraphics, x, y, w, h);
        mainGraphics.setColor(0);
        drawRect(mainGraphics, x, y, w, h);
    }

    public final void drawPanel()
    {
        if(needsRedraw)
        {
            int i = keyIndex * 3 + 1;
            int l = (keyIndex + 1) * 3;
            // l1 and k1 are the lengths of the across and down runs. They are measured from the
            // marks set in loadCurrentCell, so that method must run first.
            int l1 = jumpCount - markX + 1;
            int k1 = armor - markY + 1;
            // The box grows with the down run and keeps its bottom at y 122. For example, k1 = 3
            // gives pH 34, a box height of 65 and pY 57.
            int pH = (k1 + 1) * 8 + 2;
            int pHt = pH + 28;
            int iJI = pHt + 3;
            int pY = 122 - iJI;
            drawFramedBox(9, pY, 110, iJI);
            // Each page lists sum lines keyIndex*3+1 through (keyIndex+1)*3, counted from 1.
            // columnLayout lines come first, then noiseTable lines, so one page can take lines
            // from both lists. For example, with keyIndex 1, lines 4 to 6 are shown.
            int textX = 9 + (110 - (Math.max(i <= columnLayout.length ? l1 : 0, columnLayout.length < l ? k1 : 0) - 1) * 5 * 2 + 5) / 2;
            int pYa = 96;
            // shared by both sum lists: the down list continues where the across list stopped
            int row = 0;
            SpriteSheet font = fonts[9];
            font.selectColor(1);
            font.drawText(mainGraphics, new StringBuffer().append(keyIndex + 1).append("/").append(pageCount).toString(), 97, 116, 17);
            font.drawText(mainGraphics, strings[56], 13, 116, 20);
            // Centres l1 + 1 cells of 8 px inside the 110 px box starting at x 9. Slot 0 is left
            // for the sum, and run cells start at slot 1.
            int hOf = 9 + (110 - (l1 + 1) * 8) / 2 + 1;
            int vOf = pY + (pH - (k1 + 1) * 8) / 2;
            int i5 = hOf + (cursorCol - markX + 1) * 8;
            int l5 = vOf + (cursorRow - markY + 1) * 8;
            mainGraphics.setColor(10201299);
            drawRect(mainGraphics, hOf + 7, l5 - 1, l1 * 8 + 2, 10);
            drawRect(mainGraphics, i5 - 1, vOf + 7, 10, k1 * 8 + 2);
            mainGraphics.setColor(16711308);
            fillRect(mainGraphics, hOf + 7 + 1, l5, l1 * 8 + 1, 9);
            fillRect(mainGraphics, i5, vOf + 7 + 1, 9, k1 * 8 + 1);
            byte k2[] = Puzzle.runCells[Puzzle.acrossRun[cursorIndex2]];
            mainGraphics.setColor(10201299);
            fonts[6].selectColor(1);
            for(int l2 = 0; l2 < l1; l2++)
            {
                int l3 = Puzzle.values[k2[l2]];
                int i6 = hOf + (l2 + 1) * 8;
                drawRect(mainGraphics, i6, l5, 8, 8);
                if(l3 > 0)
                    fonts[6].drawText(mainGraphics, Integer.toString(l3), i6 + 3, l5 + 2, 20);
            }

            if(i <= columnLayout.length)
            {
                fonts[9].drawText(mainGraphics, String.valueOf(lootCount), textX - 2, 96, 24);
                for(; row <= Math.min(l, columnLayout.length) - i; row++)
                {
                    boolean flag = true;
                    int j6 = 0;
                    // Prints every digit set in the mask as "=d" for the first and "+d" after
                    // that. A digit already placed in the run switches to colour 10, which stays
                    // in force until the next sign resets it to colour 1.
                    for(int k4 = 0; k4 <= 9; k4++)
                        if((columnLayout[row + i - 1] & Puzzle.digitMasks[k4]) != 0)
                        {
                            fonts[9].selectColor(1);
                            fonts[9].drawText(mainGraphics, flag ? "=" : "+", textX + j6, pYa, 20);
                            // The width of "=" is used to advance past both "=" and "+".
                            j6 += fonts[9].measureText("=") + fonts[9].charSpacing;
                            flag = false;
                            for(int i7 = 0; i7 < l1; i7++)
                            {
                                if(k4 != Puzzle.values[k2[i7]])
                                    continue;
                                fonts[9].selectColor(10);
                                break;
                            }

                            fonts[9].drawText(mainGraphics, new StringBuffer().append("").append(k4).toString(), textX + j6, pYa, 20);
                            j6 += fonts[9].measureText(new StringBuffer().append("").append(k4).toString()) + fonts[9].charSpacing;
                        }

                    pYa += 6;
                }

            }
            fonts[6].selectColor(1);
            byte k2a[] = Puzzle.runCells[Puzzle.downRun[cursorIndex2]];
            for(int i3a = 0; i3a < k1; i3a++)
            {
                int l3b = Puzzle.values[k2a[i3a]];
                int i6a = vOf + (i3a + 1) * 8;
                drawRect(mainGraphics, i5, i6a, 8, 8);
                if(l3b > 0)
                    fonts[6].drawText(mainGraphics, Integer.toString(l3b), i5 + 3, i6a + 2, 20);
            }

            fonts[9].selectColor(1);
            if(columnLayout.length < l)
            {
                fonts[9].drawText(mainGraphics, String.valueOf(gemCount), textX - 2, pYa, 24);
                // Maps the page line into noiseTable. With columnLayout.length 2 and keyIndex 0,
                // the first loop prints rows 0 and 1, and row 2 reads noiseTable[0].
                for(; row <= Math.min(l, columnLayout.length + noiseTable.length) - i; row++)
                {
                    boolean flag = true;
                    int j6 = 0;
                    for(int i5c = 0; i5c <= 9; i5c++)
                        if((noiseTable[row - columnLayout.length + i - 1] & Puzzle.digitMasks[i5c]) != 0)
                        {
                            fonts[9].selectColor(1);
                            fonts[9].drawText(mainGraphics, flag ? "=" : "+", textX + j6, pYa, 20);
                            j6 += fonts[9].measureText("=") + fonts[9].charSpacing;
                            flag = false;
                            for(int i7 = 0; i7 < k1; i7++)
                            {
                                if(i5c != Puzzle.values[k2a[i7]])
                                    continue;
                                fonts[9].selectColor(10);
                                break;
                            }

                            fonts[9].drawText(mainGraphics, new StringBuffer().append("").append(i5c).toString(), textX + j6, pYa, 20);
                            j6 += fonts[9].measureText(new StringBuffer().append("").append(i5c).toString()) + fonts[9].charSpacing;
                        }

                    pYa += 6;
                }

            }
            fonts[6].selectColor(1);
            fonts[6].drawText(mainGraphics, Integer.toString(gemCount), i5 + 5, vOf + 2 - 1, 17);
            fonts[6].drawText(mainGraphics, Integer.toString(lootCount), hOf + 7 - 1, l5 + 2, 24);
        }
        if(pageCount > 1)
        {
            mainGraphics.setColor(16711308);
            fillRect(mainGraphics, 79, 116, 7, 5);
            fillRect(mainGraphics, 107, 116, 7, 5);
            fonts[0].drawFrame(mainGraphics, 34, 82 - (int)(tick % 3L), 119);
            fonts[0].drawFrame(mainGraphics, 32, 109 + (int)(tick % 3L), 119);
        }
        if(level == 3 && keyCode == 61)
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
  
    public final void drawMenu()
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

    public final void showMessage(String msg, int font)
    {
        titleText = msg;
        // Restarting the counter restarts the reveal and the blink in drawMessageBox.
        countdownMillis = 0;
        needsRedraw = true;
        loadingLevel = false;
        setWrappedText(msg, font);
    }

    public final void resetFlags()
    {
        // 2064 is bits 16 and 2048. It does not include bit 2, which checkTimeRemaining also
        // tests.
        if(!loadingLevel && (flagBits & 2064) != 0)
        {
            flagBits = 0;
            loadingLevel = true;
        }
    }

    public final void checkTimeRemaining()
    {
        if(itemId > keyState)
        {
            if((flagBits & 1) != 0)
            {
                scrollPage(false);
                return;
            }
            // 0x812 is bits 2, 16 and 2048. The flags are cleared before scrolling so the forward
            // scroll fires only once.
            if((flagBits & 0x812) != 0 && itemId - lastInput > keyState)
            {
                flagBits = 0;
                scrollPage(true);
            }
        }
    }

    public final void setExtraSpacing(boolean want)
    {
        System.out.println(new StringBuffer().append("setBabeMoreSpace: ").append(want).toString());
        isTrial = want;
    }

    public final void drawMessageBox(int x, int y, int w, int h, int drawPanel)
    {
        // isDemo is true only while this method runs.
        isDemo = true;
        int rX = x + w;
        // With isTrial set, the box is 10 px taller, the scroll bar is not drawn and the whole
        // title is drawn instead of one page.
        int rY = y + h + (isTrial ? 10 : 0);
        if(needsRedraw)
        {
            mainGraphics.setClip(0, 0, 130, 130);
            drawHeaderBars();
            if(countdownMillis == 0)
            {
                loadingLevel = false;
				
                if(drawPanel >= 0)
                {
                    panels[2].setIndex(drawPanel);
                    panels[2].setPosition(129 + bannerId, 119);
                    panels[2].visible = true;
                }
            }
			
            if(dialogText != null)
            {
                drawBanner(57, 63, 16677665);
                if(actionState == 32 || level == 3 && (keyCode == 66 || keyCode == 68))
                {
                    mainGraphics.setColor(16763411);
                    fillRect(mainGraphics, 0, 79 + activeField * 10 - 1, 110, 10);
                }
				
				if(hintText != null)
				{
					fonts[7].selectColor(1);
					fonts[7].drawText(mainGraphics, hintText, 4, 61, 20);
				}
				fonts[7].selectColor(0);
				fonts[7].drawText(mainGraphics, dialogText, 4, 61, 20);
            }
            if(titleText != null)
                textDirty = true;
        }
        if(titleText != null)
        {
            if(!loadingLevel)
            {
                int myant = 5;
				
                // Text is revealed at 5 characters per frame. A 42 character title counts as fully
                // shown at countdownMillis 9, since 45 >= 42. Once set, the flag stays true until
                // showMessage clears it.
                loadingLevel = countdownMillis * myant >= titleText.length();
            }
            int count;
            int frameX;
            int frameY;
            if(level == 3 && y >= 86)
            {
                count = 36;
                frameX = rX;
                frameY = rY - 14;
            } else
            {
                count = 43;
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
                fonts[0].drawFrame(mainGraphics, count, frameX, frameY);
                if(!isTrial)
                    drawScrollBar(rX - 3, y + 4, h - 8);
                fonts[10].selectColor(1);
                fonts[10].drawText(mainGraphics, isTrial ? titleText : getPageText(titleText), 3 + x, 5 + y, 20);
            }
            if(itemId - lastInput <= keyState && level == 3 && keyCode != 49 && keyCode != 53 && keyCode != 55 && keyCode != 71 && keyCode != 73)
                if((countdownMillis & 15) > 7)
                    fonts[0].drawFrame(mainGraphics, 33, rX - 6, rY - 4);
                else
                {
                    mainGraphics.setColor(palette[0]);
                    fillRect(mainGraphics, rX - 6 - 3, rY - 4, 5, 4);
                }
            // loaded holds last frame's loadingLevel, so the next panel index is set only on the
            // frame where loading first becomes true.
            if(drawPanel >= 0 && !loaded && loadingLevel)
            {
                panels[2].setIndex(drawPanel + 1);
                panels[2].setPosition(129 + bannerId, 119);
                panels[2].visible = true;
            }
        }
        countdownMillis++;
        if(drawPanel >= 0)
            panels[2].update(0, 0, 0, true);
        loaded = loadingLevel;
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

    public final void layoutBoard()
    {
        xPositions = new short[Puzzle.columns];
        yPositions = new short[Puzzle.rows];
        // Each cell is 11 px with a 1 px line on every side, plus a 2 px border. For example, 8
        // columns give 88 + 9 + 2 = 99.
        canvasWidth = Puzzle.columns * 11 + (Puzzle.columns + 1) * 1 + 2;
        canvasHeight = Puzzle.rows * 11 + (Puzzle.rows + 1) * 1 + 2;
        // Wider boards are limited to 123 px. Taller boards are limited to 111 px further down.
        if(Puzzle.columns > 10)
        {
            canPause = true;
            barOffsetX = 123;
        } else
        {
            canPause = false;
            barOffsetX = canvasWidth;
        }
        if(Puzzle.rows > 9)
        {
            canSkip = true;
            barOffsetY = 111;
        } else
        {
            canSkip = false;
            barOffsetY = canvasHeight;
        }
        if(level == 3 && keyCode < 81)
        {
            boardX = 26;
            boardY = 11;
        } else
        {
            // Each axis is centred on the 130 px screen. When the other axis overflows, 4 px are
            // reserved on this one.
            boardX = (130 - barOffsetX - (canSkip ? 4 : 0)) / 2;
            boardY = (130 - barOffsetY - (canPause ? 4 : 0)) / 2;
        }
        int row = 0;
        int column = 0;
        for(int i = 0; i < Puzzle.columns; i++)
            xPositions[i] = (short)(2 + 12 * i);

        for(int i = 0; i < Puzzle.rows; i++)
            yPositions[i] = (short)(2 + 12 * i);

    }

    public final void renderPreview(boolean paused, boolean initalizing)
    {
        if(needsRedraw)
        {
            // swap in a fixed 6x6 sample board, draw it, then restore the real one
            byte tmpK[] = Puzzle.values;
            short tmpB[] = Puzzle.cellMasks;
            int tmpD2 = Puzzle.columns;
            int tmpF = Puzzle.rows;
            boolean tmpActive = active;
            boolean tmpFirstColOk = firstColOk;
            active = paused;
            firstColOk = initalizing;
            Puzzle.cellMasks = charMaskTable;
            // Each (value, cell index) pair in charBitsTable is read in one forward pass. The
            // value is at index - 1 and the target cell at index, so cell indices must be in
            // ascending order. Cells not listed get 0.
            Puzzle.rows = Puzzle.columns = 6;
            Puzzle.values = new byte[Puzzle.rows * Puzzle.columns];
            int index = 1;
            layoutBoard();
            int tempColor = colorIndex;
            drawBackground();
            colorIndex = tempColor;
            for(int d = 0; d < Puzzle.columns * Puzzle.rows; d++)
            {
                if(index < charBitsTable.length && d == charBitsTable[index])
                {
                    Puzzle.values[d] = charBitsTable[index - 1];
                    if(++index < charBitsTable.length)
                        index++;
                } else
                {
                    Puzzle.values[d] = 0;
                }
                // Centres the 6x6 sample in the 130x128 area. The translate is undone after each
                // cell and the clip is reset to the full screen.
                mainGraphics.translate((130 - canvasWidth) / 2, (128 - canvasHeight) / 2);
                drawCell(mainGraphics, d % 6, d / 6, charClassTable[d]);
                mainGraphics.translate(-(130 - canvasWidth) / 2, -(128 - canvasHeight) / 2);
                mainGraphics.setClip(0, 0, 130, 130);
            }

            Puzzle.values = tmpK;
            Puzzle.cellMasks = tmpB;
            Puzzle.columns = tmpD2;
            Puzzle.rows = tmpF;
            layoutBoard();
            active = tmpActive;
            firstColOk = tmpFirstColOk;
        }
    }

    public final void drawBoard()
    {
        mainGraphics.setClip(0, 0, 130, 130);
        drawBackground();
        mainGraphics.setClip(boardX + 1, boardY + 1, barOffsetX - 2, barOffsetY - 2);
        // The buffer is shifted by whole 12 px cells. The clip is inset by 1 px inside the board
        // frame.
        mainGraphics.drawImage(backBuffer2, boardX - baseX * 12, boardY - baseY * 12, 0);
        mainGraphics.setClip(0, 0, 130, 130);
    }

    public final void drawBackground()
    {
        mainGraphics.drawImage(backImage, 0, 0, 0);
    }

    private static final void drawStarfield(Graphics g2d)
    {
        // the first call only seeds the particles
        if(cacheA == null)
        {
            cacheA = new int[100];
            cacheB = new int[100];
            cacheC = new int[100];
            cacheD = new int[100];
            for(int i = 0; i < 100; i++)
            {
                // nextInt() % 100 can be negative, so x starts between -128 and 128 and y between
                // -59 and 59.
                cacheA[i] = (random.nextInt() % 100 * 130) / 100;
                cacheB[i] = (random.nextInt() % 100 * -60) / 100;
                cacheC[i] = 3 + (randomBelow(100) * 3) / 100;
                cacheD[i] = random.nextInt() % 2;
            }

        } else
        {
            if(cacheUsed > 1)
            {
                cacheUsed--;
            } else
            {
                // This can roll a value of 1 or less, in which case a new drift is picked on the
                // next frame.
                cacheUsed = 2 + random.nextInt() % 8;
                cacheLimit = random.nextInt() % 2;
                // Re-rolls until the shared drift is -1 or 1, never 0.
                for(; cacheLimit == 0; cacheLimit = random.nextInt() % 2);
            }
            for(int i = 0; i < 100; i++)
            {
                cacheA[i] += cacheD[i] + cacheLimit;
                // Java's % keeps the sign, so a negative y stays negative until it climbs past 0.
                cacheB[i] = (cacheB[i] + cacheC[i]) % 130;
                g2d.setColor(randomBelow(255), randomBelow(255), randomBelow(255));
                g2d.fillRect(cacheA[i], cacheB[i], 4, 4);
            }

        }
    }

    public static final int palette[] = {
        16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881, 3117567,
        10132122, 8124919
    };
    public static final int highlightColors[] = {
        16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278,
        16762370
    };
    public static final int cellColors[] = {
        16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189, 16765440,
        16721189, 16721189, 16721189, 16711902, 16721189
    };
    public static long tick;
    public static Graphics mainGraphics;
    public static Image backBuffer2;
    public static Graphics bufferGraphics;
    public static Image backImage;
    public static Graphics backGraphics;
    public int cursorIndex;
    public static SpriteSheet fonts[] = new SpriteSheet[11];
    public static Panel panels[] = new Panel[11];
    public static String statusText;
    public static int screenState;
    public String[] strings;
    public static final int altColors[] = {
        16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238, 16379894,
        14480125, 15462138, 14810804, 15070207, 16446969
    };
    public int colorIndex;
    public static Random random = new Random();
    public static int lastKey;
    public static boolean needsRedraw;
    public static boolean paused;
    public int selection;
    public int menuIndex;
    public int cellPos[] = new int[9];
    public int cellOrder[] = new int[9];
    public static boolean running;
    public int counter;
    public byte stage;
    public byte step;
    public static boolean firstRun = true;
    public int itemId;
    public int lastInput = 0;
    public int keyState;
    public boolean textDirty;
    public byte keyCode;
    public static int level;
    public short xPositions[];
    public short yPositions[];
    public int canvasWidth;
    public int canvasHeight;
    public int boardX;
    public int boardY;
    public static int actionState;
    public static int timer;
    public static boolean ready;
    public static boolean exitRequest;
    public static boolean battleMode;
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
    public int activeField;
    public static int drawX;
    public static int drawY;
    public static boolean boardVisible;
    public boolean canSkip = false;
    public boolean canPause = false;
    public int baseX = 0;
    public int baseY = 0;
    public int barOffsetX;
    public int barOffsetY;
    public int hintCount;
    public int keyIndex;
    public int pageCount;
    public short columnLayout[];
    public short noiseTable[];
    public String titleText;
    public String dialogText;
    public String hintText;
    public int countdownMillis;
    public boolean loadingLevel;
    public boolean loaded;
    public static boolean isDemo = false;
    public static boolean isTrial = false;
    public static int bannerId = 0;
    public byte charClassTable[] =
    {
        0, 0, 11, 11, 11, 0, 0, 11, 2, 5, 
        2, 0, 11, 2, 2, 5, 2, 11, 10, 7, 
        7, 10, 2, 2, 0, 11, 2, 2, 2, 2, 
        0, 11, 2, 2, 2, 0
    };
    public byte charBitsTable[] = {
        3, 9, 5, 15, 5, 19, 9, 20, 9, 22, 
        7, 23
    };
    public short charMaskTable[] =
    {
        0, 0, 34, 4, 29, 0, 0, 1798, 0, 0, 
        0, 0, 4352, 0, 0, 0, 0, 17, 3584, 0, 
        0, 4113, 0, 0, 0, 7680, 0, 0, 0, 0, 
        0, 5888, 0, 0, 0, 0
    };
	private static int[] cacheA;
	private static int[] cacheB;
	private static int[] cacheC;
	private static int[] cacheD;
	private static int cacheLimit;
	private static int cacheUsed;
	public boolean active = true;
    public boolean firstColOk = true;
	public static int flagBits = 0;
}
