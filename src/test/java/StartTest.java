/*
 * Starts a wiped phone, answers the first prompt with the left soft key, then checks that sound is
 * off, checks the first menu item's code, and checks that DOWN then UP restores the cursor.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 2: the MIDlet starts, asks the sound question, loads and shows its main menu. */
public class StartTest extends PhoneTest {
	@Test
	public void startsToTheMainMenuAndTheArrowsMoveThroughIt() throws Exception {
		Phone.wipe();
		phone = new Phone();
		phone.waitFor("gameState", 8);
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor("gameState", 18);
		assertFalse("sound answered no", phone.is("soundOn"));
		assertEquals("no Continue without a saved game", 27, phone.at("menuTable", phone.num("firstItem")) >> 24 & 0xff);
		int first = phone.num("cursor");
		phone.press(Phone.DOWN);
		// The expected cursor wraps: with 5 items, DOWN from item 4 gives 0.
		assertEquals((first + 1) % phone.num("itemCount"), phone.num("cursor"));
		phone.press(Phone.UP);
		assertEquals(first, phone.num("cursor"));
	}
}
