/*
 * Checks the static puzzle model in Board by loading fixed solution grids through load, which sets
 * the size and then calls reset and applySolution. The tests then drive play through setCell and
 * refresh, and read back the public arrays and counters. The solutions helper counts the solutions
 * of the loaded board by rebuilding its clue layout and running the solver to the end. The last
 * test repeats this for generated puzzles of every size and level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issues 5 and 6: the rules of the puzzle model that play, the tutorial, saving and the solver rest on. */
public class BoardTest {
	// A 4x4 puzzle: row 0 and column 0 are clue cells, 0 = clue cell.
	static final byte[] SMALL = {
		0, 0, 0, 0,
		0, 1, 2, 0,
		0, 3, 1, 2,
		0, 0, 4, 1 };

	/**
	 * Width and height must be set before reset, which sizes cellCount from them before
	 * applySolution reads the grid.
	 */
	static void load(byte[] grid, int w, int h) {
		Board.width = w;
		Board.height = h;
		Board.reset();
		Board.applySolution(grid);
	}

	/** Number of solutions (0, 1 or 2 = several) of the current board's layout and clues, as the editor check asks. */
	static int solutions() {
		// Each clue cell's down sum (low byte) is listed before its across sum (high byte), which
		// is the order prepareSolver reads them in. Zero sums are skipped because no run follows
		// them.
		int n = Board.width * Board.height;
		byte[] mask = new byte[n], sums = new byte[n];
		int k = 0;
		for (int i = 0; i < n; i++)
			if ((Board.cellTypes[i] & 0xf) == 2) {
				mask[i] = 1;
				if ((Board.cellData[i] & 0xff) != 0)
					sums[k++] = (byte) Board.cellData[i];
				if ((Board.cellData[i] >> 8 & 0xff) != 0)
					sums[k++] = (byte) (Board.cellData[i] >> 8);
			}
		Board.prepareSolver(mask, sums);
		// When startSolver returns false, a run has no combination and solutionCount stays 0.
		// Otherwise stepSolver is called until the search ends, and it also copies the first
		// solution into Board.solution.
		if (Board.startSolver())
			while (!Board.stepSolver())
				;
		return Math.min(Board.solutionCount, 2);
	}

	@Test
	public void combinationsForEverySumAndLength() {
		for (int len = 1; len <= 9; len++)
			for (int sum = 0; sum <= 46; sum++) {
				int count = 0;
				// Here bit d-1 of set stands for digit d, so set << 1 gives the mask layout
				// cluesFor uses, with bit d for digit d. For example, {1,2} is set 0b11, which
				// becomes mask 0b110.
				for (int set = 0; set < 1 << 9; set++) {
					int s = 0, l = 0;
					for (int d = 1; d <= 9; d++)
						if ((set >> (d - 1) & 1) != 0) {
							s += d;
							l++;
						}
					if (s != sum || l != len)
						continue;
					count++;
					short[] masks = Board.cluesFor(sum, len);
					boolean found = false;
					for (int i = 0; i < Board.countCombinations(sum, len); i++)
						found |= masks[i] == set << 1;
					assertTrue(sum + "/" + len + " lists " + Integer.toBinaryString(set << 1), found);
				}
				assertEquals(sum + " in " + len, count, Math.max(Board.countCombinations(sum, len), 0));
			}
	}

	@Test
	public void applySolutionBuildsTheRunsAndClues() {
		load(SMALL, 4, 4);
		assertEquals(2, Board.cellTypes[0]);
		assertEquals(0, Board.cellTypes[5]);
		// (0,1) heads the across run 1+2; (1,0) heads the down run 1+3
		assertEquals(3 << 8, Board.cellData[4]);
		assertEquals(4, Board.cellData[1]);
		int across = Board.acrossRun[5];
		assertEquals(3, Board.runSums[across]);
		assertEquals(4, Board.runStart[across]);
		assertArrayEquals(new byte[] { 5, 6 }, Board.runCells[across]);
		assertEquals(across, Board.acrossRun[4]);
		int down = Board.downRun[10];
		assertArrayEquals(new byte[] { 6, 10, 14 }, Board.runCells[down]);
		assertEquals(7, Board.runSums[down]);
		// Seven white cells (5, 6, 9, 10, 11, 14, 15) are all empty, so both counters equal 7.
		assertEquals(7, Board.unsolvedCount);
		assertEquals(7, Board.fillableCount);
	}

