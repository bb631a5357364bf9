import java.util.Random;

// Puzzle model: cell state, runs, flashes, hint, generator and solver. Everything is static.
public final class Board
{
	public Board()
	{
	}

	// Board size; cellCount = width * height
	public static int width;
	public static int height;
	public static int cellCount;
	// Per cell: type byte (low nibble 0 white, 1 notes, 2 clue, 3 right, 4 wrong; 0x80 error,
	// 0x20/0x40 bad down/across sum in the editor), shown digit, solution digit
	public static byte[] cellTypes;
	public static byte[] values;
	public static byte[] solution;
	// Clue cells: down sum | across sum << 8. Type 1 cells: four note nibbles
	public static short[] cellData;
	// Runs: cell indices, clue sum, index of the heading clue cell, "full and right" flag
	public static byte[][] runCells;
	public static int[] runSums;
	public static int[] runStart;
	public static boolean[] groupFlags;
	// Per cell: id of its across / down run (for a clue cell, the run it heads)
	public static int[] acrossRun;
	public static int[] downRun;
	// White cells that are empty or wrong; white cells that are empty; saved counter
	public static int unsolvedCount;
	public static int fillableCount;
	public static int moveCount;
	// Error flashes: (cell, ticks) pairs; cells waiting for a redraw
	public static int[] flashCells;
	public static int flashCount;
	public static int[] dirtyCells;
	public static int dirtyCount;
	// Suggested next cell, 0 = none
	public static int hintCell;
	// Solver result: 0 none, 1 unique, 2 several
	public static int solutionCount;
	// maskTable[k] = 1 << k: digit bits and achievement bits
	public static final int[] maskTable = new int[32];

	/**
	 * Arrays hold MAX cells, so width * height must not exceed 100; the largest generated board is
	 * 10x10.
	 */
	private static final int MAX = 100;
	private static final int MAXRUNS = 100;
	private static final int FLASH_TICKS = 21;
	/**
	 * Bits 1..9 stand for digits 1..9; bit 0 is never part of a digit set.
	 */
	private static final int ALL = 0x3fe;
	private static int runCount;
	private static boolean hintReady;
	private static int[] errMask;
	private static int[] rUsed;
	private static int[] rCnt;
	private static int[] rSum;
	private static int[] rCand;
	// combos[len * 46 + sum] = digit-set masks in lexicographic order
	private static short[][] combos;
	/**
	 * Holds the count per slot during the first enumeration pass, then the write position during
	 * the second.
	 */
	private static int[] comboPos;
	private static Random rnd = new Random();

	// Tutorial solution (6x6, 0 = clue cell)
	private static final byte[] TUTORIAL = {
		0, 0, 0, 0, 0, 0,
		0, 0, 6, 1, 0, 0,
		0, 8, 9, 3, 2, 0,
		0, 3, 1, 0, 3, 1,
		0, 0, 5, 1, 4, 2,
		0, 0, 0, 2, 9, 0
	};

	static
	{
		for(int k = 0; k < 32; k++) {
			maskTable[k] = 1 << k;
		}
		errMask = new int[MAXRUNS];
		rUsed = new int[MAXRUNS];
		rCnt = new int[MAXRUNS];
		rSum = new int[MAXRUNS];
		rCand = new int[MAXRUNS];
		// The table is built once here, so cluesFor works before any board is loaded.
		buildCombos();
		alloc();
	}

	public static void init()
	{
		reset();
	}

	private static void alloc()
	{
		cellTypes = new byte[MAX];
		values = new byte[MAX];
		solution = new byte[MAX];
		cellData = new short[MAX];
		acrossRun = new int[MAX];
		downRun = new int[MAX];
		runCells = new byte[MAXRUNS][];
		runSums = new int[MAXRUNS];
		runStart = new int[MAXRUNS];
		groupFlags = new boolean[MAXRUNS];
		flashCells = new int[MAX * 2];
		dirtyCells = new int[MAX + 28];
	}

	// No game: fresh empty arrays for the current width x height
	public static void reset()
	{
		cellCount = width * height;
		alloc();
		runCount = 0;
		hintReady = false;
		for(int r = 0; r < MAXRUNS; r++) {
			errMask[r] = 0;
		}
		unsolvedCount = 0;
		fillableCount = 0;
		moveCount = 0;
		flashCount = 0;
		dirtyCount = 0;
		hintCell = 0;
	}

	// All-white empty board of width x height (editor)
	public static void clear()
	{
		reset();
		for(int i = 0; i < cellCount; i++) {
			refreshCell(i);
		}
		update(-1, false);
	}

