import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends Canvas implements Runnable, PlayerListener {
    public static final int[] palette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881, 3117567,
            10132122, 8124919};
    public static final int[] highlightColors = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278,
            16762370};
    public static final int[] accentColors = {16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189, 16765440,
            16721189, 16721189, 16721189, 16711902, 16721189};
    public static long frameCount;
    public static long runTime;
    public static Graphics canvasGraphics;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public byte mode;
    public static SpriteSheet[] fonts = new SpriteSheet[11];
    public static Panel[] panels = new Panel[11];
    public static InputStream resourceStream;
    public static String resourceName;
    public static int loadIndex;
    public String[] texts;
    public static boolean screenChanged;
    public static boolean dirty;
    public static boolean loaded;
    public int[] cellCol = new int[9];
    public int[] cellRow = new int[9];
    public int scrollOffset;
    public byte phase;
    public byte subPhase;
    public int points;
    public byte keyCode;
    public int instruction;
    public int aboutState;
    public int aboutPage = 1;
    public String currentText;
    public int[] frameTimes;
    public int lineCount;
    public int[] lineOffsets;
    public short[] xPositions;
    public short[] yPositions;
    public int canvasWidth;
    public int canvasHeight;
    public int viewX;
    public int viewY;
    public static int lastKey;
    public static boolean gridActive;
    public static boolean soundEnabled = true;
    public static int cursorCol;
    public static int cursorRow;
    public static int savedCol;
    public static int savedRow;
    public static int score;
    public int regIdx;
    public static boolean gridVisible;
    public static boolean[] completed = {false, false, false, false, false, false, false, false, false};
    public String dialogText;
    public String helpText;
    public static boolean redrawMap;
    public boolean tutorialDone;
    public static int flagBits = 0;
    public static int heldKeys = 0;

    // 按当前教程步骤处理输入，返回 false 表示本帧不再继续
    public final boolean step() {
        // Steps 81 and above mean the tutorial is over; each call then reports it may continue.
        if (keyCode >= 81) {
            return true;
        }
        handleTimeout();
        byte pageType;
        // The page type is in bits 16-19. For types 2, 3 and 4, some key or flag states stop the
        // step for this frame before any script advance.
        if ((pageType = (byte) (instruction >> 16 & 0xf)) == 2) {
            if ((heldKeys & 0x550f) != 0 && !soundEnabled && !gridActive && keyCode != 73 || (heldKeys & 0xf) != 0 && soundEnabled || !panels[0].ready) {
                return false;
            }
        } else if (pageType == 3) {
            if ((flagBits & 0x1aa80) != 0 && !soundEnabled || (flagBits & 0x1ff80) != 0 && soundEnabled || (flagBits & 0x1f0810) != 0) {
                return false;
            }
        } else if (pageType == 4 && (flagBits & 0x40000) != 262144) {
            return false;
        }
        if (keyCode == 49) {
            // Moves on only when the cursor is on the cell stored in entry 50 (column in bits
            // 24-27, row in bits 20-23) and lastKey is 1.
            if (cursorCol == (byte) (tutorialScript[50] >> 24 & 0xf) && cursorRow == (byte) (tutorialScript[50] >> 20 & 0xf) && lastKey == 1) {
                // A step word holds its next step index in bits 8-15 and its text index in bits
                // 24-31. The mask removes sign extension from the shift.
                keyCode = (byte) (instruction >> 8 & 0xff);
                instruction = tutorialScript[keyCode];
                showSystemMenu(texts[instruction >> 24 & 0xff], 4);
                dirty = true;
                return false;
            }
        } else if (keyCode != 53 && keyCode != 55) {
            if (keyCode == 61) {
                if (lastKey == 1) {
                    gridVisible = true;
                    keyCode = 63;
                    instruction = tutorialScript[keyCode];
                    setKeyMode(1024);
                    showSystemMenu(texts[instruction >> 24 & 0xff], 4);
                    dialogText = null;
                    helpText = null;
                    dirty = true;
                }
            } else if (keyCode == 71) {
                if (lastKey == 1) {
                    keyCode = 73;
                    instruction = tutorialScript[keyCode];
                    showSystemMenu(texts[instruction >> 24 & 0xff], 4);
                    dirty = true;
                }
            } else if (keyCode == 73) {
                if (!completed[6]) {
                    playSound(4, false);
                    keyCode = 74;
                    instruction = tutorialScript[keyCode];
                    setKeyMode(1024);
                    // The count is read from the new step 74, and its cell entries follow it
                    // directly. Each entry gives column, row and value in bits 24-27, 20-23 and
                    // 16-19.
                    for (int idx = 0; idx < (byte) (instruction >> 20 & 0xf); idx++) {
                        int spawnInstr = tutorialScript[keyCode + 1 + idx];
                        applyCellAction((byte) (spawnInstr >> 24 & 0xf), (byte) (spawnInstr >> 20 & 0xf), (byte) (spawnInstr >> 16 & 0xf), 3);
                    }
                    showSystemMenu(texts[instruction >> 24 & 0xff], 4);
                    dialogText = null;
                    helpText = null;
                    gridVisible = false;
                    dirty = true;
                }
            } else {
                if (keyCode == 80) {
                    // Step 81 is reached only once the view sits exactly at the centre offset (130
                    // - size) / 2. For a 200-pixel canvas that offset is -35.
                    if (viewX == (130 - canvasWidth) / 2 && viewY == (130 - canvasHeight) / 2) {
                        keyCode = 81;
                        setKeyMode(1);
                        playSound(0, true);
                        playSound(2, true);
                        playSound(3, true);
                        playSound(4, true);
                        playSound(5, true);
                        playSound(1, true);
                        gridVisible = true;
                        tutorialDone = true;
                        runTime = 0L;
                        dirty = true;
                        updateBoard(true);
                        redrawMap = true;
                        recenterView();
                    } else {
                        int dyx;
                        // A positive gap is closed at most 5 pixels per call, while a negative gap
                        // is taken in full. The vertical gap is limited to 5 in either direction:
                        // with viewY 0 and target -35, viewY becomes -5.
                        int dx = (dyx = (130 - canvasWidth) / 2 - viewX) < 5 ? dyx : 5;
                        viewX += dx;
                        int distY;
                        int dy = Math.abs(distY = (130 - canvasHeight) / 2 - viewY) < 5 ? Math.abs(distY) : 5;
                        if (distY < 0) {
                            dy = -dy;
                        }
                        viewY += dy;
                        refreshView();
                    }
                    // Every panning call returns false, so later input handling waits until
                    // centring finishes.
                    return false;
                }
                if ((flagBits & 0x810) != 0) {
                    keyCode = (byte) (instruction >> 8 & 0xff);
                    instruction = tutorialScript[keyCode];
                    showSystemMenu(texts[instruction >> 24 & 0xff], 4);
                    dirty = true;
                    // Steps 35, 37 and 45 apply their following cell entries with mode 2 instead
                    // of taking a step-specific action.
                    if (keyCode != 35 && keyCode != 37 && keyCode != 45) {
                        if (keyCode == 49) {
                            cursorCol = (byte) (tutorialScript[51] >> 24 & 0xf);
                            cursorRow = (byte) (tutorialScript[51] >> 20 & 0xf);
                            showSimpleMap();
                            setKeyMode(1);
                            redrawMap = true;
                            return false;
                        }
                        if (keyCode == 53) {
                            setKeyMode(1);
                            return false;
                        }
                        if (keyCode == 58) {
                            panels[0].setPanel(6);
                            panels[0].setPosition(xPositions[(byte) (tutorialScript[59] >> 24 & 0xf)] + 5, yPositions[(byte) (tutorialScript[59] >> 20 & 0xf)]);
                            panels[0].active = true;
                        } else {
                            if (keyCode == 61) {
                                // The cursor is saved before it jumps to the scripted cell.
                                savedCol = cursorCol;
                                savedRow = cursorRow;
                                cursorCol = (byte) (tutorialScript[62] >> 24 & 0xf);
                                cursorRow = (byte) (tutorialScript[62] >> 20 & 0xf);
                                showSimpleMap();
                                redrawMap = true;
                                recenterView();
                                setKeyMode(16);
                                return false;
                            }
                            if (keyCode == 64) {
                                panels[0].setPanel(7);
                                panels[0].setPosition(16, 43);
                                panels[0].active = true;
                                gridVisible = false;
                                dirty = true;
                            } else if (keyCode != 66 && keyCode != 68) {
                                if (keyCode == 70) {
                                    dialogText = null;
                                    helpText = null;
                                    showSimpleMap();
                                } else {
                                    if (keyCode == 71) {
                                        savedCol = cursorCol;
                                        savedRow = cursorRow;
                                        cursorCol = (byte) (tutorialScript[72] >> 24 & 0xf);
                                        cursorRow = (byte) (tutorialScript[72] >> 20 & 0xf);
                                        showSimpleMap();
                                        redrawMap = true;
                                        recenterView();
                                        playSound(4, true);
                                        gridVisible = true;
                                        setKeyMode(1);
                                        dirty = true;
                                        return false;
                                    }
                                    if (keyCode == 80) {
                                        return false;
                                    }
                                }
                            } else {
                                // Step 66 selects row 0 and step 68 row 1, so the panel goes to y
                                // 79 or 89. renderInfoPanel uses the same offset.
                                regIdx = keyCode == 66 ? 0 : 1;
                                panels[0].setPanel(7);
                                panels[0].setPosition(0, 79 + regIdx * 10);
                                panels[0].active = true;
                                gridVisible = false;
                                dirty = true;
                            }
                        }
                    } else {
                        for (int idx = 0; idx < (byte) (instruction >> 20 & 0xf); idx++) {
                            int spawnInstr = tutorialScript[keyCode + 1 + idx];
                            applyCellAction((byte) (spawnInstr >> 24 & 0xf), (byte) (spawnInstr >> 20 & 0xf), (byte) (spawnInstr >> 16 & 0xf), 2);
                        }
                    }
                }
            }
        } else if (lastKey == 1024) {
            // A correct cell moves to the step's successor; a wrong one always goes to step 55.
            int cellIdx = cursorRow * Board.width + cursorCol;
            if (Board.cells[cellIdx] == Board.solution[cellIdx]) {
                gridVisible = false;
                redrawMap = true;
                updateBoard(true);
                keyCode = (byte) (instruction >> 8 & 0xff);
                instruction = tutorialScript[keyCode];
            } else {
                keyCode = 55;
                instruction = tutorialScript[keyCode];
                setKeyMode(1);
            }
            showSystemMenu(texts[instruction >> 24 & 0xff], 4);
            dirty = true;
        }
        return true;
    }

    public final void render() {
        // From step 80 on, which covers panning and the finished tutorial, nothing is drawn here.
        if (keyCode >= 80) {
            return;
        }
        // A step with one entry of type 8 or type 9 is drawn as the menu or the info panel instead
        // of over the board.
        if ((byte) (instruction >> 20 & 0xf) == 1 && (byte) (tutorialScript[keyCode + 1] >> 28 & 0xf) == 8) {
            renderMenu();
            return;
        }
        if ((byte) (instruction >> 20 & 0xf) == 1 && (byte) (tutorialScript[keyCode + 1] >> 28 & 0xf) == 9) {
            renderInfoPanel();
            return;
        }
        // The view translate applied here is undone after the loop. It must stay paired, because
        // canvasGraphics is shared by all drawing.
        canvasGraphics.setClip(0, 0, 130, 130);
        canvasGraphics.translate(viewX, viewY);
        byte pageIdr;
        if ((pageIdr = (byte) (instruction >> 20 & 0xf)) > 0) {
            for (int i = 0; i < pageIdr; i++) {
                int instr;
                // 脚本指令按位打包，最高 4 位为指令类型
                switch ((byte) ((instr = tutorialScript[keyCode + 1 + i]) >> 28 & 0xf)) {
                    case 0:
                        // Blinks on a 20-frame cycle, with the text shown in frames 0 to 9. A
                        // nonzero bits 4-7 value restricts the text to alternate cycles: 1 shows
                        // on even cycles and 2 on odd ones. For example, frameCount 25 is cycle 1,
                        // so only value 2 draws. Any other value never draws, and the icon is
                        // skipped as well.
                        if (frameCount % 20L < 10L) {
                            byte fontClr;
                            if ((fontClr = (byte) (instr >> 4 & 0xf)) != 0 && frameCount / 20L % 2L != fontClr - 1) {
                                break;
                            }
                            fonts[5].selectColor((byte) (instr >> 8 & 0xff));
                            fonts[5].drawText(canvasGraphics, String.valueOf((byte) (instr >> 16 & 0xf)), xPositions[(byte) (instr >> 24 & 0xf)] + 6,
                                    yPositions[(byte) (instr >> 20 & 0xf)] + 5, 3);
                            break;
                        }
                        drawCellIcon(canvasGraphics, (byte) (instr >> 24 & 0xf), (byte) (instr >> 20 & 0xf), 6);
                        break;
                    case 1:
                        {
                            // Each 3-bit field stores a cell index plus one, so the fields must
                            // hold 1 to 7; a stored 0 would index -1.
                            int triX1 = (byte) (instr >> 25 & 7) - 1;
                            int triY1 = (byte) (instr >> 22 & 7) - 1;
                            int triX2 = (byte) (instr >> 19 & 7) - 1;
                            int triY2 = (byte) (instr >> 16 & 7) - 1;
                            int triX3 = (byte) (instr >> 13 & 7) - 1;
                            int triY3 = (byte) (instr >> 10 & 7) - 1;
                            int triX4 = (byte) (instr >> 7 & 7) - 1;
                            int triY4 = (byte) (instr >> 4 & 7) - 1;
                            // For i == 0 this reads the step's own header word, not an earlier
                            // entry.
                            int prevInstr = tutorialScript[keyCode + i];
                            if (frameCount % 20L < 10L) {
                                if ((byte) (prevInstr >> 28 & 0xf) == 4) {
                                    drawCellIcon(canvasGraphics, (byte) (prevInstr >> 20 & 0xf), (byte) (prevInstr >> 16 & 0xf), 1);
                                }
                                canvasGraphics.setClip(0, 0, 130, 130);
                                canvasGraphics.setColor(16711680);
                                // Draws edges 1-2, 2-4, 1-3 and 3-4, each offset 11 pixels into
                                // its cell.
                                canvasGraphics.drawLine(xPositions[triX1] + 11, yPositions[triY1] + 11, xPositions[triX2] + 11, yPositions[triY2] + 11);
                                canvasGraphics.drawLine(xPositions[triX2] + 11, yPositions[triY2] + 11, xPositions[triX4] + 11, yPositions[triY4] + 11);
                                canvasGraphics.drawLine(xPositions[triX1] + 11, yPositions[triY1] + 11, xPositions[triX3] + 11, yPositions[triY3] + 11);
                                canvasGraphics.drawLine(xPositions[triX3] + 11, yPositions[triY3] + 11, xPositions[triX4] + 11, yPositions[triY4] + 11);
                                break;
                            }
                            // The off half of the blink restores the outline area from backBuffer.
                            // It clips to the box from corner 1 to corner 4 with a 2-pixel margin,
                            // so corner 4 must lie below and right of corner 1 to give a positive
                            // size.
                            canvasGraphics.setClip(xPositions[triX1] + 11 - 2, yPositions[triY1] + 11 - 2, xPositions[triX4] - xPositions[triX1] + 4,
                                    yPositions[triY4] - yPositions[triY1] + 4);
                            // The anchor 20 is Graphics.TOP | Graphics.LEFT.
                            canvasGraphics.drawImage(backBuffer, 0, 0, 20);
                            if ((byte) (prevInstr >> 28 & 0xf) == 4) {
                                drawCellIcon(canvasGraphics, (byte) (prevInstr >> 20 & 0xf), (byte) (prevInstr >> 16 & 0xf), (byte) (prevInstr >> 8 & 0xff));
                            }
                            break;
                        }
                    case 2:
                        {
                            String text;
                            if ((instr >> 20 & 0xff) == 103) {
                                String full;
                                // Text 103 picks texts[103] or texts[104] by the sound setting and
                                // keeps the part before the first '^'. Both strings must contain a
                                // '^', or substring gets -1.
                                text = (full = texts[(instr >> 20 & 0xff) + (soundEnabled ? 0 : 1)]).substring(0, full.indexOf(94));
                            } else {
                                text = texts[instr >> 20 & 0xff];
                            }
                            fonts[7].selectColor(0);
                            // Subtracting viewX and viewY cancels the translate, so this line
                            // stays fixed at screen position (65, 127).
                            fonts[7].drawText(canvasGraphics, text, 65 - viewX, 125 - viewY + 2, 3);
                            break;
                        }
                    case 4:
                        // Only a column field of 0 scans the board. Type-2 cells are marked by the
                        // low byte (icon 13) or the second byte (icon 12) of cellFlags. Type 0
                        // shows both, 13 or 12 shows only that one, and the off phase covers any
                        // marked cell with icon 1.
                        if ((byte) (instr >> 24 & 0xf) == 0) {
                            for (int reqX = 0; reqX < Board.width; reqX++) {
                                for (int reqY = 0; reqY < Board.height; reqY++) {
                                    int idx = reqY * Board.width + reqX;
                                    if ((Board.cellTypes[idx] & 0xf) == 2) {
                                        int cosmicH = Board.cellFlags[idx] & 0xff;
                                        int cosmicL = (Board.cellFlags[idx] & 0xff00) >> 8;
                                        byte type = (byte) (instr >> 8 & 0xff);
                                        if (frameCount % 20L < 10L) {
                                            if (cosmicH != 0 && (type == 13 || type == 0)) {
                                                drawCellIcon(canvasGraphics, reqX, reqY, 13);
                                            }
                                            if (cosmicL != 0 && (type == 12 || type == 0)) {
                                                drawCellIcon(canvasGraphics, reqX, reqY, 12);
                                            }
                                        } else if (cosmicH != 0 || cosmicL != 0) {
                                            drawCellIcon(canvasGraphics, reqX, reqY, 1);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        {
                            short iconX1 = xPositions[(byte) (instr >> 24 & 0xf)];
                            short iconY1 = yPositions[(byte) (instr >> 20 & 0xf)];
                            // Flashes between two colours, two frames each.
                            canvasGraphics.setColor((frameCount & 3L) < 2L ? palette[0] : 11455948);
                            fillRectAt(canvasGraphics, iconX1, iconY1, 11, 11);
                            fonts[0].drawFrame(canvasGraphics, 35, iconX1, iconY1);
                            break;
                        }
                    case 6:
                        // The icon is drawn one row above the scripted cell.
                        drawCellIcon(canvasGraphics, (byte) (instr >> 24 & 0xf), (byte) (instr >> 20 & 0xf) - 1, 6);
                        panels[0].draw(0, 0, 0, true);
                        break;
                    default:
                        break;
                }
            }
        }
        canvasGraphics.translate(-viewX, -viewY);
        canvasGraphics.setClip(0, 0, 130, 130);
        // The message box is left out during step 61.
        if (keyCode != 61) {
            drawMessageBox(1, 86, 98, 30, 2);
        }
        if (dirty) {
            fonts[0].drawFrame(canvasGraphics, 30, 122, 129);
        }
    }

    public final void renderMenu() {
        // The static frame and the item list are redrawn only when dirty. Everything from the
        // cursor cell down is drawn every frame.
        if (dirty) {
            drawBackground();
        }
        if (dirty) {
            canvasGraphics.setClip(0, 0, 130, 130);
            canvasGraphics.setColor(16677665);
            canvasGraphics.fillRect(9, 13, 109, 14);
            canvasGraphics.setColor(12337664);
            canvasGraphics.fillRect(9, 27, 109, 91);
            canvasGraphics.setColor(16763411);
            for (int i = 0; i < 2; i++) {
                canvasGraphics.drawRect(9 + i, 13 + i, 109 - 2 * i, 105 - 2 * i);
            }
            canvasGraphics.drawLine(9, 27, 118, 27);
            canvasGraphics.fillRect(9, 43, 109, 12);
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawRect(11, 43, 105, 11);
            fonts[7].drawText(canvasGraphics, texts[menuTable[70]], 65, 21, 3);
            // The item count is in bits 20-23 of menuTable[71], and the items start at
            // menuTable[72]. Rows are 12 pixels apart, starting at y 37.
            for (int i = 0; i < (byte) (menuTable[71] >> 20 & 0xf); i++) {
                int idx = menuTable[72 + i] >> 24 & 0xff;
                String s1 = texts[idx];
                fonts[7].drawText(canvasGraphics, s1, 65, 31 + i * 12 + 6, 3);
            }
        }
        canvasGraphics.setColor(12337664);
        // Clears the cursor cell before the panel draws over it, so no earlier cursor image stays.
        canvasGraphics.fillRect(16, 29, 11, 14);
        panels[0].draw(0, 0, 0, true);
        canvasGraphics.setColor(12337664);
        fillRectAt(canvasGraphics, 0, 120, 130, 10);
        canvasGraphics.setColor(palette[0]);
        canvasGraphics.drawLine(0, 120, 130, 120);
        fonts[7].selectColor(0);
        fonts[7].drawText(canvasGraphics, texts[95], 65, 127, 3);
        fonts[0].drawFrame(canvasGraphics, 30, 122, 129);
    }

    public final void renderInfoPanel() {
        if (dirty) {
            // The text is built only on dirty frames; '^' breaks lines in the message text. The
            // last value is 4 for row 0 and 10 for row 1.
            dialogText = new StringBuffer().append(texts[52]).append(": ").append(score).append("^^^^").append(texts[50]).append("^^")
                    .append(texts[51]).append("^^^^").append(texts[112]).append(" ").append(regIdx == 0 ? 4 : 10).toString();
            helpText = null;
        }
        drawMessageBox(6, 5, 118, 42, 2);
        canvasGraphics.setColor(16677665);
        // This highlights the selected row: y 65 for regIdx 0 and y 75 for regIdx 1.
        canvasGraphics.fillRect(0, 79 + regIdx * 10 - 14, 11, 14);
        fonts[7].selectColor(0);
        fonts[7].drawText(canvasGraphics, dialogText, 4, 61, 20);
        panels[0].draw(0, 0, 0, true);
        canvasGraphics.setColor(12337664);
        fillRectAt(canvasGraphics, 0, 120, 130, 10);
        canvasGraphics.setColor(palette[0]);
        canvasGraphics.drawLine(0, 120, 130, 120);
        fonts[7].selectColor(0);
        fonts[7].drawText(canvasGraphics, texts[95], 65, 127, 3);
        fonts[0].drawFrame(canvasGraphics, 30, 122, 129);
    }

    public final void updateScreen() {
        if (dirty) {
            canvasGraphics.setClip(0, 0, 130, 130);
            canvasGraphics.setColor(12337664);
            canvasGraphics.fillRect(0, 0, 130, 130);
            drawButtons(canvasGraphics, null, texts[0], null, 0);
            drawButtons(canvasGraphics, fonts[7], null, texts[205], 0);
        }
        switch (aboutState) {
            // The first call only sets page 0 and requests a new screen; nothing of the page is
            // drawn until the next call.
            case 0:
                aboutState = 1;
                aboutPage = 0;
                screenChanged = true;
                return;
            case 1:
                if (dirty) {
                    if (aboutPage == 0) {
                        int indexOf;
                        // Page 0 puts the version string in place of the first '#' in texts[181].
                        // Without a '#', currentText keeps its previous value, which may still be
                        // null on the first draw.
                        if ((indexOf = texts[181].indexOf("#")) >= 0) {
                            currentText = new StringBuffer().append(texts[181].substring(0, indexOf)).append("1.1.2")
                                    .append(texts[181].substring(indexOf + 1)).toString();
                        }
                        fonts[7].drawWrappedText(canvasGraphics, currentText, 65, 65, 3);
                    } else {
                        currentText = texts[181 + aboutPage];
                        this.frameTimes = new int[30];
                        int len = currentText.length();
                        int idx = 1;
                        // Builds frameTimes as (type, start, end) triples, one per segment, with
                        // segments split at '^'. The first triple is type 0 and starts at index 1,
                        // so character 0 is never shown. A '^' must not be the first or last
                        // character, because charAt(i - 1) or charAt(i + 1) would then go out of
                        // range. 30 entries hold at most 10 segments.
                        boolean closing = true;
                        this.frameTimes[0] = 0;
                        this.frameTimes[1] = 1;
                        // 以 '^' 分行，记录每段的类型与起止位置
                        for (int i = 0; i < len; i++) {
                            char ch;
                            if ((ch = currentText.charAt(i)) == '^') {
                                if (currentText.charAt(i - 1) != '^') {
                                    // When a '^' follows '`', the segment ends before the backtick
                                    // and the following segments become type 1. A later "^`"
                                    // switches back to type 0 and starts after the backtick. Runs
                                    // of '^' produce only one break.
                                    if (currentText.charAt(i - 1) == '`') {
                                        closing = false;
                                        this.frameTimes[++idx] = i - 1;
                                    } else {
                                        this.frameTimes[++idx] = i;
                                    }
                                }
                                if (currentText.charAt(i + 1) != '^') {
                                    if (!closing && currentText.charAt(i + 1) != '`') {
                                        this.frameTimes[++idx] = 1;
                                        this.frameTimes[++idx] = i + 1;
                                    } else {
                                        this.frameTimes[++idx] = 0;
                                        if (closing) {
                                            this.frameTimes[++idx] = i + 1;
                                        } else {
                                            closing = true;
                                            this.frameTimes[++idx] = i + 2;
                                        }
                                    }
                                }
                            }
                        }
                        this.frameTimes[++idx] = currentText.length();
                        this.lineOffsets = new int[idx];
                        int totalH = 0;
                        lineCount = 0;
                        // Line heights: type 0 then type 0 adds 12, type 0 then type 1 adds 16,
                        // type 1 then type 0 adds 18, type 1 then type 1 adds 12. The last line's
                        // advance is removed afterwards, so the block can be centred on y 65.
                        for (int i = 0; i < idx; i += 3) {
                            currentText.substring(this.frameTimes[i + 1], this.frameTimes[i + 2]);
                            if (this.frameTimes[i] == 0) {
                                this.lineOffsets[lineCount] = totalH;
                                lineCount++;
                                if (i + 3 < idx && this.frameTimes[i + 3] == 0) {
                                    totalH += 12;
                                } else {
                                    totalH += 16;
                                }
                            } else {
                                this.lineOffsets[lineCount] = totalH;
                                lineCount++;
                                if (i + 3 < idx && this.frameTimes[i + 3] == 0) {
                                    totalH += 18;
                                } else {
                                    totalH += 12;
                                }
                            }
                        }
                        totalH -= 12;
                        canvasGraphics.setColor(16777215);
                        for (int i = 0; i < lineCount; i++) {
                            String line = currentText.substring(this.frameTimes[i * 3 + 1], this.frameTimes[i * 3 + 2]);
                            if (this.frameTimes[i * 3] == 0) {
                                // measureText stores its result in the static
                                // SpriteSheet.textWidth, so it must run right before that field is
                                // read.
                                fonts[7].measureText(line);
                                int fwidth = SpriteSheet.textWidth;
                                // Type 0 lines are underlined and centred on x 65. For width 41
                                // the line runs from x 43 to x 85.
                                canvasGraphics.drawLine(65 - (fwidth + 1) / 2 - 1, 65 - totalH / 2 + this.lineOffsets[i] + 1, 65 + fwidth / 2,
                                        65 - totalH / 2 + this.lineOffsets[i] + 1);
                            }
                            fonts[7].drawText(canvasGraphics, line, 65, 65 - totalH / 2 + this.lineOffsets[i], 33);
                        }
                    }
                }
                if ((flagBits & 0x80810) != 0) {
                    // There are 11 pages, numbered 0 to 10; pages 1 to 10 read texts[182] to
                    // texts[191].
                    aboutPage = (aboutPage + 1) % 11;
                    screenChanged = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * These arrays are rebuilt on every dirty draw of pages 1 to 10, so dropping them only frees
     * memory between draws.
     */
    public final void releaseLineData() {
        frameTimes = null;
        lineOffsets = null;
    }
}
