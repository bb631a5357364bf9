import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas holding board, input and progress state. updateState dispatches on actionState,
 * whose values are single bits.
 */
public final class ResourceLoader extends Canvas implements Runnable, PlayerListener {
    public static final int[] PALETTE = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116,
            10920881, 3117567, 10132122, 8124919};
    public static final int[] ACCENT_COLORS = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583,
            16753419, 16758278, 16762370};
    public static long lastTickMillis;
    public static long elapsedMillis;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Graphics overlayGraphics;
    public byte subState;
    public static Panel[] panels = new Panel[11];
    public static InputStream resourceStream;
    public static String resourceName;
    public static int loadIndex;
    public String[] texts;
    public static final int[] BACKGROUND_COLORS = {16777215, 13951153, 15658728, 16698035, 16710395, 16771273,
            11925238, 16379894, 14480125, 15462138, 14810804, 15070207, 16446969};
    public static Random random = new Random();
    public static int screenId;
    public static boolean screenRequested;
    public static boolean repaintNeeded;
    // One bit per cell that already received an entry.
    public int[] enteredCells = {0, 0, 0, 0};
    public int fillableCells;
    public int correctEntries;
    public int hintsBought;
    /**
     * Nine stat slots per array, indexed by gameMode + 3 * difficulty.
     */
    public int[] gamesPlayed = new int[9];
    public int[] bestTimes = new int[9];
    public int[] totalTimes = new int[9];
    public int[] lastHintsBought = new int[9];
    public int[] averageAccuracy = new int[9];
    public int[] challengeWins = new int[9];
    public int achievements;
    /**
     * Entries 0 to 5 map a slot to achievement bit index + 1; entry 6 is the slot that grants bit
     * 7.
     */
    public static final int[] ACHIEVEMENT_LEVELS = {9, 6, 4, 7, 2, 8, 5};
    public int frameCounter;
    public byte editDigit;
    public byte editPhase;
    public byte menuIndex;
    public byte menuOffset;
    public byte lastKey;
    public boolean confirmPending;
    public static int gameMode;
    public static int difficulty;
    public short[] columnX;
    public short[] rowY;
    public static int actionState;
    public static int previousActionState;
    public static int clueDigit;
    /**
     * Four 4-bit fields of a clue value, indexed by clueDigit 0 to 3.
     */
    public static final int[] NIBBLE_MASKS = {15, 240, 3840, 61440};
    public static final int[] NIBBLE_SHIFTS = {0, 4, 8, 12};
    public static boolean inputActive;
    public static boolean redrawBoard;
    public static boolean directEntry = true;
    public static boolean editorMode;
    public static boolean challengeMode;
    public static int cursorX;
    public static int cursorY;
    public static int cursorIndex;
    public static int previousCursorX;
    public static int previousCursorY;
    public static int moveX;
    public static int moveY;
    public static int animationStep;
    public static int resultCode;
    public static int coins;
    public int hintOption;
    public int delayTimer;
    public int scrollFrames;
    public static int cursorPixelX;
    public static int cursorPixelY;
    public boolean waitForPress;
    public static boolean inputEnabled;
    public static boolean[] uiFlags = {false, false, false, false, false, false, false, false, false};
    public int viewColumn = 0;
    public int viewRow = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public byte lastDigit = 0;
    public int targetScrollX = 0;
    public int targetScrollY = 0;
    public short[] savedClues;
    public byte[] savedCellTypes;
    public int checkPhase;
    public int lastEditX;
    public int lastEditY;
    public int lastEditKind;
    public int lastEditValue;
    public int pageIndex;
    public int pageCount;
    public String hintText;
    public String rewardText;
    public int hintTimer;
    public boolean checking;
    public static boolean boardDirty;
    public boolean closeInput;
    public static int tickCount;
    public boolean cellChanged;
    public static int pressedKeys = 0;
    public static int heldKeys = 0;

    public final void updateState() {
        // In gameMode 3 the whole update is skipped whenever step() returns false.
        if (gameMode == 3 && !step()) {
            return;
        }
        switch (actionState) {
            case 1:
                if (Puzzle.unsolvedCount == 0) {
                    setSoundChannel(6, false);
                    setSoundChannel(0, false);
                    setActionState(8);
                }
                if (panels[0].active && Puzzle.highlightCount == 0) {
                    selectOption(0, true);
                    if (gameMode == 3 && !confirmPending) {
                        int index = cursorY * Puzzle.width + cursorX;
                        // 53 and 55 are Canvas.KEY_NUM5 and KEY_NUM7. In gameMode 3 they ask for
                        // confirmation before a filled cell is changed.
                        if ((lastKey == 53 || lastKey == 55) && Puzzle.entries[index] != 0) {
                            confirmPending = true;
                            setActionState(1024);
                            return;
                        }
                    }
                } else {
                    waitForPress = true;
                }
                if ((pressedKeys & 0x810) != 0 && !editorMode && !inputActive && !directEntry && !uiFlags[6]) {
                    if (Puzzle.cellTypes[cursorIndex] == 2) {
                        selectOption(3, false);
                        return;
                    }
                    inputActive = true;
                    if (!directEntry) {
                        closeInput = true;
                    } else {
                        applyCellAction(cursorX, cursorY, 0, 2);
                    }
                } else if ((pressedKeys & 0x10000) != 0 && inputActive) {
                    selectOption(2, false);
                    applyCellAction(cursorX, cursorY, 0, 2);
                    inputActive = false;
                    if (!directEntry) {
                        closeInput = true;
                    }
                } else if ((pressedKeys & 0x1ff80) != 0 && (inputActive || directEntry || uiFlags[6])
                        || (pressedKeys & 0x10000) != 0 && !inputActive && !directEntry) {
                    byte digit = invalidateFlagBits();
                    if (editorMode) {
                        if (uiFlags[6]) {
                            // Clue digits are typed one at a time: odd steps add a tens digit.
                            int tens = (clueDigit & 1) != 0 ? 1 : 0;
                            int down = Puzzle.clues[cursorIndex] & 0xff;
                            int across = (Puzzle.clues[cursorIndex] & 0xff00) >> 8;
                            // Steps 0 and 1 fill the down sum in the low byte; steps 2 and 3 fill
                            // the across sum in the high byte. Typing 1 then 7 gives down 1, then
                            // 7 + 1 * 10 = 17. Down 17 with across 23 packs to 17 | 23 << 8 =
                            // 5905.
                            if (clueDigit < 2) {
                                down = digit + (tens != 0 ? down % 10 * 10 : 0);
                            } else {
                                across = digit + (tens != 0 ? across % 10 * 10 : 0);
                            }
                            int clue = down | across << 8;
                            // A zero clue on an inner cell is written in mode 2, which clears it;
                            // clues in row 0 or column 0 use mode 0.
                            applyCellAction(cursorX, cursorY, clue, cursorX != 0 && cursorY != 0 && clue == 0 ? 2 : 0);
                            clueDigit++;
                        } else if (digit == 0) {
                            if (cursorX != 0 && cursorY != 0) {
                                applyCellAction(cursorX, cursorY, digit, 2);
                                selectOption(2, false);
                            } else {
                                selectOption(3, false);
                            }
                        }
                    } else {
                        if (Puzzle.cellTypes[cursorIndex] == 2) {
                            selectOption(3, false);
                            return;
                        }
                        if (uiFlags[6]) {
                            // Outside the editor the 16-bit clue value holds four 4-bit fields
                            // picked by clueDigit. Digit 5 with clueDigit 2 turns 0x0000 into
                            // 0x0500. clueDigit is always 0 to 3 here because it is reset once it
                            // passes 3.
                            int value = Puzzle.clues[cursorIndex] & ~NIBBLE_MASKS[clueDigit]
                                    | digit << NIBBLE_SHIFTS[clueDigit];
                            applyCellAction(cursorX, cursorY, value, 1);
                            clueDigit++;
                        } else {
                            applyCellAction(cursorX, cursorY, digit, 2);
                            selectOption(digit == 0 ? 2 : 1, false);
                        }
                    }
                    waitForPress = true;
                    inputActive = false;
                    if (!directEntry) {
                        closeInput = true;
                    }
                } else if (((!waitForPress ? heldKeys : pressedKeys) & 0x550f) != 0 && !directEntry && !inputActive
                        || ((!waitForPress ? heldKeys : pressedKeys) & 0xf) != 0 && directEntry) {
                    if (uiFlags[6]) {
                        if (editorMode) {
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
                        boardDirty = true;
                        if ((heldKeys & 0x101) != 0) {
                            moveY = -1;
                        } else if ((heldKeys & 0x4002) != 0) {
                            moveY = 1;
                        } else if ((heldKeys & 0x404) != 0) {
                            moveX = -1;
                        } else if ((heldKeys & 0x1008) != 0) {
                            moveX = 1;
                        }
                        // The count is read once, so the loop covers exactly the highlights
                        // present before clearing. highlightCells holds two values per highlight,
                        // with the cell index first.
                        int count = Puzzle.highlightCount;
                        for (int i = 0; i < count; i++) {
                            Puzzle.refreshCell(Puzzle.highlightCells[i * 2]);
                            Puzzle.clearHighlight(i);
                        }
                        selectOption(0, true);
                        advance(false);
                        setActionState(2);
                    }
                } else if ((pressedKeys & 0x40000) != 0 && uiFlags[4]) {
                    if (editorMode) {
                        if (Puzzle.cellTypes[cursorIndex] == 2 && Puzzle.entries[cursorIndex] == 0
                                && Puzzle.clues[cursorIndex] == 0) {
                            selectOption(3, false);
                        } else if (cursorX == 0 && cursorY == 0) {
                            selectOption(3, false);
                        } else if (!uiFlags[6]) {
                            clueDigit = 0;
                            setSoundChannel(6, true);
                        } else if (clueDigit <= 1) {
                            clueDigit = 2;
                        } else {
                            setSoundChannel(6, false);
                        }
                    } else {
                        if (Puzzle.cellTypes[cursorIndex] == 2) {
                            selectOption(3, false);
                            return;
                        }
                        selectOption(0, true);
                        inputActive = false;
                        clueDigit = 0;
                        setSoundChannel(6, !uiFlags[6]);
                    }
                } else if (pressedKeys == 131072) {
                    if (!editorMode) {
                        if (uiFlags[3] && Puzzle.cellTypes[cursorIndex] != 2) {
                            setActionState(16);
                            panels[0].frame = 0;
                            panels[0].active = true;
                            return;
                        }
                        selectOption(3, false);
                        return;
                    }
                    setSoundChannel(6, false);
                    if (cursorX == 0 && cursorY == 0) {
                        selectOption(3, false);
                    } else if (cursorX == 0) {
                        // Border clues toggle. A zero clue becomes triangularSum of the board
                        // size, in the high byte for column 0 and the low byte for row 0. A
                        // nonzero clue is cleared.
                        applyCellAction(cursorX, cursorY,
                                Puzzle.clues[cursorIndex] == 0 ? triangularSum(Puzzle.width) << 8 : 0, 0);
                    } else if (cursorY == 0) {
                        applyCellAction(cursorX, cursorY,
                                Puzzle.clues[cursorIndex] == 0 ? triangularSum(Puzzle.height) : 0, 0);
                    } else {
                        applyCellAction(cursorX, cursorY, 0, Puzzle.cellTypes[cursorIndex] == 2 ? 2 : 0);
                    }
                } else if (pressedKeys == 1048576) {
                    if (editorMode) {
                        clueDigit = 0;
                        setSoundChannel(6, false);
                        setActionState(64);
                    } else if (!directEntry && inputActive) {
                        inputActive = false;
                        closeInput = true;
                    } else if (uiFlags[1]) {
                        // Read before the replay, which calls setSoundChannel(8, true) whenever
                        // uiFlags[8] is false.
                        boolean flagWasSet = uiFlags[8];
                        inputActive = false;
                        boardDirty = true;
                        if (uiFlags[7]) {
                            // Jump back to the last edited cell and redo its edit.
                            previousCursorX = cursorX;
                            previousCursorY = cursorY;
                            cursorX = lastEditX;
                            cursorY = lastEditY;
                            setSoundChannel(6, false);
                            applyCellAction(lastEditX, lastEditY, lastEditValue, lastEditKind);
                            redrawBoard = true;
                            setSoundChannel(8, !flagWasSet);
                            setActionState(1);
                        }
                    }
                }
                // Four digits fill both sums, so clue entry ends after clueDigit 3.
                if (clueDigit > 3) {
                    clueDigit = 0;
                    setSoundChannel(6, false);
                    return;
                }
                break;
            case 2:
                if (--scrollFrames == 0) {
                    setActionState(1);
                }
                // The cursor is offset 3 pixels per remaining frame, back against the move. With
                // moveX 1 and 2 frames left it is drawn 6 pixels left of the target column. On the
                // last frame scrollFrames is 0, so it lands exactly on the cell. scrollFrames must
                // be above 0 on entry, or the count never returns to 0.
                cursorPixelX = columnX[cursorX] - 3 * moveX * scrollFrames;
                cursorPixelY = rowY[cursorY] - 3 * moveY * scrollFrames;
                panels[0].setPosition(cursorPixelX, cursorPixelY);
                return;
            case 4:
                inputEnabled = false;
                // delayTimer must be above 0 on entry; input stays disabled until it counts down
                // to 0.
                if (--delayTimer == 0) {
                    inputEnabled = true;
                    animationStep = 0;
                    setSoundChannel(5, true);
                    setActionState(1);
                    Puzzle.refreshCell(cursorY * Puzzle.width + cursorX);
                    return;
                }
                break;
            // Reveals one cell per tick, walking right through the board until the last cell.
            case 8:
                {
                    if (editorMode) {
                        Puzzle.entries[cursorIndex] = Puzzle.solution[cursorIndex];
                    }
                    if (Puzzle.cellTypes[cursorIndex] != 2) {
                        applyCellAction(cursorX, cursorY, -1, 3);
                    }
                    if (cursorX == Puzzle.width - 1 && cursorY == Puzzle.height - 1) {
                        animationStep = 0;
                        boardDirty = true;
                        setSoundChannel(7, false);
                        if (Puzzle.unsolvedCount == 0) {
                            int seconds = (int) (elapsedMillis / 1000L);
                            if (gameMode < 3) {
                                // Only gameModes 0 to 2 are recorded. slot = gameMode + 3 *
                                // difficulty spans 0 to 8, matching the nine-entry stat arrays, so
                                // difficulty must stay within 0 to 2.
                                int slot = gameMode + 3 * difficulty;
                                // The first recorded game always sets the best time; before that
                                // the stored value is not compared.
                                if (seconds < bestTimes[slot] || gamesPlayed[slot] == 0) {
                                    bestTimes[slot] = seconds;
                                }
                                if (challengeMode) {
                                    challengeWins[slot]++;
                                }
                                totalTimes[slot] += seconds;
                                gamesPlayed[slot]++;
                                if (fillableCells != 0) {
                                    // This is a running mean in whole percent, truncated. An old
                                    // 80 over two games plus a new 95 gives (160 + 95) / 3 = 85.
                                    // With fillableCells 0 the average is left unchanged.
                                    averageAccuracy[slot] = (averageAccuracy[slot] * (gamesPlayed[slot] - 1)
                                            + correctEntries * 100 / fillableCells) / gamesPlayed[slot];
                                }
                                lastHintsBought[slot] = hintsBought;
                            }
                            rewardText = null;
                            if (challengeMode) {
                                // Bit 8 + difficulty is earned once a challenge has been won in
                                // all three game modes at this difficulty, which are slots
                                // difficulty * 3 to difficulty * 3 + 2.
                                if ((achievements & Puzzle.bitMasks[7 + difficulty + 1]) == 0
                                        && challengeWins[difficulty * 3] >= 1
                                        && challengeWins[difficulty * 3 + 1] >= 1
                                        && challengeWins[difficulty * 3 + 2] >= 1) {
                                    rewardText = texts[175] + "^^" + texts[170 + difficulty] + "^^" + texts[174]
                                            + ": " + texts[167 + difficulty];
                                    achievements |= Puzzle.bitMasks[7 + difficulty + 1];
                                    panels[3].setVariant(difficulty);
                                    panels[3].setPosition(65, 76);
                                    panels[3].visible = true;
                                }
                            } else if (gameMode < 4) {
                                int slot;
                                // Here slot = gameMode * 3 + difficulty. Slot
                                // ACHIEVEMENT_LEVELS[6] grants bit 7 the first time. Every other
                                // slot is looked up in ACHIEVEMENT_LEVELS[0..5] and grants bit
                                // level + 1 once.
                                if ((slot = gameMode * 3 + difficulty) != ACHIEVEMENT_LEVELS[6]
                                        || (achievements & Puzzle.bitMasks[7]) != 0) {
                                    int level = 0;
                                    while (true) {
                                        if (level >= 6) {
                                            break;
                                        }
                                        if ((achievements & Puzzle.bitMasks[level + 1]) == 0
                                                && slot == ACHIEVEMENT_LEVELS[level]) {
                                            achievements |= Puzzle.bitMasks[level + 1];
                                            // Levels 0 to 3 are labelled texts[107] with 'D' to
                                            // 'G', and levels 4 and 5 texts[108] with 'A' and 'B'.
                                            // Level 2 gives 7 + 2 - 4 + 65 = 70, which is 'F'.
                                            rewardText = texts[179] + "^^" + (7 + level < 11
                                                    ? texts[107] + " " + (char) (7 + level - 4 + 65)
                                                    : texts[108] + " " + (char) (7 + level - 11 + 65));
                                            break;
                                        }
                                        level++;
                                    }
                                } else {
                                    achievements |= Puzzle.bitMasks[7];
                                    rewardText = texts[180];
                                }
                            }
                            // Both saves run after stats and achievements are updated, so a
                            // finished game is stored before the result screen.
                            saveGame(1);
                            saveGame(2);
                            repaintNeeded = true;
                            setActionState(512);
                            return;
                        }
                        inputEnabled = true;
                        setSoundChannel(0, true);
                        setSoundChannel(5, true);
                        cursorIndex = 0;
                        cursorY = 0;
                        cursorX = 0;
                        // Restarts the walk at the first cell whose type is not 2.
                        while (Puzzle.cellTypes[cursorIndex] == 2) {
                            advance(true);
                        }
                        redrawBoard = true;
                        setActionState(1);
                        return;
                    }
                    moveX = 1;
                    advance(true);
                    return;
                }
            case 16:
                if ((pressedKeys & 0x140c) != 0 && pageCount > 1) {
                    if ((pressedKeys & 0x1008) != 0) {
                        pageIndex = (pageIndex + 1) % pageCount;
                    } else if ((pressedKeys & 0x404) != 0) {
                        // Adding pageCount before subtracting keeps Java's remainder non-negative:
                        // going back from page 0 of 3 gives 2.
                        pageIndex = (pageIndex + pageCount - 1) % pageCount;
                    }
                    repaintNeeded = true;
                    return;
                }
                if ((pressedKeys & 0x20000) != 0) {
                    setActionState(1);
                    setSoundChannel(0, true);
                    setSoundChannel(5, true);
                    repaintNeeded = true;
                    return;
                }
                break;
            case 32:
                if ((pressedKeys & 0x4103) != 0) {
                    // The two hint options cost 4 and 10 coins, and the price shown in hintText
                    // must match the amounts charged below.
                    hintOption = (hintOption + 1) % 2;
                    resultCode = 0;
                    showMessage(texts[92 + hintOption], 6);
                    hintText = texts[52] + ": " + coins + "^^^^" + texts[50] + "^^" + texts[51] + "^^^^"
                            + texts[112] + " " + (hintOption == 0 ? 4 : 10);
                    return;
                }
                if ((pressedKeys & 0x80810) != 0) {
                    repaintNeeded = true;
                    // Option 0 goes to the delayed state 4 and option 1 to the reveal walk of
                    // state 8. A shortfall leaves coins untouched and sets resultCode to -1 for
                    // the message.
                    if (hintOption == 0) {
                        if (coins - 4 < 0) {
                            resultCode = -1;
                        } else {
                            coins -= 4;
                            hintsBought++;
                            setActionState(4);
                            setSoundChannel(6, false);
                            setSoundChannel(0, true);
                            setSoundChannel(5, false);
                            setSoundChannel(7, false);
                            startMusic(3);
                        }
                    } else if (coins - 10 < 0) {
                        resultCode = -1;
                    } else {
                        coins -= 10;
                        hintsBought++;
                        setActionState(8);
                        setSoundChannel(6, false);
                        setSoundChannel(0, false);
                        setSoundChannel(5, false);
                        setSoundChannel(7, false);
                        startMusic(4);
                    }
                    if (resultCode == -1) {
                        showMessage(texts[53], 6);
                    }
                    hintTimer = 0;
                    checking = false;
                    return;
                }
                if ((pressedKeys & 0x100000) != 0) {
                    setActionState(previousActionState);
                    setSoundChannel(0, true);
                    setSoundChannel(5, true);
                    screenId = 27;
                    setState(screenId);
                    screenRequested = true;
                    return;
                }
                break;
            case 64:
                handleTimeout();
                if ((pressedKeys & 0x80810) != 0) {
                    setActionState(128);
                    checkPhase = 0;
                    return;
                }
                if (pressedKeys == 1048576) {
                    setActionState(1);
                    setSoundChannel(5, true);
                    repaintNeeded = true;
                    return;
                }
                break;
            case 128:
                // Validates an edited puzzle and checks that it has exactly one solution.
                switch (checkPhase) {
                    case 0:
                        {
                            // This phase only ever sets resultCode to -1, so it must enter as 0
                            // for the solver to run. Later phases read negative values as failure
                            // and 1 as a warning.
                            checking = true;
                            savedClues = new short[Puzzle.cellCount];
                            savedCellTypes = new byte[Puzzle.cellCount];
                            byte[] clueMask = new byte[Puzzle.cellCount];
                            byte[] clueValues = new byte[Puzzle.cellCount];
                            int clueValueCount = 0;
                            int emptyClues = 0;
                            // Each clue cell is first rewritten with its own clue in mode 0. A
                            // failed across run then marks it with mode 5, and a failed down run
                            // with mode 4.
                            for (int cell = 0; cell < Puzzle.cellCount; cell++) {
                                int x = cell % Puzzle.width;
                                int y = cell / Puzzle.width;
                                if ((Puzzle.cellTypes[cell] & 0xf) == 2) {
                                    applyCellAction(x, y, Puzzle.clues[cell], 0);
                                    // Low byte holds the down sum, high byte the across sum.
                                    int downSum = Puzzle.clues[cell] & 0xff;
                                    int acrossSum = (Puzzle.clues[cell] & 0xff00) >> 8;
                                    if (Puzzle.clues[cell] == 0) {
                                        emptyClues++;
                                    }
                                    int acrossLength = 0;
                                    for (int nx = x + 1; nx < Puzzle.width
                                            && (Puzzle.cellTypes[nx + y * Puzzle.width] & 0xf) != 2; nx++) {
                                        acrossLength++;
                                    }
                                    // A run counts the non-clue cells to the right, up to the edge
                                    // or the next clue cell. It fails if it has a sum or cells but
                                    // countCombinations finds no way to make the sum, or if it is
                                    // exactly one cell long.
                                    if ((acrossSum != 0 || acrossLength != 0)
                                            && (Puzzle.countCombinations(acrossSum, acrossLength) <= 0
                                            || acrossLength == 1)) {
                                        applyCellAction(x, y, 0, 5);
                                        resultCode = -1;
                                    }
                                    int downLength = 0;
                                    for (int ny = y + 1; ny < Puzzle.height
                                            && (Puzzle.cellTypes[x + ny * Puzzle.width] & 0xf) != 2; ny++) {
                                        downLength++;
                                    }
                                    if ((downSum != 0 || downLength != 0)
                                            && (Puzzle.countCombinations(downSum, downLength) <= 0
                                            || downLength == 1)) {
                                        applyCellAction(x, y, 0, 4);
                                        resultCode = -1;
                                    }
                                }
                            }
                            // A board made up only of empty clue cells fails.
                            if (emptyClues == Puzzle.cellCount) {
                                resultCode = -1;
                            }
                            if (resultCode == 0) {
                                // This snapshot is restored if the check fails or is cancelled.
                                // clueValues lists every nonzero sum in cell order, with the low
                                // byte before the high byte.
                                for (int cell = 0; cell < Puzzle.cellCount; cell++) {
                                    savedClues[cell] = Puzzle.clues[cell];
                                    savedCellTypes[cell] = Puzzle.cellTypes[cell];
                                    clueMask[cell] = (byte) ((Puzzle.cellTypes[cell] & 0xf) == 2 ? 1 : 0);
                                    byte low = (byte) (Puzzle.clues[cell] & 0xff);
                                    byte high = (byte) (Puzzle.clues[cell] >> 8 & 0xff);
                                    if (low != 0) {
                                        clueValues[clueValueCount++] = low;
                                    }
                                    if (high != 0) {
                                        clueValues[clueValueCount++] = high;
                                    }
                                }
                                if (resultCode == 0) {
                                    Puzzle.prepareSolver(clueMask, clueValues);
                                }
                                if (resultCode != 0) {
                                    checkPhase = 2;
                                    break;
                                }
                                // If startSolver returns false, stepping is skipped and evaluation
                                // follows directly.
                                if (Puzzle.startSolver()) {
                                    checkPhase = 1;
                                    break;
                                }
                                checkPhase = 2;
                                break;
                            }
                            // Structural errors skip the solver and go straight to the result
                            // screen.
                            setActionState(256);
                            break;
                        }
                    case 1:
                        // At most 20 solver steps run per tick, so keys are still read between
                        // batches; stepSolver returns true when it is done. A back key in the same
                        // tick still cancels.
                        for (int i = 0; i < 20; i++) {
                            if (Puzzle.stepSolver()) {
                                checkPhase++;
                                break;
                            }
                        }
                        if ((pressedKeys & 0x100000) != 0) {
                            checkPhase = 3;
                        }
                        break;
                    case 2:
                        if (resultCode == 0) {
                            // No solution is always an error. Several solutions are an error (-4)
                            // only in gameMode 5; elsewhere resultCode 1 keeps the edits.
                            if (Puzzle.solutionCount == 0) {
                                resultCode = -3;
                            } else if (Puzzle.solutionCount > 1) {
                                resultCode = gameMode == 5 ? -4 : 1;
                            }
                        }
                        if (resultCode < 0) {
                            Puzzle.clues = savedClues;
                            Puzzle.cellTypes = savedCellTypes;
                        }
                        setActionState(256);
                        break;
                    case 3:
                        // Cancelling clears the entries and restores the snapshot, whatever the
                        // solver found.
                        for (int i = 0; i < Puzzle.cellCount; i++) {
                            Puzzle.entries[i] = 0;
                        }
                        Puzzle.clues = savedClues;
                        Puzzle.cellTypes = savedCellTypes;
                        setSoundChannel(5, true);
                        setActionState(1);
                        repaintNeeded = true;
                        break;
                    default:
                        break;
                }
                return;
            case 256:
                handleTimeout();
                if ((pressedKeys & 0x80810) != 0) {
                    setSoundChannel(5, Puzzle.unsolvedCount != 0);
                    // Outside gameMode 5, any non-error result returns to editing with the entries
                    // cleared. In gameMode 5 a unique solution starts play as gameMode 6 on a
                    // reset clock, beginning with state 8. Errors clear both the entries and the
                    // solution.
                    if (resultCode >= 0 && gameMode != 5) {
                        for (int i = 0; i < Puzzle.cellCount; i++) {
                            Puzzle.entries[i] = 0;
                        }
                        Puzzle.unsolvedCount = 0;
                        setActionState(1);
                    } else if (resultCode == 0) {
                        gameMode = 6;
                        editorMode = false;
                        Puzzle.applySolution(Puzzle.solution);
                        fillableCells = Puzzle.fillableCount;
                        elapsedMillis = 0L;
                        tickCount = 0;
                        setActionState(8);
                        setSoundChannel(3, true);
                        setSoundChannel(1, true);
                        setSoundChannel(5, false);
                        boardDirty = false;
                    } else {
                        for (int i = 0; i < Puzzle.cellCount; i++) {
                            Puzzle.entries[i] = 0;
                            Puzzle.solution[i] = 0;
                        }
                        setActionState(1);
                    }
                    repaintNeeded = true;
                    return;
                }
                break;
            case 512:
                if ((pressedKeys & 0x800) != 0) {
                    setState(22);
                } else if ((heldKeys & 0x550f) != 0 && !directEntry || (heldKeys & 0xf) != 0 && directEntry) {
                    moveY = 0;
                    moveX = 0;
                    // A new step is taken only once the scroll is within 4 of its target in that
                    // direction.
                    if ((heldKeys & 0x101) != 0 && scrollY - targetScrollY <= 4) {
                        moveY = -1;
                    } else if ((heldKeys & 0x4002) != 0 && targetScrollY - scrollY <= 4) {
                        moveY = 1;
                    } else if ((heldKeys & 0x404) != 0 && scrollX - targetScrollX <= 4) {
                        moveX = -1;
                    } else if ((heldKeys & 0x1008) != 0 && targetScrollX - scrollX <= 4) {
                        moveX = 1;
                    }
                    previousCursorX = cursorX;
                    previousCursorY = cursorY;
                    int column = viewColumn + moveX;
                    int row = viewRow + moveY;
                    // The view shows 10 columns and 9 rows, so its origin is clamped to
                    // 0..width-10 and 0..height-9. A 12-wide board allows columns 0 to 2. The
                    // lower clamp runs last, so a board narrower than 10 ends at 0.
                    if (column > Puzzle.width - 10) {
                        column = Puzzle.width - 10;
                    }
                    if (column < 0) {
                        column = 0;
                    }
                    if (row > Puzzle.height - 9) {
                        row = Puzzle.height - 9;
                    }
                    if (row < 0) {
                        row = 0;
                    }
                    // Moving right or down puts the cursor on the far edge of the view.
                    cursorX = column + (moveX > 0 && Puzzle.width > 10 ? 9 : 0);
                    cursorY = row + (moveY > 0 && Puzzle.height > 9 ? 8 : 0);
                    cursorIndex = cursorY * Puzzle.width + cursorX;
                }
                repaintNeeded = true;
                break;
            default:
                break;
        }
    }

    public final void applyCellAction(int x, int y, int value, int mode) {
        int index = y * Puzzle.width + x;
        int type = Puzzle.cellTypes[index] & 0xf;
        // Clearing an empty cell of any type but 1 or 2 does nothing: no replay data is recorded
        // and cellChanged is left as it was.
        if (value == 0 && type != 1 && type != 2 && Puzzle.entries[index] == 0 && mode == 2) {
            return;
        }
        // Nothing is recorded while a multi-digit clue is part way in (clueDigit above 0), so only
        // the state before the first digit is kept. The values below are read before the cell
        // changes, so replaying them through this method writes back that earlier content.
        if (uiFlags[1] && (!uiFlags[6] || clueDigit == 0)) {
            if (!uiFlags[7]) {
                setSoundChannel(7, true);
            }
            if (!uiFlags[8]) {
                setSoundChannel(8, true);
            }
            // Remember this edit so it can be repeated later.
            lastEditX = x;
            lastEditY = y;
            // The recorded kind is the mode that rewrites this type. Type 1 replays its clue
            // through mode 1, types 3 and 4 replay through mode 3, and all others through mode 2.
            switch (type) {
                case 1:
                    lastEditKind = 1;
                    lastEditValue = Puzzle.clues[index];
                    break;
                case 3:
                case 4:
                    lastEditKind = 3;
                    lastEditValue = Puzzle.entries[index];
                    break;
                default:
                    lastEditKind = 2;
                    lastEditValue = Puzzle.entries[index];
                    break;
            }
        }
        cellChanged = true;
        // Only modes 2 and 3 reach the accuracy tracking below; every other mode jumps straight to
        // setCell.
        markEntry: {
            switch (mode) {
                case 2:
                    if (editorMode) {
                        Puzzle.entries[index] = 0;
                        Puzzle.cellTypes[index] = 0;
                        Puzzle.refreshCell(cursorIndex);
                        // In the editor a clear removes the entry, the type and the clue. If the
                        // cell had a clue and the key is not 0x10000, the cell still goes through
                        // setCell in mode 0. Otherwise the method ends here without calling
                        // setCell.
                        if (Puzzle.clues[index] != 0 && pressedKeys != 65536) {
                            Puzzle.clues[index] = 0;
                            mode = 0;
                            break;
                        }
                        Puzzle.clues[index] = 0;
                        return;
                    }
                    break;
                case 3:
                    break;
                default:
                    break markEntry;
            }
            // Entered bits live in four ints, so only cell indexes 0 to 127 can be tracked. Index
            // 70 sets bit 70 % 32 = 6 of enteredCells[70 / 32 = 2].
            int bit = index;
            // A reveal passes -1 and a clear passes 0. Neither counts as an entry, and neither
            // clears the clue value.
            if (value != -1 && value != 0) {
                // Only the first entry in a cell counts towards accuracy.
                if (Puzzle.solution[index] == value && (enteredCells[bit / 32] & 1 << bit % 32) == 0) {
                    correctEntries++;
                }
                // The bit is set even for a wrong digit, so correcting the cell later never raises
                // correctEntries.
                enteredCells[bit / 32] |= 1 << bit % 32;
                Puzzle.clues[index] = 0;
            }
        }
        Puzzle.setCell(x, y, value, mode);
        if (Puzzle.unsolvedCount == 0) {
            setSoundChannel(5, false);
        }
        // Any cell change ends a pending confirmation, so the next key 53 or 55 on a filled cell
        // asks again.
        if (gameMode == 3) {
            confirmPending = false;
        }
    }
}