	// Builds a playable puzzle (types, clues, runs) from a solution grid, 0 = clue cell
	public static void applySolution(byte[] grid)
	{
		int n = width * height;
		cellCount = n;
		byte[] g = new byte[n];
		System.arraycopy(grid, 0, g, 0, n);
		if(cellTypes.length < n || values.length < n || solution.length < n || cellData.length < n) {
			alloc();
		}
		for(int i = 0; i < n; i++) {
			solution[i] = g[i];
			cellTypes[i] = (byte)(g[i] == 0 ? 2 : 0);
			values[i] = 0;
			cellData[i] = 0;
			acrossRun[i] = 0;
			downRun[i] = 0;
		}
		runCount = 0;
		for(int i = 0; i < n; i++) {
			if(g[i] == 0) {
				// The right neighbour must lie in the same row. Across runs are added before down
				// runs, so run ids follow cell order with across first.
				if(i % width + 1 < width && g[i + 1] != 0) {
					addRun(g, i, 1);
				}
				if(i + width < n && g[i + width] != 0) {
					addRun(g, i, width);
				}
			}
		}
		for(int r = 0; r < MAXRUNS; r++) {
			groupFlags[r] = false;
			errMask[r] = 0;
		}
		// The solver's copy of the runs serves the hint
		boolean[] white = new boolean[n];
		for(int i = 0; i < n; i++) {
			white[i] = g[i] != 0;
		}
		// layout scans in the same order as addRun, so solver run r is board run r; its sums come
		// straight from g.
		layout(white, width, height);
		for(int r = 0; r < sRuns; r++) {
			sSum[r] = sumRun(g, r, false);
		}
		hintReady = true;
		flashCount = 0;
		dirtyCount = 0;
		for(int i = 0; i < n; i++) {
			refreshCell(i);
		}
		update(-1, false);
	}

	private static void addRun(byte[] g, int head, int step)
	{
		int n = width * height;
		int len = 0;
		int sum = 0;
		// Stops at a clue cell, at the board end, or, for across runs, at the wrap into the next
		// row.
		for(int j = head + step; j < n && g[j] != 0 && (step != 1 || j % width != 0); j += step) {
			len++;
			sum += g[j];
		}
		int r = runCount++;
		byte[] c = new byte[len];
		for(int k = 0; k < len; k++) {
			// Cell indices are stored as bytes, which hold up to 127; boards have at most 100
			// cells.
			c[k] = (byte)(head + step * (k + 1));
			if(step == 1) {
				acrossRun[c[k]] = r;
			} else {
				downRun[c[k]] = r;
			}
		}
		runCells[r] = c;
		runSums[r] = sum;
		runStart[r] = head;
		if(step == 1) {
			acrossRun[head] = r;
			// The across sum goes in the high byte and the down sum in the low byte; sums are at
			// most 45.
			cellData[head] |= sum << 8;
		} else {
			downRun[head] = r;
			cellData[head] |= sum;
		}
	}

	// The only cell mutator. Modes: 0 clue, 1 notes, 2 digit, 3 check/reveal (-1 = current
	// digit), 4/5 mark the down/across sum invalid
	public static void setCell(int x, int y, int value, int mode)
	{
		int i = y * width + x;
		switch(mode) {
		case 0:
			cellTypes[i] = 2;
			cellData[i] = (short)value;
			values[i] = 0;
			break;
		case 1:
			values[i] = 0;
			cellData[i] = (short)value;
			cellTypes[i] = (byte)(value == 0 ? 0 : 1);
			moveCount++;
			break;
		case 2:
			values[i] = (byte)value;
			cellData[i] = 0;
			cellTypes[i] = 0;
			moveCount++;
			break;
		case 3:
			// Checking an empty cell (value 0) changes nothing and skips the redraw and the
			// update.
			if(value == -1) {
				value = values[i];
			}
			if(value <= 0) {
				return;
			}
			values[i] = (byte)value;
			cellData[i] = 0;
			cellTypes[i] = (byte)(value == solution[i] ? 3 : 4);
			break;
		case 4:
			// The editor bits are only set here; mode 0 clears them by rewriting the type.
			cellTypes[i] |= 0x20;
			break;
		case 5:
			cellTypes[i] |= 0x40;
			break;
		default:
			return;
		}
		refreshCell(i);
		// Only a nonzero digit entry (mode 2) may start error flashes; moveCount counts modes 1
		// and 2 only.
		update(i, mode == 2 && value != 0);
	}

