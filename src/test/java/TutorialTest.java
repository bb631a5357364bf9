/*
 * Opens the tutorial on a six-wide board and answers each step with the key it needs until free
 * play, then checks the pointers seen and solves the puzzle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 5: the tutorial, from its first step to free play, and its puzzle solved. */
public class TutorialTest extends PhoneTest {
	@Test
	public void theTutorialRunsToFreePlayAndItsPuzzleIsSolved() throws Exception {
		Phone.wipe();
		phone = Phone.toMainMenu();
		phone.choose(33);
		phone.waitFor("gameState", 21);
		int w = phone.num("Board.width");
		assertEquals(6, w);
		// The time cap lets a stuck step end the loop and fail the assert below.
		long end = System.currentTimeMillis() + 180000;
		int step, pointers = 0;
		while ((step = phone.num("tutorialStep")) < 81 && System.currentTimeMillis() < end) {
			int cell = phone.num("cursorCell");
			if (step == 58 || step == 64)
				pointers |= 1 << PanelTest.field(phone.get("panels[0]"), "index");
			if (step == 49) {
				int target = phone.at("tutorialScript", 50);
				// The next script entry packs the row in bits 20-23 and the column in bits 24-27;
				// row 2, column 3 gives cell 2*6+3 = 15.
				PlayTest.moveTo(phone, (target >> 20 & 0xf) * w + (target >> 24 & 0xf));
			} else if (step == 53 || step == 55)
				phone.press('0' + phone.at("Board.solution", cell));
			else if (step == 61 && phone.num("playState") == 16)
				phone.type("*");
			else if (step == 71)
				phone.type("#");
			else if (step == 73)
				phone.type("12#");
			else if (step != 80)
				phone.press(Phone.FIRE);
			else
				Thread.sleep(200);
		}
		assertTrue("free play reached, at step " + step, step >= 81);
		assertEquals("the arrow over the hint cell and the menu pointer", 1 << 6 | 1 << 7, pointers);
		phone.waitFor("playState", 1);
		PlayTest.solve(phone);
	}
}