	@Test
	public void aWrongFullRunFlashesAndARightOneIsSolved() {
		load(SMALL, 4, 4);
		Board.setCell(1, 1, 2, 2);
		assertEquals("half a run is no error", 0, Board.flashCount);
		// Cells 5 and 6 now both hold 2, so the across run has a duplicate bit. Because entry cell
		// 6 belongs to that run, both cells flash.
		Board.setCell(2, 1, 2, 2);
		assertTrue("a repeated digit flashes", Board.flashCount > 0);
		assertTrue((Board.cellTypes[6] & 0x80) != 0);
		Board.refresh();
		Board.setCell(1, 1, 1, 2);
		Board.setCell(2, 1, 2, 2);
		assertEquals(0, Board.cellTypes[6] & 0x80);
		assertTrue(Board.groupFlags[Board.acrossRun[5]]);
		// Two of the seven white cells now hold their solution digits, which leaves 5 unsolved.
		assertEquals(5, Board.unsolvedCount);
		Board.setCell(2, 1, 0, 2);
		assertFalse("cleared", Board.groupFlags[Board.acrossRun[5]]);
		assertEquals(6, Board.fillableCount);
	}

	@Test
	public void pencilMarksAndChecks() {
		load(SMALL, 4, 4);
		// Cell 9 is at (1,2). In mode 1 the note value goes into cellData and makes the cell type
		// 1, while a value of 0 returns the cell to type 0.
		Board.setCell(1, 2, 0x0021, 1);
		assertEquals(1, Board.cellTypes[9]);
		assertEquals(0x21, Board.cellData[9]);
		Board.setCell(1, 2, 0, 1);
		assertEquals(0, Board.cellTypes[9]);
		// Mode 3 compares the digit with solution[9]=3, which gives type 3. Cell 10 has solution
		// 1, so the digit 5 gives type 4.
		Board.setCell(1, 2, 3, 3);
		assertEquals("a right digit is confirmed", 3, Board.cellTypes[9]);
		Board.setCell(2, 2, 5, 3);
		assertEquals("a wrong digit is marked", 4, Board.cellTypes[10]);
	}

	@Test
	public void theSolverCountsNoneOneAndSeveral() {
		load(SMALL, 4, 4);
		assertEquals(1, solutions());
		assertArrayEquals(SMALL, java.util.Arrays.copyOf(Board.solution, 16));
		// 2x2 block with all sums 3: 1 2 / 2 1 and 2 1 / 1 2
		load(new byte[] { 0, 0, 0, 0, 1, 2, 0, 2, 1 }, 3, 3);
		assertEquals(2, solutions());
		// across 3 over two cells above across 3, with downs 3 and 5: no solution
		Board.cellData[1] = 5;
		assertEquals(0, solutions());
	}

	@Test
	public void everyGeneratedPuzzleIsWellFormedWithOneSolution() {
		// Levels stay in 0..2 because gameMode 3 makes generate load the tutorial.
		for (int size = 0; size < 3; size++)
			for (int level = 0; level < 3; level++) {
				ResourceLoader.gridSize = size;
				ResourceLoader.gameMode = level;
				Board.generate();
				int w = Board.width, h = Board.height;
				assertEquals(6 + 2 * size, w);
				assertEquals(w, h);
				byte[] grid = java.util.Arrays.copyOf(Board.solution, w * h);
				for (int i = 0; i < w; i++) {
					assertEquals(2, Board.cellTypes[i]);
					assertEquals(2, Board.cellTypes[i * w]);
				}
				for (int i = 0; i < w * h; i++)
					if (Board.cellTypes[i] != 2) {
						int a = Board.runCells[Board.acrossRun[i]].length, d = Board.runCells[Board.downRun[i]].length;
						assertTrue(a >= 2 && a <= 9 && d >= 2 && d <= 9);
					}
				// No digits have been entered, so every white cell is both empty and unsolved.
				assertEquals(Board.unsolvedCount, Board.fillableCount);
				assertEquals(size + "/" + level, 1, solutions());
				assertArrayEquals(grid, java.util.Arrays.copyOf(Board.solution, w * h));
				Board.generate();
				assertFalse("a new puzzle each call", java.util.Arrays.equals(grid, java.util.Arrays.copyOf(Board.solution, w * h)));
			}
	}
}