	// Queues cell i for a redraw (no duplicates)
	public static void refreshCell(int i)
	{
		// A linear scan keeps the queue free of duplicates; once it is full, further cells are
		// dropped.
		for(int k = 0; k < dirtyCount; k++) {
			if(dirtyCells[k] == i) {
				return;
			}
		}
		if(i >= 0 && dirtyCount < dirtyCells.length) {
			dirtyCells[dirtyCount++] = i;
		}
	}

	// Ends flash entry f; entries are never moved
	public static void removeFlash(int f)
	{
		// Zeroing the ticks marks the entry as ended; the slot stays where it is.
		flashCells[f * 2 + 1] = 0;
		if(flashCount > 0) {
			flashCount--;
		}
	}

	// Stops all flashes and recomputes the derived state
	public static void refresh()
	{
		stopFlashes();
		update(-1, false);
	}

	private static void stopFlashes()
	{
		for(int f = 0; f < flashCount; f++) {
			refreshCell(flashCells[f * 2]);
		}
		flashCount = 0;
	}

	// Recounts, updates run flags, error bits and flashes, and picks the hint
	private static void update(int cell, boolean entry)
	{
		int n = cellCount;
		int u = 0;
		int e = 0;
		for(int i = 0; i < n; i++) {
			// u counts empty and wrong white cells, e only the empty ones.
			if((cellTypes[i] & 0xf) != 2) {
				if(values[i] == 0) {
					e++;
					u++;
				} else if(values[i] != solution[i]) {
					u++;
				}
			}
		}
		unsolvedCount = u;
		fillableCount = e;
		hintCell = 0;
		// In the editor or without runs only the counts are kept: no run flags, error bits,
		// flashes or hint.
		if(ResourceLoader.editorMode || runCount == 0) {
			return;
		}
		boolean flashed = false;
		for(int r = 0; r < runCount; r++) {
			byte[] c = runCells[r];
			int used = 0;
			int dup = 0;
			int sum = 0;
			int cnt = 0;
			boolean mine = false;
			for(int k = 0; k < c.length; k++) {
				int v = values[c[k]];
				mine |= c[k] == cell;
				if(v != 0) {
					// dup collects the digits seen twice in the run.
					dup |= used & 1 << v;
					used |= 1 << v;
					sum += v;
					cnt++;
				}
			}
			boolean full = cnt == c.length;
			boolean ok = full && dup == 0 && sum == runSums[r];
			if(ok != groupFlags[r]) {
				groupFlags[r] = ok;
				// The heading clue cell shows the run's solved state, so it is redrawn when the
				// flag flips.
				refreshCell(runStart[r]);
			}
			// A full run with the wrong sum flags every digit; otherwise only repeated digits are
			// flagged. A partial run is never wrong by its sum alone.
			errMask[r] = full && sum != runSums[r] ? ALL : dup;
			// -1 marks a run with a repeated digit; findHint skips such runs.
			rUsed[r] = dup == 0 ? used : -1;
			rCnt[r] = cnt;
			rSum[r] = sum;
			// A new error made by this entry blinks the run's wrong digits
			if(entry && mine && (errMask[r] & 1 << values[cell]) != 0) {
				if(!flashed) {
					// The first run hit stops the earlier flashes so only the new error blinks;
					// the cell's other run can add its own.
					stopFlashes();
					flashed = true;
				}
				for(int k = 0; k < c.length; k++) {
					if((errMask[r] & 1 << values[c[k]]) != 0) {
						addFlash(c[k]);
					}
				}
			}
		}
		for(int i = 0; i < n; i++) {
			int t = cellTypes[i];
			if((t & 0xf) != 2) {
				int bit = 1 << values[i];
				// A white cell is in error when its digit is flagged in its across run or its down
				// run.
				int nt = values[i] != 0 && ((errMask[acrossRun[i]] | errMask[downRun[i]]) & bit) != 0 ? t | 0x80 : t & 0x7f;
				// t is sign-extended when 0x80 is set, so only the low bytes are compared.
				if((byte)nt != (byte)t) {
					cellTypes[i] = (byte)nt;
					refreshCell(i);
				}
			}
		}
		findHint();
	}

	private static void addFlash(int c)
	{
		for(int f = 0; f < flashCount; f++) {
			if(flashCells[f * 2] == c) {
				return;
			}
		}
		flashCells[flashCount * 2] = c;
		flashCells[flashCount * 2 + 1] = FLASH_TICKS;
		flashCount++;
	}

