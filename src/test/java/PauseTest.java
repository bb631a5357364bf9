import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 7: the pause menu of a game in play, and the pause after an interruption. */
public class PauseTest extends PhoneTest {
	/** Starts a new Easy 6x6 puzzle from the main menu and waits for play. */
	static Phone play() throws Exception {
		return play(27);
	}

	/** Chooses an Easy 6x6 puzzle from main menu item mode (New game 27, Challenge 176): ends on the card before it. */
	static Phone card(int mode) throws Exception {
		Phone.wipe();
		Phone p = Phone.toMainMenu();
		p.choose(mode).choose(37).choose(34);
		p.waitFor("gameState", 39);
		return p;
	}

	/** Starts an Easy 6x6 puzzle from main menu item mode (New game 27, Challenge 176) and waits for play. */
	static Phone play(int mode) throws Exception {
		Phone p = card(mode);
		p.confirm();
		p.waitFor("gameState", 21);
		return p;
	}

	/** Moves the cursor right to the next empty white cell and returns its index. */
	static int toEmptyCell(Phone p) throws Exception {
		for (int i = 0; i < 40; i++) {
			int c = p.num("cursorCell");
			// The test treats type 0 with value 0 as an empty white cell.
			if (p.at("Board.cellTypes", c) == 0 && p.at("Board.values", c) == 0)
				return c;
			// Every eighth step goes down instead of right, so the 40 steps reach cells on several
			// rows.
			p.press(i % 8 == 7 ? Phone.DOWN : Phone.RIGHT);
		}
		// An AssertionError is thrown if no empty cell turns up within 40 steps.
		throw new AssertionError("no empty cell");
	}

	static void pause(Phone p) throws Exception {
		p.press(Phone.SOFT_RIGHT);
		p.waitFor("gameState", 27);
	}

	@Test
	public void resumeGoesBackToPlay() throws Exception {
		phone = play();
		pause(phone);
		phone.choose(48);
		phone.waitFor("gameState", 21);
	}

	@Test
	public void restartAsksThenClearsTheEntries() throws Exception {
		phone = play();
		int cell = toEmptyCell(phone);
		phone.type("7");
		assertEquals(7, phone.at("Board.values", cell));
		pause(phone);
		phone.choose(109);
		phone.waitFor("menuId", 102);
		phone.press(Phone.FIRE);
		phone.waitFor("gameState", 21);
		assertEquals(0, phone.at("Board.values", cell));
	}

	@Test
	public void newPuzzleAsksThenBuildsAnother() throws Exception {
		phone = play();
		// The copy keeps the old contents for the comparison below, even if the game reuses the
		// same array for the next puzzle.
		byte[] before = (byte[]) ((byte[]) phone.get("Board.solution")).clone();
		pause(phone);
		phone.choose(110);
		phone.waitFor("menuId", 106);
		phone.press(Phone.FIRE);
		phone.waitFor("gameState", 39);
		assertFalse(java.util.Arrays.equals(before, (byte[]) phone.get("Board.solution")));
	}

	@Test
	public void optionsFromThePauseMenu() throws Exception {
		phone = play();
		pause(phone);
		phone.choose(30);
		phone.waitFor("menuId", 80);
		phone.choose(47);
		assertTrue("sound on", phone.is("soundOn"));
		phone.choose(48);
		phone.waitFor("gameState", 21);
	}

	@Test
	public void mainMenuSavesAndContinueBringsBackEveryCell() throws Exception {
		phone = play();
		toEmptyCell(phone);
		phone.type("8");
		toEmptyCell(phone);
		// #98# gives this cell pencil marks rather than a digit, so a pencil cell is saved too.
		phone.type("#98#");
		int wrong = toEmptyCell(phone);
		// solution % 9 + 1 is always a different digit from 1 to 9: 9 gives 1 and 4 gives 5.
		phone.press('0' + phone.at("Board.solution", wrong) % 9 + 1);
		// These copies are taken before saving, because the arrays read after the restart belong
		// to a new run.
		byte[] types = (byte[]) ((byte[]) phone.get("Board.cellTypes")).clone();
		byte[] values = (byte[]) ((byte[]) phone.get("Board.values")).clone();
		short[] data = (short[]) ((short[]) phone.get("Board.cellData")).clone();
		pause(phone);
		phone.choose(49);
		phone.waitFor("menuId", 94);
		phone.press(Phone.FIRE);
		phone.waitFor("gameState", 18);
		assertTrue(phone.is("hasSavedGame"));
		// The phone is switched off and a new one started, so the cells can only come back through
		// the saved game.
		phone.off();
		phone = Phone.toMainMenu();
		phone.choose(26);
		phone.waitFor("gameState", 39);
		phone.confirm();
		phone.waitFor("gameState", 21);
		int n = phone.num("Board.cellCount");
		for (int i = 0; i < n; i++) {
			assertEquals("type of " + i, types[i], phone.at("Board.cellTypes", i));
			assertEquals("digit of " + i, values[i], phone.at("Board.values", i));
			assertEquals("clue or marks of " + i, data[i], phone.at("Board.cellData", i));
		}
	}

	@Test
	public void exitSavesFirst() throws Exception {
		phone = play();
		pause(phone);
		phone.choose(32);
		phone.waitFor("menuId", 98);
		phone.press(Phone.FIRE);
		phone.waitFor("gameState", -1);
		phone = Phone.toMainMenu();
		assertTrue(phone.is("hasSavedGame"));
		// menuTable entries hold an item's text index in bits 24 to 31, the same bits Phone.item
		// reads.
		assertEquals("Continue is the first item", 26, phone.at("menuTable", phone.num("firstItem")) >> 24 & 0xff);
	}

	@Test
	public void anInterruptionPausesTheGame() throws Exception {
		phone = play();
		// hideNotify and showNotify are the Canvas calls the platform makes around an
		// interruption.
		phone.call("hideNotify", new Object[0]);
		assertTrue(phone.is("suspended"));
		phone.call("showNotify", new Object[0]);
		phone.waitFor("gameState", 27);
	}
}
