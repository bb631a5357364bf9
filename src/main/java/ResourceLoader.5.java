import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class ResourceLoader extends Canvas implements Runnable, PlayerListener {
    public static final int[] palette =
        {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881,
         3117567, 10132122, 8124919};
    public static final int[] accentColors = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278, 16762370};
    public static long elapsedMillis;
    public static Graphics mainGraphics;
    public static Image backBuffer2;
    public static Graphics bufferGraphics;
    public static Image backImage;
    public static Board board = new Board();
    public static Graphics overlayGraphics;
    public int initPhase;
    public byte gameState;
    public int selectedMenu;
    public static SpriteSheet[] fonts = new SpriteSheet[11];
    public static Panel[] panels = new Panel[11];
    public static String statusText;
    public String[] strings;
    public static final int[] altColors = {16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238, 16379894, 14480125, 15462138, 14810804, 15070207, 16446969};
    public static Random random = new Random();
    public static boolean dirty;
    public static boolean needsRedraw;
    public static boolean actionPressed;
    public int[] counters = new int[4];
    public int boardState;
    public int correctMarks;
    public int attempts;
    /**
     * cellRow, cellCol and bestTimes have nine entries each.
     */
    public int[] cellRow = new int[9];
    public int[] cellCol = new int[9];
    public int[] bestTimes = new int[9];
    public static boolean debugMode;
    public static boolean paused;
    public byte curSpeed;
    public byte curHold;
    public byte curFlip;
    public byte keyCode;
    public int instruction;
    public static int level;
    public static int difficulty;
    public short[] xPositions;
    public short[] yPositions;
    public int canvasWidth;
    public int canvasHeight;
    public int boardX;
    public int boardY;
    public static int actionState;
    public static int actionCode;
    public static int animFrame;
    public static boolean autoPlay;
    public static boolean exitRequest;
    public static boolean battleMode;
    public static boolean completed;
    public static boolean autoReveal = true;
    public static int cursorCol;
    public static int cursorRow;
    public static int cursorIndex;
    public static int ammo;
    public static int hitCount;
    public static int markX;
    public static int jumpCount;
    public static int markY;
    public static int armor;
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
    public static int drawX;
    public static int drawY;
    public static boolean boardVisible;
    /**
     * Nine channel flags, indexed 0 to 8 by setSoundChannel.
     */
    public static boolean[] flags = new boolean[] {
        false, false, false, false, false, false, false, false, false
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
    public int lastAction;
    public int lastCellY;
    public int jumpHeight;
    public int anchor;
    public int keyIndex;
    public int pageCount;
    public short[] columnLayout;
    public short[] noiseTable;
    public String dialogText;
    public String hintText;
    public int countdownMillis;
    private static int[] cacheA;
    private static int[] cacheB;
    private static int[] cacheC;
    private static int[] cacheD;
    public static boolean overlayDirty;
    public boolean boardChanged;
    public boolean gameStarted;
    public static int elapsedSeconds;

    public final void runStage(boolean firstRun) {
        switch (initPhase) {
        case 3:
        	break;
        case 4:
            resetGame();

            // Level 6 is played on level 5 data with battle mode on.
            if ((level == 6) && firstRun) {
                level = 5;
                battleMode = true;
            }

            break;
        case 5:
            backImage = loadBackground(pickNextChoice());

            break;
        case 6:
            loadAnimSlot(4, "/win.dat", 0);
            panels[4].visible = true;
            panels[4].setFrame(0);
            panels[4].setPosition(65, 65);

            break;
        case 7:
            loadAnimSlotPacked(9, 1095761920, "/res.dat", 7);
            loadAnimSlotPacked(7, 1074266112, "/res.dat", 9);
            // Slot 8 shares the sheet loaded into slot 7 rather than loading its own.
            fonts[8] = fonts[7];

            if (battleMode && firstRun) {
                setState(38);
            }

            break;
        case 8:
            if (firstRun) {
                if (level >= 4) {
                    Board.clear();
                    applyCellAction(0, 0, 0, 0);

                    for (int i = 1; i < Board.width; i++) {
                        // Row 0 cells take a value from the height, and column 0 cells a value
                        // from the width shifted up 8 bits, so the two stay apart in one int while
                        // the low one fits in 8 bits.
                        applyCellAction(i, 0, triangularSum(Board.height), 0);
                    }

                    for (int i = 1; i < Board.height; i++) {
                        applyCellAction(0, i, triangularSum(Board.width) << 8, 0);
                    }
                } else {
                    Board.generate();
                    boardState = Board.mode;

                    if (autoReveal) {
                        int bonus = 0;
                        int[] amounts = {5, 2, 8, 4, 11, 6};

                        if ((level <= 2) && !completed) {
                            // One slot per level and difficulty pair, 0 to 8, matching the
                            // nine-entry cellRow and cellCol arrays. Level 2 at difficulty 1 is
                            // slot 5.
                            int slot = level + (3 * difficulty);

                            // The more often this slot has been counted, the fewer free cells it
                            // gets. At difficulty 1, a count of 3 reveals amounts[2] = 8 cells, 7
                            // reveals 4, and 10 or more reveals none.
                            if (cellCol[slot] < 5) {
                                bonus = amounts[difficulty * 2];
                            } else if (cellCol[slot] < 10) {
                                bonus = amounts[(difficulty * 2) + 1];
                            }

                        	for (int j = 0; j < bonus; j++) {
                        		revealSafeCell();
                            }

                            // The refresh and the clearing of channels 7 and 8 happen only if at
                            // least one cell was actually revealed.
                            if (bonus > 0) {
                            	Board.refresh();
                            	setSoundChannel(7, false);
                                setSoundChannel(8, false);
                            }
                        }
                    }
                }

                switch (level) {
                case 0:
                case 5:
                    score = 40;

                    break;
                case 1:
                    score = 20;

                    break;
                case 2:
                    score = 10;

                    break;
                case 3:
                    score = 100;

                    break;

                default:
                    break;
                }

                if (level < 3) {
                    cellRow[level + (3 * difficulty)]++;
                }

                // A later call with firstRun false restores from slot 2, the same slot written
                // here.
                saveGame(2);
            } else {
                Board.clear();
                loadGame(2);

                if (!battleMode && Board.pendingCount > 0) {
                	Board.refresh();
                }
            }

            hitCount = 0;
            ammo = 0;
            layoutBoard();

            baseX = 0;
            attackTicks = 0;
            baseY = 0;
            animTicks = 0;
            offsetX = 0;
            hitTicks = 0;
            // Rebuilt at canvas size on every entry, since resetGame drops it.
            backBuffer2 = Image.createImage(canvasWidth, canvasHeight);
            bufferGraphics = backBuffer2.getGraphics();

            break;
        case 9:
            prepareBoard(true);
            cursorIndex = 0;
            cursorRow = 0;
            cursorCol = 0;

            // The test reads the cell by row and column while the bound uses cursorIndex, so
            // advance must move all three together. If every cell equals 2, the cursor falls back
            // to the origin below.
            while ((cursorIndex < (Board.width * Board.height))
                    && (Board.cells[
                        (cursorRow * Board.width) + cursorCol] == 2)) {
                advance(true);
            }

            if (cursorIndex >= (Board.width * Board.height)) {
                cursorIndex = 0;
                cursorRow = 0;
                cursorCol = 0;
            }

            loadCurrentCell();

            break;
        case 10:
            if (level == 3) {
                setActionState(1024);
                setSoundChannel(0, false);
                setSoundChannel(2, false);
                setSoundChannel(3, false);
                setSoundChannel(4, false);
                setSoundChannel(5, true);
                setSoundChannel(1, false);
                boardVisible = false;
                gameStarted = false;
                // The top byte of instruction selects the message string.
                showMessage(strings[(instruction >> 24) & 255], 4);
                dialogText = null;
                hintText = null;
            } else {
                setActionState(1);
                setSoundChannel(0, true);
                setSoundChannel(2, true);
                setSoundChannel(3, true);
                setSoundChannel(4, true);
                setSoundChannel(5, true);
                setSoundChannel(1, !battleMode);
                boardVisible = true;
                gameStarted = true;
            }

            // Integer division drops partial seconds, so 2999 ms gives 2.
            elapsedSeconds = (int) (elapsedMillis / 1000);
            selectOption(0, true);
            overlayDirty = true;

            break;

        default:
            // A phase without its own step ends loading, in state 20 for levels 4 and up, 16
            // otherwise.
            setState((level >= 4) ? 20 : 16);

            break;
        }

        // Each call does one loading step, then moves to the next phase.
        initPhase++;
        dirty = true;
    }

    public final void resetGame() {
        backBuffer2 = null;
        bufferGraphics = null;
        backImage = null;

        // Slot 4 is released and nulled here, and phase 6 fills it again.
        if (fonts[4] != null) {
            fonts[4].releaseAll();
            fonts[4] = null;
        }

        if (panels[4] != null) {
            panels[4].image = null;
            panels[4] = null;
        }

        cacheA = null;
        cacheB = null;
        cacheC = null;
        cacheD = null;

        cursorIndex = 0;
        cursorRow = 0;
        cursorCol = 0;
        inputPhase = 0;
        boardState = 0;
        counters[0] = counters[1] = counters[2] = counters[3] = 0;
        attempts = 0;
        correctMarks = 0;
        boardChanged = false;
        autoPlay = false;
        elapsedMillis = 0L;
        elapsedSeconds = 0;
        jumpHeight = 0;
        anchor = 0;
        lastCellY = 0;
        lastAction = 0;
        setSoundChannel(7, false);
        setSoundChannel(8, false);
        setSoundChannel(6, false);
        setSoundChannel(1, false);
        Board.reset();
        debugMode = false;
        exitRequest = false;
    }

    public final void animateCursor() {
        int prevBaseX;
        int prevBaseY;

        if (animating) {
            // Bit 1 marks horizontal motion and bit 2 vertical; paintScrollbars redraws only the
            // bars whose bit is set, then clears both.
            digitBuffer = (byte) (((attackTicks != offsetX) ? 1 : 0));
            digitBuffer |= (byte) (((animTicks != hitTicks) ? 2 : 0));

            // Each call moves the shown scroll position 4 pixels toward its target and clamps it
            // so it lands exactly. Going from 0 to 24 takes six calls.
            if (attackTicks != offsetX) {
                if (attackTicks > offsetX) {
                    attackTicks -= 4;

                    if (attackTicks < offsetX) {
                        attackTicks = offsetX;
                    }
                } else {
                    attackTicks += 4;

                    if (attackTicks > offsetX) {
                        attackTicks = offsetX;
                    }
                }
            }

            if (animTicks != hitTicks) {
                if (animTicks > hitTicks) {
                    animTicks -= 4;

                    if (animTicks < hitTicks) {
                        animTicks = hitTicks;
                    }
                } else {
                    animTicks += 4;

                    if (animTicks > hitTicks) {
                        animTicks = hitTicks;
                    }
                }
            }

            if ((attackTicks == offsetX) && (animTicks == hitTicks)) {
                animating = false;
            }
        }

        prevBaseX = baseX;
        prevBaseY = baseY;

        // Only the cursor cell must stay visible, not the whole clue run
        boolean followCursor;

        // The view tracks just the cursor when its cell's low nibble is 2, in battle mode, or in
        // action state 512 or 8. Otherwise it tries to show the whole clue run starting one before
        // the mark.
        if (!(((
                (Board.cells[
                    cursorIndex] & 15) == 2)
                || battleMode) || (actionState == 512))) {
            followCursor = false;
        } else {
            followCursor = true;
        }

        if (actionState == 8) {
            followCursor = true;
        }

        int rangeStart;
        int rangeEnd;

        // Scroll so that the range fits into the 9 visible rows
        if (canSkip) {
            int start;
            int end;

            if (followCursor) {
                start = cursorRow;
            } else {
                start = (markY - 1);
            }

            // If the cursor is more than 8 rows past the run start, the run can't share the view
            // with it, so only the cursor row counts.
            if ((cursorRow - start) > 8) {
                start = cursorRow;
                end = cursorRow;
            } else {
                if (followCursor) {
                    end = cursorRow;
                } else {
                    end = ((markY - 1) + Board.clues[
                            Board.verticalRun[
                                cursorIndex]].length);
                }

                // A run longer than the view is cut to 9 rows, then stretched back to the cursor
                // if needed. The bottom check below runs last, so the range end wins.
                if ((end - start) > 8) {
                    end = ((start + 9) - 1);

                    if (cursorRow > end) {
                        end = cursorRow;
                    }
                }
            }

            rangeStart = start;
            rangeEnd = end;

            if (baseY > rangeStart) {
                baseY = rangeStart;
            }

            // Scrolls the least needed. With rangeEnd 14 and baseY 3 the last visible row is 11,
            // so baseY becomes 6 and rows 6 to 14 show.
            if (((baseY + 9) - 1) < rangeEnd) {
                baseY = ((rangeEnd - 9) + 1);
            }
        }

        // Scroll so that the range fits into the 10 visible columns
        if (canPause) {
            int start;
            int end;

            if (followCursor) {
                start = cursorCol;
            } else {
                start = (markX - 1);
            }

            if ((cursorCol - start) > 9) {
                start = cursorCol;
                end = cursorCol;
            } else {
                if (followCursor) {
                    end = cursorCol;
                } else {
                    end = ((markX - 1) + Board.clues[
                            Board.horizontalRun[
                                cursorIndex]].length);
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

            if (baseX > rangeStart) {
                baseX = rangeStart;
            }

            if (((baseX + 10) - 1) < rangeEnd) {
                baseX = ((rangeEnd - 10) + 1);
            }
        }

        if ((prevBaseX != baseX) || (prevBaseY != baseY)) {
            // Cells are 12 pixels, so the targets are the base cell times 12.
            offsetX = baseX * 12;
            hitTicks = baseY * 12;
            digitBuffer = (byte) (((attackTicks != offsetX) ? 1 : 0));
            digitBuffer |= (byte) ((((animTicks != hitTicks))
                    ? 2 : 0));

            // In input phase 2 the view jumps straight to the target instead of sliding.
            if (inputPhase == 2) {
                animating = false;
                attackTicks = offsetX;
                animTicks = hitTicks;
            } else {
                animating = true;
            }
        }
    }

    public final void paintScrollbars() {
        int left;
        int right;
        int bottom;
        int thumb;
        int top;

        if (canSkip) {
            if (((digitBuffer & 2) != 0) || needsRedraw) {
                left = boardX + barOffsetX;

                // When both bars show, each is shifted by one pixel, the vertical one right and
                // the horizontal one down.
                if (canPause) {
                    left++;
                }

                top = boardY + 1;
                right = (left + 4) - 1;
                bottom = top + 109;
                mainGraphics.setClip(left, top, right - left,
                    top - bottom);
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

                // Thumb offset runs from 0 at the top to 57 when animTicks reaches its maximum of
                // (height - 9) * 12, so the 50-pixel thumb ends at top + 108, inside the 109-pixel
                // track. Board.height must exceed 9 here or the divisor is zero.
                thumb = ((top + 1) +
                    ((animTicks * 57) / ((Board.height - 9) * 12)));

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

        if (canPause) {
            if (((digitBuffer & 1) != 0) || needsRedraw) {
                left = boardX + 1;
                top = boardY + barOffsetY;

                if (canSkip) {
                    top++;
                }

                right = left + 121;
                bottom = (top + 4) - 1;
                mainGraphics.setClip(left, top, right - left,
                    top - bottom);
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

                // Same mapping across: 69 pixels of travel for (width - 10) * 12 of scroll, so the
                // thumb ends at left + 120, inside the 121-pixel track. Board.width must exceed 10
                // here or the divisor is zero.
                thumb = ((left + 1) +
                    ((attackTicks * 69) / ((Board.width - 10) * 12)));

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

        // Cleared so the next frame redraws a bar only on new motion or a forced redraw.
        digitBuffer = 0;
    }

    public final void setSoundChannel(int index, boolean on) {
        // Any channel change marks the board as changed.
        boardChanged = true;
        flags[index] = on;

        if (index == 6) {
            animFrame = 0;
        } else if (index == 7) {
            flags[8] = false;
        }
    }

    public final int revealSafeCell() {
        int i;
        int kind;

        do {
            i = randomBelow(Board.cellCount);
            kind = Board.cells[i] & 15;
        } while (Board.mode == 0 ?
        		kind == 2 || kind == 3 : kind == 2 || Board.marks[i] != 0);

        // The index splits into column and row by the board width. With width 15, index 37 is
        // column 7, row 2.
        applyCellAction((i % Board.width), (i / Board.width), Board.solution[i], 3);
        return i;
    }

    public final void setActionState(int code) {
    	// The previous state is kept in actionCode before the switch.
    	actionCode = actionState;
        actionState = code;

        switch (code) {
        case 1:
            setExtraSpacing(false);

            // The game counts as started unless on level 5, or on level 3 with keyCode below 81.
            if ((level != 5) && ((level != 3) || (keyCode >= 81))) {
                gameStarted = true;
            }
            activeField = 0;
            deltaY = 0;
            deltaX = 0;
            drawX = xPositions[cursorCol];
            drawY = yPositions[cursorRow];
            panels[0].setPosition(drawX, drawY);
            loadCurrentCell();
            break;
        case 2:
            loadCurrentCell();
            angle = 3;
            break;
        case 4:
            overlayDirty = true;
            autoPlay = false;
            inputPhase = 1;

            int i = revealSafeCell();
            // The old cursor column and row are saved in ammo and hitCount before the cursor jumps
            // to the revealed cell.
            ammo = cursorCol;
            hitCount = cursorRow;
            cursorCol = (i % Board.width);
            cursorRow = (i / Board.width);
            loadCurrentCell();
            animFrames = 28;
            selectOption(0, true);

            break;
        case 8: 
        	overlayDirty = true;
            autoPlay = false;
            inputPhase = 2;
            // Same save of the cursor as state 4, before it is reset to the origin.
            ammo = cursorCol;
            hitCount = cursorRow;
            cursorIndex = 0;
            cursorRow = 0;
            cursorCol = 0;
            boardVisible = false;
            setSoundChannel(0, false);
            setSoundChannel(5, (Board.extraMode != 0));
            selectOption(0, true);
            break;
        case 16:
            if ((level != 3) || (keyCode >= 81)) {
                gameStarted = true;
            }

            columnLayout = Board.cluesFor(lootCount,
                (jumpCount - markX) + 1);
            noiseTable = Board.cluesFor(gemCount,
                (armor - markY) + 1);
            // Three clue entries per page, rounded up. Four plus three entries give 3 pages.
            pageCount = (((columnLayout.length +
                    noiseTable.length) - 1) / 3) + 1;
            keyIndex = 0;
            needsRedraw = true;
            setSoundChannel(0, false);

            break;
        case 32:
            resultCode = 0;
            gameStarted = false;
            dialogText = (strings[52] + ": " + score + "^^^^" +
                strings[50] + "^^" + strings[51] + "^^^^" +
                strings[112] + " " +
                ((activeField == 0) ? 4 : 10));
            hintText = null;
            setExtraSpacing(true);
            showMessage(strings[(92 + activeField)],
                6);
            dirty = true;

            break;
        case 64: 
            setSoundChannel(5, false);
            resultCode = 0;
            showMessage(strings[(level == 5) ? 163 : 115],
                6);
            dialogText = null;
            hintText = null;
            dirty = true;
            break;
        case 128: 
            // Counts down from one second.
            countdownMillis = 1000;
            showMessage(strings[118], 6);
            dialogText = strings[119];
            dirty = true;
            break;
        case 256:
            dialogText = null;

            switch (resultCode) {
            case -4:
                showMessage(strings[124], 6);

                break;
            case -3:
                showMessage(strings[125], 6);

                break;
            case -2:
            // Both -1 and -2 show the same message with the same follow-up text.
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
}