	// Hint: an empty cell that is the last gap of a run, else one with a single candidate, else
	// the first digit propagation forces from the right entries
	private static void findHint()
	{
		int n = cellCount;
		for(int r = 0; r < runCount; r++) {
			rCand[r] = rUsed[r] < 0 ? 0 : candidates(runSums[r], runCells[r].length, rUsed[r]);
		}
		for(int pass = 0; pass < 2; pass++) {
			for(int i = 0; i < n; i++) {
				if((cellTypes[i] & 0xf) == 2 || values[i] != 0) {
					continue;
				}
				int a = acrossRun[i];
				int d = downRun[i];
				int s = solution[i];
				if(pass == 0) {
					if(rUsed[a] >= 0 && rCnt[a] == runCells[a].length - 1 && runSums[a] - rSum[a] == s
							|| rUsed[d] >= 0 && rCnt[d] == runCells[d].length - 1 && runSums[d] - rSum[d] == s) {
						hintCell = i;
						return;
					}
				} else if((rCand[a] & rCand[d]) == 1 << s) {
					hintCell = i;
					return;
				}
			}
		}
		// hintReady guards the shared solver arrays: prepareSolver clears it, so a hint never
		// overwrites an editor layout.
		if(hintReady) {
			sReset();
			for(int i = 0; i < n; i++) {
				// Only right digits are given to the solver, so wrong entries cannot mislead
				// propagation.
				if((cellTypes[i] & 0xf) != 2 && values[i] != 0 && values[i] == solution[i]) {
					sSet(i, values[i]);
				}
			}
			if(propagate() && trailTop > 0) {
				// trail[0] is the first cell propagation fixed.
				hintCell = trail[0];
			}
		}
	}

	// Digits still possible in a run of len cells adding to sum when the digits in used are placed
	private static int candidates(int sum, int len, int used)
	{
		if(len < 1 || len > 9 || sum < 0 || sum > 45) {
			return 0;
		}
		short[] list = combos[len * 46 + sum];
		int m = 0;
		for(int k = 0; k < list.length; k++) {
			// A combination counts only if it holds every placed digit. Example: sum 10 in 3 cells
			// with 1 placed keeps {1,2,7}, {1,3,6} and {1,4,5}, drops {2,3,5}, and gives digits
			// 2..7.
			if((list[k] & used) == used) {
				m |= list[k];
			}
		}
		return m & ~used;
	}

	// ---- combinations ----

	private static void buildCombos()
	{
		comboPos = new int[460];
		// The first pass counts the sets per slot; exact arrays are then made, and the second pass
		// fills them.
		enumCombos(1, 0, 0, 0, false);
		combos = new short[460][];
		for(int k = 0; k < 460; k++) {
			combos[k] = new short[comboPos[k]];
			comboPos[k] = 0;
		}
		enumCombos(1, 0, 0, 0, true);
	}

	// Visits every digit set in lexicographic order; counts them, then stores them
	private static void enumCombos(int d, int mask, int len, int sum, boolean store)
	{
		// Slot len * 46 + sum; 460 = 10 * 46 covers len 0..9 and sum 0..45. The empty set lands in
		// slot 0.
		int k = len * 46 + sum;
		if(store) {
			combos[k][comboPos[k]] = (short)mask;
		}
		comboPos[k]++;
		for(int e = d; e <= 9; e++) {
			enumCombos(e + 1, mask | 1 << e, len + 1, sum + e, store);
		}
	}

	// Digit-set masks (bit d = digit d) of every way to write sum with len distinct digits
	public static short[] cluesFor(int sum, int len)
	{
		if(len < 1 || len > 9 || sum < 1 || sum > 45) {
			return new short[0];
		}
		// Returns the shared table row itself; callers must not write to it.
		return combos[len * 46 + sum];
	}

	public static int countCombinations(int sum, int len)
	{
		return cluesFor(sum, len).length;
	}

	// ---- solver: runs of a layout, propagation and depth-first search with an explicit stack ----

	private static int sW;
	private static int sN;
	private static int sRuns;
	private static int sWhiteCount;
	private static int[] sWhite = new int[MAX];
	private static int[] sRunA = new int[MAX];
	private static int[] sRunD = new int[MAX];
	private static int[] sSum = new int[MAXRUNS];
	private static int[] sLen = new int[MAXRUNS];
	private static int[][] sCells = new int[MAXRUNS][];
	private static int[] sUsed = new int[MAXRUNS];
	private static int[] sCc = new int[MAX];
	private static byte[] sVal = new byte[MAX];
	private static byte[] sFirst = new byte[MAX];
	private static int[] trail = new int[MAX];
	private static int trailTop;
	private static int[] stCell = new int[MAX];
	private static int[] stMask = new int[MAX];
	private static int[] stTrail = new int[MAX];
	private static int sDepth;
	private static boolean sFresh;
	private static boolean sDone;

