/*
 * Drives the puzzle editor through simulated keys and checks the solver's verdict on grids typed
 * into it. editor walks from the main menu to an empty grid, typeSmallPuzzle fills it, and check
 * asks for the verdict and reads resultCode. The tests expect 1 for several solutions, -3 for
 * none, -1 for a run lacking its sum and 0 for exactly one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 6: the editor check of the Solver and My puzzle modes, and its results, through the keys. */
public class EditorTest extends PhoneTest {
	/** From the main menu item text (Solver 28, My puzzle's New 110) to the editor on a 6 x height grid. */
	static Phone editor(int height, int[] items) throws Exception {
		Phone.wipe();
		Phone p = Phone.toMainMenu();
		for (int i = 0; i < items.length; i++)
			p.choose(items[i]);
		p.waitFor("gameState", 39);
		p.confirm();
		p.waitFor("gameState", 45);
		// The last count is 8 - height, so height 6 presses DOWN twice more and height 7 once,
		// before fire accepts the size.
		p.press(Phone.DOWN, 2).press(Phone.RIGHT).press(Phone.DOWN, 8 - height);
		p.press(Phone.FIRE);
		p.waitFor("gameState", 21);
		assertEquals(6 * height, p.num("Board.cellCount"));
		return p;
	}

	/** Left soft key, yes, and the solver's answer: resultCode. */
	static int check(Phone p) throws Exception {
		p.press(Phone.SOFT_LEFT);
		p.waitFor("playState", 64);
		// Fire is pressed as long as playState stays 64, so the question is passed whatever number
		// of presses its text needs; the solver then gets up to 20 seconds to reach 256.
		while (p.num("playState") == 64)
			p.press(Phone.FIRE);
		p.waitFor("playState", "playState", 256, 20000, false);
		return p.num("resultCode");
	}

	/**
	 * Turns the 6x6 editor grid into a 2x2 puzzle with one solution: across sums 3 and 4, down
	 * sums 4 and 3, so 1 2 / 3 1.
	 */
	static void typeSmallPuzzle(Phone p) throws Exception {
		for (int i = 0; i < 36; i++) {
			int x = i % 6, y = i / 6;
			// x and y come from the row-major index on a width of 6, so cell 14 is x 2, y 2. The 2
			// x 2 white block, the four clue cells above and left of it and the corner cell 0 are
			// left alone; '*' is typed on every other cell.
			boolean white = x >= 1 && x <= 2 && y >= 1 && y <= 2;
			boolean clue = (y == 0 && (x == 1 || x == 2)) || (x == 0 && (y == 1 || y == 2));
			if (x + y == 0 || white || clue)
				continue;
			PlayTest.moveTo(p, i);
			p.type("*");
		}
		int[][] sums = { { 1, 0, 4 }, { 2, 0, 3 }, { 0, 1, 3 }, { 0, 2, 4 } };
		for (int k = 0; k < 4; k++) {
			PlayTest.moveTo(p, sums[k][1] * 6 + sums[k][0]);
			// Each entry is x, y, sum, giving cell y * 6 + x. Top-row clues take the down sums and
			// left-column clues the across sums, typed differently: cell 1 gets "#04#" and cell 12
			// gets "##04".
			p.type(sums[k][1] == 0 ? "#0" + sums[k][2] + "#" : "##0" + sums[k][2]);
		}
	}

	@Test
	public void aSquareDefaultGridHasSeveralSolutions() throws Exception {
		phone = editor(6, new int[] { 28 });
		assertEquals(1, check(phone));
	}

	@Test
	public void aGridWithNoSolutionIsSaidSo() throws Exception {
		phone = editor(7, new int[] { 28 });
		assertEquals(-3, check(phone));
	}

	@Test
	public void aRunWithoutASumIsMarked() throws Exception {
		phone = editor(6, new int[] { 28 });
		PlayTest.moveTo(phone, 7);
		phone.type("*");
		assertEquals(-1, check(phone));
		// The check must also have set both 0x60 bits in the type of the cell whose run lacks a
		// sum.
		assertEquals(0x60, phone.at("Board.cellTypes", 7) & 0x60);
	}

	@Test
	public void aGridWithOneSolutionIsSolvedAndRevealed() throws Exception {
		phone = editor(6, new int[] { 28 });
		typeSmallPuzzle(phone);
		assertEquals(0, check(phone));
		phone.confirm();
		phone.waitFor("playState", "playState", 512, 20000, false);
		int[] cells = { 7, 8, 13, 14 }, digits = { 1, 2, 3, 1 };
		for (int k = 0; k < 4; k++)
			assertEquals(digits[k], phone.at("Board.values", cells[k]));
	}

	@Test
	public void myPuzzleWithOneSolutionBecomesAGameThatIsSavedAndContinued() throws Exception {
		phone = editor(6, new int[] { 29, 110 });
		typeSmallPuzzle(phone);
		assertEquals(0, check(phone));
		phone.confirm();
		phone.waitFor("playState", "playState", 1, 20000, false);
		assertEquals("a game of one's own", 6, phone.num("gameMode"));
		PlayTest.enter(phone, 7, 1);
		PauseTest.pause(phone);
		phone.choose(49);
		phone.waitFor("menuId", 94);
		phone.press(Phone.FIRE);
		phone.waitFor("gameState", 18);
		phone.off();
		phone = Phone.toMainMenu();
		phone.choose(29).choose(26);
		phone.waitFor("gameState", "gameState", 21, 20000, false);
		assertEquals(6, phone.num("gameMode"));
		assertEquals(1, phone.at("Board.values", 7));
		assertEquals(3, phone.at("Board.solution", 13));
	}
}
