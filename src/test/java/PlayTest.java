/*
 * Plays a generated Easy puzzle through the keys and checks the board arrays after each action:
 * digits and pencil marks, a run's flash, the combination list, bought hints, the win and a timed
 * challenge. It also checks the card shown before play pixel by pixel. moveTo, enter and solve
 * drive the cursor from cell to cell, and ink counts message pixels so that a reference drawing
 * can be compared with the game's back buffer.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 5: a puzzle in play, through the keys: digits, pencil marks, runs, combinations, hints and the win. */
public class PlayTest extends PhoneTest {
	/** Moves the cursor with the arrows until it stands on cell. */
	static void moveTo(Phone p, int cell) throws Exception {
		int w = p.num("Board.width");
		// Rows are matched first, then columns, one press per loop. On a width of 6, going from
		// cell 0 to cell 14 presses DOWN twice and then RIGHT twice. The 40-press cap stops a
		// stuck cursor from looping for ever, and the assertion then reports it.
		for (int i = 0; i < 40 && p.num("cursorCell") != cell; i++) {
			int c = p.num("cursorCell");
			if (c / w != cell / w)
				p.press(c / w < cell / w ? Phone.DOWN : Phone.UP);
			else
				p.press(c % w < cell % w ? Phone.RIGHT : Phone.LEFT);
		}
		assertEquals("cursor on the cell", cell, p.num("cursorCell"));
	}

	static void enter(Phone p, int cell, int digit) throws Exception {
		moveTo(p, cell);
		// A digit key's code is its character, so '0' + 3 presses the 3 key.
		p.press('0' + digit);
	}

	/** Types the solution into every cell that lacks it, and waits for the win screen. */
	static void solve(Phone p) throws Exception {
		int n = p.num("Board.cellCount");
		for (int i = 0; i < n; i++)
			if (p.at("Board.cellTypes", i) != 2 && p.at("Board.values", i) != p.at("Board.solution", i))
				enter(p, i, p.at("Board.solution", i));
		p.waitFor("playState", "playState", 512, 20000, false);
	}