	// Builds the runs of a layout (white[i] = fillable); sums are set afterwards
	private static void layout(boolean[] white, int w, int h)
	{
		sW = w;
		sN = w * h;
		sRuns = 0;
		sWhiteCount = 0;
		for(int i = 0; i < sN; i++) {
			// -1 means the cell is in no run of that direction, as for clue cells.
			sRunA[i] = -1;
			sRunD[i] = -1;
			if(white[i]) {
				sWhite[sWhiteCount++] = i;
			}
		}
		for(int i = 0; i < sN; i++) {
			if(!white[i]) {
				if(i % w + 1 < w && white[i + 1]) {
					layoutRun(white, i, 1, sRunA);
				}
				if(i + w < sN && white[i + w]) {
					layoutRun(white, i, w, sRunD);
				}
			}
		}
	}

	private static void layoutRun(boolean[] white, int head, int step, int[] map)
	{
		int len = 0;
		for(int j = head + step; j < sN && white[j] && (step != 1 || j % sW != 0); j += step) {
			len++;
		}
		int r = sRuns++;
		int[] c = new int[len];
		for(int k = 0; k < len; k++) {
			c[k] = head + step * (k + 1);
			map[c[k]] = r;
		}
		sCells[r] = c;
		sLen[r] = len;
		sSum[r] = 0;
	}

	private static void sReset()
	{
		for(int i = 0; i < sN; i++) {
			sVal[i] = 0;
		}
		for(int r = 0; r < sRuns; r++) {
			sUsed[r] = 0;
		}
		trailTop = 0;
		sDepth = 0;
		sFresh = true;
		sDone = false;
	}

	// Puts digit d (0 = remove) into cell c and updates the used digits of its runs
	private static void sSet(int c, int d)
	{
		// Bits are toggled with XOR, so place a digit only on an empty cell; clearing removes the
		// bit of the digit that is there.
		int b = d > 0 ? 1 << d : 1 << sVal[c];
		if(sRunA[c] >= 0) {
			sUsed[sRunA[c]] ^= b;
		}
		if(sRunD[c] >= 0) {
			sUsed[sRunD[c]] ^= b;
		}
		sVal[c] = (byte)d;
	}

