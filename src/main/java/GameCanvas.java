import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Colours are packed 0xRRGGBB values.
     */
    public static final int[] palette = {
            16777215, 0, 16711680, 2411130,
            13480104, 1817524, 8880573, 29116,
            10920881, 3117567, 10132122, 8124919,
    };

    public static final int[] highlightColors = {
            16732449, 16733983, 16736797, 16736537, 16743702,
            16749583, 16753419, 16758278, 16762370
    };

    public static final int[] cellColors = {
            16721189, 16721189, 16721189, 47871,
            16711680, 16711680, 16721189, 16765440,
            16721189,
            16721189,
            16721189,
            16711902,
            16721189,
    };

    public static long tickCount;
    public static long elapsedMillis;
    public static Graphics screenGraphics;
    public static Image boardImage;
    public static Graphics boardGraphics;
    public static Board board = new Board();
    public static Graphics spareGraphics;
    public byte optionValue;
    public static Sprite[] sprites = new Sprite[11];
    public static Animation[] animations = new Animation[11];
    public static InputStream resourceStream;
    public static String currentText;
    public static boolean statusFlag;
    public String[] texts;
    public static int backgroundColor;
    public int optionLevel;
    public int cursorColorIndex;
    public static boolean fullRedraw;
    public static boolean hasSavedGame;
    public static boolean hasSavedBonusGame;
    public int[] gameTallies = {0, 0, 0, 0};
    public int gameResult;
    public int gameBonus;
    public int gameProgress;
    public int[] statPlayed = new int[9];
    public int[] statWon = new int[9];
    public int[] statBest = new int[9];
    public int[] playTimes = new int[9];
    public int[] statLost = new int[9];
    public int[] statStreak = new int[9];
    public int[] statBestStreak = new int[9];
    public int[] statScore = new int[9];
    public int statTotal;
    public byte lastChoice = -1;
    // Time limits in seconds, indexed by mode + difficulty * 3
    public static final int[] timeLimits = {120, 240, 480, 180, 420, 600, 300, 600, 900};
    public static boolean extraOption;
    public static boolean optionToggle;
    public int counter;
    public byte stateCode;
    public byte modeCode;
    public int timerValue;
    public static boolean firstRun = true;
    public byte tutorialStep;
    public static int gameMode;
    public static int difficulty;
    public short[] cellX;
    public short[] cellY;
    public int boardWidth;
    public int boardHeight;
    public int viewX;
    public int viewY;
    public static int gameState;
    public static int noteIndex;
    /**
     * Masks and shifts for the four 4-bit fields of a 16-bit cell value, low nibble first.
     */
    public static final int[] nibbleMasks = {15, 240, 3840, 61440};
    public static final int[] nibbleShifts = {0, 4, 8, 12};
    public static boolean autoPlay;
    public static boolean soundEnabled = true;
    public static boolean battleMode;
    public static boolean countdown;
    public static boolean showHint;
    public static boolean autoOption = true;
    public static int cursorX;
    public static int cursorY;
    public static int markIndex;
    public static int markCol;
    public static int markRow;
    public static int arrowCol;
    public static int markEndCol;
    public static int arrowRow;
    public static int markEndRow;
    public static int moveDirX;
    public static int moveDirY;
    public static int inputMode;
    public static int dialogResult;
    public static int gameCounter;
    public int blinkTimer;
    public static int cursorPixelX;
    public static int cursorPixelY;
    public static boolean cursorVisible;
    public static boolean[] hudFlags = {
            false, false, false, false, false, false, false, false, false
    };
    public int scrollCol = 0;
    public int scrollRow = 0;
    public int scrollPixelX = 0;
    public int scrollPixelY = 0;
    public int viewWidth;
    public int viewHeight;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean gridLines = true;
    public boolean highlightCells = true;
    public int emptyColor;
    public int cellFillColor;
    public int gridColor;
    public int tileFrame;
    public int markColor;
    public static boolean marksDirty;
    public boolean hudDirty;
    public boolean showTimer;
    public static int lastSeconds;

    public final void drawCell(Graphics loc, int gx, int gy, int val) {
        int index = gy * Board.width + gx;
        // Cells are 11x11 on a 12 pixel pitch; the 13x13 clip takes in the 1 pixel border on every
        // side.
        loc.setClip(cellX[gx] - 1, cellY[gy] - 1, 13, 13);

        if(val != 1 && val != 0 && val < 8) {
            byte digit = Board.values[index];
            if(highlightCells) {
                loc.setColor(backgroundColor);
                fillRect(loc, cellX[gx] - 1, cellY[gy] - 1, 13, 13);
            } else {
                loc.setColor(palette[0]);
                fillRect(loc, cellX[gx], cellY[gy], 11, 11);
            }

            switch(val) {
            case 2:
            case 5:
            case 7:
                // Kind 2 maps to colour 1, kind 5 to 2 and kind 7 to 3.
                int colorIndex = val != 5 ? val != 7 ? 1 : 3 : 2;
                loc.setColor(colorIndex);
                if(digit != 0) {
                    sprites[5].selectColor(colorIndex);
                    sprites[5].drawText(loc, String.valueOf(digit), cellX[gx] + 6, cellY[gy] + 5, 3);
                }
                break;
            case 3:
            case 4:
                // Pencil marks: four digits packed as nibbles, laid out 2x2 in the cell
                short notes = Board.cellData[index];
                for(int slot = 0; slot < 4; slot++) {
                    // Slots 0 and 1 sit on the top row at x+3 and x+8, slots 2 and 3 on the row 6
                    // pixels lower.
                    int noteX = cellX[gx] + 3 + 5 * (slot % 2);
                    int noteY = cellY[gy] + 0 + 6 * (slot / 2);
                    int note;
                    // Masking before shifting keeps the top nibble right even when the short is
                    // negative and sign-extends to int.
                    if((note = (notes & nibbleMasks[slot]) >> nibbleShifts[slot]) != 0) {
                        sprites[9].selectColor(1);
                        sprites[9].drawText(loc, String.valueOf(note), noteX, noteY, 17);
                    }
                }

                // The box over the selected note blinks 4 ticks on and 4 off, and not in game
                // state 16.
                if(val == 4 && gameState != 16 && tickCount % 8L < 4L) {
                    loc.setColor(0);
                    fillRect(loc, cellX[gx] + 0 + 5 * (noteIndex % 2), cellY[gy] + 0 + 6 * (noteIndex / 2), 5, 6);
                }
                break;
            case 6:
                // Drawn as an empty cell
                loc.setColor(1);
                break;
            }
        } else {
            // The low byte of cellData is the lower clue, drawn bottom left, and the high byte the
            // upper clue, drawn top right.
            int lowClue = Board.cellData[index] & 0xff;
            int highClue = (Board.cellData[index] & 0xff00) >> 8;
            if(val == 15) {
                sprites[6].selectColor(2);
                sprites[6].drawText(loc, String.valueOf(lowClue), cellX[gx] + 4, cellY[gy] + 6, 17);
            } else
            if(val == 14) {
                sprites[6].selectColor(2);
                sprites[6].drawText(loc, String.valueOf(highClue), cellX[gx] + 8, cellY[gy] + 0, 17);
            } else
            if(val == 0) {
                loc.setColor(emptyColor);
                fillRect(loc, cellX[gx], cellY[gy], 11, 11);
            } else
            {
                if(val != 8 && val != 9 && val != 12) {
                    loc.setColor(cellFillColor);
                    fillRect(loc, cellX[gx], cellY[gy], 11, 11);
                }
                if(val == 9) {
                    // Kinds 9 and 8 use frames tileFrame and tileFrame + 1 in normal play but the
                    // fixed frames 1 and 2 in battle mode.
                    int frameIdx = battleMode ? 1 : tileFrame;
                    sprites[1].drawModuleImage(loc, frameIdx, cellX[gx], cellY[gy]);
                } else {
                    int frame = 0;
                    if(val == 8) {
                        frame = battleMode ? 2 : tileFrame + 1;
                    }
                    sprites[1].drawModuleImage(loc, frame, cellX[gx], cellY[gy]);
                }
                if(val != 0) {
                    // Clue values 13 and 12 hide the lower number; 12 also hides the upper one
                    if(lowClue != 0 && val != 13 && val != 12) {
                        // The lower clue takes markColor from its down group flag, the upper one
                        // from its across group; kind 10 always marks the upper clue and kind 11
                        // never does.
                        sprites[6].selectColor(val < 10 && !battleMode && Board.groupFlags[Board.downGroups[index]] ? markColor : 1);
                        sprites[6].drawText(loc, String.valueOf(lowClue), cellX[gx] + 4, cellY[gy] + 6, 17);
                    }
                    if(highClue != 0 && val != 12) {
                        sprites[6].selectColor(val != 11 && !battleMode && (val == 10 || Board.groupFlags[Board.acrossGroups[index]]) ? markColor : 1);
                        sprites[6].drawText(loc, String.valueOf(highClue), cellX[gx] + 8, cellY[gy] + 0, 17);
                    }
                }
            }
            sprites[6].selectColor(1);
        }

        loc.setColor(gridColor);
        if(gridLines) {
            // Four 11 pixel lines just outside the cell, leaving the corner pixels open.
            loc.drawLine(cellX[gx], cellY[gy] - 1, (cellX[gx] + 11) - 1, cellY[gy] - 1);
            loc.drawLine(cellX[gx], cellY[gy] + 11, (cellX[gx] + 11) - 1, cellY[gy] + 11);
            loc.drawLine(cellX[gx] - 1, cellY[gy], cellX[gx] - 1, (cellY[gy] + 11) - 1);
            loc.drawLine(cellX[gx] + 11, cellY[gy], cellX[gx] + 11, (cellY[gy] + 11) - 1);
        } else
        {
            // Without grid lines the same 1 pixel border is drawn as a closed rectangle.
            drawRect(loc, cellX[gx] - 1, cellY[gy] - 1, 12, 12);
            return;
        }
    }

    public final void drawCellState(Graphics gn, int col, int row) {
        int index = row * Board.width + col;
        int state = Board.states[index] & 0xf; // low 4 bits of state byte
        short data = Board.cellData[index];
        int kind;
        // In battle mode bits 0x40 and 0x20 override the state: the clue background is drawn
        // first, then the upper and lower clue on top.
        if(battleMode && (Board.states[index] & 0x60) != 0) {
            drawCell(gn, col, row, 1);
            if((Board.states[index] & 0x40) != 0) {
                drawCell(gn, col, row, 14);
            }
            if((Board.states[index] & 0x20) != 0) {
                drawCell(gn, col, row, 15);
            }
            return;
        }
        switch(state) {
        default:
            kind = 5;
            break;

        case 0:
            // The state byte sign-extends, so this mask tests bit 7 alone: an empty state 0 cell
            // with bit 7 set is drawn as kind 5.
            kind = (Board.states[index] & 0xffffff80) == 0 ? 2 : 5; // if high bit set -> 5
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
        drawCell(gn, col, row, kind);
    }

    public final void renderCells(boolean full) {
        if(full) {
            // A full render repaints every cell into the off-screen board image only and leaves
            // the screen alone.
            boardGraphics.setClip(0, 0, boardWidth, boardHeight);
            boardGraphics.setColor(backgroundColor);
            fillRect(boardGraphics, 0, 0, boardWidth, boardHeight);
            for(int col = 0; col < Board.width; col++) {
                int row = 0;
                for(; row < Board.height; row++) {
                    drawCellState(boardGraphics, col, row);
                }

            }

            drawMarks();
            return;
        }
        // gameState is tested as a bit set here, not as a single value.
        if(fullRedraw || (gameState & 0x200) != 0) {
            drawBackground();
        }
        if((gameState & 0x60f) == 0) {
            if(fullRedraw) {
                screenGraphics.setClip(viewX + 1, viewY + 1, viewWidth - 2, viewHeight - 2);
                // The clip is inset by 1 pixel so the board image never paints over the frame of
                // the view.
                screenGraphics.drawImage(boardImage, viewX - scrollPixelX, viewY - scrollPixelY, 0);
            }
            return;
        }
        // In state 1024 the cells are redrawn only on a full redraw.
        if(!fullRedraw && gameState == 1024) {
            return;
        }
        // Only cells queued as dirty are repainted, and the queue is emptied afterwards.
        for(int dirty = 0; dirty < Board.dirtyCount; dirty++) {
            int col = Board.dirtyCells[dirty] % Board.width;
            int row = Board.dirtyCells[dirty] / Board.width;
            drawCellState(boardGraphics, col, row);
        }
        Board.dirtyCount = 0;
        int count = Board.flashCount;
        // Flash entries are (cell index, remaining ticks) pairs
        for(int flash = 0; flash < count; flash++) {
            // Each flash alternates between kinds 6 and 5 on a 7 tick cycle: 4 ticks of 6, then 3
            // of 5; at zero the cell gets its normal look back.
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

        if(gameState == 4) {
            drawCell(boardGraphics, cursorX, cursorY, blinkTimer % 8 < 4 ? 7 : 6);
        }
        drawMarks();
        screenGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
        drawBackground();
        screenGraphics.setClip(viewX + 1, viewY + 1, viewWidth - 2, viewHeight - 2);
        screenGraphics.drawImage(boardImage, viewX - scrollPixelX, viewY - scrollPixelY, 0);
        if(gameState != 8 && (gameMode == 0 && showHint && !countdown || gameMode == 3 && (tutorialStep == 58 || tutorialStep >= 81)) && Board.hintCell != 0) {
            screenGraphics.setColor(6062560);
            int hintCol = Board.hintCell % Board.width;
            int hintRow = Board.hintCell / Board.width;
            // Two nested rectangles, 8x8 and 6x6, give a 2 pixel hint outline inside the cell,
            // placed on the 12 pixel pitch relative to the scrolled view.
            drawRect(screenGraphics, viewX + (hintCol - scrollCol) * 12 + cellX[0] + 1 + offsetX - scrollPixelX, viewY + (hintRow - scrollRow) * 12 + cellY[0] + 1 + offsetY - scrollPixelY, 8, 8);
            drawRect(screenGraphics, viewX + (hintCol - scrollCol) * 12 + cellX[0] + 2 + offsetX - scrollPixelX, viewY + (hintRow - scrollRow) * 12 + cellY[0] + 2 + offsetY - scrollPixelY, 6, 6);
        }
        paintScrollbars();
        screenGraphics.setClip(0, 0, 130, 130);
        if(gameState == 512 && !battleMode) {
            showTimer = false;
            drawStarfield(screenGraphics);
            animations[4].play(36, 0, 0, true);
            return;
        }
    }

    public final void drawMarks() {
        // Redraws the cells of the previous marks from their state, then draws the arrow cells of
        // the current ones; not used in battle mode.
        boolean pending = !battleMode && marksDirty;
        if(pending) {
            if(Board.states[markRow * Board.width + markCol] != 2) {
                drawCellState(boardGraphics, markEndCol - 1, markRow);
                drawCellState(boardGraphics, markCol, markEndRow - 1);
            }
            if(Board.states[markIndex] != 2 && cursorVisible) {
                if(arrowCol - 1 >= scrollCol) {
                    drawCell(boardGraphics, arrowCol - 1, cursorY, 8);
                }
                if(arrowRow - 1 >= scrollRow) {
                    drawCell(boardGraphics, cursorX, arrowRow - 1, 9);
                }
            }
            marksDirty = false;
        }
    }

    public final void drawCursor() {
        // Translating to board coordinates lets cellX and cellY be used directly; the translate at
        // the end must mirror this one.
        screenGraphics.translate(viewX - scrollPixelX, viewY - scrollPixelY);
        if(cursorVisible) {
            if(hudFlags[6]) {
                if(battleMode) {
                    if(tickCount % 8L < 4L) {
                        drawCell(screenGraphics, cursorX, cursorY, noteIndex >= 2 ? 8 : 9);
                    }
                } else {
                    drawCell(screenGraphics, cursorX, cursorY, 4);
                }
            }
            if(autoPlay) {
                // In auto play the cursor cell flashes every 2 ticks.
                screenGraphics.setColor((tickCount & 3L) < 2L ? palette[0] : 11455948);
                fillRect(screenGraphics, cursorPixelX, cursorPixelY, 11, 11);
            }
            screenGraphics.setClip(scrollPixelX, scrollPixelY, viewWidth, viewHeight);
            screenGraphics.setColor(cellColors[cursorColorIndex]);
            drawRect(screenGraphics, cursorPixelX - 1, cursorPixelY - 1, 12, 12);
            animations[0].play(0, 0, 0, true);
            if(gameState == 2 && (moveDirX != 0 || moveDirY != 0)) {
                // With a single direction of 1 or -1 the frame is 2 for right, 4 for left, 1 for
                // up and 3 for down.
                int frameX = moveDirX != 0 ? 2 - moveDirX : 0;
                int frameY = moveDirY != 0 ? moveDirY + 1 : 0;
                sprites[0].drawFrame(screenGraphics, frameX + frameY + 1, cursorPixelX, cursorPixelY);
            }
        }
        if(inputMode == 2) {
            screenGraphics.setClip((cellX[cursorX] - 1) - 1, (cellY[cursorY] - 1) - 1, 13, 13);
            screenGraphics.drawImage(boardImage, -1, -1, 20);
        }
        screenGraphics.translate(-viewX + scrollPixelX, -viewY + scrollPixelY);
        screenGraphics.setClip(0, 0, 130, 130);
    }

    public final void drawDialog() {
        int style = 0;
        if(gameState == 128) {
            style = 2;
        } else
        if(gameState == 64 || dialogResult < 0) {
            style = 4;
        }
        drawMessageBox(6, 5, 118, 42, style);
        if(gameState == 64) {
            drawButtons(screenGraphics, sprites[7], texts[13], texts[12], 0);
            return;
        }
        if(gameState == 128) {
            drawButtons(screenGraphics, sprites[7], texts[215], null, 0);
        } else {
            drawButtons(screenGraphics, null, null, texts[1], 0);
            return;
        }
    }

    public final void drawOverlay(Graphics gg) {
        // During the tutorial the HUD stays hidden until step 81.
        if(gameMode == 3 && tutorialStep < 81) {
            return;
        }
        if(hudDirty) {
            gg.setClip(0, 120, 130, 10);
            drawBackground();
            int textY;
            int iconY;
            int starIcon;
            int hashIcon;
            // Battle mode puts the HUD in the top 8 pixel strip instead of the bottom row.
            if(battleMode) {
                gg.setClip(0, 0, 130, 8);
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
            gg.setClip(0, 0, 130, 130);
            if(hudFlags[0]) {
                sprites[8].selectColor(1);
                if(battleMode) {
                    String title = texts[gameMode != 5 ? 122 : 128];
                    drawButtons(gg, sprites[8], title, null, 0);
                }
                if(hudFlags[2]) {
                    sprites[8].drawText(gg, "0:", 85, textY, 20);
                    sprites[0].drawFrame(gg, 47, 95, iconY);
                }
                if(hudFlags[3]) {
                    sprites[8].drawText(gg, "*:", 28, textY, 20);
                    sprites[0].drawFrame(gg, starIcon, 38, iconY);
                }
                if(hudFlags[4]) {
                    sprites[8].drawText(gg, "#:", 56, textY, 20);
                    sprites[0].drawFrame(gg, hashIcon, 67, iconY);
                }
                sprites[8].selectColor(0);
                if(hudFlags[1]) {
                    if(!soundEnabled && autoPlay) {
                        drawButtons(gg, null, texts[0], null, 0);
                    } else
                    if(hudFlags[7]) {
                        sprites[0].drawFrame(gg, hudFlags[8] ? 48 : 49, 1, 129);
                    }
                }
            }
            hudDirty = false;
            gg.setClip(0, 0, 130, 130);
        }
    }

    public final void drawTimer() {
        sprites[8].selectColor(1);
        if(showTimer && !battleMode) {
            int seconds = (int)(elapsedMillis / 1000L);
            // Countdown shows the remaining seconds; mode 1 at difficulty 2 uses index 1 + 6 = 7,
            // a 600 second limit.
            int shown = countdown ? timeLimits[gameMode + difficulty * 3] - seconds : seconds;
            // The strip is repainted only when the whole second changes or a full redraw is
            // forced.
            if(lastSeconds != seconds || fullRedraw) {
                screenGraphics.setClip(70, 0, 60, 9);
                drawBackground();
                screenGraphics.setClip(0, 0, 130, 130);
                String timeText = formatTime((long)shown);
                int x = 128;
                // Drawn right to left; the colon gets a narrower step
                for(int pos = timeText.length() - 1; pos >= 0; pos--) {
                    // A '1' is drawn 2 pixels further left.
                    sprites[8].drawText(screenGraphics, String.valueOf(timeText.charAt(pos)), x - (timeText.charAt(pos) != '1' ? 0 : 2), 2, 24);
                    // For "mm:ss" the position length-3 is the colon, so the step after it is 3
                    // pixels instead of 7; "02:05" puts the digits at 128, 121, 111, 104, the
                    // colon at 114, and the clock icon at 97 - 14 = 83.
                    if(pos == timeText.length() - 3) {
                        x -= 3;
                        continue;
                    }
                    x -= 7;
                }
                sprites[0].drawFrame(screenGraphics, 29, x - 14, 1);
                if(gameMode <= 2) {
                    // Play time grows by the seconds passed since the last repaint, and only modes
                    // 0..2 have a slot; a forced redraw within the same second adds 0.
                    playTimes[gameMode + difficulty * 3] += seconds - lastSeconds;
                }
                lastSeconds = seconds;
            }
        }
        if(hudFlags[5]) {
            sprites[0].drawFrame(screenGraphics, 30, 122, 129);
        }
        if(inputMode == 2) {
            if((tickCount & 0xfL) < 8L) {
                sprites[8].drawWrappedText(screenGraphics, texts[94], 15, 121, 20);
            } else {
                hudDirty = true;
            }
        } else
        if(gameState == 512) {
            if((tickCount & 0xfL) < 8L) {
                sprites[8].drawWrappedText(screenGraphics, texts[95], 65, 121, 17);
            } else {
                hudDirty = true;
            }
        }
        sprites[8].selectColor(0);
    }

    /**
     * Gives zero-padded "mm:ss", so 125 seconds becomes "02:05"; from 1000 minutes on the text is
     * the fixed "999+".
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

    public final int writeInt(byte[] data, int value, int offset) {
        // Big-endian, most significant byte first; the byte cast keeps only the low 8 bits, so the
        // arithmetic shift on a negative value does no harm.
        data[offset] = (byte)((value & 0xff000000) >> 24);
        data[offset + 1] = (byte)((value & 0xff0000) >> 16);
        data[offset + 2] = (byte)((value & 0xff00) >> 8);
        data[offset + 3] = (byte)(value & 0xff);
        return offset + 4;
    }

    public final int readInt(byte[] data, int offset) {
        // Each shifted byte is masked to its own lane because Java bytes sign-extend; without the
        // masks bytes 00 00 01 FF would read as -1 instead of 511.
        return (0xff000000 & data[offset] << 24) | (0xff0000 & data[offset + 1] << 16) | (65280 & data[offset + 2] << 8) | (255 & data[offset + 3]);
    }

    public final boolean readBool(byte[] data, int offset) {
        // Only the exact byte 1 reads as true; any other value, including garbage, reads as false.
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
     * Serialises one section of the save buffer at fixed offsets: 0 is settings (bytes 0..8), 1 is
     * statistics (9..300), 2 is the current game (301..645, or 646..990 for modes 5 and up) and 3
     * is all of them, so the buffer must hold at least 991 bytes before a bonus game is saved.
     */
    public final void writeState(byte[] data, int section) {
        int offset;
        switch(section)
        {
        // An unknown section number writes nothing.
        default:
            return;

        case 0:
            offset = writeBool(data, soundEnabled, 0);
            offset = writeBool(data, gridLines, offset);
            offset = writeBool(data, highlightCells, offset);
            offset = writeBool(data, optionToggle, offset);
            offset = writeBool(data, showHint, offset);
            offset = writeBool(data, autoOption, offset);
            data[offset] = optionValue;
            offset++;
            data[offset] = (byte)optionLevel;
            offset++;
            data[offset] = lastChoice;
            return;

        case 1:
            // Statistics follow the 9 settings bytes
            offset = 9;
            for(int slot = 0; slot < 9; slot++) {
                offset = writeInt(data, playTimes[slot], offset);
                offset = writeInt(data, statPlayed[slot], offset);
                offset = writeInt(data, statWon[slot], offset);
                offset = writeInt(data, statBest[slot], offset);
                offset = writeInt(data, statLost[slot], offset);
                offset = writeInt(data, statStreak[slot], offset);
                offset = writeInt(data, statBestStreak[slot], offset);
                offset = writeInt(data, statScore[slot], offset);
            }
            writeInt(data, statTotal, offset);
            return;

        case 2:
            // Only the low byte of puzzleNumber is written, so the saved-game flag follows that
            // byte rather than the whole number.
            boolean hasGame = (Board.puzzleNumber & 0xff) > 0;
            if(gameMode >= 5) {
                // Each game record is 5 header bytes, 300 cell bytes and 10 ints (40 bytes), 345
                // in all, so the bonus slot starts at 301 + 345 = 646.
                offset = 646;
                hasSavedBonusGame = hasGame;
            } else {
                offset = 301;
                hasSavedGame = hasGame;
            }
            data[offset] = (byte)Board.puzzleNumber;
            offset++;
            data[offset] = (byte)gameMode;
            offset++;
            data[offset] = (byte)difficulty;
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
                    int state = Board.states[index] & 0xf;
                    // States 1 and 2 keep their content in cellData (pencil nibbles or clue
                    // bytes); every other state saves the placed digit from values.
                    short value = (state != 1 && state != 2)
                        ? Board.values[index]
                        : Board.cellData[index];
                    data[offset] = (byte)(value >> 8);
                    offset++;
                    data[offset] = (byte)(value & 0xff);
                    offset++;
                    // Third byte: the low 4 state bits shifted into bits 4..7, OR'd with bit 7 of
                    // the state byte and the cell flags.
                    data[offset] = (byte)((Board.states[index] & 0x80)
                        | (state << 4)
                        | Board.cellFlags[index]);
                    offset++;
                }

            }

            offset = writeInt(data, (int)(elapsedMillis / 1000L), offset);
            offset = writeInt(data, gameCounter, offset);
            offset = writeInt(data, gameProgress, offset);
            for(int tally = 0; tally < 4; tally++) {
                offset = writeInt(data, gameTallies[tally], offset);
            }
            offset = writeInt(data, gameBonus, offset);
            offset = writeInt(data, Board.moveCount, offset);
            writeInt(data, gameResult, offset);
            return;

        case 3:
            // Every section writes at absolute offsets, so the order of these calls does not
            // change the bytes; section 2 also refreshes hasSavedGame or hasSavedBonusGame.
            writeState(data, 1);
            writeState(data, 0);
            writeState(data, 2);
            return;
        }
    }
}