	/** Counts the message-text pixels (palette[1]) that image holds inside the message box of the game cards. */
	static int ink(Phone p, Object image) throws Exception {
		int[] rgb = new int[109 * 45];
		image.getClass().getMethod("getRGB", new Class[] { int[].class, int.class, int.class, int.class, int.class, int.class, int.class })
				.invoke(image, new Object[] { rgb, new Integer(0), new Integer(109), new Integer(9), new Integer(0), new Integer(109), new Integer(45) });
		int n = 0, ink = p.at("palette", 1);
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) == ink)
				n++;
		return n;
	}

	@Test
	public void theCardBeforePlayShowsItsMessageWholeUnderTheTopBar() throws Exception {
		phone = PauseTest.card(27);
		Thread.sleep(1500);
		Class image = phone.midletLoader.loadClass("javax.microedition.lcdui.Image");
		Object alone = image.getMethod("createImage", new Class[] { int.class, int.class }).invoke(null, new Object[] { new Integer(130), new Integer(130) });
		Object g = image.getMethod("getGraphics", new Class[0]).invoke(alone, new Object[0]);
		g.getClass().getMethod("setColor", new Class[] { int.class }).invoke(g, new Object[] { new Integer(phone.at("palette", 0)) });
		g.getClass().getMethod("fillRect", new Class[] { int.class, int.class, int.class, int.class }).invoke(g, new Object[] { new Integer(0), new Integer(0), new Integer(130), new Integer(130) });
		Object font = phone.get("fonts[10]"), page = phone.call("getPageText", new Object[] { phone.get("messageText") });
		font.getClass().getMethod("selectColor", new Class[] { int.class }).invoke(font, new Object[] { new Integer(1) });
		font.getClass().getMethod("drawText", new Class[] { phone.midletLoader.loadClass("javax.microedition.lcdui.Graphics"), String.class, int.class, int.class, int.class })
				.invoke(font, new Object[] { g, page, new Integer(9), new Integer(10), new Integer(20) });
		int drawn = ink(phone, alone);
		assertTrue("the message is drawn", drawn > 50);
		// Equal counts over the same 109 x 45 area mean that no message pixel is covered in the
		// game's own drawing.
		assertEquals("no text hidden by the top bar", drawn, ink(phone, phone.get("backBuffer")));
	}

	@Test
	public void digitsAndPencilMarksAreEnteredAndCleared() throws Exception {
		phone = PauseTest.play();
		int cell = PauseTest.toEmptyCell(phone);
		phone.type("3");
		assertEquals(3, phone.at("Board.values", cell));
		phone.type("0");
		assertEquals(0, phone.at("Board.values", cell));
		phone.type("#14#");
		assertEquals("pencil cell", 1, phone.at("Board.cellTypes", cell));
		assertEquals(0x41, phone.at("Board.cellData", cell) & 0xff);
		phone.type("0");
		assertEquals(0, phone.at("Board.cellTypes", cell));
		assertEquals(0, phone.at("Board.cellData", cell));
	}

	@Test
	public void aWrongFullRunFlashesAndARightOneChangesItsClue() throws Exception {
		phone = PauseTest.play();
		int cell = PauseTest.toEmptyCell(phone);
		int run = phone.at("Board.acrossRun", cell);
		byte[] cells = ((byte[][]) phone.get("Board.runCells"))[run];
		for (int k = 0; k < cells.length; k++)
			enter(phone, cells[k], phone.at("Board.solution", cells[k]));
		assertTrue("right run", phone.at("Board.groupFlags", run) == 1);
		int last = cells[cells.length - 1], right = phone.at("Board.solution", last);
		// The wrong digit starts one above the right one, or at 8 when that is 9. It is then
		// bumped past an equal digit in the run's other cells, wrapping 9 to 1: with right 3 and
		// others 1 and 4 it goes from 4 to 5.
		int wrong = right == 9 ? 8 : right + 1;
		for (int k = 0; k < cells.length - 1; k++)
			if (phone.at("Board.values", cells[k]) == wrong)
				wrong = wrong == 9 ? 1 : wrong + 1;
		moveTo(phone, last);
		phone.key("keyPressed", '0' + wrong);
		boolean flashed = false;
		// flashCount is polled for up to 2 seconds while the wrong digit's key is still held down.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end && !flashed;)
			flashed = phone.num("Board.flashCount") > 0;
		phone.key("keyReleased", '0' + wrong);
		assertTrue("a wrong full run flashes", flashed);
		assertFalse(phone.at("Board.groupFlags", run) == 1);
		assertTrue((phone.at("Board.cellTypes", last) & 0x80) != 0);
	}

	@Test
	public void starListsTheCombinationsOfTheCursorsRuns() throws Exception {
		phone = PauseTest.play();
		int cell = PauseTest.toEmptyCell(phone);
		phone.type("*");
		phone.waitFor("playState", 16);
		byte[] across = ((byte[][]) phone.get("Board.runCells"))[phone.at("Board.acrossRun", cell)];
		int sum = phone.at("Board.runSums", phone.at("Board.acrossRun", cell));
		short[] listed = (short[]) phone.get("acrossDigitSets");
		assertTrue(listed.length > 0);
		for (int i = 0; i < listed.length; i++) {
			int s = 0, n = 0;
			for (int d = 1; d <= 9; d++)
				if ((listed[i] >> d & 1) != 0) {
					s += d;
					n++;
				}
			assertEquals(sum, s);
			assertEquals(across.length, n);
		}
		phone.type("*");
		phone.waitFor("playState", 1);
	}

	static int confirmed(Phone p) throws Exception {
		int n = 0;
		for (int i = 0; i < p.num("Board.cellCount"); i++)
			if (p.at("Board.cellTypes", i) == 3)
				n++;
		return n;
	}

	@Test
	public void theHintOutlineAndBothBoughtHints() throws Exception {
		phone = PauseTest.play();
		assertTrue("the hint outline marks a cell", phone.num("Board.hintCell") > 0);
		int score = phone.num("coins");
		// Starting from minus the confirmed count means that adding the later count gives just the
		// cells the hint added.
		int revealed = -confirmed(phone);
		PauseTest.pause(phone);
		phone.choose(57);
		phone.waitFor("playState", 32);
		phone.press(Phone.FIRE);
		phone.waitFor("playState", 1);
		assertEquals("a cell costs 4 coins", score - 4, phone.num("coins"));
		assertEquals("one cell revealed", 1, revealed + confirmed(phone));
		int good = PauseTest.toEmptyCell(phone);
		phone.press('0' + phone.at("Board.solution", good));
		int bad = PauseTest.toEmptyCell(phone);
		// solution % 9 + 1 always differs from the solution: 9 becomes 1 and any other digit d
		// becomes d + 1.
		phone.press('0' + phone.at("Board.solution", bad) % 9 + 1);
		PauseTest.pause(phone);
		phone.choose(57);
		phone.waitFor("playState", 32);
		phone.press(Phone.DOWN).press(Phone.FIRE);
		phone.waitFor("playState", "playState", 1, 20000, false);
		assertEquals("the check costs 10 coins", score - 14, phone.num("coins"));
		assertEquals("a right entry is confirmed", 3, phone.at("Board.cellTypes", good) & 0xf);
		assertEquals("a wrong entry is marked", 4, phone.at("Board.cellTypes", bad) & 0xf);
	}

	@Test
	public void solvingTheLastCellWinsAndCounts() throws Exception {
		phone = PauseTest.play();
		solve(phone);
		Object win = phone.get("panels[4]");
		int seen = 0;
		for (int i = 0; i < 20; i++, Thread.sleep(50))
			seen |= 1 << Math.min(PanelTest.field(win, "frame"), 30);
		assertTrue("the win animation plays", Integer.bitCount(seen) > 2);
		phone.press('5');
		phone.waitFor("gameState", 36);
		phone.confirm();
		int finished = 0;
		for (int i = 0; i < 9; i++)
			finished += phone.at("gamesCompleted", i);
		assertEquals("one puzzle solved in the statistics", 1, finished);
	}

	@Test
	public void aChallengeIsSolvedAgainstTheClock() throws Exception {
		phone = PauseTest.play(176);
		assertTrue("challenge", phone.is("challengeMode"));
		solve(phone);
		long used = ((Long) phone.get("elapsedMillis")).longValue();
		// timeLimits[0] is read as seconds here and multiplied by 1000 to compare with the elapsed
		// milliseconds.
		assertTrue("the clock ran", used > 1000 && used < 1000L * phone.at("timeLimits", 0));
		assertEquals("a challenge won", 1, phone.at("challengeWins", 0));
	}
}