	// Narrows the candidates of the open cells until nothing changes, placing forced digits.
	// False on a contradiction
	private static boolean propagate()
	{
		// Candidates are rebuilt from the placed digits alone on every call.
		for(int k = 0; k < sWhiteCount; k++) {
			sCc[sWhite[k]] = ALL;
		}
		boolean changed = true;
		while(changed) {
			changed = false;
			for(int r = 0; r < sRuns; r++) {
				int[] cells = sCells[r];
				int used = sUsed[r];
				short[] list = cluesFor(sSum[r], sLen[r]);
				boolean viable = false;
				int union = 0;
				for(int k = 0; k < list.length; k++) {
					int rest = list[k] & ~used;
					// Only combinations holding every placed digit of the run are considered.
					if((list[k] & used) != used) {
						continue;
					}
					int cover = 0;
					int e = 0;
					for(; e < cells.length; e++) {
						if(sVal[cells[e]] == 0) {
							int x = sCc[cells[e]] & rest;
							if(x == 0) {
								break;
							}
							cover |= x;
						}
					}
					// A combination is viable when each open cell can take some remaining digit
					// and the open cells together can take all of them.
					if(e == cells.length && cover == rest) {
						viable = true;
						union |= rest;
					}
				}
				if(!viable) {
					// No viable combination means the placed digits contradict this run's sum.
					return false;
				}
				for(int e = 0; e < cells.length; e++) {
					int c = cells[e];
					if(sVal[c] == 0 && (sCc[c] & union) != sCc[c]) {
						sCc[c] &= union;
						changed = true;
					}
				}
			}
			for(int k = 0; k < sWhiteCount; k++) {
				int c = sWhite[k];
				int m = sCc[c];
				// m & m - 1 is 0 both for one candidate and for none; none is caught as a
				// contradiction below.
				if(sVal[c] == 0 && (m & m - 1) == 0) {
					int d = digit(m);
					if(m == 0 || sRunA[c] >= 0 && (sUsed[sRunA[c]] & m) != 0 || sRunD[c] >= 0 && (sUsed[sRunD[c]] & m) != 0) {
						return false;
					}
					sSet(c, d);
					// Forced placements go on the trail so a search can undo them.
					trail[trailTop++] = c;
					changed = true;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the index of the highest set bit: the digit for a one-bit mask, and 0 for 0.
	 */
	private static int digit(int m)
	{
		int d = 0;
		while(m > 1) {
			m >>= 1;
			d++;
		}
		return d;
	}

	// Propagates, then picks the open cell with fewest candidates: 0 dead end, 1 solved,
	// 2 pushed a choice
	private static int expand()
	{
		if(!propagate()) {
			return 0;
		}
		int best = -1;
		// 10 exceeds any candidate count, so at least the first open cell is taken.
		int bestCount = 10;
		for(int k = 0; k < sWhiteCount; k++) {
			int c = sWhite[k];
			if(sVal[c] == 0) {
				int cnt = 0;
				for(int b = sCc[c]; b != 0; b &= b - 1) {
					cnt++;
				}
				if(cnt < bestCount) {
					best = c;
					bestCount = cnt;
				}
			}
		}
		if(best < 0) {
			if(++solutionCount == 1) {
				// Only the first solution is kept; later ones only raise the count.
				System.arraycopy(sVal, 0, sFirst, 0, sN);
			}
			return 1;
		}
		stCell[sDepth] = best;
		stMask[sDepth] = sCc[best];
		// A frame records the cell, its untried digits and the trail height to undo to.
		stTrail[sDepth++] = trailTop;
		return 2;
	}

	// Runs at most budget expansions; true when the search is over
	private static boolean search(int budget)
	{
		if(sDone) {
			return true;
		}
		if(sFresh) {
			sFresh = false;
			// The root is expanded once; a dead or already solved root ends the search.
			if(expand() != 2) {
				sDone = true;
				return true;
			}
		}
		while(budget-- > 0) {
			while(true) {
				if(sDepth == 0) {
					sDone = true;
					return true;
				}
				int t = sDepth - 1;
				// Undoes this frame's previous choice and everything propagation placed after it.
				while(trailTop > stTrail[t]) {
					sSet(trail[--trailTop], 0);
				}
				int m = stMask[t];
				if(m == 0) {
					sDepth--;
					continue;
				}
				// Tries the lowest untried digit next.
				int b = m & -m;
				stMask[t] = m ^ b;
				sSet(stCell[t], digit(b));
				trail[trailTop++] = stCell[t];
				break;
			}
			expand();
			// Two solutions are enough to know the puzzle is not unique.
			if(solutionCount >= 2) {
				sDone = true;
				return true;
			}
		}
		return false;
	}

	// Loads an editor layout: clueMask[i] != 0 for clue cells; clueValues = the nonzero sums in
	// cell order, down before across
	public static void prepareSolver(byte[] clueMask, byte[] clueValues)
	{
		hintReady = false;
		int n = width * height;
		boolean[] white = new boolean[n];
		for(int i = 0; i < n; i++) {
			white[i] = clueMask[i] == 0;
		}
		layout(white, width, height);
		int k = 0;
		for(int i = 0; i < n; i++) {
			if(!white[i]) {
				if(i + width < n && white[i + width]) {
					// Sums are bytes read unsigned. Each clue cell takes its down value before its
					// across value, one value per run it heads.
					sSum[sRunD[i + width]] = clueValues[k++] & 0xff;
				}
				if(i % width + 1 < width && white[i + 1]) {
					sSum[sRunA[i + 1]] = clueValues[k++] & 0xff;
				}
			}
		}
	}

	// False when the answer is known at once (a run has no combination)
	public static boolean startSolver()
	{
		sReset();
		solutionCount = 0;
		for(int r = 0; r < sRuns; r++) {
			// A run whose sum and length allow no combination has no solution, and solutionCount
			// stays 0.
			if(countCombinations(sSum[r], sLen[r]) <= 0) {
				sDone = true;
				return false;
			}
		}
		return true;
	}

	// One bounded slice of the search; true when done. The first solution goes to solution[]
	public static boolean stepSolver()
	{
		// Two expansions per call keep each step short; call again until it returns true.
		if(!search(2)) {
			return false;
		}
		if(solutionCount > 0) {
			if(solution.length < sN) {
				solution = new byte[MAX];
			}
			// Overwrites the board's solution digits with the one found.
			System.arraycopy(sFirst, 0, solution, 0, sN);
		}
		return true;
	}

	// ---- generator ----

	private static int rand(int n)
	{
		// >>> 1 makes the value nonnegative; n must be positive.
		return (rnd.nextInt() >>> 1) % n;
	}

	// New puzzle: 6x6, 8x8 or 10x10 from gridSize, hardness from gameMode; gameMode 3 = tutorial
	public static void generate()
	{
		if(ResourceLoader.gameMode == 3) {
			width = height = 6;
			reset();
			applySolution(TUTORIAL);
			return;
		}
		int size = ResourceLoader.gridSize;
		// Sizes clamp to 0..2, giving boards of 6, 8 or 10 cells a side.
		size = size < 0 ? 0 : size > 2 ? 2 : size;
		int lvl = ResourceLoader.gameMode;
		lvl = lvl < 0 ? 0 : lvl > 2 ? 2 : lvl;
		int n = 6 + 2 * size;
		width = height = n;
		reset();
		byte[] grid = new byte[n * n];
		boolean[] white = new boolean[n * n];
		int[] open = new int[n * n];
		int[] next = new int[n * n];
		while(true) {
			makePattern(white, n, lvl);
			layout(white, n, n);
			// fill gives up after 5000 steps, and a new pattern is drawn.
			if(!fill(grid)) {
				continue;
			}
			// Local search: change one digit near an undecided cell, keep it unless more
			// cells stay undecided, until propagation alone solves the puzzle
			int best = undecided(grid, open);
			for(int it = 0; it < 100 * n && best > 0; it++) {
				int u = open[rand(best)];
				int r = rand(2) == 0 ? sRunA[u] : sRunD[u];
				int c = sCells[r][rand(sLen[r])];
				// These are the digits absent from both runs of c, c's own digit excluded too, so
				// every run stays distinct.
				int free = ALL & ~sumRun(grid, sRunA[c], true) & ~sumRun(grid, sRunD[c], true);
				if(free == 0) {
					continue;
				}
				int d = rand(9) + 1;
				// Steps cyclically through 1..9 from a random start; free is nonzero, so the loop
				// ends.
				while((free & 1 << d) == 0) {
					d = d % 9 + 1;
				}
				int old = grid[c];
				grid[c] = (byte)d;
				int score = undecided(grid, next);
				// Ties are kept so the search can move across equal scores.
				if(score <= best) {
					best = score;
					// Swapping the buffers makes open keep the list for the accepted grid.
					int[] t = open;
					open = next;
					next = t;
				} else {
					grid[c] = (byte)old;
				}
			}
			// best 0 means propagation from the sums alone fixes every cell. Otherwise the loop
			// starts over with a new pattern.
			if(best == 0) {
				applySolution(grid);
				return;
			}
		}
	}

	// Sum (or digit mask) of run r in grid
	private static int sumRun(byte[] grid, int r, boolean mask)
	{
		int s = 0;
		for(int k = 0; k < sLen[r]; k++) {
			int d = grid[sCells[r][k]];
			s += mask ? 1 << d : d;
		}
		return s;
	}

	// Number of white cells propagation leaves open for the sums of grid; lists them in open
	private static int undecided(byte[] grid, int[] open)
	{
		for(int r = 0; r < sRuns; r++) {
			sSum[r] = sumRun(grid, r, false);
		}
		sReset();
		propagate();
		int cnt = 0;
		for(int k = 0; k < sWhiteCount; k++) {
			if(sVal[sWhite[k]] == 0) {
				open[cnt++] = sWhite[k];
			}
		}
		return cnt;
	}

	// Random symmetric black/white layout: row 0 and column 0 black, runs 2..max cells, white
	// cells connected. Higher levels get fewer black cells and longer runs
	private static void makePattern(boolean[] white, int n, int lvl)
	{
		// These are the cells outside row 0 and column 0; e.g. n = 8 at level 0 gives 49 * 30 /
		// 100 = 14 black cells as the target.
		int inner = (n - 1) * (n - 1);
		int maxLen = lvl == 0 ? 5 : lvl == 1 ? 7 : 9;
		int target = inner * (lvl == 0 ? 30 : lvl == 1 ? 26 : 23) / 100;
		while(true) {
			for(int i = 0; i < n * n; i++) {
				white[i] = i >= n && i % n != 0;
			}
			int black = 0;
			for(int t = 0; t < 400 && black < target; t++) {
				black += blacken(white, n, 1 + rand(n - 1), 1 + rand(n - 1));
			}
			// Break runs that are too long
			for(int t = 0; t < 400; t++) {
				int c = longRun(white, n, maxLen);
				if(c < 0) {
					break;
				}
				blacken(white, n, c % n, c / n);
			}
			// Checked again because the 400 tries may end with a long run left; a disconnected
			// layout is also redrawn.
			if(longRun(white, n, maxLen) < 0 && connected(white, n)) {
				return;
			}
		}
	}

	// Blackens (x,y) and its mirror cell if no run of one cell results; returns cells changed
	private static int blacken(boolean[] white, int n, int x, int y)
	{
		int a = y * n + x;
		// Point mirror within the inner area: coordinates 1..n-1 map to n-1..1, e.g. n = 6 takes
		// (1,2) to (5,4). The centre (n/2, n/2) mirrors to itself.
		int b = (n - y) * n + (n - x);
		if(!white[a]) {
			return 0;
		}
		white[a] = false;
		white[b] = false;
		// Undo both cells if any run of a single cell appears.
		if(shortRun(white, n)) {
			white[a] = true;
			white[b] = true;
			return 0;
		}
		return a == b ? 1 : 2;
	}

	private static boolean shortRun(boolean[] white, int n)
	{
		for(int i = 0; i < n * n; i++) {
			// i - 1 and i - n stay in range because white cells are never in row 0 or column 0.
			if(white[i] && (!white[i - 1] && (i % n == n - 1 || !white[i + 1])
					|| !white[i - n] && (i + n >= n * n || !white[i + n]))) {
				return true;
			}
		}
		return false;
	}

	// A random cell inside a run longer than max, or -1
	private static int longRun(boolean[] white, int n, int max)
	{
		for(int dir = 0; dir < 2; dir++) {
			int step = dir == 0 ? 1 : n;
			for(int i = 0; i < n * n; i++) {
				int x = i % n;
				int y = i / n;
				// Starts at each clue cell that has room for a run after it.
				if(white[i] || (dir == 0 ? x : y) == n - 1) {
					continue;
				}
				int len = 0;
				while((dir == 0 ? x : y) + len + 1 < n && white[i + step * (len + 1)]) {
					len++;
				}
				if(len > max) {
					// Picks position 3..len-2, counted from 1 after the clue cell, so both pieces
					// keep at least 2 cells; len 10 gives 3..8.
					return i + step * (3 + rand(len - 4));
				}
			}
		}
		return -1;
	}

	private static boolean connected(boolean[] white, int n)
	{
		int[] stack = new int[n * n];
		boolean[] seen = new boolean[n * n];
		int top = 0;
		int total = 0;
		for(int i = 0; i < n * n; i++) {
			if(white[i]) {
				total++;
				// The flood fill starts from the first white cell only.
				if(top == 0 && !seen[i]) {
					seen[i] = true;
					stack[top++] = i;
				}
			}
		}
		int found = 0;
		while(top > 0) {
			int c = stack[--top];
			found++;
			int[] next = {c - 1, c + 1, c - n, c + n};
			for(int k = 0; k < 4; k++) {
				int m = next[k];
				// Horizontal neighbours must share the row, so the fill never wraps.
				if(m >= 0 && m < n * n && white[m] && !seen[m] && (k > 1 || m / n == c / n)) {
					seen[m] = true;
					stack[top++] = m;
				}
			}
		}
		return found == total;
	}

	// Random digits, distinct in each run, for the white cells
	private static boolean fill(byte[] grid)
	{
		for(int r = 0; r < sRuns; r++) {
			sUsed[r] = 0;
		}
		for(int i = 0; i < sN; i++) {
			grid[i] = 0;
			sVal[i] = 0;
		}
		int[] tried = new int[sWhiteCount + 1];
		int k = 0;
		for(int steps = 0; k < sWhiteCount; steps++) {
			if(k < 0 || steps > 5000) {
				return false;
			}
			int c = sWhite[k];
			if(sVal[c] != 0) {
				// Back at this position: the digit placed before is removed before another is
				// tried.
				sSet(c, 0);
			}
			// sUsed of both runs is read directly because every white cell lies in an across and a
			// down run: row 0 and column 0 are black and no one-cell run is allowed.
			int free = ALL & ~tried[k] & ~sUsed[sRunA[c]] & ~sUsed[sRunD[c]];
			if(free == 0) {
				// All digits are tried here, so forget them and go back one cell; k below 0 means
				// no fill exists.
				tried[k--] = 0;
				continue;
			}
			int pick = rand(9) + 1;
			while((free & 1 << pick) == 0) {
				pick = pick % 9 + 1;
			}
			tried[k] |= 1 << pick;
			sSet(c, pick);
			k++;
		}
		System.arraycopy(sVal, 0, grid, 0, sN);
		return true;
	}
}
